/*
 * Drives a conversation delete end to end. A peer sends the logged-in user a message, and the test
 * waits until the message service has stored a conversation. It then long-presses the first inbox
 * row, picks Delete from the action mode and confirms the alert. It passes only once the stored
 * list is empty and the inbox no longer shows the text.
 */
package com.gartabex.android.messaging;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;

import com.gartabex.android.AppRun;
import com.gartabex.android.R;
import com.gartabex.android.activity.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A conversation long-pressed in the inbox and deleted (confirmed) leaves the inbox and the stored list. */
@RunWith(RobolectricTestRunner.class)
public class DeleteConversationTest {
    @Test
    public void deletedConversationLeavesInbox() throws Exception {
        // The peer is closed by try-with-resources when the test ends, even after a failed
        // assertion.
        try (Peer a = new Peer(AppRun.backend(), "a" + System.nanoTime() + "@example.com")) {
            AppRun.registerAndLogIn("b" + System.nanoTime() + "@example.com", "secret123");
            String me = AppRun.api().getUserService().getLoggedInUser().getCurrentPersona().getJidContactMethod().getAddress();
            a.say(me, "t" + System.nanoTime(), "delete me");
            // Waiting for the stored list first means the inbox has a row to show when Home is
            // opened.
            assertTrue(AppRun.idleUntil(() -> !AppRun.api().getMessageService().getConversationsList(null).isEmpty(), 10000));

            HomeActivity home = (HomeActivity) AppRun.communicationsPage(0);
            assertTrue(AppRun.idleUntil(() -> AppRun.visibleTexts(home).contains("delete me"), 5000));
            ((RecyclerView) home.findViewById(R.id.list)).getChildAt(0).findViewById(R.id.root_item_view).performLongClick();
            home.getActionMode().getMenu().performIdentifierAction(R.id.action_delete, 0);
            assertTrue(AppRun.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 2000));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Both conditions are polled together, so removal from storage alone, or from the
            // screen alone, does not pass.
            assertTrue(AppRun.idleUntil(() -> AppRun.api().getMessageService().getConversationsList(null).isEmpty()
                    && !AppRun.visibleTexts(home).contains("delete me"), 5000));
        }
    }
}
