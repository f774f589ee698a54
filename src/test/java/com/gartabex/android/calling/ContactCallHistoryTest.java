package com.gartabex.android.calling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.gartabex.android.AppRun;
import com.gartabex.android.R;
import com.gartabex.android.activity.InCallActivity;
import com.gartabex.android.activity.ProfileCallHistoryActivity;
import com.gartabex.android.util.PermissionsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A contact's call history lists the calls with that party; its call button calls them back. */
@RunWith(RobolectricTestRunner.class)
public class ContactCallHistoryTest {
    @Test
    public void historyListedAndCallBack() {
        Application app = RuntimeEnvironment.getApplication();
        CallRun.userWithCalling("contacthist1@example.com", 5);
        shadowOf(app).grantPermissions(PermissionsUtil.CALLING_PERMISSIONS);
        CallRun.takeNumber();
        String me = AppRun.api().getUserService().getLoggedInUser().getCurrentPersona().getJidContactMethod().getAddress();
        String other = "+14155550156@sms.gartabex.com";
        AppRun.backend().recordCall(other, me, 30, false, null);
        AppRun.api().getCallingService().refreshCallHistory(); // as the calls tab's pull-down does
        assertTrue(AppRun.idleUntil(() -> !AppRun.api().getCallingService().getCallLogHistory().isEmpty(), 10000));

        Activity profile = AppRun.launch(new Intent(app, ProfileCallHistoryActivity.class)
                .putExtra("otherPartyAddress", other).putExtra("conversationId", other + "," + me));
        RecyclerView list = profile.findViewById(R.id.list);
        assertTrue(AppRun.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 10000));

        View call = profile.findViewById(R.id.call_imageButton);
        assertTrue(call.isShown() && call.getHeight() > 0);
        call.performClick();
        Intent inCall = CallRun.nextStarted(10000);
        assertEquals(InCallActivity.class.getName(), inCall.getComponent().getClassName());
        assertEquals(other, inCall.getStringExtra(InCallActivity.EXTRA_CALL_ADDRESS));
    }
}
