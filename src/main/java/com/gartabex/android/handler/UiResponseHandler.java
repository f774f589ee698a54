/*
 * The four send methods may be called from any thread. Each posts START, FINISH, SUCCESS or
 * FAILURE to the main looper, where handleMessage calls onStart, onFinish, onSuccess or an
 * onFailure overload. Subclasses override onSuccess and onFailure to cast the payload to their own
 * types.
 */
package com.gartabex.android.handler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.gartabex.handler.BaseResponseHandler;

/**
 * Carries a service's request events from any thread to the main thread. A String failure goes
 * to onFailure(String), any other failure to onFailure(Object).
 */
abstract class UiResponseHandler extends Handler implements BaseResponseHandler {

    /**
     * The what codes shared by the send methods and handleMessage. They must stay distinct.
     */
    private static final int START = 0;
    private static final int FINISH = 1;
    private static final int SUCCESS = 2;
    private static final int FAILURE = 3;

    UiResponseHandler() {
        // Fixed to the main looper, so every callback runs on the UI thread, whatever thread sent
        // it.
        super(Looper.getMainLooper());
    }

    @Override
    public void sendStartMessage() {
        sendMessage(obtainMessage(START));
    }

    @Override
    public void sendFinishMessage() {
        sendMessage(obtainMessage(FINISH));
    }

    @Override
    public void sendSuccessMessage(final Object result) {
        sendMessage(obtainMessage(SUCCESS, result));
    }

    @Override
    public void sendFailureMessage(final Object error) {
        sendMessage(obtainMessage(FAILURE, error));
    }

    @Override
    public void handleMessage(final Message msg) {
        switch (msg.what) {
            case START:
                onStart();
                break;
            case FINISH:
                onFinish();
                break;
            case SUCCESS:
                onSuccess(msg.obj);
                break;
            case FAILURE:
                // The check uses the runtime type. A null error is not a String, so it goes to
                // onFailure(Object).
                if (msg.obj instanceof String) {
                    onFailure((String) msg.obj);
                } else {
                    onFailure(msg.obj);
                }
                break;
            default:
                super.handleMessage(msg);
        }
    }

    protected void onStart() {
    }

    protected void onFinish() {
    }

    protected void onSuccess(final Object result) {
    }

    protected void onFailure(final Object error) {
    }

    protected void onFailure(final String error) {
    }
}
