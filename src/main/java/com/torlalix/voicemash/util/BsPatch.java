/*
 * Rebuilds a file by applying a bsdiff patch to an old file, reporting success as a boolean.
 */
package com.torlalix.voicemash.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * bspatch: writes newFile from oldFile and a bsdiff patch, through io.sigpipe:jbsdiff.
 */
public class BsPatch {
    public static boolean bspatch(String oldFile, String newFile, String patchFile) {
        // newFile is created or emptied before the inputs are read, so a false result can leave it
        // empty or partial.
        try (OutputStream out = new FileOutputStream(newFile)) {
            // Old file and patch are both held whole in memory.
            byte[] old = Files.readAllBytes(new File(oldFile).toPath());
            byte[] patch = Files.readAllBytes(new File(patchFile).toPath());
            io.sigpipe.jbsdiff.Patch.patch(old, patch, out);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
