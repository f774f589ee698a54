// Stand-in for the jaxmpp roster module: the session's roster store and its item events.
package tigase.jaxmpp.core.client.xmpp.modules.roster;

import java.util.Set;

import tigase.jaxmpp.core.client.SessionObject;
import tigase.jaxmpp.core.client.XmppModule;
import tigase.jaxmpp.core.client.eventbus.EventBus;
import tigase.jaxmpp.core.client.xmpp.stanzas.Stanza;

public class RosterModule extends XmppModule {
    private static final String ROSTER_STORE_KEY = "RosterModule#ROSTER_STORE";
    /** Session property set at login: the client-side roster is then complete. */
    public static final String ROSTER_POPULATED_KEY = "ROASTER#ROASTER_SUCCESFULLY_POPULATED";

    public interface ItemAddedHandler {
        void onItemAdded(SessionObject sessionObject, RosterItem item, Set<String> modifiedGroups);

        class ItemAddedEvent extends EventBus.Event<ItemAddedHandler> {
        }
    }

    public interface ItemRemovedHandler {
        void onItemRemoved(SessionObject sessionObject, RosterItem item, Set<String> modifiedGroups);

        class ItemRemovedEvent extends EventBus.Event<ItemRemovedHandler> {
        }
    }

    public static RosterStore getRosterStore(SessionObject sessionObject) {
        return (RosterStore) sessionObject.getProperty(ROSTER_STORE_KEY);
    }

    public static void setRosterStore(SessionObject sessionObject, RosterStore rosterStore) {
        sessionObject.setProperty(ROSTER_STORE_KEY, rosterStore);
    }

    public RosterStore getRosterStore() {
        return getRosterStore(getContext().getSessionObject());
    }

    @Override
    protected void afterRegister() {
        RosterStore store = getRosterStore();
        if (store != null) {
            store.context = getContext();
        }
    }

    @Override
    protected void onLoggedIn() {
        // Sends no roster request and only sets the flag, whereas jaxmpp's roster module fetches
        // the roster from the server after login.
        getContext().getSessionObject().setProperty(ROSTER_POPULATED_KEY, true);
    }

    @Override
    public boolean process(Stanza stanza) {
        // Handles no roster push iq, unlike jaxmpp, whose roster module applies server pushes to
        // the store.
        return false;
    }
}
