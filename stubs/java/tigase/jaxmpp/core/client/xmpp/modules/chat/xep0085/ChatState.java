// Stand-in for the jaxmpp XEP-0085 chat states.
package tigase.jaxmpp.core.client.xmpp.modules.chat.xep0085;

import tigase.jaxmpp.core.client.xml.Element;
import tigase.jaxmpp.core.client.xml.ElementFactory;
import tigase.jaxmpp.core.client.xml.XMLException;

public enum ChatState {
    active, composing, paused, inactive, gone;

    public static final String XMLNS = "http://jabber.org/protocol/chatstates";

    /** Null when the element is no chat state. */
    public static ChatState fromElement(Element element) throws XMLException {
        if (XMLNS.equals(element.getXMLNS())) {
            for (ChatState state : values()) {
                if (state.name().equals(element.getName())) {
                    return state;
                }
            }
        }
        return null;
    }

    public Element toElement() throws XMLException {
        return ElementFactory.create(name(), null, XMLNS);
    }
}
