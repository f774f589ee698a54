// Stand-in for the liblinphone file player of a call. The stand-in engine has no media stream, so the file is
// only opened and checked, not mixed into a call.
package org.linphone.core;

import java.io.File;

public class LinphonePlayer {
    private String file;
    private boolean playing;

    /** 0 on success, -1 when the file does not exist. */
    public int open(String filename) {
        if (!new File(filename).exists()) {
            return -1;
        }
        file = filename;
        return 0;
    }

    public int start() {
        if (file == null) {
            return -1;
        }
        playing = true;
        return 0;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void close() {
        file = null;
        playing = false;
    }
}
