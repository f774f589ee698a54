/*
 * Sends a text or voice message to a phone number named in a verified voice-action intent. The
 * choice between the two depends on whether the intent carries clip data: a clip URI means a voice
 * note, and no clip URI means plain text. The phone number is turned into an SMS jid, and the
 * conversation comes from the contact method's persona if there is one. A recipient with no known
 * persona or contact is handed to a ContactListenerWithApi, which sends once the persona search
 * reports back and then unregisters itself. After each send, the contact behind the request's
 * contact URI is marked as contacted, and a toast confirms the send.
 */
package com.gartabex.android.services;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.android.search.verification.client.SearchActionVerificationClientService;
import com.gartabex.android.GartaBexApplication;
import com.gartabex.android.R;
import com.gartabex.android.activity.ComposeActivity;
import com.gartabex.contacts.ContactsListener;
import com.gartabex.data.Contact;
import com.gartabex.data.ContactMethod;
import com.gartabex.data.Conversation;
import com.gartabex.data.Persona;
import com.gartabex.data.impl.PendingMultiMediaMessage;
import com.gartabex.multimedia.ImageLoaderService;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.util.Logger;
import com.gartabex.util.PhoneUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link SearchActionVerificationClientService} that sends text or voice messages requested through voice actions.
 */
public class AudioVoiceChatService extends SearchActionVerificationClientService {

    /**
     * Content type given to every voice-note attachment built by createPendingVoiceNote.
     */
    private static final String MIME_TYPE = "audio/wav";
    /**
     * Intent extra keys that the voice action uses for the message text, the recipient's chat id
     * (read as a phone number) and the recipient's contact URI and name.
     */
    private static final String CONTACT_TEXT = "android.intent.extra.TEXT";
    private static final String CONTACT_PHONE = "com.google.android.voicesearch.extra.RECIPIENT_CONTACT_CHAT_ID";
    private static final String CONTACT_URI = "com.google.android.voicesearch.extra.RECIPIENT_CONTACT_URI";
    private static final String CONTACT_NAME = "com.google.android.voicesearch. extra.RECIPIENT_CONTACT_NAME";

    private static String TAG = "AudioVoiceChatService";

    /**
     * Returns the verification flag unchanged, whether or not a message was actually sent. The
     * login toast appears whenever the user is logged out, even if verification failed. A verified
     * request from a logged-in user with an invalid phone number sends nothing.
     */
    @Override
    public boolean performAction(Intent incomingIntent, boolean accepted, Bundle args) {
        Logger.debug(TAG, String.format("performAction: intent - %s, isVerified - %s", incomingIntent, accepted));
        GartaBexAPI gartaBexAPI = ((GartaBexApplication)getApplication()).getGartaBexAPI();
        if (accepted && gartaBexAPI.getUserService().isLoggedIn()) {
            Intent voiceIntent = new Intent(this, ComposeActivity.class);
            voiceIntent.putExtra("com.android.gartabex.FORWARD_MESSSAGE_TEXT", incomingIntent.getStringExtra(CONTACT_TEXT));

            Logger.debug(TAG, "CONTACT_TEXT " + incomingIntent.getStringExtra(CONTACT_TEXT));
            Logger.debug(TAG, "CONTACT_PHONE " + incomingIntent.getStringExtra(CONTACT_PHONE));
            Logger.debug(TAG, "CONTACT_URI " + incomingIntent.getStringExtra(CONTACT_URI));
            Logger.debug(TAG, "CONTACT_NAME " + incomingIntent.getStringExtra(CONTACT_NAME));
            Uri uri = null;
            // Only the first clip item is read, and its URI is taken to be the recorded audio.
            ClipData clipData = incomingIntent.getClipData();
            if (clipData != null) {
                uri = clipData.getItemAt(0).getUri();
                Logger.debug(TAG, "CLIP URI " + uri);
            } else {
                Logger.debug(TAG, "NULL for CLIP URI");
            }
            // Without an audio URI, the request takes the text path. The branch below mirrors it
            // but sends a voice note instead.
            if (uri == null) {
                if (PhoneUtils.isValidPhoneNumber(incomingIntent.getStringExtra(CONTACT_PHONE))) {
                    ContactMethod contactMethod = gartaBexAPI.getContactsService().getContactMethodByJid(incomingIntent.getStringExtra(CONTACT_PHONE) + "@sms.gartabex.com");
                    // The recipient is unknown locally, so the listener is registered before the
                    // search starts. That way, onSearchFinished can send the text when the search
                    // reports back.
                    if (contactMethod.getPersona() == null && contactMethod.getContact() == null) {
                        gartaBexAPI.getContactsService().registerContactsListener(new ContactListenerWithApi(gartaBexAPI, incomingIntent.getStringExtra(CONTACT_TEXT), incomingIntent.getStringExtra(CONTACT_URI), null));

                        // If searchPersona already returns a persona, the text goes straight to
                        // that persona's jid conversation.
                        Persona persona = gartaBexAPI.getContactsService().searchPersona(contactMethod);
                        if (persona != null) {
                            Conversation conversation = gartaBexAPI.getMessageService().getConversation(persona.getJidContactMethod());
                            sendTextMessage(gartaBexAPI, conversation, incomingIntent.getStringExtra(CONTACT_TEXT), incomingIntent.getStringExtra(CONTACT_URI));
                        }
                    } else {
                        Conversation conversation;
                        // A linked persona is preferred, so the message lands in the persona's jid
                        // conversation rather than in a separate one for the raw number.
                        if (contactMethod.getPersona() != null) {
                            conversation = gartaBexAPI.getMessageService().getConversation(contactMethod.getPersona().getJidContactMethod());
                        } else {
                            conversation = gartaBexAPI.getMessageService().getConversation(contactMethod);
                        }
                        sendTextMessage(gartaBexAPI, conversation, incomingIntent.getStringExtra(CONTACT_TEXT), incomingIntent.getStringExtra(CONTACT_URI));
                    }
                }
            } else {
                if (PhoneUtils.isValidPhoneNumber(incomingIntent.getStringExtra(CONTACT_PHONE))) {
                    ContactMethod contactMethod = gartaBexAPI.getContactsService().getContactMethodByJid(incomingIntent.getStringExtra(CONTACT_PHONE) + "@sms.gartabex.com");
                    if (contactMethod.getPersona() == null && contactMethod.getContact() == null) {
                        // The listener keeps the audio URI as a string; a non-null audio URI is
                        // what later makes it send a voice note rather than text.
                        gartaBexAPI.getContactsService().registerContactsListener(new ContactListenerWithApi(gartaBexAPI, incomingIntent.getStringExtra(CONTACT_TEXT), incomingIntent.getStringExtra(CONTACT_URI), uri.toString()));

                        Persona persona = gartaBexAPI.getContactsService().searchPersona(contactMethod);
                        if (persona != null) {
                            Conversation conversation = gartaBexAPI.getMessageService().getConversation(persona.getJidContactMethod());
                            sendVoiceMessage(gartaBexAPI, conversation, incomingIntent.getStringExtra(CONTACT_TEXT), incomingIntent.getStringExtra(CONTACT_URI), uri.toString());
                        }
                    } else {
                        Conversation conversation;
                        if (contactMethod.getPersona() != null) {
                            conversation = gartaBexAPI.getMessageService().getConversation(contactMethod.getPersona().getJidContactMethod());
                        } else {
                            conversation = gartaBexAPI.getMessageService().getConversation(contactMethod);
                        }
                        sendVoiceMessage(gartaBexAPI, conversation, incomingIntent.getStringExtra(CONTACT_TEXT), incomingIntent.getStringExtra(CONTACT_URI), uri.toString());
                    }
                }
            }
        } else if (!gartaBexAPI.getUserService().isLoggedIn()) {
              Toast.makeText (AudioVoiceChatService.this, getResources().getString(R.string.voice_chat_service_login_required_text), Toast.LENGTH_SHORT).show();
        }
        return accepted;
    }

    /**
     * Sends the text into the given conversation, then bumps the contact's contacted count through
     * the contact URI. The confirmation toast is shown whether or not that URI was usable.
     */
    public void sendTextMessage(GartaBexAPI api, Conversation conversation, String text, String uri) {
        api.getMessageService().sendMessage(conversation, text);
        increaseContacted(uri);
        Toast.makeText (getApplicationContext(), getResources().getString(R.string.voice_chat_service_message_sent_text), Toast.LENGTH_SHORT).show();
    }

    /**
     * The audio is the only content: it goes out as one pending attachment with an empty text
     * body.
     */
    public void sendVoiceMessage(GartaBexAPI api, Conversation conversation, String text, String uri, String audioUri) {
        List<PendingMultiMediaMessage> pendingVoiceNote = createPendingVoiceNote(audioUri);
        api.getMessageService().sendMessage(conversation, pendingVoiceNote, "", null);
        increaseContacted(uri);
        Toast.makeText (getApplicationContext(), getResources().getString(R.string.voice_chat_service_message_sent_text), Toast.LENGTH_SHORT).show();
    }

    /**
     * Creates a voice note for the brief audio clip message the user will send via an audio file uri to send the audio file as an attachment in the message
     *
     * @param audioFileUri        is the uri which points to the location of the captured audio message on the device
     * @return A pending multimedia message ready to send
     */
    private List<PendingMultiMediaMessage> createPendingVoiceNote(String audioFileUri) {
        List<PendingMultiMediaMessage> pendingMultiMediaMessages = new ArrayList<PendingMultiMediaMessage>(1);
        // The audio is tagged as a WalkieTalkie asset with the audio/wav type, so it is sent as a
        // voice note rather than as a generic file.
        pendingMultiMediaMessages.add(new PendingMultiMediaMessage(audioFileUri, ImageLoaderService.MultiMediaAssetType.WalkieTalkie, MIME_TYPE));
        return pendingMultiMediaMessages;
    }

    /**
     * Does nothing for a null or empty URI. Otherwise it reads the contact _ID from the first row
     * of the query result and marks that contact as contacted in the system contacts provider.
     */
    private void increaseContacted(String mUri) {
        ContentResolver contentResolver = getContentResolver();
        if (!TextUtils.isEmpty(mUri)) {
            Cursor cursor = null;
            // Any failure, such as a null cursor or a missing _ID column, is logged and swallowed,
            // so a message that was already sent is never undone. The finally block closes the
            // cursor in every case.
            try {
                cursor = contentResolver.query(Uri.parse(mUri), null, null, null, null);
                if (cursor.moveToFirst()) {
                    long contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                    ContactsContract.Contacts.markAsContacted(getContentResolver(), contactId);
                }
            } catch (Exception e) {
                Logger.error(TAG, e);
            } finally {
                if (cursor != null) cursor.close();
            }
        }
    }

    /**
     * Holds one pending message for a recipient whose persona is still unknown. A null audioUri
     * means a text message; a non-null one means a voice note. Only onSearchFinished acts; every
     * other callback is deliberately empty.
     */
    private class ContactListenerWithApi implements ContactsListener
    {
        private final GartaBexAPI gartaBexAPI;
        private final String message;
        private final String contactUri;
        private final String audioUri;

        private ContactListenerWithApi(GartaBexAPI gartaBexAPI, String message, String contactUri, String audioUri)
        {
            this.gartaBexAPI = gartaBexAPI;
            this.message = message;
            this.contactUri = contactUri;
            this.audioUri = audioUri;
        }

        @Override
        public void onContactUpdated(Contact contact) {

        }

        @Override
        public void onContactMatchCompleted(Contact contact) {

        }

        @Override
        public void onContactsUpdated(List<Contact> contacts) {

        }

        @Override
        public void onContactsMatchCompleted() {

        }

        /**
         * Uses the persona's jid conversation when the search found a persona that has a jid.
         * Otherwise it falls back to the contact method passed with the callback.
         */
        @Override
        public void onSearchFinished(Persona persona, ContactMethod contactMethod) {
            Conversation conversation;
            if (this.audioUri != null) {
                if (persona != null) {
                    ContactMethod pjid = persona.getJidContactMethod();
                    if (pjid != null) {
                        conversation = gartaBexAPI.getMessageService().getConversation(pjid);
                    }
                    else {
                        conversation = gartaBexAPI.getMessageService().getConversation(contactMethod);
                    }
                    sendVoiceMessage(gartaBexAPI, conversation, this.message, this.contactUri, this.audioUri);
                } else {
                    conversation = gartaBexAPI.getMessageService().getConversation(contactMethod);
                    sendVoiceMessage(gartaBexAPI, conversation, this.message, this.contactUri, this.audioUri);
                }
            } else {
                if (persona != null) {
                    ContactMethod pjid = persona.getJidContactMethod();
                    if (pjid != null) {
                        conversation = gartaBexAPI.getMessageService().getConversation(pjid);
                    }
                    else {
                        conversation = gartaBexAPI.getMessageService().getConversation(contactMethod);
                    }
                    sendTextMessage(gartaBexAPI, conversation, this.message, this.contactUri);
                } else {
                    conversation = gartaBexAPI.getMessageService().getConversation(contactMethod);
                    sendTextMessage(gartaBexAPI, conversation, this.message, this.contactUri);
                }
            }
            // Unregisters the listener after it sends, so later search results reaching the
            // contacts service do not send the same message again.
            gartaBexAPI.getContactsService().unregisterContactsListener(this);
        }

        @Override
        public void onFavoritesUpdated() {

        }

        @Override
        public void onContactsLoaded(List<Contact> contacts) {

        }

        @Override
        public void onFrequentPeopleLoaded(List<ContactMethod> contactMethods) {

        }

        @Override
        public void onFavoritesContactsLoaded(List<ContactMethod> favoriteContactMethods) {

        }

        @Override
        public void onPersonasLoaded(List<Persona> personas) {

        }

        @Override
        public void onContactMethodUpdated(ContactMethod contactMethod) {

        }
    }

    /**
     * Disables testing mode for this service.
     */
    @Override
    public boolean isTestingMode() {
        return false;
    }
}
