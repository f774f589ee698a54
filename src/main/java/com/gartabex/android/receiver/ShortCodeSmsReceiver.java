package com.gartabex.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import com.gartabex.android.interfaces.ShortCodeListener;
import com.gartabex.util.Logger;
import com.gartabex.util.RegexUtils;

/**
 * Handles the short code broadcast {@link Intent}.
 *
 * @see Intent
 */
public class ShortCodeSmsReceiver extends BroadcastReceiver {

    /**
     * Stays null when the default constructor is used, and then no short code is reported.
     */
    private ShortCodeListener shortCodeListener;

    /**
     * Default constructor.
     */
    public ShortCodeSmsReceiver() {}

    /**
     * @param shortCodeListener called when a short code is received.
     */
    public ShortCodeSmsReceiver(ShortCodeListener shortCodeListener) {
        this.shortCodeListener = shortCodeListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        Logger.debug("BaseSmsReceiver", "received sms BaseSmsReceiver");
        String text = "";
        // A broadcast with no extras is ignored.
        if (bundle != null) {
            // "pdus" is the standard extra of an incoming SMS broadcast and holds one raw PDU per
            // message part.
            Object[] pdusObjArray = (Object[])bundle.get("pdus");
            // Each part's body is appended to text, so the whole message is searched. With an empty
            // array, the empty string is searched.
            for (int i = 0; i < pdusObjArray.length; i++) {
                SmsMessage currentMessage = SmsMessage.createFromPdu((byte[]) pdusObjArray[i]);
                text += currentMessage.getMessageBody();
            }
            String shortCode = RegexUtils.getShortCode(text);
            Logger.debug("BaseSmsReceiver", "received sms BaseSmsReceiver " + shortCode);
            // An empty result or a missing listener drops the code without notice.
            if (!TextUtils.isEmpty(shortCode) && shortCodeListener != null) {
                shortCodeListener.onShortCodeReceived(shortCode);
            }
        }
    }
}
