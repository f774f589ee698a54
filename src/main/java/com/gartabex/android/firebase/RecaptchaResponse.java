package com.gartabex.android.firebase;

/** Reply of the reCAPTCHA check: {"success": true|false}. */
public class RecaptchaResponse {

    private boolean success;

    public boolean getSuccess() {
        return success;
    }
}
