package com.solbelor.sidekick.model;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.solbelor.sidekick.listener.ExceptionListener;

import java.util.List;

class DeleteFindCallback implements FindCallback<ParseObject> {
	DeleteFindCallback(final ExceptionListener listener) {
		this.listener = listener;
	}

	/**
	 * An empty or failed lookup deletes nothing; the empty one reports success with null, the
	 * failed one its error.
	 */
	public void done(List<ParseObject> list, ParseException e) {
		if (list != null && list.size() > 0)
			ParseObject.deleteAllInBackground(list, new DeleteCallbackImpl(listener));
		else if (listener != null)
			listener.done(ParseErrorHandler.handle(e));
	}

	private final ExceptionListener listener;
}
