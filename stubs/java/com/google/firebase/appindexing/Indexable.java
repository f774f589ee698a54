// Stand-in for Firebase App Indexing's indexable item: its url and properties.
package com.google.firebase.appindexing;

import android.os.Bundle;

public class Indexable {
    private final String url;
    private final Bundle properties;

    public Indexable(String url, Bundle properties) {
        this.url = url;
        this.properties = properties;
    }

    public String getUrl() {
        return url;
    }

    public Bundle getProperties() {
        return properties;
    }
}
