// Stand-in for the jaxmpp XEP-0280 carbons module: enables carbons and reports carbon copies of own messages.
package tigase.jaxmpp.core.client.xmpp.modules.chat;

import tigase.jaxmpp.core.client.AsyncCallback;
import tigase.jaxmpp.core.client.JID;
import tigase.jaxmpp.core.client.SessionObject;
import tigase.jaxmpp.core.client.XmppModule;
import tigase.jaxmpp.core.client.eventbus.EventBus;
import tigase.jaxmpp.core.client.exceptions.JaxmppException;
import tigase.jaxmpp.core.client.xml.Element;
import tigase.jaxmpp.core.client.xml.ElementFactory;
import tigase.jaxmpp.core.client.xmpp.stanzas.Message;
import tigase.jaxmpp.core.client.xmpp.stanzas.Stanza;
import tigase.jaxmpp.core.client.xmpp.stanzas.StanzaType;

public class MessageCarbonsModule extends XmppModule {
    public static final String XMLNS = "urn:xmpp:carbons:2";
    private static final String FORWARD_XMLNS = "urn:xmpp:forward:0";

    public enum CarbonEventType {
        received, sent
    }

    public interface CarbonReceivedHandler {
        void onCarbonReceived(SessionObject sessionObject, CarbonEventType carbonEventType, Message message, Chat chat);

        class CarbonReceivedEvent extends EventBus.Event<CarbonReceivedHandler> {
        }
    }

    public MessageCarbonsModule() throws JaxmppException {
    }

    public void enable(AsyncCallback callback) throws JaxmppException {
        send("enable", callback);
    }

    public void disable(AsyncCallback callback) throws JaxmppException {
        send("disable", callback);
    }

    private void send(String action, AsyncCallback callback) throws JaxmppException {
        Element iq = ElementFactory.create("iq");
        iq.setAttribute("type", StanzaType.set.name());
        iq.addChild(ElementFactory.create(action, null, XMLNS));
        getContext().getWriter().write(iq, callback);
    }

    /** A message from the own bare JID wrapping a forwarded message in received/sent. */
    @Override
    public boolean process(Stanza stanza) throws JaxmppException {
        final SessionObject session = getContext().getSessionObject();
        if (!(stanza instanceof Message) || stanza.getFrom() == null || !stanza.getFrom().getBareJid().equals(session.getUserBareJid())) {
            return false;
        }
        for (final CarbonEventType type : CarbonEventType.values()) {
            Element carbon = stanza.getChildrenNS(type.name(), XMLNS);
            Element forwarded = carbon == null ? null : carbon.getChildrenNS("forwarded", FORWARD_XMLNS);
            Element inner = forwarded == null ? null : forwarded.getFirstChild("message");
            if (inner != null) {
                final Message message = (Message) Stanza.wrap(inner);
                JID peer = type == CarbonEventType.sent ? message.getTo() : message.getFrom();
                MessageModule messageModule = getContext().getModuleProvider().getModule(MessageModule.class);
                final Chat chat = messageModule == null || peer == null ? null : messageModule.getChatManager().getChat(peer.getBareJid());
                fire(CarbonReceivedHandler.CarbonReceivedEvent.class, h -> h.onCarbonReceived(session, type, message, chat));
                return true;
            }
        }
        return false;
    }
}
