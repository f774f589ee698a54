/*
 * Lets the user type a phone number or other address and look up a matching user through the
 * contacts service, then either hands the match back to a calling activity or opens that user's
 * profile. The search button and the keyboard search action both lead to performSearch, which
 * normalizes phone input and calls matchValue. The answer comes back through
 * contactsListener.onSearchFinished, which is registered in onCreate and removed in onDestroy.
 * When calling permissions are missing, a permission callback object is kept in a field, and
 * EasyPermissions results are routed to it through this fragment's permission methods.
 */
package com.gartabex.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.gartabex.android.R;
import com.gartabex.android.activity.BaseActivity;
import com.gartabex.android.activity.ProfileActivity;
import com.gartabex.android.util.GeneralUtil;
import com.gartabex.android.util.PermissionsUtil;
import com.gartabex.contacts.ContactsListener;
import com.gartabex.data.Contact;
import com.gartabex.data.ContactMethod;
import com.gartabex.data.Persona;
import com.gartabex.util.Logger;
import com.gartabex.util.PhoneUtils;

import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class FindUserFragment extends BaseFragment implements EasyPermissions.PermissionCallbacks {

    public static String TAG = "FindUserFragment";

    private EditText searchEditText;
    private Button searchButton;

    /**
     * Argument key under which getInstance(String) stores the prefilled search text; checkBundle
     * reads it back once the view has been created.
     */
    private static final String BUNDLE_STRING_CONSTRAINT = "com.gartabex.android.BUNDLE_STRING_CONSTRAINT";

    private ContactsListener contactsListener;

    /**
     * Set only when onSearchFinished has to ask for calling permissions and null otherwise, which
     * is why both permission callbacks check it before forwarding.
     */
    private PermissionsUtil.ProfileContactMethodPermissionCallback profileNavigatePermissionsCallback;

    /**
     * Request code passed to EasyPermissions.requestPermissions together with the calling
     * permissions.
     */
    private int PERMISSIONS_REQUEST = 1377;

    public static Fragment getInstance() {

        return new FindUserFragment();
    }

    /**
     * Builds the fragment with a prefilled search string. The text is put into the search field
     * later, in onCreateView, because the views do not exist yet at this point.
     */
    public static Fragment getInstance(String contactConstraint) {

        FindUserFragment findUserFragment = new FindUserFragment();

        Bundle arguments = new Bundle();
        arguments.putString(BUNDLE_STRING_CONSTRAINT, contactConstraint);
        findUserFragment.setArguments(arguments);

        return findUserFragment;
    }

    public FindUserFragment() {

        // Created in the constructor so the same listener instance exists before onCreate
        // registers it and can be unregistered by reference in onDestroy. Only onSearchFinished
        // reacts; this screen ignores every other contact event.
        contactsListener = new ContactsListener() {

            @Override
            public void onSearchFinished(final Persona persona, final ContactMethod contactMethod) {

                // Dismissed before any early return, so the progress dialog shown by the search
                // button is closed even when the fragment is not visible.
                dismissProgressDialog();

                // A fragment that is not currently shown to the user drops the result, so no
                // navigation, toast or dialog happens in the background.
                if (!getUserVisibleHint()) {
                    return;
                }

                // A non-null calling activity means the host was started for a result. In that
                // mode the screen acts as a picker and hands back only the contact method address,
                // without opening a profile.
                if (getActivity() != null && getActivity().getCallingActivity() != null) {
                    Intent returnIntent = new Intent();
                    if (contactMethod != null) {
                        returnIntent.putExtra("com.gartabex.android.fragment.CONTACT_METHOD_ADDRESS", contactMethod.getAddress());
                        // RESULT_OK and the address extra reach the caller once the host finishes.
                        // A miss keeps the screen open with a toast so the user can try again.
                        getActivity().setResult(Activity.RESULT_OK,returnIntent);
                        Logger.debug(TAG,"newintent "+ GeneralUtil.showIntentData(returnIntent));
                        getActivity().finish();
                    } else {
                        Toast.makeText(getActivity(), "No user found, try again", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // A profile needs both a persona and a contact method. Any other combination
                    // falls through to the error dialogs below.
                    if (persona != null && contactMethod != null) {

                        if (EasyPermissions.hasPermissions(getActivity(), PermissionsUtil.CALLING_PERMISSIONS)) {
                            navigateToContactProfile(contactMethod, persona);
                        } else {
                            // Stored in a field because the permission answer arrives later
                            // through onPermissionsGranted or onPermissionsDenied, which forward
                            // to this object.
                            profileNavigatePermissionsCallback = new PermissionsUtil.ProfileContactMethodPermissionCallback(getActivity(),
                                    contactMethod, false);
                            EasyPermissions.requestPermissions(FindUserFragment.this,
                                    getString(R.string.calling_audio_permission_dialog_title),
                                    getString(R.string.calling_audio_permission_dialog_message),
                                    PERMISSIONS_REQUEST,
                                    PermissionsUtil.CALLING_PERMISSIONS);
                        }

                        // Returning here skips the error dialogs, which are only for the no-match
                        // case.
                        return;
                    }
                    // getNetworkState picks the message: true means the search is reported as a
                    // genuine miss, false as a missing connection.
                    if (getNetworkState()) {
                        showErrorDialog(getString(R.string.no_user), getString(R.string.no_user_found_error_message));
                    } else {
                        showErrorDialog(getString(R.string.error_no_connection), getString(R.string.error_no_connection_body));
                    }
                }
            }

            @Override
            public void onFavoritesContactsLoaded(List<ContactMethod> contactMethods) {
            }

            @Override
            public void onContactsLoaded(List<Contact> contacts) {
            }

            @Override
            public void onPersonasLoaded(List<Persona> personas) {
            }

            @Override
            public void onFrequentPeopleLoaded(List<ContactMethod> contactMethodList) {
            }

            @Override
            public void onFavoritesUpdated() {
            }

            @Override
            public void onContactUpdated(Contact updatedContact) {
            }

            @Override
            public void onContactsUpdated(List<Contact> contacts) {
            }

            @Override
            public void onContactMethodUpdated(ContactMethod contactMethod) {
            }

            @Override
            public void onContactMatchCompleted(Contact updatedContact) {
            }

            @Override
            public void onContactsMatchCompleted() {
            }
        };
    }

    /**
     * Gives ProfileActivity one identifier, in priority order: the address-book lookup key when
     * the match belongs to a device contact; else the persona's JID address plus a contact method;
     * else the contact method itself. The host activity is then finished, so going back from the
     * profile does not return to this search screen.
     */
    private void navigateToContactProfile(ContactMethod contactMethod, final Persona persona) {
        Intent intentShowContact = new Intent(getActivity().getApplicationContext(), ProfileActivity.class);
        if (contactMethod.getContact() != null) {
            intentShowContact.putExtra("com.gartabex.android.CONTACT_ID", contactMethod.getContact().getContactLookupKey());
        } else if(contactMethod.getPersona() != null) {
            Persona clickedPersona = contactMethod.getPersona();
            if (clickedPersona.getJidContactMethod() != null) {
                intentShowContact.putExtra("com.gartabex.android.INTENT_EXTRA_PERSONA_KEY", clickedPersona.getJidContactMethod().getAddress());
            }
            // The loop ends after its first pass. Only the first contact method of the persona
            // passed in from the search, not of clickedPersona, is attached, and an empty list
            // adds nothing.
            for (ContactMethod personaContactMethod : persona.getContactMethods()) {
                intentShowContact.putExtra("com.gartabex.android.INTENT_EXTRA_CONTACTMETHOD", personaContactMethod);
                break;
            }
        } else {
            intentShowContact.putExtra("com.gartabex.android.INTENT_EXTRA_CONTACTMETHOD", contactMethod);
        }
        startActivity(intentShowContact);

        getActivity().finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Registering here and removing in onDestroy keeps the listener attached for the
        // fragment's whole lifetime, including while its view is torn down and rebuilt.
        gartaBexAPI.getContactsService().registerContactsListener(contactsListener);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        gartaBexAPI.getContactsService().unregisterContactsListener(contactsListener);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.fragment_find_friends, container, false);

        // Order matters. Views must be bound before listeners are attached, and checkBundle runs
        // last so that setting the prefilled text fires the TextWatcher and enables the search
        // button.
        setActionBar();
        bindUiElements(layout);
        setUpListeners();
        checkBundle();

        return layout;
    }

    private void checkBundle() {
        if (getArguments() != null && getArguments().containsKey(BUNDLE_STRING_CONSTRAINT)) {
            String contactConstraint = getArguments().getString(BUNDLE_STRING_CONSTRAINT);
            searchEditText.setText(contactConstraint);
            // Puts the cursor after the prefilled text so typing continues at the end.
            searchEditText.setSelection(contactConstraint.length());
        }
    }

    private void setUpListeners() {

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the button shows a progress dialog. The keyboard search action below calls
                // performSearch without one, and onSearchFinished dismisses it in either case.
                showProgressDialog("");
                performSearch();
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Enables the button only while the field has text, matching the initial state set
                // in bindUiElements, so the button cannot start a search on an empty field.
                if(s.length() > 0) {
                    searchButton.setEnabled(true);
                } else {
                    searchButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;

                // Only the IME search action is consumed. Returning false for any other action
                // leaves it to default handling.
                if(actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch();
                    handled = true;
                }

                return handled;
            }
        });
    }

    /**
     * Does nothing when the field is missing or empty, which matters because the keyboard action
     * reaches this method even while the button is disabled. The outcome is handled in
     * contactsListener.onSearchFinished.
     */
    private void performSearch() {

        if(searchEditText != null && !TextUtils.isEmpty(searchEditText.getText())) {

            // Text that parses as a phone number and has no leading plus sign gets the stored
            // address-book country code prepended before E.164 normalization. For example, a code of "1" and input
            // "5551234567" concatenate to "15551234567". Any other text is matched exactly as
            // typed.
            if(PhoneUtils.isValidPhoneNumber(searchEditText.getText().toString())) {

                // A leading plus is taken as an already complete international number and used
                // unchanged; for example, "+15551234567" gets no country code added.
                String fullPhoneNumber = searchEditText.getText().toString().startsWith("+")
                        ? searchEditText.getText().toString()
                        : gartaBexAPI.getStorage().getAddressBookCountryCode()
                        .concat(searchEditText.getText().toString());

                String normalizedPhoneNumber = PhoneUtils.getPhoneNumberE164(fullPhoneNumber);

                // Only the E.164 form is sent, so input typed with or without the plus sign
                // reaches matchValue in one format.
                gartaBexAPI.getContactsService().matchValue(normalizedPhoneNumber);
            } else {
                gartaBexAPI.getContactsService().matchValue(searchEditText.getText().toString());
            }
        }
    }

    /**
     * Looks up the two views in the inflated layout and sets the button's enabled state from
     * whatever text the field already holds, since the TextWatcher only reacts to later changes.
     */
    private void bindUiElements(View view) {

        searchEditText = (EditText) view.findViewById(R.id.search_friend_editText);
        searchButton = (Button) view.findViewById(R.id.search_button);

        if(searchEditText.getText().length() > 0) {
            searchButton.setEnabled(true);
        } else {
            searchButton.setEnabled(false);
        }
    }

    /**
     * Replaces the action bar title with a custom single-line view whose title works as an Up
     * button. The casts require the host to be a BaseActivity that is also an AppCompatActivity;
     * any other host throws ClassCastException.
     */
    private void setActionBar() {

        setHasOptionsMenu(false);

        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        ((BaseActivity) activity).setHomeButtonVisibility(true, true);

        ActionBar ab = activity.getSupportActionBar();
        View actionBarView = LayoutInflater.from(activity).inflate(R.layout.actionbar_custom_single_line, null);
        ab.setCustomView(actionBarView, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar
                .LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.LEFT));

        // Zero elevation removes the action bar shadow on this screen.
        ab.setElevation(0);

        TextView title = (TextView) actionBarView.findViewById(R.id.actionbar_title);
        title.setText(R.string.find_nexplus_user);
        ab.setDisplayShowCustomEnabled(true);
        ab.setDisplayShowTitleEnabled(false);
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the title goes to the parent activity declared for the host, then
                // applies the closing slide animation.
                Intent upIntent = NavUtils.getParentActivityIntent(getActivity());
                NavUtils.navigateUpTo(getActivity(), upIntent);
                getActivity().overridePendingTransition(R.anim.slide_in_close, R.anim.slide_out_close);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions checks the result and calls back onPermissionsGranted or
        // onPermissionsDenied on this fragment.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {
        // Null when this fragment never asked for permissions itself, so a stray result is
        // ignored.
        if (profileNavigatePermissionsCallback != null) {
            profileNavigatePermissionsCallback.onPermissionsGranted(requestCode, list);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {
        if (profileNavigatePermissionsCallback != null) {
            profileNavigatePermissionsCallback.onPermissionsDenied(requestCode, list);
        }
    }
}
