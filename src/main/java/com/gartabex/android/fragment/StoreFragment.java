/*
 * Hosts the credits child fragment and styles the activity's action bar and status bar for the
 * store. The getInstance factories pack the tab index, refresh and dismiss flags and an optional
 * product code into the arguments. onCreateView forwards these to CreditsFragment, which is added
 * once under the tag "CreditsFragment". Colors come from the tab and theme in setColorTabs on each
 * resume, and changeColorActionBar changes them later, skipping repeats of the last color.
 * setActionBar must run before either of them, since both use the action bar fields it sets.
 */
package com.gartabex.android.fragment;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.gartabex.android.R;
import com.gartabex.android.activity.BaseActivity;
import com.gartabex.android.interfaces.StoreColorInterface;
import com.gartabex.billing.StoreService;
import com.gartabex.user.UserService;
import com.gartabex.util.Logger;

import java.util.Locale;

/**
 * Store fragment that hosts the CreditsFragment and colors the action bar and status bar.
 */
public class StoreFragment extends BaseFragment implements StoreColorInterface {
    
    // tag of the store fragment
    public static final String TAG = "StoreFragment";
    
    /**
     * Index of the credits tab and the default tab. The tab travels as a string under the NAVIGATE
     * key, so "0" selects it.
     */
    public static final int TAB_CREDITS = 0;

    private TextView actionBarTextView;
    private ActionBar actionBar;
    /**
     * Last color applied by changeColorActionBar. onResume resets it to -1 so that the next call
     * is applied even when it repeats the color from before the pause.
     */
    private int previousColor = -1;

    /**
     * Return a new instance of this store fragment
     * @param navigateTab tab to show
     * @param refresh refresh flag
     * @param dismissNotification dismiss notification flag
     * @return fragment
     */
    public static Fragment getInstance(String navigateTab, boolean refresh, boolean dismissNotification) {
        // Arguments for normal navigation. No product code is stored, so the purchase entry read
        // in onCreateView is null.
        Fragment storeFragment = new StoreFragment();
        Bundle launchBundle = new Bundle();
        launchBundle.putString("com.android.gartabex.store.NAVIGATE", navigateTab);
        launchBundle.putBoolean("com.android.gartabex.store.REFRESH", refresh);
        launchBundle.putBoolean("com.android.gartabex.store.DISMISS_NOTIFICATION", dismissNotification);
        storeFragment.setArguments(launchBundle);
        return storeFragment;
    }

    /**
     * Return a new instance of this store fragment that purchases the given product immediately
     * @param skuCode product to purchase
     * @param refresh unused, refresh is always enabled
     * @return fragment
     */
    public static Fragment getInstance(String skuCode, boolean refresh) {

        Logger.debug(TAG, "getInstance");

        // Purchase launch. It always selects tab "1" and forces refresh on. The dismiss flag is
        // not stored, so getBoolean later reads it as false.
        Fragment storeFragment = new StoreFragment();
        Bundle launchBundle = new Bundle();
        launchBundle.putString("com.android.gartabex.store.PURCHASE_INMEDIATELY", skuCode);
        launchBundle.putString("com.android.gartabex.store.NAVIGATE", "1");
        launchBundle.putBoolean("com.android.gartabex.store.REFRESH", true);

        storeFragment.setArguments(launchBundle);

        return storeFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_store, container, false);

        setActionBar();

        // CreditsFragment gets refresh and dismiss both true when there are no arguments, and
        // otherwise the stored flags. The tab defaults to "0" when NAVIGATE is missing, and the
        // product code is null unless the purchase factory was used.
        String purchaseInmediately = getArguments().getString("com.android.gartabex.store.PURCHASE_INMEDIATELY");
        // add credit fragment
        Fragment creditFragment = CreditsFragment.newInstance(
                getArguments() == null || getArguments().getBoolean("com.android.gartabex.store.REFRESH"),
                getArguments() == null || getArguments().getBoolean("com.android.gartabex.store.DISMISS_NOTIFICATION"),
                getArguments().getString(
                        "com.android.gartabex.store.NAVIGATE",
                        String.valueOf(TAB_CREDITS)),
                        purchaseInmediately);
        
        FragmentManager childFragmentManager = getChildFragmentManager();
        // Adding only when no child with this tag exists stops a restored fragment from getting a
        // second CreditsFragment. commitAllowingStateLoss lets the add go through even after state
        // has been saved.
        if (childFragmentManager.findFragmentByTag("CreditsFragment") == null) {
            FragmentTransaction transaction = childFragmentManager.beginTransaction();
            transaction.add(R.id.store_container, creditFragment, "CreditsFragment").commitAllowingStateLoss();
        }

        // Entitlements are only translated when the API, both services and a logged-in user are
        // present, and they use the default locale's string form, such as "en_US".
        if (gartaBexAPI != null) {
            UserService userService = gartaBexAPI.getUserService();
            StoreService storeService = gartaBexAPI.getStoreService();
            if (storeService != null && userService != null && userService.isLoggedIn()) {
                storeService.translateUserEntitlements(userService.getLoggedInUser().getEntitlements(), Locale.getDefault().toString());
            }
        }
        return view;
    }

    private void setColorTabs() {
        ColorDrawable colorDrawableBackground = null;
        int colortoActionBar = getResources().getColor(R.color.black_actionbar_color);
        int colorToStatusBar = getResources().getColor(R.color.black_primary_color_light);

        // Without a NAVIGATE entry, neither the colors nor the title are changed.
        if (this.getArguments() != null && this.getArguments().containsKey("com.android.gartabex.store.NAVIGATE")) {
            String positionTab = getArguments().getString("com.android.gartabex.store.NAVIGATE", "0");

            // Under the eclipse theme the action bar always uses the black color and the tab is
            // not parsed. Otherwise tab 0 gets the credit colors, tab 1 the entitlement colors and
            // any other number the fallback colors; for example, "1" selects the entitlement
            // colors. The tab must be numeric text, because Integer.parseInt throws on anything
            // else.
            if (gartaBexAPI.getStorage().getCurrentTheme().equalsIgnoreCase(getString(R.string.theme_name_eclipse))) {
                colorDrawableBackground = new ColorDrawable(colortoActionBar);

            } else if (Integer.parseInt(positionTab) == TAB_CREDITS) {
                colorDrawableBackground = new ColorDrawable(getResources().getColor(R.color.credit_page_product_title_divider));
                colorToStatusBar = getResources().getColor(R.color.credit_page_product_shadow);
            } else if (Integer.parseInt(positionTab) == 1) {
                colorDrawableBackground = new ColorDrawable(getResources().getColor(R.color.entitlement_page_product_content_background));
                colorToStatusBar = getResources().getColor(R.color.entitlement_page_product_shadow);
            } else {
                colorDrawableBackground = new ColorDrawable(getResources().getColor(R.color.next_plus_color));
                colorToStatusBar = getResources().getColor(R.color.radio_button_selected_color);
            }
            actionBarTextView.setText(getString(R.string.store));

            // Setting the status bar color needs API 21. Drawing system bar backgrounds must be on
            // and translucent status off for the color to be visible.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = this.getActivity().getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(colorToStatusBar);

            }
            actionBar.setBackgroundDrawable(colorDrawableBackground);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The activity's action bar outlives this fragment, so the store colors are applied again
        // on every resume.
        setColorTabs();
        previousColor = -1;

    }

    @Override
    public void changeColorActionBar(int currentColor, int colorToStatusBar) {
        // Ignored under the eclipse theme and when the color matches the last one applied, so
        // repeated calls with the same color do no work. The status bar color does not count
        // toward that check.
        if (!gartaBexAPI.getStorage().getCurrentTheme().equalsIgnoreCase(getString(R.string.theme_name_eclipse)) 
                && previousColor != currentColor) {
            ColorDrawable colorDrawable = new ColorDrawable(currentColor);
            actionBar.setBackgroundDrawable(colorDrawable);
            previousColor = currentColor;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                Window window = this.getActivity().getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(colorToStatusBar);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results are handed to the child found by the "CreditsFragment" tag. If that child is
        // absent, they are dropped.
        FragmentManager childFragmentManager = getChildFragmentManager();
        Fragment fragment = childFragmentManager.findFragmentByTag("CreditsFragment");
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * The host must be an AppCompatActivity and a BaseActivity, because both casts throw
     * otherwise. This method assigns actionBar and actionBarTextView, which setColorTabs and
     * changeColorActionBar depend on.
     */
    private void setActionBar() {
        setHasOptionsMenu(false);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ((BaseActivity) activity).setHomeButtonVisibility(true, true);
        actionBar = activity.getSupportActionBar();
        actionBar.setElevation(0);
        LayoutInflater inflator = LayoutInflater.from(activity);
        View v = inflator.inflate(R.layout.actionbar_custom_single_line, null);
        // The custom title view wraps its content and sits vertically centered on the left, and it
        // replaces the default title, which is turned off below.
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.LEFT);
        actionBar.setCustomView(v, lp);

        actionBarTextView = (TextView) v.findViewById(R.id.actionbar_title);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        actionBarTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Tapping the title navigates up to the parent activity declared for the host and
                // plays the closing slide animation.
                Intent upIntent = NavUtils.getParentActivityIntent(getActivity());

                NavUtils.navigateUpTo(getActivity(), upIntent);
                getActivity().overridePendingTransition(R.anim.slide_in_close, R.anim.slide_out_close);

            }
        });
    }
}
