/*
 * Checked Throwable for ghost account creation failures, carrying either a message or a wrapped
 * cause.
 */
package com.gfycat.core.authentication;

public class CanNotCreateGhostAccountException extends Throwable {

    public CanNotCreateGhostAccountException(String detailMessage) {
        super(detailMessage);
    }

    public CanNotCreateGhostAccountException(Throwable throwable) {
        super(throwable);
    }
}
