// Stand-in for the liblinphone NAT traversal settings.
package org.linphone.core;

public class LinphoneNatPolicy {
    private boolean stunEnabled;
    private String stunServer;

    /**
     * Stored only; no STUN lookup runs.
     */
    public void enableStun(boolean enable) {
        stunEnabled = enable;
    }

    public void setStunServer(String stunServer) {
        this.stunServer = stunServer;
    }

    public String getStunServer() {
        return stunServer;
    }
}
