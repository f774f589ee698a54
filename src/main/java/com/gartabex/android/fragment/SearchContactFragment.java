/*
 * Drives a contact search screen built around an autocomplete field. When the view is created,
 * contacts are fetched if the contacts permission is held; otherwise that permission is requested.
 * The contacts service reports back through onContactsLoaded and onContactsUpdated, and both
 * rebuild the suggestion adapter through refreshSearchContactsList. Picking a suggestion opens
 * ProfileActivity, after a calling-permission request if one is needed; contactToNavigate holds
 * the pick across that request. The floating button opens the system contact editor.
 */
package com.gartabex.android.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.gartabex.android.R;
import com.gartabex.android.activity.ProfileActivity;
import com.gartabex.android.adapter.SearchContactListAdapter;
import com.gartabex.android.util.GeneralUtil;
import com.gartabex.android.util.PermissionsUtil;
import com.gartabex.android.util.UIUtils;
import com.gartabex.data.Contact;
import com.gartabex.util.Logger;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class SearchContactFragment extends BaseFragment implements EasyPermissions.PermissionCallbacks {

    public static final String TAG = "SearchContactFragment";

    /**
     * Request codes: REQUEST_ADD_CONTACT goes with the contact-editor intent, while
     * PERMISSIONS_REQUEST and PERMISSIONS_REQUEST_PROFILE let the permission callbacks tell the
     * contacts request apart from the calling request made before opening a profile.
     */
    private static final int REQUEST_ADD_CONTACT = 1337;
    private static final int PERMISSIONS_REQUEST = 1338;
    private static final int PERMISSIONS_REQUEST_PROFILE = 1339;


    public static Fragment getInstance() {
        return new SearchContactFragment();
    }

    private Toolbar toolbar;
    private AutoCompleteTextView searchContact;
    private FloatingActionButton searchFloatingAction;

    /**
     * Holds the last trimmed text that was handed to the adapter's filter.
     */
    private String searchQuery = null;
    /**
     * Stays false until onContactsLoaded runs. While it is false, refreshSearchContactsList
     * installs an empty adapter and ignores the list it is given.
     */
    private boolean isContactsLoaded;
    private SearchContactListAdapter contactListAdapter;
    /**
     * Set when a contact is picked while calling permissions are missing, so that either
     * permission callback can still open that contact's profile after the dialog.
     */
    private Contact contactToNavigate;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_contact, container, false);
        bindUIElements(view);
        setUpActionBar();
        setUpToolBar();
        setFloatingAction();
        setUpSearchContacts();
        // Without the permission, the result comes back in onPermissionsGranted or
        // onPermissionsDenied with PERMISSIONS_REQUEST. A grant notifies the contacts service; a
        // denial finishes the activity.
        if ( EasyPermissions.hasPermissions(getActivity(), PermissionsUtil.CONTACTS_PERMISSIONS)) {
            gartaBexAPI.getContactsService().getContacts(false);
        } else {
            EasyPermissions.requestPermissions(this, null, PERMISSIONS_REQUEST, PermissionsUtil.CONTACTS_PERMISSIONS);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void setFloatingAction() {
        // The tint comes from a stored color string. Color.parseColor throws
        // IllegalArgumentException for a string it does not recognize.
        searchFloatingAction.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(gartaBexAPI.getStorage().getCurrentFABColor())));
        searchFloatingAction.setImageDrawable(getResources().getDrawable(R.drawable.ic_fab_add_contact));
        searchFloatingAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                // An insert-or-edit intent with an empty NAME extra opens the contact editor with
                // no name filled in.
                intent.putExtra(ContactsContract.Intents.Insert.NAME, "");
                try {
                    // The update delay is set to zero before the editor opens. Because the
                    // activity starts the intent, the REQUEST_ADD_CONTACT result goes to the
                    // activity's onActivityResult, not to this fragment. If no app handles the
                    // intent, the exception is only logged.
                    gartaBexAPI.getContactsService().setDelayBetweenContactsUpdate(0);
                    getActivity().startActivityForResult(intent, REQUEST_ADD_CONTACT);
                } catch (ActivityNotFoundException e) {
                    Logger.error(TAG, e);
                }
            }
        });
    }


    private void bindUIElements(View view) {
        toolbar = (Toolbar) view.findViewById(R.id.search_toolbar);
        searchFloatingAction = (FloatingActionButton) view.findViewById(R.id.search_floating_action_button);
        searchContact = (android.widget.AutoCompleteTextView) view.findViewById(R.id.search_contact);
    }


    /**
     * Hides the host's action bar, but only when the host is an AppCompatActivity that has one;
     * the layout's own Toolbar takes its place.
     */
    private void setUpActionBar() {
        if(getActivity()!=null && getActivity() instanceof AppCompatActivity){
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if(actionBar!=null){
                actionBar.hide();
            }
        }
    }

    private void setUpToolBar() {
        toolbar.setNavigationIcon(R.drawable.ic_back_green_arrow);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back arrow finishes the whole host activity instead of popping the fragment.
                getActivity().finish();
            }
        });
    }

    private void setUpSearchContacts() {
        searchContact.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                Logger.debug(TAG, "afterTextChanged!");
                // Every edit trims the text and filters the current adapter; for example, typing "
                // ann " filters by "ann". This relies on contactListAdapter having been set by the
                // refresh call at the end of setUpSearchContacts.
                searchQuery = editable.toString().trim();
                contactListAdapter.getFilter().filter(searchQuery);
            }

        });


        searchContact.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                contactListAdapter.getItem(position);
                searchContact.setText(null);
            }
        });
        searchContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Any exception from showing the drop-down is swallowed; it is logged only
                    // when GeneralUtil.shouldOverrideDebug is set.
                    searchContact.showDropDown();
                } catch (Exception e) {
                    if (GeneralUtil.shouldOverrideDebug) {
                        Logger.debug(TAG, "onClick - showDropDown() Exception: " + e.toString());
                    }
                }
            }
        });
        // The suggestion list is positioned against the drop_down_anchor view rather than under
        // the text field.
        searchContact.setDropDownAnchor(R.id.drop_down_anchor);
        searchContact.requestFocus();
        searchContact.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchContact.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Check to be sure the actionId is the Search Button
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // The search key only hides the soft keyboard. Returning true consumes every
                    // editor action, so no default action runs for any key.
                    UIUtils.setSoftKeyboardVisible(getActivity(), v, false);
                }

                // Don't use default action
                return true;
            }
        });

        searchContact.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With calling permissions held, the profile opens at once. Otherwise the contact
                // is stored and the permissions are requested, and the profile opens from the
                // callback whether they are granted or denied. In both cases the field is then
                // cleared.
                final Contact contact = contactListAdapter.getItem(position);
                final String[] permissions = PermissionsUtil.CALLING_PERMISSIONS;
                if (EasyPermissions.hasPermissions(getActivity(), permissions)) {
                    navigateToContact(contact);
                } else {
                    contactToNavigate = contact;
                    EasyPermissions.requestPermissions(SearchContactFragment.this, getString(R.string.calling_audio_permission_dialog_title),
                            SearchContactFragment.this.getString(R.string.calling_audio_permission_dialog_message), PERMISSIONS_REQUEST_PROFILE, permissions);
                }
                searchContact.setText(null);
            }
        });

        // Called while isContactsLoaded is still false, so an empty adapter is installed and the
        // filter has an adapter before any contacts arrive.
        refreshSearchContactsList(new ArrayList<Contact>());
    }

    /**
     * This passes the lookup key under "com.gartabex.android.CONTACT_ID" and finishes this
     * activity, so going back skips the search screen. A null contact only shows a toast.
     */
    private void navigateToContact(Contact contact) {
        if (contact != null) {
            final Intent newIntent = new Intent(getActivity().getApplicationContext(), ProfileActivity.class);
            newIntent.putExtra("com.gartabex.android.CONTACT_ID", contact.getContactLookupKey());
            startActivity(newIntent);
            getActivity().finish();
        } else {
            Toast.makeText(getActivity(), getResources().getString(R.string.invalid_contact_selected), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onContactsLoaded(List<Contact> contacts) {
        Logger.debug(TAG,"onContactsLoaded()!");
        // The flag is set before the refresh so that the refresh takes the loaded branch and
        // applies this list.
        isContactsLoaded = true;
        refreshSearchContactsList(contacts);
    }

    @Override
    public void onContactsUpdated(List<Contact> contacts) {
        // Unlike onContactsLoaded, this does not set isContactsLoaded. An update that arrives
        // before the first load therefore only rebuilds the empty adapter.
        super.onContactsUpdated(contacts);
        Logger.debug(TAG,"onContactsUpdated()!");
        refreshSearchContactsList(contacts);
    }

    private void refreshSearchContactsList(List<Contact> contacts) {

        // Nothing is done when no activity is attached, since the adapter needs the activity as
        // its context.
        if (getActivity() == null) {
            return;
        }
        if (!isContactsLoaded) {
            Logger.debug(TAG, "refreshComposeContactsList() skipped contacts not loaded");

            ArrayList<Contact> gartaBexContacts = new ArrayList<>();

            contactListAdapter = new SearchContactListAdapter(getActivity(), gartaBexContacts, gartaBexAPI);
            searchContact.setAdapter(contactListAdapter);
            // The adapter is told that loading is finished when the contacts service reports it is
            // no longer loading.
            contactListAdapter.setContactsLoaded(!gartaBexAPI.getContactsService().isContactLoading());

            // If the popup is already open, showDropDown is posted so the popup re-opens with the
            // new adapter after the current UI pass.
            if (searchContact.isPopupShowing()) {
                searchContact.post(new Runnable() {
                    @Override
                    public void run() {
                        searchContact.showDropDown();
                    }
                });
            }
            return;
        } else {
            Logger.debug(TAG,"else 1");
            // After loading, the list is replaced only when the search field is empty. Otherwise
            // the incoming list is not applied.
            if ( TextUtils.isEmpty(searchContact.getText()) && contactListAdapter != null ) {
                Logger.debug(TAG,"else 2");
                contactListAdapter = new SearchContactListAdapter(getActivity(), contacts, gartaBexAPI);
                contactListAdapter.setContactsLoaded(!gartaBexAPI.getContactsService().isContactLoading());
                searchContact.setAdapter(contactListAdapter);
                // Re-shows an open popup so it lists the new adapter's items; unlike the branch
                // above, the call is made directly.
                if (searchContact.isPopupShowing()) {
                    searchContact.showDropDown();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied on this fragment.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {
        // Any request code other than PERMISSIONS_REQUEST is handled as the profile request.
        if (requestCode == PERMISSIONS_REQUEST) {
           gartaBexAPI.getContactsService().onPermissionsGrated();
        } else {
            if (contactToNavigate != null) {
                navigateToContact(contactToNavigate);
            }
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {
        // A denied calling permission still opens the stored contact's profile, while a denied
        // contacts permission closes the screen.
        if (requestCode == PERMISSIONS_REQUEST_PROFILE) {
            if (contactToNavigate != null) {
                navigateToContact(contactToNavigate);
            }
        } else if ( requestCode == PERMISSIONS_REQUEST ) {
            getActivity().finish();
        }
    }
}
