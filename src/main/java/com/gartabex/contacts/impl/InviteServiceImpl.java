/*
 * Every public entry point reduces its input to a list of address strings and passes it on to the
 * private invite method, which is the only place that touches the network. Null single inputs are
 * dropped early, and an empty list or a missing inviter returns before any work is queued. The
 * request and the analytics event run later on the executor, and failures there are only logged,
 * so callers get no success or error signal.
 */
package com.gartabex.contacts.impl;

import com.gartabex.analytics.NPAnalyticsWrapper;
import com.gartabex.configuration.TptnService;
import com.gartabex.contacts.InviteService;
import com.gartabex.data.Contact;
import com.gartabex.data.ContactMethod;
import com.gartabex.data.User;
import com.gartabex.network.NetworkService;
import com.gartabex.storage.StorageWrapper;
import com.gartabex.user.UserService;
import com.gartabex.util.Logger;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Sends invitations to the addresses of contacts, contact methods or typed numbers through the
 * backend's invite call, on the shared executor, and logs an "Invite" analytics event.
 */
public class InviteServiceImpl implements InviteService {

    private static final String TAG = InviteServiceImpl.class.getSimpleName();

    /**
     * The analytics event name, logged after each invite request that does not throw.
     */
    static final String EVENT_INVITE = "Invite";

    private final UserService userService;

    private final NetworkService networkService;

    private final TptnService tptnService;

    private final StorageWrapper storage;

    private final NPAnalyticsWrapper npAnalyticsWrapper;

    /**
     * Supplied by the caller; each invite that passes the checks queues one task on it.
     */
    private final ExecutorService executorService;

    public InviteServiceImpl(final UserService userService, final NetworkService networkService,
                             final TptnService tptnService, final StorageWrapper storage,
                             final NPAnalyticsWrapper npAnalyticsWrapper,
                             final ExecutorService executorService) {
        this.userService = userService;
        this.networkService = networkService;
        this.tptnService = tptnService;
        this.storage = storage;
        this.npAnalyticsWrapper = npAnalyticsWrapper;
        this.executorService = executorService;
    }

    @Override
    public void inviteContactMethod(final ContactMethod contactMethod, final String message,
                                    final User user, final String category, final String source) {
        // A null contact method is ignored, so no request is sent and no event is logged.
        if (contactMethod != null) {
            invite(Collections.singletonList(contactMethod.getAddress()), message, user, category, source);
        }
    }

    @Override
    public void inviteANumber(final String number, final String message, final User user,
                              final String category, final String source) {
        if (number != null) {
            invite(Collections.singletonList(number), message, user, category, source);
        }
    }

    @Override
    public void inviteContacts(final Contact contact, final String message, final User user,
                               final String category, final String source) {
        if (contact != null) {
            // Routed through sendInvitations so that the contact's methods are expanded and
            // deduplicated exactly as for a list.
            sendInvitations(Collections.singletonList(contact), message, user, category, source);
        }
    }

    @Override
    public void sendInvitations(final List<Contact> contacts, final String message, final User user,
                                final String category, final String source) {
        // Collects each distinct non-null address across all contacts in first-seen order,
        // skipping null contacts, contacts without methods and null methods. For contacts holding
        // a, b and b, c the list is a, b, c; a null list leaves it empty, and invite then drops
        // it.
        final List<String> addresses = new ArrayList<String>();
        if (contacts != null) {
            for (Contact contact : contacts) {
                if (contact == null || contact.getContactMethods() == null) {
                    continue;
                }
                for (ContactMethod contactMethod : contact.getContactMethods()) {
                    if (contactMethod != null && contactMethod.getAddress() != null
                            && !addresses.contains(contactMethod.getAddress())) {
                        addresses.add(contactMethod.getAddress());
                    }
                }
            }
        }
        invite(addresses, message, user, category, source);
    }

    /**
     * Sends one invite request for all addresses, comma separated, with the message, for the given
     * user (the logged in user when none is given).
     */
    private void invite(final List<String> addresses, final String message, final User user,
                        final String category, final String source) {
        // An explicit user takes precedence over the logged-in user, and the logged-in user is
        // read now, on the caller's thread, not when the task runs.
        final User inviter = user != null ? user : userService.getLoggedInUser();
        // Returning here means no task, no request and no analytics event.
        if (addresses.isEmpty() || inviter == null) {
            return;
        }
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                // Joins the addresses with no spaces: a, b and c become "a,b,c", and a single
                // address gets no comma.
                StringBuilder list = new StringBuilder();
                for (String address : addresses) {
                    if (list.length() > 0) {
                        list.append(',');
                    }
                    list.append(address);
                }
                try {
                    // A JSON object holding the joined addresses string and the message; Gson
                    // stores a null message as JSON null.
                    JsonObject body = new JsonObject();
                    body.addProperty("addresses", list.toString());
                    body.addProperty("message", message);
                    networkService.sendInvites(body.toString(), inviter);
                    // Reached only if sendInvites returned without throwing, so a failed request
                    // logs no event.
                    if (npAnalyticsWrapper != null) {
                        HashMap<String, String> attributes = new HashMap<String, String>();
                        attributes.put("category", category);
                        attributes.put("source", source);
                        // Counts addresses, not contacts: one contact with three distinct
                        // addresses counts as 3.
                        attributes.put("count", String.valueOf(addresses.size()));
                        npAnalyticsWrapper.buildLogEvent(EVENT_INVITE, attributes);
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "invite failed: " + e.getMessage());
                }
            }
        });
    }

    @Override
    public void destroy() {
    }
}
