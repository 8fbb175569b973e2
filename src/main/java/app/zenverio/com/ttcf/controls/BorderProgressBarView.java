/*
 * Draws a thick bar whose orange part grows with the elapsed share of a term. The share is (cycle
 * - reDays) / cycle over the view width minus a 10dp margin on each side. A white label centred on
 * the bar gives the days left, or a separate text when reDays is 0.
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
public class BorderProgressBarView extends View {

	Paint paint = new Paint();
	Paint paintText;

	public BorderProgressBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setDither(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setAntiAlias(true);

		paintText = new Paint();
		paintText.setDither(true);
		paintText.setStyle(Paint.Style.STROKE);
		paintText.setAntiAlias(true);
		paintText.setStrokeWidth(1);
		paintText.setStyle(Paint.Style.FILL);
		paintText.setColor(getResources().getColor(R.color.white));
		paintText.setTextSize(WidgetUtil.Dp2Px(getContext(), 12f));
		paintText.setTextAlign(Paint.Align.CENTER);
	}

	/**
	 * Callers set cycle, the term length in days, and reDays, the days remaining. cycle must be
	 * positive; with the default of 1 and reDays 0 the bar is full.
	 */
	public int cycle = 1;
	public int reDays;//剩余天数
	int margin = WidgetUtil.Dp2Px(getContext(),10);//margin左右各10

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float width = getWidth()-margin*2;
		float height = getHeight();
		float barWidth = width;
		// For example, with a bar 300px wide, cycle 30 and reDays 10, the orange part is 200px
		// long.
		float position = barWidth*1.0f*(cycle-reDays)/cycle;

		float barHeight = height;

		// The stroke is as thick as the view, and round caps make the ends rounded.
		paint.setStrokeWidth(barHeight);
		paint.setColor(getResources().getColor(R.color.lightgray));
		Path p1 = new Path();
		p1.moveTo(margin, height / 2);
		p1.lineTo(margin + barWidth, height / 2);
		canvas.drawPath(p1, paint);
		p1.close();

		paint.setColor(getResources().getColor(R.color.ttorange));
		Path p3 = new Path();
		p3.moveTo(margin, height / 2);
		p3.lineTo(margin + position, height / 2);
		canvas.drawPath(p3, paint);
		p3.close();

		RectF targetRect = new RectF(0, 0, width, height);
		//画上剩余天数的文字
		Paint.FontMetricsInt fontMetrics = paintText.getFontMetricsInt();
		// Places the baseline so that the text's top-to-bottom box is centred in the view height.
		// Only the rect's top and bottom are used.
		float baseline = targetRect.top + (targetRect.bottom - targetRect.top - fontMetrics.bottom + fontMetrics.top) / 2 - fontMetrics.top;
		String text = String.format("剩余%d天还款",reDays);
		if(reDays==0){
			text =" 赎回中";
		}
		canvas.drawText(text, getWidth() / 2, baseline, paintText);
		canvas.save();
	}
}
