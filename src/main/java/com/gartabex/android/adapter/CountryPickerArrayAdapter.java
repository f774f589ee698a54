/*
 * Lists countries by position from two parallel arrays, showing each name with "+" and the calling
 * code that libphonenumber's PhoneNumberUtil gives for the region code at the same index. Views
 * are recycled through a holder stored in the view tag.
 */
package com.gartabex.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.gartabex.android.R;

public class CountryPickerArrayAdapter extends BaseAdapter {
    private Context mContext;
    private String[] mCountryCodes, mCountryNames;
    private LayoutInflater mLayoutInflater;
    private PhoneNumberUtil phoneNumberUtil;

    public CountryPickerArrayAdapter(Context context, String[] countryCode, String[] countryNames) {
        this.mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);
        phoneNumberUtil = PhoneNumberUtil.getInstance();
        mCountryCodes = countryCode;
        mCountryNames = countryNames;
    }

    @Override
    public int getCount() {
        // The count comes from the codes array, so the names array needs at least as many entries.
        return mCountryCodes.length;
    }

    @Override
    public String getItem(int position) {
        return mCountryNames[position];
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        CountryPickerViewHolder holder;

        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.country_code_layout, parent, false);

            holder = new CountryPickerViewHolder();

            holder.countryCodeTextView = (TextView) convertView.findViewById(R.id.country_code);
            holder.countryName = (TextView) convertView.findViewById(R.id.country_name);

            convertView.setTag(holder);
        } else {
            holder = (CountryPickerViewHolder) convertView.getTag();
        }

        // getCountryCodeForRegion returns 0 for a region it does not support, which shows as "+0".
        holder.countryCodeTextView.setText("+" + String.valueOf(phoneNumberUtil.getCountryCodeForRegion(mCountryCodes[position])));
        holder.countryName.setText(mCountryNames[position]);

        return convertView;
    }

    /**
     * Kept in the view's tag so a recycled row skips the findViewById lookups.
     */
    private class CountryPickerViewHolder {
        private TextView countryCodeTextView;

        private TextView countryName;

    }
}
