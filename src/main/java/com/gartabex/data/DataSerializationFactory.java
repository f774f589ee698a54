/*
 * Wraps one shared Gson instance that parses JSON text into an object of a requested class.
 */
package com.gartabex.data;

import com.google.gson.Gson;

/** Turns stored text back into objects with the chosen framework. */
public final class DataSerializationFactory {

    public enum SerializationFramework {
        GSON
    }

    private static final DataSerializationFactory GSON_FACTORY = new DataSerializationFactory(new Gson());

    private final Gson gson;

    private DataSerializationFactory(Gson gson) {
        this.gson = gson;
    }

    /**
     * The argument is ignored, so every value, null included, returns the same Gson-backed
     * factory.
     */
    public static DataSerializationFactory getFactory(SerializationFramework framework) {
        return GSON_FACTORY;
    }

    /**
     * Delegates to Gson.fromJson, which returns null when data is null.
     */
    public <T> T toObject(Class<T> type, String data) {
        return gson.fromJson(data, type);
    }
}
