// Stand-in for the jaxmpp modules manager: holds the modules and routes received stanzas to them in order.
package tigase.jaxmpp.core.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import tigase.jaxmpp.core.client.exceptions.JaxmppException;
import tigase.jaxmpp.core.client.xmpp.stanzas.Stanza;

public class XmppModulesManager {
    private final Context context;
    private final List<XmppModule> modules = new CopyOnWriteArrayList<XmppModule>();

    XmppModulesManager(Context context) {
        this.context = context;
    }

    public <T extends XmppModule> T register(T module) {
        module.setContext(context);
        modules.add(module);
        module.afterRegister();
        return module;
    }

    public <T extends XmppModule> T getModule(Class<T> type) {
        for (XmppModule module : modules) {
            if (type.isInstance(module)) {
                return type.cast(module);
            }
        }
        return null;
    }

    /**
     * Unlike jaxmpp, which picks the modules whose criteria match the stanza, this stub offers the
     * stanza to each module in registration order and stops at the first one whose process returns
     * true.
     */
    public boolean process(Stanza stanza) throws JaxmppException {
        for (XmppModule module : modules) {
            if (module.process(stanza)) {
                return true;
            }
        }
        return false;
    }

    public void loggedIn() throws JaxmppException {
        for (XmppModule module : modules) {
            module.onLoggedIn();
        }
    }
}
