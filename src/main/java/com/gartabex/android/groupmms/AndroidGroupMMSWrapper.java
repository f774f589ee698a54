/*
 * Builds group MMS topics in two steps. getSortedRecipientContactMethodList collects the logged-in
 * user's current persona addresses, removes recipients with those addresses and any null entries,
 * then sorts the rest by display string ignoring case. getGroupMMSTopicFromRecipients joins the
 * display strings of that sorted list.
 */
package com.gartabex.android.groupmms;

import com.gartabex.data.ContactMethod;
import com.gartabex.data.Persona;
import com.gartabex.groupmms.GroupMMSWrapper;
import com.gartabex.user.UserService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Group MMS topics: the other recipients (the user's own numbers left out), sorted by name, their
 * names joined with ", ".
 */
public class AndroidGroupMMSWrapper implements GroupMMSWrapper {

    @Override
    public String getGroupMMSTopicFromRecipients(UserService userService, List<ContactMethod> recipients) {
        // Example: recipients Bob, alice and the user's own number give "alice, Bob".
        StringBuilder topic = new StringBuilder();
        for (ContactMethod recipient : getSortedRecipientContactMethodList(userService, recipients)) {
            // A separator goes before every name but the first. A list with only the user's own
            // numbers gives an empty topic.
            if (topic.length() > 0) {
                topic.append(", ");
            }
            topic.append(recipient.getDisplayString());
        }
        return topic.toString();
    }

    @Override
    public List<ContactMethod> getSortedRecipientContactMethodList(UserService userService, List<ContactMethod> recipients) {
        // If the user service, logged-in user, persona or its contact list is null, this set stays
        // empty and no recipient is dropped.
        Set<String> own = new HashSet<>();
        if (userService != null && userService.getLoggedInUser() != null) {
            Persona persona = userService.getLoggedInUser().getCurrentPersona();
            if (persona != null && persona.getContactMethods() != null) {
                for (ContactMethod method : persona.getContactMethods()) {
                    own.add(method.getAddress());
                }
            }
        }
        List<ContactMethod> others = new ArrayList<>();
        for (ContactMethod recipient : recipients) {
            // Matching compares exact address strings, so the same number written differently is
            // not treated as the user's.
            if (recipient != null && !own.contains(recipient.getAddress())) {
                others.add(recipient);
            }
        }
        // String.valueOf turns a null display string into "null", so the sort does not throw on
        // it.
        Collections.sort(others, (a, b) -> String.valueOf(a.getDisplayString()).compareToIgnoreCase(String.valueOf(b.getDisplayString())));
        return others;
    }

    @Override
    public void destroy() {
    }
}
