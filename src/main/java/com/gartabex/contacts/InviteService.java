/*
 * Declares four invite entry points: a contact method, a typed number, one contact and a list of
 * contacts. Each also takes a message, the inviting user, and category and source strings.
 */
package com.gartabex.contacts;

import com.gartabex.data.Contact;
import com.gartabex.data.ContactMethod;
import com.gartabex.data.User;
import com.gartabex.npi.Destroyable;
import java.util.List;

public interface InviteService extends Destroyable {

    void inviteContactMethod(ContactMethod contactMethod, String message, User user, String category, String source);

    void inviteANumber(String number, String message, User user, String category, String source);

    void inviteContacts(Contact contact, String message, User user, String category, String source);

    void sendInvitations(List<Contact> contacts, String message, User user, String category, String source);
}
