/*
 * Draws a line chart of Line objects: a shaded area under one chosen line, a grid, date labels
 * along the bottom, value labels, the line segments, and, for lines that show points, dots plus a
 * value bubble at the last point. addLine fixes the Y range through setRangeY, which also builds
 * the text labels in yList, and onDraw maps every point into the area left after the paddings. The
 * whole chart is rendered into the fullImage bitmap. Setters set shouldUpdate so the next draw
 * rebuilds it; otherwise the cached bitmap is reused.
 */
package app.zenverio.com.ttcf.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Cap;
import android.graphics.Paint.FontMetrics;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.Rect;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.View;

import app.zenverio.com.ttcf.R;

import com.Line;
import com.LinePoint;
import com.jjoe64.graphview.ImageUtil;
import com.jjoe64.graphview.Utility;

import java.util.ArrayList;

public class RatingGraph extends View {

	private ArrayList<Line> lines = new ArrayList<Line>();
	/**
	 * Stroke width of line segments in px; initData replaces the default with 4dp.
	 */
	private int lineStroke = 6;
	private int circleStroke = 3;
	/**
	 * Extra radius added to circleStroke for the dot at a line's last point.
	 */
	private int circleRadio =3;

	private ArrayList<String> yList = new ArrayList<String>();

	private OnPointClickedListener listener;
	
	/**
	 * Paddings around the plot area in px. initData recomputes them, sizing left and right from
	 * label text.
	 */
	private float bottomPadding = dip2px(20);
	private float topPadding = dip2px(10);
	private float leftPadding = dip2px(50);
	private float rightPadding = dip2px(10);

	Paint paint = new Paint();

	private float minY= 0;
	private float minX = 0;

	private float maxY = 0;
	private float maxX = 0;
	
	/**
	 * True once a Y range is fixed; getMaxY and getMinY then return maxY and minY without scanning
	 * the points.
	 */
	private boolean isMaxYUserSet= false;
	
	/**
	 * Index in lines of the line whose area is shaded; -1 shades none.
	 */
	private int lineToFill = -1;

	private int indexSelected = -1;
	
	/**
	 * Cached rendering of the whole chart, reused by onDraw until shouldUpdate is set or the view
	 * size changes.
	 */
	private Bitmap fullImage;
	
	private boolean shouldUpdate = false;
	
	public RatingGraph(Context context) {
		super(context);

		initData();
	}

	private void initData() {
		bottomPadding = dip2px(20);
		topPadding = dip2px(10);
		rightPadding = dip2px(10);
		lineStroke = (int) dip2px(4);
		circleStroke = (int) dip2px(2);
		circleRadio = (int) dip2px(3);
		paint.reset();
		paint.setTextAlign(Align.RIGHT);
		// Label text is half the bottom padding tall. leftPadding and rightPadding are measured at
		// that size on sample strings, so a Y value label and half a date label fit beside the
		// plot.
		paint.setTextSize(bottomPadding/2);
		leftPadding = getTextWidth(paint, "0.0000")+dip2px(2);
		rightPadding = getTextWidth(paint, "00-00")/2;
		
	}

	public RatingGraph(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initData();
	}

	public void setMinY(float minY) {
	}
	
	public void removeAllLines(){
		lines.clear();
		shouldUpdate = true;
		postInvalidate();
	}
	/**
	 * Replaces all existing lines. The line needs at least one point. The Y range is widened by a
	 * third of its span on each side. For example, 1.0..1.6 becomes 0.8..1.8. A flat line at 2
	 * uses a span of 0.4, giving about 1.867..2.133, and a flat line at 0 a span of 1.
	 */
	public void addLine(Line line) {
		lines.clear();
		lines.add(line);
		
		// Clearing the flag makes the two calls below scan the new points instead of returning the
		// old range; setRangeY sets it again.
		isMaxYUserSet=false;
		getMaxY();
		getMinY();
		float del = maxY - minY;
		if(del==0){
			del = maxY != 0 ? maxY/5f : 1f;
		}
		setRangeY(minY-del/3f, maxY+del/3f);
		
		shouldUpdate = true;
		postInvalidate();
	}

	public ArrayList<Line> getLines() {
		return lines;
	}

	public void setLineToFill(int indexOfLine) {

		this.lineToFill = indexOfLine;

		shouldUpdate = true;
		postInvalidate();
	}

	public int getLineToFill() {
		return lineToFill;
	}

	public void setLines(ArrayList<Line> lines) {

		// Only the list is replaced; the Y range and yList stay as addLine or setRangeY last set
		// them.
		this.lines = lines;

		shouldUpdate = true;
		postInvalidate();
	}

	public Line getLine(int index) {
		return lines.get(index);
	}

	public ArrayList<String> getyList() {
		return yList;
	}

	public void setyList(ArrayList<String> yList) {
		this.yList = yList;
	}

	public int getSize() {
		return lines.size();
	}
	
	/**
	 * Fixes the Y range and rebuilds yList top to bottom with YCount labels, at min plus i fifths
	 * of the span for i from 5 down to 1, so min itself gets no label. For 0.8..1.8 the values are
	 * 1.8, 1.6, 1.4, 1.2 and 1.0 before formatting. It does not set shouldUpdate.
	 */
	public void setRangeY(float min, float max){
		minY = min;
		maxY = max;
		
		yList.clear();
		for (int i = YCount; i > 0; i--){
			yList.add(Utility.formatString4(""+(minY + i*(maxY-minY)/YCount)));
		}
		
		isMaxYUserSet=true;
	}

	/**
	 * Scans every point of every line for the largest Y and stores it in maxY, unless a range is
	 * already fixed. The first point of the first line seeds the scan, so lines.get(0) must have a
	 * point.
	 */
	public float getMaxY() {
		
		if(isMaxYUserSet)
			return maxY;
		
		// get the maximum now for all lines:

		maxY = lines.get(0).getPoint(0).getY();

		for (Line l : lines) {
			for (LinePoint p : l.getPoints()) 
			if (p.getY() > maxY)
				maxY = p.getY();
		}

		return maxY;
	}

	public float getMinY() {
		
		if(isMaxYUserSet)
			return minY;
			
		// get the minimum now for all lines:

		float min = lines.get(0).getPoint(0).getY();

		for (Line l : lines) {
			for (LinePoint p : l.getPoints())
			if (p.getY() < min)
				min = p.getY();
		}
		
		minY = min;

		return minY;
	}

	/**
	 * Largest X over all points, seeded from the first point of the first line; onDraw maps X
	 * values between getMinX and this.
	 */
	public float getMaxX() {

		// get the maximum now for all lines:

		float max = lines.get(0).getPoint(0).getX();

		for (Line l : lines) {
			for (LinePoint p : l.getPoints())
			if (p.getX() > max)
				max = p.getX();
		}

		maxX = max;

		return maxX;
	}

	public float getMinX() {

		// get the minimum now for all lines:

		float min = lines.get(0).getPoint(0).getX();

		for (Line l : lines) {
			for (LinePoint p : l.getPoints())
			if (p.getX() < min)
				min = p.getX();
		}

		maxX = min;

		return maxX;
	}

	@SuppressLint("DrawAllocation")
	@Override
	public void onDraw(Canvas ca) {

		// With no lines the view draws only its default content and no bitmap is built.
		if (lines == null || lines.size() == 0) {

			super.onDraw(ca);
	
			return;

		} 
			
		// Rebuilt only on the first draw, after a change or a new size. Later draws just blit the
		// cached bitmap.
		if (fullImage == null || shouldUpdate || fullImage.getWidth() != getWidth()
				|| fullImage.getHeight() != getHeight()) {
			
			fullImage = Bitmap.createBitmap(getWidth(), getHeight(), Config.ARGB_8888);
			
			Canvas canvas = new Canvas(fullImage);

			paint.reset();

			Path path = new Path();
	
			// The plot area: gHeight spans between top and bottom padding, and gWidth is narrowed
			// by a further 60px beyond the side paddings.
			float gHeight = getHeight() - bottomPadding - topPadding; // height in pixels of graph
			float gWidth = getWidth() - (leftPadding + rightPadding) - 60;

			int lineCount = 0;

			for (Line l : lines) {
				
					 
				int count = 0;
	
				float lastXPixels = 0;
				float lastYPixels = 0;
	
				float maxY = getMaxY();
				float minY = getMinY();
				float maxX = getMaxX();
				float minX = getMinX();
	
				// Shades the chosen line's area one segment at a time. Each pair of neighboring
				// points forms a quadrilateral closed down to the baseline at getHeight() -
				// bottomPadding, drawn in light gray at alpha 30.
				if (lineCount == lineToFill){
					
					paint.setColor(Color.LTGRAY);
					paint.setAlpha(30);
					paint.setStrokeWidth(2f);

					for (LinePoint p : l.getPoints()) {
						
						// for each data point
	
						float yPercent = ((p.getY()-minY) / (maxY-minY));
						
						float xPercent = ((p.getX()-minX) / (maxX-minX));
	
						if (count == 0) {
							
							lastXPixels = leftPadding + (xPercent*gWidth);
							// Value to pixel, worked through: with a view 300px tall,
							// bottomPadding 40 and topPadding 20, gHeight is 240. y = 1.3 in a
							// 0.8..1.8 range is 50%, giving 300 - 40 - 120 = 140px from the top.
							lastYPixels = getHeight() - bottomPadding - (gHeight * yPercent);
							
							path.moveTo(lastXPixels, lastYPixels);
							
							

						} else {
							
							float newXPixels = leftPadding + (xPercent*gWidth);
							float newYPixels = getHeight() - bottomPadding - (gHeight * yPercent);

							path.lineTo(newXPixels, newYPixels);

							Path pa = new Path();
							pa.moveTo(lastXPixels, lastYPixels);
							pa.lineTo(newXPixels, newYPixels);
							pa.lineTo(newXPixels, getHeight() - bottomPadding);
							pa.lineTo(lastXPixels, getHeight() - bottomPadding);
							pa.close();

							canvas.drawPath(pa, paint);

							lastXPixels = newXPixels;
							lastYPixels = newYPixels;
						}
						
						count++;
					}
					
					paint.reset();
					
				}
				
				lineCount++;
				

			}
	
			paint.reset();
			paint.setColor(getResources().getColor(R.color.gray));
			paint.setAlpha(100);
			
			paint.setAntiAlias(true);
			 
			// Vertical grid lines go one per point of the first line, at equal steps of
			// gWidth/(n-1), so they sit under the points only when X values rise in equal steps.
			float oneWidth = gWidth/(lines.get(0).getSize()-1);
			float oneHeight = gHeight/YCount;
			//画x轴线
			for (int i = 0; i < lines.get(0).getSize(); i++) {// NX x axis
				
				canvas.drawLine(leftPadding + i*oneWidth,
						topPadding - 10,
						leftPadding + i*oneWidth,
						getHeight() - bottomPadding, paint);
			}
			//画Y轴线
			for (int i = 0; i < yList.size(); i++) {// YCount y axis
				// Horizontal lines reach 40px past the plot on both sides. With YCount 5 they mark
				// the labelled values from the top, and the bottom edge of the plot gets no line
				// here.
				canvas.drawLine(leftPadding - 40, 
						topPadding + i*oneHeight,
						leftPadding + gWidth + 40,
						topPadding + i*oneHeight, paint);
			}
			
			paint.setAlpha(100);
			paint.setTextAlign(Align.RIGHT);
			paint.setTextSize(bottomPadding/2);
			//画x日期文本
			for (int i = 0; i < lines.get(0).getSize(); i++) {
				Rect targetRect = new Rect((int)(leftPadding + i*oneWidth), 
						(int) (getHeight() - bottomPadding),
						(int)(leftPadding + (i+1)*oneWidth),
						getHeight());
				// Each date is centered on its vertical grid line, because the text is drawn at
				// the rect's left edge with centered alignment. The rect only supplies the
				// baseline within the bottom padding.
				paint.setTextAlign(Align.CENTER);
				canvas.drawText(lines.get(0).getPoint(i).getDateString(), 
								targetRect.left,
								getRectBaseY(paint, targetRect), paint);
			}
			//画Y值文本
			for (int i = 0; i < yList.size(); i++) {
				Rect targetRect = new Rect(0, 
						(int) (topPadding - bottomPadding/2 + i*oneHeight),
						(int)leftPadding,
						(int) (topPadding - bottomPadding/2 + (i+1)*oneHeight));
				// The x used, targetRect.centerX() + leftPadding, comes to 1.5 times leftPadding,
				// so value labels are centered half a leftPadding to the right of the plot's left
				// edge.
				paint.setTextAlign(Align.CENTER);
				canvas.drawText(yList.get(i), 
						targetRect.centerX() + leftPadding,
						getRectBaseY(paint, targetRect), paint);
			}
			
			
			// lineColor ends up holding the last line's color, and the dots and bubbles of every
			// line are painted with it.
			int lineColor = 0;
			paint.setAlpha(255);
			for (Line l : lines) {
				int count = 0;

				float lastXPixels = 0;
				float lastYPixels = 0;
	
				float maxY = getMaxY();
				float minY = getMinY();
				float maxX = getMaxX();
				float minX = getMinX();
	
				paint.setColor(l.getColor());
				paint.setStrokeWidth(lineStroke);
				lineColor = l.getColor();

				Path pathLine = new Path();
				
				for (LinePoint p : l.getPoints()) {
					
					// for each data point
					float yPercent = ((p.getY() - minY) / (maxY - minY));
					float xPercent = ((p.getX() - minX) / (maxX - minX));
	
	
					if (count == 0) {
						
						lastXPixels = leftPadding + (xPercent*gWidth);
						lastYPixels = getHeight() - bottomPadding - (gHeight * yPercent);
						
						pathLine.moveTo(lastXPixels, lastYPixels);

					} else {
						
						float newXPixels = leftPadding + (xPercent*gWidth);
						float newYPixels = getHeight() - bottomPadding - (gHeight * yPercent);
						canvas.drawLine(lastXPixels, lastYPixels, newXPixels,
								newYPixels, paint);
						
						lastXPixels = newXPixels;
						lastYPixels = newYPixels;
					}
					count++;
				}
			}
			
			
			for (Line l : lines) {
				
			    float minY = getMinY();
				float maxX = getMaxX();
				float minX = getMinX();
				
				paint.setColor(lineColor);
				paint.setStrokeWidth(lineStroke);
				paint.setStrokeCap(Cap.ROUND);
				
				if(l.isShowingPoints()){
					
					for (int i = 0; i <l.getPoints().size(); i++) {
						LinePoint p = l.getPoints().get(i);
						float yPercent = ((p.getY()-minY) / (maxY - minY));
						float xPercent = ((p.getX()-minX) / (maxX - minX));
						float xPixels = leftPadding + xPercent*gWidth;
						float yPixels = getHeight() - bottomPadding - (gHeight * yPercent);
						
						paint.setColor(lineColor);
						
						// The last point gets the larger dot, with radius circleStroke +
						// circleRadio.
						if(i == l.getSize()-1){
							canvas.drawCircle(xPixels, yPixels, circleStroke + circleRadio, paint);
						}else{
							canvas.drawCircle(xPixels, yPixels, circleStroke, paint);	
						}
						
						Path path2 = new Path();
						// At density 2, circleStroke is 4px and circleRadio 6px, so tapRadius is
						// 30px. The circle Path and square Region built from it are stored on the
						// LinePoint.
						int tapRadius = (circleStroke + circleRadio)*3;
						path2.addCircle(xPixels, yPixels, tapRadius, Direction.CW);
						p.setPath(path2);
						
						Region region = new Region((int) (xPixels- tapRadius), 
												   (int) (yPixels - tapRadius), 
												   (int) (xPixels + tapRadius), 
												   (int) (yPixels + tapRadius));
						p.setRegion(region);
						
						//画当前值
						if(i == l.getSize()-1){
							
							// The bubble is 60x16dp. Placing it left of the point by its width
							// plus 1dp, then moving it 10dp right, leaves its right edge about 9dp
							// past the point, with its bottom 5dp above it.
							Bitmap bp = ImageUtil.resizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bg_nh), 
									dip2px(60), dip2px(16));
							int x = (int) (xPixels-bp.getWidth()-dip2px(1));
							int y = (int) (yPixels-bp.getHeight()-dip2px(5));
							
							x += (int) dip2px(10);
							
							canvas.drawBitmap(bp, 
									x, y, paint);
							
							paint.setTextSize(dip2px(12));
							paint.setColor(Color.WHITE);
							paint.setTextAlign(Align.CENTER);
							// The text rect drops the bubble's lower 6dp and the baseline is
							// pushed down 2dp, placing the value in the upper body of the bubble.
							Rect targetRect = new Rect(x, 
									y, 
									bp.getWidth()+x, 
									(int) (bp.getHeight()+y - dip2px(6)));
							canvas.drawText(Utility.formatString4(""+p.getY()), 
									targetRect.centerX(), 
									getRectBaseY(paint, targetRect) + dip2px(2), 
									paint);
						}
					}
										
				}
			}
			
			// Cleared only after a full rebuild, so the next draw reuses fullImage.
			shouldUpdate = false;
			
		}
		ca.drawBitmap(fullImage, 0, 0, null);

	}
	

	public float dip2px(float dpValue) {
		final float scale = getResources().getDisplayMetrics().density;
		// Adding 0.5 makes int casts round: at density 1.5, 3dp gives 4.5 + 0.5 = 5.0, cast to 5.
		return dpValue * scale + 0.5f;
	}

	public void setOnPointClickedListener(
			OnPointClickedListener onPointClickedListener) {
		this.listener = onPointClickedListener;

	}

	public interface OnPointClickedListener {

		void onClick(int lineIndex, int pointIndex);

	}
	
	/**
	 * 计算使文字在Rect中垂直居中时的基线Y坐标
	 */
	public float getRectBaseY(Paint mPaint,Rect mRect){
		FontMetrics fontMetrics = mPaint.getFontMetrics();
		// Centers the font's top-to-bottom box on the rect middle. For a rect 0..40 and metrics
		// top -30, bottom 10, the baseline is 20 - 20 + 30 = 30, so the text spans 0..40.
		return mRect.top + (mRect.bottom - mRect.top)/2
				- (fontMetrics.bottom-fontMetrics.top)/2 - fontMetrics.top;
	}
	
	/**
	 * 获取一个字符串的宽度
	 */
	public  int getTextWidth(Paint mPaint,String str){
		// Each character width is rounded up before summing, so the total is at least the exact
		// width; null or empty gives 0.
		int iRet=0;
		if(str!=null && str.length()>0){
			int len=str.length();
			float[] widths = new float[len];
			mPaint.getTextWidths(str, widths);
			for(int j =0;j<len;j++){
				iRet += (int)Math.ceil(widths[j]);
			}
		}
		return iRet;
	}

	/**
	 * Number of Y labels and horizontal grid lines.
	 */
	static final int YCount = 5;
}
