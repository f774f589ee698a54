/*
 * Shows a screen of three cards, each offering a way to remove ads, and turns a tap on a card's
 * button into a view intent. onCreateView inflates the layout, sets up a custom action bar, adds a
 * non-selectable header, and then fills the list. The order of these calls matters because the
 * header and list steps use the ListView that bindUiElements looks up. RemoveAdsAdapter draws each
 * RemoveAdsItem as a card and reports the tapped row's adapter index through OnItemClickListener.
 * The fragment maps indexes 0, 1 and 2 to actions; index 1 first asks the store service for a
 * promo product asynchronously.
 */
package com.gartabex.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gartabex.android.R;
import com.gartabex.android.activity.BaseActivity;
import com.gartabex.android.util.GeneralUtil;
import com.gartabex.android.view.FontableButton;
import com.gartabex.android.view.FontableTextView;
import com.gartabex.billing.Product;
import com.gartabex.billing.StoreService;
import com.gartabex.util.Logger;
import com.gartabex.util.Util;

import java.util.ArrayList;
import java.util.Locale;

public class RemoveAdsFragment extends BaseFragment
{
    /**
     * Log tag used in the promo-product callback.
     */
    public static final String TAG = "RemoveAdsFragment";

    private ListView removeAdsListView;
    private RemoveAdsAdapter removeAdsAdapter;

    /**
     * Creates a new instance with no arguments bundle.
     */
    public static Fragment getInstance()
    {
        return new RemoveAdsFragment();
    }

    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_remove_ads, container, false);

        // Runs first, since it only touches the host activity and not the inflated view.
        setActionBar();
        bindUiElements(view);
        // The header is added here, before setListView attaches the adapter; on older platform
        // versions ListView accepts header views only before an adapter is set.
        setListViewHeader(inflater);
        setListView();

        return view;
    }

    /**
     * Casts the host to both AppCompatActivity and BaseActivity, so it must be both. It replaces
     * the default title with a single-line custom view whose text doubles as an up button.
     */
    private void setActionBar()
    {
        setHasOptionsMenu(false);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ((BaseActivity) activity).setHomeButtonVisibility(true, true);
        final ActionBar actionBar = activity.getSupportActionBar();
        LayoutInflater inflator = LayoutInflater.from(activity);
        // Inflated with no parent because setCustomView attaches it with the explicit layout
        // params below.
        View customActionBarView = inflator.inflate(R.layout.actionbar_custom_single_line, null);

        actionBar.setCustomView(customActionBarView, new ActionBar.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.LEFT));

        TextView actionBarTitleTextView = (TextView) customActionBarView.findViewById(R.id.actionbar_title);
        actionBarTitleTextView.setText(R.string.removing_ads_title);

        actionBar.setDisplayShowCustomEnabled(true);
        // Hides the default title so only the custom view's text shows.
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setElevation(0);

        // Tapping the title goes to the parent activity declared for this activity through
        // NavUtils, then plays the back transition.
        actionBarTitleTextView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent upIntent = NavUtils.getParentActivityIntent(getActivity());
                NavUtils.navigateUpTo(getActivity(), upIntent);
                doBackTransition(getActivity());
            }
        });
    }

    private void bindUiElements(View view)
    {
        removeAdsListView = (ListView) view.findViewById(R.id.remove_ads_listView);
    }

    private void setListViewHeader(LayoutInflater inflater)
    {
        // The list is passed as parent only so the header gets list-compatible layout params;
        // attachToRoot is false because addHeaderView does the attaching.
        View rootView = inflater.inflate(R.layout.remove_ads_header, removeAdsListView, false);
        // Null data and isSelectable false, so the header row cannot be selected or clicked as a
        // list item.
        removeAdsListView.addHeaderView(rootView, null, false);
    }

    /**
     * The item order is fixed and significant: the click handler switches on the index, so
     * earnFree must stay at 0, buyAdFree at 1 and creditPage at 2.
     */
    private void setListView()
    {
        ArrayList<RemoveAdsItem> removeAdsItems = new ArrayList<>();

        // The first card uses its own colour and the other two share one; the same colour also
        // tints the button text in getView.
        RemoveAdsItem earnFree = new RemoveAdsItem(getResources().getColor(R.color.next_plus_color), getString(R.string.remove_ads_earn_free), getString(R.string.remove_ads_earn_free_button));
        RemoveAdsItem buyAdFree = new RemoveAdsItem(getResources().getColor(R.color.entitlement_page_product_title_background), getString(R.string.remove_ads_buy_ad_free), getString(R.string.remove_ads_buy_ad_free_button));
        RemoveAdsItem creditPage = new RemoveAdsItem(getResources().getColor(R.color.entitlement_page_product_title_background), getString(R.string.remove_ads_credit_page), getString(R.string.remove_ads_credit_page_button));

        removeAdsItems.add(earnFree);
        removeAdsItems.add(buyAdFree);
        removeAdsItems.add(creditPage);

        removeAdsAdapter = new RemoveAdsAdapter(getActivity(), removeAdsItems);
        removeAdsListView.setAdapter(removeAdsAdapter);
        // Positions come from the adapter's getView and not from the ListView, so the header row
        // does not shift them: the first card reports 0.
        removeAdsAdapter.setOnItemClickListener(new OnItemClickListener(){
            @Override
            public void onItemClick(int position) {
                // Any index other than 0, 1 or 2 does nothing.
                switch (position){
                    case 0:
                        Intent gartaBexRewardsIntent = new Intent(Intent.ACTION_VIEW);
                        gartaBexRewardsIntent.setData(Uri.parse("np://watch"));
                        startActivity(gartaBexRewardsIntent);
                        break;
                    case 1:
                        // The dialog stays up until the store callback runs.
                        showProgressDialog(null);
                        // Requests the ad-free promo product, passing the country code, the
                        // default locale string, the app version and the network id.
                        gartaBexAPI.getStoreService().getPromoProduct("", "AD_FREE", "ANDROID".toUpperCase(), Util.getCountryCode(gartaBexAPI), Locale.getDefault().toString(),
                                GeneralUtil.getAppVersion(getActivity()), GeneralUtil.getAppNetworkId(getActivity()), new StoreService.PromoProductListner() {
                                    @Override
                                    public void onProductFound(Product promoProduct) {
                                        // Dismissed before the null check, so the dialog closes
                                        // whether or not a product was found.
                                        dismissProgressDialog();
                                        Logger.debug(TAG, "promoProductFound " + (promoProduct == null));
                                        // When no product is found, nothing opens and the user
                                        // stays on this screen.
                                        if(promoProduct != null) {
                                            Intent purchaseIntent = new Intent(Intent.ACTION_VIEW);
                                            purchaseIntent.setData(Uri.parse("np://purchase/".concat(promoProduct.getExternalProductId())));
                                            startActivity(purchaseIntent);
                                        }
                                    }
                                });
                        break;
                    case 2:
                        Intent buyCreditsIntent = new Intent(Intent.ACTION_VIEW);
                        buyCreditsIntent.setData(Uri.parse("np://buycredits"));
                        startActivity(buyCreditsIntent);
                        break;
                }
            }
        });
    }

    /**
     * List adapter that recycles rows through a view holder kept in each row's tag.
     */
    private class RemoveAdsAdapter extends BaseAdapter
    {
        private final ArrayList<RemoveAdsItem> removeAdsItems;
        private final Activity activity;
        private final LayoutInflater inflater;
        /**
         * Must be set before any row button can be tapped, because getView's click handler calls
         * it without a check.
         */
        private OnItemClickListener onItemClickListener;

        public RemoveAdsAdapter(Activity activity, ArrayList<RemoveAdsItem> removeAdsItems)
        {
            this.activity = activity;
            this.removeAdsItems = removeAdsItems;
            // The inflater is fetched once and reused for every new row.
            this.inflater = activity.getLayoutInflater();
        }

        public void setOnItemClickListener(OnItemClickListener onItemClickListener)
        {
            this.onItemClickListener = onItemClickListener;
        }

        @Override
        public int getCount()
        {
            return removeAdsItems.size();
        }

        @Override
        public RemoveAdsItem getItem(int position)
        {
            return removeAdsItems.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        /**
         * Binds one card. It inflates only when no recycled row is offered and otherwise reuses
         * the cached child views.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final RemoveAdsItem item;
            final RemoveAdsViewHolder viewHolder;

            View rowView = convertView;
            // For a new row, the children are looked up once and stored in the tag, so later binds
            // skip findViewById.
            if(rowView == null){
                rowView = inflater.inflate(R.layout.remove_ads_item, parent, false);
                viewHolder = new RemoveAdsViewHolder();
                viewHolder.fontableButton = (FontableButton) rowView.findViewById(R.id.remove_ads_fontableButton);
                viewHolder.fontableTextView = (FontableTextView) rowView.findViewById(R.id.remove_ads_fontableTextView);
                viewHolder.rootView = (LinearLayout) rowView.findViewById(R.id.root_view);
                viewHolder.cardView = (CardView) rowView.findViewById(R.id.remove_ads_cardView);
                rowView.setTag(viewHolder);
            }else{
                viewHolder = (RemoveAdsViewHolder) rowView.getTag();
            }

            item = getItem(position);
            // The card background and the button text share the item's colour.
            viewHolder.cardView.setCardBackgroundColor(item.getBackgroundColor());
            viewHolder.fontableTextView.setText(item.getTitleText());

            viewHolder.fontableButton.setText(item.getButtonText());
            viewHolder.fontableButton.setTextColor(item.getBackgroundColor());
            // The listener is replaced on every bind so that a recycled row reports its current
            // position rather than the one it was first built for. Only the button triggers the
            // action, not the whole row.
            viewHolder.fontableButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClickListener.onItemClick(position);
                }
            });

            return rowView;
        }

        /**
         * Caches one row's child views between binds.
         */
        private class RemoveAdsViewHolder{
            protected CardView cardView;
            protected LinearLayout rootView;
            protected TextView fontableButton;
            protected TextView fontableTextView;
        }
    }

    /**
     * Display data for one card: the colour, the title and the button label, set only in the
     * constructor.
     */
    private class RemoveAdsItem
    {
        private int backgroundColor;
        private String titleText;
        private String buttonText;

        public RemoveAdsItem(int backgroundColor, String titleText, String buttonText)
        {
            this.backgroundColor = backgroundColor;
            this.titleText = titleText;
            this.buttonText = buttonText;
        }
           
        public int getBackgroundColor(){
            return this.backgroundColor;
        }
        public String getTitleText(){
            return this.titleText;
        }
        public String getButtonText(){
            return this.buttonText;
        }

    }

    /**
     * Receives the adapter index of the card whose button was tapped.
     */
    public interface OnItemClickListener {
        public void onItemClick(int position);
    }
}
