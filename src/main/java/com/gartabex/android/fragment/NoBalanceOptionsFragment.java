/*
 * Offers the user with no balance a set of options: buy a credit pack, visit the store, watch
 * rewarded videos, complete an offer wall, read how it works, or close. Like the info screen,
 * onAttach resolves a NoBalanceInterface callback from the parent fragment or the activity. An
 * earning listener is registered with the ads service in onCreate and removed in onDestroy, while
 * the click listeners exist only between onResume and onPause. The video and offer-wall paths show
 * a progress dialog, and the earning callbacks later dismiss it and show dialogs by tag through
 * onCreateDialog. The dialogs' button presses come back with their numeric id and are routed in
 * onPositiveOrNeutralClicked and onNegativeClicked.
 */
package com.gartabex.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.gartabex.ads.EarningServiceListener;
import com.gartabex.android.R;
import com.gartabex.android.activity.StoreActivity;
import com.gartabex.android.earning.EarningCookieImpl;
import com.gartabex.android.interfaces.NoBalanceInterface;
import com.gartabex.android.util.MvnoUtil;
import com.gartabex.util.Logger;

import java.util.HashMap;

public class NoBalanceOptionsFragment extends BaseEarningFragment implements View.OnClickListener {

    public static String TAG = "NoBalanceOptionsFragment";

    /**
     * Dialog ids given to GartaBexCustomDialogFragment; they return as viewId in the button
     * callbacks to tell which dialog was answered.
     */
    protected static final int ID_DIALOG_EARNING_NO_INVENTORY = 1;
    protected static final int ID_DIALOG_EARNING_ERROR = 2;
    private static final int ID_DIALOG_EARNING_WATCH_MORE_VIDEOS = 3;
    /**
     * Each tag is Package.toString(), which gives "package " plus the package name, followed by a
     * suffix; onCreateDialog matches these exact strings.
     */
    protected static final String TAG_DIALOG_EARNING_NO_INVENTORY = NoBalanceOptionsFragment.class.getPackage() + "TAG_DIALOG_EARNING_NO_INVENTORY";
    protected static final String TAG_DIALOG_EARNING_ERROR = NoBalanceOptionsFragment.class.getPackage() + "TAG_DIALOG_EARNING_ERROR";
    private static final String TAG_DIALOG_EARNING_WATCH_MORE_VIDEOS = NoBalanceOptionsFragment.class.getPackage() + "TAG_DIALOG_EARNING_WATCH_MORE_VIDEOS";

    private NoBalanceInterface noBalanceInterface;

    private View buyPackView;
    private View visitStoreView;
    private View watchVideosView;
    private View completeOfferView;
    private View exitView;
    private View showInformationView;

    /**
     * Bound to the main looper, so the posted dismissDialogRunnable runs on the UI thread
     * whichever thread the earning callback arrives on.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper());
    private Runnable dismissDialogRunnable = new Runnable() {
        @Override
        public void run() {
            // A posted runnable can run after the fragment has left its activity, so dismissal
            // happens only while it is still attached.
            if (getActivity() != null && isAdded()) {
                dismissProgressDialog();
            }
        }
    };

    /**
     * Callbacks with empty bodies ignore those events; the rest dismiss the progress dialog and
     * either show a follow-up dialog or finish the host activity.
     */
    private EarningServiceListener earningServiceListener = new EarningServiceListener() {
        @Override
        public void onVideoCredited(int amount) {
        }

        @Override
        public void onShowGameDemo() {
        }

        @Override
        public void onShowVideo() {
            Logger.debug(TAG, "onShowVideo");
            dismissProgressDialog();
        }

        @Override
        public void onShowOfferWall() {
            Logger.debug(TAG, "onShowOfferWall");
            dismissProgressDialog();
            // Once the offer wall is on screen, the host activity is finished.
            if (getActivity() != null) {
                getActivity().finish();
            }
        }

        @Override
        public void onGameDemoFinished() {

        }

        @Override
        public void onGameDemoError(EarningErrorCode errorCode) {

        }

        @Override
        public void onShowVideoError(EarningErrorCode errorCode) {
            // Errors are handled only while getUserVisibleHint() is true, so a fragment marked not
            // visible shows no dialogs.
            if (getUserVisibleHint()) {
                Logger.debug(TAG, "onShowVideoError, errorCode: " + errorCode);

                uiHandler.post(dismissDialogRunnable);

                // NO_VIDEO shows the no-inventory dialog. FAILED first re-initialises earning with
                // a fresh cookie and then shows the generic error dialog. Any other code shows
                // only the generic error dialog.
                if (errorCode == EarningErrorCode.NO_VIDEO) {
                    Logger.debug(TAG, "No Videos in Inventory.: " + errorCode + ", show Dialog.");
                    showDialog(TAG_DIALOG_EARNING_NO_INVENTORY);
                } else {
                    if (errorCode == EarningErrorCode.FAILED && getActivity() != null) {
                        gartaBexAPI.getAdsService().initEarning(new EarningCookieImpl(getActivity().getApplicationContext(), getActivity()), false);
                    }
                    Logger.debug(TAG, "Error no videos found.: " + errorCode + ", show Dialog.");
                    showDialog(TAG_DIALOG_EARNING_ERROR);
                }
            }
        }

        @Override
        public void onShowOfferWallError(EarningErrorCode errorCode) {
            if (getUserVisibleHint()) {
                Logger.debug(TAG, "onShowOfferWallError, errorCode: " + errorCode);

                uiHandler.post(dismissDialogRunnable);

                // NO_OFFER_WALL maps to the no-inventory dialog and any other code to the generic
                // error dialog; unlike the video path, nothing is re-initialised.
                if (errorCode == EarningErrorCode.NO_OFFER_WALL) {
                    Logger.debug(TAG, "No Offer wall in Inventory.: " + errorCode + ", show Dialog.");
                    showDialog(TAG_DIALOG_EARNING_NO_INVENTORY);
                } else {
                    Logger.debug(TAG, "Error No Offer wall: " + errorCode + ", show Dialog.");
                    showDialog(TAG_DIALOG_EARNING_ERROR);
                }
            }
        }

        @Override
        public void onVideoClosed() {
            // Logs whether this callback arrived on the main thread, which is why dismissal is
            // posted through uiHandler.
            Logger.debug(TAG, "isCorrectThread " + (Looper.myLooper() == Looper.getMainLooper()));
            Logger.debug(TAG, "onVideoClosed.");

            uiHandler.post(dismissDialogRunnable);

            // After each closed video the user is asked whether to watch more, and the answer is
            // handled in the dialog button callbacks below.
            showDialog(TAG_DIALOG_EARNING_WATCH_MORE_VIDEOS);
        }

        @Override
        public void onShowOfferWallClosed() {
            Logger.debug(TAG, "onShowOfferWallClosed");

            uiHandler.post(dismissDialogRunnable);

            if (getActivity() != null) {
                getActivity().finish();
            }
        }
    };

    public static Fragment getInstance() {
        return new NoBalanceOptionsFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (getParentFragment() instanceof NoBalanceInterface) {
            noBalanceInterface = (NoBalanceInterface) getParentFragment();
        } else if (activity instanceof NoBalanceInterface) {
            noBalanceInterface = (NoBalanceInterface) activity;
        } else {
            throw new ClassCastException("Parent container must implement NoBalanceInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate and removed in onDestroy, so ad events reach this listener for
        // the whole fragment lifetime, including while paused.
        gartaBexAPI.getAdsService().addEarningListener(earningServiceListener);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_no_balance_options, container, false);
        bindUIElements(view);
        return view;
    }

    private void bindUIElements(View view) {
        // initialize the buy pack view
        buyPackView = view.findViewById(R.id.buy_pack_view);
        // The buy-pack option appears only when remote config enables consumable in-app purchases.
        if (gartaBexAPI.getFirebaseConfigService().isIapConsumablesEnabled()) {
            buyPackView.setVisibility(View.VISIBLE);
        }else{
            buyPackView.setVisibility(View.GONE);
        }

        // initialize the visit store view
        visitStoreView = view.findViewById(R.id.go_store_view);

        // initialize the watch videos view
        watchVideosView = view.findViewById(R.id.watch_videos_view);
        // The watch-videos option appears only when remote config enables rewarded video; the
        // other options are always shown.
        if (gartaBexAPI.getFirebaseConfigService().getRewardedVideoEnabled()) {
            watchVideosView.setVisibility(View.VISIBLE);
        }else{
            watchVideosView.setVisibility(View.GONE);
        }

        // initialize the complete offer view
        completeOfferView = view.findViewById(R.id.complete_offer_view);

        // initialize the show information view
        showInformationView = view.findViewById(R.id.get_information_view);

        // initialize the close view
        exitView = view.findViewById(R.id.close_action_view_holder);
    }

    @Override
    public void onResume() {
        super.onResume();
        addListeners();
    }

    @Override
    public void onPause() {
        super.onPause();
        removeListeners();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        gartaBexAPI.getAdsService().removeEarningListener(earningServiceListener);
    }

    private void addListeners() {
        // The views were found in bindUIElements during onCreateView, which runs before onResume,
        // so they are non-null here.
        buyPackView.setOnClickListener(this);
        visitStoreView.setOnClickListener(this);
        watchVideosView.setOnClickListener(this);
        completeOfferView.setOnClickListener(this);
        showInformationView.setOnClickListener(this);
        exitView.setOnClickListener(this);
    }

    private void removeListeners() {
        buyPackView.setOnClickListener(null);
        visitStoreView.setOnClickListener(null);
        watchVideosView.setOnClickListener(null);
        completeOfferView.setOnClickListener(null);
        showInformationView.setOnClickListener(null);
        exitView.setOnClickListener(null);
    }

    @Override
    protected DialogFragment onCreateDialog(String tag) {
        // Maps each known tag to its dialog; an unknown tag falls through to the base class.
        DialogFragment dialogFragment = null;

        if (TAG_DIALOG_EARNING_NO_INVENTORY.equals(tag)) {
            dialogFragment = GartaBexCustomDialogFragment.newInstance(ID_DIALOG_EARNING_NO_INVENTORY,
                    getString(R.string.earning_no_inventory_message),
                    getString(R.string.earning_error_dialog_title_text),
                    getString(R.string.btn_ok), false);

        } else if (TAG_DIALOG_EARNING_ERROR.equals(tag)) {
            dialogFragment = GartaBexCustomDialogFragment.newInstance(ID_DIALOG_EARNING_ERROR,
                    getString(R.string.earning_error_message),
                    getString(R.string.earning_error_dialog_title_text),
                    getString(R.string.btn_ok), false);
        } else if (TAG_DIALOG_EARNING_WATCH_MORE_VIDEOS.equals(tag)) {
            // Unlike the two OK-only dialogs, this one gets separate negative and positive button
            // texts.
            dialogFragment = GartaBexCustomDialogFragment.newInstance(ID_DIALOG_EARNING_WATCH_MORE_VIDEOS,
                    getString(R.string.watch_more_videos_dialog_message),
                    getString(R.string.watch_more_videos_dialog_title),
                    getString(R.string.watch_more_videos_dialog_negative_button_text),
                    getString(R.string.watch_more_videos_dialog_positive_button_text), false);
        } else {
            dialogFragment = super.onCreateDialog(tag);
        }

        return dialogFragment;
    }

    @Override
    public void onPositiveOrNeutralClicked(GartaBexCustomDialogFragment dialog, int viewId) {
        // The base handling runs first, then the id picks the action.
        super.onPositiveOrNeutralClicked(dialog, viewId);

        switch (viewId) {
            // OK on no inventory closes the host activity, OK on an error leaves the screen open,
            // and the positive button on watch-more starts another video behind a progress dialog.
            case ID_DIALOG_EARNING_NO_INVENTORY:
                getActivity().finish();
                break;
            case ID_DIALOG_EARNING_ERROR:
                break;
            case ID_DIALOG_EARNING_WATCH_MORE_VIDEOS:
                showProgressDialog("");
                gartaBexAPI.getAdsService().showVideos(new EarningCookieImpl(getActivity().getApplicationContext(), getActivity()), getString(R.string.tapjoy_video_placement_string));
                break;
        }
    }

    @Override
    public void onNegativeClicked(GartaBexCustomDialogFragment dialog, int viewId) {
        super.onNegativeClicked(dialog, viewId);

        switch (viewId) {
            case ID_DIALOG_EARNING_NO_INVENTORY:
                break;
            case ID_DIALOG_EARNING_ERROR:
                break;
            // Declining to watch more videos closes the host activity.
            case ID_DIALOG_EARNING_WATCH_MORE_VIDEOS:
                getActivity().finish();
                break;
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        switch (id) {
            case R.id.buy_pack_view:
                // Purchase, videos and offers each require an MVNO status other than NO_DATA;
                // otherwise a toast explains that the action is disabled.
                if (getActivity() != null && MvnoUtil.getMvnoStatus(gartaBexAPI, getActivity()) != MvnoUtil.Status.NO_DATA) {
                    sendButtonTapAnalyticEvent("buyPackViewTapped");

                    // The SKU from getSkuID travels as the PURCHASE_INMEDIATELY extra, and the
                    // store is expected to start the purchase straight away; this screen then
                    // finishes.
                    String skuId = getSkuID();
                    Logger.debug(TAG, "Let's make a 99c credit pack purchase with SkuId: " + skuId);

                    Intent intent = new Intent(getActivity(), StoreActivity.class);
                    intent.putExtra("com.android.gartabex.store.PURCHASE_INMEDIATELY", skuId);
                    startActivity(intent);
                    getActivity().finish();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.mvno_message_iap_disabled), Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.go_store_view:
                sendButtonTapAnalyticEvent("visitStoreTapped");
                Intent goStoreIntent = new Intent(getActivity(), StoreActivity.class);
                // The store opens with REFRESH false and NAVIGATE "0", and this screen finishes
                // behind it.
                goStoreIntent.putExtra("com.android.gartabex.store.REFRESH", false);
                goStoreIntent.putExtra("com.android.gartabex.store.NAVIGATE", "0");
                startActivity(goStoreIntent);
                getActivity().finish();
                break;

            case R.id.watch_videos_view:
                if (getActivity() != null && MvnoUtil.getMvnoStatus(gartaBexAPI, getActivity()) != MvnoUtil.Status.NO_DATA) {
                    sendButtonTapAnalyticEvent("watchVideosTapped");
                    showProgressDialog("");
                    gartaBexAPI.getAdsService().showVideos(new EarningCookieImpl(getActivity().getApplicationContext(), getActivity()), getString(R.string.tapjoy_video_placement_string));
                } else {
                    Toast.makeText(getActivity(), getString(R.string.mvno_message_earning_disabled), Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.complete_offer_view:
                if (getActivity() != null && MvnoUtil.getMvnoStatus(gartaBexAPI, getActivity()) != MvnoUtil.Status.NO_DATA) {
                    sendButtonTapAnalyticEvent("offerWallTapped");
                    showProgressDialog("");
                    gartaBexAPI.getAdsService().showOfferWall(new EarningCookieImpl(getActivity().getApplicationContext(), getActivity()), getString(R.string.tapjoy_offerwall_placement_string));
                } else {
                    Toast.makeText(getActivity(), getString(R.string.mvno_message_earning_disabled), Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.get_information_view:
                sendButtonTapAnalyticEvent("howItWorksTapped");
                // The information screen is left to the parent callback rather than opened here.
                noBalanceInterface.onShowNoBalanceInformationPressed();
                break;

            case R.id.close_action_view_holder:
                sendButtonTapAnalyticEvent("closeViewTapped");
                getActivity().finish();
                break;
        }
    }

    /**
     * Each tap event carries the same screenname attribute, NoBalanceFlow, so all of this flow's
     * taps can be grouped together.
     */
    private void sendButtonTapAnalyticEvent(String eventName) {
        HashMap<String, String> extraDataMap = new HashMap<String, String>();
        extraDataMap.put("screenname", "NoBalanceFlow");
        gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent(eventName, extraDataMap);
    }

    /**
     * Returns "" when the API or user service is null, nobody is logged in, or no user object
     * exists. Otherwise the country picks the SKU: "us" in any case gives the USA SKU, "Ca" the
     * Canada SKU, any other country such as "GB" the rest-of-world SKU, and an empty or null
     * country also falls back to rest-of-world.
     */
    private String getSkuID() {
        String skuID = "";

        String country = "";
        if (gartaBexAPI != null && gartaBexAPI.getUserService() != null && gartaBexAPI.getUserService().isLoggedIn()) {
            if (gartaBexAPI.getUserService().getLoggedInUser() != null) {
                country = gartaBexAPI.getUserService().getLoggedInUser().getCountry();
                if (!TextUtils.isEmpty(country)) {
                    Logger.debug(TAG, "getSkuID() mCountry is : " + country);
                    skuID = country.equalsIgnoreCase("US") ? getString(R.string.sku_id_usa_calling_credit_pack_99_cents)
                            : country.equalsIgnoreCase("CA") ? getString(R.string.sku_id_canada_calling_credit_pack_99_cents) : getString(R.string.sku_id_row_calling_credit_pack_99_cents);
                } else {
                    Logger.debug(TAG, "getSkuID() mCountry is Blank!!!!!");
                    skuID = getString(R.string.sku_id_row_calling_credit_pack_99_cents);
                }
            }
        }

        return skuID;
    }
}
