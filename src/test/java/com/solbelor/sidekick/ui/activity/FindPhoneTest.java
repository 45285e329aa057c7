/*
 * Robolectric tests of the Find Phone list and FindPhoneActivity, run against a pair of accounts
 * built once and shared by every test through the static fields. setUp logs in as me, starts
 * LocationUtilService, waits for its client to connect, puts my phone back at the base position,
 * and registers durations for the two audio assets so the shadow players can play them. moveMe
 * feeds a GPS fix to the shadow LocationManager and returns only once LocationUtil holds it and my
 * saved lonLat is no longer dirty. Each test then opens the list with openList and a row with open
 * before checking distances, search, sound, remote flash and ring, compass and navigation.
 */
package com.solbelor.sidekick.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.solbelor.sidekick.R;
import com.solbelor.sidekick.TestSupport;
import com.solbelor.sidekick.listener.ObjectListListener;
import com.solbelor.sidekick.model.FriendShipModel;
import com.solbelor.sidekick.model.PlaceModel;
import com.solbelor.sidekick.model.UserModel;
import com.solbelor.sidekick.service.LocationUtilService;
import com.solbelor.sidekick.util.LocationUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Find Phone list and FindPhoneActivity. I am a new user; my friend is 500 m north of
 * me and shares a place 2 km east of me. The search follows my phone's location as LocationUtil
 * reports it (its save broadcasts MY_ACTION_REFRESH_MAP).
 */
@RunWith(RobolectricTestRunner.class)
public class FindPhoneTest {
	/**
	 * 0.0045 degrees of latitude at about 111 km per degree puts the friend roughly 500 m north.
	 * 0.0235 degrees of longitude at latitude 40, about 85.3 km per degree, puts the place roughly
	 * 2.0 km east.
	 */
	static final double LAT = 40.0, LNG = -75.0, FRIEND_LAT = LAT + 0.0045, PLACE_LNG = LNG + 0.0235;
	/**
	 * Static, so the two users and the place are made once per JVM and then reused by every test.
	 * meEmail is set only at the end of makeFriends, so a run that fails partway is retried by the
	 * next setUp.
	 */
	static String meEmail, placeName;
	/**
	 * A fake elapsed-realtime clock that only grows. moveMe adds an hour to it for every fix it
	 * sends.
	 */
	static long clockNanos = 0;

	@Before
	public void setUp() throws Exception {
		TestSupport.deviceOnline();
		// Calls makeFriends only while meEmail is null, so the accounts are built just once.
		if (meEmail == null) makeFriends();
		TestSupport.logIn(meEmail);
		// The phone's location, as SplashActivity starts it.
		Robolectric.buildService(LocationUtilService.class).create();
		// The connection completes after a main-looper post, not inside create(). Location fixes
		// sent before it connects would not reach LocationUtil, so the test waits for it.
		assertTrue(TestSupport.waitFor(() -> LocationUtil.getInstance().mGoogleApiClient.isConnected(), 5000));
		// Every test starts from LAT, LNG, so the distances it expects (500 m to the friend, 2 km
		// to the place) hold whatever an earlier test moved.
		moveMe(LAT, LNG);
		// The players open the assets by file descriptor; their offsets tell them apart.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		mediaInfo("sonar.mp3", 4000);
		mediaInfo("static.mp3", 3000);
	}

	/**
	 * Registers a duration for the data source keyed by this asset's descriptor and offset, which
	 * the transform above maps to its key. A player given the same asset then reports that
	 * duration, for example 4000 ms for the sonar.
	 */
	static void mediaInfo(String asset, int durationMs) throws Exception {
		AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd(asset);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
				afd.getLength()), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
	}

	/** Two new users: the friend shares a place with me and asks me to be friends; I accept. */
	static void makeFriends() throws Exception {
		// Nine digits of nanoTime make the emails, phone numbers and place name unique for this
		// run.
		long n = System.nanoTime() % 1000000000L;
		String me = TestSupport.newEmail("me"), friend = TestSupport.newEmail("friend");
		ParseUser meObj = TestSupport.signUp(me, "+1555" + n);
		ParseUser friendObj = TestSupport.signUp(friend, "+1556" + n);
		friendObj.put("fullName", "Fred Friend");
		save(friendObj);
		UserModel.UpdateLocation(new ParseGeoPoint(FRIEND_LAT, LNG));
		// Polls the friend's own object until its lonLat change is no longer dirty, so the
		// friend's position is stored before any distance is checked.
		assertTrue(TestSupport.waitFor(() -> !friendObj.isDirty("lonLat"), 20000));

		PlaceModel place = new PlaceModel();
		place.name = placeName = "Lake" + n;
		place.description = "By the water";
		place.lonLat = new ParseGeoPoint(LAT, PLACE_LNG);
		place.shareTo = new ArrayList<ParseUser>();
		place.shareTo.add(meObj);
		// "" means no answer yet. The callback overwrites it with null on success or with a
		// message on failure, and the waits poll for that change.
		final String[] err = { "" };
		PlaceModel.register(place, (obj, e) -> err[0] = e);
		assertTrue(TestSupport.waitFor(() -> !"".equals(err[0]), 20000));
		assertNull(err[0]);

		ArrayList<ParseUser> to = new ArrayList<ParseUser>();
		to.add(meObj);
		// Resets the sentinel so the wait below sees only the friend request's answer.
		err[0] = "";
		FriendShipModel.sendFriendRequest(to, e -> err[0] = e);
		assertTrue(TestSupport.waitFor(() -> !"".equals(err[0]), 20000));
		assertNull(err[0]);

		// I accept the request as FriendsFragment does.
		TestSupport.logIn(me);
		final List<ParseObject> rows = new ArrayList<ParseObject>();
		FriendShipModel.getFriendListIncludeReceiveRequest(ParseUser.getCurrentUser(), new ObjectListListener() {
			public void done(List<ParseObject> list, String e) {
				if (list != null) rows.addAll(list);
			}
		});
		assertTrue(TestSupport.waitFor(() -> rows.size() == 1, 20000));
		// Setting isAccepted on that row and saving it turns the request into a friendship.
		rows.get(0).put("isAccepted", true);
		save(rows.get(0));
		meEmail = me;
	}

	static void save(ParseObject obj) throws Exception {
		final String[] err = { "" };
		// Maps a ParseException to its message so the shared sentinel check works. A null
		// exception means success, and assertNull passes.
		obj.saveInBackground(e -> err[0] = e == null ? null : e.getMessage());
		assertTrue(TestSupport.waitFor(() -> !"".equals(err[0]), 20000));
		assertNull(err[0]);
	}

	/** My phone reports a new place; LocationUtil keeps it and saves it, whose save broadcasts. */
	static void moveMe(double lat, double lng) throws Exception {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lng);
		loc.setTime(System.currentTimeMillis());
		// Adding an hour per fix keeps each one past the update interval, so none is dropped as
		// too soon after the last.
		clockNanos += 3600L * 1000000000L; // past the update interval
		loc.setElapsedRealtimeNanos(clockNanos);
		shadowOf(lm).simulateLocation(loc);
		// Waits for both LocationUtil and the saved user location. The idle afterwards lets the
		// refresh broadcast from that save reach open screens before the caller asserts.
		assertTrue(TestSupport.waitFor(() -> LocationUtil.getInstance().mCurrentLocation.getLatitude() == lat
				&& !ParseUser.getCurrentUser().isDirty("lonLat"), 20000));
		TestSupport.idle(200);
	}

	/** Main menu, Find Phone; waits for the friend and the place. */
	static ListView openList() throws Exception {
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.menu1).performClick();
		final ListView[] list = new ListView[1];
		// The list view exists only after the Find Phone screen loads, and its rows arrive later.
		// The wait needs both the view and exactly the two expected rows: the friend and the
		// place.
		assertTrue(TestSupport.waitFor(() -> (list[0] = (ListView) main.findViewById(R.id.listView)) != null
				&& rows(list[0]).size() == 2, 20000));
		return list[0];
	}

	/**
	 * Keeps only the laid-out children that contain a txt_name, so children without a name field
	 * are not counted as rows.
	 */
	static List<View> rows(ListView list) {
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < list.getChildCount(); i++)
			if (list.getChildAt(i).findViewById(R.id.txt_name) != null) rows.add(list.getChildAt(i));
		return rows;
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/**
	 * Clicks a row, checks that the intent it started targets FindPhoneActivity, and builds that
	 * activity from the same intent. It then waits until the map is ready, since map readiness
	 * arrives asynchronously.
	 */
	static ActivityController<FindPhoneActivity> open(View row) throws Exception {
		row.performClick();
		Intent next = TestSupport.nextStarted(2000);
		assertEquals(FindPhoneActivity.class, TestSupport.activityClass(next));
		ActivityController<FindPhoneActivity> c = Robolectric.buildActivity(FindPhoneActivity.class, next).setup();
		assertTrue(TestSupport.waitFor(() -> c.get().googleMap != null, 2000));
		return c;
	}

	static int resId(ImageView v) {
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	static Dialog shownDialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d != null && d.isShowing());
		return d;
	}

	@Test
	public void listShowsFriendsAndSharedPlacesNarrowedBySearch() throws Exception {
		ListView list = openList();
		List<View> rows = rows(list);
		assertEquals("Fred Friend", text(rows.get(0), R.id.txt_name));
		// 500.4 m × 3.2808 ft per metre ≈ 1641.7 ft. The 2 km place, about 1.24 mi, is shown
		// rounded to 1.2mi.
		assertEquals("1641.7ft", text(rows.get(0), R.id.txt_dist)); // 500 m
		assertEquals(placeName, text(rows.get(1), R.id.txt_name));
		assertEquals("1.2mi", text(rows.get(1), R.id.txt_dist)); // 2 km

		MainActivity main = MainActivity.instance;
		main.action_search.performClick();
		// The lowercase query still keeps the place row and drops the friend, so the filter
		// ignores case.
		main.action_edt_search.setText(placeName.toLowerCase());
		TestSupport.idle(200);
		rows = rows(list);
		assertEquals(1, rows.size());
		assertEquals(placeName, text(rows.get(0), R.id.txt_name));

		rows.get(0).performClick();
		Intent next = TestSupport.nextStarted(2000);
		assertEquals(FindPhoneActivity.class, TestSupport.activityClass(next));
		// The screen reads its target from static fields. For a place row only mPlaceObj is set
		// and both friend fields stay null.
		assertEquals(placeName, FindPhoneActivity.mPlaceObj.getString("name"));
		assertNull(FindPhoneActivity.mFriendObj);
		assertNull(FindPhoneActivity.mFriendshipObj);
	}

	@Test
	public void searchFollowsTheDistanceWithBarAndSonar() throws Exception {
		ActivityController<FindPhoneActivity> c = open(rows(openList()).get(0));
		final FindPhoneActivity a = c.get();
		List<Marker> markers = a.googleMap.getMarkers();
		// The markers are in creation order: the friend, a hidden flash marker on the same spot,
		// and my own marker last.
		assertEquals(3, markers.size()); // the friend, the hidden flash on it, me
		assertEquals(FRIEND_LAT, markers.get(0).getPosition().latitude, 1e-9);
		assertFalse(markers.get(1).isVisible());
		assertEquals("I am here", markers.get(2).getTitle());
		assertEquals(LAT, markers.get(2).getPosition().latitude, 1e-9);
		assertEquals(FRIEND_LAT, a.googleMap.getCameraPosition().target.latitude, 1e-9);
		assertEquals("Fred Friend", a.txt_user_name.getText().toString());
		assertEquals("1641.7ft", a.txt_user_dist.getText().toString());

		a.findViewById(R.id.img_find).performClick();
		// The bar's range, 500, matches the roughly 500 m starting distance. Progress grows as the
		// gap shrinks.
		assertEquals(500, a.seekbar_progress.getMax());
		assertEquals(0, a.seekbar_progress.getProgress());
		assertEquals("Find phone started", ShadowToast.getTextOfLatestToast());
		assertTrue(a.mStaticPlayer.isPlaying());

		// Closing asks first; "No" keeps searching.
		a.findViewById(R.id.img_close_detail).performClick();
		// Because a search is running, the close button shows a confirmation dialog. Answering No
		// must leave isFindPhoneStarted true.
		shownDialog().findViewById(R.id.btn_no).performClick();
		assertTrue(a.isFindPhoneStarted);

		// 222 m nearer: red, the bar moves, the sonar plays a loop cut to 278/500 of the clip.
		moveMe(LAT + 0.002, LNG);
		assertTrue(TestSupport.waitFor(() -> "912.0ft".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertEquals(223, a.seekbar_progress.getProgress());
		assertEquals(R.drawable.prog_prog_white_red, shadowOf(a.seekbar_progress.getProgressDrawable()).getCreatedFromResId());
		assertEquals(LAT + 0.002, a.googleMap.getMarkers().get(2).getPosition().latitude, 1e-9);
		assertTrue(a.mSonarPlayer.isPlaying());
		assertFalse(a.mStaticPlayer.isPlaying());
		// 2223 ms is about 278/500 of the 4000 ms sonar clip registered in setUp.
		assertEquals(2223, FindPhoneActivity.mSonarEndPosition);
		// Samples the playback position every 50 ms for 3 s. The maximum must pass 1500 ms,
		// proving it played, yet never pass the cut plus 150 ms of polling slack, proving it
		// rewinds at the cut.
		long maxPos = 0;
		for (int i = 0; i < 60; i++) {
			TestSupport.idle(50);
			maxPos = Math.max(maxPos, a.mSonarPlayer.getCurrentPosition());
		}
		assertTrue("sonar rewinds at its cut, got " + maxPos, maxPos > 1500 && maxPos <= 2223 + 150);

		// Farther than at the start: blue, the sonar stops and static plays.
		moveMe(LAT - 0.004, LNG);
		assertTrue(TestSupport.waitFor(() -> "3100.9ft".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertEquals(0, a.seekbar_progress.getProgress());
		assertEquals(R.drawable.prog_prog_white_blue, shadowOf(a.seekbar_progress.getProgressDrawable()).getCreatedFromResId());
		assertFalse(a.mSonarPlayer.isPlaying());
		assertTrue(a.mStaticPlayer.isPlaying());

		// At the phone: the search ends with the found dialog; OK leaves the screen.
		moveMe(FRIEND_LAT, LNG);
		assertTrue(TestSupport.waitFor(() -> !a.isFindPhoneStarted, 5000));
		assertEquals(500, a.seekbar_progress.getProgress());
		assertFalse(a.mSonarPlayer.isPlaying() || a.mStaticPlayer.isPlaying());
		shownDialog().findViewById(R.id.btn_yes).performClick();
		assertTrue(a.isFinishing());
		// gone, the screen has released both players
		MediaPlayer sonar = a.mSonarPlayer, noise = a.mStaticPlayer;
		c.pause().stop().destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(sonar).getState());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(noise).getState());
	}

	@Test
	public void remoteFlashAndRingForFriendsOnly() throws Exception {
		ListView list = openList();
		final FindPhoneActivity a = open(rows(list).get(0)).get();
		a.findViewById(R.id.img_find).performClick();

		a.findViewById(R.id.img_flash).performClick();
		// The flag changes asynchronously after the click, so the test polls for it instead of
		// asserting at once.
		assertTrue(TestSupport.waitFor(() -> a.isTargetPhoneFlashing, 20000));
		assertEquals("Flashlight on", a.txt_flash_light.getText().toString());
		assertEquals(R.drawable.btn_flash_on, resId(a.img_flash));
		// Seeing the flash marker both shown and hidden within 2 s each proves that it blinks
		// rather than staying on.
		assertTrue(TestSupport.waitFor(() -> a.mFlashMarker.isVisible(), 2000)); // blinks
		assertTrue(TestSupport.waitFor(() -> !a.mFlashMarker.isVisible(), 2000));

		a.findViewById(R.id.img_call).performClick();
		assertTrue(TestSupport.waitFor(() -> a.isTargetPhoneRinging, 20000));
		assertEquals("Ringing on", a.txt_phone_ring.getText().toString());
		assertEquals(R.drawable.btn_call_on, resId(a.img_call));

		// Leaving during the search asks first; "Yes" turns flash and ring off and leaves.
		a.onBackPressed();
		assertFalse(a.isFinishing());
		shownDialog().findViewById(R.id.btn_yes).performClick();
		assertTrue(TestSupport.waitFor(() -> !a.isTargetPhoneFlashing && !a.isTargetPhoneRinging, 20000));
		assertEquals("Flashlight off", a.txt_flash_light.getText().toString());
		assertEquals(R.drawable.btn_flash_off, resId(a.img_flash));
		assertEquals("Ringing off", a.txt_phone_ring.getText().toString());
		assertEquals(R.drawable.btn_call_off, resId(a.img_call));
		assertTrue(TestSupport.waitFor(() -> !a.mFlashMarker.isVisible(), 5000));
		assertTrue(a.isFinishing());

		// On a place a message says so.
		final FindPhoneActivity p = open(rows(list).get(1)).get();
		assertEquals(placeName, p.txt_place_name.getText().toString());
		assertEquals("Shared by Fred Friend", p.txt_shared.getText().toString());
		assertEquals("1.2mi", p.txt_place_dist.getText().toString());
		assertEquals("By the water", p.txt_place_desc.getText().toString());
		p.findViewById(R.id.img_find).performClick();
		p.findViewById(R.id.img_flash).performClick();
		assertEquals("Flash works only for a friend's phone.", ShadowToast.getTextOfLatestToast());
		p.findViewById(R.id.img_call).performClick();
		assertEquals("Ring works only for a friend's phone.", ShadowToast.getTextOfLatestToast());
		assertFalse(p.isTargetPhoneFlashing || p.isTargetPhoneRinging);
		p.onBackPressed();
		shownDialog().findViewById(R.id.btn_yes).performClick();
		assertTrue(p.isFinishing());
	}

	/** The compass image's angle once its running turn ends. */
	static float compassAngle(FindPhoneActivity a) {
		Animation anim = a.img_compass.getAnimation();
		Transformation t = new Transformation();
		// START_ON_FIRST_FRAME means the animation has no start time yet, so 0 is used. The first
		// getTransformation call fixes the start, and the call 1000 ms later reads the end of a
		// turn lasting up to a second.
		long start = anim.getStartTime() == Animation.START_ON_FIRST_FRAME ? 0 : anim.getStartTime();
		anim.getTransformation(start, t);
		anim.getTransformation(start + 1000, t);
		float[] v = new float[9];
		t.getMatrix().getValues(v);
		// A rotation by θ stores sin θ at MSKEW_Y and cos θ at MSCALE_X, so atan2 recovers θ. For
		// example, θ = -90° gives atan2(-1, 0) = -90.
		return (float) Math.toDegrees(Math.atan2(v[Matrix.MSKEW_Y], v[Matrix.MSCALE_X]));
	}

	@Test
	public void compassTurnsWithSensorsAndDriveNavigates() throws Exception {
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor magnet = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		shadowOf(sm).addSensor(accel);
		shadowOf(sm).addSensor(magnet);
		ListView list = openList();
		ActivityController<FindPhoneActivity> c = open(rows(list).get(0));
		final FindPhoneActivity a = c.get();
		assertEquals(View.VISIBLE, a.img_compass.getVisibility());

		// Phone flat, its top to the north, then to the east: the needle turns 90 degrees back.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, new float[] { 0f, 0f, 9.81f }).build());
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnet, new float[] { 0f, 22f, -40f }).build());
		assertTrue(TestSupport.waitFor(() -> a.img_compass.getAnimation() != null
				&& Math.abs(compassAngle(a)) < 0.5, 3000));
		// The field along -x means north is now to the device's left, so its top faces east and
		// the needle should sit at -90 degrees.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnet, new float[] { -22f, 0f, -40f }).build());
		assertTrue(TestSupport.waitFor(() -> Math.abs(compassAngle(a) + 90) < 0.5, 3000));

		a.findViewById(R.id.btn_drive).performClick();
		Intent drive = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, drive.getAction());
		// The drive button starts a navigation intent whose target is the friend's coordinates,
		// built from the same doubles.
		assertEquals("google.navigation:q=" + FRIEND_LAT + "," + LNG, drive.getData().toString());
		// paused and resumed without a stop (a dialog over it): the earlier compass timer is gone
		Timer first = a.mCompassTimer;
		// A java.util.Timer throws IllegalStateException on schedule once cancelled. The try block
		// therefore proves that pause() cancelled the earlier timer, even though no stop() came
		// between.
		c.pause().resume();
		try {
			first.schedule(new TimerTask() { public void run() {} }, 0);
			fail("the earlier compass timer still runs");
		} catch (IllegalStateException cancelled) {
		}
		c.pause().stop(); // the compass timer stops with the screen
		a.action_back.performClick();

		// Without the sensors the compass hides with a message.
		shadowOf(sm).removeSensor(accel);
		shadowOf(sm).removeSensor(magnet);
		FindPhoneActivity b = open(rows(list).get(0)).get();
		assertEquals(View.GONE, b.img_compass.getVisibility());
		assertEquals("This device has no compass sensor.", ShadowToast.getTextOfLatestToast());
		// Closing the detail panel must not bring the hidden compass back.
		b.findViewById(R.id.img_close_detail).performClick(); // the map without the panel
		assertEquals(View.GONE, b.img_compass.getVisibility());
		b.action_back.performClick();
	}
}
