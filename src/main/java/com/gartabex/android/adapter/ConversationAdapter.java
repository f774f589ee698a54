/*
 * Binds a conversation's messages to list rows, picking a layout per message and filling it with
 * text, pictures, GIFs, stickers, voice notes, video or promotional content. getItemViewType
 * classifies each message by comparing the author's JID with the logged-in user's JID, then by
 * media kind and by whether the next message is grouped with it. getView reuses a recycled row
 * only when isViewHolderSuitableForCurrentMessage accepts its holder, otherwise
 * createViewForCurrentMessage inflates a new one; it then binds content, the error or status
 * footer, the avatar, the bubble background and the long-press menus. getItemViewType writes the
 * shared isOutgoing flag that getView reads later for the bubble, so it must run for a position
 * before that position is bound. The long-press menus store the chosen text or media description
 * in fields that the host reads back through getTextToBeCopiedOrSaved and getMediaToBeSaved.
 */
package com.gartabex.android.adapter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.gartabex.data.ContactMethod;
import com.gartabex.data.GameMessage;
import com.gartabex.data.Message;
import com.gartabex.data.MultiMediaMessage;
import com.gartabex.data.NpConvoMessage;
import com.gartabex.data.Persona;
import com.gartabex.data.User;
import com.gartabex.data.impl.MultiMediaMessageImpl;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.util.JidUtil;
import com.gartabex.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import pl.droidsonroids.gif.GifImageView;

@SuppressWarnings({"WeakerAccess", "unused"})
public class ConversationAdapter extends BaseAdapter {

	// Log tag passed to Logger by the link handlers and getNpConvoIntent.
	private static String TAG = ConversationAdapter.class.getSimpleName();
	// Host that isGartabexHost accepts, either exactly or as the parent of a subdomain.
	private static final String GARTABEX_AUTHORITY = "gartabex.me";
	// Query parameter checked in getNpConvoIntent; the value "1" (any case) on an accepted host
	// opens the link in WebActivity instead of an outside viewer.
	private static final String GARTABEX_WEB_PARAMETER = "npweb";
	// Grouping window in milliseconds: 10 * 60 * 1000 = 600000, used by hideCommonFields.
	private static final long TEN_MINUTES = 10 * 60 * 1000;

	// Row kind ids returned by getItemViewType. BaseAdapter needs each value to lie in 0 up to
	// getViewTypeCount() - 1, so any new id must stay below VIEW_TYPE_COUNT.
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
	// One more than the highest id, VIEW_TYPE_NP_CONVO_AVATAR (19), so the 20 ids 0..19 are all
	// valid.
	private static final int VIEW_TYPE_COUNT = 20;

	private final GartaBexAPI gartaBexApi;
	private final User userLoggedIn;
	private final Context context;
	// Backing list. A row's position is its index here and is also used as its item id.
	private List<Message> messages;
	private LayoutInflater inflater;
	// Read only while building character drawables for avatars.
	private final boolean isSmsConversation;
	// Drawable resource ids for the presence marks, taken from the theme, with the bundled icons
	// as fallback.
	private int onlineMark;
	private int offlineMark;
	private final ConversationClickListener conversationClickListener;
	private final ConversationInterface conversationInterface;
	// Written by every getItemViewType call and read by getView when it picks the bubble drawable.
	// It holds the direction of the position classified most recently, so any call made for
	// another position in between changes it.
	private boolean isOutgoing;

	// Bubble backgrounds without the pointer, used for rows grouped with the next message
	// (hideCommonFields true).
	private int outgoingMessageBubbleMark;
	private int incomingMessageBubbleMark;

	// Bubble backgrounds with the pointer, used for the last row of a group, i.e. a row that shows
	// its header and footer.
	private int outgoingMessageBubbleWithCarrotMark;
	private int incomingMessageBubbleWithCarrotMark;

	// Theme color for timestamp, status and author lines; the failure and warning states in
	// showError use their own colors instead.
	private int messageSubtitleColor;

	// Text of the message view whose context menu was opened last, captured when that menu is
	// built.
	private String textToBeCopiedOrForwarded;
	
	// Description of the media whose context menu was opened last. Keys written: "mediaType", plus
	// "drawable" (a local cache path) or "mediaUrl" and "mediaMimeType".
	private HashMap<String, Object> mediaToBeSaved;	
	
	// Group-chat mode. It selects the group layouts, shows author names on rows that are not
	// outgoing, and controls how avatars and error overlays are drawn.
	@SuppressWarnings("FieldCanBeLocal")
	private boolean shouldShowMessageAuthorText = false;

	// Starts with an empty list, so getCount is 0 until setMessages or addMessages runs. Theme
	// values are resolved once here and are not read again afterwards.
	public ConversationAdapter(Context context, User userLoggedIn, GartaBexAPI gartaBexApi,
	                           boolean isSmsConversation, ConversationClickListener conversationClickListener,
	                           ConversationInterface conversationInterface, boolean shouldShowMessageAuthorText) {
		// The adapter keeps its own list, and setMessages copies into it, so later changes to the
		// caller's list do not reach the adapter.
		this.messages = new ArrayList<>();
		this.context = context;
		// The inflater comes from the supplied context, so rows take that context's theme.
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.userLoggedIn = userLoggedIn;
		this.gartaBexApi = gartaBexApi;
		this.isSmsConversation = isSmsConversation;
		this.conversationClickListener = conversationClickListener;
		this.conversationInterface = conversationInterface;
		this.shouldShowMessageAuthorText = shouldShowMessageAuthorText;
		// Must run after context is assigned, because every setup step reads styled attributes
		// from it.
		setTheme();
	}

	// Resolves six independent theme values; the order does not matter because none reads
	// another's result.
	private void setTheme(){
		setupMessageStatusTextColorTheme();
		setupOnlineStatusIconTheme();
		setupOutgoingMessageBubbleTheme();
		setupIncomingMessageBubbleTheme();
		setupOutgoingMessageBubbleWithCarrotTheme();
		setupIncomingMessageBubbleWithCarrotTheme();
	}

	private void setupMessageStatusTextColorTheme(){
		// A one-element attribute array, so the value is read at index 0 of the TypedArray.
		int []attr = {R.attr.inboxSubtitleRead};
		TypedArray ta = context.obtainStyledAttributes(attr);
		// Falls back to the bundled subtitle color when the current theme does not define the
		// attribute.
		messageSubtitleColor = ta.getColor(0, context.getResources().getColor(R.color.next_plus_subtitle_color));
		// Returns the TypedArray to the framework; it must not be read after this call.
		ta.recycle();
	}

	private void setupOnlineStatusIconTheme(){
		int []attrOffline = {R.attr.npOfflineSmall};
		int []attrOnline = {R.attr.npOnlineSmall};

		// Two separate lookups, one per attribute, each read at index 0.
		TypedArray taOffline = context.obtainStyledAttributes(attrOffline);
		TypedArray taOnline = context.obtainStyledAttributes(attrOnline);

		// getResourceId returns the default drawable when the theme leaves the attribute unset.
		offlineMark = taOffline.getResourceId(0, R.drawable.ic_np_small_offline);
		onlineMark = taOnline.getResourceId(0, R.drawable.ic_np_small_online);

		taOffline.recycle();
		taOnline.recycle();
	}

	private void setupOutgoingMessageBubbleTheme(){
		int []attr = {R.attr.bubble_outgoing};
		TypedArray ta = context.obtainStyledAttributes(attr);
		// Falls back to the bundled outgoing bubble when the theme has no override.
		outgoingMessageBubbleMark = ta.getResourceId(0,R.drawable.message_bubble_outgoing);
		ta.recycle();
	}

	private void setupIncomingMessageBubbleTheme(){
		int []attr = {R.attr.bubble_incoming};
		TypedArray ta = context.obtainStyledAttributes(attr);
		// Falls back to the bundled incoming bubble when the theme has no override.
		incomingMessageBubbleMark = ta.getResourceId(0, R.drawable.message_bubble_incoming);
		ta.recycle();
	}

	private void setupOutgoingMessageBubbleWithCarrotTheme(){
		int []attr = {R.attr.bubble_outgoing_carrot};
		TypedArray ta = context.obtainStyledAttributes(attr);
		// Pointer variant for outgoing rows; the default applies when the attribute is missing.
		outgoingMessageBubbleWithCarrotMark = ta.getResourceId(0,R.drawable.message_bubble_outgoing_carrot);
		ta.recycle();
	}

	private void setupIncomingMessageBubbleWithCarrotTheme(){
		int []attr = {R.attr.bubble_incoming_carrot};
		TypedArray ta = context.obtainStyledAttributes(attr);
		// Pointer variant for incoming rows; the default applies when the attribute is missing.
		incomingMessageBubbleWithCarrotMark =  ta.getResourceId(0,R.drawable.message_bubble_incoming_carrot);
		ta.recycle();
	}
	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Message getItem(int position) {
		// An index outside 0..getCount()-1 throws IndexOutOfBoundsException from the list.
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, so ids shift when messages are inserted before a row.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Message currentMessage = messages.get(position);
		// Besides giving the row kind, this call sets isOutgoing for this position, which the
		// bubble stage reads further down.
		int viewType = getItemViewType(position);
		// Only a row that has a successor can be grouped, so the last row always shows its header
		// and footer. Example: positions 3 and 4 by the same author object, 5 minutes apart, hide
		// the fields on row 3.
		boolean hideCommonFields = position + 1 < messages.size() && hideCommonFields(currentMessage, messages.get(position + 1));
		View resultView = convertView;

		if (convertView == null) {
			resultView = createViewForCurrentMessage(viewType, parent);
		} else {
			// Every creation path in createViewForCurrentMessage tags the view with its holder, so
			// this cast holds for rows this adapter produced.
			ViewHolder holder = (ViewHolder) convertView.getTag();
			// A recycled row is reused only if its holder class, direction and grouping match.
			// Otherwise a fresh row is inflated, because those layouts differ in their child
			// views.
			if (!isViewHolderSuitableForCurrentMessage(viewType, holder, hideCommonFields)) {
				resultView = createViewForCurrentMessage(viewType, parent);
			}
		}

		final ViewHolder viewHolder = (ViewHolder) resultView.getTag();
		// Recorded so the next reuse check can compare grouping against the row's next binding.
		viewHolder.hideFields = hideCommonFields;

		// Missing content or text binds an empty string, which keeps a recycled row from showing
		// the previous message's text.
		if (viewHolder instanceof MessageViewHolder) {
			((MessageViewHolder) viewHolder).msgTextView.setText(currentMessage.getContent() != null
					&& currentMessage.getContent().getText() != null ? currentMessage.getContent().getText() : "");
			addLinksToMessage(((MessageViewHolder) viewHolder).msgTextView);
		} else if (viewHolder instanceof UnknownMessageViewHolder) {
			// Unsupported multimedia shows its SMS fallback text when present, and otherwise a
			// placeholder string parsed as HTML.
			if (currentMessage instanceof MultiMediaMessage) {
				MultiMediaMessage multiMediaMessage = (MultiMediaMessage) currentMessage;
				if(!TextUtils.isEmpty(multiMediaMessage.getSmsAsset()) ) {
					((UnknownMessageViewHolder) viewHolder).msgTextView.setText(multiMediaMessage.getSmsAsset());
				}
				else {
					((UnknownMessageViewHolder) viewHolder).msgTextView.setText(Html.fromHtml(context.getString(R.string.unsupported_media_type_string)));
				}
				addLinksToMessage(((UnknownMessageViewHolder)viewHolder).msgTextView);
			}else if( currentMessage instanceof GameMessage ){

				// A game message gets a separate placeholder wording only on outgoing rows;
				// incoming rows and any other holder type use the generic one.
				if( viewHolder.type == ViewHolder.TYPE_INCOMING ) {
					((UnknownMessageViewHolder)viewHolder).msgTextView.setText(Html.fromHtml(context.getString(R.string.unsupported_media_type_string)));
				}else if( viewHolder.type == ViewHolder.TYPE_OUTGOING ){
					((UnknownMessageViewHolder)viewHolder).msgTextView.setText(Html.fromHtml(context.getString(R.string.unsupported_media_type_outgoing_string)));
				}else{
					((UnknownMessageViewHolder)viewHolder).msgTextView.setText(Html.fromHtml(context.getString(R.string.unsupported_media_type_string)));
				}

			}

			addLinksToMessage(((UnknownMessageViewHolder)viewHolder).msgTextView);
		} else if (viewHolder instanceof PictureMessageViewHolder) {
			// The picture holder is bound only to multimedia messages, and the implementation
			// class is needed for the image callbacks.
			final MultiMediaMessageImpl multiMediaMessage = (MultiMediaMessageImpl) currentMessage;
			final PictureMessageViewHolder picViewHolder = (PictureMessageViewHolder) viewHolder;

			// The caption is trimmed, so a caption made only of whitespace hides the text view
			// instead of leaving an empty line.
			if (currentMessage.getContent() != null && currentMessage.getContent().getText() != null) {
				String messageText = currentMessage.getContent().getText().trim();
				if (TextUtils.isEmpty(messageText)) {
					picViewHolder.msgTextView.setVisibility(View.GONE);
				} else {
					picViewHolder.msgTextView.setVisibility(View.VISIBLE);
					picViewHolder.msgTextView.setText(messageText);
				}
				addLinksToMessage(picViewHolder.msgTextView);
			} else {
				picViewHolder.msgTextView.setVisibility(View.GONE);
			}

			// Media is reloaded only when the URL differs from the one last bound to this holder,
			// so rebinding the same row while scrolling starts no new request. getMediaUrl must
			// not be null here.
			if (!multiMediaMessage.getMediaUrl().equals(viewHolder.mediaUrl)) {
				viewHolder.mediaUrl = multiMediaMessage.getMediaUrl();
				// Clears the previous image and error state and shows the spinner until a callback
				// reports success or failure.
				picViewHolder.imageMediaMessage.setImageDrawable(null);
				picViewHolder.gifPlayImageView.setVisibility(View.GONE);
				picViewHolder.errorImageView.setVisibility(View.GONE);
				picViewHolder.progressBar.setVisibility(View.VISIBLE);

				// Both callbacks receive the views they update; the GIF path uses the second one
				// and the bitmap path the first.
				final PictureCallbackImpl callback = new PictureCallbackImpl(picViewHolder.progressBar,
						picViewHolder.errorImageView,
						picViewHolder.imageMediaMessage,
						multiMediaMessage,
						picViewHolder.gifPlayImageView,
						this);

				final GifCallbackImpl gifCallback = new GifCallbackImpl(picViewHolder.progressBar,
						picViewHolder.errorImageView,
						picViewHolder.imageMediaMessage,
						multiMediaMessage,
						this);

				// GIFs go to the GIF loader. For other media a load is requested only for remote
				// URLs; for a local URL nothing is requested here and the spinner stays as set
				// above.
				if (!MediaUtil.isGif(currentMessage)) {
					final boolean isLocalUri = (( GartaBexApplication ) context.getApplicationContext() ).getUrlHelper().isLocalUri(multiMediaMessage.getMediaUrl());
					if (!isLocalUri) {
						gartaBexApi.getImageLoaderService().getImageBitmapFromMessage(context, multiMediaMessage,
								picViewHolder.imageMediaMessage, false, callback);
					}
				} else {
					gartaBexApi.getImageLoaderService().getImageGifFromMessage(multiMediaMessage, gifCallback);
				}

				// A tap opens the gallery for this message's id. FLAG_ACTIVITY_NEW_TASK lets
				// startActivity succeed even when context is not an Activity.
				picViewHolder.imageMediaMessage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context, SingleImageGalleryActivity.class);
						intent.putExtra(SingleImageGalleryActivity.BUNDLE_MESSAGE_ID, currentMessage.getId());
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					}
				});

				// Tapping the error area retries unless the message failed to send. A retry drops
				// the cached local path for the URL, shows the spinner and requests the same load
				// with the same callback. A failed send is passed to conversationInterface
				// instead.
				picViewHolder.errorImageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (currentMessage.getMessageStatus() != Message.MESSAGE_STATUS_SENDING_FAILED) {
							gartaBexApi.getCaching().removeLocalPath(multiMediaMessage.getMediaUrl());
							picViewHolder.errorImageView.setVisibility(View.GONE);
							picViewHolder.progressBar.setVisibility(View.VISIBLE);
							if (!MediaUtil.isGif(currentMessage)) {
								gartaBexApi.getImageLoaderService().getImageBitmapFromMessage(context, multiMediaMessage,
										picViewHolder.imageMediaMessage, false, callback);
							} else {
								gartaBexApi.getImageLoaderService().getImageGifFromMessage(multiMediaMessage, gifCallback);
							}
						} else {
							conversationInterface.onErrorMessageClicked(currentMessage);
						}
					}
				});
			}

		}
		else if(viewHolder instanceof StickerMessageViewHolder){

			MultiMediaMessage multiMediaMessage = ( MultiMediaMessage ) currentMessage;
			final StickerMessageViewHolder stickerMessageViewHolder = (StickerMessageViewHolder) viewHolder;

			// Same URL guard as the picture branch; the listeners below are also attached only
			// when the URL changes.
			if (!multiMediaMessage.getMediaUrl().equals(viewHolder.mediaUrl)) {

				viewHolder.mediaUrl = multiMediaMessage.getMediaUrl();

				final StickerCallbackImpl callback = new StickerCallbackImpl(this);
				final boolean isLocalUri = (( GartaBexApplication ) context.getApplicationContext() ).getUrlHelper().isLocalUri(multiMediaMessage.getMediaUrl());
				// For a remote sticker the spinner is hidden and the loader draws into the sticker
				// view. For a local URI the spinner is shown over the placeholder drawable
				// instead.
				if (!isLocalUri) {
					if( stickerMessageViewHolder.loadingSpinner != null ){
						stickerMessageViewHolder.loadingSpinner.setVisibility(View.INVISIBLE);
					}

					gartaBexApi.getImageLoaderService().getImageBitmapFromMessage(context, multiMediaMessage,
							stickerMessageViewHolder.sticker, false , callback);

				}else{
					if( stickerMessageViewHolder.loadingSpinner != null ){
						stickerMessageViewHolder.loadingSpinner.setVisibility(View.VISIBLE);
					}

					stickerMessageViewHolder.sticker.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_stickers_placeholder));
				}

				// The view is tagged with the URL it was last bound to.
				stickerMessageViewHolder.sticker.setTag(multiMediaMessage.getMediaUrl());

				// Persona identity is compared with ==, so the author is taken as the user only
				// when both refer to the same persona object.
				final boolean isMyself = (gartaBexApi.getUserService().isLoggedIn()
						&& currentMessage.getAuthor().getPersona() == gartaBexApi.getUserService().getLoggedInUser().getCurrentPersona());

				if (viewHolder.avatarImageView != null) {
					viewHolder.avatarImageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Status 10 is handled the same way as a failed send: the tap goes to
							// the error handler instead of the avatar handler.
							if (currentMessage.getMessageStatus() != Message.MESSAGE_STATUS_SENDING_FAILED
									&& currentMessage.getMessageStatus() != 10) {

								conversationClickListener.onConversationAvatarClicked(position, isMyself, currentMessage.getAuthor());
							} else {
								conversationInterface.onErrorMessageClicked(currentMessage);
							}
						}
					});
				}
				// Tapping the sticker opens the same gallery as a picture, keyed by message id.
				stickerMessageViewHolder.sticker.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context, SingleImageGalleryActivity.class);
						intent.putExtra(SingleImageGalleryActivity.BUNDLE_MESSAGE_ID, currentMessage.getId());
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					}
				});

			}
		}
		else if( viewHolder instanceof VoiceNotesMessageViewHolder){

			final VoiceNotesMessageViewHolder voiceNotesMessageViewHolder = (VoiceNotesMessageViewHolder)viewHolder;
			final MultiMediaMessage multiMediaMessage = (MultiMediaMessage) currentMessage;
			// A new URL resets the player and disables the play button until the audio file is
			// ready. The progress bar stays visible and the error overlay stays hidden until the
			// callback answers.
			if (!multiMediaMessage.getMediaUrl().equals(viewHolder.mediaUrl)) {
				viewHolder.mediaUrl = multiMediaMessage.getMediaUrl();
				voiceNotesMessageViewHolder.mediaSeekBar.reset();
				voiceNotesMessageViewHolder.audioButton.setEnabled(false);
				voiceNotesMessageViewHolder.progressBar.setVisibility(View.VISIBLE);
				voiceNotesMessageViewHolder.errorOverlay.setVisibility(View.GONE);

				// Toggles between play and pause based on the seek bar's own state, and swaps the
				// icon to match.
				voiceNotesMessageViewHolder.audioButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Logger.debug("CONVERSATIONADAPTER", "audioButton.setOnClickListener "+ voiceNotesMessageViewHolder.mediaSeekBar.isPlaying());
						if ( !voiceNotesMessageViewHolder.mediaSeekBar.isPlaying()) {
							voiceNotesMessageViewHolder.mediaSeekBar.play();
							voiceNotesMessageViewHolder.audioButton.setImageResource(R.drawable.media_player_pause);
						} else {
							voiceNotesMessageViewHolder.mediaSeekBar.pause();
							voiceNotesMessageViewHolder.audioButton.setImageResource(R.drawable.media_player_play);
						}
					}
				});

				// Completion and reset both put the play icon back, so the button matches a
				// stopped player.
				voiceNotesMessageViewHolder.mediaSeekBar.setMediaProgressBarListener(new MediaProgressBar.ProgressBarListener() {
					@Override
					public void onCompleted() {
						voiceNotesMessageViewHolder.audioButton.setImageResource(R.drawable.media_player_play);
					}

					@Override
					public void onReset() {
						voiceNotesMessageViewHolder.audioButton.setImageResource(R.drawable.media_player_play);
					}

					@Override
					public void onError() {

					}
				});

				gartaBexApi.getImageLoaderService().getAudioFromMessage(multiMediaMessage, new AudioCallBack() {
					@Override
					public void onSuccess(String mediaUrl, String localPath) {
						// The URL check drops results for a row that has been recycled to another
						// message since the request. The playing check keeps an active player from
						// being reloaded.
						if (mediaUrl.equals(voiceNotesMessageViewHolder.mediaUrl) && !voiceNotesMessageViewHolder.mediaSeekBar.isPlaying()) {
							// Hands the local file to the seek bar; only after this does the play
							// button become usable.
							voiceNotesMessageViewHolder.mediaSeekBar.setVoiceNoteUri(localPath, false, 0);
							voiceNotesMessageViewHolder.audioButton.setEnabled(true);
							voiceNotesMessageViewHolder.progressBar.setVisibility(View.GONE);
							voiceNotesMessageViewHolder.errorOverlay.setVisibility(View.GONE);
						}
					}

					@Override
					public void onFailure() {
						// On failure the spinner is hidden and the error overlay is shown, and the
						// button stays disabled.
						voiceNotesMessageViewHolder.progressBar.setVisibility(View.GONE);
						voiceNotesMessageViewHolder.errorOverlay.setVisibility(View.VISIBLE);
					}
				});
			}

			// For a failed or status-10 voice note the button is replaced by the overlay, and
			// tapping the overlay reports the message. Otherwise the button is shown again, and
			// the overlay is hidden: INVISIBLE on group rows that are not outgoing, so its space
			// stays reserved, and GONE elsewhere.
			if( (currentMessage.getMessageStatus() == Message.MESSAGE_STATUS_SENDING_FAILED
					|| currentMessage.getMessageStatus() == 10) && viewHolder.errorOverlay != null){
				viewHolder.errorOverlay.setVisibility(View.VISIBLE);
				( (VoiceNotesMessageViewHolder) viewHolder).audioButton.setVisibility(View.GONE);
				( (VoiceNotesMessageViewHolder) viewHolder ).errorOverlay.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						conversationInterface.onErrorMessageClicked(currentMessage);
					}
				});
			}else{
				if (viewHolder.errorOverlay != null) {
					if (shouldShowMessageAuthorText && viewHolder.type != ViewHolder.TYPE_OUTGOING) {
						viewHolder.errorOverlay.setVisibility(View.INVISIBLE);
					} else {
						viewHolder.errorOverlay.setVisibility(View.GONE);
					}
					( (VoiceNotesMessageViewHolder) viewHolder).audioButton.setVisibility(View.VISIBLE);
				}
			}
		}
		else if(viewHolder instanceof NpConvoMessageViewHolder){
			NpConvoMessageViewHolder npConvoMessageViewHolder = ( NpConvoMessageViewHolder ) viewHolder;
			// getContent() must not be null for these messages, since its text is read without a
			// check.
			NpConvoMessage npConvoMessage = (NpConvoMessage) currentMessage;

			// Text with an action URI makes both the bubble and the text open the action intent
			// through a listener that logs analytics first.
			if (!TextUtils.isEmpty(npConvoMessage.getContent().getText())) {
				npConvoMessageViewHolder.msgTextView.setText(npConvoMessage.getContent().getText());
				Logger.debug("ConversationListAdapter", "!TextUtils.isEmpty(((NpConvoMessage) currentMessage).getActionUri()) " + !TextUtils.isEmpty(npConvoMessage.getActionUri()));

				if (!TextUtils.isEmpty(npConvoMessage.getActionUri())) {
					Intent intent = getNpConvoIntent(npConvoMessage);
					viewHolder.messageBubble.setOnClickListener(new NpConvoClickListener(npConvoMessage.getCampaignId(), gartaBexApi, intent, context));
					npConvoMessageViewHolder.msgTextView.setOnClickListener(new NpConvoClickListener(npConvoMessage.getCampaignId(), gartaBexApi, intent, context));
				} else {
					// Only the text listener is cleared here; when there is no text at all, both
					// the bubble and text listeners are cleared in the branch below.
					npConvoMessageViewHolder.msgTextView.setOnClickListener(null);
				}
			} else {
				viewHolder.messageBubble.setOnClickListener(null);
				npConvoMessageViewHolder.msgTextView.setOnClickListener(null);


			}

			// The main image is rebound only when its URL is non-empty and differs from the
			// holder's last URL. That binding also attaches the click handlers and, when there is
			// an action, records the view beacon.
			if( !TextUtils.isEmpty(npConvoMessage.getImageUrl())
					&& !npConvoMessage.getImageUrl().equals(viewHolder.mediaUrl) ){

				npConvoMessageViewHolder.imageMediaMessage.setVisibility(View.VISIBLE);
				viewHolder.mediaUrl = npConvoMessage.getImageUrl();
				if( !TextUtils.isEmpty(npConvoMessage.getImageUrl()) ) {
					gartaBexApi.getImageLoaderService().getImage(npConvoMessage.getImageUrl(), npConvoMessageViewHolder.imageMediaMessage);
				}

				if( !TextUtils.isEmpty(npConvoMessage.getActionUri()) ) {
					Intent intent = getNpConvoIntent(npConvoMessage);

					npConvoMessageViewHolder.imageMediaMessage.setOnClickListener(new NpConvoClickListener(npConvoMessage.getCampaignId(), gartaBexApi, intent, context));

					// A view beacon is saved only when the image is bound fresh and an action URI
					// exists, so rebinding the same row records no second beacon.
					gartaBexApi.getMessageService().saveNpConvoViewBeacon(npConvoMessage);
				}else{
					Logger.debug("ConversationAdapter", "no action uri 1");

					// Without an action URI, tapping the bubble or the image opens the gallery for
					// the image URL instead.
					viewHolder.messageBubble.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Logger.debug("ConversationAdapter", "no action uri 2");

							Intent intent = new Intent(context, SingleImageGalleryActivity.class);
							intent.putExtra(SingleImageGalleryActivity.BUNDLE_URLS_IMAGE, npConvoMessage.getImageUrl());
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(intent);
						}
					});
					npConvoMessageViewHolder.imageMediaMessage.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Logger.debug("ConversationAdapter", "no action uri 2");

							Intent intent = new Intent(context, SingleImageGalleryActivity.class);
							intent.putExtra(SingleImageGalleryActivity.BUNDLE_URL_IMAGE, npConvoMessage.getImageUrl());
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(intent);
						}
					});

				}

			}else{
				// The image is hidden only when there is no URL. When the URL equals the one
				// already bound, the earlier visibility and listeners stay in place.
				if (TextUtils.isEmpty(npConvoMessage.getImageUrl())) {
					npConvoMessageViewHolder.imageMediaMessage.setVisibility(View.GONE);
					npConvoMessageViewHolder.imageMediaMessage.setOnClickListener(null);
				}
			}

			// The footer image has no URL guard: it is requested on every bind whenever a footer
			// URL exists.
			if( !TextUtils.isEmpty(npConvoMessage.getFooterImageUrl()) ){

				npConvoMessageViewHolder.imageBottomMediaMessage.setVisibility(View.VISIBLE);
				gartaBexApi.getImageLoaderService().getImage( npConvoMessage.getFooterImageUrl(), npConvoMessageViewHolder.imageBottomMediaMessage );

				// With an action URI the footer opens the action; without one it opens the footer
				// image in the gallery.
				if( !TextUtils.isEmpty(npConvoMessage.getActionUri()) ) {
					Intent intent = getNpConvoIntent(npConvoMessage);
					npConvoMessageViewHolder.imageBottomMediaMessage.setOnClickListener(new NpConvoClickListener(npConvoMessage.getCampaignId(), gartaBexApi, intent, context));
				}else{
					npConvoMessageViewHolder.imageBottomMediaMessage.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Logger.debug("ConversationAdapter", "no action uri 2");

							Intent intent = new Intent(context, SingleImageGalleryActivity.class);
							intent.putExtra(SingleImageGalleryActivity.BUNDLE_URL_IMAGE, npConvoMessage.getFooterImageUrl() );
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(intent);
						}
					});
				}
			}else{
				npConvoMessageViewHolder.imageBottomMediaMessage.setVisibility(View.GONE);
				npConvoMessageViewHolder.imageBottomMediaMessage.setOnClickListener(null);
			}
		}
		else if(viewHolder instanceof VideoMessageViewHolder){
			final MultiMediaMessageImpl multiMediaMessage = (MultiMediaMessageImpl) currentMessage;
			final VideoMessageViewHolder vidViewHolder = (VideoMessageViewHolder) viewHolder;

			// Captions follow the picture rules: trimmed, hidden when empty, and linkified only
			// when shown.
			if (currentMessage.getContent() != null && currentMessage.getContent().getText() != null) {
				String messageText = currentMessage.getContent().getText().trim();
				if (TextUtils.isEmpty(messageText)) {
					vidViewHolder.msgTextView.setVisibility(View.GONE);
				} else {
					vidViewHolder.msgTextView.setVisibility(View.VISIBLE);
					vidViewHolder.msgTextView.setText(messageText);
					addLinksToMessage(vidViewHolder.msgTextView);
				}
			} else {
				vidViewHolder.msgTextView.setVisibility(View.GONE);
			}

			// Media state is reset only when the video URL changes, and the listeners below are
			// attached in the same branch.
			if (!multiMediaMessage.getMediaUrl().equals(viewHolder.mediaUrl)) {
				viewHolder.mediaUrl = multiMediaMessage.getMediaUrl();
				vidViewHolder.posterImageView.setImageDrawable(null);
				vidViewHolder.playImageView.setVisibility(View.GONE);
				vidViewHolder.errorImageView.setVisibility(View.GONE);
				vidViewHolder.progressBar.setVisibility(View.VISIBLE);

				final VideoCallbackImpl videoCallback = new VideoCallbackImpl(vidViewHolder.posterImageView,
						multiMediaMessage,
						vidViewHolder.videoDuration,
						vidViewHolder.progressBar,
						vidViewHolder.errorImageView,
						vidViewHolder.playImageView,
						this);

				// A poster and video load is requested only for remote URLs; for a local URI the
				// spinner set above stays.
				final boolean isLocalUri = (( GartaBexApplication ) context.getApplicationContext() ).getUrlHelper().isLocalUri(multiMediaMessage.getMediaUrl());
				if (!isLocalUri) {
					gartaBexApi.getImageLoaderService().getVideoFromMessage(multiMediaMessage, videoCallback);
				}
				vidViewHolder.posterImageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context, SingleImageGalleryActivity.class);
						intent.putExtra(SingleImageGalleryActivity.BUNDLE_MESSAGE_ID, currentMessage.getId());
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					}
				});

				// Playback swaps the poster for the video view sized to the poster, so the row
				// keeps its size. The file path comes from the cache for this URL. Playback starts
				// once the player is prepared, and the poster comes back when playback completes.
				vidViewHolder.playImageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String path = gartaBexApi.getCaching().getLocalPath(multiMediaMessage.getMediaUrl());
						File file = new File(path);
						vidViewHolder.posterImageView.setVisibility(View.GONE);
						vidViewHolder.videoView.setVisibility(View.VISIBLE);
						vidViewHolder.videoView.getLayoutParams().height = vidViewHolder.posterImageView.getHeight();
						vidViewHolder.videoView.getLayoutParams().width = vidViewHolder.posterImageView.getWidth();
						vidViewHolder.videoView.setVideoPath(file.getPath());
						vidViewHolder.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
							@Override
							public void onPrepared(MediaPlayer mp) {
								vidViewHolder.videoView.start();
							}
						});
						vidViewHolder.videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								vidViewHolder.posterImageView.setVisibility(View.VISIBLE);
								vidViewHolder.videoView.setVisibility(View.GONE);
							}
						});

					}
				});


				// Same retry rule as pictures: clear the cached path and reload, unless the send
				// failed, in which case the message is reported.
				vidViewHolder.errorImageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (currentMessage.getMessageStatus() != Message.MESSAGE_STATUS_SENDING_FAILED) {
							gartaBexApi.getCaching().removeLocalPath(multiMediaMessage.getMediaUrl());
							vidViewHolder.errorImageView.setVisibility(View.GONE);
							vidViewHolder.progressBar.setVisibility(View.VISIBLE);
							gartaBexApi.getImageLoaderService().getVideoFromMessage(multiMediaMessage, videoCallback);
						} else {
							conversationInterface.onErrorMessageClicked(currentMessage);
						}
					}
				});
			}

		}

		// Runs for every holder after the type-specific step. Failed and status-10 rows show the
		// overlay; otherwise it is INVISIBLE on group rows that are not outgoing, which keeps
		// their alignment, and GONE elsewhere.
		if( (currentMessage.getMessageStatus() == Message.MESSAGE_STATUS_SENDING_FAILED || currentMessage.getMessageStatus() == 10)
				&& viewHolder.errorOverlay != null){
			viewHolder.errorOverlay.setVisibility(View.VISIBLE);
		}else{
			if (viewHolder.errorOverlay != null) {
				if (shouldShowMessageAuthorText && viewHolder.type != ViewHolder.TYPE_OUTGOING) {
					viewHolder.errorOverlay.setVisibility(View.INVISIBLE);
				} else {
					viewHolder.errorOverlay.setVisibility(View.GONE);
				}
			}

		}

		// A grouped row shows its footer only to report an error; otherwise the footer is hidden
		// so consecutive bubbles sit together.
		if (hideCommonFields) {
			if (currentMessage.getMessageStatus() == Message.MESSAGE_STATUS_SENDING_FAILED
					|| currentMessage.getMessageStatus() == 10) {
				showError(currentMessage, viewHolder);
			}else{
				if (viewHolder.bottomLinearLayout != null) {
					viewHolder.bottomLinearLayout.setVisibility(View.GONE);
				}
			}

		} else {
			if (currentMessage.getMessageStatus() == Message.MESSAGE_STATUS_SENDING_FAILED
					|| currentMessage.getMessageStatus() == 10) {
				// showError also hides the timestamp and author line, so an error row shows only
				// the status and the overlay.
				showError(currentMessage, viewHolder);
			} else {
				if( viewHolder.bottomLinearLayout != null ){
					viewHolder.bottomLinearLayout.setVisibility(View.VISIBLE);
				}

				// Only the last row in the list shows a delivery status label; the other rows keep
				// the status view visible but empty, in the error color resource.
				if( viewHolder.status != null && position == getCount() - 1 ){
					viewHolder.status.setVisibility(View.VISIBLE);
					viewHolder.status.setTextColor(messageSubtitleColor);
					viewHolder.status.setText(TextUtil.getMessageStatusLabel(currentMessage, context));
				}else if(viewHolder.status != null){
					viewHolder.status.setVisibility(View.VISIBLE);
					viewHolder.status.setTextColor(context.getResources().getColor(R.color.message_status));
					viewHolder.status.setText("");
				}

				if (viewHolder.timestamp != null) {
					viewHolder.timestamp.setVisibility(View.VISIBLE);
					viewHolder.timestamp.setTextColor(messageSubtitleColor);
					viewHolder.timestamp.setText(DateUtil.getChatHistoryDate(context, currentMessage.getTimestamp()));
				}

				// Author names appear only in group mode and only on rows that are not outgoing.
				if (shouldShowMessageAuthorText && viewHolder.type != ViewHolder.TYPE_OUTGOING) {
					if (viewHolder.authorTextView != null) {
						viewHolder.authorTextView.setVisibility(View.VISIBLE);
						viewHolder.authorTextView.setTextColor(messageSubtitleColor);
						viewHolder.authorTextView.setText(context.getString(R.string.group_convo_author_name, currentMessage.getAuthor().getDisplayString()));
					}
				} else {
					if (viewHolder.authorTextView != null) {
						viewHolder.authorTextView.setVisibility(View.GONE);
					}
				}

			}
		}

		if (viewHolder.avatarImageView != null) {
			// The author's contact persona is preferred; the author's own persona is used when the
			// contact persona is null.
			Persona persona = currentMessage.getAuthor().getContact();

			Persona currentPersona = currentMessage.getAuthor().getPersona();

			boolean isMyself = (gartaBexApi.getUserService().isLoggedIn()
					&& currentPersona == gartaBexApi.getUserService().getLoggedInUser().getCurrentPersona());

			// Presence is first hidden, then shown only for JID-based authors other than the user.
			// The mark shows offline or online according to the contacts service.
			boolean jidContactMethod = currentMessage.getAuthor().getContactMethodType() == ContactMethod.ContactMethodType.JID;
			if (viewHolder.presence != null) {
				viewHolder.presence.setVisibility(View.GONE);
			}

			if (jidContactMethod && viewHolder.presence != null) {
				if (!isMyself) {
					viewHolder.presence.setVisibility(View.VISIBLE);
					viewHolder.presence.setImageResource((!isMyself && !gartaBexApi.getContactsService().isPersonaOnline(persona != null ? persona : currentPersona ) ? offlineMark : onlineMark));
				}
			}

			// In group mode the avatar is drawn on the last row of a group, on rows whose send
			// failed, and on voice notes. On other grouped rows the branch below hides it.
			if (shouldShowMessageAuthorText && (!hideCommonFields || currentMessage.getMessageStatus() == Message.MESSAGE_STATUS_SENDING_FAILED
					|| viewHolder instanceof VoiceNotesMessageViewHolder)) {

				CharacterDrawable characterDrawable;

				// The user's own rows use the current persona of the logged-in user; others fall
				// back to the author persona when there is no contact.
				if (isMyself) {
					persona = gartaBexApi.getUserService().getLoggedInUser().getCurrentPersona();
				} else if (persona == null) {
					persona = currentPersona;
				}

				// When the author has no persona and a conversation is open, the letter avatar is
				// built from the conversation topic.
				if (currentPersona == null && gartaBexApi.getMessageService().getOpenConversation() != null) {
					characterDrawable = UIUtils.createCharacterDrawable(gartaBexApi.getMessageService().getOpenConversation().getTopic(), context, true);
				} else {
					if (isSmsConversation) {
						characterDrawable = UIUtils.createCharacterDrawable(persona, context, true);
					} else {
						characterDrawable = UIUtils.createCharacterDrawable(persona, context, true);
					}
				}
				viewHolder.avatarImageView.setImageDrawable(characterDrawable);

				// The remote avatar is requested for the user's own rows, and for others only when
				// the author's contact method is not blocked. Until it arrives, the letter
				// drawable stays as the placeholder.
				if (persona != null &&
						((!isMyself && !gartaBexApi.getBlockingService().isContactMethodBlocked(currentMessage.getAuthor())) || isMyself)) {
					gartaBexApi.getImageLoaderService().getAvatar(UIUtils.getAvatarUrls(persona),
							characterDrawable,
							viewHolder.avatarImageView, (int) context.getResources().getDimension(R.dimen.conversation_avatar_width),
							(int) context.getResources().getDimension(R.dimen.conversation_avatar_height));
				}

				// The avatar click listener is attached only to rows that are neither failed nor
				// status 10 and are not voice notes.
				if (currentMessage.getMessageStatus() != Message.MESSAGE_STATUS_SENDING_FAILED
						&& currentMessage.getMessageStatus() != 10
						&& !(viewHolder instanceof VoiceNotesMessageViewHolder)) {
					viewHolder.avatarImageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (currentMessage.getMessageStatus() != Message.MESSAGE_STATUS_SENDING_FAILED
									&& currentMessage.getMessageStatus() != 10) {

								conversationClickListener.onConversationAvatarClicked(position, isMyself, currentMessage.getAuthor());
							} else {
								conversationInterface.onErrorMessageClicked(currentMessage);
							}
						}
					});
				}

			} else {
				// Rows other than stickers hide the avatar. Grouped rows in group mode use
				// INVISIBLE so the bubble keeps its indent; all other cases use GONE.
				if( !( viewHolder instanceof StickerMessageViewHolder ) ) {
					if (viewHolder.presence != null) {
						viewHolder.presence.setVisibility(View.GONE);
					}
					if (viewHolder.avatarImageView != null) {
						if (hideCommonFields && shouldShowMessageAuthorText) {
							viewHolder.avatarImageView.setVisibility(View.INVISIBLE);
						} else {
							viewHolder.avatarImageView.setVisibility(View.GONE);
						}
					}
				}else{
					// Sticker rows always draw the avatar with the same persona rules, whatever
					// the grouping or mode.
					if (viewHolder.avatarImageView != null) {
						CharacterDrawable characterDrawable;

						if (isMyself) {
							persona = gartaBexApi.getUserService().getLoggedInUser().getCurrentPersona();
						} else if (persona == null) {
							persona = currentPersona;
						}

						if (isSmsConversation) {
							characterDrawable = UIUtils.createCharacterDrawable(persona, context, true);
						} else {
							characterDrawable = UIUtils.createCharacterDrawable(persona, context, true);
						}

						viewHolder.avatarImageView.setImageDrawable(characterDrawable);

						if (persona != null &&
								((!isMyself && !gartaBexApi.getBlockingService().isContactMethodBlocked(currentMessage.getAuthor())) || isMyself)) {
							gartaBexApi.getImageLoaderService().getAvatar(UIUtils.getAvatarUrls(persona),
									characterDrawable,
									viewHolder.avatarImageView, (int) context.getResources().getDimension(R.dimen.conversation_avatar_width),
									(int) context.getResources().getDimension(R.dimen.conversation_avatar_height));
						}

					}
				}
			}

		}


		// Rows that contain a message text view get a long-press menu with the save-media item
		// removed.
		if( resultView.findViewById(R.id.msg_textView) != null ){
			final TextView textView = (TextView)resultView.findViewById(R.id.msg_textView);

			resultView.findViewById(R.id.msg_textView).setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
				@Override
				public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
					Logger.debug("ConversationAdapter", "onCreateContextMenu");

					if (context != null) {
						menu.setHeaderTitle(context.getString(R.string.message_options));
						// The cast requires the adapter's context to be an Activity; any other
						// context throws ClassCastException when the menu opens.
						MenuInflater inflater = ((Activity) context).getMenuInflater();
						inflater.inflate(R.menu.message_select_menu, menu);
						menu.removeItem(R.id.action_save_media);

						// The text is read when the menu opens, so the host gets exactly what is
						// on screen through getTextToBeCopiedOrSaved.
						String textToBeCopiedOrForwarded = textView.getText().toString();
						setTextToBeCopiedOrSaved(textToBeCopiedOrForwarded);
					}
				}
			});


		}

		// Promotional messages keep their layout's own background. Other rows take a plain bubble
		// when grouped and the pointer bubble otherwise, with the direction given by isOutgoing as
		// set for this position.
		if (viewHolder.messageBubble != null && !(currentMessage instanceof NpConvoMessage)) {
			int messageBubbleDrawable;
			if ( hideCommonFields ) {
				if( isOutgoing ){
					messageBubbleDrawable = outgoingMessageBubbleMark ;
				}else{
					messageBubbleDrawable = incomingMessageBubbleMark;
				}
			} else {
				if( isOutgoing ){
					messageBubbleDrawable = outgoingMessageBubbleWithCarrotMark;
				}else{
					messageBubbleDrawable = incomingMessageBubbleWithCarrotMark;
				}
			}

			int messageBubbleTintColor = viewHolder.messageBubbleTintColor;
			// A tint of 0 means the theme drawable is used as is; any other value applies a tinted
			// copy of that drawable.
			if ( messageBubbleTintColor == 0 ) {
				viewHolder.messageBubble.setBackgroundResource(messageBubbleDrawable);
			} else {
				Drawable tintedDrawable = UIUtils.createTintedDrawable(context, messageBubbleDrawable, messageBubbleTintColor);
				viewHolder.messageBubble.setBackgroundDrawable(tintedDrawable);
			}
		}

		// Rows that contain a media image view get a long-press menu that records what can be
		// saved. Copy and forward are removed because those rows have no text to copy.
		if( resultView.findViewById(R.id.message_media_imageView) != null ){

			resultView.findViewById(R.id.message_media_imageView).setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
				@Override
				public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
					Logger.debug("ConversationAdapter", "onCreateContextMenu");

					if (context != null) {

						HashMap<String, Object> mediaToBeSaved = new HashMap<>();

						// Pictures are labelled "gif" or "image". A cache path is stored under
						// "drawable" only once the image has actually been drawn.
						if( viewHolder instanceof PictureMessageViewHolder ){

							if( MediaUtil.isGif(currentMessage) ){
								mediaToBeSaved.put("mediaType", "gif");
							}else{
								mediaToBeSaved.put("mediaType", "image");
							}

							if( ( ( PictureMessageViewHolder )viewHolder ).imageMediaMessage.getDrawable() != null  ) {

								MultiMediaMessage multiMediaMessage = (MultiMediaMessage) currentMessage;

								// The "drawable" key holds a local file path string, not a
								// Drawable.
								mediaToBeSaved.put("drawable", gartaBexApi.getCaching().getLocalPath(multiMediaMessage.getMediaUrl()));
							}
						}	else if( viewHolder instanceof VideoMessageViewHolder ){
							mediaToBeSaved.put("mediaType", "video");

							// For video the remote URL and MIME type are stored, but only once a
							// poster has been drawn.
							if( ( ( VideoMessageViewHolder )viewHolder ).posterImageView.getDrawable() != null  ) {

								MultiMediaMessage multiMediaMessage = (MultiMediaMessage) currentMessage;
								mediaToBeSaved.put("mediaUrl", multiMediaMessage.getMediaUrl() );
								mediaToBeSaved.put("mediaMimeType", multiMediaMessage.getMimeType() );
							}
						}else if( viewHolder instanceof StickerMessageViewHolder ){
							mediaToBeSaved.put("mediaType", "sticker");

							// Stickers return before the map is stored and the menu is inflated,
							// so the previous mediaToBeSaved stays and no menu items are added.
							return;
						}else if( viewHolder instanceof NpConvoMessageViewHolder ){
							mediaToBeSaved.put("mediaType", "image");

							if( ( (NpConvoMessageViewHolder) viewHolder ).imageMediaMessage.getDrawable() != null  ){

								NpConvoMessage npConvoMessage = (NpConvoMessage)currentMessage;

								mediaToBeSaved.put("drawable", gartaBexApi.getCaching().getLocalPath(npConvoMessage.getImageUrl()));
							}

						}

						// The map is stored before the menu is inflated, so a chosen item can read
						// it through getMediaToBeSaved.
						setMediaToBeSaved(mediaToBeSaved);

						menu.setHeaderTitle(context.getString(R.string.message_options));
						MenuInflater inflater = ((Activity) context).getMenuInflater();
						inflater.inflate(R.menu.message_select_menu, menu);
						menu.removeItem(R.id.action_copy_message);
						menu.removeItem(R.id.action_forward_message);
					}
				}
			});

		}

		return resultView;
	}

	private void addLinksToMessage( TextView textView ){
		Logger.debug(TAG, "do not linkify");

		// Linkify.ALL marks web, email, phone and map addresses. The click listener is attached
		// only when at least one link was found.
		if (Linkify.addLinks(textView, Linkify.ALL)) {
			textView.setOnClickListener(new CustomLinkClickListener());
		}
	}


	private Intent getNpConvoIntent(NpConvoMessage npConvoMessage){
		Intent intent = null;
		Logger.debug(TAG, "((NpConvoMessage) currentMessage).getActionUri() "+npConvoMessage.getActionUri());
		Uri uri = Uri.parse(npConvoMessage.getActionUri());

		if (uri != null && isGartabexHost(uri)
				&& uri.getQueryParameter(GARTABEX_WEB_PARAMETER) != null
				&& uri.getQueryParameter(GARTABEX_WEB_PARAMETER).equalsIgnoreCase("1")) {
			intent = new Intent(context, WebActivity.class);
			intent.putExtra(WebActivity.EXTRA_WEB_URL, uri.toString());
		} else if (uri != null) {
			// setData does not start anything. A missing handler shows up when the intent is
			// started, and NpConvoClickListener catches it there.
			intent = new Intent(Intent.ACTION_VIEW);
			try {
				intent.setData(uri);
			} catch (ActivityNotFoundException e) {
				Logger.error("ActivityNotFoundException", e);
			}
		}

		return intent;
	}

	// Matches the exact host or any subdomain. For example, "gartabex.me" and "m.gartabex.me"
	// match, while "evilnextplus.me" does not, because of the leading dot. Locale.US keeps
	// lowercasing independent of the device language.
	private static boolean isGartabexHost(Uri uri) {
		String host = uri.getHost();
		// Opaque or relative URIs, such as "mailto:" links, have no host and are never treated as
		// in-app links.
		if (host == null) {
			return false;
		}
		host = host.toLowerCase(Locale.US);
		return host.equals(GARTABEX_AUTHORITY) || host.endsWith("." + GARTABEX_AUTHORITY);
	}

	// Opens the first link in a tapped message text. It is attached by addLinksToMessage only when
	// links were found.
	private class CustomLinkClickListener implements View.OnClickListener
	{

		@Override
		public void onClick(View v) {
			TextView linkTextView = (TextView) v;
			if (linkTextView.getText() instanceof Spanned) {
				Spanned s = (Spanned) linkTextView.getText();
				// Reads the URL spans found by Linkify; only the first one is followed, so a
				// message with several links opens the first.
				URLSpan[] spans = s.getSpans(0, s.length() - 1, URLSpan.class);
				Logger.debug(TAG, "spans "+spans.length);
				if (spans.length > 0) {
					try {
						spans[0].onClick(v);
					} catch(ActivityNotFoundException anfe){
						// With no app able to open the link, the error is logged and the tap does
						// nothing.
						Logger.error(TAG, anfe);
					}
				}


			}
		}
	}

	// Click handler for promotional content. It logs a "promoMessageTapped" event with the
	// campaign id under "note", then starts the prepared intent.
	private static class NpConvoClickListener implements View.OnClickListener{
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
			HashMap<String, String> data = new HashMap<>();
			data.put( "note", campaignId );
			gartaBexApi.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("promoMessageTapped", data);

			try {
				// A missing handler for the intent is logged rather than crashing the list.
				context.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Logger.error(TAG, e );
			}
		}
	}

	// Views shared by every row kind. A field stays null when the inflated layout lacks that view,
	// which is why getView checks each one before use.
	private static class ViewHolder {
		/**
		 * Direction of the row, compared by isViewHolderSuitableForCurrentMessage and by the
		 * author and overlay rules in getView.
		 */
		static final int TYPE_OUTGOING = 1;
		static final int TYPE_INCOMING = 0;
		int type;
		LinearLayout messageBubble;
		/**
		 * 0 means untinted; getView uses the theme bubble directly in that case.
		 */
		int messageBubbleTintColor;
		ImageView avatarImageView;
		LinearLayout bottomLinearLayout;
		TextView timestamp;
		TextView status;
		ImageView presence;
		/**
		 * Grouping state at the last bind; a recycled row is reused only for a row with the same
		 * value.
		 */
		boolean hideFields;
		/**
		 * URL of the media last loaded into this row; the media branches reload only when it
		 * differs.
		 */
		String mediaUrl;
		ImageView errorOverlay;
		TextView authorTextView;
	}

	private static class MessageViewHolder extends ViewHolder {
		TextView msgTextView;

		private MessageViewHolder() {

		}
	}

	public static class UnknownMessageViewHolder extends ViewHolder {
		TextView msgTextView;

		public UnknownMessageViewHolder() {

		}
	}

	// Holds the picture views; its error area is a layout that acts as the retry button.
	private static class PictureMessageViewHolder extends ViewHolder {
		ProgressBar progressBar;
		GifImageView imageMediaMessage;
		TextView msgTextView;
		LinearLayout errorImageView;
		ImageView gifPlayImageView;
	}

	// Holds the poster, the inline video player and the duration label that the video callback
	// fills.
	private static class VideoMessageViewHolder extends ViewHolder {
		ProgressBar progressBar;
		ImageView posterImageView;
		TextView msgTextView;
		LinearLayout errorImageView;
		ImageView playImageView;
		NPVideoView videoView;
		TextView videoDuration;
	}

	private static class StickerMessageViewHolder extends ViewHolder {
		ImageView sticker;
		ProgressBar loadingSpinner;
	}

	// Holds the seek bar that plays the file, the loading spinner and the play/pause button.
	private static class VoiceNotesMessageViewHolder extends ViewHolder {
		MediaProgressBar mediaSeekBar;
		ProgressBar progressBar;
		ImageButton audioButton;
	}

	// Holds the text, main image and footer image of a promotional message; the avatar variant
	// also fills avatarLayout and presence.
	private static class NpConvoMessageViewHolder extends ViewHolder{
		TextView msgTextView;
		ImageView imageMediaMessage;
		ImageView imageBottomMediaMessage;
		RelativeLayout avatarLayout;
	}

	// Reuse requires the same holder class, the same direction and the same grouping, since those
	// choose different layouts. Media kinds that share one holder, such as picture and GIF, can
	// reuse each other's rows.
	private boolean isViewHolderSuitableForCurrentMessage(int viewType, ViewHolder viewHolder, boolean hideCommonFields) {
		switch (viewType) {
			case VIEW_TYPE_OUTGOING:
				return viewHolder instanceof MessageViewHolder && viewHolder.type == ViewHolder.TYPE_OUTGOING && viewHolder.hideFields == hideCommonFields;
			case VIEW_TYPE_OUTGOING_MEDIA:
			case VIEW_TYPE_OUTGOING_MEDIA_AVATAR:
			case VIEW_TYPE_OUTGOING_MEDIA_GIF:
			case VIEW_TYPE_OUTGOING_MEDIA_GIF_AVATAR:
				return viewHolder instanceof PictureMessageViewHolder && viewHolder.type == ViewHolder.TYPE_OUTGOING && viewHolder.hideFields == hideCommonFields;
			case VIEW_TYPE_INCOMING:
				return viewHolder instanceof MessageViewHolder && viewHolder.type == ViewHolder.TYPE_INCOMING && viewHolder.hideFields == hideCommonFields;
			case VIEW_TYPE_INCOMING_MEDIA:
			case VIEW_TYPE_INCOMING_MEDIA_AVATAR:
			case VIEW_TYPE_INCOMING_MEDIA_GIF:
			case VIEW_TYPE_INCOMING_MEDIA_GIF_AVATAR:
				return viewHolder instanceof PictureMessageViewHolder && viewHolder.type == ViewHolder.TYPE_INCOMING && viewHolder.hideFields == hideCommonFields;
			case VIEW_TYPE_INCOMING_STICKER:
				return viewHolder instanceof StickerMessageViewHolder && viewHolder.type == ViewHolder.TYPE_INCOMING && viewHolder.hideFields == hideCommonFields;
			case VIEW_TYPE_OUTGOING_STICKER:
				return viewHolder instanceof StickerMessageViewHolder && viewHolder.type == ViewHolder.TYPE_OUTGOING && viewHolder.hideFields == hideCommonFields;
			case VIEW_TYPE_OUTGOING_AUDIO:
				return viewHolder instanceof VoiceNotesMessageViewHolder && viewHolder.type == ViewHolder.TYPE_OUTGOING && viewHolder.hideFields == hideCommonFields;
			case VIEW_TYPE_INCOMING_AUDIO:
				return viewHolder instanceof VoiceNotesMessageViewHolder && viewHolder.type == ViewHolder.TYPE_INCOMING && viewHolder.hideFields == hideCommonFields;
			case VIEW_TYPE_UNKNOWN_MESSAGE_OUTGOING:
				return viewHolder instanceof UnknownMessageViewHolder && viewHolder.type == ViewHolder.TYPE_OUTGOING && viewHolder.hideFields == hideCommonFields;
			case VIEW_TYPE_UNKNOWN_MESSAGE_INCOMING:
				return viewHolder instanceof UnknownMessageViewHolder && viewHolder.type == ViewHolder.TYPE_INCOMING && viewHolder.hideFields == hideCommonFields;
			case VIEW_TYPE_OUTGOING_VIDEO:
			case VIEW_TYPE_INCOMING_VIDEO:
				return viewHolder instanceof VideoMessageViewHolder && viewHolder.hideFields == hideCommonFields;
			case VIEW_TYPE_NP_CONVO:
				return viewHolder instanceof PictureMessageViewHolder && viewHolder.type == ViewHolder.TYPE_INCOMING && viewHolder.hideFields == hideCommonFields;

			default:
				return false;
		}

	}

	// Inflates the layout for a row kind, captures its child views into a new holder and tags the
	// view with it. Several kinds pick a group layout when group mode is on, and an id outside the
	// known kinds throws.
	private View createViewForCurrentMessage(int viewType, ViewGroup parent) {
		View inView;
		switch (viewType) {
			case VIEW_TYPE_OUTGOING:

				inView = inflater.inflate(R.layout.conversation_msg_outgoing_avatar, parent, false);
				MessageViewHolder ovh = new MessageViewHolder();
				ovh.type = ViewHolder.TYPE_OUTGOING;
				ovh.errorOverlay = (ImageView) inView.findViewById(R.id.error_overlay_imageView);
				ovh.messageBubble = (LinearLayout) inView.findViewById(R.id.view_item_message_placeholder);
				ovh.msgTextView = (TextView) inView.findViewById(R.id.msg_textView);
				ovh.bottomLinearLayout = (LinearLayout) inView.findViewById(R.id.bottom_status_linearLayout);
				ovh.timestamp = (TextView) inView.findViewById(R.id.message_timestamp_textView);
				ovh.status = (TextView) inView.findViewById(R.id.message_status_textView);
				ovh.presence = (ImageView) inView.findViewById(R.id.contact_presence);

				inView.setTag(ovh);

				return inView;
			case VIEW_TYPE_OUTGOING_MEDIA:
			case VIEW_TYPE_OUTGOING_MEDIA_AVATAR:
			case VIEW_TYPE_OUTGOING_MEDIA_GIF:
			case VIEW_TYPE_OUTGOING_MEDIA_GIF_AVATAR:

				inView = inflater.inflate(R.layout.conversation_image_msg_outgoing_avatar, parent, false);
				PictureMessageViewHolder oivh = new PictureMessageViewHolder();
				oivh.type = ViewHolder.TYPE_OUTGOING;
				oivh.errorOverlay = (ImageView) inView.findViewById(R.id.error_overlay_imageView);
				oivh.messageBubble = (LinearLayout) inView.findViewById(R.id.view_item_message_placeholder);
				oivh.bottomLinearLayout = (LinearLayout) inView.findViewById(R.id.bottom_status_linearLayout);
				oivh.timestamp = (TextView) inView.findViewById(R.id.message_timestamp_textView);
				oivh.status = (TextView) inView.findViewById(R.id.message_status_textView);
				oivh.progressBar = (ProgressBar) inView.findViewById(R.id.message_image_progressBar);
				oivh.imageMediaMessage = (GifImageView) inView.findViewById(R.id.message_media_imageView);
				oivh.presence = (ImageView) inView.findViewById(R.id.contact_presence);
				oivh.msgTextView = (TextView) inView.findViewById(R.id.msg_textView);
				oivh.errorImageView = (LinearLayout) inView.findViewById(R.id.error_picture_linearLayout);
				oivh.gifPlayImageView = (ImageView) inView.findViewById(R.id.play_gif_imageView);

				inView.setTag(oivh);

				return inView;
			case VIEW_TYPE_INCOMING:
				// Group mode selects a layout that has an author line; the plain layout leaves
				// authorTextView null.
				if (shouldShowMessageAuthorText) {
					inView = inflater.inflate(R.layout.group_conversation_msg_incoming_avatar, parent, false);
				} else {
					inView = inflater.inflate(R.layout.conversation_msg_incoming_avatar, parent, false);
				}
				MessageViewHolder ivh = new MessageViewHolder();
				ivh.type = ViewHolder.TYPE_INCOMING;
				ivh.messageBubble = (LinearLayout) inView.findViewById(R.id.view_item_message_placeholder);
				ivh.avatarImageView = (ImageView) inView.findViewById(R.id.conv_msg_incoming_avatar_imageView);
				ivh.msgTextView = (TextView) inView.findViewById(R.id.msg_textView);
				ivh.bottomLinearLayout = (LinearLayout) inView.findViewById(R.id.bottom_message_linearLayout);
				ivh.timestamp = (TextView) inView.findViewById(R.id.message_timestamp_textView);
				ivh.authorTextView = (TextView) inView.findViewById(R.id.message_author_textView);
				ivh.presence = (ImageView) inView.findViewById(R.id.contact_presence);

				inView.setTag(ivh);

				return inView;
			case VIEW_TYPE_INCOMING_MEDIA:
			case VIEW_TYPE_INCOMING_MEDIA_AVATAR:
			case VIEW_TYPE_INCOMING_MEDIA_GIF:
			case VIEW_TYPE_INCOMING_MEDIA_GIF_AVATAR:

				inView = inflater.inflate(R.layout.conversation_image_msg_incoming_avatar, parent, false);
				PictureMessageViewHolder iivh = new PictureMessageViewHolder();
				iivh.type = ViewHolder.TYPE_INCOMING;
				iivh.messageBubble = (LinearLayout) inView.findViewById(R.id.view_item_message_placeholder);
				iivh.avatarImageView = (ImageView) inView.findViewById(R.id.conv_msg_media_incoming_avatar_imageView);
				iivh.bottomLinearLayout = (LinearLayout) inView.findViewById(R.id.bottom_status_linearLayout);
				iivh.timestamp = (TextView) inView.findViewById(R.id.message_timestamp_textView);
				iivh.authorTextView = (TextView) inView.findViewById(R.id.message_author_textView);
				iivh.progressBar = (ProgressBar) inView.findViewById(R.id.message_image_progressBar);
				iivh.imageMediaMessage = (GifImageView) inView.findViewById(R.id.message_media_imageView);
				iivh.presence = (ImageView) inView.findViewById(R.id.contact_presence);
				iivh.msgTextView = (TextView) inView.findViewById(R.id.msg_textView);
				iivh.errorImageView = (LinearLayout) inView.findViewById(R.id.error_picture_linearLayout);
				iivh.gifPlayImageView = (ImageView) inView.findViewById(R.id.play_gif_imageView);

				inView.setTag(iivh);

				return inView;
			case VIEW_TYPE_INCOMING_STICKER:


				if (shouldShowMessageAuthorText) {
					inView = inflater.inflate(R.layout.group_conversation_sticker_incoming, parent, false);
				} else {
					inView = inflater.inflate(R.layout.conversation_sticker_incoming, parent, false);
				}

				StickerMessageViewHolder iStickerViewHolder = new StickerMessageViewHolder();
				iStickerViewHolder.type = ViewHolder.TYPE_INCOMING;
				iStickerViewHolder.sticker = (ImageView) inView.findViewById(R.id.message_media_imageView);
				iStickerViewHolder.avatarImageView = (ImageView) inView.findViewById(R.id.conv_msg_media_incoming_avatar_imageView);
				iStickerViewHolder.timestamp = (TextView) inView.findViewById(R.id.message_timestamp_textView);
				iStickerViewHolder.presence = (ImageView) inView.findViewById(R.id.contact_presence);

				inView.setTag(iStickerViewHolder);

				return inView;
			case VIEW_TYPE_OUTGOING_STICKER:


				if (shouldShowMessageAuthorText) {
					inView = inflater.inflate(R.layout.group_conversation_sticker_outgoing, parent, false);
				} else {
					inView = inflater.inflate(R.layout.conversation_sticker_outgoing, parent, false);
				}
				StickerMessageViewHolder outStickerViewHolder = new StickerMessageViewHolder();
				outStickerViewHolder.type = ViewHolder.TYPE_OUTGOING;
				outStickerViewHolder.sticker = (ImageView) inView.findViewById(R.id.message_media_imageView);
				outStickerViewHolder.errorOverlay = (ImageView) inView.findViewById(R.id.error_overlay_imageView);
				outStickerViewHolder.avatarImageView = (ImageView) inView.findViewById(R.id.conv_msg_outgoing_avatar_imageView);
				outStickerViewHolder.bottomLinearLayout = (LinearLayout) inView.findViewById(R.id.bottom_status_linearLayout);
				outStickerViewHolder.presence = (ImageView) inView.findViewById(R.id.contact_presence);
				outStickerViewHolder.timestamp = (TextView) inView.findViewById(R.id.message_timestamp_textView);
				outStickerViewHolder.status = (TextView) inView.findViewById(R.id.message_status_textView);
				outStickerViewHolder.loadingSpinner = (ProgressBar) inView.findViewById(R.id.message_image_progressBar);

				inView.setTag(outStickerViewHolder);

				return inView;
			case VIEW_TYPE_OUTGOING_AUDIO:
				if (shouldShowMessageAuthorText) {
					inView = inflater.inflate(R.layout.group_conversation_audio_msg_outgoing, parent, false);
				} else {
					inView = inflater.inflate(R.layout.conversation_audio_msg_outgoing, parent, false);
				}

				VoiceNotesMessageViewHolder ovnvh = new VoiceNotesMessageViewHolder();
				ovnvh.type = ViewHolder.TYPE_OUTGOING;
				ovnvh.errorOverlay = (ImageView) inView.findViewById(R.id.error_overlay_imageView);
				ovnvh.messageBubble = (LinearLayout) inView.findViewById(R.id.view_item_message_placeholder);
				ovnvh.avatarImageView = (ImageView) inView.findViewById(R.id.conv_msg_outgoing_avatar_imageView);
				ovnvh.bottomLinearLayout = (LinearLayout) inView.findViewById(R.id.bottom_message_linearLayout);
				ovnvh.timestamp = (TextView) inView.findViewById(R.id.message_timestamp_textView);
				ovnvh.status = (TextView) inView.findViewById(R.id.message_status_textView);
				ovnvh.mediaSeekBar = (MediaProgressBar) inView.findViewById(R.id.voice_notes_seekBar);
				ovnvh.progressBar = (ProgressBar) inView.findViewById(R.id.audio_progressBar);
				ovnvh.audioButton = (ImageButton) inView.findViewById(R.id.audio_media_player_imageView);

				inView.setTag(ovnvh);

				return inView;
			case VIEW_TYPE_INCOMING_AUDIO:
				if (shouldShowMessageAuthorText) {
					inView = inflater.inflate(R.layout.group_conversation_audio_msg_incoming, parent, false);
				} else {
					inView = inflater.inflate(R.layout.conversation_audio_msg_incoming, parent, false);
				}

				VoiceNotesMessageViewHolder ivnvh = new VoiceNotesMessageViewHolder();
				ivnvh.type = ViewHolder.TYPE_INCOMING;
				ivnvh.errorOverlay = (ImageView) inView.findViewById(R.id.error_overlay_imageView);
				ivnvh.messageBubble = (LinearLayout) inView.findViewById(R.id.view_item_message_placeholder);
				ivnvh.avatarImageView = (ImageView) inView.findViewById(R.id.conv_msg_media_incoming_avatar_imageView);
				ivnvh.bottomLinearLayout = (LinearLayout) inView.findViewById(R.id.bottom_message_linearLayout);
				ivnvh.timestamp = (TextView) inView.findViewById(R.id.message_timestamp_textView);
				ivnvh.authorTextView = (TextView) inView.findViewById(R.id.message_author_textView);
				ivnvh.mediaSeekBar = (MediaProgressBar) inView.findViewById(R.id.voice_notes_seekBar);
				ivnvh.progressBar = (ProgressBar) inView.findViewById(R.id.audio_progressBar);
				ivnvh.audioButton = (ImageButton) inView.findViewById(R.id.audio_media_player_imageView);

				inView.setTag(ivnvh);

				return inView;
			case VIEW_TYPE_UNKNOWN_MESSAGE_INCOMING:
				if (shouldShowMessageAuthorText) {
					inView = inflater.inflate(R.layout.group_conversation_msg_incoming_avatar, parent, false);
				} else {
					inView = inflater.inflate(R.layout.conversation_msg_incoming_avatar, parent, false);
				}
				// The incoming unknown-message layout's overlay starts hidden; getView sets its
				// final visibility.
				View errorViewIncoming = inView.findViewById(R.id.error_overlay_imageView);
				if(errorViewIncoming != null) {
					errorViewIncoming.setVisibility(View.GONE);
				}
				UnknownMessageViewHolder unknownMessageViewHolder = new UnknownMessageViewHolder();
				unknownMessageViewHolder.type = ViewHolder.TYPE_INCOMING;
				unknownMessageViewHolder.messageBubble = (LinearLayout) inView.findViewById(R.id.view_item_message_placeholder);
				unknownMessageViewHolder.avatarImageView = (ImageView) inView.findViewById(R.id.conv_msg_incoming_avatar_imageView);
				unknownMessageViewHolder.msgTextView = (TextView) inView.findViewById(R.id.msg_textView);
				unknownMessageViewHolder.bottomLinearLayout = (LinearLayout) inView.findViewById(R.id.bottom_message_linearLayout);
				unknownMessageViewHolder.timestamp = (TextView) inView.findViewById(R.id.message_timestamp_textView);
				unknownMessageViewHolder.presence = (ImageView) inView.findViewById(R.id.contact_presence);
				unknownMessageViewHolder.timestamp = (TextView) inView.findViewById(R.id.message_timestamp_textView);
				unknownMessageViewHolder.authorTextView = (TextView) inView.findViewById(R.id.message_author_textView);

				inView.setTag(unknownMessageViewHolder);

				return inView;
			case VIEW_TYPE_UNKNOWN_MESSAGE_OUTGOING:
				if (shouldShowMessageAuthorText) {
					inView = inflater.inflate(R.layout.group_conversation_msg_outgoing_avatar, parent, false);
				} else {
					inView = inflater.inflate(R.layout.conversation_msg_outgoing_avatar, parent, false);
				}

				UnknownMessageViewHolder outgoingUnknownMessageViewHolder = new UnknownMessageViewHolder();
				outgoingUnknownMessageViewHolder.type = ViewHolder.TYPE_OUTGOING;
				outgoingUnknownMessageViewHolder.messageBubble = (LinearLayout) inView.findViewById(R.id.view_item_message_placeholder);
				outgoingUnknownMessageViewHolder.avatarImageView = (ImageView) inView.findViewById(R.id.conv_msg_incoming_avatar_imageView);
				outgoingUnknownMessageViewHolder.msgTextView = (TextView) inView.findViewById(R.id.msg_textView);
				outgoingUnknownMessageViewHolder.bottomLinearLayout = (LinearLayout) inView.findViewById(R.id.bottom_message_linearLayout);
				outgoingUnknownMessageViewHolder.timestamp = (TextView) inView.findViewById(R.id.message_timestamp_textView);
				outgoingUnknownMessageViewHolder.presence = (ImageView) inView.findViewById(R.id.contact_presence);
				outgoingUnknownMessageViewHolder.timestamp = (TextView) inView.findViewById(R.id.message_timestamp_textView);

				inView.setTag(outgoingUnknownMessageViewHolder);
				return inView;
			case VIEW_TYPE_OUTGOING_VIDEO:
			case VIEW_TYPE_INCOMING_VIDEO:
				// Video reuses the picture layouts for its direction; the video view and duration
				// label come from those layouts.
				boolean incoming = (viewType == VIEW_TYPE_INCOMING_VIDEO);
				if (incoming) {
					inView = inflater.inflate(R.layout.conversation_image_msg_incoming_avatar, parent, false);
				} else {
					inView = inflater.inflate(R.layout.conversation_image_msg_outgoing_avatar, parent, false);
				}

				VideoMessageViewHolder vivh = new VideoMessageViewHolder();
				vivh.type = incoming ? ViewHolder.TYPE_INCOMING : ViewHolder.TYPE_OUTGOING;
				vivh.errorOverlay = (ImageView) inView.findViewById(R.id.error_overlay_imageView);
				vivh.messageBubble = (LinearLayout) inView.findViewById(R.id.view_item_message_placeholder);
				vivh.bottomLinearLayout = (LinearLayout) inView.findViewById(R.id.bottom_status_linearLayout);
				vivh.timestamp = (TextView) inView.findViewById(R.id.message_timestamp_textView);
				vivh.status = (TextView) inView.findViewById(R.id.message_status_textView);
				vivh.progressBar = (ProgressBar) inView.findViewById(R.id.message_image_progressBar);
				vivh.posterImageView = (ImageView) inView.findViewById(R.id.message_media_imageView);
				vivh.videoView = (NPVideoView) inView.findViewById(R.id.message_video_view);
				vivh.presence = (ImageView) inView.findViewById(R.id.contact_presence);
				vivh.msgTextView = (TextView) inView.findViewById(R.id.msg_textView);
				vivh.errorImageView = (LinearLayout) inView.findViewById(R.id.error_picture_linearLayout);
				vivh.playImageView = (ImageView) inView.findViewById(R.id.play_gif_imageView);
				vivh.authorTextView = (TextView) inView.findViewById(R.id.message_author_textView);
				vivh.avatarImageView = (ImageView) inView.findViewById(R.id.conv_msg_media_incoming_avatar_imageView);
				vivh.videoDuration = (TextView) inView.findViewById(R.id.message_video_duration);

				inView.setTag(vivh);

				return inView;
			case VIEW_TYPE_NP_CONVO:
				inView = inflater.inflate(R.layout.conversation_npconvo_incoming, parent, false);

				NpConvoMessageViewHolder npConvoMessageViewHolder = new NpConvoMessageViewHolder();
				npConvoMessageViewHolder.type = ViewHolder.TYPE_INCOMING;
				npConvoMessageViewHolder.messageBubble = (LinearLayout) inView.findViewById(R.id.view_item_message_placeholder);
				npConvoMessageViewHolder.bottomLinearLayout = (LinearLayout) inView.findViewById(R.id.bottom_message_linearLayout);
				npConvoMessageViewHolder.timestamp = (TextView) inView.findViewById(R.id.message_timestamp_textView);
				npConvoMessageViewHolder.imageMediaMessage = (ImageView) inView.findViewById(R.id.message_media_imageView);
				npConvoMessageViewHolder.msgTextView = (TextView) inView.findViewById(R.id.msg_textView);
				npConvoMessageViewHolder.imageBottomMediaMessage = (ImageView) inView.findViewById(R.id.message_media_bottom_imageView);

				inView.setTag(npConvoMessageViewHolder);

				return inView;
			case VIEW_TYPE_NP_CONVO_AVATAR:
				inView = inflater.inflate(R.layout.conversation_npconvo_incoming_avatar, parent, false);

				NpConvoMessageViewHolder npConvoMessageViewHolderAvatar = new NpConvoMessageViewHolder();
				npConvoMessageViewHolderAvatar.type = ViewHolder.TYPE_INCOMING;
				npConvoMessageViewHolderAvatar.messageBubble = (LinearLayout) inView.findViewById(R.id.view_item_message_placeholder);
				npConvoMessageViewHolderAvatar.avatarImageView = (ImageView) inView.findViewById(R.id.conv_msg_media_incoming_avatar_imageView);
				npConvoMessageViewHolderAvatar.avatarLayout = (RelativeLayout) inView.findViewById(R.id.avatar_layout);
				npConvoMessageViewHolderAvatar.bottomLinearLayout = (LinearLayout) inView.findViewById(R.id.bottom_message_linearLayout);
				npConvoMessageViewHolderAvatar.timestamp = (TextView) inView.findViewById(R.id.message_timestamp_textView);
				npConvoMessageViewHolderAvatar.imageMediaMessage = (ImageView) inView.findViewById(R.id.message_media_imageView);
				npConvoMessageViewHolderAvatar.presence = (ImageView) inView.findViewById(R.id.contact_presence);
				npConvoMessageViewHolderAvatar.msgTextView = (TextView) inView.findViewById(R.id.msg_textView);
				npConvoMessageViewHolderAvatar.imageBottomMediaMessage = (ImageView) inView.findViewById(R.id.message_media_bottom_imageView);

				inView.setTag(npConvoMessageViewHolderAvatar);

				return inView;
			default:
				// Reached only when getItemViewType returns an id without a layout, which is a
				// programming error.
				throw new RuntimeException("Unknown view type encountered");
		}
	}

	@Override
	public int getItemViewType(int position) {
		Message message = messages.get(position);

		String authorJid = JidUtil.getJid(message.getAuthor());
		String userJid   = JidUtil.getJid(userLoggedIn.getCurrentPersona().getJidContactMethod());
		// Both JIDs must exist; a missing one throws instead of guessing the direction.
		if (authorJid == null || userJid == null) {
			throw new RuntimeException("Author JID or User JID was null, " +
					"something is broken as these should not be null. AuthorJID == null? " +
					(authorJid == null) + ", UserJID == null" + (userJid == null));
		}
		// JIDs are compared ignoring case, so "Alice@host" and "alice@host" both count as the
		// user.
		if (authorJid.equalsIgnoreCase(userJid)) {
			isOutgoing = true;

			if (message.getContent() != null
					&& MediaUtil.isMultiMedia(message)) {
				// The grouped variant is chosen only when a next message exists and
				// hideCommonFields agrees, matching the value getView computes.
				if (position + 1 < messages.size() && hideCommonFields(message, messages.get(position + 1))) {
					// Low-end devices skip the GIF row kinds, so their GIFs fall through to the
					// still-picture kinds.
					if (MediaUtil.isGif(message) && !GeneralUtil.isLowEndDevice(context)) {
						return VIEW_TYPE_OUTGOING_MEDIA_GIF;
					}
					else if( MediaUtil.isStickers(message) ){
						return VIEW_TYPE_OUTGOING_STICKER;
					}
					else if( MediaUtil.isAudio(message) ){
						return VIEW_TYPE_OUTGOING_AUDIO;
					}
					else if (MediaUtil.isVideo(message)){
						return VIEW_TYPE_OUTGOING_VIDEO;
					}
					return VIEW_TYPE_OUTGOING_MEDIA;
				} else {
					if (MediaUtil.isGif(message) && !GeneralUtil.isLowEndDevice(context)) {
						return VIEW_TYPE_OUTGOING_MEDIA_GIF_AVATAR;
					}
					else if( MediaUtil.isStickers(message) ){
						return VIEW_TYPE_OUTGOING_STICKER;
					}
					else if( MediaUtil.isAudio(message) ){
						return VIEW_TYPE_OUTGOING_AUDIO;
					}else if (MediaUtil.isVideo(message)){
						return VIEW_TYPE_OUTGOING_VIDEO;
					}
					return VIEW_TYPE_OUTGOING_MEDIA_AVATAR;
				}
			}
			else if( message instanceof GameMessage ) {
				Logger.debug("ConversationAdapter", "GameMessage 2");
				return VIEW_TYPE_UNKNOWN_MESSAGE_OUTGOING;
			}else if( message instanceof NpConvoMessage ) {
				// Promotional messages with text plus a main or footer image use the layout
				// without an avatar; all others use the avatar layout.
				if( (!TextUtils.isEmpty(message.getContent().getText()) && !TextUtils.isEmpty(( ( NpConvoMessage )message).getImageUrl())
					)
					||(!TextUtils.isEmpty(message.getContent().getText()) && !TextUtils.isEmpty(( ( NpConvoMessage )message).getFooterImageUrl()) )
					) {
					return VIEW_TYPE_NP_CONVO;
				}else{
					return VIEW_TYPE_NP_CONVO_AVATAR;
				}
			}
			return VIEW_TYPE_OUTGOING;
		}

		isOutgoing = false;
		// Incoming media lists images explicitly, so a multimedia message that matches none of the
		// kinds becomes the unknown-message row.
		if (message.getContent() != null && MediaUtil.isMultiMedia(message)) {
			if (position + 1 < messages.size() && hideCommonFields(message, messages.get(position + 1))) {
				// Grouped game messages that count as multimedia are shown as unknown messages
				// before any media check.
				if(message instanceof GameMessage) {
					Logger.debug("ConversationAdapter", "GameMessage 4");
					return VIEW_TYPE_UNKNOWN_MESSAGE_INCOMING;
				}


				if(MediaUtil.isGif(message) && !GeneralUtil.isLowEndDevice(context)){
					return VIEW_TYPE_INCOMING_MEDIA_GIF;
				}

				else if( MediaUtil.isStickers(message) ){
					return VIEW_TYPE_INCOMING_STICKER;
				}
				else if( MediaUtil.isAudio(message) ){
					return VIEW_TYPE_INCOMING_AUDIO;
				}else if(MediaUtil.isImage(message)) {
					return VIEW_TYPE_INCOMING_MEDIA;
				}else if (MediaUtil.isVideo(message)){
					return VIEW_TYPE_INCOMING_VIDEO;
				}
				else{
					return VIEW_TYPE_UNKNOWN_MESSAGE_INCOMING;
				}
			} else {
				if(MediaUtil.isGif(message) && !GeneralUtil.isLowEndDevice(context)) {
					return VIEW_TYPE_INCOMING_MEDIA_GIF_AVATAR;
				}
				else if( MediaUtil.isStickers(message) ){
					return VIEW_TYPE_INCOMING_STICKER;
				}
				else if( MediaUtil.isAudio(message) ){
					return VIEW_TYPE_INCOMING_AUDIO;
				}
				else if(MediaUtil.isImage(message)) {
					return VIEW_TYPE_INCOMING_MEDIA_AVATAR;
				}else if (MediaUtil.isVideo(message)){
					return VIEW_TYPE_INCOMING_VIDEO;
				}else{
					return VIEW_TYPE_UNKNOWN_MESSAGE_INCOMING;
				}
			}
		}
		else if( message instanceof GameMessage ) {
			Logger.debug("ConversationAdapter", "GameMessage 5");
			return VIEW_TYPE_UNKNOWN_MESSAGE_INCOMING;
		}else if( message instanceof NpConvoMessage ) {
			if( (!TextUtils.isEmpty(message.getContent().getText()) && !TextUtils.isEmpty(( ( NpConvoMessage )message).getImageUrl())
				)
				||(!TextUtils.isEmpty(message.getContent().getText()) && !TextUtils.isEmpty(( ( NpConvoMessage )message).getFooterImageUrl()) )
					) {
				return VIEW_TYPE_NP_CONVO;
			}else{
				return VIEW_TYPE_NP_CONVO_AVATAR;
			}
		}
		// Incoming messages that match nothing above, including ones with null content, use the
		// plain incoming text row.
		return VIEW_TYPE_INCOMING;
	}

	// Messages by the same author less than ten minutes apart share one header/footer.
	private boolean hideCommonFields(Message message, Message nextMessage) {
		if (messages.indexOf(message) == messages.size()) {
			return false;
		}
		boolean hideFields = false;
		if (nextMessage != null) {
			hideFields = (message.getAuthor() == nextMessage.getAuthor()) &&
					(nextMessage.getTimestamp() - message.getTimestamp() < TEN_MINUTES);
		}
		return hideFields;
	}

	// Replaces the contents of the adapter's own list and refreshes the list view.
	public void setMessages(List<Message> messages) {
		this.messages.clear();
		this.messages.addAll(messages);
		notifyDataSetChanged();
	}

	// Appends without notifying, so the caller must call notifyDataSetChanged before the new rows
	// appear.
	public void addMessages(List<Message> messages) {
		this.messages.addAll(messages);
	}


	// Returns the text of the last message only when that row is plain incoming text; media,
	// outgoing and promotional rows give null. The getItemViewType call also overwrites
	// isOutgoing.
	public String getLastReceivedMessage() {
		if (messages.isEmpty()) {
			return null;
		} else {
			// Index of the last message, which is valid because the list is not empty here.
			int count = messages.size() - 1;
			Message message = messages.get(count);
			if (getItemViewType(count) == VIEW_TYPE_INCOMING) {
				return message.getContent() != null ? message.getContent().getText() : null;
			}
			return null;
		}
	}

	// Shows the footer with a status that reports the message when tapped: an error color and
	// error overlay for a failed send, a hint color and warning overlay for status 10. Both
	// branches need a status view. Holders without one only have their timestamp and author line
	// hidden.
	private void showError(final Message currentMessage, ViewHolder viewHolder) {
		if (viewHolder.bottomLinearLayout != null) {
			viewHolder.bottomLinearLayout.setVisibility(View.VISIBLE);
		}

		if(viewHolder.status != null && currentMessage.getMessageStatus() == Message.MESSAGE_STATUS_SENDING_FAILED ){
			viewHolder.status.setVisibility(View.VISIBLE);
			viewHolder.status.setTextColor(context.getResources().getColor(R.color.message_status_error));
			viewHolder.status.setText(String.valueOf(TextUtil.getMessageStatusLabel(currentMessage, context)));
			viewHolder.status.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					conversationInterface.onErrorMessageClicked(currentMessage);
				}
			});

			if(viewHolder.errorOverlay != null) {
				viewHolder.errorOverlay.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.message_error_overlay));
				viewHolder.errorOverlay.setVisibility(View.VISIBLE);
				viewHolder.errorOverlay.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						conversationInterface.onErrorMessageClicked(currentMessage);
					}
				});
			}
		}else if(viewHolder.status != null && currentMessage.getMessageStatus() == 10 ){
			viewHolder.status.setVisibility(View.VISIBLE);
			viewHolder.status.setTextColor(context.getResources().getColor(R.color.more_gartabex_hint ));
			viewHolder.status.setText(String.valueOf(TextUtil.getMessageStatusLabel(currentMessage, context)));
			viewHolder.status.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					conversationInterface.onErrorMessageClicked(currentMessage);
				}
			});

			if(viewHolder.errorOverlay != null) {
				viewHolder.errorOverlay.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.message_warning_overlay));
				viewHolder.errorOverlay.setVisibility(View.VISIBLE);
				viewHolder.errorOverlay.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						conversationInterface.onErrorMessageClicked(currentMessage);
					}
				});
			}
		}

		if (viewHolder.timestamp != null) {
			viewHolder.timestamp.setVisibility(View.GONE);
		}

		if (viewHolder.authorTextView != null) {
			viewHolder.authorTextView.setVisibility(View.GONE);
		}

	}

	// Called when the text context menu is built; the value stays until the next text menu opens.
	private void setTextToBeCopiedOrSaved(String textToBeCopiedOrForwarded){
		this.textToBeCopiedOrForwarded = textToBeCopiedOrForwarded;
	}

	// Returns null until a text context menu has been opened at least once.
	public String getTextToBeCopiedOrSaved(){
		return textToBeCopiedOrForwarded;
	}


	private void setMediaToBeSaved(HashMap<String, Object> mediaToBeSaved){
		this.mediaToBeSaved = mediaToBeSaved;
	}

	// Returns null until a non-sticker media menu has been built; the map keys are those listed on
	// the mediaToBeSaved field.
	public HashMap getMediaToBeSaved(){
		return this.mediaToBeSaved;
	}
}
