package com.solbelor.sidekick;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.parse.ParseUser;
import com.solbelor.sidekick.listener.UserListener;
import com.solbelor.sidekick.model.UserModel;
import com.solbelor.sidekick.model.VerificationCodeModel;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the phone's state, waiting on the backend, and the backend's outbox. */
public class TestSupport {

	/** The phone as its user has it: network (Robolectric's default) and location on. */
	public static void deviceOnline() {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
	}

	/** Runs the main looper (its clock in step) until the condition holds; false on time-out. */
	public static boolean waitFor(Callable<Boolean> condition, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (Boolean.TRUE.equals(condition.call())) return true;
			if (System.currentTimeMillis() > end) return false;
			Thread.sleep(10);
		}
	}

	public static void idle(long ms) throws Exception {
		waitFor(() -> false, ms);
	}

	/** A finger's tap at the view's centre, through the window's touch handling (its root view). */
	public static void tap(View v) throws Exception {
		idle(100); // laid out
		int[] at = new int[2];
		v.getLocationInWindow(at);
		float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle(100);
	}

	/** The next activity the app started, waiting up to timeoutMs; null when none came. */
	public static Intent nextStarted(long timeoutMs) throws Exception {
		final Intent[] found = new Intent[1];
		waitFor(() -> (found[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null,
				timeoutMs);
		return found[0];
	}

	@SuppressWarnings("unchecked")
	public static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
		return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
	}

	/** A unique e-mail address for a new user of this run. */
	public static String newEmail(String label) {
		return label + System.nanoTime() + "@test.example";
	}

	/**
	 * A new account, made as CreateAccountActivity makes it once the code is right (register, keep
	 * the code, sign in), and signed in. Returns the signed-in user.
	 */
	public static ParseUser signUp(String email, String phone) throws Exception {
		final ParseUser[] user = new ParseUser[1];
		final String[] error = new String[1];
		UserModel.Register(phone, email, new UserListener() {
			public void done(ParseUser obj, String err) {
				error[0] = err;
				if (err == null) VerificationCodeModel.Register(obj, "123456", e -> {
					if (e != null) error[0] = e;
					else UserModel.Login(email, UserModel.DEFAULT_PASSWORD, (u, le) -> { user[0] = u; error[0] = le; });
				});
			}
		});
		if (!waitFor(() -> user[0] != null || error[0] != null, 20000) || error[0] != null)
			throw new AssertionError("sign-up of " + email + " failed: " + error[0]);
		return settled(user[0]);
	}

	/** Signs in an existing account as the app does. */
	public static ParseUser logIn(String email) throws Exception {
		final ParseUser[] user = new ParseUser[1];
		final String[] error = new String[1];
		UserModel.Login(email, UserModel.DEFAULT_PASSWORD, (u, e) -> { user[0] = u; error[0] = e; });
		if (!waitFor(() -> user[0] != null || error[0] != null, 20000) || error[0] != null)
			throw new AssertionError("sign-in of " + email + " failed: " + error[0]);
		return settled(user[0]);
	}

	/**
	 * Waits for the location save that UserModel.Login leaves running: Parse makes a user current
	 * again when a save begun while it was current ends, which would undo a later switch of user.
	 * A fetch queues behind that save.
	 */
	static ParseUser settled(ParseUser user) throws Exception {
		user.fetch();
		return user;
	}

	/** The outbox lines of the given kind (mail, sms, push), oldest first. */
	public static List<JSONObject> outbox(String kind) throws Exception {
		Path file = Paths.get(System.getenv("OUTBOX") != null ? System.getenv("OUTBOX") : "target/outbox.jsonl");
		List<JSONObject> lines = new ArrayList<>();
		if (!Files.exists(file)) return lines;
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			JSONObject obj = new JSONObject(line);
			if (kind.equals(obj.optString("kind"))) lines.add(obj);
		}
		return lines;
	}
}
