package com.solbelor.sidekick.model;

import com.parse.ParseException;
import com.solbelor.sidekick.R;
import com.solbelor.sidekick.SideKickApp;

/**
 * This is a helper class to handle errors that might raise during an async call. The class contains general error handlers that result in revealing errors in a clear way. Additional errors that are more specific should
 * be handled separately!
 */
public class ParseErrorHandler {
	
	/**
	 * This function returns a translated error represented in a ParseException only if relevant. This is a very generic
	 * and "passive" handler. For more "active" results, please implement your own handler.
	 */
	public static String handle(final ParseException pe) {
		// A null exception yields null, which every caller treats as success.
		String response = null;
		if (pe == null) {
			// no exception!
		}
		else {
			switch (pe.getCode()) {
				case ParseException.OTHER_CAUSE:
					// OTHER_CAUSE is shown as the generic localized error text instead of the SDK
					// message.
					response = SideKickApp.getContext().getString(R.string.Error);
					break;
				case ParseException.USERNAME_TAKEN:
					response = "Email was already taken";
					break;
				default:
					// For all other cases, the original message is returned:
					response = pe.getMessage();
			}
		}
		return response;
	}

	/**
	 * As handle, for any failure: one that is no ParseException counts as OTHER_CAUSE.
	 */
	public static String handle(final Exception e) {
		return handle(e == null || e instanceof ParseException ? (ParseException) e : new ParseException(e));
	}

	/**
	 * As handle, except that a lookup that found nothing (OBJECT_NOT_FOUND) is no error: the caller
	 * then has a null object and a null error, and a failed lookup keeps its message.
	 */
	public static String handleLookup(final ParseException pe) {
		return pe != null && pe.getCode() == ParseException.OBJECT_NOT_FOUND ? null : handle(pe);
	}
	
}
