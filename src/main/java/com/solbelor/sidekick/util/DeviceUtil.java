package com.solbelor.sidekick.util;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.solbelor.sidekick.SideKickApp;

public class DeviceUtil {
	private static final String TAG = "DeviceUtil";

	private static MediaPlayer mRingPlayer;
	/** Ring volume before PlayRingPhoneInMaxSound raised it; -1 when nothing is to restore. */
	private static int mOldRingVolume = -1;

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isLocationServiceAvailable(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	public static void FlashLEDOn() {
		setTorchMode(true);
	}

	public static void FlashLEDOff() {
		setTorchMode(false);
	}

	/** Switches the torch of the first camera that has a flash (API 23 and later). */
	private static void setTorchMode(boolean on) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			Log.w(TAG, "torch mode needs API 23");
			return;
		}
		try {
			CameraManager cm = (CameraManager) SideKickApp.getContext().getSystemService(Context.CAMERA_SERVICE);
			for (String id : cm.getCameraIdList()) {
				if (Boolean.TRUE.equals(cm.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE))) {
					cm.setTorchMode(id, on);
					return;
				}
			}
			Log.w(TAG, "no camera with a flash");
		} catch (Exception e) {
			Log.e(TAG, "torch mode failed", e);
		}
	}

	/**
	 * Raises the ring volume to its maximum and plays the default ringtone in a loop until
	 * StopRingPhoneInMaxSound.
	 */
	public static void PlayRingPhoneInMaxSound() {
		StopRingPhoneInMaxSound();
		Context context = SideKickApp.getContext();
		try {
			AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			mOldRingVolume = am.getStreamVolume(AudioManager.STREAM_RING);
			am.setStreamVolume(AudioManager.STREAM_RING, am.getStreamMaxVolume(AudioManager.STREAM_RING), 0);

			mRingPlayer = new MediaPlayer();
			mRingPlayer.setAudioStreamType(AudioManager.STREAM_RING);
			mRingPlayer.setDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
			mRingPlayer.setLooping(true);
			mRingPlayer.prepare();
			mRingPlayer.start();
		} catch (Exception e) {
			Log.e(TAG, "ringing failed", e);
		}
	}

	/** Stops the ringing and puts the ring volume back. */
	public static void StopRingPhoneInMaxSound() {
		if (mRingPlayer != null) {
			mRingPlayer.release();
			mRingPlayer = null;
		}
		if (mOldRingVolume >= 0) {
			try {
				AudioManager am = (AudioManager) SideKickApp.getContext().getSystemService(Context.AUDIO_SERVICE);
				am.setStreamVolume(AudioManager.STREAM_RING, mOldRingVolume, 0);
			} catch (Exception e) {
				Log.e(TAG, "restoring the volume failed", e);
			}
			mOldRingVolume = -1;
		}
	}
}
