package com.gartabex.android.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;

import com.gartabex.ads.NotificationEarningInterface;
import com.gartabex.android.GartaBexApplication;
import com.gartabex.android.R;
import com.gartabex.android.activity.HomeActivity;
import com.gartabex.android.util.GeneralUtil;
import com.gartabex.data.User;
import com.gartabex.notification.NotificationHandlerWrapper;
import com.gartabex.notification.NotificationListener;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.util.CurrencyUtil;
import com.gartabex.util.Logger;
import java.util.HashMap;
import java.util.Random;

/**
 * Manager that is responsible for the sending out and displaying of notifications to
 * the users.
 */
public class NotificationHandler implements NotificationHandlerWrapper, NotificationListener {

    public static final String TAG;

    private boolean isForegrounded = false;

    public static int numEarnings = 0;
    private static double totalEarningsEarned = 0;

    private Context context;
    private NotificationManager manager;
    private Notification earningnotification;
    private Random random;
    private NotificationEarningInterface notificationEarningInterface;
    @Override
    public void createEarningNotification(String currencyString, double creditsEarned) {

        Logger.debug(TAG, "createEarningNotification -> Let's show a reward notification: " + creditsEarned + ", isForegrounded:" + isForegrounded);
        // This static total is never reset here and keeps adding across calls and instances, so
        // every branch below shows the running total rather than this reward alone.
        totalEarningsEarned = totalEarningsEarned + creditsEarned;
        NotificationCompat.Builder nb = new NotificationCompat.Builder(context);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        nb.setStyle(bigTextStyle);
        nb.setAutoCancel(true);
        nb.setSmallIcon(R.drawable.notification_n);

        nb.setChannelId("earn_channel_id");

        nb.setContentTitle(context.getString(R.string.congratulations_text) + "!");
        nb.setLights(ContextCompat.getColor(context, R.color.notification_accent_color), 1500, 1500);

        if (GeneralUtil.shouldOverrideDebug) {
            Logger.debug(TAG, "CurrencyString = " + totalEarningsEarned + " -- CreditsRewarded = " + creditsEarned);
        }
        // Rounds before truncating, so a total of 0.999 becomes 100 cents instead of 99.
        int centsEarned = (int) Math.round(totalEarningsEarned * 100);
        // The test is strictly greater than 1, so a total of exactly 1.00 in USD or CAD goes to
        // the cents branch and reads as 100¢.
        if (totalEarningsEarned > 1) {
            if (GeneralUtil.shouldOverrideDebug) {
                Logger.debug(TAG, "Credit reward is greater than 1");
            }
            nb.setContentText(String.format(context.getString(R.string.earnings_information_text), currencyString, totalEarningsEarned));
            bigTextStyle.bigText(String.format(context.getString(R.string.earnings_information_text), currencyString, totalEarningsEarned));
            nb.setTicker(Html.fromHtml(String.format(context.getString(R.string.earnings_information_text), currencyString, totalEarningsEarned)).toString());
        } else if (currencyString.equalsIgnoreCase(CurrencyUtil.getCurrencySymbolForCode("USD")) || currencyString.equalsIgnoreCase(CurrencyUtil.getCurrencySymbolForCode("CAD"))) {
            if (GeneralUtil.shouldOverrideDebug) {
                Logger.debug(TAG, "Changing $ to ¢");
            }
            nb.setContentText(String.format(context.getString(R.string.earnings_information_text_less_than_one), "\u00A2", centsEarned));
            bigTextStyle.bigText(String.format(context.getString(R.string.earnings_information_text_less_than_one), "\u00A2", centsEarned));
            nb.setTicker(Html.fromHtml(String.format(context.getString(R.string.earnings_information_text_less_than_one),
                    "\u00A2", centsEarned)).toString());

        } else {
            if (GeneralUtil.shouldOverrideDebug) {
                Logger.debug(TAG, "Currency wasn't USD or CAD");
            }
            nb.setContentText(String.format(context.getString(R.string.earnings_information_text), currencyString, totalEarningsEarned));
            bigTextStyle.bigText(String.format(context.getString(R.string.earnings_information_text), currencyString, totalEarningsEarned));
            nb.setTicker(Html.fromHtml(String.format(context.getString(R.string.earnings_information_text), currencyString, totalEarningsEarned)).toString());
        }

        // Pre-increment makes the first notification show 1; the static count persists with the
        // total above.
        nb.setNumber(++numEarnings);

        final Intent intent = new Intent(context, HomeActivity.class);
        intent.putExtra("com.android.gartabex.NAVIGATE", 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        playEarningSoundAndVibrate();

        // A random request code keeps each PendingIntent distinct, so the one-shot flag on an
        // earlier one cannot block this tap.
        nb.setContentIntent(PendingIntent.getActivity(context, random.nextInt(), intent, PendingIntent.FLAG_ONE_SHOT));

        earningnotification = nb.build();
        // Listeners and analytics receive only this call's reward, not the running total shown in
        // the notification.
        notifyEarningPushToUI(currencyString, creditsEarned);
        notifyEarnEventToBI(currencyString, creditsEarned);
        // The fixed id makes each new earning replace the previous notification instead of
        // stacking.
        manager.notify(8331, earningnotification);
    }


    public void notifyEarningPushToUI(String currencyString, double creditsRewarded) {
        Logger.debug(TAG, "notifyRewardPushToUI -> Notifying to all the observers when there is a reward push. currencyString: " + currencyString + ", creditsEArned: " + creditsRewarded);
        // The listener is optional; with none set, no UI callback happens.
        if (notificationEarningInterface != null) {
            notificationEarningInterface.onEarn(currencyString, creditsRewarded);
        }
    }

    public void notifyEarnEventToBI(String currencyString, double creditsEarned) {
        GartaBexAPI gartaBexAPI = ((GartaBexApplication) context.getApplicationContext()).getGartaBexAPI();
        User user = null;

        // No analytics event is sent unless a user is logged in.
        if ((gartaBexAPI != null) && (gartaBexAPI.getUserService() != null) && (gartaBexAPI.getUserService().isLoggedIn())) {
            user = gartaBexAPI.getUserService().getLoggedInUser();
        }

        if (user != null) {
            double balanceBefore = user.getBalance();
            double balanceAfter = balanceBefore + creditsEarned;
            HashMap<String, String> params = new HashMap<>();
            params.put("balancebefore", Double.toString(balanceBefore));
            params.put("balanceafter", Double.toString(balanceAfter));

            gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("earnCreditSuccess", params);
        }
    }

}
