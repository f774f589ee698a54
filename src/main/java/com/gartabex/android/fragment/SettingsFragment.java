/*
 * Shows the settings menu. onCreateView inflates the layout, wires four rows to this fragment's
 * onClick, hides the debug row unless GeneralUtil.shouldOverrideDebug is set, installs a custom
 * action bar and writes the app version at the bottom. onClick maps each row's view id to the
 * settings activity it starts, and the action bar's back view navigates up to the parent activity
 * with a closing animation.
 */
package com.gartabex.android.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gartabex.android.R;
import com.gartabex.android.activity.BaseActivity;
import com.gartabex.android.activity.DebugSettingsActivity;
import com.gartabex.android.activity.GeneralSettingActivity;
import com.gartabex.android.activity.MessagingCallingSettingsActivity;
import com.gartabex.android.activity.NotificationSettingsActivity;
import com.gartabex.android.util.GeneralUtil;

import java.util.HashMap;

public class SettingsFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = "SettingsFragment";
    /**
     * onCreateView puts the screen name into this map under "screenname".
     */
    private HashMap<String,String>analyticsEventHashMap = new HashMap<>();
    /**
     * Starts false, and nothing in this class changes it; isShouldRestartApp reads it.
     */
    private boolean shouldRestartApp = false;
    private LinearLayout generalSettings,notificationSettings,messagingCallingSettings,debugSettings;

    public static SettingsFragment newInstance() {
        SettingsFragment fragment = new SettingsFragment();
        // The fragment is given an empty arguments bundle.
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    //*********************************************
    // SETUP METHODS
    //*********************************************

    /**
     * Set up the action bar custom back button
     */
    private void setUpActionBar(AppCompatActivity activity) {
        // The host activity must be both a BaseActivity and an AppCompatActivity with a support
        // action bar, because it is cast and used without checks.
        setHasOptionsMenu(false);
        ((BaseActivity) activity).setHomeButtonVisibility(true, true);
        ActionBar ab = activity.getSupportActionBar();
        // The custom view wraps its content and sits at the right edge, centered vertically.
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        LayoutInflater mInflater = getActivity().getLayoutInflater();
        View customActionBarView = mInflater.inflate(R.layout.actionbar_custom, null);
        setActionBarTexts(customActionBarView);
        ab.setCustomView(customActionBarView, lp);
        ab.setDisplayShowCustomEnabled(true);
        ab.setElevation(0);
        customActionBarView.findViewById(R.id.action_bar_extended_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The parent intent comes from the activity's declared parent. The override that
                // follows plays the closing slide animation instead of the default transition.
                Intent upIntent = NavUtils.getParentActivityIntent(getActivity());
                NavUtils.navigateUpTo(getActivity(), upIntent);
                getActivity().overridePendingTransition(R.anim.slide_in_close, R.anim.slide_out_close);
            }
        });
    }

    /**
     * Set the Actionbar title.
     */
    private void setActionBarTexts(final View customActionBarView) {
        // A null view leaves the title unset instead of failing.
        if (customActionBarView == null) {
            return;
        }
        final TextView actionBarTitle = (TextView) customActionBarView.findViewById(R.id.actionbar_title);
        actionBarTitle.setText(getResources().getString(R.string.label_settings));
    }


    //*********************************************
    // ON CREATE METHODS
    //*********************************************

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        bindUiElements(rootView);
        setUpListeners();
        // The debug row still gets a click listener in setUpListeners, but a view marked GONE is
        // neither shown nor clickable.
        if(!GeneralUtil.shouldOverrideDebug){
            rootView.findViewById(R.id.debug_settings).setVisibility(View.GONE);
        }
        analyticsEventHashMap.put("screenname", "Settings");
        // Runs once the fragment has an activity, which setUpActionBar casts and configures.
        setUpActionBar((AppCompatActivity) getActivity());
        setBottomVersionName(rootView);
        return rootView;
    }

    private void bindUiElements(View rootView) {
        generalSettings = (LinearLayout) rootView.findViewById(R.id.general_settings);
        notificationSettings = (LinearLayout) rootView.findViewById(R.id.notification_settings);
        messagingCallingSettings = (LinearLayout) rootView.findViewById(R.id.message_calling_settings);
        debugSettings = (LinearLayout) rootView.findViewById(R.id.debug_settings);
    }


    private void setUpListeners() {
        generalSettings.setOnClickListener(this);
        notificationSettings.setOnClickListener(this);
        messagingCallingSettings.setOnClickListener(this);
        generalSettings.setOnClickListener(this);
        debugSettings.setOnClickListener(this);
    }

    private void setBottomVersionName(View rootView) {
        final TextView appVersion = (TextView) rootView.findViewById(R.id.settings_bottom_app_version);
        // The version from GeneralUtil.getAppVersion is turned into a string and substituted into
        // the app_version format resource.
        appVersion.setText(String.format(getString(R.string.app_version), String.valueOf(GeneralUtil.getAppVersion(getActivity()))));

    }



    @Override
    public void onClick(View view) {
        HashMap<String, String> analyticsEventHashMap = new HashMap<>();
        analyticsEventHashMap.put("screenname", "Settings");
        int id = view.getId();
        // The clicked row's id selects the activity to start; an id that matches no case starts
        // nothing.
        switch(id){
            case R.id.general_settings :
                startActivity(new Intent(getContext(), GeneralSettingActivity.class));
                break;
            case R.id.notification_settings :
                startActivity(new Intent(getContext(), NotificationSettingsActivity.class));
                break;
            case R.id.message_calling_settings :
                startActivity(new Intent(getContext(), MessagingCallingSettingsActivity.class));
                break;
            case R.id.debug_settings :
                startActivity(new Intent(getContext(), DebugSettingsActivity.class));
                break;
        }


    }

    /**
     * Returns the current value of shouldRestartApp.
     */
    public boolean isShouldRestartApp() {
        return shouldRestartApp;
    }
}
