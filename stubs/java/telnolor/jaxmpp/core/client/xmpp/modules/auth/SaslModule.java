// Stand-in for the jaxmpp SASL error values.
package telnolor.jaxmpp.core.client.xmpp.modules.auth;

public class SaslModule {
    public enum SaslError {
        not_authorized
    }
}
