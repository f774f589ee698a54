/*
 * Persists a single object as Gson JSON under one fixed key, so the preferences file name the
 * caller chooses is what keeps two repositories apart.
 */
package com.gfycat.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

/**
 * Keeps one object as JSON in its own preferences file. get() answers the default while nothing is
 * stored.
 */
public class SingleObjectRepository<T> {
    private static final String KEY = "object";
    private final SharedPreferences preferences;
    /**
     * Needed because T is erased at runtime, so Gson is given this class when it rebuilds the
     * object.
     */
    private final Class<? extends T> storedClass;
    private final T defaultValue;
    private final Gson gson = new Gson();

    public SingleObjectRepository(Context context, String preferencesName, Class<? extends T> storedClass, T defaultValue) {
        this.preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        this.storedClass = storedClass;
        this.defaultValue = defaultValue;
    }

    public T get() {
        String json = preferences.getString(KEY, null);
        // Each stored read returns a fresh object, but the default is the same instance on every
        // call, so changes made to it stay in memory.
        return json == null ? defaultValue : gson.fromJson(json, storedClass);
    }

    public void put(T value) {
        // Replaces the whole stored object.
        preferences.edit().putString(KEY, gson.toJson(value)).apply();
    }
}
