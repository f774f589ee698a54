// Stands in for the app's REST backend: the in-memory state (accounts, tickets, numbers, messages, money) it serves.
package stubs.backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;

/** All server state; callers synchronize on the Model instance. */
final class Model {
    static final String JID_DOMAIN = "gartabex.com";
    private final AtomicLong seq = new AtomicLong(1000);

    final Map<String, User> users = new LinkedHashMap<String, User>();          // by user id
    final Map<String, String> tgts = new LinkedHashMap<String, String>();       // TGT -> user id
    final Map<String, String> serviceTickets = new LinkedHashMap<String, String>(); // ST -> user id
    final Map<String, String> socialIds = new LinkedHashMap<String, String>();  // provider:code -> user id
    final Set<String> recaptchaTokens = new LinkedHashSet<String>();
    final List<Locale_> locales = new ArrayList<Locale_>();
    final List<Message> messages = new ArrayList<Message>();
    final List<Call> calls = new ArrayList<Call>();
    final Map<String, Media> media = new LinkedHashMap<String, Media>();
    final Map<String, SimCode> simCodes = new LinkedHashMap<String, SimCode>();
    final List<Map<String, Object>> products = new ArrayList<Map<String, Object>>();
    final List<Map<String, Object>> stickerPacks = new ArrayList<Map<String, Object>>();
    final List<Gif> gifs = new ArrayList<Gif>();
    final List<Map<String, Object>> emojitones = new ArrayList<Map<String, Object>>();
    final Map<String, Double> rates = new LinkedHashMap<String, Double>();      // E.164 prefix -> rate per minute
    final Map<String, Map<String, Object>> games = new LinkedHashMap<String, Map<String, Object>>();
    final Map<String, List<String>> readMarks = new LinkedHashMap<String, List<String>>(); // JID -> conversations marked read

    String id(String prefix) {
        return prefix + seq.incrementAndGet();
    }

    static String iso(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    static long parseIso(String s) {
        if (s == null || s.isEmpty()) {
            return -1;
        }
        String[] formats = {"yyyy-MM-dd'T'HH:mm:ss.S'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd"};
        for (String format : formats) {
            try {
                SimpleDateFormat f = new SimpleDateFormat(format, Locale.US);
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
                return f.parse(s).getTime();
            } catch (Exception ignored) {
                // next format
            }
        }
        return -1;
    }

    static final class User {
        String id, email, password, network, msisdn, country = "US", locale = "en_US", currency = "USD";
        long created = System.currentTimeMillis();
        Persona persona;
        double credit;               // CREDIT balance (purchased and earned)
        int dataMb;                  // MVNO data balance
        int numberChanges;           // NUM_NPTN_CHANGED balance: numbers taken in place of an earlier one
        final List<Verification> verifications = new ArrayList<Verification>();
        final Set<String> blocked = new LinkedHashSet<String>();
        final List<Map<String, Object>> ledger = new ArrayList<Map<String, Object>>();
        final List<Map<String, Object>> entitlements = new ArrayList<Map<String, Object>>();
        final List<Map<String, Object>> purchases = new ArrayList<Map<String, Object>>();
        final List<Map<String, Object>> invites = new ArrayList<Map<String, Object>>();
        final Map<String, Map<String, Object>> devices = new LinkedHashMap<String, Map<String, Object>>();
        final Map<String, Long> tracked = new LinkedHashMap<String, Long>(); // matched values the user asked about
    }

    static final class Persona {
        String id, jid, firstName, lastName, displayName, avatarUrl, sex, handle;
        long lastSeen;
        boolean optedIn;
        final List<Tptn> tptns = new ArrayList<Tptn>();
        final Map<String, Object> attributes = new LinkedHashMap<String, Object>();
    }

    static final class Tptn {
        String id, phoneNumber, country, localeId, status = "ALLOCATED";
        long created = System.currentTimeMillis(), modified = created, lastUse = created;
    }

    static final class Verification {
        String id, value, type, code;
        boolean verified, unmatched; // unmatched: its matchable was deleted, the verification stays until deleted itself
        long created = System.currentTimeMillis(), modified = created;
    }

    /** A place numbers are handed out from: its prefix plus a running 4-digit line number. */
    static final class Locale_ {
        final String localeId, country, division, subdivision, prefix;
        int next = 100;

        Locale_(String localeId, String country, String division, String subdivision, String prefix) {
            this.localeId = localeId;
            this.country = country;
            this.division = division;
            this.subdivision = subdivision;
            this.prefix = prefix;
        }
    }

    static final class Message {
        String id, conversationId, fromJid, body, type = "USER", mediaUrl, mediaMimeType, mediaAssetType, mediaKey;
        long created = System.currentTimeMillis();
        long changed = created; // a party's flag last set (read, deleted): an event as much as the message's creation
        final Map<String, Map<String, Object>> parties = new LinkedHashMap<String, Map<String, Object>>();
    }

    static final class Call {
        String id, callId, conversationId, mediaUrl, mediaAssetType, mediaMimeType, mediaKey;
        long created = System.currentTimeMillis();
        int duration, cost;
        boolean missed;
        final Map<String, Map<String, Object>> parties = new LinkedHashMap<String, Map<String, Object>>();
    }

    static final class Media {
        byte[] bytes;
        String mimeType, owner;
    }

    static final class SimCode {
        String status = "ACTIVE", simSerialNumber, redeemedBy;
        int dataMb;
    }

    static final class Gif {
        String id, title, tags;
        int shares;
    }

    User userById(String id) {
        return id == null ? null : users.get(id);
    }

    /** A user by user id, persona id, JID, e-mail or one of its numbers. */
    User find(String key) {
        if (key == null) {
            return null;
        }
        String bare = key.contains("/") && key.contains("@") ? key.substring(0, key.indexOf('/')) : key;
        for (User u : users.values()) {
            if (u.id.equals(bare) || u.persona.id.equals(bare) || u.persona.jid.equalsIgnoreCase(bare)
                    || bare.equalsIgnoreCase(u.email) || owns(u, bare)) {
                return u;
            }
        }
        return null;
    }

    /** The user whose persona has the handle, or null. */
    User byHandle(String handle) {
        for (User u : users.values()) {
            if (handle != null && handle.equalsIgnoreCase(u.persona.handle)) {
                return u;
            }
        }
        return null;
    }

    /** Whether value is one of u's numbers or verified addresses. */
    static boolean owns(User u, String value) {
        return ownedType(u, value) != null;
    }

    /** What value is to u: "TPTN" for one of its numbers, a verified address's type, or null if neither. */
    static String ownedType(User u, String value) {
        String digits = value.replaceAll("[^0-9]", "");
        for (Tptn t : u.persona.tptns) {
            if (!digits.isEmpty() && t.phoneNumber.replaceAll("[^0-9]", "").equals(digits)) {
                return "TPTN";
            }
        }
        for (Verification v : u.verifications) {
            if (v.verified && (v.value.equalsIgnoreCase(value)
                    || (!digits.isEmpty() && v.value.replaceAll("[^0-9]", "").equals(digits) && "PHONE".equalsIgnoreCase(v.type)))) {
                return v.type;
            }
        }
        return null;
    }

    User newUser(String email, String password, String network) {
        User u = new User();
        u.id = id("");
        u.email = email;
        u.password = password;
        u.network = network;
        Persona p = new Persona();
        p.id = id("");
        p.jid = "u" + u.id + "@" + JID_DOMAIN;
        p.handle = email != null && email.contains("@") ? email.substring(0, email.indexOf('@')) : "user" + u.id;
        p.displayName = p.handle;
        p.firstName = p.handle;
        p.lastName = "";
        u.persona = p;
        users.put(u.id, u);
        return u;
    }

    String issueTgt(User u) {
        String t = id("TGT-") + "-" + Long.toHexString(Double.doubleToLongBits(Math.random()));
        tgts.put(t, u.id);
        return t;
    }

    String issueServiceTicket(String userId) {
        String t = id("ST-") + "-" + Long.toHexString(Double.doubleToLongBits(Math.random()));
        serviceTickets.put(t, userId);
        return t;
    }

    Tptn allocate(User u, Locale_ l) {
        Tptn t = new Tptn();
        t.id = id("");
        t.phoneNumber = l.prefix + String.format(Locale.US, "%04d", l.next++);
        t.country = l.country;
        t.localeId = l.localeId;
        if (!u.persona.tptns.isEmpty()) {
            u.persona.tptns.clear(); // a new number replaces the old one, which goes back
            u.numberChanges++;
        }
        u.persona.tptns.add(t);
        return t;
    }

    void addLedger(User u, String action, double amount, String type) {
        Map<String, Object> e = new LinkedHashMap<String, Object>();
        e.put("action", action);
        e.put("amount", amount);
        e.put("createdDate", iso(System.currentTimeMillis()));
        e.put("type", type);
        u.ledger.add(e);
    }

    /** The state a fresh server starts with: number locales, catalog, rates, GIFs, stickers, emojitones, an inactive SIM code. */
    void seed(String base) {
        locales.add(new Locale_("1", "US", "New York", "New York City", "+1212555"));
        locales.add(new Locale_("2", "US", "California", "Los Angeles", "+1213555"));
        locales.add(new Locale_("3", "CA", "Ontario", "Toronto", "+1416555"));
        locales.add(new Locale_("4", "GB", "England", "London", "+4420795"));
        rates.put("+1", 0.01);
        rates.put("+44", 0.02);
        rates.put("+49", 0.03);
        rates.put("+52", 0.05);
        rates.put("+91", 0.04);
        products.add(product("credits_100", "100 Credits", "CONSUMABLE", "0.99", 990000, 100, "CREDIT", null));
        products.add(product("credits_500", "500 Credits", "CONSUMABLE", "3.99", 3990000, 500, "CREDIT", null));
        products.add(product("ad_free", "Ad free", "NONCONSUMABLE", "1.99", 1990000, 0, null, "AD_FREE"));
        products.add(product("no_ads_swap", "No ads for 30 days", "SWAP", "250", 250000000, 0, null, "NO_ADS"));
        products.add(product("stickers_cats", "Cat stickers", "NONCONSUMABLE", "0.99", 990000, 0, null, "STICKERS_CATS"));
        products.add(product("stickers_smileys", "Smiley stickers", "NONCONSUMABLE", "0", 0, 0, null, "STICKERS_SMILEYS"));
        stickerPacks.add(stickerPack(base, "pack1", "Smileys", "STICKERS_SMILEYS", 1));
        stickerPacks.add(stickerPack(base, "pack2", "Cats", "STICKERS_CATS", 2));
        String[][] gifSeed = {{"happy dance", "happy dance party celebrate", "40"}, {"thumbs up", "ok yes thumbs good", "35"},
                {"sad cat", "cat sad cry", "20"}, {"dog wave", "dog hello wave hi", "30"}, {"facepalm", "facepalm fail oops", "25"}};
        for (String[] g : gifSeed) {
            Gif gif = new Gif();
            gif.id = id("gif");
            gif.title = g[0];
            gif.tags = g[1];
            gif.shares = Integer.parseInt(g[2]);
            gifs.add(gif);
        }
        for (String name : new String[]{"chime", "pop", "ding"}) {
            Map<String, Object> e = new LinkedHashMap<String, Object>();
            e.put("id", name);
            e.put("assetUrl", base + "/assets/emojitones/" + name + ".png");
            e.put("audioUrl", base + "/assets/emojitones/" + name + ".mp3");
            emojitones.add(e);
        }
        SimCode inactive = new SimCode();
        inactive.status = "INACTIVE";
        simCodes.put("SIM-0000-0000", inactive);
    }

    private Map<String, Object> product(String sku, String name, String type, String displayPrice, int micros, int credits,
                                        String creditType, String entitlement) {
        Map<String, Object> feature = new LinkedHashMap<String, Object>();
        feature.put("id", sku + "_f");
        feature.put("name", name);
        feature.put("quantity", credits);
        feature.put("creditType", creditType);
        feature.put("balanceType", creditType == null ? null : "CREDIT");
        Map<String, Object> inner = new LinkedHashMap<String, Object>();
        inner.put("productType", type);
        inner.put("recurring", false);
        inner.put("features", credits > 0 ? new Object[]{feature} : new Object[0]);
        if (entitlement != null) {
            Map<String, Object> ent = new LinkedHashMap<String, Object>();
            ent.put("code", entitlement);
            ent.put("id", sku);
            ent.put("name", name);
            inner.put("entitlements", new Object[]{ent});
        } else {
            inner.put("entitlements", new Object[0]);
        }
        Map<String, Object> p = new LinkedHashMap<String, Object>();
        p.put("id", sku);
        p.put("name", name);
        p.put("description", name);
        p.put("displayPrice", displayPrice);
        p.put("priceMicros", micros);
        p.put("currency", "SWAP".equals(type) ? "CREDIT" : "USD");
        p.put("store", "google");
        p.put("externalProductId", sku);
        p.put("active", 1);
        p.put("country", "US");
        p.put("language", "en");
        p.put("sortOrder", products.size());
        p.put("product", inner);
        return p;
    }

    private Map<String, Object> stickerPack(String base, String packId, String name, String entitlement, int slot) {
        Map<String, Object> info = new LinkedHashMap<String, Object>();
        info.put("packId", packId);
        info.put("brandId", packId);
        info.put("brandName", name);
        info.put("vendor", "gartabex");
        info.put("storeImage", base + "/assets/stickers/" + packId + "/store.png");
        info.put("tabImage", base + "/assets/stickers/" + packId + "/tab.png");
        info.put("promoSlot", slot);
        List<String> urls = new ArrayList<String>();
        for (int i = 1; i <= 4; i++) {
            urls.add(base + "/assets/stickers/" + packId + "/" + i + ".png");
        }
        info.put("stickerUrls", urls);
        Map<String, Object> pack = new LinkedHashMap<String, Object>();
        pack.put("id", packId);
        pack.put("code", entitlement);
        pack.put("skuId", entitlement == null ? null : entitlement.toLowerCase(Locale.US));
        pack.put("skuName", name);
        pack.put("updated", System.currentTimeMillis());
        pack.put("info", info);
        return pack;
    }
}
