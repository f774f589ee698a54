// Stand-in for the jaxmpp presence store: the last presence received from each bare JID.
package tigase.jaxmpp.core.client.xmpp.modules.presence;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import tigase.jaxmpp.core.client.BareJID;
import tigase.jaxmpp.core.client.xml.XMLException;
import tigase.jaxmpp.core.client.xmpp.stanzas.Presence;

public class PresenceStore {
    private final Map<BareJID, Presence> presences = new ConcurrentHashMap<BareJID, Presence>();

    public Presence getBestPresence(BareJID jid) throws XMLException {
        // Gives the last presence received from any resource of the JID, even an unavailable one;
        // jaxmpp keeps each resource and picks the best.
        return presences.get(jid);
    }

    void update(Presence presence) throws XMLException {
        presences.put(presence.getFrom().getBareJid(), presence);
    }

    public void clear() {
        presences.clear();
    }
}
