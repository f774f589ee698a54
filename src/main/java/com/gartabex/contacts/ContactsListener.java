/*
 * Declares callbacks for contact data: single and bulk contact updates, contact method updates,
 * per-contact and overall match completion, loads of contacts, personas, frequent people and
 * favorites, a favorites change, and the result of a persona search.
 */
package com.gartabex.contacts;

import com.gartabex.data.Contact;
import com.gartabex.data.ContactMethod;
import com.gartabex.data.Persona;
import java.util.List;

public interface ContactsListener {

    void onContactUpdated(Contact contact);

    void onContactMethodUpdated(ContactMethod contactMethod);

    void onContactMatchCompleted(Contact contact);

    void onContactsMatchCompleted();

    void onContactsUpdated(List<Contact> contacts);

    void onContactsLoaded(List<Contact> contacts);

    void onPersonasLoaded(List<Persona> personas);

    void onSearchFinished(Persona persona, ContactMethod contactMethod);

    void onFrequentPeopleLoaded(List<ContactMethod> contactMethods);

    void onFavoritesUpdated();

    void onFavoritesContactsLoaded(List<ContactMethod> favorites);
}
