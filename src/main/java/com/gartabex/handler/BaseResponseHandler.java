package com.gartabex.handler;

/**
 * Receives the progress of one request of a library service: start, success or failure, finish.
 */
public interface BaseResponseHandler {

    void sendStartMessage();

    void sendFinishMessage();

    void sendSuccessMessage(Object result);

    void sendFailureMessage(Object error);
}
