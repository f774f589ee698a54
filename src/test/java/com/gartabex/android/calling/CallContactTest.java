/*
 * Drives the dialer's contacts path end to end under Robolectric. One device contact and a
 * calling-ready user with a phone number are set up first. The dialer's Contacts item then opens
 * the contacts screen, and tapping the listed number must start the in-call screen addressed to
 * that number.
 */
package com.gartabex.android.calling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.gartabex.android.AppRun;
import com.gartabex.android.R;
import com.gartabex.android.activity.ContactsMakeCallActivity;
import com.gartabex.android.activity.InCallActivity;
import com.gartabex.android.contacts.DeviceContacts;
import com.gartabex.android.util.PermissionsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The dialer's Contacts menu item opens its contacts screen, which lists device contacts; tapping a contact's number calls it. */
@RunWith(RobolectricTestRunner.class)
public class CallContactTest {
    @Test
    public void tapNumberCallsContact() {
        DeviceContacts.install();
        // This is the only contact added, so the list below reads adapter position 0 and the first
        // child of its contact-method container.
        DeviceContacts.add("Dana Dial", "+14155550157", null);
        CallRun.userWithCalling("callcontact1@example.com", 5);
        // Calling and contacts permissions are both granted before any screen opens; the contacts
        // screen reads device contacts and the tap places a call.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionsUtil.CALLING_PERMISSIONS);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionsUtil.CONTACTS_PERMISSIONS);
        // Calls to phone numbers need a taken number, and CallRun.takeNumber waits until the
        // persona reports one.
        CallRun.takeNumber();

        Activity dialer = AppRun.openDialer();
        ActionMenuItemView contacts = dialer.getWindow().getDecorView().findViewById(R.id.contacts);
        assertEquals(dialer.getString(R.string.contacts_text), contacts.getText().toString());
        contacts.performClick();
        // The click only records a start request, so the screen is launched from the recorded
        // intent to get a live activity.
        Activity screen = AppRun.launch(AppRun.nextStarted(dialer, 5000));
        assertEquals(ContactsMakeCallActivity.class, screen.getClass());
        RecyclerView list = screen.findViewById(R.id.list);
        // A one-slot array lets the polling lambda hand the found view out, because a lambda can
        // only capture effectively final locals.
        View[] number = new View[1];
        assertTrue(AppRun.idleUntil(() -> {
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
            number[0] = row == null ? null : ((ViewGroup) row.itemView.findViewById(R.id.contact_method_container)).getChildAt(0);
            // Rows appear only after the contacts load and layout run, so the poll waits for a
            // shown view with nonzero height before clicking.
            return number[0] != null && number[0].isShown() && number[0].getHeight() > 0;
        }, 10000));
        number[0].performClick();

        Intent inCall = CallRun.nextStarted(10000);
        assertEquals(InCallActivity.class.getName(), inCall.getComponent().getClassName());
        // The address is the E.164 number with the calling domain appended, the form other tests
        // in this package also expect.
        assertEquals("+14155550157@sms.gartabex.com", inCall.getStringExtra(InCallActivity.EXTRA_CALL_ADDRESS));
    }
}
