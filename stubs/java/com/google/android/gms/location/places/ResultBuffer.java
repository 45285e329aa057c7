package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.List;

/**
 * Stand-in for the data buffers of Google Play services' places results (not served by any
 * registry): the status of the call and the items it found.
 */
public abstract class ResultBuffer<T> implements Result {
	private final Status mStatus;
	private final List<T> mItems;

	ResultBuffer(Status status, List<T> items) {
		mStatus = status;
		mItems = items;
	}

	@Override
	public Status getStatus() {
		return mStatus;
	}

	public int getCount() {
		return mItems.size();
	}

	public T get(int position) {
		return mItems.get(position);
	}

	/** Drops the items; the buffer is empty afterwards. */
	public void release() {
		mItems.clear();
	}
}
