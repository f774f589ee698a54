/*
 * Orders a conversation's recipients for display. The list is split into recipients linked to a
 * contact or persona and unlinked ones, each part is sorted case-insensitively by display string,
 * and the parts are joined with linked recipients first. The input list is left unchanged, and a
 * null or empty input gives a new empty list.
 */
package com.gartabex.android.util;

import com.gartabex.data.ContactMethod;
import com.gartabex.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SortUtil {

    private static String TAG = SortUtil.class.getSimpleName();

    /**
     * Example: the inputs "bob" (contact), "+1555" (no link) and "Alice" (persona) come out as
     * Alice, bob, +1555.
     */
    public static List<ContactMethod> getSortedRecipientList(List<ContactMethod> otherParties) {

        List<ContactMethod> sortedRecipientList = new ArrayList<>();

        List<ContactMethod> contactOtherParties = new ArrayList<>();
        List<ContactMethod> nonContactOtherParties = new ArrayList<>();

        // split the list
        if (otherParties != null && otherParties.size() > 0) {
            Logger.debug(TAG, "********************************");
            Logger.debug(TAG, "Let's split the otherParties arraylist of size: " + otherParties.size());
            for (ContactMethod contactMethod : otherParties) {
                // Elements must be non-null; a null entry throws here.
                if (contactMethod.getContact() != null || contactMethod.getPersona() != null) {
                    contactOtherParties.add(contactMethod);
                } else {
                    nonContactOtherParties.add(contactMethod);
                }
            }
            Logger.debug(TAG, "After splitting contactOtherParties.size(): " + contactOtherParties.size() + ", nonContactOtherParties: " + nonContactOtherParties.size());
            Logger.debug(TAG, "********************************");

            // sort the lists
            sortContactMethodListBasedOnDisplay(contactOtherParties);
            sortContactMethodListBasedOnDisplay(nonContactOtherParties);

            // merge the sorted lists
            sortedRecipientList = mergeSortedContactMethodList(contactOtherParties, nonContactOtherParties);
        }

        return sortedRecipientList;
    }

    private static void sortContactMethodListBasedOnDisplay(List<ContactMethod> listToBeSorted) {
        Collections.sort(listToBeSorted, new Comparator<ContactMethod>() {
            public int compare(ContactMethod object1, ContactMethod object2) {
                // A null or empty display string is compared as "", so such recipients sort to the
                // front of their group.
                String display1 = object1.getDisplayString() != null && object1.getDisplayString().length() > 0 ? object1.getDisplayString() : "";
                String display2 = object2.getDisplayString() != null && object2.getDisplayString().length() > 0 ? object2.getDisplayString() : "";
                // Collections.sort is stable, so names equal apart from case keep their input
                // order.
                return display1.toLowerCase().compareTo(display2.toLowerCase());
            }
        });
    }

    /**
     * Linked recipients come first, then unlinked ones, each group in its sorted order.
     */
    private static List<ContactMethod> mergeSortedContactMethodList(List<ContactMethod> contactOtherParties, List<ContactMethod> nonContactOtherParties) {
        List<ContactMethod> sortedRecipientList = new ArrayList<>();
        sortedRecipientList.addAll(contactOtherParties);
        sortedRecipientList.addAll(nonContactOtherParties);
        return sortedRecipientList;
    }

}
