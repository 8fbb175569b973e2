/*
 * A WebView that can, on request, keep its ancestors from taking over drag gestures. After
 * preventParentTouchEvent() is called, onTouchEvent asks the parents not to intercept on each move
 * and reports the move as consumed. On up or cancel it lifts that request and clears the flag, so
 * one call lasts until the current gesture ends.
 */
package app.zenverio.com.ttcf.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class TTWebView extends WebView {
    boolean mPreventParentTouch = false;

    public TTWebView(Context context) {
        super(context);
    }

    public TTWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TTWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev){
        boolean ret = super.onTouchEvent(ev);
        if(mPreventParentTouch) {
            switch(ev.getAction()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    requestDisallowInterceptTouchEvent(false);
                    mPreventParentTouch = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    requestDisallowInterceptTouchEvent(true);
                    ret = true;
                    break;
            }
        }
        return ret;
    }

    public void preventParentTouchEvent() {
        mPreventParentTouch = true;
    }
}
