/*
 * Shows the device contacts that have at least one contact method that can be added to favorites,
 * with an action-bar search box that filters the list and an empty screen that offers to add a
 * contact. onCreate builds the adapter and then either asks the contacts service for contacts or
 * requests the contacts permission. Loads and updates arrive through onContactsLoaded, which
 * filters them into the adapter and, once onCreateView has bound the views, switches between the
 * list and the empty screen. The search text, expanded state and gartabex filter flag are saved in
 * onSaveInstanceState, read back in onCreate and applied again when the options menu is built.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.InputType;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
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

/**
 * Contacts list fragment
 *
 */
public class ContactsMakeCallFragment extends BaseFragment implements EasyPermissions.PermissionCallbacks {
    /**
     * Bundle keys for the search text, the gartabex filter flag and the search-expanded flag;
     * onSaveInstanceState writes them and onCreate reads them back.
     */
    private static final String ARG_SEARCH_QUERY = "com.gartabex.android.activity.ARG_SEARCH_QUERY";

    private static final String ARG_FILTER_GARTABEX = "com.gartabex.android.activity.ARG_FILTER_GARTABEX";

    private static final String ARG_IS_SEARCHING = "com.gartabex.android.activity.ARG_IS_SEARCHING";

    /**
     * Request code for this fragment's own contacts permission request; results carrying any other
     * code belong to the adapter and are passed on to it.
     */
    private static int PERMISSION_REQUEST = 1337;

    public static String TAG = "com.gartabex.android.fragment.ContactsMakeCallFragment";

    private View viewRoot;

    private ContactListAdapter callContactsAdapter;

    private View contactsView;

    private View emptyContactsView;

    private View regularContactsGradient;

    private SearchView searchView;

    /**
     * Last text passed to filterAdapter, or the restored query, and null after the search view
     * collapses; a non-empty value makes onCreateOptionsMenu expand the search and filter again.
     */
    private String searchQuery;

    /**
     * When true, the list shows only the contacts service's gartabex contacts, and
     * onContactsLoaded ignores loads so they cannot replace that list.
     */
    private boolean filterGartaBex = false;

    /**
     * True while the search action view is expanded, so a recreated fragment can reopen the search
     * even when its text is empty.
     */
    private boolean isSearching;

    private Contact profileContact;

    private ImageView emptyNativeContactsImageView;

    private RecyclerView stickyContactList;

    public static ContactsMakeCallFragment newInstance() {
        return new ContactsMakeCallFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returning here leaves callContactsAdapter null, which is why onDestroy and
        // onContactsLoaded check for a null adapter.
        if (isUserMissing()) {
            return;
        }

        // The adapter exists before any view does, so contact loads that arrive early can fill it;
        // onCreateView later attaches it to the list.
        callContactsAdapter = new ContactListAdapter(getActivity(), gartaBexAPI, R.layout.contact_for_method_selection_list_item, this);
        callContactsAdapter.setAdapterAsCallContactsScreen(true);
        callContactsAdapter.setShowContactCount(false);

        // With the permission already held, contacts are requested at once; otherwise
        // EasyPermissions asks the user, and the answer returns through onRequestPermissionsResult
        // and onPermissionsGranted.
        if(EasyPermissions.hasPermissions(getActivity(), PermissionsUtil.CONTACTS_PERMISSIONS)) {
            gartaBexAPI.getContactsService().getContacts(false);
        } else {
            EasyPermissions.requestPermissions(this,  null,  PERMISSION_REQUEST, PermissionsUtil.CONTACTS_PERMISSIONS);
        }

        // The adapter emits dialog requests; each one is passed to showDialog on the main thread,
        // and the subscription is registered with addToDisposables.
        addToDisposables(callContactsAdapter.getShowDialogObservable().observeOn(AndroidSchedulers.mainThread()).subscribe(this::showDialog));

        // Only a recreated fragment has saved values; on first creation the query stays null,
        // searching stays false and the filter stays off.
        if (savedInstanceState != null) {
            searchQuery = savedInstanceState.getString(ARG_SEARCH_QUERY);
            isSearching = savedInstanceState.getBoolean(ARG_IS_SEARCHING);
            filterGartaBex = savedInstanceState.getBoolean(ARG_FILTER_GARTABEX);
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated before the user check so that onCreateView always returns a view, even when the
        // rest of the setup is skipped.
        viewRoot = inflater.inflate(R.layout.fragment_contacts_add_favorites, container, false);

        if (isUserMissing()) {
            return viewRoot;
        }

        // Runs after the user check because it changes the host's action bar and turns on the
        // options menu.
        setActionBar();

        contactsView = viewRoot.findViewById(R.id.contacts_list);
        emptyContactsView = viewRoot.findViewById(R.id.empty_contacts);
        emptyNativeContactsImageView = (ImageView) viewRoot.findViewById(R.id.empty_native_contacts_imageView);
        emptyNativeContactsImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_empty_contacts));

        stickyContactList = (RecyclerView) viewRoot.findViewById(R.id.list);
        CustomLinearLayoutManager customLinearLayoutManager = new CustomLinearLayoutManager(getActivity());
        stickyContactList.setLayoutManager(customLinearLayoutManager);
        // Attaches the adapter made in onCreate, so contacts already loaded into it appear as soon
        // as the list is laid out.
        stickyContactList.setAdapter(callContactsAdapter);

        LinearLayout addContactsBtn = (LinearLayout) viewRoot.findViewById(R.id.empty_screen_add_contact);
        addContactsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent intent = new Intent(Intent.ACTION_INSERT);
                intent.putExtra("finishActivityOnSaveCompleted", true);
                intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Logger.error(TAG + " Cannot save contact to the addressbook", e);
                    Toast.makeText(getActivity(), getResources().getString(R.string.no_addressbook_app), Toast.LENGTH_SHORT).show();
                }
            }
        });

        setUpEmptyScreens();

        // The adapter may already hold contacts loaded before the view existed. With the
        // gartabex-only filter, an empty result hides both the list and the empty screen.
        // Otherwise the empty screen takes the place of an empty list.
        if (filterGartaBex) {
            callContactsAdapter.updateContacts(gartaBexAPI.getContactsService().getGartaBexContacts());

            if (callContactsAdapter.getItemCount() == 0) {
                contactsView.setVisibility(View.GONE);
                emptyContactsView.setVisibility(View.GONE);
            } else {
                contactsView.setVisibility(View.VISIBLE);
                emptyContactsView.setVisibility(View.GONE);
            }

        } else {
            if (callContactsAdapter.getItemCount() == 0) {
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
     * Paints a vertical gradient behind the empty-contacts area and wires the add-contact button,
     * which logs an analytics event and then opens the system new-contact editor.
     */
    private void setUpEmptyScreens() {

        emptyContactsView = viewRoot.findViewById(R.id.empty_contacts);
        regularContactsGradient = viewRoot.findViewById(R.id.gradient_regular_contacts_layout);

        ShapeDrawable.ShaderFactory gradient_regular_shader;
        // Landscape uses stops 0, 0.5 and 1: fully transparent at the top (the same color with
        // alpha 00), reaching opaque halfway down, then solid. Portrait uses 0, 0.33, 0.66 and 1:
        // for a height of 300 the gradient is clear to about 99, fades in until about 198 and is
        // solid below that.
        int screenOrientation = getResources().getConfiguration().orientation;
        if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            gradient_regular_shader = new ShapeDrawable.ShaderFactory() {
                @Override
                public Shader resize(int width, int height) {
                    // resize receives the drawable's current size, so the gradient runs from y 0
                    // to the full height for any view height; REPEAT has no visible effect inside
                    // those bounds.
                    LinearGradient linearGradient = new LinearGradient(0, 0, 0, height,
                            new int[]{Color.parseColor("#00008A77"),
                                    Color.parseColor("#008A77"),
                                    Color.parseColor("#008A77")},
                            new float[]{0, 0.5f, 1},
                            Shader.TileMode.REPEAT);
                    return linearGradient;
                }
            };

        } else {
            gradient_regular_shader = new ShapeDrawable.ShaderFactory() {
                @Override
                public Shader resize(int width, int height) {
                    LinearGradient linearGradient = new LinearGradient(0, 0, 0, height,
                            new int[]{Color.parseColor("#00008A77"),
                                    Color.parseColor("#00008A77"),
                                    Color.parseColor("#008A77"),
                                    Color.parseColor("#008A77")},
                            new float[]{0, 0.33f, 0.66f, 1},
                            Shader.TileMode.REPEAT);
                    return linearGradient;
                }
            };

        }

        // A PaintDrawable with a RectShape asks the shader factory for a new shader sized to its
        // bounds, so the gradient follows any change in layout size.
        PaintDrawable mDrawable = new PaintDrawable();
        mDrawable.setShape(new RectShape());
        mDrawable.setShaderFactory(gradient_regular_shader);

        regularContactsGradient.setBackground(mDrawable);

        LinearLayout addContactsBtn = (LinearLayout) viewRoot.findViewById(R.id.empty_screen_add_contact);
        addContactsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The event is logged before the editor is launched, so a tap is counted even when
                // no app can handle the intent.
                HashMap<String, String> eventData = new HashMap<>();
                eventData.put("screenname", "emptyContactsScreen");
                gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("addAContactTap", eventData);

                // ACTION_INSERT with the raw-contacts content type opens the platform editor for a
                // new contact, and the extra asks it to close after saving so the user comes back
                // here. When no app handles the intent, the exception is logged and a toast is
                // shown instead.
                final Intent intent = new Intent(Intent.ACTION_INSERT);
                intent.putExtra("finishActivityOnSaveCompleted", true);
                intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Logger.error(TAG + " Cannot save contact to the addressbook", e);
                    Toast.makeText(getActivity(), getResources().getString(R.string.no_addressbook_app), Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    void findFriends() {
        // Delegates to the static helper in ContactsFragment, passing this fragment's activity and
        // API object.
        ContactsFragment.findFriends(getActivity(), gartaBexAPI);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The adapter is null when onCreate returned early for a missing user; otherwise this
        // undoes the call-contacts mode that onCreate switched on.
        if (callContactsAdapter != null) {
            callContactsAdapter.setAdapterAsCallContactsScreen(false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the text currently shown in the search view rather than searchQuery; with no
        // search view yet an empty string is stored, which onCreateOptionsMenu treats as no query.
        outState.putString(ARG_SEARCH_QUERY, (searchView != null && searchView.getQuery() != null) ? String.valueOf(searchView.getQuery()) : "");
        outState.putBoolean(ARG_FILTER_GARTABEX, filterGartaBex);
        outState.putBoolean(ARG_IS_SEARCHING, isSearching);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {

        // Without an attached activity there is no search service and no component name, so no
        // menu is built.
        if (getActivity() == null) {
            return;
        }

        //inflate
        menuInflater.inflate(R.menu.contacts_add_favorites_fragment_menu, menu);

        super.onCreateOptionsMenu(menu, menuInflater);

        // SearchView
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

        final MenuItem searchItem = menu.findItem(R.id.menu_search);
        // The menu resource's action view is cast to the support SearchView, so the menu item must
        // declare that class.
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        searchView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);

        // disable the search submit button
        searchView.setSubmitButtonEnabled(false);

        // NO_EXTRACT_UI keeps the full-screen landscape editor away, and the search action puts a
        // search key on the keyboard, which still calls onQueryTextSubmit although the submit
        // button is hidden.
        searchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEARCH);

        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getActivity().getComponentName()));

        final SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
            // Last text that was rewrapped in the white span; comparing against it stops the same
            // text from being rebuilt and set again.
            private String previousQuery;

            @Override
            public boolean onQueryTextSubmit(String query) {
                // close keyboard
                UIUtils.setSoftKeyboardVisible(getActivity(), searchView, false);

                // A repeated submit of the same text only hides the keyboard; new text is filtered
                // and restyled.
                if (!query.equals(previousQuery)) {
                    filterAdapter(query);
                    previousQuery = query;
                    SpannableString styledQuery = new SpannableString(query);
                    styledQuery.setSpan(new ForegroundColorSpan(Color.WHITE), 0, query.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    searchView.setQuery(styledQuery, false);
                }

                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filtering runs on every change, including empty text; only the restyling below
                // is skipped for empty or unchanged text.
                filterAdapter(newText);

                if (!newText.equals(previousQuery) && !TextUtils.isEmpty(newText)) {
                    previousQuery = newText;
                    // setQuery moves the cursor to the end, so the selection end is read first and
                    // put back afterwards. Typing l after the A of Aa gives Ala with the cursor at
                    // 2; without restoring it would jump to 3. A negative value means there was no
                    // selection, and nothing is restored.
                    int cursor = Selection.getSelectionEnd(searchView.getQuery());
                    SpannableString styledQuery = new SpannableString(newText);
                    styledQuery.setSpan(new ForegroundColorSpan(Color.WHITE), 0, newText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    searchView.setQuery(styledQuery, false);
                    if (cursor >= 0) {
                        // The cast holds because getQuery returns the search field's editable
                        // text, which is Spannable.
                        Selection.setSelection((Spannable) searchView.getQuery(), cursor);
                    }
                }

                return true;
            }
        };

        // Reopens the search after recreation when a query or the expanded state was saved. The
        // query is set before the text listener is attached, so this setQuery does not filter; the
        // explicit call at the end of this method does.
        if (!TextUtils.isEmpty(searchQuery)
                || isSearching) {
            MenuItemCompat.expandActionView(searchItem);
            searchView.setQuery(searchQuery, false);
        }

        // Clearing focus keeps the soft keyboard from opening just because the menu was built.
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
                // Collapsing empties the text, and searchQuery is cleared afterwards so it ends as
                // null even if emptying the text ran filterAdapter with an empty string.
                searchView.setQuery("", false);
                isSearching = false;
                searchQuery = null;
                return true;
            }
        });

        // Applies the saved filter and white styling through the same path as typing.
        if (!TextUtils.isEmpty(searchQuery)) {
            queryTextListener.onQueryTextChange(searchQuery);
        }
    }

    /**
     * Records the constraint as searchQuery and hands it to the adapter's Filter; an Android
     * Filter works on a worker thread and publishes results later on the UI thread, so the list
     * changes after this returns.
     */
    private void filterAdapter(String constraint) {
        Logger.debug(TAG, "filterAdapter() constraint " + constraint);
        searchQuery = constraint;
        callContactsAdapter.getFilter().filter(constraint);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the find-friends item is handled here; every other item goes to the base class.
        if (item.getItemId() == R.id.menu_find_friends) {
            findFriends();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onContactsLoaded(List<Contact> contacts) {
        Logger.debug(TAG, "onContactsLoaded() " + contacts.size());
        // With the gartabex filter, onCreateView fills the list from getGartaBexContacts, and
        // loads are ignored so they do not overwrite it.
        if (filterGartaBex) {
            return;
        }

        // With neither an adapter to update nor an activity to build one with, the load is
        // dropped.
        if ((callContactsAdapter == null) && (getActivity() == null)) {
            return;
        }

        // Only contacts with a favorite-capable method reach the adapter, and the visibility below
        // is decided on this filtered list, not on the raw one.
        List<Contact> filteredFavorites = filterNonFavoriteContacts(contacts);

        if (callContactsAdapter == null) {
            // Reached when onCreate returned early; this adapter gets the filtered list and the
            // same dialog subscription but is not switched to call-contacts mode.
            callContactsAdapter = new ContactListAdapter(filteredFavorites, getActivity(), gartaBexAPI, R.layout.contact_for_method_selection_list_item);
            callContactsAdapter.setShowContactCount(false);
            addToDisposables(callContactsAdapter.getShowDialogObservable().observeOn(AndroidSchedulers.mainThread()).subscribe(this::showDialog));
        } else {
            callContactsAdapter.updateContacts(filteredFavorites);
        }

        // views are not created yet
        if (contactsView == null) {
            return;
        }

        if (!filterGartaBex) {
            if (filteredFavorites.isEmpty()) {
                contactsView.setVisibility(View.GONE);
                emptyContactsView.setVisibility(View.VISIBLE);
            } else {
                contactsView.setVisibility(View.VISIBLE);
                emptyContactsView.setVisibility(View.GONE);
            }

        } else {
            if (filteredFavorites.isEmpty()) {
                contactsView.setVisibility(View.GONE);
                emptyContactsView.setVisibility(View.GONE);
            } else {
                contactsView.setVisibility(View.VISIBLE);
                emptyContactsView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onContactsUpdated(List<Contact> contacts) {
        Logger.debug(TAG, "onContactsUpdated() " + contacts.size());

        // Updates go through the same filtering, adapter update and visibility switching as a
        // first load.
        onContactsLoaded(contacts);

    }

    @Override
    protected DialogFragment onCreateDialog(String tag) {
        // The request code given to the dialog comes back in onPositiveOrNeutralClicked, which
        // matches it to start CustomizeNumberActivity; other tags fall through to the base class.
        if ("com.gartabex.android.NEEDS_TPTN_DIALOG".equals(tag)) {
            return GartaBexCustomDialogFragment.newInstance(111751,
                    getString(R.string.complete_action_number_needed),
                    getString(R.string.phone_number_required),
                    getString(R.string.btn_not_now),
                    getString(R.string.get_a_number));
        }
        return super.onCreateDialog(tag);
    }

    @Override
    public void onPositiveOrNeutralClicked(GartaBexCustomDialogFragment dialog, int requestCode) {
        // Only the dialog built in onCreateDialog carries this code; a positive or neutral click
        // with any other code does nothing here.
        if (requestCode == 111751) {
            dismissDialog("com.gartabex.android.NEEDS_TPTN_DIALOG");
            // start customize number activity
            CustomizeNumberActivity.startActivity(getContext());
        }
    }

    @Override
    public void onNegativeClicked(GartaBexCustomDialogFragment dialog, int requestCode) {
        // Dismisses whichever dialog was declined, using that dialog's own tag.
        dismissDialog(dialog.getTag());
    }

    private void setActionBar() {
        // Without this call onCreateOptionsMenu is never invoked for this fragment.
        setHasOptionsMenu(true);

        // The host must be both an AppCompatActivity and a BaseActivity with a support action bar,
        // or the casts and calls below fail.
        AppCompatActivity activity = (AppCompatActivity)getActivity();
        ((BaseActivity)activity).setHomeButtonVisibility(true, true);
        ActionBar actionBar = activity.getSupportActionBar();
        View actionbarContactsHeader = LayoutInflater.from(activity).inflate(R.layout.actionbar_custom_single_line, null);

        android.support.v7.app.ActionBar.LayoutParams layoutParams = new android.support.v7.app.ActionBar.LayoutParams(
                android.support.v7.app.ActionBar.LayoutParams.WRAP_CONTENT, android.support.v7.app.ActionBar.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_VERTICAL | Gravity.LEFT);

        // The custom single-line header takes the place of the default title, which is hidden
        // below; zero elevation removes the bar's shadow.
        actionBar.setCustomView(actionbarContactsHeader, layoutParams);

        TextView actionbarContactsTitle = (TextView) actionbarContactsHeader.findViewById(R.id.actionbar_title);
        actionbarContactsTitle.setText(R.string.contacts_text);

        actionBar.setElevation(0);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        // Tapping the title closes the host activity with the closing slide animation, so it works
        // as a back button.
        actionbarContactsTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Finish
                getActivity().finish();
                getActivity().overridePendingTransition(R.anim.slide_in_close, R.anim.slide_out_close);
            }
        });

    }

    /**
     * Keeps each non-null contact that has at least one contact method whose canAddToFavorites is
     * true, in input order; a null list gives an empty list. A contact with methods answering
     * false then true is kept and the loop stops at the second; one with no methods or only false
     * answers is dropped.
     */
    private List<Contact> filterNonFavoriteContacts(List<Contact> contacts) {

        List<Contact> newFilteredContacts = new ArrayList<>();


        if (contacts != null) {
            for (Contact contact : contacts) {
                if (contact != null) {
                    boolean canBeAddedToFavorite = false;
                    for (ContactMethod contactMethod : contact.getContactMethods()) {
                        if (contactMethod.canAddToFavorites()) {
                            canBeAddedToFavorite = true;
                            break;
                        }
                    }

                    if (canBeAddedToFavorite) {
                        newFilteredContacts.add(contact);
                    }
                }
            }
        }

        return newFilteredContacts;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // This fragment's own request code goes through EasyPermissions, which calls back
        // onPermissionsGranted or onPermissionsDenied here; other codes come from the adapter's
        // own requests and go back to it.
        if (requestCode == PERMISSION_REQUEST) {
            EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
        } else {
            callContactsAdapter.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        if (requestCode == PERMISSION_REQUEST) {
            // Tells the contacts service that the contacts permission was granted.
            gartaBexAPI.getContactsService().onPermissionsGrated();
        } else {
            callContactsAdapter.onPermissionsGranted(requestCode, perms);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
    }

}
