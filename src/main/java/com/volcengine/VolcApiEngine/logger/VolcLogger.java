package com.volcengine.VolcApiEngine.logger;

import android.util.Log;

/**
 * The process's one logger. Messages are formatted with String.format and written to Android's
 * log.
 */
public class VolcLogger {
    private static final String TAG = "VolcApiEngine";
    private static final VolcLogger instance = new VolcLogger();

    public static VolcLogger getInstance() {
        return instance;
    }

    public void debug(String format, Object... args) {
        Log.d(TAG, String.format(format, args));
    }

    public void error(String format, Object... args) {
        Log.e(TAG, String.format(format, args));
    }
}
