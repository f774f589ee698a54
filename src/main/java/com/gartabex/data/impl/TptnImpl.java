/*
 * Holds a phone number record with server dates, country, carrier and last use as strings. The
 * status string is turned into the Status enum once at construction. Identity is by id when this
 * object has one, otherwise by phone number.
 */
package com.gartabex.data.impl;

import com.gartabex.data.Tptn;

import java.util.Locale;

public class TptnImpl implements Tptn {

    private final String id;
    private final String createdDate;
    private final String lastModifiedDate;
    private final String phoneNumber;
    private final String country;
    private final String carrier;
    private final String lastUse;
    private final Status status;

    public TptnImpl(String id, String createdDate, String lastModifiedDate, String phoneNumber, String country,
                    String carrier, String lastUse, String status) {
        this.id = id;
        this.createdDate = createdDate;
        this.lastModifiedDate = lastModifiedDate;
        this.phoneNumber = phoneNumber;
        this.country = country;
        this.carrier = carrier;
        this.lastUse = lastUse;
        this.status = parseStatus(status);
    }

    /**
     * Null or unknown names give a null status instead of an exception. Upper-casing lets a
     * lower-case name match the constant with the same letters.
     */
    private static Status parseStatus(String status) {
        if (status == null) {
            return null;
        }
        try {
            // Locale.ROOT keeps the case mapping the same on every device; some default locales
            // map letters such as 'i' differently.
            return Status.valueOf(status.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getPhoneNumber() {
        return phoneNumber;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public String getCreatedDate() {
        return createdDate;
    }

    @Override
    public String getLastModifiedDate() {
        return lastModifiedDate;
    }

    @Override
    public String getCountry() {
        return country;
    }

    @Override
    public String getCarrier() {
        return carrier;
    }

    @Override
    public String getLastUse() {
        return lastUse;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TptnImpl)) {
            return false;
        }
        TptnImpl other = (TptnImpl) o;
        // When this id is null, the phone numbers decide; a null id with a null phone number
        // equals only the same object.
        return id != null ? id.equals(other.id) : (phoneNumber != null && phoneNumber.equals(other.phoneNumber));
    }

    @Override
    public int hashCode() {
        // Uses the same id-then-phone-number order as equals, falling back to 0.
        return id != null ? id.hashCode() : (phoneNumber != null ? phoneNumber.hashCode() : 0);
    }
}
