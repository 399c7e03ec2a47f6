// Stands in for the StandOut floating-window library (wei.mark.standout), which no Maven
// repository serves: a Service that shows, hides, closes and updates the floating windows of its
// subclass through the WindowManager. Only what PointService and its callers use.
package wei.mark.standout;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;

public abstract class StandOutWindow extends Service {

	public static final String ACTION_SHOW = "SHOW";
	public static final String ACTION_CLOSE = "CLOSE";
	public static final String ACTION_CLOSE_ALL = "CLOSE_ALL";

	/**
	 * Layout params of one floating window. Windows are placed by x and y from the top-left
	 * corner of the screen.
	 */
	public static class StandOutLayoutParams extends WindowManager.LayoutParams {

		public StandOutLayoutParams(int width, int height, int flags) {
			super(width, height, TYPE_PHONE, flags, PixelFormat.TRANSLUCENT);
			gravity = Gravity.TOP | Gravity.LEFT;
		}
	}

	/**
	 * The frame a window's content is attached to; this frame is the view the WindowManager holds.
	 */
	public class Window extends FrameLayout {

		public final int id;

		private boolean shown;

		Window(int id) {
			super(StandOutWindow.this);
			this.id = id;
		}

		/**
		 * The WindowManager keeps the params it was given as the frame's layout params.
		 */
		@Override
		public StandOutLayoutParams getLayoutParams() {
			return (StandOutLayoutParams) super.getLayoutParams();
		}

		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {
			return onKeyEvent(id, this, event) || super.dispatchKeyEvent(event);
		}
	}

	private WindowManager windowManager;

	private final SparseArray<Window> windows = new SparseArray<Window>();

	public static void show(Context context, Class<? extends StandOutWindow> cls, int id) {
		context.startService(new Intent(context, cls).setAction(ACTION_SHOW).putExtra("id", id));
	}

	public static void close(Context context, Class<? extends StandOutWindow> cls, int id) {
		context.startService(new Intent(context, cls).setAction(ACTION_CLOSE).putExtra("id", id));
	}

	public static void closeAll(Context context, Class<? extends StandOutWindow> cls) {
		context.startService(new Intent(context, cls).setAction(ACTION_CLOSE_ALL));
	}

	/**
	 * Builds the content of window id into frame; called once, when the window is first shown.
	 */
	public abstract void createAndAttachView(int id, FrameLayout frame);

	/**
	 * The layout params window id starts with, taken when it is first shown.
	 */
	public abstract StandOutLayoutParams getParams(int id, Window window);

	/**
	 * Receives the intents whose action is not one of show, close and close all.
	 */
	protected void onAction(String action, Intent intent) {
	}

	/**
	 * Key events reaching window id; returning true consumes them.
	 */
	protected boolean onKeyEvent(int id, Window window, KeyEvent event) {
		return false;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			int id = intent.getIntExtra("id", 0);
			if (ACTION_SHOW.equals(action)) {
				show(id);
			} else if (ACTION_CLOSE.equals(action)) {
				close(id);
			} else if (ACTION_CLOSE_ALL.equals(action)) {
				closeAll();
			} else {
				onAction(action, intent);
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		while (windows.size() > 0) {
			close(windows.keyAt(0));
		}
		super.onDestroy();
	}

	/**
	 * Adds window id to the screen, building it first when it does not exist yet.
	 */
	public Window show(int id) {
		Window window = windows.get(id);
		if (window == null) {
			window = new Window(id);
			createAndAttachView(id, window);
			window.setLayoutParams(getParams(id, window));
			windows.put(id, window);
		}
		if (!window.shown) {
			windowManager.addView(window, window.getLayoutParams());
			window.shown = true;
		}
		return window;
	}

	/**
	 * Takes window id off the screen but keeps it, with its views and params, for the next show.
	 */
	public void hide(int id) {
		Window window = windows.get(id);
		if (window != null && window.shown) {
			windowManager.removeView(window);
			window.shown = false;
		}
	}

	public void close(int id) {
		hide(id);
		windows.remove(id);
	}

	/**
	 * Closes every window and stops the service.
	 */
	public void closeAll() {
		while (windows.size() > 0) {
			close(windows.keyAt(0));
		}
		stopSelf();
	}

	public Window getWindow(int id) {
		return windows.get(id);
	}

	public boolean isShowing(int id) {
		Window window = windows.get(id);
		return window != null && window.shown;
	}

	/**
	 * Moves or resizes window id; a hidden window takes the params when it shows again.
	 */
	public void updateViewLayout(int id, StandOutLayoutParams params) {
		Window window = windows.get(id);
		if (window == null) {
			return;
		}
		if (window.shown) {
			windowManager.updateViewLayout(window, params);
		} else {
			window.setLayoutParams(params);
		}
	}
}
