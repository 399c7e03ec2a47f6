package com.sysatix.floating.touch;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import wei.mark.standout.StandOutWindow;

/**
 * The floating point (window 0) and the pie-menu panel it opens (window 1). The point sits over
 * every app; a tap swaps it for the panel, and closing the panel brings it back.
 */
public class PointService extends StandOutWindow implements FloatingApp.IntentListener,
		PieMenu.ItemListener {

	// The built-in looks in the numbering FloatingCusPage.onClick stores: 0 is point_def.
	private static final int[] pointLooks = new int[] {
		R.drawable.point_look_0,
		R.drawable.point_look_1,
		R.drawable.point_look_2,
		R.drawable.point_look_3,
		R.drawable.point_look_4,
		R.drawable.point_look_5,
		R.drawable.point_look_6,
		R.drawable.point_look_7
	};

	/**
	 * Same order and length as pointLooks: one look index picks the matching pair from both
	 * arrays.
	 */
	private static final int[] pointLooksHl = new int[] {
		R.drawable.point_look_0_hl,
		R.drawable.point_look_1_hl,
		R.drawable.point_look_2_hl,
		R.drawable.point_look_3_hl,
		R.drawable.point_look_4_hl,
		R.drawable.point_look_5_hl,
		R.drawable.point_look_6_hl,
		R.drawable.point_look_7_hl
	};

	// Panel index to folder: 0 the left panel, 1 the centre one, 2 the right one.
	private static final long[] panelFolders = new long[] { -2L, -1L, -3L };

	/**
	 * Used only when the notification setting is on at service creation.
	 */
	private static final int NOTIFICATION_ID = 1;

	// How often the auto-hide looks at the foreground app; it only asks while the blacklist has
	// apps.
	private static final long AUTO_HIDE_INTERVAL = 1000L;

	private Handler handler = new Handler();

	private ImageView pointView;

	private GestureDetector pointDetector;

	private PieMenu pieMenu;

	private ImageView panelBg;

	private FloatingItemView goBackItem;

	private int qcItemSize;

	private int touchSlop;

	private int minFlingVelocity;

	/**
	 * Indexes panelFolders, so it must stay within 0 to 2. It starts on the centre panel.
	 */
	private int panelIndex = 1;

	// Set by the point's own hide action; the next show request clears it.
	private boolean pointHidden;

	/**
	 * Changed only by autoHideCheck; true while the foreground app is blacklisted.
	 */
	private boolean autoHidden;

	/**
	 * True from the first opening that shows the slide guide until a tap or the panel closing ends
	 * it.
	 */
	private boolean guideShowing;

	private boolean dragging;

	private boolean panelDragging;

	/**
	 * The point and panel listeners share these four fields; each listener's down overwrites them.
	 */
	private float downX;

	private float downY;

	private int startX;

	private int startY;

	private VelocityTracker velocityTracker;

	private final Runnable autoHideCheck = new Runnable() {

		@Override
		public void run() {
			// With an empty blacklist the foreground app is never queried.
			boolean hide = !FloatingApp.isBlacklistEmpty() && FloatingApp.isBlacklisted(
					FloatingActions.getForegroundPackage(PointService.this));
			// Visibility is touched only when the state flips, not every second.
			if (hide != autoHidden) {
				autoHidden = hide;
				refreshPointVisibility();
			}
			// Reschedules itself for as long as the service lives; onDestroy removes it.
			handler.postDelayed(this, AUTO_HIDE_INTERVAL);
		}
	};

	private final GestureDetector.SimpleOnGestureListener pointGestures =
			new GestureDetector.SimpleOnGestureListener() {

		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// Fires only once the tap cannot become a double tap. It then opens the panel, which
			// replaces the point.
			show(1);
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			runPointAction(AppPreferences.getInstance().getDoubleClickAction());
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			runPointAction(AppPreferences.getInstance().getLongPressAction());
		}
	};

	/**
	 * Drags the point. The window follows the finger, so the drag is measured in raw screen
	 * coordinates; once it starts, the gesture detector is told the gesture was cancelled so the
	 * drag is never taken as a tap or a long press.
	 */
	private final View.OnTouchListener pointTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// This listener is set only on the point's view, so window 0 exists whenever it runs.
			StandOutLayoutParams params = getPointWindow(0).getLayoutParams();
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getRawX();
				downY = event.getRawY();
				startX = params.x;
				startY = params.y;
				dragging = false;
				pointView.setImageDrawable(getPointDrawable(PointService.this, true));
				break;
			case MotionEvent.ACTION_MOVE:
				int dx = (int) (event.getRawX() - downX);
				int dy = (int) (event.getRawY() - downY);
				// Squared distances avoid a square root. For example, with slop 8 the limit is 64,
				// so dx 6 and dy 6 give 72 and start the drag.
				if (!dragging && dx * dx + dy * dy > touchSlop * touchSlop) {
					dragging = true;
					// A cancelling copy makes the detector drop any pending tap or long press. The
					// copy is obtained, so it is recycled here.
					MotionEvent cancel = MotionEvent.obtain(event);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					pointDetector.onTouchEvent(cancel);
					cancel.recycle();
				}
				if (dragging) {
					// The offset is measured from the down position each time and never
					// accumulated, so the int casts cannot drift over many moves.
					params.x = startX + dx;
					params.y = startY + dy;
					updatePointWindow(0, params);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				pointView.setImageDrawable(getPointDrawable(PointService.this, false));
				// A plain tap neither docks the point nor saves its position.
				if (dragging) {
					if (AppPreferences.getInstance().isPointDock()) {
						dockPoint();
					} else {
						savePointPosition();
					}
				}
				break;
			}
			// Once dragging, events stop reaching the detector, including the up that ends the
			// drag.
			if (!dragging) {
				pointDetector.onTouchEvent(event);
			}
			return true;
		}
	};

	/**
	 * PieMenu asks this first on every down and move, and again on release; it returns true only
	 * once the finger has moved past the touch slop, which takes the gesture from the items. It
	 * may be called twice with the same event, so positions are worked out from the down point.
	 */
	private final View.OnTouchListener panelMoveListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			StandOutLayoutParams params = getPointWindow(1).getLayoutParams();
			// On down these use the previous gesture's values; the down case does not read them.
			float dx = event.getRawX() - downX;
			float dy = event.getRawY() - downY;
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// A tracker left by a gesture that never got its up or cancel is recycled before a
				// new one is obtained.
				if (velocityTracker != null) {
					velocityTracker.recycle();
				}
				velocityTracker = VelocityTracker.obtain();
				velocityTracker.addMovement(event);
				downX = event.getRawX();
				downY = event.getRawY();
				startX = params.x;
				startY = params.y;
				panelDragging = false;
				// Returning false on down leaves the press to the items.
				return false;
			case MotionEvent.ACTION_MOVE:
				if (velocityTracker != null) {
					velocityTracker.addMovement(event);
				}
				if (!panelDragging && dx * dx + dy * dy > touchSlop * touchSlop) {
					panelDragging = true;
				}
				if (panelDragging && AppPreferences.getInstance().isPanelMovable()) {
					params.x = startX + (int) dx;
					params.y = startY + (int) dy;
					updatePointWindow(1, params);
				}
				return panelDragging;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (!panelDragging) {
					return false;
				}
				panelDragging = false;
				float velocityX = 0f;
				if (velocityTracker != null) {
					velocityTracker.addMovement(event);
					// A units value of 1000 gives pixels per second, the same unit as
					// minFlingVelocity.
					velocityTracker.computeCurrentVelocity(1000);
					velocityX = velocityTracker.getXVelocity();
					velocityTracker.recycle();
					velocityTracker = null;
				}
				// Only a real release can switch panels; a cancel just ends the drag where it
				// stopped.
				if (event.getActionMasked() == MotionEvent.ACTION_UP
						&& isPanelSwipe(dx, dy, velocityX)) {
					// A swipe that dragged a movable panel along puts it back first.
					if (params.x != startX || params.y != startY) {
						params.x = startX;
						params.y = startY;
						updatePointWindow(1, params);
					}
					if (FloatingApp.hasPurchased(PointService.this, "floating_multiple_panel")) {
						// A leftward swipe (dx below 0) steps to the right-hand panel.
						switchPanel(dx < 0 ? 1 : -1);
					} else {
						// The side panels are sold in the shop, which the customize page opens.
						closePanel();
						startActivity(new Intent(PointService.this, FloatingCusPage.class).setAction("to_pro_page")
								.putExtra("sku_key", 100003).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
					}
				}
				return true;
			}
			return false;
		}
	};

	/**
	 * Touches PieMenu leaves to its window: a tap outside the ring, in or out of the window, closes
	 * the panel. While the guide shows, a tap on it only ends the guide.
	 */
	private final View.OnTouchListener panelOutsideListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// While the guide shows, the panel stays open.
				if (guideShowing) {
					guideShowing = false;
					pieMenu.setGuideMode(false);
					pieMenu.invalidate();
				} else {
					closePanel();
				}
				return true;
			// Delivered because the panel window sets FLAG_WATCH_OUTSIDE_TOUCH.
			case MotionEvent.ACTION_OUTSIDE:
				closePanel();
				return true;
			}
			return false;
		}
	};

	/**
	 * Stops the service, so it comes back reading the settings afresh (the notification one is
	 * only read when it is created), and shows the point again when it is enabled.
	 */
	public static void launchService(Context context) {
		// The stop always happens, so a disabled point goes away too.
		context.stopService(new Intent(context, PointService.class));
		if (AppPreferences.getInstance().isEnabled()) {
			show(context, PointService.class, 0);
		}
	}

	/**
	 * Type 0 is one of the built-in looks; type 1 is a custom icon pair from the database, whose
	 * highlight is the pressed look. A custom icon whose row is gone falls back to the first look.
	 */
	public static Drawable getPointDrawable(Context context, boolean highlight) {
		AppPreferences prefs = AppPreferences.getInstance();
		if (prefs.getPointIdType() == 1) {
			BitmapHolder holder = FloatingApp.dbHelper.queryIcon(prefs.getPointId());
			if (holder != null) {
				Bitmap bitmap = highlight ? holder.highlight : holder.normal;
				return new BitmapDrawable(context.getResources(), bitmap);
			}
			return context.getResources().getDrawable(highlight ? pointLooksHl[0] : pointLooks[0]);
		}
		// For type 0 the stored id is a look index into pointLooks and pointLooksHl.
		int look = (int) prefs.getPointId();
		return context.getResources().getDrawable(highlight ? pointLooksHl[look] : pointLooks[look]);
	}

	/**
	 * The size setting runs from half the icon's own size at 0 % to one and a half times it at
	 * 100 %; the default 50 % shows the icon as it is. For example, a 56 px icon at 25 % gives 42.
	 */
	public static int getPointSize(Drawable drawable) {
		int size = drawable.getIntrinsicWidth();
		return (int) (size * (0.5f + AppPreferences.getInstance().getSize() / 100f));
	}

	/**
	 * Turns a 0–100 % opacity into the 0–255 that ImageView.setAlpha takes. Example: 50 gives 127.
	 */
	public static int toAlpha(int percent) {
		return (int) (percent * 255f / 100f);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The package and battery receivers must run before any panel item is built.
		FloatingApp.onServiceCreated(this);
		FloatingApp.addIntentListener(this);
		qcItemSize = getResources().getDimensionPixelSize(R.dimen.qc_item_size);
		ViewConfiguration config = ViewConfiguration.get(this);
		touchSlop = config.getScaledTouchSlop();
		minFlingVelocity = config.getScaledMinimumFlingVelocity();
		pointDetector = new GestureDetector(this, pointGestures);
		// The notification setting is read only here, which is why launchService restarts the
		// service.
		if (AppPreferences.getInstance().isNotificationEnabled()) {
			startForeground(NOTIFICATION_ID, createNotification());
		}
		handler.post(autoHideCheck);
	}

	@Override
	public void onDestroy() {
		// Teardown runs in reverse of onCreate. The check and the listener go before the windows
		// close, and FloatingApp is told last.
		handler.removeCallbacks(autoHideCheck);
		FloatingApp.removeIntentListener(this);
		super.onDestroy();
		FloatingApp.onServiceDestroyed(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Each orientation keeps its own point position, and the panel is centred on the new
		// screen.
		Window point = getPointWindow(0);
		if (point != null) {
			StandOutLayoutParams params = point.getLayoutParams();
			// The current window width serves as the size for the default position.
			Point pos = getLastPointPosition(params.width);
			params.x = pos.x;
			params.y = pos.y;
			updatePointWindow(0, params);
		}
		Window panel = getPointWindow(1);
		if (panel != null) {
			updatePointWindow(1, centerPanel(panel.getLayoutParams()));
		}
	}

	@Override
	public void createAndAttachView(int id, FrameLayout frame) {
		// Id 0 is the point; any other id builds the panel.
		if (id == 0) {
			pointView = new ImageView(this);
			pointView.setImageDrawable(getPointDrawable(this, false));
			pointView.setAlpha(toAlpha(AppPreferences.getInstance().getAlpha()));
			pointView.setOnTouchListener(pointTouchListener);
			frame.addView(pointView, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		} else {
			// The bitmap layer is a disc as wide as the ring, under the pie's sectors.
			panelBg = new ImageView(this);
			// The layer is sized to the ring's diameter, so the bitmap lines up with the sectors.
			frame.addView(panelBg, new FrameLayout.LayoutParams(getPanelSize(), getPanelSize(),
					Gravity.CENTER));
			pieMenu = new PieMenu(this);
			pieMenu.setEditMode(false);
			pieMenu.setOnItemClickListener(this);
			pieMenu.setOnTouchMoveListenter(panelMoveListener);
			frame.addView(pieMenu, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			// The frame receives only the touches that PieMenu does not consume.
			frame.setOnTouchListener(panelOutsideListener);
			// Built once with action id 16, the id onItemClick treats as "back to root". It is
			// placed in the centre of every opened folder.
			goBackItem = FloatingActions.createView(this, qcItemSize,
					new FloatingItem(-1L, 0, 16, 0, -1L, null, 0, null, null, null));
			// pieMenu and panelBg must exist before this runs, because it uses both.
			applyPanelBg();
			loadPanelItems();
		}
	}

	@Override
	public StandOutLayoutParams getParams(int id, Window window) {
		if (id == 0) {
			// Sized by the same rule refreshPoint applies, so a restart matches a live resize.
			int size = getPointSize(getPointDrawable(this, false));
			StandOutLayoutParams params = new StandOutLayoutParams(size, size,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			Point pos = getLastPointPosition(size);
			params.x = pos.x;
			params.y = pos.y;
			return params;
		}
		// The panel takes keys, for back, but lets touches outside it through to the app below,
		// only watching them to close.
		StandOutLayoutParams params = new StandOutLayoutParams(getPanelSize(), getPanelSize(),
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
		return centerPanel(params);
	}

	/**
	 * Window 1 replaces the point while it shows. A request for window 0 brings back a point that
	 * its own hide action took away, unless the panel or the auto-hide keeps it off the screen.
	 */
	@Override
	public Window show(int id) {
		if (id == 1) {
			// The panel is built and shown before the point is hidden. openPanel needs the pieMenu
			// that building creates.
			Window panel = super.show(1);
			hide(0);
			openPanel();
			return panel;
		}
		pointHidden = false;
		// The point is built even when it must stay hidden, because refreshPointVisibility needs a
		// window to bring back later.
		Window point = super.show(0);
		if (autoHidden || isShowing(1)) {
			hide(0);
		}
		return point;
	}

	@Override
	protected boolean onKeyEvent(int id, Window window, KeyEvent event) {
		if (id == 1 && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// Back is consumed on both down and up, but the panel closes only on up, once per
			// press.
			if (event.getAction() == KeyEvent.ACTION_UP) {
				closePanel();
			}
			return true;
		}
		return false;
	}

	@Override
	protected void onAction(String action, Intent intent) {
		if ("REFRESH".equals(action)) {
			// Panel items reload only once the panel has been built; any other id redraws the
			// point.
			if (intent.getIntExtra("id", 0) == 1) {
				if (pieMenu != null) {
					loadPanelItems();
				}
			} else {
				refreshPoint();
			}
		} else if ("PIEBG".equals(action)) {
			if (pieMenu != null) {
				applyPanelBg();
			}
		} else if ("RESIZE".equals(action) || "ALPHA".equals(action)
				|| "POINT_ICON".equals(action) || "SET_THEME".equals(action)) {
			refreshPoint();
		} else if ("DOCKTO".equals(action)) {
			dockPoint();
		}
	}

	public Window getPointWindow(int id) {
		return getWindow(id);
	}

	public void updatePointWindow(int id, StandOutLayoutParams params) {
		updateViewLayout(id, params);
	}

	private Notification createNotification() {
		// SettingsActivity answers this extra by offering to turn the notification off.
		Intent intent = new Intent(this, SettingsActivity.class);
		intent.putExtra("set_notification", true);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// FLAG_UPDATE_CURRENT keeps the extra on a PendingIntent that already exists.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		return new Notification.Builder(this)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(getString(R.string.point_notification_text))
				.setContentIntent(contentIntent)
				.setOngoing(true)
				.build();
	}

	private boolean isLandscape() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * The saved position for the current orientation; the first time it is the right edge, a
	 * third of the way down.
	 */
	private Point getLastPointPosition(int size) {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// For example, on a 1080 × 1920 screen a 56 px point starts at (1024, 640).
		Point def = new Point(dm.widthPixels - size, dm.heightPixels / 3);
		AppPreferences prefs = AppPreferences.getInstance();
		return isLandscape() ? prefs.getLastPointPositionLand(def)
				: prefs.getLastPointPositionPort(def);
	}

	/**
	 * Saves the point's place for the current orientation, keeping the other one's.
	 */
	private void savePointPosition() {
		StandOutLayoutParams params = getPointWindow(0).getLayoutParams();
		Point pos = new Point(params.x, params.y);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		Point def = new Point(dm.widthPixels - params.width, dm.heightPixels / 3);
		AppPreferences prefs = AppPreferences.getInstance();
		if (isLandscape()) {
			// The arguments run portrait first, then landscape. The other orientation's saved
			// value is read back with the same default.
			prefs.setLastPointPosition(prefs.getLastPointPositionPort(def), pos);
		} else {
			prefs.setLastPointPosition(pos, prefs.getLastPointPositionLand(def));
		}
	}

	/**
	 * Moves the point to the side edge nearer its centre, kept within the screen's height. For
	 * example, on a 320 px wide screen a 56 px point at x 120 docks at 0, and at x 150 at 264.
	 */
	private void dockPoint() {
		Window point = getPointWindow(0);
		if (point == null) {
			return;
		}
		StandOutLayoutParams params = point.getLayoutParams();
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// The point's centre is compared with the screen's centre. The halves use integer
		// division.
		params.x = (params.x + params.width / 2 < dm.widthPixels / 2) ? 0
				: dm.widthPixels - params.width;
		// Clamped into the screen: for example, with a height of 480, a 56 px point at y 470 moves
		// to 424.
		params.y = Math.max(0, Math.min(params.y, dm.heightPixels - params.height));
		updatePointWindow(0, params);
		// Docking saves the position itself, so a drag that ends in a dock saves once.
		savePointPosition();
	}

	/**
	 * Redraws the point with the current look, opacity and size. A docked point is docked again
	 * so a new size keeps it on its edge.
	 */
	private void refreshPoint() {
		Window point = getPointWindow(0);
		if (point == null) {
			return;
		}
		Drawable drawable = getPointDrawable(this, false);
		pointView.setImageDrawable(drawable);
		pointView.setAlpha(toAlpha(AppPreferences.getInstance().getAlpha()));
		StandOutLayoutParams params = point.getLayoutParams();
		// The point stays square, sized from the new drawable.
		params.width = params.height = getPointSize(drawable);
		updatePointWindow(0, params);
		if (AppPreferences.getInstance().isPointDock()) {
			dockPoint();
		}
	}

	/**
	 * Shows the point unless its hide action, the auto-hide or the open panel keeps it away.
	 * A point never asked for stays unbuilt.
	 */
	private void refreshPointVisibility() {
		// Before the first show there is no window to hide or show.
		if (getPointWindow(0) == null) {
			return;
		}
		if (pointHidden || autoHidden || isShowing(1)) {
			hide(0);
		} else {
			// super.show rather than show, so the pointHidden check above is not bypassed by show
			// clearing it.
			super.show(0);
		}
	}

	/**
	 * Double click and long press codes are those of FloatingActions.pointTypes: -1 does nothing,
	 * -3 hides the point until the app is opened again, and any other runs the panel item with
	 * that action id.
	 */
	private void runPointAction(int action) {
		if (action == -1) {
			return;
		}
		if (action == -3) {
			pointHidden = true;
			refreshPointVisibility();
			return;
		}
		// A throwaway item carries the action id, so the panel's own action code runs it.
		FloatingItem item = new FloatingItem(-1L, -1, action, 0, -1L, null, -1, null, null, null);
		FloatingActions.performItemAction(this, new FloatingItemView(null, item));
	}

	private int getPanelSize() {
		Resources res = getResources();
		// The diameter of the outer ring: for example, a start radius of 60 and an increment of 40
		// give 200 px.
		return 2 * (res.getDimensionPixelSize(R.dimen.qc_radius_start)
				+ res.getDimensionPixelSize(R.dimen.qc_radius_increment));
	}

	private StandOutLayoutParams centerPanel(StandOutLayoutParams params) {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// For example, a 1080 px screen and a 200 px panel give x 440.
		params.x = (dm.widthPixels - params.width) / 2;
		params.y = (dm.heightPixels - params.height) / 2;
		return params;
	}

	/**
	 * The panel style chosen in the customize page, drawn as FloatingCusPage.applyPanelBg draws
	 * it: the pie's colours, over the style's bitmap at the panel alpha when it has one.
	 */
	private void applyPanelBg() {
		AppPreferences.PanelStyle style = FloatingApp.dbHelper.queryPanelStyle(
				AppPreferences.getInstance().getPanelBgId());
		// A style whose row is gone falls back to the default style.
		if (style == null) {
			style = AppPreferences.getInstance().createDefaultPanelStyle();
		}
		pieMenu.setPanelBg(style);
		Bitmap bitmap = style.getBitmap(this);
		if (bitmap == null) {
			panelBg.setVisibility(View.GONE);
		} else {
			panelBg.setVisibility(View.VISIBLE);
			panelBg.setImageBitmap(bitmap);
			panelBg.setAlpha(AppPreferences.getInstance().getPanelAlphaByte());
		}
	}

	/**
	 * Fills the pie with the items of the current panel, folder children attached to their
	 * folder. An open panel shows the new items at once.
	 */
	private void loadPanelItems() {
		// Cleared first, so a reload replaces the items instead of adding to them.
		pieMenu.clearItems();
		ArrayList<FloatingItem> items = FloatingDbHelper.loadFolderItems(this,
				panelFolders[panelIndex]);
		for (int i = 0; i < items.size(); i++) {
			FloatingItem fi = items.get(i);
			FloatingItemView pi = FloatingActions.createView(this, qcItemSize, fi);
			pieMenu.addItem(pi);
			// Only folders with children get child views; an empty folder still shows as an item.
			if (fi.isFolder() && fi.hasChildren()) {
				for (int j = 0; j < fi.getChildren().size(); j++) {
					pi.addChild(FloatingActions.createView(this, qcItemSize,
							fi.getChildren().get(j)));
				}
			}
		}
		// A closed pie or a hidden panel picks the new items up at the next openPanel.
		if (isShowing(1) && pieMenu.isOpen()) {
			pieMenu.showRoot(false);
		}
	}

	/**
	 * Opens the panel on the remembered side panel when multiple panels are bought, else on the
	 * centre one, with the toggles showing the current system state. The slide guide shows on
	 * the first opening only.
	 */
	private void openPanel() {
		AppPreferences prefs = AppPreferences.getInstance();
		// Without the purchase or the remember setting, the panel always opens on the centre
		// panel.
		int index = 1;
		if (FloatingApp.hasPurchased(this, "floating_multiple_panel") && prefs.isPanelRemember()) {
			index = prefs.getPanelIndex();
		}
		// Items are reloaded only when the panel changes; otherwise those from the last load or
		// REFRESH stay.
		if (index != panelIndex) {
			panelIndex = index;
			loadPanelItems();
		}
		// Toggle states, folder children included, are refreshed on every opening, since the
		// system state may have changed while the panel was closed.
		refreshStates(pieMenu.getItems());
		if (prefs.isSlidePanelGuide()) {
			// Cleared before the guide shows, so it appears only once even if the panel closes at
			// once.
			prefs.setSlidePanelGuide(false);
			pieMenu.setGuideMode(true);
			guideShowing = true;
		}
		final boolean animated = prefs.isPanelAnimation();
		// The pie centres itself on its size, which it only has once the window is laid out.
		pieMenu.post(new Runnable() {

			@Override
			public void run() {
				pieMenu.showRoot(animated);
			}
		});
	}

	/**
	 * Recurses into children, so nested folders' toggles are refreshed too.
	 */
	private void refreshStates(List<FloatingItemView> items) {
		for (int i = 0; i < items.size(); i++) {
			FloatingItemView item = items.get(i);
			FloatingActions.refreshState(this, item);
			if (item.hasChildren()) {
				refreshStates(item.getChildren());
			}
		}
	}

	/**
	 * Closes the pie, then takes the panel off the screen and brings the point back.
	 */
	private void closePanel() {
		// Back, outside taps and item actions can all land here; when the panel is unbuilt or
		// already hidden, this does nothing.
		if (pieMenu == null || !isShowing(1)) {
			return;
		}
		if (!pieMenu.isOpen()) {
			hidePanel();
			return;
		}
		// hidePanel runs only once the closing animation, if any, has finished.
		pieMenu.close(this, AppPreferences.getInstance().isPanelAnimation(), new Runnable() {

			@Override
			public void run() {
				hidePanel();
			}
		});
	}

	/**
	 * Ends any guide, then hides the panel and brings the point back unless its hide action or the
	 * auto-hide keeps it away.
	 */
	private void hidePanel() {
		if (guideShowing) {
			pieMenu.setGuideMode(false);
			guideShowing = false;
		}
		hide(1);
		// The guide closes the point before showing the panel, so the point may not exist yet.
		if (!pointHidden && !autoHidden) {
			super.show(0);
		}
	}

	/**
	 * A sideways swipe, longer than the ring is thick and more across than down, goes to the
	 * panel beside; a movable panel only takes it as a swipe when it is let go moving fast, as a
	 * slow drag moves the panel.
	 */
	private boolean isPanelSwipe(float dx, float dy, float velocityX) {
		int distance = getResources().getDimensionPixelSize(R.dimen.qc_radius_increment);
		// For example, with an increment of 40, dx -50 and dy 20 make a swipe, while dx 30 does
		// not.
		if (Math.abs(dx) < distance || Math.abs(dx) < Math.abs(dy)) {
			return false;
		}
		return !AppPreferences.getInstance().isPanelMovable()
				|| Math.abs(velocityX) > minFlingVelocity;
	}

	/**
	 * Steps to the panel on the right (1) or the left (-1), staying put at either end.
	 */
	private void switchPanel(int step) {
		// Clamped to the ends: for example, index 2 with step +1 stays 2 and returns without a
		// reload.
		int index = Math.max(0, Math.min(panelFolders.length - 1, panelIndex + step));
		if (index == panelIndex) {
			return;
		}
		panelIndex = index;
		// Saved so that openPanel can reopen this panel when the remember setting is on.
		AppPreferences.getInstance().setPanelIndex(index);
		loadPanelItems();
		pieMenu.showRoot(AppPreferences.getInstance().isPanelAnimation());
	}

	@Override
	public boolean onItemClick(FloatingItemView item) {
		boolean animated = AppPreferences.getInstance().isPanelAnimation();
		// Id 16 is the go-back item built in createAndAttachView.
		if (item.getId() == 16) {
			pieMenu.backToRoot(animated);
		} else if (item.getItem().isFolder()) {
			// A folder opens with the go-back item in its centre.
			if (item.hasChildren()) {
				pieMenu.open(item, animated);
				pieMenu.updateItem(goBackItem, 0);
			}
		} else if (FloatingActions.performItemAction(this, item) && item.isVisible()) {
			// The item opened an app or a screen; toggles stay with their new icon.
			closePanel();
		} else {
			// The panel stays open, redrawn to show the item's new state.
			pieMenu.invalidate();
		}
		return true;
	}

	@Override
	public boolean onItemLongPress(FloatingItemView item) {
		// The panel closes only when a settings screen was actually handled.
		boolean handled = FloatingActions.performItemSettings(this, item);
		if (handled) {
			closePanel();
		}
		return handled;
	}

	@Override
	public void onIntent(Context context, final Intent intent, boolean isUpdated) {
		// Package broadcasts carry the package name in their data; intents without it are skipped.
		if (intent == null || intent.getData() == null) {
			return;
		}
		final String action = intent.getAction();
		if (!Intent.ACTION_PACKAGE_REPLACED.equals(action)
				&& !Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
			return;
		}
		final String pkg = intent.getData().getSchemeSpecificPart();
		// The handler was created with the service, so the update runs on the main thread whatever
		// thread delivers the intent.
		handler.post(new Runnable() {

			@Override
			public void run() {
				// A removed app's slots are blanked in the database too, as the pie blanks them.
				if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
					FloatingApp.dbHelper.updateItemsForPackage(pkg);
				}
				if (pieMenu != null) {
					pieMenu.updatePackage(pkg);
				}
			}
		});
	}

	/**
	 * Every panel item with the given action id, folder children included.
	 */
	public ArrayList<FloatingItemView> collectItems(int actionId) {
		ArrayList<FloatingItemView> found = new ArrayList<FloatingItemView>();
		if (pieMenu != null) {
			collectItems(pieMenu.getItems(), actionId, found);
		}
		return found;
	}

	private void collectItems(List<FloatingItemView> items, int actionId,
			ArrayList<FloatingItemView> found) {
		for (int i = 0; i < items.size(); i++) {
			FloatingItemView item = items.get(i);
			if (item.getId() == actionId) {
				found.add(item);
			}
			// Children are searched even under a matching item.
			if (item.hasChildren()) {
				collectItems(item.getChildren(), actionId, found);
			}
		}
	}

	public void refreshWifiViews() {
		FloatingActions.refreshWifiIcons(this);
	}

	/**
	 * The access point calls are hidden from the SDK, so they are reached by reflection.
	 */
	public boolean isHotspotOn() {
		WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		try {
			Method method = manager.getClass().getMethod("isWifiApEnabled");
			return (Boolean) method.invoke(manager);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Wifi and the access point cannot both run, so wifi is turned off before the access point
	 * goes on. Returns false, leaving wifi as it is, where the platform lacks the call (API 26 on).
	 */
	public boolean toggleHotspot() {
		WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		boolean enabled = isHotspotOn();
		boolean found = false;
		try {
			Method method = manager.getClass().getMethod("setWifiApEnabled",
					WifiConfiguration.class, boolean.class);
			found = true;
			if (!enabled) {
				manager.setWifiEnabled(false);
			}
			method.invoke(manager, null, !enabled);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The wifi icons are refreshed whether or not the call succeeded.
		refreshWifiViews();
		return found;
	}

	public void showAllApps() {
		Intent intent = new Intent(this, AllAppsActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * The status bar's expand call is hidden and was renamed in API 17, so it is reached by
	 * reflection.
	 */
	public void expandStatusBar() {
		try {
			Object statusBar = getSystemService("statusbar");
			Method method = statusBar.getClass().getMethod(
					AppUtils.isApi17OrLater() ? "expandNotificationsPanel" : "expand");
			method.invoke(statusBar);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clearing sleeps while the freed memory settles, so it runs off the main thread; the toast
	 * then tells how much was freed.
	 */
	public void cleanMemory() {
		new Thread() {

			@Override
			public void run() {
				// Clamped, so the toast never reports a negative amount.
				final long freed = Math.max(0L, FloatingActions.clearMemory(PointService.this));
				// The toast is shown from the main thread's handler, not from this worker thread.
				handler.post(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), getString(R.string.memory_freed,
								Formatter.formatShortFileSize(PointService.this, freed)),
								Toast.LENGTH_SHORT).show();
					}
				});
			}
		}.start();
	}

	/**
	 * The recent apps screen belongs to the system UI; where it cannot be started, the status
	 * bar service is asked to toggle it.
	 */
	public void showRecentApps() {
		Intent intent = new Intent();
		intent.setClassName("com.android.systemui", "com.android.systemui.recent.RecentsActivity");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				Class<?> serviceManager = Class.forName("android.os.ServiceManager");
				Object binder = serviceManager.getMethod("getService", String.class)
						.invoke(null, "statusbar");
				Class<?> stub = Class.forName("com.android.internal.statusbar.IStatusBarService$Stub");
				Object statusBar = stub.getMethod("asInterface", android.os.IBinder.class)
						.invoke(null, binder);
				statusBar.getClass().getMethod("toggleRecentApps").invoke(statusBar);
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
	}

	public void toggleFlashlight() {
		Intent intent = new Intent(this, TorchActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	public void goBack() {
		FloatingActions.injectKeyEvent(this, KeyEvent.KEYCODE_BACK);
	}

	/**
	 * Moves the music volume by delta steps within its range, showing the system volume bar.
	 */
	public void adjustVolume(int delta) {
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int volume = am.getStreamVolume(AudioManager.STREAM_MUSIC) + delta;
		// Clamped to the stream's range: for example, with a maximum of 15, volume 14 plus 3 gives
		// 15.
		volume = Math.max(0, Math.min(max, volume));
		am.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_SHOW_UI);
	}

	/**
	 * The app grid of AllAppsActivity and of the settings' auto-hide page: each app's icon and
	 * label. After load() each app also shows whether it is blacklisted, and a tap toggles that.
	 */
	public static class AppListAdapter extends BaseAdapter {

		private Context context;

		private List<ResolveInfo> items = new ArrayList<ResolveInfo>();

		private boolean showMarks;

		public AppListAdapter(Context context) {
			this.context = context;
		}

		public void setItems(List<ResolveInfo> items) {
			// The given list is held as it is, not copied.
			this.items = items;
		}

		public ResolveInfo getResolveInfo(int position) {
			return items.get(position);
		}

		/**
		 * Turns on the auto-hide marks.
		 */
		public void load() {
			showMarks = true;
			notifyDataSetChanged();
		}

		/**
		 * Adds the app to the blacklist or takes it off, and updates its mark.
		 */
		public void onItemClicked(View view, int position) {
			String pkg = getResolveInfo(position).activityInfo.packageName;
			if (FloatingApp.isBlacklisted(pkg)) {
				FloatingApp.removeFromBlacklist(pkg);
			} else {
				FloatingApp.addToBlacklist(pkg);
			}
			// Only the tapped cell's mark is rebound; the grid is not notified.
			bindMark(view, pkg);
		}

		private void bindMark(View view, String pkg) {
			View mark = view.findViewById(R.id.app_hide_mark);
			// Marks stay hidden until load(), whatever the blacklist holds.
			mark.setVisibility(showMarks && FloatingApp.isBlacklisted(pkg) ? View.VISIBLE
					: View.GONE);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return getResolveInfo(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// Recycled cells are reused, so every field, the mark included, is bound again below.
			if (view == null) {
				view = LayoutInflater.from(context).inflate(R.layout.app_grid_item, parent, false);
			}
			ResolveInfo info = getResolveInfo(position);
			PackageManager pm = context.getPackageManager();
			ImageView icon = (ImageView) view.findViewById(R.id.app_icon);
			TextView label = (TextView) view.findViewById(R.id.app_label);
			icon.setImageDrawable(info.loadIcon(pm));
			label.setText(info.loadLabel(pm));
			bindMark(view, info.activityInfo.packageName);
			return view;
		}
	}
}
