/*
 * Describes a voice call in progress: its lifecycle state, direction, other party and start time.
 * The caller persona can be set after the call object exists.
 */
package com.gartabex.data;

/** A voice call in progress. */
public interface GartaBexCall {

    enum CallState {
        UNKNOWN, INITIATING, INITIATED, CONNECTING, INCOMING, CONNECTED, FAILED, TERMINATED
    }

    enum CallType {
        ORIGINATION, TERMINATION
    }

    CallState getCallState();

    String getOtherPartyAddress();

    String getDisplayString();

    boolean isIncomingCall();

    Persona getCaller();

    void setCaller(Persona caller);

    long getStartTime();

    String getPickUpId();

    String getCallHost();
}
