/*
 * Feeds a RecyclerView with a conversation's messages, kept newest first, plus an optional typing
 * row at position 0 and an optional loading row after the last message. getItemViewType picks a
 * row kind from the author's JID, the media kind and whether the message continues a block from
 * the same author. onCreateViewHolder inflates a matching layout, and onBindViewHolder fills it
 * through one bindViewHolder overload per holder class before applying the shared error, status,
 * avatar, bubble and context-menu steps. getItemViewType also writes the isOutgoing field that the
 * bubble step of onBindViewHolder reads right afterwards, so the two must run in that order for
 * one position; callers change the data through setMessages or the data-set methods and toggle the
 * extra rows with animateTyping and showLoadingAnimation.
 */
package com.gartabex.android.adapter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.annimon.stream.Optional;
import com.jakewharton.rxrelay2.PublishRelay;
import com.gartabex.android.GartaBexApplication;
import com.gartabex.android.R;
import com.gartabex.android.activity.SingleImageGalleryActivity;
import com.gartabex.android.activity.WebActivity;
import com.gartabex.android.interfaces.AudioCallBack;
import com.gartabex.android.interfaces.ConversationClickListener;
import com.gartabex.android.interfaces.ConversationInterface;
import com.gartabex.android.multimedia.GifCallbackImpl;
import com.gartabex.android.multimedia.PictureCallbackImpl;
import com.gartabex.android.multimedia.StickerCallbackImpl;
import com.gartabex.android.multimedia.VideoCallbackImpl;
import com.gartabex.android.util.DateUtil;
import com.gartabex.android.util.GeneralUtil;
import com.gartabex.android.util.MediaUtil;
import com.gartabex.android.util.TextUtil;
import com.gartabex.android.util.UIUtils;
import com.gartabex.android.view.CharacterDrawable;
import com.gartabex.android.view.MediaProgressBar;
import com.gartabex.android.view.NPVideoView;
import com.gartabex.data.Contact;
import com.gartabex.data.ContactMethod;
import com.gartabex.data.GameMessage;
import com.gartabex.data.Message;
import com.gartabex.data.MessageContent;
import com.gartabex.data.MultiMediaMessage;
import com.gartabex.data.NpConvoMessage;
import com.gartabex.data.Persona;
import com.gartabex.data.User;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.util.JidUtil;
import com.gartabex.util.Lambdas;
import com.gartabex.util.Logger;

import io.reactivex.Observable;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import pl.droidsonroids.gif.GifImageView;

/**
 * Adapter for the messages of a conversation, backed by a RecyclerView.
 */
public class ConversationAdapterV2 extends RecyclerView.Adapter<ConversationAdapterV2.BaseMessageViewHolder> {

    /**
     * Log tag shared by the adapter and its static nested click listener.
     */
    private static String TAG = "tp/ConversationAdapter";
    /**
     * Host compared by isGartabexHost, which also accepts any subdomain of it.
     */
    private static final String GARTABEX_AUTHORITY = "gartabex.me";
    /**
     * Query parameter that must equal 1, case-insensitively, for a link on that host to open in
     * WebActivity instead of an external handler.
     */
    private static final String GARTABEX_WEB_PARAMETER = "npweb";

    /**
     * Row kinds returned by getItemViewType. Several media kinds inflate the same layout, but
     * distinct numbers keep their holders in separate recycling pools, so a holder is only rebound
     * to a message of the same kind. For picture and GIF kinds the _AVATAR variant is chosen for a
     * message that starts a block and the plain one for a continuation.
     */
    private static final int VIEW_TYPE_OUTGOING = 0;
    private static final int VIEW_TYPE_INCOMING = 1;
    private static final int VIEW_TYPE_OUTGOING_MEDIA = 2;
    private static final int VIEW_TYPE_OUTGOING_MEDIA_AVATAR = 3;
    private static final int VIEW_TYPE_INCOMING_MEDIA = 4;
    private static final int VIEW_TYPE_INCOMING_MEDIA_AVATAR = 5;
    private static final int VIEW_TYPE_OUTGOING_MEDIA_GIF = 6;
    private static final int VIEW_TYPE_OUTGOING_MEDIA_GIF_AVATAR = 7;
    private static final int VIEW_TYPE_INCOMING_MEDIA_GIF = 8;
    private static final int VIEW_TYPE_INCOMING_MEDIA_GIF_AVATAR = 9;
    private static final int VIEW_TYPE_INCOMING_STICKER = 10;
    private static final int VIEW_TYPE_OUTGOING_STICKER = 11;
    private static final int VIEW_TYPE_OUTGOING_AUDIO = 12;
    private static final int VIEW_TYPE_INCOMING_AUDIO = 13;
    private static final int VIEW_TYPE_UNKNOWN_MESSAGE_INCOMING = 14;
    private static final int VIEW_TYPE_UNKNOWN_MESSAGE_OUTGOING = 15;
    private static final int VIEW_TYPE_OUTGOING_VIDEO = 16;
    private static final int VIEW_TYPE_INCOMING_VIDEO = 17;
    private static final int VIEW_TYPE_NP_CONVO = 18;
    private static final int VIEW_TYPE_NP_CONVO_AVATAR = 19;
    /**
     * Negative values stay clear of the message kinds; the header is the loading row placed after
     * the oldest message and the footer is the typing row at position 0.
     */
    private static final int VIEW_TYPE_HEADER = -2;
    private static final int VIEW_TYPE_FOOTER = -1;

    // Two messages from the same author within this length of time are grouped together
    private static final long TEN_MINUTES = 600000;

    /**
     * Created once from the constructor's context and reused for every row.
     */
    private LayoutInflater inflater;
    /**
     * Emits the bound message whenever a message row is tapped. Header and footer rows never emit,
     * since onBindViewHolder returns before wiring the click for them.
     */
    private PublishRelay<Message> messageClickedObservable = PublishRelay.create();
    private final ConversationInterface conversationInterface;
    private final ConversationClickListener conversationClickListener;
    private final User user;
    final GartaBexAPI gartaBexApi;
    final Context context;
    /**
     * Held newest first: setMessages reverses its input and the sorting methods order by
     * descending timestamp, so index 0 is always the most recent message.
     */
    private List<Message> messages = new ArrayList<>();
    /**
     * True selects the group layouts, shows the author name on incoming rows, and keeps hidden
     * avatars and incoming error overlays taking space through INVISIBLE.
     */
    private boolean shouldShowMessageAuthorText;
    /**
     * Written by getItemViewType for the message it classifies and read by the bubble step of
     * onBindViewHolder, which calls getItemViewType first for the same position.
     */
    private boolean isOutgoing;
    /**
     * Drawable resource ids resolved from theme attributes by setThemes; the carrot variants mark
     * the first message of a block.
     */
    private int incomingMessageBubbleMark;
    private int outgoingMessageBubbleMark;
    private int incomingMessageBubbleWithCarrotMark;
    private int outgoingMessageBubbleWithCarrotMark;
    private int messageSubtitleColor;
    /**
     * Text of the last text row whose context menu opened, kept for the host to copy or save
     * through the getter.
     */
    private String textToBeCopiedOrSaved;
    /**
     * Replaced by a new map each time a media context menu opens; keys are mediaType plus drawable
     * for images, or mediaUrl and mediaMimeType for video.
     */
    private HashMap<String, Object> mediaToBeSaved = new HashMap<>();
    /**
     * Each flag adds one row to getItemCount; the typing flag also shifts every message position
     * up by one.
     */
    private boolean showTypingAnimation;
    private boolean showLoadingAnimation;
    /**
     * Resource ids for the presence badge, resolved from the theme with bundled fallbacks.
     */
    private int offlineMark;
    private int onlineMark;
    /**
     * Persona drawn in the typing row; nothing is drawn there while it is null.
     */
    private Persona footerPersona;

    /**
     * Theme colours and drawables are resolved here once, so rows never repeat the attribute
     * lookups.
     */
    public ConversationAdapterV2(Context context, User user, GartaBexAPI gartaBexApi,
                                 ConversationClickListener conversationClickListener, ConversationInterface conversationInterface,
                                 boolean shouldShowMessageAuthorText) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.user = user;
        this.gartaBexApi = gartaBexApi;
        this.conversationClickListener = conversationClickListener;
        this.conversationInterface = conversationInterface;
        this.shouldShowMessageAuthorText = shouldShowMessageAuthorText;
        setThemes();
    }

    /**
     * Maps each row kind to a layout and holder class; in group mode text, sticker and audio kinds
     * use the group layouts. Video and unknown kinds derive the holder direction from which of
     * their two view types arrived. A view type missing here throws, so a new kind needs a case
     * both here and in getItemViewType.
     */
    @NonNull
    @Override
    public BaseMessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            case VIEW_TYPE_HEADER:
                // The header row is the loading indicator shown after the oldest message.
                view = inflater.inflate(R.layout.list_loading_layout, parent, false);
                return new HeaderViewHolder(view, BaseMessageViewHolder.TYPE_INCOMING);
            case VIEW_TYPE_FOOTER:
                // The footer row is the typing indicator that occupies position 0.
                view = inflater.inflate(R.layout.list_item_typing, parent, false);
                return new FooterViewHolder(view, BaseMessageViewHolder.TYPE_INCOMING);
            case VIEW_TYPE_OUTGOING:
                view = inflater.inflate(R.layout.conversation_msg_outgoing_avatar, parent, false);
                return new MessageViewHolder(view, BaseMessageViewHolder.TYPE_OUTGOING);
            case VIEW_TYPE_INCOMING:
                view = shouldShowMessageAuthorText ?
                        inflater.inflate(R.layout.group_conversation_msg_incoming_avatar, parent, false) :
                        inflater.inflate(R.layout.conversation_msg_incoming_avatar, parent, false);
                return new MessageViewHolder(view, BaseMessageViewHolder.TYPE_INCOMING);
            case VIEW_TYPE_OUTGOING_MEDIA:
            case VIEW_TYPE_OUTGOING_MEDIA_GIF:
            case VIEW_TYPE_OUTGOING_MEDIA_GIF_AVATAR:
            case VIEW_TYPE_OUTGOING_MEDIA_AVATAR:
                // All four outgoing picture kinds share one layout and holder class; they differ
                // only in recycling pool.
                view = inflater.inflate(R.layout.conversation_image_msg_outgoing_avatar, parent, false);
                return new PictureMessageViewHolder(view, BaseMessageViewHolder.TYPE_OUTGOING);
            case VIEW_TYPE_INCOMING_MEDIA:
            case VIEW_TYPE_INCOMING_MEDIA_GIF:
            case VIEW_TYPE_INCOMING_MEDIA_GIF_AVATAR:
            case VIEW_TYPE_INCOMING_MEDIA_AVATAR:
                view = inflater.inflate(R.layout.conversation_image_msg_incoming_avatar, parent, false);
                return new PictureMessageViewHolder(view, BaseMessageViewHolder.TYPE_INCOMING);
            case VIEW_TYPE_INCOMING_STICKER:
                view = shouldShowMessageAuthorText ?
                        inflater.inflate(R.layout.group_conversation_sticker_incoming, parent, false) :
                        inflater.inflate(R.layout.conversation_sticker_incoming, parent, false);
                return new StickerMessageViewHolder(view, BaseMessageViewHolder.TYPE_INCOMING);
            case VIEW_TYPE_OUTGOING_STICKER:
                view = shouldShowMessageAuthorText ?
                        inflater.inflate(R.layout.group_conversation_sticker_outgoing, parent, false) :
                        inflater.inflate(R.layout.conversation_sticker_outgoing, parent, false);
                return new StickerMessageViewHolder(view, BaseMessageViewHolder.TYPE_OUTGOING);
            case VIEW_TYPE_OUTGOING_AUDIO:
                view = shouldShowMessageAuthorText ?
                        inflater.inflate(R.layout.group_conversation_audio_msg_outgoing, parent, false) :
                        inflater.inflate(R.layout.conversation_audio_msg_outgoing, parent, false);
                return new VoiceNotesMessageViewHolder(view, BaseMessageViewHolder.TYPE_OUTGOING);
            case VIEW_TYPE_INCOMING_AUDIO:
                view = shouldShowMessageAuthorText ?
                        inflater.inflate(R.layout.group_conversation_audio_msg_incoming, parent, false) :
                        inflater.inflate(R.layout.conversation_audio_msg_incoming, parent, false);
                return new VoiceNotesMessageViewHolder(view, BaseMessageViewHolder.TYPE_INCOMING);
            case VIEW_TYPE_INCOMING_VIDEO:
            case VIEW_TYPE_OUTGOING_VIDEO:
                // Video reuses the picture layouts, whose media image view serves as the poster.
                view = viewType == VIEW_TYPE_OUTGOING_VIDEO ?
                        inflater.inflate(R.layout.conversation_image_msg_outgoing_avatar, parent, false) :
                        inflater.inflate(R.layout.conversation_image_msg_incoming_avatar, parent, false);
                return new VideoMessageViewHolder(view, viewType == VIEW_TYPE_OUTGOING_VIDEO ?
                        BaseMessageViewHolder.TYPE_OUTGOING :
                        BaseMessageViewHolder.TYPE_INCOMING);
            // NpConvo holders take an avatar flag instead of a direction; their base type is
            // always incoming.
            case VIEW_TYPE_NP_CONVO:
                view = inflater.inflate(R.layout.conversation_npconvo_incoming, parent, false);
                return new NpConvoMessageViewHolder(view, false);
            case VIEW_TYPE_NP_CONVO_AVATAR:
                view = inflater.inflate(R.layout.conversation_npconvo_incoming_avatar, parent, false);
                return new NpConvoMessageViewHolder(view, true);
            case VIEW_TYPE_UNKNOWN_MESSAGE_INCOMING:
            case VIEW_TYPE_UNKNOWN_MESSAGE_OUTGOING:
                // Incoming unknown rows use the one-to-one layout even in group mode; only the
                // outgoing side has a group variant.
                view = viewType == VIEW_TYPE_UNKNOWN_MESSAGE_OUTGOING ?
                        shouldShowMessageAuthorText ?
                                inflater.inflate(R.layout.group_conversation_msg_outgoing_avatar, parent, false) :
                                inflater.inflate(R.layout.conversation_msg_outgoing_avatar, parent, false) :
                        inflater.inflate(R.layout.conversation_msg_incoming_avatar, parent, false);
                return new UnknownMessageViewHolder(view, viewType == VIEW_TYPE_UNKNOWN_MESSAGE_OUTGOING ?
                        BaseMessageViewHolder.TYPE_OUTGOING :
                        BaseMessageViewHolder.TYPE_INCOMING);
            default:
                throw new RuntimeException("Unknown view type encountered");
        }
    }

    /**
     * Resolves the message for the position, decides whether it continues the previous block, runs
     * the kind-specific binder and then the shared steps. Header and footer rows have no message
     * and stop after their binder, so error, status, avatar, menu and click handling only touch
     * message rows.
     */
    @Override
    public void onBindViewHolder(@NonNull BaseMessageViewHolder holder, int position) {
        // Calling getItemViewType here also sets isOutgoing for this message, which the bubble
        // step further down depends on.
        int viewType = getItemViewType(position);
        Message msg = null;
        // Header and footer map to no message; the null passes through the switch and ends the
        // method right after it.
        if (viewType != VIEW_TYPE_HEADER && viewType != VIEW_TYPE_FOOTER) {
            // The typing row takes position 0, so message indices are one less than positions
            // while it is shown.
            msg = messages.get(position - (showTypingAnimation ? 1 : 0));
        }
        final Message message = msg;
        // Offset back to the message shown just before this one, which is the next newer message:
        // with the typing row, position 3 holds messages[2] and is compared with messages[1];
        // without it, position 3 holds messages[3] and is compared with messages[2].
        int offset = showTypingAnimation ? 2 : 1;
        // Common fields are hidden only for a message that continues the previous one of the same author;
        // never for the header, the footer or the first message
        boolean hideCommonFields = viewType != VIEW_TYPE_HEADER && viewType != VIEW_TYPE_FOOTER &&
                !(position == 0 && !showTypingAnimation) &&
                position - offset >= 0 && hideCommonFields(message, messages.get(position - offset));

        holder.hideFields = hideCommonFields;
        // The header kind has no case here and binds nothing.
        switch (viewType) {
            case VIEW_TYPE_FOOTER:
                bindViewHolder((FooterViewHolder)holder);
                break;
            case VIEW_TYPE_OUTGOING:
            case VIEW_TYPE_INCOMING:
                bindViewHolder(message, (MessageViewHolder)holder);
                break;
            case VIEW_TYPE_OUTGOING_VIDEO:
            case VIEW_TYPE_INCOMING_VIDEO:
                bindViewHolder(position, (MultiMediaMessage)message, (VideoMessageViewHolder)holder);
                break;
            case VIEW_TYPE_OUTGOING_MEDIA:
            case VIEW_TYPE_OUTGOING_MEDIA_GIF:
            case VIEW_TYPE_INCOMING_MEDIA:
            case VIEW_TYPE_INCOMING_MEDIA_GIF:
            case VIEW_TYPE_OUTGOING_MEDIA_AVATAR:
            case VIEW_TYPE_INCOMING_MEDIA_AVATAR:
            case VIEW_TYPE_OUTGOING_MEDIA_GIF_AVATAR:
            case VIEW_TYPE_INCOMING_MEDIA_GIF_AVATAR:
                bindViewHolder(position, (MultiMediaMessage)message, (PictureMessageViewHolder)holder);
                break;
            case VIEW_TYPE_OUTGOING_STICKER:
            case VIEW_TYPE_INCOMING_STICKER:
                bindViewHolder(position, (MultiMediaMessage)message, (StickerMessageViewHolder)holder);
                break;
            case VIEW_TYPE_OUTGOING_AUDIO:
            case VIEW_TYPE_INCOMING_AUDIO:
                bindViewHolder((MultiMediaMessage)message, (VoiceNotesMessageViewHolder)holder);
                break;
            case VIEW_TYPE_NP_CONVO:
            case VIEW_TYPE_NP_CONVO_AVATAR:
                bindViewHolder((NpConvoMessage)message, (NpConvoMessageViewHolder)holder);
                break;
            case VIEW_TYPE_UNKNOWN_MESSAGE_INCOMING:
            case VIEW_TYPE_UNKNOWN_MESSAGE_OUTGOING:
                bindViewHolder(message, (UnknownMessageViewHolder)holder);
                break;
        }

        if (message == null) {
            return;
        }

        // Order matters: the overlay visibility is set first and showHideCommonFields may restyle
        // it through showError, and setUpAvatar runs after the kind-specific binder so any avatar
        // click listener it sets replaces one set there.
        showHideErrorOverlay(holder, message);
        showHideCommonFields(hideCommonFields, position, holder, message);
        setUpAvatar(hideCommonFields, position, holder, message);

        // Adding an on create context menu listener for long click or options
        Optional.ofNullable(holder.msgTextView).ifPresent(messageTextView ->
                messageTextView.setOnCreateContextMenuListener((menu, v, menuInfo) -> {
                    // A null context leaves the menu empty instead of failing on the string lookup
                    // and the cast.
                    if (context == null) {
                        return;
                    }
                    menu.setHeaderTitle(context.getString(R.string.message_options));
                    ((Activity)context).getMenuInflater().inflate(R.menu.message_select_menu, menu);
                    // Text rows offer copy and forward but not saving media.
                    menu.removeItem(R.id.action_save_media);
                    // Recorded when the menu opens, so the host reads the text of whichever row
                    // opened its menu last.
                    setTextToBeCopiedOrSaved(messageTextView.getText().toString());
                }));

        // NpConvo rows keep the bubble drawable from their own layout.
        Optional.ofNullable(holder.messageBubble).filter((t) -> !(message instanceof NpConvoMessage))
                .ifPresent((t) -> {
                    int bubbleMark;
                    if (isOutgoing) {
                        bubbleMark = outgoingMessageBubbleMark;
                    } else {
                        bubbleMark = incomingMessageBubbleMark;
                    }
                    // A message that starts a block gets the carrot bubble and a continuation gets
                    // the plain one; isOutgoing here is the value getItemViewType left for this
                    // position.
                    if (!hideCommonFields) {
                        bubbleMark = isOutgoing ?
                                outgoingMessageBubbleWithCarrotMark :
                                incomingMessageBubbleWithCarrotMark;
                    }
                    // A zero tint keeps the theme drawable as it is; any other value tints it
                    // through UIUtils.
                    if (holder.messageBubbleTintColor == 0) {
                        holder.messageBubble.setBackgroundResource(bubbleMark);
                    } else {
                        holder.messageBubble.setBackground(UIUtils.createTintedDrawable(
                                context, bubbleMark, holder.messageBubbleTintColor));
                    }
                });

        // Only layouts with a media image view get this menu: picture, sticker, video and NpConvo
        // rows.
        Optional.ofNullable(
                holder.itemView.findViewById(R.id.message_media_imageView))
                .map((o) -> (View)o)
                .ifPresent((view) -> view.setOnCreateContextMenuListener(
                        new View.OnCreateContextMenuListener() {

                            @Override
                            public void onCreateContextMenu(ContextMenu menu, View v,
                                                            ContextMenu.ContextMenuInfo menuInfo) {
                                if (context == null) {
                                    return;
                                }

                                // A new map per menu opening; for a sticker holder none of the
                                // branches below match and the map stays empty.
                                HashMap<String, Object> mediaToBeSaved = new HashMap<>();
                                if (holder instanceof PictureMessageViewHolder) {
                                    mediaToBeSaved.put("mediaType",
                                            MediaUtil.isGif(message) ? "git" : "image");
                                    // The cache path is looked up only once a drawable is shown,
                                    // so a menu opened while the image is still loading carries
                                    // the media type alone.
                                    if (((PictureMessageViewHolder)holder).imageMediaMessage.getDrawable() != null) {
                                        String filePath = gartaBexApi.getCaching()
                                                .getLocalPath(((MultiMediaMessage) message)
                                                        .getMediaUrl());
                                        mediaToBeSaved.put("drawable", filePath);
                                    }
                                } else if (holder instanceof VideoMessageViewHolder) {
                                    // Video stores the remote URL and MIME type instead of a local
                                    // path, again only once the poster has a drawable.
                                    mediaToBeSaved.put("mediaType", "video");
                                    if (((VideoMessageViewHolder)holder).posterImageView.getDrawable() != null) {
                                        mediaToBeSaved.put("mediaUrl", ((MultiMediaMessage) message)
                                                .getMediaUrl());
                                        mediaToBeSaved.put("mediaMimeType",
                                                ((MultiMediaMessage) message).getMimeType());
                                    }
                                } else if (holder instanceof NpConvoMessageViewHolder) {
                                    mediaToBeSaved.put("mediaType", "image");
                                    if (((NpConvoMessageViewHolder)holder).imageMediaMessage.getDrawable() != null) {
                                        String filePath = gartaBexApi.getCaching()
                                                .getLocalPath(((NpConvoMessage) message)
                                                        .getImageUrl());
                                        mediaToBeSaved.put("drawable", filePath);
                                    }
                                }
                                setMediaToBeSaved(mediaToBeSaved);

                                menu.setHeaderTitle(context.getString(R.string.message_options));
                                ((Activity)context).getMenuInflater().inflate(R.menu.message_select_menu, menu);
                                // Media rows offer saving but not copy or forward.
                                menu.removeItem(R.id.action_copy_message);
                                menu.removeItem(R.id.action_forward_message);
                            }
                        }));

        holder.itemView.setOnClickListener((t) -> messageClickedObservable.accept(message));
    }

    /**
     * Messages plus one row per visible indicator: 12 messages with both the typing and the
     * loading row shown give 14 rows.
     */
    @Override
    public int getItemCount() {
        int loadingCount = 0;
        if (showTypingAnimation) {
            loadingCount++;
        }
        if (showLoadingAnimation) {
            loadingCount++;
        }

        return messages.size() + loadingCount;
    }

    /**
     * Counts messages only, without the typing and loading rows.
     */
    public int getMessageCount() {
        return messages.size();
    }

    /**
     * Classifies a position: typing row first, loading row after the last message, otherwise by
     * whether the author's JID equals the current persona's JID ignoring case, then by media kind
     * and message class. Throws when either JID cannot be resolved. As a side effect it sets
     * isOutgoing for the classified message.
     */
    @Override
    public int getItemViewType(int position) {
        if (showTypingAnimation && position == 0) {
            return VIEW_TYPE_FOOTER;
        }

        // Reached only while the loading row is counted, since getItemCount otherwise stops one
        // position short of this index.
        if (position == messages.size() + (showTypingAnimation ? 1 : 0)) {
            return VIEW_TYPE_HEADER;
        }

        Message message = messages.get(position - (showTypingAnimation ? 1 : 0));

        // The user's JID is read again from the current persona's JID contact method on every
        // call.
        String authorJid = JidUtil.getJid(message.getAuthor());
        String userJid = JidUtil.getJid(user.getCurrentPersona().getJidContactMethod());

        if (authorJid == null || userJid == null) {
            throw new RuntimeException("Author JID or User JID was null, something is broken as these should not be null. " +
                    "AuthorJID == null? " + (authorJid == null) + ", UserJID == null" + (userJid == null));
        }

        // Same continuation test as onBindViewHolder, so picture and GIF kinds can pick their
        // plain or _AVATAR variant.
        int offset = showTypingAnimation ? 2 : 1;
        boolean hideCommonFields = (position != 0 || showTypingAnimation) &&
                                position - offset >= 0 && hideCommonFields(message, messages.get(position - offset));

        if (authorJid.equalsIgnoreCase(userJid)) {
            isOutgoing = true;
            // Every path inside this multimedia test returns, so a message that passes it never
            // reaches the GameMessage or NpConvoMessage checks below.
            if (null != message.getContent() && MediaUtil.isMultiMedia(message)) {
                // On a low-end device a GIF skips this branch and goes on to the sticker, audio
                // and video tests, landing on the picture kinds if none matches.
                if (MediaUtil.isGif(message) && !GeneralUtil.isLowEndDevice(context)) {
                    return hideCommonFields ? VIEW_TYPE_OUTGOING_MEDIA_GIF : VIEW_TYPE_OUTGOING_MEDIA_GIF_AVATAR;
                } else if (MediaUtil.isStickers(message)) {
                    return VIEW_TYPE_OUTGOING_STICKER;
                } else if (MediaUtil.isAudio(message)) {
                    return VIEW_TYPE_OUTGOING_AUDIO;
                } else if (MediaUtil.isVideo(message)) {
                    return VIEW_TYPE_OUTGOING_VIDEO;
                } else {
                    return hideCommonFields ? VIEW_TYPE_OUTGOING_MEDIA : VIEW_TYPE_OUTGOING_MEDIA_AVATAR;
                }
            }

            if (message instanceof GameMessage) {
                return VIEW_TYPE_UNKNOWN_MESSAGE_OUTGOING;
            } else if (message instanceof NpConvoMessage) {
                // An NpConvo message with no text, or with neither a main nor a footer image, uses
                // the layout with an avatar; one with text and at least one image uses the plain
                // layout.
                if (TextUtils.isEmpty(message.getContent().getText()) || ((TextUtils.isEmpty(((NpConvoMessage) message).getImageUrl()))
                        && (TextUtils.isEmpty(((NpConvoMessage) message).getFooterImageUrl())))) {
                    return VIEW_TYPE_NP_CONVO_AVATAR;
                }
                return VIEW_TYPE_NP_CONVO;
            }

            return VIEW_TYPE_OUTGOING;
        } else {
            isOutgoing = false;
            if (null != message.getContent() && MediaUtil.isMultiMedia(message)) {
                // A continuing incoming GameMessage with multimedia content is shown as unknown; a
                // block-starting one goes on to the media tests.
                if (hideCommonFields && message instanceof GameMessage) {
                    return VIEW_TYPE_UNKNOWN_MESSAGE_INCOMING;
                } else if (MediaUtil.isGif(message) && !GeneralUtil.isLowEndDevice(context)) {
                    return hideCommonFields ? VIEW_TYPE_INCOMING_MEDIA_GIF : VIEW_TYPE_INCOMING_MEDIA_GIF_AVATAR;
                } else if (MediaUtil.isStickers(message)) {
                    return VIEW_TYPE_INCOMING_STICKER;
                } else if (MediaUtil.isAudio(message)) {
                    return VIEW_TYPE_INCOMING_AUDIO;
                } else if (MediaUtil.isImage(message)){
                    return hideCommonFields ? VIEW_TYPE_INCOMING_MEDIA : VIEW_TYPE_INCOMING_MEDIA_AVATAR;
                } else if (MediaUtil.isVideo(message)) {
                    return VIEW_TYPE_INCOMING_VIDEO;
                }
                // Unlike the outgoing side, incoming media is tested for images explicitly, and
                // any multimedia kind that matches nothing is shown as unknown.
                return VIEW_TYPE_UNKNOWN_MESSAGE_INCOMING;
            }

            if (message instanceof GameMessage) {
                return VIEW_TYPE_UNKNOWN_MESSAGE_INCOMING;
            } else if (message instanceof NpConvoMessage) {
                if (TextUtils.isEmpty(message.getContent().getText()) || ((TextUtils.isEmpty(((NpConvoMessage) message).getImageUrl()))
                        && (TextUtils.isEmpty(((NpConvoMessage) message).getFooterImageUrl())))) {
                    return VIEW_TYPE_NP_CONVO_AVATAR;
                }
                return VIEW_TYPE_NP_CONVO;
            }

            return VIEW_TYPE_INCOMING;
        }
    }

    /**
     * Falls back to an empty string when content or its text is missing, so a recycled row never
     * keeps the previous message's text.
     */
    private void bindViewHolder(Message msg, MessageViewHolder holder) {
        holder.msgTextView.setText(msg.getContent() != null && msg.getContent().getText() != null ?
                msg.getContent().getText() : "");
        addLinksToMessage(holder.msgTextView);
    }

    /**
     * Resets the recycled holder to a loading state, then asks the image loader for the GIF or the
     * bitmap with callbacks that receive the progress, error and image views. The error view
     * doubles as a retry button; taps on the image open the gallery for this message.
     */
    private void bindViewHolder(int position, MultiMediaMessage msg, PictureMessageViewHolder holder) {
        // The caption stays hidden unless the trimmed text is non-empty, while links are added
        // whenever any text exists.
        holder.msgTextView.setVisibility(View.GONE);
        Optional.ofNullable(msg.getContent())
                .map(MessageContent::getText)
                .filter(Lambdas::notNull)
                .map(String::trim)
                .ifPresent((text) -> {
                    if (!text.isEmpty()){
                        holder.msgTextView.setVisibility(View.VISIBLE);
                        holder.msgTextView.setText(text);
                    }
                    addLinksToMessage(holder.msgTextView);
                });

        holder.mediaUrl = msg.getMediaUrl();
        // Cleared before loading so the previous message's picture does not show while this one
        // loads.
        holder.imageMediaMessage.setImageDrawable(null);
        holder.gifPlayImageView.setVisibility(View.GONE);
        holder.errorImageView.setVisibility(View.GONE);
        holder.progressBar.setVisibility(View.VISIBLE);

        // Both callbacks are built up front so the retry handler below can reuse the one matching
        // the media kind.
        PictureCallbackImpl pictureCallback = new PictureCallbackImpl(holder.progressBar,
                holder.errorImageView, holder.imageMediaMessage, msg, holder.gifPlayImageView, null);

        GifCallbackImpl gifCallback = new GifCallbackImpl(holder.progressBar,
                holder.errorImageView, holder.imageMediaMessage, msg, null);

        if (MediaUtil.isGif(msg)) {
            gartaBexApi.getImageLoaderService().getImageGifFromMessage(msg, gifCallback);
        } else {
            GartaBexApplication app = (GartaBexApplication) context.getApplicationContext();

            // Only remote URLs are requested; for a local URI no request is made here and the
            // reset state above remains.
            if (!app.getUrlHelper().isLocalUri(msg.getMediaUrl())) {
                gartaBexApi.getImageLoaderService().getImageBitmapFromMessage(context, msg,
                        holder.imageMediaMessage, false, pictureCallback);
            }
        }

        holder.imageMediaMessage.setOnClickListener((view) -> launchGalleryActivity(msg));
        holder.errorImageView.setOnClickListener((view) -> {
            // Retry removes the cached local path for the URL, restores the spinner and requests
            // the media again; a message whose sending failed goes to the conversation's error
            // handler instead.
            if (msg.getMessageStatus() != Message.MESSAGE_STATUS_SENDING_FAILED) {
                gartaBexApi.getCaching().removeLocalPath(msg.getMediaUrl());
                holder.errorImageView.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.VISIBLE);

                if (MediaUtil.isGif(msg)) {
                    gartaBexApi.getImageLoaderService().getImageGifFromMessage(msg,
                            gifCallback);
                } else {
                    gartaBexApi.getImageLoaderService().getImageBitmapFromMessage(context, msg,
                            holder.imageMediaMessage, false, pictureCallback);
                }
            } else {
                conversationInterface.onErrorMessageClicked(msg);
            }
        });
    }

    /**
     * For a remote URL it hides the spinner and loads the sticker bitmap; for a local URL it shows
     * the placeholder drawable and the spinner, which only outgoing holders have.
     */
    private void bindViewHolder(int position, MultiMediaMessage msg, StickerMessageViewHolder holder) {
        holder.mediaUrl = msg.getMediaUrl();
        // The callback only logs the position through updateItem.
        StickerCallbackImpl stickerCallback = new StickerCallbackImpl(() -> this.updateItem(position));

        GartaBexApplication app = (GartaBexApplication) context.getApplicationContext();

        if (!app.getUrlHelper().isLocalUri(msg.getMediaUrl())) {
            if (holder.loadingSpinner != null) {
                holder.loadingSpinner.setVisibility(View.INVISIBLE);
            }
            gartaBexApi.getImageLoaderService().getImageBitmapFromMessage(context, msg, holder.sticker,
                    false, stickerCallback);
        } else {
            if (holder.loadingSpinner != null) {
                holder.loadingSpinner.setVisibility(View.VISIBLE);
            }
            holder.sticker.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_stickers_placeholder));
        }

        // Persona identity, not equality, decides whether the author is the logged-in user.
        boolean isUser = gartaBexApi.getUserService().isLoggedIn() && msg.getAuthor().getPersona() ==
                gartaBexApi.getUserService().getLoggedInUser().getCurrentPersona();

        // A sticker avatar tap on a failed message, or one with status 10, opens the error
        // handler; otherwise it reports an avatar click. setUpAvatar runs later and, where it sets
        // its own listener, replaces this one.
        Optional.ofNullable(holder.avatar).ifPresent((view) -> view.setOnClickListener((v) -> {
            if (msg.getMessageStatus() == Message.MESSAGE_STATUS_SENDING_FAILED || msg.getMessageStatus() == 10) {
                conversationInterface.onErrorMessageClicked(msg);
            } else {
                conversationClickListener.onConversationAvatarClicked(position, isUser, msg.getAuthor());
            }
        }));

        holder.sticker.setOnClickListener((view) -> launchGalleryActivity(msg));
    }

    /**
     * Each bind starts disabled with a spinner and enables playback once the audio loader reports
     * a local path. Play and pause share one button whose icon follows the state; completion and
     * reset put the play icon back.
     */
    private void bindViewHolder(MultiMediaMessage msg, VoiceNotesMessageViewHolder voiceNotesViewHolder) {
        voiceNotesViewHolder.mediaUrl = msg.getMediaUrl();
        voiceNotesViewHolder.mediaSeekBar.reset();
        // The button stays disabled until the audio file is available locally.
        voiceNotesViewHolder.audioButton.setEnabled(false);
        voiceNotesViewHolder.progressBar.setVisibility(View.VISIBLE);
        voiceNotesViewHolder.errorOverlay.setVisibility(View.GONE);

        voiceNotesViewHolder.audioButton.setOnClickListener((view) -> {
            if (!voiceNotesViewHolder.mediaSeekBar.isPlaying()) {
                voiceNotesViewHolder.mediaSeekBar.play();
                voiceNotesViewHolder.audioButton.setImageResource(R.drawable.media_player_pause);
            } else {
                voiceNotesViewHolder.mediaSeekBar.pause();
                voiceNotesViewHolder.audioButton.setImageResource(R.drawable.media_player_play);
            }
        });

        voiceNotesViewHolder.mediaSeekBar.setMediaProgressBarListener(new MediaProgressBar.ProgressBarListener() {
            @Override
            public void onCompleted() {
                voiceNotesViewHolder.audioButton.setImageResource(R.drawable.media_player_play);
            }

            @Override
            public void onError() {}

            @Override
            public void onReset() {
                voiceNotesViewHolder.audioButton.setImageResource(R.drawable.media_player_play);
            }
        });

        gartaBexApi.getImageLoaderService().getAudioFromMessage(msg, new AudioCallBack() {
            @Override
            public void onSuccess(String urlMedia, String localPath) {
                // The URL check drops results for a message this holder no longer shows, since the
                // holder may be rebound while loading; a holder that is already playing is left
                // untouched.
                if (urlMedia.equals(voiceNotesViewHolder.mediaUrl) &&
                        !voiceNotesViewHolder.mediaSeekBar.isPlaying()) {
                    voiceNotesViewHolder.mediaSeekBar.setVoiceNoteUri(localPath, false, 0);
                    voiceNotesViewHolder.audioButton.setEnabled(true);
                    voiceNotesViewHolder.progressBar.setVisibility(View.GONE);
                    voiceNotesViewHolder.errorOverlay.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure() {
                voiceNotesViewHolder.progressBar.setVisibility(View.GONE);
                voiceNotesViewHolder.errorOverlay.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * A multimedia message shows its SMS asset text when present and a generic unsupported-media
     * string otherwise; a GameMessage shows a string chosen by holder direction. Any other message
     * leaves the text view as it was.
     */
    private void bindViewHolder(Message message, UnknownMessageViewHolder holder) {
        if (message instanceof MultiMediaMessage) {
            MultiMediaMessage multiMediaMessage = (MultiMediaMessage) message;
            if (!TextUtils.isEmpty(multiMediaMessage.getSmsAsset())) {
                holder.msgTextView.setText(multiMediaMessage.getSmsAsset());
            } else {
                // The unsupported-media strings are read as HTML, hence Html.fromHtml.
                holder.msgTextView.setText(Html.fromHtml(context.getString(
                        R.string.unsupported_media_type_string)));
            }
            addLinksToMessage(holder.msgTextView);
        } else if (message instanceof GameMessage) {
            if (holder.type == BaseMessageViewHolder.TYPE_OUTGOING) {
                holder.msgTextView.setText(Html.fromHtml(context.getString(
                        R.string.unsupported_media_type_outgoing_string)));
            } else {
                holder.msgTextView.setText(Html.fromHtml(context.getString(
                        R.string.unsupported_media_type_string)));
            }
        }
    }

    /**
     * Same reset-and-load pattern as pictures: caption only when non-empty, poster cleared,
     * spinner shown, and a remote video requested with a callback given the poster, duration,
     * progress, error and play views.
     */
    private void bindViewHolder(int position, MultiMediaMessage multimediaMessage, VideoMessageViewHolder holder) {
        holder.msgTextView.setVisibility(View.GONE);

        Optional.ofNullable(multimediaMessage.getContent())
                .map(MessageContent::getText)
                .filter(Lambdas::notNull)
                .map(String::trim)
                .filter((captionText) -> !captionText.isEmpty())
                .ifPresent((captionText) -> {
                    holder.msgTextView.setVisibility(View.VISIBLE);
                    holder.msgTextView.setText(captionText);
                    addLinksToMessage(holder.msgTextView);
                });

        holder.mediaUrl = multimediaMessage.getMediaUrl();
        holder.posterImageView.setImageDrawable(null);
        holder.playImageView.setVisibility(View.GONE);
        holder.errorImageView.setVisibility(View.GONE);
        holder.progressBar.setVisibility(View.VISIBLE);

        VideoCallbackImpl videoCallback = new VideoCallbackImpl(holder.posterImageView, multimediaMessage,
                holder.videoDuration, holder.progressBar, holder.errorImageView, holder.playImageView,
                null);

        GartaBexApplication app = (GartaBexApplication) context.getApplicationContext();

        if (!app.getUrlHelper().isLocalUri(multimediaMessage.getMediaUrl())) {
            gartaBexApi.getImageLoaderService().getVideoFromMessage(multimediaMessage, videoCallback);
        }

        holder.posterImageView.setOnClickListener((view) -> launchGalleryActivity(multimediaMessage));
        // Plays from the local cache path of the media URL; the video view takes the poster's
        // measured height and width while the poster hides, and completion swaps the two back.
        holder.playImageView.setOnClickListener((view) -> {

            String filePath = gartaBexApi.getCaching().getLocalPath(multimediaMessage.getMediaUrl());
            File videoFile = new File(filePath);
            holder.posterImageView.setVisibility(View.GONE);
            holder.videoView.setVisibility(View.VISIBLE);
            holder.videoView.getLayoutParams().height = holder.posterImageView.getHeight();
            holder.videoView.getLayoutParams().width = holder.posterImageView.getWidth();
            holder.videoView.setVideoPath(videoFile.getPath());
            holder.videoView.setOnPreparedListener((player) -> holder.videoView.start());
            holder.videoView.setOnCompletionListener((player) -> {
                holder.posterImageView.setVisibility(View.VISIBLE);
                holder.videoView.setVisibility(View.GONE);
            });
        });

        // Same retry rule as pictures, reusing the video callback built above.
        holder.errorImageView.setOnClickListener((errorView) -> {
            if (multimediaMessage.getMessageStatus() != Message.MESSAGE_STATUS_SENDING_FAILED) {
                gartaBexApi.getCaching().removeLocalPath(multimediaMessage.getMediaUrl());
                holder.errorImageView.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.VISIBLE);
                gartaBexApi.getImageLoaderService().getVideoFromMessage(multimediaMessage, videoCallback);
            } else {
                conversationInterface.onErrorMessageClicked(multimediaMessage);
            }
        });
    }

    /**
     * Binds text, a main image and a footer image, each optional. With an action URI every shown
     * part opens the intent from getNpConvoIntent through NpConvoClickListener; without one,
     * images open the gallery by URL and the text is not clickable.
     */
    private void bindViewHolder(NpConvoMessage msg, NpConvoMessageViewHolder holder) {
        // Listeners are cleared on branches that do not set them, since the holder may have shown
        // another message before.
        if (!TextUtils.isEmpty(msg.getContent().getText())) {
            holder.msgTextView.setText(msg.getContent().getText());
            if (!TextUtils.isEmpty(msg.getActionUri())) {
                Intent intent = getNpConvoIntent(msg);
                NpConvoClickListener clickListener = new NpConvoClickListener(msg.getCampaignId(),
                        gartaBexApi, intent, context);
                holder.messageBubble.setOnClickListener(clickListener);
                holder.msgTextView.setOnClickListener(clickListener);
            } else {
                holder.msgTextView.setOnClickListener(null);
            }
        } else {
            holder.messageBubble.setOnClickListener(null);
            holder.msgTextView.setOnClickListener(null);
        }

        if (!TextUtils.isEmpty(msg.getImageUrl())) {
            holder.imageMediaMessage.setVisibility(View.VISIBLE);
            holder.mediaUrl = msg.getImageUrl();
            if (!TextUtils.isEmpty(msg.getImageUrl())) {
                gartaBexApi.getImageLoaderService().getImage(msg.getImageUrl(), holder.imageMediaMessage);
            }

            if (!TextUtils.isEmpty(msg.getActionUri())) {
                Intent intent = getNpConvoIntent(msg);
                holder.imageMediaMessage.setOnClickListener(new NpConvoClickListener(msg.getCampaignId(),
                        gartaBexApi, intent, context));
                // A view beacon is saved only when the main image is shown together with an action
                // URI.
                gartaBexApi.getMessageService().saveNpConvoViewBeacon(msg);
            } else {
                holder.messageBubble.setOnClickListener((view) -> launchGalleryActivity(msg.getImageUrl()));
                holder.imageMediaMessage.setOnClickListener((view) -> launchGalleryActivity(msg.getImageUrl()));
            }
        } else {
            holder.imageMediaMessage.setVisibility(View.GONE);
            holder.imageMediaMessage.setOnClickListener(null);
        }

        if (!TextUtils.isEmpty(msg.getFooterImageUrl())) {
            holder.imageBottomMediaMessage.setVisibility(View.VISIBLE);
            gartaBexApi.getImageLoaderService().getImage(msg.getFooterImageUrl(), holder.imageBottomMediaMessage);
            if (!TextUtils.isEmpty(msg.getActionUri())) {
                Intent intent = getNpConvoIntent(msg);
                holder.imageBottomMediaMessage.setOnClickListener(new NpConvoClickListener(msg.getCampaignId(),
                        gartaBexApi, intent, context));
            } else {
                holder.imageBottomMediaMessage.setOnClickListener((view) -> launchGalleryActivity(msg.getFooterImageUrl()));
            }
        } else {
            holder.imageBottomMediaMessage.setVisibility(View.GONE);
            holder.imageBottomMediaMessage.setOnClickListener(null);
        }
    }

    /**
     * The typing row draws the footer persona and starts the dots animation.
     */
    private void bindViewHolder(FooterViewHolder holder) {
        setupFooterAvatar(holder);
        showTypingAnimationDots(holder.typingAnimation, true);
    }

    /**
     * Target of the sticker callback; it only logs.
     */
    private void updateItem(int position) {
        Logger.debug(TAG, "Sticker callback: " + position);
    }

    /**
     * Reverses the given list in place, so the caller's list ends up newest first, copies it in
     * and picks the narrowest RecyclerView notification. Returns false without any change when the
     * size, the first message and its status all match the current ones, and true otherwise.
     */
    public boolean setMessages(List<Message> messages) {
        int oldMessageSize = this.messages.size();
        Collections.reverse(messages);

        // Same size and same first message with the same status: nothing to do
        if (oldMessageSize == messages.size() && oldMessageSize != 0 &&
                this.messages.get(0).equals(messages.get(0)) &&
                this.messages.get(0).getMessageStatus() == messages.get(0).getMessageStatus()) {
            return false;
        }

        // Compares the newest entries by timestamp: a larger new one means messages arrived at the
        // top.
        boolean firstMessageChanged = !messages.isEmpty() &&
                !this.messages.isEmpty() &&
                messages.get(0).getTimestamp() > this.messages.get(0).getTimestamp(); // A newer first message arrived
        this.messages.clear();
        this.messages.addAll(messages);

        // Example: 20 messages become 23 with a newer first one, so rows 0 and 1 are refreshed and
        // 3 rows inserted at 0; 20 becoming 25 with the same newest message inserts 5 rows at 20.
        // An empty adapter takes the second branch and inserts every message at 0.
        if (firstMessageChanged) {
            notifyItemRangeChanged(0, 2);
            notifyItemRangeInserted(0, this.messages.size() - oldMessageSize);
        } else if (oldMessageSize < this.messages.size()) {
            // More messages were added after the existing ones
            notifyItemRangeInserted(oldMessageSize, this.messages.size() - oldMessageSize);
        } else if (oldMessageSize == this.messages.size()) {
            // Same size, only the first item needs updating
            notifyItemChanged(0);
        } else {
            // Fewer messages than before, so just do a full refresh
            notifyDataSetChanged();
        }

        return true;
    }

    // Data-set API used by GroupConversationFragment's updater (messages are kept newest first).
    public List<Message> getDataSet() {
        // Returns the live list, not a copy; callers that change it must notify the adapter
        // themselves.
        return messages;
    }

    /**
     * Same value as getMessageCount.
     */
    public int getCount() {
        return messages.size();
    }

    /**
     * Sorts a copy by descending timestamp and leaves the input unchanged: timestamps 5, 9, 7 come
     * out as 9, 7, 5. Collections.sort is stable, so equal timestamps keep their input order.
     */
    public List<Message> getSortedMessages(List<Message> list) {
        List<Message> sorted = new ArrayList<>(list);
        Collections.sort(sorted, (a, b) -> Long.compare(b.getTimestamp(), a.getTimestamp()));
        return sorted;
    }

    /**
     * Rewrites the list newest first through a sorted copy; no notification is sent.
     */
    public void sortDataSetReversedInPlace() {
        List<Message> sorted = getSortedMessages(messages);
        messages.clear();
        messages.addAll(sorted);
    }

    /**
     * Replaces everything, sorts newest first and refreshes every row.
     */
    public void replaceDataSet(List<Message> list) {
        messages.clear();
        messages.addAll(list);
        sortDataSetReversedInPlace();
        notifyDataSetChanged();
    }

    /**
     * Messages of newList that oldList does not contain by equals, in newList order; each lookup
     * scans oldList.
     */
    public List<Message> getNewMessages(List<Message> oldList, List<Message> newList) {
        List<Message> result = new ArrayList<>();
        for (Message m : newList) {
            if (!oldList.contains(m)) result.add(m);
        }
        return result;
    }

    /**
     * Swapping the arguments yields the messages of oldList that newList no longer contains.
     */
    public List<Message> getDeletedMessages(List<Message> oldList, List<Message> newList) {
        return getNewMessages(newList, oldList);
    }

    /**
     * Messages present in both lists by equals whose status differs; the newList instance is
     * returned, and indexOf compares against the first equal entry in oldList.
     */
    public List<Message> getUpdatedMessages(List<Message> oldList, List<Message> newList) {
        List<Message> result = new ArrayList<>();
        for (Message m : newList) {
            int i = oldList.indexOf(m);
            if (i >= 0 && oldList.get(i).getMessageStatus() != m.getMessageStatus()) result.add(m);
        }
        return result;
    }

    // Marks the open conversation read when one of the new messages came from someone else.
    public void sendReadConfirmationsIfNeeded(List<Message> newMessages) {
        // Calls markConversationsRead at most once, at the first message whose author JID differs
        // from the user's, and does nothing when no conversation is open or the user's JID is
        // missing. A message whose author JID cannot be resolved also counts as foreign, since
        // equalsIgnoreCase(null) is false.
        String userJid = JidUtil.getJid(user.getCurrentPersona().getJidContactMethod());
        com.gartabex.data.Conversation open = gartaBexApi.getMessageService().getOpenConversation();
        for (Message m : newMessages) {
            if (open != null && userJid != null && !userJid.equalsIgnoreCase(JidUtil.getJid(m.getAuthor()))) {
                gartaBexApi.getMessageService().markConversationsRead(Collections.singletonList(open), user.getCurrentPersona(), true);
                return;
            }
        }
    }

    /**
     * Up to the 10 newest messages as a subList view backed by the adapter's list, or null when it
     * is empty.
     */
    public List<Message> getLastMessages() {
        if (messages.isEmpty()) {
            return null;
        } else {
            return messages.subList(0, Math.min(10, messages.size()));
        }
    }

    /**
     * Text of the newest message only when it is a plain incoming text row; null for outgoing,
     * media and other kinds. The position passed skips the typing row, and the call also updates
     * isOutgoing.
     */
    public String getLastReceivedMessage() {
        if (messages.isEmpty()) {
            return null;
        }

        Message message = messages.get(0);

        if (getItemViewType(0 + (showTypingAnimation ? 1 : 0)) == VIEW_TYPE_INCOMING) {
            return message.getContent().getText();
        }

        return null;
    }

    public boolean getShowTypingAnimation() {
        return showTypingAnimation;
    }

    /**
     * Inserts or removes the typing row at position 0 and notifies only on an actual change;
     * removal from a list with no messages and no loading row uses a full refresh.
     */
    public void animateTyping(boolean showTypingAnimation) {
        if (this.showTypingAnimation == showTypingAnimation) {
            return;
        }

        this.showTypingAnimation = showTypingAnimation;
        if (this.showTypingAnimation) {
            notifyItemInserted(0);
        } else {
            if (messages.isEmpty() && !showLoadingAnimation) {
                notifyDataSetChanged();
            } else {
                notifyItemRemoved(0);
            }
        }
    }

    public boolean getShowLoadingAnimation() {
        return showLoadingAnimation;
    }

    /**
     * Adds or removes the loading row after the last message, notifying only on an actual change.
     */
    public void showLoadingAnimation(boolean showLoadingAnimation) {
        if (this.showLoadingAnimation == showLoadingAnimation) {
            return;
        }

        this.showLoadingAnimation = showLoadingAnimation;
        if (this.showLoadingAnimation) {
            // The loading row's position counts the typing row: with 8 messages and typing shown
            // it lands at position 9.
            notifyItemInserted(messages.size() + (showTypingAnimation ? 1 : 0));
        } else {
            if (messages.isEmpty()) {
                notifyDataSetChanged();
            } else {
                notifyItemRemoved(messages.size() + (showTypingAnimation ? 1 : 0));
            }
        }
    }

    /**
     * The overlay shows for a failed message and for status 10. Otherwise incoming group rows keep
     * it INVISIBLE, holding its space, and every other row drops it with GONE.
     */
    private void showHideErrorOverlay(BaseMessageViewHolder holder, Message msg) {
        if (holder.errorOverlay == null) {
            return;
        }

        if (msg.getMessageStatus() == Message.MESSAGE_STATUS_SENDING_FAILED ||
                msg.getMessageStatus() == 10) {
            holder.errorOverlay.setVisibility(View.VISIBLE);
        } else {
            if (shouldShowMessageAuthorText && holder.type != BaseMessageViewHolder.TYPE_OUTGOING) {
                holder.errorOverlay.setVisibility(View.INVISIBLE);
            } else {
                holder.errorOverlay.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Decides what shows under the bubble. A failed message, or one with status 10, always goes to
     * showError; a continuation hides the bottom block, or goes to showError when the holder has
     * none. A block start shows the bottom block with status and timestamp and, for incoming group
     * rows, the author name.
     */
    private void showHideCommonFields(boolean hideCommonFields, int position, BaseMessageViewHolder holder, Message msg) {
        // A row bound again must not keep the error handler of the failed message it showed before;
        // showError sets it for a failed one.
        Optional.ofNullable(holder.status).ifPresent((statusView) -> statusView.setOnClickListener(null));
        Optional.ofNullable(holder.errorOverlay).ifPresent((errorView) -> errorView.setOnClickListener(null));
        if (hideCommonFields) {
            if (msg.getMessageStatus() == Message.MESSAGE_STATUS_SENDING_FAILED ||
                    msg.getMessageStatus() == 10 ||
                    holder.bottomLinearLayout == null) {
                showError(msg, holder);
            } else {
                holder.bottomLinearLayout.setVisibility(View.GONE);
            }
        } else {
            if (msg.getMessageStatus() == Message.MESSAGE_STATUS_SENDING_FAILED ||
                    msg.getMessageStatus() == 10) {
                showError(msg, holder);
            } else {
                if (holder.bottomLinearLayout != null) {
                    holder.bottomLinearLayout.setVisibility(View.VISIBLE);
                }
                // Status text is only set for the newest message's row (messages.get(0), after the
                // typing row when shown). Other rows keep the status view visible but empty.
                if (holder.status != null && position == (showTypingAnimation ? 1 : 0)) {
                    holder.status.setVisibility(View.VISIBLE);
                    holder.status.setTextColor(messageSubtitleColor);
                    holder.status.setText(TextUtil.getMessageStatusLabel(msg, context));
                } else if (holder.status != null) {
                    holder.status.setVisibility(View.VISIBLE);
                    holder.status.setTextColor(context.getResources().getColor(
                            R.color.message_status));
                    holder.status.setText("");
                }
                if (holder.timestamp != null) {
                    holder.timestamp.setVisibility(View.VISIBLE);
                    holder.timestamp.setTextColor(messageSubtitleColor);
                    holder.timestamp.setText(DateUtil.getChatHistoryDate(context,
                            msg.getTimestamp()));
                }
                if (shouldShowMessageAuthorText && holder.type != BaseMessageViewHolder.TYPE_OUTGOING) {
                    if (holder.author != null) {
                        holder.author.setVisibility(View.VISIBLE);
                        holder.author.setTextColor(messageSubtitleColor);
                        // The author's display string is placed into a format string rather than
                        // shown raw.
                        holder.author.setText(context.getString(
                                R.string.group_convo_author_name,
                                msg.getAuthor().getDisplayString()));
                    }
                } else {
                    if (holder.author != null) {
                        holder.author.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Draws the presence badge and avatar for a message row and wires avatar clicks; holders
     * without an avatar view return at once. The avatar persona is the user's current persona for
     * own messages, else the author's contact, else the author's persona, and the remote image
     * loads over a CharacterDrawable placeholder unless the author's contact method is blocked.
     */
    private void setUpAvatar(boolean hideCommonFields, int position, BaseMessageViewHolder holder, Message msg) {
        if (holder.avatar == null) {
            return;
        }

        Contact contact = msg.getAuthor().getContact();
        Persona persona = msg.getAuthor().getPersona();

        boolean isUser = gartaBexApi.getUserService().isLoggedIn() && msg.getAuthor().getPersona() ==
                gartaBexApi.getUserService().getLoggedInUser().getCurrentPersona();
        // Presence shows only for JID authors other than the user, from the online state of the
        // contact or, lacking one, the persona.
        boolean isJidContactMethod = msg.getAuthor().getContactMethodType() == ContactMethod.ContactMethodType.JID;
        Optional.ofNullable(holder.presence).ifPresent((presenceView) -> {
            if (isJidContactMethod && !isUser) {
                presenceView.setVisibility(View.VISIBLE);
                presenceView.setImageResource(gartaBexApi.getContactsService().isPersonaOnline(contact == null ? persona : contact) ?
                        onlineMark : offlineMark);
            } else {
                presenceView.setVisibility(View.GONE);
            }
        });

        // The full avatar is drawn for group messages that start a block, for messages with status 3 and
        // for voice notes; otherwise it is hidden, except for stickers
        if ((!shouldShowMessageAuthorText || hideCommonFields) && msg.getMessageStatus() != Message.MESSAGE_STATUS_SENDING_FAILED &&
                !(holder instanceof VoiceNotesMessageViewHolder)) {
            // Stickers in this branch still draw the avatar, with the same persona choice and
            // blocking rule as below, but get no click listener here; the sticker binder already
            // set one.
            if (holder instanceof StickerMessageViewHolder) {
                if (holder.avatar != null) {
                    Persona personaToDraw;
                    if (isUser) {
                        personaToDraw = gartaBexApi.getUserService().getLoggedInUser().getCurrentPersona();
                    } else {
                        if (contact != null) {
                            personaToDraw = contact;
                        } else {
                            personaToDraw = persona;
                        }
                    }
                    CharacterDrawable drawable = UIUtils.createCharacterDrawable(personaToDraw, context,
                            true);
                    holder.avatar.setImageDrawable(drawable);
                    holder.avatar.setVisibility(View.VISIBLE);
                    if ((personaToDraw != null && !isUser && !gartaBexApi.getBlockingService().isContactMethodBlocked(
                            msg.getAuthor())) || isUser) {
                        gartaBexApi.getImageLoaderService().getAvatar(UIUtils.getAvatarUrls(personaToDraw), drawable,
                                holder.avatar, (int) context.getResources().getDimension(
                                        R.dimen.conversation_avatar_width), (int) context.getResources().getDimension(
                                                R.dimen.conversation_avatar_height));
                    }
                }
            } else {
                if (holder.presence != null) {
                    holder.presence.setVisibility(View.GONE);
                }
                // A continuation in group mode keeps the avatar's space with INVISIBLE; every
                // other case here removes it with GONE.
                if (holder.avatar != null) {
                    holder.avatar.setVisibility(hideCommonFields && shouldShowMessageAuthorText ?
                            View.INVISIBLE : View.GONE);
                }
            }
        } else {
            Persona personaToDraw;
            if (isUser) {
                personaToDraw = gartaBexApi.getUserService().getLoggedInUser().getCurrentPersona();
            } else {
                if (contact != null) {
                    personaToDraw = contact;
                } else {
                    personaToDraw = persona;
                }
            }

            CharacterDrawable drawable;
            // Without an author persona, the open conversation's topic seeds the placeholder when
            // a conversation is open.
            if (persona == null && gartaBexApi.getMessageService().getOpenConversation() != null) {
                drawable = UIUtils.createCharacterDrawable(gartaBexApi.getMessageService()
                        .getOpenConversation().getTopic(), context, true);
            } else {
                drawable = UIUtils.createCharacterDrawable(personaToDraw, context, true);
            }
            holder.avatar.setImageDrawable(drawable);
            holder.avatar.setVisibility(View.VISIBLE);
            // The remote avatar is fetched for the user, or for another author with a persona to
            // draw whose contact method is not blocked; a blocked author keeps the placeholder.
            if ((personaToDraw != null && !isUser &&
                    !gartaBexApi.getBlockingService().isContactMethodBlocked(msg.getAuthor())) || isUser) {
                gartaBexApi.getImageLoaderService().getAvatar(UIUtils.getAvatarUrls(personaToDraw),
                        drawable, holder.avatar,
                        (int) context.getResources().getDimension(R.dimen.conversation_avatar_width),
                        (int) context.getResources().getDimension(R.dimen.conversation_avatar_height));
            }

            // Failed messages, status 10 and voice notes get no new listener here.
            if (!(msg.getMessageStatus() == Message.MESSAGE_STATUS_SENDING_FAILED ||
                    msg.getMessageStatus() == 10) &&
                    !(holder instanceof VoiceNotesMessageViewHolder)) {
                holder.avatar.setOnClickListener((v) -> conversationClickListener.onConversationAvatarClicked(
                        position, isUser, msg.getAuthor()));
            }
        }
    }

    /**
     * Does nothing until setFooterPersona has supplied a persona, so the avatar view keeps
     * whatever it showed before.
     */
    private void setupFooterAvatar(FooterViewHolder holder) {
        Optional.ofNullable(footerPersona).ifPresent((footer) -> {
            CharacterDrawable drawable = UIUtils.createCharacterDrawable(footerPersona, context, true);
            holder.avatar.setImageDrawable(drawable);
            gartaBexApi.getImageLoaderService().getAvatar(UIUtils.getAvatarUrls(footerPersona), drawable, holder.avatar,
                    (int) context.getResources().getDimension(R.dimen.conversation_avatar_width),
                    (int) context.getResources().getDimension(R.dimen.conversation_avatar_height));
        });
    }

    /**
     * Takes effect at the next bind of the typing row; no notification is sent.
     */
    public void setFooterPersona(Persona footerPersona) {
        this.footerPersona = footerPersona;
    }

    /**
     * Opens the gallery for one stored message by id; FLAG_ACTIVITY_NEW_TASK allows the start from
     * a context that is not an Activity.
     */
    private void launchGalleryActivity(Message message) {
        Intent intent = new Intent(context, SingleImageGalleryActivity.class);
        intent.putExtra(SingleImageGalleryActivity.BUNDLE_MESSAGE_ID, message.getId());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Gallery by image URL, used for NpConvo images that have no message of their own.
     */
    private void launchGalleryActivity(String url) {
        Intent intent = new Intent(context, SingleImageGalleryActivity.class);
        intent.putExtra(SingleImageGalleryActivity.BUNDLE_URLS_IMAGE, url);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Linkify marks every link kind it supports; only when at least one is found does a tap on the
     * text view open a URL span. An ActivityNotFoundException, raised when no app handles the
     * link, is logged instead of propagating.
     */
    private void addLinksToMessage(TextView tv) {
        if (Linkify.addLinks(tv, Linkify.ALL)) {
            tv.setOnClickListener((view) -> {
                TextView widget = ((TextView) view);
                Object text = widget.getText();
                if (text instanceof Spanned) {
                    Spanned s = (Spanned) widget.getText();
                    URLSpan[] links = s.getSpans(0, s.length() - 1, URLSpan.class);
                    Logger.debug(TAG, "spans " + links.length);

                    // Only the first URL span is opened, even when the text holds several links.
                    if (links.length > 0) {
                        try {
                            links[0].onClick(view);
                        } catch (android.content.ActivityNotFoundException err) {
                            Logger.error(TAG, err);
                        }
                    }
                }
            });
        }
    }


    /**
     * True when both messages share the same author object, compared by reference, and
     * previousMessage, the next newer one, is less than ten minutes newer. Example: 12:00:00 and
     * 12:05:00 differ by 300000 ms, under 600000, so the older row hides its fields; 12:00:00 and
     * 12:12:00 differ by 720000 and keep them. A null previous message gives false.
     */
    private boolean hideCommonFields(Message message, Message previousMessage) {
        int index = messages.indexOf(message);
        int count = messages.size();

        if (index == count || previousMessage == null) {
            return false;
        } else {
            return message.getAuthor() == previousMessage.getAuthor() && previousMessage.getTimestamp() - message.getTimestamp() < TEN_MINUTES;
        }
    }

    /**
     * Links on the gartabex.me domain that carry npweb=1 open inside WebActivity. Every other link
     * becomes an ACTION_VIEW intent for the system to resolve. Callers only pass messages with a
     * non-empty action URI.
     */
    private Intent getNpConvoIntent(NpConvoMessage msg) {
        Uri uri = Uri.parse(msg.getActionUri());
        Intent intent;

        if (uri != null && isGartabexHost(uri) &&
                uri.getQueryParameter(GARTABEX_WEB_PARAMETER) != null &&
                uri.getQueryParameter(GARTABEX_WEB_PARAMETER).equalsIgnoreCase("1")) {
            intent = new Intent(context, WebActivity.class)
                    .putExtra(WebActivity.EXTRA_WEB_URL, uri.toString());
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            try {
                intent.setData(uri);
            } catch (android.content.ActivityNotFoundException ex) {
                Logger.error("ActivityNotFoundException", ex);
            }
        }
        return intent;
    }

    /**
     * Accepts the bare host or a subdomain; the dot in the suffix test keeps hosts such as
     * notgartabex.me or gartabex.me.example.com from matching. Lower-casing with Locale.ROOT
     * avoids locale-specific case rules.
     */
    private static boolean isGartabexHost(Uri uri) {
        String host = uri.getHost();
        if (host == null) {
            return false;
        }
        host = host.toLowerCase(Locale.ROOT);
        return host.equals(GARTABEX_AUTHORITY) || host.endsWith("." + GARTABEX_AUTHORITY);
    }

    private void setTextToBeCopiedOrSaved(String text) {
        textToBeCopiedOrSaved = text;
    }

    public String getTextToBeCopiedOrSaved() {
        return textToBeCopiedOrSaved;
    }

    /**
     * Stores the reference it is given; the map is not copied.
     */
    final void setMediaToBeSaved(HashMap<String, Object> mediaData) {
        mediaToBeSaved = mediaData;
    }

    public HashMap<String, Object> getMediaToBeSaved() {
        return mediaToBeSaved;
    }

    /**
     * Shows the bottom block with timestamp and author hidden. For a failed message or status 10
     * it also shows the status label and the overlay, error colour and error overlay for a failed
     * message and hint colour with warning overlay otherwise, and lets both open the error
     * handler. For other statuses only the visibility changes apply, which is the path of a
     * continuation holder without a bottom block.
     */
    private void showError(Message msg, BaseMessageViewHolder holder) {
        UIUtils.setVisibility(holder.bottomLinearLayout, View.VISIBLE);
        UIUtils.setVisibility(holder.timestamp, View.GONE);
        UIUtils.setVisibility(holder.author, View.GONE);

        Optional.ofNullable(holder.status)
                .filter((statusView) -> msg.getMessageStatus() == Message.MESSAGE_STATUS_SENDING_FAILED ||
                        msg.getMessageStatus() == 10)
                .ifPresent((statusView) -> {
                    statusView.setVisibility(View.VISIBLE);
                    boolean isMessageFailed = msg.getMessageStatus() == Message.MESSAGE_STATUS_SENDING_FAILED;
                    int color = isMessageFailed ? R.color.message_status_error : R.color.more_gartabex_hint;
                    statusView.setTextColor(context.getResources().getColor(color));
                    statusView.setText(String.valueOf(TextUtil.getMessageStatusLabel(msg, context)));
                    statusView.setOnClickListener((v) -> conversationInterface.onErrorMessageClicked(msg));

                    Optional.ofNullable(holder.errorOverlay).ifPresent((errorView) -> {
                        errorView.setBackground(context.getResources().getDrawable(
                                isMessageFailed ? R.drawable.message_error_overlay :
                                        R.drawable.message_warning_overlay));
                        errorView.setVisibility(View.VISIBLE);
                        errorView.setOnClickListener((v) -> conversationInterface.onErrorMessageClicked(msg));
                    });
                });
    }

    /**
     * Resolves every theme-dependent colour and drawable once; each setup reads one attribute with
     * a fallback for themes that lack it and recycles its TypedArray, as obtainStyledAttributes
     * requires.
     */
    private void setThemes() {
        setupMessageStatusTextColorTheme();
        setupOnlineStatusIconTheme();
        setupOutgoingMessageBubbleTheme();
        setupIncomingMessageBubbleTheme();
        setupOutgoingMessageBubbleWithCarrotTheme();
        setupIncomingMessageBubbleWithCarrotTheme();
    }

    private void setupMessageStatusTextColorTheme() {
        int[] annotationTextColor = {R.attr.inboxSubtitleRead};
        TypedArray subTextColorTypedArray = context.obtainStyledAttributes(annotationTextColor);
        messageSubtitleColor = subTextColorTypedArray.getColor(0,
                context.getResources().getColor(R.color.next_plus_subtitle_color));
        subTextColorTypedArray.recycle();
    }

    /**
     * Offline and online badges are read from separate attributes, each falling back to a bundled
     * icon.
     */
    private void setupOnlineStatusIconTheme() {
        int[] offline = {R.attr.npOfflineSmall};
        int[] online = {R.attr.npOnlineSmall};
        TypedArray offlineTypeArray = context.obtainStyledAttributes(offline);
        TypedArray onlineTypeArray = context.obtainStyledAttributes(online);
        offlineMark = offlineTypeArray.getResourceId(0, R.drawable.ic_np_small_offline);
        onlineMark = onlineTypeArray.getResourceId(0, R.drawable.ic_np_small_online);
        offlineTypeArray.recycle();
        onlineTypeArray.recycle();
    }

    private void setupOutgoingMessageBubbleTheme() {
        int[] attrBubbleOutgoing = {R.attr.bubble_outgoing};
        TypedArray bubbleForegroundColorTypedArrayOutgoing = context.obtainStyledAttributes(attrBubbleOutgoing);
        outgoingMessageBubbleMark = bubbleForegroundColorTypedArrayOutgoing.getResourceId(0, R.drawable.message_bubble_outgoing);
        bubbleForegroundColorTypedArrayOutgoing.recycle();
    }

    private void setupIncomingMessageBubbleTheme() {
        int[] attrBubbleIncoming = {R.attr.bubble_incoming};
        TypedArray bubbleForegroundColorTypedArrayIncoming = context.obtainStyledAttributes(attrBubbleIncoming);
        incomingMessageBubbleMark = bubbleForegroundColorTypedArrayIncoming.getResourceId(0, R.drawable.message_bubble_incoming);
        bubbleForegroundColorTypedArrayIncoming.recycle();
    }

    private void setupOutgoingMessageBubbleWithCarrotTheme() {
        int[] attrBubbleOutgoingCarrot = {R.attr.bubble_outgoing_carrot};
        TypedArray bubbleForegroundColorTypedArrayOutgoingCarrot = context.obtainStyledAttributes(attrBubbleOutgoingCarrot);
        outgoingMessageBubbleWithCarrotMark = bubbleForegroundColorTypedArrayOutgoingCarrot.getResourceId(0, R.drawable.message_bubble_outgoing_carrot);
        bubbleForegroundColorTypedArrayOutgoingCarrot.recycle();
    }

    private void setupIncomingMessageBubbleWithCarrotTheme() {
        int[] attrBubbleIncomingCarrot = {R.attr.bubble_incoming_carrot};
        TypedArray bubbleForegroundColorTypedArrayIncomingCarrot = context.obtainStyledAttributes(attrBubbleIncomingCarrot);
        incomingMessageBubbleWithCarrotMark = bubbleForegroundColorTypedArrayIncomingCarrot.getResourceId(0, R.drawable.message_bubble_incoming_carrot);
        bubbleForegroundColorTypedArrayIncomingCarrot.recycle();
    }

    /**
     * The typing view's drawable must be an AnimationDrawable or the cast fails; start is skipped
     * while it is already running so a rebind does not restart it.
     */
    private void showTypingAnimationDots(ImageView animation, boolean show) {
        final AnimationDrawable animationDrawable = (AnimationDrawable) animation.getDrawable();

        if (show && !animationDrawable.isRunning()) {
            animationDrawable.start();
        } else if (!show) {
            animationDrawable.stop();
        }
    }

    /**
     * Relay exposed as an Observable; subscribers see only taps made after they subscribe.
     */
    public Observable<Message> getMessageClickedObservable() {
        return messageClickedObservable;
    }

    /**
     * Click handler for NpConvo parts: logs a promoMessageTapped analytics event carrying the
     * campaign id under the key note, then starts the prepared intent. Being static, it holds only
     * what its constructor receives.
     */
    private static class NpConvoClickListener implements View.OnClickListener {
        private String campaignId;
        private GartaBexAPI gartaBexApi;
        private Intent intent;
        private Context context;

        public NpConvoClickListener(String campaignId, GartaBexAPI gartaBexApi, Intent intent, Context context) {
            this.campaignId = campaignId;
            this.gartaBexApi = gartaBexApi;
            this.intent = intent;
            this.context = context;
        }

        @Override
        public void onClick(View v) {
            HashMap<String, String> params = new HashMap<>();
            params.put("note", campaignId);
            gartaBexApi.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("promoMessageTapped", params);
            // A missing handler for the intent is logged rather than thrown.
            try {
                context.startActivity(intent);
            } catch (android.content.ActivityNotFoundException ex) {
                Logger.error(TAG, ex);
            }
        }
    }

    /**
     * Base holder caching the views common to the row layouts; lookups run once per holder, and a
     * layout without a given id leaves that field null, which the binders check before use.
     * Subclasses fill msgTextView, avatar and bottomLinearLayout according to layout and
     * direction.
     */
    static class BaseMessageViewHolder extends RecyclerView.ViewHolder {

        /**
         * Direction of a holder; showHideErrorOverlay, showHideCommonFields and the unknown binder
         * branch on it.
         */
        static final int TYPE_INCOMING = 0;
        static final int TYPE_OUTGOING = 1;

        // cached views
        int type;
        LinearLayout messageBubble;
        TextView msgTextView;
        TextView timestamp;
        TextView status;
        TextView author;
        ImageView avatar;
        ImageView errorOverlay;
        LinearLayout bottomLinearLayout;
        ImageView presence;
        /**
         * Continuation flag recorded at each bind.
         */
        boolean hideFields;
        /**
         * Media URL currently bound; the voice-note callback compares against it to ignore results
         * meant for an earlier message.
         */
        String mediaUrl;
        /**
         * Zero leaves the bubble untinted.
         */
        int messageBubbleTintColor;

        public BaseMessageViewHolder(View itemView, int type) {
            super(itemView);
            this.type = type;
            timestamp = itemView.findViewById(R.id.message_timestamp_textView);
            status = itemView.findViewById(R.id.message_status_textView);
            author = itemView.findViewById(R.id.message_author_textView);
            errorOverlay = itemView.findViewById(R.id.error_overlay_imageView);
            presence = itemView.findViewById(R.id.contact_presence);
            messageBubble = itemView.findViewById(R.id.view_item_message_placeholder);

        }
    }

    /**
     * Outgoing text rows look up no avatar, so setUpAvatar skips them; the bottom block id differs
     * by direction.
     */
    static class MessageViewHolder extends BaseMessageViewHolder {

        public MessageViewHolder(View itemView, int type) {
            super(itemView, type);
            msgTextView = itemView.findViewById(R.id.msg_textView);

            if (type == TYPE_INCOMING) {
                avatar = itemView.findViewById(R.id.conv_msg_incoming_avatar_imageView);
                bottomLinearLayout = itemView.findViewById(R.id.bottom_message_linearLayout);
            } else {
                bottomLinearLayout = itemView.findViewById(R.id.bottom_status_linearLayout);
            }
        }
    }

    /**
     * Uses the incoming ids for both directions; fields whose ids the inflated layout lacks stay
     * null.
     */
    static class UnknownMessageViewHolder extends BaseMessageViewHolder {

        public UnknownMessageViewHolder(View itemView, int type) {
            super(itemView, type);

            msgTextView = itemView.findViewById(R.id.msg_textView);
            avatar = itemView.findViewById(R.id.conv_msg_incoming_avatar_imageView);
            bottomLinearLayout = itemView.findViewById(R.id.bottom_message_linearLayout);
        }
    }

    /**
     * Only incoming picture rows have an avatar.
     */
    static class PictureMessageViewHolder extends BaseMessageViewHolder {

        GifImageView imageMediaMessage;
        ImageView gifPlayImageView;
        /**
         * Error view that the binder also uses as the retry button.
         */
        LinearLayout errorImageView;
        ProgressBar progressBar;

        public PictureMessageViewHolder(View itemView, int type) {
            super(itemView, type);
            msgTextView = itemView.findViewById(R.id.msg_textView);

            if (type == TYPE_INCOMING) {
                avatar = itemView.findViewById(R.id.conv_msg_media_incoming_avatar_imageView);
            }
            bottomLinearLayout = itemView.findViewById(R.id.bottom_status_linearLayout);
            gifPlayImageView = itemView.findViewById(R.id.play_gif_imageView);
            imageMediaMessage = itemView.findViewById(R.id.message_media_imageView);
            errorImageView = itemView.findViewById(R.id.error_picture_linearLayout);
            progressBar = itemView.findViewById(R.id.message_image_progressBar);
        }
    }

    /**
     * Shares ids with the picture layout: the media image view is the poster and the GIF play icon
     * is the play button.
     */
    static class VideoMessageViewHolder extends BaseMessageViewHolder {

        TextView videoDuration;
        ImageView posterImageView;
        ImageView playImageView;
        NPVideoView videoView;
        LinearLayout errorImageView;
        ProgressBar progressBar;

        public VideoMessageViewHolder(View itemView, int type) {
            super(itemView, type);
            msgTextView = itemView.findViewById(R.id.msg_textView);

            avatar = itemView.findViewById(R.id.conv_msg_media_incoming_avatar_imageView);
            bottomLinearLayout = itemView.findViewById(R.id.bottom_status_linearLayout);
            videoDuration = itemView.findViewById(R.id.message_video_duration);
            posterImageView = itemView.findViewById(R.id.message_media_imageView);
            playImageView = itemView.findViewById(R.id.play_gif_imageView);
            videoView = itemView.findViewById(R.id.message_video_view);
            errorImageView = itemView.findViewById(R.id.error_picture_linearLayout);
            progressBar = itemView.findViewById(R.id.message_image_progressBar);
        }
    }

    /**
     * Voice-note holders find an avatar in both directions; setUpAvatar always draws it and sets
     * no click listener for it.
     */
    static class VoiceNotesMessageViewHolder extends BaseMessageViewHolder {

        MediaProgressBar mediaSeekBar;
        ImageButton audioButton;
        ProgressBar progressBar;

        public VoiceNotesMessageViewHolder(View itemView, int type) {
            super(itemView, type);

            avatar = itemView.findViewById(type == TYPE_INCOMING ?
                    R.id.conv_msg_media_incoming_avatar_imageView :
                    R.id.conv_msg_outgoing_avatar_imageView);
            bottomLinearLayout = itemView.findViewById(R.id.bottom_message_linearLayout);
            audioButton = itemView.findViewById(R.id.audio_media_player_imageView);
            mediaSeekBar = itemView.findViewById(R.id.voice_notes_seekBar);
            progressBar = itemView.findViewById(R.id.audio_progressBar);
        }
    }

    /**
     * Only outgoing stickers have the bottom status block and the loading spinner; incoming ones
     * leave both null.
     */
    static class StickerMessageViewHolder extends BaseMessageViewHolder {

        ImageView sticker;
        ProgressBar loadingSpinner;

        public StickerMessageViewHolder(View itemView, int type) {
            super(itemView, type);
            sticker = itemView.findViewById(R.id.message_media_imageView);

            if (type == TYPE_INCOMING) {
                avatar = itemView.findViewById(R.id.conv_msg_media_incoming_avatar_imageView);
            } else {
                avatar = itemView.findViewById(R.id.conv_msg_outgoing_avatar_imageView);
                bottomLinearLayout = itemView.findViewById(R.id.bottom_status_linearLayout);
                loadingSpinner = itemView.findViewById(R.id.message_image_progressBar);
            }
        }
    }

    /**
     * Typing row holding the footer persona's avatar and the animated dots.
     */
    static class FooterViewHolder extends BaseMessageViewHolder {

        View typingBubble;
        ImageView typingAnimation;

        public FooterViewHolder(View itemView, int type) {
            super(itemView, type);
            avatar = itemView.findViewById(R.id.avatar);
            typingBubble = itemView.findViewById(R.id.typing_bubble);
            typingAnimation = itemView.findViewById(R.id.typing_animation);
        }
    }

    /**
     * Loading row; nothing is bound to it.
     */
    static class HeaderViewHolder extends BaseMessageViewHolder {

        public HeaderViewHolder(View itemView, int type) {
            super(itemView, type);
        }
    }

    /**
     * Always typed incoming; only the avatar variant looks up the avatar and its container.
     */
    static class NpConvoMessageViewHolder extends BaseMessageViewHolder {

        ImageView imageMediaMessage;
        ImageView imageBottomMediaMessage;
        RelativeLayout avatarLayout;

        public NpConvoMessageViewHolder(View itemView, boolean isAvatarMessage) {
            super(itemView, 0);
            msgTextView = itemView.findViewById(R.id.msg_textView);
            bottomLinearLayout = itemView.findViewById(R.id.bottom_message_linearLayout);
            imageBottomMediaMessage = itemView.findViewById(R.id.message_media_bottom_imageView);
            imageMediaMessage = itemView.findViewById(R.id.message_media_imageView);
            messageBubble = itemView.findViewById(R.id.view_item_message_placeholder);

            if (isAvatarMessage) {
                avatar = itemView.findViewById(R.id.conv_msg_media_incoming_avatar_imageView);
                avatarLayout = itemView.findViewById(R.id.avatar_layout);
                bottomLinearLayout = itemView.findViewById(R.id.bottom_message_linearLayout);
            } else {
                timestamp = itemView.findViewById(R.id.message_timestamp_textView);
            }
        }
    }
}
