package com.gartabex.android.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;

import com.gartabex.android.AppRun;
import com.gartabex.android.R;
import com.gartabex.android.adapter.ContactListAdapter;
import com.gartabex.android.fragment.ContactsFragment;
import com.gartabex.android.interfaces.ContactListInterface;
import com.gartabex.android.activity.ProfileActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J33: the contacts tab lists the device's contacts and marks the app users among them. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTabTest {
    /** Hosts the contacts tab as Home does (Home's other tabs are being mended). */
    public static class Host extends AppCompatActivity implements ContactListInterface {
        @Override
        protected void onCreate(Bundle state) {
            setTheme(R.style.Theme_GartaBex);
            super.onCreate(state);
            ContactsFragment tab = ContactsFragment.newInstance(0);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab, "contacts").commitNow();
            tab.setUserVisibleHint(true);
        }

        @Override
        public void showFloatingActionButton() {
        }

        @Override
        public void hideFloatingActionButton() {
        }
    }

    @Test
    public void listsDeviceContactsAndMarksAppUsers() {
        DeviceContacts.install();
        AppRun.backend().addUser("bob-j33@example.com", "secret123");
        DeviceContacts.add("Alice Able", "+12025550101", null);
        String bob = DeviceContacts.add("Bob Friend", "+12025550102", "bob-j33@example.com");
        DeviceContacts.add("Carol Cane", "+12025550103", null);
        AppRun.registerAndLogIn("me-j33@example.com", "secret123");

        Host home = Robolectric.buildActivity(Host.class).setup().get();
        AppRun.nextStarted(home, 2000);
        RecyclerView list = home.findViewById(R.id.list);
        ContactListAdapter adapter = (ContactListAdapter) list.getAdapter();
        AppRun.idleUntil(() -> adapter.getItemCount() == 3 && adapter.getItem(1).isGartaBexContact(), 10000);
        assertTrue(AppRun.visibleTexts(home).contains("Alice Able\nBob Friend\nCarol Cane"));
        assertEquals(Arrays.asList(false, true, false), Arrays.asList(adapter.getItem(0).isGartaBexContact(),
                adapter.getItem(1).isGartaBexContact(), adapter.getItem(2).isGartaBexContact()));

        // A tap on a row opens that contact's profile (after the calling permissions are answered).
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent profile = AppRun.nextStarted(home, 3000);
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(bob, profile.getStringExtra("com.gartabex.android.CONTACT_ID"));
    }
}
