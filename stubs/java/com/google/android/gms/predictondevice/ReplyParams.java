// Stand-in for predict-on-device's reply parameters: how many replies to suggest at most.
package com.google.android.gms.predictondevice;

public class ReplyParams {
    private final int maxReplies;

    public ReplyParams(int maxReplies) {
        this.maxReplies = maxReplies;
    }

    public int getMaxReplies() {
        return maxReplies;
    }
}
