package com.gartabex.android;

import android.provider.Settings;

/**
 * Robolectric builds this in place of GartaBexApplication (its Test- naming rule): the device gets an id and the
 * stub backend is running before the app builds its services. -Dgartabex.log=FINE prints the app's log.
 */
public class TestGartaBexApplication extends GartaBexApplication {
    /** Held so the configured logger is not collected (java.util.logging keeps loggers weakly). */
    private static java.util.logging.Logger log;

    @Override
    public void onCreate() {
        String level = System.getProperty("gartabex.log");
        if (level != null && log == null) {
            log = java.util.logging.Logger.getLogger("GartaBex");
            java.util.logging.ConsoleHandler handler = new java.util.logging.ConsoleHandler();
            handler.setLevel(java.util.logging.Level.ALL);
            log.setLevel(java.util.logging.Level.parse(level));
            log.addHandler(handler);
        }
        AppRun.backend();
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        freshProcess();
        org.robolectric.shadows.ShadowView.addGlobalPerformClickListener(TestGartaBexApplication::tappable);
        super.onCreate();
        bindable(com.gartabex.android.voice.CallHandlingService.class);
        bindable(com.gartabex.android.voice.LinphoneCallStackService.class);
    }

    /**
     * Each test's application starts as in a new process: no NotificationHandler left from an earlier one, and no
     * DatabaseLender still lending the database file (call logs, messages) of an earlier test's application.
     */
    private static void freshProcess() {
        try {
            java.lang.reflect.Field instance = com.gartabex.android.notification.NotificationHandler.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
            com.gartabex.android.notification.NotificationHandler.numMessages = 0;
            java.lang.reflect.Field lender = com.gartabex.android.database.DatabaseLender.class.getDeclaredField("instance");
            lender.setAccessible(true);
            lender.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A tap from test code must land where a user can tap: a view that is drawn (shown, or drawn by its running
     * animation) and has a size. performClick works on a hidden or 0 px view, so a test could pass where a user can't.
     */
    private static void tappable(android.view.View v) {
        String caller = null;
        for (StackTraceElement e : new Throwable().getStackTrace()) {
            String c = e.getClassName();
            if (!(c.startsWith("android.") || c.startsWith("org.robolectric.") || c.startsWith("java.") || c.startsWith("jdk.")
                    || c.startsWith("sun.") || c.startsWith(TestGartaBexApplication.class.getName()))) {
                caller = c.replaceAll("\\$.*", "");
                break;
            }
        }
        java.net.URL source = caller == null ? null
                : TestGartaBexApplication.class.getClassLoader().getResource(caller.replace('.', '/') + ".class");
        if (source == null || !source.getPath().contains("/test-classes/")) {
            return; // the app's own code taps too (a radio button it checks, say)
        }
        boolean drawn = v.isShown() || (v.getAnimation() != null && v.getParent() instanceof android.view.View
                && ((android.view.View) v.getParent()).isShown());
        if (!drawn || v.getWidth() == 0 || v.getHeight() == 0) {
            throw new AssertionError("a user can't tap " + (v.getId() == android.view.View.NO_ID ? v.toString()
                    : v.getResources().getResourceEntryName(v.getId())) + ": "
                    + (drawn ? "" : "not shown, ") + v.getWidth() + "x" + v.getHeight() + " px");
        }
    }

    /** As the system would, hands bindService callers the binder the service's onBind returns. */
    private void bindable(Class<? extends android.app.Service> cls) {
        android.app.Service service = org.robolectric.Robolectric.setupService(cls);
        android.content.Intent intent = new android.content.Intent(this, cls);
        org.robolectric.Shadows.shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(
                intent, new android.content.ComponentName(this, cls), service.onBind(intent));
    }
}
