/*
 * Shows the device's contacts that are not GartaBex users in a searchable list, lets the user tick
 * them, and sends them invitations through the invite service. onCreate starts loading contacts or
 * asks for permission, and onContactsLoaded fills the adapter and re-marks the ticked rows from
 * the saved position list. The send button opens a message dialog. Its callback either shows a
 * recaptcha dialog or calls sendMessageInvites, which checks for blocked contact methods and a
 * needed number before sending. The pending message and finish flag are kept in fields while an
 * unblocking dialog is open, so the blocking callbacks can resume the send.
 */
package com.gartabex.android.fragment;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.InputType;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gartabex.android.R;
import com.gartabex.android.activity.CustomizeNumberActivity;
import com.gartabex.android.adapter.InviteContactsAdapter;
import com.gartabex.android.interfaces.GartaBexCustomInviteDialogFragmentInterface;
import com.gartabex.android.interfaces.GartabexCustomRecaptchaDialogInterface;
import com.gartabex.android.util.PermissionsUtil;
import com.gartabex.android.util.TptnUtil;
import com.gartabex.android.util.UIUtils;
import com.gartabex.data.Contact;
import com.gartabex.data.ContactMethod;
import com.gartabex.data.Persona;
import com.gartabex.util.Logger;
import com.gartabex.util.PhoneUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * @noinspection unused
 */
public class InviteFriendsFragment extends BaseBlockingFragment implements GartaBexCustomInviteDialogFragmentInterface,
		EasyPermissions.PermissionCallbacks, GartabexCustomRecaptchaDialogInterface {

	@SuppressWarnings({ "WeakerAccess", "unused" })
	public static final String TAG = InviteFriendsFragment.class.getSimpleName();

	/**
	 * Ids passed to GartaBexCustomDialogFragment, and matched in the click callbacks to tell which
	 * dialog the click came from.
	 */
	private static final int TPTN_ALLOCATION_DIALOG_ID = 10;
	private static final int TPTN_ALLOCATION_FAILED_DIALOG_ID = 9;
	/**
	 * Same text as INPUT_MESSAGE_DIALOG, but this one is a saved-state key, not a dialog tag, so
	 * the two do not clash.
	 */
	private static final String BUNDLE_SELECTED = "invite_message_dialog";
	/**
	 * Argument keys written by getInstance; the first two are read in onCreateView, the screen
	 * name in sendMessageInvites.
	 */
	private static final String BUNDLE_INCENTIVIZE = "com.gartabex.android.INCENTIVIZE";
	private static final String BUNDLE_INVITATION_TYPE = "com.gartabex.android.INVITATION_TYPE";
	private static final String BUNDLE_ANALYTICS_SCREEN_NAME = "com.gartabex.android.ANALYTICS_SCREEN_NAME";

	protected static final int ID_DIALOG_RECAPTCHA = 7;
	/**
	 * Built from the package object's string form plus a suffix; showDialog and onCreateDialog
	 * only need the same string on both sides.
	 */
	protected static final String TAG_DIALOG_RECAPTCHA = InviteFriendsFragment.class.getPackage() + "TAG_DIALOG_RECAPTCHA";

	protected static final int ID_DIALOG_ERROR_403 = 8;
	private static final String TPTN_ALLOCATION_DIALOG = "tptn_allocation_dialog";
	private static final String TPTN_ALLOCATION_FAILED_DIALOG = "tptn_allocation_failed_dialog";
	private static final String TAG_DIALOG_ERROR_403 = InviteFriendsFragment.class.getSimpleName() + "TAG_DIALOG_ERROR_403";

	/**
	 * Request code given to EasyPermissions; the permission callbacks here do not look at it.
	 */
	private static final int PERMISSION_REQUEST = 1337;

	private static final String ARG_SEARCH_QUERY = "com.gartabex.android.activity.ARG_SEARCH_QUERY";
	private static final String ARG_IS_SEARCHING = "com.gartabex.android.activity.ARG_IS_SEARCHING";
	private static final String ARG_INVITE_MESSAGE = "com.gartabex.android.activity.ARG_INVITE_MESSAGE";

	/**
	 * Read from the arguments in onCreateView; it chooses the skip item, the title and whether
	 * credit amounts are shown.
	 */
	private boolean shouldIncentivize;
	private static final String INPUT_MESSAGE_DIALOG = "invite_message_dialog";

	private String invitationType;

	private TextView inviteAllTextView;
	private CheckBox selectAllCheckbox;
	private TextView inviteTextView;
	private ImageButton sendInvitesImageButton;
	private InviteContactsAdapter inviteContactsAdapter;
	/**
	 * Adapter positions of the ticked contacts. Positions are saved with the instance state and
	 * pushed back onto the adapter items after a reload, pause or resume.
	 */
	private ArrayList<Integer> selected = new ArrayList<>();
	private SearchView searchView;
	private String searchQuery;
	private boolean isSearching;
	/**
	 * Message typed in the invite dialog; kept and saved so onActivityResult can send it again
	 * later.
	 */
	private String inviteMessage;
	private HashMap<String, String> analyticsEventHashMap = new HashMap<>();
	/**
	 * Message and finish flag of a send that waits on the unblocking dialog; the blocking success
	 * and failure callbacks read them to resume.
	 */
	private String blockingMessageInvite = null;
	private boolean blockedShouldFinish = false;

	/**
	 * The arguments are only read in onCreateView, so shouldIncentivize stays false until the view
	 * exists.
	 */
	public static Fragment getInstance(boolean shouldIncentivize, String invitationType, String screenName) {
		Fragment inviteFragment = new InviteFriendsFragment();
		Bundle bundle = new Bundle();
		bundle.putBoolean(BUNDLE_INCENTIVIZE, shouldIncentivize);
		bundle.putString(BUNDLE_INVITATION_TYPE, invitationType);
		bundle.putString(BUNDLE_ANALYTICS_SCREEN_NAME, screenName);
		inviteFragment.setArguments(bundle);
		return inviteFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Check if the fragment needs to be killed.
		if (isUserMissing()) {
			return;
		}

		if (savedInstanceState != null && savedInstanceState.containsKey(BUNDLE_SELECTED)) {
			// Restores the position list written with putSerializable in onSaveInstanceState.
			selected = (ArrayList<Integer>)savedInstanceState.get(BUNDLE_SELECTED);
		}

		// With permission, the contacts service starts loading; lists reach this fragment through
		// onContactsLoaded and onContactsUpdated. Without it, the request result goes to
		// onPermissionsGranted.
		if (EasyPermissions.hasPermissions(getActivity(), PermissionsUtil.CONTACTS_PERMISSIONS)) {
			gartaBexAPI.getContactsService().getContacts(false);
		} else {
			EasyPermissions.requestPermissions(this, null, PERMISSION_REQUEST, PermissionsUtil.CONTACTS_PERMISSIONS);
		}
		if (savedInstanceState != null) {
			searchQuery = savedInstanceState.getString(ARG_SEARCH_QUERY);
			isSearching = savedInstanceState.getBoolean(ARG_IS_SEARCHING);
			inviteMessage = savedInstanceState.getString(ARG_INVITE_MESSAGE);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Clears the invited flag on the contacts at the stored positions. onResume and
		// onContactsLoaded mark them again from selected, so the list stays the one source of
		// truth across reloads.
		if (inviteContactsAdapter.getItemCount() > 0 && !selected.isEmpty()) {
			for (Integer index : selected) {
				// Positions with no item come back as null and are skipped, so a stale position
				// does no harm.
				Contact contact = (Contact)inviteContactsAdapter.getItem(index);
				if (contact != null)
					contact.setInvited(false);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		markSelectedInvited();
	}

	/**
	 * Sets the invited flag on every stored position and refreshes the list; does nothing while
	 * the adapter is empty or nothing is ticked. The adapter is created in onCreateView, so this
	 * needs the view to exist.
	 */
	private void markSelectedInvited() {
		if (inviteContactsAdapter.getItemCount() > 0 && !selected.isEmpty()) {
			for (Integer index : selected) {
				Contact contact = (Contact)inviteContactsAdapter.getItem(index);
				if (contact != null)
					contact.setInvited(true);
			}
			inviteContactsAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.invite_menu, menu);

		MenuItem skipMenuItem = menu.findItem(R.id.action_skip);

		// The skip item, which finishes the activity, only shows in incentivized mode.
		if (!shouldIncentivize) {
			skipMenuItem.setVisible(false);
		}

		SearchManager searchManager = (SearchManager)getActivity().getSystemService(Context.SEARCH_SERVICE);
		MenuItem searchItem = menu.findItem(R.id.menu_search);

		searchView = (SearchView)MenuItemCompat.getActionView(searchItem);
		// Capitalised words, no submit button, and the search IME action without the full-screen
		// extract editor.
		searchView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		searchView.setSubmitButtonEnabled(false);
		searchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEARCH);

		searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));

		SearchView.OnQueryTextListener onQueryTextListener = new SearchView.OnQueryTextListener() {
			// Last query that was filtered or styled; repeats of the same text are not styled
			// again.
			private String previousQuery;

			@Override
			public boolean onQueryTextSubmit(String s) {

				// Hides the keyboard when a query is submitted.
				UIUtils.setSoftKeyboardVisible(getActivity(), searchView, false);

				// Don't search again if the query is the same.
				if (!s.equals(previousQuery)) {
					// This is used to obtain the next plus text color
					int[] attrs = new int[]{R.attr.inboxTitleRead};
					// Resolves the theme's inboxTitleRead attribute to a colour resource, falling
					// back to next_plus_text_color when the theme does not set it.
					TypedArray ta = getActivity().obtainStyledAttributes(attrs);
					int colorId = ta.getResourceId(0, R.color.next_plus_text_color);
					int colorValue = getResources().getColor(colorId);

					filterAdapter(s);
					previousQuery = s;
					// The colour is set on the shown text in place, so the typed text and the cursor stay.
					styleQuery(colorValue);

					//Need to recycle the TypedArray
					ta.recycle();
				}
				return true;
			}

			@Override
			public boolean onQueryTextChange(String s) {
				// Every change is filtered, including the empty string, which clears the filter.
				// Only the styling waits for new, non-empty text: typing "ab" then deleting to ""
				// filters on "" but styles nothing.
				filterAdapter(s);

				// Don't search again if the query is the same.
				if (!s.equals(previousQuery) && !TextUtils.isEmpty(s)) {
					// This is used to obtain the next plus text color
					int[] attrs = new int[]{R.attr.inboxTitleRead};
					TypedArray ta = getActivity().obtainStyledAttributes(attrs);
					int colorId = ta.getResourceId(0, R.color.next_plus_text_color);
					int colorValue = getResources().getColor(colorId);
					previousQuery = s;
					styleQuery(colorValue);
					//Need to recycle the TypedArray
					ta.recycle();
				}
				return true;
			}

			// Colours the whole shown query in place when the view's text is Spannable; otherwise
			// it leaves the text as it is.
			private void styleQuery(int colorValue) {
				CharSequence shownQuery = searchView.getQuery();
				if (shownQuery instanceof Spannable) {
					((Spannable) shownQuery).setSpan(new ForegroundColorSpan(colorValue), 0, shownQuery.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				}
			}
		};

		// Restores the search after recreation: expands the field when a query was kept or search
		// was open. The listener is not attached yet, so this setQuery does not filter.
		if (!TextUtils.isEmpty(searchQuery) || isSearching) {
			MenuItemCompat.expandActionView(searchItem);
			searchView.setQuery(searchQuery, false);
		}

		// The field is cleared of focus after restoring, and the listener is attached only
		// afterwards.
		searchView.clearFocus();
		searchView.setOnQueryTextListener(onQueryTextListener);

		// Expanding and collapsing the search field track isSearching.
		MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				isSearching = true;
				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				// Once the listener is attached, this fires onQueryTextChange(""), which filters
				// on "" and sets searchQuery to ""; the next lines then set it to null.
				searchView.setQuery("", false);
				isSearching = false;
				searchQuery = null;
				return true;
			}
		});

		// Replays the restored query through the listener, since the earlier setQuery ran before
		// it was attached; this filters the list and colours the text.
		if (!TextUtils.isEmpty(searchQuery)) {
			onQueryTextListener.onQueryTextChange(searchQuery);
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	private void filterAdapter(String constraint) {
		Logger.debug(TAG, "filterAdapter() constraint " + constraint);
		// Kept so onCreateOptionsMenu can restore the search when the menu is built again.
		searchQuery = constraint;
		inviteContactsAdapter.getFilter().filter(constraint);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_skip:
				this.getActivity().finish();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View inflatedView = inflater.inflate(R.layout.fragment_invite, container, false);

		if (isUserMissing()) {
			return inflatedView;
		}

		// Read here rather than in onCreate; setHasOptionsMenu below comes later, so the menu sees
		// the right value.
		shouldIncentivize = getArguments().getBoolean(BUNDLE_INCENTIVIZE);

		invitationType = getArguments().getString(BUNDLE_INVITATION_TYPE);

		// Shared by the tap analytics events below.
		analyticsEventHashMap.put("screenname", getScreenName());

		RecyclerView inviteListView = (RecyclerView)inflatedView.findViewById(R.id.invite_list_view);
		inviteListView.setLayoutManager(new LinearLayoutManager(getActivity()));
		// Created here; onPause, onResume and the contact callbacks all use this adapter.
		inviteContactsAdapter = new InviteContactsAdapter(getActivity(), gartaBexAPI);

		inviteListView.setAdapter(inviteContactsAdapter);
		inviteContactsAdapter.setOnClickListener(new InviteContactsAdapter.OnContactClickListener() {
			@Override
			public void onContactClicked(final int position) {
				Contact contact = (Contact)inviteContactsAdapter.getItem(position);
				// Toggles the tapped contact and keeps the position list in step. Integer.valueOf
				// makes remove drop the value, not the element at that index.
				contact.setInvited(!contact.isInvited());
				if (contact.isInvited()) {
					selected.add(position);
				} else {
					selected.remove(Integer.valueOf(position));
				}
				inviteContactsAdapter.notifyDataSetChanged();
				// Updates the send button, the credit text and the select-all checkbox from the
				// new count.
				checkSendInvite(inviteContactsAdapter.getNumberOfInvites());
				gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("inviteContactTap", analyticsEventHashMap);
			}
		});


		sendInvitesImageButton = (ImageButton)inflatedView.findViewById(R.id.send_invites_imageButton);
		sendInvitesImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only opens the message dialog; the send starts in onPositiveOrNeutralClicked
				// with the typed message.
				showDialog(INPUT_MESSAGE_DIALOG);
			}
		});

		selectAllCheckbox = (CheckBox)inflatedView.findViewById(R.id.select_all_checkBox);

		LinearLayout selectAll = (LinearLayout)inflatedView.findViewById(R.id.select_all);
		selectAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Cycles the whole list: with none ticked, or only some ticked, all are ticked;
				// with all ticked, all are cleared and the position list is reset. The positions
				// added are each contact's index inside getSelected().
				if (inviteContactsAdapter.getItemCount() > 0) {
					if (inviteContactsAdapter.getNumberOfInvites() == 0) {
						inviteContactsAdapter.selectAll(true);
						for (Contact contact : inviteContactsAdapter.getSelected()) {
							selected.add(inviteContactsAdapter.getSelected().indexOf(contact));
						}
						inviteContactsAdapter.notifyDataSetChanged();
						checkSendInvite(inviteContactsAdapter.getNumberOfInvites());
					} else if (inviteContactsAdapter.getItemCount() == inviteContactsAdapter.getNumberOfInvites()) {
						inviteContactsAdapter.selectAll(false);
						selected = new ArrayList<>();
						inviteContactsAdapter.notifyDataSetChanged();
						checkSendInvite(inviteContactsAdapter.getNumberOfInvites());
					} else {
						inviteContactsAdapter.selectAll(true);
						for (Contact contact : inviteContactsAdapter.getSelected()) {
							selected.add(inviteContactsAdapter.getSelected().indexOf(contact));
						}
						inviteContactsAdapter.notifyDataSetChanged();
						checkSendInvite(inviteContactsAdapter.getNumberOfInvites());
					}
					gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("inviteContactAllTap", analyticsEventHashMap);

				}

			}
		});

		// Set default messages.
		inviteAllTextView = (TextView)inflatedView.findViewById(R.id.invite_all_textView);
		// Starts at a formatted zero, "0.00", until checkSendInvite shows the real amount.
		String inviteAllTextViewMessage = String.format(getString(R.string.invite_earn_credit), new DecimalFormat("0.00").format(0));
		inviteAllTextView.setText(inviteAllTextViewMessage);

		inviteTextView = (TextView)inflatedView.findViewById(R.id.earn_textView);

		setHasOptionsMenu(true);

		// Outside incentivized mode, the title and caption show the share-your-number texts.
		if (!shouldIncentivize) {
			((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(R.string.tell_friend);
			inviteTextView.setText(getString(R.string.share_number));
		}

		return inflatedView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// For this request code with RESULT_OK, the ticked flags are set again and the kept
		// message is sent, without finishing and with the blocked check on.
		if (requestCode == 123459 && resultCode == Activity.RESULT_OK) {
			markSelectedInvited();
			sendMessageInvites(inviteMessage, false, true);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Shows the send button only when at least one contact is ticked. In incentivized mode the
	 * caption shows the count times 0.02 with two decimals: 3 invites give "0.06". The checkbox is
	 * ticked when the invite count equals the item count, which also holds when both are zero.
	 */
	private void checkSendInvite(int numInviteContacts) {

		if (numInviteContacts == 0) {
			sendInvitesImageButton.setVisibility(View.INVISIBLE);
			if (shouldIncentivize) {
				inviteTextView.setText(getResources().getString(R.string.message_invite_friends));
			} else {
				inviteTextView.setText(getString(R.string.share_number));
			}
		} else {
			sendInvitesImageButton.setVisibility(View.VISIBLE);
			if (shouldIncentivize) {
				String inviteTextViewMessage = String.format(getString(R.string.invite_earn_credit), new DecimalFormat("0.00").format(numInviteContacts * 0.02));
				inviteTextView.setText(inviteTextViewMessage);
			} else {
				inviteTextView.setText(getString(R.string.share_number));
			}
		}

		selectAllCheckbox.setChecked(inviteContactsAdapter.getNumberOfInvites() == inviteContactsAdapter.getItemCount());
	}

	@Override
	protected DialogFragment onCreateDialog(String dialogTag) {
		// Maps each dialog tag to its dialog; unknown tags go to the base class.
		if (INPUT_MESSAGE_DIALOG.equals(dialogTag)) {
			// The message dialog gets the web invite link from the remote config service.
			return InviteInputMessageDialogFragment.newInstance(gartaBexAPI.getFirebaseConfigService().getWebLinkInvite());
		} else if (TAG_DIALOG_RECAPTCHA.equals(dialogTag)) {
			return RecaptchaFragmentDialog.newInstance();
		} else if (TAG_DIALOG_ERROR_403.equals(dialogTag)) {

			// There's something wrong with the service, display the 403 error message and give
			// the user the option to hit the support button and send it to support
			return GartaBexCustomDialogFragment.newInstance(ID_DIALOG_ERROR_403,
					getString(R.string.error_tptn_403), // Title
					getString(R.string.dialog_close_video_title), // Body
					getString(R.string.btn_ok), // Left button
					getString(R.string.calling_error_support_button)); // Right button
		} else if (TPTN_ALLOCATION_FAILED_DIALOG.equals(dialogTag)) {
			return GartaBexCustomDialogFragment.newInstance(TPTN_ALLOCATION_FAILED_DIALOG_ID,
					getString(R.string.more_tptn_allocation_failed), // Title
					null, // Body
					getString(R.string.btn_ok)
			);

		} else if (TPTN_ALLOCATION_DIALOG.equals(dialogTag)) {
			// Builds the new-number dialog. The title shows the persona's number, formatted, only
			// when a user is logged in, the persona has a tptn contact method, and that method has
			// an address; otherwise the error title is used.
			Persona persona;
			ContactMethod tptnContactMethod;
			String tptnAdress = "";
			boolean tptnInfoAvailable = false;

			if (gartaBexAPI != null && gartaBexAPI.getUserService().isLoggedIn()) {
				persona = gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona();
				if (persona != null) {
					tptnContactMethod = gartaBexAPI.getContactsService().getTptnFromPersona(persona);

					if (tptnContactMethod != null) {
						tptnAdress = tptnContactMethod.getAddress();
						if (tptnAdress != null) {
							tptnInfoAvailable = true;
						}
					}
				}
			}
			if (tptnInfoAvailable) {
				return GartaBexCustomDialogFragment.newInstance(TPTN_ALLOCATION_DIALOG_ID,

						String.format(getResources().getString(R.string.new_assigned_tptn), PhoneUtils.formatPhoneNumber(PhoneUtils.parsePhoneNumber(tptnAdress))), // Title
						getResources().getString(R.string.new_tptn_phone), // Body
						getResources().getString(R.string.btn_ok),
						true);

			} else {
				return GartaBexCustomDialogFragment.newInstance(TPTN_ALLOCATION_DIALOG_ID,
						getResources().getString(R.string.error_new_assigned_tptn), // Title
						getResources().getString(R.string.new_tptn_phone), // Body
						getResources().getString(R.string.btn_ok),
						true);

			}
		} else if ("com.gartabex.android.NEEDS_TPTN_DIALOG".equals(dialogTag)) {
			// Uses the same id and tag as the click handlers; its positive button opens
			// CustomizeNumberActivity.
			return GartaBexCustomDialogFragment.newInstance(111751,
			getString(R.string.complete_action_number_needed),
			getString(R.string.phone_number_required),
			getString(R.string.btn_not_now),
			getString(R.string.get_a_number));
		}

		return super.onCreateDialog(dialogTag);
	}

	@Override
	public void onContactsLoaded(List<Contact> contacts) {
		if (getActivity() != null) {
			inviteContactsAdapter.updateContacts(filterNonNextPluscontacts(contacts));

			if (shouldIncentivize) {
				String selectAllEarnMessage = String.format(getString(R.string.select_all_earn),
						new DecimalFormat("0.00").format(filterNonNextPluscontacts(contacts).size() * 0.02));
				inviteAllTextView.setText(selectAllEarnMessage);
			} else if (inviteAllTextView != null) {
				inviteAllTextView.setText(getString(R.string.select_all));
			}

			inviteContactsAdapter.selectAll(false);

			if (!selected.isEmpty()) {
				for (Integer index : selected) {
					Contact contact = (Contact)inviteContactsAdapter.getItem(index);
					if (contact != null)
						contact.setInvited(true);
				}
			}

			inviteContactsAdapter.notifyDataSetChanged();
			checkSendInvite(inviteContactsAdapter.getNumberOfInvites());
		}
	}

	@Override
	public void onContactsUpdated(List<Contact> contacts) {
		super.onContactsUpdated(contacts);

		if (getActivity() != null) {
			if (shouldIncentivize) {
				inviteContactsAdapter.updateContacts(filterNonNextPluscontacts(contacts));
				String selectAllEarnMessage = String.format(getString(R.string.select_all_earn),
						new DecimalFormat("0.00").format(contacts.size() * 0.02));
				inviteAllTextView.setText(selectAllEarnMessage);
			} else if (inviteAllTextView != null) {
				inviteAllTextView.setText(getString(R.string.select_all));
			}
		}
	}

	/**
	 * Returns a new list, empty for a null or empty input, without null entries and without
	 * contacts flagged as GartaBex users.
	 */
	private List<Contact> filterNonNextPluscontacts(List<Contact> contacts) {
		List<Contact> nonGartaBexContacts = new ArrayList<>();
		if (contacts != null && contacts.size() > 0) {
			for (Contact contact : contacts) {
				if (contact != null && !contact.isGartaBexContact()) {
					nonGartaBexContacts.add(contact);
				}
			}
		}
		return nonGartaBexContacts;
	}

	@Override
	public void onPositiveOrNeutralClicked(GartaBexCustomDialogFragment dialog, int dialogId) {

		// Opens a chooser for a mailto intent to support, then finishes the activity.
		if (dialogId == ID_DIALOG_ERROR_403) {
			// Start the email client intent for error 403
			String subject = "support@messaging.example";
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
					"mailto", subject, null));
			startActivity(Intent
					.createChooser(
							intent,
							getString(R.string.calling_error_support_button)));
			// Does not proceed further
			getActivity().finish();

		} else if (dialogId == TPTN_ALLOCATION_FAILED_DIALOG_ID) {

			dismissDialog(TPTN_ALLOCATION_FAILED_DIALOG);

		} else if (dialogId == TPTN_ALLOCATION_DIALOG_ID) {

			// Either button of the new-number dialog finishes the activity with RESULT_OK.
			getActivity().setResult(Activity.RESULT_OK);
			getActivity().finish();
		} else if (dialogId == 111751) {
			dismissDialog("com.gartabex.android.NEEDS_TPTN_DIALOG");
			CustomizeNumberActivity.startActivity(getContext());
		}
	}

	@Override
	public void onNegativeClicked(GartaBexCustomDialogFragment dialog, int dialogId) {
		// Whatever the id, the message dialog is dismissed first.
		dismissDialog(INPUT_MESSAGE_DIALOG);

		if (dialogId == ID_DIALOG_ERROR_403) {

			// Support button, dismiss
			dismissDialog(TAG_DIALOG_ERROR_403);

		} else if (dialogId == TPTN_ALLOCATION_FAILED_DIALOG_ID) {

			dismissDialog(TPTN_ALLOCATION_FAILED_DIALOG);

		} else if (dialogId == TPTN_ALLOCATION_DIALOG_ID) {

			getActivity().setResult(Activity.RESULT_OK);
			getActivity().finish();
		} else if (dialogId == 111751) {
			dismissDialog("com.gartabex.android.NEEDS_TPTN_DIALOG");
		}
	}

	@Override
	public void onCancel(GartaBexCustomDialogFragment dialog, int dialogId) {

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The ArrayList is stored as Serializable; the query is read from the view, or stored as
		// "" when there is no view.
		outState.putSerializable(BUNDLE_SELECTED, selected);
		outState.putString(ARG_SEARCH_QUERY,
				(searchView != null && searchView.getQuery() != null) ? String.valueOf(searchView.getQuery()) : "");
		outState.putBoolean(ARG_IS_SEARCHING, isSearching);
		outState.putString(ARG_INVITE_MESSAGE, inviteMessage);
	}

	@Override
	public void onPositiveOrNeutralClicked(GartaBexCustomDialogFragment dialog, int dialogId, String msg) {
		dismissDialog(INPUT_MESSAGE_DIALOG);

		// A message from the invite dialog is kept. Without a push token, or when an empty token
		// is forced, the recaptcha dialog is shown; otherwise the invites are sent and the
		// activity finishes. A positive recaptcha click only checks whether the persona has a
		// number and sends nothing.
		if (dialog instanceof InviteInputMessageDialogFragment) {
			inviteMessage = msg;
			if (TextUtils.isEmpty(gartaBexAPI.getStorage().getFcmPushToken()) || gartaBexAPI.getStorage().isForceEmptyPushToken()) {
				showDialog(InviteFriendsFragment.TAG_DIALOG_RECAPTCHA);
			} else {
				sendMessageInvites(msg, true, true);
			}
		} else if (dialog instanceof RecaptchaFragmentDialog) {
			if (!gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona().hasTptn()) {
				showDialog("com.gartabex.android.NEEDS_TPTN_DIALOG");
			}
		}

	}

	@Override
	public void setUpGartaBexDialog(GartaBexCustomDialogFragment dialog) {

	}

	/**
	 * When no ticked contact has a blocked method, or the check is off, the selection is sent
	 * unless a number is needed. A send logs analytics and finishes the activity if asked.
	 * Otherwise the send is parked in fields until the unblocking dialog answers.
	 */
	private void sendMessageInvites(String msg, boolean finish, boolean checkBlockedContacts) {
		if ((getBlockedContactMethods(inviteContactsAdapter.getSelected())).size() == 0 || !checkBlockedContacts) {
			if (TptnUtil.checkIfTptnIsNeeded(inviteContactsAdapter.getSelected(), gartaBexAPI)) {
				showDialog("com.gartabex.android.NEEDS_TPTN_DIALOG");
			} else {
				gartaBexAPI.getInviteService().sendInvitations(inviteContactsAdapter.getSelected(),
						msg,
						gartaBexAPI.getUserService().getLoggedInUser(),
						"InviteContacts",
						invitationType);

				HashMap<String, String> userParams = new HashMap<>();
				userParams.put("numberOfInvites", Integer.toString(inviteContactsAdapter.getNumberOfInvites()));
				userParams.put("numContacts", Integer.toString(inviteContactsAdapter.getItemCount()));
				// Falls back to getScreenName when the arguments carry no screen name.
				userParams.put("screenname", getArguments().getString(BUNDLE_ANALYTICS_SCREEN_NAME, getScreenName()));
				gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("inviteContactSendTap", userParams);

				if (finish) {
					getActivity().setResult(Activity.RESULT_OK);
					getActivity().finish();
				}
			}
		} else {
			blockingMessageInvite = msg;
			blockedShouldFinish = finish;
			// Some selected contacts are blocked, ask to unblock them first
			showBlockingDialog(BaseBlockingFragment.TAG_DIALOG_UNBLOCKING_CONFIRMATION_COMPOSE_SOLO);
		}
	}

	/**
	 * Gathers every contact method of each given contact that the blocking service reports as
	 * blocked.
	 */
	private List<ContactMethod> getBlockedContactMethods(List<Contact> contactList) {
		List<ContactMethod> blockedContactMethods = new ArrayList<>();
		for (Contact contact : contactList) {
			for (ContactMethod contactMethod: contact.getContactMethods() ) {
				if (gartaBexAPI.getBlockingService().isContactMethodBlocked(contactMethod)) {
					blockedContactMethods.add(contactMethod);
				}
			}
		}
		return blockedContactMethods;
	}

	@Override
	public void onPositiveClicked(BlockingCustomDialogFragment dialog, int dialogId) {
		super.onPositiveClicked(dialog, dialogId);

		// On confirmation, the blocked methods of the current selection go to blockContactMethods
		// with false for the persona; the unblocking callbacks below resume the send.
		if (dialog.getTag().equalsIgnoreCase(BaseBlockingFragment.TAG_DIALOG_UNBLOCKING_CONFIRMATION_COMPOSE_SOLO)) {
			List<ContactMethod> contactMethods = getBlockedContactMethods(inviteContactsAdapter.getSelected());
			Persona persona = gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona();
			gartaBexAPI.getBlockingService().blockContactMethods(contactMethods,persona,false);
		}
	}


	@Override
	public void onNegativeClicked(BlockingCustomDialogFragment dialog, int dialogId) {
		super.onNegativeClicked(dialog, dialogId);
	}

	@Override
	public void onNeutralClicked(BlockingCustomDialogFragment dialog, int dialogId) {
		super.onNeutralClicked(dialog, dialogId);
	}

	@Override
	public void onUnblockingContactMethodSuccess() {
		// After unblocking, the send runs again with the check on, so any method still blocked
		// shows the dialog again.
		super.onUnblockingContactMethodSuccess();
		// Send messages
		sendMessageInvites(blockingMessageInvite, blockedShouldFinish, true);
	}

	@Override
	public void onBlockingContactMethodFailed(int returnCode, int dialogId) {
		// On failure, the send runs with the check off, so it skips the blocked test and goes
		// ahead.
		super.onBlockingContactMethodFailed(returnCode, dialogId);
		// Do not block, send messages anyway
		sendMessageInvites(blockingMessageInvite, blockedShouldFinish, false);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// EasyPermissions turns the result into onPermissionsGranted or onPermissionsDenied.
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {
		// On grant, the contacts service is told to continue. On deny, nothing happens and the
		// list stays as it is.
		gartaBexAPI.getContactsService().onPermissionsGrated();
	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {

	}

	@Override
	protected String getScreenName() {
		// Used in the tap analytics map, and as the fallback screen name for the send event.
		return "InviteContacts";
	}
}
