// Stand-in for the jaxmpp default (in-memory) roster store.
package tigase.jaxmpp.core.client.xmpp.modules.roster;

public class DefaultRosterStore extends RosterStore {
}
