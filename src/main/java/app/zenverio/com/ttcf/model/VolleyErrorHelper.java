/*
 * Maps a failure object to a fixed user message by testing its Volley error type, most specific
 * first, with a generic text for anything else.
 */
package app.zenverio.com.ttcf.model;

import android.content.Context;

import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

/**
 * Turns a Volley failure into the text shown to the user.
 */
public class VolleyErrorHelper {

    public static String getMessage(Object error, Context context) {
        // Timeout, no-connection and server errors are Volley error subclasses, so they must be
        // tested before the catch-all VolleyError branch or they would never match.
        if (error instanceof TimeoutError) {
            return "网络请求超时，请稍后重试";
        } else if (error instanceof NoConnectionError) {
            return "网络连接失败，请检查网络";
        } else if (error instanceof ServerError) {
            return "服务器繁忙，请稍后重试";
        } else if (error instanceof VolleyError) {
            return "网络异常，请稍后重试";
        }
        // Null also ends here, since instanceof is false for null.
        return "未知错误";
    }
}
