package com.gartabex.android.network.stun.util;

/**
 * Utility Exception class for all the network related exceptions
 */
public class UtilityException extends Exception {

	private static final long serialVersionUID = 3545800974716581680L;

	/**
     * Constructor to construct a new instance of this class with the given error message.
     *
     * @param msg The error message
     */
	UtilityException(String msg) {
		// Package-private, so only classes in this package can create it.
		super(msg);
	}
}
