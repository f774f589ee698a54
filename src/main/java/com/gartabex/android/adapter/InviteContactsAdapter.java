/*
 * Lists contacts in a RecyclerView with an invite checkbox on each row and supports text search.
 * It keeps both the full list and the visible, filtered subset. `updateContacts` replaces the full
 * list and then either re-runs the last search through `ContactFilter` or shows everything. The
 * invite state lives on each `Contact` through `isInvited`/`setInvited`, and the selection helpers
 * read the full list, so hidden contacts count too. Row taps report the position within the
 * filtered list to `OnContactClickListener`.
 */
package com.gartabex.android.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.gartabex.android.R;
import com.gartabex.android.util.UIUtils;
import com.gartabex.android.view.CharacterDrawable;
import com.gartabex.data.Contact;
import com.gartabex.npi.GartaBexAPI;

import java.util.ArrayList;
import java.util.List;

public class InviteContactsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    private final Context context;
    /**
     * `listData` is the full list and `filteredData` is what the rows show. When no search narrows
     * the rows, both can refer to the very same list object.
     */
    private List<Contact> listData;
    private List<Contact> filteredData;
    private final GartaBexAPI gartaBexAPI;
    private OnContactClickListener onContactClickListener;
    private final LayoutInflater inflater;
    /**
     * Holds the last constraint the filter published, or null before any publish or after a null
     * constraint. After an empty search it holds "", so `updateContacts` still routes through the
     * filter, which then returns the full list.
     */
    private String filterConstraint;
    private ContactFilter contactFilter;
    private static final int CONTACT_VIEW_TYPE = 0;

    public interface OnContactClickListener {
        public void onContactClicked(int position);
    }

    public InviteContactsAdapter(Context context, GartaBexAPI gartaBexAPI) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        listData = new ArrayList<Contact>();
        filteredData = new ArrayList<Contact>();
        this.context = context;
        this.gartaBexAPI = gartaBexAPI;
        onContactClickListener = null;
    }

    @Override
    public long getItemId(int position) {
        // Uses the row position as the id, so ids shift whenever the filtered rows change.
        return position;
    }

    @Override
    public int getItemCount() {
        return filteredData.size();
    }

    @Override
    public int getItemViewType(int position) {
        return CONTACT_VIEW_TYPE;
    }

    /**
     * Reads from the filtered list, so the position means a visible row; with 3 visible rows,
     * position 3 returns null.
     */
    public Object getItem(int position) {
        Object object = null;
        if (position < filteredData.size()) {
            object = filteredData.get(position);
        }
        return object;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        // `getItemViewType` always returns `CONTACT_VIEW_TYPE`, so this switch always builds a
        // `ContactViewHolder`.
        switch (viewType) {
            case CONTACT_VIEW_TYPE:
                View itemView = inflater.inflate(R.layout.invite_list_item, parent, false);
                viewHolder = new ContactViewHolder(itemView);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ContactViewHolder) {
            bindContactViewHolder((ContactViewHolder) holder, position);
        }
    }

    private void bindContactViewHolder(final ContactViewHolder holder, final int position) {
        // The position indexes `filteredData`, not the full list.
        final Contact contact = filteredData.get(position);
        holder.displayNameView.setText(contact.getDisplayString());

        CharacterDrawable defaultAvatar = UIUtils.createCharacterDrawable(contact, context, true);
        holder.avatarView.setImageDrawable(defaultAvatar);

        gartaBexAPI.getImageLoaderService().getAvatar(
                UIUtils.getAvatarUrls(contact),
                defaultAvatar, holder.avatarView,
                (int) context.getResources().getDimension(R.dimen.avatar_size),
                (int) context.getResources().getDimension(R.dimen.avatar_size));

        // Sets the checkbox both ways because holders are recycled; a reused row would otherwise
        // keep the previous contact's check.
        if (contact.isInvited()) {
            holder.invited.setChecked(true);
        } else {
            holder.invited.setChecked(false);
        }
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the bind-time position, which indexes the filtered list, not the full
                // one.
                onContactClickListener.onContactClicked(position);
            }
        });
    }

    private static class ContactViewHolder extends RecyclerView.ViewHolder {

        private ImageView avatarView;
        private TextView displayNameView;
        private CheckBox invited;
        private View rootView;

        public ContactViewHolder(View view) {
            super(view);

            rootView = view.findViewById(R.id.root_item_view);

            avatarView = (ImageView) view.findViewById(R.id.contactAvatar);
            displayNameView = (TextView) view.findViewById(R.id.contactName);
            invited = (CheckBox) view.findViewById(R.id.contact_checked);
        }
    }

    /**
     * The constructor leaves this listener null and row clicks call it directly, so it must be set
     * before any row can be tapped.
     */
    public void setOnClickListener(OnContactClickListener onContactClickListener) {
        this.onContactClickListener = onContactClickListener;
    }

    /**
     * Filtering runs asynchronously. Until its results publish, filteredData keeps the rows shown
     * before, and publishResults does the notify.
     */
    public void updateContacts(List<Contact> contacts) {
        listData = contacts;
        // When no search has been published yet, the new list is shown directly and at once;
        // otherwise the filter's publish replaces the rows later.
        if (filterConstraint != null) {
            getFilter().filter(filterConstraint);
        } else {
            filteredData = listData;
            notifyDataSetChanged();
        }
    }

    /**
     * Sets the flag on every contact in the full list, hidden ones included, and does not notify.
     * Callers that need the visible checkboxes refreshed must notify the adapter themselves.
     */
    public void selectAll(boolean checked) {
        for (Contact contact : listData) {
            contact.setInvited(checked);
        }
    }

    /**
     * Counts over the full list; with 10 contacts, 2 of them invited and only 1 visible, it
     * returns 2.
     */
    public int getNumberOfInvites() {
        int numberOfInvites = 0;
        for (Contact contact : listData) {
            if (contact.isInvited()) {
                numberOfInvites++;
            }
        }
        return numberOfInvites;
    }

    public List<Contact> getSelected() {
        // Builds a new list on each call, holding the same `Contact` objects as the full list.
        List<Contact> contacts = new ArrayList<>();
        for (Contact contact : listData) {
            if (contact.isInvited()) {
                contacts.add(contact);
            }
        }
        return contacts;
    }

    @Override
    public Filter getFilter() {
        // One shared Filter, so requests run in order. performFiltering runs on a worker thread
        // and publishResults on the main thread.
        if (contactFilter == null) {
            contactFilter = new ContactFilter();
        }
        return contactFilter;
    }

    private class ContactFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // first case, search term is not empty
            if (!TextUtils.isEmpty(constraint)) {
                List<Contact> filtered = new ArrayList<>();
                // loop over contacts and if contact contains the searchTerm, add it to a temp list
                for (Contact contact : listData) {
                    // Matches a case-insensitive substring of the display string, lowercased in
                    // the default locale; for example, "ann" matches "Joanna".
                    if (contact.getDisplayString().toLowerCase().contains(constraint.toString().toLowerCase())) {
                        filtered.add(contact);
                    }
                }
                results.values = filtered;
                results.count = filtered.size();
            }
            // second case: search term is empty - filteredList will be same as originalList and have a count == original size
            else {
                // Hands back the full list object itself, so after publishing, `filteredData` and
                // `listData` are the same list.
                results.values = listData;
                results.count = listData.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Stores the constraint so `updateContacts` can re-apply it later; a null constraint
            // resets it to null, and later updates then skip filtering.
            filteredData = (List<Contact>) results.values;
            filterConstraint = constraint != null ? constraint.toString() : null;
            notifyDataSetChanged();
        }

    }
}
