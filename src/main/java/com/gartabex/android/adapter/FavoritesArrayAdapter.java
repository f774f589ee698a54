/*
 * Renders contact methods as single-line text rows, formatting each one as its label, a colon and
 * a space, then its formatted address.
 */
package com.gartabex.android.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.gartabex.android.util.TextUtil;
import com.gartabex.data.ContactMethod;
import com.gartabex.npi.GartaBexAPI;

/**
 * The contact methods offered in the "add to favorites" dialog, each shown as "label: address".
 */
public class FavoritesArrayAdapter extends ArrayAdapter<ContactMethod> {

    public FavoritesArrayAdapter(Context context, int resource, GartaBexAPI gartaBexAPI) {
        super(context, resource);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The superclass inflates or reuses the row from the resource id; the cast assumes that
        // resource's root view is a TextView.
        TextView view = (TextView) super.getView(position, convertView, parent);
        ContactMethod method = getItem(position);
        view.setText(TextUtil.getContactMethodLabel(method, getContext()) + ": "
                + TextUtil.getFormattedContactMethodAddress(method, getContext()));
        return view;
    }
}
