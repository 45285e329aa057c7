package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;

/**
 * Stand-in for Google Play services' PendingResult (not served by any registry): a call whose
 * work runs when it is awaited (on the caller's thread) or, with setResultCallback, on a worker
 * thread, the result being handed to the callback on the main looper.
 */
public class PendingResult<R extends Result> {
	private final Callable<R> mWork;

	public PendingResult(Callable<R> work) {
		mWork = work;
	}

	/** Runs the work on this thread; not to be called on the main thread. */
	public R await() {
		try {
			return mWork.call();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public void setResultCallback(final ResultCallback<? super R> callback) {
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				final R result = await();
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						callback.onResult(result);
					}
				});
			}
		}).start();
	}
}
