/*
 * Keeps the app's settings in the default SharedPreferences through one process-wide instance.
 * init must run once with any Context before getInstance returns anything but null, and building
 * the instance records the first-start time. Each setter writes one key and commits it right away,
 * and each getter reads that key with its own default, so a setting that was never written reads
 * as that default. PanelStyle turns a stored panel look into a preview drawable, a bitmap or
 * colors, and calls back into the instance to scale normal colors by the panel alpha. Other
 * helpers throttle periodic work with stored timestamps and build file paths for new photos in a
 * folder on external storage.
 */
package com.sysatix.floating.touch;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;

public class AppPreferences {
    /**
     * Read once when the class loads. appFolderPath below is built from it, and newPhotoPath
     * creates that folder when it is missing.
     */
    public static final String externalStorageRoot = Environment.getExternalStorageDirectory().getPath();
    public static final String appFolderPath = externalStorageRoot + "/Floating_Touch";

    /**
     * A panel look whose styleType decides which fields matter: the two ints for -5, the color
     * names for -4, the bitmap for -3, and normalColorName as a drawable name for -2.
     */
    public static class PanelStyle {
        public long styleId;
        // -5: custom colors, -4: named color resources, -3: bitmap, -2: named drawable resource
        public int styleType;
        /**
         * Raw ARGB values, read only when styleType is -5.
         */
        public int normalColor;
        public int highlightColor;
        /**
         * Looked up by name in the app's own package on each use: as color resources for -4, and
         * normalColorName as a drawable for -2 and -3.
         */
        public String normalColorName;
        public String highlightColorName;
        /**
         * Either given through setBitmap or loaded lazily by getBitmap. Once set, it is reused by
         * later calls.
         */
        private Bitmap bitmap;

        /**
         * Builds a new drawable on each call. -2 loads the named drawable, -4 and -5 tint a copy
         * of the panel shape with the resolved color, and -3 wraps the bitmap field. Any other
         * type returns null. Unlike getNormalColor, the color used here does not go through
         * applyPanelAlpha.
         */
        public Drawable getPreview(Context context) {
            Drawable drawable = null;
            switch (styleType) {
                case -2: {
                    int rid = context.getResources().getIdentifier(normalColorName, "drawable",
                            context.getPackageName());
                    drawable = context.getResources().getDrawable(rid);
                    break;
                }
                case -4: {
                    int rid = context.getResources().getIdentifier(normalColorName, "color",
                            context.getPackageName());
                    drawable = tintDrawable(context, context.getResources().getColor(rid));
                    break;
                }
                case -5:
                    drawable = tintDrawable(context, normalColor);
                    break;
                case -3:
                    // Wraps the field as it stands, without the lazy resource load that getBitmap
                    // does.
                    drawable = new BitmapDrawable(bitmap);
                    break;
            }
            return drawable;
        }

        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        /**
         * Returns null for the color types. For -3 and -2, the first call without a bitmap loads
         * the drawable named by normalColorName and caches its bitmap in the field, so later calls
         * and getPreview share it. The cast requires that resource to be a bitmap drawable.
         */
        public Bitmap getBitmap(Context context) {
            Bitmap bmp = null;
            switch (styleType) {
                case -3:  // fall through
                case -2:
                    if (bitmap == null) {
                        int rid = context.getResources().getIdentifier(normalColorName, "drawable",
                                context.getPackageName());
                        bitmap = ((BitmapDrawable) context.getResources().getDrawable(rid)).getBitmap();
                    }
                    bmp = bitmap;
                    break;
            }
            return bmp;
        }

        /**
         * Resolves the base color for the two color types, then scales its alpha by the panel
         * alpha setting. Other types return -1 at once, with no scaling. Example: an opaque color
         * (alpha 255) at panel alpha 50 comes back with alpha 255*50/100 = 127.
         */
        public int getNormalColor(Context context) {
            int color;
            switch (styleType) {
                case -5:
                    color = normalColor;
                    break;
                case -4: {
                    int rid = context.getResources().getIdentifier(normalColorName, "color",
                            context.getPackageName());
                    color = context.getResources().getColor(rid);
                    break;
                }
                default:
                    return -1;
            }

            // Goes through the shared instance, so init must have run before any style's normal
            // color is asked for.
            return AppPreferences.getInstance().applyPanelAlpha(color);
        }

        /**
         * Returned without the panel alpha, unlike the normal color. Types other than -5 and -4
         * give plain white.
         */
        public int getHighlightColor(Context context) {
            int color = Color.WHITE;
            switch (styleType) {
                case -5:
                    color = highlightColor; break;
                case -4:
                    int rid = context.getResources().getIdentifier(highlightColorName, "color",
                            context.getPackageName());
                    color = context.getResources().getColor(rid); break;
            }

            return color;
        }

        /**
         * Calls setColor on a mutated copy of cl_panel_trans, so each style keeps its own color.
         */
        private Drawable tintDrawable(Context context, int color) {
            // The cast requires cl_panel_trans to be a GradientDrawable.
            GradientDrawable drawable = (GradientDrawable) context.getResources().getDrawable(R.drawable.cl_panel_trans).mutate();
            drawable.setColor(color);
            return drawable;
        }
    }


    private SharedPreferences prefs;
    /**
     * Set only by init. It stays null until then and is replaced by a new object if init runs
     * again.
     */
    private static AppPreferences instance;
    private Context appContext;

    private AppPreferences(Context context) {
        // Keeps the application context rather than the caller's, so the instance does not hold on
        // to an activity or service.
        appContext = context.getApplicationContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        // Runs on every init, but writes only when no first-start time is stored yet.
        recordFirstStartTime();
    }

    public static AppPreferences getInstance() {
        return instance;
    }

    /**
     * Must be called before getInstance or any PanelStyle normal-color lookup. Each call builds a
     * new instance over the same default preferences file.
     */
    public static void init(Context context) {
        instance = new AppPreferences(context);
    }

    // public settings------------------------------------
    public void setAutoStart(boolean start) {
        // commit writes synchronously and blocks the calling thread until the write finishes.
        // Every setter below works the same way.
        prefs.edit().putBoolean("auto_start", start).commit();
    }

    public boolean isAutoStart() {
        return prefs.getBoolean("auto_start", true);
    }

    /**
     * Fixed to true, with no key behind it.
     */
    public boolean isEnabledForAll() {
        return true;
    }

    public void setEnabled(boolean enable) {
        prefs.edit().putBoolean("enable", enable).commit();
    }

    public boolean isEnabled() {
        return prefs.getBoolean("enable", true);
    }

    public void setNotificationEnabled(boolean enable) {
        prefs.edit().putBoolean("notification_enable", enable).commit();
    }

    public boolean isNotificationEnabled() {
        return prefs.getBoolean("notification_enable", true);
    }

    /**
     * True when the version code from AppUtils is above the one last stored by saveVersionCodes.
     * When nothing has been stored, the stored code reads 0, so this is true.
     */
    public boolean hasNewerVersion(Context context) {
        return AppUtils.getVersionCode(context) > getVersionCode();
    }

    public void saveVersionCodes(Context context) {
        // The old code is read before it is overwritten. Reversing these steps would store the new
        // code as last_version_code. Example: stored 5 and installed 6 give version_code 6 and
        // last_version_code 5. After this call, hasNewerVersion is false.
        int oldVersionCode = getVersionCode();
        int newVersionCode = AppUtils.getVersionCode(context);
        prefs.edit().putInt("version_code", newVersionCode).commit();
        prefs.edit().putInt("last_version_code", oldVersionCode).commit();
    }

    public int getVersionCode() {
        return prefs.getInt("version_code", 0);
    }

    public void setPoint(long pointId, int pointIdType) {
        // The id and its type go in two separate commits.
        prefs.edit().putLong("point_id", pointId).commit();
        prefs.edit().putInt("point_id_type", pointIdType).commit();
    }

    public void setPointIdOnly(int pointId) {
        // Widens the id to long and resets the type to 0.
        setPoint(pointId, 0);
    }

    /**
     * Builds an in-memory named-color style and saves nothing. Its styleId of -1 equals the value
     * getPanelBgId returns when no background key is stored.
     */
    public PanelStyle createDefaultPanelStyle() {
        PanelStyle style = new PanelStyle();
        style.styleId = -1;
        style.bitmap = null;
        style.normalColorName = "panel_color_def_nor";
        style.highlightColorName = "panel_color_def_hl";
        style.styleType = -4;
        return style;
    }

    public int getPointIdType() {
        return prefs.getInt("point_id_type", 0);
    }

    public long getPointId() {
        return prefs.getLong("point_id", 0);
    }

    public void setPanelIndex(int index) {
        prefs.edit().putInt("panel_index", index).commit();
    }

    public int getPanelIndex() {
        // Defaults to 1 when no index has been stored.
        return prefs.getInt("panel_index", 1);
    }

    /**
     * Read only. No setter in this class writes panel_color_id.
     */
    public int getPanelColorId() {
        return prefs.getInt("panel_color_id", 0);
    }

    public void setPanelBgId(long styleId) {
        prefs.edit().putLong("panel_bg_id", styleId).commit();
    }

    public long getPanelBgId() {
        return prefs.getLong("panel_bg_id", -1);
    }

    public void setPanelMovable(boolean movable) {
        prefs.edit().putBoolean("panel_movable", movable).commit();
    }

    public boolean isPanelMovable() {
        return prefs.getBoolean("panel_movable", false);
    }

    public void setPointDock(boolean dock) {
        prefs.edit().putBoolean("point_dock", dock).commit();
    }

    public boolean isPointDock() {
        return prefs.getBoolean("point_dock", true);
    }

    public void setPanelRemember(boolean remember) {
        prefs.edit().putBoolean("panel_remember", remember).commit();
    }

    public boolean isPanelRemember() {
        return prefs.getBoolean("panel_remember", true);
    }

    public void setPanelAnimation(boolean animation) {
        prefs.edit().putBoolean("panel_animation", animation).commit();
    }

    public boolean isPanelAnimation() {
        return prefs.getBoolean("panel_animation", true);
    }

    public void setSlidePanelGuide(boolean guide) {
        prefs.edit().putBoolean("slide_panel_guide", guide).commit();
    }

    public boolean isSlidePanelGuide() {
        return prefs.getBoolean("slide_panel_guide", true);
    }

    /**
     * Stores both orientations in one call, with each of the four coordinates in its own commit.
     * port and land must not be null.
     */
    public void setLastPointPosition(Point port, Point land) {
        AppLog.fine("fs", "setLastPointPosition (px, py) = (" + port.x + "," + port.y + ") (lx, ly) = ("
                + land.x + "," + land.y + ")");
        prefs.edit().putInt("pos_x", port.x).commit();
        prefs.edit().putInt("pos_y", port.y).commit();
        prefs.edit().putInt("pos_x_l", land.x).commit();
        prefs.edit().putInt("pos_y_l", land.y).commit();
    }

    /**
     * Each coordinate falls back to defPoint separately, so defPoint must not be null. A new Point
     * is returned on every call.
     */
    public Point getLastPointPositionPort(Point defPoint) {
        Point pos = new Point();
        pos.x = prefs.getInt("pos_x", defPoint.x);
        pos.y = prefs.getInt("pos_y", defPoint.y);
        AppLog.fine("fs", "getLastPointPositionPort (x, y) = (" + pos.x + "," + pos.y + ")");
        return pos;
    }

    public Point getLastPointPositionLand(Point defPoint) {
        Point pos = new Point();
        pos.x = prefs.getInt("pos_x_l", defPoint.x);
        pos.y = prefs.getInt("pos_y_l", defPoint.y);
        AppLog.fine("fs", "getLastPointPositionLand (x, y) = (" + pos.x + "," + pos.y + ")");
        return pos;
    }

    /**
     * Does nothing and stores nothing. The same holds for setReservedFlagB.
     */
    public void setReservedFlagA(boolean flag) {
    }

    public void setReservedFlagB(boolean flag) {
    }

    public int getSize() {
        return prefs.getInt("size", 50);
    }

    public void setSize(int size) {
        prefs.edit().putInt("size", size).commit();
    }

    public int getAlpha() {
        return prefs.getInt("alpha", 50);
    }

    public void setAlpha(int a) {
        prefs.edit().putInt("alpha", a).commit();
    }

    public int getPanelAlpha() {
        // A percentage from which applyPanelAlpha and getPanelAlphaByte derive alpha values. It
        // defaults to 100, which leaves colors unchanged.
        return prefs.getInt("panel_alpha", 100);
    }

    public void setPanelAlpha(int a) {
        prefs.edit().putInt("panel_alpha", a).commit();
    }

    public boolean isShowCusPanelBg() {
        return prefs.getBoolean("show_cus_panel_bg_new", true);
    }

    public void setShowCusPanelBg(boolean b) {
        prefs.edit().putBoolean("show_cus_panel_bg_new", b).commit();
    }

    public int getDoubleClickAction() {
        return prefs.getInt("point_double_click_action", 17);
    }

    public void setDoubleClickAction(Context context, int action) {
        // Called with the new action and the action still stored, before the new value is written,
        // so both are visible to that call.
        FloatingActions.doNothing(context, action, getDoubleClickAction());
        prefs.edit().putInt("point_double_click_action", action).commit();
    }

    public int getLongPressAction() {
        return prefs.getInt("point_long_press_action", -3);
    }

    public void setLongPressAction(Context context, int action) {
        FloatingActions.doNothing(context, action, getLongPressAction());
        prefs.edit().putInt("point_long_press_action", action).commit();
    }

    /**
     * True once a full day has passed since saveSoloAdsTime last ran. It is also true if it never
     * ran, because the stored time then defaults to 0. A clock set backwards gives a negative
     * delta and therefore false.
     */
    public boolean isSoloAdsDue() {
        long prevTime = prefs.getLong("solo_ads_new", 0);
        long deltaTime = System.currentTimeMillis() - prevTime;
        return deltaTime >= DateUtils.DAY_IN_MILLIS;
    }

    public void saveSoloAdsTime() {
        long now = System.currentTimeMillis();
        prefs.edit().putLong("solo_ads_new", now).commit();
    }

    public int getPanelCustomColor(int type) {
        // type is appended to the key name, giving one key per type. -1 means nothing is stored.
        return prefs.getInt("panel_cus_color_value_" + type, -1);
    }

    /**
     * Passes -1 through unchanged. Any stored color has its alpha halved, for example 200 to 100.
     */
    public int getPanelColorHalfAlpha(int type) {
        int color = -1;
        int fullColor = getPanelCustomColor(type);
        if (fullColor != -1) {
            color = halveColorAlpha(fullColor);
        }
        return color;
    }

    /**
     * Scales only the alpha channel, using integer division, and keeps RGB unchanged. Example:
     * alpha 200 at panel alpha 30 gives 200*30/100 = 60.
     */
    public int applyPanelAlpha(int color) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        int alpha = Color.alpha(color) * getPanelAlpha() / 100;
        return Color.argb(alpha, r, g, b);
    }

    public int getPanelAlphaByte() {
        // Converts the 0–100 percentage to 0–255 and truncates the result. Example: 50 gives
        // 127.5, which becomes 127.
        return (int) (getPanelAlpha() * 255f / 100f);
    }

    /**
     * Integer halving of alpha: 255 becomes 127, and 1 becomes 0.
     */
    public static int halveColorAlpha(int color) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        int alpha = Color.alpha(color) / 2;
        return Color.argb(alpha, r, g, b);
    }

    public void saveCreateTime() {
        long now = System.currentTimeMillis();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("create_time", now);
        editor.commit();
    }

    /**
     * Checks and restarts the wait in one step. The first call ever returns true and stores the
     * time. Later calls return false until more than a day has passed, and that call stores a new
     * time. A true result therefore restarts the one-day wait whether or not the caller then does
     * its update.
     */
    public boolean shouldCheckUpdate() {
        boolean should = true;
        long createTime = prefs.getLong("create_time", 0);
        AppLog.fine("fs", "shouldCheckUpdate create time = " + createTime);
        if (createTime == 0) {
            saveCreateTime();
        } else {
            long now = System.currentTimeMillis();
            long delta = now - createTime;
            AppLog.fine("fs", "shouldCheckUpdate delta = " + delta);
            if (delta > DateUtils.DAY_IN_MILLIS) {
                saveCreateTime();
            } else {
                should = false;
            }
        }

        return should;
    }

    /**
     * Works like shouldCheckUpdate, but uses its own key and a 7,200,000 ms (two-hour) interval.
     */
    public boolean shouldUpdateOnlineConfig() {
        boolean should = true;
        long createTime = prefs.getLong("online_config_create_time", 0);
        AppLog.fine("fs", "shouldUpdateOnlineConfig create time = " + createTime);
        if (createTime == 0) {
            saveOnlineConfigTime();
        } else {
            long now = System.currentTimeMillis();
            long delta = now - createTime;
            AppLog.fine("fs", "shouldUpdateOnlineConfig delta = " + delta);
            if (delta > 7200000L) {
                saveOnlineConfigTime();
            } else {
                should = false;
            }
        }

        return should;
    }

    public void saveOnlineConfigTime() {
        long now = System.currentTimeMillis();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("online_config_create_time", now);
        editor.commit();
    }

    /**
     * Write-only here. No getter in this class reads ads_start_time.
     */
    public void setAdsStartTime(long time) {
        prefs.edit().putLong("ads_start_time", time).commit();
    }

    public void recordFirstStartTime() {
        // 0 means not yet recorded, so the first time stored is kept through every later init.
        long firstStartTime = prefs.getLong("first_start_time", 0);
        if (firstStartTime == 0) {
            prefs.edit().putLong("first_start_time", System.currentTimeMillis()).commit();
        }
    }

    /**
     * Sets the custom-background flag and each new-notification flag to false, each in its own
     * commit. The two tip-pending flags are left unchanged.
     */
    public void resetNotifications() {
        setShowCusPanelBg(false);
        setNewNotifUpdate(false);
        setNewNotifAutoHide(false);
        setNewNotifPointCus(false);
        setNewNotifActions(false);
        setNewNotifCus(false);
        setNewNotifSetting(false);
        setNewNotifNotification(false);
    }

    public boolean isNewNotifSetting() {
        return prefs.getBoolean("new_notif_setting", true);
    }

    public void setNewNotifSetting(boolean b) {
        prefs.edit().putBoolean("new_notif_setting", b).commit();
    }

    public boolean isNewNotifCus() {
        return prefs.getBoolean("new_notif_cus", true);
    }

    public void setNewNotifCus(boolean b) {
        prefs.edit().putBoolean("new_notif_cus", b).commit();
    }

    public boolean isNewNotifActions() {
        return prefs.getBoolean("new_notif_actions", true);
    }

    public void setNewNotifActions(boolean b) {
        prefs.edit().putBoolean("new_notif_actions", b).commit();
    }

    public boolean isNewNotifPointCus() {
        return prefs.getBoolean("new_notif_point_cus", true);
    }

    public void setNewNotifPointCus(boolean b) {
        prefs.edit().putBoolean("new_notif_point_cus", b).commit();
    }

    public boolean isNewNotifAutoHide() {
        return prefs.getBoolean("new_notif_auto_hide", true);
    }

    public void setNewNotifAutoHide(boolean b) {
        prefs.edit().putBoolean("new_notif_auto_hide", b).commit();
    }

    public boolean isNewNotifUpdate() {
        // Defaults to false, while the other new-notification flags default to true.
        return prefs.getBoolean("new_notif_update", false);
    }

    public void setNewNotifUpdate(boolean b) {
        prefs.edit().putBoolean("new_notif_update", b).commit();
    }

    public boolean isNewNotifNotification() {
        return prefs.getBoolean("new_notif_notification", true);
    }

    public void setNewNotifNotification(boolean b) {
        prefs.edit().putBoolean("new_notif_notification", b).commit();
    }

    public boolean isPanelColorTipPending() {
        return prefs.getBoolean("panel_color_tip_pending", true);
    }

    public void setPanelColorTipPending(boolean b) {
        prefs.edit().putBoolean("panel_color_tip_pending", b).commit();
    }

    public boolean isPointIconTipPending() {
        return prefs.getBoolean("point_icon_tip_pending", true);
    }

    public void setPointIconTipPending(boolean b) {
        prefs.edit().putBoolean("point_icon_tip_pending", b).commit();
    }

    public boolean isPremium() {
        return prefs.getBoolean("premium", false);
    }

    public boolean isPromotion() {
        return prefs.getBoolean("promotion", false);
    }

    public void setFlag(String key, boolean flag) {
        // Writes a boolean under any key the caller names, with no check on the name.
        prefs.edit().putBoolean(key, flag).commit();
    }

    /**
     * Builds one '1' or '0' per entry of ShopItem.featureKeys, in order. When premium is set, a
     * leading '1' stands in for entry 0 and that entry's key is not read. Without premium, entry 0
     * is read like the others. Example: three keys, premium on, key 1 clear and key 2 set give
     * "101". The length always equals featureKeys.length.
     */
    public String getFeatureFlags() {
        boolean purchased = false;
        StringBuffer sb = new StringBuffer();
        if (isPremium()) {
            purchased = true;
            sb.append("1");
        }

        for (int i = purchased ? 1 : 0; i < ShopItem.featureKeys.length; ++i) {
            if (prefs.getBoolean(ShopItem.featureKeys[i], false)) {
                sb.append("1");
            } else {
                sb.append("0");
            }
        }

        return sb.toString();
    }

    /**
     * Does the same scan as getFeatureFlags, but returns names. Premium adds the fixed license
     * name in place of entry 0. Each set feature key after that is added under its own name. The
     * list is empty when nothing is set.
     */
    public ArrayList<String> getLicensedFeatures() {
        ArrayList<String> purchased = new ArrayList<String>();
        boolean hasPremium = false;
        if (isPremium()) {
            purchased.add("floating_touch_license_v2");
            hasPremium = true;
        }

        for (int i = hasPremium ? 1 : 0; i < ShopItem.featureKeys.length; ++i) {
            if (prefs.getBoolean(ShopItem.featureKeys[i], false)) {
                purchased.add(ShopItem.featureKeys[i]);
            }
        }

        return purchased;
    }

    public boolean isEnabledForPlainShare() {
        return true;
    }
    // end public settings---------------------------------------

    public static String newPhotoPath() {
        String path;
        // Timestamp.toString gives the date and time with a fractional part. Removing '-', ' ' and
        // ':' and cutting at the dot leaves a stamp with one-second resolution, so two calls
        // within the same second return the same path.
        Timestamp ts = new Timestamp(System.currentTimeMillis());

        String stamp = ts.toString();
        stamp = stamp.replaceAll("-", "");
        stamp = stamp.replaceAll(" ", "");
        stamp = stamp.replaceAll(":", "");
        int dotIndex = stamp.indexOf(".");
        stamp = stamp.substring(0, dotIndex);

        File folderFile = new File(appFolderPath);
        // Creates the folder and any missing parents. The result of mkdirs is not checked, and the
        // path is returned either way.
        if (!folderFile.exists()) {
            folderFile.mkdirs();
        }

        path = appFolderPath + "/photo" + stamp + ".jpg";
        return path;
    }
}
