/*
 * Handles the accept and reject buttons of an incoming-call notification on IntentService's worker
 * thread. Each intent names an action and a call key, and the call is looked up in the calling
 * service. The action is matched case-insensitively against the localized accept and reject
 * strings. Reject declines the call; accept answers it and brings InCallActivity to the front.
 * Both record an analytics event built by makeInCallHashmapForAnalytics, which reads the answered
 * and rejected flags, so those flags must be set before the map is built. Whenever the API is
 * available, the static call notification is removed afterwards, even if the extras were missing
 * or the action matched nothing.
 */
package com.gartabex.android.services;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.gartabex.android.GartaBexApplication;
import com.gartabex.android.R;
import com.gartabex.android.activity.InCallActivity;
import com.gartabex.android.util.GeneralUtil;
import com.gartabex.data.GartaBexCall;
import com.gartabex.messaging.EmergencyNumber;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.util.JidUtil;
import com.gartabex.util.Logger;
import com.gartabex.util.PhoneUtils;

import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * Service that handles call notification actions (accept/reject) in the background.
 */
public class BackgroundCallingService extends IntentService {

    /**
     * Extra keys are the class's simple name plus a suffix, for example
     * "BackgroundCallingServiceCALL_ACTION_KEY". Whoever builds the notification intent must use
     * these same fields.
     */
    public static String callActionIntentKey = BackgroundCallingService.class.getSimpleName() + "CALL_ACTION_KEY";
    public static String gartaBexCallIntentKey = BackgroundCallingService.class.getSimpleName() + "GARTABEX_CALL_KEY";
    private static final String INCOMING_CALL_KIND = "INCOMING_CALL";
    /**
     * Set by each action just before its analytics map is built. makeInCallHashmapForAnalytics
     * reads them to decide whether to add the SIP call id.
     */
    private boolean isCallAnswered = false;
    private boolean isCallRejected = false;

    private String TAG = "BackgroundCallingService";

    public BackgroundCallingService() {
        super("BackgroundCallingService");
        Logger.debug(TAG, "BackgroundCallingService");
    }

    /**
     * Both constructors name the worker thread "BackgroundCallingService"; the name argument is
     * not passed on.
     */
    public BackgroundCallingService(String name) {
        super("BackgroundCallingService");
        Logger.debug(TAG, "BackgroundCallingService");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Logger.debug(TAG, " onHandleIntent Intent: " + GeneralUtil.showIntentData(intent));

        GartaBexAPI gartaBexAPI = ((GartaBexApplication) getApplicationContext()).getGartaBexAPI();
        // Without an API instance, nothing is handled and the notification stays in place.
        if (gartaBexAPI != null) {

            if (intent != null && intent.hasExtra(callActionIntentKey) && intent.hasExtra(gartaBexCallIntentKey)) {
                String callAction = intent.getStringExtra(callActionIntentKey);
                String gartaBexCallKey = intent.getStringExtra(gartaBexCallIntentKey);
                GartaBexCall gartaBexCall = gartaBexAPI.getCallingService().getCall(gartaBexCallKey);

                // An empty action or an unknown call key is only logged. Execution then falls
                // through to removing the notification.
                if (!TextUtils.isEmpty(callAction) && gartaBexCall != null) {
                    Logger.debug(TAG, "Call Action received: " + callAction + ", gartaBexCall.toString(): " + gartaBexCall.toString());

                    // The action is compared with a string resource, so the notification must put
                    // that same resource text in the action extra.
                    if (callAction.equalsIgnoreCase(getApplication().getString(R.string.incoming_call_reject_string))) {
                        // User Reject Button was pressed
                        Logger.debug(TAG, "Reject Pressed.");
                        gartaBexAPI.getCallingService().declineCall(gartaBexCall);

                        isCallAnswered = false;
                        isCallRejected = true;

                        HashMap<String, String> inCallNotificationEvent = makeInCallHashmapForAnalytics(gartaBexAPI, gartaBexCall);

                        // The event counts as a first call when at most one call is tracked.
                        if (gartaBexAPI.getCallingService().getCallSize() <= 1) {
                            inCallNotificationEvent.put("isfirst", "true");
                        } else {
                            inCallNotificationEvent.put("isfirst", "false");
                        }
                        gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("inboundCallRejected", inCallNotificationEvent);
                    }

                    if (callAction.equalsIgnoreCase(getApplication().getString(R.string.incoming_call_accept_string))) {
                        // User Accept Button was pressed
                        Logger.debug(TAG, "Accept Pressed. " + gartaBexCall);
                        gartaBexAPI.getCallingService().answerCall(gartaBexCall);
                        Intent intentStartinCallActivity = new Intent(getApplicationContext(), InCallActivity.class);
                        intentStartinCallActivity.putExtra(InCallActivity.EXTRA_CALL_ADDRESS, gartaBexCall.getOtherPartyAddress());
                        intentStartinCallActivity.putExtra(InCallActivity.EXTRA_CALL_KIND, INCOMING_CALL_KIND);
                        // NEW_TASK is needed because the activity is started from an application
                        // context rather than from an activity.
                        intentStartinCallActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        getApplicationContext().startActivity(intentStartinCallActivity);

                        isCallAnswered = true;
                        isCallRejected = false;

                        HashMap<String, String> inCallNotificationEvent = makeInCallHashmapForAnalytics(gartaBexAPI, gartaBexCall);

                        // With only this call tracked, the answer is INITIAL. With another call
                        // also present, it is recorded as HANGUP_ANSWER.
                        if (gartaBexAPI.getCallingService().getCallSize() <= 1) {
                            inCallNotificationEvent.put("reason", "INITIAL");
                        } else {
                            inCallNotificationEvent.put("reason", "HANGUP_ANSWER");
                        }

                        gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("answerCallTapped", inCallNotificationEvent);
                    }
                } else {
                    Logger.debug(TAG, "Something is wrong " + !TextUtils.isEmpty(callAction) + " /// " + (gartaBexCall != null));
                }
            }
            // The notification is removed whatever the outcome, so a stale accept or reject button
            // does not stay on screen.
            gartaBexAPI.getNotificationHandler().removeStaticCallNotification();
        }
    }


    /**
     * Builds the event fields: screen name, own number and country, own jid, the call type, the
     * other party's number (PSTN) or jid (APP), and a fixed inbound direction. It calls
     * getLoggedInUser and getCurrentPersona without null checks, so a logged-in user is required.
     */
    private HashMap<String, String> makeInCallHashmapForAnalytics(GartaBexAPI gartaBexAPI, GartaBexCall gartaBexCall) {
        // Builds the analytics data for an incoming call
        HashMap<String, String> analyticsData = new HashMap<String, String>();

        analyticsData.put("screenname", "CallNotification");

        String myTpTn = "";
        String otherPartyJid = "";
        String analyticsEventCallKind;

        // The user's own number is the first phone number of the current persona, or "" when there
        // are none.
        if (!gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona().getTptns().isEmpty()) {
            myTpTn = gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona().getTptns().get(0).getPhoneNumber();
        }

        String userCountry = gartaBexAPI.getUserService().getLoggedInUser().getCountry();
        String userJid = gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona().getJidContactMethod().getAddress();

        boolean isAppCall;

        // A number is taken only from an address that starts with "+" and contains "@". For
        // example, "+15551234567@host" yields "+15551234567"; any other address yields null.
        String otherPartyNumber = gartaBexCall.getOtherPartyAddress().startsWith("+") && gartaBexCall.getOtherPartyAddress().contains("@")
                ? new StringTokenizer(gartaBexCall.getOtherPartyAddress(), "@").nextToken()
                : null;

        // If the extracted value does not validate as a phone number after E.164 formatting, the
        // call is recorded as an in-app call.
        isAppCall = !PhoneUtils.isValidPhoneNumber(PhoneUtils.getPhoneNumberE164(otherPartyNumber));

        if (!isAppCall) {
            analyticsEventCallKind = "PSTN";

            if (gartaBexCall.getOtherPartyAddress().startsWith("+")
                    && gartaBexCall.getOtherPartyAddress().contains("@")) {
                otherPartyNumber = new StringTokenizer(gartaBexCall.getOtherPartyAddress(), "@").nextToken();
            } else {
                otherPartyNumber = "";
            }

            analyticsData.put("otherphonenumber", otherPartyNumber);
            analyticsData.put("othertncountry", getCountryCode(otherPartyNumber));
        } else {
            analyticsEventCallKind = "APP";

            // The jid comes from the caller's persona when there is one. Otherwise, a jid address
            // whose node is an emergency number is recorded in PSTN form. In every other case,
            // "otherjid" stays "".
            if (gartaBexCall.getCaller() != null && gartaBexCall.getCaller().getJidContactMethod() != null) {
                otherPartyJid = gartaBexCall.getCaller().getJidContactMethod().getAddress();
            } else if (gartaBexCall.getOtherPartyAddress() != null
                    && JidUtil.isJid(gartaBexCall.getOtherPartyAddress())
                    && EmergencyNumber.isEmergencyContact(JidUtil.formatJidNodeAsPstn(gartaBexCall.getOtherPartyAddress()))) {
                otherPartyJid = JidUtil.formatJidNodeAsPstn(gartaBexCall.getOtherPartyAddress());
            }

            analyticsData.put("otherjid", otherPartyJid);
        }

        analyticsData.put("tncountry", userCountry);
        analyticsData.put("phonenumber", myTpTn);
        analyticsData.put("calltype", analyticsEventCallKind);
        analyticsData.put("jid", userJid);

        // The SIP call id is only added for an answered call.
        if (isCallAnswered && !isCallRejected && !gartaBexAPI.getCallingService().getCallID().isEmpty()) {
            analyticsData.put("sipcallid", gartaBexAPI.getCallingService().getCallID());
        }

        analyticsData.put("direction", "inbound");

        return analyticsData;
    }

    /**
     * Formats the number to E.164 and parses it with no default region, so the country comes only
     * from the international prefix. For example, a "+44" number gives "GB". A parse failure or an
     * empty region code falls back to "US".
     */
    private String getCountryCode(String phone) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        String countryIsoCode = "";
        try {
            PhoneNumber numberProto_ = phoneUtil.parse(PhoneUtils.getPhoneNumberE164(phone), null);
            countryIsoCode = phoneUtil.getRegionCodeForNumber(numberProto_);
        } catch (NumberParseException e) {
            e.printStackTrace();
        }
        return (countryIsoCode != null && !countryIsoCode.equalsIgnoreCase("")) ? countryIsoCode : "US";
    }
}
