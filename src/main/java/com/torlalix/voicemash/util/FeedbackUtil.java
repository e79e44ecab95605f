package com.torlalix.voicemash.util;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.snackbar.Snackbar;

public class FeedbackUtil {
    public static final int LENGTH_DEFAULT = Snackbar.LENGTH_SHORT;

    /**
     * Shows the text in a snackbar at the bottom of the activity's content view.
     */
    public static Snackbar makeSnackbar(FragmentActivity activity, String text, int duration) {
        View root = activity.findViewById(android.R.id.content);
        Snackbar snackbar = Snackbar.make(root, text, duration);
        snackbar.show();
        return snackbar;
    }
}
