package com.sysatix.floating.touch;

import android.app.Instrumentation;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

public class KeyInput {
    /**
     * Expects a key code as the first argument; a missing or non-numeric argument throws before
     * anything is sent.
     */
    public static void main(String[] args) {
        int key = Integer.parseInt(args[0]);
        AppLog.fine("fs", "send key = " + key);
        // Jelly Bean and later inject a down then up event, each waiting until it is handled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            InputManager inputManager = InputManager.getInstance();

            long now = SystemClock.uptimeMillis();
            KeyEvent down = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, key, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0,
                    0, InputDevice.SOURCE_KEYBOARD);
            inputManager.injectInputEvent(down, InputManager.INJECT_INPUT_EVENT_MODE_WAIT_FOR_FINISH);
            KeyEvent up = new KeyEvent(now, now, KeyEvent.ACTION_UP, key, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0,
                    0, InputDevice.SOURCE_KEYBOARD);
            inputManager.injectInputEvent(up, InputManager.INJECT_INPUT_EVENT_MODE_WAIT_FOR_FINISH);
        } else {
            Instrumentation instrumentation = new Instrumentation();
            instrumentation.sendKeyDownUpSync(key);
        }
    }
}
