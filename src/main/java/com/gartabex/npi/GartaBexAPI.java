/*
 * Declares the library's central interface. It offers a getter for each service, covering storage,
 * messaging, contacts, user, calling, billing, ads, media, location, invites, database and
 * notifications. It also offers an execute method taking a Runnable and two listener registries,
 * one for foreground and background changes and one for network connection changes. The app
 * reports these events through changedToForeground, changedToBackground, networkConnected and
 * networkDisconnected. Because it extends Destroyable, destroy tears the whole API down.
 */
package com.gartabex.npi;

import com.gartabex.ads.AdsService;
import com.gartabex.ads.EarningsWrapper;
import com.gartabex.analytics.NPAnalyticsManager;
import com.gartabex.billing.CodeRedemptionService;
import com.gartabex.billing.StickerStoreService;
import com.gartabex.billing.StoreService;
import com.gartabex.configuration.DeviceConfiguration;
import com.gartabex.configuration.FirebaseConfigService;
import com.gartabex.configuration.TptnService;
import com.gartabex.contacts.ContactsService;
import com.gartabex.contacts.InviteService;
import com.gartabex.database.DatabaseWrapper;
import com.gartabex.groupmms.GroupMMSWrapper;
import com.gartabex.location.LocationService;
import com.gartabex.messaging.MessageService;
import com.gartabex.multimedia.EmojitoneService;
import com.gartabex.multimedia.ImageLoaderService;
import com.gartabex.multimedia.MultiMediaDiskCacheService;
import com.gartabex.mvno.MvnoService;
import com.gartabex.network.NetworkMonitor;
import com.gartabex.network.NetworkService;
import com.gartabex.network.UrlHelper;
import com.gartabex.notification.AlarmServiceWrapper;
import com.gartabex.notification.NotificationHandlerWrapper;
import com.gartabex.storage.StorageWrapper;
import com.gartabex.user.BlockingService;
import com.gartabex.user.UserService;
import com.gartabex.user.VerificationService;
import com.gartabex.voice.CallingService;

/**
 * Entry point of the library: gives access to its services and tracks the app's state.
 */
public interface GartaBexAPI extends Destroyable {

    /** Told when the app moves between foreground and background. */
    interface StateChangeListener {
        /**
         * NotificationHandlerWrapper implements this interface, so state changes reach the
         * notification layer through these four callbacks.
         */
        void changedToForeground();

        void changedToBackground();

        /**
         * A separate callback from changedToBackground, for a background change that comes with a
         * delay.
         */
        void changedToBackgroundWithDelay();

        /**
         * The counterpart of changedToBackgroundWithDelay, for returning to the foreground after a
         * delayed background change.
         */
        void changedToForegroundFromDelayed();
    }

    /** Told when the device's network connection comes and goes. */
    interface NetworkConnectionListener {
        void networkConnected();

        void networkDisconnected();
    }

    /**
     * Takes a Runnable. The interface does not say on which thread or when it runs.
     */
    void execute(Runnable runnable);

    StorageWrapper getStorage();

    MessageService getMessageService();

    ContactsService getContactsService();

    UserService getUserService();

    ImageLoaderService getImageLoaderService();

    TptnService getTptnService();

    CallingService getCallingService();

    NotificationHandlerWrapper getNotificationHandler();

    /**
     * Only adding is declared for state listeners, while network listeners have both add and
     * remove, so a state listener cannot be removed through this interface.
     */
    void addStateChangeListener(StateChangeListener listener);

    /**
     * API-level report of a background change, separate from the StateChangeListener callback of
     * the same name.
     */
    void changedToBackground();

    void changedToForeground();

    /**
     * Reports the current foreground state as a boolean.
     */
    boolean isOnForeground();

    DeviceConfiguration getDeviceConfiguration();

    void addNetworkConnectionListener(NetworkConnectionListener listener);

    void removeNetworkConnectionListener(NetworkConnectionListener listener);

    /**
     * API-level report of a new connection, with the same name as the NetworkConnectionListener
     * callback.
     */
    void networkConnected();

    void networkDisconnected();

    NetworkService getNetworkService();

    NPAnalyticsManager getNpAnalyticsManager();

    MultiMediaDiskCacheService getCaching();

    NetworkMonitor getNetworkMonitor();

    /**
     * Takes a UrlHelper.Environments value to choose which server the services call.
     */
    void setServerEndpoint(UrlHelper.Environments environment);

    StickerStoreService getStickerStoreService();

    /**
     * This and getGameDemoService return the same EarningsWrapper type, so the two are told apart
     * only by which getter returned them.
     */
    EarningsWrapper getOfferwallService();

    EarningsWrapper getGameDemoService();

    MvnoService getMvnoService();

    AdsService getAdsService();

    VerificationService getVerificationService();

    LocationService getLocationService();

    InviteService getInviteService();

    StoreService getStoreService();

    CodeRedemptionService getCodeRedemptionService();

    EmojitoneService getEmojitonesService();

    GroupMMSWrapper getGroupMMSWrapper();

    DatabaseWrapper getDatabaseWrapper();

    FirebaseConfigService getFirebaseConfigService();

    AlarmServiceWrapper getAlarmService();

    BlockingService getBlockingService();

    /**
     * Returns Object, so callers must cast the result to the type they expect.
     */
    Object getLocation();
}
