/*
 * Draws a ring progress indicator: a grey full circle with, in the default mode, an orange arc
 * from the top covering the progress share. The centre shows a percentage or one of three fixed
 * labels, chosen by textType. Progress at or above 1 switches to a sold-out state with no arc.
 */
package app.zenverio.com.ttcf.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import app.zenverio.com.ttcf.R;
import app.zenverio.com.ttcf.controls.waterwave_progress.WidgetUtil;

/**
 * 环形进度条
 */
public class DonutProgressView extends View {

	/**
	 * A fraction of the full ring, where 1 means complete. setProgress redraws right away, while
	 * textType and saleStart take effect on the next draw.
	 */
	private float progress = 0.12f;

	public void setProgress(float progress) {
		this.progress = progress;
		invalidate();
	}

	public int textType = 0;//0-默认,1-立即投资,2-此时间无法投资,3-充值
	public String saleStart = "";

	Paint paint = new Paint();
	Paint paintText;

	public DonutProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setDither(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.SQUARE);
		paint.setAntiAlias(true);

		paintText = new Paint();
		paintText.setDither(true);
		paintText.setStyle(Paint.Style.FILL);
		paintText.setAntiAlias(true);
		paintText.setTextAlign(Paint.Align.CENTER);
		int fontsize = WidgetUtil.Dp2Px(getContext(), 12f);
		paintText.setTextSize(fontsize);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float h = getHeight();
		float w = getWidth();

		float stockW = WidgetUtil.Dp2Px(getContext(), 2f);
		paint.setStrokeWidth(stockW);

		paint.setColor(getResources().getColor(R.color.llgray));

		RectF rect = new RectF();
		// The square is inset by the stroke width so that the stroke is not clipped at the view
		// edges.
		rect.set(stockW, stockW, w-stockW, h-stockW);
		canvas.drawArc(rect, 0, 360, false, paint);
		String text = String.format("%.1f%%", 100 * progress);
		// Once progress reaches 1, the orange arc is skipped and the text turns grey. Only
		// textType 0 shows that sold-out text; the other modes draw their own labels.
		if(progress>=1f){
			paintText.setColor(getResources().getColor(R.color.gray));
			text="售罄";
		}
		else if(textType==0){
			paint.setColor(getResources().getColor(R.color.ttorange));
			// Starts at -90 (12 o'clock) and sweeps clockwise, for example progress 0.25 gives 90
			// degrees.
			canvas.drawArc(rect, -90, getProgressAngle(), false, paint);
			paintText.setColor(getResources().getColor(R.color.ttorange));
		}

		if(TextUtils.isEmpty(text)){
			return;
		}
		if(textType==0){
			float bottomTextBaseline = paintText.descent() + paintText.ascent();
			// Centres the text using the width as the height, which fits a square view. For
			// example, with ascent -11, descent 3 and width 100, the baseline is 54 and the text's
			// middle is at 50.
			canvas.drawText(text, rect.centerX(), (getWidth() - bottomTextBaseline) / 2, paintText);
		}
		else if(textType==1){
			paintText.setColor(getResources().getColor(R.color.ttorange));
			float bottomTextBaseline = paintText.descent() + paintText.ascent();
			// The two lines sit half a text size above and below that centre.
			canvas.drawText("立即", rect.centerX(), (getWidth() - bottomTextBaseline-paintText.getTextSize()) / 2, paintText);
			canvas.drawText("投资", rect.centerX(), (getWidth() - bottomTextBaseline+paintText.getTextSize()) / 2, paintText);
		}
		else if(textType==2){
			paintText.setColor(getResources().getColor(R.color.ttorange));
			// Drawn at 10dp, then set back to the 12dp of the other labels.
			int fontsize = WidgetUtil.Dp2Px(getContext(), 10f);
			// Shrinking the text lets the sale start time in saleStart fit inside the ring.
			paintText.setTextSize(fontsize);
			float bottomTextBaseline = paintText.descent() + paintText.ascent();
			canvas.drawText("开售", rect.centerX(), (getWidth() - bottomTextBaseline-paintText.getTextSize()) / 2, paintText);
			canvas.drawText(saleStart, rect.centerX(), (getWidth() - bottomTextBaseline+paintText.getTextSize()) / 2, paintText);
			paintText.setTextSize(WidgetUtil.Dp2Px(getContext(), 12f));
		}
		else if(textType==3){//充值
			paintText.setColor(getResources().getColor(R.color.ttorange));
			float bottomTextBaseline = paintText.descent() + paintText.ascent();
			canvas.drawText("充值", rect.centerX(), (getWidth() - bottomTextBaseline) / 2, paintText);
		}

	}

	private float getProgressAngle() {
		return  360*progress;
	}
}
