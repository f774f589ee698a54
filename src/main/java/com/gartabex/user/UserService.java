/*
 * Contract for the account life cycle: login with a social token or with email and password,
 * registration, logout, fetching and editing the user, balance and ledger queries, password
 * change, avatar upload, and device registration with push-token details. Because it extends
 * GartaBexAPI.StateChangeListener, an implementation also takes that API's state-change callbacks.
 * Results go to the listener types registered here: AuthenticationListener for authentication,
 * UserListener for user data, and BaseResponseHandler for password changes.
 */
package com.gartabex.user;

import com.gartabex.data.User;
import com.gartabex.handler.BaseResponseHandler;
import com.gartabex.npi.GartaBexAPI;

public interface UserService extends GartaBexAPI.StateChangeListener {

    /**
     * Social sign-in providers that the token form of login accepts.
     */
    enum AuthenticationProvider { FACEBOOK, GOOGLE }

    void login(String authenticationToken, UserService.AuthenticationProvider authenticationProvider);

    void login(String email, String password, String countryCode, String locale);

    /**
     * Gives an int result for the email and password fields alone, apart from the login call.
     */
    int validateEmailLoginFields(String email, String password);

    boolean loginWithPreviousPersona();

    void logout();

    /**
     * The request token has the same type as the one that UserListener.onFetchUserCompleted and
     * onFetchUserFailed receive, so a caller can tell its own fetches apart.
     */
    void fetchUser(String requestToken);

    void fetchUserSync(String requestToken);

    void updatePersonaName(String firstName, String lastName, String requestToken);

    void deleteMatchable(String phonenumber);

    void changePassword(String currentPassword, String newPassword, String confirmPassword);

    void refreshUserBalance();

    void refreshUserBalanceDelayed(long delay);

    void getEarningLedger(int itemCount);

    void registerDevice(User loggedInUser, String appName, int appVersionNumber, String appVersionName, String pushToken, String pushTokenType, String platform);

    /**
     * Same as the seven-argument overload, with the Android OS version added.
     */
    void registerDevice(User loggedInUser, String appName, int appVersionNumber, String appVersionName, String pushToken, String pushTokenType, String platform, String androidOSVersion);

    void logoutDevice(User user, String appName, String pushTokenType, boolean pushEnabled);

    /**
     * The long form adds app version, push token and platform to the logout; both forms take the
     * pushEnabled flag.
     */
    void logoutDevice(User user, String appName, int appVersionNumber, String appVersionName, String pushToken, String pushTokenType, String platform, boolean pushEnabled);

    void updateDevice(User user, String appName, int appVersionNumber, String appVersionName, String pushToken, String pushTokenType, String platform, String androidOSVersion);

    void updateDevice(User user, String appName, int appVersionNumber, String appVersionName, String pushToken, String pushTokenType, String platform, boolean pushEnabled);

    void registerUser(String email, String password, String countryCode, String locale, boolean isOptIn, String packageName);

    boolean isLoggedIn();

    User getLoggedInUser();

    /**
     * uploadAvatarCookie has the same Object type as the tag in the UserListener avatar callbacks.
     */
    void uploadAvatar(String uri, String mimeType, Object uploadAvatarCookie);

    String getFacebookUrl();

    void registerAuthenticationListener(AuthenticationListener authenticationListener);

    void unRegisterAuthenticationListener(AuthenticationListener authenticationListener);

    void registerUserListener(UserListener userListener);

    void unRegisterUserListener(UserListener userListener);

    void registerChangePassword(BaseResponseHandler changePassword);

    void unRegisterChangePassword(BaseResponseHandler changePassword);
}
