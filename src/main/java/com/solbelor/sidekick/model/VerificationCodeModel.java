/*
 * Holds one VerificationCode row's owner and code, and offers static calls that look up, register
 * or delete such rows in the background, each reporting to a listener. Register queries the
 * owner's first row and hands it to RegisterFindCallback, which updates or creates it. Delete
 * finds up to the fetch maximum of the owner's rows and passes them to DeleteFindCallback.
 */
package com.solbelor.sidekick.model;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.solbelor.sidekick.listener.ExceptionListener;
import com.solbelor.sidekick.listener.ObjectListener;

public class VerificationCodeModel {
	public ParseUser owner;
	public String code;

	public void parse(ParseObject obj) {
		// A null object leaves both fields as they were.
		if (obj == null)
			return;

		owner = obj.getParseUser("owner");
		code = obj.getString("code");
	}

	public static void Register(ParseUser userObj, String verificationCode,
			ExceptionListener listener) {
		ParseQuery<ParseObject> query = ParseQuery.getQuery("VerificationCode");
		query.whereEqualTo("owner", userObj);
		query.getFirstInBackground(new RegisterFindCallback(userObj,
				verificationCode, listener));
	}

	/**
	 * Matches owner and code together; when nothing matches, the listener gets a null object and
	 * no error.
	 */
	public static void Get(final ParseUser userObj,
			final String verificationCode, final ObjectListener listener) {
		ParseQuery<ParseObject> query = ParseQuery.getQuery("VerificationCode");
		query.whereEqualTo("owner", userObj);
		query.whereEqualTo("code", verificationCode);

		query.getFirstInBackground(new GetCallback<ParseObject>() {
			@Override
			public void done(ParseObject object, ParseException e) {
				if (listener != null)
					listener.done(object, ParseErrorHandler.handleLookup(e));
			}
		});
	}

	public static void Delete(ParseUser userObj, ExceptionListener listener) {
		ParseQuery<ParseObject> query = ParseQuery.getQuery("VerificationCode");
		query.whereEqualTo("owner", userObj);
		// Rows beyond QUERY_FETCH_MAX_COUNT are not found, so one call may leave some of a user's
		// rows in place.
		query.setLimit(ParseConstants.QUERY_FETCH_MAX_COUNT);
		query.findInBackground(new DeleteFindCallback(listener));
	}
}
