/*
 * Feeds a grid of `MultiMediaGridItem` entries through a `BaseAdapter`, showing each one as a
 * title and an image loaded from a drawable resource id. `getView` reuses recycled cells by
 * keeping a `ViewHolder` in each cell's tag, so the child views are looked up only once per
 * inflated cell.
 */
package com.gartabex.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gartabex.android.R;
import com.gartabex.android.view.MultiMediaGridItem;

import java.util.List;

public class MultiMediaGridAdapter extends BaseAdapter {

    private List<MultiMediaGridItem> multiMediaGridItemList;

    private final LayoutInflater layoutInflater;
    private Context context;

    public MultiMediaGridAdapter(Context context, List<MultiMediaGridItem> multiMediaGridItemList) {
        this.context = context;
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.multiMediaGridItemList = multiMediaGridItemList;
    }

    @Override
    public int getCount() {
        return multiMediaGridItemList.size();
    }

    @Override
    public Object getItem(int position) {
        return multiMediaGridItemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the item's own `getItemId`, not from its position.
        return multiMediaGridItemList.get(position).getItemId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        MultiMediaGridItem multiMediaGridItem = (MultiMediaGridItem) getItem(position);

        ViewHolder multimediaGridHolder = null;

        // A new cell gets its holder from `bindUiElements`; a recycled cell reads back the holder
        // tagged onto it by an earlier `getView`.
        if (convertView == null) {

            convertView = layoutInflater.inflate(R.layout.multimedia_grid_item,
                    parent, false);
            multimediaGridHolder = bindUiElements(convertView);
        } else {
            multimediaGridHolder = (ViewHolder) convertView.getTag();
        }
        multimediaGridHolder.textView.setText(multiMediaGridItem.getTitle());
        // Resolves the resource id into a drawable on every call, including for recycled cells.
        multimediaGridHolder.mainImageView.setImageDrawable(context.getResources().getDrawable(
                multiMediaGridItem.getResrouceId()));

        // Required for newly inflated cells so their holder can be found when they are recycled;
        // for recycled cells it re-stores the same holder.
        convertView.setTag(multimediaGridHolder);
        return convertView;
    }

    private ViewHolder bindUiElements(View view) {
        ViewHolder holder = new ViewHolder();
        holder.mainImageView = (ImageView) view.findViewById(R.id.multimedia_item_imageView);
        holder.textView = (TextView) view.findViewById(R.id.multimedia_item_textView);
        return holder;
    }

    private class ViewHolder {
        private ImageView mainImageView;
        private TextView textView;
    }

}
