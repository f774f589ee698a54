// Stand-in for the jaxmpp message module: chats, sending, and the received message events.
package tigase.jaxmpp.core.client.xmpp.modules.chat;

import java.util.List;

import tigase.jaxmpp.core.client.SessionObject;
import tigase.jaxmpp.core.client.JID;
import tigase.jaxmpp.core.client.XmppModule;
import tigase.jaxmpp.core.client.eventbus.EventBus;
import tigase.jaxmpp.core.client.exceptions.JaxmppException;
import tigase.jaxmpp.core.client.extensions.Extension;
import tigase.jaxmpp.core.client.extensions.ExtensionChain;
import tigase.jaxmpp.core.client.xmpp.stanzas.GameMessage;
import tigase.jaxmpp.core.client.xmpp.stanzas.Message;
import tigase.jaxmpp.core.client.xmpp.stanzas.Stanza;
import tigase.jaxmpp.core.client.xmpp.stanzas.StanzaType;

public class MessageModule extends XmppModule {
    public interface MessageReceivedHandler {
        void onMessageReceived(SessionObject sessionObject, Chat chat, Message message);

        class MessageReceivedEvent extends EventBus.Event<MessageReceivedHandler> {
        }
    }

    public interface ChatUpdatedHandler {
        void onChatUpdated(SessionObject sessionObject, Chat chat);

        class ChatUpdatedEvent extends EventBus.Event<ChatUpdatedHandler> {
        }
    }

    private final ChatManager chatManager = new ChatManager(this);
    private final ExtensionChain extensionChain = new ExtensionChain();

    public ChatManager getChatManager() {
        return chatManager;
    }

    public ExtensionChain getExtensionChain() {
        return extensionChain;
    }

    public void addExtension(Extension extension) {
        extensionChain.addExtension(extension);
    }

    public List<Chat> getChats() {
        return chatManager.getChats();
    }

    public Chat createChat(JID jid) throws JaxmppException {
        return chatManager.createChat(jid, null);
    }

    public void sendMessage(Message message) throws JaxmppException {
        // Writes the message without running the extension chain's beforeSend, which jaxmpp's
        // message module applies to outgoing messages.
        getContext().getWriter().write(message);
    }

    /** Plain messages; game messages, carbons and errors are left to other modules / the stanza listeners. */
    @Override
    public boolean process(Stanza stanza) throws JaxmppException {
        if (!(stanza instanceof Message) || stanza instanceof GameMessage
                || !stanza.getChildrenNS(MessageCarbonsModule.XMLNS).isEmpty() || stanza.getFrom() == null) {
            return false;
        }
        Message message = (Message) stanza;
        if (message.getType() == StanzaType.error) {
            return true;
        }
        final String thread = message.getThread();
        Chat chat = chatManager.getChat(message.getFrom().getBareJid());
        boolean updated = false;
        if (chat == null) {
            // Creates the chat without any chat-created event, which jaxmpp's message module fires
            // when it opens a new chat.
            chat = chatManager.createChat(message.getFrom(), thread);
        } else if (thread != null && !thread.equals(chat.getThreadId())) {
            chat.setThreadId(thread);
            updated = true;
        }
        final Chat finalChat = chat;
        final Message received = extensionChain.afterReceive(message, chat);
        final SessionObject session = getContext().getSessionObject();
        if (updated) {
            fire(ChatUpdatedHandler.ChatUpdatedEvent.class, h -> h.onChatUpdated(session, finalChat));
        }
        if (received != null) {
            fire(MessageReceivedHandler.MessageReceivedEvent.class, h -> h.onMessageReceived(session, finalChat, received));
        }
        return true;
    }
}
