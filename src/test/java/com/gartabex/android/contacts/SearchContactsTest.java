package com.gartabex.android.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import com.gartabex.android.AppRun;
import com.gartabex.android.R;
import com.gartabex.android.activity.ProfileActivity;
import com.gartabex.android.activity.SearchContactActivity;
import com.gartabex.android.fragment.ContactsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Search the contacts by name (the contacts tab's floating button), open the profile of the one picked. */
@RunWith(RobolectricTestRunner.class)
public class SearchContactsTest {
    @Test
    public void searchAndOpenProfile() {
        DeviceContacts.install();
        DeviceContacts.add("Alice Able", "+12025550101", null);
        String carol = DeviceContacts.add("Carol Cane", "+12025550103", null);
        AppRun.registerAndLogIn("me-search@example.com", "secret123");
        ContactsFragment tab = ContactsTabTest.openContactsTab();
        RecyclerView list = tab.getView().findViewById(R.id.list);
        AppRun.idleUntil(() -> list.getAdapter().getItemCount() == 2, 10000);

        // On the contacts tab, Home's floating button opens the search.
        tab.getActivity().findViewById(R.id.home_floating_action_button).performClick();
        Intent open = AppRun.nextStarted(tab.getActivity(), 2000);
        assertEquals(SearchContactActivity.class.getName(), open.getComponent().getClassName());
        Activity search = AppRun.launch(open);
        AutoCompleteTextView box = search.findViewById(R.id.search_contact);
        AppRun.idleUntil(() -> box.getAdapter().getCount() == 2, 5000);
        box.performClick();
        box.setText("car");
        // A query of blanks is an empty query: the whole list again.
        box.setText("  ");
        assertEquals(2, box.getAdapter().getCount());
        box.setText("car");
        ListView dropDown = ((android.widget.ListPopupWindow) ReflectionHelpers.getField(box, "mPopup")).getListView();
        assertTrue(AppRun.idleUntil(() -> AppRun.visibleTexts(dropDown).equals("Carol Cane\n"), 5000));
        // The row's click as the text view hands it on (its own text replacement would refilter at once here,
        // Robolectric's filters being synchronous).
        box.getOnItemClickListener().onItemClick(dropDown, dropDown.getChildAt(0), 0, 0);
        Intent profile = AppRun.nextStarted(search, 3000);
        assertEquals(carol, profile.getStringExtra(ProfileActivity.INTENT_EXTRA_CONTACT_KEY));
        Activity shown = AppRun.launch(profile);
        assertTrue(AppRun.visibleTexts(shown).contains("Carol Cane\n"));
        assertTrue(AppRun.visibleTexts(shown).contains("(202) 555-0103"));
    }
}
