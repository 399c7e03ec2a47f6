package com.sysatix.floating.touch;

import android.view.SurfaceHolder;

/**
 * Hands the overlay's surface to the service once it exists and wakes the task waiting for it.
 */
public class SurfaceCallback implements SurfaceHolder.Callback {
	private GalaxyTorchService service;

	public SurfaceCallback(GalaxyTorchService service) {
		this.service = service;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Setting the holder and signalling under the same lock means ToggleTorchTask cannot miss
		// the wake-up between its null check and its await.
		service.lock.lock();
		try {
			service.surfaceHolder = holder;
			service.lockCondition.signalAll();
		} finally {
			service.lock.unlock();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
