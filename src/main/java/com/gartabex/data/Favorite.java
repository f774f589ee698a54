package com.gartabex.data;

/** A contact method the persona (owner) marked as favorite. */
public interface Favorite {

    String getLookUpKey();

    String getContactAddress();

    ContactMethod.ContactMethodType getContactMethodType();

    String getOwner();
}
