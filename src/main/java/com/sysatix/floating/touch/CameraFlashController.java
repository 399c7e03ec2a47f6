/*
 * Drives the camera LED as a torch through the legacy Camera API. Callers open the camera with
 * openCamera and attach a surface and start the preview with restartPreview. They switch the light
 * with setTorch and finish with releaseCamera, which turns the light off, stops the preview and
 * frees the camera. torchOn and previewing record the last successful changes, so repeated start,
 * stop and release calls act only once.
 */
package com.sysatix.floating.touch;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.view.SurfaceHolder;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;

public class CameraFlashController {
	public interface LedToggler {
		public boolean applyTorch(Camera cam, boolean turnOn);
	}

	private static final String logTag = CameraFlashController.class.getSimpleName();
	private Context context;
	private Camera camera;
	private boolean torchOn;
	/**
	 * Replaced on every setTorch call that passes the support check, so it is non-null whenever
	 * torchOn is true, which releaseCamera relies on.
	 */
	private LedToggler toggler;
	private boolean previewing;

	public CameraFlashController(Context context) {
		this.context = context;
	}

	private void setTorchOn(boolean value) {
		torchOn = value;
	}

	/**
	 * The torch counts as supported only when the camera lists FLASH_MODE_TORCH; a null list or
	 * any error from getParameters gives false.
	 */
	private boolean supportsTorch() {
		if (camera == null)
			return false;

		try {
			Parameters params = camera.getParameters();
			List<String> flashModes = params.getSupportedFlashModes();
			return ((flashModes != null) && (flashModes.contains(Parameters.FLASH_MODE_TORCH)));
		} catch (Exception e) {
			return false;
		}
	}

	public boolean isTorchOn() {
		return torchOn;
	}

	public void setPreviewHolder(SurfaceHolder holder) {
		assert (camera != null);
		if (camera == null) {
			AppLog.verbose(logTag, "surfaceCreated called with NULL camera!");
			return;
		}

		AppLog.error(logTag, "Setting preview display with a surface holder...");
		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			AppLog.debug(logTag, "Error setting camera preview: " + e.getLocalizedMessage());
		}
	}

	public boolean setTorch(boolean value) {
		assert (camera != null);
		if (camera == null) {
			AppLog.verbose(logTag, "toggling with NULL camera!");
			return false;
		}

		if (!supportsTorch()) {
			AppLog.warn(logTag, "This device does not support 'torch' mode");
			return false;
		}

		// The toggler is kept so that releaseCamera can turn the light off with it.
		toggler = new TorchController();
		AppLog.error(logTag, "Turning " + (value ? "on" : "off") + " camera LED...");

		boolean done = toggler.applyTorch(camera, value);
		// torchOn changes only on success, so a failed attempt keeps the old state.
		if (done)
			setTorchOn(value);

		return done;
	}

	public void restartPreview(SurfaceHolder holder) {
		setPreviewHolder(holder);
		startPreview();
	}

	public boolean openCamera() {
		AppLog.error(logTag, "Acquiring camera...");
		// Call only while no camera is held.
		assert (camera == null);
		try {
			// Camera.open() throws RuntimeException when the camera is busy or unavailable, and
			// returns null without a back-facing camera; both cases return false.
			camera = Camera.open();
		} catch (RuntimeException e) {
			AppLog.debug(logTag, "Failed to open camera: " + e.getLocalizedMessage());
		}
		return (camera != null);
	}

	public void releaseCamera() {
		if (camera == null)
			return;

		AppLog.error(logTag, "Releasing camera...");
		// The light goes off before stopPreview and release, while the camera handle is still
		// valid.
		if (torchOn) {
			toggler.applyTorch(camera, false);
			setTorchOn(false);
		}

		stopPreview();
		camera.release();
		// Clearing the field lets openCamera acquire a camera again.
		camera = null;
	}

	public void stopPreview() {
		if (!previewing || camera == null)
			return;
		AppLog.error(logTag, "Stopping preview...");
		camera.stopPreview();
		previewing = false;
	}

	public void startPreview() {
		if (previewing || camera == null)
			return;
		AppLog.error(logTag, "Starting preview...");
		try {
			camera.startPreview();
			previewing = true;
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(context, R.string.err_cannot_toggle, Toast.LENGTH_LONG).show();
		}
	}
}
