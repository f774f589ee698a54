/*
 * Static helpers for conversations, their contact methods and their messages. They find the other
 * parties, classify conversations and users, locate and recognise messages, and decide which
 * message content can be shown. One-to-one text messages are also added to and removed from
 * Firebase App Indexing. Both paths build the entry URL from MSG_URI_PATTERN and the message id,
 * so an indexed message can be removed by its id alone. The class keeps no state beyond constants.
 */
package com.gartabex.android.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.appindexing.FirebaseAppIndex;
import com.google.firebase.appindexing.Indexable;
import com.google.firebase.appindexing.builders.Indexables;
import com.google.firebase.appindexing.builders.MessageBuilder;
import com.gartabex.android.R;
import com.gartabex.data.Contact;
import com.gartabex.data.ContactMethod;
import com.gartabex.data.Conversation;
import com.gartabex.data.GameMessage;
import com.gartabex.data.Message;
import com.gartabex.data.MultiMediaMessage;
import com.gartabex.data.Persona;
import com.gartabex.data.User;
import com.gartabex.util.Logger;
import com.gartabex.util.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConversationUtils {
    public static final String TAG = "ConversationUtils";

    /**
     * Filled with a message id by both indexMessage and removeIndexedMessage; the two must format
     * it the same way for removal to hit the indexed entry.
     */
    public static final String MSG_URI_PATTERN = "np://message/%s";
    public static final String CONVERSATION_URI_PATTERN = "np://conversation/%s";

    /**
     * Only for type 2 conversations; any other type returns null. Reads the last message's author,
     * which needs a non-empty message list. When a space follows the first character and the
     * trimmed name is longer than 2, the name is cut to the first word plus one letter: "Jane Doe"
     * has a space at 4 and becomes substring(0, 6) = "Jane D". The space index comes from the
     * untrimmed name, so " Jane" (space at 0) stays "Jane".
     */
    public static String findLastMessageFormattedAuthorName(Conversation conversation) {
        String conversationName = null;
        if (conversation.getType() == 2) { // multi conversation: check to
            // see if we
            // only
            // show the
            // first
            // name of
            // person.
            Logger.debug( TAG, "Found multi conversation" );
            String authorDisplayName = conversation.getMessages().get( conversation.getMessages().size() - 1 ).getAuthor().getDisplayString();
            if( authorDisplayName != null ) {
                conversationName = authorDisplayName.trim();
                int spaceIndex = authorDisplayName.indexOf(' ');
                if (spaceIndex > 0 && conversationName.length() > 2) {
                    conversationName = authorDisplayName.substring(0, Math.min(spaceIndex + 2, authorDisplayName.length()));
                }
            }
        }

        return conversationName;
    }

    /**
     * Only answers for exactly two contact methods, and null otherwise. Persona is compared by
     * reference: if the first method's persona is the same object, the second is returned; in
     * every other case the first is.
     */
    public static ContactMethod findOtherParty(Conversation conversation, Persona persona){
        ContactMethod otherParty = null;
        if ( conversation != null && conversation.getContactMethods() != null && conversation.getContactMethods().size() == 2 ){
            otherParty = conversation.getContactMethods().get( 0 ).getPersona() == persona ? conversation.getContactMethods().get( 1) : conversation.getContactMethods().get( 0 );
        }
        return otherParty;
    }

    /**
     * A null other party counts as SMS, as do the four PSTN types and TPTN.
     */
    public static boolean isSMSConversation(ContactMethod otherParty) {
        boolean isSMSConvo = false;
        if (otherParty == null || otherParty.getContactMethodType() == ContactMethod.ContactMethodType.PSTN_MOBILE || otherParty.getContactMethodType() == ContactMethod.ContactMethodType.PSTN_OTHER
                || otherParty.getContactMethodType() == ContactMethod.ContactMethodType.PSTN_HOME || otherParty.getContactMethodType() == ContactMethod.ContactMethodType.PSTN_WORK
                || otherParty.getContactMethodType() == ContactMethod.ContactMethodType.TPTN) {
            isSMSConvo = true;
        }
        return isSMSConvo;
    }

    /**
     * Uses the persona's JID address as "me".
     */
    public static List<ContactMethod> findOtherParties( Conversation conversation, Persona persona  ){
        return findOtherParties(conversation.getContactMethods(),persona.getJidContactMethod().getAddress());
    }

    public static List<ContactMethod> findOtherParties( Conversation conversation, String _myAddress ){
        return findOtherParties(conversation.getContactMethods(),_myAddress);
    }

    /**
     * Keeps every method whose address differs from _myAddress, ignoring case. Duplicates are
     * kept, and a list holding only me gives an empty result.
     */
    public static List<ContactMethod> findOtherParties( List<ContactMethod> otherMethods, String _myAddress ){
        List<ContactMethod> otherParties = new ArrayList<ContactMethod>();
        for ( ContactMethod method : otherMethods ){
            if ( !method.getAddress().equalsIgnoreCase(_myAddress) ){
                otherParties.add( method );
            }
        }
        return otherParties;
    }

    /**
     * True if any listed address equals the given method's address, ignoring case; a null or empty
     * list gives false.
     */
    public static boolean isContactMethodInGroupMMSConvo( List<ContactMethod> contactMethods, ContactMethod contactMethod ){
        boolean inList = false;
        if ( contactMethods != null && contactMethods.size() > 0 ){
            for (ContactMethod method : contactMethods) {
                if (method.getAddress().equalsIgnoreCase( contactMethod.getAddress() ) ){
                    inList = true;
                    break;
                }
            }
        }
        return inList;
    }

    /**
     * A persona means a registered user. Otherwise the answer comes from the linked contact, and
     * with neither the answer is false.
     */
    public static boolean isGartaBexUser(ContactMethod otherParty) {
        if (otherParty.getPersona() != null) {
            return true;
        } else if(otherParty.getContact() != null) {
            return isGartaBexUser(otherParty.getContact());
        } else {
            return false;
        }
    }

    /**
     * True if the contact has a JID contact method, or any of its contact methods is of type JID.
     */
    public static boolean isGartaBexUser(Contact contact) {
        // check if we have a registered contact method (need to check for contact method type because it this flag can be optimistically set on from the profile update notify
        if (contact.getJidContactMethod() != null) {
            return true;
        } else {
            if (contact.getContactMethods() != null) {
                for (ContactMethod contactMethod : contact.getContactMethods()) {
                    if (contactMethod.getContactMethodType() == ContactMethod.ContactMethodType.JID) {
                        return true;
                    }
                }
            }
            return false;

        }
    }

    /**
     * Scans from the newest message back and returns the first whose id matches, ignoring case, or
     * null. Any exception from get is logged, and that index is skipped.
     */
    public static Message findMessageFromConversation(Message msg, Conversation conversation){
        for( int i=conversation.getMessages().size()-1; i >=0 ; i-- ){
            Message message = null;
            try{
                message  = conversation.getMessages().get( i );
            } catch ( Exception ex ){
                Logger.error(TAG, ex);
            }
            if ( message != null && msg.getId().equalsIgnoreCase( message.getId() ) ){
                return message;
            }
        }
        return null;
    }

    /**
     * A null message or null content gives false.
     */
    public static boolean checkInEmoji( Message message ){
        boolean valid = false;
        if ( message != null && message.getContent() != null ){
            valid = checkInEmoji( message.getContent().getText() );
        }
        return valid;
    }

    public static boolean checkInEmoji(final String text){
        if (TextUtils.isEmpty(text))
            return false;

        // Recompiled on each call. matches() needs the whole text to be the URL, so a link inside
        // a longer sentence does not count.
        final Pattern inmojiPattern = Pattern.compile("((http(s)?://)?|)((s\\.)?|(lp\\.)?|(lpsandbox\\.)?|)inmoji\\.((me)?|(com)?)(/([a-zA-Z0-9_-]{22})(.+?)\\Qim_end=1\\E|/[0-9a-zA-Z_-]{0,100}/[0-9a-zA-Z_-]{0,8})");
        final Matcher matches = inmojiPattern.matcher(text);
        boolean valid = matches.matches();

        if (valid == true) {
            Logger.debug(TAG, "this is the body: {" + text + "} is an Emoji URL");
        }

        return valid;
    }

    /**
     * Indexes only type 1 conversations, and skips multimedia and game messages. The recipient is
     * whichever of the two contact methods is not the author's persona. The sender's isSelf flag
     * is true when the author is the current persona's JID method, and the recipient's flag is the
     * opposite. Nothing is indexed when the text, sender name or recipient name is empty. The
     * update runs asynchronously, and its outcome is only logged.
     */
    public static void indexMessage(@NonNull Message message, @NonNull Conversation conversation, @NonNull  User myUser) {
        Logger.debug(TAG, "indexMessage – start");

        // only one-to-one chat conversations (type 1) are indexed
        if (!(conversation.getType() == 1)
                || message instanceof MultiMediaMessage
                || message instanceof GameMessage) {
           return;
        }

        Logger.debug(TAG, "indexMessage – text " + (message.getContent() != null ? message.getContent().getText() : null));

        ContactMethod author = message.getAuthor();
        ContactMethod recipient = findOtherParty(conversation, author.getPersona());

        Logger.debug(TAG, "indexMessage – author " + author);
        Logger.debug(TAG, "indexMessage – otherParty " + recipient);
        Logger.debug(TAG, "indexMessage – conversation " + conversation);

        // Empty rather than null, so content-less messages fall into the Util.isEmpty check below.
        String text = "";
        if (message.getContent() != null) {
            text = message.getContent().getText();
        }

        String senderName = "Unknown";
        if (author != null) {
            senderName = author.getDisplayString();
        }

        String recipientName = "Unknown";
        if (recipient != null) {
            recipientName = recipient.getDisplayString();
        }

        boolean isCurrentUserAuthor = author.equals(myUser.getCurrentPersona().getJidContactMethod());

        Logger.debug(TAG, "indexMessage – URL "  + String.format(Locale.US, MSG_URI_PATTERN, message.getId()));

        if (Util.isEmpty(text) || Util.isEmpty(senderName) || Util.isEmpty(recipientName)) {
           return;
        }

        String eventUrl = String.format(Locale.US, MSG_URI_PATTERN, message.getId());
        MessageBuilder messageBuilder = Indexables.messageBuilder()
                .setUrl(eventUrl)
                .setName(text)
                .setIsPartOf(
                        Indexables.conversationBuilder()
                                .setId(conversation.getId()))
                .setSender(
                        Indexables.personBuilder()
                                .setName(senderName)
                                .put("isSelf", isCurrentUserAuthor))
                .setRecipient(
                        Indexables.personBuilder()
                                .setName(recipientName)
                                .put("isSelf", !isCurrentUserAuthor));
        // Same test as isCurrentUserAuthor: the user's own messages record a sent date, and
        // others' messages a received date, both from the message timestamp.
        if (author.equals(myUser.getCurrentPersona().getJidContactMethod())) {
            Logger.debug( TAG, "setDateSent");
            messageBuilder.setDateSent( new Date( message.getTimestamp()) );
        } else {
            Logger.debug( TAG, "setDateReceived");
            messageBuilder.setDateReceived( new Date( message.getTimestamp()) );
        }
        Indexable messageToIndex = messageBuilder.build();
        // The call returns at once; the listeners only log, so failures never reach the caller.
        Task<Void> task = FirebaseAppIndex.getInstance().update(messageToIndex);
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Logger.debug(TAG, "indexMessage – onSuccess");
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Logger.error(TAG, e);
            }
        });
    }

    /**
     * Removes by the same URL indexMessage built; a null or empty id does nothing.
     */
    public static void removeIndexedMessage(@Nullable String messageId) {
        Logger.debug(TAG, "message id " + messageId);
        if (!TextUtils.isEmpty(messageId)) {
            FirebaseAppIndex.getInstance().remove(String.format(Locale.US, MSG_URI_PATTERN, messageId));
        }
    }

    /**
     * Multimedia with content is supported when it is a sticker, audio, image or video, or a GIF
     * on a device that isn't low-end; game messages never are. So a GIF on a low-end device falls
     * through to the later checks and ends as false unless one of them matches. Messages that are
     * not multimedia, or have no content, are supported unless they are games.
     */
    public static boolean getIsSupportedMessageContent(Message _message, Context _context) {
        if (_message.getContent() != null && MediaUtil.isMultiMedia(_message)) {
            if (_message instanceof GameMessage) {
                return false;
            }
            if (MediaUtil.isGif(_message) && !GeneralUtil.isLowEndDevice(_context)) {
                return true;
            }
            if (MediaUtil.isStickers(_message)) {
                return true;
            }
            if (MediaUtil.isAudio(_message)) {
                return true;
            }
            if (MediaUtil.isImage(_message)) {
                return true;
            }
            if (MediaUtil.isVideo(_message)) {
                return true;
            }
            return false;
        } else {
            if (_message instanceof GameMessage) {
                return false;
            }
            return true;
        }
    }

    /**
     * A non-empty SMS asset wins. Otherwise a string resource is returned: the outgoing variant
     * for SMS, the general one for everything else.
     */
    public static String getFallbackBodyForUnsupportedContent(boolean isSms, MultiMediaMessage _multiMediaMessage, Context _context) {
        if (_multiMediaMessage.getSmsAsset() != null && _multiMediaMessage.getSmsAsset().length() != 0) {
            return _multiMediaMessage.getSmsAsset();
        } else if (isSms) {
            return _context.getString(R.string.unsupported_media_type_outgoing_string);
        } else {
            return _context.getString(R.string.unsupported_media_type_string);
        }
    }
}
