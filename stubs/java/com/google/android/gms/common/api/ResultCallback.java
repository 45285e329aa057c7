package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' ResultCallback (not served by any registry): receives the
 * result of a PendingResult on the main thread.
 */
public interface ResultCallback<R extends Result> {
	void onResult(R result);
}
