// Stands in for the app's REST backend: sign-in (CAS tickets), accounts, personas, numbers, verifications, matching,
// devices and blocking, at the paths UrlHelperImpl builds.
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import stubs.backend.StubBackend.Req;
import stubs.backend.StubBackend.Resp;

import static stubs.backend.StubBackend.json;
import static stubs.backend.StubBackend.map;
import static stubs.backend.StubBackend.ok;
import static stubs.backend.StubBackend.status;

final class AccountRoutes {
    private static final Random RANDOM = new Random();

    private AccountRoutes() {
    }

    static void register(final StubBackend b) {
        final Model d = b.model;

        // ---- tickets ----
        b.on("POST", "/cas/tickets", false, r -> {
            Model.User u = d.find(r.field("username"));
            if (u == null || u.password == null || !u.password.equals(r.field("password"))) {
                return status(401, "bad credentials");
            }
            String tgt = d.issueTgt(u);
            return json(201, map("ticket", tgt)).header("Location", b.base + "/cas/tickets/" + tgt);
        });
        b.on("POST", "/cas/tickets/([^/]+)", false, r -> serviceTicket(d, r.group(1)));
        b.on("POST", "/cas/serviceTickets", false, r -> serviceTicket(d, r.field("tgt")));
        StubBackend.Handler social = r -> {
            String provider = r.q("oauth_provider");
            String code = r.q("code");
            if (provider == null || code == null || code.isEmpty()) {
                return status(401, "no social token");
            }
            String key = provider + ":" + code;
            Model.User u = d.userById(d.socialIds.get(key));
            if (u == null) {
                u = d.newUser(null, null, "gartabex");
                u.persona.handle = provider.toLowerCase(Locale.US) + u.id;
                d.socialIds.put(key, u.id);
            }
            return ok(map("ticket", d.issueTgt(u)));
        };
        b.on("GET", "/cas/social", false, social);
        b.on("GET", "/cas/social/facebook", false, social);

        // ---- registration and users ----
        b.on("POST", "/register", false, r -> {
            String email = r.field("email");
            String password = first(r.field("password1"), r.field("password"));
            String password2 = r.field("password2");
            if (email == null || !email.contains("@") || password == null || password.length() < 6
                    || (password2 != null && !password2.equals(password))) {
                return status(400, "invalid registration");
            }
            if (d.find(email) != null) {
                return status(409, "already registered");
            }
            Model.User u = d.newUser(email, password, first(r.field("network"), "gartabex"));
            u.msisdn = r.field("msisdn");
            return json(201, map("username", email)).header("Location", b.userUrl(u));
        });
        b.on("GET", "/users/me", true, r -> ok(b.userView(r.user)));
        b.on("GET", "/users/([^/]+)", true, r -> {
            Model.User u = d.find(r.group(1));
            return u != r.user ? status(u == null ? 404 : 403, "no such user") : ok(b.userView(u));
        });
        b.on("GET", "/users/([^/]+)/balances", true, r -> ok(map("userData", b.userView(r.user))));
        b.on("POST", "/users/([^/]+)/password", true, r -> {
            if (!r.user.password.equals(r.field("oldPassword"))) {
                return status(400, "wrong password");
            }
            String next = r.field("newPassword");
            if (next == null || next.length() < 6 || !next.equals(r.field("confirmPassword"))) {
                return status(409, "passwords do not match");
            }
            r.user.password = next;
            return ok(map("status", "changed"));
        });
        StubBackend.Handler reset = r -> {
            Model.User u = d.find(r.field("value"));
            if (u == null) {
                u = d.byHandle(r.field("value")); // a handle (user name) names its account too
            }
            if (u == null) {
                return status(404, "no such account");
            }
            List<String> phones = new ArrayList<String>();
            List<String> emails = new ArrayList<String>();
            if (u.email != null) {
                emails.add(u.email);
            }
            for (Model.Verification v : u.verifications) {
                if (v.verified) {
                    ("PHONE".equalsIgnoreCase(v.type) ? phones : emails).add(v.value);
                }
            }
            return ok(map("phoneNumberLists", phones, "emailLists", emails));
        };
        b.on("POST", "/password/reset", false, reset);
        b.on("POST", "/password/forgot", false, reset);

        // ---- personas ----
        b.on("GET", "/personas/findByJid", true, r -> {
            Model.User u = d.find(r.q("jid"));
            return u == null ? status(404, "no persona") : ok(map("persona", b.personaView(u.persona)));
        });
        b.on("GET", "/users/([^/]+)/personas/findByJids", true, r -> {
            List<Object> found = new ArrayList<Object>();
            for (String jid : r.qs("jid")) {
                Model.User u = d.find(jid);
                if (u != null) {
                    found.add(b.personaView(u.persona));
                }
            }
            return ok(map("personas", map("personas", found)));
        });
        b.on("PATCH", "/personas/([^/]+)", true, r -> {
            Model.User u = d.find(r.group(1));
            if (u == null) {
                return status(404, "no persona");
            }
            if (u != r.user) {
                return status(403, "not yours");
            }
            Model.Persona p = u.persona;
            JsonObject o = r.obj();
            if (o.has("firstName") || o.has("lastName")) {
                p.firstName = str(o, "firstName", p.firstName);
                p.lastName = str(o, "lastName", p.lastName);
                p.displayName = (p.firstName + " " + p.lastName).trim();
            }
            p.avatarUrl = str(o, "avatarUrl", p.avatarUrl);
            if (o.has("lastSeen")) {
                p.lastSeen = o.get("lastSeen").getAsLong();
            }
            if (o.has("optedIn")) {
                p.optedIn = o.get("optedIn").getAsBoolean();
            }
            return ok(b.personaView(p));
        });
        b.on("GET", "/personas/([^/]+)/attributes", true, r -> {
            Model.User u = d.find(r.group(1));
            if (u == null) {
                return status(404, "no persona");
            }
            Map<String, Object> a = map("optedIn", u.persona.optedIn, "verified", !b.verificationsView(u).isEmpty());
            a.putAll(u.persona.attributes);
            return ok(a);
        });

        // ---- numbers ----
        b.on("GET", "/users/([^/]+)/tptnLocales", true, r -> {
            String country = r.group(1).length() == 2 ? r.group(1).toUpperCase(Locale.US) : null;
            List<Object> list = new ArrayList<Object>();
            for (Model.Locale_ l : d.locales) {
                if (country == null || country.equals(l.country)) {
                    list.add(map("localeId", l.localeId, "country", l.country, "divisionLabel", l.division,
                            "subdivisionLabel", l.subdivision, "available", l.next < 10000));
                }
            }
            return ok(map("tptnLocales", list, "responseCountry", country != null ? country : r.user.country));
        });
        b.on("POST", "/tptnLocales/([^/]+)/tptns", true, r -> {
            if (!humanChecked(d, r)) {
                return status(403, "push token or reCAPTCHA needed");
            }
            Model.Locale_ l = locale(d, first(r.field("localeId"), r.group(1)), null);
            if (l == null || l.next >= 10000) {
                return status(404, "no numbers for that locale");
            }
            return json(201, map("phoneNumber", d.allocate(r.user, l).phoneNumber));
        });
        b.on("POST", "/users/([^/]+)/tptns", true, r -> {
            if (!humanChecked(d, r)) {
                return status(403, "push token or reCAPTCHA needed");
            }
            String country = first(r.field("countryCode"), first(r.field("country"), r.field("region")));
            Model.Locale_ l = locale(d, r.field("localeId"), country);
            if (l == null || l.next >= 10000) {
                return status(404, "no numbers for that country");
            }
            return ok(StubBackend.GSON.toJson(d.allocate(r.user, l).phoneNumber));
        });
        b.on("POST", "/personas/([^/]+)/tptns/([^/]+)/reclaim", true, r -> {
            for (Model.Tptn t : r.user.persona.tptns) {
                if (t.id.equals(r.group(2))) {
                    t.status = "RECLAIMED";
                    t.lastUse = t.modified = System.currentTimeMillis();
                    return ok(map("id", t.id, "phoneNumber", t.phoneNumber, "status", t.status));
                }
            }
            return status(404, "not your number");
        });

        // ---- verifications and matchables ----
        b.on("POST", "/verifications", true, r -> {
            String value = r.field("value");
            String type = first(r.field("verificationType"), value != null && value.contains("@") ? "EMAIL" : "PHONE");
            if (value == null || value.isEmpty() || ("EMAIL".equalsIgnoreCase(type) && !value.contains("@"))) {
                return status(403, "invalid address");
            }
            Model.User owner = d.find(value);
            if (owner != null && owner != r.user) {
                return status(409, "address belongs to another user");
            }
            Model.Verification v = null;
            for (Model.Verification old : r.user.verifications) {
                if (old.value.equalsIgnoreCase(value)) {
                    v = old;
                }
            }
            if (v == null) {
                v = new Model.Verification();
                v.id = d.id("");
                v.value = value;
                v.type = type.toUpperCase(Locale.US);
                r.user.verifications.add(v);
            }
            v.code = String.format(Locale.US, "%04d", RANDOM.nextInt(10000)); // the app's code screens take four digits
            v.modified = System.currentTimeMillis();
            return json(201, map("id", v.id, "value", v.value, "verificationType", v.type, "verified", v.verified));
        });
        b.on("POST", "/verifications/confirm", true, r -> {
            String value = r.q("value");
            String code = r.q("code");
            for (Model.Verification v : r.user.verifications) {
                boolean sameAddress = value == null || v.value.equalsIgnoreCase(value)
                        || v.value.replaceAll("[^0-9]", "").equals(value.replaceAll("[^0-9]", ""));
                if (sameAddress && v.code != null && v.code.equals(code)) {
                    Model.User owner = d.find(v.value);
                    if (owner != null && owner != r.user) {
                        return status(409, "address belongs to another user");
                    }
                    v.verified = true;
                    v.code = null;
                    v.modified = System.currentTimeMillis();
                    return ok(map("id", v.id, "value", v.value, "verified", true));
                }
            }
            return status(400, "wrong code");
        });
        b.on("GET", "/users/([^/]+)/verifications", true, r -> ok(b.verificationsView(r.user)));
        b.on("DELETE", "/verifications/([^/]+)", true, r -> {
            for (Iterator<Model.Verification> it = r.user.verifications.iterator(); it.hasNext(); ) {
                if (it.next().id.equals(r.group(1))) {
                    it.remove();
                    return ok("\"deleted\"");
                }
            }
            return status(404, "no such verification");
        });
        b.on("GET", "/users/([^/]+)/matchables", true, r -> {
            List<Object> list = new ArrayList<Object>();
            for (Model.Verification v : r.user.verifications) {
                if (v.verified && !v.unmatched) {
                    list.add(map("value", v.value, "type", v.type, "status", "VERIFIED",
                            "links", map("self", map("reference", b.base + "/matchables/" + v.id))));
                }
            }
            return ok(map("matchables", map("matchables", list)));
        });
        b.on("DELETE", "/matchables/([^/]+)", true, r -> {
            for (Model.Verification v : r.user.verifications) {
                if (v.id.equals(r.group(1)) && !v.unmatched) {
                    v.unmatched = true;
                    return ok("\"deleted\"");
                }
            }
            return status(404, "no such matchable");
        });

        // ---- contact matching ----
        b.on("GET", "/matching", true, r -> ok(match(b, r.user, r.qs("value"))));
        b.on("POST", "/matching", true, r -> {
            List<String> values = new ArrayList<String>();
            if (r.json().isJsonArray()) {
                for (JsonElement e : r.json().getAsJsonArray()) {
                    values.add(e.getAsString());
                }
            }
            return ok(match(b, r.user, values));
        });
        b.on("GET", "/users/([^/]+)/trackedMatchables", true, r -> {
            long after = Model.parseIso(r.q("eventsAfter"));
            List<String> values = new ArrayList<String>();
            for (Map.Entry<String, Long> e : r.user.tracked.entrySet()) {
                Model.User u = d.find(e.getKey());
                if (u != null && Math.max(u.created, e.getValue()) > after) {
                    values.add(e.getKey());
                }
            }
            return ok(map("_embedded", map("trackedMatchables", match(b, null, values))));
        });

        // ---- devices ----
        b.on("POST", "/devices", true, r -> {
            JsonObject o = r.obj();
            String id = str(o, "deviceID", d.id("dev"));
            if (r.user.devices.containsKey(id)) {
                return status(409, "device already registered");
            }
            Map<String, Object> dev = device(b, r.user, id, o, "/devices/" + id);
            return json(201, dev).header("Location", (String) dev.get("selfRef"));
        });
        b.on("PATCH", "/devices/([^/]+)", true, r -> {
            if (!r.user.devices.containsKey(r.group(1))) {
                return status(404, "no such device");
            }
            return ok(device(b, r.user, r.group(1), r.obj(), "/devices/" + r.group(1)));
        });
        b.on("POST", "/v2/devices", true, r -> {
            JsonObject o = r.obj();
            String id = str(o, "deviceID", null);
            if (id == null) {
                return status(400, "deviceID missing");
            }
            boolean known = r.user.devices.containsKey(id);
            String path = "/v2/users/" + r.user.id + "/personas/" + r.user.persona.id + "/devices/" + id;
            Map<String, Object> dev = device(b, r.user, id, o, path);
            return json(known ? 200 : 201, dev).header("Location", (String) dev.get("selfRef"));
        });
        b.on("PATCH", "/v2/users/([^/]+)/personas/([^/]+)/devices/([^/]+)", true, r -> {
            if (!r.user.devices.containsKey(r.group(3))) {
                return status(404, "no such device");
            }
            return ok(device(b, r.user, r.group(3), r.obj(), r.path));
        });
        b.on("PATCH", "/v2/users/([^/]+)/personas/([^/]+)/devices/([^/]+)/logout", true, r -> {
            Map<String, Object> dev = r.user.devices.get(r.group(3));
            if (dev == null) {
                return status(404, "no such device");
            }
            JsonObject o = r.obj();
            dev.put("loggedOut", !o.has("loggedOut") || o.get("loggedOut").getAsBoolean());
            return ok(dev);
        });
        b.on("GET", "/personas/([^/]+)/devices", true, r -> {
            Model.User u = d.find(r.group(1));
            if (u == null) {
                return status(404, "no such persona");
            }
            return ok(map("data", map("devices", u == r.user ? u.devices.values() : new ArrayList<Object>())));
        });

        // ---- blocking ----
        b.on("POST", "/blocking", true, r -> ok(block(b, r, true)));
        b.on("DELETE", "/blocking", true, r -> ok(block(b, r, false)));
        b.on("GET", "/blocking", true, r -> ok(b.blockedView(r.user)));

        // ---- reCAPTCHA ----
        // Stand-in pages a web view opens: the reCAPTCHA widget (solved, it goes on to the validate link with a token
        // this server issued) and a social sign-in dialog (signed in, it goes back to redirect_uri with a code).
        b.on("GET", "/recaptcha", false, r -> page("reCAPTCHA", b.base + "/recaptcha/validate?token=" + b.issueRecaptchaToken()));
        b.on("GET", "/dialog/oauth", false, r -> {
            String back = r.q("redirect_uri");
            if (back == null) {
                return status(400, "redirect_uri missing");
            }
            // Unlike the real Facebook dialog, this page asks nothing before it links back, drops
            // any state parameter instead of returning it with the code, and adds
            // oauth_provider=facebook to the redirect itself.
            return page("Sign in", back + (back.contains("?") ? "&" : "?") + "oauth_provider=facebook&code=" + d.id("fb"));
        });
        b.on("POST", "/checkRecaptcha", false, r -> {
            String token = r.field("recaptcha_response");
            return ok(map("success", token != null && d.recaptchaTokens.remove(token)));
        });
    }

    private static Resp page(String title, String next) {
        String html = "<!DOCTYPE html><html><head><title>" + title + "</title></head><body><h1>" + title
                + "</h1><a href=\"" + next.replace("&", "&amp;") + "\">Continue</a></body></html>";
        return StubBackend.bytes(200, html.getBytes(java.nio.charset.StandardCharsets.UTF_8), "text/html;charset=UTF-8");
    }

    private static Resp serviceTicket(Model d, String tgt) {
        String userId = tgt == null ? null : d.tgts.get(tgt.substring(tgt.lastIndexOf('/') + 1));
        if (userId == null) {
            return status(401, "ticket granting ticket is invalid");
        }
        String st = d.issueServiceTicket(userId);
        return ok(map("ticket", st));
    }

    /** A number request passes with a push token or a reCAPTCHA token this server issued (used up once). */
    private static boolean humanChecked(Model d, Req r) {
        String push = first(r.field("pushToken"), r.field("fcmToken"));
        String captcha = first(r.field("recaptchaToken"), r.field("recaptcha"));
        if (captcha != null && !captcha.isEmpty()) {
            return d.recaptchaTokens.remove(captcha);
        }
        return push != null && !push.isEmpty();
    }

    private static Model.Locale_ locale(Model d, String localeId, String country) {
        for (Model.Locale_ l : d.locales) {
            if ((localeId != null && l.localeId.equals(localeId)) || (localeId == null && country != null
                    && l.country.equalsIgnoreCase(country) && l.next < 10000)) {
                return l;
            }
        }
        return null;
    }

    /** Which of the values belong to users; remembered for the asker so later matches show up as tracked. */
    private static List<Object> match(StubBackend b, Model.User asker, List<String> values) {
        List<Object> out = new ArrayList<Object>();
        for (String value : values) {
            if (value == null || value.isEmpty()) {
                continue;
            }
            Model.User u = b.model.find(value);
            if (asker != null && !asker.tracked.containsKey(value)) {
                asker.tracked.put(value, u == null ? 0L : System.currentTimeMillis());
            }
            if (u != null && u != asker) {
                String owned = Model.ownedType(u, value);
                out.add(map("value", value, "type", value.contains("@") ? "EMAIL" : owned != null ? owned : "TPTN", "matchable", true,
                        "persona", b.personaView(u.persona)));
            }
        }
        return out;
    }

    private static Map<String, Object> device(StubBackend b, Model.User u, String id, JsonObject o, String path) {
        Map<String, Object> dev = u.devices.get(id);
        if (dev == null) {
            dev = map("deviceID", id, "user", u.id, "selfRef", b.base + path);
            u.devices.put(id, dev);
        }
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            if (!"deviceID".equals(e.getKey()) && !e.getValue().isJsonNull()) {
                JsonElement v = e.getValue();
                dev.put(e.getKey(), v.isJsonPrimitive() && v.getAsJsonPrimitive().isBoolean() ? (Object) v.getAsBoolean()
                        : v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber() ? (Object) v.getAsInt() : v.getAsString());
            }
        }
        return dev;
    }

    private static List<Object> block(StubBackend b, Req r, boolean add) {
        JsonElement body = r.json();
        JsonArray entries = body.isJsonArray() ? body.getAsJsonArray() : new JsonArray();
        for (JsonElement e : entries) {
            JsonObject o = e.getAsJsonObject();
            if (o.has("blockList")) {
                for (JsonElement jid : o.getAsJsonArray("blockList")) {
                    if (add) {
                        r.user.blocked.add(jid.getAsString());
                    } else {
                        r.user.blocked.remove(jid.getAsString());
                    }
                }
            }
        }
        return b.blockedView(r.user);
    }

    static String first(String a, String b) {
        return a != null && !a.isEmpty() ? a : b;
    }

    static String str(JsonObject o, String name, String fallback) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : fallback;
    }
}
