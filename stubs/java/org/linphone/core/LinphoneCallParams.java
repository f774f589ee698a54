// Stand-in for the liblinphone call parameters (media settings and custom SIP headers).
package org.linphone.core;

import java.util.HashMap;
import java.util.Map;

public class LinphoneCallParams {
    private final Map<String, String> customHeaders = new HashMap<String, String>();
    private boolean videoEnabled;
    private LinphoneCore.MediaDirection audioDirection = LinphoneCore.MediaDirection.SendRecv;

    public void addCustomHeader(String name, String value) {
        customHeaders.put(name, value);
    }

    public String getCustomHeader(String name) {
        return customHeaders.get(name);
    }

    /**
     * Stored only; nothing reads video or audio direction back.
     */
    public void setVideoEnabled(boolean enabled) {
        videoEnabled = enabled;
    }

    public void setAudioDirection(LinphoneCore.MediaDirection direction) {
        audioDirection = direction;
    }
}
