/*
 * Shows the logged-in user's balance in a header and a paged list of ledger entries. onCreate
 * binds the views, builds the action bar, draws the current balance and wires an
 * EarningLedgerAdapter into the RecyclerView. It then registers the activity as a UserListener and
 * asks the user service for the first ledger batch and a fresh balance. Results come back through
 * onLedgerUpdated and onUserBalanceUpdated; each non-null batch is appended to the adapter and
 * re-arms a scroll listener that requests more entries near the end of the list. isAlreadyFetching
 * keeps that listener from sending a second request while one is pending, and isFullyFetched stops
 * paging once a null batch arrives.
 */
package com.gartabex.android.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gartabex.android.R;
import com.gartabex.android.adapter.EarningLedgerAdapter;
import com.gartabex.network.responses.EarningLedgerResponse;
import com.gartabex.user.UserListener;
import com.gartabex.util.Logger;

import java.util.Currency;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This activity shows the earning ledger to the user
 */

public class EarningLedgerActivity extends BaseActivity implements UserListener {

    private static final String TAG = "LedgerEarningActivity";
    private TextView balanceTextView;
    private LinearLayout gradientLayout;
    private ImageView emptyCallLogImageView;
    private View actionBarCustomView;
    private RecyclerView recyclerView;
    private EarningLedgerAdapter ledgerAdapter;
    private LinearLayoutManager layoutManager;
    /**
     * Becomes true once onLedgerUpdated receives null, and from then on the scroll listener
     * requests no further entries.
     */
    private boolean isFullyFetched = false;
    /**
     * Set with compareAndSet before the scroll listener sends a request and cleared when a batch
     * arrives, so repeated onScrolled calls while waiting send only one request.
     */
    private AtomicBoolean isAlreadyFetching = new AtomicBoolean(false);

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_ledger_earning);

        this.bindUiElements();
        this.setActionBar();
        this.setUserBalance();
        this.setUpRecyclerView();

        // The adapter must exist before these calls because getEarningLedger is given its item
        // count, the same value the scroll listener passes for each further batch; the
        // registration here is undone in onDestroy.
        gartaBexAPI.getUserService().registerUserListener(this);
        gartaBexAPI.getUserService().getEarningLedger(ledgerAdapter.getItemCount());
        gartaBexAPI.getUserService().refreshUserBalance();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the listener registration made in onCreate, so this instance is no longer
        // registered with the user service once it is destroyed.
        gartaBexAPI.getUserService().unRegisterUserListener(this);
    }

    private void bindUiElements() {
        this.balanceTextView = (TextView) this.findViewById(R.id.credits_textView);
        this.recyclerView = (RecyclerView) this.findViewById(R.id.ledger_recyclerView);
    }

    private void setActionBar() {
        setHomeButtonVisibility(true, true);
        final ActionBar actionBar = getSupportActionBar();
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        // Inflated with a null parent, so the ActionBar.LayoutParams passed to setCustomView
        // decide its size and its right-aligned, vertically centred placement.
        actionBarCustomView = getLayoutInflater().inflate(R.layout.actionbar_custom, null);
        setActionBarTexts(actionBarCustomView, getString(R.string.credit_ledger_title));
        actionBar.setCustomView(actionBarCustomView, layoutParams);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBarCustomView.findViewById(R.id.action_bar_extended_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back arrow in the custom view navigates to the parent activity declared for
                // this one, then plays the closing slide animation.
                Intent upIntent = NavUtils.getParentActivityIntent(EarningLedgerActivity.this);
                NavUtils.navigateUpTo(EarningLedgerActivity.this, upIntent);
                overridePendingTransition(R.anim.slide_in_close, R.anim.slide_out_close);
            }
        });
    }

    private void setActionBarTexts(final View actionbarView, final String title) {
        ((TextView) actionbarView.findViewById(R.id.actionbar_title)).setText(title);
    }

    /**
     * Sets the user current credits on the view.
     */
    private void setUserBalance() {
        // Without a user service or a logged-in user, the header falls back to 0.00 with no
        // currency sign.
        if (this.gartaBexAPI.getUserService() != null && this.gartaBexAPI.getUserService().getLoggedInUser() != null) {
            double userBalance = this.gartaBexAPI.getUserService().getLoggedInUser().getBalance();

            // Balances of one unit or more are shown with two decimals after the currency symbol,
            // e.g. 12.5 becomes the symbol followed by 12.50; smaller balances are shown as whole
            // cents.
            if (userBalance >= 1.0) {
                // Show Balance in $0.00
                String currencyType = this.gartaBexAPI.getUserService().getLoggedInUser().getCurrencyType();
                String balanceText = String.format("%.2f", userBalance);

                String currencySymbol = null;
                try {
                    // Currency.getInstance throws for a null or unknown ISO code; the error is
                    // logged, and because nothing is set while the symbol is null, the text view
                    // keeps what it showed before.
                    currencySymbol = Currency.getInstance(currencyType).getSymbol();
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }

                if (null != currencySymbol) {
                    this.balanceTextView.setText(currencySymbol.concat(balanceText));
                }
            } else {
                // Show Balance in cents
                String balanceText = String.format("%.0f", (userBalance * 100));

                // %.0f rounds the cent amount to a whole number, e.g. 0.456 gives 45.6, which is
                // shown as 46 followed by the cent sign.
                this.balanceTextView.setText(String.valueOf(balanceText).concat("\u00a2"));
            }
        } else {
            //$0.00
            String balanceText = String.format("%.2f", 0.0);
            this.balanceTextView.setText(balanceText);
        }
    }

    private void setUpRecyclerView() {
        // A vertical, non-reversed layout kept in a field because the scroll listener asks it for
        // the last completely visible row.
        this.layoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false);
        this.recyclerView.setLayoutManager(this.layoutManager);
        this.ledgerAdapter = new EarningLedgerAdapter(this, this.getLayoutInflater());
        this.recyclerView.setAdapter(this.ledgerAdapter);
    }

    /**
     * Called from onLedgerUpdated each time the adapter is empty. It looks up the empty-state
     * views and points the start-earning button at HomeActivity. When the isNativeFlavor boolean
     * resource is true, it also paints a vertical gradient behind them.
     */
    private void setEmptyScreens() {
        emptyCallLogImageView = (ImageView) this.findViewById(R.id.empty_call_history_list_imageView);
        this.findViewById(R.id.empty_screen_start_earning).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent goToKnowMore = new Intent(EarningLedgerActivity.this, HomeActivity.class);
                // Opens HomeActivity with NAVIGATE set to 0; with CLEAR_TOP, if a HomeActivity is
                // already in the task, the activities above it are closed instead of a new one
                // being stacked.
                goToKnowMore.putExtra("com.android.gartabex.NAVIGATE", 0);
                goToKnowMore.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                startActivity(goToKnowMore);
                overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
            }
        });

        this.gradientLayout = (LinearLayout) this.findViewById(R.id.gradient_layout);

        if (getResources().getBoolean(R.bool.isNativeFlavor)) {
            ShapeDrawable.ShaderFactory shaderFactory = null;
            int orientation = this.getResources().getConfiguration().orientation;

            // The shader factory is chosen once, from the orientation at the time this runs.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                shaderFactory = new ShapeDrawable.ShaderFactory() {

                    @Override
                    public Shader resize(int width, int height) {
                        // resize receives the drawable's size, so the gradient runs from y 0 to y
                        // height. The first colour has a zero alpha byte, so in landscape it fades
                        // in over the top half and stays solid in the bottom half.
                        LinearGradient lg = new LinearGradient(
                                0,
                                0,
                                0,
                                height,
                                new int[]{
                                        Color.parseColor("#000D47A1"),
                                        Color.parseColor("#0D47A1"),
                                        Color.parseColor("#0D47A1")

                                },
                                new float[]{0, 0.5f, 1},
                                Shader.TileMode.REPEAT);
                        return lg;
                    }
                };
            } else {
                shaderFactory = new ShapeDrawable.ShaderFactory() {

                    @Override
                    public Shader resize(int width, int height) {
                        // In portrait the top third stays transparent, the colour ramps in between
                        // 0.33 and 0.66 of the height, and the bottom third is solid.
                        LinearGradient lg = new LinearGradient(
                                0,
                                0,
                                0,
                                height,
                                new int[]{
                                        Color.parseColor("#000D47A1"),
                                        Color.parseColor("#000D47A1"),
                                        Color.parseColor("#0D47A1"),
                                        Color.parseColor("#0D47A1")
                                },
                                new float[]{0, 0.33f, 0.66f, 1},
                                Shader.TileMode.REPEAT);
                        return lg;
                    }
                };
            }
            // A PaintDrawable with a RectShape calls the shader factory again whenever its bounds
            // change, so the gradient follows the layout's height.
            PaintDrawable paint = new PaintDrawable();
            paint.setShape(new RectShape());
            paint.setShaderFactory(shaderFactory);

            gradientLayout.setBackground(paint);
        }

        if (this.emptyCallLogImageView != null) {
            this.emptyCallLogImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_empty_calls));
        }
    }

    @Override
    public void onFetchUserCompleted(String authToken) {
        // do nothing
    }

    @Override
    public void onFetchUserFailed(String error) {
        // do nothing
    }

    @Override
    public void onDeviceDeregistered() {
        // do nothing
    }

    @Override
    public void onUserBalanceUpdated() {
        // Redraws the header from the user service's current balance using the same rules as in
        // onCreate.
        this.setUserBalance();

    }

    @Override
    public void onLedgerUpdated(List<EarningLedgerResponse.BalanceLedger> ledgers) {
        Logger.debug(TAG, "onLedgerUpdated " + ledgers);

        // Any batch, including a null one, ends the pending request, so the scroll listener may
        // fetch again.
        isAlreadyFetching.set(false);

        // The listener is removed first and re-added only for a non-null batch. This keeps it
        // attached at most once and stops paging for good after a null batch.
        this.recyclerView.removeOnScrollListener(onScrollListener);

        if (null != ledgers) {
            this.ledgerAdapter.addLedgers(ledgers);
            this.recyclerView.addOnScrollListener(onScrollListener);
        } else {
            isFullyFetched = true;
        }

        // An empty adapter, whether the first batch was empty or null, hides the list and sets up
        // the empty-state screen; otherwise the list is shown.
        if (this.ledgerAdapter.getItemCount() == 0) {
            this.setEmptyScreens();

            this.recyclerView.setVisibility(View.GONE);

        } else {
            this.recyclerView.setVisibility(View.VISIBLE);
        }
    }

    private RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // Yields RecyclerView.NO_POSITION (-1) when no row is fully visible.
            int lastPosition = EarningLedgerActivity.this.layoutManager.findLastCompletelyVisibleItemPosition();

            Logger.debug(TAG, "onscrolled isFullyFetched " + isFullyFetched);

            // Fetches when fewer than five rows lie past the last fully visible one. With 20 rows
            // loaded, position 15 gives 20 > 20 and waits, while position 16 gives 21 > 20 and
            // calls getEarningLedger(20).
            if (lastPosition + 5 > EarningLedgerActivity.this.ledgerAdapter.getItemCount() && !isFullyFetched) {
                // Only the first qualifying scroll event sends a request until onLedgerUpdated
                // clears the flag.
                if (isAlreadyFetching.compareAndSet(false, true)) {
                    Logger.debug(TAG, "onscrolled requesting more pages.");
                    gartaBexAPI.getUserService().getEarningLedger(EarningLedgerActivity.this.ledgerAdapter.getItemCount());

                }
            }
        }
    };

    @Override
    public void onMatchableDeleted() {
        // do nothing
    }

    @Override
    public void onErrorDeletingMatchable() {
        // do nothing
    }

    @Override
    public void onUserDeviceUpdateComplete() {
        // do nothing
    }

    @Override
    public void onUserDeviceUpdateFailed(int failureType) {
        // do nothing
    }

    @Override
    public void onAvatarUploadFailed(int requestId, Object tag) {
        // do nothing
    }

    @Override
    public void onAvatarUploadSuccess(Object tag) {
        // do nothing
    }
}
