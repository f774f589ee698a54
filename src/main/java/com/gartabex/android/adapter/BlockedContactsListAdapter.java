/*
 * Shows the user's blocked contact methods in a RecyclerView and forwards unblock taps to a
 * BlockListAdapterInterface. The list arrives through swapBlockList, which stores the reference
 * and refreshes every row. getItemCount reads that list directly, so swapBlockList has to supply
 * one before the adapter is queried. Each bound row gets a title, a subtitle and a character
 * avatar. These come from the method's persona for JID entries, otherwise from the linked contact
 * or the phone number's country. Both the unblock control and the whole row report the bound
 * position and method to the callback.
 */
package com.gartabex.android.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.gartabex.android.R;
import com.gartabex.android.interfaces.BlockListAdapterInterface;
import com.gartabex.android.util.UIUtils;
import com.gartabex.android.view.CharacterDrawable;
import com.gartabex.data.Contact;
import com.gartabex.data.ContactMethod;
import com.gartabex.data.Persona;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.util.Logger;
import com.gartabex.util.PhoneUtils;

import java.util.List;

public class BlockedContactsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static String TAG = "BlockedContactsListAdapter";


    private Context context;
    /**
     * Obtained once in the constructor and reused for every row created.
     */
    private LayoutInflater inflater;
    private GartaBexAPI gartaBexAPI;
    /**
     * Holds whatever list reference swapBlockList was given last; the adapter never copies it.
     */
    private List<ContactMethod> blockedContactMethodList;
    /**
     * Receives the same callback from both click targets of a row.
     */
    private BlockListAdapterInterface blockListAdapterInterface;

    public BlockedContactsListAdapter(Context context, GartaBexAPI gartaBexAPI, BlockListAdapterInterface blockListAdapterInterface) {
        this.context = context;
        this.gartaBexAPI = gartaBexAPI;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.blockListAdapterInterface = blockListAdapterInterface;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // There is one row type, so the viewType argument is ignored; attachToRoot is false
        // because RecyclerView adds the view itself.
        View view = inflater.inflate(R.layout.blocked_contact_list_item, viewGroup, false);
        return new BlockedContactViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int actualPositon) {
        // Every holder comes from onCreateViewHolder, so for those this check always passes.
        if (viewHolder instanceof BlockedContactViewHolder) {
            BlockedContactViewHolder convertView = (BlockedContactViewHolder) viewHolder;
            // A null entry skips all binding, so a recycled holder keeps the text, avatar and
            // listeners it was last bound with.
            final ContactMethod contactMethod = blockedContactMethodList.get(actualPositon);
            Logger.debug(TAG, "onBindViewHolder contactMethod: " + contactMethod);
            if (contactMethod != null) {
                // Stays null unless a branch below creates an avatar.
                CharacterDrawable drawable = null;
                // JID methods are GartaBex users: the title shows the persona name and the
                // subtitle a fixed GartaBex label. Without a persona the drawable stays null and
                // the avatar is cleared.
                if (contactMethod.getContactMethodType() == ContactMethod.ContactMethodType.JID) {
                    //this is Gartabex User
                    if (contactMethod.getPersona() != null) {
                        Persona persona = contactMethod.getPersona();
                        String displayText;
                        // The persona name is used only if it is non-null, non-empty and not
                        // equal, ignoring case, to the localized unknown label; otherwise the
                        // unknown label is shown. Either way the chosen text seeds the avatar.
                        if (persona.getDisplayString() != null && persona.getDisplayString().length() != 0 && !persona.getDisplayString().equalsIgnoreCase(context.getString(R.string.unknown_contact))) {
                            convertView.contactTitleTextView.setText(persona.getDisplayString());
                            displayText = persona.getDisplayString();
                        } else {
                            convertView.contactTitleTextView.setText(context.getString(R.string.unknown_contact));
                            displayText = context.getString(R.string.unknown_contact);
                        }
                        drawable = UIUtils.createCharacterDrawable(displayText, context, true);
                        convertView.contactSubtitleTextView.setText(context.getString(R.string.label_contact_method_type_gartabex));
                    } else {
                        Logger.debug(TAG, "no freaking party mannnnn");
                        convertView.contactTitleTextView.setText(context.getString(R.string.unknown_contact));
                        convertView.contactSubtitleTextView.setText(context.getString(R.string.label_contact_method_type_gartabex));
                    }
                } else {
                    //this could be that contact is from phone
                    convertView.contactTitleTextView.setText(contactMethod.getAddress());
                    // For non-JID methods the title is the raw address, so the contact name, when
                    // present, goes in the subtitle.
                    if (contactMethod.getContact() != null) {
                        //we have one of contact
                        Contact contact = contactMethod.getContact();
                        String displayText;
                        // Same three-part test as for personas, applied to the linked contact's
                        // name.
                        if (contact.getDisplayString() != null && contact.getDisplayString().length() != 0 && !contact.getDisplayString().equalsIgnoreCase(context.getString(R.string.unknown_contact))) {
                            convertView.contactSubtitleTextView.setText(contact.getDisplayString());
                            displayText = contact.getDisplayString();
                        } else {
                            convertView.contactSubtitleTextView.setText(context.getString(R.string.unknown_contact));
                            displayText = context.getString(R.string.unknown_contact);
                        }
                        drawable = UIUtils.createCharacterDrawable(displayText, context, true);
                    } else {
                        //we do not have a contact
                        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                        // These empty defaults mean an address that fails the validity check gets
                        // a blank subtitle.
                        String regionCode = "";
                        String name = "";
                        if (PhoneUtils.isValidPhoneNumber(contactMethod.getAddress())) {
                            try {
                                // The address is first converted to E.164 form, which carries its
                                // country code, so no default region is passed to parse.
                                regionCode = phoneUtil.getRegionCodeForNumber(phoneUtil.parse(PhoneUtils
                                        .getPhoneNumberE164(contactMethod.getAddress()), null));
                            } catch (NumberParseException e1) {
                                // On a parse failure the trace is printed and regionCode stays
                                // empty for the lookup below.
                                e1.printStackTrace();
                            }
                            // The two arrays are passed together so PhoneUtils can map a region
                            // code to a country name.
                            String[] countryCodes = context.getResources().getStringArray(R.array.country_codes);
                            String[] countryNames = context.getResources().getStringArray(R.array.country_names);
                            name = PhoneUtils.getCountryNameForRegionCode(countryCodes, countryNames, regionCode);
                        }
                        convertView.contactSubtitleTextView.setText(name);
                        String characterFromAddress;
                        // The avatar shows the last four characters of longer addresses, so
                        // "+15551234567" becomes "4567". An address of four or fewer characters is
                        // used whole.
                        if (contactMethod.getAddress().length() > 4) {
                            //get last four digits of phone number
                            characterFromAddress = String.valueOf(contactMethod.getAddress().substring(contactMethod.getAddress().length() - 4));
                        } else {
                            characterFromAddress = contactMethod.getAddress();
                        }
                        // The color is derived from the full address, while the avatar text is
                        // only the tail.
                        drawable = new CharacterDrawable(context, characterFromAddress, UIUtils.getRandomColor(context, contactMethod.getAddress()), true);

                    }

                }
                // This runs on every non-null bind, so it replaces any avatar left from the row's
                // previous use; null clears it.
                convertView.contactAvatar.setImageDrawable(drawable);

                //set onClick listeners
                convertView.unblockView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Reports the position captured when this row was bound, along with its
                        // method.
                        blockListAdapterInterface.onUnBlockPressed(actualPositon, contactMethod);
                    }
                });

                // Tapping anywhere on the row does the same as the unblock control.
                convertView.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        blockListAdapterInterface.onUnBlockPressed(actualPositon, contactMethod);
                    }
                });

            }
        }
    }



    @Override
    public int getItemCount() {
        return this.blockedContactMethodList.size();
    }

    public void swapBlockList(List<ContactMethod> blockedContactMethodList) {
        this.blockedContactMethodList = blockedContactMethodList;
        // Rebinds every row, since no finer change information is given.
        notifyDataSetChanged();

    }

    /**
     * Looks up the row's child views once per inflated row, so binds can reuse them without
     * calling findViewById again.
     */
    class BlockedContactViewHolder extends RecyclerView.ViewHolder {
        private TextView contactTitleTextView;
        private TextView contactSubtitleTextView;
        private View unblockView;
        private View rootView;
        private ImageView contactAvatar;

        public BlockedContactViewHolder(View view) {
            super(view);
            rootView = view.findViewById(R.id.root_view);
            contactTitleTextView = (TextView) view.findViewById(R.id.contact_method_title);
            contactSubtitleTextView = (TextView) view.findViewById(R.id.contact_method_sub_title);
            unblockView = view.findViewById(R.id.unblock_contact_view);
            contactAvatar = (ImageView) view.findViewById(R.id.contactAvatar);
        }
    }
}
