/*
 * Drives the account screens end to end under Robolectric against the backend at parse_server_url.
 * Each test starts activities, types and clicks through them, then checks toasts, preferences and
 * the rows the backend holds. setUp puts the device online and signs out before every test, so
 * each test begins with no current user. Screens are chained with next, which takes the intent the
 * app started and builds that activity. The codes the backend sends by mail and sms are read back
 * from its outbox by sentCode.
 */
package com.solbelor.sidekick;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvalor.countrycodepicker.CountryPicker;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.solbelor.sidekick.service.LocationUtilService;
import com.solbelor.sidekick.ui.activity.CreateAccountActivity;
import com.solbelor.sidekick.ui.activity.LoginActivity;
import com.solbelor.sidekick.ui.activity.MainActivity;
import com.solbelor.sidekick.ui.activity.MyAccountActivity;
import com.solbelor.sidekick.ui.activity.SplashActivity;
import com.solbelor.sidekick.ui.activity.TOSActivity;
import com.solbelor.sidekick.util.ResourceUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.solbelor.sidekick.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** First start, create account, log in, my account, sign out, delete account. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountTest {

	/**
	 * Starts at the current time in milliseconds, so numbers from newPhone differ between runs as
	 * well as within one run.
	 */
	static long seq = System.currentTimeMillis();

	/**
	 * Runs before each test. Going online lets backend calls through, and signing out clears any
	 * user left current by an earlier test.
	 */
	@Before
	public void setUp() throws Exception {
		deviceOnline();
		signOut();
	}

	/**
	 * Signs out. UserModel.Login leaves a save of the user running (begun once the user is no longer
	 * dirty) whose end can sign the user in again: for a second, a user back in is signed out again.
	 */
	static void signOut() throws Exception {
		ParseUser u = ParseUser.getCurrentUser();
		// u is captured once, so the wait concerns only the user signed in at this moment. It
		// lasts until that user has no unsaved changes, for at most 10 s.
		if (u != null) waitFor(() -> !u.isDirty(), 10000);
		// The check returns false every time, so it never ends the wait early. For the whole
		// second it logs out whatever user has come back.
		waitFor(() -> {
			if (ParseUser.getCurrentUser() != null) ParseUser.logOut();
			return false;
		}, 1000);
	}

	/** A new local phone number of this run. */
	static String newPhone() {
		// The post-increment hands out seq and then advances it, so two calls never match. For
		// example, seq 1700000000000 gives "41700000000000".
		return "4" + (seq++);
	}

	static Activity start(Intent intent) throws Exception {
		// setup() takes the activity through create, start, resume and visible. idle(100) then
		// lets work posted to the main thread run before the test reads the screen.
		Activity a = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
		idle(100);
		return a;
	}

	static Activity start(Class<? extends Activity> cls) throws Exception {
		// Builds an explicit intent on the test application, the same kind the app uses to open a
		// screen.
		return start(new Intent(RuntimeEnvironment.getApplication(), cls));
	}

	/** Waits for the next screen the app opens, checks its class and starts it. */
	static Activity next(Class<? extends Activity> cls) throws Exception {
		// Waits up to 20 s for an intent the app started. Null means nothing opened, and the
		// failure message names the screen that was expected.
		Intent intent = nextStarted(20000);
		assertNotNull("no screen opened, expected " + cls.getSimpleName(), intent);
		// A wrong screen fails here, before it is built.
		assertEquals(cls, activityClass(intent));
		return start(intent);
	}

	/**
	 * The view must be an EditText: any other view type throws ClassCastException on the cast.
	 */
	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static void click(Activity a, int id) throws Exception {
		// performClick runs the listener at once. The idle after it lets the dialogs, toasts and
		// started screens the listener posts settle.
		a.findViewById(id).performClick();
		idle(100);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Clicks a button of the dialog the app showed last. */
	static void clickDialog(int id) throws Exception {
		// Robolectric's latest dialog may have been dismissed since it was shown, so isShowing is
		// checked before clicking.
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		d.findViewById(id).performClick();
		idle(100);
	}

	static void assertToast(int resId) {
		// Only the most recent toast is compared. If no toast was shown, the text is null and the
		// assertion fails.
		assertEquals(RuntimeEnvironment.getApplication().getString(resId), ShadowToast.getTextOfLatestToast());
	}

	/** The six-digit code of the last mail or sms the backend sent to that address. */
	static String sentCode(String kind, String to) throws Exception {
		// A one-slot array, because a lambda can change only the contents of an effectively final
		// local. The loop overwrites it, so the last matching outbox entry wins.
		String[] code = new String[1];
		waitFor(() -> {
			for (JSONObject o : outbox(kind)) {
				// Mail entries keep their text under "text" and sms entries under "body". The
				// first run of six digits is the code, so "Your code is 482913" gives "482913".
				Matcher m = Pattern.compile("\\d{6}").matcher(o.optString(kind.equals("mail") ? "text" : "body"));
				// to must match exactly, capitals included. A mail sent to an address typed in
				// capitals is found only under those capitals.
				if (to.equals(o.optString("to")) && m.find()) code[0] = m.group();
			}
			// True once any entry matched. Otherwise the wait goes on for up to 20 s, and the
			// assertion below fails with the kind and address.
			return code[0] != null;
		}, 20000);
		assertNotNull("no " + kind + " to " + to, code[0]);
		return code[0];
	}

	/**
	 * Main screen of a signed-in new user: the free-use and set-up-profile notices are closed, then
	 * Settings, My account.
	 */
	static Activity openMyAccount() throws Exception {
		// The order is fixed: the free-use notice, found by its don't-show box, is closed with OK.
		// Only then is the set-up-profile notice, found by its No button, waited for and declined.
		// Each wait lasts up to 10 s.
		Activity main = start(MainActivity.class);
		assertTrue(waitFor(() -> shownDialogHas(R.id.chk_dont_show), 10000));
		clickDialog(R.id.btn_ok);
		assertTrue(waitFor(() -> shownDialogHas(R.id.btn_no), 10000));
		clickDialog(R.id.btn_no);
		// menu5 shows Settings, whose My account row starts MyAccountActivity. next then checks
		// that activity and builds it.
		click(main, R.id.menu5);
		click(main, R.id.layout_my_account);
		return next(MyAccountActivity.class);
	}

	/**
	 * Returns false rather than throwing when no dialog is up, the dialog is closed or it lacks
	 * the view. That lets waitFor poll it.
	 */
	static boolean shownDialogHas(int id) {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() && d.findViewById(id) != null;
	}

	/** In the app's country picker: the search finds one country, whose pick sets dial code and flag. */
	static void pickCountry(Activity a, String search, String dialCode, int flag) throws Exception {
		// Tapping the country code opens the picker fragment, which is found by its tag.
		click(a, R.id.txt_country_code);
		CountryPicker picker = (CountryPicker) ((FragmentActivity) a).getSupportFragmentManager()
				.findFragmentByTag("COUNTRY_CODE_PICKER");
		ListView list = (ListView) picker.getView().findViewById(com.evvalor.countrycodepicker.R.id.country_code_picker_listview);
		// More than 200 rows first shows that the full country list is loaded before the search
		// narrows it.
		assertTrue(list.getAdapter().getCount() > 200);
		((EditText) picker.getView().findViewById(com.evvalor.countrycodepicker.R.id.country_code_picker_search)).setText(search);
		// The search must leave exactly one row, so row 0 is the country meant. For example,
		// "germ" leaves the row that gives +49.
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		idle(100);
		assertEquals(dialCode, text(a, R.id.txt_country_code));
		// The flag is checked by the resource id its drawable was created from, such as
		// R.drawable.flag_de.
		assertEquals(flag, shadowOf(((ImageView) a.findViewById(R.id.img_country)).getDrawable()).getCreatedFromResId());
		// After a pick the picker must have removed itself.
		assertFalse(picker.isAdded());
	}

	/** A photo from the camera or the gallery (button id), through the crop step. */
	static void pickAvatar(Activity a, int button) throws Exception {
		// Tapping the avatar shows the source dialog, and button chooses the camera or the
		// gallery.
		click(a, R.id.img_avatar);
		clickDialog(button);
		ShadowActivity sa = shadowOf(a);
		// The first started request is the camera or the gallery. For the camera, a JPEG is
		// written to the captured-image path first, so a file is there when the result arrives.
		Intent request = sa.getNextStartedActivityForResult().intent;
		if (button == R.id.btn_camera) writeJpeg(ResourceUtil.getCapturedImageFilePath());
		// Both sources get back the same content Uri. The app must answer with a crop request.
		sa.receiveResult(request, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		Intent crop = sa.getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The cropped image must exist at the avatar path before the crop result is delivered.
		writeJpeg(ResourceUtil.getAvatarFilePath());
		sa.receiveResult(crop, Activity.RESULT_OK, null);
		// the photo and crop screens stay on Robolectric's list of started screens: drop them
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
	}

	static void writeJpeg(String path) throws Exception {
		try (FileOutputStream out = new FileOutputStream(path)) {
			// A blank 64x64 bitmap saved as JPEG at quality 90 makes a small image file that
			// decodes.
			Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	@Test
	public void firstStartAgreeThenAutoSignIn() throws Exception {
		// On first start, Splash shows the terms, and agreeing leads to Create Account. After
		// that, the saved automatic sign-in goes to Main for a known e-mail, and back to Create
		// Account for an unknown one.
		start(SplashActivity.class);
		click(next(TOSActivity.class), R.id.btn_agree);
		next(CreateAccountActivity.class);

		String email = newEmail("auto");
		signUp(email, "+1" + newPhone());
		signOut();
		// These two preferences drive the automatic sign-in. Splash must now open Main with no
		// terms screen, so the earlier agreement has been kept.
		AppPreference.setBool("SIGN_IN_AUTO", true);
		AppPreference.setStr("SIGN_IN_EMAIL", email);
		start(SplashActivity.class);
		next(MainActivity.class);
		assertEquals(email, ParseUser.getCurrentUser().getEmail());

		signOut();
		// With an e-mail that has no account, the sign-in fails. A toast appears and no user stays
		// current; only the toast's presence is checked, not its text.
		AppPreference.setStr("SIGN_IN_EMAIL", newEmail("nobody"));
		start(SplashActivity.class);
		next(CreateAccountActivity.class);
		assertNotNull(ShadowToast.getTextOfLatestToast());
		assertNull(ParseUser.getCurrentUser());
	}

	@Test
	public void createAccount() throws Exception {
		// The service creates the LocationUtil instance. The simulated GPS fix at 52.52, 13.40 is
		// what the new user's lonLat is compared with later.
		Robolectric.buildService(LocationUtilService.class).create();
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(52.52);
		here.setLongitude(13.40);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(here);
		// An account that already exists, used for the duplicate e-mail branch.
		String taken = newEmail("taken");
		signUp(taken, "+1" + newPhone());
		signOut();

		Activity a = start(CreateAccountActivity.class);
		// The phone number stored for the account must then carry +49.
		pickCountry(a, "germ", "+49", R.drawable.flag_de);

		// typed has capitals in the name and the domain, and the account must be found under its
		// lower-cased form.
		String phone = newPhone(), typed = newEmail("Astrid.Berg").replace("test.example", "Test.Example");
		String email = typed.toLowerCase(); // as Register keeps it
		// Each check fails on one field while the fields before it are valid: empty phone, then
		// empty e-mail, then a malformed e-mail. Each one has its own toast.
		type(a, R.id.edt_phone, "");
		click(a, R.id.btn_send_verify);
		assertToast(R.string.valid_No_phone);
		type(a, R.id.edt_phone, phone);
		type(a, R.id.edt_email, "");
		click(a, R.id.btn_send_verify);
		assertToast(R.string.valid_No_email);
		type(a, R.id.edt_email, "not-an-email");
		click(a, R.id.btn_send_verify);
		assertToast(R.string.valid_Invalid_email);

		// an e-mail already registered, typed in capitals: go to login
		type(a, R.id.edt_email, taken.toUpperCase());
		// An existing address typed in capitals must still be recognised. Yes in the dialog that
		// follows opens LoginActivity.
		click(a, R.id.btn_send_verify);
		assertTrue(waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes) != null, 20000));
		clickDialog(R.id.btn_yes);
		assertEquals(LoginActivity.class, activityClass(nextStarted(1000)));

		// A new valid e-mail. Once the code is sent, the button reads Verify Account and the code
		// field shows.
		type(a, R.id.edt_email, typed);
		click(a, R.id.btn_send_verify);
		String verify = a.getString(R.string.Verify_Account);
		assertTrue(waitFor(() -> verify.equals(text(a, R.id.btn_send_verify)), 20000));
		assertTrue(a.findViewById(R.id.layout_verify).isShown());
		// The mail is looked up under the address as typed, and the sms under +49 plus the phone.
		// Both must carry the same code.
		String code = sentCode("mail", typed);
		assertEquals(code, sentCode("sms", "+49" + phone));

		click(a, R.id.btn_send_verify);
		assertToast(R.string.valid_No_verify_code);
		// A wrong code that surely differs from the real one: 654321 if the real code is 123456,
		// otherwise 123456.
		type(a, R.id.edt_code, code.equals("123456") ? "654321" : "123456");
		click(a, R.id.btn_send_verify);
		assertToast(R.string.valid_Invalid_verify_code);
		type(a, R.id.edt_code, code);
		click(a, R.id.btn_send_verify);
		next(MainActivity.class);

		ParseUser user = ParseUser.getCurrentUser();
		assertEquals(email, user.getEmail());
		// Read back from the backend by the lower-cased e-mail, so the checks cover what was
		// stored and not the local user.
		ParseUser row = ParseUser.getQuery().whereEqualTo("email", email).find().get(0);
		assertEquals("+49" + phone, row.getString("phoneNum"));
		assertEquals(52.52, row.getParseGeoPoint("lonLat").getLatitude(), 1e-6);
		// Days from creation to expiry under integer division. Ninety days is 7,776,000,000 ms,
		// and 89 to 90 allows the expiry to be set a little apart from the creation time.
		long days = (row.getDate("expiredDate").getTime() - row.getCreatedAt().getTime()) / 86400000L;
		assertTrue(days >= 89 && days <= 90);
		// The code sent is also stored as a VerificationCode row owned by the new user.
		assertEquals(code, ParseQuery.getQuery("VerificationCode").whereEqualTo("owner", row).find().get(0).getString("code"));

		// the next start signs in by itself
		signOut();
		// With the terms agreed and the sign-in stored, Splash must go straight to Main as this
		// user.
		AppPreference.setBool("AGREE_TERM", true);
		start(SplashActivity.class);
		next(MainActivity.class);
		assertEquals(email, ParseUser.getCurrentUser().getEmail());
	}

	@Test
	public void logInWithCode() throws Exception {
		// A known phone with an unknown e-mail. After the send is confirmed, the backend finds no
		// such user, and the dialog's Yes goes back to Create Account by finishing Login.
		String phone = newPhone(), email = newEmail("login");
		signUp(email, "+1" + phone);
		signOut();
		Activity create = start(CreateAccountActivity.class);
		type(create, R.id.edt_phone, phone);
		type(create, R.id.edt_email, newEmail("unknown"));
		click(create, R.id.btn_login);
		Activity a = next(LoginActivity.class);
		click(a, R.id.btn_send);
		clickDialog(R.id.btn_yes);
		// Waits up to 20 s for the follow-up dialog, the one with a No button, to be showing.
		assertTrue(waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btn_no) != null
				&& ShadowDialog.getLatestDialog().isShowing(), 20000));
		clickDialog(R.id.btn_yes); // go to register: back to Create Account
		assertTrue(a.isFinishing());

		// the e-mail typed in other capitals
		a = start(new Intent(create, LoginActivity.class).putExtra("SIGN_IN_PHONE", phone).putExtra("SIGN_IN_EMAIL", email.toUpperCase()));
		click(a, R.id.btn_send);
		clickDialog(R.id.btn_yes);
		// The mail went to the address as typed, while the row is found under lower case.
		String code = sentCode("mail", email.toUpperCase());
		assertEquals(code, sentCode("sms", "+1" + phone));
		ParseUser row = ParseUser.getQuery().whereEqualTo("email", email).find().get(0);
		assertEquals(code, ParseQuery.getQuery("VerificationCode").whereEqualTo("owner", row).find().get(0).getString("code"));

		// With a wrong code, the error toast shows and no one is signed in.
		type(a, R.id.edt_code, code.equals("123456") ? "654321" : "123456");
		click(a, R.id.btn_login);
		Activity login = a;
		assertTrue(waitFor(() -> login.getString(R.string.valid_Invalid_verify_code).equals(ShadowToast.getTextOfLatestToast()), 20000));
		assertNull(ParseUser.getCurrentUser());

		type(a, R.id.edt_code, code);
		click(a, R.id.btn_login);
		next(MainActivity.class);
		assertEquals(email, ParseUser.getCurrentUser().getEmail());
		// After signing in with the code, the preferences hold what an automatic sign-in needs:
		// the flag, the e-mail in any case, the phone without country code, the country code and
		// the code.
		assertTrue(AppPreference.getBool("SIGN_IN_AUTO", false));
		assertTrue(email.equalsIgnoreCase(AppPreference.getStr("SIGN_IN_EMAIL", null)));
		assertEquals(phone, AppPreference.getStr("SIGN_IN_PHONE", null));
		assertEquals("+1", AppPreference.getStr("SIGN_IN_COUNTRY_CODE", null));
		assertEquals(code, AppPreference.getStr("SIGN_IN_VERIFICATION_CODE", null));
	}

	@Test
	public void myAccount() throws Exception {
		String phone = newPhone(), email = newEmail("mine");
		// Save is refused field by field: name, empty phone, empty e-mail, malformed e-mail. Then
		// a gallery avatar and a name are saved, and Main's header follows.
		ParseUser user = signUp(email, "+1" + phone);
		Activity a = openMyAccount();
		// Main is still underneath My account here, so its instance is kept to check its header
		// later.
		Activity main = MainActivity.instance;
		assertEquals(phone, text(a, R.id.edt_phone));
		assertEquals(email, text(a, R.id.edt_email));
		click(a, R.id.btn_save);
		assertToast(R.string.valid_No_fullname);
		type(a, R.id.edt_name, "Ann Example");
		type(a, R.id.edt_phone, "");
		click(a, R.id.btn_save);
		assertToast(R.string.valid_No_phone);
		type(a, R.id.edt_phone, phone);
		type(a, R.id.edt_email, "");
		click(a, R.id.btn_save);
		assertToast(R.string.valid_No_email);
		type(a, R.id.edt_email, "ann@");
		click(a, R.id.btn_save);
		assertToast(R.string.valid_Invalid_email);
		type(a, R.id.edt_email, email);

		pickAvatar(a, R.id.btn_gallery);
		click(a, R.id.btn_save);
		// The screen finishes only after the backend save ends, and then the Saved toast must
		// show.
		assertTrue(waitFor(a::isFinishing, 20000));
		assertToast(R.string.Saved);
		// Fetched again by id, so the name and the avatar file are what the backend holds.
		ParseUser row = ParseUser.getQuery().get(user.getObjectId());
		assertEquals("Ann Example", row.getString("fullName"));
		assertNotNull(row.getParseFile("avatar"));
		assertEquals("Ann Example", text(main, R.id.txt_name));

		// a new country, phone and e-mail: the session ends, Login opens, the new e-mail signs in
		String phone2 = newPhone(), email2 = newEmail("Mine2");
		// My account is opened again from the same Main screen.
		click(main, R.id.layout_my_account);
		a = next(MyAccountActivity.class);
		pickAvatar(a, R.id.btn_camera);
		pickCountry(a, "swed", "+46", R.drawable.flag_se);
		type(a, R.id.edt_phone, phone2);
		type(a, R.id.edt_email, email2);
		click(a, R.id.btn_save);
		// Changing the phone and e-mail ends the session. Login opens, Main finishes, the
		// automatic sign-in key is removed, and the new phone, country code and flag are stored
		// for Login.
		next(LoginActivity.class);
		assertToast(R.string.msg_changed_phone_email);
		assertTrue(main.isFinishing());
		assertFalse(AppPreference.contains("SIGN_IN_AUTO"));
		assertEquals(phone2, AppPreference.getStr("SIGN_IN_PHONE", null));
		assertEquals("+46", AppPreference.getStr("SIGN_IN_COUNTRY_CODE", null));
		// The flag is stored as a drawable resource id, and 0 is the fallback when it is missing.
		assertEquals(R.drawable.flag_se, AppPreference.getInt("SIGN_IN_FLAG_DRAWABLE_ID", 0));
		row = ParseUser.getQuery().get(user.getObjectId());
		assertEquals("+46" + phone2, row.getString("phoneNum"));
		// email2 carries capitals from "Mine2", and the row holds its lower-cased form.
		assertEquals(email2.toLowerCase(), row.getEmail());
		signOut();
		// The same objectId shows that the new e-mail signs in to the same account.
		assertEquals(user.getObjectId(), TestSupport.logIn(email2).getObjectId());
	}

	@Test
	public void signOutFromMyAccount() throws Exception {
		ParseUser user = signUp(newEmail("out"), "+1" + newPhone());
		// Set first so the sign-out must clear it.
		AppPreference.setBool("SIGN_IN_AUTO", true);
		ParseInstallation installation = ParseInstallation.getCurrentInstallation();
		// fetch reloads the installation from the backend. Its owner must be this user before the
		// sign-out and empty after it.
		assertEquals(user.getObjectId(), installation.fetch().getParseUser("owner").getObjectId());
		Activity a = openMyAccount();
		click(a, R.id.btn_sign_out);
		clickDialog(R.id.btn_yes);
		next(CreateAccountActivity.class);
		assertNull(ParseUser.getCurrentUser());
		// The default is true, so the check passes only if false is actually stored, not if the
		// key is absent.
		assertFalse(AppPreference.getBool("SIGN_IN_AUTO", true));
		assertNull(installation.fetch().get("owner"));
	}

	/**
	 * Saves a new row from alternating keys and values: ("Chat", "fromUser", u, "message", "hi")
	 * sets two fields. An odd count throws ArrayIndexOutOfBoundsException on the last key.
	 */
	static ParseObject row(String table, Object... keysAndValues) throws Exception {
		ParseObject obj = new ParseObject(table);
		for (int i = 0; i < keysAndValues.length; i += 2) obj.put((String) keysAndValues[i], keysAndValues[i + 1]);
		obj.save();
		return obj;
	}

	static boolean gone(ParseObject obj) throws Exception {
		// True when a find by objectId returns nothing.
		return ParseQuery.getQuery(obj.getClassName()).whereEqualTo("objectId", obj.getObjectId()).find().isEmpty();
	}

	/** Has the backend refuse, or again allow, clients' finds on the table: a failing look-up. */
	static void refuseFind(String table, boolean refuse) throws Exception {
		// Sets the table's class-level permissions through the schema endpoint, using the master
		// key.
		Context app = RuntimeEnvironment.getApplication();
		HttpURLConnection c = (HttpURLConnection) new URL(app.getString(R.string.parse_server_url) + "schemas/" + table).openConnection();
		c.setRequestMethod("PUT");
		c.setDoOutput(true);
		c.setRequestProperty("X-Parse-Application-Id", app.getString(R.string.parse_application_id));
		// The master key comes from the PARSE_MASTER_KEY environment variable, or a built-in
		// default when it is not set.
		c.setRequestProperty("X-Parse-Master-Key", System.getenv().getOrDefault("PARSE_MASTER_KEY", "sidekick-master"));
		c.setRequestProperty("Content-Type", "application/json");
		// clp opens every operation except find to "*". find alone switches between {} (allowed to
		// no one) and open to all.
		String all = "{\"*\":true}", clp = "\"count\":" + all + ",\"get\":" + all + ",\"create\":" + all
				+ ",\"update\":" + all + ",\"delete\":" + all + ",\"addField\":" + all + ",\"protectedFields\":{\"*\":[]}";
		c.getOutputStream().write(("{\"classLevelPermissions\":{\"find\":" + (refuse ? "{}" : all) + "," + clp + "}}").getBytes("UTF-8"));
		// 200 confirms the permission change before the app is driven.
		assertEquals(200, c.getResponseCode());
	}

	/** Delete, confirmed, while the table's look-up fails: its error shows, and the account stays. */
	static void deleteFailsOn(Activity myAccount, ParseUser me, String table) throws Exception {
		// finally restores find access even when an assertion fails, so later steps see the table
		// open again.
		refuseFind(table, true);
		try {
			ShadowToast.reset();
			click(myAccount, R.id.btn_delete);
			clickDialog(R.id.btn_yes);
			// The backend's refusal must reach the user as the toast "Permission denied".
			assertTrue(waitFor(() -> "Permission denied".equals(ShadowToast.getTextOfLatestToast()), 20000));
		} finally {
			refuseFind(table, false);
		}
		// After a pause, no screen may have opened, and the user row must still be there.
		idle(1500);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals(1, ParseUser.getQuery().whereEqualTo("objectId", me.getObjectId()).count());
	}

	@Test
	public void deleteAccount() throws Exception {
		// Both users take part in the rows: the other's place shared with me, a friendship, chats
		// both ways and my own place. Deletion must fail while Place or Chat cannot be searched,
		// then succeed.
		String email = newEmail("del");
		ParseUser me = signUp(email, "+1" + newPhone());
		ParseUser other = signUp(newEmail("other"), "+1" + newPhone());
		ParseObject othersPlace = row("Place", "owner", other, "name", "theirs", "shareTo", Arrays.asList(other, me));
		ParseObject friendship = row("FriendShip", "fromUser", other, "toUser", me, "isAccepted", true);
		ParseObject chatIn = row("Chat", "fromUser", other, "toUser", me, "message", "hi");
		signOut();
		// Signed in again as me, so the next rows are created under my session.
		me = TestSupport.logIn(email);
		ParseObject myPlace = row("Place", "owner", me, "name", "mine", "shareTo", Arrays.asList(me, other));
		ParseObject chatOut = row("Chat", "fromUser", me, "toUser", other, "message", "hello");

		Activity a = openMyAccount();
		// Both failing look-ups are tried on the same open screen before the real delete.
		deleteFailsOn(a, me, "Place");
		deleteFailsOn(a, me, "Chat");
		click(a, R.id.btn_delete);
		clickDialog(R.id.btn_yes);
		next(CreateAccountActivity.class);
		signOut();
		assertTrue(ParseQuery.getQuery("VerificationCode").whereEqualTo("owner", me).find().isEmpty());
		assertTrue(gone(myPlace));
		// The other user's place survives with only its owner left in shareTo: my pointer was
		// removed.
		List<ParseUser> shareTo = ParseQuery.getQuery("Place").get(othersPlace.getObjectId()).getList("shareTo");
		assertEquals(1, shareTo.size());
		assertEquals(other.getObjectId(), shareTo.get(0).getObjectId());
		assertTrue(gone(friendship));
		assertTrue(gone(chatIn));
		assertTrue(gone(chatOut));
		// Last, the user row itself must be gone.
		assertTrue(ParseUser.getQuery().whereEqualTo("objectId", me.getObjectId()).find().isEmpty());
	}
}
