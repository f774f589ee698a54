/*
 * Shows one other party's call history for a single conversation under a profile header, with
 * actions to call, message, add or edit the contact, favorite, block and unblock. getInstance
 * stores the address and conversation id as arguments, onCreate reads them, and onCreateView loads
 * stored call logs, resolves the contact method, persona and contact, builds the header and
 * registers the calling and image listeners. The list otherUserCallLogList is shared by the
 * calling callbacks, the scroll listener and the adapter: entries are merged by call id, sorted
 * newest first and passed on through swapCallLogs. Calls pass a permission check, then a blocking
 * check, then a number check.
 */
package com.gartabex.android.fragment;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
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

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.gartabex.android.R;
import com.gartabex.android.activity.BaseActivity;
import com.gartabex.android.activity.ComposeActivity;
import com.gartabex.android.activity.ConversationActivity;
import com.gartabex.android.activity.CustomizeNumberActivity;
import com.gartabex.android.adapter.FavoritesArrayAdapter;
import com.gartabex.android.adapter.UserProfileCallLogHistoryAdapter;
import com.gartabex.android.handler.CallingServiceHandler;
import com.gartabex.android.util.NPLinksUtil;
import com.gartabex.android.util.PermissionsUtil;
import com.gartabex.android.util.TextUtil;
import com.gartabex.android.util.TptnUtil;
import com.gartabex.android.util.UIUtils;
import com.gartabex.data.CallLog;
import com.gartabex.data.Contact;
import com.gartabex.data.ContactMethod;
import com.gartabex.data.Conversation;
import com.gartabex.data.MessageContent;
import com.gartabex.data.Persona;
import com.gartabex.data.Tptn;
import com.gartabex.data.impl.ImageUpload;
import com.gartabex.handler.BaseCallingServiceHandler;
import com.gartabex.multimedia.ImageLoaderListener;
import com.gartabex.util.JidUtil;
import com.gartabex.util.Logger;
import com.gartabex.util.PhoneUtils;
import com.gartabex.util.RegexUtils;
import com.gartabex.voice.CallingService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class UserCallHistoryFragment extends BaseBlockingFragment implements View.OnClickListener, EasyPermissions.PermissionCallbacks {

    public static final String FRAGMENT_TAG = "UserCallHistoryFragment";
    private static final String TAG = "UserCallHistoryFragment";
    /**
     * Argument keys written by getInstance and read back in onCreate; both sides must use the same
     * keys or the fragment starts with a null address and conversation id.
     */
    private static final String KEY_OTHER_PARTY_ADDRESS = "otherPartyAddress";
    private static final String KEY_CONVERSATION_ID = "conversationId";

    /**
     * Tag set on avatarImageView after a successful avatar load, so that a failure reported
     * afterwards does not replace the loaded image with the default one.
     */
    private final String LOADED_AVATAR = "avatar_loaded";

    private RecyclerView callLogList;
    private ImageView callButton;
    private ImageView composeButton;
    private ImageView avatarImageView;
    private Drawable avatarDrawable;
    private LinearLayout contactCallOptions;
    private ImageView gartabexBadge;
    private TextView phoneNumberTextView;
    private TextView contactMethodSubtitleTextView;
    private View gartaBexContactView;
    private TextView gartaBexOnAppTextView;
    private LinearLayout blockedLinearLayout;
    private TextView blockedTextView;

    /**
     * Resolved in getContactData from otherPartyAddress; most of the header and menu code reads
     * it, which is why onCreateView calls getContactData before loadScreen, refreshBlockedStatus
     * and setAvatar.
     */
    private ContactMethod otherPartyContactMethod;
    private Contact otherPartyContact;
    private Persona otherPartyPersona;
    private Tptn otherPartyTptn;
    private MenuItem addContactMenuItem;
    private MenuItem editContactMenuItem;
    private MenuItem favoriteMenuItem;

    private UserProfileCallLogHistoryAdapter callLogListAdapter;
    private View profileView;
    private String phoneNumberForProfile;
    /**
     * Call logs shown for this conversation; replaced in onCreateView by the database result,
     * grown by the calling callbacks and cleared in onDestroy. The callbacks keep entries unique
     * by call id through findCallLogByCallId.
     */
    private ArrayList<CallLog> otherUserCallLogList = new ArrayList<CallLog>();
    /**
     * Size of otherUserCallLogList after the previous history merge; if a merge adds nothing (for
     * example 12 before and 12 after), isAllCallLogsLoaded is set and the scroll listener stops
     * asking for more.
     */
    private int previousCount = 0;
    /**
     * Set by the scroll listener when it requests more logs and cleared in onCallHistoryObtained;
     * while it is set the listener issues no further request.
     */
    private boolean isLoadingCallLogs = false;
    private boolean isAllCallLogsLoaded = false;
    /**
     * Monitor held while findCallLogByCallId walks otherUserCallLogList.
     */
    private final Object otherUserHistoryLock = new Object();
    private String otherPartyAddress;
    private String conversationId;

    /**
     * URL list last handed to the image loader; loadAvatarIntoImageView compares against it to
     * skip reloading the same avatar.
     */
    private List<String> avatarUrls = new ArrayList<>();


    private boolean isRestrictedPhoneNumber = false;

    /**
     * Request code passed to EasyPermissions.requestPermissions when the calling permissions are
     * missing.
     */
    private final int PERMISSION_REQUEST = 1337;
    /**
     * Created only when calling permissions are missing, built with the pending call's address,
     * type and display name; while it is null, permission results are not forwarded to
     * EasyPermissions.
     */
    private PermissionsUtil.CallingPermissionCallback callingPermissionsCallback = null;
    /**
     * Set when the user confirms unblocking from the call path, so
     * onUnblockingContactMethodSuccess places the call and then clears it.
     */
    private boolean isUnblockForCalling = false;

    /**
     * Registered in setListeners and removed in onDestroy; receives history and per-conversation
     * updates from the calling service and merges the entries for this conversation into
     * otherUserCallLogList.
     */
    private BaseCallingServiceHandler callHandler = new CallingServiceHandler() {
        @Override
        protected void onCallHistoryObtained() {
            super.onCallHistoryObtained();
            Logger.debug(TAG, "onCallHistoryUpdated().");

            // Acts only once the adapter exists and the API is available, and only when the
            // service's history is non-empty; otherwise the paging flags are left as they were.
            if (callLogListAdapter != null && gartaBexAPI != null) {
                if (gartaBexAPI.getCallingService().getCallLogHistory() != null &&
                        gartaBexAPI.getCallingService().getCallLogHistory().size() > 0) {
                    if (callLogList != null) {
                        Logger.debug(TAG, "callLogList.setOnScrollListener(onScrollChangedCallback)");

                        // The scroll listener is attached only after some history has arrived, so
                        // paging through older logs can begin only after the first result.
                        callLogList.setOnScrollListener(onScrollChangedCallback);
                    }
                    for (CallLog callLog : gartaBexAPI.getCallingService().getCallLogHistory()) {
                        // Filters the service-wide history down to this conversation and skips
                        // call ids already present, so repeated results do not produce duplicate
                        // rows.
                        if (callLog.getConversationId().equals(conversationId)) {
                            CallLog otherUserCallLog = findCallLogByCallId(callLog.getCallId());
                            if (otherUserCallLog == null) {
                                Logger.debug(TAG, "onCallHistoryObtained() callLog with conversation id: " + conversationId + ", and call log with call id: " + callLog.getCallId() + " added to the list");

                                otherUserCallLogList.add(callLog);
                            } else {
                                Logger.debug(TAG, "onCallHistoryObtained() callLog with conversation id: " + conversationId + ", and call log with call id: " + callLog.getCallId() + " already exists in the list.");
                            }
                        }
                    }
                    // Sorting before swapCallLogs keeps the adapter ordered newest first even
                    // though new entries were appended at the end.
                    sortCallLogList();

                    callLogListAdapter.swapCallLogs(otherUserCallLogList);

                    isLoadingCallLogs = false;

                    if (otherUserCallLogList != null) {
                        // Number of entries this merge added; zero means the service had nothing
                        // new for this conversation, which ends paging.
                        int newCount = otherUserCallLogList.size() - previousCount;

                        if (newCount == 0) {
                            Logger.debug(TAG, "isAllCallLogsLoaded = true");

                            isAllCallLogsLoaded = true;
                        }

                        previousCount = otherUserCallLogList.size();
                    }
                }
            }
        }

        @Override
        protected void onCallLogsUpdated(String conversationId) {
            super.onCallLogsUpdated(conversationId);

            // Only updates for this conversation are applied, with the ids compared ignoring case;
            // an empty id is ignored.
            if (conversationId.length() > 0 &&
                    UserCallHistoryFragment.this.conversationId.equalsIgnoreCase(conversationId)) {
                Logger.debug(TAG, "onCallLogsUpdated(String convoId), conversationId: " + conversationId);

                // Rereads the conversation's logs from the database and merges them by call id as
                // onCallHistoryObtained does, but leaves isLoadingCallLogs, isAllCallLogsLoaded
                // and previousCount untouched.
                ArrayList<CallLog> otherUserCallLogsList = gartaBexAPI.getCallingService().getCallLogsByConversationIdFromDatabase(conversationId);
                if (otherUserCallLogsList != null && otherUserCallLogsList.size() > 0) {
                    for (CallLog callLog : otherUserCallLogsList) {
                        CallLog otherUserCallLog = findCallLogByCallId(callLog.getCallId());
                        if (otherUserCallLog == null) {
                            Logger.debug(TAG, "onCallLogsUpdated() callLog == null callLog with conversation id: " + conversationId + ", and call log with call id: " + callLog.getCallId() + " added to the list");

                            otherUserCallLogList.add(callLog);
                        } else {
                            Logger.debug(TAG, "onCallLogsUpdated() callLog != null callLog with conversation id: " + conversationId + ", and call log with call id: " + otherUserCallLog.getCallId() + " already exists in the list.");
                        }
                    }
                    sortCallLogList();

                    callLogListAdapter.swapCallLogs(otherUserCallLogList);
                }
            }
        }
    };

    /**
     * Linear search by call id; returns the first matching entry, or null when none matches or the
     * list is null or empty. Null entries are skipped.
     */
    private CallLog findCallLogByCallId(String callId) {
        CallLog otherUserCallLog = null;

        synchronized (otherUserHistoryLock) {
            if (otherUserCallLogList != null) {
                for (CallLog callLog : otherUserCallLogList) {
                    if (callLog != null) {
                        if (callLog.getCallId().equals(callId)) {
                            otherUserCallLog = callLog;

                            break;
                        }
                    }
                }
            }
        }

        return otherUserCallLog;
    }

    /**
     * Pages in older call logs while scrolling by asking the calling service for more logs of this
     * conversation; merged results arrive through callHandler.
     */
    private RecyclerView.OnScrollListener onScrollChangedCallback = new RecyclerView.OnScrollListener() {
        public int previousVisibleItem = 0;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            int firstVisibleItem = ((LinearLayoutManager) callLogList.getLayoutManager()).findFirstVisibleItemPosition();
            int lastVisibleItem = ((LinearLayoutManager) callLogList.getLayoutManager()).findLastVisibleItemPosition();

            // Returns early, before any loading, when the last visible position equals the item
            // count and the fragment is attached.
            if (callLogListAdapter.getItemCount() > 0 && firstVisibleItem != RecyclerView.NO_POSITION
                    && lastVisibleItem == callLogListAdapter.getItemCount() && getActivity() != null) {
                return;
            }

            if (firstVisibleItem != RecyclerView.NO_POSITION) {
                if (previousVisibleItem != firstVisibleItem) {
                    previousVisibleItem = firstVisibleItem;
                }

                // Loads more only while paging is neither finished nor in progress. With 10 items,
                // first visible 0 and last visible 4, the test 0 + 10 > 6 and 4 <= 5 passes and a
                // request is made; with last visible 7 it does not.
                if (!isAllCallLogsLoaded && !isLoadingCallLogs) {
                    // load more ahead
                    if ((firstVisibleItem + callLogListAdapter.getItemCount()) > 6 && lastVisibleItem <= 5) {
                        isLoadingCallLogs = true;

                        Logger.debug(TAG, "gartaBexAPI.getCallingService().getCallLogsByConversationId(conversationId), conversation Id: " + conversationId);

                        // The current list is passed along with the conversation id;
                        // isLoadingCallLogs stays set until onCallHistoryObtained clears it.
                        gartaBexAPI.getCallingService().getCallLogsByConversationId(conversationId, otherUserCallLogList);
                    }
                }
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int changeState) {
        }
    };

    /**
     * Initializes and returns this fragment instance.
     * @return the newly created instance of this fragment
     */
    public static Fragment getInstance(String otherPartyAddress, String conversationId) {
        // Fragment arguments are kept by the framework across re-creation, so the address and
        // conversation id are read back from them in onCreate rather than passed through a
        // constructor.
        Fragment fragment = new UserCallHistoryFragment();
        Bundle args = new Bundle();
        args.putString(KEY_OTHER_PARTY_ADDRESS, otherPartyAddress);
        args.putString(KEY_CONVERSATION_ID, conversationId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When isUserMissing is true the arguments are not read, leaving otherPartyAddress and
        // conversationId null.
        if (isUserMissing()) {
            return;
        }
        otherPartyAddress = getArguments().getString(KEY_OTHER_PARTY_ADDRESS);
        conversationId = getArguments().getString(KEY_CONVERSATION_ID);
        Logger.debug(TAG, "otherPartyAddress received: " + otherPartyAddress + ", conversationId: " + conversationId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug(TAG, "onCreateView");

        profileView = inflater.inflate(R.layout.fragment_profile_call_history_layout, container, false);

        // Returns the bare inflated layout when no user is present, before any view lookup,
        // adapter creation or listener registration.
        if (isUserMissing()) {
            return profileView;
        }

        callLogList = (RecyclerView) profileView.findViewById(R.id.list);
        callLogListAdapter = new UserProfileCallLogHistoryAdapter(getActivity(), gartaBexAPI);

        callLogList.setLayoutManager(new LinearLayoutManager(getActivity()));

        callButton = (ImageView) profileView.findViewById(R.id.call_imageButton);
        composeButton = (ImageView) profileView.findViewById(R.id.compose_imageButton);
        phoneNumberTextView = (TextView) profileView.findViewById(R.id.call_number);

        contactMethodSubtitleTextView = (TextView) profileView.findViewById(R.id.contact_method_subtitle_textView);
        gartaBexContactView = profileView.findViewById(R.id.gartabex_contact_view);
        gartaBexOnAppTextView = (TextView) profileView.findViewById(R.id.gartabex_on_app_textview);
        contactCallOptions = (LinearLayout) profileView.findViewById(R.id.contact_option_linearLayout);

        // Registered here so avatar results reported by the image loader update avatarImageView
        // through imageLoaderListener.
        gartaBexAPI.getImageLoaderService().addListener(imageLoaderListener);

        blockedLinearLayout = (LinearLayout) profileView.findViewById(R.id.blocking_linearLayout);
        blockedTextView = (TextView) profileView.findViewById(R.id.blocked_textView);

        // Starts from the logs already stored for this conversation; a null result is replaced
        // with an empty list so later merges can append to it.
        otherUserCallLogList = gartaBexAPI.getCallingService().getCallLogsByConversationIdFromDatabase(conversationId);
        if (otherUserCallLogList == null) {
            otherUserCallLogList = new ArrayList<CallLog>();
        }
        if (otherUserCallLogList != null && otherUserCallLogList.size() > 0) {
            sortCallLogList();

            callLogListAdapter.swapCallLogs(otherUserCallLogList);
        }

        callLogList.setAdapter(callLogListAdapter);

        // Order matters: listeners are set, then getContactData resolves otherPartyContactMethod,
        // which loadScreen, refreshBlockedStatus and setAvatar all read.
        setListeners();

        getContactData();

        loadScreen();

        refreshBlockedStatus();

        // Avatar source prefers the persona, then the contact; with neither, setAvatar shows the
        // default image for non-JID methods and changes nothing for JID methods.
        if (otherPartyPersona != null) {
            setAvatar(profileView, otherPartyPersona);
        } else if (otherPartyContact != null) {
            setAvatar(profileView, otherPartyContact);
        } else {
            setAvatar(profileView, null);
        }
        return profileView;
    }

    private void refreshBlockedStatus() {
        // Shows the banner with the party's display string followed by a space and the blocked
        // text, or hides it when the contact method is not blocked.
        boolean isBlocked = gartaBexAPI.getBlockingService().isContactMethodBlocked(otherPartyContactMethod);

        if (isBlocked) {
            blockedLinearLayout.setVisibility(View.VISIBLE);
            String blockedAlertMessage = otherPartyContactMethod.getDisplayString();
            blockedAlertMessage = blockedAlertMessage.concat(" ".concat(getString(R.string.contact_method_is_blocked)));
            blockedTextView.setText(blockedAlertMessage);
        } else {
            blockedLinearLayout.setVisibility(View.GONE);
        }
    }

    private void getContactData() {
        if (otherPartyAddress != null) {
            // Looks the contact method up by address and copies its persona and contact when
            // present; a null persona or contact leaves any earlier value in place.
            otherPartyContactMethod = gartaBexAPI.getContactsService().getContactMethodByJid(otherPartyAddress);
            if (otherPartyContactMethod != null && otherPartyContactMethod.getPersona() != null) {
                otherPartyPersona = otherPartyContactMethod.getPersona();
            }
            if (otherPartyContactMethod != null && otherPartyContactMethod.getContact() != null) {
                otherPartyContact = otherPartyContactMethod.getContact();
            }
        }
    }

    private void loadScreen() {
        // Known contact methods get the full header; otherwise, if the address (or the user part
        // of a JID) is a restricted number, a restricted-caller header is shown and the contact
        // options layout is hidden. When neither holds, the screen is left as it is.
        if (otherPartyContactMethod != null && otherPartyContactMethod.getContactMethodType() != null && getActivity() != null) {
            setActionBar((AppCompatActivity)getActivity(), null, null);
            setPhoneNumberTextView();
            setCallSourceTextView();
            // Rebuilds the options menu so onCreateOptionsMenu sees the freshly resolved contact,
            // persona and method.
            getActivity().supportInvalidateOptionsMenu();
        } else if (RegexUtils.isRestrictedPhoneNumber(JidUtil.isJid(otherPartyAddress) ? JidUtil.verifyAndSplitJid(otherPartyAddress)[0] : otherPartyAddress)) {
            setActionBar((AppCompatActivity)getActivity(), getResources().getString(R.string.restricted_caller));
            setRestrictedPhoneNumberTextView();
            setRestrictedCallSourceTextView();
            getActivity().supportInvalidateOptionsMenu();

            contactCallOptions.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (otherUserCallLogList != null) {
            // Clears the shared list and unregisters callHandler so the calling service stops
            // delivering history into this fragment.
            otherUserCallLogList.clear();
        }

        gartaBexAPI.getCallingService().removeCallingListener(callHandler);

        // Puts back the contacts-update delay of 300000 that onOptionsItemSelected sets to 0
        // before opening the contact editor.
        gartaBexAPI.getContactsService().setDelayBetweenContactsUpdate(300000f);
    }

    private void setListeners() {
        callButton.setOnClickListener(this);

        composeButton.setOnClickListener(this);

        gartaBexAPI.getCallingService().addCallingListener(callHandler);
    }

    protected void setActionBar(AppCompatActivity activity, Persona persona, String numberFormatted) {
        // Enables this fragment's options menu and installs a custom action bar view whose back
        // control calls onBackPressed on the activity.
        setHasOptionsMenu(true);
        ((BaseActivity)activity).setHomeButtonVisibility(true, true);

        ActionBar actionBar = activity.getSupportActionBar();
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT);

        View customActionBar = getActivity().getLayoutInflater().inflate(R.layout.actionbar_custom, null);

        actionBar.setCustomView(customActionBar, layoutParams);
        actionBar.setDisplayShowCustomEnabled(true);

        TextView actionbarTitleTextView = (TextView)customActionBar.findViewById(R.id.actionbar_title);

        // Title rules: for a JID method the contact's name is used, else the persona's; a null,
        // empty or already-unknown name shows the unknown-contact text. For phone methods without
        // a contact the formatted address is shown. A JID method with neither contact nor persona
        // keeps the inflated title.
        if (otherPartyContactMethod.getContactMethodType() == ContactMethod.ContactMethodType.JID) {
            if (otherPartyContact != null) {
                if (otherPartyContact.getDisplayString() == null || otherPartyContact.getDisplayString().length() == 0 ||
                        otherPartyContact.getDisplayString().equalsIgnoreCase(getActivity().getString(R.string.unknown_contact))) {
                    actionbarTitleTextView.setText(getActivity().getString(R.string.unknown_contact));
                } else {
                    actionbarTitleTextView.setText(otherPartyContact.getDisplayString());
                }
            } else if (otherPartyPersona != null) {
                if (otherPartyPersona.getDisplayString() == null || otherPartyPersona.getDisplayString().length() == 0 ||
                        otherPartyPersona.getDisplayString().equalsIgnoreCase(getActivity().getString(R.string.unknown_contact))) {
                    actionbarTitleTextView.setText(getActivity().getString(R.string.unknown_contact));
                } else {
                    actionbarTitleTextView.setText(otherPartyPersona.getDisplayString());
                }
            }
        } else {
            if (otherPartyContact != null) {
                if (otherPartyContact.getDisplayString() == null || otherPartyContact.getDisplayString().length() == 0 ||
                        otherPartyContact.getDisplayString().equalsIgnoreCase(getActivity().getString(R.string.unknown_contact))) {
                    actionbarTitleTextView.setText(getActivity().getString(R.string.unknown_contact));
                } else {
                    actionbarTitleTextView.setText(otherPartyContact.getDisplayString());
                }
            } else {
                actionbarTitleTextView.setText(PhoneUtils.formatPhoneNumber(otherPartyContactMethod.getAddress()));
            }
        }

        actionBar.setCustomView(customActionBar, layoutParams);

        customActionBar.findViewById(R.id.action_bar_extended_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        actionBar.setDisplayShowCustomEnabled(true);
    }

    /**
     * Variant used for restricted callers: shows the given title text without consulting
     * otherPartyContactMethod, which may be unresolved in that case.
     */
    private void setActionBar(AppCompatActivity activity, String actionTitle) {
        setHasOptionsMenu(true);
        ((BaseActivity)activity).setHomeButtonVisibility(true, true);

        ActionBar actionBar = activity.getSupportActionBar();
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT);

        View customActionBar = getActivity().getLayoutInflater().inflate(R.layout.actionbar_custom, null);

        actionBar.setCustomView(customActionBar, layoutParams);
        actionBar.setDisplayShowCustomEnabled(true);

        TextView actionbarTitleTextView = (TextView) customActionBar.findViewById(R.id.actionbar_title);
        actionbarTitleTextView.setText(actionTitle);

        customActionBar.findViewById(R.id.action_bar_extended_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.debug(TAG, "onBackPressed " + getActivity());
                getActivity().onBackPressed();
            }
        });

        actionBar.setCustomView(customActionBar, layoutParams);
        actionBar.setDisplayShowCustomEnabled(true);
    }

    /**
     * Sorts in place, newest first: the comparator swaps its arguments, so for timestamps 100 and
     * 200, compare(lhs 100, rhs 200) calls compareLongValues(200, 100), gets 1 and places 200
     * before 100.
     */
    private void sortCallLogList() {
        Collections.sort(otherUserCallLogList, new Comparator<CallLog>() {
            @Override
            public int compare(CallLog lhs, CallLog rhs) {
                return compareLongValues(rhs.getCallTimeStamp(), lhs.getCallTimeStamp());
            }
        });
    }

    /**
     * Three-way comparison of two longs returning -1, 0 or 1 without subtraction, so extreme
     * values cannot overflow into a wrong sign.
     */
    private int compareLongValues(long x, long y) {
        return (x < y) ? -1 : ((x == y) ? 0 : 1);
    }

    /**
     * Appends every entry of the service-wide history whose conversation id equals conversationId,
     * without the call-id duplicate check used by the callbacks.
     */
    private void getCallLogsByConversationIdFromMainCallLogList() {
        ArrayList<CallLog> mainCallLogList = gartaBexAPI.getCallingService().getCallLogHistory();
        if (mainCallLogList != null && mainCallLogList.size() > 0) {
            for (CallLog callLog : mainCallLogList) {
                if (callLog.getConversationId().equals(conversationId)) {
                    otherUserCallLogList.add(callLog);
                }
            }
        }
    }

    private void setPhoneNumberTextView() {
        // JID parties show the app-user view instead of a number; phone parties show the formatted
        // address; if the address is null but otherPartyAddress is restricted, the
        // restricted-caller text is shown instead.
        if (otherPartyContactMethod.getContactMethodType() == ContactMethod.ContactMethodType.JID) {
            gartaBexContactView.setVisibility(View.VISIBLE);
            phoneNumberTextView.setVisibility(View.GONE);
        } else if (otherPartyContactMethod.getAddress() != null) {
            // phone number
            Logger.debug(TAG, "otherPartyContactMethod.getAddress(): " + otherPartyContactMethod.getAddress());

            gartaBexContactView.setVisibility(View.GONE);

            phoneNumberTextView.setVisibility(View.VISIBLE);
            phoneNumberTextView.setText(PhoneUtils.formatPhoneNumber(otherPartyContactMethod.getAddress()));
        } else if (RegexUtils.isRestrictedPhoneNumber(otherPartyAddress)) {
            phoneNumberTextView.setVisibility(View.VISIBLE);
            gartaBexContactView.setVisibility(View.GONE);

            phoneNumberTextView.setText(getResources().getString(R.string.restricted_caller));
        }
    }

    private void setRestrictedPhoneNumberTextView() {
        // phone number
        gartaBexContactView.setVisibility(View.GONE);

        phoneNumberTextView.setVisibility(View.VISIBLE);
        phoneNumberTextView.setText(getResources().getString(R.string.restricted_caller));
    }

    private void setCallSourceTextView() {
        if (otherPartyContactMethod.getContactMethodType() == ContactMethod.ContactMethodType.JID) {
            gartaBexOnAppTextView.setVisibility(View.VISIBLE);
            contactMethodSubtitleTextView.setVisibility(View.GONE);
        } else {
            gartaBexOnAppTextView.setVisibility(View.GONE);
            contactMethodSubtitleTextView.setVisibility(View.VISIBLE);

            if (otherPartyContact != null) {
                contactMethodSubtitleTextView.setText(TextUtil.getContactMethodLabel(otherPartyContactMethod, getActivity()) );
            } else {
                // Without a saved contact the subtitle shows the number's country: the E.164 form
                // is parsed with no default region, its region code is taken, and the code is
                // mapped to a name through the paired country_codes and country_names arrays. An
                // invalid number leaves the subtitle empty.
                PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();

                String regionCode = "";
                String countryName = "";

                if (PhoneUtils.isValidPhoneNumber(otherPartyContactMethod.getAddress())) {
                    try {
                        Phonenumber.PhoneNumber number = phoneNumberUtil.parse(PhoneUtils.getPhoneNumberE164(otherPartyContactMethod.getAddress()), null);
                        regionCode = phoneNumberUtil.getRegionCodeForNumber(number);

                    } catch (NumberParseException e) {
                        // A parse failure is only printed; regionCode stays empty and is still
                        // passed to the country lookup.
                        e.printStackTrace();
                    }

                    countryName = PhoneUtils.getCountryNameForRegionCode(getResources().getStringArray(R.array.country_codes), getResources().getStringArray( R.array.country_names), regionCode);
                }

                contactMethodSubtitleTextView.setText(countryName);
            }
        }
    }

    private void setRestrictedCallSourceTextView() {
        gartaBexOnAppTextView.setVisibility(View.GONE);
        contactMethodSubtitleTextView.setVisibility(View.VISIBLE);

        contactMethodSubtitleTextView.setText(TextUtil.getContactMethodLabel(otherPartyContactMethod, getActivity()));
    }

    /**
     * Sets the avatar for the given persona, or the default profile image when no persona is given.
     * @param fragmentLayout layout of the fragment
     * @param persona the given persona
     */
    protected void setAvatar(View fragmentLayout, Persona persona) {
        if (getActivity() == null) {
            return;
        }
        // The image views are looked up on each call, so they always come from the layout passed
        // in.
        avatarImageView = (ImageView) fragmentLayout.findViewById(R.id.avatar_imageView);
        gartabexBadge = (ImageView) fragmentLayout.findViewById(R.id.gartabex_profile_badge);

        // For JID parties the presence badge and avatar are set only when a persona is given and
        // the method is not blocked; otherwise nothing here changes. For other methods the badge
        // is hidden and the persona's avatar, or the default image, is shown.
        if (otherPartyContactMethod != null && otherPartyContactMethod.getContactMethodType() == ContactMethod.ContactMethodType.JID) {
            if (persona != null) {
                if (!gartaBexAPI.getBlockingService().isContactMethodBlocked(otherPartyContactMethod)) {

                    gartabexBadge.setVisibility(View.VISIBLE);
                    // Badge drawables come from theme attributes, falling back to the built-in
                    // online and offline drawables when the theme does not define them; both typed
                    // arrays are recycled once the resource ids are read.
                    int[] attrsOfflineNotBigBadge = new int[]{R.attr.npOfflineBig,};
                    int[] attrsOnlineNotBigBadge = new int[]{R.attr.npOnlineBig,};
                    TypedArray typedArrayOfflineNotBigBadge = getActivity().obtainStyledAttributes(attrsOfflineNotBigBadge);
                    TypedArray typedArrayOnlineNotBigBadge = getActivity().obtainStyledAttributes(attrsOnlineNotBigBadge);

                    int offlineResourceNotBigBadgeId = typedArrayOfflineNotBigBadge.getResourceId(0, R.drawable.ic_np_offline);
                    int onlineResourceNotId = typedArrayOnlineNotBigBadge.getResourceId(0, R.drawable.ic_np_online);
                    Drawable presenceBadgeDrawable = gartaBexAPI.getContactsService().isPersonaOnline(persona) ? getResources().getDrawable(onlineResourceNotId) : getResources().getDrawable(offlineResourceNotBigBadgeId);

                    gartabexBadge.setImageDrawable(presenceBadgeDrawable);

                    loadAvatarIntoImageView(persona);

                    typedArrayOfflineNotBigBadge.recycle();
                    typedArrayOnlineNotBigBadge.recycle();
                }
            }
        } else {
            gartabexBadge.setVisibility(View.GONE);

            if (persona != null) {
                loadAvatarIntoImageView(persona);
            } else {
                // if all fails, just use the default profile.
                try {
                    // If decoding the default image runs out of memory, a plain gray color
                    // drawable is shown instead.
                    avatarDrawable = getResources().getDrawable(R.drawable.ic_default_profile);
                } catch (OutOfMemoryError exception) {
                    avatarDrawable = new ColorDrawable(getResources().getColor(R.color.user_profile_btn_gray_stroke));
                }

                avatarImageView.setImageDrawable(avatarDrawable);
            }
        }
    }

    /**
     * Loads the given contact's avatar into the avatar image view.
     * @param persona given persona
     */
    private void loadAvatarIntoImageView(Persona persona) {
        // Skips work when the view already has a drawable and the URL list equals the last one
        // requested, so repeated calls with the same persona do not reload the avatar.
        if (persona != null) {
            List<String> urlsToLoad = UIUtils.getAvatarUrls(persona);

            if (urlsToLoad != null) {
                // The current drawable, or the default image when the view is empty, becomes the
                // placeholder shown at once and handed to the image loader.
                Drawable avatarDrawable = avatarImageView.getDrawable();

                if (avatarDrawable == null || !avatarUrls.equals(urlsToLoad)) {
                    avatarUrls = urlsToLoad;

                    if (avatarDrawable == null) {
                        try {
                            avatarDrawable = getResources().getDrawable(R.drawable.ic_default_profile);
                        } catch (OutOfMemoryError exception) {
                            avatarDrawable = new ColorDrawable(getResources().getColor(R.color.user_profile_btn_gray_stroke));
                        }

                    }

                    avatarImageView.setImageDrawable(avatarDrawable);

                    Logger.debug(TAG, "loadAvatarIntoImageView avatarUrls: " + avatarUrls);

                    // Blocked parties keep the placeholder; the remote avatar is requested only
                    // when the contact method is not blocked, sized to profile_avatar_size in both
                    // dimensions.
                    if (!gartaBexAPI.getBlockingService().isContactMethodBlocked(otherPartyContactMethod)) {
                        gartaBexAPI.getImageLoaderService().getAvatar(avatarUrls, avatarDrawable, avatarImageView,
                                false, true, (int) getResources().getDimension(R.dimen.profile_avatar_size),
                                (int) getResources().getDimension(R.dimen.profile_avatar_size));
                    }
                }
            }
        }
    }

    /**
     * Listener for avatar loading results.
     */
    ImageLoaderListener imageLoaderListener = new ImageLoaderListener() {

        // Marks the view as loaded so that a failure reported afterwards leaves the avatar in
        // place.
        @Override
        public void onGetAvatarSuccess(Object object) {
            Logger.debug(TAG, "onGetAvatarSuccess");

            avatarImageView.setTag(LOADED_AVATAR);
        }

        @Override
        public void onGetAvatarFailed(int errorCode, Object object) {
            // Falls back to the default image only when no avatar has been marked as loaded; on
            // out-of-memory a gray color is used instead.
            if (avatarImageView != null && (avatarImageView.getTag() == null || !avatarImageView.getTag().equals(LOADED_AVATAR))) {
                try {
                    avatarImageView.setImageResource(R.drawable.ic_default_profile);
                } catch (OutOfMemoryError exception) {
                    avatarImageView.setImageDrawable(new ColorDrawable(avatarImageView.getResources().getColor(R.color.user_profile_btn_gray_stroke)));
                }
            }
        }

        // The remaining callbacks have empty bodies; only avatar success and failure affect this
        // screen.
        @Override
        public void onGetAvatarBitmapSuccess(Object bitmap, Object object) {

        }

        @Override
        public void onGetAvatarBitmapFailed(int errorCode, Object object) {

        }

        @Override
        public void onGetImageSuccess(Object object) {

        }

        @Override
        public void onGetImageFailed(int errorCode, Object object) {

        }

        @Override
        public void onGetImageFromMessageSuccess(MessageContent message) {

        }

        @Override
        public void onGetImageFromMessageFailed(int errorCode, MessageContent message) {

        }

        @Override
        public void onGetImageBitmapFromMessageSuccess(Object object, MessageContent message) {

        }

        @Override
        public void onGetImageBitmapFromMessageFailed(int errorCode, MessageContent message) {

        }

        @Override
        public void onUploadImageSuccess(ImageUpload upload, Object object) {

        }

        @Override
        public void onUploadImageFailed(int errorCode, Object object) {

        }

        @Override
        public void onGetGifFromMessageSuccess(MessageContent message) {

        }

        @Override
        public void onGetGifFromMessageFailed(int errorCode, MessageContent message) {

        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Restricted numbers get no menu at all; the check uses the user part of a JID address or
        // the address itself.
        String otherPartyParsedAddress = JidUtil.isJid(otherPartyAddress) ? JidUtil.verifyAndSplitJid(otherPartyAddress)[0] : otherPartyAddress;
        if (!RegexUtils.isRestrictedPhoneNumber(otherPartyParsedAddress)) {
            inflater.inflate(R.menu.user_call_history, menu);

            addContactMenuItem = menu.findItem(R.id.menu_add_contacts);
            editContactMenuItem = menu.findItem(R.id.menu_edit);
            favoriteMenuItem = menu.findItem(R.id.menu_profile_favorite);

            // Add is offered only without a saved contact, edit only with one.
            if (otherPartyContact != null) {
                addContactMenuItem.setVisible(false);
                editContactMenuItem.setVisible(true);
            } else {
                addContactMenuItem.setVisible(true);
                editContactMenuItem.setVisible(false);
            }

            // The favorite item is hidden when isContactMethodFavorite returns true, which also
            // covers methods that are neither JID nor phone, such as email.
            if (otherPartyContactMethod != null) {
                if (isContactMethodFavorite()) {
                    favoriteMenuItem.setVisible(false);
                }
            }


            MenuItem blockMenuItem = menu.findItem(R.id.menu_block);
            MenuItem unBlockMenuItem = menu.findItem(R.id.menu_unblock);

            // Block and unblock are both hidden for an empty or non-JID address and when
            // getJidType returns 0; otherwise exactly one of them is shown according to the
            // current blocked state.
            String otherPartyJid = JidUtil.getJid(otherPartyContactMethod);
            if (!TextUtils.isEmpty(otherPartyJid) && JidUtil.isJid(otherPartyJid)) {
                if (JidUtil.getJidType(otherPartyJid) == 0) {
                    blockMenuItem.setVisible(false);
                    unBlockMenuItem.setVisible(false);
                } else {
                    boolean isBlocked = gartaBexAPI.getBlockingService().isContactMethodBlocked(otherPartyAddress);
                    Logger.debug(TAG, "onCreateOptionsMenu isBlocked " + isBlocked);

                    if (isBlocked) {
                        blockMenuItem.setVisible(false);
                        unBlockMenuItem.setVisible(true);
                    } else {
                        blockMenuItem.setVisible(true);
                        unBlockMenuItem.setVisible(false);
                    }
                }
            } else {
                blockMenuItem.setVisible(false);
                unBlockMenuItem.setVisible(false);
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Favorite requires a saved contact; the persona's methods are offered in preference to
        // the contact's, and without a contact a toast asks the user to save first.
        if (item.getItemId() == R.id.menu_profile_favorite && otherPartyContactMethod != null) {
            if (otherPartyContactMethod.getContact() != null) {
                if (otherPartyContactMethod.getPersona() != null) {
                    showContactMethodSelector(otherPartyContactMethod.getPersona());
                } else {
                    showContactMethodSelector(otherPartyContactMethod.getContact());
                }
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.save_persona_contact), Toast.LENGTH_SHORT).show();
            }
        }

        if (item.getItemId() == R.id.menu_add_contacts) {
            // Opens the system insert-contact screen prefilled from the persona (its name, a
            // profile link in the notes, and its phone methods as mobile numbers) or, without a
            // persona, from a phone contact method's address.
            Intent intent = new Intent(Intent.ACTION_INSERT);
            intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);

            if (otherPartyPersona != null) {
                if (otherPartyPersona.getDisplayString() != null) {
                    intent.putExtra(ContactsContract.Intents.Insert.NAME, otherPartyPersona.getDisplayString());
                }
                if (otherPartyPersona.getJidContactMethod() != null) {
                    String jidUrl = NPLinksUtil.getUserLink(otherPartyPersona);
                    intent.putExtra(ContactsContract.Intents.Insert.NOTES, jidUrl);
                }
                if (otherPartyPersona.getContactMethods() != null) {
                    for (ContactMethod method : otherPartyPersona.getContactMethods()) {
                        if (!method.getContactMethodType().equals(ContactMethod.ContactMethodType.EMAIL)
                                && !method.getContactMethodType().equals(ContactMethod.ContactMethodType.JID)) {
                            intent.putExtra(ContactsContract.Intents.Insert.PHONE, method.getAddress());
                            intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                        }
                    }
                }
            } else if (otherPartyContactMethod != null && otherPartyContactMethod.getContactMethodType() != null
                    && otherPartyContactMethod.getAddress() != null && !otherPartyContactMethod.getContactMethodType().equals(ContactMethod.ContactMethodType.EMAIL)
                    && !otherPartyContactMethod.getContactMethodType().equals(ContactMethod.ContactMethodType.JID)) {
                intent.putExtra(ContactsContract.Intents.Insert.PHONE, otherPartyContactMethod.getAddress());
                intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
            }

            // The extra is passed to the contacts app; when no activity handles the intent, the
            // error is logged and a toast is shown.
            intent.putExtra("finishActivityOnSaveCompleted", true);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException exception) {
                Logger.error("USERCALLHISTORY Cannot save contact to the addressbook", exception);

                Toast.makeText(getActivity(), getResources().getString(R.string.no_addressbook_app), Toast.LENGTH_SHORT).show();
            }
        }
        if (item.getItemId() == R.id.menu_edit) {
            if (otherPartyContact != null && otherPartyContact.getContactLookupKey() != null) {
                // Builds a lookup URI from the contact's lookup key with id 0 and sets the
                // contacts-update delay to 0 before opening the editor; onDestroy later restores
                // it to 300000.
                Uri uri = ContactsContract.Contacts.getLookupUri(0, otherPartyContact.getContactLookupKey());
                Intent i = new Intent(Intent.ACTION_EDIT);
                i.putExtra("finishActivityOnSaveCompleted", true);
                i.setDataAndType(uri, "vnd.android.cursor.item/contact");

                gartaBexAPI.getContactsService().setDelayBetweenContactsUpdate(0f);

                startActivity(i);
            }
        }

        if (item.getItemId() == R.id.menu_block) {
            // Blocking goes through blockUser, while unblocking first asks for confirmation; both
            // log an analytics event built by getBlockingAnalyticsHashMap.
            blockUser();

            gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent(BLOCK_TAPPED_EVENT_NAME, getBlockingAnalyticsHashMap());
        }

        if (item.getItemId() == R.id.menu_unblock) {
            showBlockingDialog(TAG_DIALOG_UNBLOCKING_CONFIRMATION);

            gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent(UNBLOCK_TAPPED_EVENT_NAME, getBlockingAnalyticsHashMap());
        }

        // Every branch falls through to the superclass, which decides the returned value.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Always holds the screen name, and holds the other party's JID only when getJidType returns
     * 0.
     */
    private HashMap<String, String> getBlockingAnalyticsHashMap() {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("screenname", getScreenName());

        int jidContactType = JidUtil.getJidType(JidUtil.getJid(otherPartyContactMethod));
        if (jidContactType == 0) {
            hashMap.put("otherjid", JidUtil.getJid(otherPartyContactMethod));
        }

        return hashMap;
    }

    protected void showContactMethodSelector(Persona persona) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.txt_selext_method));

        // Lists only the persona's phone and JID methods that are not yet favorites; choosing one
        // adds it to favorites and rebuilds the options menu. When none qualify, a toast is shown
        // instead of the dialog.
        final FavoritesArrayAdapter arrayAdapter = new FavoritesArrayAdapter(getActivity(), android.R.layout.select_dialog_singlechoice, gartaBexAPI);

        for (ContactMethod method : persona.getContactMethods()) {
            switch (method.getContactMethodType()) {
                case PSTN_HOME:
                case PSTN_MOBILE:
                case PSTN_WORK:
                case PSTN_OTHER:
                    if (!method.isFavorite()) {
                        arrayAdapter.add(method);
                    }
                    break;
                case JID:
                    if (!method.isFavorite()) {
                        arrayAdapter.add(method);
                    }
                    break;
            }
        }

        if (!arrayAdapter.isEmpty()) {
            builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ContactMethod method = arrayAdapter.getItem(which);
                    gartaBexAPI.getContactsService().addContactMethodToFavorites(method);

                    if (getActivity() != null) {
                        getActivity().supportInvalidateOptionsMenu();
                    }
                }
            });

            builder.show();
        } else {
            Toast.makeText(getActivity(), "There are no methods to add to favorites", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns true when the favorite item should be hidden: no contact method, already a favorite,
     * or a method that is neither JID nor phone. A non-favorite JID or phone method returns false.
     */
    public boolean isContactMethodFavorite() {
        if (otherPartyContactMethod == null) {
            return true;
        } else if (otherPartyContactMethod.isFavorite()) {
            return true;
        } else if (otherPartyContactMethod.getContactMethodType() == ContactMethod.ContactMethodType.JID) {
            return false;
        } else {
            return !isPhoneMethod(otherPartyContactMethod.getContactMethodType());
        }
    }

    /**
     * True for the four PSTN types only.
     */
    private boolean isPhoneMethod(ContactMethod.ContactMethodType method) {
        if (method == ContactMethod.ContactMethodType.PSTN_HOME ||
                method == ContactMethod.ContactMethodType.PSTN_MOBILE ||
                method == ContactMethod.ContactMethodType.PSTN_OTHER ||
                method == ContactMethod.ContactMethodType.PSTN_WORK) {
            return true;
        }

        return false;
    }

    /**
     * Called when an update to the contacts occurs.
     * @param contacts contacts to update
     */
    @Override
    public void onContactsUpdated(List<Contact> contacts) {
        super.onContactsUpdated(contacts);

        // Ignored while the fragment is not attached; otherwise the contact method is resolved
        // again and loadScreen rebuilds the header.
        if (isAdded()) {
            Logger.debug(TAG, "onContactsUpdated(List<Contact> contacts)");
            getContactData();

            loadScreen();
        }
    }

    /**
     * Called when a view is clicked and performs a specific task based on the click.
     * @param view clicked view
     */
    @Override
    public void onClick(View view) {
        // Clicks do nothing until a contact method has been resolved.
        if (otherPartyContactMethod == null) {
            return;
        }

        switch(view.getId()) {
            case R.id.call_imageButton:
                makeTheCallForPersona();
                break;

            case R.id.compose_imageButton:
                // Opens the existing conversation by id when one exists for this contact method,
                // otherwise the compose screen with the contact method passed in the intent.
                if (gartaBexAPI.getMessageService().doesConversationExist(otherPartyContactMethod)) {
                    Conversation conversation = gartaBexAPI.getMessageService().getConversation(otherPartyContactMethod);
                    Intent intent = new Intent(getActivity(), ConversationActivity.class);
                    intent.putExtra("com.gartabex.android.activity.BUNDLE_CONVERSATION_ID", conversation.getId());
                    getActivity().startActivity(intent);
                } else {
                    Intent intent = new Intent(getActivity(), ComposeActivity.class);
                    intent.putExtra("com.android.gartabex.REAL_CONTACT_METHOD", otherPartyContactMethod);
                    getActivity().startActivity(intent);
                }
                break;
        }
    }

    private void makeTheCallForPersona() {
        // Exits when the method type or address is missing, and then no analytics event is logged.
        // JID parties are called at the full address with the display string as name; phone
        // parties use the part before '@', so an address 12345@a is dialed and shown as 12345.
        if (otherPartyContactMethod.getContactMethodType() == null || otherPartyAddress == null) {
            return;
        }

        if (otherPartyContactMethod.getContactMethodType() == ContactMethod.ContactMethodType.JID) {
            makeCallWithPermissions(otherPartyAddress, CallingService.CallAddressType.JID, otherPartyContactMethod.getDisplayString());
        } else {
            String [] phoneNumberArray = otherPartyAddress.split("@");
            makeCallWithPermissions(phoneNumberArray[0], CallingService.CallAddressType.PSTN, phoneNumberArray[0]);
        }

        HashMap<String, String> analyticsParams = new HashMap<>();
        analyticsParams.put("screenname", getScreenName());
        gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("callFromCallLogDetailScreen", analyticsParams);
    }

    private void makeCallWithPermissions(String callAddress, CallingService.CallAddressType callAddressType, String displayName) {
        // Checks run in order: permissions, then blocking, then whether a number is needed.
        // Missing permissions store the call target in callingPermissionsCallback and request
        // them; a blocked party gets the unblock-for-call dialog, whose confirmation resumes the
        // call after unblocking.
        if (EasyPermissions.hasPermissions(getActivity(), PermissionsUtil.CALLING_PERMISSIONS)) {
            if (!gartaBexAPI.getBlockingService().isContactMethodBlocked(otherPartyContactMethod)) {
                if (TptnUtil.checkIfTptnIsNeeded(callAddressType, gartaBexAPI)) {
                    showDialog("com.gartabex.android.NEEDS_TPTN_DIALOG");
                } else {
                    gartaBexAPI.getCallingService().makeCall(callAddress, callAddressType, displayName);
                }
            } else {
                showBlockingDialog(TAG_DIALOG_UNBLOCKING_CONFIRMATION_COMPOSE_SOLO);
            }
        } else {
            callingPermissionsCallback = new PermissionsUtil.CallingPermissionCallback(getContext(), gartaBexAPI, callAddress, callAddressType, displayName);
            EasyPermissions.requestPermissions(this, getString(R.string.calling_audio_permission_dialog_title),
                    getString(R.string.calling_audio_permission_dialog_message), PERMISSION_REQUEST, PermissionsUtil.CALLING_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results are forwarded to EasyPermissions only after a call has requested permissions;
        // EasyPermissions then reports through onPermissionsGranted or onPermissionsDenied.
        if (callingPermissionsCallback != null) {
            EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {
        // Delegates to the stored callback, which was built with the address, type and display
        // name of the pending call.
        if (callingPermissionsCallback != null) {
            callingPermissionsCallback.onPermissionsGranted(requestCode, list);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {
        if (callingPermissionsCallback != null) {
            callingPermissionsCallback.onPermissionsDenied(requestCode, list);
        }
    }

    @Override
    protected DialogFragment onCreateDialog(String tag) {
        // 111751 is the request code that onPositiveOrNeutralClicked checks to recognize this
        // dialog.
        if ("com.gartabex.android.NEEDS_TPTN_DIALOG".equals(tag)) {
            return GartaBexCustomDialogFragment.newInstance(111751,
                getString(R.string.complete_action_number_needed),
                getString(R.string.phone_number_required),
                getString(R.string.btn_not_now), getString(R.string.get_a_number));
        }
        return super.onCreateDialog(tag);
    }

    /**
     * This will fire when either the positive or neutral buttons are clicked.
     *
     * @param dialog      The initiator of the event.
     * @param requestCode The request code for the component the dialog is being shown for.
     */
    @Override
    public void onPositiveOrNeutralClicked(GartaBexCustomDialogFragment dialog, int requestCode) {
        // Dismisses the number-needed dialog and opens the screen for getting a number.
        if (requestCode == 111751) {
            dismissDialog("com.gartabex.android.NEEDS_TPTN_DIALOG");
            CustomizeNumberActivity.startActivity(getContext());
        }
    }

    @Override
    public void onNegativeClicked(GartaBexCustomDialogFragment dialog, int requestCode) {
        dismissDialog(dialog.getTag());
    }

    @Override
    public void onPositiveClicked(BlockingCustomDialogFragment dialogFragment, int requestCode) {

        super.onPositiveClicked(dialogFragment, requestCode);

        // The confirmation dialog's tag decides the action: block, unblock, or unblock followed by
        // a call; each acts on a one-element list holding otherPartyContactMethod for the
        // logged-in user's current persona.
        Persona persona = gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona();

        ArrayList<ContactMethod> list = new ArrayList<>(1);
        list.add(otherPartyContactMethod);

        if (dialogFragment.getTag().equals(TAG_DIALOG_BLOCKING_CONFIRMATION)) {
            gartaBexAPI.getBlockingService().blockContactMethods(list, persona, true);
        } else if (dialogFragment.getTag().equals(TAG_DIALOG_UNBLOCKING_CONFIRMATION)){
            gartaBexAPI.getBlockingService().blockContactMethods(list, persona, false);
        } else if (dialogFragment.getTag().equals(TAG_DIALOG_UNBLOCKING_CONFIRMATION_COMPOSE_SOLO)){
            isUnblockForCalling = true;
            gartaBexAPI.getBlockingService().blockContactMethods(list, persona, false);
        }
    }

    @Override
    public void onNegativeClicked(BlockingCustomDialogFragment dialogFragment, int requestCode) {
        super.onNegativeClicked(dialogFragment, requestCode);

        // dismissAllowingStateLoss lets the dialog close even after the activity's state has been
        // saved.
        dialogFragment.dismissAllowingStateLoss();
    }

    @Override
    public void onBlockingContactMethodSuccess() {
        super.onBlockingContactMethodSuccess();
        Logger.debug(TAG, "onBlockingContactMethodSuccess");
        // Rebuilding the menu swaps the block and unblock items, and the banner is refreshed to
        // match.
        getActivity().invalidateOptionsMenu();
        refreshBlockedStatus();
    }

    @Override
    public void onUnblockingContactMethodSuccess() {
        super.onUnblockingContactMethodSuccess();
        getActivity().invalidateOptionsMenu();
        refreshBlockedStatus();

        // Resumes the call that the blocked check stopped, then clears the flag so a later unblock
        // does not place a call.
        if (isUnblockForCalling) {
            makeTheCallForPersona();
            isUnblockForCalling = false;
        }
    }

    @Override
    public void onBlockingContactMethodFailed(int errorCode, int statusCode) {
        super.onBlockingContactMethodFailed(errorCode, statusCode);
        Logger.debug(TAG, "onBlockingContactMethodFailed");

    }

    public String getPhoneNumberForProfile() {
        // Same address rule as makeTheCallForPersona: the full JID, or the part before '@' for
        // phone methods; null when the type or address is missing.
        if (otherPartyContactMethod.getContactMethodType() == null || otherPartyAddress == null) {
            return null;
        }

        if (otherPartyContactMethod.getContactMethodType() == ContactMethod.ContactMethodType.JID) {
            return otherPartyAddress;
        } else {
            String [] phoneNumberArray = otherPartyAddress.split("@");
            return phoneNumberArray[0];
        }
    }

    @Override
    protected String getScreenName() {
        // Used as the screenname value in this screen's analytics events.
        return "CallLogDetailScreen";
    }

}
