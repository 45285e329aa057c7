package com.solbelor.sidekick.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.solbelor.sidekick.SideKickApp;

import java.io.File;

public class ResourceUtil {

	/**
	 * The id of the drawable with that name, e.g. "flag_us"; 0 when there is none.
	 */
	public static int GetFlagDrawableResouceId(String name) {
		Context context = SideKickApp.getContext();
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}

	/** Where a picked or cropped avatar/marker image is written. */
	public static String getAvatarFilePath() {
		return new File(getImageDir(), "avatar.jpg").getAbsolutePath();
	}

	/** Where the camera writes a captured photo. */
	public static String getCapturedImageFilePath() {
		return new File(getImageDir(), "captured.jpg").getAbsolutePath();
	}

	private static File getImageDir() {
		Context context = SideKickApp.getContext();
		File dir = context.getExternalFilesDir(null);
		return dir != null ? dir : context.getCacheDir();
	}

	/**
	 * Decodes the file at the largest power-of-two reduction that still keeps it at least
	 * reqWidth x reqHeight; null when the file does not decode.
	 */
	public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		int sampleSize = 1;
		while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
			sampleSize *= 2;
		}
		options.inSampleSize = sampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}
}
