// Stand-in for the jaxmpp base exception (the library is not served).
package tigase.jaxmpp.core.client.exceptions;

public class JaxmppException extends Exception {
    public JaxmppException() {
    }

    public JaxmppException(String message) {
        super(message);
    }

    public JaxmppException(Throwable cause) {
        super(cause);
    }
}
