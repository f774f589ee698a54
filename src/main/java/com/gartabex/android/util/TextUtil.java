package com.gartabex.android.util;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.gartabex.android.R;
import com.gartabex.data.ContactMethod;
import com.gartabex.data.Conversation;
import com.gartabex.data.Message;
import com.gartabex.data.Persona;
import com.gartabex.data.Verification;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.util.Logger;
import com.gartabex.util.PhoneUtils;
import com.gartabex.util.Util;

public class TextUtil {

    private static String TAG = TextUtil.class.getSimpleName();
    /**
     * Compared against text.length(), so the limit counts characters per segment.
     */
    private static final int MAX_SMS_WORDS = 160;

    /**
     * Returns a disaplay label for a contact method based on it type.
     *
     * @param contactMethod
     * @param context
     * @return
     */
    public static String getContactMethodLabel(ContactMethod contactMethod, Context context) {
        // Only a null contact method is guarded. A null type from a non-null method throws in the
        // switch.
        if (contactMethod == null) {
            return context.getString(R.string.label_contact_method_unknown);
        }

        ContactMethod.ContactMethodType type = contactMethod.getContactMethodType();
        switch (type) {
            case PSTN_HOME:
                return context.getString(R.string.label_contact_method_type_phone_home);
            case PSTN_WORK:
                return context.getString(R.string.label_contact_method_type_phone_work);
            case PSTN_MOBILE:
                return context.getString(R.string.label_contact_method_type_phone_mobile);
            case PSTN_OTHER:
                return context.getString(R.string.label_contact_method_type_phone_other);
            case TPTN:
                return context.getString(R.string.label_contact_method_type_gartabex_number);
            case EMAIL:
                return context.getString(R.string.label_contact_method_type_email);
            case JID:
                return context.getString(R.string.label_contact_method_type_gartabex);
            // HANDLER is mapped only in this overload. The type-only overload below returns the
            // unknown label for it.
            case HANDLER:
                return context.getResources().getString(R.string.profile_user_name);
            default:
                return context.getString(R.string.label_contact_method_unknown);
        }
    }

    /**
     * Returs a formatted contact method address of type pstn, tptn or email
     */
    public static String getFormattedContactMethodAddress(ContactMethod contactMethod, Context context) {
        if (contactMethod == null) {
            return context.getString(R.string.label_contact_method_unknown);
        }

        ContactMethod.ContactMethodType type = contactMethod.getContactMethodType();

        // JID, HANDLER and any other type get the unknown label rather than an address.
        switch (type) {
            case PSTN_HOME:
            case PSTN_WORK:
            case PSTN_MOBILE:
            case PSTN_OTHER:
            case TPTN:
                return PhoneUtils.formatPhoneNumber(contactMethod.getAddress());
            case EMAIL:
                return contactMethod.getAddress();
            default:
                return context.getString(R.string.label_contact_method_unknown);
        }
    }

    /**
     * Returns a disaplay label for a contact method based on it type.
     *
     * @param type
     * @param context
     * @return
     */
    public static String getContactMethodLabel(ContactMethod.ContactMethodType type, Context context) {
        switch (type) {
            case PSTN_HOME:
                return context.getString(R.string.label_contact_method_type_phone_home);
            case PSTN_WORK:
                return context.getString(R.string.label_contact_method_type_phone_work);
            case PSTN_MOBILE:
                return context.getString(R.string.label_contact_method_type_phone_mobile);
            case PSTN_OTHER:
                return context.getString(R.string.label_contact_method_type_phone_other);
            case TPTN:
                return context.getString(R.string.label_contact_method_type_gartabex_number);
            case EMAIL:
                return context.getString(R.string.label_contact_method_type_email);
            case JID:
                return context.getString(R.string.label_contact_method_type_gartabex);
            default:
                return context.getString(R.string.label_contact_method_unknown);
        }
    }

    /**
     * Returns a disaplay label for a message delivery status
     *
     * @param message
     * @param context
     * @return
     */
    public static String getMessageStatusLabel(Message message, Context context) {
        if (message == null) {
            return context.getString(R.string.label_message_status_unknown);
        }

        // Codes not listed here, such as 0, 5 or 9, get the unknown label.
        int messageStatusType = message.getMessageStatus();
        switch (messageStatusType) {
            case 1:
                return context.getString(R.string.label_message_status_sent);
            case Message.MESSAGE_STATUS_SENDING_FAILED:
                return context.getString(R.string.label_message_status_failed);
            case 4:
                return context.getString(R.string.label_message_status_received);
            case 6:
                return context.getString(R.string.label_message_status_delivered);
            case 2:
                return context.getString(R.string.label_message_status_sending);
            case 7:
                return context.getString(R.string.label_message_status_composing);
            case 8:
                return context.getString(R.string.label_message_status_read);
            case 10:
                return context.getResources().getString(R.string.error_message_missing_entitlement);
            default:
                return context.getString(R.string.label_message_status_unknown);
        }
    }

    /**
     * Get the contact persona display String
     *
     * @param persona
     * @param phoneOnly
     * @return
     */
    public static String getContactDisplayString(Persona persona, String phoneOnly) {
        // An empty display string falls back to phoneOnly, the same as a null persona.
        if (persona == null || Util.isEmpty(persona.getDisplayString())) {
            return phoneOnly;
        } else {
            return persona.getDisplayString();
        }
    }

    /**
     * Get the contactMethod display String
     *
     * @param cm
     * @param phoneOnly
     * @return
     */
    public static String getContactMethodDisplayString(ContactMethod cm, String phoneOnly) {
        // cm must be non-null; there is no guard.
        if (!Util.isEmpty(cm.getDisplayString())) {
            return cm.getDisplayString();
        } else {
            return phoneOnly;
        }
    }

    /**
     * Returns the conversation title
     *
     * @param conversation
     * @param defaultValue
     * @return
     */
    public static String getConversationTitle(Conversation conversation, String defaultValue) {
        if (conversation != null && !Util.isEmpty(conversation.getTitle())) {
            return conversation.getTitle();
        } else {
            return defaultValue;
        }
    }

    /**
     * Returns a mms conversation title. First tries to use the topic. In case this is unusable, rebuilds the title based on the registered contacts.
     *
     * @param conversation
     * @param phoneOnly
     * @return
     */
    public static String getGroupConversationTitle(Conversation conversation, String phoneOnly, GartaBexAPI gartaBexAPI) {
        if(conversation != null && !Util.isEmpty(conversation.getTopic())) {
            Logger.debug(TAG, "getGroupConversationTitle conversation.getTopic(): " + conversation.getTopic());
            // A topic equal to phoneOnly or containing the text "null" counts as unusable and is
            // rebuilt from the recipients.
            if(conversation.getTopic().equalsIgnoreCase(phoneOnly) || conversation.getTopic().contains("null") || conversation.getTopic().contains("null,") || conversation.getTopic().contains(",null")) {
                String personalizedTitle = "";
                // A rebuild happens only when the API, user service and MMS wrapper exist and the
                // conversation has contact methods. Otherwise personalizedTitle stays "" and
                // phoneOnly is returned.
                if(gartaBexAPI != null && gartaBexAPI.getUserService() != null && gartaBexAPI.getGroupMMSWrapper() != null) {
                    if(conversation.getContactMethods() != null && conversation.getContactMethods().size() > 0) {
                        // rebuild the topic using the provided contact methods
                        personalizedTitle = gartaBexAPI.getGroupMMSWrapper().getGroupMMSTopicFromRecipients(gartaBexAPI.getUserService(), conversation.getContactMethods());
                    }
                }
                // The rebuilt title gets the same "null" check as the topic.
                if(TextUtils.isEmpty(personalizedTitle) || personalizedTitle.contains("null") || personalizedTitle.contains("null,") || personalizedTitle.contains(",null")) {
                    return phoneOnly;
                }
                return personalizedTitle;
            }
            return conversation.getTopic();
        }else {
            return phoneOnly;
        }
    }

    /**
     * check how many times user text might be splitting
     *
     * @param text
     * @param tvSmsLength
     */
    public static void checkSmsLength(String text, TextView tvSmsLength) {

        // text must be non-null. For example, 170 chars exceeds 160, so the label reads
        // "150/2": 150 chars left in segment 2. 320 chars reads "0/2", and 155 chars falls to
        // the next branch and reads "5/1".
        if (text.length() > MAX_SMS_WORDS) {
            tvSmsLength.setVisibility(View.VISIBLE);
            tvSmsLength.setText(String.format("%1$s/%2$s", (MAX_SMS_WORDS - ((text.length() - 1) % MAX_SMS_WORDS + 1)), ((text.length() - 1) / MAX_SMS_WORDS + 1)));

        } else if (MAX_SMS_WORDS - (text.length()) <= 10) {
            tvSmsLength.setVisibility(View.VISIBLE);
            tvSmsLength.setText(String.format("%1$s/%2$s", (MAX_SMS_WORDS - (text.length())), 1));

        } else if (tvSmsLength.getVisibility() == View.VISIBLE) {
            tvSmsLength.setVisibility(View.GONE);
            tvSmsLength.setText("");
        }
    }

    /**
     * check how many times user text might be splitting but this has included attachments
     *
     * @param text
     * @param tvSmsLength
     */
    public static void checkSmsLength(String text, TextView tvSmsLength, int attachmentLength) {

        // One extra character is counted for the newline joining text and attachment. For example,
        // 100 chars of text with an attachment length of 55 gives 156, which reads "4/1".
        if (((text.length() + "\n".length()) + attachmentLength) > MAX_SMS_WORDS) {
            tvSmsLength.setVisibility(View.VISIBLE);
            tvSmsLength.setText(String.format("%1$s/%2$s", (MAX_SMS_WORDS - (((text.length() + "\n".length()) + attachmentLength - 1) % MAX_SMS_WORDS + 1)), (((text.length() + "\n".length()) + attachmentLength - 1) / MAX_SMS_WORDS + 1)));

        } else if (MAX_SMS_WORDS - ((text.length() + "\n".length()) + attachmentLength) <= 10) {
            tvSmsLength.setVisibility(View.VISIBLE);
            tvSmsLength.setText(String.format("%1$s/%2$s", (MAX_SMS_WORDS - ((text.length() + "\n".length()) + attachmentLength)), 1));

        } else if (tvSmsLength.getVisibility() == View.VISIBLE) {
            tvSmsLength.setVisibility(View.GONE);
            tvSmsLength.setText("");
        }
    }

    /**
     * Returns the verification statuse label
     *
     * @param verification the {@link com.gartabex.data.Verification} object whose status is to be returned
     * @param context      the {@link android.content.Context}
     * @return the status label
     */
    public static String getVerificationLabel(Verification verification, Context context) {
        // verification must be non-null.
        if (verification.isVerified()) {
            return context.getString(R.string.matchable_verified);

        } else {
            return context.getString(R.string.matchable_unverified);
        }
    }

    /**
     * Strips all non-digit characters from a SIM serial number
     *
     * @param input
     */
    public static String cleanSimSeriaNumber(String input) {

        // A null or empty input returns "", never null.
        if (TextUtils.isEmpty(input)) {
            return "";
        }

        // Input that is already all digits is returned unchanged.
        if (TextUtils.isDigitsOnly(input)) {
            return input;

        } else {

            StringBuilder sb = new StringBuilder();
            int length = input.length();

            for (int i = 0; i < length; i++) {
                // Character.isDigit also accepts non-ASCII Unicode digits, so those are kept as
                // well.
                if (Character.isDigit(input.charAt(i))) {
                    sb.append(input.charAt(i));
                }
            }

            return sb.toString();
        }
    }
}
