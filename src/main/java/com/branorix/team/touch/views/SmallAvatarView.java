/*
 * Shows an image center-cropped over a filled background rectangle inside the padding, with an
 * optional half-transparent black overlay drawn on top. The rectangle is built lazily in onDraw
 * and dropped on each size change, so it is rebuilt at the new size. The overlay and
 * default-avatar flags are saved in a Bundle alongside the parent's state so they survive view
 * recreation.
 */
package com.branorix.team.touch.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.branorix.team.touch.utils.Log;

public class SmallAvatarView extends ImageView {

	private static final String TAG = SmallAvatarView.class.getSimpleName();
	boolean defaultAvatar = true;
	private Paint backgroundPaint;
	private RectF backgroundRect;
	/**
	 * Gates requestLayout(): while false, layout requests from this view are not passed to the
	 * parent class.
	 */
	private boolean requestLayout = true;
	private Paint overlayPaint;
	private boolean drawOverlay = false;

	public SmallAvatarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
		preparePaints();
	}

	private void preparePaints() {
		backgroundPaint = new Paint();
		backgroundPaint.setColor(Color.parseColor("#F7F7F7"));
		backgroundPaint.setAntiAlias(true);
		overlayPaint = new Paint();
		overlayPaint.setColor(Color.BLACK);
		// An alpha of 128 out of 255 makes the black overlay about half opaque.
		overlayPaint.setAlpha(128);
	}

	private void init() {
		setWillNotDraw(false);
		setScaleType(ScaleType.CENTER_CROP);
	}

	@Override
	public void requestLayout() {
		if (requestLayout) {
			super.requestLayout();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// made again for the new size on the next draw
		backgroundRect = null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (backgroundRect == null) {
			backgroundRect = new RectF(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight()
					- getPaddingBottom());
		}
		// The background is filled first, then super.onDraw paints the image, then the overlay
		// covers both, so this order sets what is visible.
		canvas.drawRect(backgroundRect, backgroundPaint);
		super.onDraw(canvas);
		Log.d(TAG, "Draw overlay ? " + drawOverlay);
		if (drawOverlay) {
			canvas.drawRect(backgroundRect, overlayPaint);
		}
	}

	public boolean isDefaultAvatar() {
		return defaultAvatar;
	}

	public void setDefaultAvatar(boolean defaultAvatar) {
		this.defaultAvatar = defaultAvatar;
		invalidate();
	}

	/**
	 * Sets the overlay flag and schedules a redraw; the flag is read on the next onDraw.
	 */
	public void drawOverlay(boolean draw) {
		drawOverlay = draw;
		invalidate();
	}

	private static final String DEFAULT_AVATAR = "default_avatar";
	private static final String INSTANCE_STATE = "instance_state";
	private static final String DRAW_OVERLAY = "draw_overlay";

	@Override
	public Parcelable onSaveInstanceState() {
		Bundle bundle = new Bundle();
		// The parent's state is nested under its own key so onRestoreInstanceState can unwrap it
		// before handing it back to the parent.
		bundle.putParcelable(INSTANCE_STATE, super.onSaveInstanceState());
		bundle.putBoolean(DEFAULT_AVATAR, defaultAvatar);
		bundle.putBoolean(DRAW_OVERLAY, drawOverlay);
		return bundle;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		// Only a Bundle carries the extra flags; any other Parcelable goes to the parent
		// unchanged, and a missing key reads as false.
		if (state instanceof Bundle) {
			Bundle bundle = (Bundle) state;
			drawOverlay = bundle.getBoolean(DRAW_OVERLAY);
			defaultAvatar = bundle.getBoolean(DEFAULT_AVATAR);
			super.onRestoreInstanceState(bundle.getParcelable(INSTANCE_STATE));
		} else {
			super.onRestoreInstanceState(state);
		}
	}

}
