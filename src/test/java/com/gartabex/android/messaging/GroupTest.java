/*
 * Exercises group chats against the backend with real peer accounts. The tests cover creating a
 * group through Compose, sending to and receiving from its members, renaming it and listing its
 * members. They also cover setting its picture, refusing a send when a phone member needs a number
 * the user lacks, and the order of queued push notifications. The group helper builds the
 * conversation through the message service from each peer's JID contact method plus the user's
 * own, and open finds its thread by the member-count label in the inbox. menuDialog clicks a
 * thread menu item and waits for a newer dialog to show.
 */
package com.gartabex.android.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.EditText;

import com.gartabex.android.AppRun;
import com.gartabex.android.R;
import com.gartabex.android.activity.GroupConversationActivity;
import com.gartabex.android.activity.HomeActivity;
import com.gartabex.android.notification.NotificationHandler;
import com.gartabex.android.services.GartabexFirebaseMessagingService;
import com.gartabex.android.util.PermissionsUtil;
import com.gartabex.data.ContactMethod;
import com.gartabex.data.Conversation;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The app user makes a group of two other users (or picks a member from the device contacts its typed part of a name suggests), messages it, renames it and lists its members. */
@RunWith(RobolectricTestRunner.class)
public class GroupTest {

    @Test
    public void createAGroupAndMessageBothMembers() throws Exception {
        // Each peer is its own backend account, closed when the try block ends.
        try (Peer b = new Peer(AppRun.backend(), "gb" + System.nanoTime() + "@example.com");
             Peer c = new Peer(AppRun.backend(), "gc" + System.nanoTime() + "@example.com")) {
            AppRun.registerAndLogIn("ga" + System.nanoTime() + "@example.com", "secret123");
            // Both peers are stored as contacts before Compose opens.
            for (Peer p : new Peer[] {b, c}) {
                AppRun.api().getContactsService().getAndAddContactMethod(null, p.jid, ContactMethod.ContactMethodType.JID, null, null);
            }
            Activity home = AppRun.tapMessagesMenu(R.id.fab_group_message); // then Group chat in the type chooser
            // The chooser appears only after the tap, so the test waits until a dialog exists and
            // is showing.
            assertTrue(AppRun.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 2000));
            // This button in the chooser starts the group Compose that the next started intent
            // opens.
            ShadowDialog.getLatestDialog().findViewById(R.id.reply_all_group_button).performClick();
            Activity compose = AppRun.launch(AppRun.nextStarted(home, 5000));
            ((EditText) compose.findViewById(R.id.messageInput)).setText("hi group");
            // With text typed but no member picked, send stays disabled.
            assertFalse(compose.findViewById(R.id.sendButton).isEnabled()); // no member picked: refused
            AppRun.pickRecipient(compose, b.jid);
            AppRun.pickRecipient(compose, c.jid);
            compose.findViewById(R.id.sendButton).performClick();
            // The started activity must be the group thread, not the one-to-one thread.
            Intent thread = AppRun.nextStarted(compose, 10000);
            assertEquals(GroupConversationActivity.class.getName(), thread.getComponent().getClassName());
            assertTrue(AppRun.idleUntil(() -> b.messageWith("hi group") != null && c.messageWith("hi group") != null, 5000));
            // b's copy names c, so the stanza sent to each member carries the other member's
            // address as well.
            assertTrue(b.messageWith("hi group").contains(c.jid));
        }
    }

    @Test
    public void groupComposeSuggestsADeviceContactByName() {
        // Reuses the one-to-one Compose helpers with the same two device contacts; the group
        // Compose must offer the same single suggestion row for "Qu" and then show one chip.
        ChatTest.quinnAndAliceOnThePhone();
        AppRun.registerAndLogIn("qa" + System.nanoTime() + "@example.com", "secret123");
        Activity home = AppRun.tapMessagesMenu(R.id.fab_group_message);
        assertTrue(AppRun.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 2000));
        ShadowDialog.getLatestDialog().findViewById(R.id.reply_all_group_button).performClick();
        Activity compose = AppRun.launch(AppRun.nextStarted(home, 5000));
        ChatTest.pickSuggestion(compose, "Qu", "Quinn Quill\nMobile (202) 555-0177\n");
        assertTrue(AppRun.idleUntil(() -> ChatTest.chips(compose).size() == 1
                && AppRun.visibleTexts(ChatTest.chips(compose).get(0)).contains("Quinn Quill"), 5000));
    }

    /** A group conversation of the logged in user with the peers, as the compose screen makes it. */
    private static Conversation group(Peer... peers) {
        // Each peer's JID contact method is fetched or added, then the user's own JID contact
        // method is appended, so group(b, c) yields three members.
        List<ContactMethod> members = new ArrayList<ContactMethod>();
        for (Peer p : peers) {
            members.add(AppRun.api().getContactsService().getAndAddContactMethod(null, p.jid, ContactMethod.ContactMethodType.JID, null, null));
        }
        members.add(AppRun.api().getUserService().getLoggedInUser().getCurrentPersona().getJidContactMethod());
        // The returned conversation's id is what the tests later use to look the group up again.
        return AppRun.api().getMessageService().getConversation(members);
    }

    /** The group's thread, opened from its inbox row (the one showing the group's member count). */
    private static Activity open(Conversation group) {
        // The inbox row is found by the member-count string formatted with the contact-method
        // count, which includes the user; for group(b, c) the count is 3.
        return AppRun.openThread(String.format(RuntimeEnvironment.getApplication().getString(R.string.label_conversation_member_count),
                String.valueOf(group.getContactMethods().size())));
    }

    /** The dialog the thread's menu item opens. */
    private static Dialog menuDialog(Activity thread, int item) {
        // The previous latest dialog is kept, so the wait below accepts only a dialog shown after
        // the click.
        Dialog before = ShadowDialog.getLatestDialog();
        shadowOf(thread).clickMenuItem(item);
        // The dialog must differ from the earlier one and also be showing, or the poll continues
        // for up to 3 s.
        assertTrue(AppRun.idleUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing(), 3000));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void groupThreadShowsSentAndReceived() throws Exception {
        try (Peer b = new Peer(AppRun.backend(), "tb" + System.nanoTime() + "@example.com");
             Peer c = new Peer(AppRun.backend(), "tc" + System.nanoTime() + "@example.com")) {
            AppRun.registerAndLogIn("ta" + System.nanoTime() + "@example.com", "secret123");
            Activity thread = open(group(b, c)); // the creator has no number of its own
            ((EditText) thread.findViewById(R.id.messageInput)).setText("to all");
            thread.findViewById(R.id.sendButton).performClick();
            // The thread must show the text, and both peers must then receive their own copies.
            assertTrue(AppRun.idleUntil(() -> AppRun.visibleTexts(thread).contains("to all"), 5000));
            assertTrue(AppRun.idleUntil(() -> b.messageWith("to all") != null && c.messageWith("to all") != null, 5000));
            // c answers the others in the same thread, its own address swapped for the creator's
            String me = AppRun.api().getUserService().getLoggedInUser().getCurrentPersona().getJidContactMethod().getAddress();
            // c re-sends the stanza it received with the from attribute removed, the body changed
            // and every occurrence of c's JID replaced by the user's, so the copy reaches the user
            // as a reply in the same thread.
            c.send(c.messageWith("to all").replaceAll(" from=\"[^\"]*\"", "").replace("to all", "back to all").replace(c.jid, me));
            assertTrue(AppRun.idleUntil(() -> AppRun.visibleTexts(thread).contains("back to all"), 5000));
            // b must also receive the reply, which shows that a member's reply in the group
            // reaches the other members, not only the user.
            assertTrue(AppRun.idleUntil(() -> b.messageWith("back to all") != null, 5000));
        }
    }

    @Test
    public void creatorRenamesTheGroupAndListsItsMembers() throws Exception {
        // The local parts are kept separately because the members dialog lists each peer by that
        // name.
        String nb = "rb" + System.nanoTime(), nc = "rc" + System.nanoTime();
        try (Peer b = new Peer(AppRun.backend(), nb + "@example.com"); Peer c = new Peer(AppRun.backend(), nc + "@example.com")) {
            AppRun.registerAndLogIn("ra" + System.nanoTime() + "@example.com", "secret123");
            Conversation group = group(b, c);
            Activity thread = open(group);
            Dialog edit = menuDialog(thread, R.id.menu_change_group_name);
            // The rename dialog also carries the group picture description, so it is the combined
            // name-and-picture dialog.
            assertTrue(AppRun.visibleTexts(edit.getWindow().getDecorView()).contains(thread.getString(R.string.change_group_picture_description)));
            ((EditText) edit.findViewById(R.id.group_name_edit_Text)).setText("Team");
            edit.findViewById(R.id.save_text_view).performClick();
            // Save closes the dialog, and the new topic is read back from the message service at
            // once.
            assertFalse(edit.isShowing());
            assertEquals("Team", AppRun.api().getMessageService().findConversationById(group.getId()).getTopic());
            // The thread is finished and opened again, so its action bar is built from the stored
            // topic.
            thread.finish();
            Activity again = open(group);
            String back = again.getString(R.string.btn_back);
            // Visible texts are joined with newlines, so the back label directly followed by Team
            // places the title beside the back control.
            assertTrue(AppRun.idleUntil(() -> AppRun.visibleTexts(again).contains(back + "\nTeam\n"), 3000)); // the action bar

            Dialog members = menuDialog(again, R.id.menu_group_members);
            String close = again.getString(R.string.button_close) + "\n";
            // Member order is not fixed, so both orders pass; only the close label and the two
            // peers are listed, not the user.
            assertTrue(AppRun.idleUntil(() -> AppRun.visibleTexts(members.getWindow().getDecorView()).equals(close + nb + "\n" + nc + "\n")
                    || AppRun.visibleTexts(members.getWindow().getDecorView()).equals(close + nc + "\n" + nb + "\n"), 3000));
            members.findViewById(R.id.dismiss_text_view).performClick();
            assertFalse(members.isShowing());
            // The extended back control must start Home.
            again.findViewById(R.id.action_bar_extended_back).performClick();
            assertEquals(HomeActivity.class.getName(), AppRun.nextStarted(again, 2000).getComponent().getClassName());
        }
    }

    @Test
    public void creatorPicksAGroupPictureThatIsKept() throws Exception {
        try (Peer b = new Peer(AppRun.backend(), "pb" + System.nanoTime() + "@example.com");
             Peer c = new Peer(AppRun.backend(), "pc" + System.nanoTime() + "@example.com")) {
            AppRun.registerAndLogIn("pa" + System.nanoTime() + "@example.com", "secret123");
            Conversation group = group(b, c);
            Activity thread = open(group);
            // Storage permission is granted before the avatar is tapped, so the picker path is not
            // held up by a permission request.
            shadowOf(thread.getApplication()).grantPermissions(PermissionsUtil.SIMPLE_STORAGE);
            menuDialog(thread, R.id.menu_change_group_name).findViewById(R.id.update_group_avatar_image_view).performClick();
            // Item 1 of the alert is the gallery choice; the intent it starts is answered below
            // with a file.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // the gallery
            Intent pick = AppRun.nextStarted(thread, 5000);
            // An 8 by 8 JPEG in the cache directory gives the app a real image to read when the
            // pick result comes back.
            File photo = new File(thread.getCacheDir(), "group.jpg");
            try (FileOutputStream out = new FileOutputStream(photo)) {
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            // receiveResult delivers RESULT_OK with the file URI, as though the gallery had
            // returned it.
            shadowOf(thread).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
            // The poll ends once the group's stored avatar URL is non-empty, meaning the picture
            // was processed and saved.
            assertTrue(AppRun.idleUntil(() -> !TextUtils.isEmpty(AppRun.api().getMessageService()
                    .findConversationById(group.getId()).getGroupConversationAvatarUrl()), 10000));
            String url = AppRun.api().getMessageService().findConversationById(group.getId()).getGroupConversationAvatarUrl();
            thread.finish();
            Dialog again = menuDialog(open(group), R.id.menu_change_group_name);
            // After reopening, the dialog's avatar view must be tagged with the same stored URL,
            // which shows the picture is kept.
            assertTrue(AppRun.idleUntil(() -> url.equals(again.findViewById(R.id.contactAvatar).getTag()), 5000));
        }
    }

    @Test
    public void aGroupWithAPhoneMemberAsksTheUserWithoutANumberForOne() throws Exception {
        try (Peer b = new Peer(AppRun.backend(), "nb" + System.nanoTime() + "@example.com")) {
            AppRun.registerAndLogIn("na" + System.nanoTime() + "@example.com", "secret123");
            // The members are b by JID, a mobile number and the user; the mobile member is what
            // makes the send ask for a phone number.
            Conversation group = AppRun.api().getMessageService().getConversation(Arrays.asList(
                    AppRun.api().getContactsService().getAndAddContactMethod(null, b.jid, ContactMethod.ContactMethodType.JID, null, null),
                    AppRun.api().getContactsService().getAndAddContactMethod(null, "+12125550123", ContactMethod.ContactMethodType.PSTN_MOBILE, null, null),
                    AppRun.api().getUserService().getLoggedInUser().getCurrentPersona().getJidContactMethod()));
            Activity thread = open(group);
            ((EditText) thread.findViewById(R.id.messageInput)).setText("needs a number");
            // The dialog shown before the tap is kept, so only a newer dialog with the
            // phone-number prompt passes.
            Dialog asked = ShadowDialog.getLatestDialog();
            thread.findViewById(R.id.sendButton).performClick();
            assertTrue(AppRun.idleUntil(() -> ShadowDialog.getLatestDialog() != asked && AppRun.visibleTexts(ShadowDialog.getLatestDialog()
                    .getWindow().getDecorView()).contains(thread.getString(R.string.phone_number_required)), 3000));
            assertEquals("needs a number", ((EditText) thread.findViewById(R.id.messageInput)).getText().toString()); // not sent
        }
    }

    @Test
    public void aPushQueuedBehindAGroupPushIsNotifiedAfterIt() throws Exception {
        try (Peer b = new Peer(AppRun.backend(), "qb" + System.nanoTime() + "@example.com");
             Peer c = new Peer(AppRun.backend(), "qc" + System.nanoTime() + "@example.com");
             Peer d = new Peer(AppRun.backend(), "qd" + System.nanoTime() + "@example.com")) {
            AppRun.registerAndLogIn("qa" + System.nanoTime() + "@example.com", "secret123");
            Conversation group = group(b, c);
            String me = AppRun.api().getUserService().getLoggedInUser().getCurrentPersona().getJidContactMethod().getAddress();
            // setupService creates the Firebase messaging service, so onMessageReceived can be
            // called on it directly.
            GartabexFirebaseMessagingService fcm = Robolectric.setupService(GartabexFirebaseMessagingService.class);
            // The flag is shared with the listener: d's push is injected only once, and the final
            // check knows it happened.
            boolean[] second = new boolean[1];
            // while the group push waits for its refresh, d (not yet known) writes, and d's profile arrives before the refresh ends
            AppRun.api().getMessageService().addMessageServicePushNotificationServiceListener((id, cookie) -> {
                // On its first call, the listener delivers d's push from inside the group push's
                // handling, then blocks until d's persona has an id or 5 s pass.
                if (!second[0]) {
                    second[0] = true;
                    // d's push carries its own message and conversation ids, and its body ends
                    // with after the group.
                    fcm.onMessageReceived(new RemoteMessage.Builder("gcm.example").addData("pt", "0").addData("fj", d.jid).addData("tj", me)
                            .addData("mid", "q-2").addData("cid", "q-c2").addData("body", d.name + ": after the group").build());
                    long end = System.currentTimeMillis() + 5000;
                    while (TextUtils.isEmpty(AppRun.api().getContactsService().getContactMethodByJid(d.jid).getPersona().getId())
                            && System.currentTimeMillis() < end) {
                        // Each loop parks for 20 ms, so the wait polls without spinning.
                        LockSupport.parkNanos(20000000L);
                    }
                }
            });
            // The group push is sent after the listener is registered; it carries b's JID, a
            // bracketed list of the user's and c's addresses, and the group's id.
            fcm.onMessageReceived(new RemoteMessage.Builder("gcm.example").addData("pt", "0").addData("fj", b.jid)
                    .addData("tj", "[" + me + "," + c.jid + "]").addData("mid", "q-1").addData("cid", group.getId())
                    .addData("body", b.name + ": to the group").build());
            NotificationManager shown = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
            assertTrue(AppRun.idleUntil(() -> {
                // The notification is read under the message-notification id with a null tag.
                Notification n = shadowOf(shown).getNotification(null, NotificationHandler.MESSAGE_NOTIFICATION);
                // CarExtender's unread conversation exposes the notification's message lines;
                // while no notification exists, the array is empty and the poll keeps going.
                String[] lines = n == null ? new String[0] : new NotificationCompat.CarExtender(n).getUnreadConversation().getMessages();
                // The last two lines must be b's group text and then d's, for example ending "…:
                // to the group", "…: after the group", and the notification text must show the
                // later one.
                return second[0] && lines.length >= 2 && lines[lines.length - 2].endsWith("to the group") // in the order they came
                        && lines[lines.length - 1].endsWith("after the group")
                        && n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith("after the group");
            }, 5000));
        }
    }
}
