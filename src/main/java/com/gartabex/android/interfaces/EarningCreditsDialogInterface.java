package com.gartabex.android.interfaces;

/**
 * Host of the earn-credits dialog, told which option the user chose.
 */
public interface EarningCreditsDialogInterface {

    void onEarnCredits();

    void onInviteUser();

    void onBuyCredits();

    void onCompleteOffers();

    void onWatchVideo();

    void onMakeCall();

    void onDialogCancelled();
}
