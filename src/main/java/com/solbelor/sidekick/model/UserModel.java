/*
 * Wraps Parse user records for the app: account lookup, sign-up, login, logout and deletion, plus
 * display helpers for names, distances, stars, hidden flags and trial days. The async methods
 * chain Parse background calls and report to a listener with the error passed through
 * ParseErrorHandler. Location comes from GetLastGeoPoint, which prefers the live fix in
 * LocationUtil over the stored lonLat; UpdateLocation saves it and broadcasts map and profile
 * refreshes. Friendship helpers read or write the fromUser or toUser half of a friendship object,
 * depending on which side matches the given user. Trial length is set by Register (90 days) and
 * tested by IsTrialUse (91 days or less).
 */
package com.solbelor.sidekick.model;

import android.text.TextUtils;
import android.widget.TextView;

import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.LogInCallback;
import com.parse.LogOutCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;
import com.solbelor.sidekick.AppConstant;
import com.solbelor.sidekick.AppGlobals;
import com.solbelor.sidekick.AppPreference;
import com.solbelor.sidekick.R;
import com.solbelor.sidekick.SideKickApp;
import com.solbelor.sidekick.listener.BooleanListener;
import com.solbelor.sidekick.listener.ExceptionListener;
import com.solbelor.sidekick.listener.ObjectListener;
import com.solbelor.sidekick.listener.UserListListener;
import com.solbelor.sidekick.listener.UserListener;
import com.solbelor.sidekick.ui.activity.FindPhoneActivity;
import com.solbelor.sidekick.ui.activity.MainActivity;
import com.solbelor.sidekick.util.DateTimeUtils;
import com.solbelor.sidekick.util.LocationUtil;
import com.solbelor.sidekick.util.MyMath;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class UserModel {

	public static final int AVATAR_SIZE = 256;
	public static final int MARKER_SIZE = 320;
	public static final String DEFAULT_PASSWORD = "DEFAULT_PASSWORD_PLACEHOLDER";
	/**
	 * GetDistanceString compares the UNIT preference to this value: a match gives miles and feet,
	 * and any other stored value gives metres and kilometres.
	 */
	public static final String DEFAULT_UNIT = "feet";

	public final static int DEFAULT_LOCATION_SYNC_FREQUENCY = 3;
	public final static int DEFAULT_MAP_SYNC_FREQUENCY = 3;
	public final static int DEFAULT_BATTERY_LOW_AT = 1;
	public final static int DEFAULT_NOTIFICATION_SOUND = -1;

	public String email = "";
	public String username = "";
	public String fullName = "";
	public ParseGeoPoint lonLat = new ParseGeoPoint();
	public boolean isHiddenOnMap = false;
	public boolean isLowBattery = false;
	public Date expiredDate;
	public ParseFile avatar;

	/**
	 * Copies the user's fields into this instance; a null user leaves the defaults above
	 * untouched.
	 */
	public void parse(ParseUser userObj){
		if(userObj != null){
			this.avatar 		    = userObj.getParseFile("avatar");
			this.email 			= userObj.getEmail ();
			this.username 		= userObj.getUsername();
			this.fullName 		= userObj.getString("fullName");
			this.lonLat 		= userObj.getParseGeoPoint("lonLat");
			this.isHiddenOnMap = userObj.getBoolean("isHiddenOnMap");
			this.isLowBattery = userObj.getBoolean("isLowBattery");
			this.expiredDate = userObj.getDate("expiredDate");
		}
	}

	/**
	 * Finds the first user whose phoneNum or lowercased email matches, so either field already in
	 * use counts as taken; the listener gets that user, or null when there is none.
	 */
	public static void isPhoneNumberExist(String phoneNum, String email, final UserListener listener){

		ParseQuery<ParseUser> queryPhone =  ParseUser.getQuery();
		queryPhone.whereEqualTo("phoneNum", phoneNum);
		ParseQuery<ParseUser> queryEmail =  ParseUser.getQuery();
		queryEmail.whereEqualTo("email", email.toLowerCase(Locale.getDefault()));

		List<ParseQuery<ParseUser>> queries = new ArrayList<>();
		queries.add(queryPhone);
		queries.add(queryEmail);
		ParseQuery<ParseUser> firstQuery = ParseQuery.or(queries);
		firstQuery.getFirstInBackground(new GetCallback<ParseUser>() {
			@Override
			public void done(ParseUser userObj, ParseException e) {
				if(listener != null) listener.done(userObj, ParseErrorHandler.handleLookup(e));
			}
		});
	}

	/**
	 * Unlike isPhoneNumberExist, both constraints sit on one query, so a user is found only when
	 * phone and lowercased email belong to the same record.
	 */
	public static void isPhoneAndEmailMatched(String phoneNum, String email, final UserListener listener){

		ParseQuery<ParseUser> queryPhone =  ParseUser.getQuery();
		queryPhone.whereEqualTo("phoneNum", phoneNum);
		queryPhone.whereEqualTo("email",    email.toLowerCase(Locale.getDefault()));

		queryPhone.getFirstInBackground(new GetCallback<ParseUser>() {
			@Override
			public void done(ParseUser userObj, ParseException e) {
				if (listener != null) listener.done(userObj, ParseErrorHandler.handleLookup(e));
			}
		});
	}

	/**
	 * Two steps: first find the user with this phone and email, then check the code against that
	 * user through VerificationCodeModel; the listener gets true only when a matching code object
	 * comes back.
	 */
	public static void isPhoneEmailCodeMatched(String phone, String email, final String code, final BooleanListener listener){
		ParseQuery<ParseUser> queryPhone =  ParseUser.getQuery();
		queryPhone.whereEqualTo("phoneNum", phone);
		queryPhone.whereEqualTo("email",    email.toLowerCase(Locale.getDefault()));

		queryPhone.getFirstInBackground(new GetCallback<ParseUser>() {
			@Override
			public void done(ParseUser userObj, ParseException e) {
				if(e == null) {
					VerificationCodeModel.Get(userObj, code, new ObjectListener() {
						@Override
						public void done(ParseObject object, String errorText) {
							if (listener != null){
								listener.done(object != null, errorText);
							}
						}
					});
				}else {
					// Reached when the user lookup fails, so no code check is made and the result
					// is false.
					if (listener != null) listener.done(false, ParseErrorHandler.handleLookup(e));
				}
			}
		});
	}

	/**
	 * Username and email are both the lowercased email, so Login, which also lowercases, finds the
	 * account whatever case the user typed.
	 */
	public static void Register(String phoneNumber, String email, final UserListener listener){
		final ParseUser userObj = new ParseUser();
		String emailLowerCase = email.toLowerCase(Locale.getDefault());
		userObj.setUsername(emailLowerCase);
		userObj.setEmail   (emailLowerCase);
		userObj.setPassword(DEFAULT_PASSWORD);

		userObj.put("phoneNum", phoneNumber);
		userObj.put("lonLat", UserModel.GetLastGeoPoint());
		userObj.put("isHiddenOnMap", false);
		userObj.put("isLowBattery", false);

		Calendar calendar = Calendar.getInstance();
		// Starts a 90-day trial from sign-up; IsTrialUse treats any expiry gap of 91 days or less
		// as still a trial.
		calendar.add(Calendar.DATE, 90);
		userObj.put("expiredDate", calendar.getTime());

		userObj.signUpInBackground(new SignUpCallback() {
			@Override
			public void done(ParseException e) {
				if(listener != null ) listener.done(userObj, ParseErrorHandler.handle(e));
			}
		});
	}

	public static void Login(String usernameEmail, String password, final UserListener listener){
		// The account is reached by lowercased username and the fixed default password.
		ParseUser.logInInBackground(usernameEmail.toLowerCase(Locale.getDefault()), DEFAULT_PASSWORD, new LogInCallback() {
			@Override
			public void done(final ParseUser userObj, ParseException e) {
				if(e == null){
					ParseInstallation installation = ParseInstallation.getCurrentInstallation();
					// Ties this device's installation to the user; Logout removes the link and
					// Delete removes every installation that has it.
					installation.put("owner", userObj);
					installation.saveInBackground(new SaveCallback()
					{
						public void done(ParseException e)
						{
							// Runs once the installation save finishes, whether or not it failed;
							// the location save is started without waiting, and the listener gets
							// the installation save's error.
							userObj.put("lonLat", UserModel.GetLastGeoPoint());
							userObj.saveInBackground();
							if(listener != null ) listener.done(userObj, ParseErrorHandler.handle(e));
						}
					});
				}else if (listener != null){
					listener.done(null, ParseErrorHandler.handle(e));
				}
			}
		});
	}

	public static void Logout(final ExceptionListener listener){
		ParseInstallation installation = ParseInstallation.getCurrentInstallation();
		// The owner link is removed before logging out, and logout goes ahead even if this save
		// fails; only a logout error reaches the listener.
		installation.remove("owner");
		installation.saveInBackground(new SaveCallback() {
			@Override
			public void done(ParseException e) {
				ParseUser.logOutInBackground(new LogOutCallback() {
					@Override
					public void done(ParseException e) {
						if(e == null){
							if(listener != null ) listener.done(null);
						}else{
							if(listener != null ) listener.done(ParseErrorHandler.handle(e));
						}
					}
				});
			}
		});
	}

	public static void GetUserByUsername(String username, final UserListener listener) {
		ParseQuery<ParseUser> query = ParseUser.getQuery();
		query.whereEqualTo("username", username);
		query.getFirstInBackground(new GetCallback<ParseUser>() {

			@Override
			public void done(ParseUser userObj, ParseException e) {
				if(listener != null) listener.done(userObj, ParseErrorHandler.handle(e));
			}

		});
	}

	/**
	 * Substring match on username, full name, phone or email, combined with OR and capped at
	 * QUERY_FETCH_MAX_COUNT; the key is used as given, with no lowercasing.
	 */
	public static void SearchUser( String searchKey, final UserListListener listener){
		ParseQuery<ParseUser> queryUsername =  ParseUser.getQuery();
		queryUsername.whereContains("username", searchKey);
		ParseQuery<ParseUser> queryFullName =  ParseUser.getQuery();
		queryFullName.whereContains("fullName", searchKey);
		ParseQuery<ParseUser> queryPhone =  ParseUser.getQuery();
		queryPhone.whereContains("phoneNum", searchKey);
		ParseQuery<ParseUser> queryEmail =  ParseUser.getQuery();
		queryEmail.whereContains("email", searchKey);

		List<ParseQuery<ParseUser>> queries = new ArrayList<>();
		queries.add(queryUsername);
		queries.add(queryFullName);
		queries.add(queryPhone);
		queries.add(queryEmail);

		ParseQuery<ParseUser> mainQuery = ParseQuery.or(queries);
		mainQuery.setLimit(ParseConstants.QUERY_FETCH_MAX_COUNT);
		mainQuery.findInBackground(new FindCallback<ParseUser>() {
			@Override
			public void done(List<ParseUser> userList, ParseException e) {
				if (listener != null)
					listener.done(userList, ParseErrorHandler.handle(e));
			}
		});
	}

	/**
	 * Two users are equal when their objectIds match; a null on either side always gives false.
	 */
	public static boolean isEqual(ParseUser userObj1, ParseUser userObj2){
		if(userObj1 == null || userObj2 == null){
			return false;
		} else {
			return userObj1.getObjectId().equals(userObj2.getObjectId());
		}
	}

	/**
	 * Distance from the current position given by GetLastGeoPoint; -1 marks an unknown point,
	 * which GetDistanceString turns into the NA text.
	 */
	public static double GetDistanceInMeter(ParseGeoPoint currentGpsLonLat){
		if(currentGpsLonLat == null) {
			return -1;
		} else {
			return UserModel.GetLastGeoPoint().distanceInKilometersTo(currentGpsLonLat) * 1000;
		}
	}

	public static double GetDistanceInMeter(ParseUser userObj){
		if(userObj == null) {
			return -1;
		} else {
			return GetDistanceInMeter(userObj.getParseGeoPoint("lonLat"));
		}
	}

	/**
	 * Negative input gives NA. In the feet unit, under one mile is shown in feet and one mile or
	 * more in miles; otherwise over 1000 m is shown in km, so 1500 gives 1.5km while exactly 1000
	 * stays 1000.0m.
	 */
	public static String GetDistanceString(double distancInMeter){
		String resultString;
		String resultUnit = AppPreference.getStr("UNIT", DEFAULT_UNIT);

		if(distancInMeter < 0){ // unknown distance
			resultString = SideKickApp.getContext().getString(R.string.NA);
		} else if (DEFAULT_UNIT.equals(resultUnit)){ // feet
			double distanceInMile = MyMath.meterToMile(distancInMeter);
			if(distanceInMile < 1.0){
				// Miles to yards (1760) and then to feet (3): 0.5 mi gives 2640.0ft.
				double distanceInFeet = 1760 * distanceInMile * 3.0;
				resultString = String.format(Locale.getDefault(), "%.1fft", distanceInFeet);
			}else {
				resultString = String.format(Locale.getDefault(), "%.1fmi", distanceInMile);
			}
		} else { // Meters
			if(distancInMeter > 1000.0){
				resultString = String.format(Locale.getDefault(), "%.1fkm", distancInMeter/1000);
			} else {
				resultString = String.format(Locale.getDefault(), "%.1fm", distancInMeter);
			}
		}
		return resultString;
	}

	public static String GetDistanceString(ParseGeoPoint currentGpsLonLat){
		if(currentGpsLonLat == null) {
			return SideKickApp.getContext().getString(R.string.NA);
		}

		return GetDistanceString(GetDistanceInMeter(currentGpsLonLat));
	}

	public static String GetDistanceString(ParseUser userObj){
		if(userObj == null) {
			return SideKickApp.getContext().getString(R.string.NA);
		}

		return GetDistanceString(userObj.getParseGeoPoint("lonLat"));
	}

	/**
	 * Falls back to the email when fullName is empty or missing.
	 */
	public static String GetName(ParseUser userObj){
		if(userObj == null) {
			return SideKickApp.getContext().getString(R.string.NA);
		}else{
			String nameStr = userObj.getString("fullName");
			if(TextUtils.isEmpty(nameStr)){
				nameStr = userObj.getEmail();
			}
			return nameStr;
		}
	}

	/**
	 * The short name is read from the friendship side whose user matches loginUser; if fromUser is
	 * not that user, including when it is null, the toUser side is used, and an empty value
	 * becomes NA.
	 */
	public static String GetShortName(ParseUser loginUser, ParseObject friendshipObj){
		String shortNameStr;
		ParseUser fromUserObj = friendshipObj.getParseUser("fromUser");
		if(isEqual(fromUserObj, loginUser)){
			shortNameStr = friendshipObj.getString("fromUserShortName");
			if(TextUtils.isEmpty(shortNameStr)){
				shortNameStr = SideKickApp.getContext().getString(R.string.NA);
			}
		} else {
			shortNameStr = friendshipObj.getString("toUserShortName");
			if(TextUtils.isEmpty(shortNameStr)){
				shortNameStr = SideKickApp.getContext().getString(R.string.NA);
			}
		}
		return shortNameStr;
	}

	public static String GetFullnameAndShortName(ParseUser userObj, ParseObject friendshipObj){
		String fullnameStr;
		if(userObj == null) {
			return SideKickApp.getContext().getString(R.string.NA);
		} else {
			fullnameStr = userObj.getString("fullName");
			if(TextUtils.isEmpty(fullnameStr)){
				fullnameStr = userObj.getEmail();
			}
			// A short name is appended only when one exists, since GetShortName returns NA
			// otherwise; the result looks like "Full Name (short)".
			if(friendshipObj != null){
				String shortNameStr = GetShortName(userObj, friendshipObj);
				if(!shortNameStr.equals(SideKickApp.getContext().getString(R.string.NA))){
					fullnameStr = String.format("%s (%s)", fullnameStr, shortNameStr);
				}
			}
			return fullnameStr;
		}
	}

	/**
	 * Reads the star flag from the same side GetShortName would choose for loginUser.
	 */
	public static boolean GetStarStatus(ParseUser loginUser, ParseObject friendshipObj){
		ParseUser fromUserObj = friendshipObj.getParseUser("fromUser");
		if(isEqual(fromUserObj, loginUser)){
			return friendshipObj.getBoolean("fromUserStar");
		} else {
			return friendshipObj.getBoolean("toUserStar");
		}
	}

	public static boolean GetHiddenStatus(ParseUser loginUser, ParseObject friendshipObj){
		ParseUser fromUserObj = friendshipObj.getParseUser("fromUser");
		if(isEqual(fromUserObj, loginUser)){
			return friendshipObj.getBoolean("fromUserHiddenMe");
		} else {
			return friendshipObj.getBoolean("toUserHiddenMe");
		}
	}

	/**
	 * Only changes the object, with no save. Hiding on one side clears the other side's flag, so
	 * both flags are never left true by this call; unhiding leaves the other side as it was.
	 */
	public static void SetHiddenStatus(ParseUser loginUser, ParseObject friendshipObj, boolean bStatus){
		ParseUser fromUserObj = friendshipObj.getParseUser("fromUser");
		if(isEqual(fromUserObj, loginUser)){
			friendshipObj.put("fromUserHiddenMe", bStatus);
			if(bStatus){
				friendshipObj.put("toUserHiddenMe", false);
			}
		} else {
			friendshipObj.put("toUserHiddenMe", bStatus);
			if(bStatus){
				friendshipObj.put("fromUserHiddenMe", false);
			}
		}
	}

	/**
	 * The displayed user is passed as the matching user, so the star and short name come from that
	 * user's side of the friendship; the star goes on the left or right edge, and any star is
	 * cleared when it is not set.
	 */
	public static void SetStarFullnameShortName(TextView txt_name, ParseUser userObj, ParseObject friendshipObj, boolean leftSide){
		txt_name.setText(UserModel.GetFullnameAndShortName(userObj, friendshipObj));
		boolean starStatus = UserModel.GetStarStatus(userObj, friendshipObj);
		if(starStatus){
			if(leftSide){
				txt_name.setCompoundDrawablesWithIntrinsicBounds(R.drawable.star, 0, 0, 0);
			}else {
				txt_name.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.star, 0);
			}
		} else {
			txt_name.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
		}
	}

	public static void SetLocationiconDistance(TextView txt_dist, ParseUser userObj){
		txt_dist.setText(UserModel.GetDistanceString(userObj));
		// Hidden users get the translucent location icon beside the distance.
		boolean isHiddenOnMap = userObj.getBoolean("isHiddenOnMap");
		if(isHiddenOnMap){
			txt_dist.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_location_green_trans, 0, 0, 0);
		} else {
			txt_dist.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_location_green       , 0, 0, 0);
		}
	}

	public static String GetLastUpdateAt(ParseUser userObj){
		// "hh:mm aa" gives a 12-hour time with an AM/PM marker, taken from the record's last
		// update.
		return "Last Updated At: " + DateTimeUtils.dateToString(userObj.getUpdatedAt(), "hh:mm aa");
	}

	/**
	 * The difference is in milliseconds, divided down to whole days and truncated. An account left
	 * at its 90-day sign-up expiry gives 90, which is a trial; after PutBoughtDays adds 30 days,
	 * it is 120 or more and no longer a trial.
	 */
	public static boolean IsTrialUse(){
		ParseUser userObj = ParseUser.getCurrentUser();
		Date expiredDate = userObj.getDate("expiredDate");
		long diffSeconds = expiredDate.getTime() - userObj.getCreatedAt().getTime();
		int diffDays = (int) (diffSeconds / 1000 / 60 / 60 / 24);
		return diffDays <= 91;
	}

	/**
	 * Whole days until expiry, truncated and never negative: 36 hours left gives 1, and a date
	 * already passed gives 0.
	 */
	public static int GetRemainedDate(){
		ParseUser userObj = ParseUser.getCurrentUser();
		Date expiredDate = userObj.getDate("expiredDate");
		long diffSeconds = expiredDate.getTime() - new Date().getTime();
		int diffDays = (int) (diffSeconds / 1000 / 60 / 60 / 24);
		if(diffDays < 0) diffDays = 0;
		return diffDays;
	}

	/**
	 * Records a purchase of days on the user, unsaved: expiredDate moves on by days from the later of
	 * now and the current expiredDate.
	 */
	public static void PutBoughtDays(ParseUser userObj, int days){
		Calendar cal = Calendar.getInstance();
		Date currentExpiredDate = userObj.getDate("expiredDate");
		// With 10 days still left, buying 30 puts expiry 40 days from now; if it expired last
		// week, 30 days are counted from now.
		if (currentExpiredDate != null && currentExpiredDate.after(cal.getTime())) {
			cal.setTime(currentExpiredDate);
		}
		cal.add(Calendar.DATE, days);
		userObj.put("expiredDate", cal.getTime());
		userObj.put("boughtDate", Calendar.getInstance().getTime());
		userObj.put("boughtVersionCode", AppGlobals.getVersionCode());
		userObj.put("boughtSuccess", true);
	}

	/**
	 * Shared across calls so only one location save runs at a time; UpdateLocation drops points
	 * that arrive while a save is running rather than queuing them.
	 */
	static boolean isUpdatingLocation = false;
	/**
	 * Starts from the current user's stored lonLat and replaces it with the live fix when
	 * LocationUtil has one; with neither a user nor a fix it returns a new ParseGeoPoint.
	 */
	public static ParseGeoPoint GetLastGeoPoint(){
		ParseGeoPoint currPoint = new ParseGeoPoint();
		if(ParseUser.getCurrentUser() != null){
			currPoint  = ParseUser.getCurrentUser().getParseGeoPoint("lonLat");
		}
		if(LocationUtil.getInstance() != null && LocationUtil.getInstance().mCurrentLocation != null){
			currPoint  = new ParseGeoPoint(
					LocationUtil.getInstance().mCurrentLocation.getLatitude(),
					LocationUtil.getInstance().mCurrentLocation.getLongitude());
		}

		return currPoint;
	}

	public static void UpdateLocation(ParseGeoPoint geoPoint){
		final ParseUser currUserObj = ParseUser.getCurrentUser();
		// Skips the call when nobody is logged in or a save is still running.
		if(currUserObj != null && isUpdatingLocation == false){
			isUpdatingLocation = true;

			currUserObj.put("lonLat", geoPoint);

			currUserObj.saveInBackground(new SaveCallback() {
				@Override
				public void done(ParseException e) {
					// Cleared before broadcasting so a refresh can start the next update; the
					// broadcasts go out even when the save failed.
					isUpdatingLocation = false;
					MainActivity.sendBroadcast(AppConstant.MY_ACTION_REFRESH_MAP, null);
					// MainActivity's broadcast reaches FindPhoneActivity as well; a second one made it take each move twice.
					if (MainActivity.instance == null) FindPhoneActivity.sendBroadcast(AppConstant.MY_ACTION_REFRESH_MAP, null);
					// Tells the profile screen to reload after every location save.
					MainActivity.sendBroadcast(AppConstant.MY_ACTION_UPDATE_PROFILE, null);
				}
			});
		}
	}

	/**
	 * Deletes the user's installations first, at most QUERY_FETCH_MAX_COUNT of them, and only then
	 * the user; if none are found, or the lookup fails, the user is deleted straight away.
	 */
	public static void Delete(final ParseUser userObj, final ExceptionListener listener){

		final ParseQuery<ParseInstallation> query = ParseInstallation.getQuery();
		query.whereEqualTo("owner", userObj);
		query.setLimit(ParseConstants.QUERY_FETCH_MAX_COUNT);
		query.findInBackground(new FindCallback<ParseInstallation>() {
			@Override
			public void done(List<ParseInstallation> installationList, ParseException e) {
				if(installationList != null && installationList.size() > 0){
					ParseObject.deleteAllInBackground(installationList, new DeleteCallback() {
						@Override
						public void done(ParseException e) {
							if(e == null){
								UserModel.deleteUser(userObj, listener);
							}else {
								// A failed installation delete stops the chain, so the user record
								// is kept.
								if(listener != null) listener.done(ParseErrorHandler.handle(e));
							}
						}
					});
				}else
					UserModel.deleteUser(userObj, listener);
			}

		});
	}

	/**
	 * Deletes only the user record; the listener gets the result passed through
	 * ParseErrorHandler.handle.
	 */
	static void deleteUser(ParseUser userObj, final ExceptionListener listener){
		userObj.deleteInBackground(new DeleteCallback() {
			@Override
			public void done(ParseException e) {
				if (listener != null) listener.done(ParseErrorHandler.handle(e));
			}
		});
	}
}
