// Stand-in for the jaxmpp XML exception.
package telnolor.jaxmpp.core.client.xml;

import telnolor.jaxmpp.core.client.exceptions.JaxmppException;

public class XMLException extends JaxmppException {
    public XMLException(String message) {
        super(message);
    }
}
