package app.zenverio.com.ttcf.controls.gesture.widget;

import android.content.Context;
import android.view.ViewGroup;

/**
 * The 3x3 pattern pad. It fills the container given to setParentView; its GestureDrawline child
 * takes the strokes, reports each code and, when verifying, compares it with the expected one.
 */
public class GestureContentView extends ViewGroup {
    private GestureDrawline gestureDrawline;

    /**
     * @param isVerify     true compares each code with passWord (checkedSuccess / checkedFail)
     * @param passWord     the expected code when verifying
     */
    public GestureContentView(Context context, boolean isVerify, String passWord,
                              GestureDrawline.GestureCallBack callBack) {
        super(context);
        gestureDrawline = new GestureDrawline(context, isVerify, passWord, callBack);
        addView(gestureDrawline);
    }

    /**
     * Puts the pad into the given container, filling it.
     */
    public void setParentView(ViewGroup parent) {
        parent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        gestureDrawline.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        gestureDrawline.layout(0, 0, r - l, b - t);
    }

    /**
     * Clears the drawn path after delayMs (0: at once).
     */
    public void clearDrawlineState(long delayMs) {
        gestureDrawline.clearDrawlineState(delayMs);
    }
}
