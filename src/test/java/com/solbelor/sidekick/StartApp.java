package com.solbelor.sidekick;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.solbelor.sidekick.ui.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, not a test: under Robolectric, SideKickApp and the launcher SplashActivity start
 * on a phone with network and location on, each screen the app opens is followed, and the one it
 * reaches is reported with a PNG of it in target/screen.png (README: start command).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		TestSupport.deviceOnline();
		Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent next;
		while ((next = TestSupport.nextStarted(8000)) != null) {
			screen = Robolectric.buildActivity(TestSupport.activityClass(next), next).setup().get();
		}
		TestSupport.idle(500);
		View root = screen.getWindow().getDecorView();
		Bitmap bmp = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("SideKick reached " + screen.getClass().getName() + "; screen: " + png.getAbsolutePath());
		assertNotNull(shadowOf(screen).getContentView());
	}
}
