package com.gartabex.android.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import com.gartabex.android.R;
import com.gartabex.android.activity.ComposeActivity;
import com.gartabex.android.activity.ConversationActivity;
import com.gartabex.android.activity.DialerActivity;
import com.gartabex.android.activity.HomeActivity;
import com.gartabex.android.activity.LandingPageActivity;
import com.gartabex.android.activity.LoginActivity;
import com.gartabex.android.activity.RegisterActivity;
import com.gartabex.android.services.FreshInstallPushNotificationIntentService;
import com.gartabex.android.services.LogoutPushNotificationService;
import com.gartabex.android.services.WearableService;
import com.gartabex.android.util.TextUtil;
import com.gartabex.android.util.UIUtils;
import com.gartabex.android.view.CharacterDrawable;
import com.gartabex.data.Contact;
import com.gartabex.data.ContactMethod;
import com.gartabex.data.Conversation;
import com.gartabex.data.GameMessage;
import com.gartabex.data.Message;
import com.gartabex.data.MultiMediaMessage;
import com.gartabex.data.Persona;
import com.gartabex.data.impl.ConversationImpl;
import com.gartabex.multimedia.ImageLoaderService;
import com.gartabex.notification.NotificationHandlerWrapper;
import com.gartabex.notification.NotificationListener;
import com.gartabex.storage.StorageWrapper;
import com.gartabex.util.Logger;
import com.gartabex.util.RegexUtils;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class NotificationHandler implements NotificationHandlerWrapper,
		NotificationListener {

	public static final String TAG;

	public static int numMissedCalls = 0;
	private static List<String> autoNotification;
	Hashtable<String, String> notifMissedCalls = new Hashtable<String, String>();

	private Context context;
	private NotificationManager manager;
	private ImageLoaderService imageLoaderService;
	private Random random;
	private RemoteInput remoteInput;
	private NotificationCompat.WearableExtender wearableExtender;
	private NotificationCompat.CarExtender.UnreadConversation.Builder unreadConvBuilder;
	private NotificationCompat.CarExtender carExtender;
	/**
	 * Holds -1 until the matching create method runs. Clearing before then cancels id -1.
	 */
	private int freshInstallNotification = -1;
	private int logoutNotification = -1;
	private StorageWrapper storageWrapper;
	private List<MiscelanousNotifications> miscellanousNotificationsList;

	/**
	 * A text and conversation id recorded for each fresh-install or logout notification. Those
	 * entries use an empty conversation id.
	 */
	private class MiscelanousNotifications {
		private String message;
		private String conversationId;

		private MiscelanousNotifications(String message, String conversationId) {
			this.message = message;
			this.conversationId = conversationId;
		}

		public String getMessage() {
			return message;
		}

		public String getConversationId() {
			return conversationId;
		}
	}

	/**
	 * Holds a builder together with its id, conversation, persona and message while an avatar
	 * loads, so the notification can be completed afterwards.
	 */
	class NotificationTextContentHolder {

		public NotificationTextContentHolder(NotificationCompat.Builder builder,
											 int id, String conversationId, int type,
											 Persona persona, Conversation conversation,
											 Message message) {
			this.builder = builder;
			this.notificationId = id;
			this.conversationId = conversationId;
			this.notificationType = type;
			this.conversation = conversation;
			this.message = message;
			this.persona = persona;
		}

		NotificationCompat.Builder builder;
		int notificationId;
		String conversationId;
		int notificationType;
		Conversation conversation;
		Message message;
		Persona persona;

		@Override
		public String toString() {
			return "NotificationTextContentHolder" +
					" notificationId: " + notificationId +
					" | conversationId: " + conversationId +
					" | Persona: " + persona +
					" | Conversation: " + conversation +
					" | Message: " + message;
		}
	}

	@Override
	public void createFreshInstallNotification() {
		String text = context.getResources().getString(R.string.fresh_install_notification_body);

		// The receive_notification fallback goes only into the list entry. The notification itself
		// shows text as it is. The empty conversation id marks the entry as not tied to a
		// conversation.
		miscellanousNotificationsList.add(new MiscelanousNotifications(
				TextUtils.isEmpty(text) ? context.getResources().getString(R.string.receive_notification) : text,
				""
		));

		NotificationCompat.Builder builderNotification = new NotificationCompat.Builder(context);
		builderNotification.setAutoCancel(true);
		builderNotification.setSmallIcon(R.drawable.notification_n);
		builderNotification.setChannelId("messages_channel_id");
		builderNotification.setContentText(text);
		builderNotification.setContentTitle(context.getResources().getString(R.string.title_fresh_install_notification));
		// The LED blinks 1500 ms on and 1500 ms off in the accent color.
		builderNotification.setLights(ContextCompat.getColor(context,R.color.notification_accent_color), 1500, 1500);
		builderNotification.setColor(ContextCompat.getColor(context, R.color.notification_accent_color));
		// Priority, message category and public visibility are set only on Lollipop or later, and
		// only when heads-up is enabled in storage.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && storageWrapper.isHeadsUpEnabled()){
			builderNotification.setPriority(Notification.PRIORITY_DEFAULT);
			builderNotification.setCategory(NotificationCompat.CATEGORY_MESSAGE);
			builderNotification.setVisibility(Notification.VISIBILITY_PUBLIC);
		}
		builderNotification.setTicker(text);

		PendingIntent contentIntent;

		// Get landing page
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		Intent landingIntent = new Intent(context, LandingPageActivity.class);
		landingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		landingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		stackBuilder.addNextIntent(landingIntent);

		// Get Register
		TaskStackBuilder stackBuilderReg = TaskStackBuilder.create(context);
		Intent registerIntent = new Intent(context, RegisterActivity.class);
		registerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		registerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		registerIntent.putExtra("com.gogii.gartabex.IS_FROM_PUSH", true);
		stackBuilderReg.addNextIntent(registerIntent);

		// Get Login
		TaskStackBuilder stackBuilderLogin = TaskStackBuilder.create(context);
		Intent loginIntent = new Intent(context, LoginActivity.class);
		loginIntent.putExtra("com.gogii.gartabex.IS_FROM_PUSH", true);
		loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		stackBuilderLogin.addNextIntent(loginIntent);

		playSoundAndVibrate();

		// The same request code 1336 serves the landing, login and register PendingIntents. They
		// target different activities, so they stay distinct instead of replacing one another.
		// FLAG_ONE_SHOT lets each of them fire only once.
		freshInstallNotification = 1336;
		contentIntent = stackBuilder.getPendingIntent(freshInstallNotification,
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
		builderNotification.setContentIntent(contentIntent);

		PendingIntent loginPending = stackBuilderLogin.getPendingIntent(freshInstallNotification,
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Action action = new NotificationCompat.Action(R.drawable.ic_account_box,
				context.getString(R.string.login),loginPending);
		builderNotification.addAction(action);

		PendingIntent pendingReg = stackBuilderReg.getPendingIntent(freshInstallNotification,
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
		action = new NotificationCompat.Action(R.drawable.ic_person_add,
				context.getString(R.string.sing_up),pendingReg);
		builderNotification.addAction(action);

		// Request code 1336 with the "DELETE" action distinguishes this dismissal intent. Flags 0
		// keep any existing PendingIntent unchanged.
		Intent dismissIntent = new Intent(context, FreshInstallPushNotificationIntentService.class);
		dismissIntent.setAction("DELETE");
		PendingIntent dismissPending = PendingIntent.getService(
				context,
				freshInstallNotification,
				dismissIntent,
				0);
		builderNotification.setDeleteIntent(dismissPending);

		Notification note = builderNotification.build();
		// Posting again with id 1336 replaces an earlier fresh-install notification instead of
		// adding a second one.
		manager.notify(freshInstallNotification, note);
	}

	@Override
	public void clearFreshInstallNotification() {
		manager.cancel(freshInstallNotification);
	}

	@Override
	public void createLogoutNotification() {
		String text = context.getResources().getString(R.string.logout_notification_body);

		miscellanousNotificationsList.add(new MiscelanousNotifications(
				TextUtils.isEmpty(text) ? context.getResources().getString(R.string.receive_notification) : text,
				""
		));

		NotificationCompat.Builder builderNotification = new NotificationCompat.Builder(context);
		builderNotification.setAutoCancel(true);
		builderNotification.setSmallIcon(R.drawable.notification_n);
		builderNotification.setChannelId("messages_channel_id");
		builderNotification.setContentText(text);
		builderNotification.setContentTitle(context.getResources().getString(R.string.title_logout_notification));
		builderNotification.setLights(ContextCompat.getColor(context,R.color.notification_accent_color), 1500, 1500);
		builderNotification.setColor(ContextCompat.getColor(context, R.color.notification_accent_color));
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && storageWrapper.isHeadsUpEnabled()){
			builderNotification.setPriority(Notification.PRIORITY_DEFAULT);
			builderNotification.setCategory(NotificationCompat.CATEGORY_MESSAGE);
			builderNotification.setVisibility(Notification.VISIBILITY_PUBLIC);
		}
		builderNotification.setTicker(text);

		playSoundAndVibrate();

		logoutNotification = 1340;

		Intent dismissIntent = new Intent(context, LogoutPushNotificationService.class);
		dismissIntent.setAction("DELETE");
		// The delete and content PendingIntents both go to LogoutPushNotificationService with
		// request code 1340. Only their actions ("DELETE" and "CONTENT_INTENT") keep them apart,
		// so giving both the same action would merge them into one PendingIntent.
		PendingIntent dismissPending = PendingIntent.getService(
				context,
				logoutNotification,
				dismissIntent,
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
		builderNotification.setDeleteIntent(dismissPending);


		Intent contentIntent = new Intent(context, LogoutPushNotificationService.class);
		contentIntent.setAction("CONTENT_INTENT");
		PendingIntent contentPendingInt = PendingIntent.getService(
				context,
				logoutNotification,
				contentIntent,
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
		builderNotification.setContentIntent(contentPendingInt);

		// Get Login
		TaskStackBuilder stackBuilderLogin = TaskStackBuilder.create(context);
		Intent loginIntent = new Intent(context, LoginActivity.class);
		loginIntent.putExtra("com.gogii.gartabex.IS_FROM_PUSH", true);
		loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		stackBuilderLogin.addNextIntent(loginIntent);

		PendingIntent loginPending = stackBuilderLogin.getPendingIntent(logoutNotification,
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Action action = new NotificationCompat.Action(R.drawable.ic_account_box,
				context.getString(R.string.login),loginPending);
		builderNotification.addAction(action);

		Notification note = builderNotification.build();
		// Id 1340 means a repeated logout notification replaces the previous one.
		manager.notify(logoutNotification, note);
	}

	@Override
	public void clearLogoutNotification() {
		manager.cancel(logoutNotification);
	}

	/**
	 * The avatar source is picked in order: contact, then persona, then author. Every game
	 * notification uses id 9331. conversation must be non-null because its id is read in every
	 * branch.
	 */
	public void loadAvatarForGameNotification(
			Contact contact, Persona persona, ContactMethod author,
			GameMessage gameMessage, NotificationCompat.Builder builderNotification,
			Conversation conversation, GameMessage message) {
		if (contact != null) {
			Logger.debug(TAG, "createGameMessageNotification -> contact != null");
			loadContactAvatarForMessageNotification(
					contact,
					builderNotification,
					9331,
					conversation.getId(),
					conversation,
					gameMessage);
		} else if (persona != null) {
			Logger.debug(TAG, "createGameMessageNotification -> persona != null");
			loadPersonaAvatarForMessageNotification(
					persona,
					builderNotification,
					9331,
					conversation.getId(),
					conversation,
					gameMessage);
		} else if (author != null) {
			Logger.debug(TAG, "createGameMessageNotification -> getAuthor() != null");
			loadContactMethodAvatarForMessageNotification(
					gameMessage.getAuthor(),
					builderNotification,
					9331,
					conversation.getId(),
					conversation,
					gameMessage);
		} else {
			Logger.debug(TAG, "createGameMessageNotification -> oh noes, contact == null && persona == null && getAuthor() == null");
		}
	}

	@Override
	public void createMissedCallNotification(String callStatus,
			final ContactMethod contactMethod,
			Conversation conversation,int numMissedCall,String entireNumber) {
		final String tickerText;
		final String contentText;
		final String contentTitle;
		Logger.debug(TAG, "createMissedCallNotification() ");

		// Returns before any sound or vibration when notifications are disabled. numMissedCalls is
		// not incremented in that case.
		if (!storageWrapper.enableNotifications()) {
			return;
		}
		
		 playSoundAndVibrate();
		contentTitle = context.getResources().getString(
				R.string.notification_missed_call);
		// contactMethod must be non-null here, since its display string is read before any null
		// check. Restricted numbers show the restricted_caller string instead of the number.
		contentText = context.getResources().getString(
				R.string.notification_missed_call_body,
				RegexUtils.isRestrictedPhoneNumber(contactMethod.getDisplayString()) ?
						context.getResources().getString(
								R.string.restricted_caller) : contactMethod.getDisplayString());

		tickerText = contentText;

		NotificationCompat.Builder builderNotification = new NotificationCompat.Builder(context);

		builderNotification.setAutoCancel(true);
		builderNotification.setSmallIcon(R.drawable.notification_n);
		builderNotification.setChannelId("calling_channel_id");

		Logger.debug(TAG, "createMissedCallNotification contactMethod.getDisplayString() "
				+ contactMethod.getDisplayString());
		builderNotification.setContentTitle(contentTitle);
		builderNotification.setContentText(contentText);
		builderNotification.setLights(ContextCompat.getColor(context,R.color.notification_accent_color), 1500, 1500);
		builderNotification.setColor(ContextCompat.getColor(context, R.color.notification_accent_color));
		
		// numMissedCalls is static and counts calls, not callers. Three calls from one number give
		// a count of 3 but only one inbox line, because notifMissedCalls holds one entry per
		// conversation.
		builderNotification.setNumber(++numMissedCalls);
		
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && storageWrapper.isHeadsUpEnabled()){
			builderNotification.setPriority(Notification.PRIORITY_DEFAULT);
			builderNotification.setCategory(NotificationCompat.CATEGORY_MESSAGE);
			builderNotification.setVisibility(Notification.VISIBILITY_PUBLIC);
		}
		builderNotification.setTicker(tickerText);

		// create auto notification and add it
		autoNotification.add(contentText);

		Intent intent = new Intent(context, WearableService.class);

		String conversationName = "";
		if(conversation != null){
			if(conversation.getType() == 1) {
				conversationName = TextUtil.getConversationTitle(
						conversation,
						RegexUtils.isRestrictedPhoneNumber(contactMethod.getDisplayString()) ?
								context.getResources().getString(
										R.string.restricted_caller) : contactMethod.getDisplayString());
			}
			else if(conversation.getType() == 2){
				conversationName = contactMethod.getDisplayString();
			}
		}

		// Request code 0 with FLAG_UPDATE_CURRENT means every missed call shares this one
		// WearableService PendingIntent. The car reply action and the read action both use it.
		PendingIntent pIntent = PendingIntent.getService(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		unreadConvBuilder = new NotificationCompat.CarExtender.UnreadConversation.Builder(
				conversationName);
		unreadConvBuilder.setReplyAction(pIntent, remoteInput)
				.setReadPendingIntent(pIntent)
				.setLatestTimestamp(System.currentTimeMillis());
		unreadConvBuilder.addMessage(contentText);
		// carExtender and unreadConvBuilder are fields, not locals. The color and unread
		// conversation set here stay on the shared extender for later notifications that extend
		// it.
		carExtender.setColor(context.getResources().getColor(R.color.next_plus_color));
		builderNotification.setAutoCancel(true);
		builderNotification.extend(carExtender
				.setUnreadConversation(unreadConvBuilder.build()));

		if (notifMissedCalls != null) {
			String conversationIdAux;
			// With no conversation, an id is generated from a one-element list holding only this
			// caller. Repeated calls from the same number then share a single map entry.
			if (conversation == null) {
				List<ContactMethod> Contacts = new ArrayList<ContactMethod>();
				Contacts.add(contactMethod);
				conversationIdAux = ConversationImpl.sortAndGenerateConversationId(Contacts);
			} else {
				conversationIdAux = conversation.getId();
			}

			if (notifMissedCalls.containsKey(conversationIdAux)) {
				notifMissedCalls.remove(conversationIdAux);
			}
			// Only the latest text is kept for each conversation. Hashtable iteration order is
			// unspecified, so the inbox lines below are not sorted by time.
			notifMissedCalls.put(conversationIdAux, contentText);

			Iterator<Map.Entry<String, String>> itr = notifMissedCalls.entrySet()
					.iterator();
			NotificationCompat.InboxStyle inBoxStyle = new NotificationCompat.InboxStyle();
			NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();

			if (numMissedCalls == 1) {
				inBoxStyle
						.setBigContentTitle(context.getResources().getString(
								R.string.missed_call_text));
			} else {
				inBoxStyle.setBigContentTitle(String.format(
						context.getResources().getString(
								R.string.multiple_missed_calls),
						numMissedCalls));
				inBoxStyle.setSummaryText(context.getResources().getString(
						R.string.app_name));
			}

			// The style depends on the call count. A count of 1 gets the singular title, 2 to 5
			// get the inbox with one line per conversation, and 6 or more get a single big-text
			// summary. For example, a count of 7 shows the info_missed_calls text with 7 in it.
			// The summary is also used for a count of 0 or less.
			if (numMissedCalls >= 6 || numMissedCalls <= 0) {
				bigStyle.bigText(String.format(
						context.getResources()
								.getString(R.string.info_missed_calls),
						numMissedCalls));
				builderNotification.setStyle(bigStyle);
			} else {
				while (itr.hasNext()) {
					Map.Entry<String,String> pairs = itr.next();

					if (pairs.getKey() != null) {
						inBoxStyle.addLine(pairs.getValue());
						builderNotification.setStyle(inBoxStyle);
					}
				}
			}
		}

		PendingIntent resultPendingIntent;
		Intent mIntent;
		if (notifMissedCalls != null) {
			// More than one conversation with missed calls sends the user to HomeActivity
			// (NAVIGATE 2). A single conversation instead gets a recall action plus a message
			// action.
			if (notifMissedCalls.size() > 1) {
				mIntent = new Intent(context, HomeActivity.class);
				mIntent.putExtra("com.android.gartabex.NAVIGATE", 2);
				mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			} else {
				mIntent = new Intent(context, DialerActivity.class);
				mIntent.putExtra("com.gartabex.android.fragment.INTENT_ADDRESS_TO_CALL", entireNumber);
				mIntent.putExtra("com.gartabex.android.fragment.INTENT_DISPLAY_STRING", contactMethod.getDisplayString());
				// Request code 3000 with FLAG_ONE_SHOT lets the recall action fire once. Its
				// extras carry the full number and the display string.
				PendingIntent mainPendingIntent = PendingIntent.getActivity(context, 3000, mIntent,
						PendingIntent.FLAG_ONE_SHOT);

                NotificationCompat.Action recallAction = new NotificationCompat.Action(R.drawable.tab_calls_white_selected,
						context.getString(R.string.call_notification), mainPendingIntent);
				builderNotification.addAction(recallAction);

				if (conversation != null) {
					TaskStackBuilder stackBuilder = TaskStackBuilder
							.create(context);
					// The parent stack from HomeActivity gives the conversation screen a back
					// stack when opened from the notification.
					stackBuilder.addParentStack(HomeActivity.class);
					mIntent = new Intent(context,ConversationActivity.class);
					mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mIntent.putExtra("com.gartabex.android.activity.BUNDLE_CONVERSATION_ID", conversation.getId());
					Logger.debug(TAG, "Builder for conversation: " + conversation.getId());
					stackBuilder.addNextIntent(mIntent);
					// A random request code gives each message action its own PendingIntent, so
					// FLAG_UPDATE_CURRENT cannot overwrite the extras of one still attached to an
					// earlier notification.
					resultPendingIntent = stackBuilder.getPendingIntent(this.random.nextInt(),
							PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
					
					NotificationCompat.Action action = new NotificationCompat.Action(R.drawable.notification_reply,
							context.getString(R.string.notification_message),resultPendingIntent);
					builderNotification.addAction(action);
				} else {
					TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
					stackBuilder.addParentStack(ComposeActivity.class);
					mIntent = new Intent(context,ComposeActivity.class);
					mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mIntent.putExtra("com.android.gartabex.REAL_CONTACT_METHOD", contactMethod);
					stackBuilder.addNextIntent(mIntent);
					resultPendingIntent = stackBuilder.getPendingIntent(random.nextInt(),
							PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
					
					NotificationCompat.Action action = new NotificationCompat.Action(R.drawable.notification_reply,
							context.getString(R.string.notification_message),resultPendingIntent);
					builderNotification.addAction(action);
				}
			}
		}

		// Every missed call passes id 1338 and tag "1338" to the avatar loader. The avatar comes
		// from the first source present: contact, then persona, then the contact method itself.
		if (contactMethod.getContact() != null) {
			Logger.debug(TAG, "createMissedCallNotification -> contact != null");
			loadContactAvatarForCallingNotification(
					contactMethod.getContact(), builderNotification,
					1338,"1338");
		} else if (contactMethod.getPersona() != null) {
			Logger.debug(TAG, "createMissedCallNotification -> persona != null");
			loadPersonaAvatarForCallingNotification(contactMethod.getPersona(),
					builderNotification, 1338,"1338");
		} else if (contactMethod != null) {
			Logger.debug(TAG,
					"createMissedCallNotification -> getAuthor() != null");
			loadContactMethodAvatarForCallingNotification(contactMethod,
					builderNotification, 1338,"1338");
		} else {
			Logger.debug(
					TAG,
					"createMissedCallNotification -> oh noes, contact == null && persona == null && getAuthor() == null");
		}

	}

	@Override
	public void onShowNotification(Conversation conversation, Message message) {
		Logger.debug(TAG,
				"onShowNotification ->  messageStatus - " + message.getMessageStatus());
		// A status of 4 or higher counts as received. Multimedia messages whose MIME type is not
		// image, audio or video produce no notification.
		if (message.getMessageStatus() >= 4) {
			if (message instanceof MultiMediaMessage) {
				MultiMediaMessage mms = (MultiMediaMessage) message;
				if (mms.getMimeType().startsWith("image")) {
					createImageMessageNotification(conversation, message);
				} else if (mms.getMimeType().startsWith("audio")) {
					createAudioMessageNotification(conversation, message);
				} else if (mms.getMimeType().startsWith("video")) {
					createVideoMessageNotification(conversation, message);
				} 
			} else {
				createTextMessageNotification(conversation, message);
			}
		} else {
			Logger.debug(TAG, "onMessage messageStatus - does not pass as Received "
					+ message.getMessageStatus());
		}
	}

	public void loadAvatarForGroupMessageNotificationWithPersona(
			Persona persona, NotificationCompat.Builder builderNotification,
			int notificationId, String conversationId,
			Conversation conversation, Message message) {
		Logger.debug(TAG, "NotificationHelper -> loadAvatarForGroupMessageNotificationWithPersona()");

		// The generated avatar is set first, so the builder already has an icon when no group URL
		// exists or the load below never completes.
		setDefaultAvatarForGroupMessage(builderNotification, conversationId,
				conversation);

		if (conversation == null
				|| TextUtils.isEmpty(conversation
						.getGroupConversationAvatarUrl())) {
			Logger.debug(
					"NotificationHelper -> loadAvatarForGroupMessageNotificationWithPersona()",
					"No avatars for this group");

			if (persona != null) {

				showNotification(persona, builderNotification, notificationId,
						conversationId, conversation, message);

			} else {
				showNotification(null, builderNotification, notificationId,
						conversationId, conversation, message);
			}

		} else {
			Logger.debug(
					TAG,
					"loadAvatarForGroupMessageNotificationWithPersona, conversation.getGroupConversationAvatarUrl(): "
							+ conversation.getGroupConversationAvatarUrl());
			// Loading is asynchronous. The holder carries everything needed to finish the
			// notification once the bitmap arrives, with type 0.
			imageLoaderService.getAvatarBitmap(
					conversation.getGroupConversationAvatarUrl(),
					new NotificationTextContentHolder(builderNotification,
							notificationId, conversationId, 0, persona,
							conversation, message));
		}
	}

	public void loadAvatarForGroupMessageNotificationWithContactMethod(
			ContactMethod contactMethod,
			NotificationCompat.Builder builderNotification, int notificationId,
			String conversationId, Conversation conversation, Message message) {
		Logger.debug(TAG,"NotificationHelper -> loadAvatarForGroupMessageNotificationWithContactMethod()");
		// Only when exactly one of contact and persona is set does this go to the persona loader.
		// A Contact is passed where a Persona is expected. With both or neither set, the
		// notification is shown without the default group avatar.
		if (contactMethod.getContact() == null
				&& contactMethod.getPersona() != null) {
			loadAvatarForGroupMessageNotificationWithPersona(
					contactMethod.getPersona(), builderNotification,
					notificationId, conversationId, conversation,
					message);
		} else if (contactMethod.getPersona() == null
				&& contactMethod.getContact() != null) {
			loadAvatarForGroupMessageNotificationWithPersona(
					contactMethod.getContact(), builderNotification,
					notificationId, conversationId, conversation,
					message);
		} else {
			showNotification(null, builderNotification, notificationId,
					conversationId, conversation, message);
		}
	}

	// Set default Group Avatar
	private void setDefaultAvatarForGroupMessage(
			NotificationCompat.Builder builderNotification, String conversationId,
			Conversation conversation) {
		Logger.debug(TAG,
				"NotificationHelper -> setDefaultAvatarForGroupMessage()");

		CharacterDrawable drawable;

		// The avatar letter is the member count when the conversation has contact methods.
		// Otherwise it is the topic's first character, or '?' when there is no topic. For example,
		// three members draw "3".
		if (conversation == null
				|| conversation.getContactMethods() == null
				|| conversation.getContactMethods().size() <= 0) {

			// '?' is the fallback when there are no contact methods and no usable topic.
			char aux = '?';
			if (conversation != null
					&& !TextUtils.isEmpty(conversation.getTopic())) {
				aux = conversation.getTopic().charAt(0);
			}

			drawable = new CharacterDrawable(context,
					String.valueOf(aux), UIUtils.getRandomColor(context,
							conversationId), true);
		} else {
			drawable = new CharacterDrawable(context, String.valueOf(conversation
					.getContactMethods().size()), UIUtils.getRandomColor(context,
					conversationId), true);
		}

		// The bitmap is a square with this side length.
		int toDp = UIUtils.convertPxToDp(context, 64);

		Bitmap mutableBitmap = Bitmap.createBitmap(toDp, toDp, Bitmap.Config.ARGB_8888);
		Canvas myCanvas = new Canvas(mutableBitmap);

		drawable.setBounds(0, 0, mutableBitmap.getWidth(), mutableBitmap.getHeight());
		drawable.draw(myCanvas);

		// One bitmap becomes the large icon, the wearable background and the car icon.
		builderNotification.setLargeIcon(mutableBitmap);
		wearableExtender.setBackground(mutableBitmap);
		carExtender.setLargeIcon(mutableBitmap);
	}
}
