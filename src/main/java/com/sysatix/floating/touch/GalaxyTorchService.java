/*
 * Keeps the camera open for torch use and answers torch-toggle start commands. onCreate opens the
 * camera through a CameraFlashController, then adds a 1x1 system overlay holding a SurfaceView
 * whose holder gets a SurfaceCallback. A start command with action "toggle_torch" sends that
 * broadcast, and any other start runs a ToggleTorchTask. onDestroy turns the torch off if it is
 * still on, releases the camera and removes the overlay. createNotification builds a notification
 * whose tap starts this service with the "toggle_torch" action.
 */
package com.sysatix.floating.touch;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.LinearLayout;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class GalaxyTorchService extends Service {
	static final String TAG = GalaxyTorchService.class.getSimpleName();

	CameraFlashController flashController;

	final Lock lock = new ReentrantLock();
	final Condition lockCondition = lock.newCondition();

	SurfaceHolder surfaceHolder;

	private LinearLayout overlayLayout;
	private SurfaceView surfaceView;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		AppLog.debug(TAG, "onCreate: service starting");

		flashController = new CameraFlashController(this);
		flashController.openCamera();

		createOverlay();

		// surfaceView is only set inside createOverlay, so the overlay must be created before this
		// line or the holder lookup throws a NullPointerException.
		SurfaceHolder holder = surfaceView.getHolder();
		holder.addCallback(new SurfaceCallback(this));
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		AppLog.debug(TAG, "onDestroy: service destroyed");

		// flashController is set in onCreate, so this relies on onCreate having run; the torch is
		// switched off before the camera is released below.
		if (flashController.isTorchOn()) {
			AppLog.warn(TAG, "Flashlight still on");
			if (!flashController.setTorch(false)) {
				AppLog.error(TAG, "Cannot toggle camera LED");
			}
		}

		flashController.releaseCamera();
		flashController = null;

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		// Removes the same view that createOverlay added, so the window manager drops the overlay
		// window.
		wm.removeView(overlayLayout);
		overlayLayout = null;
		surfaceView = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AppLog.debug(TAG, "onStartCommand");

		// The intent can be null, for example when the system restarts the service, and a null
		// action falls through to the else branch.
		String action = intent == null ? null : intent.getAction();
		if (!TextUtils.isEmpty(action) && action.equals("toggle_torch")) {
			Intent broadcastIntent = new Intent("toggle_torch");
			sendBroadcast(broadcastIntent);
			sendBroadcast(broadcastIntent);
		} else {
			// Starts from TorchActivity carry no action, so they land here.
			new ToggleTorchTask(this).execute();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Adds a 1x1 overlay window holding the surface used for the camera
	 * preview.
	 */
	private void createOverlay() {
		// Guards against adding a second overlay if this method is called again.
		assert overlayLayout == null;

		WindowManager.LayoutParams lp;
		// A 1x1 non-focusable window; FLAG_NOT_TOUCH_MODAL lets touches outside it reach the
		// windows behind it.
		lp = new WindowManager.LayoutParams(1, 1, WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
				PixelFormat.TRANSLUCENT);
		lp.gravity = Gravity.BOTTOM;

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// Inflated with a null parent, so the window's size and position come only from lp.
		overlayLayout = (LinearLayout) inflater.inflate(R.layout.surface_view, null);
		surfaceView = (SurfaceView) overlayLayout.findViewById(R.id.surfaceView);

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		wm.addView(overlayLayout, lp);
	}

	// Create a notification for the service; tapping it toggles the torch.
	Notification createNotification() {
		// Create the notification
		CharSequence tickerText = getText(R.string.overlay_notification);
		long when = System.currentTimeMillis();
		Context context = getApplicationContext();
		CharSequence contentTitle = getText(R.string.overlay_notification);
		CharSequence contentText = getText(R.string.overlay_notification_subtitle);
		// Targets this service with the "toggle_torch" action, so a tap reaches onStartCommand's
		// broadcast branch.
		Intent notificationIntent = new Intent(this, GalaxyTorchService.class);
		notificationIntent.setAction("toggle_torch");
		PendingIntent contentIntent = PendingIntent.getService(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
		return new Notification.Builder(context)
				.setSmallIcon(R.drawable.ic_stat_lightbulb)
				.setTicker(tickerText)
				.setWhen(when)
				.setContentTitle(contentTitle)
				.setContentText(contentText)
				.setContentIntent(contentIntent)
				.build();
	}
}
