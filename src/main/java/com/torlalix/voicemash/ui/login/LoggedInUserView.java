package com.torlalix.voicemash.ui.login;

/**
 * What the UI shows of a signed-in user.
 */
class LoggedInUserView {
    private final String displayName;

    LoggedInUserView(String displayName) {
        this.displayName = displayName;
    }

    String getDisplayName() {
        return displayName;
    }
}
