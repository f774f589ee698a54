package com.gartabex.data;

/** A persona as the user knows it, possibly backed by a device address-book entry. */
public interface Contact extends Persona {

    String getContactLookupKey();

    String[] getLocalAvatars();

    boolean isGartaBexContact();

    boolean isInvited();

    void setInvited(boolean invited);
}
