/*
 * Gates debug and error logging on one static level that all callers share.
 */
package log;

import android.util.Log;

/** Logs through android.util.Log at or above the level set (Log.DEBUG, Log.ERROR, ...). */
public class Logger {
    /**
     * Starts at ERROR, so debug output is dropped until setLevel lowers it; with Log.WARN (5),
     * debug (3) is skipped and error (6) still logs.
     */
    private static int level = Log.ERROR;

    public static void setLevel(int newLevel) {
        level = newLevel;
    }

    public static void debug(String tag, String msg) {
        if (level <= Log.DEBUG) {
            Log.d(tag, msg);
        }
    }

    public static void debug(String tag, String msg, Throwable t) {
        if (level <= Log.DEBUG) {
            Log.d(tag, msg, t);
        }
    }

    public static void error(String tag, String msg) {
        if (level <= Log.ERROR) {
            Log.e(tag, msg);
        }
    }
}
