// Stand-in for the jaxmpp client context: session, event bus, stanza writer and modules of one client.
package tigase.jaxmpp.core.client;

import tigase.jaxmpp.core.client.eventbus.EventBus;
import tigase.jaxmpp.core.client.exceptions.JaxmppException;
import tigase.jaxmpp.core.client.xml.Element;

public class Context {
    public interface Writer {
        void write(Element stanza) throws JaxmppException;

        /** Sends an iq; the callback gets the response with the same id. */
        void write(Element iq, AsyncCallback callback) throws JaxmppException;
    }

    private final SessionObject sessionObject;
    private final EventBus eventBus;
    private final Writer writer;
    private final XmppModulesManager modulesManager;

    public Context(SessionObject sessionObject, EventBus eventBus, Writer writer) {
        this.sessionObject = sessionObject;
        this.eventBus = eventBus;
        this.writer = writer;
        this.modulesManager = new XmppModulesManager(this);
    }

    public SessionObject getSessionObject() {
        return sessionObject;
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    public Writer getWriter() {
        return writer;
    }

    public XmppModulesManager getModuleProvider() {
        return modulesManager;
    }
}
