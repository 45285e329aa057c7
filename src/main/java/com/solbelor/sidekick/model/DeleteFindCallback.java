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
	 * An empty or failed lookup deletes nothing and reports success with null; the query error is
	 * not forwarded.
	 */
	public void done(List<ParseObject> list, ParseException e) {
		if (list != null && list.size() > 0)
			ParseObject.deleteAllInBackground(list, new DeleteCallbackImpl(
					this, listener));
		else if (listener != null)
			listener.done(null);
	}

	private final ExceptionListener listener;
}
