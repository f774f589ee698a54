// Stand-in for the jaxmpp XEP-0184 delivery receipts extension: requests receipts on sent messages, answers
// requests on received ones and reports received receipts.
package tigase.jaxmpp.core.xmpp.modules.deliveryreceipt;

import tigase.jaxmpp.core.client.Context;
import tigase.jaxmpp.core.client.SessionObject;
import tigase.jaxmpp.core.client.UIDGenerator;
import tigase.jaxmpp.core.client.eventbus.EventBus;
import tigase.jaxmpp.core.client.exceptions.JaxmppException;
import tigase.jaxmpp.core.client.extensions.Extension;
import tigase.jaxmpp.core.client.xml.Element;
import tigase.jaxmpp.core.client.xml.ElementFactory;
import tigase.jaxmpp.core.client.xmpp.modules.chat.Chat;
import tigase.jaxmpp.core.client.xmpp.stanzas.Message;
import tigase.jaxmpp.core.client.xmpp.stanzas.StanzaType;

public class MessageDeliveryReceiptsExtension implements Extension {
    public static final String XMLNS = "urn:xmpp:receipts";

    public interface ReceiptReceivedHandler {
        void onReceiptReceived(SessionObject sessionObject, Chat chat, Message receipt, String msgId);

        class ReceiptReceivedEvent extends EventBus.Event<ReceiptReceivedHandler> {
        }
    }

    private final Context context;

    public MessageDeliveryReceiptsExtension(Context context) {
        this.context = context;
    }

    @Override
    public Element beforeSend(Element stanza) throws JaxmppException {
        if ("message".equals(stanza.getName()) && stanza.getChildrenNS("request", XMLNS) == null) {
            stanza.addChild(ElementFactory.create("request", null, XMLNS));
        }
        return stanza;
    }

    /** A receipt is reported and goes no further; a receipt request is answered. */
    @Override
    public Message afterReceive(final Message received, final Chat chat) throws JaxmppException {
        final Element receipt = received.getChildrenNS("received", XMLNS);
        if (receipt != null) {
            final String id = receipt.getAttribute("id");
            context.getEventBus().fire(ReceiptReceivedHandler.ReceiptReceivedEvent.class,
                    h -> h.onReceiptReceived(context.getSessionObject(), chat, received, id));
            return null;
        }
        if (received.getChildrenNS("request", XMLNS) != null && received.getId() != null && received.getType() != StanzaType.error) {
            Message answer = Message.create();
            answer.setId(UIDGenerator.next());
            answer.setTo(received.getFrom());
            Element element = ElementFactory.create("received", null, XMLNS);
            element.setAttribute("id", received.getId());
            answer.addChild(element);
            context.getWriter().write(answer);
        }
        return received;
    }
}
