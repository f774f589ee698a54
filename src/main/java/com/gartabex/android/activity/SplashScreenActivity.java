/*
 * Keeps the user on a splash screen while startup work runs, then leaves for exactly one next
 * screen. A background thread reads the advertising id and limit-ad-tracking flag, then back on
 * the main thread sets up the push, crash-report and location SDKs from those values and the login
 * state. At the same time a login with the previous persona is attempted; if none can start,
 * delayed runnables on the handler drive navigation instead. Login, logout and configuration
 * callbacks and those runnables all call startNextActivity, where the isAlreadyNavigating flag
 * lets only the first one open a deep link, the home screen or the landing page. A logged-in user
 * lacking permissions is sent through a permission request whose granted and denied results both
 * open the home screen.
 */
package com.gartabex.android.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.cuebiq.cuebiqsdk.CuebiqSDK;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.mopub.mobileads.MoPubConversionTracker;
import com.gartabex.android.GartaBexApplication;
import com.gartabex.android.R;
import com.gartabex.android.util.GeneralUtil;
import com.gartabex.android.util.PermissionsUtil;
import com.gartabex.configuration.ConfigurationListener;
import com.gartabex.data.User;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.user.AuthenticationListener;
import com.gartabex.util.Logger;
import com.gartabex.util.UserUtil;
import com.pushspring.sdk.PushSpring;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * The Splash Screen Activity keeps the users behind the splash / intro screen
 * while performing some startup checks, then moves on to the next screen.
 */
public class SplashScreenActivity extends AppCompatActivity implements ConfigurationListener,
        AuthenticationListener, EasyPermissions.PermissionCallbacks {

    /**
     * Tag for every Logger call in this class.
     */
    private static final String TAG = "SplashScreenActivity";

    /**
     * Time (in ms) after which the next screen is queued again when no previous login could be started.
     */
    private static final int MAXIMUM_LAUNCH_DELAY = 1000;

    /**
     * Request code passed to EasyPermissions; the granted and denied callbacks below do not check
     * it.
     */
    private static final int PERMISSIONS_REQUEST = 1337;

    private GartaBexAPI gartaBexAPI;

    private Handler handler;

    /**
     * Posted by queueNextActivity after 500 ms to run startNextActivity.
     */
    private Runnable activityRunnable;

    /**
     * Posted 1000 ms after start when no login could begin; it calls queueNextActivity again,
     * pushing one more navigation attempt.
     */
    private Runnable requestTimeOutRunnable;

    /**
     * Start of the splash, read only by getActualDelay.
     */
    private long startTime;

    /**
     * Several callbacks can reach startNextActivity: configuration loaded or failed, login
     * result, logout and the delayed runnables. Only the first call sets this and navigates
     * (home, or to the "link" extra).
     */
    private AtomicBoolean isAlreadyNavigating = new AtomicBoolean(false);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The advertising id lookup blocks, so it runs on its own thread; on any caught failure
        // the static fields keep whatever values they already had.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
                    if (adInfo != null) {
                        GartaBexApplication.advertisingId = adInfo.getId();
                        GartaBexApplication.isLimitAdTrackingEnabled = adInfo.isLimitAdTrackingEnabled();
                    }
                } catch (IOException e) {
                    Logger.error(TAG, "IOException: " + e);
                } catch (GooglePlayServicesNotAvailableException e) {
                    Logger.error(TAG, "GooglePlayServicesNotAvailableException: " + e);
                } catch (GooglePlayServicesRepairableException e) {
                    Logger.error(TAG, "GooglePlayServicesRepairableException: " + e);
                } catch (RuntimeException e) {
                    Logger.error(TAG, "RuntimeException: " + e);
                }

                Logger.debug(TAG, "Advertising ID = " + GartaBexApplication.advertisingId);
                Logger.debug(TAG, "Is Limit Ad Tracking Enabled? - " + GartaBexApplication.isLimitAdTrackingEnabled);
                // The SDKs that take the id and the limit flag are set up only now, back on the main thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            PushSpring.sharedPushSpring().init(SplashScreenActivity.this,
                                    getResources().getString(R.string.pushspring_api_key),
                                    GartaBexApplication.advertisingId, GartaBexApplication.isLimitAdTrackingEnabled);
                            // This runnable can only run after onCreate returns, since the main
                            // thread handles posted work in order, so gartaBexAPI is assigned by
                            // then.
                            if (gartaBexAPI.getUserService().isLoggedIn()) {
                                User user = gartaBexAPI.getUserService().getLoggedInUser();
                                Crashlytics.setUserIdentifier(user.getUserId());
                                Crashlytics.setUserEmail(UserUtil.getVerifiedEmailAddress(user));
                                Crashlytics.setUserName(UserUtil.getUsername(user));
                                // Push transmission is allowed only for a logged-in user, whose
                                // id, verified email and name are also given to Crashlytics.
                                PushSpring.sharedPushSpring().setTransmissionAllowed(true);
                            } else {
                                PushSpring.sharedPushSpring().setTransmissionAllowed(false);
                            }
                        } catch (Exception e) {
                            Logger.error(TAG, e);
                        }

                        try {
                            // Collection follows the limit-ad-tracking value the lookup found.
                            if (GartaBexApplication.isLimitAdTrackingEnabled) {
                                Logger.debug(TAG, "CuebiqSDKCollection is disabled");
                                CuebiqSDK.disableSDKCollection(SplashScreenActivity.this);
                            } else {
                                Logger.debug(TAG, "CuebiqSDKCollection is enabled");
                                CuebiqSDK.enableSDKCollection(SplashScreenActivity.this);
                            }
                        } catch (Exception e) {
                            Logger.error(TAG, e);
                        }
                    }
                });
            }
        }).start();

        startTime = System.currentTimeMillis();

        GartaBexApplication application = (GartaBexApplication) getApplication();
        application.getAdsWrapper().initAdsWrapper(this);
        // Created on the main thread, so every posted runnable runs there too.
        handler = new Handler();

        gartaBexAPI = ((GartaBexApplication) getApplicationContext()).getGartaBexAPI();
        // Needed so login and logout results reach startNextActivity; it is unregistered in
        // onDestroy.
        gartaBexAPI.getUserService().registerAuthenticationListener(this);

        activityRunnable = new Runnable() {
            @Override
            public void run() {
                startNextActivity();
            }
        };

        requestTimeOutRunnable = new Runnable() {
            @Override
            public void run() {
                queueNextActivity();
            }
        };

        // A false result means no login request was started, so no login callback will come:
        // navigation is queued for 500 ms, with the timeout at 1000 ms as a second attempt. When
        // it returns true, the login callbacks drive navigation.
        if (!this.gartaBexAPI.getUserService().loginWithPreviousPersona()) {
            queueNextActivity();
            handler.postDelayed(requestTimeOutRunnable, MAXIMUM_LAUNCH_DELAY);
        }

        try {
            // A failure to report the app open is logged and does not block startup.
            MoPubConversionTracker conversionTracker = new MoPubConversionTracker(this);
            conversionTracker.reportAppOpen();
        } catch (Exception e) {
            Logger.error(TAG, e);
        }

        // These calls run on every launch whatever the login path.
        gartaBexAPI.getFirebaseConfigService().syncConfig();

        gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().updateAllAnalyticsAttributes();

        gartaBexAPI.getAlarmService().createFreshInstallAlarmNotification();
    }

    @Override
    public void onConfigurationLoaded() {
        Logger.debug(TAG, "onConfigurationLoaded");
        startNextActivity();
    }

    @Override
    public void onConfigurationLoadingFailed() {
        Logger.debug(TAG, "onConfigurationLoadingFailed");
        startNextActivity();
    }

    /**
     * Removes any pending timeout and navigation runnable before posting one navigation 500 ms
     * later, so repeated calls leave at most one pending and push it back each time. After
     * onDestroy the null handler makes this a no-op.
     */
    private void queueNextActivity() {
        if (handler != null) {
            if (requestTimeOutRunnable != null) handler.removeCallbacks(requestTimeOutRunnable);
            if (activityRunnable != null) {
                handler.removeCallbacks(activityRunnable);
                handler.postDelayed(activityRunnable, 500L);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Removing every callback and message stops the runnables from firing after the activity
        // is gone.
        super.onDestroy();
        this.gartaBexAPI.getUserService().unRegisterAuthenticationListener(this);
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        handler = null;
    }

    /**
     * Entry point for every callback and runnable; with no extras, or extras without a link, it
     * goes to navigateHomeScreen, which has its own flag check.
     */
    private void startNextActivity() {
        if (getIntent() != null && getIntent().getExtras() != null) {
            Logger.debug(TAG, "Extras? " + (getIntent().getExtras() == null));
            Logger.debug(TAG, "Extras inside the intent " + GeneralUtil.showIntentData(getIntent()));
            // A non-empty "link" extra is opened once with ACTION_VIEW instead of going home, and
            // this activity then finishes. A link nothing can handle is only logged.
            String link = getIntent().getExtras().getString("link");
            if (!TextUtils.isEmpty(link)) {
                // The flag is set before the link is opened, so if startActivity throws, later
                // calls also return here and the screen stays on the splash.
                if (!isAlreadyNavigating.compareAndSet(false, true)) return;
                Intent i = new Intent();
                i.setAction(Intent.ACTION_VIEW);
                i.setData(Uri.parse(link));
                try {
                    startActivity(i);
                    finish();
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
            } else {
                navigateHomeScreen();
            }
        } else {
            navigateHomeScreen();
        }
    }

    /**
     * Only the first caller passes the compareAndSet; every later call just logs.
     */
    private void navigateHomeScreen() {
        if (isAlreadyNavigating.compareAndSet(false, true)) {
            Logger.debug(TAG, "startNextActivity()");
            Intent in;

            if (gartaBexAPI.getUserService().isLoggedIn()) {

                boolean permissions = EasyPermissions.hasPermissions(this,
                        PermissionsUtil.ALREADY_LOGGED_PERMISSIONS);

                Logger.debug(TAG, "permissions granted? " + permissions);

                // The flag stays set when returning here, so the only way onward is the permission
                // result, whose callbacks both open HomeActivity.
                if (!permissions) {
                    EasyPermissions.requestPermissions(this, null,
                            PERMISSIONS_REQUEST, PermissionsUtil.ALREADY_LOGGED_PERMISSIONS);
                    return;
                }
                in = new Intent(this, HomeActivity.class);
            } else {
                in = new Intent(this, LandingPageActivity.class);
            }
            startActivity(in);
            finish();
        } else {
            Logger.debug(TAG, "already navigating to next screen.");
        }
    }

    /**
     * Returns the time left of the 1000 ms window: after 300 ms it gives 700, after 1500 ms it
     * gives -500 with no clamping, and if startTime is not before the current time it gives the
     * full 1000.
     */
    private long getActualDelay() {
        long delay;
        long currentTimeMillis = System.currentTimeMillis();
        if (startTime < currentTimeMillis) {
            delay = currentTimeMillis - startTime;
            if (delay > 0) {
                return MAXIMUM_LAUNCH_DELAY - delay;
            }
            return 0;
        }
        return MAXIMUM_LAUNCH_DELAY;
    }

    /**
     * Registration results do not affect navigation.
     */
    @Override
    public void onRegistrationSuccess() {
    }

    @Override
    public void onRegistrationFailed(int errorCode, int httpStatusCode) {
    }

    /**
     * Every login outcome and a logout lead to the same navigation check; the flag keeps more than
     * one from navigating.
     */
    @Override
    public void onLoginSuccess(User userLoggedIn, boolean isAuthUserNew, boolean hasLoginOccurred) {
        Logger.debug(TAG, "onLoginSuccess");
        startNextActivity();
    }

    @Override
    public void onLoginFailed(int errorCode, int httpStatusCode) {
        startNextActivity();
    }

    @Override
    public void onLoggedOut(User loggedOut, int signOutReason) {
        startNextActivity();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions maps the result to onPermissionsGranted or onPermissionsDenied on this
        // activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        Logger.debug(TAG, "onPermissionsGranted");
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        Logger.debug(TAG, "onPermissionsDenied");
        // A denial still opens HomeActivity, same as a grant.
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
        finish();
    }
}
