/*
 * Lists the sticker packs the logged-in user does not yet own and runs their purchase and
 * download. onCreate requests the store catalog, and onProductsLoaded stores the products and, if
 * the host StickerStoreActivity already has stickers, passes them to onStickersLoaded. That method
 * filters out owned packs, orders them by product sort order when products are present, and fills
 * the list through updateList at most once per instance, guarded by isAlreadyLoaded. A row click
 * stores the row's progress bar, button and sticker in fields that the purchase callbacks later
 * read to start the bulk download. Store callbacks arrive through a listener added in onResume and
 * removed in onPause.
 */
package com.gartabex.android.fragment;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.gartabex.android.R;
import com.gartabex.android.activity.StickerStoreActivity;
import com.gartabex.android.adapter.StickerStoreAdapter;
import com.gartabex.android.interfaces.StickerStoreInterface;
import com.gartabex.android.util.GeneralUtil;
import com.gartabex.android.util.MvnoUtil;
import com.gartabex.android.util.UIUtils;
import com.gartabex.billing.Order;
import com.gartabex.billing.Product;
import com.gartabex.billing.StoreListener;
import com.gartabex.billing.impl.ProductImpl;
import com.gartabex.billing.impl.StickerStoreServiceImpl;
import com.gartabex.data.Persona;
import com.gartabex.data.User;
import com.gartabex.network.StickerBulkDownloadListener;
import com.gartabex.network.responses.StickersResponse;
import com.gartabex.util.EntitlementUtil;
import com.gartabex.util.Logger;
import com.gartabex.util.Util;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@SuppressWarnings("unused")
public class StickerStoreFragment extends BaseFragment implements StickerStoreInterface, StoreListener {
    /**
     * Log tag for every Logger call in this class.
     */
    private static String TAG = "StickerStoreFragment";
    /**
     * Request code given to the no-account dialog; onPositiveOrNeutralClicked matches on it before
     * opening account settings.
     */
    private static final int NO_GOOGLE_ACCOUNT_DIALOG_ID = 8331;
    private static final int ID_TAG_DIALOG_PURCHASE_SUCCESSFUL = 1;
    /**
     * Dialog tags are the Package object's string form plus a suffix; onCreateDialog, showDialog
     * and dismissDialog must all use these same constants.
     */
    private static final String TAG_DIALOG_PURCHASE_SUCCESSFUL = StickerStoreFragment.class.getPackage() + "TAG_DIALOG_PURCHASE_SUCCESSFUL";
    private static final String TAG_DIALOG_NO_GOOGLE_ACCOUNT = StickerStoreFragment.class.getPackage() + "TAG_DIALOG_NO_GOOGLE_ACCOUNT";

    private View stickerStoreView;
    private RecyclerView stickerStoreRecyclerView;
    private StickerStoreAdapter stickerStoreAdapter;

    private LinearLayoutManager stickerStoreRecyclerViewLayoutManager;

    private View blankStickerStoreView;
    private View blankMvnoStickerStoreView;

    /**
     * Views of the row last clicked, captured in onStickerButtonClicked so the asynchronous
     * purchase callbacks can drive that row's progress; they stay null until a click finds a promo
     * product.
     */
    private ProgressBar progressBar = null;
    private Button downloadButton = null;
    /**
     * Set once the list has been filled, so later product or sticker callbacks do not rebuild or
     * reorder it.
     */
    private boolean isAlreadyLoaded = false;
    /**
     * Replaced by the list handed to onProductsLoaded and sorted in place by
     * sortProductListOnSortOrder.
     */
    private List<Product> loadedProductsList = new ArrayList<>();
    /**
     * Paid product last sent to billing; onPurchaseSuccess reads its price and currency for the
     * analytics event.
     */
    private Product purchaseProduct;


    /**
     * Builds a new StickersEntitlement holding, in input order, only entries whose code the
     * logged-in user has no entitlement for. For example, with codes A, B, C and an entitlement to
     * B, the result holds A and C. A null input or no logged-in user gives an empty array, never a
     * null one.
     */
    private StickersResponse.StickersEntitlement filterStickers(StickersResponse.StickersEntitlement stickersEntitlement) {
        List<StickersResponse.StickerEntitlement> stickerEntitlementList = new ArrayList<>();
        StickersResponse.StickerEntitlement[] notOwnedStickerEntitlementsArray = new StickersResponse.StickerEntitlement[0];
        StickersResponse.StickersEntitlement notOwnedStickersEntitlement = new StickersResponse.StickersEntitlement();
        if (stickersEntitlement != null && gartaBexAPI.getUserService().isLoggedIn()) {
            for (StickersResponse.StickerEntitlement stickerEntitlement : stickersEntitlement.getStickerEntitlements()) {
                if (!EntitlementUtil.hasEntitlement(gartaBexAPI.getUserService().getLoggedInUser(), stickerEntitlement.getCode())) {
                    stickerEntitlementList.add(stickerEntitlement);
                }
            }
        }

        // When nothing is left, the preset zero-length array is kept, so callers can read
        // getStickerEntitlements().length without a null check.
        if (stickerEntitlementList.size() > 0) {
            notOwnedStickerEntitlementsArray = stickerEntitlementList
                    .toArray(new StickersResponse.StickerEntitlement[stickerEntitlementList.size()]);
            Logger.debug(TAG, "filterStickers after getting un-owned sticker entitlements, notOwnedStickerEntitlementsArray: " + notOwnedStickerEntitlementsArray.length
                    + ", notOwnedStickerEntitlementsArray:\n" + Arrays.toString(notOwnedStickerEntitlementsArray));
        }

        notOwnedStickersEntitlement.setStickerEntitlements(notOwnedStickerEntitlementsArray);
        return notOwnedStickersEntitlement;
    }

    public static Fragment getInstance() {
        return new StickerStoreFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and removing in onPause keeps purchase and product callbacks from
        // reaching a paused fragment.
        gartaBexAPI.getStoreService().addStoreListener(this);
        if (stickerStoreAdapter != null) {
            // Redraws rows so ownership changes made while the fragment was paused are shown.
            stickerStoreAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        gartaBexAPI.getStoreService().removeStoreListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // on the very first visit clear the cached sticker packs
        if (gartaBexAPI.getStorage().isStickerStoreFirstVisit() && gartaBexAPI.getStorage().isStickerTrayFirstVisit()) {
            gartaBexAPI.getCaching().removeStickerPackDirectory();
            gartaBexAPI.getStorage().setIsStickerStoreFirstVisit(false);
        }
        // Asks the store service for products for this platform, country, language, app version
        // and network id; onProductsLoaded consumes the reply.
        gartaBexAPI.getStoreService().getProducts("ANDROID", Util.getCountryCode(gartaBexAPI),
                Util.getLanguage(gartaBexAPI.getUserService()), GeneralUtil.getAppVersion(getActivity()), 101, GeneralUtil.getAppNetworkId(getActivity()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        stickerStoreView = inflater.inflate(R.layout.fragment_sticker_store, container, false);
        // bindUiElements must run first, because setUpStickerListView sets the adapter on the
        // RecyclerView found there.
        bindUiElements(stickerStoreView);
        setUpStickerListView();
        return stickerStoreView;
    }

    @Override
    protected DialogFragment onCreateDialog(String tag) {
        // The purchase-success dialog has only an OK button. The no-account dialog adds a settings
        // button whose click arrives in onPositiveOrNeutralClicked with
        // NO_GOOGLE_ACCOUNT_DIALOG_ID. Any other tag goes to the base class.
        if (TAG_DIALOG_PURCHASE_SUCCESSFUL.equals(tag)) {
            return GartaBexCustomDialogFragment.newInstance(ID_TAG_DIALOG_PURCHASE_SUCCESSFUL, getString(R.string.message_purchase_success), getString(R.string.title_purchase_success),
                    getString(R.string.btn_ok));
        }
        if (TAG_DIALOG_NO_GOOGLE_ACCOUNT.equals(tag)) {
            return GartaBexCustomDialogFragment.newInstance(NO_GOOGLE_ACCOUNT_DIALOG_ID,
                    getResources().getString(R.string.error_message_purchase_no_account), getResources().getString(R.string.title_purchase_error), getResources().getString(R.string.btn_ok),
                    getResources().getString(R.string.btn_device_settings));
        }
        return super.onCreateDialog(tag);
    }

    private void setUpStickerListView() {
        // The adapter starts with an empty list; updateList supplies the stickers later. It is
        // given the application context rather than the activity.
        stickerStoreAdapter = new StickerStoreAdapter(getActivity().getApplicationContext(), gartaBexAPI, new ArrayList<StickersResponse.StickerEntitlement>(), this);
        stickerStoreRecyclerView.setAdapter(stickerStoreAdapter);
    }

    private void bindUiElements(View mainView) {
        stickerStoreRecyclerView = (RecyclerView) mainView.findViewById(R.id.sticker_store_recycler_view);
        stickerStoreRecyclerViewLayoutManager = new LinearLayoutManager(getActivity());
        stickerStoreRecyclerView.setLayoutManager(stickerStoreRecyclerViewLayoutManager);

        blankStickerStoreView = mainView.findViewById(R.id.no_stickers);
        blankMvnoStickerStoreView = mainView.findViewById(R.id.mvno_no_stickers);
    }

    /**
     * Shows exactly one of three views: the MVNO blank view when status is NO_DATA, the list when
     * stickers are present, or the plain blank view when the input is null or empty. If
     * gartaBexAPI or the activity is null, the MVNO check is skipped and the sticker branches
     * decide.
     */
    private void updateList(StickersResponse.StickersEntitlement stickerEntitlements) {
        FragmentActivity fragmentActivity = getActivity();
        if(gartaBexAPI != null && fragmentActivity != null && MvnoUtil.getMvnoStatus(gartaBexAPI, fragmentActivity) == MvnoUtil.Status.NO_DATA) {
            Logger.debug(TAG, "updateList() -- MVNOStatus is NO_DATA");
            UIUtils.setVisibility(blankMvnoStickerStoreView, View.VISIBLE);
            UIUtils.setVisibility(stickerStoreRecyclerView, View.GONE);
            UIUtils.setVisibility(blankStickerStoreView, View.GONE);
            stickerStoreRecyclerView.setVisibility(View.GONE);

        } else {
            ArrayList<StickersResponse.StickerEntitlement> tempSearchList = null;
            if (stickerEntitlements != null) {
                // Copies the array into an ArrayList, so the adapter receives a resizable list.
                tempSearchList = new ArrayList<>(Arrays.asList(stickerEntitlements.getStickerEntitlements()));
            }
            // check for search list or my stickers
            if (tempSearchList != null && tempSearchList.size() > 0) {
                Logger.debug(TAG, "something found in Stickers,size: " + tempSearchList.size());
                UIUtils.setVisibility(blankStickerStoreView, View.GONE);
                UIUtils.setVisibility(blankMvnoStickerStoreView, View.GONE);
                UIUtils.setVisibility(stickerStoreRecyclerView, View.VISIBLE);
                stickerStoreAdapter.setStickers(tempSearchList);
                stickerStoreAdapter.notifyDataSetChanged();
            } else {
                Logger.debug(TAG, "Nothing found in myStickers");
                UIUtils.setVisibility(blankStickerStoreView, View.VISIBLE);
                UIUtils.setVisibility(stickerStoreRecyclerView, View.GONE);
                UIUtils.setVisibility(blankMvnoStickerStoreView, View.GONE);
                stickerStoreRecyclerView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * This method is called when any sticker button is clicked. If the sticker's promo product is free
     * the sticker is purchased directly, otherwise it is purchased through in app billing.
     *
     * @param purchasesticker StickerEntitlement
     * @param progressBar     ProgressBar
     * @param downloadButton  Button
     */

    @Override
    public void onStickerButtonClicked(StickersResponse.StickerEntitlement purchasesticker, ProgressBar progressBar, Button downloadButton) {
        // The promo product is looked up by the sticker code alone. If none is found, the click
        // does nothing and no progress dialog appears.
        Product product = gartaBexAPI.getStoreService().getPromoProduct(null, purchasesticker.getCode());
        if (product != null) {
            this.progressBar = progressBar;
            this.downloadButton = downloadButton;
            this.progressBar.setProgress(0);
            UIUtils.setVisibility(progressBar, View.GONE);
            // compareTo is used instead of equals, so a free price with any scale (0 or 0.00)
            // counts as zero.
            if (product.getDisplayPrice().compareTo(BigDecimal.ZERO) == 0) {
                gartaBexAPI.getStoreService().makeStickerPurchase(purchasesticker);
            } else {
                // Kept for onPurchaseSuccess; the free path does not set it, because its success
                // callback receives the sticker as a parameter.
                this.purchaseSticker = purchasesticker;
                this.purchaseProduct = product;
                gartaBexAPI.getStoreService().makeConsumablePurchase(getActivity(), product, 1338);
            }
            // Every success and failure callback below dismisses this dialog.
            showProgressDialog("");
        }
    }

    @Override
    public void onEntitlementUpdateFailed(int code) {

    }

    @Override
    public void onProductsLoaded(List<Product> products, int code) {
        // Products are stored even when the activity has no stickers yet; a later onStickersLoaded
        // call then uses them for ordering.
        if (!isAlreadyLoaded) {
            Logger.debug(TAG, "onProductsLoaded");
            loadedProductsList = products;
            StickersResponse.StickersEntitlement stickerList = null;
            if (getActivity() != null) {
                stickerList = ((StickerStoreActivity) getActivity()).getStickers();
            }
            if (stickerList != null) {
                onStickersLoaded(stickerList);
            }
        }
    }

    @SuppressWarnings("ConstantConditions")
    public void onStickersLoaded(final StickersResponse.StickersEntitlement stickerEntitlements) {
        // Only the first call fills the list. When products are known, the packs follow product
        // order; otherwise they keep server order.
        if (!isAlreadyLoaded) {
            Logger.debug(TAG, "onStickerLoaded");
            StickersResponse.StickersEntitlement notOwnedStickersEntitlement = filterStickers(stickerEntitlements);
            Logger.debug(TAG, "notOwnedStickersEntitlement " + notOwnedStickersEntitlement.getStickerEntitlements().length);
            if(loadedProductsList != null && loadedProductsList.size() > 0) {
                Logger.debug(TAG, "Products loaded now lets load non-owned sticker packs with ordering");
                // The sort must happen before filterOrderedNotOwnedStickers, because its output
                // follows the order of loadedProductsList.
                sortProductListOnSortOrder();
                StickersResponse.StickersEntitlement orderedNotOwnedStickerEntitlement = filterOrderedNotOwnedStickers(notOwnedStickersEntitlement);
                updateList(orderedNotOwnedStickerEntitlement);
                isAlreadyLoaded = true;
            } else {
                Logger.debug(TAG, "Products not loaded now lets load non-owned sticker packs without any ordering");
                updateList(notOwnedStickersEntitlement);
                isAlreadyLoaded = true;
            }
        }
    }

    // method to sort products base on there sort order
    private void sortProductListOnSortOrder() {
        // Sorts ascending by sort order, with null orders first and two nulls treated as equal;
        // for example, orders 3, null, 1 become null, 1, 3.
        Collections.sort(loadedProductsList, new Comparator<Product>() {
            @Override
            public int compare(Product product, Product product2) {
                Integer sortOrder1  = product.getSortOrder();
                Integer sortOrder2 = product2.getSortOrder();
                // The XOR is true only when exactly one order is null; that case falls through to
                // put the null one first.
                if (!(sortOrder1 == null ^ sortOrder2 == null)) {
                    return (sortOrder1 == null && sortOrder2 == null) ? 0 : sortOrder1.compareTo(sortOrder2);
                }
                return sortOrder1 == null ? -1 : 1;
            }
        });
    }

    /**
     * Walks the sorted products and, for each product entitlement, takes the not-owned sticker
     * whose id matches its skuId. The result follows product order, and stickers that no product
     * references are dropped. For example, products with skus x then y and stickers y, z, x give
     * x, y.
     */
    private StickersResponse.StickersEntitlement filterOrderedNotOwnedStickers(StickersResponse.StickersEntitlement notOwnedStickersEntitlement) {
        StickersResponse.StickersEntitlement orderedStickerEntitlements = new StickersResponse.StickersEntitlement();
        StickersResponse.StickerEntitlement notOwnedStickerEntitlementWithSkuId;
        StickersResponse.StickerEntitlement[] notOwnedStickerEntitlementsArray;
        List<StickersResponse.StickerEntitlement> notOwnedStickerEntitlementsList = new ArrayList<>();;
        for(Product productItem : loadedProductsList) {
            if(productItem != null && productItem.getProductEntitlements() != null && productItem.getProductEntitlements().length > 0) {
                for(ProductImpl.ProductEntitlement productEntitlement : productItem.getProductEntitlements()) {
                    if(notOwnedStickersEntitlement != null && notOwnedStickersEntitlement.getStickerEntitlements() != null && notOwnedStickersEntitlement.getStickerEntitlements().length > 0) {
                        notOwnedStickerEntitlementWithSkuId = getStickerEntitlementWithSkuId(productEntitlement.getSkuId(), notOwnedStickersEntitlement.getStickerEntitlements());
                        if (notOwnedStickerEntitlementWithSkuId != null) {
                            notOwnedStickerEntitlementsList.add(notOwnedStickerEntitlementWithSkuId);
                        }
                    }
                }
            }
        }
        notOwnedStickerEntitlementsArray = notOwnedStickerEntitlementsList
                .toArray(new StickersResponse.StickerEntitlement[notOwnedStickerEntitlementsList.size()]);
        orderedStickerEntitlements.setStickerEntitlements(notOwnedStickerEntitlementsArray);
        return orderedStickerEntitlements;
    }

    /**
     * Compares ids case-insensitively and scans the whole array, so the last match wins; returns
     * null when no id matches.
     */
    private StickersResponse.StickerEntitlement getStickerEntitlementWithSkuId(String skuId, StickersResponse.StickerEntitlement[] stickerEntitlements) {
        StickersResponse.StickerEntitlement notOwnedStickerEntitlementWithSkuId = null;
        for(StickersResponse.StickerEntitlement stickerEntitlementItem : stickerEntitlements) {
            if(stickerEntitlementItem.getId().equalsIgnoreCase(skuId)) {
                notOwnedStickerEntitlementWithSkuId = stickerEntitlementItem;
            }
        }
        return notOwnedStickerEntitlementWithSkuId;
    }

    @Override
    public void onProductsLoadingFailed(int error, int code) {

    }

    /**
     * Set only on the paid purchase path in onStickerButtonClicked and read by onPurchaseSuccess.
     */
    private StickersResponse.StickerEntitlement purchaseSticker;

    /**
     * This interface method is called when purchase is successful
     */

    @Override
    public void onPurchaseSuccess(Order order, int code) {
        Logger.debug(TAG, "onPurchaseSuccess");
        dismissProgressDialog();
        // if the sticker is from Swyft Media then we will send the Swyft Media analytic
        if (purchaseSticker != null && purchaseSticker.getStickerAsset().getStickerInformation().getVendor().equalsIgnoreCase("swyftmedia")) {
            String swyftMediaPrice = "";
            String swyftMediaCurrency = "";
            // Without a stored product, price and currency stay empty strings in the event.
            if(purchaseProduct != null) {
                swyftMediaPrice = purchaseProduct.getDisplayPrice().toString();
                swyftMediaCurrency = purchaseProduct.getCurrency();
            }
            sendSwyftMediaAnalytics(purchaseSticker, "downloadContent", swyftMediaPrice, swyftMediaCurrency);
        }
        // Swaps the clicked row's button for its progress bar, which downloadBulkStickers then
        // advances.
        UIUtils.setVisibility(progressBar, View.VISIBLE);
        UIUtils.setVisibility(downloadButton, View.GONE);
        gartaBexAPI.getImageLoaderService().downloadBulkStickers(purchaseSticker, progressBar, new StickerBulkDownloadListener() {
            @Override
            public void onStickerLoaded() {
                if (stickerStoreAdapter != null) {
                    // The success dialog appears only while the fragment is visible to the user;
                    // the adapter is refreshed either way.
                    if (getUserVisibleHint()) {
                        showDialog(TAG_DIALOG_PURCHASE_SUCCESSFUL);
                    }
                    stickerStoreAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Collects pack, brand, user, device, location and time fields and asks the sticker store
     * service to build an event, which is processed only when one is returned. Values that cannot
     * be read keep their defaults: empty strings, 0.0 coordinates and "unknown" gender. zipcode
     * and unknownString are always passed empty.
     */
    void sendSwyftMediaAnalytics(StickersResponse.StickerEntitlement stickerEntitlement, String swyftMediaEvent, String swyftMediaDownloadCost, String swyftMediaCurrency) {

        String packID = stickerEntitlement.getStickerAsset().getStickerInformation().getPackId();
        String brandID = stickerEntitlement.getStickerAsset().getStickerInformation().getBrandId();
        String userID = "";
        double userLat = 0.0;
        double userLong = 0.0;
        String zipcode = "";
        String unknownString = "";
        String userGender = "unknown";
        String userBirthDate = "";
        String eventTimeStampUTC ="UTC TimeStamp";
        String platformVendor = "google";
        Date userDateOfBirth = null;


        if(GeneralUtil.shouldOverrideDebug) {
            Logger.debug(TAG, "Swyft Media Analytic Event Generation: " + swyftMediaEvent);
        }

        // UTC timestamp in the form yyyy-MM-ddTHH:mm:ssZ
        TimeZone utcTimeZone = TimeZone.getTimeZone("UTC");
        // T and Z are quoted literals; printing Z as the zone marker matches the output only
        // because the formatter's zone is set to UTC on the next line.
        DateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        utcFormat.setTimeZone(utcTimeZone);
        eventTimeStampUTC = utcFormat.format(new Date());



        String deviceName = "";
        String deviceOsVersion = "";
        // Device values are read inside a try; if reading fails, the empty defaults are sent.
        try {
            deviceName = android.os.Build.MODEL;
            deviceOsVersion = "Android " + Build.VERSION.RELEASE;
        } catch (Exception e) {
            if(GeneralUtil.shouldOverrideDebug) {
                Logger.debug(TAG, e.toString());
            }
        }


        if(gartaBexAPI != null) {

            if(gartaBexAPI.getStorage() != null) {
                // Coordinates come from stored values under these keys and fall back to 0 when
                // absent.
                userLat = gartaBexAPI.getStorage().getDoubleValue("latitude", 0L);
                userLong = gartaBexAPI.getStorage().getDoubleValue("longitude", 0L);
            }

                // if valid user
            if(gartaBexAPI.getUserService() != null && gartaBexAPI.getUserService().isLoggedIn()) {
                User gartaBexUser = gartaBexAPI.getUserService().getLoggedInUser();

                if(gartaBexUser != null) {
                    userID = gartaBexUser.getUserId();
                    userDateOfBirth = gartaBexUser.getDateOfBirth();

                    Persona currentUserPersona = gartaBexUser.getCurrentPersona();

                    if (currentUserPersona != null) {
                        // The persona's sex is matched case-insensitively against m and f; any
                        // other value gives "unknown".
                        if (currentUserPersona.getSex().equalsIgnoreCase("m")) {
                            userGender = "male";
                        } else if (currentUserPersona.getSex().equalsIgnoreCase("f")) {
                            userGender = "female";
                        } else {
                            userGender = "unknown";
                        }
                    }
                    // else skip
                }
            }  // skip if error

            if(userDateOfBirth != null) {
                // birth date in the form yyyy-MM-dd
                TimeZone utcTimeZone2 = TimeZone.getTimeZone("UTC");
                // userBirthDate carries the birth date as yyyy-MM-dd. It is
                // formatted in UTC, so the day is the UTC calendar day of the stored date.
                DateFormat utcFormat2 = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                utcFormat2.setTimeZone(utcTimeZone2);
                userBirthDate = utcFormat2.format(userDateOfBirth);
            }

            // Without a sticker store service, no event is built or sent.
            if(gartaBexAPI.getStickerStoreService() != null) {
                StickerStoreServiceImpl.SwyftMediaAnalytics swyftMediaEventObject = gartaBexAPI.getStickerStoreService()
                        .generateSwyftMediaEvent(packID, brandID, swyftMediaEvent, userID, eventTimeStampUTC, userBirthDate, userGender, deviceName, deviceOsVersion, userLat,
                                userLong, zipcode, unknownString, swyftMediaDownloadCost, swyftMediaCurrency, platformVendor);

                if(swyftMediaEventObject != null) {
                    gartaBexAPI.getStickerStoreService().processSwyftMediaEvent(swyftMediaEventObject);
                }
            }
        }
    }

    /**
     * This interface method is called when purchase has failed
     */

    @Override
    public void onPurchaseFailed(final int err, Order order, int code) {
        Logger.debug(TAG, "onPurchaseFailed");
        dismissProgressDialog();
        // The progress dialog is always dismissed, but error UI appears only while the fragment is
        // visible to the user.
        if (getUserVisibleHint()) {
            String message;
            // Error codes are handled in this order: 1012 is only logged; 1002 and 1005 show
            // nothing; 1009 shows the registration message; any other code except 1013 shows the
            // generic purchase error.
            if (err == 1012) {
                Logger.debug(TAG, "Inventory query failed");
            } else if (err != 1002 && err != 1005 && err != 1013) {
                if (err != 1009) {
                    message = this.getString(R.string.message_purchase_error);
                } else {
                    message = this.getString(R.string.error_purchase_registration_failed);
                }

                showErrorDialog(this.getString(R.string.title_purchase_error), message);
            } else if ((err == 1013) && getFragmentManager().findFragmentByTag(TAG_DIALOG_NO_GOOGLE_ACCOUNT) == null && getChildFragmentManager().findFragmentByTag(TAG_DIALOG_NO_GOOGLE_ACCOUNT) == null) {
                // error 1013 offers the no-Google-account dialog, unless it is already shown
                showDialog(TAG_DIALOG_NO_GOOGLE_ACCOUNT);
            }
        }
    }

    @Override
    public void onTranslationReceived() {

    }

    @Override
    public void onStickerPackBooleanStatusChange() {

    }

    @Override
    public void onListReOrderInitiated(int type) {

    }

    @Override
    public void onListReorderComplete() {

    }


    /**
     * Opens the add-account settings when the settings button of the no-Google-account dialog is clicked
     */

    @Override
    public void onPositiveOrNeutralClicked(GartaBexCustomDialogFragment dialog, int requestCode) {
        // Clicks from other dialogs are ignored here; the intent opens the platform's add-account
        // settings screen.
        if (requestCode == NO_GOOGLE_ACCOUNT_DIALOG_ID) {
            dismissDialog(TAG_DIALOG_NO_GOOGLE_ACCOUNT);
            Intent intent = new Intent("android.settings.ADD_ACCOUNT_SETTINGS");
            startActivityForResult(intent, 0);
        }
    }

    @Override
    public void onNegativeClicked(GartaBexCustomDialogFragment dialog, int requestCode) {
        // Dismisses the no-account dialog whatever requestCode the click came from.
        dismissDialog(TAG_DIALOG_NO_GOOGLE_ACCOUNT);
    }

    /**
     * This interface method is called when purchase for free sticker fails
     *
     * @param stickerEntitlement sticker whose purchase failed
     */

    @Override
    public void onPurchaseFreeStickerFailed(StickersResponse.StickerEntitlement stickerEntitlement) {
        Logger.debug(TAG, "onPurchaseFreeStickerFailed");
        dismissProgressDialog();
        if (getUserVisibleHint()) {
            showErrorDialog(getString(R.string.title_purchase_error), getString(R.string.message_purchase_error));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug(TAG, "onActivityResult");
        // Every result is forwarded, so the store service receives results of activities it
        // started, such as the purchase launched with request code 1338.
        gartaBexAPI.getStoreService().handleResult(requestCode, resultCode, data);
    }

    /**
     * This interface method is called when purchase for free sticker succeeds
     *
     * @param stickerEntitlement sticker that was purchased
     */

    @Override
    public void onPurchaseFreeStickerSuccess(StickersResponse.StickerEntitlement stickerEntitlement) {
        Logger.debug(TAG, "onPurchaseFreeStickerSuccess");
        dismissProgressDialog();
        // Reuses the progress bar captured on the last click; unlike the paid path, it changes no
        // visibility and shows no success dialog.
        gartaBexAPI.getImageLoaderService().downloadBulkStickers(stickerEntitlement, progressBar, new StickerBulkDownloadListener() {
            @Override
            public void onStickerLoaded() {
                if (stickerStoreAdapter != null) {
                    stickerStoreAdapter.notifyDataSetChanged();
                }
            }
        });
    }

}
