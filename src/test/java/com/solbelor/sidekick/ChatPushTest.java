/*
 * Tests chat, the Messages list and push handling against the backend under Robolectric, between
 * two new users whom makeFriends makes friends. Nothing is delivered by a push service: push reads
 * the backend's push outbox, and deliver hands one entry to the app as Parse's receive broadcast.
 * deliver then runs the PushIntentService that broadcast starts, on its own thread. The static
 * screen state the app uses is cleared in setUp and set by each test before a screen is built.
 * TestSupport.logIn switches which user acts.
 */
package com.solbelor.sidekick;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.solbelor.sidekick.model.ChatModel;
import com.solbelor.sidekick.model.FriendShipModel;
import com.solbelor.sidekick.model.NotificationModel;
import com.solbelor.sidekick.push.PushNoti;
import com.solbelor.sidekick.push.PushIntentService;
import com.solbelor.sidekick.ui.activity.ChatActivity;
import com.solbelor.sidekick.ui.activity.EditContactsActivity;
import com.solbelor.sidekick.ui.activity.FindPhoneActivity;
import com.solbelor.sidekick.ui.activity.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Chat, the messages screen and push receipt, between two new users who are friends. */
@RunWith(RobolectricTestRunner.class)
public class ChatPushTest {

	Application app;
	/**
	 * Set by makeFriends: A sent the request and B accepted it. friendship is the accepted
	 * FriendShip row from A to B.
	 */
	ParseUser userA, userB;
	String emailA, emailB;
	ParseObject friendship;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		TestSupport.deviceOnline();
		ChatActivity.instance = null; // a new process: no chat screen open
		// Cleared as well, so no Main screen from an earlier test is taken as open.
		MainActivity.instance = null;
	}

	// ---- helpers ----

	static String phone() {
		// +1 followed by a random ten-digit number, zero-padded. For example, 0.0123 × 1e10 gives
		// "+10123000000".
		return String.format("+1%010d", (long) (Math.random() * 1e10));
	}

	/** The user's own phone elsewhere: registers an installation for them, as the app does on sign-in. */
	void phoneOf(ParseUser owner) throws Exception {
		// Posts the installation with the client key. Its owner is a pointer to the _User row, and
		// later checks read this owner from the pushes' installations.
		HttpURLConnection c = (HttpURLConnection) new URL(app.getString(R.string.parse_server_url) + "installations").openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("X-Parse-Application-Id", app.getString(R.string.parse_application_id));
		c.setRequestProperty("X-Parse-Client-Key", app.getString(R.string.parse_client_key));
		c.setRequestProperty("Content-Type", "application/json");
		// A new random installationId on each call, so each call registers a separate
		// installation.
		JSONObject body = new JSONObject().put("installationId", UUID.randomUUID().toString()).put("deviceType", "android")
				.put("owner", new JSONObject().put("__type", "Pointer").put("className", "_User").put("objectId", owner.getObjectId()));
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		// 201 means the backend created the installation.
		assertEquals(201, c.getResponseCode());
	}

	/** A asks B on the app, B accepts on the Friends screen; B stays signed in. */
	void makeFriends() throws Exception {
		// B signs up first and A last; the request is sent right after A's sign-up.
		emailB = TestSupport.newEmail("chatb");
		userB = TestSupport.signUp(emailB, phone());
		phoneOf(userB);
		emailA = TestSupport.newEmail("chata");
		userA = TestSupport.signUp(emailA, phone());
		phoneOf(userA);
		// A holder that starts as "waiting". The callback replaces it with its error, or null on
		// success, so waitFor can tell done from pending.
		final String[] err = {"waiting"};
		FriendShipModel.sendFriendRequest(new ArrayList<>(Arrays.asList(userB)), e -> err[0] = e);
		assertTrue(TestSupport.waitFor(() -> !"waiting".equals(err[0]), 20000));
		assertNull(err[0]);

		TestSupport.logIn(emailB);
		// The EK_INDEX extra opens Main straight on the friends list.
		ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class,
				new Intent(app, MainActivity.class).putExtra("EK_INDEX", AppConstant.SW_FRAGMENT_MAIN_MY_FRIENDS)).setup();
		Activity main = ctl.get();
		ListView list = (ListView) main.findViewById(R.id.listView);
		// Waits for the request's row. Tapping its container selects it before Accept is clicked.
		assertTrue(TestSupport.waitFor(() -> row(list, 0) != null, 20000));
		row(list, 0).findViewById(R.id.layout_container).performClick();
		main.findViewById(R.id.btn_accept).performClick();
		assertTrue(TestSupport.waitFor(() -> "Accepted".equals(ShadowToast.getTextOfLatestToast()), 20000));
		// The accepted row is fetched from the backend for later use by the chat screens.
		friendship = ParseQuery.getQuery("FriendShip").whereEqualTo("fromUser", userA).whereEqualTo("toUser", userB)
				.whereEqualTo("isAccepted", true).getFirst();
		ctl.pause().stop().destroy();
	}

	static View row(ListView list, int position) {
		// Maps a data position to a child view. With one header and row 0 first visible, position
		// 2 gives child 3. The result is null when the row is off screen or past the data rows, so
		// callers can poll for it to appear.
		int i = position + list.getHeaderViewsCount() - list.getFirstVisiblePosition();
		return i >= 0 && i < list.getChildCount() && position < list.getCount() - list.getHeaderViewsCount()
				? list.getChildAt(i) : null;
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The push to that user of that type, as the backend's push service got it. */
	static JSONObject push(String toEmail, int type, String alert) throws Exception {
		final JSONObject[] found = new JSONObject[1];
		// Scans every outbox line and keeps the last one that matches the e-mail, the type and,
		// when given, the alert. Values are compared as strings.
		TestSupport.waitFor(() -> {
			for (JSONObject line : TestSupport.outbox("push")) {
				JSONObject data = line.getJSONObject("data");
				if (toEmail.equals(data.optString("email")) && String.valueOf(type).equals(data.optString("type"))
						&& (alert == null || alert.equals(data.optString("alert"))))
					found[0] = line;
			}
			return found[0] != null;
		}, 20000);
		assertNotNull("no push of type " + type + " to " + toEmail, found[0]);
		return found[0];
	}

	/** Hands a push's data to the app as Parse's broadcast and runs the service it starts. */
	void deliver(JSONObject line) throws Exception {
		// setPackage limits the broadcast to the app's own receivers.
		app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
				.putExtra("com.parse.Data", line.getJSONObject("data").toString()));
		// Idling the main looper lets the receiver run and start the service.
		shadowOf(Looper.getMainLooper()).idle();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(PushIntentService.class.getName(), service.getComponent().getClassName());
		// The service is only created here. onHandleIntent is protected, so it is called by
		// reflection.
		PushIntentService handler = Robolectric.buildIntentService(PushIntentService.class, service).create().get();
		// as Android does: onHandleIntent on the service's own worker thread, never the main one
		Thread worker = new Thread(() -> ReflectionHelpers.callInstanceMethod(handler, "onHandleIntent",
				ReflectionHelpers.ClassParameter.from(Intent.class, service)));
		worker.start();
		// Waits for the handler for up to 20 s, then idles the main looper so notifications and
		// reloads it posted there can run.
		worker.join(20000);
		shadowOf(Looper.getMainLooper()).idle();
	}

	Notification notification(int id) {
		// Robolectric's record of a posted notification by id. The tests look notifications up by
		// push type.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	static void send(ParseUser to, String message) throws Exception {
		final String[] err = {"waiting"};
		// Sends as whichever user is signed in, and waits on the same holder pattern as
		// makeFriends.
		ChatModel.sendMessage(to, message, (obj, e) -> err[0] = e);
		assertTrue(TestSupport.waitFor(() -> !"waiting".equals(err[0]), 20000));
		assertNull(err[0]);
	}

	// ---- jobs ----

	/** Job 1: the chat screen for a friend: both sides, read marks and badge, Send, location icon. */
	@Test
	public void chatWithFriend() throws Exception {
		// After makeFriends B is still signed in, and B sends A a chat and a low-battery message
		// carrying a location.
		makeFriends();
		send(userA, "Hello from B");
		final String[] err = {"waiting"};
		ChatModel.sendBatteryLowMessage(new ArrayList<>(Arrays.asList(userA)), "B's battery is low",
				new ParseGeoPoint(40.0, -74.0), e -> err[0] = e);
		assertTrue(TestSupport.waitFor(() -> !"waiting".equals(err[0]), 20000));

		TestSupport.logIn(emailA);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TextView badge = (TextView) main.findViewById(R.id.txt_message_noti_count);
		// Waits until the badge shows 2: both of B's messages are unread for A.
		assertTrue(TestSupport.waitFor(() -> badge.getVisibility() == View.VISIBLE && "2".equals(badge.getText().toString()), 20000));

		// The chat screen gets its friend and friendship through these statics before it is built.
		ChatActivity.mFriendObj = userB;
		ChatActivity.mFriendshipObj = friendship;
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
		ListView list = (ListView) chat.findViewById(R.id.listView);
		// Row 1 appearing means both messages have loaded. Both are B's, so only the friend side
		// of each row shows.
		assertTrue(TestSupport.waitFor(() -> row(list, 1) != null, 20000));
		View first = row(list, 0), second = row(list, 1);
		assertEquals(View.VISIBLE, first.findViewById(R.id.layout_friend).getVisibility());
		assertEquals(View.GONE, first.findViewById(R.id.layout_my).getVisibility());
		assertEquals("Hello from B", text(first, R.id.txt_friend_msg));
		assertFalse(text(first, R.id.txt_friend_created_at).isEmpty());
		assertEquals(View.VISIBLE, first.findViewById(R.id.img_friend_avatar).getVisibility());
		// The location icon is INVISIBLE for the plain chat and VISIBLE for the message that
		// carried a point.
		assertEquals(View.INVISIBLE, first.findViewById(R.id.img_friend_location).getVisibility());
		assertEquals("B's battery is low", text(second, R.id.txt_friend_msg));
		assertEquals(View.VISIBLE, second.findViewById(R.id.img_friend_location).getVisibility());

		// opening marked B's messages read, and the badge follows
		assertTrue(TestSupport.waitFor(() -> badge.getVisibility() == View.GONE, 20000));
		assertEquals(0, ParseQuery.getQuery("Chat").whereEqualTo("toUser", userA).whereEqualTo("isRead", false).count());

		// Send with no text is refused
		EditText edt = (EditText) chat.findViewById(R.id.edt_message);
		// Text of only spaces counts as no message.
		edt.setText("   ");
		chat.findViewById(R.id.img_send).performClick();
		assertEquals(app.getString(R.string.valid_No_message), ShadowToast.getTextOfLatestToast());

		edt.setText("Hi B, on my way");
		chat.findViewById(R.id.img_send).performClick();
		// A's message appears as row 2 on A's side, and the field is cleared.
		assertTrue(TestSupport.waitFor(() -> row(list, 2) != null, 20000));
		assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.layout_my).getVisibility());
		assertEquals("Hi B, on my way", text(row(list, 2), R.id.txt_my_msg));
		assertEquals("", edt.getText().toString());
		assertEquals(1, ParseQuery.getQuery("Chat").whereEqualTo("fromUser", userA).whereEqualTo("toUser", userB)
				.whereEqualTo("message", "Hi B, on my way").count());
		// The push of type 257 to B: its alert ends with the message text, senderId is A and the
		// target installation belongs to B.
		JSONObject line = push(emailB, 257, null);
		JSONObject data = line.getJSONObject("data");
		assertEquals(userA.getObjectId(), data.getString("senderId"));
		assertTrue(data.getString("alert").endsWith("Hi B, on my way"));
		assertEquals(userB.getObjectId(), line.getJSONArray("installations").getJSONObject(0).getString("owner"));

		// Refresh with more rows than the screen holds, scrolled while it reloads: the list asks
		// the emptied adapter for no row
		for (int i = 0; i < 6; i++) send(userB, "more " + i);
		chat.action_refresh.performClick();
		assertTrue(TestSupport.waitFor(() -> list.getCount() == 9, 20000));
		list.setSelection(0);
		// Scrolled to the top with fewer than all 9 rows on screen, so a scroll has rows to move.
		assertTrue(TestSupport.waitFor(() -> list.getFirstVisiblePosition() == 0 && list.getLastVisiblePosition() < 8, 5000));
		chat.action_refresh.performClick();
		// Scrolling a full screen height right after Refresh reaches the list while the reload is
		// running. The list must still settle back to 9 rows.
		list.scrollListBy(list.getHeight());
		assertTrue(TestSupport.waitFor(() -> list.getCount() == 9, 20000));
		list.setSelection(0);
		assertTrue(TestSupport.waitFor(() -> row(list, 1) != null, 5000));

		// the location icon opens Find Phone for this friend
		row(list, 1).findViewById(R.id.img_friend_location).performClick();
		// The location icon must start FindPhoneActivity with B set as its friend, the very same
		// object.
		Intent next = TestSupport.nextStarted(5000);
		assertEquals(FindPhoneActivity.class.getName(), next.getComponent().getClassName());
		assertSame(userB, FindPhoneActivity.mFriendObj);
	}

	/** Job 2: Messages in the main menu: unread messages by friend, the search, a row opens the chat. */
	@Test
	public void messagesScreen() throws Exception {
		// Two messages from B to A make one row for B, with count 2 and the latest text.
		makeFriends();
		send(userA, "first");
		send(userA, "second");
		TestSupport.logIn(emailA);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// menu2 switches Main to Messages.
		main.findViewById(R.id.menu2).performClick();
		TestSupport.idle(100);
		ListView list = (ListView) main.findViewById(R.id.listView);
		assertTrue(TestSupport.waitFor(() -> row(list, 0) != null, 20000));
		// Header views are subtracted, so only data rows are counted.
		assertEquals(1, list.getCount() - list.getHeaderViewsCount());
		View row = row(list, 0);
		assertEquals(emailB, text(row, R.id.txt_name));
		assertEquals("2", text(row, R.id.txt_count));
		assertEquals("second", text(row, R.id.txt_message));

		// the action bar's search narrows the rows by the friend's name
		main.findViewById(R.id.action_search).performClick();
		// A name no friend has empties the list and shows the no-data view. The first ten
		// characters of B's name, which is B's e-mail here, bring the row back.
		main.action_edt_search.setText("nobody-like-this");
		TestSupport.idle(200);
		assertEquals(0, list.getCount() - list.getHeaderViewsCount());
		assertEquals(View.VISIBLE, main.findViewById(R.id.layout_nodata).getVisibility());
		main.action_edt_search.setText(emailB.substring(0, 10));
		TestSupport.idle(200);
		assertEquals(1, list.getCount() - list.getHeaderViewsCount());

		// a new message: the push's count change reloads the screen
		TestSupport.logIn(emailB);
		// B sends a third message. Back as A, the count-changed broadcast a push causes is sent by
		// hand, and the row must reload to count 3 with the newest text.
		send(userA, "third");
		TestSupport.logIn(emailA);
		MainActivity.sendBroadcast(AppConstant.MY_ACTION_MESSAGE_COUNT_CHANGED, null);
		assertTrue(TestSupport.waitFor(() -> row(list, 0) != null && "3".equals(text(row(list, 0), R.id.txt_count)), 20000));
		assertEquals("third", text(row(list, 0), R.id.txt_message));

		// Tapping the row opens the chat with B.
		row(list, 0).performClick();
		Intent next = TestSupport.nextStarted(5000);
		assertEquals(ChatActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(userB.getObjectId(), ChatActivity.mFriendObj.getObjectId());
	}

	/** Job 3: SendPush reaches the outbox for B's phone, and B's app acts on each push it is handed. */
	@Test
	public void pushReceipt() throws Exception {
		makeFriends(); // B is signed in on this phone
		// A's friend-request push is handed to B's app. Its notification opens Main on the friends
		// list.
		deliver(push(emailB, NotificationModel.TYPE_FRIEND_REQEUEST, null)); // A's request
		Intent open = shadowOf(notification(NotificationModel.TYPE_FRIEND_REQEUEST).contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(AppConstant.SW_FRAGMENT_MAIN_MY_FRIENDS, open.getIntExtra("EK_INDEX", 0));

		// B has the chat with A open; A sends a message and the other kinds of push
		ChatActivity.mFriendObj = userA;
		ChatActivity.mFriendshipObj = friendship;
		// B's chat with A stays open through the first chat delivery, so that delivery reloads the
		// list instead of notifying.
		ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class).setup();
		ListView list = (ListView) chat.get().findViewById(R.id.listView);
		// A sends a real message, then pushes each type. The chat push carries the message as its
		// alert, and each other type carries "alert " plus its type.
		TestSupport.logIn(emailA);
		send(userB, "Where are you?");
		int[] types = {NotificationModel.TYPE_CHAT, NotificationModel.TYPE_LOW_BATTERY, NotificationModel.TYPE_CAMERA_FLASH_ON,
				NotificationModel.TYPE_CAMERA_FLASH_OFF, NotificationModel.TYPE_RINGTONE_ON, NotificationModel.TYPE_RINGTONE_OFF};
		for (int type : types)
			PushNoti.sendPush(type, type == NotificationModel.TYPE_CHAT ? "A: Where are you?" : "alert " + type, userB, friendship, null);
		JSONObject line = push(emailB, NotificationModel.TYPE_CHAT, "A: Where are you?");
		JSONObject data = line.getJSONObject("data");
		// The chat push carries vibrate true, notiSound -1 and A as the sender, and is aimed at
		// B's installation.
		assertTrue(data.getBoolean("vibrate"));
		assertEquals(-1, data.getInt("notiSound"));
		assertEquals(userA.getObjectId(), data.getString("senderId"));
		assertEquals(userB.getObjectId(), line.getJSONArray("installations").getJSONObject(0).getString("owner"));

		// Back to B, the receiving phone.
		TestSupport.logIn(emailB);
		deliver(line); // chat open: it reloads, no notification
		assertTrue(TestSupport.waitFor(() -> row(list, 0) != null, 20000));
		assertEquals("Where are you?", text(row(list, 0), R.id.txt_friend_msg));
		assertNull(notification(NotificationModel.TYPE_CHAT));

		// With the chat closed, the same push must give a notification whose intent carries A's
		// id.
		chat.get().action_back.performClick(); // chat closed: a notification that opens the chat with A
		deliver(line);
		Notification n = notification(NotificationModel.TYPE_CHAT);
		assertEquals("A: Where are you?", shadowOf(n).getContentText().toString());
		assertNotNull(n.vibrate);
		assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), n.sound); // no sound chosen
		open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(userA.getObjectId(), open.getStringExtra(AppConstant.EK_SENDER_ID));
		// The statics are cleared, so the opened chat must find the friendship and A's name from
		// the intent's sender id alone.
		ChatActivity.mFriendObj = null;
		ChatActivity.mFriendshipObj = null;
		ChatActivity opened = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
		ListView list2 = (ListView) opened.findViewById(R.id.listView);
		assertTrue(TestSupport.waitFor(() -> row(list2, 0) != null, 20000));
		assertEquals("Where are you?", text(row(list2, 0), R.id.txt_friend_msg));
		assertEquals(friendship.getObjectId(), ChatActivity.mFriendshipObj.getObjectId());
		assertEquals(userA.getEmail(), opened.action_txt_title.getText().toString()); // A's name, not "N/A"

		deliver(push(emailB, NotificationModel.TYPE_LOW_BATTERY, null));
		assertEquals("alert 513", shadowOf(notification(NotificationModel.TYPE_LOW_BATTERY)).getContentText().toString());

		// Camera 0 gets a flash, so the torch on and off pushes have a camera to act on.
		CameraManager cm = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
		CameraCharacteristics withFlash = ShadowCameraCharacteristics.newCameraCharacteristics();
		shadowOf(withFlash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
		shadowOf(cm).addCamera("0", withFlash);
		deliver(push(emailB, NotificationModel.TYPE_CAMERA_FLASH_ON, null));
		assertTrue(shadowOf(cm).getTorchMode("0"));
		deliver(push(emailB, NotificationModel.TYPE_CAMERA_FLASH_OFF, null));
		assertFalse(shadowOf(cm).getTorchMode("0"));

		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// The ring volume starts at 2. Ringtone on must raise it to the stream's maximum, and
		// ringtone off must bring it back to 2.
		am.setStreamVolume(AudioManager.STREAM_RING, 2, 0);
		// The default ringtone Uri is given media info with a 30 s duration, so Robolectric's
		// player can prepare it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
				new ShadowMediaPlayer.MediaInfo(30000, 0));
		List<MediaPlayer> players = new ArrayList<>();
		// Records each MediaPlayer the app creates, so the ringtone's player can be checked.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		deliver(push(emailB, NotificationModel.TYPE_RINGTONE_ON, null));
		assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_RING), am.getStreamVolume(AudioManager.STREAM_RING));
		assertTrue(players.get(0).isPlaying());
		assertTrue(players.get(0).isLooping());
		deliver(push(emailB, NotificationModel.TYPE_RINGTONE_OFF, null));
		// END means the player was released when the ringtone was turned off.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
		assertEquals(2, am.getStreamVolume(AudioManager.STREAM_RING));
	}

	/**
	 * The rules around receipt: a chat from a non-friend's id closes with a message (and a later chat
	 * push still notifies) and the friend's vibrate setting (Settings' switches: MainSettingsTest).
	 */
	@Test
	public void receiptRules() throws Exception {
		// The stranger signs up before the friends exist and never becomes a friend of B.
		ParseUser stranger = TestSupport.signUp(TestSupport.newEmail("stranger"), phone());
		makeFriends();
		EditContactsActivity.mFriendObj = userA; // B's contact A: vibrate off
		EditContactsActivity.mFriendshipObj = friendship;
		EditContactsActivity edit = Robolectric.buildActivity(EditContactsActivity.class).setup().get();
		// After this save, A's chat push to B must carry vibrate false.
		edit.findViewById(R.id.chk_vibrate).performClick();
		edit.findViewById(R.id.btn_save).performClick();
		assertTrue(TestSupport.waitFor(() -> edit.isFinishing(), 20000));
		TestSupport.logIn(emailA);
		PushNoti.sendPush(NotificationModel.TYPE_CHAT, "A: ping", userB, friendship, null);
		JSONObject chat = push(emailB, NotificationModel.TYPE_CHAT, "A: ping");
		assertFalse(chat.getJSONObject("data").getBoolean("vibrate"));

		TestSupport.logIn(emailB);
		// A chat opened with the stranger's id as sender must finish with the no-friend toast.
		ActivityController<ChatActivity> strange = Robolectric.buildActivity(ChatActivity.class,
				new Intent(app, ChatActivity.class).putExtra(AppConstant.EK_SENDER_ID, stranger.getObjectId())).setup();
		assertTrue(TestSupport.waitFor(() -> strange.get().isFinishing(), 20000));
		assertEquals(app.getString(R.string.valid_No_friend), ShadowToast.getTextOfLatestToast());
		strange.pause().stop().destroy();
		// Once the stranger's chat is destroyed, B's app still notifies on the chat push, without
		// vibration.
		deliver(chat);
		Notification n = notification(NotificationModel.TYPE_CHAT);
		assertNotNull(n);
		assertNull(n.vibrate);
	}
}
