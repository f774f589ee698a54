/*
 * Shows an activation prompt with two buttons and records which one the user tapped. The view is
 * inflated and the buttons found in onCreateView, listeners attached in onResume and removed in
 * onPause, so taps are handled only while the fragment is resumed. Both buttons mark the alert as
 * viewed in storage and log an analytics event, enriched through MvnoUtil when a telephony service
 * is available. "Later" finishes the host activity, while "activate" launches the activation
 * screen for a result. A successful activation result opens the APN settings screen and closes the
 * host.
 */
package com.gartabex.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.gartabex.android.R;
import com.gartabex.android.activity.ApnSettingsActivity;
import com.gartabex.android.activity.GartabexGoSimActivateActivity;
import com.gartabex.android.util.MvnoUtil;
import com.gartabex.util.Logger;

import java.util.HashMap;

public class GartaBexGoSimAlertFragment extends BaseFragment implements View.OnClickListener {

    public static String TAG = "GartaBexGoSimAlertFragment";

    private Button mayBeLaterButton;

    private Button activateButton;

    /**
     * The arguments bundle is empty; the fragment takes no parameters.
     */
    public static GartaBexGoSimAlertFragment newInstance() {

        GartaBexGoSimAlertFragment fragment = new GartaBexGoSimAlertFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gartabex_go_sim_card_alert, container, false);

        // Buttons must be bound here, before onResume attaches listeners to them.
        this.bindUIElements(view);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        this.buildListeners();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detaching listeners while paused keeps taps from acting when the fragment is not in the
        // foreground.
        this.destroyListeners();
    }

    private void bindUIElements(View gartaBexGoSimAlerView) {

        this.mayBeLaterButton = (Button) gartaBexGoSimAlerView.findViewById(R.id.may_be_later_button);
        this.activateButton = (Button) gartaBexGoSimAlerView.findViewById(R.id.activate_button);
    }

    private void buildListeners() {

        this.mayBeLaterButton.setOnClickListener(this);
        this.activateButton.setOnClickListener(this);
    }

    private void destroyListeners() {

        this.mayBeLaterButton.setOnClickListener(null);
        this.activateButton.setOnClickListener(null);
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            // Order on this path: finish the host, store the viewed flag, then log. finish() only
            // requests closing, so getActivity() stays usable for the calls after it.
            case R.id.may_be_later_button:

                if (getActivity() != null) {

                    getActivity().finish();
                    gartaBexAPI.getStorage().setGartaBexGoSimAlertActivityViewed(true);

                    HashMap<String, String> parameters = new HashMap<String, String>();

                    // Without a telephony service the event is logged with an empty parameter map.
                    TelephonyManager mTelephonyMgr = getActivity() != null ? (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE) : null;
                    if (getActivity() != null && mTelephonyMgr != null) {

                        parameters = MvnoUtil.populateMvnoAnalyticsParameters(getActivity(), parameters);
                    }
                    gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("mvnoActivateLaterTap", parameters);
                }
                break;

            case R.id.activate_button:
                if (getActivity() != null) {

                    // The request code is shared with MoreFragment so that onActivityResult below
                    // can recognise the activation reply.
                    getActivity().startActivityForResult(new Intent(getActivity(), GartabexGoSimActivateActivity.class), MoreFragment.ACTIVATION_INTENT_REQUEST_CODE);
                    // Both buttons set the same viewed flag, so either choice stops the alert from
                    // being treated as unseen.
                    gartaBexAPI.getStorage().setGartaBexGoSimAlertActivityViewed(true);

                    HashMap<String, String> parameters = new HashMap<String, String>();

                    TelephonyManager mTelephonyMgr = getActivity() != null ? (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE) : null;
                    if (getActivity() != null && mTelephonyMgr != null) {

                        parameters = MvnoUtil.populateMvnoAnalyticsParameters(getActivity(), parameters);
                    }
                    gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("mvnoActivateTap", parameters);
                }
                break;

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Logger.debug(TAG, "redeem MoreFragment onActivityResult, requestCode: " + requestCode + ", resultCode: " + resultCode);

        // Only the activation request code is handled here; other codes go to the base class. A
        // non-OK activation result leaves the screen as it is.
        if (requestCode == MoreFragment.ACTIVATION_INTENT_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                Logger.debug(TAG, "redeem Received a successful sim activation response so lets show ApnSettingsActivity.");
                // The settings screen is started before the host finishes, so it opens on top
                // instead of the user returning to the screen below.
                startActivity(new Intent(getActivity(), ApnSettingsActivity.class));
                if (getActivity() != null) {

                    getActivity().finish();
                }
            }
        } else {

            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
