/*
 * Stand-in for the jaxmpp J2SE client (the library is not served). It connects to the relay server over one TCP
 * socket, host and port from ConnectionConfiguration (socket type only).
 *
 * Wire format: UTF-8, one XML element per line, each line ends with '\n' (line breaks inside text or attribute
 * values are sent as &#10; / &#13;). No <stream> wrapper, no SASL, no TLS.
 *   client -> server, first line:  <auth jid="local@domain" resource="RESOURCE" password="SERVICE_TICKET"/>
 *   server -> client:              <success jid="local@domain/RESOURCE"/>  or  <failure/> (then it closes the socket)
 *   then both ways:                XMPP stanzas <message/>, <presence/>, <iq/> with the usual to/from/id/type.
 * Relay rules the server follows:
 *   - it sets from="sender's full JID" on everything it forwards;
 *   - a stanza with to="a JID" goes to that full JID, or to every session of a bare JID;
 *   - a message with <addresses xmlns="http://jabber.org/protocol/address"><address type="to" jid="..."/>...
 *     (group message) goes to each address jid except the sender, whatever its "to";
 *   - a message for a JID with no session is kept and delivered when that JID logs in;
 *   - a presence without "to" goes to all other sessions, and a new session is sent the last presence of every
 *     other session;
 *   - an <iq type="get|set"> without "to" or to the bare domain (ping, carbons enable/disable) is answered
 *     <iq type="result" id="same id"/>; other iqs are relayed like messages;
 *   - optional carbons: a copy of a message sent by a session goes to the sender's other sessions as
 *     <message><sent xmlns="urn:xmpp:carbons:2"><forwarded xmlns="urn:xmpp:forward:0">MESSAGE</forwarded></sent></message>.
 * The client sends <presence/> right after <success/>, and the roster lives on the client.
 */
package tigase.jaxmpp.j2se;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import tigase.jaxmpp.core.client.AsyncCallback;
import tigase.jaxmpp.core.client.Connector;
import tigase.jaxmpp.core.client.Context;
import tigase.jaxmpp.core.client.JaxmppCore;
import tigase.jaxmpp.core.client.SessionObject;
import tigase.jaxmpp.core.client.UIDGenerator;
import tigase.jaxmpp.core.client.XmppModule;
import tigase.jaxmpp.core.client.XmppModulesManager;
import tigase.jaxmpp.core.client.eventbus.EventBus;
import tigase.jaxmpp.core.client.exceptions.JaxmppException;
import tigase.jaxmpp.core.client.xml.Element;
import tigase.jaxmpp.core.client.xml.ElementFactory;
import tigase.jaxmpp.core.client.xml.XMLException;
import tigase.jaxmpp.core.client.xmpp.modules.PingModule;
import tigase.jaxmpp.core.client.xmpp.modules.auth.AuthModule;
import tigase.jaxmpp.core.client.xmpp.modules.auth.SaslModule;
import tigase.jaxmpp.core.client.xmpp.stanzas.Stanza;
import tigase.jaxmpp.core.client.xmpp.stanzas.StanzaType;

public class Jaxmpp extends JaxmppCore {
    private static final int CONNECT_TIMEOUT_MS = 30000;

    private final SessionObject sessionObject = new SessionObject();
    private final EventBus eventBus = new EventBus();
    private final ConnectionConfiguration connectionConfiguration = new ConnectionConfiguration();
    private final Map<String, AsyncCallback> callbacks = new ConcurrentHashMap<String, AsyncCallback>();
    private final Context context;
    private final Connector connector = new Connector() {
        @Override
        public State getState() {
            return (State) sessionObject.getProperty(CONNECTOR_STAGE_KEY);
        }
    };
    private Socket socket;
    private Writer out;
    private volatile boolean loggedIn;

    public Jaxmpp() {
        context = new Context(sessionObject, eventBus, new Context.Writer() {
            @Override
            public void write(Element stanza) throws JaxmppException {
                if (!loggedIn) {
                    throw new JaxmppException("Not logged in");
                }
                writeLine(stanza);
            }

            @Override
            public void write(Element iq, AsyncCallback callback) throws JaxmppException {
                if (iq.getAttribute("id") == null) {
                    iq.setAttribute("id", UIDGenerator.next());
                }
                callbacks.put(iq.getAttribute("id"), callback);
                write(iq);
            }
        });
        setState(Connector.State.disconnected);
        context.getModuleProvider().register(new PingModule());
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    public ConnectionConfiguration getConnectionConfiguration() {
        return connectionConfiguration;
    }

    public XmppModulesManager getModulesManager() {
        return context.getModuleProvider();
    }

    public <T extends XmppModule> T getModule(Class<T> type) {
        return getModulesManager().getModule(type);
    }

    public Context getContext() {
        return context;
    }

    public SessionObject getSessionObject() {
        return sessionObject;
    }

    public SessionObject getProperties() {
        return sessionObject;
    }

    public Connector getConnector() {
        return connector;
    }

    public boolean isConnected() {
        return loggedIn && connector.getState() == Connector.State.connected;
    }

    public void send(Stanza stanza) throws JaxmppException {
        context.getWriter().write(stanza);
    }

    /** Opens the socket and sends the credentials; with sync it waits for the server's answer. */
    public void login(boolean sync) throws JaxmppException {
        if (connectionConfiguration.getConnectionType() != ConnectionConfiguration.ConnectionType.socket) {
            throw new JaxmppException("Only socket connections are supported");
        }
        if (sessionObject.getUserBareJid() == null) {
            throw new JaxmppException("No user JID");
        }
        final Socket s = new Socket();
        synchronized (this) {
            if (socket != null) {
                throw new JaxmppException("Already connected");
            }
            socket = s;
        }
        setState(Connector.State.connecting);
        try {
            s.connect(new InetSocketAddress(connectionConfiguration.getServer(), connectionConfiguration.getPort()), CONNECT_TIMEOUT_MS);
            synchronized (this) {
                out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            synchronized (this) {
                socket = null;
            }
            closeQuietly(s);
            setState(Connector.State.disconnected);
            throw new JaxmppException(e);
        }
        eventBus.fire(Connector.ConnectedHandler.ConnectedEvent.class, h -> h.onConnected(sessionObject));
        eventBus.fire(AuthModule.AuthStartHandler.AuthStartEvent.class, h -> h.onAuthStart(sessionObject));
        Element auth = ElementFactory.create("auth");
        auth.setAttribute("jid", sessionObject.getUserBareJid().toString());
        auth.setAttribute("resource", (String) sessionObject.getProperty(SessionObject.RESOURCE));
        auth.setAttribute("password", (String) sessionObject.getProperty(SessionObject.PASSWORD));
        writeLine(auth);
        final CountDownLatch answered = new CountDownLatch(1);
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                read(s, answered);
            }
        }, "jaxmpp-reader");
        reader.setDaemon(true);
        reader.start();
        if (sync) {
            try {
                answered.await(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Closes the socket; the reader then reports the disconnection. */
    public void disconnect(boolean sync, boolean resetStreamManagement) throws JaxmppException {
        Socket s;
        synchronized (this) {
            s = socket;
        }
        if (s != null) {
            setState(Connector.State.disconnecting);
            closeQuietly(s);
        }
    }

    private void read(Socket s, CountDownLatch answered) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                Element element = parse(line);
                if (!loggedIn) {
                    onAuthAnswer(s, element, answered);
                } else {
                    onStanza(Stanza.wrap(element));
                }
            }
        } catch (Exception e) {
            if (!s.isClosed()) {
                e.printStackTrace();
            }
        } finally {
            answered.countDown();
            closed(s);
        }
    }

    private void onAuthAnswer(Socket s, Element answer, CountDownLatch answered) throws JaxmppException {
        if ("success".equals(answer.getName())) {
            setState(Connector.State.connected);
            loggedIn = true;
            answered.countDown();
            eventBus.fire(AuthModule.AuthSuccessHandler.AuthSuccessEvent.class, h -> h.onAuthSuccess(sessionObject));
            getModulesManager().loggedIn();
            eventBus.fire(JaxmppCore.LoggedInHandler.LoggedInEvent.class, h -> h.onLoggedIn(sessionObject));
        } else {
            answered.countDown();
            eventBus.fire(AuthModule.AuthFailedHandler.AuthFailedEvent.class, h -> h.onAuthFailed(sessionObject, SaslModule.SaslError.not_authorized));
            closeQuietly(s);
        }
    }

    private void onStanza(final Stanza stanza) throws JaxmppException {
        eventBus.fire(Connector.StanzaReceivedHandler.StanzaReceivedEvent.class, h -> h.onStanzaReceived(sessionObject, stanza));
        StanzaType type = stanza.getType();
        if ("iq".equals(stanza.getName()) && (type == StanzaType.result || type == StanzaType.error) && stanza.getId() != null) {
            AsyncCallback callback = callbacks.remove(stanza.getId());
            if (callback != null) {
                try {
                    if (type == StanzaType.result) {
                        callback.onSuccess(stanza);
                    } else {
                        callback.onError(stanza, stanza.getErrorCondition());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
        }
        getModulesManager().process(stanza);
    }

    private void closed(Socket s) {
        boolean wasLoggedIn;
        synchronized (this) {
            if (socket != s) {
                return;
            }
            closeQuietly(s);
            socket = null;
            out = null;
            wasLoggedIn = loggedIn;
            loggedIn = false;
        }
        callbacks.clear();
        setState(Connector.State.disconnected);
        eventBus.fire(Connector.DisconnectedHandler.DisconnectedEvent.class, h -> h.onDisconnected(sessionObject));
        if (wasLoggedIn) {
            eventBus.fire(JaxmppCore.LoggedOutHandler.LoggedOutEvent.class, h -> h.onLoggedOut(sessionObject));
        }
    }

    private synchronized void writeLine(Element element) throws JaxmppException {
        if (out == null) {
            throw new JaxmppException("Not connected");
        }
        try {
            out.write(element.getAsString());
            out.write('\n');
            out.flush();
        } catch (IOException e) {
            throw new JaxmppException(e);
        }
    }

    private void setState(Connector.State state) {
        sessionObject.setProperty(Connector.CONNECTOR_STAGE_KEY, state);
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }

    /** Namespace-aware, so prefixed names read like default-namespace ones. */
    private static Element parse(String line) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return toElement(factory.newDocumentBuilder().parse(new InputSource(new StringReader(line))).getDocumentElement(), null);
    }

    private static Element toElement(org.w3c.dom.Element node, String parentXmlns) throws XMLException {
        String xmlns = node.getNamespaceURI();
        Element element = ElementFactory.create(node.getLocalName(), null, xmlns == null || xmlns.equals(parentXmlns) ? null : xmlns);
        NamedNodeMap attributes = node.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            String name = attributes.item(i).getNodeName();
            if (!name.equals("xmlns") && !name.startsWith("xmlns:")) {
                element.setAttribute(name, attributes.item(i).getNodeValue());
            }
        }
        StringBuilder text = new StringBuilder();
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof org.w3c.dom.Element) {
                element.addChild(toElement((org.w3c.dom.Element) child, xmlns));
            } else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(child.getNodeValue());
            }
        }
        if (text.length() > 0) {
            element.setValue(text.toString());
        }
        return element;
    }
}
