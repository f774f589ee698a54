// Stand-in for the jaxmpp J2SE (in-memory) presence store.
package tigase.jaxmpp.j2se;

import tigase.jaxmpp.core.client.xmpp.modules.presence.PresenceStore;

public class J2SEPresenceStore extends PresenceStore {
}
