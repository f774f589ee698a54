/*
 * Builds the rows of a recipient picker from contact methods that belong to address book contacts,
 * personas, or neither. The constructors and populate methods flatten the input into
 * contactMethodList and derive a deduplicated, sorted filteredContactList from it through
 * sortContactMethods, which keeps only the types addFilteredContactMethod accepts.
 * ContactMethodFilter narrows that source list by a typed query and may ask the contacts service
 * for new phone, email, emergency or handler methods when the query looks like one. Its
 * publishResults swaps in the new visible list and stores the query, which getView then uses to
 * highlight matches in each row's name.
 */
package com.gartabex.android.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.telephony.PhoneNumberUtils;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gartabex.android.R;
import com.gartabex.android.util.TextUtil;
import com.gartabex.android.util.UIUtils;
import com.gartabex.android.view.CharacterDrawable;
import com.gartabex.data.Contact;
import com.gartabex.data.ContactMethod;
import com.gartabex.data.Persona;
import com.gartabex.messaging.EmergencyNumber;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.util.JidUtil;
import com.gartabex.util.Logger;
import com.gartabex.util.PhoneUtils;
import com.gartabex.util.Util;
import com.gartabex.util.Validator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * ArrayAdapter subclass whose own item storage is not used: getCount and getItem read
 * filteredContactList directly, so the list passed to super is never filled.
 */
public class ComposeContactListAdapter extends ArrayAdapter<ContactMethod> {

    private final Context context;
    private final LayoutInflater inflater;

    /**
     * Unfiltered source of every method; the filter always searches this list, not the visible
     * one.
     */
    private List<ContactMethod> contactMethodList = new ArrayList<ContactMethod>();
    /**
     * The rows shown. It is replaced wholesale by the constructors, the populate methods and
     * publishResults, and is never edited in place by the adapter.
     */
    private List<ContactMethod> filteredContactList = new ArrayList<ContactMethod>();
    private boolean contactsLoaded;
    /**
     * When true, EMAIL methods that have no contact pass addFilteredContactMethod. The
     * contact-list constructor leaves this initializer in place, so it stays true there.
     */
    private boolean displayContactsOnly = true;

    /**
     * Last query published by the filter, or null. getView bolds and colours its occurrences in
     * each display name.
     */
    private String filterConstraint;
    private ContactMethodFilter contactMethodFilter;
    private final GartaBexAPI gartaBexAPI;

    /**
     * Caches one row's child views in the row's tag, so a recycled convertView skips the
     * findViewById lookups.
     */
    private class ContactViewHolder {
        private TextView displayNameView;
        private TextView contactMethodView;
        private ImageView avatarView;
        private ImageView presence;
        private View fullDivider;
        private View subDivider;
    }

    private class TextViewHolder {
        private TextView textView;
    }

    private static final String TAG = "ComposeContactListAdapter";

    private static final int VIEW_TYPE_CONTACT = 0;
    private static final int VIEW_TYPE_TEXT = 1;
    private static final int VIEW_TYPE_COUNT = 1;
    private static final int VIEW_TYPE_SEARCH = 2;

    /**
     * Wraps an existing flat list of methods; the caller chooses the row layout id and whether
     * contact-less emails are kept.
     */
    public ComposeContactListAdapter(Context context, List<ContactMethod> contactMethodList, int textViewResourceId, GartaBexAPI gartaBexAPI, boolean displayContactsOnly) {
        super(context, textViewResourceId);
        this.displayContactsOnly = displayContactsOnly;
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The caller's list is held, not copied. populatePersonaMethods later replaces it with an
        // extended copy.
        this.contactMethodList = contactMethodList;
        this.filteredContactList = sortContactMethods(this.contactMethodList);
        this.gartaBexAPI = gartaBexAPI;
    }

    /**
     * Builds from contacts by flattening each contact's methods. A null list yields an empty
     * adapter.
     */
    public ComposeContactListAdapter(Context context, List<Contact> contactList, GartaBexAPI gartaBexAPI) {
        super(context, -1);
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        populateContactMethods(contactList);
        this.gartaBexAPI = gartaBexAPI;
    }

    /**
     * Methods are appended in contact order, and duplicates are left for sortContactMethods to
     * collapse.
     */
    private void populateContactMethods(List<Contact> contactList) {
        List<ContactMethod> contactMethodList = new ArrayList<ContactMethod>();
        if (contactList != null) {
            for (Contact contact : contactList) {
                contactMethodList.addAll(contact.getContactMethods());
            }
        }
        this.contactMethodList = contactMethodList;
        this.filteredContactList = sortContactMethods(this.contactMethodList);
    }

    /**
     * Persona methods are appended to a copy of the current list, which then replaces it, and the visible list is re-sorted.
     * personaList must not be null, and the caller has to call notifyDataSetChanged itself.
     */
    public void populatePersonaMethods(List<Persona> personaList) {
        // When contactMethodList is null, no persona methods are added and the visible list
        // becomes empty.
        if (this.contactMethodList != null) {
            final List<ContactMethod> extendedList = new ArrayList<ContactMethod>(this.contactMethodList);
            for (Persona persona : personaList) {
                extendedList.addAll(persona.getContactMethods());
            }
            this.contactMethodList = extendedList;
        }
        this.filteredContactList = sortContactMethods(this.contactMethodList);
    }

    /**
     * Replaces all content with the methods of the given contacts and refreshes the view. Any
     * persona methods added earlier are dropped, and the visible list shows the full sorted set
     * again.
     */
    public void updateContacts(List<Contact> contactList) {
        populateContactMethods(contactList);
        notifyDataSetChanged();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    public Filter getFilter() {
        // One shared filter instance, so requests run in order.
        if (contactMethodFilter == null) {
            contactMethodFilter = new ContactMethodFilter();
        }
        return contactMethodFilter;
    }

    @Override
    public int getCount() {
        // A single placeholder row is reported only when both lists are empty. If the source has
        // methods but a filter matched none, the count is 0.
        return (filteredContactList.isEmpty() && contactMethodList.isEmpty()) ? 1 : filteredContactList.size();
    }

    @Override
    public ContactMethod getItem(int i) {
        // Returns null for the placeholder row described in getCount, so getView must handle a
        // null item.
        if ( filteredContactList.isEmpty() &&
                contactMethodList.isEmpty()) {
            return null;
        }
        return filteredContactList.get(i);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The drop-down list of an auto-complete field uses the same row layout as the main list.
        return getView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;

        int[] inboxTitle = new int[]{R.attr.inboxTitleUnread};
        int[] inboxSubtitle = new int[]{R.attr.inboxSubtitleRead};

        // Theme colours are resolved on every call. Both TypedArrays are recycled before
        // returning, and that must stay on every exit path.
        TypedArray typedArrayTitle = context.obtainStyledAttributes(inboxTitle);
        TypedArray typedArraySubTitle = context.obtainStyledAttributes(inboxSubtitle);

        int inboxTitleColor = typedArrayTitle.getColor(0, R.color.next_plus_text_color);
        int inboxSubtitleColor = typedArraySubTitle.getColor(0, R.color.next_plus_subtitle_color);

        // getItemViewType always returns VIEW_TYPE_CONTACT, so the switch only ever takes its
        // first case.
        final int viewType = getItemViewType(position);

        ContactViewHolder contactViewHolder = null;
        TextViewHolder textViewHolder = null;

        switch (viewType) {
            case VIEW_TYPE_CONTACT:
                // A fresh row inflates the layout and caches its children. A recycled row reuses
                // the holder stored in its tag, so everything set below must be set on every
                // branch to avoid showing stale data.
                if (view == null) {
                    view = inflater.inflate(R.layout.compose_full_picker_item, parent, false);
                    contactViewHolder = new ContactViewHolder();
                    contactViewHolder.avatarView = (ImageView) view.findViewById(R.id.contactAvatar);
                    contactViewHolder.displayNameView = (TextView) view.findViewById(R.id.composeContactName);
                    contactViewHolder.contactMethodView = (TextView) view.findViewById(R.id.composeFirstContactMethod);
                    contactViewHolder.presence = (ImageView) view.findViewById(R.id.contact_presence);
                    contactViewHolder.fullDivider = view.findViewById(R.id.compose_full_divider);
                    contactViewHolder.subDivider = view.findViewById(R.id.compose_sub_divider);

                    view.setTag(contactViewHolder);
                } else {
                    contactViewHolder = (ContactViewHolder) view.getTag();
                }

                // A null item is the placeholder row. In that case a newly inflated row is
                // returned without any text.
                if (getItem(position) != null) {

                    // A method with an address book contact is shown under that contact, and
                    // otherwise under its persona. When it has neither, the raw address is used
                    // instead.
                    final Persona contact;
                    if (getItem(position).getContact() != null) {
                        contact = getItem(position).getContact();
                    } else {
                        contact = getItem(position).getPersona();
                    }
                    if (contact != null) {
                        final String displayString = TextUtil.getContactDisplayString(contact, context.getString(R.string.unknown_contact));
                        // The display name falls back to the unknown-contact string, and
                        // occurrences of the current query are highlighted in the title colour.
                        contactViewHolder.displayNameView.setText(ComposeContactListAdapter.createHighlightedSpannable(getContext(), displayString, filterConstraint, inboxTitleColor));
                        contactViewHolder.contactMethodView.setText(getContactMethodFormattedLabel(getItem(position)));
                        // GartaBex (JID) methods get the brand colour in the sub-label, while all
                        // other types use the theme subtitle colour.
                        if (getItem(position).getContactMethodType() == ContactMethod.ContactMethodType.JID) {
                            contactViewHolder.contactMethodView.setTextColor(context.getResources().getColor(R.color.next_plus_color));
                        } else {
                            contactViewHolder.contactMethodView.setTextColor(inboxSubtitleColor);
                        }

                        //hide avatar for all but first contact method per contact unless is JID or contacts dont match
                        if (position >= 1 && getItemViewType(position - 1) == 0 &&
                                (isSameOwner(getItem(position - 1), getItem(position)) &&
                                (!getItem(position - 1).getContactMethodType().equals(ContactMethod.ContactMethodType.JID) || !getItem(position - 1).getContactMethodType().equals(getItem(position).getContactMethodType())))) {
                            // Second and later methods of the same owner share the first row's
                            // avatar. Example: rows A mobile, A email → the email row loses its
                            // avatar. Rows A JID, A JID keep both avatars, because the previous
                            // row is JID and the types match. The sub-divider replaces the full
                            // divider so grouped rows look joined.
                            contactViewHolder.avatarView.setImageDrawable(null);
                            contactViewHolder.avatarView.setVisibility(View.INVISIBLE);

                            contactViewHolder.fullDivider.setVisibility(View.GONE);
                            contactViewHolder.subDivider.setVisibility(position > 0 ? View.VISIBLE : View.GONE);
                        } else {
                            // The letter drawable is shown at once and is also handed to the image
                            // loader as the placeholder while the real avatar loads into the same
                            // view.
                            final CharacterDrawable characterDrawable = UIUtils.createCharacterDrawable(contact, context, true);
                            contactViewHolder.avatarView.setVisibility(View.VISIBLE);
                            contactViewHolder.avatarView.setImageDrawable(characterDrawable);
                            gartaBexAPI.getImageLoaderService()
                                    .getAvatar(UIUtils.getAvatarUrls(contact),
                                            characterDrawable,
                                            contactViewHolder.avatarView,
                                            (int) context.getResources().getDimension(R.dimen.avatar_size),
                                            (int) context.getResources().getDimension(R.dimen.avatar_size));

                            // No divider sits above the first row. Every later group gets a
                            // full-width divider.
                            contactViewHolder.fullDivider.setVisibility(position > 0 ? View.VISIBLE : View.GONE);
                            contactViewHolder.subDivider.setVisibility(View.GONE);
                        }
                    } else {
                        // An ownerless method, such as one the filter created from typed input,
                        // shows its address as the title, with an avatar drawn from the address
                        // and no remote lookup.
                        final String address = getItem(position).getAddress();
                        contactViewHolder.displayNameView.setText(ComposeContactListAdapter.createHighlightedSpannable(getContext(), address, filterConstraint, inboxTitleColor));
                        contactViewHolder.contactMethodView.setText(getContactMethodFormattedLabel(getItem(position)));
                        if (getItem(position).getContactMethodType() == ContactMethod.ContactMethodType.JID) {
                            contactViewHolder.contactMethodView.setTextColor(context.getResources().getColor(R.color.next_plus_color));
                        } else {
                            contactViewHolder.contactMethodView.setTextColor(inboxSubtitleColor);
                        }

                        final CharacterDrawable characterDrawable = UIUtils.createCharacterDrawable(getItem(position).getAddress(), context, true);
                        contactViewHolder.avatarView.setVisibility(View.VISIBLE);
                        contactViewHolder.avatarView.setImageDrawable(characterDrawable);
                    }
                }
                break;
        }

        typedArrayTitle.recycle();
        typedArraySubTitle.recycle();

        return view;
    }

    /**
     * Only stores the flag; nothing in this adapter reads it.
     */
    public void setContactsLoaded(boolean contactsLoaded) {
        this.contactsLoaded = contactsLoaded;
    }

    /**
     * Returns the input unchanged when either string is empty or the query never occurs. Otherwise
     * it returns a SpannableString built from the original case text. The SpannableString is
     * created lazily on the first hit.
     */
    private static CharSequence createHighlightedSpannable(Context context, String displayString, String filterConstraint, int textColor) {
        CharSequence highlightedSequence = displayString;
        if (!TextUtils.isEmpty(displayString) && !TextUtils.isEmpty(filterConstraint)) {
            StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(textColor);

            // Matching is case-insensitive. Span indices are taken from the lowercased copy and
            // applied to the original text.
            displayString = displayString.toLowerCase();
            filterConstraint = filterConstraint.toLowerCase();

            Spannable spannable = null;

            int startIndex = 0;
            int indexOfFilter = 0;
            int length = filterConstraint.length();

            // Each search resumes just past the previous hit, so matches never overlap. Example:
            // "annanna" with "nna" finds index 1, resumes at 4, finds 4, then stops.
            while ((indexOfFilter = displayString.indexOf(filterConstraint, startIndex)) >= 0) {
                if (spannable == null) {
                    spannable = new SpannableString(highlightedSequence);
                    highlightedSequence = spannable;
                }
                int endIndex = indexOfFilter + length;
                spannable.setSpan(foregroundColorSpan, indexOfFilter, endIndex, 0);
                spannable.setSpan(boldSpan, indexOfFilter, endIndex, 0);
                startIndex = endIndex;
            }
        }
        return highlightedSequence;
    }

    /**
     * JID methods show only the GartaBex label. TPTN and PSTN methods show their type label plus
     * the formatted number. HANDLER methods fill the find-user template with the address. Every
     * other type shows its type label plus the raw address.
     */
    private String getContactMethodFormattedLabel(final ContactMethod contactMethod) {
        if (contactMethod.getContactMethodType() == ContactMethod.ContactMethodType.JID) {
            return context.getResources().getString(R.string.label_contact_method_type_gartabex);
        }
        if (contactMethod.getContactMethodType() == ContactMethod.ContactMethodType.TPTN || Util.isPSTNContactMethod(contactMethod)) {
            return TextUtil.getContactMethodLabel(contactMethod, context) + " " + PhoneUtils.formatPhoneNumber(contactMethod.getAddress());
        }
        if (contactMethod.getContactMethodType() == ContactMethod.ContactMethodType.HANDLER) {
            return String.format(context.getResources().getString(R.string.contact_list_find_user_label), contactMethod.getAddress());
        } else {
            return TextUtil.getContactMethodLabel(contactMethod, context) + " " + contactMethod.getAddress();
        }
    }

    /**
     * Compares contacts when either method has one, and otherwise compares personas. A null on one
     * side counts as the same owner. For example, a contact-owned method next to an ownerless one
     * returns true.
     */
    private boolean isSameOwner(ContactMethod previous, ContactMethod current) {
        if (previous.getContact() == null && current.getContact() == null) {
            return previous.getPersona() == null || current.getPersona() == null || previous.getPersona().equals(current.getPersona());
        }
        return previous.getContact() == null || current.getContact() == null || previous.getContact().equals(current.getContact());
    }

    /**
     * Android runs performFiltering on a worker thread and publishResults on the UI thread, so
     * only publishResults touches the visible list and query fields.
     */
    private class ContactMethodFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            final FilterResults filterResults = new FilterResults();

            // An empty or null query skips to the else branch and restores the full sorted source
            // list.
            if (!TextUtils.isEmpty(constraint)) {

                Set<ContactMethod> result = new HashSet<ContactMethod>();
                final List<ContactMethod> exactMatches = new ArrayList<ContactMethod>();

                // Each method is tested against the owner's display, first and last names, then
                // the raw address, the address with phone separators stripped, and the JID. The
                // first hit adds the method, and later tests are skipped.
                for (final ContactMethod method : contactMethodList) {
                    Contact contact = method.getContact();
                    Persona persona = method.getPersona();


                    // Computed for every method, since the JID test is the last fallback in every
                    // branch below.
                    String jidAddress = JidUtil.getJid(method);


                    // EMAIL and TPTN methods never match by name; they are handled in the else
                    // branch further down.
                    if (!method.getContactMethodType().equals(ContactMethod.ContactMethodType.EMAIL) &&
                            !method.getContactMethodType().equals(ContactMethod.ContactMethodType.TPTN)) {
                        if (contact != null) {
                            if (!Util.isEmpty(contact.getDisplayName()) && contact.getDisplayName().toLowerCase().contains(constraint.toString().toLowerCase())) {
                                addFilteredContactMethod(method, result);
                            } else if (!Util.isEmpty(contact.getFirstName()) && contact.getFirstName().toLowerCase().contains(constraint.toString().toLowerCase())) {
                                addFilteredContactMethod(method, result);
                            } else if (!Util.isEmpty(contact.getLastName()) && contact.getLastName().toLowerCase().contains(constraint.toString().toLowerCase())) {
                                addFilteredContactMethod(method, result);
                            } else if (!Util.isEmpty(method.getAddress()) && method.getAddress().toLowerCase().contains(constraint.toString().toLowerCase())) {
                                addFilteredContactMethod(method, result);
                            } else if (PhoneNumberUtils.stripSeparators(method.getAddress().toLowerCase()).contains(constraint.toString().toLowerCase())) {
                                // Matches digits typed without separators. Example: "5551234"
                                // matches the address "555-1234" once the dash is stripped.
                                addFilteredContactMethod(method, result);
                            } else if (!Util.isEmpty(jidAddress) && jidAddress.toLowerCase().contains(constraint.toString().toLowerCase())) {
                                addFilteredContactMethod(method, result);
                            }
                        } else if (persona != null) {
                            if (!Util.isEmpty(persona.getDisplayName()) && persona.getDisplayName().toLowerCase().contains(constraint.toString().toLowerCase())) {
                                addFilteredContactMethod(method, result);
                            } else if (!Util.isEmpty(persona.getFirstName()) && persona.getFirstName().toLowerCase().contains(constraint.toString().toLowerCase())) {
                                addFilteredContactMethod(method, result);
                            } else if (!Util.isEmpty(persona.getLastName()) && persona.getLastName().toLowerCase().contains(constraint.toString().toLowerCase())) {
                                addFilteredContactMethod(method, result);
                            } else if (!Util.isEmpty(method.getAddress()) && method.getAddress().toLowerCase().contains(constraint.toString().toLowerCase())) {
                                addFilteredContactMethod(method, result);
                            } else if (PhoneNumberUtils.stripSeparators(method.getAddress().toLowerCase()).contains(constraint.toString().toLowerCase())) {
                                addFilteredContactMethod(method, result);
                            } else if (!Util.isEmpty(jidAddress) && jidAddress.toLowerCase().contains(constraint.toString().toLowerCase())) {
                                addFilteredContactMethod(method, result);
                            }
                        } else {
                            // Ownerless methods can only match on their address, stripped address
                            // or JID.
                            if (!Util.isEmpty(method.getAddress()) && method.getAddress().toLowerCase().contains(constraint.toString().toLowerCase())) {
                                addFilteredContactMethod(method, result);
                            } else if (PhoneNumberUtils.stripSeparators(method.getAddress().toLowerCase()).contains(constraint.toString().toLowerCase())) {
                                addFilteredContactMethod(method, result);
                            } else if (!Util.isEmpty(jidAddress) && jidAddress.toLowerCase().contains(constraint.toString().toLowerCase())) {
                                addFilteredContactMethod(method, result);
                            }
                        }
                    } else {
                        // EMAIL and TPTN methods skip name matching. For a GartaBex contact, an
                        // address match adds the contact's JID method instead. Otherwise only an
                        // exact address match is added, and it goes straight into the set,
                        // bypassing addFilteredContactMethod's type rules.
                        if (contact != null && contact.isGartaBexContact() &&
                                method.getAddress().contains(constraint.toString().toLowerCase())) {

                            // The contact's own email or TPTN method never lands in the results
                            // here; only its JID method does, and only if it has one.
                            final ContactMethod jidContactMethod = contact.getJidContactMethod();
                            if (jidContactMethod != null) {
                                addFilteredContactMethod(jidContactMethod, result);
                            }
                        } else {
                            if (method.getAddress().equals(constraint.toString().toLowerCase()) && !result.contains(method)) {
                                result.add(method);
                                exactMatches.add(method);
                            }
                        }
                    }

                }


                // phoneVar is the lowercased query, possibly with a country prefix added. It is
                // used only to test whether the query is a phone number.
                final StringBuilder phoneVar = new StringBuilder();

                phoneVar.append(constraint.toString().toLowerCase());

                // prepend the address book country code when the input starts with a digit but not with a +
                if (!phoneVar.toString().startsWith("+") && Character.isDigit(constraint.charAt(0))) {
                    // The prefix comes from the stored address book country code, mapped through
                    // PhoneUtils. A query of "4155550100" is tested as "+", then that code, then
                    // the digits.
                    String countryCode = gartaBexAPI.getStorage()
                            .getAddressBookCountryCode();
                    phoneVar.insert(0, "+" + PhoneUtils.getCorrectCountryCode(countryCode));
                }

                // Runs only when nothing in the source list matched. A valid phone number becomes
                // a PSTN_MOBILE method and a valid email becomes an EMAIL method, both obtained
                // from the contacts service. The phone test is tried first.
                if (result.isEmpty()) {
                    if (PhoneUtils.isValidPhoneNumber(phoneVar.toString())) {
                        final String formattedPhoneNum = PhoneUtils.formatPhoneNumber(phoneVar.toString());
                        // The formatted number, which includes any added country prefix, is what
                        // gets stored and shown, not the raw query.
                        final ContactMethod contactMethod = gartaBexAPI.getContactsService().getAndAddContactMethod(null, formattedPhoneNum, ContactMethod.ContactMethodType.PSTN_MOBILE, null, null);
                        result.add(contactMethod);
                    } else if (Validator.isEmailValid(constraint.toString().toLowerCase()) == 1) {
                        final ContactMethod contactMethod = gartaBexAPI.getContactsService().getAndAddContactMethod(null, constraint.toString().toLowerCase(), ContactMethod.ContactMethodType.EMAIL, null, null);
                        result.add(contactMethod);
                    }
                }

                ContactMethod contactMethod;
                // A query of three or more characters that is neither a phone number, an email nor
                // an emergency number also produces a HANDLER method. That method is appended
                // after sorting, so it always ends the list. Example: "bob" gives matches first,
                // then the find-user row.
                if (constraint.length() >= 3 &&
                        !PhoneUtils.isValidPhoneNumber(phoneVar.toString()) &&
                        Validator.isEmailValid(constraint.toString().toLowerCase()) != 1 &&
                        !EmergencyNumber.isEmergencyContact(constraint.toString().toLowerCase())) {

                    contactMethod = gartaBexAPI.getContactsService().getAndAddContactMethod(null, constraint.toString().toLowerCase(), ContactMethod.ContactMethodType.HANDLER, null, null);

                } else {
                    contactMethod = null;

                    // Emergency numbers are added as PSTN_MOBILE methods even when other results
                    // exist, and they are sorted in with the rest.
                    if (EmergencyNumber.isEmergencyContact(constraint.toString().toLowerCase())) {
                        final ContactMethod cod = gartaBexAPI.getContactsService().getAndAddContactMethod(null, constraint.toString().toLowerCase(), ContactMethod.ContactMethodType.PSTN_MOBILE, null, null);
                        result.add(cod);
                    }
                }

                // Sorting runs the results through addFilteredContactMethod again. Exact email
                // matches that were added directly to the set can drop out here, and the loop
                // below puts them back at the end.
                final List<ContactMethod> contactMethods = new ArrayList<ContactMethod>(result);

                final List<ContactMethod> sortedMethods = sortContactMethods(contactMethods);
                for (ContactMethod exactMatch : exactMatches) {
                    if (!sortedMethods.contains(exactMatch)) {
                        sortedMethods.add(exactMatch);
                    }
                }
                filterResults.values = sortedMethods;
                // The count is taken from the set before the exact matches and the HANDLER row are
                // appended, so it can be lower than the list size. publishResults reads only the
                // values.
                filterResults.count = result.size();

                // values is always the list built above, so the instanceof test only guards the
                // cast. The method is added at the end of the list.
                if (filterResults.values instanceof List && contactMethod != null) {
                    final List values = ((List) filterResults.values);
                    values.add(values.size(), contactMethod);
                }

            } else {
                // The full source list is re-sorted on each empty query, which drops any ownerless
                // methods created by earlier queries from the visible rows.
                final List<ContactMethod> contactMethods = sortContactMethods(contactMethodList);
                filterResults.values = contactMethods;
                filterResults.count = contactMethods.size();
            }


            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults filterResults) {
            // Logs whether the results object is null, before it is dereferenced.
            Logger.debug(TAG, "filterResults " + (filterResults == null));


            // Replaces the visible list, which getCount and getItem read. This runs on the UI
            // thread, so no adapter call sees a half-filtered list.
            filteredContactList = (List<ContactMethod>) filterResults.values;


            // Keeping the query lets getView highlight it; a null constraint turns highlighting
            // off.
            filterConstraint = constraint == null ? null : constraint.toString();
            notifyDataSetChanged();
        }

    }

    /**
     * Returns a new list: null input gives an empty list, and otherwise the accepted methods are
     * deduplicated through a HashSet and ordered by display string, case-insensitively.
     */
    private List<ContactMethod> sortContactMethods(final List<ContactMethod> contactMethodList) {
        Logger.debug(TAG, "sortContactMethods");

        Set<ContactMethod> sortedSet = new HashSet<ContactMethod>();

        if (contactMethodList == null) {
            return new ArrayList<ContactMethod>(sortedSet);
        }

        for (ContactMethod contactMethod : contactMethodList) {
            addFilteredContactMethod(contactMethod, sortedSet);
        }

        // Copying from a HashSet gives no useful order, so the sort below is what fixes the row
        // order.
        ArrayList<ContactMethod> contactMethods = new ArrayList<ContactMethod>(sortedSet);

        Collections.sort(contactMethods, new Comparator<ContactMethod>() {
            @Override
            public int compare(ContactMethod lhs, ContactMethod rhs) {

                final String lhsString = lhs.getDisplayString();
                final String rhsString = rhs.getDisplayString();
                // Exactly one null: the null side sorts first. Both null compare as equal. This
                // keeps the later toLowerCase calls from receiving null.
                if ((lhsString == null) ^ (rhsString == null)) return lhsString == null ? -1 : 1;
                if (lhsString == null) return 0;
                final int result = lhsString.toLowerCase().compareTo(rhsString.toLowerCase());

                // Two methods with the same display string, ignoring case, fall back to the shared
                // type comparator. The effect is that one owner's methods come out grouped in type
                // order, which the avatar grouping in getView relies on.
                if (result == 0) {
                    return Util.CONTACT_METHOD_TYPE_COMPARATOR.compare(lhs, rhs);
                } else {
                    return result;
                }
            }
        });

        return contactMethods;
    }


    /**
     * Accepts every type except EMAIL, TPTN and HANDLER. EMAIL is also accepted when it has no
     * contact and displayContactsOnly is true. Example: a PSTN method is added; a contact's EMAIL
     * is not; an ownerless EMAIL is added only when the flag is set. TPTN and HANDLER are never
     * added through here.
     */
    private void addFilteredContactMethod(ContactMethod contactMethod, Set<ContactMethod> filterResultsSet) {
        if ((!contactMethod.getContactMethodType().equals(ContactMethod.ContactMethodType.EMAIL) &&
                !contactMethod.getContactMethodType().equals(ContactMethod.ContactMethodType.TPTN) &&
                !contactMethod.getContactMethodType().equals(ContactMethod.ContactMethodType.HANDLER)) ||
                (contactMethod.getContactMethodType().equals(ContactMethod.ContactMethodType.EMAIL) && contactMethod.getContact() == null && displayContactsOnly)) {
            filterResultsSet.add(contactMethod);
        }
    }

    /**
     * One view type is reported. VIEW_TYPE_TEXT and VIEW_TYPE_SEARCH are not used by
     * getItemViewType, so every recycled row is a contact row.
     */
    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    /**
     * Every position, including the placeholder, uses the contact row layout.
     */
    @Override
    public int getItemViewType(int position) {
        return VIEW_TYPE_CONTACT;
    }
}
