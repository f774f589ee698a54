/*
 * Declares the contacts service, which also listens for GartaBexAPI state changes and is
 * destroyable. getContacts, getPersonas, getFrequentContactedPeople and getFavoriteContactMethods
 * return nothing, matching the ContactsListener callbacks onContactsLoaded, onPersonasLoaded,
 * onFrequentPeopleLoaded and onFavoritesContactsLoaded. Lookups by jid, phone, lookup key or
 * persona return their result directly. It also covers contact matching, online state and
 * last-seen minutes, most contacted people and favorites.
 */
package com.gartabex.contacts;

import com.gartabex.data.Contact;
import com.gartabex.data.ContactMethod;
import com.gartabex.data.ContactMethod.ContactMethodType;
import com.gartabex.data.Persona;
import com.gartabex.npi.Destroyable;
import com.gartabex.npi.GartaBexAPI;
import java.util.List;

public interface ContactsService extends GartaBexAPI.StateChangeListener, Destroyable {

    void registerContactsListener(ContactsListener listener);

    void unregisterContactsListener(ContactsListener listener);

    void getContacts(boolean forceLoad);

    void setDelayBetweenContactsUpdate(float time);

    ContactMethod getTptnFromPersona(Persona persona);

    boolean isContactLoading();

    ContactMethod getContactMethodFromPhone(String phone);

    void refreshMatchabelesFromPush(Persona personaForSendingMessage);

    Persona getPersonaByJid(String jid);

    Contact getContactByLookUpKey(String lookUpKey);

    Contact getContactFullInformation(Contact contact);

    void matchAllContacts(Persona loggedInUser);

    List<Contact> getGartaBexContacts();

    List<String> getActiveGartaBexJids();

    boolean isPersonaOnline(Persona persona);

    int getPersonaLastSeenMinutes(Persona persona);

    void updateLastSeenForJids(List<String> jidList);

    void getFrequentContactedPeople();

    void removeContactMethodFromMostContacted(ContactMethod contactMethod);

    boolean isFavorite(ContactMethod contactMethod);

    void removeContactMethodFromDeletedMostContactedMethods(ContactMethod contactMethod);

    void getPersonas();

    ContactMethod getContactMethodByJid(String jid);

    void onPermissionsGrated();

    /**
     * Takes the owning persona, the address and its type, and the persona and contact to attach to
     * the resulting contact method.
     */
    ContactMethod getAndAddContactMethod(Persona persona, String address, ContactMethodType type, Persona personaForContactMethod, Contact contactForContactMethod);

    Persona searchPersona(ContactMethod contactMethod);

    void addContactMethodToFavorites(ContactMethod contactMethod);

    /**
     * Unlike adding, removing a favorite returns a boolean result.
     */
    boolean removeContactMethodFromFavorites(ContactMethod contactMethod);

    void getFavoriteContactMethods();

    void matchValue(String value);
}
