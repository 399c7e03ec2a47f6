package com.sysatix.floating.touch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.android.vending.billing.InAppBillingService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Robolectric tests of the settings rows, their subpages, the about page, the app grid, package
 * updates, screen lock and the launch flow.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * One preferences instance for the whole class, so every assertion reads what the activities
	 * under test stored.
	 */
	private final AppPreferences prefs = AppPreferences.getInstance();
	private SettingsActivity settings;

	@After
	public void tearDown() {
		// Products granted by one test through AppState.own must not unlock pro rows in the next.
		InAppBillingService.clearOwned();
	}

	private void open(Intent intent) {
		// setup() runs create, start and resume, so every row exists before the first tap.
		settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
	}

	private void tap(int id) {
		settings.findViewById(id).performClick();
		// Clicks often post work such as dialogs and service starts, so the looper runs before any
		// assertion.
		idle();
	}

	private static void idle() {
		// Runs only main-looper tasks due within the next 500 ms; later delayed posts stay queued.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
	}

	private static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	private String text(int id) {
		return ((TextView) settings.findViewById(id)).getText().toString();
	}

	private String nextService() {
		Intent i = shadowOf(app).getNextStartedService();
		// Key is the action followed by the "id" extra, with -1 when that extra is absent:
		// "CLOSE_ALL-1" has no id, "SHOW0" has id 0. Null means no service was started.
		return i == null ? null : i.getAction() + i.getIntExtra("id", -1);
	}

	private Intent nextActivity() {
		// Each call consumes the entry, so a second call returns the next start or null.
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void switchesStoreTheirPreferenceAndAct() throws Exception {
		open(null);
		tap(R.id.pref_enable_container);
		assertFalse(prefs.isEnabled());
		// Switching the point off closes every panel, with no id.
		assertEquals("CLOSE_ALL-1", nextService());
		tap(R.id.pref_auto_container); // off while the point is off
		assertTrue(prefs.isAutoStart());
		tap(R.id.pref_enable_container);
		assertEquals("SHOW0", nextService());
		tap(R.id.pref_auto_container);
		assertFalse(prefs.isAutoStart());
		tap(R.id.pref_dock_container);
		assertFalse(prefs.isPointDock());
		// Undocking starts no service; only docking again sends DOCKTO.
		assertNull(nextService());
		tap(R.id.pref_dock_container);
		assertEquals("DOCKTO-1", nextService());
		tap(R.id.pref_pa_container);
		assertFalse(prefs.isPanelAnimation());
		tap(R.id.pref_pm_container);
		assertTrue(prefs.isPanelMovable());
		// The remember row stays hidden until the multiple-panel product is owned.
		assertEquals(View.GONE, settings.findViewById(R.id.pref_pr_container).getVisibility());
		AppState.own("floating_multiple_panel");
		tap(R.id.pref_pr_container);
		assertFalse(prefs.isPanelRemember());
	}

	@Test
	public void notificationOffAsksFirst() {
		open(null);
		tap(R.id.pref_notification_container);
		Dialog ask = dialog();
		// The question comes first; the preference is still on while it shows.
		assertTrue(ask instanceof CustomDialog && prefs.isNotificationEnabled());
		// The right button confirms. Turning notifications back on asks nothing.
		ask.findViewById(R.id.right).performClick();
		idle();
		assertFalse(prefs.isNotificationEnabled());
		tap(R.id.pref_notification_container);
		assertTrue(prefs.isNotificationEnabled());

		open(new Intent(app, SettingsActivity.class).putExtra("set_notification", true));
		idle();
		// The set_notification extra makes a fresh activity raise a new question on its own.
		assertTrue(dialog() != ask && dialog() instanceof CustomDialog && dialog().isShowing());
	}

	@Test
	public void proRowsOpenTheShopUntilBoughtThenTheirPage() throws Exception {
		open(null);
		ViewAnimator pages = (ViewAnimator) settings.findViewById(R.id.content);
		tap(R.id.pref_cus_point_container);
		assertTrue(dialog() instanceof ShopDialog);
		tap(R.id.pref_auto_hide_container);
		assertTrue(dialog() instanceof ShopDialog);
		// Without the products each pro row opens the shop and the main page stays shown.
		assertEquals(0, pages.getDisplayedChild());

		AppState.own("floating_custom_click");
		tap(R.id.pref_cus_point_container);
		assertEquals(1, pages.getDisplayedChild());
		assertEquals(settings.getString(R.string.custom_click), text(R.id.title));
		tap(R.id.point_double_click);
		ListView list = (ListView) dialog().findViewById(R.id.list);
		// The list position is not the stored code: position 2 stores 0 (lock screen), position 5
		// stores 23 (apps).
		list.performItemClick(list.getChildAt(2), 2, 0);
		idle();
		assertEquals(0, prefs.getDoubleClickAction());
		assertEquals(settings.getString(R.string.lock_screen), text(R.id.point_double_value));
		tap(R.id.point_long_click);
		list = (ListView) dialog().findViewById(R.id.list);
		list.performItemClick(list.getChildAt(5), 5, 0);
		idle();
		assertEquals(23, prefs.getLongPressAction());
		assertEquals(settings.getString(R.string.apps), text(R.id.point_long_value));
		// Back on a subpage returns to page 0 instead of finishing.
		settings.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(0, pages.getDisplayedChild());

		AppState.own("floating_black_list");
		tap(R.id.pref_auto_hide_container);
		assertEquals(2, pages.getDisplayedChild());
		// The title acts as back: on a subpage it returns to page 0, on page 0 it finishes the
		// activity.
		tap(R.id.title);
		assertEquals(0, pages.getDisplayedChild());
		assertFalse(settings.isFinishing());
		tap(R.id.title);
		assertTrue(settings.isFinishing());
	}

	// Once the customize page is closed, Settings holds billing itself: the shop's Buy reaches the
	// store, where the purchase ends canceled and nothing is owned.
	@Test
	public void shopBuyReachesTheStoreWithTheCustomizePageClosed() throws Exception {
		AppState.newProcess();
		ActivityController<FloatingCusPage> cus = Robolectric.buildActivity(FloatingCusPage.class).setup();
		idle();
		// The customize page is fully destroyed before Settings opens.
		cus.pause().stop().destroy();
		open(new Intent(app, SettingsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); // the panel's item
		idle();
		tap(R.id.pref_cus_point_container);
		dialog().findViewById(R.id.right).performClick();
		idle();
		assertTrue(AppState.purchaseLaunched("floating_custom_click"));
		assertNull(ShadowToast.getLatestToast());
		assertFalse(FloatingApp.hasPurchased(settings, "floating_custom_click"));
		// A canceled purchase shows no toast, grants nothing and leaves the main page shown.
		assertEquals(0, ((ViewAnimator) settings.findViewById(R.id.content)).getDisplayedChild());
	}

	@Test
	public void otherRowsOpenTheirScreens() {
		open(null);
		tap(R.id.pref_remove_ads_container);
		assertTrue(dialog() instanceof ShopDialog);
		tap(R.id.pref_check);
		// With no store app resolving the market link, the check only reports that there is no
		// update.
		assertEquals(settings.getString(R.string.no_update), ShadowToast.getTextOfLatestToast());
		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.getPackageName()))
				.setPackage("com.android.vending");
		// Once the store resolves the link, the same tap opens the app's store page.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, new ResolveInfo());
		tap(R.id.pref_check);
		// filterEquals compares action, data, package, component and categories, not extras.
		assertTrue(market.filterEquals(nextActivity()));
		tap(R.id.pref_about);
		Intent about = nextActivity();
		assertEquals(WebViewActivity.class.getName(), about.getComponent().getClassName());
		assertEquals("about", about.getStringExtra("file"));

		DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
		ComponentName admin = new ComponentName(app, LockScreenAdmin.class);
		// Android refuses to uninstall a package while it is an active device admin, so the admin
		// is dropped before the delete screen opens.
		shadowOf(dpm).setActiveAdmin(admin);
		tap(R.id.pref_uninstall);
		assertFalse(dpm.isAdminActive(admin));
		Intent delete = nextActivity();
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		assertEquals("package:" + app.getPackageName(), delete.getDataString());
	}

	@Test
	public void aboutPageIsFilledAndItsLinksAct() {
		WebViewActivity about = Robolectric.buildActivity(WebViewActivity.class,
				new Intent(app, WebViewActivity.class).putExtra("file", "about")).setup().get();
		WebView web = (WebView) about.findViewById(R.id.webview);
		String page = shadowOf(web).getLastLoadData().data;
		// No "%" left means every placeholder in the page text was filled.
		assertTrue(page, page.contains("Floating Touch Version") && page.contains("3.0(r30)")
				&& page.contains("rooted device") && page.contains(">Check for updates</a>")
				&& page.contains(">Send feedback</a>") && !page.contains("%"));
		WebViewClient client = shadowOf(web).getWebViewClient();
		// floating: links are handled in the app and never loaded by the WebView.
		client.shouldOverrideUrlLoading(web, "floating:update");
		assertEquals(about.getString(R.string.no_update), ShadowToast.getTextOfLatestToast());
		client.shouldOverrideUrlLoading(web, "floating:feedback");
		// With no mail app the feedback link starts nothing.
		assertNull(nextActivity()); // no mail app
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:feedback@app.example")), new ResolveInfo());
		client.shouldOverrideUrlLoading(web, "floating:feedback");
		// The mail intent arrives wrapped as EXTRA_INTENT of the started intent. Its subject joins
		// the name and version with no space.
		Intent mail = nextActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(mail.getDataString().startsWith("mailto:feedback@app.example?subject=Floating Touch3.0"));

		// Without a "file" extra the page finishes at once.
		assertTrue(Robolectric.buildActivity(WebViewActivity.class).setup().get().isFinishing());
	}

	// The all-apps grid holding one launcher app, once the app lists have loaded.
	private GridView allApps() throws InterruptedException {
		// Replacing the list only after the load ends keeps the grid to exactly one app.
		AppState.awaitAppLists();
		FloatingApp.appList.clear();
		FloatingApp.appList.addAll(install("com.example.game"));
		AllAppsActivity all = Robolectric.buildActivity(AllAppsActivity.class).setup().get();
		idle();
		return (GridView) all.findViewById(R.id.apps_grid);
	}

	/**
	 * Registers one launcher activity for pkg and returns its single ResolveInfo.
	 */
	private List<ResolveInfo> install(String pkg) {
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
		return app.getPackageManager().queryIntentActivities(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), 0);
	}

	@Test
	public void allAppsLaunchesAnAppOrOpensItsDetails() throws Exception {
		GridView grid = allApps();
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Intent launch = nextActivity();
		assertEquals("com.example.game/.Main", launch.getComponent().flattenToShortString());
		// The start must carry NEW_TASK.
		assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertTrue(((Activity) grid.getContext()).isFinishing());

		grid = allApps();
		// A long press opens the system details screen and closes the grid as well.
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
		Intent details = nextActivity();
		assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", details.getAction());
		assertEquals("package:com.example.game", details.getDataString());
		assertTrue(((Activity) grid.getContext()).isFinishing());
	}

	// Handed to the receiver FloatingApp registers, as the system hands it on.
	private void packageChanged(String action, boolean replacing) {
		new FloatingApp.PackageReceiver().onReceive(app, new Intent(action, Uri.parse("package:com.example.mail"))
				.putExtra(Intent.EXTRA_REPLACING, replacing));
		idle();
	}

	@Test
	public void packageChangesUpdateTheListsBlacklistAndOpenGrid() throws Exception {
		GridView grid = allApps();
		install("com.example.mail");
		// The open grid follows the shared list: 1 app plus mail makes 2.
		packageChanged(Intent.ACTION_PACKAGE_ADDED, false);
		assertEquals(2, grid.getCount());
		ResolveInfo mail = FloatingApp.appList.get(1);
		assertEquals("com.example.mail", mail.activityInfo.packageName);
		packageChanged(Intent.ACTION_PACKAGE_REPLACED, false);
		// A replaced package gets a fresh ResolveInfo in the same slot.
		assertNotSame(mail, FloatingApp.appList.get(1));

		FloatingApp.addToBlacklist("com.example.mail");
		packageChanged(Intent.ACTION_PACKAGE_REMOVED, true); // the first half of an update
		// A removal flagged as replacing keeps the entry.
		assertEquals(2, FloatingApp.appList.size());
		// The package must really be gone before the final removal is sent.
		shadowOf(app.getPackageManager()).removePackage("com.example.mail");
		packageChanged(Intent.ACTION_PACKAGE_REMOVED, false);
		assertEquals(1, grid.getCount());
		assertEquals("com.example.game", FloatingApp.appList.get(0).activityInfo.packageName);
		assertFalse(FloatingApp.isBlacklisted("com.example.mail"));
		// A real removal clears the blacklist both in memory and in the database.
		assertFalse(FloatingApp.dbHelper.queryBlackList().contains("com.example.mail"));
	}

	@Test
	public void lockScreenAsksForTheAdminOnceThenLocks() {
		// With no active admin, locking starts DeviceAdminAddActivity.
		FloatingActions.lockScreen(app);
		Intent add = nextActivity();
		// Cleared so the final null check sees only what follows.
		shadowOf(app).clearNextStartedActivities();
		ActivityController<DeviceAdminAddActivity> controller =
				Robolectric.buildActivity(DeviceAdminAddActivity.class, add).setup();
		DeviceAdminAddActivity activity = controller.get();
		Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.getAction());
		ComponentName admin = new ComponentName(app, LockScreenAdmin.class);
		assertEquals(admin, ask.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
		controller.pause().resume();
		// Resuming again must not ask a second time.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		shadowOf(app).clearNextStartedActivities();

		// The admin is active before the result arrives, as after a real grant.
		shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin);
		shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, null);
		KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
		// Nothing locks until the dialog's left button.
		assertFalse(keyguard.isKeyguardLocked());
		dialog().findViewById(R.id.left).performClick();
		assertTrue(keyguard.isKeyguardLocked() && activity.isFinishing());
		assertNull(nextActivity());
	}

	@Test
	public void emptyActivityTriesTheLockAdFourTimesThenCloses() {
		// Tries 1, 2, 3 and 4 seconds after it starts; no ad is ever ready here.
		long start = SystemClock.uptimeMillis();
		EmptyActivity empty = Robolectric.buildActivity(EmptyActivity.class).setup().get();
		// Runs up to 3999 ms after start: start + 3999 - now, so the tries at 1000, 2000 and 3000
		// ms have run.
		ShadowLooper.idleMainLooper(start + 3999 - SystemClock.uptimeMillis(), TimeUnit.MILLISECONDS);
		assertFalse(empty.isFinishing());
		// The 4000 ms try is the last one and finishes the activity.
		ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
		assertTrue(empty.isFinishing());
	}

	@Test
	public void menuKeyWithoutRootSaysRootIsNeeded() {
		FloatingActions.injectKeyEvent(app, KeyEvent.KEYCODE_MENU);
		assertEquals(app.getString(R.string.no_root), ShadowToast.getTextOfLatestToast());
		// Without root no "key" file is written.
		assertFalse(new File(app.getFilesDir(), "key").exists());
	}

	private Intent launch() {
		// Returns the activity MainActivity started, or null.
		Robolectric.buildActivity(MainActivity.class).setup();
		return nextActivity();
	}

	@Test
	public void firstLaunchShowsTheGuideThenThePanel() {
		Intent guide = launch();
		assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
		// The first launch stores version 30 and raises none of the new-feature marks.
		assertEquals(30, prefs.getVersionCode());
		assertFalse(prefs.isNewNotifSetting() || prefs.isNewNotifPointCus() || prefs.isNewNotifAutoHide());

		ActivityController<GuideActivity> controller = Robolectric.buildActivity(GuideActivity.class, guide).setup();
		GuideActivity activity = controller.get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.guide_pager);
		// A new user gets 4 pages and the indicator.
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.guide_indicator).getVisibility());
		// Jumps to the last page without animation; idling lets the pager lay it out.
		pager.setCurrentItem(3, false);
		idle();
		// The last-added pager child is page 3.
		pager.getChildAt(pager.getChildCount() - 1).findViewById(R.id.guide_btn).performClick();
		assertTrue(activity.isFinishing());
		assertNull(nextActivity());
		controller.pause();
		// Closing the guide starts no activity; pausing it closes panel 0, then shows panel 1.
		assertEquals("CLOSE0", nextService());
		assertEquals("SHOW1", nextService());
	}

	@Test
	public void laterLaunchOpensTheCustomizePage() {
		launch();
		// A later launch switches the point back on.
		prefs.setEnabled(false);
		assertEquals(FloatingCusPage.class.getName(), launch().getComponent().getClassName());
		assertTrue(prefs.isEnabled());
		// The same version as before raises no new-setting mark.
		assertFalse(prefs.isNewNotifSetting());
		// An upgrade: the installed version is newer than the one saved at the first launch.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 31;
		launch();
		assertTrue(prefs.isNewNotifSetting());

		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class,
				new Intent(app, GuideActivity.class).putExtra("new_user", false)).setup().get();
		ViewPager pager = (ViewPager) guide.findViewById(R.id.guide_pager);
		// A returning user gets one page with no indicator, and its button opens the customize
		// page.
		assertEquals(1, pager.getAdapter().getCount());
		assertEquals(View.GONE, guide.findViewById(R.id.guide_indicator).getVisibility());
		pager.getChildAt(0).findViewById(R.id.guide_btn).performClick();
		assertTrue(guide.isFinishing());
		assertEquals(FloatingCusPage.class.getName(), nextActivity().getComponent().getClassName());
	}
}
