package com.branorix.team.touch.application;

/**
 * 
 *         Basic callback interface for tasks
 */
public interface Command {
	/**
	 * Called with the data returned by a task.
	 */
	void execute(Object object);
}
