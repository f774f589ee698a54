/*
 * Replaces the Play billing service in tests. install hands replace an instance of this class, and
 * uninstall hands it a plain InAppBillingService. buy answers each purchase with an intent holding
 * an OK response code, the purchase JSON and a Base64 signature of that JSON.
 */
package com.android.vending.billing;

import android.content.Intent;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;

/** Tests only: a Play billing service that answers a purchase as paid, signed with a key of its own (not the app's). */
public class PaidBilling extends InAppBillingService {

    public static void install() {
        replace(new PaidBilling());
    }

    public static void uninstall() {
        replace(new InAppBillingService());
    }

    @Override
    public Intent buy(String packageName, String sku, String itemType, String developerPayload) {
        // purchaseState 0 is the paid state; for sku "gold" the orderId is "GPA.test-gold" and the
        // purchaseToken is "tok-gold".
        String json = "{\"orderId\":\"GPA.test-" + sku + "\",\"packageName\":\"" + packageName + "\",\"productId\":\"" + sku
                + "\",\"purchaseState\":0,\"developerPayload\":\"" + developerPayload + "\",\"purchaseToken\":\"tok-" + sku + "\"}";
        try {
            // A new RSA key pair is made on every call and only its private half is kept, so no
            // two purchases share a signing key.
            PrivateKey key = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate();
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(key);
            signer.update(json.getBytes(StandardCharsets.UTF_8));
            return new Intent().putExtra(RESPONSE_CODE, RESULT_OK).putExtra(PURCHASE_DATA, json)
                    .putExtra(DATA_SIGNATURE, Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
