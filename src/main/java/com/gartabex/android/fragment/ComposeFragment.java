/*
 * Runs the new-message screen. The user picks recipients in a search field in the action bar,
 * types text or adds pictures, video, GIFs, stickers or voice notes, and sends. Recipients live in
 * conversationContactMethods, and each normally gets a chip view in contactsContainer; pending
 * attachments live in multiMediaMessages, with previews in a horizontal strip. A send resolves the
 * recipients through fetchContactMethodsFromSDK, asks the message service for a conversation and
 * hands it the content; the message, store and blocking callbacks then decide when to open the
 * conversation screen and finish. The nested SearchResultDialogFragment asks what to do with a
 * searched address, and the recipients, attachments, draft text and search mapping are kept across
 * recreation through saved state.
 */
package com.gartabex.android.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.annimon.stream.Optional;
import com.gfycat.core.gfycatapi.pojo.Gfycat;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.gartabex.android.GartaBexApplication;
import com.gartabex.android.R;
import com.gartabex.android.activity.ConversationActivity;
import com.gartabex.android.activity.CustomizeNumberActivity;
import com.gartabex.android.activity.FindGifsActivity;
import com.gartabex.android.activity.FindUserActivity;
import com.gartabex.android.adapter.ComposeContactListAdapter;
import com.gartabex.android.interfaces.MultiMediaMenuInterface;
import com.gartabex.android.util.ConversationUtils;
import com.gartabex.android.util.GeneralUtil;
import com.gartabex.android.util.MediaUtil;
import com.gartabex.android.util.PermissionsUtil;
import com.gartabex.android.util.TextUtil;
import com.gartabex.android.util.TptnUtil;
import com.gartabex.android.util.UIUtils;
import com.gartabex.android.view.FontableEditText;
import com.gartabex.android.view.MultiLineLinearLayout;
import com.gartabex.billing.Order;
import com.gartabex.billing.Product;
import com.gartabex.billing.StoreListener;
import com.gartabex.data.Contact;
import com.gartabex.data.ContactMethod;
import com.gartabex.data.Conversation;
import com.gartabex.data.Message;
import com.gartabex.data.MultiMediaMessage;
import com.gartabex.data.Persona;
import com.gartabex.data.impl.ContactMethodImpl;
import com.gartabex.data.impl.PendingMultiMediaMessage;
import com.gartabex.messaging.EmergencyNumber;
import com.gartabex.messaging.MessageListener;
import com.gartabex.multimedia.ImageLoaderService;
import com.gartabex.network.responses.StickersResponse;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.util.EntitlementUtil;
import com.gartabex.util.JidUtil;
import com.gartabex.util.Logger;
import com.gartabex.util.PhoneUtils;
import com.gartabex.util.Util;
import com.gartabex.util.Validator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Fragment that allows to select recipient for the message.
 */
public class ComposeFragment extends BaseBlockingFragment
        implements View.OnClickListener, MessageListener, StoreListener, MultiMediaMenuInterface, EasyPermissions.PermissionCallbacks {

    public static final String TAG = "ComposeFragment";
    /**
     * Screen name attached to analytics events. The nested dialog fragment reads it directly for
     * its own invite events.
     */
    private static String ANALYTICS_SCREENNAME = "Compose";

    /**
     * Argument key for one address inside the contact named by CONTACT_METHOD_BUNDLE.
     * onActivityResult reads the FindUserActivity result Intent with this same key, which is why
     * it is public.
     */
    public static final String CONTACT_METHOD_ADDRESS_BUNDLE = "com.gartabex.android.fragment.CONTACT_METHOD_ADDRESS";
    /**
     * Holds either a contact lookup key or a JID. onCreateView treats it as a lookup key when
     * CONTACT_METHOD_ADDRESS_BUNDLE is also present, and as a persona JID otherwise.
     */
    private static final String CONTACT_METHOD_BUNDLE = "com.gartabex.android.fragment.CONTACT_METHOD";
    /**
     * Holds a whole serialized ContactMethod to preselect as a recipient.
     */
    private static final String REAL_CONTACT_METHOD_BUNDLE = "com.gartabex.android.fragment.REAL_CONTACT_METHOD";
    /**
     * Text to prefill in the message field. One factory stores it with putString and another with
     * putSerializable; onCreateView reads it back with getString in both cases.
     */
    public static final String MESSAGE_FORWARD_BUNDLE = "com.gartabex.android.fragment.FORWARD_MESSSAGE_TEXT";
    /**
     * Saved-state keys for the recipient list, the pending attachments, the search mapping and the
     * draft text. onCreateView restores all four.
     */
    private static final String STATE_CONTACTMETHODS = "com.gartabex.android.fragment.STATE_CONTACTMETHODS";
    private static final String STATE_MULTIMEDIA = "com.gartabex.android.fragment.MULTIMEDIA_URIS";
    private static final String STATE_SEARCHMAPPING = "com.gartabex.android.fragment.SEARCH_MAPPING";
    private static final String STATE_MESSAGE = "com.gartabex.android.fragment.STATE_MESSAGE";

    /**
     * Request code for the contacts permission. EasyPermissions passes it back to
     * onPermissionsGranted.
     */
    private static final int PERMISSION_CONTACTS_REQUEST = 1335;
    private static final int REQUEST_CODE_LOAD_IMAGE = 1337;
    private static final int INPUT_MESSAGE_DIALOG_ID = 1337;
    /**
     * Ids given to the custom dialogs built in onCreateDialog. The button callbacks compare them
     * to tell which dialog was answered.
     */
    private static final int TPTN_ALLOCATION_DIALOG_ID = 1338;
    private static final int EMERGENCY_NUMBER_DIALOG_ID = 1339;
    private static final int LIMIT_RECEPIENTS_DIALOG_ID = 1340;
    /**
     * Tags used with showDialog and dismissDialog. onCreateDialog maps each tag to the dialog it
     * builds.
     */
    private static final String EMERGENCY_NUMBER_DIALOG = "com.gartabex.anpdroid.EMERGENCY_NUMBER_DIALOG";
    private static final String LIMIT_RECEPIENTS_DIALOG = "com.gartabex.anpdroid.LIMIT_RECEPIENTS_DIALOG";
    private static final String TPTN_ALLOCATION_DIALOG = "tptn_allocation_dialog";
    private static final String TPTN_ALLOCATION_FAILED_DIALOG = "tptn_allocation_failed_dialog";
    private static final String FRAGMENT_TAG_PURCHASE_ERROR = "com.gartabex.android.fragment.FRAGMENT_TAG_PURCHASE_ERROR";
    /**
     * Id of the dialog shown for purchase error 1013. Its positive button opens the system
     * add-account screen.
     */
    private static final int NO_GOOGLE_ACCOUNT_DIALOG_ID = 8331;
    private static final String TAG_DIALOG_NO_GOOGLE_ACCOUNT = "com.gartabex.android.fragment.TAG_DIALOG_NO_GOOGLE_ACCOUNT";
    /**
     * Tag of the entitlement purchase dialog in the child fragment manager. Results for request
     * code 100 are forwarded to it, and onPurchaseSuccess dismisses it.
     */
    private static final String FRAGMENT_TAG_ENTITLEMENTS = "com.gartabex.android.fragment.FRAGMENT_TAG_SEND_MESSAGE_ERROR";
    /**
     * A null tag marks the send button's plain send mode. The click handler compares the tag with
     * ==, so only the VOICE constant itself selects voice mode.
     */
    private static final String TAG_SEND_BUTTON_NORMAL = null;
    private static final String TAG_SEND_BUTTON_VOICE = "voice";

    /**
     * Request code for FindUserActivity. While that search runs the fragment stops listening to
     * contact updates, and it registers again only on a RESULT_OK result.
     */
    private static final int REQUEST_SEARCH_USER = 1336;
    /**
     * Request code for FindGifsActivity. onClick starts that activity through the hosting
     * activity, and onActivityResult sends the chosen Gfycat at once.
     */
    private static final int REQUEST_SELECT_GIF = 7331;
    /**
     * Tag of the dialog shown when a searched email address has no account behind it.
     */
    private static final String DIALOG_FRIEND_EMAIL_NOT_FOUND = "com.gartabex.android.fragment.DIALOG_FRIEND_EMAIL_NOT_FOUND";

    // address bar
    private MultiLineLinearLayout contactsContainer;
    private LinearLayout horizontalScrollContainer;
    private ScrollView scrollView;
    private ImageButton clearContactSearch;

    private EditText inputMessage;
    private AutoCompleteTextView searchContact;
    // conversation
    private ContactMethod searchedMethod;
    /**
     * Trimmed text of the recipient search field, updated after every edit.
     */
    private String searchQuery;
    /**
     * Chosen recipients, in the order they were added. Each usually has a chip in
     * contactsContainer whose view tag is the method, while the user's own methods are kept here
     * with no chip. Every send path passes this list through fetchContactMethodsFromSDK first.
     */
    private ArrayList<ContactMethod> conversationContactMethods = new ArrayList<ContactMethod>();

    /**
     * Adapter behind the recipient dropdown. refreshComposeContactsList replaces it as contacts
     * load.
     */
    private ComposeContactListAdapter contactListAdapter;
    /**
     * Conversation of the latest send attempt. isThisConversation filters the message callbacks
     * against it, and its member count decides whether a send is handled as a group blast.
     */
    private Conversation conversation = null;
    /**
     * Conversation and message reported as blocked. The blocking dialog callbacks use them to
     * resend or delete the message.
     */
    private Conversation blockedConversation;
    private Message blockedMessage;
    private ImageButton sendButton;
    /**
     * Set when a phone-type or TPTN recipient is added. It switches the message watcher to showing
     * the SMS length counter.
     */
    private boolean isSmsCompose = false;
    private LinearLayout bottomOptionMenuLinearLayout;
    private ImageButton multimediaMenu;
    private ImageButton inputSearchBar;
    /**
     * Maps a replacement contact method to the method the user originally searched for. The chip
     * for the replacement keeps showing the searched address. Saved across recreation.
     */
    private HashMap<ContactMethod, ContactMethod> searchMapping = new HashMap<>();
    private View root;
    /**
     * Pending attachments in send order. Every send passes the whole list, and
     * onSendMessageSuccess removes the head after each success. It is set to null once handed to
     * an immediate send, and is also null before anything is attached.
     */
    private ArrayList<PendingMultiMediaMessage> multiMediaMessages;
    private TextView wordsCounterTextView;

    /**
     * Stays false until onContactsLoaded. Until then, refreshComposeContactsList installs only an
     * empty adapter.
     */
    private boolean isContactsLoaded = false;
    /**
     * Monitor that guards the attachment queue while onSendMessageSuccess consumes it.
     */
    private final Object lock = new Object();
    /**
     * Written by the global-layout listener in setKeyBoardListener and read when the attachment
     * tray opens.
     */
    private boolean isKeyboardVisible;
    private HorizontalScrollView horizontalScrollView;
    /**
     * Makes the groupBlast analytics event fire at most once, although moveToConversationScreen
     * runs once per group recipient.
     */
    private AtomicBoolean groupBeaconBlastSent = new AtomicBoolean(false);
    /**
     * Countdown for group sends, where -1 means no group send is pending. A send to a conversation
     * with n contact methods sets it to n - 1; moveToConversationScreen decrements it and finishes
     * the activity when it reaches -1 again.
     */
    private int multiMediaBlast = -1;
    /**
     * True while this fragment has a non-secure keyguard disabled. onDestroy re-enables the
     * keyguard and clears the flag.
     */
    private boolean wasKeyGuardLocked = false;
    private KeyguardManager keyguardManager;
    private KeyguardManager.KeyguardLock keyguard;
    private ImageView stickerPreviewClose;
    private ImageView stickerPreviewImage;
    private View stickerPreviewView;

    private View loadingAdContainer;
    private View adContainer;
    private MoPubView moPubView;

    // sticker data structures
    private static String COOKIE_HASHMAP_STICKER_PACK_GROUP_ID_KEY = "stickerGroupPackId";
    /**
     * Keys of the sticker metadata map sent with a sticker. onSendMessageSuccess reads both back
     * into the packid and stickerid analytics fields.
     */
    private static String COOKIE_HASHMAP_STICKER_NAME = "stickerName";

    private class SendMediaCookie {
        PendingMultiMediaMessage pendingMultiMediaMessage;

        public SendMediaCookie(PendingMultiMediaMessage pendingMultiMediaMessage) {
            this.pendingMultiMediaMessage = pendingMultiMediaMessage;
        }
    }

    /**
     * Factory for an empty compose screen. An empty arguments Bundle is still set, so getArguments
     * is not null in onCreateView.
     */
    public static ComposeFragment newInstance() {
        ComposeFragment composeFragment = new ComposeFragment();
        Bundle arguments = new Bundle();
        composeFragment.setArguments(arguments);
        return composeFragment;
    }

    /**
     * Factory that preselects a recipient. With a non-null address, the key is a contact lookup
     * key and the address picks one of that contact's methods; with a null address, the key is
     * resolved as a persona JID.
     */
    public static ComposeFragment newInstance(final String lookupKey, final String address) {
        ComposeFragment composeFragment = new ComposeFragment();
        Bundle arguments = new Bundle();
        arguments.putString(CONTACT_METHOD_BUNDLE, lookupKey);
        if (address != null) {
            arguments.putString(CONTACT_METHOD_ADDRESS_BUNDLE, address);
        }

        composeFragment.setArguments(arguments);
        return composeFragment;
    }

    /**
     * Factory that prefills the message field with the given text.
     */
    public static ComposeFragment newInstance(String message) {
        ComposeFragment composeFragment = new ComposeFragment();
        Bundle arguments = new Bundle();
        arguments.putString(MESSAGE_FORWARD_BUNDLE, message);
        composeFragment.setArguments(arguments);
        return composeFragment;
    }

    /**
     * Factory that preselects a recipient. onCreateView adds it with fromSearch set, which also
     * starts a persona lookup for it.
     */
    public static ComposeFragment newInstance(ContactMethod contactMethod) {
        ComposeFragment composeFragment = new ComposeFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable(REAL_CONTACT_METHOD_BUNDLE, contactMethod);
        composeFragment.setArguments(arguments);
        return composeFragment;
    }

    /**
     * Same as the single-method factory, plus text to prefill in the message field.
     */
    public static ComposeFragment newInstance(ContactMethod contactMethod, String text) {
        ComposeFragment composeFragment = new ComposeFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable(REAL_CONTACT_METHOD_BUNDLE, contactMethod);
        arguments.putSerializable(MESSAGE_FORWARD_BUNDLE, text);
        composeFragment.setArguments(arguments);
        return composeFragment;
    }

    @Override
    protected String getScreenName() {
        return ANALYTICS_SCREENNAME;
    }

    /**
     * Unregisters from the message and store services and gives the keyguard back if this fragment
     * disabled it. It also destroys the banner view when one was inflated.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        gartaBexAPI.getMessageService().removeListener(this);
        gartaBexAPI.getStoreService().removeStoreListener(this);
        if (wasKeyGuardLocked) {
            keyguard.reenableKeyguard();
            wasKeyGuardLocked = false;
        }
        Optional.ofNullable(moPubView).ifPresent(MoPubView::destroy);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Asks the contacts service to reload contacts each time the screen resumes.
        gartaBexAPI.getContactsService().getContacts(false);

        // Resets the sticker preview to its placeholder image and hides it, so a sticker chosen
        // earlier is not shown on return.
        stickerPreviewImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_stickers_placeholder));
        stickerPreviewView.setVisibility(View.GONE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Recipients and the search mapping are always saved. The draft and the attachments are
        // skipped when the input view or the attachment list was never created.
        outState.putSerializable(STATE_CONTACTMETHODS, conversationContactMethods);
        outState.putSerializable(STATE_SEARCHMAPPING, searchMapping);
        if (inputMessage != null) {
            outState.putString(STATE_MESSAGE, inputMessage.getText().toString());
        }

        if (multiMediaMessages != null) {
            outState.putSerializable(STATE_MULTIMEDIA, multiMediaMessages);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Without a logged-in user no listeners are registered, and onCreateView returns the bare
        // layout.
        if (isUserMissing()) {
            return;
        }

        gartaBexAPI.getMessageService().addListener(this);
        gartaBexAPI.getStoreService().addStoreListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // State is restored before inflating, so the chip-rebuilding step later in onCreateView
        // sees the saved recipients.
        if (savedInstanceState != null) {
            conversationContactMethods = (ArrayList<ContactMethod>) savedInstanceState.getSerializable(STATE_CONTACTMETHODS);
            searchMapping = (HashMap<ContactMethod, ContactMethod>) savedInstanceState.getSerializable(STATE_SEARCHMAPPING);
        }

        View view = inflater.inflate(R.layout.fragment_compose, container, false);

        // Without a user the layout is returned unwired: none of the views, listeners or arguments
        // below are set up.
        if (isUserMissing()) {
            return view;
        }

        adContainer = view.findViewById(R.id.ad_container);
        moPubView = (MoPubView) view.findViewById(R.id.adview);
        // For ad-free users, setupMoPubView hides the ad area and requests no ad.
        setupMoPubView(moPubView);
        horizontalScrollView = (HorizontalScrollView) view.findViewById(R.id.horizontal_scrollView);
        horizontalScrollContainer = (LinearLayout) view.findViewById(R.id.horizontal_scroll_container);

        // set the contact bar
        sendButton = (ImageButton) view.findViewById(R.id.sendButton);
        // Starts disabled. refreshSendButtonState enables it once there is a valid recipient and
        // something to send.
        sendButton.setEnabled(false);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A VOICE tag opens the attachment tray and the voice-note recorder instead of
                // sending anything.
                if (v.getTag() == TAG_SEND_BUTTON_VOICE) {
                    setAttachmentTrayVisible(true);
                    onVoiceNotesMenuSelected();
                } else {
                    // The resolved list ends with the logged-in user's own JID method, which
                    // fetchContactMethodsFromSDK appends.
                    final List<ContactMethod> contactMethods = fetchContactMethodsFromSDK(conversationContactMethods);
                    // If a TPTN is needed first, the number dialog opens and nothing is sent. The
                    // typed text stays, because it is only cleared further down.
                    if (TptnUtil.checkIfTptnIsNeededContactMethodList(contactMethods, gartaBexAPI)) {
                        showDialog("com.gartabex.android.NEEDS_TPTN_DIALOG");
                        return;
                    }

                    // The message service picks the conversation for this set of methods. A null
                    // result is passed on to the send calls unchanged.
                    conversation = gartaBexAPI.getMessageService().getConversation(contactMethods);
                    String message = inputMessage.getText().toString().trim();
                    inputMessage.setText("");

                    // A group send needs one moveToConversationScreen call per counted recipient
                    // before the activity finishes. Example: four contact methods set
                    // multiMediaBlast to 3.
                    if (conversation != null && conversation.getContactMethods().size() > 2) {
                        multiMediaBlast = conversation.getContactMethods().size() - 1;
                    }
                    // With attachments, the text and the attachments go out in one call and the
                    // screen moves on right away. A text-only send instead waits for
                    // onSendMessageSuccess or a failure callback to navigate.
                    if (multiMediaMessages != null && !multiMediaMessages.isEmpty()) {

                        gartaBexAPI.getMessageService().sendMessage(conversation, multiMediaMessages, message, null);

                        if (conversation != null) {
                            Logger.debug(TAG, "onCreateView – onClick – moveToConversationScreen(" + conversation.getId() + ")");
                        }
                        if (multiMediaBlast >= -1) {
                            moveToConversationScreen(conversation);
                        } else {
                            showProgressDialog(null);
                        }

                    } else {
                        // Text-only send. The navigation is left to the message callbacks,
                        // filtered by isThisConversation.
                        gartaBexAPI.getMessageService().sendMessage(conversation, message);
                    }

                    // group is the number of chosen recipients, counted before the user's own
                    // method is appended.
                    HashMap<String, String> hashMap = new HashMap<>();
                    hashMap.put("screenname", getScreenName());
                    hashMap.put("group", String.valueOf(conversationContactMethods.size()));

                    int jid_count = 0;
                    int ph_count = 0;
                    // Counts recipients by kind and skips the user's own JID method. JID and
                    // HANDLER methods count as usernames and PSTN methods as phones, while other
                    // kinds are in neither count. Example: one JID and one mobile number give
                    // three resolved methods, usernameRecipient 1, phoneRecipient 1 and group 2.
                    for (ContactMethod cm : contactMethods) {
                        Logger.debug(TAG, "Contactmethod " + cm.getContactMethodType());
                        if (cm.equals(gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona().getJidContactMethod())) {
                            continue;
                        }
                        if (cm.getContactMethodType() == ContactMethod.ContactMethodType.JID
                                || cm.getContactMethodType() == ContactMethod.ContactMethodType.HANDLER) {
                            jid_count++;
                        } else if (Util.isPSTNContactMethod(cm)) {
                            ph_count++;
                        }

                    }
                    hashMap.put("phoneRecipient", String.valueOf(ph_count));
                    hashMap.put("usernameRecipient", String.valueOf(jid_count));
                    Logger.debug(TAG, "Hashmap " + hashMap.toString());
                    // Logs chatComposeSendTap on every send tap that gets past the TPTN check,
                    // whether or not the send later succeeds.
                    gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("chatComposeSendTap", hashMap);
                }

            }
        });

        contactsContainer = (MultiLineLinearLayout) view.findViewById(R.id.contactsHolder);
        scrollView = (ScrollView) view.findViewById(R.id.scrollView);

        // set input Message
        inputMessage = (EditText) view.findViewById(R.id.messageInput);
        ((FontableEditText) inputMessage).setOnGifImageSelected(onGifImageSelected);
        // After every edit this refreshes the send button, shows or hides the SMS counter, and
        // turns a message that is only a picture URL into an attachment.
        inputMessage.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                refreshSendButtonState();
                // In SMS mode the configured signature's length is passed too, so the counter
                // accounts for it.
                if (isSmsCompose) {
                    if (gartaBexAPI.getStorage().isMessageSignatureEnabled()) {

                        TextUtil.checkSmsLength(s.toString(), wordsCounterTextView, gartaBexAPI.getStorage().getMessageSignatureText().length());
                    } else {
                        TextUtil.checkSmsLength(s.toString(), wordsCounterTextView);
                    }
                } else if (wordsCounterTextView.getVisibility() == View.VISIBLE) {
                    wordsCounterTextView.setVisibility(View.GONE);
                }

                // The matcher is built inside try, so a failure there only skips the picture-URL
                // check.
                Matcher matcher = null;
                try {
                    matcher = Patterns.WEB_URL.matcher(s.toString());
                } catch (Exception ex) {
                    Logger.error(TAG, ex);
                }
                // Only a match of the whole text counts, and MediaUtil must accept it as a picture
                // URL. Clearing the field then fires this watcher again with empty text, which
                // matches nothing.
                if (matcher != null && matcher.matches() && MediaUtil.isValidUrlPicture(s.toString())) {
                    onPictureSelected(s.toString());
                    inputMessage.setText(null);
                }

            }
        });
        // Clears focus from the message field; the search field requests focus further down.
        inputMessage.clearFocus();

        // set the search bar
        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // The search field lives in a custom action-bar view inflated here and installed on the
        // support action bar below.
        View actionBar = inflater.inflate(R.layout.actionbar_compose, null);
        searchContact = (AutoCompleteTextView) actionBar.findViewById(R.id.searchContact);

        searchContact.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                Logger.debug(TAG, "afterTextChanged!");
                // The trimmed query only drives the clear button here: it shows for non-empty text
                // and hides for empty text.
                searchQuery = s.toString().trim();
                boolean isEmpty = TextUtils.isEmpty(searchQuery);
                clearContactSearch.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
            }
        });

        searchContact.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The field is cleared first, so it ends up empty whether or not the picked method
                // gets added.
                ContactMethod contactMethod = contactListAdapter.getItem(position);
                searchContact.setText(null);
                if (isContactMethodAlreadyAdded(contactMethod)) {
                    return;
                }

                // A persona-only entry is also refused when that persona's JID method is already
                // among the recipients.
                if (contactMethod.getContact() == null && contactMethod.getPersona() != null) {
                    if (isContactMethodAlreadyAdded(contactMethod.getPersona().getJidContactMethod())) {
                        return;
                    }
                }
                // Emergency numbers are never added; the emergency dialog opens instead.
                if (!EmergencyNumber.isEmergencyContact(contactMethod)) {
                    addContactMethodToRecepients(contactMethod, true);
                } else {
                    showDialog(EMERGENCY_NUMBER_DIALOG);
                }

            }
        });

        searchContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any exception from showDropDown is swallowed, and it is logged only in
                // debug-override mode.
                try {
                    searchContact.showDropDown();
                } catch (Exception ex) {
                    if (GeneralUtil.shouldOverrideDebug) {
                        Logger.debug(TAG, "onClick - showDropDown() Exception: " + ex.toString());
                    }
                }
            }
        });

        searchContact.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // When the field loses focus before any recipient is chosen, leftover text becomes
                // a recipient: a valid email becomes an EMAIL method and a valid phone number a
                // PSTN_MOBILE method. Any other text goes to FindUserActivity as a user search.
                if (v.equals(searchContact) && !hasFocus && conversationContactMethods.isEmpty()) {
                    String text = searchContact.getText().toString();
                    if (!TextUtils.isEmpty(text)) {
                        // Validator returns an int, and only 1 counts as a valid email here.
                        if (Validator.isEmailValid(text) == 1) {
                            ContactMethod contactMethod = gartaBexAPI.getContactsService().getAndAddContactMethod(null, text, ContactMethod.ContactMethodType.EMAIL, null, null);
                            if (isContactMethodAlreadyAdded(contactMethod)) {
                                return;
                            }
                            if (!EmergencyNumber.isEmergencyContact(contactMethod)) {
                                addContactMethodToRecepients(contactMethod, true);
                            } else {
                                showDialog(EMERGENCY_NUMBER_DIALOG);
                            }
                        } else {
                            if (PhoneUtils.isValidPhoneNumber(text)) {
                                ContactMethod contactMethod = gartaBexAPI.getContactsService().getAndAddContactMethod(null, text, ContactMethod.ContactMethodType.PSTN_MOBILE, null, null);
                                if (isContactMethodAlreadyAdded(contactMethod)) {
                                    return;
                                }
                                if (!EmergencyNumber.isEmergencyContact(contactMethod)) {
                                    addContactMethodToRecepients(contactMethod, true);
                                } else {
                                    showDialog(EMERGENCY_NUMBER_DIALOG);
                                }
                            } else {
                                Intent intent = new Intent(getActivity(), FindUserActivity.class);
                                intent.putExtra("com.gartabex.android.INTENT_SEARCH_CONSTRAINT", text);
                                startActivityForResult(intent, REQUEST_SEARCH_USER);
                                // Contact updates are ignored while the user search runs; a
                                // RESULT_OK result registers the listener again.
                                gartaBexAPI.getContactsService().unregisterContactsListener(ComposeFragment.this);
                            }
                        }
                    }
                }
            }
        });

        // Anchors the suggestion dropdown to the view with id dropDownAnchor rather than to the
        // field itself.
        searchContact.setDropDownAnchor(R.id.dropDownAnchor);
        searchContact.requestFocus();
        searchContact.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchContact.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The search key hides the keyboard for an empty field; otherwise it starts a user
                // search with the text and clears the field. Returning true marks the action as
                // handled, and other actions return false.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (TextUtils.isEmpty(searchContact.getText())) {
                        UIUtils.setSoftKeyboardVisible(getActivity(), v, false);
                    } else {
                        String contact = searchContact.getText().toString();
                        Intent intent = new Intent(getActivity(), FindUserActivity.class);
                        intent.putExtra("com.gartabex.android.INTENT_SEARCH_CONSTRAINT", contact);
                        startActivityForResult(intent, REQUEST_SEARCH_USER);
                        gartaBexAPI.getContactsService().unregisterContactsListener(ComposeFragment.this);
                        searchContact.setText("");
                    }
                    return true;
                }
                return false;
            }
        });

        clearContactSearch = (ImageButton) actionBar.findViewById(R.id.clearText);
        clearContactSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emptying the field also hides this button through the search watcher.
                searchContact.setText(null);
            }
        });
        ab.setCustomView(actionBar);
        // The custom view only appears in the action bar once custom display is enabled.
        ab.setDisplayShowCustomEnabled(true);

        bottomOptionMenuLinearLayout = (LinearLayout) view.findViewById(R.id.bottom_actions_placeHolder);
        wordsCounterTextView = (TextView) view.findViewById(R.id.word_counter_textView);

        multimediaMenu = (ImageButton) view.findViewById(R.id.attachmentsButton);
        multimediaMenu.setOnClickListener(this);
        // The attachment and GIF buttons start disabled and then follow the recipient check in
        // refreshSendButtonState.
        multimediaMenu.setEnabled(false);

        inputSearchBar = (ImageButton) view.findViewById(R.id.input_bar_button);
        inputSearchBar.setOnClickListener(this);
        // This button opens GIF search and carries the gfycat logo.
        inputSearchBar.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_gfycat_logo));
        inputSearchBar.setEnabled(false);

        stickerPreviewView = view.findViewById(R.id.sticker_preview_holder);
        stickerPreviewClose = (ImageView) view.findViewById(R.id.sticker_preview_close);
        stickerPreviewImage = (ImageView) view.findViewById(R.id.sticker_preview_image);

        stickerPreviewClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the preview resets it to the placeholder, so a stale sticker is not
                // shown the next time.
                stickerPreviewImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_stickers_placeholder));
                stickerPreviewView.setVisibility(View.GONE);
            }
        });

        root = view.findViewById(R.id.root);

        // Chips are rebuilt from the restored recipients once the container has laid out.
        // addContactToAddressBar is called directly because the methods are already in the list.
        if (conversationContactMethods.size() > 0) { // this will happen in case of a screen rotation.
            for (final ContactMethod cm : conversationContactMethods) {

                contactsContainer.post(new Runnable() {
                    @Override
                    public void run() {
                        addContactToAddressBar(cm, false);
                    }
                });

            }
        }


        // A lookup-key argument: without an address it is resolved as a persona JID; with an
        // address it names a device contact.
        if (getArguments() != null && getArguments().containsKey(CONTACT_METHOD_BUNDLE) && getArguments().getString(CONTACT_METHOD_BUNDLE) != null) {
            if (getArguments().getSerializable(CONTACT_METHOD_ADDRESS_BUNDLE) == null) {

                Persona persona = gartaBexAPI.getContactsService().getPersonaByJid(getArguments().getString(CONTACT_METHOD_BUNDLE));
                ContactMethod cm = persona != null ? persona.getJidContactMethod() : null;
                if (cm != null && !conversationContactMethods.contains(cm) && !EmergencyNumber.isEmergencyContact(cm)) {
                    // Passed with fromSearch false, so no persona lookup runs for this recipient.
                    addContactMethodToRecepients(cm, false);
                }

            } else {
                Contact contact = gartaBexAPI.getContactsService().getContactByLookUpKey(getArguments().getString(CONTACT_METHOD_BUNDLE));
                String address = (String) getArguments().getSerializable(CONTACT_METHOD_ADDRESS_BUNDLE);
                ContactMethod cm = null;
                // Matches addresses case-insensitively. The loop does not stop at a match, so when
                // several methods match, the last one is used.
                for (ContactMethod method : contact.getContactMethods()) {
                    if (method.getAddress().equalsIgnoreCase(address)) {
                        cm = method;
                    }
                }

                if (cm != null) {
                    if (!conversationContactMethods.contains(cm) && !EmergencyNumber.isEmergencyContact(cm)) {
                        addContactMethodToRecepients(cm, false);
                    } else {
                        EmergencyNumber.isEmergencyContact(cm);
                    }
                }
            }

        }

        // A non-empty forwarded message prefills the field, and the send button is refreshed
        // because a recipient may already be set.
        if (getArguments() != null && getArguments().containsKey(MESSAGE_FORWARD_BUNDLE) && getArguments().getString(MESSAGE_FORWARD_BUNDLE) != null && !getArguments().getString(MESSAGE_FORWARD_BUNDLE).equalsIgnoreCase("")) {
            inputMessage.setText(getArguments().getString(MESSAGE_FORWARD_BUNDLE));
            refreshSendButtonState();
        }

        if (getArguments() != null && getArguments().containsKey(REAL_CONTACT_METHOD_BUNDLE) && getArguments().getSerializable(REAL_CONTACT_METHOD_BUNDLE) != null) {

            ContactMethod cm = (ContactMethod) getArguments().getSerializable(REAL_CONTACT_METHOD_BUNDLE);
            // A bare JID method with neither contact nor persona is swapped for the known
            // persona's JID method, so the chip can show that persona.
            if (cm.getPersona() == null && cm.getContact() == null && cm.getContactMethodType() == ContactMethod.ContactMethodType.JID) {
                Persona persona = gartaBexAPI.getContactsService().getPersonaByJid(cm.getAddress());
                if (persona != null) {
                    cm = persona.getJidContactMethod();
                }
            }
            if (!conversationContactMethods.contains(cm) && !EmergencyNumber.isEmergencyContact(cm)) {
                // fromSearch true routes this recipient through the persona search in
                // addContactToAddressBar.
                addContactMethodToRecepients(cm, true);
            }
        }
        // Assigned after setupMoPubView has registered the banner listener, which is why that
        // listener null-checks it.
        loadingAdContainer = view.findViewById(R.id.ad_loading_container);
        setKeyBoardListener();

        // With contacts not loaded yet, this installs an empty adapter; the real list arrives
        // through onContactsLoaded.
        refreshComposeContactsList(new ArrayList<>());
        // Contacts load now if the permission is held. Otherwise the request result reaches
        // onPermissionsGranted through EasyPermissions.
        if (EasyPermissions.hasPermissions(getActivity(), PermissionsUtil.CONTACTS_PERMISSIONS)) {
            gartaBexAPI.getContactsService().getContacts(false);
        } else {
            EasyPermissions.requestPermissions(this, null, PERMISSION_CONTACTS_REQUEST, PermissionsUtil.CONTACTS_PERMISSIONS);
        }

        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_MULTIMEDIA) && savedInstanceState.getSerializable(STATE_MULTIMEDIA) != null) {
            // Restored attachments get their previews rebuilt, and the send button is refreshed
            // because they can enable sending.
            multiMediaMessages = (ArrayList<PendingMultiMediaMessage>) savedInstanceState.getSerializable(STATE_MULTIMEDIA);

            Logger.debug(TAG, "multiMediaMessages 1" + multiMediaMessages.size());
            for (final PendingMultiMediaMessage pendingMultiMediaMessage : multiMediaMessages) {
                notifyScrollView(pendingMultiMediaMessage);
            }
            refreshSendButtonState();
        }

        // On the lock screen, a keyguard with no security is disabled through a KeyguardLock and
        // re-enabled in onDestroy. A secure keyguard is only asked to dismiss, and only on API 26
        // and up.
        keyguardManager = (KeyguardManager) getContext().getSystemService(Context.KEYGUARD_SERVICE);
        keyguard = keyguardManager.newKeyguardLock(getActivity().getPackageName());

        if (keyguardManager.isKeyguardLocked()) {
            if (!keyguardManager.isKeyguardSecure()) {
                keyguard.disableKeyguard();
                wasKeyGuardLocked = true;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                keyguardManager.requestDismissKeyguard(getActivity(), null);
            }
        }

        // Shared content is applied before the restored draft, so after recreation the saved draft
        // text replaces any shared text.
        handleShareIntent();

        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_MESSAGE)) {
            inputMessage.setText(savedInstanceState.getString(STATE_MESSAGE));
        }

        return view;
    }

    /**
     * Loads the banner ad unless the user is entitled to no ads; in that case the whole ad
     * container is hidden and no ad is requested. The device location is passed to the ad view
     * when it is known.
     */
    private void setupMoPubView(@NonNull MoPubView moPubView) {
        if (gartaBexAPI != null && gartaBexAPI.getUserService() != null
                && EntitlementUtil.hasAdFree(gartaBexAPI.getUserService().getLoggedInUser())) {
            adContainer.setVisibility(View.GONE);
            return;
        }

        moPubView.setAdUnitId(getString(R.string.mopub_banner_ad_detail_view_id));
        Location location = (Location) gartaBexAPI.getLocation();
        if (location != null) {
            moPubView.setLocation(location);
        }
        moPubView.loadAd();

        moPubView.setBannerAdListener(new MoPubView.BannerAdListener() {
            @Override
            public void onBannerLoaded(MoPubView banner) {
                // A loaded banner hides the loading placeholder, which may still be null at this
                // point.
                Optional.ofNullable(loadingAdContainer).ifPresent(v -> v.setVisibility(View.GONE));
            }

            @Override
            public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
                // A failed load shows the loading placeholder again, unless the user is ad-free.
                showLoadingAdContainer();
            }

            @Override
            public void onBannerClicked(MoPubView banner) {
                // Unused Method
            }

            @Override
            public void onBannerExpanded(MoPubView banner) {
                // Unused method
            }

            @Override
            public void onBannerCollapsed(MoPubView banner) {
                // Unused method
            }
        });
    }

    /**
     * Shows the loading placeholder in place of a failed ad. It hides the whole ad area instead
     * when the API or the user service is missing or the user is ad-free, and does nothing when
     * the placeholder has not been looked up yet.
     */
    private void showLoadingAdContainer() {
        if (loadingAdContainer != null) {
            if (gartaBexAPI == null || gartaBexAPI.getUserService() == null
                    || EntitlementUtil.hasAdFree(gartaBexAPI.getUserService().getLoggedInUser())) {
                adContainer.setVisibility(View.GONE);
                return;
            }
            loadingAdContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onContactsLoaded(List<Contact> contacts) {

        Logger.debug(TAG, "onContactsLoaded()!");
        // The flag is set before the refresh, so the refresh leaves its placeholder branch.
        isContactsLoaded = true;
        refreshComposeContactsList(contacts);

    }

    @Override
    public void onPersonasLoaded(List<Persona> personas) {

        Logger.debug(TAG, "onPersonasLoaded()!");
        // Personas requested by refreshComposeContactsList arrive here and are merged into the
        // current dropdown.
        refreshComposePersonasList(personas);
    }

    @Override
    public void onContactsUpdated(List<Contact> contacts) {

        // After the base class handles the update, the dropdown is rebuilt from the new contacts.
        super.onContactsUpdated(contacts);
        Logger.debug(TAG, "onContactsUpdated()!");
        refreshComposeContactsList(contacts);
    }

    @Override
    public void onSearchFinished(Persona persona, ContactMethod searchedMethod) {

        // Search results are handled only while this fragment is visible to the user.
        if (getUserVisibleHint()) {
            handlePersonaSearch(persona, searchedMethod);
        }
    }

    /**
     * Acts on a persona lookup for a searched recipient. If a persona was found and the searched
     * method is still a recipient, that persona's TPTN or EMAIL method with the same address
     * replaces it, and searchMapping keeps the searched method for display. If an EMAIL search
     * found no persona, an invite dialog opens instead.
     */
    private void handlePersonaSearch(Persona persona, final ContactMethod searchedMethod) {

        Logger.debug(TAG, "handlePersonaSearch() persona: " + persona + " contactMethod " + searchedMethod);

        if (persona != null && conversationContactMethods.contains(searchedMethod)) {
            if (persona.getContactMethods() != null) {
                ContactMethod found = null;
                for (ContactMethod cm : persona.getContactMethods()) {
                    // The first method that qualifies wins. TPTN is checked before EMAIL within
                    // each method, and both must match the searched address exactly.
                    if (cm.getContactMethodType().equals(ContactMethod.ContactMethodType.TPTN) && cm.getAddress().equals(searchedMethod.getAddress())) {
                        found = cm;
                        break;
                    }

                    if (cm.getAddress().equals(searchedMethod.getAddress()) && cm.getContactMethodType().equals(ContactMethod.ContactMethodType.EMAIL)) {
                        found = cm;
                        break;
                    }
                }

                if (found != null) {
                    final ContactMethod foundMethod = found;
                    // The list changes now and the views on a later frame, inside the posted
                    // runnable.
                    conversationContactMethods.remove(searchedMethod);
                    searchMapping.put(found, searchedMethod);
                    contactsContainer.post(new Runnable() {
                        @Override
                        public void run() {
                            removeContactView(searchedMethod, null);
                            addContactMethodToRecepients(foundMethod, false);
                        }
                    });
                }
            }
        } else if (searchedMethod != null && searchedMethod.getContactMethodType().equals(ContactMethod.ContactMethodType.EMAIL) && persona == null) {
            // The invite is offered only while the email is still a recipient. The user's answer
            // comes back through onSendEmailAnswered.
            if (conversationContactMethods.contains(searchedMethod)) {
                SearchResultDialogFragment searchResultDialogFragment = SearchResultDialogFragment.newInstance();
                searchResultDialogFragment.setContactMethod(searchedMethod);
                searchResultDialogFragment.setGartaBexAPI(gartaBexAPI);
                searchResultDialogFragment.show(getChildFragmentManager(), DIALOG_FRIEND_EMAIL_NOT_FOUND);

                // Hides the keyboard so it does not cover the dialog.
                UIUtils.setSoftKeyboardVisible(getActivity(), inputMessage, false);

                HashMap<String, String> hashMap = new HashMap<String, String>();
                hashMap.put("screenname", getScreenName());

                gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("inviteContactTap", hashMap);
            }
        }
    }

    @Override
    public void onContactsMatchCompleted() {

        super.onContactsMatchCompleted();
        // A completed contact match triggers a contacts reload, and the result arrives through the
        // contact callbacks.
        gartaBexAPI.getContactsService().getContacts(false);
    }

    /**
     * Builds the chip for a recipient that the caller has already put into
     * conversationContactMethods. It also adds the user's own methods to the list itself, with no
     * chip. The label and avatar come from the contact, the persona or the bare address; a persona
     * search runs when fromSearch is set, and focus then moves to the message field or back to
     * search.
     */
    public void addContactToAddressBar(final ContactMethod contactMethod, final boolean fromSearch) {

        if (contactMethod == null) {
            return;
        }

        Logger.debug(TAG, "addContactToAddressBar() " + ((ContactMethodImpl) contactMethod).toDebugString());
        // Calls that arrive after the fragment is detached do nothing.
        if (getActivity() == null) {
            return;
        }

        // the user's own contact methods are kept without a view in the address bar
        if (gartaBexAPI.getUserService().isLoggedIn()) {
            // The user's own methods stay in the recipient list without a chip, and a toast shows
            // the contact_your_self_error string.
            if (gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona().getContactMethods().contains(contactMethod)) {
                if (!conversationContactMethods.contains(contactMethod)) {
                    conversationContactMethods.add(contactMethod);
                }
                refreshSendButtonState();
                changeSepratorsVisibility(root);
                Toast.makeText(getActivity(), getString(R.string.contact_your_self_error), Toast.LENGTH_SHORT).show();
                return;
            }
        }


        Drawable characterDrawable = null;

        final View parent = View.inflate(getActivity(), R.layout.conversation_item_contact, null);
        // The tag holds the method, so removal and row scans can find the chip by its method.
        parent.setTag(contactMethod);

        changeContactViewBackground(parent, contactMethod);
        final Spinner spinner = (Spinner) parent.findViewById(R.id.composeContactMethodsSpinner);
        setContactViewClickListener(parent, spinner);

        // Only recipients with a contact or persona get a method picker; a bare address has
        // nothing to choose from.
        if (contactMethod.getContact() != null || contactMethod.getPersona() != null) {
            createContactMethodPicker(parent, contactMethod, spinner);
        }

        if (fromSearch) {
            searchedMethod = contactMethod;
            // A HANDLER method gets no chip. It is dropped from the recipients and passed to
            // FindUserActivity, whose result adds the found user instead.
            if (searchedMethod.getContactMethodType() == ContactMethod.ContactMethodType.HANDLER) {
                if (conversationContactMethods.contains(contactMethod)) {
                    conversationContactMethods.remove(contactMethod);
                }

                Intent intent = new Intent(getActivity(), FindUserActivity.class);
                intent.putExtra("com.gartabex.android.INTENT_SEARCH_CONSTRAINT", searchedMethod.getAddress());
                startActivityForResult(intent, REQUEST_SEARCH_USER);
                gartaBexAPI.getContactsService().unregisterContactsListener(this);
                return;
            }

            // A persona already known for this method is applied right away through
            // handlePersonaSearch.
            Persona persona = gartaBexAPI.getContactsService().searchPersona(contactMethod);
            if (persona != null) {
                handlePersonaSearch(persona, searchedMethod);
            }

        }

        Persona contact;
        // The contact is preferred over the persona. Assigning a Contact to this Persona variable
        // requires Contact to be a subtype of Persona.
        if (contactMethod.getContact() != null) {
            contact = contactMethod.getContact();
        } else {
            contact = contactMethod.getPersona();
        }

        String formattedContactMethodAddress;
        // With neither contact nor persona, the label is the bare address, or the originally
        // searched address when this method replaced one. The avatar is the default profile image.
        if (contact == null) {
            // show the originally searched address when this method replaced it
            ContactMethod mappedMethod = searchMapping.get(contactMethod);
            if (mappedMethod != null) {
                formattedContactMethodAddress = TextUtil.getFormattedContactMethodAddress(mappedMethod, getActivity());
            } else {
                formattedContactMethodAddress = TextUtil.getFormattedContactMethodAddress(contactMethod, getActivity());
            }
            characterDrawable = getResources().getDrawable(R.drawable.ic_default_profile);
        } else {
            formattedContactMethodAddress = TextUtil.getContactDisplayString(contact, getActivity().getString(R.string.unknown_contact));
        }

        String formattedPhoneNumber = "";
        // A label that parses as a phone number is shown formatted.
        if (PhoneUtils.isValidPhoneNumber(formattedContactMethodAddress)) {
            formattedPhoneNumber = PhoneUtils.formatPhoneNumber(formattedContactMethodAddress);
        }

        /// set the contact
        ((TextView) parent.findViewById(R.id.contactName)).setText(!Util.isEmpty(formattedPhoneNumber) ? formattedPhoneNumber : formattedContactMethodAddress);

        ImageView avatarView = ((ImageView) parent.findViewById(R.id.contactAvatarView));

        if (characterDrawable == null) {
            if (contactMethod.getContact() != null) {
                characterDrawable = UIUtils.createCharacterDrawable(contactMethod.getContact(), getActivity(), false);
            } else {
                characterDrawable = UIUtils.createCharacterDrawable(contactMethod.getPersona(), getActivity(), false);
            }
        }

        // Avatar URLs come from the Contact only, with the character or default drawable as
        // placeholder. Both dimensions use the avatar width.
        gartaBexAPI.getImageLoaderService().getAvatar(UIUtils.getAvatarUrls(contactMethod.getContact()), characterDrawable, avatarView, false, (int) getResources().getDimension(R.dimen.conversation_avatar_width), (int) getResources().getDimension(R.dimen.conversation_avatar_width));

        // Adds the chip to the multi-line container, which places it into a row.
        contactsContainer.addViewToRow(parent);

        // The scroll is posted, so it runs after the new row has been laid out.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, scrollView.getHeight());
            }
        });

        parent.findViewById(R.id.clearContact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the method currently picked in the spinner, or the original method when
                // nothing is picked, and removes the chip view with it.
                removeContactView(spinner.getSelectedItem() != null ? (ContactMethod) spinner.getSelectedItem() : contactMethod, parent);
                changeSepratorsVisibility(root);

            }
        });

        inputMessage.requestFocus();

        changeSepratorsVisibility(root);

        // Example: adding the first recipient gives size 1, so the message field gets focus and
        // the keyboard; a second recipient sends focus back to the search field.
        if (conversationContactMethods.size() == 1) {
            inputMessage.requestFocus();
            UIUtils.setSoftKeyboardVisible(getActivity(), inputMessage, true);
        } else {
            searchContact.requestFocus();
            UIUtils.setSoftKeyboardVisible(getActivity(), searchContact, true);
        }

        // Any phone-type or TPTN recipient turns on SMS mode for the message counter.
        if (contactMethod.getContactMethodType() == ContactMethod.ContactMethodType.TPTN
                || contactMethod.getContactMethodType() == ContactMethod.ContactMethodType.PSTN_HOME
                || contactMethod.getContactMethodType() == ContactMethod.ContactMethodType.PSTN_OTHER
                || contactMethod.getContactMethodType() == ContactMethod.ContactMethodType.PSTN_WORK
                || contactMethod.getContactMethodType() == ContactMethod.ContactMethodType.PSTN_MOBILE) {

            isSmsCompose = true;

        }
    }

    /**
     * Shows at most one separator below the address bar. The scroll-view separator appears when
     * the chips are taller than the scroll view, the plain separator when they fit, and neither
     * when there are no recipients. The work is posted so that the heights are measured after
     * layout.
     */
    private void changeSepratorsVisibility(final View view) {
        final View separator = view.findViewById(R.id.contactsSeparator);
        final View scrollViewSeparator = view.findViewById(R.id.scrollViewSeparator);

        scrollView.post(new Runnable() {
            @Override
            public void run() {

                // hide both separators
                separator.setVisibility(View.GONE);
                scrollViewSeparator.setVisibility(View.GONE);

                // Example: a scroll view 200 px high holding chips 260 px high gives canScroll
                // true, so only the scroll-view separator shows.
                boolean canScroll = scrollView.getHeight() < contactsContainer.getHeight();

                if (!conversationContactMethods.isEmpty() && canScroll) {
                    scrollViewSeparator.setVisibility(View.VISIBLE);
                } else if (!conversationContactMethods.isEmpty() && !canScroll) {
                    separator.setVisibility(View.VISIBLE);
                }
            }
        });

    }

    /**
     * TPTN methods and methods that have only a persona get the gartabex background. All others
     * get the theme's background, falling back to the default drawable. The TypedArray is recycled
     * at the end.
     */
    private void changeContactViewBackground(View parent, ContactMethod contactMethod) {
        Logger.debug(TAG, "changeContactViewBackground() " + contactMethod);
        int[] attrs = new int[]{R.attr.conversation_item_background};
        TypedArray ta = getActivity().obtainStyledAttributes(attrs);
        int resDrawable = ta.getResourceId(0, R.drawable.conversation_item_background); // 0 is the index of the attr in the array above
        if (contactMethod.getContactMethodType().equals(ContactMethod.ContactMethodType.TPTN) || (contactMethod.getContact() == null && contactMethod.getPersona() != null)) {
            parent.findViewById(R.id.conversation_item_container).setBackgroundResource(R.drawable.conversation_item_background_gartabex);
        } else {
            parent.findViewById(R.id.conversation_item_container).setBackgroundResource(resDrawable);
        }

        ta.recycle();
    }

    /**
     * Fills the chip's spinner with every method of the recipient's contact, or of its persona
     * when there is no contact, and swaps the recipient when the user picks another method.
     * Spinner positions index the same list that the adapter was given.
     */
    private void createContactMethodPicker(final View parent, final ContactMethod contactMethod, final Spinner spinner) {

        List<ContactMethod> contactMethods = new ArrayList<ContactMethod>();
        boolean fetchContactMethods = false;
        if (contactMethod.getContact() != null) {
            contactMethods = contactMethod.getContact().getContactMethods();
        } else if (contactMethod.getPersona() != null) {
            contactMethods = contactMethod.getPersona().getContactMethods();
        }

        ComposeContactListAdapter adapter = new ComposeContactListAdapter(getActivity(), contactMethods, -1, gartaBexAPI, fetchContactMethods);
        // Tells the adapter whether the contacts service has finished loading.
        adapter.setContactsLoaded(!gartaBexAPI.getContactsService().isContactLoading());

        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // Counts callbacks, so the one fired by the spinner's initial selection can be
            // skipped.
            int selectionCount = 0;
            // The recipient currently standing for this chip. It is updated after each accepted
            // pick.
            ContactMethod oldContactMethod = contactMethod;

            @Override
            public void onItemSelected(final AdapterView<?> adapter, final View view, final int position, long id) {
                Logger.debug(TAG, "onItemSelected(), position: " + position);

                // the first callback comes from the initial selection and is ignored
                ContactMethod realContactMethod = null;
                if (contactMethod.getContact() != null && !contactMethod.getContact().getContactMethods().isEmpty()) {
                    realContactMethod = contactMethod.getContact().getContactMethods().get(position);
                } else if (contactMethod.getPersona() != null && !contactMethod.getPersona().getContactMethods().isEmpty()) {
                    realContactMethod = contactMethod.getPersona().getContactMethods().get(position);
                }

                // Example: the first callback sees selectionCount 0, returns, and leaves the count
                // at 1; later picks get past this check.
                if (selectionCount++ < 1 || realContactMethod == null) {
                    return;
                }

                Logger.debug(TAG, "Selected: " + realContactMethod);

                // Any real pick also selects the row and toggles the chip between avatar and
                // remove button.
                contactsContainer.setRowItemSelection(parent);
                changeAvatarButtonState(parent, false, spinner);

                // don't allow duplicates
                if (!realContactMethod.equals(oldContactMethod) && isContactMethodAlreadyAdded(realContactMethod)) {
                    return;
                }

                // Swaps the old method for the new one. The new method goes to the end of the
                // list, not into the old method's place.
                conversationContactMethods.remove(oldContactMethod);
                conversationContactMethods.add(realContactMethod);

                oldContactMethod = realContactMethod;
                // Retagging keeps removal and row scans in step with the newly picked method.
                parent.setTag(realContactMethod);
                changeContactViewBackground(parent, realContactMethod);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Logger.debug(TAG, "nothingSelected()");
            }
        });
    }

    // Switches a contact view between its avatar and its remove button.
    // When the remove button is shown, the contact method dropdown is opened.
    private void changeAvatarButtonState(View parent, boolean destroy, Spinner spinner) {
        Logger.debug(TAG, "changeAvatarButtonChange(), spinner: " + spinner + ", destroy: " + destroy);
        boolean showContactState = false;
        // Example: with destroy false and the avatar visible, showContactState is true, so the
        // dropdown opens and the clear button replaces the avatar; a second call with the avatar
        // hidden flips it back.
        if (!destroy && parent.findViewById(R.id.contactAvatarView).getVisibility() == View.VISIBLE) {
            showContactState = true;
        } else {
            showContactState = false;
        }
        if (spinner != null && showContactState) {
            Logger.debug(TAG, "start showing dropdown");
            spinner.performClick();
        }
        parent.findViewById(R.id.clearContact).setVisibility(showContactState ? View.VISIBLE : View.GONE);
        parent.findViewById(R.id.contactAvatarView).setVisibility(showContactState ? View.GONE : View.VISIBLE);

    }

    /**
     * Duplicate check against the current recipients. Against an existing TPTN recipient only the
     * addresses are compared; otherwise equals decides. A hit shows a toast and returns true, and
     * an empty list returns false.
     */
    private boolean isContactMethodAlreadyAdded(final ContactMethod contactMethod) {
        for (ContactMethod existingContact : conversationContactMethods) {
            if (existingContact.getContactMethodType().equals(ContactMethod.ContactMethodType.TPTN)) {
                if (existingContact.getAddress().equals(contactMethod.getAddress())) {
                    Toast.makeText(getActivity(), R.string.error_contact_added, Toast.LENGTH_SHORT).show();
                    return true;
                }
            } else if (existingContact.equals(contactMethod)) {
                Toast.makeText(getActivity(), R.string.error_contact_added, Toast.LENGTH_SHORT).show();
                return true;
            }
        }
        return false;
    }

    /**
     * Removes a recipient and its chip. With a view given, the method in the view's tag is removed
     * as well, which covers a chip whose spinner changed its method. Without a view, each row is
     * scanned and the first chip with an equal tag is removed from it.
     */
    private void removeContactView(final ContactMethod contactMethod, final View view) {

        conversationContactMethods.remove(contactMethod);

        if (view != null) {
            contactsContainer.removeViewFromRow(view);
            conversationContactMethods.remove((ContactMethod) view.getTag());
        } else {
            for (int i = 0; i < contactsContainer.getChildCount(); i++) {
                LinearLayout row = (LinearLayout) contactsContainer.getChildAt(i);
                for (int j = 0; j < row.getChildCount(); j++) {
                    ContactMethod cm = (ContactMethod) row.getChildAt(j).getTag();
                    if (cm != null && cm.equals(contactMethod)) {
                        contactsContainer.removeViewFromRow(row.getChildAt(j));
                        break;
                    }
                }
            }
        }

        // Removing a recipient can disable sending, so the button state is recomputed.
        refreshSendButtonState();

    }

    /**
     * Clicking a chip resets every other chip to its avatar, marks this one as selected, and
     * toggles its remove state and dropdown.
     */
    private void setContactViewClickListener(final View contact, final Spinner spinner) {

        // set select contact background
        contact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < contactsContainer.getChildCount(); i++) {
                    LinearLayout layout = (LinearLayout) contactsContainer.getChildAt(i);
                    for (int j = 0; j < layout.getChildCount(); j++) {

                        if (layout.getChildAt(j) != contact) {
                            changeAvatarButtonState(layout.getChildAt(j), true, null);
                        }
                    }
                }
                contactsContainer.setRowItemSelection(contact);
                changeAvatarButtonState(contact, false, spinner);

            }

        });
    }

    /**
     * Enables the attachment and GIF buttons when there is at least one recipient and no EMAIL
     * recipient lacks a persona. The send button also needs non-empty text or an attachment.
     * Example: a single EMAIL recipient without a persona keeps all three disabled, even with text
     * typed.
     */
    private void refreshSendButtonState() {

        boolean isValidSendTypeMethod = !conversationContactMethods.isEmpty();
        for (ContactMethod cm : conversationContactMethods) {
            if (cm != null && cm.getContactMethodType().equals(ContactMethod.ContactMethodType.EMAIL) && cm.getPersona() == null) {
                isValidSendTypeMethod = false;
            }
        }

        multimediaMenu.setEnabled(isValidSendTypeMethod);
        inputSearchBar.setEnabled(isValidSendTypeMethod);
        boolean messageIsReady = !Util.isEmpty(inputMessage.getText().toString()) || (multiMediaMessages != null && !multiMediaMessages.isEmpty());
        if (messageIsReady && isValidSendTypeMethod) {
            // Both branches restore the plain send tag and icon, so only the enabled flag differs.
            sendButton.setTag(TAG_SEND_BUTTON_NORMAL);
            sendButton.setImageResource(R.drawable.send_button);
            sendButton.setEnabled(true);
        } else {
            sendButton.setTag(TAG_SEND_BUTTON_NORMAL);
            sendButton.setImageResource(R.drawable.send_button);
            sendButton.setEnabled(false);
        }

    }

    @Override
    public void onClick(View v) {

        // Handles the attachment and GIF buttons, which use this fragment as their listener; the
        // send button has its own handler.
        if (v.getId() == R.id.attachmentsButton) {
            // show attachment menu
            setAttachmentTrayVisible(!isAttachmentTrayVisible());
        } else if (v.getId() == R.id.input_bar_button) {
            // start gfycat search activity
            Intent intent = new Intent(getActivity(), FindGifsActivity.class);
            // Started through the hosting activity, and an analytics event with screenname gif
            // follows.
            getActivity().startActivityForResult(intent, REQUEST_SELECT_GIF);

            HashMap<String, String> hashMap = new HashMap<String, String>();
            hashMap.put("screenname", "gif");

            gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("sendGifTapped", hashMap);
        }
    }

    /**
     * The tray counts as open only when its fragment exists and the placeholder is visible; either
     * one alone is not enough.
     */
    private boolean isAttachmentTrayVisible() {
        Fragment fragment = getChildFragmentManager().findFragmentByTag(MultiMediaMenuFragment.TAG);
        return fragment != null && bottomOptionMenuLinearLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Same test for the sticker tray, which is added under the tag StickerTrayFragment.
     */
    private boolean isStickerTrayVisible() {
        Fragment fragment = getChildFragmentManager().findFragmentByTag("StickerTrayFragment");
        return fragment != null && bottomOptionMenuLinearLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Acts only when the requested state differs from the current one. Opening puts the attachment
     * menu into the placeholder with a back-stack entry and shows it, 300 ms later if the keyboard
     * was up so the keyboard can close first. Closing hides the placeholder and shows the keyboard
     * again 300 ms later.
     */
    private void setAttachmentTrayVisible(boolean visible) {

        if (visible != isAttachmentTrayVisible()) {// ensure the state change
            if (visible) {
                try {
                    getChildFragmentManager().beginTransaction()
                            .addToBackStack(MultiMediaMenuFragment.TAG)
                            .replace(R.id.bottom_actions_placeHolder, MultiMediaMenuFragment.getInstance(), MultiMediaMenuFragment.TAG)
                            .commit();

                    //close the keyboard
                    if (isKeyboardVisible) {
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

                } catch (Exception ex) {
                    // An exception from the transaction is logged, and the placeholder is not made
                    // visible.
                    Logger.error(TAG, ex);
                }

            } else {
                bottomOptionMenuLinearLayout.setVisibility(View.GONE);
                bottomOptionMenuLinearLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        UIUtils.setSoftKeyboardVisible(getActivity().getApplicationContext(), inputMessage, true);
                    }
                }, 300);

            }
        }
    }

    /**
     * Infers the keyboard state from layout. When the fragment view is under 60% of the root
     * view's height, the keyboard counts as visible and an open bottom tray is hidden. Example: a
     * root of 2000 px and a view of 1100 px give 0.55, so isKeyboardVisible becomes true.
     */
    private void setKeyBoardListener() {
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Layout passes that arrive after the fragment's view is gone are skipped.
                if (getView() != null) {
                    final double availableHeight = getView().getHeight();
                    final double rootViewHeight = getView().getRootView().getHeight();
                    final double calculatedRatio = availableHeight / rootViewHeight;
                    boolean isKeyboardHidden = calculatedRatio < 0.6;

                    if (isKeyboardHidden) {
                        isKeyboardVisible = true;
                        if (bottomOptionMenuLinearLayout.getVisibility() == View.VISIBLE) {
                            // Hiding is posted, so it happens after the current layout pass.
                            bottomOptionMenuLinearLayout.post(new Runnable() {
                                @Override
                                public void run() {
                                    bottomOptionMenuLinearLayout.setVisibility(View.GONE);
                                }
                            });
                        }
                    } else {
                        isKeyboardVisible = false;
                    }
                }
            }
        });
    }

    /**
     * Handle share attachments.
     */
    private void handleShareIntent() {
        // Reads the hosting activity's intent. Shared plain text becomes the draft, and the last
        // http or www URL in it is fetched to look for an og:image picture to attach. One shared
        // image or several shared images become pending attachments with previews.
        Intent intent = getActivity().getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        Logger.debug(TAG, "intent " + intent);
        Logger.debug(TAG, "extras " + intent.getExtras());

        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {

                String link = intent.getStringExtra(Intent.EXTRA_TEXT);
                Matcher matcher = null;

                if (link != null) {

                    // The whole shared text becomes the draft, before any URL is looked for.
                    inputMessage.setText(link);

                    try {

                        matcher = Patterns.WEB_URL.matcher(link);

                    } catch (Exception ex) {
                        Logger.error(TAG, ex);
                    }
                }

                String uri = "";
                if (matcher != null) {
                    while (matcher.find()) {
                        Logger.debug(TAG, "find group " + matcher.group());
                        if (matcher.group().startsWith("http") || matcher.group().startsWith("www")) {
                            uri = matcher.group().startsWith("www") ? "http://" + matcher.group() : matcher.group();
                        }
                    }
                }

                // Download address to find picture.
                if (!TextUtils.isEmpty(uri)) {

                    Logger.debug(TAG, "uri " + uri);
                    // The page is fetched asynchronously by OkHttp. A failure is ignored and the
                    // draft text stays as it is.
                    OkHttpClient client = new OkHttpClient();
                    Request request = new Request.Builder().url(uri).build();
                    client.newCall(request).enqueue(new Callback() {

                        @Override
                        public void onFailure(Call call, IOException e) {

                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {

                            // A response that is not 200 or has no body is closed and dropped.
                            if (response == null || response.code() != 200 || response.body() == null) {
                                if (response != null) {
                                    response.close();
                                }
                                return;
                            }

                            String html = null;
                            try {
                                html = response.body().string();
                            } catch (IOException e) {
                                Logger.error(TAG, e);
                            }

                            if (!TextUtils.isEmpty(html)) {
                                Elements links = null;

                                try {
                                    // A parse failure leaves links null, so no picture is
                                    // attached.
                                    links = Jsoup.parse(html).getElementsByTag("meta");
                                } catch (Exception e) {

                                    if (GeneralUtil.shouldOverrideDebug) {
                                        Logger.debug(TAG, e.toString());
                                    }
                                }
                                if (links != null) {
                                    for (Element e : links) {
                                        // Only the first meta tag whose property is og:image is
                                        // used; the loop breaks after it.
                                        if (e.hasAttr("property") && e.attr("property").equalsIgnoreCase("og:image")) {

                                            final String pictureUri = e.attr("content");
                                            if (getActivity() != null) {
                                                // onPictureSelected touches views, so it runs on the
                                                // UI thread, and only when the content attribute is
                                                // a full URL match. It is skipped once the fragment
                                                // is detached.
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {

                                                            Matcher m = Patterns.WEB_URL.matcher(pictureUri);
                                                            if (m != null && m.matches()) {
                                                                onPictureSelected(pictureUri);
                                                            }


                                                        } catch (Exception ex) {
                                                            Logger.error(TAG, ex);
                                                        }
                                                    }
                                                });

                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    });
                }
            } else if (type.startsWith("image/")) {


                String text = intent.getStringExtra(Intent.EXTRA_TEXT);
                // A shared image's accompanying text becomes the draft, and it may be null.
                inputMessage.setText(text);

                Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (imageUri != null) {
                    // clear the stream extra once it has been read
                    intent.putExtra(Intent.EXTRA_STREAM, (Parcelable[]) null);

                    // An unknown MIME type falls back to image/jpeg.
                    String mimeType = MediaUtil.getMimeType(getActivity(), imageUri.toString(), "image/jpeg");
                    final PendingMultiMediaMessage pendingMultiMediaMessage = new PendingMultiMediaMessage(imageUri.toString(), ImageLoaderService.MultiMediaAssetType.Message, mimeType);
                    if (multiMediaMessages == null) {
                        multiMediaMessages = new ArrayList<>();
                    }
                    // An equal pending message is not added twice.
                    if (!multiMediaMessages.contains(pendingMultiMediaMessage)) {
                        multiMediaMessages.add(pendingMultiMediaMessage);
                        Logger.debug(TAG, "multiMediaMessages 2" + multiMediaMessages.size());
                    }

                    // The preview is posted to the main looper, so it is added after the current
                    // pass through onCreateView returns.
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            notifyScrollView(pendingMultiMediaMessage);
                        }
                    });
                }
            }

        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (imageUris != null) {
                    if (multiMediaMessages == null) {
                        multiMediaMessages = new ArrayList<>();
                    }

                    // Collects only the newly added entries, so the posted runnable previews each
                    // of them once and skips duplicates that were already queued.
                    final ArrayList<PendingMultiMediaMessage> addedMessages = new ArrayList<>();
                    for (Uri uri : imageUris) {
                        String mimeType = MediaUtil.getMimeType(getActivity(), uri.toString(), "image/jpeg");
                        final PendingMultiMediaMessage pendingMultiMediaMessage = new PendingMultiMediaMessage(uri.toString(), ImageLoaderService.MultiMediaAssetType.Message, mimeType);
                        if (!multiMediaMessages.contains(pendingMultiMediaMessage)) {
                            multiMediaMessages.add(pendingMultiMediaMessage);
                            addedMessages.add(pendingMultiMediaMessage);
                            Logger.debug(TAG, "multiMediaMessages 3" + multiMediaMessages.size());
                        }
                    }

                    // The posted runnable draws a preview for every entry newly added above when
                    // it runs.
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Draws a preview for each entry that was newly added above.
                            for (PendingMultiMediaMessage pendingMultiMediaMessage : addedMessages) {
                                notifyScrollView(pendingMultiMediaMessage);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Adds a recipient and its chip while the count is below the maximum from the Firebase config
     * service; at the limit the limit dialog opens instead. Example: with a maximum of 10 and ten
     * recipients already chosen, an eleventh is refused.
     */
    void addContactMethodToRecepients(ContactMethod contactMethod, boolean fromSearch) {

        if (conversationContactMethods.size() < gartaBexAPI.getFirebaseConfigService().getMaxConvoRecepients()) {
            conversationContactMethods.add(contactMethod);
            addContactToAddressBar(contactMethod, fromSearch);
            refreshSendButtonState();
            changeSepratorsVisibility(root);
        } else {
            showDialog(LIMIT_RECEPIENTS_DIALOG);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 100 is forwarded unchanged to the entitlement dialog fragment, with a
        // progress dialog, but only if that fragment exists.
        if (100 == requestCode) {
            Fragment fragment = getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_ENTITLEMENTS);
            if (fragment != null) {
                showProgressDialog(getString(R.string.message_processing_purchase));
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        } else if (REQUEST_SEARCH_USER == requestCode) {

            // Only RESULT_OK registers the contacts listener again that was removed when the
            // search started.
            if (resultCode == Activity.RESULT_OK) {
                String contactMethodAddress = null;
                if (data != null) {
                    contactMethodAddress = data.getStringExtra(CONTACT_METHOD_ADDRESS_BUNDLE);
                }

                ContactMethod contactMethod = null;
                if (contactMethodAddress != null) {
                    // The returned address is resolved as a JID and added unless it is already a
                    // recipient.
                    contactMethod = gartaBexAPI.getContactsService().getContactMethodByJid(contactMethodAddress);
                }
                if (contactMethod != null) {
                    if (!conversationContactMethods.contains(contactMethod)) {
                        addContactMethodToRecepients(contactMethod, false);
                    }
                }

                refreshSendButtonState();
                gartaBexAPI.getContactsService().registerContactsListener(this);
            }
        } else if (requestCode == REQUEST_SELECT_GIF) {
            if (data != null) {
                Gfycat gfycat = data.getParcelableExtra("gfycat");
                if (gfycat != null) {
                    // Sent at once, using the rendition that MediaUtil selects from the Gfycat.
                    onGifSelected(MediaUtil.selectBestGfycat(gfycat).toString());
                }
            }
        } else {
            // Any other request code goes to the attachment menu fragment, when it exists.
            MultiMediaMenuFragment fragmented = (MultiMediaMenuFragment) getChildFragmentManager().findFragmentByTag(MultiMediaMenuFragment.TAG);
            if (fragmented != null) {
                fragmented.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Before contacts load, installs an empty adapter and reopens the dropdown on the next frame
     * if it was open. Once they are loaded, it rebuilds the adapter from the given contacts only
     * while the search field is empty and the current adapter has entries. It then requests
     * personas, which come back through onPersonasLoaded.
     */
    private void refreshComposeContactsList(List<Contact> contacts) {
        // Skipped when the fragment is detached, its activity is finishing, or the search field
        // was never set up.
        if (getActivity() == null || getActivity().isFinishing() || searchContact == null) {
            return;
        }
        if (!isContactsLoaded) {
            Logger.debug(TAG, "refreshComposeContactsList() skipped contacts not loaded");
            List<Contact> list = new ArrayList<Contact>();
            contactListAdapter = new ComposeContactListAdapter(getActivity(), list, gartaBexAPI);
            searchContact.setAdapter(contactListAdapter);
            contactListAdapter.setContactsLoaded(!gartaBexAPI.getContactsService().isContactLoading());
            final boolean shouldBeShowing = searchContact.isPopupShowing();
            searchContact.post(new Runnable() {
                @Override
                public void run() {
                    if (shouldBeShowing) {
                        searchContact.showDropDown();
                    }
                }
            });
        } else if (TextUtils.isEmpty(searchContact.getText()) && contactListAdapter != null && contactListAdapter.getCount() != 0) {
            contactListAdapter = new ComposeContactListAdapter(getActivity(), contacts, gartaBexAPI);
            contactListAdapter.setContactsLoaded(!gartaBexAPI.getContactsService().isContactLoading());
            searchContact.setAdapter(contactListAdapter);
            if (searchContact.isPopupShowing()) {
                searchContact.showDropDown();
            }
            // The requested personas arrive later through onPersonasLoaded.
            gartaBexAPI.getContactsService().getPersonas();
        }
    }

    /**
     * Adds persona methods to the current dropdown under the same conditions that the contact
     * refresh uses for rebuilding.
     */
    private void refreshComposePersonasList(List<Persona> personas) {
        if (getActivity() == null) {
            return;
        } else if (isContactsLoaded && TextUtils.isEmpty(searchContact.getText()) && contactListAdapter != null && contactListAdapter.getCount() != 0) {
            contactListAdapter.populatePersonaMethods(personas);
            contactListAdapter.notifyDataSetChanged();
            if (searchContact.isPopupShowing()) {
                searchContact.showDropDown();
            }
        }
    }

    /**
     * Re-resolves each recipient through the contacts service by its contact lookup key and
     * persona JID. A TPTN or EMAIL recipient with a known persona becomes that persona's JID
     * method; any other recipient is fetched again by address and type, owned by the contact if
     * one is found and otherwise by the persona. The user's own JID method is appended last, so n
     * recipients give n + 1 methods.
     */
    private List<ContactMethod> fetchContactMethodsFromSDK(List<ContactMethod> contactMethods) {

        List<ContactMethod> updatedContactMethods = new ArrayList<>();
        for (ContactMethod contactMethod : contactMethods) {
            Contact contact = gartaBexAPI.getContactsService().getContactByLookUpKey(contactMethod.getContact() != null ? contactMethod.getContact().getContactLookupKey() : null);
            Persona persona = gartaBexAPI.getContactsService().getPersonaByJid(contactMethod.getPersona() != null ? JidUtil.getJid(contactMethod.getPersona().getJidContactMethod()) : null);

            if (contactMethod.getContactMethodType().equals(ContactMethod.ContactMethodType.TPTN) && persona != null) {
                updatedContactMethods.add(gartaBexAPI.getContactsService().getAndAddContactMethod(persona, persona.getJidContactMethod().getAddress(), persona.getJidContactMethod().getContactMethodType(), persona, contact));
            } else if (contactMethod.getContactMethodType().equals(ContactMethod.ContactMethodType.EMAIL) && persona != null) {
                updatedContactMethods.add(gartaBexAPI.getContactsService().getAndAddContactMethod(persona, persona.getJidContactMethod().getAddress(), persona.getJidContactMethod().getContactMethodType(), persona, contact));
            } else {
                updatedContactMethods.add(gartaBexAPI.getContactsService().getAndAddContactMethod((contact != null ? contact : persona), contactMethod.getAddress(), contactMethod.getContactMethodType(), persona, contact));
            }
        }

        // add current user persona to the end
        updatedContactMethods.add(gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona().getJidContactMethod());

        return updatedContactMethods;
    }

    // persona  = searched persona , contactMethod = contactMethod which was searched for.
    public void onGartaBexMessageSelected(Persona persona, ContactMethod contact) {
        if (!isContactMethodAlreadyAdded(persona.getJidContactMethod())) {
            removeContactView(contact, null);
            conversationContactMethods.add(persona.getJidContactMethod());
            searchMapping.put(persona.getJidContactMethod(), contact);
            addContactToAddressBar(persona.getJidContactMethod(), false);
        }
        refreshSendButtonState();
    }

    /**
     * Removes the searched email recipient in both cases. On yes, an invite is sent unless a TPTN
     * is needed first. The sender name is the display name, or the first and last names when the
     * display name is empty.
     */
    public void onSendEmailAnswered(ContactMethod contactMethod, boolean sendEmail) {
        removeContactView(contactMethod, null);
        changeSepratorsVisibility(root);
        if (sendEmail) {
            // check if tptn is needed
            if (TptnUtil.checkIfTptnIsNeeded(contactMethod, gartaBexAPI)) {
                showDialog("com.gartabex.android.NEEDS_TPTN_DIALOG");
                return;
            }

            String name = ((GartaBexApplication) getActivity().getApplicationContext()).getGartaBexAPI().getUserService().getLoggedInUser().getCurrentPersona().getDisplayName();

            if (TextUtils.isEmpty(name)) {
                name = ((GartaBexApplication) getActivity().getApplicationContext()).getGartaBexAPI().getUserService().getLoggedInUser().getCurrentPersona().getFirstName()
                        + " " +
                        ((GartaBexApplication) getActivity().getApplicationContext()).getGartaBexAPI().getUserService().getLoggedInUser().getCurrentPersona().getLastName();
            }

            // The invite text is built from the sender name, the app name and an empty third
            // argument.
            String message_string = String.format(getResources().getString(R.string.default_invite_message), name, GeneralUtil.getAppName(getActivity()), "");

            gartaBexAPI.getInviteService().inviteContactMethod(contactMethod, message_string, gartaBexAPI.getUserService().getLoggedInUser(), "Chat", "Chat");

        }
    }

    @Override
    public void onMessageUpdated(Conversation conversation, com.gartabex.data.Message message) {
        // An update to status 2 on this conversation is handled like a send success, with no
        // metadata.
        if (isThisConversation(conversation) && message != null && message.getMessageStatus() == 2) {
            onSendMessageSuccess(conversation, message, null);
        }
    }

    @Override
    public void onMembersAdded(Conversation conversation) {

    }

    @Override
    public void onMembersRemoved(Conversation conversation) {

    }

    @Override
    public void onPersonaHasLeftConversation(Conversation conversation, Persona persona) {

    }

    @Override
    public void onConversationAdded(Conversation conversation) {

    }

    @Override
    public void onConversationOpened(Conversation conversation) {

    }

    @Override
    public void onConversationTopicChanged(Conversation conversation, String topic) {

    }

    @Override
    public void onConversationTypeChanged(Conversation conversation, int type) {

    }

    @Override
    public void onConversationsListUpdated() {

    }

    /**
     * Matches a callback's conversation against the current one. When the current conversation has
     * more than two methods, every method of the other must be among them; otherwise both ids must
     * be equal and non-null. Returns false when either conversation is null.
     */
    private boolean isThisConversation(Conversation conv) {
        if (conversation != null && conv != null) {
            if (this.conversation.getContactMethods() != null && this.conversation.getContactMethods().size() > 2) {
                // group conversation: compare members
                List<ContactMethod> methods = conv.getContactMethods();
                // Example: current {A, B, user} and callback {A, user} give true, while an empty
                // callback list gives false.
                return methods != null && methods.size() > 0 && this.conversation.getContactMethods().containsAll(methods);
            } else {
                return this.conversation.getId() != null && this.conversation.getId().equals(conv.getId());
            }
        }

        return false;
    }


    @Override
    public void onConversationsDeletedResult(List<String> deletedConversations, List<String> undeletedConversations) {

    }

    @Override
    public void onConversationUpdated(Conversation conversation) {

    }

    @Override
    public void onTypingChanged(Conversation conversation, ContactMethod contactMethod,
                                boolean isTyping) {

    }

    @Override
    public void onMessageReceived(Conversation conversation, com.gartabex.data.Message message) {

    }

    @Override
    public void onMessagesFetched(Conversation conversation, List<Message> messages, int count) {

    }

    /**
     * Counts the success, advances the attachment queue and navigates, then logs chatPost
     * analytics while the fragment is visible. Example: with two queued attachments the first
     * success leaves one; the second empties the queue, and then the queued text goes out or the
     * screen moves on.
     */
    @Override
    public void onSendMessageSuccess(Conversation conversation, final Message message, HashMap<String, String> metaData) {
        Logger.debug(TAG, "onSendMessageSuccess()");

        if (!isThisConversation(conversation)) {
            return;
        }
        // increase internal sent message count
        gartaBexAPI.getStorage().increaseSuccessfulMessage();
        synchronized (lock) {
            if (multiMediaMessages != null) {

                if (!multiMediaMessages.isEmpty()) { // remove the current message that send
                    // Removes one head element per success while holding the lock.
                    multiMediaMessages.remove(0);
                }

                if (multiMediaMessages.isEmpty()) {
                    // the typed text goes after all attachments
                    if (!TextUtils.isEmpty(inputMessage.getText().toString().trim())) {
                        // The text's own success callback then finds an empty queue and empty
                        // text, and moves on.
                        gartaBexAPI.getMessageService().sendMessage(conversation, inputMessage.getText().toString().trim());
                        inputMessage.setText("");
                    } else {

                        if (conversation != null) {
                            Logger.debug(TAG, "onSendMessageSuccess \u2013\u00a0multimedia – moveToConversationScreen(" + conversation.getId() + ")");
                        }
                        moveToConversationScreen(conversation);
                    }

                }

            } else {
                if (conversation != null) {
                    Logger.debug(TAG, "onSendMessageSuccess – non-multimedia – moveToConversationScreen(" + conversation.getId() + ")");
                }
                // Without an attachment queue, each success moves on directly.
                moveToConversationScreen(conversation);
            }
        }

        // analytics
        if (getUserVisibleHint()) {
            // The values mix strings and numbers, hence the Object map and buildLogEventObjects.
            HashMap<String, Object> hashMap = new HashMap<>();
            hashMap.put("screenname", getScreenName());
            hashMap.put("paidamount", 0.00f);
            if (conversation != null) {
                if (conversation.getId() != null) {
                    hashMap.put("threadid", conversation.getId());
                }
                if (conversation.getContactMethods() != null) {
                    gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona();
                    for (ContactMethod cm : conversation.getContactMethods()) {

                        if (cm.getContactMethodType() != null) {
                            // For JID methods the last address that is not the user's own is kept
                            // as recipient; for phone and TPTN methods the last address is kept as
                            // recipienttn.
                            switch (cm.getContactMethodType()) {
                                case JID:
                                    if (!cm.getAddress().equalsIgnoreCase(gartaBexAPI.getUserService().getLoggedInUser()
                                            .getCurrentPersona().getJidContactMethod().getAddress())) {
                                        // Do not add address of user's to hashMap
                                        hashMap.put("recipient", cm.getAddress());
                                    }
                                    break;
                                case PSTN_HOME:
                                case PSTN_MOBILE:
                                case PSTN_OTHER:
                                case PSTN_WORK:
                                case TPTN:
                                    Optional.ofNullable(cm.getAddress()).ifPresent(s -> hashMap.put("recipienttn", s));
                                    break;
                                default:
                                    break;
                            }
                        }

                        // persona
                        if (cm.getPersona() != null && cm.getPersona().getId() != null && gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona() != null &&
                                gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona().getId() != null) {
                            // The user's own persona id goes into personaid and any other into
                            // recipientpersona; the last one seen wins.
                            if (gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona().getId().equalsIgnoreCase(cm.getPersona().getId())) {
                                hashMap.put("personaid", cm.getPersona().getId());
                            } else {
                                hashMap.put("recipientpersona", cm.getPersona().getId());
                            }
                        }
                    }
                }

                if (message != null) {
                    if (message.getContent() != null) {
                        if (message.getId() != null) {
                            hashMap.put("messageid", message.getId());
                        }
                        // The text length is logged only when it is not zero.
                        if (message.getContent().getText().length() > 0) {
                            hashMap.put("messagelength", message.getContent().getText().length());
                        }
                    }
                    if (message instanceof MultiMediaMessage) {
                        MultiMediaMessage multiMediaMessage = ((MultiMediaMessage) message);
                        if (multiMediaMessage.getMimeType() != null) {
                            // A PNG is logged as a sticker, a cutout or a plain image depending on
                            // its asset type; the sticker pack and name come from the send
                            // metadata.
                            if (multiMediaMessage.getMimeType().equalsIgnoreCase("image/png")) {
                                if (multiMediaMessage.getAssetType() != null &&
                                        (multiMediaMessage.getAssetType().equalsIgnoreCase(ImageLoaderService.MultiMediaAssetType.StickersLol.toString()) ||
                                                multiMediaMessage.getAssetType().equalsIgnoreCase(ImageLoaderService.MultiMediaAssetType.Stickers.toString()))) {
                                    if (multiMediaMessage.getAssetType().equalsIgnoreCase(ImageLoaderService.MultiMediaAssetType.StickersLol.toString())) {
                                        hashMap.put("messagetype", "sticker");
                                        if (metaData != null && metaData.size() > 0) {
                                            if (metaData.containsKey(COOKIE_HASHMAP_STICKER_PACK_GROUP_ID_KEY) &&
                                                    metaData.containsKey(COOKIE_HASHMAP_STICKER_NAME)) {
                                                hashMap.put("packid", metaData.get(COOKIE_HASHMAP_STICKER_PACK_GROUP_ID_KEY));
                                                hashMap.put("stickerid", metaData.get(COOKIE_HASHMAP_STICKER_NAME));
                                            }
                                        }
                                    } else if (multiMediaMessage.getAssetType().equalsIgnoreCase(ImageLoaderService.MultiMediaAssetType.Stickers.toString())) {
                                        hashMap.put("messagetype", "cutout");
                                    }
                                } else {
                                    hashMap.put("messagetype", "image");
                                }

                            } else if (multiMediaMessage.getMimeType().equalsIgnoreCase("image/jpeg") ||
                                    multiMediaMessage.getMimeType().equalsIgnoreCase("image/png")) {
                                hashMap.put("messagetype", "image");
                            } else if (multiMediaMessage.getMimeType().equalsIgnoreCase("image/gif")) {
                                hashMap.put("messagetype", "gif");
                            } else if (multiMediaMessage.getMimeType().equalsIgnoreCase("audio/mp4")) {
                                hashMap.put("messagetype", "voicenote");
                            }
                        }
                    } else {
                        // Non-multimedia messages are logged as inmoji or text, as
                        // ConversationUtils decides.
                        Logger.debug("", "*****ComposeFragment, This is non-multimedia message");
                        if (ConversationUtils.checkInEmoji(message)) {
                            hashMap.put("messagetype", "inmoji");
                        } else {
                            hashMap.put("messagetype", "text");
                        }
                    }
                }
                Logger.debug("ChatPostGetAddress", "ComposeFragment chatposthashmap:" + hashMap);
                gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEventObjects("chatPost", hashMap);
            }
        }
    }

    /**
     * Reacts by error code, then logs chatSendErr with a description. Code 1000 loads products
     * behind a progress dialog that the product callbacks dismiss; 1001 stays on screen for a
     * group blast and moves on otherwise; any other code moves to the conversation.
     */
    @Override
    public void onSendMessageFailed(Conversation conversation, com.gartabex.data.Message message, int errorCode) {

        Logger.debug(TAG, "onSendMessageFailed " + errorCode);

        if (!isThisConversation(conversation)) {
            return;
        }

        String errorCodeDescription;
        switch (errorCode) {

            case 1000:

                errorCodeDescription = "Missing Entitlements";
                showProgressDialog(getString(R.string.message_loading_products));
                // The products requested here come back through onProductsLoaded or
                // onProductsLoadingFailed, which dismiss the progress dialog.
                gartaBexAPI.getStoreService().getProducts("ANDROID", Util.getCountryCode(gartaBexAPI), Util.getLanguage(gartaBexAPI.getUserService()), GeneralUtil.getAppVersion(getActivity()), 101, GeneralUtil.getAppNetworkId(getActivity()));

                break;
            case 1001:

                errorCodeDescription = "TPTN Allocation Failed";
                if (conversation != null) {
                    Logger.debug(TAG, "onSendMessageFailed – TPTN Allocation Failure – moveToConversationScreen(" + conversation.getId() + ")");
                }

                if (isGroupBlast()) {
                    Logger.debug(TAG, "Group Blast");
                } else {
                    moveToConversationScreen(conversation);
                }
                break;
            default:

                errorCodeDescription = "XMPP Disconnected";
                if (conversation != null) {
                    Logger.debug(TAG, "onSendMessageFailed – default – moveToConversationScreen(" + conversation.getId() + ")");
                }
                moveToConversationScreen(conversation);

                break;
        }


        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("error", errorCodeDescription);
        hashMap.put("errorcode", Integer.toString(errorCode));
        hashMap.put("screenname", getScreenName());
        gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent(
                "chatSendErr", hashMap);
    }

    @Override
    public void onSendGroupMessageNptnAllocationPolicyViolation(Conversation conversation, String text, Conversation previousConversation, String topic, String mediaPath, List<String> addresses, int errorCode, String reason) {

    }

    @Override
    public void onSendMessagePolicyViolation(Conversation conversation, com.gartabex.data.Message message, int errorCode, String reason, String entitlementMissingCode) {


        if (!isThisConversation(conversation)) {
            return;
        }

        // Code 10 keeps the user on this screen; any other violation moves to the conversation.
        if (errorCode != 10) {
            if (conversation != null) {
                Logger.debug(TAG, "onSendMessagePolicyViolation – moveToConversationScreen(" + conversation.getId() + ")");
            }
            moveToConversationScreen(conversation);
        }

    }

    @Override
    public void onSendGroupMessagePolicyViolation(Conversation conversation, com.gartabex.data.Message message, int errorCode, List<String> addresses, String entitlementMissingNumbers) {

    }


    @Override
    public void onTptnSuccessfullyAllocated() {
        // The allocation dialog shows the user's newly assigned TPTN, formatted as a phone number.
        showDialog(TPTN_ALLOCATION_DIALOG);
    }

    @Override
    public void onTptnFailed(int errorCode) {
        showDialog(TPTN_ALLOCATION_FAILED_DIALOG);
    }

    @Override
    public void onNeedsTptn() {
        showDialog("com.gartabex.android.NEEDS_TPTN_DIALOG");
    }

    @Override
    public void onUserMessageBlocked(Conversation conversation, Message message) {
        Logger.debug(TAG, "onUserMessageBlocked");
        // Stores the blocked message for the answers to the blocking dialog. The group or solo
        // confirmation is chosen by the size of the current conversation.
        this.blockedMessage = message;
        this.blockedConversation = conversation;
        if (isGroupBlast()) {
            showBlockingDialog(TAG_DIALOG_UNBLOCKING_CONFIRMATION_COMPOSE_GROUP);
        } else {
            showBlockingDialog(TAG_DIALOG_UNBLOCKING_CONFIRMATION_COMPOSE_SOLO);
        }

    }

    /**
     * Either counts down a group send or opens the conversation, and finishes the activity when
     * the countdown is at -1. For a group, each call decrements multiMediaBlast and logs
     * groupBlast once; for a single conversation it stops listening, opens ConversationActivity
     * with the id and finishes. Example: multiMediaBlast 3 reaches -1 on the fourth call.
     */
    private void moveToConversationScreen(Conversation conversation) {
        Logger.debug(TAG, "moveToConversationScreen");
        if (getActivity() == null) {
            return;
        }

        FragmentActivity fragmentActivity = getActivity();
        Logger.debug(TAG, "fragmentActivity " + (fragmentActivity.getCallingActivity() != null));
        // A caller waiting for a result receives RESULT_OK.
        if (fragmentActivity.getCallingActivity() != null) {
            fragmentActivity.setResult(Activity.RESULT_OK);
        }

        if (this.conversation != null && this.conversation.getContactMethods().size() > 2 && fragmentActivity != null) {
            multiMediaBlast--;
            Logger.debug(TAG, "moveToConversationScreen multiMediaBlast " + multiMediaBlast);
            if (groupBeaconBlastSent.compareAndSet(false, true)) {
                Logger.debug(TAG, "group blast " + this.conversation.getContactMethods().size());
                HashMap<String, String> hashMap = new HashMap<String, String>();
                // Example: a group of four contact methods logs group as 3.
                hashMap.put("group", Integer.toString(this.conversation.getContactMethods().size() - 1));
                gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("groupBlast", hashMap);
            }

        } else if (conversation != null && fragmentActivity != null) {
            // After removal this fragment gets no more message callbacks, so later results cannot
            // navigate again.
            gartaBexAPI.getMessageService().setAvoidMarkingSendingMessage(true);
            gartaBexAPI.getMessageService().removeListener(this);

            Intent conversationIntent = new Intent(fragmentActivity, ConversationActivity.class);
            conversationIntent.putExtra("com.gartabex.android.activity.BUNDLE_CONVERSATION_ID", conversation.getId());
            startActivity(conversationIntent);
            getActivity().finish();
        }

        // For single sends multiMediaBlast is still -1, so this also runs and dismisses any
        // progress dialog.
        if (fragmentActivity != null && multiMediaBlast == -1) {
            dismissProgressDialog();
            fragmentActivity.finish();
        }

    }

    @Override
    public void onProductsLoaded(List<Product> products, int filter) {

        // Closes the progress dialog opened while loading products for error 1000.
        dismissProgressDialog();
    }

    @Override
    public void onProductsLoadingFailed(int errorCode, int filter) {

        dismissProgressDialog();
    }

    // handling of the purchase of an entitlement

    @Override
    public void onPurchaseSuccess(Order order, int type) {

        // Closes the progress dialog and the entitlement dialog after a purchase.
        dismissProgressDialog();
        Fragment fragment = getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_ENTITLEMENTS);
        if (fragment instanceof DialogFragment) {
            DialogFragment dialog = (DialogFragment) fragment;
            dialog.dismissAllowingStateLoss();
        }
    }

    /**
     * Codes 1012, 1002 and 1005 end quietly. Code 1013 shows the add-account dialog unless it is
     * already showing, and any other code shows the generic purchase error.
     */
    @Override
    public void onPurchaseFailed(int errorCode, Order order, int filter) {
        dismissProgressDialog();

        Logger.debug(TAG, "Error code: " + errorCode);
        switch (errorCode) {
            case 1012:
                Logger.debug(TAG, "Inventory query failed");
                return;
            case 1002:
            case 1005:
                return;
        }


        if (errorCode == 1013) {
            if (getFragmentManager().findFragmentByTag(TAG_DIALOG_NO_GOOGLE_ACCOUNT) == null
                    && getFragmentManager().findFragmentByTag(TAG_DIALOG_NO_GOOGLE_ACCOUNT) == null) {
                showDialog(TAG_DIALOG_NO_GOOGLE_ACCOUNT);
            }
        } else {
            showErrorDialog(getString(R.string.title_purchase_error), getString(R.string.message_purchase_error));
        }
    }

    @Override
    public void onPurchaseFreeStickerFailed(StickersResponse.StickerEntitlement entitlement) {

    }

    @Override
    public void onPurchaseFreeStickerSuccess(StickersResponse.StickerEntitlement entitlement) {

    }

    @Override
    public void onEntitlementUpdateFailed(int errorCode) {
        showErrorDialog(getString(R.string.error_entitlements_update_title), getString(R.string.error_entitlements_update_message));
    }


    /**
     * Handles dialog buttons by id. The emergency and limit dialogs simply close, the no-account
     * dialog opens the system add-account settings, and the TPTN-needed dialog (id 111751) opens
     * CustomizeNumberActivity. Any open purchase error dialog is dismissed as well.
     */
    @Override
    public void onPositiveOrNeutralClicked(GartaBexCustomDialogFragment fragment, int dialogId) {
        if (dialogId == EMERGENCY_NUMBER_DIALOG_ID) {
            dismissDialog(EMERGENCY_NUMBER_DIALOG);
        } else if (dialogId == NO_GOOGLE_ACCOUNT_DIALOG_ID) {
            dismissDialog(TAG_DIALOG_NO_GOOGLE_ACCOUNT);
            startActivityForResult(new Intent(Settings.ACTION_ADD_ACCOUNT), 0);
        } else if (dialogId == LIMIT_RECEPIENTS_DIALOG_ID) {
            dismissDialog(LIMIT_RECEPIENTS_DIALOG);
        } else if (dialogId == 111751) {
            dismissDialog("com.gartabex.android.NEEDS_TPTN_DIALOG");
            CustomizeNumberActivity.startActivity(getContext());
        }
        dismissPurchaseError();
    }

    @Override
    public void onNegativeClicked(GartaBexCustomDialogFragment fragment, int dialogId) {
        // The negative button on the no-account or TPTN-needed dialog only closes it.
        if (dialogId == NO_GOOGLE_ACCOUNT_DIALOG_ID) {
            dismissDialog(TAG_DIALOG_NO_GOOGLE_ACCOUNT);
        } else if (dialogId == 111751) {
            dismissDialog("com.gartabex.android.NEEDS_TPTN_DIALOG");
        }
    }

    @Override
    public void onCancel(GartaBexCustomDialogFragment fragment, int dialogId) {
        // Cancelling the emergency or limit dialog closes it; any open purchase error dialog is
        // dismissed too.
        if (dialogId == EMERGENCY_NUMBER_DIALOG_ID) {
            dismissDialog(EMERGENCY_NUMBER_DIALOG);
        } else if (dialogId == LIMIT_RECEPIENTS_DIALOG_ID) {
            dismissDialog(LIMIT_RECEPIENTS_DIALOG);
        }
        dismissPurchaseError();
    }

    @Override
    public void onPositiveClicked(BlockingCustomDialogFragment dialog, int which) {
        super.onPositiveClicked(dialog, which);
        // On confirmation from either compose unblock dialog, the resolved recipients, including
        // the user's own method, go to the blocking service with false. Success comes back through
        // onUnblockingContactMethodSuccess, which resends the message.
        if (dialog.getTag().equalsIgnoreCase(BaseBlockingFragment.TAG_DIALOG_UNBLOCKING_CONFIRMATION_COMPOSE_SOLO) || dialog.getTag().equalsIgnoreCase(BaseBlockingFragment.TAG_DIALOG_UNBLOCKING_CONFIRMATION_COMPOSE_GROUP)) {
            List<ContactMethod> contactMethods = fetchContactMethodsFromSDK(conversationContactMethods);
            gartaBexAPI.getBlockingService().blockContactMethods(contactMethods, gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona(), false);
        }
    }

    @Override
    public void onNegativeClicked(BlockingCustomDialogFragment dialog, int which) {
        super.onNegativeClicked(dialog, which);

        // Declining deletes the blocked message from its conversation, but only when a current
        // conversation is set.
        if (blockedMessage != null && conversation != null) {
            gartaBexAPI.getMessageService().deleteMessageFromConversation(blockedConversation, blockedMessage);
        }
    }

    @Override
    public void onNeutralClicked(BlockingCustomDialogFragment dialog, int which) {
        super.onNeutralClicked(dialog, which);

        // Neutral also deletes the blocked message, and then closes the screen in any case.
        if (blockedMessage != null && conversation != null) {
            gartaBexAPI.getMessageService().deleteMessageFromConversation(blockedConversation, blockedMessage);
        }

        getActivity().finish();
    }

    @Override
    public void onUnblockingContactMethodSuccess() {
        super.onUnblockingContactMethodSuccess();
        if (blockedConversation != null && blockedMessage != null) {
            // Resends the stored message once unblocking has succeeded.
            gartaBexAPI.getMessageService().resendMessage(blockedConversation, blockedMessage);
        }
    }

    @Override
    public void onBlockingContactMethodFailed(int errorCode, int extraCode) {
        super.onBlockingContactMethodFailed(errorCode, extraCode);

    }

    /**
     * Dismisses the purchase error dialog when one is in the child fragment manager.
     */
    private void dismissPurchaseError() {
        Fragment fragment = getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_PURCHASE_ERROR);
        if (fragment instanceof DialogFragment) {
            DialogFragment dialog = (DialogFragment) fragment;
            dialog.dismissAllowingStateLoss();
        }
    }

    /**
     * Adds a picture as a pending attachment with a preview, for as long as the list holds fewer
     * than three entries. Duplicates are skipped, and at three entries the limit toast appears
     * instead. The MIME type falls back to image/jpeg.
     */
    @Override
    public void onPictureSelected(String pictureAttachment) {

        if (multiMediaMessages == null) {
            multiMediaMessages = new ArrayList<>();
        }
        if (multiMediaMessages.size() < 3) {

            String mimyType = MediaUtil.getMimeType(getActivity(), pictureAttachment, "image/jpeg");

            final PendingMultiMediaMessage pendingMultiMediaMessage = new PendingMultiMediaMessage(pictureAttachment, ImageLoaderService.MultiMediaAssetType.Message, mimyType);
            if (!multiMediaMessages.contains(pendingMultiMediaMessage)) {
                multiMediaMessages.add(pendingMultiMediaMessage);
                Logger.debug(TAG, "multiMediaMessages 4" + multiMediaMessages.size());
                notifyScrollView(pendingMultiMediaMessage);
            }
        } else {
            Toast.makeText(getActivity(), getResources().getString(R.string.msg_limit_picture_attachment), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Same limit of three for videos, with no duplicate check. The MIME type falls back to
     * video/mp4.
     */
    @Override
    public void onVideoSelected(String videoUri, String duration, String resolution) {

        if (multiMediaMessages == null) {
            multiMediaMessages = new ArrayList<>();
        }

        if (multiMediaMessages.size() < 3) {
            String mimetype = MediaUtil.getMimeType(getActivity(), videoUri, "video/mp4");

            final PendingMultiMediaMessage pendingMultiMediaMessage = new PendingMultiMediaMessage(videoUri, ImageLoaderService.MultiMediaAssetType.Video, mimetype);
            multiMediaMessages.add(pendingMultiMediaMessage);
            notifyScrollView(pendingMultiMediaMessage);
        } else {
            Toast.makeText(getActivity(), getResources().getString(R.string.msg_limit_video_attachment), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends a GIF right away, together with any pending attachments and the current text. It then
     * hands off the queue, moves on and clears the text.
     */
    @Override
    public void onGifSelected(String gifUrl) {
        List<ContactMethod> contactMethods = fetchContactMethodsFromSDK(conversationContactMethods);
        conversation = gartaBexAPI.getMessageService().getConversation(contactMethods);

        String mimeType = MediaUtil.getMimeType(getActivity(), gifUrl, "image/gif");
        PendingMultiMediaMessage pendingMessage = new PendingMultiMediaMessage(gifUrl, ImageLoaderService.MultiMediaAssetType.Message, mimeType);

        if (multiMediaMessages == null) {
            multiMediaMessages = new ArrayList<>();
        }
        multiMediaMessages.add(pendingMessage);

        if (conversation != null && conversation.getContactMethods().size() > 2) {
            multiMediaBlast = conversation.getContactMethods().size() - 1;
        }
        gartaBexAPI.getMessageService().sendMessage(conversation, multiMediaMessages, inputMessage.getText().toString().trim(), null);
        // With the list set to null, later successes take the direct navigation branch in
        // onSendMessageSuccess.
        multiMediaMessages = null;

        if (conversation != null) {
            Logger.debug(TAG, "onGifSelected – moveToConversationScreen(" + conversation.getId() + ")");
        }
        moveToConversationScreen(conversation);

        inputMessage.setText("");
    }

    /**
     * With sticker preview on, the sticker is shown first and sent only when the preview is
     * tapped; otherwise it is sent at once.
     */
    @Override
    public void onStickerSelected(final String url, final String stickerGroupPackId, final String stickerName) {
        if (gartaBexAPI.getStorage().isStickerPreviewEnabled()) {
            if (stickerPreviewView.getVisibility() != View.VISIBLE) {
                stickerPreviewView.setVisibility(View.VISIBLE);
            }
            gartaBexAPI.getImageLoaderService().getSticker(url, stickerGroupPackId, getActivity().getResources().getDrawable(R.drawable.ic_stickers_placeholder), stickerPreviewImage);
            stickerPreviewView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendtheDamnSticker(url, stickerGroupPackId, stickerName);
                    stickerPreviewView.setVisibility(View.GONE);
                }
            });
        } else {
            sendtheDamnSticker(url, stickerGroupPackId, stickerName);
        }
    }

    /**
     * Sends a sticker as a StickersLol image/png, with its pack id and name as metadata, together
     * with any pending attachments and the current text. The text is not cleared here.
     */
    void sendtheDamnSticker(final String url, final String stickerGroupPackId, final String stickerName) {
        Logger.debug(TAG, "onStickerSelected, url: " + url + ", stickerGroupPackId: " + stickerGroupPackId + ", stickerName: " + stickerName + ", type: " + "image/png");

        PendingMultiMediaMessage pendingMessage = new PendingMultiMediaMessage(url, ImageLoaderService.MultiMediaAssetType.StickersLol, "image/png");
        HashMap<String, String> cookie = new HashMap<>();
        cookie.put(COOKIE_HASHMAP_STICKER_PACK_GROUP_ID_KEY, stickerGroupPackId);
        cookie.put(COOKIE_HASHMAP_STICKER_NAME, stickerName);

        List<ContactMethod> contactMethods = fetchContactMethodsFromSDK(conversationContactMethods);
        conversation = gartaBexAPI.getMessageService().getConversation(contactMethods);

        if (multiMediaMessages == null) {
            multiMediaMessages = new ArrayList<>();
        }
        multiMediaMessages.add(pendingMessage);

        if (conversation != null && conversation.getContactMethods().size() > 2) {
            multiMediaBlast = conversation.getContactMethods().size() - 1;
        }
        gartaBexAPI.getMessageService().sendMessage(conversation, multiMediaMessages, inputMessage.getText().toString().trim(), cookie);
        multiMediaMessages = null;

        if (conversation != null) {
            Logger.debug(TAG, "sendtheDamnSticker – moveToConversationScreen(" + conversation.getId() + ")");
        }
        moveToConversationScreen(conversation);
    }

    @Override
    public void onVoiceNotesMenuSelected() {

        try {
            // Puts the voice-note recorder into the bottom placeholder with a back-stack entry; a
            // failure is logged.
            getChildFragmentManager().beginTransaction()
                    .addToBackStack(VoiceNotesFragment.TAG)
                    .replace(R.id.bottom_actions_placeHolder, VoiceNotesFragment.getInstance(), VoiceNotesFragment.TAG)
                    .commit();
        } catch (Exception ex) {
            Logger.error(TAG, ex);
        }
    }

    @Override
    public void onStickerMenuSelected() {
        // The sticker tray is pushed under the voice-notes back-stack name, but with its own
        // fragment tag.
        getChildFragmentManager().beginTransaction()
                .addToBackStack(VoiceNotesFragment.TAG)
                .replace(R.id.bottom_actions_placeHolder, StickerTrayFragment.getInstance(), "StickerTrayFragment")
                .commit();
    }

    @Override
    public void onVoiceNoteRecorder(String audioPath) {

        // Acts only while the bottom area is visible. It removes the recorder and, for a non-null
        // path, sends the recording as audio/mp4 at once, together with any pending attachments
        // and the text.
        if (bottomOptionMenuLinearLayout.getVisibility() == View.VISIBLE) {
            Fragment fragment = getChildFragmentManager().findFragmentByTag(VoiceNotesFragment.TAG);
            if (fragment != null) {
                getChildFragmentManager().beginTransaction().remove(fragment).commit();
            }

            if (audioPath != null) {
                PendingMultiMediaMessage pendingMultiMediaMessage = new PendingMultiMediaMessage(audioPath, ImageLoaderService.MultiMediaAssetType.WalkieTalkie, "audio/mp4");
                if (multiMediaMessages == null) {
                    multiMediaMessages = new ArrayList<>();
                }
                multiMediaMessages.add(pendingMultiMediaMessage);
                List<ContactMethod> contactMethods = fetchContactMethodsFromSDK(conversationContactMethods);
                conversation = gartaBexAPI.getMessageService().getConversation(contactMethods);

                if (conversation != null && conversation.getContactMethods().size() > 2) {
                    multiMediaBlast = conversation.getContactMethods().size() - 1;
                }
                gartaBexAPI.getMessageService().sendMessage(conversation, multiMediaMessages, inputMessage.getText().toString().trim(), null);
                multiMediaMessages = null;

                if (conversation != null) {
                    Logger.debug(TAG, "onVoiceNoteRecorder – moveToConversationScreen(" + conversation.getId() + ")");
                }
                moveToConversationScreen(conversation);
            }
        }

    }

    /**
     * Removes every preview by taking index 0 childCount times, then hides the strip.
     */
    private void clearScrollView() {
        int childCount = horizontalScrollContainer.getChildCount();
        for (int i = 0; i < childCount; i++) {
            horizontalScrollContainer.removeViewAt(0);
        }
        horizontalScrollContainer.requestLayout();
        horizontalScrollView.setVisibility(View.GONE);
    }

    /**
     * Adds one 80 dp preview for an attachment, either a video thumbnail with a video icon or a
     * loaded image. It wires up the delete button, shows the strip and refreshes the send button.
     * Nothing happens once the fragment is detached.
     */
    private void notifyScrollView(final PendingMultiMediaMessage pendingMultiMediaMessage) {
        if (getActivity() == null) {
            return;
        }
        horizontalScrollView.setVisibility(View.VISIBLE);
        View layout = getActivity().getLayoutInflater().inflate(R.layout.picture_message_preview, horizontalScrollContainer, false);
        ImageView previewImage = (ImageView) layout.findViewById(R.id.preview_picture_imageView);

        ImageButton deletePreview = (ImageButton) layout.findViewById(R.id.delete_preview_imageView);
        deletePreview.setOnClickListener(new DeletePicturePreview(pendingMultiMediaMessage));

        if (pendingMultiMediaMessage.getMimeType().startsWith("video")) {
            layout.findViewById(R.id.preview_thumbnail_video_icon).setVisibility(View.VISIBLE);
            previewImage.setImageBitmap(ThumbnailUtils.createVideoThumbnail(pendingMultiMediaMessage.getUrl(), MediaStore.Images.Thumbnails.MICRO_KIND));
        } else {
            layout.findViewById(R.id.preview_thumbnail_video_icon).setVisibility(View.GONE);
            gartaBexAPI.getImageLoaderService().getImage(
                    pendingMultiMediaMessage.getUrl(),
                    previewImage,
                    (int) UIUtils.convertDpToPixel(80.0f, getActivity()),
                    (int) UIUtils.convertDpToPixel(80.0f, getActivity()),
                    true);
        }
        horizontalScrollContainer.addView(layout);


        refreshSendButtonState();
    }

    @Override
    public boolean isSmsCompose() {
        return isSmsCompose;
    }

    /**
     * Reads a color theme attribute, falls back to background_primary, and recycles the
     * TypedArray.
     */
    public int getColorFromAttributes(int attributeResource) {
        int[] attrs = new int[]{attributeResource};
        TypedArray ta = getActivity().obtainStyledAttributes(attrs);
        int color = ta.getColor(0, getResources().getColor(R.color.background_primary));
        ta.recycle();
        return color;
    }

    @Override
    protected DialogFragment onCreateDialog(String tag) {

        // Builds each custom dialog from its tag; unknown tags go to the base class.
        if (TPTN_ALLOCATION_DIALOG.equals(tag)) {

            // The message shows the user's current persona's TPTN, formatted as a phone number.
            return GartaBexCustomDialogFragment.newInstance(TPTN_ALLOCATION_DIALOG_ID,
                    String.format(getResources().getString(R.string.new_assigned_tptn), PhoneUtils.formatPhoneNumber(gartaBexAPI.getContactsService().getTptnFromPersona(gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona()).toString())), getString(R.string.new_tptn_phone), getString(R.string.btn_ok), true);
        } else if (TPTN_ALLOCATION_FAILED_DIALOG.equals(tag)) {
            return GartaBexCustomDialogFragment.newInstance(TPTN_ALLOCATION_DIALOG_ID,
                    getResources().getString(R.string.error_new_assigned_tptn), getString(R.string.new_tptn_phone), getString(R.string.btn_ok), true);
        } else if (EMERGENCY_NUMBER_DIALOG.equals(tag)) {
            return GartaBexCustomDialogFragment.newInstance(EMERGENCY_NUMBER_DIALOG_ID,
                    getResources().getString(R.string.error_emergency_contact), getResources().getString(R.string.error_title_emergency_contact), getResources().getString(R.string.btn_ok));
        } else if (TAG_DIALOG_NO_GOOGLE_ACCOUNT.equals(tag)) {
            return GartaBexCustomDialogFragment.newInstance(NO_GOOGLE_ACCOUNT_DIALOG_ID,
                    getResources().getString(R.string.error_message_purchase_no_account), getResources().getString(R.string.title_purchase_error), getResources().getString(R.string.btn_ok), getResources().getString(R.string.btn_device_settings));
        } else if (LIMIT_RECEPIENTS_DIALOG.equals(tag)) {
            return GartaBexCustomDialogFragment.newInstance(LIMIT_RECEPIENTS_DIALOG_ID,
                    getResources().getString(R.string.body_limit_body), getResources().getString(R.string.title_limit_recepients), getResources().getString(R.string.btn_ok));
        } else if ("com.gartabex.android.NEEDS_TPTN_DIALOG".equals(tag)) {
            // The TPTN-needed dialog uses id 111751, which the button callbacks match literally.
            return GartaBexCustomDialogFragment.newInstance(111751,
                    getString(R.string.complete_action_number_needed), getString(R.string.phone_number_required), getString(R.string.btn_not_now), getString(R.string.get_a_number));
        }
        return super.onCreateDialog(tag);
    }

    @Override
    public void setUpGartaBexDialog(GartaBexCustomDialogFragment dialog) {


    }

    @Override
    public void onOptionMenuSelected() {

    }

    @Override
    public void onTranslationReceived() {

    }

    /**
     * Removes its own attachment by equality, then rebuilds the whole preview strip from what
     * remains.
     */
    private class DeletePicturePreview implements View.OnClickListener {

        private PendingMultiMediaMessage pendingMultiMediaMessage;

        private DeletePicturePreview(PendingMultiMediaMessage pendingMultiMediaMessage) {
            this.pendingMultiMediaMessage = pendingMultiMediaMessage;
        }


        @Override
        public void onClick(View v) {

            int i = multiMediaMessages.indexOf(pendingMultiMediaMessage);
            if (i >= 0 && i < multiMediaMessages.size()) {
                multiMediaMessages.remove(i);
            }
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

    /**
     * Returns true when it handled back by hiding the bottom tray; otherwise it hides the keyboard
     * and returns false so the caller handles back.
     */
    public boolean onBackPress() {
        if (bottomOptionMenuLinearLayout.getVisibility() == View.VISIBLE) {
            bottomOptionMenuLinearLayout.setVisibility(View.GONE);

            return true;
        } else {
            UIUtils.setSoftKeyboardVisible(getActivity(), inputMessage, false);
            return false;
        }
    }

    /**
     * Handles content that the keyboard commits into the input field. It is sent immediately, like
     * a GIF picked from search. The link URI is the content sent when given, otherwise the content
     * URI, and its MIME type is the first one in the clip description.
     */
    private final FontableEditText.OnGifImageSelected onGifImageSelected = new FontableEditText.OnGifImageSelected() {
        @Override
        public void onGifImageSelected(Uri imageUri, ClipDescription clipDescription, Uri linkUri) {

            List<ContactMethod> contactMethods = fetchContactMethodsFromSDK(conversationContactMethods);
            conversation = gartaBexAPI.getMessageService().getConversation(contactMethods);

            // The link URI is preferred over the content URI.
            final PendingMultiMediaMessage pendingMultiMediaMessage = new PendingMultiMediaMessage((linkUri != null ? linkUri : imageUri).toString(), ImageLoaderService.MultiMediaAssetType.Message, clipDescription.getMimeType(0));

            if (multiMediaMessages == null) {
                multiMediaMessages = new ArrayList<>();
            }

            multiMediaMessages.add(pendingMultiMediaMessage);
            if (conversation != null && conversation.getContactMethods().size() > 2) {
                multiMediaBlast = conversation.getContactMethods().size() - 1;
            }
            gartaBexAPI.getMessageService().sendMessage(conversation, multiMediaMessages, inputMessage.getText().toString().trim(), null);
            // The queue is handed off, so later successes navigate directly.
            multiMediaMessages = null;

            if (conversation != null) {
                Logger.debug(TAG, "onGifSelected – moveToConversationScreen(" + conversation.getId() + ")");
            }
            moveToConversationScreen(conversation);

            inputMessage.setText("");
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        if (requestCode == PERMISSION_CONTACTS_REQUEST) {
            // Tells the contacts service that the contacts permission was granted.
            gartaBexAPI.getContactsService().onPermissionsGrated();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }


    /**
     * Example: a conversation with 3 contact methods is a group blast, and one with 2 is not.
     */
    public boolean isGroupBlast() {
        return conversation != null && conversation.getContactMethods().size() > 2;
    }


    /**
     * Dialog about a searched address. Without a persona it offers an email invite and reports the
     * answer to the parent through onSendEmailAnswered; with a persona it offers to message that
     * persona through onGartaBexMessageSelected. The persona and contact method are kept across
     * recreation through saved state.
     */
    public static class SearchResultDialogFragment extends DialogFragment {

        private static final String ARG_PERSONA = "com.gartabex.android.ARG_PERSONA";
        private static final String ARG_CONTACTMETHOD = "com.gartabex.android.ARG_CONTACTMETHOD";
        private Dialog dialog;
        private GartaBexAPI gartaBexAPI;
        private Persona persona;
        private ContactMethod contactMethod;

        static SearchResultDialogFragment newInstance() {
            return new SearchResultDialogFragment();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (savedInstanceState != null) {
                persona = (Persona) savedInstanceState.getSerializable(ARG_PERSONA);
                contactMethod = (ContactMethod) savedInstanceState.getSerializable(ARG_CONTACTMETHOD);
            }
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.fragment_dialog_friend_found);

            final TextView message = (TextView) dialog.findViewById(R.id.friend_message);
            View positiveButtonView = dialog.findViewById(R.id.dialog_button_positive);
            Button negativeButton = (Button) dialog.findViewById(R.id.dialog_button_negative);
            TextView messageTitle = (TextView) dialog.findViewById(R.id.friend_title);

            // The API object is not saved with state, so after recreation it is taken from the
            // application.
            if (gartaBexAPI == null) {
                gartaBexAPI = ((GartaBexApplication) getActivity().getApplicationContext()).getGartaBexAPI();
            }
            // Without a persona, the dialog is the email-not-found invite.
            if (persona == null) {
                // email address not found: offer an invite
                message.setText(getString(R.string.msg_email_not_found, contactMethod.getAddress()));
                messageTitle.setText(R.string.title_email_not_fount);
                TextView positiveButtonText = (TextView) positiveButtonView.findViewById(R.id.positive_button_text);
                positiveButtonText.setText(R.string.send_email_invite);
                negativeButton.setText(R.string.send_email_cancel);

                positiveButtonView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {


                        HashMap<String, String> hashMap = new HashMap<String, String>();
                        hashMap.put("screenname", ANALYTICS_SCREENNAME);

                        gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("inviteContactSendTap", hashMap);

                        ((ComposeFragment) getParentFragment()).onSendEmailAnswered(contactMethod, true);
                        dismissAllowingStateLoss();
                    }
                });

                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        ((ComposeFragment) getParentFragment()).onSendEmailAnswered(contactMethod, false);
                        dismissAllowingStateLoss();
                    }
                });
            } else {

                Logger.debug(TAG,
                        " getActivity() " + (getActivity() == null) + " gartaBexAPI.getConfigurationService() " + (gartaBexAPI == null)
                );

                // The negative button's label shows the formatted address, and the button only
                // cancels.
                String phoneNumberFormatted = PhoneUtils.formatPhoneNumber(contactMethod.getAddress());
                negativeButton.setText(getString(R.string.btn_text_message, phoneNumberFormatted));

                positiveButtonView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        HashMap<String, String> hashMap = new HashMap<String, String>();
                        hashMap.put("screenname", ANALYTICS_SCREENNAME);

                        gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("inviteContactSendTap", hashMap);
                        ((ComposeFragment) getParentFragment()).onGartaBexMessageSelected(persona, contactMethod);
                        dismissAllowingStateLoss();
                    }
                });

                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // cancel
                        dismissAllowingStateLoss();
                    }
                });

            }

            return dialog;

        }

        public Persona getPersona() {
            return persona;
        }

        public void setPersona(Persona persona) {
            this.persona = persona;
        }

        public void setContactMethod(ContactMethod contactMethod) {
            this.contactMethod = contactMethod;
        }

        public ContactMethod getContactMethod() {
            return contactMethod;
        }

        public void setGartaBexAPI(GartaBexAPI gartaBexAPI) {
            this.gartaBexAPI = gartaBexAPI;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {

            // Keeps persona and method so onCreate can restore them after recreation.
            outState.putSerializable(ARG_PERSONA, persona);
            outState.putSerializable(ARG_CONTACTMETHOD, contactMethod);
            super.onSaveInstanceState(outState);
        }

        /**
         * Commits with state loss allowed, so showing the dialog after the parent has saved its
         * state does not throw.
         */
        @Override
        public void show(FragmentManager manager, String tag) {

            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();

        }

    }

}
