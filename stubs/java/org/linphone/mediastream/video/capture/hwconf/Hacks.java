// Stand-in for the mediastreamer device quirks table: the stand-in device has no built-in echo canceller.
package org.linphone.mediastream.video.capture.hwconf;

public class Hacks {
    public static boolean hasBuiltInEchoCanceller() {
        return false;
    }
}
