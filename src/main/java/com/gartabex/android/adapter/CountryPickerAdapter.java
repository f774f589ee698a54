/*
 * Shows a filterable list of country names, each with a line holding its country code formatted by
 * the prefix_format string. The names array is copied into the full list, and CountryFilter
 * narrows that list by case-insensitive substring and publishes the shown list, which getCount,
 * getItem and getView read by position. A row's code is found from its name, which is passed to
 * PhoneUtils together with both arrays, so the code stays correct after filtering.
 */
package com.gartabex.android.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.gartabex.android.GartaBexApplication;
import com.gartabex.android.R;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.util.PhoneUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CountryPickerAdapter extends BaseAdapter implements Filterable {
    private Context context;

    private LayoutInflater inflater;

    private GartaBexAPI gartaBexApi;

    private List<String> listData;

    private List<String> filteredData;

    private String filterConstraint;
    private CountryFilter countryFilter;
    private String[] mCountryCodes;
    private String[] mCountryNames;
    private ArrayList<String> mItems;

    public CountryPickerAdapter(Context context, String[] mCountryCodes, String[] mCountryNames) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The context's application must be a GartaBexApplication, because it is cast to one here.
        gartaBexApi = ((GartaBexApplication) context.getApplicationContext()).getGartaBexAPI();
        listData = new ArrayList<>();
        filteredData = new ArrayList<>();
        this.mCountryCodes = mCountryCodes;
        this.mCountryNames = mCountryNames;
        // The names are copied into mItems, and both lists share that one instance until a filter
        // publishes.
        mItems = new ArrayList<>(this.mCountryNames.length);
        Collections.addAll(mItems, mCountryNames);
        listData = mItems;
        filteredData = mItems;
        if (filterConstraint != null) {
            getFilter().filter(filterConstraint);
        } else {
            notifyDataSetChanged();
        }
    }


    @Override
    public int getCount() {
        return filteredData.size();
    }

    @Override
    public Object getItem(int position) {
        return filteredData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * A single view type, so any recycled convertView can be reused for any row.
     */
    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CountryPickerViewHolder holder;
        // Reuses convertView and finds its holder through the view tag; a new view is inflated
        // only when none is passed in.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.country_picker_list_item, parent, false);
            holder = new CountryPickerViewHolder();
            holder.label = (TextView) convertView.findViewById(android.R.id.title);
            holder.country = (TextView) convertView.findViewById(R.id.country);
            holder.extension = (TextView) convertView.findViewById(R.id.extension);
            convertView.setTag(holder);
        } else {
            holder = (CountryPickerViewHolder) convertView.getTag();
        }

        String item = filteredData.get(position);
        holder.country.setText(item);
        // Looks up the region for the row's name, not its position, so the code matches the name
        // even in a filtered list.
        holder.extension.setText(context.getString(R.string.prefix_format, PhoneUtils.getCorrectCountryCode(PhoneUtils.getRegionCodeForCountryName(mCountryCodes, mCountryNames, item))));

        return convertView;
    }

    @Override
    public Filter getFilter() {
        if (countryFilter == null) {
            countryFilter = new CountryFilter();
        }
        return countryFilter;
    }

    private static class CountryPickerViewHolder {
        private TextView label;

        private TextView country;

        private TextView extension;
    }

    private class CountryFilter extends Filter {

        @Override
        protected Filter.FilterResults performFiltering(CharSequence constraint) {

            FilterResults results = new Filter.FilterResults();

            // A null or empty constraint returns listData itself. Example: "ger" keeps "Germany"
            // and also "Algeria", because the match can fall anywhere in the name.
            if (!TextUtils.isEmpty(constraint)) {
                List<String> newValues = new ArrayList<>();
                for (String string : listData) {
                    if (string.toLowerCase().contains(constraint.toString().toLowerCase())) {
                        newValues.add(string);
                    }
                }
                results.values = newValues;
                results.count = newValues.size();
            } else {
                results.values = listData;
                results.count = listData.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the main thread and records the constraint before refreshing the list.
            filteredData = (List<String>) results.values;
            filterConstraint = constraint != null ? constraint.toString() : null;
            notifyDataSetChanged();
        }
    }
}
