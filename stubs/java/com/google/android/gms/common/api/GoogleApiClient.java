package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' GoogleApiClient (not served by any registry): holds the
 * application context and the services (Api) it was built with; connect() reports onConnected
 * to the callbacks on the main looper. The location and places stand-ins work through it.
 */
public class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);
	}

	public static class Builder {
		private final Context mContext;
		private final List<Api> mApis = new ArrayList<Api>();
		private final List<ConnectionCallbacks> mCallbacks = new ArrayList<ConnectionCallbacks>();

		public Builder(Context context) {
			mContext = context.getApplicationContext();
		}

		public Builder addApi(Api api) {
			mApis.add(api);
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			mCallbacks.add(callbacks);
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(this);
		}
	}

	private final Context mContext;
	private final List<Api> mApis;
	private final List<ConnectionCallbacks> mCallbacks;
	private boolean mConnected = false;

	private GoogleApiClient(Builder builder) {
		mContext = builder.mContext;
		mApis = builder.mApis;
		mCallbacks = builder.mCallbacks;
	}

	public void connect() {
		if (mConnected)
			return;
		mConnected = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// A disconnect() before this runs cancels the report.
				if (!mConnected)
					return;
				for (ConnectionCallbacks callbacks : mCallbacks) {
					callbacks.onConnected(null);
				}
			}
		});
	}

	public void disconnect() {
		mConnected = false;
	}

	public boolean isConnected() {
		return mConnected;
	}

	/**
	 * The context the stand-in services use; throws as the service does when the client was not
	 * built with that api or is not connected.
	 */
	public Context getContext(Api api) {
		if (!mApis.contains(api))
			throw new IllegalStateException("GoogleApiClient is not configured to use " + api);
		if (!mConnected)
			throw new IllegalStateException("GoogleApiClient is not connected yet.");
		return mContext;
	}
}
