/*
 * Holds a favorite as four values fixed at construction: a look-up key, a contact address, the
 * type of that address and an owner string. Nothing is validated or derived; each getter returns
 * its constructor argument unchanged, so nulls pass straight through.
 */
package com.gartabex.data.impl;

import com.gartabex.data.ContactMethod;
import com.gartabex.data.Favorite;

public class FavoriteImpl implements Favorite {

    private final String lookUpKey;
    private final String contactAddress;
    private final ContactMethod.ContactMethodType contactMethodType;
    private final String owner;

    public FavoriteImpl(String lookUpKey, String contactAddress, ContactMethod.ContactMethodType contactMethodType, String owner) {
        this.lookUpKey = lookUpKey;
        this.contactAddress = contactAddress;
        this.contactMethodType = contactMethodType;
        this.owner = owner;
    }

    @Override
    public String getLookUpKey() {
        return lookUpKey;
    }

    @Override
    public String getContactAddress() {
        return contactAddress;
    }

    @Override
    public ContactMethod.ContactMethodType getContactMethodType() {
        return contactMethodType;
    }

    @Override
    public String getOwner() {
        return owner;
    }
}
