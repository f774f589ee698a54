/*
 * Shows a fast-scrolling list of countries built from two resource string arrays, one of region
 * codes and one of names, and lets the user narrow it with an action-bar search field. Tapping a
 * row sets that country's region code as an OK result on the hosting activity and finishes the
 * activity. onCreate restores the saved search state and builds the adapter, and onCreateView
 * wires the list and calls setActionBar, which enables the options menu. onCreateOptionsMenu then
 * builds the search view, reopens it and applies the saved query again. The query listener, the
 * expand listener and onSaveInstanceState share searchQuery and isSearching, which carry a search
 * across recreation.
 */
package com.gartabex.android.fragment;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.text.InputType;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gartabex.android.R;
import com.gartabex.android.activity.BaseActivity;
import com.gartabex.android.activity.GeneralSettingActivity;
import com.gartabex.android.adapter.CountryPickerAdapter;
import com.gartabex.android.util.UIUtils;
import com.gartabex.util.Logger;
import com.gartabex.util.PhoneUtils;

/**
 * Lets the user pick a country from a searchable list and returns its region code to the calling activity.
 */
public class CountryPickerFragment extends BaseFragment {

    public static String TAG = "com.gartabex.android.fragment.CountryPickerFragment";

    /**
     * Bundle keys under which onSaveInstanceState stores the search text and whether the search
     * view was expanded; onCreate reads them back.
     */
    private static final String ARG_SEARCH_QUERY = "com.gartabex.android.activity.ARG_SEARCH_QUERY";
    private static final String ARG_IS_SEARCHING = "com.gartabex.android.activity.ARG_IS_SEARCHING";

    /* UI Elements */
    private ListView countryList;
    private View countriesView;
    private View viewRoot;
    private CountryPickerAdapter countryPickerAdapter;

    //search
    private SearchView searchView;
    /**
     * Holds the last text passed to filterAdapter or restored from saved state, and is set to null
     * when the search view collapses.
     */
    private String searchQuery;
    /**
     * True while the search action view is expanded. The expand listener sets it and
     * onSaveInstanceState saves it, so onCreateOptionsMenu can reopen the search after recreation
     * even with empty text.
     */
    private boolean isSearching;

    public static CountryPickerFragment newInstance() {
        return new CountryPickerFragment();
    }

    public CountryPickerFragment() {
    }

    /**
     * ******************************************************
     * Lifecycle methods
     * *****************************************************
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When isUserMissing reports true, setup stops here and the adapter stays null.
        // onCreateView also returns before using it, so setActionBar, which enables the options
        // menu, is never reached.
        if (isUserMissing()) {
            return;
        }

        if (savedInstanceState != null) {
            searchQuery = savedInstanceState.getString(ARG_SEARCH_QUERY);
            isSearching = savedInstanceState.getBoolean(ARG_IS_SEARCHING);
        }

        // The adapter gets the code and name arrays from resources, and the click handler later
        // maps a tapped name back to its code through the same two arrays.
        countryPickerAdapter = new CountryPickerAdapter(getActivity(), getActivity().getResources().getStringArray(R.array.country_codes), getActivity().getResources().getStringArray(R.array.country_names));

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        viewRoot = inflater.inflate(R.layout.fragment_country_picker, container, false);

        // Returns the bare layout with no list wiring or action bar setup, matching the early exit
        // in onCreate that left the adapter null.
        if (isUserMissing()) {
            return viewRoot;
        }

        setActionBar();

        countriesView = viewRoot.findViewById(R.id.contacts_list);
        countryList = (ListView) viewRoot.findViewById(R.id.list);
        countryList.setAdapter(countryPickerAdapter);
        countryList.setFastScrollEnabled(true);

        countryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped item's string form is passed as the country name, and PhoneUtils
                // resolves it to a region code using the code and name arrays. The same lookup is
                // repeated below for the result.
                Logger.debug(TAG, "***Country code to be sent: " + PhoneUtils.getRegionCodeForCountryName(getActivity().getResources().getStringArray(R.array.country_codes),
                    getActivity().getResources().getStringArray(R.array.country_names),
                    countryPickerAdapter.getItem(position).toString()));

                // The region code goes out under the key the settings activity defines, and
                // finishing the activity hands the result back to its caller.
                Intent intent = new Intent();
                intent.putExtra(GeneralSettingActivity.ADDRESS_BOOK_COUNTRY_CODE_PICK_INTENT, PhoneUtils.getRegionCodeForCountryName(getActivity().getResources().getStringArray(R.array.country_codes),
                    getActivity().getResources().getStringArray(R.array.country_names),
                    countryPickerAdapter.getItem(position).toString()));
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();

            }
        });

        return viewRoot;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the text shown in the search view rather than searchQuery. If the view is not
        // built yet this is an empty string, which onCreateOptionsMenu treats the same as no
        // query.
        outState.putString(ARG_SEARCH_QUERY, (searchView != null && searchView.getQuery() != null) ? String.valueOf(searchView.getQuery()) : "");
        outState.putBoolean(ARG_IS_SEARCHING, isSearching);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * ******************************************************
     * Search Methods
     * *****************************************************
     */

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // No menu is built while the fragment is detached, because the search setup needs the
        // activity's search service and component name.
        if (getActivity() == null) {
            return;
        }
        inflater.inflate(R.menu.country_picker_menu, menu);
        // get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

        // Get the search menu item.
        final MenuItem searchItem = menu.findItem(R.id.menu_search);
        // Get SearchView object.
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        // Capitalize each word typed into the search field
        searchView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        searchView.setSubmitButtonEnabled(false);
        searchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEARCH);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        // previousQuery stops repeated work. A submit with the same text as the last seen query
        // only hides the keyboard, and the white span is applied again only when the text changes.
        final SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
            String previousQuery;
            final ForegroundColorSpan queryColor = new ForegroundColorSpan(Color.WHITE);

            //Invoked when a submit action is performed
            @Override
            public boolean onQueryTextSubmit(String query) {
                //Close the keyboard
                UIUtils.setSoftKeyboardVisible(getActivity(), searchView, false);
                // Example: typing "Fra" already filtered on and stored "Fra" through
                // onQueryTextChange, so submitting "Fra" skips this block.
                if (!query.equals(previousQuery)) {
                    filterAdapter(query);
                    previousQuery = query;
                    CharSequence shownQuery = searchView.getQuery();
                    // The shown query is colored white only when the view exposes it as a
                    // Spannable; otherwise no color is applied.
                    if (shownQuery instanceof Spannable) {
                        ((Spannable) shownQuery).setSpan(queryColor, 0, shownQuery.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    }
                }
                return true;
            }

            //Invoked when new character is entered in a query
            @Override
            public boolean onQueryTextChange(String newText) {

                // Filters on every change, including empty text, which passes an empty constraint
                // to the adapter's filter. previousQuery is not updated for empty text.
                filterAdapter(newText);
                if (!newText.equals(previousQuery) && !TextUtils.isEmpty(newText)) {
                    previousQuery = newText;
                    CharSequence shownQuery = searchView.getQuery();
                    if (shownQuery instanceof Spannable) {
                        ((Spannable) shownQuery).setSpan(queryColor, 0, shownQuery.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    }
                }
                return true;
            }
        };

        // Reopens the search after recreation if there was saved text or the view was expanded.
        // Passing false to setQuery fills the field without submitting it.
        if (!TextUtils.isEmpty(searchQuery) || isSearching) {
            // Expand the searchView to display the filtered Query
            MenuItemCompat.expandActionView(searchItem);
            searchView.setQuery(searchQuery, false);
        }
        // The listener is attached only after the restored text is set, so that setQuery does not
        // reach filterAdapter. The restored filter is applied directly at the end of this method.
        searchView.clearFocus();
        searchView.setOnQueryTextListener(queryTextListener);
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                isSearching = true;
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing empties the field and resets both search fields, so a later save or
                // menu rebuild does not reopen the search.
                searchView.setQuery("", false);
                isSearching = false;
                searchQuery = null;
                return true;
            }
        });

        if (!TextUtils.isEmpty(searchQuery)) {
            // Applies the saved filter again to the rebuilt adapter and colors the restored text.
            queryTextListener.onQueryTextChange(searchQuery);
        }
        super.onCreateOptionsMenu(menu, inflater);

    }

    /**
     * Records the constraint as the current query and hands it to the adapter's filter. Both query
     * callbacks filter through this method.
     */
    private void filterAdapter(String constraint) {

        Logger.debug(TAG, "filterAdapter() constraint " + constraint);

        searchQuery = constraint;
        countryPickerAdapter.getFilter().filter(constraint);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_search) {
            Toast.makeText(getActivity(), "Search Pressed", Toast.LENGTH_SHORT).show();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Enables the options menu and shows the home button. It also replaces the action bar title
     * with a custom single-line view showing the country-selection text.
     */
    private void setActionBar() {
        setHasOptionsMenu(true);
        // The host must be both an AppCompatActivity and a BaseActivity; any other host fails
        // these casts with a ClassCastException.
        AppCompatActivity activity = ((AppCompatActivity) getActivity());
        ((BaseActivity) activity).setHomeButtonVisibility(true, true);
        ActionBar actionBar = activity.getSupportActionBar();
        LayoutInflater inflater = LayoutInflater.from(activity);
        final View titleBar = inflater.inflate(R.layout.actionbar_custom_single_line, null);
        actionBar.setCustomView(titleBar, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.LEFT));
        TextView tvActionBarTitle = (TextView) titleBar.findViewById(R.id.actionbar_title);
        tvActionBarTitle.setText(R.string.select_country_action_bar_text);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setElevation(0);
        // Tapping the title navigates up to the host's declared parent activity without setting a
        // result.
        tvActionBarTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent upIntent = NavUtils.getParentActivityIntent(getActivity());
                NavUtils.navigateUpTo(getActivity(), upIntent);
            }
        });
    }
}
