/*
 * Robolectric tests for the friends features, run against the backend through the Parse SDK.
 * Helpers create users, FriendShip rows and push installations directly on the server. Each test
 * then builds an activity, clicks its views and waits through TestSupport.waitFor for the
 * asynchronous results, and checks both the screen and the stored rows. The tests build the
 * screens the app starts from the intents TestSupport.nextStarted yields, and hand the results
 * back with returnResult. The user created last is the one signed in, so each test creates "me"
 * last or logs in again. The nested Device provider serves contacts and ringtones from an
 * in-memory SQLite database.
 */
package com.solbelor.sidekick;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Binder;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.telephony.ISms;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.solbelor.sidekick.model.ContactModel;
import com.solbelor.sidekick.model.FriendShipModel;
import com.solbelor.sidekick.ui.activity.ChatActivity;
import com.solbelor.sidekick.ui.activity.EditContactsActivity;
import com.solbelor.sidekick.ui.activity.FindPhoneActivity;
import com.solbelor.sidekick.ui.activity.MainActivity;
import com.solbelor.sidekick.ui.activity.PhoneContactActivity;
import com.solbelor.sidekick.ui.activity.SearchResultActivity;
import com.solbelor.sidekick.util.ContactsUtil;
import com.solbelor.sidekick.util.LocationUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Friends list, search and requests, accept and decline, phone contacts, edit contact. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {
	/**
	 * One generator shared by all tests, used for phone digits so that users from different runs
	 * rarely share a number.
	 */
	static final Random RND = new Random();
	/**
	 * Reassigned before every test, and used for resource strings and for the contacts helpers.
	 */
	Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		TestSupport.deviceOnline();
		// no fix yet (other tests may have left one): distances count from the user's own place
		if (LocationUtil.getInstance() != null) LocationUtil.getInstance().mCurrentLocation = null;
	}

	/**
	 * Returns n random decimal digits, leading zeros kept, so digits(3) may give "052".
	 */
	static String digits(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) sb.append(RND.nextInt(10));
		return sb.toString();
	}

	/** A new user with that name, phone and place (signed in afterwards). */
	static ParseUser user(String name, String phone, double lat) throws Exception {
		// The lowercased name goes into the e-mail, and signUp's result becomes the username that
		// pushTo and logIn match against.
		ParseUser u = TestSupport.signUp(TestSupport.newEmail(name.toLowerCase()), phone);
		u.put("fullName", name);
		// The longitude is fixed at 10, so only the latitude separates users. For example, the
		// drive test's user at 12.5 yields the navigation target "12.5,10.0".
		u.put("lonLat", new ParseGeoPoint(lat, 10));
		// Saved after sign-up so the name and place reach the server row that other screens query.
		u.save();
		return u;
	}

	static ParseUser user(String name) throws Exception {
		// A "+1" number with ten random digits, at latitude 10, the same place as the default
		// "me".
		return user(name, "+1" + digits(10), 10);
	}

	/**
	 * Writes one row in the fromUser→toUser direction, with isAccepted false standing for a
	 * pending request.
	 */
	static ParseObject friendship(ParseUser from, ParseUser to, boolean accepted) throws Exception {
		ParseObject f = new ParseObject("FriendShip");
		f.put("fromUser", from);
		f.put("toUser", to);
		f.put("isAccepted", accepted);
		// Fills both sides' per-friend settings with vibrate on, sound -1, not starred and not
		// hidden. The short names stay absent, which the edit test relies on.
		for (String side : new String[] {"fromUser", "toUser"}) {
			f.put(side + "Vibrate", true);
			f.put(side + "NotificationSound", -1);
			f.put(side + "Star", false);
			f.put(side + "HiddenMe", false);
		}
		f.save();
		return f;
	}

	/** The user's own phone, registered with the push service (the installation the backend pushes to). */
	void givePhone(ParseUser u) throws Exception {
		// With output enabled, HttpURLConnection sends a POST to the server's REST installations
		// endpoint, authenticated by the app id and client key from resources.
		HttpURLConnection c = (HttpURLConnection) new URL(app.getString(R.string.parse_server_url) + "installations").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("X-Parse-Application-Id", app.getString(R.string.parse_application_id));
		c.setRequestProperty("X-Parse-Client-Key", app.getString(R.string.parse_client_key));
		c.setRequestProperty("Content-Type", "application/json");
		// A random installationId per call, owned through a Pointer to the user's _User objectId.
		c.getOutputStream().write(String.format("{\"deviceType\":\"android\",\"installationId\":\"%s\",\"owner\":{\"__type\":"
				+ "\"Pointer\",\"className\":\"_User\",\"objectId\":\"%s\"}}", UUID.randomUUID(), u.getObjectId()).getBytes("UTF-8"));
		// getResponseCode sends the request and blocks. 201 means the installation was created.
		assertEquals(201, c.getResponseCode());
	}

	/**
	 * Scans the "push" outbox for the first entry whose data.email equals the username, and
	 * returns null if none matches. Callers poll it inside waitFor.
	 */
	static JSONObject pushTo(ParseUser u) throws Exception {
		for (JSONObject p : TestSupport.outbox("push"))
			if (u.getUsername().equals(p.getJSONObject("data").optString("email"))) return p;
		return null;
	}

	MainActivity friendsScreen() {
		// The EK_INDEX extra makes MainActivity open straight on the my-friends page, skipping the
		// menu click the first test uses.
		Intent i = new Intent(app, MainActivity.class).putExtra("EK_INDEX", AppConstant.SW_FRAGMENT_MAIN_MY_FRIENDS);
		return settled(Robolectric.buildActivity(MainActivity.class, i).setup().get());
	}

	/** Past the main screen's delayed welcome dialogs, so the dialogs a test opens come after them. */
	static MainActivity settled(MainActivity main) {
		// Advances the paused main looper's clock by seven seconds, running every task posted
		// within that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
		return main;
	}

	/** The list's rows on screen, each as the text of its view textId, in order. */
	static List<String> rows(ListView lv, int textId) {
		// Only the attached children are read, so rows scrolled off screen are not counted.
		// Children lacking the textId view are skipped.
		List<String> names = new ArrayList<>();
		for (int i = 0; i < lv.getChildCount(); i++) {
			TextView t = (TextView) lv.getChildAt(i).findViewById(textId);
			if (t != null) names.add(t.getText().toString());
		}
		return names;
	}

	/**
	 * Matches by prefix, so "Bea" still finds the row once it reads "Bea (Bee)". Fails with the
	 * visible rows listed.
	 */
	static View row(ListView lv, int textId, String text) {
		for (int i = 0; i < lv.getChildCount(); i++) {
			TextView t = (TextView) lv.getChildAt(i).findViewById(textId);
			if (t != null && t.getText().toString().startsWith(text)) return lv.getChildAt(i);
		}
		throw new AssertionError(text + " not in " + rows(lv, textId));
	}

	/** Waits for the app's yes/no dialog, says yes, and gives its question. */
	static String confirm() throws Exception {
		// Only a dialog with a btn_yes view counts, so an unrelated latest dialog keeps the wait
		// going until it times out at 20000.
		assertTrue(TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes) != null, 20000));
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.btn_yes).performClick();
		// The label is read after the click, from the dialog's views, which stay reachable after
		// the dialog is dismissed.
		return ((TextView) d.findViewById(R.id.txt_label)).getText().toString();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	static ParseQuery<ParseObject> friendships(ParseUser from, ParseUser to) {
		// Matches one direction only. A row from Bea to me is not found by friendships(me, bea).
		return ParseQuery.getQuery("FriendShip").whereEqualTo("fromUser", from).whereEqualTo("toUser", to);
	}

	/** The screen's list, once it shows n rows. */
	static ListView list(Activity a, int textId, int n) throws Exception {
		// The view is looked up again on each poll, and the wait ends only when exactly n rows
		// show, not at least n.
		assertTrue(TestSupport.waitFor(() -> a.findViewById(R.id.listView) != null
				&& rows((ListView) a.findViewById(R.id.listView), textId).size() == n, 20000));
		return (ListView) a.findViewById(R.id.listView);
	}

	static boolean toast(Activity a, int resId) {
		// ShadowToast keeps just the latest toast, so an older matching toast no longer counts.
		return a.getString(resId).equals(ShadowToast.getTextOfLatestToast());
	}

	/** Runs the screen the app started next. */
	static <T extends Activity> T started(Class<T> cls) throws Exception {
		// Robolectric does not launch the activities an app starts. The started intent is taken,
		// its class checked, and the activity built through create, start and resume with that
		// same intent.
		Intent next = TestSupport.nextStarted(5000);
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	/** Once the screen has finished, hands its result back to the one that started it, as the system does. */
	static void returnResult(Activity from, Activity screen) throws Exception {
		// Waits for the screen to call finish, then delivers its result code and data to from's
		// onActivityResult, with the screen's own intent as the request.
		assertTrue(TestSupport.waitFor(screen::isFinishing, 20000));
		shadowOf(from).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	@Test
	public void friendsScreenListsRequestsFirstThenFriendsByDistance() throws Exception {
		// Me sits at latitude 10. At roughly 111 m per 0.001 degree, Cal is about 100 m away and
		// Bea about 1 km, so Cal sorts before Bea.
		ParseUser far = user("Bea", "+1" + digits(10), 10.009);
		ParseUser near = user("Cal", "+1" + digits(10), 10.0009);
		ParseUser asker = user("Dan"), asked = user("Eve"), me = user("Me");
		// Per-friend settings are stored under the friend's side of the row. Here Me is fromUser
		// for Bea and toUser for Cal.
		ParseObject toFar = friendship(me, far, true), fromNear = friendship(near, me, true);
		// On fromNear, Cal is fromUser, so this marks Cal as starred by me.
		fromNear.put("fromUserStar", true);
		fromNear.save();
		friendship(asker, me, false);
		// Eve's request is outgoing, and the list below waits for exactly three rows: Dan's
		// incoming request, Cal and Bea.
		friendship(me, asked, false);

		MainActivity main = settled(Robolectric.buildActivity(MainActivity.class).setup().get()); // main menu, Friends
		click(main, R.id.menu3);
		ListView lv = list(main, R.id.txt_name, 3);
		assertEquals(Arrays.asList("Dan", "Cal", "Bea"), rows(lv, R.id.txt_name));

		main.action_search.performClick();
		// The lowercase "ca" still picks out Cal, and closing the search brings back all three
		// rows.
		main.action_edt_search.setText("ca");
		TestSupport.idle(200);
		assertEquals(Arrays.asList("Cal"), rows(lv, R.id.txt_name));
		main.action_close.performClick();
		list(main, R.id.txt_name, 3);

		// A received request opens the receive panel, and a friend then swaps it for the friend
		// panel.
		row(lv, R.id.txt_name, "Dan").performClick();
		assertTrue(shown(main, R.id.layout_receive_request));
		assertEquals("Dan", text(main, R.id.txt_receive_name));
		row(lv, R.id.txt_name, "Cal").performClick();
		assertFalse(shown(main, R.id.layout_receive_request));
		assertTrue(shown(main, R.id.layout_friend));
		assertEquals("Cal", text(main, R.id.txt_friend_name));

		// hidden from a friend: saved on this side of the row
		row(lv, R.id.txt_name, "Bea").findViewById(R.id.chk_hidden).performClick();
		assertTrue(TestSupport.waitFor(() -> toast(main, R.string.Saved), 20000));
		toFar.fetch();
		assertTrue(toFar.getBoolean("toUserHiddenMe"));
		assertTrue(((CheckBox) row(lv, R.id.txt_name, "Bea").findViewById(R.id.chk_hidden)).isChecked());
		// a starred friend: refused
		CheckBox starred = (CheckBox) row(lv, R.id.txt_name, "Cal").findViewById(R.id.chk_hidden);
		// The refusal is synchronous, so the toast is checked without waiting, and the box is
		// unticked again.
		starred.performClick();
		assertTrue(toast(main, R.string.msg_error_hidden));
		assertFalse(starred.isChecked());
	}

	@Test
	public void addFriendSearchesAndSendsRequests() throws Exception {
		// Nine shared digits form the search keyword. The five users' phones differ only in the
		// last digit, so all five contain it.
		String key = digits(9);
		ParseUser x = user("Xia", "+1" + key + "1", 10);
		ParseUser y = user("Yan", "+1" + key + "2", 10);
		ParseUser friend = user("Fay", "+1" + key + "3", 10), asker = user("Ray", "+1" + key + "4", 10);
		// Only the letters a-f of a random UUID are kept, which makes the name unique per run and
		// free of digits.
		String quentin = "Quentin Nobodyson " + UUID.randomUUID().toString().replaceAll("[^a-f]", "");
		user(quentin);
		// Only Xia and Yan get installations, the two expected results whose pushes are checked
		// below.
		givePhone(x);
		givePhone(y);
		ParseUser me = user("Me", "+1" + key + "5", 10);
		friendship(me, friend, true);
		friendship(asker, me, false);

		MainActivity main = friendsScreen();
		click(main, R.id.img_add);
		assertTrue(shown(main, R.id.layout_request));
		((TextView) main.findViewById(R.id.edt_phone_email)).setText(key);
		click(main, R.id.btn_search);
		SearchResultActivity search = started(SearchResultActivity.class);
		ListView lv = list(search, R.id.chk_select, 2);
		List<String> found = rows(lv, R.id.chk_select);
		Collections.sort(found);
		// Fay, already a friend, Ray, who already asked, and Me drop out of the results. The names
		// are sorted because their order is not fixed.
		assertEquals(Arrays.asList("Xia", "Yan"), found);

		click(search, R.id.btn_send_request);
		// Sending with nothing ticked only shows a toast and stays on the search screen.
		assertTrue(toast(search, R.string.valid_No_user_selected));

		View xia = row(lv, R.id.chk_select, "Xia"), yan = row(lv, R.id.chk_select, "Yan");
		int atXia = lv.getPositionForView(xia), atYan = lv.getPositionForView(yan);
		xia.findViewById(R.id.chk_select).performClick();
		// Xia's row reused for Yan, as a scroll does, shows Yan's own check, and back on Xia Xia's
		assertFalse(((CheckBox) lv.getAdapter().getView(atYan, xia, lv).findViewById(R.id.chk_select)).isChecked());
		assertTrue(((CheckBox) lv.getAdapter().getView(atXia, xia, lv).findViewById(R.id.chk_select)).isChecked());
		yan.findViewById(R.id.chk_select).performClick();
		click(search, R.id.btn_send_request);
		returnResult(main, search);
		for (ParseUser u : new ParseUser[] {x, y}) {
			// Each ticked user gets exactly one pending row from me and a queued push.
			assertEquals(1, friendships(me, u).whereEqualTo("isAccepted", false).count());
			assertTrue(TestSupport.waitFor(() -> pushTo(u) != null, 20000));
		}
		assertTrue(shown(main, R.id.layout_sent_request));
		assertEquals(main.getString(R.string.request_sent), text(main, R.id.txt_sent));
		String sentTo = text(main, R.id.txt_phone_email);
		// The names are joined in either order, matching the unsorted results.
		assertTrue(sentTo, sentTo.equals("Xia, Yan") || sentTo.equals("Yan, Xia"));

		// a name is a keyword too
		click(main, R.id.img_add);
		((TextView) main.findViewById(R.id.edt_phone_email)).setText(quentin);
		click(main, R.id.btn_search);
		assertEquals(Arrays.asList(quentin), rows(list(started(SearchResultActivity.class), R.id.chk_select, 1), R.id.chk_select));

		// nothing found: the contacts button
		click(main, R.id.img_add);
		((TextView) main.findViewById(R.id.edt_phone_email)).setText(digits(14));
		click(main, R.id.btn_search);
		SearchResultActivity none = started(SearchResultActivity.class);
		assertTrue(TestSupport.waitFor(() -> shown(none, R.id.btn_contact), 20000));
		assertFalse(shown(none, R.id.btn_send_request));
		click(none, R.id.btn_contact);
		// The contacts screen is started by the search screen itself, so it is read from that
		// activity's shadow.
		assertEquals(PhoneContactActivity.class.getName(), shadowOf(none).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void otherUserAcceptsAndDeclines() throws Exception {
		ParseUser me = user("Me");
		String myEmail = me.getUsername();
		ParseUser sam = user("Sam");
		givePhone(sam);
		// Sam is signed in here, so this request goes from Sam to me. The null argument is passed
		// where no callback is wanted.
		FriendShipModel.sendFriendRequest(new ArrayList<>(Arrays.asList(me)), null);
		ParseQuery<ParseObject> q = ParseQuery.getQuery("FriendShip").whereEqualTo("toUser", me);
		// The request is saved asynchronously, so the count is polled rather than read once.
		assertTrue(TestSupport.waitFor(() -> q.count() == 1, 20000));
		// Signing Sue up switches the signed-in user, so the second request comes from Sue.
		ParseUser sue = user("Sue");
		givePhone(sue);
		FriendShipModel.sendFriendRequest(new ArrayList<>(Arrays.asList(me)), null);
		assertTrue(TestSupport.waitFor(() -> q.count() == 2, 20000));
		TestSupport.logIn(myEmail);

		MainActivity main = friendsScreen();
		ListView lv = list(main, R.id.txt_name, 2);
		String first = rows(lv, R.id.txt_name).get(0), second = rows(lv, R.id.txt_name).get(1);
		// Which request shows first is not fixed, so the accepted user is chosen from the
		// displayed order.
		ParseUser accepted = first.equals("Sam") ? sam : sue;

		row(lv, R.id.txt_name, first).performClick();
		click(main, R.id.btn_accept);
		assertTrue(TestSupport.waitFor(() -> toast(main, R.string.Accepted), 20000));
		// Once accepted, Sam or Sue moves below the remaining request, because requests sort
		// first.
		assertEquals(Arrays.asList(second, first), rows(lv, R.id.txt_name));
		assertFalse(shown(main, R.id.layout_receive_request));
		// Accepting flips isAccepted on the existing row and keeps its direction.
		assertEquals(1, friendships(accepted, me).whereEqualTo("isAccepted", true).count());
		assertTrue(TestSupport.waitFor(() -> pushTo(accepted) != null, 20000));

		row(lv, R.id.txt_name, second).performClick();
		TestSupport.tap(main.findViewById(R.id.btn_decline)); // a finger: not the Add friend button under the panel
		confirm();
		assertTrue(TestSupport.waitFor(() -> toast(main, R.string.Declined), 20000));
		assertEquals(Arrays.asList(first), rows(lv, R.id.txt_name));
		// Declining deletes the row, leaving one of the two requests to me.
		assertEquals(1, q.count());
	}

	@Test
	public void phoneContactsRequestOrInvite() throws Exception {
		String annDigits = digits(10), cidDigits = digits(10);
		ParseUser ann = user("Ann", "+1" + annDigits, 10);
		ParseUser me = user("Me");
		String bobEmail = TestSupport.newEmail("bob");
		// the phone's SMS service (subscription 1, no IMS), which SmsManager asks before it sends
		ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(),
				new Class<?>[] {ISms.class}, (proxy, m, a) -> m.getName().equals("asBinder") ? new Binder()
						: m.getReturnType() == int.class ? 1 : m.getReturnType() == boolean.class ? (Object) false : null));
		// Registered under the contacts authority, so the app's ContactsContract queries land in
		// Device's tables.
		Device contacts = Robolectric.setupContentProvider(Device.class, "com.android.contacts");
		// The stored numbers carry spaces, dashes and parentheses, while the question and the SMS
		// below use the bare "+1" plus digits.
		contacts.contact(1, "Ann", "phones", "+1 " + annDigits.substring(0, 3) + "-" + annDigits.substring(3), 2);
		contacts.contact(2, "Bob", "emails", bobEmail, 1);
		contacts.contact(3, "Cid", "phones", "+1 (" + cidDigits.substring(0, 3) + ") " + cidDigits.substring(3), 2);

		MainActivity main = friendsScreen();
		click(main, R.id.img_add);
		TestSupport.tap(main.findViewById(R.id.btn_import));
		PhoneContactActivity screen = started(PhoneContactActivity.class);
		ListView lv = list(screen, R.id.txt_name, 3);
		// Bob, known only by e-mail, comes after the two phone contacts.
		assertEquals(Arrays.asList("Ann", "Cid", "Bob"), rows(lv, R.id.txt_name));
		screen.action_search.performClick();
		// The uppercase "BO" still finds Bob. Clearing the text restores all three rows before the
		// taps.
		screen.action_edt_search.setText("BO");
		TestSupport.idle(200);
		assertEquals(Arrays.asList("Bob"), rows(lv, R.id.txt_name));
		screen.action_edt_search.setText("");
		TestSupport.idle(200);

		// a contact who uses the app: a friend request
		tap(lv, "Ann");
		// Ann's number matches a user, so the screen offers a friend request rather than an
		// invitation.
		assertEquals("Send a friend request to Ann (+1" + annDigits + ")?", confirm());
		returnResult(main, screen);
		assertEquals(1, friendships(me, ann).whereEqualTo("isAccepted", false).count());
		assertEquals(main.getString(R.string.request_sent), text(main, R.id.txt_sent));
		assertEquals("Ann (+1" + annDigits + ")", text(main, R.id.txt_phone_email));

		// nobody: invited by e-mail, then by SMS
		for (String name : new String[] {"Bob", "Cid"}) {
			click(main, R.id.img_add);
			click(main, R.id.btn_import);
			PhoneContactActivity again = started(PhoneContactActivity.class);
			tap(list(again, R.id.txt_name, 3), name);
			assertTrue(confirm().startsWith("Send an invitation to "));
			returnResult(main, again);
			assertEquals(main.getString(R.string.invitation_sent), text(main, R.id.txt_sent));
			assertTrue(text(main, R.id.txt_phone_email).startsWith(name + " ("));
		}
		assertTrue(TestSupport.outbox("mail").stream().anyMatch(m -> bobEmail.equals(m.optString("to"))));
		// SmsManager consults the isms binder registered above before sending. The shadow then
		// records the multipart message's destination.
		assertEquals("+1" + cidDigits, shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getDestinationAddress());

		// the device's contacts matching a list are deleted
		ArrayList<ContactModel> cid = new ArrayList<>();
		// Cid's entries are picked by name from the app's own listing, so they carry whatever key
		// the delete call needs.
		for (ContactModel m : ContactsUtil.getPhoneContactList(app)) if ("Cid".equals(m.name)) cid.add(m);
		// The deletion reaches Device.delete, which removes rows by lookup key from both tables.
		ContactsUtil.deletePhoneContact(app, cid);
		List<ContactModel> left = ContactsUtil.getPhoneContactList(app);
		assertEquals("Ann", left.get(0).name);
		assertEquals(1, left.size());
	}

	/**
	 * Runs the list's item-click listener with the row's adapter position, which a click on the
	 * row view alone would not do. The id passed is 0.
	 */
	static void tap(ListView lv, String name) {
		View v = row(lv, R.id.txt_name, name);
		lv.performItemClick(v, lv.getPositionForView(v), 0);
	}

	@Test
	public void editContact() throws Exception {
		ParseUser bea = user("Bea"), me = user("Me");
		ParseObject row = friendship(me, bea, true);
		// Registered under the media authority, so ringtone queries on the internal volume read
		// Device's internal table.
		Device media = Robolectric.setupContentProvider(Device.class, "media");
		media.ringtone("Chime");
		media.ringtone("Bell");

		MainActivity main = friendsScreen();
		ListView lv = list(main, R.id.txt_name, 1);
		row(lv, R.id.txt_name, "Bea").performClick();
		click(main, R.id.btn_edit);
		EditContactsActivity edit = started(EditContactsActivity.class);
		// saved with no short name, the label's placeholder is not stored as one
		assertEquals(main.getString(R.string.NA), text(edit, R.id.txt_shortname));
		click(edit, R.id.btn_save);
		returnResult(main, edit);
		assertEquals("", row.fetch().getString("toUserShortName"));
		// The list reloads after the edit, and the name stays plain "Bea" because the short name
		// is empty.
		assertTrue(TestSupport.waitFor(() -> rows(lv, R.id.txt_name).equals(Arrays.asList("Bea")), 20000));
		row(lv, R.id.txt_name, "Bea").performClick();
		click(main, R.id.btn_edit);
		edit = started(EditContactsActivity.class);

		click(edit, R.id.layout_short_name);
		Dialog name = ShadowDialog.getLatestDialog();
		((TextView) name.findViewById(R.id.edt_name)).setText(" ");
		name.findViewById(R.id.btn_ok).performClick();
		assertTrue(toast(edit, R.string.valid_No_name));
		assertTrue(name.isShowing());
		((TextView) name.findViewById(R.id.edt_name)).setText("Bee");
		name.findViewById(R.id.btn_ok).performClick();
		assertEquals("Bee", text(edit, R.id.txt_shortname));

		click(edit, R.id.layout_noti_sound);
		// Item 1 of the sound picker is Chime, and it is stored below as the sound value 1.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("Chime", text(edit, R.id.txt_noti_sound));

		CheckBox vibrate = (CheckBox) edit.findViewById(R.id.chk_vibrate), star = (CheckBox) edit.findViewById(R.id.chk_star),
				hidden = (CheckBox) edit.findViewById(R.id.chk_hidden_me);
		// Vibrate starts true from friendship(), so one click turns it off.
		vibrate.performClick();
		hidden.performClick();
		// Starring clears the tick on hidden, and ticking hidden again while starred is refused.
		star.performClick();
		assertFalse(hidden.isChecked());
		hidden.performClick();
		assertTrue(toast(edit, R.string.msg_error_hidden));
		assertFalse(hidden.isChecked());
		click(edit, R.id.btn_save);
		returnResult(main, edit);
		row.fetch();
		assertEquals("Bee", row.getString("toUserShortName"));
		assertEquals(1, row.getInt("toUserNotificationSound"));
		assertFalse(row.getBoolean("toUserVibrate"));
		assertTrue(row.getBoolean("toUserStar"));
		assertFalse(row.getBoolean("toUserHiddenMe"));
		// Only the friend's side, toUser here, is written. The fromUser side still has no short
		// name.
		assertFalse(row.has("fromUserShortName"));
		// With a short name, the row reads "Bea (Bee)", which row() still finds by the "Bea"
		// prefix.
		assertTrue(TestSupport.waitFor(() -> rows(lv, R.id.txt_name).equals(Arrays.asList("Bea (Bee)")), 20000));

		row(lv, R.id.txt_name, "Bea").performClick();
		click(main, R.id.btn_edit);
		EditContactsActivity del = started(EditContactsActivity.class);
		click(del, R.id.btn_delete);
		confirm();
		returnResult(main, del);
		assertEquals(0, friendships(me, bea).count());
	}

	@Test
	public void friendPanelDriveLocationMessageDelete() throws Exception {
		ParseUser bea = user("Bea", "+1" + digits(10), 12.5);
		ParseUser me = user("Me");
		friendship(bea, me, true);

		MainActivity main = friendsScreen();
		ListView lv = list(main, R.id.txt_name, 1);
		// Each action below is preceded by a fresh tap on Bea's row.
		row(lv, R.id.txt_name, "Bea").performClick();
		click(main, R.id.btn_drive);
		// getNextStartedActivity takes the intent off the queue, so each later check sees only the
		// next start.
		Intent drive = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, drive.getAction());
		assertEquals("google.navigation:q=12.5,10.0", drive.getDataString());

		row(lv, R.id.txt_name, "Bea").performClick();
		click(main, R.id.img_location);
		assertEquals(FindPhoneActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// The friend is handed over through a static field, which must hold Bea when the screen
		// starts.
		assertEquals(bea.getObjectId(), FindPhoneActivity.mFriendObj.getObjectId());

		row(lv, R.id.txt_name, "Bea").performClick();
		click(main, R.id.img_message);
		assertEquals(ChatActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// the trial is over: the purchase dialog instead of the chat
		ParseUser.getCurrentUser().put("expiredDate", new Date(System.currentTimeMillis() - 2L * 86400000));
		ParseUser.getCurrentUser().save();
		row(lv, R.id.txt_name, "Bea").performClick();
		click(main, R.id.img_message);
		// No screen starts. The trial-over alert appears instead.
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(main.getString(R.string.msg_trial_over), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// Delete, tapped with a finger
		row(lv, R.id.txt_name, "Bea").performClick();
		TestSupport.tap(main.findViewById(R.id.btn_delete));
		confirm();
		assertTrue(TestSupport.waitFor(() -> toast(main, R.string.Deleted), 20000));
		assertEquals(0, friendships(bea, me).count());
		// After the delete, the row is gone on the server and the friend panel is closed.
		assertFalse(shown(main, R.id.layout_friend));
	}

	/** The device's contacts (phones, e-mails, contacts, delete by lookup key) and ringtones, in SQLite tables named by path. */
	public static class Device extends ContentProvider {
		/**
		 * Each provider instance has its own database, created in onCreate and never closed.
		 */
		SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			// A null path gives an in-memory database that lasts as long as this provider.
			db = SQLiteDatabase.create(null);
			for (String t : new String[] {"phones", "emails"})
				db.execSQL("CREATE TABLE " + t + " (_id INTEGER PRIMARY KEY, contact_id INTEGER, display_name, data1, data2, data4, lookup)");
			// UNION removes duplicate pairs, so a contact with both a phone and an e-mail would be
			// listed once.
			db.execSQL("CREATE VIEW contacts AS SELECT contact_id AS _id, display_name FROM phones UNION SELECT contact_id, display_name FROM emails");
			for (String t : new String[] {"internal", "external"})
				db.execSQL("CREATE TABLE " + t + " (_id INTEGER PRIMARY KEY, title, title_key, is_ringtone, is_notification, is_alarm)");
			return true;
		}

		void contact(long id, String name, String table, String value, int type) {
			// The lookup key is "key" plus the id, for example "key3" for Cid, which delete()
			// later matches.
			db.execSQL("INSERT INTO " + table + " (contact_id, display_name, data1, data2, lookup) VALUES (?, ?, ?, ?, ?)",
					new Object[] {id, name, value, type, "key" + id});
		}

		void ringtone(String title) {
			// The title key is the lowercased title, and the three flags of 1 offer each sound as
			// ringtone, notification and alarm.
			db.execSQL("INSERT INTO internal (title, title_key, is_ringtone, is_notification, is_alarm) VALUES (?, ?, 1, 1, 1)",
					new Object[] {title, title.toLowerCase()});
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// The table is the first path segment after an optional "data/". So "/data/phones"
			// gives phones, "/internal/audio/media" gives internal, and "/contacts" gives the
			// view.
			String table = uri.getPath().replaceAll("^/(data/)?(\\w+).*", "$2");
			// groupBy and having are always null. Only the caller's projection, selection,
			// arguments and sort apply.
			return db.query(table, projection, selection, args, null, null, sort);
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			String[] key = {uri.getLastPathSegment()};
			// The last path segment is taken as the lookup key and removed from both tables. The
			// return value is the sum, so "key3" gives 1 for Cid's single phone row.
			return db.delete("phones", "lookup = ?", key) + db.delete("emails", "lookup = ?", key);
		}

		/**
		 * Only query and delete act on the data. These three return null or 0 and change nothing.
		 */
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}
}
