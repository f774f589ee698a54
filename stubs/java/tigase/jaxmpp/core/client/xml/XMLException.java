// Stand-in for the jaxmpp XML exception.
package tigase.jaxmpp.core.client.xml;

import tigase.jaxmpp.core.client.exceptions.JaxmppException;

public class XMLException extends JaxmppException {
    public XMLException(String message) {
        super(message);
    }
}
