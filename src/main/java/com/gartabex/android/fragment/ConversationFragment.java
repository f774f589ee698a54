/*
 * Shows one conversation thread and lets the user read, page through and send messages,
 * attachments, stickers, GIFs and voice notes to its other party. onCreate finds the conversation
 * by the id in the arguments and registers the fragment with the message, store and user services;
 * onDestroy removes those registrations and saves any typed text as a draft. onCreateView wires
 * the input bar, the reversed RecyclerView, the attachment tray, the ad banner, the invite banner
 * and the action bar, then asks for the first page of messages. Service callbacks arrive through
 * the listener methods and refresh the list by posting conversationMessageUpdater on the main
 * handler, with the isLoadingMessages flag limiting loads to one at a time. Pending attachments
 * live in multiMediaMessages, which the selection callbacks, the preview strip, the send button
 * and the saved instance state all share.
 */
package com.gartabex.android.fragment;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.location.Location;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.annimon.stream.Optional;
import com.gfycat.core.gfycatapi.pojo.Gfycat;
import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.jakewharton.rxbinding2.view.RxView;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.gartabex.android.GartaBexApplication;
import com.gartabex.android.R;
import com.gartabex.android.activity.BaseActivity;
import com.gartabex.android.activity.ComposeActivity;
import com.gartabex.android.activity.CustomizeNumberActivity;
import com.gartabex.android.activity.FindGifsActivity;
import com.gartabex.android.activity.HomeActivity;
import com.gartabex.android.activity.ProfileActivity;
import com.gartabex.android.activity.SingleImageGalleryActivity;
import com.gartabex.android.activity.StoreActivity;
import com.gartabex.android.activity.UserProfileActivity;
import com.gartabex.android.adapter.ConversationAdapterV2;
import com.gartabex.android.interfaces.ConversationClickListener;
import com.gartabex.android.interfaces.ConversationInterface;
import com.gartabex.android.interfaces.MultiMediaMenuInterface;
import com.gartabex.android.interfaces.GartaBexCustomDialogFragmentInterface;
import com.gartabex.android.interfaces.GartaBexCustomInviteDialogFragmentInterface;
import com.gartabex.android.multimedia.GifCallbackImpl;
import com.gartabex.android.multimedia.PictureCallbackImpl;
import com.gartabex.android.smart_reply.SmartReplyContainerView;
import com.gartabex.android.util.AnimationUtil;
import com.gartabex.android.util.AudioUtils;
import com.gartabex.android.util.ConversationUtils;
import com.gartabex.android.util.FileUtils;
import com.gartabex.android.util.GeneralUtil;
import com.gartabex.android.util.MediaUtil;
import com.gartabex.android.util.NPLinksUtil;
import com.gartabex.android.util.PermissionsUtil;
import com.gartabex.android.util.TextUtil;
import com.gartabex.android.util.TptnUtil;
import com.gartabex.android.util.UIUtils;
import com.gartabex.android.view.CustomLinearLayoutManager;
import com.gartabex.android.view.FontableEditText;
import com.gartabex.billing.Order;
import com.gartabex.billing.Product;
import com.gartabex.billing.StoreListener;
import com.gartabex.billing.StoreService;
import com.gartabex.data.Contact;
import com.gartabex.data.ContactMethod;
import com.gartabex.data.Conversation;
import com.gartabex.data.GameMessage;
import com.gartabex.data.MessageContent;
import com.gartabex.data.MultiMediaMessage;
import com.gartabex.data.Persona;
import com.gartabex.data.User;
import com.gartabex.data.impl.PendingMultiMediaMessage;
import com.gartabex.messaging.MessageListener;
import com.gartabex.multimedia.ImageLoaderService;
import com.gartabex.network.responses.EarningLedgerResponse;
import com.gartabex.network.responses.StickersResponse;
import com.gartabex.user.UserListener;
import com.gartabex.util.CurrencyUtil;
import com.gartabex.util.EntitlementUtil;
import com.gartabex.util.JidUtil;
import com.gartabex.util.Lambdas;
import com.gartabex.util.Logger;
import com.gartabex.util.PhoneUtils;
import com.gartabex.util.Util;
import com.gartabex.voice.CallingService;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;

import org.apache.commons.io.FilenameUtils;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Acts as listener for message, store and user events, as host of the attachment tray and its
 * dialogs, and as the permission callback for calling. showDialog, dismissDialog,
 * addToDisposables, showBlockingDialog, blockUser, isUserMissing and the gartaBexAPI field are
 * used here without being declared, so they come from BaseBlockingFragment.
 */
public class ConversationFragment extends BaseBlockingFragment implements MessageListener, StoreListener, MultiMediaMenuInterface, UserListener,
        GartaBexCustomDialogFragmentInterface, GartaBexCustomInviteDialogFragmentInterface, ConversationInterface,
        EasyPermissions.PermissionCallbacks {

    /**
     * Tag looked up in the parent fragment manager: onActivityResult forwards purchase results to
     * that fragment if it is present, and onPurchaseSuccess dismisses it when it is a
     * DialogFragment.
     */
    private static final String FRAGMENT_TAG_ENTITLEMENTS = "com.gartabex.android.fragment.FRAGMENT_TAG_ENTITLEMENTS";

    private static final String FRAGMENT_TAG_SEND_MESSAGE_ERROR = "com.gartabex.android.fragment.FRAGMENT_TAG_SEND_MESSAGE_ERROR";

    public static final String TAG = ConversationFragment.class.getSimpleName();

    /**
     * Dialog ids passed to the custom dialog fragments in onCreateDialog;
     * onPositiveOrNeutralClicked tells which dialog was answered by comparing against them.
     */
    protected static final int ID_DIALOG_ERROR_403 = 111752;
    private static final int ID_DIALOG_UNREACHABLE_APP_RECIPEINTS = 111753;

    private static final int ID_DIALOG_SEND_ERROR_MESSAGE_INTERNATIONAL = 111754;

    /**
     * Fragment tags under which these dialogs are shown and dismissed; onCreateDialog maps each
     * tag to the dialog it builds.
     */
    private static final String TAG_DIALOG_ERROR_403 = TAG + "TAG_DIALOG_ERROR_403";

    private static final String TAG_DIALOG_UNREACHABLE_APP_RECIPIENTS = TAG + "TAG_DIALOG_UNREACHABLE_APP_RECIPIENTS";

    private static final String TAG_DIALOG_SEND_ERROR_MESSAGE_INTERNATIONAL = TAG + "TAG_DIALOG_SEND_ERROR_MESSAGE_INTERNATIONAL";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreateView to restore the
     * typing animation, the typed text and the pending attachments after recreation.
     */
    private static final String STATE_IS_TYPING_ANIMATION_ACTIVE = "com.gartabex.android.fragment.STATE_IS_TYPING_ANIMATION_ACTIVE";

    private static final String STATE_MESSAGE  = "com.gartabex.android.fragment.STATE_MESSAGE";

    private static final String STATE_MULTIMEDIA = "com.gartabex.android.fragment.MULTIMEDIA_URIS";

    /**
     * Key for the first visible list position, written in onSaveInstanceState.
     */
    private static final String LISTVIEW_STATE = "com.gartabex.android.fragment.LISTVIEW_STATE";

    /**
     * Request code used when the add-contact menu item opens the system contact editor.
     */
    private static final int REQUEST_ADD_CONTACT = 2;

    /**
     * Request code for the calling permission request; onPermissionsGranted places the call only
     * when the grant carries this code.
     */
    private static final int PERMISSIONS_REQUEST = 9668;

    /**
     * Tag of the invite dialog. onCreateDialog builds it with the web invite link, and the text
     * the user enters comes back through onPositiveOrNeutralClicked with a message argument.
     */
    private static final String INPUT_MESSAGE_DIALOG = "invite_message_dialog";

    /**
     * Tag and id of the dialog that reports a newly allocated or failed number; both the success
     * and failure variants share TPTN_ALLOCATION_DIALOG_ID.
     */
    private static final String TPTN_ALLOCATION_DIALOG = "tptn_allocation_dialog";

    private static final int TPTN_ALLOCATION_DIALOG_ID = 1338;

    private static final int INPUT_MESSAGE_DIALOG_ID = 1337;

    private static final String TPTN_ALLOCATION_FAILED_DIALOG = "tptn_allocation_failed_dialog";

    /**
     * Request code for the GIF search screen; onActivityResult reads the chosen Gfycat from the
     * returned intent under this code.
     */
    private static final int REQUEST_SELECT_GIF = 7331;

    /**
     * Values kept in the send button's view tag; onSaveInstanceState saves the tag and
     * onCreateView re-enables the button only when the saved value is the normal one.
     */
    private static final String TAG_SEND_BUTTON_VOICE = "voice";

    private static final String TAG_SEND_BUTTON_NORMAL = "normal";

    /**
     * Minimum time in milliseconds between two texts in the bottom new-message banner;
     * onMessageReceived delays later updates so each text stays visible for at least this long.
     */
    private static final long THREE_SECONDS = 3000;

    /**
     * Guards message loading so only one page fetch or list update is in flight. loadMessages and
     * conversationMessageUpdater set it with compareAndSet; onConversationUpdated,
     * onMessagesFetched and the updater itself clear it.
     */
    private final AtomicBoolean isLoadingMessages = new AtomicBoolean(false);

    /**
     * Set once onMessagesFetched reports a fetch that returned zero messages; from then on
     * loadMessages asks for no further pages.
     */
    private boolean isAllMessagesLoaded = false;

    /**
     * Flipped by the keyboard layout listener: cleared while the keyboard is shown, set again when
     * it hides.
     */
    private boolean scrollToBottom = true;

    private View rootView;

    /**
     * Main-thread handler used for delayed banner updates, for posting list refreshes and for
     * deferring work from onActivityResult and onGifSelected.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private EditText inputMessage;

    private View resendMessageErrorBottomView;

    private View deleteMessageErrorBottomView;

    private View messageErrorBottomView;

    private Button unblockContactButton;

    private ImageButton sendButton;

    private TextView wordsCounterTextView;

    private View viewProgressLine;

    private LinearLayout bottomOptionMenuLinearLayout;

    private LinearLayout horizontalScrollContainer;

    private HorizontalScrollView horizontalScrollView;

    private LinearLayout inviteBanner;

    private LinearLayout groupsUnsupportedLayout;

    private LinearLayout inputLinearLayout;

    /**
     * Preview box shown above the input when sticker preview is enabled; tapping it sends the
     * previewed sticker, tapping the close icon puts the placeholder back and hides it.
     */
    private View stickerPreviewView;
    private ImageView stickerPreviewClose;
    private ImageView stickerPreviewImage;


    /**
     * While true, updateMessagesAdapter leaves the list alone; any scroll state change resets it
     * to false.
     */
    private boolean isForceMessagePosition = false;
    /**
     * True from a finger going down on the list until it is lifted, as tracked by
     * conversationOnTouchListener; the scroll listener hides the keyboard and tray only for
     * scrolls made while this is true.
     */
    private boolean isUserInteractionScroll = false;
    private boolean forceScroll = false;

    private int restoreFirstVisisbleItem = -1;

    /**
     * Kept current by the global layout listener from setKeyBoardListener;
     * setAttachmentTrayVisible reads it to decide whether to wait for the keyboard to close.
     */
    private boolean isKeyboardVisible;

    /**
     * Argument keys filled by newInstance: the conversation id, whether the other party was
     * typing, the display text of recipients that could not be reached, and a message id.
     */
    private static final String KEY_IS_TYPING = "com.gartabex.android.fragment.KEY_IS_TYPING";

    private static final String KEY_CONVERSATION_ID = "com.gartabex.android.fragment.KEY_CONVERSATION_ID";

    private  static final String KEY_FAILED_NPTN_DISPLAY_STRING = "com.gartabex.android.fragment.KEY_FAILED_NPTN_DISPLAY_STRING";

    private static final  String KEY_SEND_BUTTON_TAG = "com.gartabex.android.fragment.KEY_SEND_BUTTON_TAG";

    private static final String KEY_MESSAGE_NAVIGATE_TO_MESSAGE_ID = "com.gartabex.android.fragment.KEY_MESSAGE_NAVIGATE_TO_MESSAGE_ID";

    /**
     * The layout manager is reversed in onCreateView, so adapter position 0 sits at the bottom
     * edge and the last position at the top edge of the list.
     */
    RecyclerView conversationRecycler;
    ConversationAdapterV2 messageAdapter;
    CustomLinearLayoutManager messageLayoutManager;

    /**
     * Defines the number of invite prompt display should be shown to user per conversation after user "Not now" the invite prompt banner.
     */
    private static final int INVITE_BANNER_DISMISS_COUNT = 6;

    /**
     * Threshold on the stored counter for conversations where an invite was already sent; the
     * banner reappears once that counter reaches this value.
     */
    private static final int INVITE_BANNER_SENT_COUNT = 51;

    private ImageButton inviteButton;
    private ImageButton inputSearchBar;
    private View actionBarCustomView;

    /**
     * Attachments chosen but not yet sent, null or empty when there are none. Pictures and videos
     * together are capped at three; the send button sends them all with the typed text as one
     * call, and GIF, sticker, keyboard-image and voice-note sends also take whatever is already
     * pending before the list is reset.
     */
    private ArrayList<PendingMultiMediaMessage> multiMediaMessages;
    SmartReplyContainerView smartReplyContainerView;
    int mLastFirstVisibleItem = Integer.MAX_VALUE;
    Conversation conversation;

    /**
     * Set in onCreate from the message service; when true the options menu is left empty and the
     * flag is passed on to the profile screen.
     */
    private boolean isNpConvo = false;

    /**
     * Read from the arguments in onCreateView; a non-empty value causes the unreachable-recipients
     * dialog to be shown and is formatted into its message. Clearing it in both the field and the
     * arguments stops the dialog from coming back after recreation.
     */
    private String failedNptnDisplayString = "";

    private static final int NO_GOOGLE_ACCOUNT_DIALOG_ID = 8331;

    private static final String TAG_DIALOG_NO_GOOGLE_ACCOUNT = "com.gartabex.android.fragment.TAG_DIALOG_NO_GOOGLE_ACCOUNT";

    private static final int PERMISSIONS_REQUEST_PROFILE = 2675;

    private ErrorMessageClickListener errorMessageClickListener;
    /**
     * True only when onCreateView succeeded in disabling the keyguard; onDestroy then re-enables
     * it through the same KeyguardLock and resets the flag.
     */
    private boolean wasKeyGuardLocked = false;
    private KeyguardManager.KeyguardLock keyguard;

    private KeyguardManager keyguardManager;

    /**
     * Keys of the cookie map sent with a sticker; onSendMessageSuccess reads both back to report
     * the pack id and sticker id in its analytics event.
     */
    private static String COOKIE_HASHMAP_STICKER_PACK_GROUP_ID_KEY = "stickerGroupPackId";

    private static String COOKIE_HASHMAP_STICKER_NAME = "stickerName";

    /**
     * Banner ad view, its container and the placeholder shown while no ad is loaded; all three are
     * skipped or hidden for users with the ad-free entitlement.
     */
    private MoPubView moPubView;
    private View adContainer;
    private View loadingAdContainer;

    /**
     * Packs the four values into the argument bundle so they survive recreation; onCreate and
     * onCreateView read them back by the KEY_ constants.
     */
    public static ConversationFragment newInstance(String conversationId, boolean isTyping,
                                                   String failedNptnDisplayString, String messageId){
        ConversationFragment conversationFragment = new ConversationFragment();
        Bundle bundle = new Bundle();

        bundle.putString(KEY_CONVERSATION_ID, conversationId);
        bundle.putBoolean(KEY_IS_TYPING, isTyping);
        bundle.putString(KEY_FAILED_NPTN_DISPLAY_STRING, failedNptnDisplayString);
        bundle.putString(KEY_MESSAGE_NAVIGATE_TO_MESSAGE_ID, messageId);
        conversationFragment.setArguments(bundle);
        return conversationFragment;
    }

    /**
     * Receives the permission results that are not the calling request; onPermissionsGranted and
     * onPermissionsDenied forward to it only when it is non-null.
     */
    private PermissionsUtil.ProfileContactMethodPermissionCallback profileContctProfie;
    //region Lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug(TAG, "onCreate");

        // With no logged-in user the fragment registers no listeners and finds no conversation;
        // onCreateView makes the same check and returns a bare layout.
        if (isUserMissing()) {
            return;
        }

        // These registrations are removed again in onDestroy; without that the services would keep
        // calling back into a destroyed fragment.
        gartaBexAPI.getMessageService().addListener(this);
        gartaBexAPI.getStoreService().addStoreListener(this);
        gartaBexAPI.getUserService().registerUserListener(this);

        String conversationId = getArguments().getString(KEY_CONVERSATION_ID);
        // Searches the current persona's conversation list by id, stopping at the first match.
        List<Conversation> allConversations = gartaBexAPI.getMessageService().getConversationsList(gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona());

        if (!Util.isEmpty(conversationId) && allConversations != null && allConversations.size() >= 1) {
            for (Conversation conversationToGo : allConversations) {
                if (conversationId.equals(conversationToGo.getId())) {
                    conversation = conversationToGo;
                    break;
                }
            }

            // The id was given but no conversation matched, so the home screen is brought forward
            // with CLEAR_TOP and the field stays null; later methods check conversation for null
            // before using it.
            if (conversation == null) {
                Logger.debug(TAG, "Can't open Conversation, id: " + conversationId +
                        ", convos: " + allConversations + ", conversation == null");

                Intent intent = new Intent(getActivity(), HomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return;
            }
            Logger.debug(TAG, "conversation size "+conversation.getMessages().size());

            // Paired with unloadConversationFromDatabase in onDestroy.
            gartaBexAPI.getMessageService().loadConversationFromDatabase(conversation);
            isNpConvo = gartaBexAPI.getMessageService().isNpconvo(conversation);
            Logger.debug(TAG, "isNpConvo "+isNpConvo);

            // Re-running onCreateOptionsMenu makes it see isNpConvo and leave the menu empty.
            if (isNpConvo) {
                getActivity().invalidateOptionsMenu();
            }
        } else {
            // An empty id or an empty or missing conversation list leads back to the home screen,
            // and the hosting activity is finished.
            Logger.debug(TAG, "Can't open Conversation, id: " + conversationId +
                    ", convos: " + allConversations);

            Intent intent = new Intent(getActivity(), HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            getActivity().finish();
        }
    }

    /**
     * Treats a missing contact method as SMS as well as every phone-number type and TPTN; for
     * example a JID party gives false and a null party gives true.
     */
    private boolean isSMSConversation(ContactMethod participantContactMethod) {
        return participantContactMethod == null ||
                participantContactMethod.getContactMethodType() == ContactMethod.ContactMethodType.PSTN_MOBILE ||
                participantContactMethod.getContactMethodType() == ContactMethod.ContactMethodType.PSTN_OTHER ||
                participantContactMethod.getContactMethodType() == ContactMethod.ContactMethodType.PSTN_HOME ||
                participantContactMethod.getContactMethodType() == ContactMethod.ContactMethodType.PSTN_WORK ||
                participantContactMethod.getContactMethodType() == ContactMethod.ContactMethodType.TPTN;
    }

    @Override
    public void onResume() {
        super.onResume();

        // inputMessage is null when onCreateView returned early for a missing user, and then no
        // listener is attached.
        if (inputMessage == null) {
            return;
        }

        // Listeners are attached here and removed in onPause, so typing notifications and scroll
        // handling run only while the screen is resumed.
        inputMessage.addTextChangedListener(inputMessageTextWatcher);
        // Each resume starts with the sticker preview reset to its placeholder and hidden.
        stickerPreviewImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_stickers_placeholder));
        stickerPreviewView.setVisibility(View.GONE);
        conversationRecycler.addOnScrollListener(conversationOnScrollListener);
        conversationRecycler.setOnTouchListener(conversationOnTouchListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The Optional guards cover the case where the views were never created; sending
        // typing=false tells the other party the user stopped typing when the screen goes to the
        // background.
        Optional.ofNullable(inputMessage).ifPresent(im -> im.removeTextChangedListener(inputMessageTextWatcher));
        if (conversation != null) {
            gartaBexAPI.getMessageService().typingOccurred(conversation, false);
        }
        Optional.ofNullable(conversationRecycler).ifPresent( cr-> {
            cr.removeOnScrollListener(conversationOnScrollListener);
            cr.setOnTouchListener(null);
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.debug("**PABLO**", "onStop");

        // onStart reopens the conversation, so the message service sees it as open only while the
        // screen is started.
        closeConversation();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (conversation != null) {
            gartaBexAPI.getMessageService().openConversation(conversation);
        }
    }

    @Override
    public void onDestroy() {
        // when Conversation view is closed - revert back to default period - 5 min
        gartaBexAPI.getContactsService().setDelayBetweenContactsUpdate(300000.0F);
        super.onDestroy();
        Logger.debug(TAG, "onDestroy");
        gartaBexAPI.getMessageService().removeListener(this);
        gartaBexAPI.getStoreService().removeStoreListener(this);
        if (conversation != null) {
            gartaBexAPI.getMessageService().closeConversation(conversation);
        }

        // Drops a pending typing timeout so its handler does not run animateTypingNotification
        // after the fragment is gone.
        if (typingTimeOutHandler != null) {
            typingTimeOutHandler.removeCallbacksAndMessages(null);
        }

        gartaBexAPI.getUserService().unRegisterUserListener(this);

        // Non-empty input is saved as a draft on a background AsyncTask; the text is read on the
        // main thread and handed over as the task argument. Empty input skips the save.
        if (inputMessage != null && !TextUtils.isEmpty(inputMessage.getText())) {
            AsyncTask<String, Void, Void> saveDraftMessage = new AsyncTask<String, Void, Void>() {
                @Override
                protected Void doInBackground(String... strings) {
                    gartaBexAPI.getMessageService().saveDraftMessage(conversation, strings[0]);
                    return null;
                }
            };
            saveDraftMessage.execute(inputMessage.getText().toString());
        }

        // Counterpart of loadConversationFromDatabase in onCreate.
        gartaBexAPI.getMessageService().unloadConversationFromDatabase(conversation);
        // Restores the lock screen only if this fragment had disabled it.
        if (wasKeyGuardLocked) {
            keyguard.reenableKeyguard();
            wasKeyGuardLocked = false;
        }
        Optional.ofNullable(moPubView).ifPresent(MoPubView::destroy);

    }

    //endregion

    //region User Interface

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout first so a view can be returned even when the user is missing.
        rootView = inflater.inflate(R.layout.fragment_conversation_v2, container, false);

        // Returning here leaves all view fields null, which onResume and onPause check for.
        if (isUserMissing()) {
            return rootView;
        }

        inputMessage = (EditText) rootView.findViewById(R.id.messageInput);
        unblockContactButton = (Button) rootView.findViewById(R.id.unblock_button);
        inputLinearLayout = (LinearLayout) rootView.findViewById(R.id.input_linearLayout);
        sendButton = (ImageButton) rootView.findViewById(R.id.sendButton);
        viewProgressLine = rootView.findViewById(R.id.progress_line);
        loadingAdContainer = rootView.findViewById(R.id.ad_loading_container);
        wordsCounterTextView = (TextView) rootView.findViewById(R.id.word_counter_textView);
        horizontalScrollView = (HorizontalScrollView) rootView.findViewById(R.id.horizontal_scrollView);
        horizontalScrollContainer = (LinearLayout) rootView.findViewById(R.id.horizontal_scroll_container);
        inviteBanner = (LinearLayout) rootView.findViewById(R.id.invite_banner_linearLayout);

        groupsUnsupportedLayout = (LinearLayout) rootView.findViewById(R.id.group_unsupported_pstn_banner_linearLayout);
        // This banner is hidden at start; nothing in this class makes it visible.
        groupsUnsupportedLayout.setVisibility(View.GONE);

        stickerPreviewView = rootView.findViewById(R.id.sticker_preview_holder);
        stickerPreviewClose = (ImageView) rootView.findViewById(R.id.sticker_preview_close);
        stickerPreviewImage = (ImageView) rootView.findViewById(R.id.sticker_preview_image);
        bottomOptionMenuLinearLayout = (LinearLayout) rootView.findViewById(R.id.bottom_actions_placeHolder);
        inputSearchBar = (ImageButton) rootView.findViewById(R.id.input_bar_button);
        conversationRecycler = (RecyclerView) rootView.findViewById(R.id.conversation_messages_list);
        smartReplyContainerView = (SmartReplyContainerView) rootView.findViewById(R.id.conversation_smart_reply_container);
        // Each smart reply the user taps is sent as plain text to the conversation with the
        // sending animation and a smartReplyTapped event; the stream ends when the reply container
        // detaches from the window and is delivered on the main thread.
        addToDisposables(smartReplyContainerView.getReplySelectedObservable()
                .takeUntil(RxView.detaches(smartReplyContainerView))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(suggestedReply -> {
                    startSendingAnimation();
                    gartaBexAPI.getMessageService().sendMessage(conversation, suggestedReply);

                    HashMap<String,String> smartReplyTappedEventMap = new HashMap<>();
                    smartReplyTappedEventMap.put("screenname", getScreenName());
                    gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("smartReplyTapped", smartReplyTappedEventMap);
                }));

        adContainer = rootView.findViewById(R.id.ad_container);
        moPubView = (MoPubView) rootView.findViewById(R.id.adview);

        // Must run after adContainer is found, since it hides that container for ad-free users.
        setupMoPubView(moPubView);

        // A button tagged for voice opens the tray with the voice-note recorder. Otherwise a party
        // that first needs a TPTN gets the number dialog and nothing is sent, leaving the input as
        // it was.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getTag() == TAG_SEND_BUTTON_VOICE) {
                    setAttachmentTrayVisible(true);
                    onVoiceNotesMenuSelected();
                }
                else {
                    ContactMethod participant =
                            ConversationUtils.findOtherParty(conversation,
                                    gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona());

                    if(TptnUtil.checkIfTptnIsNeeded(participant, gartaBexAPI)) {
                        showDialog("com.gartabex.android.NEEDS_TPTN_DIALOG");
                        return;
                    }

                    // Leading and trailing whitespace is dropped, so "  hi  " is sent as "hi".
                    String message = inputMessage.getText().toString().trim();

                    // With pending attachments, the text travels with them as a caption in a
                    // single send; the previews are cleared and a new empty list replaces the old
                    // one so later picks start fresh.
                    if (multiMediaMessages != null && !multiMediaMessages.isEmpty()) {
                        startSendingAnimation();
                        gartaBexAPI.getMessageService().sendMessage(conversation, multiMediaMessages, message, null);
                        clearScrollView();
                        multiMediaMessages = new ArrayList<>();
                        refreshSendButtonState();
                    }
                    else {
                        startSendingAnimation();
                        gartaBexAPI.getMessageService().sendMessage(conversation, message);
                    }

                    // Clearing the field fires the text watcher, which sends typing=false and
                    // refreshes the send button.
                    inputMessage.setText("");

                    HashMap<String, String> analyticsMap = new HashMap<>();
                    analyticsMap.put("screenname", getScreenName());
                    gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("chatSendTap", analyticsMap);
                }
            }
        });

        // The adapter gets the click listener for avatars and media, and this fragment as its
        // ConversationInterface.
        messageAdapter = new ConversationAdapterV2(getActivity(), gartaBexAPI.getUserService().getLoggedInUser(), gartaBexAPI, conversationClickListener, this, false );
        messageLayoutManager = new CustomLinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        conversationRecycler.setAdapter(messageAdapter);
        conversationRecycler.setLayoutManager(messageLayoutManager);
        // Reversed layout puts position 0 at the bottom, which scrollConvoToBottom and the scroll
        // listener rely on.
        messageLayoutManager.setReverseLayout(true);

        // failed messages get resent on tap
        addToDisposables(
                messageAdapter.getMessageClickedObservable()
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .filter(Lambdas::notNull)
                .filter(message -> message.getMessageStatus() == com.gartabex.data.Message.MESSAGE_STATUS_SENDING_FAILED)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(clickedMessage ->
                        gartaBexAPI.getMessageService().resendGroupMessage(conversation, clickedMessage)
                ));

        // Restores the typing bubble that was showing before recreation.
        if (savedInstanceState != null && savedInstanceState.getBoolean(STATE_IS_TYPING_ANIMATION_ACTIVE)) {
            animateTypingNotification(true);
        }

        // Restores pending attachments from the serialized list and rebuilds one preview per item
        // before updating the send button.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_MULTIMEDIA)) {
            multiMediaMessages = (ArrayList<PendingMultiMediaMessage>) savedInstanceState.getSerializable(STATE_MULTIMEDIA);
            if (multiMediaMessages != null) {
                for (PendingMultiMediaMessage pendingMultiMediaMessage : multiMediaMessages) {
                    notifyScrollView(pendingMultiMediaMessage);
                }
                refreshSendButtonState();
            }
        }

        // Opens GIF search; the chosen GIF comes back through onActivityResult under
        // REQUEST_SELECT_GIF and is sent right away by onGifSelected.
        inputSearchBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getId() == R.id.input_bar_button) {
                    Intent findGifsActivityIntent = new Intent(getActivity(), FindGifsActivity.class);
                    getActivity().startActivityForResult(findGifsActivityIntent, REQUEST_SELECT_GIF);
                    HashMap<String, String> eventAttributes = new HashMap<>();
                    eventAttributes.put("screenname", "gif");
                    gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("sendGifTapped", eventAttributes);
                }
            }
        });

        inputSearchBar.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_gfycat_logo));
        // Toggles the attachment tray; setAttachmentTrayVisible handles the keyboard timing.
        rootView.findViewById(R.id.attachmentsButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                setAttachmentTrayVisible(!isAttachmentTrayVisible());
            }
        });

        // Closing the preview only hides it; the sticker is not sent.
        stickerPreviewClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stickerPreviewImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_stickers_placeholder));
                stickerPreviewView.setVisibility(View.GONE);
            }
        });



        // avatar updater

        initializeTypingViewAvatar();

        // Also decides whether the input bar or the unblock button is shown, so it runs after all
        // input views are bound.
        refreshSendButtonState();
        setKeyBoardListener(rootView);
        setActionBar((AppCompatActivity) getActivity());
        // The draft arrives asynchronously and only fills an empty field, so text restored from
        // the saved state further down takes precedence.
        getDraftMessage(inputMessage);

        checkDisplayInviteBanner(rootView);

        ((FontableEditText) inputMessage).setOnGifImageSelected(onGifImageSelected);

        // The flag is removed from the arguments once used, so a later recreation does not replay
        // the typing animation.
        if(getArguments().getBoolean(KEY_IS_TYPING)){
            getArguments().remove(KEY_IS_TYPING);
            animateTypingNotification(true);
        }

        // Dismisses any instance left from a previous view before possibly showing it again, so
        // only one copy is on screen.
        dismissDialog(TAG_DIALOG_UNREACHABLE_APP_RECIPIENTS);

        // Defaults to an empty string, which means no unreachable-recipients dialog.
        failedNptnDisplayString = getArguments().getString(KEY_FAILED_NPTN_DISPLAY_STRING,"");
        if(!TextUtils.isEmpty(failedNptnDisplayString)){
            showDialog(TAG_DIALOG_UNREACHABLE_APP_RECIPIENTS);
        }

        getDraftMessage(inputMessage);

        // Only a saved normal tag restores the enabled send icon, for example after a rotation
        // while text was typed.
        if (savedInstanceState!= null && savedInstanceState.containsKey(KEY_SEND_BUTTON_TAG)) {
            if (savedInstanceState.getString(KEY_SEND_BUTTON_TAG).equalsIgnoreCase(TAG_SEND_BUTTON_NORMAL)) {
                sendButton.setTag(TAG_SEND_BUTTON_NORMAL);
                sendButton.setImageResource(R.drawable.send_button);
                sendButton.setEnabled(true);
            }
        }

        // Restored text overrides the draft, because getDraftMessage fills the field only when it
        // is still empty.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_MESSAGE)) {
            inputMessage.setText(savedInstanceState.getString(STATE_MESSAGE));
        }

        // Looks up the error bar views and wires the bottom banner before any callback can use
        // them.
        setErrorClickListener(rootView);
        setTransientView(rootView);
        // When the device is locked, the keyguard is disabled so the conversation can show over
        // the lock screen. A SecurityException is logged and leaves wasKeyGuardLocked false, so
        // onDestroy does not re-enable anything.
        keyguardManager = (KeyguardManager)getContext().getSystemService(Context.KEYGUARD_SERVICE);
        keyguard = keyguardManager.newKeyguardLock(getActivity().getPackageName());
        if (keyguardManager.isKeyguardLocked()) {
            try {
                keyguard.disableKeyguard();
                wasKeyGuardLocked = true;
            } catch (SecurityException e) {
                Logger.error(TAG, e);
            }
        }
        // Requests the first page after the adapter and layout manager are attached.
        loadMessages();

        return rootView;
    }

    private void loadMessages() {
        // compareAndSet lets only one caller through until a callback clears the flag; a fetch is
        // requested only when the conversation already holds messages and earlier fetches have not
        // returned zero.
        if (isLoadingMessages.compareAndSet(false, true)) {
            if(conversation != null && conversation.getMessages() != null && !conversation.getMessages().isEmpty() && ! isAllMessagesLoaded) {
                showLoadingAnimation(true);
                gartaBexAPI.getMessageService().getMessagesByConversationId(conversation);
            }
        }
    }


    //load the MoPub banner ad
    private void setupMoPubView(MoPubView moPubView) {
        // Ad-free users get the container hidden and no ad request.
        if ((gartaBexAPI !=null && gartaBexAPI.getUserService() != null &&
                EntitlementUtil.hasAdFree(gartaBexAPI.getUserService().getLoggedInUser()))
                ) {
            adContainer.setVisibility(View.GONE);
            return;
        }

        // Uses the banner ad unit id from resources, and passes the device location when the API
        // object has one.
        moPubView.setAdUnitId(getString(R.string.mopub_banner_ad_detail_view_id));


        Location location = (Location) gartaBexAPI.getLocation();
        if(location != null) {
            moPubView.setLocation(location);
        }

        moPubView.loadAd();
        // A loaded banner hides the placeholder; a failed one shows it through
        // showLoadingAdContainer, which hides everything instead for ad-free users.
        moPubView.setBannerAdListener(new MoPubView.BannerAdListener() {
            @Override
            public void onBannerLoaded(MoPubView banner) {
                Optional.ofNullable(loadingAdContainer).ifPresent(lac->lac.setVisibility(View.GONE));
            }

            @Override
            public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
                showLoadingAdContainer();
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

    /**
     * Sets up the transient notification view shown at the bottom of the conversation.
     */
    public void setTransientView(View rootView) {
        // Wires the bottom new-message banner: a tap hides it and scrolls to the newest message,
        // and its text is capped at three quarters of the screen width, for example 810 px on a
        // 1080 px wide display.
        final FrameLayout transientFrameLayout = (FrameLayout) rootView.findViewById(R.id.bottom_notification_message_frameLayout);
        final LinearLayout notificationLinearLayout = (LinearLayout) rootView.findViewById(R.id.bottom_notification_message_linearLayout);
        final TextView bottomNotificationMessageTextView = (TextView) rootView.findViewById(R.id.bottom_notification_message);

        // The click handler is set on the frame only when the inner layout exists in this layout.
        if (notificationLinearLayout != null) {
            transientFrameLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideMessageTransient(transientFrameLayout);
                    scrollConvoToBottom();
                }
            });
        }

        // Resize TextView Notification
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;
        bottomNotificationMessageTextView.setMaxWidth((int) (screenWidth * 0.75));
    }

    /**
     * Finds the views of the message error bottom bar.
     */
    private void setErrorClickListener(View rootView) {
        // Only looks up the views here; onErrorMessageClicked attaches the click listener each
        // time a failed message is tapped.
        messageErrorBottomView = rootView.findViewById(R.id.message_error_bottom_bar);
        resendMessageErrorBottomView = rootView.findViewById(R.id.resend_error_message_button);
        deleteMessageErrorBottomView = rootView.findViewById(R.id.delete_error_message_button);
    }

    /**
     * The tray counts as visible only when its fragment is attached under its tag and the
     * container is visible, since the container can be hidden while the fragment stays.
     */
    private boolean isAttachmentTrayVisible() {
        Fragment attachmentTrayFragment =
                getChildFragmentManager().findFragmentByTag(MultiMediaMenuFragment.TAG);

        return attachmentTrayFragment != null &&
                bottomOptionMenuLinearLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Same test as isAttachmentTrayVisible, for the sticker tray fragment tag.
     */
    private boolean isStickerTrayVisible() {
        Fragment attachmentTrayFragment =
                getChildFragmentManager().findFragmentByTag("StickerTrayFragment");

        return attachmentTrayFragment != null &&
                bottomOptionMenuLinearLayout.getVisibility() == View.VISIBLE;
    }


    private void setAttachmentTrayVisible(boolean isVisible) {
        // Nothing happens when the tray already matches the requested state.
        boolean createTray = isVisible != isAttachmentTrayVisible();
        if (createTray) {
            if (isVisible) {
                // Replaces whatever sits in the bottom container with the tray and adds the change
                // to the child back stack, which onBackPress pops; commitAllowingStateLoss lets
                // this run even after state was saved.
                getChildFragmentManager().beginTransaction()
                        .addToBackStack(MultiMediaMenuFragment.TAG)
                        .replace(R.id.bottom_actions_placeHolder, MultiMediaMenuFragment.getInstance(), MultiMediaMenuFragment.TAG)
                        .commitAllowingStateLoss();

                // only restore the view when keyboard is in view
                if (isKeyboardVisible) {
                    // The keyboard is hidden first and the container appears 300 ms later, so the
                    // tray does not show while the keyboard is still taking up space.
                    UIUtils.setSoftKeyboardVisible(getActivity().getApplicationContext(), inputMessage, false);
                    bottomOptionMenuLinearLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            bottomOptionMenuLinearLayout.setVisibility(View.VISIBLE);
                        }
                    }, 300);
                } else {
                    bottomOptionMenuLinearLayout.setVisibility(View.VISIBLE);
                }

            } else {
                // On hide the container goes away at once and the keyboard returns 300 ms later,
                // if the fragment is still attached to an activity.
                bottomOptionMenuLinearLayout.setVisibility(View.GONE);

                bottomOptionMenuLinearLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            UIUtils.setSoftKeyboardVisible(getActivity().getApplicationContext(), inputMessage, true);
                        }
                    }
                }, 300);
            }
        }
    }

    /**
     * Shows the placeholder when a banner fails for a user without the ad-free entitlement; for
     * ad-free users the whole ad container is hidden instead.
     */
    private void showLoadingAdContainer() {
        if(loadingAdContainer != null) {
            if (gartaBexAPI != null && gartaBexAPI.getUserService() != null &&
                    !EntitlementUtil.hasAdFree(gartaBexAPI.getUserService().getLoggedInUser())) {
                loadingAdContainer.setVisibility(View.VISIBLE);
            } else {
                adContainer.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Get the latest draft message that you may have left behind when you left the conversation
     * to later resume it
     *
     * @param inputMessage the edit text where to place the message string
     */
    private void getDraftMessage(final EditText inputMessage) {
        // Reads the draft off the main thread and fills the field in onPostExecute only if the
        // draft is non-empty and the field is still empty; the cursor goes to the end, so a
        // 7-character draft gives selection 7.
        AsyncTask<Void, Void, String> saveDraftMessage = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                return gartaBexAPI.getMessageService().getDraftMessage(conversation);
            }

            @Override
            protected void onPostExecute(String draftMessage) {
                if (!TextUtils.isEmpty(draftMessage) && TextUtils.isEmpty(inputMessage.getText())) {
                    inputMessage.setText(draftMessage);
                    inputMessage.setSelection(draftMessage.length());
                    refreshSendButtonState();
                }
            }
        };
        saveDraftMessage.execute();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the typing bubble state, the first visible position, the pending attachments and
        // the typed text for onCreateView to restore.
        outState.putBoolean(STATE_IS_TYPING_ANIMATION_ACTIVE, messageAdapter.getShowTypingAnimation());
        outState.putInt(LISTVIEW_STATE, messageLayoutManager.findFirstVisibleItemPosition());
        outState.putSerializable(STATE_MULTIMEDIA, multiMediaMessages);

        if (inputMessage != null) {
            outState.putString(STATE_MESSAGE,inputMessage.getText().toString());
        }

        // Saves the send button tag when one is set; onCreateView reads it to restore the enabled
        // state.
        if (sendButton.getTag()!= null) {
            outState.putString(KEY_SEND_BUTTON_TAG, (String) sendButton.getTag());
        }
        // When the unreachable-recipients dialog is not currently shown, the argument is cleared
        // so the recreated fragment does not show it again.
        if(!TextUtils.isEmpty(failedNptnDisplayString) &&
                getChildFragmentManager() != null && getChildFragmentManager().findFragmentByTag(TAG_DIALOG_UNREACHABLE_APP_RECIPIENTS)== null){
            getArguments().putString(KEY_FAILED_NPTN_DISPLAY_STRING,"");
        }

        super.onSaveInstanceState(outState);
    }

    private void startSendingAnimation() {
        // The progress line expands, then fades out over 300 ms once the duration returned by
        // expandAndAnticipateHorizontally has passed.
        viewProgressLine.setVisibility(View.VISIBLE);
        int animationDuration = AnimationUtil.expandAndAnticipateHorizontally(viewProgressLine);

        viewProgressLine.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (viewProgressLine != null) {
                    AnimationUtil.fadeViewOut(viewProgressLine, 300);
                }
            }
        }, animationDuration);
    }

    private void refreshSendButtonState() {
        // Without a logged-in user there is no persona to find the other party with, so the button
        // is left as it is.
        if(gartaBexAPI.getUserService().getLoggedInUser() == null){
            return;/* just in case, the user is not yet created.*/
        }

        final ContactMethod otherParty = ConversationUtils.findOtherParty(conversation, gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona());

        // A blocked party, or no blocking service at all, swaps the whole input bar for the
        // unblock button; its tap logs unblockInputBarTapped and asks for confirmation.
        if (gartaBexAPI.getBlockingService() == null || gartaBexAPI.getBlockingService().isContactMethodBlocked(otherParty)) {
            sendButton.setVisibility(View.GONE);
            inputLinearLayout.setVisibility(View.GONE);
            unblockContactButton.setVisibility(View.VISIBLE);
            unblockContactButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HashMap<String, String> eventAttributes = new HashMap<>();
                    eventAttributes.put("screenname", getScreenName());

                    // The other party's JID is added to the event only when its JID type is 0.
                    if (JidUtil.getJidType(JidUtil.getJid(otherParty)) == 0) {
                        eventAttributes.put("otherjid", JidUtil.getJid(otherParty));
                    }
                    eventAttributes.put("messagelength", String.valueOf(conversation.getMessages().size()));

                    gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("unblockInputBarTapped", eventAttributes);
                    showBlockingDialog(TAG_DIALOG_UNBLOCKING_CONFIRMATION);
                }
            });
            return;
        } else {
            sendButton.setVisibility(View.VISIBLE);
            inputLinearLayout.setVisibility(View.VISIBLE);
            unblockContactButton.setVisibility(View.GONE);
        }

        // Text or at least one pending attachment makes the message ready; for example an empty
        // field with one picture queued still enables sending.
        boolean messageIsReady = !Util.isEmpty(inputMessage.getText().toString())
                || (multiMediaMessages != null && !multiMediaMessages.isEmpty());

        // When nothing is ready the button keeps the normal tag and send icon but is disabled,
        // whether or not the device can record audio.
        if (messageIsReady) {
            //not checking voice note
            sendButton.setTag(TAG_SEND_BUTTON_NORMAL);
            sendButton.setImageResource(R.drawable.send_button);
            sendButton.setEnabled(true);
        } else if (!AudioUtils.isRecordingSupported(getActivity()) ) {
            sendButton.setTag(TAG_SEND_BUTTON_NORMAL);
            sendButton.setImageResource(R.drawable.send_button);
            sendButton.setEnabled(false);
        } else {
            sendButton.setTag(TAG_SEND_BUTTON_NORMAL);
            sendButton.setImageResource(R.drawable.send_button);
            sendButton.setEnabled(false);
        }
    }

    private void setKeyBoardListener(View view) {

        // main listener to check for the IME
        view.getRootView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // The listener sits on the root view's tree observer and can fire after this
                // fragment's view is gone.
                if (getView() == null) {
                    // this is beyond the lifespan of the fragment. So we do nothing.
                    return;
                }

                double fragmentHeight = getView().getHeight();
                double screenHeight = getView().getRootView().getHeight();

                // the keyboard is taken as visible when the fragment uses less than 60% of the root view
                if (fragmentHeight / screenHeight < 0.6) {
                    isKeyboardVisible = true;

                    if (scrollToBottom) {
                        scrollToBottom = false;
                    }

                    // Posted so the tray is hidden after the current layout pass; the keyboard and
                    // the tray do not show at the same time.
                    bottomOptionMenuLinearLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            bottomOptionMenuLinearLayout.setVisibility(View.GONE);
                        }
                    });

                } else {
                    isKeyboardVisible = false;
                    scrollToBottom = true;
                }

            }
        });
    }

    /**
     * Position 0 is the bottom of the reversed list.
     */
    final void scrollConvoToBottom() {
        conversationRecycler.smoothScrollToPosition(0);
    }

    //endregion

    //region Listeners

    private ConversationClickListener conversationClickListener = new ConversationClickListener() {

        // Handles taps on avatars and media in the list; each branch that opens another screen
        // also closes the conversation in the message service.
        @Override
        public void onConversationAvatarClicked(int position, boolean fromSelf, ContactMethod someParty) {

            // Taps on the user's own avatar open the user profile; taps on the other party open
            // its contact profile.
            if (fromSelf) {
                // Taps on OWN avatar go to the User Profile screen, whereas taps
                // on the avatar of conversation members go to their contact profile screen.
                Intent goToProfileIntent = new Intent(getActivity(), UserProfileActivity.class);
                startActivity(goToProfileIntent);
                closeConversation();

            } else {
                navigatesToContactProfile(someParty);
            }
        }

        // The adapter position is used directly as an index into conversation.getMessages(), so
        // the adapter order must match that list.
        @Override
        public void onConversationMessageGifClicked(int position) {
            Intent intent = new Intent(getActivity(), SingleImageGalleryActivity.class);
            intent.putExtra(SingleImageGalleryActivity.BUNDLE_MESSAGE_ID, conversation.getMessages().get(position).getId());
            getActivity().startActivity(intent);
            closeConversation();
        }

        @Override
        public void onConversationMessagePictureClicked(int position) {
            Intent intent = new Intent(getActivity(), SingleImageGalleryActivity.class);
            intent.putExtra(SingleImageGalleryActivity.BUNDLE_MESSAGE_ID, conversation.getMessages().get(position).getId());
            getActivity().startActivity(intent);
            closeConversation();
        }

        // A media error on a message that did not fail to send is a load problem: the cached path
        // is dropped, the spinner shown and the GIF loaded again. A message that failed to send is
        // resent to the service's open conversation instead.
        @Override
        public void onMultiMediaGifMessageErrorClicked(int position, LinearLayout errorView, ProgressBar progressBar, GifCallbackImpl callBack) {
            final MultiMediaMessage message = (MultiMediaMessage) conversation.getMessages().get(position);

            if (message.getMessageStatus() != com.gartabex.data.Message.MESSAGE_STATUS_SENDING_FAILED) {
                gartaBexAPI.getCaching().removeLocalPath(message.getMediaUrl());
                errorView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                gartaBexAPI.getImageLoaderService().getImageGifFromMessage(message, callBack);
            }
            else {
                gartaBexAPI.getMessageService().resendMessage(gartaBexAPI.getMessageService().getOpenConversation(), message);
            }
        }

        // Same split as the GIF case, reloading the picture into its holder.
        @Override
        public void onMultiMediaPictureMessageErrorClicked(int position, LinearLayout errorView, ProgressBar progressBar, ImageView pictureHolder, PictureCallbackImpl callBack) {
            final MultiMediaMessage message = (MultiMediaMessage) conversation.getMessages().get(position);
            if (message.getMessageStatus() != com.gartabex.data.Message.MESSAGE_STATUS_SENDING_FAILED) {
                gartaBexAPI.getCaching().removeLocalPath(message.getMediaUrl());
                errorView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                gartaBexAPI.getImageLoaderService().getImageBitmapFromMessage(getActivity(), message, pictureHolder, false, callBack);
            }
            else {
                gartaBexAPI.getMessageService().resendMessage(gartaBexAPI.getMessageService().getOpenConversation(), message);
            }
        }
    };

    RecyclerView.OnScrollListener conversationOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView view, int dx, int dy) {
            // Reaching the last adapter position means the top edge of the reversed list, where
            // older messages are requested; the first position means the user is at the bottom.
            int firstVisibleItem = messageLayoutManager.findFirstVisibleItemPosition();
            Logger.debug(TAG, "onScroll " + firstVisibleItem);


            if (messageAdapter == null) {
                return;
            }

            // A user-driven scroll to the top also hides the keyboard and the tray before asking
            // loadMessages for the next page.
            if (messageLayoutManager.findLastVisibleItemPosition() == messageAdapter.getItemCount() - 1) {
                if (isUserInteractionScroll) {
                    UIUtils.setSoftKeyboardVisible(getActivity(), inputMessage, false);
                    bottomOptionMenuLinearLayout.setVisibility(View.GONE);
                }
                loadMessages();
            }

            // At the bottom the user sees new messages directly, so the new-message banner is
            // hidden.
            if (messageLayoutManager.findFirstVisibleItemPosition() == 0) {
                if (getView() != null) {
                    FrameLayout messageNotificationView = (FrameLayout) getView().findViewById(R.id.bottom_notification_message_frameLayout);
                    if (messageNotificationView != null && messageNotificationView.getVisibility() == View.VISIBLE) {
                        hideMessageTransient(messageNotificationView);
                    }
                }
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView view, int scrollState) {
            Logger.debug(TAG, "scrollState " + scrollState);
            // Any change of scroll state lets updateMessagesAdapter refresh the list again.
            isForceMessagePosition = false;
        }
    };

    private TextWatcher inputMessageTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Every change reports typing to the message service, true for non-empty text and
            // false once the field is empty.
            if (!TextUtils.isEmpty(s)) {
                gartaBexAPI.getMessageService().typingOccurred(conversation, true);
            } else {
                gartaBexAPI.getMessageService().typingOccurred(conversation, false);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // For SMS conversations the character counter is updated, counting the signature
            // length when a signature is enabled; for others the counter is hidden.
            refreshSendButtonState();

            if (isSmsCompose()) {
                if (gartaBexAPI.getStorage().isMessageSignatureEnabled()) {
                    TextUtil.checkSmsLength(s.toString(), wordsCounterTextView, gartaBexAPI.getStorage().getMessageSignatureText().length());
                } else {
                    TextUtil.checkSmsLength(s.toString(), wordsCounterTextView);
                }
            } else {
                if (wordsCounterTextView.getVisibility() == View.VISIBLE){
                    wordsCounterTextView.setVisibility(View.GONE);
                }
            }

            Matcher matcher = null;
            try {
                // matches() requires the whole input to be a URL, so text with words around a link
                // is left alone.
                matcher = Patterns.WEB_URL.matcher(s.toString());
            } catch (Exception e) {
                Logger.error(TAG, e);
            }

            // a pasted picture URL is turned into a picture attachment
            if (matcher != null && matcher.matches()) {
                // A picture URL becomes a pending picture attachment and the field is cleared,
                // which runs this watcher again with empty text.
                if (MediaUtil.isValidUrlPicture(s.toString())) {
                    onPictureSelected(s.toString());
                    inputMessage.setText(null);
                }
            }
        }
    };

    View.OnTouchListener conversationOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Any finger going down marks the scroll as user-driven and any finger lifting clears
            // it; returning false leaves touch handling to the list.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
                isUserInteractionScroll = true;
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_POINTER_UP){
                isUserInteractionScroll = false;
            }

            return false;
        }
    };

    //endregion

    //region ConversationInterface actions

    @Override
    public void onTptnSuccessfullyAllocated() {
        this.showDialog(TPTN_ALLOCATION_DIALOG);
    }

    @Override
    public void onTptnFailed(int errorCode) {
        // Error code 403 logs a screenView event and shows its own dialog, whose positive button
        // opens an email chooser and finishes the activity; other codes show the generic failure
        // dialog.
        if (errorCode == 403){
            HashMap<String, String> eventAttributes = new HashMap<>();
            eventAttributes.put("screenname", "tnGrantFailed");
            eventAttributes.put("errorcode", String.valueOf(errorCode));
            gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("screenView", eventAttributes);
            showDialog(TAG_DIALOG_ERROR_403);
        } else{
            this.showDialog(TPTN_ALLOCATION_FAILED_DIALOG);
        }
    }

    @Override
    public void onNeedsTptn() {
        showDialog("com.gartabex.android.NEEDS_TPTN_DIALOG");
    }

    //endregion

    //region MessageListener callbacks

    @Override
    public void onConversationOpened(Conversation conversation) {
        // When the service has no open conversation, the held object is swapped for the one the
        // service finds by the same id, if any.
        if (gartaBexAPI.getMessageService().getOpenConversation() == null) {
            if (this.conversation != null) {
                Conversation rightOneWeMightHaveDestroyed = gartaBexAPI.getMessageService().findConversationById(this.conversation.getId());
                if (rightOneWeMightHaveDestroyed != null) {
                    this.conversation = rightOneWeMightHaveDestroyed;
                }
            }
        }

        showLoadingAnimation(false);
        updateMessagesAdapter(true);

        // After 300 ms the adapter is told everything changed, unless the list view is gone.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (conversationRecycler != null) {
                    messageAdapter.notifyDataSetChanged();
                    if (scrollToBottom) {
                        scrollToBottom = false;
                    }
                }
            }
        }, 300);

        // Loads the conversation again from the database after the list refresh is queued.
        gartaBexAPI.getMessageService().loadConversationFromDatabase(this.conversation);
    }

    @Override
    public void onUserMessageBlocked(Conversation conversation, com.gartabex.data.Message message) {
        Logger.debug(TAG, "onUserMessageBlocked");
    }

    @Override
    public void onMessageReceived(Conversation conversation, final com.gartabex.data.Message message) {
        final View view = getView();
        // Returns when the view is gone, when there is no conversation, or when the bottom item is
        // visible, since the user can then see the new message in the list.
        if (view == null || conversation == null) return;
        int firstVisiblePosition = messageLayoutManager.findFirstVisibleItemPosition();
        int lastVisiblePosition = messageLayoutManager.findLastVisibleItemPosition();
        Logger.debug(TAG, "onMessageReceived firstVisiblePosition " + firstVisiblePosition);
        Logger.debug(TAG, "onMessageReceived lastVisiblePosition " + lastVisiblePosition);

        if (this.conversation == null || messageAdapter == null || firstVisiblePosition == 0) {
            return;
        }

        if (conversation.getId().equalsIgnoreCase(this.conversation.getId())) {
            final FrameLayout messageNotificationView = (FrameLayout) view.findViewById(R.id.bottom_notification_message_frameLayout);
            if (messageNotificationView != null && messageNotificationView.getVisibility() == View.VISIBLE) {
                // The tag holds the time the banner text last changed. A later text waits out the
                // rest of the three seconds: shown 1000 ms ago gives a 2000 ms delay, shown 5000
                // ms ago gives a negative difference and a full 3000 ms delay.
                long lastTimeStamp = (long) messageNotificationView.getTag();
                if (lastTimeStamp > 0) {
                    long difference = THREE_SECONDS - (System.currentTimeMillis() - lastTimeStamp);
                    if (difference > 0) {
                        // reset it
                        handler.postDelayed(new TransientRunnable(messageNotificationView, message), difference);
                    } else {
                        handler.postDelayed(new TransientRunnable(messageNotificationView, message), THREE_SECONDS);
                    }
                }
            }
            else if ((messageNotificationView != null)) {
                final TextView bottomNotificationMessageTextView = (TextView) messageNotificationView.findViewById(R.id.bottom_notification_message);
                if (bottomNotificationMessageTextView == null) return;
                bottomNotificationMessageTextView.setText(getTransientText(message));
                messageNotificationView.setTag(System.currentTimeMillis());
                showMessageTransient(messageNotificationView);
            }
        }
    }

    /**
     * The Invite Prompt Banner is only shown for SMS conversations with a participant that is not
     * a Next+ user and is not blocked. After "Not now" or "Send" it is shown again only once the
     * stored counter for the conversation reaches its threshold.
     */

    private void checkDisplayInviteBanner(View rootView) {

        // Shows the invite banner only for SMS conversations with a party that is not an app user,
        // is not blocked, and has the prompt enabled in storage.
        if (conversation == null) {
            inviteBanner.setVisibility(View.GONE);
            return;
        }

        ContactMethod otherParty = ConversationUtils.findOtherParty(conversation,
                gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona());

        if (otherParty == null || !gartaBexAPI.getStorage().enabledInvitePrompt()) {
            inviteBanner.setVisibility(View.GONE);
            return;
        }

        if (isSmsCompose()) {

            if (!ConversationUtils.isGartaBexUser(otherParty)) {

                Logger.debug(TAG, "checkDisplayInviteBanner gartaBexAPI.getBlockingService().isContactMethodBlocked(otherParty): " + gartaBexAPI.getBlockingService().isContactMethodBlocked(otherParty));

                if (!gartaBexAPI.getBlockingService().isContactMethodBlocked(otherParty)) {
                    HashMap<String, Integer> acceptInviteBannerHashMap = gartaBexAPI.getStorage().getAcceptInviteBannerList();
                    HashMap<String, Integer> declineInviteBannerHashMap = gartaBexAPI.getStorage().getDeclinedInviteBannerList();

                    // A conversation in neither stored map has never had the banner answered, so
                    // it is shown.
                    if (!acceptInviteBannerHashMap.containsKey(conversation.getId()) && !declineInviteBannerHashMap.containsKey(conversation.getId())) {
                        setInviteBannerValues(rootView);
                    } else {
                        // The declined map is checked before the accepted one. Below its
                        // threshold, saveDeclineInviteBannerList is called for the conversation
                        // and the banner stays hidden; at the threshold it is shown again.
                        if (declineInviteBannerHashMap.containsKey(conversation.getId())) {
                            int declineInviteCount = declineInviteBannerHashMap.get(conversation.getId());
                            if (declineInviteCount >= INVITE_BANNER_DISMISS_COUNT) {
                                setInviteBannerValues(rootView);
                            } else {
                                gartaBexAPI.getStorage().saveDeclineInviteBannerList(conversation.getId());
                                inviteBanner.setVisibility(View.GONE);
                            }
                        } else if (acceptInviteBannerHashMap.containsKey(conversation.getId())) {
                            // Same rule for conversations where an invite was sent, with
                            // INVITE_BANNER_SENT_COUNT as the threshold.
                            int sentInviteCount = acceptInviteBannerHashMap.get(conversation.getId());
                            if (sentInviteCount >= INVITE_BANNER_SENT_COUNT) {
                                setInviteBannerValues(rootView);
                            } else {
                                gartaBexAPI.getStorage().saveAcceptInviteBannerList(conversation.getId());
                                inviteBanner.setVisibility(View.GONE);
                            }
                        }
                    }
                } else {
                    inviteBanner.setVisibility(View.GONE);
                }
            } else {
                inviteBanner.setVisibility(View.GONE);
            }
        } else {
            inviteBanner.setVisibility(View.GONE);
        }
    }

    private void setInviteBannerValues(View rootView) {
        // Title and body come from the remote config service.
        inviteBanner.setVisibility(View.VISIBLE);
        ((TextView) inviteBanner.findViewById(R.id.invite_title_textView)).setText(gartaBexAPI.getFirebaseConfigService().getInviteBannerTitle());
        ((TextView) inviteBanner.findViewById(R.id.invite_body_textView)).setText(gartaBexAPI.getFirebaseConfigService().getInviteBannerBody());
        ((Button) inviteBanner.findViewById(R.id.invite_not_now_button)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // "Not now" resets the declined entry for this conversation, which
                // checkDisplayInviteBanner then counts from, and slides the banner away.
                gartaBexAPI.getStorage().resetDeclinedInviteBannerList(conversation.getId());
                ConversationFragment.this.hideBannerAnimated(inviteBanner);
            }
        });

        ((Button) rootView.findViewById(R.id.invite_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Slides the banner up by the full height of its parent over 600 ms; only when the
                // slide ends is it hidden, the tap logged and the invite dialog shown.
                Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f);
                animation.setDuration(600);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        rootView.findViewById(R.id.invite_banner_linearLayout).setVisibility(View.GONE);
                        HashMap<String, String> eventAttributes = new HashMap<>();
                        eventAttributes.put("screenname", getScreenName());
                        gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("smsConvoInviteBannerTapped", eventAttributes);
                        showDialog(INPUT_MESSAGE_DIALOG);
                        // Resets the accepted entry so the banner is counted from zero for this
                        // conversation again.
                        gartaBexAPI.getStorage().resetAcceptedInviteBannerList(conversation.getId());
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                rootView.findViewById(R.id.invite_banner_linearLayout).startAnimation(animation);
            }
        });
    }

    /**
     * Hides the banner, puts in the new text, and shows it again.
     */
    private void concatenateMessageTransient(View frameLayout, String title) {
        frameLayout.setVisibility(View.GONE);
        TextView message = (TextView) frameLayout.findViewById(R.id.bottom_notification_message);
        if (message != null) {
            message.setText(title);
            showMessageTransient(frameLayout);
        }
    }

    private void showMessageTransient(View view) {
        view.setVisibility(View.VISIBLE);
    }

    private void hideMessageTransient(View view) {
        view.setVisibility(View.GONE);
    }

    /**
     * Returns an empty string when the fragment is detached or the message is null.
     */
    private String getTransientText(com.gartabex.data.Message message) {
        if (getActivity() == null) return "";
        if (message == null) return "";

        // Picks the author's name from the contact first name, then the persona first name, then
        // the first word of a display string with a space in it (so "A B" gives "A"), then the
        // whole display string, and finally the conversation topic.
        String firstName;
        if (message.getAuthor().getContact() != null && !TextUtils.isEmpty(message.getAuthor().getContact().getFirstName())) {
            firstName = message.getAuthor().getContact().getFirstName();
        } else if (message.getAuthor().getPersona() != null && !TextUtils.isEmpty(message.getAuthor().getPersona().getFirstName())) {
            firstName = message.getAuthor().getPersona().getFirstName();
        } else if (message.getAuthor() != null && message.getAuthor().getDisplayString() != null && message.getAuthor().getDisplayString().trim().contains(" ")) {
            firstName = message.getAuthor().getDisplayString().split(" ")[0];
        } else if (message.getAuthor() != null && message.getAuthor().getDisplayString() != null) {
            firstName = message.getAuthor().getDisplayString();
        } else {
            firstName = conversation.getTopic();
        }

        Logger.debug(TAG, "getTransientText "+(firstName==null));

        // Media messages read as the name followed by a subtitle; for game messages a subtitle
        // holding %s gets the name placed inside it instead; any other message shows its text.
        if (message instanceof MultiMediaMessage) {
            String subTitle = getMultiMediaMessageSubtitle(message);
            return firstName.concat(" ").concat(subTitle);
        } else if (message instanceof GameMessage) {
            String subTitle = getMultiMediaMessageSubtitle(message);
            if (subTitle.contains("%s")) {
                return String.format(Locale.US, subTitle, firstName);
            }

            return firstName.concat(" ").concat(subTitle);
        }

        return message.getContent().getText();
    }

    private String getMultiMediaMessageSubtitle(com.gartabex.data.Message message) {
        String subtitle;
        if (message instanceof MultiMediaMessage) {
            MultiMediaMessage multiMediaMessage = (MultiMediaMessage) message;
            Logger.debug(TAG, "getMultiMediaMessageSubtitle getAssetType "+multiMediaMessage.getAssetType());
            // The gif MIME type is tested first, so a GIF is reported as a GIF whatever its asset
            // type; then the sticker, cutout and audio asset types, with picture as the fallback.
            if (multiMediaMessage.getMimeType().equals("image/gif")) {
                subtitle = getResources().getString(R.string.notification_gif_received);

            } else if (multiMediaMessage.getAssetType().equalsIgnoreCase(ImageLoaderService.MultiMediaAssetType.StickersLol.toString())) {
                subtitle = getString(R.string.notification_sticker_received);

            } else if (multiMediaMessage.getAssetType().equalsIgnoreCase(ImageLoaderService.MultiMediaAssetType.Stickers.toString())) {
                subtitle = getString(R.string.notification_cutout_received);

            } else if (multiMediaMessage.getAssetType().equals(ImageLoaderService.MultiMediaAssetType.WalkieTalkie.toString())) {
                subtitle = getResources().getString(R.string.notification_audio_received);

            } else {
                subtitle = getResources().getString(R.string.notification_image_received);
            }
        } else if (message instanceof GameMessage) {
            subtitle = getResources().getString(R.string.unsupported_attachment_string);
        } else {
            subtitle = getResources().getString(R.string.notification_image_received);
        }

        return subtitle;
    }

    private void hideBannerAnimated(final View view) {
        // Unlike the invite-button slide, this one ends at minus its own height; the view is
        // hidden when the animation ends, while the dismissal event is logged when the slide
        // starts.
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
        animation.setDuration(600);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(animation);

        HashMap<String, String> eventAttributes = new HashMap<>();
        eventAttributes.put("screenname", getScreenName());
        gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("smsConvoInviteBannerDismissed", eventAttributes);
    }

    @Override
    protected boolean needsPresencePolling() {
        return true;
    }

    @Override
    public void onSendMessageSuccess(Conversation conversation, com.gartabex.data.Message message, HashMap<String, String> cookie) {

        // Ends the Firebase app indexing action for the sent message; any exception is only logged
        // so sending is not affected.
        try {
            FirebaseUserActions.getInstance().end(
                    new Action.Builder("SendAction")
                            .setObject("Send Message", String.format(Locale.US, "np://message/%s", message.getId()))
                            .build()
            );
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
        // Counts every successful send, whether or not the screen is visible.
        gartaBexAPI.getStorage().increaseSuccessfulMessage();

        // only report the chatPost event from the fragment currently visible to the user
        if (getUserVisibleHint()) {
            HashMap<String, Object> eventAttributes = new HashMap<>();
            eventAttributes.put("screenname", getScreenName());
            eventAttributes.put("paidamount", 0.0f);
            // Inside this method conversation is the parameter, not the field.
            if (conversation != null) {
                if (conversation.getId() != null) {
                    eventAttributes.put("threadid", conversation.getId());
                }
                if (conversation.getContactMethods() != null) {
                    gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona();

                    // Each JID other than the user's own sets recipient, and each phone-type
                    // address sets recipienttn; with several such contact methods the last one
                    // written wins.
                    for (ContactMethod scm : conversation.getContactMethods()) {
                        if (scm.getContactMethodType() != null) {
                            switch (scm.getContactMethodType()) {
                                case JID:
                                    if (!scm.getAddress().equalsIgnoreCase(gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona().getJidContactMethod().getAddress())) {
                                        eventAttributes.put("recipient", scm.getAddress());
                                    }
                                    break;
                                case PSTN_MOBILE:
                                case PSTN_HOME:
                                case PSTN_WORK:
                                case PSTN_OTHER:
                                case TPTN:
                                    Optional.ofNullable(scm.getAddress()).ifPresent( tn-> eventAttributes.put("recipienttn", tn));
                                    break;
                            }
                        }
                        // A contact method whose persona id matches the current persona sets
                        // personaid, and any other persona sets recipientpersona.
                        if (scm.getPersona() != null && scm.getPersona().getId() != null && gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona() != null
                                && gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona().getId() != null) {
                            if (gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona().getId().equalsIgnoreCase(scm.getPersona().getId())) {
                                eventAttributes.put("personaid", scm.getPersona().getId());
                            } else {
                                eventAttributes.put("recipientpersona", scm.getPersona().getId());
                            }
                        }
                    }
                }

                if (message != null) {
                    String messageContent = null;
                    String messageId = null;

                    MessageContent content = message.getContent();
                    messageId = message.getId();
                    // The message id and length are added only when the message has content, and
                    // the length only for non-empty text.
                    if (content != null) {
                        messageContent = content.getText();
                        if (messageId != null) {
                            eventAttributes.put("messageid", messageId);
                        }

                        if (messageContent != null && messageContent.length() > 0) {
                            eventAttributes.put("messagelength", messageContent.length());
                        }
                    }

                    // message type analytics
                    if (message instanceof MultiMediaMessage) {
                        MultiMediaMessage multiMediaMessage = (MultiMediaMessage) message;

                        String mime = multiMediaMessage.getMimeType();

                        if (mime != null) {
                            // PNGs with a sticker asset type are reported as sticker or cutout,
                            // with the pack and sticker ids from the cookie for stickers; other
                            // types are classed by MIME type, and non-media messages as inmoji or
                            // text.
                            if (mime.equalsIgnoreCase("image/png") && multiMediaMessage.getAssetType() != null &&
                                    (multiMediaMessage.getAssetType().equalsIgnoreCase(ImageLoaderService.MultiMediaAssetType.StickersLol.toString())
                                            || multiMediaMessage.getAssetType().equalsIgnoreCase(ImageLoaderService.MultiMediaAssetType.Stickers.toString()))) {
                                if (multiMediaMessage.getAssetType().equalsIgnoreCase(ImageLoaderService.MultiMediaAssetType.StickersLol.toString())) {
                                    eventAttributes.put("messagetype", "sticker");
                                    if (cookie != null && cookie.size() > 0 && cookie.containsKey(COOKIE_HASHMAP_STICKER_PACK_GROUP_ID_KEY) && cookie.containsKey(COOKIE_HASHMAP_STICKER_NAME)) {
                                        eventAttributes.put("packid", cookie.get(COOKIE_HASHMAP_STICKER_PACK_GROUP_ID_KEY));
                                        eventAttributes.put("stickerid", cookie.get(COOKIE_HASHMAP_STICKER_NAME));
                                    }
                                } else if (multiMediaMessage.getAssetType().equalsIgnoreCase(ImageLoaderService.MultiMediaAssetType.Stickers.toString())) {
                                    eventAttributes.put("messagetype", "cutout");
                                }
                            } else if (mime.equalsIgnoreCase("image/jpeg") || mime.equalsIgnoreCase("image/png")) {
                                eventAttributes.put("messagetype", "image");
                            } else if (mime.equalsIgnoreCase("image/gif")) {
                                eventAttributes.put("messagetype", "gif");
                            } else if (mime.equalsIgnoreCase("audio/mp4")) {
                                eventAttributes.put("messagetype", "voicenote");
                            } else if (mime.equalsIgnoreCase("video/mp4")) {
                                eventAttributes.put("messagetype", "video");

                            }
                        }
                    } else {
                        if (ConversationUtils.checkInEmoji(message)) {
                            eventAttributes.put("messagetype", "inmoji");
                        } else {
                            eventAttributes.put("messagetype", "text");
                        }
                    }
                }

                Logger.debug("ChatPostGetAddress", "conversation chatposthashmap:" + eventAttributes);
                gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEventObjects("chatPost", eventAttributes);
            }
        }
    }

    @Override
    public void onSendMessageFailed(Conversation conversation, com.gartabex.data.Message message, int errorCode) {
        Logger.debug(TAG, "onSendMessageFailed");
        // The error label defaults to "XMPP Disconnected" for codes other than 1000 and 1001.
        String errorType = "XMPP Disconnected";
        switch (errorCode) {
            case 1001:
                errorType="TPTN Allocation Failed";
                break;
            case 1000:
                // Code 1000 shows a progress dialog and loads store products; onProductsLoaded or
                // onProductsLoadingFailed dismisses the dialog.
                errorType="Missing Entitlements";
                // load the products so an entitlement can be bought
                showProgressDialog(getResources().getString(R.string.message_loading_products));
                gartaBexAPI.getStoreService().getProducts("ANDROID", Util.getCountryCode(gartaBexAPI),
                        Util.getLanguage(gartaBexAPI.getUserService()), GeneralUtil.getAppVersion(getActivity()), 101, GeneralUtil.getAppNetworkId(getActivity()));
                break;
            default:
                Logger.debug(TAG, "onSendMessageFailed(): default block reached for error code " + errorCode);
                // Only the default branch clears the input; for codes 1000 and 1001 the typed text
                // stays.
                inputMessage.setText(null);
        }
        HashMap<String, String> eventAttributes = new HashMap<>();
        eventAttributes.put("error", errorType);
        eventAttributes.put("errorcode", Integer.toString(errorCode));
        eventAttributes.put("screenname", getScreenName());

        gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("chatSendErr", eventAttributes);

    }

    @Override
    public void onSendMessagePolicyViolation(Conversation conversation, com.gartabex.data.Message message, int errorCode,
                                             String violationText, String entitlementType) {
        Logger.debug(TAG, "onSendMessagePolicyViolation errorCode "+errorCode +" entitlementMissingText "+violationText +" entitlementMissingCode "+entitlementType);
        // Code 10 with an entitlement type loads the products and shows the promo dialog; with no
        // entitlement type it shows the international-message dialog.
        switch (errorCode) {
            case 10:

                // A detached fragment cannot show dialogs, so it stops here.
                if(getActivity() == null) {
                    return;
                }

                if (!TextUtils.isEmpty(entitlementType)) {
                    gartaBexAPI.getStoreService().getProducts("ANDROID".toUpperCase(), Util.getCountryCode(gartaBexAPI),
                            Locale.getDefault().toString(), GeneralUtil.getAppVersion(getActivity()),
                            101, GeneralUtil.getAppNetworkId(getActivity()));
                    // show prompt to buy entitlement
                    showPromoDialog(violationText, entitlementType);
                } else {
                    // show prompt that an international sms has been blocked
                    showDialog(TAG_DIALOG_SEND_ERROR_MESSAGE_INTERNATIONAL);
                }
                break;
            default:
                Logger.debug(TAG, "onSendMessageFailed(): default block reached for error code " + errorCode);
                // Other codes clear the input.
                inputMessage.setText(null);
        }

    }

    private void showPromoDialog(final String promoText, final String promoType) {

        // The event carries the thread id and the last phone-type address of the conversation; if
        // reading either throws, for example on a null conversation, a placeholder value is logged
        // instead.
        HashMap<String, String> eventAttributes = new HashMap<>();
        try {
            eventAttributes.put("threadid", conversation.getId());
        } catch (Exception e) {
            eventAttributes.put("threadid", "did-not-find-thred-id");
        }
        try {
            Iterator<ContactMethod> cursor = conversation.getContactMethods().iterator();
            while(cursor.hasNext()) {
                ContactMethod scm = cursor.next();
                if (scm.getContactMethodType() == ContactMethod.ContactMethodType.TPTN ||
                        scm.getContactMethodType() == ContactMethod.ContactMethodType.PSTN_HOME ||
                        scm.getContactMethodType() == ContactMethod.ContactMethodType.PSTN_MOBILE ||
                        scm.getContactMethodType() == ContactMethod.ContactMethodType.PSTN_OTHER ||
                        scm.getContactMethodType() == ContactMethod.ContactMethodType.PSTN_WORK) {
                    eventAttributes.put("tn", scm.getAddress());
                }
            }
        } catch (Exception e) {
            eventAttributes.put("tn", "Did-not-find-TN");
        }
        eventAttributes.put("screenname", getScreenName());
        gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("mpuDisplay", eventAttributes);

        // The promo product is fetched asynchronously; the dialog is built in the listener, and
        // only when the fragment is still attached to an activity.
        gartaBexAPI.getStoreService().getPromoProduct(promoText, promoType,
                "ANDROID".toUpperCase(), Util.getCountryCode(gartaBexAPI), Locale.getDefault().toString(),
                GeneralUtil.getAppVersion(getActivity()), GeneralUtil.getAppNetworkId(getActivity()), new StoreService.PromoProductListner() {
                    @Override
                    public void onProductFound(final Product product) {

                        View customDialogView = null;
                        AlertDialog.Builder alertDialog = null;
                        if (getActivity() != null) {
                            customDialogView = getActivity().getLayoutInflater().inflate(R.layout.custom_list_dialog, null);
                            alertDialog = new AlertDialog.Builder(getActivity());
                        }

                        // With no product, a simple OK dialog is shown, and pressing OK logs
                        // mpuDismiss.
                        if (product == null && alertDialog != null) {
                            alertDialog.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    HashMap<String, String> eventAttributes = new HashMap<>();
                                    try {
                                        eventAttributes.put("threadid", conversation.getId());
                                    } catch (Exception e) {
                                        eventAttributes.put("threadid", "did-not-find-thred-id");
                                    }
                                    try {
                                        Iterator<ContactMethod> cursor = conversation.getContactMethods().iterator();
                                        while(cursor.hasNext()) {
                                            ContactMethod scm = cursor.next();
                                            if (scm.getContactMethodType() == ContactMethod.ContactMethodType.TPTN ||
                                                    scm.getContactMethodType() == ContactMethod.ContactMethodType.PSTN_HOME ||
                                                    scm.getContactMethodType() == ContactMethod.ContactMethodType.PSTN_MOBILE ||
                                                    scm.getContactMethodType() == ContactMethod.ContactMethodType.PSTN_OTHER ||
                                                    scm.getContactMethodType() == ContactMethod.ContactMethodType.PSTN_WORK) {
                                                eventAttributes.put("tn", scm.getAddress());
                                            }
                                        }
                                    } catch (Exception e) {
                                        eventAttributes.put("tn", "Did-not-find-TN");
                                    }
                                    eventAttributes.put("screenname", getScreenName());
                                    gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("mpuDismiss", eventAttributes);
                                }
                            });
                            AlertDialog dialog = alertDialog.create();
                            dialog.setTitle(getResources().getString(R.string.promo_dialog_generic_title));
                            dialog.setMessage(getResources().getString(R.string.promo_dialog_generic_message));
                            dialog.show();
                            return;
                        }

                        ListView conversationPromoList = null;
                        TextView promoDialogmessage = null;

                        if (customDialogView != null) {
                            conversationPromoList = (ListView) customDialogView.findViewById(R.id.custom_dialog_listView);
                            promoDialogmessage = (TextView) customDialogView.findViewById(R.id.custom_dialog_textView);
                        }

                        ArrayAdapter<String> buttonAdapter = null;
                        if (getActivity() != null) {
                            buttonAdapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_list_item_conversation_purchase);
                        }

                        String productDisplayString = null;
                        if (product != null && buttonAdapter != null) {

                            String currencySymbol = null;
                            try {
                                // Currency.getInstance throws IllegalArgumentException for an
                                // unknown code; in that case, or when the symbol comes back empty,
                                // CurrencyUtil supplies it from the code.
                                Currency currency = Currency.getInstance(product.getCurrency());
                                currencySymbol = currency.getSymbol();
                            } catch (IllegalArgumentException e) {
                                Logger.error(TAG, e);
                            }

                            if (TextUtils.isEmpty(currencySymbol)) {
                                currencySymbol = CurrencyUtil.getCurrencySymbolForCode(product.getCurrency());
                            }
                            // The row text comes from the promo_dialog_product resource with the
                            // name and the symbol joined to the price, for example "$" with "2.99"
                            // giving "$2.99".
                            productDisplayString = String.format(getResources().getString(R.string.promo_dialog_product), product.getName(), currencySymbol + product.getDisplayPrice());
                            buttonAdapter.add(productDisplayString);

                            HashMap<String, String> eventAttributes = new HashMap<>();
                            try {
                                eventAttributes.put("threadid", conversation.getId());
                            } catch (Exception e) {
                                eventAttributes.put("threadid", "did-not-find-thred-id");
                            }
                            try {
                                Iterator<ContactMethod> cursor = conversation.getContactMethods().iterator();
                                while(cursor.hasNext()) {
                                    ContactMethod scm = cursor.next();
                                    if (scm.getContactMethodType() == ContactMethod.ContactMethodType.TPTN ||
                                            scm.getContactMethodType() == ContactMethod.ContactMethodType.PSTN_HOME ||
                                            scm.getContactMethodType() == ContactMethod.ContactMethodType.PSTN_MOBILE ||
                                            scm.getContactMethodType() == ContactMethod.ContactMethodType.PSTN_OTHER ||
                                            scm.getContactMethodType() == ContactMethod.ContactMethodType.PSTN_WORK) {
                                        eventAttributes.put("tn", scm.getAddress());
                                    }
                                }
                            } catch (Exception e) {
                                eventAttributes.put("tn", "Did-not-find-TN");
                            }
                            eventAttributes.put("buttonstring", productDisplayString);
                            eventAttributes.put("skuid", product.getExternalProductId());
                            eventAttributes.put("screenname", getScreenName());
                            gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("mpuFeaturedSKU", eventAttributes);
                        }

                        // The list always ends with the store and invite rows after any product
                        // row, and the dialog is built only when the adapter and both views exist.
                        if (buttonAdapter != null && conversationPromoList != null && promoDialogmessage != null) {
                            buttonAdapter.add(getResources().getString(R.string.promo_dialog_store));
                            buttonAdapter.add(getResources().getString(R.string.promo_dialog_invite));
                            conversationPromoList.setAdapter(buttonAdapter);
                            promoDialogmessage.setText(getResources().getString(R.string.promo_dialog_message));

                            alertDialog.setView(customDialogView);
                            alertDialog.setTitle(getResources().getString(R.string.promo_dialog_generic_title));
                            alertDialog.setPositiveButton(getResources().getString(R.string.promo_dialog_later), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    HashMap<String, String> eventAttributes = new HashMap<>();
                                    try {
                                        eventAttributes.put("threadid", conversation.getId());
                                    } catch (Exception e) {
                                        eventAttributes.put("threadid", "did-not-find-thred-id");
                                    }
                                    try {
                                        Iterator<ContactMethod> cursor = conversation.getContactMethods().iterator();
                                        while(cursor.hasNext()) {
                                            ContactMethod scm = cursor.next();
                                            if (scm.getContactMethodType() == ContactMethod.ContactMethodType.TPTN ||
                                                    scm.getContactMethodType() == ContactMethod.ContactMethodType.PSTN_HOME ||
                                                    scm.getContactMethodType() == ContactMethod.ContactMethodType.PSTN_MOBILE ||
                                                    scm.getContactMethodType() == ContactMethod.ContactMethodType.PSTN_OTHER ||
                                                    scm.getContactMethodType() == ContactMethod.ContactMethodType.PSTN_WORK) {
                                                eventAttributes.put("tn", scm.getAddress());
                                            }
                                        }
                                    } catch (Exception e) {
                                        eventAttributes.put("tn", "Did-not-find-TN");
                                    }
                                    eventAttributes.put("screenname", getScreenName());
                                    gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("mpuDismiss", eventAttributes);
                                }
                            });

                            final AlertDialog alert = alertDialog.create();

                            final ArrayAdapter<String> arrayAdapter = buttonAdapter;

                            conversationPromoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                                @Override
                                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                                    // Rows are matched by their text: the store row opens the
                                    // store screen, the invite row opens the invite dialog, and
                                    // any other row buys the product.
                                    if (arrayAdapter.getItem(position).toString().equals(getResources().getString(R.string.promo_dialog_store))) {
                                        Intent storeIntent = new Intent(getActivity(), StoreActivity.class);
                                        storeIntent.putExtra("com.android.gartabex.store.NAVIGATE", "1");
                                        startActivity(storeIntent);
                                        closeConversation();

                                        gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("mpuViewStore", null);
                                    } else if (arrayAdapter.getItem(position).toString().equals(getResources().getString(R.string.promo_dialog_invite))) {
                                        showDialog(INPUT_MESSAGE_DIALOG);

                                        HashMap<String, String> eventAttributes = new HashMap<>();
                                        try {
                                            eventAttributes.put("threadid", conversation.getId());
                                        } catch (Exception e) {
                                            eventAttributes.put("threadid", "did-not-find-thred-id");
                                        }
                                        try {
                                            Iterator<ContactMethod> cursor = conversation.getContactMethods().iterator();
                                            while(cursor.hasNext()) {
                                                ContactMethod scm = cursor.next();
                                                if (scm.getContactMethodType() == ContactMethod.ContactMethodType.TPTN ||
                                                        scm.getContactMethodType() == ContactMethod.ContactMethodType.PSTN_HOME ||
                                                        scm.getContactMethodType() == ContactMethod.ContactMethodType.PSTN_MOBILE ||
                                                        scm.getContactMethodType() == ContactMethod.ContactMethodType.PSTN_OTHER ||
                                                        scm.getContactMethodType() == ContactMethod.ContactMethodType.PSTN_WORK) {
                                                    eventAttributes.put("tn", scm.getAddress());
                                                }
                                            }
                                        } catch (Exception e) {
                                            eventAttributes.put("tn", "Did-not-find-TN");
                                        }
                                        eventAttributes.put("screenname", getScreenName());
                                        gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("mpuInvite", eventAttributes);
                                    } else if (product != null) {
                                        // Purchases use request code 100, which onActivityResult
                                        // routes to the purchase handling.
                                        if (product.isRecurring()) {
                                            gartaBexAPI.getStoreService().makeSubscriptionPurchase(getActivity(), product, 100);

                                        } else {
                                            gartaBexAPI.getStoreService().makeConsumablePurchase(getActivity(), product, 100);
                                        }
                                    }

                                    alert.dismiss();
                                }
                            });
                            alertDialog.show();
                        }
                    }
                }
        );
    }

    @Override
    protected String getScreenName() {
        // Used as the screenname value in the analytics events from this screen.
        return "Chat";
    }

    private void setActionBar(AppCompatActivity activity) {

        // Turns on the options menu, sets a back-arrow home button and a flat action bar.
        setHasOptionsMenu(true);
        ((BaseActivity)activity).setHomeButtonVisibility(true, true);

        ActionBar actionbar = activity.getSupportActionBar();

        // gartabex elevation is 0dp(no shadow)
        actionbar.setElevation(0);

        // The custom view sits on the right and is centred vertically.
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL);



        LayoutInflater inflater = LayoutInflater.from(activity);
        View actionbarCustomView = inflater.inflate(R.layout.actionbar_custom, null);
        // Kept so contact callbacks can refresh the title later through setActionBarTexts.
        this.actionBarCustomView = actionbarCustomView;
        inviteButton = (ImageButton) actionBarCustomView.findViewById(R.id.actionbar_btn_invite);
        if (inviteButton != null) {
            inviteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HashMap<String,String> inviteTapEventAttributes = new HashMap<>();
                    inviteTapEventAttributes.put("screenname", getScreenName());
                    gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("inviteContactTap", inviteTapEventAttributes);
                    showDialog(INPUT_MESSAGE_DIALOG);
                }
            });
        }


        setActionBarTexts(actionBarCustomView);
        actionbar.setCustomView(actionbarCustomView, layoutParams);

        View backButtonView = actionbarCustomView.findViewById(R.id.action_bar_extended_back);
        // The custom back button delegates to the activity's back handling.
        backButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });
        actionbar.setDisplayShowCustomEnabled(true);
    }

    private void setActionBarTexts(View actionbarCustomView){
        // Does nothing until the fragment is attached, the user is logged in and the conversation
        // is known.
        if(conversation == null || actionbarCustomView == null || !isAdded() || getActivity() == null ||
                !gartaBexAPI.getUserService().isLoggedIn())
        {
            return;
        }

        TextView topView = (TextView) actionbarCustomView.findViewById(R.id.actionbar_title);
        // A non-empty topic other than the unknown-contact text is shown as it is; otherwise a
        // title is built by TextUtil, saved as the topic through the message service and shown.
        if (conversation.getTopic() != null && conversation.getTopic().length() != 0 && !conversation.getTopic().equalsIgnoreCase(actionbarCustomView.getResources().getString(R.string.unknown_contact))) {
            if (conversation.getTopic() != null) {
                topView.setText(conversation.getTopic());
            }
        } else {
            String displayInTitle = TextUtil.getConversationTitle(conversation, actionbarCustomView.getResources().getString(R.string.unknown_contact));
            gartaBexAPI.getMessageService().setTopic(conversation, displayInTitle);
            topView.setText(displayInTitle);
        }
    }


    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        Logger.debug(TAG, "onCreateOptionsMenu");
        // Leaves the menu empty when the user is not logged in, and for NP conversations.
        if(gartaBexAPI == null ||
                (gartaBexAPI != null && !gartaBexAPI.getUserService().isLoggedIn())) return;

        if(isNpConvo) {
            //Hide the menu item. Hide whole menu.
            return;
        }

        inflater.inflate(R.menu.conversation, menu);

        ContactMethod someParty = null;
        if (conversation != null) {
            someParty = ConversationUtils.findOtherParty(conversation, gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona());
        }

        Contact contact = null;
        Persona persona = null;
        if (someParty != null) {
            contact = someParty.getContact();
            persona = someParty.getPersona();
        }

        MenuItem addContactsMenuItem = menu.findItem(R.id.menu_add_contacts);
        MenuItem addFavoritesMenuItem = menu.findItem(R.id.menu_profile_favorite);

        // With a contact, add-contact is hidden and favourite shows unless the party is already a
        // favourite; with only a persona, or with neither, add-contact shows and favourite is
        // hidden.
        if (contact != null && persona != null) {
            addContactsMenuItem.setVisible(false);
            if (gartaBexAPI.getContactsService().isFavorite(someParty)) {
                // hide favorites if favorite already in contacts
                addFavoritesMenuItem.setVisible(false);
            } else {
                addFavoritesMenuItem.setVisible(true);
            }
        } else if (persona != null) {
            addContactsMenuItem.setVisible(true);
            addFavoritesMenuItem.setVisible(false);
        } else if (contact != null) {
            addContactsMenuItem.setVisible(false);
            if (gartaBexAPI.getContactsService().isFavorite(someParty)) {
                // hide favorites if favorite already in contacts
                addFavoritesMenuItem.setVisible(false);
            } else {
                addFavoritesMenuItem.setVisible(true);
            }
        } else {
            addContactsMenuItem.setVisible(true);
            addFavoritesMenuItem.setVisible(false);
        }

        MenuItem blockMenuItem = menu.findItem(R.id.menu_block);
        MenuItem unblockMenuItem = menu.findItem(R.id.menu_unblock);

        // Block and unblock are both hidden when the party has no valid JID or its JID type is 0;
        // otherwise exactly one of them shows, depending on whether the party is blocked.
        final String recipientJid = JidUtil.getJid(someParty);
        if (TextUtils.isEmpty(recipientJid) || !JidUtil.isJid(recipientJid)) {
            // how do you block a non-Next+ user
            blockMenuItem.setVisible(false);
            unblockMenuItem.setVisible(false);
            return;
        }

        if (JidUtil.getJidType(recipientJid) == 0) {
            blockMenuItem.setVisible(false);
            unblockMenuItem.setVisible(false);
            return;
        }

        boolean isContactBlocked = gartaBexAPI.getBlockingService().isContactMethodBlocked(someParty);
        Logger.debug(TAG, "onCreateOptionsMenu isBlocked " + isContactBlocked);
        if (isContactBlocked) {
            blockMenuItem.setVisible(false);
            unblockMenuItem.setVisible(true);
        } else {
            blockMenuItem.setVisible(true);
            unblockMenuItem.setVisible(false);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The call item exists only after onCreateOptionsMenu inflated the menu.
        MenuItem callItem = menu.findItem(R.id.menu_conversation_call);

        if (callItem != null) {

            ContactMethod someParty = ConversationUtils.findOtherParty(conversation, gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona());
            if (someParty != null) {
                // The call item's visibility is changed only when calling is enabled in the
                // application; then a blocked party hides it.
                if(GartaBexApplication.isCallingEnabled) {
                    if (gartaBexAPI.getBlockingService().isContactMethodBlocked(someParty)) {
                        // hide Call button if user blocked
                        callItem.setVisible(false);
                    } else {
                        callItem.setVisible(true);
                    }
                }
                // hide invite button when is a Next+ user
                if (inviteButton != null) {
                    if (someParty.getPersona() != null || ConversationUtils.isGartaBexUser(someParty)) {
                        inviteButton.setVisibility(View.GONE);
                    } else {
                        if (gartaBexAPI.getBlockingService().isContactMethodBlocked(someParty)) {
                            // hide invite to user if blocked
                            inviteButton.setVisibility(View.GONE);
                        } else {
                            inviteButton.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Logger.debug(TAG, "onMenuItemSelected(), id: " + id);

        ContactMethod someParty;
        Persona persona;
        switch (id) {
            case R.id.menu_view_profile:
                someParty = ConversationUtils.findOtherParty(conversation, gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona());
                navigatesToContactProfile(someParty);
                break;
            case R.id.menu_conversation_call:
                // Calls at once when the calling permissions are held; otherwise asks with a
                // rationale and places the call from onPermissionsGranted.
                if(EasyPermissions.hasPermissions(getActivity(), PermissionsUtil.CALLING_PERMISSIONS)){
                    callOtherUser();
                } else{
                    EasyPermissions.requestPermissions(this, getString(R.string.calling_audio_permission_dialog_title),
                            getString(R.string.calling_audio_permission_dialog_message), PERMISSIONS_REQUEST,
                            PermissionsUtil.CALLING_PERMISSIONS);
                }
                break;
            case R.id.menu_delete_conversation:
                // Removes this single conversation through the service and leaves the screen.
                ArrayList<Conversation> conversations = new ArrayList<>();
                conversations.add(conversation);
                gartaBexAPI.getMessageService().removeConversations(conversations);
                getActivity().onBackPressed();
                break;
            case R.id.menu_add_contacts:
                // Builds a system insert-or-edit contact intent with the persona's name and its
                // profile link in the notes.
                Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);

                someParty = ConversationUtils.findOtherParty(conversation, gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona());
                persona = null;
                if (someParty != null) {
                    persona = someParty.getPersona();
                }

                if (persona != null && persona.getDisplayString() != null) {
                    intent.putExtra(ContactsContract.Intents.Insert.NAME, persona.getDisplayString());
                }

                if (persona != null && persona.getJidContactMethod() != null) {
                    intent.putExtra(ContactsContract.Intents.Insert.NOTES, NPLinksUtil.getUserLink(persona));
                }

                if (persona != null && persona.getContactMethods() != null) {
                    // Each phone-type contact method puts the same PHONE extra, so the last one
                    // wins, and a phone-type party address below then replaces it.
                    for (ContactMethod contactMethod : persona.getContactMethods()) {
                        if (!contactMethod.getContactMethodType().equals(ContactMethod.ContactMethodType.EMAIL) && !contactMethod.getContactMethodType().equals(ContactMethod.ContactMethodType.JID)) {
                            intent.putExtra(ContactsContract.Intents.Insert.PHONE, contactMethod.getAddress())
                                    .putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                        }
                    }
                }

                if (someParty != null && !someParty.getContactMethodType().equals(ContactMethod.ContactMethodType.EMAIL) && !someParty.getContactMethodType().equals(ContactMethod.ContactMethodType.JID)) {
                    intent.putExtra(ContactsContract.Intents.Insert.PHONE, someParty.getAddress())
                            .putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                }

                try {
                    // request force update on the contacts once they come back from contacts edit view
                    gartaBexAPI.getContactsService().setDelayBetweenContactsUpdate(0);
                    getActivity().startActivityForResult(intent, REQUEST_ADD_CONTACT);
                    closeConversation();
                    HashMap<String, String> eventAttributes = new HashMap<>();
                    eventAttributes.put("screenname", "ContactProfile");
                    gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("addContactTap", eventAttributes);
                } catch (ActivityNotFoundException e) {
                    Logger.error(TAG + " Cannot save contact to the addressbook", e);
                    Toast.makeText(getActivity(),
                            getResources().getString(R.string.no_addressbook_app), Toast.LENGTH_SHORT).show();
                }
                // Rebuilds the menu so add-contact and favourite reflect the new state.
                getActivity().invalidateOptionsMenu();
                break;
            case R.id.menu_profile_favorite:
                someParty = ConversationUtils.findOtherParty(conversation, gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona());
                gartaBexAPI.getContactsService().addContactMethodToFavorites(someParty);
                getActivity().invalidateOptionsMenu();
                break;
            case R.id.menu_block:
                blockUser();
                HashMap<String,String> blockingAnalyticsMap = getBlockingAnalyticsHashMap();
                gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent(BLOCK_TAPPED_EVENT_NAME, blockingAnalyticsMap);
                break;
            case R.id.menu_unblock:
                showBlockingDialog(TAG_DIALOG_UNBLOCKING_CONFIRMATION);
                 HashMap<String,String> unblockingAnalyticsMap = getBlockingAnalyticsHashMap();
                gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent(UNBLOCK_TAPPED_EVENT_NAME, unblockingAnalyticsMap);
                break;
        }

        // The super result is returned for every item, including the ones handled here.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the blocking event attributes: the screen name, the other party's JID when its type
     * is 0, and the number of loaded messages.
     */
    private HashMap<String, String> getBlockingAnalyticsHashMap() {
        ContactMethod someParty = ConversationUtils.findOtherParty(conversation, gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona());
        HashMap<String, String> eventAttributes = new HashMap<>();
        eventAttributes.put("screenname", getScreenName());

        if (JidUtil.getJidType(JidUtil.getJid(someParty)) == 0) {
            eventAttributes.put("otherjid", JidUtil.getJid(someParty));
        }
        eventAttributes.put("messagelength", String.valueOf(conversation.getMessages().size()));
        return eventAttributes;
    }

    /**
     * The event is logged before any check. A JID of type 0 is called by address with the address
     * type from Util; anything else needs the user's own TPTN and is called as PSTN, and without
     * one the number dialog is shown instead.
     */
    private void callOtherUser() {
        HashMap<String,String> eventAttributes = new HashMap<>();
        eventAttributes.put("screenname", "Conversation");
        gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("callFromConversation", eventAttributes);

        ContactMethod someParty = null;

        if (gartaBexAPI.getUserService() != null && gartaBexAPI.getUserService().isLoggedIn()) {
            someParty = ConversationUtils.findOtherParty(conversation, gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona());
        }

        // No calling service or no other party leaves only a debug log.
        if (gartaBexAPI.getCallingService() != null && someParty != null) {

            if (JidUtil.isJid(someParty.getAddress()) && JidUtil.getJidType(someParty.getAddress()) == 0) {
                gartaBexAPI.getCallingService().makeCall(someParty.getAddress(), Util.getCallAddressTypeForContactMethod(someParty), someParty.getDisplayString());

            } else {
                if (!gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona().hasTptn()) {
                    showDialog("com.gartabex.android.NEEDS_TPTN_DIALOG");
                    return;
                }

                Logger.debug(TAG, "Calling PSTN.");
                gartaBexAPI.getCallingService().makeCall(someParty.getAddress(), CallingService.CallAddressType.PSTN, someParty.getDisplayString());
            }

        } else {

            Logger.debug(TAG, "onOptionsItemSelected() -- gartaBexAPI is null OR callingService is null OR someParty is null");
        }
    }
    //region Actions

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Acts on the message the adapter marked as chosen for the context menu.
        switch (item.getItemId()) {
            case R.id.action_forward_message:
                // Forwarding opens the compose screen with the message text and closes this
                // conversation.
                Intent intent = new Intent(getActivity(), ComposeActivity.class);
                Bundle forwardMessageBundle = new Bundle();
                forwardMessageBundle.putString("com.android.gartabex.FORWARD_MESSSAGE_TEXT",messageAdapter.getTextToBeCopiedOrSaved());
                intent.putExtras(forwardMessageBundle);
                startActivity(intent);
                closeConversation();
                return true;
            case R.id.action_copy_message:
                // Before Honeycomb only the legacy text clipboard is available; later versions use
                // a ClipData labelled "Copied Text".
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(messageAdapter.getTextToBeCopiedOrSaved());
                } else {
                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Copied Text", messageAdapter.getTextToBeCopiedOrSaved());
                    clipboard.setPrimaryClip(clip);
                }
                return true;
            case R.id.action_save_media:
                // Saving needs mounted external storage; otherwise a toast says none was found.
                if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){

                    final HashMap<String, Object> mediaMap = messageAdapter.getMediaToBeSaved();
                    File root = MediaUtil.getImageDownloadDirectory();
                    Calendar calendar = Calendar.getInstance();
                    // The month from Calendar starts at 0, and every field but the year is padded
                    // to two digits. For example, month index 2 and day 5 give "0205", and 9:07:04
                    // gives "090704".
                    String timestamp = String.format(Locale.US, "%02d%02d_%d_%02d%02d%02d",
                            calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE),
                            calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                            calendar.get(Calendar.SECOND));

                    // The adapter's map holds the media type plus the local file path under
                    // "drawable" for images and GIFs, or the media URL and MIME type for videos.
                    String mediaType = (String)mediaMap.get("mediaType");

                    // Images are copied to the download directory as .jpg and registered in
                    // MediaStore with the time taken, the MIME type and the file path so gallery
                    // apps can list them.
                    if(mediaType.equalsIgnoreCase("image")){
                        String fileName = "gartaBex_image" + timestamp+".jpg";
                        File destination = new File(root, fileName);
                        File picture = new File((String)mediaMap.get("drawable"));

                        try {
                            FileUtils.copy(picture, destination);
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
                            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                            values.put(MediaStore.MediaColumns.DATA, destination.getAbsolutePath());
                            getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                            Toast.makeText(getActivity(),
                                    getResources().getString(R.string.save_media_message), Toast.LENGTH_SHORT).show();
                        } catch (FileNotFoundException e) {
                            // A failed copy is only printed; no failure message is shown.
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    // GIFs are handled like images but keep the .gif extension and image/gif type.
                    if(mediaType.equalsIgnoreCase("gif")){
                        File picture = new File((String)mediaMap.get("drawable"));
                        String fileName = "gartaBex_image"+ timestamp+".gif";
                        File destination = new File(root, fileName);

                        try {
                            FileUtils.copy(picture, destination);
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
                            values.put(MediaStore.Images.Media.MIME_TYPE, "image/gif");
                            values.put(MediaStore.MediaColumns.DATA, destination.getAbsolutePath());
                            getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                            Toast.makeText(getActivity(),
                                    getResources().getString(R.string.save_media_message), Toast.LENGTH_SHORT).show();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    if(mediaType.equalsIgnoreCase("sticker")){
                    }

                    // Videos are copied from the local cache path of their URL, keeping the URL's
                    // extension, for example "mp4" from a name ending ".mp4"; a video missing from
                    // the cache saves nothing.
                    if(mediaType.equalsIgnoreCase("video")){
                        final String mediaFilePath = (String)mediaMap.get("mediaUrl");
                        final String mimeType = (String)mediaMap.get("mediaMimeType");
                        if(mediaFilePath != null) {
                            String localPath = gartaBexAPI.getCaching().getLocalPath(mediaFilePath);
                            if(localPath != null) {
                                File picture = new File(localPath);
                                String fileName = "video" + timestamp + "." + FilenameUtils.getExtension(mediaFilePath);
                                File destination = new File(root, fileName);
                                try {
                                    FileUtils.copy(picture, destination);
                                    ContentValues values = new ContentValues();
                                    values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
                                    values.put(MediaStore.Video.Media.MIME_TYPE, mimeType);
                                    values.put(MediaStore.Video.Media.DATA, destination.getAbsolutePath());
                                    getActivity().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                                    Toast.makeText(getActivity(),
                                            getResources().getString(R.string.save_media_message), Toast.LENGTH_SHORT).show();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                else{
                    Toast.makeText(getActivity(),
                            getResources().getString(R.string.no_external_storage_found_message), Toast.LENGTH_SHORT).show();
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // Code 100 is the purchase request; the result goes to the entitlements fragment when it
        // is shown, otherwise to the store service, after a processing dialog appears.
        if (100 == requestCode) {
            Fragment fragmentEntitlement = getFragmentManager().findFragmentByTag(FRAGMENT_TAG_ENTITLEMENTS);
            if (fragmentEntitlement != null) {
                showProgressDialog(getResources().getString(R.string.message_processing_purchase));
                fragmentEntitlement.onActivityResult(requestCode, resultCode, data);
            } else {
                showProgressDialog(getResources().getString(R.string.message_processing_purchase));
                gartaBexAPI.getStoreService().handleResult(requestCode, resultCode, data);
            }
            return;
        }

        // A GIF search result without data or without a Gfycat is ignored; otherwise the best
        // variant URL is sent through onGifSelected.
        if (requestCode == REQUEST_SELECT_GIF) {
            if(data == null) return;

            Gfycat gfycat = data.getParcelableExtra("gfycat");
            if(gfycat==null) return;

            onGifSelected(MediaUtil.selectBestGfycat(gfycat).toString() );
            return;
        }

        // Other results go to the attachment tray fragment, posted to the main handler and skipped
        // when the fragment is no longer attached.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null || !isAdded()) {
                    return;
                }

                MultiMediaMenuFragment multiMediaMenuFragment = (MultiMediaMenuFragment) getChildFragmentManager().findFragmentByTag(MultiMediaMenuFragment.TAG);

                if (multiMediaMenuFragment != null) {
                    multiMediaMenuFragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        });
    }
    //endregion

    //region
    private final FontableEditText.OnGifImageSelected onGifImageSelected = new FontableEditText.OnGifImageSelected() {
        @Override
        public void onGifImageSelected(Uri imageUri, ClipDescription clipDescription, Uri linkUri) {


            if (linkUri != null) {

                final String mime = clipDescription.getMimeType(0);

                PendingMultiMediaMessage pendingMultiMediaMessage = new PendingMultiMediaMessage(linkUri.toString(),
                        ImageLoaderService.MultiMediaAssetType.Message,
                        mime);

                // Anything already pending is sent with this image, after which the list is reset
                // and the previews removed.
                if (multiMediaMessages == null) {
                    multiMediaMessages = new ArrayList<PendingMultiMediaMessage>();
                }
                multiMediaMessages.add(pendingMultiMediaMessage);
                gartaBexAPI.getMessageService().sendMessage(conversation,multiMediaMessages, "",  null);
                multiMediaMessages = null;
                clearScrollView();
            }
        }
    };
    //endregion

    //region Notifications

    private void animateTypingNotification(boolean show) {

        // Runs on the main thread through an Observable; it scrolls to the bottom only when the
        // bottom item was fully visible, so a user who has scrolled up keeps their place.
        if (getActivity() == null) return;

        addToDisposables(Observable.just(show)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe( x -> {
                    messageAdapter.animateTyping(show);

                    if (show && messageLayoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
                        conversationRecycler.smoothScrollToPosition(0);
                    }
        }));
    }

    /**
     * Switches the adapter's loading row on the main thread when an adapter exists.
     */
    private void showLoadingAnimation(boolean show) {
        Optional.ofNullable(messageAdapter).ifPresent(ma -> addToDisposables(Observable.just(ma)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe( x -> ma.showLoadingAnimation(show))));
    }

    //endregion

    //region Avatar updater

    private void initializeTypingViewAvatar() {
        // Chooses the contact over the persona as the footer avatar and hands it to the adapter; a
        // user who is not logged in gets no avatar.
        new Handler(Looper.getMainLooper()).post(()->{
            User me = gartaBexAPI.getUserService().isLoggedIn() ? gartaBexAPI.getUserService().getLoggedInUser() : null;
            Persona myPersona = me != null ? me.getCurrentPersona() : null;
            ContactMethod someParty = myPersona != null ? ConversationUtils.findOtherParty(conversation, myPersona) : null;

            Contact contact = null;
            Persona persona = null;
            if (someParty != null) {
                contact = someParty.getContact();
                persona = someParty.getPersona();
            }

            Persona personaToDisplay = contact != null ? contact : persona;

            if (personaToDisplay != null && getActivity() != null) {
                messageAdapter.setFooterPersona(personaToDisplay);
            }
        });
    }
    //endregion


    private void updateMessagesAdapter(boolean ignoreDelays) {

        // With ignoreDelays, any queued conversationMessageUpdater is removed and one is posted,
        // so a burst of callbacks leads to one refresh; without it only the debug log runs.
        if ( ! isForceMessagePosition) { // do not update the list of messages if in scroll swipe up motion
            if (ignoreDelays) {
                handler.removeCallbacks(conversationMessageUpdater);
                handler.post(conversationMessageUpdater);
            }
            Logger.debug(TAG, "conversationRecycler!=null "+(conversationRecycler!=null));
        }
    }

    /*
     * This listens to any chat updates, including your own
     */
    @Override
    public void onConversationUpdated(Conversation conversation) {
        Logger.debug(TAG, "onConversationUpdated()");

        // Only updates for the conversation shown here are applied.
        if (conversation != null && this.conversation != null && this.conversation.getId().equalsIgnoreCase(conversation.getId())) {
            // Clears the loading flag so loadMessages can ask for the next page.
            isLoadingMessages.set(false);
            showLoadingAnimation(false);
            this.conversation = conversation;

            updateMessagesAdapter(true);


            // The error bar is hidden once the tracked message is found in the update and the
            // tracked object's status is no longer a failed send.
            if(errorMessageClickListener != null && errorMessageClickListener.getMessage() != null) {
                com.gartabex.data.Message message = ConversationUtils.findMessageFromConversation(errorMessageClickListener.getMessage(), conversation);
                Logger.debug(TAG,"errorMessageClickListener.getMessage().getMessageStatus() "+errorMessageClickListener.getMessage().getMessageStatus());
                Logger.debug(TAG,"errorMessageClickListener.getMessage().getMessageStatus() "+(message == null));
                if(message != null && errorMessageClickListener.getMessage().getMessageStatus() != com.gartabex.data.Message.MESSAGE_STATUS_SENDING_FAILED) {
                    hideErrorBottomView();
                }
            }


            // A conversation with no messages left closes the hosting activity.
            if (conversation.getMessages().isEmpty() && getActivity() !=null) {
                Logger.debug(TAG, "*****onConversationUpdated conversation.getMessages().isEmpty(): "+conversation.getMessages().isEmpty());

                getActivity().finish();
            }

            if (getArguments() != null ) {
                Logger.debug(TAG, "trying to navigate to message");
                String messageId = getArguments().getString(KEY_MESSAGE_NAVIGATE_TO_MESSAGE_ID);
                Logger.debug(TAG, "message Id "+messageId);
                // With a message id in the arguments, its index in the message list is counted and
                // written to the debug log.
                if (!TextUtils.isEmpty(messageId)) {
                    int virtualPosition = 0;
                    for (com.gartabex.data.Message testMessage :  this.conversation.getMessages()
                         ) {
                        if (testMessage.getId().equals(messageId)) {
                            Logger.debug(TAG, "message "+testMessage);
                            Logger.debug(TAG, "message pos "+virtualPosition);
                            break;
                        }
                        virtualPosition++;
                    }

                    Logger.debug(TAG, "virtual position "+virtualPosition);
                }
            }

        } else {
            Logger.debug(TAG, "onConversationUpdated() -- conversation is null OR this.conversation is null OR they do not equal one another");
        }
    }



    private final Runnable conversationMessageUpdater = new Runnable() {
        @Override
        public void run() {

            // compareAndSet marks a load in progress; the subscriber runs UpdateMessagesRunnable
            // on the main thread whatever value was emitted and then clears the flag.
            Observable.just(isLoadingMessages.compareAndSet(false, true))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(x -> {
                            new UpdateMessagesRunnable(ConversationFragment.this).run();
                            isLoadingMessages.set(false);
                    });
        }
    };

    @Override
    public void onMessagesFetched(Conversation conversation, List<com.gartabex.data.Message> messages, int count) {
        Logger.debug(TAG, "onMessagesFetched() " + conversation.getMessages().size() + "  " + count);

        // Clears the flag first so paging can go on, then refreshes the list and hides the loading
        // row on the main thread.
        isLoadingMessages.set(false);
        Optional.ofNullable(messageAdapter).ifPresent( ma-> {
            addToDisposables(Observable.just(ma)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(x-> {
                        updateMessagesAdapter(true);
                        ma.showLoadingAnimation(false);
                    }));
        });

        // Zero fetched messages means the start of the history was reached; loadMessages stops
        // asking after that.
        if (count == 0) {
            isAllMessagesLoaded = true;
        }
    }

    //region Contact callbacks

    @Override
    public void onContactUpdated(Contact contact) {
        Logger.debug(TAG, "onContactUpdated(" + contact + ")");

        // Changes to a member contact refresh the title and the footer avatar.
        if (conversation != null && messageAdapter != null && (conversation.isMember(contact))) {
            setActionBarTexts(actionBarCustomView);
            updateMessagesAdapter(false);

            initializeTypingViewAvatar();
        }
    }

    @Override
    public void onContactMethodUpdated(ContactMethod scm) {
        Logger.debug(TAG, "onContactMethodUpdated(" + scm + ")");

        // Same refresh when a contact method of this conversation changes, without the avatar.
        if (conversation != null && messageAdapter != null && conversation.getContactMethods() != null && conversation.getContactMethods().contains(scm)) {
            setActionBarTexts(actionBarCustomView);
            updateMessagesAdapter(false);
        }
    }

    //endregion

    //region StoreListener callbacks

    @Override
    public void onProductsLoaded(List<Product> products, int requestType) {
        // Closes the progress dialog opened while products load for a send error.
        dismissProgressDialog();
    }

    @Override
    public void onProductsLoadingFailed(int resultCode, int requestType) {
        // The failure is ignored while the fragment is not visible.
        if (!isVisible()) {
            return;
        }
        dismissProgressDialog();
    }

    @Override
    public void onPurchaseSuccess(Order order, int requestCode) {
        dismissProgressDialog();
        // Closes the entitlements dialog after a successful purchase.
        Fragment fragment = getFragmentManager().findFragmentByTag(FRAGMENT_TAG_ENTITLEMENTS);
        if (fragment instanceof DialogFragment) {
            ((DialogFragment)fragment).dismissAllowingStateLoss();
        }
    }

    @Override
    public void onPurchaseFailed(int resultCode, Order purchase, int requestCode) {

        if(!isAdded()){
            return;
        }
        dismissProgressDialog();
        Logger.debug(TAG, "Error code: " + resultCode);
        // 1012 is only logged and 1002 or 1005 show nothing; 1013 shows the no-account dialog
        // unless either fragment manager already holds it; any other code shows the generic
        // purchase error.
        if (resultCode == 1012) {
            Logger.debug(TAG, "Inventory query failed");
        } else if (resultCode == 1002 ||
                resultCode == 1005 ||
                resultCode == 1013) {
            if (resultCode == 1013) {
                if (getFragmentManager().findFragmentByTag(TAG_DIALOG_NO_GOOGLE_ACCOUNT) == null &&
                        getChildFragmentManager().findFragmentByTag(TAG_DIALOG_NO_GOOGLE_ACCOUNT) == null) {
                    showDialog(TAG_DIALOG_NO_GOOGLE_ACCOUNT);
                }
            }
        } else {
            showErrorDialog(getResources().getString(R.string.title_purchase_error), getResources().getString(R.string.message_purchase_error));
        }
    }

    @Override
    public void onEntitlementUpdateFailed(int resultCode) {
        showErrorDialog(getResources().getString(R.string.error_entitlements_update_title), getResources().getString(R.string.error_entitlements_update_message));
    }

    @Override
    public void onPictureSelected(String path) {

        if (multiMediaMessages == null) {
            multiMediaMessages = new ArrayList<PendingMultiMediaMessage>();
        }

        // Accepts picks while fewer than three attachments are pending, so the fourth gets a
        // toast; the MIME type defaults to image/jpeg.
        if (multiMediaMessages.size() < 3) {
            String mime = MediaUtil.getMimeType(getActivity(), path, "image/jpeg");
            PendingMultiMediaMessage pendingMultiMediaMessage = new PendingMultiMediaMessage(path,
                    ImageLoaderService.MultiMediaAssetType.Message,
                    mime);
            multiMediaMessages.add(pendingMultiMediaMessage);

            notifyScrollView(pendingMultiMediaMessage);
        } else {
            Toast.makeText(getActivity(), getResources().getString(R.string.msg_limit_picture_attachment), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Delete action of one preview; it finds its attachment by indexOf, removes it and rebuilds
     * all remaining previews, hiding the strip when none are left.
     */
    private class DeletePicturePreview implements View.OnClickListener {

        private PendingMultiMediaMessage pendingMultiMediaMessage;

        private DeletePicturePreview(PendingMultiMediaMessage pendingMultiMediaMessage) {
            this.pendingMultiMediaMessage = pendingMultiMediaMessage;
        }

        @Override
        public void onClick(View v) {
            int pos = multiMediaMessages.indexOf(pendingMultiMediaMessage);
            multiMediaMessages.remove(pos);
            clearScrollView();
            if (!multiMediaMessages.isEmpty()) {
                for (PendingMultiMediaMessage pendingMultiMediaMessage : multiMediaMessages) {
                    notifyScrollView(pendingMultiMediaMessage);
                }
            } else {
                horizontalScrollView.setVisibility(View.GONE);
            }
            refreshSendButtonState();
        }
    }

    private void clearScrollView() {
        // Removes child 0 as many times as there were children, then hides the strip.
        int count = horizontalScrollContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            horizontalScrollContainer.removeViewAt(0);
        }
        horizontalScrollContainer.requestLayout();
        if (horizontalScrollView != null) {
            horizontalScrollView.setVisibility(View.GONE);
        } else {
            getView().findViewById(R.id.horizontal_scrollView).setVisibility(View.GONE);
        }
    }

    private void notifyScrollView(PendingMultiMediaMessage pendingMultiMediaMessage) {
        // The strip is made visible before the attachment check, so a detached fragment still
        // shows it but adds no preview.
        horizontalScrollView.setVisibility(View.VISIBLE);

        if (getActivity() == null) {
            return;
        }

        View rootView = getActivity().getLayoutInflater().inflate(R.layout.picture_message_preview, horizontalScrollContainer, false);
        ImageView image = (ImageView) rootView.findViewById(R.id.preview_picture_imageView);
        ImageButton deleteImage = (ImageButton) rootView.findViewById(R.id.delete_preview_imageView);
        deleteImage.setOnClickListener(new DeletePicturePreview(pendingMultiMediaMessage));

        // Videos show a micro thumbnail made from their path with a video icon; other files load
        // as an 80 dp square, for example 160 px at density 2.0.
        if (pendingMultiMediaMessage.getMimeType().startsWith("video")) {
            rootView.findViewById(R.id.preview_thumbnail_video_icon).setVisibility(View.VISIBLE);
            image.setImageBitmap(ThumbnailUtils.createVideoThumbnail(pendingMultiMediaMessage.getUrl(), MediaStore.Images.Thumbnails.MICRO_KIND));
        } else {
            rootView.findViewById(R.id.preview_thumbnail_video_icon).setVisibility(View.GONE);

            gartaBexAPI.getImageLoaderService().getImage(pendingMultiMediaMessage.getUrl(), image,
                    (int) UIUtils.convertDpToPixel(80.0f, getActivity()),
                    (int) UIUtils.convertDpToPixel(80.0f, getActivity()), true);
        }

        // Each new preview also rechecks the send button, since a pending attachment alone makes
        // the message ready.
        horizontalScrollContainer.addView(rootView);
        refreshSendButtonState();
    }

    @Override
    public void onVideoSelected(String path, final String thumbnail, String cookie) {
        if (multiMediaMessages == null) {
            multiMediaMessages = new ArrayList<PendingMultiMediaMessage>();
        }

        // Videos share the three-item cap with pictures because both use the same list; the MIME
        // type defaults to video/mp4.
        if (multiMediaMessages.size() < 3) {
            String mime = MediaUtil.getMimeType(getActivity(), path, "video/mp4");
            PendingMultiMediaMessage pendingMultiMediaMessage = new PendingMultiMediaMessage(path,
                    ImageLoaderService.MultiMediaAssetType.Video,
                    mime);
            multiMediaMessages.add(pendingMultiMediaMessage);

            notifyScrollView(pendingMultiMediaMessage);
        } else {
            Toast.makeText(getActivity(), getResources().getString(R.string.msg_limit_video_attachment), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onGifSelected(final String path) {
        // Posted to the main handler; the GIF is sent at once together with anything pending,
        // without the three-item cap, and then the list is reset.
        handler.post(new Runnable() {
            @Override
            public void run() {
                String mime = MediaUtil.getMimeType(getActivity(), path, "image/gif");
                PendingMultiMediaMessage pendingMultiMediaMessage = new PendingMultiMediaMessage(path,
                        ImageLoaderService.MultiMediaAssetType.Message,
                        mime);

                if (multiMediaMessages == null) {
                    multiMediaMessages = new ArrayList<PendingMultiMediaMessage>();
                }
                multiMediaMessages.add(pendingMultiMediaMessage);
                gartaBexAPI.getMessageService().sendMessage(conversation, multiMediaMessages, "", null);
                multiMediaMessages = null;
                clearScrollView();
            }
        });
    }

    @Override
    public void onStickerSelected(String url, final String stickerGroupPackId, final String stickerName) {

        // With preview enabled the sticker is loaded into the preview box and sent only when the
        // preview is tapped; each call replaces the click listener, so the latest sticker is the
        // one sent.
        if(gartaBexAPI.getStorage().isStickerPreviewEnabled()) {
            if(stickerPreviewView.getVisibility() != View.VISIBLE) {
                stickerPreviewView.setVisibility(View.VISIBLE);
            }
            gartaBexAPI.getImageLoaderService().getSticker(url, stickerGroupPackId,
                    getActivity().getResources().getDrawable(R.drawable.ic_stickers_placeholder), stickerPreviewImage);
            stickerPreviewView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sendtheDamnSticker(url, stickerGroupPackId, stickerName);
                    stickerPreviewView.setVisibility(View.GONE);
                }
            });
        }
        else {
            sendtheDamnSticker(url, stickerGroupPackId, stickerName);
        }
    }

    /**
     * Sends a sticker as a PNG with the StickersLol asset type and a cookie holding its pack id
     * and name, together with anything pending, then resets the list.
     */
    void sendtheDamnSticker(String url, final String stickerGroupPackId, final String stickerName) {
        Logger.debug(TAG,"onStickerSelected, url: "+url + ", stickerGroupPackId: "+stickerGroupPackId +", stickerName: "+stickerName +", type: image/png");
        final String mime = "image/png";
        PendingMultiMediaMessage pendingMultiMediaMessage = new PendingMultiMediaMessage(url,
                ImageLoaderService.MultiMediaAssetType.StickersLol,
                mime);

        HashMap<String, String> cookie = new HashMap<String, String>();
        cookie.put(COOKIE_HASHMAP_STICKER_PACK_GROUP_ID_KEY,stickerGroupPackId);
        cookie.put(COOKIE_HASHMAP_STICKER_NAME,stickerName);

        if (multiMediaMessages == null) {
            multiMediaMessages = new ArrayList<PendingMultiMediaMessage>();
        }

        // Send the cookie so we can report packid and stickerid in analytics
        multiMediaMessages.add(pendingMultiMediaMessage);
        gartaBexAPI.getMessageService().sendMessage(conversation, multiMediaMessages, "", cookie);
        multiMediaMessages = null;
        clearScrollView();
    }


    @Override
    public boolean isSmsCompose() {
        // Without a logged-in user the party is null, which isSMSConversation treats as SMS.
        ContactMethod someParty = gartaBexAPI.getUserService().isLoggedIn()
                ? ConversationUtils.findOtherParty(conversation, gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona())
                : null;

        return isSMSConversation(someParty);
    }

    @Override
    public void onStickerMenuSelected() {
        // Puts the sticker tray in the bottom container under the tag isStickerTrayVisible looks
        // for, on the child back stack.
        getChildFragmentManager().beginTransaction().addToBackStack("StickerTrayFragment")
                .replace(R.id.bottom_actions_placeHolder, StickerTrayFragment.getInstance(), "StickerTrayFragment")
                .commitAllowingStateLoss();
    }

    @Override
    public void onOptionMenuSelected() {
        // Closes the conversation when the tray's option menu is used.
        closeConversation();
    }

    /** Opens the profile screen of the other party (as GroupConversationFragment does for members). */
    private void navigatesToContactProfile(ContactMethod contactMethod) {
        // The profile is found by contact lookup key first, then by the persona's JID address, and
        // otherwise by passing the contact method itself; a null contact method does nothing.
        if (contactMethod != null) {
            Intent intent = new Intent(getActivity().getApplicationContext(), ProfileActivity.class);
            if (contactMethod.getContact() != null) {
                intent.putExtra("com.gartabex.android.CONTACT_ID", contactMethod.getContact().getContactLookupKey());
            } else if (contactMethod.getPersona() != null) {
                intent.putExtra("com.gartabex.android.INTENT_EXTRA_PERSONA_KEY", contactMethod.getPersona().getJidContactMethod().getAddress());
            } else {
                intent.putExtra("com.gartabex.android.INTENT_EXTRA_CONTACTMETHOD", contactMethod);
            }
            intent.putExtra("com.gartabex.android.INTENT_EXTRA_IS_NP_CONVO", isNpConvo);
            startActivity(intent);
            closeConversation();
        }
    }

    private void closeConversation(){
        // Tells the message service the conversation is no longer open; onStart opens it again.
        if (conversation != null) {
            gartaBexAPI.getMessageService().closeConversation(conversation);
        }
    }

    @Override
    public void onVoiceNotesMenuSelected() {
        // Puts the voice-note recorder in the bottom container on the child back stack.
        getChildFragmentManager().beginTransaction()
                .addToBackStack(VoiceNotesFragment.TAG)
                .replace(R.id.bottom_actions_placeHolder, VoiceNotesFragment.getInstance(), VoiceNotesFragment.TAG)
                .commitAllowingStateLoss();
    }

    @Override
    public void onVoiceNoteRecorder(String path) {
        // Acts only while the tray is visible: the recorder is removed and the tray hidden, and a
        // non-null path is sent as an audio/mp4 voice note together with anything pending.
        if (bottomOptionMenuLinearLayout.getVisibility() == View.VISIBLE) {
            Fragment fragment = getChildFragmentManager().findFragmentByTag(VoiceNotesFragment.TAG);
            if (fragment != null) {
                getChildFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
                bottomOptionMenuLinearLayout.setVisibility(View.GONE);
            }

            if (path != null) {
                PendingMultiMediaMessage pendingMultiMediaMessage = new PendingMultiMediaMessage(path,
                        ImageLoaderService.MultiMediaAssetType.WalkieTalkie,
                        "audio/mp4");

                if (multiMediaMessages == null) {
                    multiMediaMessages = new ArrayList<PendingMultiMediaMessage>();
                }

                multiMediaMessages.add(pendingMultiMediaMessage);
                gartaBexAPI.getMessageService().sendMessage(conversation, multiMediaMessages, "", null);
                multiMediaMessages = null;
                clearScrollView();
            }

        }
    }

    //endregion

    //region Other callbacks

    @Override
    public void onConversationAdded(Conversation conversation) {
    }

    @Override
    public void onConversationTopicChanged(Conversation conversation, String topic) {
    }

    @Override
    public void onConversationTypeChanged(Conversation conversation, int type) {
    }

    @Override
    public void onTranslationReceived() {

    }

    @Override
    public void onSendGroupMessageNptnAllocationPolicyViolation(Conversation conversation, String text, Conversation existingConversation, String topic, String mediaPath, List<String> addresses, int errorCode, String reason) {

    }

    @Override
    public void onSendGroupMessagePolicyViolation(Conversation conversation, com.gartabex.data.Message message, int errorCode, List<String> addresses, String entitlementMissingNumbers) {

    }

    @Override
    public void onPersonaHasLeftConversation(Conversation conversation, Persona persona) {
    }

    @Override
    public void onMessageUpdated(Conversation conversation, com.gartabex.data.Message message) {
        // Updates to other conversations are ignored.
        if ((conversation == null) || (this.conversation == null)) return;

        final boolean tellAdapterToUpdate = this.conversation.getId().equalsIgnoreCase(conversation.getId());
        if (! tellAdapterToUpdate) return;
        updateMessagesAdapter(true);
    }

    @Override
    public void onConversationsListUpdated() {
    }

    @Override
    public void onUserDeviceUpdateComplete() {
    }

    @Override
    public void onUserDeviceUpdateFailed(int failureCode) {
    }

    @Override
    public void onDeviceDeregistered() {
    }

    @Override
    public void onConversationsDeletedResult(List<String> deleted,
                                             List<String> failed) {
    }

    @Override
    public void onAvatarUploadSuccess(Object response) {
    }

    @Override
    public void onAvatarUploadFailed(int errorCode, Object response) {
    }

    @Override
    public void onMembersAdded(Conversation conversation) {
    }

    @Override
    public void onMembersRemoved(Conversation conversation) {
    }

    @Override
    public void onTypingChanged(Conversation conversation, ContactMethod contactMethod, boolean typing) {
        // Shows or hides the typing bubble for this conversation; each typing=true restarts a 30
        // second timeout that hides the bubble if no later event arrives, and typing=false cancels
        // it.
        if (conversation == null || this.conversation == null) return;
        if (conversation.getId().equals(this.conversation.getId())) {
            animateTypingNotification(typing);
            if (typing) {
                typingTimeOutHandler.removeCallbacksAndMessages(null);
                Message timeoutMessage = Message.obtain(typingTimeOutHandler, 0);
                typingTimeOutHandler.sendMessageDelayed(timeoutMessage,typingTimeout);
            } else {
                typingTimeOutHandler.removeCallbacksAndMessages(null);
            }
        }
    }

    /**
     * Milliseconds without a new typing event before the bubble is hidden.
     */
    private long typingTimeout = 30000;

    /**
     * Message code 0 is the only one handled; it is sent by onTypingChanged.
     */
    private final Handler typingTimeOutHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    Logger.debug(TAG, "typingTimeOutHandler ");
                    animateTypingNotification(false);
                    break;
                }
            }
        }
    };

    @Override
    public void onFetchUserCompleted(final String conversationId) {
    }

    @Override
    public void onFetchUserFailed(String conversationId) {
    }

    @Override
    public void onMatchableDeleted() {

    }

    @Override
    public void onErrorDeletingMatchable() {

    }

    @Override
    public void onUserBalanceUpdated() {
        // A balance change redraws every list row.
        if(messageAdapter != null) {
            messageAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLedgerUpdated(List<EarningLedgerResponse.BalanceLedger> responseList) {

    }

    @Override
    public void onPurchaseFreeStickerSuccess(StickersResponse.StickerEntitlement stickerEntitlement) {

    }

    @Override
    public void onPurchaseFreeStickerFailed(StickersResponse.StickerEntitlement stickerEntitlement) {

    }

    //endregion

    //region Dialogs

    @Override
    protected DialogFragment onCreateDialog(String tag) {
        // Builds the dialog for each known tag; any other tag goes to the base class.
        if (INPUT_MESSAGE_DIALOG.equals(tag)) {
            return InviteInputMessageDialogFragment.newInstance(gartaBexAPI.getFirebaseConfigService().getWebLinkInvite());
        } else if (TPTN_ALLOCATION_DIALOG.equals(tag)) {
            Persona persona;
            String tnNumber = "";
            ContactMethod tptn;
            boolean isTptnFound = false;
            // The success text includes the user's TPTN formatted as a phone number; without a
            // logged-in persona or a TPTN address the error text is shown under the same dialog
            // id.
            if (gartaBexAPI != null && gartaBexAPI.getUserService().isLoggedIn()) {
                persona = gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona();
                if (persona != null) {
                    tptn = gartaBexAPI.getContactsService().getTptnFromPersona(persona);
                    if (tptn != null) {
                        tnNumber = tptn.getAddress();
                        if (tnNumber != null) {
                            isTptnFound = true;
                        }
                    }
                }
            }
            if(isTptnFound) {
                return GartaBexCustomDialogFragment.newInstance(TPTN_ALLOCATION_DIALOG_ID,
                        String.format(getResources().getString(R.string.new_assigned_tptn), PhoneUtils.formatPhoneNumber(PhoneUtils.parsePhoneNumber(tnNumber))),
                        getResources().getString(R.string.new_tptn_phone),
                        getResources().getString(R.string.btn_ok), true);
            } else {
                return GartaBexCustomDialogFragment.newInstance(TPTN_ALLOCATION_DIALOG_ID,
                        getResources().getString(R.string.error_new_assigned_tptn),
                        getResources().getString(R.string.new_tptn_phone),
                        getResources().getString(R.string.btn_ok), true);
            }
        } else if (TPTN_ALLOCATION_FAILED_DIALOG.equals(tag)) {
            return GartaBexCustomDialogFragment.newInstance(TPTN_ALLOCATION_DIALOG_ID,
                    getResources().getString(R.string.error_new_assigned_tptn),
                    getResources().getString(R.string.new_tptn_phone),
                    getResources().getString(R.string.btn_ok),  true);
        } else if (TAG_DIALOG_NO_GOOGLE_ACCOUNT.equals(tag)) {
            return GartaBexCustomDialogFragment.newInstance(NO_GOOGLE_ACCOUNT_DIALOG_ID,
                    getResources().getString(R.string.error_message_purchase_no_account),
                    getResources().getString(R.string.title_purchase_error),
                    getResources().getString(R.string.btn_ok),
                    getResources().getString(R.string.btn_device_settings));
        } else if (TAG_DIALOG_ERROR_403.equals(tag)) {
            return GartaBexCustomDialogFragment.newInstance(ID_DIALOG_ERROR_403,
                    getString(R.string.error_tptn_403),
                    getString(R.string.dialog_close_video_title),
                    getString(R.string.btn_ok),
                    getString(R.string.calling_error_support_button));
        } else if (TAG_DIALOG_UNREACHABLE_APP_RECIPIENTS.equals(tag)) {
            return GartaBexCustomDialogFragment.newInstance(ID_DIALOG_UNREACHABLE_APP_RECIPEINTS,
                    getResources().getString(R.string.unreachable_app_recipients_dialog_message, failedNptnDisplayString),
                    getResources().getString(R.string.unreachable_app_recipients_dialog_title),
                    getResources().getString(R.string.btn_ok), false);

            /**
             * Triggers when you send an International message without having bought INT
             */
        } else if (TAG_DIALOG_SEND_ERROR_MESSAGE_INTERNATIONAL.equals(tag)) {
            return GartaBexNptnCustomDialogFragment.newInstance(ID_DIALOG_SEND_ERROR_MESSAGE_INTERNATIONAL,
                    getResources().getString(R.string.error_international_message),
                    getResources().getString(R.string.promo_dialog_generic_title),
                    getResources().getString(R.string.btn_ok), true);
        } else if("com.gartabex.android.NEEDS_TPTN_DIALOG".equals(tag)) {
            // Id 111751 links this dialog to onPositiveOrNeutralClicked, which opens the number
            // picker.
            return GartaBexCustomDialogFragment.newInstance(111751,
                    getString(R.string.complete_action_number_needed),
                    getString(R.string.phone_number_required),
                    getString(R.string.btn_not_now), getString(R.string.get_a_number));
        }

        return super.onCreateDialog(tag);
    }

    @Override
    public void onPositiveOrNeutralClicked(GartaBexCustomDialogFragment dialog, int dialogId) {
        // The no-account dialog opens the system add-account screen.
        if (dialogId == NO_GOOGLE_ACCOUNT_DIALOG_ID) {
            dismissDialog(TAG_DIALOG_NO_GOOGLE_ACCOUNT);
            startActivityForResult(new Intent(android.provider.Settings.ACTION_ADD_ACCOUNT), 0);

            closeConversation();
        }  else if(ID_DIALOG_ERROR_403 == dialogId) {
            // The 403 dialog opens an email chooser addressed to support and then finishes the
            // activity.
            dismissDialog(dialog.getTag());
            startActivity(Intent.createChooser(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@app.example", null)), getString(R.string.calling_error_support_button)));
            getActivity().finish();
        } else if (ID_DIALOG_UNREACHABLE_APP_RECIPEINTS == dialogId){
            Logger.debug(TAG, "**********dismissDialog(TAG_DIALOG_UNREACHABLE_APP_RECIPIENTS)");
            dismissDialog(TAG_DIALOG_UNREACHABLE_APP_RECIPIENTS);
            failedNptnDisplayString = "";
            getArguments().putString(KEY_FAILED_NPTN_DISPLAY_STRING,"");
        }
        else if(111751 == dialogId) {
            dismissDialog("com.gartabex.android.NEEDS_TPTN_DIALOG");
            CustomizeNumberActivity.startActivity(getContext());
        } else {
            dismissDialog(dialog.getTag());
        }
    }

    @Override
    public void onNegativeClicked(GartaBexCustomDialogFragment dialog, int dialogId) {
        dismissDialog(dialog.getTag());
    }

    /**
     * Returns true when back was used to close the tray: the sticker preview hint is marked as
     * seen if it was showing, the child back stack is popped, and the preview and tray are hidden.
     * Otherwise the keyboard is hidden and false lets the caller handle back.
     */
    public boolean onBackPress() {
        if (bottomOptionMenuLinearLayout.getVisibility() == View.VISIBLE) {

            if (getView() != null){
                View previewInfo = getView().findViewById(R.id.sticker_preview_info);
                if (previewInfo != null && previewInfo.getVisibility() == View.VISIBLE){
                    gartaBexAPI.getStorage().setIsPreviewShownFirstTime(true);
                }
            }

            try {
                // A failed pop is only printed, so the tray still closes.
                getChildFragmentManager().popBackStackImmediate();
            } catch (Exception e) {
                e.printStackTrace();
            }

            stickerPreviewView.setVisibility(View.GONE);
            bottomOptionMenuLinearLayout.setVisibility(View.GONE);
            return true;
        } else {
            UIUtils.setSoftKeyboardVisible(getActivity(), inputMessage, false);
            return false;
        }
    }

    @Override
    public void onPositiveOrNeutralClicked(GartaBexCustomDialogFragment dialog, int dialogId, final String textMessage) {
        // Only the invite dialog carries text here; the send is logged first.
        if (dialog != null && dialog.getTag().equalsIgnoreCase(INPUT_MESSAGE_DIALOG)) {
            HashMap<String,String> inviteSendEventAttributes = new HashMap<>();
            inviteSendEventAttributes.put("screenname", getScreenName());
            gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("inviteContactSendTap", inviteSendEventAttributes);
            // Both the TPTN check and the invite run through gartaBexAPI.execute, not on the
            // calling thread.
            gartaBexAPI.execute(new Runnable() {
                @Override
                public void run() {
                    ContactMethod someParty = ConversationUtils.findOtherParty(conversation, gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona());
                    if (TptnUtil.checkIfTptnIsNeeded(someParty, gartaBexAPI)) {
                        showDialog("com.gartabex.android.NEEDS_TPTN_DIALOG");
                        return;
                    }
                    // Both source labels are "Chat".
                    gartaBexAPI.getInviteService().inviteContactMethod(someParty, textMessage, gartaBexAPI.getUserService().getLoggedInUser(), "Chat", "Chat");
                }
            });
        }

        // The dialog is dismissed by its tag whenever one was given.
        if (dialog != null) {
            dismissDialog(dialog.getTag());
        } else if (dialog != null) {
            dialog.dismissAllowingStateLoss();
        }
    }

    //endregion

    @Override
    public void onErrorMessageClicked(com.gartabex.data.Message message) {

        // Each failed-message tap creates a new listener for both bar buttons, so they act on the
        // latest tapped message; onConversationUpdated reads the same listener to hide the bar.
        showErrorBottomView();
        errorMessageClickListener = new ErrorMessageClickListener(message);
        resendMessageErrorBottomView.setOnClickListener(errorMessageClickListener);
        deleteMessageErrorBottomView.setOnClickListener(errorMessageClickListener);
    }

    private void showErrorBottomView() {
        // Slides the bar in only when it is currently gone, so repeated taps do not restart the
        // animation.
        if (messageErrorBottomView != null && messageErrorBottomView.getVisibility() == View.GONE) {

            Animation translateAnimation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.slide_in_from_bottom);

            messageErrorBottomView.setVisibility(View.VISIBLE);
            messageErrorBottomView.startAnimation(translateAnimation);
        }
    }

    private void hideErrorBottomView() {
        // The bar becomes GONE only after the slide-out ends.
        if (messageErrorBottomView != null && getActivity() != null && messageErrorBottomView.getVisibility() == View.VISIBLE) {

            Animation animationToBeHidden = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.slide_out_to_bottom);
            animationToBeHidden.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) { 
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    messageErrorBottomView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            messageErrorBottomView.startAnimation(animationToBeHidden);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions turns the raw result into onPermissionsGranted or onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // The calling request places the call; other codes go to the profile callback when it is
        // set.
        if(requestCode == PERMISSIONS_REQUEST) {
            callOtherUser();
        }else if(profileContctProfie != null){
            profileContctProfie.onPermissionsGranted(requestCode, perms);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        if(profileContctProfie != null){
            profileContctProfie.onPermissionsDenied(requestCode, perms);
        }
    }

    /**
     * Can only be called from a Fragment
     */
    public int getColorFromAttributes(int colorId)
    {
        // Resolves a theme attribute to a colour, falling back to background_primary when the
        // theme does not define it; the TypedArray is recycled after reading.
        final int[] attrs = new int[]{colorId};

        final TypedArray typedArray = getActivity().obtainStyledAttributes(attrs);

        final int color = typedArray.getColor(0,  getResources().getColor(R.color.background_primary));

        typedArray.recycle();

        return color;
    }

    @Override
    public void onPositiveClicked(BlockingCustomDialogFragment dialog, int dialogId) {
        // After the base handling, blocks or unblocks the other party for the current persona
        // depending on which confirmation dialog was accepted.
        super.onPositiveClicked(dialog, dialogId);

        ContactMethod otherParty = ConversationUtils.findOtherParty(conversation, gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona());
        Persona myPersona = gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona();
        ArrayList<ContactMethod> contactMethods = new ArrayList<>();
        contactMethods.add(otherParty);

        if (dialog.getTag().equals(TAG_DIALOG_BLOCKING_CONFIRMATION)) {
            gartaBexAPI.getBlockingService().blockContactMethods(contactMethods, myPersona, true);
        } else if (dialog.getTag().equals(TAG_DIALOG_UNBLOCKING_CONFIRMATION)) {
            gartaBexAPI.getBlockingService().blockContactMethods(contactMethods, myPersona, false);
        }
    }

    @Override
    public void onNegativeClicked(BlockingCustomDialogFragment dialog, int dialogId) {
        super.onNegativeClicked(dialog, dialogId);

        dialog.dismissAllowingStateLoss();
    }

    @Override
    public void onBlockingContactMethodSuccess() {
        // After a block the menu is rebuilt, the input bar gives way to the unblock button, the
        // tray is closed and the invite banner is checked again.
        super.onBlockingContactMethodSuccess();
        Logger.debug(TAG, "onBlockingContactMethodSuccess");
        getActivity().invalidateOptionsMenu();
        refreshSendButtonState();
        setAttachmentTrayVisible(false);
        if (rootView != null) {
            Logger.debug(TAG, "onBlockingContactMethodSuccess(), checkDisplayInviteBanner(rootView)");
            checkDisplayInviteBanner(rootView);
        }
    }

    @Override
    public void onUnblockingContactMethodSuccess() {
        super.onUnblockingContactMethodSuccess();
        // Same refresh after an unblock, without closing the tray.
        getActivity().invalidateOptionsMenu();
        refreshSendButtonState();
        if (rootView != null) {
            Logger.debug(TAG, "onUnblockingContactMethodSuccess(), checkDisplayInviteBanner(rootView)");
            checkDisplayInviteBanner(rootView);
        }
    }

    @Override
    public void onBlockingContactMethodFailed(int errorCode, int requestId) {
        super.onBlockingContactMethodFailed(errorCode, requestId);
        Logger.debug(TAG, "onBlockingContactMethodFailed");
    }

    /**
     * Delayed banner update from onMessageReceived; it stamps the new time into the banner tag and
     * swaps in the text for its message.
     */
    private class TransientRunnable implements Runnable {

        private FrameLayout frameLayout;

        private com.gartabex.data.Message message;

        public TransientRunnable(FrameLayout frameLayout, com.gartabex.data.Message message) {
            this.frameLayout = frameLayout;
            this.message = message;
        }

        @Override
        public void run() {
            frameLayout.setTag(System.currentTimeMillis());

            concatenateMessageTransient(frameLayout, getTransientText(message));
        }
    }

    /**
     * One listener serves both error bar buttons: the resend button id resends the message and any
     * other view deletes it, each logging an event with the conversation id before the bar is
     * hidden.
     */
    private class ErrorMessageClickListener implements View.OnClickListener {
        private com.gartabex.data.Message message;
        
        private ErrorMessageClickListener(com.gartabex.data.Message message) {
           this.message = message;
        }
        
        @Override
        public void onClick(View v) {
            HashMap<String, String> eventAttributes = new HashMap<>();
            eventAttributes.put("convoid", conversation.getId());

            if (v.getId() == R.id.resend_error_message_button) {
                gartaBexAPI.getMessageService().resendMessage(conversation, message);

                gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("retryResendButtonTapped", eventAttributes);
            } else {
                gartaBexAPI.getMessageService().deleteMessageFromConversation(conversation, message);

                gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("retryDeleteButtonTapped", eventAttributes);
            }

            hideErrorBottomView();
        }
        
        /**
         * Read by onConversationUpdated to decide whether the error bar can be hidden.
         */
        public com.gartabex.data.Message getMessage() {
            return message;
        }
    }

}
