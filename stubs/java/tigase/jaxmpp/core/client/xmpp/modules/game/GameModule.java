// Stand-in for the app's jaxmpp game module: reports received game messages (a game child in textplus:game).
package tigase.jaxmpp.core.client.xmpp.modules.game;

import tigase.jaxmpp.core.client.SessionObject;
import tigase.jaxmpp.core.client.XmppModule;
import tigase.jaxmpp.core.client.eventbus.EventBus;
import tigase.jaxmpp.core.client.exceptions.JaxmppException;
import tigase.jaxmpp.core.client.xmpp.stanzas.GameMessage;
import tigase.jaxmpp.core.client.xmpp.stanzas.Stanza;
import tigase.jaxmpp.core.client.xmpp.stanzas.StanzaType;

public class GameModule extends XmppModule {
    public interface GameMessageReceivedHandler {
        void onGameMessageReceived(SessionObject sessionObject, GameMessage.Action action, GameMessage message);

        class GameMessageReceivedEvent extends EventBus.Event<GameMessageReceivedHandler> {
        }
    }

    /** Game messages without a known action, or of type error, are dropped. */
    @Override
    public boolean process(Stanza stanza) throws JaxmppException {
        if (!(stanza instanceof GameMessage)) {
            return false;
        }
        final GameMessage message = (GameMessage) stanza;
        final GameMessage.Action action = message.getAction();
        if (action != null && message.getType() != StanzaType.error && message.getFrom() != null) {
            final SessionObject session = getContext().getSessionObject();
            fire(GameMessageReceivedHandler.GameMessageReceivedEvent.class, h -> h.onGameMessageReceived(session, action, message));
        }
        return true;
    }
}
