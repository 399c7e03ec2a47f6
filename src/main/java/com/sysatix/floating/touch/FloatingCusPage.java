/*
 * Runs the screen for customizing the floating panel and its floating point. A three-page pager
 * shows the left page (panel background, colour and transparency), the centre page (an editable
 * pie of slots that can be switched between three panels) and the right page (point icon, size and
 * transparency). Tapping a slot stores it in pressingItem and switches contentSwitcher to mode 1,
 * a second pager listing actions, apps and shortcuts. Choosing a row rewrites that item in
 * FloatingApp.dbHelper, rebuilds its view in both pie menus, returns to mode 0 and sends an intent
 * action to PointService. Image choices go through onActivityResult request codes 1000 to 1006,
 * chained through CropImageActivity, and paid features go through FloatingApp.hasPurchased and
 * openShop.
 */
package com.sysatix.floating.touch;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;
import android.widget.ViewSwitcher;

import com.sysatix.floating.touch.AppPreferences.PanelStyle;
import com.sysatix.floating.touch.ads.AppController;
import com.sysatix.floating.touch.BatteryLevelReceiver.OnBatteryChangeListener;
import com.sysatix.floating.touch.photo.CropImageActivity;
import com.facebook.ads.AdView;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SVBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Implements every listener the screen needs. It registers itself with FloatingApp (update and
 * intent listeners) and with the battery receiver in onCreate, and removes itself from them in
 * onDestroy.
 */
public class FloatingCusPage extends BaseActivity implements
			OnPageChangeListener, OnClickListener, OnLongClickListener,
			OnSeekBarChangeListener, FloatingApp.IntentListener, FloatingApp.UpdateListener,
			PieMenu.ItemListener, AppController.ActionListener, OnBatteryChangeListener {
	private TextView titleView;
	private View actionTab1;
	private View actionTab2;
	private View actionTab3;
	
	private PieMenu centerPieMenu;
	private ImageView settingsBtn;
	private ImageView shopBtn;
	
	private TextView customTab1;
	private TextView customTab2;
	private TextView customTab3;
	private FloatingItemView addButtonView;
	private ImageView goLeft;
	private ImageView goRight;
	private ImageView indicatorLeft;
	private ImageView indicatorCenter;
	private ImageView indicatorRight;
	private ImageView selectedIndicator;
	/**
	 * Index of the child shown by contentSwitcher. 0 is the customize pages and 1 is the
	 * action/app/shortcut picker. onPageSelected, onKeyUp and onNewIntent branch on it, so
	 * switchPage must be the only place that changes it.
	 */
	private int currentMode = 0;
	/**
	 * Top-level items of the panel currently selected by the indicators (folder id -1 centre, -2
	 * left, -3 right). refreshPointPage and refreshColorPie both rebuild their pie from this list,
	 * so the left preview pie mirrors whatever was loaded last.
	 */
	private ArrayList<FloatingItem> cusItems = null;
	private ViewAnimator contentSwitcher;
	private ViewPager customPager;
	private ViewPager actionPager;
	private ActionAdapter actionAdapter;
	private AppListAdapter appAdapter;
	private AppListAdapter shortcutAdapter;
	/**
	 * Pixel size of one pie item, read from R.dimen.qc_item_size in onCreate. It is passed to
	 * every FloatingActions.createView call so both pies and the add button use the same size.
	 */
	private int qcItemSize;
	private Button buyButton;
	private View promotionView;
	/**
	 * The shortcut-provider activity the user chose. It is kept across the ACTION_CREATE_SHORTCUT
	 * round trip (request 1003) and through instance state, because applyShortcut reads its
	 * package and stores it on the item.
	 */
	private ResolveInfo shortcutInfo;
	
	/**
	 * The four slide animations are loaded once by loadAnimations. setAnimations chooses the
	 * in/out pair for each contentSwitcher change.
	 */
	private Animation inLeft;
	
	private Animation outLeft;
	private Animation inRight;
	private Animation outRight;
	
	private View leftPanelView;
	private PieMenu leftPieMenu;
	private ImageView leftPanelBg;
	/**
	 * Panel styles loaded from the database. Style i is shown in panelBgi, and applyPanelStyle and
	 * addColorPanel append to the list, so list order and slot order must stay in step.
	 */
	private ArrayList<PanelStyle> panelStyles;
	private ImageView panelBg0;
	private ImageView panelBg1;
	private ImageView panelBg2;
	private ImageView panelBg3;
	private ImageView panelBg4;
	private ImageView panelBg5;
	private ImageView panelBg6;
	private ImageView panelBg7;
	private ImageView panelBg8;
	private ImageView panelBg9;
	private ImageView panelBg10;
	private ImageView panelBg11;
	private ImageView panelBg12;
	private ImageView panelBg13;
	private ImageView centerPanelBg;
	/**
	 * The style applied to both pies. loadPanelStyles sets it to a default when no stored id
	 * matches, so applyPanelBg can dereference it without a null check.
	 */
	private PanelStyle selectedStyle;
	private View centerPanelView;
	private View rightPanelView;
	private ImageView customIcon0;
	private ImageView customIcon1;
	private ImageView customIcon2;
	private ImageView customIcon3;
	
	/**
	 * Custom point icons from the database. refreshPointIcons shows them in the four customIcon
	 * slots by index, and the BitmapHolder is also stored as each view's tag.
	 */
	private ArrayList<BitmapHolder> pointIcons;
	private ImageView previewPoint;
	private SeekBar panelAlphaSeek;
	private TextView panelAlphaText;
	private SeekBar sizeSeek;
	private TextView sizeText;
	private SeekBar pointAlphaSeek;
	private TextView pointAlphaText;
	private ViewSwitcher pointSwitcher;
	private ViewGroup pointIconBtn;
	private ViewGroup bgBtn;
	private ViewSwitcher bgSwitcher;
	private ViewGroup colorBtn;
	private ViewSwitcher colorSwitcher;
	private ImageView normalArrow;
	private ImageView selectedArrow;
	private View cusPointContainer;
	private ImageView cusPointFlag;
	private View autoHideContainer;
	private ImageView autoHideFlag;
	/**
	 * iconBtnSize and iconSize come from dimensions in onCreate. Their difference is used to
	 * centre the larger add buttons over a smaller icon slot.
	 */
	private int iconBtnSize;
	private int iconSize;
	/**
	 * File path the camera app is told to write to. It is saved in instance state so the result of
	 * request 1000 or 1004 can still find the photo if the activity was recreated while the camera
	 * ran.
	 */
	private String lastPhotoPath;
	private CustomDialog imageDialog;
	private CustomDialog confirmDialog;
	private ColorPicker colorPicker;
	private CustomDialog colorDialog;
	private FolderPickerDialog folderDialog;
	private ViewGroup adsContainer;
	private AdView fbAdView;
	private com.google.android.gms.ads.AdView adMobView;
	/**
	 * The slot being edited. onItemClick sets it before mode 1 opens; the list click handlers,
	 * applyShortcut and selectFolder then rewrite it, and isSpecialPage reads its folder id. It is
	 * also saved across recreation.
	 */
	private FloatingItem pressingItem;
	private View overlayView;
	/**
	 * Timestamp of the last accepted click in isFastClick. It starts at 0, so the first click is
	 * never treated as fast.
	 */
	private long lastClickTime = 0L;
	
	/**
	 * Lowest panel alpha, in percent. The panel slider's 0–100 range is mapped onto minAlpha..100
	 * when stored and mapped back by alphaToPercent.
	 */
	private int minAlpha = 20; // 20%
	
	/**
	 * Swaps the two children of bgSwitcher and re-posts itself every 2 seconds on leftPanelView,
	 * so the background button keeps alternating its two images. attachBgButton first posts it 1
	 * second after creating the button.
	 */
	private Runnable bgFlipper = new Runnable() {
		
		@Override
		public void run() {
			if (bgSwitcher.getDisplayedChild() == 0) {
				bgSwitcher.showNext();
			} else {
				bgSwitcher.showPrevious();
			}
			leftPanelView.postDelayed(bgFlipper, 2000);
		}
	};
	
	/**
	 * Same two-child swap as bgFlipper, but for the colour button. It is started by attachColorBtn
	 * and repeats every 2 seconds.
	 */
	private Runnable colorFlipper = new Runnable() {
		
		@Override
		public void run() {
			if (colorSwitcher.getDisplayedChild() == 0) {
				colorSwitcher.showNext();
			} else {
				colorSwitcher.showPrevious();
			}
			leftPanelView.postDelayed(colorFlipper, 2000);
		}
	};
	
	/**
	 * Same two-child swap, but for the custom point icon button. It is posted on rightPanelView
	 * because that button lives on the right page, and attachPointBtn starts it.
	 */
	private Runnable pointFlipper = new Runnable() {
		
		@Override
		public void run() {
			if (pointSwitcher.getDisplayedChild() == 0) {
				pointSwitcher.showNext();
			} else {
				pointSwitcher.showPrevious();
			}
			rightPanelView.postDelayed(pointFlipper, 2000);
		}
	};
	
	/**
	 * Reapplies selectedStyle to whichever pies are already bound (each page may not exist yet),
	 * then sends "PIEBG" so PointService redraws the floating panel with the new background or
	 * alpha.
	 */
	private void refreshPieBackgrounds() {
		if (centerPieMenu != null) {
			applyPanelBg(centerPieMenu, centerPanelBg);
		}
		if (leftPieMenu != null) {
			applyPanelBg(leftPieMenu, leftPanelBg);
		}
		startService(new Intent(this, PointService.class)
			.setAction("PIEBG"));
	}
	
	/**
	 * Loads the two slide directions. The left2right pair is used when returning to mode 0 and the
	 * right2left pair when opening the picker; see switchPage.
	 */
	private void loadAnimations() {
		inLeft = AnimationUtils.loadAnimation(this,
				R.anim.content_left2right_in);
		outLeft = AnimationUtils.loadAnimation(this,
				R.anim.content_left2right_out);
		inRight = AnimationUtils.loadAnimation(this,
				R.anim.content_right2left_in);
		outRight = AnimationUtils.loadAnimation(this,
				R.anim.content_right2left_out);
	}
	/**
	 * Builds the action pager only the first time mode 1 is shown. Its pages create actionAdapter,
	 * appAdapter and shortcutAdapter, so those fields stay null until then, which is why other
	 * methods null-check them.
	 */
	private void initActionPager() {    
		if (actionPager == null) {
			actionPager = (ViewPager) findViewById(R.id.action_pager);  
			actionPager.setAdapter(new ActionPagerAdapter());
			actionPager.setOnPageChangeListener(this);
			actionPager.setCurrentItem(0);
		}
	}
	
	/**
	 * Asks PointService to refresh with id 1 after an item change, so the floating panel picks up
	 * the rewritten slot.
	 */
	private void notifyPointService() {
		startService(new Intent(this, PointService.class)
			.putExtra("id", 1)
			.setAction("REFRESH"));
	}
	
	/**
	 * Sets the preview to a square whose side is the size PointService computes for the current
	 * point drawable, so the preview follows the size slider.
	 */
	private void resizePointPreview() {
		ViewGroup.LayoutParams lp = previewPoint.getLayoutParams();
		lp.height = lp.width = PointService.getPointSize(
				PointService.getPointDrawable(this, false));
		previewPoint.setLayoutParams(lp);
	}

	/**
	 * Builds the first action-picker page, a list backed by a new ActionAdapter. Choosing a row
	 * either opens folder creation or turns pressingItem into a plain action slot.
	 */
	private View buildActionView() {
		ListView actionView = new ListView(this);
		actionView.setDivider(getResources()
			.getDrawable(R.drawable.di_chooseitem));
		this.actionAdapter = new ActionAdapter();
		actionView.setAdapter(this.actionAdapter);
		actionView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Id -1 comes from ActionAdapter for the "new folder" row. Every other id is an
				// action id from FloatingActions.actionIds.
				final boolean folder = (id == -1L);
				// pressingItem is captured once so that every step below works on the same item,
				// even if the field changes later.
				final FloatingItem item = pressingItem;
				AppLog.verbose("fs", "replacing item pos = " + item.getPosition() + " action_id = " + id + " folder = " + item.getFolder());
				if (folder) {
					showCreateFolder(item);
				} else {
					if (!isFastClick()) {
						// insert the item replacing the item slot.
						FloatingApp.dbHelper.deleteFolderItems(item);
						// doNothing receives the new action id and the item's previous action id
						// before the item is changed; the same call pattern is used in every
						// replace and remove path.
						FloatingActions.doNothing(FloatingCusPage.this, (int) id, item.getActionId());				
						item.setActionId((int) id);
						// Clears the app and shortcut fields and sets type 0, which this file uses
						// for action slots (2 is app, 3 is shortcut, 1 is folder).
						item.setLabel(null);
						item.setPkg(null);
						item.setAct(null);
						item.setResolveInfo(null);
						item.setType(0);
						FloatingApp.dbHelper.updateItem(item);
						// The centre pie is rebuilt with the editable flag true. The left preview
						// pie gets a view built with false, and only when isNotInFolder holds,
						// because that pie only lists the top-level items.
						FloatingItemView pi = FloatingActions.createView(FloatingCusPage.this, 
								qcItemSize, item, true, true);
						AppLog.verbose("fs", "press item is folder? " + item.isFolder() + ":" + item.hasChildren() + " pi view = " + pi.getView());
						centerPieMenu.updateItem(pi, item.getPosition());
						if (leftPieMenu != null && item.isNotInFolder()) {
							pi = FloatingActions.createView(FloatingCusPage.this, 
									qcItemSize, item, false, true);
							leftPieMenu.updateItem(pi, item.getPosition());
						}
						// Returns to the customize pages with the left-to-right slide, then
						// notifies PointService so the floating panel matches the database.
						switchPage(0, true);
						notifyPointService();
					}
				}
			}
		});
		return actionView;
	}
	/**
	 * Builds the apps page from FloatingApp.appList. A row's tag is its ResolveInfo, and
	 * AppListAdapter sets a null tag on the "new folder" row, so the click handler can tell the
	 * rows apart by their tag.
	 */
	private View buildAppView() {
		ListView appListView = new ListView(this);
		this.appAdapter = new AppListAdapter(
				FloatingApp.appList);
		appListView.setAdapter(this.appAdapter);
		appListView.setDivider(getResources()
			.getDrawable(R.drawable.di_chooseitem));
		appListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The row is told apart by its view tag rather than its position, since the folder
				// row only exists on special pages.
				ResolveInfo info = (ResolveInfo) view.getTag();
				final boolean folder = (info == null);
				final FloatingItem item = pressingItem;
				if (folder) {
					showCreateFolder(item);
				} else {
					if (!isFastClick()) {
						// insert the item replacing the item slot.
						FloatingApp.dbHelper.deleteFolderItems(item);
						FloatingActions.doNothing(FloatingCusPage.this, -1, item.getActionId());
						// An action id of -1 marks the slot as no longer holding an action. Type 2
						// with package, activity name and label then describes an app launch
						// target.
						item.setActionId(-1);
						AppLog.verbose("fs", "replacing item id = " + item.getId()
								+ " pos = " + item.getPosition() + " action_id = " + id + " pkg = " + info.activityInfo.packageName
								+ " folder = " + item.getFolder());
						item.setType(2);
						item.setLabel(info.loadLabel(getPackageManager()).toString());
						item.setPkg(info.activityInfo.packageName);
						item.setAct(info.activityInfo.name);
						item.setResolveInfo(info);
						FloatingApp.dbHelper.updateItem(item);
						FloatingItemView pi = FloatingActions.createView(FloatingCusPage.this,
								qcItemSize, item, true, true);
						centerPieMenu.updateItem(pi, item.getPosition());
						if (leftPieMenu != null && item.isNotInFolder()) {
							pi = FloatingActions.createView(FloatingCusPage.this,
									qcItemSize, item, false, true);
							leftPieMenu.updateItem(pi, item.getPosition());
						}
						switchPage(0, true);
						notifyPointService();
					}
				}
			}
		});
		return appListView;
	}

	/**
	 * Builds the shortcuts page. Choosing a shortcut provider only launches its
	 * ACTION_CREATE_SHORTCUT activity for request 1003; the slot is written later, in
	 * applyShortcut, when that activity returns a result.
	 */
	private View buildShortcutView() {
		ListView appListView = new ListView(this);
		this.shortcutAdapter = new AppListAdapter(
				FloatingApp.shortcutList);
		appListView.setAdapter(this.shortcutAdapter);
		appListView.setDivider(getResources()
			.getDrawable(R.drawable.di_chooseitem));
		appListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ResolveInfo info = (ResolveInfo) view.getTag();
				final boolean folder = (info == null);
				final FloatingItem item = pressingItem;
				if (folder) {
					showCreateFolder(item);
				} else {
					if (!isFastClick()) {
						// Stored before launching so that applyShortcut can read the provider's
						// package after the result arrives, even if the activity was recreated in
						// between.
						shortcutInfo = info;
						ActivityInfo activityInfo = shortcutInfo.activityInfo;
				        ComponentName cn = new ComponentName(activityInfo.applicationInfo.packageName,
				                activityInfo.name);
				        Intent intent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
				        intent.setComponent(cn);
				        // Starting the provider can fail, for example if the package was removed
				        // after the list was built; any exception shows app_not_found instead of
				        // crashing.
				        try {
				        	startActivityForResult(intent, 1003);	
				        } catch (Exception e) {
				        	Toast.makeText(getApplicationContext(), 
									R.string.app_not_found, 
									Toast.LENGTH_LONG).show();
				            e.printStackTrace();
				        }
					}
				}
			}
		});
		return appListView;
	}
	
	/**
	 * Shows each feature's "new" badge. When the feature is purchased, the badge uses the
	 * ic_new_notif image and is visible only while its preference flag is set. When it is not
	 * purchased, the badge is always visible with whatever image it already has. A null
	 * cusPointFlag means the right page has not been bound yet.
	 */
	private void updateNewFlags() {
		if (cusPointFlag != null) {
			if (FloatingApp.hasPurchased(this, "floating_custom_click")) {
				if (!AppPreferences.getInstance().isNewNotifPointCus()) {
					cusPointFlag.setVisibility(View.GONE);
				} else {
					cusPointFlag.setVisibility(View.VISIBLE);
					cusPointFlag.setImageResource(R.drawable.ic_new_notif);
				}
			} else {
				cusPointFlag.setVisibility(View.VISIBLE);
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
		}
	}
	
	/**
	 * Removes every ResolveInfo whose package matches and returns how many were removed. It works
	 * in two passes so the list is not modified while it is being iterated. Example: [a(x), b(y),
	 * c(x)] with "x" leaves [b] and returns 2. It is synchronized on the class, shared with
	 * queryActivities.
	 */
	public static synchronized int removeByPackage(ArrayList<ResolveInfo> rlist, String packageName) {
		ArrayList<ResolveInfo> removeList = new ArrayList<ResolveInfo>();
		int totalDeleted = 0;
		for (ResolveInfo ri : rlist) {
	        if (ri.activityInfo.applicationInfo.packageName.equals(packageName)) {
	        	removeList.add(ri);
	        }
		}
		for (ResolveInfo ri : removeList) {
			rlist.remove(ri);
			totalDeleted++;
		}
		return totalDeleted;
	}
	
	/**
	 * Returns null instead of throwing when the id is not found, so callers can treat a missing
	 * icon as no icon.
	 */
	public static Drawable getDrawableSafe(final Resources resources,
			final int id) {
		Drawable d = null;
		try {
			d = resources.getDrawable(id);
		} catch (Resources.NotFoundException e) {
		}
		return d;
	}
	
	/**
	 * Opens the shop for a SKU and passes a runnable that resumes the gated action: 100001 reopens
	 * the point image picker and 100004 clicks the colour button again. When that runnable runs is
	 * decided by FloatingApp.showShop.
	 */
	private void openShop(final int sku, String reason) {
		FloatingApp.showShop(this, sku, new Runnable() {
			
			@Override
			public void run() {
				switch (sku) {
				case 100001:
					pickPointImage();
					break;
				case 100004:
					colorBtn.performClick();
					break;
				default:
					break;
				}
			}
		}, reason);
	}
	
	/**
	 * Places the shared "background" button in grid slot index, which refreshPanelBgs passes as
	 * one past the colour button. It is first removed from any previous parent so it is never
	 * added twice. An index of 13 or more leaves it detached, and a slot not yet laid out (width
	 * 0) retries on the next frame.
	 */
	private void attachBgButton(final int index, final ImageView[] views) {
		if (destroyed) return;
		// detach from parent if exist.		
		ViewGroup vp = ((bgBtn == null) ? null : (ViewGroup) bgBtn.getParent());
		if (vp != null) {
			vp.removeView(bgBtn);
		}   
		if (index < 13) {
			if (views[index].getWidth() == 0) {
				views[index].post(new Runnable() {
					
					@Override
					public void run() {
						attachBgButton(index, views);
					}
				});
			} else {
				// create button if not exist.
				if (bgBtn == null) {
					// Created once and reused. Creating it also starts bgFlipper and shows its
					// "new" badge while isShowCusPanelBg is set.
					bgBtn = (ViewGroup) LayoutInflater.from(this)
							.inflate(R.layout.point_cus_icon_btn, null);
					bgSwitcher = (ViewSwitcher) bgBtn.findViewById(
							R.id.point_cus_icon_switcher);
					bgBtn.setOnClickListener(this);
					leftPanelView.postDelayed(bgFlipper, 1000);
					View newFlag = bgBtn.findViewById(R.id.new_flag);
					if (AppPreferences.getInstance().isShowCusPanelBg()) {
						newFlag.setVisibility(View.VISIBLE);
					}
				}
				// attach button to icon view.
				final RelativeLayout layout = (RelativeLayout) views[index].getParent();
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) bgBtn.getLayoutParams();
				if (lp == null) {
					lp = new RelativeLayout.LayoutParams(iconBtnSize, iconBtnSize);
				}
				// Centres the larger button over the icon. For example, with iconBtnSize 60 and
				// iconSize 48, it starts 6 px left of the icon's left edge, measured inside the
				// row's padding.
				lp.leftMargin = views[index].getLeft() - layout.getPaddingLeft() - (iconBtnSize - iconSize) / 2;
				layout.addView(bgBtn, lp);
			}
		}
	}
	
	/**
	 * The centre pie is updated for the changed package at once. The left preview is rebuilt 2
	 * seconds later, after reloading the top-level items of folder -1.
	 */
	private void refreshAfterPackage(final Context context, String packageName) {
		if (centerPieMenu != null) {
			centerPieMenu.updatePackage(packageName);	
		}
		if (leftPieMenu != null) {
			leftPieMenu.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					cusItems = FloatingDbHelper.loadFolderItems(context, -1L);
					refreshColorPie();
				}
			}, 2000);		
		}
	}

	/**
	 * Appends every activity matching the intent to rlist and then sorts the whole list by display
	 * label. Any exception is logged and leaves rlist as far as it got. It is synchronized on the
	 * class together with removeByPackage.
	 */
	public static synchronized void queryActivities(final Context context,
			ArrayList<ResolveInfo> rlist, final Intent intent) {
		try {
			List<ResolveInfo> ilist = 
					context.getPackageManager().queryIntentActivities(intent, 0);
			for (ResolveInfo ri : ilist) {
				rlist.add(ri);
			}
			Collections.sort(rlist, new ResolveInfo.DisplayNameComparator(
					context.getPackageManager()));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only the "to_pro_page" action does anything: it opens the shop. The SKU is read from
	 * getIntent() with 100000 as the default, not from the intent argument.
	 */
	private void handleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (!TextUtils.isEmpty(action)) {
				if (action.equals("to_pro_page")) {
					openShop(getIntent().getIntExtra("sku_key", 100000),
							"multi_panel");
				}
			}
		}
	}
	
	/**
	 * Runs when the pager creates the centre page. It loads folder -1 if the left page has not
	 * already done so, starts on the centre indicator, builds the pie, and calls onUpdated so the
	 * buy and promotion views reflect purchases as soon as they exist.
	 */
	private void bindCenterPanel(View v) {
		centerPanelView = v;
		if (cusItems == null) {
			cusItems = FloatingDbHelper.loadFolderItems(this, -1L);
		}
		centerPieMenu = (PieMenu) v.findViewById(R.id.cus_piemenu);
		centerPanelBg = (ImageView) v.findViewById(R.id.cus_panel_bg); 
		applyPanelBg(centerPieMenu, centerPanelBg);
		centerPieMenu.setOnItemClickListener(this);
		goLeft = (ImageView) v.findViewById(R.id.go_left);
		goLeft.setOnClickListener(this);
		goRight = (ImageView) v.findViewById(R.id.go_right);
		goRight.setOnClickListener(this);
		indicatorLeft = (ImageView) v.findViewById(R.id.pie_indicator_left);
		indicatorLeft.setOnClickListener(this);
		indicatorCenter = (ImageView) v.findViewById(R.id.pie_indicator_center);
		indicatorCenter.setOnClickListener(this);
		indicatorRight = (ImageView) v.findViewById(R.id.pie_indicator_right);
		indicatorRight.setOnClickListener(this);
		setIndicator(indicatorCenter);
		refreshPointPage();
		
		buyButton = (Button) v.findViewById(R.id.btn_buy);
		buyButton.setOnClickListener(this);
		promotionView = v.findViewById(R.id.promotion);
		promotionView.setOnClickListener(this);
		
		onUpdated();
	}
	
	/**
	 * Puts an arrow marker at the bottom-right corner of anchor. It waits, by re-posting, until
	 * the anchor has a width, because margins come from its laid-out bounds.
	 */
	private void attachArrow(final View anchor, final boolean selected) {
		if (destroyed) return;
		if (anchor.getWidth() == 0) {
			anchor.post(new Runnable() {
				
				@Override
				public void run() {
					attachArrow(anchor, selected);
				}
			});
		} else {
			// create arrows if not exist.
			if (normalArrow == null) {
				// The arrow's intrinsic size is stored in its tag, since the margin calculation
				// below needs the size before the arrow itself is laid out.
				normalArrow = new ImageView(this);
				Drawable d = getResources().getDrawable(R.drawable.sl_choosestyle);
				normalArrow.setImageDrawable(d);
				Point size = new Point(d.getIntrinsicWidth(), d.getIntrinsicHeight());
				normalArrow.setTag(size);
			}
			if (selectedArrow == null) {
				selectedArrow = new ImageView(this);
				Drawable d = getResources().getDrawable(R.drawable.sl_choosestyle);
				selectedArrow.setImageDrawable(d);
				Point size = new Point(d.getIntrinsicWidth(), d.getIntrinsicHeight());
				selectedArrow.setTag(size);
			}
			ImageView arrow = selected ? selectedArrow : normalArrow;
			// attach arrow to icon view.
			final RelativeLayout layout = (RelativeLayout) anchor.getParent();
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) arrow.getLayoutParams();
			if (lp == null) {
				lp = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, 
						RelativeLayout.LayoutParams.WRAP_CONTENT);
			}
			Point size = (Point) arrow.getTag();
			// Aligns the arrow's right and bottom edges with the anchor's. For example, an anchor
			// right edge of 200, an arrow width of 24 and a left padding of 10 give a leftMargin
			// of 166.
			lp.leftMargin = anchor.getRight() - size.x - layout.getPaddingLeft();
			lp.topMargin = anchor.getBottom() - size.y;
			ViewGroup vp = (ViewGroup) arrow.getParent();
			// If the arrow is already in this row, only its position changes. Otherwise it is
			// moved, because a view can have only one parent.
			if (layout == vp) {
				arrow.setLayoutParams(lp);
			} else {
				if (vp != null) {
					vp.removeView(arrow);
				}
				layout.addView(arrow, lp);
			}
		}
	}
	
	/**
	 * Shows the highlighted image on the selected indicator and the normal image on the other two.
	 * A view that is none of the three changes nothing.
	 */
	private void setIndicator(ImageView imageview) {
		selectedIndicator = imageview;
		if (indicatorLeft == selectedIndicator) {
			indicatorLeft.setImageResource(R.drawable.ic_indicator_1_hl);
			indicatorCenter.setImageResource(R.drawable.ic_indicator_2_nor);
			indicatorRight.setImageResource(R.drawable.ic_indicator_3_nor);
		} else if (indicatorCenter == selectedIndicator) {
			indicatorLeft.setImageResource(R.drawable.ic_indicator_1_nor);
			indicatorCenter.setImageResource(R.drawable.ic_indicator_2_hl);
			indicatorRight.setImageResource(R.drawable.ic_indicator_3_nor);
		} else if (indicatorRight == selectedIndicator) {
			indicatorLeft.setImageResource(R.drawable.ic_indicator_1_nor);
			indicatorCenter.setImageResource(R.drawable.ic_indicator_2_nor);
			indicatorRight.setImageResource(R.drawable.ic_indicator_3_hl);
		}
	}
	
	/**
	 * Creates eight child items with positions 1 to 8 under the parent's id, inserting each into
	 * the database and keeping the returned id. The parent must already have its database id.
	 */
	private void fillFolderChildren(FloatingItem parent) {
		ArrayList<FloatingItem> items = new ArrayList<FloatingItem>();
		FloatingItem child = null;
		for (int i = 1; i < 9; i++) {
			child = FloatingItem.create(i, parent.getId());
			items.add(child);
			child.setId(FloatingApp.dbHelper.insertItem(child));
		}
		parent.setChildren(items);
	}
	
	/**
	 * Passes the style to the pie. The image view is shown, with the stored panel alpha, only when
	 * the style has a bitmap; colour-only styles hide it.
	 */
	private void applyPanelBg(PieMenu pm, final ImageView imageView) {
		pm.setPanelBg(selectedStyle);
		if (selectedStyle.getBitmap(this) == null) {
			imageView.setVisibility(View.GONE);
		} else {
			imageView.setVisibility(View.VISIBLE);
			imageView.setImageBitmap(selectedStyle.getBitmap(this));
			imageView.setAlpha(AppPreferences.getInstance().getPanelAlphaByte());
		}
	}
	
	/**
	 * Updates anything only if the database reports a deleted row. If the active point is this
	 * custom icon (type 1 with the same id), it falls back to built-in point 0 and the preview is
	 * refreshed.
	 */
	private void removePointIcon(final BitmapHolder bh) {
		if (FloatingApp.dbHelper.deleteIcon(bh.id) != 0) {
			if (AppPreferences.getInstance().getPointIdType() == 1
					&& AppPreferences.getInstance().getPointId() == bh.id) {
				AppPreferences.getInstance().setPointIdOnly(0);
				refreshPreview();
			}
			pointIcons.remove(bh);
			refreshPointIcons();
		}
	}
	
	/**
	 * Called after a cropped panel photo is stored (request 1006). It selects and persists the new
	 * style, logs the event, and appends the style to the grid only if the left page is bound. The
	 * colour tip toast is shown once, since its flag is cleared here.
	 */
	private void applyPanelStyle(PanelStyle style) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("result", "add_panel_bg");
		ActivityHelper.trackEventWithParams(this, "panel_bg", map);
		selectedStyle = style;
		AppPreferences.getInstance().setPanelBgId(style.styleId);
		if (panelBg0 != null) {
			panelStyles.add(style);
			refreshPanelBgs();
		}
		refreshPieBackgrounds();
		if (AppPreferences.getInstance().isPanelColorTipPending()) {
			AppPreferences.getInstance().setPanelColorTipPending(false);
			Toast.makeText(getApplicationContext(),
					R.string.del_panel_cus_color, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Moves the panel selection one step in the given direction. At an end, for example moving
	 * left from indicatorLeft, the target stays null and nothing happens.
	 */
	private void moveIndicator(boolean left) {
		ImageView target = null;
		if (left) {
			if (selectedIndicator == indicatorCenter) {
				target = indicatorLeft;
			} else if (selectedIndicator == indicatorRight) {
				target = indicatorCenter;
			}
		} else {
			if (selectedIndicator == indicatorCenter) {
				target = indicatorRight;
			} else if (selectedIndicator == indicatorLeft) {
				target = indicatorCenter;
			}
		}
		if (target != null) {
			selectIndicator(target);
		}
	}
	
	/**
	 * Records the mode, updates the title, and shows the matching contentSwitcher child. The title
	 * becomes a back button in mode 1.
	 */
	private void switchPage(final int mode, boolean withAnim) {
		currentMode = mode;
		// Animation direction follows withAnim. Callers pass true when returning to mode 0, which
		// gives the left-to-right pair, and false when opening the picker, which gives
		// right-to-left.
		final boolean right = !withAnim;
		switch (mode) {
			case 0:
				// Leaving the picker clears the action list's "new" badge flag that ActionAdapter
				// reads.
				if (AppPreferences.getInstance().isNewNotifActions()) {
					AppPreferences.getInstance().setNewNotifActions(false);
				}
				titleView.setText(R.string.app_name);
				break;
			case 1:
				titleView.setText(R.string.apps_title);
				// The picker pager is built on first entry, and existing adapters are refreshed
				// because pressingItem may have changed isSpecialPage and with it their row
				// counts.
				initActionPager();
				if (appAdapter != null) {
					appAdapter.notifyDataSetChanged();
				}		
				if (shortcutAdapter != null) {
					shortcutAdapter.notifyDataSetChanged();
				}
				if (actionAdapter != null) {
					actionAdapter.notifyDataSetChanged();
				}
				break;
		}
		if (mode != 0) {
			titleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_floating_logo_back,
					0, 0, 0);
			titleView.setOnClickListener(this);
			titleView.setBackgroundResource(R.drawable.sl_btn);
		} else {
			titleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_floating_logo,
					0, 0, 0);
			titleView.setOnClickListener(null);
			titleView.setBackgroundResource(0);
		}
		setAnimations(right);
		contentSwitcher.setDisplayedChild(mode);
	}
	
	/**
	 * Works like attachBgButton but for the colour button, which sits directly after the last
	 * style. It stops at index 12, and the shared button layout gets colour images in both
	 * switcher children.
	 */
	private void attachColorBtn(final int index, final ImageView[] views) {
		if (destroyed) return;
		// detach from parent if exist.		
		ViewGroup vp = ((colorBtn == null) ? null : (ViewGroup) colorBtn.getParent());
		if (vp != null) {
			vp.removeView(colorBtn);
		}   
		if (index < 12) {
			if (views[index].getWidth() == 0) {
				views[index].post(new Runnable() {
					
					@Override
					public void run() {
						attachColorBtn(index, views);
					}
				});
			} else {
				// create button if not exist.
				if (colorBtn == null) {
					colorBtn = (ViewGroup) LayoutInflater.from(this)
							.inflate(R.layout.point_cus_icon_btn, null);
					colorSwitcher = (ViewSwitcher) colorBtn.findViewById(
							R.id.point_cus_icon_switcher);
					((ImageView) colorSwitcher.getChildAt(0))
						.setImageResource(R.drawable.ic_cus_panel_color_1);
					((ImageView) colorSwitcher.getChildAt(1))
						.setImageResource(R.drawable.ic_cus_panel_color_2);
					colorBtn.setOnClickListener(this);
					leftPanelView.postDelayed(colorFlipper, 1000);
				}
				// attach button to icon view.
				final RelativeLayout layout = (RelativeLayout) views[index].getParent();
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) colorBtn.getLayoutParams();
				if (lp == null) {
					lp = new RelativeLayout.LayoutParams(iconBtnSize, iconBtnSize);
				}
				lp.leftMargin = views[index].getLeft() - layout.getPaddingLeft() - (iconBtnSize - iconSize) / 2;
				layout.addView(colorBtn, lp);
			}
		}
	}
	
	/**
	 * For each activity matching the intent, replaces the first entry in rlist that has the same
	 * activity class name. Activities not already in rlist are not added, and the match ignores
	 * the package.
	 */
	public static void mergeActivities(final Context context,
			ArrayList<ResolveInfo> rlist, final Intent intent) {
		List<ResolveInfo> ilist = 
				context.getPackageManager().queryIntentActivities(intent, 0);
		if (ilist != null) {
			for (ResolveInfo ri : ilist) {
				int i = 0;
				for (ResolveInfo existing : rlist) {
					if (ri.activityInfo.name.equals(existing.activityInfo.name)) {
						rlist.set(i, ri);
						break;
					}
					i++;
				}
			}
		}
	}
	
	/**
	 * Handles the result of request 1003. It reads the launch intent, name and icon the provider
	 * returned and turns pressingItem into a type 3 shortcut whose act field holds the intent as a
	 * URI string. If no intent was returned, it logs and leaves the slot unchanged.
	 */
	private void applyShortcut(Intent data) {
		Intent intent = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		if (intent == null) {
			AppLog.debug("fs",
					"Can't construct ShorcutInfo with null intent");
            return;
        }
		String name = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
		Bitmap icon = null;
        // A bitmap extra is preferred. Otherwise an icon resource is looked up in the provider's
        // package, and any failure there leaves the icon null.
        Parcelable extra = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
        if (extra != null && extra instanceof Bitmap) {
            icon = (Bitmap) extra;
        } else {
            Parcelable extraResource = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
            if (extraResource != null && extraResource instanceof Intent.ShortcutIconResource) {
                try {
                    Intent.ShortcutIconResource iconResource = (Intent.ShortcutIconResource) extraResource;
                    Resources resources = getPackageManager().getResourcesForApplication(
                            iconResource.packageName);
                    final int id = resources.getIdentifier(iconResource.resourceName, null, null);
                    // A drawable that is not a BitmapDrawable throws a ClassCastException, which
                    // the catch below turns into a log line and a null icon.
                    BitmapDrawable drawable = (BitmapDrawable) getDrawableSafe(resources,id);
                    icon = drawable == null ? null : drawable.getBitmap();
                } catch (Exception e) {
                    AppLog.info("fs",
                            "Could not load shortcut icon: " + extraResource);
                }
            }
        }
		final FloatingItem item = pressingItem;
		FloatingApp.dbHelper.deleteFolderItems(item);
		FloatingActions.doNothing(this, -1, item.getActionId());
		item.setActionId(-1);
		AppLog.verbose("fs", "shortcut repacing old = " + item.toString());
		item.setType(3);
		item.setLabel(name);
		item.setPkg(shortcutInfo.activityInfo.packageName);
		item.setAct(intent.toUri(0));
		item.setResolveInfo(shortcutInfo);
		// Without an icon, the item keeps whatever icon bytes it held before.
		if (icon != null) {
			item.setIcon(AppUtils.toPngBytes(icon));
		}
		AppLog.verbose("fs", "shortcut repacing new = " + item.toString());
		FloatingApp.dbHelper.updateItem(item);
		FloatingItemView pi = FloatingActions.createView(this,
				qcItemSize, item, true, true);
		if (centerPieMenu != null) {
			centerPieMenu.updateItem(pi, item.getPosition());
		}
		if (leftPieMenu != null && item.isNotInFolder()) {
			pi = FloatingActions.createView(this,
					qcItemSize, item, false, true);
			leftPieMenu.updateItem(pi, item.getPosition());
		}
		switchPage(0, true);
		notifyPointService();
	}
	
	/**
	 * Runs when the pager creates the left page. It binds the preview pie, the fourteen background
	 * slots and the alpha slider; long-press deletion is attached to slots 4 to 11.
	 */
	private void bindLeftPanel(View v) {
		leftPanelView = v;
		if (cusItems == null) {
			cusItems = FloatingDbHelper.loadFolderItems(this, -1L);
		}
		leftPieMenu = (PieMenu) v.findViewById(R.id.panel_color_pie);
		leftPanelBg = (ImageView) v.findViewById(R.id.cus_panel_left_bg); 
		applyPanelBg(leftPieMenu, leftPanelBg);
		refreshColorPie();
		panelBg0 = (ImageView) v.findViewById(R.id.cus_panelbg_0);
		panelBg1 = (ImageView) v.findViewById(R.id.cus_panelbg_1);
		panelBg2 = (ImageView) v.findViewById(R.id.cus_panelbg_2);
		panelBg3 = (ImageView) v.findViewById(R.id.cus_panelbg_3);
		panelBg4 = (ImageView) v.findViewById(R.id.cus_panelbg_4);
		panelBg5 = (ImageView) v.findViewById(R.id.cus_panelbg_5);
		panelBg6 = (ImageView) v.findViewById(R.id.cus_panelbg_6);
		panelBg7 = (ImageView) v.findViewById(R.id.cus_panelbg_7);
		panelBg8 = (ImageView) v.findViewById(R.id.cus_panelbg_8);
		panelBg9 = (ImageView) v.findViewById(R.id.cus_panelbg_9);
		panelBg10 = (ImageView) v.findViewById(R.id.cus_panelbg_10);
		panelBg11 = (ImageView) v.findViewById(R.id.cus_panelbg_11);
		panelBg12 = (ImageView) v.findViewById(R.id.cus_panelbg_12);
		panelBg13 = (ImageView) v.findViewById(R.id.cus_panelbg_13);
		panelBg4.setOnLongClickListener(this);
		panelBg5.setOnLongClickListener(this);
		panelBg6.setOnLongClickListener(this);
		panelBg7.setOnLongClickListener(this);
		panelBg8.setOnLongClickListener(this);
		panelBg9.setOnLongClickListener(this);
		panelBg10.setOnLongClickListener(this);
		panelBg11.setOnLongClickListener(this);
		panelAlphaSeek = (SeekBar) v.findViewById(R.id.seekbar_alpha);
		panelAlphaSeek.setOnSeekBarChangeListener(this);
		// The slider shows the stored alpha rescaled to 0–100. For example, a stored 60 with
		// minAlpha 20 gives 50.
		panelAlphaSeek.setProgress(alphaToPercent(AppPreferences.getInstance().getPanelAlpha()));
		panelAlphaText = (TextView) v.findViewById(R.id.seekbar_alpha_prg);
		panelAlphaText.setText(alphaToPercent(
				AppPreferences.getInstance().getPanelAlpha()) + "%");
		// Posted so the slots have been laid out before the selection arrow is placed next to
		// them.
		v.post(new Runnable() {
			
			@Override
			public void run() {
				selectCurrentBg();
			}
		});
		refreshPanelBgs();
	}
	
	/**
	 * Loads one of the three top-level folders (-2 left, -1 centre, -3 right) into cusItems and
	 * disables the arrow that would go past an end. Only then does it rebuild the centre pie and
	 * update the indicators.
	 */
	private void selectIndicator(final ImageView targetIndicatorView) {
		if (targetIndicatorView == indicatorLeft) {
			cusItems = FloatingDbHelper.loadFolderItems(this, -2L);
			goLeft.setEnabled(false);
			goRight.setEnabled(true);
		} else if (targetIndicatorView == indicatorCenter) {
			cusItems = FloatingDbHelper.loadFolderItems(this, -1L);
			goLeft.setEnabled(true);
			goRight.setEnabled(true);
		} else if (targetIndicatorView == indicatorRight) {
			cusItems = FloatingDbHelper.loadFolderItems(this, -3L);
			goLeft.setEnabled(true);
			goRight.setEnabled(false);
		}
		refreshPointPage();
		setIndicator(targetIndicatorView);
	}
	
	/**
	 * Folder creation needs the floating_create_folder purchase. The picker dialog is created once
	 * and shown again on later calls.
	 */
	private void showCreateFolder(final FloatingItem item) {
		if (!FloatingApp.hasPurchased(this, "floating_create_folder")) {
			openShop(100002, "create_folder");
		} else {
			if (folderDialog == null) {
				folderDialog = new FolderPickerDialog(this);
			}
			folderDialog.show();
		}
	}
	
	/**
	 * Stores the icon id with type 1, the type this file uses for custom icons (type 0 is a
	 * built-in point), then refreshes the preview and PointService.
	 */
	private void assignPointIcon(final BitmapHolder bh) {
		AppPreferences.getInstance().setPoint(bh.id, 1);
		refreshPreview();
	}
	/**
	 * Does nothing before contentSwitcher is found.
	 */
	private void setAnimations(final boolean rightAnim) {
		if (contentSwitcher != null) {
			if (rightAnim) {
				contentSwitcher.setInAnimation(inRight);
				contentSwitcher.setOutAnimation(outRight);
			} else {
				contentSwitcher.setInAnimation(inLeft);
				contentSwitcher.setOutAnimation(outLeft);
			}
		}
	}
	
	/**
	 * Works like attachBgButton but for the add-icon button after the last custom point icon. With
	 * four icons the index is 4, so the button stays detached.
	 */
	private void attachPointBtn(final int index, final ImageView[] views) {
		if (destroyed) return;
		// detach from parent if exist.		
		ViewGroup vp = ((pointIconBtn == null) ? null : (ViewGroup) pointIconBtn.getParent());
		if (vp != null) {
			vp.removeView(pointIconBtn);
		}   
		if (index < 4) {
			if (views[index].getWidth() == 0) {
				views[index].post(new Runnable() {
					
					@Override
					public void run() {
						attachPointBtn(index, views);
					}
				});
			} else {
				// create button if not exist.
				if (pointIconBtn == null) {
					pointIconBtn = (ViewGroup) LayoutInflater.from(this)
							.inflate(R.layout.point_cus_icon_btn, null);
					pointSwitcher = (ViewSwitcher) pointIconBtn.findViewById(
							R.id.point_cus_icon_switcher);
					pointIconBtn.setOnClickListener(this);
					rightPanelView.postDelayed(pointFlipper, 1000);
				}
				// attach button to icon view.
				final RelativeLayout layout = (RelativeLayout) views[index].getParent();
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) pointIconBtn.getLayoutParams();
				if (lp == null) {
					lp = new RelativeLayout.LayoutParams(iconBtnSize, iconBtnSize);
				}
				lp.leftMargin = views[index].getLeft() - layout.getPaddingLeft() - (iconBtnSize - iconSize) / 2;
				layout.addView(pointIconBtn, lp);
			}
		}
	}

	/**
	 * Runs when the pager creates the right page. It binds the size and alpha sliders, the
	 * preview, the four custom icon slots and the two feature rows; pointIcons is loaded here.
	 */
	private void bindRightPanel(View v) {
		rightPanelView = v;
		sizeSeek = (SeekBar) v.findViewById(R.id.seekbar_size);
		sizeSeek.setOnSeekBarChangeListener(this);
		sizeSeek.setProgress(AppPreferences.getInstance().getSize());
		sizeText = (TextView) v.findViewById(R.id.seekbar_size_prg);
		sizeText.setText(String.valueOf(
				AppPreferences.getInstance().getSize()) + "%");
		pointAlphaSeek = (SeekBar) v.findViewById(R.id.seekbar_alpha);
		pointAlphaSeek.setOnSeekBarChangeListener(this);
		pointAlphaSeek.setProgress(AppPreferences.getInstance().getAlpha());
		pointAlphaText = (TextView) v.findViewById(R.id.seekbar_alpha_prg);
		pointAlphaText.setText(String.valueOf(
				AppPreferences.getInstance().getAlpha()) + "%");
		previewPoint = (ImageView) v.findViewById(R.id.preview_point);
		previewPoint.setImageDrawable(PointService.getPointDrawable(this, false));
		// The preview uses the same alpha conversion as the floating point, so it matches what
		// PointService draws.
		previewPoint.setAlpha(PointService.toAlpha(
				AppPreferences.getInstance().getAlpha()));
		resizePointPreview();
		pointIcons = FloatingApp.dbHelper.queryIcons();
		customIcon0 = (ImageView) v.findViewById(R.id.point_8);
		customIcon1 = (ImageView) v.findViewById(R.id.point_9);
		customIcon2 = (ImageView) v.findViewById(R.id.point_10);
		customIcon3 = (ImageView) v.findViewById(R.id.point_11);
		customIcon0.setOnLongClickListener(this);
		customIcon1.setOnLongClickListener(this);
		customIcon2.setOnLongClickListener(this);
		customIcon3.setOnLongClickListener(this);
		cusPointFlag = (ImageView) v.findViewById(R.id.pref_cus_point_flag);
		cusPointContainer = v.findViewById(R.id.pref_cus_point_container);
		cusPointContainer.setOnClickListener(this);
		autoHideFlag = (ImageView) v.findViewById(R.id.pref_auto_hide_flag);
		autoHideContainer = v.findViewById(R.id.pref_auto_hide_container);
		autoHideContainer.setOnClickListener(this);
		refreshPointIcons();
		updateNewFlags();
	}
	/**
	 * A folder needs a confirmation dialog, and an extra folder also needs the
	 * floating_create_folder purchase. Any other item is removed immediately.
	 */
	private void confirmRemoveItem(final FloatingItemView pi) {
		FloatingItem fi = pi.getItem();
		if (fi.isFolder()) {
			if (!FloatingApp.hasPurchased(this, "floating_create_folder")
					&& fi.isExtraFolder()) {
				openShop(100002, "multi_delete_folder");
			} else {
				confirmDialog = new CustomDialog(this);
				confirmDialog.show();
				confirmDialog.setTitle(R.string.del_folder);
				confirmDialog.setTitleIconRes(R.drawable.ic_popup_question);
				confirmDialog.setContentRes(R.string.del_folder_prompt);
				confirmDialog.setButtons(getString(R.string.cancel), null, 
						getString(R.string.ok), new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								removeItem(pi);
							}
						});
			}
		} else {
			removeItem(pi);
		}
	}

	/**
	 * Stores a new colour style: the highlight is the same colour with its alpha halved, and
	 * styleType -5 marks a colour style. It becomes selected, is appended to the grid and is
	 * applied to both pies; the database insert supplies its id.
	 */
	private void addColorPanel(int color) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("result", "add_color");
		ActivityHelper.trackEventWithParams(this, "panel_bg", map);
		PanelStyle ps = new PanelStyle();
		ps.normalColor = color;
		ps.highlightColor = AppPreferences.halveColorAlpha(color);
		ps.styleType = -5;
		ps.styleId = FloatingApp.dbHelper.insertPanelColor(color);
		selectedStyle = ps;
		AppPreferences.getInstance().setPanelBgId(ps.styleId);
		panelStyles.add(ps);
		refreshPanelBgs();
		refreshPieBackgrounds();
		if (AppPreferences.getInstance().isPanelColorTipPending()) {
			AppPreferences.getInstance().setPanelColorTipPending(false);
			Toast.makeText(getApplicationContext(),
					R.string.del_panel_cus_color, Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Built-in and custom point slots use the unselected arrow.
	 */
	private void onPointSelected(View pointView) {
		attachArrow(pointView, false);
	}

	/**
	 * Deletes a folder's children first, then resets the item, saves it, and rebuilds its view in
	 * the centre pie and, for top-level items, in the left pie.
	 */
	private void removeItem(final FloatingItemView pi) {
		FloatingItem fi = pi.getItem();
		if (fi.isFolder()) {
			FloatingApp.dbHelper.deleteFolderItems(fi);
		}
		FloatingActions.doNothing(this, -1, fi.getActionId());
		FloatingItem.reset(fi);
		FloatingApp.dbHelper.updateItem(fi);
		FloatingItemView newPi = FloatingActions.createView(this, qcItemSize, 
				fi, true, true);
		centerPieMenu.updateItem(newPi, fi.getPosition());
		if (leftPieMenu != null && fi.isNotInFolder()) {
			newPi = FloatingActions.createView(this, qcItemSize, 
					fi, false, true);
			leftPieMenu.updateItem(newPi, fi.getPosition());
		}
		notifyPointService();
	}

	/**
	 * Does nothing when AppUtils.isSdCardReady is false. Otherwise the camera is asked to write to
	 * a new path, remembered so onActivityResult can find the file.
	 */
	private void takePhoto(int requestCode) {
		if (AppUtils.isSdCardReady(this)) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			lastPhotoPath = AppPreferences.newPhotoPath();
			intent.putExtra(MediaStore.EXTRA_OUTPUT, 
					Uri.fromFile(new File(lastPhotoPath)));
			startActivityForResult(intent, requestCode);
		}
	}
	
	/**
	 * Opens any openable image through ACTION_GET_CONTENT. The result URI arrives in
	 * onActivityResult under requestCode.
	 */
	private void pickImage(int requestCode) {
		if (AppUtils.isSdCardReady(this)) {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT); 
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("image/*");
			startActivityForResult(intent, requestCode); 
		}
	}

	/**
	 * The size preference is already saved by the caller. This resizes the preview and tells
	 * PointService to resize the floating point.
	 */
	private void onSizeChanged(int progress) {
		resizePointPreview();
		startService(new Intent(this, PointService.class)
			.setAction("RESIZE"));
	}
	
	/**
	 * Uses the mipmap system default icon on Honeycomb or later and the drawable one before that.
	 * It returns null if the resource is missing.
	 */
	public static Drawable getDefaultIcon() {
		return AppUtils.isHoneycombOrLater()
				? getDrawableSafe(Resources.getSystem(),
					android.R.mipmap.sym_def_app_icon) : getDrawableSafe(
										Resources.getSystem(),
										android.R.drawable.sym_def_app_icon);
    }

	/**
	 * The alpha preference is already saved by the caller. This updates the preview and sends
	 * "ALPHA" to PointService.
	 */
	private void onAlphaChanged(int progress) {
		int alpha = PointService.toAlpha(progress);
		previewPoint.setAlpha(alpha);
		startService(new Intent(this, PointService.class)
			.setAction("ALPHA"));
	}


	/**
	 * Computes the percent from the stored panel alpha preference. For example, 100 maps to 100,
	 * 20 maps to 0 and 60 maps to 50 when minAlpha is 20.
	 */
	private int alphaToPercent(int progress) {
		return Math.round(((float) (AppPreferences.getInstance()
				.getPanelAlpha() - minAlpha) / (float) (100 - minAlpha) * 100));
	}
	
	/**
	 * Selects the stored style by id, checking every entry with no early exit, so the last match
	 * wins. When nothing matches, it falls back to the default style.
	 */
	private void loadPanelStyles() {
		panelStyles = FloatingApp.dbHelper.queryPanelStyles();
		long bgId = AppPreferences.getInstance().getPanelBgId();
		for (PanelStyle ps : panelStyles) {
			if (bgId == ps.styleId) {
				selectedStyle = ps;
			}
		}
		if (selectedStyle == null) {
			selectedStyle = AppPreferences.getInstance().createDefaultPanelStyle();
		}
	}

	/**
	 * The version codes are saved before the dialog is posted, so the notes appear once per update
	 * even if the dialog is dismissed at once.
	 */
	private void maybeShowWhatsNew() {
		if (AppPreferences.getInstance().hasNewerVersion(this)) {
			AppPreferences.getInstance().saveVersionCodes(this);
			contentSwitcher.post(new Runnable() {
				
				@Override
				public void run() {
					showWhatsNew();
				}
			});
		}
	}

	/**
	 * Shows the HTML from assets/whatsnew.txt in a WebView inside a dialog with a single OK
	 * button.
	 */
	private void showWhatsNew() {
		CustomDialog dialog = new CustomDialog(this);
		dialog.show();
		dialog.setTitle(R.string.whatsnew);
		dialog.setTitleIconRes(R.drawable.ic_popup_question);
		dialog.setButtons(getString(R.string.ok), null, null, null);
		WebView whatsNew = new WebView(this);
		whatsNew.setBackgroundDrawable(null);
		whatsNew.setBackgroundColor(0xff333333);
		whatsNew.loadData(AppUtils.readAsset(this, "whatsnew.txt"), 
				"text/html", "utf-8");
		dialog.setCustomView(whatsNew, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}
	
	/**
	 * Removes the overlay from the window's decor view and clears the field, so onKeyUp's back
	 * handling falls through next time.
	 */
	private void hideOverlay() {
		if (overlayView != null) {
			FrameLayout root = (FrameLayout) getWindow().getDecorView();
			root.removeView(overlayView);
			overlayView = null;
		}
	}
	
	/**
	 * Rebuilds the centre pie from cusItems with editable views.
	 */
	private void refreshPointPage() {
		centerPieMenu.clearItems();
		// Folder children are attached to their parent's FloatingItemView. The refresh is posted so it
		// happens after the menu has a layout.
		for (int i = 0; i < cusItems.size(); i++) {
			FloatingItem fi = cusItems.get(i);
			FloatingItemView pi = FloatingActions.createView(this, 
					qcItemSize, fi, true, true);
			centerPieMenu.addItem(pi);
			if (fi.isFolder() && fi.hasChildren()) {
				for (int j = 0; j < fi.getChildren().size(); j++) {
					pi.addChild(FloatingActions.createView(this, qcItemSize, 
							fi.getChildren().get(j), true, true));
				}
			}
		}
		centerPieMenu.post(new Runnable() {
			
			@Override
			public void run() {
				centerPieMenu.showRoot(false);
			}
		});
	}

	/**
	 * Builds the left page's preview from the same cusItems with views built with the false flag,
	 * and makes it untouchable, so it only shows how the chosen background looks.
	 */
	private void refreshColorPie() {
		leftPieMenu.clearItems();
		for (int i = 0; i < cusItems.size(); i++) {
			FloatingItem fi = cusItems.get(i);
			FloatingItemView pi = FloatingActions.createView(this, 
					qcItemSize, fi, false, true);
			leftPieMenu.addItem(pi);
			if (fi.isFolder() && fi.hasChildren()) {
				for (int j = 0; j < fi.getChildren().size(); j++) {
					pi.addChild(FloatingActions.createView(this, qcItemSize, 
							fi.getChildren().get(j), false, true));
				}
			}
		}
		leftPieMenu.setTouchable(false);
		leftPieMenu.post(new Runnable() {
			
			@Override
			public void run() {
				leftPieMenu.showRoot(false);
			}
		});
	}
	
	/**
	 * Fills slots with styles in list order, puts the colour button right after the last style and
	 * the background button after that, and hides the remaining slots up to index 11. Rows are
	 * then shown only as far as the buttons reach.
	 */
	private void refreshPanelBgs() {
		if (panelBg0 != null) {
			ImageView[] views = new ImageView[] {
					panelBg0, panelBg1, panelBg2,  
					panelBg3, panelBg4, panelBg5, 
					panelBg6, panelBg7, panelBg8, 
					panelBg9, panelBg10, panelBg11,
					panelBg12, panelBg13,
			};
			int i = 0;
			for (; i < panelStyles.size(); i++) {
				views[i].setImageDrawable(panelStyles.get(i).getPreview(this));
				views[i].setTag(panelStyles.get(i));
				views[i].setVisibility(View.VISIBLE);
			}
			attachColorBtn(i, views);
			attachBgButton(i + 1, views);
			for (; i < views.length - 2; i++) {
				views[i].setVisibility(View.INVISIBLE);
				views[i].setTag(null);
			}
			
			View thirdRow = (View) panelBg6.getParent();
			View fourthRow = (View) panelBg9.getParent();
			View fifthRow = (View) panelBg12.getParent();
			// For example, with 4 styles the buttons land in slots 4 and 5, so two rows are
			// enough; with 5 styles the background button moves to slot 6 and the third row opens.
			if (panelStyles.size() < 5) {
				thirdRow.setVisibility(View.GONE);
				fourthRow.setVisibility(View.GONE);
				fifthRow.setVisibility(View.GONE);
			} else if (panelStyles.size() < 8) {
				thirdRow.setVisibility(View.VISIBLE);
				fourthRow.setVisibility(View.GONE);
				fifthRow.setVisibility(View.GONE);	
			} else if (panelStyles.size() < 11 || panelStyles.size() == 12) {
				thirdRow.setVisibility(View.VISIBLE);
				fourthRow.setVisibility(View.VISIBLE);
				fifthRow.setVisibility(View.GONE);
			} else {
				thirdRow.setVisibility(View.VISIBLE);
				fourthRow.setVisibility(View.VISIBLE);
				fifthRow.setVisibility(View.VISIBLE);
			}
			selectCurrentBg();
		}
	}
	
	/**
	 * Finds the slot whose tag has the stored style id. It defaults to slot 0 and moves the
	 * selected arrow there.
	 */
	private void selectCurrentBg() {
		ImageView[] views =  new ImageView[] {
				panelBg0, panelBg1, panelBg2,  
				panelBg3, panelBg4, panelBg5, 
				panelBg6, panelBg7, panelBg8, 
				panelBg9, panelBg10, panelBg11
		};
		long styleId = AppPreferences.getInstance().getPanelBgId();
		ImageView selectedView = panelBg0;
		PanelStyle ps;
		for (int i = 0; i < views.length; i++) {
			ps = (PanelStyle) views[i].getTag();
			if (ps != null && ps.styleId == styleId) {
				selectedView = views[i];
				break;
			}
		}
		attachArrow(selectedView, true);
	}
	
	/**
	 * Shows custom icons in slot order, then the add button in the first free slot, then hides the
	 * rest. The whole row is hidden when there are no custom icons.
	 */
	private synchronized void refreshPointIcons() {
		int i = 0;
		ImageView[] views = new ImageView[] {
				customIcon0, customIcon1, customIcon2, customIcon3
		};
		for (; i < pointIcons.size(); i++) {
			views[i].setImageBitmap(pointIcons.get(i).normal);
			views[i].setTag(pointIcons.get(i));
			views[i].setVisibility(View.VISIBLE);
		}
		attachPointBtn(i, views);
		for (; i < 4; i++) {
			views[i].setVisibility(View.INVISIBLE);
			views[i].setTag(null);
		}
		View v = (View) customIcon3.getParent();
		if (pointIcons.size() == 0) {
			v.setVisibility(View.GONE);
		} else {
			v.setVisibility(View.VISIBLE);
		}
		selectPointButton();
	}
	
	/**
	 * Built once and cached. onItemClick places it in slot 0 of an opened folder, and an item view
	 * whose id is 16 goes back to the root.
	 */
	private FloatingItemView getAddButtonView() {
		if (addButtonView != null) {
			return addButtonView;
		} else {
			final FloatingItem fi = new FloatingItem(-1L, 
					0, 16, 0, -1L, null, 0, null, null, null);
			addButtonView = FloatingActions.createView(this,
					qcItemSize, fi);
			return addButtonView;
		}
	}
	
	/**
	 * True when no slot is being edited or the slot lies directly in one of the three top-level
	 * folders. The adapters then add a "new folder" row at position 0, so a slot inside a folder
	 * gets no folder row.
	 */
	private boolean isSpecialPage() {
		return (pressingItem == null
				|| pressingItem.getFolder() == -1L
				|| pressingItem.getFolder() == -2L
				|| pressingItem.getFolder() == -3L);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// ignore.
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// ignore.
	}

	/**
	 * Offers camera (request 1004, hidden without a camera app) or gallery (request 1005). Both
	 * results are cropped as a panel background and end at request 1006.
	 */
	private void showPanelBgDialog() {
		final CustomDialog dialog = new CustomDialog(this);
		dialog.show();
		dialog.setTitle(R.string.panel_bg);
		View view = dialog.inflateCustomView(R.layout.custom_panel_bg, true);
		dialog.setButtons(null, null, null, null);
		dialog.setTitleIconRes(R.drawable.ic_popup_question);
		final View takePhoto = view.findViewById(R.id.take_photo);
		final View chooseExist = view.findViewById(R.id.choose_exist);
		if (hasCameraApp()) {
			takePhoto.setVisibility(View.VISIBLE);
		} else {
			takePhoto.setVisibility(View.GONE);
		}
		OnClickListener listener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				HashMap<String, String> map = new HashMap<String, String>();
				if (v == takePhoto) {
					takePhoto(1004);
					map.put("action", "take_photo");
				} else if (v == chooseExist) {
					pickImage(1005);
					map.put("action", "choose_photo");
				}
				ActivityHelper.trackEventWithParams(FloatingCusPage.this, 
						"panel_bg", map);
				dialog.dismiss();
			}
		};
		takePhoto.setOnClickListener(listener);
		chooseExist.setOnClickListener(listener);
		// Opening this dialog clears the background button's "new" badge. bgBtn must exist here,
		// which holds because only its own click opens the dialog.
		if (AppPreferences.getInstance().isShowCusPanelBg()) {
			AppPreferences.getInstance().setShowCusPanelBg(false);
			bgBtn.findViewById(R.id.new_flag).setVisibility(View.GONE);
		}
	}
	
	/**
	 * The picker dialog is built once. Its buttons are set on every show so that OK always adds
	 * the colour currently picked.
	 */
	private void showColorPicker() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("action", "custom_color");
		ActivityHelper.trackEventWithParams(this, 
				"panel_bg", map);
		AppLog.verbose("fs", "showColorPickerDlg id = " + (5 + panelStyles.size()));
		if (colorDialog == null) {
			colorDialog = new CustomDialog(this);
			colorDialog.show();
			View editView = colorDialog.inflateCustomView(R.layout.color_picker, true);
			colorPicker = (ColorPicker) editView.findViewById(R.id.picker);
			SVBar svBar = (SVBar) editView.findViewById(R.id.svbar);
			colorPicker.addSVBar(svBar);
			colorDialog.setTitle(R.string.panel_color);
			colorDialog.setTitleIconRes(R.drawable.ic_floating_logo);
		} else {
			colorDialog.show();
		}
		colorDialog.setButtons(getString(R.string.cancel), null, 
				getString(R.string.ok), new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						addColorPanel(colorPicker.getColor());
					}
				});
	}

	/**
	 * Marks the active point. Built-in ids map to layout views out of order (3 to point_6, 4 to
	 * point_7, 5 to point_3, 6 to point_4, 7 to point_5), mirroring the ids onClick stores. Custom
	 * icons are found by their tag's id.
	 */
	private void selectPointButton() {
		int type = AppPreferences.getInstance().getPointIdType();
		long id = AppPreferences.getInstance().getPointId();
		View target = null;
		if (type == 0) {
			switch ((int)id) {
			case 0:
				target = rightPanelView.findViewById(R.id.point_def);
				break;
			case 1:
				target = rightPanelView.findViewById(R.id.point_1);
				break;
			case 2:
				target = rightPanelView.findViewById(R.id.point_2);
				break;
			case 3:
				target = rightPanelView.findViewById(R.id.point_6);
				break;
			case 4:
				target = rightPanelView.findViewById(R.id.point_7);
				break;
			case 5:
				target = rightPanelView.findViewById(R.id.point_3);
				break;
			case 6:
				target = rightPanelView.findViewById(R.id.point_4);
				break;
			case 7:
				target = rightPanelView.findViewById(R.id.point_5);
				break;
			}
		} else {
			View[] views = new View[] {
					customIcon0, customIcon1, customIcon2, customIcon3
			};
			for (int i = 0; i < views.length; i++) {
				if (views[i].getTag() != null
						&& ((BitmapHolder) views[i].getTag()).id == id) {
					target = views[i];
					break;
				}
			}
		}
		// No view matches when, for example, the custom icon was deleted, and then no arrow is
		// moved.
		if (target != null) {
			onPointSelected(target);
		}
	}

	/**
	 * Needs the floating_touch_diy_point purchase. With a camera app it offers photo (request
	 * 1000) or gallery (request 1001); without one it goes straight to the gallery.
	 */
	private void pickPointImage() {
		if (!FloatingApp.hasPurchased(FloatingCusPage.this, 
				"floating_touch_diy_point")) {
			openShop(100001, "diy_point");
		} else if (hasCameraApp()) {
			if (imageDialog == null) {
				imageDialog = new CustomDialog(this);
				imageDialog.show();
				imageDialog.setTitle(R.string.select_image);
				View view = imageDialog.inflateCustomView(R.layout.select_image, true);
				imageDialog.setButtons(null, null, null, null);
				imageDialog.setTitleIconRes(R.drawable.ic_popup_question);
				final View takePhoto = view.findViewById(R.id.take_photo);
				final View chooseExist = view.findViewById(R.id.choose_exist);
				OnClickListener listener = new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (v == takePhoto) {
							takePhoto(1000);
						} else if (v == chooseExist) {
							pickImage(1001);
						}
						imageDialog.dismiss();
					}
				};
				takePhoto.setOnClickListener(listener);
				chooseExist.setOnClickListener(listener);
			} else {
				imageDialog.show();
			}
		} else {
			pickImage(1001);
		}
	}
	
	/**
	 * True when some activity handles ACTION_IMAGE_CAPTURE with MATCH_DEFAULT_ONLY. It decides
	 * whether the camera option is offered.
	 */
	private boolean hasCameraApp() {
		final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		PackageManager pm = getPackageManager();
		ResolveInfo info = pm.resolveActivity(
				intent, PackageManager.MATCH_DEFAULT_ONLY);
		return info != null;
	}

	/**
	 * Reloads the preview from the stored point settings and sends "POINT_ICON" so the floating
	 * point swaps its image too.
	 */
	private void refreshPreview() {
		previewPoint.setImageDrawable(PointService.getPointDrawable(this, false));
		previewPoint.setAlpha(PointService.toAlpha(
				AppPreferences.getInstance().getAlpha()));
		resizePointPreview();
		startService(new Intent(this, PointService.class)
			.setAction("POINT_ICON"));
	}

	/**
	 * Called after purchase state changes, and once from bindCenterPanel. It toggles the buy
	 * button, promotion and ads on purchases and refreshes the list adapters, whose rows show
	 * premium markers.
	 */
	@Override
	public void onUpdated() {
		updateNewFlags();
		if (buyButton != null) {
			buyButton.setVisibility(FloatingApp.hasPurchased(this, 
					"floating_touch_license_v2") 
					? View.GONE : View.VISIBLE);
		}
		if (actionAdapter != null) {
			actionAdapter.notifyDataSetChanged();
		}
		if (appAdapter != null) {
			appAdapter.notifyDataSetChanged();
		}
		if (shortcutAdapter != null) {
			shortcutAdapter.notifyDataSetChanged();
		}
		if (promotionView != null) {
			if (FloatingApp.hasPurchased(this, "floating_remove_ads")) {
				promotionView.setVisibility(View.GONE);
			} else {
				promotionView.setVisibility(View.VISIBLE);
			}
		}
		if (FloatingApp.hasPurchased(this, "floating_remove_ads")) {
			adsContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Both pagers report to this method. currentMode decides which tab strip is restyled, and only
	 * the customize pager logs page events.
	 */
	@Override
	public void onPageSelected(int index) {
		switch (currentMode) {
		case 0:
			int normalColor = getResources().getColor(
					R.color.cus_indicator_title_color_nor);
			int selectedColor = getResources().getColor(
					R.color.cus_indicator_title_color_hl);
			switch (index) {
			case 0:
				ActivityHelper.trackEvent(this, "left_panel");
				customTab1.setBackgroundResource(R.drawable.sl_action_title_selected);
				customTab2.setBackgroundResource(0);
				customTab3.setBackgroundResource(0);
				customTab1.setTextColor(selectedColor);
				customTab2.setTextColor(normalColor);
				customTab3.setTextColor(normalColor);
				break;
			case 1:
				customTab1.setBackgroundResource(0);
				customTab2.setBackgroundResource(R.drawable.sl_action_title_selected);
				customTab3.setBackgroundResource(0);
				customTab1.setTextColor(normalColor);
				customTab2.setTextColor(selectedColor);
				customTab3.setTextColor(normalColor);
				break;
			case 2:
				ActivityHelper.trackEvent(this, "right_point_page");
				customTab1.setBackgroundResource(0);
				customTab2.setBackgroundResource(0);
				customTab3.setBackgroundResource(R.drawable.sl_action_title_selected);
				customTab1.setTextColor(normalColor);
				customTab2.setTextColor(normalColor);
				customTab3.setTextColor(selectedColor);
				break;
			}
			break;
		case 1:
			switch (index) {
			case 0:
				actionTab1.setBackgroundResource(R.drawable.sl_action_title_selected);
				actionTab2.setBackgroundResource(R.drawable.sl_action_title_unselected);
				actionTab3.setBackgroundResource(R.drawable.sl_action_title_unselected);
				break;
			case 1:
				actionTab2.setBackgroundResource(R.drawable.sl_action_title_selected);
				actionTab1.setBackgroundResource(R.drawable.sl_action_title_unselected);
				actionTab3.setBackgroundResource(R.drawable.sl_action_title_unselected);
				break;
			default:
				actionTab2.setBackgroundResource(R.drawable.sl_action_title_unselected);
				actionTab1.setBackgroundResource(R.drawable.sl_action_title_unselected);
				actionTab3.setBackgroundResource(R.drawable.sl_action_title_selected);
				break;
			}
			break;
		}
	}

	/**
	 * The pies are only invalidated so they redraw with the new battery state; the arguments are
	 * not read here.
	 */
	@Override
	public void onBatteryChanged(int level, boolean charging) {
		if (centerPieMenu != null) {
			centerPieMenu.invalidate();
		}
		if (leftPieMenu != null) {
			leftPieMenu.invalidate();
		}
	}

	/**
	 * May be called off the main thread, so work is moved to the UI thread and skipped once the
	 * activity is destroyed. The package name is the data URI's scheme-specific part, so
	 * "package:com.example" gives "com.example".
	 */
	@Override
	public void onIntent(final Context context, final Intent intent,
			final boolean shouldRefresh) {
		AppLog.verbose("fs", "FloatingCusPage PkgReceiver mIsDestroyed = " + destroyed);
		if (!destroyed) {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					final String packageName = (intent == null) 
							? null : intent.getData().getSchemeSpecificPart();
					if (context != null && intent != null) {
						if (Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())) {
							if (appAdapter != null) {
								appAdapter.notifyDataSetChanged();
							}
							if (shortcutAdapter != null) {
								shortcutAdapter.notifyDataSetChanged();
							}						
							refreshAfterPackage(context, packageName);
						}
					}
					if (shouldRefresh) {
						if (appAdapter != null) {
							appAdapter.notifyDataSetChanged();
						}
						if (shortcutAdapter != null) {
							shortcutAdapter.notifyDataSetChanged();
						}
						AppLog.verbose("fs", "context is " + String.valueOf(context));
						if (context != null) {
							refreshAfterPackage(context, packageName);
						}
					}
				}
			});
		}
	}

	@Override
	public void setFbAdView(AdView pFbAdView) {
		this.fbAdView = pFbAdView;
	}

	@Override
	public void setAdMobView(
			com.google.android.gms.ads.AdView pAdMobView) {
		this.adMobView = pAdMobView;
	}
	
	@Override
	public boolean onItemClick(FloatingItemView pi) {
		// The left and right panels need the floating_multiple_panel purchase before any item can
		// be edited.
		if ((selectedIndicator == indicatorLeft 
				|| selectedIndicator == indicatorRight)
				 && !FloatingApp.hasPurchased(this, 
						 "floating_multiple_panel")) {
			FloatingApp.showShop(this, 
					100000, 
					null, "multi_panel_main");
		} else if (pi.getId() == 16) {
			centerPieMenu.backToRoot(AppPreferences.getInstance().isPanelAnimation());
		} else if (pi.getItem().isFolder()) {
			centerPieMenu.open(pi, AppPreferences.getInstance().isPanelAnimation());
			centerPieMenu.updateItem(getAddButtonView(), 0);
		} else {
			pressingItem = pi.getItem();
			switchPage(1, false);
		}
		// Returns true in every branch, telling the pie that the click was handled.
		return true;
	}

	@Override
	public boolean onItemLongPress(final FloatingItemView pi) {
		// Returning false lets the pie treat the press as unhandled. That happens for blank and
		// back items and, after offering the shop, for deletable presets and action 1002; every
		// other item goes to confirmRemoveItem.
		if ((selectedIndicator == indicatorLeft 
				|| selectedIndicator == indicatorRight)
				 && !FloatingApp.hasPurchased(this, 
						 "floating_multiple_panel")) {
			FloatingApp.showShop(this, 
					100000, 
					null, "multi_panel_main");
		} else if (pi.getItem().isBlank()
				|| pi.getItem().getActionId() == 16) {
			return false;
		} else if (PieMenu.isDeletable(pi) 
				|| pi.getItem().getActionId() == 1002) {
			FloatingApp.showShop(this, 
					100000, 
					null, "del_preset_cus");
			return false;
		} else {
			confirmRemoveItem(pi);
		}
		return true;
	}

	@Override
	public Context getContext() {
		return this;
	}

	@Override
	public ViewGroup getAdsContainer() {
		return adsContainer;
	}

	/**
	 * Turns pressingItem into a type 1 folder with the given icon and eight new children. It
	 * rebuilds the centre pie view with those children attached, then returns to mode 0 and
	 * notifies PointService.
	 */
	public void selectFolder(int folderIcon) {
		final FloatingItem item = pressingItem;
		item.setActionId(-1);
		item.setResId(folderIcon);
		item.setLabel(null);
		item.setPkg(null);
		item.setAct(null);
		item.setResolveInfo(null);
		item.setType(1);
		fillFolderChildren(item);
		FloatingApp.dbHelper.updateItem(item);
		FloatingItemView pi = FloatingActions.createView(FloatingCusPage.this, 
				qcItemSize, item, true, true);
		AppLog.verbose("fs", "press item is folder? " + item.isFolder() + ":" + item.hasChildren());
		if (item.isFolder() && item.hasChildren()) {
			for (int i = 0; i < item.getChildren().size(); i++) {
				pi.addChild(FloatingActions.createView(FloatingCusPage.this, qcItemSize, 
						item.getChildren().get(i), true, true));
			}
		}
		centerPieMenu.updateItem(pi, item.getPosition());
		if (leftPieMenu != null && item.isNotInFolder()) {
			pi = FloatingActions.createView(FloatingCusPage.this,
					qcItemSize, item, false, true);
			leftPieMenu.updateItem(pi, item.getPosition());
		}
		switchPage(0, true);
		notifyPointService();
	}

	@Override
	public String getPlacementName() {
		return "cus";
	}

	@Override
	public String getFbPlacementId() {
		return "YOUR_FB_PLACEMENT_ID";
	}

	@Override
	public AdView getFbAdView() {
		return fbAdView;
	}

	/**
	 * Shows the "cus" interstitial before finishing the activity.
	 */
	@Override
	public void finish() {
		AppController.showInterstitial("cus");
		super.finish();
	}

	@Override
	public com.google.android.gms.ads.AdView getAdMobView() {
		return adMobView;
	}

	/**
	 * A click counts as fast when it comes within 1000 ms of the last accepted click, and fast
	 * clicks do not move the timestamp. For example, with last=10000, 10500 is fast; 11200 is
	 * accepted and becomes the new last. A delta of 0 or less is accepted.
	 */
	public boolean isFastClick() {
		long now = System.currentTimeMillis();
		long delta = now - lastClickTime;
		AppLog.verbose("fs", "isFastClick mLastClickTime = " + lastClickTime);
		AppLog.verbose("fs", "isFastClick now = " + now);
		AppLog.verbose("fs", "isFastClick delta = " + delta);
		boolean fast;
		if (delta > 0 && delta < 1000) {
			fast = true;
		} else {
			lastClickTime = now;
			fast = false;
		}
		return fast;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// FloatingApp gets the result first; only results it does not consume and that returned
		// RESULT_OK reach the switch.
		AppLog.verbose("fs", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		if (!FloatingApp.handleActivityResult(this, requestCode, resultCode, data)
				&& resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1000:
			case 1004:
				// Camera results (1000 point, 1004 panel) need the remembered path. A returned URI
				// is preferred, then the file if it exists, then whatever extras the camera
				// returned.
				if (lastPhotoPath != null) {
					Uri uri = (data != null) ? data.getData() : null;
					Intent crop = new Intent(this, CropImageActivity.class);
					if (uri != null) {
						crop.setData(uri);
					} else {
						File file = new File(lastPhotoPath);
						if (file != null && file.exists()) {
							crop.putExtra("path", lastPhotoPath);
						} else {
							Bundle extras = (data == null) ? null : data.getExtras();
							if (extras != null) {
								crop.putExtras(extras);
							}
						}
					}
					// A panel photo is cropped with panel_crop and comes back as 1006; a point
					// photo comes back as 1002.
					if (requestCode == 1004) {
						crop.putExtra("panel_crop", true);
						startActivityForResult(crop, 1006);
						break;
					}
					startActivityForResult(crop, 1002);
				}
				break;
			case 1001:
			case 1005:
				// Gallery results go straight to the crop screen with the picked URI: 1005 as a
				// panel crop returning 1006, 1001 as a point crop returning 1002.
				if (data != null) {
					Uri uri = data.getData();
					Intent crop = new Intent(this, CropImageActivity.class);
					if (requestCode == 1005) {
						crop.putExtra("panel_crop", true);
					}
					crop.setData(uri);
					startActivityForResult(crop, requestCode == 1005 ? 1006 : 1002);
				}
				break;
			case 1002: {
				// The crop screen returns the stored icon's id; -1 or a missing extra means
				// nothing was saved. The pointIcons null check skips the update if the right page
				// has not been bound.
				long id = (data == null) ? -1L : data.getLongExtra("point_icon_id", -1L);
				if (id != -1L && pointIcons != null) {
					BitmapHolder bh = FloatingApp.dbHelper.queryIcon(id);
					if (bh != null) {
						pointIcons.add(bh);
						assignPointIcon(bh);
						refreshPointIcons();
						if (AppPreferences.getInstance().isPointIconTipPending()) {
							AppPreferences.getInstance().setPointIconTipPending(false);
							Toast.makeText(getApplicationContext(),
									R.string.del_point_cus_icon, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case 1003:
				if (data != null) {
					applyShortcut(data);
				}
				break;
			case 1006: {
				// Here the same extra name carries a panel style id, which is read back from the
				// database before it is applied.
				long id = (data == null) ? -1L : data.getLongExtra("point_icon_id", -1L);
				if (id != -1L) {
					PanelStyle ps = FloatingApp.dbHelper.queryPanelStyle(id);
					if (ps != null) {
						applyPanelStyle(ps);
					}
				}
				break;
			}
			default:
				break;
			}
		}
	}
	
	/**
	 * Builds the screen. Panel styles load before the pager so applyPanelBg has a style when pages
	 * bind, and the pager opens on the centre page. Listeners registered here are removed in
	 * onDestroy.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cus_page);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		// Shows the floating point when the feature is enabled, so changes can be seen live while
		// customizing.
		if (AppPreferences.getInstance().isEnabled()) {
			PointService.show(getApplicationContext(), 
					PointService.class, 0);
		}
		handleIntent(getIntent());
		iconBtnSize = getResources().getDimensionPixelSize(R.dimen.point_cus_icon_btn_size);
		iconSize = getResources().getDimensionPixelSize(R.dimen.point_icon_size);
		loadPanelStyles();
		contentSwitcher = (ViewAnimator) findViewById(R.id.content);
		titleView = (TextView) findViewById(R.id.title);
		titleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_floating_logo,
				0, 0, 0);
		settingsBtn = (ImageView) findViewById(R.id.more);
		settingsBtn.setOnClickListener(this);
		shopBtn = (ImageView) findViewById(R.id.shop);
		shopBtn.setOnClickListener(this);
		qcItemSize = getResources().getDimensionPixelSize(R.dimen.qc_item_size);

		// Set up the custom pager.
        customPager = (ViewPager) findViewById(R.id.custom_pager);    
        // The three text tabs above the customize pager jump to pages 0 to 2 through onClick.
        customTab1 = (TextView) findViewById(R.id.cus_indicator1);
        customTab1.setOnClickListener(this);
        customTab2 = (TextView) findViewById(R.id.cus_indicator2);
        customTab2.setOnClickListener(this);
        customTab3 = (TextView) findViewById(R.id.cus_indicator3);
        customTab3.setOnClickListener(this);
        customPager.setAdapter(new PanelPagerAdapter());
        customPager.setOnPageChangeListener(this);
        customPager.setCurrentItem(1);

        // Set up the action pager tabs.
        
		actionTab1 = findViewById(R.id.aa_indicator1);
		actionTab1.setOnClickListener(this);
		actionTab2 = findViewById(R.id.aa_indicator2);
		actionTab2.setOnClickListener(this);
		actionTab3 = findViewById(R.id.aa_indicator3);
		actionTab3.setOnClickListener(this);
		
		FloatingApp.addUpdateListener(this);
		FloatingApp.addIntentListener(this);
		FloatingApp.onActivityCreate(this);
		FloatingApp.batteryReceiver.addListener(this);
		contentSwitcher.setDisplayedChild(0);
		loadAnimations();
		ActivityHelper.endSession(this);
		maybeShowWhatsNew();
		ActivityHelper.startSession(this);
		FloatingApp.loadAds(this);
		AppController.loadInterstitial(this, "cus");
		adsContainer = (ViewGroup) findViewById(R.id.ads_container);
		AppController.loadBanner(this);
	}

	/**
	 * Removes every listener onCreate added, so FloatingApp and the battery receiver stop calling
	 * into this activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		FloatingApp.batteryReceiver.removeListener(this);
		FloatingApp.removeIntentListener(this);
		FloatingApp.removeUpdateListener(this);
		FloatingApp.onActivityDestroyed(this);
		AppController.destroy(this);
	}
	
	/**
	 * Back first closes an overlay, then leaves the picker; only otherwise does the default
	 * handling finish the activity.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (overlayView != null) {
				hideOverlay();
				return true;
			}
			switch (currentMode) {
			case 1:
				switchPage(0, true);
				return true;
			}
		}
		return super.onKeyUp(keyCode, event);
	}
	@Override
	public boolean onLongClick(final View view) {
		// A long press on a filled custom icon slot asks before deleting it; empty slots (null
		// tag) are ignored and return false.
		if (view == customIcon0 || view == customIcon1
				|| view == customIcon2 || view == customIcon3) {
			if (view.getTag() == null) return false;
			final BitmapHolder bh = (BitmapHolder) view.getTag();
			confirmDialog = new CustomDialog(this);
			confirmDialog.show();
			confirmDialog.setTitle(R.string.del_icon);
			confirmDialog.setContentRes(R.string.del_icon_prompt);
			confirmDialog.setTitleIconRes(R.drawable.ic_popup_question);
			confirmDialog.setButtons(getString(R.string.cancel), null, 
					getString(R.string.ok), new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							removePointIcon(bh);
						}
					});
		} else if (view == panelBg5 || view == panelBg2
				|| view == panelBg8 || view == panelBg9
				|| view == panelBg10 || view == panelBg11
				|| view == panelBg3 || view == panelBg4 
				|| view == panelBg6
				|| view == panelBg7) {
			// A long press on a filled style slot asks before deleting that style. The deletion
			// goes through dbHelper.deleteIcon with the style id.
			if (view.getTag() == null) return false;
			final PanelStyle style = (PanelStyle) view.getTag();
			confirmDialog = new CustomDialog(this);
			confirmDialog.show();
			confirmDialog.setTitle(R.string.del_color);
			confirmDialog.setContentRes(R.string.del_color_prompt);
			confirmDialog.setTitleIconRes(R.drawable.ic_popup_question);
			confirmDialog.setButtons(getString(R.string.cancel), null, 
					getString(R.string.ok), new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					final int res = 
							FloatingApp.dbHelper.deleteIcon(style.styleId);
					// only update the views if the delete succeeded.
					if (res > 0) {
						panelStyles.remove(style);
						// Deleting the selected style selects slot 0 through its click path, so
						// the preference and pies move to a style that still exists.
						if (style.styleId == selectedStyle.styleId) {
							panelBg0.performClick();
						}
						refreshPanelBgs();
						selectCurrentBg();
						refreshPieBackgrounds();
					}
				}
			});
		} else {
			return false;
		}
		return true;
	}
	
	/**
	 * Dispatches every click listener in this screen by view identity. Views not matched by
	 * identity fall through to the id switch at the end.
	 */
	@Override
	public void onClick(final View view) {
		if (view == buyButton) {
			openShop(100000, "update_to_pro");
		} else if (view == shopBtn) {
			openShop(100000, "shop_icon");
			FloatingApp.warmUp();
		} else if (view == promotionView) {
			FloatingApp.shuffleAds(this);
		} else if (view == goLeft) {
			moveIndicator(true);
		} else if (view == goRight) {
			moveIndicator(false);
		} else if (view == indicatorLeft) {
			selectIndicator(indicatorLeft);
		} else if (view == indicatorCenter) {
			selectIndicator(indicatorCenter);
		} else if (view == indicatorRight) {
			selectIndicator(indicatorRight);
		} else if (view == titleView) {
			switchPage(0, true);
		} else if (view == actionTab1) {
        	actionPager.setCurrentItem(0, true);
		} else if (view == actionTab2) {
        	actionPager.setCurrentItem(1, true);
		} else if (view == actionTab3) {
        	actionPager.setCurrentItem(2, true);
		} else if (view == customTab1) {
        	customPager.setCurrentItem(0, true);
		} else if (view == customTab2) {
        	customPager.setCurrentItem(1, true);
		} else if (view == customTab3) {
        	customPager.setCurrentItem(2, true);
		} else if (view == settingsBtn) {
			if (AppPreferences.getInstance().isNewNotifSetting()) {
				AppPreferences.getInstance().setNewNotifSetting(false);
			}
			final Intent intent = new Intent();
			intent.setClassName(this, 
					SettingsActivity.class.getName());
			startActivity(intent);
		} else if (view == pointIconBtn) {
			pickPointImage();
		} else if (view == colorBtn) {
			if (FloatingApp.hasPurchased(this, 
					"floating_panel_color")) {
				showColorPicker();
			} else {
				openShop(100004, "edit_panel_color");
			}
		} else if (view == bgBtn) {
			showPanelBgDialog();
		} else if (view == customIcon0 || view == customIcon1
				|| view == customIcon2 || view == customIcon3) {
			// An empty slot has a null tag and does nothing.
			if (view.getTag() == null) return;
			BitmapHolder bh = (BitmapHolder) view.getTag();
			assignPointIcon(bh);
			onPointSelected(view);
		} else if (view == panelBg1 || view == panelBg2
				|| view == panelBg3 || view == panelBg4
				|| view == panelBg0
				|| view == panelBg5 || view == panelBg6
				|| view == panelBg7 
				|| view == panelBg9
				|| view == panelBg10 || view == panelBg8
				|| view == panelBg11) {
			// Selecting a style persists its id, applies it to both pies and PointService, and
			// moves the arrow.
			if (view.getTag() == null) return;
			PanelStyle ps = (PanelStyle) view.getTag();
			selectedStyle = ps;
			AppPreferences.getInstance().setPanelBgId(selectedStyle.styleId);
			refreshPieBackgrounds();
			selectCurrentBg();
		} else {
			switch (view.getId()) {
			// Built-in point views store ids that differ from their view numbers, for example
			// point_4 stores 6; selectPointButton uses the same mapping in reverse.
			case R.id.point_1:
				AppPreferences.getInstance().setPointIdOnly(1);
				refreshPreview();
				onPointSelected(view);
				break;
			case R.id.point_def:
				AppPreferences.getInstance().setPointIdOnly(0);
				refreshPreview();
				onPointSelected(view);
				break;
			case R.id.point_2:
				AppPreferences.getInstance().setPointIdOnly(2);
				refreshPreview();
				onPointSelected(view);
				break;
			case R.id.point_4:
				AppPreferences.getInstance().setPointIdOnly(6);
				refreshPreview();
				onPointSelected(view);
				break;
			case R.id.point_3:
				AppPreferences.getInstance().setPointIdOnly(5);
				refreshPreview();
				onPointSelected(view);
				break;
			case R.id.point_5:
				AppPreferences.getInstance().setPointIdOnly(7);
				refreshPreview();
				onPointSelected(view);
				break;
			case R.id.point_7:
				AppPreferences.getInstance().setPointIdOnly(4);
				refreshPreview();
				onPointSelected(view);
				break;
			case R.id.point_6:
				AppPreferences.getInstance().setPointIdOnly(3);
				refreshPreview();
				onPointSelected(view);
				break;
			case R.id.pref_cus_point_container:
				// Clears the badge preference first. Purchased opens settings page 1; otherwise
				// the shop's runnable hides the badge and clicks the row again.
				AppPreferences.getInstance().setNewNotifPointCus(false);
				if (FloatingApp.hasPurchased(this, "floating_custom_click")) {
					cusPointFlag.setVisibility(View.GONE);
					Intent i = new Intent(this, SettingsActivity.class);
					i.putExtra("page_index", 1);
					startActivity(i);
				} else {
					FloatingApp.showShop(this, 100005, new Runnable() {
						
						@Override
						public void run() {
							cusPointFlag.setVisibility(View.GONE);
							cusPointContainer.performClick();		
						}
					}, "cus_point_action");
				}
				break;
			case R.id.pref_auto_hide_container:
				// Same flow as the custom click row, with the floating_black_list purchase, SKU
				// 100006 and settings page 2.
				AppPreferences.getInstance().setNewNotifAutoHide(false);
				if (FloatingApp.hasPurchased(this, "floating_black_list")) {
					autoHideFlag.setVisibility(View.GONE);
					Intent i = new Intent(this, SettingsActivity.class);
					i.putExtra("page_index", 2);
					startActivity(i);
				} else {
					FloatingApp.showShop(this, 100006, new Runnable() {
						
						@Override
						public void run() {
							autoHideFlag.setVisibility(View.GONE);
							autoHideContainer.performClick();		
						}
					}, "auto_hide_point");
				}
				break;
			}
		}
	}

	/**
	 * A new intent resets the screen to the centre customize page and closes open dialogs before
	 * the intent's action is handled.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null) {
			if (currentMode == 1) {
				switchPage(0, true);
			}
			customPager.setCurrentItem(1);
			if (folderDialog != null) {
				folderDialog.dismiss();
			}
			if (imageDialog != null) {
				imageDialog.dismiss();
			}
			if (confirmDialog != null) {
				confirmDialog.dismiss();
			}
		}
		handleIntent(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Only user drags are handled, so the setProgress calls in the bind methods do not write
	 * preferences back.
	 */
	@Override
    public void onProgressChanged(SeekBar seekBar, int progress,
    		boolean fromUser) {
		if (fromUser) {
			if (seekBar == sizeSeek) {
				AppPreferences.getInstance().setSize(
						progress);
				sizeText.setText(String.valueOf(progress) + "%");
				onSizeChanged(progress);
			} else if (seekBar == pointAlphaSeek) {
				AppPreferences.getInstance().setAlpha(progress);
				pointAlphaText.setText(String.valueOf(progress) + "%");
				onAlphaChanged(progress);
			} else if (seekBar == panelAlphaSeek) {
				// Maps the slider onto minAlpha..100. For example, progress 50 gives 20 + 0.5 × 80
				// = 60, which is stored and shown as 50%.
				float alpha = minAlpha + ((float) progress / 100) * (100 - minAlpha);
				AppPreferences.getInstance().setPanelAlpha((int) alpha);
				panelAlphaText.setText(alphaToPercent(
						(int) alpha) + "%");
				refreshPieBackgrounds();
			}
		}
    }

	/**
	 * Restores the three fields onSaveInstanceState wrote. Keys that were not written restore as
	 * null.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		lastPhotoPath = savedInstanceState.getString("last_photo_path");
		shortcutInfo = (ResolveInfo) savedInstanceState.getParcelable("short_cut_info");
		pressingItem = (FloatingItem) savedInstanceState.getParcelable("pressing_item");
	}

	/**
	 * Refreshes the settings icon's badge and the feature badges, which other screens may have
	 * changed.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (AppPreferences.getInstance().isNewNotifSetting()) {
			settingsBtn.setImageResource(R.drawable.ic_customize_setting_new_nor);
		} else {
			settingsBtn.setImageResource(R.drawable.ic_customize_setting);
		}
		updateNewFlags();
	}

	/**
	 * Saves the state that spans an external activity: the camera path, the shortcut provider and
	 * the slot being edited.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("last_photo_path", lastPhotoPath);
		if (shortcutInfo != null) {
			outState.putParcelable("short_cut_info", shortcutInfo);
		}
		if (pressingItem != null) {
			outState.putParcelable("pressing_item", pressingItem);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// ignore.
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// ignore.
	}

	/**
	 * Lists ResolveInfo entries and adds a "new folder" row at position 0 on special pages. The
	 * list passed in is held by reference, so notifyDataSetChanged shows changes made to
	 * FloatingApp's list.
	 */
	private class AppListAdapter extends BaseAdapter {
		
		private ArrayList<ResolveInfo> infos;
		
		public AppListAdapter(ArrayList<ResolveInfo> infos) {
			this.infos = infos;
		}
		
		/**
		 * Shifts past the folder row. On a special page, position 0 gives null and position 3
		 * gives entry 2.
		 */
		public ResolveInfo getInfo(int position) {
			if (isSpecialPage()) {
				position--;
			}
			return position < 0 ? null : infos.get(position);
		}

		@Override
		public int getCount() {
			return isSpecialPage() ? (infos.size() + 1) : infos.size();
		}

		@Override
		public Object getItem(int position) {
			return getInfo(position);
		}

		@Override
		public long getItemId(int position) {
			// The folder row gets id -1 on special pages.
			return isSpecialPage() ? (position - 1) : position;
		}
		
		/**
		 * Type 0 is the folder row and type 1 an app row; the list uses this to recycle
		 * convertView only between rows of the same type.
		 */
		@Override
		public int getItemViewType(int position) {
			return (isSpecialPage() ? (position - 1) : position) < 0 ? 0 : 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (getItemViewType(position) == 0) {
				ViewGroup basicItem;
				if (convertView != null) {
					basicItem = (ViewGroup) convertView;
				} else {
					basicItem = (ViewGroup) LayoutInflater.from(FloatingCusPage.this)
							.inflate(R.layout.folder_item, null);
				}
				ImageView icon = (ImageView) basicItem.findViewById(R.id.icon);
				TextView title = (TextView) basicItem.findViewById(R.id.title);
				TextView summary = (TextView) basicItem.findViewById(R.id.summary);
				icon.setImageResource(R.drawable.ic_folder_nor);
				title.setText(getString(R.string.new_folder));
				summary.setVisibility(View.GONE);
				// The null tag is what the click handlers read as the folder row.
				basicItem.setTag(null);
				View rightBtn = basicItem.findViewById(R.id.premium);
				if (!FloatingApp.hasPurchased(FloatingCusPage.this, 
						"floating_create_folder")) {
					rightBtn.setVisibility(View.VISIBLE);
				} else {
					rightBtn.setVisibility(View.GONE);
				}
				return basicItem;
			} else {
				ViewGroup basicItem;
				if (convertView != null) {
					basicItem = (ViewGroup) convertView;
				} else {
					basicItem = (ViewGroup) LayoutInflater.from(FloatingCusPage.this)
							.inflate(R.layout.action_item, null);
				}
				ImageView icon = (ImageView) basicItem.findViewById(R.id.icon);
				TextView title = (TextView) basicItem.findViewById(R.id.title);
				TextView summary = (TextView) basicItem.findViewById(R.id.summary);
				ResolveInfo info = getInfo(position);
				icon.setImageDrawable(info.loadIcon(getPackageManager()));
				title.setText(info.loadLabel(getPackageManager()));
				summary.setVisibility(View.GONE);
				basicItem.setTag(info);
				return basicItem;
			}
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}
	}
	
	/**
	 * Serves the three picker pages (actions, apps, shortcuts), building each list when the pager
	 * asks for it. Built views are kept in pageViews so destroyItem removes the same view it
	 * added.
	 */
	private class ActionPagerAdapter extends PagerAdapter {
		/**
		 * getCount() is called during field initialization and returns the constant 3, so the
		 * array holds one view per page.
		 */
		private View[] pageViews = new View[getCount()];
		@Override
		public void destroyItem(ViewGroup collection, int position, Object view) {
			collection.removeView(pageViews[position]);
		}

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			if (position == 0) {
				return getString(R.string.title_action);
			} else if (position == 1) {
				return getString(R.string.title_app);
			} else {
				return getString(R.string.shortcuts);
			}
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View v;
			switch (position) {
			case 0:
				v = buildActionView();		
				pageViews[position] = v;		
				container.addView(v);
				return v;
			case 1:
				v = buildAppView();
				pageViews[position] = v;
				container.addView(v);
				return v;
			case 2:
				v = buildShortcutView();
				pageViews[position] = v;
				container.addView(v);
				return v;
			}
			return super.instantiateItem(container, position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == ((View) object);
		}
	}

	/**
	 * Serves the three customize pages. Each instantiation inflates a fresh layout and binds it,
	 * overwriting that page's fields, and destroyItem removes whichever view the matching field
	 * holds.
	 */
	private class PanelPagerAdapter extends PagerAdapter {
		@Override
		public void destroyItem(ViewGroup collection, int position, Object view) {
			switch (position) {
			case 0:
				collection.removeView(leftPanelView);
				break;
			case 1:
				collection.removeView(centerPanelView);
				break;
			case 2:
				collection.removeView(rightPanelView);
				break;
			}
		}

		@Override
		public int getCount() {
			return 3;
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
			case 0:
				return getString(R.string.title_panel);
			case 1:
				return getString(R.string.title_center);
			case 2:
				return getString(R.string.title_point);
			}
			return super.getPageTitle(position);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View v;
			switch (position) {
			case 0:
				v = LayoutInflater.from(FloatingCusPage.this)
						.inflate(R.layout.cus_panel_left, null);
				container.addView(v);
				bindLeftPanel(v);
				return v;
			case 1:
				v = LayoutInflater.from(FloatingCusPage.this)
						.inflate(R.layout.cus_panel, null);
				container.addView(v);
				bindCenterPanel(v);
				return v;
			case 2:
				v = LayoutInflater.from(FloatingCusPage.this)
						.inflate(R.layout.cus_panel_right, null);
				container.addView(v);
				bindRightPanel(v);
				return v;
			}
			return super.instantiateItem(container, position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == ((View) object);
		}
	}

	/**
	 * Lists FloatingActions.actionIds with their icon, title and summary arrays, which are read at
	 * the same index. On special pages a "new folder" row is added at position 0.
	 */
	private class ActionAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// One extra row for the folder entry on special pages.
			return isSpecialPage() 
					? (FloatingActions.actionIds.length + 1) : FloatingActions.actionIds.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			if (isSpecialPage()) {
				position--;
			}
			// Returns the action id itself rather than the position, and -1 for the folder row;
			// the action list's click handler relies on both.
			return position < 0 ? -1 : FloatingActions.actionIds[position];
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}
		
		@Override
		public int getItemViewType(int position) {
			return (isSpecialPage() ? (position - 1) : position) < 0 ? 0 : 1;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (getItemViewType(position) == 0) {
				ViewGroup basicItem;
				if (convertView != null) {
					basicItem = (ViewGroup) convertView;
				} else {
					basicItem = (ViewGroup) LayoutInflater.from(FloatingCusPage.this)
							.inflate(R.layout.folder_item, null);
				}
				ImageView icon = (ImageView) basicItem.findViewById(R.id.icon);
				TextView title = (TextView) basicItem.findViewById(R.id.title);
				TextView summary = (TextView) basicItem.findViewById(R.id.summary);
				View rightBtn = basicItem.findViewById(R.id.premium);
				icon.setImageResource(R.drawable.ic_folder_nor);
				title.setText(getString(R.string.new_folder));
				summary.setVisibility(View.GONE);
				if (!FloatingApp.hasPurchased(FloatingCusPage.this, 
						"floating_create_folder")) {
					rightBtn.setVisibility(View.VISIBLE);
				} else {
					rightBtn.setVisibility(View.GONE);
				}
				return basicItem;
			} else {
				ViewGroup basicItem;
				// Shifts by one past the "new folder" row so that index 0 lines up with
				// FloatingActions.actionIds[0]. This is the same shift that getItemId applies.
				if (isSpecialPage()) {
					position--;
				}
				if (convertView != null) {
					basicItem = (ViewGroup) convertView;
				} else {
					basicItem = (ViewGroup) LayoutInflater.from(FloatingCusPage.this)
							.inflate(R.layout.action_item, null);
				}
				ImageView icon = (ImageView) basicItem.findViewById(R.id.icon);
				TextView title = (TextView) basicItem.findViewById(R.id.title);
				TextView summary = (TextView) basicItem.findViewById(R.id.summary);
				// iconIds, titleIds and summaryIds are indexed in step with actionIds. A summary
				// id of -1 hides the summary line.
				icon.setImageResource(FloatingActions.iconIds[position]);
				title.setText(FloatingActions.titleIds[position]);
				if (FloatingActions.summaryIds[position] != -1) {
					summary.setText(Html.fromHtml(getResources().getString(FloatingActions.summaryIds[position])));
					summary.setVisibility(View.VISIBLE);
				} else {
					summary.setVisibility(View.GONE);
				}
				// Action id 25 gets a "new" badge until isNewNotifActions is cleared, which
				// switchPage(0) does.
				if (FloatingActions.actionIds[position] == 25
						&& AppPreferences.getInstance().isNewNotifActions()) {
					title.setCompoundDrawablesWithIntrinsicBounds(null, null,
							getResources().getDrawable(R.drawable.ic_new_notif), null);
				} else {
					title.setCompoundDrawablesWithIntrinsicBounds(null, null, 
							null, null);
				}
				return basicItem;
			}
		}
	}
}
