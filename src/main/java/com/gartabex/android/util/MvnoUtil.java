package com.gartabex.android.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.gartabex.android.GartaBexApplication;
import com.gartabex.data.User;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.util.EntitlementUtil;

import java.util.HashMap;

/**
 * State of the user's GartaBex Go (MVNO) service.
 */
public final class MvnoUtil {

    /**
     * In this order: no plan, an expired plan, a plan but no SIM in the phone, a plan but another
     * SIM, on its SIM without data, on its SIM with data. Callers compare ordinals against OFF_NETWORK.
     */
    public enum Status { PROSPECTIVE, INACTIVE, SIM_ABSENT, OFF_NETWORK, NO_DATA, HAS_DATA }

    private MvnoUtil() {
    }

    public static Status getMvnoStatus(final GartaBexAPI gartaBexAPI, final Context context) {
        User user = gartaBexAPI == null ? null : gartaBexAPI.getUserService().getLoggedInUser();
        if (!EntitlementUtil.hasMVNOEntitlement(user, false)) {
            return Status.PROSPECTIVE;
        }
        if (!EntitlementUtil.hasMVNOEntitlement(user, true)) {
            return Status.INACTIVE;
        }
        if (!hasMvnoSim(context)) {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return manager != null && manager.getSimState() == TelephonyManager.SIM_STATE_ABSENT
                    ? Status.SIM_ABSENT : Status.OFF_NETWORK;
        }
        return gartaBexAPI.getStorage().getDataBalance() > 0 ? Status.HAS_DATA : Status.NO_DATA;
    }

    /** True when the SIM in the phone is the one activated for the user's plan. */
    public static boolean hasMvnoSim(final Context context) {
        GartaBexAPI api = ((GartaBexApplication) context.getApplicationContext()).getGartaBexAPI();
        String activated = api == null ? null : api.getStorage().getSimSatusSerialNumber();
        if (activated == null || activated.length() == 0) {
            return false;
        }
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            return manager != null && activated.equals(manager.getSimSerialNumber());
        } catch (SecurityException e) {
            return false;
        }
    }

    public static String getAnalyticsMvnoStatusString(final Context context, final GartaBexAPI gartaBexAPI) {
        return getMvnoStatus(gartaBexAPI, context).name().toLowerCase(java.util.Locale.US);
    }

    public static String getAnalyticsSimStatusString(final int simState) {
        switch (simState) {
            case TelephonyManager.SIM_STATE_ABSENT: return "absent";
            case TelephonyManager.SIM_STATE_PIN_REQUIRED: return "pinrequired";
            case TelephonyManager.SIM_STATE_PUK_REQUIRED: return "pukrequired";
            case TelephonyManager.SIM_STATE_NETWORK_LOCKED: return "networklocked";
            case TelephonyManager.SIM_STATE_READY: return "ready";
            default: return "unknown";
        }
    }

    /** Adds the MVNO status and SIM match to analytics parameters and returns them. */
    public static HashMap<String, String> populateMvnoAnalyticsParameters(final Context context,
                                                                         final HashMap<String, String> parameters) {
        HashMap<String, String> result = parameters == null ? new HashMap<String, String>() : parameters;
        GartaBexAPI api = ((GartaBexApplication) context.getApplicationContext()).getGartaBexAPI();
        result.put("mvnostatus", getAnalyticsMvnoStatusString(context, api));
        result.put("hasmvnosim", String.valueOf(hasMvnoSim(context)));
        return result;
    }
}
