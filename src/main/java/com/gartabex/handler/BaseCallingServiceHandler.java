/*
 * Callback contract through which the calling service reports a call's lifecycle, setup and call
 * errors, audio route changes, video requests and call history results. Dial and setup errors
 * carry an int code, while receive errors pass an untyped object.
 */
package com.gartabex.handler;

import com.gartabex.data.GartaBexCall;
import com.gartabex.voice.CallStackWrapper;

import java.util.List;

/**
 * Receives the events of the calling service: calls, errors, audio route and call history.
 */
public interface BaseCallingServiceHandler {

    void sendReceiveIncomingCall(GartaBexCall call);

    void sendMakeCallStarted(GartaBexCall call);

    void sendConnectCall(GartaBexCall call);

    void sendCallUpdated(GartaBexCall call);

    void sendEndCall(GartaBexCall call);

    void sendMakeCallError(int errorCode);

    void sendSetupError(int errorCode);

    void sendReceiveCallError(Object error);

    void sendAudioSourceChanged(CallStackWrapper.AudioSource source, boolean enabled);

    void sendOnVideoRequestReceived();

    void sendCallHistoryObtained();

    void sendCallHistoryFetched();

    /**
     * Gets the ids of the calls that could not be deleted.
     */
    void sendCallHistoryDeleted(List<String> notDeletedCallIds);

    void sendCallLogsUpdated(String conversationId);
}
