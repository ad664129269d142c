/*
 * Validates an optional phone number: empty passes, null fails, anything else must match the phone
 * pattern.
 */
package com.branorix.team.touch.views;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmptyPhoneValidator extends Validator {

	@Override
	public boolean validateText(String s) {
		if (s == null) {
			return false;
		} else if (s.length() == 0) {
			// an empty phone number is accepted by this validator
			return true;
		}
		// The whole string must be an optional plus, then 7 to 22 digits, spaces or hyphens.
		String expression = "\\+?[0-9 -]{7,22}";
		Pattern pattern = Pattern.compile(expression);
		Matcher matcher = pattern.matcher(s);
		return matcher.matches();
	}

}
