/*
 * Handles an incoming Parse push on the IntentService worker thread by reading the JSON under
 * com.parse.Data. Depending on its type, it refreshes the chat screen or shows a notification,
 * turns the camera flash on or off, starts or stops the ringtone, or shows a plain notification.
 * After an empty payload or a JSON error, it still hands the intent to
 * PushReceiver.completeWakefulIntent.
 */
package com.solbelor.sidekick.push;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.solbelor.sidekick.AppConstant;
import com.solbelor.sidekick.model.NotificationModel;
import com.solbelor.sidekick.ui.activity.ChatActivity;
import com.solbelor.sidekick.ui.activity.FindPhoneActivity;
import com.solbelor.sidekick.ui.activity.MainActivity;
import com.solbelor.sidekick.util.DeviceUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class PushIntentService extends IntentService {

	public PushIntentService() {
		super("PushIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		// Both this empty default and a null from getString when the key is absent skip all
		// handling through TextUtils.isEmpty.
		String dataStr = "";

		if (extras != null)
			dataStr = extras.getString("com.parse.Data");

		try {
			if (!TextUtils.isEmpty(dataStr)) {
				JSONObject jObject = new JSONObject(dataStr);
				// All five keys are required, because getInt, getString and getBoolean throw
				// JSONException on a missing key; the push is then dropped with only a stack
				// trace.
				int type = jObject.getInt("type");
				String message = jObject.getString("alert");
				boolean vibrate = jObject.getBoolean("vibrate");
				int notiSound = jObject.getInt("notiSound");
				String senderId = jObject.getString("senderId");

				if (type == NotificationModel.TYPE_CHAT)// chat
				{
					// With the chat screen open, it reloads instead of posting a notification, on
					// the UI thread, since this runs on the service's worker thread.
					final ChatActivity chat = ChatActivity.instance;
					if (chat != null) {
						chat.runOnUiThread(new Runnable() {
							public void run() {
								chat.getServerData(true);
							}
						});
					} else {
						NotificationModel.showNotification(type, message,
								vibrate, notiSound, senderId);
					}

					// refresh chat count in MainActivity
					MainActivity.sendBroadcast(AppConstant.MY_ACTION_MESSAGE_COUNT_CHANGED, null);

					// refresh chat message on FindPhoneActivity
					FindPhoneActivity.sendBroadcast(AppConstant.MY_ACTION_REFRESH_MAP, null);
				} else if (type == NotificationModel.TYPE_CAMERA_FLASH_ON) {
					DeviceUtil.FlashLEDOn();
				} else if (type == NotificationModel.TYPE_CAMERA_FLASH_OFF) {
					DeviceUtil.FlashLEDOff();
				} else if (type == NotificationModel.TYPE_RINGTONE_ON) {
					DeviceUtil.PlayRingPhoneInMaxSound();
				} else if (type == NotificationModel.TYPE_RINGTONE_OFF) {
					DeviceUtil.StopRingPhoneInMaxSound();
				} else {
					NotificationModel.showNotification(type, message,
							vibrate, notiSound, senderId);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		PushReceiver.completeWakefulIntent(intent);
	}
}
