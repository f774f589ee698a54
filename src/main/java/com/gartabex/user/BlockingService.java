/*
 * Contract for blocking contact methods: it checks one contact method by object or by JID string,
 * changes the blocked state of several contact methods at once for a persona, and refreshes the
 * list of blocked contact methods, with BlockingListener callbacks registered here.
 */
package com.gartabex.user;

import com.gartabex.data.ContactMethod;
import com.gartabex.data.Persona;
import java.util.List;

public interface BlockingService {

    boolean isContactMethodBlocked(ContactMethod pContactMethod);

    boolean isContactMethodBlocked(String pJid);

    /**
     * pShouldBlock chooses between blocking and unblocking, and the choice applies to every
     * contact method in the list.
     */
    void blockContactMethods(List<ContactMethod> pContactMethods, Persona pPersona, boolean pShouldBlock);

    void refreshList();

    List<String> getBlockedContatMethodList();

    void registerBlockingListener(BlockingListener pBlockingListener);

    void unRegisterBlockingListener(BlockingListener pBlockingListener);

}
