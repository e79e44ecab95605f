package com.torlalix.voicemash.data.model;

/**
 * The user a LoginDataSource signed in.
 */
public class LoggedInUser {
    private final String userId;
    private final String displayName;

    public LoggedInUser(String userId, String displayName) {
        this.userId = userId;
        this.displayName = displayName;
    }
}
