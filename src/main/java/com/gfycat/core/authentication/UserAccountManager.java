package com.gfycat.core.authentication;

import android.support.annotation.Nullable;

import com.gfycat.core.gfycatapi.pojo.UpdateUserInfo;
import com.gfycat.core.gfycatapi.pojo.UserInfo;

import java.io.InputStream;

import rx.Completable;
import rx.Observable;
import rx.Single;

/**
 * signOut, isSignedIn and getUserInfo return their results directly. Every other operation returns
 * an Rx Single, Completable or Observable. In facebookSignIn, userId and userEmail may be null,
 * while facebookSignUp takes the email without a nullable mark. Availability of a user name is
 * reported as a Completable, so it carries no value on success.
 */
public interface UserAccountManager {

    /**
     * Sign in an user with Facebook token
     * @param facebook Facebook token for the related user
     */
    Single<String> facebookSignIn(String facebook, @Nullable String userId, @Nullable String userEmail);

    /**
     * Sign up an user with Facebook token
     * @param facebook Facebook token for the related user
     */
    Single<String> facebookSignUp(String facebook, String userEmail);

    /**
     * Authenticate the user
     */
    Single<String> signIn(String username, String password);

    /**
     * Sign out the user
     */
    void signOut();

    /**
     * Signs up user with specified username and password
     */
    Single<String> signUp(String username, String password);

    /**
     * Signs up user with specified username, password and email
     */
    Single<String> signUp(String username, String password, String email);

    /**
     * Checks if the user is signed in
     * @return true if the user is signed in
     */
    boolean isSignedIn();

    /**
     * Returns information about the current user
     */
    UserInfo getUserInfo();

    /**
     * Updates user profile
     */
    Completable updateUserProfile(UpdateUserInfo userInfo);

    /**
     * Uploads Avatar for the current signed in User
     */
    Completable uploadUserAvatar(InputStream avatarStream);

    /**
     * Resets password
     */
    Completable resetPassword(String password);

    /**
     * Requests email validation for the current user
     */
    Completable validateUserEmail();

    /**
     * Observes the current user info
     */
    Observable<UserInfo> observe();

    /**
     * Observes the user name availability
     */
    Completable observeUserNameAvailability(String name);
}
