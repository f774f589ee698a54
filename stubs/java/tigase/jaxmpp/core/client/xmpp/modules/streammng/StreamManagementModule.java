// Stand-in for the jaxmpp XEP-0198 stream management module. The relay server offers no stream management,
// so it is never available or enabled and its events are not fired.
package tigase.jaxmpp.core.client.xmpp.modules.streammng;

import java.util.List;

import tigase.jaxmpp.core.client.SessionObject;
import tigase.jaxmpp.core.client.XMPPException;
import tigase.jaxmpp.core.client.XmppModule;
import tigase.jaxmpp.core.client.eventbus.EventBus;
import tigase.jaxmpp.core.client.exceptions.JaxmppException;
import tigase.jaxmpp.core.client.xml.Element;
import tigase.jaxmpp.core.client.xml.ElementFactory;
import tigase.jaxmpp.core.client.xmpp.stanzas.Stanza;

public class StreamManagementModule extends XmppModule {
    public static final String XMLNS = "urn:xmpp:sm:3";
    private static final String AVAILABLE_KEY = "StreamManagementModule#AVAILABLE";
    private static final String ACK_ENABLED_KEY = "StreamManagementModule#ACK_ENABLED";

    public interface StreamManagementEnabledHandler {
        void onStreamManagementEnabled(SessionObject sessionObject, Boolean resumption, String resumptionId);

        class StreamManagementEnabledEvent extends EventBus.Event<StreamManagementEnabledHandler> {
        }
    }

    public interface StreamManagementFailedHandler {
        void onStreamManagementFailed(SessionObject sessionObject, XMPPException.ErrorCondition condition);

        class StreamManagementFailedEvent extends EventBus.Event<StreamManagementFailedHandler> {
        }
    }

    public interface UnacknowledgedHandler {
        void onUnacknowledged(SessionObject sessionObject, List<Element> elements) throws JaxmppException;

        class UnacknowledgedEvent extends EventBus.Event<UnacknowledgedHandler> {
        }
    }

    public static boolean isStreamManagementAvailable(SessionObject sessionObject) {
        return Boolean.TRUE.equals(sessionObject.getProperty(AVAILABLE_KEY));
    }

    public static boolean isAckEnabled(SessionObject sessionObject) {
        return Boolean.TRUE.equals(sessionObject.getProperty(ACK_ENABLED_KEY));
    }

    /** Asks the server for an acknowledgement. */
    public void request() throws JaxmppException {
        getContext().getWriter().write(ElementFactory.create("r", null, XMLNS));
    }

    @Override
    public boolean process(Stanza stanza) {
        // Claims no element, so the server's ack and enable replies are never handled in this
        // stub, unlike jaxmpp's module.
        return false;
    }
}
