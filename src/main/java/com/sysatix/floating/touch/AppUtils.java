/*
 * Static helpers for package and intent checks, device and version info, ad and banner gating,
 * bitmap conversion, asset reading and opening links. Several answers come from resolving an
 * intent through the PackageManager rather than starting it: canOpenMarket, hasEmailClient and the
 * ad checks all work this way. The ad checks combine an installed-package test, a purchase lookup
 * in FloatingApp and boolean or string parameters read through ActivityHelper, so remote config
 * can turn banners off per location. The openUrl family builds a VIEW intent, optionally pinned to
 * the Play Store package, and reports with a toast and false when nothing handles it.
 */
package com.sysatix.floating.touch;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

public class AppUtils {

	public static boolean isSdCardReady(Context context) {
		return checkSdCard(context, true);
	}

	/**
	 * The returned ApplicationInfo's package name must match the request exactly; a
	 * NameNotFoundException means not installed and gives false.
	 */
	public static boolean isPackageInstalled(Context context, String packageName) {
		if (!TextUtils.isEmpty(packageName)) {
			final PackageManager pm = context.getPackageManager();
			try {
				ApplicationInfo aInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
				if (!TextUtils.isEmpty(aInfo.packageName) && aInfo.packageName.equals(packageName)) {
					return true;
				}
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		return false;
	}

	public static boolean hasEmailClient(Context context) {
		final String addr = "feedback@app.example";
		StringBuilder uri = new StringBuilder();
		uri.append("mailto:").append(addr);

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri.toString()));
		PackageManager pm = context.getPackageManager();
		// Resolves without starting anything, so this only reports whether some activity handles a
		// mailto VIEW intent.
		ResolveInfo resolveInfo = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return isResolvable(resolveInfo);
	}

	private static boolean isResolvable(ResolveInfo resolveInfo) {
		if (resolveInfo == null) {
			return false;
		}

		// A match is rejected only when it has negative priority and is the system fallback
		// activity; a match with positive priority or any other activity name counts as a real
		// handler.
		return resolveInfo.priority >= 0 || resolveInfo.activityInfo == null || resolveInfo.activityInfo.name == null
				|| !resolveInfo.activityInfo.name.equals("com.android.fallback.Fallback");
	}

	public static void sendFeedback(Context context) {
		if (hasEmailClient(context)) {
			final String addr = "feedback@app.example";
			StringBuilder uri = new StringBuilder();
			// The subject is the app name directly followed by the version name and the
			// comma-separated device info, for example "App1.2,brand,device,19,en-US,...",
			// appended to the URI as is.
			uri.append("mailto:").append(addr).append("?subject=").append(context.getString(R.string.app_name)).append(getVersionName(context))
					.append(buildDeviceInfo(context));
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri.toString()));
			try {
				context.startActivity(Intent.createChooser(intent, context.getString(R.string.pref_feedback)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// Without an email client nothing is started and only a warning is logged.
			AppLog.warn("feedback", "No email client is installed");
		}
	}

	public static boolean canShowFacebookAds(Context context) {
		// Needs the Facebook app installed, the remove-ads product not purchased, and API 9 or
		// later.
		return isPackageInstalled(context, "com.facebook.katana") && !FloatingApp.hasPurchased(context, "floating_remove_ads") && isApi9OrLater();
	}

	/**
	 * Matching is a substring test, so with the default list "cus,settings,allapp" both "settings"
	 * and "app" are allowed. The remote banner_occ value replaces the default list when non-empty.
	 */
	public static boolean isBannerAllowed(Context context, final String occName) {
		String occ = ActivityHelper.getConfigString(context, "banner_occ", "cus,settings,allapp");
		if (!TextUtils.isEmpty(occ)) {
			return occ.contains(occName);
		}
		return false;
	}

	/**
	 * Besides canShowFacebookAds, the remote flag panel_banner_enabled must not be set to a value
	 * other than "true"; an unset flag counts as true.
	 */
	public static boolean shouldShowPanelBanner(Context context) {
		return canShowFacebookAds(context) && !FloatingApp.hasPurchased(context, "floating_remove_ads")
				&& ActivityHelper.getConfigBoolean(context, "panel_banner_enabled", true);
	}

	public static boolean shouldShowFacebookBanner(Context context, final String occName) {
		return canShowFacebookAds(context)
				&& ActivityHelper.getConfigBoolean(context, "fb_banner_enabled", true) && isBannerAllowed(context, occName);
	}

	/**
	 * The intent is pinned to the Play Store package, so another store that handles market URIs
	 * does not count.
	 */
	public static boolean canOpenMarket(Context context) {
		Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
		Intent gpIntent = new Intent(Intent.ACTION_VIEW);
		gpIntent.setData(uri);
		gpIntent.setPackage("com.android.vending");

		PackageManager manager = context.getPackageManager();
		ResolveInfo resInfo = manager.resolveActivity(gpIntent, PackageManager.MATCH_DEFAULT_ONLY);
		return resInfo != null;
	}


	/**
	 * True only when every bit of flag is set in x: x=6 (110) with flag=2 (010) is true, flag=3
	 * (011) is false, and flag=0 is always true.
	 */
	public static boolean hasFlag(int x, int flag) {
		return (x & flag) == flag;
	}

	public static int getVersionCode(Context context) {
		PackageManager pm = context.getPackageManager();
		String packageName = context.getPackageName();
		// Stays -1 when the package lookup throws.
		int versionCode = -1;
		try {
			PackageInfo info = pm.getPackageInfo(packageName, 0);
			versionCode = info.versionCode;
		} catch (Exception e) {
		}
		return versionCode;
	}

	public static String getVersionName(Context context) {
		PackageManager pm = context.getPackageManager();
		String packageName = context.getPackageName();
		String versionName = "";
		try {
			PackageInfo info = pm.getPackageInfo(packageName, 0);
			versionName = info.versionName;
		} catch (Exception e) {
		}
		return versionName;
	}

	/**
	 * Language alone such as "en", or language and country joined by a dash such as "en-US".
	 */
	public static String getLocale(Context context) {
		Locale l = context.getResources().getConfiguration().locale;
		StringBuilder builder = new StringBuilder(l.getLanguage());
		if (!TextUtils.isEmpty(l.getCountry())) {
			builder.append('-').append(l.getCountry());
		}
		return builder.toString();
	}

	public static String buildDeviceInfo(Context context) {
		StringBuffer buffer = new StringBuffer();
		// Each field is prefixed by a comma, so the result starts with "," and can be appended
		// straight after other text such as the feedback subject.
		buffer.append(",").append(Build.BRAND).append(",").append(Build.DEVICE).append(",").append(Build.VERSION.SDK_INT).append(",")
				.append(getLocale(context)).append(",").append(Build.DISPLAY).append(",")
				.append(AppPreferences.getInstance().getFeatureFlags());
		return buffer.toString();
	}

	/**
	 * Any state other than mounted, read-only included, counts as unavailable; the busy toast is
	 * shown only when alertBusy is true.
	 */
	public static boolean checkSdCard(Context context, boolean alertBusy) {
		boolean available = true;
		String state = Environment.getExternalStorageState();
		if (!state.equals(Environment.MEDIA_MOUNTED)) {
			if (alertBusy) {
				Toast.makeText(context, R.string.sdcard_busy, Toast.LENGTH_SHORT).show();
			}
			available = false;
		}
		return available;
	}

	/**
	 * Null or empty input gives null without calling BitmapFactory, which itself returns null for
	 * undecodable data.
	 */
	public static Bitmap decodeBitmap(byte[] bytes) {
		if (bytes == null || bytes.length == 0) {
			return null;
		}
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	public static String readAsset(Context context, String name) {
		AssetManager assets = context.getAssets();
		try {
			return readStream(assets.open(name));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Every line, the last included, gets a '\n', so original line endings become '\n' and
	 * non-empty text always ends with one. The stream is closed after the loop completes.
	 */
	public static String readStream(InputStream stream) throws IOException {
		BufferedReader r = new BufferedReader(new InputStreamReader(stream));
		StringBuffer total = new StringBuffer();
		String line;
		while ((line = r.readLine()) != null) {
			total.append(line).append('\n');
		}

		stream.close();
		return total.toString();
	}

	public static byte[] toPngBytes(Bitmap bitmap) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument 100 has no effect on the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		return stream.toByteArray();
	}

	/**
	 * Crops the centered square of the shorter side and masks it to a circle. For 100x60,
	 * roundPx=30 and clip=20, so source x 20..80 is drawn into a 60x60 output. Clip uses integer
	 * division, so 101x60 gives clip=20 and a 61-pixel source width scaled into 60.
	 */
	public static Bitmap toCircle(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int roundPx;
		float left, top, right, bottom, dst_left, dst_top, dst_right, dst_bottom;
		if (width <= height) {
			roundPx = width / 2;

			top = (height - width) / 2;
			bottom = top + width;
			left = 0;
			right = width;

			// Width and height are overwritten so the output bitmap is created square.
			height = width;
			dst_left = 0;
			dst_top = 0;
			dst_right = width;
			dst_bottom = width;
		} else {
			roundPx = height / 2;

			float clip = (width - height) / 2;
			left = clip;
			right = width - clip;
			top = 0;
			bottom = height;
			width = height;
			dst_left = 0;
			dst_top = 0;
			dst_right = height;
			dst_bottom = height;
		}

		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final int color = 0xffff0000;
		final Paint paint = new Paint();
		final Rect src = new Rect((int) left, (int) top, (int) right, (int) bottom);
		final Rect dst = new Rect((int) dst_left, (int) dst_top, (int) dst_right, (int) dst_bottom);
		final RectF rectF = new RectF(dst);

		paint.setAntiAlias(true);

		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		// A rounded rect whose radius is half the side is a full circle; only its opaque coverage
		// matters, not the red colour.
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		// SRC_IN keeps bitmap pixels only where the circle was painted, leaving the corners
		// transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, src, dst, paint);

		return output;
	}

	public static boolean isJellyBeanOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	public static boolean isJellyBeanMr2OrLater() {
		// Greater than JELLY_BEAN_MR1 means API 18 and up.
		return Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1;
	}

	public static boolean isKitKatOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	public static boolean isHoneycombOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static boolean isApi17OrLater() {
		// Greater than JELLY_BEAN means API 17 and up.
		return Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN;
	}

	public static boolean isApi9OrLater() {
		// Greater than FROYO means API 9 and up.
		return Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO;
	}

	/**
	 * Only below Honeycomb and only for a BitmapDrawable are its current tile modes set again; any
	 * other drawable, or null, is returned unchanged.
	 */
	public static Drawable setTileModeCompat(Drawable drawable) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			if (drawable != null && drawable instanceof BitmapDrawable) {
				BitmapDrawable bd = (BitmapDrawable) drawable;
				
				bd.setTileModeXY(bd.getTileModeX(), bd.getTileModeY());
				
				drawable = bd;
			}
		}

		return drawable;
	}

	/**
	 * Always pins the intent to the Play Store package, so a link that app does not handle fails
	 * with the toast.
	 */
	public static boolean openUrl(Context context, String url) {
		return openUrlInMarket(context, url, true);
	}

	public static boolean openUrlInMarket(Context context, String url, boolean andMarket) {
		return AppUtils.openUrlWithOptions(context, url, andMarket, false);
	}

	public static boolean openUrlWithOptions(Context context, String url, boolean andMarket, boolean newTask) {
		boolean opened = true;
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(uri);
		if (newTask) {
			// A new-task flag is needed when context is not an Activity, such as a service or
			// application context.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		if (andMarket) {
			intent.setPackage("com.android.vending");
		}
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context.getApplicationContext(), R.string.market_unavaliable, Toast.LENGTH_LONG).show();
			e.printStackTrace();
			opened = false;
		}
		return opened;
	}


}
