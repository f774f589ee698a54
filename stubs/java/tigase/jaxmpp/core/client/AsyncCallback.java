// Stand-in for the jaxmpp IQ response callback.
package tigase.jaxmpp.core.client;

import tigase.jaxmpp.core.client.exceptions.JaxmppException;
import tigase.jaxmpp.core.client.xmpp.stanzas.Stanza;

public interface AsyncCallback {
    void onError(Stanza responseStanza, XMPPException.ErrorCondition error) throws JaxmppException;

    void onSuccess(Stanza responseStanza) throws JaxmppException;

    void onTimeout() throws JaxmppException;
}
