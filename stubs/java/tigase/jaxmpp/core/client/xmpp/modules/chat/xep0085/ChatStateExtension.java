// Stand-in for the jaxmpp XEP-0085 extension: sends the own chat state and reports the peer's.
package tigase.jaxmpp.core.client.xmpp.modules.chat.xep0085;

import tigase.jaxmpp.core.client.SessionObject;
import tigase.jaxmpp.core.client.UIDGenerator;
import tigase.jaxmpp.core.client.eventbus.EventBus;
import tigase.jaxmpp.core.client.exceptions.JaxmppException;
import tigase.jaxmpp.core.client.extensions.Extension;
import tigase.jaxmpp.core.client.xml.Element;
import tigase.jaxmpp.core.client.xmpp.modules.chat.Chat;
import tigase.jaxmpp.core.client.xmpp.modules.chat.ChatManager;
import tigase.jaxmpp.core.client.xmpp.stanzas.Message;

public class ChatStateExtension implements Extension {
    public interface ChatStateChangedHandler {
        void onChatStateChanged(SessionObject sessionObject, Chat chat, ChatState state);

        class ChatStateChangedEvent extends EventBus.Event<ChatStateChangedHandler> {
        }
    }

    private final ChatManager chatManager;
    private volatile boolean disabled;

    public ChatStateExtension(ChatManager chatManager) {
        this.chatManager = chatManager;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public void setOwnChatState(Chat chat, ChatState state) throws JaxmppException {
        if (disabled) {
            return;
        }
        Message message = chat.createMessage(UIDGenerator.next(), null);
        message.addChild(state.toElement());
        chatManager.getContext().getWriter().write(message);
    }

    @Override
    public Message afterReceive(Message received, final Chat chat) throws JaxmppException {
        if (!disabled) {
            final SessionObject session = chatManager.getContext().getSessionObject();
            for (Element child : received.getChildrenNS(ChatState.XMLNS)) {
                final ChatState state = ChatState.fromElement(child);
                if (state != null) {
                    chatManager.getContext().getEventBus().fire(ChatStateChangedHandler.ChatStateChangedEvent.class,
                            h -> h.onChatStateChanged(session, chat, state));
                }
            }
        }
        return received;
    }

    @Override
    public Element beforeSend(Element stanza) {
        return stanza;
    }
}
