/*
 * Holds a conversation's parties, messages and metadata, and keeps a static registry so that
 * getConversation returns one live instance per id. The id is either set or derived from the
 * parties' addresses. A conversation joins the registry the first time getId runs with an id
 * available, so a lookup cannot find a conversation whose id was never asked for. The message list
 * is copy-on-write, so it can be iterated while messages are added. The logged-in persona, when
 * set, is left out of the title and the addressee.
 */
package com.gartabex.data.impl;

import com.gartabex.data.Contact;
import com.gartabex.data.ContactMethod;
import com.gartabex.data.Conversation;
import com.gartabex.data.Message;
import com.gartabex.data.Persona;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConversationImpl implements Conversation {

    /** Conversations by id, so every part of the app shares one live instance per conversation. */
    private static final Map<String, Conversation> CONVERSATIONS = new ConcurrentHashMap<String, Conversation>();

    private String id;
    private String remoteId;
    private String topic;
    private int type = TYPE_NON_MULTICONVERSATION;
    /**
     * Guarded by this instance's lock; getContactMethods hands out copies, so callers cannot
     * change it.
     */
    private final List<ContactMethod> contactMethods = new ArrayList<ContactMethod>();
    /**
     * Handed out directly by getMessages, so callers change this very list; copy-on-write lets
     * getLastActivityTimestamp iterate it without locking.
     */
    private final List<Message> messages = new CopyOnWriteArrayList<Message>();
    private String groupConversationAvatarUrl;
    private int nrOfUnreadMessages;
    /**
     * Transient, so it is not serialized. It is compared by reference, so it must be the same
     * Persona object the contact methods hold.
     */
    private transient Persona currentlyLoggedInPersona;
    private transient boolean selected;

    public ConversationImpl() {
    }

    public static Conversation getConversation(String id) {
        // A null id returns null, since ConcurrentHashMap throws on a null key.
        return id == null ? null : CONVERSATIONS.get(id);
    }

    /** The id of a conversation between these parties: the same for any order of the list. */
    public static String sortAndGenerateConversationId(List<ContactMethod> contactMethods) {
        // Null entries and null addresses are skipped; addresses are lowercased and sorted, so
        // [Bob, alice] and [alice, bob] both give the key "alice;bob;".
        List<String> addresses = new ArrayList<String>();
        for (ContactMethod contactMethod : contactMethods) {
            if (contactMethod != null && contactMethod.getAddress() != null) {
                addresses.add(contactMethod.getAddress().toLowerCase());
            }
        }
        Collections.sort(addresses);
        StringBuilder key = new StringBuilder();
        for (String address : addresses) {
            key.append(address).append(';');
        }
        // Builds a name-based (MD5, version 3) UUID from the UTF-8 key, so the same parties always
        // give the same id; a duplicate address changes the key.
        return UUID.nameUUIDFromBytes(key.toString().getBytes(Charset.forName("UTF-8"))).toString();
    }

    /**
     * The set id, or else the one generated from the parties (rows read back from the database carry
     * none). A conversation with an id is known to getConversation(id) from then on.
     */
    @Override
    public synchronized String getId() {
        // With no id and no parties, id stays null and nothing is registered.
        if (id == null && !contactMethods.isEmpty()) {
            id = sortAndGenerateConversationId(contactMethods);
        }
        // An existing entry is never replaced, so a second instance with the same id keeps its id
        // but stays out of the registry.
        if (id != null && !CONVERSATIONS.containsKey(id)) {
            CONVERSATIONS.put(id, this);
        }
        return id;
    }

    /**
     * Does not register the conversation; that happens at the next getId call, and any entry under
     * an old id is left in place.
     */
    public void setId(String id) {
        this.id = id;
    }

    public String getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    @Override
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public synchronized List<ContactMethod> getContactMethods() {
        return new ArrayList<ContactMethod>(contactMethods);
    }

    public synchronized void addContactMethodToConversation(ContactMethod contactMethod) {
        // Relies on ContactMethod equals, so a method with the same address and type as one
        // already present is not added again.
        if (contactMethod != null && !contactMethods.contains(contactMethod)) {
            contactMethods.add(contactMethod);
        }
    }

    /** The party the conversation is addressed to: the first one that is not the logged-in persona's. */
    public synchronized ContactMethod getToContactMethod() {
        for (ContactMethod contactMethod : contactMethods) {
            if (currentlyLoggedInPersona == null || contactMethod.getPersona() != currentlyLoggedInPersona) {
                return contactMethod;
            }
        }
        // Reached only when every party belongs to the logged-in persona: returns the first party,
        // or null when there are none.
        return contactMethods.isEmpty() ? null : contactMethods.get(0);
    }

    public void setCurrentlyLoggedInPersona(Persona currentlyLoggedInPersona) {
        this.currentlyLoggedInPersona = currentlyLoggedInPersona;
    }

    @Override
    public List<Message> getMessages() {
        return messages;
    }

    @Override
    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    @Override
    public synchronized String getTitle() {
        // A non-empty topic wins; otherwise the other parties' display strings are joined, e.g.
        // "Ann, Bob". With no other parties the title is empty.
        if (topic != null && !topic.isEmpty()) {
            return topic;
        }
        StringBuilder title = new StringBuilder();
        for (ContactMethod contactMethod : contactMethods) {
            if (currentlyLoggedInPersona != null && contactMethod.getPersona() == currentlyLoggedInPersona) {
                continue;
            }
            if (title.length() > 0) {
                title.append(", ");
            }
            title.append(contactMethod.getDisplayString());
        }
        return title.toString();
    }

    @Override
    public String getGroupConversationAvatarUrl() {
        return groupConversationAvatarUrl;
    }

    public void setGroupConversationAvatarUrl(String groupConversationAvatarUrl) {
        this.groupConversationAvatarUrl = groupConversationAvatarUrl;
    }

    @Override
    public int getNrOfUnreadConversationMessages() {
        return nrOfUnreadMessages;
    }

    public void setNrOfUnreadMessages(int nrOfUnreadMessages) {
        this.nrOfUnreadMessages = nrOfUnreadMessages;
    }

    /** The time of the newest message, 0 without messages. */
    @Override
    public long getLastActivityTimestamp() {
        long newest = 0;
        for (Message message : messages) {
            newest = Math.max(newest, message.getTimestamp());
        }
        return newest;
    }

    @Override
    public synchronized boolean isMember(Contact contact) {
        if (contact == null) {
            return false;
        }
        for (ContactMethod contactMethod : contactMethods) {
            // Matches by identity of the contact or persona, or by equality with one of the
            // contact's own methods, which compares address and type.
            if (contactMethod.getContact() == contact || contactMethod.getPersona() == contact
                    || contact.getContactMethods().contains(contactMethod)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public String toString() {
        // Calls getId, so printing a conversation can derive its id and register it.
        return "Conversation{id=" + getId() + ", remoteId=" + remoteId + ", type=" + type + ", topic=" + topic
                + ", contactMethods=" + contactMethods + ", unread=" + nrOfUnreadMessages + "}";
    }
}
