// Stand-in for the jaxmpp SASL error values.
package tigase.jaxmpp.core.client.xmpp.modules.auth;

public class SaslModule {
    public enum SaslError {
        not_authorized
    }
}
