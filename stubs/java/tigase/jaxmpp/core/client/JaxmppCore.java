// Stand-in for the jaxmpp client base: the login/logout events.
package tigase.jaxmpp.core.client;

import tigase.jaxmpp.core.client.eventbus.EventBus;

public abstract class JaxmppCore {
    public interface LoggedInHandler {
        void onLoggedIn(SessionObject sessionObject);

        class LoggedInEvent extends EventBus.Event<LoggedInHandler> {
        }
    }

    public interface LoggedOutHandler {
        void onLoggedOut(SessionObject sessionObject);

        class LoggedOutEvent extends EventBus.Event<LoggedOutHandler> {
        }
    }
}
