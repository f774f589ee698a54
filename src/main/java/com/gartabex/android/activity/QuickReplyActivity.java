/*
 * Shows a small reply window for a conversation that a notification points to, and lets the user
 * send a text reply or open the full conversation. onCreate runs its steps in a fixed order: it
 * reads the intent, looks up the conversation through the message service, binds the views, then
 * fills in the title, timestamp and avatar before attaching listeners. The avatar and send logic
 * both depend on the conversation field, so the lookup must come first. The activity registers
 * itself with the message service and registers an image loader listener in setListeners, and
 * removes both in onDestroy. A send does not close the window at once; the send callbacks close
 * it, and the success path first records a chatPost analytics event.
 */
package com.gartabex.android.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.annimon.stream.Optional;
import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.gartabex.android.GartaBexApplication;
import com.gartabex.android.R;
import com.gartabex.android.notification.NotificationHandler;
import com.gartabex.android.util.DateUtil;
import com.gartabex.android.util.UIUtils;
import com.gartabex.android.view.CharacterDrawable;
import com.gartabex.data.Contact;
import com.gartabex.data.ContactMethod;
import com.gartabex.data.Conversation;
import com.gartabex.data.Message;
import com.gartabex.data.MessageContent;
import com.gartabex.data.Persona;
import com.gartabex.data.impl.ImageUpload;
import com.gartabex.messaging.MessageListener;
import com.gartabex.multimedia.ImageLoaderListener;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the click listener for its own views and as the message listener that learns the outcome
 * of a send.
 */
public class QuickReplyActivity extends AppCompatActivity implements View.OnClickListener, MessageListener {

    private static String TAG = "QuickReplyActivity";

    private View rootLayout;

    private View quickReplyViewHolder;

    private ImageView avatarImageView;

    private TextView conversationTitleTextView;

    private EditText inputMessage;

    private ImageButton sendButton;

    private TextView messageTimeStampTextView;

    private ImageButton openConversationButton;

    /**
     * Taken from the application object in onCreate; the null checks below skip service calls when
     * it is absent.
     */
    private GartaBexAPI gartaBexAPI;

    private String conversationId;

    private String conversationTitleText;

    /**
     * Holds only the part of the notification text after the first colon; it stays null when the
     * text is empty or has no colon.
     */
    private String conversationMessageText;

    /**
     * Defaults to 0 when the extra is missing, and then no timestamp is shown.
     */
    private long messageTimeStamp;

    private Persona persona;

    /**
     * Stays null when the id is missing or the lookup fails; the avatar is then left unset and the
     * send and mark-read paths do nothing.
     */
    private Conversation conversation;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The action bar is hidden so that only the reply card layout is visible.
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        setContentView(R.layout.activity_quick_reply);

        // Requires the application class to be GartaBexApplication, or this cast throws.
        gartaBexAPI = ((GartaBexApplication) getApplicationContext()).getGartaBexAPI();

        getIntentData();

        loadConversationDetails();

        bindUIElements();

        insertDataIntoUIElements();

        loadAvatarImageView();

        setListeners();

        // The translucent status flag is cleared and the window draws its own bar background,
        // which lets setStatusBarColor take effect on API 21 and later.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();

            // clear FLAG_TRANSLUCENT_STATUS flag and draw the system bar background:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            Resources res = getResources();
            window.setStatusBarColor(res.getColor(R.color.radio_button_unselected_color));
        }
    }

    private void getIntentData() {

        conversationId = getIntent().getStringExtra(NotificationHandler.CONVERSATION_ID_INTENT_KEY);

        conversationTitleText = getIntent().getStringExtra(NotificationHandler.CONVERSATION_TITLE_INTENT_KEY);

        String text = getIntent().getStringExtra(NotificationHandler.CONVERSATION_MESSAGE_TEXT_INTENT_KEY);

        // Keeps the text after the first colon. For example, "Ann: hi there" becomes " hi there",
        // leading space included.
        if (text != null && !TextUtils.isEmpty(text)) {
            if (text.contains(":")) {
                conversationMessageText = text.substring(text.indexOf(":") + 1);
            }
        }

        // Null when the extra is absent; the avatar loaders below run only when a persona was
        // passed.
        persona = (Persona) getIntent().getSerializableExtra(NotificationHandler.PERSONA_INTENT_KEY);

        messageTimeStamp = getIntent().getLongExtra(NotificationHandler.CONVERSATION_MESSAGE_TIMESTAMP_INTENT_KEY, 0);
    }

    private void loadConversationDetails() {
        // The id must be non-empty before the lookup; otherwise conversation stays null.
        if (gartaBexAPI != null && conversationId != null && !TextUtils.isEmpty(conversationId)) {

            conversation = gartaBexAPI.getMessageService().findConversationById(conversationId);
        }
    }

    private void bindUIElements() {
        rootLayout = findViewById(R.id.root_layout);

        quickReplyViewHolder = findViewById(R.id.quick_reply_viewholder);

        avatarImageView = (ImageView)findViewById(R.id.contactAvatar);

        conversationTitleTextView = (TextView)findViewById(R.id.conversation_title);

        inputMessage = (EditText)findViewById(R.id.messageInput);

        sendButton = (ImageButton)findViewById(R.id.sendButton);

        messageTimeStampTextView = (TextView)findViewById(R.id.conversation_timestamp);

        openConversationButton = (ImageButton)findViewById(R.id.open_conversation_button);

        // Sending starts disabled, and the text watcher enables it once the input holds at least
        // one character.
        sendButton.setEnabled(false);
    }

    private void insertDataIntoUIElements() {
        conversationTitleTextView.setText(conversationTitleText);

        // A missing timestamp (0) leaves the view's layout text untouched.
        if (messageTimeStamp > 0) {
            messageTimeStampTextView.setText(DateUtil.getShortenedDate(this, messageTimeStamp));
        }
    }

    private void loadAvatarImageView() {
        if (conversation != null) {
            // type 1: one-to-one conversation, type 2: group conversation
            if (conversation.getType() == 1) {
                CharacterDrawable characterDrawable = UIUtils.createCharacterDrawable(conversationTitleText, this, true);

                avatarImageView.setImageDrawable(characterDrawable);

                if (persona != null) {
                    Logger.debug(TAG, "QuickReply persona: " + persona);

                    // The cast selects the Contact overload of getAvatarUrls; any other persona
                    // uses the Persona overload.
                    if (persona instanceof Contact) {
                        Contact contact = (Contact) persona;

                        gartaBexAPI.getImageLoaderService().getAvatar(UIUtils.getAvatarUrls(contact), characterDrawable, avatarImageView, (int) getResources().getDimension(R.dimen.message_list_avatar), (int) getResources().getDimension(R.dimen.message_list_avatar));
                    } else {
                        gartaBexAPI.getImageLoaderService().getAvatar(UIUtils.getAvatarUrls(persona), characterDrawable, avatarImageView, (int)getResources().getDimension(R.dimen.message_list_avatar), (int)getResources().getDimension(R.dimen.message_list_avatar));
                    }
                }
            } else if (conversation.getType() == 2) {
                if (conversation.getContactMethods() != null && conversation.getContactMethods().size() > 0) {

                    Logger.debug(TAG, "conversation.getType() == Conversation.TYPE_MULTICONVERSATION else block");

                    // The placeholder shows the member count, so 3 contact methods draw "3", in a
                    // colour derived from the conversation id.
                    CharacterDrawable characterDrawable = new CharacterDrawable(this, String.valueOf(conversation.getContactMethods().size()), UIUtils.getRandomColor(this, conversation.getId()), true);

                    if (TextUtils.isEmpty(conversation.getGroupConversationAvatarUrl())) {
                        avatarImageView.setImageDrawable(characterDrawable);
                    } else {
                        List<String> avatarUrls = new ArrayList<>();

                        Logger.debug(TAG, "conversation, topic: " + conversation.getTopic() + ", conversation.getGroupConversationAvatarUrl(): " + conversation.getGroupConversationAvatarUrl());

                        avatarUrls.add(conversation.getGroupConversationAvatarUrl());

                        // The load is skipped when the view's tag already equals this URL.
                        if (avatarImageView.getTag() == null || !avatarImageView.getTag().equals(conversation.getGroupConversationAvatarUrl())) {
                            gartaBexAPI.getImageLoaderService().getAvatar(avatarUrls, characterDrawable, avatarImageView, (int)getResources().getDimension(R.dimen.message_list_avatar), (int)getResources().getDimension(R.dimen.message_list_avatar));
                        }
                    }
                } else {

                    // With no members, the first character of the title is shown, or '?' when the
                    // title is null or empty.
                    char firstChar = '?';

                    if (conversationTitleText != null && conversationTitleText.length() > 0) {
                        firstChar = conversationTitleText.charAt(0);
                    }

                    CharacterDrawable characterDrawable = new CharacterDrawable(this, String.valueOf(firstChar), UIUtils.getRandomColor(this, conversation.getId()), true);

                    avatarImageView.setImageDrawable(characterDrawable);
                }
            }
        }
    }

    /**
     * Returns a plain persona's own avatar URL. For a Contact, it prefers the avatar of the
     * persona behind its JID contact method, and otherwise falls back to a photo URI built from
     * its local avatars.
     */
    private String getAvatarUrl(Persona persona) {
        if (persona == null) {
            return null;
        } else if (!(persona instanceof Contact)) {
            return persona.getAvatarUrl();
        }

        String url = null;
        Contact contact = (Contact) persona;
        ContactMethod cm = contact.getJidContactMethod();
        Persona jidPersona = null;
        if (cm != null) {
            jidPersona = cm.getPersona();
        }

        if (jidPersona != null && !TextUtils.isEmpty(jidPersona.getAvatarUrl())) {
            url = jidPersona.getAvatarUrl();
        } else {
            if (contact.getLocalAvatars() != null) {
                // Local avatars are tried from the last entry to the first, and the loop stops at
                // the first one that yields a non-empty URI.
                for (int i = contact.getLocalAvatars().length - 1; i >= 0; i--) {
                    Uri local = Uri.parse(contact.getLocalAvatars()[i]);
                    try {
                        // The photo sub-directory URI is tried first, then the display-photo URI;
                        // a NullPointerException while building either one leaves url null and is
                        // logged.
                        url = Uri.withAppendedPath(local, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY).toString();
                    } catch (NullPointerException e) {
                        url = null;
                        Logger.debug(TAG, "ContactsContract.Contacts.Photo.CONTENT_DIRECTORY -> contactId:" + persona.getId());
                    }

                    if (TextUtils.isEmpty(url)) {
                        try {
                            url = Uri.withAppendedPath(local, ContactsContract.Contacts.Photo.DISPLAY_PHOTO).toString();
                        } catch (NullPointerException e) {
                            url = null;
                            Logger.debug(TAG, "ContactsContract.Contacts.Photo.CONTENT_DIRECTORY -> contactId:" + persona.getId());
                        }
                    }

                    if (!TextUtils.isEmpty(url)) {
                        break;
                    }
                }
            }
        }

        return url;
    }

    private void markConversationAsRead() {
        if (conversation != null) {
            // The service takes a list, so the single conversation is wrapped in one, and the
            // logged-in user's current persona is passed along with it.
            ArrayList<Conversation> readConversationList = new ArrayList<>();
            readConversationList.add(conversation);

            Logger.debug(TAG, "Marking conversation with conversation id:" + conversationId + " as read. Conversation: " + conversation);

            if (gartaBexAPI != null) {
                gartaBexAPI.getMessageService().markConversationsRead(readConversationList, gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona(), true);
            }
        }
    }

    private void setListeners() {
        // A tap on the root outside the card closes the window.
        rootLayout.setOnClickListener(this);

        // Giving the card its own listener makes it clickable, so taps inside it are consumed by
        // the card and do not reach the root's close handler.
        quickReplyViewHolder.setOnClickListener(this);

        openConversationButton.setOnClickListener(this);

        sendButton.setOnClickListener(this);

        inputMessage.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Both branches set the same image; only the enabled state changes with the text
            // length.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() <= 0) {
                    sendButton.setImageResource(R.drawable.send_button);
                    sendButton.setEnabled(false);
                } else {
                    sendButton.setImageResource(R.drawable.send_button);
                    sendButton.setEnabled(true);
                }
            }
        });


        // Registered here and removed in onDestroy, so the services stop calling back into a
        // destroyed activity.
        if (gartaBexAPI != null) {
            gartaBexAPI.getImageLoaderService().addListener(imageLoadingListener);
            gartaBexAPI.getMessageService().addListener(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (gartaBexAPI != null) {
            gartaBexAPI.getImageLoaderService().removeListener(imageLoadingListener);
            gartaBexAPI.getMessageService().removeListener(this);
        }

        // The click listeners are cleared so the views no longer hold a reference to this
        // activity.
        rootLayout.setOnClickListener(null);

        quickReplyViewHolder.setOnClickListener(null);

        openConversationButton.setOnClickListener(null);

        sendButton.setOnClickListener(null);
    }

    /**
     * Fires when the user leaves, for example by pressing Home, and the window is closed rather
     * than kept in the background.
     */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        Logger.debug(TAG, "onUserLeaveHint() finish quick reply");
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sendButton:
                // The button is disabled before sending so that a second tap cannot resend;
                // conversation types other than 1 and 2 send nothing. The window stays open until
                // a send callback finishes it.
                if (gartaBexAPI != null && conversation != null) {
                    if (conversation.getType() == 1) {
                        sendButton.setEnabled(false);
                        gartaBexAPI.getMessageService().sendMessage(conversation, inputMessage.getText().toString());
                    } else if (conversation.getType() == 2) {
                        sendButton.setEnabled(false);
                        gartaBexAPI.getMessageService().sendGroupMessage(conversation, inputMessage.getText().toString());
                    }
                }

                // The conversation is marked read even when no message was sent.
                markConversationAsRead();

                break;
            case R.id.root_layout:
                markConversationAsRead();
                finish();
                break;
            case R.id.quick_reply_viewholder:
                break;
            case R.id.open_conversation_button:

                Logger.debug(TAG, "Open Conversation View clicked.");

                // HomeActivity and its declared parents go beneath the conversation screen, so
                // back from the conversation lands on the home screen.
                TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(this);
                taskStackBuilder.addNextIntentWithParentStack(new Intent(this, HomeActivity.class));

                // ConversationActivity is the default, used when conversation is null or its type
                // is neither 1 nor 2; type 2 switches to GroupConversationActivity.
                Intent resultIntent = new Intent(this, ConversationActivity.class);

                if (conversation != null) {
                    if (conversation.getType() == 1) {
                        resultIntent = new Intent(this, ConversationActivity.class);
                    } else if (conversation.getType() == 2){
                        resultIntent = new Intent(this, GroupConversationActivity.class);
                    }
                }

                resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                resultIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                resultIntent.putExtra("com.gartabex.android.activity.BUNDLE_CONVERSATION_ID", conversationId);


                Logger.debug(TAG, "Builder for conversation: " + conversationId);
                taskStackBuilder.addNextIntent(resultIntent);
                taskStackBuilder.startActivities();

                finish();

                break;
            default:
                break;
        }
    }

    /**
     * Incoming messages, typing and conversation-list events are ignored; this window reacts only
     * to the outcome of its own send.
     */
    @Override
    public void onMessagesFetched(Conversation newConversation, List<Message> messages, int unreadCount) {

    }

    @Override
    public void onMessageReceived(Conversation newConversation, Message message) {

    }

    @Override
    public void onSendMessageSuccess(Conversation newConversation, Message message, HashMap<String, String> headers) {

        Logger.debug(TAG, "onSendMessageSuccess");

        try {
            // The user action is ended with an object URL built from the message id. Any exception
            // here is logged and the analytics that follow still run.
            FirebaseUserActions.getInstance().end(new Action.Builder(Action.Builder.SEND_ACTION)
                    .setObject("Send Message", String.format(Locale.US, "np://message/%s", message.getId()))
                    .build());
        } catch (Exception e) {
            Logger.error(TAG, e);
        }


        // The stored count of successful messages is incremented before the event is built, so it
        // is counted even when newConversation is null.
        gartaBexAPI.getStorage().increaseSuccessfulMessage();

        HashMap<String, Object> logEvent = new HashMap<>();
        logEvent.put("screenname", "QuickReply");
        // The "paidamount" field is always 0.0f for replies from this screen.
        logEvent.put("paidamount", 0.0f);

        if (newConversation != null) {
            if (newConversation.getId() != null) {
                logEvent.put("threadid", newConversation.getId());
            }

            if (newConversation.getContactMethods() != null) {

                // Each contact method may overwrite the same keys. For two phone members,
                // "recipienttn" ends up holding the last address in the list.
                for (ContactMethod method : newConversation.getContactMethods()) {
                    gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona();

                    if (method.getContactMethodType() != null) {
                        switch (method.getContactMethodType()) {
                            case TPTN:
                            case PSTN_HOME:
                            case PSTN_MOBILE:
                            case PSTN_OTHER:
                            case PSTN_WORK:
                                Optional
                                        .ofNullable(method.getAddress())
                                        .ifPresent(address -> logEvent.put("recipienttn", address));
                                break;
                            case JID:
                                // A JID address counts as the recipient only when it differs,
                                // ignoring case, from the logged-in persona's own JID address.
                                if (!method.getAddress().equalsIgnoreCase(gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona().getJidContactMethod().getAddress())) {
                                    logEvent.put("recipient", method.getAddress());
                                }
                                break;
                            default:
                                break;
                        }
                    }

                    if (method.getPersona() != null && method.getPersona().getId() != null) {

                        if (gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona() != null && gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona().getId() != null) {
                            // A persona id that matches the current persona is logged as
                            // "personaid"; any other is logged as "recipientpersona".
                            if (gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona().getId().equalsIgnoreCase(method.getPersona().getId())) {
                                logEvent.put("personaid", method.getPersona().getId());
                            } else {
                                logEvent.put("recipientpersona", method.getPersona().getId());
                            }
                        }
                    }
                }
            }

            if (message != null) {
                MessageContent messageContent = message.getContent();
                String messageId = message.getId();

                if (messageContent != null) {
                    String messageText = messageContent.getText();
                    if (messageId != null) {
                        logEvent.put("messageid", messageId);
                    }

                    if (messageText != null && messageText.length() > 0) {
                        // The length is counted in characters of the text, so "hello" logs 5;
                        // empty or missing text adds no length.
                        logEvent.put("messagelength", messageText.length());
                    }
                }

                logEvent.put("messagetype", "text");
            }

            Logger.debug("ChatPostGetAddress", "conversation chatposthashmap:" + logEvent);

            // The chatPost event is sent only when newConversation is non-null, but the window
            // finishes in either case.
            gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEventObjects("chatPost", logEvent);
        }

        finish();
    }

    /**
     * A failed or policy-blocked send closes the window without logging any analytics.
     */
    @Override
    public void onSendMessageFailed(Conversation newConversation, Message message, int resultCode) {
        Logger.debug(TAG, "onSendMessageFailed");
        finish();
    }

    @Override
    public void onSendMessagePolicyViolation(Conversation newConversation, Message message, int errorCode, String reason, String entitlementMissingCode) {
        Logger.debug(TAG, "onSendMessagePolicyViolation");
        finish();
    }

    @Override
    public void onSendGroupMessagePolicyViolation(Conversation newConversation, Message message, int errorCode, List<String> addresses, String entitlementMissingNumbers) {
        Logger.debug(TAG, "onSendGroupMessagePolicyViolation");
        finish();
    }

    @Override
    public void onSendGroupMessageNptnAllocationPolicyViolation(Conversation conversation, String text, Conversation previousConversation, String topic, String mediaPath, List<String> addresses, int errorCode, String reason) {

    }

    @Override
    public void onTypingChanged(Conversation newConversation, ContactMethod contactMethod, boolean isTyping) {

    }

    @Override
    public void onMessageUpdated(Conversation newConversation, Message message) {

    }

    @Override
    public void onConversationsListUpdated() {

    }

    @Override
    public void onConversationAdded(Conversation conversation) {

    }

    @Override
    public void onConversationUpdated(Conversation newConversation) {

    }

    @Override
    public void onConversationOpened(Conversation conversation) {

    }

    @Override
    public void onPersonaHasLeftConversation(Conversation conversation, Persona persona) {

    }

    @Override
    public void onMembersAdded(Conversation newConversation) {

    }

    @Override
    public void onMembersRemoved(Conversation newConversation) {

    }

    @Override
    public void onConversationTypeChanged(Conversation newConversation, int newConversationType) {

    }

    @Override
    public void onConversationTopicChanged(Conversation newConversation, String newTopic) {

    }

    @Override
    public void onConversationsDeletedResult(List<String> deleted, List<String> notDeleted) {

    }

    @Override
    public void onTptnFailed(int errorCode) {

    }

    @Override
    public void onNeedsTptn() {

    }

    @Override
    public void onTptnSuccessfullyAllocated() {

    }

    /**
     * Unlike a failed send, this callback only logs, so the window stays open with the send button
     * still disabled until the text changes.
     */
    @Override
    public void onUserMessageBlocked(Conversation newConversation, Message message) {
        Logger.debug(TAG, "onUserMessageBlocked");
    }

    /**
     * Every callback is empty; the listener exists so it can be registered in setListeners and
     * removed in onDestroy.
     */
    ImageLoaderListener imageLoadingListener = new ImageLoaderListener() {
        @Override
        public void onGetAvatarBitmapSuccess(final Object pictureHandle, Object loadKey) {

        }

        @Override
        public void onGetAvatarBitmapFailed(int resultCode, Object loadKey) {

        }

        @Override
        public void onGetAvatarSuccess(Object loadKey) {

        }

        @Override
        public void onGetAvatarFailed(int resultCode, Object loadKey) {

        }

        @Override
        public void onGetImageSuccess(Object loadKey) {

        }

        @Override
        public void onGetImageFailed(int errCode, Object loadKey) {

        }

        @Override
        public void onGetGifFromMessageSuccess(MessageContent content) {

        }

        @Override
        public void onGetGifFromMessageFailed(int resultCode, MessageContent content) {

        }

        @Override
        public void onGetImageFromMessageSuccess(MessageContent content) {

        }

        @Override
        public void onGetImageBitmapFromMessageSuccess(Object data, MessageContent content) {

        }

        @Override
        public void onGetImageBitmapFromMessageFailed(int errCode, MessageContent content) {

        }

        @Override
        public void onGetImageFromMessageFailed(int errCode, MessageContent content) {

        }

        @Override
        public void onUploadImageSuccess(ImageUpload imageUpload, Object loadKey) {

        }

        @Override
        public void onUploadImageFailed(int resultCode, Object loadKey) {

        }
    };
}
