/*
 * Wraps a server or client failure as an ErrorMessage with a code and text, so callers can handle
 * one error type. fromRawThrowable maps any Throwable into it, reading the JSON error body of HTTP
 * failures with Gson.
 */
package com.gfycat.core.authentication;

import com.gfycat.core.gfycatapi.pojo.ErrorMessage;
import com.gfycat.core.gfycatapi.pojo.GenericResponse;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;

import retrofit2.adapter.rxjava.HttpException;

public class ErrorMessageException extends Throwable {

    /**
     * Passes through existing instances; otherwise HTTP errors yield the server's message, I/O
     * failures a NoResponseFromServer message, and anything else an InternalApplicationError
     * message.
     */
    public static ErrorMessageException fromRawThrowable(Throwable throwable) {
        if (throwable instanceof ErrorMessageException) {
            return (ErrorMessageException) throwable;
        }

        if (throwable instanceof HttpException) {
            final HttpException httpException = (HttpException) throwable;

            GenericResponse response = null;
            try {
                // Parses the error body as a GenericResponse; malformed JSON falls back to a
                // WrongServerResponse message.
                response = new Gson().fromJson(httpException.response().errorBody().charStream(), GenericResponse.class);
            } catch (JsonParseException e) {
                return new ErrorMessageException(new ErrorMessage("WrongServerResponse", "Wrong error message format."));
            }

            // A body that parses but has no message, or a message without a code, gets the same
            // WrongServerResponse fallback.
            if (response == null || response.getErrorMessage() == null || response.getErrorMessage().getCode() == null) {
                return new ErrorMessageException(new ErrorMessage("WrongServerResponse", "Wrong error message format."));
            }

            return new ErrorMessageException(response.getErrorMessage());
        }

        if (throwable instanceof IOException) {
            return new ErrorMessageException(new ErrorMessage("NoResponseFromServer", "Please check internet connection."));
        }

        return new ErrorMessageException(new ErrorMessage("InternalApplicationError", "Please try again later."));
    }

    private final ErrorMessage errorMessage;

    public ErrorMessageException(ErrorMessage errorMessage) {
        this.errorMessage = errorMessage;
    }

    public ErrorMessage getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return "ErrorMessageException{" +
                "errorMessage=" + errorMessage +
                '}';
    }
}
