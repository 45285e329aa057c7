/*
 * Callback carrying a count and an error string; ChatModel reports message counts through it.
 */
package com.solbelor.sidekick.listener;

public interface CountListener {
	public void done(int count, String error);
}
