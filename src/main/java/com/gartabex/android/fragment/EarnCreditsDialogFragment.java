/*
 * Shows a credits dialog whose title, body and button set come from setters called before display
 * or from the saved bundle. Each button tap goes to a coordinator found in onAttach, either the
 * parent fragment or else the host activity. Every tap first logs an analytics event tagged with
 * the stored screen name; watch videos uses a fixed name instead. The earn button rewrites the
 * dialog in place rather than closing it, and the call button checks calling permissions through
 * EasyPermissions, keeping a permission callback whose result is forwarded later. Requests for a
 * follow-up dialog are published as strings on a relay that callers reach through
 * getShowDialogObservable.
 */
package com.gartabex.android.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.jakewharton.rxrelay2.PublishRelay;
import com.gartabex.android.GartaBexApplication;
import com.gartabex.android.R;
import com.gartabex.android.interfaces.EarningCreditsDialogInterface;
import com.gartabex.android.interfaces.GartaBexCustomDialogFragmentInterface;
import com.gartabex.android.interfaces.GartaBexCustomInviteDialogFragmentInterface;
import com.gartabex.android.util.PermissionsUtil;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.util.Logger;
import com.gartabex.util.PhoneUtils;
import com.gartabex.voice.CallingService;

import io.reactivex.Observable;

import java.util.HashMap;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Dialog offering options to invite, earn, buy credits or place a call.
 */

public class EarnCreditsDialogFragment extends GartaBexCustomDialogFragment
    implements GartaBexCustomInviteDialogFragmentInterface,
        EasyPermissions.PermissionCallbacks {

    private static final int ID_DIALOG_PROGRESS = 0X01;
    private static final String FRAGMENT_TAG_PROGRESS_ONLY =
        "com.gartabex.android.fragment.FRAGMENT_TAG_PROGRESS";
    private static final String INPUT_MESSAGE_DIALOG = "invite_message_dialog";

    /**
     * Request code handed to EasyPermissions; it comes back in onPermissionsGranted and
     * onPermissionsDenied, which do not check it.
     */
    private static int PERMISSION_REQUEST = 1337;

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; a value must be read under the key
     * it was written with, because a missing key reads back as null for strings and false for
     * booleans.
     */
    static final String STATE_DIALOG_TITLE = "dialogtitle";
    static final String STATE_DIALOG_BODY = "dialogbody";

    static final String STATE_SHOW_INVITE = "invitebutton";
    static final String STATE_SHOW_EARN = "earnbutton";
    static final String STATE_SHOW_BUY = "buybutton";
    static final String STATE_SHOW_COMPLETE = "completeofferbutton";
    static final String STATE_SHOW_WATCH = "watchvideosbutton";
    static final String STATE_SHOW_CALL = "callbutton";

    static final String STATE_CALL_ADDRESS = "calladdress";
    static final String STATE_CALL_DISPLAY = "calldisplay";
    static final String STATE_SCREEN_NAME = "screenname";

    private static final String TAG = "EarnCreditsDialogFragment";

    /**
     * A null title or body leaves the layout's own text, since onCreateDialog calls setText only
     * for non-null values.
     */
    private String dialogTitleString = null;
    private String dialogBodyString = null;
    private String callAddress = null;
    private String callDisplayString = null;
    private String screenName = null;

    /**
     * A true flag only makes its button visible; onCreateDialog never hides a button, so a false
     * flag leaves whatever visibility the layout declares.
     */
    private boolean showInviteButton = true;
    private boolean showEarnCredits = true;
    private boolean showBuyCredits = true;
    private boolean showCompleteOffers = false;
    private boolean showWatchVideos = false;
    private boolean showCallButton = true;

    private GartaBexAPI gartaBexAPI;
    /**
     * Set in onAttach and never null afterwards, because attaching without a suitable coordinator
     * throws.
     */
    private EarningCreditsDialogInterface dialogCoordinator;
    private Dialog dialog;
    /**
     * Null until the call button is tapped without calling permissions; permission results are
     * forwarded only while it is non-null, and it is not saved in the bundle.
     */
    private PermissionsUtil.CallingPermissionCallback callingPermissionCallback = null;
    /**
     * A PublishRelay delivers only to current subscribers, so a request accepted before anyone
     * subscribes is dropped.
     */
    private PublishRelay<String> showDialogObservable = PublishRelay.create();

    /**
     * Creating a new instance of the dialog.
     *
     * @return a new dialog instance with default parameters.
     */
    public static EarnCreditsDialogFragment newInstance() {
        // Defaults: invite, earn, buy and call shown, complete offers and watch videos hidden, all
        // strings null until a setter is called.
        return new EarnCreditsDialogFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The parent fragment takes precedence: if both it and the activity implement the
        // interface, the parent fragment becomes the coordinator.
        if (this.getParentFragment() instanceof EarningCreditsDialogInterface) {
            dialogCoordinator = (EarningCreditsDialogInterface) getParentFragment();
        } else if (activity instanceof EarningCreditsDialogInterface) {
            dialogCoordinator = (EarningCreditsDialogInterface) activity;
        } else {
            throw new ClassCastException("Parent container must implement EarningCreditsDialogInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Overwrites any API set through setGartaBexAPI with the application's instance.
        gartaBexAPI = ((GartaBexApplication) getActivity().getApplicationContext()).getGartaBexAPI();

        // With no application API the saved state is not restored, so the fields keep their
        // defaults or the values from the setters.
        if (gartaBexAPI == null) return;

        // On recreation the bundle overrides any setter values; on first creation
        // savedInstanceState is null and the setter values stand.
        if (savedInstanceState != null) {
            dialogTitleString = savedInstanceState.getString(STATE_DIALOG_TITLE);
            dialogBodyString = savedInstanceState.getString(STATE_DIALOG_BODY);

            showInviteButton = savedInstanceState.getBoolean(STATE_SHOW_INVITE);
            showEarnCredits = savedInstanceState.getBoolean(STATE_SHOW_EARN);
            showBuyCredits = savedInstanceState.getBoolean(STATE_SHOW_BUY);
            showCompleteOffers = savedInstanceState.getBoolean(STATE_SHOW_COMPLETE);
            showWatchVideos = savedInstanceState.getBoolean(STATE_SHOW_WATCH);
            showCallButton = savedInstanceState.getBoolean(STATE_SHOW_CALL);

            callAddress = savedInstanceState.getString(STATE_CALL_ADDRESS);
            callDisplayString = savedInstanceState.getString(STATE_CALL_DISPLAY);
            screenName = savedInstanceState.getString(STATE_SCREEN_NAME);
        }
    }

    @Override
    public Dialog onCreateDialog (Bundle savedInstanceState) {
        // The content comes from the earn-credits layout, and every view lookup below depends on
        // the IDs in that layout.
        dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_dialog_earn_credits);

        final TextView dialogTitle = (TextView) dialog.findViewById(R.id.earn_credit_title);
        final TextView dialogMessage = (TextView) dialog.findViewById(R.id.earn_credit_body);
        final View btn_invite_user = dialog.findViewById(R.id.dialog_button_invite_user);
        final View btn_earn_credits = dialog.findViewById(R.id.dialog_button_earn_credit);
        final View btn_buy_credits = dialog.findViewById(R.id.dialog_button_buy_credit);
        final View btn_complete_offers = dialog.findViewById(R.id.dialog_button_complete_offer);
        final View btn_watch_videos = dialog.findViewById(R.id.dialog_button_watch_video);
        final Button btn_make_call = (Button) dialog.findViewById(R.id.dialog_button_make_the_damn_call);

        if (dialogTitleString != null) {
            dialogTitle.setText(dialogTitleString);
        }

        if (dialogBodyString != null) {
            dialogMessage.setText(dialogBodyString);
        }

        if (showInviteButton) {
            btn_invite_user.setVisibility(View.VISIBLE);
        }

        if (showEarnCredits) {
            btn_earn_credits.setVisibility(View.VISIBLE);
        }

        // Buy needs both the caller's flag and the remote config switch; for example,
        // showBuyCredits true with isIapConsumablesEnabled false leaves the button as the layout
        // declares it.
        if (showBuyCredits && gartaBexAPI.getFirebaseConfigService().isIapConsumablesEnabled()) {
            btn_buy_credits.setVisibility(View.VISIBLE);
        }

        if (showCompleteOffers) {
            btn_complete_offers.setVisibility(View.VISIBLE);
        }

        // Watch videos is gated the same way, by showWatchVideos and the rewarded-video switch in
        // remote config.
        if (showWatchVideos && gartaBexAPI.getFirebaseConfigService().getRewardedVideoEnabled()) {
            btn_watch_videos.setVisibility(View.VISIBLE);
        }

        if (showCallButton) {
            btn_make_call.setVisibility(View.VISIBLE);
        }

        // The earn tap turns the dialog into an earn-credits page: new title and body, invite,
        // watch, call, buy and earn hidden, then watch videos and complete offers shown regardless
        // of their flags or the remote video switch.
        View.OnClickListener earnCreditsClickListener;
        btn_earn_credits.setOnClickListener(earnCreditsClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final HashMap<String, String> params = new HashMap<>();
                params.put(
                        "screenname",
                        screenName);
                gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper()
                        .buildLogEvent("earnCreditTapped", params);
                // toUpperCase() with no locale argument uses the device's default locale.
                dialogTitle.setText(getString(R.string.more_menu_earn_credit).toUpperCase());
                dialogMessage.setText(getString(R.string.tips_earn_credit_body));
                if (btn_invite_user.getVisibility() == View.VISIBLE) {
                    btn_invite_user.setVisibility(View.GONE);
                }
                if (btn_watch_videos.getVisibility() == View.VISIBLE) {
                    btn_watch_videos.setVisibility(View.GONE);
                }
                if (btn_make_call.getVisibility() == View.VISIBLE) {
                    btn_make_call.setVisibility(View.GONE);
                }
                if (btn_buy_credits.getVisibility() == View.VISIBLE) {
                    btn_buy_credits.setVisibility(View.GONE);
                }
                if (btn_earn_credits.getVisibility() == View.VISIBLE) {
                    btn_earn_credits.setVisibility(View.GONE);
                }
                // Runs after the hiding step above, so the earn page always ends with these two
                // buttons visible.
                btn_watch_videos.setVisibility(View.VISIBLE);
                btn_complete_offers.setVisibility(View.VISIBLE);
            }
        });

        btn_invite_user.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final HashMap<String, String> params = new HashMap<String, String>();
                params.put("screenname", screenName);
                gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper()
                        .buildLogEvent("inviteTapped", params);
                // The dialog stays open here; closing it after an invite is left to the
                // coordinator.
                dialogCoordinator.onInviteUser();
            }
        });

        btn_buy_credits.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("screenname", screenName);
                gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper()
                        .buildLogEvent("buyPackViewTapped", params);
                // Like invite, buy leaves the dialog open and hands the flow to the coordinator.
                dialogCoordinator.onBuyCredits();
            }
        });

        btn_complete_offers.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Any error from dismissing is logged and swallowed, so the analytics event and
                // the coordinator call still run.
                try {
                    EarnCreditsDialogFragment.this.dismiss();
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("screenname", screenName);
                gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper()
                        .buildLogEvent("completeOffersTapped", params);
                dialogCoordinator.onCompleteOffers();
            }
        });

        btn_watch_videos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses without a try block and logs the fixed screen name "EarnCreditsDialog"
                // rather than the stored screenName.
                EarnCreditsDialogFragment.this.dismiss();
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("screenname",
                        "EarnCreditsDialog");
                gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().
                        buildLogEvent("watchVideosTapped", params);
                dialogCoordinator.onWatchVideo();
            }
        });

        btn_make_call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.debug("TAG", "Make PSTN call");

                HashMap<String, String> params = new HashMap<String, String>();
                params.put("screenname", screenName);
                gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper()
                        .buildLogEvent("placeCallTapped", params);

                // With calling permissions granted, the user's current persona must have a TPTN.
                // Without one, the NEEDS_TPTN_DIALOG string is published and the coordinator is
                // not told. With one, a PSTN call to callAddress is placed before onMakeCall. In
                // both cases this dialog stays open.
                if (EasyPermissions.hasPermissions(getActivity(), PermissionsUtil.CALLING_PERMISSIONS)) {
                    if (!gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona().hasTptn()) {
                        // user needs to create TPTN
                        showDialogObservable.accept("com.gartabex.android.NEEDS_TPTN_DIALOG");
                    } else {
                        gartaBexAPI.getCallingService().makeCall(callAddress, CallingService.CallAddressType.PSTN, callDisplayString);
                        dialogCoordinator.onMakeCall();
                    }
                } else {
                    // if we don't have permissions request it
                    callingPermissionCallback =
                            new PermissionsUtil.CallingPermissionCallback(getContext(), gartaBexAPI,
                                    callAddress, CallingService.CallAddressType.PSTN,
                                    callDisplayString);
                    EasyPermissions.requestPermissions(EarnCreditsDialogFragment.this,
                            getString(R.string.calling_audio_permission_dialog_title),
                            getString(R.string.calling_audio_permission_dialog_message),
                            PERMISSION_REQUEST, PermissionsUtil.CALLING_PERMISSIONS);
                }
            }
        });

        return dialog;
    }

    /**
     * Runs when the dialog is cancelled, for example by back press; it logs closeViewTapped and
     * notifies the coordinator before the superclass handles the cancel.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        Logger.debug(TAG, "onCancel");

        final HashMap<String, String> params = new HashMap<>();
        params.put(
                "screenname",
                screenName);
        gartaBexAPI.getNpAnalyticsManager()
                .getNpAnalyticsWrapper()
                .buildLogEvent("closeViewTapped", params);
        dialogCoordinator.onDialogCancelled();

        super.onCancel(dialog);
    }

    /**
     * No-op; the custom dialog interface requires it, and cancelling is handled by the
     * DialogInterface overload above.
     */
    @Override
    public void onCancel(GartaBexCustomDialogFragment dialog, int reason) {
    }

    @Override
    public void setUpGartaBexDialog(GartaBexCustomDialogFragment dialog) {
    }

    public void setGartaBexAPI(GartaBexAPI gartaBexAPI) {
        this.gartaBexAPI = gartaBexAPI;
    }

    /**
     * Sets the title that the dialog should have. If the title is not set, the dialog will use
     * a default.
     *
     * @param title the title to set.
     */
    public void setDialogTitle(String title) {
        this.dialogTitleString = title;
    }

    /**
     * Sets the body that the dialog should contain. If no body is set the dialog will use
     * a default.
     *
     * @param body the body to set.
     */
    public void setDialogBody(String body) {
        this.dialogBodyString = body;
    }

    /**
     * Sets what options to show in the dialog.
     * By default invite, earn, buy and call are shown; complete offers and watch videos are not.
     *
     * @param invite show invite button
     * @param earn show earn credits button
     * @param buy show buy credits button
     * @param complete show complete offers button
     * @param watch show watch videos button
     * @param call show call button
     */
    public void setDialogOptions(boolean invite, boolean earn, boolean buy, boolean complete, boolean watch, boolean call) {
        // The flags are read only in onCreateDialog, so a change after the dialog is built shows
        // only once the dialog is recreated.
        this.showInviteButton = invite;
        this.showEarnCredits = earn;
        this.showBuyCredits = buy;
        this.showCompleteOffers = complete;
        this.showWatchVideos = watch;
        this.showCallButton = call;
    }

    /**
     * Sets the call address that the dialog should use.
     * Set this in case the 'make a call' button is shown.
     *
     * @param address the address to set.
     */
    public void setCallAddress(String address) {
        // The address goes unchanged to makeCall and inviteANumber; only the invite path converts
        // it to E.164, and only to check that it is valid.
        this.callAddress = address;
    }

    /**
     * Sets the display string that is passed along when the dialog places a call.
     *
     * @param displayString the string to set.
     */
    public void setCallDisplayString(String displayString) {
        this.callDisplayString = displayString;
    }

    /**
     * Sets the analytics screen name that this dialog was called from.
     *
     * @param screenName the screen name to set.
     */
    public void setScreenName(String screenName) {
        // A null name is stored as a null value in each analytics map, which HashMap accepts.
        this.screenName = screenName;
    }

    @Override
    public void onPositiveOrNeutralClicked(GartaBexCustomDialogFragment dialogFragment,
                                           int id) {
    }

    @Override
    public void onPositiveOrNeutralClicked(GartaBexCustomDialogFragment dialogFragment, int id, String message) {
        // Acts only for the input-message dialog (tag compared case-insensitively). If callAddress
        // does not form a valid E.164 number, nothing happens. A valid number with a TPTN persona
        // is invited with the typed message and fixed source labels; otherwise the
        // NEEDS_TPTN_DIALOG string is published.
        if (dialogFragment.getTag().equalsIgnoreCase(INPUT_MESSAGE_DIALOG)) {
            String e164Number = PhoneUtils.getPhoneNumberE164(callAddress);
            if (PhoneUtils.isValidPhoneNumber(e164Number)) {
                if (gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona().hasTptn()) {
                    gartaBexAPI.getInviteService().inviteANumber(callAddress, message,
                            gartaBexAPI.getUserService().getLoggedInUser(),
                            "EarnCreditsDialog",
                            "EarnCreditsDialog");
                } else {
                    // user needs to create TPTN
                    showDialogObservable.accept("com.gartabex.android.NEEDS_TPTN_DIALOG");
                }
            }
        }
    }

    @Override
    public void onNegativeClicked(GartaBexCustomDialogFragment fragment, int id) {
        // Only the input-message dialog is dismissed; negative clicks from other dialogs are
        // ignored.
        if (fragment.getTag().equalsIgnoreCase(INPUT_MESSAGE_DIALOG)) {
            fragment.dismiss();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes every configurable field under the keys onCreate reads back; the order of the
        // puts does not matter.
        super.onSaveInstanceState(outState);
        outState.putString(STATE_DIALOG_TITLE, dialogTitleString);
        outState.putString(STATE_DIALOG_BODY, dialogBodyString);

        outState.putBoolean(STATE_SHOW_BUY, showBuyCredits);
        outState.putBoolean(STATE_SHOW_CALL, showCallButton);
        outState.putBoolean(STATE_SHOW_COMPLETE, showCompleteOffers);
        outState.putBoolean(STATE_SHOW_EARN, showEarnCredits);
        outState.putBoolean(STATE_SHOW_INVITE, showInviteButton);
        outState.putBoolean(STATE_SHOW_WATCH, showWatchVideos);

        outState.putString(STATE_CALL_ADDRESS, callAddress);
        outState.putString(STATE_CALL_DISPLAY, callDisplayString);
        outState.putString(STATE_SCREEN_NAME, screenName);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Logger.debug(TAG, "onRequestPermissionsResult ");
        // EasyPermissions turns the raw result into onPermissionsGranted or onPermissionsDenied on
        // this fragment, which implements its callbacks.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {
        // Forwards to the stored callback and then tells the coordinator; if no call tap stored a
        // callback in this instance, for example after recreation, the result is ignored.
        Logger.debug(TAG, "callingPermissionCallback null? " + (this.callingPermissionCallback == null));
        if (this.callingPermissionCallback != null) {
            this.callingPermissionCallback.onPermissionsGranted(requestCode, list);
            this.dialogCoordinator.onMakeCall();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {
        // On denial the coordinator still receives onMakeCall, the same notification as on a
        // grant, after the stored callback handles the denial.
        if (callingPermissionCallback != null) {
            callingPermissionCallback.onPermissionsDenied(requestCode, list);
            dialogCoordinator.onMakeCall();
        }
    }

    /**
     * Returns the relay as an Observable; subscribers receive the NEEDS_TPTN_DIALOG string from
     * the call and invite paths and should subscribe before the dialog is used, since earlier
     * values are lost.
     */
    public Observable<String> getShowDialogObservable() {
        return showDialogObservable;
    }
}
