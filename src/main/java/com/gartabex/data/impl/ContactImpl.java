/*
 * Extends PersonaImpl with address-book data: the device lookup key, local avatar paths and a
 * contact count, plus flags for being an app user, being invited and being complete. The
 * constructor fills the inherited persona fields through PersonaImpl's setters. The three flags
 * start false and are set afterwards.
 */
package com.gartabex.data.impl;

import com.gartabex.data.Contact;

public class ContactImpl extends PersonaImpl implements Contact {

    private String contactLookupKey;
    private String[] localAvatars;
    private int timesContacted;
    private boolean gartaBexContact;
    private boolean invited;
    private boolean complete;

    public ContactImpl(String contactLookupKey, String id, String firstName, String lastName, String displayName,
                       String avatarUrl, String lastSeen, int timesContacted, String[] localAvatars) {
        this.contactLookupKey = contactLookupKey;
        setId(id);
        setFirstName(firstName);
        setLastName(lastName);
        setDisplayName(displayName);
        setAvatarUrl(avatarUrl);
        setLastSeen(lastSeen);
        this.timesContacted = timesContacted;
        this.localAvatars = localAvatars;
    }

    @Override
    public String getContactLookupKey() {
        return contactLookupKey;
    }

    @Override
    public String[] getLocalAvatars() {
        // Returns the stored array itself, so a caller's changes to its elements show in this
        // contact.
        return localAvatars;
    }

    public void setLocalAvatars(String[] localAvatars) {
        this.localAvatars = localAvatars;
    }

    @Override
    public boolean isGartaBexContact() {
        return gartaBexContact;
    }

    public void setGartaBexContact(boolean gartaBexContact) {
        this.gartaBexContact = gartaBexContact;
    }

    @Override
    public boolean isInvited() {
        return invited;
    }

    @Override
    public void setInvited(boolean invited) {
        this.invited = invited;
    }

    public boolean isComplete() {
        return complete;
    }

    public void setIsComplete(boolean complete) {
        this.complete = complete;
    }
}
