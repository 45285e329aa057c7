/*
 * Callback delivering one ParseObject, such as a saved chat or a found friendship, plus an error
 * string.
 */
package com.solbelor.sidekick.listener;

import com.parse.ParseObject;

public interface ObjectListener {
	public void done(ParseObject obj, String error);
}
