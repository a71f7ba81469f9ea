/*
 * Static logging facade over android.util.Log with one shared minimum level and one shared Android
 * tag for every call. Each level method checks the stored level first, then builds the message
 * with formatLog and forwards it, with an optional throwable, to the matching android.util.Log
 * method. The per-call tag is only a prefix inside the message text.
 */
package com.melmelio.smart.control.common;

import android.text.TextUtils;

public abstract class Log {

    /**
     * Compared against android.util.Log priority constants, where a lower value is more verbose;
     * the VERBOSE default lets every method through, while setLevel(WARN) silences i, d and v.
     */
    private static int level = android.util.Log.VERBOSE;
    private static String tag = "TAG_UNSET";

    public static int getLevel() {
        return level;
    }

    public static void setLevel(int level) {
        Log.level = level;
    }

    public static String getTag() {
        return tag;
    }

    public static void setTag(String tag) {
        Log.tag = tag;
    }

    /**
     * A String tag is used as given, any other non-null object contributes its class simple name,
     * and null gives no prefix; e.g. tag is an instance of Foo, format "x=%d", args {3}, giving
     * "Foo: x=3".
     */
    private static String formatLog(Object tag, String format, Object... args) {
        String prefix = "";
        if (tag instanceof String) {
            prefix = tag + ": ";
        } else if (tag != null) {
            prefix = tag.getClass().getSimpleName() + ": ";
        }
        String message = format;
        // String.format runs only when there are arguments, so a call without args keeps a literal
        // "%" in the format unchanged instead of throwing.
        if (!TextUtils.isEmpty(format) && args.length > 0) {
            message = String.format(format, args);
        }
        return prefix + message;
    }

    public static void e(Object tag, String format, Object... args) {
        // The level check comes before formatLog, so suppressed messages cost no string
        // formatting.
        if (level <= android.util.Log.ERROR) {
            android.util.Log.e(Log.tag, formatLog(tag, format, args));
        }
    }

    public static void e(Object tag, Throwable t, String format, Object... args) {
        if (level <= android.util.Log.ERROR) {
            // The throwable goes straight to android.util.Log, which appends its stack trace to
            // the formatted message.
            android.util.Log.e(Log.tag, formatLog(tag, format, args), t);
        }
    }

    public static void w(Object tag, String format, Object... args) {
        if (level <= android.util.Log.WARN) {
            android.util.Log.w(Log.tag, formatLog(tag, format, args));
        }
    }

    public static void w(Object tag, Throwable t, String format, Object... args) {
        if (level <= android.util.Log.WARN) {
            android.util.Log.w(Log.tag, formatLog(tag, format, args), t);
        }
    }

    public static void i(Object tag, String format, Object... args) {
        if (level <= android.util.Log.INFO) {
            android.util.Log.i(Log.tag, formatLog(tag, format, args));
        }
    }

    public static void i(Object tag, Throwable t, String format, Object... args) {
        if (level <= android.util.Log.INFO) {
            android.util.Log.i(Log.tag, formatLog(tag, format, args), t);
        }
    }

    public static void d(Object tag, String format, Object... args) {
        if (level <= android.util.Log.DEBUG) {
            android.util.Log.d(Log.tag, formatLog(tag, format, args));
        }
    }

    public static void d(Object tag, Throwable t, String format, Object... args) {
        if (level <= android.util.Log.DEBUG) {
            android.util.Log.d(Log.tag, formatLog(tag, format, args), t);
        }
    }

    public static void v(Object tag, String format, Object... args) {
        // VERBOSE is the lowest priority, so this passes unless the level was raised above the
        // VERBOSE default.
        if (level <= android.util.Log.VERBOSE) {
            android.util.Log.v(Log.tag, formatLog(tag, format, args));
        }
    }

    public static void v(Object tag, Throwable t, String format, Object... args) {
        if (level <= android.util.Log.VERBOSE) {
            android.util.Log.v(Log.tag, formatLog(tag, format, args), t);
        }
    }
}
