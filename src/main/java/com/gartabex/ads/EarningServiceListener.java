/*
 * Callbacks for each earning offer: credits from a video, and show, error and close or finish
 * events for videos, offer walls and game demos.
 */
package com.gartabex.ads;

public interface EarningServiceListener {

    enum EarningErrorCode { FAILED, NO_VIDEO, NO_OFFER_WALL, NO_GAME_DEMO, GAME_DEMO_FAILED }

    void onVideoCredited(int credits);

    void onShowVideo();

    void onShowVideoError(EarningErrorCode errorCode);

    void onVideoClosed();

    void onShowOfferWall();

    void onShowOfferWallError(EarningErrorCode errorCode);

    void onShowOfferWallClosed();

    void onShowGameDemo();

    void onGameDemoError(EarningErrorCode errorCode);

    void onGameDemoFinished();
}
