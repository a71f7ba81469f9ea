/*
 * Routes app logging to android.util.Log through static methods for five priorities, each with and
 * without a Throwable. One shared tag and one minimum level apply to every call, and messages
 * below that level are dropped before any formatting.
 */
package com.melmelio.gateware;

public abstract class Log {


    /**
     * Minimum priority that is written; VERBOSE lets every call through. After
     * setLevel(android.util.Log.WARN), for example, e and w still log while i, d and v are
     * dropped.
     */
    private static int level = android.util.Log.VERBOSE;
    /**
     * Used as the tag of every message until setTag changes it.
     */
    private static String tag = "TAG_UNSET";


    //region Utils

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
     * A String prefix is used as is, any other object contributes its simple class name, and null
     * adds nothing; each prefix is followed by a colon and a space. Content goes through
     * String.format only when vars are passed, so without vars a literal percent sign needs no
     * escaping, while with vars a bad pattern throws IllegalFormatException.
     */
    private static String formatLog(final Object prefix, final String content, final Object... vars) {
        String pref = "";
        if (prefix instanceof String) {
            pref = prefix + ": ";
        } else if (prefix != null) {
            pref = prefix.getClass().getSimpleName() + ": ";
        }
        // Format content
        if (vars.length > 0) {
            final String mid = "";
            return String.format(mid, pref, String.format(content, vars));
        }
        return pref + content;
    }


    //endregion

    //region E

    public static void e(final Object prefix, final String content, final Object... vars) {
        // Comparing the set level with the call's priority keeps messages of that priority or
        // higher; the other methods repeat this check with their own priority.
        if (level <= android.util.Log.ERROR) {
            android.util.Log.e(tag, formatLog(prefix, content, vars));
        }
    }

    /**
     * The Throwable variants pass the throwable on, so its stack trace is logged after the
     * message.
     */
    public static void e(final Object prefix, final Throwable throwable, final String content, final Object... vars) {
        if (level <= android.util.Log.ERROR) {
            android.util.Log.e(tag, formatLog(prefix, content, vars), throwable);
        }
    }
    //endregion

    //region W

    public static void w(final Object prefix, final String content, final Object... vars) {
        if (level <= android.util.Log.WARN) {
            android.util.Log.w(tag, formatLog(prefix, content, vars));
        }
    }

    public static void w(final Object prefix, final Throwable throwable, final String content, final Object... vars) {
        if (level <= android.util.Log.WARN) {
            android.util.Log.w(tag, formatLog(prefix, content, vars), throwable);
        }
    }
    //endregion

    //region I

    public static void i(final Object prefix, final String content, final Object... vars) {
        if (level <= android.util.Log.INFO) {
            android.util.Log.i(tag, formatLog(prefix, content, vars));
        }
    }

    public static void i(final Object prefix, final Throwable throwable, final String content, final Object... vars) {
        if (level <= android.util.Log.INFO) {
            android.util.Log.i(tag, formatLog(prefix, content, vars), throwable);
        }
    }
    //endregion

    //region D

    public static void d(final Object prefix, final String content, final Object... vars) {
        if (level <= android.util.Log.DEBUG) {
            android.util.Log.d(tag, formatLog(prefix, content, vars));
        }
    }

    public static void d(final Object prefix, final Throwable throwable, final String content, final Object... vars) {
        if (level <= android.util.Log.DEBUG) {
            android.util.Log.d(tag, formatLog(prefix, content, vars), throwable);
        }
    }
    //endregion

    //region V

    public static void v(final Object prefix, final String content, final Object... vars) {
        if (level <= android.util.Log.VERBOSE) {
            android.util.Log.v(tag, formatLog(prefix, content, vars));
        }
    }

    public static void v(final Object prefix, final Throwable throwable, final String content, final Object... vars) {
        if (level <= android.util.Log.VERBOSE) {
            android.util.Log.v(tag, formatLog(prefix, content, vars), throwable);
        }
    }
    //endregion
}
