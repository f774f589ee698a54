package com.gartabex.android.calling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;

import com.gartabex.android.AppRun;
import com.gartabex.android.R;
import com.gartabex.android.activity.HomeActivity;
import com.gartabex.android.activity.InCallActivity;
import com.gartabex.android.activity.ProfileCallHistoryActivity;
import com.gartabex.android.fragment.CallHistoryFragment;
import com.gartabex.android.util.PermissionsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A call the server recorded shows in the calls tab; tapping it marks it read and opens the contact's history, which
 * lists the call and calls the party back.
 */
@RunWith(RobolectricTestRunner.class)
public class CallHistoryTest {
    @Test
    public void recordedCallListedAndOpened() {
        CallRun.userWithCalling("history1@example.com", 5);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionsUtil.CALLING_PERMISSIONS);
        CallRun.takeNumber(); // calls back to a phone number need one
        String me = AppRun.api().getUserService().getLoggedInUser().getCurrentPersona().getJidContactMethod().getAddress();
        String callId = AppRun.backend().recordCall("+14155550155@sms.gartabex.com", me, 125, false, null);

        HomeActivity home = (HomeActivity) AppRun.communicationsPage(1);
        View row = firstRow(home);
        assertEquals("2:05", ((TextView) row.findViewById(R.id.call_duration_textview)).getText().toString());
        row.performClick();
        Intent profile = AppRun.nextStarted(home, 5000);
        assertEquals(ProfileCallHistoryActivity.class.getName(), profile.getComponent().getClassName());
        assertTrue(AppRun.idleUntil(() -> Boolean.TRUE.equals(AppRun.backend().callParty(callId, me).get("read")), 5000));

        // The contact's history lists the call; its call button calls the party back.
        Activity history = AppRun.launch(profile);
        RecyclerView calls = history.findViewById(R.id.list);
        assertTrue(AppRun.idleUntil(() -> calls.getAdapter() != null && calls.getAdapter().getItemCount() > 0, 10000));
        history.findViewById(R.id.call_imageButton).performClick();
        Intent inCall = CallRun.nextStarted(10000);
        assertEquals(InCallActivity.class.getName(), inCall.getComponent().getClassName());
        assertEquals("+14155550155@sms.gartabex.com", inCall.getStringExtra(InCallActivity.EXTRA_CALL_ADDRESS));
    }

    /** Pulls the calls page's list down to fetch the server's calls and returns its first row once a user sees it. */
    public static View firstRow(HomeActivity home) {
        RecyclerView[] list = new RecyclerView[1];
        assertTrue(AppRun.idleUntil(() -> (list[0] = callList(home)) != null, 10000));
        pullToRefresh((SwipeRefreshLayout) list[0].getParent());
        View[] row = new View[1];
        assertTrue(AppRun.idleUntil(() -> {
            list[0] = callList(home);
            row[0] = list[0] == null || list[0].getChildCount() == 0 ? null : list[0].getChildAt(0).findViewById(R.id.root_view);
            return row[0] != null && row[0].isShown() && row[0].getHeight() > 0;
        }, 15000));
        return row[0];
    }

    /** What the pull-down gesture does: the layout tells its listener to refresh. */
    static void pullToRefresh(SwipeRefreshLayout swipe) {
        try {
            java.lang.reflect.Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
            f.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) f.get(swipe)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static RecyclerView callList(HomeActivity home) {
        for (Fragment tab : home.getSupportFragmentManager().getFragments()) {
            for (Fragment page : tab.getChildFragmentManager().getFragments()) {
                if (page instanceof CallHistoryFragment && page.getView() != null) {
                    return page.getView().findViewById(R.id.list);
                }
            }
        }
        return null;
    }

    /** Calls are the calling server's to record: the REST side takes none (a negative duration would raise credit). */
    @Test
    public void restTakesNoCalls() throws Exception {
        AppRun.registerAndLogIn("history2@example.com", "secret123");
        String me = AppRun.api().getUserService().getLoggedInUser().getCurrentPersona().getJidContactMethod().getAddress();
        java.net.HttpURLConnection post = (java.net.HttpURLConnection) new java.net.URL(AppRun.backend().baseUrl() + "/calls").openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.getOutputStream().write(("{\"fromJid\":\"" + me + "\",\"toJid\":\"+442079460000\",\"duration\":-60000}").getBytes("UTF-8"));
        assertEquals(404, post.getResponseCode());
        AppRun.api().getUserService().fetchUserSync("check");
        assertEquals(0.0, AppRun.api().getUserService().getLoggedInUser().getBalance(), 0.001);
    }
}
