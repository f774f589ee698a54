// Stand-in for a liblinphone audio codec (payload type).
package org.linphone.core;

public class PayloadType {
    private final String mime;
    private final int rate;
    private final int channels;
    private String recvFmtp;
    boolean enabled = true;

    PayloadType(String mime, int rate, int channels) {
        this.mime = mime;
        this.rate = rate;
        this.channels = channels;
    }

    boolean matches(String mime, int rate, int channels) {
        return this.mime.equalsIgnoreCase(mime) && this.rate == rate && this.channels == channels;
    }

    /**
     * Stored only; no fmtp reaches any SDP here.
     */
    public void setRecvFmtp(String fmtp) {
        recvFmtp = fmtp;
    }

    @Override
    public String toString() {
        return mime + "/" + rate + "/" + channels + (enabled ? "" : " (disabled)");
    }
}
