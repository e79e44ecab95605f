package com.torlalix.voicemash;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

/**
 * The app as the tests start it: Android grants the manifest's normal permissions at install, the
 * host does not, and Parse's saveEventually requires ACCESS_NETWORK_STATE.
 */
public class TestVoicemashApp extends VoicemashApp {
    @Override
    public void onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        super.onCreate();
    }
}
