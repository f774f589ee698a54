/*
 * Reacts to calling-service callbacks on a given looper. It opens InCallActivity for incoming and
 * outgoing calls, keeps a persistent call notification current, and switches the audio mode
 * between communication and normal as calls connect and end. The constructor stores the context
 * and API and looks up the AudioManager once, and every callback reads those fields.
 * activeCallsAddress is filled by the incoming and outgoing callbacks and emptied per address in
 * onEndCall, so it holds the remote addresses of calls that have started but not yet ended.
 * Incoming and outgoing handling stop early when GartaBexApplication.isCallingEnabled is false.
 */
package com.gartabex.android.voice;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Looper;

import com.gartabex.android.GartaBexApplication;
import com.gartabex.android.activity.InCallActivity;
import com.gartabex.android.handler.CallingServiceHandler;
import com.gartabex.android.util.PermissionsUtil;
import com.gartabex.data.GartaBexCall;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.util.Logger;

import java.util.HashMap;

import pub.devrel.easypermissions.EasyPermissions;

public class CallHandler extends CallingServiceHandler {
    private static final String TAG = "CallHandler";
    private final Context context;
    private AudioManager audioManager;
    private final GartaBexAPI gartaBexAPI;
    /**
     * Keyed by remote address. The Boolean value is always true, so only key presence matters.
     * Null addresses are never stored.
     */
    private HashMap<String, Boolean> activeCallsAddress = new HashMap<>();

    public CallHandler(Looper looper, Context context, GartaBexAPI gartaBexAPI) {
        super(looper);
        this.context = context;
        this.gartaBexAPI = gartaBexAPI;
        // If the lookup throws, the error is logged and audioManager stays null. onConnectCall and
        // onEndCall then skip the audio mode switch instead of failing.
        try {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    @Override
    protected void onReceiveIncomingCall(GartaBexCall gartaBexCall) {
        Logger.debug(TAG, "onReceiveIncomingCall() " + gartaBexCall.getOtherPartyAddress());
        // With calling disabled, the call is not recorded, no screen opens and no notification is
        // created.
        if (!GartaBexApplication.isCallingEnabled) {
            return;
        }

        if (gartaBexCall.getOtherPartyAddress() != null) {
            String callAddress = gartaBexCall.getOtherPartyAddress();
            Logger.debug(TAG, "onReceiveIncomingCall " + callAddress);
            // A repeated callback for the same address keeps a single entry, so one onEndCall for
            // that address clears it.
            if (!activeCallsAddress.containsKey(callAddress)) {
                activeCallsAddress.put(callAddress, true);
            }
        }

        // With no call already active, the screen is shown only in the cases below and the
        // notification is always posted. With a call in progress, the screen is opened for the
        // second call and no notification is created here.
        if (!gartaBexAPI.getCallingService().isActiveCall()) {
            Logger.debug(TAG, "hasPermissions " + EasyPermissions.hasPermissions(context, PermissionsUtil.CALLING_PERMISSIONS));
            // The activity starts when the device is below Lollipop, when heads-up is turned off
            // in storage, or when calling permissions are missing. Otherwise the notification
            // alone presents the call. For example, on API 26 with heads-up enabled and
            // permissions granted, no activity is started.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ||
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !gartaBexAPI.getStorage().isHeadsUpEnabled())
                    || !EasyPermissions.hasPermissions(context.getApplicationContext(), PermissionsUtil.CALLING_PERMISSIONS)) {
                Logger.debug(TAG, "Starting in-call activity " + gartaBexCall.getOtherPartyAddress());

                Intent inCallIntent = new Intent(context.getApplicationContext(), InCallActivity.class);
                inCallIntent.putExtra(InCallActivity.EXTRA_CALL_ADDRESS, gartaBexCall.getOtherPartyAddress());
                inCallIntent.putExtra(InCallActivity.EXTRA_CALL_KIND, "INCOMING_CALL");

                // NEW_TASK is needed because the start comes from the application context rather
                // than an activity.
                inCallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                context.getApplicationContext().startActivity(inCallIntent);
            }
            // The notification gets the remote address, the contact method looked up by that
            // address, and the call itself.
            gartaBexAPI.getNotificationHandler().createStaticCallNotification(gartaBexCall.getOtherPartyAddress(),
                    gartaBexAPI.getContactsService().getContactMethodByJid(gartaBexCall.getOtherPartyAddress()), gartaBexCall);
        } else {
            Logger.debug(TAG, "Starting in-call activity for second call " + gartaBexCall.getOtherPartyAddress());

            Intent inCallIntent = new Intent(context.getApplicationContext(), InCallActivity.class);
            inCallIntent.putExtra(InCallActivity.EXTRA_CALL_ADDRESS, gartaBexCall.getOtherPartyAddress());
            inCallIntent.putExtra(InCallActivity.EXTRA_CALL_KIND, "INCOMING_CALL");

            inCallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            context.getApplicationContext().startActivity(inCallIntent);
        }
    }

    @Override
    protected void onMakeCallStarted(GartaBexCall gartaBexCall) {
        // The base handler runs before the calling-enabled check, so it sees the event even when
        // this handler returns early.
        super.onMakeCallStarted(gartaBexCall);
        Logger.debug(TAG, "onMakeCallStarted() " + gartaBexCall.getOtherPartyAddress());
        if (!GartaBexApplication.isCallingEnabled) {
            return;
        }

        if (gartaBexCall.getOtherPartyAddress() != null) {
            String callAddress = gartaBexCall.getOtherPartyAddress();
            Logger.debug(TAG, "onReceiveIncomingCall " + callAddress);
            if (!activeCallsAddress.containsKey(callAddress)) {
                activeCallsAddress.put(callAddress, true);
            }
        }

        Logger.debug(TAG, "Starting in-call activity");

        // Unlike the incoming path, this uses the stored context itself rather than its
        // application context. NEW_TASK still lets the start work when that context is not an
        // activity.
        Intent inCallIntent = new Intent(context, InCallActivity.class);
        inCallIntent.putExtra(InCallActivity.EXTRA_CALL_ADDRESS, gartaBexCall.getOtherPartyAddress());
        inCallIntent.putExtra(InCallActivity.EXTRA_CALL_KIND, "OUTGOING_CALL");

        inCallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        // Outgoing calls always open the screen, with no heads-up or permission test, and then
        // post the notification.
        context.startActivity(inCallIntent);

        gartaBexAPI.getNotificationHandler().createStaticCallNotification(gartaBexCall.getOtherPartyAddress(),
                gartaBexAPI.getContactsService().getContactMethodByJid(gartaBexCall.getOtherPartyAddress()), gartaBexCall);
    }

    @Override
    protected void onCallUpdated(GartaBexCall gartaBexCall) {
        super.onCallUpdated(gartaBexCall);
        Logger.debug(TAG, "onCallUpdated() " + gartaBexCall.getOtherPartyAddress());
        // Every state other than terminated refreshes the notification, but only while calling
        // permissions are held. Removal is left to onEndCall. This method has no calling-enabled
        // check.
        if (gartaBexCall.getCallState() != GartaBexCall.CallState.TERMINATED) {
            Logger.debug(TAG, "hasPermissions " + EasyPermissions.hasPermissions(context.getApplicationContext(), PermissionsUtil.CALLING_PERMISSIONS));
            if (EasyPermissions.hasPermissions(context.getApplicationContext(), PermissionsUtil.CALLING_PERMISSIONS)) {
                gartaBexAPI.getNotificationHandler().createStaticCallNotification(gartaBexCall.getOtherPartyAddress(),
                        gartaBexAPI.getContactsService().getContactMethodByJid(gartaBexCall.getOtherPartyAddress()), gartaBexCall);
            }
        }
    }

    @Override
    protected void onConnectCall(GartaBexCall call) {
        Logger.debug(TAG, "onConnectCall()");
        super.onConnectCall(call);
        if (audioManager != null) {
            Logger.debug(TAG, "audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION)");
            // Communication mode is set on connect and put back to normal in onEndCall. The
            // notification is then rebuilt for the connected call.
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }

        gartaBexAPI.getNotificationHandler().createStaticCallNotification(call.getOtherPartyAddress(),
                gartaBexAPI.getContactsService().getContactMethodByJid(call.getOtherPartyAddress()), call);
    }

    @Override
    protected void onEndCall(GartaBexCall call) {
        // This override does not call the base handler, unlike the other overrides here.
        Logger.debug(TAG, "onEndCall()");
        if (audioManager != null) {
            Logger.debug(TAG, "onEndCall() audioManager.setMode(AudioManager.MODE_NORMAL)");
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }

        // removeStaticCallNotification takes no address, so it runs on every end event whichever
        // call ended.
        gartaBexAPI.getNotificationHandler().removeStaticCallNotification();

        if (call.getOtherPartyAddress() != null) {
            String callAddress = call.getOtherPartyAddress();
            Logger.debug(TAG, "onEndCall " + callAddress);
            if (activeCallsAddress.containsKey(callAddress)) {
                activeCallsAddress.remove(callAddress);
            }
        }
    }
}
