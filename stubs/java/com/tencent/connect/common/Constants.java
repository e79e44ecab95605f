package com.tencent.connect.common;

/** Stand-in for the QQ Open SDK (not served): the login parameter keys. */
public final class Constants {
    public static final String KEY_SCOPE = "scope";
    public static final String KEY_QRCODE = "qrcode";
    public static final String KEY_RESTORE_LANDSCAPE = "restore_landscape";

    private Constants() {
    }
}
