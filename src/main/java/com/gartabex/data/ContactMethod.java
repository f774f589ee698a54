package com.gartabex.data;

import java.io.Serializable;

/** One address (JID, phone number, e-mail, handle) of a persona or contact. */
public interface ContactMethod extends Serializable {

    enum ContactMethodType {
        EMAIL, PSTN_MOBILE, TPTN, JID, PSTN_HOME, PSTN_WORK, PSTN_OTHER, HANDLER
    }

    ContactMethodType getContactMethodType();

    String getAddress();

    Persona getPersona();

    Contact getContact();

    String getDisplayString();

    boolean isFavorite();

    boolean canAddToFavorites();

    boolean isPstnType();
}
