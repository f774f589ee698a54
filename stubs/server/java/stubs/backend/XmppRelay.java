// Stands in for the app's XMPP server: relays stanzas between the line-based jaxmpp stand-in clients
// (wire format at the top of stubs/java/tigase/jaxmpp/j2se/Jaxmpp.java), keeps messages for offline JIDs.
package stubs.backend;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

final class XmppRelay {
    private final Model model;
    private final ServerSocket server;
    private final Map<String, Session> sessions = new LinkedHashMap<String, Session>(); // full JID -> session
    private final Map<String, List<String>> offline = new LinkedHashMap<String, List<String>>(); // bare JID -> lines
    private volatile boolean running = true;

    XmppRelay(Model model, InetAddress loopback) throws IOException {
        this.model = model;
        this.server = new ServerSocket(0, 50, loopback);
    }

    int port() {
        return server.getLocalPort();
    }

    void start() {
        Thread t = new Thread(() -> {
            while (running) {
                try {
                    final Socket s = server.accept();
                    Thread c = new Thread(() -> serve(s), "xmpp-session");
                    c.setDaemon(true);
                    c.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "xmpp-accept");
        t.setDaemon(true);
        t.start();
    }

    void stop() {
        running = false;
        try {
            server.close();
        } catch (IOException ignored) {
            // closing anyway
        }
        synchronized (this) {
            for (Session s : new ArrayList<Session>(sessions.values())) {
                s.close();
            }
        }
    }

    private final class Session {
        final Socket socket;
        final Writer out;
        String bare, full, lastPresence;
        boolean carbons;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        }

        synchronized void send(String line) {
            try {
                out.write(line + "\n");
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    private void serve(Socket socket) {
        Session s = null;
        try {
            s = new Session(socket);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String line = in.readLine();
            Element auth = line == null ? null : parse(line);
            // Login is one <auth> line carrying jid, resource and password attributes, checked
            // against the REST side's service tickets, instead of the SASL negotiation over an XML
            // stream that an RFC 6120 server requires; anything else as the first line gets
            // <failure/> and the connection is closed.
            if (auth == null || !"auth".equals(auth.getTagName()) || !login(s, auth)) {
                s.send("<failure/>");
                s.close();
                return;
            }
            while ((line = in.readLine()) != null) {
                Element e = parse(line);
                if (e != null) {
                    stanza(s, e);
                }
            }
        } catch (IOException ignored) {
            // connection gone
        } finally {
            if (s != null && s.full != null) {
                logout(s);
            }
        }
    }

    /** The password is a service ticket the REST side issued to the user owning the JID. */
    private boolean login(Session s, Element auth) {
        String jid = auth.getAttribute("jid");
        String resource = auth.getAttribute("resource").isEmpty() ? "default" : auth.getAttribute("resource");
        List<String> pending;
        synchronized (model) {
            Model.User u = model.find(jid);
            String owner = model.serviceTickets.get(auth.getAttribute("password"));
            if (u == null || !u.persona.jid.equalsIgnoreCase(jid) || !u.id.equals(owner)) {
                return false;
            }
        }
        List<String> presences = new ArrayList<String>();
        synchronized (this) {
            s.bare = jid.toLowerCase();
            s.full = s.bare + "/" + resource;
            Session old = sessions.put(s.full, s);
            if (old != null) {
                old.close();
            }
            pending = offline.remove(s.bare);
            for (Session other : sessions.values()) {
                if (other != s && other.lastPresence != null) {
                    presences.add(other.lastPresence);
                }
            }
        }
        s.send("<success jid=\"" + esc(s.full) + "\"/>");
        for (String p : presences) {
            s.send(p);
        }
        if (pending != null) {
            for (String m : pending) {
                s.send(m);
            }
        }
        return true;
    }

    /** Whether a session of the user (bare JID) is open. */
    synchronized boolean online(String bare) {
        for (Session s : sessions.values()) {
            if (bare.equals(s.bare)) {
                return true;
            }
        }
        return false;
    }

    private void logout(Session s) {
        String unavailable = "<presence from=\"" + esc(s.full) + "\" type=\"unavailable\"/>";
        List<Session> others;
        synchronized (this) {
            if (sessions.get(s.full) != s) {
                return;
            }
            sessions.remove(s.full);
            others = new ArrayList<Session>(sessions.values());
        }
        synchronized (model) {
            Model.User u = model.find(s.bare);
            if (u != null) {
                u.persona.lastSeen = System.currentTimeMillis();
            }
        }
        for (Session o : others) {
            o.send(unavailable);
        }
    }

    private void stanza(Session s, Element e) {
        String name = e.getTagName();
        e.setAttribute("from", s.full);
        String to = e.getAttribute("to");
        // A presence without a to address is relayed to every other open session, whoever its user
        // is, and is replayed to each later login until an unavailable presence clears it; under
        // RFC 6121 a server broadcasts presence only to the contacts subscribed to it.
        if ("presence".equals(name) && to.isEmpty()) {
            String line = serialize(e);
            List<Session> others;
            synchronized (this) {
                s.lastPresence = "unavailable".equals(e.getAttribute("type")) ? null : line;
                others = new ArrayList<Session>(sessions.values());
            }
            for (Session o : others) {
                if (o != s) {
                    o.send(line);
                }
            }
            return;
        }
        // Any get or set IQ addressed to the server domain, or with no to, gets an empty result
        // whatever its payload, and only carbons enable and disable change anything; an RFC 6120
        // server answers a payload it does not support with an error.
        if ("iq".equals(name) && (to.isEmpty() || !to.contains("@"))
                && ("get".equals(e.getAttribute("type")) || "set".equals(e.getAttribute("type")))) {
            Element carbons = child(e, null);
            if (carbons != null && "urn:xmpp:carbons:2".equals(carbons.getAttribute("xmlns"))) {
                s.carbons = "enable".equals(carbons.getTagName());
            }
            s.send("<iq type=\"result\" id=\"" + esc(e.getAttribute("id")) + "\" to=\"" + esc(s.full) + "\" from=\""
                    + Model.JID_DOMAIN + "\"/>");
            return;
        }
        List<String> targets = new ArrayList<String>();
        Element addresses = "message".equals(name) ? child(e, "addresses") : null;
        if (addresses != null) {
            for (Node n = addresses.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && "to".equals(((Element) n).getAttribute("type"))) {
                    String jid = ((Element) n).getAttribute("jid");
                    if (!bare(jid).equalsIgnoreCase(s.bare)) {
                        targets.add(jid);
                    }
                }
            }
        } else if (!to.isEmpty()) {
            targets.add(to);
        }
        String line = serialize(e);
        if ("message".equals(name)) {
            record(s, e, targets);
            if (s.carbons) {
                carbonCopy(s, line);
            }
        }
        for (String target : targets) {
            deliver(s, target, line, "message".equals(name));
        }
    }

    private void deliver(Session from, String target, String line, boolean keep) {
        String bare = bare(target).toLowerCase();
        synchronized (model) {
            Model.User u = model.find(bare);
            if (u != null && (u.blocked.contains(from.bare) || u.blocked.contains(from.full))) {
                return; // the recipient blocked the sender
            }
        }
        List<Session> to = new ArrayList<Session>();
        synchronized (this) {
            Session exact = sessions.get(target.toLowerCase());
            if (exact != null && target.contains("/")) {
                to.add(exact);
            } else {
                for (Session o : sessions.values()) {
                    if (o.bare.equals(bare)) {
                        to.add(o);
                    }
                }
            }
            // A stanza other than a message whose recipient has no open session is dropped without
            // an error reply; only messages are queued for the next login of that bare JID.
            if (to.isEmpty()) {
                if (keep) {
                    if (!offline.containsKey(bare)) {
                        offline.put(bare, new ArrayList<String>());
                    }
                    offline.get(bare).add(line);
                }
                return;
            }
        }
        for (Session o : to) {
            o.send(line);
        }
    }

    private void carbonCopy(Session s, String line) {
        List<Session> mine = new ArrayList<Session>();
        synchronized (this) {
            for (Session o : sessions.values()) {
                if (o != s && o.bare.equals(s.bare) && o.carbons) {
                    mine.add(o);
                }
            }
        }
        for (Session o : mine) {
            o.send("<message from=\"" + esc(s.bare) + "\" to=\"" + esc(o.full) + "\"><sent xmlns=\"urn:xmpp:carbons:2\">"
                    + "<forwarded xmlns=\"urn:xmpp:forward:0\">" + line + "</forwarded></sent></message>");
        }
    }

    /** A message with a body goes into the conversation history the REST side serves, with its media. */
    private void record(Session s, Element e, List<String> targets) {
        Element body = child(e, "body");
        if (body == null || targets.isEmpty() || "error".equals(e.getAttribute("type"))) {
            return;
        }
        Element thread = child(e, "thread");
        synchronized (model) {
            Model.Message m = new Model.Message();
            m.id = e.getAttribute("id").isEmpty() ? model.id("msg") : e.getAttribute("id");
            m.fromJid = s.bare;
            m.body = body.getTextContent();
            m.conversationId = thread != null && !thread.getTextContent().isEmpty() ? thread.getTextContent()
                    : targets.size() == 1 ? ServiceRoutes.conversationId(s.bare, bare(targets.get(0))) : m.id;
            if (targets.size() > 1) {
                m.type = "GROUP_MMS";
            }
            Element media = child(e, "media");
            if (media != null) {
                m.mediaUrl = media.getAttribute("href");
                m.mediaMimeType = media.getAttribute("mime-type");
                m.mediaAssetType = media.getAttribute("mediaAssetType");
                m.mediaKey = media.getAttribute("mediaKey");
            }
            m.parties.put(s.bare, StubBackend.map("jid", s.bare, "sender", true, "delivered", true, "read", true,
                    "created", m.created));
            for (String t : targets) {
                String b = bare(t).toLowerCase();
                m.parties.put(b, StubBackend.map("jid", b, "sender", false, "delivered", false, "read", false,
                        "created", m.created));
            }
            model.messages.add(m);
        }
    }

    private static String bare(String jid) {
        int slash = jid.indexOf('/');
        return slash < 0 ? jid : jid.substring(0, slash);
    }

    /** The first child element named name (any element when name is null). */
    private static Element child(Element e, String name) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (name == null || name.equals(((Element) n).getTagName()))) {
                return (Element) n;
            }
        }
        return null;
    }

    private static Element parse(String line) {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(line)));
            return doc.getDocumentElement();
        } catch (Exception e) {
            return null;
        }
    }

    private static String serialize(Node n) {
        if (!(n instanceof Element)) {
            return n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE ? esc(n.getNodeValue()) : "";
        }
        Element e = (Element) n;
        StringBuilder sb = new StringBuilder("<").append(e.getTagName());
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            sb.append(' ').append(attrs.item(i).getNodeName()).append("=\"").append(esc(attrs.item(i).getNodeValue())).append('"');
        }
        if (!e.hasChildNodes()) {
            return sb.append("/>").toString();
        }
        sb.append('>');
        for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
            sb.append(serialize(c));
        }
        return sb.append("</").append(e.getTagName()).append('>').toString();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("\n", "&#10;").replace("\r", "&#13;");
    }
}
