// Stand-in for a liblinphone call: remote address, parameters, state and end reason.
package org.linphone.core;

import java.util.UUID;

public class LinphoneCall {
    public enum State {
        Idle, IncomingReceived, OutgoingInit, OutgoingProgress, OutgoingRinging, OutgoingEarlyMedia, Connected,
        StreamsRunning, CallIncomingEarlyMedia, CallUpdatedByRemote, Error, CallEnd, CallReleased;

        boolean isEnded() {
            return this == Error || this == CallEnd || this == CallReleased;
        }
    }

    private final LinphoneAddress remoteAddress;
    private final LinphoneCallParams remoteParams = new LinphoneCallParams();
    private final LinphonePlayer player = new LinphonePlayer();
    private State state = State.Idle;
    private ErrorInfo errorInfo = new ErrorInfo(Reason.None, 0, null);
    private volatile boolean echoLimiterEnabled;

    LinphoneCall(LinphoneAddress remoteAddress) {
        this.remoteAddress = remoteAddress;
        remoteParams.addCustomHeader("Call-ID", UUID.randomUUID().toString());
    }

    /** Moves from the expected state (any when null) to the next one; false when the call is elsewhere. */
    synchronized boolean moveTo(State expected, State next, ErrorInfo info) {
        if (expected != null && state != expected) {
            return false;
        }
        state = next;
        if (info != null) {
            errorInfo = info;
        }
        return true;
    }

    public synchronized State getState() {
        return state;
    }

    public synchronized ErrorInfo getErrorInfo() {
        return errorInfo;
    }

    public LinphoneAddress getRemoteAddress() {
        return remoteAddress;
    }

    public LinphoneCallParams getRemoteParams() {
        return remoteParams;
    }

    /** No media flows through the stand-in engine, so there are no statistics. */
    public LinphoneCallStats getAudioStats() {
        return null;
    }

    public LinphonePlayer getPlayer() {
        return player;
    }

    public void enableEchoLimiter(boolean enable) {
        echoLimiterEnabled = enable;
    }

    public boolean isEchoLimiterEnabled() {
        return echoLimiterEnabled;
    }
}
