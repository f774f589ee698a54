/*
 * Represents one call. The state and the caller can change after creation, while the other party,
 * display text, direction, start time, pick-up id and host are fixed. The two mutable fields are
 * volatile, so a value set on one thread is visible to readers on other threads without locking.
 */
package com.gartabex.data.impl;

import com.gartabex.data.GartaBexCall;
import com.gartabex.data.Persona;

public class GartaBexCallImpl implements GartaBexCall {

    /**
     * Volatile gives visibility only; a read followed by a set is not atomic, so two threads
     * changing the state can overwrite each other.
     */
    private volatile CallState callState;
    private final String otherPartyAddress;
    private final String displayString;
    private final boolean incomingCall;
    /**
     * Volatile for the same reason as callState: setCaller may run on a different thread from the
     * readers.
     */
    private volatile Persona caller;
    private final long startTime;
    private final String pickUpId;
    private final String callHost;

    public GartaBexCallImpl(CallState callState, String otherPartyAddress, String displayString, boolean incomingCall,
                            Persona caller, long startTime, String pickUpId, String callHost) {
        this.callState = callState;
        this.otherPartyAddress = otherPartyAddress;
        this.displayString = displayString;
        this.incomingCall = incomingCall;
        this.caller = caller;
        this.startTime = startTime;
        this.pickUpId = pickUpId;
        this.callHost = callHost;
    }

    @Override
    public CallState getCallState() {
        return callState;
    }

    public void setCallState(CallState callState) {
        this.callState = callState;
    }

    @Override
    public String getOtherPartyAddress() {
        return otherPartyAddress;
    }

    @Override
    public String getDisplayString() {
        return displayString;
    }

    @Override
    public boolean isIncomingCall() {
        return incomingCall;
    }

    @Override
    public Persona getCaller() {
        return caller;
    }

    @Override
    public void setCaller(Persona caller) {
        this.caller = caller;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    @Override
    public String getPickUpId() {
        return pickUpId;
    }

    @Override
    public String getCallHost() {
        return callHost;
    }

    @Override
    public String toString() {
        // Only the state, other party and direction are printed; the caller, display string and
        // ids are left out.
        return "GartaBexCall{state=" + callState + ", otherParty=" + otherPartyAddress + ", incoming=" + incomingCall + "}";
    }
}
