/*
 * Holds shared app-wide constants: string keys, action names, request codes, numeric thresholds
 * and parallel value/label arrays for settings choices, where each value array lines up index for
 * index with its label array.
 */
package com.solbelor.sidekick;

public class AppConstant {
	/**
	 * Each key's value is the same text as its own constant name, so two keys stay distinct as
	 * long as their names differ.
	 */
	public static final String EK_DATA = "EK_DATA";
	public static final String EK_SENDER_ID = "EK_SENDER_ID";
	public static final String EK_EMAIL = "EK_EMAIL";
	public static final String EK_PHONE = "EK_PHONE";
	public static final String EK_COUNTRY_CODE = "EK_COUNTRY_CODE";
	public static final String EK_INDEX = "EK_INDEX";
	public static final String EK_FRIEND_REQUEST = "EK_FRIEND_REQUEST";
	public static final String EK_SELETED_MARKER_IMAGE = "EK_SELETED_MARKER_IMAGE";
	public static final String EK_FLAG_DRAWABLE_ID = "EK_FLAG_DRAWABLE_ID";
	
	public static final String MY_ACTION_REFRESH_MAP = "MY_ACTION_REFRESH_MAP";
	public static final String MY_ACTION_UPDATE_PROFILE = "MY_ACTION_UPDATE_PROFILE";
	public static final String MY_ACTION_MESSAGE_COUNT_CHANGED = "MY_ACTION_MESSAGE_COUNT_CHANGED";

	public static final String SENDER_EMAIL = "notifications@mailer.example";
	/**
	 * Request codes run consecutively from 10001 to 10009 with no repeats, so a switch over them
	 * cannot match two cases.
	 */
	public static final int REQ_IMAGE_FROM_CAMERA = 10001;
	public static final int REQ_IMAGE_FROM_GALLERY = 10002;
	public static final int REQ_IMAGE_FROM_GALLERY_CROP = 10003;
	public static final int REQ_SEARCH_USER = 10004;

	public static final int REQ_EDIT_CONTACT = 10005;
	public static final int REQ_IMPORT_PHONE_CONTACT = 10006;
	public static final int REQ_INAPP_PURCHASE = 10007;
	public static final int REQ_SWIPE_PHOTO_ACTIVITY = 10008;
	public static final int REQ_IMAGE_FROM_SHARE = 10009;
	
	public static final double DISTANCE_RANGE_RING_LIGHT = 20;
	public static final double DISTANCE_RANGE_SONAR = 50;
	public static final double DISTANCE_RANGE_OF_TARGET = 1;
	public static final double LOCATION_ACCURACY_VALUE = 100;

	// Values in seconds, matching LOCATION_SYNC_FREQUENCY_LABEL_ARR
	public static final long[] LOCATION_SYNC_FREQUENCY_ARR = { 3, 10, 30, 60,
			60 * 2, 60 * 5 };
	/**
	 * Must stay the same length as the seconds array, six entries each; index 4 pairs 60 * 2 = 120
	 * seconds with "2 minutes".
	 */
	public static final String[] LOCATION_SYNC_FREQUENCY_LABEL_ARR = {
			"Instant", "10 seconds", "30 seconds", "1 mintue", "2 minutes",
			"5 minutes" };

	// Values in minutes, matching MAP_SYNC_FREQUENCY_LABEL_ARR
	public static final long[] MAP_SYNC_FREQUENCY_ARR = { 1, 2, 3, 5, 10, 15,
			20, 30, 45, 60 };
	/**
	 * Ten labels pair by index with the ten minute values; index 7 pairs 30 with "30 minutes".
	 */
	public static final String[] MAP_SYNC_FREQUENCY_LABEL_ARR = { "1 minute",
			"2 minutes", "3 minutes", "5 minutes", "10 minutes",
			"15 minutes", "20 minutes", "30 minutes", "45 minutes",
			"60 minutes" };

	/**
	 * Index 2 pairs the value 30 with the label "30%"; both arrays hold five entries.
	 */
	public static final int[] BATTERY_LOW_AT_ARR = { 10, 20, 30, 40, 50 };
	public static final String[] BATTERY_LOW_AT_LABEL_ARR = { "10%", "20%",
			"30%", "40%", "50%" };

	public static final int PLACE_MARKER_FROM_CUR_LOCATION = 0;
	public static final int PLACE_MARKER_FROM_TOUCH_POINT = 1;

	/**
	 * Starts and ends with a slash, so a file name can be appended directly.
	 */
	public static final String MARKER_IMAGE_DIRECTORY = "/solbelor/SideKick/Marker/";

	/**
	 * Six consecutive, distinct values from 16 to 21.
	 */
	public static final int SW_FRAGMENT_MAIN_HOME = 16;
	public static final int SW_FRAGMENT_MAIN_FIND_PHONE = 17;
	public static final int SW_FRAGMENT_MAIN_MESSAGES = 18;
	public static final int SW_FRAGMENT_MAIN_MY_FRIENDS = 19;
	public static final int SW_FRAGMENT_MAIN_HELP = 20;
	public static final int SW_FRAGMENT_MAIN_SETTINGS = 21;
}
