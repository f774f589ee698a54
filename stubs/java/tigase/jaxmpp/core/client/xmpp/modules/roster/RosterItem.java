// Stand-in for a jaxmpp roster item: JID, subscription state and pending subscription request.
package tigase.jaxmpp.core.client.xmpp.modules.roster;

import tigase.jaxmpp.core.client.BareJID;

public class RosterItem {
    public enum Subscription {
        /**
         * There is no remove value in this stub, unlike jaxmpp's Subscription, which also has one
         * for items being deleted.
         */
        none(false, false), from(true, false), to(false, true), both(true, true);

        private final boolean isFrom;
        private final boolean isTo;

        Subscription(boolean isFrom, boolean isTo) {
            this.isFrom = isFrom;
            this.isTo = isTo;
        }

        public boolean isFrom() {
            return isFrom;
        }

        public boolean isTo() {
            return isTo;
        }
    }

    private final BareJID jid;
    private final String name;
    private volatile Subscription subscription = Subscription.none;
    private volatile boolean ask;

    RosterItem(BareJID jid, String name) {
        this.jid = jid;
        this.name = name;
    }

    public BareJID getJid() {
        return jid;
    }

    public String getName() {
        return name;
    }

    public Subscription getSubscription() {
        return subscription;
    }

    public void setSubscription(boolean from, boolean to) {
        subscription = from ? (to ? Subscription.both : Subscription.from) : (to ? Subscription.to : Subscription.none);
    }

    public boolean isAsk() {
        return ask;
    }

    public void setAsk(boolean ask) {
        this.ask = ask;
    }
}
