package com.sysatix.floating.touch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app the way the launcher does, with Robolectric as its host: the host's part only.
 * Each screen shown is written to target/start-*.png (the build directory).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// A fresh install: the router opens the guide.
		launch(new Intent(Intent.ACTION_MAIN).setClass(app(), MainActivity.class), "first");
		// A returning user: the router opens the customize page.
		launch(new Intent(Intent.ACTION_MAIN).setClass(app(), MainActivity.class), "again");
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	// Runs the activity, then whatever it starts, handing service starts to their services.
	private void launch(Intent intent, String name) throws Exception {
		// Numbers every screen captured in one launch, so each file name is unique, for example
		// "first-0-MainActivity" and then "first-1-" plus the next activity's name.
		int n = 0;
		// Each activity that the previous one started is built next, in start order. The loop ends
		// once an activity starts nothing more.
		while (intent != null) {
			Activity activity = Robolectric.buildActivity(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
					.setup().get();
			// Services requested during setup are created and given their start command before the
			// main looper's posted work runs.
			runServices();
			shadowOf(activity.getMainLooper()).idle();
			// An activity already finishing, such as one that only forwards to another, is not
			// captured.
			if (!activity.isFinishing()) {
				shoot(activity.getWindow().getDecorView(), name + "-" + (n++) + "-"
						+ activity.getClass().getSimpleName());
			}
			intent = shadowOf(app()).getNextStartedActivity();
		}
	}

	private void runServices() throws Exception {
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			Robolectric.buildService(Class.forName(intent.getComponent().getClassName())
					.asSubclass(Service.class), intent).create().startCommand(0, 1);
		}
	}

	private void shoot(View root, String name) throws Exception {
		// The decor view must be laid out by now: a zero width or height makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The start.dir property overrides "target". The directory must already exist, because
		// FileOutputStream does not create it.
		String file = System.getProperty("start.dir", "target") + "/start-" + name + ".png";
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("start: showed " + name + ", see " + file);
	}
}
