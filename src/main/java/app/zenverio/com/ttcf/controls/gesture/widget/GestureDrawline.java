/*
 * Turns touches into a cell sequence and draws it. hit() adds each newly touched cell to path
 * while the finger moves, and on lift the path becomes a code string handed to the callback. In
 * verify mode the code is then compared with passWord, and a miss sets error, which draws
 * everything in red until the next clear. clear() empties the path at the next touch-down or
 * through clearDrawlineState, at once or after a posted delay. All geometry is computed from the
 * current width and height on each call.
 */
package app.zenverio.com.ttcf.controls.gesture.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import app.zenverio.com.ttcf.R;

/**
 * The pattern pad's drawing and touch layer. Cells 0-8 run left to right, top to bottom, in a
 * square of side min(width, height) centred in the view; a cell is hit within 0.4 of a cell's
 * side from its centre. A stroke yields the code: the indexes of the cells it passed, in order
 * ("0124").
 */
public class GestureDrawline extends View {

    public interface GestureCallBack {
        /** Called at the end of every stroke that hit at least one cell. */
        void onGestureCodeInput(String inputCode);

        void checkedSuccess();

        void checkedFail();
    }

    private final boolean isVerify;
    private final String passWord;
    private final GestureCallBack callBack;

    /**
     * Cell indexes in the order they were entered; hit skips cells already present, so each
     * appears at most once.
     */
    private List<Integer> path = new ArrayList<Integer>();
    /**
     * True from a down until its up or cancel; moves outside that window are ignored.
     */
    private boolean touching = false;
    /**
     * Set only by a failed verification and reset by clear.
     */
    private boolean error = false;
    /**
     * Last touch point, used for the line that still follows the finger.
     */
    private float fingerX, fingerY;

    private Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * A single instance, so removeCallbacks can find and cancel a pending delayed clear.
     */
    private final Runnable clearRunnable = new Runnable() {
        @Override
        public void run() {
            clear();
        }
    };

    public GestureDrawline(Context context, boolean isVerify, String passWord, GestureCallBack callBack) {
        super(context);
        this.isVerify = isVerify;
        // A null expected code becomes empty, which never matches, because a code is reported only
        // after at least one cell was hit.
        this.passWord = passWord == null ? "" : passWord;
        this.callBack = callBack;
        ringPaint.setStyle(Paint.Style.STROKE);
        dotPaint.setStyle(Paint.Style.FILL);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    private float side() {
        // On a 600 x 900 view each cell side is 200.
        return Math.min(getWidth(), getHeight()) / 3f;
    }

    private float centerX(int cell) {
        // The margin centres the 3 x 3 square across the width: in a 600 x 900 view it is 0, so
        // cell 4 has x = 1.5 x 200 = 300.
        return (getWidth() - 3 * side()) / 2 + (cell % 3 + 0.5f) * side();
    }

    private float centerY(int cell) {
        // The vertical margin in a 600 x 900 view is (900 - 600) / 2 = 150, so cell 4 has y = 150
        // + 1.5 x 200 = 450.
        return (getHeight() - 3 * side()) / 2 + (cell / 3 + 0.5f) * side();
    }

    private void hit(float x, float y) {
        // The hit radius of 0.4 side is larger than the drawn ring of 0.3, so a touch just outside
        // a ring still counts, while neighbouring targets (0.8 side across in total) do not
        // overlap.
        float radius = side() * 0.4f;
        for (int i = 0; i < 9; i++) {
            float dx = x - centerX(i);
            float dy = y - centerY(i);
            // Cells are added only where a sampled touch point lands.
            if (dx * dx + dy * dy <= radius * radius && !path.contains(i)) {
                path.add(i);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        fingerX = event.getX();
        fingerY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new stroke replaces whatever the last one left on screen.
                clear();
                touching = true;
                hit(fingerX, fingerY);
                break;
            case MotionEvent.ACTION_MOVE:
                if (touching) {
                    hit(fingerX, fingerY);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // An up or cancel without a down in this view does nothing.
                if (!touching) {
                    break;
                }
                touching = false;
                // A cancel ends the stroke without reporting it, and its cells stay on screen
                // until the next down or clear.
                if (event.getActionMasked() == MotionEvent.ACTION_UP && !path.isEmpty()) {
                    StringBuilder code = new StringBuilder();
                    for (int cell : path) {
                        code.append(cell);
                    }
                    String inputCode = code.toString();
                    // Called before verification, so error is set after this callback returns even
                    // if the callback cleared the path.
                    callBack.onGestureCodeInput(inputCode);
                    if (isVerify) {
                        if (passWord.equals(inputCode)) {
                            callBack.checkedSuccess();
                        } else {
                            error = true;
                            callBack.checkedFail();
                        }
                    }
                }
                break;
        }
        invalidate();
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    /**
     * Clears the drawn path now (delayMs <= 0) or after delayMs, until then it stays on screen.
     */
    public void clearDrawlineState(long delayMs) {
        // Drops any earlier pending clear, so only the latest request's timing applies.
        removeCallbacks(clearRunnable);
        if (delayMs <= 0) {
            clear();
        } else {
            postDelayed(clearRunnable, delayMs);
        }
    }

    private void clear() {
        // Also cancels a pending delayed clear, whose work this call has already done.
        removeCallbacks(clearRunnable);
        path.clear();
        error = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float side = side();
        // Drawn path and visited rings are darkred after a failed check and ttorange otherwise;
        // unvisited rings are gray.
        int color = getResources().getColor(error ? R.color.darkred : R.color.ttorange);
        int normal = getResources().getColor(R.color.gray);
        // Widths scale with the cell: a side of 200 gives a 5px ring and a 10px line.
        ringPaint.setStrokeWidth(side / 40);
        linePaint.setStrokeWidth(side / 20);
        linePaint.setColor(color);
        // setColor also replaces the alpha, so the alpha must be set after it; 0xa0 leaves the
        // line partly see-through.
        linePaint.setAlpha(0xa0);
        dotPaint.setColor(color);

        // Lines are drawn before the circles, so the rings and dots cover the line ends.
        for (int i = 1; i < path.size(); i++) {
            canvas.drawLine(centerX(path.get(i - 1)), centerY(path.get(i - 1)),
                    centerX(path.get(i)), centerY(path.get(i)), linePaint);
        }
        // The segment from the last cell to the finger exists only while the finger is down.
        if (touching && !path.isEmpty()) {
            int last = path.get(path.size() - 1);
            canvas.drawLine(centerX(last), centerY(last), fingerX, fingerY, linePaint);
        }
        for (int i = 0; i < 9; i++) {
            boolean on = path.contains(i);
            ringPaint.setColor(on ? color : normal);
            canvas.drawCircle(centerX(i), centerY(i), side * 0.3f, ringPaint);
            if (on) {
                canvas.drawCircle(centerX(i), centerY(i), side * 0.1f, dotPaint);
            }
        }
    }
}
