/*
 * Sends Android log output only while one static switch is on. The tag-and-message overloads pass
 * their arguments through, while the message-only overloads build the tag from the calling
 * method's stack frame. Before either kind reaches android.util.Log, a null tag or message becomes
 * an empty string.
 */
package com.selsaren.oneshotpadlib.util;

import android.util.Log;

public class MLog {
    /**
     * False by default, so every method here does nothing until some code sets it to true. The
     * field is public, static and mutable, so one assignment switches logging on or off for all
     * callers at once.
     */
    public static boolean PRINT_LOG = false;

    public static void d(String tag, String msg) {
        if (PRINT_LOG) {
            if( tag == null ) { tag= ""; }
            if( msg == null ) { msg= ""; }
            Log.d(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (PRINT_LOG) {
            if( tag == null ) { tag= ""; }
            if( msg == null ) { msg= ""; }
            Log.w(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (PRINT_LOG) {
            if( tag == null ) { tag= ""; }
            if( msg == null ) { msg= ""; }
            Log.e(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (PRINT_LOG) {
            if( tag == null ) { tag= ""; }
            if( msg == null ) { msg= ""; }
            Log.i(tag, msg);
        }
    }

    public static void d( String msg ) {
        if (PRINT_LOG) {
            if( msg == null ) { msg= ""; }
            // Index 0 of the trace is this method, so index 1 is its caller. A call from
            // SharedValue.getAppId, for example, gets the tag "SharedValue.java::getAppId()".
            Throwable t = new Throwable();
            Log.d(t.getStackTrace()[1].getFileName() + "::" + t.getStackTrace()[1].getMethodName() + "()", msg);
        }
    }

    public static void w( String msg ) {
        if (PRINT_LOG) {
            if( msg == null ) { msg= ""; }
            Throwable t = new Throwable();
            Log.w(t.getStackTrace()[1].getFileName() + "::" + t.getStackTrace()[1].getMethodName() + "()", msg);
        }
    }

    public static void e( String msg ) {
        if (PRINT_LOG) {
            if( msg == null ) { msg= ""; }
            Throwable t = new Throwable();
            Log.e(t.getStackTrace()[1].getFileName() + "::" + t.getStackTrace()[1].getMethodName() + "()", msg);
        }
    }

    public static void i( String msg ) {
        if (PRINT_LOG) {
            if( msg == null ) { msg= ""; }
            Throwable t = new Throwable();
            Log.i(t.getStackTrace()[1].getFileName() + "::" + t.getStackTrace()[1].getMethodName() + "()", msg);
        }
    }
}
