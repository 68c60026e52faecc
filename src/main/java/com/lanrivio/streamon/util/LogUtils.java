/*
 * Wraps android.util.Log so that i, v, d and n calls are emitted only while sIsDebug is true,
 * whereas w and e calls always reach the log. The format overloads run String.format before
 * logging. Two helpers derive a tag from the call stack: debug uses the caller's file name, and
 * n(msg) uses the caller's simple class name through getTag. showMessage and getStackTraceString
 * are gated by the same flag.
 */
package com.lanrivio.streamon.util;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

public class LogUtils {
    
    private static final String TAG = "GGOMA_TAG_" + LogUtils.class.getSimpleName();

    /**
     * Read on every call, so changing it takes effect from the next log call onward.
     */
    public static boolean sIsDebug = false;

    private LogUtils() {
        // Cannot instantiate
    }

    public static void w(String tag, String format, Object... args) {
        Log.w(tag, String.format(format, args));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        Log.w(tag, msg, tr);
    }

    public static void w(String tag, Throwable tr) {
        Log.w(tag, tr);
    }

    public static void i(String tag, String format, Object... args) {
        if (sIsDebug) {
            Log.i(tag, String.format(format, args));
        }
    }

    public static void i(String tag, String msg) {
        if (sIsDebug) {
            Log.i(tag, msg);
        }
    }

    public static void i(String tag, String msg, Throwable tr) {
        if (sIsDebug) {
            Log.i(tag, msg, tr);
        }
    }

    public static void v(String tag, String format, Object... args) {
        if (sIsDebug) {
            Log.v(tag, String.format(format, args));
        }
    }

    public static void v(String tag, String msg) {
        if (sIsDebug) {
            Log.v(tag, msg);
        }
    }

    public static void v(String tag, String msg, Throwable tr) {
        if (sIsDebug) {
            Log.v(tag, msg, tr);
        }
    }

    public static void d(String tag, String format, Object... args) {
        if (sIsDebug) {
            Log.d(tag, String.format(format, args));
        }
    }

    public static void d(String tag, String msg) {
        if (sIsDebug) {
            Log.d(tag, msg);
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (sIsDebug) {
            Log.d(tag, msg, tr);
        }
    }

    /**
     * n writes at error priority like e, but only in debug mode.
     */
    public static void n(String tag, String format, Object... args) {
        if (sIsDebug) {
            Log.e(tag, String.format(format, args));
        }
    }

    public static void n(String tag, String msg) {
        if (sIsDebug) {
            Log.e(tag, msg);
        }
    }

    /**
     * Frame 0 is getTag, frame 1 is this method and frame 2 is the caller of n, which is why
     * getTag reads index 2; calling getTag from any other depth would pick the wrong frame.
     */
    public static void n(String msg) {
        n(getTag(), msg);
    }

    public static void n(String tag, String msg, Throwable tr) {
        if (sIsDebug) {
            Log.e(tag, msg, tr);
        }
    }

    public static void e(String tag, String format, Object... args) {
        Log.e(tag, String.format(format, args));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    /**
     * With debug off this returns an empty string, so callers that concatenate it add nothing.
     */
    public static String getStackTraceString(Throwable tr) {
        return (sIsDebug ? Log.getStackTraceString(tr) : "");
    }

    @SuppressWarnings("UnusedDeclaration")
    public static void println(int priority, String tag, String msg) {
        if (sIsDebug) {
            Log.println(priority, tag, msg);
        }
    }

    public static void showMessage(Context context, String msg) {
        if(sIsDebug) {
            // Toast.makeText throws when called from a thread without a Looper; that failure is
            // logged at debug level instead of propagating.
            try {
                Toast.makeText(context, "[Debug] : " + msg, Toast.LENGTH_SHORT).show();
            } catch(Exception e) {
                d(TAG, "Can't show debug message!\n[NLog] : " + msg + "\nCause : ",e);
            }
        }
    }

    public static void debug(String msg) {
        if(sIsDebug) {
            // Frame 0 is debug itself and frame 1 its caller, so the caller's file name minus
            // ".java" becomes the tag, e.g. "MainActivity.java" gives "MainActivity".
            StackTraceElement[] stackTraceElements = (new Throwable()).getStackTrace();
            if(stackTraceElements.length >= 2) {
                d(stackTraceElements[1].getFileName().replace(".java", ""), msg);
            }
        }
    }

    private static String getTag() {
        String tag = "";
        try {
            StackTraceElement[] stackTraceElements = (new Throwable()).getStackTrace();
            if(stackTraceElements.length >= 3) {
                StackTraceElement e = stackTraceElements[2];

                // For "com.example.Foo" idx is the last dot and the result is "Foo"; a class with
                // no package has idx -1 and keeps its whole name, and a nested class keeps the
                // "Outer$Inner" form.
                int idx = e.getClassName().lastIndexOf(".");
                tag = e.getClassName().substring(idx + 1);
            }
        } catch(Exception e) {
            w(TAG, "[NLog][" + e + "]", e);
        }

        // Empty when the stack has fewer than three frames or reading it threw.
        return tag;
    }

}
