/*
 * Models a persona as plain name and profile fields plus two guarded lists: contact methods and
 * numbers. Methods touching the lists are synchronized on the instance and hand out copies, so
 * callers never iterate the live lists. getDisplayString picks a label from the name fields first,
 * then the user name, then the JID address. The scalar setters are unsynchronized.
 */
package com.gartabex.data.impl;

import android.text.TextUtils;

import com.gartabex.data.ContactMethod;
import com.gartabex.data.Persona;
import com.gartabex.data.Tptn;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PersonaImpl implements Persona {

    private String id;
    private String firstName;
    private String lastName;
    private String displayName;
    private String avatarUrl;
    private String sex;
    private String userName;
    private String lastSeen;
    private String selfUrl;
    /**
     * Guarded by this. The field is not final because setContactMethods swaps in a fresh copy
     * instead of changing the old list.
     */
    private List<ContactMethod> contactMethods = new ArrayList<ContactMethod>();
    private final List<Tptn> tptns = new ArrayList<Tptn>();

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public synchronized ContactMethod getJidContactMethod() {
        // Returns the first JID in list order, or null when none is held.
        for (ContactMethod contactMethod : contactMethods) {
            if (contactMethod.getContactMethodType() == ContactMethod.ContactMethodType.JID) {
                return contactMethod;
            }
        }
        return null;
    }

    @Override
    public synchronized List<ContactMethod> getContactMethods() {
        return new ArrayList<ContactMethod>(contactMethods);
    }

    public synchronized void setContactMethods(List<ContactMethod> contactMethods) {
        // Copying keeps later changes to the caller's list out of this persona; a null list throws
        // from the ArrayList constructor.
        this.contactMethods = new ArrayList<ContactMethod>(contactMethods);
    }

    /** Adds the method unless one with the same address is already held. */
    public synchronized void addContactMethod(ContactMethod contactMethod) {
        if (contactMethod == null) {
            return;
        }
        for (ContactMethod held : contactMethods) {
            // Duplicates are judged by address alone, not type. TextUtils.equals treats two null
            // addresses as equal. For example, with "x" held as a JID, adding "x" as a TPTN method
            // is ignored.
            if (held == contactMethod || TextUtils.equals(held.getAddress(), contactMethod.getAddress())) {
                return;
            }
        }
        contactMethods.add(contactMethod);
    }

    public synchronized void removeContactMethodByJid(String jid) {
        // The iterator's remove avoids a ConcurrentModificationException, and the loop keeps
        // going, so every JID with that address is dropped, not just the first.
        Iterator<ContactMethod> iterator = contactMethods.iterator();
        while (iterator.hasNext()) {
            ContactMethod contactMethod = iterator.next();
            if (contactMethod.getContactMethodType() == ContactMethod.ContactMethodType.JID
                    && TextUtils.equals(contactMethod.getAddress(), jid)) {
                iterator.remove();
            }
        }
    }

    public synchronized void removeAllTptnContactMethods() {
        Iterator<ContactMethod> iterator = contactMethods.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getContactMethodType() == ContactMethod.ContactMethodType.TPTN) {
                iterator.remove();
            }
        }
        // The number list is cleared together with the TPTN contact methods, so hasTptn reports
        // false afterwards.
        tptns.clear();
    }

    @Override
    public String getDisplayString() {
        if (!TextUtils.isEmpty(displayName)) {
            return displayName;
        }
        // Missing parts become empty strings and trim removes the spare space. A first name alone
        // gives just that name, and two nulls give "", which falls through.
        String name = ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
        if (!name.isEmpty()) {
            return name;
        }
        if (!TextUtils.isEmpty(userName)) {
            return userName;
        }
        // This locks the instance only for the JID lookup; the name checks above read the fields
        // without locking.
        ContactMethod jid = getJidContactMethod();
        return jid != null ? jid.getAddress() : null;
    }

    @Override
    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    @Override
    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    @Override
    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    public String getLastSeen() {
        return lastSeen;
    }

    public void setLastSeen(String lastSeen) {
        this.lastSeen = lastSeen;
    }

    public String getSelfUrl() {
        return selfUrl;
    }

    public void setSelfUrl(String selfUrl) {
        this.selfUrl = selfUrl;
    }

    @Override
    public synchronized List<Tptn> getTptns() {
        return new ArrayList<Tptn>(tptns);
    }

    public synchronized void addTptn(Tptn tptn) {
        // Unlike addContactMethod, there is no duplicate or null check, so the same number can be
        // held twice.
        tptns.add(tptn);
    }

    @Override
    public synchronized boolean hasTptn() {
        return !tptns.isEmpty();
    }

    @Override
    public String toString() {
        // The name part comes from getDisplayString and can be null when no name, user name or JID
        // is held.
        return "Persona{id=" + id + ", jid=" + getJidContactMethod() + ", name=" + getDisplayString() + "}";
    }
}
