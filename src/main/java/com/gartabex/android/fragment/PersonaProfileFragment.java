/*
 * Shows a profile screen either for a persona found by JID or for a bare contact method that has
 * no persona. Persona profiles list their filtered contact methods, avatar and app bar. Bare
 * methods get a phone row plus an invite row whose button opens the invite dialog. When that
 * dialog is confirmed, the user may first be asked to get a number, and otherwise the contact
 * method is invited. The add-contact menu opens the system insert-or-edit screen and shows a
 * progress dialog on return. onContactUpdated then refreshes the screen and may hand off to
 * ProfileActivity.
 */
package com.gartabex.android.fragment;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gartabex.android.R;
import com.gartabex.android.activity.CustomizeNumberActivity;
import com.gartabex.android.activity.ProfileActivity;
import com.gartabex.android.adapter.FavoritesArrayAdapter;
import com.gartabex.android.interfaces.GartaBexCustomInviteDialogFragmentInterface;
import com.gartabex.android.util.NPLinksUtil;
import com.gartabex.android.util.TptnUtil;
import com.gartabex.android.view.AppBarLayoutHeaderView;
import com.gartabex.data.Contact;
import com.gartabex.data.ContactMethod;
import com.gartabex.data.Persona;
import com.gartabex.util.Logger;
import com.gartabex.util.Util;

import java.util.HashMap;

/**
 * Fragment to show persona profile
 */
public class PersonaProfileFragment extends ContactProfileFragment implements GartaBexCustomInviteDialogFragmentInterface,
        AppBarLayout.OnOffsetChangedListener {

    public static String FRAGMENT_TAG = "PersonaProfileFragment";
    private static String ARG_PERSONA_CONTACTMETHOD = "com.gartabex.android.fragment.ARG_PERSONA_CONTACTMETHOD";
    private static String ARG_PERSONA_JID = "com.gartabex.android.fragment.ARG_PERSONA_JID";
    private static final String ARG_IS_NP_CONVO = "com.gartabex.android.fragment.ARG_IS_NP_CONVO";
    /**
     * Request code passed when launching the system contact editor and checked again in
     * onActivityResult.
     */
    public static final int REQUEST_ADD_CONTACT = 2;

    /**
     * Set only when the contact method given in the arguments has no persona; this selects the
     * invite layout in onCreateView.
     */
    private ContactMethod contactMethod;

    private Persona profilePersona;
    /**
     * Filled with the screen name "Contacts" in onCreateView and sent with the invite-send event
     * in onPositiveOrNeutralClicked.
     */
    private HashMap<String, String> analyticsEventsHashMap = new HashMap<>();

    /**
     * Callers pass a JID, a contact method, or both. The isNpConvo flag is read back in onCreate.
     */
    public static PersonaProfileFragment newInstance(String jid,
                                                     ContactMethod contactMethod,
                                                     boolean isNpConvo) {
        PersonaProfileFragment fragment = new PersonaProfileFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PERSONA_JID, jid);
        args.putSerializable(ARG_PERSONA_CONTACTMETHOD, contactMethod);
        args.putBoolean(ARG_IS_NP_CONVO, isNpConvo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the user is missing, no arguments are read, so profilePersona and contactMethod
        // stay null and onCreateView shows the empty layout.
        if (isUserMissing()) {
            return;
        }

        isNpConvo = false;
        if (getArguments() != null && getArguments().containsKey(ARG_IS_NP_CONVO)) {
            isNpConvo = getArguments().getBoolean(ARG_IS_NP_CONVO);
        }

        String jid = getArguments().getString(ARG_PERSONA_JID);
        if (!Util.isEmpty(jid)) {
            profilePersona = gartaBexAPI.getContactsService().getPersonaByJid(jid);
        }

        // A non-null contact method overrides the JID lookup. Its persona replaces profilePersona
        // even when that persona is null, in which case the method itself is kept for the invite
        // path.
        ContactMethod contactMethod = (ContactMethod)getArguments().getSerializable(ARG_PERSONA_CONTACTMETHOD);
        if (contactMethod != null) {
            profilePersona = contactMethod.getPersona();
            if (profilePersona == null) {
                this.contactMethod = contactMethod;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Logger.debug(FRAGMENT_TAG, "onCreateView");
        profileView = inflater.inflate(R.layout.fragment_profile_layout, container, false);
        ImageView avatarView = (ImageView) profileView.findViewById(R.id.avatar_imageView);

        // Falls back to a plain gray color drawable if decoding the default avatar runs out of
        // memory.
        try {
            avatarView.setImageResource(
                    R.drawable.ic_default_profile);
        } catch (OutOfMemoryError oom) {
            avatarView.setImageDrawable(new ColorDrawable(getResources().getColor(R.color.user_profile_btn_gray_stroke)));
        }

        collapsingToolbarLayout = (CollapsingToolbarLayout) profileView.findViewById(R.id.collapsing_toolbar);
        appBarLayout = (AppBarLayout) profileView.findViewById(R.id.app_bar_layout);
        toolbarHeaderView = (AppBarLayoutHeaderView) profileView.findViewById(R.id.toolbar_header_view);
        floatHeaderView = (AppBarLayoutHeaderView) profileView.findViewById(R.id.float_header_view);

        Toolbar toolbar = (Toolbar) profileView.findViewById(R.id.profile_toolbar);

        // The toolbar becomes the activity's action bar, with an up arrow, before any early
        // return, so even the empty layout has navigation.
        if (getActivity() != null && getActivity() instanceof AppCompatActivity) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // With no persona and no contact method, the bare layout is returned without registering
        // the offset listener or filling the analytics map.
        if (isUserMissing() || (profilePersona == null && contactMethod == null)) {
            return profileView;
        }

        String title = null;
        if (profilePersona != null) {
            filterAndDisplayContactMethods(profileView, profilePersona);
            setAvatar(profileView, profilePersona);
            // The title comes from the first contact method of the persona.
            title = profilePersona.getContactMethods().get(0).getDisplayString();
        } else if (contactMethod != null) {
            // The phone row is added before createInvite runs, so the invite row inserted at index
            // 0 ends up above it.
            addPhoneContactMethod(contactMethod);
            title = contactMethod.getDisplayString();
            createInvite(inflater);
            profileView.findViewById(R.id.email_list).setVisibility(View.GONE);
        }
        // In the contact-method path, profilePersona is null here, so the app bar receives only
        // the title.
        setAppBar(profilePersona, title);

        analyticsEventsHashMap.put("screenname", "Contacts");

        appBarLayout.addOnOffsetChangedListener(this);

        return profileView;
    }

    @Override
    public void onOffsetChanged(final AppBarLayout appBarLayout, final int verticalOffset) {
        super.onOffsetChanged(appBarLayout, verticalOffset);
    }

    /**
     * Inflates the invite row and places it at position 0 of phone_list, with a divider at
     * position 1 to separate it from the existing rows. The row's button opens the invite dialog
     * and logs "inviteContactTap".
     */
    private void createInvite(LayoutInflater inflater) {

        LinearLayout phoneList = (LinearLayout) profileView.findViewById(R.id.phone_list);

        View inviteItem = inflater.inflate(
                R.layout.contact_method_phone_invent_item_layout, null);

        phoneList.addView(inviteItem, 0);

        TextView contactMethodTextView = (TextView)
                inviteItem.findViewById(R.id.contact_method_textView);

        TextView contactMethodSubtitleTextView = (TextView) inviteItem
                .findViewById(R.id.contact_method_subtitle_textView);

        TextView pricingTextView = (TextView) inviteItem.findViewById(R.id.pricing_textView);

        Button inviteButton = (Button) inviteItem.findViewById(R.id.invite_button);
        View separator      = inviteItem.findViewById(R.id.separator);

        contactMethodTextView.setText(getResources().getString(R.string.filter_gartabex));

        contactMethodSubtitleTextView.setText(getResources().getString(R.string.on_app));

        pricingTextView.setText(getResources().getString(R.string.enhanced_messaging));

        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog("invite_message_dialog");
                HashMap<String, String> analyticsEventsHashMap = new HashMap<>();
                analyticsEventsHashMap.put("screenname", "Contacts");
                gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("inviteContactTap", analyticsEventsHashMap);
            }
        });

        View divider = inflater.inflate(R.layout.layout_horizontal_divider, null);
        phoneList.addView(divider, 1);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.profile_menu, menu);
        MenuItem favoriteMenuItem = menu.findItem(R.id.menu_profile_favorite);
        MenuItem editMenuItem = menu.findItem(R.id.menu_edit);
        MenuItem addPhoneMenuItem = menu.findItem(R.id.menu_add_contacts);

        // Editing is always hidden, while add-to-contacts and favorite are always shown. The
        // favorite item only shows a toast in onOptionsItemSelected.
        editMenuItem.setVisible(false);
        addPhoneMenuItem.setVisible(true);

        favoriteMenuItem.setVisible(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (REQUEST_ADD_CONTACT == requestCode) {
            Logger.debug(FRAGMENT_TAG, "requestCode " + requestCode + " resultCode " + resultCode + " data " + data);
            // wait for the contact update, which dismisses the progress dialog
            showProgressDialog("");
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.menu_add_contacts) {

            // Builds an insert-or-edit intent for the device address book. It prefills the
            // persona's name, puts the user link in the notes when a JID method exists, and adds
            // phone numbers.
            Intent contactIntent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
            contactIntent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);

            if ((profilePersona != null) && (profilePersona.getDisplayString() != null)) {
                contactIntent.putExtra(ContactsContract.Intents.Insert.NAME, profilePersona.getDisplayString());
            }

            if ((profilePersona != null) && (profilePersona.getJidContactMethod() != null)) {
                contactIntent.putExtra(ContactsContract.Intents.Insert.NOTES, NPLinksUtil.getUserLink(profilePersona));
            }

            if ((profilePersona != null) && (profilePersona.getContactMethods() != null)) {
                // Every method that is neither email nor JID writes the same PHONE extra, so each
                // one replaces the one before it. For example, with a home and a mobile number in
                // that order, only the mobile number is kept.
                for (ContactMethod contactMethod : profilePersona.getContactMethods()) {
                    if (!contactMethod.getContactMethodType().equals(ContactMethod.ContactMethodType.EMAIL)
                            && !contactMethod.getContactMethodType().equals(ContactMethod.ContactMethodType.JID)) {
                        contactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, contactMethod.getAddress());
                        contactIntent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                    }
                }
            }

            // This uses the field, not the loop variable. In the bare-method path it supplies the
            // phone, and when set it overrides any phone from the persona.
            if (contactMethod != null
                    && !contactMethod.getContactMethodType().equals(ContactMethod.ContactMethodType.EMAIL)
                    && !contactMethod.getContactMethodType().equals(ContactMethod.ContactMethodType.JID)) {
                contactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, contactMethod.getAddress());
                contactIntent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
            }

            try {
                // The contact update delay is set to zero so the returning update reaches
                // onContactUpdated promptly. onDestroy sets the delay back.
                gartaBexAPI.getContactsService().setDelayBetweenContactsUpdate(0);
                getActivity().startActivityForResult(contactIntent, REQUEST_ADD_CONTACT);

                HashMap<String, String> eventsHashMap = new HashMap<>();
                eventsHashMap.put("screenname", "ContactProfile");
                gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("addContactTap", eventsHashMap);
            } catch (ActivityNotFoundException e) {
                Logger.error(FRAGMENT_TAG + " Cannot save contact to the addressbook", e);
                Toast.makeText(getActivity(),
                        getResources().getString(R.string.no_addressbook_app),
                        Toast.LENGTH_SHORT).show();
            }

            return true;

        } else if (item.getItemId() == R.id.menu_profile_favorite) {

            Toast.makeText(getActivity(), getResources().getString(R.string.save_persona_contact),
                    Toast.LENGTH_SHORT).show();

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // restore the default delay between contact updates
        gartaBexAPI.getContactsService().setDelayBetweenContactsUpdate(300000.0F);
    }

    /**
     * Offers the persona's non-favorite PSTN and JID methods in a single-choice dialog. Picking
     * one adds it to favorites and redraws the method list. If no method qualifies, a toast is
     * shown instead of the dialog.
     */
    private void showPersonaContactMethodSelector(final Persona profilePersona) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.txt_selext_method));

        final FavoritesArrayAdapter arrayAdapter = new FavoritesArrayAdapter(getActivity(), android.R.layout.select_dialog_singlechoice, gartaBexAPI);
        for (ContactMethod contactMethod : profilePersona.getContactMethods()) {
            switch (contactMethod.getContactMethodType()) {
                case PSTN_HOME:
                case PSTN_MOBILE:
                case PSTN_WORK:
                case PSTN_OTHER:
                    if (!contactMethod.isFavorite()) {
                        arrayAdapter.add(contactMethod);
                    }
                    break;
                // A JID method falls through into default, which only breaks, so it is handled the
                // same way as the PSTN cases.
                case JID:
                    if (!contactMethod.isFavorite()) {
                        arrayAdapter.add(contactMethod);
                    }
                default:
                    break;
            }
        }

        if (!arrayAdapter.isEmpty()) {
            builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ContactMethod contactMethod = arrayAdapter.getItem(which);
                    if (contactMethod != null) {
                        gartaBexAPI.getContactsService().addContactMethodToFavorites(contactMethod);
                    }

                    filterAndDisplayContactMethods(getView(), profilePersona);
                }
            });

            builder.show();
        } else {
            Toast.makeText(getActivity(), "There are no methods to add to favorites", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onContactUpdated(Contact updatedContact) {
        Logger.debug(FRAGMENT_TAG, "onContactUpdated() " + updatedContact);

        boolean isUpdated = false;
        // only react when the updated contact belongs to the shown persona
        if ((profilePersona != null)) {
            // Matches on any method of the updated contact whose persona equals the shown persona.
            // The whole updated contact then becomes profilePersona and the screen is redrawn.
            for (ContactMethod contactMethod : updatedContact.getContactMethods()) {
                if (profilePersona.equals(contactMethod.getPersona())) {
                    profilePersona = updatedContact;
                    filterAndDisplayContactMethods(profileView, profilePersona);
                    setAvatar(profileView, profilePersona);
                    setAppBar(profilePersona, null);

                    // Once the persona has a JID method linked to a device contact, the screen
                    // hands off to ProfileActivity with that contact's lookup key and finishes. In
                    // that case the progress dialog is dismissed inside the branch.
                    if (profilePersona.getJidContactMethod() != null
                            && profilePersona.getJidContactMethod().getContact() != null) {
                        dismissProgressDialog();

                        isUpdated = true;
                        Intent profileIntent = new Intent(getActivity(), ProfileActivity.class);
                        profileIntent.putExtra("com.gartabex.android.CONTACT_ID", contactMethod.getContact()
                                .getContactLookupKey());

                        startActivity(profileIntent);
                        getActivity().finish();
                    }
                    // Only the first matching method is handled.
                    break;
                }
            }
        }
        // Every path that does not navigate away dismisses the progress dialog, including the case
        // of no persona or no match.
        if (!isUpdated) {
            dismissProgressDialog();
        }
    }

    @Override
    public void onContactMethodUpdated(ContactMethod newContactMethod) {
        Logger.debug(FRAGMENT_TAG, "onContactMethodUpdated(" + newContactMethod + ")");
        if (profilePersona != null) {
            for (ContactMethod contactMethod : profilePersona.getContactMethods()) {
                // When the updated method belongs to the shown persona, the screen switches to the
                // method's own persona and is redrawn. Only the first match is handled.
                if (newContactMethod.equals(contactMethod)) {
                    profilePersona = newContactMethod.getPersona();
                    filterAndDisplayContactMethods(profileView, profilePersona);
                    setAvatar(profileView, profilePersona);
                    setAppBar(profilePersona, null);
                    break;
                }
            }
        }
    }

    @Override
    public void onPositiveOrNeutralClicked(GartaBexCustomDialogFragment dialog, int action, String messageUsingNonJID) {
        dismissDialog("invite_message_dialog");

        // If a phone number is needed first, the invite dialog is replaced by the number dialog,
        // and neither the invite nor the analytics events happen.
        if (TptnUtil.checkIfTptnIsNeeded(contactMethod, gartaBexAPI)) {
            showDialog("com.gartabex.android.NEEDS_TPTN_DIALOG");
            return;
        }

        // Only a bare contact method is invited; when a persona is shown, only the two events
        // below are logged.
        if (profilePersona == null) {
            gartaBexAPI.getInviteService().inviteContactMethod(contactMethod, messageUsingNonJID,
                    gartaBexAPI.getUserService().getLoggedInUser(), "Contacts", "userprofile");
        }

        /*
         * Trigger analytics event for inviteSent
         */
        gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper()
                .buildLogEvent("contactViewInviteSendTap", analyticsEventsHashMap);

        // This local map shadows the field map, so the second event always carries "Contacts",
        // whatever the field holds.
        HashMap<String, String> analyticsEventsHashMap = new HashMap<>();
        analyticsEventsHashMap.put("screenname", "Contacts");
        gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("inviteContactSendTap", analyticsEventsHashMap);
    }

    @Override
    protected DialogFragment onCreateDialog(String tag) {
        if ("com.gartabex.android.NEEDS_TPTN_DIALOG".equals(tag)) {
            // The action code 111751 given here is the same one that
            // onPositiveOrNeutralClicked(dialog, action) checks to open CustomizeNumberActivity.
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
    public void onPositiveOrNeutralClicked(GartaBexCustomDialogFragment dialog, int action) {
        // Only the number-needed dialog's action is handled here; any other action is ignored.
        if (action == 111751) {
            dismissDialog("com.gartabex.android.NEEDS_TPTN_DIALOG");
            CustomizeNumberActivity.startActivity(getContext());
        }
    }

    @Override
    public void onNegativeClicked(GartaBexCustomDialogFragment dialog, int action) {
        // Dismisses whichever dialog sent the negative click, using that dialog's own tag.
        dismissDialog(dialog.getTag());
    }
}
