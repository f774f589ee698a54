package com.gartabex.android.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.gartabex.android.AppRun;
import com.gartabex.android.R;
import com.gartabex.android.adapter.ContactListAdapter;
import com.gartabex.android.fragment.ContactsFragment;
import com.gartabex.android.activity.ComposeActivity;
import com.gartabex.android.activity.HomeActivity;
import com.gartabex.android.activity.InCallActivity;
import com.gartabex.android.activity.ProfileActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The contacts tab lists the device's contacts and marks the app users among them; a row opens the contact's profile, whose call and message buttons act. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTabTest {
    /** Opens Home on its contacts tab, answering the contacts permission request. */
    public static ContactsFragment openContactsTab() {
        Activity home = AppRun.homeTab(HomeActivity.TAB_CONTACTS);
        AppRun.nextStarted(home, 2000);
        for (Fragment tab : ((FragmentActivity) home).getSupportFragmentManager().getFragments()) {
            if (tab instanceof ContactsFragment) {
                return (ContactsFragment) tab;
            }
        }
        throw new AssertionError("Home shows no contacts tab");
    }

    /** From the contacts tab's empty favourites, its "add a favourite" opens the add-favourites screen (contacts allowed). */
    public static Activity openAddFavorites() {
        ContactsFragment tab = openContactsTab();
        tab.getView().findViewById(R.id.button_filter_favorites).performClick();
        View addFavorite = tab.getView().findViewById(R.id.empty_screen_add_favorite);
        assertTrue(AppRun.idleUntil(() -> addFavorite.isShown() && addFavorite.getHeight() > 0, 2000));
        addFavorite.performClick();
        Activity add = AppRun.launch(AppRun.nextStarted(tab.getActivity(), 5000));
        AppRun.nextStarted(add, 2000); // the screen asks for contacts; the user allows it
        return add;
    }

    @Test
    public void listsDeviceContactsAndMarksAppUsers() {
        DeviceContacts.install();
        AppRun.backend().addUser("bob-contacts-tab@example.com", "secret123");
        DeviceContacts.add("Alice Able", "+12025550101", null);
        String bob = DeviceContacts.add("Bob Friend", "+12025550102", "bob-contacts-tab@example.com");
        DeviceContacts.add("Carol Cane", "+12025550103", null);
        AppRun.registerAndLogIn("me-contacts-tab@example.com", "secret123");

        ContactsFragment tab = openContactsTab();
        RecyclerView list = tab.getView().findViewById(R.id.list);
        ContactListAdapter adapter = (ContactListAdapter) list.getAdapter();
        AppRun.idleUntil(() -> adapter.getItemCount() == 3 && adapter.getItem(1).isGartaBexContact(), 10000);
        assertTrue(AppRun.visibleTexts(tab.getView()).contains("Alice Able\nBob Friend\nCarol Cane"));
        assertEquals(Arrays.asList(false, true, false), Arrays.asList(adapter.getItem(0).isGartaBexContact(),
                adapter.getItem(1).isGartaBexContact(), adapter.getItem(2).isGartaBexContact()));

        // A tap on a row opens that contact's profile (after the calling permissions are answered).
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent profile = AppRun.nextStarted(tab.getActivity(), 3000);
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(bob, profile.getStringExtra("com.gartabex.android.CONTACT_ID"));

        // The profile lists Bob's e-mail and, first among his numbers, his app address, whose call button calls him
        // in the app and whose message button opens a new message to him.
        Activity shown = AppRun.launch(profile);
        assertTrue(AppRun.idleUntil(() -> AppRun.visibleTexts(shown).contains("bob-contacts-tab@example.com"), 5000));
        View app = ((ViewGroup) shown.findViewById(R.id.phone_list_placeHolder)).getChildAt(0);
        app.findViewById(R.id.call_imageButton).performClick();
        Intent call = AppRun.nextStarted(shown, 10000);
        assertEquals(InCallActivity.class.getName(), call.getComponent().getClassName());
        app.findViewById(R.id.compose_imageButton).performClick();
        Intent message = AppRun.nextStarted(shown, 5000);
        assertEquals(ComposeActivity.class.getName(), message.getComponent().getClassName());
    }
}
