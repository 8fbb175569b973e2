package app.zenverio.com.ttcf.model;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.util.Calendar;

public class TTTools {
    private static final long DOUBLE_CLICK_INTERVAL = 500;
    private static long lastClickTime;

    /**
     * Screen size in pixels.
     */
    public static class ScreenArea {
        public int mWidth;
        public int mHeight;
    }

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * A device is taken as rooted when an su binary lies in one of the usual places.
     */
    public static boolean isRoot() {
        String[] places = {"/system/bin/su", "/system/xbin/su", "/sbin/su"};
        for (String place : places) {
            if (new File(place).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Status bar height in pixels, or 0 when the system does not tell it.
     */
    public static int getStatusHeight(Activity activity) {
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }

    public static ScreenArea getAreaOne(Activity activity) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        ScreenArea area = new ScreenArea();
        area.mWidth = dm.widthPixels;
        area.mHeight = dm.heightPixels;
        return area;
    }

    /**
     * true when this click follows the previous one within half a second.
     */
    public static boolean isFastDoubleClick() {
        long time = SystemClock.elapsedRealtime();
        if (lastClickTime > 0 && time - lastClickTime < DOUBLE_CLICK_INTERVAL) {
            return true;
        }
        lastClickTime = time;
        return false;
    }

    public static float dip2px(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static long getTimesNow() {
        return System.currentTimeMillis();
    }

    /**
     * Today at hour:00, in epoch milliseconds.
     */
    public static long getTimeOfHour(int hour) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    public static long getOneDayTime() {
        return 24L * 60 * 60 * 1000;
    }

    /**
     * Lays the page under a translucent status bar, keeps root below it and tints the bar.
     */
    public static void setTranslucentStatus(View root, Activity activity, boolean on, int tintColor) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }
        Window win = activity.getWindow();
        if (on) {
            win.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            root.setPadding(root.getPaddingLeft(), getStatusHeight(activity),
                    root.getPaddingRight(), root.getPaddingBottom());
            root.setBackgroundColor(tintColor);
        } else {
            win.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }
}
