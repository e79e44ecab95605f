/*
 * Converts dp to pixels with the application context's display density.
 */
package com.torlalix.voicemash.util;

import com.torlalix.voicemash.VoicemashApp;

public class AndroidUtilities {
    /**
     * Density-independent pixels to pixels, rounded up.
     */
    public static int dp(float value) {
        if (value == 0) {
            return 0;
        }
        float density = VoicemashApp.applicationContext.getResources().getDisplayMetrics().density;
        // Density 2.75 and 1 dp give ceil(2.75) = 3.
        return (int) Math.ceil(density * value);
    }
}
