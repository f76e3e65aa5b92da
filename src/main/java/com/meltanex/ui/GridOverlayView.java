/*
 * Draws a rule-of-thirds grid: two vertical and two horizontal semi-transparent white lines at one
 * third and two thirds of the view's current size.
 */
package com.meltanex.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class GridOverlayView extends View {
	private Paint paint;
	
	public GridOverlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint();
		paint.setColor(0x80FFFFFF); // Semi-transparent white
		paint.setStrokeWidth(2);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// The size is read on every draw so the grid follows resizes; the float casts keep
		// fractions, e.g. width 100 puts lines at 33.33 and 66.67.
		int width = getWidth();
		int height = getHeight();
		
		// Draw vertical lines
		canvas.drawLine((float)width / 3, 0, (float)width / 3, height, paint);
		canvas.drawLine((float)width * 2 / 3, 0, (float)width * 2 / 3, height, paint);
		
		// Draw horizontal lines
		canvas.drawLine(0, (float)height / 3, width, (float)height / 3, paint);
		canvas.drawLine(0, (float)height * 2 / 3, width, (float)height * 2 / 3, paint);
	}
}
