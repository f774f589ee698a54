/*
 * Lists selectable colours as cards, each with an upper-cased name and a swatch, and highlights
 * the card whose hex key matches the current colour. colorList and colorKeys are parallel lists:
 * the name at index i belongs to the hex code at index i. A tap stores the new key in
 * currentColor, rebinds every row so only the matching card stays highlighted, then passes the key
 * to the theme preview callback.
 */
package com.gartabex.android.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.gartabex.android.R;
import com.gartabex.android.interfaces.ThemePreviewInterface;
import com.gartabex.npi.GartaBexAPI;

import java.util.ArrayList;

public class FABColorAdapter extends RecyclerView.Adapter<FABColorAdapter.FABColorHolderViewHolder> {

    private static String TAG = "FABColorAdapter";

    private LayoutInflater inflater;

    private Context context;

    private ArrayList<String> colorList;
    /**
     * Hex codes parallel to colorList. It needs at least as many entries as colorList, because
     * getItemCount uses colorList's size.
     */
    private ArrayList<String> colorKeys;

    private ThemePreviewInterface themePreviewInterface;

    /**
     * Hex key of the selected colour, compared ignoring case, so "#FF5722" matches "#ff5722". It
     * must not be null, because binding calls equalsIgnoreCase on it.
     */
    String currentColor ;

    GartaBexAPI gartaBexAPI;

    public static class FABColorHolderViewHolder extends RecyclerView.ViewHolder {
        private TextView colorName;
        private FrameLayout colorView;
        private CardView colorCard;
        private String colorKey;
        boolean colorSelected = false;

        public FABColorHolderViewHolder(View itemView) {
            super(itemView);

            colorName = (TextView) itemView.findViewById(R.id.fab_color_text);
            colorView = (FrameLayout) itemView.findViewById(R.id.fab_color);
            colorCard = (CardView) itemView.findViewById(R.id.fab_color_cardview);
        }
    }


    public FABColorAdapter(Context context,ArrayList<String> colorList, ArrayList<String> colorKeys, String currentColor, ThemePreviewInterface themePreviewInterface, GartaBexAPI gartaBexAPI) {
        this.context = context;
        this.colorList = colorList;
        this.colorKeys = colorKeys;
        this.currentColor = currentColor;
        this.themePreviewInterface = themePreviewInterface;
        this.gartaBexAPI = gartaBexAPI;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public FABColorHolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_fab_color, parent, false);
        return new FABColorHolderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final FABColorHolderViewHolder holder, int position) {

        final String colorText = colorList.get(position);
        final String colorHex = colorKeys.get(position);

        holder.colorName.setText(colorText.toUpperCase());
        // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
        // IllegalArgumentException on anything else, so every key must use one of those forms.
        holder.colorView.setBackgroundColor(Color.parseColor(colorHex));
        holder.colorKey = colorHex;

        // Both branches set the card colour, so a recycled holder never keeps the previous row's
        // highlight.
        if (currentColor.equalsIgnoreCase(holder.colorKey)) {
            holder.colorSelected = true;
            holder.colorCard.setCardBackgroundColor(context.getResources().getColor(R.color.next_plus_color));
        }
        else {
            holder.colorSelected = false;
            holder.colorCard.setCardBackgroundColor(context.getResources().getColor(R.color.black_actionbar_color));
        }

        // A fresh listener is attached on every bind, carrying this row's position and holder.
        holder.colorCard.setOnClickListener(new FabItemClickListener(position, holder));
    }


    @Override
    public int getItemCount() {
        return colorList.size();
    }


    private class FabItemClickListener implements View.OnClickListener {

        private int position;
        private FABColorHolderViewHolder fabColorViewHolder;

        FabItemClickListener(int position, FABColorHolderViewHolder fabColorViewHolder) {
            this.position = position;
            this.fabColorViewHolder = fabColorViewHolder;
        }

        @Override
        public void onClick(View v) {
            String key = colorKeys.get(position);

            // A null or empty key is ignored: there is no selection change, no rebind and no
            // callback.
            if (key != null && !key.isEmpty()) {
                fabColorViewHolder.colorSelected = true;
                // Storing the key means rows bound later will highlight this colour. Visible
                // rows are rebound so only this colour stays highlighted.
                currentColor = key;
                fabColorViewHolder.colorCard.setCardBackgroundColor(context.getResources().getColor(R.color.next_plus_color));
                FABColorAdapter.this.notifyDataSetChanged();
                themePreviewInterface.fabColorSelected(key);
            }
        }
    }
}
