/*
 * Keeps an in-memory id-to-conversation cache of the logged in persona. The cache is filled lazily
 * from the database by ensureLoaded and emptied on disconnect or destroy. An outgoing message is
 * stored with the sending status and then sent on the executor, with local media uploaded first.
 * When the wrapper reports the message as sent, delivered or failed, sent() replaces it with a
 * copy carrying the new status. Incoming stanzas reach the inner WrapperListener, which finds
 * their conversation by thread id or by members and may create one. Listener callbacks run on the
 * UI thread through report.
 */
package com.gartabex.messaging.impl;

import com.gartabex.analytics.NPAnalyticsManager;
import com.gartabex.configuration.TptnService;
import com.gartabex.contacts.ContactsService;
import com.gartabex.data.ContactMethod;
import com.gartabex.data.Conversation;
import com.gartabex.data.GameMessage;
import com.gartabex.data.Message;
import com.gartabex.data.NpConvoMessage;
import com.gartabex.data.Persona;
import com.gartabex.data.User;
import com.gartabex.data.impl.ConversationImpl;
import com.gartabex.data.impl.GameMessageImpl;
import com.gartabex.data.impl.ImageUpload;
import com.gartabex.data.impl.MessageImpl;
import com.gartabex.data.impl.MultiMediaMessageImpl;
import com.gartabex.data.impl.PendingMultiMediaMessage;
import com.gartabex.database.DatabaseWrapper;
import com.gartabex.groupmms.GroupMMSWrapper;
import com.gartabex.messaging.MessageListener;
import com.gartabex.messaging.MessageService;
import com.gartabex.messaging.MessageServicePushNotificationListener;
import com.gartabex.messaging.MessageWrapper;
import com.gartabex.multimedia.ImageLoaderService;
import com.gartabex.network.NetworkMonitor;
import com.gartabex.network.NetworkService;
import com.gartabex.network.UrlHelper;
import com.gartabex.network.responses.ConversationsResponse;
import com.gartabex.notification.NotificationHandlerWrapper;
import com.gartabex.notification.NotificationListener;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.npi.UIHandler;
import com.gartabex.storage.StorageWrapper;
import com.gartabex.user.BlockingService;
import com.gartabex.user.UserService;
import com.gartabex.util.JidUtil;
import com.gartabex.util.Logger;
import com.gartabex.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

/**
 * Conversations and messages of the logged in persona. Messages go out and come in through the
 * MessageWrapper (XMPP), are kept in the DatabaseWrapper, and are reported to the MessageListeners
 * on the UI thread; incoming messages of conversations that are not open go to the notification
 * listeners.
 */
public class MessageServiceImpl implements MessageService, GartaBexAPI.StateChangeListener,
        GartaBexAPI.NetworkConnectionListener {

    private static final String TAG = MessageServiceImpl.class.getSimpleName();

    // the status codes the screens read (TextUtil.getMessageStatusLabel)
    static final int STATUS_SENT = 1;
    /**
     * store sets this before saving, so every outgoing message starts in this status, a resend
     * included.
     */
    static final int STATUS_SENDING = 2;
    static final int STATUS_RECEIVED = 4;
    static final int STATUS_DELIVERED = 6;
    /**
     * Set by received for the open thread while the app is in the foreground, by history sync, and
     * by a campaign view beacon.
     */
    static final int STATUS_READ = 8;

    private final StorageWrapper storage;
    private final DatabaseWrapper databaseWrapper;
    private final NetworkService networkService;
    private final UserService userService;
    private final ContactsService contactsService;
    private final TptnService tptnService;
    private final MessageWrapper messageWrapper;
    private final ExecutorService executorService;
    private final UIHandler uiHandler;
    private final ImageLoaderService imageLoaderService;
    private final UrlHelper urlHelper;
    private final NotificationHandlerWrapper notificationHandler;
    private final NetworkMonitor networkMonitor;
    private final NPAnalyticsManager npAnalyticsManager;
    private final GroupMMSWrapper groupMMSWrapper;
    /**
     * When this is null, isBlocked treats no one as blocked.
     */
    private final BlockingService blockingService;

    /**
     * report iterates these lists on the UI thread while other threads add and remove listeners.
     * Copy-on-write iteration sees a snapshot and needs no lock.
     */
    private final List<MessageListener> listeners = new CopyOnWriteArrayList<MessageListener>();
    private final List<NotificationListener> notificationListeners = new CopyOnWriteArrayList<NotificationListener>();
    private final List<MessageServicePushNotificationListener> pushListeners =
            new CopyOnWriteArrayList<MessageServicePushNotificationListener>();

    /** Conversations of the logged in persona by id, filled from the database on first use. */
    private final Map<String, Conversation> conversations = new ConcurrentHashMap<String, Conversation>();
    /**
     * Set only after a load with a persona. getConversationList resets it to force a reload, and
     * disconnect and destroy reset it along with the cache.
     */
    private volatile boolean conversationsLoaded = false;

    /**
     * received compares ids with this to choose between read and unread and to decide whether to
     * notify.
     */
    private volatile Conversation openConversation;
    /**
     * When true, store skips the onMessageUpdated report for a new outgoing message.
     */
    private volatile boolean avoidMarkingSendingMessage = false;
    /**
     * Starts as true and is updated by the foreground and background callbacks. A message for the
     * open thread counts as read only while this is true.
     */
    private volatile boolean isOnForeground = true;

    /**
     * This single instance is added to the wrapper in the constructor and removed in destroy, so
     * both calls see the same object.
     */
    private final WrapperListener wrapperListener = new WrapperListener();

    public MessageServiceImpl(final StorageWrapper storage, final DatabaseWrapper databaseWrapper,
                              final NetworkService networkService, final UserService userService,
                              final ContactsService contactsService, final TptnService tptnService,
                              final MessageWrapper messageWrapper, final ExecutorService executorService,
                              final UIHandler uiHandler, final ImageLoaderService imageLoaderService,
                              final UrlHelper urlHelper, final NotificationHandlerWrapper notificationHandler,
                              final NetworkMonitor networkMonitor, final NPAnalyticsManager npAnalyticsManager,
                              final GroupMMSWrapper groupMMSWrapper, final BlockingService blockingService) {
        this.storage = storage;
        this.databaseWrapper = databaseWrapper;
        this.networkService = networkService;
        this.userService = userService;
        this.contactsService = contactsService;
        this.tptnService = tptnService;
        this.messageWrapper = messageWrapper;
        this.executorService = executorService;
        this.uiHandler = uiHandler;
        this.imageLoaderService = imageLoaderService;
        this.urlHelper = urlHelper;
        this.notificationHandler = notificationHandler;
        this.networkMonitor = networkMonitor;
        this.npAnalyticsManager = npAnalyticsManager;
        this.groupMMSWrapper = groupMMSWrapper;
        this.blockingService = blockingService;
        // From here until destroy removes it, the wrapper's events reach this service.
        messageWrapper.addListener(wrapperListener);
    }

    // ---- connection (used by UserServiceImpl and DebugSettingsActivity) ----

    public void connect(final Persona persona, final String serviceTicket) {
        // The conversations are not loaded here; the first lookup after connecting loads them.
        messageWrapper.connect(persona, serviceTicket);
    }

    /**
     * Empties the cache and clears the loaded flag, so the next lookup loads the conversations of
     * whichever persona is current then. The open conversation is also forgotten.
     */
    public void disconnect() {
        messageWrapper.disconnect();
        conversations.clear();
        conversationsLoaded = false;
        openConversation = null;
    }

    public MessageWrapper getMessageWrapper() {
        return messageWrapper;
    }

    @Override
    public boolean isConnected() {
        return messageWrapper.isConnected();
    }

    @Override
    public String getXmppServerDomain() {
        return urlHelper.getXmppServerDomain();
    }

    @Override
    public int getXmppPort() {
        return urlHelper.getXmppPort();
    }

    @Override
    public void setAddressAndPort(final String address, final int port) {
        messageWrapper.setAddressAndPort(address, port);
    }

    // ---- listeners ----

    @Override
    public void addListener(final MessageListener listener) {
        // Null and duplicate listeners are skipped, so each listener gets every event once.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeListener(final MessageListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void addNotificationListener(final NotificationListener listener) {
        if (listener != null && !notificationListeners.contains(listener)) {
            notificationListeners.add(listener);
        }
    }

    @Override
    public void addMessageServicePushNotificationServiceListener(final MessageServicePushNotificationListener listener) {
        if (listener != null && !pushListeners.contains(listener)) {
            pushListeners.add(listener);
        }
    }

    @Override
    public void removeMessageServicePushNotificationServiceListener(final MessageServicePushNotificationListener listener) {
        pushListeners.remove(listener);
    }

    /**
     * A single listener call. Wrapping it lets report apply any MessageListener method to all
     * listeners on the UI thread.
     */
    private interface Event {
        void fire(MessageListener listener);
    }

    /**
     * Sends onConversationUpdated for one conversation.
     */
    private void reportUpdated(final Conversation conversation) {
        report(new Event() {
            @Override
            public void fire(final MessageListener listener) {
                listener.onConversationUpdated(conversation);
            }
        });
    }

    /**
     * The listener list is read when the runnable runs on the UI thread, not when report is
     * called, so a listener added in between also gets the event.
     */
    private void report(final Event event) {
        uiHandler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (MessageListener listener : listeners) {
                    event.fire(listener);
                }
            }
        });
    }

    // ---- conversations ----

    private Persona currentPersona() {
        // Null when no user is logged in. Callers treat a null persona as having no session.
        final User user = userService.getLoggedInUser();
        return user != null ? user.getCurrentPersona() : null;
    }

    /**
     * Synchronized, so concurrent first lookups load once. The getConversationList task also locks
     * on this monitor while it reloads.
     */
    private synchronized void ensureLoaded() {
        if (conversationsLoaded) {
            return;
        }
        final Persona persona = currentPersona();
        // Without a persona the flag stays false, so the next lookup tries again.
        if (persona == null) {
            return;
        }
        final List<Conversation> stored = databaseWrapper.getConversations(persona, contactsService);
        if (stored != null) {
            for (Conversation conversation : stored) {
                // Messages are loaded only for a conversation whose message list exists and is
                // empty; a null list is skipped.
                if (conversation.getMessages() != null && conversation.getMessages().isEmpty()) {
                    loadMessages(conversation); // the inbox rows show the last message
                }
                // Group avatar URLs come from their own database lookup and are set on
                // ConversationImpl instances only.
                if (conversation.getType() == Conversation.TYPE_MULTICONVERSATION && conversation instanceof ConversationImpl) {
                    ((ConversationImpl) conversation).setGroupConversationAvatarUrl(databaseWrapper.getGroupConversationAvatar(conversation));
                }
                conversations.put(conversation.getId(), conversation);
            }
        }
        // The flag is set even when the database returned null, so nothing is reloaded until
        // getConversationList, disconnect or destroy resets it.
        conversationsLoaded = true;
    }

    /**
     * Compares addresses ignoring case, in any order, and the sizes must be equal. For example,
     * the members [me, a] match the list [A, me]. A null entry or a null address matches nothing.
     * contactMethods must not be null.
     */
    private static boolean sameMembers(final Conversation conversation, final List<ContactMethod> contactMethods) {
        final List<ContactMethod> members = conversation.getContactMethods();
        if (members == null || members.size() != contactMethods.size()) {
            return false;
        }
        for (ContactMethod contactMethod : contactMethods) {
            boolean found = false;
            for (ContactMethod member : members) {
                if (member != null && contactMethod != null && member.getAddress() != null
                        && member.getAddress().equalsIgnoreCase(contactMethod.getAddress())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    /**
     * Loads the cache if needed, then scans it in full and returns the first conversation whose
     * members match, or null.
     */
    private Conversation find(final List<ContactMethod> contactMethods) {
        ensureLoaded();
        for (Conversation conversation : conversations.values()) {
            if (sameMembers(conversation, contactMethods)) {
                return conversation;
            }
        }
        return null;
    }

    @Override
    public Conversation getConversation(final ContactMethod contactMethod) {
        // The two-party case goes through withMe and the list version, so it is created the same
        // way when missing.
        return getConversation(withMe(contactMethod));
    }

    /** The contact method and the logged in persona's, as the members of a two-party conversation. */
    private List<ContactMethod> withMe(final ContactMethod contactMethod) {
        // The user's own contact method is added once. With no persona, the list holds only the
        // given contact method.
        final List<ContactMethod> members = new ArrayList<ContactMethod>(Collections.singletonList(contactMethod));
        if (me() != null && !members.contains(me())) {
            members.add(me());
        }
        return members;
    }

    /**
     * Returns the conversation with exactly these members, creating (and storing) a new one when
     * there is none.
     */
    @Override
    public Conversation getConversation(final List<ContactMethod> contactMethods) {
        // A null or empty list creates nothing.
        if (contactMethods == null || contactMethods.isEmpty()) {
            return null;
        }
        Conversation conversation = find(contactMethods);
        if (conversation != null) {
            return conversation;
        }
        final ConversationImpl created = new ConversationImpl();
        // A new conversation gets a random UUID as its remote id.
        created.setRemoteId(UUID.randomUUID().toString());
        created.setCurrentlyLoggedInPersona(currentPersona());
        // More than two members makes a group. For example, [A, me] is a non-multi conversation,
        // and [A, B, me] is a multi conversation.
        created.setType(contactMethods.size() > 2 ? Conversation.TYPE_MULTICONVERSATION
                : Conversation.TYPE_NON_MULTICONVERSATION);
        for (ContactMethod contactMethod : contactMethods) {
            created.addContactMethodToConversation(contactMethod);
        }
        // The conversation is cached before it is saved, so a following find returns it even when
        // no persona is logged in.
        conversations.put(created.getId(), created);
        // The conversation is saved only while a persona is logged in. Otherwise it lives in
        // memory until disconnect or destroy clears the cache.
        if (currentPersona() != null) {
            databaseWrapper.saveConversation(created, currentPersona());
        }
        // The caller gets the conversation at once; onConversationAdded reaches the listeners
        // later, on the UI thread.
        report(new Event() {
            @Override
            public void fire(final MessageListener listener) {
                listener.onConversationAdded(created);
            }
        });
        return created;
    }

    @Override
    public Conversation getConversationForMissedCall(final ContactMethod contactMethod) {
        // A missed call shares the ordinary conversation with that contact method.
        return getConversation(contactMethod);
    }

    @Override
    public boolean doesConversationExist(final ContactMethod contactMethod) {
        // Only looks; it never creates a conversation, unlike getConversation.
        return contactMethod != null && find(withMe(contactMethod)) != null;
    }

    @Override
    public Conversation findConversationById(final String conversationId) {
        if (conversationId == null) {
            return null;
        }
        // The cache is loaded on the first lookup by id too, so an id that is stored but not yet
        // cached is still found.
        ensureLoaded();
        return conversations.get(conversationId);
    }

    @Override
    public List<Conversation> getConversationsList(final Persona persona) {
        ensureLoaded();
        // Copies the cache and sorts the copy by last activity, newest first. For example,
        // timestamps 100, 300 and 200 come back as 300, 200, 100. Sorting the copy leaves the
        // cache untouched.
        final List<Conversation> list = new ArrayList<Conversation>(conversations.values());
        Collections.sort(list, (a, b) -> Long.compare(b.getLastActivityTimestamp(), a.getLastActivityTimestamp()));
        return list;
    }

    /** Reloads the conversations from the database in the background; listeners hear onConversationsListUpdated. */
    @Override
    public void getConversationList() {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                // Locks on the same monitor as ensureLoaded, so no other load runs between the
                // reset and the reload.
                synchronized (MessageServiceImpl.this) {
                    // Snapshot of the cache before the reload, used below to drop stale entries.
                    final Map<String, Conversation> before = new HashMap<String, Conversation>(conversations);
                    conversationsLoaded = false;
                    ensureLoaded();
                    // remove(key, value) removes an entry only if it still holds the old object.
                    // Take before as {a: A1, b: B1} and a database holding only a, which the
                    // reload puts as A2. remove(a, A1) finds A2 and leaves it, while remove(b, B1)
                    // drops b. A conversation created after the snapshot is not in before and
                    // stays.
                    for (Map.Entry<String, Conversation> entry : before.entrySet()) {
                        conversations.remove(entry.getKey(), entry.getValue()); // not reloaded from the database
                    }
                }
                // Listeners are told after the lock is released.
                report(new Event() {
                    @Override
                    public void fire(final MessageListener listener) {
                        listener.onConversationsListUpdated();
                    }
                });
            }
        });
    }

    /** Takes the persona's message history since the last sync from the server, then reloads the conversations as getConversationList does. */
    @Override
    public void refreshConversations() {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                // getConversationList queues a second executor task, so the reload runs after this
                // history sync has finished.
                fetchHistory();
                getConversationList();
            }
        });
    }

    /**
     * Stores the history's messages this device does not hold in their conversations and marks the
     * user's own messages read once the other party has read them (GartabexMessageFactory reads both).
     */
    private void fetchHistory() {
        final Persona persona = currentPersona();
        // With no persona there is no sync, and the saved history timestamp is left unchanged.
        if (persona == null) {
            return;
        }
        final String myJid = JidUtil.getJid(persona.getJidContactMethod());
        final ConversationsResponse response;
        try {
            // Asks only for messages newer than the persona's last saved history timestamp.
            response = networkService.fetchConversationMessages(myJid,
                    storage.getLastHistoryQueryTimestamp(persona));
        } catch (Exception e) {
            // On a failed request the timestamp is not advanced, so the next refresh asks for the
            // same range again.
            Logger.error(TAG, "fetchConversationMessages failed: " + e.getMessage());
            return;
        }
        // A failed or empty response also keeps the old timestamp.
        if (!urlHelper.isSuccessful(response) || response.getResponseBody() == null || response.getResponseBody().getData() == null
                || response.getResponseBody().getData().getMessages() == null) {
            return;
        }
        for (ConversationsResponse.Message record : response.getResponseBody().getData().getMessages()) {
            // A message already in the database is not stored again; only its read status may
            // change below.
            final Message held = getMessageById(record.getMsgId());
            if (held == null) {
                final List<String> jids = new ArrayList<String>();
                for (ConversationsResponse.MessageParty party : record.getMessageParties()) {
                    // The user's own JID is filtered out, compared ignoring case.
                    if (!party.getJid().equalsIgnoreCase(myJid)) {
                        jids.add(party.getJid()); // conversationFor adds the user
                    }
                }
                // Finds the conversation by thread id, then by members. Failing both, it creates
                // one, which also reports onConversationAdded.
                final Conversation conversation = conversationFor(record.getConversationId(), members(contactsService, jids));
                // The factory may return null for a record, and then nothing is saved.
                final MessageImpl message = conversation == null ? null
                        : GartabexMessageFactory.getMessage(userService, contactsService, record, conversation);
                if (message != null) {
                    if (conversation.getMessages() != null) {
                        conversation.getMessages().add(message); // the conversation's time is its newest message's
                    }
                    databaseWrapper.saveMessage(message, conversation, userService.getLoggedInUser());
                    databaseWrapper.updateConversationTimestamp(conversation);
                    // Only messages the factory marks as received raise the unread count; the
                    // user's own outgoing messages do not.
                    if (message.getMessageStatus() == STATUS_RECEIVED) {
                        databaseWrapper.incrementConversationUnreadMessageCount(conversation);
                    }
                }
            } else if (held.getMessageStatus() != STATUS_READ
                    && GartabexMessageFactory.findMessageStatus(userService, record) == STATUS_READ) {
                // Read status only moves forward. A held message that is already read, or that the
                // record does not show as read, is left alone.
                held.setMessageStatus(STATUS_READ);
                databaseWrapper.saveMessage(held, findConversationById(held.getConversationId()), userService.getLoggedInUser());
            }
        }
        // The timestamp is saved only after every record is handled, and it comes from the
        // response, so the next query starts from the server's time.
        storage.saveLastHistoryQueryTimestamp(persona, response.getResponseTimestamp());
    }

    @Override
    public void refreshConversation(final Conversation conversation) {
        // A null conversation is ignored. Otherwise this runs in the background and answers with
        // onMessagesFetched.
        if (conversation != null) {
            getMessagesByConversationId(conversation);
        }
    }

    /**
     * Reloads the messages of a conversation (after a push) and hands the cookie back to the push
     * listeners.
     */
    @Override
    public void refreshMessagesWithConversationId(final String conversationId, final Object cookie) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                final Conversation conversation = findConversationById(conversationId);
                if (conversation != null) {
                    // An unknown conversation id loads nothing.
                    loadMessages(conversation);
                }
                // The push listeners get the cookie back even when the conversation is unknown, so
                // a caller waiting on it is always answered.
                uiHandler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (MessageServicePushNotificationListener listener : pushListeners) {
                            listener.onConversationRefreshed(conversationId, cookie);
                        }
                    }
                });
            }
        });
    }

    @Override
    public boolean hasCurrentPersonaMessages() {
        ensureLoaded();
        // True as soon as any conversation is cached, even one with no messages.
        return !conversations.isEmpty();
    }

    @Override
    public Conversation getOpenConversation() {
        return openConversation;
    }

    @Override
    public void openConversation(final Conversation conversation) {
        // The field is set before the read marking is queued, so messages arriving from now on
        // count as read while the app is in the foreground.
        openConversation = conversation;
        if (conversation != null) {
            messageWrapper.getConversation(conversation);
            // Zeroes the unread count locally and tells the server in the background, using the
            // current persona.
            markConversationsRead(Collections.singletonList(conversation), currentPersona(), true);
            report(new Event() {
                @Override
                public void fire(final MessageListener listener) {
                    listener.onConversationOpened(conversation);
                }
            });
        }
    }

    @Override
    public void closeConversation(final Conversation conversation) {
        // Clears the field only when the ids match, so closing an older thread after a newer one
        // was opened leaves the newer one open.
        if (conversation != null && openConversation != null
                && conversation.getId().equals(openConversation.getId())) {
            openConversation = null;
        }
    }

    @Override
    public void loadConversationFromDatabase(final Conversation conversation) {
        // Same as getMessagesByConversationId: it reloads the messages in the background and
        // reports onMessagesFetched.
        getMessagesByConversationId(conversation);
    }

    @Override
    public void unloadConversationFromDatabase(final Conversation conversation) {
        // With five messages, subList(0, 4) is cleared and only the fifth stays. With one message
        // or none, nothing changes.
        if (conversation != null && conversation.getMessages() != null && conversation.getMessages().size() > 1) {
            // The last message stays: the inbox row shows it and its time.
            conversation.getMessages().subList(0, conversation.getMessages().size() - 1).clear();
        }
    }

    /**
     * Replaces the conversation's list in place with clear and addAll, so screens holding that
     * list see the new content. A null result from the database leaves the list untouched and
     * returns an empty list.
     */
    private List<Message> loadMessages(final Conversation conversation) {
        final User user = userService.getLoggedInUser();
        // false: all of them, oldest first (true gives only the newest).
        final List<Message> messages = databaseWrapper.getMessages(conversation.getId(), user, contactsService, false);
        final List<Message> target = conversation.getMessages();
        if (target != null && messages != null) {
            target.clear();
            target.addAll(messages);
        }
        return messages != null ? messages : new ArrayList<Message>();
    }

    @Override
    public void getMessagesByConversationId(final Conversation conversation) {
        if (conversation == null) {
            return;
        }
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                // The listeners get the list returned by loadMessages, which holds the same
                // messages as the conversation's list.
                final List<Message> messages = loadMessages(conversation);
                report(new Event() {
                    @Override
                    public void fire(final MessageListener listener) {
                        listener.onMessagesFetched(conversation, messages, messages.size());
                    }
                });
            }
        });
    }

    @Override
    public Message getMessageById(final String messageId) {
        // A null id returns null without touching the database.
        return messageId == null ? null : databaseWrapper.getMessage(messageId, contactsService);
    }

    // ---- sending ----

    private ContactMethod me() {
        // The logged in persona's JID contact method, or null when no user is logged in.
        final Persona persona = currentPersona();
        return persona != null ? persona.getJidContactMethod() : null;
    }

    /**
     * One blocked member blocks the whole conversation. A null member list, or a null blocking
     * service, blocks nothing.
     */
    private boolean isBlocked(final Conversation conversation) {
        if (conversation.getContactMethods() == null) {
            return false;
        }
        for (ContactMethod contactMethod : conversation.getContactMethods()) {
            if (blockingService != null && blockingService.isContactMethodBlocked(contactMethod)) {
                return true;
            }
        }
        return false;
    }

    /** Stores the outgoing message, adds it to the conversation and reports it. */
    private void store(final Conversation conversation, final MessageImpl message) {
        // Status, list, database and timestamp are set in this order on the calling thread, before
        // the send is queued. The row therefore exists when sent later saves the result.
        message.setMessageStatus(STATUS_SENDING);
        if (conversation.getMessages() != null) {
            conversation.getMessages().add(message);
        }
        databaseWrapper.saveMessage(message, conversation, userService.getLoggedInUser());
        databaseWrapper.updateConversationTimestamp(conversation);
        if (!avoidMarkingSendingMessage) {
            report(new Event() {
                @Override
                public void fire(final MessageListener listener) {
                    listener.onMessageUpdated(conversation, message);
                }
            });
        }
        reportUpdated(conversation); // the inbox redraws on it, as on a received message
    }

    private void send(final Conversation conversation, final MessageImpl message,
                      final HashMap<String, String> analytics, final boolean group) {
        // A null conversation or message does nothing and reports nothing.
        if (conversation == null || message == null) {
            return;
        }
        // A blocked send is reported to the listeners only; the message is neither stored nor
        // queued.
        if (isBlocked(conversation)) {
            report(new Event() {
                @Override
                public void fire(final MessageListener listener) {
                    listener.onUserMessageBlocked(conversation, message);
                }
            });
            return;
        }
        // Runs on the calling thread, so the listeners see the message in the sending status
        // before any network work starts.
        store(conversation, message);
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                // A failed upload is reported as a failed send through sent, and the transport is
                // never called.
                if (message instanceof MultiMediaMessageImpl && !upload(conversation, (MultiMediaMessageImpl) message)) {
                    sent(conversation, message, Message.MESSAGE_STATUS_SENDING_FAILED, null);
                    return;
                }
                // A group send also passes the user's own contact method.
                if (group) {
                    messageWrapper.sendGroupMessage(conversation, message, me(), analytics);
                } else {
                    messageWrapper.sendMessage(conversation, message, analytics);
                }
            }
        });
    }

    /** Local media goes to the media server encrypted with the message's key; the message then carries the server URL. */
    private boolean upload(final Conversation conversation, final MultiMediaMessageImpl message) {
        // There is nothing to upload when there is no URL or when it already starts with http,
        // which includes https. Both count as success.
        if (message.getMediaUrl() == null || message.getMediaUrl().startsWith("http")) {
            return true;
        }
        // getAssetType must be the name of a MultiMediaAssetType constant; any other string, or
        // null, makes valueOf throw.
        final ImageLoaderService.MultiMediaAssetType type = ImageLoaderService.MultiMediaAssetType.valueOf(message.getAssetType());
        // A null MIME type becomes "" and falls through to the image upload.
        final String mime = message.getMimeType() != null ? message.getMimeType() : "";
        // A MIME type starting with audio/ goes to uploadAudio and one starting with video/ goes
        // to uploadVideo. Everything else, for example image/png or "", goes to uploadImage.
        final ImageUpload upload = mime.startsWith("audio/")
                ? imageLoaderService.uploadAudio(message.getMediaUrl(), type, mime, message.getKey(), true,
                        conversation.getId(), "", me().getAddress(), message.getId())
                : mime.startsWith("video/")
                ? imageLoaderService.uploadVideo(message.getMediaUrl(), type, mime, message.getKey(), true,
                        conversation.getId(), "", me().getAddress(), message.getId())
                : imageLoaderService.uploadImage(message.getMediaUrl(), type, mime,
                        message.getKey(), true, conversation.getId(), "", me().getAddress(), message.getId());
        // A null result or a missing hosted URL counts as failure.
        if (upload == null || upload.getMediaUrl() == null) {
            return false;
        }
        // The local path is replaced with the hosted URL, and the message's key stays with it.
        message.setMediaUrl(upload.getMediaUrl());
        return true;
    }

    private MessageImpl newTextMessage(final Conversation conversation, final String text) {
        // Each text gets a fresh random id, and the signature is appended to the text stored and
        // sent.
        return new MessageImpl(UUID.randomUUID().toString(), conversation.getId(), me(), text + signature(conversation), true);
    }

    /** "\n" and the saved signature for a text to a phone number when the user adds one (as the thread's SMS counter counts it), else "". */
    private String signature(final Conversation conversation) {
        final String signature = storage.getMessageSignatureText();
        // All of these must hold: signatures enabled, a non-empty signature, and a member list.
        // Then a single PSTN or TPTN member is enough. With the signature Bye, the text hi becomes
        // "hi\nBye".
        if (storage.isMessageSignatureEnabled() && signature != null && signature.length() > 0 && conversation.getContactMethods() != null) {
            for (ContactMethod contactMethod : conversation.getContactMethods()) {
                if (contactMethod.isPstnType() || contactMethod.getContactMethodType() == ContactMethod.ContactMethodType.TPTN) {
                    return "\n" + signature;
                }
            }
        }
        return "";
    }

    @Override
    public void sendMessage(final Conversation conversation, final String text) {
        // A null text is ignored, but an empty text is still sent.
        if (conversation != null && text != null) {
            // Each thread gets its own message object with its own id.
            for (Conversation thread : threadsOf(conversation)) {
                send(thread, newTextMessage(thread, text), null, false);
            }
        }
    }

    /** A one-to-one send to several people (a blast from Compose) goes to each of them in their own thread; the blast's own conversation, left empty, is dropped. */
    private List<Conversation> threadsOf(final Conversation conversation) {
        // Up to two members, or a null conversation, is returned as it is. With [A, B, me] the
        // result is the two threads [A, me] and [B, me], each created if missing.
        if (conversation == null || conversation.getContactMethods() == null || conversation.getContactMethods().size() <= 2) {
            return Collections.singletonList(conversation);
        }
        final List<Conversation> threads = new ArrayList<Conversation>();
        for (ContactMethod contactMethod : conversation.getContactMethods()) {
            if (!contactMethod.equals(me())) {
                threads.add(getConversation(Arrays.asList(contactMethod, me())));
            }
        }
        // Only a blast conversation without messages is removed, from both the cache and the
        // database. One that already holds messages stays.
        if (conversation.getMessages().isEmpty() && conversations.remove(conversation.getId()) != null) {
            databaseWrapper.removeConversation(conversation); // getConversation stored it for the recipients only; no row of its own
        }
        return threads;
    }

    @Override
    public void sendGroupMessage(final Conversation conversation, final String text) {
        if (conversation != null && text != null) {
            // A group send goes out once, to the conversation as a whole.
            send(conversation, newTextMessage(conversation, text), null, true);
        }
    }

    private void sendAll(final Conversation conversation, final List<PendingMultiMediaMessage> media,
                         final String text, final HashMap<String, String> analytics, final boolean group) {
        if (conversation == null) {
            return;
        }
        // Each media item goes out as its own message, in list order, before the text.
        if (media != null) {
            for (PendingMultiMediaMessage pending : new ArrayList<PendingMultiMediaMessage>(media)) { // the screen clears its list as the messages are reported
                final String id = UUID.randomUUID().toString();
                // A fresh UUID serves as the message id. A cipher key is made only for local
                // media, which upload encrypts.
                final MultiMediaMessageImpl message = new MultiMediaMessageImpl(id, conversation.getId(), me(),
                        "", true, pending.getUrl(), null, pending.getMimeType(),
                        String.valueOf(pending.getAssetType()),
                        pending.getUrl().startsWith("http") ? null : Util.getCipherKey()); // hosted media is not uploaded, so not encrypted
                message.setMessageId(id);
                message.setConversationId(conversation.getId());
                message.setAuthor(me());
                // The timestamp is the time the loop reaches this item.
                message.setTimestamp(System.currentTimeMillis());
                send(conversation, message, analytics, group);
            }
        }
        // Unlike sendMessage with text alone, a text of only whitespace is skipped here.
        if (text != null && !text.trim().isEmpty()) {
            send(conversation, newTextMessage(conversation, text), analytics, group);
        }
    }

    @Override
    public void sendMessage(final Conversation conversation, final List<PendingMultiMediaMessage> media,
                            final String text, final HashMap<String, String> analytics) {
        // The copy is made once, so every thread gets the same items even if the caller's list
        // changes meanwhile.
        final List<PendingMultiMediaMessage> pending = media == null ? null : new ArrayList<PendingMultiMediaMessage>(media);
        for (Conversation thread : threadsOf(conversation)) {
            sendAll(thread, pending, text, analytics, false);
        }
    }

    @Override
    public void sendGroupMessage(final Conversation conversation, final List<PendingMultiMediaMessage> media,
                                 final String text, final HashMap<String, String> analytics) {
        sendAll(conversation, media, text, analytics, true);
    }

    @Override
    public void resendMessage(final Conversation conversation, final Message message) {
        // Only MessageImpl messages are resent. The message is taken out of the list, and send
        // adds it back at the end with the sending status and the same id, so it moves to the
        // bottom of the thread.
        if (message instanceof MessageImpl) {
            removeFromConversation(conversation, message);
            send(conversation, (MessageImpl) message, null, false);
        }
    }

    @Override
    public void resendGroupMessage(final Conversation conversation, final Message message) {
        if (message instanceof MessageImpl) {
            removeFromConversation(conversation, message);
            send(conversation, (MessageImpl) message, null, true);
        }
    }

    @Override
    public void setAvoidMarkingSendingMessage(final boolean avoid) {
        avoidMarkingSendingMessage = avoid;
    }

    /**
     * The list removes by equals, so an equal object is removed even if it is a different
     * instance.
     */
    private static void removeFromConversation(final Conversation conversation, final Message message) {
        if (conversation != null && conversation.getMessages() != null) {
            conversation.getMessages().remove(message);
        }
    }

    @Override
    public void deleteMessageFromConversation(final Conversation conversation, final Message message) {
        if (message == null) {
            return;
        }
        removeFromConversation(conversation, message);
        // The message is deleted from the database even when the conversation is null, but then no
        // listener is told.
        databaseWrapper.deleteMessage(message.getId());
        if (conversation != null) {
            reportUpdated(conversation);
        }
    }

    /** Deletes the conversations on the backend, then locally; listeners get both lists. */
    @Override
    public void removeConversations(final List<Conversation> toRemove) {
        if (toRemove == null || toRemove.isEmpty()) {
            return;
        }
        // The copy keeps the batch fixed while the background task runs.
        final List<Conversation> list = new ArrayList<Conversation>(toRemove);
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                final List<String> deleted = new ArrayList<String>();
                final List<String> notDeleted = new ArrayList<String>();
                boolean remote;
                try {
                    // One backend call decides the whole batch. With three conversations and a
                    // result of false, all three ids end up in notDeleted.
                    remote = networkService.deleteConversation(list, userService.getLoggedInUser(), true);
                } catch (Exception e) {
                    Logger.error(TAG, "deleteConversation failed: " + e.getMessage());
                    // An exception counts as a failed delete for the whole batch.
                    remote = false;
                }
                for (Conversation conversation : list) {
                    if (remote) {
                        // Local removal, including the group avatar row and the cache entry,
                        // happens only after the backend succeeded.
                        databaseWrapper.removeConversation(conversation);
                        databaseWrapper.removeGroupConversationAvatar(conversation);
                        conversations.remove(conversation.getId());
                        deleted.add(conversation.getId());
                    } else {
                        notDeleted.add(conversation.getId());
                    }
                }
                report(new Event() {
                    @Override
                    public void fire(final MessageListener listener) {
                        listener.onConversationsDeletedResult(deleted, notDeleted);
                    }
                });
            }
        });
    }

    @Override
    public void markConversationsRead(final List<Conversation> list, final Persona persona, final boolean read) {
        if (list == null || list.isEmpty()) {
            return;
        }
        final List<Conversation> copy = new ArrayList<Conversation>(list);
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                // Marking read zeroes the unread counts in the database and in memory before the
                // server call. Marking unread only goes to the server.
                if (read) {
                    databaseWrapper.markConversationsRead(copy);
                    for (Conversation conversation : copy) {
                        if (conversation instanceof ConversationImpl) {
                            ((ConversationImpl) conversation).setNrOfUnreadMessages(0);
                        }
                    }
                }
                try {
                    networkService.markConversationsRead(copy, persona != null ? persona : currentPersona(), read);
                } catch (Exception e) {
                    // A server failure is only logged; the local change stays, and the listeners
                    // are still told.
                    Logger.error(TAG, "markConversationsRead failed: " + e.getMessage());
                }
                report(new Event() {
                    @Override
                    public void fire(final MessageListener listener) {
                        listener.onConversationsListUpdated();
                    }
                });
            }
        });
    }

    @Override
    public void typingOccurred(final Conversation conversation, final boolean isTyping) {
        if (conversation != null) {
            messageWrapper.typingChanged(conversation, isTyping);
        }
    }

    @Override
    public void setTopic(final Conversation conversation, final String topic) {
        // Only a ConversationImpl takes a topic; any other conversation is ignored, and nothing is
        // saved or reported.
        if (!(conversation instanceof ConversationImpl)) {
            return;
        }
        ((ConversationImpl) conversation).setTopic(topic);
        final Conversation stored = conversations.get(conversation.getId());
        if (stored instanceof ConversationImpl) {
            ((ConversationImpl) stored).setTopic(topic); // a screen may hold the instance of an earlier load
        }
        databaseWrapper.updateConversationTopic(conversation);
        report(new Event() {
            @Override
            public void fire(final MessageListener listener) {
                listener.onConversationTopicChanged(conversation, topic);
            }
        });
    }

    @Override
    public void updateGroupConversationAvatarUrl(final Conversation conversation, final String avatarUrl) {
        // The conversation must not be null, because its id is read below. The URL is saved to the
        // database first.
        databaseWrapper.saveGroupConversation(conversation, avatarUrl);
        for (Conversation held : Arrays.asList(conversation, conversations.get(conversation.getId()))) {
            if (held instanceof ConversationImpl) {
                ((ConversationImpl) held).setGroupConversationAvatarUrl(avatarUrl); // a screen may hold the instance of an earlier load
            }
        }
        // Sends onConversationUpdated for the conversation that was passed in.
        reportUpdated(conversation);
    }

    @Override
    public String getDraftMessage(final Conversation conversation) {
        return databaseWrapper.getDraftMessage(conversation);
    }

    @Override
    public void saveDraftMessage(final Conversation conversation, final String draft) {
        databaseWrapper.saveDraftMessage(conversation, draft);
    }

    @Override
    public boolean isNpconvo(final Conversation conversation) {
        // A null conversation is not an Npconvo; otherwise the database decides by conversation
        // id.
        return conversation != null && databaseWrapper.isNpConversation(conversation.getId());
    }

    @Override
    public void saveNpconvoMessage(final NpConvoMessage npConvoMessage) {
        if (npConvoMessage == null) {
            return;
        }
        // A campaign message is saved only when its conversation is known.
        final Conversation conversation = findConversationById(npConvoMessage.getConversationId());
        if (conversation != null) {
            // contains compares by equals, so saving a message again, for example through the view
            // beacon, does not add it twice.
            if (conversation.getMessages() != null && !conversation.getMessages().contains(npConvoMessage)) {
                conversation.getMessages().add(npConvoMessage); // a new campaign message shows in its thread
            }
            databaseWrapper.saveMessage(npConvoMessage, conversation, userService.getLoggedInUser());
            reportUpdated(conversation);
        }
    }

    /** A viewed campaign message is marked read. */
    @Override
    public void saveNpConvoViewBeacon(final NpConvoMessage npConvoMessage) {
        // Only the first view counts. A message that is already read is neither changed nor saved.
        if (npConvoMessage != null && npConvoMessage.getMessageStatus() != STATUS_READ) {
            npConvoMessage.setMessageStatus(STATUS_READ);
            saveNpconvoMessage(npConvoMessage);
        }
    }

    // ---- push ----

    private void saveFromPush(final String conversationId, final MessageImpl message) {
        // A message for an unknown conversation is dropped. A stored one counts as received and
        // unread in the database only; no listener or in-memory list hears of it.
        final Conversation conversation = findConversationById(conversationId);
        if (conversation == null) {
            return;
        }
        message.setMessageStatus(STATUS_RECEIVED);
        databaseWrapper.saveMessage(message, conversation, userService.getLoggedInUser());
        databaseWrapper.incrementConversationUnreadMessageCount(conversation);
        databaseWrapper.updateConversationTimestamp(conversation);
    }

    @Override
    public void saveTextMessageFromPush(final String messageId, final String conversationId, final String text,
                                        final String fromJid, final String toJid, final long timestamp) {
        // The sender is resolved by JID and the message is marked as not outgoing.
        final MessageImpl message = new MessageImpl(messageId, conversationId,
                contactsService.getContactMethodByJid(fromJid), text, false);
        message.setTimestamp(timestamp);
        saveFromPush(conversationId, message);
    }

    @Override
    public void saveMultiMediaMessageFromPush(final String messageId, final String conversationId, final String text,
                                              final String fromJid, final String toJid, final String mediaContent,
                                              final String mediaUrl, final String mimeType, final String messageType,
                                              final String cipherKey, final long timestamp) {
        // Every media field from the push is copied into the message as it is.
        final MultiMediaMessageImpl message = new MultiMediaMessageImpl(messageId, conversationId,
                contactsService.getContactMethodByJid(fromJid), text, false, mediaContent, mediaUrl, mimeType,
                messageType, cipherKey);
        message.setTimestamp(timestamp);
        saveFromPush(conversationId, message);
    }

    // ---- incoming, from the message wrapper ----

    private Conversation conversationFor(final String threadId, final List<ContactMethod> members) {
        // The thread id is tried first. Otherwise the members plus the user go through
        // getConversation, which finds a match or creates a new conversation.
        Conversation conversation = findConversationById(threadId);
        if (conversation == null) {
            final List<ContactMethod> all = new ArrayList<ContactMethod>(members);
            if (me() != null && !all.contains(me())) {
                all.add(me()); // the members of a conversation include the logged in persona, as ComposeFragment adds it
            }
            conversation = getConversation(all);
        }
        return conversation;
    }

    /** Stores an incoming message and tells the listeners, or the notification listeners when its conversation is not open. */
    void received(final Conversation conversation, final MessageImpl message) {
        if (conversation == null) {
            return;
        }
        // Open means the same id as openConversation.
        final boolean isOpen = openConversation != null && openConversation.getId().equals(conversation.getId());
        // A message counts as read only when its thread is open and the app is in the foreground.
        // With the thread open but the app in the background, it is received, counted unread and
        // notified.
        message.setMessageStatus(isOpen && isOnForeground ? STATUS_READ : STATUS_RECEIVED);
        if (conversation.getMessages() != null) {
            conversation.getMessages().add(message);
        }
        // The message is added to the list and saved before any notification, so a notification
        // can open the thread with it.
        databaseWrapper.saveMessage(message, conversation, userService.getLoggedInUser());
        databaseWrapper.updateConversationTimestamp(conversation);
        if (!isOpen || !isOnForeground) {
            databaseWrapper.incrementConversationUnreadMessageCount(conversation);
            // The in-memory count is raised too, so the inbox shows it without a reload.
            if (conversation instanceof ConversationImpl) {
                ((ConversationImpl) conversation).setNrOfUnreadMessages(conversation.getNrOfUnreadConversationMessages() + 1);
            }
            for (NotificationListener listener : notificationListeners) {
                // A multimedia message gets an image notification; any other message gets a text
                // notification.
                if (message instanceof MultiMediaMessageImpl) {
                    listener.createImageMessageNotification(conversation, message);
                } else {
                    listener.createTextMessageNotification(conversation, message);
                }
            }
        }
        // Listeners hear every received message, whether its thread is open or not.
        report(new Event() {
            @Override
            public void fire(final MessageListener listener) {
                listener.onMessageReceived(conversation, message);
                listener.onConversationUpdated(conversation); // the open thread redraws its messages from it
            }
        });
    }

    private void sent(final Conversation conversation, final Message sentMessage, final int status,
                      final HashMap<String, String> analytics) {
        // A copy takes the new status and the old one's place in the conversation: the open thread's
        // adapter, still holding the old object, sees the status change.
        final Message message = sentMessage instanceof MessageImpl ? ((MessageImpl) sentMessage).copy() : sentMessage;
        if (message instanceof MessageImpl) {
            ((MessageImpl) message).setMessageStatus(status);
        }
        if (conversation != null && message != null) {
            databaseWrapper.saveMessage(message, conversation, userService.getLoggedInUser());
            // The copy is found only if it equals the original, and it then replaces it in place.
            // If it is not found, the list is unchanged.
            final int at = conversation.getMessages() == null ? -1 : conversation.getMessages().indexOf(message);
            if (at >= 0) {
                conversation.getMessages().set(at, message);
            }
        }
        // A failed send also raises a delivery failure notification.
        if (status == Message.MESSAGE_STATUS_SENDING_FAILED && message != null) {
            for (NotificationListener listener : notificationListeners) {
                listener.createDeliveryFailureNotification(Collections.singletonList(message));
            }
        }
        report(new Event() {
            @Override
            public void fire(final MessageListener listener) {
                // Only STATUS_SENT fires success and only the failed status fires failure. A
                // delivered message gets just the two update callbacks.
                if (status == STATUS_SENT) {
                    listener.onSendMessageSuccess(conversation, message, analytics);
                } else if (status == Message.MESSAGE_STATUS_SENDING_FAILED) {
                    listener.onSendMessageFailed(conversation, message, status);
                }
                listener.onMessageUpdated(conversation, message); // the thread redraws the row's status
                listener.onConversationUpdated(conversation); // the inbox redraws the row's last message
            }
        });
    }

    /**
     * JIDs that resolve to no contact method are skipped, so the list may be shorter than jids. A
     * null jids gives an empty list.
     */
    private static List<ContactMethod> members(final ContactsService contactsService, final List<String> jids) {
        final List<ContactMethod> list = new ArrayList<ContactMethod>();
        if (jids != null) {
            for (String jid : jids) {
                final ContactMethod contactMethod = contactsService.getContactMethodByJid(jid);
                if (contactMethod != null) {
                    list.add(contactMethod);
                }
            }
        }
        return list;
    }

    /** Receives the XMPP events of the message wrapper. */
    private class WrapperListener implements MessageWrapper.MessageWrapperListener {

        @Override
        public void onConnected() {
            // Connection and authentication events are only logged here.
            Logger.debug(TAG, "message wrapper connected");
        }

        @Override
        public void onDisconnected() {
            Logger.debug(TAG, "message wrapper disconnected");
        }

        @Override
        public void onAuthenticationSuccess(final String jid) {
            Logger.debug(TAG, "authenticated " + jid);
        }

        @Override
        public void onAuthenticationFailed(final String jid, final int errorCode) {
            Logger.error(TAG, "authentication failed for " + jid + ": " + errorCode);
        }

        @Override
        public void onMessageReceived(final String messageId, final String threadId, final String body,
                                      final String fromJid, final String toJid) {
            final ContactMethod from = contactsService.getContactMethodByJid(fromJid);
            // Finds the conversation by thread id, or else finds or creates the one of the sender
            // and the user.
            final Conversation conversation = conversationFor(threadId, Collections.singletonList(from));
            received(conversation, new MessageImpl(messageId, conversation.getId(), from, body, false));
        }

        @Override
        public void onGroupMessageReceived(final String messageId, final String threadId, final String body,
                                           final String fromJid, final List<String> addresses) {
            // Group members come from the addresses, and unknown ones are dropped.
            final Conversation conversation = conversationFor(threadId, members(contactsService, addresses));
            if (conversation != null) {
                received(conversation, new MessageImpl(messageId, conversation.getId(), contactsService.getContactMethodByJid(fromJid), body, false));
            }
        }

        @Override
        public void onMultiMediaMessageReceived(final String messageId, final String threadId, final String body,
                                                final String fromJid, final String toJid, final String href,
                                                final String smsUrl, final String mime, final String type,
                                                final String key) {
            final ContactMethod from = contactsService.getContactMethodByJid(fromJid);
            final Conversation conversation = conversationFor(threadId, Collections.singletonList(from));
            received(conversation, new MultiMediaMessageImpl(messageId, conversation.getId(), from, body, false,
                    href, smsUrl, mime, type, key));
        }

        @Override
        public void onGroupMultiMediaMessageReceived(final String messageId, final String threadId, final String body,
                                                     final String fromJid, final List<String> addresses, final String href,
                                                     final String smsUrl, final String mime, final String type,
                                                     final String key) {
            final Conversation conversation = conversationFor(threadId, members(contactsService, addresses));
            if (conversation != null) {
                received(conversation, new MultiMediaMessageImpl(messageId, conversation.getId(), contactsService.getContactMethodByJid(fromJid), body, false,
                        href, smsUrl, mime, type, key));
            }
        }

        @Override
        public void onMessageSent(final Message message, final Conversation conversation,
                                  final HashMap<String, String> analytics) {
            // The wrapper's map goes to the listeners as the analytics of onSendMessageSuccess.
            sent(conversation, message, STATUS_SENT, analytics);
        }

        @Override
        public void onMessageDelivered(final String senderAddress, final String localAddress,
                                       final String messageId, final boolean typing) {
            // The message comes from the database, and an unknown id is ignored.
            final Message message = getMessageById(messageId);
            if (message != null) {
                sent(findConversationById(message.getConversationId()), message, STATUS_DELIVERED, null);
            }
        }

        @Override
        public void onSendMessageFailed(final Conversation conversation, final Message message, final int errorCode) {
            sent(conversation, message, Message.MESSAGE_STATUS_SENDING_FAILED, null);
        }

        @Override
        public void onSendMessageFailedPolicyError(final Conversation conversation, final String messageId,
                                                   final int errorCode, final String errorText,
                                                   final String entitlementMissingCode) {
            // The message is looked up only to report it; it may be null, and its stored status
            // does not change.
            final Message message = getMessageById(messageId);
            report(new Event() {
                @Override
                public void fire(final MessageListener listener) {
                    listener.onSendMessagePolicyViolation(conversation, message, errorCode, errorText,
                            entitlementMissingCode);
                }
            });
        }

        @Override
        public void onSendGroupMessageFailedPolicyError(final Conversation conversation, final String messageId,
                                                        final int errorCode, final String errorText,
                                                        final List<String> phoneNumbers,
                                                        final String entitlementMissingNumbers) {
            final Message message = getMessageById(messageId);
            report(new Event() {
                @Override
                public void fire(final MessageListener listener) {
                    listener.onSendGroupMessagePolicyViolation(conversation, message, errorCode, phoneNumbers,
                            entitlementMissingNumbers);
                }
            });
        }

        @Override
        public void onSendGroupMessageNptnAllocateFailedPolicyError(final Conversation conversation,
                                                                    final String messageId, final int errorCode,
                                                                    final String errorText,
                                                                    final List<String> failedJids,
                                                                    final String conversationId) {
            final Message message = getMessageById(messageId);
            // The text of the failed message, or null when the message or its content is missing.
            final String text = message != null && message.getContent() != null ? message.getContent().getText() : null;
            report(new Event() {
                @Override
                public void fire(final MessageListener listener) {
                    listener.onSendGroupMessageNptnAllocationPolicyViolation(conversation, text,
                            findConversationById(conversationId), conversation != null ? conversation.getTopic() : null,
                            null, failedJids, errorCode, errorText);
                }
            });
        }

        @Override
        public void onConversationCreationFailed(final Conversation conversation, final int errorCode) {
            Logger.error(TAG, "conversation creation failed: " + errorCode);
        }

        @Override
        public void onConversationUpdated(final String threadId) {
            // An unknown thread id is ignored.
            final Conversation conversation = findConversationById(threadId);
            if (conversation != null) {
                reportUpdated(conversation);
            }
        }

        @Override
        public void onTypingChanged(final boolean isTyping, final String fromJid, final String toJid) {
            final ContactMethod from = contactsService.getContactMethodByJid(fromJid);
            // First tries the two-party conversation of the sender and the user, then a
            // conversation whose only member is the sender.
            Conversation found = find(Arrays.asList(from, me())); // a thread started here holds both parties
            final Conversation conversation = found != null ? found : find(Collections.singletonList(from));
            if (conversation != null) {
                report(new Event() {
                    @Override
                    public void fire(final MessageListener listener) {
                        listener.onTypingChanged(conversation, from, isTyping);
                    }
                });
            }
        }

        @Override
        public void onChatStateReceived(final MessageWrapper.State state, final String fromJid, final String toJid) {
            // Chat states are only logged.
            Logger.debug(TAG, "chat state " + state + " from " + fromJid);
        }

        @Override
        public void onGameInviteReceived(final String stanzaId, final String threadId, final String fromJid,
                                         final String toJid, final String action, final String gameId,
                                         final String sessionId, final String imageUrl, final String encryptionKey,
                                         final String assetType, final String mimeType) {
            // Invites, nudges and acceptances are all stored the same way, through gameMessage.
            gameMessage(threadId, fromJid, stanzaId, action, gameId, sessionId, imageUrl, encryptionKey, assetType, mimeType);
        }

        @Override
        public void onGameNudgeReceived(final String stanzaId, final String threadId, final String fromJid,
                                        final String toJid, final String action, final String gameId,
                                        final String sessionId, final String imageUrl, final String encryptionKey,
                                        final String assetType, final String mimeType) {
            gameMessage(threadId, fromJid, stanzaId, action, gameId, sessionId, imageUrl, encryptionKey, assetType, mimeType);
        }

        @Override
        public void onGameAcceptanceReceived(final String stanzaId, final String threadId, final String fromJid,
                                             final String toJid, final String action, final String gameId,
                                             final String sessionId, final String imageUrl,
                                             final String encryptionKey, final String assetType,
                                             final String mimeType, final String senderUrl,
                                             final String senderKey, final String senderAssetType,
                                             final String senderMimeType) {
            gameMessage(threadId, fromJid, stanzaId, action, gameId, sessionId, imageUrl, encryptionKey, assetType, mimeType);
        }

        /** A game invitation, nudge or acceptance is kept in its conversation like any received message. */
        private void gameMessage(final String threadId, final String fromJid, final String stanzaId, final String action,
                                 final String gameId, final String sessionId, final String imageUrl, final String key,
                                 final String assetType, final String mimeType) {
            final ContactMethod from = contactsService.getContactMethodByJid(fromJid);
            final Conversation conversation = conversationFor(threadId, Collections.singletonList(from));
            if (conversation != null) {
                // The action string goes through GameMessage.Action.fromString, and the game
                // message has empty text and is marked as not outgoing.
                received(conversation, new GameMessageImpl(GameMessage.Action.fromString(action), stanzaId, conversation.getId(),
                        from, "", false, gameId, sessionId, imageUrl, key, assetType, mimeType));
            }
        }
    }

    // ---- state ----

    @Override
    public void changedToForeground() {
        // Sets the local flag that received reads and tells the transport.
        isOnForeground = true;
        messageWrapper.isForeground(true);
    }

    @Override
    public void changedToBackground() {
        isOnForeground = false;
        messageWrapper.isForeground(false);
    }

    @Override
    public void changedToBackgroundWithDelay() {
    }

    @Override
    public void changedToForegroundFromDelayed() {
        // The conversations are reloaded only while a user is logged in.
        if (userService.isLoggedIn()) {
            getConversationList();
        }
    }

    @Override
    public void networkConnected() {
        // The network state goes straight to the transport.
        messageWrapper.setNetworkConnected(true);
    }

    @Override
    public void networkDisconnected() {
        messageWrapper.setNetworkConnected(false);
    }

    @Override
    public void destroy() {
        // The wrapper listener is removed first, so no transport event arrives after the state is
        // cleared. Unlike disconnect, this does not disconnect the transport.
        messageWrapper.removeListener(wrapperListener);
        listeners.clear();
        notificationListeners.clear();
        pushListeners.clear();
        conversations.clear();
        conversationsLoaded = false;
        openConversation = null;
    }
}
