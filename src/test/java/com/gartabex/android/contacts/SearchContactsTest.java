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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Search the contacts by name, open the profile of the one picked; an app user's profile. */
@RunWith(RobolectricTestRunner.class)
public class SearchContactsTest {
    @Test
    public void searchAndOpenProfile() {
        DeviceContacts.install();
        DeviceContacts.add("Alice Able", "+12025550101", null);
        String carol = DeviceContacts.add("Carol Cane", "+12025550103", null);
        AppRun.registerAndLogIn("me-j35@example.com", "secret123");
        RecyclerView tab = ContactsTabTest.openContactsTab().getView().findViewById(R.id.list);
        AppRun.idleUntil(() -> tab.getAdapter().getItemCount() == 2, 10000);

        Activity search = AppRun.launch(new Intent(RuntimeEnvironment.getApplication(), SearchContactActivity.class));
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

        // An app user who is no device contact opens as a persona profile, as a chat or a user search opens it.
        String dave = AppRun.backend().addUser("dave-j35@example.com", "secret123");
        Activity persona = AppRun.launch(new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class)
                .putExtra(ProfileActivity.INTENT_EXTRA_PERSONA_KEY, dave));
        assertTrue(AppRun.idleUntil(() -> AppRun.visibleTexts(persona).contains("dave-j35"), 5000));
    }
}
