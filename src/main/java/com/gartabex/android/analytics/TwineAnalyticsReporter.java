/*
 * Connects the app's analytics reporter interface to the Twine SDK. startAnalyticsService keeps
 * the given context, configures the SDK from string resources, starts signal scanning below
 * Android O and sends a device message. updateAnalyticsAttributes fetches the API object from the
 * application and, for a logged-in user, sends identity and demographics messages.
 * logAnalyticsEvent uses that API object to send the last known location on "appStart". Calls
 * depend on order: start must run first so the context is set, and update must run before
 * "appStart" for any location to be sent; stopAnalyticsService cancels scanning below O, and the
 * other interface methods do nothing.
 */
package com.gartabex.android.analytics;

import android.content.Context;
import android.location.Location;
import android.os.Build;

import com.gartabex.analytics.NPAnalyticsReporter;
import com.gartabex.android.GartaBexApplication;
import com.gartabex.android.R;
import com.gartabex.android.util.GeneralUtil;
import com.gartabex.data.User;
import com.gartabex.location.LocationService;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.user.UserService;
import com.gartabex.util.Logger;
import com.gartabex.util.UserUtil;
import com.gartabex.util.Util;
import com.twine.sdk.Signal.SignalPolicy;
import com.twine.sdk.Twine;

import java.util.HashMap;

/**
 * This class is an analytics reporter that sends data related to the Twine SDK.
 * @see NPAnalyticsReporter
 */
public class TwineAnalyticsReporter implements NPAnalyticsReporter {

    /**
     * The tag used for logging.
     */
    private final String TAG = TwineAnalyticsReporter.class.getSimpleName();

    /**
     * The optional delay time passed with every event reported to the Twine SDK.
     */
    private Integer OPTIONAL_DELAY_TIME_IN_MILLIS = 0;

    /**
     * The optional sleeping period between signal scans. Only used below Android O.
     */
    private Integer OPTIONAL_SIGNAL_SCAN_SLEEPING_PERIOD = 60;

    /**
     *The context associated with this reporter.
     */
    private Context context;

    /**
     * The GartaBexAPI used to connect to the NPI sdk.
     */
    private GartaBexAPI gartaBexAPI;

    /**
     * The user service that returns user information.
     */
    private UserService userService;

    /**
     * {@inheritDoc}
     */
    @Override
    public void initAnalyticsService(Object object) {
        // no-op
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startAnalyticsService(Object object) {
        Logger.debug(TAG,  "startAnalyticsService()");
        // The object must be a Context: any other type throws a ClassCastException here, outside
        // the try. A null leaves the reporter unconfigured, and the later methods then send
        // nothing because each one checks the context.
        context = (Context) object;
        if(context != null) {
            try {
                // Each SDK call is given the application context rather than the passed-in
                // context, so the SDK never receives the caller's own object.
                Twine.setWifiOnly(context.getApplicationContext(), true);
                Twine.setTag(context.getApplicationContext(), context.getResources().getString(R.string.twine_tag));
                Twine.setToken(context.getApplicationContext(), context.getResources().getString(R.string.twine_token));
                Twine.setUsername(context.getApplicationContext(), context.getResources().getString(R.string.twine_username));
                Twine.setPassword(context.getApplicationContext(), context.getResources().getString(R.string.twine_password));
                // Scanning is set up only below O, which matches stopAnalyticsService: it cancels
                // the scan under the same version check.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    Twine.setSignalScanSleepingPeriod(context.getApplicationContext(), OPTIONAL_SIGNAL_SCAN_SLEEPING_PERIOD);
                    Twine.startSignalScan(context.getApplicationContext(), OPTIONAL_DELAY_TIME_IN_MILLIS);
                }
                // The device message uses the same delay field as every other message, which is 0
                // unless changed.
                Twine.deviceMessage(context.getApplicationContext(), OPTIONAL_DELAY_TIME_IN_MILLIS)
                        .setWirelessCarrier(GeneralUtil.getNetworkOperatorName(context))
                        .setOSVersion(Build.VERSION.RELEASE)
                        .setDefaultLanguage(GeneralUtil.getDeviceLanguage(context))
                        .setCountryCode(GeneralUtil.getDeviceCountry(context))
                        .setHandsetModel(GeneralUtil.getDeviceName())
                        .setPackageName(context.getPackageName())
                        .send();
            } catch (Error e) {
                // Error is caught as well as Exception, so a failure inside the SDK, including a
                // missing class at runtime, is logged with its message and does not leave this
                // method.
                Logger.error(TAG, e.getMessage());
            } catch (Exception e) {
                Logger.error(TAG, e);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void logAnalyticsEvent(String eventKey, HashMap<String, String> params) {
        switch (eventKey) {
        // Only "appStart" sends anything. gartaBexAPI is set only by updateAnalyticsAttributes, so
        // before that call no location is sent.
        case "appStart":
            if(gartaBexAPI != null) {
                LocationService locationService = gartaBexAPI.getLocationService();
                if(locationService != null) {
                    try {
                        // The returned object is cast to android Location. A different type throws
                        // a ClassCastException, which the catch below logs.
                        Location location = (Location) locationService.getLastKnownLocation();
                        // The context is checked here because "appStart" may arrive before
                        // startAnalyticsService has stored it.
                        if (location != null && context != null) {
                            Twine.locationMessage(context.getApplicationContext(), OPTIONAL_DELAY_TIME_IN_MILLIS)
                                    .setLocation(location)
                                    .send();
                        }
                    } catch (Exception e) {
                        Logger.error(TAG, e);
                    }
                }
            }
            break;

        default:
            break;
        }
    }

    /**
     * This overload never sends anything, so an "appStart" event logged with the includeLocation
     * flag reports no location.
     */
    @Override
    public void logAnalyticsEvent(String eventKey, HashMap<String, String> params, boolean includeLocation) {
        // no-op
    }

    @Override
    public void logAnalyticsEventObjects(String eventKey, HashMap<String, Object> params) {
        // no-op
    }


    @Override
    public void stopTimedEvent(String eventKey) {
        // no-op
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stopAnalyticsService() {
        if(context != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                try {
                    // This cancels the scan that startAnalyticsService started under the same
                    // version check. Both catches log the failure so stopping never throws.
                    SignalPolicy.cancelSignalScan(context.getApplicationContext());
                } catch (Error e) {
                    Logger.error(TAG, e.getMessage());
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateAnalyticsAttributes() {
        Logger.debug(TAG,  "updateAnalyticsAttributes()");
        // Before startAnalyticsService has run, the context is null and this call changes nothing.
        if(this.context != null) {
            // The application context must be a GartaBexApplication; any other type makes this
            // cast throw.
            gartaBexAPI = ((GartaBexApplication)context.getApplicationContext()).getGartaBexAPI();
            if(gartaBexAPI != null) {
                Logger.debug(TAG,  "updateAnalyticsAttributes() – API is non-null");
                userService = gartaBexAPI.getUserService();
                // Identity and demographics are sent only for a logged-in user. Otherwise the call
                // only refreshes gartaBexAPI and userService.
                if(userService != null && userService.isLoggedIn()) {
                    Logger.debug(TAG,  "updateAnalyticsAttributes() – User is logged in");
                    User loggedInUser = userService.getLoggedInUser();
                    if(loggedInUser != null) {
                        // The phone number is read from the user in E.164 form and reformatted
                        // before sending. The email sent is the verified address.
                        Twine.identityMessage(context.getApplicationContext(), OPTIONAL_DELAY_TIME_IN_MILLIS).setPhoneNumber(Util.getFormattedPhoneNumberFromE164(UserUtil.getTPTN(loggedInUser))).setEmail(UserUtil.getVerifiedEmailAddress(loggedInUser)).send();
                        // The age is computed twice: once sent as a string and once turned into a
                        // range. The birthday is formatted with the pattern "MMddyyyy".
                        Twine.demographicsMessage(context.getApplicationContext(), OPTIONAL_DELAY_TIME_IN_MILLIS).setAge(Integer.toString(UserUtil.getAge(loggedInUser))).setAgeRange(UserUtil.getAgeRange(UserUtil.getAge(loggedInUser))).setBirthday(UserUtil.getFormattedDateOfBirth(loggedInUser, "MMddyyyy")).setBirthYear(UserUtil.getBirthYear(loggedInUser)).setGender(UserUtil.getGenderCharacter(loggedInUser)).send();
                    }
                }
            }

        }
    }

}
