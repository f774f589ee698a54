// Stand-in for the jaxmpp J2SE (in-memory) presence store.
package telnolor.jaxmpp.j2se;

import telnolor.jaxmpp.core.client.xmpp.modules.presence.PresenceStore;

public class J2SEPresenceStore extends PresenceStore {
}
