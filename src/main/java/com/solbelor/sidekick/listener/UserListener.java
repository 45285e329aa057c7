/*
 * Callback delivering one ParseUser together with an error message string.
 */
package com.solbelor.sidekick.listener;

import com.parse.ParseUser;

public interface UserListener {
	public void done(ParseUser obj, String error);
}
