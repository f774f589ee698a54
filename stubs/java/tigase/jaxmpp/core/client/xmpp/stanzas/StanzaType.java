// Stand-in for the jaxmpp stanza type attribute values.
package tigase.jaxmpp.core.client.xmpp.stanzas;

public enum StanzaType {
    chat, error, get, groupchat, headline, normal, probe, result, set, subscribe, subscribed, unavailable,
    unsubscribe, unsubscribed
}
