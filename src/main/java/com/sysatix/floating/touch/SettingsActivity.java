/*
 * Runs the settings screen for the floating point. Each switch is loaded from AppPreferences, and
 * its changes come back through onYesOrNoChanged, which saves the preference and starts or stops
 * PointService. Three pages share one ViewAnimator: the main settings, the custom click actions
 * and the auto-hide app grid. currentPage decides whether the title click and the back key finish
 * the activity or return to the main page. onCreate registers the activity with FloatingApp as an
 * update and intent listener, and onDestroy removes it. onUpdated shows or hides the rows that
 * depend on purchases.
 */
package com.sysatix.floating.touch;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.sysatix.floating.touch.ads.AppController;
import com.facebook.ads.AdView;

import java.util.ArrayList;

import wei.mark.standout.StandOutWindow;

public class SettingsActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, FloatingApp.IntentListener, FloatingApp.UpdateListener, YesOrNoButton.OnYesOrNoChangeListener, AppController.ActionListener {

	/**
	 * Shared preferences singleton. Every switch takes its starting state from here, and every
	 * change is written back here.
	 */
	private AppPreferences appPrefs = AppPreferences.getInstance();
	
	/**
	 * These indexes go straight to ViewAnimator.setDisplayedChild, so their order must match the
	 * order of the children of R.id.content.
	 */
	private static final int PAGE_SETTINGS = 0;
	private static final int PAGE_CUSTOM_CLICK = 1;
	private static final int PAGE_AUTO_HIDE = 2;

	private ViewAnimator contentAnimator;

	private TextView titleText;
	private View enableContainer;
	private YesOrNoButton enableSwitch;
	private View autoContainer;
	private YesOrNoButton notificationSwitch;
	private YesOrNoButton autoSwitch;
	private YesOrNoButton dockSwitch;
	private YesOrNoButton animSwitch;
	private YesOrNoButton moveSwitch;
	private YesOrNoButton rememberSwitch;
	private TextView autoText;
	private TextView moveText, rememberText;
	private TextView aboutText, notificationText;
	private View customPointContainer;
	private ImageView customPointFlag;
	private View autoHideContainer;
	private ImageView autoHideFlag;
	private View removeAdsContainer;
	private TextView uninstallText, checkText;
	private ViewGroup adsContainer;
	private TextView doubleClickValue, longClickValue;
	private ActionSelectDialog actionDialog;
	private GridView appsGrid;
	private PointService.AppListAdapter appListAdapter;
	private com.google.android.gms.ads.AdView adMobView;
	private CustomDialog customDialog;
	private AdView fbAdView;
	private Animation slideLeftToRightIn;
	private Animation slideLeftToRightOut;
	private Animation slideRightToLeftIn;
	private Animation slideRightToLeftOut;

	/**
	 * Only an unforced showPage updates this. A page opened from the "page_index" launch extra
	 * leaves it at PAGE_SETTINGS, so the back key or a title click finishes the activity from that
	 * page.
	 */
	private int currentPage = PAGE_SETTINGS;

	// Maps a point action code to the string resource of its label, 0 if unknown.
	private int actionLabelRes(int action) {
		switch (action) {
			case 0:
				return R.string.lock_screen;
			case 1:
				return R.string.home;
			case 2:
				return R.string.clear_m;
			case -3:
				return R.string.hide_point;
			case -1:
				return R.string.no_action;
			case 4:
				return R.string.back;
			case 17:
				return R.string.recent_apps;
			case 20:
				return R.string.expand_status_bar;
			case 23:
				return R.string.apps;
			case 5:
				return R.string.flashlight;
			default:
				return 0;
		}
	}

	/**
	 * Records the page and picks an animation. Callers pass scroll=true when returning to the main
	 * page and false when opening a subpage.
	 */
	private void showPage(int index, boolean scroll) {
		showPage(index, scroll, false);
	}

	/**
	 * Sets the title for the page. The auto-hide page rebuilds its grid every time it is shown, so
	 * blacklisted apps stay listed first. With force=true, currentPage is left alone and no
	 * animation is chosen, so the switch uses whatever animations the animator already has.
	 */
	private void showPage(int index, boolean scroll, boolean force) {
		switch (index) {
			case PAGE_SETTINGS:
				titleText.setText(R.string.settings);
				break;
			case PAGE_CUSTOM_CLICK:
				titleText.setText(R.string.custom_click);
				break;
			case PAGE_AUTO_HIDE:
				setupAppGrid();
				titleText.setText(R.string.auto_hide_tip);
				break;
		}
		if (!force) {
			currentPage = index;
			// The flag is inverted here. Returning to settings calls showPage(PAGE_SETTINGS,
			// true), which calls setPageAnimation(false) and gives the left-to-right slide.
			// Opening a subpage passes false, which gives the right-to-left slide.
			setPageAnimation(!scroll);
		}
		contentAnimator.setDisplayedChild(index);
	}

	/**
	 * Relies on loadAnimations having run. onCreate calls it before the first showPage.
	 */
	private void setPageAnimation(boolean scroll) {
		if (contentAnimator != null) {
			if (scroll) {
				contentAnimator.setInAnimation(slideRightToLeftIn);
				contentAnimator.setOutAnimation(slideRightToLeftOut);
			} else {
				contentAnimator.setInAnimation(slideLeftToRightIn);
				contentAnimator.setOutAnimation(slideLeftToRightOut);
			}
		}
	}
	
	/**
	 * The dialog is built once and reused. Its dismiss listener refreshes both labels, so whatever
	 * the dialog saved appears as soon as it closes. onClick passes 0 for the double click and 1
	 * for the long press.
	 */
	private void showActionDialog(int id) {
		if (actionDialog == null) {
			actionDialog = new ActionSelectDialog(this);
			actionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					refreshActionLabels();
				}
			});
		}
		actionDialog.showForAction(id);
	}

	private void loadAnimations() {
		slideLeftToRightIn = AnimationUtils.loadAnimation(this, R.anim.content_left2right_in);
		slideLeftToRightOut = AnimationUtils.loadAnimation(this, R.anim.content_left2right_out);
		slideRightToLeftIn = AnimationUtils.loadAnimation(this, R.anim.content_right2left_in);
		slideRightToLeftOut = AnimationUtils.loadAnimation(this, R.anim.content_right2left_out);
	}

	/**
	 * Reads both actions from preferences and turns each into a label through actionLabelRes. It
	 * runs in onCreate and after each close of the action dialog.
	 */
	private void refreshActionLabels() {
		doubleClickValue.setText(actionLabelRes(appPrefs.getDoubleClickAction()));
		longClickValue.setText(actionLabelRes(appPrefs.getLongPressAction()));
	}

	/**
	 * The first call creates the adapter, loads it and attaches it to the grid. Later calls only
	 * replace its items and notify, so the grid keeps the same adapter.
	 */
	private void setupAppGrid() {
		if (appListAdapter == null) {
			appListAdapter = new PointService.AppListAdapter(this);
			appListAdapter.load();
			appListAdapter.setItems(getAppList());
			appsGrid.setAdapter(appListAdapter);
		} else {
			appListAdapter.setItems(getAppList());
			appListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * A new dialog is built only when none is showing, so requests from both the launch extra and
	 * onNewIntent cannot stack dialogs. Cancel has no listener.
	 */
	private void showNotificationDialog() {
		if (customDialog == null || !customDialog.isShowing()) {
			customDialog = new CustomDialog(this);
			customDialog.show();
			customDialog.setTitle(R.string.setting_stay_in_notification);
			customDialog.setContentRes(R.string.setting_stay_in_notification_dialog_msg);
			customDialog.setTitleIconRes(R.drawable.ic_popup_question);
			customDialog.setButtons(getString(R.string.cancel), null, getString(R.string.ok), new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// If the switch reports this animation to onYesOrNoChanged, the status is
					// false there and is ignored, so the preference flips only once.
					toggleNotificationSetting();
					YesOrNoButton yn = (YesOrNoButton) findViewById(R.id.notification_yn);
					yn.startToggleAnimation();
				}
			});
		}
	}

	/**
	 * Flips the notification preference. PointService.launchService is called only while the point
	 * is enabled.
	 */
	private void toggleNotificationSetting() {
		appPrefs.setNotificationEnabled(!appPrefs.isNotificationEnabled());
		if (appPrefs.isEnabled()) {
			PointService.launchService(this);
		}
	}

	// Blacklisted apps are listed before the others.
	private ArrayList<ResolveInfo> getAppList() {
		if (FloatingApp.isBlacklistEmpty()) {
			return FloatingApp.appList;
		} else {
			ArrayList<ResolveInfo> blackList = new ArrayList<ResolveInfo>();
			ArrayList<ResolveInfo> whiteList = new ArrayList<ResolveInfo>();
			for (ResolveInfo info : FloatingApp.appList) {
				if (FloatingApp.isBlacklisted(info.activityInfo.packageName)) {
					blackList.add(info);
				} else {
					whiteList.add(info);
				}
			}
			ArrayList<ResolveInfo> list = new ArrayList<ResolveInfo>();
			list.addAll(blackList);
			list.addAll(whiteList);
			return list;
		}
	}

	@Override
	public void onUpdated() {
		if (FloatingApp.hasPurchased(this, "floating_custom_click")) {
			if (!AppPreferences.getInstance().isNewNotifPointCus()) {
				customPointFlag.setVisibility(View.GONE);
			} else {
				customPointFlag.setVisibility(View.VISIBLE);
				customPointFlag.setImageResource(R.drawable.ic_new_notif);
			}
		} else {
			customPointFlag.setVisibility(View.VISIBLE);
		}
		if (FloatingApp.hasPurchased(this, "floating_black_list")) {
			if (!AppPreferences.getInstance().isNewNotifAutoHide()) {
				autoHideFlag.setVisibility(View.GONE);
			} else {
				autoHideFlag.setVisibility(View.VISIBLE);
				autoHideFlag.setImageResource(R.drawable.ic_new_notif);
			}
		} else {
			autoHideFlag.setVisibility(View.VISIBLE);
		}
		if (FloatingApp.hasPurchased(this, "floating_remove_ads")) {
			removeAdsContainer.setVisibility(View.GONE);
			findViewById(R.id.remove_ads_divider).setVisibility(View.GONE);
			adsContainer.setVisibility(View.GONE);
		}
		if (FloatingApp.hasPurchased(this, "floating_multiple_panel")) {
			findViewById(R.id.pref_pr_container).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.pref_pr_container).setVisibility(View.GONE);
		}
	}

	@Override
	public void onIntent(Context context, Intent intent, boolean isUpdated) {
		if (appListAdapter != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					appListAdapter.setItems(getAppList());
					appListAdapter.notifyDataSetInvalidated();
				}
			});
		}
	}

	@Override
	public void onYesOrNoChanged(View button, Boolean status) {
		switch (button.getId()) {
			case R.id.enable_yn:
				if (!status) {
					StandOutWindow.closeAll(getApplicationContext(), PointService.class);
				} else {
					PointService.show(getApplicationContext(), PointService.class, 0);
				}
				autoSwitch.setYesNoEnabled(status);
				autoContainer.setEnabled(status);
				autoText.setEnabled(status);
				ActivityHelper.trackEvent(this, status ? "enable_point" : "disable_point");
				appPrefs.setEnabled(status);
				break;
			case R.id.auto_yn:
				ActivityHelper.trackEvent(this, status ? "enable_auto_launch" : "disable_auto_launch");
				appPrefs.setAutoStart(status);
				break;
			case R.id.dock_yn:
				appPrefs.setPointDock(status);
				// Only turning docking on sends the "DOCKTO" action to PointService. Turning it
				// off just saves the preference.
				if (status) startService(new Intent(this, PointService.class).setAction("DOCKTO"));
				ActivityHelper.trackEvent(this, status ? "enable_point_dock" : "disable_point_dock");
				break;
			case R.id.pa_yn:
				appPrefs.setPanelAnimation(status);
				ActivityHelper.trackEvent(this, status ? "enable_panel_animation" : "disable_panel_animation");
				break;
			case R.id.pm_yn:
				appPrefs.setPanelMovable(status);
				ActivityHelper.trackEvent(this, status ? "enable_panel_move" : "disable_panel_move");
				break;
			case R.id.pr_yn:
				appPrefs.setPanelRemember(status);
				ActivityHelper.trackEvent(this, status ? "enable_panel_remember" : "disable_panel_remember");
				break;
			case R.id.notification_yn:
				// Only the switch turning on flips the preference here. Turning it off goes
				// through showNotificationDialog, whose OK button does the flip itself.
				if (status) {
					toggleNotificationSetting();
				}
				break;
		}
	}

	@Override
	public void setFbAdView(AdView adView) {
		fbAdView = adView;
	}

	@Override
	public void setAdMobView(com.google.android.gms.ads.AdView adView) {
		adMobView = adView;
	}

	@Override
	public Context getContext() {
		return this;
	}

	@Override
	public ViewGroup getAdsContainer() {
		return adsContainer;
	}

	@Override
	public String getPlacementName() {
		// The same placement name is used to load the interstitial in onCreate and to show it in
		// finish.
		return "settings";
	}

	@Override
	public String getFbPlacementId() {
		return "YOUR_FB_PLACEMENT_ID";
	}

	@Override
	public AdView getFbAdView() {
		return fbAdView;
	}

	@Override
	public void finish() {
		super.finish();
		AppController.showInterstitial(getPlacementName());
	}

	@Override
	public com.google.android.gms.ads.AdView getAdMobView() {
		return adMobView;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!FloatingApp.handleActivityResult(this, requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onClick(View view) {
		if (view == enableContainer) {
			enableSwitch.startToggleAnimation();
		} else if (view == autoContainer) {
			autoSwitch.startToggleAnimation();
		} else if (view == uninstallText) {
			ActivityHelper.trackEvent(this, "uninstall");
			// An active device admin cannot be uninstalled, so the LockScreenAdmin component is
			// deactivated before the delete screen opens. If that removal or the launch throws,
			// the security settings screen opens instead.
			DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
			ComponentName deviceAdmin = new ComponentName(getPackageName(), LockScreenAdmin.class.getName());
			Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + getPackageName()));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (dpm.isAdminActive(deviceAdmin)) {
				try {
					dpm.removeActiveAdmin(deviceAdmin);
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
					Intent securityIntent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
					securityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(securityIntent);
				}
			} else {
				startActivity(intent);
			}
		} else if (view == aboutText) {
			Intent intent = new Intent();
			intent.setClassName(this, WebViewActivity.class.getName());
			intent.putExtra("file", "about");
			startActivity(intent);
		} else if (view.getId() == R.id.title) {
			if (currentPage == PAGE_SETTINGS) {
				finish();
			} else {
				showPage(PAGE_SETTINGS, true);
			}
		} else if (view.getId() == R.id.pref_dock_container) {
			dockSwitch.startToggleAnimation();
		} else if (view.getId() == R.id.pref_pa_container) {
			animSwitch.startToggleAnimation();
		} else if (view.getId() == R.id.pref_pm_container) {
			moveSwitch.startToggleAnimation();
			// Clears any compound drawable on the label once the row has been used.
			moveText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		} else if (view.getId() == R.id.pref_pr_container) {
			rememberSwitch.startToggleAnimation();
			rememberText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		} else if (view.getId() == R.id.pref_cus_point_container) {
			// The "new" marker preference is cleared before the purchase check, so even a visit
			// without the purchase clears it. Without the purchase, the shop gets a runnable that
			// repeats this click through performClick, which runs this branch again.
			AppPreferences.getInstance().setNewNotifPointCus(false);
			if (FloatingApp.hasPurchased(this, "floating_custom_click")) {
				showPage(PAGE_CUSTOM_CLICK, false);
				customPointFlag.setVisibility(View.GONE);
			} else {
				Runnable action = new Runnable() {
					@Override
					public void run() {
						customPointContainer.performClick();
					}
				};
				FloatingApp.showShop(this, 100005, action, "cus_point_action_settings");
			}
		} else if (view.getId() == R.id.pref_auto_hide_container) {
			// Same flow as the custom click row, but for the auto-hide page.
			AppPreferences.getInstance().setNewNotifAutoHide(false);
			if (FloatingApp.hasPurchased(this, "floating_black_list")) {
				autoHideFlag.setVisibility(View.GONE);
				showPage(PAGE_AUTO_HIDE, false);
			} else {
				Runnable action = new Runnable() {
					@Override
					public void run() {
						autoHideContainer.performClick();
					}
				};
				FloatingApp.showShop(this, 100006, action, "auto_hide_point_setting");
			}
		} else if (view.getId() == R.id.point_double_click) {
			showActionDialog(0);
		} else if (view.getId() == R.id.point_long_click) {
			showActionDialog(1);
		} else if (view == removeAdsContainer) {
			FloatingApp.showShop(this, 100007, null, "remove_ads");
		} else if (view == checkText || view.getId() == R.id.pref_check_container) {
			ActivityHelper.checkUpgrade(this);
			if (appPrefs.isNewNotifUpdate()) {
				checkText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				appPrefs.setNewNotifUpdate(false);
			}
		} else if (view.getId() == R.id.pref_notification_container) {
			// When notifications are on, turning them off goes through the confirmation dialog.
			// When they are off, the switch is animated directly, and onYesOrNoChanged then sees
			// status true.
			if (appPrefs.isNotificationEnabled()) {
				showNotificationDialog();
			} else {
				YesOrNoButton yn = (YesOrNoButton) findViewById(R.id.notification_yn);
				yn.startToggleAnimation();
			}
			notificationText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			appPrefs.setNewNotifNotification(false);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		ActivityHelper.flushEvents(this);
		adsContainer = (ViewGroup) findViewById(R.id.ads_container);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

		FloatingApp.addUpdateListener(this);
		FloatingApp.onActivityCreate(this);
		contentAnimator = (ViewAnimator) findViewById(R.id.content);
		appsGrid = (GridView) findViewById(R.id.apps_grid);
		appsGrid.setOnItemClickListener(this);
		loadAnimations();

		findViewById(R.id.more).setVisibility(View.GONE);
		findViewById(R.id.shop).setVisibility(View.GONE);

		titleText = (TextView) findViewById(R.id.title);
		titleText.setText(R.string.settings);
		titleText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_floating_logo_back, 0, 0, 0);
		titleText.setBackgroundResource(R.drawable.sl_btn);
		titleText.setOnClickListener(this);

		enableContainer = findViewById(R.id.pref_enable_container);
		enableContainer.setOnClickListener(this);
		enableSwitch = (YesOrNoButton) enableContainer.findViewById(R.id.enable_yn);
		enableSwitch.setStatus(appPrefs.isEnabled());
		enableSwitch.setYesOrNoListener(this);
		enableSwitch.setYesNoEnabled(true);

		autoContainer = findViewById(R.id.pref_auto_container);
		autoContainer.setOnClickListener(this);
		autoSwitch = (YesOrNoButton) autoContainer.findViewById(R.id.auto_yn);
		autoSwitch.setStatus(appPrefs.isAutoStart());
		autoSwitch.setYesOrNoListener(this);
		// The auto-start switch, its row and its label start enabled only if the point is enabled,
		// as in the enable_yn branch of onYesOrNoChanged.
		autoSwitch.setYesNoEnabled(appPrefs.isEnabled());

		dockSwitch = (YesOrNoButton) findViewById(R.id.dock_yn);
		dockSwitch.setStatus(appPrefs.isPointDock());
		dockSwitch.setYesOrNoListener(this);
		dockSwitch.setYesNoEnabled(true);
		animSwitch = (YesOrNoButton) findViewById(R.id.pa_yn);
		animSwitch.setStatus(appPrefs.isPanelAnimation());
		animSwitch.setYesOrNoListener(this);
		animSwitch.setYesNoEnabled(true);

		moveText = (TextView) findViewById(R.id.pref_pm);
		moveSwitch = (YesOrNoButton) findViewById(R.id.pm_yn);
		moveSwitch.setStatus(appPrefs.isPanelMovable());
		moveSwitch.setYesOrNoListener(this);
		moveSwitch.setYesNoEnabled(true);

		rememberText = (TextView) findViewById(R.id.pref_pr);
		rememberSwitch = (YesOrNoButton) findViewById(R.id.pr_yn);
		rememberSwitch.setStatus(appPrefs.isPanelRemember());
		rememberSwitch.setYesOrNoListener(this);
		rememberSwitch.setYesNoEnabled(true);

		notificationSwitch = (YesOrNoButton) findViewById(R.id.notification_yn);
		notificationSwitch.setStatus(appPrefs.isNotificationEnabled());
		notificationSwitch.setYesOrNoListener(this);
		notificationSwitch.setYesNoEnabled(true);
		// Touches on the switch are handled by the whole notification row.
		notificationSwitch.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				View notifyLayout = findViewById(R.id.pref_notification_container);
				return notifyLayout.onTouchEvent(event);
			}
		});

		autoText = (TextView) findViewById(R.id.pref_auto);
		autoContainer.setEnabled(appPrefs.isEnabled());
		autoText.setEnabled(appPrefs.isEnabled());

		aboutText = (TextView) findViewById(R.id.pref_about);
		aboutText.setOnClickListener(this);

		customPointFlag = (ImageView) findViewById(R.id.pref_cus_point_flag);
		customPointContainer = findViewById(R.id.pref_cus_point_container);
		customPointContainer.setOnClickListener(this);
		autoHideFlag = (ImageView) findViewById(R.id.pref_auto_hide_flag);
		autoHideContainer = findViewById(R.id.pref_auto_hide_container);
		autoHideContainer.setOnClickListener(this);
		removeAdsContainer = findViewById(R.id.pref_remove_ads_container);
		removeAdsContainer.setOnClickListener(this);
		checkText = (TextView) findViewById(R.id.pref_check);
		checkText.setOnClickListener(this);

		notificationText = (TextView) findViewById(R.id.pref_notification);
		if (appPrefs.isNewNotifUpdate()) {
			checkText.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_new_notif), null);
		}
		if (appPrefs.isNewNotifNotification()) {
			notificationText.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_new_notif), null);
		}

		uninstallText = (TextView) findViewById(R.id.pref_uninstall);
		uninstallText.setOnClickListener(this);

		doubleClickValue = (TextView) findViewById(R.id.point_double_value);
		longClickValue = (TextView) findViewById(R.id.point_long_value);
		refreshActionLabels();

		FloatingApp.addIntentListener(this);
		// The forced call shows the requested page without an animation and leaves currentPage at
		// PAGE_SETTINGS.
		showPage(getIntent().getIntExtra("page_index", PAGE_SETTINGS), false, true);
		if (getIntent().getBooleanExtra("set_notification", false)) {
			// Posting on a view's queue delays the dialog until after onCreate has returned.
			uninstallText.post(new Runnable() {
				@Override
				public void run() {
					showNotificationDialog();
				}
			});
		}
		// The notification row and its divider are hidden unless AppUtils reports Jelly Bean MR2
		// or later.
		if (!AppUtils.isJellyBeanMr2OrLater()) {
			findViewById(R.id.di_notification).setVisibility(View.GONE);
			findViewById(R.id.pref_notification_container).setVisibility(View.GONE);
		}
		AppController.loadInterstitial(this, getPlacementName());
		AppController.loadBanner(this);
		// Runs once here so the current purchase state shows before any update arrives.
		onUpdated();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppController.destroy(this);
		FloatingApp.removeUpdateListener(this);
		FloatingApp.removeIntentListener(this);
		FloatingApp.onActivityDestroyed(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		appListAdapter.onItemClicked(view, position);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			switch (currentPage) {
				case PAGE_CUSTOM_CLICK:
				case PAGE_AUTO_HIDE: {
					showPage(PAGE_SETTINGS, true);
					return true;
				}
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent.getBooleanExtra("set_notification", false)) {
			showNotificationDialog();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		ActivityHelper.endSession(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ActivityHelper.startSession(this);
	}
}
