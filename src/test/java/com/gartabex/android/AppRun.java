package com.gartabex.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.backend.StubBackend;

/** Drives the app as its host would: the stub backend on loopback, activities started from intents, loopers idled. */
public final class AppRun {
    private static StubBackend backend;

    private AppRun() {
    }

    /** The stub backend, started once per test JVM; the app's UrlHelperImpl is pointed at it. */
    public static synchronized StubBackend backend() {
        if (backend == null) {
            try {
                backend = StubBackend.start();
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        backend.useForApp(); // again each time: a test with its own shadows runs in another sandbox, with its own backend
        return backend;
    }

    /** Gives the user (by e-mail) the entitlement of a sku for 30 days, as a purchase on another device would. */
    public static void grantEntitlement(String email, String sku) {
        stubs.backend.Grants.entitlement(backend(), email, sku);
    }

    /** Credits the user (by e-mail) with earned credits of a type (VIDEO, ...), as an offer would. */
    public static void earn(String email, double amount, String type) {
        stubs.backend.Grants.earn(backend(), email, amount, type);
    }

    /** Adds a SIM activation code worth dataMb megabytes, as one printed on a sold SIM card. */
    public static void addSimCode(String code, int dataMb) {
        stubs.backend.Grants.simCode(backend(), code, dataMb);
    }

    /** The app's API, as its screens get it. */
    public static com.gartabex.npi.GartaBexAPI api() {
        return ((GartaBexApplication) RuntimeEnvironment.getApplication()).getGartaBexAPI();
    }

    /**
     * Registers a new account on the stub backend through the app's own UserService and waits until the app is
     * logged in with it. The e-mail is the login name.
     */
    public static void registerAndLogIn(String email, String password) {
        backend();
        final boolean[] heard = new boolean[1];
        api().getUserService().registerAuthenticationListener(new com.gartabex.user.AuthenticationListener() {
            @Override public void onLoginSuccess(com.gartabex.data.User user, boolean fresh, boolean migrated) {
                heard[0] = true;
            }
            @Override public void onLoginFailed(int errorCode, int httpStatusCode) { }
            @Override public void onRegistrationSuccess() { }
            @Override public void onRegistrationFailed(int errorCode, int httpStatusCode) { }
            @Override public void onLoggedOut(com.gartabex.data.User user, int reason) { }
        });
        api().getUserService().registerUser(email, password, "US", "en_US", false,
                RuntimeEnvironment.getApplication().getPackageName());
        // Waits for the log-in callbacks too, so none is still queued when a test logs out.
        if (!idleUntil(() -> heard[0] && api().getUserService().getLoggedInUser() != null, 15000)) {
            throw new IllegalStateException("registration of " + email + " did not log in");
        }
    }

    /** Logs the app out and waits until it has built the fresh library that the next user gets. */
    public static void logOut() {
        Object before = api();
        api().getUserService().logout();
        if (!idleUntil(() -> api() != before, 5000)) {
            throw new IllegalStateException("logout did not rebuild the library");
        }
    }

    /** Runs the main looper (advancing its clock) until the condition holds or the time runs out. */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    /** The intent the manifest's MAIN/LAUNCHER filter resolves to. */
    public static Intent launcherIntent() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        return main.setClassName(info.activityInfo.packageName, info.activityInfo.name);
    }

    /** Home's More tab, a tap on its row, and the screen that row opens. */
    public static Activity moreRow(int row) {
        Activity more = homeTab(com.gartabex.android.activity.HomeActivity.TAB_MORE);
        idleUntil(() -> more.findViewById(row) != null, 2000);
        more.findViewById(row).performClick();
        return launch(nextStarted(more, 2000));
    }

    /** The landing page a logged-out user reaches from the launcher. */
    public static Activity landing() {
        backend();
        Activity splash = launch(launcherIntent());
        Intent next = nextStarted(splash, 5000);
        org.junit.Assert.assertEquals(com.gartabex.android.activity.LandingPageActivity.class.getName(), next.getComponent().getClassName());
        return launch(next);
    }

    /** Creates, starts and resumes the activity the intent names. */
    @SuppressWarnings("unchecked")
    public static Activity launch(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Delivers an np:// link as the system would and returns the screen that took it. */
    public static Activity deliverLink(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        android.content.pm.ActivityInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo;
        return launch(view.setClassName(handler.packageName, handler.name));
    }

    /** Opens Home and taps one of its tabs (HomeActivity.TAB_*) in the tab strip, as a user reaches it. */
    public static Activity homeTab(int tab) {
        Activity home = launch(new Intent(RuntimeEnvironment.getApplication(), com.gartabex.android.activity.HomeActivity.class));
        ((ViewGroup) ((ViewGroup) home.findViewById(R.id.sliding_tab_layout)).getChildAt(0)).getChildAt(tab).performClick();
        return home;
    }

    /** Home on its communications tab, showing the page the user picks there (0 Messages, 1 Calls). */
    public static Activity communicationsPage(int page) {
        Activity home = homeTab(com.gartabex.android.activity.HomeActivity.TAB_COMMUNICATIONS);
        ((ViewGroup) ((ViewGroup) home.findViewById(R.id.communication_tabs)).getChildAt(0)).getChildAt(page).performClick();
        return home;
    }

    /** The dialer, opened as a user does: Home's communications tab, its Calls page, then the floating button. */
    public static Activity openDialer() {
        Activity home = communicationsPage(1);
        home.findViewById(R.id.home_floating_action_button).performClick();
        return launch(nextStarted(home, 5000));
    }

    /**
     * Home's Messages page after the user opens its floating button's menu and taps one of its buttons
     * (R.id.fab_compose_message, R.id.fab_group_message), undrawn until the menu opens.
     */
    public static Activity tapMessagesMenu(int button) {
        Activity home = communicationsPage(0);
        View item = home.findViewById(button);
        org.junit.Assert.assertTrue(item.getVisibility() != View.VISIBLE && item.getAnimation() == null); // closed menu: not drawn
        home.findViewById(R.id.home_floating_action_button).performClick();
        android.view.animation.Animation open = item.getAnimation(); // open menu: drawn, grown to full size and kept there
        org.junit.Assert.assertTrue(open != null && open.getFillAfter() && item.getWidth() > 0 && item.getHeight() > 0);
        item.performClick();
        return home;
    }

    /** Compose, opened from Home's Messages menu with its New message button. */
    public static Activity openCompose() {
        return launch(nextStarted(tapMessagesMenu(R.id.fab_compose_message), 5000));
    }

    /** Types the text in Compose's recipient field, taps the search key and picks the user the search screen finds. */
    public static void pickRecipient(Activity compose, String text) {
        TextView field = compose.findViewById(R.id.searchContact);
        field.setText(text);
        field.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        Intent pick = nextStarted(compose, 5000);
        org.junit.Assert.assertEquals(com.gartabex.android.activity.FindUserActivity.class.getName(), pick.getComponent().getClassName());
        org.robolectric.android.controller.ActivityController<com.gartabex.android.activity.FindUserActivity> find =
                Robolectric.buildActivity(com.gartabex.android.activity.FindUserActivity.class, pick);
        shadowOf(find.get()).setCallingActivity(compose.getComponentName());
        find.setup().get().findViewById(R.id.search_button).performClick();
        org.junit.Assert.assertTrue(idleUntil(find.get()::isFinishing, 10000));
        shadowOf(compose).receiveResult(pick, shadowOf(find.get()).getResultCode(), shadowOf(find.get()).getResultIntent());
        find.pause().stop().destroy();
    }

    /** Home's Messages page, waiting until a row of the inbox shows the text; the intent tapping that row starts. */
    public static Intent tapInboxRow(String text) {
        Activity home = communicationsPage(0);
        android.support.v7.widget.RecyclerView inbox = home.findViewById(R.id.list);
        View[] row = new View[1];
        idleUntil(() -> {
            for (int i = 0; i < inbox.getChildCount(); i++) {
                if (visibleTexts(inbox.getChildAt(i)).contains(text)) {
                    row[0] = inbox.getChildAt(i);
                    return true;
                }
            }
            return false;
        }, 10000);
        if (row[0] == null) {
            throw new AssertionError("no inbox row shows " + text + " in\n" + visibleTexts(home));
        }
        row[0].performClick(); // the row itself, root_item_view, at its shown size: where a finger lands on it
        return nextStarted(home, 5000);
    }

    /** The thread of the inbox row showing the text, opened as a user does: Home's Messages page, then that row. */
    public static Activity openThread(String text) {
        return launch(tapInboxRow(text));
    }

    /** Types the US number 415 555 0123 on the dialer's keypad, waits for its rate (1¢) and taps dial. */
    public static void dialUsNumber(Activity dialer) {
        for (int key : new int[]{R.id.four, R.id.one, R.id.five, R.id.five, R.id.five, R.id.five, R.id.zero, R.id.one, R.id.two, R.id.three}) {
            dialer.findViewById(key).performClick();
        }
        android.widget.TextView rate = dialer.findViewById(R.id.rate);
        org.junit.Assert.assertTrue(idleUntil(() -> rate.getText().toString().startsWith("1¢"), 10000));
        dialer.findViewById(R.id.dialButton).performClick();
    }

    /**
     * The next activity this one starts, waiting for it as the app works. A permission request on the way is
     * answered as a user tapping Allow.
     */
    public static Intent nextStarted(Activity from, long timeoutMs) {
        final Intent[] next = new Intent[1];
        idleUntil(() -> {
            next[0] = shadowOf(from).getNextStartedActivity();
            if (next[0] != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next[0].getAction())) {
                allow(from);
                next[0] = null;
            }
            return next[0] != null;
        }, timeoutMs);
        return next[0];
    }

    /** Grants the permissions the activity last asked for and tells it so. */
    public static void allow(Activity activity) {
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        // As the system's answer does, this ends the pending request so the activity can ask again.
        org.robolectric.util.ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
    }

    /** The texts of the visible text views under the activity's window, one per line. */
    public static String visibleTexts(Activity activity) {
        return visibleTexts(activity.getWindow().getDecorView());
    }

    /** The texts of the visible text views under a view (a dialog's window, say), one per line. */
    public static String visibleTexts(View root) {
        StringBuilder out = new StringBuilder();
        collect(root, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /**
     * Opens the screen's media menu (its attachments button) and taps the cell showing the label on the menu's page,
     * as a user does: the cell must be on screen whole (not below the grid's edge nor on another page).
     */
    public static void tapMediaMenuItem(Activity screen, int label) {
        screen.findViewById(R.id.attachmentsButton).performClick();
        idleUntil(() -> find(screen.getWindow().getDecorView(), GridView.class) != null
                && find(screen.getWindow().getDecorView(), GridView.class).getChildCount() > 0, 5000);
        GridView menu = find(screen.getWindow().getDecorView(), GridView.class);
        for (int i = 0; menu != null && i < menu.getChildCount(); i++) {
            View cell = menu.getChildAt(i);
            if (visibleTexts(cell).contains(screen.getString(label))) {
                android.graphics.Rect shown = new android.graphics.Rect();
                if (!cell.isShown() || !cell.getGlobalVisibleRect(shown) || shown.width() < cell.getWidth()
                        || shown.height() < cell.getHeight() || cell.getHeight() == 0) {
                    throw new AssertionError("menu item " + screen.getString(label) + " is not shown whole: " + shown
                            + " of " + cell.getWidth() + "x" + cell.getHeight() + " px");
                }
                int position = menu.getFirstVisiblePosition() + i;
                menu.performItemClick(cell, position, menu.getItemIdAtPosition(position));
                return;
            }
        }
        throw new AssertionError("no menu item " + screen.getString(label) + " on the menu's page");
    }

    /** The first shown view of the type under a view, or null. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view) && view.isShown()) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
