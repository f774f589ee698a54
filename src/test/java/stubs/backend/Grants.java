package stubs.backend;

import java.util.Map;

/** Test code's hand on the stub server's state: the paid and earned things the server itself never grants unpaid. */
public final class Grants {
    private Grants() {
    }

    /** Gives a user (by e-mail, JID or id) an entitlement for 30 days, as a purchase on another device would. */
    public static void entitlement(StubBackend b, String user, String code) {
        synchronized (b.model) {
            long now = System.currentTimeMillis();
            Map<String, Object> e = StubBackend.map("code", code, "skuName", code, "skuId", code, "createdDate", Model.iso(now),
                    "lastModifiedDate", Model.iso(now), "expirationDate", Model.iso(now + 30L * 24 * 3600 * 1000));
            b.model.find(user).entitlements.add(e);
        }
    }

    /** Credits a user (by e-mail, JID or id) with earned credits, as watching an ad would. */
    public static void earn(StubBackend b, String user, double amount, String action) {
        synchronized (b.model) {
            Model.User u = b.model.find(user);
            u.credit += amount;
            b.model.addLedger(u, action, amount, "EARNED");
        }
    }

    /** Adds a SIM activation code worth dataMb megabytes, as one printed on a sold SIM card. */
    public static void simCode(StubBackend b, String code, int dataMb) {
        synchronized (b.model) {
            Model.SimCode c = new Model.SimCode();
            c.dataMb = dataMb;
            b.model.simCodes.put(code, c);
        }
    }
}
