package com.gartabex.android.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /** Copies the bytes of {@code src} into {@code dst}, replacing it. */
    public static void copy(final File src, final File dst) throws IOException {
        copy(new FileInputStream(src), dst);
    }

    /** Writes the stream into {@code dst}, replacing it, and closes the stream. */
    static void copy(final InputStream in, final File dst) throws IOException {
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
