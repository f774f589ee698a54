/*
 * Builds the process-wide library when the application starts. It first sets up Firebase, then
 * creates storage, the URL helper, and the analytics, network, XMPP, cache, configuration, ads,
 * earning, store and contacts wrappers. All of these go into GartaBexApiImpl, and the wrappers
 * that need the finished API are then wired back to it. A logout listener runs the whole build
 * again, so the getters then return new instances.
 */
package com.gartabex.android;

import android.app.Application;

import com.gartabex.ads.AdsWrapper;
import com.gartabex.ads.EarningsWrapper;
import com.gartabex.android.ads.MoPubAdsWrapper;
import com.gartabex.android.analytics.NPAnalyticsWrapperImpl;
import com.gartabex.android.configuration.FirebaseConfigServiceImpl;
import com.gartabex.android.contacts.NativeContactsWrapper;
import com.gartabex.android.database.DatabaseImpl;
import com.gartabex.android.earning.AdMobEarning;
import com.gartabex.android.earning.AppOnboardEarning;
import com.gartabex.android.earning.TapjoyEarning;
import com.gartabex.android.groupmms.AndroidGroupMMSWrapper;
import com.gartabex.android.location.AndroidLocationWrapper;
import com.gartabex.android.multimedia.ImageLoaderWrapperImpl;
import com.gartabex.android.multimedia.MultiMediaDiskCacheServiceImpl;
import com.gartabex.android.mvno.AndroidMvnoWrapper;
import com.gartabex.android.network.AndroidNetworkMonitor;
import com.gartabex.android.network.IonNetwork;
import com.gartabex.android.network.NetworkStatusServiceImpl;
import com.gartabex.android.network.UrlHelperImpl;
import com.gartabex.android.notification.AlarmServiceImpl;
import com.gartabex.android.notification.NotificationHandler;
import com.gartabex.android.storage.StorageImpl;
import com.gartabex.android.store.GooglePlayStoreServiceWrapper;
import com.gartabex.android.util.AndroidDeviceConfiguration;
import com.gartabex.android.util.GeneralUtil;
import com.gartabex.android.voice.LinphoneCallStack;
import com.gartabex.android.xmpp.XmppWrapper;
import com.gartabex.network.UrlHelper;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.npi.impl.GartaBexApiImpl;
import com.gartabex.util.EntitlementUtil;
import com.google.firebase.FirebaseApp;
import com.gfycat.core.GfyCore;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the library (GartaBexApiImpl) with the Android wrappers, once per process.
 */
public class GartaBexApplication extends Application {

    /** Set to false by LinphoneCallStack when the SIP engine cannot load. */
    public static boolean isCallingEnabled = true;
    /**
     * Public process-wide statics that keep their defaults (null or false) until assigned,
     * independent of any one built API.
     */
    public static String advertisingId;
    public static boolean isLimitAdTrackingEnabled;
    public static String firebaseToken;

    /**
     * Replaced on each rebuild; the logout listener compares against it to tell the current build
     * from an old one.
     */
    private GartaBexAPI gartaBexAPI;
    private AdsWrapper adsWrapper;
    private UrlHelper urlHelper;

    @Override
    public void onCreate() {
        // Runs before buildApi because the Firebase configuration service created there depends on
        // the default FirebaseApp.
        super.onCreate();
        // The default FirebaseApp from the app's google-services values (res/values/firebase.xml), as
        // FirebaseInitProvider makes it where the manifest declares it; Remote Config needs it.
        FirebaseApp.initializeApp(this);
        buildApi();
    }

    /** Logging out destroys the library's services, so the next user gets a freshly built library. */
    private void buildApi() {
        // This one main-thread handler is shared by the XMPP, Firebase config and store wrappers
        // and by the API itself.
        ListenerRunnable uiHandler = new ListenerRunnable();
        // Created first because the entitlement switch, the URL environment and several wrappers
        // below all read from it.
        StorageImpl storage = new StorageImpl(this);
        // Entitlement checks can only be switched off in debug builds (DebugSettingsActivity).
        EntitlementUtil.enableChecks(!GeneralUtil.shouldOverrideDebug || storage.areEntitlementChecksEnabled());
        // The stored environment selects the server URLs. This one helper goes to the network,
        // XMPP, calling and API objects and to getUrlHelper callers.
        UrlHelperImpl urls = new UrlHelperImpl(storage.getEnvironment());
        urlHelper = urls;
        // The GIF picker (FindGifsActivity) reads its gfycats feeds from the server the setting names.
        GfyCore.init(urls.getGfycatApiUrl());
        // The same analytics instance reaches both the XMPP wrapper and the API.
        NPAnalyticsWrapperImpl analyticsWrapper = new NPAnalyticsWrapperImpl(this);
        IonNetwork network = new IonNetwork(this, storage, urlHelper);
        XmppWrapper xmppWrapper = new XmppWrapper(this, storage, analyticsWrapper, urlHelper, uiHandler);
        // Shared by the image loader and the API.
        MultiMediaDiskCacheServiceImpl diskCache = new MultiMediaDiskCacheServiceImpl(this, storage);
        FirebaseConfigServiceImpl firebaseConfig = new FirebaseConfigServiceImpl(this, uiHandler);
        // Kept in a field as well as passed to the API, so getAdsWrapper returns the very object
        // the API uses.
        adsWrapper = new MoPubAdsWrapper();
        List<EarningsWrapper> gameDemoWrappers = new ArrayList<>();
        // The same Tapjoy instance is both a separate API argument and the first entry of the game
        // demo list; AdMob comes second.
        TapjoyEarning tapjoyEarning = new TapjoyEarning();
        gameDemoWrappers.add(tapjoyEarning);
        gameDemoWrappers.add(new AdMobEarning());
        GooglePlayStoreServiceWrapper storeWrapper = new GooglePlayStoreServiceWrapper(this, uiHandler);

        NativeContactsWrapper contactsWrapper = new NativeContactsWrapper(this);
        // Arguments are positional, so their order must match the GartaBexImpl constructor;
        // xmppWrapper is passed again to the network monitor.
        gartaBexAPI = new GartaBexApiImpl(network, uiHandler, storage,
                contactsWrapper, xmppWrapper, new LinphoneCallStack(this, urlHelper),
                new DatabaseImpl(this), new ImageLoaderWrapperImpl(this, network, diskCache, storage),
                NotificationHandler.getInstance(this, null, storage),
                storeWrapper, new NetworkStatusServiceImpl(this),
                adsWrapper, new AndroidLocationWrapper(this), new AndroidDeviceConfiguration(this),
                analyticsWrapper, diskCache, tapjoyEarning, new AppOnboardEarning(), gameDemoWrappers,
                new AndroidNetworkMonitor(this, xmppWrapper), urlHelper, new AndroidMvnoWrapper(this),
                new AndroidGroupMMSWrapper(), firebaseConfig,
                new AlarmServiceImpl(this, storage, firebaseConfig));
        // These wrappers were built before the API they need, so the cycle is closed only now,
        // after construction.
        contactsWrapper.setContactsService(gartaBexAPI.getContactsService());
        xmppWrapper.setGartaBexAPI(gartaBexAPI);
        storeWrapper.setGartaBexApi(gartaBexAPI);
        // Captures this build's API, because the gartaBexAPI field is reassigned whenever buildApi
        // runs again.
        final GartaBexAPI built = gartaBexAPI;
        gartaBexAPI.getUserService().registerAuthenticationListener(new com.gartabex.user.AuthenticationListener() {
            @Override public void onLoginSuccess(com.gartabex.data.User user, boolean fresh, boolean migrated) { }
            @Override public void onLoginFailed(int errorCode, int httpStatusCode) { }
            @Override public void onRegistrationSuccess() { }
            @Override public void onRegistrationFailed(int errorCode, int httpStatusCode) { }
            @Override public void onLoggedOut(com.gartabex.data.User user, int reason) {
                // Only a logout from the current API rebuilds. A logout reported by an API that
                // was already replaced does nothing, so one build cannot be replaced twice through
                // stale listeners.
                if (gartaBexAPI == built) {
                    buildApi();
                }
            }
        });
    }

    /**
     * Returns whatever the latest build produced; objects that cached an earlier result keep their
     * old reference.
     */
    public GartaBexAPI getGartaBexAPI() {
        return gartaBexAPI;
    }

    public AdsWrapper getAdsWrapper() {
        return adsWrapper;
    }

    public UrlHelper getUrlHelper() {
        return urlHelper;
    }
}
