/*
 * Guides the user to the system APN settings screen. The view shows four HTML instruction steps
 * and a header that embeds a web link from the remote config service, and it sets a custom action
 * bar title that finishes the activity when tapped. On Lollipop MR1 or newer, the settings button
 * first needs phone permissions, then tags the intent with the subscription id of an active SIM
 * whose carrier name matches a fixed string. A later grant repeats that lookup, and a denial opens
 * the plain settings screen. Whatever the settings screen returns, onActivityResult tells the
 * coordinator through callApnSettings.
 */
package com.gartabex.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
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
import com.gartabex.android.interfaces.ApnSettingCoordinatorInterface;
import com.gartabex.android.util.GeneralUtil;
import com.gartabex.android.util.PermissionsUtil;
import com.gartabex.android.view.FontableButton;
import com.gartabex.android.view.FontableTextView;
import com.gartabex.util.Logger;

import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class InitialApnSettingsFragment extends BaseFragment implements EasyPermissions.PermissionCallbacks {

    public static final String TAG = "InitialApnSettingsFragment";
    /**
     * Used both for the permission request and for startActivityForResult. onActivityResult does
     * not compare it.
     */
    private static final int PERMISSIONS_REQUEST = 1337;

    /**
     * Set in onAttach. The host activity is checked before a parent fragment, and if neither
     * implements the interface the attach throws ClassCastException.
     */
    private ApnSettingCoordinatorInterface parent;

    public static Fragment getInstance() {
        return new InitialApnSettingsFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof ApnSettingCoordinatorInterface) {
            parent = (ApnSettingCoordinatorInterface) activity;
        } else if (getParentFragment() instanceof ApnSettingCoordinatorInterface) {
            parent = (ApnSettingCoordinatorInterface  ) getParentFragment();
        } else {
            throw new ClassCastException("The parent of this fragment has to implement the MakeItFreeInterface");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // setActionBar casts the host to AppCompatActivity and BaseActivity, so any other host
        // activity fails here with a ClassCastException.
        View rootView = inflater.inflate(R.layout.fragment_initial_apn_settigns, container, false);
        bindUiElements(rootView);
        setListeners(rootView);
        setActionBar();
        return rootView;
    }

    private void bindUiElements(View rootView) {
        FontableTextView thirdHeaderView = (FontableTextView) rootView.findViewById(R.id.third_apn_settings_header);
        // The string resource is formatted with the about link from remote config and then parsed
        // as HTML. It needs the inherited gartaBexAPI to be set before onCreateView runs.
        thirdHeaderView.setText(Html.fromHtml(getString(R.string.apn_third_header_string, gartaBexAPI.getFirebaseConfigService().getWebLinkAbout())));

        ((FontableTextView)rootView.findViewById(R.id.list_instruction_one)).setText(Html.fromHtml(getString(R.string.apn_setting_tutorial_one)));
        ((FontableTextView)rootView.findViewById(R.id.list_instruction_two)).setText(Html.fromHtml(getString(R.string.apn_setting_tutorial_two)));
        ((FontableTextView)rootView.findViewById(R.id.list_instruction_three)).setText(Html.fromHtml(getString(R.string.apn_setting_tutorial_three)));
        ((FontableTextView)rootView.findViewById(R.id.list_instruction_four)).setText(Html.fromHtml(getString(R.string.apn_setting_tutorial_four)));
    }

    private void setListeners(View rootView) {
        FontableButton gotoSettingsButton = (FontableButton) rootView.findViewById(R.id.phone_settings);
        gotoSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // if Lollipop MR1 or better use the settings path with the "sub_id"
                Intent intent = new Intent(Settings.ACTION_APN_SETTINGS);
                if (GeneralUtil.isLollipopMR1()) {
                    // Without permission the click requests it and returns. The settings screen is
                    // then opened from onPermissionsGranted or onPermissionsDenied instead.
                    if (!EasyPermissions.hasPermissions(getActivity(), PermissionsUtil.PHONE_PERMISSIONS)) {
                        EasyPermissions.requestPermissions(InitialApnSettingsFragment.this, null, PERMISSIONS_REQUEST, PermissionsUtil.PHONE_PERMISSIONS);
                        return;
                    }
                    Logger.debug(TAG, "setListeners->onClick() -- device is Lollipop MR1 or newer");
                    SubscriptionManager subscriptionManager = SubscriptionManager.from(getActivity());
                    if (subscriptionManager != null) {
                        List<SubscriptionInfo> subscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();
                        if (subscriptionInfoList != null && subscriptionInfoList.size() > 0) {
                            // The loop does not stop at a match, so if several subscriptions
                            // match, the last one's id ends up in "sub_id". For example, matching
                            // ids 1 then 2 give 2.
                            for (SubscriptionInfo subscriptionInfo : subscriptionInfoList) {
                                if (subscriptionInfo != null && subscriptionInfo.getCarrierName().equals("Gartabex")) {
                                    Logger.debug(TAG, "setListeners->onClick() -- SubscriptionInfo.getSubscriptionId(): " + subscriptionInfo.getSubscriptionId());
                                    intent.putExtra("sub_id", subscriptionInfo.getSubscriptionId());
                                }
                            }
                        }
                    }
                }

                // Below Lollipop MR1, or when no subscription matches, the intent has no "sub_id"
                // and opens the generic APN screen.
                startActivityForResult(intent, PERMISSIONS_REQUEST);
            }
        });

        FontableButton gotoSupportCenter = (FontableButton) rootView.findViewById(R.id.support_center);
        // INVISIBLE hides the button but keeps its space in the layout, which GONE would not do.
        gotoSupportCenter.setVisibility(View.INVISIBLE);
        gotoSupportCenter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every request code and result code reaches the coordinator; what the settings screen
        // returns is only logged.
        Logger.debug(TAG, "onActivityResult " + requestCode + " resultCode " + resultCode + " data " + GeneralUtil.showIntentData(data));
        // callback from the apn setting intent
        parent.callApnSettings();
    }

    private void setActionBar() {
        setHasOptionsMenu(false);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ((BaseActivity)activity).setHomeButtonVisibility(true, true);
        ActionBar actionBar = activity.getSupportActionBar();
        LayoutInflater inflator = LayoutInflater.from(activity);
        // Inflated without a parent, so its layout params come from setCustomView just below.
        View customView = inflator.inflate(R.layout.actionbar_custom_single_line, null);
        actionBar.setCustomView(customView, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.LEFT));
        // Zero elevation removes the action bar shadow.
        actionBar.setElevation(0);

        TextView actionBarTitleView = (TextView)customView.findViewById(R.id.actionbar_title);
        actionBarTitleView.setText(R.string.action_bar_gartabex_go_apn_settings);

        actionBar.setDisplayShowCustomEnabled(true);
        // The default title is hidden so only the custom view's title text shows.
        actionBar.setDisplayShowTitleEnabled(false);

        actionBarTitleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards against a tap that arrives after the fragment has been detached.
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Rebuilds the intent that the click handler dropped when it had to ask for permissions.
        // The subscription lookup and the last-match rule are the same as there.
        Intent intent = new Intent(Settings.ACTION_APN_SETTINGS);
        if (GeneralUtil.isLollipopMR1()) {
            Logger.debug(TAG, "setListeners->onClick() -- device is Lollipop MR1 or newer");
            SubscriptionManager subscriptionManager = SubscriptionManager.from(getActivity());
            if (subscriptionManager != null) {
                List<SubscriptionInfo> subscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();
                if (subscriptionInfoList != null && subscriptionInfoList.size() > 0) {
                    for (SubscriptionInfo subscriptionInfo : subscriptionInfoList) {
                        if (subscriptionInfo != null && subscriptionInfo.getCarrierName().equals("Gartabex")) {
                            Logger.debug(TAG, "setListeners->onClick() -- SubscriptionInfo.getSubscriptionId(): " + subscriptionInfo.getSubscriptionId());
                            intent.putExtra("sub_id", subscriptionInfo.getSubscriptionId());
                        }
                    }
                }
            }
        }
        startActivityForResult(intent, PERMISSIONS_REQUEST);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // plain simple APN settings if no permission is given
        startActivityForResult(new Intent(Settings.ACTION_APN_SETTINGS), PERMISSIONS_REQUEST);
    }
}
