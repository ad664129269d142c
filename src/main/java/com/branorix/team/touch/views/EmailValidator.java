/*
 * Checks a string against Android's built-in email address pattern; null fails.
 */
package com.branorix.team.touch.views;

import android.util.Patterns;

public class EmailValidator extends Validator {

	@Override
	public boolean validateText(String email) {
		return email == null ? false : Patterns.EMAIL_ADDRESS.matcher(email)
				.matches();
	}

}
