/*
 * Callback reporting credits earned, with their currency as text.
 */
package com.gartabex.ads;

public interface NotificationEarningInterface {

    void onEarn(String currencyString, double creditsEarned);
}
