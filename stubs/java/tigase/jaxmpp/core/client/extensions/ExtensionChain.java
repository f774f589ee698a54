// Stand-in for the jaxmpp extension chain of a module.
package tigase.jaxmpp.core.client.extensions;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import tigase.jaxmpp.core.client.exceptions.JaxmppException;
import tigase.jaxmpp.core.client.xmpp.modules.chat.Chat;
import tigase.jaxmpp.core.client.xmpp.stanzas.Message;

public class ExtensionChain {
    private final List<Extension> extensions = new CopyOnWriteArrayList<Extension>();

    public void addExtension(Extension extension) {
        extensions.add(extension);
    }

    public <T extends Extension> T getExtension(Class<T> type) {
        for (Extension extension : extensions) {
            if (type.isInstance(extension)) {
                return type.cast(extension);
            }
        }
        return null;
    }

    public Message afterReceive(Message message, Chat chat) throws JaxmppException {
        for (Extension extension : extensions) {
            if (message == null) {
                break;
            }
            message = extension.afterReceive(message, chat);
        }
        return message;
    }
}
