/*
 * Auto-dismisses an unanswered incoming call. The push service starts it with a 40 s timeout and a
 * 10 s tick. It only logs on each tick, and on expiry it calls the service's dismissCall for the
 * stored caller, which also clears the service's timer reference.
 */
package com.gartabex.android.services;

import android.os.CountDownTimer;

import com.gartabex.util.Logger;

class RingingCountDownTimer extends CountDownTimer {

    final GartabexFirebaseMessagingService service;
    final String callingFromNumber;

    RingingCountDownTimer(GartabexFirebaseMessagingService service, long millisInFuture, long countDownInterval, String callingFromNumber) {
        super(millisInFuture, countDownInterval);
        this.service = service;
        this.callingFromNumber = callingFromNumber;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        Logger.debug(GartabexFirebaseMessagingService.TAG, "onTick");
    }

    @Override
    public void onFinish() {
        Logger.debug(GartabexFirebaseMessagingService.TAG, "onfinish");
        service.dismissCall(callingFromNumber);
    }

}
