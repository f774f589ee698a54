/*
 * Follows the find-a-friend path. The add-favourites screen's options menu opens a choices dialog,
 * and its second entry starts the search screen. The search looks up the peer's email and opens a
 * profile keyed by the peer's JID. The profile's compose button then starts Compose with the
 * peer's contact method. Each step checks the started intent's target class before launching it.
 */
package com.gartabex.android.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.gartabex.android.AppRun;
import com.gartabex.android.R;
import com.gartabex.android.activity.ComposeActivity;
import com.gartabex.android.activity.FindUserActivity;
import com.gartabex.android.activity.ProfileActivity;
import com.gartabex.android.contacts.ContactsTabTest;
import com.gartabex.data.ContactMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Find more friends, in the menu of the screen that adds favourites, searches another user's address on the server;
 * the found user's profile starts a chat.
 */
@RunWith(RobolectricTestRunner.class)
public class FindUserTest {
    @Test
    public void foundUserOpensProfileThatStartsAChat() throws Exception {
        String email = "f" + System.nanoTime() + "@example.com";
        try (Peer b = new Peer(AppRun.backend(), email)) {
            AppRun.registerAndLogIn("a" + System.nanoTime() + "@example.com", "secret123");
            // The contacts tab's favourites open the add-favorites screen, whose menu offers Find more friends.
            Activity add = ContactsTabTest.openAddFavorites();
            // performIdentifierAction returns true only if the menu holds the find-friends item
            // and handled it.
            assertTrue(shadowOf(add).getOptionsMenu().performIdentifierAction(R.id.menu_find_friends, 0));
            ListView choices = ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_listView);
            // Position 1 and id 1 pick the second row of the dialog's list; no row view is passed.
            choices.performItemClick(null, 1, 1);
            Intent search = AppRun.nextStarted(add, 5000);
            assertEquals(FindUserActivity.class.getName(), search.getComponent().getClassName());
            Activity find = AppRun.launch(search);
            ((EditText) find.findViewById(R.id.search_friend_editText)).setText(email);
            find.findViewById(R.id.search_button).performClick();
            Intent profile = AppRun.nextStarted(find, 10000);
            assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
            // The persona key extra carries the found user's JID, not the typed email.
            assertEquals(b.jid, profile.getStringExtra("com.gartabex.android.INTENT_EXTRA_PERSONA_KEY"));

            // The profile shows the user and starts a chat with them.
            Activity shown = AppRun.launch(profile);
            assertTrue(AppRun.idleUntil(() -> AppRun.visibleTexts(shown).contains(email.substring(0, email.indexOf('@'))), 5000)); // the user's name
            // The holder array lets the polling lambda keep the button it found for the click that
            // follows.
            View[] message = {null};
            // The button is looked up again on each poll, so one added after the profile loads is
            // still found; it must also be shown, not merely present.
            assertTrue(AppRun.idleUntil(() -> (message[0] = shown.findViewById(R.id.compose_imageButton)) != null && message[0].isShown(), 5000));
            message[0].performClick();
            Intent chat = AppRun.nextStarted(shown, 5000);
            assertEquals(ComposeActivity.class.getName(), chat.getComponent().getClassName());
            // The extra is a serialized ContactMethod whose address must equal the peer's JID.
            assertEquals(b.jid, ((ContactMethod) chat.getSerializableExtra(ComposeActivity.REAL_CONTACT_METHOD_BUNDLE)).getAddress());
        }
    }
}
