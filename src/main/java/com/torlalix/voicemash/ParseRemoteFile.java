package com.torlalix.voicemash;

import android.os.Parcel;

import com.parse.ParseFile;

/**
 * A ParseFile for a file already uploaded elsewhere (Qiniu): it has its URL from the start, so
 * Parse saves it as a File pointer to that URL and uploads no bytes.
 */
public class ParseRemoteFile extends ParseFile {

    private ParseRemoteFile(Parcel source) {
        super(source);
    }

    public static ParseRemoteFile ParseRemoteFileFrom(String url, String mimeType, String name) {
        // ParseFile's public constructors all take bytes to upload; its Parcel form carries
        // url, name and mime type, the same state a fetched file has.
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeString(url);
            parcel.writeString(name);
            parcel.writeByte((byte) (mimeType != null ? 1 : 0));
            if (mimeType != null) {
                parcel.writeString(mimeType);
            }
            parcel.setDataPosition(0);
            return new ParseRemoteFile(parcel);
        } finally {
            parcel.recycle();
        }
    }
}
