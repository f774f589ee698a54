/*
 * Mutable contact method that ties one typed address to its persona and, optionally, to a device
 * contact. Its display string falls back from the contact's name, to the persona's name, to the
 * raw address. It equals any ContactMethod with the same address and type, which lets list lookups
 * such as conversation membership match methods held in other instances.
 */
package com.gartabex.data.impl;

import android.text.TextUtils;

import com.gartabex.data.Contact;
import com.gartabex.data.ContactMethod;
import com.gartabex.data.Persona;

public class ContactMethodImpl implements ContactMethod {

    private String address;
    private ContactMethodType contactMethodType;
    private String jid;
    private Persona persona;
    private Contact contact;
    private boolean favorite;

    /**
     * Leaves every field null or false; address and jid have no setters.
     */
    public ContactMethodImpl() {
    }

    public ContactMethodImpl(String address, ContactMethodType contactMethodType, Persona persona, Contact contact) {
        this.address = address;
        this.contactMethodType = contactMethodType;
        this.persona = persona;
        this.contact = contact;
        // Only a JID-typed address is copied into jid, which is read in toDebugString and nowhere
        // else here.
        if (contactMethodType == ContactMethodType.JID) {
            this.jid = address;
        }
    }

    @Override
    public ContactMethodType getContactMethodType() {
        return contactMethodType;
    }

    public void setContactMethodType(ContactMethodType contactMethodType) {
        this.contactMethodType = contactMethodType;
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public Persona getPersona() {
        return persona;
    }

    public void setPersona(Persona persona) {
        this.persona = persona;
    }

    @Override
    public Contact getContact() {
        return contact;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    @Override
    public String getDisplayString() {
        // Example: a contact with an empty display string and no persona yields the address
        // itself.
        String name = contact != null ? contact.getDisplayString() : null;
        if (TextUtils.isEmpty(name) && persona != null) {
            name = persona.getDisplayString();
        }
        return TextUtils.isEmpty(name) ? address : name;
    }

    @Override
    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    @Override
    public boolean canAddToFavorites() {
        // Any type except HANDLER qualifies, a null type included.
        return contactMethodType != ContactMethodType.HANDLER;
    }

    @Override
    public boolean isPstnType() {
        return contactMethodType == ContactMethodType.PSTN_MOBILE || contactMethodType == ContactMethodType.PSTN_HOME
                || contactMethodType == ContactMethodType.PSTN_WORK || contactMethodType == ContactMethodType.PSTN_OTHER;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ContactMethod)) {
            return false;
        }
        ContactMethod other = (ContactMethod) o;
        // TextUtils.equals counts two null addresses as equal; the types must match as well.
        return TextUtils.equals(address, other.getAddress()) && contactMethodType == other.getContactMethodType();
    }

    @Override
    public int hashCode() {
        // Uses the address only, so two methods that are equal here share a hash.
        return address == null ? 0 : address.hashCode();
    }

    public String toDebugString() {
        return "ContactMethod{address=" + address + ", type=" + contactMethodType + ", jid=" + jid
                + ", persona=" + (persona != null ? persona.getId() : null)
                + ", contact=" + (contact != null ? contact.getContactLookupKey() : null) + ", favorite=" + favorite + "}";
    }

    @Override
    public String toString() {
        // Only the address, so lists printed by string concatenation, as in
        // ConversationImpl.toString, show bare addresses.
        return address;
    }
}
