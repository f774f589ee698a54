/*
 * A bound service that hosts a calling listener. setupService stores the API, registers an inner
 * CallHandler on the supplied looper and looks up the AudioManager, and cleanup unregisters that
 * handler. The inner handler opens InCallActivity, maintains the call notification, switches audio
 * mode and tracks active call addresses in the service's own map, as the standalone CallHandler
 * does. It also returns early from incoming and outgoing start events while callback handling is
 * disabled. When the app task is removed, the service ends every call whose address is still
 * tracked and then stops itself.
 */
package com.gartabex.android.voice;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;

import com.gartabex.android.GartaBexApplication;
import com.gartabex.android.activity.InCallActivity;
import com.gartabex.android.handler.CallingServiceHandler;
import com.gartabex.android.util.GeneralUtil;
import com.gartabex.android.util.PermissionsUtil;
import com.gartabex.data.GartaBexCall;
import com.gartabex.handler.BaseCallingServiceHandler;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.util.Logger;

import java.util.HashMap;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * A CallHandlingService listens to the calling service callbacks and shows the in-call screen and call notifications
 */
public class CallHandlingService extends Service {

    private static final String TAG = CallHandlingService.class.getName();
    private final IBinder binder = new CallServiceBinder();
    private GartaBexAPI gartaBexAPI;
    private BaseCallingServiceHandler callingServiceHandler;
    private AudioManager audioManager;
    /**
     * Starts as true and is flipped by enableCallbackHandling and disableCallbackHandling. Only
     * the incoming and outgoing start events consult it, so updates, connects and ends are still
     * handled while it is false.
     */
    private boolean handleCallingCallbacks = true;
    /**
     * The inner handler adds and removes addresses here, and onTaskRemoved reads them. Values are
     * always true; only the keys matter.
     */
    private HashMap<String, Boolean> activeCallsAddress = new HashMap<>();

    /**
     * Bound clients in the same process call getService to reach this instance directly.
     */
    public class CallServiceBinder extends Binder {
        public CallHandlingService getService() {
            return CallHandlingService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Must run before calls arrive. Listener callbacks are delivered on the given looper, and
     * every handler method reads gartaBexAPI.
     */
    public void setupService(GartaBexAPI gartaBexAPI, Looper looper) {
        // A repeat call first unregisters the previous handler, so this service has at most one
        // handler registered at a time.
        if (this.gartaBexAPI != null) {
            cleanup();
        }
        this.gartaBexAPI = gartaBexAPI;

        // A fresh handler is created on the given looper for each setup.
        callingServiceHandler = new CallHandler(looper);
        gartaBexAPI.getCallingService().addCallingListener(callingServiceHandler);
        // If the lookup throws, audioManager keeps its earlier value, which is null on first
        // setup, and the handler then skips the mode changes.
        try {
            audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * Valid only after setupService, because it dereferences gartaBexAPI before clearing it.
     */
    public void cleanup() {
        // Unregistering comes before the fields are nulled so the calling service stops delivering
        // to this handler. activeCallsAddress and audioManager are kept as they are.
        gartaBexAPI.getCallingService().removeCallingListener(callingServiceHandler);
        gartaBexAPI = null;
        callingServiceHandler = null;
    }

    public void enableCallbackHandling() {
        handleCallingCallbacks = true;
    }

    /**
     * Nothing is ended or hidden when handling is disabled. Only later incoming and outgoing start
     * events are ignored.
     */
    public void disableCallbackHandling() {
        handleCallingCallbacks = false;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Logger.debug(TAG, "onTaskRemoved " + GeneralUtil.showIntentData(rootIntent));
        Logger.debug(TAG, "size of active calls " + activeCallsAddress.size());
        // Each tracked address is resolved to a call with getCall and then ended. This is skipped
        // when no API is set, either because setupService never ran or because cleanup cleared it.
        if (!activeCallsAddress.isEmpty() && gartaBexAPI != null) {
            for (String address : activeCallsAddress.keySet()) {
                GartaBexCall call = gartaBexAPI.getCallingService().getCall(address);
                gartaBexAPI.getCallingService().endCall(call);
            }
        }
        // The service stops whether or not any calls were ended.
        stopSelf();
    }

    /**
     * Same flow as the standalone CallHandler, plus the handleCallingCallbacks gate. It reads the
     * service's gartaBexAPI, audioManager and activeCallsAddress.
     */
    private class CallHandler extends CallingServiceHandler {

        /**
         * The handler is an inner instance tied to this service, and only setupService creates it.
         */
        private CallHandler(Looper looper) {
            super(looper);
        }

        @Override
        protected void onReceiveIncomingCall(GartaBexCall gartaBexCall) {
            Logger.debug(TAG, "onReceiveIncomingCall() " + gartaBexCall.getOtherPartyAddress());
            if (!GartaBexApplication.isCallingEnabled) {
                return;
            }

            // This gate comes before the address is recorded, so ignored calls never enter
            // activeCallsAddress and onTaskRemoved will not end them.
            if (!handleCallingCallbacks) {
                Logger.debug(TAG, "Ignoring onReceiveIncomingCall()");
                return;
            }

            if (gartaBexCall.getOtherPartyAddress() != null) {
                String callAddress = gartaBexCall.getOtherPartyAddress();
                Logger.debug(TAG, "onReceiveIncomingCall " + callAddress);
                if (!activeCallsAddress.containsKey(callAddress)) {
                    activeCallsAddress.put(callAddress, true);
                }
            }

            // Same split as the standalone handler. With no active call, the screen depends on SDK
            // level, the heads-up setting and permissions, and the notification is always posted.
            // A second call only opens the screen.
            if (!gartaBexAPI.getCallingService().isActiveCall()) {
                Logger.debug(TAG, "hasPermissions " + EasyPermissions.hasPermissions(getApplicationContext(), PermissionsUtil.CALLING_PERMISSIONS));
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ||
                        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !gartaBexAPI.getStorage().isHeadsUpEnabled())
                        || !EasyPermissions.hasPermissions(getApplicationContext(), PermissionsUtil.CALLING_PERMISSIONS)) {

                    Logger.debug(TAG, "Starting in-call activity " + gartaBexCall.getOtherPartyAddress());

                    Intent inCallIntent = new Intent(getApplicationContext(), InCallActivity.class);
                    inCallIntent.putExtra(InCallActivity.EXTRA_CALL_ADDRESS, gartaBexCall.getOtherPartyAddress());
                    inCallIntent.putExtra(InCallActivity.EXTRA_CALL_KIND, "INCOMING_CALL");

                    inCallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                    // NEW_TASK is set because this start uses the application context.
                    getApplicationContext().startActivity(inCallIntent);

                }
                gartaBexAPI.getNotificationHandler().createStaticCallNotification(gartaBexCall.getOtherPartyAddress(),
                        gartaBexAPI.getContactsService().getContactMethodByJid(gartaBexCall.getOtherPartyAddress()), gartaBexCall);
            } else {
                Logger.debug(TAG, "Starting in-call activity for second call " + gartaBexCall.getOtherPartyAddress());

                Intent inCallIntent = new Intent(getApplicationContext(), InCallActivity.class);
                inCallIntent.putExtra(InCallActivity.EXTRA_CALL_ADDRESS, gartaBexCall.getOtherPartyAddress());
                inCallIntent.putExtra(InCallActivity.EXTRA_CALL_KIND, "INCOMING_CALL");

                inCallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                getApplicationContext().startActivity(inCallIntent);
            }
        }

        @Override
        protected void onMakeCallStarted(GartaBexCall gartaBexCall) {
            super.onMakeCallStarted(gartaBexCall);
            Logger.debug(TAG, "onMakeCallStarted() " + gartaBexCall.getOtherPartyAddress());
            if (!GartaBexApplication.isCallingEnabled) {
                return;
            }

            // Checked after super.onMakeCallStarted, so the base handler still sees outgoing calls
            // that are ignored here.
            if (!handleCallingCallbacks) {
                Logger.debug(TAG, "Ignoring onMakeCallStarted()");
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

            // This uses the application context, where the standalone handler uses its stored
            // context.
            Intent inCallIntent = new Intent(getApplicationContext(), InCallActivity.class);
            inCallIntent.putExtra(InCallActivity.EXTRA_CALL_ADDRESS, gartaBexCall.getOtherPartyAddress());
            inCallIntent.putExtra(InCallActivity.EXTRA_CALL_KIND, "OUTGOING_CALL");

            inCallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            getApplicationContext().startActivity(inCallIntent);

            gartaBexAPI.getNotificationHandler().createStaticCallNotification(gartaBexCall.getOtherPartyAddress(),
                    gartaBexAPI.getContactsService().getContactMethodByJid(gartaBexCall.getOtherPartyAddress()), gartaBexCall);
        }

        @Override
        protected void onCallUpdated(GartaBexCall gartaBexCall) {
            super.onCallUpdated(gartaBexCall);
            Logger.debug(TAG, "onCallUpdated() " + gartaBexCall.getOtherPartyAddress());
            // There is no handleCallingCallbacks check here, so notifications for ongoing calls
            // keep refreshing while handling is disabled.
            if (gartaBexCall.getCallState() != GartaBexCall.CallState.TERMINATED) {
                Logger.debug(TAG, "hasPermissions " + EasyPermissions.hasPermissions(getApplicationContext(), PermissionsUtil.CALLING_PERMISSIONS));
                if (EasyPermissions.hasPermissions(getApplicationContext(), PermissionsUtil.CALLING_PERMISSIONS)) {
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
                // Set on connect and put back to MODE_NORMAL in onEndCall.
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }

            gartaBexAPI.getNotificationHandler().createStaticCallNotification(call.getOtherPartyAddress(),
                    gartaBexAPI.getContactsService().getContactMethodByJid(call.getOtherPartyAddress()), call);
        }

        @Override
        protected void onEndCall(GartaBexCall call) {
            Logger.debug(TAG, "onEndCall()");
            if (audioManager != null) {
                Logger.debug(TAG, "onEndCall() audioManager.setMode(AudioManager.MODE_NORMAL)");
                audioManager.setMode(AudioManager.MODE_NORMAL);
            }

            // Removed for any ended call, including one whose start was ignored while handling was
            // disabled.
            gartaBexAPI.getNotificationHandler().removeStaticCallNotification();
            if (call.getOtherPartyAddress() != null) {
                String callAddress = call.getOtherPartyAddress();
                Logger.debug(TAG, "onEndCall " + callAddress);
                // Dropping the address keeps onTaskRemoved from ending a call that has already
                // ended.
                if (activeCallsAddress.containsKey(callAddress)) {
                    activeCallsAddress.remove(callAddress);
                }
            }
        }
    }
}
