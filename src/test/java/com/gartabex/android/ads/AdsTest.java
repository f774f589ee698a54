/*
 * Registers and logs in a fixed address, optionally grants the ad-free entitlement on the stub
 * server, launches Home and reads the visibility of its ad container: VISIBLE for the free user,
 * GONE for the ad-free one.
 */
package com.gartabex.android.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.gartabex.android.AppRun;
import com.gartabex.android.R;
import com.gartabex.android.activity.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The inbox banner slot shows for a free user and not for one whose entitlements hold ad-free. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private static View inboxAdSlot(String email, boolean adFree) {
        AppRun.registerAndLogIn(email, "Secret123");
        if (adFree) {
            AppRun.grantEntitlement(email, "AD_FREE");
            // The synchronous refetch gives the logged-in user the new entitlement before Home is
            // launched.
            AppRun.api().getUserService().fetchUserSync("ads-test");
        }
        Activity home = AppRun.launch(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        View[] slot = new View[1];
        // The one-element array carries the view out of the lambda; if the container does not
        // appear within 5 s, null is returned.
        AppRun.idleUntil(() -> (slot[0] = home.findViewById(R.id.ad_container)) != null, 5000);
        return slot[0];
    }

    @Test
    public void freeUserSeesBannerSlot() {
        assertEquals(View.VISIBLE, inboxAdSlot("ads-free@example.com", false).getVisibility());
    }

    @Test
    public void adFreeUserSeesNoBanner() {
        assertEquals(View.GONE, inboxAdSlot("ads-none@example.com", true).getVisibility());
    }
}
