/*
 * Lists the app's themes as cards. Display names come from themesList and theme keys from
 * themesKeys at the same position, so the two lists must be aligned and equally long. Each bind
 * maps the key to a preview drawable and marks the card selected when the key equals currentTheme,
 * ignoring case. The card colour and label then follow that flag. A tap stores the card's key as
 * currentTheme and reports it through ThemePreviewInterface. Other cards change their look only
 * when they are bound again.
 */
package com.gartabex.android.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gartabex.android.R;
import com.gartabex.android.interfaces.ThemePreviewInterface;
import com.gartabex.util.Logger;

import java.util.ArrayList;

public class ThemesAdapter extends RecyclerView.Adapter<ThemesAdapter.ThemesViewHolder>{

    private static String TAG = "ThemesAdapter";
    private Context context;
    private final LayoutInflater inflater;
    private ArrayList<String> themesList;
    private ArrayList<String> themesKeys;
    /**
     * Key of the theme shown as selected. It is compared case-insensitively with each row's key
     * and replaced when a card is tapped.
     */
    private String currentTheme = "";
    private boolean pageload;
    private ThemePreviewInterface themePreviewInterface;

    public ThemesAdapter(Context context, ArrayList<String> themesList, ArrayList<String> themesKeys, String currentTheme, boolean pageload, ThemePreviewInterface themePreviewInterface) {
        this.context = context;
        this.themesList = themesList;
        this.themesKeys = themesKeys;
        this.currentTheme = currentTheme;
        this.pageload = pageload;
        this.themePreviewInterface = themePreviewInterface;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public ThemesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_theme, parent, false);
        return new ThemesViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ThemesViewHolder themeItemViewHolder, final int position) {
        final String themeItem = themesList.get(position);
        final String themeKeyValue = themesKeys.get(position);
        // The transparent drawable is only the starting value; every branch below replaces it.
        Drawable drawable = context.getResources().getDrawable(R.drawable.transparent);


        // The title is upper-cased using the default locale.
        themeItemViewHolder.themeTitle.setText(themeItem.toUpperCase());
        themeItemViewHolder.themeKey = themeKeyValue;

        // Keys are matched case-insensitively against string resources. A key that matches none of
        // them, including an unknown or empty one, gets the true blue image.
        if (themeKeyValue.equalsIgnoreCase(context.getString(R.string.theme_key_eclipse))) {
            drawable = context.getResources().getDrawable(R.drawable.eclipse);
        }
        else if (themeKeyValue.equalsIgnoreCase(context.getString(R.string.theme_key_daylight))) {
            drawable = context.getResources().getDrawable(R.drawable.daylight);
        }
        else if (themeKeyValue.equalsIgnoreCase(context.getString(R.string.theme_key_textplus))) {
            drawable = context.getResources().getDrawable(R.drawable.classic);
        }
        else if (themeKeyValue.equalsIgnoreCase(context.getString(R.string.theme_key_halloween))) {
            drawable = context.getResources().getDrawable(R.drawable.halloween);
        }
        else if (themeKeyValue.equalsIgnoreCase(context.getResources().getString(R.string.theme_key_winter))) {
            drawable = context.getResources().getDrawable(R.drawable.holiday);
        }
        else if (themeKeyValue.equalsIgnoreCase(context.getResources().getString(R.string.theme_key_valentine))) {
            drawable = context.getResources().getDrawable(R.drawable.ic_valentines_day_card);
        }
        else {
            drawable = context.getResources().getDrawable(R.drawable.ic_true_blue);
        }

        Logger.debug(TAG, "current theme " + currentTheme);
        Logger.debug(TAG, "themeItemViewHolder.themeKey " + themeItemViewHolder.themeKey);

        // themeSelected is recomputed on every bind because holders are reused across positions.
        if (currentTheme.equalsIgnoreCase(themeItemViewHolder.themeKey)) {
            themeItemViewHolder.themeSelected = true;
        }
        else {
            themeItemViewHolder.themeSelected = false;
        }

        themeItemViewHolder.themeImageView.setImageDrawable(drawable);

        if (themeItemViewHolder.themeSelected) {
            // Selected cards use next_plus_color with the selected label; others use the black
            // action bar colour with the select label.
            themeItemViewHolder.themesCard.setCardBackgroundColor(context.getResources().getColor(R.color.next_plus_color));
            themeItemViewHolder.themeSelection.setText(context.getText(R.string.selected_text));
        }
        else {
            themeItemViewHolder.themesCard.setCardBackgroundColor(context.getResources().getColor(R.color.black_actionbar_color));
            themeItemViewHolder.themeSelection.setText(context.getText(R.string.select_text));
        }

        themeItemViewHolder.themeItemLinearLayout.setOnClickListener(new ThemeItemClickListener(position, themeItemViewHolder));
    }


    @Override
    public int getItemCount() {
        return themesList.size();
    }


    /**
     * Keeps the bind-time position and reads the key for it from themesKeys when tapped.
     */
    private class ThemeItemClickListener implements View.OnClickListener {

        private int position;
        private ThemesViewHolder themesViewHolder;

        ThemeItemClickListener(int position, ThemesViewHolder themesViewHolder) {
            this.position  = position;
            this.themesViewHolder = themesViewHolder;
        }

        @Override
        public void onClick(View v) {
            //update current theme
            String themeClicked = themesKeys.get(position);
            // A null or empty key, or a missing preview callback, makes the tap do nothing and
            // leaves currentTheme unchanged.
            if (themeClicked != null && !themeClicked.isEmpty() && themePreviewInterface != null) {

                // currentTheme is updated before the callback, so any bind that runs during or
                // after it marks the new theme as selected.
                currentTheme = themeClicked;
                themePreviewInterface.themeSelected(themeClicked);

                pageload = false;


            }
        }
    }

    /**
     * Holds the card's views plus the key and selected flag last written by onBindViewHolder.
     */
    public class ThemesViewHolder extends RecyclerView.ViewHolder {
        String themeKey = "";
        boolean themeSelected = false;
        ImageView themeImageView;
        TextView themeTitle;
        TextView themeSelection;
        LinearLayout themeItemLinearLayout;
        CardView themesCard;

        public ThemesViewHolder(View v) {
            super(v);

            themeImageView = (ImageView)v.findViewById(R.id.theme_image);
            themeTitle = (TextView)v.findViewById(R.id.theme_name);
            themeSelection = (TextView)v.findViewById(R.id.theme_selection);
            themeItemLinearLayout = (LinearLayout) v.findViewById(R.id.theme_view_linear_layout);
            themesCard = (CardView) v.findViewById(R.id.theme_cardview);
        }
    }
}
