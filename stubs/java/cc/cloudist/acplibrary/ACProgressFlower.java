// Stand-in for the ACProgress library's flower dialog: a modal box with a ring of petals whose
// lit petal goes round (clockwise for ACProgressConstant.DIRECT_CLOCKWISE), and an optional text,
// built in code.
package cc.cloudist.acplibrary;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ACProgressFlower extends Dialog {
    private static final int PETALS = 12;
    private static final long STEP_MS = 80;

    private ACProgressFlower(Builder b) {
        super(b.context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        float dp = b.context.getResources().getDisplayMetrics().density;
        int pad = (int) (16 * dp);

        LinearLayout box = new LinearLayout(b.context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xcc000000);
        bg.setCornerRadius(8 * dp);
        box.setBackground(bg);

        int size = (int) (48 * dp);
        box.addView(new FlowerView(b.context, b.themeColor, b.fadeColor, b.direction == ACProgressConstant.DIRECT_CLOCKWISE),
                new LinearLayout.LayoutParams(size, size));
        if (b.text != null) {
            TextView text = new TextView(b.context);
            text.setText(b.text);
            text.setTextColor(b.themeColor);
            text.setPadding(0, pad / 2, 0, 0);
            box.addView(text);
        }
        setContentView(box);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Draws PETALS petals round the centre in the fade colour, the current one in the theme
     * colour, and moves the current one a step while it is shown.
     */
    private static class FlowerView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int themeColor;
        private final int fadeColor;
        private final boolean clockwise;
        private int lit;
        private final Runnable step = new Runnable() {
            @Override
            public void run() {
                lit = (lit + (clockwise ? 1 : PETALS - 1)) % PETALS;
                invalidate();
                postDelayed(this, STEP_MS);
            }
        };

        FlowerView(Context context, int themeColor, int fadeColor, boolean clockwise) {
            super(context);
            this.themeColor = themeColor;
            this.fadeColor = fadeColor;
            this.clockwise = clockwise;
            paint.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            postDelayed(step, STEP_MS);
        }

        @Override
        protected void onDetachedFromWindow() {
            removeCallbacks(step);
            super.onDetachedFromWindow();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            float r = Math.min(cx, cy);
            paint.setStrokeWidth(r / 5);
            for (int i = 0; i < PETALS; i++) {
                paint.setColor(i == lit ? themeColor : fadeColor);
                canvas.save();
                canvas.rotate(360f * i / PETALS, cx, cy);
                canvas.drawLine(cx, cy - r * 0.45f, cx, cy - r * 0.9f, paint);
                canvas.restore();
            }
        }
    }

    public static class Builder {
        private final Context context;
        private int direction = ACProgressConstant.DIRECT_CLOCKWISE;
        private int themeColor = Color.WHITE;
        private int fadeColor = Color.DKGRAY;
        private String text;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder direction(int direction) {
            this.direction = direction;
            return this;
        }

        public Builder themeColor(int color) {
            themeColor = color;
            return this;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder fadeColor(int color) {
            fadeColor = color;
            return this;
        }

        public ACProgressFlower build() {
            return new ACProgressFlower(this);
        }
    }
}
