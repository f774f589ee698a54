package com.gartabex.android.util;

import com.gartabex.data.Contact;
import com.gartabex.data.ContactMethod;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.voice.CallingService;

import java.util.List;

/**
 * Decides whether the logged-in user needs a TPTN before reaching a PSTN destination.
 */
public class TptnUtil {

    /**
     * Tests is the tptn is needed. The TPTN is needed if the currently logged user does not yet have a tptn assigned and if the supplied {@link ContactMethod} is a PSTN.
     *
     * @param contactMethod the {@link ContactMethod}
     * @param gartaBexAPI the {@link GartaBexAPI} instance
     * @return if the tptn is needed
     */
    public static boolean checkIfTptnIsNeeded(ContactMethod contactMethod, GartaBexAPI gartaBexAPI) {
        // This overload and the three after it dereference the user service, logged-in user and
        // current persona without null checks, so they need a logged-in user with a persona.
        if(gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona().hasTptn()) {
            return false;

        } else {
            ContactMethod.ContactMethodType type = contactMethod.getContactMethodType();
            // Only the four PSTN types return true; TPTN, EMAIL, JID and the rest return false. A
            // null type throws in the switch.
            switch(type) {
                case PSTN_HOME:
                case PSTN_MOBILE:
                case PSTN_OTHER:
                case PSTN_WORK:
                    return true;
            }
            return false;
        }
    }

    /**
     * Tests is the tptn is needed. The TPTN is needed if the currently logged user does not yet have a tptn assigned and if any of the supplied {@link ContactMethod} is a PSTN.
     *
     * @param contactMethods the list of {@link ContactMethod}
     * @param gartaBexAPI the {@link GartaBexAPI} instance
     * @return if the tptn is needed
     */
    public static boolean checkIfTptnIsNeededContactMethodList(List<ContactMethod> contactMethods, GartaBexAPI gartaBexAPI) {
        if(gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona().hasTptn()) {
            return false;

        } else {
            // Returns true at the first PSTN method. An empty list gives false, and a null list
            // throws.
            for(ContactMethod contactMethod : contactMethods) {
                ContactMethod.ContactMethodType type = contactMethod.getContactMethodType();

                switch(type) {
                    case PSTN_HOME:
                    case PSTN_MOBILE:
                    case PSTN_OTHER:
                    case PSTN_WORK:
                        return true;
                }
            }
            return false;
        }
    }

    /**
     * Tests is the tptn is needed. The TPTN is needed if the currently logged user does not yet have a tptn assigned and if any of {@link ContactMethod}s assigned to the supplied {@link Contact} is a PSTN.
     *
     * @param contact the {@link Contact} whose contact methods are to be tested
     * @param gartaBexAPI the {@link GartaBexAPI} instance
     * @return if the tptn is needed
     */
    public static boolean checkIfTptnIsNeeded(Contact contact, GartaBexAPI gartaBexAPI) {
        if(gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona().hasTptn()) {
            return false;

        } else {
            // contact and its contact method list must be non-null.
            for(ContactMethod contactMethod : contact.getContactMethods()) {
                ContactMethod.ContactMethodType type = contactMethod.getContactMethodType();

                switch(type) {
                    case PSTN_HOME:
                    case PSTN_MOBILE:
                    case PSTN_OTHER:
                    case PSTN_WORK:
                        return true;
                }
            }
            return false;
        }
    }

    /**
     * Tests is the tptn is needed. The TPTN is needed if the currently logged user does not yet have a tptn assigned and if any {@link ContactMethod} of the supplied contacts is a PSTN.
     *
     * @param contacts the list of {@link Contact} whose contact methods are to be tested
     * @param gartaBexAPI the {@link GartaBexAPI} instance
     * @return if the tptn is needed
     */
    public static boolean checkIfTptnIsNeeded(List<Contact> contacts, GartaBexAPI gartaBexAPI) {
        if(gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona().hasTptn()) {
            return false;

        } else {
            // Stops at the first PSTN method across all contacts. An empty list, or contacts with
            // no methods, gives false.
            for(Contact contact : contacts) {
                for(ContactMethod contactMethod : contact.getContactMethods()) {
                    ContactMethod.ContactMethodType type = contactMethod.getContactMethodType();

                    switch(type) {
                        case PSTN_HOME:
                        case PSTN_MOBILE:
                        case PSTN_OTHER:
                        case PSTN_WORK:
                            return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Tests is the tptn is needed. The TPTN is needed if the currently logged user does not have a tptn assigned and if the supplied call address type is a PSTN.
     *
     * @param callAddressType the call address type {@link CallingService.CallAddressType}
     * @param gartaBexAPI the {@link GartaBexAPI} instance
     * @return if the tptn is needed
     */
    public static boolean checkIfTptnIsNeeded(CallingService.CallAddressType callAddressType, GartaBexAPI gartaBexAPI) {

        // Unlike the other overloads, a missing user service, user or persona counts as having no
        // TPTN, so a PSTN call still returns true.
        if (gartaBexAPI.getUserService() != null && gartaBexAPI.getUserService().getLoggedInUser() != null
                && gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona() != null
                && gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona().hasTptn()) {
            return false;

        } else {
            //if there is no tptn the only case tptn is needed is if call is made to PSTN
            switch(callAddressType) {
                case PSTN:
                    return true;
                default:
                    return false;
            }
        }
    }
}
