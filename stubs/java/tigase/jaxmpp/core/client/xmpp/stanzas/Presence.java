// Stand-in for the jaxmpp presence stanza (no type = available).
package tigase.jaxmpp.core.client.xmpp.stanzas;

import tigase.jaxmpp.core.client.exceptions.JaxmppException;
import tigase.jaxmpp.core.client.xml.Element;
import tigase.jaxmpp.core.client.xml.ElementFactory;
import tigase.jaxmpp.core.client.xml.XMLException;

public class Presence extends Stanza {
    public enum Show {
        online, away, chat, dnd, xa
    }

    protected Presence(Element element) throws XMLException {
        super(element);
    }

    public static Presence create() throws JaxmppException {
        return new Presence(ElementFactory.create("presence"));
    }

    public Show getShow() throws XMLException {
        String show = getChildElementValue("show");
        for (Show value : Show.values()) {
            if (value.name().equals(show)) {
                return value;
            }
        }
        return Show.online;
    }

    public String getStatus() throws XMLException {
        return getChildElementValue("status");
    }

    public Integer getPriority() throws XMLException {
        String priority = getChildElementValue("priority");
        try {
            return priority == null ? 0 : Integer.parseInt(priority.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
