package com.gartabex.android.links;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.gartabex.android.AppRun;
import com.gartabex.android.R;
import com.gartabex.android.activity.ConversationActivity;
import com.gartabex.android.activity.CustomizeNumberActivity;
import com.gartabex.android.activity.DialerActivity;
import com.gartabex.android.activity.GartaBexLinks;
import com.gartabex.android.activity.HomeActivity;
import com.gartabex.android.activity.MyNumberActivity;
import com.gartabex.android.activity.SettingsActivity;
import com.gartabex.android.activity.StickerStoreActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** np:// links, delivered as the system would, open their screens for a logged-in user; an unknown one just closes. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinksTest {
    @Test
    public void linksOpenTheirScreens() {
        AppRun.registerAndLogIn("links@settings.test", "secret123");
        // The path segment after "dial" becomes the PHONE_NUMBER extra, which is checked on last
        // next.
        assertEquals(DialerActivity.class.getName(), opened("np://dial/5551234").getComponent().getClassName());
        assertEquals("5551234", last.getStringExtra("PHONE_NUMBER"));
        assertEquals(StickerStoreActivity.class.getName(), opened("np://stickers").getComponent().getClassName());
        assertEquals(SettingsActivity.class.getName(), opened("np://settings").getComponent().getClassName());
        // The expected screen depends on the account: with a number the link opens
        // MyNumberActivity, and without one it opens CustomizeNumberActivity.
        boolean hasNumber = AppRun.api().getUserService().getLoggedInUser().getCurrentPersona().hasTptn();
        assertEquals((hasNumber ? MyNumberActivity.class : CustomizeNumberActivity.class).getName(),
                opened("np://mynumber").getComponent().getClassName());
        assertEquals(ConversationActivity.class.getName(), opened("np://conversation/c-42").getComponent().getClassName());
        assertEquals("c-42", last.getStringExtra("com.gartabex.android.activity.BUNDLE_CONVERSATION_ID"));
        // An unknown path starts nothing, so opened returns null, and the link activity must then
        // be finishing.
        assertNull(opened("np://nosuchpage"));
        assertTrue(links.isFinishing());
    }

    @Test
    public void contactsLinkOpensHomeOnContactsTab() {
        AppRun.registerAndLogIn("contactslink@settings.test", "secret123");
        // The intent is launched for real so the pager's selected page can be read.
        HomeActivity home = (HomeActivity) AppRun.launch(opened("np://contacts"));
        assertEquals(HomeActivity.TAB_CONTACTS, ((ViewPager) home.findViewById(R.id.layout_home_viewpager)).getCurrentItem());
        // The contacts tab's root view appears later, so it is polled for up to 5000 ms.
        assertTrue(AppRun.idleUntil(() -> home.findViewById(R.id.contacts_root_view) != null, 5000));
    }

    @Test
    public void earnPageShowsOnlyItsOptions() {
        AppRun.registerAndLogIn("earnlink@settings.test", "secret123");
        opened("np://earnpage");
        // The earn page shows as a dialog, so the texts are collected from the dialog's window and
        // not from the activity.
        String shown = AppRun.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(shown.contains(links.getString(R.string.row_complete_offers)));
        // Each of these four rows must be absent from the dialog.
        for (int hidden : new int[] {R.string.row_buy_credits, R.string.row_earn_credits, R.string.row_invite_friends, R.string.row_make_call}) {
            assertFalse(shown.contains(links.getString(hidden)));
        }
    }

    private Activity links;
    private Intent last;

    /** Delivers the link to GartaBexLinks and returns the screen it opened (the top of the stack it built). */
    private Intent opened(String link) {
        links = AppRun.deliverLink(link);
        assertEquals(GartaBexLinks.class, links.getClass());
        // The first started intent is kept as the result, waiting up to 1000 ms for it.
        last = AppRun.nextStarted(links, 1000);
        // The empty loop drains any further started intents so none stay queued on the link
        // activity.
        while (shadowOf(links).getNextStartedActivity() != null) {
            // the parents of the stack, started beneath it
        }
        return last;
    }
}
