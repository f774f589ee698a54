/*
 * Routes push broadcasts for this app. When the action is the package's notification-opened
 * action, onReceive first picks a link from the extras and hands it to openView, which starts a
 * VIEW intent for that URI in a new task. Then every received intent, opened or not, is redirected
 * to PushNotificationService and started as a wakeful service. The result code is set to OK even
 * when starting the service throws, because that exception is only logged.
 */
package com.gartabex.android.push;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.TextUtils;

import com.gartabex.android.activity.HomeActivity;
import com.gartabex.util.Logger;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
    private static String BUNDLE_EXTRA_KEY = "extra";
    private static String DEEP_LINK_KEY = "uri";
    private static String NP_LINK_KEY_VALUE_KEY = "nplink";

    private static String TAG = "GcmBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName comp;

        String appPackageName = context.getPackageName();
        String pushOpenedIntent = appPackageName + ".intent.APPBOY_NOTIFICATION_OPENED";
        String pushReceived = appPackageName + ".intent.APPBOY_PUSH_RECEIVED";
        if (pushOpenedIntent.equals(intent.getAction())) {
            if (intent.getExtras() != null && intent.getExtras().containsKey(BUNDLE_EXTRA_KEY)
                    && intent.getExtras().getBundle(BUNDLE_EXTRA_KEY) != null
                    && intent.getExtras().getBundle(BUNDLE_EXTRA_KEY).containsKey(NP_LINK_KEY_VALUE_KEY)
                    && !TextUtils.isEmpty(intent.getExtras().getBundle(BUNDLE_EXTRA_KEY).getString(NP_LINK_KEY_VALUE_KEY))) {
                Logger.debug(TAG, "Opening Key Value pair, intent.getExtras().getBundle(BUNDLE_EXTRA_KEY).getString(NP_LINK_KEY_VALUE_KEY): " + intent.getExtras().getBundle(BUNDLE_EXTRA_KEY).getString(NP_LINK_KEY_VALUE_KEY));
                openView(context, "np://" + intent.getExtras().getBundle(BUNDLE_EXTRA_KEY).getString(NP_LINK_KEY_VALUE_KEY));
            } else if(!TextUtils.isEmpty(intent.getStringExtra(DEEP_LINK_KEY))){
                Logger.debug(TAG, "Opening Deep link: " + intent.getStringExtra(DEEP_LINK_KEY));
                openView(context, intent.getStringExtra(DEEP_LINK_KEY));
            }
        }

        comp = new ComponentName(appPackageName, PushNotificationService.class.getName());
        try {
            // setComponent changes the received intent itself, so the service gets the same
            // extras, and startWakefulService holds a wake lock until the service completes the
            // wakeful intent.
            startWakefulService(context, (intent.setComponent(comp)));
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
        Logger.debug("GcmBroadcastReceiver -> onReceive()", "Received: GCM message");
        setResultCode(Activity.RESULT_OK);
    }

    private void openView(Context context,String deepLink){
        Intent mainActivityIntent;
        Logger.debug(TAG, "GcmBroadcastReceiver deepLink: " + deepLink);
        if (!TextUtils.isEmpty(deepLink)) {
            mainActivityIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(deepLink));
            // NEW_TASK is required because the start comes from a receiver context rather than an
            // activity; CLEAR_TOP drops activities above an existing instance of the target.
            mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(mainActivityIntent);
        } else {
            mainActivityIntent = new Intent(context, HomeActivity.class);
            mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK );
            context.startActivity(mainActivityIntent);
        }
    }
}
