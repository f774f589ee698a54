/*
 * Binds Conversation objects to RecyclerView rows, each row built from the conversations_list_item
 * layout and held by a ConversationViewHolder. swapConversations copies the caller's list into
 * mergedList, which sets the item count and positions, and keeps the caller's list itself for
 * counting and clearing selections. onBindViewHolder fills in the title, presence, avatar,
 * timestamp, last-message text, selection overlays, unread styling and typing dots. It then passes
 * the attachment preview and status icon to populateMultiMediaRow, populateStatusRow or
 * populateNpConvoMessageRow. Typing conversations, action mode, checked positions and
 * title-loading positions are adapter state that binds read or update, and both click listeners
 * must be set before any row is tapped.
 */
package com.gartabex.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gartabex.android.GartaBexApplication;
import com.gartabex.android.R;
import com.gartabex.android.interfaces.Callback;
import com.gartabex.android.interfaces.GifCallback;
import com.gartabex.android.multimedia.VideoCallbackImpl;
import com.gartabex.android.util.ConversationUtils;
import com.gartabex.android.util.DateUtil;
import com.gartabex.android.util.GeneralUtil;
import com.gartabex.android.util.MediaUtil;
import com.gartabex.android.util.TextUtil;
import com.gartabex.android.util.UIUtils;
import com.gartabex.android.view.CharacterDrawable;
import com.gartabex.data.Contact;
import com.gartabex.data.ContactMethod;
import com.gartabex.data.Conversation;
import com.gartabex.data.GameMessage;
import com.gartabex.data.Message;
import com.gartabex.data.MultiMediaMessage;
import com.gartabex.data.NpConvoMessage;
import com.gartabex.data.Persona;
import com.gartabex.data.User;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.util.JidUtil;
import com.gartabex.util.Logger;
import com.gartabex.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class ConversationListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int NR_OF_VIEW_TYPES = 3;
    private static final int AD_OFFSET = 0;
    protected static final int VIEW_TYPE_DEFAULT = 0;
    protected static final int VIEW_TYPE_AD = 1;
    protected LayoutInflater layoutInflater;
    protected Context context;
    public User loggedUser;
    /**
     * The exact list last passed to swapConversations, not a copy. unSelectElements and
     * getSelectedCount iterate it, so they see whatever that list holds now, even where it differs
     * from mergedList.
     */
    private List<Conversation> conversations;
    /**
     * Adapter positions whose bound title came out as the unknown-contact string. It is created
     * lazily, so it stays null until the first such position or the first call to
     * getLoadingContacts.
     */
    private ArrayList<Integer> loadingContacts;
    public GartaBexAPI gartaBexApi;
    public Activity activity;
    private int viewTypeCount = 1;
    private OnItemClickListener listener;
    private OnItemLongClickListener longListener;
    /**
     * Drawable resource ids resolved from the theme in setupOnlineStatusIconTheme and used for the
     * presence icon on rows whose conversation type is 1.
     */
    private int onlineMark;
    private int offlineMark;

    /**
     * Checked positions during action mode. setActionMode replaces this array, so a reference
     * obtained earlier from getCheckedItemPositions does not see later setItemChecked calls.
     */
    private SparseBooleanArray checkedItems;

    /**
     * Conversations for which a bind shows the animated typing dots. Membership uses
     * Conversation.equals through List.contains and List.remove.
     */
    private List<Conversation> typingConversations;

    /**
     * Snapshot of the elements of the last swapped list. getItemCount, getItem and getConversation
     * all index into it, so positions refer to this copy.
     */
    private List<Conversation> mergedList;

    /**
     * Read only during bind. Toggling it through setActionMode does not notify the adapter, so the
     * overlays change only when rows are rebound.
     */
    boolean isActionMode = false;
    private AtomicBoolean refershFirstAd = new AtomicBoolean(false);

    private int previousHash = Integer.MIN_VALUE;

    private String TAG = ConversationListAdapter.class.getSimpleName();

    /**
     * The Context supplies the inflater, strings, dimensions and theme attributes. The adapter
     * starts with an empty mergedList, so it shows zero rows until swapConversations is called.
     */
    public ConversationListAdapter(Context context, Activity activity, User loggedUser, GartaBexAPI gartaBexApi) {
        this.context = context;
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.loggedUser = loggedUser;
        this.conversations = new ArrayList<>();
        this.gartaBexApi = gartaBexApi;
        this.activity = activity;
        typingConversations = new ArrayList<>();
        mergedList = new ArrayList<>();
        checkedItems = new SparseBooleanArray();

        setupOnlineStatusIconTheme();
    }

    /**
     * Resolves the online and offline marks from the current theme so that styled themes can swap
     * the icons.
     */
    private void setupOnlineStatusIconTheme() {
        final int[] attrsOffline = {R.attr.npOfflineBig};
        final int[] attrsOnline = {R.attr.npOnlineBig};

        TypedArray offlineArray = context.obtainStyledAttributes(attrsOffline);
        TypedArray onlineArray = context.obtainStyledAttributes(attrsOnline);

        // When the theme does not define the attribute, getResourceId returns the bundled default
        // drawable instead of 0.
        offlineMark = offlineArray.getResourceId(0, R.drawable.ic_np_offline);
        onlineMark = onlineArray.getResourceId(0, R.drawable.ic_np_online);

        // TypedArrays are pooled by the framework and must be recycled once their values have been
        // read.
        offlineArray.recycle();
        onlineArray.recycle();
    }

    /**
     * Replaces the shown data and redraws every row. There is no per-item diff, so all visible
     * rows are rebound.
     */
    public void swapConversations(List<Conversation> conversations) {
        previousHash = conversations.hashCode();
        this.conversations = conversations;
        calculateItemViewTypes(conversations);
        notifyDataSetChanged();
    }

    /**
     * Clears mergedList and refills it from the given list. Later adds to or removes from the
     * caller's list therefore do not change positions until the next swap.
     */
    private void calculateItemViewTypes(List<Conversation> conversations) {
        mergedList.clear();
        mergedList.addAll(conversations);
    }

    /**
     * Returns null instead of throwing for a negative position or one past the end, for example
     * position 5 when mergedList holds 5 items. onBindViewHolder relies on this null and falls
     * back to its defaults.
     */
    public Conversation getItem(int position) {
        Conversation conversation = null;

        if (mergedList != null && position < mergedList.size() && position >= 0) {
            conversation = mergedList.get(position);
        }

        return conversation;
    }

    /**
     * Unlike getItem, this indexes mergedList directly, so an out-of-range position throws
     * IndexOutOfBoundsException.
     */
    public Conversation getConversation(int position) {
        return mergedList.get(position);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View convertView;

        convertView = layoutInflater.inflate(R.layout.conversations_list_item, parent, false);
        return new ConversationViewHolder(convertView);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder convertView, final int position) {

        if (convertView instanceof ConversationViewHolder) {
            final ConversationViewHolder viewHolder = (ConversationViewHolder) convertView;

            final Conversation conversation = getItem(position);

            List<Message> allMessages = null;
            String conversationTopic = null;
            int conversationType = 0;
            String conversationId = null;
            long conversationLastTimestamp = 0;
            boolean conversationSelected = false;
            int nrOfUnreadMessages = 0;

            // For a null conversation every value keeps its default. In particular the type stays
            // 0, so neither title nor avatar branch runs and the title stays empty. This also
            // means both type branches only run when the conversation is non-null.
            if (conversation != null) {
                allMessages = conversation.getMessages();
                conversationTopic = conversation.getTopic();
                conversationType = conversation.getType();
                conversationId = conversation.getId();
                conversationLastTimestamp = conversation.getLastActivityTimestamp();
                conversationSelected = conversation.isSelected();
                nrOfUnreadMessages = conversation.getNrOfUnreadConversationMessages();
            }
            int messageCount = 0;
            Message lastMessage = null;
            if (allMessages != null) {
                messageCount = allMessages.size();
            }
            // The last element of the message list is taken as the last message. If get throws,
            // the error is logged, lastMessage stays null, and the row renders as having no
            // message.
            if (messageCount > 0) {
                int index = messageCount - 1;
                try {
                    lastMessage = allMessages.get(index);
                } catch (IndexOutOfBoundsException ex) {
                    Logger.error("ConversationListAdapter", ex);
                }
            }

            /* Conversation title stuff ahead */
            String conversationTitle = "";
            // The localized unknown-contact string is a sentinel here. A title equal to it,
            // ignoring case, marks the position as still loading.
            final String unknownContact = context.getString(R.string.unknown_contact);
            // For type 1, the title is computed from the conversation with
            // TextUtil.getConversationTitle. It is compared with the stored topic, and the result
            // decides whether the topic is rewritten.
            if (conversationType == 1) {

                /* try to get the title from the Contact Name */
                conversationTitle = TextUtil.getConversationTitle(conversation, unknownContact);

                /* If the stored topic is empty, unknown or differs from the contact name,
                 * the contact name is stored as the new topic
                 */
                if (TextUtils.isEmpty(conversationTopic) || conversationTopic.equalsIgnoreCase(context.getString(R.string.unknown_contact)) || !conversationTopic.equals(conversationTitle)) {
                    // Runs when the topic is empty, equals the unknown string, or differs from the
                    // computed title. For example, topic "Ann" with computed title "Anna" stores
                    // "Anna" through the message service. The computed title is shown, and the
                    // position is added to or removed from loadingContacts depending on whether it
                    // is still unknown.
                    gartaBexApi.getMessageService().setTopic(conversation, conversationTitle);
                    viewHolder.conversationTitle.setText(conversationTitle);
                    if (conversationTitle.equalsIgnoreCase(unknownContact)) {
                        increaseLoadingContact(position);
                    } else {
                        removeLoadingContact(position);
                    }
                } else /* conversation already has a title set */ {
                    // Reached only when the stored topic is non-empty, not the unknown string, and
                    // exactly equal to the computed title. The topic is shown and the position
                    // leaves loadingContacts.
                    viewHolder.conversationTitle.setText(conversationTopic);
                    conversationTitle = conversationTopic;
                    removeLoadingContact(position);
                }

            } else if (conversationType == 2) {
                // Type 2 keeps its stored topic unless it is empty, is the unknown string, or
                // contains the text "null". For example, "Ann, null" triggers a rebuild from the
                // group-title helper.
                if (TextUtils.isEmpty(conversationTopic) || conversationTopic.equalsIgnoreCase(context.getString(R.string.unknown_contact)) || conversationTopic.contains("null") || conversationTopic.contains("null,") || conversationTopic.contains(",null")) {

                    // getGroupConversationTitle also receives the API object, and the rebuilt
                    // title is written back as the topic so later binds take the else branch.
                    conversationTitle = TextUtil.getGroupConversationTitle(conversation, unknownContact, gartaBexApi);

                    /*
                     * Build the title from the members and store it as the topic
                     */
                    gartaBexApi.getMessageService().setTopic(conversation, conversationTitle);
                    viewHolder.conversationTitle.setText(conversationTitle);
                    if (conversationTitle.equalsIgnoreCase(unknownContact)) {
                        increaseLoadingContact(position);
                    } else {
                        removeLoadingContact(position);
                    }
                } else /* conversation already has a title set */ {
                    // A usable stored topic is shown as is and is not recomputed from the members.
                    viewHolder.conversationTitle.setText(conversationTopic);
                    conversationTitle = conversationTopic;
                    removeLoadingContact(position);
                }
            }

            /* Presence ahead */
            viewHolder.presence.setVisibility(View.INVISIBLE);
            // Both icons start hidden on every bind, so a recycled row never keeps the presence or
            // blocked icon from the conversation it showed before.
            viewHolder.blockedIcon.setVisibility(View.INVISIBLE);

            // The other party's contact method is looked up only while a user is logged in.
            // Otherwise it stays null, which keeps the presence icon hidden.
            if (conversationType == 1) {
                viewHolder.getConversationTitleMemberCount.setVisibility(View.GONE);
                viewHolder.presence.setImageResource(offlineMark);

                ContactMethod loggedContactMethod = null;

                if (gartaBexApi.getUserService().isLoggedIn()) {
                    loggedContactMethod = ConversationUtils.findOtherParty(conversation, gartaBexApi.getUserService().getLoggedInUser().getCurrentPersona());
                }

                // getThirdParty falls back to the logged-in persona, so thirdParty is a Contact
                // only when a contact method outside the user's own persona carries a Contact.
                Persona thirdParty = getThirdParty(conversation.getContactMethods());
                if (thirdParty instanceof Contact) {
                    Contact thirdPartyContact = (Contact) thirdParty;

                    // Presence is shown only when all of these hold: the third party is a Contact,
                    // the other party's method exists, it is of JID type, and it is not blocked.
                    if (loggedContactMethod != null && loggedContactMethod.getContactMethodType() == ContactMethod.ContactMethodType.JID && !gartaBexApi.getBlockingService().isContactMethodBlocked(loggedContactMethod)) {
                        if (gartaBexApi.getContactsService().isPersonaOnline(thirdPartyContact)) {
                            viewHolder.presence.setVisibility(View.VISIBLE);
                            viewHolder.presence.setImageResource(onlineMark);
                        } else {
                            viewHolder.presence.setVisibility(View.VISIBLE);
                            viewHolder.presence.setImageResource(offlineMark);
                        }
                    }
                }

                // The letter drawable built from the title is the placeholder until, or instead
                // of, a loaded avatar.
                CharacterDrawable characterDrawable = UIUtils.createCharacterDrawable(conversationTitle, context, true);
                // A non-null tag that matches the third party's avatar URL means the view is left
                // as it is and no load starts. With a non-null tag and no third party, the letter
                // drawable is shown. onViewRecycled clears this tag, so a recycled holder always
                // reaches the else branch.
                if (viewHolder.contactAvatar.getTag() != null && (thirdParty == null || viewHolder.contactAvatar.getTag().equals(thirdParty.getAvatarUrl()))) {
                    if (thirdParty == null) {
                        Logger.debug(TAG, "should get avatar? 3 ");
                        viewHolder.contactAvatar.setImageDrawable(characterDrawable);
                    }
                } else {
                    /* Avatar ahead */
                    viewHolder.contactAvatar.setImageDrawable(characterDrawable);
                    // The placeholder is shown first, and the image loader is asked for the avatar
                    // only when the other party's method is not blocked. A blocked conversation
                    // therefore keeps the letter drawable.
                    if (!gartaBexApi.getBlockingService().isContactMethodBlocked(loggedContactMethod)) {
                        gartaBexApi.getImageLoaderService().getAvatar(
                                UIUtils.getAvatarUrls(thirdParty),
                                characterDrawable,
                                viewHolder.contactAvatar,
                                (int) context.getResources().getDimension(R.dimen.message_list_avatar),
                                (int) context.getResources().getDimension(R.dimen.message_list_avatar));
                    }
                }
                // The blocked check is repeated here so that the blocked icon is set whichever
                // avatar branch ran.
                if (gartaBexApi.getBlockingService().isContactMethodBlocked(loggedContactMethod)) {
                    viewHolder.blockedIcon.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.blockedIcon.setVisibility(View.INVISIBLE);
                }
            } else if (conversationType == 2) {

                // With members present, the count label and the count-based drawable are shown.
                // For example, 4 contact methods put "4" into the label_conversation_member_count
                // format and into the drawable text.
                if (conversation != null && conversation.getContactMethods() != null && conversation.getContactMethods().size() > 0) {
                    viewHolder.getConversationTitleMemberCount.setVisibility(View.VISIBLE);
                    viewHolder.getConversationTitleMemberCount.setText(String.format(context.getString(R.string.label_conversation_member_count), String.valueOf(conversation.getContactMethods().size())));

                    // The drawable colour comes from UIUtils.getRandomColor keyed on the
                    // conversation id.
                    CharacterDrawable characterDrawable = new CharacterDrawable(context, String.valueOf(conversation.getContactMethods().size()), UIUtils.getRandomColor(context, conversationId), true);

                    // With no group avatar URL, the count drawable is final. Otherwise it acts as
                    // the placeholder while the URL loads.
                    if (TextUtils.isEmpty(conversation.getGroupConversationAvatarUrl())) {
                        viewHolder.contactAvatar.setImageDrawable(characterDrawable);
                    } else {
                        List<String> urls = new ArrayList<>();
                        Logger.debug(TAG, "conversation, topic: " + conversation.getTopic() + ", conversation.getGroupConversationAvatarUrl(): " + conversation.getGroupConversationAvatarUrl());
                        urls.add(conversation.getGroupConversationAvatarUrl());

                        // A load starts only when the avatar tag is empty or differs from the
                        // group URL, so rebinding a row that already carries that URL does
                        // nothing.
                        if (viewHolder.contactAvatar.getTag() == null || !viewHolder.contactAvatar.getTag().equals(conversation.getGroupConversationAvatarUrl())) {
                            viewHolder.contactAvatar.setImageDrawable(characterDrawable);

                            gartaBexApi.getImageLoaderService().getAvatar(
                                    urls,
                                    characterDrawable,
                                    viewHolder.contactAvatar,
                                    (int) context.getResources().getDimension(R.dimen.message_list_avatar),
                                    (int) context.getResources().getDimension(R.dimen.message_list_avatar));
                        }
                    }

                } else {
                    // Without members, the avatar shows the first character of the title, or '?'
                    // when the title is null or empty (for example, a type 2 row whose title
                    // stayed "").
                    char initialCharacter = '?';
                    if (conversationTitle != null && conversationTitle.length() > 0) {
                        initialCharacter = conversationTitle.charAt(0);
                    }

                    CharacterDrawable characterDrawable = new CharacterDrawable(context, String.valueOf(initialCharacter), UIUtils.getRandomColor(context, conversationId), true);

                    viewHolder.contactAvatar.setImageDrawable(characterDrawable);
                }
            }

            // DateUtil formats the last activity time. It is 0 when the conversation is null.
            viewHolder.conversationTimestamp.setText(DateUtil.getShortenedDate(context, conversationLastTimestamp));

            /* Last Message text in this next section */
            if (lastMessage != null) {
                // For NpConvoMessage, a non-empty inbox message wins over the content text. Any
                // other message uses its content text, or "" when there is no content or the text
                // is empty.
                if (lastMessage instanceof NpConvoMessage) {
                    NpConvoMessage npConvoMessage = (NpConvoMessage) lastMessage;
                    if (!TextUtils.isEmpty(npConvoMessage.getInboxMessage())) {
                        viewHolder.conversationSubtitle.setText(npConvoMessage.getInboxMessage());
                    } else {
                        viewHolder.conversationSubtitle.setText(lastMessage.getContent() == null || Util.isEmpty(lastMessage.getContent().getText()) ? "" : lastMessage.getContent().getText());
                    }
                } else {
                    viewHolder.conversationSubtitle.setText(lastMessage.getContent() == null || Util.isEmpty(lastMessage.getContent().getText()) ? "" : lastMessage.getContent().getText());
                }
            } else {
                viewHolder.conversationSubtitle.setText("");
            }

            /* Green and Gray Overlays */
            if (!isActionMode) {
                // With action mode off, both overlays are hidden. With it on, a selected
                // conversation gets the green overlay and every other row the gray one.
                viewHolder.greenOverlay.setVisibility(View.GONE);
                viewHolder.grayOverlay.setVisibility(View.GONE);
            } else {
                if (conversationSelected) {  //is selected
                    viewHolder.greenOverlay.setVisibility(View.VISIBLE);
                    viewHolder.grayOverlay.setVisibility(View.GONE);
                } else {
                    viewHolder.greenOverlay.setVisibility(View.GONE);
                    viewHolder.grayOverlay.setVisibility(View.VISIBLE);
                }
            }

            // Unread rows use the unread text styles with medium and bold fonts, and read rows use
            // the read styles with the light font. Both paths set all three text views, so a
            // recycled row never keeps the other state's look.
            if (nrOfUnreadMessages > 0) {
                viewHolder.conversationTitle.setTextAppearance(context, R.style.inbox_title_unread);
                viewHolder.conversationSubtitle.setTextAppearance(context, R.style.inbox_subtitle_unread);
                viewHolder.conversationTimestamp.setTextAppearance(context, R.style.inbox_timestamp_unread);
                UIUtils.setCustomFont(viewHolder.conversationTimestamp, context, "Roboto-Medium.ttf");
                UIUtils.setCustomFont(viewHolder.conversationSubtitle, context, "Roboto-Medium.ttf");
                UIUtils.setCustomFont(viewHolder.conversationTitle, context, "Roboto-Bold.ttf");
            } else {
                viewHolder.conversationTitle.setTextAppearance(context, R.style.inbox_title_read);
                viewHolder.conversationSubtitle.setTextAppearance(context, R.style.inbox_subtitle_read);
                viewHolder.conversationTimestamp.setTextAppearance(context, R.style.inbox_timestamp_read);
                UIUtils.setCustomFont(viewHolder.conversationTimestamp, context, "Roboto-Light.ttf");
                UIUtils.setCustomFont(viewHolder.conversationSubtitle, context, "Roboto-Light.ttf");
                UIUtils.setCustomFont(viewHolder.conversationTitle, context, "Roboto-Light.ttf");
            }

            /* Typing stuff ahead */
            if (typingConversations.contains(conversation)) {
                // The view is made visible before the animation starts and hidden after it stops,
                // so a recycled row's dots never keep running out of sight.
                viewHolder.typingAnimation.setVisibility(View.VISIBLE);
                showTypingAnimationDots(viewHolder.typingAnimation, true);
            } else {
                showTypingAnimationDots(viewHolder.typingAnimation, false);
                viewHolder.typingAnimation.setVisibility(View.GONE);
            }

            /* attachment preview and status of the last message */
            if (viewHolder.lastMessageAttachment != null) {
                // The attachment frame can be absent from the inflated layout. When it is null,
                // only the status row is applied.
                if (lastMessage instanceof MultiMediaMessage) {
                    if (!ConversationUtils.getIsSupportedMessageContent(lastMessage, context)) {
                        viewHolder.lastMessageAttachmentGifImage.setVisibility(View.GONE);
                        viewHolder.lastMessageAttachmentViewImage.setVisibility(View.GONE);
                        // Authorship is decided by comparing the message author's JID with the
                        // logged user's JID, ignoring case. The fallback text for unsupported
                        // content depends on it.
                        final boolean amILastMessageAuthor = JidUtil.getJid(lastMessage.getAuthor()).equalsIgnoreCase(JidUtil.getJid(loggedUser.getCurrentPersona().getJidContactMethod()));
                        viewHolder.conversationSubtitle.setText(ConversationUtils.getFallbackBodyForUnsupportedContent(amILastMessageAuthor, (MultiMediaMessage) lastMessage, context));
                    } else {
                        // status 3 marks a failed message
                        if (lastMessage.getMessageStatus() != Message.MESSAGE_STATUS_SENDING_FAILED) {
                            // Clears any status icon left on the recycled subtitle before the
                            // media preview is drawn.
                            viewHolder.conversationSubtitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                            populateMultiMediaRow(lastMessage, viewHolder);
                        } else {
                            // A message with the failed status skips the media preview and gets
                            // the status row, which sets the caption text and the error icon.
                            populateStatusRow(lastMessage, viewHolder);
                        }
                    }

                } else if (lastMessage instanceof GameMessage) {

                    // Game messages always show the unsupported-attachment text with no preview
                    // image.
                    viewHolder.conversationSubtitle.setText(context.getString(R.string.unsupported_attachment_string));
                    populateStatusRow(lastMessage, viewHolder);
                    viewHolder.lastMessageAttachmentGifImage.setVisibility(View.GONE);
                    viewHolder.lastMessageAttachmentViewImage.setVisibility(View.GONE);

                } else if (lastMessage instanceof NpConvoMessage) {
                    // NpConvoMessage previews come from the message's own image or icon URL rather
                    // than the media loader.
                    populateNpConvoMessageRow(lastMessage, viewHolder);
                } else {
                    // Plain messages get only the status icon, and both preview views are hidden.
                    populateStatusRow(lastMessage, viewHolder);
                    viewHolder.lastMessageAttachmentGifImage.setVisibility(View.GONE);
                    viewHolder.lastMessageAttachmentViewImage.setVisibility(View.GONE);
                }
            } else {
                populateStatusRow(lastMessage, viewHolder);
            }

            // The listeners capture the position at bind time. setListener and
            // setOnItemLongClickListener must have been called before a row is tapped, since they
            // are invoked without a null check.
            viewHolder.rootView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    // Returning the listener's boolean tells the view whether the long click was
                    // consumed.
                    return longListener.onItemLongClick(viewHolder, position);
                }
            });

            viewHolder.rootView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    listener.onItemClick(viewHolder, position);
                }
            });
        }
    }

    /**
     * Hides both preview views, sets a caption for media messages, then sets the status icon at
     * the end of the subtitle, but only for messages written by the logged-in persona.
     */
    private void populateStatusRow(Message lastMessage, ConversationViewHolder viewHolder) {
        viewHolder.lastMessageAttachmentGifImage.setVisibility(View.GONE);
        viewHolder.lastMessageAttachmentViewImage.setVisibility(View.GONE);

        // A media message without content text gets the picture_attachment string as its caption,
        // whatever the media type.
        if (lastMessage instanceof MultiMediaMessage) {
            MultiMediaMessage message = (MultiMediaMessage) lastMessage;
            viewHolder.conversationSubtitle.setText(message.getContent() != null && !TextUtils.isEmpty(message.getContent().getText()) ? message.getContent().getText() : context.getResources().getString(R.string.picture_attachment));

        }

        // Authorship compares the author with the current persona's JID contact method using
        // equals. A null message, a null author or no logged-in user skips to clearing the icon.
        if (lastMessage != null && lastMessage.getAuthor() != null && gartaBexApi.getUserService().getLoggedInUser() != null && lastMessage.getAuthor().equals(gartaBexApi.getUserService().getLoggedInUser().getCurrentPersona().getJidContactMethod())) {

            // Each listed status selects a different end drawable on the subtitle: the failed
            // constant gives the error icon, 8 the read icon, 1 the sent icon and 10 the unsent
            // icon.
            switch (lastMessage.getMessageStatus()) {
                case Message.MESSAGE_STATUS_SENDING_FAILED:
                    viewHolder.conversationSubtitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_inbox_error, 0);
                    break;
                case 8:
                    viewHolder.conversationSubtitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_inbox_read, 0);
                    break;
                case 1:
                    viewHolder.conversationSubtitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_inbox_sent, 0);
                    break;
                case 10:
                    viewHolder.conversationSubtitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_inbox_unsent, 0);
                    break;
                // Any other status leaves the subtitle's existing compound drawables untouched.
                default:
                    break;
            }

        } else {
            // Messages from others carry no status icon.
            viewHolder.conversationSubtitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    /**
     * Chooses the preview by media kind: unsupported, GIF, audio, video, or otherwise image or
     * sticker. Each branch sets the visibility of both preview views and a caption that falls back
     * to a localized label when the content text is empty.
     */
    private void populateMultiMediaRow(Message lastMessage, final ConversationViewHolder viewHolder) {

        final MultiMediaMessage message = (MultiMediaMessage) lastMessage;

        // Media that is none of audio, image, GIF, sticker or video shows the frame with no
        // preview. Its caption is the SMS asset when present, else the unsupported-attachment
        // string.
        if (!MediaUtil.isAudio(message) && !MediaUtil.isImage(message) && !MediaUtil.isGif(message) && !MediaUtil.isStickers(message) && !MediaUtil.isVideo(message)) {
            viewHolder.lastMessageAttachment.setVisibility(View.VISIBLE);
            viewHolder.lastMessageAttachmentGifImage.setVisibility(View.GONE);
            viewHolder.lastMessageAttachmentViewImage.setVisibility(View.GONE);
            if (message.getSmsAsset() != null && !TextUtils.isEmpty(message.getSmsAsset())) {
                viewHolder.conversationSubtitle.setText(message.getSmsAsset());
            } else {
                viewHolder.conversationSubtitle.setText(context.getString(R.string.unsupported_attachment_string));
            }
        } else {
            // The GIF preview is skipped on low-end devices, where both preview views are hidden.
            if (MediaUtil.isGif(message)) {
                viewHolder.lastMessageAttachmentGifImage.setVisibility(View.VISIBLE);
                viewHolder.lastMessageAttachmentViewImage.setVisibility(View.GONE);
                viewHolder.conversationSubtitle.setText(message.getContent() != null && !TextUtils.isEmpty(message.getContent().getText()) ? message.getContent().getText() : context.getResources().getString(R.string.picture_attachment));
                if (!GeneralUtil.isLowEndDevice(context)) {
                    viewHolder.lastMessageAttachment.setVisibility(View.VISIBLE);
                    // A tag different from this message's media URL means the view holds another
                    // message's GIF. Clearing it forces the load below.
                    if (viewHolder.lastMessageAttachmentGifImage.getTag() != null && !viewHolder.lastMessageAttachmentGifImage.getTag().equals(message.getMediaUrl())) {
                        viewHolder.lastMessageAttachmentGifImage.setImageDrawable(null);
                    }
                    // The load starts only when no drawable is present, so rebinding the same
                    // message keeps the GIF already shown.
                    if (viewHolder.lastMessageAttachmentGifImage.getDrawable() == null) {
                        gartaBexApi.getImageLoaderService().getImageGifFromMessage(message, new GifCallback() {
                            @Override
                            public void onSuccess(File gifFile) {
                                try {
                                    // The tag is set to the media URL only on success, which is
                                    // what the check above compares against on the next bind.
                                    viewHolder.lastMessageAttachmentGifImage.setImageDrawable(new GifDrawable(gifFile));
                                    viewHolder.lastMessageAttachmentGifImage.setTag(((MultiMediaMessage) lastMessage).getMediaUrl());
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure() {
                                try {
                                    // On failure, a bundled GIF resource is shown instead. The tag
                                    // is left unset, so the next bind with a different URL clears
                                    // it again.
                                    viewHolder.lastMessageAttachmentGifImage.setImageDrawable(new GifDrawable(context.getResources(), R.drawable.ic_gif_attachment));
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } else {
                    viewHolder.lastMessageAttachmentGifImage.setVisibility(View.GONE);
                    viewHolder.lastMessageAttachmentViewImage.setVisibility(View.GONE);
                }
            } else if (message.getMimeType().startsWith("audio")) {
                // Audio gets no preview, only the caption or the audio_attachment string. This
                // branch tests the MIME type prefix "audio" rather than MediaUtil.
                viewHolder.lastMessageAttachmentGifImage.setVisibility(View.GONE);
                viewHolder.lastMessageAttachmentViewImage.setVisibility(View.GONE);
                viewHolder.conversationSubtitle.setText(message.getContent() != null && !TextUtils.isEmpty(message.getContent().getText()) ? message.getContent().getText() : context.getResources().getString(R.string.audio_attachment));

            } else if (MediaUtil.isVideo(message)) {

                // The video branch shows the image view at once, but the frame is made visible
                // only when the video loader reports success.
                viewHolder.lastMessageAttachmentGifImage.setVisibility(View.GONE);
                viewHolder.lastMessageAttachmentViewImage.setVisibility(View.VISIBLE);
                viewHolder.conversationSubtitle.setText(message.getContent() != null && !TextUtils.isEmpty(message.getContent().getText()) ? message.getContent().getText() : context.getResources().getString(R.string.video_attachment));

                if (!GeneralUtil.isLowEndDevice(context)) {

                    // A reload happens only when the tag is empty or differs from the media URL.
                    // The old bitmap is cleared first so the previous message's frame does not
                    // show while loading.
                    if (viewHolder.lastMessageAttachmentViewImage.getTag() == null || !viewHolder.lastMessageAttachmentViewImage.getTag().equals(message.getMediaUrl())) {

                        viewHolder.lastMessageAttachmentViewImage.setImageBitmap(null);

                        // The anonymous subclass runs the base success handling and then shows the
                        // frame. On failure it only hides the frame and does not call the base
                        // class.
                        final VideoCallbackImpl callback = new VideoCallbackImpl(viewHolder.lastMessageAttachmentViewImage,
                                message, null, null, null, null, null) {
                            @Override
                            public void onSuccess(File video, File videoFile) {
                                super.onSuccess(video, videoFile);
                                viewHolder.lastMessageAttachment.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onFailure() {
                                viewHolder.lastMessageAttachment.setVisibility(View.GONE);
                            }

                        };

                        gartaBexApi.getImageLoaderService().getVideoFromMessage(message, callback);
                    }


                } else {
                    // On low-end devices the video preview view is hidden, and no load is started.
                    viewHolder.lastMessageAttachmentViewImage.setVisibility(View.GONE);
                }
            } else {
                // The remaining kinds, image or sticker, share the picture_attachment caption
                // fallback and the bitmap loader.
                viewHolder.lastMessageAttachmentGifImage.setVisibility(View.GONE);
                viewHolder.lastMessageAttachmentViewImage.setVisibility(View.VISIBLE);
                viewHolder.conversationSubtitle.setText(message.getContent() != null && !TextUtils.isEmpty(message.getContent().getText()) ? message.getContent().getText() : context.getResources().getString(R.string.picture_attachment));

                // The cast to GartaBexApplication requires the application context to be that
                // class, or a ClassCastException is thrown here.
                if (!GeneralUtil.isLowEndDevice(context)) {
                    // The tag is set to the media URL on success, so rebinding the same message
                    // skips the load. Media still on the device (sending, not yet uploaded) starts
                    // no load, as in the thread.
                    if (!((GartaBexApplication) context.getApplicationContext()).getUrlHelper().isLocalUri(message.getMediaUrl())
                            && (viewHolder.lastMessageAttachmentViewImage.getTag() == null || !viewHolder.lastMessageAttachmentViewImage.getTag().equals(message.getMediaUrl()))) {
                        gartaBexApi.getImageLoaderService().getImageBitmapFromMessage(context, message,
                                viewHolder.lastMessageAttachmentViewImage, true,
                                new Callback() {
                                    @Override
                                    public void onSuccess() {
                                        viewHolder.lastMessageAttachment.setVisibility(View.VISIBLE);
                                        viewHolder.lastMessageAttachmentViewImage.setTag(message.getMediaUrl());
                                    }

                                    @Override
                                    public void onError() {
                                        viewHolder.lastMessageAttachment.setVisibility(View.GONE);
                                    }
                                });
                    } else {
                        // With a local URI or a matching tag, the image view is kept visible with
                        // what it already holds, and no load starts.
                        viewHolder.lastMessageAttachmentGifImage.setVisibility(View.GONE);
                        viewHolder.lastMessageAttachmentViewImage.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Low-end devices show no image preview.
                    viewHolder.lastMessageAttachmentGifImage.setVisibility(View.GONE);
                    viewHolder.lastMessageAttachmentViewImage.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Shows an image preview for an NpConvoMessage when it has an image URL or an icon URL,
     * preferring the image URL. The tag records the loaded URL, so rebinding the same message
     * skips the load.
     */
    private void populateNpConvoMessageRow(Message lastMessage, final ConversationViewHolder viewHolder) {

        Logger.debug(TAG, "populateNpConvoMessageRow");

        final NpConvoMessage message = (NpConvoMessage) lastMessage;

        // With neither URL set, both preview views are hidden and the frame is left as it was.
        if (TextUtils.isEmpty(message.getImageUrl()) && TextUtils.isEmpty(message.getIconImageUrl())) {
            viewHolder.lastMessageAttachmentGifImage.setVisibility(View.GONE);
            viewHolder.lastMessageAttachmentViewImage.setVisibility(View.GONE);
        } else {
            viewHolder.lastMessageAttachmentGifImage.setVisibility(View.GONE);
            viewHolder.lastMessageAttachmentViewImage.setVisibility(View.VISIBLE);

            String messageUrl;
            if (!TextUtils.isEmpty(message.getImageUrl())) {
                messageUrl = message.getImageUrl();
            } else {
                messageUrl = message.getIconImageUrl();
            }

            Logger.debug(TAG, "populateNpConvoMessageRow url " + messageUrl);

            // A load starts only when the tag is empty or names another URL. For example, a tag
            // holding the icon URL reloads once the message gains an image URL.
            if (viewHolder.lastMessageAttachmentViewImage.getTag() == null || !viewHolder.lastMessageAttachmentViewImage.getTag().equals(messageUrl)) {
                viewHolder.lastMessageAttachmentViewImage.setVisibility(View.VISIBLE);
                final String url = messageUrl;

                gartaBexApi.getImageLoaderService().getImageBitmapFromNpConvoMessage(context, message,
                        viewHolder.lastMessageAttachmentViewImage, true, new Callback() {
                            @Override
                            public void onSuccess() {
                                viewHolder.lastMessageAttachment.setVisibility(View.VISIBLE);
                                // The tag stores the URL actually requested, which may be the icon
                                // URL, so the comparison above matches on the next bind.
                                viewHolder.lastMessageAttachmentViewImage.setTag(url);
                            }

                            @Override
                            public void onError() {
                                viewHolder.lastMessageAttachment.setVisibility(View.GONE);
                            }
                        });
            } else {
                viewHolder.lastMessageAttachmentGifImage.setVisibility(View.GONE);
                viewHolder.lastMessageAttachmentViewImage.setVisibility(View.VISIBLE);
            }
        }

    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder instanceof ConversationViewHolder) {
            ConversationViewHolder viewHolder = (ConversationViewHolder) holder;
            viewHolder.contactAvatar.setTag(null);
        }
    }

    /**
     * Adds a position once. Duplicates are ignored, so the list holds each position at most once.
     */
    private void increaseLoadingContact(int position) {
        Logger.debug("PABLO_ADAPTER", "increaseLoadingContact 1 " + position);
        if (loadingContacts == null) {
            loadingContacts = new ArrayList<>();
        }

        if (!loadingContacts.contains(position)) {
            loadingContacts.add(position);
        }
    }

    /**
     * The position is boxed with Integer.valueOf so that List.remove(Object) runs. Passing a plain
     * int would remove by index instead.
     */
    private void removeLoadingContact(int position) {
        if (loadingContacts != null && !loadingContacts.isEmpty() && loadingContacts.contains(position)) {
            loadingContacts.remove(Integer.valueOf(position));
        }
    }


    /**
     * Returns the live list, creating it if needed. Positions in it are bind-time positions in
     * mergedList and are not adjusted when the data is swapped.
     */
    public ArrayList<Integer> getLoadingContacts() {
        if (loadingContacts == null) {
            loadingContacts = new ArrayList<>();
        }
        return loadingContacts;
    }

    @Override
    public int getItemCount() {
        return mergedList.size();
    }

    /**
     * Needed before any tap, because the click handler calls this listener without a null check.
     */
    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        this.longListener = listener;
    }

    /**
     * The image view's drawable must be an AnimationDrawable, or the cast throws. start runs only
     * when the animation is not already running, so repeated binds do not restart it.
     */
    private void showTypingAnimationDots(ImageView typingImageView, boolean show) {
        AnimationDrawable animation = (AnimationDrawable) typingImageView.getDrawable();
        if (show && !animation.isRunning()) {
            animation.start();
        } else if (!show) {
            animation.stop();
        }
    }

    /**
     * Picks the first contact method that does not belong to the logged user's current persona and
     * returns its Contact, or its Persona when no Contact is set. For example, [own method, Bob's
     * method] returns Bob's Contact. A null or empty list, or one with only own methods, returns
     * the logged-in persona.
     */
    private Persona getThirdParty(List<ContactMethod> methods) {

        if (methods == null || methods.size() < 1) {
            return gartaBexApi.getUserService().getLoggedInUser().getCurrentPersona();
        }

        for (ContactMethod method : methods) {
            // Membership is checked against the loggedUser field's persona, while the fallbacks
            // read the logged-in user from the user service.
            if (!loggedUser.getCurrentPersona().getContactMethods().contains(method)) {
                return method.getContact() != null ? method.getContact() : method.getPersona();
            }
        }
        return gartaBexApi.getUserService().getLoggedInUser().getCurrentPersona();
    }

    public boolean isActionMode() {
        return isActionMode;
    }

    public void setActionMode(boolean isActionMode) {
        // Entering or leaving action mode always starts with no checked positions.
        this.checkedItems = new SparseBooleanArray();
        this.isActionMode = isActionMode;
    }

    /**
     * Clears the selected flag on each conversation in the swapped list. It does not notify the
     * adapter, so the overlays update on the next rebind.
     */
    public void unSelectElements(){
        for(Conversation conversation : conversations) {
            conversation.setSelected(false);
        }
    }

    /**
     * Counts selected conversations in the list last passed to swapConversations, and returns 0
     * before any swap.
     */
    public int getSelectedCount(){
        int result = 0;
        for(Conversation conversation : conversations) {
            if(conversation.isSelected()) {
                result++;
            }
        }
        return result;
    }

    /**
     * Notifies only when the conversation is newly added, so repeated typing events for the same
     * conversation do not redraw the list.
     */
    public void addTypingConversation(Conversation conversation) {
        if (!typingConversations.contains(conversation)) {
            typingConversations.add(conversation);
            notifyDataSetChanged();
        }
    }

    /**
     * Notifies only when something was actually removed.
     */
    public void removeTypingConversation(Conversation conversation) {
        if (typingConversations.contains(conversation)) {
            typingConversations.remove(conversation);
            notifyDataSetChanged();
        }
    }

    public boolean isConversationTyping(Conversation conversation) {
        return typingConversations.contains(conversation);
    }

    /**
     * Returns the current array. setActionMode replaces it, so callers should fetch it again after
     * toggling the mode.
     */
    public SparseBooleanArray getCheckedItemPositions() {
        return checkedItems;
    }

    /**
     * SparseBooleanArray.append behaves like put when the key is not above every existing key, so
     * checking the same position again overwrites its value.
     */
    public void setItemChecked(int position, boolean value) {
        this.checkedItems.append(position, value);
    }

    private class FailedAd {

        private FailedAd() {
        }
    }

    /**
     * Looks up each row's child views once by id, so binds reuse these references. The three
     * attachment views are public because the populate methods and loader callbacks set them
     * directly.
     */
    private static class ConversationViewHolder extends RecyclerView.ViewHolder {

        private RelativeLayout rootView;

        private ImageView contactAvatar;
        private ImageView presence;
        private ImageView blockedIcon;
        private TextView conversationTitle;
        private TextView getConversationTitleMemberCount;
        private TextView conversationTimestamp;
        private TextView conversationSubtitle;

        public FrameLayout lastMessageAttachment;
        public ImageView lastMessageAttachmentViewImage;
        public GifImageView lastMessageAttachmentGifImage;

        private ImageView grayOverlay;
        private ImageView greenOverlay;
        private ImageView typingAnimation;

        /**
         * Every lookup casts to a concrete view type, so the layout ids must exist with these
         * types or the cast fails when the holder is created.
         */
        public ConversationViewHolder(View itemView) {
            super(itemView);

            rootView = (RelativeLayout) itemView.findViewById(R.id.root_item_view);
            contactAvatar = (ImageView) itemView.findViewById(R.id.contactAvatar);
            presence = (ImageView) itemView.findViewById(R.id.contact_presence);
            blockedIcon = (ImageView) itemView.findViewById(R.id.blocked_contact);
            conversationTitle = (TextView) itemView.findViewById(R.id.conversation_title);
            getConversationTitleMemberCount = (TextView) itemView.findViewById(R.id.conversation_title_member_count);
            conversationTimestamp = (TextView) itemView.findViewById(R.id.conversation_timestamp);
            conversationSubtitle = (TextView) itemView.findViewById(R.id.conversation_sub_title);

            lastMessageAttachment = (FrameLayout) itemView.findViewById(R.id.conversation_message_attachment);
            lastMessageAttachmentViewImage = (ImageView) itemView.findViewById(R.id.conversation_message_attachment_imageView);
            lastMessageAttachmentGifImage = (GifImageView)  itemView.findViewById(R.id.conversation_message_attachment_gifView);

            grayOverlay = (ImageView) itemView.findViewById(R.id.non_selected_imageView);
            greenOverlay = (ImageView) itemView.findViewById(R.id.selected_imageView);
            typingAnimation = (ImageView) itemView.findViewById(R.id.typing_animation);
        }
    }

    /**
     * Receives the holder and the position captured when the row was bound.
     */
    public interface OnItemClickListener {
        void onItemClick(RecyclerView.ViewHolder holder, int position);
    }

    /**
     * The returned boolean is passed back from the view's onLongClick, so true marks the long
     * click as consumed.
     */
    public interface OnItemLongClickListener {
        boolean onItemLongClick(RecyclerView.ViewHolder holder, int position);
    }
}
