/*
 * Describes a user's public identity: names, avatar and last-seen text, the contact methods that
 * reach it (with a separate accessor for the JID one), and any allocated phone numbers.
 */
package com.gartabex.data;

import java.io.Serializable;
import java.util.List;

/** An app user's public identity, reachable through its contact methods. */
public interface Persona extends Serializable {

    String getId();

    ContactMethod getJidContactMethod();

    List<ContactMethod> getContactMethods();

    String getDisplayString();

    String getFirstName();

    String getLastName();

    String getDisplayName();

    String getSex();

    String getAvatarUrl();

    String getUserName();

    String getLastSeen();

    List<Tptn> getTptns();

    boolean hasTptn();
}
