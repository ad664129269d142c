package com.branorix.team.touch.views;

/**
 * Simple class used to check input field.
 */
public abstract class Validator {

	/**
	 * perform validation operation.
	 * @param text input.
	 * @return true if input string is considered correct, false otherwise.
	 */
	public abstract boolean validateText(String text);
}
