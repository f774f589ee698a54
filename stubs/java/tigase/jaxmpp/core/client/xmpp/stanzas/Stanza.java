// Stand-in for the jaxmpp stanza: typed access to from/to/id/type and the error condition of a stanza element.
package tigase.jaxmpp.core.client.xmpp.stanzas;

import tigase.jaxmpp.core.client.JID;
import tigase.jaxmpp.core.client.XMPPException;
import tigase.jaxmpp.core.client.exceptions.JaxmppException;
import tigase.jaxmpp.core.client.xml.Element;
import tigase.jaxmpp.core.client.xml.ElementFactory;
import tigase.jaxmpp.core.client.xml.XMLException;

public class Stanza extends StreamPacket {
    protected Stanza(Element element) throws XMLException {
        super(element);
    }

    /** The stanza class for a received element: GameMessage, Message, Presence or plain Stanza (iq). */
    public static Stanza wrap(Element element) throws XMLException {
        if ("message".equals(element.getName())) {
            return element.getChildrenNS(GameMessage.XML_NAME, GameMessage.XMLNS) != null
                    ? new GameMessage(element) : new Message(element);
        }
        if ("presence".equals(element.getName())) {
            return new Presence(element);
        }
        // An iq element becomes a plain Stanza in this stub, whereas jaxmpp wraps iq elements in
        // its own IQ class.
        return new Stanza(element);
    }

    protected static Message createMessage() throws JaxmppException {
        return new Message(ElementFactory.create("message"));
    }

    protected static GameMessage createGameMessage() throws JaxmppException {
        return new GameMessage(ElementFactory.create("message"));
    }

    public JID getFrom() throws XMLException {
        String from = getAttribute("from");
        return from == null ? null : JID.jidInstance(from);
    }

    public JID getTo() throws XMLException {
        String to = getAttribute("to");
        return to == null ? null : JID.jidInstance(to);
    }

    public void setTo(JID to) throws XMLException {
        setAttribute("to", to == null ? null : to.toString());
    }

    public String getId() throws XMLException {
        return getAttribute("id");
    }

    public void setId(String id) throws XMLException {
        setAttribute("id", id);
    }

    /** Null when the stanza has no (known) type. */
    public StanzaType getType() throws XMLException {
        return getType(null);
    }

    protected StanzaType getType(StanzaType defaultType) throws XMLException {
        String type = getAttribute("type");
        if (type != null) {
            for (StanzaType value : StanzaType.values()) {
                if (value.name().equals(type)) {
                    return value;
                }
            }
        }
        return defaultType;
    }

    public void setType(StanzaType type) throws XMLException {
        setAttribute("type", type == null ? null : type.name());
    }

    /** The condition child of the error element, or null. */
    public XMPPException.ErrorCondition getErrorCondition() throws XMLException {
        Element error = getFirstChild("error");
        if (error != null) {
            for (Element child : error.getChildren()) {
                XMPPException.ErrorCondition condition = XMPPException.ErrorCondition.getByElementName(child.getName());
                if (condition != null) {
                    return condition;
                }
            }
        }
        return null;
    }
}
