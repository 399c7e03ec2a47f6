package com.sysatix.floating.touch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.android.vending.billing.InAppBillingService;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.sysatix.floating.touch.AppPreferences.PanelStyle;
import com.sysatix.floating.touch.photo.CropImageActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CusPageTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final AppPreferences prefs = AppPreferences.getInstance();
	private FloatingCusPage page;
	private PieMenu pie;

	@After
	public void forgetOwned() {
		InAppBillingService.clearOwned();
	}

	// Job 1: the pie editor shows first; tabs and a swipe move between the three pages, the shown
	// page's tab highlighted.
	@Test
	public void threePagesByTabsAndSwipe() {
		open();
		ViewPager pager = view(R.id.custom_pager);
		assertPage(pager, 1);
		tap(view(R.id.cus_indicator1));
		assertPage(pager, 0);
		// Eleven events 10 ms apart, from x 300 to x 20 (300 - 10 * 28): a 280 px right-to-left
		// fling over 100 ms, moving from page 0 to page 1.
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i <= 10; i++) {
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, i == 0 ? MotionEvent.ACTION_DOWN
					: i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 300 - i * 28, 200, 0));
		}
		// Lets the pager finish settling before the page is checked.
		idle();
		assertPage(pager, 1);
		tap(view(R.id.cus_indicator3));
		assertPage(pager, 2);
	}

	// Job 2: the centre panel from the database; the arrows and indicators switch to the right
	// (-3) and left (-2) panels, whose empty slots show the add icon and ask for the shop.
	@Test
	public void pieEditorSwitchesPanels() {
		open();
		assertEquals(dbIds(-1), pieIds());
		tap(view(R.id.go_right));
		assertEquals(dbIds(-3), pieIds());
		assertEquals(R.drawable.ic_indicator_3_hl, resOf((ImageView) view(R.id.pie_indicator_right)));
		assertEquals(R.drawable.ic_add_nor, resOf((ImageView) pie.getItems().get(1).getView()));
		// Slot 1 of the right panel is empty, so a tap asks for the shop instead of opening the
		// chooser.
		touch(1, false);
		assertTrue(dialog() instanceof ShopDialog);
		tap(view(R.id.pie_indicator_left));
		assertEquals(dbIds(-2), pieIds());
	}

	// Job 3: an action, an app and a shortcut from the chooser each replace a slot: saved, shown in
	// both pies, and PointService told to refresh.
	@Test
	public void chooserFillsSlots() throws InterruptedException {
		ComponentName notes = new ComponentName("com.example.notes", "com.example.notes.NewNote");
		// Registers an activity that answers ACTION_CREATE_SHORTCUT, so the shortcut tab has a row
		// for it.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(notes);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(notes, new IntentFilter(Intent.ACTION_CREATE_SHORTCUT));
		open();
		// Reaches the package receiver the page registered on this app.
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.notes")));
		// Cleared so the next started service is the one caused by this pick.
		shadowOf(app).clearStartedServices();
		// Row 10 of the first chooser tab; the asserts below expect action id 1.
		pickRow(1, R.id.aa_indicator1, 10);
		assertEquals(1, slot(1).getActionId());
		assertEquals(1, pie.getItems().get(1).getId());
		assertEquals(1, ((PieMenu) view(R.id.panel_color_pie)).getItems().get(1).getId());
		// After a pick, the content goes back from the chooser to the pie.
		assertEquals(0, ((ViewAnimator) view(R.id.content)).getDisplayedChild());
		Intent refresh = shadowOf(app).getNextStartedService();
		assertEquals("REFRESH", refresh.getAction());
		assertEquals(1, refresh.getIntExtra("id", 0));

		Thread.sleep(1000); // the page drops a pick within 1 s (wall clock) of the last one
		ResolveInfo appRow = (ResolveInfo) pickRow(2, R.id.aa_indicator2, 1).getTag();
		assertEquals(2, slot(2).getType());
		assertEquals(appRow.activityInfo.name, slot(2).getAct());

		Thread.sleep(1000);
		ActivityInfo provider = ((ResolveInfo) pickRow(5, R.id.aa_indicator3, 1).getTag()).activityInfo;
		// Request code 1003 is the shortcut creation started for the picked provider.
		IntentForResult create = next(1003);
		assertEquals(provider.name, create.intent.getComponent().getClassName()); // ACTION_CREATE_SHORTCUT
		reply(create, new Intent().putExtra(Intent.EXTRA_SHORTCUT_NAME, "Note 1")
				.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_VIEW, Uri.parse("notes://1"))));
		assertEquals(3, slot(5).getType());
		assertEquals("Note 1", slot(5).getLabel());
	}

	// Job 3: "new folder" needs floating_create_folder; the picked icon makes the slot a folder of
	// eight empty children that opens on a tap, its centre going back. A long press clears an item,
	// a folder only after a confirmation; the gift asks for the shop.
	@Test
	public void foldersAndRemoval() {
		open();
		// Row 0 of the first tab is "new folder"; it is not owned yet, so the shop opens.
		pickRow(4, R.id.aa_indicator1, 0);
		assertTrue(dialog() instanceof ShopDialog);
		// Owned in the store before Buy, so the purchase goes through.
		InAppBillingService.setOwned("floating_create_folder");
		ok();
		// The chooser is still showing, so the row is picked again, this time with the sku owned.
		clickRow(0);
		assertTrue(dialog() instanceof FolderPickerDialog);
		tap(dialog().findViewById(R.id.folder_game));
		FloatingItem folder = slot(4);
		assertTrue(folder.isExtraFolder());
		assertEquals(5, folder.getResId());
		assertEquals(8, folder.getChildren().size());

		// Opening the folder makes its first item the centre, with id 16.
		touch(4, false);
		assertEquals(16, pie.getItems().get(0).getId());
		// The folder's centre leads back to the top level, whose centre is 27 again.
		touch(0, false);
		assertEquals(27, pie.getItems().get(0).getId());

		// An ordinary item is cleared by the long press alone.
		touch(1, true);
		assertTrue(slot(1).isBlank());
		touch(4, true);
		// A folder waits for the confirmation, so it is still a folder here.
		assertTrue(slot(4).isExtraFolder());
		ok();
		assertTrue(slot(4).isBlank());
		// Clearing a folder also deletes its children.
		assertTrue(FloatingDbHelper.loadFolderItems(app, folder.getId()).isEmpty());
		touch(3, true);
		assertTrue(dialog() instanceof ShopDialog);
		// The gift slot is not cleared; it keeps action id 1002.
		assertEquals(1002, slot(3).getActionId());
	}

	// Job 4: a thumbnail restyles both pies and the point; a bought colour comes from the colour
	// dialog and goes with a long press; a gallery picture comes back from the crop as a style.
	@Test
	public void panelStyles() {
		// Set before the page opens, so the page sees storage as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		open();
		tap(view(R.id.cus_indicator1));
		// Each colour thumbnail keeps its own colour: the first is not recoloured by the second.
		ImageView bg0 = view(R.id.cus_panelbg_0);
		assertEquals(app.getResources().getColor(R.color.panel_color_def_nor),
				((GradientDrawable) bg0.getDrawable()).getColor().getDefaultColor());
		ImageView bg2 = view(R.id.cus_panelbg_2);
		ImageView bg4 = view(R.id.cus_panelbg_4);
		// Cleared so the next started service is the one from this tap.
		shadowOf(app).clearStartedServices();
		tap(bg2);
		assertEquals(((PanelStyle) bg2.getTag()).styleId, prefs.getPanelBgId());
		assertEquals("PIEBG", shadowOf(app).getNextStartedService().getAction());
		assertEquals(View.VISIBLE, view(R.id.cus_panel_bg).getVisibility());

		// The first add button among the left page's thumbnails is the colour one.
		tap(addButton(R.id.cus_panelbg_0, 0));
		InAppBillingService.setOwned("floating_panel_color");
		ok();
		ColorPicker picker = dialog().findViewById(R.id.picker);
		picker.setColor(0xff336699);
		// Compared against what the picker reports, not the value passed to setColor.
		int color = picker.getColor();
		ok();
		// The new colour takes thumbnail 4.
		long colorId = ((PanelStyle) bg4.getTag()).styleId;
		assertEquals(color, FloatingApp.dbHelper.queryPanelStyle(colorId).normalColor);
		assertEquals(colorId, prefs.getPanelBgId());
		// Deleting the selected colour falls back to the first thumbnail's style.
		bg4.performLongClick();
		ok();
		assertNull(FloatingApp.dbHelper.queryPanelStyle(colorId));
		assertEquals(((PanelStyle) view(R.id.cus_panelbg_0).getTag()).styleId, prefs.getPanelBgId());

		// The second add button is the picture one.
		tap(addButton(R.id.cus_panelbg_0, 1));
		assertEquals(View.GONE, dialog().findViewById(R.id.take_photo).getVisibility());
		tap(dialog().findViewById(R.id.choose_exist));
		// The row is stored here because the crop reply only carries its id.
		long id = FloatingApp.dbHelper.insertIconBitmap(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
		// Request code 1005 is the gallery pick and 1006 the crop; the panel flag marks a panel
		// crop.
		pickAndCrop(1005, 1006, true, id);
		assertEquals(id, prefs.getPanelBgId());
		assertEquals(id, ((PanelStyle) bg4.getTag()).styleId);
		assertEquals(View.VISIBLE, view(R.id.cus_panel_bg).getVisibility());
	}

	// Job 4: the panel alpha bar shows 0-100 % of the stored alpha 20-100, also on the next visit.
	@Test
	public void panelAlphaBarMapsOntoTwentyToHundred() {
		open();
		tap(view(R.id.cus_indicator1));
		// Stored alpha = 20 + progress * 80 / 100, so 50 % gives 20 + 40 = 60.
		drag(bar(R.id.cus_panelbg_0, R.id.seekbar_alpha), 50);
		assertEquals(60, prefs.getPanelAlpha());
		assertEquals("50%", ((TextView) panelOf(R.id.cus_panelbg_0).findViewById(R.id.seekbar_alpha_prg)).getText().toString());
		// The new visit maps the stored 60 back to progress 50.
		open();
		tap(view(R.id.cus_indicator1));
		assertEquals(50, bar(R.id.cus_panelbg_0, R.id.seekbar_alpha).getProgress());
	}

	// Job 5: the bars and the built-in looks restyle the point; a bought custom icon comes from the
	// gallery through the crop, is used, and goes with a long press.
	@Test
	public void pointPage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		open();
		tap(view(R.id.cus_indicator3));
		shadowOf(app).clearStartedServices();
		// The point's size and alpha bars store their percent unchanged.
		drag(bar(R.id.point_def, R.id.seekbar_size), 30);
		assertEquals(30, prefs.getSize());
		assertEquals("RESIZE", shadowOf(app).getNextStartedService().getAction());
		drag(bar(R.id.point_def, R.id.seekbar_alpha), 80);
		assertEquals(80, prefs.getAlpha());
		assertEquals("ALPHA", shadowOf(app).getNextStartedService().getAction());
		tap(view(R.id.point_6));
		assertEquals(3, prefs.getPointId());
		assertEquals("POINT_ICON", shadowOf(app).getNextStartedService().getAction());

		tap(addButton(R.id.point_def, 0));
		InAppBillingService.setOwned("floating_touch_diy_point");
		ok(); // without a camera app, straight to the gallery
		Bitmap icon = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		long id = FloatingApp.dbHelper.insertIconPair(icon, icon);
		// Request code 1001 is the gallery pick and 1002 the crop, without the panel flag.
		pickAndCrop(1001, 1002, false, id);
		// A custom icon sets type 1; deleting it below returns type and id to 0.
		assertEquals(1, prefs.getPointIdType());
		assertEquals(id, prefs.getPointId());
		assertEquals(id, ((BitmapHolder) view(R.id.point_8).getTag()).id);
		view(R.id.point_8).performLongClick();
		ok();
		assertTrue(FloatingApp.dbHelper.queryIcons().isEmpty());
		assertEquals(0, prefs.getPointIdType());
		assertEquals(0, prefs.getPointId());

		// Auto hide is not owned, so its row asks for the shop.
		tap(view(R.id.pref_auto_hide_container));
		assertTrue(dialog() instanceof ShopDialog);
	}

	// Job 6: after an upgrade the what's-new dialog shows; the shop lists the eight items with
	// prices, the selected one described, and unpaid nothing unlocks. The settings button, the
	// promotion row and a "to_pro_page" intent.
	@Test
	public void shopAndPageButtons() {
		// A stored version code older than the app's makes the page show what's new.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("version_code", 1).commit();
		start();
		WebView whatsNew = (WebView) ((ViewGroup) dialog().findViewById(R.id.container)).getChildAt(0);
		assertEquals(AppUtils.readAsset(page, "whatsnew.txt"), shadowOf(whatsNew).getLastLoadData().data);

		tap(view(R.id.shop));
		ListView list = dialog().findViewById(R.id.list);
		HashSet<Integer> ids = new HashSet<Integer>();
		for (int i = 0; i < list.getCount(); i++) {
			ids.add(((ShopItem) list.getItemAtPosition(i)).id);
		}
		assertEquals(8, ids.size());
		// With the list unscrolled, child index equals list position.
		View premium = list.getChildAt(0);
		assertEquals("$3.99", ((TextView) premium.findViewById(R.id.price)).getText().toString());
		assertEquals(View.VISIBLE, premium.findViewById(R.id.description).getVisibility());
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.description).getVisibility());
		// Buy with nothing owned in the store leaves the license unbought.
		ok();
		assertFalse(FloatingApp.hasPurchased(page, "floating_touch_license_v2"));

		tap(view(R.id.more));
		assertEquals(SettingsActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
		// The promotion is due until its row is tapped.
		assertTrue(prefs.isSoloAdsDue());
		tap(view(R.id.promotion));
		assertFalse(prefs.isSoloAdsDue());

		// A fresh page started with this action opens the shop by itself.
		Robolectric.buildActivity(FloatingCusPage.class, new Intent("to_pro_page")).setup();
		idle();
		assertTrue(dialog() instanceof ShopDialog);
	}

	// Job 7: where the rules allow, the ads container holds the ad stand-in's banner; buying
	// floating_remove_ads hides it and the promotion row, and the shop shows the item bought.
	@Test
	public void removeAdsHidesAds() {
		open();
		ViewGroup ads = view(R.id.ads_container);
		assertTrue(ads.getChildAt(0) instanceof com.google.android.gms.ads.AdView);
		assertEquals(View.VISIBLE, view(R.id.promotion).getVisibility());
		InAppBillingService.setOwned("floating_remove_ads");
		// Owned in the store first, so Buy on row 7 completes the purchase.
		View row = shopRow(7);
		assertEquals("floating_remove_ads", ((ShopItem) row.getTag()).featureKey);
		((ListView) dialog().findViewById(R.id.list)).performItemClick(row, 7, 0);
		ok();
		assertEquals(View.GONE, ads.getVisibility());
		assertEquals(View.GONE, view(R.id.promotion).getVisibility());
		// A bought item's price is drawn in this colour.
		assertEquals(0xffb2cb39, ((TextView) shopRow(7).findViewById(R.id.price)).getCurrentTextColor());
	}

	// A returning user starts the app from the launcher: MainActivity opens the customize page.
	private void open() {
		// Storing the current version codes keeps the what's-new dialog away (compare
		// shopAndPageButtons).
		prefs.saveVersionCodes(app);
		start();
	}

	private void start() {
		try {
			AppState.newProcess(); // so the page registers the package receiver on this app
			AppState.awaitAppLists();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		// MainActivity starts the customize page; that intent is handed on, so the page gets what
		// MainActivity sent.
		Robolectric.buildActivity(MainActivity.class).setup();
		page = Robolectric.buildActivity(FloatingCusPage.class, shadowOf(app).getNextStartedActivity()).setup().get();
		idle();
		pie = view(R.id.cus_piemenu);
	}

	private static void idle() {
		// Two seconds of main-looper time runs the posted and delayed work, such as animations,
		// that a tap sets off.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
	}

	private <T extends View> T view(int id) {
		return page.findViewById(id);
	}

	private static void tap(View v) {
		v.performClick();
		idle();
	}

	private static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	// The right button: OK in the page's dialogs, Buy in the shop.
	private static void ok() {
		tap(dialog().findViewById(R.id.right));
	}

	private FloatingItem slot(int pos) {
		// Folder -1 holds the centre panel's slots, as in Job 2.
		return FloatingDbHelper.loadFolderItems(app, -1).get(pos);
	}

	private List<Integer> dbIds(long folder) {
		List<Integer> ids = new ArrayList<Integer>();
		for (FloatingItem fi : FloatingDbHelper.loadFolderItems(app, folder)) {
			ids.add(fi.getActionId());
		}
		return ids;
	}

	private List<Integer> pieIds() {
		List<Integer> ids = new ArrayList<Integer>();
		for (FloatingItemView pi : pie.getItems()) {
			ids.add(pi.getId());
		}
		return ids;
	}

	private void assertPage(ViewPager pager, int index) {
		assertEquals(index, pager.getCurrentItem());
		int hl = page.getResources().getColor(R.color.cus_indicator_title_color_hl);
		int[] tabs = { R.id.cus_indicator1, R.id.cus_indicator2, R.id.cus_indicator3 };
		for (int i = 0; i < 3; i++) {
			// Exactly the shown page's tab is highlighted; the other two are not.
			assertEquals(i == index, ((TextView) view(tabs[i])).getCurrentTextColor() == hl);
		}
	}

	private static int resOf(ImageView v) {
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	// A finger on the slot's icon in the centre pie: a tap, or held for a long press.
	private void touch(int pos, boolean hold) {
		FloatingItemView slot = pie.getItems().get(pos);
		// The centre of the slot's icon, so the pie hits that slot.
		float x = slot.getIconX() + slot.getView().getWidth() / 2f;
		float y = slot.getIconY() + slot.getView().getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		pie.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// 1000 ms outlasts the platform's long-press timeout; 50 ms stays well under it.
		ShadowLooper.idleMainLooper(hold ? 1000 : 50, TimeUnit.MILLISECONDS);
		pie.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	// Taps the slot, then the chooser's tab and its row; returns the row.
	private View pickRow(int pos, int tab, int row) {
		touch(pos, false);
		tap(view(tab));
		return clickRow(row);
	}

	private View clickRow(int row) {
		ViewPager chooser = view(R.id.action_pager);
		ListView list = null;
		for (int i = 0; i < chooser.getChildCount(); i++) {
			// the page the chooser scrolls to (drawing, which moves the scroll, does not run here)
			if (chooser.getChildAt(i).getLeft() == chooser.getCurrentItem() * chooser.getWidth()) {
				list = (ListView) chooser.getChildAt(i);
			}
		}
		// Children are counted from the first visible row, so the row must already be laid out.
		View v = list.getChildAt(row - list.getFirstVisiblePosition());
		list.performItemClick(v, row, list.getItemIdAtPosition(row));
		idle();
		return v;
	}

	// Opens the shop from the title bar and scrolls to the row.
	private View shopRow(int row) {
		tap(view(R.id.shop));
		ListView list = dialog().findViewById(R.id.list);
		// Scrolls so the row has a child view to return.
		list.setSelection(row);
		idle();
		return list.getChildAt(row - list.getFirstVisiblePosition());
	}

	private IntentForResult next(int requestCode) {
		IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
		assertEquals(requestCode, started.requestCode);
		return started;
	}

	// The gallery answers with a picture, then the crop with the id of the row it stored.
	private void pickAndCrop(int pickCode, int cropCode, boolean panel, long id) {
		// This URI is only passed on to the crop and checked there; it is never read.
		Uri picture = Uri.parse("content://media/external/images/media/3");
		reply(next(pickCode), new Intent().setData(picture));
		IntentForResult crop = next(cropCode);
		assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
		assertEquals(picture, crop.intent.getData());
		assertEquals(panel, crop.intent.getBooleanExtra("panel_crop", false));
		// The crop answers with the stored row's id under "point_icon_id", for panels too.
		reply(crop, new Intent().putExtra("point_icon_id", id));
	}

	private void reply(IntentForResult started, Intent data) {
		shadowOf(page).receiveResult(started.intent, Activity.RESULT_OK, data);
		idle();
	}

	private View panelOf(int viewInPanel) {
		// Two levels up from a thumbnail is the page that holds it.
		return (View) view(viewInPanel).getParent().getParent();
	}

	// The left and the right page both have an alpha bar.
	private SeekBar bar(int viewInPanel, int id) {
		return (SeekBar) panelOf(viewInPanel).findViewById(id);
	}

	// The n-th add button the page placed among the thumbnails of the page holding viewInPanel.
	private View addButton(int viewInPanel, int n) {
		ViewGroup panel = (ViewGroup) panelOf(viewInPanel);
		for (int i = 0; i < panel.getChildCount(); i++) {
			View row = panel.getChildAt(i);
			for (int j = 0; row instanceof RelativeLayout && j < ((ViewGroup) row).getChildCount(); j++) {
				// n counts the FrameLayouts in RelativeLayout rows, top to bottom: n 0 is the
				// first add button, n 1 the second.
				if (((ViewGroup) row).getChildAt(j) instanceof FrameLayout && n-- == 0) {
					return ((ViewGroup) row).getChildAt(j);
				}
			}
		}
		return null;
	}

	private static void drag(SeekBar bar, int percent) {
		// x = left padding + track width * percent / 100; for example, width 300 with 16 px
		// padding each side at 50 % gives 16 + 134 = 150.
		float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * percent / 100f;
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
		// A down and an up at the same x set the progress without any move events.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
		idle();
	}
}
