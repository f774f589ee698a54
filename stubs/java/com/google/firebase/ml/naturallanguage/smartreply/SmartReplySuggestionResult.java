// Stand-in for ML Kit's smart reply result.
package com.google.firebase.ml.naturallanguage.smartreply;

import java.util.List;

/**
 * This lacks ML Kit's getStatus(), which tells no reply apart from an unsupported language.
 */
public class SmartReplySuggestionResult {
    private final List<SmartReplySuggestion> suggestions;

    SmartReplySuggestionResult(List<SmartReplySuggestion> suggestions) {
        this.suggestions = suggestions;
    }

    public List<SmartReplySuggestion> getSuggestions() {
        return suggestions;
    }
}
