/*
 * Tests a file's contents against an expected MD5 hex string.
 */
package com.torlalix.voicemash.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class MD5 {
    /**
     * Whether the file's MD5 digest equals {@code md5} (hex, case ignored). A missing file or
     * digest gives false.
     */
    public static boolean checkMD5(String md5, File file) {
        if (md5 == null || file == null || !file.isFile()) {
            return false;
        }
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int n;
            // Reads until end of stream, when read returns -1.
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // %02x keeps the leading zero of bytes below 16, so the digest is always 32
                // lowercase hex digits.
                hex.append(String.format("%02x", b));
            }
            // Trimmed, so whitespace around the expected value does not cause a mismatch.
            return hex.toString().equalsIgnoreCase(md5.trim());
        } catch (Exception e) {
            // An IO error or a missing algorithm also gives false.
            return false;
        }
    }
}
