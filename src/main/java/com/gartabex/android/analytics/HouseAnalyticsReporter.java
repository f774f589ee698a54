/*
 * Builds the default set of in-house analytics attributes (session id, timestamp, app and device
 * details, user and persona ids, market, advertising id, version and MVNO status) from the package
 * manager, build constants, the user service and the app's advertising id. startAnalyticsService
 * has to run first: it stores the context, pulls the user, location and storage services from
 * GartaBexAPI, and loads or creates the persisted "sessionTime" value. getSessionId joins that
 * value with the advertising id. changedToBackgroundWithDelay clears the stored value so that the
 * next start creates a new session. The event-logging and most lifecycle callbacks have empty
 * bodies.
 */
package com.gartabex.android.analytics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.gartabex.analytics.NPAnalyticsReporter;
import com.gartabex.android.GartaBexApplication;
import com.gartabex.android.util.MvnoUtil;
import com.gartabex.android.util.PackageUtils;
import com.gartabex.location.LocationService;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.storage.StorageWrapper;
import com.gartabex.user.UserService;
import com.gartabex.util.Logger;
import com.gartabex.util.Util;

import java.util.HashMap;

/**
 * {@link NPAnalyticsReporter} implementation for in-house analytics.
 */
public class HouseAnalyticsReporter implements NPAnalyticsReporter , GartaBexAPI.StateChangeListener{
    private static final String TAG = HouseAnalyticsReporter.class.getName();
    /**
     * Seconds-since-epoch string taken from the stored "sessionTime" key. When it is null or
     * empty, getSessionId returns NULL_VALUE.
     */
    private String sessionTimestamp;
    private Context ctx;
    /**
     * Placeholder returned whenever a value cannot be determined: no session, no logged-in user, a
     * failed package lookup or an unknown market.
     */
    private static final String NULL_VALUE = "NULL";
    private UserService userService;
    private LocationService locationService;
    private String adId = NULL_VALUE;
    private GartaBexAPI gartaBexAPI;
    private StorageWrapper storageWrapper;

    @Override
    public void initAnalyticsService(Object context) {

    }

    @Override
    public void updateAnalyticsAttributes() {
        // getDefaultAttribs reads ctx, userService and gartaBexAPI, so it depends on
        // startAnalyticsService having set them.
        getDefaultAttribs();

    }

    @Override
    public void logAnalyticsEvent(String eventName, HashMap<String, String> event) {
    }

    @Override
    public void logAnalyticsEvent(String eventName, HashMap<String, String> event, boolean timed) {
    }

    @Override
    public void logAnalyticsEventObjects(String eventName, HashMap<String, Object> eventObject) {
    }

    @Override
    public void stopTimedEvent(String eventName) {

    }

    @Override
    public void changedToBackground() {

    }

    @Override
    public void changedToForeground() {

    }

    @Override
    public void changedToForegroundFromDelayed() {

    }

    @Override
    public void changedToBackgroundWithDelay() {
        if (storageWrapper != null) {
            // The stored timestamp is blanked so the next startAnalyticsService generates a fresh
            // one. The in-memory field keeps the stored value, so events sent in the meantime
            // still carry the old session id. If storage was already empty, the field becomes
            // empty and the session id falls back to NULL_VALUE.
            String sessionTimeStamp = storageWrapper.getStringValue("sessionTime");
            if (!Util.isEmpty(sessionTimeStamp)) {
                storageWrapper.saveStringValue("sessionTime", "");
            }
            this.sessionTimestamp = sessionTimeStamp;
        }
    }


    @Override
    public void startAnalyticsService(Object context) {
        // The context must be a GartaBexApplication; any other Context fails the cast below.
        this.ctx = (Context) context;
        // With a null context, every service field stays null and sessionTimestamp is never set.
        if(ctx != null) {
            gartaBexAPI = ((GartaBexApplication) context).getGartaBexAPI();
            if(gartaBexAPI != null)
            {
                userService = gartaBexAPI.getUserService();
                locationService = gartaBexAPI.getLocationService();
                storageWrapper = gartaBexAPI.getStorage();
                if (storageWrapper != null) {
                    // An existing stored value is reused, so repeated starts keep the same
                    // session. Only an empty value creates a new one: for example, 1700000000123
                    // ms / 1000 gives "1700000000".
                    String sessionTime = storageWrapper.getStringValue("sessionTime");
                    if (Util.isEmpty(sessionTime)) {
                        sessionTime = Long.toString(System.currentTimeMillis() / 1000);
                        storageWrapper.saveStringValue("sessionTime", sessionTime);
                    }
                    this.sessionTimestamp = sessionTime;
                }
            }
        }
    }

    @Override
    public void stopAnalyticsService() {

    }

    /**
     * Calculate the default set of analytics attributes.
     *
     * @return {@link HashMap}
     */
    private HashMap<String, String> getDefaultAttribs() {
        HashMap<String, String> map = new HashMap<String, String>();
        // Whole seconds, matching the unit of sessionTimestamp.
        long mTime = System.currentTimeMillis() / 1000L;
        String appID = PackageUtils.getPackageName(ctx);
        String versionName = getVersionName();
        String osVersion = "Android " + Build.VERSION.RELEASE;
        // Manufacturer and model are concatenated with no separator, so "Acme" and "X1" become
        // "AcmeX1".
        String deviceName = Build.MANUFACTURER + Build.MODEL;
        String platform = getPlatform();
        String userId = getUserId();
        String personaId = getPersonaId();
        // This may be null. getSessionId handles that case, and HashMap accepts the null under
        // "advertisingid".
        String advId = GartaBexApplication.advertisingId;
        String sessionId = getSessionId(advId);
        String versionNumber = getVersionNumber();
        String mvnoStatus = MvnoUtil.getAnalyticsMvnoStatusString(ctx, gartaBexAPI);
        map.put("sessionid", sessionId);
        map.put("ctmstp", Long.toString(mTime));
        map.put("appid", appID);
        map.put("ver", versionName);
        map.put("userid", userId);
        map.put("personaid", personaId);
        map.put("platform", platform);
        map.put("devos", osVersion);
        map.put("devmodel", deviceName);
        map.put("advertisingid", advId);
        map.put("fullver", versionNumber);
        map.put("mvnostatus", mvnoStatus);
       return map ;
    }


    /**
     * Generate the "SessionID" for analytics events.
     *
     * @return {@link String}
     */
    private String getSessionId(String advertisingID) {
        // Both parts are required. Advertising id "abc" with timestamp "1700000000" gives
        // "abc-1700000000", while a null id or an empty timestamp leaves NULL_VALUE.
        String sessionId = NULL_VALUE;
        if(!Util.isEmpty(sessionTimestamp)) {
            if (advertisingID != null) {
                sessionId = advertisingID + "-" + sessionTimestamp;
            }
        }
        Logger.debug(TAG, "sessionid: " + (sessionId));
        return sessionId;
    }

    /**
     * Calculate the "versionName" based on current application version.
     *
     * @return {@link String}
     */
    private String getVersionName() {
        // Any failure of the package lookup is logged and NULL_VALUE is returned.
        String versionName = NULL_VALUE;
        try {
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            versionName = pInfo.versionName;
        } catch (Exception exception) {
            Logger.error(TAG, exception);
        }
        return versionName;
    }


    /**
     * Calculate the "VersionNumber" based on current application version.
     * @return the version code, followed by "_" and the derived APK id when present
     */
    private String getVersionNumber() {
        // Stays 0 if the package lookup throws.
        int versionCode = 0;
        try {
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            versionCode = pInfo.versionCode;
        } catch (Exception exception) {
            Logger.error(TAG, exception);
        }

        // Bundle.getInt returns 0 when the key is absent. If the application has no meta-data
        // bundle, the resulting exception is logged and the value stays 0.
        int derivedAPKID = 0;
        try {
            derivedAPKID =  ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_META_DATA).applicationInfo.metaData
                    .getInt("com.android.vending.derived.apk.id");
        } catch (Exception exception) {
            Logger.error(TAG, exception);
        }

        // A version code of 120 with derived id 3 gives "120_3". A derived id of 0 or less gives
        // just "120".
        String versionNumber = String.valueOf(versionCode);
        if (derivedAPKID > 0) {
            versionNumber += "_" + String.valueOf(derivedAPKID);
        }

        return versionNumber;
    }

    /**
     * Retrieve the "UserID" from {@link UserService} if available.
     *
     * @return String - or if unavailable {@link com.gartabex.android.analytics.HouseAnalyticsReporter#NULL_VALUE}
     */
    public String getUserId() {
        // Stays NULL_VALUE unless the user service exists and reports a logged-in user.
        String userId = NULL_VALUE;
        if(userService != null) {
            if (userService.isLoggedIn()) {
                userId = userService.getLoggedInUser().getUserId();
            }
        }
        Logger.debug(TAG,"userid = "+ userId);
        return userId;
    }

    private String getPersonaId() {
        String personaId = NULL_VALUE;
        if(userService != null) {
            if (userService.isLoggedIn()) {
                // Reads the id of the logged-in user's current persona. The same login checks as
                // getUserId apply.
                personaId = userService.getLoggedInUser().getCurrentPersona().getId();
            }
        }
        Logger.debug(TAG,"personaid = "+ personaId);
        return personaId;
    }

    /**
     * Retrieve the "Platform" the application came from.
     *
     * @return String - or {@link com.gartabex.android.analytics.HouseAnalyticsReporter.AndroidMarket#GOOGLEPLAY}
     */
    public String getPlatform() {
    	// Without a meta-data bundle the market defaults to GOOGLEPLAY.
    	Bundle data = getMetaData();
    	AndroidMarket market = AndroidMarket.GOOGLEPLAY;
    	
    	if (data != null) {
    		try {
    			// A missing or unrecognised "market" entry makes findByParamValue throw. In that
    			// case NULL_VALUE is returned instead of the GOOGLEPLAY default.
    			market = AndroidMarket.findByParamValue(data.getString("market"));
    		} catch (Exception exception) {
                return NULL_VALUE;
    		}
    	}
    	// The enum does not override toString, so this yields the constant name (for example
    	// "AMAZON"), not the lower-case param value "amazon".
    	return market.toString();
    }
    
    /**
     * Retrieve the meta data from the android manifest file.
     * 
     * @return Bundle
     */
    private Bundle getMetaData() {
    	// Returns null when the lookup fails or the application declares no meta-data.
    	Bundle bundle = null;
    	try {
            bundle = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (Exception exception) {
        	Logger.error(TAG, exception);
        }
    	return bundle;
    }

    /**
     * Enumeration for the supported market places.
     */
    private enum AndroidMarket {
        /**
         * Each constant pairs with the manifest "market" value it matches.
         */
        GOOGLEPLAY("GooglePlay"),
        AMAZON("amazon"),
        KINDLE("kindle"),
        LOWEND("LowEnd");

        private final String market;

        AndroidMarket(String market) {
            this.market = market;
        }

        public String getParamValue() {
            return market;
        }

        /**
         * Get the enum representation of the param value.
         *
         * @param paramValue
         * @return AndroidMarket
         * @throws IllegalArgumentException if the param value is null or empty or there is no corresponding enum value
         */
        public static AndroidMarket findByParamValue(String paramValue) throws IllegalArgumentException {
            // Matching uses equals, so it is case-sensitive: "Amazon" matches nothing. A null
            // paramValue also matches nothing and reaches the throw.
            for(AndroidMarket androidMarket: AndroidMarket.values()) {
                if(androidMarket.getParamValue().equals(paramValue)) {
                    return androidMarket;
                }
            }
            throw new IllegalArgumentException("Android market " + paramValue + " is not supported!");
        }
    }
}
