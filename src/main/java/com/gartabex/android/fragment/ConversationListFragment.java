/*
 * Shows the signed-in user's conversations in a RecyclerView, with swipe-to-refresh, paging as the
 * user scrolls, a multi-select action mode for deleting or marking conversations read, and a
 * banner ad. onAttach must find the host MessageInboxInterface first, because every later step
 * uses it to hold the action mode and toggle the floating button. onCreate registers the fragment
 * as a message listener and onDestroy removes it. onCreateView seeds the adapter from the message
 * service. Later service callbacks are posted to the main looper, where they swap the adapter's
 * list and update the empty and loading views. Action-mode menu taps open confirmation dialogs,
 * and the positive button sends the checked conversations back to the message service.
 */
package com.gartabex.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.annimon.stream.Optional;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.gartabex.android.R;
import com.gartabex.android.activity.BaseActivity;
import com.gartabex.android.activity.ComposeActivity;
import com.gartabex.android.activity.ConversationActivity;
import com.gartabex.android.activity.GroupConversationActivity;
import com.gartabex.android.activity.HomeActivity;
import com.gartabex.android.adapter.ConversationListAdapter;
import com.gartabex.android.interfaces.ContactListInterface;
import com.gartabex.android.interfaces.HomeInterface;
import com.gartabex.android.interfaces.MessageInboxInterface;
import com.gartabex.android.interfaces.GartaBexCustomDialogFragmentInterface;
import com.gartabex.data.Contact;
import com.gartabex.data.ContactMethod;
import com.gartabex.data.Conversation;
import com.gartabex.data.Persona;
import com.gartabex.messaging.MessageListener;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.user.UserService;
import com.gartabex.util.EntitlementUtil;
import com.gartabex.util.Logger;
import com.gartabex.util.Util;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class is responsible for showing the list of Conversations.
 * 
 */
public class ConversationListFragment extends BaseFragment implements
		MessageListener, HomeInterface, GartaBexCustomDialogFragmentInterface {

	/**
	 * Log tag passed to Logger in every debug call of this class.
	 */
	private static final String TAG = "ConversationListFragment";

	/**
	 * Saved-state key that records whether selection mode was active, read back in onCreate to
	 * restart it.
	 */
	private static final String ACTION_MODE_BUNDLE = "IS_IN_ACTION_MODE_BUNDLE";

	/**
	 * Dialog tags passed to showDialog. onCreateDialog maps them to dialogs, and
	 * onPositiveOrNeutralClicked compares the shown dialog's tag with the two confirmation tags.
	 */
	public static final String NO_CONNECTIVITY_DIALOG_ID = "no_connectivity";
	public static final String CONFIRM_DELETE_CONVERSATION_DIALOG_ID = "confirm_deletion";
	public static final String CONFIRM_MARK_AS_READ_CONVERSATION_DIALOG_ID = "confirm_mark_read";
	public static final String CONVERSATION_DELETION_ERROR_DIALOG_ID = "deletion_error";

	/**
	 * Numeric ids handed to GartaBexCustomDialogFragment.newInstance. ID_DIALOG_PROGRESS and
	 * ID_DIALOG_CONFIRM_MARK_AS_READ both equal 1, so the callbacks here tell dialogs apart by tag
	 * rather than by dialogId.
	 */
	private static final int ID_DIALOG_CONFIRM_DELETE_CONVERSATION_ID = 2;
	private static final int ID_DIALOG_NO_CONNECTIVITY = 4;
	private static final int ID_DIALOG_DELETION_ERROR = 3;
	private static final int ID_DIALOG_CONFIRM_MARK_AS_READ = 1;
	protected static final int ID_DIALOG_PROGRESS = 1;

	/**
	 * Tag of the progress dialog, made from the class's simple name. It is shown while a deletion
	 * runs and dismissed in onConversationsDeletedResult.
	 */
	protected static final String TAG_DIALOG_PROGRESS = ConversationListFragment.class
			.getSimpleName() + "TAG_DIALOG_PROGRESS";
	/**
	 * Analytics event name chosen when delete or mark-read is tapped and logged once the user
	 * confirms. While it is empty, no event is logged.
	 */
	private String readOrDeleteEvent = "";
	/**
	 * Shared analytics attributes; onCreateView puts the screen name in before any event uses the
	 * map.
	 */
	private HashMap<String, String> analyticsEventHasMap = new HashMap<String, String>();
	/**
	 * True while a page load or refresh is outstanding. The scroll callback checks it so that only
	 * one request runs at a time, and onConversationsListUpdated clears it.
	 */
	private AtomicBoolean isLoadingConversations = new AtomicBoolean(false);
	/**
	 * Set when a load brings no new conversations, which stops scroll paging until a swipe refresh
	 * resets it.
	 */
	private boolean isAllConversationLoaded = false;
	/**
	 * List size seen at the last update, compared with the next size to detect the end of the
	 * list: 40 before and 40 after a load means everything is loaded.
	 */
	private int previousCount = 0;
	/**
	 * Item count when the last swipe refresh began, or -1 before any refresh.
	 * onConversationsListUpdated uses it to decide when to stop the spinner.
	 */
	private int previousCountRefresh = -1;
	/**
	 * A handler for the UI thread
	 */
	private Handler uiHandler = new Handler(Looper.getMainLooper());
	/**
	 * Keeps the scroll listener from being added twice if onCreateView runs again for the same
	 * instance.
	 */
	private AtomicBoolean scrollListenersSet = new AtomicBoolean(false);
	/**
	 * Whether pull-to-refresh is allowed. The scroll callback sets it to true only while the first
	 * row is at the top.
	 */
	private boolean enableSwipeRefresh = false;
	private RecyclerView viewConversationsList;
	/**
	 * Host set in onAttach. It owns the single action mode and the floating action button that
	 * this fragment reads and toggles.
	 */
	private MessageInboxInterface parent;
	private ConversationListAdapter conversationListAdapter;
	private SwipeRefreshLayout swipeToRefresh;

	private View noMessagesView;
	private TextView countOfSelected;
	private View gradientLayout;
	private ImageView emptyConversationImageView;
	private View loadingView;
	private MoPubView moPubView;
	private View adContainer;
	/**
	 * Milliseconds a typing indicator stays up without a fresh typing event: 30000 ms, which is 30
	 * seconds.
	 */
	private long typingTimeout = 30000;
	/**
	 * Main-thread handler for typing timeouts. A message with what 0 and a Conversation as obj
	 * removes that conversation's typing indicator when its delay, scheduled in onTypingChanged,
	 * elapses.
	 */
	private final Handler typingTimeOutHandler = new Handler(
			Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (msg.obj instanceof Conversation) {
					Logger.debug(TAG, "typingTimeOutHandler ");
					Conversation conversation = (Conversation) msg.obj;
					conversationListAdapter
							.removeTypingConversation(conversation);

				}
				break;
			}
		}
	};

	public static ConversationListFragment newInstance() {
		return new ConversationListFragment();
	}

	/**
	 * On Saving the instance, keep track of whether this is in actionMode.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only the visible fragment records the flag, because the action mode is read from the
		// shared HomeActivity and may belong to another tab.
		if (getUserVisibleHint()) {
			outState.putBoolean(ACTION_MODE_BUNDLE,
					((HomeActivity) getActivity()).getActionMode() != null);
		}

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Looks for the host first on the activity, then on the parent fragment. If neither
		// implements MessageInboxInterface, attaching fails at once instead of failing later on a
		// null parent.
		if (activity instanceof MessageInboxInterface) {
			parent = (MessageInboxInterface) activity;
		} else {
			Fragment parentFragment = getParentFragment();
			if (parentFragment instanceof MessageInboxInterface) {
				parent = (MessageInboxInterface) getParentFragment();
			} else {
				throw new ClassCastException(
						"The parent of this class has to implement the interface MessageInboxInterface");
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads the banner and clears text notifications only when this tab is the one being
		// shown.
		if (getUserVisibleHint()) {
			Optional.ofNullable(moPubView).ifPresent(MoPubView::loadAd);
			if (gartaBexAPI != null)
				gartaBexAPI.getNotificationHandler().clearTextNotification();
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		Logger.debug(TAG, "setUserVisibleHint " + isVisibleToUser);
		// Turns ad auto-refresh on and loads an ad when the tab becomes visible, and turns
		// auto-refresh off when it is hidden. The map step only enables auto-refresh before
		// loadAd.
		if (isVisibleToUser) {
			Optional.ofNullable(moPubView)
					.map(view -> {
						moPubView.setAutorefreshEnabled(true);
						return view;
					})
					.ifPresent(MoPubView::loadAd);


			if (gartaBexAPI != null)
				gartaBexAPI.getNotificationHandler().clearTextNotification();
		}else {
			if(moPubView != null)
				moPubView.setAutorefreshEnabled(false);
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// With no user, nothing is registered. onCreateView makes the same check and never builds
		// the adapter.
		if (isUserMissing()) {
			return;
		}

		// Subscribes to conversation, typing and contact callbacks; onDestroy unsubscribes.
		gartaBexAPI.getMessageService().addListener(this);

		// Restores selection mode after recreation. The posted runnable runs once onCreate has
		// returned, checks that the activity is still attached, and uses the adapter built in
		// onCreateView.
		if (savedInstanceState != null
				&& savedInstanceState.getBoolean(ACTION_MODE_BUNDLE)) {
			// Start the CAB using mActionModeCallback
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					if (getActivity() == null) {
						return;
					}
					// Restarts selection mode with the same callback that the long press uses, and
					// hands the mode to the host.
					parent.setActionMode(((AppCompatActivity) getActivity())
							.startSupportActionMode(mActionModeCallback));

					LayoutInflater inflator = (LayoutInflater) getActivity()
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					final View v = inflator.inflate(
							R.layout.actionbar_actionmode_conversations, null);

					countOfSelected = (TextView) v
							.findViewById(R.id.selected_count);
					parent.getActionMode().setCustomView(v);

					// Shows the adapter's current selected count in the restored custom view and
					// redraws the rows in selection style.
					conversationListAdapter.setActionMode(true);
					countOfSelected.setText(String
							.valueOf(conversationListAdapter.getSelectedCount()));
					conversationListAdapter.notifyDataSetChanged();
				}
			});
		}

	}

	private void setupMoPubView(MoPubView moPubView) {
		// For ad-free users, hides the ad container and skips setting up the ad unit entirely.
		if(gartaBexAPI != null 
				&& gartaBexAPI.getUserService() != null
				&& EntitlementUtil.hasAdFree(gartaBexAPI.getUserService().getLoggedInUser())) {
			adContainer.setVisibility(View.GONE);
			return;
		}
		moPubView.setAdUnitId(getString(R.string.mopub_banner_ad_list_view_id));
		// Passes the device location to the banner only when one is available.
		Location loc = (Location) gartaBexAPI.getLocation();
		if (loc != null) {
			moPubView.setLocation(loc);
		}
		// Banner listener that only logs successful loads; the other banner events are ignored.
		moPubView.setBannerAdListener(new MoPubView.BannerAdListener() {

			@Override
			public void onBannerLoaded(MoPubView banner) {
				Logger.debug(TAG, "Banner loaded");
			}

			@Override
			public void onBannerFailed(MoPubView banner,
									   MoPubErrorCode errorCode) {

			}

			@Override
			public void onBannerClicked(MoPubView banner) {

			}

			@Override
			public void onBannerExpanded(MoPubView banner) {

			}

			@Override
			public void onBannerCollapsed(MoPubView banner) {

			}
		});
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(
				R.layout.fragment_conversations_list,
				container, false);

		// The ad views are looked up and set up before the missing-user check, so they are ready
		// even when the rest of the screen is skipped.
		moPubView = (MoPubView)rootView.findViewById(R.id.adview);
		adContainer = rootView.findViewById(R.id.ad_container);
		setupMoPubView(moPubView);

		// Four colors that the refresh spinner cycles through.
		int[] colorSchemes = { getResources().getColor(R.color.next_plus_accent),
				getResources().getColor(R.color.next_plus_color),
				getResources().getColor(R.color.credit_page_product_title_divider),
				getResources().getColor(R.color.entitlement_page_product_content_background) };

		// Resolves the theme's swipe background, falling back to white. The TypedArray is recycled
		// at the end of this method, after the color is used.
		int[] attrs = {R.attr.swipe_background };
		TypedArray attrs_array = getActivity().obtainStyledAttributes(attrs);

		int swipe_background = attrs_array.getColor(0,
				getResources().getColor(android.R.color.white));

		viewConversationsList = (RecyclerView) rootView.findViewById(R.id.list);

		// With no signed-in user, returns the bare layout with no adapter, click handlers or
		// refresh listener.
		if (isUserMissing()) {
			return rootView;
		}

		// Disables item animations, so full-list swaps redraw without animating.
		viewConversationsList.setItemAnimator(null);
		analyticsEventHasMap.put("screenname", "Messages");
		setEmptyScreens(rootView);

		viewConversationsList.setLayoutManager(new LinearLayoutManager(
				getActivity()));
		viewConversationsList.setHasFixedSize(false);

		// Builds the adapter for the logged-in user and seeds it with the current persona's
		// conversations.
		conversationListAdapter = new ConversationListAdapter(
				getActivity(), getActivity(), gartaBexAPI.getUserService()
						.getLoggedInUser(),
				gartaBexAPI);
		conversationListAdapter.swapConversations(gartaBexAPI
				.getMessageService().getConversationsList(
						gartaBexAPI.getUserService().getLoggedInUser()
								.getCurrentPersona()));

		viewConversationsList.setAdapter(conversationListAdapter);

		// Outside selection mode, a tap opens the conversation. Inside selection mode, a tap
		// toggles the row's checked state.
		conversationListAdapter
				.setListener(new ConversationListAdapter.OnItemClickListener() {

					@Override
					public void onItemClick(RecyclerView.ViewHolder holder,
							int position) {
						// If there's no action mode
						if (parent.getActionMode() == null) {
							Conversation c = null;
							Intent intent = null;
							c = conversationListAdapter
									.getItem(position);
							if (c != null) {
								// Type 1 opens ConversationActivity and type 2 opens
								// GroupConversationActivity. Both receive the conversation id, the
								// navigation flag and whether the other side is typing, so the
								// opened screen can show the indicator right away.
								if (c.getType() == 1) {
									Logger.debug(TAG,
											"Starting ConversationActivity");
									intent = new Intent(getActivity(),
											ConversationActivity.class);
									intent.putExtra(
											"com.gartabex.android.activity.BUNDLE_CONVERSATION_ID",
											c.getId());
									intent.putExtra(
											"com.gartabex.android.activity.BUNDLE_NAVIGATION",
											true);
									intent.putExtra(
											"com.gartabex.android.activity.BUNDLE_IS_TYPING",
											conversationListAdapter
													.isConversationTyping(c));
								} else if (c.getType() == 2) {
									Logger.debug(TAG,
											"Starting GroupConversationActivity");
									intent = new Intent(getActivity(),
											GroupConversationActivity.class);
									intent.putExtra(
											"com.gartabex.android.activity.BUNDLE_CONVERSATION_ID",
											c.getId());
									intent.putExtra(
											"com.gartabex.android.activity.BUNDLE_NAVIGATION",
											true);
									intent.putExtra(
											"com.gartabex.android.activity.BUNDLE_IS_TYPING",
											conversationListAdapter
													.isConversationTyping(c));

								}
								getActivity().startActivity(intent);
							}

						}

						// If there's an action mode
						else {
							if (viewConversationsList != null) {

								SparseBooleanArray checkedItemPositions = conversationListAdapter
										.getCheckedItemPositions();

								// Toggling happens only when the adapter already holds at least
								// one checked entry.
								if (checkedItemPositions != null
										&& checkedItemPositions.size() > 0) {

									if (position >= 0) {
										// Flips the row's checked state, copies the result onto
										// the Conversation's selected flag, then refreshes the
										// count in the action bar.
										conversationListAdapter.setItemChecked(
												position,
												!conversationListAdapter
														.getCheckedItemPositions()
														.get(position));

										Conversation c = conversationListAdapter
												.getItem(position);

										if (c != null) {
											c.setSelected(conversationListAdapter
													.getCheckedItemPositions()
													.get(position));
											countOfSelected
													.setText(String
															.valueOf(conversationListAdapter
																	.getSelectedCount()));
											conversationListAdapter
													.notifyDataSetChanged();
										}
									}
								}
							}
						}

					}
				});

		conversationListAdapter
				.setOnItemLongClickListener(new ConversationListAdapter.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(RecyclerView.ViewHolder holder,
							int position) {

						// A long press starts selection mode only when none is running. It returns
						// true after starting it, and false when a mode already exists or the
						// activity is gone.
						AppCompatActivity activity = ((AppCompatActivity) getActivity());

						if (parent.getActionMode() == null && activity != null
								&& mActionModeCallback != null) {

							android.support.v7.view.ActionMode actionMode = activity
									.startSupportActionMode(mActionModeCallback);
							parent.setActionMode(actionMode);

							// Custom action-bar view whose count TextView is kept in
							// countOfSelected, so later taps can update it.
							final View v = inflater.inflate(
									R.layout.actionbar_actionmode_conversations,
									null);

							countOfSelected = (TextView) v
									.findViewById(R.id.selected_count);
							parent.getActionMode().setCustomView(v);

							conversationListAdapter.setActionMode(true);
							conversationListAdapter.setItemChecked(position,
									true);

							Conversation c = conversationListAdapter
									.getItem(position);

							if (c != null) {
								c.setSelected(conversationListAdapter
										.getCheckedItemPositions().get(
												position));
								countOfSelected.setText(String
										.valueOf(conversationListAdapter
												.getSelectedCount()));
								// The edit-tap analytics event is logged only when the pressed
								// position maps to a conversation.
								gartaBexAPI.getNpAnalyticsManager()
										.getNpAnalyticsWrapper()
										.buildLogEvent("messEditTap",
												analyticsEventHasMap);
							}

							conversationListAdapter.notifyDataSetChanged();
							return true;
						}

						return false;
					}
				});

		// Decides between the list, the loading view and the empty screen right after the adapter
		// is seeded.
		showEmptyViewIfNeeded(conversationListAdapter, noMessagesView,
				loadingView);

		swipeToRefresh = (SwipeRefreshLayout) rootView
				.findViewById(R.id.swipe_to_refresh);
		swipeToRefresh.setColorSchemeColors(colorSchemes);
		swipeToRefresh.setProgressBackgroundColorSchemeColor(swipe_background);
		swipeToRefresh
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {

						// Refreshing needs a network. It re-enables paging and records the current
						// count, so onConversationsListUpdated can stop the spinner. Without a
						// network, the spinner is stopped at once.
						if (getNetworkState()) {
							isLoadingConversations = new AtomicBoolean(true);
							isAllConversationLoaded = false;
							previousCountRefresh = conversationListAdapter
									.getItemCount();
							swipeToRefresh.isRefreshing();
							gartaBexAPI.getMessageService().refreshConversations();
						} else {
							swipeToRefresh.setRefreshing(false);
						}
					}
				});
		
		attrs_array.recycle();

		// compareAndSet makes the listener registration happen at most once per instance.
		if (scrollListenersSet.compareAndSet(false, true)) {
			viewConversationsList.addOnScrollListener(onScrollChangedCallback);
		}

		// When the ads service exposes an initialization observable, waits for it to emit true
		// while this tab is visible, then calls showBannerAd on the main thread. The subscription
		// is added to the fragment's disposables.
		Optional.ofNullable(gartaBexAPI.getAdsService() .getMopubSdkInitializedObservable())
		.ifPresent(mopubSdkInitializedObservable ->
				addToDisposables(mopubSdkInitializedObservable.filter(mopubSdkInitialized -> mopubSdkInitialized.booleanValue())
						.filter(mopubSdkInitialized -> getUserVisibleHint())
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(mopubSdkInitialized -> showBannerAd())));

		return rootView;
	}

	private void setEmptyScreens(View rootView) {

		noMessagesView = rootView.findViewById(R.id.no_conversations);
		gradientLayout = rootView.findViewById(R.id.gradient_layout);
		emptyConversationImageView = (ImageView) rootView.findViewById(R.id.empty_conversation_list_imageView);
		TextView emptyScreenBody = (TextView) rootView.findViewById(R.id.empty_screen_body);
		// The body text is hidden, and the gradient is drawn, only depending on the native-flavor
		// flag.
		if (!getResources().getBoolean(R.bool.isNativeFlavor)) {
			emptyScreenBody.setVisibility(View.INVISIBLE);
		}
		if(getResources().getBoolean(R.bool.isNativeFlavor)) {

			ShapeDrawable.ShaderFactory shaderFactory;
			// Picks the gradient stops by orientation: three stops at 0, 0.5 and 1 in landscape,
			// and four stops at 0, 0.33, 0.66 and 1 in portrait. Both run vertically from 0 to the
			// height given to resize, so the gradient always spans the drawable's current size.
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				shaderFactory = new ShapeDrawable.ShaderFactory() {
					@Override
					public Shader resize(int width, int height) {
						LinearGradient lg = new  android.graphics.LinearGradient(
								0, 0,
								0, height,
								new int[]{Color.parseColor("#0000AE42"), Color.parseColor("#00AE42"),Color.parseColor("#00AE42")},
								new float[]{0, 0.5f, 1},
								Shader.TileMode.REPEAT);
						return lg;
					}
				};
			} else {
				shaderFactory = new ShapeDrawable.ShaderFactory() {
					@Override
					public Shader resize(int width, int height) {
						LinearGradient lg = new  android.graphics.LinearGradient(
								0, 0,
								0, height,
								new int[]{Color.parseColor("#0000AE42"), Color.parseColor("#0000AE42"), Color.parseColor("#00AE42"), Color.parseColor("#00AE42")},
								new float[]{0, 0.33f, 0.66f, 1},
								Shader.TileMode.REPEAT);
						return lg;
					}
				};
			}
			// A rectangular PaintDrawable takes its paint shader from the factory, which it calls
			// each time its bounds change.
			PaintDrawable p = new PaintDrawable();
			p.setShape(new RectShape());
			p.setShaderFactory(shaderFactory);
			gradientLayout.setBackground(p);
		}
		loadingView = rootView.findViewById(R.id.loading);

		// Both overlays start hidden until showEmptyViewIfNeeded decides which one to show.
		noMessagesView.setVisibility(View.GONE);
		loadingView.setVisibility(View.GONE);

		LinearLayout composeMessageLayout = (LinearLayout) noMessagesView.findViewById(R.id.empty_screen_send_message);
		// The empty screen's send-message button logs an analytics event, then opens
		// ComposeActivity with a bottom slide transition.
		composeMessageLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("screenname", "emptyInboxScreen");
				gartaBexAPI.getNpAnalyticsManager()
						.getNpAnalyticsWrapper()
						.buildLogEvent("sendAMessageTap",map);
				startActivity(new Intent(getActivity(), ComposeActivity.class));
				getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
			}
		});
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		// Create the compose (Pencil icon)
		inflater.inflate(R.menu.conversations_list_tab, menu);

		super.onCreateOptionsMenu(menu, inflater);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Only the compose action is handled here; any other item goes to the superclass.
		int id = item.getItemId();

		switch (id) {
		case R.id.action_compose:
			gartaBexAPI.getNpAnalyticsManager()
					.getNpAnalyticsWrapper()
					.buildLogEvent("messNewMessTap", analyticsEventHasMap);
			Intent intent = new Intent(getActivity(),
					ComposeActivity.class);
			startActivity(intent);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Callback for when the user scrolls up or down the list. Loads more
	 * conversations near the end of the list, enables the swipe refresh only
	 * when the first cell is visible and hides or shows the floating action
	 * button depending on the scroll direction.
	 */
	private RecyclerView.OnScrollListener onScrollChangedCallback = new RecyclerView.OnScrollListener() {
		// Holds the last first-visible position. It is only written here.
		public int previousVisibleItem = 0;

		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

			// Positions from the layout manager, which are -1 when no row is laid out.
			int firstVisibleItem = ((LinearLayoutManager) viewConversationsList
					.getLayoutManager()).findFirstVisibleItemPosition();

			int lastVisibleItem = ((LinearLayoutManager) viewConversationsList
					.getLayoutManager()).findLastVisibleItemPosition();

			int totalItemCount = conversationListAdapter.getItemCount();

				if (firstVisibleItem != -1) {
					if (previousVisibleItem != firstVisibleItem) {
						previousVisibleItem = firstVisibleItem;
					}

					// Paging trigger. With first 0, last 16 and 20 items, the sum is 20, which is
					// over 6, and 4 rows remain, which is at most 5, so the next page is requested
					// unless a load is running or everything is loaded. Because the sum includes
					// the total count, any list of more than 6 items passes the first test.
					int zeroIndexedVisibleItems = firstVisibleItem + totalItemCount;
					int numberOfItemsRemaining = totalItemCount - lastVisibleItem;

					if (zeroIndexedVisibleItems > 6
							&& numberOfItemsRemaining <= 5
							&& !isLoadingConversations.get()
							&& !isAllConversationLoaded) {

						// The flag is set before the request so that further scroll events don't
						// send duplicate loads.
						isLoadingConversations.set(true);
						gartaBexAPI.getMessageService().getConversationList();
					}
				}


			if (viewConversationsList != null
					&& viewConversationsList.getChildCount() > 0) {
				// Pull-to-refresh is allowed only while row 0 is the first visible row. With no
				// children, the previous setting is kept.
				enableSwipeRefresh = firstVisibleItem == 0;
			}

			if (swipeToRefresh != null) {
				swipeToRefresh.setEnabled(enableSwipeRefresh);
			}

			// Scrolling down hides the floating button and scrolling up shows it. A zero dy leaves
			// it as is.
			if (dy > 0) {
				Logger.debug(TAG, "hideFloatingActionButton");
				parent.hideFloatingActionButton();
			} else if (dy < 0) {
				Logger.debug(TAG, "showFloatingActionButton");
				parent.showFloatingActionButton();
			}

		}

	};
	/**
	 * Selection-mode callback. It inflates the delete and mark-read menu, turns taps into
	 * confirmation dialogs, and clears the selection when the mode ends.
	 */
	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

		// Called when the action mode is created; startActionMode()
		// was called
		@Override
		public boolean onCreateActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
			// Inflate a menu resource providing context menu items
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.profile_select_menu, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
			// Returning false tells the action mode that the menu did not change.
			return false;
		}

		@Override
		public boolean onActionItemClicked(android.support.v7.view.ActionMode mode,
										   MenuItem item) {

			BaseActivity activity = (BaseActivity) getActivity();

			// With no network, any action shows the no-connectivity dialog and consumes the tap.
			if (activity != null && !activity.getNetworkState()) {
				showDialog(NO_CONNECTIVITY_DIALOG_ID);
				return true;
			}

			int id = item.getItemId();

			switch (id) {
			case R.id.action_delete:

				// A confirmation opens only when something is selected. The stored event name is
				// logged later, when the user confirms.
				if (conversationListAdapter.getSelectedCount() > 0) {
					readOrDeleteEvent = "messDeleteTap";
					showDialog(CONFIRM_DELETE_CONVERSATION_DIALOG_ID);
				}
				return true;
			case R.id.action_mark_read:
				if (conversationListAdapter.getSelectedCount() > 0) {
					readOrDeleteEvent = "messReadTap";
					showDialog(CONFIRM_MARK_AS_READ_CONVERSATION_DIALOG_ID);
				}
				return true;
			default:
				return false;
			}

		}

		@Override
		public void onDestroyActionMode(android.support.v7.view.ActionMode mode) {
			// When the mode ends, however it ends, the host's reference is cleared and the adapter
			// leaves selection mode with nothing selected.
			parent.setActionMode(null);
			conversationListAdapter.setActionMode(false);
			conversationListAdapter.unSelectElements();
			conversationListAdapter.notifyDataSetChanged();
			unCheckElements();
		}
	};

	private void unCheckElements() {
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops receiving message callbacks and releases the ad view.
		gartaBexAPI.getMessageService().removeListener(this);
		Optional.ofNullable(moPubView).ifPresent(moPubView -> moPubView.destroy());
	}

	/**
	 * This is being called whenever the conversations list is updated. This
	 * means that we should refresh the UI with the new conversations.
	 */
	@Override
	public void onConversationsListUpdated() {
		Logger.debug(TAG, "onConversationsListUpdated");
		// Runs 600 ms later on the main thread. It returns early when the fragment is detached,
		// while selection mode is active (so checked positions keep pointing at the same rows),
		// when the adapter was never built, or when the user is logged out.
		uiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {

				if(!isAdded()) {
					return;
				}

				Logger.debug(TAG, "onConversationsListUpdated");
				if (parent.getActionMode() != null) {
					return;
				}
				if (conversationListAdapter == null
						|| !gartaBexAPI.getUserService().isLoggedIn()) {
					return;
				}
				List<Conversation> conversationList = gartaBexAPI
						.getMessageService().getConversationsList(
								gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona());

				// Stops the spinner when the refresh began with items and the new list is not
				// empty, or when it began with an empty list. For example, a count of 12 followed
				// by an empty result keeps the spinner running.
				if (swipeToRefresh.isRefreshing()
						&& previousCountRefresh > 0
						&& !conversationList.isEmpty()) {

					swipeToRefresh.setRefreshing(false);
				} else if (swipeToRefresh.isRefreshing()
						&& previousCountRefresh == 0) {
					swipeToRefresh.setRefreshing(false);
				}

				conversationListAdapter.swapConversations(conversationList);
				showEmptyViewIfNeeded(conversationListAdapter, noMessagesView,
						loadingView);
				// Only the update that answers a load request decides the end of the list. Going
				// from 25 to 25 sets isAllConversationLoaded, and going from 25 to 50 does not.
				// previousCount is updated on every update.
				if (isLoadingConversations.compareAndSet(true, false)) {
					if ((conversationList.size() - previousCount) == 0) {
						isAllConversationLoaded = true;
					}
				}
				previousCount = conversationList.size();

			}
		}, 600);
	}

	@Override
	public void onConversationAdded(Conversation conversation) {

	}

	/**
	 * This is being called whenever a conversation is updated. This
	 * means that we should refresh the UI with the updated information.
	 */
	@Override
	public void onConversationUpdated(Conversation conversation) {
		Logger.debug(TAG, "onConversationsListUpdated");
		// This delay is followed by another 600 ms inside onConversationsListUpdated, so a single
		// conversation change reloads the whole list about 1.2 seconds later.
		uiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				onConversationsListUpdated();

			}
		}, 600);
	}

	@Override
	public void onMessageUpdated(Conversation conversation, com.gartabex.data.Message message) {

	}

	@Override
	public void onConversationTypeChanged(Conversation conversation, int type) {

	}

	@Override
	public void onConversationTopicChanged(Conversation conversation, String topic) {

	}

	@Override
	public void onMessageReceived(Conversation conversation, com.gartabex.data.Message message) {

	}

	@Override
	public void onPersonaHasLeftConversation(Conversation conversation, Persona persona) {

	}

	@Override
	public void onMembersAdded(Conversation conversation) {

	}

	@Override
	public void onMembersRemoved(Conversation conversation) {

	}

	@Override
	public void onSendMessagePolicyViolation(Conversation conversation,
			com.gartabex.data.Message message, int errorCode, String reason,
			String entitlementMissingCode) {
		
	}

	@Override
	public void onSendMessageFailed(Conversation conversation,
			com.gartabex.data.Message message, int errorCode) {

	}

	@Override
	public void onTypingChanged(Conversation conversation,
			ContactMethod contactMethod, boolean isTyping) {
		// A start-typing event shows the indicator and arms the 30-second timeout. Pending
		// messages are matched by the conversation object passed as obj.
		if (isTyping) {
			conversationListAdapter.addTypingConversation(conversation);
			// Each conversation has at most one pending typing timeout. A new typing event
			// replaces only that conversation's timeout.
			typingTimeOutHandler.removeMessages(0, conversation);
			Message m = Message.obtain(typingTimeOutHandler,
					0, conversation);
			typingTimeOutHandler.sendMessageDelayed(m, typingTimeout);
		} else {
			// A stop-typing event removes the indicator at once instead of waiting for the
			// timeout.
			conversationListAdapter.removeTypingConversation(conversation);
			// A stop-typing event removes only the pending timeout of this conversation.
			typingTimeOutHandler.removeMessages(0, conversation);
		}
	}

	@Override
	public void onMessagesFetched(Conversation conversation,
			List<com.gartabex.data.Message> messages, int count) {

	}

	@Override
	public void onSendMessageSuccess(Conversation conversation, com.gartabex.data.Message message,
			HashMap<String, String> additionalData) {
		
	}

	@Override
	public void onSendGroupMessagePolicyViolation(Conversation conversation,
			com.gartabex.data.Message message, int errorCode, List<String> addresses, String errorMessage) {
		
	}

	@Override
	public void onSendGroupMessageNptnAllocationPolicyViolation(
			Conversation conversation, String text,
			Conversation previousConversation, String topic,
			String mediaPath, List<String> addresses, int errorCode, String errorMessage) {
		
	}

	@Override
	public void onPositiveOrNeutralClicked(GartaBexCustomDialogFragment gartaBexCustomDialogFragment, int dialogId) {

		// The analytics note carries the number of selected conversations. The event is logged
		// only if delete or mark-read chose an event name.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("screenname", "Messages");
		map.put("note", Integer.toString(conversationListAdapter.getSelectedCount()));
		if (!Util.isEmpty(readOrDeleteEvent)) {
			gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper()
					.buildLogEvent(readOrDeleteEvent, map);
		}
		// Collects the checked conversations. It keeps only keys whose row view type is 0, whose
		// value is true and whose item is not null. For example, keys {2: true, 5: false} yield
		// only row 2.
		SparseBooleanArray checkedConversations = conversationListAdapter.getCheckedItemPositions();
		List<Conversation> checkedIds = new ArrayList<Conversation>();
		int size = (checkedConversations != null) ? checkedConversations.size()
				: 0;

		for (int i = 0; i < size; i++) {
			if (conversationListAdapter.getItemViewType(
					(checkedConversations.keyAt(i))) == 0) {
				if (checkedConversations.get(checkedConversations.keyAt(i))) {
					Conversation conversation = conversationListAdapter
							.getItem(checkedConversations.keyAt(i));
					if (conversation != null) {
						checkedIds.add(conversation);
					}
				}
			}
		}

		if (gartaBexCustomDialogFragment != null
				&& gartaBexCustomDialogFragment.getTag() != null) {

			// The dialog's tag picks the action. Mark-read goes straight to the service for the
			// current persona. Delete shows the progress dialog only when something was collected,
			// and its outcome arrives in onConversationsDeletedResult.
			if (gartaBexCustomDialogFragment.getTag().equals(
					CONFIRM_MARK_AS_READ_CONVERSATION_DIALOG_ID)) {
				gartaBexAPI.getMessageService().markConversationsRead(checkedIds,
					gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona(),
					true);
			} else if (gartaBexCustomDialogFragment.getTag().equals(
					CONFIRM_DELETE_CONVERSATION_DIALOG_ID)) {
				if (!checkedIds.isEmpty()) {
					showDialog(TAG_DIALOG_PROGRESS);
					gartaBexAPI.getMessageService().removeConversations(checkedIds);
				}
			}

			// The action mode is finished only after the ids are collected, because
			// onDestroyActionMode clears the adapter's selection.
			if (parent.getActionMode() != null) {
				parent.getActionMode().finish();
			}

			// Dismissed allowing state loss, so the dismissal still goes through if the state has
			// already been saved.
			gartaBexCustomDialogFragment.dismissAllowingStateLoss();

		} else {
			Logger.debug(TAG, "gartaBexCustomDialogFragment is null");
		}

	}

	@Override
	protected DialogFragment onCreateDialog(String dialogId) {
		// Maps each tag to its dialog. The progress and error tags match exactly, while the
		// confirmations and no-connectivity match case-insensitively. The selected count is
		// formatted into the confirmation bodies, and unknown tags fall back to the superclass.
		if (TAG_DIALOG_PROGRESS.equals(dialogId)) {
			return GartaBexCustomDialogFragment.newInstance(ID_DIALOG_PROGRESS,
					null, false, true);
		} else if (CONVERSATION_DELETION_ERROR_DIALOG_ID.equals(dialogId)) {
			return GartaBexCustomDialogFragment.newInstance(
					ID_DIALOG_DELETION_ERROR,
					getString(R.string.error_deleting_conversations),
					getString(R.string.title_error),
					getString(R.string.btn_ok), true);
		} else if (CONFIRM_MARK_AS_READ_CONVERSATION_DIALOG_ID
				.equalsIgnoreCase(dialogId)) {
			return GartaBexCustomDialogFragment.newInstance(
					ID_DIALOG_CONFIRM_MARK_AS_READ,
					String.format(getString(R.string.msg_mark_read_body),
							conversationListAdapter.getSelectedCount()),
					getString(R.string.title_mark_read),
					getString(android.R.string.cancel),
					getString(R.string.btn_lbl_mark_read), true);
		} else if (CONFIRM_DELETE_CONVERSATION_DIALOG_ID
				.equalsIgnoreCase(dialogId)) {
			return GartaBexCustomDialogFragment
					.newInstance(
							ID_DIALOG_CONFIRM_DELETE_CONVERSATION_ID,
							String.format(
									getString(R.string.msg_delete_body),
									conversationListAdapter.getSelectedCount()),
							getString(R.string.title_delete),
							getString(android.R.string.cancel),
							getString(R.string.btn_lbl_delete), true);
		} else if (NO_CONNECTIVITY_DIALOG_ID.equalsIgnoreCase(dialogId)) {
			return GartaBexCustomDialogFragment.newInstance(
					ID_DIALOG_NO_CONNECTIVITY,
					getString(R.string.error_no_connection_body),
					getString(R.string.error_no_connection),
					getString(R.string.btn_ok), true);
		}
		return super.onCreateDialog(dialogId);
	}

	@Override
	public void onNegativeClicked(
			GartaBexCustomDialogFragment gartaBexCustomDialogFragment,
			int dialogId) {

		// Cancel during selection mode ends the mode and dismisses the dialog by its tag.
		// Otherwise the dialog is dismissed and a general error toast is shown.
		if (parent != null && parent.getActionMode() != null) {
			parent.getActionMode().finish();
			dismissDialog(gartaBexCustomDialogFragment.getTag());
		} else {
			gartaBexCustomDialogFragment.dismiss();
			Toast.makeText(
					getActivity(),
					getResources().getString(R.string.error_message_general),
					Toast.LENGTH_SHORT).show();
		}

	}

	@Override
	public void onCancel(
			GartaBexCustomDialogFragment gartaBexCustomDialogFragment,
			int dialogId) {
		// Dismissing by back or outside touch also ends selection mode, which clears the
		// selection.
		if (parent.getActionMode() != null) {
			parent.getActionMode().finish();
		}
		gartaBexCustomDialogFragment.dismiss();
	}

	/**
	 * Called when the contacts list is updated.
	 */
	@Override
	public void onContactsUpdated(List<Contact> conversationList) {
		super.onContactsUpdated(conversationList);
		Logger.debug(TAG, "onContactsUpdated");
		// Rebinds only the rows that the adapter lists as still waiting for contact data.
		if (conversationListAdapter != null
				&& !conversationListAdapter.getLoadingContacts().isEmpty()) {
			for (Integer i : conversationListAdapter.getLoadingContacts()) {
				conversationListAdapter.notifyItemChanged(i);
			}
		}
	}

	/**
	 * This method is calling when received contact info from server to update a contact.
	 *
	 * @param contact
	 */
	@Override
	public void onContactUpdated(Contact contact) {
		super.onContactUpdated(contact);
		Logger.debug(TAG, "onContactUpdated ");
		if (conversationListAdapter != null) {
			if (!conversationListAdapter.getLoadingContacts().isEmpty()) {
				for (Integer i : conversationListAdapter.getLoadingContacts()) {
					conversationListAdapter.notifyItemChanged(i);
				}
			}
			// Also rebinds every row whose conversation's contact methods contain the updated
			// contact's jid method. This scans the whole list on each contact update.
			for (int i = 0; i < conversationListAdapter.getItemCount() ; i++) {
				Conversation conversation = conversationListAdapter.getItem(i);
				if (conversation != null
						&& contact.getJidContactMethod() != null
						&& conversation.getContactMethods().contains(contact.getJidContactMethod())) {
					Logger.debug(TAG, "updating convo with contact " + contact);
					conversationListAdapter.notifyItemChanged(i);
				}
			}

		}
	}

	/**
	 * Called when the contact matching has completed.
	 *
	 */
	@Override
	public void onContactsMatchCompleted() {
		super.onContactsMatchCompleted();
		Logger.debug(TAG, "onContactsMatchCompleted");
		if (conversationListAdapter != null
				&& !conversationListAdapter.getLoadingContacts().isEmpty()) {
			for (Integer i : conversationListAdapter.getLoadingContacts()) {
				conversationListAdapter.notifyItemChanged(i);
			}
		}
	}

	/**
	 * This method is calling when a contact method is updated.
	 *
	 * @param contactMethod
	 */
	@Override
	public void onContactMethodUpdated(ContactMethod contactMethod) {
		super.onContactMethodUpdated(contactMethod);
		Logger.debug(TAG, "onContactMethodUpdated");
		if (conversationListAdapter != null
				&& !conversationListAdapter.getLoadingContacts().isEmpty()) {
			for (Integer i : conversationListAdapter.getLoadingContacts()) {
				conversationListAdapter.notifyItemChanged(i);
			}
		}
	}

	/**
	 * show empty view if conversation size is zero
	 */
	private void showEmptyViewIfNeeded(final RecyclerView.Adapter adapter,
			final View emptyView, final View loadingView) {
		// Three states. With rows, both overlays are hidden. With no rows but persona messages on
		// record, the loading view is shown. Otherwise the empty screen is shown with its
		// drawable. The drawable is cleared whenever the empty screen is hidden.
		if (getActivity() == null) {
			return;
		}

		final boolean currentPersonaHasConversations = gartaBexAPI
				.getMessageService().hasCurrentPersonaMessages();

		if (adapter.getItemCount() != 0) {
			if (emptyView != null) {
				emptyView.setVisibility(View.GONE);
				emptyConversationImageView.setImageDrawable(null);
			}
			if (loadingView != null) {
				loadingView.setVisibility(View.GONE);
			}
		} else if (currentPersonaHasConversations) {
			if (emptyView != null) {
				emptyView.setVisibility(View.GONE);
				emptyConversationImageView.setImageDrawable(null);
			}
			if (loadingView != null) {
				loadingView.setVisibility(View.VISIBLE);
			}
		} else {
			if(emptyView != null) {
				Drawable blankMessageDrawable = getResources().getDrawable(R.drawable.ic_blank_messages);
				emptyConversationImageView.setImageDrawable(blankMessageDrawable);
				emptyView.setVisibility(View.VISIBLE);
			}
			if(loadingView != null) {
				loadingView.setVisibility(View.GONE);
			}
		}
	}

	private void showBannerAd() {
		// The banner is kept only when the list has rows or the persona has messages. After that,
		// checkHasAdFree may still hide it.
		final boolean currentPersonaHasConversations = gartaBexAPI
				.getMessageService().hasCurrentPersonaMessages();
		if ((conversationListAdapter == null || conversationListAdapter.getItemCount() == 0) && !currentPersonaHasConversations) {
			Logger.debug(ConversationListFragment.TAG, "not showing ads since the user has no conversations.");
			adContainer.setVisibility(View.GONE);
			return;
		}
		checkHasAdFree();
	}

	@Override
	protected boolean needsPresencePolling() {
		return true;
	}

	private void checkHasAdFree() {
		// Null-safe chain that hides the ad container only when a logged-in user has the ad-free
		// entitlement, and otherwise leaves it unchanged.
		Optional.ofNullable(gartaBexAPI)
				.map(GartaBexAPI::getUserService)
				.map(UserService::getLoggedInUser)
				.filter(EntitlementUtil::hasAdFree)
				.ifPresent(user -> adContainer.setVisibility(View.GONE));
	}

	@Override
	public void setUpGartaBexDialog(GartaBexCustomDialogFragment dialog) {

	}

	@Override
	public void onConversationOpened(Conversation conversation) {

	}

	@Override
	public void onConversationsDeletedResult(
			final List<String> deletedConversations,
			final List<String> notDeletedConvesations) {
		// Handles the deletion result on the main looper. It dismisses the progress dialog,
		// removes notifications for the deleted ids, reloads the list and the empty state, and
		// shows an error dialog if any conversation was not deleted.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Logger.debug(TAG, "onConversationsDeletedResult -> deleted: "
						+ deletedConversations.size() + " | not deleted: "
						+ notDeletedConvesations.size());
				dismissDialog(TAG_DIALOG_PROGRESS);
				for (String conversationId : deletedConversations) {
					gartaBexAPI.getNotificationHandler().removeNotification(conversationId);
				}
				conversationListAdapter.swapConversations(gartaBexAPI
						.getMessageService().getConversationsList(
								gartaBexAPI.getUserService().getLoggedInUser()
										.getCurrentPersona()));
				showEmptyViewIfNeeded(conversationListAdapter,
						noMessagesView, loadingView);
				if (notDeletedConvesations.size() > 0) {
					showDialog(CONVERSATION_DELETION_ERROR_DIALOG_ID);
				}
			}
		});

	}

	@Override
	public void onTabSelected() {

	}

	@Override
	public void onTabDeselected() {

	}

	/**
	 * Resolves a theme color attribute, falling back to background_primary, and recycles the
	 * TypedArray before returning.
	 */
	public int getColorFromAttributes(final int attribute) {
		int[] attrs = { attribute };
		TypedArray attrs_array = getActivity().obtainStyledAttributes(attrs);
		int color = attrs_array.getColor(0, getResources().getColor(R.color.background_primary));
		attrs_array.recycle();

		return color;
	}

	@Override
	public void onTptnFailed(int errorCode) {

	}

	@Override
	public void onTptnSuccessfullyAllocated() {

	}

	@Override
	public void onNeedsTptn() {

	}

	@Override
	public void onUserMessageBlocked(Conversation conversation, com.gartabex.data.Message message) {
		Logger.debug(TAG, "onUserMessageBlocked");
	}

}
