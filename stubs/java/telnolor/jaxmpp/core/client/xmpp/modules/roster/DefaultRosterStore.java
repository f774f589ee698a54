// Stand-in for the jaxmpp default (in-memory) roster store.
package telnolor.jaxmpp.core.client.xmpp.modules.roster;

public class DefaultRosterStore extends RosterStore {
}
