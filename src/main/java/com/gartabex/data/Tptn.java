/*
 * Describes a phone number allocated to a persona: its ALLOCATED or RECLAIMED status, country,
 * carrier, and dates kept as strings.
 */
package com.gartabex.data;

import java.io.Serializable;

/** A phone number allocated to a persona. */
public interface Tptn extends Serializable {

    enum Status {
        ALLOCATED, RECLAIMED
    }

    String getId();

    String getPhoneNumber();

    Status getStatus();

    String getCreatedDate();

    String getLastModifiedDate();

    String getCountry();

    String getCarrier();

    String getLastUse();
}
