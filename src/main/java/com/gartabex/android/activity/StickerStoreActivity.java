/*
 * Store screen that hosts the stickers fragment and holds the user's sticker entitlement for it.
 * The entitlement comes from saved state or from the sticker store service: getStickers starts a
 * request when none is held and returns what it has, and the result later arrives through
 * stickerStoreListener, which stores it and pushes it to the fragment. Both service listeners are
 * registered in onResume and removed in onPause, so results only reach this activity while it is
 * resumed. The general store callbacks do nothing here beyond one log line.
 */
package com.gartabex.android.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.gartabex.android.R;
import com.gartabex.android.fragment.MyStickersFragment;
import com.gartabex.billing.Order;
import com.gartabex.billing.Product;
import com.gartabex.billing.StickerStoreListener;
import com.gartabex.billing.StoreListener;
import com.gartabex.network.responses.StickersResponse;
import com.gartabex.util.Logger;

import java.util.List;

public class StickerStoreActivity extends BaseStoreActivity implements StoreListener {

    private static final String TAG = "StickerStoreActivity";

    public static final int MAKE_STICKER_PURCHASE = 1338;

    private MyStickersFragment myStickersFragment;

    /**
     * Null until a load finishes or saved state brings it back; saved in onSaveInstanceState.
     */
    private StickersResponse.StickersEntitlement stickers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAppTheme();
        setContentView(R.layout.activity_sticker_store);

        // A restored entitlement lets getStickers return it without asking the service again.
        if (savedInstanceState != null && savedInstanceState.getSerializable("stickers") != null) {
            stickers = (StickersResponse.StickersEntitlement) savedInstanceState
                    .getSerializable("stickers");
        }

        // The returned fragment is kept so stickerStoreListener can hand it loaded stickers.
        myStickersFragment = (MyStickersFragment) addFragmentIfNeeded(R.id.sticker_root_layout,
                MyStickersFragment.getInstance(),
                MyStickersFragment.TAG);
        setUpActionBar(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        gartaBexAPI.getStoreService().addStoreListener(this);
        // Registered only while resumed, so a sticker load that ends while paused does not reach
        // this listener.
        gartaBexAPI.getStickerStoreService().registerListener(stickerStoreListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        gartaBexAPI.getStoreService().removeStoreListener(this);
        gartaBexAPI.getStickerStoreService().removeListener();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // May store null when nothing was loaded; onCreate then skips the restore.
        outState.putSerializable("stickers", stickers);
    }

    /**
     * Setups the actionbar.
     *
     * @param activity The activity in which the actionbar is going to be set.
     */
    private void setUpActionBar(AppCompatActivity activity) {
        supportInvalidateOptionsMenu();
        ((BaseActivity) activity).setHomeButtonVisibility(true, true);
        ActionBar ab = activity.getSupportActionBar();
        // The custom title view is wrapped to its content and placed at the right, vertically
        // centred.
        ActionBar.LayoutParams display = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.WRAP_CONTENT,
                Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        View actionBarContainer = getLayoutInflater().inflate(R.layout.actionbar_custom, null);
        setActionBarTexts(actionBarContainer);
        ab.setCustomView(actionBarContainer, display);
        ab.setDisplayShowCustomEnabled(true);
        // Elevation 0 removes the action bar shadow.
        ab.setElevation(0);
        // The custom back control behaves like the system back button.
        actionBarContainer.findViewById(R.id.action_bar_extended_back)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
    }

    private void setActionBarTexts(View actionBarContainer) {
        if (actionBarContainer == null) {
            return;
        }

        TextView textView = (TextView) actionBarContainer.findViewById(R.id.actionbar_title);
        textView.setText(getResources().getString(R.string.get_stickers));
    }

    /**
     * Returns the loaded stickers, requesting them from the service when none are loaded yet.
     *
     * @return stickers from user
     */
    public StickersResponse.StickersEntitlement getStickers() {
        // On the first call this returns null while the request runs; callers get the stickers
        // later through onStickerLoaded, and every call made while still null starts another
        // request.
        if (stickers == null) {
            gartaBexAPI.getStickerStoreService().getStickers();
        }
        return stickers;
    }

    /**
     * Keeps the loaded stickers and passes them on to the stickers fragment.
     */
    private StickerStoreListener stickerStoreListener = new StickerStoreListener() {
        @Override
        public void onStickerLoaded(StickersResponse.StickersEntitlement stickers) {
            Logger.debug(TAG, "onStickerLoaded");
            StickerStoreActivity.this.stickers = stickers;
            // myStickersFragment is set in onCreate, before onResume registers this listener, so
            // it is present here.
            myStickersFragment.onStickersLoaded(StickerStoreActivity.this.stickers);
        }
    };

    /**
     * Store events are not used by this screen; the callbacks exist only to satisfy StoreListener.
     */
    @Override
    public void onProductsLoaded(List<Product> products, int purchaseType) {
        Logger.debug(TAG, "onProductsLoaded");
    }

    @Override
    public void onProductsLoadingFailed(int errorCode, int purchaseType) {
    }

    @Override
    public void onPurchaseSuccess(Order order, int purchaseType) {
    }

    @Override
    public void onPurchaseFailed(int errorCode, Order order, int purchaseType) {
    }

    @Override
    public void onPurchaseFreeStickerSuccess(StickersResponse.StickerEntitlement sticker) {
    }

    @Override
    public void onPurchaseFreeStickerFailed(StickersResponse.StickerEntitlement sticker) {
    }

    @Override
    public void onTranslationReceived() {
    }

    @Override
    public void onEntitlementUpdateFailed(int errorCode) {
    }
}
