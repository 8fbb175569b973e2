/*
 * Draws the same 3 x 3 layout as the pattern pad, scaled to this view, from a code string: a cell
 * whose digit appears anywhere in the code is a filled ttorange circle, the others gray outlines.
 */
package app.zenverio.com.ttcf.controls.gesture.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import app.zenverio.com.ttcf.R;

/**
 * Small 3x3 preview of a pattern: the cells named in the code are filled.
 */
public class LockIndicator extends View {
    private String path = "";
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LockIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPath(String code) {
        path = code == null ? "" : code;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float side = Math.min(getWidth(), getHeight()) / 3f;
        float left = (getWidth() - 3 * side) / 2;
        float top = (getHeight() - 3 * side) / 2;
        // At least 1px, so a very small view still shows its outlines.
        paint.setStrokeWidth(Math.max(1f, side / 10));
        for (int i = 0; i < 9; i++) {
            // Only presence counts, so "0124" and "4210" look the same, and characters other than
            // 0-8 are ignored.
            boolean on = path.indexOf((char) ('0' + i)) >= 0;
            paint.setStyle(on ? Paint.Style.FILL : Paint.Style.STROKE);
            paint.setColor(getResources().getColor(on ? R.color.ttorange : R.color.gray));
            canvas.drawCircle(left + (i % 3 + 0.5f) * side, top + (i / 3 + 0.5f) * side, side * 0.3f, paint);
        }
    }
}
