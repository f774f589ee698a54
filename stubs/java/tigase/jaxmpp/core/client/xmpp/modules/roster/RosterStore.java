// Stand-in for the jaxmpp roster store. The roster is kept by the client (the relay server keeps none).
package tigase.jaxmpp.core.client.xmpp.modules.roster;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import tigase.jaxmpp.core.client.BareJID;
import tigase.jaxmpp.core.client.Context;
import tigase.jaxmpp.core.client.exceptions.JaxmppException;

public class RosterStore {
    private final Map<BareJID, RosterItem> items = new ConcurrentHashMap<BareJID, RosterItem>();
    volatile Context context;

    public List<RosterItem> getAll() {
        return new ArrayList<RosterItem>(items.values());
    }

    public RosterItem get(BareJID jid) {
        return items.get(jid);
    }

    public void add(BareJID jid, String name, Collection<String> groups) throws JaxmppException {
        // Only replaces the local entry, which resets subscription and ask, and fires
        // ItemAddedEvent even for a JID already present; jaxmpp's store sends a roster set iq to
        // the server instead.
        final RosterItem item = new RosterItem(jid, name);
        items.put(jid, item);
        final Set<String> changedGroups = groups == null ? new HashSet<String>() : new HashSet<String>(groups);
        if (context != null) {
            context.getEventBus().fire(RosterModule.ItemAddedHandler.ItemAddedEvent.class,
                    h -> h.onItemAdded(context.getSessionObject(), item, changedGroups));
        }
    }

    public void remove(BareJID jid) throws JaxmppException {
        final RosterItem item = items.remove(jid);
        if (item != null && context != null) {
            context.getEventBus().fire(RosterModule.ItemRemovedHandler.ItemRemovedEvent.class,
                    h -> h.onItemRemoved(context.getSessionObject(), item, new HashSet<String>()));
        }
    }

    public void clear() {
        items.clear();
    }
}
