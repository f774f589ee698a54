// Stands in for the app's REST backend: conversations, call logs, media, store and money, stickers, GIFs, rates,
// SIM codes, games, emojitones and configuration, at the paths UrlHelperImpl builds.
package stubs.backend;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.backend.StubBackend.Req;
import stubs.backend.StubBackend.Resp;

import static stubs.backend.AccountRoutes.first;
import static stubs.backend.StubBackend.bytes;
import static stubs.backend.StubBackend.json;
import static stubs.backend.StubBackend.map;
import static stubs.backend.StubBackend.ok;
import static stubs.backend.StubBackend.status;

final class ServiceRoutes {
    /** A 1x1 GIF, the bytes of every GIF record (the records differ in title, tags and popularity). */
    private static final byte[] GIF = {71, 73, 70, 56, 57, 97, 1, 0, 1, 0, -128, 0, 0, 0, 0, 0, -1, -1, -1, 33, -7, 4, 1, 0,
            0, 0, 0, 44, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 68, 1, 0, 59};
    /** A 1x1 PNG, the bytes of every sticker image. */
    private static final byte[] PNG = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR4nGP4z8DwHwAFAAH/iZk9HQAAAABJRU5ErkJggg==");
    private static final Map<String, String> COUNTRY_PREFIX = new LinkedHashMap<String, String>();

    static {
        String[] pairs = {"US", "+1", "CA", "+1", "GB", "+44", "DE", "+49", "MX", "+52", "IN", "+91"};
        for (int i = 0; i < pairs.length; i += 2) {
            COUNTRY_PREFIX.put(pairs[i], pairs[i + 1]);
        }
    }

    private ServiceRoutes() {
    }

    static void register(final StubBackend b) {
        final Model d = b.model;

        // ---- conversations and call logs ----
        b.on("GET", "/personas/([^/]+)/conversations", true, r -> {
            Model.User u = d.find(r.group(1));
            if (u != r.user) {
                return status(u == null ? 404 : 403, "not your persona");
            }
            long after = Model.parseIso(r.q("eventsAfter"));
            List<Object> out = new ArrayList<Object>();
            List<Model.Message> list = new ArrayList<Model.Message>(d.messages);
            Collections.reverse(list);
            for (Model.Message m : list) {
                Map<String, Object> me = m.parties.get(u.persona.jid);
                if (me != null && !Boolean.TRUE.equals(me.get("deleted")) && m.changed > after
                        && (r.q("conversationId") == null || r.q("conversationId").equals(m.conversationId))) {
                    out.add(map("msgId", m.id, "conversationId", m.conversationId, "fromJid", m.fromJid, "body", m.body,
                            "messageType", m.type, "created", m.created, "mediaURL", m.mediaUrl, "mediaMimeType", m.mediaMimeType,
                            "mediaAssetType", m.mediaAssetType, "mediaKey", m.mediaKey, "gameMessage", m.type.startsWith("GAME_"),
                            "messageParties", m.parties.values()));
                }
            }
            return ok(map("data", map("messages", page(out, r))));
        });
        b.on("PUT", "/conversations/read", true, r -> mark(d, r, d.messages, "conversationId", "read", "readStatus"));
        b.on("PUT", "/conversations/deleted", true, r -> mark(d, r, d.messages, "conversationId", "deleted", "deletedStatus"));
        b.on("GET", "/personas/([^/]+)/calls", true, r -> {
            Model.User u = d.find(r.group(1));
            if (u != r.user) {
                return status(u == null ? 404 : 403, "not your persona");
            }
            long after = Model.parseIso(r.q("eventsAfter"));
            // With a page size the app pages back in time: the calls before the time it sends.
            boolean back = r.q("size") != null && after > 0;
            List<Object> out = new ArrayList<Object>();
            for (int i = d.calls.size() - 1; i >= 0; i--) {
                Model.Call c = d.calls.get(i);
                Map<String, Object> me = c.parties.get(u.persona.jid);
                if (me != null && !Boolean.TRUE.equals(me.get("deleted")) && (back ? c.created < after : c.created > after)
                        && (r.q("conversationId") == null || r.q("conversationId").equals(c.conversationId))) {
                    out.add(map("id", c.id, "callid", c.callId, "conversationId", c.conversationId, "created", c.created,
                            "duration", c.duration * 1000L, "cost", c.cost, "missedCall", c.missed, "mediaUrl", c.mediaUrl,
                            "mediaAssetType", c.mediaAssetType, "mediaMimeType", c.mediaMimeType, "mediaKey", c.mediaKey,
                            "voiceCallParties", c.parties.values()));
                }
            }
            return ok(map("data", map("voiceCalls", page(out, r))));
        });
        b.on("PUT", "/calls/read", true, r -> mark(d, r, d.calls, "callIds", "read", "readStatus"));
        b.on("PUT", "/calls/deleted", true, r -> mark(d, r, d.calls, "callId", "deleted", "deletedStatus"));

        // ---- media ----
        b.on("POST", "/media", true, r -> {
            Map<String, byte[]> parts = multipart(r);
            byte[] file = parts.get("mediaFile");
            if (file == null) {
                return status(400, "mediaFile missing");
            }
            Model.Media m = new Model.Media();
            m.bytes = file;
            m.owner = r.user.id;
            m.mimeType = parts.containsKey("mimeType") ? new String(parts.get("mimeType"), StandardCharsets.UTF_8)
                    : "application/octet-stream";
            String id = d.id("m");
            d.media.put(id, m);
            return json(201, map("mediaUrl", b.base + "/media/" + id));
        });
        b.on("GET", "/media/([^/]+)", false, r -> {
            Model.Media m = d.media.get(r.group(1));
            return m == null ? status(404, "no such media") : bytes(200, m.bytes, m.mimeType);
        });

        // ---- store, purchases and money ----
        b.on("GET", "/products", true, r -> {
            List<Object> out = new ArrayList<Object>();
            for (Map<String, Object> p : d.products) {
                Map<String, Object> copy = new LinkedHashMap<String, Object>(p);
                copy.put("country", first(r.q("country"), r.user.country));
                out.add(copy);
            }
            return ok(out);
        });
        b.on("GET", "/products/translations", true, r -> {
            List<Object> out = new ArrayList<Object>();
            for (String sku : first(r.q("skus"), "").split("[,;\\s]+")) {
                Map<String, Object> p = product(d, sku);
                if (p != null) {
                    out.add(map("skuId", sku, "skuName", p.get("name"), "skuDescription", p.get("description")));
                }
            }
            return ok(out);
        });
        b.on("POST", "/purchases", true, r -> {
            Map<String, Object> free = product(d, r.field("store"));
            if (free == null) {
                // Nothing here can check a store token or a gift-card payment with its issuer.
                return status(402, "payment cannot be verified");
            }
            // StoreService's free claims (a sticker pack, a free product) name the product in "store".
            if (((Number) free.get("priceMicros")).longValue() != 0) {
                return status(402, "not a free product");
            }
            grant(d, r.user, free, "PURCHASE");
            r.user.purchases.add(map("token", r.field("amount"), "product", free.get("id"), "store", "free"));
            return json(201, map("product", free.get("id"), "balance", r.user.credit));
        });
        b.on("POST", "/purchases/creditSwap", true, r -> {
            Map<String, Object> p = product(d, r.field("uuid"));
            if (p == null || !"SWAP".equals(((Map<?, ?>) p.get("product")).get("productType"))) {
                return status(404, "no such swap product");
            }
            double cost = ((Number) p.get("priceMicros")).doubleValue() / 1000000d;
            if (r.user.credit < cost) {
                return status(402, "balance too low");
            }
            r.user.credit -= cost;
            d.addLedger(r.user, "CREDIT_SWAP", -cost, "SWAP");
            grant(d, r.user, p, "SWAP");
            return json(201, map("product", p.get("id"), "balance", r.user.credit));
        });
        b.on("GET", "/earning/ledger", true, r -> {
            long since = Model.parseIso(r.q("startDate"));
            List<Object> all = new ArrayList<Object>();
            for (Map<String, Object> e : r.user.ledger) {
                if (Model.parseIso((String) e.get("createdDate")) >= since) {
                    all.add(e);
                }
            }
            int pageNo = intOr(r.q("page"), 0);
            int size = Math.max(1, intOr(r.q("size"), 100));
            int from = Math.min(all.size(), pageNo * size);
            int to = Math.min(all.size(), from + size);
            return ok(map("nextPage", to < all.size() ? pageNo + 1 : pageNo, "balanceLedger", all.subList(from, to)));
        });
        b.on("GET", "/mvno/dataBalance", true, r -> ok(map("dataBalance", r.user.dataMb, "balance", r.user.dataMb + " MB")));
        // The activation code goes again to an account's e-mail; an e-mail that no account has is unavailable.
        b.on("POST", "/mvno/resendCode", true, r -> {
            String email = r.field("email");
            Model.User u = email == null ? null : d.find(email);
            return u != null && email.equalsIgnoreCase(u.email) ? ok(map("email", u.email)) : status(404, "e-mail unavailable");
        });
        b.on("GET", "/codes/([^/]+)", true, r -> {
            Model.SimCode c = d.simCodes.get(r.group(1));
            return c == null ? status(404, "unknown code") : ok(map("status", c.status));
        });
        b.on("POST", "/codes/([^/]+)/redeem", true, r -> {
            Model.SimCode c = d.simCodes.get(r.group(1));
            if (c == null) {
                return status(404, "unknown code");
            }
            if (!"ACTIVE".equals(c.status)) {
                return status("REDEEMED".equals(c.status) ? 410 : 423, "code is " + c.status);
            }
            c.status = "REDEEMED";
            c.simSerialNumber = r.q("simSerialNumber");
            c.redeemedBy = r.user.id;
            r.user.dataMb += c.dataMb;
            return ok(map("status", c.status, "dataBalance", r.user.dataMb));
        });

        // ---- stickers, GIFs, emojitones ----
        b.on("GET", "/stickers", true, r -> {
            long since = Model.parseIso(r.q("since"));
            List<Object> out = new ArrayList<Object>();
            for (Map<String, Object> pack : d.stickerPacks) {
                if ((Long) pack.get("updated") < since) {
                    continue;
                }
                String code = (String) pack.get("code");
                out.add(map("id", pack.get("id"), "code", code, "skuId", pack.get("skuId"), "skuName", pack.get("skuName"),
                        "enabled", code == null || entitled(r.user, code), "expired", false,
                        "stickerAsset", map("stickerInformation", pack.get("info"))));
            }
            return ok(map("stickerEntitlements", out));
        });
        b.on("GET", "/gifs/trending", false, r -> ok(map("gifImages", gifImages(b, trending(d, intOr(r.q("limit"), 25))))));
        b.on("GET", "/gifs/search", false, r -> ok(map("gifImages", gifImages(b, search(d, r.q("q"), 25)))));
        b.on("GET", "/gifs/files/([^/]+)\\.gif", false, r -> bytes(200, GIF, "image/gif"));
        b.on("GET", "/assets/stickers/([^/]+)/([^/]+)\\.png", false, r -> bytes(200, PNG, "image/png"));
        b.on("GET", "/assets/emojitones/([^/]+)\\.png", false, r -> bytes(200, PNG, "image/png"));
        b.on("GET", "/assets/emojitones/([^/]+)\\.mp3", false, r -> bytes(200, new byte[] {1, 2, 3, 4}, "audio/mpeg"));
        b.on("GET", "/gfycats/trending", false, r -> ok(map("gfycats", gfycats(b, trending(d, intOr(r.q("count"), 25))))));
        b.on("GET", "/gfycats/search", false,
                r -> ok(map("gfycats", gfycats(b, search(d, r.q("search_text"), intOr(r.q("count"), 25))))));
        b.on("GET", "/emojitones", false, r -> {
            String body = StubBackend.GSON.toJson(map("emojitones", d.emojitones));
            String etag = "\"" + Integer.toHexString(body.hashCode()) + "\"";
            if (etag.equals(r.header("If-None-Match"))) {
                return bytes(304, new byte[0], "application/json").header("ETag", etag);
            }
            return ok(body).header("ETag", etag);
        });

        // ---- invites, rates, configuration ----
        b.on("POST", "/users/([^/]+)/invites", true, r -> {
            List<String> invited = new ArrayList<String>();
            Matcher m = Pattern.compile("[^\\s,;\"\\[\\]]+@[^\\s,;\"\\[\\]]+|\\+?[0-9][0-9 ()-]{5,}[0-9]").matcher(first(r.field("addresses"), r.text()));
            while (m.find()) {
                invited.add(m.group().trim());
                r.user.invites.add(map("address", m.group().trim(), "message", r.field("message"), "created", System.currentTimeMillis()));
            }
            return invited.isEmpty() ? status(400, "no addresses") : json(201, map("invited", invited));
        });
        b.on("GET", "/rates/lowest", false, r -> {
            String prefix = COUNTRY_PREFIX.get(first(r.q("to"), "").toUpperCase(Locale.US));
            Double rate = prefix == null ? null : d.rates.get(prefix);
            return rate == null ? status(404, "no rate") : ok(map("country", r.q("to"), "termPrefix", prefix, "value", rate,
                    "currencyType", "CREDIT"));
        });
        b.on("GET", "/rates/lookup", false, r -> {
            String dest = null;
            String origin = null;
            for (String name : new String[]{"subCategory", "to"}) {
                String v = StubBackend.decode(first(r.q(name), ""));
                if (dest == null && v.replaceAll("[^0-9]", "").length() >= 5) {
                    dest = v;
                } else if (origin == null) {
                    origin = v;
                }
            }
            String prefix = null;
            if (dest != null) {
                String digits = "+" + dest.replaceAll("[^0-9]", "");
                for (String p : d.rates.keySet()) {
                    if (digits.startsWith(p) && (prefix == null || p.length() > prefix.length())) {
                        prefix = p;
                    }
                }
            }
            if (prefix == null) {
                return status(404, "no rate plan");
            }
            Map<String, Object> plan = map("carrierType", "PSTN", "currencyType", "CREDIT", "isTerminated", 0,
                    "label", prefix, "npPartyType", "PSTN", "origination", origin, "rateplanType", "CALL",
                    "responseMessage", "OK", "termPrefix", prefix, "termination", dest, "value", d.rates.get(prefix));
            return ok(plan);
        });
        b.on("GET", "/configuration", true, r -> ok(map("applicationId", r.q("applicationId"), "version", r.q("version"),
                "language", r.header("Accept-Language"), "xmppHost", b.xmppHost(), "xmppPort", b.xmppPort(),
                "mediaServer", b.base + "/media", "retryCount", 3, "requestTimeout", 15000)));

        // ---- games ----
        b.on("GET", "/games/status", true, r -> {
            List<Object> out = new ArrayList<Object>();
            for (Map<String, Object> g : d.games.values()) {
                if (r.q("sessionId") == null || r.q("sessionId").equals(g.get("sessionId"))) {
                    if (r.q("jid") == null || r.q("jid").equals(g.get("fromJid")) || r.q("jid").equals(g.get("toJid"))) {
                        out.add(g);
                    }
                }
            }
            return ok(map("games", out));
        });
        b.on("POST", "/games/([^/]+)/invite", true, r -> {
            Map<String, Object> g = map("gameId", r.group(1), "sessionId", d.id("s"), "fromJid", r.field("fromJid"),
                    "toJid", r.field("toJid"), "gameName", r.field("gameName"), "traceId", r.field("traceId"),
                    "state", "INVITED");
            d.games.put((String) g.get("sessionId"), g);
            return json(201, g);
        });
        b.on("POST", "/games/([^/]+)/accept", true, r -> {
            for (Map<String, Object> g : d.games.values()) {
                if (r.group(1).equals(g.get("gameId")) && String.valueOf(r.field("inviteTraceId")).equals(g.get("traceId"))) {
                    g.put("state", "ACCEPTED");
                    return ok(g);
                }
            }
            return status(404, "no such invite");
        });
        b.on("PUT", "/games/([^/]+)", true, r -> updateGame(d, r, r.group(1), false));
        b.on("PUT", "/games/([^/]+)/replay", true, r -> updateGame(d, r, r.group(1), true));
        b.on("GET", "/games/([^/]+)/sessions/([^/]+)", true, r -> {
            Map<String, Object> g = d.games.get(r.group(2));
            return g == null || !r.group(1).equals(g.get("gameId")) ? status(404, "no such game") : ok(g);
        });
    }

    static String recordCall(StubBackend b, String fromJid, String toJid, int duration, boolean missed, String mediaUrl,
                             String mimeType) {
        synchronized (b.model) {
            Model.Call c = new Model.Call();
            c.id = b.model.id("c");
            c.callId = b.model.id("call-");
            c.conversationId = conversationId(fromJid, toJid);
            c.duration = duration;
            c.missed = missed;
            c.mediaUrl = mediaUrl;
            if (mediaUrl != null) {
                c.mediaAssetType = "voicemail";
                c.mediaMimeType = mimeType != null ? mimeType : "audio/mp4";
            }
            Model.User caller = b.model.find(fromJid);
            Double rate = null;
            if (toJid != null && toJid.startsWith("+")) {
                for (Map.Entry<String, Double> e : b.model.rates.entrySet()) {
                    if (toJid.startsWith(e.getKey())) {
                        rate = e.getValue();
                    }
                }
            }
            if (caller != null && rate != null && !missed && duration > 0) {
                c.cost = (int) Math.ceil(rate * Math.ceil(duration / 60d) * 100);
                caller.credit -= c.cost / 100d;
                b.model.addLedger(caller, "CALL", -c.cost / 100d, "CALL");
            }
            c.parties.put(fromJid, map("jid", fromJid, "caller", true, "read", true, "deleted", false));
            c.parties.put(toJid, map("jid", toJid, "caller", false, "read", false, "deleted", false));
            b.model.calls.add(c);
            return c.id;
        }
    }

    static String conversationId(String a, String b) {
        List<String> pair = Arrays.asList(String.valueOf(a), String.valueOf(b));
        Collections.sort(pair);
        return pair.get(0) + "," + pair.get(1);
    }

    private static List<Object> page(List<Object> all, Req r) {
        int offset = Math.min(all.size(), intOr(r.q("offset"), 0));
        int size = intOr(r.q("size"), all.size());
        return all.subList(offset, Math.min(all.size(), offset + Math.max(0, size)));
    }

    /** Sets a flag of the caller's party on the messages or calls the query names (repeated ids or "a,b"). */
    private static Resp mark(Model d, Req r, List<?> items, String idParam, String flag, String valueParam) {
        String jid = first(r.q("jid"), r.user.persona.jid);
        if (d.find(jid) != r.user) {
            return status(403, "not your persona");
        }
        List<String> ids = new ArrayList<String>();
        for (String v : r.qs(idParam)) {
            ids.addAll(Arrays.asList(v.split(",")));
        }
        boolean value = !"false".equalsIgnoreCase(r.q(valueParam));
        if ("read".equals(flag) && value && items == d.messages) {
            d.readMarks.computeIfAbsent(jid.toLowerCase(), k -> new ArrayList<String>()).addAll(ids);
        }
        int changed = 0;
        for (Object o : items) {
            String conv = o instanceof Model.Message ? ((Model.Message) o).conversationId : ((Model.Call) o).conversationId;
            String own = o instanceof Model.Message ? ((Model.Message) o).id : ((Model.Call) o).callId;
            Map<String, Map<String, Object>> parties = o instanceof Model.Message ? ((Model.Message) o).parties : ((Model.Call) o).parties;
            Map<String, Object> me = parties.get(r.user.persona.jid);
            if (me != null && (ids.contains(conv) || ids.contains(own) || (o instanceof Model.Call && ids.contains(((Model.Call) o).id)))) {
                me.put(flag, value);
                if (o instanceof Model.Message) {
                    ((Model.Message) o).changed = System.currentTimeMillis();
                }
                changed++;
            }
        }
        return ok(map("updated", changed));
    }

    private static Map<String, byte[]> multipart(Req r) {
        Map<String, byte[]> parts = new LinkedHashMap<String, byte[]>();
        String type = r.header("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) {
            return parts;
        }
        byte[] delimiter = ("--" + type.substring(at + 9).replace("\"", "").trim()).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = r.body;
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length + 2;
            int next = indexOf(body, delimiter, start);
            if (next < 0 || start >= body.length) {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                parts.put(name.group(1), Arrays.copyOfRange(body, headerEnd + 4, next - 2));
            }
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static Map<String, Object> product(Model d, String sku) {
        for (Map<String, Object> p : d.products) {
            if (p.get("id").equals(sku) || p.get("externalProductId").equals(sku)) {
                return p;
            }
        }
        return null;
    }

    /** Gives the user what a product holds: its credit features and its entitlements. */
    private static void grant(Model d, Model.User u, Map<String, Object> p, String how) {
        Map<?, ?> inner = (Map<?, ?>) p.get("product");
        for (Object f : (Object[]) inner.get("features")) {
            double credits = ((Number) ((Map<?, ?>) f).get("quantity")).doubleValue();
            u.credit += credits;
            d.addLedger(u, how, credits, "PAID");
        }
        for (Object e : (Object[]) inner.get("entitlements")) {
            Map<?, ?> ent = (Map<?, ?>) e;
            String now = Model.iso(System.currentTimeMillis());
            u.entitlements.add(map("code", ent.get("code"), "skuName", ent.get("name"), "skuId", ent.get("id"),
                    "createdDate", now, "lastModifiedDate", now,
                    "expirationDate", Model.iso(System.currentTimeMillis() + 30L * 24 * 3600 * 1000)));
        }
    }

    private static boolean entitled(Model.User u, String code) {
        for (Map<String, Object> e : u.entitlements) {
            if (code.equals(e.get("code"))) {
                return true;
            }
        }
        return false;
    }

    private static List<Model.Gif> trending(Model d, int count) {
        List<Model.Gif> list = new ArrayList<Model.Gif>(d.gifs);
        Collections.sort(list, new Comparator<Model.Gif>() {
            @Override
            public int compare(Model.Gif a, Model.Gif b) {
                return b.shares - a.shares;
            }
        });
        return list.subList(0, Math.max(0, Math.min(count, list.size())));
    }

    private static List<Model.Gif> search(Model d, String query, int count) {
        List<Model.Gif> out = new ArrayList<Model.Gif>();
        String q = first(query, "").toLowerCase(Locale.US).trim();
        for (Model.Gif g : trending(d, d.gifs.size())) {
            boolean all = !q.isEmpty();
            for (String word : q.split("\\s+")) {
                all &= (g.title + " " + g.tags).contains(word);
            }
            if (all && out.size() < count) {
                out.add(g);
            }
        }
        return out;
    }

    private static List<Object> gifImages(StubBackend b, List<Model.Gif> gifs) {
        List<Object> out = new ArrayList<Object>();
        for (Model.Gif g : gifs) {
            g.shares++;
            String url = b.base + "/gifs/files/" + g.id + ".gif";
            out.add(map("id", g.id, "gifImages", map("originalStill", map("url", url, "height", "1"),
                    "fixedWidthDownsampled", map("url", url, "height", "1"))));
        }
        return out;
    }

    private static List<Object> gfycats(StubBackend b, List<Model.Gif> gifs) {
        List<Object> out = new ArrayList<Object>();
        for (Model.Gif g : gifs) {
            String url = b.base + "/gifs/files/" + g.id + ".gif";
            out.add(map("gfyId", g.id, "title", g.title, "gif1mbUrl", url, "gif2mbUrl", url, "gif5mbUrl", url));
        }
        return out;
    }

    private static Resp updateGame(Model d, Req r, String gameId, boolean replay) {
        for (Map<String, Object> g : d.games.values()) {
            if (gameId.equals(g.get("gameId")) && (replay || r.field("fromJid") == null
                    || r.field("fromJid").equals(g.get("fromJid")) || r.field("fromJid").equals(g.get("toJid")))) {
                g.put("updateJsonBlob", r.field("updateJsonBlob"));
                if (r.field("boardId") != null) {
                    g.put("boardId", r.field("boardId"));
                }
                g.put("state", replay ? "REPLAY" : "PLAYING");
                return ok(g);
            }
        }
        return status(404, "no such game");
    }

    static int intOr(String s, int fallback) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return fallback;
        }
    }
}
