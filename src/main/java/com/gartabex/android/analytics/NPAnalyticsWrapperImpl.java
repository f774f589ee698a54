/*
 * Fans analytics calls out to a list of reporter objects, running every dispatch on one
 * single-thread executor so that tasks execute in the order they are submitted.
 * initAllAnalyticsServices chooses a reporter code string by environment, creates the matching
 * reporters, adds them to the shared list and initialises each one. Later update and start tasks
 * do nothing until that initialisation task has set activeReporters. The list is guarded by
 * synchronizing on itself. A static lastAppStatus pairs "appStart" and "appEnd" events across
 * foreground and background transitions. destroy empties the list and shuts the executor down.
 */
package com.gartabex.android.analytics;

import android.content.Context;
import android.text.TextUtils;

import com.gartabex.analytics.NPAnalyticsReporter;
import com.gartabex.analytics.NPAnalyticsWrapper;
import com.gartabex.android.GartaBexApplication;
import com.gartabex.network.UrlHelper;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * NPAnalytics wrapper implementation for communication to {@link NPAnalyticsReporter} instances.
 */
public class NPAnalyticsWrapperImpl implements NPAnalyticsWrapper, GartaBexAPI.StateChangeListener {

    /**
     * Enumeration representing the various {@link NPAnalyticsReporter} instances
     * available
     */
    public enum ReporterType {
        /**
         * Codes are matched as substrings of the active-reporter string. DNY creates the
         * HouseAnalyticsReporter.
         */
        FLR,
        GGL,
        DNY,
        ADJ,
        TAP,
        FB,
        TWINE,
    }

    /**
     * Static, so it is shared by all instances. It becomes true only after a non-empty reporter
     * string has been processed.
     */
    private static boolean isInitialized = false;
    //App state to decide whether to send the appStart / appEnd analytics events
    private static volatile String lastAppStatus = "";

    private static final String DEFAULT_ACTIVE_REPORTERS = "DNY,FB,FLR,TWINE";
    private static final String DEFAULT_ACTIVE_REPORTERS_QA = "FB";
    private static String TAG = NPAnalyticsWrapperImpl.class.getSimpleName();

    private Context mContext;
    /**
     * A single worker means queued tasks run one at a time in submission order. An init call made
     * before start therefore completes first.
     */
    private ExecutorService executorService = Executors.newFixedThreadPool(1);
    private final List<NPAnalyticsReporter> analyticsServiceArrayList = new ArrayList<NPAnalyticsReporter>();

    private FlurryAnalyticsReporter flurryAnalyticsReporter;
    private GoogleAnalyticsReporter googleAnalyticsReporter;
    private FirebaseAnalyticsReporter firebaseAnalyticsReporter;
    private TwineAnalyticsReporter twineAnalyticsReporter;
    private HouseAnalyticsReporter houseAnalyticsReporter;
    private AdjustCRMReporter adjustCRMReporter;
    private TapjoyCRMReporter tapjoyCRMReporter;
    private String activeReporters;

    public NPAnalyticsWrapperImpl(Context context) {
        // Resets the static flag, so a new wrapper rebuilds its reporters even if an earlier
        // instance had already initialised.
        isInitialized = false;
        this.mContext = context;
    }

    @Override
    public void setExecutorService(ExecutorService executorService) {
    }

    @Override
    public void initAllAnalyticsServices(final Object context) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                if(!isInitialized) {
                    activeReporters = getActiveReporters();
                    if (activeReporters != null && !activeReporters.isEmpty()) {
                        // Upper-casing allows a lower-case code string to match. With
                        // "DNY,FB,FLR,TWINE", the Flurry, Firebase, Twine and House reporters are
                        // created and added in that order, which follows the if-chain, not the
                        // string. GGL, ADJ and TAP are skipped.
                        activeReporters = activeReporters.toUpperCase();
                        if (activeReporters.contains(ReporterType.FLR.toString())) {
                            NPAnalyticsWrapperImpl.this.flurryAnalyticsReporter = new FlurryAnalyticsReporter();
                            addAnalyticsService(NPAnalyticsWrapperImpl.this.flurryAnalyticsReporter);
                        }
                        if (activeReporters.contains(ReporterType.GGL.toString())) {
                            NPAnalyticsWrapperImpl.this.googleAnalyticsReporter = new GoogleAnalyticsReporter();
                            addAnalyticsService(NPAnalyticsWrapperImpl.this.googleAnalyticsReporter);
                        }
                        if (activeReporters.contains(ReporterType.FB.toString())) {
                            NPAnalyticsWrapperImpl.this.firebaseAnalyticsReporter = new FirebaseAnalyticsReporter();
                            addAnalyticsService(NPAnalyticsWrapperImpl.this.firebaseAnalyticsReporter);
                        }

                        if (activeReporters.contains(ReporterType.TWINE.toString())) {
                            NPAnalyticsWrapperImpl.this.twineAnalyticsReporter = new TwineAnalyticsReporter();
                            addAnalyticsService(NPAnalyticsWrapperImpl.this.twineAnalyticsReporter);
                        }

                        if (activeReporters.contains(ReporterType.DNY.toString())) {
                            NPAnalyticsWrapperImpl.this.houseAnalyticsReporter = new HouseAnalyticsReporter();
                            addAnalyticsService(NPAnalyticsWrapperImpl.this.houseAnalyticsReporter);
                        }
                        if (activeReporters.contains(ReporterType.ADJ.toString())) {
                            NPAnalyticsWrapperImpl.this.adjustCRMReporter = new AdjustCRMReporter();
                            addAnalyticsService(NPAnalyticsWrapperImpl.this.adjustCRMReporter);
                        }

                        if (activeReporters.contains(ReporterType.TAP.toString())) {
                            NPAnalyticsWrapperImpl.this.tapjoyCRMReporter = TapjoyCRMReporter.getInstance();
                            addAnalyticsService(NPAnalyticsWrapperImpl.this.tapjoyCRMReporter);
                        }
                        isInitialized = true;
                    }
                }
                // This runs on every call, even once initialised, so each call invokes
                // initAnalyticsService again on every registered reporter.
                if (activeReporters != null) {
                    synchronized (analyticsServiceArrayList) {
                        for (NPAnalyticsReporter reporter : analyticsServiceArrayList) {
                            reporter.initAnalyticsService(context);
                        }
                    }
                }
            }
        });
    }

    private String getActiveReporters() {
        // The application context must be a GartaBexApplication; only LIVE gets the full reporter
        // set.
        if(((GartaBexApplication) mContext.getApplicationContext()).getGartaBexAPI().getStorage().getEnvironment() == UrlHelper.Environments.LIVE) {
            return DEFAULT_ACTIVE_REPORTERS;
        }
        else
            return DEFAULT_ACTIVE_REPORTERS_QA;
    }

    @Override
    public void updateAllAnalyticsAttributes() {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                // activeReporters is only set inside the init task. An update queued before init
                // therefore finds it null and does nothing.
                if (activeReporters != null) {
                    synchronized (analyticsServiceArrayList) {
                        for (NPAnalyticsReporter reporter : analyticsServiceArrayList) {
                            reporter.updateAnalyticsAttributes();
                        }
                    }
                }
            }
        });
    }

    @Override
    public void startAllAnalyticsServices(final Object context) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                // The same guard as for updates. HouseAnalyticsReporter needs the context passed
                // here to be a GartaBexApplication.
                if (activeReporters != null) {
                    synchronized (analyticsServiceArrayList) {
                        for (NPAnalyticsReporter reporter : analyticsServiceArrayList) {
                            reporter.startAnalyticsService(context);
                        }
                    }
                }
            }
        });
    }

    private void addAnalyticsService(NPAnalyticsReporter reporter) {
        synchronized (analyticsServiceArrayList) {
            // contains uses equals, which only prevents adding the same object twice. Each call in
            // init creates a new instance.
            if (!analyticsServiceArrayList.contains(reporter)) {
                analyticsServiceArrayList.add(reporter);
            }
        }
    }

    @Override
    public void stopAllAnalyticsServices() {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                // There is no activeReporters guard here; an empty list simply makes this a no-op.
                synchronized (analyticsServiceArrayList) {
                    for (NPAnalyticsReporter reporter : analyticsServiceArrayList) {
                        reporter.stopAnalyticsService();
                    }
                }
            }
        });
    }


    @Override
    public void buildLogEventObjects(final String eventName, final HashMap<String, Object> attribute) {

        // Null or empty event names are dropped before anything is queued.
        if (TextUtils.isEmpty(eventName)) {
            Logger.debug(TAG, "screen name null " + (attribute != null ? attribute.toString() : ""));
            return;
        }
        Logger.debug(TAG, "eventName " + eventName + " attribute " + (attribute != null ? attribute.toString() : "null"));
        // The status is recorded case-insensitively on the caller's thread before dispatch, so
        // lifecycle callbacks see it at once.
        if (eventName.equalsIgnoreCase("appStart") || eventName.equalsIgnoreCase("appEnd")) {
            lastAppStatus = eventName;
        }
        // The same map object goes to every reporter and is read later on the executor thread.
        // Changes the caller makes after this call can therefore reach the reporters.
        executorService.execute(() -> {
            synchronized(analyticsServiceArrayList) {
                for (NPAnalyticsReporter reporter : analyticsServiceArrayList) {
                    reporter.logAnalyticsEventObjects(eventName, attribute);
                }
            }
        });
    }

        @Override
    public void buildLogEvent(final String eventName, final HashMap<String, String> attribute) {

        if (TextUtils.isEmpty(eventName)) {
            Logger.debug(TAG, "screen name null " + (attribute != null ? attribute.toString() : ""));
            return;
        }
        Logger.debug(TAG, "eventName " + eventName + " attribute " + (attribute != null ? attribute.toString() : "null"));
        if (eventName.equalsIgnoreCase("appStart") || eventName.equalsIgnoreCase("appEnd")) {
            lastAppStatus = eventName;
        }
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (analyticsServiceArrayList) {
                    for (NPAnalyticsReporter reporter : analyticsServiceArrayList) {
                        reporter.logAnalyticsEvent(eventName, attribute);
                    }
                }
            }
        });
    }

    @Override
    public void buildLogEvent(final String eventName, final HashMap<String, String> attribute, final boolean timed) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (analyticsServiceArrayList) {
                    for (NPAnalyticsReporter reporter : analyticsServiceArrayList) {
                        reporter.logAnalyticsEvent(eventName, attribute, timed);
                    }
                }
            }
        });
    }

    @Override
    public void endTimedLogEvent(final String eventName) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (analyticsServiceArrayList) {
                    for (NPAnalyticsReporter reporter : analyticsServiceArrayList) {
                        reporter.stopTimedEvent(eventName);
                    }
                }
            }
        });
    }

    @Override
    public void destroy() {
        synchronized (analyticsServiceArrayList) {
            // Clearing under the lock makes any task still running or queued iterate an empty
            // list.
            analyticsServiceArrayList.clear();
        }
        // shutdownNow interrupts the running task and drops queued ones. With executorService set
        // to null, the dispatching methods cannot be used after destroy.
        executorService.shutdownNow();
        executorService = null;
    }

   @Override
    public void changedToForeground() {
    }

    @Override
    public void changedToBackground() {
    }


    @Override
    public void changedToBackgroundWithDelay() {
        //Log appEnd unless it was already the last app status event
        if (lastAppStatus.equalsIgnoreCase("appStart")
                || lastAppStatus.isEmpty()) {
            buildLogEvent("appEnd", new HashMap<String, String>());
        }

        if (houseAnalyticsReporter != null) {
            // This is called directly on the caller's thread, not through the executor. It clears
            // the stored session time so the next start opens a new session.
            houseAnalyticsReporter.changedToBackgroundWithDelay();
        }
    }

    @Override
    public void changedToForegroundFromDelayed() {
        //Log appStart only after an appEnd was logged
        if (!lastAppStatus.equalsIgnoreCase("appEnd")) {
            return;
        }

        if (mContext != null) {
            // The context must be a GartaBexApplication.
            GartaBexAPI gartaBexAPI = ((GartaBexApplication) mContext).getGartaBexAPI();
            HashMap<String, String> attributes = new HashMap<>();
            // The flag defaults to true when never saved. The first appStart is marked
            // "freshstart" and the flag is persisted as false, so later ones are "resume".
            if (gartaBexAPI.getStorage().getBooleanValue("isFreshStart", true)) {
                attributes.put("appstate", "freshstart");
                gartaBexAPI.getStorage().saveBooleanValue("isFreshStart", false);
            } else {
                attributes.put("appstate", "resume");
            }

            // This sets lastAppStatus to "appStart", which re-enables appEnd on the next delayed
            // background callback.
            buildLogEvent("appStart", attributes);
        }
    }
}
