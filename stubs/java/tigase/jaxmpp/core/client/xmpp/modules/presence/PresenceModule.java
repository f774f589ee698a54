// Stand-in for the jaxmpp presence module: initial presence, subscriptions, and contact (un)available events.
package tigase.jaxmpp.core.client.xmpp.modules.presence;

import tigase.jaxmpp.core.client.BareJID;
import tigase.jaxmpp.core.client.JID;
import tigase.jaxmpp.core.client.SessionObject;
import tigase.jaxmpp.core.client.XmppModule;
import tigase.jaxmpp.core.client.eventbus.EventBus;
import tigase.jaxmpp.core.client.exceptions.JaxmppException;
import tigase.jaxmpp.core.client.xmpp.modules.roster.RosterItem;
import tigase.jaxmpp.core.client.xmpp.modules.roster.RosterModule;
import tigase.jaxmpp.core.client.xmpp.modules.roster.RosterStore;
import tigase.jaxmpp.core.client.xmpp.stanzas.Presence;
import tigase.jaxmpp.core.client.xmpp.stanzas.Stanza;
import tigase.jaxmpp.core.client.xmpp.stanzas.StanzaType;

public class PresenceModule extends XmppModule {
    private static final String PRESENCE_STORE_KEY = "PresenceModule#PRESENCE_STORE";

    public interface ContactAvailableHandler {
        void onContactAvailable(SessionObject sessionObject, Presence stanza, JID jid, Presence.Show show, String status, Integer priority) throws JaxmppException;

        class ContactAvailableEvent extends EventBus.Event<ContactAvailableHandler> {
        }
    }

    public interface ContactUnavailableHandler {
        void onContactUnavailable(SessionObject sessionObject, Presence stanza, JID jid, String status);

        class ContactUnavailableEvent extends EventBus.Event<ContactUnavailableHandler> {
        }
    }

    public interface SubscribeRequestHandler {
        void onSubscribeRequest(SessionObject sessionObject, Presence stanza, BareJID jid);

        class SubscribeRequestEvent extends EventBus.Event<SubscribeRequestHandler> {
        }
    }

    public static void setPresenceStore(SessionObject sessionObject, PresenceStore presenceStore) {
        sessionObject.setProperty(PRESENCE_STORE_KEY, presenceStore);
    }

    public static PresenceStore getPresenceStore(SessionObject sessionObject) {
        return (PresenceStore) sessionObject.getProperty(PRESENCE_STORE_KEY);
    }

    public void subscribe(JID jid) throws JaxmppException {
        send(jid, StanzaType.subscribe);
        // Marks the local roster item as asking at once, which jaxmpp's subscribe leaves to the
        // server's roster push; subscribed below and the subscribed branch in process likewise
        // edit the item locally.
        RosterItem item = rosterItem(jid.getBareJid());
        if (item != null) {
            item.setAsk(true);
        }
    }

    public void subscribed(JID jid) throws JaxmppException {
        send(jid, StanzaType.subscribed);
        RosterItem item = rosterItem(jid.getBareJid());
        if (item != null) {
            item.setSubscription(true, item.getSubscription().isTo());
        }
    }

    private void send(JID jid, StanzaType type) throws JaxmppException {
        Presence presence = Presence.create();
        presence.setTo(jid);
        presence.setType(type);
        getContext().getWriter().write(presence);
    }

    private RosterItem rosterItem(BareJID jid) {
        RosterStore store = RosterModule.getRosterStore(getContext().getSessionObject());
        return store == null ? null : store.get(jid);
    }

    /** Sends the initial (available) presence. */
    @Override
    protected void onLoggedIn() throws JaxmppException {
        getContext().getWriter().write(Presence.create());
    }

    @Override
    public boolean process(Stanza stanza) throws JaxmppException {
        if (!(stanza instanceof Presence)) {
            return false;
        }
        final Presence presence = (Presence) stanza;
        final JID from = presence.getFrom();
        if (from == null) {
            return true;
        }
        final SessionObject session = getContext().getSessionObject();
        final PresenceStore store = getPresenceStore(session);
        final StanzaType type = presence.getType();
        if (type == null || type == StanzaType.unavailable) {
            if (store != null) {
                store.update(presence);
            }
            if (type == null) {
                final Presence.Show show = presence.getShow();
                final String status = presence.getStatus();
                final Integer priority = presence.getPriority();
                fire(ContactAvailableHandler.ContactAvailableEvent.class, h -> h.onContactAvailable(session, presence, from, show, status, priority));
            } else {
                final String status = presence.getStatus();
                fire(ContactUnavailableHandler.ContactUnavailableEvent.class, h -> h.onContactUnavailable(session, presence, from, status));
            }
        } else if (type == StanzaType.subscribe) {
            fire(SubscribeRequestHandler.SubscribeRequestEvent.class, h -> h.onSubscribeRequest(session, presence, from.getBareJid()));
        } else if (type == StanzaType.subscribed) {
            RosterItem item = rosterItem(from.getBareJid());
            if (item != null) {
                item.setSubscription(item.getSubscription().isFrom(), true);
                item.setAsk(false);
            }
        }
        // Presences of type unsubscribe, unsubscribed, probe or error are consumed with no event,
        // whereas jaxmpp's presence module also reports unsubscriptions.
        return true;
    }
}
