/*
 * Polls the battery level once a minute while a user is logged in. When the level crosses the
 * user's low-battery threshold, it flips the isLowBattery flag on the current Parse user. On a
 * switch to low, it gathers the friends whose side of the friendship is starred and sends them a
 * chat message with the level and last location. It then sends each of them a push. isUpdating
 * keeps a second update from starting until the current callback chain resets it.
 */
package com.solbelor.sidekick.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;

import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.solbelor.sidekick.AppConstant;
import com.solbelor.sidekick.AppPreference;
import com.solbelor.sidekick.R;
import com.solbelor.sidekick.SideKickApp;
import com.solbelor.sidekick.listener.ExceptionListener;
import com.solbelor.sidekick.listener.ObjectListListener;
import com.solbelor.sidekick.model.ChatModel;
import com.solbelor.sidekick.model.FriendShipModel;
import com.solbelor.sidekick.model.NotificationModel;
import com.solbelor.sidekick.model.UserModel;
import com.solbelor.sidekick.push.PushNoti;

import java.util.ArrayList;
import java.util.List;

/*
 * This is the service that monitor battery state 
 * When a state changed,
 * update to the server
 */

public class BatteryMonitorService extends Service {
	/**
	 * This flag is static so Starter can check it without an instance; it is set on each start and
	 * cleared on destroy.
	 */
	private static boolean isRunning = false;
	/**
	 * Set before updateBatteryInfo and reset in each branch of its callback chain, so a failed
	 * save or an empty star list lets a later poll try again.
	 */
	private boolean isUpdating = false;
	public static BatteryMonitorService instance;

	public static boolean isRunning() {
		return isRunning;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		// Each start restarts the polling loop on the one Handler, which drops the pending check.
		isRunning = true;
		// The Handler binds to the thread running onStart, which is the main thread, so each check
		// runs there.
		if (mHandler == null) mHandler = new Handler();
		startRepeatTask();
	}

	@Override
	public void onCreate() {
		// code to execute when the service is first created
		super.onCreate();

		instance = this;
	}

	@Override
	public void onDestroy() {
		isRunning = false;
		if (mHandler != null) mHandler.removeCallbacks(mRunnable);
		super.onDestroy();
	}

	static Handler mHandler;
	static Runnable mRunnable;

	private void startRepeatTask() {
		// Removing the old Runnable before replacing the reference keeps two loops from running at
		// once.
		mHandler.removeCallbacks(mRunnable);

		mRunnable = new Runnable() {
			@Override
			public void run() {
				try {
					ParseUser userObj = ParseUser.getCurrentUser();
					if (userObj == null)
						return;
					// Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast
					// just returns its last intent.
					Intent batteryIntent = SideKickApp.getContext()
							.registerReceiver(
									null,
									new IntentFilter(
											Intent.ACTION_BATTERY_CHANGED));
					int level = batteryIntent.getIntExtra(
							BatteryManager.EXTRA_LEVEL, -1);
					int scale = batteryIntent.getIntExtra(
							BatteryManager.EXTRA_SCALE, -1);

					// Error checking that probably isn't needed but I added
					// just in case.
					if (level == -1 || scale == -1)
						return;

					// Example: level 45 of scale 200 gives 0.225 * 100, which is truncated to 22
					// percent.
					int currentLevel = (int) (((float) level / scale) * 100.0f);
					int batteryLowAtIndex = AppPreference.getInt(
							"BATTERY_LOW_AT", UserModel.DEFAULT_BATTERY_LOW_AT);
					// The preference stores an index into BATTERY_LOW_AT_ARR, not a percentage.
					int batteryLowAt = AppConstant.BATTERY_LOW_AT_ARR[batteryLowAtIndex];
					boolean isCurrentLowBattery = userObj
							.getBoolean("isLowBattery");
					// Only a crossing triggers an update. With a threshold of 20, a level of 15
					// while not flagged low, or 25 while flagged low, flips the flag; a level of
					// exactly 20 changes nothing.
					if ((isCurrentLowBattery && (currentLevel > batteryLowAt))
							|| (!isCurrentLowBattery && (currentLevel < batteryLowAt))) {
						if (isUpdating == false) {
							isUpdating = true;
							boolean newLowBattery = !isCurrentLowBattery;
							updateBatteryInfo(newLowBattery, currentLevel);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// 1분마다 갱신
					long intervalTime = 1 * 60000;
					// This is posted in finally, so the next check is scheduled even when no user
					// is logged in, the battery extras are missing or an exception occurs.
					mHandler.postDelayed(mRunnable, intervalTime);
				}
			}
		};
		// The first check runs at once on the calling thread, not after a delay.
		mRunnable.run();
	}

	private void updateBatteryInfo(final boolean newLowBattery,
			final int currentLevel) {
		final ParseUser userObj = ParseUser.getCurrentUser();
		userObj.put("isLowBattery", newLowBattery);
		userObj.saveInBackground(new SaveCallback() {
			@Override
			public void done(ParseException e) {
				if (e == null) {
					if (newLowBattery) {
						FriendShipModel.getFriendList(userObj,
								new ObjectListListener() {
									@Override
									public void done(List<ParseObject> list,
											String error) {
										if (error == null) {
											final ArrayList<ParseUser> starUsers = new ArrayList<ParseUser>();
											final ArrayList<ParseObject> starFriendships = new ArrayList<ParseObject>();
											// The friend is whichever side of the friendship is
											// not the current user, and the star flag read is that
											// friend's side.
											for (ParseObject friendshipObj : list) {
												FriendShipModel model = new FriendShipModel();
												model.parse(friendshipObj);

												ParseUser friendObj;
												boolean isStar;
												if (UserModel.isEqual(
														model.fromUser,
														ParseUser.getCurrentUser())) {
													friendObj = model.toUser;
													isStar = model.toUserStar;
												} else {
													friendObj = model.fromUser;
													isStar = model.fromUserStar;
												}
												if (friendObj != null && isStar) {
													starUsers.add(friendObj);
													starFriendships
															.add(friendshipObj);
												}
											}

											if (starUsers.size() > 0) {
												ParseGeoPoint currentPoint = UserModel
														.GetLastGeoPoint();
												String message = String.format(
														SideKickApp
																.getContext()
																.getString(
																		R.string.msg_battery_low),
														currentLevel,
														currentPoint
																.getLatitude(),
														currentPoint
																.getLongitude());
												ChatModel
														.sendBatteryLowMessage(
																starUsers,
																message,
																currentPoint,
																new ExceptionListener() {
																	@Override
																	public void done(
																			String error) {
																		if (error == null) {
																			String pushStr = String
																					.format(SideKickApp
																							.getContext()
																							.getString(
																									R.string.noti_chat_battery),
																							UserModel
																									.GetName(ParseUser
																											.getCurrentUser()));
																			// starUsers and starFriendships were filled
																			// together, so index i pairs each user with the
																			// friendship whose settings PushNoti reads.
																			for (int i = 0; i < starUsers
																					.size(); i++) {
																				ParseUser toUserObj = starUsers
																						.get(i);
																				ParseObject friendshipObj = starFriendships
																						.get(i);
																				// A null listener leaves push failures unreported.
																				PushNoti.sendPush(
																						NotificationModel.TYPE_LOW_BATTERY,
																						pushStr,
																						toUserObj,
																						friendshipObj,
																						null);
																			}
																		}

																		// Reached whether or not the chat message succeeded,
																		// which ends this update.
																		isUpdating = false;
																	}
																});
											} else
												isUpdating = false;
										} else
											isUpdating = false;
									}
								});
					} else
						isUpdating = false;
				} else
					isUpdating = false;
			}
		});
	}
}
