// Stand-in for one ML Kit smart reply suggestion.
package com.google.firebase.ml.naturallanguage.smartreply;

public class SmartReplySuggestion {
    private final String text;
    private final float confidence;

    SmartReplySuggestion(String text, float confidence) {
        this.text = text;
        this.confidence = confidence;
    }

    public String getText() {
        return text;
    }

    public float getConfidence() {
        return confidence;
    }
}
