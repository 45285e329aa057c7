/*
 * Shows a short or long toast from a string or a string resource. Each overload resolves its text
 * and passes it on to the four-argument form, which picks the length from isLong.
 */
package com.solbelor.sidekick.util;

import android.content.Context;
import android.widget.Toast;

public class MessageUtil {

	public static void showToast(Context context, int resId) {
		showToast(context, context.getString(resId), false);
	}

	public static void showToast(Context context, int resId, boolean isLong) {
		showToast(context, context.getString(resId), isLong);
	}

	public static void showToast(Context context, String message) {
		showToast(context, message, false);
	}

	public static void showToast(Context context, String message, boolean isLong) {
		Toast.makeText(context, message, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}
}
