/*
 * Declares a destroyable contacts source. It loads contacts and then fills in their methods in a
 * second call, loads the methods behind favorites, checks and populates the contact data, and maps
 * a phone number to a lookup key.
 */
package com.gartabex.contacts;

import com.gartabex.data.Contact;
import com.gartabex.data.ContactMethod;
import com.gartabex.data.Favorite;
import com.gartabex.npi.Destroyable;
import java.util.List;

public interface ContactsWrapper extends Destroyable {

    List<Contact> loadContactsInfo();

    List<Contact> loadContactsMethods(List<Contact> contacts);

    List<ContactMethod> loadContactMethodsForFavorites(List<Favorite> favorites);

    boolean isContactsDataEmpty();

    void populateContactsData();

    String getLookUpKey(String phoneNum);
}
