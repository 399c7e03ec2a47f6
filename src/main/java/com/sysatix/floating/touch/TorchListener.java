package com.sysatix.floating.touch;

/**
 * Told when the torch has been switched.
 */
public interface TorchListener {
	/**
	 * Reached through FloatingApp.notifyTorchReady, which ToggleTorchTask calls once the
	 * foreground state is set.
	 */
	public void onTorchReady();
}
