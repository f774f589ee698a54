// Stands in for the app's REST backend and XMPP server: an in-memory server on loopback for tests.
package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Start with {@link #start()}; point the app at it with {@link #useForApp()} (sets the system properties
 * UrlHelperImpl reads). Tests reach server-side facts (issued codes, calls) through the public methods; this
 * server grants nothing unpaid, only test code sets paid state.
 */
public final class StubBackend {
    static final Gson GSON = new GsonBuilder().create();

    final Model model = new Model();
    private final HttpServer http;
    private final XmppRelay xmpp;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final List<Route> routes = new ArrayList<Route>();
    final String base;

    private StubBackend() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 50);
        base = "http://" + loopback.getHostAddress() + ":" + http.getAddress().getPort();
        model.seed(base);
        AccountRoutes.register(this);
        ServiceRoutes.register(this);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        xmpp = new XmppRelay(model, loopback);
    }

    /** Starts HTTP and XMPP on free loopback ports. */
    public static StubBackend start() throws IOException {
        StubBackend b = new StubBackend();
        b.http.start();
        b.xmpp.start();
        return b;
    }

    public void stop() {
        http.stop(0);
        xmpp.stop();
        pool.shutdownNow();
    }

    /** Base address without trailing slash, e.g. http://127.0.0.1:41234. */
    public String baseUrl() {
        return base;
    }

    public String xmppHost() {
        return http.getAddress().getAddress().getHostAddress();
    }

    public int xmppPort() {
        return xmpp.port();
    }

    /** Points UrlHelperImpl (and the Retrofit clients built from its setting) at this server. */
    public void useForApp() {
        System.setProperty("gartabex.server.url", base);
        System.setProperty("gartabex.xmpp.host", xmppHost());
        System.setProperty("gartabex.xmpp.port", String.valueOf(xmppPort()));
        System.setProperty("gartabex.sip.server", xmppHost());
    }

    /** The code last issued for an e-mail address or phone number (what the real server would mail or text). */
    public String verificationCode(String value) {
        synchronized (model) {
            String digits = value.replaceAll("[^0-9]", "");
            String code = null;
            for (Model.User u : model.users.values()) {
                for (Model.Verification v : u.verifications) {
                    if (v.value.equalsIgnoreCase(value) || (!digits.isEmpty() && v.value.replaceAll("[^0-9]", "").equals(digits))) {
                        code = v.code;
                    }
                }
            }
            return code;
        }
    }

    /** The account as the app reads it (user, persona, numbers, verifications); null if unknown. */
    public Map<String, Object> account(String user) {
        synchronized (model) {
            Model.User u = model.find(user);
            if (u == null) {
                return null;
            }
            return GSON.fromJson(GSON.toJson(userView(u)), Map.class);
        }
    }

    /** A reCAPTCHA token, as the verification widget would hand the app one; checkRecaptcha accepts it once. */
    public String issueRecaptchaToken() {
        synchronized (model) {
            String token = model.id("rc-") + Long.toHexString(Double.doubleToLongBits(Math.random()));
            model.recaptchaTokens.add(token);
            return token;
        }
    }

    /** The devices a user (by e-mail, JID or id) has registered, as the server holds them. */
    public List<Map<String, Object>> devices(String user) {
        synchronized (model) {
            Model.User u = model.find(user);
            List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
            if (u != null) {
                for (Map<String, Object> d : u.devices.values()) {
                    out.add(new LinkedHashMap<String, Object>(d));
                }
            }
            return out;
        }
    }

    /** Records a call (as the calling server would); a voicemail has mediaUrl set. Returns the call id. */
    public String recordCall(String fromJid, String toJid, int durationSeconds, boolean missed, String voicemailUrl) {
        return ServiceRoutes.recordCall(this, fromJid, toJid, durationSeconds, missed, voicemailUrl, null);
    }

    /** Stores media (as another party's upload would) and returns the URL the server serves its bytes at. */
    public String addMedia(byte[] bytes, String mimeType) {
        synchronized (model) {
            Model.Media m = new Model.Media();
            m.bytes = bytes;
            m.mimeType = mimeType;
            String id = model.id("m");
            model.media.put(id, m);
            return base + "/media/" + id;
        }
    }

    /** Bodies of the messages a JID sent to another, in order. */
    public List<String> sentBodies(String fromJid, String toJid) {
        List<String> out = new ArrayList<String>();
        synchronized (model) {
            for (Model.Message m : model.messages) {
                if (m.fromJid.equalsIgnoreCase(fromJid) && m.parties.containsKey(toJid.toLowerCase())) {
                    out.add(m.body);
                }
            }
        }
        return out;
    }

    /** Conversation ids a JID has marked read. */
    public List<String> markedRead(String jid) {
        synchronized (model) {
            List<String> ids = model.readMarks.get(jid.toLowerCase());
            return ids == null ? new ArrayList<String>() : new ArrayList<String>(ids);
        }
    }

    /** A party's flags (read, deleted) on a recorded call, by the id recordCall returned; null when unknown. */
    public Map<String, Object> callParty(String callId, String jid) {
        synchronized (model) {
            for (Model.Call c : model.calls) {
                if (c.id.equals(callId)) {
                    return c.parties.get(jid) == null ? null : new LinkedHashMap<String, Object>(c.parties.get(jid));
                }
            }
            return null;
        }
    }

    /** Registers an account as the user's registration on another device would; returns its persona's JID. */
    public String addUser(String email, String password) {
        synchronized (model) {
            return model.newUser(email, password, "gartabex").persona.jid;
        }
    }

    /** Whether the user (bare JID) has an XMPP session open. */
    public boolean xmppOnline(String jid) {
        return xmpp.online(jid);
    }

    /** The JIDs and numbers a user (by e-mail, JID or id) has blocked. */
    public List<String> blocked(String user) {
        synchronized (model) {
            return new ArrayList<String>(model.find(user).blocked);
        }
    }

    /** The texts of the invitations a user (by e-mail, JID or id) has sent, one per address. */
    public List<String> inviteMessages(String user) {
        return invites(user, "message");
    }

    /** The addresses a user (by e-mail, JID or id) has sent invitations to. */
    public List<String> invited(String user) {
        return invites(user, "address");
    }

    private List<String> invites(String user, String field) {
        synchronized (model) {
            List<String> out = new ArrayList<String>();
            for (Map<String, Object> invite : model.find(user).invites) {
                out.add((String) invite.get(field));
            }
            return out;
        }
    }

    // ---- HTTP plumbing ----

    interface Handler {
        Resp handle(Req r) throws Exception;
    }

    private static final class Route {
        final String method;
        final Pattern path;
        final boolean auth;
        final Handler handler;

        Route(String method, String path, boolean auth, Handler handler) {
            this.method = method;
            this.path = Pattern.compile(path);
            this.auth = auth;
            this.handler = handler;
        }
    }

    /** A route on a regex path; auth routes answer 401 without a valid service ticket. */
    void on(String method, String path, boolean auth, Handler handler) {
        routes.add(new Route(method, path, auth, handler));
    }

    final class Req {
        final String method, path, rawQuery;
        final HttpExchange ex;
        final byte[] body;
        final Map<String, List<String>> query;
        Matcher m;
        Model.User user;

        Req(HttpExchange ex, byte[] body) {
            this.ex = ex;
            this.method = ex.getRequestMethod();
            this.path = ex.getRequestURI().getRawPath();
            this.rawQuery = ex.getRequestURI().getRawQuery();
            this.body = body;
            this.query = parseForm(rawQuery);
        }

        String group(int i) {
            return decode(m.group(i).replace("+", "%2B"));
        }

        String q(String name) {
            List<String> v = query.get(name);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        List<String> qs(String name) {
            List<String> v = query.get(name);
            return v == null ? new ArrayList<String>() : v;
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        JsonElement json() {
            try {
                JsonElement e = JsonParser.parseString(text());
                return e == null ? JsonNull.INSTANCE : e;
            } catch (Exception e) {
                return JsonNull.INSTANCE;
            }
        }

        JsonObject obj() {
            JsonElement e = json();
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        }

        /** A field of a JSON object body, or of a form body. */
        String field(String name) {
            JsonObject o = obj();
            if (o.has(name) && !o.get(name).isJsonNull()) {
                return o.get(name).getAsString();
            }
            List<String> v = parseForm(text()).get(name);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        String ticket() {
            String auth = header("Authorization");
            if (auth != null && auth.startsWith("CASST ")) {
                return auth.substring(6).trim();
            }
            return q("ticket");
        }
    }

    static final class Resp {
        int code;
        byte[] body;
        String type = "application/json;charset=UTF-8";
        final Map<String, String> headers = new LinkedHashMap<String, String>();

        Resp header(String k, String v) {
            headers.put(k, v);
            return this;
        }
    }

    static Resp json(int code, Object body) {
        Resp r = new Resp();
        r.code = code;
        r.body = (body instanceof String ? (String) body : GSON.toJson(body)).getBytes(StandardCharsets.UTF_8);
        return r;
    }

    static Resp ok(Object body) {
        return json(200, body);
    }

    static Resp status(int code, String message) {
        return json(code, map("status", code, "message", message));
    }

    static Resp bytes(int code, byte[] body, String type) {
        Resp r = new Resp();
        r.code = code;
        r.body = body;
        r.type = type;
        return r;
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private void handle(HttpExchange ex) throws IOException {
        Resp resp;
        try {
            Req req = new Req(ex, readAll(ex.getRequestBody()));
            resp = dispatch(req);
        } catch (Exception e) {
            resp = status(500, String.valueOf(e));
        }
        for (Map.Entry<String, String> h : resp.headers.entrySet()) {
            ex.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        ex.getResponseHeaders().set("Content-Type", resp.type);
        boolean empty = resp.body == null || resp.body.length == 0 || resp.code == 304 || resp.code == 204;
        ex.sendResponseHeaders(resp.code, empty ? -1 : resp.body.length);
        if (!empty) {
            OutputStream out = ex.getResponseBody();
            out.write(resp.body);
        }
        ex.close();
    }

    private Resp dispatch(Req req) throws Exception {
        boolean pathKnown = false;
        for (Route route : routes) {
            Matcher m = route.path.matcher(req.path);
            if (!m.matches()) {
                continue;
            }
            pathKnown = true;
            if (!route.method.equals(req.method)) {
                continue;
            }
            req.m = m;
            synchronized (model) {
                String ticket = req.ticket();
                req.user = ticket == null ? null : model.userById(model.serviceTickets.get(ticket));
                if (route.auth && req.user == null) {
                    return status(401, "service ticket is invalid");
                }
                return route.handler.handle(req);
            }
        }
        if (pathKnown) {
            return status(405, "method not allowed");
        }
        if ("GET".equals(req.method) && WEB_PAGES.matcher(req.path).matches()) {
            return webPage(req);
        }
        return status(404, "not found");
    }

    /** The pages the app opens in a web view or browser: Remote Config's web links and PayGarden's gift-card page. */
    private static final Pattern WEB_PAGES = Pattern.compile("/(about|support|terms|faq|licenses|forgot-password|invite|paygarden|gartabexgo/[a-z-]+)");

    /** A page the app opens (learn-more pages, PayGarden, ...) gets a plain page. */
    private Resp webPage(Req req) {
        String title = req.path.length() > 1 ? req.path.substring(1).replace('/', ' ').replace('-', ' ') : "Gartabex";
        title = title.replace("&", "&amp;").replace("<", "&lt;");
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1><p>This page is served by the test backend.</p></body></html>";
        return bytes(200, html.getBytes(StandardCharsets.UTF_8), "text/html;charset=UTF-8");
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static Map<String, List<String>> parseForm(String s) {
        Map<String, List<String>> m = new LinkedHashMap<String, List<String>>();
        if (s == null || s.isEmpty()) {
            return m;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq));
            String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
            if (!m.containsKey(k)) {
                m.put(k, new ArrayList<String>());
            }
            m.get(k).add(v);
        }
        return m;
    }

    static String decode(String s) {
        try {
            return s == null ? null : URLDecoder.decode(s, "UTF-8").trim();
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    // ---- JSON views the app parses ----

    String userUrl(Model.User u) {
        return base + "/users/" + u.id;
    }

    String personaUrl(Model.Persona p) {
        return base + "/personas/" + p.id;
    }

    Map<String, Object> personaView(Model.Persona p) {
        List<Object> tptns = new ArrayList<Object>();
        for (Model.Tptn t : p.tptns) {
            tptns.add(map("id", t.id, "createdDate", Model.iso(t.created), "lastModifiedDate", Model.iso(t.modified),
                    "phoneNumber", t.phoneNumber, "country", t.country, "carrier", "gartabex",
                    "lastUse", Model.iso(t.lastUse), "status", t.status));
        }
        return map("id", p.id, "jid", p.jid, "firstName", p.firstName, "lastName", p.lastName, "displayName", p.displayName,
                "avatarUrl", p.avatarUrl, "sex", p.sex, "handle", p.handle,
                "lastSeen", p.lastSeen > 0 ? Model.iso(p.lastSeen) : null, "tptns", tptns, "selfRef", personaUrl(p));
    }

    List<Object> balancesView(Model.User u) {
        List<Object> list = new ArrayList<Object>();
        String now = Model.iso(System.currentTimeMillis());
        list.add(map("creditType", "CREDIT", "currencyType", "CREDIT", "createdDate", Model.iso(u.created),
                "lastModifiedDate", now, "value", u.credit, "balanceType", "CREDIT"));
        list.add(map("creditType", "NUM_NPTN_CHANGED", "currencyType", "NUM_NPTN_CHANGED", "createdDate", Model.iso(u.created),
                "lastModifiedDate", now, "value", u.numberChanges, "balanceType", "NUM_NPTN_CHANGED"));
        return list;
    }

    List<Object> blockedView(Model.User u) {
        List<Object> list = new ArrayList<Object>();
        list.add(map("jid", u.persona.jid, "blockList", u.blocked.toArray(new String[0])));
        return list;
    }

    List<Object> verificationsView(Model.User u) {
        List<Object> list = new ArrayList<Object>();
        for (Model.Verification v : u.verifications) {
            list.add(map("id", v.id, "value", v.value, "verificationType", v.type, "verified", v.verified,
                    "createdDate", Model.iso(v.created), "lastModifiedDate", Model.iso(v.modified)));
        }
        return list;
    }

    /** The user with personas (projection=inline), plus data.self.selfRef for callers that only want its address. */
    Map<String, Object> userView(Model.User u) {
        List<Object> matchables = new ArrayList<Object>();
        if (u.email != null) {
            matchables.add(map("value", u.email, "type", "EMAIL", "status", "VERIFIED"));
        }
        for (Model.Verification v : u.verifications) {
            if (v.verified) {
                matchables.add(map("value", v.value, "type", v.type, "status", "VERIFIED"));
            }
        }
        for (Model.Tptn t : u.persona.tptns) {
            matchables.add(map("value", t.phoneNumber, "type", "TPTN", "status", t.status));
        }
        Map<String, Object> v = map("id", u.id, "country", u.country, "locale", u.locale, "dateOfBirth", null,
                "network", u.network, "currency", u.currency, "credential", map("username", u.email),
                "primaryPersona", personaView(u.persona), "personas", new Object[]{personaView(u.persona)},
                "matchables", matchables, "entitlements", u.entitlements, "balances", balancesView(u),
                "verifications", verificationsView(u), "blockedJids", blockedView(u));
        v.put("data", map("self", map("selfRef", userUrl(u))));
        return v;
    }
}
