/*
 * Forwards the result of a Parse delete to an optional listener, as the error string that
 * ParseErrorHandler.handle returns.
 */
package com.solbelor.sidekick.model;

import com.parse.DeleteCallback;
import com.parse.ParseException;
import com.solbelor.sidekick.listener.ExceptionListener;

class DeleteCallbackImpl implements DeleteCallback {
	DeleteCallbackImpl(final ExceptionListener listener) {
		this.listener = listener;
	}
	
	public void done(ParseException e) {
		if (listener != null)
			listener.done(ParseErrorHandler.handle(e));
	}
	
	private final ExceptionListener listener;
}
