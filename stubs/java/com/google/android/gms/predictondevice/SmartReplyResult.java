// Stand-in for predict-on-device's smart reply result: suggested replies with their confidence.
package com.google.android.gms.predictondevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SmartReplyResult {
    private final List<String> replies;
    private final List<Float> confidences;

    public SmartReplyResult() {
        this(Collections.<String>emptyList(), Collections.<Float>emptyList());
    }

    public SmartReplyResult(List<String> replies, List<Float> confidences) {
        this.replies = new ArrayList<>(replies);
        this.confidences = new ArrayList<>(confidences);
    }

    public List<String> getReplies() {
        return replies;
    }

    public List<Float> getConfidences() {
        return confidences;
    }
}
