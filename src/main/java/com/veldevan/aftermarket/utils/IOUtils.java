package com.veldevan.aftermarket.utils;

import java.io.Closeable;
import java.io.IOException;

import timber.log.Timber;

public class IOUtils {

    /**
     * Closes the stream if there is one; a failure to close is only logged.
     */
    public static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            Timber.e(e.getMessage());
        }
    }
}
