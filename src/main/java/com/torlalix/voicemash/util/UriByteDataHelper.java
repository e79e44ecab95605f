package com.torlalix.voicemash.util;

import android.net.Uri;

import java.util.Arrays;

/**
 * A URI naming an in-memory byte array, for a media source whose data source serves those bytes.
 */
public class UriByteDataHelper {
    public Uri getUri(byte[] data) {
        return Uri.parse("bytes:///" + data.length + "/" + Integer.toHexString(Arrays.hashCode(data)));
    }
}
