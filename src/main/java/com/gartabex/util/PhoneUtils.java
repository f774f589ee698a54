package com.gartabex.util;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

/**
 * Phone number parsing and formatting (libphonenumber). Numbers without a country code are read
 * in the device's country, or the US when it has none.
 */
public final class PhoneUtils {

    private PhoneUtils() {
    }

    private static String defaultRegion() {
        String country = Locale.getDefault().getCountry();
        return country == null || country.length() != 2 ? "US" : country.toUpperCase(Locale.US);
    }

    public static Phonenumber.PhoneNumber parsePhoneNumber(final String number) {
        return parsePhoneNumber(PhoneNumberUtil.getInstance(), number);
    }

    /** The parsed number, or null if {@code number} isn't one. */
    public static Phonenumber.PhoneNumber parsePhoneNumber(final PhoneNumberUtil util, final String number) {
        if (number == null || number.trim().length() == 0) {
            return null;
        }
        try {
            return util.parse(number, defaultRegion());
        } catch (NumberParseException e) {
            return null;
        }
    }

    public static boolean isValidPhoneNumber(final String number) {
        return isValidPhoneNumber(parsePhoneNumber(number));
    }

    public static boolean isValidPhoneNumber(final Phonenumber.PhoneNumber phoneNumber) {
        return phoneNumber != null && PhoneNumberUtil.getInstance().isValidNumber(phoneNumber);
    }

    /** E.164 form ("+15551234567"), or "" when it isn't a number. */
    public static String getPhoneNumberE164(final String number) {
        Phonenumber.PhoneNumber phoneNumber = parsePhoneNumber(number);
        return phoneNumber == null ? "" : getPhoneNumberE164(phoneNumber);
    }

    public static String getPhoneNumberE164(final Phonenumber.PhoneNumber phoneNumber) {
        return phoneNumber == null ? null
                : PhoneNumberUtil.getInstance().format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
    }

    public static String formatPhoneNumber(final String number) {
        return formatPhoneNumber(PhoneNumberUtil.getInstance(), number);
    }

    /** National format for numbers of the default country, international for others. */
    public static String formatPhoneNumber(final PhoneNumberUtil util, final String number) {
        Phonenumber.PhoneNumber phoneNumber = parsePhoneNumber(util, number);
        return phoneNumber == null ? number : formatPhoneNumber(phoneNumber);
    }

    public static String formatPhoneNumber(final Phonenumber.PhoneNumber phoneNumber) {
        if (phoneNumber == null) {
            return "";
        }
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        boolean local = defaultRegion().equals(util.getRegionCodeForNumber(phoneNumber));
        return util.format(phoneNumber, local ? PhoneNumberUtil.PhoneNumberFormat.NATIONAL
                : PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
    }

    public static String getNationalNumber(final PhoneNumberUtil util, final Phonenumber.PhoneNumber phoneNumber) {
        return phoneNumber == null ? null : util.getNationalSignificantNumber(phoneNumber);
    }

    /** The dialing code of a region ("US" gives 1), or 0 if unknown. */
    public static int getCorrectCountryCode(final String regionCode) {
        return regionCode == null ? 0
                : PhoneNumberUtil.getInstance().getCountryCodeForRegion(regionCode.toUpperCase(Locale.US));
    }

    /** The region code of a number ("US"), or null. */
    public static String getCountryFromCountryCode(final Phonenumber.PhoneNumber phoneNumber) {
        return phoneNumber == null ? null : PhoneNumberUtil.getInstance().getRegionCodeForNumber(phoneNumber);
    }

    /** The name at the index of {@code regionCode} in the parallel arrays, or the code itself. */
    public static String getCountryNameForRegionCode(final String[] regionCodes, final String[] countryNames,
                                                     final String regionCode) {
        for (int i = 0; regionCode != null && i < regionCodes.length && i < countryNames.length; i++) {
            if (regionCode.equalsIgnoreCase(regionCodes[i])) {
                return countryNames[i];
            }
        }
        return regionCode;
    }

    /** The code at the index of {@code countryName} in the parallel arrays, or null. */
    public static String getRegionCodeForCountryName(final String[] regionCodes, final String[] countryNames,
                                                     final String countryName) {
        for (int i = 0; countryName != null && i < regionCodes.length && i < countryNames.length; i++) {
            if (countryName.equalsIgnoreCase(countryNames[i])) {
                return regionCodes[i];
            }
        }
        return null;
    }
}
