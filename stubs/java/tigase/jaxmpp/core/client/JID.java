// Stand-in for the jaxmpp full JID (bare JID plus optional resource).
package tigase.jaxmpp.core.client;

public class JID {
    private final BareJID bareJid;
    private final String resource;

    private JID(BareJID bareJid, String resource) {
        this.bareJid = bareJid;
        this.resource = resource;
    }

    public static JID jidInstance(String jid) {
        int slash = jid.indexOf('/');
        return new JID(BareJID.bareJIDInstance(jid), slash < 0 ? null : jid.substring(slash + 1));
    }

    public static JID jidInstance(BareJID bareJid) {
        return new JID(bareJid, null);
    }

    public BareJID getBareJid() {
        return bareJid;
    }

    public String getLocalpart() {
        return bareJid.getLocalpart();
    }

    public String getDomain() {
        return bareJid.getDomain();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof JID && toString().equals(other.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return resource == null ? bareJid.toString() : bareJid + "/" + resource;
    }
}
