package com.gartabex.npi.impl;

import com.gartabex.ads.AdsService;
import com.gartabex.ads.AdsWrapper;
import com.gartabex.ads.EarningsWrapper;
import com.gartabex.ads.impl.AdsServiceImpl;
import com.gartabex.analytics.NPAnalyticsManager;
import com.gartabex.analytics.NPAnalyticsWrapper;
import com.gartabex.analytics.impl.NPAnalyticsManagerImpl;
import com.gartabex.billing.CodeRedemptionService;
import com.gartabex.billing.StickerStoreService;
import com.gartabex.billing.StoreService;
import com.gartabex.billing.StoreServiceWrapper;
import com.gartabex.billing.impl.CodeRedemptionServiceImpl;
import com.gartabex.billing.impl.StickerStoreServiceImpl;
import com.gartabex.billing.impl.StoreServiceImpl;
import com.gartabex.configuration.DeviceConfiguration;
import com.gartabex.configuration.FirebaseConfigService;
import com.gartabex.configuration.TptnService;
import com.gartabex.configuration.impl.TptnServiceImpl;
import com.gartabex.contacts.ContactsService;
import com.gartabex.contacts.ContactsWrapper;
import com.gartabex.contacts.InviteService;
import com.gartabex.contacts.impl.ContactsServiceImpl;
import com.gartabex.contacts.impl.InviteServiceImpl;
import com.gartabex.database.DatabaseWrapper;
import com.gartabex.database.models.DomainOverrides;
import com.gartabex.groupmms.GroupMMSWrapper;
import com.gartabex.location.LocationService;
import com.gartabex.location.LocationWrapper;
import com.gartabex.location.impl.LocationServiceImpl;
import com.gartabex.messaging.MessageService;
import com.gartabex.messaging.MessageWrapper;
import com.gartabex.messaging.impl.MessageServiceImpl;
import com.gartabex.multimedia.EmojitoneService;
import com.gartabex.multimedia.ImageLoaderService;
import com.gartabex.multimedia.ImageLoaderWrapper;
import com.gartabex.multimedia.MultiMediaDiskCacheService;
import com.gartabex.multimedia.impl.EmojitoneServiceImpl;
import com.gartabex.multimedia.impl.ImageLoaderServiceImpl;
import com.gartabex.mvno.MvnoService;
import com.gartabex.mvno.MvnoWrapper;
import com.gartabex.mvno.impl.MvnoServiceImpl;
import com.gartabex.network.NetworkMonitor;
import com.gartabex.network.NetworkService;
import com.gartabex.network.NetworkStatusService;
import com.gartabex.network.NetworkWrapper;
import com.gartabex.network.UrlHelper;
import com.gartabex.network.impl.NetworkServiceImpl;
import com.gartabex.notification.AlarmServiceWrapper;
import com.gartabex.notification.NotificationHandlerWrapper;
import com.gartabex.npi.Destroyable;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.npi.UIHandler;
import com.gartabex.storage.StorageWrapper;
import com.gartabex.user.BlockingService;
import com.gartabex.user.UserService;
import com.gartabex.user.VerificationService;
import com.gartabex.user.impl.BlockingServiceImpl;
import com.gartabex.user.impl.UserServiceImpl;
import com.gartabex.user.impl.VerificationServiceImpl;
import com.gartabex.util.Logger;
import com.gartabex.voice.CallStackWrapper;
import com.gartabex.voice.CallingService;
import com.gartabex.voice.impl.CallingServiceImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * This is the implementation of the @GartaBexAPI and is used to house a series
 * of services that are availible in the library.
 */
public class GartaBexApiImpl implements GartaBexAPI {

    private static final String TAG = GartaBexAPI.class.getSimpleName();

    /**
     * Every access to this list synchronizes on the list itself.
     */
    private final List<StateChangeListener> stateChangeListeners = new ArrayList<StateChangeListener>();

    /**
     * Iterating a synchronizedList still needs a manual lock on the list. The synchronized blocks
     * below use that same monitor.
     */
    private List<NetworkConnectionListener> networkConnectionListeners = Collections.synchronizedList(new ArrayList<NetworkConnectionListener>());

    /**
     * The delay, in milliseconds, between going to the background and the delayed background
     * callback.
     */
    public static final long STATE_CHANGE_TIMEOUT = 5000L;

    private MessageService messageService;

    private ContactsService contactsService;

    private NetworkService networkService;

    private TptnService tptnService;

    private StorageWrapper storage;

    private UserService userService;

    private ImageLoaderService imageLoaderService;

    private NetworkStatusService networkStatusService;

    private ExecutorService threadPoolExecutor;

    private CallingService callingService;

    private NotificationHandlerWrapper notificationHandler;

    private UIHandler uiHandler;

    /**
     * Tasks on this timer are cancelled, but the Timer itself never is, so one timer thread serves
     * the whole life of the instance.
     */
    private final Timer stateChangeTimer = new Timer();
    private TimerTask stateChangeTimerTask = null;

    private LocationService locationService;

    private InviteService inviteService;

    private boolean isOnForeground = false;

    private DeviceConfiguration deviceConfiguration;

    private AdsService adsService;

    /**
     * This field is static and shared by every instance. It is set once, under the guard in the
     * constructor.
     */
    private static NPAnalyticsManager npAnalyticsManager;

    private StickerStoreServiceImpl stickerStoreService;

    private StoreService storeService;

    private VerificationServiceImpl verificationService;

    private MultiMediaDiskCacheService multiMediaDiskCacheService;

    private EmojitoneService emojitoneService;

    private EarningsWrapper tapjoyEarningsWrapper;

    private EarningsWrapper appOnboardEarningsWrapper;

    private UrlHelper urlHelper;

    private MvnoService mvnoService;

    /**
     * This flag is never reset, so analytics is set up only once per class load.
     */
    private static boolean haveAnalyticsBeenInitialized = false;

    private NetworkMonitor networkMonitor;

    private static NPAnalyticsWrapper npAnalyticsWrapper;

    private CodeRedemptionServiceImpl codeRedemption;

    private GroupMMSWrapper groupMMSWrapper;

    private DatabaseWrapper databaseWrapper;

    private FirebaseConfigService firebaseConfigService;

    private AlarmServiceWrapper alarmServiceWrapper;

    private BlockingServiceImpl blockingService;

    private final List<Destroyable> destroyables = new ArrayList<Destroyable>();

    /**
     * Initializes a new @GartaBexApiImpl using the default no param constructor.
     */
    private GartaBexApiImpl() {

    }

    /**
     * Instantiates a new @GartaBexApiImpl with all the needed library wrappers.
     *
     * @param networkWrapper an instance of the @NetworkWrapper
     * @param uiHandler an instance of the @UIHandler
     * @param storage an instance of the @StorageWrapper
     * @param contactsWrapper an instance of the @ContactsWrapper
     * @param messageWrapper an instance of the @MessageWrapper
     * @param callStackWrapper an instance of the @CallStackWrapper
     * @param databaseWrapper an instance of the @DatabaseWrapper
     * @param imageLoaderWrapper an instance of the @ImageLoaderWrapper
     * @param notificationHandlerWrapper an instance of the @NotificationHandlerWrapper
     * @param storeServiceWrapper an instance of the @StoreServiceWrapper
     * @param networkStatusService an instance of the @NetworkStatusService
     * @param adsWrapper an instance of the @AdsWrapper
     * @param locationWrapper an instance of the @LocationWrapper
     * @param npAnalyticsWrapper an instance of the @NPAnaliticsWrapper
     * @param multiMediaDiskCacheService an instance of the @MultiMediaDiskCacheService
     * @param tapjoyEarningsWrapper an instance of the @EarningsWrapper
     * @param appOnboardEarningsWrapper an instance of the @EarningsWrapper
     * @param networkMonitor an instance of the @NetworkMonitor
     * @param urlHelper an instance of the @UrlHelper
     * @param mvnoWrapper an instance of the @MvnoWrapper
     * @param groupMMSWrapper an instance of the @groupMMSWrapper
     */
    public GartaBexApiImpl(final NetworkWrapper networkWrapper,
                           final UIHandler uiHandler, final StorageWrapper storage,
                           final ContactsWrapper contactsWrapper, final MessageWrapper messageWrapper,
                           final CallStackWrapper callStackWrapper, final DatabaseWrapper databaseWrapper,
                           final ImageLoaderWrapper imageLoaderWrapper,
                           final NotificationHandlerWrapper notificationHandlerWrapper,
                           final StoreServiceWrapper storeServiceWrapper,
                           final NetworkStatusService networkStatusService,
                           final AdsWrapper adsWrapper,
                           final LocationWrapper locationWrapper,
                           final DeviceConfiguration deviceConfiguration,
                           final NPAnalyticsWrapper npAnalyticsWrapper,
                           final MultiMediaDiskCacheService multiMediaDiskCacheService,
                           final EarningsWrapper tapjoyEarningsWrapper,
                           final EarningsWrapper appOnboardEarningsWrapper,
                           final List<EarningsWrapper> gameDemoWrapperList,
                           final NetworkMonitor networkMonitor,
                           final UrlHelper urlHelper,
                           final MvnoWrapper mvnoWrapper,
                           final GroupMMSWrapper groupMMSWrapper,
                           final FirebaseConfigService firebaseConfigService,
                           final AlarmServiceWrapper alarmServiceWrapper) {

        // The analytics manager and wrapper are static and are set only by the first instance ever
        // built. Later constructions keep the first wrapper in the static field, but their own
        // npAnalyticsWrapper argument is still passed on to setupServices.
        if (!haveAnalyticsBeenInitialized) {
            GartaBexApiImpl.npAnalyticsWrapper = npAnalyticsWrapper;
            npAnalyticsManager = new NPAnalyticsManagerImpl(databaseWrapper,
                    npAnalyticsWrapper, urlHelper);
            haveAnalyticsBeenInitialized = true;
        }

        setupServices(networkWrapper, uiHandler, storage, contactsWrapper,
                       messageWrapper, callStackWrapper, databaseWrapper, imageLoaderWrapper,
                       notificationHandlerWrapper, storeServiceWrapper, networkStatusService,
                       adsWrapper, locationWrapper, npAnalyticsWrapper, multiMediaDiskCacheService,
                       tapjoyEarningsWrapper, appOnboardEarningsWrapper, gameDemoWrapperList,
                       networkMonitor, urlHelper, mvnoWrapper, groupMMSWrapper,
                       firebaseConfigService, alarmServiceWrapper, deviceConfiguration);
    }

    /**
     * Sets up all the needed services. An example of this is the @UserService, @ContactService, and
     * the @MessageService.
     *
     * @param networkWrapper an instance of the @NetworkWrapper
     * @param uiHandler an instance of the @UIHandler
     * @param storage an instance of the @StorageWrapper
     * @param contactsWrapper an instance of the @ContactsWrapper
     * @param messageWrapper an instance of the @MessageWrapper
     * @param callStackWrapper an instance of the @CallStackWrapper
     * @param databaseWrapper an instance of the @DatabaseWrapper
     * @param imageLoaderWrapper an instance of the @ImageLoaderWrapper
     * @param notificationHandlerWrapper an instance of the @NotificationHandlerWrapper
     * @param storeServiceWrapper an instance of the @StoreServiceWrapper
     * @param networkStatusService an instance of the @NetworkStatusService
     * @param adsWrapper an instance of the @AdsWrapper
     * @param locationWrapper an instance of the @LocationWrapper
     * @param npAnalyticsWrapper an instance of the @NPAnaliticsWrapper
     * @param multiMediaDiskCacheService an instance of the @MultiMediaDiskCacheService
     * @param tapjoyEarningsWrapper an instance of the @EarningsWrapper
     * @param networkMonitor an instance of the @NetworkMonitor
     * @param urlHelper an instance of the @UrlHelper
     * @param mvnoWrapper an instance of the @MvnoWrapper
     * @param groupMMSWrapper an instance of the @groupMMSWrapper
     */
    private void setupServices(final NetworkWrapper networkWrapper, final UIHandler uiHandler,
                               final StorageWrapper storage, final ContactsWrapper contactsWrapper,
                               final MessageWrapper messageWrapper,
                               final CallStackWrapper callStackWrapper,
                               final DatabaseWrapper databaseWrapper,
                               final ImageLoaderWrapper imageLoaderWrapper,
                               final NotificationHandlerWrapper notificationHandlerWrapper,
                               final StoreServiceWrapper storeServiceWrapper,
                               final NetworkStatusService networkStatusService,
                               final AdsWrapper adsWrapper, final LocationWrapper locationWrapper,
                               final NPAnalyticsWrapper npAnalyticsWrapper,
                               final MultiMediaDiskCacheService multiMediaDiskCacheService,
                               final EarningsWrapper tapjoyEarningsWrapper,
                               final EarningsWrapper appOnboardEarningsWrapper,
                               final List<EarningsWrapper> gameDemoServiceWrapper,
                               final NetworkMonitor networkMonitor,
                               final UrlHelper urlHelper,
                               final MvnoWrapper mvnoWrapper,
                               final GroupMMSWrapper groupMMSWrapper,
                               final FirebaseConfigService firebaseConfigService,
                               final AlarmServiceWrapper alarmServiceWrapper,
                               final DeviceConfiguration deviceConfiguration) {

        // The network service is built first because almost every later service takes it. It also
        // needs the static analytics manager, so the constructor must set that manager before
        // calling setupServices.
        networkService = new NetworkServiceImpl(networkWrapper, storage, urlHelper,
                npAnalyticsManager);
        // This runs on every construction, so the shared analytics manager is handed each new
        // instance's network wrapper.
        npAnalyticsManager.setNetworkWrapper(networkWrapper);
        this.storage = storage;
        this.urlHelper = urlHelper;
        this.networkMonitor = networkMonitor;
        this.tapjoyEarningsWrapper = tapjoyEarningsWrapper;
        this.appOnboardEarningsWrapper = appOnboardEarningsWrapper;
        this.groupMMSWrapper = groupMMSWrapper;
        this.databaseWrapper = databaseWrapper;
        this.alarmServiceWrapper = alarmServiceWrapper;
        this.deviceConfiguration = deviceConfiguration;

        storage.registerStorageListener(messageWrapper);
        storage.registerStorageListener(imageLoaderWrapper);

        // One pool of 4 threads is shared by most services created below. When more than 4 tasks
        // are running, further tasks wait in its queue.
        threadPoolExecutor = Executors.newFixedThreadPool(4);
        // the shared analytics wrapper (set on first construction) gets the executor
        GartaBexApiImpl.npAnalyticsWrapper.setExecutorService(threadPoolExecutor);

        // This must come before the notification handler registration, which needs the image
        // loader.
        imageLoaderService = new ImageLoaderServiceImpl(imageLoaderWrapper, uiHandler, urlHelper);

        this.uiHandler = uiHandler;

        notificationHandler = notificationHandlerWrapper;
        notificationHandler.registerImageLoader(imageLoaderService);

        // The blocking service is created before the user, calling and message services because
        // they take it in their constructors.
        blockingService = new BlockingServiceImpl(networkService, urlHelper, uiHandler);

        // The MVNO and user services depend on each other. MVNO is built first without the user
        // service, and the link is closed by setUserService below.
        mvnoService = new MvnoServiceImpl(npAnalyticsManager, storage, uiHandler, networkService,
                urlHelper, mvnoWrapper);

        // The user service receives this instance while it is only partly built. Fields assigned
        // further down, such as messageService or firebaseConfigService, are still null at this
        // point.
        userService = new UserServiceImpl(this,
                networkService, storage, uiHandler, threadPoolExecutor, imageLoaderService,
                notificationHandler, urlHelper, mvnoService, npAnalyticsManager, blockingService);

        mvnoService.setUserService(userService);

        // The contacts, TPTN, calling and message services are built in this order because each
        // one takes the services created before it.
        contactsService = new ContactsServiceImpl(contactsWrapper, messageWrapper,
                networkService, databaseWrapper, storage, threadPoolExecutor, userService,
                uiHandler, firebaseConfigService, urlHelper);

        tptnService = new TptnServiceImpl(networkService, userService, storage,
                firebaseConfigService, threadPoolExecutor, uiHandler, npAnalyticsManager);

        callingService = new CallingServiceImpl(databaseWrapper, userService, contactsService,
                networkService, tptnService, storage, threadPoolExecutor, urlHelper,
                notificationHandler, blockingService);

        messageService = new MessageServiceImpl(storage, databaseWrapper, networkService,
                userService, contactsService, tptnService, messageWrapper,
                threadPoolExecutor, uiHandler, imageLoaderService, urlHelper,
                notificationHandler, networkMonitor, npAnalyticsManager, groupMMSWrapper,
                blockingService);

        inviteService = new InviteServiceImpl(userService, networkService, tptnService, storage,
                npAnalyticsWrapper, threadPoolExecutor);

        this.networkStatusService = networkStatusService;

        storeService = new StoreServiceImpl(npAnalyticsManager, userService, networkService,
                storeServiceWrapper, storage, threadPoolExecutor, uiHandler, deviceConfiguration,
                firebaseConfigService);

        verificationService = new VerificationServiceImpl(userService, networkService,
                threadPoolExecutor, urlHelper);

        emojitoneService = new EmojitoneServiceImpl(threadPoolExecutor, storage, networkService,
                urlHelper);

        // This cast holds only because storeService is always built as StoreServiceImpl just
        // above. The same goes for the other implementation casts in this method.
        userService.registerAuthenticationListener((StoreServiceImpl) storeService);

        if (callingService != null) {
            userService.registerAuthenticationListener((CallingServiceImpl) callingService);
        }

        ((UserServiceImpl) userService).setMessageService(messageService);
        ((UserServiceImpl) userService).setContactsService(contactsService);
        ((UserServiceImpl) userService).setCallingService(callingService);

        // The location service has to exist before the ads service, which takes it.
        locationService = new LocationServiceImpl(locationWrapper, uiHandler, threadPoolExecutor);

        adsService = new AdsServiceImpl(adsWrapper, uiHandler, firebaseConfigService,
                storage, userService, locationService, tapjoyEarningsWrapper,
                appOnboardEarningsWrapper, gameDemoServiceWrapper);

        ((NetworkServiceImpl) networkService).setUserService(userService);

        // The listener list keeps this registration order, and the background and foreground
        // notifications call listeners in the same order. A listener that is already in the list
        // is not added again.
        addStateChangeListener((StateChangeListener) messageService);
        if (callingService != null) {
            addStateChangeListener((StateChangeListener) callingService);
        }
        addStateChangeListener((StateChangeListener) adsService);
        addStateChangeListener(notificationHandler);
        addStateChangeListener(userService);
        // This registers the wrapper passed to this construction, not the static wrapper kept from
        // the first instance.
        addStateChangeListener(npAnalyticsWrapper);
        addStateChangeListener(mvnoService);
        addStateChangeListener(contactsService);

        addNetworkConnectionListener((MessageServiceImpl) messageService);
        addNetworkConnectionListener(networkService);
        if (callingService != null) {
            addNetworkConnectionListener((CallingServiceImpl) callingService);
        }

        // The sticker store is created after the store service because it takes it.
        stickerStoreService = new StickerStoreServiceImpl(userService, storage, networkService,
                storeService, threadPoolExecutor, uiHandler, multiMediaDiskCacheService);

        messageService.addNotificationListener(notificationHandler.getNotificationListener());

        this.multiMediaDiskCacheService = multiMediaDiskCacheService;

        messageService.addNotificationListener(notificationHandler.getNotificationListener());

        codeRedemption = new CodeRedemptionServiceImpl(networkService, mvnoService, userService,
                storage, urlHelper);

        this.firebaseConfigService = firebaseConfigService;

        // everything registered here is destroyed in destroy()
        destroyables.add(imageLoaderService);
        // destroy() works through this list in the order it is built: services first, then the
        // wrappers they use, with the network service and network wrapper near the end. Null
        // entries are allowed here because destroy() skips them.
        destroyables.add(firebaseConfigService);
        destroyables.add(contactsService);
        destroyables.add(tptnService);
        if (callingService != null) destroyables.add(callingService);
        destroyables.add(messageService);
        destroyables.add(inviteService);
        destroyables.add(storeService);
        destroyables.add(verificationService);
        destroyables.add(locationService);
        destroyables.add(adsService);
        destroyables.add(stickerStoreService);
        destroyables.add(storage);
        destroyables.add(databaseWrapper);
        destroyables.add(contactsWrapper);
        destroyables.add(messageWrapper);
        destroyables.add(callStackWrapper);
        destroyables.add(imageLoaderWrapper);
        destroyables.add(notificationHandler);
        destroyables.add(storeServiceWrapper);
        destroyables.add(networkStatusService);
        destroyables.add(adsWrapper);
        destroyables.add(locationWrapper);
        destroyables.add(multiMediaDiskCacheService);
        destroyables.add(networkService);
        destroyables.add(networkWrapper);
        // If the game demo list is null or empty, nothing is added for it.
        if (gameDemoServiceWrapper != null && gameDemoServiceWrapper.size() > 0) {
            for (EarningsWrapper earningsWrapper : gameDemoServiceWrapper) {
                destroyables.add(earningsWrapper);
            }
        }
        destroyables.add(groupMMSWrapper);
        destroyables.add(alarmServiceWrapper);

        // restore the previously logged in user, if any
        ((UserServiceImpl) userService).restoreLoggedInUser();
    }

    /**
     * Resets the services and allows for new initializations.
     */
    public void destroy() {
        // cancel any pending timer
        if (stateChangeTimerTask != null) {
            // Only a pending delayed-background task is cancelled. purge() drops cancelled tasks
            // from the timer's queue, and the Timer itself stays alive.
            stateChangeTimerTask.cancel();
            stateChangeTimerTask = null;
            stateChangeTimer.purge();
        }

        // removes the listeners
        removeNetworkConnectionListener((MessageServiceImpl) messageService);
        // These listeners are removed before the destroy loop, so network events no longer reach
        // services that are being destroyed.
        removeNetworkConnectionListener(networkService);
        if (callingService != null) {
            removeNetworkConnectionListener((CallingServiceImpl) callingService);
        }

        //destroy any services, wrappers, handlers
        synchronized (destroyables) {
            // Iteration holds the lock on the destroyables list. The list is cleared afterwards,
            // so a second call to destroy() destroys nothing more.
            for (Destroyable destroyable : destroyables) {
                if (destroyable != null) {
                    Logger.debug("DESTROY", destroyable.getClass().getName());
                    destroyable.destroy();
                }
            }
            destroyables.clear();
        }
        // stop the thread pool executor
        threadPoolExecutor.shutdown();
        try {
            // Running tasks get at most 300 ms to finish. After that, shutdownNow interrupts them
            // and any queued tasks are dropped.
            if (!threadPoolExecutor.awaitTermination(300, TimeUnit.MILLISECONDS)) {
                // if we timeout quickly, then we terminate the tasks here.
                threadPoolExecutor.shutdownNow();
            }
            // A fresh 4-thread pool replaces the shut-down one, so execute() keeps accepting work
            // after destroy().
            threadPoolExecutor = Executors.newFixedThreadPool(4);
        } catch (InterruptedException e) {
            // If the wait is interrupted, the replacement pool is not created. The field then
            // keeps the shut-down executor, and execute() rejects any new tasks.
            e.printStackTrace();
        }

    }

    /**
     * Executes a given Runnable
     *
     * @param runnable an instance of the java.lang.@Runnable
     */
    public void execute(final Runnable runnable) {
        // The task runs on the shared pool, never on the caller's thread.
        threadPoolExecutor.execute(runnable);
    }

    /**
     * Gets a reference to the @StorageWrapper
     */
    public StorageWrapper getStorage() {
        return storage;
    }

    /**
     * Gets a reference to the @MessageService
     */
    public MessageService getMessageService() {
        return messageService;
    }

    /**
     * Gets a reference to the @ContactsService
     */
    public ContactsService getContactsService() {
        return contactsService;
    }

    /**
     * Gets a reference to the @UserService
     */
    public UserService getUserService() {
        return userService;
    }

    /**
     * Gets a reference to the @ImageLoaderService
     */
    public ImageLoaderService getImageLoaderService() {
        return imageLoaderService;
    }

    /**
     * Gets a reference to the @TptnService
     */
    public TptnService getTptnService() {
        return tptnService;
    }

    /* (non-Javadoc)
     * @see com.gartabex.npi.GartaBexAPI#getCallingService()
     */
    public CallingService getCallingService() {
        return callingService;
    }

    /**
     * Gets a reference to the @NotificationHandlerWrapper
     */
    public NotificationHandlerWrapper getNotificationHandler() {
        return notificationHandler;
    }


    /**
     * contains() checks for duplicates, so adding the same listener twice has no effect.
     */
    public void addStateChangeListener(final StateChangeListener listener) {

        synchronized (stateChangeListeners) {
            if (!stateChangeListeners.contains(listener)) {
                stateChangeListeners.add(listener);
            }
        }
    }

    /**
     * Removes the desired StateChangeListener.
     *
     * @param listener an instance of the @GartaBexAPI.StateChangeListener
     */
    private void removeStateChangeListener(final StateChangeListener listener) {

        synchronized (stateChangeListeners) {
            stateChangeListeners.remove(listener);
        }
    }

    /**
     * Listeners get changedToBackground right away, then changedToBackgroundWithDelay 5000 ms
     * later, unless changedToForeground cancels it first.
     */
    public void changedToBackground() {
        synchronized (stateChangeListeners) {
            for (StateChangeListener listener : stateChangeListeners) {
                listener.changedToBackground();
            }
        }

        // do not reset the state change timer if we already have one
        if (stateChangeTimerTask != null) {
            // While a delayed task is pending, it is not rescheduled. The 5000 ms therefore count
            // from the first background call in a row, not the latest one.
            return;
        }

        // The task is stored in the field as it is scheduled, so changedToForeground can cancel
        // it. It runs on the Timer's own thread.
        stateChangeTimer.schedule(stateChangeTimerTask = new TimerTask() {
            @Override
            public void run() {
                // The field is cleared on the UI thread, only if this task is still the current
                // one, so the next background call can schedule a new task.
                final TimerTask task = this;
                // Listeners receive the delayed callback on the UI thread, not on the timer
                // thread.
                uiHandler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (stateChangeListeners) {
                            if (stateChangeTimerTask != task) {
                                return;
                            }
                            stateChangeTimerTask = null;
                            for (StateChangeListener listener : stateChangeListeners) {
                                listener.changedToBackgroundWithDelay();
                            }
                            // isOnForeground turns false only here, after the delay has elapsed. A
                            // plain background call leaves it true.
                            isOnForeground = false;
                        }
                    }
                });
            }
        }, STATE_CHANGE_TIMEOUT);
    }

    /**
     * Handles changing the state of the application to foreground.
     */
    public void changedToForeground() {

        // Coming back before the delay ends cancels the pending task, so
        // changedToBackgroundWithDelay is never delivered for that trip.
        if (stateChangeTimerTask != null) {
            stateChangeTimerTask.cancel();
            stateChangeTimerTask = null;
            stateChangeTimer.purge();
        }

        synchronized (stateChangeListeners) {
            for (StateChangeListener listener : stateChangeListeners) {
                listener.changedToForeground();
                // changedToForegroundFromDelayed fires only when the delayed background has
                // already run, or on the first foreground since construction, because
                // isOnForeground starts false. For example, a return after 3 s gets only
                // changedToForeground, while a return after 6 s gets both calls.
                if (!isOnForeground) {
                    listener.changedToForegroundFromDelayed();
                }
            }
            isOnForeground = true;
        }
    }

    /**
     * Returns if the application is in the foreground.
     *
     * @return true if the application is in the foreground, false otherwise
     */
    public boolean isOnForeground() {
        // This reads true from the first foreground call until the delayed background task runs.
        return isOnForeground;
    }

    public DeviceConfiguration getDeviceConfiguration() {
        return deviceConfiguration;
    }

    public void addNetworkConnectionListener(final NetworkConnectionListener listener) {

        synchronized (networkConnectionListeners) {
            if (!networkConnectionListeners.contains(listener)) {
                networkConnectionListeners.add(listener);
            }
        }
    }

    public void removeNetworkConnectionListener(final NetworkConnectionListener listener) {

        synchronized (networkConnectionListeners) {
            networkConnectionListeners.remove(listener);
        }
    }

    /**
     * Listeners are called on the caller's thread while the list lock is held.
     */
    public void networkConnected() {

        synchronized (networkConnectionListeners) {
            for (NetworkConnectionListener listener : networkConnectionListeners) {
                listener.networkConnected();
            }
        }
    }

    public void networkDisconnected() {

        synchronized (networkConnectionListeners) {
            for (NetworkConnectionListener listener : networkConnectionListeners) {
                listener.networkDisconnected();
            }
        }
    }

    public NetworkStatusService getNetworkServiceStatus() {
        return networkStatusService;
    }

    public NetworkService getNetworkService() {
        return networkService;
    }

    /**
     * Method to return a handle to the analytics manager
     */
    public NPAnalyticsManager getNpAnalyticsManager() {
        return npAnalyticsManager;
    }

    /**
     * Method to return a handle to the caching
     */
    public MultiMediaDiskCacheService getCaching() {
        return multiMediaDiskCacheService;
    }

    /**
     * @return pointer to the network monitor to which you can add listeners.
     */
    public NetworkMonitor getNetworkMonitor() {
        return networkMonitor;
    }

    public void setServerEndpoint(UrlHelper.Environments environment) {
        Logger.debug(TAG, "setServerEndpoint() \u2013 Environment = " + environment.name());
        urlHelper.setServerEndpoint(environment);
    }

    public void updatePlatformDomains(final DomainOverrides domainOverrides) {
        urlHelper.setPlatformDomains(domainOverrides);
    }

    @Override
    public StickerStoreService getStickerStoreService() {
        return stickerStoreService;
    }

    @Override
    public EarningsWrapper getOfferwallService() {
        return tapjoyEarningsWrapper;
    }

    @Override
    public EarningsWrapper getGameDemoService() {
        return appOnboardEarningsWrapper;
    }

    public MvnoService getMvnoService() {
        return mvnoService;
    }

    public AdsService getAdsService() {
        return adsService;
    }

    public VerificationService getVerificationService() {
        return verificationService;
    }

    @Override
    public LocationService getLocationService() {
        return locationService;
    }

    @Override
    public InviteService getInviteService() {
        return inviteService;
    }

    @Override
    public StoreService getStoreService() {
        return storeService;
    }

    @Override
    public CodeRedemptionService getCodeRedemptionService() {
        return codeRedemption;
    }

    @Override
    public EmojitoneService getEmojitonesService() {
        return emojitoneService;
    }

    @Override
    public GroupMMSWrapper getGroupMMSWrapper() {
        return groupMMSWrapper;
    }

    @Override
    public DatabaseWrapper getDatabaseWrapper() {
        return databaseWrapper;
    }

    @Override
    public FirebaseConfigService getFirebaseConfigService() {
        return firebaseConfigService;
    }

    @Override
    public AlarmServiceWrapper getAlarmService() {
        return alarmServiceWrapper;
    }

    @Override
    public BlockingService getBlockingService() {
        return blockingService;
    }

    /**
     * The storage wrapper's location is preferred. The location service is asked only when storage
     * itself is null, not when storage returns a null location.
     */
    public Object getLocation() {
        return storage != null ? storage.getLastKnownLocation() : locationService != null ?
                locationService.getLastKnownLocation() : null;
    }
}
