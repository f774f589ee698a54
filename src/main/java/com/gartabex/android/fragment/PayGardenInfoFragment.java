/*
 * Shows an info screen with two buttons. Both buttons close the host activity and log a tap event
 * tagged with the screen name. The positive button also opens a web page in Chrome, whose URL the
 * network service builds from the user's locale, user ID, primary email and a platform key. Click
 * listeners are attached when the view is created and cleared in onDestroy.
 */
package com.gartabex.android.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.gartabex.android.R;
import com.gartabex.data.Matchable;

import java.util.HashMap;
import java.util.List;

public class PayGardenInfoFragment extends BaseFragment implements View.OnClickListener {

    private Button positiveButton;
    private Button negativeButton;
    public static String TAG = "PayGardenInfoFragment";

    public static Fragment getInstance() {
        return new PayGardenInfoFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pay_garden_info, container, false);
        binUIElements(view);
        addListeners();
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the click listeners that addListeners set on both buttons. This relies on
        // onCreateView having bound the buttons first.
        removeListeners();
    }

    private void binUIElements(View view) {
        positiveButton = (Button) view.findViewById(R.id.pay_garden_positive_button);
        negativeButton = (Button) view.findViewById(R.id.pay_garden_negative_button);
    }

    private void addListeners() {
        positiveButton.setOnClickListener(this);
        negativeButton.setOnClickListener(this);
    }

    private void removeListeners() {
        positiveButton.setOnClickListener(null);
        negativeButton.setOnClickListener(null);
    }

    @Override
    public void onClick(View v) {
        // One map serves both branches, so every logged tap carries the screen name
        // "PayGardenInfoScreen".
        HashMap<String, String> analyticsEventsHashMap = new HashMap<>();
        analyticsEventsHashMap.put("screenname", "PayGardenInfoScreen");

        switch(v.getId()) {
            case R.id.pay_garden_positive_button:
                if (getActivity()!= null) {
                    getActivity().finish();
                }
                // The activity finish call above does not return, so the page still opens. If no
                // user is logged in, the helpers fall back to locale "US" and empty user ID and
                // email.
                displayWebPageInChrome(gartaBexAPI.getNetworkService().getPayGardenUrl(getUserLocale(),
                    getUserID(), getEmailID(), getPlatform()));
                gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("letsGoTap", analyticsEventsHashMap);
                break;
            case R.id.pay_garden_negative_button:
                if (getActivity()!= null) {
                    getActivity().finish();
                }
                gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("noThanksTap", analyticsEventsHashMap);
                break;
            default:
                break;
        }
    }

    /**
     * Maps the logged-in user's country to "US" or "CA" without regard to case, and defaults to
     * "US" otherwise. For example, "ca" gives "CA", while "GB", an empty country or no logged-in
     * user all give "US".
     */
    private String getUserLocale() {
        String locale = "US";
        if (gartaBexAPI != null && gartaBexAPI.getUserService() != null && gartaBexAPI.getUserService().isLoggedIn() &&
                gartaBexAPI.getUserService().getLoggedInUser() != null) {
            String country = gartaBexAPI.getUserService().getLoggedInUser().getCountry();
            if (!TextUtils.isEmpty(country)) {
                if (country.equalsIgnoreCase("US")) {
                    locale = "US";
                } else if (country.equalsIgnoreCase("CA")) {
                    locale = "CA";
                }
            }
        }
        return locale;
    }

    /**
     * Returns an empty string unless the API, the user service and a logged-in user are all
     * present.
     */
    private String getUserID() {
        String userId = "";
        if (gartaBexAPI != null && gartaBexAPI.getUserService() != null && gartaBexAPI.getUserService().isLoggedIn() &&
                gartaBexAPI.getUserService().getLoggedInUser() != null) {
            userId = gartaBexAPI.getUserService().getLoggedInUser().getUserId();
        }
        return userId;
    }

    /**
     * Scans every matchable of the logged-in user, skipping null entries. If several are
     * EMAIL_PRIMARY, the last one in the list wins. The result is an empty string when none match.
     */
    private String getEmailID() {
        String emailId = "";
        if (gartaBexAPI != null && gartaBexAPI.getUserService() != null && gartaBexAPI.getUserService().isLoggedIn() &&
                gartaBexAPI.getUserService().getLoggedInUser() != null) {
            List<Matchable> matchables = gartaBexAPI.getUserService().getLoggedInUser().getMatchables();
            if (matchables != null && matchables.size() > 0) {
                for (Matchable matchable : matchables) {
                    if (matchable != null) {
                        if (matchable.getType() == Matchable.MatchableType.EMAIL_PRIMARY) {
                            emailId = matchable.getValue();
                        }
                    }
                }
            }
        }
        return emailId;
    }

    private String getPlatform() {
        return getString(R.string.paygarden_platform_key);
    }
}
