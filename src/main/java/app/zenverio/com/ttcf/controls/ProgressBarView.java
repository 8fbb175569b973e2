/*
 * Draws a horizontal progress bar with a round knob at the current position. A percentage is
 * right-aligned in the 60dp space to the right of the bar. progress is a fraction set directly by
 * callers, and the view is repainted only when it is next drawn.
 */
package app.zenverio.com.ttcf.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import app.zenverio.com.ttcf.R;
import app.zenverio.com.ttcf.controls.waterwave_progress.WidgetUtil;

/**
 * 投资详情进度条
 */
public class ProgressBarView extends View {

	Paint paint = new Paint();

	public ProgressBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setDither(true);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setAntiAlias(true);
	}

	public float progress = 0f;
	int margin = WidgetUtil.Dp2Px(getContext(),10);//margin左右各10
	int textWidth = WidgetUtil.Dp2Px(getContext(),60);

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float width = getWidth();
		float height = getHeight();
		// For example, width 400px, textWidth 120px and margins of 20px leave a 240px bar.
		// progress 0.25 then puts the knob at x = 80.
		float barWidth = width-textWidth-margin*2;
		float position = barWidth*progress;

		// The track is one sixth of the view height thick, and the knob's radius equals that
		// thickness.
		float barHeight = height / 6;

		paint.setStrokeWidth(barHeight);
		paint.setColor(getResources().getColor(R.color.lightgray));
		Path p1 = new Path();
		p1.moveTo(margin, height / 2);
		p1.lineTo(margin + barWidth, height / 2);
		p1.close();
		canvas.drawPath(p1, paint);

		paint.setColor(getResources().getColor(R.color.ttorange));
		Path p2 = new Path();
		p2.moveTo(margin, height / 2);
		p2.lineTo(margin + position, height / 2);
		p2.close();
		canvas.drawPath(p2, paint);

		canvas.drawCircle(margin + position, height / 2, barHeight, paint);


		// The same paint draws the text afterwards. It keeps FILL_AND_STROKE, so the stroke width
		// is lowered to 1 to keep the glyphs thin.
		paint.setStrokeWidth(1);
		RectF targetRect = new RectF(0, 0, width, height);
		//画上百分比的文字
		paint.setTextSize(WidgetUtil.Dp2Px(getContext(),14f));
		Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
		// Centres the font box vertically. For example, height 60 with top -15 and bottom 4 gives
		// a baseline of 35.5.
		float baseline = targetRect.top + (targetRect.bottom - targetRect.top - fontMetrics.bottom + fontMetrics.top) / 2 - fontMetrics.top;
		paint.setTextAlign(Paint.Align.RIGHT);
		String text = String.format("%.1f%%", 100 * progress);
		canvas.drawText(text, targetRect.right-margin, baseline, paint);
	}
}
