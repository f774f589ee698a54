/*
 * Shows the logged-in user's balance, two store product lists (credit packs and non-consumable
 * subscriptions) and the user's current plans, and starts purchases from those lists. A product
 * request begins in initiateProductLoading. The store answers through onProductsLoaded or
 * onProductsLoadingFailed, which split the result into creditPacks and subscriptions and rebuild
 * each container through the setup methods. onFetchUserCompleted rebuilds all of them from the
 * fresh user. Purchases go through makePurchase with request code FRAGMENT_ID_DETAILS, and the
 * store callbacks report the outcome with dialogs built in onCreateDialog. The fragment must be
 * attached under a StoreColorInterface parent, and the listeners added in onCreate stay registered
 * until onDestroy.
 */
package com.gartabex.android.fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.NestedScrollView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.annimon.stream.Optional;
import com.gartabex.ads.EarningServiceListener;
import com.gartabex.android.R;
import com.gartabex.android.activity.EarningLedgerActivity;
import com.gartabex.android.earning.EarningCookieImpl;
import com.gartabex.android.interfaces.StoreColorInterface;
import com.gartabex.android.util.DateUtil;
import com.gartabex.android.util.GeneralUtil;
import com.gartabex.android.util.MvnoUtil;
import com.gartabex.android.view.FontableTextView;
import com.gartabex.billing.Order;
import com.gartabex.billing.Product;
import com.gartabex.billing.StoreListener;
import com.gartabex.billing.impl.ProductImpl;
import com.gartabex.data.Balance;
import com.gartabex.data.Entitlement;
import com.gartabex.data.EntitlementTranslation;
import com.gartabex.data.User;
import com.gartabex.network.responses.EarningLedgerResponse;
import com.gartabex.network.responses.StickersResponse;
import com.gartabex.user.UserListener;
import com.gartabex.util.CurrencyUtil;
import com.gartabex.util.Logger;
import com.gartabex.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A fragment that displays products and credit data.
 *
 */
public class CreditsFragment extends BaseFragment implements StoreListener, UserListener {
    /**
     * Log tag used by every Logger call in this class.
     */
    public static final String TAG = "CreditsFragment";
    /**
     * This dialog appears when no appropriate Google account is detected on a device.
     */
    private static final int NO_GOOGLE_ACCOUNT_DIALOG_ID = 8331;
    /**
     * Fragment-manager tag for the no-account dialog; onPurchaseFailed looks for it in both the
     * parent and the child fragment manager before showing it, so the dialog isn't shown twice.
     */
    private static final String TAG_DIALOG_NO_GOOGLE_ACCOUNT = "com.gartabex.android.fragment.TAG_DIALOG_NO_GOOGLE_ACCOUNT";
    /**
     * Used both as the request code for store purchases, which onActivityResult matches before
     * handing the result to the store service, and as the dialog id of the manage-subscriptions
     * dialog opened from a plan's details button.
     */
    private static final int FRAGMENT_ID_DETAILS = 100;
    private static final String FRAGMENT_TAG_DETAILS = "com.gartabex.android.fragment.FRAGMENT_TAG_DETAILS";
    /**
     * Each ID_* dialog constant pairs with the TAG_* string next to it: onCreateDialog builds a
     * dialog from the tag and passes the id in, and for most of them onPositiveOrNeutralClicked
     * maps the id back to the tag to dismiss the dialog.
     */
    private static final int ID_DIALOG_MY_BALANCE_INFO = 1;
    /**
     * Package.toString() adds a "package " prefix, so this tag reads "package
     * com.gartabex.android.fragmentTAG_DIALOG_MY_BALANCE_INFO". The tags only need to differ from
     * each other.
     */
    private static final String TAG_DIALOG_MY_BALANCE_INFO = CreditsFragment.class.getPackage() + "TAG_DIALOG_MY_BALANCE_INFO";
    private static final int ID_TAG_DIALOG_PRODUCTS_INFO = 2;
    private static final String TAG_DIALOG_PRODUCTS_INFO = CreditsFragment.class.getPackage() + "TAG_DIALOG_PRODUCTS_INFO";
    private static final int ID_TAG_DIALOG_PURCHASE_SUCCESSFUL = 3;
    private static final String TAG_DIALOG_PURCHASE_SUCCESSFUL = CreditsFragment.class.getPackage() + "TAG_DIALOG_PURCHASE_SUCCESSFUL";
    /**
     * Protected, unlike the other dialog constants; the earning listener at the end of the class
     * shows these two dialogs when a video can't be shown.
     */
    protected static final int ID_DIALOG_EARNING_NO_INVENTORY = 4;
    protected static final String TAG_DIALOG_EARNING_NO_INVENTORY = CreditsFragment.class.getPackage() + "TAG_DIALOG_EARNING_NO_INVENTORY";
    protected static final int ID_DIALOG_EARNING_ERROR = 5;
    protected static final String TAG_DIALOG_EARNING_ERROR = CreditsFragment.class.getPackage() + "TAG_DIALOG_EARNING_ERROR";
    private static final int ID_DIALOG_MY_PLANS_INFO = 6;
    private static final String TAG_DIALOG_MY_PLANS_INFO = CreditsFragment.class.getPackage() + "TAG_DIALOG_MY_PLANS_INFO";
    private static final int ID_TAG_DIALOG_PLANS_INFO = 7;
    private static final String TAG_DIALOG_PLANS_INFO = CreditsFragment.class.getPackage() + "TAG_DIALOG_PLANS_INFO";

    /**
     * Receives action-bar colour changes from the scroll listener; set in onAttach from the parent
     * fragment or, failing that, from the activity.
     */
    private StoreColorInterface parent;
    /**
     * The four containers are found in onCreateView and are emptied and refilled by the setup
     * methods; they stay null until onCreateView runs, even though store and user callbacks can
     * arrive earlier.
     */
    private ViewGroup myCreditsContainer;
    private ViewGroup creditProductsContainer;
    private ViewGroup myPlansContainer;
    private ViewGroup productsContainer;
    /**
     * The two section layouts that the scroll listener tests for visibility;
     * entitlementLinearLayout's Y offset is also the target when setupEntitlementProducts scrolls
     * to the subscriptions.
     */
    private LinearLayout creditsLinearLayout;
    private LinearLayout entitlementLinearLayout;
    private NestedScrollView scrollView;

    /**
     * The full product list from the last successful load; onCreateView treats an empty list with
     * no load running as not loaded yet and starts a request.
     */
    @NonNull
    private List<Product> productList = new ArrayList<>();
    /**
     * Consumable products that carry at least one CREDIT balance feature, rebuilt on each
     * successful load.
     */
    @NonNull
    private List<Product> creditPacks = new ArrayList<>();
    /**
     * Non-consumable products from the last load, shown in the subscription section.
     */
    @NonNull
    private List<Product> subscriptions = new ArrayList<>();
    /**
     * True from initiateProductLoading until either store callback arrives; it stops onCreateView
     * from starting a second request while one is running.
     */
    private boolean isProductLoadOngoing = false;
    /**
     * Set by a failed load and cleared by a successful one; when a list is empty, the setup
     * methods use it to choose the retry layout over the plain empty layout.
     */
    private boolean didProductLoadingFail = false;
    /**
     * if the sku id exist in this var, then we directly purchase that sku.
     */
    @Nullable
    private String skuIdForPurchase = null;
    /**
     * Guards the deferred purchase in onProductsLoaded, so a later product load (for example after
     * a retry) doesn't buy the same sku again.
     */
    private boolean productAlreadyPurchased = false;

    /**
     * True when the NAVIGATE argument is "1". The credit list then arms setupViewPreDrawListener,
     * and setupEntitlementProducts scrolls down to the subscription section once readyToScroll is
     * set, clearing this flag.
     */
    private boolean navigateToSubscribe = false;

    /**
     * Set by the pre-draw listener when a view added under navigateToSubscribe is about to be
     * drawn; the scroll to subscriptions waits for it so that entitlementLinearLayout has a
     * laid-out position.
     */
    private boolean readyToScroll = false;


    /**
     * Packs the four options into the arguments bundle under the store keys that onCreate and
     * initiateProductLoading read. navigate turns on the jump to subscriptions only when it is
     * "1"; a null navigate reads back as the default "0". purchaseImmediately is a sku id that is
     * bought as soon as the product can be found.
     */
    public static CreditsFragment newInstance(boolean refresh, boolean dismissNotification, final String navigate, final String purchaseImmediately) {
        final CreditsFragment creditsFragment = new CreditsFragment();
        final Bundle arguments = new Bundle();
        arguments.putString("com.android.gartabex.store.NAVIGATE", navigate);
        arguments.putBoolean("com.android.gartabex.store.REFRESH", refresh);
        arguments.putBoolean("com.android.gartabex.store.DISMISS_NOTIFICATION", dismissNotification);
        arguments.putString("com.android.gartabex.store.PURCHASE_INMEDIATELY", purchaseImmediately);
        creditsFragment.setArguments(arguments);
        return creditsFragment;
    }

    /**
     * Resolves the colour callback. A parent fragment implementing StoreColorInterface wins over
     * the activity, and if neither implements it the fragment fails at attach time rather than
     * later in the scroll listener.
     */
    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        if (getParentFragment() instanceof StoreColorInterface) {
            parent = (StoreColorInterface) getParentFragment();
        } else if (getActivity() instanceof StoreColorInterface) {
            parent = (StoreColorInterface) getActivity();
        } else {
            throw new RuntimeException("Either parent activity or parent fragment needs to implement StoreColorInterface");
        }

    }

    /**
     * Registers this fragment as user and store listener and registers the earning listener;
     * onDestroy removes the same three. Callbacks can therefore arrive whenever the fragment
     * exists, including before its view is created.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        gartaBexAPI.getUserService().registerUserListener(this);
        gartaBexAPI.getStoreService().addStoreListener(this);
        gartaBexAPI.getAdsService().addEarningListener(earningServiceListener);

        // Opening the screen with DISMISS_NOTIFICATION set clears the earning notification.
        if (getArguments()!=null && getArguments().getBoolean("com.android.gartabex.store.DISMISS_NOTIFICATION", false)) {
            gartaBexAPI.getNotificationHandler().removeEarningNotification();
        }


        // Bundle.getString returns the default "0" when NAVIGATE is missing or null, so only the
        // exact string "1" sets navigateToSubscribe.
        Optional.ofNullable(getArguments())
                .map(arg -> arg.getString("com.android.gartabex.store.NAVIGATE", "0"))
                .filter(navigateKey -> navigateKey.equals("1"))
                .ifPresent(item -> navigateToSubscribe = true);
    }

    /**
     * Starts a product request without a spinner, because the null inflater and container skip
     * setupProductLoading. This runs after onCreateView, which may already have started its own
     * request.
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initiateProductLoading(null, null);
    }

    /**
     * Unregisters the listeners added in onCreate so the services stop calling back into a
     * destroyed fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        gartaBexAPI.getUserService().unRegisterUserListener(this);
        gartaBexAPI.getStoreService().removeStoreListener(this);
        gartaBexAPI.getAdsService().removeEarningListener(earningServiceListener);
    }

    /**
     * Starts a store product request and marks it ongoing; results come back through
     * onProductsLoaded or onProductsLoadingFailed. With a non-null inflater and container, the
     * container first shows the loading spinner. The REFRESH argument also asks for a balance
     * refresh. The PURCHASE_INMEDIATELY argument either buys the product now, if the store service
     * already returns it, or keeps its sku in skuIdForPurchase so that onProductsLoaded can buy it
     * when the list arrives.
     */
    private void initiateProductLoading(LayoutInflater inflater, ViewGroup productsContainer) {
        if (inflater != null && productsContainer != null) {
            setupProductLoading(inflater, productsContainer);
        }
        this.isProductLoadOngoing = true;

        final String appStore = "ANDROID";
        final com.neovisionaries.i18n.CountryCode countrycode = Util.getCountryCode(gartaBexAPI);
        final String language = Locale.getDefault().toString();
        final int appVersion = GeneralUtil.getAppVersion(getActivity());
        final String networkID = GeneralUtil.getAppNetworkId(getActivity());

        // The constant 101 is sent unchanged with each request; the requestId later passed to
        // onProductsLoaded isn't checked here.
        gartaBexAPI.getStoreService().getProducts(appStore.toUpperCase(),
                countrycode, language, appVersion, 101, networkID);

        if (getArguments() != null) {
            final boolean refresh = getArguments().getBoolean("com.android.gartabex.store.REFRESH");
            if (refresh) {
                gartaBexAPI.getUserService().refreshUserBalance();
            }
        }
        
        // TextUtils.isEmpty covers both a missing and an empty value, so an empty sku starts
        // nothing.
        if (getArguments() != null && !TextUtils.isEmpty(getArguments().getString("com.android.gartabex.store.PURCHASE_INMEDIATELY"))) {
            final String purchaseInmediately = getArguments().getString("com.android.gartabex.store.PURCHASE_INMEDIATELY");
            final Product productToPurchase = gartaBexAPI.getStoreService().getProduct(purchaseInmediately);
            Logger.debug(TAG, "product is null? " + (productToPurchase == null));
            // A null product means the store service doesn't have it yet. Storing the sku defers
            // the purchase to onProductsLoaded, which matches it case-insensitively against each
            // external product id.
            if (productToPurchase != null) {
                makePurchase(productToPurchase);
            } else {
                skuIdForPurchase = purchaseInmediately;
            }
        }
    }


    /**
     * Inflates the layout, wires the scroll-dependent action-bar colours, fills the balance from
     * the logged-in user, and either starts a product load or draws the lists already loaded. The
     * first container that finds no products and no load running gets the spinner and starts the
     * request. The second container then sees isProductLoadOngoing and draws its section from the
     * still-empty list until onProductsLoaded redraws it.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_credits, container, false);

        creditsLinearLayout = (LinearLayout) view.findViewById(R.id.credits_linearLayout);
        entitlementLinearLayout = (LinearLayout) view.findViewById(R.id.entitlement_linearLayout);
        scrollView = (NestedScrollView) view.findViewById(R.id.scroll_view);

        // scrollBounds starts as the scroll view's hit rect, but getLocalVisibleRect writes each
        // tested view's visible part into it, so it serves only as scratch space for those calls.
        final Rect scrollBounds = new Rect();
        scrollView.getHitRect(scrollBounds);
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // When scrolling down (scrollY grows), the bar takes the subscription colours once
                // some of the entitlement section is visible and none of the credits section is.
                // When scrolling up, or with no vertical change, it takes the credit colours
                // whenever any part of the credits section is visible.
                if (scrollY > oldScrollY) {
                    if(entitlementLinearLayout == null || creditsLinearLayout == null)
                        return;
                    else {
                        if (entitlementLinearLayout.getLocalVisibleRect(scrollBounds)
                                && !creditsLinearLayout.getLocalVisibleRect(scrollBounds)) {
                            Logger.debug(TAG, "Entitlement Visible");
                            parent.changeColorActionBar(getResources().getColor(R.color.entitlement_page_product_content_background), getResources().getColor(R.color.entitlement_page_product_shadow));
                        }else {
                            Logger.debug(TAG, "No entitlement view");
                        }
                    }
                } else {
                    if(entitlementLinearLayout == null || creditsLinearLayout == null)
                        return;
                    else {
                        if (creditsLinearLayout.getLocalVisibleRect(scrollBounds)) {
                            Logger.debug(TAG, "Credits Visible");
                            parent.changeColorActionBar(getResources().getColor(R.color.credit_page_product_title_divider), getResources().getColor(R.color.credit_page_product_shadow));
                        }else {
                            Logger.debug(TAG, "No credits view");
                        }
                    }
                }

            }
        });


        myCreditsContainer = (ViewGroup) view.findViewById(R.id.container_my_credit);
        creditProductsContainer = (ViewGroup) view.findViewById(R.id.container_credit_products);
        // Without a logged-in user the balance shows as 0.00 with an empty currency code, which
        // setupMyCredits passes through its symbol fallbacks.
        double balance = 0;
        String currencyType = "";
        if (gartaBexAPI != null && gartaBexAPI.getUserService().isLoggedIn()) {
            balance = gartaBexAPI.getUserService().getLoggedInUser().getBalance();
            currencyType = gartaBexAPI.getUserService().getLoggedInUser().getCurrencyType();
        }
        // false leaves the balance view at its layout visibility; only onFetchUserCompleted can
        // pass true, after a user-started refresh.
        setupMyCredits(inflater, myCreditsContainer, balance, currencyType, false);

        final TextView creditTitle = (TextView) view.findViewById(R.id.textview_title_credit_products);
        if (creditTitle != null) {
            creditTitle.setText(getString(R.string.buy_credits_text).toUpperCase());
        }

        // List of credit references product to be setup after the load is done
        // If product load is already complete, he productList will not be empty
        if (productList.isEmpty() && !isProductLoadOngoing) {
            // Reached only while no load has run or is running. This call shows the spinner in the
            // credit container and sets isProductLoadOngoing, which the subscription section
            // checks below.
            initiateProductLoading(inflater, creditProductsContainer);
        } else {
            setupCreditProducts(inflater, creditProductsContainer, creditPacks);
        }

        final ImageButton buttonProductsInfo = (ImageButton) view.findViewById(R.id.info_credits_products);
        buttonProductsInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CreditsFragment.this.showDialog(TAG_DIALOG_PRODUCTS_INFO);
            }
        });

        // action buttons
        final ImageButton refresh = (ImageButton) view.findViewById(R.id.refresh_balance);
        // Hides the balance and starts a rotation, then asks for the balance after 1000 ms.
        // onFetchUserCompleted treats a running animation on this button as a user-started
        // refresh: it cancels the animation and makes the balance visible again.
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final Animation rotation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_animation);
                refresh.startAnimation(rotation);

                if (getView() != null) {
                    final FontableTextView balanceView = (FontableTextView) getView().findViewById(R.id.credits_balance_value);
                    if (balanceView != null) {
                        balanceView.setVisibility(View.GONE);
                    }
                }

                gartaBexAPI.getUserService().refreshUserBalanceDelayed(1000l);
            }
        });

        final ImageButton info = (ImageButton) view.findViewById(R.id.info_credits_balance);

        // The ledger screen is reachable only when the remote config flag is on; otherwise the
        // info button is hidden entirely.
        if(gartaBexAPI.getFirebaseConfigService().isEarningLedgerEnabled()){
            info.setVisibility(View.VISIBLE);
            info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    Intent intent = new Intent(getContext(), EarningLedgerActivity.class);
                    startActivity(intent);
                }
            });
        }else {
            info.setVisibility(View.GONE);
        }

        setHasOptionsMenu(false);

        myPlansContainer = (ViewGroup) view.findViewById(R.id.container_my_plans);
        productsContainer = (ViewGroup) view.findViewById(R.id.container_products);

        LinearLayout subscriptionExplanationLayout = (LinearLayout) view.findViewById(R.id.subscriptions_explanation_linearLayout);
        TextView subscriptionExplanationTextView = (TextView) subscriptionExplanationLayout.findViewById(R.id.subscriptions_explanation_linearLayout_textview);
        // The explanation string takes the terms URL as its format argument and is rendered as
        // HTML; tapping anywhere on the layout opens the same URL through launchTOS.
        subscriptionExplanationTextView.setText(Html.fromHtml(getString(R.string.subscriptions_explanation_google_play, gartaBexAPI.getFirebaseConfigService().getWebLinkTerms())));
        subscriptionExplanationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchTOS(view);
            }
        });


        final TextView entitlementTitle = (TextView) view.findViewById(R.id.textview_title_entitlement_products);
        if (entitlementTitle != null) {
            entitlementTitle.setText(R.string.more_subscribe);
        }

        // List of subscriptions product to be setup after the load is done
        // If product load is already complete, the productList will not be empty
        if (productList.isEmpty() && !isProductLoadOngoing) {
            // Starts loading for the subscription container only when the credit section above
            // didn't already start a load, since that call sets isProductLoadOngoing.
            initiateProductLoading(inflater, productsContainer);
        } else {
            // Draws from the current subscriptions list, which is still empty while a load is
            // running; onProductsLoaded redraws it with the results.
            setupEntitlementProducts(inflater, productsContainer, subscriptions);
        }

        final ImageButton buttonProductsInfoPlans = (ImageButton) view.findViewById(R.id.info_entitlement_products);
        buttonProductsInfoPlans.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CreditsFragment.this.showDialog(TAG_DIALOG_PLANS_INFO);
            }
        });

        final ImageButton buttonPlansInfo = (ImageButton) view.findViewById(R.id.info_entitlement_my_plans);
        buttonPlansInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CreditsFragment.this.showDialog(TAG_DIALOG_MY_PLANS_INFO);
            }
        });

        return view;
    }

    /**
     * Store callback for a finished load. It keeps the list, rebuilds creditPacks and runs a
     * deferred purchase if its sku is in the list. It redraws the balance and credit packs only
     * while this tab is the visible one. It then rebuilds subscriptions and redraws plans and the
     * subscription list whenever the fragment is attached. Example: a consumable with a CREDIT
     * feature, a consumable without one and a non-consumable put one product in creditPacks and
     * one in subscriptions; the second product appears in neither.
     */
    @Override
    public void onProductsLoaded(final List<Product> products, final int requestId) {
        this.isProductLoadOngoing = false;
        this.didProductLoadingFail = false;
        this.productList = products;

        // Setup credit products
        creditPacks.clear();
        Product productToPurchase = null;
        for (Product product : products) {
            // A product counts as a credit pack only when it is consumable and one of its features
            // has the CREDIT balance type; a null feature list counts as no features.
            if (Product.ProductType.CONSUMABLE.equals(product.getProductType())) {
                boolean hasCreditPack = false;
                if (product.getProductFeatures() != null) {
                    for (ProductImpl.ProductFeature feature : product.getProductFeatures()) {
                        if (Balance.BalanceType.CREDIT.equals(feature.getBalanceType())) {
                            hasCreditPack = true;
                            break;
                        }
                    }
                }
                if (hasCreditPack) {
                    creditPacks.add(product);
                }
            }
            // If several products match the deferred sku, the last one wins; an empty
            // skuIdForPurchase matches nothing.
            if (!TextUtils.isEmpty(skuIdForPurchase) && skuIdForPurchase.equalsIgnoreCase(product.getExternalProductId())) {
                Logger.debug(TAG, "find product");
                productToPurchase = product;
            }
        }

        // productAlreadyPurchased is set before buying, so a later load with the same sku in the
        // list doesn't start a second purchase.
        if(null != productToPurchase && !productAlreadyPurchased) {
            productAlreadyPurchased = true;
            Logger.debug(TAG, "making purchase of product " + productToPurchase);
            makePurchase(productToPurchase);
        }

        if (getActivity() != null) {
            // An inactive tab skips the balance and credit-pack redraw here; its credit section is
            // drawn later by onCreateView or onFetchUserCompleted from the cached creditPacks.
            final boolean isVisible = getUserVisibleHint();//this hint is set if the tab is the active tab.
            if (isVisible) {
                final User user = gartaBexAPI.getUserService().getLoggedInUser();
                if (user != null) {
                    final LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    setupMyCredits(layoutInflater, myCreditsContainer, user.getBalance(), user.getCurrencyType(), false);
                }
                // Building the rows touches views, so it is posted to the UI thread; runOnUiThread
                // runs it at once when the caller is already on that thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        setupCreditProducts(inflater, creditProductsContainer, creditPacks);
                    }
                });
                // Before onCreateView has run the container is null; the resulting exception is
                // only printed, so the subscription setup below still runs.
                try {
                    creditProductsContainer.invalidate();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Setup subscriptions products
        subscriptions.clear();
        // Every non-consumable goes into subscriptions; setupEntitlementProducts later leaves
        // sticker products out of the rows.
        for (Product product : products) {
            if (Product.ProductType.NONCONSUMABLE.equals(product.getProductType())) {
                subscriptions.add(product);
            }
        }
        // Unlike the credit section, this redraw doesn't depend on the tab being visible, and it
        // runs on the calling thread.
        if (getActivity() != null) {
            final User user = gartaBexAPI.getUserService().getLoggedInUser();
            if (user != null) {
                final LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                setupMyPlans(layoutInflater, myPlansContainer, user.getValidEntitlements());
            }
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            setupEntitlementProducts(inflater, productsContainer, subscriptions);
            productsContainer.invalidate();
        }
    }

    /**
     * Store callback for a failed load. It clears the ongoing flag and sets the failure flag, so
     * an empty credit list now shows the retry layout. Packs from an earlier successful load stay
     * in creditPacks and are drawn again. Only the credit container is redrawn here.
     */
    @Override
    public void onProductsLoadingFailed(final int errorCode, final int requestId) {
        this.isProductLoadOngoing = false;
        this.didProductLoadingFail = true;

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    setupCreditProducts(inflater, creditProductsContainer, creditPacks);
                }
            });
            try {
                creditProductsContainer.invalidate();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Closes the progress dialog shown by onActivityResult; the sound and the success dialog
     * follow only while this tab is visible.
     */
    @Override
    public void onPurchaseSuccess(final Order order, final int requestId) {
        Logger.debug(TAG, "onPurchaseSuccess " + getUserVisibleHint());
        dismissProgressDialog();
        if (getUserVisibleHint()) {
            playSoundForSuccessfulPurchase();
            showDialog(TAG_DIALOG_PURCHASE_SUCCESSFUL);
        }
    }

    private void playSoundForSuccessfulPurchase() {

        try {

            final String successSound =  "android.resource://" + getActivity().getPackageName() + "/" + R.raw.purchase_success;


            Uri ringtoneUri = null;

            if (successSound != null) {
                ringtoneUri = Uri.parse(successSound);
            }
            Ringtone ringtone = null;

            if (ringtoneUri != null) {
                ringtone = RingtoneManager.getRingtone(getActivity().getApplicationContext(), ringtoneUri);
            }

            AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
            switch (audioManager.getRingerMode()) {
                case AudioManager.RINGER_MODE_NORMAL:
                    if(null!=ringtone) {
                        ringtone.play();
                    }
                    break;
                case AudioManager.RINGER_MODE_VIBRATE:
                case AudioManager.RINGER_MODE_SILENT:
                default:
                    break;
            }
        } catch(Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * Store callback for a failed purchase; nothing is shown unless this tab is visible and
     * attached. Codes 1012, 1002 and 1005 produce no dialog, and 1012 is only logged. 1013 opens
     * the no-account dialog. Every other code shows an error dialog, with its own message for
     * 1009. Example: error 1009 shows title_purchase_error with
     * error_purchase_registration_failed, while 42 shows title_purchase_error with
     * message_purchase_error.
     */
    @Override
    public void onPurchaseFailed(int error, Order order, int requestId) {
        dismissProgressDialog();

        if (getUserVisibleHint()) {
            String errorMessage = null;
            String errorTitle = null;
            if (getActivity() != null) {
                if (error == 1012) {
                    Logger.debug(TAG, "Inventory query failed");
                } else if (error == 1002 || error == 1005 || error == 1013) {
                    // No error dialog for these errors; only a missing Google account is reported.
                    if (error == 1013) {
                        /**
                         * This error means that there is no Google account configured on the device
                         * so we need to alert the user of that.
                         */
                        Fragment noGoogleAccountDialogFragment = getFragmentManager().findFragmentByTag(TAG_DIALOG_NO_GOOGLE_ACCOUNT);
                        // The dialog may live in either fragment manager, so both are searched; it
                        // is shown only when neither has it, which keeps repeated failures from
                        // stacking copies.
                        if (noGoogleAccountDialogFragment==null) {
                            noGoogleAccountDialogFragment = getChildFragmentManager().findFragmentByTag(TAG_DIALOG_NO_GOOGLE_ACCOUNT);
                        }
                        if (noGoogleAccountDialogFragment==null) {
                            showDialog(TAG_DIALOG_NO_GOOGLE_ACCOUNT);
                        }
                    }
                } else {
                    errorTitle = getString(R.string.title_purchase_error);
                    if (error == 1009) {
                        errorMessage = getString(R.string.error_purchase_registration_failed);
                    } else {
                        errorMessage = getString(R.string.message_purchase_error);
                    }
                    showErrorDialog(errorTitle, errorMessage);
                }
            }
        }
    }

    /**
     * Shown whether or not this tab is visible, unlike the purchase dialogs.
     */
    @Override
    public void onEntitlementUpdateFailed(final int requestId) {
        showErrorDialog(getString(R.string.error_entitlements_update_title), getString(R.string.error_entitlements_update_message));
    }

    /**
     * Sets up my credits UI components.
     *
     * @param inflater  the LayoutInflater
     * @param container the UI component's parent
     * @param showBalanceValue whether the balance value is made visible again
     */
    private void setupMyCredits(LayoutInflater inflater, ViewGroup container, double balance, String currencyType, boolean showBalanceValue) {
        // Setup the UI of the user's credits
        try {
            // Before onCreateView has run the container is null; the exception thrown here is only
            // printed.
            container.removeAllViews();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // With attachToRoot true, inflate returns the container itself, so the lookups below
        // search the whole container.
        final View myCreditsView = inflater.inflate(R.layout.credits_my_balance, container, true);

        FontableTextView amountCredits = null;
        FontableTextView currencySymbol = null;
        currencySymbol  = (FontableTextView) myCreditsView.findViewById(R.id.credits_currency_symbol);
        amountCredits = (FontableTextView) myCreditsView.findViewById(R.id.credits_balance_value);


        // assume credits is a double, and show proper format +.2f
        double amount = balance;
        // String.format uses the default locale, so 12.5 shows as 12.50, or as 12,50 where the
        // decimal separator is a comma.
        amountCredits.setText(String.format("%.2f", amount));

        // This flag can only make the value visible; with false the value keeps whatever
        // visibility the layout gives it.
        if(showBalanceValue) {
            amountCredits.setVisibility(View.VISIBLE);
        }
        String code = null;
        // The symbol lookup falls back in three steps: the JDK currency symbol, then
        // CurrencyUtil's table, then the symbol of the last credit pack drawn.
        // Currency.getInstance throws for a null or unknown code, which is caught and logged.
        // Example: "USD" gives the JDK symbol for the default locale, while an empty code falls
        // through to the later steps.
        try {
            Currency currency = Currency.getInstance(currencyType);
            code = currency.getSymbol();
        }catch (Exception e){
            Logger.error(TAG, e);
        }
        if(TextUtils.isEmpty(code))
        {
            code = CurrencyUtil.getCurrencySymbolForCode(currencyType);
        }
        //if the general search failed for what ever reason
        if(TextUtils.isEmpty(code)){
            currencySymbol.setText(globalCurrencyString);
        }else {
            currencySymbol.setText(code);
        }


    }

    /**
     * Static, so every instance shares it. setupCreditProducts overwrites it with each pack's
     * symbol, leaving the last pack's, and setupMyCredits uses it only when its own lookups come
     * up empty. It stays empty until a credit pack has been drawn.
     */
    private static String globalCurrencyString = "";

    /**
     * Sets up credit products UI components.
     *
     * @param inflater       the LayoutInflater
     * @param container      the UI component's parent
     * @param creditProducts list of credit products
     */
    private void setupCreditProducts(final LayoutInflater inflater, ViewGroup container, List<Product> creditProducts) {
        // The list of products credits
        try {
            // Clears the previous rows or spinner, so repeated calls from loads, failures and user
            // fetches don't stack rows.
            container.removeAllViews();
        } catch (Exception e) {
            Logger.error(TAG, e);
        }

        // An MVNO status of NO_DATA overrides everything else and shows the MVNO empty layout,
        // whatever the product list holds.
        if (gartaBexAPI != null && getActivity() != null && MvnoUtil.getMvnoStatus(gartaBexAPI, getActivity()) == MvnoUtil.Status.NO_DATA) {
            inflater.inflate(R.layout.mvno_products_empty, container);
        } else if (creditProducts.isEmpty()) {
            // With no packs, the failure flag chooses between the retry layout and the plain empty
            // layout. Either one arms the pre-draw listener when navigating to subscriptions, so
            // an empty credit section doesn't block the scroll.
            if (didProductLoadingFail) {
                final View errorMessageView = inflater.inflate(R.layout.credit_products_unavailable, container);
                Button retryButton = (Button) errorMessageView.findViewById(R.id.button_retry);
                if (retryButton != null) {
                    retryButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Retrying targets the credit container: the spinner replaces the
                            // credit section and a new request starts.
                            initiateProductLoading(inflater, creditProductsContainer);
                        }
                    });
                }
                if (navigateToSubscribe) {
                    setupViewPreDrawListener(errorMessageView);
                }
            } else {
                final View errorMessageView = inflater.inflate(R.layout.credits_products_empty, container);
                if (navigateToSubscribe) {
                    setupViewPreDrawListener(errorMessageView);
                }
            }

        } else {
            // Builds one row per pack: a title, a description, an optional promo label and a price
            // button, with a divider between rows but not after the last. The logged-in user is
            // checked inside the loop. If nobody is logged in, the method returns, leaving the
            // container cleared or holding only the rows already added.
            for (int i = 0; i < creditProducts.size(); i++) {

                final User user = gartaBexAPI.getUserService().getLoggedInUser();

                if (user == null) {
                    Logger.debug(TAG, "Logged in user is null, which means that no one is logged in. Do not show anything");
                    return;
                }

                final Product product = creditProducts.get(i);
                // A product the user already owns gets the active button layout instead of the buy
                // button. Both layouts are looked up for product_button, which gets the price and
                // the click listener either way.
                boolean isUserSubscribed = user.hasProduct(product.getProductId());

                // The UI of one row
                final View convertView = inflater.inflate(R.layout.product_list_item, null);

                // The container where the button view is inflated into
                ViewGroup productView = (ViewGroup) convertView.findViewById(R.id.container_product_item);
                final FontableTextView titleTextView = (FontableTextView) convertView.findViewById(R.id.textview_product_name);
                final FontableTextView descriptionTextView = (FontableTextView) convertView.findViewById(R.id.textview_product_description);
                View buttonParentView = isUserSubscribed ? inflater.inflate(R.layout.product_active_button, null) : inflater.inflate(R.layout.credit_product_available_button, null);
                FontableTextView bestValueTextView = (FontableTextView) convertView.findViewById(R.id.textview_best_value);
                final Button buyButton = (Button) buttonParentView.findViewById(R.id.product_button);

                titleTextView.setText(product.getName());
                descriptionTextView.setText(product.getDescription());

                if (product.getPromoStatus() != null) {
                    String promoStatus = product.getPromoStatus();
                    // Spaces become line breaks, so a promo status "best value" shows as BEST and
                    // VALUE on two lines.
                    promoStatus = promoStatus.toUpperCase().replace(' ', '\n');
                    bestValueTextView.setVisibility(View.VISIBLE);
                    bestValueTextView.setTextColor(getResources().getColor(R.color.credit_page_product_shadow));
                    bestValueTextView.setText(promoStatus);
                }

                String code = "";

                // Same symbol fallback as setupMyCredits but without the last-pack step; if the
                // result is still empty, it is formatted into the price as is.
                try {
                    Currency currency = Currency.getInstance(product.getCurrency());
                    code = currency.getSymbol();
                }catch (Exception e){
                    Logger.error(TAG, e);
                }
                if(TextUtils.isEmpty(code))
                {
                    code = CurrencyUtil.getCurrencySymbolForCode(product.getCurrency());
                }

                // Remembered for setupMyCredits, which falls back to it when the user's currency
                // code yields no symbol.
                globalCurrencyString = code;



                // Price according of the credits product
                buyButton.setText(String.format(getString(R.string.label_consumable_price),code, product.getDisplayPrice().toString()));

                // Each row gets its own listener holding that row's product, so a click buys the
                // product shown in that row.
                final ProductListClickListener mProductListClickListener = new ProductListClickListener(product);
                buyButton.setOnClickListener(mProductListClickListener);
                productView.addView(buttonParentView);
                if (container != null) {
                    container.addView(convertView);
                }

                // Add divider
                if (i < creditProducts.size() - 1) {
                    // The divider layout comes from the theme attribute seperator_credit, with
                    // credit_divider when the theme doesn't set it; the TypedArray is recycled
                    // after use, as the API requires.
                    final int[] attrs = new int[] {R.attr.seperator_credit};
                    TypedArray ta = getActivity().obtainStyledAttributes(attrs);
                    int seperatorItemId = ta.getResourceId(0, R.layout.credit_divider);
                    inflater.inflate(seperatorItemId, container);
                    ta.recycle();
                }

                // Only the first row arms the pre-draw listener, which is enough to tell that the
                // list is about to be drawn.
                if (i == 0 && navigateToSubscribe) {
                    setupViewPreDrawListener(convertView);
                }
            }
        }
    }

    /**
     * Sets up entitlement product UI components.
     *
     * @param inflater                 the LayoutInflater
     * @param productContainer               the UI component's parent
     * @param entitlementProductConsumable list of entitlement-product consumable products
     */
    private void setupEntitlementProducts(final LayoutInflater inflater, ViewGroup productContainer, List<Product> entitlementProductConsumable) {

        // The list of products credits
        productContainer.removeAllViews();


        // Works like setupCreditProducts but for subscriptions. MVNO NO_DATA shows its empty
        // layout, and an empty list shows the retry or empty layout. Otherwise one row is built
        // per non-sticker product, with a billing-period price label for recurring products. At
        // the end the method performs the pending scroll to the subscription section.
        FragmentActivity mActivity = getActivity();

        if (gartaBexAPI != null && mActivity != null && MvnoUtil.getMvnoStatus(gartaBexAPI, mActivity) == MvnoUtil.Status.NO_DATA) {
            inflater.inflate(R.layout.mvno_products_empty, productContainer);
        } else if (entitlementProductConsumable.isEmpty()) {

            if (didProductLoadingFail) {
                final View errorMessageView = inflater.inflate(R.layout.products_unavailable, productContainer);
                Button retryButton = (Button) errorMessageView.findViewById(R.id.button_retry);
                if (retryButton != null) {
                    retryButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Retrying targets the subscription container; it shows the spinner
                            // there and starts a new request, whose result redraws both sections.
                            initiateProductLoading(inflater, productsContainer);
                        }
                    });
                }
            } else {
                inflater.inflate(R.layout.products_empty, productContainer);
            }
        } else {
            for (int i = 0; i < entitlementProductConsumable.size(); i++) {

                final User user = gartaBexAPI.getUserService().getLoggedInUser();

                if (user == null) {
                    Logger.debug(TAG, "Logged in user is null, which means that no one is logged in. Do not show anything");
                    return;
                }

                final Product product = entitlementProductConsumable.get(i);
                // Null entries and sticker products get no row. The divider test below uses the
                // index in the full list, so it counts these skipped products too.
                if (product != null && !gartaBexAPI.getStickerStoreService().isStickerProduct(product)){
                    boolean isUserSubscribed = user.hasProduct(product.getProductId());

                    // The UI of one row
                    final View convertView = inflater.inflate(R.layout.product_list_item, null);

                    // The container where the button view is inflated into
                    ViewGroup productView = (ViewGroup) convertView.findViewById(R.id.container_product_item);
                    final FontableTextView titleTextView = (FontableTextView) convertView.findViewById(R.id.textview_product_name);
                    final FontableTextView descriptionTextView = (FontableTextView) convertView.findViewById(R.id.textview_product_description);
                    View buttonParentView = isUserSubscribed ? inflater.inflate(R.layout.product_active_button, null) : inflater.inflate(R.layout.product_available_button, null);
                    final FontableTextView bestValueTextView = (FontableTextView) convertView.findViewById(R.id.textview_best_value);
                    final Button buyButton = (Button) buttonParentView.findViewById(R.id.product_button);

                    titleTextView.setText(product.getName());
                    descriptionTextView.setText(product.getDescription());


                    if (product.getPromoStatus() != null) {
                        String promoStatus = product.getPromoStatus();
                        promoStatus = promoStatus.toUpperCase().replace(' ', '\n');
                        bestValueTextView.setVisibility(View.VISIBLE);
                        bestValueTextView.setTextColor(getResources().getColor(R.color.entitlement_product_button_active_background_color));
                        bestValueTextView.setText(promoStatus);
                    }

                    String code = "";
                    // An unknown code makes getInstance throw IllegalArgumentException, which is
                    // logged; the symbol then comes from CurrencyUtil's table.
                    try {
                        Currency currency = Currency.getInstance(product.getCurrency());
                        code = currency.getSymbol();
                    }catch (IllegalArgumentException e){
                        Logger.error(TAG, e);
                    }

                    if(TextUtils.isEmpty(code))
                    {
                        code = CurrencyUtil.getCurrencySymbolForCode(product.getCurrency());
                    }



                    String duration = "";
                    if (product.isRecurring()) {
                        // The billing period string must equal one of the BILLING_CYCLE names
                        // exactly, since valueOf matches by name; each period picks its own price
                        // format. Example: "YEAR" with symbol "$" and display price 9.99 fills
                        // label_subscription_year_price with "$" and "9.99".
                        BILLING_CYCLE period = BILLING_CYCLE.valueOf(product.getProductBillingPeriod());
                        switch (period) {
                            case MONTH:
                                duration = String.format(getString(R.string.label_subscription_month_price),code, product.getDisplayPrice().toString());
                                break;
                            case YEAR:
                                duration = String.format(getString(R.string.label_subscription_year_price),code, product.getDisplayPrice().toString());
                                break;
                            case SEASON:
                                duration = String.format(getString(R.string.label_subscription_season_price),code, product.getDisplayPrice().toString());
                                break;
                        }
                    } else {
                        // Non-recurring products use the same consumable price format as credit
                        // packs.
                        duration = String.format(getString(R.string.label_consumable_price),code, product.getDisplayPrice().toString());
                    }
                    buyButton.setText(duration);

                    final ProductListClickListener mProductListClickListener = new ProductListClickListener(product);
                    buyButton.setOnClickListener(mProductListClickListener);

                    productView.addView(buttonParentView);
                    productContainer.addView(convertView);

                    // Add divider
                    if (i < entitlementProductConsumable.size() - 1) {
                        // Uses the seperator_entitlement theme attribute, defaulting to
                        // product_divider.
                        final int[] attrs = new int[] {R.attr.seperator_entitlement};
                        TypedArray ta = getActivity().obtainStyledAttributes(attrs);
                        int seperatorItemId = ta.getResourceId(0, R.layout.product_divider);
                        inflater.inflate(seperatorItemId, productContainer);
                        ta.recycle();
                    }
                }
            }
        }

        // The scroll waits until the pre-draw listener has fired, which needs a frame drawn after
        // the credit section was built. It can therefore land on a later call, such as the one
        // from onFetchUserCompleted. Clearing navigateToSubscribe makes it a one-time jump.
        if (navigateToSubscribe && readyToScroll) {
            scrollView.smoothScrollTo(0, (int) entitlementLinearLayout.getY());
            navigateToSubscribe = false;
        }
    }

    /**
     * Sets up my plans UI components.
     *
     * @param inflater     the LayoutInflater
     * @param myPlansContainer   the UI component's parent
     * @param entitlements a list of entitlements
     */
    private void setupMyPlans(LayoutInflater inflater, ViewGroup myPlansContainer, Collection<Entitlement> entitlements) {
        // Keeps the first entitlement seen for each sku id, so duplicates of a plan show once, and
        // HashMap gives the plans no particular order. Example: two entitlements with sku A and
        // one with sku B leave at most two rows, with the first A kept.
        Map<String, Entitlement> entitlementsMap = new HashMap<>();
        for (Entitlement entitlement : entitlements) {
             if (!entitlementsMap.containsKey(entitlement.getSkuId())) {
                 entitlementsMap.put(entitlement.getSkuId(), entitlement);
             }
        }

        Collection<Entitlement> uniqueEntitlements = entitlementsMap.values();
        // The list of user's plans
        Iterator<Entitlement> entitlementIterator = uniqueEntitlements.iterator();
        myPlansContainer.removeAllViews();
        // The list is drawn only when there is at least one entitlement and not all of them are
        // stickers. Example: three unique entitlements of which two are stickers draw one row;
        // three stickers, or no entitlements at all, show the no-plans layout.
        if (entitlementIterator.hasNext() && getStickerCount(uniqueEntitlements) != uniqueEntitlements.size()) {
            while(entitlementIterator.hasNext()) {
                Entitlement entitlement = entitlementIterator.next();

                if (gartaBexAPI.getStickerStoreService().isStickerProduct(entitlement)){
                    continue;
                }

                // The UI of one row
                final View convertView = inflater.inflate(R.layout.entitlement_list_item, null);

                // Setup of the UI components
                final FontableTextView titleTextView = (FontableTextView) convertView.findViewById(R.id.textview_product_name);
                final FontableTextView descriptionTextView = (FontableTextView) convertView.findViewById(R.id.textview_product_type);
                final FontableTextView expirationDateTextView = (FontableTextView) convertView.findViewById(R.id.textview_product_expiration_date);
                ImageButton detailsButton = (ImageButton) convertView.findViewById(R.id.button_entitlement_details);
                // Titles come from the store's translation for the default locale; a null
                // translation takes the loading branch below.
                final EntitlementTranslation entitlementTranslation = gartaBexAPI.getStoreService().getTranslationForSku(entitlement, Locale.getDefault().toString());

                if (entitlementTranslation != null) {
                    titleTextView.setText(entitlementTranslation.getEntitlementTitle());
                    descriptionTextView.setText(entitlementTranslation.getEntitlementDescription());
                    // An unexpired plan shows the expiration prefix followed by the formatted
                    // timestamp; an expired plan hides the date line.
                    if (!entitlement.isExpired()) {
                        Logger.debug(TAG, "Sku ID = " + entitlement.getSkuId());
                        Logger.debug(TAG, "Sku Name = " + entitlement.getSkuName());
                        String expirationDate = getResources().getString(R.string.expiration_date_prefix)+ DateUtil.getLedgerTimestamp(getActivity(), entitlement.getExpirationDate());
                        Logger.debug(TAG, "Formatted Expiration Date = " + expirationDate);
                        expirationDateTextView.setVisibility(View.VISIBLE);
                        expirationDateTextView.setText(expirationDate);
                    }
                    else {
                        expirationDateTextView.setVisibility(View.GONE);
                    }

                    // Setup the listeners
                    detailsButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The details button on each plan opens the same manage-subscriptions
                            // dialog, whichever plan it belongs to.
                            CreditsFragment.this.showDialog(FRAGMENT_TAG_DETAILS);
                        }
                    });

                    // Adds the UI components of the current plan
                    myPlansContainer.addView(convertView);

                    // Add divider
                    if (entitlementIterator.hasNext()) {
                        // A divider follows a row whenever the iterator has more entitlements,
                        // counting sticker entitlements that will be skipped.
                        final int[] attrs = new int[] {R.attr.seperator_entitlement};
                        TypedArray ta = getActivity().obtainStyledAttributes(attrs);
                        int seperatorItemId = ta.getResourceId(0, R.layout.product_divider);
                        inflater.inflate(seperatorItemId, myPlansContainer);
                        ta.recycle();
                    }
                } else {
                    // loading indicator
                    inflater.inflate(R.layout.progress_product_loading, myPlansContainer);
                    // Without a translation, the row is added empty below a spinner, and a
                    // translation request goes out for the full entitlement list, not the
                    // deduplicated one; each untranslated plan sends its own request.
                    myPlansContainer.addView(convertView);

                    // trigger entitlement translation
                    gartaBexAPI.getStoreService().translateUserEntitlements(new ArrayList<Entitlement>(entitlements), Locale.getDefault().toString());
                }
            }
        } else {
            // attachToRoot true adds the no-plans layout straight into the cleared container.
            inflater.inflate(R.layout.entitlement_my_plans_no_plans, myPlansContainer, true);
        }
    }

    /**
     * Counts the entitlements that the sticker store service reports as sticker products; an empty
     * collection gives 0. setupMyPlans compares the count with the collection size to tell whether
     * any plan other than stickers is left.
     */
    private int getStickerCount(Collection<Entitlement> entitlements) {
        int sticks = 0;
        Iterator<Entitlement> iter = entitlements.iterator();
        if (iter.hasNext()) {
            while(iter.hasNext()) {
                Entitlement item = iter.next();
                if (gartaBexAPI.getStickerStoreService().isStickerProduct(item)){
                    sticks++;
                }
            }
        }
        return sticks;
    }

    /**
     * Replaces the container's content with the loading spinner; initiateProductLoading calls it
     * when it is given a container.
     */
    private void setupProductLoading(LayoutInflater inflater, ViewGroup productsContainer) {
        productsContainer.removeAllViews();
        inflater.inflate(R.layout.progress_product_loading, productsContainer);
    }

    // Marks the fragment as ready to scroll once the view is about to be drawn for the first time.
    private void setupViewPreDrawListener(final View view) {
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
           @Override
           public boolean onPreDraw() {
                // Removes itself on the first call, so readyToScroll is set once, and returns true
                // so that the frame is still drawn.
                ViewTreeObserver.OnPreDrawListener this_listener = this;
                view.getViewTreeObserver().removeOnPreDrawListener(this_listener);
                readyToScroll = true;
                return true;
           }
       });
    }

    /**
     * Called when the logged in user has been fetched; refreshes the balance, products and plans.
     */
    @Override
    public void onFetchUserCompleted(String errorCode) {
        // A non-null animation on the refresh button means the user pressed refresh. Cancelling
        // and clearing it stops the spin, and its presence is passed on as showBalanceValue.
        Animation refreshAnim = null;
        if (getView() != null) {
            final ImageButton refresh = (ImageButton) getView().findViewById(R.id.refresh_balance);
            refreshAnim  = refresh.getAnimation();
            if (refreshAnim != null) {
                refreshAnim.cancel();
                refresh.setAnimation(null);
            }
        }
        Logger.debug(TAG, "onFetchUserCompleted");

        // Nothing is redrawn without a logged-in user or while the fragment is detached.
        final User currentUser = gartaBexAPI.getUserService().getLoggedInUser();
        if (currentUser != null && getActivity() != null) {
            final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            //This is just needed if the refresh was pushed by the user
            setupMyCredits(inflater, myCreditsContainer, currentUser.getBalance(), currentUser.getCurrencyType(), refreshAnim!=null);

            // Rebuilds credit packs, subscriptions and plans from the cached lists and the fresh
            // user, so owned products switch to the active button; this also gives the pending
            // subscription scroll another chance to run.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setupCreditProducts(inflater, creditProductsContainer, creditPacks);
                    setupEntitlementProducts(inflater, productsContainer, subscriptions);
                    setupMyPlans(inflater, myPlansContainer, currentUser.getValidEntitlements());
                }
            });
        }
    }



    @Override
    public void onFetchUserFailed(String errorCode) {
        //no op
    }

    /**
     * Logs a skuTapped analytics event with the product's sku, price, currency, name, type and
     * recurring flag. It then hands the product to the store's subscription flow if it is
     * recurring, or to the consumable flow otherwise. Both flows use request code
     * FRAGMENT_ID_DETAILS, which onActivityResult watches for.
     */
    private void makePurchase(Product product) {
        Map<String, String> map = new HashMap<>();
        map.put("skuid",product.getExternalProductId());
        map.put("price",String.valueOf(product.getDisplayPrice()));
        map.put("currency",product.getCurrency());
        map.put("buttonstring",product.getName());
        map.put("producttype",product.getProductType().toString());
        map.put("recurring",String.valueOf(product.isRecurring()));
        map.put("screenname",  "Purchase");
        gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("skuTapped",map);

        if (product.isRecurring()) {
            gartaBexAPI.getStoreService().makeSubscriptionPurchase(getActivity(), product, FRAGMENT_ID_DETAILS);
        } else {
            gartaBexAPI.getStoreService().makeConsumablePurchase(getActivity(), product, FRAGMENT_ID_DETAILS);
        }
    }


    /**
     * Only purchase results (request code FRAGMENT_ID_DETAILS) are handled here: a processing
     * dialog is shown and the store service takes the result, and the purchase success and failure
     * callbacks dismiss that dialog. Other request codes, such as 0 from the add-account screen,
     * are ignored and aren't passed to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FRAGMENT_ID_DETAILS) {
            showProgressDialog(getString(R.string.message_processing_purchase));
            gartaBexAPI.getStoreService().handleResult(requestCode, resultCode, data);
        }
    }

    /**
     * Builds the dialog for a tag passed to showDialog; each dialog carries its id constant, so
     * button clicks can be mapped back to it. Unknown tags go to the base class.
     */
    @Override
    protected DialogFragment onCreateDialog(String tag) {
        if (TAG_DIALOG_MY_BALANCE_INFO.equals(tag)) {
            return GartaBexCustomDialogFragment.newInstance(ID_DIALOG_MY_BALANCE_INFO,
                    getString(R.string.credits_my_balance_text),
                    getString(R.string.credits_my_balance_title),
                    getString(R.string.btn_ok));
        } else if (TAG_DIALOG_PRODUCTS_INFO.equals(tag)) {
            return GartaBexCustomDialogFragment.newInstance(ID_TAG_DIALOG_PRODUCTS_INFO,
                    getString(R.string.credits_products_text),
                    getString(R.string.credits_products_title),
                    getString(R.string.btn_ok));
        } else if (FRAGMENT_TAG_DETAILS.equals(tag)) {
            return GartaBexCustomDialogFragment.newInstance(FRAGMENT_ID_DETAILS,
                    getString(R.string.message_manage_subscriptions),
                    getString(R.string.title_manage_subscriptions),
                    getString(R.string.btn_ok));
        } else if (TAG_DIALOG_PURCHASE_SUCCESSFUL.equals(tag)) {
            return GartaBexCustomDialogFragment.newInstance(ID_TAG_DIALOG_PURCHASE_SUCCESSFUL,
                    getString(R.string.message_purchase_success),
                    getString(R.string.title_purchase_success),
                    getString(R.string.btn_ok));
        } else if (TAG_DIALOG_EARNING_NO_INVENTORY.equals(tag)) {
            return GartaBexCustomDialogFragment.newInstance(ID_DIALOG_EARNING_NO_INVENTORY,
                    getString(R.string.earning_no_inventory_message),
                    getString(R.string.earning_error_dialog_title_text),
                    getString(R.string.btn_ok), true);
        } else if (TAG_DIALOG_EARNING_ERROR.equals(tag)) {
            return GartaBexCustomDialogFragment.newInstance(ID_DIALOG_EARNING_ERROR,
                    getString(R.string.earning_error_message),
                    getString(R.string.earning_error_dialog_title_text),
                    getString(R.string.btn_ok), true);
        } else if (TAG_DIALOG_NO_GOOGLE_ACCOUNT.equals(tag)) {
            // The only dialog here with an extra device-settings button; its positive or neutral
            // click opens the add-account screen.
            return GartaBexCustomDialogFragment.newInstance(NO_GOOGLE_ACCOUNT_DIALOG_ID,
                    getResources().getString(R.string.error_message_purchase_no_account),
                    getResources().getString(R.string.title_purchase_error),
                    getResources().getString(R.string.btn_ok),
                    getResources().getString(R.string.btn_device_settings));
        } else if (TAG_DIALOG_PLANS_INFO.equals(tag)) {
            return GartaBexCustomDialogFragment.newInstance(ID_TAG_DIALOG_PLANS_INFO,
                    getString(R.string.entitlements_products_text),
                    getString(R.string.entitlements_products_title),
                    getString(R.string.btn_ok));
        } else if (TAG_DIALOG_MY_PLANS_INFO.equals(tag)) {
            return GartaBexCustomDialogFragment.newInstance(ID_DIALOG_MY_PLANS_INFO,
                    getString(R.string.entitlement_my_plans_text),
                    getString(R.string.entitlement_my_plans_title),
                    getString(R.string.btn_ok));
        } else {
            return super.onCreateDialog(tag);
        }
    }

    @Override
    public void onDeviceDeregistered() {
    }

    /**
     * Dismisses by the dialog's own tag, so it works for any dialog without an id lookup.
     */
    @Override
    public void onNegativeClicked(GartaBexCustomDialogFragment dialog, int idDialog) {
        dismissDialog(dialog.getTag());
    }

    /**
     * Maps the clicked dialog's id back to its tag and dismisses the dialog. Ids not listed here,
     * such as the purchase-success dialog's, go to the base class.
     */
    @Override
    public void onPositiveOrNeutralClicked(GartaBexCustomDialogFragment dialog, int idDialog) {
        if (idDialog == FRAGMENT_ID_DETAILS) {
            dismissDialog(FRAGMENT_TAG_DETAILS);
        } else if (idDialog == ID_DIALOG_MY_BALANCE_INFO) {
            dismissDialog(TAG_DIALOG_MY_BALANCE_INFO);
        } else if (idDialog == ID_TAG_DIALOG_PRODUCTS_INFO) {
            dismissDialog(TAG_DIALOG_PRODUCTS_INFO);
        } else if (idDialog == NO_GOOGLE_ACCOUNT_DIALOG_ID) {
            dismissDialog(TAG_DIALOG_NO_GOOGLE_ACCOUNT);
            // Sends the user to the system add-account screen; the result comes back to
            // onActivityResult with request code 0.
            startActivityForResult(new Intent(Settings.ACTION_ADD_ACCOUNT), 0);
            dismissDialog(TAG_DIALOG_MY_PLANS_INFO);
        }else if(idDialog == ID_DIALOG_EARNING_ERROR){
            dismissDialog(TAG_DIALOG_EARNING_ERROR);
        } else if(idDialog == ID_DIALOG_EARNING_NO_INVENTORY){
            dismissDialog(TAG_DIALOG_EARNING_NO_INVENTORY);
        } else if(idDialog == ID_TAG_DIALOG_PLANS_INFO){
            dismissDialog(TAG_DIALOG_PLANS_INFO);
        } else if(idDialog == ID_DIALOG_MY_PLANS_INFO){
            dismissDialog(TAG_DIALOG_MY_PLANS_INFO);
        } else {
            super.onPositiveOrNeutralClicked(dialog, idDialog);
        }
    }

    /**
     * Opens the terms URL from remote config in whatever app handles ACTION_VIEW; when no app can,
     * the ActivityNotFoundException is logged and nothing else happens.
     */
    public void launchTOS(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(gartaBexAPI.getFirebaseConfigService().getWebLinkTerms()));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException a) {
            Logger.error(TAG, a);
        }
    }

    @Override
    public void onMatchableDeleted() {
        //no op
    }

    @Override
    public void onErrorDeletingMatchable() {
        //no op
    }

    @Override
    public void onAvatarUploadFailed(int errorCode, Object state) {
        //no op
    }

    @Override
    public void onAvatarUploadSuccess(Object state) {
        //no op
    }

    @Override
    public void onTranslationReceived() {
       //no-op
    }

    @Override
    public void onLedgerUpdated(List<EarningLedgerResponse.BalanceLedger> ledgerEntries) {
        //No operation
    }

    @Override
    public void onUserDeviceUpdateComplete() {
        //No operation
    }

    @Override
    public void onUserDeviceUpdateFailed(int errorCode) {
        //No operation
    }



    /**
     * Binds one product to a buy button, so each row's click starts makePurchase for that row's
     * product.
     */
    private class ProductListClickListener implements View.OnClickListener {
        private final Product product;

        public ProductListClickListener(Product product) {
            this.product = product;
        }

        @Override
        public void onClick(View v) {
            makePurchase(product);
        }
    }

    /**
     * Created together with the fragment, so it exists before onCreate registers it. Video and
     * offer-wall outcomes close the progress dialog. Video failures also show a dialog, while
     * offer-wall failures are only logged.
     */
    private EarningServiceListener earningServiceListener = new EarningServiceListener() {
        @Override
        public void onShowVideo() {
            Logger.debug(TAG, "onShowVideo");
            dismissProgressDialog();
        }

        @Override
        public void onShowVideoError(EarningErrorCode errorCode) {
            Logger.debug(TAG, "onShowVideoError, errorCode: "+errorCode);
            dismissProgressDialog();

            // NO_VIDEO shows the no-inventory dialog. FAILED first re-initialises the earning
            // service with a new cookie, when the fragment is attached, then shows the error
            // dialog. Any other code just shows the error dialog.
            if(errorCode == EarningErrorCode.NO_VIDEO){
                Logger.debug(TAG, "No Videos in Inventory.: " + errorCode );
                showDialog(TAG_DIALOG_EARNING_NO_INVENTORY);
            }else if(errorCode == EarningErrorCode.FAILED){
                if(getActivity() != null){
                    gartaBexAPI.getAdsService().initEarning(new EarningCookieImpl(getActivity().getApplicationContext(),getActivity()), false);
                }
                Logger.debug(TAG, "Error no videos found.: " + errorCode );
                showDialog(TAG_DIALOG_EARNING_ERROR);

            }else{
                Logger.debug(TAG, "Error no videos found.: " + errorCode );
                showDialog(TAG_DIALOG_EARNING_ERROR);
            }
        }


        @Override
        public void onShowGameDemo() {
        }

        @Override
        public void onGameDemoFinished() {

        }

        @Override
        public void onGameDemoError(EarningErrorCode errorCode) {

        }

        @Override
        public void onVideoClosed() {
            Logger.debug(TAG, "onVideoClosed");
            dismissProgressDialog();
        }

        @Override
        public void onVideoCredited(int amount) {
        }

        @Override
        public void onShowOfferWallError(EarningErrorCode errorCode) {
              Logger.debug(TAG, "onShowOfferWallError, errorCode: "+errorCode);
              dismissProgressDialog();

              if(errorCode == EarningErrorCode.NO_OFFER_WALL){
                  Logger.debug(TAG, "No Offer wall in Inventory.: " + errorCode );
              }else{
                  Logger.debug(TAG, "Error No Offer wall: " + errorCode );
              }
        }

        @Override
        public void onShowOfferWall() {
            Logger.debug(TAG, "onShowOfferWall");
            dismissProgressDialog();
        }

        @Override
        public void onShowOfferWallClosed() {
            Logger.debug(TAG, "onShowOfferWallClosed");
            dismissProgressDialog();
        }
    };

    @Override
    public void onPurchaseFreeStickerSuccess(StickersResponse.StickerEntitlement stickerEntitlement) {
        //no op
    }

    @Override
    public void onPurchaseFreeStickerFailed(StickersResponse.StickerEntitlement stickerEntitlement) {
        //no-op
    }

    @Override
    public void onUserBalanceUpdated() {
        //No operation
    }
    /**
     * These names are matched by BILLING_CYCLE.valueOf against the product's billing period string
     * in setupEntitlementProducts.
     */
    public enum BILLING_CYCLE{
        MONTH,
        YEAR,
        SEASON
    }
}
