/*
 * Draws a button with white text over a drawable background, then adds thin shadow-colored edge
 * lines on top of the normal button drawing.
 */
package com.branorix.team.touch.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Button;

import com.branorix.android.team.touch.R;
import com.branorix.team.touch.utils.Utils;

public class ShadowButton extends Button {
	private Paint shadowPaint;

	public ShadowButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// Clears the will-not-draw flag so onDraw runs and the edge lines appear.
		setWillNotDraw(false);
		setBackgroundResource(R.drawable.green_button_background);
		setTextColor(0xFFFFFFFF);
		// The minimum width is 80 dp converted to pixels for the current screen density.
		setMinimumWidth((int) Utils.convertDpToPixel(80, getContext()));

		shadowPaint = new Paint();
		shadowPaint.setAntiAlias(true);
		shadowPaint.setColor(getContext().getResources().getColor(R.color.button_shadow));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Drawn after super.onDraw so the lines sit on top: two rows along the bottom and columns
		// at x=1 and x=width-1.
		canvas.drawLine(0, getHeight() - 2, getWidth(), getHeight() - 2, shadowPaint);
		canvas.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1, shadowPaint);
		canvas.drawLine(1, 0, 1, getHeight(), shadowPaint);
		canvas.drawLine(getWidth() - 1, 0, getWidth() - 1, getHeight(), shadowPaint);
	}
}
