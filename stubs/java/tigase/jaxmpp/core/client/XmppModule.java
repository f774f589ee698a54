// Stand-in for a jaxmpp module: handles the received stanzas it is for.
package tigase.jaxmpp.core.client;

import tigase.jaxmpp.core.client.eventbus.EventBus;
import tigase.jaxmpp.core.client.exceptions.JaxmppException;
import tigase.jaxmpp.core.client.xmpp.stanzas.Stanza;

public abstract class XmppModule {
    private Context context;

    /** True when the stanza was for this module (no later module sees it). */
    public abstract boolean process(Stanza stanza) throws JaxmppException;

    protected void afterRegister() {
    }

    protected void onLoggedIn() throws JaxmppException {
    }

    public Context getContext() {
        return context;
    }

    void setContext(Context context) {
        this.context = context;
    }

    protected <H> void fire(Class<? extends EventBus.Event<H>> type, EventBus.Dispatch<H> dispatch) {
        context.getEventBus().fire(type, dispatch);
    }
}
