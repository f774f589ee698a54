// Stand-in for the jaxmpp chat manager: the open chats of a message module, one per peer bare JID.
package tigase.jaxmpp.core.client.xmpp.modules.chat;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import tigase.jaxmpp.core.client.BareJID;
import tigase.jaxmpp.core.client.Context;
import tigase.jaxmpp.core.client.JID;

public class ChatManager {
    private final MessageModule module;
    private final List<Chat> chats = new CopyOnWriteArrayList<Chat>();

    ChatManager(MessageModule module) {
        this.module = module;
    }

    public boolean isChatOpenFor(BareJID jid) {
        return getChat(jid) != null;
    }

    public Chat getChat(BareJID jid) {
        for (Chat chat : chats) {
            if (chat.getJid().getBareJid().equals(jid)) {
                return chat;
            }
        }
        return null;
    }

    List<Chat> getChats() {
        return chats;
    }

    Chat createChat(JID jid, String threadId) {
        Chat chat = new Chat(jid, threadId);
        chats.add(chat);
        return chat;
    }

    public Context getContext() {
        return module.getContext();
    }
}
