// Stand-in for ML Kit's natural language entry point; only smart reply is used.
package com.google.firebase.ml.naturallanguage;

import com.google.firebase.ml.naturallanguage.smartreply.FirebaseSmartReply;

public class FirebaseNaturalLanguage {
    private static final FirebaseNaturalLanguage INSTANCE = new FirebaseNaturalLanguage();
    private final FirebaseSmartReply smartReply = new FirebaseSmartReply();

    public static FirebaseNaturalLanguage getInstance() {
        return INSTANCE;
    }

    public FirebaseSmartReply getSmartReply() {
        return smartReply;
    }
}
