/*
 * Hosts StoreFragment and decides, from intent extras on first creation only, how it is built. A
 * STORE_INT_NAVIGATE page takes precedence and builds the fragment with refresh and
 * dismiss-notification flags; otherwise a PURCHASE_INMEDIATELY sku builds it for an immediate
 * purchase. Activity results with request code 100 are passed to that fragment, and the home
 * button closes the screen.
 */
package com.gartabex.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.gartabex.android.R;
import com.gartabex.android.fragment.StoreFragment;
import com.gartabex.android.util.GeneralUtil;
import com.gartabex.util.Logger;

public class StoreActivity extends BaseStoreActivity {

    public static final String STORE_INT_NAVIGATE = "com.android.gartabex.store.NAVIGATE";

    public static final String STORE_SUBSCRIBE = "1";

    public static final String STORE_BUY = "0";

    public static final String SHOULD_REFRESH = "com.android.gartabex.store.REFRESH";

    public static final String PURCHASE_INMEDIATELY = "com.android.gartabex.store.PURCHASE_INMEDIATELY";

    public static final String DISMISS_NOTIFICATION = "com.android.gartabex.store.DISMISS_NOTIFICATION";

    private Fragment storeFragment;

    /**
     * Builds the intent with the refresh flag and page, so onCreate takes the navigate branch.
     */
    public static void startActivity(Context context, boolean shouldRefreshOnExit, String page) {
        Intent intent = new Intent(context, StoreActivity.class);

        intent.putExtra(SHOULD_REFRESH, shouldRefreshOnExit);
        intent.putExtra(STORE_INT_NAVIGATE, page);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before the layout is inflated so the views pick it up.
        setAppTheme();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store);
        // Both branches require savedInstanceState to be null, so a recreated activity adds no new
        // fragment and storeFragment stays null.
        if (getIntent().getExtras() != null && getIntent().getExtras().getString
                (STORE_INT_NAVIGATE) != null && savedInstanceState == null) {
            // Refresh defaults to true when the extra is absent; dismiss-notification defaults to
            // false.
            boolean refresh = true;
            if (getIntent().hasExtra(SHOULD_REFRESH)) {
                refresh = getIntent().getBooleanExtra(SHOULD_REFRESH, true);
            }
            storeFragment = StoreFragment.getInstance(getIntent().getExtras().getString
                    (STORE_INT_NAVIGATE), refresh, getIntent().getExtras().getBoolean
                    (DISMISS_NOTIFICATION, false));
            addFragmentIfNeeded(R.id.root_view, storeFragment, "StoreFragment");
        } else if (getIntent().getExtras() != null && getIntent().getExtras().containsKey
                (StoreActivity.PURCHASE_INMEDIATELY) && savedInstanceState == null) {
            /*immediate purchase request*/
            String skuIdImediatelyPurchase = getIntent().getExtras().getString(StoreActivity
                    .PURCHASE_INMEDIATELY);
            Logger.debug("StoreActivity", "skuIdImediatelyPurchase " + skuIdImediatelyPurchase);
            // Chosen only when no navigate page is given; the fragment is built from the sku.
            storeFragment = StoreFragment.getInstance(skuIdImediatelyPurchase, true);
            addFragmentIfNeeded(R.id.root_view, storeFragment, "StoreFragment");
        } else {
            // Reached when neither extra is present or the activity is being recreated.
            Logger.debug("StoreActivity", "why are you doing this to me");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug("StoreActivity", "requestCode " +
                requestCode + " resultCode " + resultCode + " data " +
                GeneralUtil.showIntentData(data));
        // Only request code 100 goes to the fragment, and only when this instance built it; every
        // result still reaches super afterwards.
        if (100 == requestCode && storeFragment != null) {
            storeFragment.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up button closes the store instead of navigating to a parent activity.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
