/*
 * Passes any non-null string with at least one character, logging the content first; a lone space
 * passes.
 */
package com.branorix.team.touch.views;

import android.text.TextUtils;

import com.branorix.team.touch.utils.Log;

public class NonEmptyValidator extends Validator {

	@Override
	public boolean validateText(String text) {
		if (text != null) {
			Log.d("Text is" + text);
		}
		return !TextUtils.isEmpty(text);
	}
}
