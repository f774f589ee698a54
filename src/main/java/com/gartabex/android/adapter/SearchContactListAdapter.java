/*
 * Shows contacts in a list with live text search; each row shows the contact's display string with
 * every match in bold and a darker color, plus an avatar from the image loader. The contacts given
 * at construction are sorted in place by name and serve as both the full list and the shown list.
 * ContactMethodFilter keeps contacts whose display string contains the typed text, ignoring case.
 * Its publishResults swaps in the shown list and stores the constraint that getView uses for
 * highlighting. While both lists are empty the adapter reports one row, which getView inflates but
 * does not fill.
 */
package com.gartabex.android.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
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
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.util.PhoneUtils;
import com.gartabex.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * Adapter to display contacts
 */
public class SearchContactListAdapter extends ArrayAdapter<Contact> {

    private static final String TAG = ComposeContactListAdapter.class.getSimpleName();

    private static final int VIEW_TYPE_CONTACT = 0;
    private static final int VIEW_TYPE_SEARCH = 2;
    private static final int VIEW_TYPE_TEXT = 1;
    private static final int VIEW_TYPE_COUNT = 1;

    private final Context context;
    private final LayoutInflater inflater;
    private boolean contactsLoaded;
    /**
     * Written by publishResults and read by getView to mark the matched text; null until a filter
     * result is published.
     */
    private String filterConstraint;
    private ContactMethodFilter contactMethodFilter;
    private final GartaBexAPI gartaBexAPI;

    private final int contactMatchColor;

    /**
     * List of all loaded contacts
     */
    private List<Contact> contactsList = new ArrayList<>();

    /**
     * List containing contacts that were filtered by a search key
     */
    private List<Contact> filteredContactList = new ArrayList<>();

    /**
     * Only the first constructor sets this; the second leaves it true.
     */
    private boolean displayContactsOnly = true;

    /**
     * Constructor
     *
     * @param context      Used to inflate layouts
     * @param contactsList Main contact list
     * @param gartaBexAPI  API reference to access image loader service
     */
    public SearchContactListAdapter(Context context, List<Contact> contactsList, int textViewResourceId, GartaBexAPI gartaBexAPI,
                                    boolean displayContactsOnly ) {
        super(context, textViewResourceId);
        this.displayContactsOnly = displayContactsOnly;
        this.context = context;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.contactsList = contactsList;
        // sortContactMethods sorts the caller's list in place and returns that same object, so
        // both fields start as one list.
        this.filteredContactList = sortContactMethods(this.contactsList);

        this.gartaBexAPI = gartaBexAPI;

        contactMatchColor = Color.parseColor("#262729");
    }

    public SearchContactListAdapter(Context context, List<Contact> contactsList, GartaBexAPI gartaBexAPI) {
        // The resource id -1 is passed on because getView inflates its own row layout.
        super(context, -1);

        this.context = context;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        populateContactMethods(contactsList);

        this.gartaBexAPI = gartaBexAPI;

        contactMatchColor = Color.parseColor("#262729");
    }

    /**
     * Use given list of contacts to fill local data
     *
     * @param contactsList List of contacts
     */
    private void populateContactMethods(List<Contact> contactsList) {
        this.contactsList = contactsList;
        this.filteredContactList = sortContactMethods(this.contactsList);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        // One shared filter object, so requests run in order.
        if (contactMethodFilter == null) {
            contactMethodFilter = new ContactMethodFilter();
        }
        return contactMethodFilter;
    }

    /**
     * When a search finds nothing while contacts exist, filteredContactList is empty but
     * contactsList is not, so the count is 0 rather than 1.
     */
    @Override
    public int getCount() {
        // a single placeholder row is reported while both lists are empty
        return filteredContactList.isEmpty() && contactsList.isEmpty() ? 1 : filteredContactList.size();
    }

    /**
     * Returns null for the single placeholder row reported while both lists are empty.
     */
    @Override
    public Contact getItem(int position) {
        return filteredContactList.isEmpty() && contactsList.isEmpty() ? null : filteredContactList.get(position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        SearchContactViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.contact_list_item, parent, false);
            holder = new SearchContactViewHolder();
            holder.avatarView = (ImageView) convertView.findViewById(R.id.contactAvatar);
            holder.displayNameView = (TextView) convertView.findViewById(R.id.contactName);

            convertView.setTag(holder);
        } else {
            holder = (SearchContactViewHolder) convertView.getTag();
        }

        // The placeholder row fails this check, so its inflated view is returned without text or
        // avatar.
        if (position < filteredContactList.size() && filteredContactList.get(position) != null) { // safety check, don't do anything if the size is off
            Contact contact = filteredContactList.get(position);
            holder.displayNameView.setTextColor(Color.parseColor("#71767A"));

            // set highlighted color for the text
            CharSequence text = createHighlightedSpannable(getContext(), contact.getDisplayString(), filterConstraint, contactMatchColor);
            // With no active search filterConstraint is empty, and the plain display string is
            // shown.
            holder.displayNameView.setText(text);

            List<String> urls = UIUtils.getAvatarUrls(contact);

            if (holder.avatarView == null || !holder.avatarView.equals(urls)) {
                CharacterDrawable characterDrawable = UIUtils.createCharacterDrawable(contact, context, true);

                // Width and height both come from one dimension, so the avatar is requested
                // square.
                int width = (int) context.getResources().getDimension(R.dimen.contacts_list_avatar_size);
                int height = (int) context.getResources().getDimension(R.dimen.contacts_list_avatar_size);

                gartaBexAPI.getImageLoaderService().getAvatar(urls, characterDrawable, holder.avatarView, width, height);
            }
        }

        return convertView;
    }

    /**
     * Every row uses the same layout, so a single view type is reported.
     */
    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        return VIEW_TYPE_CONTACT;
    }

    /**
     * Prepare the contact method for display purposes
     *
     * @param cm Contact method to display
     * @return String representation
     */
    private String getContactMethodFormattedLabel(ContactMethod cm) {
        String finalString;

        if (cm.getContactMethodType() == ContactMethod.ContactMethodType.JID) {
            finalString = context.getResources().getString(R.string.label_contact_method_type_gartabex);
        } else if (cm.getContactMethodType() == ContactMethod.ContactMethodType.TPTN || Util.isPSTNContactMethod(cm)) {
            String label = TextUtil.getContactMethodLabel(cm, this.context);
            finalString = label + " " + PhoneUtils.formatPhoneNumber(cm.getAddress());
        } else if (cm.getContactMethodType() == ContactMethod.ContactMethodType.HANDLER) {
            String template = context.getResources().getString(R.string.contact_list_find_user_label);
            finalString = String.format(template, cm.getAddress());
        } else {
            finalString = TextUtil.getContactMethodLabel(cm, this.context) + " " + cm.getAddress();
        }

        return finalString;
    }

    /**
     * Sort given list of contacts
     *
     * @param contactMethodsList Contacts to be sorted
     * @return List of contacts sorted by display name
     */
    private List<Contact> sortContactMethods(List<Contact> contactMethodsList) {

        Collections.sort(contactMethodsList, new Comparator<Contact>() {
            @Override
            public int compare(Contact lhsContactMethod, Contact rhsContactMethod) {

                String lhsName = "";
                if (lhsContactMethod != null) {
                    if (!Util.isEmpty(lhsContactMethod.getDisplayName())) {
                        lhsName = lhsContactMethod.getDisplayName();
                    } else if (!Util.isEmpty(lhsContactMethod.getFirstName())) {
                        lhsName = lhsContactMethod.getFirstName();
                    } else if (!Util.isEmpty(lhsContactMethod.getLastName())) {
                        lhsName = lhsContactMethod.getLastName();
                    }
                }

                String rhsName = "";
                if (rhsContactMethod != null) {
                    if (!Util.isEmpty(rhsContactMethod.getDisplayName())) {
                        rhsName = rhsContactMethod.getDisplayName();
                    } else if (!Util.isEmpty(rhsContactMethod.getFirstName())) {
                        rhsName = rhsContactMethod.getFirstName();
                    } else if (!Util.isEmpty(rhsContactMethod.getLastName())) {
                        rhsName = rhsContactMethod.getLastName();
                    }
                }
                return lhsName.toLowerCase().compareTo(rhsName.toLowerCase());
            }
        });


        return contactMethodsList;
    }

    /**
     * Adds the contact to the set if it is not already there
     */
    private void addFilteredContactMethod(Contact contact, Set<Contact> filteredSet) {
        if (!filteredSet.contains(contact)) {
            filteredSet.add(contact);
        }
    }

    public void setContactsLoaded(boolean isContactsLoaded) {
        this.contactsLoaded = isContactsLoaded;
    }

    /**
     * Android runs performFiltering on a worker thread and publishResults on the UI thread, so
     * only publishResults touches the fields getView reads.
     */
    private class ContactMethodFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            // An empty constraint yields the full list object itself, not a copy.
            if (!TextUtils.isEmpty(constraint)) {
                String term = constraint.toString().toLowerCase();
                List<Contact> filteredList = new ArrayList<>();

                for (Contact contact : contactsList) {
                    // Matching is a case-insensitive substring test; for example, "li" matches
                    // "Alice".
                    if (contact.getDisplayString().toLowerCase().contains(term)) {
                        filteredList.add(contact);
                    }
                }

                results.values = filteredList;
                results.count = filteredList.size();
            } else {
                results.values = contactsList;
                results.count = contactsList.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The published list becomes what getCount, getItem and getView read.
            filteredContactList = (List<Contact>) results.values;
            filterConstraint = constraint == null ? null : constraint.toString();
            notifyDataSetChanged();
        }

    }

    /**
     * Returns the text with every non-overlapping case-insensitive match of the constraint colored
     * and bolded.
     */
    private static CharSequence createHighlightedSpannable(
            Context context, String text, String constraint, int matchColor) {

        // Nothing to highlight, so the text is returned as is.
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(constraint)) {
            return text;
        }

        String lowerText = text.toLowerCase();
        String lowerConstraint = constraint.toLowerCase();

        SpannableString spannable = null;

        int constraintLength = constraint.length();
        int startPos = 0;
        // Each search restarts after the end of the last match. Example: "Banana" with "an"
        // matches at 1 (spans 1–3), then at 3 (spans 3–5), then finds nothing from 5.
        int foundFrom = lowerText.indexOf(lowerConstraint, startPos);
        while (foundFrom >= 0) {
            if (spannable == null) {
                spannable = new SpannableString(text);
            }
            // each match needs its own span objects, a reused span is moved rather than added
            spannable.setSpan(new ForegroundColorSpan(matchColor), foundFrom, foundFrom + constraintLength, 0);
            spannable.setSpan(new StyleSpan(Typeface.BOLD), foundFrom, foundFrom + constraintLength, 0);
            startPos = foundFrom + constraintLength;
            foundFrom = lowerText.indexOf(lowerConstraint, startPos);
        }

        // The spannable is created only on the first match, so text with no matches comes back as
        // the same String.
        return (spannable == null) ? text : spannable;
    }

    /**
     * Container for keeping track of UI elements in reference to a row
     */
    private class SearchContactViewHolder {
        private ImageView avatarView;
        private TextView displayNameView;
    }
}
