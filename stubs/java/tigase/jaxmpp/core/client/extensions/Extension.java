// Stand-in for a jaxmpp message extension: looks at messages before they are sent and after they arrive.
package tigase.jaxmpp.core.client.extensions;

import tigase.jaxmpp.core.client.exceptions.JaxmppException;
import tigase.jaxmpp.core.client.xml.Element;
import tigase.jaxmpp.core.client.xmpp.modules.chat.Chat;
import tigase.jaxmpp.core.client.xmpp.stanzas.Message;

public interface Extension {
    /** Null stops the message here. */
    Message afterReceive(Message received, Chat chat) throws JaxmppException;

    Element beforeSend(Element stanza) throws JaxmppException;
}
