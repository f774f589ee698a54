// Stand-in for the liblinphone error info of a call.
package org.linphone.core;

public class ErrorInfo {
    private final Reason reason;
    private final int protocolCode;
    private final String phrase;

    ErrorInfo(Reason reason, int protocolCode, String phrase) {
        this.reason = reason;
        this.protocolCode = protocolCode;
        this.phrase = phrase;
    }

    public Reason getReason() {
        return reason;
    }

    public int getProtocolCode() {
        return protocolCode;
    }

    public String getPhrase() {
        return phrase;
    }

    /**
     * getDetails repeats the phrase here; liblinphone returns separate failure details.
     */
    public String getDetails() {
        return phrase;
    }

    @Override
    public String toString() {
        return "ErrorInfo " + reason + " " + protocolCode + " " + phrase;
    }
}
