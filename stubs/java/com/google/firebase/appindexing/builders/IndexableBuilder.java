// Stand-in for Firebase App Indexing's generic item builder: collects properties into a Bundle.
package com.google.firebase.appindexing.builders;

import android.os.Bundle;

import com.google.firebase.appindexing.Indexable;

public class IndexableBuilder<T extends IndexableBuilder<?>> {
    final Bundle properties = new Bundle();
    private String url;

    IndexableBuilder(String type) {
        properties.putString("type", type);
    }

    @SuppressWarnings("unchecked")
    T self() {
        return (T) this;
    }

    public T setUrl(String url) {
        this.url = url;
        return self();
    }

    public T setName(String name) {
        properties.putString("name", name);
        return self();
    }

    public T setId(String id) {
        properties.putString("id", id);
        return self();
    }

    public T put(String key, boolean... values) {
        properties.putBooleanArray(key, values);
        return self();
    }

    T put(String key, IndexableBuilder<?>... builders) {
        Bundle[] bundles = new Bundle[builders.length];
        for (int i = 0; i < builders.length; i++) {
            bundles[i] = builders[i].properties;
        }
        properties.putParcelableArray(key, bundles);
        return self();
    }

    /**
     * A missing url stays null here; App Indexing's build() throws when setUrl was never called.
     */
    public Indexable build() {
        return new Indexable(url, new Bundle(properties));
    }
}
