package com.solbelor.sidekick;

import android.app.*;
import android.content.*;
import android.database.*;
import android.graphics.Bitmap;
import android.graphics.drawable.*;
import android.location.*;
import android.media.*;
import android.net.*;
import android.os.*;
import android.view.View;
import android.widget.*;

import com.google.android.gms.maps.*;
import com.google.android.gms.maps.model.*;
import com.google.billing.BillingStandIn;
import com.parse.*;
import com.solbelor.sidekick.model.*;
import com.solbelor.sidekick.service.*;
import com.solbelor.sidekick.ui.activity.*;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.net.*;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.Callable;

import static com.solbelor.sidekick.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Main screen, settings, buying days and the trial, help, background services. */
@RunWith(RobolectricTestRunner.class)
public class MainSettingsTest {
	/**
	 * Milliseconds in a day (24 × 60 × 60 × 1000), used to turn expiry-date differences into days.
	 */
	static final long DAY = 86400000L;
	/**
	 * Static so the static helpers can add to it; holds every service controller a test started,
	 * and tearDown empties it so no test inherits another's running services.
	 */
	static final List<ServiceController<? extends Service>> services = new ArrayList<>();

	/** As on a phone just started, none of the app's services runs. */
	@Before
	public void setUp() {
		// Each of the three service classes is created and at once destroyed, so whatever its
		// onDestroy undoes has run before the test begins.
		for (Class<? extends Service> c : Arrays.asList(BatteryMonitorService.class, MapRefreshService.class, LocationUtilService.class))
			Robolectric.buildService(c).create().destroy();
	}

	@After
	public void tearDown() {
		for (ServiceController<? extends Service> s : services) s.destroy();
		services.clear();
		BillingStandIn.setPaidForTests(false);
	}

	/**
	 * Fails the test unless the condition turns true within 20 seconds of wall-clock time; each
	 * poll also advances the main looper by 50 ms.
	 */
	static void await(Callable<Boolean> condition) throws Exception {
		assertTrue(waitFor(condition, 20000));
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * A number unique enough per run: "+1555" then nanoTime modulo 10,000,000, e.g. a nanoTime of
	 * 123456789012 gives "+15556789012"; leading zeros of the remainder are dropped, so the number
	 * can be shorter.
	 */
	static String phone() {
		return "+1555" + (System.nanoTime() % 10000000);
	}

	/** The launcher, for a user who signed in before; returns the main screen. */
	static MainActivity launch(String email) throws Exception {
		// Terms agreed and automatic sign-in with this e-mail, so the splash goes on to the main
		// screen; follow fails the test if it opens anything else.
		AppPreference.setBool("AGREE_TERM", true);
		AppPreference.setBool("SIGN_IN_AUTO", true);
		AppPreference.setStr("SIGN_IN_EMAIL", email);
		Robolectric.buildActivity(SplashActivity.class).setup();
		return follow(MainActivity.class);
	}

	/** Starts the screen the app opened next, which must be a c. */
	static <T extends Activity> T follow(Class<T> c) throws Exception {
		// Waits up to 20 seconds; when nothing was started, next is null and the following line
		// throws, failing the test.
		Intent next = nextStarted(20000);
		assertEquals(c.getName(), next.getComponent().getClassName());
		// The activity is built from the very intent the app sent, so its extras reach it.
		return Robolectric.buildActivity(c, next).setup().get();
	}

	/** Creates and starts, as Android does, the services the app asked for. */
	static void runStartedServices() throws Exception {
		// Drains the queue of started-service intents until it returns null; each is created and
		// sent onStartCommand with flags 0 and start id 1, and its controller is kept for
		// tearDown.
		for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; )
			services.add(Robolectric.buildService(Class.forName(i.getComponent().getClassName())
					.asSubclass(Service.class), i).create().startCommand(0, 1));
	}

	/** The phone's media store: two ringtones, "Bell" and "Chime". */
	public static class Ringtones extends ContentProvider {
		public boolean onCreate() { return true; }
		/**
		 * Only URIs containing "internal" get rows: two, with _id 1 and 2, and every other
		 * requested column set to "Bell" in the first row and "Chime" in the second; any other URI
		 * gets an empty cursor with the requested columns.
		 */
		public Cursor query(Uri uri, String[] cols, String sel, String[] args, String sort) {
			MatrixCursor c = new MatrixCursor(cols);
			for (int i = 0; uri.toString().contains("internal") && i < 2; i++) {
				Object[] row = new Object[cols.length];
				// Fills one row column by column, so the cursor works with whatever projection
				// RingtoneManager asks for.
				for (int j = 0; j < cols.length; j++)
					row[j] = cols[j].equals("_id") ? (Object) (i + 1) : i == 0 ? "Bell" : "Chime";
				c.addRow(row);
			}
			return c;
		}
		public String getType(Uri uri) { return null; }
		/**
		 * Writes change nothing and report null or zero rows; the provider only answers queries.
		 */
		public Uri insert(Uri uri, ContentValues v) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * Advances the looper clock and runs the tasks that come due; fractions work, e.g. 0.1 gives
	 * 6,000 ms and 1/60 gives 1,000 ms, with the product cut to whole milliseconds.
	 */
	static void idleMinutes(double minutes) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (minutes * 60000)));
	}

	/** Idles until the next MY_ACTION_REFRESH_MAP broadcast; returns its time. */
	static long nextMapRefresh() {
		// Steps one second at a time, at most 3,600 steps (one hour of looper time), until a new
		// refresh broadcast appears; after an hour it returns anyway.
		int n = refreshCount();
		for (int s = 0; s < 3600 && refreshCount() == n; s++) idleMinutes(1 / 60.0);
		// Uptime follows the looper clock, so the returned time is exact to the one-second step.
		return SystemClock.uptimeMillis();
	}

	static int refreshCount() {
		int n = 0;
		// The shadow keeps every broadcast sent so far, so a rise in this count shows a new
		// refresh.
		for (Intent i : shadowOf(app()).getBroadcastIntents()) if ("MY_ACTION_REFRESH_MAP".equals(i.getAction())) n++;
		return n;
	}

	/**
	 * Sticky, so receivers registered afterwards still get the last level; with a scale of 100 the
	 * level is the percentage.
	 */
	static void sendBattery(int percent) {
		app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, percent).putExtra(BatteryManager.EXTRA_SCALE, 100));
	}

	/**
	 * Queries the user again by objectId, so assertions see what was saved rather than the local
	 * object's fields.
	 */
	static ParseUser fetch(ParseUser user) throws Exception {
		return ParseUser.getQuery().get(user.getObjectId());
	}

	static GoogleMap map(MainActivity main) {
		// A one-slot array lets the callback hand out the map; the first idle attaches the
		// fragments, the second runs the getMapAsync callback, and null comes back if it has not
		// run.
		final GoogleMap[] map = new GoogleMap[1];
		shadowOf(Looper.getMainLooper()).idle();
		((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_content)
				.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
		shadowOf(Looper.getMainLooper()).idle();
		return map[0];
	}

	static int markers(GoogleMap map, int type) {
		int n = 0;
		// A marker counts when its JSON snippet contains "type": directly followed by the number.
		for (Marker m : map.getMarkers()) if (m.getSnippet().contains("\"type\":" + type)) n++;
		return n;
	}

	/** The showing dialog holding a view with this id, or null. */
	static Dialog dialogWith(int id) {
		// The shadow lists every dialog shown since the last reset, so only those still showing
		// are searched; the first match wins.
		for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && d.findViewById(id) != null) return d;
		return null;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String title(MainActivity main) {
		return main.action_txt_title.getText().toString();
	}

	static void click(Activity a, int id) {
		// performClick calls the click listener directly, without the touch dispatch that
		// TestSupport.tap goes through.
		a.findViewById(id).performClick();
	}

	static void click(Dialog d, int id) {
		d.findViewById(id).performClick();
	}

	static void pick(int item) {
		// Clicks a list entry of the latest alert dialog by zero-based position, e.g. pick(1)
		// chooses the second entry.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	static String started() throws Exception {
		// The class of the activity started within two seconds; fails with an exception when none
		// was.
		return nextStarted(2000).getComponent().getClassName();
	}

	@Test
	public void mainScreen() throws Exception {
		deviceOnline();
		String email = newEmail("main");
		// signUp leaves the new user signed in, so after the friend's sign-up the friend is
		// current and sends "hello" to me.
		ParseUser me = signUp(email, phone());
		signUp(newEmail("mainfriend"), phone());
		final boolean[] sent = new boolean[1];
		ChatModel.sendMessage(me, "hello", (o, e) -> sent[0] = e == null);
		await(() -> sent[0]);
		// Switches back to me before any main screen is built.
		logIn(email);

		// a main screen left within the three seconds shows no free-use dialog afterwards
		Robolectric.buildActivity(MainActivity.class).setup().get().finish();
		// Six seconds of looper time, past the three seconds, so a free-use dialog left pending by
		// the finished screen would be showing now.
		idleMinutes(0.1);
		assertNull(dialogWith(R.id.chk_dont_show));

		final MainActivity main = launch(email);
		// The unread badge appears once the unread messages are loaded; its "1" is the friend's
		// message.
		await(() -> main.findViewById(R.id.txt_message_noti_count).getVisibility() == View.VISIBLE);
		assertEquals("1", text(main, R.id.txt_message_noti_count));

		// the trial: free-use dialog, then the set-up-profile prompt
		await(() -> dialogWith(R.id.chk_dont_show) != null);
		Dialog free = dialogWith(R.id.chk_dont_show);
		String label = ((TextView) free.findViewById(R.id.txt_label)).getText().toString();
		// The label is in the failure message; a new account has at least 89 days left, and the
		// label quotes the same count followed by " days".
		assertTrue(label, UserModel.GetRemainedDate() >= 89 && label.contains(UserModel.GetRemainedDate() + " days"));
		click(free, R.id.chk_dont_show);
		// Checking the box stores the preference at once, before OK is pressed.
		assertTrue(AppPreference.getBool("DONT_SHOW_AGAIN_FREE_USE_DIALOG", false));
		click(free, R.id.btn_ok);
		// The set-up-profile prompt is the dialog with a yes button; yes opens My account.
		await(() -> dialogWith(R.id.btn_yes) != null);
		click(dialogWith(R.id.btn_yes), R.id.btn_yes);
		assertEquals(MyAccountActivity.class.getName(), started());

		// the slide menu shows me and follows MY_ACTION_UPDATE_PROFILE
		main.action_menu.performClick();
		// The menu's opening is awaited, not assumed after the click.
		await(() -> main.mSlideMenu.isOpen());
		assertEquals(email, text(main, R.id.txt_email));
		assertEquals(String.format(main.getString(R.string.label_latitude_format),
				UserModel.GetLastGeoPoint().getLatitude()), text(main, R.id.txt_lati));
		// Name and avatar are changed on the server behind the app's back; only the broadcast
		// makes the menu reload them.
		me = ParseUser.getCurrentUser();
		me.put("fullName", "Ann Main");
		me.put("avatar", FileModel.createParseFile("avatar.png", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
		me.save();
		MainActivity.sendBroadcast("MY_ACTION_UPDATE_PROFILE", null);
		idle(200);
		assertEquals("Ann Main", text(main, R.id.txt_name));
		final ImageView avatar = (ImageView) main.findViewById(R.id.img_avatar).findViewById(R.id.circle_avatar);
		// The avatar loads asynchronously, so the test waits for a bitmap to be set.
		await(() -> avatar.getDrawable() instanceof BitmapDrawable);

		// each item highlights and opens its page with its title and icons; the menu closes
		int[] items = {R.id.menu1, R.id.menu2, R.id.menu3, R.id.menu4, R.id.menu5, R.id.menu0};
		// Parallel to items: the last entry, menu0, returns to the page titled with the app name.
		int[] titles = {R.string.menu1, R.string.menu2, R.string.menu3, R.string.menu4, R.string.menu5, R.string.app_name};
		for (int i = 0; i < items.length; i++) {
			main.action_menu.performClick();
			await(() -> main.mSlideMenu.isOpen());
			main.findViewById(items[i]).performClick();
			await(() -> !main.mSlideMenu.isOpen());
			assertEquals(main.getResources().getColor(R.color.drawer_item_selected_background),
					((ColorDrawable) main.findViewById(items[i]).getBackground()).getColor());
			assertEquals(main.getString(titles[i]), title(main));
			// Search shows only on the first three pages (i < 3) and refresh only on menu0 (i ==
			// 5).
			assertEquals(i < 3 ? View.VISIBLE : View.GONE, main.action_search.getVisibility());
			assertEquals(i == 5 ? View.VISIBLE : View.GONE, main.action_refresh.getVisibility());
		}

		// back asks once, then exits
		main.onBackPressed();
		// The first back press only shows a toast; the second finishes the screen.
		assertEquals(main.getString(R.string.msg_alert_on_back_pressed), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());

		// EK_INDEX (as the friend-request notification sends it); set up, "don't show again": no prompt
		ShadowDialog.reset();
		// The dialog list was just reset, so dialogWith sees only this screen's dialogs; EK_INDEX
		// 19 opens the friends page, titled menu3.
		MainActivity friends = Robolectric.buildActivity(MainActivity.class,
				new Intent(main, MainActivity.class).putExtra("EK_INDEX", 19)).setup().get();
		assertEquals(main.getString(R.string.menu3), title(friends));
		// Nine seconds of looper time: "don't show again" is set and the profile now has a name
		// and avatar, so neither dialog may come.
		idleMinutes(0.15);
		assertNull(dialogWith(R.id.chk_dont_show));
		assertNull(dialogWith(R.id.btn_yes));
	}

	@Test
	public void settings() throws Exception {
		deviceOnline();
		// The level is sent before any service starts, so the battery check first sees 80%.
		sendBattery(80);
		// Registered under the "media" authority so RingtoneManager's queries reach the Ringtones
		// provider.
		Robolectric.setupContentProvider(Ringtones.class, "media");
		((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		String email = newEmail("settings");
		ParseUser me = signUp(email, phone());
		PlaceModel place = new PlaceModel();
		place.name = "Office";
		place.lonLat = new ParseGeoPoint(0, 0.02);
		place.shareTo.add(me);
		// Starts as "pending" so the wait tells "no callback yet" apart from success, which sets
		// null.
		final String[] err = {"pending"};
		PlaceModel.register(place, (o, e) -> err[0] = e);
		await(() -> err[0] == null);
		AppPreference.setBool("DONT_SHOW_AGAIN_FREE_USE_DIALOG", true);
		// The stored values are list positions: the assertion below shows location position 2 as
		// "30 seconds", map position 0 as "1 minute", sound 0 as "Bell" and battery 0 as "Alert at
		// 10% battery".
		AppPreference.setInt("LOCATION_SYNC_FREQUENCY", 2);
		AppPreference.setInt("MAP_SYNC_FREQUENCY", 0);
		AppPreference.setInt("NOTIFICATION_SOUND", 0);
		AppPreference.setInt("BATTERY_LOW_AT", 0);

		MainActivity main = launch(email);
		// Runs the services the main screen asked for, so location updates and map refreshes
		// happen.
		runStartedServices();
		final GoogleMap map = map(main);
		// The one type-2 marker is the shared place "Office".
		await(() -> markers(map, 2) == 1);
		click(main, R.id.menu5);
		idle(200);
		String shown = "";
		// Text views add their text and checkboxes their checked state, each followed by a comma,
		// in this order.
		for (int id : new int[] {R.id.txt_location_sync, R.id.txt_map_sync, R.id.txt_noti_sound, R.id.txt_battery,
				R.id.chk_visible_placemarker, R.id.chk_enable_notification, R.id.chk_vibrate, R.id.chk_use_metric})
			shown += main.findViewById(id) instanceof CheckBox ? ((CheckBox) main.findViewById(id)).isChecked() + "," : text(main, id) + ",";
		assertEquals("30 seconds,1 minute,Bell,Alert at 10% battery,true,true,true,false,", shown);

		// location sync: LocationUtil asks again at the new interval
		click(main, R.id.layout_location_sync);
		pick(1);
		assertEquals("10 seconds", text(main, R.id.txt_location_sync));
		List<LocationRequest> requests = shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
				.getLocationRequests(LocationManager.GPS_PROVIDER);
		// The newest GPS request carries the new 10-second interval.
		assertEquals(10000, requests.get(requests.size() - 1).getIntervalMillis());

		// map sync: MapRefreshService waits the new interval from its next round on
		click(main, R.id.layout_map_sync);
		pick(1);
		assertEquals("2 minutes", text(main, R.id.txt_map_sync));
		// The first wait may end inside the old interval, so the new one is measured between the
		// next two refreshes: 2.0 minutes within 0.02 (1.2 seconds), above the one-second step.
		long round = nextMapRefresh();
		assertEquals(2.0, (nextMapRefresh() - round) / 60000.0, 0.02);

		// notification sound: a preview plays, and notifications use it
		click(main, R.id.layout_noti_sound);
		RingtoneManager rm = new RingtoneManager(app());
		// getCursor loads the list that getRingtoneUri indexes; position 1 is "Chime".
		rm.getCursor();
		Uri chime = rm.getRingtoneUri(1);
		// Gives the shadow player a 1,000 ms length with no preparation delay for this URI, so it
		// accepts it as a data source.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), chime), new ShadowMediaPlayer.MediaInfo(1000, 0));
		final List<MediaPlayer> players = new ArrayList<>();
		// Every player created is collected, so the last one is the preview.
		ShadowMediaPlayer.setCreateListener((p, sp) -> players.add(p));
		pick(1);
		assertEquals("Chime", text(main, R.id.txt_noti_sound));
		idle(100);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(players.size() - 1)).getState());

		// notifications and vibrate (a low-battery push as PushIntentService hands it on)
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		int type = NotificationModel.TYPE_LOW_BATTERY;
		// Each click toggles the checkbox; it starts checked, so this turns notifications off and
		// nothing is posted.
		click(main, R.id.chk_enable_notification);
		NotificationModel.showNotification(type, "low", true, -1, me.getObjectId());
		assertEquals(0, shadowOf(nm).size());
		click(main, R.id.chk_enable_notification);
		NotificationModel.showNotification(type, "low", true, -1, me.getObjectId());
		// The notification is posted with the type as its id.
		Notification n = shadowOf(nm).getNotification(type);
		assertEquals(chime, n.sound);
		assertTrue(n.vibrate != null);
		click(main, R.id.chk_vibrate);
		NotificationModel.showNotification(type, "low", true, -1, me.getObjectId());
		assertNull(shadowOf(nm).getNotification(type).vibrate);

		// metric
		assertTrue(UserModel.GetDistanceString(place.lonLat).endsWith("mi"));
		click(main, R.id.chk_use_metric);
		assertTrue(UserModel.GetDistanceString(place.lonLat).endsWith("km"));

		// battery level: 30% is low once the alert is at 40%
		click(main, R.id.layout_battery);
		// Position 3 gives 40%; the minute of looper time lets the battery check see 30% and set
		// the server flag.
		pick(3);
		assertEquals("Alert at 40% battery", text(main, R.id.txt_battery));
		sendBattery(30);
		idleMinutes(1);
		await(() -> fetch(me).getBoolean("isLowBattery"));

		// My account, buying days, Rate (good: the store listing; bad: a feedback e-mail)
		click(main, R.id.layout_my_account);
		assertEquals(MyAccountActivity.class.getName(), started());
		click(main, R.id.layout_iap);
		assertEquals(IAPActivity.class.getName(), started());
		click(main, R.id.layout_rate);
		click(dialogWith(R.id.img_good), R.id.img_good);
		assertEquals("market://details?id=com.solbelor.sidekick", nextStarted(2000).getDataString());
		click(main, R.id.layout_rate);
		click(dialogWith(R.id.img_bad), R.id.img_bad);
		// The bad rating starts a chooser whose EXTRA_INTENT is the send intent checked here.
		Intent mail = nextStarted(2000).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("feedback@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		// place markers off: the map leaves out my place
		click(main, R.id.chk_visible_placemarker);
		click(main, R.id.menu0);
		final GoogleMap home = map(main);
		// After place markers are turned off, the map holds one type-0 marker and no type-2
		// marker.
		await(() -> markers(home, 0) == 1);
		assertEquals(0, markers(home, 2));
	}

	@Test
	public void buyingDaysAndTrial() throws Exception {
		deviceOnline();
		String email = newEmail("trial");
		ParseUser me = signUp(email, phone());
		// An expiry one day in the past ends the trial.
		me.put("expiredDate", new Date(System.currentTimeMillis() - DAY));
		me.save();
		MainActivity main = launch(email);
		// A long click on the map is refused with the trial-over alert, whose positive button
		// opens buying days.
		map(main).longClick(new LatLng(1, 1));
		AlertDialog trialOver = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.msg_trial_over), shadowOf(trialOver).getMessage().toString());
		trialOver.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		IAPActivity buy = follow(IAPActivity.class);
		assertTrue(text(buy, R.id.txt_iap).startsWith("0 days"));

		click(buy, R.id.btn_buy);
		assertEquals(buy.getString(R.string.msg_iap_unpaid), ShadowToast.getTextOfLatestToast());
		assertTrue(fetch(me).getDate("expiredDate").before(new Date()));

		BillingStandIn.setPaidForTests(true);
		click(buy, R.id.btn_buy);
		await(buy::isFinishing);
		ParseUser saved = fetch(me);
		// The new expiry counts from now, not from the lapsed date: e.g. with N days per purchase,
		// (expiry − now) / DAY is N within 0.1 day (2.4 hours).
		assertEquals(IAPActivity.DAYS_PER_PURCHASE, (saved.getDate("expiredDate").getTime() - System.currentTimeMillis()) / (double) DAY, 0.1);
		assertTrue(saved.getBoolean("boughtSuccess"));
		assertEquals(AppGlobals.getVersionCode(), saved.getInt("boughtVersionCode"));
		// The purchase date is within a minute of now.
		assertEquals(System.currentTimeMillis(), saved.getDate("boughtDate").getTime(), 60000);
		assertFalse(AppPreference.getBool("BOUGHT_PARSE_FAIL", false));
	}

	/** A purchase whose save fails is kept, and the main screen saves it once it resumes. */
	@Test
	public void failedPurchaseSaveIsAppliedLater() throws Exception {
		deviceOnline();
		String email = newEmail("buyfail");
		ParseUser me = signUp(email, phone());
		// The expiry before any purchase, compared against at the end.
		Date expires = fetch(me).getDate("expiredDate");
		// the session ends on the server (signed out elsewhere): the save is refused
		HttpURLConnection c = (HttpURLConnection) new URL(app().getString(R.string.parse_server_url) + "logout").openConnection();
		// Logs my session out on the server with the app's ids, so the session token the client
		// still holds is refused on the next save.
		c.setRequestMethod("POST");
		c.setRequestProperty("X-Parse-Application-Id", app().getString(R.string.parse_application_id));
		c.setRequestProperty("X-Parse-Client-Key", app().getString(R.string.parse_client_key));
		c.setRequestProperty("X-Parse-Session-Token", me.getSessionToken());
		assertEquals(200, c.getResponseCode());
		IAPActivity buy = Robolectric.buildActivity(IAPActivity.class).setup().get();
		BillingStandIn.setPaidForTests(true);
		click(buy, R.id.btn_buy);
		await(buy::isFinishing);
		assertEquals(buy.getString(R.string.msg_error_bought_parse), ShadowToast.getTextOfLatestToast());
		// The failed save leaves the flag and the purchased day count in preferences.
		assertTrue(AppPreference.getBool("BOUGHT_PARSE_FAIL", false));
		assertEquals(IAPActivity.DAYS_PER_PURCHASE, AppPreference.getInt("BOUGHT_PARSE_FAIL_DATE", 0));

		// A new session; the unchanged expiry shows the refused save did not land.
		assertEquals(expires, logIn(email).getDate("expiredDate"));
		// A new main screen, created and resumed, applies the stored purchase.
		Robolectric.buildActivity(MainActivity.class).setup();
		// The default is true, so the wait ends only when the flag was stored as false.
		await(() -> !AppPreference.getBool("BOUGHT_PARSE_FAIL", true));
		assertEquals(0, AppPreference.getInt("BOUGHT_PARSE_FAIL_DATE", -1));
		// Old expiry plus the purchased days, within one hour.
		assertEquals(expires.getTime() + IAPActivity.DAYS_PER_PURCHASE * DAY, fetch(me).getDate("expiredDate").getTime(), 3600000L);
	}

	@Test
	public void help() throws Exception {
		deviceOnline();
		String email = newEmail("help");
		signUp(email, phone());
		MainActivity main = launch(email);
		click(main, R.id.menu4);
		idle(200);
		assertEquals(main.getString(R.string.menu4), title(main));
		// The help page text includes the Find Phone line.
		assertTrue(text(main, R.id.txt_help).contains("Find Phone: guides you to a friend's phone or a place."));
	}

	@Test
	public void batteryMonitor() throws Exception {
		deviceOnline();
		ParseUser me = signUp(newEmail("battery"), phone());
		// Both session tokens are kept so ParseUser.become can switch the current user between the
		// two sides of the friendship.
		String meToken = me.getSessionToken();
		ParseUser friend = signUp(newEmail("starred"), phone());
		String friendToken = friend.getSessionToken();
		// I ask; the friend accepts (as FriendsFragment does); I star them (as EditContactsActivity does)
		ParseUser.become(meToken);
		final String[] err = {"pending"};
		FriendShipModel.sendFriendRequest(new ArrayList<>(Collections.singletonList(friend)), e -> err[0] = e);
		await(() -> err[0] == null);
		ParseUser.become(friendToken);
		final List<ParseObject> rows = new ArrayList<>();
		// As the friend, the one row is my request, which is then marked accepted.
		FriendShipModel.getFriendListIncludeReceiveRequest(friend, (l, e) -> rows.addAll(l));
		await(() -> rows.size() == 1);
		rows.get(0).put("isAccepted", true);
		rows.get(0).save();
		ParseUser.become(meToken);
		// As me, the row is starred on its toUserStar column.
		rows.get(0).put("toUserStar", true);
		rows.get(0).save();

		sendBattery(10);
		// Battery is already at 10% when the service starts; its controller is kept for tearDown.
		services.add(Robolectric.buildService(BatteryMonitorService.class).create().startCommand(0, 1));
		await(() -> fetch(me).getBoolean("isLowBattery"));
		// the chat message carries my position, in its text and as its lonLat
		final ParseQuery<ParseObject> chats = ParseQuery.getQuery("Chat").whereEqualTo("fromUser", me).whereEqualTo("toUser", friend);
		await(() -> chats.count() == 1);
		ParseObject chat = chats.getFirst();
		ParseGeoPoint at = chat.getParseGeoPoint("lonLat");
		// The message is built from the battery format string with level 10 and the chat's own
		// latitude and longitude.
		assertEquals(String.format(app().getString(R.string.msg_battery_low), 10, at.getLatitude(), at.getLongitude()),
				chat.getString("message"));
		// The outbox file is reread on each poll, until a push of type "513" to the friend's
		// username is found.
		await(() -> {
			for (JSONObject push : outbox("push")) {
				JSONObject data = push.getJSONObject("data");
				if (data.getString("email").equals(friend.getUsername()) && data.getString("type").equals("513")) return true;
			}
			return false;
		});

		sendBattery(50);
		idleMinutes(1);
		// After a minute of looper time at 50%, the server flag is cleared again.
		await(() -> !fetch(me).getBoolean("isLowBattery"));

		// the service gone, its checks stop
		services.remove(services.size() - 1).destroy();
		sendBattery(10);
		// Two minutes of looper time and two more seconds of polling at 10%; the flag stays false
		// because no service checks any more.
		idleMinutes(2);
		TestSupport.idle(2000);
		assertFalse(fetch(me).getBoolean("isLowBattery"));
	}

	@Test
	public void newLocationsAreSavedAndShown() throws Exception {
		deviceOnline();
		String email = newEmail("where");
		ParseUser me = signUp(email, phone());
		AppPreference.setBool("DONT_SHOW_AGAIN_FREE_USE_DIALOG", true);
		MainActivity main = launch(email);
		runStartedServices();
		final GoogleMap map = map(main);
		// (MapRefreshService's interval: settings)
		// each new location is saved as my lonLat; the map and the menu follow
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		// Two fixes at longitude 11.5, each after a minute of looper time.
		for (double lat : new double[] {48.1, 48.2}) {
			idleMinutes(1);
			Location l = new Location(LocationManager.GPS_PROVIDER);
			l.setLatitude(lat);
			l.setLongitude(11.5);
			// The fix is stamped with the current elapsed-realtime clock.
			l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			shadowOf(lm).simulateLocation(l);
			// The saved lonLat, the map marker and the menu's latitude label must each show the
			// new latitude.
			await(() -> fetch(me).getParseGeoPoint("lonLat").getLatitude() == lat);
			await(() -> {
				for (Marker m : map.getMarkers()) if (m.getPosition().latitude == lat) return true;
				return false;
			});
			assertEquals(String.format(main.getString(R.string.label_latitude_format), lat), text(main, R.id.txt_lati));
		}
	}

	@Test
	public void starterStartsTheServicesOnBoot() throws Exception {
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		List<String> started = new ArrayList<>();
		// Every started service, in start order.
		for (Intent i : shadowOf(app()).getAllStartedServices()) started.add(i.getComponent().getClassName());
		// Exactly these three services, in this order, and no other.
		assertEquals(Arrays.asList(BatteryMonitorService.class.getName(), MapRefreshService.class.getName(),
				LocationUtilService.class.getName()), started);
	}

	@Test
	public void errorScreens() throws Exception {
		deviceOnline();
		signUp(newEmail("offline"), phone());
		// The controller is kept so the screen can be paused and resumed as the phone's state
		// changes.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network is saved so it can be restored later.
		NetworkInfo online = cm.getActiveNetworkInfo();
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);

		// No active network means offline; resuming opens the network error screen.
		shadowOf(cm).setActiveNetworkInfo(null);
		main.pause().resume();
		Activity network = follow(ErrorNetworkActivity.class);

		shadowOf(cm).setActiveNetworkInfo(online);
		// Network is back, but with both location providers off, resuming opens the GPS error
		// screen.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		main.pause().resume();
		Activity gps = follow(ErrorGPSActivity.class);
		main.pause().resume(); // still off: the notice shown is the only one
		assertNull(nextStarted(1000));

		// Both providers on again; by this resume both error screens are finishing.
		deviceOnline();
		main.pause().resume();
		assertTrue(network.isFinishing());
		assertTrue(gps.isFinishing());
	}
}
