/*
 * Keeps one shared in-memory object per contact, persona and contact method, and uses them to load
 * the address book, resolve entries to server personas, track presence and manage favorites.
 * Address-book loads, matching and most server requests run on the injected executor. Own presence
 * updates run on a private single-thread executor. Every path creates or finds objects through
 * getContact, keyed by jid or lookup key, and getAndAddContactMethod, keyed by normalized address,
 * so all callers share the same instances. contactsLock guards the contact list, the favorites and
 * the loading flags, and a match waits on it until a running load calls notifyAll. Results reach
 * registered listeners through the report methods, each posted to the UI thread.
 */
package com.gartabex.contacts.impl;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.gartabex.configuration.FirebaseConfigService;
import com.gartabex.contacts.ContactsListener;
import com.gartabex.contacts.ContactsService;
import com.gartabex.contacts.ContactsWrapper;
import com.gartabex.data.CallLog;
import com.gartabex.data.Contact;
import com.gartabex.data.ContactMethod;
import com.gartabex.data.ContactMethod.ContactMethodType;
import com.gartabex.data.Conversation;
import com.gartabex.data.Favorite;
import com.gartabex.data.Persona;
import com.gartabex.data.User;
import com.gartabex.data.impl.ContactImpl;
import com.gartabex.data.impl.ContactMethodImpl;
import com.gartabex.data.impl.FavoriteImpl;
import com.gartabex.data.impl.PersonaImpl;
import com.gartabex.data.impl.UserImpl;
import com.gartabex.database.DatabaseWrapper;
import com.gartabex.exceptions.GartabexAuthorizationException;
import com.gartabex.messaging.EmergencyNumber;
import com.gartabex.messaging.MessageWrapper;
import com.gartabex.network.NetworkService;
import com.gartabex.network.UrlHelper;
import com.gartabex.network.responses.GetLastSeenForAllContactsResponse;
import com.gartabex.network.responses.GetPersonaByJidResponse;
import com.gartabex.network.responses.MatchByJidContactsResponse;
import com.gartabex.network.responses.MatchContactResponse;
import com.gartabex.network.responses.TrackMatchablesResponse;
import com.gartabex.npi.Destroyable;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.npi.UIHandler;
import com.gartabex.storage.StorageWrapper;
import com.gartabex.user.AuthenticationListener;
import com.gartabex.user.UserService;
import com.gartabex.util.HashUtils;
import com.gartabex.util.JidUtil;
import com.gartabex.util.Logger;
import com.gartabex.util.PhoneUtils;
import com.gartabex.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class used for getting information about the contacts
 *
 */
public class ContactsServiceImpl implements ContactsService, AuthenticationListener, GartaBexAPI.StateChangeListener, Destroyable {

    private static final String TAG = ContactsServiceImpl.class.getName();
    /**
     * Wall-clock milliseconds of the last address-book refresh started by
     * addressBookContactsChanged or its delayed retry. At 0 the first check always passes, since
     * the current time minus 0 exceeds any normal delay.
     */
    private long lastSuccessfulUpdate = 0L;

    /**
     * Milliseconds of the last successful own-presence patch. At 0 the throttle in updatePresence
     * is skipped, so the first patch goes out at once.
     */
    private long lastPresenceUpdate = 0L;

    /**
     * Modes for getContact: ALWAYS (1) asks the server even for a cached entry, IF_NOT_EXIST (2)
     * only for a newly created one, and NEVER (3) makes no request.
     */
    public static final int UPDATE_BY_JID_NEVER = 3;
    /**
     * Address-book contacts in display order, wrapped as a synchronized list; loadAllContacts
     * replaces the whole list, so code holding the old reference keeps seeing the old list.
     */
    private List<Contact> contacts;
    /**
     * Contact methods behind the stored favorites, as loaded by the contacts wrapper; added to and
     * removed from under contactsLock.
     */
    private List<ContactMethod> favoriteContacts;
    /**
     * Favorite records from the database; each carries the jid of the owning persona, so favorites
     * of other personas are filtered out by comparing that owner.
     */
    private List<Favorite> favorites;
    private ScheduledThreadPoolExecutor scheduledThreadPoolExecutor;

    /**
     * Chunk size for loading contact methods: 120 contacts are loaded as ranges 0–50, 50–100 and
     * 100–120.
     */
    private int step = 50;

    /**
     * getContactMethodsByJids sends a list of up to this many jids in one request and splits
     * longer lists into slices of ten.
     */
    private static final int SPLIT_SIZE_MATCHING = 10;

    private static final int UPDATE_BY_JID_ALWAYS = 1;
    private static final int UPDATE_BY_JID_IF_NOT_EXIST = 2;
    /**
     * Minimum milliseconds between two own last-seen patches; a call 30000 ms after the last patch
     * is skipped.
     */
    private static final long PRESENCE_PATCH_THRESHOLD = 50000L;
    /**
     * Minutes of last-seen age still counted as online by isPersonaOnline when the message wrapper
     * gives no answer.
     */
    private static final long PRESENCE_THRESHOLD = 5L;
    /**
     * Milliseconds between address-book refreshes (300000 ms is five minutes). It is static and
     * not final, so setDelayBetweenContactsUpdate changes it for every instance.
     */
    private static float DELAY_BETWEEN_CONTACTS_UPDATE = 300000.0F;
    /**
     * Cache of contacts and personas keyed by jid when one is known and otherwise by lookup key,
     * so each key maps to one shared object; accessed under its own monitor.
     */
    private final HashMap<String, Contact> factoryContacts;
    /**
     * Set once a load has finished and reset by destroy; read and written under contactsLock.
     */
    private boolean hasLoadedContacts = false;
    /**
     * True while getContacts is loading; matchAllContactsSync waits on contactsLock while it is
     * set.
     */
    private boolean isLoading = false;
    /**
     * Cache of contact methods keyed by address, which for phone types is the E.164 form produced
     * in getAndAddContactMethod.
     */
    private final Map<String, ContactMethod> factoryContactMethods;
    /**
     * Listener list; each report method iterates it while holding its monitor, which is also the
     * lock register and unregister take.
     */
    private volatile List<ContactsListener> contactsListeners;
    /**
     * Only used by destroy around clearing the listeners.
     */
    private final Object listenerLock;
    /**
     * Monitor for contacts, favorites, favoriteContacts and the loading flags, and the wait/notify
     * object that lets matching wait for a running load.
     */
    private final Object contactsLock;
    /**
     * Stored personas are requested from the database only once per instance; the flag stays false
     * if no database wrapper was present, so a later load retries.
     */
    private boolean havePersonasBeenLoaded = false;
    private ContactsWrapper contactsWrapper;
    private NetworkService networkService;
    private DatabaseWrapper dataBaseWrapper;
    private StorageWrapper storage;
    private UserService userService;
    private ExecutorService executorService;
    private UIHandler uiHandler;

    /**
     * Set to false by the presence task only when it runs to its end; early returns leave it
     * unchanged.
     */
    private AtomicBoolean isPresenceRunning = new AtomicBoolean(false);

    private final FirebaseConfigService firebaseConfigService;

    private final MessageWrapper messageWrapper;
    private final UrlHelper urlHelper;
    /**
     * A single thread, so presence tasks run one at a time in submission order and the
     * lastPresenceUpdate throttle sees the previous task's result.
     */
    private ExecutorService presenceExecutorService;
    /**
     * Written by the app state callbacks; gates address-book refreshes in
     * addressBookContactsChanged and its delayed retry.
     */
    private boolean isForegrounded = false;
    private int previousHash = Integer.MIN_VALUE;

    /**
     * Stores the injected services and registers as an authentication listener. It creates its own
     * presence executor and one-thread scheduler, while the main executor is the one passed in.
     * Lists start empty and both caches start empty.
     */
    public ContactsServiceImpl(ContactsWrapper contactsWrapper, MessageWrapper messageWrapper,
                               NetworkService networkService, DatabaseWrapper dataBaseWrapper,
                               StorageWrapper storage, ExecutorService executorService,
                               UserService userService, UIHandler uiHandler, FirebaseConfigService firebaseConfigService,
                               UrlHelper urlHelper) {
        this.factoryContacts = new HashMap<String, Contact>();
        this.factoryContactMethods = new HashMap<String, ContactMethod>();
        this.contactsWrapper = contactsWrapper;
        this.networkService = networkService;
        this.dataBaseWrapper = dataBaseWrapper;
        this.storage = storage;
        this.userService = userService;
        this.executorService = executorService;
        this.presenceExecutorService = Executors.newSingleThreadExecutor();
        this.uiHandler = uiHandler;
        this.firebaseConfigService = firebaseConfigService;
        this.userService.registerAuthenticationListener(this);
        this.messageWrapper = messageWrapper;
        this.urlHelper = urlHelper;
        this.listenerLock = new Object();
        this.contactsLock = new Object();
        this.contactsListeners = Collections.synchronizedList(new ArrayList<ContactsListener>());
        contacts = Collections.synchronizedList(new ArrayList<Contact>());
        favoriteContacts = new ArrayList<ContactMethod>();
        favorites = new ArrayList<Favorite>();
        queuedContacts = new ArrayList<Contact>();
        scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(1);
    }

    /**
     * Adding the same listener twice has no effect, so each listener gets each event once.
     */
    public void registerContactsListener(ContactsListener listener) {
        synchronized (contactsListeners) {
            if (!contactsListeners.contains(listener)) {
                contactsListeners.add(listener);
            }
        }

    }

    /**
     * Removing a listener that was never registered leaves the list unchanged.
     */
    public void unregisterContactsListener(ContactsListener listener) {
        synchronized (contactsListeners) {
            contactsListeners.remove(listener);
        }
    }

    /**
     * Public entry; loads without the refresh behaviour, so listeners get onContactsLoaded rather
     * than a match.
     */
    public void getContacts(final boolean forceLoad) {
        getContacts(forceLoad, false);
    }

    /**
     * Does nothing when the executor is missing or shut down, for example after destroy has set it
     * to null. All work runs on the executor, so the call returns at once.
     */
    private void getContacts(final boolean forceLoad, final boolean isRefreshRequest) {
        if (executorService == null || executorService.isShutdown()) {
            return;
        }
        this.executorService.execute(new Runnable() {

            public void run() {
                boolean areContactListsLoaded;
                synchronized (contactsLock) {
                    // A non-empty list, no running load, no force and no refresh means the cached
                    // list is reported without touching the address book.
                    areContactListsLoaded = !contacts.isEmpty() && !isLoadingContacts() && !forceLoad && !isRefreshRequest;
                }


                if (areContactListsLoaded) {
                    reportContactsLoaded(contacts);
                    return;
                }

                // A second load is never started while one runs. If contacts were loaded and no
                // force was asked, the current list is reported. If a load is only running, this
                // call reports nothing and listeners hear from the running load.
                if (isLoadingContacts() || (hasLoadedContacts() && !forceLoad)) {

                    if (hasLoadedContacts()) {
                        reportContactsLoaded(contacts);
                    }
                } else {
                    // Set before any loading work so concurrent calls take the branch above
                    // instead of starting a second load.
                    setIsLoading(true);
                    if (dataBaseWrapper != null) {

                        // Favorites come from the database first, and then their contact methods
                        // from the contacts wrapper, because getFavoriteContactMethods pairs the
                        // two lists.
                        favorites = dataBaseWrapper.getFavorites();

                        favoriteContacts = contactsWrapper.loadContactMethodsForFavorites(favorites);

                        // Queues a separate task on the executor that reports the favorites; it
                        // reads favorites and contacts when it runs, not now.
                        getFavoriteContactMethods();

                        // Times the full address-book load for the debug log.
                        long start = System.currentTimeMillis();
                        loadAllContacts();
                        Logger.debugTime("loadAllContacts", start);
                    }
                    // The finished flag and the cleared loading flag change under contactsLock
                    // together, so a match waiting on the lock sees both before notifyAll wakes
                    // it.
                    synchronized (contactsLock) {
                        hasLoadedContacts = true;
                        setIsLoading(false);
                        // A refresh by a logged-in user with a current persona goes on to match
                        // all contacts, which ends in onContactsMatchCompleted instead of
                        // onContactsLoaded; every other case reports the loaded list.
                        if (isRefreshRequest && userService != null && userService.isLoggedIn() && userService.getLoggedInUser().getCurrentPersona() != null) {
                            matchAllContacts(userService.getLoggedInUser().getCurrentPersona());
                        } else {
                            reportContactsLoaded(contacts);
                        }
                        Logger.debug(TAG, "Notifying all waiting objects");
                        contactsLock.notifyAll();
                    }
                }
            }
        });
    }
    /**
     * Loads the address book with the stored jid matches resolved against the server.
     */
    private void loadAllContacts() {
        loadAllContacts(true);
    }

    /**
     * Rebuilds the contact list in this order: named contacts, stored jid matches resolved, sort,
     * contacts data populated, personas read once, contact methods loaded in chunks, unnamed
     * contacts added if they have methods, then one onContactsUpdated. Matching runs before
     * methods are loaded, so it works on the cached contact objects.
     */
    private void loadAllContacts(boolean includeMatchingContacts) {
        contacts = Collections.synchronizedList(new ArrayList<Contact>());

        HashMap<String, String> jidMatchableContacts = null;

        if (dataBaseWrapper != null) {
            // Maps contact lookup key to matched persona jid; later code finds the key again from
            // a jid through HashUtils.getKeyByValue.
            jidMatchableContacts = dataBaseWrapper.getAllMatchedPersonaJids();
        }

        List<Contact> contactList = null;
        if (contactsWrapper != null) {
            contactList = contactsWrapper.loadContactsInfo();
        }

        List<Contact> contactsWithDisplayString = new ArrayList<>();
        List<Contact> contactsWithoutDisplayString = new ArrayList<>();

        if (contactList != null) {
            for (Contact contact : contactList) {
                // Contacts with an empty display string are held back; below they are kept only if
                // loading their methods finds at least one.
                if (Util.isEmpty(contact.getDisplayString())) {
                    contactsWithoutDisplayString.add(contact);
                } else {
                    contactsWithDisplayString.add(contact);
                }
            }
        }

        synchronized (contactsLock) {
            contacts.addAll(contactsWithDisplayString);
        }

        if (includeMatchingContacts) {
            // Resolves the stored jid matches through the network before sorting; it returns at
            // once when there is no map or no logged-in user.
            findByJidSublistSync(jidMatchableContacts);
        }

        synchronized (contactsLock) {
            // Sorted under contactsLock; sortContacts also locks the list itself.
            sortContacts(contacts);
        }

        // Asks the wrapper to fill its contacts data only when it reports it as empty.
        if (contactsWrapper != null && contactsWrapper.isContactsDataEmpty()) {
            contactsWrapper.populateContactsData();
        }

        if (!havePersonasBeenLoaded) {
            if (null != dataBaseWrapper) {
                // Asks the database for stored personas, passing this service, once per instance.
                dataBaseWrapper.getPersonas(this);
                havePersonasBeenLoaded = true;
            } else {
                Logger.debug(TAG, "databaseWrapper is null, so setting havePersonasBeenLoaded to false");
                havePersonasBeenLoaded = false;
            }
        }

        // Load the contact methods in chunks of "step" contacts
        synchronized (contacts) {
            // Each slice is a view of contacts; the list's own monitor is held so no other locked
            // access changes it while slices are loaded.
            for (int i = 0; i < contacts.size(); i += step) {
                int maxValue = i + step;
                if (maxValue > contacts.size()) {
                    maxValue = contacts.size();
                }
                Logger.debug(TAG, "getContacts() -> Loading info for " + contacts.subList(i, maxValue).size() + " contacts");
                if (contactsWrapper != null) {
                    contactsWrapper.loadContactsMethods(contacts.subList(i, maxValue));
                }
            }
        }


        // Contacts without a display string are only kept if they have at least one contact method
        for (int i = 0; i < contactsWithoutDisplayString.size(); i += step) {
            int maxValue = i + step;
            if (maxValue > contactsWithoutDisplayString.size()) {
                maxValue = contactsWithoutDisplayString.size();
            }
            // Same chunking as above: 70 unnamed contacts are loaded as 0–50 and 50–70.
            List<Contact> contactSubList = contactsWithoutDisplayString.subList(i, maxValue);

            Logger.debug(TAG, "getContacts() -> Loading info for " + contactSubList.size() + " contacts");
            if (contactsWrapper != null) {
                contactsWrapper.loadContactsMethods(contactSubList);
            }

            // Only contacts that ended up with at least one method are added. The list is
            // re-sorted after each chunk so it stays in order between chunks.
            List<Contact> contactsWithContactMethods = new ArrayList<>();
            for (Contact contact : contactSubList) {
                if (contact.getContactMethods() != null && contact.getContactMethods().size() > 0) {
                    contactsWithContactMethods.add(contact);
                }
            }

            synchronized (contactsLock) {
                contacts.addAll(contactsWithContactMethods);
                sortContacts(contacts);
            }
        }

        // One bulk update with the new list after all chunks are in.
        reportContactsUpdated(contacts);
    }

    /**
     * Takes milliseconds and changes the static field, so the new delay applies to every instance
     * from the next check on.
     */
    public void setDelayBetweenContactsUpdate(float time) {
        Logger.debug(TAG, "Setting DELAY_BETWEEN_CONTACTS_UPDATE to: " + time);
        DELAY_BETWEEN_CONTACTS_UPDATE = time;
    }

    /**
     * Returns the first TPTN method of the persona, or null when there is none; the persona and
     * its method list must not be null.
     */
    public ContactMethod getTptnFromPersona(Persona persona) {
        ContactMethod retVal = null;
        for (ContactMethod contactMethod : persona.getContactMethods()) {
            if (contactMethod.getContactMethodType().equals(ContactMethodType.TPTN)) {
                retVal = contactMethod;
                break;
            }
        }

        return retVal;
    }

    public boolean isContactLoading() {
        return isLoadingContacts();
    }

    /*
     * Finds the contact method for the given phone number, also looking up the national format of the number
     */
    public ContactMethod getContactMethodFromPhone(String phone) {
        ContactMethod contactMethod = null;
        if (phone != null) {
            synchronized (factoryContactMethods) {
                contactMethod = factoryContactMethods.get(phone);
            }
            if (contactMethod == null) {
                // Without a cache hit the wrapper is asked for a lookup key. If it knows none, the
                // number is parsed and tried again in national form.
                String contactLookUpKey = contactsWrapper.getLookUpKey(phone);
                if (contactLookUpKey == null && (phone != null && phone.length() > 0)) {
                    String nationalNumber = PhoneUtils.getNationalNumber(PhoneNumberUtil.getInstance(), PhoneUtils.parsePhoneNumber(phone));
                    contactLookUpKey = contactsWrapper.getLookUpKey(nationalNumber);
                }
                if (contactLookUpKey != null && !contactLookUpKey.isEmpty()) {
                    List<ContactMethod> contactMethods = getContactMethodsByLookUpKey(contactLookUpKey);

                    // Each method's address is compared to the phone as passed in, ignoring case;
                    // if none is equal the result stays null even when a lookup key was found.
                    for (ContactMethod method : contactMethods) {
                        if (method.getAddress().equalsIgnoreCase(phone)) {
                            contactMethod = method;
                            break;
                        }
                    }
                }
            }
        }

        return contactMethod;
    }

    /**
     * Requests the tracked matchables from the server and applies them to the local contacts
     *
     * @param personaForSendingMessage
     */
    @Override
    public void refreshMatchabelesFromPush(Persona personaForSendingMessage) {
        // The persona is only checked for null. The tracked matchables are fetched on the caller's
        // thread and applied to the contacts.
        if (personaForSendingMessage != null) {
            getTrackedMatchables();
        }
    }

    /**
     * Creates a placeholder entry for an unknown jid and asks the server to fill it in the
     * background; the result is cast to Persona.
     */
    public Persona getPersonaByJid(String jid) {
        return (Persona) getContact(jid, null, UPDATE_BY_JID_IF_NOT_EXIST);
    }

    /**
     * Never asks the server. An unknown key creates and caches an empty contact; a null key
     * returns null.
     */
    @Override
    public Contact getContactByLookUpKey(String lookUpKey) {
        return getContact(null, lookUpKey, UPDATE_BY_JID_NEVER);
    }

    @Override
    // Loads the missing contact methods of an incomplete contact in the background
    public Contact getContactFullInformation(final Contact contact) {
        ContactImpl newContact = ((ContactImpl) getContactByLookUpKey(contact.getContactLookupKey()));
        if (!newContact.isComplete()) {
            executorService.execute(new Runnable() {

                public void run() {
                    ArrayList<Contact> contactList = new ArrayList<Contact>();
                    contactList.add(contact);
                    contactsWrapper.loadContactsMethods(contactList);
                    reportContactUpdated(contact);
                }
            });
        }

        return contact;
    }

    /**
     * we will requests all our local contacts from the server and resolve them to JID, or in other words PERSONA
     *
     * @param loggedInUser Persona
     */
    public void matchAllContacts(final Persona loggedInUser) {
        matchAllContacts(loggedInUser, false);
    }

    /**
     * @param loggedInUser Persona
     * @param isRefreshRequest True to report a contacts update when done, false to report the match completion
     */
    private void matchAllContacts(final Persona loggedInUser, final boolean isRefreshRequest) {
        executorService.execute(new Runnable() {

            public void run() {
                matchAllContactsSync(loggedInUser);
                if (isRefreshRequest) {
                    reportContactsUpdated(contacts);
                } else {
                    reportContactsMatchCompleted();
                }
            }
        });
    }

    /**
     * Removes every stored persona match of the local contacts
     */
    private void removeAllMatches() {
        // Clears every stored persona jid and the GartaBex flag of all loaded contacts. It returns
        // early when there are no contacts.
        synchronized (contactsLock) {
            if (this.contacts == null || this.contacts.size() < 1) return;

            for (Contact contact : contacts) {
                ((ContactImpl) contact).setGartaBexContact(false);
                // Each stored jid of the contact is removed from the database and from the
                // contact's methods; a contact with no stored list is skipped.
                List<String> jidlist = dataBaseWrapper.getMatchedPersonasJids(contact.getContactLookupKey());
                if (jidlist == null) continue;
                for (String jid : jidlist) {
                    dataBaseWrapper.removeMatchedPersonaJid(contact.getContactLookupKey(), jid);
                    ((ContactImpl) contact).removeContactMethodByJid(jid);
                }
            }
        }
    }

    /**
     * Resolves the matched persona jids of the contacts with the server, in chunks
     */
    private void findByJidSublistSync(HashMap<String, String> jidMatchableContacts) {
        // Resolves jids in batches of 15 and collects every jid it sends into unmatchedJidList,
        // removing the ones the server returns. After the batches, all still-unresolved jids are
        // sent once more in a single request. For 40 jids the batches are 0–15, 15–30 and 30–40.
        // An authorization failure logs the user out and stops; other errors are logged, and that
        // batch's jids stay unresolved for the final request.
        if (null == jidMatchableContacts) return;
        User loggedInUser = null;
        if (userService != null) {
            loggedInUser = userService.getLoggedInUser();
        }
        if (loggedInUser == null) {
            Logger.debug(TAG, "findByJidSublistSync(): no user is logged in, doing nothing");
            return;
        }

        // The user's network is sent as the country code with each request.
        String countryCode = ((UserImpl) loggedInUser).getNetwork();

        List<String> jidList = new ArrayList<String>(jidMatchableContacts.values());
        int maxAltDs = 15;
        int j = 0;
        List<String> unmatchedJidList = new ArrayList<String>();
        while (j < jidMatchableContacts.size()) {
            List<String> sublist;
            int k = maxAltDs;
            // When fewer than 15 remain, the batch shrinks: with 40 jids and j = 30, k = 10 and
            // the slice is 30–40.
            if (j + maxAltDs >= jidMatchableContacts.size()) k = jidMatchableContacts.size() - j;

            sublist = jidList.subList(j, j + k);
            unmatchedJidList.addAll(sublist);

            MatchByJidContactsResponse matchByJid = null;
            try {
                matchByJid = networkService.matchByJidForAllContacts(sublist, countryCode);

            } catch (GartabexAuthorizationException e) {
                Logger.error(TAG, e);
                if (userService != null) {
                    userService.logout();
                }
                return;
            } catch (Exception e) {Logger.error(TAG, e);}

            // A missing body or an empty persona array resolves nothing in this batch; its jids
            // stay in the unresolved list.
            if (matchByJid == null || matchByJid.getResponseBody() == null || matchByJid.getResponseBody().getPersonas().getPersonas().length <= 0) {
                if (matchByJid != null && matchByJid.getResponseCode() == 0) {
                    //Trying to avoid the timeout
                    Logger.debug("***KAI***", "Trying to avoid the timeout and infinite loop");
                }
            } else {
                for (MatchByJidContactsResponse.Persona resolvedPersona : matchByJid.getResponseBody().getPersonas().getPersonas()) {
                    // Each returned persona is traced back to its contact lookup key through the
                    // map's values, then its cached contact gets the persona attached.
                    handleJidMatchContact(resolvedPersona, getContactByLookUpKey(HashUtils.getKeyByValue(jidMatchableContacts, resolvedPersona.getJid())));
                    unmatchedJidList.remove(resolvedPersona.getJid());
                }
            }
            // j moves by 15 even for a short last batch, which ends the loop because j then
            // reaches or passes the size.
            j += maxAltDs;
        }

        // Only authorization failures are caught here.
        if (!unmatchedJidList.isEmpty() && networkService != null) {
            MatchByJidContactsResponse matchByJid = null;
            try {
                matchByJid = networkService.matchByJidForAllContacts(unmatchedJidList, countryCode);
            } catch (GartabexAuthorizationException e) {
                e.printStackTrace();

                if (userService != null) {
                    userService.logout();
                }
                return;
            }


            if (matchByJid != null && matchByJid.getResponseBody() != null && matchByJid.getResponseBody().getPersonas().getPersonas().length > 0) {
                for (MatchByJidContactsResponse.Persona resolvedPersona : matchByJid.getResponseBody().getPersonas().getPersonas()) {
                    handleJidMatchContact(resolvedPersona, getContactByLookUpKey(HashUtils.getKeyByValue(jidMatchableContacts, resolvedPersona.getJid())));
                    unmatchedJidList.remove(resolvedPersona.getJid());
                }
            }
        }
    }

    /**
     * Collects the not yet matched phone numbers, e-mails and handles of our local contacts
     * and reports the contacts as updated
     *
     * @param loggedInUser Persona
     */
    private void matchAllContactsSync(Persona loggedInUser) {
        if (userService == null) {
            return;
        }
        User user = userService.getLoggedInUser();
        if (user == null) {
            Logger.debug(TAG, "matchAllContactsSync(): no user is logged in, doing nothing");
            return;
        }

        // While a load runs, the match waits once on contactsLock until the load's notifyAll, so
        // it works on the finished list.
        synchronized (contactsLock) {
            if (isLoading) {
                Logger.debug(TAG, "sleeping match");
                try {
                    contactsLock.wait();
                } catch (InterruptedException e) {
                    Logger.error(TAG, e);
                }
                Logger.debug(TAG, "waking match");
            }

        }

        // fields maps each candidate address to its contact lookup key in insertion order;
        // matchableFields holds the addresses actually sent.
        LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();
        List<String> matchableFields = new ArrayList<String>();
        Set<String> matchedPersonaFields = null;
        if (dataBaseWrapper != null) {
            // Addresses already matched in the database are skipped, so repeated matches only send
            // new entries.
            matchedPersonaFields = dataBaseWrapper.getContactMethods();
            synchronized (contactsLock) {
                if (contacts == null) return;
                for (Contact contact : contacts) {
                    List<ContactMethod> list = getContactMethodsByLookUpKey(contact.getContactLookupKey());
                    for (ContactMethod contactMethod : list) {
                        if (Util.isPSTNContactMethod(contactMethod)) {
                            // Phone numbers are keyed and sent in E.164 form, so a reply value can
                            // be found in fields directly.
                            String phoneE164 = PhoneUtils.getPhoneNumberE164(contactMethod.getAddress());
                            if (!matchedPersonaFields.contains(phoneE164)) {
                                fields.put(phoneE164, contact.getContactLookupKey());
                                matchableFields.add(phoneE164);
                            }
                        } else if (contactMethod.getContactMethodType() == ContactMethodType.EMAIL) {
                            // E-mails are checked and keyed in lowercase but sent as written. A
                            // value with capitals comes back as sent, misses the exact key, and is
                            // found by the lowercase fallback below.
                            if (!matchedPersonaFields.contains(contactMethod.getAddress().toLowerCase())) {
                                fields.put(contactMethod.getAddress().toLowerCase(), contact.getContactLookupKey());
                                matchableFields.add(contactMethod.getAddress());
                            }

                        } else if (contactMethod.getContactMethodType() == ContactMethodType.HANDLER) {
                            // Handles are checked, keyed and sent exactly as written.
                            if (!matchedPersonaFields.contains(contactMethod.getAddress())) {
                                fields.put(contactMethod.getAddress(), contact.getContactLookupKey());
                                matchableFields.add(contactMethod.getAddress());
                            }
                        }
                    }
                }
            }
            // The new addresses are remembered, then asked about; each match is attached to its contact.
            dataBaseWrapper.saveContactsMatching(fields);
            if (!matchableFields.isEmpty()) {
                MatchContactResponse response;
                try {
                    // An authorization failure logs the user out and returns before the update is
                    // reported.
                    response = networkService.matchContacts(urlHelper.getMatchingUrl(), matchableFields, ((UserImpl) user).getNetwork());
                } catch (GartabexAuthorizationException e) {
                    Logger.error(TAG, e);
                    userService.logout();
                    return;
                }
                if (response != null && response.getResponseBody() != null) {
                    for (MatchContactResponse.MatchContact match : response.getResponseBody()) {
                        // Exact key first, then lowercase for e-mails. If neither is known the key
                        // is null, getContactByLookUpKey returns null and the match is skipped.
                        String lookUpKey = fields.containsKey(match.getValue()) ? fields.get(match.getValue()) : fields.get(match.getValue().toLowerCase());
                        Contact contact = getContactByLookUpKey(lookUpKey);
                        if (contact != null) {
                            handleMatchContact(match, contact);
                        }
                    }
                }
            }
        }
        // Reported even when the database wrapper is missing and nothing was matched.
        reportContactsUpdated(contacts);

    }

    /*
    Method will query the server for Tracked Matchables TRACKED MATCHES
     */
    private void getTrackedMatchables() {
        TrackMatchablesResponse accessResponse = null;

        if (networkService != null && userService != null && userService.getLoggedInUser() != null) {
            accessResponse = networkService.getTrackedMatchables(userService.getLoggedInUser().getUserId());

            if (accessResponse != null && urlHelper.isSuccessful(accessResponse) && accessResponse.getResponseBody() != null) {
                // Only a successful response with a body and at least one tracked entry is
                // applied.
                if (accessResponse.getResponseBody().get_embedded().getTrackedMatchables().length > 0) {

                    for (MatchContactResponse.MatchContact aMatch : accessResponse.getResponseBody().get_embedded().getTrackedMatchables()) {
                        String address = aMatch.getValue();
                        Logger.debug("KAI", "matchContact " + aMatch + " matchcontact value " + aMatch.getValue());
                        if (address != null) {
                            Contact aContact = getContactByLookUpKey(dataBaseWrapper.getContactLookUpKey(address));
                            if (aContact != null)
                                handleMatchContact(aMatch, aContact);
                        }
                    }
                }
            }
        }
    }

    /**
     * Resolved a contact and assign to that contact a contact method containing a TRACKED MATCH
     */
    private void handleMatchContact(MatchContactResponse.MatchContact matchContact, Contact contact) {
        MatchContactResponse.Persona resolvedPersona = matchContact.getPersona();
        if (matchContact.isMatchable()) {
            // Finds or creates the persona for the jid without a server request; its JID method is
            // linked to the local contact.
            ContactImpl persona = (ContactImpl) getContact(resolvedPersona.getJid(), null, UPDATE_BY_JID_NEVER, contact);
            persona.setId(resolvedPersona.getId());
            persona.setFirstName(resolvedPersona.getFirstName());
            persona.setLastName(resolvedPersona.getLastName());
            persona.setDisplayName(resolvedPersona.getDisplayName());
            persona.setAvatarUrl(resolvedPersona.getAvatarUrl());
            persona.setSex(resolvedPersona.getSex());
            persona.setLastSeen(resolvedPersona.getLastSeen());
            persona.setUserName(resolvedPersona.getHandle());
            // Adds the persona's JID method to the contact's list and points the method at both
            // the persona and the contact.
            getAndAddContactMethod(contact, resolvedPersona.getJid(), ContactMethodType.JID, persona, contact);
            if (matchContact.getType().equals(MatchContactResponse.MATCH_TYPE_TPTN)) {
                // For TPTN matches the matched value becomes a TPTN method; a cached PSTN method
                // at the same E.164 address is upgraded to TPTN by getAndAddContactMethod.
                getAndAddContactMethod(contact, matchContact.getValue(), ContactMethodType.TPTN, persona, contact);
            }
            ((ContactImpl) contact).setGartaBexContact(true);
            if (null != dataBaseWrapper) {
                // The stored link and persona let later loads match this contact by jid without
                // sending its addresses again.
                dataBaseWrapper.saveMatchedPersonaJid(contact.getContactLookupKey(), resolvedPersona.getJid());
                dataBaseWrapper.savePersona(resolvedPersona.getJid(), persona);
            }
        } else {
            ((ContactImpl) contact).removeContactMethodByJid(resolvedPersona.getJid());
            if (null != dataBaseWrapper) {
                dataBaseWrapper.removeMatchedPersonaJid(contact.getContactLookupKey(), resolvedPersona.getJid());
                dataBaseWrapper.removePersona(resolvedPersona.getJid());
                // if there are no matched personas left for this contact then it is no GartaBex contact anymore
                List<String> jids = dataBaseWrapper.getMatchedPersonasJids(contact.getContactLookupKey());
                // The contact is only marked as not a GartaBex contact when no stored persona jid
                // is left for it.
                if (null == jids || jids.size() < 1) {
                    ((ContactImpl) contact).setGartaBexContact(false);
                }
            }
        }
    }

    /**
     * Same persona filling as the matchable branch of handleMatchContact, but without a TPTN
     * method and without writing to the database.
     */
    private void handleJidMatchContact(MatchByJidContactsResponse.Persona resolvedPersona, Contact contact) {
        // Fills the shared persona for the jid from the response and links its jid method to the
        // local contact, which is then flagged as a GartaBex contact.
        Persona persona = (Persona) getContact(resolvedPersona.getJid(), null, UPDATE_BY_JID_NEVER, contact);
        ((ContactImpl) persona).setId(resolvedPersona.getId());
        ((ContactImpl) persona).setFirstName(resolvedPersona.getFirstName());
        ((ContactImpl) persona).setLastName(resolvedPersona.getLastName());
        ((ContactImpl) persona).setDisplayName(resolvedPersona.getDisplayName());
        ((ContactImpl) persona).setAvatarUrl(resolvedPersona.getAvatarUrl());
        ((ContactImpl) persona).setSex(resolvedPersona.getSex());
        ((ContactImpl) persona).setLastSeen(resolvedPersona.getLastSeen());
        ((ContactImpl) persona).setUserName(resolvedPersona.getHandle());
        getAndAddContactMethod(contact, resolvedPersona.getJid(), ContactMethodType.JID, persona, contact);

        ((ContactImpl) contact).setGartaBexContact(true);
    }

    /*
    Adds the given persona jids as contact methods of the contact
     */
    private void handleLocalMatchContacts(List<String> resolvedPersonas, Contact contact) {

        // Every jid in the list is attached to the contact, which is then marked as a GartaBex
        // contact. An empty list changes nothing.
        for (String persona : resolvedPersonas) {
            // A jid not yet cached creates a persona and triggers a background server fill.
            Contact person = getContact(persona, null, UPDATE_BY_JID_IF_NOT_EXIST, contact);
            getAndAddContactMethod(contact, persona, ContactMethodType.JID, person, contact);
            ((ContactImpl) contact).setGartaBexContact(true);
        }

    }

    /**
     * Returns a new list, so callers can change it without touching the cached contacts; it is
     * empty when no contacts are loaded.
     */
    public List<Contact> getGartaBexContacts() {
        List<Contact> gartaBexContacts = new ArrayList<Contact>();
        synchronized (contactsLock) {
            if (contacts == null)
                return gartaBexContacts;
            for (Contact contact : contacts) {
                if (contact.isGartaBexContact())
                    gartaBexContacts.add(contact);
            }
        }

        return gartaBexContacts;
    }

    /**
     * Gathers the jids the user is in touch with: JID methods of loaded contacts, JID favorites of
     * the current persona, JID methods in conversations, and call-log parties. The logged-in jid
     * is removed at the end. A set drops duplicates, so order is not kept. Without a user service
     * or a logged-in user the list is empty.
     */
    public List<String> getActiveGartaBexJids() {

        Set<String> activeSnJids = new HashSet<>();

        User user = null;
        if (null == userService) return new ArrayList<>(activeSnJids);

        user = userService.getLoggedInUser();
        if (null == user) return new ArrayList<>(activeSnJids);

        // The current persona must have a JID method; its address filters favorites and is removed
        // from the result.
        String loggedInJid = user.getCurrentPersona().getJidContactMethod().getAddress();

        synchronized (contactsLock) {
            if (null != contacts) {

                for (Contact contact : contacts) {
                    List<ContactMethod> contactMethods = contact.getContactMethods();

                    if (null != contactMethods) {

                        for (ContactMethod contactMethod : contactMethods) {

                            if (contactMethod.getContactMethodType().equals(ContactMethodType.JID)) {
                                activeSnJids.add(contactMethod.getAddress());
                            }
                        }
                    }
                }
            }

            if (null != favorites) {

                for (Favorite favorite : favorites) {

                    if (favorite.getContactMethodType().equals(ContactMethodType.JID) && favorite.getOwner().equals(loggedInJid)) {
                        activeSnJids.add(favorite.getContactAddress());
                    }
                }
            }
        }


        if (null != dataBaseWrapper) {
            // Conversations of the current persona only; the returned object is cast to a list of
            // conversations.
            List<Conversation> conversations = (List<Conversation>) dataBaseWrapper.getConversations(user.getCurrentPersona(), this);
            if (null != conversations) {

                for (Conversation conversation : conversations) {
                    List<ContactMethod> contactMethods = conversation.getContactMethods();

                    if (null != contactMethods) {

                        for (ContactMethod contactMethod : contactMethods) {

                            if (contactMethod.getContactMethodType().equals(ContactMethodType.JID)) {
                                activeSnJids.add(contactMethod.getAddress());
                            }
                        }
                    }
                }
            }

            List<CallLog> callLogs = (List<CallLog>) dataBaseWrapper.getCallHistory(this);
            if (null != callLogs) {

                for (CallLog callLog : callLogs) {
                    ContactMethod otherPartyContactMethod = callLog.getOtherPartyContactMethod();

                    if (null != otherPartyContactMethod && otherPartyContactMethod.getContactMethodType().equals(ContactMethodType.JID)) {
                        activeSnJids.add(otherPartyContactMethod.getAddress());
                    }
                }
            }
        }


        // The user's own jid is removed even if it came from a conversation or call log.
        activeSnJids.remove(loggedInJid);
        return new ArrayList<>(activeSnJids);

    }

    /**
     * lastSeen holds epoch milliseconds as text. An empty, unparsable or non-positive value gives
     * Integer.MAX_VALUE. Otherwise the age is in whole minutes, truncated: 180000 ms ago gives 3
     * and 119999 ms gives 1.
     */
    public int getPersonaLastSeenMinutes(Persona persona) {
        if (null == persona) return Integer.MAX_VALUE;

        String timeString = persona.getLastSeen();
        if (Util.isEmpty(timeString)) return Integer.MAX_VALUE;



        long timeMillis = 0;
        try {
            timeMillis = Long.parseLong(timeString);
        } catch (Exception e) {
            // Bad timeString
        }

        if (timeMillis <= 0) return Integer.MAX_VALUE;

        return (int) ((System.currentTimeMillis() - timeMillis) / 60000);
    }

    /**
     * A non-null answer from the message wrapper for the jid decides. Otherwise a last seen of 5
     * minutes or less counts as online, so 6 minutes or Integer.MAX_VALUE counts as offline.
     */
    public boolean isPersonaOnline(Persona persona) {
        if (null == persona) return false;

        ContactMethod contactMethod = persona.getJidContactMethod();
        if (null != contactMethod) {
            Boolean result = messageWrapper.isOnline(contactMethod.getAddress());
            if (null != result) {
                return result;
            }
        }

        return getPersonaLastSeenMinutes(persona) <= PRESENCE_THRESHOLD;
    }

    /**
     * Queues work on the presence thread. The first part fetches last-seen for every cached JID
     * method plus the user's own persona and updates the cached objects. The second part patches
     * the user's own last-seen, throttled. Without a logged-in user nothing happens.
     */
    public void updatePresence(final boolean isLastSeenRequest, final boolean isUpdatingMyPresence) {

        if (presenceExecutorService == null) {
            return;
        }

        presenceExecutorService.execute(new Runnable() {

            @Override
            public void run() {

                User loggedInUser = null;
                if (null != userService && userService.isLoggedIn()) {
                    loggedInUser = userService.getLoggedInUser();
                }
                if (loggedInUser == null) {
                    Logger.debug(TAG, "updatePresence(): no user logged in currently, ignoring request");
                    return;
                }

                if (isLastSeenRequest) {
                    String countryCode = ((UserImpl) loggedInUser).getNetwork();
                    List<String> userJidList = new ArrayList<String>();
                    HashMap<String, Persona> personaMap = new HashMap<String, Persona>();
                    // Each cached JID method maps its address to its contact when it has one, else
                    // to its persona; that object gets the contact event below.
                    synchronized (factoryContactMethods) {
                        for (ContactMethod contactMethod : factoryContactMethods.values()) {
                            if (contactMethod != null && contactMethod.getContactMethodType().equals(ContactMethodType.JID)) {
                                personaMap.put(contactMethod.getAddress(), contactMethod.getContact() != null ? contactMethod.getContact() : contactMethod.getPersona());
                                userJidList.add(contactMethod.getAddress());
                            }
                        }
                    }

                    // The user's own persona is added so its last-seen is refreshed too.
                    personaMap.put(loggedInUser.getCurrentPersona().getJidContactMethod().getAddress(), loggedInUser.getCurrentPersona());
                    userJidList.add(loggedInUser.getCurrentPersona().getJidContactMethod().getAddress());

                    GetLastSeenForAllContactsResponse lastSeenResponse = null;
                    try {
                        lastSeenResponse = networkService.getLastSeenForAllContacts(userJidList, countryCode);
                    } catch (GartabexAuthorizationException e) {
                        e.printStackTrace();

                        if (userService != null) {
                            userService.logout();
                        }
                        return;
                    }

                    if (lastSeenResponse != null && lastSeenResponse.getResponseBody() != null && lastSeenResponse.getResponseBody().getPersonas() != null) {
                        for (GetLastSeenForAllContactsResponse.Persona personaApi : lastSeenResponse.getResponseBody().getPersonas().getPersonas()) {
                            // getPersonaByJid finds the cached persona, or creates one and starts
                            // a server fill for a jid not seen before.
                            Persona factoryPersona = getPersonaByJid(personaApi.getJid());
                            if (factoryPersona != null) {
                                PersonaImpl updatedPersona = (PersonaImpl) factoryPersona;
                                updatedPersona.setLastSeen(personaApi.getLastSeen());
                                updatedPersona.setSelfUrl(personaApi.getFormattedSelfRefString());
                                updatedPersona.setAvatarUrl(personaApi.getAvatarUrl());
                            }

                            Persona disPatchNotify = personaMap.get(personaApi.getJid());
                            // Only entries mapped to a Contact get lastSeen, avatar and a
                            // per-contact event; plain personas are updated above without an
                            // event.
                            if (disPatchNotify instanceof Contact) {
                                ContactImpl updatedContact = (ContactImpl) disPatchNotify;
                                updatedContact.setLastSeen(personaApi.getLastSeen());
                                updatedContact.setAvatarUrl(personaApi.getAvatarUrl());
                                reportContactUpdated((Contact) disPatchNotify);
                            }
                        }
                        // One bulk event after all personas are applied.
                        reportContactsUpdated(contacts);


                    }
                }

                if (isUpdatingMyPresence) {
                    try {
                        // Patches only with a network service, when no patch was made yet or more
                        // than 50000 ms have passed, and when the config service allows auto
                        // posting. Otherwise it logs "#5" and skips.
                        if ((null != networkService) &&
                                ((lastPresenceUpdate == 0) || (System.currentTimeMillis() - lastPresenceUpdate > PRESENCE_PATCH_THRESHOLD)) &&
                                firebaseConfigService.shouldAutoPost()) {

                            Logger.debug(TAG, "updatePresence #4");

                            // A missing persona id triggers a synchronous user fetch; the id is
                            // checked again after it.
                            if (loggedInUser.getCurrentPersona().getId() == null || loggedInUser.getCurrentPersona().getId().length() == 0) {
                                userService.fetchUserSync("");
                            }

                            if (loggedInUser.getCurrentPersona().getId() != null && loggedInUser.getCurrentPersona().getId().length() > 0) {

                                // The request targets the persona URL plus "/" and the persona id.
                                String personaUrl = urlHelper.getGetPersonaUrl().concat("/").concat(loggedInUser.getCurrentPersona().getId());

                                networkService.updateCurrentPersonaLastSeen(personaUrl);

                                // Stamped only after the request, so a skipped or failed patch
                                // does not restart the throttle.
                                lastPresenceUpdate = System.currentTimeMillis();
                            } else {
                                Logger.debug(TAG, "BIG ERROR PERSONA ID IS NULL");
                            }

                        } else {
                            Logger.debug(TAG, "updatePresence #5");
                        }
                    } catch (GartabexAuthorizationException e) {
                        e.printStackTrace();
                        userService.logout();
                        return;
                    }
                }

                isPresenceRunning.set(false);
            }
        });
    }

    @Override
    public void updateLastSeenForJids(List<String> jidList) {
        boolean needsNotify = false;
        String currentTime = String.valueOf(System.currentTimeMillis());
        for (String jid : jidList) {
            Contact existingContact = null;
            synchronized (factoryContacts) {
                existingContact = factoryContacts.get(jid);
            }
            if (existingContact != null) {
                ((ContactImpl) existingContact).setLastSeen(currentTime);
                reportContactUpdated(existingContact);
                needsNotify = true;
            }
        }
        if (needsNotify) {
            reportContactsUpdated(contacts);
        }
    }

    /**
     * In the background, reads the most contacted jids for the current persona's JID method and
     * turns each into a contact method. getContactMethodByJid may create new entries and start
     * server fills. The result is reported even when empty or when no user is logged in.
     */
    public void getFrequentContactedPeople() {
        if (executorService != null) {

            executorService.execute(new Runnable() {

                public void run() {
                    List<ContactMethod> frequentContactMethodList = new ArrayList<ContactMethod>();
                    if (dataBaseWrapper != null && userService != null && userService.isLoggedIn()) {
                        List<String> jidMostContacted = dataBaseWrapper.getFrequentContactedJids(userService.getLoggedInUser().getCurrentPersona().getJidContactMethod());
                        Logger.debug(TAG, "jidMostContacted " + jidMostContacted);
                        Logger.debug(TAG, "jidMostContacted size" + jidMostContacted.size());
                        if (jidMostContacted.size() > 0) {
                            for (String jid : jidMostContacted) {
                                ContactMethod contactMethod = getContactMethodByJid(jid);
                                if (contactMethod != null) {
                                    frequentContactMethodList.add(contactMethod);
                                }
                            }
                        }

                    }
                    reportFrequentPeopleContacted(frequentContactMethodList);
                }
            });
        }
    }

    @Override
    public void removeContactMethodFromMostContacted(ContactMethod contactMethod) {
        executorService.execute(new Runnable() {

            public void run() {
                dataBaseWrapper.saveDeletedFrequentContact(contactMethod);
            }
        });


    }

    /**
     * Builds a favorite record from the method's contact lookup key, address, type and the current
     * persona's jid, and asks whether an equal record is stored. It needs a method with a contact
     * and a logged-in user.
     */
    public boolean isFavorite(ContactMethod contactMethod) {
        Favorite favoriteContact = new FavoriteImpl(contactMethod.getContact().getContactLookupKey(), contactMethod.getAddress(), contactMethod.getContactMethodType(), userService.getLoggedInUser().getCurrentPersona().getJidContactMethod().getAddress());
        if (favorites.contains(favoriteContact))
            return true;
        return false;

    }

    @Override
    public void removeContactMethodFromDeletedMostContactedMethods(ContactMethod contactMethod) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                dataBaseWrapper.removeMostContactedContactMethodFromDeleted(contactMethod);
                reportContactsUpdated(contacts);

            }
        });
    }

    /**
     * Reports, on the executor, the personas of cached methods that have a persona but no
     * address-book contact, meaning known users not in the address book.
     */
    public void getPersonas() {
        if (executorService == null || executorService.isShutdown()) {
            return;
        }
        executorService.execute(new Runnable() {

            public void run() {
                List<Persona> contactsWithPersonas = Collections.synchronizedList(new ArrayList<Persona>());
                synchronized (factoryContactMethods) {
                    for (ContactMethod contactMethod : factoryContactMethods.values()) {


                        if (contactMethod.getContact() == null && contactMethod.getPersona() != null) {
                            contactsWithPersonas.add(contactMethod.getPersona());
                        }

                    }
                }
                reportPersonasLoaded(contactsWithPersonas);

            }
        });

    }

    /**
     * A user jid returns the JID method of its cached or new persona, with a server fill for a new
     * one. A PSTN jid becomes a cached mobile-phone method with no persona or contact. An invalid
     * jid or any other type gives null.
     */
    public ContactMethod getContactMethodByJid(String jid) {
        ContactMethod contactMethod = null;
        int type = -1;
        try {
            type = JidUtil.getJidType(jid);
        } catch (Exception e) {
            Logger.debug(TAG, "getContactMethodByJid() failed, invalid jid: " + jid);
            return null;
        }
        if (type == JidUtil.JID_TYPE_USER) {
            Contact localContact = getContact(jid, null, UPDATE_BY_JID_IF_NOT_EXIST);
            if (localContact != null)
                contactMethod = localContact.getJidContactMethod();
        } else if (type == JidUtil.JID_TYPE_PSTN) {
            // the jid node holds a phone number
            String pstnJid = JidUtil.formatJidNodeAsPstn(jid);
            contactMethod = getAndAddContactMethod(null, pstnJid, ContactMethodType.PSTN_MOBILE, null, null);
        }

        return contactMethod;
    }

    /*
    Requests from the server the personas of the jids that are not cached yet, in chunks of SPLIT_SIZE_MATCHING
     */
    public void getContactMethodsByJids(List<String> messageJids) {

        final List<String> toRequestJids = new ArrayList<>(messageJids.size());
        Logger.debug(TAG, "******KAI messageJids" + messageJids);


        for (String jid : messageJids) {
            int type = -1;
            try {
                type = JidUtil.getJidType(jid);
            } catch (Exception e) {
                Logger.debug(TAG, "getContactMethodsByJids() failed, invalid jid: " + jid);
            }
            if ((type == JidUtil.JID_TYPE_USER)) {
                boolean cachedContact = false;
                synchronized (factoryContacts) {
                    cachedContact = factoryContacts.containsKey(jid);
                }
                if (!cachedContact) toRequestJids.add(jid);
            } else if (type == JidUtil.JID_TYPE_PSTN) {
                String formattedJid = JidUtil.formatJidNodeAsPstn(jid);
                boolean cachedContact = false;
                synchronized (factoryContacts) {
                    cachedContact = factoryContacts.containsKey(formattedJid);
                }
                ContactMethod contactMethod = null;
                synchronized (factoryContactMethods) {
                    contactMethod = factoryContactMethods.get(formattedJid);
                }
                Logger.debug(TAG, "******KAI contactMethod 2 " + contactMethod);
                if (contactMethod != null) {
                    Logger.debug(TAG, "******KAI contactMethod 1 " + contactMethod.getPersona());
                    Logger.debug(TAG, "******KAI contactMethod 1 " + contactMethod.getContact());
                }
                if (!cachedContact) toRequestJids.add(formattedJid);
            }
        }

        // userService is used without a null check here, so this must run before destroy.
        User loggedInUser = userService.getLoggedInUser();
        if (loggedInUser == null) {
            Logger.debug(TAG, "getContactMethodsByJids(): no user is logged in, doing nothing");
            return;
        }

        Logger.debug(TAG, "******KAI  cleanedJids size " + toRequestJids.size());
        Logger.debug(TAG, "******KAI  cleanedJids list " + toRequestJids);

        final String countryCode = ((UserImpl) loggedInUser).getNetwork();

        // Lists of up to 10 jids, including an empty one, go in one request; longer lists are
        // sliced.
        if (toRequestJids.size() < (SPLIT_SIZE_MATCHING + 1)){
            makeMatchRequest(toRequestJids,countryCode);
        }else{
            int j = 0;
            int count = 0;
            while (true) {
                List<String> sublist;
                // Slices of ten: 23 jids give 0–10, 10–20, then k = 30 is capped to 23 for 20–23,
                // and the loop breaks.
                int k = (j + 1) * 10;
                if (k >= (toRequestJids.size()))
                    k = toRequestJids.size();

                sublist = toRequestJids.subList((j * 10), k);

                count += sublist.size();

                makeMatchRequest(sublist,countryCode);

                // Stops once the slice reached the end; count then equals the list size for the
                // debug log.
                if (k >= (toRequestJids.size())) {
                    break;
                } else {
                    j++;
                }
            }
            Logger.debug(TAG, "******KAI original size of jids  " + toRequestJids.size());
            Logger.debug(TAG, "******KAI processed size of jids " + count);
        }

    }

    @Override
    public void onPermissionsGrated() {
        // A forced refresh load, so the address book is read again and, with a logged-in persona,
        // matched.
        getContacts(true, true);
    }

    /**
     * Sends one synchronous match request and fills the cached persona for each returned jid. The
     * persona gets its own JID method with the persona set and no contact. An authorization
     * failure logs the user out.
     */
    public void makeMatchRequest(final List<String> jidList, final String countryCode) {

        MatchByJidContactsResponse matchByJid = null;
        try {
            if (networkService != null)
                matchByJid = networkService.matchByJidForAllContacts(jidList, countryCode);
        } catch (GartabexAuthorizationException e) {
            Logger.error(TAG, e);
            if (userService != null) {
                userService.logout();
            }
            return;
        }

        if (matchByJid != null) {
            Logger.debug(TAG, "******KAI response of the matching the whole messages contacts " + matchByJid.getRawResponseBody());
            MatchByJidContactsResponse.PersonaData matchedPersonas = matchByJid.getResponseBody();
            if (matchedPersonas != null && matchedPersonas.getPersonas() != null) {
                for (MatchByJidContactsResponse.Persona persona : matchedPersonas.getPersonas().getPersonas()) {
                    if (persona != null) {
                        // Finds or creates the persona for the jid without another server request,
                        // since this response already carries its data.
                        PersonaImpl matchedPersona = (PersonaImpl) getContact(persona.getJid(), null,
                                UPDATE_BY_JID_NEVER);

                        matchedPersona.setAvatarUrl(persona.getAvatarUrl());
                        matchedPersona.setDisplayName(persona.getDisplayName());
                        matchedPersona.setId(persona.getId());
                        matchedPersona.setFirstName(persona.getFirstName());
                        matchedPersona.setLastName(persona.getLastName());
                        matchedPersona.setLastSeen(persona.getLastSeen());
                        matchedPersona.setSex(persona.getSex());
                        matchedPersona.setUserName(persona.getHandle());

                        ((ContactMethodImpl) getAndAddContactMethod(matchedPersona,
                                persona.getJid(), ContactMethodType.JID, matchedPersona, null)).setPersona(matchedPersona);
                        getAndAddContactMethod(matchedPersona, persona.getJid(), ContactMethodType.JID, matchedPersona, null);
                    }
                }
            }else{
                if (matchByJid.getResponseCode() == 0) {
                    //Trying to avoid the timeout
                    Logger.debug("***KAI***", "Trying to avoid the timeout and infinite loop");
                }
            }
        }
    }

    /**
     * Returns the methods of the cached contact for the key. An unknown key creates and caches an
     * empty contact as a side effect; a null key gives null.
     */
    private List<ContactMethod> getContactMethodsByLookUpKey(String lookUpKey) {
        List<ContactMethod> contactMethods = null;
        Contact contact = getContact(null, lookUpKey, UPDATE_BY_JID_NEVER, null);
        if (contact != null) {
            contactMethods = contact.getContactMethods();
        }

        return contactMethods;
    }

    /*
    Sorts the contacts by display name, falling back to first name and then last name, ignoring case
     */
    public void sortContacts(List<Contact> contactList) {
        // For a synchronized list this monitor is the list's own lock, the same one
        // loadAllContacts holds while loading methods.
        synchronized (contactList) {
            Collections.sort(contactList, new Comparator<Contact>() {

                public int compare(Contact lhs, Contact rhs) {
                    String lhsDisplayName = "";
                    String rhsDisplayName = "";

                    if (lhs != null) {
                        if (!Util.isEmpty(lhs.getDisplayName())) {
                            lhsDisplayName = lhs.getDisplayName();
                        } else if (!Util.isEmpty(lhs.getFirstName())) {
                            lhsDisplayName = lhs.getFirstName();
                        } else if (!Util.isEmpty(lhs.getLastName())) {
                            lhsDisplayName = lhs.getLastName();
                        }
                    }

                    if (rhs != null) {
                        if (!Util.isEmpty(rhs.getDisplayName())) {
                            rhsDisplayName = rhs.getDisplayName();
                        } else if (!Util.isEmpty(rhs.getFirstName())) {
                            rhsDisplayName = rhs.getFirstName();
                        } else if (!Util.isEmpty(rhs.getLastName())) {
                            rhsDisplayName = rhs.getLastName();
                        }
                    }

                    return lhsDisplayName.toLowerCase().compareTo(rhsDisplayName.toLowerCase());
                }
            });
        }
    }

    /*
    Organize the faves
     */
    public void sortFavoriteContactMethods(List<ContactMethod> contactMethods) {
        // Sorts in place by display string ignoring case; a missing display string counts as empty
        // and sorts first.
        Collections.sort(contactMethods, new Comparator<ContactMethod>() {
            @Override
            public int compare(ContactMethod lhs, ContactMethod rhs) {
                String lhsDisplayName = "";
                String rhsDisplayName = "";
                if (lhs != null && lhs.getDisplayString() != null) {
                    lhsDisplayName = lhs.getDisplayString();
                }
                if (rhs != null && rhs.getDisplayString() != null) {
                    rhsDisplayName = rhs.getDisplayString();
                }
                return lhsDisplayName.toLowerCase().compareTo(rhsDisplayName.toLowerCase());
            }
        });
    }

    /**
     * Read under contactsLock so a value set at the end of a load is visible on other threads.
     */
    public boolean hasLoadedContacts() {
        synchronized (contactsLock) {
            return hasLoadedContacts;
        }

    }

    private boolean isLoadingContacts() {
        synchronized (contactsLock) {
            return isLoading;
        }
    }

    private void setIsLoading(boolean isLoading) {
        synchronized (contactsLock) {
            this.isLoading = isLoading;
        }
    }

    /**
     * Each listener is called on the UI thread with the list itself, not a copy, so later changes
     * to that list are visible to it.
     */
    private void reportContactsLoaded(final List<Contact> contacts) {
        synchronized (contactsListeners) {

            for (final ContactsListener contactsListener : contactsListeners) {
                uiHandler.runOnUiThread(new Runnable() {

                    public void run() {
                        contactsListener.onContactsLoaded(contacts);
                    }
                });
            }
        }
    }

    /**
     * Posted to the UI thread, like every report method below.
     */
    private void reportPersonasLoaded(final List<Persona> personas) {
        synchronized (contactsListeners) {

            for (final ContactsListener contactsListener : contactsListeners) {
                uiHandler.runOnUiThread(new Runnable() {

                    public void run() {
                        contactsListener.onPersonasLoaded(personas);
                    }
                });
            }
        }
    }

    private void reportFavoritesContactsLoaded(final List<ContactMethod> favoriteContactMethods) {
        synchronized (contactsListeners) {
            for (final ContactsListener contactsListener : contactsListeners) {
                uiHandler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        contactsListener.onFavoritesContactsLoaded(favoriteContactMethods);
                    }
                });
            }
        }
    }

    /**
     * Notifies listeners on the UI thread that matching finished for one contact.
     */
    private void reportContactMatchCompleted(final Contact contact) {
        synchronized (contactsListeners) {
            for (final ContactsListener contactsListener : contactsListeners) {
                uiHandler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        contactsListener.onContactMatchCompleted(contact);
                    }
                });
            }
        }
    }

    private void reportContactsMatchCompleted() {
        synchronized (contactsListeners) {
            for (final ContactsListener contactsListener : contactsListeners) {
                uiHandler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        contactsListener.onContactsMatchCompleted();
                    }
                });
            }
        }
    }

    /**
     * Passes the list it is given, so a caller passing the contacts field shares the live list.
     */
    private void reportContactsUpdated(final List<Contact> contacts) {
        synchronized (contactsListeners) {
            for (final ContactsListener contactsListener : contactsListeners) {
                uiHandler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        contactsListener.onContactsUpdated(contacts);
                    }
                });
            }
        }
    }

    public void reportContactUpdated(final Contact contact) {
        synchronized (contactsListeners) {
            for (final ContactsListener contactsListener : contactsListeners) {
                uiHandler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        contactsListener.onContactUpdated(contact);
                    }
                });
            }
        }
    }

    public void reportContactMethodUpdated(final ContactMethod contactMethod) {
        synchronized (contactsListeners) {
            for (final ContactsListener contactsListener : contactsListeners) {
                uiHandler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        contactsListener.onContactMethodUpdated(contactMethod);
                    }
                });
            }
        }
    }

    /**
     * A null persona tells listeners the search found no match; contactMethod names what was
     * searched, or is null for matchValue.
     */
    public void reportPersonaSearchFinished(final Persona persona, final ContactMethod contactMethod) {
        synchronized (contactsListeners) {
            for (final ContactsListener contactsListener : contactsListeners) {
                uiHandler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        contactsListener.onSearchFinished(persona, contactMethod);
                    }
                });
            }
        }
    }

    private void reportFrequentPeopleContacted(final List<ContactMethod> frequentPeople) {
        synchronized (contactsListeners) {
            for (final ContactsListener contactsListener : contactsListeners) {
                uiHandler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        contactsListener.onFrequentPeopleLoaded(frequentPeople);
                    }
                });
            }
        }
    }

    /**
     * Convenience form with no contact to attach the JID method to.
     */
    private Contact getContact(String jid, String contactLookupKey, int mode) {
        return getContact(jid, contactLookupKey, mode, null);
    }

    /**
     * Gets the contact/persona for the specified jid or contactLookupKey mode
     */
    public synchronized Contact getContact(String jid, String contactLookupKey, int mode, Contact contactForContactMethodAttach) {
        if (jid == null && contactLookupKey == null) {
            return null;
        }
        String key = jid != null ? jid : contactLookupKey;
        Contact contact = null;

        synchronized (factoryContacts) {
            contact = factoryContacts.get(key);
        }

        if (contact != null) {
            if (jid != null) {
                // The JID method goes on the attach contact when given, else on the entry itself.
                // Its contact side is the attach contact, else the entry when looked up by key,
                // else null.
                ContactMethodImpl jidContactMethod = (ContactMethodImpl) getAndAddContactMethod(contactForContactMethodAttach != null ? contactForContactMethodAttach : contact, jid, ContactMethodType.JID, contact, contactForContactMethodAttach != null ? contactForContactMethodAttach : (contactLookupKey != null ? contact : null));
                if (contactForContactMethodAttach != null) {
                    jidContactMethod.setContact(contactForContactMethodAttach);
                }

                if (mode == UPDATE_BY_JID_ALWAYS) {
                    updatePersonaFromServerByJid(contact, jid, contactForContactMethodAttach);
                }
            }
            return contact;
        }
        // A new entry carries only the lookup key; names and methods come later from responses or
        // the wrapper.
        contact = new ContactImpl(contactLookupKey, null, null, null, null, null, null, 0, null);

        synchronized (factoryContacts) {
            factoryContacts.put(key, contact);
        }

        if (jid != null) {
            ContactMethodImpl jidContactMethod = (ContactMethodImpl) getAndAddContactMethod(contactForContactMethodAttach != null ? contactForContactMethodAttach : contact, jid, ContactMethodType.JID, contact, contactForContactMethodAttach != null ? contactForContactMethodAttach : (contactLookupKey != null ? contact : null));

            if (contactForContactMethodAttach != null) {
                jidContactMethod.setContact(contactForContactMethodAttach);
            }
            if (mode != UPDATE_BY_JID_NEVER) {
                updatePersonaFromServerByJid(contact, jid, contactForContactMethodAttach);
            }
        }

        return contact;
    }

    /**
     * Returns the single cached method for an address, creating it when absent. Phone types are
     * first normalized to E.164. A cached method gets the given persona and contact set, is added
     * to the given persona's list, and may change type. A new method is cached and added the same
     * way. A null address returns null.
     */
    public synchronized ContactMethod getAndAddContactMethod(Persona persona, String address, ContactMethodType type, Persona personaForContactMethod, Contact contactForContactMethod) {
        if (address == null) {
            return null;
        }

        // Emergency numbers keep their address as given. Others are normalized, and if E.164 fails
        // an address like "12345@host" is cut to "12345".
        if ((type == ContactMethodType.TPTN || type == ContactMethodType.PSTN_OTHER || type == ContactMethodType.PSTN_MOBILE
                || type == ContactMethodType.PSTN_WORK || type == ContactMethodType.PSTN_HOME) && !EmergencyNumber.isEmergencyContact(address)) {
            String validPhoneNumber = PhoneUtils.getPhoneNumberE164(address);
            if (validPhoneNumber != null && validPhoneNumber.length() != 0) {
                address = validPhoneNumber;
            } else if (address.contains("@")) {
                address = address.split("@")[0];
            }
        }


        // Built first so its address serves as the cache key; it is dropped if a cached method
        // exists.
        ContactMethodImpl contactMethod = new ContactMethodImpl(address, type, personaForContactMethod, contactForContactMethod);

        ContactMethod aux = null;
        synchronized (factoryContactMethods) {
            aux = factoryContactMethods.get(contactMethod.getAddress());
        }


        // if contact method already exists, then return it
        if (aux != null) {
            // if persona object present, add contact info to persona to make persona complete
            if (persona != null) {
                ((PersonaImpl) persona).addContactMethod(aux);
            }

            // if persona info given, then add to contact method
            if (personaForContactMethod != null) {
                ((ContactMethodImpl) aux).setPersona(personaForContactMethod);
            }
            if (contactForContactMethod != null) {
                ((ContactMethodImpl) aux).setContact(contactForContactMethod);
            }

            // A cached PSTN method becomes TPTN when asked for as TPTN; a later PSTN request never
            // turns it back.
            if (aux.getContactMethodType() == ContactMethodType.PSTN_HOME || aux.getContactMethodType() == ContactMethodType.PSTN_MOBILE
                    || aux.getContactMethodType() == ContactMethodType.PSTN_WORK || aux.getContactMethodType() == ContactMethodType.PSTN_OTHER) {
                if (type == ContactMethodType.TPTN)
                    ((ContactMethodImpl) aux).setContactMethodType(ContactMethodType.TPTN);
            }
            // An address typed as an e-mail that turns out to be a user's JID becomes that JID.
            if (aux.getContactMethodType() == ContactMethodType.EMAIL && type == ContactMethodType.JID) {
                ((ContactMethodImpl) aux).setContactMethodType(ContactMethodType.JID);
            }

            return aux;
        } else {
            // For PSTN types the cache is checked a second time by the address string before a new
            // entry is stored.
            if (contactMethod.isPstnType()) {
                synchronized (factoryContactMethods) {
                    aux = factoryContactMethods.get(address);
                }

                if (aux != null) {
                    if (personaForContactMethod != null) {
                        ((ContactMethodImpl) aux).setPersona(personaForContactMethod);
                    }

                    if (contactForContactMethod != null) {
                        ((ContactMethodImpl) aux).setContact(contactForContactMethod);
                    }

                    if (persona != null) {
                        ((PersonaImpl) persona).addContactMethod(aux);
                    }

                    return aux;
                }
            }
            // else return the new contact method
            synchronized (factoryContactMethods) {
                // Stored under its address, so later calls for the same number in any accepted
                // form return this object.
                factoryContactMethods.put(contactMethod.getAddress(), contactMethod);
            }
            // if persona object present, add contact info to persona to make persona complete
            if (persona != null) {
                ((PersonaImpl) persona).addContactMethod(contactMethod);
            }

            return contactMethod;
        }
    }

    /**
     * A JID method reports no result at once. Otherwise the cache is searched by address (e-mails
     * as written, phones in E.164, the raw address if E.164 fails) for a method whose persona has
     * a JID method; a hit is returned with no event. A miss starts a background server search and
     * returns null, and the result arrives through onSearchFinished.
     */
    public Persona searchPersona(final ContactMethod contactMethod) {
        if (contactMethod.getContactMethodType().equals(ContactMethodType.JID)) {
            reportPersonaSearchFinished(null, contactMethod);
            return null;
        } else {
            synchronized (factoryContactMethods) {
                String address = contactMethod.getContactMethodType().equals(ContactMethodType.EMAIL) ? contactMethod.getAddress() : PhoneUtils.getPhoneNumberE164(contactMethod.getAddress());
                for (ContactMethod contactMethod1 : factoryContactMethods.values()) {
                    if (contactMethod1 == null || contactMethod1.getPersona() == null || contactMethod1.getPersona().getJidContactMethod() == null)
                        continue;
                    if (contactMethod1.getAddress().equals(address == null ? contactMethod.getAddress() : address)) {
                        Logger.debug(TAG, "searchContact() returning cached persona already: " + contactMethod1.getPersona());
                        return contactMethod1.getPersona();
                    }
                }
            }

            if (executorService != null) {

                executorService.execute(new Runnable() {

                    public void run() {
                        User loggedInUser = userService.getLoggedInUser();
                        if (loggedInUser == null) {
                            Logger.debug(TAG, "searchPersona(): no user is logged in, doing nothing");
                            return;
                        }

                        String url = urlHelper.getMatchingSingleContact(contactMethod, ((UserImpl) loggedInUser).getNetwork());

                        MatchContactResponse matchingsResponse = null;
                        try {
                            matchingsResponse = networkService.matchValue(url);
                        } catch (GartabexAuthorizationException e) {
                            e.printStackTrace();
                            userService.logout();
                            return;
                        }

                        if (matchingsResponse == null || matchingsResponse.getResponseBody() == null) {
                            reportPersonaSearchFinished(null, contactMethod);
                        } else {
                            MatchContactResponse.MatchContact[] matchContacts = matchingsResponse.getResponseBody();
                            if (matchContacts == null || matchContacts.length <= 0) {
                                reportPersonaSearchFinished(null, contactMethod);
                            } else {
                                // Only the first match is used.
                                MatchContactResponse.Persona persona = matchContacts[0].getPersona();
                                PersonaImpl personaObj = (PersonaImpl) getContact(persona.getJid(),
                                        null, UPDATE_BY_JID_NEVER);

                                personaObj.setAvatarUrl(persona.getAvatarUrl());
                                personaObj.setDisplayName(persona.getDisplayName());
                                personaObj.setId(persona.getId());
                                personaObj.setFirstName(persona.getFirstName());
                                personaObj.setLastName(persona.getLastName());
                                personaObj.setLastSeen(persona.getLastSeen());
                                personaObj.setSex(persona.getSex());
                                personaObj.setUserName(persona.getHandle());

                                String type = matchContacts[0].getType();
                                // E-mail replies become EMAIL, TPTN replies become TPTN, and any
                                // other type becomes PSTN_MOBILE.
                                ContactMethodType contactMethodType = type.equals(MatchContactResponse.MATCH_TYPE_EMAIL) ? ContactMethodType.EMAIL : type.equals(MatchContactResponse.MATCH_TYPE_TPTN) ? ContactMethodType.TPTN : ContactMethodType.PSTN_MOBILE;

                                ((ContactMethodImpl) getAndAddContactMethod(personaObj,
                                        matchContacts[0].getValue(), contactMethodType, personaObj, null)).setPersona(personaObj);
                                getAndAddContactMethod(personaObj, persona.getJid(), ContactMethodType.JID, personaObj, null);
                                reportPersonaSearchFinished(personaObj, contactMethod);
                            }
                        }
                    }
                });
            }
        }
        return null;
    }

    @Override
    public void addContactMethodToFavorites(final ContactMethod contactMethod) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                boolean favoritesUpdated = false;

                synchronized (contactsLock) {
                    Favorite favoriteContact = new FavoriteImpl(contactMethod.getContact().getContactLookupKey(), contactMethod.getAddress(), contactMethod.getContactMethodType(), userService.getLoggedInUser().getCurrentPersona().getJidContactMethod().getAddress());

                    if (!favorites.contains(favoriteContact)) {
                        favorites.add(favoriteContact);
                        favoriteContacts.add(contactMethod);
                        ((ContactMethodImpl) contactMethod).setFavorite(true);
                        dataBaseWrapper.saveFavoriteContact(favoriteContact);
                        favoritesUpdated = true;


                    }
                }

                if (favoritesUpdated) {
                    synchronized (contactsListeners) {
                        for (final ContactsListener contactsListener : contactsListeners) {
                            uiHandler.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    contactsListener.onFavoritesUpdated();
                                }
                            });
                        }

                    }
                }
            }
        });
    }

    @Override
    public boolean removeContactMethodFromFavorites(final ContactMethod contactMethod) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                boolean removedFromFavorites = false;
                synchronized (contactsLock) {

                    Favorite favoriteContact = new FavoriteImpl(contactMethod.getContact().getContactLookupKey(), contactMethod.getAddress(), contactMethod.getContactMethodType(), userService.getLoggedInUser().getCurrentPersona().getJidContactMethod().getAddress());
                    if (favorites.contains(favoriteContact)) {
                        favorites.remove(favoriteContact);
                        removedFromFavorites = true;

                    }
                    favoriteContacts.remove(contactMethod);
                    ((ContactMethodImpl) contactMethod).setFavorite(false);
                    int result = dataBaseWrapper.removeFavoriteContact(favoriteContact);

                    Logger.debug(TAG, "remveContactMethodFromFavorites result " + result);
                }

                if (removedFromFavorites) {
                    synchronized (contactsListeners) {
                        for (final ContactsListener contactsListener : contactsListeners) {
                            uiHandler.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    contactsListener.onFavoritesUpdated();
                                }
                            });
                        }
                    }
                }
            }
        });


        return false;
    }


    /**
     * In the background, marks and collects the cached favorite methods of the current persona
     * matched by address and type, then adds any method already flagged favorite on the loaded
     * contacts. The list is sorted and reported; when no user is logged in it is empty.
     */
    public void getFavoriteContactMethods() {
        final List<ContactMethod> personaFavorites = new ArrayList<>();

        if (executorService != null) {
            executorService.execute(new Runnable() {

                public void run() {
                    if (userService != null && userService.isLoggedIn()) {

                        String currentPersonaJid = userService.getLoggedInUser().getCurrentPersona().getJidContactMethod().getAddress();
                        synchronized (contactsLock) {
                            for (Favorite favoriteContact : favorites) {
                                if (favoriteContact.getOwner().equals(currentPersonaJid)) {
                                    for (ContactMethod contactMethod1 : favoriteContacts) {

                                        if (contactMethod1.getAddress().equals(favoriteContact.getContactAddress()) && contactMethod1.getContactMethodType().equals(favoriteContact.getContactMethodType())) {
                                            ((ContactMethodImpl) contactMethod1).setFavorite(true);
                                            personaFavorites.add(contactMethod1);

                                        }
                                    }
                                }
                            }
                        }
                        synchronized (contacts) {
                            for (final Contact contact : contacts) {
                                for (ContactMethod contactMethod : contact.getContactMethods()) {
                                    if (contactMethod.isFavorite() && !personaFavorites.contains(contactMethod)) {
                                        personaFavorites.add(contactMethod);
                                    }
                                }
                            }
                        }
                    }
                    sortFavoriteContactMethods(personaFavorites);
                    reportFavoritesContactsLoaded(personaFavorites);
                }

            });
        }
    }

    /**
     * Like searchPersona but for a raw value and with no cache check: the first server match fills
     * the cached persona and gets a JID method. Listeners get the persona and that method, or null
     * and null when nothing matched.
     */
    public void matchValue(final String value) {


        executorService.execute(new Runnable() {

            public void run() {
                User loggedInUser = userService.getLoggedInUser();
                if (loggedInUser == null) {
                    Logger.debug(TAG, "matchValue(): no user is logged in, doing nothing");
                    return;
                }

                String url = urlHelper.getMatchingSingleContact(value, ((UserImpl) loggedInUser).getNetwork());

                MatchContactResponse matchingsResponse = null;
                try {
                    matchingsResponse = networkService.matchValue(url);
                } catch (GartabexAuthorizationException e) {
                    e.printStackTrace();

                    userService.logout();
                    return;
                }

                if (matchingsResponse == null || matchingsResponse.getResponseBody() == null) {
                    reportPersonaSearchFinished(null, null);
                } else {
                    MatchContactResponse.MatchContact[] matchContacts = matchingsResponse.getResponseBody();

                    if (matchContacts == null || matchContacts.length <= 0) {
                        reportPersonaSearchFinished(null, null);
                    } else {

                        MatchContactResponse.Persona persona = matchContacts[0].getPersona();


                        PersonaImpl personaObj = (PersonaImpl) getContact(persona.getJid(), null, UPDATE_BY_JID_NEVER);

                        personaObj.setAvatarUrl(persona.getAvatarUrl());
                        personaObj.setDisplayName(persona.getDisplayName());
                        personaObj.setId(persona.getId());
                        personaObj.setFirstName(persona.getFirstName());
                        personaObj.setLastName(persona.getLastName());
                        personaObj.setLastSeen(persona.getLastSeen());
                        personaObj.setSex(persona.getSex());
                        personaObj.setUserName(persona.getHandle());

                        getAndAddContactMethod(personaObj, persona.getJid(), ContactMethodType.JID,
                                personaObj, null);

                        reportPersonaSearchFinished(personaObj, personaObj.getJidContactMethod());

                    }
                }
            }
        });
    }

    /**
     * Returns the first favorite whose lookup key equals the contact's ignoring case, or null.
     */
    private Favorite getFavoriteContact(Contact contact) {
        for (Favorite favoriteContact : favorites) {
            if (favoriteContact.getLookUpKey().equalsIgnoreCase(contact.getContactLookupKey())) {
                return favoriteContact;
            }
        }
        return null;
    }

    /**
     * Empties both caches; objects still held by lists or listeners stay alive but later lookups
     * create new ones.
     */
    public void clearContactsAndContactsMethods() {
        synchronized (factoryContacts) {
            factoryContacts.clear();
        }
        synchronized (factoryContactMethods) {
            factoryContactMethods.clear();
        }
    }

    /**
     * Does nothing without a logged-in user or a network service. Otherwise it fetches the persona
     * in the background, copies its fields into originalPersona and its last-seen into the parent
     * contact. Listeners then get onContactUpdated for the parent when given, else for the
     * persona.
     */
    private void updatePersonaFromServerByJid(final Contact originalPersona, final String jid,
                                              final Contact parentContact) {
        if (userService == null || !userService.isLoggedIn() || networkService == null) {
            return;
        }

        executorService.execute(new Runnable() {

            public void run() {
                GetPersonaByJidResponse response = null;
                try {
                    if (networkService != null)
                        response = networkService.requestPersonaByJid(jid);
                } catch (GartabexAuthorizationException e) {
                    e.printStackTrace();
                    if (userService != null) {
                        userService.logout();
                    }
                    return;
                }

                // A missing body or persona leaves the cached entry unchanged and sends no event.
                if (response == null || response.getResponseBody() == null ||
                        response.getResponseBody().getPersona() == null) {
                    if (response != null && response.getResponseCode() == 0) {
                        //Trying to avoid the timeout
                        Logger.debug("***KAI***", "Trying to avoid the timeout and infinite loop");
                    }
                    return;
                }

                GetPersonaByJidResponse.Persona pojo = response.getResponseBody().getPersona();
                ((ContactImpl) originalPersona).setId(pojo.getId());
                ((ContactImpl) originalPersona).setFirstName(pojo.getFirstName());
                ((ContactImpl) originalPersona).setLastName(pojo.getLastName());
                ((ContactImpl) originalPersona).setDisplayName(pojo.getDisplayName());
                ((ContactImpl) originalPersona).setAvatarUrl(pojo.getAvatarUrl());
                ((ContactImpl) originalPersona).setSex(pojo.getSex());
                ((ContactImpl) originalPersona).setLastSeen(pojo.getLastSeen());
                ((ContactImpl) originalPersona).setUserName(pojo.getHandle());


                if (parentContact != null) {
                    ((ContactImpl) parentContact).setLastSeen(pojo.getLastSeen());
                }

                synchronized (contactsListeners) {
                    for (final ContactsListener contactsListener : contactsListeners) {
                        uiHandler.runOnUiThread(new Runnable() {

                            public void run() {
                                contactsListener.onContactUpdated(parentContact != null ?
                                        parentContact : originalPersona);
                            }
                        });
                    }
                }

            }
        });
    }

    /**
     * Created in the constructor and cleared by destroy.
     */
    private List<Contact> queuedContacts;

    /**
     * The delayed retry scheduled by addressBookContactsChanged. It does the same foreground,
     * delay and login checks but does not schedule itself again.
     */
    private Runnable updatedContacts = new Runnable() {
        @Override
        public void run() {
            if (isForegrounded) {
                if ((System.currentTimeMillis() - lastSuccessfulUpdate) >= DELAY_BETWEEN_CONTACTS_UPDATE && userService.isLoggedIn()) {
                    Logger.debug(TAG, "addressBookContactsChanged() -> contacts update started");
                    ContactsServiceImpl.this.getContacts(true, true);
                    lastSuccessfulUpdate = System.currentTimeMillis();
                } else {
                    Logger.debug(TAG, "Contacts have already been updated in last 5 minutes, ignoring this call");
                }
            } else {
                Logger.debug(TAG, "the app is not foregrounded stop updating");
            }
        }
    };

    /**
     * In the foreground, once the delay has passed and a user is logged in, it starts a forced
     * refresh and stamps the time. With the default delay a change 2 minutes after a refresh is
     * ignored and one 6 minutes after runs. In the background it schedules one retry.
     */
    public void addressBookContactsChanged() {
        if (isForegrounded) {
            if ((System.currentTimeMillis() - lastSuccessfulUpdate) >= DELAY_BETWEEN_CONTACTS_UPDATE && userService.isLoggedIn()) {
                Logger.debug(TAG, "addressBookContactsChanged() -> contacts update started");
                ContactsServiceImpl.this.getContacts(true, true);
                lastSuccessfulUpdate = System.currentTimeMillis();
            } else {
                Logger.debug(TAG, "Contacts have already been updated in last 5 minutes, ignoring this call");
            }
        } else {
            Logger.debug(TAG, "the app is not foregrounded stop updating");
            // Retried 300 ms later on the scheduler, which runs again only if the app is
            // foregrounded by then.
            scheduledThreadPoolExecutor.schedule(updatedContacts, (long) 300, TimeUnit.MILLISECONDS);
        }

    }

    // authentication listener methods
    @Override
    public void onLoginSuccess(User user, boolean isInited, boolean mayAutoLogin) {
    }

    /**
     * These callbacks, like onLoginSuccess above, do nothing; other methods read the login state
     * from userService each time.
     */
    @Override
    public void onLoginFailed(int error, int attemptsLeft) {
    }

    @Override
    public void onLoggedOut(User user, int stateLoggedOutBySelfError) {
    }

    @Override
    public void onRegistrationSuccess() {
    }

    @Override
    public void onRegistrationFailed(int registrationFailedUsernameBusy, int code) {
    }

    /**
     * Drops the injected services, stops the presence thread and scheduler, and clears listeners,
     * lists, favorites and both caches. Afterwards getContacts and getPersonas return early
     * because executorService is null. updatePresence still queues tasks, which return because
     * userService is null.
     */
    @Override
    public void destroy() {
        networkService = null;

        dataBaseWrapper = null;
        storage = null;
        userService = null;
        contactsWrapper = null;
        presenceExecutorService.shutdownNow();
        scheduledThreadPoolExecutor.shutdownNow();

        synchronized (listenerLock) {
            contactsListeners.clear();
        }
        synchronized (contactsLock) {
            // Cleared under contactsLock like other writes to the list.
            contacts.clear();
        }

        favoriteContacts.clear();
        favorites.clear();

        queuedContacts.clear();

        clearContactsAndContactsMethods();

        hasLoadedContacts = false;
        isLoading = false;

        executorService = null;
        // Fresh presence executor and scheduler so later calls can still submit tasks without
        // failing on a shut-down executor.
        presenceExecutorService = Executors.newSingleThreadExecutor();
        scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(1);

    }

    /**
     * Only this delayed callback clears the foreground flag; changedToBackground below leaves it
     * unchanged.
     */
    @Override
    public void changedToBackgroundWithDelay() {
        isForegrounded = false;
    }

    @Override
    public void changedToBackground() {
    }

    /**
     * Sets the foreground flag, which lets address-book refreshes run again.
     */
    @Override
    public void changedToForeground() {
        if (!isForegrounded) {
            isForegrounded = true;
        }
    }

    /**
     * Sets the foreground flag unconditionally.
     */
    @Override
    public void changedToForegroundFromDelayed() {
        isForegrounded = true;
    }
}
