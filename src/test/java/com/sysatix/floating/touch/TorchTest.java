package com.sysatix.floating.touch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;

import java.util.concurrent.Executor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class TorchTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The thread of the last task handed to the executor below. runTask waits only for this one,
	 * so each step must start a single task before calling it.
	 */
	private Thread task;

	@Test
	public void withFlashTheTorchFollowsTheScreenAndItsNotification() throws Exception {
		// The flash feature and a "torch" flash mode are both set up so the flash path is taken.
		// The second test sets neither.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		Camera.Parameters params = Camera.open().getParameters();
		shadowOf(params).setSupportedFlashModes("off", "torch");
		// Each task gets its own thread, so it really waits for the surface and a hang fails the test.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable command) {
				task = new Thread(command);
				// As a daemon, a task that never ends cannot keep the test JVM from exiting.
				task.setDaemon(true);
				task.start();
			}
		});
		// A one-element array, because the anonymous listener can only change a final local
		// through its contents.
		final int[] heard = {0};
		FloatingApp.addListener(new TorchListener() {
			@Override
			public void onTorchReady() {
				heard[0] += 1;
			}
		});

		ActivityController<TorchActivity> torch = Robolectric.buildActivity(TorchActivity.class).setup();
		ServiceController<GalaxyTorchService> service = Robolectric.buildService(GalaxyTorchService.class,
				shadowOf(app).getNextStartedService()).create();
		// Start ids go 1, 2, 3 across the three commands this test delivers.
		service.startCommand(0, 1);
		// The system creates the overlay's surface once it is laid out.
		ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
		// Only the overlay window holds R.id.surfaceView. Every callback on its fake holder is
		// called by hand so the waiting task can go on.
		for (View window : wm.getViews()) {
			View surfaceView = window.findViewById(R.id.surfaceView);
			if (surfaceView != null) {
				FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(surfaceView)).getFakeSurfaceHolder();
				for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
					callback.surfaceCreated(holder);
				}
			}
		}
		// The flash asserts below hold only after the task's thread has ended and its main-thread
		// posts have run.
		runTask();

		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, params.getFlashMode());
		assertEquals(1, heard[0]);
		Notification notification = shadowOf(service.get()).getLastForegroundNotification();
		assertNotNull(notification);

		// Tapping the notification restarts the service with toggle_torch, whose broadcast closes the screen.
		notification.contentIntent.send();
		// The intent the notification started is delivered here as start id 2.
		service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(torch.get().isFinishing());

		// Destroying the screen starts the service once more. That third command turns the flash
		// off, fires the listener again and stops the service.
		torch.pause().stop().destroy();
		service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
		runTask();
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, params.getFlashMode());
		assertEquals(2, heard[0]);
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void withoutFlashTheScreenIsTheLight() {
		TorchActivity torch = Robolectric.buildActivity(TorchActivity.class).setup().get();

		assertEquals(1f, torch.getWindow().getAttributes().screenBrightness, 0f);
		ImageView torchSwitch = (ImageView) torch.findViewById(R.id.torchSwitch);
		assertEquals(R.drawable.torch_switch_on, shadowOf(torchSwitch.getDrawable()).getCreatedFromResId());
		assertNull(shadowOf(app).getNextStartedService());
	}

	private void runTask() throws InterruptedException {
		// Waits at most 5 s, so a task that hangs fails the asserts that follow instead of
		// blocking the run.
		task.join(5000);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
