// Stand-in for the jaxmpp authentication events (the client fires them while logging in).
package tigase.jaxmpp.core.client.xmpp.modules.auth;

import tigase.jaxmpp.core.client.SessionObject;
import tigase.jaxmpp.core.client.eventbus.EventBus;
import tigase.jaxmpp.core.client.exceptions.JaxmppException;

public class AuthModule {
    public interface AuthStartHandler {
        void onAuthStart(SessionObject sessionObject);

        class AuthStartEvent extends EventBus.Event<AuthStartHandler> {
        }
    }

    public interface AuthSuccessHandler {
        void onAuthSuccess(SessionObject sessionObject) throws JaxmppException;

        class AuthSuccessEvent extends EventBus.Event<AuthSuccessHandler> {
        }
    }

    public interface AuthFailedHandler {
        void onAuthFailed(SessionObject sessionObject, SaslModule.SaslError error) throws JaxmppException;

        class AuthFailedEvent extends EventBus.Event<AuthFailedHandler> {
        }
    }
}
