package com.sysatix.floating.touch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.android.vending.billing.InAppBillingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import wei.mark.standout.StandOutWindow;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PointServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final AppPreferences prefs = AppPreferences.getInstance();
	private ServiceController<PointService> controller;
	private PointService svc;
	private int startId;

	@Before
	public void setUp() {
		// The mobile data item reads the data subscription's telephony manager.
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setTelephonyManagerForSubscriptionId(SubscriptionManager.getDefaultDataSubscriptionId(), tm);
		// Both are off by default here, so panels open and close without animation and no guide
		// covers them; a test that needs them turns them on.
		prefs.setPanelAnimation(false);
		prefs.setSlidePanelGuide(false);
	}

	@After
	public void tearDown() {
		InAppBillingService.clearOwned();
		// A fresh service for each test, so no windows or state are left over.
		if (controller != null) {
			controller.destroy();
		}
	}

	// Hands what the app sent to PointService to one service instance, as the system does.
	private PointService deliver() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// The first intent creates the service and later intents reach the same instance.
			if (controller == null) {
				controller = Robolectric.buildService(PointService.class, intent).create();
			}
			// Each command gets the next start id, as the system gives them.
			controller.withIntent(intent).startCommand(0, ++startId);
		}
		idle(50);
		return svc = controller.get();
	}

	private void send(String action) {
		app.startService(new Intent(app, PointService.class).setAction(action).putExtra("id", 1));
		deliver();
	}

	private StandOutWindow.Window showPoint() {
		// Window 0 is the point; window 1 is the panel (see panel()).
		PointService.show(app, PointService.class, 0);
		return deliver().getPointWindow(0);
	}

	private static void idle(long ms) {
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	private static void touch(View v, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	private static void tap(View v, float x, float y) {
		touch(v, MotionEvent.ACTION_DOWN, x, y);
		touch(v, MotionEvent.ACTION_UP, x, y);
	}

	private static void press(View v, float x, float y) {
		touch(v, MotionEvent.ACTION_DOWN, x, y);
		idle(1000);
		touch(v, MotionEvent.ACTION_UP, x, y);
	}

	private static void drag(View v, float fromX, float fromY, float toX, float toY) {
		touch(v, MotionEvent.ACTION_DOWN, fromX, fromY);
		for (int i = 1; i <= 4; i++) {
			idle(100);
			touch(v, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 4, fromY + (toY - fromY) * i / 4);
		}
		touch(v, MotionEvent.ACTION_UP, toX, toY);
	}

	private PieMenu openPanel() {
		tap(svc.getPointWindow(0), 10, 10);
		// Leaves time for the panel to open.
		idle(400);
		// Child 0 is the panel background and child 1 the pie.
		return (PieMenu) panel().getChildAt(1);
	}

	private StandOutWindow.Window panel() {
		return svc.getPointWindow(1);
	}

	// Ring item i (1..8) has its icon clockwise from the right, 45° apart; 0 is the centre.
	private float[] itemAt(int i) {
		float c = panel().getWidth() / 2f;
		// A radius inside the ring, 60 % of the way into its first band. Screen y grows downward,
		// so item 2 at π/2 is (c, c + r), straight below the centre.
		float r = i == 0 ? 0 : app.getResources().getDimension(R.dimen.qc_radius_start)
				+ app.getResources().getDimension(R.dimen.qc_radius_increment) * .6f;
		return new float[] {(float) (c + r * Math.cos(i * Math.PI / 4)), (float) (c + r * Math.sin(i * Math.PI / 4))};
	}

	private void tapItem(int i) {
		tap(panel(), itemAt(i)[0], itemAt(i)[1]);
		idle(50);
	}

	private boolean onScreen(View window) {
		ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
		return wm.getViews().contains(window);
	}

	private Bitmap look(int res) {
		return ((BitmapDrawable) app.getResources().getDrawable(res)).getBitmap();
	}

	private static Bitmap bitmapOf(View v) {
		return ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
	}

	private String startedActivity() {
		return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void showsThePointInItsLookAndClosesIt() {
		StandOutWindow.Window point = showPoint();
		assertTrue(onScreen(point));
		ImageView icon = (ImageView) point.getChildAt(0);
		assertTrue(bitmapOf(icon).sameAs(look(R.drawable.point_look_0)));
		assertEquals(look(R.drawable.point_look_0).getWidth(), point.getLayoutParams().width);
		// 127 is 255 * 50 / 100, rounded down.
		assertEquals(127, icon.getImageAlpha());

		// A custom pair from the crop page: the normal bitmap, the highlight while pressed.
		Bitmap red = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		Bitmap blue = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
		blue.eraseColor(Color.BLUE);
		// Type 1 marks a custom pair stored by the crop page.
		prefs.setPoint(FloatingApp.dbHelper.insertIconPair(red, blue), 1);
		send("POINT_ICON");
		assertEquals(Color.RED, bitmapOf(icon).getPixel(30, 30));
		touch(point, MotionEvent.ACTION_DOWN, 10, 10);
		assertEquals(Color.BLUE, bitmapOf(icon).getPixel(30, 30));
		// Cancel releases the press without counting as a tap.
		touch(point, MotionEvent.ACTION_CANCEL, 10, 10);

		StandOutWindow.closeAll(app, PointService.class);
		// With its last window closed, the service stops itself.
		deliver();
		assertFalse(onScreen(point));
		assertTrue(shadowOf(svc).isStoppedBySelf());
	}

	@Test
	public void dragMovesThePointDocksItAndItsPlaceIsKept() {
		StandOutWindow.Window point = showPoint();
		int y = point.getLayoutParams().y;
		// Moves 200 px left and 100 px down. The drag neither opens the panel nor stops short of
		// the left edge: x docks at 0 and y keeps its move.
		drag(point, 10, 10, -190, 110);
		idle(400);
		assertFalse(svc.isShowing(1));
		assertEquals(0, point.getLayoutParams().x);
		assertEquals(y + 100, point.getLayoutParams().y);

		// A new service instance reads back the saved position.
		controller.destroy();
		controller = null;
		point = showPoint();
		assertEquals(0, point.getLayoutParams().x);
		assertEquals(y + 100, point.getLayoutParams().y);
	}

	@Test
	public void dockingTakesTheNearerSideEdge() {
		// With docking off, the point stays where it is dropped until DOCKTO.
		prefs.setPointDock(false);
		StandOutWindow.Window point = showPoint();
		int width = app.getResources().getDisplayMetrics().widthPixels;
		int size = point.getLayoutParams().width;
		// Puts the point's centre one pixel left of the screen middle. For example, width 320 and
		// size 84 give 160 - 42 - 1 = 117, with the centre at 159.
		int leftOfMiddle = width / 2 - size / 2 - 1;
		drag(point, 0, 0, leftOfMiddle - point.getLayoutParams().x, 0);
		assertEquals(leftOfMiddle, point.getLayoutParams().x);
		send("DOCKTO");
		assertEquals(0, point.getLayoutParams().x);
		// From x 0, the new x is leftOfMiddle + 2, so the centre lies one pixel right of the
		// middle and the right edge is nearer.
		drag(point, 0, 0, leftOfMiddle + 2, 0);
		send("DOCKTO");
		assertEquals(width - size, point.getLayoutParams().x);
	}

	@Test
	public void tapOpensThePanelInPlaceOfThePointAndBackOrOutsideClosesIt() {
		prefs.setPanelAnimation(true);
		StandOutWindow.Window point = showPoint();
		PieMenu pie = openPanel();
		assertTrue(onScreen(panel()));
		assertFalse(onScreen(point));
		assertTrue(pie.isOpen());
		// The centre plus eight ring items.
		assertEquals(9, pie.getItems().size());
		assertEquals(27, pie.getCenterItem().getId());
		assertEquals(26, pie.getItems().get(1).getId());

		panel().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		panel().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle(300);
		assertFalse(onScreen(panel()));
		assertTrue(onScreen(point));

		openPanel();
		touch(panel(), MotionEvent.ACTION_OUTSIDE, 0, 0);
		idle(300);
		assertFalse(svc.isShowing(1));
		assertTrue(svc.isShowing(0));

		// Animation is turned off while a folder is still opening: the close takes effect at once
		// and the rest of the opening leaves the panel closed.
		openPanel();
		long tapped = SystemClock.uptimeMillis();
		tap(panel(), itemAt(8)[0], itemAt(8)[1]);
		// Frame by frame, to a point where the folder's items are growing back in.
		while (SystemClock.uptimeMillis() < tapped + 250) {
			// Each task advances the clock to its own time, so the loop stops 250 ms after the
			// tap.
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		prefs.setPanelAnimation(false);
		touch(panel(), MotionEvent.ACTION_OUTSIDE, 0, 0);
		idle(300);
		assertFalse(pie.isOpen());
		assertFalse(svc.isShowing(1));
		assertTrue(svc.isShowing(0));
	}

	@Test
	public void panelItemsOpenFoldersRunTogglesAndStartScreens() throws Exception {
		showPoint();
		PieMenu pie = openPanel();
		// Item 8 is a folder; opening it makes its first item the centre, with id 16, as on the
		// customize page.
		tapItem(8);
		assertEquals(16, pie.getItems().get(0).getId());
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// Read first, so the check works whatever state the shadow starts in.
		boolean wifiOn = wifi.isWifiEnabled();
		tapItem(5);
		assertEquals(!wifiOn, wifi.isWifiEnabled());
		assertTrue(svc.isShowing(1));
		// The toggled item's icon follows the new wifi state.
		assertTrue(bitmapOf(svc.collectItems(10).get(0).getView())
				.sameAs(look(wifiOn ? R.drawable.ic_wifi_off : R.drawable.ic_wifi_on)));
		tapItem(0);
		assertEquals(27, pie.getItems().get(0).getId());

		tapItem(4);
		// The memory toast arrives from work off the main thread, so this waits up to 40 * 50 ms =
		// 2 s of real time.
		for (int i = 0; i < 40 && ShadowToast.getTextOfLatestToast() == null; i++) {
			Thread.sleep(50);
			idle(10);
		}
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("of memory freed"));
		assertFalse(svc.isShowing(1));

		openPanel();
		tapItem(7);
		assertEquals(AllAppsActivity.class.getName(), startedActivity());
		assertFalse(svc.isShowing(1));
		assertTrue(svc.isShowing(0));

		openPanel();
		// A long press on item 2 runs a different action from its tap.
		press(panel(), itemAt(2)[0], itemAt(2)[1]);
		assertEquals("com.android.systemui.recent.RecentsActivity", startedActivity());
		assertFalse(svc.isShowing(1));
	}

	// SDK 35 has no call to turn the hotspot on: the item in the settings folder leaves wifi on and
	// opens the tethering screen instead.
	@Test
	public void hotspotItemOpensTetheringWhereThePlatformCantToggleIt() {
		// Slot 8 of the centre panel is the folder tapped below; its child 7 is given action 21.
		long folder = FloatingDbHelper.loadFolderItems(app, -1L).get(8).getId();
		FloatingItem airplane = FloatingDbHelper.loadFolderItems(app, folder).get(7);
		airplane.setActionId(21);
		FloatingApp.dbHelper.updateItem(airplane);
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// Wifi is on first, so the assertion shows the item left it on.
		wifi.setWifiEnabled(true);
		showPoint();
		openPanel();
		tapItem(8);
		// The first tap opens the folder; the second hits child 7, which sits at ring item 8.
		tapItem(8);
		assertTrue(wifi.isWifiEnabled());
		assertEquals("com.android.settings.TetherSettings", startedActivity());
		assertFalse(svc.isShowing(1));
	}

	@Test
	public void doubleTapAndLongPressRunTheirPointActions() {
		// Set before the point is shown.
		prefs.setDoubleClickAction(app, 5);
		StandOutWindow.Window point = showPoint();
		tap(point, 10, 10);
		// The second tap comes 50 ms after the first, inside the double-tap window; the 400 ms
		// wait then lets it take effect.
		idle(50);
		tap(point, 10, 10);
		idle(400);
		assertEquals(TorchActivity.class.getName(), startedActivity());
		assertFalse(svc.isShowing(1));

		// The default long press hides the point until the app shows it again.
		press(point, 10, 10);
		assertFalse(onScreen(point));
		assertFalse(svc.isShowing(1));
		showPoint();
		assertTrue(onScreen(point));
	}

	// A sideways drag across the ring; dx < 0 runs from right to left.
	private void swipe(int dx) {
		float c = panel().getWidth() / 2f;
		// swipe(-200) drags from c + 100 to c - 100.
		drag(panel(), c - dx / 2f, c, c + dx / 2f, c);
		idle(50);
	}

	// Unbought, a side swipe closes the panel and has the customize page open the shop at
	// Multiple panels; bought, it switches panels.
	@Test
	public void sideSwipesSwitchPanelsOnlyWithTheMultiplePanelPurchase() throws Exception {
		showPoint();
		PieMenu pie = openPanel();
		swipe(-200);
		assertEquals(26, pie.getItems().get(1).getId());
		// Unbought, the panel index stays at 1, the middle one.
		assertEquals(1, prefs.getPanelIndex());
		assertFalse(svc.isShowing(1));
		assertTrue(svc.isShowing(0));
		Intent toShop = shadowOf(app).getNextStartedActivity();
		assertEquals(FloatingCusPage.class.getName(), toShop.getComponent().getClassName());
		assertEquals("to_pro_page", toShop.getAction());
		assertEquals(100003, toShop.getIntExtra("sku_key", 0));
		// An activity started from a service's context needs a new task.
		assertTrue((toShop.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		AppState.own("floating_multiple_panel");
		openPanel();
		swipe(-200);
		assertEquals(2, prefs.getPanelIndex());
		// Panel 2's slot 1 is empty.
		assertEquals(-1, pie.getItems().get(1).getId());
		swipe(-200);
		// The index stops at 2 on the right and at 0 on the left; swipes past either end change
		// nothing.
		assertEquals(2, prefs.getPanelIndex());
		swipe(200);
		swipe(200);
		swipe(200);
		assertEquals(0, prefs.getPanelIndex());
		assertTrue(svc.isShowing(1));
	}

	@Test
	public void panelRemembersItsSideShowsTheGuideOnceAndMovesWhenMovable() throws Exception {
		AppState.own("floating_multiple_panel");
		prefs.setSlidePanelGuide(true);
		// Opens on the left panel, whose slot 1 is empty.
		prefs.setPanelIndex(0);
		showPoint();
		PieMenu pie = openPanel();
		// The first open shows the guide and clears the flag, so it shows only once.
		assertFalse(prefs.isSlidePanelGuide());
		assertEquals(-1, pie.getItems().get(1).getId());
		tap(panel(), 125, 125);
		assertTrue(svc.isShowing(1));

		prefs.setPanelMovable(true);
		int x = panel().getLayoutParams().x;
		// When movable, a drag moves the panel by 40 px instead of switching panels.
		drag(panel(), 125, 125, 165, 145);
		assertEquals(x + 40, panel().getLayoutParams().x);
		assertEquals(0, prefs.getPanelIndex());

		tapItem(1);
		assertFalse(svc.isShowing(1));
		prefs.setPanelRemember(false);
		// With remember off, the panel opens on the middle panel again even though index 0 is
		// stored.
		assertEquals(26, openPanel().getItems().get(1).getId());
	}

	private static ActivityManager.RunningAppProcessInfo inFront(String pkg) {
		ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(pkg, 1, new String[] {pkg});
		// Only a foreground process counts as the app in front.
		p.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		return p;
	}

	@Test
	public void pointHidesWhileABlacklistedAppIsInFront() {
		StandOutWindow.Window point = showPoint();
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setProcesses(Arrays.asList(inFront("com.example.game")));
		FloatingApp.addToBlacklist("com.example.game");
		// The point follows the front app on its own timing, not on the blacklist call, so each
		// change gets 1100 ms.
		idle(1100);
		assertFalse(onScreen(point));
		shadowOf(am).setProcesses(Arrays.asList(inFront("com.example.notes")));
		idle(1100);
		assertTrue(onScreen(point));
	}

	@Test
	public void notificationFollowsItsSettingAndOpensSettings() {
		showPoint();
		Intent tap = shadowOf(shadowOf(svc).getLastForegroundNotification().contentIntent).getSavedIntent();
		assertEquals(SettingsActivity.class.getName(), tap.getComponent().getClassName());
		assertTrue(tap.getBooleanExtra("set_notification", false));

		prefs.setNotificationEnabled(false);
		// With notifications off, the service is stopped and started again; the controller is
		// dropped by hand, so deliver() builds the new instance.
		PointService.launchService(app);
		assertEquals(PointService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		controller.destroy();
		controller = null;
		assertTrue(deliver().isShowing(0));
		assertNull(shadowOf(svc).getLastForegroundNotification());
	}

	@Test
	public void intentsRedrawThePointAndReloadThePanel() {
		StandOutWindow.Window point = showPoint();
		prefs.setSize(100);
		send("RESIZE");
		assertEquals(84, point.getLayoutParams().width);
		prefs.setAlpha(20);
		send("ALPHA");
		// 20 % of 255 is 51.
		assertEquals(51, ((ImageView) point.getChildAt(0)).getImageAlpha());

		// Home becomes volume up in the database; REFRESH brings it to the panel.
		openPanel();
		FloatingItem home = FloatingDbHelper.loadFolderItems(app, -1L).get(2);
		home.setActionId(18);
		FloatingApp.dbHelper.updateItem(home);
		send("REFRESH");
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Up from 2 lands on 7, a step of 5, or on the stream maximum if lower; down then takes
		// the same step back to 2.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
		tapItem(2);
		assertEquals(Math.min(7, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)),
				audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// As volume down, the slot takes the volume back by the same step.
		home.setActionId(19);
		FloatingApp.dbHelper.updateItem(home);
		send("REFRESH");
		openPanel();
		tapItem(2);
		assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		View bg = panel().getChildAt(0);
		assertEquals(View.GONE, bg.getVisibility());
		for (AppPreferences.PanelStyle style : FloatingApp.dbHelper.queryPanelStyles()) {
			if (style.styleType == -2) {
				// Selects the style of type -2; PIEBG then shows the background.
				prefs.setPanelBgId(style.styleId);
			}
		}
		send("PIEBG");
		assertEquals(View.VISIBLE, bg.getVisibility());
	}

	@Test
	public void removedAppLeavesABlankSlot() {
		String pkg = "com.example.notes";
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(pkg, pkg + ".Main"));
		FloatingItem slot = FloatingDbHelper.loadFolderItems(app, -1L).get(2);
		// The slot becomes an app slot pointing at the installed activity.
		slot.setType(2);
		slot.setActionId(-1);
		slot.setPkg(pkg);
		slot.setAct(pkg + ".Main");
		FloatingApp.dbHelper.updateItem(slot);
		showPoint();
		PieMenu pie = openPanel();
		assertFalse(pie.getItems().get(2).getItem().isBlank());

		shadowOf(app.getPackageManager()).removePackage(pkg);
		// The receiver blanks the slot both in the shown pie and in the database.
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + pkg)));
		idle(50);
		assertTrue(pie.getItems().get(2).getItem().isBlank());
		assertTrue(FloatingDbHelper.loadFolderItems(app, -1L).get(2).isBlank());
	}

	@Test
	public void bootStartsThePointWhenAutoStartIsOn() {
		// Auto start is on by default, so boot shows window 0.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle(50);
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(StandOutWindow.ACTION_SHOW, start.getAction());
		assertEquals(0, start.getIntExtra("id", -1));

		prefs.setAutoStart(false);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle(50);
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void autoHidePageTogglesAnAppInTheBlacklist() throws Exception {
		// Waits first, so the loader cannot replace the list after ri is added.
		AppState.awaitAppLists();
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = "com.example.game";
		ri.activityInfo.name = "com.example.game.Main";
		// The grid loads the cell's label and icon through it.
		ri.activityInfo.applicationInfo = app.getApplicationInfo();
		ri.nonLocalizedLabel = "Game";
		FloatingApp.appList.add(ri);
		ActivityController<SettingsActivity> page = Robolectric.buildActivity(SettingsActivity.class,
				new Intent(app, SettingsActivity.class).putExtra("page_index", 2)).setup();
		try {
			SettingsActivity settings = page.get();
			GridView grid = (GridView) settings.findViewById(R.id.apps_grid);
			idle(50);
			// The grid is unscrolled, so the child index equals the list position.
			int pos = FloatingApp.appList.indexOf(ri);
			View cell = grid.getChildAt(pos);
			View mark = cell.findViewById(R.id.app_hide_mark);
			assertEquals(View.GONE, mark.getVisibility());
			grid.performItemClick(cell, pos, pos);
			assertTrue(FloatingApp.isBlacklisted("com.example.game"));
			assertEquals(View.VISIBLE, mark.getVisibility());
			grid.performItemClick(cell, pos, pos);
			assertFalse(FloatingApp.isBlacklisted("com.example.game"));
			assertEquals(View.GONE, mark.getVisibility());
		} finally {
			// Removed so later tests see the list as loaded.
			FloatingApp.appList.remove(ri);
			page.destroy(); // it holds the app's shared receivers, as the point does
		}
	}
}
