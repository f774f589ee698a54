/*
 * Shows past search strings as autocomplete suggestions. searchHistory holds the full history and
 * autoCompleteSearch holds the rows currently shown; both start as the same list. SearchGifFilter
 * keeps the entries that start with the typed text, ignoring case, and publishResults makes that
 * the shown list. An empty constraint shows the whole history.
 */
package com.gartabex.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.gartabex.android.R;

import java.util.ArrayList;
import java.util.List;

public class SearchGifAdapter extends  BaseAdapter implements Filterable {

    private LayoutInflater inflater;

    private Context context;

    /**
     * The rows currently shown; replaced by each published filter result.
     */
    private List<String> autoCompleteSearch;

    // full search history, kept apart from the currently shown (filtered) list
    private List<String> searchHistory;

    private SearchGifFilter searchGifFilter;

    public SearchGifAdapter(Context context, List<String> autoCompleteSearch) {
        this.context = context;
        this.autoCompleteSearch = autoCompleteSearch;
        this.searchHistory = autoCompleteSearch;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Resets both the shown list and the history to the given list; it does not call
     * notifyDataSetChanged itself.
     */
    public void setSearchHistory(List<String> autoCompleteSearch) {
        this.autoCompleteSearch = autoCompleteSearch;
        this.searchHistory = autoCompleteSearch;
    }

    @Override
    public int getCount() {
        return autoCompleteSearch.size();
    }

    @Override
    public Object getItem(int position) {
        return autoCompleteSearch.get(position);
    }

    /**
     * Every row reports id 0.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        // A new row is inflated only when there is no recycled view; the holder caches the
        // TextView in the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_search_history, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.searchElement = (TextView) convertView.findViewById(R.id.gif_history_textView);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        String searchElement = (String) getItem(position);

        viewHolder.searchElement.setText(searchElement);

        return convertView;
    }

    @Override
    public Filter getFilter() {
        // One filter instance is created lazily and returned on every call.
        if (searchGifFilter == null) {
            searchGifFilter = new SearchGifFilter();
        }
        return searchGifFilter;
    }

    private class SearchGifFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults results = new FilterResults();

            // A null or empty constraint shows the whole history list object.
            if (constraint == null || constraint.length() == 0) {
                results.values = searchHistory;
                results.count = searchHistory.size();
            } else {

                List<String> filterList = new ArrayList<>();
                for (String search : searchHistory) {
                    // Prefix test ignoring case; for example, "cat" matches "Cats" but not
                    // "wildcat".
                    if (search.toLowerCase().startsWith(constraint.toString().toLowerCase())) {
                        filterList.add(search);
                    }
                }
                results.values = filterList;
                results.count = filterList.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            // The published result replaces only the shown list, so searchHistory stays whole for
            // the next filtering.
            autoCompleteSearch = (List<String>) results.values;
            notifyDataSetChanged();
        }
    }

    private class ViewHolder {
        private TextView searchElement;
    }
}
