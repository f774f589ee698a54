/*
 * Static helpers shared across the app: a whitespace-aware emptiness check, lowercase hex
 * SHA-1/MD5 digests, an ordering of contact methods by type weight, case-insensitive mapping of
 * type and status strings to enums, locale and country lookup from the logged-in user and storage,
 * random alphanumeric keys, and phone number formatting. The methods keep no state between calls,
 * so they can be called in any order.
 */
package com.gartabex.util;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.neovisionaries.i18n.CountryCode;
import com.gartabex.data.ContactMethod;
import com.gartabex.data.Matchable;
import com.gartabex.data.Verification;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.storage.StorageWrapper;
import com.gartabex.user.UserService;
import com.gartabex.voice.CallingService;

import java.io.File;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class Util {

    private static final String TAG = Util.class.getSimpleName();

    public static final Comparator<ContactMethod> CONTACT_METHOD_TYPE_COMPARATOR = new Comparator<ContactMethod>() {
        @Override
        public int compare(ContactMethod a, ContactMethod b) {
            // Subtracting weights is safe because every weight is between 0 and 8, so the
            // difference cannot overflow; HANDLER (0) sorts before JID (1), and unlisted types (8)
            // sort last.
            return getContactMethodSortWeight(a) - getContactMethodSortWeight(b);
        }
    };

    public static boolean isEmpty(String s) {
        // Null, zero-length and whitespace-only strings all count as empty, so "   " returns true.
        return s == null || s.length() < 1 || s.trim().length() < 1;
    }

    public static String sha1Hash(String toHash) {
        return hash(toHash, "SHA-1");
    }

    public static String md5Hash(String toHash) {
        return hash(toHash, "MD5");
    }

    /**
     * Returns null rather than throwing when the algorithm is unavailable or toHash is null,
     * because the exception is caught and only its stack trace is printed.
     */
    private static String hash(String toHash, String hashMech) {
        String hash = null;
        try {
            MessageDigest digest = MessageDigest.getInstance(hashMech);
            byte[] bytes = toHash.getBytes("UTF-8");
            digest.update(bytes, 0, bytes.length);
            bytes = digest.digest();

            hash = bytesToHex(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hash;
    }

    /**
     * Lowercased so that every digest and every bytesToHex result uses lowercase hex digits.
     */
    final protected static char[] hexArray = "0123456789ABCDEF".toLowerCase().toCharArray();

    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        int v;
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF turns the signed byte into 0..255, so byte -1 becomes 255 and
            // encodes as "ff". The high nibble comes from v >>> 4 and the low nibble from v &
            // 0x0F, so 0xA5 gives 'a' then '5'.
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static boolean isPSTNContactMethod(ContactMethod contactMethod) {
        return contactMethod.getContactMethodType() == ContactMethod.ContactMethodType.PSTN_OTHER
                || contactMethod.getContactMethodType() == ContactMethod.ContactMethodType.PSTN_MOBILE
                || contactMethod.getContactMethodType() == ContactMethod.ContactMethodType.PSTN_WORK
                || contactMethod.getContactMethodType() == ContactMethod.ContactMethodType.PSTN_HOME;
    }

    private static int getContactMethodSortWeight(ContactMethod contactMethod) {

        // A contact method whose type is null makes this switch throw a NullPointerException, and
        // that exception propagates out of both comparators.
        switch (contactMethod.getContactMethodType()) {
            case JID:
                return 1;
            case TPTN:
                return 2;
            case PSTN_MOBILE:
                return 3;
            case PSTN_HOME:
                return 4;
            case PSTN_WORK:
                return 5;
            case PSTN_OTHER:
                return 6;
            case HANDLER:
                return 0;
            case EMAIL:
                return 7;
            default:
                return 8;
        }
    }

    public static void sortContactMethods(List<ContactMethod> contactMethods) {
        // Sorts the caller's list in place with the same weights as
        // CONTACT_METHOD_TYPE_COMPARATOR. Collections.sort is stable, so entries of equal weight
        // keep their relative order.
        Collections.sort(contactMethods, new Comparator<ContactMethod>() {
            @Override
            public int compare(ContactMethod a, ContactMethod b) {
                return getContactMethodSortWeight(a) - getContactMethodSortWeight(b);
            }
        });
    }

    /**
     * Returns the text after the last dot of the file name, e.g. "gz" for "a.tar.gz", or "" if
     * the name has no dot.
     */
    public static String getFileExtension(File file) {
        String name = file.getName();
        if (name.contains(".")) {
            // A leading dot counts, so ".bashrc" gives "bashrc"; a trailing dot, as in "file.",
            // gives "".
            return name.substring(name.lastIndexOf(".") + 1);
        }
        return "";
    }

    /**
     * @param contactMethods list of contact methods to evaluate the contained ContactMethodType of
     * @return true if the passed in list only contains ContactMethodType.JID, false is any other type is contained
     * at all
     */
    public static boolean containsJidContactMethodsOnly(List<ContactMethod> contactMethods) {
        // An empty list has no non-JID entry, so it returns true.
        for (ContactMethod cm : contactMethods) {
            if(!ContactMethod.ContactMethodType.JID.equals(cm.getContactMethodType()))
                return false;
        }
        return true;
    }

    public static Matchable.MatchableType getMatchableType(String type) {
        // Matching ignores case, so "Phone" maps to PSTN and "handle" maps to USER_NAME.
        // Unrecognised strings return null, and a null argument throws.
        String lowerType = type.toLowerCase();
        if ("phone".equals(lowerType)) {
            return Matchable.MatchableType.PSTN;
        } else if ("tptn".equals(lowerType)) {
            return Matchable.MatchableType.TPTN;
        } else if ("email".equals(lowerType)) {
            return Matchable.MatchableType.EMAIL;
        } else if ("handle".equals(lowerType)) {
            return Matchable.MatchableType.USER_NAME;
        }

        return null;
    }

    public static Verification.VerificationType getVerificationType(String type) {
        String lowerType = type.toLowerCase();
        if ("phone".equals(lowerType)) {
            return Verification.VerificationType.PSTN;
        } else if ("email".equals(lowerType)) {
            return Verification.VerificationType.EMAIL;
        }

        return null;
    }

    public static Matchable.MatchableStatus getMatchableStatus(String status) {
        // Matching ignores case, for example "VERIFIED" maps to VERIFIED. Any other value returns
        // null, and a null argument throws.
        String lowerStatus = status.toLowerCase();
        if ("new".equals(lowerStatus)) {
            return Matchable.MatchableStatus.NEW;
        } else if ("verified".equals(lowerStatus)) {
            return Matchable.MatchableStatus.VERIFIED;
        } else if ("deleted".equals(lowerStatus)) {
            return Matchable.MatchableStatus.DELETED;
        }

        return null;
    }

    public static String getLanguage(UserService userService) {
        String userLocaleStr = null;
        if (userService.getLoggedInUser() != null) {
            userLocaleStr = userService.getLoggedInUser().getLocale();
        }
        String result;

        // Only a locale with an underscore after at least one character is split, so "en_US" gives
        // "en". A bare "en", "_US" or a missing user falls back to the JVM default language
        // instead.
        if (!isEmpty(userLocaleStr) && userLocaleStr.indexOf('_') > 0) {
            result = userLocaleStr.substring(0, userLocaleStr.indexOf('_'));
        } else {
            result = Locale.getDefault().getLanguage();
        }

        return result;
    }

    public static Locale getLocale(GartaBexAPI api) {
        String language = Util.getLanguage(api.getUserService());
        CountryCode countryCode = Util.getCountryCode(api);
        // Joins the user-derived language with the stored country's two-letter code, for example
        // "en" and "US".
        return new Locale(language, countryCode.getAlpha2());
    }

    public static CountryCode getCountryCode(GartaBexAPI api) {
        return getCountryCode(api.getStorage(), api.getUserService());
    }

    public static CountryCode getCountryCode(StorageWrapper storage, UserService userService) {
        return storage.getCountryCode(userService);
    }

    public static String getCipherKey() {
        // A 16-character key drawn from the 62-character alphanumeric alphabet.
        return genRandPass(16);
    }

    public static String genRandPass(int length) {
        char[] chars = ("abcdefghijklmnopqrstuvwxyz" + "abcdefghijklmnopqrstuvwxyz".toUpperCase() + "0123456789")
                .toCharArray();
        int charCount = chars.length;

        // Each character is chosen independently and uniformly from the 62 symbols; a length of
        // zero or less returns "".
        Random rand = new SecureRandom();
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < length; i++) {
            sb.append(chars[rand.nextInt(charCount)]);
        }

        return sb.toString();
    }

    public static CallingService.CallAddressType getCallAddressTypeForContactMethod(ContactMethod contactMethod) {
        if(contactMethod == null) {
            return CallingService.CallAddressType.UNKNOWN;
        }
        // TPTN and all four PSTN kinds are dialled as PSTN, while HANDLER, EMAIL and any other
        // type map to UNKNOWN.
        switch (contactMethod.getContactMethodType()) {
            case JID:
                return CallingService.CallAddressType.JID;
            case TPTN:
            case PSTN_OTHER:
            case PSTN_MOBILE:
            case PSTN_WORK:
            case PSTN_HOME:
                return CallingService.CallAddressType.PSTN;
            default:
                return CallingService.CallAddressType.UNKNOWN;
        }
    }

    /**
     * Format phone number from E164 format to international format.
     * @param phoneNumber The phone number to format
     * @return The formatted phone number.
     */
    public static String getFormattedPhoneNumberFromE164(String phoneNumber) {
        String formattedPhoneNumber = "";
        try {
            // Parsing with a null region only succeeds when the number starts with '+'; any other
            // input throws and is logged, and the method returns "".
            formattedPhoneNumber = PhoneNumberUtil.getInstance().format(PhoneNumberUtil.getInstance().parse(phoneNumber, null), PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
            //Dropping the leading country code and the space after it from the international format
            formattedPhoneNumber = formattedPhoneNumber.substring(formattedPhoneNumber.indexOf(' ') + 1);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
        Logger.debug(TAG, "Formatted Phone Number = " + formattedPhoneNumber);
        return formattedPhoneNumber;
    }
}
