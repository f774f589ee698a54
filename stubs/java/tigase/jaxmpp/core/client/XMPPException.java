// Stand-in for the jaxmpp XMPP error: the stanza error conditions (RFC 6120) the client reads.
package tigase.jaxmpp.core.client;

import tigase.jaxmpp.core.client.exceptions.JaxmppException;

public class XMPPException extends JaxmppException {
    public enum ErrorCondition {
        bad_request, feature_not_implemented, forbidden, item_not_found, not_allowed, not_authorized,
        policy_violation, recipient_unavailable, service_unavailable, undefined_condition;

        public String getElementName() {
            return name().replace('_', '-');
        }

        /** Null when the name is no error condition (the error's text child, for one). */
        public static ErrorCondition getByElementName(String name) {
            for (ErrorCondition condition : values()) {
                if (condition.getElementName().equals(name)) {
                    return condition;
                }
            }
            return null;
        }
    }

    public XMPPException(ErrorCondition condition) {
        super(condition.getElementName());
    }
}
