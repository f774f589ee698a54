/*
 * Turns server conversation records and NPCONVO push payloads into the app's message objects.
 * getMessage checks a record's type string and body in a fixed order: game, then NPCONVO, then
 * USER and GROUP_MMS records with or without media. It builds a GameMessage, NpConvoMessage,
 * MultiMediaMessageImpl or MessageImpl, or returns null when no branch fits. Game and NPCONVO
 * bodies are JSON read with Gson, and each validate method runs before the matching parse method,
 * because the parsers cast and read without catching. Every message built from a record then takes
 * its status from findMessageStatus, which matches the logged-in persona's JID against the
 * record's message parties.
 */
package com.gartabex.messaging.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.gartabex.contacts.ContactsService;
import com.gartabex.data.ContactMethod;
import com.gartabex.data.Conversation;
import com.gartabex.data.GameMessage;
import com.gartabex.data.Message;
import com.gartabex.data.NpConvoMessage;
import com.gartabex.data.Persona;
import com.gartabex.data.impl.GameMessageImpl;
import com.gartabex.data.impl.MessageContentImpl;
import com.gartabex.data.impl.MessageImpl;
import com.gartabex.data.impl.MultiMediaMessageImpl;
import com.gartabex.data.impl.NpConvoMessageImpl;
import com.gartabex.data.impl.PendingMultiMediaMessage;
import com.gartabex.messaging.GameService;
import com.gartabex.multimedia.ImageLoaderService;
import com.gartabex.network.responses.ConversationsResponse;
import com.gartabex.user.UserService;
import com.gartabex.util.JidUtil;
import com.gartabex.util.Logger;

public class GartabexMessageFactory {
    private final static String TAG = "GartabexMessageFactory";

    /** builds message from server */
    public static MessageImpl getMessage(UserService userService, ContactsService contactsService, ConversationsResponse.Message message, Conversation conversation) {
        // The type test and the body test must both pass. A "GAME_" record whose body fails
        // validation drops through the later checks: its type starts with neither NPCONVO, USER
        // nor GROUP_MMS, so it ends at the final return null.
        if (isGameMessage(message) && validateGameMessage(message.getBody())) {
            final GameMessage gameMessage = parseGameJsonBody(contactsService, message, message.getBody(), conversation);
            // parseGameJsonBody leaves the message null when the action is not INVITE, ACCEPT or
            // NUDGE. Because the else-if branches are then skipped, control reaches the final
            // return null.
            if (gameMessage != null) {
                // The server's created time is used as is here. The USER and GROUP_MMS branches
                // without media clamp it to the current time instead.
                gameMessage.setMessageStatus(findMessageStatus(userService, message));
                ((MessageImpl)gameMessage).setTimestamp(message.getCreated());
                return (MessageImpl)gameMessage;
            }
        } else if (isNpConvoMessage(message) && validateNpConvoMessage(message.getBody())) {
            Logger.debug(TAG, "NP CONVO PARSER");

            // The default is the local clock. It is replaced by the created time of the logged-in
            // user's own message party when one is found.
            long timestamp = System.currentTimeMillis();

            // This branch needs a logged-in user, because getLoggedInUser() is dereferenced with
            // no isLoggedIn check.
            Persona loggedInPersona = userService.getLoggedInUser().getCurrentPersona();

            // The parties array must be non-null, since findUserFromMessageParties loops over it
            // directly.
            ConversationsResponse.MessageParty party = findUserFromMessageParties(loggedInPersona, message.getMessageParties());
            if (party != null) {
                timestamp = party.getCreated();
            }

            // contactsService must be non-null here, because the parser calls it to resolve the
            // author. The USER branches below tolerate a null service.
            NpConvoMessage npConvoMessage = parseNpConvoJsonBody(contactsService, message, message.getBody(), conversation, timestamp);
            npConvoMessage.setMessageStatus(findMessageStatus(userService, message));

            return (MessageImpl)npConvoMessage;
        } else {
            // A USER record takes the media path only with a non-empty media URL, no game flag and
            // a ContactsService for the author lookup. Without a contacts service, a USER record
            // with media falls to the plain-text branch below with a null author.
            if (GartabexMessageFactory.isUserMessage(message) && message.getMediaURL() != null && message.getMediaURL().length() > 0 && !message.isGameMessage() && contactsService != null) {
                ContactMethod author = contactsService.getContactMethodByJid(message.getFromJid());
                // The constructor already receives id, conversation id and author. The setters
                // below repeat them, but the conversation id is overwritten with
                // conversation.getId() rather than the record's own conversation id.
                MultiMediaMessageImpl newMessage = new MultiMediaMessageImpl(message.getMsgId(), message.getConversationId(),
                        author, message.getBody(), false, message.getMediaURL(), message.getMediaSmsURL(), message.getMediaMimeType(),
                        message.getMediaAssetType(), message.getMediaKey());
                // Passing false flags the message as not local; the push overload of
                // parseNpConvoJsonBody passes true instead.
                newMessage.markAsLocal(false);
                newMessage.setMessageId(message.getMsgId());
                newMessage.setConversationId(conversation.getId());
                newMessage.setAuthor(author);
                newMessage.setTimestamp(message.getCreated());

                // The body text goes into the content with null as the second argument.
                newMessage.setContent(new MessageContentImpl(message.getBody(), null));

                newMessage.setMessageStatus(findMessageStatus(userService, message));

                return newMessage;
            } else {
                // A USER record reaches this plain branch when it has no media URL, when it has
                // the game flag, or when contactsService is null.
                if (GartabexMessageFactory.isUserMessage(message)) {
                    ContactMethod author = null;
                    if (contactsService != null) {
                        author = contactsService.getContactMethodByJid(message.getFromJid());
                    }

                    MessageImpl result = new MessageImpl();
                    result.markAsLocal(false);
                    result.setMessageId(message.getMsgId());
                    result.setConversationId(conversation.getId());
                    result.setAuthor(author);
                    // A created time ahead of the device clock is clamped to now. For example,
                    // created 5000 with now 4000 gives 4000, while created 3000 with now 4000
                    // keeps 3000.
                    long msgTimeStamp = (message.getCreated() <= System.currentTimeMillis()) ? message.getCreated() : System.currentTimeMillis();
                    result.setTimestamp(msgTimeStamp);

                    result.setContent(new MessageContentImpl(message.getBody(), null));

                    result.setMessageStatus(findMessageStatus(userService, message));

                    return result;
                }
                else{
                    // This is the same media test as for USER records, applied to GROUP_MMS
                    // records. It is reached only when the type does not start with "USER".
                    if (GartabexMessageFactory.isGroupMMSMessage(message) && message.getMediaURL() != null && message.getMediaURL().length() > 0 && !message.isGameMessage() && contactsService != null) {
                        ContactMethod author = contactsService.getContactMethodByJid(message.getFromJid());
                        MultiMediaMessageImpl newMessage = new MultiMediaMessageImpl(message.getMsgId(), message.getConversationId(),
                                author, message.getBody(), false, message.getMediaURL(), message.getMediaSmsURL(), message.getMediaMimeType(),
                                message.getMediaAssetType(), message.getMediaKey());
                        newMessage.markAsLocal(false);
                        newMessage.setMessageId(message.getMsgId());
                        newMessage.setConversationId(conversation.getId());
                        newMessage.setAuthor(author);
                        newMessage.setTimestamp(message.getCreated());

                        newMessage.setContent(new MessageContentImpl(message.getBody(), null));

                        newMessage.setMessageStatus(findMessageStatus(userService, message));

                        return newMessage;
                    } else {
                        // A GROUP_MMS record without usable media, or without a contacts service,
                        // becomes a plain MessageImpl with a clamped timestamp.
                        if (GartabexMessageFactory.isGroupMMSMessage(message)) {
                            ContactMethod author = null;
                            if (contactsService != null) {
                                author = contactsService.getContactMethodByJid(message.getFromJid());
                            }

                            MessageImpl result = new MessageImpl();
                            result.markAsLocal(false);
                            result.setMessageId(message.getMsgId());
                            result.setConversationId(conversation.getId());
                            result.setAuthor(author);
                            long msgTimeStamp = (message.getCreated() <= System.currentTimeMillis()) ? message.getCreated() : System.currentTimeMillis();
                            result.setTimestamp(msgTimeStamp);

                            result.setContent(new MessageContentImpl(message.getBody(), null));

                            result.setMessageStatus(findMessageStatus(userService, message));

                            return result;
                        }
                    }
                }
            }
        }
        // Reached for any type outside the four prefixes, for a game record that fails validation
        // or parsing, and for a "GAME_" type whose second section is not recognised.
        return null;
    }

    public static boolean isUserMessage(ConversationsResponse.Message message){
        // This is a prefix test, so any type beginning "USER" matches. A null type returns false
        // and is never dereferenced.
        if(message.getMessageType() != null && message.getMessageType().startsWith("USER")) {
            return true;
        }
        return false;
    }

    public static boolean isGroupMMSMessage(ConversationsResponse.Message message){
        // A prefix test on "GROUP_MMS"; a null type gives false.
        if(message.getMessageType() != null && message.getMessageType().startsWith("GROUP_MMS")) {
            return true;
        }
        return false;
    }

    /** format is "GAME_"+"Game.toString()"*/
    private static boolean isGameMessage(ConversationsResponse.Message message) {
        if (message.getMessageType() != null && message.getMessageType().startsWith("GAME_")) {
            // The type must split on "_" into exactly two sections. "GAME_X" yields two and is
            // kept if Game.fromString knows "X"; a game name containing another underscore yields
            // three sections and is rejected.
            String[] sections = message.getMessageType().split("_");
            if (sections.length == 2) {
                GameService.Game game = GameService.Game.fromString(sections[1]);
                // No match found?
                return game != null;
            }
        }
        return false;
    }

    /** checks npconvo format */
    public static boolean isNpConvoMessage(ConversationsResponse.Message message) {
        // The whole record is logged through its toString on every call, before the type is
        // checked.
        Logger.debug(TAG, "isNpConvoMessage " + message);
        // Prefix test on "NPCONVO"; a null type gives false.
        if (message.getMessageType() != null && message.getMessageType().startsWith("NPCONVO")) {
            return true;
        }
        return false;
    }

    /** checks game json is in the right format */
    private static boolean validateGameMessage(final String jsonBody) {
        Logger.debug(TAG, "validateGameMessage");

        JsonParser jsonParser = new JsonParser();
        JsonObject jsonObject;
        try {
            // A body that is valid JSON but not an object makes the cast throw. The broad catch
            // logs this and reports the body invalid, just as it does for malformed JSON.
            jsonObject = (JsonObject) jsonParser.parse(jsonBody);
        } catch (Exception e) {
            Logger.error(TAG, e);
            return false;
        }
        Logger.debug(TAG, "jsonObject.has(\"gameID\") " + jsonObject.has("gameID"));
        Logger.debug(TAG, "jsonObject.has(\"sessionID\") " + jsonObject.has("sessionID"));
        Logger.debug(TAG, "jsonObject.has(\"action\") " + jsonObject.has("action"));
        Logger.debug(TAG, "jsonObject.has(\"imageURL\") " + jsonObject.has("imageURL"));
        Logger.debug(TAG, "jsonObject.has(\"encryptionKey\") " + jsonObject.has("encryptionKey"));

        // All five keys are required, but only their presence is checked. A key set to JSON null
        // still passes, and getAsString later turns it into null.
        return (jsonObject.has("gameID") && jsonObject.has("sessionID") && jsonObject.has("action") && jsonObject.has("imageURL") && jsonObject.has("encryptionKey"));
    }

    /** checks npconvo json is in the right format */
    private static boolean validateNpConvoMessage(final String jsonBody) {
        Logger.debug(TAG, "validateNpConvoMessage");

        JsonParser jsonParser = new JsonParser();
        JsonObject jsonObject = null;
        try {
            // Unlike validateGameMessage, a failure here only logs. jsonObject stays null, and the
            // check below returns false.
            jsonObject = (JsonObject) jsonParser.parse(jsonBody);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }

        if (jsonObject != null) {
            Logger.debug(TAG, "jsonObject.has(\"senderId\") " + jsonObject.has("senderId"));
            Logger.debug(TAG, "jsonObject.has(\"recipientId\") " + jsonObject.has("recipientId"));
            Logger.debug(TAG, "sonObject.has(\"campaignId\") " + jsonObject.has("campaignId"));
            Logger.debug(TAG, "jsonObject.has(\"actionUri\") " + jsonObject.has("actionUri"));
            Logger.debug(TAG, "jsonObject.has(\"textMessage\") " + jsonObject.has("textMessage"));
            Logger.debug(TAG, "jsonObject.has(\"imageUrl\") " + jsonObject.has("imageUrl"));

            // senderId, recipientId, campaignId and at least one of textMessage or imageUrl are
            // required; actionUri is logged but optional. A body with a text message and no image
            // therefore passes.
            return (jsonObject.has("senderId") && jsonObject.has("recipientId") && jsonObject.has("campaignId") && (jsonObject.has("textMessage") || jsonObject.has("imageUrl")));
        }
        return false;
    }

    /** parse game json body and create GameMessage */
    public static GameMessage parseGameJsonBody(ContactsService contactsService, ConversationsResponse.Message message, final String jsonBody, Conversation conversation) {
        JsonParser jsonParser = new JsonParser();
        // The cast and parse are unguarded, so callers must run validateGameMessage first.
        // getMessage does so before calling.
        JsonObject jsonObject = (JsonObject) jsonParser.parse(jsonBody);
        String gameIdString = getAsString(jsonObject, "gameID");
        String sessionIdString = getAsString(jsonObject, "sessionID");
        String actionString = getAsString(jsonObject, "action");
        String imageUrl = getAsString(jsonObject, "imageURL");
        String encryptionKey = getAsString(jsonObject, "encryptionKey");

        // The action comes from the body's "action" value, not from the record's type string.
        GameMessage.Action gameAction = GameMessage.Action.fromString(actionString);

        GameMessage gameMessage = null;

        Logger.debug(TAG, "parseGameJsonBody");

        // Only these three actions build a message; any other leaves gameMessage null for the
        // caller to handle.
        switch (gameAction) {
            case INVITE: {
                final String mediaAssetType = ImageLoaderService.MultiMediaAssetType.Game.toString();

                PendingMultiMediaMessage pending = new PendingMultiMediaMessage(imageUrl, ImageLoaderService.MultiMediaAssetType.Game, "image/jpeg");

                gameMessage = createGameMessage(contactsService, message.getMsgId(), conversation.getId(), message.getFromJid(), "", actionString, gameIdString, sessionIdString, pending, encryptionKey);

                gameMessage = new GameMessageImpl(gameAction, message.getMsgId(), message.getConversationId(), contactsService.getContactMethodByJid(message.getFromJid()), "", false, gameIdString, sessionIdString, imageUrl, encryptionKey, mediaAssetType, "image/jpg");
                break;
            }
            case ACCEPT: {

                // These receiver keys are not required by validateGameMessage, so either may be
                // null here and is passed on as null.
                String receiverImageUrl = getAsString(jsonObject, "receiverImageURL");
                String receiverEncryptionKey = getAsString(jsonObject, "receiverEncryptionKey");

                PendingMultiMediaMessage pending = new PendingMultiMediaMessage(imageUrl, ImageLoaderService.MultiMediaAssetType.Game, "image/jpeg");
                PendingMultiMediaMessage receiverPending = new PendingMultiMediaMessage(receiverImageUrl, ImageLoaderService.MultiMediaAssetType.Game, "image/jpeg");

                // The twelve-argument overload builds a sender-side message and wraps it in a
                // receiver-side message carrying the second image and key.
                gameMessage = createGameMessage(contactsService, message.getMsgId(), conversation.getId(), message.getFromJid(), "", actionString, gameIdString, sessionIdString, pending, encryptionKey, receiverPending, receiverEncryptionKey);

                break;
            }
            case NUDGE: {
                // NUDGE takes the same ten-argument path as INVITE, with a single image and key.
                PendingMultiMediaMessage pending = new PendingMultiMediaMessage(imageUrl, ImageLoaderService.MultiMediaAssetType.Game, "image/jpeg");
                gameMessage = createGameMessage(contactsService, message.getMsgId(), conversation.getId(), message.getFromJid(), "", actionString, gameIdString, sessionIdString, pending, encryptionKey);
                break;
            }
        }

        return gameMessage;
    }

    /** parse npconvo json body and create NpConvoMessage */
    private static NpConvoMessage parseNpConvoJsonBody(ContactsService contactsService, ConversationsResponse.Message message, final String jsonBody, Conversation conversation, long messageTimeStamp) {
        JsonParser jsonParser = new JsonParser();
        // This reads message.getBody(), the same string getMessage passes as jsonBody, and casts
        // it without guarding. A body already accepted by validateNpConvoMessage is needed.
        JsonObject jsonObject = (JsonObject) jsonParser.parse(message.getBody());
        String senderId = getAsString(jsonObject, "senderId");
        String recipientId = getAsString(jsonObject, "recipientId");
        String campaignId = getAsString(jsonObject, "campaignId");
        String actionUri = getAsString(jsonObject, "actionUri");
        String textMessage = getAsString(jsonObject, "textMessage");
        String imageUrl = getAsString(jsonObject, "imageUrl");

        String pushMessage = null;
        // pushMessage is filled only when "pushMessage" is a JSON object. Its "google" string is
        // read from inside that object; any other shape leaves it null.
        if (jsonObject.has("pushMessage") && jsonObject.get("pushMessage").isJsonObject()) {
            JsonObject pushMessageObject = jsonObject.getAsJsonObject("pushMessage");
            pushMessage = getAsString(pushMessageObject, "google");
        }

        // The optional display fields below may each be null, since validation never requires
        // them.
        String inboxMessage = getAsString(jsonObject, "inboxMessage");

        String footerImageUrl = getAsString(jsonObject, "footerImageUrl");

        String iconImageUrl = getAsString(jsonObject, "iconImageUrl");

        NpConvoMessage npConvoMessage = null;

        // The author comes from the record's sender JID, so contactsService must be non-null.
        ContactMethod authorContact = contactsService.getContactMethodByJid(message.getFromJid());

        // The boolean passed here is false, while the push overload passes true. The timestamp is
        // whatever getMessage chose: the user's party time or the local clock.
        npConvoMessage = new NpConvoMessageImpl(message.getMsgId(), conversation.getId(),
                authorContact, textMessage, false, senderId, recipientId, campaignId,
                actionUri, imageUrl, messageTimeStamp, pushMessage, inboxMessage, footerImageUrl, iconImageUrl);

        Logger.debug(TAG, "parseNpConvoJsonBody " + npConvoMessage.toString());

        return npConvoMessage;
    }

    /**
     * This variant serves push payloads. Those have no ConversationsResponse.Message, so the
     * message id and sender JID arrive as separate strings and the caller's body is parsed
     * directly.
     */
    private static NpConvoMessage parseNpConvoJsonBody(ContactsService contactsService, final String jsonBody, String messageId, String fromJid, Conversation conversation, long messageTimeStamp) {
        JsonParser jsonParser = new JsonParser();
        JsonObject jsonObject = (JsonObject) jsonParser.parse(jsonBody);
        String senderId = getAsString(jsonObject, "senderId");
        String recipientId = getAsString(jsonObject, "recipientId");
        String campaignId = getAsString(jsonObject, "campaignId");
        String actionUri = getAsString(jsonObject, "actionUri");
        String textMessage = getAsString(jsonObject, "textMessage");
        String imageUrl = getAsString(jsonObject, "imageUrl");

        String pushMessage = null;
        if (jsonObject.has("pushMessage") && jsonObject.get("pushMessage").isJsonObject()) {
            JsonObject pushMessageObject = jsonObject.getAsJsonObject("pushMessage");
            pushMessage = getAsString(pushMessageObject, "google");
        }

        String inboxMessage = getAsString(jsonObject, "inboxMessage");

        String footerImageUrl = getAsString(jsonObject, "footerImageUrl");

        String iconImageUrl = getAsString(jsonObject, "iconImageUrl");

        NpConvoMessage npConvoMessage = null;

        ContactMethod authorContact = contactsService.getContactMethodByJid(fromJid);

        // The push variant passes true where the record variant passes false, and its timestamp
        // comes straight from the push caller.
        npConvoMessage = new NpConvoMessageImpl(messageId, conversation.getId(),
                authorContact, textMessage, true, senderId, recipientId, campaignId,
                actionUri, imageUrl, messageTimeStamp, pushMessage, inboxMessage, footerImageUrl, iconImageUrl);

        Logger.debug(TAG, "parseNpConvoJsonBody " + npConvoMessage.toString());

        return npConvoMessage;
    }

    /**
     * Any JSON primitive is returned in string form, so a number 42 becomes "42" and true becomes
     * "true". An absent key, JSON null, object or array returns null rather than throwing.
     */
    private static String getAsString(JsonObject jsonObject, String key) {
        JsonElement jsonElement = jsonObject.get(key);
        if (jsonElement != null && !jsonElement.isJsonNull() && jsonElement.isJsonPrimitive()) {
            return jsonElement.getAsString();
        }
        return null;
    }

    /** create a game message saving all necessary attributes.*/
    private static GameMessage createGameMessage(ContactsService contactsService, String messageId, String conversationId, String authorJid, String body, String action, String gameId, String sessionId, PendingMultiMediaMessage pendingMessage, String encryptionKey) {
        // The author lookup uses the JID from the record, and contactsService must be non-null.
        ContactMethod authorContact = contactsService.getContactMethodByJid(authorJid);
        // The URL, asset type name and MIME type are all taken from the pending media descriptor.
        // The boolean argument is true for messages built here.
        GameMessage gameMessage = new GameMessageImpl(GameMessage.Action.fromString(action), messageId, conversationId, authorContact, body, true, gameId, sessionId, pendingMessage.getUrl(), encryptionKey, pendingMessage.getAssetType().toString(), pendingMessage.getMimeType());
        // A fixed status of STATUS_RECEIVED; getMessage overwrites it with findMessageStatus before returning.
        gameMessage.setMessageStatus(MessageServiceImpl.STATUS_RECEIVED);
        return gameMessage;
    }

    /** create an ACCEPT game message saving all necessary attributes.*/
    private static GameMessage createGameMessage(ContactsService contactsService, String messageId, String conversationId, String authorJid, String body, String action, String gameId, String sessionId, PendingMultiMediaMessage pendingMessage, String encryptionKey, PendingMultiMediaMessage receiverPendingMessage, String receiverEncryptionKey) {
        // The author is resolved once and shared by both the inner sender-side message and the
        // outer receiver-side message.
        ContactMethod authorContact = contactsService.getContactMethodByJid(authorJid);

        // This inner message holds the sender's image and key. It is not returned itself, only
        // passed into the outer constructor below.
        GameMessageImpl gameMessageImpl = new GameMessageImpl(GameMessage.Action.fromString(action), messageId, conversationId, authorContact, body, true, gameId, sessionId, pendingMessage.getUrl(), encryptionKey, pendingMessage.getAssetType().toString(), pendingMessage.getMimeType());

        // The outer message takes the inner one plus the receiver's URL, key, asset type and MIME
        // type, so one ACCEPT carries both sides' media.
        GameMessage gameMessage = new GameMessageImpl(GameMessage.Action.fromString(action), messageId, conversationId, authorContact, body, true, gameMessageImpl, receiverPendingMessage.getUrl(), receiverEncryptionKey, receiverPendingMessage.getAssetType().toString(), receiverPendingMessage.getMimeType());

        // As in the other overload, getMessage replaces this fixed status with findMessageStatus.
        gameMessage.setMessageStatus(MessageServiceImpl.STATUS_RECEIVED);

        return gameMessage;
    }

    /**
     * Returns an int status by finding the first party flagged as sender and comparing the
     * record's from-JID with the logged-in persona's JID. It returns 9 when data or login is
     * missing, when an outgoing record has other than two parties, or when no party is flagged as
     * sender.
     */
    public static int findMessageStatus(UserService userService, ConversationsResponse.Message messageRecord) {
        String fromJid = messageRecord.getFromJid();

        if (fromJid == null || messageRecord.getMessageParties() == null ||
                messageRecord.getMessageParties().length < 1) {
            // With no from-JID or no parties there is nothing to compare, so 9 is returned before
            // the user service is touched.
            return 9;
        }

        // if we do not have a userservice or the user is not logged in still return 9
        if (userService == null || !userService.isLoggedIn()) {
            return 9;
        }

        // find the message party for the current user
        // use this to determine read receipts
        ConversationsResponse.MessageParty userParty = findUserFromMessageParties(userService.getLoggedInUser().getCurrentPersona(), messageRecord.getMessageParties());

        ConversationsResponse.MessageParty sender = null;
        ConversationsResponse.MessageParty recipient = null;

        // The loop returns at the first sender-flagged party, so any later sender entries are
        // never examined.
        for (int i = 0; i < messageRecord.getMessageParties().length; i++) {
            ConversationsResponse.MessageParty party = messageRecord.getMessageParties()[i];

            if (party.isSender()) {
                sender = party;

                // compare jids to find if this message is outgoing or incomming
                String userSendingJid = JidUtil.getJid(userService.getLoggedInUser().getCurrentPersona().getJidContactMethod());
                // A case-insensitive match between the logged-in JID and the from-JID marks the
                // record as outgoing; a null persona JID always takes the incoming path.
                if (userSendingJid != null && userSendingJid.equalsIgnoreCase(fromJid)) {
                    // Delivery status is worked out only for one-to-one records; an outgoing
                    // record with three or more parties gets 9.
                    if (messageRecord.getMessageParties().length == 2) {

                        // if there are two message parties then just
                        // get the other one to determine sent
                        if (i == 0) {
                            recipient = messageRecord.getMessageParties()[1];
                        } else {
                            recipient = messageRecord.getMessageParties()[0];
                        }

                        Logger.debug(TAG, "recipient " + recipient.getJid() + " recipient.isRead() " + recipient.isRead() + " recipient.isDelivered() " + recipient.isDelivered());

                        // if the other party has read the message
                        if (recipient.isRead()) {
                            return MessageServiceImpl.STATUS_READ;
                        }

                        // if the sender is marked as delivered and if the other party is delivered npmessage status is delivered
                        if (sender.isDelivered() && recipient.isDelivered()) {
                            return 1;
                        }

                        // if the sender is marked as delivered then npmessage status is delivered
                        if (sender.isDelivered()) {
                            return 1;
                        }

                        // recipient jid of type JID_TYPE_PSTN gets its own sent status
                        if (JidUtil.getJidType(recipient.getJid()) == JidUtil.JID_TYPE_PSTN) {
                            // The PSTN case is reached only when neither read nor sender-delivered
                            // applies.
                            return 10;
                        }

                        // fall through return sent
                        return 3;
                    }
                    else{
                        return 9;
                    }
                } else {
                    // if this is an incomming message where the msg parties represent
                    // senders and receivers. first search for us and check if we have read
                    // the message and return if were done

                    if (userParty != null) {
                        // Our own party marked read gives 5. Otherwise the code falls to
                        // STATUS_RECEIVED, and it does the same when no party matches the
                        // logged-in JID.
                        if (userParty.isRead()) {
                            return 5;
                        }
                    }

                    // if we have't read the message but we have received it
                    // return that status
                    return MessageServiceImpl.STATUS_RECEIVED;
                }
            }
        }

        // Reached when no party has isSender() set.
        return 9;
    }

    /**
     * Returns the first party whose JID equals the persona's JID, ignoring case. A null persona
     * JID or no match gives null; persona and the array must both be non-null.
     */
    public static ConversationsResponse.MessageParty findUserFromMessageParties(final Persona persona, final ConversationsResponse.MessageParty[] messageParties) {

        // search for the message party matching the user
        final String userJid = JidUtil.getJid(persona.getJidContactMethod());

        for (int i = 0; i < messageParties.length; i++) {
            if (userJid != null && userJid.equalsIgnoreCase(messageParties[i].getJid())) {
                return messageParties[i];
            }
        }

        return null;
    }

    /**
     * Returns null when the push body fails NPCONVO validation; a valid one always gets STATUS_RECEIVED,
     * with no party lookup.
     */
    public static Message getMessageFromPush(UserService userService, ContactsService contactsService, String npPushMsg, String msgId, String jid, Conversation conversation, long timeStamp) {
        if (validateNpConvoMessage(npPushMsg)) {
            Logger.debug(TAG, "NP CONVO PARSER");

            // The push overload is used, so the message id, sender JID and timestamp all come from
            // the push caller instead of a server record.
            NpConvoMessage npConvoMessage = parseNpConvoJsonBody(contactsService, npPushMsg, msgId, jid, conversation, timeStamp);
            npConvoMessage.setMessageStatus(MessageServiceImpl.STATUS_RECEIVED);
            return npConvoMessage;
        }
        else{
            return null;
        }

    }


}
