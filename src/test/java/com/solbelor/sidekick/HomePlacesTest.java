package com.solbelor.sidekick;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.solbelor.sidekick.model.ChatModel;
import com.solbelor.sidekick.model.FriendShipModel;
import com.solbelor.sidekick.model.MarkerModel;
import com.solbelor.sidekick.model.PlaceModel;
import com.solbelor.sidekick.model.UserModel;
import com.solbelor.sidekick.service.LocationUtilService;
import com.solbelor.sidekick.ui.activity.ChatActivity;
import com.solbelor.sidekick.ui.activity.EditContactsActivity;
import com.solbelor.sidekick.ui.activity.FindPhoneActivity;
import com.solbelor.sidekick.ui.activity.MainActivity;
import com.solbelor.sidekick.ui.activity.ShareMapMarkerActivity;
import com.solbelor.sidekick.ui.activity.SwipeActivity;
import com.solbelor.sidekick.ui.fragment.HomeFragment;
import com.solbelor.sidekick.util.LocationUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.solbelor.sidekick.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 7: the home map and places, with two or more users on the running backend. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomePlacesTest.AddressBook.class)
public class HomePlacesTest {

	static final LatLng ME_AT = new LatLng(40.7128, -74.0060), ME_AT2 = new LatLng(40.7150, -74.0030),
			FRIEND_AT = new LatLng(40.7306, -73.9866), OTHER_AT = new LatLng(40.7200, -73.9950),
			CAFE_AT = new LatLng(40.7220, -74.0010), GYM_AT = new LatLng(40.7180, -73.9990),
			SEARCH_AT = new LatLng(40.7532, -73.9822);

	MainActivity main;
	HomeFragment home;
	GoogleMap map;

	@Before
	public void setUp() throws Exception {
		TestSupport.deviceOnline();
		Robolectric.buildService(LocationUtilService.class).create();
		assertTrue(waitFor(() -> LocationUtil.getInstance().mGoogleApiClient.isConnected(), 5000));
	}

	/** The phone's location as its GPS gives it; the signed-in user's lonLat follows. */
	static void locate(LatLng at) throws Exception {
		// Updates come at most once a LocationRequest interval (LOCATION_SYNC_FREQUENCY).
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61));
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(at.latitude);
		l.setLongitude(at.longitude);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(l);
		assertTrue(waitFor(() -> LocationUtil.getInstance().mCurrentLocation != null
				&& LocationUtil.getInstance().mCurrentLocation.getLatitude() == at.latitude, 5000));
		TestSupport.idle(300);
	}

	static ParseUser newUser(String label) throws Exception {
		String n = String.valueOf(System.nanoTime());
		return TestSupport.signUp(TestSupport.newEmail(label), "+1" + n.substring(n.length() - 10));
	}

	/** A new account signed up on a phone standing at the point (sign-in stores the phone's place). */
	static ParseUser newUserAt(String label, LatLng at) throws Exception {
		ParseUser.logOut();
		locate(at);
		return newUser(label);
	}

	/** Another user as the app finds one (a pointer, not the object their own phone holds). */
	static ParseUser ptr(ParseUser user) {
		return ParseUser.createWithoutData(ParseUser.class, user.getObjectId());
	}

	/** The signed-in user asks the other to be a friend. */
	static void ask(ParseUser other) throws Exception {
		final String[] done = new String[1];
		FriendShipModel.sendFriendRequest(new ArrayList<>(Arrays.asList(ptr(other))), e -> done[0] = e == null ? "ok" : e);
		assertTrue(waitFor(() -> done[0] != null, 20000));
		assertEquals("ok", done[0]);
	}

	/** The signed-in user accepts every request received, as FriendsFragment does. */
	static void acceptAll() throws Exception {
		final List<ParseObject> rows = new ArrayList<>();
		final boolean[] done = new boolean[1];
		FriendShipModel.getFriendListIncludeReceiveRequest(ParseUser.getCurrentUser(), (list, e) -> {
			for (ParseObject o : list)
				if (!o.getBoolean("isAccepted")) rows.add(o);
			done[0] = true;
		});
		assertTrue(waitFor(() -> done[0], 20000));
		for (ParseObject o : rows) {
			o.put("isAccepted", true);
			o.save();
		}
	}

	static ParseFile image(int color) {
		android.graphics.Bitmap bm = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
		bm.eraseColor(color);
		return com.solbelor.sidekick.model.FileModel.createParseFile("marker.png", bm);
	}

	/** A place as PlaceModel.register makes it. */
	static ParseObject place(String name, LatLng at, ParseFile img, ParseUser... shareTo) throws Exception {
		name = name + " " + System.nanoTime();
		PlaceModel m = new PlaceModel();
		m.name = name;
		m.description = name + " desc";
		m.lonLat = new ParseGeoPoint(at.latitude, at.longitude);
		m.shareTo = new ArrayList<>();
		for (ParseUser u : shareTo)
			m.shareTo.add(ptr(u));
		m.markerImageFile = img;
		if (img != null) m.markerImageGallery = Arrays.asList(img);
		final ParseObject[] row = new ParseObject[1];
		final String[] err = new String[1];
		PlaceModel.register(m, (o, e) -> { err[0] = e; row[0] = o; });
		assertTrue(waitFor(() -> row[0] != null, 20000));
		assertEquals(null, err[0]);
		return row[0];
	}

	void startHome() throws Exception {
		startHome(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
	}

	void startHome(Intent intent) throws Exception {
		main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		assertTrue(waitFor(() -> HomeFragment.instance != null && HomeFragment.instance.getView() != null, 5000));
		home = HomeFragment.instance;
		SupportMapFragment mf = (SupportMapFragment) home.getChildFragmentManager().findFragmentById(R.id.map);
		mf.getMapAsync(m -> map = m);
		assertTrue(waitFor(() -> map != null, 5000));
	}

	List<Marker> markers(int type) {
		List<Marker> out = new ArrayList<>();
		for (Marker m : map.getMarkers()) {
			if (m.getSnippet() == null) continue;
			MarkerModel mm = new MarkerModel();
			mm.parse(m.getSnippet());
			if (mm.type == type) out.add(m);
		}
		return out;
	}

	TextView text(int id) {
		return (TextView) home.getView().findViewById(id);
	}

	/** Geocoder stand-in of the test: an address for any point, and one place for any search. */
	@Implements(Geocoder.class)
	public static class AddressBook {
		static String line(double lat, double lng) {
			return String.format(java.util.Locale.US, "%.4f %.4f Test Street", lat, lng);
		}

		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) {
			Address a = new Address(java.util.Locale.US);
			a.setAddressLine(0, line(lat, lng));
			return Arrays.asList(a);
		}

		@Implementation
		protected void getFromLocationName(String name, int max, Geocoder.GeocodeListener listener) {
			Address a = new Address(java.util.Locale.US);
			a.setFeatureName(name);
			a.setAddressLine(0, line(SEARCH_AT.latitude, SEARCH_AT.longitude));
			a.setLatitude(SEARCH_AT.latitude);
			a.setLongitude(SEARCH_AT.longitude);
			listener.onGeocode(Arrays.asList(a));
		}
	}

	interface Step {
		void run(ParseUser me) throws Exception;
	}

	/**
	 * Me, signed in at ME_AT, with one accepted friend at FRIEND_AT, who first does asFriend (may
	 * be null); returns the friend.
	 */
	static ParseUser meAndFriend(Step asFriend) throws Exception {
		ParseUser me = newUserAt("me", ME_AT);
		ParseUser friend = newUserAt("friend", FRIEND_AT);
		ask(me);
		if (asFriend != null) asFriend.run(me);
		TestSupport.logIn(me.getEmail());
		acceptAll();
		locate(ME_AT);
		return friend;
	}

	static void writeJpeg(String path, int color, int size) throws Exception {
		android.graphics.Bitmap bm = android.graphics.Bitmap.createBitmap(size, size, android.graphics.Bitmap.Config.ARGB_8888);
		bm.eraseColor(color);
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(path)) {
			bm.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	/**
	 * The other app (camera, picker, crop) the screen started for a result answers as on a
	 * device: it writes a photo of the colour where EXTRA_OUTPUT asks, of the asked size (a crop's
	 * outputX; color 0: writes nothing) and returns OK with data. Returns the request.
	 */
	Intent answer(String action, int color, Intent data) throws Exception {
		ShadowActivity.IntentForResult req = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(action, req.intent.getAction());
		if (color != 0)
			writeJpeg(((Uri) req.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath(), color,
					req.intent.getIntExtra("outputX", 1000));
		shadowOf(main).receiveResult(req.intent, Activity.RESULT_OK, data);
		return req.intent;
	}

	/** Clicks a button of the dialog just shown. */
	static void dialogClick(int id) {
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
	}

	/** Opens gallery cell i in SwipeActivity and clicks button there; the result comes back. */
	void swipe(LinearLayout gallery, int i, int button) throws Exception {
		gallery.getChildAt(i).performClick();
		ShadowActivity.IntentForResult req = shadowOf(main).getNextStartedActivityForResult();
		SwipeActivity swipe = Robolectric.buildActivity(SwipeActivity.class, req.intent).setup().get();
		swipe.findViewById(button).performClick();
		if (!swipe.isFinishing()) swipe.onBackPressed();
		shadowOf(main).receiveResult(req.intent, shadowOf(swipe).getResultCode(), shadowOf(swipe).getResultIntent());
	}

	Marker addMarker() {
		for (Marker m : map.getMarkers())
			if (m.isDraggable()) return m;
		return null;
	}

	static ParseObject placeNamed(String name) throws Exception {
		ParseQuery<ParseObject> q = ParseQuery.getQuery("Place");
		q.whereEqualTo("name", name);
		List<ParseObject> found = q.find();
		return found.isEmpty() ? null : found.get(0);
	}

	int progressShown() {
		int n = 0;
		for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs())
			if (d == main.dlg_progress) n++;
		return n;
	}

	Marker markerAt(int type, LatLng at) {
		for (Marker m : markers(type))
			if (m.getPosition().latitude == at.latitude && m.getPosition().longitude == at.longitude) return m;
		return null;
	}

	String icon(Marker m) {
		return shadowOf(m.getIcon().getBitmap()).getDescription();
	}

	@Test
	public void homeShowsFriendsPlacesAndMe() throws Exception {
		ParseUser me = newUserAt("me", ME_AT);
		ParseUser other = newUserAt("other", OTHER_AT);
		ask(me);
		ParseUser friend = newUserAt("friend", FRIEND_AT);
		ask(me);
		friend.put("isLowBattery", true); // as BatteryMonitorService sets it
		friend.save();
		ChatModel.sendMessage(ptr(me), "hello", null);
		place("Cafe", CAFE_AT, image(0xFF00AA00), friend, me);
		ParseObject old = new ParseObject("Place"); // an image place saved by a version before 31
		old.put("owner", ptr(friend));
		old.put("name", "Old");
		old.put("lonLat", new ParseGeoPoint(40.70, -74.02));
		old.put("shareTo", Arrays.asList(ptr(friend), ptr(me)));
		old.put("sharePlaceImage", image(0xFFAA0000));
		old.put("versionCode", 30);
		old.save();
		TestSupport.logIn(me.getEmail());
		acceptAll();
		locate(ME_AT);

		startHome();
		assertTrue(waitFor(() -> markers(1).size() == 2 && markers(2).size() == 1 && markers(0).size() == 1, 20000));
		Marker fm = markerAt(1, FRIEND_AT), om = markerAt(1, OTHER_AT);
		assertNotNull(fm);
		assertNotNull(om);
		// the low-battery mark, and the unread badge (its background is drawn only with a count)
		assertTrue(icon(fm).contains("ic_lock_idle_low_battery"));
		assertTrue(!icon(om).contains("ic_lock_idle_low_battery"));
		assertEquals(2, icon(fm).split("background:", -1).length - 1);
		assertEquals(1, icon(om).split("background:", -1).length - 1);
		assertEquals("1", ((TextView) main.findViewById(R.id.txt_message_noti_count)).getText().toString());
		assertNotNull(markerAt(2, CAFE_AT));
		assertNotNull(markerAt(0, ME_AT));
		LatLng cam = map.getCameraPosition().target; // fitted to friends, places and me
		assertTrue(cam.latitude > ME_AT.latitude && cam.latitude < FRIEND_AT.latitude);

		// Refresh fetches again: a place I added on another phone shows
		place("Gym", GYM_AT, null, me);
		int shown = progressShown();
		main.action_refresh.performClick();
		assertEquals(shown + 1, progressShown());
		assertTrue(waitFor(() -> markerAt(2, GYM_AT) != null, 20000));

		// the phone moves: the location save sends MY_ACTION_REFRESH_MAP, which refreshes quietly
		com.google.android.gms.maps.model.CameraPosition before = map.getCameraPosition();
		shown = progressShown();
		locate(ME_AT2);
		assertTrue(waitFor(() -> markerAt(0, ME_AT2) != null, 20000));
		assertEquals(shown, progressShown());
		assertTrue(before == map.getCameraPosition());
		home.getView().findViewById(R.id.img_my_location).performClick();
		assertEquals(ME_AT2.latitude, map.getCameraPosition().target.latitude, 1e-9);
		assertEquals(12f, map.getCameraPosition().zoom, 0);

		// the friend panel
		View panel = home.getView().findViewById(R.id.layout_user_detail);
		assertTrue(map.clickMarker(markerAt(1, FRIEND_AT)));
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals(friend.getEmail(), text(R.id.txt_user_name).getText().toString());
		double miles = new ParseGeoPoint(ME_AT2.latitude, ME_AT2.longitude)
				.distanceInMilesTo(new ParseGeoPoint(FRIEND_AT.latitude, FRIEND_AT.longitude));
		assertEquals(String.format("%.1fmi", miles), text(R.id.txt_user_dist).getText().toString());
		assertTrue(text(R.id.txt_user_updated_at).getText().toString().startsWith("Last Updated At: "));
		int[] buttons = { R.id.img_message, R.id.btn_user_edit, R.id.btn_user_drive, R.id.img_direction_green };
		Class<?>[] opens = { ChatActivity.class, EditContactsActivity.class, null, FindPhoneActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			assertTrue(map.clickMarker(markerAt(1, FRIEND_AT)));
			home.getView().findViewById(buttons[i]).performClick();
			Intent started = shadowOf(main).getNextStartedActivity();
			if (opens[i] == null)
				assertEquals("google.navigation:q=" + FRIEND_AT.latitude + "," + FRIEND_AT.longitude, started.getDataString());
			else
				assertEquals(opens[i].getName(), started.getComponent().getClassName());
			assertEquals(View.GONE, panel.getVisibility());
		}
		assertEquals(friend.getObjectId(), ChatActivity.mFriendObj.getObjectId());
		assertEquals(friend.getObjectId(), EditContactsActivity.mFriendObj.getObjectId());
		assertEquals(friend.getObjectId(), FindPhoneActivity.mFriendObj.getObjectId());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void addPlace() throws Exception {
		meAndFriend(null);
		startHome();
		assertTrue(waitFor(() -> markers(1).size() == 1, 20000));
		View panel = home.getView().findViewById(R.id.layout_add_place);
		EditText name = (EditText) home.getView().findViewById(R.id.edt_place_name);
		EditText desc = (EditText) home.getView().findViewById(R.id.edt_place_desc);

		// + search: a suggestion picked moves the map there and opens the add panel
		main.action_marker_add.performClick();
		AutoCompleteTextView search = (AutoCompleteTextView) home.getView().findViewById(R.id.atc_location);
		assertEquals(View.VISIBLE, search.getVisibility());
		search.requestFocus();
		search.setText("Lib");
		assertTrue(waitFor(() -> search.getAdapter().getCount() == 1, 10000));
		assertEquals(AddressBook.line(SEARCH_AT.latitude, SEARCH_AT.longitude), search.getAdapter().getItem(0).toString());
		search.getOnItemClickListener().onItemClick(null, null, 0, 0); // a tap on that suggestion
		assertTrue(waitFor(() -> panel.getVisibility() == View.VISIBLE && desc.length() > 0, 10000));
		assertEquals(SEARCH_AT.latitude, map.getCameraPosition().target.latitude, 1e-9);
		assertEquals(SEARCH_AT.latitude, addMarker().getPosition().latitude, 1e-9);
		assertEquals(View.GONE, search.getVisibility());
		home.getView().findViewById(R.id.img_close_add_marker).performClick();
		assertEquals(View.GONE, panel.getVisibility());

		// a long press opens it too; the marker drags; distance and address follow
		map.longClick(CAFE_AT);
		assertTrue(waitFor(() -> desc.length() > 0, 10000));
		assertEquals(AddressBook.line(CAFE_AT.latitude, CAFE_AT.longitude), desc.getText().toString());
		assertTrue(map.dragMarker(addMarker(), GYM_AT));
		assertEquals(AddressBook.line(GYM_AT.latitude, GYM_AT.longitude), desc.getText().toString());
		double miles = new ParseGeoPoint(ME_AT.latitude, ME_AT.longitude)
				.distanceInMilesTo(new ParseGeoPoint(GYM_AT.latitude, GYM_AT.longitude));
		assertEquals(String.format("%.1fft", miles * 5280), text(R.id.txt_place_dist1).getText().toString());

		// a photo from the camera, through the crop: the marker image and the gallery's first
		home.getView().findViewById(R.id.image_location_grey_add).performClick();
		dialogClick(R.id.btn_camera);
		answer(MediaStore.ACTION_IMAGE_CAPTURE, 0xFF2050C0, null);
		answer("com.android.camera.action.CROP", 0xFF2050C0, null);
		// one from the gallery (+ cell), which the picker does not crop: the app crops the pick
		home.getView().findViewById(R.id.img_close_marker_gallery_edit).performClick();
		LinearLayout gallery = (LinearLayout) home.getView().findViewById(R.id.layer_gallery_edit);
		assertEquals(2, gallery.getChildCount());
		gallery.getChildAt(0).performClick();
		dialogClick(R.id.btn_gallery);
		java.io.File picked = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
		writeJpeg(picked.getPath(), 0xFFC02020, 1000);
		answer(Intent.ACTION_PICK, 0, new Intent().setData(Uri.fromFile(picked)));
		Intent crop = answer("com.android.camera.action.CROP", 0xFFC02020, null);
		assertEquals(Uri.fromFile(picked), crop.getData());
		assertEquals(3, gallery.getChildCount());
		// SwipeActivity: pick the second as the marker image, then delete the first
		swipe(gallery, 2, R.id.btn_select);
		swipe(gallery, 1, R.id.btn_delete);
		assertEquals(2, gallery.getChildCount());

		// Save refuses an empty name or description
		home.getView().findViewById(R.id.btn_save).performClick();
		assertEquals("Please enter a name", ShadowToast.getTextOfLatestToast());
		String gym = "Gym " + System.nanoTime();
		name.setText(gym);
		desc.setText("");
		home.getView().findViewById(R.id.btn_save).performClick();
		assertEquals("Please enter a description", ShadowToast.getTextOfLatestToast());
		desc.setText("Weights");
		home.getView().findViewById(R.id.btn_save).performClick();
		assertTrue(waitFor(() -> "Added".equals(ShadowToast.getTextOfLatestToast()), 20000));
		assertEquals(View.GONE, panel.getVisibility());
		assertNotNull(markerAt(2, GYM_AT));

		ParseObject row = placeNamed(gym);
		assertEquals(ParseUser.getCurrentUser().getObjectId(), row.getParseUser("owner").getObjectId());
		assertEquals("Weights", row.getString("description"));
		assertEquals(GYM_AT.latitude, row.getParseGeoPoint("lonLat").getLatitude(), 1e-9);
		assertEquals(1, row.getList("shareTo").size());
		assertEquals(31, row.getInt("versionCode"));
		List<ParseFile> files = row.getList("sharePlaceGallery");
		assertEquals(1, files.size());
		assertEquals(files.get(0).getUrl(), row.getParseFile("sharePlaceImage").getUrl());
		byte[] img = row.getParseFile("sharePlaceImage").getData();
		android.graphics.Bitmap bm = android.graphics.BitmapFactory.decodeByteArray(img, 0, img.length);
		assertEquals(320, bm.getWidth());
		int px = bm.getPixel(160, 160); // the red one picked in SwipeActivity
		assertTrue(android.graphics.Color.red(px) > 150 && android.graphics.Color.blue(px) < 100);
	}

	void clickPlace(ParseObject place) {
		Marker m = markerAt(2, new LatLng(place.getParseGeoPoint("lonLat").getLatitude(), place.getParseGeoPoint("lonLat").getLongitude()));
		assertTrue(map.clickMarker(m));
	}

	/** Share in the open place panel: ShareMapMarkerActivity with its list of friends loaded. */
	ShareMapMarkerActivity openShare() throws Exception {
		home.getView().findViewById(R.id.img_share).performClick();
		ShareMapMarkerActivity sharing = Robolectric.buildActivity(ShareMapMarkerActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		assertTrue(waitFor(() -> sharing.findViewById(R.id.chk_select) != null, 20000));
		return sharing;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void placePanelEditDeleteShare() throws Exception {
		final ParseObject[] deli = new ParseObject[1];
		ParseUser friend = meAndFriend(me -> deli[0] = place("Deli", CAFE_AT, image(0xFF00AA00), ParseUser.getCurrentUser(), me));
		ParseObject park = place("Park", GYM_AT, null, ParseUser.getCurrentUser());
		ParseObject shed = place("Shed", ME_AT2, null, ParseUser.getCurrentUser());
		startHome();
		assertTrue(waitFor(() -> markers(2).size() == 3 && markers(1).size() == 1, 20000));
		View panel = home.getView().findViewById(R.id.layout_place_detail);

		// another's place: shared by, no edit; its gallery and directions stay closed in the trial
		clickPlace(deli[0]);
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals(deli[0].getString("name"), text(R.id.txt_place_name).getText().toString());
		assertEquals(deli[0].getString("description"), text(R.id.txt_place_desc).getText().toString());
		assertEquals("Shared by " + friend.getEmail(), text(R.id.txt_shared).getText().toString());
		assertEquals(View.GONE, home.getView().findViewById(R.id.btn_place_edit).getVisibility());
		home.getView().findViewById(R.id.img_close_marker_gallery_display).performClick();
		assertEquals("This is not available during the free trial.", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, home.getView().findViewById(R.id.layer_gallery_display).getVisibility());
		// Find opens FindPhoneActivity for the place
		home.getView().findViewById(R.id.img_direction_blue).performClick();
		assertEquals(FindPhoneActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals(deli[0].getObjectId(), FindPhoneActivity.mPlaceObj.getObjectId());
		assertEquals(null, FindPhoneActivity.mFriendObj);
		// Share on it: the friend who has it (its owner) starts checked
		clickPlace(deli[0]);
		assertTrue(((CheckBox) openShare().findViewById(R.id.chk_select)).isChecked());
		// Delete, confirmed: I leave its shareTo, the friend keeps it
		clickPlace(deli[0]);
		home.getView().findViewById(R.id.btn_delete).performClick();
		dialogClick(R.id.btn_yes);
		assertTrue(waitFor(() -> "Deleted".equals(ShadowToast.getTextOfLatestToast()), 20000));
		assertEquals(2, markers(2).size());
		List<ParseUser> left = placeNamed(deli[0].getString("name")).getList("shareTo");
		assertEquals(1, left.size());
		assertEquals(friend.getObjectId(), left.get(0).getObjectId());
		// my place shared with nobody else is deleted
		clickPlace(shed);
		home.getView().findViewById(R.id.btn_delete).performClick();
		dialogClick(R.id.btn_yes);
		assertTrue(waitFor(() -> markers(2).size() == 1, 20000));
		assertEquals(null, placeNamed(shed.getString("name")));

		// my place: Drive starts navigation
		clickPlace(park);
		assertEquals(View.GONE, text(R.id.txt_shared).getVisibility());
		home.getView().findViewById(R.id.btn_place_drive).performClick();
		assertEquals("google.navigation:q=" + GYM_AT.latitude + "," + GYM_AT.longitude,
				shadowOf(main).getNextStartedActivity().getDataString());
		// Edit: the same panel on it; drag, a photo, save
		clickPlace(park);
		home.getView().findViewById(R.id.btn_place_edit).performClick();
		assertEquals(View.VISIBLE, home.getView().findViewById(R.id.layout_add_place).getVisibility());
		EditText name = (EditText) home.getView().findViewById(R.id.edt_place_name);
		assertEquals(park.getString("name"), name.getText().toString());
		assertTrue(map.dragMarker(markerAt(2, GYM_AT), CAFE_AT));
		name.setText(park.getString("name") + " North");
		home.getView().findViewById(R.id.image_location_grey_add).performClick();
		dialogClick(R.id.btn_camera);
		answer(MediaStore.ACTION_IMAGE_CAPTURE, 0xFF2050C0, null);
		answer("com.android.camera.action.CROP", 0xFF2050C0, null);
		home.getView().findViewById(R.id.btn_save).performClick();
		assertTrue(waitFor(() -> "Saved".equals(ShadowToast.getTextOfLatestToast()), 20000));
		ParseObject row = placeNamed(park.getString("name") + " North");
		assertEquals(CAFE_AT.latitude, row.getParseGeoPoint("lonLat").getLatitude(), 1e-9);
		assertEquals(AddressBook.line(CAFE_AT.latitude, CAFE_AT.longitude), row.getString("description"));
		assertNotNull(row.getParseFile("sharePlaceImage").getUrl());
		assertEquals(1, row.getList("sharePlaceGallery").size());
		assertNotNull(markerAt(2, CAFE_AT));

		// Share: the checked friend joins its shareTo
		assertTrue(map.clickMarker(markerAt(2, CAFE_AT)));
		ShareMapMarkerActivity sharing = openShare();
		CheckBox box = (CheckBox) sharing.findViewById(R.id.chk_select);
		assertTrue(!box.isChecked());
		box.performClick();
		sharing.findViewById(R.id.btn_share).performClick();
		assertTrue(waitFor(() -> "Shared".equals(ShadowToast.getTextOfLatestToast()), 20000));
		assertTrue(sharing.isFinishing());
		List<ParseUser> to = placeNamed(park.getString("name") + " North").getList("shareTo");
		assertEquals(2, to.size());
		assertEquals(friend.getObjectId(), to.get(1).getObjectId());
	}

	int locationIcon() {
		return shadowOf(main.action_location.getDrawable()).getCreatedFromResId();
	}

	/** Whether the user's friend list (as their phone asks for it) has me. */
	static boolean seesMe(ParseUser user) throws Exception {
		final Boolean[] found = new Boolean[1];
		FriendShipModel.getFriendList(ptr(user), (list, e) -> {
			found[0] = false;
			for (ParseObject o : list)
				found[0] |= UserModel.isEqual(o.getParseUser("toUser"), ParseUser.getCurrentUser());
		});
		assertTrue(waitFor(() -> found[0] != null, 20000));
		return found[0];
	}

	@Test
	public void hideMe() throws Exception {
		ParseUser me = newUserAt("me", ME_AT);
		ParseUser starred = newUserAt("starred", FRIEND_AT);
		ask(me);
		ParseUser plain = newUserAt("plain", OTHER_AT);
		ask(me);
		TestSupport.logIn(me.getEmail());
		acceptAll();
		locate(ME_AT);
		startHome();
		assertTrue(waitFor(() -> markers(1).size() == 2, 20000));
		assertEquals(R.drawable.ic_action_location_white, locationIcon());
		// star one friend in its Edit screen, opened from the friend panel
		assertTrue(map.clickMarker(markerAt(1, FRIEND_AT)));
		home.getView().findViewById(R.id.btn_user_edit).performClick();
		EditContactsActivity edit = Robolectric.buildActivity(EditContactsActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		edit.findViewById(R.id.chk_star).performClick();
		edit.findViewById(R.id.btn_save).performClick();
		assertTrue(waitFor(edit::isFinishing, 20000));

		main.action_location.performClick();
		assertTrue(waitFor(() -> locationIcon() == R.drawable.ic_action_location_white_trans, 20000));
		assertTrue(ParseUser.getQuery().get(me.getObjectId()).getBoolean("isHiddenOnMap"));
		assertTrue(seesMe(starred));
		assertTrue(!seesMe(plain));

		main.action_location.performClick();
		assertTrue(waitFor(() -> locationIcon() == R.drawable.ic_action_location_white, 20000));
		assertTrue(!ParseUser.getQuery().get(me.getObjectId()).getBoolean("isHiddenOnMap"));
		assertTrue(seesMe(starred));
		assertTrue(seesMe(plain));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void sharedImage() throws Exception {
		meAndFriend(null);
		java.io.File photo = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "shared.jpg");
		writeJpeg(photo.getPath(), 0xFF20A040, 1000);
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
		startHome(send);
		assertTrue(waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null, 10000));
		Intent crop = answer("com.android.camera.action.CROP", 0xFF20A040, null);
		assertEquals(Uri.fromFile(photo), crop.getData());
		// the new-place dialog: at my current location
		assertTrue(((android.widget.RadioButton) ShadowDialog.getLatestDialog().findViewById(R.id.chk_current_location)).isChecked());
		dialogClick(R.id.btn_ok);
		assertEquals(View.VISIBLE, home.getView().findViewById(R.id.layout_add_place).getVisibility());
		assertEquals(ME_AT.latitude, addMarker().getPosition().latitude, 1e-9);
		assertEquals(ME_AT.latitude, map.getCameraPosition().target.latitude, 1e-9);
		home.getView().findViewById(R.id.img_close_marker_gallery_edit).performClick();
		assertEquals(2, ((LinearLayout) home.getView().findViewById(R.id.layer_gallery_edit)).getChildCount());
		EditText desc = (EditText) home.getView().findViewById(R.id.edt_place_desc);
		assertTrue(waitFor(() -> desc.length() > 0, 10000));
		String name = "Shared " + System.nanoTime();
		((EditText) home.getView().findViewById(R.id.edt_place_name)).setText(name);
		home.getView().findViewById(R.id.btn_save).performClick();
		assertTrue(waitFor(() -> "Added".equals(ShadowToast.getTextOfLatestToast()), 20000));
		ParseObject row = placeNamed(name);
		assertEquals(ME_AT.latitude, row.getParseGeoPoint("lonLat").getLatitude(), 1e-9);
		assertNotNull(row.getParseFile("sharePlaceImage").getUrl());
	}
}
