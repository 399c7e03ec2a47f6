/*
 * Switches a camera's flash between torch and off. It reads the camera's parameters, changes the
 * flash mode and writes them back. applyTorch reports success whenever setParameters returns; an
 * exception it raises reaches the caller.
 */
package com.sysatix.floating.touch;

import android.hardware.Camera;

import com.sysatix.floating.touch.CameraFlashController.LedToggler;

public class TorchController implements LedToggler {
    
    private static final String TAG = TorchController.class.getSimpleName();
    
    private void setFlashMode(Camera camera, String flashMode) {
        AppLog.error(TAG, "Setting flash mode: " + flashMode);
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(flashMode);
        camera.setParameters(parameters);
    }

    @Override
    public boolean applyTorch(Camera camera, boolean on) {
        setFlashMode(camera, on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        return true;
    }

}
