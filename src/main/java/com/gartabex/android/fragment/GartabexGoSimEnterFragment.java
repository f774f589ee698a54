/*
 * Runs the SIM entry screen: it inflates the layout, replaces the action bar title with a blank
 * custom view that navigates up when tapped, and starts the screen's frame animation on every
 * resume. onCreateView calls setActionBar and then bindUiElements, so the views exist before
 * onResume reads animSimEnter. Both buttons go through onClick, which tells them apart by view id.
 * Each button logs an analytics event carrying the device id and SIM state, then opens a URL taken
 * from the remote config service: the install guide opens in an in-app web page, and the get-a-SIM
 * page goes through displayWebPageInChrome.
 */
package com.gartabex.android.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.gartabex.android.R;
import com.gartabex.android.activity.BaseActivity;
import com.gartabex.android.util.MvnoUtil;

import java.util.HashMap;

public class GartabexGoSimEnterFragment extends BaseFragment implements View.OnClickListener {
    public static String TAG = "GartabexGoSimEnterFragment";

    private TextView actionBarTextView;
    private ActionBar actionBar;

    /**
     * Package-private views assigned in bindUiElements; they stay null until onCreateView has run.
     */
    Button buttonInstallGuide;
    Button buttonGetSim;
    ImageView animSimEnter;

    /**
     * Takes no arguments, so no Bundle is attached and the screen's content comes only from the
     * host activity and the shared services.
     */
    public static GartabexGoSimEnterFragment newInstance() {
        return new GartabexGoSimEnterFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_nextplusgo_sim_enter, container, false);
        // The action bar is configured before the views are bound; it needs only getActivity(),
        // which is set while onCreateView runs.
        setActionBar();
        bindUiElements(view);
        return view;
    }

    /**
     * Both buttons share this fragment as their click listener, and onClick separates them by id.
     */
    private void bindUiElements(View view){
        buttonInstallGuide = (Button)view.findViewById(R.id.btn_sim_guide);
        buttonGetSim = (Button)view.findViewById(R.id.btn_get_sim);
        animSimEnter = (ImageView)view.findViewById(R.id.sim_enter_anim);
        buttonInstallGuide.setOnClickListener(this);
        buttonGetSim.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast requires the ImageView's drawable to be an AnimationDrawable from the layout;
        // any other drawable throws ClassCastException here. Calling start in onResume restarts
        // the frames each time the screen comes back to the foreground.
        AnimationDrawable simEnterDrawable = (AnimationDrawable)animSimEnter.getDrawable();
        simEnterDrawable.start();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void setActionBar() {

        this.setHasOptionsMenu(false);
        // The host must be both an AppCompatActivity and a BaseActivity, or one of the two casts
        // fails.
        AppCompatActivity activity = (AppCompatActivity)getActivity();
        ((BaseActivity)activity).setHomeButtonVisibility(true, true);

        actionBar = activity.getSupportActionBar();
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Inflated with a null parent because setCustomView makes the action bar its parent.
        View customView = inflater.inflate(R.layout.actionbar_custom_single_line, null);
        // Places the custom title at the start of the bar, centred vertically, and sized to its
        // content.
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.CENTER_VERTICAL);
        actionBar.setCustomView(customView, layoutParams);
        actionBarTextView = (TextView) customView.findViewById(R.id.actionbar_title);
        // The custom view replaces the default title, and its text is then blanked, so the bar
        // shows only the up affordance and a tap target.
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setElevation(0);
        actionBarTextView.setText("");

        ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.entitlement_page_product_content_background));
        actionBar.setBackgroundDrawable(colorDrawable);

        // Tapping the title navigates up to the parent activity that NavUtils resolves for the
        // host.
        actionBarTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent upIntent = NavUtils.getParentActivityIntent(getActivity());
                NavUtils.navigateUpTo(getActivity(), upIntent);
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_sim_guide:
                HashMap<String, String> eventAttributeMapGuide = new HashMap<>();
                // Device attributes are added only when the fragment is attached and a
                // TelephonyManager is returned; otherwise the event is still logged, with an empty
                // map.
                if(getActivity() != null) {
                    TelephonyManager telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE); //gets the current TelephonyManager
                    if (telephonyManager != null) {
                        // A null or empty device id is stored as "", so the key is present
                        // whenever the TelephonyManager is.
                        eventAttributeMapGuide.put("imei", TextUtils.isEmpty(telephonyManager.getDeviceId()) ? "" : telephonyManager.getDeviceId());
                        // MvnoUtil turns the integer SIM state into the string that analytics
                        // expects.
                        eventAttributeMapGuide.put("simstatus", MvnoUtil.getAnalyticsSimStatusString(telephonyManager.getSimState()));
                    }
                }
                gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("mvnoInstallationGuideTap", eventAttributeMapGuide);
                // The guide URL comes from remote config and is shown in the in-app web page under
                // the npgo_web_sim_guide title.
                displayMvnoWebPage(R.string.npgo_web_sim_guide, gartaBexAPI.getFirebaseConfigService().getMvnoSimActivationInstallGuideUrl());
                break;
            case R.id.btn_get_sim:
                HashMap<String, String> eventAttributeMapSim = new HashMap<>();
                if(getActivity() != null) {
                    TelephonyManager telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE); //gets the current TelephonyManager
                    if (telephonyManager != null) {
                        eventAttributeMapSim.put("imei", TextUtils.isEmpty(telephonyManager.getDeviceId()) ? "" : telephonyManager.getDeviceId());
                        eventAttributeMapSim.put("simstatus", MvnoUtil.getAnalyticsSimStatusString(telephonyManager.getSimState()));
                    }
                }
                gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("mvnoGetASimTap", eventAttributeMapSim);
                // No title is passed here; the get-a-SIM URL goes straight to the external-browser
                // helper.
                displayWebPageInChrome(gartaBexAPI.getFirebaseConfigService().getMvnoSimActivationGetSimUrl());
                break;
        }
    }
}
