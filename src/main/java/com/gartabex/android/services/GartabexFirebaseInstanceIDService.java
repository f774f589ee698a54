package com.gartabex.android.services;

import com.flurry.android.marketing.messaging.FlurryMessaging;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.gartabex.android.GartaBexApplication;
import com.gartabex.util.Logger;

/**
 * Stores each refreshed token in a static field for other code, then hands the same value to
 * Flurry messaging.
 */
public class GartabexFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = GartabexFirebaseInstanceIDService.class.getSimpleName();

    /**
     * Called when the InstanceID token is generated or updated.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        GartaBexApplication.firebaseToken = FirebaseInstanceId.getInstance().getToken();
        Logger.debug(TAG, "Refreshed token: " + GartaBexApplication.firebaseToken);

        sendRegistrationToServer(GartaBexApplication.firebaseToken);

        // Flurry is given the token after the field is updated, so both always hold the same
        // value.
        FlurryMessaging.setToken(GartaBexApplication.firebaseToken);
    }

    /**
     * Does nothing.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
    }
}
