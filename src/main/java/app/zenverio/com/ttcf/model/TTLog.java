/*
 * Wraps android.util.Log behind a debug flag that is copied from TTApplication.DEBUG when the
 * class loads. Each tag is the calling class's name, then "--", then the given tag.
 */
package app.zenverio.com.ttcf.model;

import android.text.TextUtils;
import android.util.Log;

import app.zenverio.com.ttcf.view.TTApplication;

public class TTLog {
    private static boolean DEBUG = true;
    static {
        // Read once, so a later change to TTApplication.DEBUG has no effect here.
        DEBUG = TTApplication.DEBUG;
    }

    public static void e(Class c, String tag, String log) {
        // A null or empty tag becomes "", giving "ClassName--" instead of "ClassName--null".
        if (TextUtils.isEmpty(tag)) {
            tag = "";
        }

        if (DEBUG) {
            Log.e(c.getName() + "--" + tag, log);
        }
    }

    public static void w(Class c, String tag, String log) {
        if (TextUtils.isEmpty(tag)) {
            tag = "";
        }

        if (DEBUG) {
            Log.w(c.getName() + "--" + tag, log);
        }
    }


    public static void i(Class c, String tag, String log) {
        if (TextUtils.isEmpty(tag)) {
            tag = "";
        }

        if (DEBUG) {
            Log.i(c.getName() + "--" + tag, log);
        }
    }

    public static void d(Class c, String tag, String log) {
        if (TextUtils.isEmpty(tag)) {
            tag = "";
        }

        if (DEBUG) {
            Log.d(c.getName() + "--" + tag, log);
        }
    }

    public static void v(Class c, String tag, String log) {
        if (TextUtils.isEmpty(tag)) {
            tag = "";
        }

        if (DEBUG) {
            Log.v(c.getName() + "--" + tag, log);
        }
    }
}
