package app.zenverio.com.ttcf.view;

import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;

/**
 * Base of the app's screens. With swipe-back enabled, a drag that starts at the left edge and
 * travels a third of the width to the right closes the screen.
 */
public class BaseActivity extends FragmentActivity {
    private boolean swipeBackEnabled;
    private float downX = -1;
    private float downY;

    public void setSwipeBackEnable(boolean enable) {
        swipeBackEnabled = enable;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (swipeBackEnabled) {
            float edge = 20 * getResources().getDisplayMetrics().density;
            int width = getWindow().getDecorView().getWidth();
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                downX = ev.getX() <= edge ? ev.getX() : -1;
                downY = ev.getY();
            } else if (ev.getAction() == MotionEvent.ACTION_UP && downX >= 0) {
                float dx = ev.getX() - downX;
                downX = -1;
                if (dx > width / 3f && dx > Math.abs(ev.getY() - downY)) {
                    onBackPressed();
                    return true;
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
