// Stand-in for the Tapjoy SDK entry point: purchase tracking is logged locally only, and a
// placement's content (offer wall, video) is a plain placeholder dialog reporting shown and closed.
package com.tapjoy;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.TextView;

public final class Tapjoy {
    private Tapjoy() {
    }

    public static void trackPurchase(String productId, String currencyCode, double price, String campaignId) {
        Log.d("Tapjoy", "purchase " + productId + " " + price + " " + currencyCode);
    }

    public static void showContent(final Activity activity, final String placement,
                                   final DialogInterface.OnShowListener shown, final DialogInterface.OnDismissListener closed) {
        activity.runOnUiThread(() -> {
            TextView text = new TextView(activity);
            text.setText(placement);
            Dialog dialog = new Dialog(activity);
            dialog.setContentView(text);
            dialog.setOnShowListener(shown);
            dialog.setOnDismissListener(closed);
            dialog.show();
        });
    }
}
