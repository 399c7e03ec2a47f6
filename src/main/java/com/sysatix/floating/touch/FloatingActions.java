/*
 * Maps floating-button item types to icons, runs the action behind a tap or long press, and reads
 * or flips the device settings those actions touch. The parallel arrays give the 25 selectable
 * action ids with their titles, summaries and icons by index. createView builds an item's view
 * once from the current state, and refreshState redraws one toggle later. performItemAction
 * handles a tap and performItemSettings a long press, and the toggle helpers change a setting and
 * set the item's icon to the new state at once. State kept between calls is the cached root check
 * and the su process that injectKeyEvent reuses.
 */
package com.sysatix.floating.touch;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import wei.mark.standout.StandOutWindow;

public class FloatingActions {
    /**
     * Long-lived su shell started by the first injectKeyEvent on a rooted device and reused by
     * later calls; it is replaced only when a write to it throws.
     */
    private static Process rootProcess;

    /**
     * Selectable action ids in display order. titleIds, summaryIds and iconIds hold 25 entries
     * each and are read by the same index, so index 0 pairs id 25 with the screen timeout title
     * and icon. Reordering or inserting here needs the same change in all four arrays.
     */
    public static final int[] actionIds = new int[] {
        25,
        24,
        23,
        22,
        20,
        21,
        18,
        19,
        0,
        1,
        2,
        3,
        4,
        17,
        5,
        6,
        7,
        8,
        9,
        10,
        11,
        12,
        13,
        27,
        26
    };

    public static final int[] titleIds = new int[] {
        R.string.screen_timeout,
        R.string.battery,
        R.string.apps,
        R.string.auto_sync,
        R.string.expand_status_bar,
        R.string.wifi_ap,
        R.string.volume_up,
        R.string.volume_down,
        R.string.lock_screen,
        R.string.home,
        R.string.clear_m,
        R.string.menu,
        R.string.back,
        R.string.recent_apps,
        R.string.flashlight,
        R.string.brightness,
        R.string.rotation,
        R.string.bluetooth,
        R.string.apn,
        R.string.wifi,
        R.string.gps,
        R.string.ring,
        R.string.airplane,
        R.string.cus_page,
        R.string.ft_settings
    };

    /**
     * Entries of -1 carry no summary string. Only the apps, lock screen, home, clean memory, menu
     * and back entries have one, and menu and back share the same string.
     */
    public static final int[] summaryIds = new int[] {
        -1,
        -1,
        R.string.apps_description,
        -1,
        -1,
        -1,
        -1,
        -1,
        R.string.summary_active,
        R.string.summary_home,
        R.string.summary_cache,
        R.string.summary_root,
        R.string.summary_root,
        -1,
        -1,
        -1,
        -1,
        -1,
        -1,
        -1,
        -1,
        -1,
        -1,
        -1,
        -1
    };

    /**
     * Fixed icons for the list of choices; createView instead picks on or off variants from the
     * live state of each setting.
     */
    public static final int[] iconIds = new int[] {
            R.drawable.ic_screen_timeout,
            R.drawable.ic_sysbar_battery_57,
            R.drawable.ic_allapp_nor,
            R.drawable.ic_sync_on,
            R.drawable.ic_expand_statusbar_nor,
            R.drawable.ic_wifi_hotspot_on,
            R.drawable.ic_volume_up_nor,
            R.drawable.ic_volume_down_nor,
            R.drawable.ic_power_down_nor,
            R.drawable.ic_home_nor,
            R.drawable.ic_clean_memory_nor,
            R.drawable.ic_menu_nor,
            R.drawable.ic_back_nor,
            R.drawable.ic_recentapp_nor,
            R.drawable.ic_flashlight_on,
            R.drawable.ic_screen_brightness_default,
            R.drawable.ic_auto_orientation_on,
            R.drawable.ic_bluetooth_on,
            R.drawable.ic_mobile_network_on,
            R.drawable.ic_wifi_on,
            R.drawable.ic_gps_on,
            R.drawable.ic_ringer_normal_nor,
            R.drawable.ic_airplane_mode_on,
            R.drawable.ic_customize_nor,
            R.drawable.ic_ft_settings_nor
    };

    /**
     * Paired by index with menuTitleIds, ten entries each. 17, 0, 1, 5, 23, 4, 2 and 20 are action
     * ids with cases in createView and performItemAction; the two negative values have no case
     * there.
     */
    public static final int[] pointTypes = new int[] {
        -3,
        17,
        0,
        1,
        5,
        23,
        4,
        2,
        20,
        -1
    };

    public static final int[] menuTitleIds = new int[] {
        R.string.hide_point,
        R.string.recent_apps,
        R.string.lock_screen,
        R.string.home,
        R.string.flashlight,
        R.string.apps,
        R.string.back,
        R.string.clear_m,
        R.string.expand_status_bar,
        R.string.no_action
    };

    /**
     * Each of these eight ids, 1002 included, has a case in createView, refreshState or
     * performItemAction, so they render and act like the entries of actionIds.
     */
    public static final int[] legacyTypes = new int[] {
        27,
        26,
        1,
        1002,
        2,
        5,
        0,
        23
    };

    // toggle item types: brightness, rotation, bluetooth, mobile data, wifi, gps, ringer, airplane mode
    public static final int[] toggleTypes = new int[] {
        6,
        7,
        8,
        9,
        10,
        11,
        12,
        13
    };

    /**
     * Default form: a blank item gets no image view, and toggles show their live state rather than
     * the default icon.
     */
    public static FloatingItemView createView(Context ctx, int size, FloatingItem item) {
        return createView(ctx, size, item, false, false);
    }

    /**
     * Picks the icon by the item's kind, checked in order: activity shortcut, custom shortcut,
     * folder, then action id. forceCreate gives a blank item an ImageView anyway. defIcon shows
     * the on or default icon instead of reading live state, and it also turns off the "new"
     * variants of the customize and gift icons. For a blank item without forceCreate the returned
     * FloatingItemView wraps a null view.
     */
    public static FloatingItemView createView(Context ctx, int size, FloatingItem item, boolean forceCreate, boolean defIcon) {
        ImageView view = (item.isBlank() && !forceCreate)? null : new ImageView(ctx);
        // Shortcut icons are drawn at 90 percent of size, e.g. size 100 gives a 90 by 90 view,
        // with the int cast truncating any fraction; every other kind uses size as it is.
        int imgSize = (item.isActivityShortcut() || item.isCustomShortcut())? (int)(size * 0.9f) : size;
        if (view != null) {
            view.setAdjustViewBounds(true);
            view.setLayoutParams(new ViewGroup.LayoutParams(imgSize, imgSize));
        }
        FloatingItemView itemView = new FloatingItemView(view, item);
        Drawable icon;
        if (view != null) {
            if (item.isActivityShortcut()) {
                // A shortcut whose ResolveInfo is missing gets a fixed placeholder drawable, with
                // a separate image for the one preset item checked by isBoatBrowser.
                if (item.getResolveInfo() != null) {
                    icon = item.getResolveInfo().loadIcon(ctx.getPackageManager());
                    view.setImageDrawable(icon);
                } else {
                    view.setImageResource(item.isBoatBrowser()? R.drawable.boat : R.drawable.ic_launcher_application);
                }
            } else if (item.isCustomShortcut()) {
                Bitmap bitmap = item.getIconBitmap();
                if (bitmap != null) {
                    view.setImageBitmap(bitmap);
                } else {
                    view.setImageDrawable(FloatingCusPage.getDefaultIcon());
                }
            } else if (item.isFolder()) {
                view.setImageResource(item.getFolderIconRes());
                itemView.setVisible(false); // hide for module
            } else {
                // The case labels are the action ids used in actionIds, pointTypes and
                // toggleTypes. A type added there needs a case here, in refreshState and in
                // performItemAction, or it falls through to the "add" icon and does nothing.
                switch (item.getActionId()) {
                // setImageResource(0) leaves the view with no image.
                case 15:
                    view.setImageResource(0);
                    break;
                case 1: // home
                    view.setImageResource(R.drawable.ic_home_nor);
                    break;
                case 0: // lock screen
                    view.setImageResource(R.drawable.ic_power_down_nor);
                    break;
                case 3: // menu
                    view.setImageResource(R.drawable.ic_menu_nor);
                    break;
                case 20: // expand status bar
                    view.setImageResource(R.drawable.ic_expand_statusbar_nor);
                    break;
                case 23: // all apps
                    view.setImageResource(R.drawable.ic_allapp_nor);
                    break;
                case 17: // recent apps
                    view.setImageResource(R.drawable.ic_recentapp_nor);
                    break;
                case 4: // back
                    view.setImageResource(R.drawable.ic_back_nor);
                    itemView.setVisible(false); //show pointer only
                    break;
                case 16: // go back
                    view.setImageResource(R.drawable.ic_goback_nor);
                    itemView.setVisible(false); //show pointer only
                    break;
                case 2: // clean memory
                    view.setImageResource(R.drawable.ic_clean_memory_nor);
                    break;
                case 18: // volume up
                    view.setImageResource(R.drawable.ic_volume_up_nor);
                    break;
                case 19: // volume down
                    view.setImageResource(R.drawable.ic_volume_down_nor);
                    break;
                case 5: // flashlight
                    int iconId;
                    // isFlashlightOn returns false here, so outside defIcon the off icon is the
                    // one shown.
                    if (defIcon || isFlashlightOn(ctx)) {
                        iconId = R.drawable.ic_flashlight_on;
                    } else {
                        iconId = R.drawable.ic_flashlight_off;
                    }
                    view.setImageResource(iconId);
                    break;
                case 6: // brightness
                    // Brightness has three manual icons and an auto icon, chosen by the thresholds
                    // in getBrightnessIconRes.
                    iconId = defIcon? R.drawable.ic_screen_brightness_default : getBrightnessIconRes(ctx);
                    view.setImageResource(iconId);
                    // Each settings toggle from here on is marked with setVisible(false);
                    // performItemAction calls setVisible(true) when it opens a settings screen
                    // instead of toggling.
                    itemView.setVisible(false);
                    break;
                case 7: // auto rotation
                    iconId = (defIcon || isAutoRotationOn(ctx))? R.drawable.ic_auto_orientation_on
                            : R.drawable.ic_auto_orientation_off;
                    view.setImageResource(iconId);
                    itemView.setVisible(false);
                    break;
                case 8: // bluetooth
                    iconId = (defIcon || isBluetoothEnabled())? R.drawable.ic_bluetooth_on
                            : R.drawable.ic_bluetooth_off;
                    view.setImageResource(iconId);
                    itemView.setVisible(false);
                    break;
                case 9: // mobile data
                    iconId = (defIcon || isMobileDataOn(ctx))? R.drawable.ic_mobile_network_on
                            : R.drawable.ic_mobile_network_off;
                    view.setImageResource(iconId);
                    itemView.setVisible(false);
                    break;
                case 10: // wifi
                    iconId = (defIcon || isWifiOn(ctx))? R.drawable.ic_wifi_on
                            : R.drawable.ic_wifi_off;
                    view.setImageResource(iconId);
                    itemView.setVisible(false);
                    break;
                case 11: // gps
                    iconId = (defIcon || isGpsOn(ctx))? R.drawable.ic_gps_on
                            : R.drawable.ic_gps_off;
                    view.setImageResource(iconId);
                    itemView.setVisible(false);
                    break;
                case 12: // ringer
                    iconId = defIcon? R.drawable.ic_ringer_normal_nor : getRingerIconRes(ctx);
                    view.setImageResource(iconId);
                    itemView.setVisible(false);
                    break;
                case 13: // airplane mode
                    iconId = (defIcon || isAirplaneModeOn(ctx))? R.drawable.ic_airplane_mode_on
                            : R.drawable.ic_airplane_mode_off;
                    view.setImageResource(iconId);
                    itemView.setVisible(false);
                    break;
                case 14: // customize page or gift
                    // Id 14 shows the customize page icon after the purchase and the gift icon
                    // otherwise. performItemAction makes the same purchase check to pick the
                    // action, so the icon and the tap agree.
                    if (FloatingApp.hasPurchased(ctx, "floating_remove_ads")) {
                        boolean isNewNotif = (!defIcon && AppPreferences.getInstance().isNewNotifCus());
                        iconId = isNewNotif? R.drawable.ic_customize_new_nor : R.drawable.ic_customize_nor;
                    } else {
                        boolean isNewAds = (!defIcon && AppPreferences.getInstance().isSoloAdsDue());
                        iconId = isNewAds? R.drawable.ic_gift_new_nor : R.drawable.ic_gift_nor;
                    }
                    view.setImageResource(iconId);
                    break;
                case 26: // floating settings
                    view.setImageResource(R.drawable.ic_ft_settings_nor);
                    break;
                case 21: // wifi hotspot
                    iconId = (defIcon || isWifiHotspotEnabled(ctx))? R.drawable.ic_wifi_hotspot_on
                            : R.drawable.ic_wifi_hotspot_off;
                    view.setImageResource(iconId);
                    itemView.setVisible(false);
                    break;
                case 22: // auto sync
                    iconId = (defIcon || ContentResolver.getMasterSyncAutomatically())? R.drawable.ic_sync_on
                            : R.drawable.ic_sync_off;
                    view.setImageResource(iconId);
                    itemView.setVisible(false);
                    break;
                case 24: // battery
                    // The battery item swaps the plain ImageView for an inflated layout whose icon
                    // and text the shared battery receiver updates. refreshState has no case for
                    // 24, so this layout is never cast to ImageView there.
                    LayoutInflater inflater = LayoutInflater.from(ctx);
                    View batLayout = inflater.inflate(R.layout.batt_view, null);
                    batLayout.setLayoutParams(new ViewGroup.LayoutParams(imgSize, imgSize));
                    ImageView iconView = (ImageView)batLayout.findViewById(R.id.batt_icon);
                    iconView.setAdjustViewBounds(true);
                    TextView percentView = (TextView)batLayout.findViewById(R.id.batt_text);
                    // register views to update
                    FloatingApp.batteryReceiver.addImageView(iconView);
                    FloatingApp.batteryReceiver.addTextView(percentView);
                    itemView.setView(batLayout);
                    break;
                case 25: // screen timeout
                    // Screen timeout also uses an inflated layout. An infinity reading from
                    // getScreenTimeoutText switches to the infinite background with empty text,
                    // and anything else shows a label such as 30s or 2m over the plain background.
                    // refreshScreenTimeoutViews repeats this rule for later changes, so the two
                    // must match.
                    View timeoutLayout = LayoutInflater.from(ctx).inflate(R.layout.screen_timeout, null);
                    timeoutLayout.setLayoutParams(new ViewGroup.LayoutParams(imgSize, imgSize));
                    ImageView bg  = (ImageView)timeoutLayout.findViewById(R.id.bg);
                    TextView valueView = (TextView)timeoutLayout.findViewById(R.id.value);
                    String timeoutText = getScreenTimeoutText(ctx);
                    if (timeoutText.equals("\u221E")) {
                        bg.setImageResource(R.drawable.ic_screen_timeout_infinite);
                        valueView.setText("");
                    } else {
                        bg.setImageResource(R.drawable.bg_screen_timeout);
                        valueView.setText(timeoutText);
                    }
                    itemView.setView(timeoutLayout);
                    itemView.setVisible(false);
                    break;

                // Ids 27 and 1002 are the two faces of id 14 as separate fixed items, without the
                // purchase check.
                case 27: // customize page
                    iconId = (!defIcon && AppPreferences.getInstance().isNewNotifCus())?
                            R.drawable.ic_customize_new_nor : R.drawable.ic_customize_nor;
                    view.setImageResource(iconId);
                    break;

                case 1002: // gift
                    iconId = (!defIcon && AppPreferences.getInstance().isSoloAdsDue())?
                            R.drawable.ic_gift_new_nor : R.drawable.ic_gift_nor;
                    view.setImageResource(iconId);
                    break;

                default:
                    // Any id without a case gets the add icon and no special view.
                    view.setImageResource(R.drawable.ic_add_nor);
                    break;
                }
            }
        }

        return itemView;
    }

    /**
     * Sends one key press through a root shell. If no su binary is found at the known paths it
     * only shows a toast. The work runs on a new thread for each call, so the caller never waits
     * for su.
     */
    public static void injectKeyEvent(final Context ctx, final int keyCode) {
        if (!isRooted()) {
            Toast.makeText(ctx, R.string.no_root, Toast.LENGTH_LONG).show();
            return;
        }
        (new Thread() {
            @Override
            public void run() {
                try {
                    // The script sets CLASSPATH to this app's APK and runs the KeyInput class
                    // through app_process with the key code as its argument, e.g. KEYCODE_MENU
                    // from the menu item. It goes into the private file key, which is overwritten
                    // on every call.
                    String apkRoot = "export CLASSPATH=" + ctx.getApplicationInfo().sourceDir + "\n";
                    apkRoot += "exec app_process /system/bin com.sysatix.floating.touch.KeyInput";
                    String cmd = apkRoot + " " + keyCode;
                    AppLog.fine("fs", "injectKeyEvent start !!!");
                    FileOutputStream fos = ctx.openFileOutput("key", Context.MODE_PRIVATE);
                    fos.write(cmd.getBytes("ASCII"));
                    fos.flush();
                    fos.close();

                    // su is started only once and kept in rootProcess; each later call just writes
                    // a new command line to its stdin.
                    if (rootProcess == null) {
                        rootProcess = Runtime.getRuntime().exec("su\n");
                    }
                    // Running the script with sh starts a child shell, so the exec inside it
                    // replaces only that child and leaves the su shell open for the next call.
                    String cmdstr = "sh " + ctx.getFilesDir() + "/key\n";
                    try {
                        writeCommand(rootProcess, cmdstr);
                    } catch (UnsupportedEncodingException e) {
                        // After a failed write the old shell is destroyed and a new su is started
                        // for one retry. A second failure reaches the outer catch, and that key is
                        // not sent.
                        e.printStackTrace();
                        // if exception, try again after reset rootProcess
                        if (rootProcess != null) rootProcess.destroy();
                        rootProcess = Runtime.getRuntime().exec("su\n");
                        writeCommand(rootProcess, cmdstr);
                    } catch (IOException e) {
                        e.printStackTrace();
                        if (rootProcess != null) rootProcess.destroy();
                        rootProcess = Runtime.getRuntime().exec("su\n");
                        writeCommand(rootProcess, cmdstr);
                    }
                    AppLog.fine("fs", "injectKeyEvent successfully !!!");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public static void doNothing(Context ctx, int newAction, int oldAction) {
    }

    /**
     * Redraws a toggle item's icon from the live setting without performing its action; shortcuts,
     * folders and blank items are skipped. Ids without a case, such as battery and screen timeout
     * whose views are layouts, leave iconId at 0, so nothing is cast or changed.
     */
    public static void refreshState(Context ctx, FloatingItemView itemView) {
        FloatingItem item = itemView.getItem();
        if (item.isActivityShortcut() || item.isBlank() || item.isFolder() || item.isCustomShortcut()) return; // not support
        int iconId = 0;
        switch (item.getActionId()) {
        case 5: // flashlight
            iconId = isFlashlightOn(ctx)? R.drawable.ic_flashlight_on : R.drawable.ic_flashlight_off;
            break;
        case 7: // auto rotation
            iconId = isAutoRotationOn(ctx)? R.drawable.ic_auto_orientation_on : R.drawable.ic_auto_orientation_off;
            break;
        case 6: // brightness
            iconId = getBrightnessIconRes(ctx);
            break;
        case 8: // bluetooth
            iconId = isBluetoothEnabled()? R.drawable.ic_bluetooth_on : R.drawable.ic_bluetooth_off;
            break;
        case 9: // mobile data
            iconId = isMobileDataOn(ctx)? R.drawable.ic_mobile_network_on : R.drawable.ic_mobile_network_off;
            break;
        case 10: // wifi
            iconId = isWifiOn(ctx)? R.drawable.ic_wifi_on : R.drawable.ic_wifi_off;
            break;
        case 11: // gps
            iconId = isGpsOn(ctx)? R.drawable.ic_gps_on : R.drawable.ic_gps_off;
            break;
        case 12: // ringer
            iconId = getRingerIconRes(ctx);
            break;
        case 13: // airplane mode
            iconId = isAirplaneModeOn(ctx)? R.drawable.ic_airplane_mode_on : R.drawable.ic_airplane_mode_off;
            break;
        case 14: // customize page or gift
            if (FloatingApp.hasPurchased(ctx, "floating_remove_ads")) {
                boolean isNewNotif = AppPreferences.getInstance().isNewNotifCus();
                iconId = isNewNotif? R.drawable.ic_customize_new_nor : R.drawable.ic_customize_nor;
            } else {
                boolean isNewAds = AppPreferences.getInstance().isSoloAdsDue();
                iconId = isNewAds? R.drawable.ic_gift_new_nor : R.drawable.ic_gift_nor;
            }
            break;
        case 21: // wifi hotspot
            iconId = isWifiHotspotEnabled(ctx)? R.drawable.ic_wifi_hotspot_on : R.drawable.ic_wifi_hotspot_off;
            break;
        case 22: // auto sync
            iconId = ContentResolver.getMasterSyncAutomatically()? R.drawable.ic_sync_on : R.drawable.ic_sync_off;
            break;

        case 27: // customize page
            iconId = (AppPreferences.getInstance().isNewNotifCus())?
                    R.drawable.ic_customize_new_nor : R.drawable.ic_customize_nor;
            break;

        case 1002: // gift
            iconId = (AppPreferences.getInstance().isSoloAdsDue())?
                    R.drawable.ic_gift_new_nor : R.drawable.ic_gift_nor;
            break;

        default:
            break;
        }
        // iconId 0 means no change, and the view is cast to ImageView only after this check.
        if (iconId != 0) {
            ImageView view = (ImageView)itemView.getView();
            if (view != null) {
                view.setImageResource(iconId);
                view.invalidate();
            }
        }
    }

    /**
     * Opens the system screen with one package's details. From API 9 it uses the details action
     * with a package: URI. Older releases target the settings app's InstalledAppDetails directly
     * and pass the package under the key pkg on API 8, or under the longer key below that.
     */
    public static void openAppDetails(Context appContext, String pkg) {
        Intent intent = new Intent();
        final int apiLevel = Build.VERSION.SDK_INT;
        if (apiLevel >= Build.VERSION_CODES.GINGERBREAD) {  // 2.3 and above
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            Uri uri = Uri.fromParts("package", pkg, null);
            intent.setData(uri);
        } else {  // below 2.3
            final String appPkgName = (apiLevel == Build.VERSION_CODES.FROYO) ? "pkg" : "com.android.settings.ApplicationPkgName";
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            intent.putExtra(appPkgName, pkg);
        }
        // NEW_TASK lets the start work from a context that isn't an activity, such as the
        // PointService passed by performItemSettings.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(intent);
    }

    /**
     * Sets every wifi item (id 10) and then every hotspot item (id 21) to the live state. If no
     * wifi item is collected it returns before the hotspot pass, so hotspot icons are refreshed
     * here only when at least one wifi item exists.
     */
    public static void refreshWifiIcons(PointService pointSvc) {
        ArrayList<FloatingItemView> itemViews = pointSvc.collectItems(10);
        if (itemViews == null || itemViews.size() == 0) return;
        int wifiIconId = isWifiOn(pointSvc)? R.drawable.ic_wifi_on : R.drawable.ic_wifi_off;
        for (FloatingItemView itemView : itemViews) {
            ImageView view = (ImageView)itemView.getView();
            view.setImageResource(wifiIconId);
        }

        itemViews = pointSvc.collectItems(21);
        int hotspotIconId = isWifiHotspotEnabled(pointSvc)? R.drawable.ic_wifi_hotspot_on : R.drawable.ic_wifi_hotspot_off;
        for (FloatingItemView itemView : itemViews) {
            ImageView view = (ImageView)itemView.getView();
            view.setImageResource(hotspotIconId);
        }
    }

    /**
     * Flips Bluetooth and sets the icon to the requested state straight away. enable and disable
     * return before the adapter finishes switching, so the icon shows the target state, not a
     * confirmed one. With no adapter nothing happens.
     */
    private static void toggleBluetooth(FloatingItemView itemView) {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter != null) {
            ImageView view = (ImageView) itemView.getView();
            if (btAdapter.isEnabled()) {
                btAdapter.disable();
                view.setImageResource(R.drawable.ic_bluetooth_off);
            } else {
                btAdapter.enable();
                view.setImageResource(R.drawable.ic_bluetooth_on);
            }
            view.invalidate();
        }
    }

    /**
     * Writes one command to the process's stdin as ASCII and flushes it. The wrapper is never
     * closed, because closing it would also close the process's stdin and end the shell that
     * rootProcess reuses.
     */
    public static void writeCommand(Process process, String command) throws UnsupportedEncodingException, IOException {
        DataOutputStream os = new DataOutputStream(process.getOutputStream());
        os.write(command.getBytes("ASCII"));
        os.flush();
    }

    /**
     * Root check cache: -1 means not checked yet, 0 no su found, 1 found. It is set on the first
     * isRooted call and never reset, so a su binary added later goes unseen until the process
     * restarts.
     */
    private static int rootState = -1;
    /**
     * Counts the device as rooted when any of six fixed su paths exists. It checks only that the
     * file exists, not that su runs or grants access.
     */
    public static boolean isRooted() {
        if (rootState == -1) {
            String[] paths = { "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su",
                    "/data/local/xbin/su", "/data/local/bin/su" };
            for (int i = 0; i < paths.length; i++) {
                if (new File(paths[i]).exists()) {
                    rootState = 1;
                    return true;
                }
            }
            rootState = 0;
            return false;
        }
        return rootState == 1;
    }

    public static boolean isFlashlightOn(Context ctx) {
        // flashlight state is not queried
        return false;
    }

    /**
     * Starts the intent after setting its action when one is given; null keeps the intent's own
     * action, as for the tether screen. setFlags replaces any earlier flags with NEW_TASK. Any
     * exception is caught and returned as false, which callers use to try a broader settings
     * screen.
     */
    private static boolean startActivitySafely(Context ctx, Intent intent, String action) {
        if (action != null) {
            intent.setAction(action);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            ctx.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean openUrl(Context ctx, String url, boolean inMarket) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(uri);
        if (inMarket) {
            intent.setPackage("com.android.vending");
        }

        try {
            ctx.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * True when the FLAG_SYSTEM bit is set in the app's flags; clearMemory uses this to leave such
     * apps running.
     */
    public static boolean isSystemApp(ApplicationInfo ai) {
        return (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /**
     * Runs a tap on an item and returns whether the caller should show its menu; only folders
     * return false. Activity shortcuts start their launcher intent and custom shortcuts start the
     * intent parsed from their stored URI. Everything else switches on itemView.getId(). Toggles
     * flip the setting where the platform allows it, and otherwise open the matching settings
     * screen and set the item visible.
     */
    public static boolean performItemAction(PointService pointSvc, FloatingItemView itemView) {
        boolean showMenu = true;
        if (itemView.getItem().isFolder()) {
            showMenu = false;
        } else if (itemView.getItem().isActivityShortcut()) {
            Intent intent = FloatingDbHelper.createLauncherIntent(itemView.getItem().getPkg(), itemView.getItem().getAct());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                pointSvc.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                // If the preset item's app isn't installed, its store page opens, through the
                // store app when that resolves and otherwise through any handler of the market
                // link. Other missing apps just get a toast.
                if (itemView.getItem().isBoatBrowser()) {
                    ActivityHelper.trackEvent(pointSvc, "preset_boat_click");
                    if (isMarketInstalled(pointSvc)) {
                        openInMarket(pointSvc, "market://details?id=com.boatbrowser.free");
                    } else if (!openUrl(pointSvc, "market://details?id=com.boatbrowser.free", false)) {
                        Toast.makeText(pointSvc.getApplicationContext(), R.string.app_not_found,
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(pointSvc.getApplicationContext(), R.string.app_not_found,
                            Toast.LENGTH_SHORT).show();
                }
            }
        } else if (itemView.getItem().isCustomShortcut()) {
            Intent intent;
            try {
                // The stored act string is an intent URI; a parse failure is only logged, so the
                // tap has no visible result.
                intent = Intent.parseUri(itemView.getItem().getAct(), 0);
                // CALL_PRIVILEGED is swapped for the public ACTION_CALL before the intent starts.
                if (intent.getAction() != null && intent.getAction().equals("android.intent.action.CALL_PRIVILEGED"))
                    intent.setAction(Intent.ACTION_CALL);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    pointSvc.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(pointSvc.getApplicationContext(), R.string.app_not_found,
                            Toast.LENGTH_SHORT).show();
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        } else {
            Intent intent;
            switch (itemView.getId()) {
            case 0: // lock screen
                FloatingActions.lockScreen(pointSvc);
                break;

            case 1: // home
                FloatingActions.goHome(pointSvc);
                break;

            case 23: // all apps
                pointSvc.showAllApps();
                break;

            case 20: // expand status bar
                pointSvc.expandStatusBar();
                break;

            case 2: // clean memory
                pointSvc.cleanMemory();
                break;

            case 17: // recent apps
                pointSvc.showRecentApps();
                break;

            case 5: // flashlight
                pointSvc.toggleFlashlight();
                break;

            case 4: // back
                pointSvc.goBack();
                break;

            case 3: // menu
                // Menu goes through root key injection, so on a device without su the tap only
                // shows the no-root toast.
                FloatingActions.injectKeyEvent(pointSvc, KeyEvent.KEYCODE_MENU);
                ActivityHelper.trackEvent(pointSvc, "action_menu");
                break;

            case 19: // volume down
                pointSvc.adjustVolume(-5);
                break;

            case 18: // volume up
                pointSvc.adjustVolume(5);
                break;

            case 7: // auto rotation
                toggleAutoRotation(pointSvc, itemView);
                break;

            case 8: // bluetooth
                toggleBluetooth(itemView);
                break;

            case 6: // brightness
                toggleBrightness(pointSvc, itemView);
                break;

            case 9: // mobile data
                // From API 20 the mobile data item only opens the APN settings; the reflective
                // toggle runs only on older releases.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                    intent = new Intent(Settings.ACTION_APN_SETTINGS);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        pointSvc.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    itemView.setVisible(true);
                } else {
                    toggleMobileData(pointSvc, itemView);
                }
                break;

            case 10: // wifi
                toggleWifi(pointSvc, itemView);
                break;

            case 11: // gps
                // toggleGps returns false when the settings widget receiver is missing or the
                // broadcast throws, and then the location settings screen opens instead.
                if (!toggleGps(pointSvc, itemView)) {
                    intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        pointSvc.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    itemView.setVisible(true);
                }
                break;

            case 12: // ringer
                toggleRingerMode(pointSvc, itemView);
                break;

            case 13: // airplane mode
                // toggleAirplaneMode returns false whenever AppUtils.isApi17OrLater() is true, so
                // there the airplane screen opens, with the wireless screen as a fallback if that
                // start throws.
                if (!toggleAirplaneMode(pointSvc, itemView)) {
                    intent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        pointSvc.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        startActivitySafely(pointSvc, new Intent(), Settings.ACTION_WIRELESS_SETTINGS);
                    }
                    itemView.setVisible(true);
                }
                break;

            case 14: // customize page or gift
                // The same purchase check as in createView picks the action: after the purchase
                // the customize page opens and its "new" flag is cleared, otherwise the ads are
                // shuffled.
                if (FloatingApp.hasPurchased(pointSvc, "floating_remove_ads")) {
                    AppLog.fine("fs", "start cus activity ");
                    intent = new Intent(pointSvc.getApplicationContext(), FloatingCusPage.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    pointSvc.startActivity(intent);
                    ActivityHelper.trackEvent(pointSvc, "action_custom");
                    if (AppPreferences.getInstance().isNewNotifCus()) {
                        AppPreferences.getInstance().setNewNotifCus(false);
                    }
                } else {
                    FloatingApp.shuffleAds(pointSvc);
                }
                break;

            case 27: // customize page
                AppLog.fine("fs", "start cus activity ");
                intent = new Intent(pointSvc.getApplicationContext(), FloatingCusPage.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                pointSvc.startActivity(intent);
                ActivityHelper.trackEvent(pointSvc, "action_custom");
                if (AppPreferences.getInstance().isNewNotifCus()) {
                    AppPreferences.getInstance().setNewNotifCus(false);
                }
                break;

            case 1002: // gift
                FloatingApp.shuffleAds(pointSvc);
                break;

            case 26: // floating settings
                intent = new Intent(pointSvc.getApplicationContext(), SettingsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                pointSvc.startActivity(intent);
                ActivityHelper.trackEvent(pointSvc, "floating_setting");
                break;

            case 21: // wifi hotspot
                // The icon is set to the opposite of the current hotspot state before toggling,
                // e.g. a hotspot that is on shows the off icon.
                ImageView view = (ImageView)itemView.getView();
                if (view != null) {
                    boolean enabled = pointSvc.isHotspotOn();
                    view.setImageResource(enabled? R.drawable.ic_wifi_hotspot_off : R.drawable.ic_wifi_hotspot_on);
                }
                // Where the platform can't toggle it, the tethering screen opens, as on a long
                // press, and the item is made visible.
                if (!pointSvc.toggleHotspot()) {
                    performItemSettings(pointSvc, itemView);
                    itemView.setVisible(true);
                }
                break;

            case 22: // auto sync
                // As with the hotspot, the icon comes from the state before the flip, so a sync
                // that is on is shown as off.
                view = (ImageView)itemView.getView();
                if (view != null) {
                    boolean synced = ContentResolver.getMasterSyncAutomatically();
                    view.setImageResource(synced? R.drawable.ic_sync_off : R.drawable.ic_sync_on);
                }
                // must after above code
                ContentResolver.setMasterSyncAutomatically(!ContentResolver.getMasterSyncAutomatically());
                break;

            case 24: // battery
                // The battery usage screen starts only when some activity resolves the intent;
                // otherwise the tap does nothing.
                intent = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
                if (pointSvc.getPackageManager().resolveActivity(intent, 0) != null) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    pointSvc.startActivity(intent);
                }
                break;

            case 25: // screen timeout
                // Writes the next step of the timeout cycle from getScreenTimeout, then redraws
                // every screen timeout item, since several items can show the same setting.
                Settings.System.putInt(pointSvc.getContentResolver(),
                        Settings.System.SCREEN_OFF_TIMEOUT, getScreenTimeout(pointSvc));
                refreshScreenTimeoutViews(pointSvc);
                break;

            default: break;
            }
        }
        return showMenu;
    }

    /**
     * Guesses the package in front. When AppUtils.isKitKatOrLater() is true it takes the first
     * running process with foreground importance: its package if the process lists exactly one,
     * otherwise the process name up to the first colon, e.g. com.example.app:remote gives
     * com.example.app. Otherwise it reads the top activity of the first running task. Returns null
     * when nothing qualifies.
     */
    public static String getForegroundPackage(Context ctx) {
        String fgPackage = null;
        ActivityManager am = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
        if (AppUtils.isKitKatOrLater()) {
            List<ActivityManager.RunningAppProcessInfo> procList = am.getRunningAppProcesses();
            if (procList == null || procList.size() == 0) return null;
            ActivityManager.RunningAppProcessInfo proc = null;

            for (ActivityManager.RunningAppProcessInfo pi: procList) {
                if (pi.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    proc = pi;
                    break;
                }
            }
            if (proc == null) return null;

            if (proc.pkgList != null && proc.pkgList.length == 1) {
                fgPackage = proc.pkgList[0];
            } else {
                fgPackage = proc.processName;
                if (!TextUtils.isEmpty(fgPackage)) { // must get first one
                    fgPackage = fgPackage.split(":")[0] ;
                }
            }
        } else {
            List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(1);
            if (taskList == null || taskList.size() == 0) return null;
            fgPackage = taskList.get(0).topActivity.getPackageName();
        }
        return fgPackage;
    }

    /**
     * With a vibrator the ringer cycles normal, vibrate, silent, then normal again. Without one it
     * swaps normal and silent only, and a device already in vibrate mode is left unchanged. Each
     * icon is set before the mode change and shows the new mode.
     */
    private static void toggleRingerMode(Context ctx, FloatingItemView itemView) {
        ImageView view = (ImageView)itemView.getView();
        AudioManager am = (AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);
        if (hasVibrator(ctx)) {
            switch (am.getRingerMode()) {
            case AudioManager.RINGER_MODE_NORMAL:
                view.setImageResource(R.drawable.ic_ringer_vibration_nor);
                am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                view.setImageResource(R.drawable.ic_ringer_silent_nor);
                am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                break;
            case AudioManager.RINGER_MODE_SILENT:
                view.setImageResource(R.drawable.ic_ringer_normal_nor);
                am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                break;
            }
        } else {
            switch (am.getRingerMode()) {
            case AudioManager.RINGER_MODE_NORMAL:
                view.setImageResource(R.drawable.ic_ringer_silent_nor);
                am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                break;
            case AudioManager.RINGER_MODE_SILENT:
                view.setImageResource(R.drawable.ic_ringer_normal_nor);
                am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                break;
            }
        }
    }

    /**
     * Redraws all screen timeout items from the current setting with the same infinity rule as
     * createView. The views must be the inflated layouts that createView builds for id 25.
     */
    public static void refreshScreenTimeoutViews(PointService pointSvc) {
        ArrayList<FloatingItemView> views = pointSvc.collectItems(25);
        if (views == null || views.size() == 0) return;
        String timeoutText = getScreenTimeoutText(pointSvc);
        for (FloatingItemView itemView : views) {
            View timeoutLayout = itemView.getView();
            TextView valueView = (TextView)timeoutLayout.findViewById(R.id.value);
            ImageView bg  = (ImageView)timeoutLayout.findViewById(R.id.bg);
            if (timeoutText.equals("\u221E")) {
                bg.setImageResource(R.drawable.ic_screen_timeout_infinite);
                valueView.setText("");
            } else {
                bg.setImageResource(R.drawable.bg_screen_timeout);
                valueView.setText(timeoutText);
            }
        }
    }

    /**
     * Opens the URL through the store app only; returns false when that app can't handle it.
     */
    public static boolean openInMarket(Context ctx, String url) {
        return FloatingActions.openUrl(ctx, url, true);
    }

    /**
     * Handles a long press and returns whether anything was done. Shortcuts open their package's
     * details, and each toggle opens its own settings screen. Unhandled kinds, battery included,
     * return false.
     */
    public static boolean performItemSettings(PointService pointSvc, FloatingItemView itemView) {
        boolean handled = true;
        if (itemView.getItem().isActivityShortcut() || itemView.getItem().isCustomShortcut()) {
            FloatingActions.openAppDetails(pointSvc, itemView.getItem().getPkg());
        } else {
            Intent intent;
            if (itemView.getItem().isFolder()){
                // Only a special folder with resId 2 has a long-press action, the system settings;
                // any other folder returns false.
                if (itemView.getItem().isSpecial() && itemView.getItem().getResId() == 2) {
                    startActivitySafely(pointSvc, new Intent(), Settings.ACTION_SETTINGS);
                } else {
                    handled = false;
                }
            } else {
                switch (itemView.getId()) {
                // A long press on home shows recent apps rather than a settings screen.
                case 1: // home
                    pointSvc.showRecentApps();
                    break;

                case 6: // brightness
                case 7: // auto rotation
                    startActivitySafely(pointSvc, new Intent(), Settings.ACTION_DISPLAY_SETTINGS);
                    break;

                case 11: // gps
                    startActivitySafely(pointSvc, new Intent(), Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    break;

                case 13: // airplane mode
                    // If the airplane screen can't start, the broader wireless screen is tried;
                    // the hotspot case below uses the same fallback when the tether screen is
                    // missing.
                    if (!startActivitySafely(pointSvc, new Intent(), Settings.ACTION_AIRPLANE_MODE_SETTINGS)) {
                        startActivitySafely(pointSvc, new Intent(), Settings.ACTION_WIRELESS_SETTINGS);
                    }
                    break;

                case 8: // bluetooth
                    startActivitySafely(pointSvc, new Intent(), Settings.ACTION_BLUETOOTH_SETTINGS);
                    break;

                case 9: // mobile data
                    startActivitySafely(pointSvc, new Intent(), Settings.ACTION_WIRELESS_SETTINGS);
                    break;

                case 10: // wifi
                    startActivitySafely(pointSvc, new Intent(), Settings.ACTION_WIFI_SETTINGS);
                    break;

                case 12: // ringer
                    startActivitySafely(pointSvc, new Intent(), Settings.ACTION_SOUND_SETTINGS);
                    break;

                case 21: // wifi hotspot
                    intent = new Intent();
                    intent.setAction(Intent.ACTION_MAIN);
                    // The tether screen is addressed by class name in the settings app. Passing
                    // null to startActivitySafely keeps ACTION_MAIN as the action.
                    intent.setClassName("com.android.settings", "com.android.settings.TetherSettings");
                    if (!startActivitySafely(pointSvc, intent, null)) {
                        startActivitySafely(pointSvc, new Intent(), Settings.ACTION_WIRELESS_SETTINGS);
                    }
                    break;

                case 24: // battery
                    handled = false;
                    break;

                default:
                    handled = false;
                }
            }
        }
        return handled;
    }

    /**
     * Locks the screen through the device admin when this app's LockScreenAdmin is active, and
     * otherwise opens DeviceAdminAddActivity so the user can grant it. The lock screen event is
     * recorded on every call, whichever path ran.
     */
    public static void lockScreen(Context ctx) {
        DevicePolicyManager manager = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
        boolean active = manager.isAdminActive(new ComponentName(ctx.getPackageName(), LockScreenAdmin.class.getName()));
        if (active) {
            try {
                // On API 15 and on one named device model the keyguard is disabled around lockNow
                // and re-enabled right after it.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 || (!TextUtils.isEmpty(Build.MODEL) && Build.MODEL.equals("MI 2"))) {
                    KeyguardManager.KeyguardLock keyguardLock = ((KeyguardManager) ctx.getSystemService("keyguard"))
                            .newKeyguardLock(ctx.getPackageName());
                    if (keyguardLock != null) {
                        keyguardLock.disableKeyguard();
                    }
                    manager.lockNow();
                    if (keyguardLock != null) {
                        keyguardLock.reenableKeyguard();
                    }
                } else {
                    manager.lockNow();
                }
            } catch (Exception e) {
                // If locking throws, PowerManager.goToSleep is tried with the current uptime, and
                // a failure there is only logged.
                e.printStackTrace();
                try {
                    PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
                    pm.goToSleep(SystemClock.uptimeMillis());
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
            // EmptyActivity starts after a lock only when the config string lists lock. The
            // default list, cus,settings,allapp, does not, so by default nothing starts.
            String interOccasions = ActivityHelper.getConfigString(ctx, "inter_occ", "cus,settings,allapp");
            if (interOccasions.contains("lock")) {
                Intent intent = new Intent(ctx.getApplicationContext(), EmptyActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
            }
        } else {
            try {
                Intent intent = new Intent(ctx.getApplicationContext(), DeviceAdminAddActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        ActivityHelper.trackEvent(ctx, "action_lock_screen");

    }

    /**
     * Flips ACCELEROMETER_ROTATION between 1 and 0 and shows the new state; if the setting is
     * missing, neither the setting nor the icon changes.
     */
    private static void toggleAutoRotation(Context ctx, FloatingItemView itemView) {
        try {
            int enabled = Settings.System.getInt(ctx.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
            Settings.System.putInt(ctx.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, enabled == 1 ? 0 : 1);
            int resId = (enabled == 1) ? R.drawable.ic_auto_orientation_off : R.drawable.ic_auto_orientation_on;
            ImageView view = (ImageView) itemView.getView();
            view.setImageResource(resId);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the data state from ConnectivityManager and flips it through a reflective call to
     * setMobileDataEnabled. Any exception, including a missing method, is logged, and the icon
     * then keeps its old state.
     */
    private static void toggleMobileData(PointService pointSvc, FloatingItemView itemView) {
        try {
            ConnectivityManager cm = (ConnectivityManager)pointSvc.getSystemService(Context.CONNECTIVITY_SERVICE);
            boolean enabled = cm.getMobileDataEnabled();
            cm.getClass().getMethod("setMobileDataEnabled", boolean.class).invoke(cm, !enabled);
            ImageView view = (ImageView) itemView.getView();
            view.setImageResource(enabled ? R.drawable.ic_mobile_network_off :
                R.drawable.ic_mobile_network_on);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static boolean isBluetoothEnabled() {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter != null) {
            return btAdapter.isEnabled();
        }
        return false;
    }

    /**
     * Starts the home intent. Any failure is only logged, and the event is recorded either way.
     */
    public static void goHome(Context ctx) {
        try {
            Intent it = new Intent(Intent.ACTION_MAIN);
            it.addCategory(Intent.CATEGORY_HOME);
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(it);
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        ActivityHelper.trackEvent(ctx, "action_home");
    }

    /**
     * Turns a running hotspot off first, then flips wifi from the state it had before the change.
     * The icon is set only when the hotspot reads as off afterwards. refreshWifiViews runs in both
     * cases unless an exception is thrown first.
     */
    private static void toggleWifi(PointService pointSvc, FloatingItemView itemView) {
        try {
            WifiManager manager = (WifiManager) pointSvc.getSystemService(Context.WIFI_SERVICE);
            if (pointSvc.isHotspotOn()) {
                pointSvc.toggleHotspot();
            }

            boolean enabled = isWifiOn(pointSvc);
            manager.setWifiEnabled(!enabled);
            if (!pointSvc.isHotspotOn()) {
                ImageView view = (ImageView)itemView.getView();
                if (view != null) {
                    view.setImageResource(enabled ? R.drawable.ic_wifi_off : R.drawable.ic_wifi_on);
                }
            }
            pointSvc.refreshWifiViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when the settings widget receiver is present and the broadcast was sent
     * without an exception. The icon then shows the opposite of the state read first.
     */
    private static boolean toggleGps(Context ctx, FloatingItemView itemView) {
        boolean changed = false;
        if (!isGpsToggleSupported(ctx)) {
            return false;
        }

        boolean enabled = isGpsOn(ctx);

        ImageView view = (ImageView) itemView.getView();
        try {
            if (!enabled) {
                enableGps(ctx);
            } else {
                disableGps(ctx);
            }
            view.setImageResource(enabled ? R.drawable.ic_gps_off : R.drawable.ic_gps_on);
            changed = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return changed;
    }

    /**
     * Kills background processes of non-system apps other than this one and returns the change in
     * available memory, in bytes. Process names are looked up as package names, so a process such
     * as com.example.app:remote fails the lookup and is skipped. The result is after minus before,
     * e.g. 900 MB after 800 MB gives 100 MB, and it can be zero or negative.
     */
    public static long clearMemory(Context ctx) {
        ActivityManager am = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
        PackageManager pm = ctx.getPackageManager();

        long before = getAvailableMemory(ctx);

        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            ApplicationInfo appInfo = null;
            try {
                appInfo = pm.getApplicationInfo(process.processName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            if (appInfo != null && !isSystemApp(appInfo) && !appInfo.packageName.equals(ctx.getPackageName())) {
                am.killBackgroundProcesses(appInfo.packageName);
            }
        }

        try {
            // make sure freed memory added to available memory
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return getAvailableMemory(ctx) - before;
    }

    /**
     * Below API 17 it writes AIRPLANE_MODE_ON flipped and broadcasts ACTION_AIRPLANE_MODE_CHANGED
     * with state set to the new value, e.g. reading 0 writes 1 and sends state true. When
     * AppUtils.isApi17OrLater() is true it returns false at once and changes nothing.
     */
    private static boolean toggleAirplaneMode(PointService pointSvc, FloatingItemView itemView) {
        if (AppUtils.isApi17OrLater()) {
            return false;
        }
        boolean changed = false;
        try {
            int enabled = Settings.System.getInt(pointSvc.getContentResolver(), Settings.System.AIRPLANE_MODE_ON);
            Settings.System.putInt(pointSvc.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, enabled == 1 ? 0 : 1);

            // Post an intent to reload
            Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
            intent.putExtra("state", enabled == 0);
            pointSvc.sendBroadcast(intent);

            ImageView view = (ImageView) itemView.getView();
            view.setImageResource(enabled == 1 ? R.drawable.ic_airplane_mode_off : R.drawable.ic_airplane_mode_on);
            // Wifi items are redrawn as well after the switch, and the item's own icon shows the
            // new airplane state.
            pointSvc.refreshWifiViews();

            changed = true;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return changed;
    }

    /**
     * Available memory in bytes, taken from ActivityManager.MemoryInfo.availMem.
     */
    public static long getAvailableMemory(Context ctx) {
        ActivityManager am = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        return mi.availMem;
    }

    /**
     * Steps brightness through auto, manual 30, manual 102, manual 255 and back to auto, on a 0 to
     * 255 scale. For example, manual 50 is below 102 so it becomes 102, and manual 255 switches to
     * auto. When the mode setting is missing, the cycle stays manual and wraps from 255 to 30,
     * because the auto step is forced back to manual with the default target.
     */
    private static void toggleBrightness(PointService pointSvc, FloatingItemView itemView) {
        int targetBrightness = 30; // low
        int iconId;

        int brightness;
        int brightnessMode;
        boolean isModeSupported;
        ContentResolver cr = pointSvc.getContentResolver();

        try {
            brightnessMode = Settings.System.getInt(cr,
                    Settings.System.SCREEN_BRIGHTNESS_MODE);
            isModeSupported = true;
        } catch (Settings.SettingNotFoundException snfe) {
            snfe.printStackTrace();
            isModeSupported = false;
            brightnessMode = Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;
        }
        try {
            brightness = Settings.System.getInt(cr,
                    Settings.System.SCREEN_BRIGHTNESS);
            // In auto mode the target stays at the initial 30, so leaving auto always lands on the
            // low level.
            if (brightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) { // auto => manual low
                brightnessMode = Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;
            } else if (brightness < 102){ // manual => medium
                targetBrightness = 102;
            }  else if (brightness < 255){ // manual => high
                targetBrightness = 255;
            } else { // manual high => auto
                brightnessMode = Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
            }
            // Without a mode setting nothing is written for the mode, and it is treated as manual
            // so a level is always written.
            if (isModeSupported) {
                Settings.System.putInt(pointSvc.getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS_MODE, brightnessMode);
            } else {
                brightnessMode = Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;
            }
            float screenBrightness;
            if (brightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
                Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS, targetBrightness);
                screenBrightness = ((float)targetBrightness) / 255f;
            } else {
                screenBrightness = -1.00f;
            }
            // change current window brightness immediately
            StandOutWindow.StandOutLayoutParams params = pointSvc.getPointWindow(1).getLayoutParams();
            params.screenBrightness = screenBrightness;
            pointSvc.updatePointWindow(1, params);
            AppLog.fine("fs", "toggleBrightness screenBrightness = " + params.screenBrightness);
        } catch (Settings.SettingNotFoundException snfe) {
            snfe.printStackTrace();
        }
        // The icon is read back from the settings rather than taken from targetBrightness, so it
        // reflects what was actually stored.
        iconId = getBrightnessIconRes(pointSvc);
        ImageView view = (ImageView) itemView.getView();
        view.setImageResource(iconId);
        view.invalidate();
    }

    /**
     * Checks whether the store app resolves a details link for this app's own package; a non-null
     * match means that app can handle store links.
     */
    public static boolean isMarketInstalled(Context ctx) {
        Uri uri = Uri.parse("market://details?id=" + ctx.getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);
        intent.setPackage("com.android.vending");
        ResolveInfo resolve = ctx.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return resolve != null;
    }

    // in milli second
    private static int getScreenTimeout(Context ctx) {
        // Returns the next timeout in the cycle 15s, 30s, 1m, 2m, 5m, 10m, 30m, 72 hours, then 15s
        // again. A value between steps rounds up to the next step, e.g. 45000 is at most 60000 so
        // it becomes 2 minutes. 30 minutes passes every bound and becomes 259200000 (72 hours),
        // which the first test sends back to 15s. If the setting is missing it returns -1.
        int timeout = -1;
        try {
            timeout = Settings.System.getInt(ctx.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
            if (timeout == -1 || timeout == 259200000 /* infinite value */) {
                timeout = 15000; // 15s
            } else if (timeout <= 15000) {
                timeout = 30000; // 30 s
            } else if (timeout <= 30000) {
                timeout = 60000; // 1 min
            } else if (timeout <= 60000) {
                timeout = 2 * 60000; // 2min
            } else if (timeout <= 2 * 60000) {
                timeout = 5 * 60000; // 5 min
            } else if (timeout <= 5 * 60000) {
                timeout = 10 * 60000; // 10 min
            } else if (timeout <= 10 * 60000) {
                timeout = 30 * 60000; // 30 min
            } else {
                timeout = 72 * 60 * 60000; // forever
            }
        } catch (Settings.SettingNotFoundException snfe) {
            snfe.printStackTrace();
        }
        return timeout;
    }

    private static String getScreenTimeoutText(Context ctx) {
        // Short label: -1, or anything over 30 minutes, shows as the infinity sign. Under a minute
        // shows seconds, and anything else shows whole minutes, truncated, e.g. 15000 gives 15s,
        // 90000 gives 1m and 1800000 gives 30m. The label is N/A when the setting is missing.
        String timeoutText = "N/A";
        try {
            int timeout = Settings.System.getInt(ctx.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
            int seconds = timeout / 1000;
            int minute = seconds / 60;
            if (timeout == -1 /* never */ || timeout > 30 * 60000) { // infinite value
                timeoutText = "\u221E";
            } else if (minute == 0) {
                timeoutText = (seconds + "s");
            } else {
                timeoutText = (minute + "m");
            }
        } catch (Settings.SettingNotFoundException snfe) {
            snfe.printStackTrace();
        }
        return timeoutText;
    }

    private static boolean isWifiHotspotEnabled(Context ctx) {
        WifiManager wifiManager = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
        return wifiManager.isWifiApEnabled();
    }

    /**
     * Without a Vibrator service the answer is false. When AppUtils.isHoneycombOrLater() is false,
     * Vibrator.hasVibrator isn't called and a vibrator is assumed.
     */
    private static boolean hasVibrator(Context ctx) {
        Vibrator vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
        return vibrator == null? false : (AppUtils.isHoneycombOrLater()? vibrator.hasVibrator() : true);
    }

    /**
     * Any mode other than the three known ones falls back to the normal icon.
     */
    private static int getRingerIconRes(Context ctx) {
        int iconId;
        AudioManager am = (AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);
        switch (am.getRingerMode()) {
        case AudioManager.RINGER_MODE_NORMAL:
            iconId = R.drawable.ic_ringer_normal_nor;
            break;
        case AudioManager.RINGER_MODE_VIBRATE:
            iconId = R.drawable.ic_ringer_vibration_nor;
            break;
        case AudioManager.RINGER_MODE_SILENT:
            iconId = R.drawable.ic_ringer_silent_nor;
            break;
        default:
            iconId = R.drawable.ic_ringer_normal_nor;
        }
        return iconId;
    }

    private static boolean isAutoRotationOn(Context ctx) {
        try {
            return Settings.System.getInt(ctx.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION) == 1;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    private static boolean isMobileDataOn(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getMobileDataEnabled();
    }

    private static boolean isGpsOn(Context ctx) {
        LocationManager locMan = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        return locMan.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * GPS toggling needs the settings app to have its widget provider receiver exported; returns
     * false when the settings package or that receiver is missing.
     */
    private static boolean isGpsToggleSupported(Context ctx) {
        final PackageManager pm = ctx.getPackageManager();
        PackageInfo pkgInfo = null;
        try {
            pkgInfo = pm.getPackageInfo("com.android.settings", PackageManager.GET_RECEIVERS);
            if (pkgInfo == null) return false;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        // search receiver for gps toggle
        boolean found = false;
        for (ActivityInfo info : pkgInfo.receivers) {
            if (info.name.equals("com.android.settings.widget.SettingsAppWidgetProvider") && info.exported) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * enableGps and disableGps send the same broadcast to that receiver and differ only in their
     * guard. Each sends it only when LOCATION_PROVIDERS_ALLOWED doesn't already match the wanted
     * state, so a call with GPS already in that state sends nothing.
     */
    private static void enableGps(Context ctx) {
        String providers = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        if (!providers.contains("gps")) {
            Intent intent = new Intent();
            intent.setClassName("com.android.settings", "com.android.settings.widget.SettingsAppWidgetProvider");
            intent.addCategory("android.intent.category.ALTERNATIVE");
            intent.setData(Uri.parse("3"));
            ctx.sendBroadcast(intent);
        }
    }

    private static void disableGps(Context ctx) {
        String providers = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        if (providers.contains("gps")) {
            Intent intent = new Intent();
            intent.setClassName("com.android.settings", "com.android.settings.widget.SettingsAppWidgetProvider");
            intent.addCategory("android.intent.category.ALTERNATIVE");
            intent.setData(Uri.parse("3"));
            ctx.sendBroadcast(intent);
        }
    }

    private static boolean isWifiOn(Context ctx) {
        WifiManager wifiManager = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
        return wifiManager.isWifiEnabled();
    }

    private static boolean isAirplaneModeOn(Context ctx) {
        try {
            return Settings.System.getInt(ctx.getContentResolver(), Settings.System.AIRPLANE_MODE_ON) == 1;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Auto mode gets its own icon. In manual mode, or when the mode setting is missing, the level
     * picks dark at or below 30.6 (255 x .12), light at or above 229.5 (255 x .9), and the default
     * icon in between. So the 30, 102 and 255 steps of toggleBrightness show dark, default and
     * light.
     */
    private static int getBrightnessIconRes(Context ctx) {
        ContentResolver cr = ctx.getContentResolver();
        int brightnessMode = Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;
        try {
            brightnessMode = Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE);
        } catch (Settings.SettingNotFoundException snfe) {
            snfe.printStackTrace();
        }
        int resId;
        if (brightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
            resId = R.drawable.ic_screen_brightness_auto;
        } else {
            resId = R.drawable.ic_screen_brightness_default;
            try {
                int brightness = Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS);
                if (brightness <= 255 * .12) {
                    resId = R.drawable.ic_screen_brightness_dark;
                } else if (brightness >= 255 * .9) {
                    resId = R.drawable.ic_screen_brightness_light;
                }
            } catch (Settings.SettingNotFoundException snfe) {
                snfe.printStackTrace();
            }
        }
        return resId;
    }
}
