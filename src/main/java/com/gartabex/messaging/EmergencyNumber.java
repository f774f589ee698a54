package com.gartabex.messaging;

import com.gartabex.data.ContactMethod;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Emergency service numbers, which are never messaged or called through the service.
 */
public final class EmergencyNumber {

    /** Number to the ISO country it is first known for; the first match wins. */
    private static final Map<String, String> NUMBERS = new LinkedHashMap<String, String>();

    static {
        NUMBERS.put("911", "US");
        NUMBERS.put("112", "EU");
        NUMBERS.put("999", "GB");
        NUMBERS.put("000", "AU");
    }

    private EmergencyNumber() {
    }

    /** The digits of the address; a scheme or domain part (tel:, @host) is dropped. */
    private static String digits(final String address) {
        String value = address;
        final int at = value.indexOf('@');
        if (at >= 0) {
            value = value.substring(0, at);
        }
        return value.replaceAll("[^0-9]", "");
    }

    public static boolean isEmergencyContact(final String address) {
        return address != null && NUMBERS.containsKey(digits(address));
    }

    public static boolean isEmergencyContact(final ContactMethod contactMethod) {
        return contactMethod != null && isEmergencyContact(contactMethod.getAddress());
    }

    /** The country of an emergency number, or "" when the number is not one. */
    public static String getCountryFromEmergencyNumber(final String address) {
        if (address == null) {
            return "";
        }
        final String country = NUMBERS.get(digits(address));
        return country != null ? country : "";
    }
}
