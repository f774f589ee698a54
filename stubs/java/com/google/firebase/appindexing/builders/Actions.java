// Stand-in for Firebase App Indexing's action factory.
package com.google.firebase.appindexing.builders;

import com.google.firebase.appindexing.Action;

public final class Actions {
    private Actions() {
    }

    public static Action newView(String name, String url) {
        return new Action.Builder(Action.Builder.VIEW_ACTION).setObject(name, url).build();
    }
}
