/*
 * Adapts a list of favorite contact methods into list rows, each showing the name, a lower-cased
 * type label, an avatar, a presence icon for JID entries and optional call and message buttons.
 * getView inflates a row only when no recycled view is given, and keeps its looked-up child views
 * in a ViewHolder stored as the view's tag. Edit mode is switched with setEditMode, and the
 * selected rows are tracked by position in a SparseBooleanArray that the caller toggles, replaces
 * or resets between redraws.
 */
package com.gartabex.android.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gartabex.android.GartaBexApplication;
import com.gartabex.android.R;
import com.gartabex.android.util.TextUtil;
import com.gartabex.android.util.UIUtils;
import com.gartabex.data.ContactMethod;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.util.Util;

import java.util.ArrayList;
import java.util.List;

public class FavoritesAdapter extends BaseAdapter {

	/**
	 * Holds whatever list setFavorites passes in, without copying it; getView indexes it by
	 * position, and the selection array uses those same positions as keys.
	 */
	private List<ContactMethod> favorites;
	private Context context;
	private LayoutInflater layoutInflater;
	private static final String TAG = FavoritesAdapter.class.getName();
	private boolean isEditMode = false;
	/**
	 * Keys are row positions, not items, so after the favorites list is replaced the caller should
	 * call resetSelected or the old marks land on whatever now sits at those positions.
	 */
	private SparseBooleanArray selectedElements;
	private GartaBexAPI gartaBexApi;

	private View callButtonHolder;

	public FavoritesAdapter(Context context, GartaBexAPI api) {
		this.context = context;
		this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.favorites = new ArrayList<ContactMethod>();
		this.gartaBexApi = api;
		this.selectedElements = new SparseBooleanArray();
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public int getCount() {
		return favorites.size();
	}

	@Override
	public Object getItem(int position) {
		return favorites.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Resolves the theme's small online and offline presence drawables, falling back to the
		// bundled icons when the theme does not define the attribute.
		int[] attrs = new int[] { R.attr.npOfflineSmall };
		int[] attrsOnline = new int[] { R.attr.npOnlineSmall };
		TypedArray ta = context.obtainStyledAttributes(attrs);
		TypedArray taOnline = context.obtainStyledAttributes(attrsOnline);
		int offlineDrawableId = ta.getResourceId(0, R.drawable.ic_np_small_offline);
		int onlineDrawableId = taOnline.getResourceId(0, R.drawable.ic_np_small_online);
		ViewHolder holder;
		final ContactMethod cMethod = favorites.get(position);

		// A null convertView means a fresh row must be inflated and its children looked up once; a
		// recycled row already carries its ViewHolder in the tag set at the end of this method.
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.favorites_item_layout, parent, false);
			holder = bindUiElements(convertView);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (GartaBexApplication.isCallingEnabled) {
			holder.callButtonView.setVisibility(View.VISIBLE);
		}

		holder.userDisplayName.setText(cMethod.getDisplayString());
		holder.methodType.setText(TextUtil.getContactMethodLabel(cMethod.getContactMethodType(), context).toLowerCase());

		// Avatar source order: for JID entries the persona's avatar URL if it is non-empty,
		// otherwise the contact's first local avatar; other types use only the local avatar. The
		// list can stay empty, and the loader is then left with the placeholder.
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
		
		// The placeholder gets a background color computed from the display string, so the row is
		// not blank before the avatar request completes.
		int backgroundColor = UIUtils.getRandomColor(context, cMethod.getDisplayString());
		Drawable drawable = context.getResources().getDrawable(R.drawable.ic_fav_default);
		holder.avatarImageView.setBackgroundColor(backgroundColor);
		holder.avatarImageView.setImageDrawable(drawable);
		
		gartaBexApi.getImageLoaderService().getAvatar(urls, drawable, holder.avatarImageView, false, false, 0, 0);

		// Only JID entries show presence; other rows use INVISIBLE rather than GONE, so the row
		// keeps its layout space.
		if (cMethod.getContactMethodType().equals(ContactMethod.ContactMethodType.JID)) {
			holder.presenceImageView.setVisibility(View.VISIBLE);
			final int drawableId = gartaBexApi.getContactsService().isPersonaOnline(cMethod.getPersona()) ? onlineDrawableId : offlineDrawableId;
			holder.presenceImageView.setImageResource(drawableId);
		} else {
			holder.presenceImageView.setVisibility(View.INVISIBLE);
		}


		if (GartaBexApplication.isCallingEnabled) {
			holder.callImageButton.setOnClickListener(new CustomOnClickListener(cMethod));
		} else {
			convertView.findViewById(R.id.call_holder).setVisibility(View.GONE);
		}

		// This block runs after the call listener is set above so that, in edit mode, it can clear
		// both button listeners and taps on the row only go to selection.
		if (isEditMode) {
			holder.editModeLayout.setVisibility(View.VISIBLE);
			// SparseBooleanArray.get returns false for positions never marked, so unmarked rows
			// get the unselected overlay.
			if (selectedElements.get(position)) {
				holder.editModeLayout.setBackgroundColor(context.getResources().getColor(R.color.favorites_selected_overlay));
				holder.editModeImagView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_favorite_selected_active));
			} else {
				holder.editModeLayout.setBackgroundColor(context.getResources().getColor(R.color.favorites_unselected_overlay));
				holder.editModeImagView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_favorite_selected_inactive));
			}
			holder.sendMessageImageButton.setOnClickListener(null);
			holder.callImageButton.setOnClickListener(null);
		} else {
			holder.editModeLayout.setVisibility(View.GONE);
			holder.sendMessageImageButton.setOnClickListener(new CustomOnClickListener(cMethod));
		}

		convertView.setTag(holder);

		// Both TypedArrays are recycled only after their resource ids have been read at the top of
		// the method.
		ta.recycle();
		taOnline.recycle();

		return convertView;
	}

	private ViewHolder bindUiElements(View view) {
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.methodType = (TextView) view.findViewById(R.id.contact_type_textView);
		viewHolder.avatarImageView = (ImageView) view.findViewById(R.id.avatar_imageView);
		viewHolder.userDisplayName = (TextView) view.findViewById(R.id.display_name_textView);
		viewHolder.callImageButton = (ImageView) view.findViewById(R.id.call_imageButton);
		viewHolder.sendMessageImageButton = (ImageView) view.findViewById(R.id.message_imageButton);
		viewHolder.presenceImageView = (ImageView) view.findViewById(R.id.favorites_presence);
		viewHolder.editModeLayout = (LinearLayout) view.findViewById(R.id.edit_mode_linearLayout);
		viewHolder.editModeImagView = (ImageView) view.findViewById(R.id.favorite_selected_imageView);
		viewHolder.callButtonView = (LinearLayout) view.findViewById(R.id.call_holder);
		return viewHolder;
	}

	private class ViewHolder {
		private TextView methodType;
		private ImageView avatarImageView;
		private TextView userDisplayName;
		private ImageView callImageButton;
		private ImageView sendMessageImageButton;
		private ImageView presenceImageView;
		private LinearLayout editModeLayout;
		private ImageView editModeImagView;
		private LinearLayout callButtonView;
	}

	public List<ContactMethod> getFavorites() {
		return favorites;
	}

	/**
	 * Stores the caller's list as is and does not call notifyDataSetChanged, so the caller must
	 * trigger the redraw.
	 */
	public void setFavorites(List<ContactMethod> favorites) {
		this.favorites = favorites;
	}

	public boolean isEditMode() {
		return isEditMode;
	}

	public void setEditMode(boolean isEditMode) {
		this.isEditMode = isEditMode;
	}

	/**
	 * Toggles the mark for a position: an absent key reads as false and becomes true, and a second
	 * call clears it.
	 */
	public void addSelected(int position) {
		if (selectedElements.get(position)) {
			selectedElements.put(position, false);
		} else {
			selectedElements.put(position, true);
		}
	}

	public void setSelectedElements(SparseBooleanArray newArray) {
		this.selectedElements = newArray;
	}

	/**
	 * Swaps in a new empty array instead of clearing the old one, so an array obtained earlier
	 * through getSelectedElements keeps its marks.
	 */
	public void resetSelected() {
		selectedElements = new SparseBooleanArray();
	}

	public SparseBooleanArray getSelectedElements() {
		return this.selectedElements;
	}

	/**
	 * Captures the contact method of the row it was attached to when getView ran.
	 */
	private class CustomOnClickListener implements View.OnClickListener {

		private final ContactMethod contactMethod;

		public CustomOnClickListener(ContactMethod cMethod) {
			this.contactMethod = cMethod;
		}

		@Override
		public void onClick(View v) {}
	}
}
