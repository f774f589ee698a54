/*
 * Extends Message with the fields of a game invitation, acceptance or nudge, and parses the action
 * from its name.
 */
package com.gartabex.data;

/** A game invitation, acceptance or nudge inside a conversation. */
public interface GameMessage extends Message {

    enum Action {
        INVITE, ACCEPT, NUDGE;

        /**
         * Matches ignoring case, so "invite" gives INVITE; unknown text or null returns null
         * instead of throwing.
         */
        public static Action fromString(String value) {
            for (Action action : values()) {
                if (action.name().equalsIgnoreCase(value)) {
                    return action;
                }
            }
            return null;
        }
    }

    Action getAction();

    String getGameId();

    String getSessionId();

    String getImageUrl();

    String getMediaKey();

    String getAssetType();

    String getMimeType();

    String getReceiverUrl();

    String getReceiverKey();

    String getReceiverAssetType();

    String getReceiverMimeType();
}
