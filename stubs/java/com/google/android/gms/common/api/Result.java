package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Result (not served by any registry): what a PendingResult
 * delivers; its Status tells whether the call worked.
 */
public interface Result {
	Status getStatus();
}
