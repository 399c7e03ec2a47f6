/*
 * Shows the HTML asset named by the "file" extra in a WebView, and finishes when the extra is
 * missing. For "about", the template's placeholders are filled in first. Links never navigate:
 * floating:update starts the upgrade check, floating:feedback opens feedback, and every other URL
 * is dropped.
 */
package com.sysatix.floating.touch;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class WebViewActivity extends Activity {
	
	/**
	 * Returns null when the asset cannot be opened or read, so callers have to handle null.
	 */
	public static String readAsset(Context context, String filename) {
		String content = null;
		try {
			InputStream is = context.getAssets().open(filename);
			content = readStream(is);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return content;
	}
	
	/**
	 * Reads the stream line by line and adds "\n" after each line, so "a\r\nb" becomes "a\nb\n".
	 * The stream is closed only when reading succeeds.
	 */
	public static String readStream(InputStream stream) throws IOException {
		BufferedReader br = new BufferedReader(new InputStreamReader(stream));
		StringBuffer sb = new StringBuffer();
		String line;
		while ((line = br.readLine()) != null) {
			sb.append(line);
			sb.append("\n");
		}
		stream.close();
		return sb.toString();
	}
	
	// Fills the placeholders of the about page template.
	private String buildAboutPage(String content) {
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			
			String versionTitle = "\n" + getString(R.string.app_name) + " " + getString(R.string.version);
			String versionName = packageInfo.versionName + "(r" + packageInfo.versionCode + ")\n";
			String specialThanks = getString(R.string.special_thanks_list);
			if (!TextUtils.isEmpty(specialThanks)) {
				versionName += "<br>" + getString(R.string.special_thanks) + specialThanks;
			}
			
			content = content.replaceFirst("%version_title%", versionTitle);
			content = content.replaceFirst("%version%", versionName);
			content = content.replaceFirst("%root_title%", getString(R.string.pref_root));
			content = content.replaceFirst("%root_content%", readAsset(this, getString(R.string.root_file_name)));
			content = content.replaceFirst("%update%", getString(R.string.pref_check));
			content = content.replaceFirst("%feedback%", getString(R.string.pref_feedback));
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			content = null;
		}
		return content;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview_content);
		String file = getIntent().getStringExtra("file");
		if (file != null) {
			WebView webView = (WebView) findViewById(R.id.webview);
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					if (url.equals("floating:update")) {
						ActivityHelper.checkUpgrade(WebViewActivity.this);
					} else if (url.equals("floating:feedback")) {
						AppUtils.sendFeedback(WebViewActivity.this);
					}
					// Returning true for every URL keeps the WebView from loading any link,
					// including the two handled ones.
					return true;
				}
			});
			String content = readAsset(this, file);
			if (file.equals("about")) {
				content = buildAboutPage(content);
			}
			if (content == null) {
				finish();
			}
			webView.loadData(content, "text/html", "utf-8");
			findViewById(R.id.title).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		} else {
			finish();
		}
	}
}
