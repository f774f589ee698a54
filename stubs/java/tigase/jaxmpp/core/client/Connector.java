// Stand-in for the jaxmpp connector: its state and the connection events.
package tigase.jaxmpp.core.client;

import tigase.jaxmpp.core.client.eventbus.EventBus;
import tigase.jaxmpp.core.client.xmpp.stanzas.StreamPacket;

public interface Connector {
    /** Session property holding the current State. */
    String CONNECTOR_STAGE_KEY = "CONNECTOR#STAGE_KEY";

    enum State {
        connecting, connected, disconnecting, disconnected
    }

    State getState();

    interface ConnectedHandler {
        void onConnected(SessionObject sessionObject);

        class ConnectedEvent extends EventBus.Event<ConnectedHandler> {
        }
    }

    interface DisconnectedHandler {
        void onDisconnected(SessionObject sessionObject);

        class DisconnectedEvent extends EventBus.Event<DisconnectedHandler> {
        }
    }

    interface StanzaReceivedHandler {
        void onStanzaReceived(SessionObject sessionObject, StreamPacket stanza);

        class StanzaReceivedEvent extends EventBus.Event<StanzaReceivedHandler> {
        }
    }
}
