/*
 * Declares one earning SDK adapter. It reads a video ad priority from remote configuration and is
 * set up with a cookie, a listener and user profile values. After that it requests videos, shows
 * game demos or offer walls, and takes activity lifecycle calls as Objects.
 */
package com.gartabex.ads;

import com.gartabex.configuration.FirebaseConfigService;
import com.gartabex.npi.Destroyable;
import java.util.Date;

public interface EarningsWrapper extends Destroyable {

    void loadVideoAdPriorityFromConfig(FirebaseConfigService firebaseConfigService);

    int getVideoAdPriority();

    void init(EarningCookie cookie, EarningServiceListener earningServiceListener, String gender, String uid, String currencyCode, String zipCode, String countryCode, Date dateOfBirth);

    void requestVideo(EarningCookie cookie, String placement);

    void onPause(Object object);

    void onResume(Object object);

    void onStart(Object object);

    void onStop(Object object);

    void onDestroy(Object object);

    void showGameDemo(EarningCookie cookie, String placement);

    void showOfferWall(EarningCookie cookie, String placement);
}
