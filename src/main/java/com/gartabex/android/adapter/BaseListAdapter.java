package com.gartabex.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.gartabex.android.R;
import com.gartabex.data.User;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.util.EntitlementUtil;

import java.util.LinkedHashMap;

/**
 * This class implements an BaseAdapter that can show ad's on a regular basis.
 */
public class BaseListAdapter extends BaseAdapter {

    protected static final int VIEW_TYPE_DEFAULT = 0;
    protected static final int VIEW_TYPE_AD = 1;

    /**
     * Offset applied to the position when placing an ad on every 6th position.
     */
    private static final int AD_OFFSET = 0;

    public Activity activity;
    protected Context context;
    protected LayoutInflater layoutInflater;
    public User loggedUser;
    /**
     * Maps each adapter position to the item index it shows, with ad slots inserted; getCount is
     * its size.
     */
    private LinkedHashMap<Integer, ItemIndex> itemTypesHolder = new LinkedHashMap<>();
    private int viewTypeCount = 1;
    public GartaBexAPI gartaBexApi;

    @Override
    public int getCount() {
        return itemTypesHolder.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return viewTypeCount;
    }

    @Override
    public int getItemViewType(int position) {
        // Positions missing from the map are treated as regular items.
        if (itemTypesHolder.get(position) != null
                && itemTypesHolder.get(position).isAd()) {
            return VIEW_TYPE_AD;
        } else {
            return VIEW_TYPE_DEFAULT;
        }
    }

    /**
     * Only ad rows are built here; any other type returns null.
     */
    public View getView(int position, View convertView, ViewGroup parent, int type) {
        if (type == VIEW_TYPE_AD) {
            return getAdView(position, convertView, parent);
        } else {
            return null;
        }
    }

    /**
     * Returns the view that holds the ad.
     *
     * @param position    Position of the ad.
     * @param convertView Recycled view to avoid memory problems.
     * @param parent      ListView that contains the ad.
     * @return the ad view.
     */
    protected View getAdView(int position, View convertView, ViewGroup parent) {
        if (convertView == null || !(convertView.getTag() instanceof AdvertisementViewHolder)) {
            convertView = layoutInflater.inflate(R.layout.ad_list_item, parent, false);
        }
        return convertView;
    }

    protected void calculateItemViewTypes(int size) {
        int index = 0;
        itemTypesHolder.clear();
        for (int i = 0; i < size; i++) {
            // Inserts an ad before every sixth item except the first, unless the user is ad-free.
            // For size 13, ads go before items 6 and 12, giving 15 positions; each ad slot stores
            // the index of the item that follows it.
            if ((i + AD_OFFSET) % 6 == 0 && !EntitlementUtil.hasAdFree(loggedUser) && i != 0) {
                //add to the map the ad item
                itemTypesHolder.put(index, new ItemIndex(i, true));
                index++;
                itemTypesHolder.put(index, new ItemIndex(i, false));
                index++;
            } else {
                //add to the map the item without ad
                itemTypesHolder.put(index, new ItemIndex(i, false));
                index++;
            }
        }
    }

    /**
     * Adds to the current count, which starts at 1 for the default type; passing 1 once gives 2.
     */
    public void setViewTypeCount(int viewTypeCount) {
        this.viewTypeCount += viewTypeCount;
    }

    /**
     * Positions past the end fall back to the last mapped item's index; an empty map yields 0.
     */
    public int getPositionExcludingAds(int position) {
        if (itemTypesHolder != null && itemTypesHolder.get(position) != null) {
            return itemTypesHolder.get(position).getIndex();
        } else if (itemTypesHolder != null && itemTypesHolder.get(itemTypesHolder.size() - 1) != null) {
            return itemTypesHolder.get(itemTypesHolder.size() - 1).getIndex();
        }
        return 0;
    }

    public void destroy() {

    }

    public void resume() {
        // Do nothing, child adapters will handle this if needed
    }

    public void pause() {
        // Do nothing, child adapters will handle this if needed
    }

    public void adFailedToLoad(Object object) {
    }

    protected static class AdvertisementViewHolder {
        protected LinearLayout adContentHolder;
    }

    private class ItemIndex {

        private final int index;
        private final boolean isAd;

        public ItemIndex(int index, boolean isAd) {
            this.index = index;
            this.isAd = isAd;
        }

        public boolean isAd() {
            return isAd;
        }

        public int getIndex() {
            return index;
        }
    }
}
