/*
 * Binds a list of contacts into a RecyclerView. Each row shows the contact's name and avatar, and,
 * when the row layout has a container for them, one child view for each contact method that can be
 * added to favorites. The adapter keeps the full list and the shown list separately:
 * updateContacts and ContactFilter replace the shown list, and each bind reads from it by
 * position. Two screen flags decide what tapping a contact method row does: it toggles the
 * method's favorite state through the contacts service, places a call after the permission and
 * TptnUtil checks, or both. Dialog requests go out through a relay for the hosting screen to show.
 */
package com.gartabex.android.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jakewharton.rxrelay2.PublishRelay;
import com.gartabex.android.R;
import com.gartabex.android.util.PermissionsUtil;
import com.gartabex.android.util.TextUtil;
import com.gartabex.android.util.TptnUtil;
import com.gartabex.android.util.UIUtils;
import com.gartabex.android.view.CharacterDrawable;
import com.gartabex.data.Contact;
import com.gartabex.data.ContactMethod;
import com.gartabex.data.Persona;
import com.gartabex.data.impl.ContactMethodImpl;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.util.PhoneUtils;
import com.gartabex.util.Util;
import com.gartabex.voice.CallingService;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements PermissionCallbacks so permission results can reach the pending call stored in
 * callingPermissionCallback.
 */
public class ContactListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable, EasyPermissions.PermissionCallbacks {

    private static String TAG = ContactListAdapter.class.getSimpleName();

    /**
     * The only view type. getItemViewType always returns it, so onCreateViewHolder inflates a
     * ContactViewHolder for every row.
     */
    private static final int CONTACT_VIEW_TYPE = 0;

    /**
     * Request code passed to EasyPermissions when asking for the calling permissions; it comes
     * back as requestCode in the callbacks.
     */
    private static final int PERMISSIONS_REQUEST = 1338;

    /**
     * Layout inflated for every contact row. ContactViewHolder looks up its views by id in it, and
     * if contact_method_container is absent, the contact method rows are skipped.
     */
    private final int listItemResource;

    private final GartaBexAPI gartaBexApi;

    private final Context context;

    /**
     * listData is the full set and filteredData is what is shown. After the list constructor, or
     * updateContacts with no active constraint, both fields point to the same list instance.
     */
    private List<Contact> listData;

    /**
     * Read by getItemCount, getItem and onBindViewHolder. After construction, only publishResults
     * and updateContacts replace it.
     */
    private List<Contact> filteredData;

    private LayoutInflater inflater;

    /**
     * The last constraint the filter published. While it is non-null, updateContacts reruns the
     * filter on new data instead of showing that data unfiltered. A published empty constraint is
     * stored as "", which is still non-null.
     */
    private String filterConstraint;

    /**
     * Created lazily by getFilter and then reused for every request.
     */
    private ContactFilter contactFilter;

    private OnContactClickListener onContactClickListener;

    /**
     * Set only by the constructor that takes a Fragment. EasyPermissions asks for permissions from
     * it and reports results to it.
     */
    private Fragment parentFragment;

    private boolean showContactCount = true;

    /**
     * Set by setAdapterAsAddFavoritesScreen. It can be true together with isCallContactsScreen,
     * and then one tap both toggles the favorite and places a call.
     */
    private boolean isAddFavoriteScreen = false;

    /**
     * Set by setAdapterAsCallContactsScreen. It selects the contact_method_for_call layout for
     * newly inflated method rows and enables calling on tap.
     */
    private boolean isCallContactsScreen = false;

    /**
     * The call waiting for permission. makeCallWithPermissions sets it, each later request
     * replaces it, and onPermissionsGranted runs it.
     */
    private PermissionsUtil.CallingPermissionCallback callingPermissionCallback = null;

    // Emits dialog requests that the screen using this adapter has to show
    private PublishRelay<String> showDialogObservable = PublishRelay.create();


    /**
     * Uses the default contact_list_item row layout.
     */
    public ContactListAdapter(Context context, GartaBexAPI gartaBexApi) {
        this(context, gartaBexApi, R.layout.contact_list_item);
    }

    public ContactListAdapter(Context context, GartaBexAPI gartaBexApi, int listItemResource) {
        this.context = context;
        this.gartaBexApi = gartaBexApi;
        this.listItemResource = listItemResource;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        listData = new ArrayList<>();
        filteredData = new ArrayList<>();
    }

    /**
     * Same as the three-argument constructor, but it also keeps the fragment that calling
     * permission requests go through.
     */
    public ContactListAdapter(Context context, GartaBexAPI gartaBexApi, int listItemResource, Fragment parentFragment) {
        this.context = context;
        this.gartaBexApi = gartaBexApi;
        this.listItemResource = listItemResource;
        this.parentFragment = parentFragment;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        listData = new ArrayList<>();
        filteredData = new ArrayList<>();
    }

    /**
     * Keeps the caller's list reference rather than a copy, so later changes to that list show up
     * on the next notifyDataSetChanged.
     */
    public ContactListAdapter(List<Contact> listData, Context context, GartaBexAPI gartaBexApi, int listItemResource) {
        this(context, gartaBexApi, listItemResource);
        this.listData = listData;
        filteredData = listData;
    }

    public void setShowContactCount(boolean showContactCount) {
        this.showContactCount = showContactCount;
    }

    /**
     * Returns the full, unfiltered list, not what is currently shown.
     */
    public List<Contact> getContacts() {
        return listData;
    }

    /**
     * Ids are positions, so an item's id changes whenever filtering or updateContacts shifts it.
     */
    @Override
    public long getItemId(int position) {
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

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == CONTACT_VIEW_TYPE) {
            View view = inflater.inflate(listItemResource, parent, false);
            return new ContactViewHolder(view);
        }

        return null;
    }

    /**
     * Fills a row from filteredData at position: name, avatar, root click, then the contact method
     * rows. Method rows reuse child views left in the container by earlier binds, and any extra
     * children at the end are removed.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {

        if (viewHolder instanceof ContactViewHolder) {

            final ContactViewHolder contactViewHolder = (ContactViewHolder) viewHolder;
            final Contact contact = filteredData.get(position);
            if (contact != null) {
                contactViewHolder.displayNameView.setText(contact.getDisplayString());

                // set the avatar
                final List<String> avatarUrls = UIUtils.getAvatarUrls(contact);
                // Reload when this holder last showed a different URL list, or when there are no
                // URLs, since the initials then depend on the contact. A rebind with the
                // same URLs keeps the loaded image instead of flashing the placeholder. The
                // character drawable is both the placeholder and what the loader is given
                // alongside the URLs.
                if (contactViewHolder.avatarUrls == null || avatarUrls == null || avatarUrls.isEmpty()
                        || !contactViewHolder.avatarUrls.equals(avatarUrls)) {
                    contactViewHolder.avatarUrls = avatarUrls;
                    CharacterDrawable characterDrawable = UIUtils.createCharacterDrawable(contact, context, true);
                    contactViewHolder.avatarView.setImageDrawable(characterDrawable);
                    // Width and height are both the contacts_list_avatar_size dimension, truncated
                    // from float to whole pixels.
                    gartaBexApi.getImageLoaderService().getAvatar(
                            avatarUrls, characterDrawable,
                            contactViewHolder.avatarView,
                            (int) context.getResources().getDimension(R.dimen.contacts_list_avatar_size),
                            (int) context.getResources().getDimension(R.dimen.contacts_list_avatar_size));
                }

                // The listener receives the position captured at bind time. The root listener is
                // only replaced here, never cleared, except on the favorites screen below.
                if (onContactClickListener != null) {
                    contactViewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onContactClickListener.onContactClicked(position);
                        }
                    });
                }

                // A row layout without a contact method container skips everything below.
                if (contactViewHolder.contactMethodContainer != null) {

                    Iterator<ContactMethod> iterator = contact.getContactMethods().iterator();

                    // jidCount counts the kept JID methods and decides below whether JID rows get
                    // a second line. count is the index of the row being bound, and at the end it
                    // is the number of rows used.
                    int jidCount = 0;
                    int count = 0;

                    List<ContactMethod> contactMethods = new ArrayList<>();

                    // Only add contact methods that are able to be added to the favorites
                    while (iterator.hasNext()) {
                        ContactMethod contactMethod = iterator.next();

                        if (contactMethod.canAddToFavorites()) {
                            if (contactMethod.getContactMethodType() == ContactMethod.ContactMethodType.JID) {
                                jidCount++;
                            }

                            contactMethods.add(contactMethod);
                        }
                    }

                    // Sorting happens after the filtering, so row order follows
                    // Util.sortContactMethods rather than the contact's own order.
                    Util.sortContactMethods(contactMethods);

                    iterator = contactMethods.iterator();

                    while (iterator.hasNext()) {
                        final ContactMethod contactMethod = iterator.next();

                        // reuse the currently created header views
                        View header = null;
                        // Children from an earlier bind are rebound in place, and a new child is
                        // inflated only past the existing ones. The layout choice therefore
                        // applies only to new children; a reused child keeps the layout it was
                        // inflated with.
                        if (count < contactViewHolder.contactMethodContainer.getChildCount()) {
                            header = contactViewHolder.contactMethodContainer.getChildAt(count);
                        } else {

                            if (isCallContactsScreen) {
                                header = inflater.inflate(R.layout.contact_method_for_call, null, false);
                            } else {
                                header = inflater.inflate(R.layout.contact_method_for_favorites, null, false);
                            }
                            contactViewHolder.contactMethodContainer.addView(header);
                        }

                        // Only the last row gets 10dp of bottom padding; every other row is reset
                        // to 0, because a reused child may have been the last row before. Example:
                        // with 3 methods, the row at count 2 gets the padding and rows 0 and 1 get
                        // 0.
                        int paddingBottom = 0;
                        if (count == contactMethods.size() - 1) {
                            paddingBottom = (int) UIUtils.convertDpToPixel(10.0f, context);
                        }

                        header.setPadding(
                                header.getPaddingLeft(),
                                header.getPaddingTop(),
                                header.getPaddingRight(),
                                paddingBottom);

                        // Re-bind the contact method items
                        TextView addressNameTextView = (TextView) header.findViewById(R.id.contact_method_textView);

                        final ImageView favIconImageView = (ImageView) header.findViewById(R.id.contact_method_fav);
                        final ImageView callIconImageView = (ImageView) header.findViewById(R.id.contact_method_call);

                        // Click handler for a single contact method
                        final View.OnClickListener clickHandler = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                handleClick(favIconImageView, callIconImageView, contactMethod);
                            }
                        };

                        // On the favorites and call screens each contact method row handles its own clicks
                        View addressTextClickHandler = contactViewHolder.rootView;
                        if (isAddFavoriteScreen || isCallContactsScreen) {
                            addressTextClickHandler = header;
                        }

                        if (isAddFavoriteScreen || isCallContactsScreen) {
                            addressTextClickHandler.setOnClickListener(clickHandler);
                        }

                        if (isAddFavoriteScreen && count == 0) {
                            addressTextClickHandler.setOnClickListener(clickHandler);
                        }

                        // Grab contact method label
                        String contactMethodName = TextUtil.getContactMethodLabel(contactMethod, context);

                        // Grab the proper color to set for phone numbers
                        int textColor = 0;
                        // Takes the theme's inboxSubtitleRead color, falling back to
                        // next_plus_subtitle_color when the theme lacks it. The TypedArray is
                        // recycled right after the read.
                        int[] textColorAttr = new int[]{R.attr.inboxSubtitleRead};
                        TypedArray ta = context.obtainStyledAttributes(textColorAttr);
                        textColor = ta.getColor(0, context.getResources().getColor(R.color.next_plus_subtitle_color));
                        ta.recycle();

                        // Second line is the handler for JIDs (e.g. +1 (555) 555-5555) and phone numbers
                        String secondLine = null;

                        // If this contact method is a JID, use the handler's (e.g. +1 (555) 555-5555) address as the second line
                        if (contactMethod.getContactMethodType() == ContactMethod.ContactMethodType.JID) {

                            addressNameTextView.setTextColor(context.getResources().getColor(R.color.next_plus_color));

                            // Get the second line value
                            if (jidCount > 1) {
                                final Persona personaForContactMethod = contactMethod.getContact();

                                if (personaForContactMethod != null) {

                                    Iterator<ContactMethod> methodIterator = personaForContactMethod.getContactMethods().iterator();


                                    while (methodIterator.hasNext()) {
                                        ContactMethod personaContactMethod = methodIterator.next();

                                        // Only the first HANDLER method is used. If the persona
                                        // has none, secondLine stays null and only the label is
                                        // shown.
                                        if (personaContactMethod.getContactMethodType() == ContactMethod.ContactMethodType.HANDLER) {
                                            secondLine = personaContactMethod.getAddress();
                                            break;
                                        }

                                    }
                                }
                            }
                        } else {
                            addressNameTextView.setTextColor(textColor);

                            // Set the second line value
                            secondLine = PhoneUtils.formatPhoneNumber(contactMethod.getAddress());
                        }

                        // Display all the contact method information
                        if (secondLine == null) {
                            addressNameTextView.setText(contactMethodName);
                        } else {
                            addressNameTextView.setText(contactMethodName + " " + secondLine);
                        }

                        // Set contact method fav icon
                        if (isAddFavoriteScreen) {
                            favIconImageView.setImageResource(contactMethod.isFavorite() ?
                                    R.drawable.fav_contact_method_selected : R.drawable.fav_contact_method);
                        }

                        count++;
                    }

                    // On the favorites screen, a contact with no favoritable methods gets no root
                    // click at all; this also clears any listener set from onContactClickListener
                    // above.
                    if (isAddFavoriteScreen && count == 0) {
                        contactViewHolder.rootView.setOnClickListener(null);
                    }

                    // NOTE: When removing views, make sure to account for these
                    // It is safe to remove from [count, inf) because they are exclusive to the end
                    // of the ones we added
                    int rollupPrevContactMethodNum = contactViewHolder.contactMethodContainer.getChildCount();
                    // Example: 5 children left from an earlier bind and 3 rows bound now removes 2
                    // views, starting at index 3.
                    if (rollupPrevContactMethodNum > count) {
                        contactViewHolder.contactMethodContainer.removeViews(count, rollupPrevContactMethodNum - count);
                    }
                }
            }
        }
    }

    /**
     * This handler is attached to the root of our ContactMethod item
     */
    private void handleClick(
            ImageView favIconImageView,
            ImageView callIconImageView,
            final ContactMethod contactMethod) {

        // When both flags are set, the favorite toggle runs before the call.
        if (isAddFavoriteScreen) {
            toggleFavorite(favIconImageView, contactMethod);
        }

        // JID methods are called as JID addresses; every other type is called as PSTN.
        if (isCallContactsScreen && contactMethod != null && contactMethod.getContactMethodType() != null) {
            if (contactMethod.getContactMethodType() == ContactMethod.ContactMethodType.JID) {
                makeCallWithPermissions(contactMethod.getAddress(), CallingService.CallAddressType.JID, contactMethod.getDisplayString());
            } else {
                makeCallWithPermissions(contactMethod.getAddress(), CallingService.CallAddressType.PSTN, contactMethod.getDisplayString());
            }
        }
    }

    /**
     * Places the call at once only when all calling permissions are held. Otherwise it stores the
     * call in callingPermissionCallback and asks for the permissions through parentFragment.
     */
    private void makeCallWithPermissions(String address, CallingService.CallAddressType addressType, String displayName) {
        if (EasyPermissions.hasPermissions(context, PermissionsUtil.CALLING_PERMISSIONS)) {
            // When TptnUtil says it is needed, no call is placed; the relay asks the screen to
            // show the dialog named by this action string instead.
            if (TptnUtil.checkIfTptnIsNeeded(addressType, gartaBexApi)) {
                showDialogObservable.accept("com.gartabex.android.NEEDS_TPTN_DIALOG");
            } else {
                gartaBexApi.getCallingService().makeCall(address, addressType, displayName);
            }
        } else {

            // The call is placed from this callback once the permissions are granted
            callingPermissionCallback = new PermissionsUtil.CallingPermissionCallback(context, gartaBexApi, address, addressType, displayName);

            // Request permissions for calling
            EasyPermissions.requestPermissions(
                    parentFragment,
                    context.getString(R.string.calling_audio_permission_dialog_title),
                    context.getString(R.string.calling_audio_permission_dialog_message),
                    PERMISSIONS_REQUEST,
                    PermissionsUtil.CALLING_PERMISSIONS);

        }
    }

    /**
     * Hands the grant to the stored call; with no pending call it does nothing.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        if (callingPermissionCallback != null) {
            callingPermissionCallback.onPermissionsGranted(requestCode, perms);
        }
    }

    /**
     * A denial leaves the stored callback in place until the next makeCallWithPermissions replaces
     * it.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
    }

    /**
     * Passes the raw result to EasyPermissions with parentFragment as the receiver, so the
     * fragment's callbacks get the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, parentFragment);
    }

    /**
     * Flips the flag on the object first, then reads it back, so the service call and the icon
     * match the new state. The method must be a ContactMethodImpl, because setFavorite is called
     * through that cast.
     */
    private void toggleFavorite(ImageView favIconImageView, ContactMethod contactMethod) {

        if (contactMethod != null) {
            ((ContactMethodImpl) contactMethod).setFavorite(!contactMethod.isFavorite());
            if (contactMethod.isFavorite()) {
                gartaBexApi.getContactsService().addContactMethodToFavorites(contactMethod);
                favIconImageView.setImageResource(R.drawable.fav_contact_method_selected);
            } else {
                gartaBexApi.getContactsService().removeContactMethodFromFavorites(contactMethod);
                favIconImageView.setImageResource(R.drawable.fav_contact_method);
            }
        }
    }

    @Override
    public Filter getFilter() {
        // One shared filter, so requests run in order. Android's Filter runs performFiltering off
        // the main thread and publishResults on it.
        if (contactFilter == null) {
            contactFilter = new ContactFilter();
        }
        return contactFilter;
    }

    /**
     * Without an active constraint both lists are replaced at once. With one, the previously shown
     * list stays in filteredData until the filter publishes, and publishResults does the notify.
     */
    public void updateContacts(List<Contact> contacts) {
        listData = contacts;
        if (filterConstraint != null) {
            getFilter().filter(filterConstraint);
        } else {
            filteredData = contacts;
            notifyDataSetChanged();
        }
    }

    /**
     * Reads the shown list, so a position matches what the RecyclerView displays.
     */
    public Contact getItem(int position) {
        return filteredData.get(position);
    }

    public void setOnClickListener(OnContactClickListener onClickListener) {
        onContactClickListener = onClickListener;
    }

    /**
     * Receives the position captured when the row was bound.
     */
    public interface OnContactClickListener {

        void onContactClicked(int position);

    }

    /**
     * Exposes the relay as a read-only Observable. The value emitted here is the NEEDS_TPTN_DIALOG
     * action string.
     */
    public Observable<String> getShowDialogObservable() {
        return showDialogObservable;
    }


    /**
     * Keeps the contacts whose display string contains the constraint, ignoring case, and
     * publishes them as the shown list.
     */
    private class ContactFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults results = new FilterResults();
            // A null or empty constraint returns listData itself, not a copy. Example: "ann" keeps
            // "Joanna" and "Ann Lee", because both lowercased names contain it.
            if (!TextUtils.isEmpty(constraint)) {
                String constraintString = constraint.toString().toLowerCase();
                List<Contact> newValues = new ArrayList<>();
                // Runs on the filter's worker thread and reads whatever list updateContacts last
                // assigned.
                for (Contact profile : listData) {
                    if (profile.getDisplayString().toLowerCase().contains(constraintString)) {
                        newValues.add(profile);
                    }
                }
                results.values = newValues;
                results.count = newValues.size();
            } else {
                results.values = listData;
                results.count = listData.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the main thread. Storing the constraint lets updateContacts apply it again
            // to new data.
            filteredData = (List<Contact>) results.values;
            filterConstraint = constraint != null ? constraint.toString() : null;
            notifyDataSetChanged();
        }
    }

    /**
     * Caches the row's views and the avatar URLs it last loaded; onBindViewHolder compares those
     * URLs to decide whether to reload the avatar.
     */
    protected static class ContactViewHolder extends RecyclerView.ViewHolder {

        private ImageView avatarView;

        private TextView displayNameView;

        /**
         * Null until the first avatar load, then compared with equals against the next contact's
         * URLs.
         */
        private List<String> avatarUrls;

        private LinearLayout contactMethodContainer;

        private ViewGroup rootView;

        public ContactViewHolder(View rootView) {
            super(rootView);
            avatarView = (ImageView) rootView.findViewById(R.id.contactAvatar);
            displayNameView = (TextView) rootView.findViewById(R.id.contactName);
            contactMethodContainer = (LinearLayout) rootView.findViewById(R.id.contact_method_container);

            // Looked up by id inside the inflated view, so it can be a child of the item view
            // rather than the item view itself.
            this.rootView = (ViewGroup) rootView.findViewById(R.id.root_item_view);
        }

    }

    /**
     * Read at bind time, so rows already bound keep their listeners and icons until they are
     * rebound.
     */
    public void setAdapterAsAddFavoritesScreen(boolean isAddFavoriteScreen) {
        this.isAddFavoriteScreen = isAddFavoriteScreen;
    }

    public void setAdapterAsCallContactsScreen(boolean isCallContactsScreen) {
        this.isCallContactsScreen = isCallContactsScreen;
    }

}
