/*
 * Runs the group chat screen. It finds one conversation by the id in its arguments and shows its
 * messages in a reversed RecyclerView through ConversationAdapterV2. It sends text, pictures,
 * videos, GIFs, stickers and voice notes to the group through the message service. Service
 * callbacks such as onConversationUpdated, onMessageReceived and onMessagesFetched do not touch
 * the adapter themselves; they post the shared conversationMessageUpdater runnable, which diffs
 * the adapter's data against the conversation and then chooses how to notify and scroll.
 * Attachments wait in multiMediaMessages, shown as previews in a horizontal strip, until sent.
 * Listeners on the message, store and user services are added in onCreate and removed in
 * onDestroy, and the same fragment drives the ad banner, the promotion and error dialogs, the
 * attachment tray child fragments and the analytics events for sends and taps.
 */
package com.gartabex.android.fragment;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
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
import com.jakewharton.rxbinding2.view.RxView;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.gartabex.android.R;
import com.gartabex.android.activity.BaseActivity;
import com.gartabex.android.activity.ComposeActivity;
import com.gartabex.android.activity.ConversationActivity;
import com.gartabex.android.activity.CustomizeNumberActivity;
import com.gartabex.android.activity.FindGifsActivity;
import com.gartabex.android.activity.GroupConversationActivity;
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
import com.gartabex.data.Message;
import com.gartabex.data.MessageContent;
import com.gartabex.data.MultiMediaMessage;
import com.gartabex.data.Persona;
import com.gartabex.data.User;
import com.gartabex.data.impl.PendingMultiMediaMessage;
import com.gartabex.messaging.MessageListener;
import com.gartabex.multimedia.ImageLoaderService.MultiMediaAssetType;
import com.gartabex.network.responses.EarningLedgerResponse;
import com.gartabex.network.responses.StickersResponse;
import com.gartabex.user.UserListener;
import com.gartabex.util.CurrencyUtil;
import com.gartabex.util.EntitlementUtil;
import com.gartabex.util.Lambdas;
import com.gartabex.util.Logger;
import com.gartabex.util.PhoneUtils;
import com.gartabex.util.Util;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;

import pub.devrel.easypermissions.EasyPermissions;

public class GroupConversationFragment extends BaseBlockingFragment implements MessageListener,
        StoreListener, MultiMediaMenuInterface, UserListener, GartaBexCustomDialogFragmentInterface, GartaBexCustomInviteDialogFragmentInterface, ConversationInterface,
                                                                              EasyPermissions.PermissionCallbacks
{

    public static final String TAG = "GroupConversationFragment";
    /**
     * Keys for the fragment arguments and the saved instance state. newInstance writes the
     * arguments; onCreate, onCreateView and onSaveInstanceState read them, and onSaveInstanceState
     * and the dialog handler rewrite some of them.
     */
    private static final String FRAGMENT_TAG_SEND_MESSAGE_ERROR = "com.gartabex.android.fragment.FRAGMENT_TAG_SEND_MESSAGE_ERROR";
    private static final String KEY_CONVERSATION_ID = "com.gartabex.android.fragment.KEY_CONVERSATION_ID";
    private static final String KEY_IS_TYPING = "com.gartabex.android.fragment.KEY_IS_TYPING";
    private static final String KEY_FAILED_NPTN_DISPLAY_STRING = "com.gartabex.android.fragment.KEY_FAILED_NPTN_DISPLAY_STRING";
    private static final String STATE_IS_TYPING_ANIMATION_ACTIVE = "com.gartabex.android.fragment.STATE_IS_TYPING_ANIMATION_ACTIVE";
    private static final String STATE_MESSAGE = "com.gartabex.android.fragment.STATE_MESSAGE";
    private static final String LISTVIEW_STATE = "com.gartabex.android.fragment.LISTVIEW_STATE";
    private static final String STATE_MULTIMEDIA = "com.gartabex.android.fragment.MULTIMEDIA_URIS";
    private static final String KEY_SEND_BUTTON_TAG = "com.gartabex.android.fragment.KEY_SEND_BUTTON_TAG";
    /**
     * Holds the same string as FRAGMENT_TAG_SEND_MESSAGE_ERROR, so the lookups in
     * onPurchaseSuccess and onActivityResult search for the same fragment tag.
     */
    private static final String FRAGMENT_TAG_ENTITLEMENTS = "com.gartabex.android.fragment.FRAGMENT_TAG_SEND_MESSAGE_ERROR";
    private static final String TAG_DIALOG_NO_GOOGLE_ACCOUNT = "com.gartabex.android.fragment.TAG_DIALOG_NO_GOOGLE_ACCOUNT";
    /**
     * Values kept as the send button's view tag. The click handler reads the tag to choose between
     * sending and opening the voice recorder, and onSaveInstanceState saves it so onCreateView can
     * restore the enabled state.
     */
    private static final String TAG_SEND_BUTTON_NORMAL = "normal";
    private static final String TAG_SEND_BUTTON_VOICE = "voice";
    private static final String INPUT_MESSAGE_DIALOG = "invite_message_dialog";
    /**
     * Prefixed with the class's simple name. showDialog, dismissDialog and onCreateDialog match
     * dialog tags by exact string, so the same constant must be used in all three places.
     */
    private static final String TAG_DIALOG_ERROR_403 = GroupConversationFragment.class.getSimpleName() + "TAG_DIALOG_ERROR_403";
    private static final String TAG_DIALOG_UNREACHABLE_APP_RECIPIENTS = GroupConversationFragment.class.getSimpleName() + "TAG_DIALOG_UNREACHABLE_APP_RECIPIENTS";

    /**
     * Numeric ids handed to GartaBexCustomDialogFragment.newInstance. The two-argument
     * onPositiveOrNeutralClicked branches on the id it gets back rather than on the tag; an id
     * with no branch there falls through to a plain dismiss.
     */
    private static final int INPUT_MESSAGE_DIALOG_ID = 1337;
    private static final int TPTN_ALLOCATION_DIALOG_ID = 1338;
    private static final int NO_GOOGLE_ACCOUNT_DIALOG_ID = 8331;
    protected static final int ID_DIALOG_ERROR_403 = 111752;
    private static final int ID_DIALOG_UNSUPPORTED_NUMBERS = 111753;
    private static final int ID_DIALOG_UNREACHABLE_APP_RECIPEINTS = 111754;
    /**
     * Tags for the two TPTN allocation result dialogs built in onCreateDialog. Both build their
     * dialog with TPTN_ALLOCATION_DIALOG_ID, which has no branch of its own in
     * onPositiveOrNeutralClicked, so their button is handled by the default dismiss.
     */
    private static final String TPTN_ALLOCATION_DIALOG = "tptn_allocation_dialog";
    private static final String TPTN_ALLOCATION_FAILED_DIALOG = "tptn_allocation_failed_dialog";
    /**
     * Time in milliseconds that a new-message notification keeps its text before onMessageReceived
     * lets a TransientRunnable replace it with a newer message.
     */
    private static final long THREE_SECONDS = 3000;
    /**
     * Keys of the cookie map that sendtheDamnSticker builds and passes with the send.
     * onSendMessageSuccess reads the same keys back to add packid and stickerid to the chatPost
     * analytics event.
     */
    private static String COOKIE_HASHMAP_STICKER_PACK_GROUP_ID_KEY = "stickerGroupPackId";
    private static String COOKIE_HASHMAP_STICKER_NAME = "stickerName";
    /**
     * Request code for the calling-permission request made when another member's avatar is tapped.
     * EasyPermissions hands it back to onPermissionsGranted or onPermissionsDenied.
     */
    private static final int PERMISSIONS_REQUEST = 2675;
    /**
     * Request code for the GIF search screen. onActivityResult matches it and reads the chosen
     * item from the gfycat extra.
     */
    private static final int REQUEST_SELECT_GIF = 7331;

    /**
     * Guard for paging older messages. loadMessages sets it with compareAndSet so that only one
     * fetch is requested at a time; onMessagesFetched and onConversationUpdated clear it when an
     * answer arrives.
     */
    private AtomicBoolean isLoadingMessages = new AtomicBoolean(false);
    /**
     * Set once a fetch reports zero new messages. After that loadMessages stops asking the service
     * for older pages.
     */
    private boolean isAllMessagesLoaded = false;
    /**
     * Written by the keyboard layout listener: cleared while the keyboard counts as visible and
     * set again once it counts as hidden.
     */
    private boolean scrollToBottom = true;
    /**
     * Main-looper handler shared by conversationMessageUpdater, the notification timers, the list
     * focus request and the forwarding of activity results to child fragments.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True from a finger going down on the list until it lifts. onScrolled uses it so that
     * reaching the top hides the keyboard and tray only for scrolls the user drives, not for
     * programmatic ones.
     */
    private boolean isUserInteractionScroll = false;
    /**
     * When true, conversationMessageUpdater skips its position-restore branch. The updater sets it
     * back to false at the end of every run.
     */
    private boolean forceScroll = false;
    /**
     * Adapter position that conversationMessageUpdater may restore. The restore branch requires a
     * value of 0 or more, so while it stays at -1 that branch cannot run.
     */
    private int restoreFirstVisisbleItem = -1;
    /**
     * First visible position recorded by the last onScrolled call. Starting at Integer.MAX_VALUE
     * makes the updater's nearness check fail before any scroll: MAX_VALUE minus 0 is far outside
     * the range -5 to 5.
     */
    int mLastFirstVisibleItem = Integer.MAX_VALUE;
    /**
     * Set by the global layout listener from the fragment-to-root height ratio.
     * setAttachmentTrayVisible reads it to decide whether to hide the keyboard and wait before
     * showing the tray.
     */
    private boolean isKeyboardVisible;

    private LinearLayout bottomOptionMenuLinearLayout;
    private HorizontalScrollView horizontalScrollView;
    private LinearLayout horizontalScrollContainer;
    private View stickerPreviewView;
    private ImageView stickerPreviewClose;
    private ImageView stickerPreviewImage;
    private EditText inputMessage;
    private ImageButton inputSearchBar;
    private TextView wordsCounterTextView;
    private ImageButton sendButton;
    private ImageButton inviteButton;
    private View actionBarCustomView;
    private LinearLayout inviteBanner;
    /**
     * Banner that names members whose numbers cannot take part in the group;
     * checkDisplayUnsupportedPSTNBanner decides whether it shows.
     */
    private LinearLayout groupsUnsupportedPSTNBanner;
    /**
     * The error bar and its delete and resend buttons. setErrorClickListener only finds them;
     * onErrorMessageClicked binds both buttons to the failed message that was tapped.
     */
    private View deleteMessageErrorBottomView;
    private View messageErrorBottomView;
    private View resendMessageErrorBottomView;
    /**
     * Ad area and its loading placeholder. Ad-free users get the whole container hidden; otherwise
     * the placeholder shows until a banner loads and again when one fails.
     */
    private View adContainer;
    private View loadingAdContainer;
    /**
     * Thin line that startSendingAnimation expands and fades out after each send.
     */
    private View viewProgressLine;
    private MoPubView moPubView;
    /**
     * Built in reverse layout in onCreateView, so adapter position 0 sits at the bottom of the
     * screen. The paging check in onScrolled, the early return in onMessageReceived and
     * scrollConvoToBottom all rely on this.
     */
    CustomLinearLayoutManager messageLayoutManager;

    ConversationAdapterV2 messageAdapter;

    /**
     * Attachments picked but not yet sent, each with a preview in horizontalScrollContainer. Null
     * or empty means there is nothing pending. It is saved as a Serializable in
     * onSaveInstanceState and its previews are rebuilt in onCreateView.
     */
    private ArrayList<PendingMultiMediaMessage> multiMediaMessages;

    /**
     * Shows suggested replies. The subscription made in onCreateView sends a picked reply straight
     * to the group.
     */
    SmartReplyContainerView smartReplyContainerView;

    /**
     * Created when a member's avatar is tapped without the calling permissions.
     * onPermissionsGranted and onPermissionsDenied forward the result to it so it can finish the
     * navigation.
     */
    private PermissionsUtil.ProfileContactMethodPermissionCallback profileNavigateProfileCallback;

    /**
     * Result of isNpconvo for this conversation, set in onCreate. It is passed on to the profile
     * screen and to the permission callback.
     */
    private boolean isNpConvo = false;
    /**
     * True only while this fragment holds the keyguard disabled. onDestroy re-enables the keyguard
     * and clears the flag.
     */
    private boolean wasKeyGuardLocked = false;

    private KeyguardManager keyguardManager;
    private KeyguardManager.KeyguardLock keyguard;
    /**
     * Display names of recipients that could not be reached, read from the arguments. A non-empty
     * value makes onCreateView show the unreachable-recipients dialog; the dialog's button and
     * onSaveInstanceState empty it so it is not shown twice.
     */
    private String failedNptnDisplayString = "";

    /**
     * Packs the conversation id, the typing flag and the failed-recipient text into the arguments.
     * onCreate and onCreateView read these back with getArguments, so the fragment must be created
     * through this method.
     */
    public static GroupConversationFragment newInstance(String conversationId, boolean isTyping, String failedNptnStrings)
    {
        GroupConversationFragment fragment = new GroupConversationFragment();
        Bundle arguments = new Bundle();
        arguments.putString(KEY_CONVERSATION_ID, conversationId);
        arguments.putBoolean(KEY_IS_TYPING, isTyping);
        arguments.putString(KEY_FAILED_NPTN_DISPLAY_STRING, failedNptnStrings  );
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * The conversation shown here, found by id in onCreate. onConversationUpdated and
     * onConversationOpened may swap in the instance the service hands back, and most callbacks
     * compare ids with equalsIgnoreCase before acting.
     */
    Conversation conversation;

    /**
     * Does nothing more when no user is present. Otherwise it registers this fragment with the
     * message, store and user services, then searches the current persona's conversation list for
     * the id in the arguments. A missing id, a null or empty list, or no matching id sends the
     * user to HomeActivity with FLAG_ACTIVITY_CLEAR_TOP and finishes the activity. On success the
     * conversation is loaded from the database and opened, and isNpConvo is computed; a true value
     * rebuilds the options menu.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (isUserMissing())
        {
            return;
        }

        gartaBexAPI.getMessageService().addListener(this);
        gartaBexAPI.getStoreService().addStoreListener(this);
        gartaBexAPI.getUserService().registerUserListener(this);

        String conversationId = getArguments().getString(KEY_CONVERSATION_ID);
        List<Conversation> convos = gartaBexAPI.getMessageService().getConversationsList(gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona());
        if (Util.isEmpty(conversationId) || convos == null || convos.size() < 1)
        {
            Logger.debug(TAG, "****Can't open Conversation, id: " + conversationId + ", convos: " + convos);
            Intent i = new Intent(getActivity(), HomeActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            getActivity().finish();
            return;
        }

        // Linear scan by exact id; the first match is kept and the loop stops.
        for (Conversation conv : convos)
        {
            if (conversationId.equals(conv.getId()))
            {
                conversation = conv;
                break;
            }
        }
        if (conversation == null)
        {
            Logger.debug(TAG, "Can't open Conversation, id: " + conversationId + ", convos: " + convos + ", conversation == null");
            Intent i = new Intent(getActivity(), HomeActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            getActivity().finish();
            return;
        }

        Logger.debug(TAG, "conversation size " + conversation.getMessages().size());
        // Loads the stored messages into the conversation object; onDestroy undoes this with
        // unloadConversationFromDatabase.
        gartaBexAPI.getMessageService().loadConversationFromDatabase(conversation);

        if (conversation != null)
        {
            gartaBexAPI.getMessageService().openConversation(conversation);
        }

        isNpConvo = gartaBexAPI.getMessageService().isNpconvo(conversation);
        Logger.debug(TAG,"isNpConvo " + isNpConvo);

        if (isNpConvo)
        {
            getActivity().invalidateOptionsMenu();
        }

   }

    /**
     * Treats the four PSTN types and TPTN as SMS-like. A null method counts too; that is what
     * isSmsCompose passes when no user is logged in, and it is also the value when no other party
     * is found.
     */
    private boolean isSMSConversation(ContactMethod jidMethod)
    {
        // jidMethod == null, is incase PSTN only
        return (jidMethod == null ||
                jidMethod.getContactMethodType() == ContactMethod.ContactMethodType.PSTN_MOBILE ||
                jidMethod.getContactMethodType() == ContactMethod.ContactMethodType.PSTN_OTHER ||
                jidMethod.getContactMethodType() == ContactMethod.ContactMethodType.PSTN_HOME ||
                jidMethod.getContactMethodType() == ContactMethod.ContactMethodType.PSTN_WORK ||
                jidMethod.getContactMethodType() == ContactMethod.ContactMethodType.TPTN
        );
    }

    /**
     * closeConversation runs whenever this screen hands off to another activity, so the
     * conversation is reopened here if the service reports none open. The text watcher, scroll
     * listener and touch listener are added here and removed in onPause, so they only work while
     * the screen is in the foreground. The sticker preview is reset to its placeholder and hidden.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        if (conversation != null && gartaBexAPI.getMessageService().getOpenConversation() == null)
        {
            gartaBexAPI.getMessageService().openConversation(conversation);
        }
        inputMessage.addTextChangedListener(inputMessageTextWatcher);

        stickerPreviewImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_stickers_placeholder));
        stickerPreviewView.setVisibility(View.GONE);

        Optional.ofNullable(conversationRecycler).ifPresent(recycler -> {
            recycler.addOnScrollListener(conversationOnScrollListener);
            recycler.setOnTouchListener(conversationOnTouchListener);
        });
    }

    /**
     * Mirror of onResume. The touch listener is cleared by setting null so that the next onResume
     * can set it again.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        inputMessage.removeTextChangedListener(inputMessageTextWatcher);

        Optional.ofNullable(conversationRecycler).ifPresent(recycler -> {
            recycler.removeOnScrollListener(conversationOnScrollListener);
            recycler.setOnTouchListener(null);
        });
    }

    /**
     * Tears down what onCreate and onCreateView set up. The contacts update delay is set to 300000
     * ms, which is five minutes. Unsent input is saved as a draft on a background AsyncTask; the
     * text is taken when execute is called, so later edits to the field do not change it. The
     * keyguard is re-enabled only if this fragment disabled it, and the ad view is destroyed if
     * there is one.
     */
    @Override
    public void onDestroy()
    {
        Logger.debug(TAG, "****OnDestroy()");
        gartaBexAPI.getContactsService().setDelayBetweenContactsUpdate(300000);
        super.onDestroy();
        gartaBexAPI.getMessageService().removeListener(this);

        dismissDialog(TAG_DIALOG_UNREACHABLE_APP_RECIPIENTS);
        gartaBexAPI.getStoreService().removeStoreListener(this);
        if (conversation != null)
        {
            gartaBexAPI.getMessageService().closeConversation(conversation);
        }

        gartaBexAPI.getUserService().unRegisterUserListener(this);

        if (inputMessage != null && !TextUtils.isEmpty(inputMessage.getText()))
        {
            new AsyncTask<String, Void, Void>()
            {
                @Override
                protected Void doInBackground(final String... text)
                {
                    gartaBexAPI.getMessageService().saveDraftMessage(conversation, text[0]);
                    return null;
                }
            }.execute(inputMessage.getText().toString());
        }

        gartaBexAPI.getMessageService().unloadConversationFromDatabase(conversation);

        // Only undoes a keyguard lock that onCreateView took; the flag is cleared so it is not
        // re-enabled twice.
        if (  wasKeyGuardLocked  )
        {
            keyguard.reenableKeyguard();
            wasKeyGuardLocked = false;

        }

        Optional.ofNullable( moPubView ).ifPresent( MoPubView::destroy  );

    }

    /**
     * Handles taps inside the message list. The user's own avatar opens UserProfileActivity.
     * Another member's avatar opens that member's profile when the calling permissions are held,
     * and otherwise stores a callback and asks for them. Picture and GIF taps open
     * SingleImageGalleryActivity for that message and close the conversation; taps on a media
     * error either reload the media or resend the message.
     */
    private ConversationClickListener conversationClickListener = new ConversationClickListener()
    {
        @Override
        public void onConversationAvatarClicked(int position, boolean isMe, ContactMethod contactMethod)
        {
            if (isMe)
            {
                Intent profileIntent = new Intent(getActivity(), UserProfileActivity.class);
                startActivity(profileIntent);
            }
            else
            {
                if (EasyPermissions.hasPermissions(getActivity(), PermissionsUtil.CALLING_PERMISSIONS))
                {
                    navigatesToContactProfile(contactMethod);
                }
                else
                {
                    // The stored callback finishes the navigation once EasyPermissions reports
                    // back through onPermissionsGranted or onPermissionsDenied on this fragment.
                    profileNavigateProfileCallback = new PermissionsUtil.ProfileContactMethodPermissionCallback(getActivity(), contactMethod, isNpConvo);
                    EasyPermissions.requestPermissions(GroupConversationFragment.this,
                            getString(R.string.calling_audio_permission_dialog_title),
                            getString(R.string.calling_audio_permission_dialog_message),
                            PERMISSIONS_REQUEST,
                            PermissionsUtil.CALLING_PERMISSIONS);
                }
            }
        }

        @Override
        public void onConversationMessageGifClicked(int position)
        {

            Intent singleImageGalleryIntent = new Intent(getActivity(), SingleImageGalleryActivity.class);
            // The adapter position is used directly as an index into conversation.getMessages() to
            // find the message id for the gallery.
            singleImageGalleryIntent.putExtra(SingleImageGalleryActivity.BUNDLE_MESSAGE_ID, conversation.getMessages().get(position).getId());
            getActivity().startActivity(singleImageGalleryIntent);
            closeConversation();
        }

        @Override
        public void onConversationMessagePictureClicked(int position)
        {
            Intent singleImageGalleryIntent = new Intent(getActivity(), SingleImageGalleryActivity.class);
            singleImageGalleryIntent.putExtra(SingleImageGalleryActivity.BUNDLE_MESSAGE_ID, conversation.getMessages().get(position).getId());
            getActivity().startActivity(singleImageGalleryIntent);
            closeConversation();
        }

        @Override
        public void onMultiMediaGifMessageErrorClicked(int position, LinearLayout errorLayout, ProgressBar progressBar, GifCallbackImpl gifCallbackImpl)
        {
            // A media message that did not fail to send only failed to download. Its cached local
            // path is dropped, the error view is swapped for the spinner and the GIF is fetched
            // again. A message whose send failed is resent to the conversation the service has
            // open.
            MultiMediaMessage multiMediaMessage = (MultiMediaMessage) conversation.getMessages().get(position);
            // status 3: the message failed to send
            if(multiMediaMessage.getMessageStatus()!=Message.MESSAGE_STATUS_SENDING_FAILED)
            {
                gartaBexAPI.getCaching().removeLocalPath(multiMediaMessage.getMediaUrl());
                errorLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                gartaBexAPI.getImageLoaderService().getImageGifFromMessage(multiMediaMessage, gifCallbackImpl);
            }
            else
            {
                gartaBexAPI.getMessageService().resendGroupMessage(gartaBexAPI.getMessageService().getOpenConversation(), multiMediaMessage);
            }
        }

        @Override
        public void onMultiMediaPictureMessageErrorClicked(int position, LinearLayout errorLayout, ProgressBar progressBar, ImageView firstImage, PictureCallbackImpl pictureCallbackImpl)
        {
            // Same split as for GIFs: a download failure clears the cache entry and reloads the
            // bitmap into the first image view, while a send failure resends the message.
            MultiMediaMessage multiMediaMessage = (MultiMediaMessage) conversation.getMessages().get(position);
            // status 3: the message failed to send
            if(multiMediaMessage.getMessageStatus()!=Message.MESSAGE_STATUS_SENDING_FAILED)
            {
                gartaBexAPI.getCaching().removeLocalPath(multiMediaMessage.getMediaUrl());
                errorLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                gartaBexAPI.getImageLoaderService().getImageBitmapFromMessage(getActivity(), multiMediaMessage, firstImage, false, pictureCallbackImpl);
            }
            else
            {
                gartaBexAPI.getMessageService().resendGroupMessage(gartaBexAPI.getMessageService().getOpenConversation(), multiMediaMessage);
            }
        }
    };

    RecyclerView conversationRecycler;

    /**
     * Drives paging and the new-message notification from the list's scroll position.
     */
    RecyclerView.OnScrollListener conversationOnScrollListener = new RecyclerView.OnScrollListener()
    {
        @Override
        public void onScrollStateChanged(RecyclerView view, int scrollState)
        {
            Logger.debug(TAG, "scrollState " + String.valueOf(scrollState));
        }

        @Override
        public void onScrolled(RecyclerView view, int dx, int dy)
        {
            int firstVisibleItem = messageLayoutManager.findFirstVisibleItemPosition();
            Logger.debug(TAG, "onScroll " + firstVisibleItem);

            if(messageAdapter  == null)
            {
                return;
            }

            // In reverse layout the last adapter position is the top of the screen, so reaching it
            // means the user scrolled to the oldest message shown. For a user-driven scroll the
            // keyboard and tray are hidden; in every case older messages are requested.
            if(messageLayoutManager.findLastVisibleItemPosition() == messageAdapter.getItemCount()-1)
            {
                if(isUserInteractionScroll)
                {
                    UIUtils.setSoftKeyboardVisible(getActivity(), inputMessage, false);
                    bottomOptionMenuLinearLayout.setVisibility(View.GONE);
                }
                loadMessages();
            }
            mLastFirstVisibleItem = firstVisibleItem;

            // Position 0 is the newest message at the bottom. Once it is on screen the new-message
            // notification has nothing left to point at and is hidden.
            if (messageLayoutManager.findFirstVisibleItemPosition() == 0 && getView() != null) {

                FrameLayout bottomNotificationFrameLayout = (FrameLayout) getView().findViewById(R.id.bottom_notification_message_frameLayout);

                if (bottomNotificationFrameLayout != null && bottomNotificationFrameLayout.getVisibility() == View.VISIBLE) {

                    hideMessageTransient(bottomNotificationFrameLayout);

                }
            }


        }
    };

    /**
     * Asks the service for the next page of older messages. compareAndSet sets the guard first, so
     * a second scroll event while a page is loading does nothing. The conversation must already
     * hold at least one message and paging must not be finished. The answer arrives through
     * onMessagesFetched, which clears the guard.
     */
    private void loadMessages()
    {

        if(isLoadingMessages.compareAndSet(false, true)
                && conversation != null
                && conversation.getMessages() != null
                && !conversation.getMessages().isEmpty()
                && !isAllMessagesLoaded)
        {
            showLoadingAnimation(true);
            gartaBexAPI.getMessageService().getMessagesByConversationId(conversation);
        }

    }

    /**
     * Watches the input field while the screen is resumed.
     */
    private TextWatcher inputMessageTextWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
        {
        }

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
        {
        }

        @Override
        public void afterTextChanged(final Editable s)
        {
            // Runs on every edit, so the send button tracks whether there is text or a pending
            // attachment.
            refreshSendButtonState();

            // For SMS-like conversations the counter shows the message length against the SMS
            // limit; with a signature enabled its length is passed in so that it counts toward the
            // limit. Other conversations hide the counter.
            if (isSmsCompose())
            {
                if (gartaBexAPI.getStorage().isMessageSignatureEnabled())
                {
                    TextUtil.checkSmsLength(s.toString(), wordsCounterTextView, gartaBexAPI.getStorage().getMessageSignatureText().length());
                }
                else
                {
                    TextUtil.checkSmsLength(s.toString(), wordsCounterTextView);
                }
            }
            else
            {
                if (wordsCounterTextView.getVisibility() == View.VISIBLE)
                {
                    wordsCounterTextView.setVisibility(View.GONE);
                }
            }

            // If the whole input is a web URL and MediaUtil accepts it as a picture, it becomes a
            // picture attachment and the field is cleared. setText(null) fires this watcher again
            // with empty text, which resets the send button.
            Matcher matcher = null;
            try
            {
                matcher = Patterns.WEB_URL.matcher(s.toString());
            }
            catch (Exception e)
            {
                Logger.error(TAG, e);
            }
            if (matcher != null && matcher.matches() && MediaUtil.isValidUrlPicture(s.toString()))
            {
                onPictureSelected(s.toString());
                inputMessage.setText(null);
            }
        }
    };

    /**
     * Records whether a finger is on the list so that onScrolled can tell user scrolls from
     * programmatic ones.
     */
    View.OnTouchListener conversationOnTouchListener = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {

            // Both the first finger and any extra finger count as touching; lifting either ends
            // the touch.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN
                    || event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN)
            {
                isUserInteractionScroll = true;
            }
            else if (event.getActionMasked() == MotionEvent.ACTION_UP
                    || event.getActionMasked() == MotionEvent.ACTION_POINTER_UP)
            {
                isUserInteractionScroll = false;
            }
            // Returning false leaves the event to the RecyclerView, so scrolling and item taps
            // still work.
            return false;
        }
    };

    /**
     * Inflates the layout and returns it bare if no user is present. Otherwise it wires the smart
     * replies, attachment tray button, keyboard GIF insertion, send button, message adapter and
     * its failed-message taps, saved attachments, GIF search, sticker preview, action bar, drafts
     * and saved text. It also disables a keyguard that is locked but not secure and requests the
     * first messages.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.fragment_conversation_v2, container, false);
        if (isUserMissing())
        {
            return view;
        }

        inputMessage = (EditText) view.findViewById(R.id.messageInput);
        sendButton = (ImageButton) view.findViewById(R.id.sendButton);
        inputSearchBar = (ImageButton) view.findViewById(R.id.input_bar_button);
        viewProgressLine = view.findViewById(R.id.progress_line);
        loadingAdContainer = view.findViewById( R.id.ad_loading_container );
        wordsCounterTextView = (TextView) view.findViewById(R.id.word_counter_textView);
        horizontalScrollView = (HorizontalScrollView) view.findViewById(R.id.horizontal_scrollView);
        horizontalScrollContainer = (LinearLayout) view.findViewById(R.id.horizontal_scroll_container);
        inviteBanner = (LinearLayout) view.findViewById(R.id.invite_banner_linearLayout);
        bottomOptionMenuLinearLayout = (LinearLayout) view.findViewById(R.id.bottom_actions_placeHolder);
        groupsUnsupportedPSTNBanner = (LinearLayout) view.findViewById(R.id.group_unsupported_pstn_banner_linearLayout);
        stickerPreviewView = view.findViewById(R.id.sticker_preview_holder);
        stickerPreviewClose = (ImageView) view.findViewById(R.id.sticker_preview_close);
        stickerPreviewImage = (ImageView) view.findViewById(R.id.sticker_preview_image);
        conversationRecycler = (RecyclerView) view.findViewById(R.id.conversation_messages_list);
        adContainer = view.findViewById(R.id.ad_container);
        moPubView = (MoPubView) view.findViewById( R.id.adview);
        setupMoPubView( moPubView );
        smartReplyContainerView = (SmartReplyContainerView) view.findViewById( R.id.conversation_smart_reply_container );

        // The subscription stops when the smart reply view detaches, so it does not outlive the
        // layout. A picked reply starts the sending animation, is sent as group text and logs
        // smartReplyTapped with the screen name.
        addToDisposables(smartReplyContainerView.getReplySelectedObservable()
                .takeUntil( RxView.detaches( smartReplyContainerView ) )
                .observeOn( AndroidSchedulers.mainThread() )
                .subscribe( reply -> {
                    startSendingAnimation();
                    gartaBexAPI.getMessageService().sendGroupMessage( conversation, reply );
                    HashMap<String, String> analMap = new HashMap<>();
                    analMap.put( "screenname", getScreenName() );
                    gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("smartReplyTapped", analMap );
                } ));

        View attachmentButton = view.findViewById(R.id.attachmentsButton);
        attachmentButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setAttachmentTrayVisible(!isAttachmentTrayVisible());
            }
        });

        FontableEditText fontableEditText = (FontableEditText) inputMessage;
        fontableEditText.setOnGifImageSelected(onGifImageSelected);

        sendButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A button tagged TAG_SEND_BUTTON_VOICE opens the tray on the voice recorder
                // instead of sending. The same variable is then reused to hold the result of the
                // TPTN check.
                boolean checkIfTptnIsNeeded = v.getTag() == TAG_SEND_BUTTON_VOICE;
                if (checkIfTptnIsNeeded)
                {
                    setAttachmentTrayVisible(true);
                    onVoiceNotesMenuSelected();
                }
                else
                {
                    // The TPTN check runs against the other parties in the conversation. When a
                    // number is needed the dialog is shown and the typed text is left in place.
                    checkIfTptnIsNeeded = TptnUtil.checkIfTptnIsNeededContactMethodList(
                            ConversationUtils.findOtherParties(conversation,
                                    gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona()),
                            gartaBexAPI
                    );

                    if (checkIfTptnIsNeeded)
                    {
                        showDialog("com.gartabex.android.NEEDS_TPTN_DIALOG");
                        return;
                    }
                    // The text is trimmed, so surrounding spaces are not sent.
                    String text = inputMessage.getText().toString().trim();


                    // Pending attachments go in one call together with the text. The previews are
                    // cleared and a fresh empty list replaces the sent one, so later picks do not
                    // join the batch that was just sent.
                    if (multiMediaMessages != null && !multiMediaMessages.isEmpty())
                    {
                        startSendingAnimation();

                        gartaBexAPI.getMessageService().sendGroupMessage(conversation, multiMediaMessages, text, null);
                        clearScrollView();
                        multiMediaMessages = new ArrayList<PendingMultiMediaMessage>();
                        refreshSendButtonState();

                    }
                    else
                    {
                        startSendingAnimation();

                        gartaBexAPI.getMessageService().sendGroupMessage(conversation, text);
                    }
                    // Both paths clear the field; the text watcher then resets the send button.
                    inputMessage.setText("");

                    HashMap<String, String> analMap = new HashMap<>();
                    analMap.put("screenname", "Chat");
                    gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("chatSendTap", analMap);
                }
            }
        });

        // The adapter gets this fragment as its ConversationInterface and
        // conversationClickListener for avatar, media and error taps.
        messageAdapter = new ConversationAdapterV2(getActivity(), gartaBexAPI.getUserService().getLoggedInUser(), gartaBexAPI, conversationClickListener, this, true);
        messageLayoutManager = new CustomLinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        conversationRecycler.setAdapter(messageAdapter);
        conversationRecycler.setLayoutManager(messageLayoutManager);

        // Reverse layout puts position 0 at the bottom of the list; see messageLayoutManager.
        messageLayoutManager.setReverseLayout(true);

        // status 3: the message failed to send
        addToDisposables(messageAdapter.getMessageClickedObservable()
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .filter(Lambdas::notNull)
                .filter( message -> message.getMessageStatus() == Message.MESSAGE_STATUS_SENDING_FAILED )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe( message -> {
                    gartaBexAPI.getMessageService().resendGroupMessage( conversation, message );
                } )
        );
        // Restores pending attachments after recreation and rebuilds a preview for each, then
        // updates the send button.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_MULTIMEDIA))
        {
            multiMediaMessages = (ArrayList<PendingMultiMediaMessage>) savedInstanceState.getSerializable(STATE_MULTIMEDIA);

            if (multiMediaMessages != null)
            {
                for (PendingMultiMediaMessage pendingMultiMediaMessage : multiMediaMessages)
                {
                    notifyScrollView(pendingMultiMediaMessage);
                }
                refreshSendButtonState();
            }
        }

        inputSearchBar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (v.getId() == R.id.input_bar_button)
                {
                    Intent findGifsIntent = new Intent(getActivity(), FindGifsActivity.class);
                    getActivity().startActivityForResult(findGifsIntent, REQUEST_SELECT_GIF);

                    HashMap<String, String> analMap = new HashMap<>();
                    analMap.put("screenname", "gif");
                    gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("sendGifTapped", analMap);
                }
            }
        });

        // The GIF search button uses the gfycat logo as its icon.
        inputSearchBar.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_gfycat_logo));

        inviteBanner.setVisibility(View.GONE);

        // Shows the unsupported-number banner if storage lists this conversation and the user has
        // not yet accepted it.
        checkDisplayUnsupportedPSTNBanner();

        stickerPreviewClose.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                stickerPreviewImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_stickers_placeholder));
                stickerPreviewView.setVisibility(View.GONE);
            }
        });

        initializeTypingViewAvatar();
        refreshSendButtonState();
        setKeyBoardListener(view);
        setActionBar((AppCompatActivity) getActivity());
        // Loads a saved draft in the background. onPostExecute writes it only while the field is
        // still empty; text restored from the saved state below is set before that runs, so the
        // restored text takes priority.
        getDraftMessage(inputMessage);

        // The typing flag is used once; removing it means a recreated fragment does not see it
        // again.
        if (getArguments().getBoolean(KEY_IS_TYPING))
        {
            getArguments().remove(KEY_IS_TYPING);
        }

        // Any unreachable-recipients dialog left from before is dismissed. It is shown again only
        // while the arguments still hold names; the dialog's button and onSaveInstanceState empty
        // that argument.
        dismissDialog(TAG_DIALOG_UNREACHABLE_APP_RECIPIENTS);
        failedNptnDisplayString = getArguments().getString(KEY_FAILED_NPTN_DISPLAY_STRING, "");

        if (!TextUtils.isEmpty(failedNptnDisplayString))
        {
            showDialog(TAG_DIALOG_UNREACHABLE_APP_RECIPIENTS);

        }


            // A second draft load with the same rule as the first: it fills the field only if it
            // is still empty when the load finishes.
            getDraftMessage(inputMessage);
        // Restores the enabled send button when the saved tag was the normal one.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_SEND_BUTTON_TAG) && savedInstanceState.getString(KEY_SEND_BUTTON_TAG).equalsIgnoreCase(TAG_SEND_BUTTON_NORMAL))
        {
            sendButton.setTag(TAG_SEND_BUTTON_NORMAL);
            sendButton.setImageResource(R.drawable.send_button);
            sendButton.setEnabled(true);

        }
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_MESSAGE))
        {
            inputMessage.setText(savedInstanceState.getString(STATE_MESSAGE));
        }

        // Only finds the error bar views here. Their click listeners are attached in
        // onErrorMessageClicked.
        setErrorClickListener(view);
        setTransientView(view);

        // A keyguard that is locked but not secure is disabled while this screen exists.
        // wasKeyGuardLocked records this so that onDestroy re-enables only a lock this fragment
        // turned off.
        keyguardManager = (KeyguardManager)getContext().getSystemService(Context.KEYGUARD_SERVICE);
        keyguard = keyguardManager.newKeyguardLock(getActivity().getPackageName());

        if (keyguardManager.isKeyguardLocked() && !keyguardManager.isKeyguardSecure())
        {
            keyguard.disableKeyguard();
            wasKeyGuardLocked = true;
        }


        // Requests messages at once. loadMessages then adds a page request only if none is
        // running, the conversation already holds messages and paging is not finished.
        gartaBexAPI.getMessageService().getMessagesByConversationId(conversation);
        loadMessages();

        return view;
    }

    /**
     * Ad-free users get the ad container hidden and no ad is requested. Otherwise the banner gets
     * its unit id and, when known, the device location, and starts loading. The listener hides the
     * loading placeholder when a banner arrives and shows it again through showLoadingAdContainer
     * when loading fails.
     */
    private void setupMoPubView(MoPubView mopubView )
    {
        if (gartaBexAPI != null &&
                gartaBexAPI.getUserService() != null &&
                EntitlementUtil.hasAdFree(gartaBexAPI.getUserService().getLoggedInUser())) {
            adContainer.setVisibility(View.GONE);
            return;
        }

        mopubView.setAdUnitId(getString(R.string.mopub_banner_ad_detail_view_id));


        Location location = (Location) gartaBexAPI.getLocation();
        if ( location != null )
        {
            mopubView.setLocation( location );
        }
        mopubView.loadAd();

        mopubView.setBannerAdListener( new MoPubView.BannerAdListener()
        {

            public void onBannerLoaded(MoPubView banner)
            {
                Optional.ofNullable( loadingAdContainer  ).ifPresent( loadingAdContainer -> {
                    loadingAdContainer.setVisibility( View.GONE );
                } );
            }

            public void onBannerClicked(MoPubView banner)
            {

            }

            public void onBannerCollapsed(MoPubView banner)
            {

            }

            public void onBannerExpanded(MoPubView banner)
            {

            }

            public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode)
            {
                showLoadingAdContainer();
            }
        } );
    }


    /**
     * Only looks up the error bar and its two buttons; listeners are bound later in
     * onErrorMessageClicked for the specific failed message.
     */
    private void setErrorClickListener(View view)
    {

        messageErrorBottomView = view.findViewById(R.id.message_error_bottom_bar);
        resendMessageErrorBottomView = view.findViewById(R.id.resend_error_message_button);
        deleteMessageErrorBottomView = view.findViewById(R.id.delete_error_message_button);

    }

    /**
     * Counts as visible only if the MultiMediaMenuFragment is attached and the tray container is
     * shown. Hiding the tray only sets it GONE, so the fragment alone is not enough.
     */
    private boolean isAttachmentTrayVisible()
    {
        return getChildFragmentManager().findFragmentByTag(MultiMediaMenuFragment.TAG) != null
                && bottomOptionMenuLinearLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Same test for the sticker tray, found by its StickerTrayFragment tag.
     */
    private boolean isStickerTrayVisible()
    {
        return getChildFragmentManager().findFragmentByTag("StickerTrayFragment") != null
                && bottomOptionMenuLinearLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Does nothing when the tray is already in the requested state. Showing puts the menu fragment
     * into the tray on the back stack, committing with state loss allowed. If the keyboard is up
     * it is hidden first and the tray appears 300 ms later; otherwise it appears at once. Hiding
     * sets the tray GONE and shows the keyboard after 300 ms, skipping that if the fragment has
     * left its activity by then.
     */
    private void setAttachmentTrayVisible(boolean isVisible)
    {
        boolean isAttachmentTrayVisible = isAttachmentTrayVisible();
        if (isVisible != isAttachmentTrayVisible)
        {
            if (isVisible)
            {
                getChildFragmentManager().beginTransaction().addToBackStack(MultiMediaMenuFragment.TAG).replace(R.id.bottom_actions_placeHolder, MultiMediaMenuFragment.getInstance(), MultiMediaMenuFragment.TAG)
                        .commitAllowingStateLoss();

                if (isKeyboardVisible)
                {
                    UIUtils.setSoftKeyboardVisible(getActivity().getApplicationContext(), inputMessage, false);
                    bottomOptionMenuLinearLayout.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            bottomOptionMenuLinearLayout.setVisibility(View.VISIBLE);

                        }
                    }, 300);
                }
                else
                {
                    bottomOptionMenuLinearLayout.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                bottomOptionMenuLinearLayout.setVisibility(View.GONE);
                bottomOptionMenuLinearLayout.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if ( getActivity() != null )
                        {
                            UIUtils.setSoftKeyboardVisible(getActivity().getApplicationContext(), inputMessage, true);
                        }
                    }
                }, 300);
            }
        }

    }

    /**
     * Called when a banner fails. For users without ad-free the loading placeholder shows again;
     * for ad-free users the whole ad container is hidden. Does nothing if the placeholder view was
     * not found.
     */
    private void showLoadingAdContainer()
    {
        if ( loadingAdContainer != null )
        {
            if (gartaBexAPI != null &&
                    gartaBexAPI.getUserService() != null &&
                    !EntitlementUtil.hasAdFree(gartaBexAPI.getUserService().getLoggedInUser()))
            {
                loadingAdContainer.setVisibility( View.VISIBLE );
            }
            else
            {
                adContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reads the draft for this conversation in the background. onPostExecute writes it only if the
     * draft is not empty and the field is still empty, puts the cursor at the end and updates the
     * send button.
     */
    private void getDraftMessage(final EditText inputMessage)
    {
        new AsyncTask<Void, Void, String>()
        {
            @Override
            protected String doInBackground(final Void... params)
            {
                return gartaBexAPI.getMessageService().getDraftMessage(conversation);
            }

            @Override
            protected void onPostExecute(String result)
            {
                if (!TextUtils.isEmpty(result) && TextUtils.isEmpty(inputMessage.getText()))
                {
                    inputMessage.setText(result);
                    inputMessage.setSelection(result.length());

                    refreshSendButtonState();
                }
            }
        }.execute();
    }

    /**
     * Handles content inserted through the keyboard. The link URI is preferred over the content
     * URI and the MIME type comes from the clip description. The item joins any pending
     * attachments and all of them are sent at once with empty text; the list is then set to null
     * and the previews cleared.
     */
    private final FontableEditText.OnGifImageSelected onGifImageSelected = new FontableEditText.OnGifImageSelected()
    {
        @Override
        public void onGifImageSelected(Uri inputContentUri, ClipDescription clipDescription, Uri linkUri)
        {
            String mimeType = clipDescription.getMimeType(0);
            PendingMultiMediaMessage pendingMultiMediaMessage = new PendingMultiMediaMessage((linkUri != null ? linkUri : inputContentUri).toString(), MultiMediaAssetType.Message, mimeType);
            if (multiMediaMessages == null)
            {
                multiMediaMessages = new ArrayList<PendingMultiMediaMessage>();
            }
            multiMediaMessages.add(pendingMultiMediaMessage);
            gartaBexAPI.getMessageService().sendGroupMessage(conversation, multiMediaMessages, "", null);

            multiMediaMessages = null;
            clearScrollView();
        }
    };

    /**
     * Saves the typing animation state, the first visible position, the pending attachments, the
     * input text and the send button tag. If the unreachable-recipients text is set but its dialog
     * is not showing, the argument is emptied so a recreated fragment does not show the dialog
     * again.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        outState.putBoolean(STATE_IS_TYPING_ANIMATION_ACTIVE, messageAdapter.getShowTypingAnimation());
        outState.putInt(LISTVIEW_STATE, messageLayoutManager.findFirstVisibleItemPosition());
        outState.putSerializable(STATE_MULTIMEDIA, multiMediaMessages);

        if (inputMessage != null)
        {
            outState.putString(STATE_MESSAGE, inputMessage.getText().toString());
        }

        if (sendButton.getTag() != null)
        {
            outState.putString(KEY_SEND_BUTTON_TAG, (String) sendButton.getTag());
        }

        if (!TextUtils.isEmpty(failedNptnDisplayString) && getChildFragmentManager() != null &&
                getChildFragmentManager().findFragmentByTag(TAG_DIALOG_UNREACHABLE_APP_RECIPIENTS) == null)
        {
            getArguments().putString(KEY_FAILED_NPTN_DISPLAY_STRING, "");
        }


            super.onSaveInstanceState(outState);
    }

    /**
     * Shows the progress line and expands it; the expansion reports a delay, after which the line
     * fades out over 300 ms. The delayed run checks the view for null first.
     */
    private void startSendingAnimation()
    {
        viewProgressLine.setVisibility(View.VISIBLE);

        int startDelay = AnimationUtil.expandAndAnticipateHorizontally(viewProgressLine);
        viewProgressLine.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {

                if (viewProgressLine != null)
                {
                    AnimationUtil.fadeViewOut(viewProgressLine, 300);
                }
            }
        }, startDelay);
    }

    /**
     * Text in the field (not trimmed) or at least one pending attachment enables the send button;
     * otherwise it is disabled. Every branch sets the normal tag and the send icon, and the click
     * handler and onSaveInstanceState read that tag.
     */
    private void refreshSendButtonState()
    {
        boolean hasText = !Util.isEmpty(inputMessage.getText().toString()) || (multiMediaMessages != null && !multiMediaMessages.isEmpty());
        if (hasText)
        {
            sendButton.setTag(TAG_SEND_BUTTON_NORMAL);
            sendButton.setImageResource(R.drawable.send_button);
            sendButton.setEnabled(true);
        }
        else
        {
            if (!AudioUtils.isRecordingSupported(getActivity()))
            {
                sendButton.setTag(TAG_SEND_BUTTON_NORMAL);
                sendButton.setImageResource(R.drawable.send_button);
                sendButton.setEnabled(false);
            }
            else
            {
                sendButton.setTag(TAG_SEND_BUTTON_NORMAL);
                sendButton.setImageResource(R.drawable.send_button);
                sendButton.setEnabled(false);
            }
        }
    }

    /**
     * Position 0 holds the newest message, which reverse layout places at the bottom of the list.
     */
    final void scrollConvoToBottom() {

        conversationRecycler.smoothScrollToPosition(0);
    }

    /**
     * Infers the soft keyboard from how much of the root height the fragment's view takes;
     * heightDiff holds the view's height. Example: a 900 px view in a 2000 px root gives 0.45,
     * below 0.6, so the keyboard counts as visible and the tray is hidden; 1500 of 2000 gives 0.75
     * and counts as hidden.
     */
    private void setKeyBoardListener(View view)
    {
        view.getRootView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                double heightDiff = getView().getHeight();

                double visibleHeight = getView().getRootView().getHeight();
                if (heightDiff / visibleHeight < 0.6)
                {
                    isKeyboardVisible = true;
                    if (scrollToBottom)
                    {
                        scrollToBottom = false;
                    }
                    // Posted so the visibility change happens after the current layout pass has
                    // finished.
                    bottomOptionMenuLinearLayout.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            bottomOptionMenuLinearLayout.setVisibility(View.GONE);
                        }
                    });
                }
                else
                {
                    isKeyboardVisible = false;
                    scrollToBottom = true;
                }


            }
        });
    }


    /**
     * The conversation list changed, so the title is rebuilt in case the topic or member names
     * changed.
     */
    @Override
    public void onConversationsListUpdated()
    {
        if (actionBarCustomView != null)
        {
            setActionBarTexts(actionBarCustomView);
        }
    }

    /**
     * Ignores updates for other conversations, comparing ids case-insensitively. The refresh goes
     * through the posted updater rather than through the adapter directly.
     */
    @Override
    public void onMessageUpdated(Conversation conversation, Message message)
    {
        if (conversation != null && this.conversation != null && this.conversation.getId().equalsIgnoreCase(conversation.getId()))
        {
            updateMessagesAdapter(true);

        }
    }

    /**
     * Acts only for this conversation, compared by id. It clears the paging guard, hides the
     * loading row, keeps the service's instance and posts the updater. If the error bar is open
     * for a failed message that is still in the conversation, the bar is hidden once that message
     * no longer reports the failed status. A conversation left with no messages finishes the
     * activity.
     */
    @Override
    public void onConversationUpdated(Conversation conversation)
    {
        Logger.debug(TAG,"onConversationUpdated()");

        if (conversation != null && this.conversation != null && this.conversation.getId().equalsIgnoreCase(conversation.getId()))
        {

            isLoadingMessages.set( false);
            showLoadingAnimation(false);

            this.conversation = conversation;
            updateMessagesAdapter(true);

            // errorMessageClickListener holds the message last tapped as failed; its status is
            // read from the stored object.
            if (errorMessageClickListener != null && errorMessageClickListener.getMessage() != null)
            {
                Message tempMessage = ConversationUtils.findMessageFromConversation(errorMessageClickListener.getMessage(), conversation);

                Logger.debug(TAG, "errorMessageClickListener.getMessage().getMessageStatus() " + errorMessageClickListener.getMessage().getMessageStatus());

                Logger.debug(TAG, "errorMessageClickListener.getMessage().getMessageStatus() " + (tempMessage == null));

                if (tempMessage != null)
                {
                    // status 3: the message failed to send
                    if (errorMessageClickListener.getMessage().getMessageStatus() != Message.MESSAGE_STATUS_SENDING_FAILED)
                    {
                        hideErrorBottomView();
                    }
                }

            }


            if (conversation.getMessages().isEmpty() && getActivity() != null)
            {
                Logger.debug(TAG, "*****onConversationUpdated conversation.getMessages().isEmpty(): " + conversation.getMessages().isEmpty());
                getActivity().finish();
            }
        }
        else
        {
            Logger.debug(TAG,"onConversationUpdated() -- conversation is null OR this.conversation is null OR they do not equal one another");
        }
    }

    /**
     * Clears the paging guard at once. The adapter refresh and hiding its loading row go through a
     * one-item Observable on the main thread, so that work runs on the main thread whatever thread
     * calls this. A count of 0 marks all messages loaded, which stops further paging.
     */
    @Override
    public void onMessagesFetched(Conversation conversation, List<Message> messages, int messagesFetched)
    {
        Logger.debug(TAG,"onMessagesFetched() "+conversation.getMessages().size() + "  " + messagesFetched);
        isLoadingMessages.set( false);

        Optional.ofNullable( messageAdapter ).ifPresent( v -> {
            addToDisposables(Observable.just( v )
                    .observeOn( AndroidSchedulers.mainThread() )
                    .subscribe( v2 -> {
                        updateMessagesAdapter(true);
                        v.showLoadingAnimation(false);
                    }));
        });

        if(messagesFetched == 0)
        {
            isAllMessagesLoaded = true;
        }

    }

    /**
     * Shows a bottom notification for a new message only while the user is scrolled away from the
     * newest message. No view, a null conversation, no adapter, position 0 on screen or a
     * different conversation id all return early. The frame's tag holds the time its text was last
     * set.
     */
    @Override
    public void onMessageReceived(Conversation conversation, Message message)
    {
        if (getView() == null)
        {
            return;
        }

        if (conversation == null)
        {
            return;
        }

        int firstVisibleItemPosition = messageLayoutManager.findFirstVisibleItemPosition();
        int lastVisibleItemPosition = messageLayoutManager.findLastVisibleItemPosition();
        Logger.debug(TAG, "onMessageReceived firstVisiblePosition " + firstVisibleItemPosition);
        Logger.debug(TAG, "onMessageReceived lastVisiblePosition " + lastVisibleItemPosition);

        if (this.conversation == null
                || messageAdapter == null
                || firstVisibleItemPosition == 0
                ||!conversation.getId().equalsIgnoreCase(this.conversation.getId()))
        {
            return;
        }

        FrameLayout bottomNotificationFrameLayout = (FrameLayout) getView().findViewById(R.id.bottom_notification_message_frameLayout);

        // The notification is already up, so the newer message replaces its text after the rest of
        // three seconds. Example: shown 1200 ms ago gives timeTillHide 1800, so the runnable fires
        // in 1800 ms; shown 5000 ms ago gives -2000, so it waits a full 3000 ms.
        if (bottomNotificationFrameLayout != null && bottomNotificationFrameLayout.getVisibility() == View.VISIBLE) {


            // The tag is set from System.currentTimeMillis() before the frame is first shown, so
            // it holds a Long here; a value of 0 or less stops the update.
            long lastReceivedMessageTimestamp = (Long) bottomNotificationFrameLayout.getTag();

            if (lastReceivedMessageTimestamp <= 0)
            {
                return;
            }

            long timePassed = System.currentTimeMillis() - lastReceivedMessageTimestamp;
            long timeTillHide = THREE_SECONDS - timePassed;

            if(timeTillHide > 0)
            {
                handler.postDelayed(new TransientRunnable(bottomNotificationFrameLayout, message), timeTillHide);
            }
            else
            {
                handler.postDelayed(new TransientRunnable(bottomNotificationFrameLayout, message), THREE_SECONDS);
            }
        } else if (bottomNotificationFrameLayout != null ) {
            TextView bottomNotificationTextView = (TextView) bottomNotificationFrameLayout.findViewById(R.id.bottom_notification_message);

            if (bottomNotificationTextView != null)
            {
                bottomNotificationTextView.setText(getTransientText(message));
                bottomNotificationFrameLayout.setTag(System.currentTimeMillis());
                showMessageTransient(bottomNotificationFrameLayout);
            }
        }


    }

    /**
     * Replaces the notification text instead of adding to it: hides the frame, sets the new text
     * and shows the frame again. Nothing is shown if the text view cannot be found.
     */
    private void concatenateMessageTransient(View view, String transientMessage)
    {
        view.setVisibility(View.GONE);
        TextView bottomNotificationTextView = (TextView) view.findViewById(R.id.bottom_notification_message);

        if ( bottomNotificationTextView != null)
        {
            bottomNotificationTextView.setText(transientMessage);
            showMessageTransient(view);
        }
    }

    private void showMessageTransient(View transientFrameLayout)
    {
        transientFrameLayout.setVisibility(View.VISIBLE);
    }

    private void hideMessageTransient(View transientFrameLayout)
    {
        transientFrameLayout.setVisibility(View.GONE);
    }


    /**
     * Builds the notification line. The sender name is tried in this order: contact first name,
     * persona first name, the first word of the author's display string, the whole display string,
     * and last the conversation topic; for example a display string "ab cd" gives "ab". Media
     * messages read "name subtitle". Game messages put the name into a %s in the subtitle when it
     * has one. Other messages return their text as is, and null returns an empty string.
     */
    private String getTransientText(Message message) {

        if (message == null) {
            return "";
        }

        String firstName = null;

        if (message.getAuthor().getContact() != null && !TextUtils.isEmpty(message.getAuthor().getContact().getFirstName())) {
            firstName = message.getAuthor().getContact().getFirstName();
        } else if (message.getAuthor().getPersona() != null && !TextUtils.isEmpty(message.getAuthor().getPersona().getFirstName())) {
            firstName = message.getAuthor().getPersona().getFirstName();
        } else {
            if (message.getAuthor() != null && message.getAuthor().getDisplayString() != null && message.getAuthor().getDisplayString().trim().contains(" ")) {
                firstName = message.getAuthor().getDisplayString().split(" ")[0];
            } else if (message.getAuthor() != null && message.getAuthor().getDisplayString() != null) {
                firstName = message.getAuthor().getDisplayString();
            } else {
                firstName = conversation.getTopic();
            }
        }

        Logger.debug(TAG, "getTransientText " + (firstName == null));


        if (message instanceof MultiMediaMessage) {

            String multiMediaMessageSubtitle = getMultiMediaMessageSubtitle(message);
            return firstName.concat(" ").concat(multiMediaMessageSubtitle);

        }
        else if(message instanceof GameMessage)
        {
            String multiMediaMessageSubtitle = getMultiMediaMessageSubtitle(message);
            if(multiMediaMessageSubtitle.contains("%s"))
            {
                return String.format(Locale.US, multiMediaMessageSubtitle, firstName);
            }
            else
            {
                return firstName.concat(" ").concat(multiMediaMessageSubtitle);
            }
        }

        return message.getContent().getText();
    }

    /**
     * Picks the phrase for a media notification. An image/gif MIME type wins over the asset type;
     * then StickersLol, Stickers and WalkieTalkie asset types get their own phrases. Other media,
     * and messages that are neither kind, get the image phrase, while game messages get the
     * unsupported attachment text.
     */
    private String getMultiMediaMessageSubtitle(Message message) {

       if (message instanceof MultiMediaMessage)
       {
            MultiMediaMessage multiMediaMessage = (MultiMediaMessage) message;

            Logger.debug(TAG, "getMultiMediaMessageSubtitle getAssetType " + multiMediaMessage.getAssetType());

            if (multiMediaMessage.getMimeType().equals("image/gif"))
            {
                return getResources().getString(R.string.notification_gif_received);
            }
            else if (multiMediaMessage.getAssetType().equalsIgnoreCase(MultiMediaAssetType.StickersLol.toString()))
            {
                return getString(R.string.notification_sticker_received);
            }
            else if (multiMediaMessage.getAssetType().equalsIgnoreCase(MultiMediaAssetType.Stickers.toString()))
            {
                return getString(R.string.notification_cutout_received);
            }
            else if (multiMediaMessage.getAssetType().equals(MultiMediaAssetType.WalkieTalkie.toString()))
            {
                return getResources().getString(R.string.notification_audio_received);
            }
            return getResources().getString(R.string.notification_image_received);
        }
        else if(message instanceof GameMessage)
        {
            return getResources().getString(R.string.unsupported_attachment_string);
        }
        return getResources().getString(R.string.notification_image_received);
    }

    /**
     * Slides the banner down from one parent height above its place to its place over 800 ms. It
     * becomes visible when the animation starts, so it never shows at its final spot before
     * sliding.
     */
    private void showBannerAnimated(final View bannerView)
    {
        TranslateAnimation bottomTopAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_PARENT, -1,
                Animation.RELATIVE_TO_SELF, 0);

        bottomTopAnimation.setDuration(800);
        bottomTopAnimation.setAnimationListener(new TranslateAnimation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                bannerView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
            }
        });
        bannerView.startAnimation(bottomTopAnimation);

    }

    /**
     * Slides the banner up by its own height over 600 ms and sets it GONE only at the end, so it
     * stays drawn while it moves.
     */
    private void hideBannerAnimated(final View bannerView)
    {
        TranslateAnimation topBottomAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_PARENT, 0,
                Animation.RELATIVE_TO_SELF, -1);

        topBottomAnimation.setDuration(600);
        topBottomAnimation.setAnimationListener(new TranslateAnimation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                bannerView.setVisibility(View.GONE);
            }
        });
        bannerView.startAnimation(topBottomAnimation);


    }

    /**
     * Does nothing for a null banner or one already in the target state. Otherwise it cancels any
     * running slide so two animations do not overlap, then switches at once or animates.
     */
    private void setBannerVisible(final View bannerView, boolean show, boolean animate)
    {
        int visibility = show ? View.VISIBLE : View.GONE;

        if (bannerView != null && bannerView.getVisibility() != visibility)
        {
            bannerView.clearAnimation();
            if (!animate)
            {
                bannerView.setVisibility(visibility);
            }
            else
            {

                if (visibility == View.GONE)
                {
                    hideBannerAnimated(bannerView);
                }
                else
                {
                    showBannerAnimated(bannerView);
                }

            }
        }
    }

    /**
     * Reads the stored map from conversation id to unsupported numbers. A listed conversation
     * shows the banner unless the user accepted it; when shown, the names are filled in and the
     * accepted flag is stored as false. Unlisted conversations and conversations without an id
     * hide it.
     */
    private void checkDisplayUnsupportedPSTNBanner()
    {
        if (conversation != null && !TextUtils.isEmpty(conversation.getId()))
        {

            HashMap<String, List<String>> groupUnsupportedPSTNList = gartaBexAPI.getStorage().getGroupUnsupportedPSTNList();

            if (groupUnsupportedPSTNList.containsKey(conversation.getId()))
            {
                if (hasAcceptedUnsupportedPSTNBanner())
                {
                    groupsUnsupportedPSTNBanner.setVisibility(View.GONE);
                }
                else
                {
                    groupsUnsupportedPSTNBanner.setVisibility(View.VISIBLE);
                    setUnsupportedPSTNBannerValues(groupUnsupportedPSTNList.get(conversation.getId()));
                    gartaBexAPI.getStorage().setHasAcceptUnsupportedPSTNBanner(conversation.getId(), false);
                }
            }
            else
            {
                groupsUnsupportedPSTNBanner.setVisibility(View.GONE);
            }
        }
        else
        {
            groupsUnsupportedPSTNBanner.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up this conversation in the stored accept map. A missing entry or a missing id counts
     * as not accepted.
     */
    private boolean hasAcceptedUnsupportedPSTNBanner()
    {
        if (conversation != null && !TextUtils.isEmpty(conversation.getId()))
        {
            HashMap<String, Boolean> acceptUnsupportedPSTNBannerList = gartaBexAPI.getStorage().getAcceptUnsupportedPSTNBannerList();
            if (acceptUnsupportedPSTNBannerList.containsKey(conversation.getId()))
            {
                return acceptUnsupportedPSTNBannerList.get(conversation.getId());
            }
            return false;
        }
        return false;
    }

    /**
     * The list's toString with its brackets removed gives comma-separated text, so [x, y] becomes
     * "x, y". The OK button stores acceptance for this conversation and slides the banner away,
     * which keeps later checks from showing it again.
     */
    private void setUnsupportedPSTNBannerValues(List<String> phoneNumbers)
    {
        TextView groupUnsupportedPSTNTextView = (TextView) groupsUnsupportedPSTNBanner.findViewById(R.id.group_unsupported_pstn_message_textView);
        groupUnsupportedPSTNTextView.setText(getString(R.string.group_conversation_error_sms_number, getUnsupportedPSTNDisplayList(phoneNumbers).toString().replace("[", "").replace("]", "") ));
        Button groupUnsupportedPSTNButton = (Button) groupsUnsupportedPSTNBanner.findViewById(R.id.group_unsupported_pstn_ok_button);
        groupUnsupportedPSTNButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                gartaBexAPI.getStorage().setHasAcceptUnsupportedPSTNBanner(conversation.getId(), true);
                hideBannerAnimated(groupsUnsupportedPSTNBanner);
            }
        });
    }

    /**
     * Maps each number to a member's display string and drops numbers with none, so only named
     * members are listed.
     */
    private List<String> getUnsupportedPSTNDisplayList(List<String> unsupportedPSTNList)
    {
        List<String> unsupportedPSTNDisplay = new ArrayList<String>();
        for (String phoneNumber : unsupportedPSTNList)
        {
            String PSTNDisplayString = getDisplayStringForPSTN(phoneNumber);
            if (PSTNDisplayString != null && PSTNDisplayString.length() > 0)
            {
                unsupportedPSTNDisplay.add(PSTNDisplayString);
            }
        }
        Logger.debug(TAG, "*****getUnsupportedPSTNDisplayList: " + unsupportedPSTNDisplay);
        return unsupportedPSTNDisplay;
    }

    /**
     * Returns the display string of the member whose address matches the number, ignoring case;
     * with several matches the last one wins. Conversations with two or fewer contact methods
     * return an empty string.
     */
    private String getDisplayStringForPSTN(String phoneNumber)
    {
        String displayString = "";
        if (conversation != null && conversation.getContactMethods() != null && conversation.getContactMethods().size() > 2)
        {
            for (ContactMethod contactMethod : conversation.getContactMethods())
            {
                if (contactMethod.getAddress() != null && contactMethod.getAddress().length() > 0 && contactMethod.getAddress().equalsIgnoreCase(phoneNumber))
                {
                    displayString = contactMethod.getDisplayString();
                }
            }
        }
        return displayString;
    }

    /**
     * The dialog built for this tag in onCreateDialog reads the newly assigned number from the
     * persona.
     */
    @Override
    public void onTptnSuccessfullyAllocated()
    {
        showDialog(TPTN_ALLOCATION_DIALOG);
    }

    /**
     * A 403 status logs a tnGrantFailed screen view with the code and shows the 403 dialog, whose
     * positive button opens a mail chooser and finishes the activity. Any other status shows the
     * generic failure dialog.
     */
    @Override
    public void onTptnFailed( int statusCode )
    {
        if ( statusCode == 403 )
        {
            HashMap<String, String> analMap = new HashMap<>();
            analMap.put("screenname", "tnGrantFailed");
            analMap.put("errorcode", String.valueOf(statusCode));
            gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("screenView", analMap);
            showDialog(TAG_DIALOG_ERROR_403);
        }
        else
        {
            showDialog(TPTN_ALLOCATION_FAILED_DIALOG);
        }
    }

    /**
     * Shows the number-required dialog; its positive button, id 111751, opens
     * CustomizeNumberActivity.
     */
    @Override
    public void onNeedsTptn()
    {
        showDialog("com.gartabex.android.NEEDS_TPTN_DIALOG");
    }

    /**
     * If the service has no open conversation, the reference is refreshed by id from the service
     * when it knows this conversation. The loading row is hidden, the updater posted and the list
     * focused, then the messages are loaded from the database.
     */
    @Override
    public void onConversationOpened(final Conversation openConversation)
    {
        if (gartaBexAPI.getMessageService().getOpenConversation() == null)
        {
            if (this.conversation != null)
            {
                Conversation savedConversation = gartaBexAPI.getMessageService().findConversationById(conversation.getId());

                if (savedConversation != null)
                {
                    conversation = savedConversation;
                }
            }
        }

        showLoadingAnimation(false);
        updateMessagesAdapter(true);

        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // Delayed 300 ms on the same handler, so the list takes focus after the updater
                // posted just above has run.
                conversationRecycler  .requestFocus();

            }
        }, 300);

        gartaBexAPI.getMessageService().loadConversationFromDatabase(conversation);
    }

    @Override
    public void onUserMessageBlocked(final Conversation conversation, final Message message)
    {
        Logger.debug(TAG, "onUserMessageBlocked");
    }

    /**
     * Counts every successful send in storage. Only while this fragment is visible to the user
     * does it build the chatPost analytics map: thread id, member count under group, the current
     * persona id if it is among the members, a recipient built from the conversation id and a
     * fixed suffix, message id and text length, and a messagetype. The sent conversation must be
     * non-null for the event to be logged.
     */
    @Override
    public void onSendMessageSuccess(Conversation sentConversation, Message sentMessage, HashMap<String, String> cookie)
    {

        gartaBexAPI.getStorage().increaseSuccessfulMessage();

        if (getUserVisibleHint())
        {
            HashMap<String, Object> chatPostHashmap = new HashMap<>();
            chatPostHashmap.put( "screenname",  "Chat" );
            chatPostHashmap.put( "paidamount", 0.0f);

            if(sentConversation != null)
            {

                if(sentConversation.getId() != null)
                {
                    chatPostHashmap.put( "threadid",  sentConversation.getId());
                }

                if(sentConversation.getContactMethods() != null)
                {
                    int contactMethodsSize = sentConversation.getContactMethods().size();
                    chatPostHashmap.put( "group",  contactMethodsSize);
                    String personaId;
                    // Compares the logged-in persona's id with each member's persona id, ignoring
                    // case; a match records that id as personaid.
                    for (ContactMethod contactMethod : sentConversation.getContactMethods())
                    {
                        //get personaid if it equals to the logged in user persona id

                        if(contactMethod.getPersona() != null && contactMethod.getPersona().getId() != null)
                        {

                            if(gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona() != null &&
                                    gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona().getId() != null)                                    {


                                String persona = gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona().getId();

                                if (persona.equalsIgnoreCase(contactMethod.getPersona().getId()))
                                {
                                    personaId = contactMethod.getPersona().getId();
                                    chatPostHashmap.put("personaid", personaId);
                                }

                                }
                        }

                    }
                }


                if(sentMessage != null)
                {
                    String messageRecipient = sentMessage.getConversationId() + "@groupmms.example";

                    chatPostHashmap.put( "recipient",  messageRecipient );

                    MessageContent messageContent = sentMessage.getContent();
                    String messageId = sentMessage.getId();

                    if(messageContent!=null)
                    {
                        String messageText = messageContent.getText();

                        if (messageId != null)
                        {
                            chatPostHashmap.put( "messageid",  messageId);
                        }

                        if( messageText != null && messageText.length() > 0 )
                        {
                            int messageLength = messageText.length();
                            chatPostHashmap.put( "messagelength",  messageLength );
                        }
                    }

                    // Order of checks matters: a PNG with a StickersLol or Stickers asset type is
                    // a sticker or cutout, other JPEG or PNG files are images, then gif, audio/mp4
                    // as voicenote and video/mp4 as video. Other MIME types leave messagetype
                    // unset. Non-media messages are inmoji when checkInEmoji says so, and text
                    // otherwise.
                    if(sentMessage instanceof  MultiMediaMessage)
                    {
                        MultiMediaMessage multiMediaMessage = (MultiMediaMessage) sentMessage;
                        String mimeTypes =  multiMediaMessage.getMimeType();

                        if(mimeTypes != null)
                        {
                            if(mimeTypes.equalsIgnoreCase("image/png")
                                    && multiMediaMessage.getAssetType() != null
                                    && (multiMediaMessage.getAssetType().equalsIgnoreCase(MultiMediaAssetType.StickersLol.toString())
                                    || multiMediaMessage.getAssetType().equalsIgnoreCase(MultiMediaAssetType.Stickers.toString()))){
                                // option 1: sticker/cookies
                                if(multiMediaMessage.getAssetType().equalsIgnoreCase(MultiMediaAssetType.StickersLol.toString()))
                                {
                                    chatPostHashmap.put( "messagetype", "sticker");

                                    // The cookie comes from sendtheDamnSticker; both keys must be
                                    // present to add packid and stickerid.
                                    if(cookie != null && cookie.size()>0 && cookie.containsKey(COOKIE_HASHMAP_STICKER_PACK_GROUP_ID_KEY) && cookie.containsKey(COOKIE_HASHMAP_STICKER_NAME))
                                    {
                                        String packId = cookie.get(COOKIE_HASHMAP_STICKER_PACK_GROUP_ID_KEY);
                                        String stickerId = cookie.get(COOKIE_HASHMAP_STICKER_NAME);

                                        chatPostHashmap.put("packid", packId);
                                        chatPostHashmap.put("stickerid", stickerId);
                                    }
                                }
                                else if (multiMediaMessage.getAssetType().equalsIgnoreCase(MultiMediaAssetType.Stickers.toString()))
                                {
                                    chatPostHashmap.put( "messagetype", "cutout");
                                }
                            }
                            else if (mimeTypes.equalsIgnoreCase("image/jpeg") || mimeTypes.equalsIgnoreCase("image/png"))
                            {
                                chatPostHashmap.put( "messagetype", "image");
                            }
                            else if (mimeTypes.equalsIgnoreCase("image/gif"))
                            {
                                // option 2: gif
                                chatPostHashmap.put( "messagetype", "gif");
                            }
                            else if( mimeTypes.equalsIgnoreCase( "audio/mp4") )
                            {
                                // option 3: voice note
                                chatPostHashmap.put("messagetype", "voicenote");
                            }
                            else if (mimeTypes.equalsIgnoreCase("video/mp4"))
                            {
                                chatPostHashmap.put("messagetype", "video");
                            }
                        }
                    }
                    else if (ConversationUtils.checkInEmoji(sentMessage))
                    {
                        // option 4: inmoji
                        chatPostHashmap.put( "messagetype", "inmoji");
                    }
                    else
                    {
                        // option 5: text
                        chatPostHashmap.put( "messagetype",  "text");
                   }
                }

                Logger.debug("ChatPostGetAddress", "GroupConversationFragment chatposthashmap:" + chatPostHashmap);

                gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEventObjects("chatPost", chatPostHashmap);
            }
        }
    }

    /**
     * Maps the error code to a label for the chatSendErr event. The missing-entitlement case opens
     * a progress dialog and requests products with request code 101; onProductsLoaded or
     * onProductsLoadingFailed closes it. Unknown codes clear the input field.
     */
    @Override
    public void onSendMessageFailed(Conversation openConversation, Message message, int error)
    {
        String errorString;
        switch (error)
        {
            // missing entitlement
            case 1000:
                errorString = "Missing Entitlements";
                showProgressDialog(getResources().getString(R.string.message_loading_products));
                gartaBexAPI.getStoreService().getProducts( "ANDROID",
                                                           com.gartabex.util.Util.getCountryCode(gartaBexAPI),
                                                           Util.getLanguage(gartaBexAPI.getUserService()),
                                                           GeneralUtil.getAppVersion(getActivity()),
                                                           101,
                                                           GeneralUtil.getAppNetworkId(getActivity()));
                break;

            // TPTN allocation failed
            case 1001:
                errorString = "TPTN Allocation Failed";
                break;

            default:
                errorString = "XMPP Disconnected";
                Logger.debug(TAG, "onSendMessageFailed(): default block reached for error code " + error);
                inputMessage.setText(null);
                break;
        }

        HashMap<String, String> analMap = new HashMap<>();
        analMap.put("error", errorString);
        analMap.put("errorcode", Integer.toString(error));

        analMap.put("screenname", "Chat");

        gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("chatSendErr", analMap);
    }

    /**
     * Skipped when the fragment is detached, since the promo dialog needs its activity. Code 10
     * requests products and shows the promo dialog, passing reason as the request id; any other
     * code clears the input field.
     */
    @Override
    public void onSendMessagePolicyViolation(Conversation openConversation, Message message, int error, final String reason, final String payload)
    {
        if (!isAdded()) {
            return;
        }

        switch (error)
        {
            // policy validation failed
            case 10:
            {
                gartaBexAPI.getStoreService().getProducts("ANDROID".toUpperCase(),
                        Util.getCountryCode(gartaBexAPI),
                        Locale.getDefault().toString(),
                        GeneralUtil.getAppVersion(getActivity()),
                        101,
                        GeneralUtil.getAppNetworkId(getActivity()));


                showPromoDialog(reason, payload);

            }
            break;

            default:
            {
                Logger.debug(TAG, "onSendMessageFailed(): default block reached for error code " + error);
                inputMessage.setText(null);
                break;
            }
        }
    }
    /**
     * For code 10 the unsupported-number banner is rechecked only while it is hidden and the
     * fragment is attached, so a banner already on screen is not rebuilt. Other codes clear the
     * input field.
     */
    @Override
    public void onSendGroupMessagePolicyViolation(Conversation openConversation, Message message, int error, List<String> phoneNumbersList, final String payload )
    {

        switch (error)
        {
            // policy validation failed
            case 10:
            {
                Logger.debug(TAG, "onSendGroupMessagePolicyViolation MessageService.ERROR_SEND_MESSAGE_POLICY_VIOLATION phoneNumberList: " + phoneNumbersList);

                if( groupsUnsupportedPSTNBanner != null && (groupsUnsupportedPSTNBanner.getVisibility() == View.GONE || groupsUnsupportedPSTNBanner.getVisibility() == View.INVISIBLE) && isAdded() )
                {
                    checkDisplayUnsupportedPSTNBanner();
                }


            }
            break;

            default:
            {
                Logger.debug(TAG, "onSendGroupMessagePolicyViolation: default block reached for error code " + error);
                inputMessage.setText(null);
                break;

            }

        }
    }

    /**
     * Code 10 means some recipients could not be reached. Their display strings are joined, for
     * example [x, y] to "x, y", and recipients without one are skipped. Next depends on how many
     * contact methods remain: one or fewer shows a centred toast, two opens ConversationActivity
     * and more than two opens GroupConversationActivity, each carrying the new id and the names.
     * With a non-null updated conversation this activity then finishes, also after the toast.
     */
    @Override
    public void onSendGroupMessageNptnAllocationPolicyViolation(Conversation openConversation, String message, Conversation updatedConversation, String topic, String mediaPath, List<String> failedRecipientList, int error, String reason)
    {
        String failedRecipientListString = "";

        Intent conversationIntent = null;

        switch (error)
        {
            // policy validation failed
            case 10:
            {

                if (failedRecipientList != null && failedRecipientList.size() > 0)
                {
                    List<String> failedRecipients = new ArrayList<String>();
                    for (String recipient : failedRecipientList)
                    {
                        ContactMethod failedContactMethod = gartaBexAPI.getContactsService().getContactMethodByJid(recipient);
                        if (failedContactMethod != null && !TextUtils.isEmpty(failedContactMethod.getDisplayString()))
                        {
                            failedRecipients.add(failedContactMethod.getDisplayString());
                        }
                    }

                    failedRecipientListString = failedRecipients.toString().replace("[", "").replace("]", "");
                }

                Logger.debug(TAG, "*****failedRecipientListString: " + failedRecipientListString);

                if (updatedConversation != null && updatedConversation.getContactMethods() != null)
                {
                    if (updatedConversation.getContactMethods().size() <= 1)
                    {
                        Logger.debug(TAG, "*****updatedConversation.getContactMethods().size() == 1");
                        String unreachableAppMessageToast = getString(R.string.unreachable_app_recipients_dialog_message, failedRecipientListString);
                        Toast toast = Toast.makeText(getContext(), unreachableAppMessageToast, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                    else if (updatedConversation.getContactMethods().size() == 2)
                    {
                        conversationIntent = new Intent(getActivity(), ConversationActivity.class);
                        conversationIntent.putExtra("com.gartabex.android.activity.BUNDLE_CONVERSATION_ID", updatedConversation.getId());
                        conversationIntent.putExtra("com.gartabex.android.activity.BUNDLE_FAILED_NPTN_DISPLAY_STRING", failedRecipientListString);
                    }
                    else if(updatedConversation.getContactMethods().size() > 2)
                    {
                        conversationIntent = new Intent(getActivity(), GroupConversationActivity.class);
                        conversationIntent.putExtra("com.gartabex.android.activity.BUNDLE_CONVERSATION_ID", updatedConversation.getId());
                        conversationIntent.putExtra("com.gartabex.android.activity.BUNDLE_FAILED_NPTN_DISPLAY_STRING", failedRecipientListString);
                    }

                    Logger.debug(TAG, "*****getActivity(): " + getActivity());
                    if (getActivity() != null)
                    {
                        if (conversationIntent != null)
                        {
                            getActivity().startActivity(conversationIntent);
                        }
                        getActivity().finish();
                    }
                }
            }
            break;

            default:
            {
                Logger.debug(TAG, "onSendGroupMessagePolicyViolation: default block reached for error code " + error);
                inputMessage.setText(null);
                break;
            }

        }
    }

    /**
     * Logs mpuDisplay with the thread id and a phone address, then asks the store for a promotion
     * matching the request id and payload. The try blocks put fallback values when the
     * conversation or its members are missing; since put overwrites, tn ends up as the last PSTN
     * or TPTN address in the member list.
     */
    private void showPromoDialog(final String requestId, final String payload)
    {


        HashMap<String, String> analMap = new HashMap<>();

        try{
            analMap.put("threadid",conversation.getId());
        } catch (Exception e) {
            analMap.put("threadid","did-not-find-thred-id");
        }
        try{
            for( ContactMethod cm : conversation.getContactMethods()) {
                if ((cm.getContactMethodType() == ContactMethod.ContactMethodType.TPTN) ||
                        (cm.getContactMethodType() == ContactMethod.ContactMethodType.PSTN_HOME) ||
                        (cm.getContactMethodType() == ContactMethod.ContactMethodType.PSTN_MOBILE) ||
                        (cm.getContactMethodType() == ContactMethod.ContactMethodType.PSTN_OTHER) ||
                        (cm.getContactMethodType() == ContactMethod.ContactMethodType.PSTN_WORK))
                {
                    analMap.put("tn", cm.getAddress());
                }
            }
        } catch (Exception e) {
            analMap.put("tn","Did-not-find-TN");
        }


        analMap.put("screenname", "Chat");

        gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("mpuDisplay", analMap);

        gartaBexAPI.getStoreService().getPromoProduct(requestId,
                payload,
                "ANDROID".toUpperCase(),
                com.gartabex.util.Util.getCountryCode(gartaBexAPI),
                Locale.getDefault().toString(),
                GeneralUtil.getAppVersion(getActivity()),
                GeneralUtil.getAppNetworkId(getActivity()),
                new StoreService.PromoProductListner()
                {
                    // Builds nothing if the fragment has no activity by the time the product
                    // arrives. A null product gets a plain OK dialog with generic texts. Otherwise
                    // a list dialog offers the product, if present, priced with its currency
                    // symbol, plus store and invite rows and a Later button.
                    @Override
                    public void onProductFound(final Product product)
                    {

                        View view = null;
                        AlertDialog.Builder builder = null;
                        if (getActivity() != null)
                        {
                            view = getActivity().getLayoutInflater().inflate(R.layout.custom_list_dialog, null);
                            builder = new AlertDialog.Builder(getActivity());
                        }

                        if (product == null && builder != null)
                        {

                            builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.dismiss();

                                    HashMap<String, String> analMap = new HashMap<>();
                                    try{
                                        analMap.put("threadid",conversation.getId());
                                    } catch (Exception e) {
                                        analMap.put("threadid","did-not-find-thred-id");
                                    }
                                    try{
                                        for( ContactMethod cm : conversation.getContactMethods()) {
                                            if ((cm.getContactMethodType() == ContactMethod.ContactMethodType.TPTN) ||
                                                    (cm.getContactMethodType() == ContactMethod.ContactMethodType.PSTN_HOME) ||
                                                    (cm.getContactMethodType() == ContactMethod.ContactMethodType.PSTN_MOBILE) ||
                                                    (cm.getContactMethodType() == ContactMethod.ContactMethodType.PSTN_OTHER) ||
                                                    (cm.getContactMethodType() == ContactMethod.ContactMethodType.PSTN_WORK))
                                            {
                                                analMap.put("tn", cm.getAddress());
                                            }
                                        }
                                    } catch (Exception e) {
                                        analMap.put("tn","Did-not-find-TN");
                                    }

                                    analMap.put("screenname", "Chat");

                                    gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("mpuDismiss", analMap);

                                }
                            });

                            AlertDialog alertDialog = builder.create();

                            alertDialog.setTitle(getResources().getString(R.string.promo_dialog_generic_title));
                            alertDialog.setMessage(getResources().getString(R.string.promo_dialog_generic_message));


                            alertDialog.show();
                        }
                        else
                        {
                            ListView listDialogListView = null;
                            TextView listDialogTextView = null;
                            if (view != null)
                            {
                                listDialogListView = (ListView) view.findViewById(R.id.custom_dialog_listView);
                                listDialogTextView = (TextView) view.findViewById(R.id.custom_dialog_textView);
                            }

                            ArrayAdapter<String> listArrayAdapter = null;
                            if (getActivity() != null)
                            {
                                listArrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_list_item_conversation_purchase);
                            }


                            if (product != null && listArrayAdapter != null)
                            {
                                String currencySymbol = null;
                                // Currency.getInstance throws IllegalArgumentException for an
                                // unknown code; in that case, or when the symbol is empty,
                                // CurrencyUtil supplies one from the code.
                                try
                                {
                                    currencySymbol = Currency.getInstance(product.getCurrency()).getSymbol();
                                }
                                catch (IllegalArgumentException e)
                                {
                                    Logger.error(TAG, e);
                                }
                                final String currency = (TextUtils.isEmpty(currencySymbol)) ? CurrencyUtil.getCurrencySymbolForCode(product.getCurrency()) : currencySymbol;

                                String buttonString = String.format(getResources().getString(R.string.promo_dialog_product), product.getName(), currency + product.getDisplayPrice());
                                listArrayAdapter.add(buttonString);

                                HashMap<String, String> analMap = new HashMap<>();
                                try{
                                    analMap.put("threadid",conversation.getId());
                                } catch (Exception e) {
                                    analMap.put("threadid","did-not-find-thred-id");
                                }
                                try{
                                    for( ContactMethod cm : conversation.getContactMethods()) {
                                        if ((cm.getContactMethodType() == ContactMethod.ContactMethodType.TPTN) ||
                                                (cm.getContactMethodType() == ContactMethod.ContactMethodType.PSTN_HOME) ||
                                                (cm.getContactMethodType() == ContactMethod.ContactMethodType.PSTN_MOBILE) ||
                                                (cm.getContactMethodType() == ContactMethod.ContactMethodType.PSTN_OTHER) ||
                                                (cm.getContactMethodType() == ContactMethod.ContactMethodType.PSTN_WORK))
                                        {
                                            analMap.put("tn", cm.getAddress());
                                        }
                                    }
                                } catch (Exception e) {
                                    analMap.put("tn","Did-not-find-TN");
                                }

                                analMap.put("buttonstring", buttonString);
                                analMap.put("skuid", product.getExternalProductId());
                                analMap.put("screenname", "Chat");

                                gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("mpuFeaturedSKU", analMap);


                            }

                            if (listArrayAdapter != null && listDialogListView != null && listDialogTextView != null)
                            {
                                listArrayAdapter.add(getResources().getString(R.string.promo_dialog_store));
                                listArrayAdapter.add(getResources().getString(R.string.promo_dialog_invite));

                                listDialogListView.setAdapter(listArrayAdapter);
                                listDialogTextView.setText(getResources().getString(R.string.promo_dialog_message));

                                builder.setView(view);
                                builder.setTitle(getResources().getString(R.string.promo_dialog_generic_title));
                                builder.setPositiveButton(getResources().getString(R.string.promo_dialog_later), new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        dialog.dismiss();

                                        HashMap<String, String> analMap = new HashMap<>();
                                        try{
                                            analMap.put("threadid",conversation.getId());
                                        } catch (Exception e) {
                                            analMap.put("threadid","did-not-find-thred-id");
                                        }
                                        try{
                                            for( ContactMethod cm : conversation.getContactMethods()) {
                                                if ((cm.getContactMethodType() == ContactMethod.ContactMethodType.TPTN) ||
                                                        (cm.getContactMethodType() == ContactMethod.ContactMethodType.PSTN_HOME) ||
                                                        (cm.getContactMethodType() == ContactMethod.ContactMethodType.PSTN_MOBILE) ||
                                                        (cm.getContactMethodType() == ContactMethod.ContactMethodType.PSTN_OTHER) ||
                                                        (cm.getContactMethodType() == ContactMethod.ContactMethodType.PSTN_WORK))
                                                {
                                                    analMap.put("tn", cm.getAddress());
                                                }
                                            }
                                        } catch (Exception e) {
                                            analMap.put("tn","Did-not-find-TN");
                                        }

                                        analMap.put("screenname", "Chat");

                                        gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("mpuDismiss", analMap);

                                    }
                                });

                                final AlertDialog alertDialog = builder.create();

                                final ArrayAdapter<String> finalListArrayAdapter = listArrayAdapter;
                                // Rows are told apart by their text. The store row opens
                                // StoreActivity and closes the conversation, the invite row opens
                                // the invite dialog, and any other row buys the product, as a
                                // subscription when it recurs and as a consumable otherwise.
                                // Request code 100 is the one onActivityResult treats as a store
                                // purchase.
                                listDialogListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                                {
                                    @Override
                                    public void onItemClick(AdapterView<?> adapter, View v, int position, long id)
                                    {
                                        if (finalListArrayAdapter.getItem(position).toString().equals(getResources().getString(R.string.promo_dialog_store)))
                                        {

                                            Intent intent = new Intent(getActivity(), StoreActivity.class);
                                            intent.putExtra("com.android.gartabex.store.NAVIGATE", "1");
                                            startActivity(intent);
                                            closeConversation();

                                            gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("mpuViewStore", null);
                                        }
                                        else if (finalListArrayAdapter.getItem(position).toString().equals(getResources().getString(R.string.promo_dialog_invite)))
                                        {
                                            showDialog(INPUT_MESSAGE_DIALOG);

                                            HashMap<String, String> analMap = new HashMap<>();
                                            try{
                                                analMap.put("threadid",conversation.getId());
                                            } catch (Exception e) {
                                                analMap.put("threadid","did-not-find-thred-id");
                                            }
                                            try{
                                                for( ContactMethod cm : conversation.getContactMethods()) {
                                                    if ((cm.getContactMethodType() == ContactMethod.ContactMethodType.TPTN) ||
                                                            (cm.getContactMethodType() == ContactMethod.ContactMethodType.PSTN_HOME) ||
                                                            (cm.getContactMethodType() == ContactMethod.ContactMethodType.PSTN_MOBILE) ||
                                                            (cm.getContactMethodType() == ContactMethod.ContactMethodType.PSTN_OTHER) ||
                                                            (cm.getContactMethodType() == ContactMethod.ContactMethodType.PSTN_WORK))
                                                    {
                                                        analMap.put("tn", cm.getAddress());
                                                    }
                                                }
                                            } catch (Exception e) {
                                                analMap.put("tn","Did-not-find-TN");
                                            }

                                            analMap.put("screenname", "Chat");

                                            gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("mpuInvite", analMap);
                                        }
                                        else
                                        {
                                            if (product != null)
                                            {
                                                if (product.isRecurring())
                                                {
                                                    gartaBexAPI.getStoreService().makeSubscriptionPurchase(getActivity(), product, 100);
                                                }
                                                else
                                                {
                                                    gartaBexAPI.getStoreService().makeConsumablePurchase(getActivity(), product, 100);
                                                }
                                            }
                                        }
                                        alertDialog.dismiss();
                                    }
                                });

                                alertDialog.show();
                            }
                        }

                    }


                });


    }


    /**
     * Turns on this fragment's options menu and the home button, and puts a right-aligned custom
     * view into the action bar with the invite and back buttons and the title. The activity must
     * be a BaseActivity, since it is cast to one.
     */
    private void setActionBar(AppCompatActivity activity)
    {
        setHasOptionsMenu(true);
        BaseActivity baseActivity = (BaseActivity) activity;
        baseActivity.setHomeButtonVisibility(true, true);

        final ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setElevation(0.0f);

        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        LayoutInflater inflator = LayoutInflater.from(activity);
        actionBarCustomView = inflator.inflate(R.layout.actionbar_custom, null);

        inviteButton = (ImageButton) actionBarCustomView.findViewById(R.id.actionbar_btn_invite);
        if (inviteButton != null)
        {
            inviteButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showDialog(INPUT_MESSAGE_DIALOG);
                }
            });
        }

        setActionBarTexts(actionBarCustomView);
        actionBar.setCustomView(actionBarCustomView, params);
        actionBarCustomView.findViewById(R.id.action_bar_extended_back).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Counts a conversation view for the ads service, returns to HomeActivity with
                // FLAG_ACTIVITY_CLEAR_TOP and a navigate extra of 1, finishes this activity and
                // plays the back transition.
                gartaBexAPI.getAdsService().increaseConversationViewed();
                Intent intent = new Intent(getActivity(), HomeActivity.class);
                intent.putExtra("com.android.gartabex.NAVIGATE", 1);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                getActivity().finish();
                doBackTransition(getActivity());
            }
        });
        actionBar.setDisplayShowCustomEnabled(true);
    }

    /**
     * Delayed update for the new-message notification. It stamps the frame's tag again, so the
     * next message's delay is measured from this update.
     */
    private class TransientRunnable implements Runnable {

        private FrameLayout frameLayout;
        private Message message;

        public TransientRunnable(FrameLayout frameLayout, Message message) {
            this.frameLayout = frameLayout;
            this.message = message;
        }

        @Override
        public void run()
        {
           frameLayout.setTag(System.currentTimeMillis());
           concatenateMessageTransient(frameLayout, getTransientText(message));
        }
    }

    /**
     * Sets the custom action bar title text
     *
     * @param view the action bar custom view
     */
    private void setActionBarTexts(View view)
    {
        if (conversation == null || view == null || !isAdded() || getActivity() == null || !gartaBexAPI.getUserService().isLoggedIn())
        {
            return;
        }

        TextView titleText = (TextView) view.findViewById(R.id.actionbar_title);

        String title = "";
        // check if group conversation topic is unusable
        if (TextUtils.isEmpty(conversation.getTopic()) || conversation.getTopic().equalsIgnoreCase(view.getResources().getString(R.string.unknown_contact)) || conversation.getTopic().contains("null") || conversation.getTopic().contains(",null") || conversation.getTopic().contains("null,"))
        {
            // A topic that is empty, equals the unknown-contact text or contains "null" is rebuilt
            // from the members, and the new title is saved back as the topic so later calls find a
            // usable one.
            title = TextUtil.getGroupConversationTitle(conversation, view.getResources().getString(R.string.unknown_contact), gartaBexAPI);
            gartaBexAPI.getMessageService().setTopic(conversation, title);
            titleText.setText(title);
        }
        else if(conversation.getTopic() != null)
        {
            title = conversation.getTopic();
        }

        titleText.setText(title);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {

        inflater.inflate(R.menu.group_conversation, menu);
        MenuItem groupMembers = menu.findItem(R.id.menu_group_members);
        MenuItem changeGroupName = menu.findItem(R.id.menu_change_group_name);

    }

    /**
     * Opens GroupEditFragment or GroupMembersListFragment as a dialog on the child manager,
     * passing the conversation; the members list also needs at least one contact method. Both
     * cases then fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.menu_change_group_name:
                if (conversation != null) {
                    GroupEditFragment groupEditFragment = GroupEditFragment.newInstance();
                    groupEditFragment.setConversation(conversation);
                    groupEditFragment.show(getChildFragmentManager(), GroupEditFragment.TAG);
                } else {
                    Logger.debug(TAG, "Uh-Oh onOptionsItemSelected R.id.menu_change_group_name conversation is NULL!!");
                }

                break;

            case R.id.menu_group_members:
                if (conversation != null && conversation.getContactMethods() != null && conversation.getContactMethods().size() > 0) {
                    Logger.debug(TAG, "onOptionsItemSelected R.id.menu_group_members conversation.getContactMethods(): " + conversation.getContactMethods().size());
                    GroupMembersListFragment groupMembersListFragment = GroupMembersListFragment.newInstance();
                    groupMembersListFragment.setConversation(conversation);
                    groupMembersListFragment.show(getChildFragmentManager(), GroupMembersListFragment.TAG);
                } else {
                    Logger.debug(TAG, "Uh-Oh onOptionsItemSelected R.id.menu_group_members Something is NULL!!");
                }
                break;

            default:
                break;


        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Acts on the context menu item chosen for a message; the adapter keeps the text or media of
     * that message for copying, forwarding or saving.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_copy_message:
            {

                // Before HONEYCOMB only the android.text ClipboardManager is available; later
                // versions use the android.content one with ClipData.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                {
                    android.text.ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(ComposeActivity.CLIPBOARD_SERVICE);
                    clipboard.setText(messageAdapter.getTextToBeCopiedOrSaved());
                }
                else
                {
                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getActivity().getSystemService(ComposeActivity.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Copied Text", messageAdapter.getTextToBeCopiedOrSaved());
                    clipboard.setPrimaryClip(clip);
                }

                return true;
            }

            case R.id.action_forward_message:
            {
                Intent intent = new Intent(getActivity(), ComposeActivity.class);
                Bundle extras = new Bundle();
                // The text is passed to ComposeActivity as an extra, and the conversation is
                // closed before leaving.
                extras.putString("com.android.gartabex.FORWARD_MESSSAGE_TEXT", messageAdapter.getTextToBeCopiedOrSaved());
                intent.putExtras(extras);
                startActivity(intent);
                closeConversation();

                return true;
            }

            case R.id.action_save_media:
            {

                // Saving needs external storage mounted. The cached file named by the drawable
                // entry is copied into the download directory under a time-stamped name and
                // registered with MediaStore so that gallery apps list it.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                {

                    HashMap<String, Object> mediaHolder = messageAdapter.getMediaToBeSaved();
                    // Find the dir to save downloaded images
                    File list = MediaUtil.getImageDownloadDirectory();
                    Calendar now = Calendar.getInstance();
                    // Calendar.MONTH is zero-based, and every field but the year is padded to two digits.
                    String dateString = String.format(Locale.US, "%02d%02d_%d_%02d%02d%02d", now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.YEAR), now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND));
                    // mediaType chooses the branch: image is saved as .jpg with image/jpeg and gif
                    // as .gif with image/gif.
                    String mediaType = (String) mediaHolder.get("mediaType");

                    if (mediaType.equalsIgnoreCase("image"))
                    {
                        String imgname = "gartaBex_image" + dateString + ".jpg";
                        File outFile = new File(list, imgname);

                        String filename = (String) mediaHolder.get("drawable");
                        File inputFile = new File(filename);

                        try
                        {
                            FileUtils.copy(inputFile, outFile);

                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
                            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                            values.put(MediaStore.Images.ImageColumns.DATA, outFile.getAbsolutePath());

                            getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                            Toast.makeText(getActivity(), getResources().getString(R.string.save_media_message), Toast.LENGTH_SHORT).show();
                        }
                        catch (FileNotFoundException e)
                        {
                            e.printStackTrace();
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }

                    }
                    if (mediaType.equalsIgnoreCase("gif"))
                    {
                        String filename = (String) mediaHolder.get("drawable");
                        File inputFile = new File(filename);
                        String gifName = "gartaBex_image" + dateString + ".gif";
                        File outFile = new File(list, gifName);
                        try
                        {
                            FileUtils.copy(inputFile, outFile);
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
                            values.put(MediaStore.Images.Media.MIME_TYPE, "image/gif");
                            values.put(MediaStore.Images.ImageColumns.DATA, outFile.getAbsolutePath());

                            getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                            Toast.makeText(getActivity(), getResources().getString(R.string.save_media_message), Toast.LENGTH_SHORT).show();
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }

                    if (mediaType.equalsIgnoreCase("sticker"))
                    {
                    }

                }
                else
                {
                    Toast.makeText(getActivity(), getResources().getString(R.string.no_external_storage_found_message), Toast.LENGTH_SHORT).show();
                }

                return true;
            }

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Code 100 is passed to the fragment tagged FRAGMENT_TAG_SEND_MESSAGE_ERROR when one exists,
     * otherwise to the store service, with a progress dialog shown in both cases. The GIF search
     * result is reduced to the best rendition and handled like any selected GIF.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        Logger.debug(TAG,"onActivityResult(final int requestCode, final int resultCode, final Intent data)");
        // 100: store purchase request
        if (100 == requestCode) {
            Fragment fragment = getFragmentManager().findFragmentByTag(FRAGMENT_TAG_SEND_MESSAGE_ERROR);

            if (fragment != null)
            {

                showProgressDialog(getResources().getString(R.string.message_processing_purchase));
                fragment.onActivityResult(requestCode, resultCode, data);

            }
            else
            {
                showProgressDialog(getResources().getString(R.string.message_processing_purchase));
                gartaBexAPI.getStoreService().handleResult(requestCode, resultCode, data);
            }
        }
        else if (requestCode == REQUEST_SELECT_GIF) {
            if (data != null) {
                Gfycat gfycat = (Gfycat) data.getParcelableExtra("gfycat");
                if (gfycat != null) {

                    onGifSelected(MediaUtil.selectBestGfycat(gfycat).toString());
                }
            }
        }
        else
        {
            // Other results are posted to the handler, so they run after this call returns, and
            // forwarded to GroupEditFragment and MultiMediaMenuFragment when those are attached.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    GroupEditFragment groupEditFragment = (GroupEditFragment) getChildFragmentManager().findFragmentByTag(GroupEditFragment.TAG);
                    if (groupEditFragment != null)
                    {
                        groupEditFragment.onActivityResult(requestCode, resultCode, data);
                    }
                }
            });


            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    MultiMediaMenuFragment multiMediaMenuFragment = (MultiMediaMenuFragment) getChildFragmentManager().findFragmentByTag(MultiMediaMenuFragment.TAG);
                    if (multiMediaMenuFragment != null)
                    {
                        multiMediaMenuFragment.onActivityResult(requestCode, resultCode, data);
                    }
                }
            });
        }
    }

    /**
     * Shows or hides the adapter's loading row on the main thread through a one-item Observable,
     * so it can be called from any thread; it does nothing without an adapter.
     */
    private void showLoadingAnimation(boolean show)
    {
        Optional.ofNullable(messageAdapter).ifPresent(v -> {
                    addToDisposables(Observable.just(v)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(v2 -> v.showLoadingAnimation(show))
                    );
                }
        );

    }

    /**
     * Picks the footer avatar on the main thread: the other party's Contact when it has one, else
     * its Persona. Nothing changes when logged out, when no other party is found or when the
     * fragment has left its activity.
     */
    private void initializeTypingViewAvatar()
    {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                Persona profileURI = null;
                User user = gartaBexAPI.getUserService().isLoggedIn() ? gartaBexAPI.getUserService().getLoggedInUser() : null;
                Persona ownPersona = (user != null ? user.getCurrentPersona() : null);
                ContactMethod contactMethod = (ownPersona != null ? ConversationUtils.findOtherParty(conversation, ownPersona) : null);
                Contact c = null;

                if (contactMethod != null) {
                    c = contactMethod.getContact();
                    profileURI = contactMethod.getPersona();
                }

                profileURI = (c != null ? c : profileURI);

                if (profileURI != null && getActivity() != null) {
                    messageAdapter.setFooterPersona(profileURI);
                }
            }
        });
    }

    // Functional methods
    private void updateMessagesAdapter(final boolean adapterChanged)
    {

        // Removing any queued run before posting merges a burst of callbacks into one update on
        // the main thread.
        if (adapterChanged)
        {
            handler.removeCallbacks(conversationMessageUpdater);
            handler.post(conversationMessageUpdater);
        }

        Logger.debug(TAG, "conversationRecycler!=null " + (conversationRecycler != null));
    }

    /**
     * Refreshes the title and the avatar when the changed contact belongs to this conversation.
     */
    @Override
    public void onContactUpdated(Contact contact)
    {
        Logger.debug(TAG, "onContactUpdated(" + contact + ")");
        if (conversation != null && messageAdapter != null && conversation.isMember(contact))
        {
            setActionBarTexts(actionBarCustomView);
            updateMessagesAdapter(false);
            initializeTypingViewAvatar();
        }
    }

    /**
     * Refreshes the title when the changed contact method is one of this conversation's members.
     */
    @Override
    public void onContactMethodUpdated(ContactMethod contactMethod)
    {
        Logger.debug(TAG, "onContactMethodUpdated(" + contactMethod + ")");
        if (conversation != null && messageAdapter != null && conversation.getContactMethods() != null
                && conversation.getContactMethods().contains(contactMethod))
        {
            setActionBarTexts(actionBarCustomView);
            updateMessagesAdapter(false);
        }
    }

    /**
     * Brings the adapter in line with conversation.getMessages(). It splits the difference into
     * new, deleted and changed messages, swaps in the conversation's list and sends read
     * confirmations for the new ones, returning early when nothing differs. It then chooses a
     * notification: a full replace for deletions or an emptied list, a range insert at position 0
     * when the new messages are newer, otherwise a range change, and last it restores or adjusts
     * the scroll position.
     */
    private final Runnable conversationMessageUpdater = new Runnable()
    {
        public void run()
        {
            int currFirstVisibleItem = messageLayoutManager.findFirstVisibleItemPosition();

            // Example: last recorded first position 10 and current 7 differ by 3, inside -5 to 5,
            // so the list counts as close to where it was.
            boolean isScrollerAlmostAtEnd = (mLastFirstVisibleItem - currFirstVisibleItem <= 5 && mLastFirstVisibleItem - currFirstVisibleItem >= -5);
            boolean isScrollPositionFirstVisible = currFirstVisibleItem == 0;

            if (messageAdapter == null || conversation == null)
            {
                Logger.info(TAG, "No adapter or conversation is null");
                return;
            }

            // Copied before replaceDataSet runs so the diff compares against the old contents.
            List<Message> oldMsgs = new ArrayList<Message>(messageAdapter.getDataSet());
            List<Message> convoMsgs = conversation.getMessages();

            List<Message> newMessages = messageAdapter.getNewMessages( oldMsgs, convoMsgs );
            List<Message> deletedMessages = messageAdapter.getDeletedMessages( oldMsgs, convoMsgs );
            List<Message> updateMessages = messageAdapter.getUpdatedMessages( oldMsgs, convoMsgs );

            int numberOfAdapterItems = messageAdapter  .getItemCount();

            // Compares the first of the sorted new messages with the first of the sorted old ones;
            // a later timestamp means the newcomers belong at position 0.
            boolean addedToTheTop = !newMessages.isEmpty() && !oldMsgs.isEmpty()
                    && messageAdapter.getSortedMessages(newMessages).get(0).getTimestamp() > messageAdapter.getSortedMessages(oldMsgs).get(0).getTimestamp();


            messageAdapter.replaceDataSet(convoMsgs);

            messageAdapter.sendReadConfirmationsIfNeeded(newMessages);
            int newMessageOffset = (newMessages != null ? newMessages.size() : 0);

            // If the stored copy of the conversation holds fewer messages than the adapter, the
            // adapter is reset from the conversation before the checks below.
            if (Conversation.getConversation(conversation.getId()).getMessages().size() < messageAdapter.getCount())
            {
                Logger.info(TAG, "messageAdapter is having some issues keeping synced...force full notify");
                messageAdapter.replaceDataSet(conversation.getMessages());
            }
            else if (newMessages.isEmpty() && deletedMessages.isEmpty() && updateMessages.isEmpty())
            {
                Logger.info(TAG, "Skipped updating the adapter because we had the same conversation data");
                return;
            }

            if (!deletedMessages.isEmpty())
            {
                messageAdapter.replaceDataSet(conversation.getMessages());
            }
            else if (convoMsgs.isEmpty())
            {
                if (oldMsgs.size() > 0)
                {
                    Logger.info(TAG, "Set a full replace...that was called for from conversaion");
                    messageAdapter.replaceDataSet(conversation.getMessages());
                }
            } else if (addedToTheTop)
            {
                // Once the items are all added to the top, resortReverse and notify
                messageAdapter.sortDataSetReversedInPlace();
                // Notifies that multiple items with count are inserted at insert position
                messageAdapter.notifyItemRangeInserted(0, convoMsgs.size() - oldMsgs.size());
            }
            else
            {
                // Any other change sorts again and refreshes every row from 0 up to the message
                // count. For the insert case above, 20 old and 23 current messages insert 3 rows
                // at 0.
                messageAdapter.sortDataSetReversedInPlace();
                messageAdapter.notifyItemRangeChanged(0, convoMsgs.size());
            }

            // A restore needs no forced scroll, a nearby position, the newest row off screen, an
            // adapter at least as long as the conversation minus one, and a stored position.
            // Setting the adapter again and scrolling then puts that row at the edge with no
            // offset.
            if (!forceScroll &&isScrollerAlmostAtEnd && !isScrollPositionFirstVisible&& messageAdapter.getCount() > conversation.getMessages().size()-1 && restoreFirstVisisbleItem >= 0)
            {
                Logger.info(TAG, "Restore Position Caught");
                conversationRecycler.setAdapter(messageAdapter);
                messageLayoutManager.scrollToPositionWithOffset(restoreFirstVisisbleItem, 0);

            }
            else
            {
                Logger.info(TAG, "No NEED to Restore Position ");
                // Example: 30 rows with 3 new gives 26 as the position tested; if that row was
                // last visible and the newest row is off screen, the list scrolls smoothly to the
                // newest message.
                if (messageLayoutManager.findLastVisibleItemPosition() == messageAdapter.getItemCount() - newMessageOffset - 1)
                {

                    if ((!isScrollPositionFirstVisible) && (messageAdapter.getItemCount() > 0))
                    {
                        int selectPosition = messageAdapter.getItemCount() - 1;
                        Logger.debug(TAG, "selectPosition" + selectPosition);
                        Logger.debug(TAG, "getCount" + messageAdapter.getItemCount());
                        scrollConvoToBottom();
                    }
                }

            }


            forceScroll = false;
        }
    };

    /**
     * Tells the service this conversation is no longer open. Called before moving to another
     * screen; onResume reopens it on return.
     */
    private void closeConversation()
    {
        if (conversation != null)
        {
            gartaBexAPI.getMessageService().closeConversation(conversation);
        }
    }

    /**
     * Adds a picture to the pending list, up to three: sizes 0, 1 and 2 accept it and a fourth
     * pick gets a toast. The MIME type falls back to image/jpeg.
     */
    @Override
    public void onPictureSelected(final String pictureUrl)
    {
        if (multiMediaMessages == null)
        {
            multiMediaMessages = new ArrayList<PendingMultiMediaMessage>();
        }

        if (multiMediaMessages.size() < 3)
        {
            String mimeType = MediaUtil.getMimeType(getActivity(), pictureUrl, "image/jpeg");
            PendingMultiMediaMessage pendingMultiMediaMessage = new PendingMultiMediaMessage(pictureUrl, MultiMediaAssetType.Message, mimeType);
            multiMediaMessages.add(pendingMultiMediaMessage);
            notifyScrollView(pendingMultiMediaMessage);

        }
        else
        {
            Toast.makeText(getActivity(), getResources().getString(R.string.msg_limit_picture_attachment), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Removes the child at index 0 once for each child counted at the start, which empties the
     * strip as the rest move down, then hides it; without the field the view is looked up again.
     */
    private void clearScrollView()
    {
        int count = horizontalScrollContainer.getChildCount();
        for (int index = 0; index < count; index++)
        {
            horizontalScrollContainer.removeViewAt(0);
        }
        horizontalScrollContainer.requestLayout();
        if (horizontalScrollView != null)
        {
            horizontalScrollView.setVisibility(View.GONE);
        }
        else
        {
            View scrollView = getView().findViewById(R.id.horizontal_scrollView);
            scrollView.setVisibility(View.GONE);
        }
    }

   /**
    * Shows the strip and adds one preview whose delete button is tied to that attachment. Videos
    * get a MICRO_KIND thumbnail from their path plus a video icon; others load through the image
    * loader at 80 dp square. The strip is made visible before the activity check, so it shows even
    * when no preview is added.
    */
   private void notifyScrollView(PendingMultiMediaMessage pendingMultiMediaMessage)
   {
       horizontalScrollView.setVisibility(View.VISIBLE);
       if (getActivity() == null)
       {
           return;
       }

       View previewView = getActivity().getLayoutInflater().inflate(R.layout.picture_message_preview, horizontalScrollContainer, false);
       ImageView previewImageView = (ImageView) previewView.findViewById(R.id.preview_picture_imageView);
       ImageButton clearButton = (ImageButton) previewView.findViewById(R.id.delete_preview_imageView);
       clearButton.setOnClickListener(new DeletePicturePreview(pendingMultiMediaMessage));

       if (pendingMultiMediaMessage.getMimeType().startsWith("video"))
       {
           previewView.findViewById(R.id.preview_thumbnail_video_icon).setVisibility(View.VISIBLE);
           Bitmap thumbImage = ThumbnailUtils.createVideoThumbnail(pendingMultiMediaMessage.getUrl(), MediaStore.Images.Thumbnails.MICRO_KIND);
           previewImageView.setImageBitmap(thumbImage);
       }
       else
       {
           previewView.findViewById(R.id.preview_thumbnail_video_icon).setVisibility(View.GONE);

           gartaBexAPI.getImageLoaderService().getImage(
                   pendingMultiMediaMessage.getUrl(),
                   previewImageView,
                   (int) (UIUtils.convertDpToPixel(80, getActivity())),
                   (int) (UIUtils.convertDpToPixel(80, getActivity())),
                   true);
       }

       horizontalScrollContainer.addView(previewView);

       refreshSendButtonState();
   }

    /**
     * Adds a video to the pending list with the same three-item limit as pictures; the MIME type
     * falls back to video/mp4 and the asset type is Video.
     */
    @Override
    public void onVideoSelected(String pathVideoGallery, String thumpPath, String mimetype)
    {
        if (multiMediaMessages == null)
        {
            multiMediaMessages = new ArrayList<PendingMultiMediaMessage>();
        }

        if (multiMediaMessages.size() < 3)
        {
            String mimeType = MediaUtil.getMimeType(getActivity(), pathVideoGallery, "video/mp4");

            PendingMultiMediaMessage pendingMultiMediaMessage = new PendingMultiMediaMessage(pathVideoGallery, MultiMediaAssetType.Video, mimeType);
            multiMediaMessages.add(pendingMultiMediaMessage);
            notifyScrollView(pendingMultiMediaMessage);
        }
        else
        {
            Toast.makeText(getActivity(), getResources().getString(R.string.msg_limit_video_attachment), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Runs on the main handler. The GIF is sent at once together with any pending attachments,
     * with empty text, then the list is set to null and the previews cleared.
     */
    @Override
    public void onGifSelected(final String url)
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                String mimeType = MediaUtil.getMimeType(getActivity(), url, "image/gif");
                PendingMultiMediaMessage pendingMultiMediaMessage = new PendingMultiMediaMessage(url, MultiMediaAssetType.Message, mimeType);
                if (multiMediaMessages == null)
                {
                    multiMediaMessages = new ArrayList<PendingMultiMediaMessage>();
                }
                multiMediaMessages.add(pendingMultiMediaMessage);
                gartaBexAPI.getMessageService().sendGroupMessage(conversation, multiMediaMessages, "", null);

                multiMediaMessages = null;
                clearScrollView();
            }
        });
    }

    /**
     * With sticker preview enabled the sticker is loaded into the preview and sent only when the
     * preview is tapped; otherwise it is sent at once.
     */
    @Override
    public void onStickerSelected(final String url, final String stickerGroupPackId, final String stickerName)
    {
        if (gartaBexAPI.getStorage().isStickerPreviewEnabled())
        {
            if (stickerPreviewView.getVisibility() != View.VISIBLE)
            {
                stickerPreviewView.setVisibility(View.VISIBLE);
            }

            gartaBexAPI.getImageLoaderService().getSticker(url, stickerGroupPackId, getActivity().getResources().getDrawable(R.drawable.ic_stickers_placeholder), stickerPreviewImage);
            stickerPreviewView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    sendtheDamnSticker(url, stickerGroupPackId, stickerName);

                    stickerPreviewView.setVisibility(View.GONE);

                }
            });
        }
        else
        {
            sendtheDamnSticker(url, stickerGroupPackId, stickerName);
        }
    }

    /**
     * Sends the sticker as image/png with the StickersLol asset type, together with any pending
     * attachments. The cookie map carries the pack id and name for the analytics in
     * onSendMessageSuccess.
     */
    void sendtheDamnSticker(String url, String stickerGroupPackId, String stickerName)
    {
        Logger.debug(TAG, "onStickerSelected, url: " + url + ", stickerGroupPackId: " + stickerGroupPackId + ", stickerName: " + stickerName + ", type: image/png");

        PendingMultiMediaMessage pendingMultiMediaMessage = new PendingMultiMediaMessage(url, MultiMediaAssetType.StickersLol, "image/png");

        HashMap<String, String> cookieHashmap = new HashMap<>();
        cookieHashmap.put(COOKIE_HASHMAP_STICKER_PACK_GROUP_ID_KEY, stickerGroupPackId);
        cookieHashmap.put(COOKIE_HASHMAP_STICKER_NAME, stickerName);

        if (multiMediaMessages == null)
        {
            multiMediaMessages = new ArrayList<PendingMultiMediaMessage>();
        }
        multiMediaMessages.add(pendingMultiMediaMessage);
        gartaBexAPI.getMessageService().sendGroupMessage(conversation, multiMediaMessages, "", cookieHashmap);

        multiMediaMessages = null;
        clearScrollView();


    }

    /**
     * Decides by the other party's contact method; when no user is logged in null is passed, which
     * isSMSConversation treats as SMS.
     */
    @Override
    public boolean isSmsCompose()
    {
        return isSMSConversation(gartaBexAPI.getUserService().isLoggedIn()
                ? ConversationUtils.findOtherParty(conversation, gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona())
                : null)
                ;
    }

    /**
     * Puts the sticker tray into the tray container and adds it to the back stack, which
     * onBackPress pops.
     */
    @Override
    public void onStickerMenuSelected()
    {
        getChildFragmentManager().beginTransaction().addToBackStack("StickerTrayFragment").replace(R.id.bottom_actions_placeHolder, StickerTrayFragment.getInstance(), "StickerTrayFragment").commitAllowingStateLoss();

    }

    @Override
    public void onOptionMenuSelected()
    {
        closeConversation();
    }

    /**
     * Puts the voice notes recorder into the tray container on the back stack, like the sticker
     * tray.
     */
    @Override
    public void onVoiceNotesMenuSelected()
    {
        getChildFragmentManager().beginTransaction().addToBackStack(VoiceNotesFragment.TAG).replace(R.id.bottom_actions_placeHolder, VoiceNotesFragment.getInstance(), VoiceNotesFragment.TAG).commitAllowingStateLoss();
    }

    /**
     * Acts only while the tray is open. It removes the recorder and hides the tray, then, for a
     * non-null path, sends the recording as audio/mp4 with any pending attachments and clears
     * them.
     */
    @Override
    public void onVoiceNoteRecorder(String audioPath)
    {
        if (bottomOptionMenuLinearLayout.getVisibility() == View.VISIBLE)
        {
            Fragment voiceNotes = getChildFragmentManager().findFragmentByTag(VoiceNotesFragment.TAG);
            if (voiceNotes != null)
            {
                getChildFragmentManager().beginTransaction().remove(voiceNotes).commitAllowingStateLoss();

                bottomOptionMenuLinearLayout.setVisibility(View.GONE);
            }

            if (audioPath != null)
            {
                PendingMultiMediaMessage pendingMultiMediaMessage = new PendingMultiMediaMessage(audioPath, MultiMediaAssetType.WalkieTalkie, "audio/mp4");
                if (multiMediaMessages == null)
                {
                    multiMediaMessages = new ArrayList<PendingMultiMediaMessage>();
                }
                multiMediaMessages.add(pendingMultiMediaMessage);

                gartaBexAPI.getMessageService().sendGroupMessage(conversation, multiMediaMessages, "", null);

                multiMediaMessages = null;
                clearScrollView();
            }
        }
    }

    /**
     * Resolves a theme attribute to a colour, falling back to background_primary; the TypedArray
     * is recycled before returning.
     */
    public int getColorFromAttributes(int attribute)
    {

        int[] attrs = new int[]{ attribute };

        TypedArray ta = getActivity().obtainStyledAttributes(attrs);


        int color = ta.getColor(0, getResources().getColor(R.color.background_primary));

        // Recycle the TypedArray to avoid leaks
        ta.recycle();

        return color;
    }

    /**
    * Opens the profile screen for the given contact method.
    * @param contactMethod the participant that was clicked.
    */
    private void navigatesToContactProfile(ContactMethod contactMethod)
    {
        if (contactMethod != null)
        {
            Intent intent = new Intent(getActivity().getApplicationContext(), ProfileActivity.class);
            // The profile is found by the contact lookup key when there is a Contact, otherwise by
            // the persona's jid address, otherwise by passing the contact method itself.
            if (contactMethod.getContact() != null)
            {
                intent.putExtra("com.gartabex.android.CONTACT_ID", contactMethod.getContact().getContactLookupKey());
            }
            else
            {
                if (contactMethod.getPersona() != null)
                {
                    intent.putExtra("com.gartabex.android.INTENT_EXTRA_PERSONA_KEY", contactMethod.getPersona().getJidContactMethod().getAddress());
                }
                else
                {
                    intent.putExtra("com.gartabex.android.INTENT_EXTRA_CONTACTMETHOD", contactMethod);
                }

            }

            intent.putExtra("com.gartabex.android.INTENT_EXTRA_IS_NP_CONVO", isNpConvo);
            startActivity(intent);
            closeConversation();
        }
    }

    /**
     * Builds the dialog for each tag that showDialog receives; unknown tags go to the superclass.
     * Opening the invite dialog also logs inviteContactTap.
     */
    @Override
    protected DialogFragment onCreateDialog(String id)
    {
        if (INPUT_MESSAGE_DIALOG.equals(id))
        {
            final HashMap<String, String> analMap = new HashMap<>();
            analMap.put("screenname", "Chat");
            gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("inviteContactTap", analMap);

            return InviteInputMessageDialogFragment.newInstance( gartaBexAPI.getFirebaseConfigService().getWebLinkInvite() );

        }

        if (TPTN_ALLOCATION_DIALOG.equals(id))
        {
            String text = "";
            String number = "";
            boolean hasTptn = false;
            ContactMethod tn = null;

            // The allocation dialog shows the formatted number when the logged-in persona has a
            // TPTN address, and the error text otherwise.
            if (gartaBexAPI != null && gartaBexAPI.getUserService().isLoggedIn())
            {
                Persona currentPersona = gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona();
                if (currentPersona != null)
                {
                    tn = gartaBexAPI.getContactsService().getTptnFromPersona(currentPersona);
                    if (tn != null)
                    {
                        number = tn.getAddress();
                        if (number != null)
                        {
                            hasTptn = true;
                        }
                    }
                }
            }

            if (hasTptn)
            {
                text = String.format(getResources().getString(R.string.new_assigned_tptn), PhoneUtils.formatPhoneNumber(PhoneUtils.parsePhoneNumber(number)));
            }
            else
            {
                text = getResources().getString(R.string.error_new_assigned_tptn);
            }

            return GartaBexCustomDialogFragment.newInstance(TPTN_ALLOCATION_DIALOG_ID, text, getResources().getString(R.string.new_tptn_phone), getResources().getString(R.string.btn_ok), true);
        }

        if (TPTN_ALLOCATION_FAILED_DIALOG.equals(id))
        {
            String text = getResources().getString(R.string.error_new_assigned_tptn);

            return GartaBexCustomDialogFragment.newInstance(TPTN_ALLOCATION_DIALOG_ID, text, getResources().getString(R.string.new_tptn_phone), getResources().getString(R.string.btn_ok), true);
        }

        if (TAG_DIALOG_NO_GOOGLE_ACCOUNT.equals(id))
        {
            String message = getResources().getString(R.string.error_message_purchase_no_account);
            String title = getResources().getString(R.string.title_purchase_error);

            return GartaBexCustomDialogFragment.newInstance(NO_GOOGLE_ACCOUNT_DIALOG_ID, message, title, getResources().getString(R.string.btn_ok),
                    getResources().getString(R.string.btn_device_settings));
        }


        if (TAG_DIALOG_ERROR_403.equals(id))
        {
            return GartaBexCustomDialogFragment.newInstance(ID_DIALOG_ERROR_403, getString(R.string.error_tptn_403), getString(R.string.dialog_close_video_title), getString(R.string.btn_ok), getString(R.string.calling_error_support_button));
        }

        if (TAG_DIALOG_UNREACHABLE_APP_RECIPIENTS.equals(id))
        {
            return GartaBexCustomDialogFragment.newInstance(ID_DIALOG_UNREACHABLE_APP_RECIPEINTS,
                    getResources().getString(R.string.unreachable_app_recipients_dialog_message, failedNptnDisplayString),
                    getResources().getString(R.string.unreachable_app_recipients_dialog_title),
                    getResources().getString(R.string.btn_ok), false);
        }

        if("com.gartabex.android.NEEDS_TPTN_DIALOG".equals(id))
        {
            String message = getString(R.string.complete_action_number_needed);
            String title = getString(R.string.phone_number_required);

            return GartaBexCustomDialogFragment.newInstance(111751, message, title, getString(R.string.btn_not_now), getString(R.string.get_a_number));
        }
        return super.onCreateDialog(id);
    }

    /**
     * Handles the positive or neutral button by dialog id. The account dialog opens the
     * add-account settings screen, the 403 dialog opens a mail chooser and finishes the activity,
     * the unreachable-recipients dialog clears its text and argument, and the number dialog opens
     * CustomizeNumberActivity. Other ids just dismiss.
     */
    @Override
    public void onPositiveOrNeutralClicked(GartaBexCustomDialogFragment dialog, int dialogID)
    {
        if (dialogID == NO_GOOGLE_ACCOUNT_DIALOG_ID)
        {
            dismissDialog(TAG_DIALOG_NO_GOOGLE_ACCOUNT);
            Intent addGoogleAccountIntent = new Intent(Settings.ACTION_ADD_ACCOUNT);

            startActivityForResult(addGoogleAccountIntent, 0);
            closeConversation();
        }
        else if (dialogID == ID_DIALOG_ERROR_403)
        {
            dismissDialog(dialog.getTag());

            Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@mail.example", null));

            mailIntent = Intent.createChooser(mailIntent, getString(R.string.calling_error_support_button));


            startActivity(mailIntent);
            getActivity().finish();
        }
        else if( dialogID == ID_DIALOG_UNREACHABLE_APP_RECIPEINTS )
        {
            dismissDialog(TAG_DIALOG_UNREACHABLE_APP_RECIPIENTS);
            failedNptnDisplayString = "";
            getArguments().putString(KEY_FAILED_NPTN_DISPLAY_STRING, "");
        }
        else if(dialogID == 111751)
        {
            dismissDialog("com.gartabex.android.NEEDS_TPTN_DIALOG");
            CustomizeNumberActivity.startActivity(getContext());
        }
        else
        {
            dismissDialog(dialog.getTag());
        }
    }



    /**
     * Every negative button only dismisses its dialog by tag.
     */
    @Override
    public void onNegativeClicked(GartaBexCustomDialogFragment dialog, int dialogId)
    {
        dismissDialog(dialog.getTag());
    }

    /**
     * With the tray open it records the sticker preview as seen if its info is showing, pops the
     * child back stack, hides the preview and tray and reports the press as handled. Otherwise it
     * hides the keyboard and returns false so the activity handles the press.
     */
    public boolean onBackPress()
    {
        if (bottomOptionMenuLinearLayout.getVisibility() == View.VISIBLE)
        {
            if (getView() != null)
            {
                View stickerView = getView().findViewById(R.id.sticker_preview_info);
                if (stickerView != null && stickerView.getVisibility() == View.VISIBLE)
                {
                    gartaBexAPI.getStorage().setIsPreviewShownFirstTime(true);
                }
            }

            try
            {
                getChildFragmentManager().popBackStackImmediate();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            stickerPreviewView.setVisibility(View.GONE);

            bottomOptionMenuLinearLayout.setVisibility(View.GONE);

            return true;
        }
        else
        {
            UIUtils.setSoftKeyboardVisible(getActivity(), inputMessage, false);
            return false;
        }
    }

    /**
     * Listener for the error bar's buttons, holding the failed message last tapped;
     * onConversationUpdated reads it to decide whether to hide the bar.
     */
    private ErrorMessageClickListener errorMessageClickListener;

    /**
     * One listener serves both buttons: the resend button resends the message, any other view
     * deletes it. Each logs an event with the conversation id, then the bar is hidden.
     */
    private class ErrorMessageClickListener implements View.OnClickListener
    {

        private Message message;

        private ErrorMessageClickListener(Message message)
        {
            this.message = message;
        }

        @Override
        public void onClick(View v)
        {
            HashMap<String, String> analMap = new HashMap<>();
            analMap.put("convoid", conversation.getId());
            if (v.getId() == R.id.resend_error_message_button)
            {
                gartaBexAPI.getMessageService().resendGroupMessage(conversation, message);
                gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("retryResendButtonTapped", analMap);
            }
            else
            {
                gartaBexAPI.getMessageService().deleteMessageFromConversation(conversation, message);
                gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("retryDeleteButtonTapped", analMap);
            }

            hideErrorBottomView();
        }

        public Message getMessage()
        {
            return message;
        }
    }

    /**
     * For the invite dialog it logs inviteContactSendTap and runs a task through
     * gartaBexAPI.execute that checks the TPTN need for the other party and either shows the
     * number dialog or sends the invite with the typed text. Every dialog is dismissed afterwards.
     */
    @Override
    public void onPositiveOrNeutralClicked(GartaBexCustomDialogFragment dialog, int dialogId, String payload)
    {
        if (dialog.getTag().equalsIgnoreCase(INPUT_MESSAGE_DIALOG))
        {
            final HashMap<String, String> analMap = new HashMap<>();
            analMap.put("screenname", "Chat");
            gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("inviteContactSendTap", analMap);

            final String message = payload;
            // The TPTN check and the invite run through gartaBexAPI.execute. When a number is
            // needed, no invite is sent.
            gartaBexAPI.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    Persona loggedPersona = gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona();
                    ContactMethod jidMethod = ConversationUtils.findOtherParty(conversation, loggedPersona);

                    boolean needTptn = TptnUtil.checkIfTptnIsNeeded(jidMethod, gartaBexAPI);
                    if (needTptn)
                    {
                        showDialog("com.gartabex.android.NEEDS_TPTN_DIALOG");
                        return;
                    }

                    gartaBexAPI.getInviteService().inviteContactMethod(jidMethod, message,
                            gartaBexAPI.getUserService().getLoggedInUser(), "Chat", "Chat");
                }
            });
        }
        dismissDialog(dialog.getTag());
    }

   /**
    * Shows the error bar and binds both of its buttons to a new listener for this message,
    * replacing the previous one.
    */
   @Override
   public void onErrorMessageClicked(Message message)
   {
       showErrorBottomView();
       errorMessageClickListener = new ErrorMessageClickListener(message);

       resendMessageErrorBottomView.setOnClickListener(errorMessageClickListener);
       deleteMessageErrorBottomView.setOnClickListener(errorMessageClickListener);
   }

    /**
     * Slides the error bar in only if it is GONE, so a second tap does not restart the animation.
     */
    private void showErrorBottomView()
    {

        if (messageErrorBottomView != null && messageErrorBottomView.getVisibility() == View.GONE)
        {
            Animation shuffleAnimation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.slide_in_from_bottom);

            messageErrorBottomView.setVisibility(View.VISIBLE);
            messageErrorBottomView.startAnimation(shuffleAnimation);
        }
    }

    /**
     * Slides the error bar out only while it is visible and sets it GONE when the animation ends.
     */
    private void hideErrorBottomView()
    {
        if (messageErrorBottomView != null && getActivity() != null && messageErrorBottomView.getVisibility() == View.VISIBLE)
        {
            Animation shuffleAnimation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.slide_out_to_bottom);
            shuffleAnimation.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {
                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    messageErrorBottomView.setVisibility(View.GONE);
                }
            });
            messageErrorBottomView.startAnimation(shuffleAnimation);
        }
    }

    /**
     * Tapping the notification hides it and scrolls to the newest message. Its text may use up to
     * 75% of the screen width; for example 1080 px allows 810 px.
     */
    public void setTransientView(View view)
    {

        final FrameLayout transientFrameLayout = (FrameLayout) view.findViewById(R.id.bottom_notification_message_frameLayout);
        LinearLayout bottomNotificationMessageLinearLayout = (LinearLayout) view.findViewById(R.id.bottom_notification_message_linearLayout);
        final TextView bottomNotificationMessageTextView = (TextView) view.findViewById(R.id.bottom_notification_message);

        if (bottomNotificationMessageLinearLayout != null) {
            transientFrameLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    hideMessageTransient(transientFrameLayout);
                    scrollConvoToBottom();
                }
            });
        }
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        bottomNotificationMessageTextView.setMaxWidth((int) (displayMetrics.widthPixels * 0.75));

    }

   /**
    * Passes the result to EasyPermissions, which calls onPermissionsGranted or onPermissionsDenied
    * on this fragment.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
       super.onRequestPermissionsResult(requestCode, permissions, grantResults);

       EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);

   }

    /**
     * Forwards to the callback stored when the avatar was tapped, if any.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms)
    {
        if (profileNavigateProfileCallback != null)
        {
            profileNavigateProfileCallback.onPermissionsGranted(requestCode, perms);
        }
    }

   /**
    * Forwards a denial to the same stored callback, if any.
    */
   @Override
   public void onPermissionsDenied(int requestCode, List<String> perms)
   {
       if (profileNavigateProfileCallback != null)
       {
           profileNavigateProfileCallback.onPermissionsDenied(requestCode, perms);
       }


   }

    /**
     * Removes one pending attachment. Since the strip is emptied and rebuilt from the remaining
     * list, each delete button stays tied to its own attachment; an empty list hides the strip.
     */
    private class DeletePicturePreview implements View.OnClickListener
    {
        private PendingMultiMediaMessage pendingMultiMediaMessage;

        private DeletePicturePreview(PendingMultiMediaMessage pendingMultiMediaMessage)
        {
            this.pendingMultiMediaMessage = pendingMultiMediaMessage;
        }

        @Override
        public void onClick(View v)
        {
            int index = multiMediaMessages.indexOf(pendingMultiMediaMessage);
            multiMediaMessages.remove(index);
           clearScrollView();

            if (!multiMediaMessages.isEmpty())
            {
                for (PendingMultiMediaMessage pendingMultiMediaMessage : multiMediaMessages)
                {
                    notifyScrollView(pendingMultiMediaMessage);
                }
            }
            else
            {
                horizontalScrollView.setVisibility(View.GONE);
            }
            refreshSendButtonState();
        }
    }

    /**
     * A balance change can alter how rows look, so every row is bound again.
     */
    @Override
    public void onUserBalanceUpdated()
    {
        if (messageAdapter != null) {
            messageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Asks the base fragment to poll presence while this screen is shown.
     */
    @Override
    protected boolean needsPresencePolling()
    {
        return true;
    }

    // -- Unused methods
    @Override
    public void onMembersAdded(Conversation conversation)
    {

    }

    /**
     * These listener callbacks have empty bodies, so these events leave the screen unchanged.
     */
    @Override
    public void onMembersRemoved(Conversation conversation)
    {

    }

    @Override
    public void onConversationTopicChanged(Conversation conversation, String topic)
    {

    }

    @Override
    public void onPersonaHasLeftConversation(Conversation conversation, Persona persona)
    {

    }

    @Override
    public void onTranslationReceived()
    {
    }

    @Override
    public void onConversationTypeChanged(Conversation conversation, int conversationType)
    {

    }

    @Override
    public void onTypingChanged(Conversation conversation, ContactMethod contactMethod, boolean isTyping)
    {

    }
    @Override
    public void onConversationsDeletedResult(List<String> deletedList, List<String> notDeletedList)
    {

    }

    @Override
    public void onDeviceDeregistered()
    {

    }

    @Override
    public void onConversationAdded(Conversation conversation)
    {

    }

    @Override
    public void onAvatarUploadSuccess(Object tag)
    {

    }

    @Override
    public void onAvatarUploadFailed(int errorCode, Object tag)
    {

    }

    @Override
    public void onFetchUserCompleted(String requestToken)
    {

    }

    @Override
    public void onFetchUserFailed(String requestToken)
    {

    }

    @Override
    public void onUserDeviceUpdateComplete()
    {

    }

    @Override
    public void onUserDeviceUpdateFailed(int statusCode)
    {

    }

    @Override
    public void onErrorDeletingMatchable() {

    }

    @Override
    public void onMatchableDeleted() {

    }

    @Override
    public void onLedgerUpdated(final List<EarningLedgerResponse.BalanceLedger> ledgers) {

    }

    /**
     * Closes the progress dialog opened when products were requested after a missing entitlement.
     */
    @Override
    public void onProductsLoaded(List<Product> products, int requestCode)
    {
        dismissProgressDialog();
    }

    /**
     * Closes the progress dialog only while the fragment is visible.
     */
    @Override
    public void onProductsLoadingFailed(int errorCode, int requestCode) {
        if (isVisible()) {
            dismissProgressDialog();
        }
    }

    /**
     * Closes the progress dialog and dismisses the fragment tagged FRAGMENT_TAG_ENTITLEMENTS if it
     * is a DialogFragment, allowing state loss.
     */
    @Override
    public void onPurchaseSuccess(Order order, int requestCode) {
        dismissProgressDialog();

        Fragment fragment = getFragmentManager().findFragmentByTag(FRAGMENT_TAG_ENTITLEMENTS);
        if (fragment instanceof DialogFragment) {
            ((DialogFragment) fragment).dismissAllowingStateLoss();
        }
    }

    /**
     * Code 1012 only logs. Codes 1002 and 1005 show nothing, and 1013 shows the no-account dialog
     * unless it is already in the parent or child manager. Any other code shows a generic purchase
     * error.
     */
    @Override
    public void onPurchaseFailed(int errorCode, Order order, int requestCode) {
        dismissProgressDialog();
        Logger.debug(TAG, "Error code: " + errorCode);
        // 1012: inventory query failed
        if (errorCode == 1012) {
            Logger.debug(TAG, "Inventory query failed");
        } else {
            // 1002: user cancel, 1005: already owned, 1013: missing external account
            if (errorCode == 1002 ||
                    errorCode == 1005 ||
                    errorCode == 1013) {
                if (errorCode == 1013 ) {
                    Fragment tagDialog = getFragmentManager().findFragmentByTag(TAG_DIALOG_NO_GOOGLE_ACCOUNT);
                    Fragment tagDialogChild = getChildFragmentManager().findFragmentByTag(TAG_DIALOG_NO_GOOGLE_ACCOUNT);

                    if( tagDialog == null && tagDialogChild == null) {
                        showDialog(TAG_DIALOG_NO_GOOGLE_ACCOUNT);
                    }

                }
            } else {
                String title = getResources().getString(R.string.title_purchase_error);
                String message = getResources().getString(R.string.message_purchase_error);

                showErrorDialog(title, message);
            }
        }
    }

    /**
     * Any failure to update entitlements shows the same error dialog, whatever the code.
     */
    @Override
    public void onEntitlementUpdateFailed(int errorCode) {
        String title = getResources().getString(R.string.error_entitlements_update_title);
        String message = getResources().getString(R.string.error_entitlements_update_message);

        showErrorDialog(title, message);
    }

    @Override
    public void onPurchaseFreeStickerSuccess(StickersResponse.StickerEntitlement stickerEntitlement) {

    }

    @Override
    public void onPurchaseFreeStickerFailed(StickersResponse.StickerEntitlement stickerEntitlement) {

    }




}
