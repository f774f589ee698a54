/*
 * Installs two device contacts, signs up, and marks the first contact method of the add-favourites
 * list's first row as a favourite. The test then checks that the contacts tab's favourites filter
 * shows Alice and not Carol. Tapping the same view again must leave the favourites empty. Each
 * check reopens the contacts tab and applies the favourites filter again, so the list it reads is
 * built from the current state.
 */
package com.gartabex.android.contacts;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.gartabex.android.AppRun;
import com.gartabex.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A number picked on the add-favorites screen (from the contacts tab's empty favourites) shows in the contacts tab's favorites; a second tap removes it. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {
    @Test
    public void addAndRemoveFavorite() {
        DeviceContacts.install();
        DeviceContacts.add("Alice Able", "+12025550101", null);
        DeviceContacts.add("Carol Cane", "+12025550103", null);
        AppRun.registerAndLogIn("me-favorites@example.com", "secret123");

        // The contacts tab's favourites, still empty, offer to add one.
        Activity add = ContactsTabTest.openAddFavorites();
        RecyclerView list = add.findViewById(R.id.list);
        // The test waits for Carol, the last contact, to appear before touching the first row.
        assertTrue(AppRun.idleUntil(() -> AppRun.visibleTexts(add).contains("Carol Cane"), 10000));
        // This is the first contact-method view in the list's first row, which the checks below
        // expect to be Alice's mobile.
        View aliceMobile = ((ViewGroup) list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.contact_method_container)).getChildAt(0);
        aliceMobile.performClick();

        View home = ContactsTabTest.openContactsTab().getView();
        home.findViewById(R.id.button_filter_favorites).performClick();
        View favorites = home.findViewById(R.id.favorites_root_view);
        assertTrue(AppRun.idleUntil(() -> AppRun.visibleTexts(favorites).contains("Alice Able"), 10000));
        assertFalse(AppRun.visibleTexts(favorites).contains("Carol Cane"));

        // The view kept from the add-favourites screen is tapped a second time.
        aliceMobile.performClick();
        home = ContactsTabTest.openContactsTab().getView();
        home.findViewById(R.id.button_filter_favorites).performClick();
        View empty = home.findViewById(R.id.empty_favorites_contacts);
        assertTrue(AppRun.idleUntil(() -> empty.isShown(), 10000));
    }
}
