package com.gartabex.android.store.billing;

/** The outcome of a billing operation: the store's response code (0 is success) and a message. */
public class IabResult {

    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.RESULT_OK;
    }

    @Override
    public String toString() {
        return "IabResult(" + mResponse + "): " + mMessage;
    }
}
