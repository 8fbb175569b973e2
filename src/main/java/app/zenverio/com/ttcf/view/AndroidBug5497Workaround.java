package app.zenverio.com.ttcf.view;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import app.zenverio.com.ttcf.R;

/**
 * With a translucent status bar, adjustResize does not shrink the page when the soft keyboard
 * opens. This keeps the content view's height to the part of the window left visible.
 */
public class AndroidBug5497Workaround {
    private final View content;
    private int usableHeightPrevious;

    public static void assistActivity(Activity activity) {
        FrameLayout frame = (FrameLayout) activity.findViewById(android.R.id.content);
        View content = frame.getChildAt(0);
        // One listener per content view, however often a page asks.
        if (content != null && content.getTag(R.id.keyboard_workaround) == null) {
            content.setTag(R.id.keyboard_workaround, new AndroidBug5497Workaround(content));
        }
    }

    private AndroidBug5497Workaround(View content) {
        this.content = content;
        content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                resize();
            }
        });
    }

    private void resize() {
        Rect r = new Rect();
        content.getWindowVisibleDisplayFrame(r);
        int usableHeight = r.bottom;
        if (usableHeight != usableHeightPrevious && usableHeight > 0) {
            ViewGroup.LayoutParams params = content.getLayoutParams();
            int full = content.getRootView().getHeight();
            // A keyboard takes more than a quarter of the screen; otherwise use the full height.
            params.height = full - usableHeight > full / 4 ? usableHeight : ViewGroup.LayoutParams.MATCH_PARENT;
            content.requestLayout();
            usableHeightPrevious = usableHeight;
        }
    }
}
