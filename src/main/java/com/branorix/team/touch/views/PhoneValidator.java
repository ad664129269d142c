/*
 * Requires the whole string to be an optional plus, then 7 to 22 digits, spaces or hyphens; null
 * fails.
 */
package com.branorix.team.touch.views;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneValidator extends Validator {

	@Override
	public boolean validateText(String s) {
		if (s == null) {
			return false;
		}
		String expression = "\\+?[0-9 -]{7,22}";
		Pattern pattern = Pattern.compile(expression);
		Matcher matcher = pattern.matcher(s);
		return matcher.matches();
	}
}
