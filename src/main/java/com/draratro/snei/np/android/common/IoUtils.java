/*
 * Stream helpers that close without throwing and copy one stream into another through a fixed
 * buffer, leaving both streams open for the caller to close.
 */
package com.draratro.snei.np.android.common;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers.
 */
public final class IoUtils {

    private IoUtils() {
    }

    /**
     * A null closeable is skipped and an IOException from close is dropped; a RuntimeException
     * from close still propagates.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    /**
     * Copies all of input to output; neither is closed.
     */
    public static long copy(InputStream input, OutputStream output) throws IOException {
        // The count is a long, so copies past the int range still report their full size; 10,000
        // bytes are read as 4096, 4096 and 1808 and return 10000.
        byte[] buffer = new byte[4096];
        long count = 0;
        int n;
        while ((n = input.read(buffer)) != -1) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }
}
