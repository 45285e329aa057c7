/*
 * Names of the Parse tables and columns the app reads and writes, the keys of its push payloads,
 * and the row limit applied to queries. Two isExist overloads find an object in a list by object
 * id, and the compiler picks one by the static list and item types.
 */
package com.solbelor.sidekick.model;

import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.List;

public class ParseConstants {

	public static final String TBL_FRIEND_SHIP = "FriendShip";
	public static final String TBL_CHAT = "Chat";
	public static final String TBL_VERIFICATION_CODE = "VerificationCode";
	public static final String TBL_PLACE = "Place";

	/**
	 * Passed to setLimit in place queries, so one query returns at most 1000 rows and any more
	 * need further calls.
	 */
	public static final int	   QUERY_FETCH_MAX_COUNT = 1000;

	public static final String KEY_OBJECT_ID = "objectId";
	public static final String KEY_CREATED_AT = "createdAt";
	public static final String KEY_UPDATED_AT = "updatedAt";
	
	public static final String KEY_USERNAME = "username";	
	public static final String KEY_FULL_NAME = "fullName";
	public static final String KEY_SHORT_NAME = "shortName";
	public static final String KEY_PHONE_NUMBER = "phoneNum";
	public static final String KEY_EMAIL = "email";
	public static final String KEY_AVATAR = "avatar";
	public static final String KEY_IS_HIDDEN_ON_MAP = "isHiddenOnMap";
	public static final String KEY_IS_LOW_BATTERY = "isLowBattery";
	/**
	 * Holds a ParseGeoPoint on place rows.
	 */
	public static final String KEY_LON_LAT = "lonLat";
	public static final String KEY_VERSION_CODE = "versionCode";
	
	public static final String KEY_FROM_USER = "fromUser";
	public static final String KEY_TO_USER = "toUser";
	public static final String KEY_FROM_USER_SHORT_NAME = "fromUserShortName";
	public static final String KEY_TO_USER_SHORT_NAME = "toUserShortName";
	public static final String KEY_FROM_USER_STAR = "fromUserStar";
	public static final String KEY_TO_USER_STAR = "toUserStar";
	public static final String KEY_FROM_USER_NOTIFICATION_SOUND = "fromUserNotificationSound";
	public static final String KEY_TO_USER_NOTIFICATION_SOUND = "toUserNotificationSound";
	public static final String KEY_FROM_USER_VIBRATE = "fromUserVibrate";	
	public static final String KEY_TO_USER_VIBRATE = "toUserVibrate";
	
	public static final String KEY_FROM_USER_HIDDEN_ME = "fromUserHiddenMe";	
	public static final String KEY_TO_USER_HIDDEN_ME = "toUserHiddenMe";
	
	public static final String KEY_IS_ACCEPTED = "isAccepted";
	public static final String KEY_IS_READ = "isRead";
	public static final String KEY_MESSAGE = "message";	
	
	public static final String KEY_CODE = "code";
	public static final String KEY_EXPIRED_DATE = "expiredDate";
	public static final String KEY_BOUGHT_SUCCESS = "boughtSuccess";
	public static final String KEY_BOUGHT_VERSION_CODE = "boughtVersionCode";
	public static final String KEY_BOUGHT_DATE = "boughtDate";

	/**
	 * Place columns: owner is a user pointer, shareTo a list of users, and the two image keys hold
	 * one ParseFile and a list of ParseFiles.
	 */
	public static final String KEY_OWNER = "owner";
	public static final String KEY_NAME = "name";
	public static final String KEY_DESCRIPTION = "description";	
	public static final String KEY_SHARE_TO = "shareTo";
	public static final String KEY_SHARE_PLACE_IMAGE ="sharePlaceImage";
	public static final String KEY_SHARE_PLACE_GALLERY ="sharePlaceGallery";
	
	//----------------------------
	//Notification
	//----------------------------
	
	public static final String NOTI_ALERT = "alert";
	public static final String NOTI_SOUND = "sound";
	public static final String NOTI_BADGE = "badge";
	public static final String NOTI_TYPE = "type";
	public static final String NOTI_SENDER_ID = "senderId";
	public static final String NOTI_VIBRATE = "vibrate";	
	public static final String NOTI_NOTIFICATION_SOUND = "notiSound";	

    /**
     * Linear search that returns the index of the first element whose object id equals the item's,
     * or -1 when none matches or item is null; null elements are skipped. For a list [x, y] and an
     * item with y's id it returns 1.
     */
    public static int isExist(List<ParseObject> list, ParseObject item)
	{
		int result = -1;
    	for (int i=0; i<list.size();i++) {
    		if (list.get(i) != null && item != null && list.get(i).getObjectId().equals(item.getObjectId())) {
    			result = i;
    			// Breaking here keeps the first match when ids repeat.
    			break;
    		}
    	}  
    	return result;
	}

	/**
	 * Same search for users: a List<ParseUser> with a ParseUser item resolves here, while a
	 * ParseUser passed with a List<ParseObject> resolves to the first overload.
	 */
	public static int isExist(List<ParseUser> list, ParseUser item)
	{
		int result = -1;
    	for (int i=0; i<list.size();i++) {
    		if (list.get(i) != null && item != null && list.get(i).getObjectId().equals(item.getObjectId())) {
    			result = i;
    			break;
    		}
    	}
    	return result;
	}
	
}
