/*
 * Sends the device's push token to the user service for the logged-in user, using only static
 * methods and a passed context. registerForFcmPushNotification checks Play Services and reuses a
 * stored token when its saved app version matches the current one. Otherwise it asks Firebase for
 * a token and, on failure, retries through tryToGetTokenExponentialBackoff with growing delays.
 * Every path ends in registerDevice, which registers, updates or skips by comparing the token with
 * the one in storage. The retry counter is static, so its value carries over between calls in the
 * same process.
 */
package com.gartabex.android.push;

import android.content.Context;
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
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class RegisterForPushNotification {

    private final static String TAG = "tp/RegisterForPushNotification";
    /**
     * Retry delays in seconds, indexed by attempt; a full run of 14 retries sleeps 1+1+2+...+377 =
     * 986 seconds in total before giving up.
     */
    private static final int[] FIBONACCI = {1, 1, 2, 3, 5, 8, 13, 21, 34, 55, 89, 144, 233, 377};
    /**
     * Index of the next delay; it is raised only after a failed retry and never set back to zero,
     * so after a run gives up it stays at 13 and a later run starts with a 377-second wait.
     */
    private static int attempt = 0;

    /**
     * Registers the device for push notifications, fetching a new FCM token when no valid one is stored.
     */
    @SuppressWarnings("StringEquality")
    public static void registerForFcmPushNotification(final Context context) {
        // When Play Services is unavailable the device is still registered or updated, with an
        // empty token; for example a stored token "abc" with regid "" leads to an update.
        if (checkPlayServices(context) && context != null) {
            // Check for a current registration ID
            String fcmPushToken = getFcmRegistrationId(context);

            if (TextUtils.isEmpty(fcmPushToken)) {

                // A failed Firebase request starts the delayed retry chain, and a successful one
                // passes the fresh token straight to registerDevice.
                FirebaseInstanceId.getInstance().getInstanceId()
                        .addOnCompleteListener(task -> {
                            if (!task.isSuccessful()) {
                                Logger.error(TAG, task.getException());
                                tryToGetTokenExponentialBackoff(context);
                            } else {
                                String pushToken = task.getResult().getToken();
                                Logger.debug(TAG, "Token: " + pushToken);
                                registerDevice(pushToken, context);
                            }
                        });
            } else {
                // Already contains registration ID: send it
                registerDevice(fcmPushToken, context);
            }
        } else {
            Logger.debug("RegisterForPushService -> registerForFcmPushNotifications()", "No valid Google Play Services APK found.");
            registerDevice("", context);
        }
    }

    private static void tryToGetTokenExponentialBackoff(final Context context) {
        // All 14 delays are used up: the counter is parked on the last index and the device is
        // registered with an empty token, which ends the chain.
        if (attempt == FIBONACCI.length) {
            attempt = FIBONACCI.length - 1;
            registerDevice("", context);
            return;
        }

        final int delaySeconds = FIBONACCI[attempt];
        // The sleep runs on an RxJava io thread, so the caller's thread is not blocked; Task
        // listeners run on the main thread by default.
        Observable.just(context)
                .subscribeOn(Schedulers.io())
                .subscribe(ctx -> {
                    try {
                        // Blocks an io thread. For example, attempt 4 sleeps 5 × 1000 = 5000 ms.
                        Thread.sleep(delaySeconds * 1000);

                        FirebaseInstanceId.getInstance().getInstanceId()
                                .addOnCompleteListener(task -> {
                                    if (!task.isSuccessful()) {
                                        Logger.error(TAG, task.getException());
                                        // Each failure moves to the next, longer delay and
                                        // recurses through a new io subscription; a success stops
                                        // the chain without resetting the counter.
                                        attempt++;
                                        tryToGetTokenExponentialBackoff(context);
                                    } else {
                                        String pushToken = task.getResult().getToken();
                                        Logger.debug(TAG, "Attempt: " + attempt + " Token: " + pushToken);
                                        registerDevice(pushToken, context);
                                    }
                                });

                    } catch (InterruptedException e) {
                        // An interrupted sleep ends the chain: no token is requested and
                        // registerDevice is not called.
                        Logger.error(TAG, e);
                    }
                });
    }


    /**
     * Check the device to make sure it has the Google Play Services APK. If it
     * doesn't, show an error notification when the error is user resolvable,
     * otherwise a toast with the error.
     */
    @SuppressWarnings("SameReturnValue")
    private static boolean checkPlayServices(final Context context) {
        final GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int resultCode;
        try {
            resultCode = googleApiAvailability.isGooglePlayServicesAvailable(context);
        } catch (Exception e) {
            Logger.debug(TAG, e.toString());
            // A throwing availability check is treated as INTERNAL_ERROR, so it goes through the
            // same error handling below.
            resultCode = ConnectionResult.INTERNAL_ERROR;
        }

        Logger.debug(TAG, "resultCode " + resultCode);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (googleApiAvailability.isUserResolvableError(resultCode)) {
                Logger.debug(TAG, "resolvableError");
                googleApiAvailability.showErrorNotification(context, resultCode);
            } else {
                final String errorString = GoogleApiAvailability.getInstance().getErrorString(resultCode);
                // A toast needs a Looper thread, so it is posted to the main thread whichever
                // thread runs this check.
                Observable.just(context).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(ctx -> Toast.makeText(ctx, errorString, Toast.LENGTH_LONG)
                                .show());
            }
            return false;
        }
        return true;
    }


    /**
     * @param regid The push notification registration token; empty when no token could be obtained.
     */
    private static void registerDevice(final String regid, Context context) {
        final GartaBexApplication gartaBexApplication = ((GartaBexApplication) context.getApplicationContext());


        // Nothing is sent unless a user is logged in, because that user is the first argument of
        // both service calls.
        if (gartaBexApplication != null && gartaBexApplication.getGartaBexAPI().getUserService().getLoggedInUser() != null) {
            String fcmPushToken = gartaBexApplication.getGartaBexAPI().getStorage().getFcmPushToken();

            // With no stored token a new registration is sent, even when regid is empty.
            if (TextUtils.isEmpty(fcmPushToken)) {
                Logger.debug(TAG, "RegisterDevice");
                Observable.just(gartaBexApplication)
                        .subscribeOn(Schedulers.io())
                        .subscribe(application -> application.getGartaBexAPI().getUserService().registerDevice(
                                application.getGartaBexAPI().getUserService().getLoggedInUser(),
                                GeneralUtil.getAppNetworkId(context), GeneralUtil.getAppVersion(context),
                                GeneralUtil.getAppVersionName(context), regid, PushHelper.getPushType(), PushHelper.getCurrentPlatform(),
                                Build.VERSION.RELEASE));
            } else {
                // An update is sent when the new token differs from the stored one, ignoring case,
                // or when the stored app version is stale; stored "abc" with regid "ABC" and
                // matching versions sends nothing, while version 41 stored against current 42
                // sends an update.
                if (!fcmPushToken.equalsIgnoreCase(regid) || getFcmRegistrationId(context).isEmpty()) {
                    Logger.debug(TAG, "UpdateDevice");
                    Observable.just(gartaBexApplication)
                            .subscribeOn(Schedulers.io())
                            .subscribe(gartaBexApp -> gartaBexApp.getGartaBexAPI().getUserService().updateDevice(
                                    gartaBexApplication.getGartaBexAPI().getUserService().getLoggedInUser(),
                                    GeneralUtil.getAppNetworkId(context), GeneralUtil.getAppVersion(context),
                                    GeneralUtil.getAppVersionName(context), regid,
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
    private static String getFcmRegistrationId(Context context) {
        GartaBexApplication gartaBexApplication = ((GartaBexApplication) context.getApplicationContext());
        String savedPushToken = gartaBexApplication.getGartaBexAPI().getStorage().getFcmPushToken();
        // Both a missing token and a version mismatch return "", which callers treat as a signal
        // to fetch a new token.
        if (TextUtils.isEmpty(savedPushToken)) {
            Logger.debug(TAG, "Registration not found. We need to re-register for push notifications");
            return "";
        }
        // Check if app was updated; if so, the stored registration ID is not reused.
        int registeredVersion = gartaBexApplication.getGartaBexAPI()
                .getStorage().getAppVersion();
        int currentVersion = GeneralUtil.getAppVersion(context);
        Logger.debug(TAG, "registeredVersion " + registeredVersion + " currentVersion " + currentVersion);
        if (registeredVersion != currentVersion) {
            Logger.debug(TAG, "App version changed. We need to re-register for push notifications");
            return "";
        }

        return savedPushToken;
    }
}
