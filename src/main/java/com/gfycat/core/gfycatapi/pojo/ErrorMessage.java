/*
 * Holds an API error's code and description, and prints both; it is Serializable, so it can travel
 * wherever Java serialization is used.
 */
package com.gfycat.core.gfycatapi.pojo;

import java.io.Serializable;

/**
 * An API error: a machine code and a text for people.
 */
public class ErrorMessage implements Serializable {
    private String code;
    private String description;

    public ErrorMessage(String code, String description) {
        this.code = code;
        this.description = description;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        // A null field prints as the text null inside the quotes.
        return "ErrorMessage{code='" + code + "', description='" + description + "'}";
    }
}
