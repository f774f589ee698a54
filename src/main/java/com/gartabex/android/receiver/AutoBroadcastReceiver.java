/*
 * Redirects every broadcast it receives to WearableService in this same package and starts that
 * service through the wakeful-start helper, so a wake lock is held until the service takes over.
 * It then sets RESULT_OK as the broadcast result code.
 */
package com.gartabex.android.receiver;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.gartabex.android.services.WearableService;
import com.gartabex.util.Logger;

/**
 * Forwards the received broadcast {@link Intent} to {@link WearableService} as a wakeful service.
 *
 * @see Intent
 */
public class AutoBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String packageName = context.getPackageName();
        String autoMessageHeard = packageName + ".intent.AUTO_MESSAGE_HEARD";
        String autoMessageReply = packageName + ".intent.AUTO_MESSAGE_REPLY";
        autoMessageHeard.equals(intent.getAction());
        ComponentName comp = new ComponentName(packageName, WearableService.class.getName());
        // setComponent changes the received intent itself and returns it, so the service gets the
        // original action and extras, now addressed to WearableService.
        startWakefulService(context, (intent.setComponent(comp)));
        // Log message.
        Logger.debug("FcmBroadcastReceiver -> onReceive()", "Received: FCM message");
        setResultCode(Activity.RESULT_OK);
    }
}
