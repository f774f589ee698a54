/*
 * Installs three device contacts and signs up. It then obtains a TPTN using a reCAPTCHA token
 * issued by the backend and seeds Firebase's token store with a push token. Opening the contacts
 * tab loads the contacts and lets Home fetch and store that token. On the invite screen the test
 * selects the first and third rows and sends, then appends text to the message in the dialog and
 * confirms. The backend must record both numbers in row order, each with the same message text,
 * and the screen must finish.
 */
package com.gartabex.android.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.gartabex.android.AppRun;
import com.gartabex.android.PlayServicesPresent;
import com.gartabex.android.R;
import com.gartabex.android.fragment.InviteFriendsFragment;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Pick contacts on the invite screen (Home's More tab, Invite friends), send; the server records the invitations. */
@RunWith(RobolectricTestRunner.class)
public class InviteFriendsTest {
    /**
     * The same address registers the user and keys the backend's invitation and message lists.
     */
    private static final String ME = "me-invite@example.com";

    @Test
    @Config(shadows = PlayServicesPresent.class)
    public void inviteTwoContacts() throws Exception {
        DeviceContacts.install();
        DeviceContacts.add("Alice Able", "+12025557101", null);
        DeviceContacts.add("Carol Cane", "+12025557103", null);
        DeviceContacts.add("Dora Dell", "+12025557104", null);
        AppRun.registerAndLogIn(ME, "secret123");
        AppRun.api().getTptnService().getNewTPTNByLocaleId("1", AppRun.backend().issueRecaptchaToken());
        // The test waits until the logged-in persona reports a TPTN.
        AppRun.idleUntil(() -> AppRun.api().getUserService().getLoggedInUser().getCurrentPersona().hasTptn(), 10000);

        // Firebase has given this device its push token; the app fetches and stores it once Home starts.
        givePushToken("push-token-invite");
        // The contacts are loaded once the contacts tab has been shown.
        RecyclerView tab = ContactsTabTest.openContactsTab().getView().findViewById(R.id.list);
        // The token appears in app storage only after Home has started, which is why this check
        // follows opening the tab.
        assertTrue(AppRun.idleUntil(() -> "push-token-invite".equals(AppRun.api().getStorage().getFcmPushToken()), 10000));
        // Three items means all three device contacts have been loaded.
        AppRun.idleUntil(() -> tab.getAdapter().getItemCount() == 3, 10000);

        // Home's More tab: Invite friends.
        Activity invite = AppRun.moreRow(R.id.more_free);
        RecyclerView list = invite.findViewById(R.id.invite_list_view);
        assertTrue(AppRun.idleUntil(() -> AppRun.visibleTexts(list).contains("Alice Able\nCarol Cane\nDora Dell"), 10000));
        // Rows 0 and 2 are Alice and Dora in the list order checked above, which is why their
        // numbers ending 7101 and 7104 are expected below.
        for (int row : new int[] {0, 2}) {
            // A view holder can be null until the row is laid out, so each tap waits for its
            // holder first.
            AppRun.idleUntil(() -> list.findViewHolderForAdapterPosition(row) != null, 2000);
            list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.root_item_view).performClick();
        }
        invite.findViewById(R.id.send_invites_imageButton).performClick();
        // The condition is always false, so this idles 300 and gives the message dialog time to
        // attach.
        AppRun.idleUntil(() -> false, 300);
        // The dialog is a child fragment of InviteFriendsFragment, so it is looked up through that
        // fragment's child manager by tag.
        DialogFragment message = (DialogFragment) ((FragmentActivity) invite).getSupportFragmentManager()
                .findFragmentByTag(InviteFriendsFragment.TAG).getChildFragmentManager().findFragmentByTag("invite_message_dialog");
        ((EditText) message.getDialog().findViewById(R.id.invite_values_textView)).append(" See you there!");
        // The text is captured after the append, so the expected message includes the user's
        // addition, and it is expected once for each of the two invitations.
        String text = ((EditText) message.getDialog().findViewById(R.id.invite_values_textView)).getText().toString();
        message.getDialog().findViewById(R.id.dialog_invite_positive_button).performClick();
        assertTrue(AppRun.idleUntil(() -> AppRun.backend().invited(ME).size() == 2, 10000));
        assertEquals(Arrays.asList("+12025557101", "+12025557104"), AppRun.backend().invited(ME));
        assertEquals(Arrays.asList(text, text), AppRun.backend().inviteMessages(ME));
        assertTrue(invite.isFinishing());
    }

    /** Leaves Firebase's token store as Firebase leaves it after a token was issued for this app version. */
    private static void givePushToken(String token) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The stored appVersion is the installed versionCode, so the entry is tied to the version
        // that is running.
        int version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        String entry = new JSONObject().put("token", token).put("appVersion", Integer.toString(version))
                .put("timestamp", System.currentTimeMillis()).toString();
        // The entry is JSON with token, appVersion and the current time; commit writes it
        // synchronously, so it is stored before Home starts.
        app.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).edit()
                .putString("|T|" + app.getString(R.string.gcm_defaultSenderId) + "|*", entry).commit();
    }
}
