/*
 * Reads and writes values in the private preferences file voicemash_prefs, fetched anew on each
 * call; writes go through apply, so they return before reaching disk.
 */
package com.torlalix.voicemash.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.torlalix.voicemash.VoicemashApp;

import java.util.HashSet;
import java.util.Set;

/**
 * The app's default shared preferences.
 */
public class PrefsIoUtil {
    private static SharedPreferences prefs() {
        return VoicemashApp.applicationContext.getSharedPreferences("voicemash_prefs", Context.MODE_PRIVATE);
    }

    /** A copy, so callers may change the returned set. */
    public static Set<String> getStringSet(String key, Set<String> defValues) {
        Set<String> values = prefs().getStringSet(key, null);
        // Only the stored set is copied; defValues is returned as passed.
        return values == null ? defValues : new HashSet<>(values);
    }

    public static void setStringSet(String key, Set<String> values) {
        // Stores a copy, so the caller may change its set afterwards; null is passed on, which
        // removes the key.
        prefs().edit().putStringSet(key, values == null ? null : new HashSet<>(values)).apply();
    }

    public static long getLong(String key, long defValue) {
        return prefs().getLong(key, defValue);
    }

    public static void setLong(String key, long value) {
        // apply updates memory at once and writes to disk later.
        prefs().edit().putLong(key, value).apply();
    }
}
