// Stand-in for the Crashlytics crash reporter: keeps the user keys in memory, uploads nothing.
package com.crashlytics.android;

public final class Crashlytics {
    static String userIdentifier;
    static String userEmail;
    static String userName;

    private Crashlytics() {
    }

    public static void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }

    public static void setUserEmail(String email) {
        userEmail = email;
    }

    public static void setUserName(String name) {
        userName = name;
    }
}
