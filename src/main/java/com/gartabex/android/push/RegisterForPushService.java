/*
 * Runs the same push-token registration as a background IntentService, keeping the application
 * object and the retry counter in instance fields. onHandleIntent stores the application first,
 * and the other methods read that field, so it must be set before them. A stored token that is
 * valid for the current app version is sent directly. Otherwise Firebase is asked for one, and
 * failures are retried on RxJava io threads with growing delays until the delay table runs out.
 * registerDevice then registers, updates or skips the user service call by comparing the token
 * with storage.
 */
package com.gartabex.android.push;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.gartabex.android.GartaBexApplication;
import com.gartabex.android.util.GeneralUtil;
import com.gartabex.util.Logger;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

public class RegisterForPushService extends IntentService {

    /**
     * Delays in seconds for each retry; the 14 entries add up to 986 seconds before the service
     * gives up and sends an empty token.
     */
    private static final int[] FIBONACCI = {1, 1, 2, 3, 5, 8, 13, 21, 34, 55, 89, 144, 233, 377};
    private final String TAG = RegisterForPushService.class.getSimpleName();
    private GartaBexApplication gartaBexApplication;

    /**
     * An instance field, so each service instance starts its retries at the first, 1-second delay.
     */
    private int attempt = 0;

    public RegisterForPushService() {
        super("RegisterForPushService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Logger.debug(TAG, "onHandleIntent");
        // Must be assigned before registering, because registerForFcmPushNotifications,
        // registerDevice and getFcmRegistrationId all read this field.
        gartaBexApplication = ((GartaBexApplication) getApplication());
        registerForFcmPushNotifications();
    }

    /**
     * Registers the device for push notifications, fetching a new FCM token when no valid one is stored.
     */
    @SuppressWarnings("StringEquality")
    private void registerForFcmPushNotifications() {
        if (checkPlayServices()) {

            if (gartaBexApplication != null) {
                // Check for a current registration ID
                String fcmPushToken = getFcmRegistrationId();

                if (TextUtils.isEmpty(fcmPushToken)) {

                    FirebaseInstanceId.getInstance().getInstanceId()
                            .addOnCompleteListener(task -> {
                                if (!task.isSuccessful()) {
                                    Logger.error(TAG, task.getException());
                                    // Task listeners run on the main thread by default, so the
                                    // retry, which sleeps, is moved to an io thread.
                                    Schedulers.io().scheduleDirect(this::tryToGetTokenExponentialBackoff);
                                } else {
                                    String pushToken = task.getResult().getToken();
                                    Logger.debug(TAG, "Token: " + pushToken);
                                    registerDevice(pushToken);
                                }
                            });
                } else {
                    // Already contains registration ID: send it
                    registerDevice(fcmPushToken);
                }
            }
        } else {
            Logger.debug("RegisterForPushService -> registerForFcmPushNotifications()", "No valid Google Play Services APK found.");
            // Without Play Services the user service is still called, with an empty token.
            registerDevice("");
        }
    }

    private void tryToGetTokenExponentialBackoff() {
        try {

            // After all 14 delays have failed, the counter stays on the last index and an empty
            // token is sent, which ends the retries.
            if (attempt == FIBONACCI.length) {
                attempt = FIBONACCI.length - 1;
                registerDevice("");
                return;
            }

            // Blocks the current io thread; for example attempt 3 waits 3 × 1000 = 3000 ms.
            Thread.sleep(FIBONACCI[attempt] * 1000);

            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(task -> {
                        if (!task.isSuccessful()) {
                            Logger.error(TAG, task.getException());
                            // The counter is raised before rescheduling, so the next run waits
                            // longer, for example 5 seconds after 3; a success leaves it
                            // unchanged.
                            attempt++;
                            Schedulers.io().scheduleDirect(this::tryToGetTokenExponentialBackoff);
                        } else {
                            String pushToken = task.getResult().getToken();
                            Logger.debug(TAG, "Attempt: " + attempt + " Token: " + pushToken);
                            registerDevice(pushToken);
                        }
                    });

        } catch (InterruptedException e) {
            // An interruption ends the retries without any user service call.
            Logger.error(TAG, e);
        }
    }


    /**
     * Check the device to make sure it has the Google Play Services APK. If it
     * doesn't, show an error notification when the error is user resolvable,
     * otherwise a toast with the error.
     */
    @SuppressWarnings("SameReturnValue")
    private boolean checkPlayServices() {
        final GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int resultCode;
        try {
            resultCode = googleApiAvailability.isGooglePlayServicesAvailable(this);
        } catch (Exception e) {
            Logger.debug(TAG, e.toString());
            // Any exception from the availability check becomes INTERNAL_ERROR and is handled like
            // other failures.
            resultCode = ConnectionResult.INTERNAL_ERROR;
        }

        Logger.debug(TAG, "resultCode " + resultCode);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (googleApiAvailability.isUserResolvableError(resultCode)) {
                Logger.debug(TAG, "resolvableError");
                // Resolvable errors get a system notification the user can act on; other errors
                // only show a toast.
                googleApiAvailability.showErrorNotification(this, resultCode);
            } else {
                Toast.makeText(this, GoogleApiAvailability.getInstance().getErrorString(resultCode), Toast.LENGTH_LONG).show();
            }
            // Returns true only for SUCCESS.
            return false;
        }
        return true;
    }


    /**
     * @param regid The push notification registration token; empty when no token could be obtained.
     */
    public void registerDevice(final String regid) {
        // Sends nothing unless the application field is set and a user is logged in.
        if (gartaBexApplication != null && gartaBexApplication.getGartaBexAPI().getUserService().getLoggedInUser() != null) {
            String fcmPushToken = gartaBexApplication.getGartaBexAPI().getStorage().getFcmPushToken();

            // With no stored token a new registration is sent, even when regid is empty.
            if (TextUtils.isEmpty(fcmPushToken)) {
                Logger.debug(TAG, "RegisterDevice");
                Observable.just(gartaBexApplication)
                        .subscribeOn(Schedulers.io())
                        .subscribe(application -> application.getGartaBexAPI().getUserService().registerDevice(
                                application.getGartaBexAPI().getUserService().getLoggedInUser(),
                                GeneralUtil.getAppNetworkId(RegisterForPushService.this), GeneralUtil.getAppVersion(RegisterForPushService.this),
                                GeneralUtil.getAppVersionName(RegisterForPushService.this), regid, PushHelper.getPushType(), PushHelper.getCurrentPlatform(),
                                Build.VERSION.RELEASE));
            } else {
                // Updates only when the token differs from storage, ignoring case, or when the
                // stored app version is stale; for example a stored "abc" against regid "" sends
                // an update that carries the empty token.
                if (!fcmPushToken.equalsIgnoreCase(regid) || getFcmRegistrationId().isEmpty()) {
                    Logger.debug(TAG, "UpdateDevice");
                    Observable.just(gartaBexApplication)
                            .subscribeOn(Schedulers.io())
                            .subscribe(gartaBexApp -> gartaBexApp.getGartaBexAPI().getUserService().updateDevice(
                                    gartaBexApplication.getGartaBexAPI().getUserService().getLoggedInUser(), GeneralUtil.getAppNetworkId(RegisterForPushService.this),
                                    GeneralUtil.getAppVersion(RegisterForPushService.this), GeneralUtil.getAppVersionName(RegisterForPushService.this), regid,
                                    PushHelper.getPushType(), PushHelper.getCurrentPlatform(),
                                    Build.VERSION.RELEASE));
                }
            }
        }
    }

    /**
     * <p>
     * Gets the stored push registration ID, if there is one.
     * </p>
     *
     * @return registration ID, or empty string if there is no stored
     * registration ID or the app version changed since it was stored.
     */
    private String getFcmRegistrationId() {
        String savedPushToken = gartaBexApplication.getGartaBexAPI().getStorage().getFcmPushToken();
        // Returns "" both for a missing token and for one saved under another app version, so
        // callers fetch a new token in either case.
        if (TextUtils.isEmpty(savedPushToken)) {
            Logger.debug(TAG, "Registration not found. We need to re-register for push notifications");
            return "";
        }
        // Check if app was updated; if so, the stored registration ID is not reused.
        int registeredVersion = gartaBexApplication.getGartaBexAPI()
                .getStorage().getAppVersion();
        int currentVersion = GeneralUtil.getAppVersion(this);
        Logger.debug(TAG, "registeredVersion " + registeredVersion + " currentVersion " + currentVersion);
        if (registeredVersion != currentVersion) {
            Logger.debug(TAG, "App version changed. We need to re-register for push notifications");
            return "";
        }

        return savedPushToken;
    }
}
