// Stand-in for the liblinphone SIP address: [display name] sip:user@domain.
package org.linphone.core;

public class LinphoneAddress {
    private final String userName;
    private final String domain;
    private final String displayName;

    LinphoneAddress(String userName, String domain, String displayName) {
        this.userName = userName;
        this.domain = domain;
        this.displayName = displayName;
    }

    /** Parses "sip:user@domain" (or sips:, optionally inside "Name" <...>). */
    static LinphoneAddress parse(String address) throws LinphoneCoreException {
        String uri = address.trim();
        String displayName = null;
        int open = uri.indexOf('<');
        if (open >= 0 && uri.endsWith(">")) {
            displayName = uri.substring(0, open).trim().replace("\"", "");
            uri = uri.substring(open + 1, uri.length() - 1);
        }
        int colon = uri.indexOf(':');
        if (colon < 0 || !(uri.startsWith("sip:") || uri.startsWith("sips:")) || colon == uri.length() - 1) {
            throw new LinphoneCoreException("Cannot parse address " + address);
        }
        // A port or parameters stay in the domain here; liblinphone splits them out.
        String rest = uri.substring(colon + 1);
        int at = rest.indexOf('@');
        return new LinphoneAddress(at < 0 ? null : rest.substring(0, at), rest.substring(at + 1),
                displayName == null || displayName.isEmpty() ? null : displayName);
    }

    public String getUserName() {
        return userName;
    }

    public String getDomain() {
        return domain;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Writes sip: even for a parsed sips: address, which liblinphone keeps as sips:.
     */
    public String asStringUriOnly() {
        return "sip:" + (userName == null ? "" : userName + "@") + domain;
    }

    public String asString() {
        return displayName == null ? asStringUriOnly() : "\"" + displayName + "\" <" + asStringUriOnly() + ">";
    }

    @Override
    public String toString() {
        return asString();
    }
}
