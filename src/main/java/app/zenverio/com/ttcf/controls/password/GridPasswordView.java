/*
 * Keeps the PIN in one StringBuilder capped at six digits. Hardware keys reach it through
 * onKeyDown and the soft keyboard through the connection made in onCreateInputConnection; both
 * routes end in append or deleteLast, which redraw and notify the listener. setPassword replaces
 * the digits without notifying, for owners that collect input elsewhere and switch focus off.
 * onDraw derives the boxes and dots from the current size and length.
 */
package app.zenverio.com.ttcf.controls.password;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import app.zenverio.com.ttcf.R;

/**
 * Six boxes for a numeric PIN, each entered digit shown as a dot. When focusable (the default) it
 * takes digits itself: a tap opens the numeric soft keyboard, and digit and DEL key events are
 * handled too.
 */
public class GridPasswordView extends View {
    private static final int MAX_LENGTH = 6;

    public interface OnPasswordChangedListener {
        /** After every digit typed or removed. */
        void onChanged(String psw);

        /** When the sixth digit has been typed. */
        void onMaxLength(String psw);
    }

    /**
     * Holds only digits, at most MAX_LENGTH; every method that changes it also calls invalidate.
     */
    private StringBuilder password = new StringBuilder();
    private OnPasswordChangedListener listener;
    private Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GridPasswordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Focusable in touch mode, so a tap can take focus and the soft keyboard can attach to
        // this view.
        setFocusable(true);
        setFocusableInTouchMode(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(Math.max(1f, getResources().getDisplayMetrics().density));
        linePaint.setColor(getResources().getColor(R.color.gray));
        dotPaint.setColor(getResources().getColor(R.color.ttblack));
    }

    public void setOnPasswordChangedListener(OnPasswordChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the given digits (at most six) without telling the listener.
     */
    public void setPassword(String psw) {
        password.setLength(0);
        // Non-digits are skipped and copying stops at six digits: "12a3456789" keeps "123456".
        for (int i = 0; psw != null && i < psw.length() && password.length() < MAX_LENGTH; i++) {
            if (Character.isDigit(psw.charAt(i))) {
                password.append(psw.charAt(i));
            }
        }
        invalidate();
    }

    public void clearPassword() {
        // Unlike setPassword this notifies, with an empty string even when nothing had been typed.
        password.setLength(0);
        invalidate();
        if (listener != null) {
            listener.onChanged("");
        }
    }

    private void append(char digit) {
        // At six digits further input is dropped, so onMaxLength is not sent again until a digit
        // is deleted.
        if (password.length() >= MAX_LENGTH) {
            return;
        }
        password.append(digit);
        invalidate();
        String psw = password.toString();
        if (listener != null) {
            listener.onChanged(psw);
            // Fires right after onChanged with the same six-digit string.
            if (psw.length() == MAX_LENGTH) {
                listener.onMaxLength(psw);
            }
        }
    }

    private void deleteLast() {
        if (password.length() == 0) {
            return;
        }
        password.deleteCharAt(password.length() - 1);
        invalidate();
        if (listener != null) {
            listener.onChanged(password.toString());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            // The KEYCODE_0 to KEYCODE_9 values are consecutive, so the offset maps KEYCODE_7 to
            // '7'.
            append((char) ('0' + keyCode - KeyEvent.KEYCODE_0));
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            deleteLast();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Acts on ACTION_UP, once the tap ends; when not focusable the touch goes to the default
        // View handling.
        if (isFocusable() && event.getAction() == MotionEvent.ACTION_UP) {
            requestFocus();
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
        }
        // Returning true while focusable keeps the whole touch sequence coming here.
        return isFocusable() || super.onTouchEvent(event);
    }

    @Override
    public boolean onCheckIsTextEditor() {
        // Reporting a text editor lets the input method connect, but only while the view is
        // focusable.
        return isFocusable();
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Asks for a numeric password keyboard; NO_EXTRACT_UI stops a landscape keyboard from
        // replacing the view with a full-screen editor.
        outAttrs.inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD;
        outAttrs.imeOptions = EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI;
        // false makes this a non-editor connection that keeps no text of its own; typed text
        // reaches the view through the two overrides below.
        return new BaseInputConnection(this, false) {
            @Override
            public boolean commitText(CharSequence text, int newCursorPosition) {
                // Multi-character commits are filtered to digits, and each one goes through
                // append, so the six-digit cap and listener calls still apply.
                for (int i = 0; i < text.length(); i++) {
                    if (Character.isDigit(text.charAt(i))) {
                        append(text.charAt(i));
                    }
                }
                return true;
            }

            @Override
            public boolean deleteSurroundingText(int beforeLength, int afterLength) {
                // Each character asked to be removed before the cursor drops one digit;
                // afterLength is ignored, since digits are only ever added at the end.
                for (int i = 0; i < beforeLength; i++) {
                    deleteLast();
                }
                return true;
            }
        };
    }

    /**
     * Six square boxes across the width unless the layout fixes the height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // A 600px wide view with a non-exact height gets 600 / 6 = 100px, giving six square boxes.
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
                ? MeasureSpec.getSize(heightMeasureSpec) : width / MAX_LENGTH;
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Insetting by half the stroke keeps the outer border fully inside the view.
        float half = linePaint.getStrokeWidth() / 2;
        float w = getWidth() - 2 * half;
        float h = getHeight() - 2 * half;
        // Divider lines at multiples of cell split the inner width into six equal boxes.
        float cell = w / MAX_LENGTH;
        canvas.drawRect(half, half, half + w, half + h, linePaint);
        for (int i = 1; i < MAX_LENGTH; i++) {
            canvas.drawLine(half + i * cell, half, half + i * cell, half + h, linePaint);
        }
        // Dot radius is an eighth of the box's smaller side, so 100 x 100 boxes get 12.5px dots,
        // one per typed digit, centred in its box.
        float radius = Math.min(cell, h) / 8;
        for (int i = 0; i < password.length(); i++) {
            canvas.drawCircle(half + (i + 0.5f) * cell, half + h / 2, radius, dotPaint);
        }
    }
}
