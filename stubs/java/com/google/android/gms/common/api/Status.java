package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Status (not served by any registry): the outcome of a call.
 */
public final class Status {
	public static final int SUCCESS = 0;
	public static final int ERROR = 13;

	private final int mStatusCode;

	public Status(int statusCode) {
		mStatusCode = statusCode;
	}

	public boolean isSuccess() {
		return mStatusCode == SUCCESS;
	}
}
