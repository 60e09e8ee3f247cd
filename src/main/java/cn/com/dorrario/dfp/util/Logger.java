package cn.com.dorrario.dfp.util;

import android.util.Log;

import cn.com.dorrario.dfp.common.config.DfpConfig;

/**
 * SDK log under the tag DFP. Debug lines are written only in debug mode (FRMS.setDebug).
 */
public class Logger {
    private static final String TAG = "DFP";

    public static void debug(String message) {
        // The flag is read on every call, so setDebug takes effect at once.
        if (DfpConfig.getInstance().isDebug()) {
            // String.valueOf logs "null" for a null message instead of throwing.
            Log.d(TAG, String.valueOf(message));
        }
    }

    public static void warn(String message) {
        Log.w(TAG, String.valueOf(message));
    }

    public static void error(String message) {
        Log.e(TAG, String.valueOf(message));
    }
}
