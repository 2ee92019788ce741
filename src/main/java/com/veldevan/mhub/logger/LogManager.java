package com.veldevan.mhub.logger;

import timber.log.Timber;

/**
 * Log lines of the mhub library, handed to Timber.
 */
public class LogManager {

    public LogManager() {
    }

    public void i(String tag, String msg) {
        Timber.tag(tag).i(msg);
    }

    public void e(String tag, String msg) {
        Timber.tag(tag).e(msg);
    }
}
