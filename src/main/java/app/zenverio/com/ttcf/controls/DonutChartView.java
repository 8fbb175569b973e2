/*
 * Draws a ring chart in which each value gets a segment sized by its share of the total, starting
 * at the top and going clockwise. The total, formatted by cent2Separa, is shown in the centre
 * under a label. setValues and setColors must both be called before drawing, with at least one
 * colour per value. A gradient shader can be set at any time; if the size is not known yet, it is
 * built on the first draw.
 */
package app.zenverio.com.ttcf.controls;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import app.zenverio.com.ttcf.R;
import app.zenverio.com.ttcf.controls.waterwave_progress.WidgetUtil;
import app.zenverio.com.ttcf.model.TTStringTools;

/**
 * 甜圈图
 */
public class DonutChartView extends View {

	Paint paint = new Paint();
	Paint shadowPaint;

	long[] values;
	long total = 0;
	private float radius;

	/**
	 * Copies the values and sums them, so later changes to the caller's array do not affect the
	 * chart.
	 */
	public void setValues(long... args) {
		total = 0;
		values = new long[args.length];
		for (int i = 0; i < args.length; i++) {
			total += args[i];
			values[i] = args[i];
		}
	}

	int[] colors;

	/**
	 * Colours are taken in the same order as values, so colors[i] fills segment i.
	 */
	public void setColors(int... args) {
		colors = new int[args.length];
		for (int i = 0; i < args.length; i++) {
			colors[i] = args[i];
		}
	}

	public DonutChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setDither(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setAntiAlias(true);
		paint.setStrokeWidth(radius / 14);

		shadowPaint = new Paint();
		shadowPaint.setColor(0xf0000000);
		shadowPaint.setStyle(Paint.Style.STROKE);
		shadowPaint.setAntiAlias(true);
		shadowPaint.setStrokeWidth(6);
		shadowPaint.setMaskFilter(new BlurMaskFilter(4, BlurMaskFilter.Blur.SOLID));

		myPath = new Path();
		shadowPath = new Path();
		outterCircle = new RectF();
		innerCircle = new RectF();
		shadowRectF = new RectF();
	}

	//画甜圈
	Path myPath, shadowPath;
	RectF outterCircle, innerCircle,shadowRectF;

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// radius is only known here. setGradient reads it, so a gradient set before the first draw
		// is built here.
		radius = Math.min(getWidth(), getHeight()) / 2f;
		// After a successful call gradient becomes null, so the shader is built once, using the
		// radius from that draw.
		if (gradient != null && radius > 5) setGradient(gradient[0], gradient[1]);

		float adjust = radius*0.03f;
		shadowRectF.set(adjust, adjust, radius * 2-adjust,
				radius * 2-adjust);

		 adjust = radius*0.045f;
		// The outer edge of the ring is inset 4.5% of the radius, and the inner edge 25%. For a
		// 200px view (radius 100), the ring runs between radii 95.5 and 75.
		outterCircle.set(adjust, adjust, radius * 2-adjust,
				radius * 2-adjust);

		 adjust = radius*0.25f;
		innerCircle.set(adjust, adjust, radius * 2-adjust,
				radius * 2-adjust);

		float anglePos=0;
		// With a zero total the segments would have no size, so each value gets an equal slice
		// instead, for example three values give 120 degrees each.
		if(total==0){
			for(int i=0;i<values.length;i++){
				float angle= 360f/values.length;
				paint.setColor(colors[i]);
				drawDonut(canvas, paint, anglePos - 90, angle);
				anglePos+=angle;
			}
		}
		else {
			for(int i=0;i<values.length;i++){
				// For example, values 300 and 100 (total 400) give 270 and 90 degrees.
				float angle=values[i]*360f/total;
				// Path.arcTo takes its sweep modulo 360, so a segment holding the whole total
				// would collapse. Capping it just below 360 keeps the ring visible.
				if(angle>359.9){
					angle=359.9f;
				}
				paint.setColor(colors[i]);
				drawDonut(canvas, paint, anglePos - 90, angle);
				anglePos+=angle;
			}
		}
		// The same paint is reused for the text, so colour, size and alignment are set again on
		// every draw before the segments are painted.
		paint.setColor(Color.GRAY);
		int fontsize = WidgetUtil.Dp2Px(getContext(), 12f);
		paint.setTextSize(fontsize);
		paint.setTextAlign(Paint.Align.CENTER);
		float middle=(outterCircle.top+outterCircle.bottom)/2;
		canvas.drawText("总资产(元)", outterCircle.centerX(),middle-3, paint);

		paint.setColor(getResources().getColor(R.color.ttblack));
		paint.setTextSize(WidgetUtil.Dp2Px(getContext(), 14f));
		// The total is passed as a long to cent2Separa, and the '元' character is removed from its
		// result.
		canvas.drawText(TTStringTools.cent2Separa(total).replace("元",""), outterCircle.centerX(),fontsize+middle+3, paint);


	}

	/** The colours of a gradient set before the radius is known, kept for the first draw. */
	int[] gradient;

	/**
	 * A radius of 5px or less means the view has not been drawn yet, so the colours are kept for
	 * onDraw. Otherwise a radial gradient runs from 60% to 95% of (radius - 5) around the centre.
	 */
	public void setGradient(int sColor, int eColor) {
		gradient = radius > 5 ? null : new int[]{sColor, eColor};
		if (gradient == null) paint.setShader(new RadialGradient(radius, radius, radius - 5, new int[]{sColor, eColor},
				new float[]{0.6f, 0.95f}, Shader.TileMode.CLAMP));
	}

	/**
	 * Builds one annular sector: the outer arc goes forward, and the inner arc comes back the
	 * opposite way. arcTo with false joins them with straight lines, and close seals the shape.
	 * The shared path is reset first so that segments do not pile up.
	 */
	public void drawDonut(Canvas canvas, Paint paint, float startAngle,
						  float weepAngle) {
		myPath.reset();
		myPath.arcTo(outterCircle, startAngle, weepAngle, false);
		myPath.arcTo(innerCircle, startAngle + weepAngle, -weepAngle, false);
		myPath.close();
		canvas.drawPath(myPath, paint);


	}
}
