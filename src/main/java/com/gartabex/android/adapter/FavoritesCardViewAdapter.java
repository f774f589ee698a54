/*
 * Feeds a RecyclerView with one merged list built from a favorites list and a most-contacted list,
 * where a null entry stands for a section header row. Every setter and delete method changes a
 * source list, rebuilds the merged list with buildMergedList and then calls notifyDataSetChanged,
 * so positions always refer to the rebuilt list. getItemViewType turns the null markers into
 * header rows and everything else into contact rows. onBindViewHolder fills those rows and
 * attaches a click listener that sends call, message and add-favorite taps back to the fragment's
 * FavoriteClickListeners.
 */
package com.gartabex.android.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gartabex.android.R;
import com.gartabex.android.fragment.ContactsFragment;
import com.gartabex.android.util.TextUtil;
import com.gartabex.android.util.UIUtils;
import com.gartabex.android.view.CharacterDrawable;
import com.gartabex.data.ContactMethod;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.util.Logger;
import com.gartabex.util.Util;

import java.util.ArrayList;
import java.util.List;

public class FavoritesCardViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static String TAG = FavoritesCardViewAdapter.class.getSimpleName();
    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder.
     */
    private static final int HEADER_VIEW = 0;
    private static final int CONTACT_VIEW = 1;
    private static final int ADD_FAVORITE_VIEW = 2;


    private Context context;
    private LayoutInflater inflater;
    private final ContactsFragment.FavoriteClickListeners clickListeners;

    private List<ContactMethod> mostContactedContactMethods;
    private List<ContactMethod> favoritesContactMethods;

    /**
     * Rebuilt from scratch on each change; index 0 is a header whenever any section is present,
     * and the list size is the adapter's item count.
     */
    private List<ContactMethod> listOfMergeContactMethods;
    
    private GartaBexAPI gartaBexApi;

    /**
     * gartaBexApi must be non-null here, because buildMergedList reads storage settings even when
     * both lists are empty.
     */
    public FavoritesCardViewAdapter(Context context,GartaBexAPI gartaBexApi , ContactsFragment.FavoriteClickListeners clickListeners) {
        this.context = context;
        this.gartaBexApi = gartaBexApi;
        this.clickListeners = clickListeners;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mostContactedContactMethods = new ArrayList<ContactMethod>();
        favoritesContactMethods = new ArrayList<ContactMethod>();
        listOfMergeContactMethods = new ArrayList<ContactMethod>();
        buildMergedList();
    }


    public List<ContactMethod> getMostContactedContactMethods() {
        return mostContactedContactMethods;
    }

    public List<ContactMethod> getFavoritesContactMethods() {
        return favoritesContactMethods;
    }

    /**
     * Example with favorites [A, B], most contacted [B, C] and frequent-contacted enabled: [null,
     * A, B] is built first, then the second null is appended, B is skipped because it is already
     * present, and C is added, giving [null, A, B, null, C].
     */
    private void buildMergedList() {
        int pos = 0;
        listOfMergeContactMethods = new ArrayList<ContactMethod>();
        if (!favoritesContactMethods.isEmpty()) {
            // The leading null is the favorites header, added only when there is at least one
            // favorite.
            listOfMergeContactMethods.add(pos, null);
            pos++;
        }
        for (ContactMethod favorite : favoritesContactMethods) {
            listOfMergeContactMethods.add(pos, favorite);
            pos++;
        }
        // When the frequent-contacted setting is off, the most-contacted section, header included,
        // is left out entirely.
        if (gartaBexApi.getStorage().isEnabledFrequentContacted()) {
	        // The header null goes in whenever the most-contacted list is non-empty, even if every
	        // entry in it is then skipped as already listed.
	        if (!mostContactedContactMethods.isEmpty()) {
	            listOfMergeContactMethods.add(null);
	            pos++;
	        }
	        for (ContactMethod cMethod : mostContactedContactMethods) {
	            // contains compares with equals against the whole merged list, favorites included,
	            // so a method that is both a favorite appears only once, in the favorites section.
	            if (!listOfMergeContactMethods.contains(cMethod)) {
	                listOfMergeContactMethods.add(pos, cMethod);
	                pos++;
	            }
	
	        }
        }
    }
    
    @Override
    public int getItemViewType(int position) {

        // A null entry becomes a header, except that a null at index 1 is shown as the
        // add-favorite row; any non-null entry is a contact row.
        int viewType = CONTACT_VIEW;
        if (isHeader(position)) {
            viewType = HEADER_VIEW;
            if (position == 1) {
                viewType = ADD_FAVORITE_VIEW;
            }
        } else {
            viewType = CONTACT_VIEW;
        }

        return viewType;
    }

    //building the layouts
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // For a view type outside the three constants, no holder is created and null is returned.
        RecyclerView.ViewHolder viewHolder = null;
        View view;
        switch (viewType) {
            case CONTACT_VIEW:
                view = inflater.inflate(R.layout.item_favorites_contacts, parent, false);
                viewHolder = new FavoriteStoreViewHolder(view);
                break;
            case HEADER_VIEW:
                view = inflater.inflate(R.layout.favorites_header_view, parent, false);
                viewHolder = new HeaderViewHolder(view);
                break;
            case ADD_FAVORITE_VIEW:
                view = inflater.inflate(R.layout.add_favorite_header, parent, false);
                viewHolder = new AddFavoriteViewHolder(view);
                break;
            default:
                break;
        }


        return viewHolder;
    }

    @Override
    //mapping each element to a position in the list
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof FavoriteStoreViewHolder) {

            Logger.debug(TAG, "positions " + position);
            Logger.debug(TAG, "mostContactedContactMethods " + mostContactedContactMethods.size());
            Logger.debug(TAG, "favoritesContactMethods " + favoritesContactMethods.size());


            // Same lookup as getItem; it returns null for header markers, and the check below
            // skips binding in that case.
            final ContactMethod cMethod = getContactMethodForPosition(position);
            if (cMethod != null) {
	            final FavoriteStoreViewHolder favoriteStoreViewHolder = (FavoriteStoreViewHolder) viewHolder;
	            FavoriteClickListener favoriteClickListener = new FavoriteClickListener(cMethod, position);
	
	            // The name comes from the persona first, then the contact, and from the contact
	            // method's own display string only when neither is set.
	            if (cMethod.getContact() != null || cMethod.getPersona() != null) {
	                if (cMethod.getPersona() != null) {
	                    favoriteStoreViewHolder.contactMethodName.setText(cMethod.getPersona().getDisplayString());
	                } else {
	                    favoriteStoreViewHolder.contactMethodName.setText(cMethod.getContact().getDisplayString());
	                }
	            } else {
	                favoriteStoreViewHolder.contactMethodName.setText(cMethod.getDisplayString());
	            }
	
	            // Avatar URL choice follows the same order as the list adapter: for JID, persona
	            // avatar URL when non-empty, else the contact's first local avatar; otherwise only
	            // the local avatar.
	            List<String> urls = new ArrayList<String>();
	            if (cMethod.getContactMethodType().equals(ContactMethod.ContactMethodType.JID)) {
	                if (cMethod.getPersona() != null && !Util.isEmpty(cMethod.getPersona().getAvatarUrl())) {
	                    urls.add(cMethod.getPersona().getAvatarUrl());
	                } else if (cMethod.getContact() != null && cMethod.getContact().getLocalAvatars() != null) {
	                    urls.add(cMethod.getContact().getLocalAvatars()[0]);
	                }
	            } else {
	
	                if (cMethod.getContact() != null && cMethod.getContact().getLocalAvatars() != null) {
	                    urls.add(cMethod.getContact().getLocalAvatars()[0]);
	                }
	
	            }
	
	            // Theme lookups for the small presence icons, with the bundled drawables as
	            // defaults; both arrays are recycled once the ids are read.
	            int[] attrs = new int[] { R.attr.npOfflineSmall };
	            int[] attrsOnline = new int[] { R.attr.npOnlineSmall };
	            TypedArray ta = context.obtainStyledAttributes(attrs);
	            TypedArray taOnline = context.obtainStyledAttributes(attrsOnline);	
	            int offlineDrawableId = ta.getResourceId(0, R.drawable.ic_np_small_offline);
	            int onlineDrawableId = taOnline.getResourceId(0, R.drawable.ic_np_small_online);
	            
	            // A character drawable made from the persona, contact or display string serves as
	            // the avatar placeholder, and the same branch decides the presence icon.
	            CharacterDrawable drawable = null;
	            if(cMethod.getPersona()!=null ){
	                drawable = UIUtils.createCharacterDrawable(cMethod.getPersona(), context, false);
	                favoriteStoreViewHolder.presence.setVisibility(View.VISIBLE);
	    			favoriteStoreViewHolder.presence.setImageResource(gartaBexApi.getContactsService().isPersonaOnline(cMethod.getPersona())?onlineDrawableId:offlineDrawableId);
	            		
	            }else if(cMethod.getContact()!=null){
	                drawable = UIUtils.createCharacterDrawable(cMethod.getContact(), context, false);
	                favoriteStoreViewHolder.presence.setVisibility(View.VISIBLE);
	    			favoriteStoreViewHolder.presence.setImageResource(gartaBexApi.getContactsService().isPersonaOnline(cMethod.getContact())?onlineDrawableId:offlineDrawableId);
	        		// In this branch the persona is always null, so the presence icon is set and
	        		// then hidden; only entries with a persona keep a visible presence.
	        		if(cMethod.getPersona()==null)
	        			favoriteStoreViewHolder.presence.setVisibility(View.GONE);
	            		
	            }else{ 
	            	drawable = UIUtils.createCharacterDrawable(cMethod.getDisplayString(), context, false);
	            	favoriteStoreViewHolder.presence.setVisibility(View.GONE);

	    		}
	            
	            ta.recycle();
	            taOnline.recycle();
	            
	            favoriteStoreViewHolder.contactMethodType.setText(TextUtil.getContactMethodLabel(
	                    cMethod.getContactMethodType(), context).toLowerCase());
	
	
	            // The loader receives the character drawable as its placeholder, so an empty URL
	            // list leaves the generated drawable in place.
	            gartaBexApi.getImageLoaderService().getAvatar(urls, drawable, favoriteStoreViewHolder.avatarImageView, false, false, 0, 0);
	            // One listener serves both buttons, and its onClick picks the action from the
	            // clicked view's id.
	            favoriteStoreViewHolder.callButton.setOnClickListener(favoriteClickListener);
	            favoriteStoreViewHolder.messageButton.setOnClickListener(favoriteClickListener);
            }


        } else if (viewHolder instanceof HeaderViewHolder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) viewHolder;
            // Index 0 gets the favorites title only when favorites exist; any other header is the
            // frequently-contacted one, padded 12 at the top unless it is the first row, which
            // happens when there are no favorites.
            if (position == 0 && !favoritesContactMethods.isEmpty()) {
                headerHolder.textView.setPadding(0, 12, 0, 0);
                headerHolder.textView.setText(context.getResources().getString(R.string.favorites_header).toUpperCase());
            } else {
                if (position != 0) {
                    headerHolder.textView.setPadding(0, 12, 0, 0);
                } else {
                    headerHolder.textView.setPadding(0, 0, 0, 0);
                }
                headerHolder.textView.setText(context.getResources().getString(R.string.frequently_contacted_header)
                        .toUpperCase());
            }
        } else if (viewHolder instanceof AddFavoriteViewHolder) {
            ((AddFavoriteViewHolder) viewHolder).messageButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Delegates to the fragment; the adapter itself does not change any list here.
                    clickListeners.onAddContactClicked();
                }
            });

        }

    }

    //number of elements in the list
    @Override
    public int getItemCount() {
        // Counts header markers as well as contacts, e.g. 5 for [null, A, B, null, C].
        return listOfMergeContactMethods.size();
    }

    /**
     * Stores the caller's list without copying, so deleteMostContacted later removes from that
     * same list.
     */
    public void setMostContactedContactMethods(List<ContactMethod> mostContactedContactMethods) {
        this.mostContactedContactMethods = mostContactedContactMethods;
        buildMergedList();
        notifyDataSetChanged();
    }

    /**
     * The check uses List.equals, which compares elements in order; a caller that edits the
     * current list in place and passes it back gets no rebuild and should use forceRefresh
     * instead.
     */
    public void setFavoritesContactMethods(List<ContactMethod> favoritesContactMethods) {
        // The list is replaced only when its contents differ from the current one.
        if (!this.favoritesContactMethods.equals(favoritesContactMethods)) {
            this.favoritesContactMethods = favoritesContactMethods;
            buildMergedList();
            notifyDataSetChanged();
        }
    }

    //delete a favorite
    public void deleteFavorite(ContactMethod cMethod) {
        // Removes by equals from the stored favorites list, which is the caller's list object.
        favoritesContactMethods.remove(cMethod);
        buildMergedList();
        notifyDataSetChanged();
    }

    //delete a most contacted
    public void deleteMostContacted(ContactMethod cMethod) {
        mostContactedContactMethods.remove(cMethod);
        buildMergedList();
        notifyDataSetChanged();
    }

    /**
     * Rebuilds from the current source lists, which also picks up a changed frequent-contacted
     * setting or edits made directly to the lists.
     */
    public void forceRefresh() {
        buildMergedList();
        notifyDataSetChanged();
    }

    /**
     * The bounds check lets callers probe any position; out-of-range positions count as
     * non-headers instead of throwing.
     */
    public boolean isHeader(int position) {
        return position >= 0 && position < listOfMergeContactMethods.size()
                && listOfMergeContactMethods.get(position) == null;
    }

    /**
     * Does no bounds check, so an out-of-range position throws, and header positions return null.
     */
    public ContactMethod getContactMethodForPosition (int position) {
        return listOfMergeContactMethods.get(position);
    }

    public ContactMethod getItem (int position) {
        return listOfMergeContactMethods.get(position);
    }

    //Elements from the list
    public class FavoriteStoreViewHolder extends RecyclerView.ViewHolder {

        ImageView avatarImageView;
        ImageButton callButton;
        ImageButton messageButton;
        ImageView presence;
        TextView contactMethodName;
        TextView contactMethodType;

        public FavoriteStoreViewHolder(View itemView) {
            super(itemView);

            avatarImageView = (ImageView) itemView.findViewById(R.id.avatar_imageView);
            contactMethodName = (TextView) itemView.findViewById(R.id.contact_name_textView);
            contactMethodType = (TextView) itemView.findViewById(R.id.contact_type_textView);
            messageButton = (ImageButton) itemView.findViewById(R.id.message_imageButton);
            callButton = (ImageButton) itemView.findViewById(R.id.call_imageButton);
            presence = (ImageView) itemView.findViewById(R.id.contact_presence);
        }
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        protected LinearLayout linearLayout;
        protected TextView textView;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            linearLayout = (LinearLayout) itemView.findViewById(R.id.root_view);
            textView = (TextView) itemView.findViewById(R.id.title_textView);
        }
    }

    public class AddFavoriteViewHolder extends RecyclerView.ViewHolder {

        Button messageButton;

        public AddFavoriteViewHolder(View itemView) {
            super(itemView);
            messageButton = (Button) itemView.findViewById(R.id.select_favorites);
        }
    }

    //listeners for the different clicks from the user
    private class FavoriteClickListener implements View.OnClickListener {

        private ContactMethod contactMethod;
        /**
         * The bind position is kept because onClick looks the item up again instead of using the
         * captured contactMethod.
         */
        private int pos = -1;

        public FavoriteClickListener(ContactMethod cMethod, int pos) {
            this.contactMethod = cMethod;
            this.pos = pos;
        }

        @Override
        public void onClick(View v) {
        	
        	// The bounds check guards against the merged list shrinking after binding; if it was
        	// rebuilt, the method now at pos is the one reported.
        	if(listOfMergeContactMethods != null && pos >= 0 && pos < listOfMergeContactMethods.size()){
         	
        		ContactMethod cMethod = listOfMergeContactMethods.get(pos);
	            switch (v.getId()) {
	                case R.id.call_imageButton:
	                    clickListeners.onCallClicked(cMethod);
	                    break;
	                case R.id.message_imageButton:
	                    clickListeners.onMessageClicked(cMethod);
	                    break;
	                default:
	                    break;

	            }
        	}
            
        }
    }

    //mark the select item for deletion
    public void deleteElement (ContactMethod cMethod, int position) {
        // When a method is in both lists, its position decides the section: with favorites at
        // indices 1..n behind the header, position 2 with two favorites gives 1 < 2, so it is a
        // favorite, while position 4 gives 3 < 2, false, so it is most-contacted.
        if (favoritesContactMethods.contains(cMethod) && mostContactedContactMethods.contains(cMethod)) {
            if (position - 1 < favoritesContactMethods.size()) {
                clickListeners.onDeleteCalled(cMethod, true);
            } else {
                clickListeners.onDeleteCalled(cMethod, false);
            }
        } else if (favoritesContactMethods.contains(cMethod)) {
            clickListeners.onDeleteCalled(cMethod, true);
        } else {
            clickListeners.onDeleteCalled(cMethod, false);
        }
    }

}
