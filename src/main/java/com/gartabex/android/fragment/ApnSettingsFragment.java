package com.gartabex.android.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gartabex.android.R;
import com.gartabex.android.activity.BaseActivity;
import com.gartabex.android.util.GeneralUtil;
import com.gartabex.android.view.FontableButton;
import com.gartabex.android.view.FontableTextView;
import com.gartabex.util.Logger;

import java.util.List;

/**
 * FRAGMENT showing instructions for the APN settings and a shortcut to the
 * system APN settings screen.
 */
public class ApnSettingsFragment extends BaseFragment {

    /** Constant for holding the name of this class, for debug purposes */
    public final static String TAG = "ApnSettingsFragment";


    /**
     * Static method that returns a new instance of this fragment
     *
     * @return fragment The new Fragment!
     */
    public static Fragment getInstance() {
        // No arguments are set; the fragment needs none.
        ApnSettingsFragment
                apnSettingsFragment = new ApnSettingsFragment();
        return apnSettingsFragment;
    }

    /**
     * Displays the layout for this fragment - the View and Controls for the
     * APN Settings Screen.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing the container with attach false gives the root correct layout params without
        // adding it twice.
        View view = inflater.inflate(R.layout.fragment_apn_settings, container, false);

        // The instruction strings are rendered as HTML, so markup in those resources shows as
        // formatting.
        bindUIElements(view);

        setListeners(view);

        setActionBar();

        return view;
    }

    /**
     * Helper method that binds the user-interface (UI) elements to their associated
     * objects.
     */
    private void bindUIElements(View view) {
        ((FontableTextView) view.findViewById(R.id.list_instruction_one)).setText(Html.fromHtml(getString(R.string.apn_setting_tutorial_one)));

        ((FontableTextView) view.findViewById(R.id.list_instruction_two)).setText(Html.fromHtml(getString(R.string.apn_setting_tutorial_two)));

        ((FontableTextView) view.findViewById(R.id.list_instruction_three)).setText(Html.fromHtml(getString(R.string.apn_setting_tutorial_three)));

        ((FontableTextView) view.findViewById(R.id.list_instruction_four)).setText(Html.fromHtml(getString(R.string.apn_setting_tutorial_four)));
    }

    /**
     * Helper method to set the onClick listeners for the various views on the screen
     */
    private void setListeners(View view) {
        ((FontableButton) view.findViewById(R.id.phone_settings)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.debug(TAG, "setListeners->onClick() -- Heading to APN Settings now");

                // Opens the system APN settings screen.
                Intent intent = new Intent(Settings.ACTION_APN_SETTINGS);

                // SubscriptionManager.from requires API 22, so older devices open the settings
                // without a subscription extra.
                if (GeneralUtil.isLollipopMR1()) {
                    Logger.debug(TAG, "setListeners->onClick() -- device is Lollipop MR1 or newer");

                    // Point the APN settings at the Gartabex subscription, if one is active
                    SubscriptionManager subscriptionManager = SubscriptionManager.from(getActivity());

                    if (subscriptionManager != null) {
                        List<SubscriptionInfo> subscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();
                        if (subscriptionInfoList != null && subscriptionInfoList.size() > 0) {
                            for (SubscriptionInfo subscriptionInfo : subscriptionInfoList) {
                                // The carrier name must match exactly. If several subscriptions
                                // match, the last one's id is used.
                                if (subscriptionInfo != null && subscriptionInfo.getCarrierName().equals("Gartabex")) {
                                    Logger.debug(TAG, "setListeners->onClick() -- SubscriptionInfo.getSubscriptionId(): " + subscriptionInfo.getSubscriptionId());
                                    // The matched subscription id is passed under the "sub_id"
                                    // extra.
                                    intent.putExtra("sub_id", subscriptionInfo.getSubscriptionId());
                                }
                            }
                        }
                    }
                }

                startActivityForResult(intent, 1337);
            }
        });

        FontableButton supportCenterButton = (FontableButton) view.findViewById(R.id.support_center);
        // INVISIBLE keeps the button's space in the layout while hiding it.
        supportCenterButton.setVisibility(View.INVISIBLE);
        supportCenterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity();
            }
        });
    }


    /**
     * Helper method to build and set the Custom ActionBar for this screen and
     * the associated listeners
     *
     * The ActionBar will contain the title on the left & the BACK button
     */
    private void setActionBar() {

        /* No need for a Menu */
        setHasOptionsMenu(false);

        // Assumes the host is a BaseActivity that is also an AppCompatActivity; any other host
        // throws ClassCastException.
        AppCompatActivity activity = (AppCompatActivity) getActivity();

        ((BaseActivity) activity).setHomeButtonVisibility(true, true);

        ActionBar actionBar = activity.getSupportActionBar();

        /* Set the custom ActionBar for this screen ! */
        View customActionBar = LayoutInflater.from(activity).inflate(
                R.layout.actionbar_custom_single_line, null);

        /* Set the LayoutParams for the Custom Action-bar */
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.WRAP_CONTENT,
                Gravity.LEFT | Gravity.CENTER_VERTICAL);

        actionBar.setCustomView(customActionBar, lp);
        // Zero elevation removes the shadow under the action bar.
        actionBar.setElevation(0);
        TextView title = (TextView) customActionBar.findViewById(R.id.actionbar_title);

        title.setText(R.string.action_bar_gartabex_go_apn_settings);
        // Only the custom view's title shows; the default title is hidden so it does not appear
        // twice.
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        /* Set the listeners for the Custom Action-bar views */
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Tapping the title navigates up to the declared parent activity and plays the
                // closing slide animation.
                Intent upIntent = NavUtils.getParentActivityIntent(getActivity());
                NavUtils.navigateUpTo(getActivity(), upIntent);
                getActivity().overridePendingTransition(R.anim.slide_in_close,
                        R.anim.slide_out_close);

            }
        });
    }

}
