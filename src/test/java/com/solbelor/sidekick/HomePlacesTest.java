package com.solbelor.sidekick;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.*;
import android.location.*;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.widget.*;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.*;
import com.parse.*;
import com.solbelor.sidekick.model.*;
import com.solbelor.sidekick.service.LocationUtilService;
import com.solbelor.sidekick.ui.activity.*;
import com.solbelor.sidekick.ui.fragment.HomeFragment;
import com.solbelor.sidekick.util.LocationUtil;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.io.*;
import java.time.Duration;
import java.util.*;

import static com.solbelor.sidekick.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home map and places, with two or more users on the running backend. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomePlacesTest.AddressBook.class)
public class HomePlacesTest {

	static final LatLng ME_AT = new LatLng(40.7128, -74.0060), ME_AT2 = new LatLng(40.7150, -74.0030),
			FRIEND_AT = new LatLng(40.7306, -73.9866), OTHER_AT = new LatLng(40.7200, -73.9950),
			CAFE_AT = new LatLng(40.7220, -74.0010), GYM_AT = new LatLng(40.7180, -73.9990),
			SEARCH_AT = new LatLng(40.7532, -73.9822);
	static final String CROP = "com.android.camera.action.CROP";

	MainActivity main;
	HomeFragment home;
	GoogleMap map;
	ShareMapMarkerActivity share;

	/** The test's Geocoder: an address for any point; any search finds SEARCH_AT. */
	@Implements(Geocoder.class)
	public static class AddressBook {
		static String line(LatLng at) {
			return String.format(Locale.US, "%.4f %.4f Test Street", at.latitude, at.longitude);
		}

		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) {
			Address a = new Address(Locale.US);
			a.setAddressLine(0, line(new LatLng(lat, lng)));
			return Arrays.asList(a);
		}

		@Implementation
		protected void getFromLocationName(String name, int max, Geocoder.GeocodeListener listener) {
			Address a = new Address(Locale.US);
			a.setFeatureName(name);
			a.setAddressLine(0, line(SEARCH_AT));
			a.setLatitude(SEARCH_AT.latitude);
			a.setLongitude(SEARCH_AT.longitude);
			listener.onGeocode(Arrays.asList(a));
		}
	}

	@Before
	public void setUp() throws Exception {
		TestSupport.deviceOnline();
		Robolectric.buildService(LocationUtilService.class).create();
	}

	/** A GPS fix (at most one an update interval); the signed-in user's lonLat follows. */
	static void locate(LatLng at) throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(at.latitude);
		l.setLongitude(at.longitude);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		assertTrue(waitFor(() -> LocationUtil.getInstance().mCurrentLocation.getLatitude() == at.latitude, 5000));
		assertTrue(waitFor(() -> ParseUser.getCurrentUser() == null || !ParseUser.getCurrentUser().isDirty("lonLat"), 10000));
		TestSupport.idle(300);
	}

	/** A new account made on a phone at the point (sign-in stores where the phone is). */
	static ParseUser newUserAt(String label, LatLng at) throws Exception {
		ParseUser.logOut();
		locate(at);
		String n = String.valueOf(System.nanoTime());
		return TestSupport.signUp(TestSupport.newEmail(label), "+1" + n.substring(n.length() - 10));
	}

	/** Another user as the app finds one, not the object their phone holds. */
	static ParseUser ptr(ParseUser user) {
		return ParseUser.createWithoutData(ParseUser.class, user.getObjectId());
	}

	static void ask(ParseUser other) throws Exception {
		final String[] done = new String[1];
		FriendShipModel.sendFriendRequest(new ArrayList<>(Arrays.asList(ptr(other))), e -> done[0] = "" + e);
		assertTrue(waitFor(() -> "null".equals(done[0]), 20000));
	}

	/** As FriendsFragment accepts. */
	static void acceptAll() throws Exception {
		final List<ParseObject> rows = new ArrayList<>();
		FriendShipModel.getFriendListIncludeReceiveRequest(ParseUser.getCurrentUser(), (list, e) -> rows.addAll(list));
		assertTrue(waitFor(() -> !rows.isEmpty(), 20000));
		for (ParseObject o : rows) {
			o.put("isAccepted", true);
			o.save();
		}
	}

	interface Step {
		void run(ParseUser me) throws Exception;
	}

	/** Me at ME_AT with a friend at FRIEND_AT, who first does asFriend; returns the friend. */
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

	static Bitmap photo(int color, int size) {
		Bitmap bm = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		bm.eraseColor(color);
		return bm;
	}

	static void writeJpeg(String path, int color, int size) throws Exception {
		try (FileOutputStream out = new FileOutputStream(path)) {
			photo(color, size).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	/** A place (unique name) by PlaceModel.register; an image (colour) is also its gallery. */
	static ParseObject place(String name, LatLng at, int color, ParseUser... shareTo) throws Exception {
		PlaceModel m = new PlaceModel();
		m.name = name + " " + System.nanoTime();
		m.description = name + " desc";
		m.lonLat = new ParseGeoPoint(at.latitude, at.longitude);
		for (ParseUser u : shareTo)
			m.shareTo.add(ptr(u));
		if (color != 0) {
			m.markerImageFile = FileModel.createParseFile("marker.png", photo(color, 8));
			m.markerImageGallery = Arrays.asList(m.markerImageFile);
		}
		final ParseObject[] row = new ParseObject[1];
		PlaceModel.register(m, (o, e) -> row[0] = e == null ? o : null);
		assertTrue(waitFor(() -> row[0] != null, 20000));
		return row[0];
	}

	static ParseObject placeNamed(String name) throws Exception {
		List<ParseObject> found = ParseQuery.getQuery("Place").whereEqualTo("name", name).find();
		return found.isEmpty() ? null : found.get(0);
	}

	void startHome(Intent intent) throws Exception {
		final HomeFragment before = HomeFragment.instance;
		main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		assertTrue(waitFor(() -> (home = HomeFragment.instance) != before && home.getView() != null, 5000));
		((SupportMapFragment) home.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map = m);
		assertTrue(waitFor(() -> map != null, 5000));
	}

	View v(int id) {
		return home.getView().findViewById(id);
	}

	void click(int id) {
		v(id).performClick();
	}

	String txt(int id) {
		return ((TextView) v(id)).getText().toString();
	}

	static boolean toast(String text) throws Exception {
		return waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 20000);
	}

	static void dialogClick(int id) {
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
	}

	/** Markers of a MarkerModel type (0 me, 1 friend, 2 place) at the point (null: any). */
	List<Marker> markers(int type, LatLng at) {
		List<Marker> out = new ArrayList<>();
		for (Marker m : map.getMarkers()) {
			MarkerModel mm = new MarkerModel();
			mm.parse(m.getSnippet());
			if (m.getSnippet() != null && mm.type == type && (at == null || at.equals(m.getPosition()))) out.add(m);
		}
		return out;
	}

	int count(int type) {
		return markers(type, null).size();
	}

	Marker markerAt(int type, LatLng at) {
		List<Marker> found = markers(type, at);
		return found.isEmpty() ? null : found.get(0);
	}

	Marker addMarker() {
		for (Marker m : map.getMarkers())
			if (m.isDraggable()) return m;
		return null;
	}

	static List<String> ids(Object... users) {
		List<String> out = new ArrayList<>();
		for (Object u : users.length == 1 && users[0] instanceof List ? ((List<?>) users[0]).toArray() : users)
			out.add(((ParseObject) u).getObjectId());
		return out;
	}

	Intent started() {
		return shadowOf(main).getNextStartedActivity();
	}

	static LatLng ll(ParseObject place) {
		ParseGeoPoint p = place.getParseGeoPoint("lonLat");
		return new LatLng(p.getLatitude(), p.getLongitude());
	}

	void clickPlace(ParseObject place) {
		assertTrue(map.clickMarker(markerAt(2, ll(place))));
	}

	/** What a marker's image shows (legacy graphics describe what was drawn). */
	static String icon(Marker m) {
		return shadowOf(m.getIcon().getBitmap()).getDescription();
	}

	int progressShown() {
		int n = 0;
		for (Dialog d : ShadowDialog.getShownDialogs())
			n += d == main.dlg_progress ? 1 : 0;
		return n;
	}

	/** The other app (camera, picker, crop) answers as on a device: a photo (colour; 0 none)
	 * of the asked size where EXTRA_OUTPUT says, and OK with data. */
	Intent answer(String action, int color, Intent data) throws Exception {
		ShadowActivity.IntentForResult req = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(action, req.intent.getAction());
		if (color != 0)
			writeJpeg(((Uri) req.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath(), color,
					req.intent.getIntExtra("outputX", 1000));
		shadowOf(main).receiveResult(req.intent, Activity.RESULT_OK, data);
		return req.intent;
	}

	void cameraPhoto(int color) throws Exception {
		dialogClick(R.id.btn_camera);
		answer(MediaStore.ACTION_IMAGE_CAPTURE, color, null);
		answer(CROP, color, null);
	}

	/** Gallery cell i opens SwipeActivity; a click there; its result comes back. */
	void swipe(LinearLayout gallery, int i, int button) throws Exception {
		gallery.getChildAt(i).performClick();
		ShadowActivity.IntentForResult req = shadowOf(main).getNextStartedActivityForResult();
		SwipeActivity swipe = Robolectric.buildActivity(SwipeActivity.class, req.intent).setup().get();
		swipe.findViewById(button).performClick();
		if (!swipe.isFinishing()) swipe.onBackPressed();
		shadowOf(main).receiveResult(req.intent, shadowOf(swipe).getResultCode(), shadowOf(swipe).getResultIntent());
	}

	/** Share: ShareMapMarkerActivity's first friend's box. */
	CheckBox openShare() throws Exception {
		click(R.id.img_share);
		share = Robolectric.buildActivity(ShareMapMarkerActivity.class, started()).setup().get();
		assertTrue(waitFor(() -> share.findViewById(R.id.chk_select) != null, 20000));
		return (CheckBox) share.findViewById(R.id.chk_select);
	}

	/** A distance as shown (feet below a mile of 1609.344 m). */
	static String distance(LatLng a, LatLng b) {
		double mi = new ParseGeoPoint(a.latitude, a.longitude).distanceInKilometersTo(new ParseGeoPoint(b.latitude, b.longitude)) / 1.609344;
		return mi < 1 ? String.format("%.1fft", mi * 5280) : String.format("%.1fmi", mi);
	}

	@Test
	public void homeShowsFriendsPlacesAndMe() throws Exception {
		ParseUser me = newUserAt("me", ME_AT);
		newUserAt("other", OTHER_AT);
		ask(me);
		ParseUser friend = newUserAt("friend", FRIEND_AT);
		ask(me);
		friend.put("isLowBattery", true); // as BatteryMonitorService sets it
		friend.save();
		ChatModel.sendMessage(ptr(me), "hello", null);
		place("Cafe", CAFE_AT, 0xFF00AA00, friend, me);
		ParseObject old = place("Old", new LatLng(40.70, -74.02), 0xFFAA0000, friend, me);
		old.put("versionCode", 30); // an image place saved by a version before 31: not shown
		old.save();
		TestSupport.logIn(me.getEmail());
		acceptAll();
		locate(ME_AT);

		startHome(null);
		assertTrue(waitFor(() -> count(1) == 2 && count(2) == 1 && count(0) == 1, 20000));
		Marker fm = markerAt(1, FRIEND_AT), om = markerAt(1, OTHER_AT);
		// the low-battery mark, and the unread badge (its background is drawn only with a count)
		assertTrue(icon(fm).contains("ic_lock_idle_low_battery"));
		assertTrue(!icon(om).contains("ic_lock_idle_low_battery"));
		assertEquals(2, icon(fm).split("background:", -1).length - 1);
		assertEquals(1, icon(om).split("background:", -1).length - 1);
		assertEquals("1", ((TextView) main.findViewById(R.id.txt_message_noti_count)).getText().toString());
		assertNotNull(markerAt(2, CAFE_AT));
		LatLng cam = map.getCameraPosition().target; // fitted to friends, places and me
		assertTrue(cam.latitude > ME_AT.latitude && cam.latitude < FRIEND_AT.latitude);

		// Refresh fetches again: a place I added on another phone shows
		place("Gym", GYM_AT, 0, me);
		int shown = progressShown();
		main.action_refresh.performClick();
		assertEquals(shown + 1, progressShown());
		assertTrue(waitFor(() -> markerAt(2, GYM_AT) != null, 20000));

		// the phone moves: the location save sends MY_ACTION_REFRESH_MAP, which refreshes quietly
		CameraPosition before = map.getCameraPosition();
		shown = progressShown();
		locate(ME_AT2);
		assertTrue(waitFor(() -> markerAt(0, ME_AT2) != null, 20000));
		assertEquals(shown, progressShown());
		assertTrue(before == map.getCameraPosition());
		click(R.id.img_my_location);
		assertEquals(ME_AT2, map.getCameraPosition().target);
		assertEquals(12f, map.getCameraPosition().zoom, 0);

		// the friend panel and its buttons
		assertTrue(map.clickMarker(markerAt(1, FRIEND_AT)));
		assertEquals(View.VISIBLE, v(R.id.layout_user_detail).getVisibility());
		assertEquals(friend.getEmail(), txt(R.id.txt_user_name));
		assertEquals(distance(ME_AT2, FRIEND_AT), txt(R.id.txt_user_dist));
		assertTrue(txt(R.id.txt_user_updated_at).startsWith("Last Updated At: "));
		int[] buttons = { R.id.img_message, R.id.btn_user_edit, R.id.btn_user_drive, R.id.img_direction_green };
		Class<?>[] opens = { ChatActivity.class, EditContactsActivity.class, null, FindPhoneActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			assertTrue(map.clickMarker(markerAt(1, FRIEND_AT)));
			click(buttons[i]);
			Intent started = started();
			if (opens[i] == null)
				assertEquals("google.navigation:q=" + FRIEND_AT.latitude + "," + FRIEND_AT.longitude, started.getDataString());
			else
				assertEquals(opens[i].getName(), started.getComponent().getClassName());
			assertEquals(View.GONE, v(R.id.layout_user_detail).getVisibility());
		}
		assertEquals(friend.getObjectId(), ChatActivity.mFriendObj.getObjectId());
	}

	/** The + search: "Lib" finds one suggestion, SEARCH_AT's address, which is tapped. */
	void pickSearchSuggestion() throws Exception {
		main.action_marker_add.performClick();
		AutoCompleteTextView search = (AutoCompleteTextView) v(R.id.atc_location);
		search.requestFocus();
		search.setText("Lib");
		assertTrue(waitFor(() -> search.getAdapter().getCount() == 1, 10000));
		assertEquals(AddressBook.line(SEARCH_AT), search.getAdapter().getItem(0).toString());
		search.getOnItemClickListener().onItemClick(null, null, 0, 0);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void addPlace() throws Exception {
		meAndFriend(null);
		startHome(null);
		assertTrue(waitFor(() -> count(1) == 1, 20000));
		EditText name = (EditText) v(R.id.edt_place_name), desc = (EditText) v(R.id.edt_place_desc);

		// + search: a suggestion picked moves the map there and opens the add panel
		pickSearchSuggestion();
		assertTrue(waitFor(() -> desc.length() > 0, 10000));
		assertEquals(SEARCH_AT, map.getCameraPosition().target);
		assertEquals(SEARCH_AT, addMarker().getPosition());
		click(R.id.img_close_add_marker);

		// a long press opens it too; the marker drags; distance and address follow
		map.longClick(CAFE_AT);
		assertTrue(waitFor(() -> desc.length() > 0, 10000));
		assertEquals(AddressBook.line(CAFE_AT), desc.getText().toString());
		assertTrue(map.dragMarker(addMarker(), GYM_AT));
		assertEquals(AddressBook.line(GYM_AT), desc.getText().toString());
		assertEquals(distance(ME_AT, GYM_AT), txt(R.id.txt_place_dist1));

		// a camera photo, through the crop: the marker image and the gallery's first
		click(R.id.image_location_grey_add);
		cameraPhoto(0xFF2050C0);
		// one from the gallery (+ cell), which the picker does not crop: the app crops the pick
		click(R.id.img_close_marker_gallery_edit);
		LinearLayout gallery = (LinearLayout) v(R.id.layer_gallery_edit);
		assertEquals(2, gallery.getChildCount());
		gallery.getChildAt(0).performClick();
		dialogClick(R.id.btn_gallery);
		File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
		writeJpeg(picked.getPath(), 0xFFC02020, 1000);
		answer(Intent.ACTION_PICK, 0, new Intent().setData(Uri.fromFile(picked)));
		assertEquals(Uri.fromFile(picked), answer(CROP, 0xFFC02020, null).getData());
		assertEquals(3, gallery.getChildCount());
		// SwipeActivity: pick the second as the marker image, then delete the first
		swipe(gallery, 2, R.id.btn_select);
		swipe(gallery, 1, R.id.btn_delete);
		assertEquals(2, gallery.getChildCount());

		// Save refuses an empty name or description
		click(R.id.btn_save);
		assertEquals("Please enter a name", ShadowToast.getTextOfLatestToast());
		String gym = "Gym " + System.nanoTime();
		name.setText(gym);
		desc.setText("");
		click(R.id.btn_save);
		assertEquals("Please enter a description", ShadowToast.getTextOfLatestToast());
		desc.setText("Weights");
		click(R.id.btn_save);
		assertTrue(toast("Added"));
		assertNotNull(markerAt(2, GYM_AT));

		ParseObject row = placeNamed(gym);
		assertEquals(ids(ParseUser.getCurrentUser()), ids(row.getParseUser("owner")));
		assertEquals(ids(ParseUser.getCurrentUser()), ids(row.getList("shareTo")));
		assertEquals(GYM_AT, ll(row));
		assertEquals(31, row.getInt("versionCode"));
		List<ParseFile> files = row.getList("sharePlaceGallery");
		assertEquals(1, files.size());
		assertEquals(files.get(0).getUrl(), row.getParseFile("sharePlaceImage").getUrl());
		byte[] img = row.getParseFile("sharePlaceImage").getData();
		Bitmap bm = BitmapFactory.decodeByteArray(img, 0, img.length);
		assertEquals(320, bm.getWidth()); // the crop's
		int px = bm.getPixel(160, 160); // the red one picked in SwipeActivity
		assertTrue(Color.red(px) > 150 && Color.blue(px) < 100);

		// the next place, added through the search box, starts with no photos
		pickSearchSuggestion();
		assertTrue(waitFor(() -> desc.getText().toString().equals(AddressBook.line(SEARCH_AT)), 10000));
		click(R.id.img_close_marker_gallery_edit);
		assertEquals(1, gallery.getChildCount()); // the add-photo cell alone
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void placePanelEditDeleteShare() throws Exception {
		final ParseObject[] deli = new ParseObject[1];
		ParseUser friend = meAndFriend(me -> deli[0] = place("Deli", CAFE_AT, 0xFF00AA00, ParseUser.getCurrentUser(), me));
		ParseObject park = place("Park", GYM_AT, 0, ParseUser.getCurrentUser());
		ParseObject shed = place("Shed", ME_AT2, 0, ParseUser.getCurrentUser());
		startHome(null);
		assertTrue(waitFor(() -> count(2) == 3 && count(1) == 1, 20000));

		// another's place: shared by, no edit; its gallery stays closed in the trial
		clickPlace(deli[0]);
		assertEquals(deli[0].getString("name"), txt(R.id.txt_place_name));
		assertEquals(distance(ME_AT, CAFE_AT), txt(R.id.txt_place_dist));
		assertEquals("Shared by " + friend.getEmail(), txt(R.id.txt_shared));
		assertEquals(View.GONE, v(R.id.btn_place_edit).getVisibility());
		click(R.id.img_close_marker_gallery_display);
		assertEquals("This is not available during the free trial.", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, v(R.id.layer_gallery_display).getVisibility());
		// Find opens FindPhoneActivity for the place
		click(R.id.img_direction_blue);
		assertEquals(FindPhoneActivity.class.getName(), started().getComponent().getClassName());
		assertEquals(deli[0].getObjectId(), FindPhoneActivity.mPlaceObj.getObjectId());
		// Share on it: the friend who has it (its owner) starts checked
		clickPlace(deli[0]);
		assertTrue(openShare().isChecked());
		// Delete, confirmed: I leave its shareTo, the friend keeps it
		clickPlace(deli[0]);
		click(R.id.btn_delete);
		dialogClick(R.id.btn_yes);
		assertTrue(toast("Deleted"));
		assertEquals(2, count(2));
		assertEquals(ids(friend), ids(placeNamed(deli[0].getString("name")).getList("shareTo")));
		// my place shared with nobody else is deleted
		clickPlace(shed);
		click(R.id.btn_delete);
		dialogClick(R.id.btn_yes);
		assertTrue(waitFor(() -> count(2) == 1, 20000));
		assertEquals(null, placeNamed(shed.getString("name")));

		// my place: Drive starts navigation
		clickPlace(park);
		assertEquals(View.GONE, v(R.id.txt_shared).getVisibility());
		click(R.id.btn_place_drive);
		assertEquals("google.navigation:q=" + GYM_AT.latitude + "," + GYM_AT.longitude,
				started().getDataString());
		// Edit: the same panel on it; drag, a photo, save
		clickPlace(park);
		click(R.id.btn_place_edit);
		assertEquals(park.getString("name"), txt(R.id.edt_place_name));
		assertTrue(map.dragMarker(markerAt(2, GYM_AT), CAFE_AT));
		String renamed = park.getString("name") + " North";
		((EditText) v(R.id.edt_place_name)).setText(renamed);
		click(R.id.image_location_grey_add);
		cameraPhoto(0xFF2050C0);
		click(R.id.btn_save);
		assertTrue(toast("Saved"));
		ParseObject row = placeNamed(renamed);
		assertEquals(CAFE_AT, ll(row));
		assertEquals(AddressBook.line(CAFE_AT), row.getString("description"));
		assertNotNull(row.getParseFile("sharePlaceImage").getUrl());
		assertEquals(1, row.getList("sharePlaceGallery").size());
		// opened again it keeps its photo, and a later save too
		assertTrue(map.clickMarker(markerAt(2, CAFE_AT)));
		click(R.id.img_close_marker_gallery_display);
		assertEquals(1, ((LinearLayout) v(R.id.layer_gallery_display)).getChildCount());
		click(R.id.btn_place_edit);
		click(R.id.btn_save);
		assertTrue(waitFor(() -> v(R.id.layout_add_place).getVisibility() == View.GONE, 20000));
		assertEquals(1, placeNamed(renamed).getList("sharePlaceGallery").size());

		// Share: the checked friend joins its shareTo
		assertTrue(map.clickMarker(markerAt(2, CAFE_AT)));
		CheckBox box = openShare();
		assertTrue(!box.isChecked());
		box.performClick();
		share.action_edt_search.setText("no such friend"); // the search hides the checked friend
		share.findViewById(R.id.btn_share).performClick();
		assertTrue(toast("Shared"));
		assertTrue(share.isFinishing());
		assertEquals(ids(ParseUser.getCurrentUser(), friend), ids(placeNamed(renamed).getList("shareTo")));
	}

	/** Whether the user's friend list has me. */
	static boolean seesMe(ParseUser user) throws Exception {
		final Boolean[] found = new Boolean[1];
		FriendShipModel.getFriendList(ptr(user), (list, e) -> {
			boolean has = false;
			for (ParseObject o : list)
				has |= UserModel.isEqual(o.getParseUser("toUser"), ParseUser.getCurrentUser());
			found[0] = has;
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
		startHome(null);
		assertTrue(waitFor(() -> count(1) == 2, 20000));
		// star one friend in its Edit screen, opened from the friend panel
		assertTrue(map.clickMarker(markerAt(1, FRIEND_AT)));
		click(R.id.btn_user_edit);
		EditContactsActivity edit = Robolectric.buildActivity(EditContactsActivity.class,
				started()).setup().get();
		edit.findViewById(R.id.chk_star).performClick();
		edit.findViewById(R.id.btn_save).performClick();
		assertTrue(waitFor(edit::isFinishing, 20000));

		main.action_location.performClick();
		assertTrue(waitFor(() -> shadowOf(main.action_location.getDrawable()).getCreatedFromResId() == R.drawable.ic_action_location_white_trans, 20000));
		assertTrue(ParseUser.getQuery().get(me.getObjectId()).getBoolean("isHiddenOnMap"));
		assertTrue(seesMe(starred));
		assertTrue(!seesMe(plain));

		main.action_location.performClick();
		assertTrue(waitFor(() -> shadowOf(main.action_location.getDrawable()).getCreatedFromResId() == R.drawable.ic_action_location_white, 20000));
		assertTrue(seesMe(starred));
		assertTrue(seesMe(plain));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void sharedImage() throws Exception {
		meAndFriend(null);
		File shared = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shared.jpg");
		writeJpeg(shared.getPath(), 0xFF20A040, 1000);
		Intent sharing = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared));
		startHome(sharing);
		assertTrue(waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null, 10000));
		assertEquals(Uri.fromFile(shared), answer(CROP, 0xFF20A040, null).getData());
		// the new-place dialog: at my current location
		assertTrue(((RadioButton) ShadowDialog.getLatestDialog().findViewById(R.id.chk_current_location)).isChecked());
		dialogClick(R.id.btn_ok);
		assertEquals(View.VISIBLE, v(R.id.layout_add_place).getVisibility());
		assertEquals(ME_AT, addMarker().getPosition());
		assertEquals(ME_AT, map.getCameraPosition().target);
		click(R.id.img_close_marker_gallery_edit);
		assertEquals(2, ((LinearLayout) v(R.id.layer_gallery_edit)).getChildCount());
		assertTrue(waitFor(() -> txt(R.id.edt_place_desc).equals(AddressBook.line(ME_AT)), 10000));
		String name = "Shared " + System.nanoTime();
		((EditText) v(R.id.edt_place_name)).setText(name);
		click(R.id.btn_save);
		assertTrue(toast("Added"));
		ParseObject row = placeNamed(name);
		assertEquals(ME_AT, ll(row));
		assertNotNull(row.getParseFile("sharePlaceImage").getUrl());

		// another screen chosen while the image is cropped: confirming adds no place there
		startHome(sharing);
		main.findViewById(R.id.menu5).performClick();
		assertTrue(waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null, 10000));
		answer(CROP, 0xFF20A040, null);
		dialogClick(R.id.btn_ok);
		// no fix for my position yet: the image is kept and no panel opens
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, null);
		startHome(sharing);
		assertTrue(waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null, 10000));
		answer(CROP, 0xFF20A040, null);
		dialogClick(R.id.btn_ok);
		assertEquals(View.GONE, v(R.id.layout_add_place).getVisibility());
	}
}
