package com.gartabex.android.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;

import com.gartabex.android.AppRun;
import com.gartabex.android.R;
import com.gartabex.android.calling.CallHistoryTest;
import com.gartabex.android.activity.HomeActivity;
import com.gartabex.android.activity.ProfileCallHistoryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** Block a number from its call history (opened from its row on the calls page), see it in the block list (Home's More tab, My profile, Blocked contacts), unblock it; the server's list follows. */
@RunWith(RobolectricTestRunner.class)
public class BlockingTest {
    private static final String ME = "me-blocking@example.com";

    @Test
    public void blockFromProfileAndUnblockFromBlockList() {
        AppRun.registerAndLogIn(ME, "secret123");
        String number = "+12025550177";

        // The number called; its row on the calls page opens its history, whose menu blocks it.
        String me = AppRun.api().getUserService().getLoggedInUser().getCurrentPersona().getJidContactMethod().getAddress();
        AppRun.backend().recordCall(number + "@" + com.gartabex.util.JidUtil.SMS_DOMAIN, me, 60, false, null);
        HomeActivity home = (HomeActivity) AppRun.communicationsPage(1);
        CallHistoryTest.firstRow(home).performClick();
        Intent profileIntent = AppRun.nextStarted(home, 5000);
        assertEquals(ProfileCallHistoryActivity.class.getName(), profileIntent.getComponent().getClassName());
        Activity profile = AppRun.launch(profileIntent);
        shadowOf(profile).clickMenuItem(R.id.menu_block);
        confirm((FragmentActivity) profile);
        assertTrue(AppRun.idleUntil(() -> AppRun.backend().blocked(ME).size() == 1, 10000));

        // Home's More tab: My profile, Blocked contacts.
        Activity myProfile = AppRun.moreRow(R.id.more_my_profile);
        myProfile.findViewById(R.id.blocked_contact_list_view).performClick();
        Activity blockList = AppRun.launch(AppRun.nextStarted(myProfile, 2000));
        RecyclerView list = blockList.findViewById(R.id.blocked_contact_list);
        assertTrue(AppRun.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1, 10000));
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.unblock_contact_view).performClick();
        confirm((FragmentActivity) blockList);
        assertTrue(AppRun.idleUntil(() -> AppRun.backend().blocked(ME).isEmpty(), 10000));
    }

    /** Taps the positive button of the blocking dialog the screen shows. */
    private static void confirm(FragmentActivity activity) {
        AppRun.idleUntil(() -> false, 300);
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            for (Fragment child : f.getChildFragmentManager().getFragments()) {
                if (child instanceof DialogFragment) {
                    ((AlertDialog) ((DialogFragment) child).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                    return;
                }
            }
        }
        throw new AssertionError("no dialog shown");
    }
}
