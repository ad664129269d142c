/*
 * Single-line text field with text pushed to the bottom and a one-pixel line under the first text
 * line, drawn in the error color while the error flag is set. A Validator, when set, decides
 * validity: validate() sets or clears the error flag from its result, and while the flag is set
 * each edit rechecks the text and clears the flag once it passes. Typing alone never turns the
 * error on; only validate() or setError(true) does.
 */
package com.branorix.team.touch.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;

import com.branorix.android.team.touch.R;
import com.branorix.team.touch.utils.Utils;

/**
 * Edit text which draws underline under a text, is possible to set
 * validator which will be used to show error underlines on the base of user input.
 */
public class UnderlinedEditText extends EditText implements TextWatcher {

	/**
	 * Selects which paint draws the underline; saved and restored with the instance state.
	 */
	private boolean error = false;
	private final Paint underlinePaint = new Paint();
	private final Paint errorPaint = new Paint();
	private Rect rect;
	private Validator validator;

	private static final String KEY_INSTANCE_STATE = "key_instance_state";
	private static final String KEY_ERROR  = "key_error";
	private static final int STROKE_WIDTH = 1;

	public UnderlinedEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setWillNotDraw(false);
		Utils.setViewBackground(this, null);
		underlinePaint.setColor(getResources().getColor(R.color.underline_color));
		underlinePaint.setAntiAlias(true);
		underlinePaint.setStrokeWidth(STROKE_WIDTH);
		underlinePaint.setStyle(Paint.Style.STROKE);

		errorPaint.setColor(getResources().getColor(R.color.error_color));
		errorPaint.setAntiAlias(true);
		errorPaint.setStrokeWidth(STROKE_WIDTH);
		errorPaint.setStyle(Paint.Style.STROKE);

		setGravity(Gravity.BOTTOM);
		setPadding(0, 0, 0, 0);

		// The view listens to its own edits so afterTextChanged can clear an error as soon as the
		// text becomes valid.
		addTextChangedListener(this);

		rect = new Rect();
		setSingleLine(true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int lineCount = getLineCount();
		final Paint paint = error ? errorPaint : underlinePaint;
		if (lineCount > 0) {
			getLineBounds(0, rect);
			canvas.drawLine(rect.left, getHeight() - 1, rect.right, getHeight() - 1, paint);
		}
	}


	public boolean isError() {
		return error;
	}

	public void setError(boolean error) {
		// Redraws only when the flag actually changes.
		if (this.error != error) {
			this.error = error;
			invalidate();
		}
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Bundle bundle = new Bundle();
		bundle.putParcelable(KEY_INSTANCE_STATE, super.onSaveInstanceState());
		bundle.putBoolean(KEY_ERROR, error);
		return bundle;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		if (state instanceof Bundle) {
			Bundle bundle = (Bundle) state;
			error = bundle.getBoolean(KEY_ERROR);
			super.onRestoreInstanceState(bundle.getParcelable(KEY_INSTANCE_STATE));
		} else {
			super.onRestoreInstanceState(state);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (error) {
			// Only clears the error, never sets it: an invalid edit while not in error leaves the
			// normal underline.
			if (validator != null && validator.validateText(s.toString())) {
				setError(false);
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		super.onTextChanged(s, start, before, count);
	}

	public Validator getValidator() {
		return validator;
	}

	public void setValidator(Validator validator) {
		this.validator = validator;
	}

	public boolean isValid() {
		// With no validator, any text counts as valid.
		if (validator == null) {
			return true;
		} else {
			return validator.validateText(getText().toString());
		}
	}

	/**
	 * Returns the validity and shows it: false switches the underline to the error color, true
	 * restores it.
	 */
	public boolean validate() {
		boolean valid = isValid();
		setError(!valid);
		return valid;
	}
}
