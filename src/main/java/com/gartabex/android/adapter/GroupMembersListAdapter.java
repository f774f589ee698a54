/*
 * Lists group members, given as `ContactMethod` entries, in a RecyclerView with an avatar and a
 * name per row. Each row first gets a letter avatar as a placeholder. For JID entries it is built
 * from the persona's name, and otherwise from the contact's name. When no contact is attached, it
 * is built from the last four characters of the raw address. The image loader then fetches the
 * real avatar, keeping that placeholder until it arrives. Row taps report the holder, the position
 * and the entry to `OnItemClickListener`.
 */
package com.gartabex.android.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gartabex.android.R;
import com.gartabex.android.util.UIUtils;
import com.gartabex.android.view.CharacterDrawable;
import com.gartabex.data.Contact;
import com.gartabex.data.ContactMethod;
import com.gartabex.data.Persona;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.util.Logger;

import java.util.List;

public class GroupMembersListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The list handed to the constructor is read directly by `getItemCount` and binding, so
     * whoever changes it must notify the adapter.
     */
    private List<ContactMethod> contactMethodList;
    private OnItemClickListener onItemClickListener;
    private Context context;
    private static String TAG = "GroupMembersListAdapter";
    /**
     * Only used to reach the image loader service that fetches remote avatars.
     */
    private GartaBexAPI gartaBexAPI;

    public interface OnItemClickListener {
        public void onItemClick(RecyclerView.ViewHolder viewHolder, int position, ContactMethod contactMethod);
    }

    public GroupMembersListAdapter(GartaBexAPI npi, Context mContext, List<ContactMethod> contactMethodList, OnItemClickListener listener) {
        this.gartaBexAPI = npi;
        this.context = mContext;
        this.contactMethodList = contactMethodList;
        this.onItemClickListener = listener;
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // Inflated against the parent without attaching, so layout_ attributes on the item root are applied.
        View view = layoutInflater.inflate(R.layout.group_members_list_item, parent, false);
        return new ContactViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // A null entry skips the whole bind, so a recycled holder keeps the avatar, name and click
        // listener from its earlier row.
        final ContactMethod contactMethod = contactMethodList.get(position);
        final ContactViewHolder viewHolder = (ContactViewHolder) holder;
        if (contactMethod != null) {
            // Stays null only for a JID entry with no persona; the avatar view is then cleared and
            // no remote load follows.
            CharacterDrawable defaultAvatar = null;
            if (contactMethod.getContactMethodType() == ContactMethod.ContactMethodType.JID) {
                if (contactMethod.getPersona() != null) {
                    Persona persona = contactMethod.getPersona();
                    // fall back to the unknown contact label when no usable name is present
                    String name = persona.getDisplayString() != null
                            && persona.getDisplayString().length() != 0
                            && !persona.getDisplayString().equalsIgnoreCase(context.getString(R.string.unknown_contact))
                            ? persona.getDisplayString() : context.getString(R.string.unknown_contact);
                    defaultAvatar = UIUtils.createCharacterDrawable(name, context, true);
                } else {
                    Logger.debug(TAG,"no freaking party mannnnn");
                }
            } else {
                if (contactMethod.getContact() != null) {
                    Contact contact = contactMethod.getContact();
                    // Applies the same naming rule as for personas: a null name, an empty name or
                    // the unknown-contact label itself (matched case-insensitively) all map to the
                    // label.
                    String name = contact.getDisplayString() != null
                            && contact.getDisplayString().length() != 0
                            && !contact.getDisplayString().equalsIgnoreCase(context.getString(R.string.unknown_contact))
                            ? contact.getDisplayString() : context.getString(R.string.unknown_contact);
                    defaultAvatar = UIUtils.createCharacterDrawable(name, context, true);
                } else {
                    // Without a contact, the letter avatar shows the address's last four
                    // characters; for example, "5551234567" gives "4567", while an address of four
                    // or fewer characters is used whole. Its color comes from
                    // `UIUtils.getRandomColor` for those same characters.
                    String number = contactMethod.getAddress();
                    if (number.length() > 4) {
                        number = String.valueOf(number.substring(number.length() - 4));
                    }
                    defaultAvatar = new CharacterDrawable(context, number, UIUtils.getRandomColor(context, number), true);
                }
            }

            viewHolder.avatarView.setImageDrawable(defaultAvatar);

            // A remote avatar is requested only when a persona or contact exists; rows built from
            // a bare address keep the placeholder. The float dimension is truncated to int for
            // both width and height.
            if (contactMethod.getContactMethodType() == ContactMethod.ContactMethodType.JID) {
                if (contactMethod.getPersona() != null) {
                    gartaBexAPI.getImageLoaderService().getAvatar(
                            UIUtils.getAvatarUrls(contactMethod.getPersona()),
                            defaultAvatar, viewHolder.avatarView,
                            (int) context.getResources().getDimension(R.dimen.message_list_avatar),
                            (int) context.getResources().getDimension(R.dimen.message_list_avatar));
                }
            } else {
                if (contactMethod.getContact() != null) {
                    gartaBexAPI.getImageLoaderService().getAvatar(
                            UIUtils.getAvatarUrls(contactMethod.getContact()),
                            defaultAvatar, viewHolder.avatarView,
                            (int) context.getResources().getDimension(R.dimen.message_list_avatar),
                            (int) context.getResources().getDimension(R.dimen.message_list_avatar));
                }
            }

            // The row text uses the entry's own display string, not the name chosen for the
            // avatar, so the two can differ.
            viewHolder.displayNameView.setText(contactMethod.getDisplayString());
            viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reports the position captured at bind time along with the holder and the
                    // entry.
                    onItemClickListener.onItemClick(viewHolder, position, contactMethod);
                }
            });

        }
    }

    @Override
    public int getItemCount() {
        return contactMethodList.size();
    }

    protected static class ContactViewHolder extends RecyclerView.ViewHolder {
        private ImageView avatarView;
        private TextView displayNameView;
        private View rootView;
        private List<String> avatarUrls;

        public ContactViewHolder(View view) {
            super(view);
            avatarView = (ImageView) view.findViewById(R.id.contactAvatar);
            displayNameView = (TextView) view.findViewById(R.id.contactName);
            rootView = view.findViewById(R.id.root_layout);
        }
    }
}
