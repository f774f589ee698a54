// Stand-in for the jaxmpp bare JID (localpart@domain, compared case-insensitively).
package tigase.jaxmpp.core.client;

public class BareJID {
    private final String localpart;
    private final String domain;

    BareJID(String localpart, String domain) {
        this.localpart = localpart == null ? null : localpart.toLowerCase();
        this.domain = domain.toLowerCase();
    }

    /** Any resource after '/' is dropped. */
    public static BareJID bareJIDInstance(String jid) {
        int slash = jid.indexOf('/');
        String bare = slash < 0 ? jid : jid.substring(0, slash);
        int at = bare.indexOf('@');
        return at < 0 ? new BareJID(null, bare) : new BareJID(bare.substring(0, at), bare.substring(at + 1));
    }

    public String getLocalpart() {
        return localpart;
    }

    public String getDomain() {
        return domain;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BareJID && toString().equals(other.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return localpart == null ? domain : localpart + "@" + domain;
    }
}
