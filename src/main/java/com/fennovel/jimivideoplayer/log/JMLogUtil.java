package com.fennovel.jimivideoplayer.log;

import android.util.Log;

/**
 * Description: SDK日志工具，所有日志使用同一个TAG输出到{@link Log}
 */
public class JMLogUtil {

    private static final String TAG = "JMVideoPlayer";

    // Each message is prefixed with "" because Log throws on a null message, and callers pass
    // values such as Throwable.getMessage() that may be null.

    public static void i(String msg) {
        Log.i(TAG, "" + msg);
    }

    public static void d(String msg) {
        Log.d(TAG, "" + msg);
    }

    public static void w(String msg) {
        Log.w(TAG, "" + msg);
    }

    public static void e(String msg) {
        Log.e(TAG, "" + msg);
    }
}
