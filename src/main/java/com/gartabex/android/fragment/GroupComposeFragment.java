/*
 * Builds a new one-to-one or group message. Recipients come from the action-bar search field, from
 * a typed email or phone number, or from FindUserActivity; they are kept in
 * conversationContactMethods and drawn as removable chips in contactsContainer. Attachments from
 * shares, the media tray, GIF search, stickers and voice notes queue up in multiMediaMessages,
 * with previews in a horizontal strip. Sending resolves the recipients with
 * fetchContactMethodsFromSDK, asks the message service for the matching conversation, and routes
 * conversation type 1 to sendMessage and type 2 to sendGroupMessage. Message-service callbacks
 * that pass isThisConversation then drain the attachment queue, log analytics and call
 * moveToConversationScreen, which opens the conversation screen at most once and finishes the host
 * activity.
 */
package com.gartabex.android.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.ClipDescription;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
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
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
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
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.annimon.stream.Optional;
import com.gfycat.core.gfycatapi.pojo.Gfycat;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.mopub.mobileads.MoPubView.BannerAdListener;
import com.gartabex.android.GartaBexApplication;
import com.gartabex.android.R;
import com.gartabex.android.activity.ConversationActivity;
import com.gartabex.android.activity.CustomizeNumberActivity;
import com.gartabex.android.activity.FindGifsActivity;
import com.gartabex.android.activity.FindUserActivity;
import com.gartabex.android.activity.GroupConversationActivity;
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
import com.gartabex.contacts.ContactsService;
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
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Contains the logic and functionality to compose new text messages.
 */
public class GroupComposeFragment extends BaseBlockingFragment implements OnClickListener,
        MessageListener, StoreListener, MultiMediaMenuInterface, EasyPermissions.PermissionCallbacks {
    public static final String TAG = "GroupComposeFragment";
    /**
     * Tag of the dialog that lists the entries of failedJidDisplayList. onCreateDialog pairs it
     * with ID_DIALOG_UNREACHABLE_APP_RECIPEINTS, and pressing its positive button clears that list
     * and finishes the host activity.
     */
    private static final String TAG_DIALOG_UNREACHABLE_APP_RECIPIENTS = GroupComposeFragment.class.getSimpleName() + "TAG_DIALOG_UNREACHABLE_APP_RECIPIENTS";
    /**
     * Tag of the send button in its normal state.
     */
    private static final String TAG_SEND_BUTTON_NORMAL = null;
    /**
     * Tag of the send button when it records a voice note.
     */
    private static final String TAG_SEND_BUTTON_VOICE = "voice";
    /**
     * Constant for screen name.
     */
    private static String ANALYTICS_SCREENNAME = "Compose";
    /**
     * Constant for the arguments of the fragment, this is the {@link ContactMethod} for the conversation.
     */
    private static final String CONTACT_METHOD_BUNDLE = "com.gartabex.android.fragment.CONTACT_METHOD";
    /**
     * Constant for the arguments of the fragment, this is the RAW {@link ContactMethod} for the conversation.
     */
    private static final String REAL_CONTACT_METHOD_BUNDLE = "com.gartabex.android.fragment.REAL_CONTACT_METHOD";
    /**
     * Constant for the state of the fragment, this is the typed message text.
     */
    private static final String STATE_MESSAGE = "com.gartabex.android.fragment.STATE_MESSAGE";
    /**
     * Constant for the state of the fragment, this is the search results.
     */
    private static final String STATE_SEARCHMAPPING = "com.gartabex.android.fragment.SEARCH_MAPPING";
    /**
     * Saved-state key for conversationContactMethods. onSaveInstanceState writes the list and
     * onCreateView reads it back before any view is built, so the loop that re-posts one chip per
     * restored recipient sees the full list.
     */
    private static final String STATE_CONTACTMETHODS = "com.gartabex.android.fragment.STATE_CONTACTMETHODS";
    /**
     * Constant for the state of the fragment, this is the pending multimedia attachments.
     */
    private static final String STATE_MULTIMEDIA = "com.gartabex.android.fragment.MULTIMEDIA_URIS";

    /**
     * Constant for the dialog tag.
     */
    private static final String EMERGENCY_NUMBER_DIALOG =
            "com.gartabex.anpdroid.EMERGENCY_NUMBER_DIALOG";
    /**
     * Constant for the dialog tag.
     */
    private static final String TPTN_ALLOCATION_DIALOG =
            "tptn_allocation_dialog";

    /**
     * Dialog id of the unreachable-recipients dialog. onPositiveOrNeutralClicked matches on it to
     * dismiss the dialog, reset failedJidDisplayList and finish the activity.
     */
    private static final int ID_DIALOG_UNREACHABLE_APP_RECIPEINTS = 1342;

    /**
     * Tag of the dialog shown by onTptnFailed, which passes the same text as a literal.
     * onCreateDialog builds it with TPTN_ALLOCATION_DIALOG_ID, so it shares that id with the
     * allocation success dialog.
     */
    private static final String TPTN_ALLOCATION_FAILED_DIALOG =
            "tptn_allocation_failed_dialog";

    /**
     * Constant for dialog id.
     */
    private static final int TPTN_ALLOCATION_DIALOG_ID = 1338;
    /**
     * Constant for dialog id.
     */
    private static final int EMERGENCY_NUMBER_DIALOG_ID = 1339;
    /**
     * Constant for dialog id.
     */
    private static final int INPUT_MESSAGE_DIALOG_ID = 1337;
    /**
     * Constant for the dialog tag.
     */
    private static final String LIMIT_RECEPIENTS_DIALOG =
            "com.gartabex.anpdroid.LIMIT_RECEPIENTS_DIALOG";
    /**
     * Constant for dialog id.
     */
    private static final int LIMIT_RECEPIENTS_DIALOG_ID = 1340;
    /**
     * Constant for a request code.
     */
    private static final int REQUEST_SEARCH_USER = 1336;
    /**
     * Constant for a request code.
     */
    private static final int REQUEST_SELECT_GIF = 7331;

    /**
     * Constant for the arguments of the fragment, this is the address of the contact method.
     */
    public static final String CONTACT_METHOD_ADDRESS_BUNDLE = "com.gartabex.android.fragment.CONTACT_METHOD_ADDRESS";
    /**
     * Constant for the arguments of the fragment, this is the message to forward.
     */
    public static final String MESSAGE_FORWARD_BUNDLE = "com.gartabex.android.fragment.FORWARD_MESSSAGE_TEXT";
    /**
     * Constant for a request code.
     */
    private static final int REQUEST_CODE_LOAD_IMAGE = 1337;
    /**
     * Constant for dialog id.
     */
    private static final int NO_GOOGLE_ACCOUNT_DIALOG_ID = 8331;
    /**
     * Constant for the purchase error.
     */
    private static final String FRAGMENT_TAG_PURCHASE_ERROR = "com.gartabex.android.fragment.FRAGMENT_TAG_PURCHASE_ERROR";
    /**
     * Constant for the error sending message.
     */
    private static final String FRAGMENT_TAG_ENTITLEMENTS = "com.gartabex.android.fragment.FRAGMENT_TAG_SEND_MESSAGE_ERROR";
    /**
     * Constant for a dialog tag.
     */
    private static final String DIALOG_FRIEND_FOUND = "com.gartabex.android.fragment.DIALOG_FRIEND_FOUND";
    /**
     * Constant for a dialog tag.
     */
    private static final String DIALOG_FRIEND_EMAIL_NOT_FOUND = "com.gartabex.android.fragment.DIALOG_FRIEND_EMAIL_NOT_FOUND";
    /**
     * Constant for a dialog tag.
     */
    private static final String TAG_DIALOG_NO_GOOGLE_ACCOUNT = "com.gartabex.android.fragment.TAG_DIALOG_NO_GOOGLE_ACCOUNT";

    /**
     * Constant for a dialog tag.
     */
    private static final String UNSUPPORTED_INTERNATIONAL_NUMBER_DIALOG =
            "com.gartabex.android.UNSUPPORTED_INTERNATIONAL_NUMBER_DIALOG";

    /**
     * Dialog id of the unsupported international number dialog. Its positive button only dismisses
     * it, because the offending recipient was removed before the dialog was shown.
     */
    private static final int UNSUPPORTED_INTERNATIONAL_NUMBER_DIALOG_ID = 1341;

    /**
     * Number shown in the unsupported international number dialog. Both rejection paths assign it
     * before calling showDialog, because onCreateDialog formats it into the message at build time.
     * It starts empty and keeps the last rejected address.
     */
    private String unsupportedInternationalPhoneNumber = "";

    /**
     * Request code of the contacts permission request made in onCreateView. EasyPermissions routes
     * the answer to onPermissionsGranted or onPermissionsDenied.
     */
    private static final int PERMISSIONS_REQUEST = 2675;
    /**
     * Contains the contact methods for sending messages.
     */
    private ArrayList<ContactMethod> conversationContactMethods = new ArrayList<>();
    /**
     * Contains message content to send.
     */
    private EditText inputMessage;
    /**
     * The conversation the message is sent to.
     */
    private Conversation conversation = null;
    /**
     * Maps contact methods found by a search to the searched contact methods.
     */
    private HashMap<ContactMethod, ContactMethod> searchMapping =
            new HashMap<ContactMethod, ContactMethod>();
    /**
     * Adapter for the contact search suggestions
     */
    private ComposeContactListAdapter contactListAdapter;
    /** Flag to show whether the contact list is loaded */
    private boolean isContactsLoaded = false;
    /** Search contact */
    private AutoCompleteTextView searchContact;

    /** Scroll View */
    private ScrollView scrollView;

    /** Send button */
    private ImageButton sendButton;


    /** Layout to hold the message recipients */
    private MultiLineLinearLayout contactsContainer;

    /**
     * Latest trimmed text of the recipient search field, reassigned on every edit. An empty value
     * hides the clear button.
     */
    private String searchQuery;
    /**
     * Recipient most recently added with a search requested. addContactToAddressBar sets it just
     * before the synchronous persona lookup and passes it to handlePersonaSearch when that lookup
     * finds a persona.
     */
    private ContactMethod searchedMethod;
    /**
     * Monitor held by onSendMessageSuccess while it removes the head of multiMediaMessages and
     * decides whether to send leftover text or leave the screen. No other code in this class
     * synchronizes on it.
     */
    private final Object lock = new Object();

    /**
     * Row of attachment previews inside horizontalScrollView. notifyScrollView rebuilds it from
     * multiMediaMessages; clearScrollView empties it and hides the scroll view.
     */
    private LinearLayout horizontalScrollContainer;
    private HorizontalScrollView horizontalScrollView;

    /**
     * Opens or closes the attachment tray. refreshSendButtonState enables it only while at least
     * one counted recipient exists.
     */
    private ImageButton multimediaMenu;
    /**
     * Placeholder that hosts the child tray fragments: the media menu, the voice notes recorder
     * and the sticker tray. isAttachmentTrayVisible, the keyboard listener, onVoiceNoteRecorder
     * and onBackPress all test its visibility, so hiding it closes the tray without removing the
     * fragment.
     */
    private LinearLayout bottomOptionMenuLinearLayout;

    /**
     * GIF search button. It launches FindGifsActivity and is enabled together with multimediaMenu.
     */
    private ImageButton inputSearchBar;
    /**
     * Attachments waiting to be sent, null until the first one is added. Every add path creates
     * the list lazily. The GIF, sticker, keyboard-image and voice-note paths hand the list to the
     * message service and then reset it to null, and onSendMessageSuccess removes one entry per
     * reported success.
     */
    private ArrayList<PendingMultiMediaMessage> multiMediaMessages = null;

    /**
     * Content root of the inflated layout. The separator views are looked up under it, and the
     * keyboard detector listens to its layout passes.
     */
    private android.view.View root;

    /**
     * Clear button in the action-bar search view, shown only while the trimmed query is not empty.
     */
    private ImageButton clearContactSearch;
    private android.view.View adContainer;
    private android.view.View loadingAdContainer;
    /**
     * Entries formatted into the unreachable-recipients dialog message. The positive button of
     * that dialog clears it.
     */
    private List<String> failedJidDisplayList = new ArrayList<>();

    /**
     * Sticker preview panel. When storage has sticker preview enabled, onStickerSelected shows the
     * sticker here and a tap on the panel sends it. The close button and onResume reset the
     * placeholder image and hide the panel.
     */
    private View stickerPreviewView;
    private ImageView stickerPreviewClose;
    private ImageView stickerPreviewImage;


    /**
     * Creates an instance of this interface.
     *
     * @return An instance of this interface.
     */
    public static GroupComposeFragment newInstance() {
        // The argument bundle is empty but not null, so the argument checks in onCreateView find
        // no keys and recipients come only from the search field.
        GroupComposeFragment fragment = new GroupComposeFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }   //  End newInstance.

    /**
     * Creates an instance of this interface.
     *
     * @param jid JID of contact method to be used in the conversation.
     * @return An instance of this interface.
     */
    public static GroupComposeFragment newInstance(String jid, String address) {
        GroupComposeFragment fragment = new GroupComposeFragment();
        Bundle bundle = new Bundle();
        // Holds a persona JID when address is null, or a contact lookup key when an address is
        // also given; onCreateView picks the branch by whether CONTACT_METHOD_ADDRESS_BUNDLE is
        // present. A key plus an address looks up the contact and preselects its method whose
        // address matches, ignoring case. A JID with a null address preselects that persona's JID
        // method.
        bundle.putString(CONTACT_METHOD_BUNDLE, jid);
        if (address != null) {
            bundle.putString(CONTACT_METHOD_ADDRESS_BUNDLE, address);
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Creates an instance of this interface.
     *
     * @param messageText message to forward in conversation
     * @return An instance of this interface.
     */
    public static GroupComposeFragment newInstance(String messageText) {
        GroupComposeFragment fragment = new GroupComposeFragment();
        Bundle bundle = new Bundle();
        // onCreateView copies this text into the message input only when it is non-null and not
        // empty.
        bundle.putString(MESSAGE_FORWARD_BUNDLE, messageText);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Creates an instance of this interface (Const by RAW CONTACT METHOD).
     *
     * @param realJid The JID of a real Contact (Contact or Persona)
     * @return An instance of this interface.
     */
    public static GroupComposeFragment newInstance(ContactMethod realJid) {
        GroupComposeFragment fragment = new GroupComposeFragment();
        Bundle bundle = new Bundle();
        // onCreateView adds this method with a persona search. A JID-type method that has neither
        // persona nor contact is first swapped for the JID method of the persona found by its
        // address, when such a persona exists.
        bundle.putSerializable(REAL_CONTACT_METHOD_BUNDLE, realJid);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Creates a new instance of this interface (Const by RAW CONTACT METHOD).
     * @param realJid The ContactMethod to send the message to.
     * @param messageText The message to forward.
     * @return A new instance of this interface.
     */
    public static GroupComposeFragment newInstance(ContactMethod realJid, String messageText) {
        GroupComposeFragment fragment = new GroupComposeFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(REAL_CONTACT_METHOD_BUNDLE, realJid);
        // The text is stored with putSerializable but read in onCreateView with getString. Because
        // the value is a String, both calls agree, and the text is prefilled just as in the
        // single-argument overload.
        bundle.putSerializable(MESSAGE_FORWARD_BUNDLE, messageText);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected String getScreenName() {
        // Reported as the screen name in every analytics map built here.
        return ANALYTICS_SCREENNAME;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a logged-in user the fragment registers no listeners. onCreateView makes the
        // same check and returns a bare layout.
        if (isUserMissing()) {
            return;
        }

        // Registered for the fragment's lifetime and removed in onDestroy. The message callbacks
        // below ignore any event that isThisConversation does not match, and the store callbacks
        // close the progress and purchase dialogs.
        gartaBexAPI.getMessageService().addListener(this); //mmessage list update
        gartaBexAPI.getStoreService().addStoreListener(this); //handle products
    }   //  End onCreate.

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Recipients and the search mapping are always saved. The typed text is saved only once
        // the input view exists, and attachments only once their list has been created;
        // onCreateView mirrors this with its containsKey and null checks.
        outState.putSerializable(STATE_CONTACTMETHODS, conversationContactMethods);
        outState.putSerializable(STATE_SEARCHMAPPING, searchMapping);
        if (inputMessage != null) {
            outState.putString(STATE_MESSAGE, inputMessage.getText().toString());
        }
        if (multiMediaMessages != null) {
            outState.putSerializable(STATE_MULTIMEDIA, multiMediaMessages);
        }
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {
        // Recipients and the search mapping are restored before inflation, so the chip loop
        // further down sees them. Restored attachments and text are applied near the end, after
        // the views exist and the arguments have been handled.
        if (savedInstanceState != null) {
            conversationContactMethods = (ArrayList<ContactMethod>) savedInstanceState.getSerializable(
                    STATE_CONTACTMETHODS);
            searchMapping =
                    (HashMap<ContactMethod, ContactMethod>) savedInstanceState.getSerializable(STATE_SEARCHMAPPING);
        }
        // The layout is inflated even with no user, so the host always receives a view; all wiring
        // below is skipped in that case.
        View rootView = inflater.inflate(R.layout.fragment_compose, container, false);
        if (isUserMissing()) {
            return rootView;
        }

        // Banner setup runs before loadingAdContainer is assigned further down. That is why the
        // banner callbacks reach that view only through null checks.
        adContainer = rootView.findViewById(R.id.ad_container);

        moPubView = rootView.findViewById(R.id.adview);
        setupMoPubView(moPubView);

        horizontalScrollView= rootView.findViewById(R.id.horizontal_scrollView);
        horizontalScrollContainer= rootView.findViewById(R.id.horizontal_scroll_container);

        // The send button starts disabled. refreshSendButtonState enables it once there is a
        // counted recipient and either text or an attachment.
        sendButton = (ImageButton) rootView.findViewById(R.id.sendButton);
        sendButton.setEnabled(false);
        sendButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // A tag equal to TAG_SEND_BUTTON_VOICE opens the tray with the voice notes
                // recorder. Every other tag, including the null normal tag, sends the composed
                // message.
                if (v.getTag() == TAG_SEND_BUTTON_VOICE) {
                    setAttachmentTrayVisible(true);
                    onVoiceNotesMenuSelected();
                } else {
                    // Resolves the chosen recipients into the methods the message service expects,
                    // with the user's own JID method appended. The conversation lookup and the
                    // analytics counts below both use this list.
                    List<ContactMethod> contactMethodList = fetchContactMethodsFromSDK(conversationContactMethods);

                    // If any recipient needs a TPTN, the number-needed dialog is shown and sending
                    // stops, with the text and attachments left untouched. That dialog's positive
                    // button opens CustomizeNumberActivity.
                    if (TptnUtil.checkIfTptnIsNeededContactMethodList(conversationContactMethods, gartaBexAPI)) {
                        showDialog("com.gartabex.android.NEEDS_TPTN_DIALOG");
                        return;
                    }
                    // Kept in the field rather than a local because isThisConversation compares
                    // later send callbacks against it.
                    conversation = gartaBexAPI.getMessageService().getConversation(contactMethodList);
                    // The text is captured and the input cleared before sending, so the success
                    // handler later finds no leftover text to send a second time.
                    String message = inputMessage.getText().toString().trim();
                    inputMessage.setText("");
                    // With attachments, the text and the attachments go out in one call and the
                    // screen moves on at once. The list is not cleared here, so each later success
                    // callback removes its head.
                    if (multiMediaMessages != null && !multiMediaMessages.isEmpty()) {
                        if (conversation.getType() == 1) {
                            gartaBexAPI.getMessageService().sendMessage(conversation, multiMediaMessages, message, null);
                        } else if (conversation.getType() == 2) {
                            gartaBexAPI.getMessageService().sendGroupMessage(conversation, multiMediaMessages, message, null);
                        }
                        if (conversation != null) {
                            Logger.debug(TAG, "onCreateView – onClick – moveToConversationScreen(" + conversation.getId() + ")");
                        }
                        moveToConversationScreen(conversation);
                    } else {
                        // Text-only sends do not move the screen here. onSendMessageSuccess,
                        // reached directly or through onMessageUpdated, finds no pending
                        // attachments and opens the conversation. Failures move on through
                        // onSendMessageFailed or the policy callbacks.
                        if (conversation.getType() == 1) {
                            gartaBexAPI.getMessageService().sendMessage(conversation, message);
                        } else if (conversation.getType() == 2) {
                            gartaBexAPI.getMessageService().sendGroupMessage(conversation, message);
                        }
                    }

                    // In the analytics map, group counts the raw recipients, while the loop below
                    // counts the resolved list. So an email recipient that resolved to a persona
                    // is counted by the type of that persona's JID method.
                    HashMap<String, String> singleMap = new HashMap<>();
                    singleMap.put("screenname", ANALYTICS_SCREENNAME);
                    singleMap.put("group", String.valueOf(conversationContactMethods.size()));

                    int phoneRecipientCount = 0;
                    int usernameRecipientCount = 0;

                    // The user's own JID method, appended by fetchContactMethodsFromSDK, is
                    // skipped. JID and HANDLER methods count as username recipients, and methods
                    // accepted by Util.isPSTNContactMethod count as phone recipients. Example: one
                    // persona JID and one mobile number resolve to three methods, giving
                    // usernameRecipient 1, and phoneRecipient 1 if the mobile method passes that
                    // test.
                    for (ContactMethod contactMethod: contactMethodList) {
                        Logger.debug(TAG, "Contactmethod " + contactMethod.getContactMethodType());
                        if (contactMethod.equals(gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona().getJidContactMethod())) {
                            continue;
                        }
                        if (contactMethod.getContactMethodType() == ContactMethod.ContactMethodType.JID
                                || contactMethod.getContactMethodType() == ContactMethod.ContactMethodType.HANDLER) {
                            usernameRecipientCount++;
                        } else if (Util.isPSTNContactMethod(contactMethod)) {
                            phoneRecipientCount++;
                        }
                    }

                    singleMap.put("phoneRecipient", String.valueOf(phoneRecipientCount));
                    singleMap.put("usernameRecipient", String.valueOf(usernameRecipientCount));

                    Logger.debug(TAG, "Hashmap "+singleMap.toString());

                    gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("chatComposeSendTap", singleMap);
                }
            }
        });


        /**
         * Contacts container.
         */
        contactsContainer = (MultiLineLinearLayout) rootView.findViewById(R.id.contactsHolder);
        /**
         * Scroll view.
         */
        scrollView = (ScrollView) rootView.findViewById(R.id.scrollView);

        // Cast to FontableEditText so that images committed by the keyboard reach
        // onGifImageSelected, which sends them at once.
        inputMessage = (EditText) rootView.findViewById(R.id.messageInput);

        ((FontableEditText)inputMessage).setOnGifImageSelected(onGifImageSelected);

        inputMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit recomputes the send button state and hides the word counter if it is
                // showing.
                refreshSendButtonState();
                if (wordsCounterTextView.getVisibility() == View.VISIBLE){
                    wordsCounterTextView.setVisibility(View.GONE);
                }
                // Patterns.WEB_URL matches() needs the whole text to be one URL. When MediaUtil
                // also accepts it as a picture URL, the text becomes an image attachment and the
                // input is cleared. Clearing fires this watcher again with empty text, which
                // matches nothing. A message that only contains such a URL among other words stays
                // as text.
                Matcher matcher = null;
                try {
                    matcher = Patterns.WEB_URL.matcher(s.toString());
                } catch (Exception ex) {
                    Logger.error(TAG, ex);
                }
                if (matcher != null && matcher.matches() && MediaUtil.isValidUrlPicture(s.toString())) {
                    onPictureSelected(s.toString());
                    inputMessage.setText(null);
                }
            }
        });

        // Focus leaves the message input, so typing starts in the recipient search field, which
        // requests focus below.
        inputMessage.clearFocus();

        /**
         * Input field for find a user.
         */
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // The action bar's custom view holds the recipient search field and its clear button. It
        // is inflated without a parent because setCustomView attaches it.
        final View actionBarView = inflater.inflate(R.layout.actionbar_compose, null);
        searchContact = (AutoCompleteTextView) actionBarView.findViewById(R.id.searchContact);
        searchContact.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                Logger.debug(TAG, "afterTextChanged!");
                searchQuery = s.toString().trim();
                boolean isSearchEmpty = TextUtils.isEmpty(searchQuery);
                clearContactSearch.setVisibility(isSearchEmpty ? View.GONE : View.VISIBLE);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });

        // Picking a suggestion first clears the field, then rejects duplicates, including a
        // persona-only suggestion whose JID method is already a recipient. Emergency numbers open
        // the emergency dialog instead of being added; anything else is added with a persona
        // search.
        searchContact.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                ContactMethod contactMethod = contactListAdapter.getItem(position);

                searchContact.setText(null);
                if (isContactMethodAlreadyAdded(contactMethod)) {
                    return;
                }

                if (contactMethod.getContact() == null && contactMethod.getPersona() != null) {
                    if (isContactMethodAlreadyAdded(contactMethod.getPersona().getJidContactMethod())) {
                        return;
                    }
                }

                if (!EmergencyNumber.isEmergencyContact(contactMethod)) {
                    addContactMethodToRecepients(contactMethod, true);
                } else {
                    showDialog(EMERGENCY_NUMBER_DIALOG);
                }

            }
        });

        // Tapping the field opens the suggestion list even with no text typed. An exception from
        // showDropDown is swallowed and logged only when the debug override flag is set.
        searchContact.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    searchContact.showDropDown();
                } catch (Exception ex) {
                    if (GeneralUtil.shouldOverrideDebug) {
                        Logger.debug(TAG, "onClick - showDropDown() Exception: " + ex.toString());
                    }
                }
            }
        });

        // When the field loses focus while no recipient exists yet, leftover text becomes a
        // recipient: a valid email becomes an EMAIL method, a valid phone number a PSTN_MOBILE
        // method, and anything else a FindUserActivity search. Once a recipient exists, losing
        // focus leaves the typed text alone.
        searchContact.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (v.equals(searchContact) && !hasFocus && conversationContactMethods.isEmpty()) {
                    final String query = searchContact.getText().toString();

                    if (!TextUtils.isEmpty(query)) {

                        // Validator.isEmailValid returns an int, and only 1 is taken as valid. A
                        // duplicate returns without adding anything, and an emergency number shows
                        // the emergency dialog.
                        if (Validator.isEmailValid(query) == 1) {
                            ContactMethod contactMethod = gartaBexAPI.getContactsService().getAndAddContactMethod(null, query, ContactMethod.ContactMethodType.EMAIL, null, null);

                            if (isContactMethodAlreadyAdded(contactMethod)) {
                                return;
                            }

                            if (!EmergencyNumber.isEmergencyContact(contactMethod)) {
                                addContactMethodToRecepients(contactMethod, true);
                            } else {
                                showDialog(EMERGENCY_NUMBER_DIALOG);
                                return;
                            }

                        } else if (PhoneUtils.isValidPhoneNumber(query)) {
                            ContactMethod contactMethod = gartaBexAPI.getContactsService().getAndAddContactMethod(null, query, ContactMethod.ContactMethodType.PSTN_MOBILE, null, null);

                            if (isContactMethodAlreadyAdded(contactMethod)) {
                                return;
                            }
                            if (!EmergencyNumber.isEmergencyContact(contactMethod)) {
                                addContactMethodToRecepients(contactMethod, true);
                            } else {
                                showDialog(EMERGENCY_NUMBER_DIALOG);
                                return;
                            }
                        } else {
                            // The result comes back to onActivityResult under REQUEST_SEARCH_USER
                            // and is added as a recipient without another search.
                            Intent intent = new Intent(getActivity(), FindUserActivity.class);
                            intent.putExtra("com.gartabex.android.INTENT_SEARCH_CONSTRAINT", query);
                            startActivityForResult(intent, REQUEST_SEARCH_USER);
                        }
                    }
                }

            }
        });


        searchContact.setDropDownAnchor(R.id.dropDownAnchor);
        searchContact.requestFocus();

        // The keyboard's search action hides the keyboard when the field is empty; otherwise it
        // opens FindUserActivity with the text and clears the field. Returning true consumes only
        // that action; other actions fall through to default handling.
        searchContact.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchContact.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    if (TextUtils.isEmpty(searchContact.getText())) {
                        UIUtils.setSoftKeyboardVisible(getActivity(), v, false);
                    } else {
                        String query = searchContact.getText().toString();
                        Intent intent = new Intent(getActivity(), FindUserActivity.class);
                        intent.putExtra("com.gartabex.android.INTENT_SEARCH_CONSTRAINT", query);
                        startActivityForResult(intent, REQUEST_SEARCH_USER);
                        searchContact.setText("");
                    }

                    return true;
                }

                return false;
            }
        });

        // Clearing the field triggers the search watcher, which hides this button again.
        clearContactSearch = actionBarView.findViewById(R.id.clearText);
        clearContactSearch.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                searchContact.setText(null);
            }
        });

        actionBar.setCustomView(actionBarView);
        actionBar.setDisplayShowCustomEnabled(true);

        // The attachment and GIF buttons start disabled; refreshSendButtonState enables both once
        // a counted recipient exists.
        this.bottomOptionMenuLinearLayout = (LinearLayout) rootView.findViewById(R.id.bottom_actions_placeHolder);
        wordsCounterTextView = (TextView) rootView.findViewById(R.id.word_counter_textView);
        multimediaMenu = (ImageButton) rootView.findViewById(R.id.attachmentsButton);
        multimediaMenu.setOnClickListener(this);
        multimediaMenu.setEnabled(false);


        inputSearchBar = (ImageButton) rootView.findViewById(R.id.input_bar_button);
        inputSearchBar.setOnClickListener(this);
        inputSearchBar.setImageDrawable(ContextCompat.getDrawable(getContext(),R.drawable.ic_gfycat_logo));
        inputSearchBar.setEnabled(false);

        stickerPreviewView = rootView.findViewById(R.id.sticker_preview_holder);
        stickerPreviewClose = (ImageView) rootView.findViewById(R.id.sticker_preview_close);
        stickerPreviewImage = (ImageView) rootView.findViewById(R.id.sticker_preview_image);

        // Closing the preview puts the placeholder back, so a later sticker does not show a stale
        // image while it loads.
        stickerPreviewClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                stickerPreviewImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_stickers_placeholder));
                stickerPreviewView.setVisibility(View.GONE);
            }
        });


        root = rootView.findViewById(R.id.root);

        // Restored recipients are already in conversationContactMethods, so only their chips are
        // rebuilt, without a persona search. Each rebuild is posted so it runs after the container
        // has been attached and laid out.
        if (conversationContactMethods.size() > 0) {
            //populate with existing contact methods
            for (final ContactMethod contactMethod : conversationContactMethods) {
                contactsContainer.post(new Runnable() {
                    @Override
                    public void run() {
                        addContactToAddressBar(contactMethod, false);
                    }
                });

            }
        }


        // Argument recipients are added without a search. With no address argument, the key is a
        // persona JID, and that persona's JID method is added unless it is already listed or is an
        // emergency number.
        if (getArguments() != null
                && getArguments().containsKey(CONTACT_METHOD_BUNDLE)
                && getArguments().getString(CONTACT_METHOD_BUNDLE) != null) {

            ContactMethod contactMethod;
            if (getArguments().getSerializable(CONTACT_METHOD_ADDRESS_BUNDLE) == null) {
                Persona persona = gartaBexAPI.getContactsService().
                        getPersonaByJid(getArguments().getString(CONTACT_METHOD_BUNDLE));
                contactMethod = persona.getJidContactMethod();

                if (contactMethod != null && !conversationContactMethods.contains(contactMethod)
                        && !EmergencyNumber.isEmergencyContact(contactMethod)) {
                    addContactMethodToRecepients(contactMethod, false);
                } else {
                    EmergencyNumber.isEmergencyContact(contactMethod);
                }
            } else {
                // With an address argument, the key is a contact lookup key. The contact's methods
                // are scanned for one whose address equals the argument, ignoring case; the last
                // match wins, and nothing is added when none matches.
                String lookupKey = getArguments().getString(CONTACT_METHOD_BUNDLE);
                Contact contact = gartaBexAPI.getContactsService().getContactByLookUpKey(lookupKey);

                String address = (String)getArguments().getSerializable(CONTACT_METHOD_ADDRESS_BUNDLE);
                ContactMethod tempContactMethod = null;

                for (ContactMethod contactMethod1 : contact.getContactMethods()) {
                    if (contactMethod1.getAddress().equalsIgnoreCase(address)) {
                        tempContactMethod = contactMethod1;
                    }
                }

                if (tempContactMethod != null) {
                    contactMethod = tempContactMethod;

                    if (!conversationContactMethods.contains(contactMethod) && !EmergencyNumber.isEmergencyContact(contactMethod)) {
                        addContactMethodToRecepients(contactMethod, false);
                    } else {
                        EmergencyNumber.isEmergencyContact(contactMethod);
                    }
                }
            }
        }

        // Forwarded text prefills the input and the send button is refreshed. Without a recipient
        // the button stays disabled.
        if (getArguments() != null
                && getArguments().containsKey(MESSAGE_FORWARD_BUNDLE)
                && getArguments().getString(MESSAGE_FORWARD_BUNDLE) != null
                && !getArguments().getString(MESSAGE_FORWARD_BUNDLE).equalsIgnoreCase("")) {
            inputMessage.setText(getArguments().getString(MESSAGE_FORWARD_BUNDLE));
            refreshSendButtonState();
        }

        // A raw contact method argument is added with a persona search, after a bare JID method
        // has been swapped for its persona's JID method. Duplicates and emergency numbers are
        // dropped without a dialog.
        if (getArguments() != null
                && getArguments().containsKey(REAL_CONTACT_METHOD_BUNDLE)
                && getArguments().getSerializable(REAL_CONTACT_METHOD_BUNDLE) != null) {
            ContactMethod contactMethod = (ContactMethod) getArguments().getSerializable(REAL_CONTACT_METHOD_BUNDLE);

            if (contactMethod.getPersona() == null && contactMethod.getContact() == null && contactMethod.getContactMethodType() == ContactMethod.ContactMethodType.JID) {
                Persona persona = gartaBexAPI.getContactsService().getPersonaByJid(contactMethod.getAddress());

                if (persona != null) {
                    contactMethod = persona.getJidContactMethod();
                }
            }
            if (!conversationContactMethods.contains(contactMethod) && !EmergencyNumber.isEmergencyContact(contactMethod)) {
                addContactMethodToRecepients(contactMethod, true);
            }

        }

        loadingAdContainer = rootView.findViewById(R.id.ad_loading_container);

        // The keyboard detector has to run before the tray is first opened, because
        // setAttachmentTrayVisible reads isKeyboardVisible to decide whether to delay showing the
        // tray.
        setKeyBoardListener();
        // Installs the empty placeholder adapter while contacts are not loaded, so the dropdown
        // has an adapter before onContactsLoaded arrives.
        refreshComposeContactsList(new ArrayList<Contact>());

        // With contacts permission, the contact load starts now and reports through
        // onContactsLoaded. Otherwise the answer to the permission request comes back through
        // onRequestPermissionsResult.
        if (EasyPermissions.hasPermissions(getActivity(), PermissionsUtil.CONTACTS_PERMISSIONS)) {
            gartaBexAPI.getContactsService().getContacts(false);
        } else {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(this, null, PERMISSIONS_REQUEST, PermissionsUtil.CONTACTS_PERMISSIONS);
        }

        // Restored attachments are redrawn. notifyScrollView rebuilds the whole strip on each
        // call, so calling it once per item repaints several times but ends with one preview per
        // attachment.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_MULTIMEDIA) && savedInstanceState.getSerializable(STATE_MULTIMEDIA) != null) {
            multiMediaMessages = (ArrayList<PendingMultiMediaMessage>) savedInstanceState.getSerializable(STATE_MULTIMEDIA);
            Logger.debug(TAG, "multiMediaMessages 1" + multiMediaMessages.size());
            for (PendingMultiMediaMessage pendingMultiMediaMessage: multiMediaMessages) {
                notifyScrollView(pendingMultiMediaMessage);
            }
            refreshSendButtonState();
        }

        // Shared text, links or images from the host activity's intent are applied after the
        // arguments and recipients have been set up.
        handleShareIntent();

        // A keyguard that is locked but not secure is dismissed so the compose screen shows over
        // it. The flag makes onDestroy re-enable it once.
        keyguardManager = (KeyguardManager) getContext().getSystemService(Context.KEYGUARD_SERVICE);
        keyguard = keyguardManager.newKeyguardLock(getActivity().getPackageName());
        if (keyguardManager.isKeyguardLocked() && !keyguardManager.isKeyguardSecure()) {
            keyguard.disableKeyguard();
            wasKeyGuardLocked = true;
        }

        // Saved text is applied last, so after recreation it replaces any forwarded or shared text
        // written above.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_MESSAGE)) {
            inputMessage.setText(savedInstanceState.getString(STATE_MESSAGE));
        }

        return rootView;
    }

    private void setupMoPubView(MoPubView adView){
        // Users with the ad-free entitlement get the whole ad area hidden and no banner request.
        // Others get a MoPub banner, given the API's location when one is known.
        if (gartaBexAPI!= null && gartaBexAPI.getUserService() != null && EntitlementUtil.hasAdFree(gartaBexAPI.getUserService().getLoggedInUser())) {
            adContainer.setVisibility(View.GONE);
        } else {
            adView.setAdUnitId(getString(R.string.mopub_banner_ad_detail_view_id));
            final Location location = (Location) gartaBexAPI.getLocation();
            if (location != null) {
                adView.setLocation(location);

            }
            adView.loadAd();
            // A loaded banner hides the loading placeholder, and a failed one shows it again
            // through showLoadingAdContainer. Click, expand and collapse events need no handling.
            adView.setBannerAdListener(new BannerAdListener() {
                @Override
                public void onBannerLoaded(MoPubView moPubView) {
                    Optional.ofNullable(loadingAdContainer).ifPresent(loadingAd->loadingAd.setVisibility(View.GONE));
                }

                @Override
                public void onBannerFailed(MoPubView moPubView, MoPubErrorCode errorCode) {
                    showLoadingAdContainer();
                }

                @Override
                public void onBannerClicked(MoPubView moPubView) {

                }

                @Override
                public void onBannerExpanded(MoPubView moPubView) {

                }

                @Override
                public void onBannerCollapsed(MoPubView moPubView) {

                }
            });
        }
    }

    private void showLoadingAdContainer(){
        // Runs after a banner failure. Users without the ad-free entitlement see the loading
        // placeholder; ad-free users lose the whole ad area. Nothing happens before the
        // placeholder view has been found.
        if (loadingAdContainer != null) {
            if (gartaBexAPI!= null && gartaBexAPI.getUserService() != null && !EntitlementUtil.hasAdFree(gartaBexAPI.getUserService().getLoggedInUser())) {
                loadingAdContainer.setVisibility(View.VISIBLE);
            } else {
                adContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        // Undoes the listener registration from onCreate and the keyguard change from
        // onCreateView, then destroys the banner if one was created.
        super.onDestroy();
        gartaBexAPI.getMessageService().removeListener(this);
        gartaBexAPI.getStoreService().removeStoreListener(this);
        if (wasKeyGuardLocked) {
            keyguard.reenableKeyguard();
            wasKeyGuardLocked = false;
        }
        Optional.ofNullable(moPubView).ifPresent(MoPubView::destroy);
    }   //  End onDestroy.

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();

        // Each resume reloads contacts, which leads to the contacts callbacks. It also resets the
        // sticker preview, so a sticker chosen before leaving is not sent by a later tap.
        gartaBexAPI.getContactsService().getContacts(false);
        stickerPreviewImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_stickers_placeholder));
        stickerPreviewView.setVisibility(View.GONE);
    }

    @Override
    public void onContactsLoaded(List<Contact> contacts) {
        Logger.debug(TAG, "onContactsLoaded()!");
        // The flag must be set before refreshing, because refreshComposeContactsList installs only
        // the empty placeholder adapter while it is false.
        isContactsLoaded = true;
        refreshComposeContactsList(contacts);
    }


    @Override
    public void onPersonasLoaded(List<Persona> personas) {
        Logger.debug(TAG, "onPersonasLoaded()!");
        // Personas are merged into the adapter built from contacts; refreshComposeContactsList
        // requested them with getPersonas.
        refreshComposePersonasList(personas);
    }

    @Override
    public void onContactsUpdated(List<Contact> contacts) {
        super.onContactsUpdated(contacts);
        Logger.debug(TAG, "onContactsUpdated()!");
        refreshComposeContactsList(contacts);
    }


    /**
     * Handles the result of a persona search while this fragment is visible.
     */
    @Override
    public void onSearchFinished(Persona persona, ContactMethod contactMethod) {
        // Persona search results are handled only while this fragment is visible to the user, so a
        // hidden compose screen leaves its recipients unchanged.
        if (getUserVisibleHint()) {
            handlePersonaSearch(persona, contactMethod);
        }
    }

    /**
     * Hnadles the persona search.
     *
     * @param persona The persona.
     * @param contactMethod The contact method.
     */
    private void handlePersonaSearch(final Persona persona, final ContactMethod contactMethod) {

        Logger.debug(TAG, "handlePersonaSearch() persona: " + persona + " contactMethod " + contactMethod);
        // A found persona affects a recipient only when one of its methods has the same address
        // and is TPTN or EMAIL, and only the first such method is used. The raw method then leaves
        // the list and searchMapping maps the persona's method to it. On the next frame its chip
        // is removed and the same method is re-added without a search.
        if (persona != null && conversationContactMethods.contains(contactMethod)) {

            if (persona.getContactMethods() != null) {
                for (ContactMethod tptnContactMethod : persona.getContactMethods()) {
                    if ((tptnContactMethod.getContactMethodType().equals(ContactMethod.ContactMethodType.TPTN)
                            && tptnContactMethod.getAddress().equals(contactMethod.getAddress()))
                            || (tptnContactMethod.getAddress().equals(contactMethod.getAddress())
                            && tptnContactMethod.getContactMethodType().equals(ContactMethod.ContactMethodType.EMAIL))) {

                        conversationContactMethods.remove(contactMethod);
                        searchMapping.put(tptnContactMethod, contactMethod);
                        contactsContainer.post(new Runnable() {
                            @Override
                            public void run() {
                                removeContactView(contactMethod, null);
                                addContactMethodToRecepients(contactMethod, false);
                            }
                        });

                        break;
                    }
                }

            }
        } else if (contactMethod != null && contactMethod.getContactMethodType().equals(ContactMethod.ContactMethodType.EMAIL) &&
                persona == null && conversationContactMethods.contains(contactMethod)) {
            // An email recipient with no matching persona stays listed, though
            // refreshSendButtonState does not count it. It opens the email-not-found dialog, whose
            // buttons lead to onSendEmailAnswered, and the keyboard is hidden behind the dialog.
            final SearchResultDialogFragment dialog = SearchResultDialogFragment.newInstance();
            dialog.setContactMethod(contactMethod);
            dialog.setGartaBexAPI(gartaBexAPI);
            dialog.setDialogTag(DIALOG_FRIEND_EMAIL_NOT_FOUND);
            dialog.show(this.getChildFragmentManager(), DIALOG_FRIEND_EMAIL_NOT_FOUND);
            UIUtils.setSoftKeyboardVisible(getActivity(), inputMessage, false);
            HashMap<String, String> singleMap = new HashMap<>();
            singleMap.put("screenname", ANALYTICS_SCREENNAME);
            gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("inviteContactTap", singleMap);
        } else if (persona == null && contactMethod != null && conversationContactMethods.contains(contactMethod) &&
                contactMethod.getContactMethodType() != null &&
                (contactMethod.getContactMethodType().equals(ContactMethod.ContactMethodType.PSTN_OTHER) ||
                        contactMethod.getContactMethodType().equals(ContactMethod.ContactMethodType.PSTN_HOME) ||
                        contactMethod.getContactMethodType().equals(ContactMethod.ContactMethodType.PSTN_WORK) ||
                        contactMethod.getContactMethodType().equals(ContactMethod.ContactMethodType.PSTN_MOBILE) ||
                        contactMethod.getContactMethodType().equals(ContactMethod.ContactMethodType.PSTN_HOME)) && contactMethod.getAddress() != null && contactMethod.getAddress().length() > 0) {
            // A phone-type recipient without a persona is parsed against the address book's
            // country. A region of US or CA keeps it. Any other non-empty region removes it from
            // the list and from the chips and shows the unsupported international number dialog; a
            // number whose region comes back as GB is removed. An unparsable number or an empty
            // region keeps the recipient.
            Phonenumber.PhoneNumber phoneNumber = getPhoneNumberFromInput(contactMethod.getAddress());
            if (phoneNumber != null) {
                String countryCode = PhoneUtils.getCountryFromCountryCode(phoneNumber);
                Logger.debug(TAG, "handlePersonaSearch() countryCode: " + countryCode);
                if (!TextUtils.isEmpty(countryCode)) {
                    if (!(countryCode.equalsIgnoreCase("US") || countryCode.equalsIgnoreCase("CA"))) {
                        Logger.debug(TAG, "handlePersonaSearch() Unsupported carrier so let's remove this recipient from group message. "
                                + "contactMethod.getAddress(): " + contactMethod.getAddress()
                                + ", countryCode: " + countryCode);
                        // Assigned before showDialog because onCreateDialog formats it into the
                        // dialog message.
                        unsupportedInternationalPhoneNumber = contactMethod.getAddress();

                        showDialog(UNSUPPORTED_INTERNATIONAL_NUMBER_DIALOG);
                        conversationContactMethods.remove(contactMethod);
                        if (contactsContainer != null && contactsContainer.findViewWithTag(contactMethod) != null) {
                            Logger.debug(TAG, "Removing the recipient from contactsContainer.");
                            contactsContainer.removeViewFromRow(contactsContainer.findViewWithTag(contactMethod));
                        }
                        changeSepratorsVisibility(root);
                        refreshSendButtonState();
                    } else {
                        Logger.debug(TAG, "handlePersonaSearch() PSTN Starts with +1, this recipient should be in group message. "
                                + "contactMethod.getAddress(): " + contactMethod.getAddress()
                                + ", countryCode: " + countryCode);
                    }
                }
            }
        }

    }

    /**
     * Returns the phone number from the input
     *
     * @param phoneNumber number as a String
     */
    private Phonenumber.PhoneNumber getPhoneNumberFromInput(String phoneNumber) {
        try {
            // libphonenumber uses the address book country as the default region for numbers
            // without a leading plus. A parse failure returns null, which leaves the recipient
            // untouched.
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            return util.parse(phoneNumber, gartaBexAPI.getStorage().getAddressBookCountryCode());
        } catch (NumberParseException ex) {
            Logger.debug(TAG, "NumberParseException was thrown: " + ex.toString());
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onContactsMatchCompleted() {
        super.onContactsMatchCompleted();
        // Finished contact matching starts a fresh contact load, which refreshes the suggestions
        // through the contacts callbacks.
        gartaBexAPI.getContactsService().getContacts(false);
    }

    @Override
    public boolean isSmsCompose() {
        return false;
    }

    /**
     * Adds a recipient view to the address bar.
     *
     * @param contactMethod The ContactMethod.
     * @param shouldSearch  Whether a persona should be searched for the contact method.
     */
    public void addContactToAddressBar(final ContactMethod contactMethod, boolean shouldSearch) {

        // Builds one recipient chip. A null method or a detached fragment adds nothing.
        if (contactMethod == null) {
            //prefer not to crash on a null contactmethod. Something else is wrong
            return;
        }
        Logger.debug(TAG, "addContactToAddressBar() " + ((ContactMethodImpl) contactMethod).toDebugString());
        Drawable icon = null;
        if (getActivity() == null) {
            return;
        }
        // Methods of the user's own persona never get a chip. They are dropped from the list, the
        // send state and separators are refreshed, and a toast explains why.
        if (gartaBexAPI.getUserService().isLoggedIn() &&
                gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona().getContactMethods().contains(contactMethod)) {

            // Contact your self error

            if (conversationContactMethods.contains(contactMethod)) {
                conversationContactMethods.remove(contactMethod);
            }
            refreshSendButtonState();
            changeSepratorsVisibility(root);
            Toast.makeText(getActivity(), getString(R.string.contact_your_self_error), Toast.LENGTH_SHORT).show();

            return;
        }
        final View contactView = View.inflate(getActivity(), R.layout.conversation_item_contact, null);
        // The method is the chip's tag; removeContactView, findViewWithTag and the spinner
        // listener all locate chips through it.
        contactView.setTag(contactMethod);

        changeContactViewBackground(contactView, contactMethod);

        final Spinner spinner = (Spinner) contactView
                .findViewById(R.id.composeContactMethodsSpinner);

        setContactViewClickListener(contactView, spinner);


        // Only methods backed by a contact or a persona get a picker listing their sibling
        // methods.
        if (contactMethod.getContact() != null || contactMethod.getPersona() != null) {
            createContactMethodPicker(contactView, contactMethod, spinner);
        }
        if (shouldSearch) {
            searchedMethod = contactMethod;
            // HANDLER methods get no chip here. They leave the list and FindUserActivity searches
            // for the address; the chosen user is added later from onActivityResult.
            if (contactMethod.getContactMethodType() == ContactMethod.ContactMethodType.HANDLER) {

                if (conversationContactMethods.contains(contactMethod)) {
                    conversationContactMethods.remove(contactMethod);
                }
                Intent intent = new Intent(getActivity(), FindUserActivity.class);
                intent.putExtra("com.gartabex.android.INTENT_SEARCH_CONSTRAINT", contactMethod.getAddress());
                startActivityForResult(intent, REQUEST_SEARCH_USER);
                return;
            } else {
                // Other types are searched synchronously. On a hit, handlePersonaSearch posts its
                // chip rebuild, which therefore runs after this method has added the chip.
                Persona persona = gartaBexAPI.getContactsService().searchPersona(contactMethod);
                if (persona != null) {
                    handlePersonaSearch(persona, searchedMethod);
                }
            }
        }
        // The label is the contact or persona display name. Without either, it is the formatted
        // address of the original method recorded in searchMapping, or else the method's own
        // address, together with the default profile icon. A label that is a valid phone number is
        // shown formatted.
        String fullName = null;

        Persona persona = null;
        if (contactMethod.getContact() != null) {
            persona = contactMethod.getContact();
        } else {
            persona = contactMethod.getPersona();
        }

        if (persona == null) {

            ContactMethod tempContactMethod = searchMapping.get(contactMethod);

            if (tempContactMethod != null) {
                fullName = TextUtil.getFormattedContactMethodAddress(tempContactMethod, getActivity());
            } else {
                fullName = TextUtil.getFormattedContactMethodAddress(contactMethod, getActivity());
            }

            icon = getResources().getDrawable(R.drawable.ic_default_profile);
        } else {
            fullName = TextUtil.getContactDisplayString(persona, getActivity().getString(R.string.unknown_contact));
        }
        String phoneNumber = "";
        if (PhoneUtils.isValidPhoneNumber(fullName)) {
            phoneNumber = PhoneUtils.formatPhoneNumber(fullName);
        }


        ((TextView) contactView.findViewById(R.id.contactName)).
                setText(!Util.isEmpty(phoneNumber) ? phoneNumber : fullName);


        ImageView contactAvatarView = (ImageView) contactView.findViewById(R.id.contactAvatarView);

        // Without a default icon, the placeholder is a character drawable built from the contact
        // or persona. The avatar request uses the contact's URLs and is square, at the configured
        // avatar width.
        Drawable iconReplacement = icon != null ? icon : UIUtils.createCharacterDrawable(contactMethod.getContact() != null ? contactMethod.getContact() : contactMethod.getPersona(), getActivity(), false);
        gartaBexAPI.getImageLoaderService().getAvatar(UIUtils.getAvatarUrls(contactMethod.getContact()),
                iconReplacement,
                contactAvatarView, false,
                (int) getResources().getDimension(R.dimen.conversation_avatar_width),
                (int) getResources().getDimension(R.dimen.conversation_avatar_width));

        // The chip is appended to the wrapping rows. The scroll to the bottom is posted so it uses
        // the height after the new row is laid out.
        contactsContainer.addViewToRow(contactView);

        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, scrollView.getHeight());
            }
        });

        // Removing a chip uses the spinner's current selection when there is one, because picking
        // another method changes which method sits in the list.
        contactView.findViewById(R.id.clearContact).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                removeContactView(spinner.getSelectedItem() != null ? (ContactMethod) spinner.getSelectedItem() : contactMethod, contactView);
                changeSepratorsVisibility(root);
            }
        });


        inputMessage.requestFocus();
        changeSepratorsVisibility(root);


        // With exactly two recipients, focus moves to the message input and its keyboard. With any
        // other count, the search field keeps focus for more recipients.
        if (conversationContactMethods.size() == 2) {
            inputMessage.requestFocus();
            UIUtils.setSoftKeyboardVisible(getActivity(), inputMessage, true);
        } else {
            searchContact.requestFocus();
            UIUtils.setSoftKeyboardVisible(getActivity(), searchContact, true);
        }

    }

    private void changeSepratorsVisibility(View view) {

        final View contactsSeprator = view.findViewById(R.id.contactsSeparator);
        final View scrollViewSeparator = view.findViewById(R.id.scrollViewSeparator);

        // Posted so that heights are measured after layout. Both separators are hidden first. With
        // recipients present, the scroll view separator shows when the chips are taller than the
        // scroll view, and the contacts separator otherwise; with no recipients both stay hidden.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                contactsSeprator.setVisibility(View.GONE);
                scrollViewSeparator.setVisibility(View.GONE);
                boolean showScrollBar = scrollView.getHeight() < contactsContainer.getHeight();
                if (!conversationContactMethods.isEmpty() && showScrollBar) {
                    scrollViewSeparator.setVisibility(View.VISIBLE);
                } else if (!conversationContactMethods.isEmpty() && !showScrollBar) {
                    contactsSeprator.setVisibility(View.VISIBLE);
                }
            }
        });

    }

    private void changeContactViewBackground(View contactView, ContactMethod contactMethod) {
        Logger.debug(TAG, "changeContactViewBackground() " + contactMethod);
        // Reads the themed chip background, falling back to conversation_item_background. TPTN
        // methods and persona-only methods get the app-user background instead; the TypedArray is
        // recycled either way.
        int[] attrs = new int[]{
                R.attr.conversation_item_background
        };
        TypedArray typedArr = getActivity().obtainStyledAttributes(attrs);
        int backgroundRes = typedArr.getResourceId(0, R.drawable.conversation_item_background);

        if (contactMethod.getContactMethodType().equals(ContactMethod.ContactMethodType.TPTN)
                || (contactMethod.getContact() == null && contactMethod.getPersona() != null)) {

            contactView.findViewById(R.id.conversation_item_container).setBackgroundResource(R.drawable.conversation_item_background_gartabex);
        } else {
            contactView.findViewById(R.id.conversation_item_container).setBackgroundResource(backgroundRes);
        }
        typedArr.recycle();

    }

    /**
     * Used during create/restore for populating the contact method spinners.
     *
     * @param contactView   The contact view
     * @param contactMethod The contact method.
     * @param spinner       The spinner.
     */
    @SuppressWarnings("unchecked")
    private void createContactMethodPicker(final View contactView, final ContactMethod contactMethod, final Spinner spinner) {
        // The picker lists every method of the backing contact, or of the persona when there is no
        // contact. The selection listener indexes the same lists by position.
        List<ContactMethod> contactMethods = new ArrayList<ContactMethod>();
        if (contactMethod.getContact() != null) {
            contactMethods = contactMethod.getContact().getContactMethods();
        } else if (contactMethod.getPersona() != null) {
            contactMethods = contactMethod.getPersona().getContactMethods();
        }

        ComposeContactListAdapter adapter = new ComposeContactListAdapter(getActivity(), contactMethods, -1, gartaBexAPI, false);
        adapter.setContactsLoaded(!gartaBexAPI.getContactsService().isContactLoading());
        spinner.setAdapter(adapter);

        spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            // State kept across this chip's selections: selectionCount lets the listener skip the
            // adapter's initial selection, and oldContactMethod tracks which method currently sits
            // in the recipient list.
            int selectionCount = 0;
            ContactMethod oldContactMethod = contactMethod;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {

                Logger.debug(TAG, "onItemSelected(), position: " + position);
                ContactMethod chosenContactMethod = null;
                if (contactMethod.getContact() != null && !contactMethod.getContact().getContactMethods().isEmpty()) {
                    chosenContactMethod = contactMethod.getContact().getContactMethods().get(position);
                } else if (contactMethod.getPersona() != null && !contactMethod.getPersona().getContactMethods().isEmpty()) {
                    chosenContactMethod = contactMethod.getPersona().getContactMethods().get(position);
                }

                // The first selection is the initial one set by the adapter.
                if (selectionCount++ >= 1 && chosenContactMethod != null) {
                    Logger.debug(TAG, "Selected: " + chosenContactMethod);
                    contactsContainer.setRowItemSelection(contactView);
                    changeAvatarButtonState(contactView, false, spinner);
                    // Switching to another method that is already a recipient shows the duplicate
                    // toast and leaves the old method in place. Selecting the current method again
                    // just refreshes it.
                    if (!chosenContactMethod.equals(oldContactMethod)) {
                        if (isContactMethodAlreadyAdded(chosenContactMethod)) {
                            return;
                        }
                    }
                    // Swaps the method in the list and retags the chip, so later removals and
                    // lookups follow the new choice. The background is redrawn because it depends
                    // on the method type.
                    conversationContactMethods.remove(oldContactMethod);
                    conversationContactMethods.add(chosenContactMethod);
                    oldContactMethod = chosenContactMethod;
                    contactView.setTag(chosenContactMethod);

                    changeContactViewBackground(contactView, chosenContactMethod);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Logger.debug(TAG, "nothingSelected()");
            }
        });
    }

    private void changeAvatarButtonState(View contactView, boolean switchToAvatarView, Spinner spinner) {
        Logger.debug(TAG, "changeAvatarButtonChange(), spinner: " + spinner + ", destroy: " + switchToAvatarView);

        // Toggles a chip between its avatar and its clear button. Called with false on a chip that
        // shows its avatar, it shows the clear button and opens the spinner; on a chip already
        // showing the clear button, it goes back to the avatar. Called with true it always shows
        // the avatar, which is how the other chips collapse.
        boolean showClearButton = !switchToAvatarView && contactView.findViewById(R.id.contactAvatarView).getVisibility() == View.VISIBLE;

        if (spinner != null && showClearButton) {
            Logger.debug(TAG, "start showing dropdown");
            spinner.performClick();
        }

        contactView.findViewById(R.id.clearContact).setVisibility(showClearButton ? View.VISIBLE : View.GONE);
        contactView.findViewById(R.id.contactAvatarView).setVisibility(showClearButton ? View.GONE : View.VISIBLE);
    }

    /**
     * @param contactMethod To be checked if it is in the conversation or not.
     */
    private boolean isContactMethodAlreadyAdded(ContactMethod contactMethod) {
        // TPTN recipients match by address alone and every other recipient by equals. A match
        // shows the duplicate toast, so callers can simply return.
        for (ContactMethod conversationContactMethod : conversationContactMethods) {
            if (conversationContactMethod.getContactMethodType().equals(ContactMethod.ContactMethodType.TPTN)) {
                if (conversationContactMethod.getAddress().equals(contactMethod.getAddress())) {
                    Toast.makeText(getActivity(), R.string.error_contact_added, Toast.LENGTH_SHORT).show();
                    return true;
                }
            } else if (conversationContactMethod.equals(contactMethod)) {
                Toast.makeText(getActivity(), R.string.error_contact_added, Toast.LENGTH_SHORT).show();
                return true;
            }
        }
        return false;
    }

    /**
     * Removes a contact from the views.
     *
     * @param contactMethod The ContactMethod.
     * @param contactView   The contact view.
     */
    private void removeContactView(ContactMethod contactMethod, View contactView) {
        // Removes the given method and, when a view is given, also that view's tag, which can
        // differ after a spinner change. Without a view, each row is searched and its first chip
        // tagged with an equal method is removed. The send state is refreshed at the end.
        conversationContactMethods.remove(contactMethod);

        if (contactView != null) {
            contactsContainer.removeViewFromRow(contactView);
            conversationContactMethods.remove((ContactMethod) contactView.getTag());
        } else {
            for (int i = 0; i < contactsContainer.getChildCount(); i++) {
                LinearLayout linearLayout = (LinearLayout) contactsContainer.getChildAt(i);

                for (int j = 0; j < linearLayout.getChildCount(); j++) {

                    ContactMethod tag = (ContactMethod) linearLayout.getChildAt(j).getTag();
                    if (tag != null && tag.equals(contactMethod)) {
                        contactsContainer.removeViewFromRow(linearLayout.getChildAt(j));
                        break;
                    }
                }
            }
        }
        refreshSendButtonState();
    }

    /**
     * Sets the click listener for a contact view.
     *
     * @param contactView The contact view.
     * @param spinner     The spinner.
     */
    private void setContactViewClickListener(final View contactView,
                                             final Spinner spinner) {

        contactView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Tapping a chip collapses every other chip back to its avatar, marks this one as
                // selected in its row, and toggles its clear button and picker.
                for (int i = 0; i < contactsContainer.getChildCount(); i++) {
                    LinearLayout linearLayout = (LinearLayout) contactsContainer.getChildAt(i);

                    for (int j = 0; j < linearLayout.getChildCount(); j++) {
                        if (linearLayout.getChildAt(j) != contactView) {
                            changeAvatarButtonState(linearLayout.getChildAt(j), true, null);
                        }
                    }
                }

                contactsContainer.setRowItemSelection(contactView);
                changeAvatarButtonState(contactView, false, spinner);
            }
        });
    }

    private void refreshSendButtonState() {
        //send button enabled if user has added one recipient
        int recipientCount = 0;
        // Email recipients without a persona are not counted. Example: one such email plus one
        // phone number gives a count of 1 and enables the buttons; the email alone gives 0 and
        // disables the attachment, GIF and send buttons.
        for (ContactMethod cm : conversationContactMethods) {
            if (cm != null && cm.getContactMethodType().equals(ContactMethod.ContactMethodType.EMAIL) && cm.getPersona() == null) {
                continue;
            }
            recipientCount++;
        }

        boolean enableButton = recipientCount >= 1;
        multimediaMenu.setEnabled(enableButton);
        inputSearchBar.setEnabled(enableButton);
        // Sending also needs text in the input or at least one pending attachment.
        boolean sendButtonEnabled = enableButton && (!Util.isEmpty(inputMessage.getText().toString()) ||( multiMediaMessages != null && !multiMediaMessages.isEmpty()));
        if (sendButtonEnabled) {
            sendButton.setTag(TAG_SEND_BUTTON_NORMAL);
            sendButton.setImageResource(R.drawable.send_button);
            sendButton.setEnabled(true);
        } else {
            sendButton.setTag(TAG_SEND_BUTTON_NORMAL);
            sendButton.setImageResource(R.drawable.send_button);
            sendButton.setEnabled(false);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View v) {
        // Handles the attachment button, which toggles the tray, and the GIF button, which starts
        // FindGifsActivity from the host activity and logs a tap event.
        if(v.getId() == R.id.attachmentsButton){
            setAttachmentTrayVisible(!isAttachmentTrayVisible());
        }else if(v.getId() == R.id.input_bar_button) {
            Intent intent = new Intent(getActivity(), FindGifsActivity.class);
            getActivity().startActivityForResult(intent, REQUEST_SELECT_GIF);
            HashMap<String, String> singleMap = new HashMap<>();
            singleMap.put("screenname", "gif");
            gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("sendGifTapped", singleMap);
        }
    }

    private boolean isAttachmentTrayVisible(){
        // The tray counts as visible only when the media menu fragment is attached and its
        // placeholder is shown.
        return getChildFragmentManager().findFragmentByTag(MultiMediaMenuFragment.TAG) != null
                && bottomOptionMenuLinearLayout.getVisibility() == View.VISIBLE;
    }

    private boolean isStickerTrayVisible(){
        return getChildFragmentManager().findFragmentByTag("StickerTrayFragment") != null
                && bottomOptionMenuLinearLayout.getVisibility() == View.VISIBLE;
    }

    private void setAttachmentTrayVisible(boolean visible){
        // Does nothing when the tray is already in the requested state. Opening replaces the
        // placeholder's content with the media menu on the back stack. If the keyboard is up, it
        // is hidden first and the placeholder is shown 300 ms later, because the keyboard listener
        // hides the placeholder while the keyboard is visible.
        if(visible != isAttachmentTrayVisible()) {
            if(visible) {
                try {
                    // A commit that throws, for example after the state has been saved, is logged
                    // and the tray stays closed.
                    getChildFragmentManager().beginTransaction()
                            .addToBackStack(MultiMediaMenuFragment.TAG)
                            .replace(R.id.bottom_actions_placeHolder, MultiMediaMenuFragment.getInstance(), MultiMediaMenuFragment.TAG)
                            .commit();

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
                }catch(Exception ex){
                    Logger.error(TAG, ex);
                }
            }else{
                // Closing hides the placeholder at once and reopens the keyboard on the message
                // input 300 ms later.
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
    private boolean isKeyboardVisible = false;

    private void setKeyBoardListener() {
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Runs on every layout pass of the root and compares this fragment's height with
                // the window's. Example: a 700 px fragment in a 1920 px window gives about 0.36,
                // so the keyboard counts as visible and any open tray is hidden.
                double viewHeight = getView().getHeight();
                double rootViewHeight = getView().getRootView().getHeight();
                // The fragment shrinks below 60% of the window when the soft keyboard is shown.
                if (viewHeight / rootViewHeight < 0.60) {
                    isKeyboardVisible = true;
                    if (bottomOptionMenuLinearLayout.getVisibility() == View.VISIBLE) {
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
        });
    }

    /**
     * Keyguard state from onCreateView: the lock handle, and a flag recording whether this screen
     * dismissed the keyguard, which onDestroy uses to re-enable it.
     */
    private KeyguardManager.KeyguardLock keyguard;
    private KeyguardManager keyguardManager;
    private boolean wasKeyGuardLocked = false;
    private MoPubView moPubView;

    private void handleShareIntent(){

        // Reads the host activity's intent, so share data is picked up whatever arguments this
        // fragment was given.
        Intent intent = getActivity().getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        Logger.debug(TAG, "intent " + intent);
        Logger.debug(TAG, "extras " + intent.getExtras());

        if (Intent.ACTION_SEND.equals(action) && type != null) {

            if ("text/plain".equals(type)) {

                String text = intent.getStringExtra(Intent.EXTRA_TEXT);

                Matcher matcher = null;

                if (text != null) {
                    inputMessage.setText(text);
                    try {
                        matcher = Patterns.WEB_URL.matcher(text);
                    } catch (Exception ex) {
                        Logger.error(TAG, ex);
                    }
                }
                String uri = "";
                if (matcher != null) {
                    while (matcher.find()) {
                        Logger.debug(TAG, "find group "+matcher.group());
                        if (matcher.group().startsWith("http") || matcher.group().startsWith("www")) {
                            uri = matcher.group().startsWith("www") ? "http://" + matcher.group() : matcher.group();
                        }
                    }
                }
                if (!TextUtils.isEmpty(uri)) {
                    Logger.debug(TAG, "uri "+uri);
                    // do the parsing.
                    OkHttpClient client = new OkHttpClient();
                    Request httprequest = new Request.Builder().url(uri).build();

                    // The page is fetched asynchronously. On failure nothing is attached and the
                    // shared text stays in the input.
                    client.newCall(httprequest).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Logger.error(TAG, e);
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // Responses other than 200 are closed and ignored; a 200 body is read
                            // whole as a string.
                            if (response != null && response.code() != HttpURLConnection.HTTP_OK) {
                                response.close();
                            }
                            if (response != null && response.code() == HttpURLConnection.HTTP_OK) {
                                if (response.body() != null) {

                                    String respStr = null;

                                    try {
                                        respStr = response.body().string();
                                    } catch (IOException ex) {
                                        Logger.error(TAG, ex);
                                    }

                                    if (!TextUtils.isEmpty(respStr)) {

                                        Elements elements = null;

                                        try {
                                            // Jsoup scans the meta tags, and the first og:image
                                            // content becomes a picture attachment. It is handed
                                            // to onPictureSelected on the UI thread and dropped if
                                            // the fragment has been detached.
                                            Document document = Jsoup.parse(respStr);
                                            elements = document.getElementsByTag("meta");
                                        } catch (Exception serviceEx) {
                                            if (GeneralUtil.shouldOverrideDebug) {
                                                Logger.debug(TAG, serviceEx.toString());
                                            }
                                        }
                                        if (elements != null) {
                                            for (Element element : elements) {
                                                if (element.hasAttr("property") && element.attr("property").equalsIgnoreCase("og:image")) {

                                                    final String metaContent = element.attr("content");

                                                    if (getActivity() != null) {
                                                        getActivity().runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                onPictureSelected(metaContent);
                                                            }
                                                        });
                                                    }
                                                    break;
                                                }
                                            }

                                        }
                                    }
                                }
                            }
                        }
                    });

                }

            } else if (type.startsWith("image/")) {
                // An image share puts any shared caption into the input and queues the stream as
                // an attachment, with the MIME type falling back to image/jpeg.
                String text = intent.getStringExtra(Intent.EXTRA_TEXT);
                inputMessage.setText(text);
                Uri imageUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (imageUri != null) {
                    // The stream extra is replaced with null in the intent, so a later pass over
                    // the same intent does not queue the image again.
                    intent.putExtra(Intent.EXTRA_STREAM, (Parcelable[]) null);
                    String mimeType = MediaUtil.getMimeType(getActivity(), imageUri.toString(), "image/jpeg");
                    final PendingMultiMediaMessage pendingMultiMediaMessage = new PendingMultiMediaMessage(imageUri.toString(),
                            ImageLoaderService.MultiMediaAssetType.Message,
                            mimeType);

                    if (multiMediaMessages == null) {
                        multiMediaMessages = new ArrayList<PendingMultiMediaMessage>();
                    }
                    if (!multiMediaMessages.contains(pendingMultiMediaMessage)) {
                        multiMediaMessages.add(pendingMultiMediaMessage);
                        Logger.debug(TAG, "multiMediaMessages 2" + multiMediaMessages.size());
                    }
                    // The preview is drawn on a later turn of the main thread rather than inline.
                    Handler mainHandler = new Handler(Looper.getMainLooper());

                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            notifyScrollView(pendingMultiMediaMessage);
                        }
                    };
                    mainHandler.post(myRunnable);
                }
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)
                && type != null) {
            if (type.startsWith("image/")) {
                // Multiple shared images are all queued, with duplicates skipped by contains. The
                // three-item limit of onPictureSelected does not apply here, and a single posted
                // task redraws the previews.
                ArrayList<Uri > imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (imageUris != null) {
                    if (multiMediaMessages == null) {
                        multiMediaMessages = new ArrayList<PendingMultiMediaMessage>();
                    }
                    for (Uri imageUri: imageUris) {
                        String mimeType = MediaUtil.getMimeType(getActivity(), imageUri.toString(), "image/jpeg");
                        final PendingMultiMediaMessage pendingMultiMediaMessage = new PendingMultiMediaMessage(imageUri.toString(),
                                ImageLoaderService.MultiMediaAssetType.Message,
                                mimeType);
                        if (!multiMediaMessages.contains(pendingMultiMediaMessage)) {
                            multiMediaMessages.add(pendingMultiMediaMessage);
                            Logger.debug(TAG, "multiMediaMessages 3" + multiMediaMessages.size());
                        }
                    }
                    final Handler mainHandler = new Handler(Looper.getMainLooper());

                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            for (PendingMultiMediaMessage pendingMultiMediaMessage: multiMediaMessages) {
                                notifyScrollView(pendingMultiMediaMessage);
                            }
                        }
                    };
                    mainHandler.post(myRunnable);
                }
            }
        }
    }
    /**
     * Adds a contact method to the message recipients.
     *
     * @param contactMethod the contact method
     * @param searchContact if a persona should be searched for the contact method
     */
    void addContactMethodToRecepients (ContactMethod contactMethod, boolean searchContact){
        // Once the configured maximum is reached, a new recipient opens the limit dialog instead.
        // Example: with a maximum of 10 and ten recipients already chosen, an eleventh is refused.
        if (conversationContactMethods.size() < gartaBexAPI.getFirebaseConfigService().getMaxConvoRecepients()) {
            Logger.debug(TAG, "gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona().getJidContactMethod().getAddress(): "
                    + gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona().getJidContactMethod().getAddress());
            Logger.debug(TAG, "contactMethod.getAddress()" + contactMethod.getAddress());
            // A method whose address equals the user's own JID address, ignoring case, is not
            // listed but still goes to addContactToAddressBar. The list is updated first so that
            // the focus rule and the send-state count in the following calls include the new
            // recipient.
            if (gartaBexAPI.getUserService() != null && gartaBexAPI.getUserService().isLoggedIn()) {
                if (!gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona()
                        .getJidContactMethod().getAddress().equalsIgnoreCase(contactMethod.getAddress())) {
                    conversationContactMethods.add(contactMethod);
                }
            }

            addContactToAddressBar(contactMethod, searchContact);
            refreshSendButtonState();
            changeSepratorsVisibility(root);
        } else {
            showDialog(LIMIT_RECEPIENTS_DIALOG);
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (100 == requestCode) {
            // Request code 100 is forwarded to the entitlements dialog fragment, with a progress
            // dialog shown while the purchase is processed.
            Fragment fragment = getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_ENTITLEMENTS);

            if (fragment != null) {
                showProgressDialog(getString(R.string.message_processing_purchase));
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        } else if (REQUEST_SEARCH_USER == requestCode) {
            // A user picked in FindUserActivity comes back as a JID under
            // CONTACT_METHOD_ADDRESS_BUNDLE. It is added without another persona search because it
            // already came from a search.
            if (resultCode == Activity.RESULT_OK) {
                String jid = null;
                if (data != null) {
                    jid = data.getStringExtra(CONTACT_METHOD_ADDRESS_BUNDLE);
                }
                ContactMethod contactMethod = null;
                if (jid != null) {
                    contactMethod = gartaBexAPI.getContactsService().getContactMethodByJid(jid);
                }


                if (contactMethod != null) {
                    addContactMethodToRecepients(contactMethod, false);
                }
                refreshSendButtonState();
            }

        } else if(requestCode == REQUEST_SELECT_GIF){
            // A chosen GIF is reduced to its best rendition URL and sent at once through
            // onGifSelected.
            if(data != null) {
                Gfycat imReceived = data.getParcelableExtra("gfycat");
                if (imReceived != null) {
                    onGifSelected(MediaUtil.selectBestGfycat(imReceived).toString());
                }
            }
        } else {
            // Every other result goes to the media menu fragment, if it is attached.
            MultiMediaMenuFragment fragment = (MultiMediaMenuFragment) getChildFragmentManager().findFragmentByTag(MultiMediaMenuFragment.TAG);
            if(fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    private final FontableEditText.OnGifImageSelected onGifImageSelected = new FontableEditText.OnGifImageSelected() {
        @Override
        public void onGifImageSelected(Uri trademarkIcon, ClipDescription description, Uri linkUri) {
            // A keyboard-inserted image is sent immediately with the current text and any pending
            // attachments, preferring the link URI over the content URI. The queue is then dropped
            // and the screen moves to the conversation.
            final List<ContactMethod> contactMethods = fetchContactMethodsFromSDK(conversationContactMethods);
            conversation = gartaBexAPI.getMessageService().getConversation(contactMethods);
            PendingMultiMediaMessage pendingMultiMediaMessage = new PendingMultiMediaMessage((linkUri != null ? linkUri : trademarkIcon).toString(), ImageLoaderService.MultiMediaAssetType.Message, description.getMimeType(0));
            if (multiMediaMessages == null) {
                multiMediaMessages = new ArrayList<PendingMultiMediaMessage>();
            }
            multiMediaMessages.add(pendingMultiMediaMessage);

            if (conversation.getType() == 1) {
                gartaBexAPI.getMessageService().sendMessage(conversation, multiMediaMessages,
                        inputMessage.getText().toString().trim(), null);
            } else if (conversation.getType() == 2) {
                gartaBexAPI.getMessageService().sendGroupMessage(conversation,
                        multiMediaMessages, inputMessage.getText().toString().trim(), null);
            }
            multiMediaMessages = null;

            if (conversation != null) {
                Logger.debug(TAG, "onGifSelected – moveToConversationScreen(" + conversation.getId() + ")");
            }
            moveToConversationScreen(conversation);

            inputMessage.setText("");
        }
    };
    /**
     * Refreshes the contact suggestions of the search field.
     */
    private void refreshComposeContactsList(List<Contact> localContacts) {
        if (this.getActivity() == null){
            return;
        }
        // Until onContactsLoaded sets the flag, the search field gets an empty adapter that
        // carries the loading state. An open dropdown is reopened on the next frame so it reflects
        // the new adapter.
        if (!isContactsLoaded) {
            Logger.debug(TAG, "refreshComposeContactsList() skipped contacts not loaded");
            ArrayList<Contact> dummyContactsList = new ArrayList<Contact>();
            contactListAdapter = new ComposeContactListAdapter(
                    getActivity(), dummyContactsList, gartaBexAPI);
            searchContact.setAdapter(contactListAdapter);
            contactListAdapter.setContactsLoaded(!gartaBexAPI.getContactsService().isContactLoading());
            final boolean isShowing = searchContact.isPopupShowing();
            searchContact.post(new Runnable() {
                @Override
                public void run() {
                    if (isShowing) {
                        searchContact.showDropDown();
                    }
                }
            });

            return;
        }

        // If there is text in any of the search boxes don't populate the list
        if (TextUtils.isEmpty(searchContact.getText())
                && contactListAdapter != null && contactListAdapter.getCount() != 0) {

            // Once contacts are loaded, the adapter is rebuilt only while the search field is
            // empty and the current adapter has rows, so a typed query keeps its list. Personas
            // are then requested and merged in by onPersonasLoaded.
            contactListAdapter = new ComposeContactListAdapter(
                    getActivity(), localContacts, gartaBexAPI);
            contactListAdapter.setContactsLoaded(!gartaBexAPI.getContactsService().isContactLoading());
            searchContact.setAdapter(contactListAdapter);

            if (searchContact.isPopupShowing()) {
                searchContact.showDropDown();
            }
            gartaBexAPI.getContactsService().getPersonas();
        }
    }

    private void refreshComposePersonasList(List<Persona> personas) {
        if (this.getActivity() == null){
            return;
        }

        // If there is text in any of the search boxes don't populate the list
        if (isContactsLoaded && TextUtils.isEmpty(searchContact.getText())
                && contactListAdapter != null && contactListAdapter.getCount() != 0) {

            // Personas are merged into the existing adapter under the same conditions as the
            // contact rebuild, plus the loaded flag.
            contactListAdapter.populatePersonaMethods(personas);
            contactListAdapter.notifyDataSetChanged();

            if (searchContact.isPopupShowing()) {
                searchContact.showDropDown();
            }
        }
    }

    private List<ContactMethod> fetchContactMethodsFromSDK(List<ContactMethod> conversationContactMethods) {
        ArrayList<ContactMethod> list = new ArrayList<ContactMethod>();

        // For each recipient, the stored contact and persona are looked up again. TPTN and EMAIL
        // methods with a persona become that persona's JID method. Any other method keeps its
        // address and type but is fetched again, owned by the contact when one is found and by the
        // persona otherwise. Example: an EMAIL method with persona P and a mobile method with
        // contact C yield P's JID method, the mobile method under C, and the user's own JID
        // method.
        for (ContactMethod contactMethod: conversationContactMethods) {
            ContactsService contactsService = gartaBexAPI.getContactsService();
            String contactLooupKey = contactMethod.getContact() != null ? contactMethod.getContact().getContactLookupKey() : null;
            Contact contact = contactsService.getContactByLookUpKey(contactLooupKey);
            Persona persona = gartaBexAPI.getContactsService().getPersonaByJid(contactMethod.getPersona() != null ? JidUtil.getJid(contactMethod.getPersona().getJidContactMethod()) : null);
            if (contactMethod.getContactMethodType().equals(ContactMethod.ContactMethodType.TPTN) && persona != null) {
                list.add(gartaBexAPI.getContactsService().getAndAddContactMethod(persona, persona.getJidContactMethod().getAddress(), persona.getJidContactMethod().getContactMethodType(), persona, contact));
            } else if (contactMethod.getContactMethodType().equals(ContactMethod.ContactMethodType.EMAIL) && persona != null) {
                list.add(gartaBexAPI.getContactsService().getAndAddContactMethod(persona, persona.getJidContactMethod().getAddress(), persona.getJidContactMethod().getContactMethodType(), persona, contact));
            } else {
                if (contact != null) {
                    list.add(gartaBexAPI.getContactsService().getAndAddContactMethod(contact, contactMethod.getAddress(), contactMethod.getContactMethodType(), persona, contact));
                } else {
                    list.add(gartaBexAPI.getContactsService().getAndAddContactMethod(persona, contactMethod.getAddress(), contactMethod.getContactMethodType(), persona, contact));
                }
            }
        }
        // The user's own JID method is appended, so the result has one more entry than the
        // recipient list; the analytics loop on send skips it.
        list.add(gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona().getJidContactMethod());
        return list;
    }

    /**
     * The AlertDialog fragment for searching User by mail.
     */
    public static class SearchResultDialogFragment extends DialogFragment {

        /**
         * Keys for saving the dialog's fields. The fields are set through setters and would
         * otherwise be lost when the dialog is recreated.
         */
        private static final String ARG_PERSONA = "com.gartabex.android.ARG_PERSONA";
        private static final String ARG_CONTACTMETHOD = "com.gartabex.android.ARG_CONTACTMETHOD";
        private static final String ARG_DIALOG_TAG = "com.gartabex.android.ARG_DIALOG_TAG";

        private Persona persona;
        private ContactMethod contactMethod;
        private String dialogTag;
        private Dialog dialog;
        private GartaBexAPI gartaBexAPI;

        static SearchResultDialogFragment newInstance() {
            return new SearchResultDialogFragment();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onDismiss(DialogInterface dialog) {
            // Every dismissal, including one after a button press, reports to the parent. The
            // dialog must therefore be shown from this fragment's child fragment manager.
            super.onDismiss(dialog);
            ((GroupComposeFragment) getParentFragment()).onSearchResultDialogFragmentDismissed(dialogTag, persona, contactMethod);
        }   //  End onDismiss.

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (savedInstanceState != null) {
                persona = (Persona) savedInstanceState.getSerializable(ARG_PERSONA);
                contactMethod = (ContactMethod) savedInstanceState.getSerializable(ARG_CONTACTMETHOD);
                dialogTag = savedInstanceState.getString(ARG_DIALOG_TAG);
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstance) {
            dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.fragment_dialog_friend_found);


            TextView messageView = (TextView) dialog.findViewById(R.id.friend_message);
            View possitiveView = dialog.findViewById(R.id.dialog_button_positive);
            Button negativeButton = (Button) dialog.findViewById(R.id.dialog_button_negative);
            TextView titleView = (TextView) dialog.findViewById(R.id.friend_title);
            // After recreation, the API reference given through the setter is gone, so it is
            // fetched from the application.
            if (gartaBexAPI == null) {
                gartaBexAPI = ((GartaBexApplication) (getActivity().getApplicationContext())).getGartaBexAPI();
            }
            // With a persona, the dialog offers that persona: the positive button hands the
            // persona and the method to the parent, and the negative one only dismisses.
            // handlePersonaSearch shows the dialog without a persona, which takes the
            // email-not-found branch.
            if (persona != null) {
                Logger.debug(TAG, " getActivity() " + (getActivity() == null) + " gartaBexAPI.getConfigurationService() " + (gartaBexAPI == null));
                negativeButton.setText(getString(R.string.btn_text_message,
                        PhoneUtils.formatPhoneNumber(contactMethod.getAddress())));
                possitiveView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((GroupComposeFragment) getParentFragment()).onGartaBexMessageSelected(persona, contactMethod);
                        dismissAllowingStateLoss();
                    }
                });
                negativeButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissAllowingStateLoss();
                    }
                });
            } else {
                // Without a persona, the dialog offers an email invite. Both buttons report the
                // answer to onSendEmailAnswered before dismissing, and the invite button also logs
                // a tap event.
                messageView.setText(getString(R.string.msg_email_not_found,
                        contactMethod.getAddress()));
                titleView.setText(R.string.title_email_not_fount);

                ((TextView) possitiveView.findViewById(R.id.positive_button_text)).setText(R.string.send_email_invite);
                negativeButton.setText(R.string.send_email_cancel);

                possitiveView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HashMap<String, String> singleMap = new HashMap<>();
                        singleMap.put("screenname", ANALYTICS_SCREENNAME);
                        gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("inviteContactSendTap", singleMap);
                        ((GroupComposeFragment) getParentFragment()).onSendEmailAnswered(contactMethod, true);
                        dismissAllowingStateLoss();
                    }
                });
                negativeButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((GroupComposeFragment) getParentFragment()).onSendEmailAnswered(contactMethod, false);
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

        public void setDialogTag(String dialogTag) {
            this.dialogTag = dialogTag;
        }

        public ContactMethod getContactMethod() {
            return contactMethod;
        }

        public void setGartaBexAPI(GartaBexAPI gartaBexAPI) {
            this.gartaBexAPI = gartaBexAPI;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            // The fields are written before super, so a recreated dialog restores them in
            // onCreate.
            outState.putSerializable(ARG_PERSONA, persona);
            outState.putSerializable(ARG_CONTACTMETHOD, contactMethod);
            outState.putString(ARG_DIALOG_TAG, dialogTag);
            super.onSaveInstanceState(outState);
        }

        /**
         * Shows this dialog.
         *
         * @param manager The current fragment manager in use.
         * @param tag     The tag to associate with this dialog.
         */
        @Override
        public void show(FragmentManager manager, String tag) {
            // Commits with state loss allowed, so a search result that arrives after the parent
            // saved its state still shows the dialog instead of throwing.
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        }   //  End show.
    }   //  End SearchResultDialogFragment.

    /**
     * Called from search result dialog when user friend invitation is accepted/refused.
     *
     * @param persona The persona to be added.
     */
    public void onGartaBexMessageSelected(Persona persona, ContactMethod contactMethod) {
        // A found persona replaces the raw method: the raw chip is removed, the persona's JID
        // method is listed and mapped to the raw method, and a chip is built without another
        // search. If that JID method is already a recipient, only the duplicate toast appears and
        // the raw method stays.
        if (!isContactMethodAlreadyAdded(persona.getJidContactMethod())) {
            removeContactView(contactMethod, null);
            conversationContactMethods.add(persona.getJidContactMethod());
            searchMapping.put(persona.getJidContactMethod(), contactMethod);
            addContactToAddressBar(persona.getJidContactMethod(), false);
        }
        refreshSendButtonState();
    }   //  End onGartaBexMessageSelected.

    /**
     * Called from search result dialog when email invitation is accepted/refused.
     */
    public void onSendEmailAnswered(ContactMethod contactMethod, boolean send) {
        // The email chip is removed in both cases. An accepted invite first checks whether a TPTN
        // is needed, then builds the sender name from the display name, or from first and last
        // name, and sends the default invite text through the invite service.
        removeContactView(contactMethod, null);
        changeSepratorsVisibility(root);
        if (send) {
            if (TptnUtil.checkIfTptnIsNeeded(contactMethod, gartaBexAPI)) {
                showDialog("com.gartabex.android.NEEDS_TPTN_DIALOG");
                return;
            }
            String senderName = ((GartaBexApplication) this.getActivity().getApplicationContext()).getGartaBexAPI().getUserService().getLoggedInUser().getCurrentPersona().getDisplayName();

            if (TextUtils.isEmpty(senderName)) {
                senderName = ((GartaBexApplication) this.getActivity().getApplicationContext()).getGartaBexAPI().getUserService().getLoggedInUser().getCurrentPersona().getFirstName() + " " +
                        ((GartaBexApplication) this.getActivity().getApplicationContext()).getGartaBexAPI().getUserService().getLoggedInUser().getCurrentPersona().getLastName();
            }

            String defaultMessage = String.format(getResources().getString(R.string.default_invite_message), senderName, GeneralUtil.getAppName(getContext()), "");
            gartaBexAPI.getInviteService().inviteContactMethod(contactMethod, defaultMessage, gartaBexAPI.getUserService().getLoggedInUser(), "Chat", "Chat");
        }
    }   //  End onSendEmailAnswered.

    /**
     * Method called on dialog {@link SearchResultDialogFragment} is cancelled/dismissed.
     *
     * @param persona       The preferred persona for searched contact method.
     * @param contactMethod The searched contact method.
     */
    private void onSearchResultDialogFragmentDismissed(String dialogTag, Persona persona, ContactMethod contactMethod) {
        Logger.debug(TAG, "onSearchResultDialogFragmentDismissed dialogTag: " + dialogTag
                + " , persona: " + persona
                + " , contactMethod: " + contactMethod);

        // Runs on every dismissal, including after a button click, so it follows
        // onGartaBexMessageSelected or onSendEmailAnswered.
        if (dialogTag.equalsIgnoreCase(DIALOG_FRIEND_FOUND)) {
            Logger.debug(TAG, "DIALOG_FRIEND_FOUND cancelled.");
            if (contactMethod != null && conversationContactMethods.contains(contactMethod) &&
                    contactMethod.getContactMethodType() != null &&
                    (contactMethod.getContactMethodType().equals(ContactMethod.ContactMethodType.PSTN_OTHER) ||
                            contactMethod.getContactMethodType().equals(ContactMethod.ContactMethodType.PSTN_HOME) ||
                            contactMethod.getContactMethodType().equals(ContactMethod.ContactMethodType.PSTN_WORK) ||
                            contactMethod.getContactMethodType().equals(ContactMethod.ContactMethodType.PSTN_MOBILE) ||
                            contactMethod.getContactMethodType().equals(ContactMethod.ContactMethodType.PSTN_HOME)) && contactMethod.getAddress() != null && contactMethod.getAddress().length() > 0) {

                if (contactMethod.getAddress().startsWith("+1")) {
                    Logger.debug(TAG, "onSearchResultDialogFragmentDismissed PSTN Starts with +1, this recipient should be in group message. "
                            + "contactMethod.getAddress(): " + contactMethod.getAddress());
                } else {
                    Logger.debug(TAG, "onSearchResultDialogFragmentDismissed Unsupported carrier so let's remove this recipient from group message. "
                            + "contactMethod.getAddress(): " + contactMethod.getAddress());
                    unsupportedInternationalPhoneNumber = contactMethod.getAddress();

                    showDialog(UNSUPPORTED_INTERNATIONAL_NUMBER_DIALOG);
                    conversationContactMethods.remove(contactMethod);
                    if (contactsContainer != null && contactsContainer.findViewWithTag(contactMethod) != null) {
                        Logger.debug(TAG, "Removing the recipient from contactsContainer.");
                        contactsContainer.removeViewFromRow(contactsContainer.findViewWithTag(contactMethod));
                    }
                    changeSepratorsVisibility(root);
                    refreshSendButtonState();
                }
            }
        } else if (dialogTag.equalsIgnoreCase(DIALOG_FRIEND_EMAIL_NOT_FOUND)) {
            // The email-not-found dialog needs nothing more here. Its buttons already removed the
            // chip; if it is dismissed another way, the email stays listed but is not counted by
            // refreshSendButtonState.
            Logger.debug(TAG, "DIALOG_FRIEND_EMAIL_NOT_FOUND cancelled.");
        }
    }   //  End onSearchResultDialogFragmentDismissed.

    /*
     * {@inheritDoc}
     */
    @Override
    public void onMessageUpdated(Conversation conversation, Message message) {
        // A message update with status 2 for this conversation is handled as a send success,
        // without analytics extras.
        if (isThisConversation(conversation)) {
            if (message != null && message.getMessageStatus() == 2) {
                onSendMessageSuccess(conversation, message, null);
            }
        }
    }

    private boolean isThisConversation (Conversation conversation) {
        // When the stored conversation has more than two methods, an incoming conversation matches
        // if its non-empty method list is contained in the stored one; otherwise the ids must be
        // equal. Example: stored methods A, B and self match an incoming conversation with A and
        // self. A null on either side never matches.
        if (this.conversation != null && conversation != null) {
            //possible groupconversation
            if (this.conversation.getContactMethods() != null
                    && this.conversation.getContactMethods().size() > 2) {
                List<ContactMethod> contactMethods = conversation.getContactMethods();
                return contactMethods != null
                        && contactMethods.size() > 0
                        && this.conversation.getContactMethods().containsAll(
                        contactMethods);
            }
            return this.conversation.getId() != null
                    && this.conversation.getId().equals(conversation.getId());
        }
        //if one of them are null we can't compare.
        return false;

    }

    /*
     * {@inheritDoc}
     */
    @Override
    public void onSendMessageSuccess(Conversation conversation, Message message, HashMap<String, String> analytics) {
        Logger.debug(TAG, "onSendMessageSuccess()");
        if (!isThisConversation(conversation)) {
            return;
        }

        // Counts a successful message in storage before handling the queue.
        gartaBexAPI.getStorage().increaseSuccessfulMessage();
        synchronized (lock) {
            if (multiMediaMessages != null) {
                // Each success removes one pending attachment. When the queue is empty afterwards,
                // leftover input text is sent as its own message and cleared; otherwise the screen
                // moves on. With no queue at all, the screen moves on at once.
                // moveToConversationScreen acts only on its first call, so later successes do not
                // reopen the screen.
                if (!multiMediaMessages.isEmpty()) {
                    multiMediaMessages.remove(0);
                }
                if (multiMediaMessages.isEmpty()) {
                    if (!TextUtils.isEmpty(inputMessage.getText().toString().trim())) {
                        if (conversation.getType() == 1) {
                            gartaBexAPI.getMessageService().sendMessage(conversation, inputMessage.getText().toString().trim());
                        } else if (conversation.getType() == 2) {
                            gartaBexAPI.getMessageService().sendGroupMessage(conversation, inputMessage.getText().toString().trim());
                        }
                        inputMessage.setText("");
                    } else {
                        if (conversation != null) {
                            Logger.debug(TAG, "onSendMessageSuccess –\u00a0multimedia – moveToConversationScreen(" + conversation.getId() + ")");
                        }
                        moveToConversationScreen(conversation);
                    }
                }
            } else {
                if (conversation != null) {
                    Logger.debug(TAG, "onSendMessageSuccess – non-multimedia – moveToConversationScreen(" + conversation.getId() + ")");
                }
                moveToConversationScreen(conversation);
            }
        }

        if (getUserVisibleHint()) { //analytics should only be fired if fragments is visible.
            HashMap<String, Object> singleObj = new HashMap<>();

            singleObj.put("screenname", getScreenName());
            // paidamount is fixed at 0. threadid and the group size are added when known, the
            // group size only for type 2 conversations.
            singleObj.put("paidamount", 0.0f);

            if (conversation != null) {
                if (conversation.getId() != null){
                    singleObj.put("threadid", conversation.getId());
                }

                if (conversation.getContactMethods()!=null){
                    if (conversation.getType()== 2){
                        singleObj.put("group", conversation.getContactMethods().size());
                    }
                    // For type 1 conversations, the last phone or TPTN address becomes recipienttn
                    // and the last persona that is not the user's becomes recipientpersona. The
                    // user's own persona, matched by id ignoring case, becomes personaid for any
                    // type.
                    for (ContactMethod contactMethod:conversation.getContactMethods()){
                        if ((conversation.getType() == 1) && (contactMethod.getContactMethodType() != null &&
                                (contactMethod.getContactMethodType() == ContactMethod.ContactMethodType.TPTN |
                                        contactMethod.getContactMethodType() == ContactMethod.ContactMethodType.PSTN_HOME |
                                        contactMethod.getContactMethodType() == ContactMethod.ContactMethodType.PSTN_MOBILE |
                                        contactMethod.getContactMethodType() == ContactMethod.ContactMethodType.PSTN_OTHER |
                                        contactMethod.getContactMethodType() == ContactMethod.ContactMethodType.PSTN_WORK) && contactMethod.getAddress() != null)){

                            singleObj.put("recipienttn", contactMethod.getAddress());
                        }
                        if (contactMethod.getPersona() != null && contactMethod.getPersona().getId() != null){
                            if (gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona() != null && gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona().getId() != null) {
                                if (gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona().getId().equalsIgnoreCase(contactMethod.getPersona().getId())) {
                                    singleObj.put("personaid", contactMethod.getPersona().getId());
                                } else {
                                    if (conversation.getType() == 1) {
                                        singleObj.put("recipientpersona", contactMethod.getPersona().getId());
                                    }
                                }
                            }

                        }
                    }
                }
                // The message id and the text length are added when present; the length only when
                // it is above zero.
                if (message != null){
                    singleObj.put("recipient", message.getConversationId()+ "@groupmms.chat.example");
                    if (message.getContent() != null){
                        if (message.getId() != null){
                            singleObj.put("messageid", message.getId());
                        }
                        if (message.getContent().getText().length()>0){
                            singleObj.put("messagelength", message.getContent().getText().length());
                        }
                    }
                    if (message instanceof MultiMediaMessage) {
                        MultiMediaMessage multiMediaMessage = (MultiMediaMessage) message;
                        if (multiMediaMessage.getMimeType() != null) {
                            // PNG attachments tagged StickersLol are logged as sticker, with pack
                            // and sticker ids taken from the map that sendtheDamnSticker passes
                            // along; those tagged Stickers are logged as cutout. Otherwise the
                            // MIME type picks image, gif, voicenote or video, and unmatched types
                            // get no messagetype.
                            if (multiMediaMessage.getMimeType().equalsIgnoreCase("image/png")
                                    && multiMediaMessage.getAssetType() != null
                                    && (multiMediaMessage.getAssetType().equalsIgnoreCase(ImageLoaderService.MultiMediaAssetType.StickersLol.toString()) || multiMediaMessage.getAssetType().equalsIgnoreCase(ImageLoaderService.MultiMediaAssetType.Stickers.toString()))) {
                                if (multiMediaMessage.getAssetType().equalsIgnoreCase(ImageLoaderService.MultiMediaAssetType.StickersLol.toString())) {
                                    singleObj.put("messagetype", "sticker");
                                    if (analytics != null && analytics.size() > 0) {

                                        if (analytics.containsKey(COOKIE_HASHMAP_STICKER_PACK_GROUP_ID_KEY)
                                                && analytics.containsKey(COOKIE_HASHMAP_STICKER_NAME)) {

                                            singleObj.put("packid", analytics.get(COOKIE_HASHMAP_STICKER_PACK_GROUP_ID_KEY));
                                            singleObj.put("stickerid", analytics.get(COOKIE_HASHMAP_STICKER_NAME));
                                        }
                                    }
                                } else if (multiMediaMessage.getAssetType().equalsIgnoreCase(ImageLoaderService.MultiMediaAssetType.Stickers.toString())) {
                                    singleObj.put("messagetype", "cutout");
                                }

                            } else if (multiMediaMessage.getMimeType().equalsIgnoreCase("image/jpeg") || multiMediaMessage.getMimeType().equalsIgnoreCase("image/png")) {
                                singleObj.put("messagetype", "image");
                            } else if (multiMediaMessage.getMimeType().equalsIgnoreCase("image/gif")) {
                                singleObj.put("messagetype", "gif");
                            } else if (multiMediaMessage.getMimeType().equalsIgnoreCase("audio/mp4")) {
                                singleObj.put("messagetype", "voicenote");
                            } else if (multiMediaMessage.getMimeType().equalsIgnoreCase("video/mp4")) {
                                singleObj.put("messagetype", "video");
                            }
                        }
                    } else {
                        Logger.debug("", "*****ComposeFragment, This is non-multimedia message");
                        // Messages without media are logged as inmoji when ConversationUtils
                        // detects one, and as text otherwise.
                        if (ConversationUtils.checkInEmoji(message)) {
                            singleObj.put("messagetype", "inmoji");
                        } else {
                            singleObj.put("messagetype", "text");
                        }
                    }
                }

                Logger.debug("ChatPostGetAddress", "GroupComposeFragment chatposthashmap:" + singleObj);
                gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper(). buildLogEventObjects("chatPost", singleObj);
            }
        }
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public void onSendMessageFailed(Conversation conversation, Message message, int errorCode) {
        Logger.debug(TAG, "onSendMessageFailed");
        if (!isThisConversation(conversation)) {
            return;
        }
        String error = "";
        // Error 1000 loads store products behind a progress dialog that the product callbacks
        // dismiss. Error 1001 and every other code move to the conversation screen. Each failure
        // is logged with a label and its code.
        switch (errorCode) {
            case 1000:
                error = "Missing Entitlements";
                showProgressDialog(getString(R.string.message_loading_products));
                gartaBexAPI.getStoreService().getProducts(
                        "ANDROID",
                        Util.getCountryCode(gartaBexAPI),
                        Util.getLanguage(gartaBexAPI.getUserService()),
                        GeneralUtil.getAppVersion(getActivity()),
                        101,
                         GeneralUtil.getAppNetworkId(getActivity()));


                break;
            case 1001:
                error = "TPTN Allocation Failed";
                if (conversation != null) {
                    Logger.debug(TAG, "onSendMessageFailed – TPTN Allocation Failure – moveToConversationScreen(" + conversation.getId() + ")");
                }
                moveToConversationScreen(conversation);
                break;
            default:
                error = "XMPP Disconnected";
                if (conversation != null) {
                    Logger.debug(TAG, "onSendMessageFailed – default – moveToConversationScreen(" + conversation.getId() + ")");
                }
                moveToConversationScreen(conversation);
        }
        HashMap<String, String> singleMap = new HashMap<>();
        singleMap.put("error", error);
        singleMap.put("errorcode", Integer.toString(errorCode));

        singleMap.put("screenname", getScreenName());
        gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("chatSendErr", singleMap);
    }

    @Override
    public void onSendMessagePolicyViolation(Conversation conversation, Message message, int errorCode, String reason, String entitlementMissingCode) {

        if (!isThisConversation(conversation)) {
            return;
        }

        // Error code 10 keeps the user on this screen; any other code moves to the conversation.
        if (errorCode != 10) {
            if (conversation != null) {
                Logger.debug(TAG, "onSendMessagePolicyViolation – moveToConversationScreen(" + conversation.getId() + ")");
            }
            moveToConversationScreen(conversation);
        }
    }

    @Override
    public void onSendGroupMessagePolicyViolation(Conversation conversation, Message message, int errorCode, List<String> phoneNumberList, String entitlementMissingNumbers) {
        if (!isThisConversation(conversation)) {
            return;
        }

        // Code 10 only logs the phone number list here; other codes move to the conversation.
        if (errorCode != 10) {
            if (conversation != null) {
                Logger.debug(TAG, "onSendGroupMessagePolicyViolation – moveToConversationScreen(" + conversation.getId() + ")");
            }
            moveToConversationScreen(conversation);
        } else {
            Logger.debug(TAG, "onSendGroupMessagePolicyViolation MessageService.ERROR_SEND_MESSAGE_POLICY_VIOLATION phoneNumberList: "
                    + phoneNumberList);
        }
    }

    @Override
    public void onSendGroupMessageNptnAllocationPolicyViolation(
            Conversation newConversation,
            String text,
            Conversation oldConversation,
            String topic,
            String mediaPath,
            List<String> failTNJidList,
            int errorCode,
            String detail) {

        if (!isThisConversation(newConversation)) {
            return;
        }

        // Code 10 unregisters the message listener and finishes the host activity without opening
        // the conversation; other codes move to it.
        if (errorCode != 10) {
            if (newConversation != null) {
                Logger.debug(TAG, "onSendGroupMessageNptnAllocationPolicyViolation – moveToConversationScreen("
                        + text + ")");
            }
            moveToConversationScreen(newConversation);
        } else {

            Logger.debug(TAG, "*****onSendGroupMessageNptnAllocationPolicyViolation MessageService.ERROR_SEND_MESSAGE_POLICY_VIOLATION"
                    + " failTNJidList: "
                    + failTNJidList
                    + ", conversation ID: " + text
                    + " , messageId: " + mediaPath
                    + ", getUserVisibleHint(): " + getUserVisibleHint());

            gartaBexAPI.getMessageService().removeListener(this);
            Logger.debug(TAG, "*****After removing listener");

            if (getActivity()!=null){
                getActivity().finish();
            }
        }
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public void onTptnSuccessfullyAllocated() {
        // These three callbacks pass literal tags equal to the dialog tag constants, so
        // onCreateDialog builds the matching dialogs.
        showDialog("tptn_allocation_dialog");
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public void onTptnFailed(int reason) {
        showDialog("tptn_allocation_failed_dialog");
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public void onNeedsTptn() {
        showDialog("com.gartabex.android.NEEDS_TPTN_DIALOG");
    }

    @Override
    public void onUserMessageBlocked(Conversation conversation, Message message) {
        Logger.debug(TAG, "onUserMessageBlocked");
        // The blocked message and its conversation are kept for the unblocking dialog's callbacks.
        // Accepting hands the recipients to the blocking service, the negative or neutral choice
        // deletes the message, and onUnblockingContactMethodSuccess resends it.
        blockedMessage=message;
        blockedConversation=conversation;
        showBlockingDialog(BaseBlockingFragment.TAG_DIALOG_UNBLOCKING_CONFIRMATION_COMPOSE_GROUP);
    }

    private Conversation blockedConversation;
    private Message blockedMessage;

    private boolean hasMovedtoConvoScreen = false;

    /**
     * Move to conversation screen.
     *
     * @param conversation The conversation to open.
     */
    private void moveToConversationScreen(Conversation conversation) {

        // One-shot: the flag is set before the detached check, so a call while detached also uses
        // up the move.
        if (hasMovedtoConvoScreen){
            return;
        }
        hasMovedtoConvoScreen = true;
        Logger.debug(TAG, "*****moveToConversationScreen");
        Intent intent = null;

        if (getActivity() == null) {
            return;
        }

        FragmentActivity fragmentActivity = getActivity();
        Logger.debug(TAG, "fragmentActivity "+(fragmentActivity.getCallingActivity() != null));

        // A host that was started for a result reports RESULT_OK.
        if (fragmentActivity.getCallingActivity() != null) {
            fragmentActivity.setResult(Activity.RESULT_OK);
        }

        // With a conversation, type 1 opens ConversationActivity and type 2 opens
        // GroupConversationActivity, each given the conversation id, and the host finishes. With
        // no conversation the host stays open.
        if (conversation != null){

            gartaBexAPI.getMessageService().setAvoidMarkingSendingMessage(true);
            if (conversation.getType() == 1) {
                intent = new Intent(fragmentActivity, ConversationActivity.class);
            } else if (conversation.getType() == 2) {
                intent = new Intent(fragmentActivity, GroupConversationActivity.class);
            }
            if (intent != null) {
                intent.putExtra("com.gartabex.android.activity.BUNDLE_CONVERSATION_ID", conversation.getId());
            }
            startActivity(intent);
            getActivity().finish();

        }


    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onProductsLoaded(List<Product> products, int requestCode) {
        // Closes the progress dialog opened for error 1000 in onSendMessageFailed.
        dismissProgressDialog();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onProductsLoadingFailed(int error, int requestCode) {
        dismissProgressDialog();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPurchaseSuccess(Order order, int requestCode) {
        dismissProgressDialog();


        // A successful purchase closes the entitlements dialog if it is showing.
        Fragment fragment = getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_ENTITLEMENTS);

        if (fragment instanceof DialogFragment) {
            ((DialogFragment) fragment).dismissAllowingStateLoss();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPurchaseFailed(int errorCode, Order order, int requestCode) {
        dismissProgressDialog();
        Logger.debug(TAG, "Error code: " + errorCode);
        // Code 1012 is only logged, and codes 1002 and 1005 show nothing. Code 1013 shows the
        // no-account dialog unless it is already attached. Any other code shows the generic
        // purchase error.
        if (errorCode == 1012) {
            Logger.debug(TAG, "Inventory query failed");
        } else if (errorCode == 1002
                || errorCode == 1005
                || errorCode == 1013) {
            if((errorCode == 1013) && (getFragmentManager().findFragmentByTag(TAG_DIALOG_NO_GOOGLE_ACCOUNT) == null)
                    && (getFragmentManager().findFragmentByTag(TAG_DIALOG_NO_GOOGLE_ACCOUNT) == null)) {
                showDialog(TAG_DIALOG_NO_GOOGLE_ACCOUNT);
            }
        } else {
            showErrorDialog(getString(R.string.title_purchase_error),
                    getString(R.string.message_purchase_error));
        }

    }

    @Override
    public void onPurchaseFreeStickerSuccess(StickersResponse.StickerEntitlement newStickerEntitlement) {
    }

    @Override
    public void onPurchaseFreeStickerFailed(StickersResponse.StickerEntitlement stickerEntitlement) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onEntitlementUpdateFailed(int errorCode) {
        showErrorDialog(getString(R.string.error_entitlements_update_title),
                getString(R.string.error_entitlements_update_message));
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void setUpGartaBexDialog(GartaBexCustomDialogFragment builder) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPositiveOrNeutralClicked(GartaBexCustomDialogFragment fragment, int dialogID) {
        // Positive or neutral buttons mostly just close the dialog. The no-account dialog also
        // opens the system add-account screen, the unreachable-recipients dialog clears its list
        // and finishes the host, and the number-needed dialog, id 111751, opens
        // CustomizeNumberActivity. Any purchase error dialog is dismissed afterwards.
        if (dialogID == EMERGENCY_NUMBER_DIALOG_ID) {
            dismissDialog(EMERGENCY_NUMBER_DIALOG);
        } else if (dialogID == NO_GOOGLE_ACCOUNT_DIALOG_ID) {
            dismissDialog(TAG_DIALOG_NO_GOOGLE_ACCOUNT);

            startActivityForResult(new Intent(android.provider.Settings.ACTION_ADD_ACCOUNT), 0);

        } else if (dialogID == LIMIT_RECEPIENTS_DIALOG_ID) {
            dismissDialog(LIMIT_RECEPIENTS_DIALOG);
        } else if (dialogID == UNSUPPORTED_INTERNATIONAL_NUMBER_DIALOG_ID) {
            dismissDialog(UNSUPPORTED_INTERNATIONAL_NUMBER_DIALOG);
        } else if (dialogID == ID_DIALOG_UNREACHABLE_APP_RECIPEINTS) {
            dismissDialog(TAG_DIALOG_UNREACHABLE_APP_RECIPIENTS);
            failedJidDisplayList.clear();
            failedJidDisplayList = new ArrayList<>();
            getActivity().finish();
        }
        else if (dialogID == 111751) {
            dismissDialog("com.gartabex.android.NEEDS_TPTN_DIALOG");
            CustomizeNumberActivity.startActivity(getContext());
        }

        dismissPurchaseError();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onNegativeClicked(GartaBexCustomDialogFragment fragment, int dialogID) {
        // The no-account and number-needed dialogs close on their negative button; the other
        // dialogs need nothing.
        if(dialogID == NO_GOOGLE_ACCOUNT_DIALOG_ID ) {
            dismissDialog(TAG_DIALOG_NO_GOOGLE_ACCOUNT);
        } else if (dialogID == 111751) {
            dismissDialog("com.gartabex.android.NEEDS_TPTN_DIALOG");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCancel(GartaBexCustomDialogFragment fragment, int dialogID) {
        // Cancelling closes the emergency or limit dialog, then any purchase error dialog.
        if (dialogID == EMERGENCY_NUMBER_DIALOG_ID) {
            dismissDialog(EMERGENCY_NUMBER_DIALOG);
        } else if (dialogID == LIMIT_RECEPIENTS_DIALOG_ID) {
            dismissDialog(LIMIT_RECEPIENTS_DIALOG);
        }
        dismissPurchaseError();
    }

    @Override
    public void onPositiveClicked(BlockingCustomDialogFragment fragment, int dialogID) {
        super.onPositiveClicked(fragment,dialogID);
        // Accepting the group compose unblocking confirmation passes the resolved recipients to
        // the blocking service, with false as its last argument.
        if (fragment.getTag().equalsIgnoreCase(TAG_DIALOG_UNBLOCKING_CONFIRMATION_COMPOSE_GROUP)) {

            List<ContactMethod> contactMethodList = fetchContactMethodsFromSDK(conversationContactMethods);
            gartaBexAPI.getBlockingService().blockContactMethods(contactMethodList, gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona(), false);
        }
    }

    @Override
    public void onNegativeClicked(BlockingCustomDialogFragment fragment, int dialogID) {
        super.onNegativeClicked(fragment, dialogID);
        // The negative and neutral choices both delete the stored blocked message, provided this
        // fragment has stored a conversation.
        if(blockedMessage!=null && conversation!=null) {
            gartaBexAPI.getMessageService().deleteMessageFromConversation(blockedConversation, blockedMessage);
        }
    }

    @Override
    public void onNeutralClicked(BlockingCustomDialogFragment fragment, int dialogID) {
        super.onNeutralClicked(fragment,dialogID);
        if(blockedMessage!=null && conversation!=null){
            gartaBexAPI.getMessageService().deleteMessageFromConversation(blockedConversation,blockedMessage);
        }
    }

    @Override
    public void onUnblockingContactMethodSuccess() {
        super.onUnblockingContactMethodSuccess();
        // After unblocking succeeds, the stored group message is resent.
        if(blockedConversation!= null && blockedMessage!= null){
            gartaBexAPI.getMessageService().resendGroupMessage(blockedConversation,blockedMessage);
        }
    }

    @Override
    public void onBlockingContactMethodFailed(final int error, final int resource) {
        super.onBlockingContactMethodFailed(error, resource);
    }

    private void dismissPurchaseError() {
        // Closes the purchase error dialog if one is attached as a child.
        Fragment fragment = getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_PURCHASE_ERROR);

        if (fragment instanceof DialogFragment) {
            ((DialogFragment) fragment).dismissAllowingStateLoss();
        }
    }

    private TextView wordsCounterTextView;

    @Override
    public void onPictureSelected(String url) {

        if (multiMediaMessages == null) {
            multiMediaMessages = new ArrayList<PendingMultiMediaMessage>();
        }
        // At most three pending attachments are allowed here: with three queued, a fourth shows a
        // toast, and a duplicate entry is ignored silently. The MIME type falls back to
        // image/jpeg.
        if (multiMediaMessages.size() < 3) {
            String mimeType = MediaUtil.getMimeType(getActivity(), url, "image/jpeg");
            PendingMultiMediaMessage pendingMultiMediaMessage = new PendingMultiMediaMessage(url,
                    ImageLoaderService.MultiMediaAssetType.Message,
                    mimeType);
            if (!multiMediaMessages.contains(pendingMultiMediaMessage)) {
                multiMediaMessages.add(pendingMultiMediaMessage);
                Logger.debug(TAG, "multiMediaMessages 4" + multiMediaMessages.size());
                notifyScrollView(pendingMultiMediaMessage);
            }
        }else{
            Toast.makeText(getActivity(), getResources().getString(R.string.msg_limit_picture_attachment),
                    Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onGifSelected(String url) {
        // GIFs are sent at once with the current text and any pending attachments rather than
        // queued. The queue is dropped, and the input is cleared after the move has started.
        final List<ContactMethod> contactMethods = fetchContactMethodsFromSDK(conversationContactMethods);
        conversation = gartaBexAPI.getMessageService().getConversation(contactMethods);
        String mimeType = MediaUtil.getMimeType(getActivity(), url, "image/gif");

        PendingMultiMediaMessage pendingMultiMediaMessage = new PendingMultiMediaMessage(url, ImageLoaderService.MultiMediaAssetType.Message, mimeType);

        if (multiMediaMessages == null) {
            multiMediaMessages = new ArrayList<PendingMultiMediaMessage>();
        }
        multiMediaMessages.add(pendingMultiMediaMessage);
        if (conversation.getType() == 1) {
            gartaBexAPI.getMessageService().sendMessage(conversation, multiMediaMessages,
                    inputMessage.getText().toString().trim(), null);
        } else if (conversation.getType() == 2) {
            gartaBexAPI.getMessageService().sendGroupMessage(conversation,
                    multiMediaMessages, inputMessage.getText().toString().trim(), null);
        }
        multiMediaMessages = null;

        if (conversation != null) {
            Logger.debug(TAG, "onGifSelected – moveToConversationScreen(" + conversation.getId() + ")");
        }
        moveToConversationScreen(conversation);

        inputMessage.setText("");
    }

    @Override
    public void onStickerSelected(String stickerUrl, final String stickerGroupPackId, final String stickerName) {
        // With previews enabled, the sticker is shown first and sent by tapping the panel. Each
        // selection replaces the tap handler, so the last sticker shown is the one sent. Without
        // previews it is sent directly.
        if (gartaBexAPI.getStorage().isStickerPreviewEnabled()) {
            if (stickerPreviewView.getVisibility() != View.VISIBLE) {
                stickerPreviewView.setVisibility(View.VISIBLE);
            }
            gartaBexAPI.getImageLoaderService().getSticker(stickerUrl, stickerGroupPackId,
                    getActivity().getResources().getDrawable(R.drawable.ic_stickers_placeholder), stickerPreviewImage);

            stickerPreviewView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendtheDamnSticker(stickerUrl, stickerGroupPackId, stickerName);

                    stickerPreviewView.setVisibility(View.GONE);
                }
            });
        } else {
            sendtheDamnSticker(stickerUrl, stickerGroupPackId, stickerName);
        }
    }

    private static final String COOKIE_HASHMAP_STICKER_PACK_GROUP_ID_KEY = "stickerGroupPackId";
    private static final String COOKIE_HASHMAP_STICKER_NAME  = "stickerName";

    void sendtheDamnSticker(String stickerUrl, String stickerGroupPackId, String stickerName){

        // Stickers go out as PNG with the StickersLol asset type, which onSendMessageSuccess logs
        // as a sticker. The map goes to the message service with the send, and
        // onSendMessageSuccess reads the same keys from its analytics argument.
        String mimeType = "image/png";
        Logger.debug(TAG,"onStickerSelected, url: "+stickerUrl
                +", stickerGroupPackId: "+ stickerGroupPackId
                +", stickerName: "+ stickerName
                +", type: "+mimeType);
        PendingMultiMediaMessage pendingMultiMediaMessage = new PendingMultiMediaMessage(stickerUrl,
                ImageLoaderService.MultiMediaAssetType.StickersLol, mimeType);

        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put(COOKIE_HASHMAP_STICKER_PACK_GROUP_ID_KEY,stickerGroupPackId);
        hashMap.put(COOKIE_HASHMAP_STICKER_NAME, stickerName);

        // Like a GIF, the sticker is sent immediately together with the current text and anything
        // already queued, and then the queue is dropped.
        final List<ContactMethod> contactMethods = fetchContactMethodsFromSDK(conversationContactMethods);
        conversation = gartaBexAPI.getMessageService().getConversation(contactMethods);

        if (multiMediaMessages == null) {
            multiMediaMessages = new ArrayList<PendingMultiMediaMessage>();
        }
        multiMediaMessages.add(pendingMultiMediaMessage);
        if (conversation.getType() == 1) {
            gartaBexAPI.getMessageService().sendMessage(conversation, multiMediaMessages,
                    inputMessage.getText().toString().trim(), hashMap);
        } else if (conversation.getType() == 2) {
            gartaBexAPI.getMessageService().sendGroupMessage(conversation,
                    multiMediaMessages, inputMessage.getText().toString().trim(), hashMap);
        }
        multiMediaMessages = null;

        if (conversation != null) {
            Logger.debug(TAG, "sendtheDamnSticker – moveToConversationScreen(" + conversation.getId() + ")");
        }
        moveToConversationScreen(conversation);
    }

    @Override
    public void onVideoSelected(String url, String thumbnailUrl, String mimeType) {

    }

    @Override
    public void onVoiceNotesMenuSelected() {
        try {
            // Replaces the tray content with the voice recorder on the back stack; a commit that
            // throws is logged.
            getChildFragmentManager().beginTransaction()
                    .addToBackStack(VoiceNotesFragment.TAG)
                    .replace(R.id.bottom_actions_placeHolder, VoiceNotesFragment.getInstance(), VoiceNotesFragment.TAG)
                    .commit();
        }catch(Exception ex){
            Logger.error(TAG, ex);
        }
    }

    @Override
    public void onStickerMenuSelected() {
        // Shows the sticker tray under the tag that isStickerTrayVisible looks for.
        getChildFragmentManager().beginTransaction()
                .addToBackStack(VoiceNotesFragment.TAG)
                .replace(R.id.bottom_actions_placeHolder, StickerTrayFragment.getInstance(), "StickerTrayFragment")
                .commit();
    }

    @Override
    public void onVoiceNoteRecorder(String url) {
        // Recordings are handled only while the tray is visible. The recorder fragment is removed
        // first. A null URL sends nothing; otherwise the clip is queued as audio/mp4 with the
        // WalkieTalkie asset type and sent at once with the current text.
        if (bottomOptionMenuLinearLayout.getVisibility() == View.VISIBLE) {
            Fragment fragment = getChildFragmentManager().findFragmentByTag(VoiceNotesFragment.TAG);
            if(fragment!=null){
                getChildFragmentManager().beginTransaction().remove(fragment).commit();
            }

            if (url != null) {
                PendingMultiMediaMessage pendingMultiMediaMessage = new PendingMultiMediaMessage(url,
                        ImageLoaderService.MultiMediaAssetType.WalkieTalkie, "audio/mp4");
                if (multiMediaMessages == null) {
                    multiMediaMessages = new ArrayList<PendingMultiMediaMessage>();
                }
                multiMediaMessages.add(pendingMultiMediaMessage);
                List<ContactMethod> contactMethods = fetchContactMethodsFromSDK(conversationContactMethods);
                conversation = gartaBexAPI.getMessageService().getConversation(contactMethods);
                if (conversation.getType() == 1) {
                    gartaBexAPI.getMessageService().sendMessage(conversation, multiMediaMessages,
                            inputMessage.getText().toString().trim(), null);
                } else if (conversation.getType() == 2) {
                    gartaBexAPI.getMessageService().sendGroupMessage(conversation,
                            multiMediaMessages, inputMessage.getText().toString().trim(), null);
                }
                multiMediaMessages = null;
                if (conversation != null) {
                    Logger.debug(TAG, "onVoiceNoteRecorder – moveToConversationScreen(" + conversation.getId() + ")");
                }
                moveToConversationScreen(conversation);
            }
        }
    }

    private void clearScrollView(){
        // Removes the first child once per original child, which empties the row, then hides the
        // strip.
        int child = horizontalScrollContainer.getChildCount();
        for (int i =0; i<child; i++) {
            horizontalScrollContainer.removeViewAt(0);
        }
        horizontalScrollContainer.requestLayout();
        horizontalScrollView.setVisibility(View.GONE);
    }

    private void notifyScrollView(PendingMultiMediaMessage pendingMultiMediaMessage){
        if (getActivity() == null) {
            return;
        }
        // The strip is rebuilt from the whole queue on every call, whichever attachment is passed
        // in. Each preview gets a delete handler and an 80 by 80 image load.
        clearScrollView();
        Logger.debug(TAG, "multiMediaMessages.isEmpty() "+multiMediaMessages.size());

        if (multiMediaMessages != null && !multiMediaMessages.isEmpty()) {
            horizontalScrollView.setVisibility(View.VISIBLE);
            for (PendingMultiMediaMessage pendingMultiMediaMessageItem: multiMediaMessages) {
                final View view = getActivity().getLayoutInflater().inflate(R.layout.picture_message_preview, horizontalScrollContainer, false);
                ImageView profilePic = (ImageView) view.findViewById(R.id.preview_picture_imageView);

                final ImageButton deleteButton = (ImageButton) view.findViewById(R.id.delete_preview_imageView);
                deleteButton.setOnClickListener(new DeletePicturePreview(pendingMultiMediaMessageItem));

                gartaBexAPI.getImageLoaderService().getImage(pendingMultiMediaMessageItem.getUrl(), profilePic, 80, 80);

                refreshSendButtonState();
                horizontalScrollContainer.addView(view);
            }
        }
    }



    private class DeletePicturePreview implements OnClickListener {

        private PendingMultiMediaMessage pendingMultiMediaMessage;


        private DeletePicturePreview(PendingMultiMediaMessage pendingMultiMediaMessage) {
            this.pendingMultiMediaMessage = pendingMultiMediaMessage;
        }

        @Override
        public void onClick(View v) {
            // Removes the attachment by index when it is found, then rebuilds the strip, hiding it
            // when the queue is empty.
            int index = multiMediaMessages.indexOf(pendingMultiMediaMessage);

            if (index >= 0 && index < multiMediaMessages.size()) {
                multiMediaMessages.remove(index);
            }

            clearScrollView();
            if (multiMediaMessages.isEmpty()) {
                horizontalScrollView.setVisibility(View.GONE);
            } else {
                // Each notifyScrollView call rebuilds the whole strip, so this loop repaints once
                // per remaining item.
                for (PendingMultiMediaMessage pendingMultiMediaMessage: multiMediaMessages) {
                    notifyScrollView(pendingMultiMediaMessage);
                }
            }

            refreshSendButtonState();
        }
    }

    private class SendMediaCookie {

        PendingMultiMediaMessage pendingMultiMediaMessage;

        public SendMediaCookie(PendingMultiMediaMessage pendingMultiMediaMessage) {
            this.pendingMultiMediaMessage = pendingMultiMediaMessage;
        }
    }


    @Override
    protected DialogFragment onCreateDialog(String dialogTag) {
        DialogFragment fragment = null;
        // Maps each tag to its dialog and id so the button callbacks can tell dialogs apart. The
        // TPTN success dialog formats the user's newly assigned TPTN, which has to exist when the
        // dialog is built. Unknown tags go to the base class.
        if (TPTN_ALLOCATION_DIALOG.equals(dialogTag)) {
            fragment = GartaBexCustomDialogFragment.newInstance(
                    TPTN_ALLOCATION_DIALOG_ID,
                    String.format(getResources().getString(R.string.new_assigned_tptn),
                            PhoneUtils.formatPhoneNumber(
                                    gartaBexAPI.getContactsService().getTptnFromPersona(gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona()).toString())),
                    getString(R.string.new_tptn_phone),
                    getString(R.string.btn_ok),
                    true);
        } else if (TPTN_ALLOCATION_FAILED_DIALOG.equals(dialogTag)) {
            fragment = GartaBexCustomDialogFragment.newInstance(
                    TPTN_ALLOCATION_DIALOG_ID,
                    getResources().getString(R.string.error_new_assigned_tptn),
                    getString(R.string.new_tptn_phone),
                    getString(R.string.btn_ok),
                    true);
        } else if (EMERGENCY_NUMBER_DIALOG.equals(dialogTag)) {

            fragment = GartaBexCustomDialogFragment
                    .newInstance(
                            EMERGENCY_NUMBER_DIALOG_ID,
                            getResources().getString(
                                    R.string.error_emergency_contact),
                            getResources().getString(
                                    R.string.error_title_emergency_contact),
                            getResources().getString(R.string.btn_ok));
        } else if (TAG_DIALOG_NO_GOOGLE_ACCOUNT.equals(dialogTag)) {
            fragment = GartaBexCustomDialogFragment
                    .newInstance(
                            NO_GOOGLE_ACCOUNT_DIALOG_ID,
                            getResources().getString(R.string.error_message_purchase_no_account),
                            getResources().getString(R.string.title_purchase_error),
                            getResources().getString(R.string.btn_ok),
                            getResources().getString(R.string.btn_device_settings));
        } else if (LIMIT_RECEPIENTS_DIALOG.equals(dialogTag)) {
            fragment = GartaBexCustomDialogFragment
                    .newInstance(
                            LIMIT_RECEPIENTS_DIALOG_ID,
                            getResources().getString(R.string.body_limit_body_groups),
                            getResources().getString(R.string.title_limit_recepients),
                            getResources().getString(R.string.btn_ok));
        } else if (UNSUPPORTED_INTERNATIONAL_NUMBER_DIALOG.equals(dialogTag)) {
            // Reads unsupportedInternationalPhoneNumber at build time, which is why both rejection
            // paths set it first.
            fragment = GartaBexCustomDialogFragment
                    .newInstance(
                            UNSUPPORTED_INTERNATIONAL_NUMBER_DIALOG_ID,
                            getResources().getString(
                                    R.string.group_conversation_error_international_number,
                                    unsupportedInternationalPhoneNumber),
                            getResources().getString(
                                    R.string.group_message_unsupported_international_number_dialog_title),
                            getResources().getString(R.string.btn_ok), false);
        } else if (TAG_DIALOG_UNREACHABLE_APP_RECIPIENTS.equals(dialogTag)) {
            // The failed recipient list is formatted into the message as one value.
            fragment = GartaBexCustomDialogFragment
                    .newInstance(
                            ID_DIALOG_UNREACHABLE_APP_RECIPEINTS,
                            getResources().getString(R.string.unreachable_app_recipients_dialog_message, failedJidDisplayList),
                            getResources().getString(
                                    R.string.unreachable_app_recipients_dialog_title),
                            getResources().getString(R.string.btn_ok), false);
        }else if ("com.gartabex.android.NEEDS_TPTN_DIALOG".equals(dialogTag)) {
            // Id 111751 is the one the button callbacks match, to open CustomizeNumberActivity or
            // just close.
            fragment = GartaBexCustomDialogFragment
                    .newInstance(
                            111751,
                            getString(R.string.complete_action_number_needed),
                            getString(R.string.phone_number_required),
                            getString(R.string.btn_not_now),
                            getString(R.string.get_a_number));
        }else {
            fragment = super.onCreateDialog(dialogTag);
        }


        return fragment;
    }

    public int getColorFromAttributes(int attribute) {
        int[] attrs = new int[]{
                attribute
        };
        // Resolves the theme color for the attribute, falling back to background_primary; the
        // TypedArray is recycled.
        TypedArray typedArr = getActivity().obtainStyledAttributes(attrs);
        int color = typedArr
                .getColor(0, getResources().getColor(R.color.background_primary));
        typedArr.recycle();

        return color;
    }

    public boolean onBackPress(){
        // Back closes an open tray and reports the event as consumed. Otherwise it hides the
        // keyboard and returns false, so the host carries on with its own back handling.
        if(bottomOptionMenuLinearLayout.getVisibility() ==View.VISIBLE) {
            bottomOptionMenuLinearLayout.setVisibility(View.GONE);
            return true;
        }else {
            UIUtils.setSoftKeyboardVisible(getActivity(), inputMessage, false);
            return false;
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions turns the result into a call to onPermissionsGranted or
        // onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // A grant is reported to the contacts service; a denial needs no action here.
        gartaBexAPI.getContactsService().onPermissionsGrated();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }

    /**
     * The remaining listener callbacks concern existing conversations and need no handling while
     * composing.
     */
    @Override
    public void onTranslationReceived() {}

    @Override
    public void onTypingChanged(Conversation conversation, ContactMethod contactMethod, boolean typing) {}

    @Override
    public void onConversationsListUpdated() {}

    @Override
    public void onConversationsDeletedResult(List<String> conversationIds, List<String> errorsConversationIds) {}

    @Override
    public void onConversationAdded(Conversation conversation) {}

    @Override
    public void onConversationUpdated(Conversation conversation) {}

    @Override
    public void onMessageReceived(Conversation conversation, Message message) {}

    @Override
    public void onMessagesFetched(Conversation conversation, List<Message> messageList, int count) {}

    @Override
    public void onConversationOpened(Conversation conversation) {}

    @Override
    public void onOptionMenuSelected() {

    }

    @Override
    public void onConversationTopicChanged(Conversation conversation, String topic) {}

    @Override
    public void onMembersRemoved(Conversation conversation) {}

    @Override
    public void onMembersAdded(Conversation conversation) {}

    @Override
    public void onPersonaHasLeftConversation(Conversation conversation, Persona persona) {}

    @Override
    public void onConversationTypeChanged(Conversation conversation, int conversationType) {}
}
