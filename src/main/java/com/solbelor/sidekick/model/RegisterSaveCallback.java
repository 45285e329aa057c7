/*
 * Last step of registering a verification code: passes the save result to the optional listener as
 * the string from ParseErrorHandler.handle.
 */
package com.solbelor.sidekick.model;

import com.parse.ParseException;
import com.parse.SaveCallback;
import com.solbelor.sidekick.listener.ExceptionListener;

class RegisterSaveCallback implements SaveCallback {
	RegisterSaveCallback(final ExceptionListener listener) {
		this.listener = listener;
	}

	public void done(ParseException e) {
		if (listener != null)
			listener.done(ParseErrorHandler.handle(e));
	}

	private final ExceptionListener listener;
}
