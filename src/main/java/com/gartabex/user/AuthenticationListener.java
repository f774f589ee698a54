/*
 * Callbacks for login, registration and logout results; failures carry an error code together with
 * an HTTP status code.
 */
package com.gartabex.user;

import com.gartabex.data.User;

public interface AuthenticationListener {

    void onLoginSuccess(User user, boolean isNewUser, boolean hasLoginOccurred);

    void onLoginFailed(int errorCode, int httpStatusCode);

    void onRegistrationSuccess();

    void onRegistrationFailed(int errorCode, int httpStatusCode);

    void onLoggedOut(User user, int reason);
}
