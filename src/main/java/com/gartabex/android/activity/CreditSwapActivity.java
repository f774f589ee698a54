/*
 * Shows the logged-in user's balance, their current non-sticker plans and a list of swap-type
 * products that can be bought with that balance. onCreate builds the three sections with
 * placeholders and registers the activity as a store and user listener; onDestroy removes both.
 * onResume starts a product load, and the result comes back through onProductsLoaded or
 * onProductsLoadingFailed. Tapping a product compares the balance with the price, then shows
 * either PurchaseConfirmationDialog or an insufficient-funds dialog. The confirmation's OK button
 * calls makeCreditSwap through CreditSwapInterface, and the purchase callbacks dismiss the
 * progress dialog and report the result. onFetchUserCompleted redraws all three sections from the
 * refreshed user, the cached product list and the two load flags.
 */
package com.gartabex.android.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gartabex.android.R;
import com.gartabex.android.fragment.ErrorDialogFragment;
import com.gartabex.android.fragment.GartaBexCustomDialogFragment;
import com.gartabex.android.interfaces.CreditSwapInterface;
import com.gartabex.android.util.DateUtil;
import com.gartabex.android.util.GeneralUtil;
import com.gartabex.android.util.UIUtils;
import com.gartabex.android.view.FontableTextView;
import com.gartabex.billing.Order;
import com.gartabex.billing.Product;
import com.gartabex.billing.StoreListener;
import com.gartabex.billing.StoreService;
import com.gartabex.data.Entitlement;
import com.gartabex.data.EntitlementTranslation;
import com.gartabex.data.User;
import com.gartabex.network.responses.EarningLedgerResponse;
import com.gartabex.network.responses.StickersResponse;
import com.gartabex.user.UserListener;
import com.gartabex.user.UserService;
import com.gartabex.util.CurrencyUtil;
import com.gartabex.util.Logger;
import com.gartabex.util.Util;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CreditSwapActivity extends BaseActivity
        implements StoreListener, UserListener, CreditSwapInterface {

    /**
     * Tag under which showErrorDialog adds its ErrorDialogFragment, and which it looks up so that
     * only one error dialog is shown at a time.
     */
    protected static final String FRAGMENT_TAG_ERROR = "com.gartabex.android.fragment.FRAGMENT_TAG_ERROR";
    protected static final String FRAGMENT_TAG_PROGRESS_ONLY = "com.gartabex.android.fragment.FRAGMENT_TAG_PROGRESS";

    private static final String TAG = "CreditSwapActivity";

    /**
     * Dialog ids passed to showFragmentDialog are resolved into dialogs by getDialogById;
     * onPositiveOrNeutralClicked switches on the same ids.
     */
    private static final int ID_DIALOG_INSUFFICIENT_FUNDS = 1337;
    private static final int ID_DIALOG_PROGRESS = 1338;

    // Fragment Dialog Tags
    private static final int ID_TAG_DIALOG_PURCHASE_SUCCESSFUL = 3;

    /**
     * Fallback text for the currency symbol in setupMyCredits, used when neither
     * java.util.Currency nor CurrencyUtil yields a symbol.
     */
    private static String globalCurrencyString = "";

    /**
     * Holds only the SWAP-type products from the last successful load. onProductsLoaded clears and
     * refills it. The failure callback and onFetchUserCompleted redraw from it without reloading.
     */
    private List<Product> creditSwapProducts = new ArrayList<>();
    private View actionBarCustomView;

    /**
     * True from the moment loadSwapCredits sends a request until either load callback runs.
     * onFetchUserCompleted checks it so a user refresh does not replace the loading spinner with
     * an older list.
     */
    private boolean isProductLoadOngoing = false;
    /**
     * Decides what setupCreditSwaps shows for an empty list: the retry layout when true, the empty
     * layout when false. Only a successful load resets it; loadSwapCredits does not, so it stays
     * true during a retry.
     */
    private boolean didProductLoadingFail = false;

    private TextView titleCreditSwapProducts;

    // credit swap title
    private TextView creditSwapTitleTextView;

    // user credits (my credits)
    private LinearLayout myCreditsContainer;

    // container for adding each entitlements
    private ViewGroup myPlansContainer;
    /**
     * The same view that onCreate passes to setupProductLoading through a second findViewById on
     * R.id.container_products.
     */
    private ViewGroup productsContainer;

    // Progress dialog
    private GartaBexCustomDialogFragment progressDialog;

    /**
     * Convenience launcher; it adds no extras, because the activity reads everything from
     * gartaBexAPI.
     */
    public static void startActivity(final Context context) {
        Intent intent = new Intent(context, CreditSwapActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credit_swap);

        // Must run first: setUpTitle, setUpListeners, setUserCredits and the setup methods below
        // all use the fields it fills, and they would throw NullPointerException before binding.
        bindUiElements();
        setActionBar();
        setUpTitle();
        setUpListeners();

        // Draws the credits section from the cached user; without a logged-in user it shows 0.00
        // and the fallback currency text.
        setUserCredits();

        // Puts a spinner in the product list until the first load finishes; onResume starts that
        // load and replaces the spinner again.
        setupProductLoading((ViewGroup) findViewById(R.id.container_products));

        // Asks the store for entitlement titles in the device locale; setupMyPlans reads them
        // later through getTranslationForSku.
        fetchTranslations();

        // Setup My Plans
        User user = gartaBexAPI.getUserService().getLoggedInUser();

        // Without a logged-in user, the plans container keeps whatever the layout inflated.
        if (user != null) {
            Collection<Entitlement> entitlements = user.getValidEntitlements();
            setupMyPlans(myPlansContainer, entitlements);
        }

        // Both registrations are undone in onDestroy; the store callbacks deliver product and
        // purchase results, and the user callbacks deliver refreshed user data.
        gartaBexAPI.getStoreService().addStoreListener(this);
        gartaBexAPI.getUserService().registerUserListener(this);

        // Asks for a fresh balance; the screen is redrawn when onFetchUserCompleted arrives.
        gartaBexAPI.getUserService().refreshUserBalance();

        // Analytics Logging
        Map<String, String> params = new HashMap<>();
        params.put("screenname", "CreditSwapActivity");
        gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("screenView", params);
    }

    /**
     * Requests translations only when both services exist and a user is logged in; otherwise it
     * does nothing.
     */
    private void fetchTranslations() {
        UserService userService = gartaBexAPI.getUserService();
        StoreService storeService = gartaBexAPI.getStoreService();

        if (storeService != null && userService != null) {
            if(userService.isLoggedIn()) {
                User user = userService.getLoggedInUser();
                // Sends all entitlements, not only the valid ones, together with the locale string
                // such as "en_US".
                storeService.translateUserEntitlements(user.getEntitlements(),
                        Locale.getDefault().toString());
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadSwapCredits();
    }

    /**
     * Shows the spinner, marks a load as running, then requests the products. The request is
     * asynchronous; its result arrives in onProductsLoaded or onProductsLoadingFailed.
     */
    private void loadSwapCredits() {
        setupProductLoading(productsContainer);

        isProductLoadOngoing = true;

        gartaBexAPI.getStoreService().getProducts("gartabex_mobile",
                                                  Util.getCountryCode(gartaBexAPI),
                                                  Util.getLanguage(gartaBexAPI.getUserService()),
                                                  GeneralUtil.getAppVersion(this),
                                                  101,
                                                  GeneralUtil.getAppNetworkId(this));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        gartaBexAPI.getStoreService().removeStoreListener(this);
        gartaBexAPI.getUserService().unRegisterUserListener(this);
    }

    private void bindUiElements() {
        creditSwapTitleTextView = (TextView) findViewById(R.id.credit_swap_title_textView);
        myCreditsContainer = (LinearLayout) findViewById(R.id.container_my_credit);
        titleCreditSwapProducts = (TextView) findViewById(R.id.textview_title_entitlement_products);
        myPlansContainer = (ViewGroup) findViewById(R.id.container_my_plans);
        productsContainer = (ViewGroup) findViewById(R.id.container_products);
    }

    /**
     * Fills the title format string with the app name.
     */
    private void setUpTitle() {
        String creditTitle = String.format(getString(R.string.credit_swap_title),
                getString(R.string.app_name));
        creditSwapTitleTextView.setText(creditTitle);
    }

    /**
     * Reads balance and currency from the cached user only; it triggers no network refresh.
     */
    private void setUserCredits() {
        double balance = 0;
        String currencyType = "";
        if (gartaBexAPI != null) {
            // The null check on gartaBexAPI guards against an API that is not available yet; a
            // logged-out user leaves the defaults of 0 and an empty currency.
            if (gartaBexAPI.getUserService().isLoggedIn()) {
                balance = gartaBexAPI.getUserService().getLoggedInUser().getBalance();
                currencyType = gartaBexAPI.getUserService().getLoggedInUser().getCurrencyType();
            }
        }
        setupMyCredits(myCreditsContainer, balance, currencyType, false);
    }

    /**
     * Wires the refresh and info buttons and hides the info buttons that have no action.
     */
    private void setUpListeners() {
        final ImageButton btnRefresh = (ImageButton) findViewById(R.id.refresh_balance);
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The rotation runs until onFetchUserCompleted cancels it and clears the button's
                // animation.
                final Animation animRotate = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate_animation);

                btnRefresh.startAnimation(animRotate);

                // Looked up at click time instead of being cached, because setupMyCredits inflates
                // a new balance view each time it redraws.
                final FontableTextView balanceValue = (FontableTextView) findViewById(R.id.credits_balance_value);

                if (balanceValue != null) {
                    balanceValue.setVisibility(View.GONE);
                }

                // Requests a balance refresh delayed by 1000 ms; the rebuilt credits view comes
                // back through onFetchUserCompleted.
                gartaBexAPI.getUserService().refreshUserBalanceDelayed(1000);
            }
        });

        final ImageButton infoBalance = (ImageButton) findViewById(R.id.info_credits_balance);

        // The ledger info button is shown and wired only when the remote config flag is on;
        // otherwise it is removed from the layout with GONE.
        if (gartaBexAPI.getFirebaseConfigService().isEarningLedgerEnabled()) {
            infoBalance.setVisibility(View.VISIBLE);
            infoBalance.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getApplicationContext(), EarningLedgerActivity.class);
                    startActivity(intent);
                }
            });
        } else {
            infoBalance.setVisibility(View.GONE);
        }

        // Hides the product-section info button; it gets no click listener.
        final ImageButton infoProduct = (ImageButton) findViewById(R.id.info_entitlement_products);

        // Set info button invisible
        infoProduct.setVisibility(View.GONE);

        final ImageButton infoMyPlans = (ImageButton) findViewById(R.id.info_entitlement_products);

        // Set info button invisible
        infoMyPlans.setVisibility(View.GONE);

        final ImageButton infoMyCredits = (ImageButton) findViewById(R.id.info_entitlement_my_plans);

        // Set info button invisible
        infoMyCredits.setVisibility(View.GONE);

    }

    /**
     * Initialize the action bar including the title and back button
     */
    private void setActionBar() {
        setHomeButtonVisibility(true, true);
        final ActionBar actionBar = getSupportActionBar();

        // The custom view wraps its content and sits at the right edge of the action bar, centred
        // vertically.
        final ActionBar.LayoutParams actionBarLayoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL);

        final LayoutInflater inflater = getLayoutInflater();

        // Initialize custom view with custom view layout
        actionBarCustomView = inflater.inflate(R.layout.actionbar_custom, null);

        setActionBarTexts(actionBarCustomView, getString(R.string.more_credit_swap));

        // Set custom view
        actionBar.setCustomView(actionBarCustomView, actionBarLayoutParams);
        // Without this flag the action bar ignores the custom view set just above.
        actionBar.setDisplayShowCustomEnabled(true);

        final View backView = actionBarCustomView.findViewById(R.id.action_bar_extended_back);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Goes back to the parent activity declared for this activity, then plays the
                // closing slide animations in place of the default transition.
                Intent upIntent = NavUtils.getParentActivityIntent(CreditSwapActivity.this);
                NavUtils.navigateUpTo(CreditSwapActivity.this, upIntent);
                overridePendingTransition(R.anim.slide_in_close, R.anim.slide_out_close);
            }
        });
    }

    /**
     * Finds the title TextView inside the inflated action bar view and sets its text.
     */
    private void setActionBarTexts(View actionBarCustomView, String actionBarTitle) {
        TextView titleTextView = (TextView) actionBarCustomView.findViewById(R.id.actionbar_title);
        titleTextView.setText(actionBarTitle);
    }

    /**
     * Add view of my credits in container
     */
    private void setupMyCredits(ViewGroup container, double balance, String currencyType, boolean showBalance) {

        // Remove all previous views
        try {
            // The exception is only printed, and the method goes on inflating into the container.
            container.removeAllViews();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // With attachToRoot set to true, inflate returns the container itself, so the lookups
        // below search the whole container; they find the right views only because the container
        // was just emptied.
        View myCredits = getLayoutInflater().inflate(R.layout.credits_my_balance, container, true);

        FontableTextView currencySymbol = (FontableTextView) myCredits.findViewById(R.id.credits_currency_symbol);
        FontableTextView balanceValue = (FontableTextView) myCredits.findViewById(R.id.credits_balance_value);

        //Setting balance
        balanceValue.setText(String.format("%.2f", balance));

        // Only true forces the value visible; false leaves the visibility from the layout or from
        // an earlier GONE. Every call in this class passes false.
        if (showBalance) {
            balanceValue.setVisibility(View.VISIBLE);
        }

        // Setting currency type
        String currencyTypeText = null;

        try {
            // Currency.getInstance throws for a null or unknown ISO code. The error is logged and
            // the text stays null, so the CurrencyUtil lookup runs next. For a known code such as
            // "USD", the symbol depends on the default locale.
            currencyTypeText = Currency.getInstance(currencyType).getSymbol();
        } catch (Exception e) {
            Logger.error(TAG, e);
        }

        if (TextUtils.isEmpty(currencyTypeText)) {
            // if empty or null then try to see with flag from sdk
            currencyTypeText = CurrencyUtil.getCurrencySymbolForCode(currencyType);
        }

        // if still empty then set with default, else setup currency symbol
        if (TextUtils.isEmpty(currencyTypeText))
            currencySymbol.setText(globalCurrencyString);
        else
            currencySymbol.setText(currencyTypeText);
    }

    private void setupProductLoading(ViewGroup container) {
        // Remove all previous views
        container.removeAllViews();

        // Inflate views (layout has progress)
        LayoutInflater layoutInflater = getLayoutInflater();
        layoutInflater.inflate(R.layout.progress_product_loading, container);
    }

    /**
     * Add view of user entitlement product
     *
     * @param container        element to add entitlement product in
     * @param entitlementItems data that contains Collection<Entitlement>
     */
    private void setupMyPlans(ViewGroup container, Collection<Entitlement> entitlementItems) {
        // Keeps one entitlement per SKU id, the first one met in iteration order. For example, two
        // entitlements with SKU "A" and one with "B" become two entries. The HashMap does not keep
        // insertion order, so the rows may not follow the input order.
        Map<String, Entitlement> coalescedMap = new HashMap<>();
        for(Entitlement entitlement: entitlementItems) {
            if(!coalescedMap.containsKey(entitlement.getSkuId())) {
                coalescedMap.put(entitlement.getSkuId(), entitlement);
            }
        }
        Collection<Entitlement> organizedEntitlementItems = coalescedMap.values();
        Iterator<Entitlement> iterEntitlement = organizedEntitlementItems.iterator();
        // Remove all previous views
        container.removeAllViews();

        // The empty check runs on the coalesced set before stickers are skipped. If every
        // entitlement is a sticker, no rows appear and the no-plans layout is shown after the loop.
        if (!iterEntitlement.hasNext()) {
            // Inflate views
            LayoutInflater layoutInflater = getLayoutInflater();
            layoutInflater.inflate(R.layout.entitlement_my_plans_no_plans, container, true);
        } else {
            while (iterEntitlement.hasNext()) {
                Entitlement entitlement = iterEntitlement.next();

                // Sticker entitlements are skipped here, so a non-empty collection can still
                // produce no rows; the check after the loop handles that case.
                if(gartaBexAPI.getStickerStoreService().isStickerProduct(entitlement)) {
                    // We don't show stickers in this view so don't bother with this entitlement
                    continue;
                }

                // Set it in place
                View v = getLayoutInflater().inflate(R.layout.entitlement_list_item, null);

                FontableTextView productName = (FontableTextView) v.findViewById(R.id.textview_product_name);
                FontableTextView productType = (FontableTextView) v.findViewById(R.id.textview_product_type);
                FontableTextView productExpiration = (FontableTextView) v.findViewById(R.id.textview_product_expiration_date);
                ImageButton entitlementDetailsButton = (ImageButton) v.findViewById(R.id.button_entitlement_details);

                // Looks up the translated title and description for this entitlement in the device
                // locale; null means they have not arrived yet.
                EntitlementTranslation translation =
                        gartaBexAPI.getStoreService().getTranslationForSku(entitlement,
                                Locale.getDefault().toString());
                if (translation != null) {
                    // Set name
                    productName.setText(translation.getEntitlementTitle());
                    productType.setText(translation.getEntitlementDescription());

                    // The expiry line is shown only for entitlements that have not expired. Every
                    // caller in this class passes valid entitlements only, so the GONE branch runs
                    // only if an entitlement expires between being selected and being drawn.
                    if (!entitlement.isExpired()) {
                        Logger.debug(TAG, "Sku ID = " + entitlement.getSkuId());
                        Logger.debug(TAG, "Sku Name = " + entitlement.getSkuName());

                        // Set date
                        String formattedExpirationDate = getResources().getString(R.string.expiration_date_prefix) + DateUtil.getLedgerTimestamp(this, entitlement.getExpirationDate());

                        Logger.debug(TAG, "Formatted Expiration Date = " + formattedExpirationDate);

                        productExpiration.setVisibility(View.VISIBLE);
                        productExpiration.setText(formattedExpirationDate);
                    } else {
                        productExpiration.setVisibility(View.GONE);
                    }

                    // Entitlement details button does nothing
                    entitlementDetailsButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });

                    // The row is added only after all its fields are set. Its layout params come
                    // from the container because it was inflated without a parent.
                    container.addView(v);

                    // Divide each entitlements
                    if (iterEntitlement.hasNext()) {
                        // Get resource from attr instead
                        int[] divider = {R.attr.seperator_entitlement};
                        // Apply the above style to the programmatically created view
                        TypedArray styledAttributes = obtainStyledAttributes(divider);
                        // The TypedArray is recycled once the divider is inflated, which returns
                        // it to the framework's pool.
                        int productDividerId = styledAttributes.getResourceId(0, R.layout.product_divider);

                        LayoutInflater layoutInflater = getLayoutInflater();
                        layoutInflater.inflate(productDividerId, container);

                        // Free resource
                        styledAttributes.recycle();
                    }
                } else {
                    // Inflate views (layout has progress)
                    LayoutInflater layoutInflater = getLayoutInflater();
                    // Without a translation, the row gets a spinner in front of it and keeps its
                    // layout's default texts until the list is redrawn.
                    layoutInflater.inflate(R.layout.progress_product_loading, container);

                    container.addView(v);

                    // Requests translations again for the whole input collection. This repeats
                    // once for each untranslated entitlement in the same pass.
                    gartaBexAPI.getStoreService().translateUserEntitlements(new ArrayList<>(entitlementItems),
                            Locale.getDefault().toString());
                }
            }
            // Runs when every coalesced entitlement was a sticker, so the empty-plans message
            // still appears.
            if (container.getChildCount() == 0) {
                LayoutInflater layoutInflater = getLayoutInflater();
                layoutInflater.inflate(R.layout.entitlement_my_plans_no_plans, container, true);
            }
        }
    }

    /**
     * Add list of available product (only shows CreditSwap products)
     */
    private void setupCreditSwaps(ViewGroup container, List<Product> products) {
        // Remove all previous views
        container.removeAllViews();

        // If no products then show none else add product views
        if (products.isEmpty()) {
            // An empty list means either a failed load, shown with a retry button, or a store with
            // no swap products, shown with the empty layout.
            if (didProductLoadingFail) {
                LayoutInflater layoutInflater = getLayoutInflater();
                // inflate with a parent attaches the layout and returns the container, so the
                // retry button is found by searching the whole container.
                View layout = layoutInflater.inflate(R.layout.products_unavailable, container);

                Button button = (Button) layout.findViewById(R.id.button_retry);
                if (button != null) {
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A retry shows the spinner again and issues a new request;
                            // didProductLoadingFail stays true until a load succeeds.
                            loadSwapCredits();
                        }
                    });
                }
            } else {
                // Inflate views
                LayoutInflater layoutInflater = getLayoutInflater();
                layoutInflater.inflate(R.layout.products_empty, container);
            }
        } else {
            for (int i = 0; i < products.size(); i++) {
                // Checked on every pass. If the user logs out, the method returns early and leaves
                // only the rows added so far, none on the first pass.
                User user = gartaBexAPI.getUserService().getLoggedInUser();
                if (user == null) {
                    Logger.debug(TAG, "Logged in user is null, which means that no one is logged in. Do not show anything");
                    return;
                }

                Product currentProduct = products.get(i);
                // Null entries and sticker products are skipped, so the list shows swap products
                // only.
                if (currentProduct == null ||
                        gartaBexAPI.getStickerStoreService().isStickerProduct(currentProduct)) {
                    // Skip sticker
                    continue;
                }

                // A product the user already owns gets the active button layout instead of the
                // available one.
                boolean isActive = user.hasProduct(currentProduct.getProductId());

                // Set it in place
                View productItem = getLayoutInflater().inflate(R.layout.product_list_item, null);

                ViewGroup productItemContainer = (ViewGroup) productItem.findViewById(R.id.container_product_item);
                FontableTextView productName = (FontableTextView) productItem.findViewById(R.id.textview_product_name);
                FontableTextView productDescription = (FontableTextView) productItem.findViewById(R.id.textview_product_description);
                ViewGroup productButtonContainer = (LinearLayout) getLayoutInflater().inflate(
                        isActive ? R.layout.product_active_button : R.layout.product_available_button,
                        null
                );
                FontableTextView bestValueTextView = (FontableTextView) productItem.findViewById(R.id.textview_best_value);
                Button productItemButton = (Button) productButtonContainer.findViewById(R.id.product_button);

                // Set values
                productName.setText(currentProduct.getName());
                productDescription.setText(currentProduct.getDescription());

                // The promo label is upper-cased in the default locale and each space becomes a
                // line break, e.g. "best value" becomes "BEST\nVALUE".
                if (currentProduct.getPromoStatus() != null) {
                    String promoText = currentProduct.getPromoStatus().toUpperCase().replace(' ', '\n');
                    bestValueTextView.setVisibility(View.VISIBLE);
                    bestValueTextView.setTextColor(getResources().getColor(R.color.entitlement_product_button_active_background_color));
                    bestValueTextView.setText(promoText);
                }

                // The price text comes from UIUtils; a click goes through makePurchase, which
                // checks the balance first.
                productItemButton.setText(UIUtils.getProductPrice(this, currentProduct));
                productItemButton.setOnClickListener(new ProductListClickListener(currentProduct));

                // Add button to container
                productItemContainer.addView(productButtonContainer);

                // Add product item list to the main container
                container.addView(productItem);

                // Divide each product
                if (i < products.size() - 1) {
                    // Get resource from attr instead
                    int[] divider = {R.attr.seperator_entitlement};
                    // Apply the above style to the programmatically created view
                    TypedArray styledAttributes = obtainStyledAttributes(divider);
                    int productDividerId = styledAttributes.getResourceId(0, R.layout.product_divider);

                    LayoutInflater layoutInflater = getLayoutInflater();
                    layoutInflater.inflate(productDividerId, container);

                    // Free resource
                    styledAttributes.recycle();
                }
            }
        }
    }

    /**
     * Reached from the confirmation dialog's OK button through CreditSwapInterface. It shows the
     * progress dialog, logs the analytics event, then asks the store for the swap; the outcome
     * arrives in onPurchaseSuccess or onPurchaseFailed.
     */
    @Override
    public void makeCreditSwap(final Product product) {

        // Show progress
        showFragmentDialog(ID_DIALOG_PROGRESS);

        // Analytics Logging
        Map<String, String> params = new HashMap<>();
        params.put("skuid", product.getExternalProductId());
        // The price and currency are logged as strings; the price uses BigDecimal.toString, so
        // scale is kept, e.g. "4.99".
        params.put("price", String.valueOf(product.getDisplayPrice()));
        params.put("currency", product.getCurrency());
        params.put("buttonstring", product.getName());
        params.put("producttype", product.getProductType().toString());
        params.put("recurring", String.valueOf(product.isRecurring()));
        params.put("screenname", "CreditSwap");
        gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("creditSwap", params);

        // User Checking
        if (gartaBexAPI.getUserService().getLoggedInUser() != null) {
            String requestingUserId = gartaBexAPI.getUserService().getLoggedInUser().getUserId();

            // The request carries the external product id, the requesting user's id and the
            // display price as text.
            gartaBexAPI.getStoreService().makeCreditSwapPurchase("gartabex_mobile",
                    product.getExternalProductId(),
                    requestingUserId, String.valueOf(product.getDisplayPrice()));
        }
    }

    /**
     * Builds the dialog for an id passed to showFragmentDialog; an unknown id yields null.
     */
    @Override
    protected GartaBexCustomDialogFragment getDialogById(int id) {
        GartaBexCustomDialogFragment dialogFragment;

        switch (id) {
            case ID_DIALOG_INSUFFICIENT_FUNDS:
                dialogFragment = GartaBexCustomDialogFragment.newInstance(
                        id,
                        getString(R.string.insufficient_funds_dialog_body),
                        getString(R.string.insufficient_funds_dialog_title),
                        getString(R.string.maybe_later_button),
                        getString(R.string.topup_positive_btn),
                        false);
                break;
            case ID_DIALOG_PROGRESS:
                // Kept in a field so that the purchase callbacks can dismiss this exact dialog
                // instance.
                progressDialog = GartaBexCustomDialogFragment.newInstance(ID_DIALOG_PROGRESS, "", false, true);
                dialogFragment = progressDialog;
                break;
            case ID_TAG_DIALOG_PURCHASE_SUCCESSFUL:
                dialogFragment = GartaBexCustomDialogFragment.newInstance(
                        ID_TAG_DIALOG_PURCHASE_SUCCESSFUL,
                        getString(R.string.message_purchase_success),
                        getString(R.string.title_purchase_success),
                        getString(R.string.btn_ok));
                break;
            default:
                dialogFragment = null;
        }

        return dialogFragment;
    }

    /**
     * Called from a product row's click listener; the confirmation dialog appears only when the
     * balance covers the price.
     */
    private void makePurchase(Product product) {
        // Check User Balance
        if (checkUserBalanceForProduct(product)) {
            showConfirmationDialog(product);
        } else {
            showFragmentDialog(ID_DIALOG_INSUFFICIENT_FUNDS);
        }
    }

    /**
     * Shows the confirmation under its own TAG through the support fragment manager.
     */
    private void showConfirmationDialog(Product product) {
        PurchaseConfirmationDialog purchaseConfirmationDialog = PurchaseConfirmationDialog.newInstance(product);

        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager != null) {
            purchaseConfirmationDialog.show(fragmentManager, PurchaseConfirmationDialog.TAG);
        }
    }

    /**
     * Check balance for the product user is trying to purchase
     *
     * @param product - product to check balance for
     * @return wether user has enough balance or not
     */
    private boolean checkUserBalanceForProduct(Product product) {
        // Compares the balance with the display price using BigDecimal.compareTo, which ignores
        // scale. For example, a balance of 10.0 and a price of 10.00 compare as equal, so the
        // purchase is allowed. With no logged-in user the balance counts as zero, so only a price
        // of zero or less passes.
        BigDecimal productPrice = product.getDisplayPrice();
        BigDecimal usersBalance = BigDecimal.ZERO;

        User currentUser = gartaBexAPI.getUserService().getLoggedInUser();

        if (currentUser != null) {
            double userBalance = currentUser.getBalance();
            // new BigDecimal(double) takes the exact binary value of the double, so a balance such
            // as 0.1 becomes a long expansion slightly above 0.1.
            usersBalance = new BigDecimal(userBalance);
        }

        return (usersBalance.compareTo(productPrice) >= 0);
    }

    /**
     * Clears both load flags, keeps only SWAP-type products and redraws the list. For example,
     * three products of which one is SWAP leave one entry in creditSwapProducts.
     */
    @Override
    public void onProductsLoaded(List<Product> products, int errorCode) {
        isProductLoadOngoing = false;
        didProductLoadingFail = false;

        Logger.debug(TAG, "onProductsLoaded " + products);

        creditSwapProducts.clear();

        for(Product product: products) {
            if(Product.ProductType.SWAP.equals(product.getProductType())) {
                creditSwapProducts.add(product);
            }
        }

        // Setup My Shop List
        if (gartaBexAPI.getUserService().getLoggedInUser() != null) {
            // Without a logged-in user the list is not redrawn, so the spinner from
            // loadSwapCredits stays in place.
            setupCreditSwaps(productsContainer, creditSwapProducts);
        }

        productsContainer.invalidate();
    }

    @Override
    public void onProductsLoadingFailed(int errorCode, int requestID) {
        // Records the failure and redraws, so the spinner is replaced with the retry layout.
        isProductLoadOngoing = false;
        didProductLoadingFail = true;
        // Redraws from the previous list. If an earlier load returned swap products, they stay on
        // screen and the retry layout appears only when that list is empty.
        setupCreditSwaps(productsContainer, creditSwapProducts);
    }

    /**
     * Callback method for product purchase success
     *
     * @param order         - The order details
     */
    @Override
    public void onPurchaseSuccess(Order order, int productListID) {
        //On purchase success, re-fetch user so that balance gets updated
        if (progressDialog != null) {
            // dismissAllowingStateLoss avoids the IllegalStateException a plain dismiss would
            // throw after the activity has saved its state.
            progressDialog.dismissAllowingStateLoss();
        }
        // Fetching the user again brings the new balance and plans; onFetchUserCompleted redraws
        // them.
        gartaBexAPI.getUserService().fetchUser(TAG);
        showFragmentDialog(ID_TAG_DIALOG_PURCHASE_SUCCESSFUL);
    }

    /**
     * Callback method for product purchase failure
     *
     * @param errorCode - The error code of the failure
     * @param order     - The order details
     */
    @Override
    public void onPurchaseFailed(int errorCode, Order order, int requestID) {

        if (progressDialog != null) {
            progressDialog.dismissAllowingStateLoss();
        }

        // The error dialog uses fixed strings; the error code and order are not shown.
        String purchaseErrorMessage = getString(R.string.message_purchase_error);
        showErrorDialog(getString(R.string.title_purchase_error), purchaseErrorMessage);
    }

    /**
     * Displays the {@link com.gartabex.android.fragment.ErrorDialogFragment}
     * with the given {@code title} and {@code message}.
     *
     * @param title   the title of the error dialog
     * @param message the message of the error dialog
     */
    protected void showErrorDialog(String title, String message) {
        // Show error dialog if one is not already shown
        ErrorDialogFragment errorDialogFragment;
        // Adds a new error dialog only if none is already shown under FRAGMENT_TAG_ERROR; later
        // errors are dropped while one is open.
        if (getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_ERROR) == null) {
            // Create an instance of the dialog fragment and show it
            DialogFragment dialog = ErrorDialogFragment.newInstance(title, message);
            errorDialogFragment = (ErrorDialogFragment) dialog;
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(errorDialogFragment, FRAGMENT_TAG_ERROR);
            // commitAllowingStateLoss lets the dialog be added even after the activity has saved
            // its state, at the cost of losing it if the state is restored.
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public void onPositiveOrNeutralClicked(GartaBexCustomDialogFragment dialog, int id) {
        // Only the insufficient-funds dialog has a positive action. It opens HomeActivity with
        // CLEAR_TOP and a navigation extra of 0, then finishes this screen. Every other id only
        // closes the dialog.
        switch (id) {
            case ID_DIALOG_INSUFFICIENT_FUNDS:
                //go to home activity
                Intent intent = new Intent(this, HomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("com.android.gartabex.NAVIGATE", 0);
                startActivity(intent);
                finish();
                break;
        }
        dialog.dismissAllowingStateLoss();
    }

    @Override
    public void onNegativeClicked(GartaBexCustomDialogFragment dialog, int id) {
        dialog.dismissAllowingStateLoss();
    }

    //region -- User Listener Methods
    @Override
    public void onUserBalanceUpdated() {
    }

    @Override
    public void onFetchUserCompleted(String source) {
        Logger.debug(TAG, "onFetchUserCompleted");
        // stop the refresh animation
        final ImageButton btnRefresh = (ImageButton) findViewById(R.id.refresh_balance);

        // Returns the rotation started by the refresh button, or null if no refresh is running.
        Animation animRotate = btnRefresh.getAnimation();

        if (animRotate != null) {
            animRotate.cancel();
            btnRefresh.setAnimation(null);
        }
        Logger.debug(TAG, "onFetchUserCompleted");
        final User currentUser = gartaBexAPI.getUserService().getLoggedInUser();
        if (currentUser != null) {
            // The three sections are rebuilt on the UI thread from the user read just above.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setupMyCredits(myCreditsContainer, currentUser.getBalance(), currentUser.getCurrencyType(), false);
                    setupMyPlans(myPlansContainer, currentUser.getValidEntitlements());
                    // This redraws from the last loaded list, unless a product load is still
                    // running, in which case the spinner stays.
                    if (!isProductLoadOngoing) {
                        setupCreditSwaps(productsContainer, creditSwapProducts);
                    }
                }
            });
        }
    }

    @Override
    public void onFetchUserFailed(String source) {
    }

    @Override
    public void onDeviceDeregistered() {

    }

    @Override
    public void onAvatarUploadSuccess(Object result) {
    }

    @Override
    public void onAvatarUploadFailed(int errorCode, Object data) {
    }

    @Override
    public void onUserDeviceUpdateComplete() {

    }

    @Override
    public void onUserDeviceUpdateFailed(int i) {
    }

    @Override
    public void onEntitlementUpdateFailed(int i) {
    }

    @Override
    public void onTranslationReceived() {
        // unused
    }
    //endregion

    @Override
    public void onLedgerUpdated(List<EarningLedgerResponse.BalanceLedger> balanceRecords) {

    }

    @Override
    public void onMatchableDeleted() { }

    @Override
    public void onErrorDeletingMatchable() { }

    @Override
    public void onPurchaseFreeStickerSuccess(StickersResponse.StickerEntitlement entitlement) {

    }

    @Override
    public void onPurchaseFreeStickerFailed(StickersResponse.StickerEntitlement entitlement) {

    }

    /**
     * Purchase Dialog Fragment
     */
    public static class PurchaseConfirmationDialog extends DialogFragment {
        /**
         * Tag used when the dialog is shown, and the key under which the fragment manager can find
         * it.
         */
        public static final String TAG = "PurchaseConfirmationDialog";
        private static final String BUNDLE_PRODUCT = "PRODUCT";

        /**
         * Target of the OK button. onCreate sets it from the parent fragment if that implements
         * CreditSwapInterface, otherwise from the activity.
         */
        private CreditSwapInterface parent;

        private Product product;

        static PurchaseConfirmationDialog newInstance(Product product) {
            PurchaseConfirmationDialog purchaseConfirmationDialog = new PurchaseConfirmationDialog();
            Bundle bundle = new Bundle();

            // The product is stored in the arguments so the dialog can restore it when the system
            // recreates it. The cast throws ClassCastException if the Product passed in does not
            // implement Serializable.
            bundle.putSerializable(BUNDLE_PRODUCT, (Serializable) product);
            purchaseConfirmationDialog.setArguments(bundle);

            return purchaseConfirmationDialog;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Bundle bundle = getArguments();

            if (bundle != null) {
                product = (Product) bundle.getSerializable(BUNDLE_PRODUCT);
            }

            // Product Checking
            if (this.product == null) {
                // A missing product dismisses the dialog, but onCreate goes on to resolve the
                // parent.
                dismissAllowingStateLoss();
            }

            // Listener Attaching
            if (getParentFragment() instanceof CreditSwapInterface) {
                parent = (CreditSwapInterface) getParentFragment();
            } else if (getActivity() instanceof CreditSwapInterface) {
                parent = (CreditSwapInterface) getActivity();
            } else {
                // Neither host implements CreditSwapInterface, so the dialog cannot deliver the
                // purchase and fails at once.
                throw new ClassCastException("Parent needs to implement interface.");
            }
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = new Dialog(getActivity());
            // The no-title feature has to be requested before setContentView; requesting it
            // afterwards makes the framework throw.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            dialog.setContentView(R.layout.fragment_dialog_confirm_credit_swap);

            TextView productName = (TextView) dialog.findViewById(R.id.product_title);
            TextView productPrice = (TextView) dialog.findViewById(R.id.product_price);
            TextView productDescription = (TextView) dialog.findViewById(R.id.product_description_textView);
            Button btnOk = (Button) dialog.findViewById(R.id.btn_ok);
            Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);

            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Hands the product to the host, which starts the swap, then closes the
                    // dialog.
                    parent.makeCreditSwap(product);
                    dismissAllowingStateLoss();
                }
            });

            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissAllowingStateLoss();
                }
            });

            // Set Product Description
            productDescription.setText(product.getDescription());

            // Assume product is not null
            productName.setText(product.getName());
            // Uses the same price formatting as the product row's button, so both show the same
            // text.
            productPrice.setText(UIUtils.getProductPrice(getContext(), product));

            // Set Product Details
            productDescription.setText(product.getDescription());

            return dialog;
        }
    }

    /**
     * Binds one product to each row's button; a click runs makePurchase on the outer activity.
     */
    private class ProductListClickListener implements View.OnClickListener {

        private final Product product;

        public ProductListClickListener(final Product product) {
            this.product = product;
        }

        @Override
        public void onClick(final View view) {
            makePurchase(product);
        }
    }
}
