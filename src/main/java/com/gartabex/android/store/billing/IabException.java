package com.gartabex.android.store.billing;

/**
 * Exception thrown when something went wrong with in-app billing.
 * An IabException has be associated with an IabResult (an error).
 * To get the IAB result that caused this exception to be thrown, 
 * call {@link #getResult()}.
 */
public class IabException extends Exception {

	IabResult mResult;

	public IabException(IabResult r) {
		this(r, null);
	}
	
	public IabException(int response, String message) {
		this(new IabResult(response, message));
	}

	/**
	 * The detail message is read from the result, so r must not be null. getResult() returns this
	 * same object.
	 */
	public IabException(IabResult r, Exception cause) {
        super(r.getMessage(), cause);
		mResult = r;
	}

	public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }
	
	/**
	 * Returns the IAB result (error) that this exception signals. 
	 */
	public IabResult getResult() {
		return mResult;
	}
}
