/*
 * Sends a push to another user through the SendPush cloud function. Its parameters come from the
 * recipient's username, the message and type, the sender's id, and the vibrate and sound settings
 * in the pair's friendship row. Settings are read from the toUser fields when the recipient is the
 * friendship's fromUser, and from the fromUser fields otherwise. The result, or any exception
 * thrown while building the parameters, goes to the optional listener as a handled error string.
 */
package com.solbelor.sidekick.push;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.solbelor.sidekick.listener.ExceptionListener;
import com.solbelor.sidekick.model.ParseErrorHandler;
import com.solbelor.sidekick.model.UserModel;

import java.util.HashMap;

public class PushNoti {
	public static void sendPush(int type, String message, ParseUser toUser,
			ParseObject friendshipObj, final ExceptionListener listener) {
		try {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("email", toUser.getUsername().toString());
			params.put("alert", message);
			params.put("type", String.valueOf(type));

			// get noti setting
			boolean vibrate = true;
			// These defaults apply when there is no friendship row or a field is missing: vibrate
			// on, sound -1.
			int notiSound = -1;
			if (friendshipObj != null) {
				// fetch is a blocking network call, so it runs on the caller's thread before the
				// background cloud call.
				friendshipObj.fetch();
				ParseUser fromUser = friendshipObj.getParseUser("fromUser");

				if (UserModel.isEqual(fromUser, toUser)) {
					if (friendshipObj.has("toUserVibrate"))
						vibrate = friendshipObj.getBoolean("toUserVibrate");
					if (friendshipObj.has("toUserNotificationSound"))
						notiSound = friendshipObj
								.getInt("toUserNotificationSound");
				} else {
					if (friendshipObj.has("fromUserVibrate"))
						vibrate = friendshipObj.getBoolean("fromUserVibrate");
					if (friendshipObj.has("fromUserNotificationSound"))
						notiSound = friendshipObj
								.getInt("fromUserNotificationSound");
				}
			}
			params.put("vibrate", vibrate);
			params.put("notiSound", notiSound);
			params.put("senderId", ParseUser.getCurrentUser().getObjectId());

			params.put("badge", "Increment");
			params.put("sound", "cheering.caf");

			ParseCloud.callFunctionInBackground("SendPush", params,
					new FunctionCallback<Object>() {
						@Override
						public void done(Object object, ParseException e) {
							if (listener != null)
								listener.done(ParseErrorHandler.handle(e));
						}
					});
		} catch (Exception ex) {
			// A failed friendship fetch sends no push, and the listener is told.
			if (listener != null)
				listener.done(ParseErrorHandler.handle(ex));
		}
	}
}
