/*
 * Moves calling-service events onto one Looper thread. Each send method may be called from any
 * thread; it packs its payload into a Message whose what code names the event and queues it.
 * handleMessage then runs on that looper, unpacks the payload and calls the matching protected
 * hook. Because all events pass through one message queue, hooks see them in the order they were
 * sent. Every hook is empty, so subclasses override only those they need.
 */
package com.gartabex.android.handler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.gartabex.data.GartaBexCall;
import com.gartabex.handler.BaseCallingServiceHandler;
import com.gartabex.voice.CallStackWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Carries the calling service's events to a looper thread (the main one by default).
 */
public abstract class CallingServiceHandler extends Handler implements BaseCallingServiceHandler {

    /**
     * The what codes. Each send method and its handleMessage case must use the same constant, and
     * the values must stay distinct.
     */
    private static final int INCOMING_CALL = 0;
    private static final int MAKE_CALL_STARTED = 1;
    private static final int CONNECT_CALL = 2;
    private static final int CALL_UPDATED = 3;
    private static final int END_CALL = 4;
    private static final int MAKE_CALL_ERROR = 5;
    private static final int SETUP_ERROR = 6;
    private static final int CALL_ERROR = 7;
    private static final int AUDIO_SOURCE_CHANGED = 8;
    private static final int VIDEO_REQUEST = 9;
    private static final int HISTORY_OBTAINED = 10;
    private static final int HISTORY_FETCHED = 11;
    private static final int HISTORY_DELETED = 12;
    private static final int CALL_LOGS_UPDATED = 13;

    public CallingServiceHandler() {
        // Binds to the main looper, so every hook runs on the UI thread.
        this(Looper.getMainLooper());
    }

    public CallingServiceHandler(final Looper looper) {
        super(looper);
    }

    /**
     * obtainMessage takes a Message from the pool. obj carries the event's payload, or null for
     * events that have none.
     */
    private void send(final int what, final Object obj) {
        sendMessage(obtainMessage(what, obj));
    }

    @Override
    public void sendReceiveIncomingCall(final GartaBexCall call) {
        send(INCOMING_CALL, call);
    }

    @Override
    public void sendMakeCallStarted(final GartaBexCall call) {
        send(MAKE_CALL_STARTED, call);
    }

    @Override
    public void sendConnectCall(final GartaBexCall call) {
        send(CONNECT_CALL, call);
    }

    @Override
    public void sendCallUpdated(final GartaBexCall call) {
        send(CALL_UPDATED, call);
    }

    @Override
    public void sendEndCall(final GartaBexCall call) {
        send(END_CALL, call);
    }

    @Override
    public void sendMakeCallError(final int errorCode) {
        // The int is autoboxed to Integer, which matches the (Integer) cast in handleMessage.
        send(MAKE_CALL_ERROR, errorCode);
    }

    @Override
    public void sendSetupError(final int errorCode) {
        send(SETUP_ERROR, errorCode);
    }

    @Override
    public void sendReceiveCallError(final Object error) {
        send(CALL_ERROR, error);
    }

    @Override
    public void sendAudioSourceChanged(final CallStackWrapper.AudioSource source, final boolean enabled) {
        // The source travels as obj and the flag as arg1, with 1 for true and 0 for false.
        // handleMessage decodes it with msg.arg1 == 1.
        sendMessage(obtainMessage(AUDIO_SOURCE_CHANGED, enabled ? 1 : 0, 0, source));
    }

    @Override
    public void sendOnVideoRequestReceived() {
        send(VIDEO_REQUEST, null);
    }

    @Override
    public void sendCallHistoryObtained() {
        send(HISTORY_OBTAINED, null);
    }

    @Override
    public void sendCallHistoryFetched() {
        send(HISTORY_FETCHED, null);
    }

    @Override
    public void sendCallHistoryDeleted(final List<String> notDeletedCallIds) {
        // The list is copied because the hook runs later on the looper thread. A null list throws
        // here, on the sender's thread.
        send(HISTORY_DELETED, new ArrayList<String>(notDeletedCallIds));
    }

    @Override
    public void sendCallLogsUpdated(final String conversationId) {
        send(CALL_LOGS_UPDATED, conversationId);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void handleMessage(final Message msg) {
        // Each case casts obj back to the type its send method stored. A mismatch would throw
        // ClassCastException on the looper thread.
        switch (msg.what) {
            case INCOMING_CALL: onReceiveIncomingCall((GartaBexCall) msg.obj); break;
            case MAKE_CALL_STARTED: onMakeCallStarted((GartaBexCall) msg.obj); break;
            case CONNECT_CALL: onConnectCall((GartaBexCall) msg.obj); break;
            case CALL_UPDATED: onCallUpdated((GartaBexCall) msg.obj); break;
            case END_CALL: onEndCall((GartaBexCall) msg.obj); break;
            case MAKE_CALL_ERROR: onMakeCallError((Integer) msg.obj); break;
            case SETUP_ERROR: onSetupError((Integer) msg.obj); break;
            case CALL_ERROR: onReceiveCallError(msg.obj); break;
            case AUDIO_SOURCE_CHANGED:
                onAudioSourceChanged((CallStackWrapper.AudioSource) msg.obj, msg.arg1 == 1);
                break;
            case VIDEO_REQUEST: onVideoRequestReceived(); break;
            case HISTORY_OBTAINED: onCallHistoryObtained(); break;
            case HISTORY_FETCHED: onCallHistoryFetched(); break;
            // This unchecked cast is why the method suppresses warnings. The send side always
            // stores an ArrayList.
            case HISTORY_DELETED: onCallLogsDeleted((ArrayList<String>) msg.obj); break;
            case CALL_LOGS_UPDATED: onCallLogsUpdated((String) msg.obj); break;
            // Unknown codes go to Handler's default handleMessage, which does nothing.
            default: super.handleMessage(msg);
        }
    }

    /**
     * This and the hooks below run on the handler's looper and do nothing unless overridden.
     */
    protected void onReceiveIncomingCall(final GartaBexCall call) {
    }

    protected void onMakeCallStarted(final GartaBexCall call) {
    }

    protected void onConnectCall(final GartaBexCall call) {
    }

    protected void onCallUpdated(final GartaBexCall call) {
    }

    protected void onEndCall(final GartaBexCall call) {
    }

    protected void onMakeCallError(final Integer errorCode) {
    }

    protected void onSetupError(final Integer errorCode) {
    }

    protected void onReceiveCallError(final Object error) {
    }

    protected void onAudioSourceChanged(final CallStackWrapper.AudioSource source, final boolean enabled) {
    }

    protected void onVideoRequestReceived() {
    }

    protected void onCallHistoryObtained() {
    }

    protected void onCallHistoryFetched() {
    }

    /**
     * Receives the ids whose deletion did not succeed, as copied at send time.
     */
    protected void onCallLogsDeleted(final ArrayList<String> notDeletedCallIds) {
    }

    protected void onCallLogsUpdated(final String conversationId) {
    }
}
