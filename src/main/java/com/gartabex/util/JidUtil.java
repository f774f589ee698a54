package com.gartabex.util;

import com.gartabex.data.ContactMethod;

/**
 * XMPP address (JID) helpers. App users have "id@domain"; phone numbers have
 * "+E164@sms.gartabex.com"; group MMS conversations have "id@groupmms.gartabex.com".
 */
public final class JidUtil {

    public static final String SMS_DOMAIN = "sms.gartabex.com";
    public static final String GROUP_MMS_DOMAIN = "groupmms.gartabex.com";

    /** getJidType results. */
    public static final int JID_TYPE_NONE = -1;
    public static final int JID_TYPE_USER = 0;
    public static final int JID_TYPE_PSTN = 1;
    public static final int JID_TYPE_GROUP = 2;

    private JidUtil() {
    }

    public static boolean isJid(final String address) {
        if (address == null) {
            return false;
        }
        int at = address.indexOf('@');
        return at > 0 && at < address.length() - 1 && address.indexOf('@', at + 1) < 0 && address.indexOf(' ') < 0;
    }

    /** {node, domain} of a JID without its resource; a non-JID gives {address, ""}. */
    public static String[] verifyAndSplitJid(final String jid) {
        if (!isJid(jid)) {
            return new String[]{jid == null ? "" : jid, ""};
        }
        String bare = jid;
        int slash = bare.indexOf('/');
        if (slash > 0) {
            bare = bare.substring(0, slash);
        }
        int at = bare.indexOf('@');
        return new String[]{bare.substring(0, at), bare.substring(at + 1)};
    }

    public static int getJidType(final String jid) {
        if (!isJid(jid)) {
            return JID_TYPE_NONE;
        }
        String domain = verifyAndSplitJid(jid)[1];
        if (domain.equalsIgnoreCase(SMS_DOMAIN)) {
            return JID_TYPE_PSTN;
        }
        if (domain.equalsIgnoreCase(GROUP_MMS_DOMAIN)) {
            return JID_TYPE_GROUP;
        }
        return JID_TYPE_USER;
    }

    /** The phone number of a phone JID's node ("15551234567@..." gives "+15551234567"). */
    public static String formatJidNodeAsPstn(final String jid) {
        String node = verifyAndSplitJid(jid)[0];
        return RegexUtils.isDigits(node) ? "+" + node : node;
    }

    /** The JID a contact method is reached at: its own for JIDs, the phone JID for numbers. */
    public static String getJid(final ContactMethod contactMethod) {
        if (contactMethod == null || contactMethod.getAddress() == null) {
            return null;
        }
        String address = contactMethod.getAddress();
        switch (contactMethod.getContactMethodType()) {
            case PSTN_MOBILE:
            case PSTN_HOME:
            case PSTN_WORK:
            case PSTN_OTHER:
            case TPTN:
                String e164 = PhoneUtils.getPhoneNumberE164(address);
                return isJid(address) ? address : (e164.length() == 0 ? address : e164) + "@" + SMS_DOMAIN;
            default:
                return address;
        }
    }

    /** The JID of a group MMS conversation, or "" without an id. */
    public static String getGroupMMSJid(final String conversationId) {
        if (conversationId == null || conversationId.length() == 0) {
            return "";
        }
        return isJid(conversationId) ? conversationId : conversationId + "@" + GROUP_MMS_DOMAIN;
    }
}
