// Stand-in for a jaxmpp one-to-one chat: the peer JID, the thread and the messages sent in it.
package tigase.jaxmpp.core.client.xmpp.modules.chat;

import java.util.ArrayList;
import java.util.List;

import tigase.jaxmpp.core.client.JID;
import tigase.jaxmpp.core.client.exceptions.JaxmppException;
import tigase.jaxmpp.core.client.xmpp.stanzas.Message;
import tigase.jaxmpp.core.client.xmpp.stanzas.StanzaType;

public class Chat {
    private final JID jid;
    private volatile String threadId;

    Chat(JID jid, String threadId) {
        this.jid = jid;
        this.threadId = threadId;
    }

    public JID getJid() {
        return jid;
    }

    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public Message createMessage(String id, String body) throws JaxmppException {
        Message message = Message.create();
        message.setId(id);
        message.setTo(jid);
        message.setType(StanzaType.chat);
        message.setThread(threadId);
        message.setBody(body);
        return message;
    }

    public Message createMediaMessage(String id, String body, String url, String smsAssetUrl, String mimeType, String assetType, String key) throws JaxmppException {
        Message message = createMessage(id, body);
        message.setMedia(url, smsAssetUrl, mimeType, assetType, key);
        return message;
    }

    public Message createGroupMessage(String id, String body, List<String> recipients) throws JaxmppException {
        Message message = createMessage(id, body);
        message.setAddresses(new ArrayList<String>(recipients));
        return message;
    }

    public Message createGroupMediaMessage(String id, String body, List<String> recipients, String url, String smsAssetUrl, String mimeType, String assetType, String key) throws JaxmppException {
        Message message = createMediaMessage(id, body, url, smsAssetUrl, mimeType, assetType, key);
        message.setAddresses(new ArrayList<String>(recipients));
        return message;
    }
}
