package com.gfycat.core.gfycatapi.pojo;

/**
 * Body of an API answer that carries only an error.
 */
public class GenericResponse {
    private ErrorMessage errorMessage;

    public ErrorMessage getErrorMessage() {
        return errorMessage;
    }
}
