/*
 * Shows the sticker packs the logged-in user owns as a reorderable list and keeps their order and
 * on/off state in a map shared through the sticker store service. When the page becomes visible,
 * or onStickersLoaded is called, the pipeline runs filterStickers, then
 * filterOwnedOrderedStickers, then saveIndexOfReorderedArray, then loads the list view.
 * filterOwnedOrderedStickers hands its result to the next step through the
 * reOrderedStickerEntitlementsArray field, so the steps must run in that order. Drag, toggle and
 * onPause callbacks write the current display order and enabled flags back to the map through
 * refreshMyStickerDetailsHashmap. Between onResume and onPause the fragment is also a store
 * listener: it requests products, reacts to their arrival and shows purchase dialogs.
 */
package com.gartabex.android.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.gartabex.android.R;
import com.gartabex.android.activity.DownloadStickerActivity;
import com.gartabex.android.activity.StickerStoreActivity;
import com.gartabex.android.adapter.MyStickerStoreAdapter;
import com.gartabex.android.interfaces.StickerStoreInterface;
import com.gartabex.android.util.GeneralUtil;
import com.gartabex.android.view.MyStickersDynamicListView;
import com.gartabex.billing.Order;
import com.gartabex.billing.Product;
import com.gartabex.billing.StoreListener;
import com.gartabex.data.MyStickerDetails;
import com.gartabex.network.StickerBulkDownloadListener;
import com.gartabex.network.responses.StickersResponse.StickerEntitlement;
import com.gartabex.network.responses.StickersResponse.StickersEntitlement;
import com.gartabex.util.EntitlementUtil;
import com.gartabex.util.Logger;
import com.gartabex.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class MyStickersFragment extends BaseFragment implements StickerStoreInterface, StoreListener {

    /**
     * Dialog ids passed to GartaBexCustomDialogFragment and handed back in the click callbacks;
     * only NO_GOOGLE_ACCOUNT_DIALOG_ID is matched there.
     */
    private static final int ID_TAG_DIALOG_PURCHASE_SUCCESSFUL = 1;
    private static final int NO_GOOGLE_ACCOUNT_DIALOG_ID = 8331;

    public static String TAG = "MyStickersFragment";

    /**
     * Output of filterOwnedOrderedStickers, read right afterwards by onStickersLoaded; it is reset
     * to an empty array at the start of every reorder, so it never holds a stale result.
     */
    private StickerEntitlement[] reOrderedStickerEntitlementsArray;
    private View stickerStoreView;
    private MyStickersDynamicListView stickerStoreListView;
    private View blankStickerStoreView;
    private MyStickerStoreAdapter stickerStoreAdapter;

    private static final String TAG_DIALOG_NO_GOOGLE_ACCOUNT = "com.gartabex.android.fragment.TAG_DIALOG_NO_GOOGLE_ACCOUNT";
    /**
     * The tag is the package object's string form with a suffix appended; it only has to match
     * itself, because showDialog and onCreateDialog both use this same constant.
     */
    private static final String TAG_DIALOG_PURCHASE_SUCCESSFUL = MyStickersFragment.class
        .getPackage() + "TAG_DIALOG_PURCHASE_SUCCESSFUL";

    /**
     * Keeps, in their input order, only the entitlements whose code the logged-in user holds, and
     * wraps them in a new StickersEntitlement. A null input, an empty array or a logged-out user
     * all give a zero-length array, never null, so callers can read getStickerEntitlements()
     * without a null check.
     */
    private StickersEntitlement filterStickers(final StickersEntitlement stickersEntitlement) {
        final StickersEntitlement finalStickerEntitlement = new StickersEntitlement();

        StickerEntitlement[] ownedStickerEntitlementsArray = new StickerEntitlement[0];
        final ArrayList<StickerEntitlement> ownedStickerEntitlementsList =
            new ArrayList<StickerEntitlement>();
        final int stickersEntitlementStickersSize =
            stickersEntitlement == null ? 0 : stickersEntitlement
                .getStickerEntitlements().length;
        if (stickersEntitlement != null &&
            stickersEntitlementStickersSize > 0) {
            //going through store stickers and checking which ones user owns
            //then getting that list of sticker entitlements user owns
            if (gartaBexAPI.getUserService().isLoggedIn()) {
                for (StickerEntitlement stickerEntitlement : stickersEntitlement.getStickerEntitlements()) {
                    // Ownership is checked by the entitlement's code, while the order map used
                    // later is keyed by its id.
                    if (EntitlementUtil
                        .hasEntitlement(gartaBexAPI.getUserService().getLoggedInUser(), stickerEntitlement.getCode())) {
                        ownedStickerEntitlementsList.add(stickerEntitlement);
                    }
                }
            }
        }

        // When nothing is owned, the zero-length array set up above is kept as the result.
        if (ownedStickerEntitlementsList.size() > 0) {
            ownedStickerEntitlementsArray = ownedStickerEntitlementsList.toArray(new StickerEntitlement[ownedStickerEntitlementsList.size()]);
            Logger.debug(TAG, "filterStickers after getting owned sticker entitlements, ownedStickerEntitlementsArray: " + ownedStickerEntitlementsArray.length
                + ", ownedStickerEntitlementsArray:\n" + Arrays.toString(ownedStickerEntitlementsArray));
        }

        //setting entitlements in main entitlements based on owned or not
        finalStickerEntitlement.setStickerEntitlements(ownedStickerEntitlementsArray);

        return finalStickerEntitlement;
    }

    @Override
    public void onTranslationReceived() {

    }

    /**
     * Each time this page becomes visible, the list is rebuilt from the stickers cached on the
     * host activity, which must be a StickerStoreActivity for the cast to succeed. If the activity
     * has no stickers yet, nothing is reloaded.
     */
    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            //user is currently visible, so do work here now
            Logger.debug(TAG, "setUserVisibleHint");
            final StickersEntitlement stickersEntitlement = ((StickerStoreActivity) getActivity()).getStickers();
            if (stickersEntitlement != null) {
                Logger.debug(TAG, "setUserVisibleHint onStickerLoaded");
                onStickersLoaded(stickersEntitlement);
            }
        }
    }

    /**
     * Returns a fresh fragment with no arguments; all state comes later from the activity and the
     * services.
     */
    public static Fragment getInstance() {
        return new MyStickersFragment();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();
        // The listener is registered before products are requested, so the reply reaches
        // onProductsLoaded; onPause removes it again.
        gartaBexAPI.getStoreService().addStoreListener(this);
        gartaBexAPI.getStoreService().getProducts("ANDROID", Util.getCountryCode(gartaBexAPI),
            Util.getLanguage(gartaBexAPI.getUserService()), GeneralUtil.getAppVersion(getActivity()),
            101,
            GeneralUtil.getAppNetworkId(getActivity()));
        // The adapter is null until setUpStickerListView has run with an attached activity.
        // Redrawing picks up download progress made while the page was paused.
        if (stickerStoreAdapter != null) {
            stickerStoreAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering first stops store callbacks on a paused page. The current list order and
        // enabled flags are then persisted, so changes that did not end in a reorder or toggle
        // callback are still saved.
        gartaBexAPI.getStoreService().removeStoreListener(this);
        refreshMyStickerDetailsHashmap();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        stickerStoreView = inflater.inflate(R.layout.fragment_my_sticker_store, container, false);
        // bindUiElements must run first, because setUpStickerListView reads stickerStoreListView.
        bindUiElements(stickerStoreView);
        setUpStickerListView();
        return stickerStoreView;
    }

    @Override
    protected DialogFragment onCreateDialog(final String tag) {
        // Maps dialog tags to dialogs. The no-account dialog gets a second, settings button, and
        // its id routes the button clicks to onPositiveOrNeutralClicked. Unknown tags fall back to
        // the base class.
        if (TAG_DIALOG_PURCHASE_SUCCESSFUL.equals(tag)) {
            return GartaBexCustomDialogFragment.newInstance(ID_TAG_DIALOG_PURCHASE_SUCCESSFUL,
                getString(R.string.message_purchase_success),
                getString(R.string.title_purchase_success),
                getString(R.string.btn_ok));
        }
        /*
        Set alert dialog when no google accounts have been found requesting a google account
        */
        else if (TAG_DIALOG_NO_GOOGLE_ACCOUNT.equals(tag)) {
            return GartaBexCustomDialogFragment.newInstance(
                NO_GOOGLE_ACCOUNT_DIALOG_ID,
                getResources().getString(R.string.error_message_purchase_no_account),
                getResources().getString(R.string.title_purchase_error),
                getResources().getString(R.string.btn_ok),
                getResources().getString(R.string.btn_device_settings));
        } else {
            return super.onCreateDialog(tag);
        }
    }

    /**
     * Builds a new adapter over an empty list and attaches it on every call, replacing any earlier
     * one; onStickersLoaded calls this again before each reload. Does nothing while the fragment
     * is not attached to an activity.
     */
    private void setUpStickerListView() {
        if (getActivity() != null) {
            stickerStoreAdapter = new MyStickerStoreAdapter(getActivity(), gartaBexAPI, new ArrayList<StickerEntitlement>(), this);
            stickerStoreListView.setAdapter(stickerStoreAdapter);
            //single choice list, clicking a sticker pack opens its download screen
            stickerStoreListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            stickerStoreListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                    // Tapping a pack opens its download screen, but only when the store service
                    // returns a promo product for the pack's code; otherwise the tap does nothing.
                    final StickerEntitlement stickerGroup = (StickerEntitlement) stickerStoreListView.getItemAtPosition(position);
                    final Product stickerProduct = gartaBexAPI.getStoreService().getPromoProduct(null, stickerGroup.getCode());
                    Logger.debug(TAG, "stickerGroup: " + stickerGroup + ", stickerProduct: " + stickerProduct);
                    if (stickerGroup != null && stickerProduct != null) {
                        Logger.debug(TAG, "stickerGroup.getId(): " + stickerGroup.getId());
                        final Intent intent = new Intent(getActivity(), DownloadStickerActivity.class);
                        // The whole entitlement travels as an extra under the key defined by
                        // DownloadStickerFragment.
                        intent.putExtra(DownloadStickerFragment.STICKER_GROUP_KEY, stickerGroup);
                        startActivity(intent);
                    }
                }
            });
        }
    }

    /**
     * Finds the list view and the empty-state view; both are later switched against each other
     * when the data loads.
     */
    private void bindUiElements(final View stickerStore) {
        stickerStoreListView = (MyStickersDynamicListView) stickerStore.findViewById(R.id.sticker_store_listView);
        blankStickerStoreView = stickerStore.findViewById(R.id.no_stickers);
    }

    /**
     * Records each entitlement's array index as its saved position and copies its enabled flag
     * into the shared map keyed by sticker id, then persists the whole map. An id already in the
     * map keeps only its last details entry, updated. A new id gets a one-entry list. A null or
     * empty array saves nothing.
     */
    private void saveIndexOfReorderedArray(StickerEntitlement[] ownedOrderedStickerEntitlementsArray) {
        if (ownedOrderedStickerEntitlementsArray != null && ownedOrderedStickerEntitlementsArray.length > 0) {
            Logger.debug(TAG, "saveIndexOfReorderedArray filterNewStickerEntitlements ownedOrderedStickerEntitlementsArray.length: " + ownedOrderedStickerEntitlementsArray.length);

            final ConcurrentHashMap<String, ArrayList<MyStickerDetails>>
                myStickerDetailsHashMap = gartaBexAPI.getStickerStoreService().getMyStickerDetailsHashmap();

            Logger.debug(TAG, "saveIndexOfReorderedArray myStickerDetailsHashMap: " + myStickerDetailsHashMap.size() + ", myStickerDetailsHashMap: " + myStickerDetailsHashMap);

            int i = 0;
            for (StickerEntitlement stickerEntitlement : ownedOrderedStickerEntitlementsArray) {
                ArrayList<MyStickerDetails> myStickerDetailsArrayList;
                final String stickerId = stickerEntitlement.getId();
                // A list that is present but empty falls through and is put back as it is, with no
                // position recorded for that id.
                if (myStickerDetailsHashMap.containsKey(stickerId)) {
                    myStickerDetailsArrayList = myStickerDetailsHashMap.get(stickerId);
                    if (myStickerDetailsArrayList != null && myStickerDetailsArrayList.size() > 0) {
                        // The last entry counts as the current one, and clearing and re-adding it
                        // collapses the list to that single entry; for example [d1, d2] at index 3
                        // becomes [d2] holding position 3.
                        final MyStickerDetails lastMyStickerDetails = myStickerDetailsArrayList.get(myStickerDetailsArrayList.size() - 1);
                        if (lastMyStickerDetails != null) {
                            Logger.debug(TAG, "stickerPack id: " + stickerEntitlement.getId() + ", code:" + stickerEntitlement.getCode() + ", found in hashmap, now update it's position with index: " + i);
                            lastMyStickerDetails.setPosition(i);
                            lastMyStickerDetails.setEnabled(stickerEntitlement.isEnabled());
                            myStickerDetailsArrayList.clear();
                            myStickerDetailsArrayList.add(lastMyStickerDetails);
                        }
                    }
                } else {
                    Logger.debug(TAG, "stickerPack id: " + stickerEntitlement.getId() + ", stickerPack code:" + stickerEntitlement.getCode() + ", not found in hashmap, now save it's position with index: " + i);
                    myStickerDetailsArrayList = new ArrayList<>();
                    myStickerDetailsArrayList.add(new MyStickerDetails(stickerEntitlement.isEnabled(), i));
                }
                // Putting the entry back is needed for new ids; for existing ids it stores the
                // same list object that was just edited.
                myStickerDetailsHashMap.put(stickerId, myStickerDetailsArrayList);
                i++;
            }
            Logger.debug(TAG, "saveIndexOfReorderedArray myStickerDetailsHashMap: " + myStickerDetailsHashMap.size() + ", myStickerDetailsHashMap: " + myStickerDetailsHashMap);
            gartaBexAPI.getStickerStoreService().saveStickerDetailsHashMap(myStickerDetailsHashMap);
        }
    }

    /**
     * Switches between the blank view and the list view depending on whether any stickers remain.
     * The same list object is handed to both the dynamic list view, whose mDataSourceList later
     * drives refreshMyStickerDetailsHashmap, and the adapter.
     */
    private void loadFinalMyStickerEntitlementsArrayListIntoListView(final ArrayList<StickerEntitlement> myStickerEntitlementsArrayList) {
        if (myStickerEntitlementsArrayList.size() > 0) {
            Logger.debug(TAG, "loadFinalMyStickerEntitlementsArrayListIntoListView() something found in myStickers,size: " + myStickerEntitlementsArrayList.size());
            //my stickers exist, setting visibility accordingly
            blankStickerStoreView.setVisibility(View.GONE);
            stickerStoreListView.setVisibility(View.VISIBLE);

            if (stickerStoreListView != null) {
                stickerStoreListView.setDataInList(myStickerEntitlementsArrayList);
                // Registers this fragment so the list view can call its StickerStoreInterface
                // methods, such as the reorder and toggle callbacks below.
                stickerStoreListView.setStickerStoreInterFace(this);
            }
            stickerStoreAdapter.setStickers(myStickerEntitlementsArrayList);
            stickerStoreAdapter.notifyDataSetChanged();
        } else {
            Logger.debug(TAG, "loadFinalMyStickerEntitlementsArrayListIntoListView() Nothing found in myStickers");
            //no stickers, showing the blank view
            blankStickerStoreView.setVisibility(View.VISIBLE);
            stickerStoreListView.setVisibility(View.GONE);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStickerButtonClicked(final StickerEntitlement stickerEntitlement, final ProgressBar progress, final Button button) {
        // Starts the bulk download of a pack, with the row's progress bar passed along, and
        // redraws the whole list when the download listener reports the stickers loaded.
        gartaBexAPI.getImageLoaderService().downloadBulkStickers(stickerEntitlement, progress, new StickerBulkDownloadListener() {

            @Override
            public void onStickerLoaded() {
                Logger.debug(TAG, "onStickerButtonClicked ");
                stickerStoreAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onListReOrderInitiated(final int position) {
        // Only logs; the saved positions change once the drag finishes and onListReorderComplete
        // runs.
        if (stickerStoreListView != null) {
            Logger.debug(TAG, "onListReOrderPressed ");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onListReorderComplete() {
        // After a drag the list view's data list is in its new order, so rewriting positions from
        // it saves that order.
        Logger.debug(TAG, "onListReOrderComplete() ");
        refreshMyStickerDetailsHashmap();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStickerPackBooleanStatusChange() {
        //save the brand new boolean value of the toggle to the hashmap right away
        Logger.debug(TAG, "onStickerPackBooleanStatusChange()");
        // The toggled flag is already on the entitlement in the list's data, and the refresh
        // copies it into the map.
        refreshMyStickerDetailsHashmap();
    }

    /**
     * Walks the list view's current data in display order and, for each id already in the map,
     * collapses its details to the last entry and sets position to the display index and enabled
     * from the entitlement. Ids missing from the map are skipped, but they still use up an index.
     * For example, with the display order [B, A] and saved positions A:0, B:1, the result is B:0,
     * A:1. Nothing is saved when the list view or its data is missing or empty.
     */
    private void refreshMyStickerDetailsHashmap() {
        if (stickerStoreListView != null && stickerStoreListView.mDataSourceList != null && stickerStoreListView.mDataSourceList.size() > 0) {
            final ConcurrentHashMap<String, ArrayList<MyStickerDetails>>
                myStickerDetailsHashMap = gartaBexAPI.getStickerStoreService().getMyStickerDetailsHashmap();

            Logger.debug(TAG, "refreshMyStickerDetailsHashmap() Before refresh myStickerDetailsHashMap: " + myStickerDetailsHashMap.size() + ", myStickerDetailsHashMap: " + myStickerDetailsHashMap);

            int i = 0;
            ArrayList<MyStickerDetails> myStickerDetailsArrayList;
            for (StickerEntitlement stickerEntitlement : stickerStoreListView.mDataSourceList) {
                final String stickerKey = stickerEntitlement.getId();
                if (myStickerDetailsHashMap.containsKey(stickerKey)) {
                    myStickerDetailsArrayList = myStickerDetailsHashMap.get(stickerKey);
                    if (myStickerDetailsArrayList != null && myStickerDetailsArrayList.size() > 0) {
                        MyStickerDetails myStickerDetails = myStickerDetailsArrayList.get(myStickerDetailsArrayList.size() - 1);
                        Logger.debug(TAG, "refreshMyStickerDetailsHashmap() myStickerDetails.getPosition(): " + myStickerDetails.getPosition() + ", updating position with i: " + i
                            + ", myStickerDetails.isEnabled(): " + myStickerDetails.isEnabled() + ", updating enabled with stickerEntitlement.isEnabled():" + stickerEntitlement.isEnabled() +
                            ", stickerEntitlement.getId(): " + stickerEntitlement.getId() + ", stickerEntitlement.getCode(): " + stickerEntitlement.getCode());
                        myStickerDetailsArrayList.clear();
                        myStickerDetails.setPosition(i);
                        myStickerDetails.setEnabled(stickerEntitlement.isEnabled());
                        myStickerDetailsArrayList.add(myStickerDetails);
                        myStickerDetailsHashMap.put(stickerKey, myStickerDetailsArrayList);
                    }
                }
                // Counting every row, including skipped ones, keeps each saved position equal to
                // its display index.
                i++;
            }

            Logger.debug(TAG, "refreshMyStickerDetailsHashmap() After refresh myStickerDetailsHashMap: " + myStickerDetailsHashMap.size() + ", myStickerDetailsHashMap: " + myStickerDetailsHashMap);
            gartaBexAPI.getStickerStoreService().saveStickerDetailsHashMap(myStickerDetailsHashMap);
        }
    }

    @Override
    public void onProductsLoaded(final List<Product> list, final int requestCode) {
        // The product list and request code are ignored; arriving products only trigger a call to
        // getStickers on the sticker store service.
        gartaBexAPI.getStickerStoreService().getStickers();
    }

    @Override
    public void onProductsLoadingFailed(final int errorCode, final int requestCode) {

    }

    @Override
    public void onPurchaseSuccess(final Order order, final int requestCode) {
        // The success dialog appears only while this page is the visible one.
        if (getUserVisibleHint()) {
            showDialog(TAG_DIALOG_PURCHASE_SUCCESSFUL);
        }
    }

    /**
     * Failure codes are handled this way: 1012 is only logged; 1002 and 1005 show nothing; 1013
     * shows the no-account dialog; 1009 shows the registration-failed message; any other code
     * shows the generic purchase error. Nothing happens while the page is hidden.
     */
    @Override
    public void onPurchaseFailed(final int errorCode, final Order order, final int requestCode) {
        if (getUserVisibleHint()) {
            if (errorCode == 1012) {
                Logger.debug(TAG, "Inventory query failed");
            } else if (errorCode == 1002
                || errorCode == 1005
                || errorCode == 1013) {

                if (1013 == errorCode) {
                    // Both the parent and child fragment managers are checked, so no second
                    // no-account dialog opens while one is attached to either.
                    if (getFragmentManager()
                        .findFragmentByTag(TAG_DIALOG_NO_GOOGLE_ACCOUNT) == null
                        &&
                        getChildFragmentManager()
                            .findFragmentByTag(TAG_DIALOG_NO_GOOGLE_ACCOUNT)
                            == null) {

                        showDialog(TAG_DIALOG_NO_GOOGLE_ACCOUNT);
                    }
                }

                //No purchase error
            } else { //Some other error
                String errorMessage = getString(R.string.message_purchase_error);
                if (errorCode == 1009) {
                    errorMessage = getString(R.string.error_purchase_registration_failed);
                }
                showErrorDialog(getString(R.string.title_purchase_error), errorMessage);
            }
        }
    }

    @Override
    public void onEntitlementUpdateFailed(final int errorCode) {

    }

    @Override
    public void onPurchaseFreeStickerSuccess(StickerEntitlement stickerEntitlement) {
        /* not applicable */
    }

    @Override
    public void onPurchaseFreeStickerFailed(StickerEntitlement stickerEntitlement) {
        // Failures of a free sticker purchase show the generic purchase error, and only while the
        // page is visible.
        if (getUserVisibleHint()) {
            showErrorDialog(getString(R.string.title_purchase_error), getString(R.string.message_purchase_error));
        }
    }

    @Override
    public void onPositiveOrNeutralClicked(final GartaBexCustomDialogFragment dialog, final int id) {
        // Only the no-account dialog reacts here: it closes and opens the system add-account
        // screen; clicks on other dialogs are ignored.
        switch (id) {
            case NO_GOOGLE_ACCOUNT_DIALOG_ID:
                dismissDialog(TAG_DIALOG_NO_GOOGLE_ACCOUNT);
                startActivityForResult(new Intent(Settings.ACTION_ADD_ACCOUNT), 0);
                break;
        }
    }

    @Override
    public void onNegativeClicked(final GartaBexCustomDialogFragment dialog, final int id) {
        // Always dismisses the no-account dialog, whichever dialog id is passed.
        dismissDialog(TAG_DIALOG_NO_GOOGLE_ACCOUNT);
    }

    /**
     * Runs the full reload. The adapter is recreated, unowned packs are dropped, packs are ordered
     * by their saved positions, the resulting indices are saved back, and the list is shown. The
     * view must already exist, because the list and blank views are used directly.
     */
    public void onStickersLoaded(final StickersEntitlement productEntitlements) {

        Logger.debug(TAG, "onStickerLoaded");
        setUpStickerListView();

        final StickersEntitlement myFilteredOwnedStickerEntitlements = filterStickers(productEntitlements);

        //putting all ordered filtered stickers into final array, reorderedStickerEntitlementsArray
        filterOwnedOrderedStickers(myFilteredOwnedStickerEntitlements.getStickerEntitlements());

        //now saving the index positions into the original hashmap for the ordered array stickers
        saveIndexOfReorderedArray(reOrderedStickerEntitlementsArray);
        loadFinalMyStickerEntitlementsArrayListIntoListView(new ArrayList<>(Arrays.asList(reOrderedStickerEntitlementsArray)));
    }

    /**
     * Orders the owned entitlements by the positions saved in the shared map and writes the result
     * to reOrderedStickerEntitlementsArray. The input must not be null; filterStickers never
     * returns a null array.
     */
    private void filterOwnedOrderedStickers(final StickerEntitlement[] stickerEntitlements) {
        final ConcurrentHashMap<String, ArrayList<MyStickerDetails>>
            myStickerDetailsHashMap = gartaBexAPI.getStickerStoreService().getMyStickerDetailsHashmap();

        ArrayList<MyStickerDetails> myStickerDetailsArrayList;
        reOrderedStickerEntitlementsArray = new StickerEntitlement[0];
        // Reordering happens whenever there are owned stickers; on an empty input the result stays
        // an empty array. The working array is large enough for every saved position.
        // The first pass places each known sticker at its saved position, and the second pass puts
        // new ones in front.
        if (stickerEntitlements.length > 0) {
            // Sizing to the larger of the two counts leaves room for positions of saved packs that
            // are no longer owned; with 3 owned packs and 5 saved ids the array has 5 slots, and
            // the unused ones stay null until the final cleanup.
            reOrderedStickerEntitlementsArray = new StickerEntitlement[Math.max(stickerEntitlements.length, myStickerDetailsHashMap.size())];

            //first adding all keys that already exist to order array
            for (StickerEntitlement stickerEntitlement : stickerEntitlements) {
                final String stickerKey = stickerEntitlement.getId();
                if (myStickerDetailsHashMap.containsKey(stickerKey)) {
                    myStickerDetailsArrayList = myStickerDetailsHashMap.get(stickerKey);
                    // An id that is in the map but has an empty details list is neither placed
                    // here nor treated as new below, so it is left out of the result.
                    if (myStickerDetailsArrayList != null && myStickerDetailsArrayList.size() > 0) {
                        MyStickerDetails lastMyStickerDetails = myStickerDetailsArrayList.get(myStickerDetailsArrayList.size() - 1);
                        if (lastMyStickerDetails != null) {
                            stickerEntitlement.setEnabled(lastMyStickerDetails.isEnabled());
                            // The saved position is used directly as the array index, so positions
                            // must stay below the array length. The saved enabled flag
                            // overrides the one from the server.
                            reOrderedStickerEntitlementsArray[lastMyStickerDetails.getPosition()] = stickerEntitlement;
                        }
                    }
                }
            }

            //now detecting items that don't exist inside the original hashmap, these are new stickers we haven't ever saved before,
            //we will add them at the starting position up top
            for (StickerEntitlement stickerEntitlement : stickerEntitlements) {
                //as long as this sticker is not found in the original hashmap, then we know it's a completely new id
                if (!myStickerDetailsHashMap.containsKey(stickerEntitlement.getId())) {
                    if (stickerEntitlement.isEnabled()) {
                        // Each new enabled sticker grows the array by one, shifts every slot one to
                        // the right and takes slot 0, so new stickers appear first. For example,
                        // [A, B] becomes [C, A, B]. New stickers that are disabled are left out.
                        reOrderedStickerEntitlementsArray = Arrays.copyOf(reOrderedStickerEntitlementsArray, reOrderedStickerEntitlementsArray.length + 1);
                        // System.arraycopy copies overlapping ranges as if through a temporary
                        // copy, so shifting in place does not overwrite slots before they are
                        // read.
                        System.arraycopy(reOrderedStickerEntitlementsArray, 0, reOrderedStickerEntitlementsArray, 1, reOrderedStickerEntitlementsArray.length - 1);
                        reOrderedStickerEntitlementsArray[0] = stickerEntitlement;
                        reOrderedStickerEntitlementsArray[0].setEnabled(stickerEntitlement.isEnabled());
                    }
                }
            }

            //filtering out any nulls, reIndex the array afterwards and removing any null afterwards
            final ArrayList<StickerEntitlement> myStickerEntitlementsList = new ArrayList<>(Arrays.asList(reOrderedStickerEntitlementsArray));
            // Removing nulls closes the gaps left by unowned saved positions. For example, with
            // owned [A, B, C], saved positions A:2, B:0, X:1 and a new enabled C, the steps give
            // [B, null, A], then [C, B, null, A], and finally [C, B, A].
            myStickerEntitlementsList.removeAll(Collections.singleton(null));
            reOrderedStickerEntitlementsArray = myStickerEntitlementsList.toArray(new StickerEntitlement[myStickerEntitlementsList.size()]);
        }
        // Logs the final order, which saveIndexOfReorderedArray then turns into positions 0, 1, 2
        // and so on.
        Logger.debug(TAG, "filterOwnedOrderedStickers reOrderedStickerEntitlementsArray.length: " + reOrderedStickerEntitlementsArray.length + ", reOrderedStickerEntitlementsArray:\n" + Arrays.toString(reOrderedStickerEntitlementsArray));
    }
}
