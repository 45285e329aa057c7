/*
 * Second step of registering a verification code: takes the per-owner lookup result, reuses the
 * found VerificationCode row or makes a new owned one, sets its code and saves it, with
 * RegisterSaveCallback passing the outcome to the listener.
 */
package com.solbelor.sidekick.model;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.solbelor.sidekick.listener.ExceptionListener;

class RegisterFindCallback implements GetCallback<ParseObject> {
	private final ParseUser userObj;
	private final String verificationCode;
	private final ExceptionListener listener;

	RegisterFindCallback(final ParseUser userObj, final String code,
			final ExceptionListener listener) {
		this.userObj = userObj;
		this.verificationCode = code;
		this.listener = listener;
	}

	/**
	 * An empty lookup leads to creating a new row; a failed one is reported and saves nothing.
	 */
	public void done(ParseObject object, ParseException e) {
		String error = ParseErrorHandler.handleLookup(e);
		if (error != null) {
			if (listener != null)
				listener.done(error);
			return;
		}
		if (object == null) {
			// The owner is set only on new rows, because a reused row already matched this owner
			// in the query.
			object = new ParseObject("VerificationCode");

			if (userObj != null)
				object.put("owner", userObj);
		}

		if (verificationCode != null)
			object.put("code", verificationCode);

		object.saveInBackground(new RegisterSaveCallback(listener));
	}
}
