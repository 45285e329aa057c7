/*
 * Posts one system notification for an event, but only while a user is signed in and notifications
 * are enabled. The sound is chosen in three steps: first the sender's ringtone index, then the
 * user's own stored index, and last the system default notification sound. Vibration needs both
 * the caller's flag and the user's setting. Chat and friend types get a tap target that opens the
 * matching screen, and the type also serves as the notification id.
 */
package com.solbelor.sidekick.model;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.parse.ParseUser;
import com.solbelor.sidekick.AppConstant;
import com.solbelor.sidekick.AppGlobals;
import com.solbelor.sidekick.AppPreference;
import com.solbelor.sidekick.R;
import com.solbelor.sidekick.SideKickApp;
import com.solbelor.sidekick.ui.activity.ChatActivity;
import com.solbelor.sidekick.ui.activity.MainActivity;

public class NotificationModel {
	/**
	 * Each type value is also the id passed to notify, so a newer notification of one type
	 * replaces the shown one of that type, while distinct values keep types from overwriting each
	 * other.
	 */
	public static int TYPE_FRIEND_REQEUEST = 1;
	public static int TYPE_FRIEND_ACCEPTED_REQUEST = 2;
	public static int TYPE_CHAT = 257;
	public static int TYPE_LOW_BATTERY = 513;
	public static int TYPE_CAMERA_FLASH_ON = 769;
	public static int TYPE_CAMERA_FLASH_OFF = 770;
	public static int TYPE_RINGTONE_ON = 1025;
	public static int TYPE_RINGTONE_OFF = 1026;

	public static void showNotification(int type,
			String message,
			boolean isVibrate,
			int friendNotiSound,
			String senderId)
	{
		ParseUser curUser = ParseUser.getCurrentUser();
		// The enable flag defaults to true when it was never stored, so notifications show until
		// the user turns them off.
		if (curUser == null || !AppPreference.getBool("ENABLE_NOTIFICATION", true)) {
			return;
		}
		if (!TextUtils.isEmpty(message)) {
			Context context = SideKickApp.getContext();
			// Create builder
			NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(SideKickApp.getContext())
			.setSmallIcon(R.drawable.app_icon)
			.setContentTitle(SideKickApp.getContext().getString(R.string.app_name))
			.setContentText(message)
			.setAutoCancel(true);

			Uri alarmSound = null;

			RingtoneManager ringtoneMgr = new RingtoneManager(context);
			// Loads the ringtone cursor that getRingtoneUri reads from; closed once the sound is chosen
			Cursor ringtoneCursor = ringtoneMgr.getCursor();

			// An index outside the ringtone list, such as -1, is skipped; with a list of 10
			// entries, index 3 reads the ringtone at cursor position 3.
			if (friendNotiSound >= 0 && friendNotiSound < AppGlobals.getRingtoneList(context).length)
				alarmSound = ringtoneMgr.getRingtoneUri(friendNotiSound);

			if (alarmSound == null) {
				int myNotiSound = AppPreference.getInt("NOTIFICATION_SOUND", UserModel.DEFAULT_NOTIFICATION_SOUND);
				if (myNotiSound >= 0 && myNotiSound < AppGlobals.getRingtoneList(context).length)
					alarmSound = ringtoneMgr.getRingtoneUri(myNotiSound);
			}
			if (ringtoneCursor != null)
				ringtoneCursor.close();

			if (alarmSound == null)
				alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

			notiBuilder.setSound(alarmSound);

			if (isVibrate && AppPreference.getBool("ENABLE_VIBRATE", true)) {
				// The first value is the delay before vibrating and the rest alternate on and off,
				// so after 500 ms the device buzzes four times for 500 ms each.
				notiBuilder.setVibrate(new long[] {500, 500, 500, 500, 500, 500, 500, 500, 500});
			}
			Intent resultIntent = null;
			// Only chat and friend types get a tap target; other types leave resultIntent null and
			// post without a content intent.
			if (type == TYPE_CHAT) {
				resultIntent = new Intent(SideKickApp.getContext() , ChatActivity.class);
				resultIntent.putExtra(AppConstant.EK_SENDER_ID, senderId);
				// CLEAR_TOP brings an existing ChatActivity forward and closes activities above
				// it, and SINGLE_TOP hands it the new intent instead of creating another instance.
				resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			} else if (type == TYPE_FRIEND_ACCEPTED_REQUEST || type == TYPE_FRIEND_REQEUEST) {
				resultIntent = new Intent(SideKickApp.getContext() , MainActivity.class);
				resultIntent.putExtra(AppConstant.EK_INDEX, AppConstant.SW_FRAGMENT_MAIN_MY_FRIENDS);
				resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}	
			
			if (resultIntent != null) {
				PendingIntent resultPendingIntent = 
				PendingIntent.getActivity(SideKickApp.getContext(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				
				notiBuilder.setContentIntent(resultPendingIntent);
			}

			NotificationManager notificationManager = (NotificationManager) SideKickApp.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(type, notiBuilder.build());
		}	
	}

}
