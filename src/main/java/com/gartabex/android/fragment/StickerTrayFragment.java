/*
 * Builds a tray of sticker-pack pages, one tab per pack, from entitlements delivered by the
 * sticker store service. onResume registers stickerStoreListener and requests stickers, and
 * onPause removes it. Each delivery clears the pager, collects the packs the logged-in user owns,
 * orders them by stored position and enabled state, merges in promo-slot packs, and hands the
 * result to the pager adapter and the sliding tab layout. Loading needs the view from
 * onCreateView, because the listener returns early while fragmentView is null. Sticker taps go up
 * to a parent implementing MultiMediaMenuInterface and are logged, and a one-time preview hint and
 * an animated bottom bar are shown or hidden here.
 */
package com.gartabex.android.fragment;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;

import com.gartabex.android.R;
import com.gartabex.android.activity.SettingsActivity;
import com.gartabex.android.activity.StickerStoreActivity;
import com.gartabex.android.interfaces.MultiMediaMenuInterface;
import com.gartabex.android.interfaces.StickerTrayInterface;
import com.gartabex.android.view.BitmapSlidingTabLayout;
import com.gartabex.billing.StickerStoreListener;
import com.gartabex.data.MyStickerDetails;
import com.gartabex.network.responses.StickersResponse;
import com.gartabex.util.EntitlementUtil;
import com.gartabex.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fragment hosting the sticker tray, with one page per sticker pack
 */

public class StickerTrayFragment extends BaseFragment implements StickerTrayInterface {

    /**
     * Log tag passed to every Logger call in this class.
     */
    public static final String TAG = "StickerTrayFragment";

    /**
     * Creates the fragment with no arguments. Its content comes later from the sticker store
     * service, not from a bundle.
     */
    public static Fragment getInstance() {
        return new StickerTrayFragment();
    }

    /**
     * Pager view
     */
    private ViewPager pager;

    /**
     * Pager adapter
     */
    private PagerAdapter pagerAdapter;

    /**
     * Looked up again on every call to setSlidingTabs, so it stays null until the first sticker
     * load; resetSlidingTabs checks for that.
     */
    private BitmapSlidingTabLayout mSlidingTabLayout;

    /**
     * Handle to the full view
     */
    private View fragmentView;

    /**
     * Pop up preview view to show the user information about long press a sticker
     */
    private View stickerPreviewInfo;

    /**
     * Settings button for preview view
     */
    private Button settingsButton;

    /**
     * OK button for preview view
     */
    private Button okButton;

    /**
     * Sticker store button
     */
    private ImageButton stickerStoreButton;

    /**
     * Bottom bar placeholder that slides in and out through showBottomTab and on page selection.
     * It is null until bindUiElements runs.
     */
    private View bottomTabView;


    /**
     * Packs the logged-in user owns. A fresh object is assigned on each filterStickers call, and
     * its array is never null after that call.
     */
    private StickersResponse.StickersEntitlement ownedStickerEntitlement;

    /**
     * Not-owned packs. mergeStickerEntitlements uses the length of this array to size the merged
     * tray when both owned and promo packs exist.
     */
    private StickersResponse.StickersEntitlement allNotOwnedStickerEntitlement;

    /**
     * Not-owned packs that carry a promo slot. Each is placed at its slot index in the merged
     * tray.
     */
    private StickersResponse.StickersEntitlement notOwnedWithPromoSlotStickerEntitlement;
    /**
     * Animation for sliding the bottom bar view into place
     */
    Animation showTranslationAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
            Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);

    /**
     * Animation for sliding the bottom bar view out of view
     */
    Animation hideTranslationAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
            Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);

    /**
     * The true argument makes the set share its interpolator with its children. It stays empty
     * until initializeSlidingBarAnimation adds the slide-in animation.
     */
    AnimationSet showSet = new AnimationSet(true);

    /**
     * Holds the slide-out animation once initializeSlidingBarAnimation has run.
     */
    AnimationSet hideSet = new AnimationSet(true);

    /**
     * Listener for sticker store updates, rebuilds the tray once stickers are loaded
     */
    private StickerStoreListener stickerStoreListener = new StickerStoreListener() {


        // The order of the steps matters. Pages are only appended by addFragment, so the reset
        // must come first or new pages would pile onto the old ones. filterStickers must run
        // before the ordering step because it fills the fields that step reads.
        @Override
        public void onStickerLoaded(StickersResponse.StickersEntitlement allStickerEntitlements) {

            // Skips a delivery that arrives before onCreateView or with no data, since
            // setSlidingTabs needs the inflated view.
            if (fragmentView == null || allStickerEntitlements == null) {
                return;
            }


            // Clears the adapter's page list and the tab content descriptions so the rebuild
            // starts from zero pages.
            resetSlidingTabs();

            filterStickers(allStickerEntitlements);

            // Reads ownedStickerEntitlement, which the previous line has just rebuilt.
            StickersResponse.StickersEntitlement ownedOrderedEnabledStickerStickersEntitlement = filterOwnedOrderedEnabledStickers(ownedStickerEntitlement);

            // Owned packs in tray order, plus the promo packs placed at their slots.
            StickersResponse.StickersEntitlement finalEntitlement = mergeStickerEntitlements(ownedOrderedEnabledStickerStickersEntitlement, notOwnedWithPromoSlotStickerEntitlement);

            setSlidingTabs(fragmentView, finalEntitlement);
        }
    };

    /**
     * Rebuilds the three grouping fields as new objects on every call. Each group is collected in
     * a list and converted to an array, and an empty list keeps the zero-length default, so each
     * field ends up holding a non-null array. The loop below only adds to the owned list, so the
     * other two groups hold zero-length arrays after this method.
     */
    private void filterStickers(StickersResponse.StickersEntitlement allStickerEntitlement) {

        // A new object, rather than reuse, means a previous load's results never leak into this
        // one.
        allNotOwnedStickerEntitlement = new StickersResponse.StickersEntitlement();
        StickersResponse.StickerEntitlement[] allNotOwnedStickerEntitlementsArray = new StickersResponse.StickerEntitlement[0];
        ArrayList<StickersResponse.StickerEntitlement> allNotOwnedStickerEntitlementsList = new ArrayList();

        notOwnedWithPromoSlotStickerEntitlement = new StickersResponse.StickersEntitlement();
        StickersResponse.StickerEntitlement[] notOwnedWithPromoSlotStickerEntitlementsArray = new StickersResponse.StickerEntitlement[0];
        ArrayList<StickersResponse.StickerEntitlement> notOwnedWithPromoSlotStickerEntitlementsList = new ArrayList();

        ownedStickerEntitlement = new StickersResponse.StickersEntitlement();
        StickersResponse.StickerEntitlement[] ownedStickerEntitlementsArray = new StickersResponse.StickerEntitlement[0];
        ArrayList<StickersResponse.StickerEntitlement> ownedStickerEntitlementsList = new ArrayList();

        //Loop through all sticker-entitlements and keep the ones the logged in user owns
        if (allStickerEntitlement != null) {

            // With no logged-in user, no pack is counted as owned and the owned group stays empty.
            if (gartaBexAPI.getUserService().isLoggedIn()) {

                for (StickersResponse.StickerEntitlement stickerEntitlement : allStickerEntitlement.getStickerEntitlements()) {

                    // Ownership is decided by the pack's code, checked against the logged-in
                    // user's entitlements.
                    if (EntitlementUtil.hasEntitlement(gartaBexAPI.getUserService().getLoggedInUser(), stickerEntitlement.getCode())) {
                        ownedStickerEntitlementsList.add(stickerEntitlement);
                    }
                }
            }
        }

        // toArray with an exact-size typed array. When the list is empty, the zero-length default
        // is kept instead.
        if (allNotOwnedStickerEntitlementsList.size() > 0) {
            allNotOwnedStickerEntitlementsArray = allNotOwnedStickerEntitlementsList.toArray(new StickersResponse.StickerEntitlement[allNotOwnedStickerEntitlementsList.size()]);

            Logger.debug(TAG, "filterStickers after getting all un-owned sticker entitlements, allNotOwnedStickerEntitlementsArray: "
                    + allNotOwnedStickerEntitlementsArray.length + ", allNotOwnedStickerEntitlementsArray:\n" + Arrays.toString(allNotOwnedStickerEntitlementsArray));
        }

        if (notOwnedWithPromoSlotStickerEntitlementsList.size() > 0) {
            notOwnedWithPromoSlotStickerEntitlementsArray = notOwnedWithPromoSlotStickerEntitlementsList.toArray(new StickersResponse.StickerEntitlement[notOwnedWithPromoSlotStickerEntitlementsList.size()]);

            Logger.debug(TAG, "filterStickers after getting all un-owned sticker entitlements with promo slot, notOwnedWithPromoSlotStickerEntitlementsArray: "
                    + notOwnedWithPromoSlotStickerEntitlementsArray.length + ", notOwnedWithPromoSlotStickerEntitlementsArray:\n" + Arrays.toString(notOwnedWithPromoSlotStickerEntitlementsArray));
        }

        if (ownedStickerEntitlementsList.size() > 0) {
            ownedStickerEntitlementsArray = ownedStickerEntitlementsList.toArray(new StickersResponse.StickerEntitlement[ownedStickerEntitlementsList.size()]);

            Logger.debug(TAG, "filterStickers after getting owned sticker entitlements, ownedStickerEntitlementsArray: "
                    + ownedStickerEntitlementsArray.length + ", ownedStickerEntitlementsArray:\n" + Arrays.toString(ownedStickerEntitlementsArray));
        }

        // All three setters receive non-null arrays, which mergeStickerEntitlements relies on when
        // it reads their lengths.
        allNotOwnedStickerEntitlement.setStickerEntitlements(allNotOwnedStickerEntitlementsArray);

        notOwnedWithPromoSlotStickerEntitlement.setStickerEntitlements(notOwnedWithPromoSlotStickerEntitlementsArray);

        ownedStickerEntitlement.setStickerEntitlements(ownedStickerEntitlementsArray);
    }

    /**
     * Returns the input unchanged when no stored sticker details exist. Otherwise it places each
     * pack with stored details at its stored position if its latest entry is enabled, pushes
     * enabled packs that have no stored details to the front, and removes the gaps. Example: for
     * packs A, B and C, where A is stored at position 1 and enabled, B at position 0 and enabled,
     * and C has no details but is enabled, the first pass gives [B, A, null] and the second gives
     * [C, B, A]. A pack whose latest entry is disabled is left out.
     */
    private StickersResponse.StickersEntitlement filterOwnedOrderedEnabledStickers(StickersResponse.StickersEntitlement stickersEntitlement) {

        StickersResponse.StickersEntitlement ownedOrderedEnabledStickerStickersEntitlement = new StickersResponse.StickersEntitlement();

        //array which holds only ordered sticker groups that are owned by the user, in a specific sequence number
        StickersResponse.StickerEntitlement[] orderedEnabledStickerEntitlementsArray;

        // Maps a pack id to a list of stored detail entries for that pack. The last entry in the
        // list is used as the current one.
        ConcurrentHashMap<String, ArrayList<MyStickerDetails>> myStickerDetailsHashmap = gartaBexAPI.getStickerStoreService().getMyStickerDetailsHashmap();

        // apply the stored order and enabled state when sticker details are known
        if (myStickerDetailsHashmap.size() > 0) {

            // Stays zero-length when the size check below fails, so fewer packs than stored
            // details yields an empty tray for owned packs.
            orderedEnabledStickerEntitlementsArray = new StickersResponse.StickerEntitlement[0];

            // If valid stickers are available proceed processing
            if (stickersEntitlement.getStickerEntitlements() != null && stickersEntitlement.getStickerEntitlements().length > 0 && stickersEntitlement.getStickerEntitlements().length >= myStickerDetailsHashmap.size()) {

                // Sized to the number of owned packs so that stored positions index straight into
                // it. Slots no pack claims stay null until compaction.
                orderedEnabledStickerEntitlementsArray = new StickersResponse.StickerEntitlement[stickersEntitlement.getStickerEntitlements().length];

                MyStickerDetails myStickersDetails;

                for (StickersResponse.StickerEntitlement stickerEntitlement : stickersEntitlement.getStickerEntitlements()) {

                    //check if the myStickerDetailsHashmap contains key which is pack-id
                    if (myStickerDetailsHashmap.containsKey(stickerEntitlement.getId())) {

                        //get the latest sticker pack status from myStickerDetailsHashmap hashmap
                        ArrayList<MyStickerDetails> myStickerPackDetailsArrayList = myStickerDetailsHashmap.get(stickerEntitlement.getId());
                        if (myStickerPackDetailsArrayList != null && myStickerPackDetailsArrayList.size() > 0) {
                            // Takes the last entry as the pack's latest state.
                            myStickersDetails = myStickerPackDetailsArrayList.get(myStickerPackDetailsArrayList.size() - 1);
                            // place enabled sticker groups at their stored position in the tray
                            if (myStickersDetails != null) {
                                if (myStickersDetails.isEnabled()) {
                                    // Reached only when the entry is enabled, so the pack is
                                    // marked enabled.
                                    stickerEntitlement.setEnabled(myStickersDetails.isEnabled());
                                    // A later pack with the same stored position overwrites the
                                    // earlier one.
                                    orderedEnabledStickerEntitlementsArray[myStickersDetails.getPosition()] = stickerEntitlement;
                                }
                            }

                        }
                    }
                }

                // Loop through all stickers entitlements and put all the new enabled sticker groups in front.
                // we know if a sticker group is new or not if we lack this sticker group id inside myStickerDetailsHashmap
                for (StickersResponse.StickerEntitlement stickerEntitlement : stickersEntitlement
                        .getStickerEntitlements()) {
                    // New packs are found by missing map keys, using the same pack id as in the
                    // first pass.
                    String packId = stickerEntitlement.getId();

                    // Only packs with no stored details that are already enabled get moved to the
                    // front.
                    if (!myStickerDetailsHashmap.containsKey(packId) && stickerEntitlement.isEnabled()) {
                        // Shifts every slot right by one and drops the last slot, freeing index 0.
                        // With [B, A, null], this gives [B, B, A] before index 0 is overwritten.
                        System.arraycopy(orderedEnabledStickerEntitlementsArray, 0, orderedEnabledStickerEntitlementsArray, 1, orderedEnabledStickerEntitlementsArray.length - 1);
                        orderedEnabledStickerEntitlementsArray[0] = stickerEntitlement;
                        orderedEnabledStickerEntitlementsArray[0].setEnabled(stickerEntitlement.isEnabled());
                    }
                }

                // remove all null-values from orderedEnabledStickerEntitlementsArray
                List<StickersResponse.StickerEntitlement> orderedEnabledStickerEntitlementsList = new ArrayList<>(Arrays.asList(orderedEnabledStickerEntitlementsArray));

                // Removes every null, closing the gaps left by disabled packs or unused positions
                // while keeping the order.
                orderedEnabledStickerEntitlementsList.removeAll(Collections.singleton(null));
                orderedEnabledStickerEntitlementsArray = orderedEnabledStickerEntitlementsList.toArray(new StickersResponse.StickerEntitlement[orderedEnabledStickerEntitlementsList.size()]);
            }

            // The result may be zero-length, but it is never null.
            ownedOrderedEnabledStickerStickersEntitlement.setStickerEntitlements(orderedEnabledStickerEntitlementsArray);

            // Reassigning the parameter means the logging and the return below cover the filtered
            // result.
            stickersEntitlement = ownedOrderedEnabledStickerStickersEntitlement;
        }


        if (stickersEntitlement.getStickerEntitlements() != null && stickersEntitlement.getStickerEntitlements().length > 0) {
            Logger.debug(TAG, "filterOwnedOrderedEnabledStickers() -> ownedOrderedEnabledStickerStickersEntitlement.getStickerEntitlements().length: " + stickersEntitlement.getStickerEntitlements().length + ", ownedOrderedEnabledStickerStickersEntitlement.getStickerEntitlements():\n" + Arrays.toString(stickersEntitlement.getStickerEntitlements()));
        }

        // Either the untouched input (no stored details) or the newly built ordered entitlement.
        return stickersEntitlement;
    }


    /**
     * Chooses one of four cases by whether the owned and promo arrays are empty. Only when both
     * are non-empty is an interleaving needed. The owned packs are copied to the front and each
     * promo pack is inserted at its slot. Example: owned [A, B], promo P with slot 1, and a
     * not-owned length of 1 give a size-3 array [A, B, null]. Slot 1 is taken, so the tail shifts
     * to [A, B, B], P is written to give [A, P, B], and no nulls remain.
     */
    private StickersResponse.StickersEntitlement mergeStickerEntitlements(StickersResponse.StickersEntitlement stickersEntitlement, StickersResponse.StickersEntitlement packStickersEntitlement) {

        StickersResponse.StickersEntitlement mergedStickersEntitlement = new StickersResponse.StickersEntitlement();

        // Both arrays come non-null from filterStickers, either directly or through
        // filterOwnedOrderedEnabledStickers, so reading their lengths is safe.
        StickersResponse.StickerEntitlement[] myStickersOrderedEnabledEntitlementsArray = stickersEntitlement.getStickerEntitlements();
        StickersResponse.StickerEntitlement[] promoStickerEntitlementsArray = packStickersEntitlement.getStickerEntitlements();
        StickersResponse.StickerEntitlement[] finalMergedStickerEntitlementsArray = new StickersResponse.StickerEntitlement[0];

        Logger.debug(TAG, "mergeStickerEntitlements, myStickersOrderedEnabledEntitlementsArray.length: " + myStickersOrderedEnabledEntitlementsArray.length + ", promoStickerEntitlementsArray.length: " + promoStickerEntitlementsArray.length);

        // With nothing to show, the tray gets zero pages.
        if (myStickersOrderedEnabledEntitlementsArray.length < 1 && promoStickerEntitlementsArray.length < 1) {
            Logger.debug(TAG, "mergeStickerEntitlements, no stickers stickers found.");
            finalMergedStickerEntitlementsArray = new StickersResponse.StickerEntitlement[0];
        }

        else if (myStickersOrderedEnabledEntitlementsArray.length < 1 && promoStickerEntitlementsArray.length >= 1) {
            // Promo packs are used in their received order, since no slot placement is needed.
            Logger.debug(TAG, "mergeStickerEntitlements, only promo stickers found.");

            //final list should contain promo-stickers only
            finalMergedStickerEntitlementsArray = new StickersResponse.StickerEntitlement[promoStickerEntitlementsArray.length];
            System.arraycopy(promoStickerEntitlementsArray, 0, finalMergedStickerEntitlementsArray, 0, promoStickerEntitlementsArray.length);
        }

        else if (myStickersOrderedEnabledEntitlementsArray.length >= 1 && promoStickerEntitlementsArray.length < 1) {
            // Owned packs keep the order from filterOwnedOrderedEnabledStickers.
            Logger.debug(TAG, "mergeStickerEntitlements, only my stickers found.");

            //final list should contain my ordered stickers only
            finalMergedStickerEntitlementsArray = new StickersResponse.StickerEntitlement[myStickersOrderedEnabledEntitlementsArray.length];
            System.arraycopy(myStickersOrderedEnabledEntitlementsArray, 0, finalMergedStickerEntitlementsArray, 0, myStickersOrderedEnabledEntitlementsArray.length);
        }

        else if (myStickersOrderedEnabledEntitlementsArray.length >= 1 && promoStickerEntitlementsArray.length >= 1) {
            Logger.debug(TAG, "mergeStickerEntitlements, both my stickers and promo stickers found.");

            // Extra room past the owned packs is sized from the not-owned group, and unfilled
            // slots are removed further down.
            finalMergedStickerEntitlementsArray = new StickersResponse.StickerEntitlement[myStickersOrderedEnabledEntitlementsArray.length + allNotOwnedStickerEntitlement.getStickerEntitlements().length];

            //add ordered enabled sticker entitlements first to final array
            insertEnabledOwnedStickerEntitlements(myStickersOrderedEnabledEntitlementsArray, finalMergedStickerEntitlementsArray);


            //add un-owned sticker entitlements at respective position inside the final array, at finalStickersTrayArray[promoSlot]

            for (StickersResponse.StickerEntitlement promoStickerEntitlement : promoStickerEntitlementsArray) {

                // position where we want to insert the sticker entitlement
                Integer promoSlot = promoStickerEntitlement.getStickerAsset().getStickerInformation().getPromoSlot();

                // The Integer slot is unboxed to an int index into the merged array.
                insertUnOwnedStickerEntitlementAtPosition(promoSlot, promoStickerEntitlement, finalMergedStickerEntitlementsArray);
            }
        }


        // Compacts away empty slots, both the spare capacity and any left by shifting.
        if (finalMergedStickerEntitlementsArray.length >= 1) {

            // remove all null-values
            List<StickersResponse.StickerEntitlement> tempEntitlementsList = new ArrayList<>(Arrays.asList(finalMergedStickerEntitlementsArray));

            tempEntitlementsList.removeAll(Collections.singleton(null));
            finalMergedStickerEntitlementsArray = tempEntitlementsList.toArray(new StickersResponse.StickerEntitlement[tempEntitlementsList.size()]);

            Logger.debug(TAG, "mergeStickerEntitlements, after removing nulls, finalMergedStickerEntitlementsArray.length: " + finalMergedStickerEntitlementsArray.length + ", finalMergedStickerEntitlementsArray: " + "\n" + Arrays.toString(finalMergedStickerEntitlementsArray) + "\n");
        }


        // The returned object is always new and never null, even with zero packs.
        mergedStickersEntitlement.setStickerEntitlements(finalMergedStickerEntitlementsArray);

        return mergedStickersEntitlement;
    }

    /**
     * Copies in order from index 0. The target must be at least as long as the source.
     */
    private void insertEnabledOwnedStickerEntitlements(StickersResponse.StickerEntitlement[] myStickersOrderedEnabledEntitlementsArray, StickersResponse.StickerEntitlement[] finalStickersTrayArray) {

        //set enabled ordered sticker entitlements
        int itemIncrementIndex = 0;
        for (int i = 0; i < myStickersOrderedEnabledEntitlementsArray.length; i++) {
            finalStickersTrayArray[itemIncrementIndex++] = myStickersOrderedEnabledEntitlementsArray[i];
        }
    }

    /**
     * An empty slot is filled in place. An occupied slot first has the tail from that slot moved
     * right by one, which drops the last element, and then the pack is written into the freed
     * slot.
     */
    private void insertUnOwnedStickerEntitlementAtPosition(int promoPosition, StickersResponse.StickerEntitlement promoStickerEntitlement, StickersResponse.StickerEntitlement[] finalStickersTrayArray) {

        if (finalStickersTrayArray[promoPosition] == null) {
            finalStickersTrayArray[promoPosition] = promoStickerEntitlement;

        } else {
            // shift the following entries one slot to the right before inserting
            System.arraycopy(finalStickersTrayArray, promoPosition, finalStickersTrayArray, promoPosition + 1,
                    finalStickersTrayArray.length - promoPosition - 1);
            finalStickersTrayArray[promoPosition] = promoStickerEntitlement;
        }
    }

    /**
     * The listener is registered before stickers are requested, so the response to getStickers can
     * reach stickerStoreListener.
     */
    @Override
    public void onResume() {
        super.onResume();
        gartaBexAPI.getStickerStoreService().registerListener(stickerStoreListener);
        gartaBexAPI.getStickerStoreService().getStickers();

    }

    @Override
    public void onPause() {
        super.onPause();
        // Once the listener is removed, the tray is not rebuilt while the fragment is paused.
        gartaBexAPI.getStickerStoreService().removeListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is kept in fragmentView, whose non-null value lets stickerStoreListener run its
        // rebuild.
        fragmentView = inflater.inflate(R.layout.fragment_sticker_tray_layout, container, false);
        // Creates pagerAdapter as a side effect, which resetSlidingTabs and setSlidingTabs then
        // use.
        pager = setupViewPager(fragmentView);
        // Must run before setUpListeners, which uses stickerStoreButton.
        bindUiElements(fragmentView);
        setUpListeners();
        initializeSlidingBarAnimation();

        // Clears the first-visit flag the first time the tray view is created.
        if (gartaBexAPI.getStorage().isStickerTrayFirstVisit()) {
            gartaBexAPI.getStorage().setIsStickerTrayFirstVisit(false);
        }
        stickerPreviewInfo = fragmentView.findViewById(R.id.sticker_preview_info);
        settingsButton = (Button) fragmentView.findViewById(R.id.settings_button);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the preview hint as seen so onStickerSelected will not show it again.
                gartaBexAPI.getStorage().setIsPreviewShownFirstTime(true);
                stickerPreviewInfo.setVisibility(View.GONE);

                Intent settingsIntent = new Intent(getActivity(), SettingsActivity.class);
                startActivity(settingsIntent);

                // Tells a parent menu fragment that a menu option was chosen, when the parent
                // implements the interface.
                if (getParentFragment() instanceof MultiMediaMenuInterface) {
                    ((MultiMediaMenuInterface) StickerTrayFragment.this.getParentFragment()).onOptionMenuSelected();
                }
            }
        });
        okButton = (Button) fragmentView.findViewById(R.id.ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as the settings button, but it only dismisses the hint and opens no screen.
                gartaBexAPI.getStorage().setIsPreviewShownFirstTime(true);
                stickerPreviewInfo.setVisibility(View.GONE);
            }
        });

        return fragmentView;
    }

    /**
     * Wires the sticker store button and sets its icon from the theme. bindUiElements must have
     * run first.
     */
    private void setUpListeners() {
        stickerStoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), StickerStoreActivity.class);
                StickerTrayFragment.this.startActivity(intent);
                // Logs the store-button tap to analytics with no extra parameters.
                gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("toolbarstickerstoretapped", null);
                if (getParentFragment() instanceof MultiMediaMenuInterface) {
                    ((MultiMediaMenuInterface) StickerTrayFragment.this.getParentFragment()).onOptionMenuSelected();
                }
            }
        });

        // sticker store button icon comes from the current theme
        int[] attributes = {R.attr.stickersSortIcon};
        // Reads the icon from the current theme. When the attribute is not set, getResourceId
        // falls back to the given default drawable, and the TypedArray is recycled once read.
        TypedArray typedArray = getActivity().obtainStyledAttributes(attributes);
        int stickerStoreDrawableResID = typedArray.getResourceId(0, R.drawable.ic_sort_white);
        stickerStoreButton.setImageResource(stickerStoreDrawableResID);
        typedArray.recycle();
    }

    /**
     * Binds the ui elements of the tray
     *
     * @param rootView
     */
    private void bindUiElements(View rootView) {
        // Both views come from the inflated layout and are used later by the listeners and by
        // showBottomTab.
        stickerStoreButton = (ImageButton) rootView.findViewById(R.id.sticker_store_imageView);
        bottomTabView = rootView.findViewById(R.id.bottom_bar_view_placeholder);
    }

    /**
     * Both slides last 200 ms. Each animation is added to its set, and the sets are what start on
     * the bottom bar.
     */
    private void initializeSlidingBarAnimation() {
        showTranslationAnimation.setDuration(200);
        showSet.addAnimation(showTranslationAnimation);

        hideTranslationAnimation.setDuration(200);
        hideSet.addAnimation(hideTranslationAnimation);
    }

    /**
     * Creates and sets up sliding tab
     *
     * @param rootView
     */
    private void setSlidingTabs(View rootView, StickersResponse.StickersEntitlement stickersInfo) {

        // Configures the tab strip, adds one page per non-null entitlement, and then attaches the
        // pager. fragmentPosition counts only the added pages, so each content description matches
        // its adapter page index.
        mSlidingTabLayout = (BitmapSlidingTabLayout) rootView.findViewById(R.id.sliding_tab_layout);

        mSlidingTabLayout.setCustomTabView(R.layout.tab_stickers_indicator, R.id.tab_imageView);

        mSlidingTabLayout.setDistributeEvenly(false);
        mSlidingTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.next_plus_accent));


        // only add pages for valid stickers info
        if (stickersInfo != null && stickersInfo.getStickerEntitlements() != null) {
            int fragmentPosition = 0;
            for (StickersResponse.StickerEntitlement sticker : stickersInfo.getStickerEntitlements()) {
                if (sticker != null) {
                    // Uses the pack's tab image value as the tab content description.
                    mSlidingTabLayout.setContentDescription(fragmentPosition, sticker.getStickerAsset().getStickerInformation().getTabImage());
                    pagerAdapter.addFragment(sticker);
                    fragmentPosition++;
                }
            }
        }
        // Makes the ViewPager pick up the pages added above.
        pagerAdapter.notifyDataSetChanged();

        mSlidingTabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {

                // Any page change brings back a bottom bar that is hidden or invisible.
                if (bottomTabView.getVisibility() != View.VISIBLE) {
                    bottomTabView.startAnimation(showSet);
                    bottomTabView.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        mSlidingTabLayout.setOnTabItemListener(new BitmapSlidingTabLayout.OnTabItemListener() {
            @Override
            public void OnTabItemClickListener(int position) {
                // Tab clicks only log analytics, tagging the tapped pack as owned or unowned for
                // the logged-in user.
                StickersResponse.StickerEntitlement stickerEntitlement = pagerAdapter.getSticker(position);

                if (stickerEntitlement != null) {
                    if (!EntitlementUtil.hasEntitlement(gartaBexAPI.getUserService().getLoggedInUser(), StickerTrayFragment.this.pagerAdapter.getSticker(position).getCode())) {
                        logToolbarStickerPackTapAnalyticEvent(stickerEntitlement, "unowned");
                    } else {
                        logToolbarStickerPackTapAnalyticEvent(stickerEntitlement, "owned");
                    }
                }
            }
        });

        // Attached last, after the adapter has its pages, so the tab strip builds tabs for them.
        mSlidingTabLayout.setViewPager(pager);
    }


    /**
     * Clears the pager pages and the tab content descriptions
     */
    private void resetSlidingTabs() {
        // pagerAdapter exists once onCreateView has run, while mSlidingTabLayout stays null until
        // the first setSlidingTabs.
        if (pagerAdapter != null) {
            pagerAdapter.reset();
        }
        if (mSlidingTabLayout != null) {
            try {
                mSlidingTabLayout.resetContentDescription();
            } catch (IndexOutOfBoundsException exception) {
                // The exception is logged and dropped, so the reload still goes on to rebuild the
                // tabs.
                Logger.error(TAG, exception);
            }
        }
    }

    /**
     * Sets up view pager
     *
     * @param root
     * @return
     */
    private ViewPager setupViewPager(View root) {
        // Finds the pager and attaches a new adapter with no pages.
        Logger.debug(TAG, "setupViewPager()");
        ViewPager pager = (ViewPager) root.findViewById(R.id.sticker_viewpager);
        // The child fragment manager makes the page fragments children of this fragment.
        pagerAdapter = new PagerAdapter(getChildFragmentManager());
        pager.setAdapter(pagerAdapter);
        return pager;
    }

    /**
     * Pager adapter
     *
     */
    private class PagerAdapter extends FragmentStatePagerAdapter {

        /**
         * List to hold sticker groups shown as pages
         */
        private List<StickersResponse.StickerEntitlement> stickerGroupList = new ArrayList<StickersResponse.StickerEntitlement>();

        /**
         * handles to the sticker fragments managed here
         */
        private final SparseArray<Fragment> stickersFragments = new SparseArray<Fragment>();


        /**
         * Constructor
         *
         * @param fm
         */
        private PagerAdapter(FragmentManager fm) {
            // Pages are added later through addFragment. The adapter starts empty.
            super(fm);
        }

        /**
         * Builds a new page fragment for the entitlement at that position and records it by
         * position. A null entry records null and returns no fragment.
         */
        @Override
        public Fragment getItem(int position) {
            StickersResponse.StickerEntitlement sticker = stickerGroupList.get(position);
            Fragment frag = null;
            if (sticker != null) {
                frag = StickersTrayPageFragment.getInstance(sticker);
                stickersFragments.put(position, frag);
            } else {
                stickersFragments.put(position, null);
            }
            return frag;
        }

        /**
         * ArrayList.get throws for an index outside the current page list.
         */
        public StickersResponse.StickerEntitlement getSticker(int position) {
            return stickerGroupList.get(position);
        }

        /**
         * Returns null for positions whose page was never built.
         */
        public Fragment getFragment(int index) {
            return stickersFragments.get(index);
        }

        @Override
        public int getCount() {
            return stickerGroupList.size();
        }

        /**
         * Appends only. The caller must call notifyDataSetChanged for the pager to see it.
         */
        public void addFragment(StickersResponse.StickerEntitlement sticker) {
            stickerGroupList.add(sticker);
        }

        /**
         * Swaps in an empty list and notifies, so the pager drops every page before the rebuild.
         */
        public void reset() {
            stickerGroupList = new ArrayList<>();
            notifyDataSetChanged();
        }

        /**
         * POSITION_NONE makes the ViewPager recreate every page on each notifyDataSetChanged, so
         * the pages follow the rebuilt list.
         */
        @Override
        public int getItemPosition(Object item) {

            return POSITION_NONE;

        }
    }

    /**
     * Sends a pack-tap event carrying the pack id and the given ownership label.
     */
    private void logToolbarStickerPackTapAnalyticEvent(StickersResponse.StickerEntitlement stickerEntitlement, String ownershipStatus) {

        HashMap<String, String> extraAnalyticParams = new HashMap<String, String>();
        extraAnalyticParams.put("packid", stickerEntitlement.getStickerAsset().getStickerInformation().getPackId());
        extraAnalyticParams.put("status", ownershipStatus); //"owned" or "unowned"
        gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("toolbarStickerPackTapped", extraAnalyticParams);
    }

    /**
     * Shows the preview hint only if it has not been dismissed and previews are enabled. It then
     * forwards the sticker to a parent implementing MultiMediaMenuInterface and logs the tap with
     * the sticker name as its id.
     */
    @Override
    public void onStickerSelected(String packId, String stickerGroupId, String stickerName) {
        if (!gartaBexAPI.getStorage().isPreviewShownFirstTime() && gartaBexAPI.getStorage().isStickerPreviewEnabled()) {
            stickerPreviewInfo.setVisibility(View.VISIBLE);
        }

        Logger.debug(TAG, "onStickerSelected " + packId + ", stickerGroupPackId: " + stickerGroupId + ", stickerName: " + stickerName);

        // forward the selected sticker to the parent fragment
        if (getParentFragment() instanceof MultiMediaMenuInterface) {
            ((MultiMediaMenuInterface) StickerTrayFragment.this.getParentFragment()).onStickerSelected(packId, stickerGroupId, stickerName);
        }

        HashMap<String, String> extraAnalyticParams = new HashMap<String, String>();
        extraAnalyticParams.put("stickerId", stickerName);
        gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("stickerTap", extraAnalyticParams);
    }

    /**
     * Shows or hides the bottom tab bar
     *
     * @param show
     */
    @Override
    public void showBottomTab(boolean show) {
        // The bar does not exist before onCreateView, so calls made earlier do nothing.
        if (bottomTabView != null) {
            if (show) {
                // Only a GONE bar is shown again. An INVISIBLE one is left alone here, unlike the
                // page-selection listener, which reveals any bar that is not visible.
                if (bottomTabView.getVisibility() == View.GONE) {
                    Logger.debug(TAG, "****show Bottom bar****");
                    bottomTabView.startAnimation(showSet);
                    bottomTabView.setVisibility(View.VISIBLE);
                }
            } else {
                // Hides only a visible bar, so repeated hide calls do not restart the slide-out.
                if (bottomTabView.getVisibility() == View.VISIBLE) {
                    Logger.debug(TAG, "****hide Bottom bar****");
                    bottomTabView.startAnimation(hideSet);
                    bottomTabView.setVisibility(View.GONE);
                }
            }
        }
    }

}
