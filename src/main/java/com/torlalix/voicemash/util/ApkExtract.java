/*
 * Reads the path of this app's own installed package and opens a package file in the system
 * installer.
 */
package com.torlalix.voicemash.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.torlalix.voicemash.VoicemashApp;

import java.io.File;

public class ApkExtract {
    /** The path of the installed package of this app. */
    public static String extract() {
        return VoicemashApp.applicationContext.getApplicationInfo().sourceDir;
    }

    /** Hands the package at apkPath to the system installer. */
    public static void install(Context context, String apkPath) {
        File apk = new File(apkPath);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Needed because context need not be an Activity, and starting an activity from other
        // contexts requires a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, "com.torlalix.voicemash.fileprovider", apk);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(apk);
        }
        // The package-archive MIME type makes the system route the intent to its installer.
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }
}
