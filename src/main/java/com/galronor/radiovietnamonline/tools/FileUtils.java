/*
 * Streams the bytes of one file into another through an 8 KB buffer, and try-with-resources closes
 * both streams even when a read or a write throws.
 */
package com.galronor.radiovietnamonline.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /**
     * Copies src over dst, creating dst. Throws when src cannot be read.
     */
    public static void copyFile(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 only at the end of the file, and n can be less than 8192, so only
            // the first n bytes of the buffer are written on each pass.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
    }
}
