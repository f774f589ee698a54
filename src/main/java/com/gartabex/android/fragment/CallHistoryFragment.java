/*
 * Shows the logged-in user's call history in a RecyclerView filled from the calling service's
 * cached call-log list. It also handles swipe-to-refresh, paging while scrolling, a contextual
 * selection mode for marking calls read or deleting them, and a banner ad that is hidden for
 * ad-free users. Calling-service callbacks in callHandler and contact-update hooks call
 * filterAdapterCalls or refreshList. These swap the cached list into the adapter, and
 * showEmptyViewIfNeeded then decides whether the list, the loading view or the empty screen is
 * shown. The scroll listener and onCallHistoryFetched share the isLoadingCallLogs and
 * isAllCallLogsLoaded flags to request one page at a time. onCreate registers callHandler and
 * onDestroy removes it.
 */
package com.gartabex.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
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
import android.widget.TextView;

import com.annimon.stream.Optional;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.gartabex.android.R;
import com.gartabex.android.activity.CustomizeNumberActivity;
import com.gartabex.android.activity.DialerActivity;
import com.gartabex.android.activity.ProfileCallHistoryActivity;
import com.gartabex.android.adapter.CallLogListAdapter;
import com.gartabex.android.handler.CallingServiceHandler;
import com.gartabex.android.interfaces.CallHistoryInterface;
import com.gartabex.android.interfaces.ContactListInterface;
import com.gartabex.android.interfaces.HomeInterface;
import com.gartabex.android.interfaces.GartaBexCustomDialogFragmentInterface;
import com.gartabex.data.CallLog;
import com.gartabex.data.Contact;
import com.gartabex.data.ContactMethod;
import com.gartabex.handler.BaseCallingServiceHandler;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.user.UserService;
import com.gartabex.util.EntitlementUtil;
import com.gartabex.util.Logger;
import com.gartabex.util.Util;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Relies on inherited members it never declares, such as gartaBexAPI, showDialog, dismissDialog,
 * addToDisposables, isUserMissing and the blocking dialogs. It implements the custom-dialog button
 * callbacks, the tab callbacks and the EasyPermissions result callbacks.
 */
public class CallHistoryFragment extends BaseBlockingFragment implements HomeInterface,
        GartaBexCustomDialogFragmentInterface, EasyPermissions.PermissionCallbacks {

    private static final String TAG = "CallHistoryFragment";
    /**
     * onSaveInstanceState stores under this key whether selection mode was active. onCreate reads
     * it back to restart the mode after recreation.
     */
    private static final String ACTION_MODE_BUNDLE = "IS_IN_ACTION_MODE_BUNDLE";
    private RecyclerView callLogList;
    private CallLogListAdapter callLogListAdapter;
    private View noCallsLogsView;
    private ImageView emptyCallLogImageView;
    private TextView emptyScreenBodyTextview;
    private View loadingView;
    private View viewRoot;
    /**
     * Is non-null exactly while the contextual selection mode is running. The row click listener
     * checks it to choose between opening a call log and toggling that row's selection.
     */
    private ActionMode mActionMode;
    private TextView countOfSelected;
    private View gradientLayout;
    private MoPubView moPubView;
    private View adContainer;
    /**
     * Set in onAttach from the activity or the parent fragment. The scroll listener uses it to
     * hide or show the floating action button.
     */
    private CallHistoryInterface parent;
    /**
     * Holds the analytics event name picked by the last selection-mode menu item. It is logged
     * only when a confirmation dialog's positive button is pressed, and an empty value skips the
     * logging.
     */
    private String readOrDeleteEvent = "";
    private static final String FILTER_STATUS_BUNDLE = "FILTER_STATUS_BUNDLE";
    /**
     * True while a scroll-triggered page request is in flight. It blocks further requests until
     * onCallHistoryFetched clears it.
     */
    private boolean isLoadingCallLogs = false;
    /**
     * Set once a page request brings no new entries, and after that the scroll listener stops
     * asking for more.
     */
    private boolean isAllCallLogsLoaded = false;
    private static final String ALL_CALLS = "allCalls";
    private static final String MISSED_CALLS = "missedcalls";
    @SuppressWarnings("FieldCanBeLocal")
    private static final String VOICEMAIL_CALLS = "voicemailscalls";
    private View viewFooter;
    /**
     * Restored from FILTER_STATUS_BUNDLE in onCreate and defaults to ALL_CALLS when there is no
     * saved state or no saved value.
     */
    private String filterCalls = ALL_CALLS;
    private SwipeRefreshLayout swipeToRefresh;
    /**
     * Adapter item count at the moment a swipe refresh started, and -1 before any refresh.
     * onCallHistoryObtained uses it to decide when to stop the spinner.
     */
    private int previousCountRefresh = -1;
    /**
     * Adapter item count just before a page request. onCallHistoryFetched compares it with the new
     * history size to detect the end of the data.
     */
    private int previousCountBeforeFetching = -1;
    private boolean enableSwipeRefresh = false;
    /**
     * Shared analytics parameters, filled with the screen name in onCreateView and sent with the
     * long-press event.
     */
    private HashMap<String, String> analyticsEventHasMap = new HashMap<>();
    /**
     * These dialog ids are passed to the custom dialog fragments and come back as dialogId in the
     * button callbacks.
     */
    private static final int ID_DIALOG_CONFIRM_DELETE_CALL_LOG_ID = 2;
    private static final int ID_DIALOG_CONFIRM_MARK_AS_READ = 4;
    private static final int ID_DIALOG_DELETION_ERROR = 3;
    protected static final int ID_DIALOG_RECAPTCHA = 5;
    protected static final int ID_DIALOG_PROGRESS = 1;
    protected static final String TAG_DIALOG_PROGRESS = CallHistoryFragment.class.getSimpleName() + "TAG_DIALOG_PROGRESS";
    protected static final String TAG_DIALOG_RECAPTCHA = CallHistoryFragment.class.getPackage() + "TAG_DIALOG_RECAPTCHA";
    /**
     * These tags are both shown through showDialog and compared against dialog.getTag() in
     * onPositiveOrNeutralClicked to decide which action to run.
     */
    public static final String CONFIRM_DELETE_CALL_LOG_DIALOG_ID = "confirm_deletion";
    public static final String CONFIRM_MARK_AS_READ_CALL_LOG_DIALOG_ID = "confirm_mark_read";
    public static final String CALL_LOG_DELETION_ERROR_DIALOG_ID = "deletion_error";
    private String tptnPhoneNumber = null;
    /**
     * Set when this fragment asks to unblock a row's contact method, so that only that unblock
     * resumes a call in onUnblockingContactMethodSuccess.
     */
    private boolean isBlockingDialogShown = false;
    private ContactMethod blockecContactMethod;


    /**
     * Drives the contextual action bar. It builds the mark-read/delete menu, routes those items to
     * their confirmation dialogs, and resets every piece of selection state when the mode ends.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.call_log_select_menu, menu);

            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework that the menu was not changed here.
            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_mark_read:
                    // A confirmation dialog opens only when at least one row is selected. With
                    // nothing selected, the tap is still consumed by returning true.
                    if (callLogListAdapter.getSelectedCount() > 0) {
                        readOrDeleteEvent = "callLogReadTap";
                        showDialog(CONFIRM_MARK_AS_READ_CALL_LOG_DIALOG_ID);
                    }
                    return true;
                case R.id.action_delete:
                    if (callLogListAdapter.getSelectedCount() > 0) {
                        readOrDeleteEvent = "callLogDeleteTap";
                        showDialog(CONFIRM_DELETE_CALL_LOG_DIALOG_ID);
                    }
                    return true;
                default:
                    return false;
            }
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the field first makes row clicks open call logs again. The adapter then
            // leaves selection mode, drops each log's selected flag and redraws, and finally every
            // checked position is cleared.
            mActionMode = null;
            callLogListAdapter.setActionMode(false);
            callLogListAdapter.unSelectElements();
            callLogListAdapter.notifyDataSetChanged();
            //unselecting the elements getting checked.
            unCheckElements();
        }
    };

    public static CallHistoryFragment newInstance() {
        return new CallHistoryFragment();
    }

    /**
     * Walks positions 0 to getItemCount()-1 and unchecks each one. With 3 rows it visits 0, 1 and
     * 2, so no stale position stays marked for the next selection.
     */
    private void unCheckElements() {
        for (int position = 0; position < callLogListAdapter.getItemCount(); position++) {
            callLogListAdapter.setItemChecked(position, false);
        }


    }

    /**
     * Resolves the callback owner by trying the activity first, then the parent fragment. If
     * neither implements CallHistoryInterface it throws, so parent is never null once the fragment
     * is attached.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof CallHistoryInterface) {
            this.parent = (CallHistoryInterface) activity;
        } else if (getParentFragment() instanceof CallHistoryInterface) {
            this.parent = (CallHistoryInterface) getParentFragment();
        } else {
            throw new ClassCastException("The parent of this class has to implement the interface CallHistoryInterface");
        }
    }

    /**
     * When no user is present it returns before registering callHandler and before restoring any
     * state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        if (isUserMissing()) {
            return;
        }

        // Registers callHandler so the calling service reports history loads, page fetches and
        // deletions. onDestroy removes this listener.
        gartaBexAPI.getCallingService().addCallingListener(callHandler);

        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean(ACTION_MODE_BUNDLE)) {
                // The restart of selection mode is posted to the main looper instead of running
                // here, because the runnable needs callLogListAdapter, which onCreateView assigns.
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The fragment may have lost its activity by the time the posted message
                        // runs, and in that case there is nothing to restore.
                        if (getActivity() == null) {
                            return;
                        }
                        // Start the CAB using the ActionMode.Callback defined above
                        mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(mActionModeCallback);
                        View customNav = ((LayoutInflater) getActivity()
                                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE))
                                .inflate(R.layout.actionbar_actionmode_calllogs, null);
                        countOfSelected = (TextView) customNav.findViewById(R.id.selected_count);
                        mActionMode.setCustomView(customNav);
                        callLogListAdapter.setActionMode(true);
                        countOfSelected.setText(String
                                .valueOf(callLogListAdapter.getSelectedCount()));
                        callLogListAdapter.notifyDataSetChanged();
                    }
                });
            }
            if (savedInstanceState.containsKey(FILTER_STATUS_BUNDLE)) {
                filterCalls = savedInstanceState.getString(FILTER_STATUS_BUNDLE);
                Logger.debug(TAG, "filterCalls " + filterCalls);
            } else {
                filterCalls = ALL_CALLS;
            }
        } else {
            filterCalls = ALL_CALLS;
        }
    }

    /**
     * When no user is present it returns the inflated layout after setting up only the ad view,
     * leaving the list, adapter and swipe layout unset. Otherwise it builds the adapter and its
     * listeners, configures swipe-to-refresh, and fills the list from the cached history.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewRoot = inflater.inflate(R.layout.fragment_call_history, container, false);

        adContainer = viewRoot.findViewById(R.id.ad_container);
        moPubView = (MoPubView) viewRoot.findViewById(R.id.adview);
        setupMoPubView(moPubView);

        // These four theme colors are passed to the swipe-refresh spinner, which cycles through
        // them.
        final int[] colors = {getResources().getColor(R.color.next_plus_accent),
                getResources().getColor(R.color.next_plus_color),
                getResources().getColor(R.color.credit_page_product_title_divider),
                getResources().getColor(R.color.entitlement_page_product_content_background)};

        final int attrs[] = new int[]{R.attr.swipe_background};

        // Reads the theme's swipe_background color with white as the fallback. The TypedArray is
        // recycled on both the early return and the normal path.
        final TypedArray typedArray = getActivity().obtainStyledAttributes(attrs);
        final int backgroundColor = typedArray.getColor(0, getResources()
                .getColor(android.R.color.white));

        if (isUserMissing()) {
            typedArray.recycle();
            return viewRoot;
        }

        analyticsEventHasMap.put("screenname", getScreenName());

        callLogList = (RecyclerView) viewRoot.findViewById(R.id.list);
        callLogListAdapter = new CallLogListAdapter(getActivity(), getActivity(),
                gartaBexAPI, this);

        // With no item animator, the frequent notifyDataSetChanged redraws and check toggles
        // update rows without animation.
        callLogList.setItemAnimator(null);
        callLogList.setLayoutManager(new LinearLayoutManager(getActivity()));

        setEmptyScreens();

        // The footer is inflated with the list as parent only for layout parameters and is not
        // attached to it. setVisibleLoadingHeader toggles its visibility during paging.
        viewFooter = inflater.inflate(R.layout.list_loading_layout, callLogList, false);
        callLogList.setAdapter(callLogListAdapter);

        // Outside selection mode, a click marks an unread log as read for the current persona and
        // then opens the profile history screen for that log's other party and conversation.
        // Inside selection mode, it toggles the row instead.
        callLogListAdapter.setOnClickListener(new CallLogListAdapter.OnClickListener() {
            @Override
            public void onClick(View v, int adapterPosition) {
                if (mActionMode == null) {
                    CallLog currentCallLog = (CallLog) callLogListAdapter.getItem(adapterPosition);
                    Logger.debug("CallLogListAdapter", "Call History Holder Pressed.");

                    if (!currentCallLog.isRead()) {
                        ArrayList<CallLog> callLogs = new ArrayList<CallLog>();
                        callLogs.add(currentCallLog);
                        gartaBexAPI.getCallingService().markCallLogAsRead(callLogs,
                                gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona(),
                                true);
                    }

                    Intent intent = new Intent(getActivity(), ProfileCallHistoryActivity.class);
                    intent.putExtra("otherPartyAddress", currentCallLog.getOtherPartyAddress());
                    intent.putExtra("conversationId", currentCallLog.getConversationId());
                    intent.putExtra("com.gartabex.android.activity.BUNDLE_NAVIGATION", true);
                    startActivity(intent);
                } else {
                    // Sets the position to the opposite of its current checked value. For example,
                    // an unchecked row 4 becomes checked, and the CallLog's selected flag and the
                    // visible count are then synced from the array.
                    callLogListAdapter.setItemChecked(adapterPosition, !callLogListAdapter.getCheckedItemPositions().get(adapterPosition));
                    CallLog callLog = (CallLog) callLogListAdapter.getItem(adapterPosition);
                    SparseBooleanArray sparseBooleanArray = callLogListAdapter.getCheckedItemPositions();

                    if (callLog != null && sparseBooleanArray != null) {
                        callLog.setSelected(sparseBooleanArray.get(adapterPosition));
                        countOfSelected.setText(String.valueOf(callLogListAdapter.getSelectedCount()));
                        callLogListAdapter.notifyDataSetChanged();
                    }
                }
            }
        });

        // A long press starts selection mode, checks the pressed row, updates the count and logs
        // the "messEditTap" event. It returns false if starting the mode throws or if the row or
        // checked array is missing, so the press is not consumed.
        callLogListAdapter.setOnLongClickListener(new CallLogListAdapter.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v, int adapterPosition) {

                try {
                    // Start the CAB using the ActionMode.Callback defined above
                    mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(mActionModeCallback);
                } catch (Exception e) {
                    Logger.error(TAG, e);
                    return false;
                }
                View customNav = ((LayoutInflater) getActivity()
                        .getSystemService(Activity.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.actionbar_actionmode_calllogs, null);
                countOfSelected = (TextView) customNav.findViewById(R.id.selected_count);
                mActionMode.setCustomView(customNav);
                callLogListAdapter.setActionMode(true);
                callLogListAdapter.setItemChecked(adapterPosition, true);
                CallLog callLog = (CallLog) callLogListAdapter.getItem(adapterPosition);
                SparseBooleanArray sparseBooleanArray = callLogListAdapter.getCheckedItemPositions();

                if (callLog != null && sparseBooleanArray != null) {
                    callLog.setSelected(sparseBooleanArray.get(adapterPosition));
                    countOfSelected.setText(String.valueOf(callLogListAdapter.getSelectedCount()));
                        callLogListAdapter.notifyDataSetChanged();
                    gartaBexAPI
                            .getNpAnalyticsManager()
                            .getNpAnalyticsWrapper()
                            .buildLogEvent(
                                    "messEditTap",
                                    analyticsEventHasMap);
                } else {
                    Logger.debug(TAG, "Either callLog or sparseBooleanArray is null - returning false");
                    return false;
                }

                return true;
            }
        });

        // Dialog requests raised by the adapter are switched to the main thread and passed to
        // showDialog. The subscription is kept with the disposables so it is released with them.
        addToDisposables(callLogListAdapter.getShowDialogObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showDialog));

        //Configuring the swipe-refresh layout
        swipeToRefresh = (SwipeRefreshLayout) viewRoot.findViewById(R.id.swipe_to_refresh);
        swipeToRefresh.setColorSchemeColors(colors);
        swipeToRefresh.setProgressBackgroundColorSchemeColor(backgroundColor);

        // A refresh starts only when getNetworkState() reports a connection. It first records the
        // current item count for onCallHistoryObtained. Without a connection, the spinner is
        // stopped at once.
        swipeToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if(getNetworkState()){
                    previousCountRefresh = callLogListAdapter.getItemCount();
                    swipeToRefresh.setRefreshing(true);
                	gartaBexAPI.getCallingService().refreshCallHistory();
                } else {
                    swipeToRefresh.setRefreshing(false);
                }
            }
        });

        typedArray.recycle();

        // Fills the list from whatever call history the service has already cached, before any
        // callback arrives.
        filterAdapterCalls();

        // The ads SDK readiness observable may be null. When it emits true while the fragment is
        // visible, the ad-free check runs again on the main thread and can hide the ad container.
        Optional.ofNullable(gartaBexAPI.getAdsService().getMopubSdkInitializedObservable())
                .ifPresent(observable -> addToDisposables(observable
                        .filter(Boolean::booleanValue)
                        .filter(b -> this.getUserVisibleHint())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(b -> checkHasAdFree()))
                );

        return viewRoot;
    }

    /**
     * For an ad-free logged-in user the container is hidden and the banner is never configured.
     * Otherwise it sets the unit id, adds the location when available, and attaches a listener
     * that only logs successful loads. Ads are actually requested later, in onResume or
     * setUserVisibleHint.
     */
    private void setupMoPubView(MoPubView moPubView) {
        if (gartaBexAPI != null
                && gartaBexAPI.getUserService() != null
                && EntitlementUtil.hasAdFree(gartaBexAPI.getUserService().getLoggedInUser())) {
            adContainer.setVisibility(View.GONE);
            return;
        }

        moPubView.setAdUnitId(getString(R.string.mopub_banner_ad_list_view_id));
        Location location = (Location) gartaBexAPI.getLocation();
        if (location != null) {
            moPubView.setLocation(location);
        }
        moPubView.setBannerAdListener(new MoPubView.BannerAdListener() {
            @Override
            public void onBannerLoaded(MoPubView moPubView) {
                Logger.debug(TAG, "Banner loaded");
            }

            @Override
            public void onBannerFailed(final MoPubView moPubView,
                                       final MoPubErrorCode errorCode) {
            }

            @Override
            public void onBannerClicked(final MoPubView moPubView) {
            }

            @Override
            public void onBannerExpanded(final MoPubView moPubView) {
            }

            @Override
            public void onBannerCollapsed(final MoPubView moPubView) {
            }
        });
    }

    /**
     * Looks up the loading view, the empty-state views and the gradient layout. Outside the native
     * flavor it hides the empty-state body text. It wires the "make a call" button to log an
     * analytics event and open the dialer with a slide-up transition.
     */
    private void setEmptyScreens() {
        loadingView = viewRoot.findViewById(R.id.loading);
        noCallsLogsView = viewRoot.findViewById(R.id.no_call_history);
        emptyScreenBodyTextview = (TextView) viewRoot.findViewById(R.id.empty_screen_body);
        if (!getResources().getBoolean(R.bool.isNativeFlavor)) {
            emptyScreenBodyTextview.setVisibility(View.INVISIBLE);
        }
        emptyCallLogImageView = (ImageView) viewRoot.findViewById(R.id.empty_call_history_list_imageView);
        noCallsLogsView.findViewById(R.id.empty_screen_make_call).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HashMap<String, String> analyticsEventMap = new HashMap<String, String>();
                analyticsEventMap.put("screenname", "emptyCallScreen");
                gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("makeACallTap", analyticsEventMap);
                startActivity(new Intent(getActivity(), DialerActivity.class));
                //Adding transaction animation
                getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
            }
        });
        gradientLayout = viewRoot.findViewById(R.id.gradient_layout);

        // In the native flavor the gradient runs vertically over the view's height. In landscape,
        // stops 0, .5 and 1 blend from the first color to the second over the top half, and the
        // equal second and third colors hold over the bottom half. In portrait, stops 0, .33, .66
        // and 1 hold the first color over the top third, blend over the middle third and hold the
        // last color over the bottom third.
        if (getResources().getBoolean(R.bool.isNativeFlavor)) {
            ShapeDrawable.ShaderFactory shaderFactory;
            int orientation = getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                shaderFactory = new ShapeDrawable.ShaderFactory() {
                    @Override
                    public Shader resize(int width, int height) {
                        LinearGradient linearGradient = new LinearGradient(0, 0, 0, height,
                                new int[]{Color.parseColor("#000D47A1"), Color.parseColor("#0D47A1"),
                                        Color.parseColor("#0D47A1")},
                                new float[]{0, .5f, 1}, Shader.TileMode.REPEAT);
                        return linearGradient;
                    }
                };
            } else {
                shaderFactory = new ShapeDrawable.ShaderFactory() {
                    @Override
                    public Shader resize(int width, int height) {
                        LinearGradient linearGradient = new LinearGradient(0, 0, 0, height,
                                new int[]{Color.parseColor("#000D47A1"), Color.parseColor("#000D47A1"),
                                        Color.parseColor("#0D47A1"), Color.parseColor("#0D47A1")},
                                new float[]{0, .33f, .66f, 1}, Shader.TileMode.REPEAT);
                        return linearGradient;
                    }
                };
            }
            // The PaintDrawable calls the shader factory's resize with the view's size, which
            // makes the gradient span whatever height the layout ends up with.
            PaintDrawable paintDrawable = new PaintDrawable();
            paintDrawable.setShape(new RectShape());
            paintDrawable.setShaderFactory(shaderFactory);
            gradientLayout.setBackground(paintDrawable);
        }
    }

    /**
     * Maps each dialog tag to a dialog. The delete and mark-read bodies are formatted with the
     * selected count when the dialog is created, so with 3 rows selected the body shows 3. Unknown
     * tags fall through to the superclass.
     */
    @Override
    protected DialogFragment onCreateDialog(String dialogTag) {
        if (TAG_DIALOG_PROGRESS.equals(dialogTag)) {
            return GartaBexCustomDialogFragment.newInstance(ID_DIALOG_PROGRESS, null, false, true);

        } else if (CONFIRM_DELETE_CALL_LOG_DIALOG_ID.equalsIgnoreCase(dialogTag)) {

            return GartaBexCustomDialogFragment.newInstance(ID_DIALOG_CONFIRM_DELETE_CALL_LOG_ID,
                    String.format(getString(R.string.call_logs_delete_body), callLogListAdapter.getSelectedCount()), getString(R.string.title_delete_call_log),
                    getString(android.R.string.cancel), getString(R.string.btn_lbl_delete), true);

        } else if (CONFIRM_MARK_AS_READ_CALL_LOG_DIALOG_ID.equalsIgnoreCase(dialogTag)) {

            return GartaBexCustomDialogFragment.newInstance(ID_DIALOG_CONFIRM_MARK_AS_READ,
                    String.format(getString(R.string.call_logs_mark_read_body), callLogListAdapter.getSelectedCount()), getString(R.string.title_mark_call_log),
                    getString(android.R.string.cancel), getString(R.string.btn_lbl_mark_read), true);

        } else if (CALL_LOG_DELETION_ERROR_DIALOG_ID.equals(dialogTag)) {
            return GartaBexCustomDialogFragment.newInstance(ID_DIALOG_DELETION_ERROR,
                    getString(R.string.error_deleting_call_logs), getString(R.string.title_error), getString(R.string.btn_ok), true);
        }else if(TAG_DIALOG_RECAPTCHA.equals(dialogTag)){
             return RecaptchaFragmentDialog.newInstance();
        } else if ("com.gartabex.android.NEEDS_TPTN_DIALOG".equals(dialogTag)) {
            // The id 111751 is the one onPositiveOrNeutralClicked checks to send the user to the
            // number-customization screen instead of acting on the selection.
            return GartaBexCustomDialogFragment.newInstance(111751,
                    getString(R.string.complete_action_number_needed), getString(R.string.phone_number_required),
                    getString(R.string.btn_not_now), getString(R.string.get_a_number));
        } else {
            return super.onCreateDialog(dialogTag);
        }
    }

    /**
     * Does nothing until onCreateView has inflated the footer. Otherwise it shows or hides both
     * the footer and its progress bar together.
     */
    private void setVisibleLoadingHeader(boolean visible) {
        if (viewFooter != null) {
            viewFooter.setVisibility(visible ? View.VISIBLE : View.GONE);
            viewFooter.findViewById(R.id.more_tab_loading_progressbar).setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }


//==================================== CallHandler =============================================//

    private BaseCallingServiceHandler callHandler = new CallingServiceHandler() {

        /**
         * Signals the listener that an attempt to fetch the call history finished.
         */
        @Override
        public void onCallHistoryObtained() {

            // Runs when a history fetch finishes. It hides the paging footer, may stop the refresh
            // spinner, and refills the list if the adapter and API exist.
            Logger.debug(TAG, "onCallHistoryObtained()");
            setVisibleLoadingHeader(false);

            // The spinner stays on only when the refresh did not start from an empty list and the
            // history is still null or empty. For example, a refresh started with 5 rows that now
            // sees 0 cached logs keeps spinning, while one started from 0 rows stops.
            if (swipeToRefresh.isRefreshing()) {
                ArrayList<CallLog> callLogsHistory = gartaBexAPI.getCallingService().getCallLogHistory();
                if (previousCountRefresh > 0 && callLogsHistory != null && callLogsHistory.size() > 0) {
                    swipeToRefresh.setRefreshing(false);
                } else if (previousCountRefresh == 0) {
                    swipeToRefresh.setRefreshing(false);
                } else if (callLogsHistory != null && callLogsHistory.size() > 0) {
                    swipeToRefresh.setRefreshing(false);
                }
            }

            if (callLogListAdapter != null && gartaBexAPI != null) {
                filterAdapterCalls();
            }

        }

        @Override
        protected void onCallHistoryFetched() {
            Logger.debug(TAG, "onCallHistoryFetched");

            // Detects the end of paging. If a scroll-triggered load is in flight and the history
            // size equals the count recorded before fetching, for example 50 before and 50 after,
            // no new page arrived and further requests stop. The in-flight flag is cleared in
            // every case.
            ArrayList<CallLog> callLogsHistory = gartaBexAPI.getCallingService().getCallLogHistory();
            Logger.debug(TAG, "onCallHistoryFetched size " + callLogsHistory.size());
            Logger.debug(TAG, "onCallHistoryFetched previousCountBeforeFetching " + previousCountBeforeFetching);
            if (isLoadingCallLogs && (callLogsHistory.size() - previousCountBeforeFetching == 0)) {
                isAllCallLogsLoaded = true;
            }
            isLoadingCallLogs = false;
        }

        @Override
        protected void onCallLogsDeleted(ArrayList<String> notDeletedCallHistoryList) {
            // Dismisses the progress dialog shown before removeCallLogs. The error dialog appears
            // only when the service reports at least one log that was not deleted.
            super.onCallLogsDeleted(notDeletedCallHistoryList);
            Logger.debug(TAG, "onCallLogsDeleted()");
            dismissDialog(TAG_DIALOG_PROGRESS);
            if (notDeletedCallHistoryList != null && notDeletedCallHistoryList.size() > 0) {
                Logger.debug(TAG, "notDeletedCallHistoryList.size(): " + notDeletedCallHistoryList.size());
                showDialog(CALL_LOG_DELETION_ERROR_DIALOG_ID);
            }
        }
    };

//================================== PermissionCallback ========================================//

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // Permission results are forwarded to the adapter, which handles the request it made.
        // Denials are ignored here.
        callLogListAdapter.onPermissionsGranted(requestCode, perms);
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {

    }


//=================================== GartaBexCustomDialogFragmentInterface ====================//

    @Override
    public void onPositiveOrNeutralClicked(final GartaBexCustomDialogFragment dialog, int dialogId) {

        // Every dialog except the number-needed one reaches this branch. It logs the pending
        // analytics event with the selected count, collects the checked call logs, runs the action
        // that matches the dialog's tag, and ends selection mode.
        if (dialogId != 111751) {
            final HashMap<String, String> analyticsEventHasMap = new HashMap<String, String>();
            analyticsEventHasMap.put("screenname", getScreenName());
            analyticsEventHasMap.put("note", Integer.toString(callLogListAdapter.getSelectedCount()));

            if (!Util.isEmpty(readOrDeleteEvent)) {
                gartaBexAPI.getNpAnalyticsManager()
                        .getNpAnalyticsWrapper()
                        .buildLogEvent(readOrDeleteEvent, analyticsEventHasMap);
            }
            // The checked array can hold false entries for rows that were toggled off, so each
            // key's value is tested. For example, {2:true, 5:false, 7:true} collects the logs at
            // positions 2 and 7.
            final SparseBooleanArray checkedItemIds = callLogListAdapter.getCheckedItemPositions();


            final ArrayList<CallLog> callLogList = new ArrayList<>();

            int length = checkedItemIds.size();

            Logger.debug(TAG, "length: " + length + ", checkedItemIds: " + checkedItemIds);

            // walk and check
            for (int i = 0; i < length; i++) {
                if (checkedItemIds.get(checkedItemIds.keyAt(i))) {
                    callLogList.add((CallLog) callLogListAdapter.getItem(checkedItemIds.keyAt(i)));
                }
            }

            // Mark-read applies to the current persona. Delete runs only when something was
            // collected and shows a progress dialog, which onCallLogsDeleted dismisses.
            if (dialog.getTag().equals(CONFIRM_MARK_AS_READ_CALL_LOG_DIALOG_ID)) {
                gartaBexAPI.getCallingService().markCallLogAsRead(callLogList,
                        gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona(),
                        true);
            } else if (dialog.getTag().equals(CONFIRM_DELETE_CALL_LOG_DIALOG_ID)) {

                if (!callLogList.isEmpty()) {
                    showDialog(TAG_DIALOG_PROGRESS);
                    gartaBexAPI.getCallingService().removeCallLogs(callLogList);
                }

            }
            // Selection mode ends only after the checked logs have been collected, because
            // finishing it triggers onDestroyActionMode, which clears the checked positions.
            if (mActionMode != null) {
                mActionMode.finish();
            }
        } else {
            // Closes the number-needed prompt and opens the screen where the user can set up a
            // number.
            dismissDialog("com.gartabex.android.NEEDS_TPTN_DIALOG");
            CustomizeNumberActivity.startActivity(getContext());
        }

        // Dismissing while allowing state loss avoids an exception if the button is handled after
        // the fragment's state has already been saved.
        dialog.dismissAllowingStateLoss();
    }

    @Override
    public void onNegativeClicked(GartaBexCustomDialogFragment dialog, int dialogId) {
        // Cancelling any of these dialogs also leaves selection mode, which clears the selection
        // through onDestroyActionMode.
        if (mActionMode != null) {
            mActionMode.finish();
        }
        dialog.dismiss();
    }

//======================= End GartaBexCustomDialogFragmentInterface ============================//


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves whether selection mode was active, then merges the adapter's own saved state into
        // the same bundle. onViewStateRestored hands that bundle back to the adapter.
        outState.putBoolean(ACTION_MODE_BUNDLE, mActionMode != null);
        if (callLogListAdapter != null) {
            outState.putAll(callLogListAdapter.onSavedInstace());
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (callLogListAdapter != null) {
            // The bundle may be null on a fresh start, and it is passed to the adapter unchanged.
            callLogListAdapter.onRestoreInstance(savedInstanceState);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A banner is requested on resume only if the fragment is currently the visible page.
        Optional.ofNullable(moPubView)
                .filter(view -> this.getUserVisibleHint())
                .ifPresent(MoPubView::loadAd);
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        // Becoming visible turns on banner auto-refresh and loads an ad. Becoming hidden turns
        // auto-refresh off so a page that is not visible does not keep refreshing ads.
        super.setUserVisibleHint(visible);
        Logger.debug(TAG, "setUserVisibleHint " + visible);
        if (visible) {
            Optional.ofNullable(moPubView)
                    .map(view -> {
                        moPubView.setAutorefreshEnabled(true);
                        return view;
                    })
                    .filter(view -> visible)
                    .ifPresent(MoPubView::loadAd);
        } else if (moPubView != null) {
            moPubView.setAutorefreshEnabled(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the listener registered in onCreate and destroys the banner if one was created.
        gartaBexAPI.getCallingService().removeCallingListener(callHandler);
        Optional.ofNullable(moPubView).ifPresent(MoPubView::destroy);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll listener is added again only by filterAdapterCalls, and only when the cached
        // history is non-empty.
        if (callLogList != null) {
            callLogList.removeOnScrollListener(onScrollChangedCallback);
        }
    }


    @Override
    protected String getScreenName() {
        // This name is sent as the "screenname" analytics parameter by this fragment's events.
        return "CallHistoryViewController";
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the calls-tab menu, whose dialer item is handled in onOptionsItemSelected.
        inflater.inflate(R.menu.calls_tab, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_dialer:
                startActivity(new Intent(getActivity(), DialerActivity.class));
                //Adding transaction animation
                getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onTabSelected() {

    }

    @Override
    public void onTabDeselected() {

    }

    /**
     * Needs an attached activity. When the cached history has entries, it replaces the scroll
     * listeners with the paging listener, swaps the data and picks the visible view. With an empty
     * cache it shows the loading state during a refresh and the empty screen otherwise. A null
     * cache changes nothing.
     */
    private void filterAdapterCalls() {
        if (getActivity() == null) {
            return;
        }
        Logger.debug(TAG, "filterAdapterCalls ALL_CALLS");

        emptyScreenBodyTextview.setText(getResources().getString(R.string.calls_empty_screen_body));
        ArrayList<CallLog> callLogsHistory = gartaBexAPI.getCallingService().getCallLogHistory();

        if (callLogsHistory != null) {
            if (callLogsHistory.size() > 0) { //If there are conversations to show

                if (callLogList != null) {
                    Logger.debug(TAG,"onCallHistoryObtained() callLogList.setOnScrollListener(onScrollChangedCallback)");
                    // Clearing before adding leaves exactly one paging listener, however many
                    // times this method runs.
                    callLogList.clearOnScrollListeners();
                    callLogList.addOnScrollListener(onScrollChangedCallback);
                }

                callLogListAdapter.swapCallLogs(callLogsHistory);
                showEmptyViewIfNeeded(callLogListAdapter, noCallsLogsView, loadingView);
            } else {
                if (swipeToRefresh.isRefreshing()) {
                    showEmptyViewIfNeeded(callLogListAdapter, noCallsLogsView, loadingView);
                } else {
                    hideCallLogListView();
                }
            }
        }

    }

    /**
     * Chooses among four states. Rows present and not refreshing shows the list. The persona has
     * logs but the adapter is empty shows the list or the loading view depending on the cache.
     * Refreshing shows the loading view. Anything else shows the empty screen. For example, 0
     * rows, hasCallLogs true and an empty cache shows the loading view.
     */
    private void showEmptyViewIfNeeded(RecyclerView.Adapter adapter, View emptyView, View loadingView) {
        Logger.debug(TAG, "showEmptyViewIfNeeded");

        boolean hasCallLogs = gartaBexAPI.getCallingService().hasCurrentPersonaHasCallLogs();

        if (adapter.getItemCount() > 0 && !swipeToRefresh.isRefreshing()) {

            // The empty-state image is cleared whenever the empty view is hidden, and
            // hideCallLogListView sets it again.
            if (emptyView != null){emptyView.setVisibility(View.GONE); emptyCallLogImageView.setImageDrawable(null);}
            if (loadingView != null){loadingView.setVisibility(View.GONE);}
            if (callLogList != null) {callLogList.setVisibility(View.VISIBLE);}

        } else if (hasCallLogs && !swipeToRefresh.isRefreshing()) {

            if (emptyView != null){emptyView.setVisibility(View.GONE); emptyCallLogImageView.setImageDrawable(null);}

            ArrayList<CallLog> callLogsHistory = gartaBexAPI.getCallingService().getCallLogHistory();

            if (callLogsHistory != null) {
                if (callLogsHistory.size() > 0) {
                    if (loadingView != null) {loadingView.setVisibility(View.GONE);}
                    if (callLogList != null) {callLogList.setVisibility(View.VISIBLE);}
                } else {
                    if (loadingView != null) {loadingView.setVisibility(View.VISIBLE);}
                    if (callLogList != null) {callLogList.setVisibility(View.GONE);}
                }
            }

        } else if (swipeToRefresh.isRefreshing()) {
            if (emptyView != null){emptyView.setVisibility(View.GONE); emptyCallLogImageView.setImageDrawable(null);}
            if (loadingView != null) {loadingView.setVisibility(View.VISIBLE);}
            if (callLogList != null) {callLogList.setVisibility(View.GONE);}

        } else {
            if (emptyView != null){emptyView.setVisibility(View.VISIBLE);}
            if (loadingView != null){loadingView.setVisibility(View.GONE);}
            if (callLogList != null) {callLogList.setVisibility(View.GONE);}
        }
    }

    /**
     * Shows the empty screen in place of the list and loading view. The image is set only while
     * the fragment is added, because getResources needs an attached fragment.
     */
    private void hideCallLogListView() {
        if (callLogList != null) {
            callLogList.setVisibility(View.GONE);
        }
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        if (noCallsLogsView != null) {
            noCallsLogsView.setVisibility(View.VISIBLE);
        }
        if (emptyCallLogImageView != null && isAdded()) {
            emptyCallLogImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_empty_calls));
        }
    }

    /**
     * These contact change hooks refresh the list so that each row is rebuilt from the current
     * cache after contact data changes.
     */
    @Override
    public void onContactsUpdated(List<Contact> updatedContactList) {
        super.onContactsUpdated(updatedContactList);
        refreshList();
    }

    @Override
    public void onContactUpdated(Contact updatedContact) {
        super.onContactUpdated(updatedContact);
        refreshList();
    }

    @Override
    public void onContactsMatchCompleted() {
        super.onContactsMatchCompleted();
        refreshList();
    }


    @Override
    public void onContactMethodUpdated(ContactMethod updatedContactMethod) {
        super.onContactMethodUpdated(updatedContactMethod);
        refreshList();
    }

    /**
     * Like filterAdapterCalls, but it leaves the scroll listener and refresh state alone and does
     * nothing before the adapter exists. An empty cache shows the empty screen.
     */
    private void refreshList() {
        ArrayList<CallLog> callLogsHistory = gartaBexAPI.getCallingService().getCallLogHistory();

        if (callLogsHistory != null) {
            if (callLogsHistory.size() > 0) { //If there are conversations to show
                if (callLogListAdapter != null) {
                    callLogListAdapter.swapCallLogs(callLogsHistory);
                    showEmptyViewIfNeeded(callLogListAdapter, noCallsLogsView, loadingView);
                }
            } else {
                hideCallLogListView();
            }
        }
    }

    /**
     * loadMoreElements
     */
    private RecyclerView.OnScrollListener onScrollChangedCallback = new RecyclerView.OnScrollListener() {
        // The paging listener requests more history as the end of the list nears, enables
        // pull-to-refresh only at the top, and toggles the floating button by scroll direction.
        public int previousVisibleItem = 0;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            Logger.debug(TAG,"visible "+  getUserVisibleHint());
            // Scrolling on a page that is not visible does not trigger paging or button changes.
            if (!getUserVisibleHint()) {
                return;
            }

            // Check if the last view is visible
            int firstVisibleItemPosition = ((LinearLayoutManager) callLogList.getLayoutManager()).findFirstVisibleItemPosition();
            final int lastItem = ((LinearLayoutManager) callLogList.getLayoutManager()).findLastCompletelyVisibleItemPosition();

            if (firstVisibleItemPosition != RecyclerView.NO_POSITION) {

                if (previousVisibleItem != firstVisibleItemPosition) {
                    previousVisibleItem = firstVisibleItemPosition;
                }
                Logger.debug(TAG,"isAllCallLogsLoaded "+  isAllCallLogsLoaded);
                Logger.debug(TAG,"isLoadingCallLogs "+  isLoadingCallLogs);
                Logger.debug(TAG,"firstVisibleItemPosition "+  firstVisibleItemPosition);
                Logger.debug(TAG,"callLogListAdapter.getItemCount() "+  callLogListAdapter.getItemCount());
                Logger.debug(TAG,"lastItem "+  lastItem);

                // Requests a page when fewer than 10 rows lie past the last completely visible
                // row. With 50 rows and lastItem 42, that is 8 rows, so a page is requested. The
                // in-flight flag blocks repeat requests until onCallHistoryFetched clears it.
                if(!isAllCallLogsLoaded && !isLoadingCallLogs && ((callLogListAdapter.getItemCount() - lastItem) < 10)) {
                    isLoadingCallLogs = true;
                    Logger.debug(TAG,"onScrollChangedCallback gartaBexAPI.getCallingService().getCallLogList()");
                    setVisibleLoadingHeader(true);
                    previousCountBeforeFetching = callLogListAdapter.getItemCount();
                    gartaBexAPI.getCallingService().getCallLogList();
                }
            }
            // Pull-to-refresh is enabled only when the first visible row is row 0. With no child
            // views yet, the last enabled value is kept.
            if (callLogList != null && callLogList.getChildCount() > 0) {
                if (firstVisibleItemPosition != 0) {
                    enableSwipeRefresh = false;
                } else {
                    enableSwipeRefresh = true;
                }
            }

            if (swipeToRefresh != null) {
                swipeToRefresh.setEnabled(enableSwipeRefresh);
            }

            // Scrolling down hides the floating button and scrolling up shows it. A zero dy leaves
            // it unchanged.
            if (dy > 0) { // check for scroll down
                parent.hideFloatingActionButton();
            } else if (dy < 0) {
                parent.showFloatingActionButton();
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The permission result is also passed to the adapter, which made the request.
        callLogListAdapter.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Shows the unblock confirmation and remembers the row's other-party contact method for
     * onPositiveClicked. The flag lets a successful unblock continue the adapter's pending call.
     */
    public void onContactMethodBlocked(int adapterPosition) {
        isBlockingDialogShown = true;
        showBlockingDialog(TAG_DIALOG_UNBLOCKING_CONFIRMATION_COMPOSE_SOLO);
        blockecContactMethod = ((CallLog) callLogListAdapter.getItem(adapterPosition)).getOtherPartyContactMethod();
    }

    @Override
    public void onPositiveClicked(BlockingCustomDialogFragment dialog, int dialogId) {
        super.onPositiveClicked(dialog, dialogId);
        // For either confirmation tag, it sends the single stored contact method to the blocking
        // service for the current persona with the final flag set to false.
        if (dialog.getTag().equalsIgnoreCase(TAG_DIALOG_UNBLOCKING_CONFIRMATION_COMPOSE_SOLO)
                || dialog.getTag().equalsIgnoreCase(TAG_DIALOG_UNBLOCKING_CONFIRMATION_COMPOSE_GROUP)) {

            List<ContactMethod> contactMethodList = new ArrayList<>(1);
            contactMethodList.add(blockecContactMethod);

            gartaBexAPI.getBlockingService().blockContactMethods(contactMethodList, gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona(), false);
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
        super.onUnblockingContactMethodSuccess();
        // Only an unblock started from this fragment resumes the adapter's call. Resetting the
        // flag keeps a later success from repeating that call.
        if (isBlockingDialogShown) {
            callLogListAdapter.makeCallAfterUnblocking();
            isBlockingDialogShown = false;
        }
    }

    @Override
    public void onBlockingContactMethodFailed(int reason, int status) {
        super.onBlockingContactMethodFailed(reason, status);
    }

    private void checkHasAdFree() {
        // Each step tolerates null, so a missing API, user service or user leaves the ad container
        // as it is. The container is hidden only for an ad-free user.
        Optional.ofNullable(gartaBexAPI)
                .map(GartaBexAPI::getUserService)
                .map(UserService::getLoggedInUser)
                .filter(EntitlementUtil::hasAdFree)
                .ifPresent(user -> adContainer.setVisibility(View.GONE));
    }

    /**
     * Resolves a theme color attribute, falling back to background_primary when the theme does not
     * define it, and recycles the TypedArray before returning.
     */
    public int getColorFromAttributes(int attrId) {
        final int attrs[] = new int[]{attrId};
        final TypedArray typedArray = getActivity().obtainStyledAttributes(attrs);
        final int color = typedArray.getColor(0, getResources().getColor(R.color.background_primary));
        typedArray.recycle();
        return color;
    }
}
