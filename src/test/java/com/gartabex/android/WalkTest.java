package com.gartabex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gartabex.android.activity.ComposeActivity;
import com.gartabex.android.activity.DialerActivity;
import com.gartabex.android.activity.HomeActivity;
import com.gartabex.android.activity.LoginActivity;
import com.gartabex.android.activity.SettingsActivity;
import com.gartabex.android.activity.StoreActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The screens within three touches of the start, on a phone of 360 by 740 dp, drawn as a device draws them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class WalkTest {
    /** From the launcher by touch: log in, Home's five tabs, and one screen each tab's controls open. */
    @Test
    public void walkFromTheStartByTouch() {
        String email = "walk-" + System.nanoTime() + "@example.com";
        AppRun.registerAndLogIn(email, "secret12");
        AppRun.logOut();
        Activity login = follow(AppRun.landing(), R.id.log_in_button, LoginActivity.class);
        type(login, R.id.email, email);
        type(login, R.id.password, "secret12");
        Activity home = follow(login, R.id.login_btn, HomeActivity.class);
        ViewPager pager = home.findViewById(R.id.layout_home_viewpager);
        ViewGroup strip = (ViewGroup) ((ViewGroup) home.findViewById(R.id.sliding_tab_layout)).getChildAt(0);
        for (int tab = strip.getChildCount() - 1; tab >= 0; tab--) {
            touch(strip.getChildAt(tab));
            assertEquals(tab, pager.getCurrentItem());
            controlsHaveSize(home.getWindow().getDecorView());
        }
        touch(strip.getChildAt(HomeActivity.TAB_MARKETPLACE));
        follow(home, R.id.marketplace_refill, StoreActivity.class);
        touch(strip.getChildAt(HomeActivity.TAB_MORE));
        follow(home, R.id.more_settings, SettingsActivity.class);
        touch(strip.getChildAt(HomeActivity.TAB_COMMUNICATIONS));
        ViewGroup pages = (ViewGroup) ((ViewGroup) home.findViewById(R.id.communication_tabs)).getChildAt(0);
        touch(pages.getChildAt(1));
        assertEquals(1, ((ViewPager) home.findViewById(R.id.communication_view_pager)).getCurrentItem());
        follow(home, R.id.home_floating_action_button, DialerActivity.class);
        touch(pages.getChildAt(0));
        touch(home.findViewById(R.id.home_floating_action_button));
        follow(home, R.id.fab_compose_message, ComposeActivity.class);
    }

    /** Touches the control and opens the screen it starts, which must be the one named; that screen's controls have a size. */
    private static Activity follow(Activity from, int control, Class<? extends Activity> screen) {
        touch(from.findViewById(control));
        Intent next = AppRun.nextStarted(from, 5000);
        assertEquals(screen.getName(), next == null ? null : next.getComponent().getClassName());
        Activity opened = AppRun.launch(next);
        controlsHaveSize(opened.getWindow().getDecorView());
        return opened;
    }

    private static void type(Activity screen, int field, String text) {
        touch(screen.findViewById(field));
        ((TextView) screen.findViewById(field)).setText(text);
    }

    /** A finger's tap on the middle of the control, which must be shown whole inside its window. */
    private static void touch(View control) {
        String name = control.getResources().getResourceEntryName(control.getId() > 0 ? control.getId() : android.R.id.empty);
        View window = control.getRootView();
        int[] at = new int[2];
        android.graphics.Canvas screen = new android.graphics.Canvas(
                android.graphics.Bitmap.createBitmap(window.getWidth(), window.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
        AppRun.idleUntil(() -> { // frames are drawn, as on a device, till a page sliding in settles
            window.draw(screen);
            control.getLocationInWindow(at);
            return inside(at, control, window);
        }, 3000);
        assertTrue(name + " is not drawn", drawn(control));
        assertTrue(name + " is 0 px", control.getWidth() > 0 && control.getHeight() > 0);
        assertTrue(name + " is off the screen at " + at[0] + "," + at[1] + " " + control.getWidth() + "x" + control.getHeight() + " in " + window.getWidth() + "x" + window.getHeight(), inside(at, control, window));
        float x = at[0] + control.getWidth() / 2f;
        float y = at[1] + control.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppRun.idleUntil(() -> false, 300);
    }

    /** Whether the control, placed at the point, lies whole inside the window. */
    private static boolean inside(int[] at, View control, View window) {
        return at[0] >= 0 && at[1] >= 0 && at[0] + control.getWidth() <= window.getWidth() && at[1] + control.getHeight() <= window.getHeight();
    }

    /** Whether the view and its parents are drawn: visible, or held on screen by an animation as Home's menu buttons are. */
    private static boolean drawn(View view) {
        for (Object v = view; v instanceof View; v = ((View) v).getParent()) {
            if (((View) v).getVisibility() != View.VISIBLE && ((View) v).getAnimation() == null) {
                return false;
            }
        }
        return true;
    }

    /** Every shown control that takes a tap has a size. */
    private static void controlsHaveSize(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view.isClickable() && view.isEnabled()) {
            assertTrue(view + " is 0 px", view.getWidth() > 0 && view.getHeight() > 0);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            controlsHaveSize(((ViewGroup) view).getChildAt(i));
        }
    }
}
