/*
 * Callback reporting whether an operation succeeded, along with an error message string.
 */
package com.solbelor.sidekick.listener;

public interface BooleanListener {
	public void done(boolean success, String error);
}
