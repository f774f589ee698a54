/*
 * Lists the contacts that have at least one contact method that can be added to favorites, with a
 * search box to filter them and an empty screen that opens the address book's new-contact editor.
 * onCreate builds the list adapter, restores the search and filter state, and either starts a
 * contact load or asks for the contacts permission. onContactsLoaded and onContactsUpdated filter
 * each incoming list and push it into the adapter, then switch between the list and the empty
 * screen once the view exists. Text typed in the action-bar search view goes through filterAdapter
 * into the adapter's filter. The search state is kept in fields so that onSaveInstanceState and
 * onCreateOptionsMenu can reopen a search after the fragment is recreated.
 */
package com.gartabex.android.fragment;

import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.NavUtils;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gartabex.android.R;
import com.gartabex.android.activity.BaseActivity;
import com.gartabex.android.activity.CustomizeNumberActivity;
import com.gartabex.android.adapter.ContactListAdapter;
import com.gartabex.android.util.PermissionsUtil;
import com.gartabex.android.util.UIUtils;
import com.gartabex.android.view.CustomLinearLayoutManager;
import com.gartabex.data.Contact;
import com.gartabex.data.ContactMethod;
import com.gartabex.util.Logger;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class ContactsAddFavoritesFragment extends BaseFragment implements EasyPermissions.PermissionCallbacks {

    public static String TAG = "com.gartabex.android.fragment.ContactsAddFavoritesFragment";
    /**
     * Bundle keys used by onSaveInstanceState to save the filter mode, whether the search view was
     * expanded, and the search text, and by onCreate to read them back.
     */
    private static final String ARG_FILTER_GARTABEX = "com.gartabex.android.activity.ARG_FILTER_GARTABEX";
    private static final String ARG_IS_SEARCHING = "com.gartabex.android.activity.ARG_IS_SEARCHING";
    private static final String ARG_SEARCH_QUERY = "com.gartabex.android.activity.ARG_SEARCH_QUERY";

    /**
     * Request code passed to EasyPermissions; the result comes back through
     * onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST = 1338;

    /**
     * Whether only GartaBex contacts are shown; this decides which empty state is shown
     * when the list has no contacts.
     */
    private boolean filterGartaBex = false;
    /**
     * Last contact list that passed filterNonFavoriteContacts; its emptiness decides the list or
     * empty-screen visibility in onContactsLoaded.
     */
    private List<Contact> filteredNonFavoriteContacts;
    private ContactListAdapter nonFavoriteContactsAdapter;
    /**
     * Text last sent to the adapter's filter; it is restored from the saved state and reapplied
     * when the options menu is built.
     */
    private String searchQuery;
    /**
     * True while the search action view is expanded; it is set by the expand listener and cleared
     * on collapse, so an open but empty search can be reopened after recreation.
     */
    private boolean isSearching;
    private View viewRoot;
    private SearchView searchView;
    private Contact profileContact;
    private View contactsView;
    private View emptyContactsView;
    private View regularContactsGradient;
    private RecyclerView stickyContactList;
    private ImageView emptyNativeContactsImageView;

    public static ContactsAddFavoritesFragment newInstance() {
        return new ContactsAddFavoritesFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no user, the method returns before the adapter exists, so later code must allow
        // nonFavoriteContactsAdapter to be null.
        if (isUserMissing()) {
            return;
        }

        nonFavoriteContactsAdapter = new ContactListAdapter(getActivity(), gartaBexAPI, R.layout.contact_for_method_selection_list_item);
        nonFavoriteContactsAdapter.setShowContactCount(false);
        nonFavoriteContactsAdapter.setAdapterAsAddFavoritesScreen(true);

        // getContacts(false) is started only when the contacts permission is already held;
        // otherwise the load is started from onPermissionsGranted once the user accepts.
        if (EasyPermissions.hasPermissions(getActivity(), PermissionsUtil.CONTACTS_PERMISSIONS)) {
            gartaBexAPI.getContactsService().getContacts(false);
        } else {
            EasyPermissions.requestPermissions(this, null, PERMISSION_REQUEST, PermissionsUtil.CONTACTS_PERMISSIONS);
        }

        // Dialog requests from the adapter are moved to the main thread before showDialog runs,
        // and the subscription is added to the fragment's disposables.
        addToDisposables(nonFavoriteContactsAdapter.getShowDialogObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showDialog));

        // The saved state is read after the adapter is set up; onCreateView then uses
        // filterGartaBex, and onCreateOptionsMenu uses searchQuery and isSearching.
        if (savedInstanceState != null) {
            searchQuery = savedInstanceState.getString(ARG_SEARCH_QUERY);
            isSearching = savedInstanceState.getBoolean(ARG_IS_SEARCHING);
            filterGartaBex = savedInstanceState.getBoolean(ARG_FILTER_GARTABEX);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewRoot = inflater.inflate(R.layout.fragment_contacts_add_favorites, container, false);

        // Without a user, only the bare layout is returned, and no action bar, list or
        // empty-screen setup takes place.
        if (isUserMissing()) {
            return viewRoot;
        }
        setActionBar();

        contactsView = viewRoot.findViewById(R.id.contacts_list);
        emptyContactsView = viewRoot.findViewById(R.id.empty_contacts);
        emptyNativeContactsImageView = (ImageView) viewRoot.findViewById(R.id.empty_native_contacts_imageView);
        // The empty-state image is set in code rather than through the layout.
        emptyNativeContactsImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_empty_contacts));

        stickyContactList = (RecyclerView) viewRoot.findViewById(R.id.list);
        // The adapter may already hold contacts from an earlier onContactsLoaded, so the
        // visibility checks below use its current item count.
        stickyContactList.setAdapter(nonFavoriteContactsAdapter);
        stickyContactList.setLayoutManager(new CustomLinearLayoutManager(getActivity()));


        ((LinearLayout) viewRoot.findViewById(R.id.empty_screen_add_contact)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // ACTION_INSERT with the raw-contact MIME type opens the system new-contact
                // editor, and the extra asks that editor to close once the contact is saved so
                // that the user comes back here.
                Intent i = new Intent(Intent.ACTION_INSERT);
                i.putExtra("finishActivityOnSaveCompleted", true);
                i.setType(ContactsContract.RawContacts.CONTENT_TYPE);

                try {
                    startActivity(i);
                } catch (final ActivityNotFoundException e) {
                    Logger.error(TAG + " Cannot save contact to the addressbook", e);
                    Toast.makeText(ContactsAddFavoritesFragment.this.getActivity(), getResources().getString(R.string.no_addressbook_app), Toast.LENGTH_SHORT).show();
                }
            }
        });

        setUpEmptyScreens();

        // In GartaBex-only mode an empty list hides both the list and the empty-contacts screen.
        // In the normal mode the empty screen is shown instead.
        if (filterGartaBex) {
            // In GartaBex-only mode, the list is filled straight from the service's GartaBex
            // contacts instead of waiting for onContactsLoaded.
            nonFavoriteContactsAdapter.updateContacts(gartaBexAPI.getContactsService().getGartaBexContacts());

            if (nonFavoriteContactsAdapter.getItemCount() == 0) {
                contactsView.setVisibility(View.GONE);
                emptyContactsView.setVisibility(View.GONE);
            } else {
                contactsView.setVisibility(View.VISIBLE);
                emptyContactsView.setVisibility(View.GONE);
            }
        } else {
            // In normal mode, nothing is loaded here; an adapter that is still empty shows the
            // add-contact screen until a loaded list arrives.
            if (nonFavoriteContactsAdapter.getItemCount() == 0) {
                contactsView.setVisibility(View.GONE);
                emptyContactsView.setVisibility(View.VISIBLE);
            } else {
                contactsView.setVisibility(View.VISIBLE);
                emptyContactsView.setVisibility(View.GONE);
            }
        }


        return viewRoot;
    }

    /**
     * Sets up the vertical gradient behind the regular-contacts area and the tap action of the
     * add-contact button on the empty screen.
     */
    private void setUpEmptyScreens() {
        emptyContactsView = viewRoot.findViewById(R.id.empty_contacts);
        regularContactsGradient = viewRoot.findViewById(R.id.gradient_regular_contacts_layout);

        ShapeDrawable.ShaderFactory sf;

        // The gradient stops depend on orientation. A fixed drawable is not used because the
        // factory's resize receives the drawable's real height, so the stops scale with the view.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

            // Gradient for lanscape mode
            sf = new ShapeDrawable.ShaderFactory() {
                @Override
                public Shader resize(int width, int height) {
                    // The first color has a zero alpha byte, so the gradient starts fully
                    // transparent and becomes opaque at half the height. For example, with a
                    // height of 400 it is clear at 0, fades in up to 200, and stays solid down to
                    // 400.
                    Shader linearGradient = new LinearGradient(0, 0, 0, height,
                            new int[]{
                                    Color.parseColor("#00008A77"),
                                    Color.parseColor("#008A77"),
                                    Color.parseColor("#008A77")},
                            new float[]{
                                    0, 0.5f, 1
                            }, Shader.TileMode.REPEAT);
                    return linearGradient;
                }
            };
        } else {

            // Gradient for portrait mode
            sf = new ShapeDrawable.ShaderFactory() {
                @Override
                public Shader resize(int width, int height) {
                    // The gradient is transparent for the top third, fades in between 0.33 and
                    // 0.66 of the height, and is solid below that. For example, with a height of
                    // 300 it is clear down to about 99 and solid from about 198.
                    Shader linearGradient = new LinearGradient(0, 0, 0, height,
                            new int[]{
                                    Color.parseColor("#00008A77"),
                                    Color.parseColor("#00008A77"),
                                    Color.parseColor("#008A77"),
                                    Color.parseColor("#008A77")},
                            new float[]{
                                    0, 0.33f, 0.66f, 1
                            }, Shader.TileMode.REPEAT);
                    return linearGradient;
                }
            };
        }

        // PaintDrawable with a RectShape is used because it accepts a ShaderFactory, which is
        // called again on each bounds change.
        PaintDrawable paint = new PaintDrawable();
        paint.setShape(new RectShape());
        paint.setShaderFactory(sf);
        regularContactsGradient.setBackground(paint);

        ((LinearLayout) viewRoot.findViewById(R.id.empty_screen_add_contact)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                HashMap<String, String> params = new HashMap<>();
                params.put("screenname", "emptyContactsScreen");
                gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("addAContactTap", params);
                Intent i = new Intent(Intent.ACTION_INSERT);
                i.putExtra("finishActivityOnSaveCompleted", true);
                i.setType(ContactsContract.RawContacts.CONTENT_TYPE);

                try {
                    startActivity(i);
                } catch (final ActivityNotFoundException e) {
                    Logger.error(TAG + " Cannot save contact to the addressbook", e);
                    Toast.makeText(ContactsAddFavoritesFragment.this.getActivity(), getResources().getString(R.string.no_addressbook_app), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    void findFriends() {
        ContactsFragment.findFriends(getActivity(), gartaBexAPI);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The adapter is null if onCreate stopped early for a missing user. Otherwise, the
        // add-favorites flag set in onCreate is switched back off.
        if (nonFavoriteContactsAdapter != null) {
            nonFavoriteContactsAdapter.setAdapterAsAddFavoritesScreen(false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The search view's live text is saved instead of the searchQuery field, and an empty
        // string is saved when there is no search view. An empty value does not reopen the search
        // unless isSearching is also true.
        outState.putString(ARG_SEARCH_QUERY, searchView != null && searchView.getQuery() != null ? String.valueOf(searchView.getQuery()) : "");
        outState.putBoolean(ARG_FILTER_GARTABEX, filterGartaBex);
        outState.putBoolean(ARG_IS_SEARCHING, isSearching);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is built only while the fragment is attached, because the search setup needs
        // the activity's SearchManager and component name.
        if (getActivity() == null) {
            return;
        }

        inflater.inflate(R.menu.contacts_add_favorites_fragment_menu, menu);

        super.onCreateOptionsMenu(menu, inflater);

        final SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        final MenuItem searchMenuItem = menu.findItem(R.id.menu_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        searchView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        searchView.setSubmitButtonEnabled(false);
        searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));

        // The listener is attached only after any saved query has been put back below. The query
        // is then applied once by an explicit onQueryTextChange call.
        SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {

            // Last query this listener styled. The span is set on the shown text in place, so the
            // typed text and the cursor stay as they are.
            private String previousQuery;
            // A single white span instance is shared by every setSpan call. Setting it again on
            // the same text moves it instead of stacking copies.
            final ForegroundColorSpan queryColor = new ForegroundColorSpan(Color.WHITE);

            @Override
            public boolean onQueryTextSubmit(String newText) {
                // Submit hides the keyboard. It filters only when the text differs from the last
                // styled query, which onQueryTextChange has usually already applied.
                UIUtils.setSoftKeyboardVisible(getActivity(), searchView, false);
                if (!newText.equals(previousQuery)) {
                    filterAdapter(newText);
                    previousQuery = newText;
                    CharSequence shownQuery = searchView.getQuery();
                    if (shownQuery instanceof Spannable) {
                        ((Spannable) shownQuery).setSpan(queryColor, 0, shownQuery.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    }
                }

                // Returning true marks the submit as handled, so the SearchView does not send its
                // default search intent.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every change is filtered, including an empty one. Only non-empty text is
                // recorded and colored, so after clearing, previousQuery still holds the last
                // non-empty query.
                filterAdapter(newText);
                if (!newText.equals(previousQuery)) {
                    if (!TextUtils.isEmpty(newText)) {
                        previousQuery = newText;
                        CharSequence shownQuery = searchView.getQuery();
                        if (shownQuery instanceof Spannable) {
                            ((Spannable) shownQuery).setSpan(queryColor, 0, shownQuery.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        }
                    }
                }

                return true;
            }
        };

        // After recreation, the action view is expanded again if there was saved text or if it was
        // expanded when the state was saved.
        if (!TextUtils.isEmpty(searchQuery) || isSearching) {
            MenuItemCompat.expandActionView(searchMenuItem);
            // Passing false puts the text back without submitting it.
            searchView.setQuery(searchQuery, false);
        }

        // Focus is cleared so that the keyboard does not pop up when the restored search view
        // appears.
        searchView.clearFocus();

        searchView.setOnQueryTextListener(queryTextListener);

        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                isSearching = true;
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing clears the text and the saved state, so a later save and restore does
                // not reopen the search.
                searchView.setQuery("", false);
                isSearching = false;
                searchQuery = null;
                return true;
            }
        });

        // A restored non-empty query is run through the listener once, which filters the list and
        // colors the text, because setQuery ran before the listener was attached.
        if (!TextUtils.isEmpty(searchQuery)) {
            queryTextListener.onQueryTextChange(searchQuery);
        }
    }

    /**
     * Stores the query so that menu rebuilds and state saving can reuse it, then hands the text to
     * the adapter's filter.
     */
    private void filterAdapter(String searchQuery) {
        Logger.debug(TAG, "filterAdapter() constraint " + searchQuery);
        this.searchQuery = searchQuery;
        nonFavoriteContactsAdapter.getFilter().filter(searchQuery);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The find-friends item delegates to ContactsFragment.findFriends; any other item goes
            // to the superclass.
            case R.id.menu_find_friends:
                findFriends();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onContactsLoaded(List<Contact> contacts) {
        Logger.debug(TAG, "onContactsLoaded() " + contacts.size());

        // While only GartaBex contacts are shown, loaded address-book contacts leave the adapter
        // unchanged.
        if(this.filterGartaBex) {

            // do nothing
        } else {
            // This returns only when both the adapter and the activity are missing. A null adapter
            // with an attached activity gets a new adapter below.
            if (nonFavoriteContactsAdapter == null && getActivity() == null) {
                return;
            }

            // The incoming list is reduced to contacts that have a favoritable method before the
            // adapter sees it.
            filteredNonFavoriteContacts =   filterNonFavoriteContacts(contacts);

            if (nonFavoriteContactsAdapter == null) {
                // An adapter built here also needs its dialog stream subscribed, as in onCreate.
                // Otherwise its dialog requests would never be shown.
                nonFavoriteContactsAdapter = new ContactListAdapter(
                        filteredNonFavoriteContacts,
                        getActivity(),
                        gartaBexAPI,
                        R.layout.contact_for_method_selection_list_item);
                nonFavoriteContactsAdapter.setShowContactCount(false);

                addToDisposables(nonFavoriteContactsAdapter.getShowDialogObservable()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::showDialog));

            } else {
                nonFavoriteContactsAdapter.updateContacts(filteredNonFavoriteContacts);
            }

            // Before onCreateView runs there are no views to toggle. onCreateView then sets their
            // visibility from the adapter's count.
            if (contactsView == null) {
                return;
            }

            if (!filterGartaBex) {
                if (filteredNonFavoriteContacts.isEmpty()) {
                    contactsView.setVisibility(View.GONE);
                    emptyContactsView.setVisibility(View.VISIBLE);
                } else {
                    contactsView.setVisibility(View.VISIBLE);
                    emptyContactsView.setVisibility(View.GONE);
                }
            } else {
                if (filteredNonFavoriteContacts.isEmpty()) {
                    contactsView.setVisibility(View.GONE);
                    emptyContactsView.setVisibility(View.GONE);
                } else {
                    contactsView.setVisibility(View.VISIBLE);
                    emptyContactsView.setVisibility(View.GONE);
                }
            }
        }

    }

    @Override
    public void onContactsUpdated(List<Contact> contacts) {
        // An updated list is handled exactly like a first load, so it is filtered again and
        // replaces the adapter's contents.
        Logger.debug(TAG, "onContactsUpdated() " + contacts.size());

        this.onContactsLoaded(contacts);

    }

    @Override
    protected DialogFragment onCreateDialog(String tag) {
        // The dialog tag maps to a custom dialog whose id is checked again in
        // onPositiveOrNeutralClicked to recognize its button presses. Any other tag is left to the
        // superclass.
        if("com.gartabex.android.NEEDS_TPTN_DIALOG".equals(tag)) {
            return GartaBexCustomDialogFragment.newInstance(
                    111751,
                    getString(R.string.complete_action_number_needed),
                    getString(R.string.phone_number_required),
                    getString(R.string.btn_not_now),
                    getString(R.string.get_a_number));
        }
        return super.onCreateDialog(tag);
    }

    @Override
    public void onPositiveOrNeutralClicked(GartaBexCustomDialogFragment fragment, int dialogID) {
        // Only the number-needed dialog reacts to a positive or neutral press: it dismisses itself
        // and opens the screen for choosing a number.
        if (dialogID == 111751) {
            dismissDialog("com.gartabex.android.NEEDS_TPTN_DIALOG");
            CustomizeNumberActivity.startActivity(getContext());
        }
    }

    @Override
    public void onNegativeClicked(GartaBexCustomDialogFragment fragment, int dialogID) {
        // A negative press dismisses whichever dialog sent it, using that fragment's own tag.
        dismissDialog(fragment.getTag());
    }

    /**
     * Turns on the options menu, shows the home button, and puts a single-line custom title in the
     * action bar. The host must be both an AppCompatActivity and a BaseActivity, or the casts
     * throw.
     */
    private void setActionBar() {
        setHasOptionsMenu(true);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ((BaseActivity) activity).setHomeButtonVisibility(true, true);
        ActionBar actionBar = activity.getSupportActionBar();
        View customNav = LayoutInflater.from(activity).inflate(R.layout.actionbar_custom_single_line, null);
        // The custom view is left-aligned and vertically centered in place of the standard title,
        // which is hidden two lines below.
        actionBar.setCustomView(customNav, new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.CENTER_VERTICAL));
        TextView actionBarTitleTextView = (TextView) customNav.findViewById(R.id.actionbar_title);
        actionBarTitleTextView.setText(R.string.hint_add_favorite);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        actionBarTitleTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Tapping the title navigates up to the declared parent activity with a slide-down
                // transition. If no parent is declared, the tap does nothing.
                Intent intent = NavUtils.getParentActivityIntent(getActivity());
                if (intent != null) {
                    NavUtils.navigateUpTo(getActivity(), intent);
                    getActivity().overridePendingTransition(R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_bottom);
                }
            }
        });

    }

    /**
     * Filter out contacts that don't have any mobile/numbers that can be added to Favorites.
     */
    private List<Contact> filterNonFavoriteContacts(List<Contact> contacts) {
        // A null input gives an empty list, null entries are skipped, and order is kept. For
        // example, [A with a second method that can be favorited, null, B with none] gives [A].
        List<Contact> filteredList = new ArrayList<>();

        if (contacts != null) {
            for (Contact contact : contacts) {
                if (contact == null) {
                    continue;
                }

                boolean foundPossibleFavorite = false;
                // The scan stops at the first method that can be added to favorites, since one
                // such method is enough to keep the contact.
                for (ContactMethod method : contact.getContactMethods()) {
                    if (method.canAddToFavorites()) {
                        foundPossibleFavorite = true;
                        break;
                    }
                }

                if (foundPossibleFavorite) {
                    filteredList.add(contact);
                }
            }
        }

        return filteredList;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The results are forwarded to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied on this fragment.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Once the permission is granted, the contacts service is notified; this covers the load
        // that onCreate skipped when the permission was missing.
        gartaBexAPI.getContactsService().onPermissionsGrated();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Nothing to do
    }
}
