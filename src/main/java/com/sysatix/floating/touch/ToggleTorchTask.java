package com.sysatix.floating.touch;

import android.os.AsyncTask;
import android.view.SurfaceHolder;

/**
 * Switches the torch to the other state once the preview surface exists; the service stays in
 * the foreground while the torch is on and stops once it is off.
 */
public class ToggleTorchTask extends AsyncTask<Void, Void, Boolean> {
	private static final String TAG = ToggleTorchTask.class.getSimpleName();

	private GalaxyTorchService service;

	public ToggleTorchTask(GalaxyTorchService service) {
		this.service = service;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		SurfaceHolder holder;
		// The camera needs a preview surface before the LED can be lit, and SurfaceCallback only
		// hands it over once the overlay has been laid out.
		service.lock.lock();
		try {
			// A loop, not a single await, because await may return before the holder has been set.
			while (service.surfaceHolder == null) {
				service.lockCondition.await();
			}
			holder = service.surfaceHolder;
		} catch (InterruptedException e) {
			return false;
		} finally {
			service.lock.unlock();
		}

		CameraFlashController controller = service.flashController;
		controller.restartPreview(holder);
		if (!controller.setTorch(!controller.isTorchOn())) {
			AppLog.error(TAG, "Cannot toggle camera LED");
		}
		// Reports the torch's actual state, whether setTorch succeeded or not.
		return controller.isTorchOn();
	}

	@Override
	protected void onPostExecute(Boolean torchOn) {
		if (torchOn) {
			service.startForeground(1, service.createNotification());
		} else {
			service.stopForeground(true);
			service.stopSelf();
		}

		// Runs after the service has entered or left the foreground.
		FloatingApp.notifyTorchReady();
	}
}
