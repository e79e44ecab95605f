package com.torlalix.voicemash;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.parse.Parse;
import com.parse.ParseConfig;
import com.parse.ParseUser;
import com.torlalix.voicemash.util.VMUtil;

import io.realm.Realm;

public class VoicemashApp extends Application {
    public static Context applicationContext;
    public static Handler applicationHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        applicationContext = getApplicationContext();
        applicationHandler = new Handler(Looper.getMainLooper());

        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_application_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .build());
        ParseConfig.getInBackground();
        Realm.init(this);
        // A user still signed in from the last run gets their drafts database and cached id sets.
        if (ParseUser.getCurrentUser() != null) {
            VMUtil.AccountHelper.changeAccountToUser(ParseUser.getCurrentUser());
        }
    }

    /**
     * The server's config as last fetched (the one cached on the device until the first fetch
     * ends).
     */
    public static ParseConfig getBaseConfig() {
        return ParseConfig.getCurrentConfig();
    }
}
