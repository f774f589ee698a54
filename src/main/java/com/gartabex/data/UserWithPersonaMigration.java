/*
 * Pairs a user-with-personas response from the server with a flag telling whether the account was
 * migrated, so both travel as one result. Both fields are final and set only by the constructor.
 */
package com.gartabex.data;

import com.gartabex.network.responses.UserWithPersonasResponse;

/** A user response together with whether the account was migrated. */
public class UserWithPersonaMigration {

    private final UserWithPersonasResponse userWithPersonasResponse;
    private final boolean migrated;

    public UserWithPersonaMigration(UserWithPersonasResponse userWithPersonasResponse, boolean migrated) {
        this.userWithPersonasResponse = userWithPersonasResponse;
        this.migrated = migrated;
    }

    public UserWithPersonasResponse getUserWithPersonasResponse() {
        return userWithPersonasResponse;
    }

    public boolean isMigrated() {
        return migrated;
    }
}
