/*
 * Shows details for one sticker pack passed in the intent extras under STICKER_GROUP_KEY. onCreate
 * looks up a promo product for the pack code, logs a pack-detail analytics event, adds a
 * DownloadStickerFragment and builds a custom action bar titled with the product name or, with no
 * product, the pack id. Activity results are passed straight to the fragment.
 */
package com.gartabex.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.gartabex.android.R;
import com.gartabex.android.fragment.DownloadStickerFragment;
import com.gartabex.billing.Product;
import com.gartabex.network.responses.StickersResponse;

import java.util.HashMap;
import java.util.Map;

public class DownloadStickerActivity extends BaseActivity {

	private static String TAG = "DownloadStickerActivity";
	
	private DownloadStickerFragment fragment;
	private StickersResponse.StickerEntitlement stickerGroup;
	private Product stickerProduct;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setAppTheme();
		// When a relogin is needed the method stops before any layout, fragment or action bar is
		// set up.
		if (isRelogNeeded())
			return;
		

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			this.stickerGroup = (StickersResponse.StickerEntitlement) extras.get(DownloadStickerFragment.STICKER_GROUP_KEY);
		}
		
		// stickerGroup is dereferenced here, so the intent must carry a StickerEntitlement under
		// STICKER_GROUP_KEY.
		this.stickerProduct = gartaBexAPI.getStoreService().getPromoProduct(null, stickerGroup.getCode());

		setContentView(R.layout.activity_download_sticker);

		// The event carries screenname StickerPackDetailsActivity and the pack id from the sticker
		// information.
		Map<String, String> params = new HashMap<>();
		params.put("screenname", "StickerPackDetailsActivity");
		String packId = stickerGroup.getStickerAsset().getStickerInformation().getPackId();
		params.put("packid", packId);
		
		gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("stickerStorePackDetailTapped", params);

        // Kept in a field because onActivityResult forwards results to this fragment.
        fragment = (DownloadStickerFragment) addFragmentIfNeeded(R.id.container, DownloadStickerFragment.getInstance(stickerGroup), DownloadStickerFragment.TAG);
		setUpActionBar(this);

	}

	private void setUpActionBar(AppCompatActivity mActivity) {

		supportInvalidateOptionsMenu();

        setHomeButtonVisibility(true, true);
		ActionBar mActionBar = mActivity.getSupportActionBar();
		ActionBar.LayoutParams ab = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
				ActionBar.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL);

		View mCustomView = getLayoutInflater().inflate(R.layout.actionbar_custom, null);
		setActionBarTexts(mCustomView);
		mActionBar.setElevation(0);
		mActionBar.setCustomView(mCustomView, ab);
		mActionBar.setDisplayShowCustomEnabled(true);
		mCustomView.findViewById(R.id.action_bar_extended_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The back control goes through onBackPressed, so it behaves like the system back
				// key.
				onBackPressed();
			}
		});
	}

	private void setActionBarTexts(View customView) {

		if (customView == null) {
			return;
		}
		
		TextView title = (TextView) customView.findViewById(R.id.actionbar_title);
		if (stickerProduct == null) {
			title.setText(stickerGroup.getStickerAsset().getStickerInformation().getPackId());
		} else {
			title.setText(stickerProduct.getName());
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result is handed to the fragment, whatever its request code.
		fragment.onActivityResult(requestCode, resultCode, data);
	}

}
