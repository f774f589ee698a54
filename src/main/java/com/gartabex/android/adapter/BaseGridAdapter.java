package com.gartabex.android.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.gartabex.android.R;

public class BaseGridAdapter extends BaseListAdapter {

    /**
     * Generates the view that will show the ad.
     *
     * @param position    Position to display.
     * @param convertView View that will be recycled.
     * @param parent      View group that contains the view.
     * @return return view with the ad.
     */
    @Override
    protected View getAdView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only if it already carries an ad holder. Otherwise the grid ad
        // layout is inflated and tagged, so the next recycle can reuse it.
        if (convertView == null || !(convertView.getTag() instanceof BaseListAdapter.AdvertisementViewHolder)) {
            convertView = layoutInflater.inflate(R.layout.ad_grid_item, parent, false);
            BaseListAdapter.AdvertisementViewHolder holder = new BaseListAdapter.AdvertisementViewHolder();
            holder.adContentHolder = (LinearLayout) convertView.findViewById(R.id.ad_content_holder);
            convertView.setTag(holder);
        }
        return convertView;
    }
}
