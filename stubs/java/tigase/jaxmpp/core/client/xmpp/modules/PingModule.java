// Stand-in for the jaxmpp XEP-0199 ping module: pings a JID and answers pings.
package tigase.jaxmpp.core.client.xmpp.modules;

import tigase.jaxmpp.core.client.AsyncCallback;
import tigase.jaxmpp.core.client.JID;
import tigase.jaxmpp.core.client.XmppModule;
import tigase.jaxmpp.core.client.exceptions.JaxmppException;
import tigase.jaxmpp.core.client.xml.Element;
import tigase.jaxmpp.core.client.xml.ElementFactory;
import tigase.jaxmpp.core.client.xmpp.stanzas.Stanza;
import tigase.jaxmpp.core.client.xmpp.stanzas.StanzaType;

public class PingModule extends XmppModule {
    public static final String XMLNS = "urn:xmpp:ping";

    /** Reports the round trip time of a successful ping. */
    public abstract static class PingAsyncCallback implements AsyncCallback {
        private volatile long sentAt;

        protected abstract void onPong(long time);

        @Override
        public void onSuccess(Stanza responseStanza) throws JaxmppException {
            onPong(System.currentTimeMillis() - sentAt);
        }
    }

    public void ping(JID jid, PingAsyncCallback callback) throws JaxmppException {
        Element iq = ElementFactory.create("iq");
        iq.setAttribute("type", StanzaType.get.name());
        iq.setAttribute("to", jid.toString());
        iq.addChild(ElementFactory.create("ping", null, XMLNS));
        callback.sentAt = System.currentTimeMillis();
        getContext().getWriter().write(iq, callback);
    }

    @Override
    public boolean process(Stanza stanza) throws JaxmppException {
        if (!"iq".equals(stanza.getName()) || stanza.getType() != StanzaType.get || stanza.getChildrenNS("ping", XMLNS) == null) {
            return false;
        }
        Element result = ElementFactory.create("iq");
        result.setAttribute("type", StanzaType.result.name());
        result.setAttribute("id", stanza.getId());
        result.setAttribute("to", stanza.getAttribute("from"));
        getContext().getWriter().write(result);
        return true;
    }
}
