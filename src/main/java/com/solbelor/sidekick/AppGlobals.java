/*
 * Static helpers used across the app: a ringtone list and preview backed by RingtoneManager, the
 * app's version code, handing a map point to a navigation or map app, and the purchase prompt. The
 * preview keeps one Ringtone in a static field, so starting a preview stops the earlier one.
 */
package com.solbelor.sidekick;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import com.parse.ParseGeoPoint;
import com.solbelor.sidekick.ui.activity.IAPActivity;

public class AppGlobals {
	/** The ringtone being previewed by playNotificationRingtone. */
	private static Ringtone mPreviewRingtone;

	/**
	 * Titles in the order of RingtoneManager's cursor, so position i is getRingtoneUri(i).
	 */
	public static String[] getRingtoneList(Context context) {
		// Index i of the returned titles lines up with the index playNotificationRingtone passes
		// to getRingtoneUri, since both follow the same cursor order.
		Cursor cursor = new RingtoneManager(context).getCursor();
		if (cursor == null)
			return new String[0];
		String[] titles = new String[cursor.getCount()];
		// The loop ends when moveToPosition fails, that is after the last row.
		for (int i = 0; cursor.moveToPosition(i); i++) {
			titles[i] = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
		}
		cursor.close();
		return titles;
	}

	public static void playNotificationRingtone(Context context, int index) {
		// Stops any earlier preview first, so at most one plays.
		stopNotificationRingtone();
		RingtoneManager ringtoneMgr = new RingtoneManager(context);
		// getRingtoneUri reads from the manager's cursor and returns null until getCursor has
		// loaded it, so this call is needed even though its result is unused.
		ringtoneMgr.getCursor();
		Uri uri = ringtoneMgr.getRingtoneUri(index);
		if (uri != null) {
			mPreviewRingtone = RingtoneManager.getRingtone(context, uri);
			if (mPreviewRingtone != null)
				mPreviewRingtone.play();
		}
	}

	public static void stopNotificationRingtone() {
		if (mPreviewRingtone != null) {
			mPreviewRingtone.stop();
			mPreviewRingtone = null;
		}
	}

	public static int getVersionCode() {
		Context context = SideKickApp.getContext();
		try {
			// Returns 0 when the package lookup fails.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * Starts turn-by-turn navigation to the point, or a map showing it when no navigation app is
	 * installed.
	 */
	public static void OpenDriveApp(Activity activity, ParseGeoPoint point) {
		if (point == null)
			return;
		// Example: latitude 48.85 and longitude 2.35 give "48.85,2.35".
		String latLng = point.getLatitude() + "," + point.getLongitude();
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + latLng)));
		} catch (ActivityNotFoundException e) {
			// Falls back to a geo URI that a map app can handle; if none is installed, this start
			// throws as well.
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + latLng + "?q=" + latLng)));
		}
	}

	/**
	 * Shown when the days of use are over; OK opens the purchase screen.
	 */
	public static void ShowIAPDialog(final Activity activity) {
		// Cancel only closes the dialog.
		new AlertDialog.Builder(activity)
			.setMessage(R.string.msg_trial_over)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					activity.startActivity(new Intent(activity, IAPActivity.class));
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
	}
}
