/*
 * Checks text against patterns compiled once: digits only, an http or https URL, a 4 to 8 digit
 * code inside a message, and a withheld caller id.
 */
package com.gartabex.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pattern checks on text.
 */
public final class RegexUtils {

    private static final Pattern DIGITS = Pattern.compile("\\d+");
    /**
     * The host is word characters, dots and hyphens, followed by an optional port and a path with
     * no whitespace; the input is trimmed first.
     */
    private static final Pattern URL = Pattern.compile("^(https?)://[\\w.-]+(:\\d+)?(/\\S*)?$", Pattern.CASE_INSENSITIVE);
    /**
     * The word boundaries stop a longer run of digits from giving a slice: "123456789" has no
     * match, while "code 4821." gives "4821".
     */
    private static final Pattern SHORT_CODE = Pattern.compile("\\b(\\d{4,8})\\b");
    /** Caller ids a network sends when the number is withheld. */
    private static final Pattern RESTRICTED = Pattern.compile(
            "^\\+?(anonymous|restricted|private|unknown|unavailable|0+)$", Pattern.CASE_INSENSITIVE);

    private RegexUtils() {
    }

    public static boolean isDigits(final String text) {
        // matches() needs the whole string to be digits, so "" and "12a" give false.
        return text != null && DIGITS.matcher(text).matches();
    }

    public static boolean isValidUrl(final String url) {
        return url != null && URL.matcher(url.trim()).matches();
    }

    /** The first 4 to 8 digit number in an SMS body, or "". */
    public static String getShortCode(final String text) {
        if (text == null) {
            return "";
        }
        Matcher matcher = SHORT_CODE.matcher(text);
        return matcher.find() ? matcher.group(1) : "";
    }

    public static boolean isRestrictedPhoneNumber(final String number) {
        // Example: " +Anonymous " is trimmed to "+Anonymous" and matches; "+000" matches as well.
        return number != null && RESTRICTED.matcher(number.trim()).matches();
    }
}
