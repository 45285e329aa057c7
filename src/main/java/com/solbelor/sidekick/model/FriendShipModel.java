/*
 * Manages FriendShip records on Parse, each linking a fromUser who sent a request to a toUser,
 * with an isAccepted flag and, for each side, a short name, a notification sound index, and
 * vibrate, star and hidden-me settings. parse copies one record into an instance. The static
 * methods mostly query friendships from either side by OR-ing a fromUser query with a toUser
 * query; the getFriendList variants differ in which accepted or pending, hidden or visible rows
 * they keep. sendFriendRequest saves new rows with isAccepted false and then pushes one
 * notification per recipient. Delete reuses getFriendListIncludeAllRequest to find the rows to
 * remove, and every listener may be null.
 */
package com.solbelor.sidekick.model;

import android.content.Context;
import android.widget.TextView;

import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.solbelor.sidekick.AppGlobals;
import com.solbelor.sidekick.R;
import com.solbelor.sidekick.SideKickApp;
import com.solbelor.sidekick.listener.ExceptionListener;
import com.solbelor.sidekick.listener.ObjectListListener;
import com.solbelor.sidekick.listener.ObjectListener;
import com.solbelor.sidekick.push.PushNoti;

import java.util.ArrayList;
import java.util.List;

public class FriendShipModel {

	public ParseUser fromUser;
	public ParseUser toUser;
	/**
	 * Read from the isAccepted key; false marks a request that has not been accepted yet.
	 */
	public boolean isAccpeted = false;

	/**
	 * Settings the fromUser side keeps for this friendship, with the toUser fields below mirroring
	 * them; these defaults hold only until parse overwrites them.
	 */
	public String fromUserShotName = "";
	/**
	 * -1 is outside the ringtone array, so SetRingtonName shows NA for this default.
	 */
	public int fromUserNotiSound = -1;
	public boolean fromUserVibrate = true;
	public boolean fromUserStar = true;
	public boolean fromUserHiddenMe = false;

	public String toUserShotName = "";
	public int toUserNotiSound = -1;
	public boolean toUserVibrate = true;
	public boolean toUserStar = true;
	public boolean toUserHiddenMe = false;

	/**
	 * Every field is assigned from obj, so keys missing from obj take the getters' fallback values
	 * instead of keeping the defaults; field names differ from keys, for example fromUserShotName
	 * reads fromUserShortName.
	 */
	public void parse(ParseObject obj) {
		if (obj != null) {
			fromUser = obj.getParseUser("fromUser");
			toUser = obj.getParseUser("toUser");
			isAccpeted = obj.getBoolean("isAccepted");

			fromUserShotName = obj.getString("fromUserShortName");
			fromUserNotiSound = obj.getInt("fromUserNotificationSound");
			fromUserVibrate = obj.getBoolean("fromUserVibrate");
			fromUserStar = obj.getBoolean("fromUserStar");
			fromUserHiddenMe = obj.getBoolean("fromUserHiddenMe");

			toUserShotName = obj.getString("toUserShortName");
			toUserNotiSound = obj.getInt("toUserNotificationSound");
			toUserVibrate = obj.getBoolean("toUserVibrate");
			toUserStar = obj.getBoolean("toUserStar");
			toUserHiddenMe = obj.getBoolean("toUserHiddenMe");
		}
	}

	// ////////////////////////PARSE
	// STATIC///////////////////////////////////////////

	/***
	 * Get all accepted friendships of userObj that are not hidden
	 * 
	 * @param userObj
	 * @param listener
	 */
	public static void getFriendList(ParseUser userObj,
			final ObjectListListener listener) {
		ParseQuery<ParseObject> query1 = ParseQuery.getQuery("FriendShip");
		query1.whereEqualTo("fromUser", userObj);
		// The hidden flag checked is the one on the side userObj occupies: fromUserHiddenMe when
		// userObj sent the request, toUserHiddenMe when userObj received it.
		query1.whereNotEqualTo("fromUserHiddenMe", true);

		ParseQuery<ParseObject> query2 = ParseQuery.getQuery("FriendShip");
		query2.whereEqualTo("toUser", userObj);
		query2.whereNotEqualTo("toUserHiddenMe", true);

		List<ParseQuery<ParseObject>> queries = new ArrayList<ParseQuery<ParseObject>>();
		queries.add(query1);
		queries.add(query2);

		// The isAccepted constraint added after the OR applies to both branches.
		ParseQuery<ParseObject> mainQuery = ParseQuery.or(queries);
		mainQuery.whereEqualTo("isAccepted", true); // Get friendship that
													// accepted

		mainQuery.include("fromUser");
		mainQuery.include("toUser");
		mainQuery.setLimit(ParseConstants.QUERY_FETCH_MAX_COUNT);
		mainQuery.findInBackground(new FindCallback<ParseObject>() {

			@Override
			public void done(List<ParseObject> objects, ParseException e) {
				if (listener != null)
					listener.done(objects, ParseErrorHandler.handle(e));

			}
		});
	}

	/**
	 * Returns every friendship touching userObj, accepted or pending, hidden or not; Delete relies
	 * on this to find all rows to remove.
	 */
	public static void getFriendListIncludeAllRequest(ParseUser userObj,
			final ObjectListListener listener) {
		ParseQuery<ParseObject> query1 = ParseQuery.getQuery("FriendShip");
		query1.whereEqualTo("fromUser", userObj);

		ParseQuery<ParseObject> query2 = ParseQuery.getQuery("FriendShip");
		query2.whereEqualTo("toUser", userObj);

		List<ParseQuery<ParseObject>> queries = new ArrayList<ParseQuery<ParseObject>>();
		queries.add(query1);
		queries.add(query2);

		ParseQuery<ParseObject> mainQuery = ParseQuery.or(queries);
		mainQuery.include("fromUser");
		mainQuery.include("toUser");
		mainQuery.setLimit(ParseConstants.QUERY_FETCH_MAX_COUNT);
		mainQuery.findInBackground(new FindCallback<ParseObject>() {

			@Override
			public void done(List<ParseObject> objects, ParseException e) {
				if (listener != null)
					listener.done(objects, ParseErrorHandler.handle(e));

			}
		});
	}

	/**
	 * Combines accepted, unhidden friendships userObj sent with unhidden ones userObj received, so
	 * a pending request that userObj sent is left out.
	 */
	public static void getFriendListIncludeReceiveRequest(ParseUser userObj,
			final ObjectListListener listener) {
		ParseQuery<ParseObject> query1 = ParseQuery.getQuery("FriendShip");
		query1.whereEqualTo("fromUser", userObj);
		query1.whereNotEqualTo("fromUserHiddenMe", true);
		query1.whereEqualTo("isAccepted", true);

		// received friendships are returned whether accepted or not
		ParseQuery<ParseObject> query2 = ParseQuery.getQuery("FriendShip");
		query2.whereEqualTo("toUser", userObj);
		query2.whereNotEqualTo("toUserHiddenMe", true);

		List<ParseQuery<ParseObject>> queries = new ArrayList<ParseQuery<ParseObject>>();
		queries.add(query1);
		queries.add(query2);

		ParseQuery<ParseObject> mainQuery = ParseQuery.or(queries);
		mainQuery.include("fromUser");
		mainQuery.include("toUser");
		mainQuery.setLimit(ParseConstants.QUERY_FETCH_MAX_COUNT);
		mainQuery.findInBackground(new FindCallback<ParseObject>() {

			@Override
			public void done(List<ParseObject> objects, ParseException e) {
				if (listener != null)
					listener.done(objects, ParseErrorHandler.handle(e));

			}
		});
	}

	/**
	 * Creates one pending FriendShip per user in needFriendObjList, with the current user as
	 * fromUser and the same default settings on both sides, and saves them in one batch.
	 */
	public static void sendFriendRequest(
			final ArrayList<ParseUser> needFriendObjList,
			final ExceptionListener listener) {
		final ArrayList<ParseObject> friendshiObjList = new ArrayList<ParseObject>();

		for (int i = 0; i < needFriendObjList.size(); i++) {
			final ParseObject friendRequestObj = new ParseObject("FriendShip");

			friendRequestObj.put("fromUser", ParseUser.getCurrentUser());
			friendRequestObj.put("fromUserVibrate", true);
			friendRequestObj.put("fromUserNotificationSound", -1);
			// Stars start false here, unlike the true defaults of the instance fields.
			friendRequestObj.put("fromUserStar", false);
			friendRequestObj.put("fromUserHiddenMe", false);

			friendRequestObj.put("toUser", needFriendObjList.get(i));
			friendRequestObj.put("toUserVibrate", true);
			friendRequestObj.put("toUserNotificationSound", -1);
			friendRequestObj.put("toUserStar", false);
			friendRequestObj.put("toUserHiddenMe", false);
			friendRequestObj.put("isAccepted", false);

			friendshiObjList.add(friendRequestObj);
		}

		ParseObject.saveAllInBackground(friendshiObjList, new SaveCallback() {

			@Override
			public void done(ParseException e) {
				// Pushes go out only if the whole batch saved; the listener is called in both
				// cases, after any pushes.
				if (e == null) {
					// send notification.
					String pushMsg = String.format(
							SideKickApp.getContext().getString(
									R.string.noti_sent_friend_request),
							UserModel.GetName(ParseUser.getCurrentUser()));

					// friendshiObjList was filled in the same order as needFriendObjList, so index
					// i pairs each recipient with its own new FriendShip for the push.
					for (int i = 0; i < needFriendObjList.size(); i++) {
						ParseUser friendObj = needFriendObjList.get(i);
						ParseObject friendshipObj = friendshiObjList.get(i);

						PushNoti.sendPush(
								NotificationModel.TYPE_FRIEND_REQEUEST,
								pushMsg, friendObj, friendshipObj, null);
					}
				}

				if (listener != null)
					listener.done(ParseErrorHandler.handle(e));
			}
		});
	}

	/**
	 * Finds the accepted friendship between user1 and user2 in either direction and delivers the
	 * first match, so a pending request between them is not returned; its error goes through
	 * handleLookup rather than handle.
	 */
	public static void getFriendship(ParseUser user1, ParseUser user2,
			final ObjectListener listener) {
		ParseQuery<ParseObject> query1 = ParseQuery.getQuery("FriendShip");
		query1.whereEqualTo("fromUser", user1);
		query1.whereEqualTo("toUser", user2);

		ParseQuery<ParseObject> query2 = ParseQuery.getQuery("FriendShip");
		query2.whereEqualTo("fromUser", user2);
		query2.whereEqualTo("toUser", user1);

		List<ParseQuery<ParseObject>> queries = new ArrayList<ParseQuery<ParseObject>>();
		queries.add(query1);
		queries.add(query2);

		ParseQuery<ParseObject> mainQuery = ParseQuery.or(queries);
		mainQuery.whereEqualTo("isAccepted", true); // Get friendship that
													// accepted
		mainQuery.include("fromUser");
		mainQuery.include("toUser");
		mainQuery.getFirstInBackground(new GetCallback<ParseObject>() {

			@Override
			public void done(ParseObject object, ParseException e) {
				if (listener != null)
					listener.done(object, ParseErrorHandler.handleLookup(e));

			}
		});
	}

	/**
	 * Shows the ringtone name at ringtoneIndex, or the NA string for any index outside the array;
	 * for example, the default -1 or an index equal to the array length both show NA.
	 */
	public static void SetRingtonName(Context context, TextView txt_noti,
			int ringtoneIndex) {

		String[] ringtoneArr = AppGlobals.getRingtoneList(context);

		if (ringtoneIndex < 0 || ringtoneIndex >= ringtoneArr.length)
			txt_noti.setText(R.string.NA);

		else
			txt_noti.setText(ringtoneArr[ringtoneIndex]);
	}

	/**
	 * Deletes every friendship of userObj, sent or received, accepted or pending, in one batch;
	 * the lookup error arrives already converted to a string, so it is passed on unchanged.
	 */
	public static void Delete(ParseUser userObj,
			final ExceptionListener listener) {
		getFriendListIncludeAllRequest(userObj, new ObjectListListener() {

			@Override
			public void done(List<ParseObject> objList, String error) {
				if (objList != null && objList.size() > 0) {
					ParseObject.deleteAllInBackground(objList,
							new DeleteCallback() {
								@Override
								public void done(ParseException e) {
									if (listener != null) {
										listener.done(ParseErrorHandler
												.handle(e));
									}
								}
							});
				} else {
					if (listener != null) {
						// An empty result reports null; a failed lookup reports its error.
						listener.done(error);
					}
				}
			}
		});
	}
}
