package app.zenverio.com.ttcf.controls.waterwave_progress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import app.zenverio.com.ttcf.R;

/**
 * Round gauge filled with water up to the progress, its surface a moving wave. The product name,
 * yield, extra yield (only when above 0) and term are read from the public fields at every draw,
 * so they may be set after setProgress.
 */
public class WaterWaveProgress extends View {
    public String productName = "";
    public String productSyl = "";
    public String days = "";
    /** Extra yield as a fraction: 0.01 shows "+1.0%". */
    public float extraSyl = 0;

    private int progress = 0;
    private boolean animating = false;
    private float phase = 0f;

    private Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path wavePath = new Path();
    private Path clipPath = new Path();

    public WaterWaveProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        int orange = getResources().getColor(R.color.ttorange);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(WidgetUtil.Dp2Px(context, 2f));
        ringPaint.setColor(orange);
        wavePaint.setStyle(Paint.Style.FILL);
        wavePaint.setColor(orange);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Starts the wave moving; it keeps moving while the view is shown.
     */
    public void animateWave() {
        animating = true;
        invalidate();
    }

    /**
     * @param progress filled part in percent, 0..100
     */
    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        if (size <= 0) {
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float stroke = ringPaint.getStrokeWidth();
        float r = size / 2f - stroke;
        canvas.drawCircle(cx, cy, r + stroke / 2, ringPaint);

        // Two waves, a pale one half a period behind a stronger one, clipped to the circle.
        canvas.save();
        clipPath.reset();
        clipPath.addCircle(cx, cy, r - stroke, Path.Direction.CW);
        canvas.clipPath(clipPath);
        float level = cy + r - 2 * r * progress / 100f;
        float amplitude = progress == 0 || progress == 100 ? 0 : r / 12;
        drawWave(canvas, cx - r, 2 * r, level, amplitude, phase + (float) Math.PI, 0x40);
        drawWave(canvas, cx - r, 2 * r, level, amplitude, phase, 0x90);
        canvas.restore();

        int dark = getResources().getColor(R.color.ttblack);
        textPaint.setColor(dark);
        textPaint.setTextSize(size / 12);
        canvas.drawText(productName == null ? "" : productName, cx, cy - r / 3, textPaint);
        textPaint.setColor(getResources().getColor(R.color.darkred));
        textPaint.setTextSize(size / 6);
        String syl = productSyl == null ? "" : productSyl;
        canvas.drawText(syl, cx, cy + size / 18, textPaint);
        if (extraSyl > 0) {
            float sylWidth = textPaint.measureText(syl);
            textPaint.setTextSize(size / 14);
            textPaint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(String.format("+%.1f%%", extraSyl * 100), cx + sylWidth / 2, cy - size / 18, textPaint);
            textPaint.setTextAlign(Paint.Align.CENTER);
        }
        if (!TextUtils.isEmpty(days)) {
            textPaint.setColor(dark);
            textPaint.setTextSize(size / 14);
            canvas.drawText(days, cx, cy + r / 2, textPaint);
        }

        if (animating) {
            phase += 0.15f;
            postInvalidateDelayed(40);
        }
    }

    private void drawWave(Canvas canvas, float left, float width, float level, float amplitude,
                          float offset, int alpha) {
        wavePath.reset();
        wavePath.moveTo(left, getHeight());
        for (float x = 0; x <= width; x += 4) {
            float y = level + amplitude * (float) Math.sin(2 * Math.PI * x / width + offset);
            wavePath.lineTo(left + x, y);
        }
        wavePath.lineTo(left + width, getHeight());
        wavePath.close();
        wavePaint.setAlpha(alpha);
        canvas.drawPath(wavePath, wavePaint);
    }
}
