/*
 * Shows one sticker pack's store page. onCreate reads the pack from the fragment arguments, looks
 * up its store product and registers as a store listener; onCreateView then inflates the store
 * layout only when both pack and product exist, and the no-internet layout otherwise. The store
 * layout is filled with title, brand, cover, description and a sticker grid, and a chain of
 * visibility checks chooses one of three states: an owned/downloaded status, a download button, or
 * a free/buy button with a price. Store callbacks dismiss the progress dialog, start a bulk
 * sticker download and re-run the owned-pack check when it finishes; a paid success also sends an
 * analytics event for one vendor. The listener is added in onCreate and removed in onDestroy.
 */
package com.gartabex.android.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gartabex.android.R;
import com.gartabex.android.adapter.StickersAdapter;
import com.gartabex.android.util.GeneralUtil;
import com.gartabex.android.util.UIUtils;
import com.gartabex.billing.Order;
import com.gartabex.billing.Product;
import com.gartabex.billing.StoreListener;
import com.gartabex.billing.impl.StickerStoreServiceImpl;
import com.gartabex.data.Persona;
import com.gartabex.data.User;
import com.gartabex.network.StickerBulkDownloadListener;
import com.gartabex.network.responses.StickersResponse;
import com.gartabex.storage.StorageWrapper;
import com.gartabex.util.EntitlementUtil;
import com.gartabex.util.Logger;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Implements StoreListener so that outcomes of both paid and free pack purchases come back here;
 * several callbacks are left empty because this screen does not react to them.
 */
public class DownloadStickerFragment extends BaseFragment implements StoreListener  {
	
/**
 * Dialog id given to the purchase-success dialog; unlike NO_GOOGLE_ACCOUNT_DIALOG_ID, it is not
 * matched in this fragment's click handlers.
 */
private static final int ID_TAG_DIALOG_PURCHASE_SUCCESSFUL = 1;
	
	/**
	 * Built from Package.toString, so the text carries a "package " prefix before the package
	 * name; it only has to match between showDialog and onCreateDialog.
	 */
	private static final String TAG_DIALOG_PURCHASE_SUCCESSFUL = DownloadStickerFragment.class.getPackage() + "TAG_DIALOG_PURCHASE_SUCCESSFUL";
	
	private static final String TAG_DIALOG_NO_GOOGLE_ACCOUNT = "com.gartabex.android.fragment.TAG_DIALOG_NO_GOOGLE_ACCOUNT";
	
	private static final int NO_GOOGLE_ACCOUNT_DIALOG_ID = 8331;
	
	public static String TAG = DownloadStickerFragment.class.getSimpleName();
	
	/**
	 * Bundle key under which getInstance stores the serialized pack and from which onCreate reads
	 * it back.
	 */
	public static String STICKER_GROUP_KEY = "STICKER_GROUP";
	
	/**
	 * Pack shown by this page; set in onCreate from the arguments and left null when no user is
	 * present.
	 */
	private StickersResponse.StickerEntitlement stickerGroup;
	
	private View stickerStoreView;
	
	private ImageView stickerCoverImageView;
	
	private TextView stickerTitleTextView;
	
	private TextView stickerCompanyTextView;

	private TextView stickerPackdescriptionTextView;

	private View stickerPriceView;
	
	private TextView stickerPriceTextView;
	
	private View stickerPurchaseStatusView;
	
	private TextView stickerPurchaseStatusTextView;
	
	private StickersAdapter sitckersAdapater;
	
	private View downloadButtonProgressBarViewHolder;
	
	private Button downloadButton;
	
	private ProgressBar downloadStickerProgressBar;

	private RecyclerView gridView;
	
	/**
	 * Store product matched by the pack code; when it is null, onCreateView shows the no-internet
	 * layout instead of the store page.
	 */
	private Product stickerProduct;
	
	public static Fragment getInstance(StickersResponse.StickerEntitlement stickerGroup) {
		
		// The pack travels through the arguments, so it must be Serializable, and the system can
		// rebuild the fragment with the same pack after a configuration change.
		Fragment fragment = new DownloadStickerFragment();
		Bundle args = new Bundle();
		args.putSerializable(STICKER_GROUP_KEY, stickerGroup);
		fragment.setArguments(args);
		return fragment;
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// With no user, both fields stay null, so onCreateView falls back to the no-internet
		// layout and no store listener is registered.
		if (isUserMissing()) {
			return;
		}
		
		stickerGroup = (StickersResponse.StickerEntitlement)getArguments().get(STICKER_GROUP_KEY);
		// The product is looked up by pack code alone; the first argument is passed as null.
		stickerProduct = gartaBexAPI.getStoreService().getPromoProduct(null, stickerGroup.getCode());
		Logger.debug(TAG, "stickerGroup.getId(): " + stickerGroup.getId());
		// Paired with removeStoreListener in onDestroy; the purchase callbacks below use the view
		// fields, which are bound only when onCreateView took the store branch.
		gartaBexAPI.getStoreService().addStoreListener(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Stops the store service from calling into this fragment once it is destroyed.
		gartaBexAPI.getStoreService().removeStoreListener(this);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		
		// Both objects are needed, because the binding, description and ownership checks below
		// dereference them.
		if(stickerProduct != null && stickerGroup != null){
			stickerStoreView = inflater.inflate(R.layout.fragment_download_sticker, container, false);
			// The views must be bound first, because every following step writes to the bound
			// fields.
			binUIElements(stickerStoreView);
			loadStickerPackDescription();
			checkIfUserOwnsStickerPack();
			setupGridView();
		}
		else{
			stickerStoreView = inflater.inflate(R.layout.fragment_no_internet, container, false);
		}
		
		return stickerStoreView;
	}
	
	/**
	 * Caches references from the inflated store layout; every later visibility change goes through
	 * these fields, so they must be set before any check runs.
	 */
	private void binUIElements(View stickerStoreFrameLayout) {
		
		stickerCoverImageView = (ImageView) stickerStoreFrameLayout.findViewById(R.id.sticker_cover_view);
		stickerTitleTextView = (TextView) stickerStoreFrameLayout.findViewById(R.id.sticker_title_textview);
		stickerCompanyTextView = (TextView) stickerStoreFrameLayout.findViewById(R.id.sticker_company_textview);
		
		stickerPackdescriptionTextView = (TextView) stickerStoreFrameLayout.findViewById(R.id.sticker_pack_description);
		
		stickerPriceView = stickerStoreFrameLayout.findViewById(R.id.sticker_pack_price_view);
		stickerPriceTextView = (TextView) stickerStoreFrameLayout.findViewById(R.id.sticker_pack_price_textview);

		stickerPurchaseStatusView = stickerStoreFrameLayout.findViewById(R.id.sticker_pack_purchased_status_view);
		stickerPurchaseStatusTextView = (TextView) stickerStoreFrameLayout.findViewById(R.id.sticker_pack_purchase_status_textview);

		downloadButtonProgressBarViewHolder = stickerStoreFrameLayout.findViewById(R.id.download_progress_bar_view_holder);
		downloadButton = (Button) stickerStoreFrameLayout.findViewById(R.id.sticker_pack_download_button);
		downloadStickerProgressBar = (ProgressBar) stickerStoreFrameLayout.findViewById(R.id.sticker_pack_download_progress_bar);

		gridView = (RecyclerView) stickerStoreFrameLayout.findViewById(R.id.grid_view);
		
	}
	
	/**
	 * The title prefers the store product name and falls back to the pack id.
	 */
	private void loadStickerPackDescription() {

		if(stickerProduct == null){
			stickerTitleTextView.setText(stickerGroup.getStickerAsset().getStickerInformation().getPackId());
		}
		else{
			stickerTitleTextView.setText(stickerProduct.getName());
		}
		
		stickerCompanyTextView.setText(stickerGroup.getStickerAsset().getStickerInformation().getBrandName());
		
		// The cover comes from the pack's store image and is handed to the image loader together
		// with the target view.
		gartaBexAPI.getImageLoaderService().getImage(stickerGroup.getStickerAsset().getStickerInformation().getStoreImage(), stickerCoverImageView);
		
		// The product description is used only when it is non-empty; otherwise the pack id is
		// shown, as for the title.
		if(stickerProduct != null && stickerProduct.getDescription() != null && !TextUtils.isEmpty(stickerProduct.getDescription())){
			stickerPackdescriptionTextView.setText(stickerProduct.getDescription());
		}
		else{
			stickerPackdescriptionTextView.setText(stickerGroup.getStickerAsset().getStickerInformation().getPackId());
		}
		
	}
	
	/**
	 * Branches on whether the logged-in user holds an entitlement for the pack code: owned packs
	 * go to the download check, the rest go to the price check.
	 */
	private void checkIfUserOwnsStickerPack() {

		// Hiding every purchase view first means each branch only has to turn on the views it
		// needs.
		stickerPriceView.setVisibility(View.GONE);
		stickerPurchaseStatusView.setVisibility(View.GONE);
		downloadButtonProgressBarViewHolder.setVisibility(View.GONE);
		downloadButton.setVisibility(View.GONE);
		downloadStickerProgressBar.setVisibility(View.GONE);
		Logger.debug(TAG, "checkIfUserOwnsStickerPack() -> stickerGroup.getId(): " + stickerGroup.getId() + ", EntitlementUtil.hasEntitlement(gartaBexAPI.getUserService().getLoggedInUser(), stickerGroup.getCode()): " + EntitlementUtil.hasEntitlement(gartaBexAPI.getUserService().getLoggedInUser(), stickerGroup.getCode()));
		if(EntitlementUtil.hasEntitlement(gartaBexAPI.getUserService().getLoggedInUser(), stickerGroup.getCode())) {
			
			checkIfUserHasDownloadedStickerPack();
			
		} else {
			
			checkIfStickerPackIsPaidOrFree();
			
		}
		
	}
	
	/**
	 * Refreshes the status of an owned pack. It is called from the entitlement check and again
	 * from download-completion callbacks, so it hides all purchase views before showing either the
	 * status alone (downloaded) or the status plus a download button (not downloaded).
	 */
	private void checkIfUserHasDownloadedStickerPack() {
		
		if (stickerGroup != null) {
			
			stickerPriceView.setVisibility(View.GONE);
			stickerPurchaseStatusView.setVisibility(View.GONE);
			downloadButtonProgressBarViewHolder.setVisibility(View.GONE);
			downloadButton.setVisibility(View.GONE);
			downloadStickerProgressBar.setVisibility(View.GONE);
			
			Logger.debug(TAG, "checkIfUserHasDownloadedStickerPack() -> stickerGroup.getId(): " + stickerGroup.getId());
			// A downloaded pack shows only the status label; nothing else becomes visible.
			if (gartaBexAPI.getStickerStoreService().isStickersDownloaded(stickerGroup)) {
				
				Logger.debug(TAG, "checkIfUserHasDownloadedStickerPack() -> sticker pack downloaded, stickerGroup.getId(): " + stickerGroup.getId());
				showStickerPurchaseStatusView();
				
			}

			else {

				Logger.debug(TAG, "checkIfUserHasDownloadedStickerPack() -> sticker pack not downloaded, stickerGroup.getId(): " + stickerGroup.getId());
				// The label reads "purchased" here, because showStickerPurchaseStatusView sees
				// that the pack is not yet downloaded.
				showStickerPurchaseStatusView();
				
				Logger.debug(TAG, "checkIfUserHasDownloadedStickerPack() -> Show 'Download' Button.");
				
				downloadButtonProgressBarViewHolder.setVisibility(View.VISIBLE);
				downloadButton.setVisibility(View.VISIBLE);

				// Any failure while styling the button is logged and ends the method before a
				// click listener is attached.
				try {
					downloadButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_invite_dialog_ok));
					
					downloadButton.setText(R.string.download_text);
				} catch (Exception e) {
					Logger.error(TAG, e);
					return;
				}
				
				downloadButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Logger.debug(TAG, "Initiated Owned Sticker 'Download', stickerGroup.getId(): " + stickerGroup.getId());
						// The button is swapped for the progress bar, which the image loader
						// receives to report progress; when loading finishes, the status is
						// refreshed only if the fragment still has an activity.
						downloadButton.setVisibility(View.GONE);
						UIUtils.setVisibility(downloadStickerProgressBar, View.VISIBLE);
						gartaBexAPI.getImageLoaderService().downloadBulkStickers(stickerGroup, downloadStickerProgressBar, new StickerBulkDownloadListener() {
							@Override
							public void onStickerLoaded() {
								if(getActivity() != null){
									Logger.debug(TAG, "onStickerLoaded() now remove progress bar and refresh state.");
									checkIfUserHasDownloadedStickerPack();
								}
							}
						});
					}
					
				});
			}
		}
		
	}
	
	/**
	 * Runs only when the product has a display price; without one, every purchase view stays
	 * hidden after the earlier reset.
	 */
	private void checkIfStickerPackIsPaidOrFree() {
		
		if (stickerProduct != null && stickerProduct.getDisplayPrice() != null) {
			
			stickerPriceView.setVisibility(View.GONE);
			downloadButtonProgressBarViewHolder.setVisibility(View.VISIBLE);
			downloadButton.setVisibility(View.VISIBLE);
			
			// BigDecimal.equals also compares scale, so a price of 0 matches ZERO while 0.00
			// (scale 2) does not and takes the paid branch.
			if (stickerProduct.getDisplayPrice().equals(BigDecimal.ZERO)) {
				
				showStickerPriceView();

				Logger.debug(TAG, "checkIfStickerPackIsPaidOrFree() -> Show 'Free Download' Button.");
				
				downloadButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_invite_dialog_ok));
				
				downloadButton.setText(R.string.free_download_text);
				
			} else {
				
				showStickerPriceView();

				Logger.debug(TAG, "checkIfStickerPackIsPaidOrFree() -> Show 'Purchase' Button.");
				
				downloadButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_invite_dialog_ok_orange));
				
				downloadButton.setText(R.string.buy_text);
				
			}
			
			// The click re-reads the price to choose the path: a zero price goes through the free
			// sticker purchase, and any other price starts a consumable purchase from the activity
			// with request code 1338. Either way a progress dialog stays up until a purchase
			// callback dismisses it.
			downloadButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					if (stickerProduct.getDisplayPrice().equals(BigDecimal.ZERO)) {
						Logger.debug(TAG, "checkIfStickerPackIsPaidOrFree() -> Initiated not owned Sticker 'Free Download', stickerGroup.getId(): " + stickerGroup.getId());
						gartaBexAPI.getStoreService().makeStickerPurchase(stickerGroup);
					} else {
						Logger.debug(TAG, "checkIfStickerPackIsPaidOrFree() -> Initiated not owned Sticker 'Purchase', stickerGroup.getId(): " + stickerGroup.getId());
						gartaBexAPI.getStoreService().makeConsumablePurchase(getActivity(), stickerProduct, 1338);
					}
					
					showProgressDialog("");
				}
			});

		}
		
	}
	
	private void showStickerPurchaseStatusView() {
		
		// Returns quietly when the fragment has no activity or the views are unbound, because this
		// also runs from download callbacks and not only during view creation.
		if (getActivity() == null || stickerPurchaseStatusView == null || stickerPurchaseStatusTextView == null || stickerGroup == null) {            
			return;
		}
		
		stickerPurchaseStatusView.setVisibility(View.VISIBLE);
		// The label depends only on the download state: downloaded or purchased.
		if(gartaBexAPI.getStickerStoreService().isStickersDownloaded(stickerGroup)){
			Logger.debug(TAG, "showStickerPurchaseStatusView() -> Downloaded.");
			stickerPurchaseStatusTextView.setText(getActivity().getString(R.string.downloaded_text));
        }
        else{
        	Logger.debug(TAG, "showStickerPurchaseStatusView() -> Purchased.");
        	stickerPurchaseStatusTextView.setText(getActivity().getString(R.string.purchased_text));
        }

	}

	private void showStickerPriceView() {
		
		// Same guard as the status view, since a detached fragment has no activity to load strings
		// from.
		if (getActivity() == null || stickerPriceView == null || stickerPriceTextView == null || stickerGroup == null) {            
			return;
		}
		
		stickerPriceView.setVisibility(View.VISIBLE);
        // A non-zero price is shown as the currency symbol, a space, then the price; for example,
        // currency code USD and price 0.99 give "$ 0.99" in a US locale. A missing currency code
        // falls back to the USD symbol.
        if (stickerProduct != null && stickerProduct.getDisplayPrice() != null && !stickerProduct.getDisplayPrice().equals(BigDecimal.ZERO)) {
            String currencyFormat = "";
            if (stickerProduct.getCurrency() == null){
                currencyFormat = Currency.getInstance("USD").getSymbol();
            }else{
                currencyFormat = Currency.getInstance(stickerProduct.getCurrency()).getSymbol();
            }
            Logger.debug(TAG, "showStickerPriceView() -> " + String.format("%s %s", currencyFormat, stickerProduct.getDisplayPrice()));
            stickerPriceTextView.setText(String.format("%s %s", currencyFormat, stickerProduct.getDisplayPrice()));
        } else {
        	Logger.debug(TAG, "showStickerPriceView() -> " + getActivity().getString(R.string.dialer_rate_free_text));
            stickerPriceTextView.setText(getActivity().getString(R.string.dialer_rate_free_text));
        }
	}
	
	/**
	 * Sets the grid column count from the display rotation and from UIUtils.getScreenWidth.
	 * Upright rotations switch at 3.0 and 4.5, sideways rotations at 4.5 and 6.5; for example, w =
	 * 5.0 uses trayGridLayoutColumnMedium upright but trayGridLayoutColumn sideways. The second
	 * argument 1 makes the grid scroll vertically.
	 */
	private void setupGridView() {
		
		WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
    	Display display = wm.getDefaultDisplay();
    	
    	if(display.getOrientation() ==  Surface.ROTATION_0 || display.getOrientation() ==  Surface.ROTATION_180){
			
    		double w = UIUtils.getScreenWidth(getActivity());
    		if(w < 3.0) 
    			gridView.setLayoutManager(new StaggeredGridLayoutManager(getResources().getInteger(R.integer.storeGridLayoutColumn), 1));
    		else if( w >=3.0 && w <4.5) 
    			gridView.setLayoutManager(new StaggeredGridLayoutManager(getResources().getInteger(R.integer.trayGridLayoutColumn), 1));
    		else if(w>= 4.5)
    			gridView.setLayoutManager(new StaggeredGridLayoutManager(getResources().getInteger(R.integer.trayGridLayoutColumnMedium), 1));
			
		} else if(display.getOrientation() == Surface.ROTATION_90 || display.getOrientation() ==  Surface.ROTATION_270){
			double w = UIUtils.getScreenWidth(getActivity());
    		if(w < 4.5) 
    			gridView.setLayoutManager(new StaggeredGridLayoutManager(getResources().getInteger(R.integer.storeGridLayoutColumn), 1));
    		else if( w>= 4.5 && w< 6.5) 
    			gridView.setLayoutManager(new StaggeredGridLayoutManager(getResources().getInteger(R.integer.trayGridLayoutColumn), 1));
    		else if(w >= 6.5)
    			gridView.setLayoutManager(new StaggeredGridLayoutManager(getResources().getInteger(R.integer.trayGridLayoutColumnMedium), 1));
		}
    	
    	// The sticker URLs are set after the adapter is attached, and notifyDataSetChanged makes
    	// the grid draw them.
    	sitckersAdapater = new StickersAdapter(getActivity(), gartaBexAPI.getImageLoaderService(), stickerGroup, false, null);
    	gridView.setAdapter(sitckersAdapater);
    	sitckersAdapater.setListOfStickers(stickerGroup.getStickerAsset().getStickerInformation().getStickerUrls());
    	sitckersAdapater.notifyDataSetChanged();
	}
	
	@Override
	protected DialogFragment onCreateDialog(String tag) {
		// Builds dialogs by tag for showDialog: a one-button success dialog, and an account dialog
		// with an extra device-settings button whose id is handled in onPositiveOrNeutralClicked.
		// Other tags go to the base class.
		if (TAG_DIALOG_PURCHASE_SUCCESSFUL.equals(tag)) {
			return GartaBexCustomDialogFragment.newInstance(ID_TAG_DIALOG_PURCHASE_SUCCESSFUL, 
					getString(R.string.message_purchase_success),
					getString(R.string.title_purchase_success),
					getString(R.string.btn_ok));
		} else if(tag.equalsIgnoreCase(TAG_DIALOG_NO_GOOGLE_ACCOUNT)){
            return GartaBexCustomDialogFragment.newInstance(NO_GOOGLE_ACCOUNT_DIALOG_ID, 
            		getResources().getString(R.string.error_message_purchase_no_account),
                    getResources().getString(R.string.title_purchase_error),
                    getResources().getString(R.string.btn_ok),
                    getResources().getString(R.string.btn_device_settings));
        }
		return super.onCreateDialog(tag);
	}
	
	@Override
	public void onTranslationReceived() {
		
	}

	@Override
	public void onPurchaseSuccess(Order paramOrder, int paramInt) {
		dismissProgressDialog();
		showDialog(TAG_DIALOG_PURCHASE_SUCCESSFUL);
		downloadButton.setVisibility(View.GONE);
		UIUtils.setVisibility(downloadStickerProgressBar, View.VISIBLE);
		gartaBexAPI.getImageLoaderService().downloadBulkStickers(
				stickerGroup,
				downloadStickerProgressBar, new StickerBulkDownloadListener() {
					
					@Override
					public void onStickerLoaded() {
						Logger.debug(TAG, "onPurchaseSuccess onStickerLoaded downloadedbulksticker, sticker pack.stickerGroup.getId(): " + stickerGroup.getId() + ", now refresh screen.");
						UIUtils.setVisibility(downloadStickerProgressBar, View.GONE);
						checkIfUserHasDownloadedStickerPack();
						
					}
				});
		// Send analytics event
		if(stickerGroup != null && stickerGroup.getStickerAsset().getStickerInformation().getVendor().equalsIgnoreCase("swyftmedia")) {
			sendSwyftMediaAnalytics();
		}
	}

	/**
	 * Generate and send Swyft Media analytic event
	 */
	void sendSwyftMediaAnalytics()
	{
		// Collects the pack and brand ids, a UTC timestamp, the device model and OS release, the
		// price, the stored location and the logged-in user's id, birth date and gender, then asks
		// the sticker store service to build and process a download event.
		User loggedInUser = null;
		StorageWrapper storageWrapper = null;
		String contentId = stickerGroup.getStickerAsset().getStickerInformation().getPackId();
		String brandId = stickerGroup.getStickerAsset().getStickerInformation().getBrandId();
		
		if (GeneralUtil.shouldOverrideDebug)
		{
			Logger.debug(TAG, "Swyft Media Analytic Event Generation: " + "downloadContent");
		}
		
		TimeZone tz = TimeZone.getTimeZone("UTC");
        // Formats the time in UTC, so the literal Z in the pattern matches the real offset.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        df.setTimeZone(tz);
        String timeStamp = df.format(new Date());
        
		// These defaults are sent whenever storage or user data is missing: zero coordinates,
		// unknown gender and empty strings.
		double latitude = 0.0;
    	double longitude = 0.0;
    	
    	Date dob = null;
    	String gender = "unknown";
    	
    	String id = "";
    	
        // productId and itemName are never assigned below, so they are always sent empty.
        String productId = "";
        String itemName = "";
        String unitPrice = "";
        String currencyCode = "";
        String source = "google";
        String deviceId = "";
        String deviceOs = "";
        
        try
		{
        	deviceId = Build.MODEL;
        	deviceOs = "Android " + Build.VERSION.RELEASE;
		} 
		catch(Exception e)
		{
			if (GeneralUtil.shouldOverrideDebug)
			{
				Logger.debug(TAG, e.toString());
			}
		}
        
        // Price and currency come from the store product only when one was found.
        if(stickerProduct != null)
		{
        	unitPrice = stickerProduct.getDisplayPrice().toString();
        	currencyCode = stickerProduct.getCurrency();
		}
        
        if(gartaBexAPI != null)
    	{	
    		storageWrapper = gartaBexAPI.getStorage();
    		if(storageWrapper != null)
        	{
        		// Coordinates are read from the latitude and longitude storage keys, with 0 passed
        		// as the default.
        		latitude = storageWrapper.getDoubleValue("latitude", 0L);
        		longitude = storageWrapper.getDoubleValue("longitude", 0L);
        	}
    		
    		if(gartaBexAPI.getUserService() != null)
        	{
        		if(gartaBexAPI.getUserService().isLoggedIn())
        		{
        			loggedInUser = gartaBexAPI.getUserService().getLoggedInUser();
        			if(loggedInUser != null)
        			{
        				id = loggedInUser.getUserId();
        				dob = loggedInUser.getDateOfBirth();
                        Persona currentPersona = loggedInUser.getCurrentPersona();
            			if(currentPersona != null)
            			{
            				// Sex codes m and f map to male and female, ignoring case; any other
            				// value keeps "unknown".
            				if(currentPersona.getSex().equalsIgnoreCase("m"))
            				{
            					gender = "male";
            				}
            				else if(currentPersona.getSex().equalsIgnoreCase("f"))
            				{
            					gender = "female";
            				}
            			}
        			}
        		}
        	}
    		
            // Convert date of birth to string
            String dateString = "";
            // The birth date is sent as yyyy-MM-dd in UTC, or as an empty string when unknown.
            if(dob != null)
            {
        	    TimeZone tz2 = TimeZone.getTimeZone("UTC");
        	    DateFormat df2 = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                df2.setTimeZone(tz2);
                dateString = df2.format(dob);
            }
    		
    		if(gartaBexAPI.getStickerStoreService() != null)
    		{
    			StickerStoreServiceImpl.SwyftMediaAnalytics payload = gartaBexAPI.getStickerStoreService().generateSwyftMediaEvent(
    													contentId, brandId, "downloadContent", id, timeStamp, dateString, 
    													gender, deviceId, deviceOs, latitude, longitude, productId, 
    													itemName, unitPrice, currencyCode, source);
    			// The event is processed only when the service returns a payload.
    			if(payload != null)
    			{
    				gartaBexAPI.getStickerStoreService().processSwyftMediaEvent(payload);
    			}
    		}
    	}
	}
	
	@Override
	public void onPurchaseFailed(int paramInt1, Order paramOrder, int paramInt2) {
		// The progress dialog is always dismissed, but messages appear only while the fragment is
		// visible to the user. Code 1012 is only logged; 1002 and 1005 open the account dialog;
		// 1013 shows nothing; 1009 gets the registration-failed text; every other code gets the
		// generic error.
		dismissProgressDialog();
		if(getUserVisibleHint()) {
			String message;
			if(paramInt1 == 1012){
				Logger.debug(TAG, "Inventory query failed");
				return;
			} else if(paramInt1 == 1002 || paramInt1 == 1005 || paramInt1 == 1013) {
				// Checking both fragment managers avoids stacking a second account dialog when one
				// is already shown through either manager.
				if(paramInt1 != 1013 && getFragmentManager().findFragmentByTag(TAG_DIALOG_NO_GOOGLE_ACCOUNT) == null
						&& getChildFragmentManager().findFragmentByTag(TAG_DIALOG_NO_GOOGLE_ACCOUNT) == null)
				{
                    showDialog(TAG_DIALOG_NO_GOOGLE_ACCOUNT);
				}
				return;
			} else if (paramInt1 == 1009) {
				message = getString(R.string.error_purchase_registration_failed);
			} else {
				message = getString(R.string.message_purchase_error);
			}
			
			showErrorDialog(getString(R.string.title_purchase_error), message);
		}
	}

	@Override
	public void onPurchaseFreeStickerFailed(StickersResponse.StickerEntitlement paramStickerEntitlement) {
		// Free-pack failures always get the generic purchase error, and only while the fragment is
		// visible.
		dismissProgressDialog();
		if(getUserVisibleHint()) {
			String message = getString(R.string.message_purchase_error);
			showErrorDialog(getString(R.string.title_purchase_error), message);
		}
	}

	@Override
	public void onPurchaseFreeStickerSuccess(final StickersResponse.StickerEntitlement stickerGroup) {
		// The parameter shadows the field, so the download and the log use the entitlement passed
		// in by the store service rather than stickerGroup from the arguments.
		Logger.debug(TAG, "stickerGroup is null" + (stickerGroup == null) );
		dismissProgressDialog();

		downloadButton.setVisibility(View.GONE);
		UIUtils.setVisibility(downloadStickerProgressBar, View.VISIBLE);
		gartaBexAPI.getImageLoaderService().downloadBulkStickers(
				stickerGroup,
				downloadStickerProgressBar, new StickerBulkDownloadListener() {
					
					@Override
					public void onStickerLoaded() {
						Logger.debug(TAG, "onPurchaseFreeStickerSuccess onStickerLoaded downloadbulksticker free sticker pack. " + stickerGroup.getId() + ", now refresh screen");
						UIUtils.setVisibility(downloadStickerProgressBar, View.VISIBLE);
						checkIfUserHasDownloadedStickerPack();
						
					}
				});
	}

	@Override
	public void onEntitlementUpdateFailed(int responseCode) {
	}
	
	@Override
	public void onProductsLoaded(List<Product> paramList, int paramInt) {
	}
	
	@Override
	public void onProductsLoadingFailed(int paramInt1, int paramInt2) {
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwards every activity result to the store service, including the result of the
		// add-account screen started with request code 0.
		gartaBexAPI.getStoreService().handleResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onPositiveOrNeutralClicked(GartaBexCustomDialogFragment dialog,int id) {
		// Only the account dialog acts here: it closes the dialog and opens the system add-account
		// screen.
		if(id == NO_GOOGLE_ACCOUNT_DIALOG_ID){
            dismissDialog(TAG_DIALOG_NO_GOOGLE_ACCOUNT);
            Intent addAccountIntent = new Intent(android.provider.Settings.ACTION_ADD_ACCOUNT);
            startActivityForResult(addAccountIntent, 0);
        }
	}
	
	@Override
	public void onNegativeClicked(GartaBexCustomDialogFragment dialog,int id) {
        // Dismisses the account dialog whatever dialog id was clicked.
        dismissDialog(TAG_DIALOG_NO_GOOGLE_ACCOUNT);
	}
	
}
