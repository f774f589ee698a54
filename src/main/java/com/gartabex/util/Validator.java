package com.gartabex.util;

import java.util.regex.Pattern;

/**
 * Field validators that return OK (1) or a reason code. No reason code equals 1, so callers can
 * compare the result against OK.
 */
public class Validator {
    private static final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile("^[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+)*@"
                    + "(?:[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?\\.)+[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?$");

    // letters and numbers, optionally joined by a single hyphen or whitespace
    private static final Pattern FIRSTNAME_PATTERN = Pattern.compile("^[\\p{L}0-9]+((-|\\s)[\\p{L}0-9]+)?$");

    /**
     * Same rule as first names: "Jean-Luc" and "Mary Ann" pass, while "Anne-Marie Claire" fails
     * because only one joiner is allowed.
     */
    private static final Pattern LASTNAME_PATTERN = Pattern.compile("^[\\p{L}0-9]+((-|\\s)[\\p{L}0-9]+)?$");

    public static final int OK = 1;
    public static final int REASON_GENERAL_ERROR = -1;

    // Password error codes
    public static final int REASON_PASSWORD_EMPTY = 2;
    public static final int REASON_PASSWORD_TOO_LONG = 6;
    public static final int REASON_PASSWORD_TOO_SHORT = 7;
    // Email error codes
    public static final int REASON_EMAIL_EMPTY = 9;
    public static final int REASON_EMAIL_TOO_LONG = 3;
    public static final int REASON_EMAIL_TOO_SHORT = 4;
    public static final int REASON_EMAIL_FORMAT_INVALID = 5;

    // PSTN error codes
    public static final int REASON_PSTN_EMPTY = 12;
    public static final int REASON_PSTN_TOO_SHORT = 11;
    public static final int REASON_PSTN_TOO_LONG = 10;

    public static final int REASON_TPTN_EMPTY = 21;
    public static final int REASON_TPTN_TOO_SHORT = 20;
    public static final int REASON_TPTN_TOO_LONG = 19;

    public static final int REASON_FIRSTNAME_EMPTY = 17;
    public static final int REASON_FIRSTNAME_TOO_SHORT = 13;
    public static final int REASON_FIRSTNAME_TOO_LONG = 14;

    public static final int REASON_LASTNAME_EMPTY = 18;
    public static final int REASON_LASTNAME_TOO_SHORT = 15;
    public static final int REASON_LASTNAME_TOO_LONG = 16;

    // Age error codes
    public static final int REASON_AGE_FAILED = 8;

    /**
     * These two are returned only by isRegistrationUsernameValid.
     */
    private static final int REASON_FIELD_TOO_SHORT = 100;
    private static final int REASON_FIELD_TOO_LONG = 101;

    public static final int REASON_FIRSTNAME_INVALID = 22;
    public static final int REASON_LASTNAME_INVALID = 23;
    public static final int REASON_PASSWORD_INVALID = 24;

    /**
     * Constants for PSTN minimum length
     */
    public static final int PSTN_MIN_LENGTH = 6;

    /**
     * Constant for TPTN minimum length
     */
    public static final int TPTN_MIN_LENGTH = 3;

    private static final int PASSWORD_MAX_LENGTH = 255;
    private static final int PASSWORD_MIN_LENGTH = 6;
    private static final int USERNAME_MAX_LENGTH = 40;
    private static final int USERNAME_MIN_LENGTH = 4;
    private static final int PSTN_MAX_LENGTH = 20;
    private static final int TPTN_MAX_LENGTH = 20;
    private static final int FIRSTNAME_MAX_LENGTH = 50;
    private static final int FIRSTNAME_MIN_LENGTH = 1;
    private static final int LASTNAME_MAX_LENGTH = 50;
    private static final int LASTNAME_MIN_LENGTH = 1;
    private static final int DEFAULT_MINIMUM_AGE = 13;

    /**
     * Returns 1 if the email is valid, otherwise one of the REASON_EMAIL_* constants.
     *
     * @param email The email to validate
     * @return result 1 if the email is valid, otherwise one of the REASON_EMAIL_* constants.
     */
    public static int isEmailValid(String email) {
        if (Util.isEmpty(email)) {
            return REASON_EMAIL_EMPTY;
        }

        // Check if email matches the requirements
        if (!EMAIL_ADDRESS_PATTERN.matcher(email).matches()) {
            return REASON_EMAIL_FORMAT_INVALID;
        }

        // The 64-character limit applies to the whole address, not only the local part.
        if (email.length() > 64) {
            return REASON_EMAIL_TOO_LONG;
        }

        return OK;
    }

    /**
     * Checks if username can be deemed as valid
     *
     * @param username username string to check for validity
     *
     * @return OK if parameter username is valid, otherwise one of the REASON_FIELD_* codes
     */
    public static int isRegistrationUsernameValid(String username) {
        // Null and "" report TOO_SHORT because there is no separate empty code. Accepted lengths
        // are 4 to 40.
        if (username == null || username.length() == 0) {
            return REASON_FIELD_TOO_SHORT;
        }
        if (username.length() < USERNAME_MIN_LENGTH) {
            return REASON_FIELD_TOO_SHORT;
        }
        if (username.length() > USERNAME_MAX_LENGTH) {
            return REASON_FIELD_TOO_LONG;
        }
        return OK;
    }

    /**
     * Checks if password can be deemed as valid
     *
     * @param password password string to check for validity
     *
     * @return OK if parameter password is valid, otherwise one of the REASON_PASSWORD_* constants
     */
    public static int isPasswordValid(String password) {
        if (password == null || password.length() == 0) {
            return REASON_PASSWORD_EMPTY;
        }
        // Lengths count UTF-16 chars; accepted passwords have 6 to 255.
        if (password.length() < PASSWORD_MIN_LENGTH) {
            return REASON_PASSWORD_TOO_SHORT;
        }
        if (password.length() > PASSWORD_MAX_LENGTH) {
            return REASON_PASSWORD_TOO_LONG;
        }
        return OK;
    }

    /**
     * Validates a first name
     *
     * @param firstName first name to check for validity
     *
     * @return returns one of FIRSTNAME_* contants depending on error condition or 1 if first name
     *         is valid
     */
    public static int isFirstNameValid(String firstName) {
        if (firstName == null || firstName.length() == 0) {
            return REASON_FIRSTNAME_EMPTY;
        }
        if (firstName.length() < FIRSTNAME_MIN_LENGTH) {
            return REASON_FIRSTNAME_TOO_SHORT;
        }
        if (firstName.length() > FIRSTNAME_MAX_LENGTH) {
            return REASON_FIRSTNAME_TOO_LONG;
        }
        // The pattern runs only after the length checks, so an over-long name reports TOO_LONG
        // even if its characters are also invalid.
        if (!FIRSTNAME_PATTERN.matcher(firstName).matches()) {
            return REASON_FIRSTNAME_INVALID;
        }
        return OK;
    }

    /**
     * Validates a last name
     *
     * @param lastName last name to check for validity
     *
     * @return returns one of LASTNAME_* contants depending on error condition or 1 if last name is
     *         valid
     */
    public static int isLastNameValid(String lastName) {
        if (lastName == null || lastName.length() == 0) {
            return REASON_LASTNAME_EMPTY;
        }
        if (lastName.length() < LASTNAME_MIN_LENGTH) {
            return REASON_LASTNAME_TOO_SHORT;
        }
        if (lastName.length() > LASTNAME_MAX_LENGTH) {
            return REASON_LASTNAME_TOO_LONG;
        }
        if (!LASTNAME_PATTERN.matcher(lastName).matches()) {
            return REASON_LASTNAME_INVALID;
        }
        return OK;
    }

    /**
     * Validates the format of phone numbers. Examples of accepted formats:
     * 15556661234
     * +352 555 6612 34
     * 555 66 12345
     * (555) 660-1234
     *
     * @param phoneNumber - the phone number string to be validated
     *
     * @return 1 if the phone number is valid, otherwise one of the REASON_PSTN_* constants.
     */
    public static int isPstnValid(String phoneNumber) {
        if (Util.isEmpty(phoneNumber)) {
            return REASON_PSTN_EMPTY;
        }

        // Removing all spaces, parentheses, brackets and hyphens
        String userInputPstnStr = normalizePhoneNumber(phoneNumber);

        if (userInputPstnStr.length() < PSTN_MIN_LENGTH) {
            return REASON_PSTN_TOO_SHORT;
        }

        if (userInputPstnStr.length() > PSTN_MAX_LENGTH) {
            return REASON_PSTN_TOO_LONG;
        }

        return OK;
    }

    public static int isTptnValid(String phoneNumber) {
        if (Util.isEmpty(phoneNumber)) {
            return REASON_TPTN_EMPTY;
        }

        // Removing all spaces, parentheses, brackets and hyphens
        String userInputTptnStr = normalizePhoneNumber(phoneNumber);

        // Accepted TPTN lengths after normalization are 3 to 20.
        if (userInputTptnStr.length() < TPTN_MIN_LENGTH) {
            return REASON_TPTN_TOO_SHORT;
        }

        if (userInputTptnStr.length() > TPTN_MAX_LENGTH) {
            return REASON_TPTN_TOO_LONG;
        }

        return OK;
    }

    private static String normalizePhoneNumber(String phoneNumber) {
        String normalized = null;

        // Null input returns null; both callers reject empty input first.
        if (phoneNumber != null) {
            StringBuffer strp = new StringBuffer(phoneNumber);
            for ( int i = 0; i < strp.length(); i++ ) {
                char c = strp.charAt(i);
                // Dots, plus signs and any other characters are kept and count toward the length.
                if ( c == ' ' || c == '(' || c == ')' || c == '[' || c == ']' || c == '-' ) {
                    strp.deleteCharAt(i);
                    // Stepping back re-checks the character that shifted into position i, so runs
                    // like " (" are fully removed.
                    i--;
                }
            }
            normalized = strp.toString();
        }

        return normalized;
    }

    /**
     * Returns 1 if the passed string is a not empty username, otherwise one of the REASON_EMAIL_*
     * constants.
     * 
     * @param username the username to check
     * @return result 1 if the username is valid, otherwise one of the REASON_EMAIL_* constants.
     */
    public static int isUsernameValid(String username) {
        // Shares REASON_EMAIL_EMPTY with isEmailValid. Whitespace-only input counts as empty.
        if (Util.isEmpty(username)) {
            return REASON_EMAIL_EMPTY;
        }
        return OK;
    }

    /**
     * Returns the Age Restriction Code
     * 
     * @param specifiedUserBirthAge the user specified age
     *
     * @return the age restriction validation code
     */
    public static int isAgeRestrictionPassed(int specifiedUserBirthAge) {
        int result = OK;

        // 13 passes and 12 fails; the same threshold starts the lowest band in
        // UserUtil.getAgeRange.
        if (specifiedUserBirthAge < DEFAULT_MINIMUM_AGE) {
            result = REASON_AGE_FAILED;
        }

        return result;
    }
}
