/*
 * Lets the user crop a picture into an icon bitmap and stores the result. onCreate decodes the
 * image from a content URI, a "path" extra or a "data" bitmap extra, downsampled to about screen
 * size and rotated upright, then posts initRunnable to place a centred square crop window on
 * CropImageView. The activity moves between two states: cropping, then a preview of the generated
 * icon with save and discard. Save writes the bitmaps through the app database helper and returns
 * the new row id. The shared isCropping flag makes CropImageView ignore touches while the preview
 * is shown.
 */
package com.sysatix.floating.touch.photo;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sysatix.floating.touch.AppLog;
import com.sysatix.floating.touch.AppUtils;
import com.sysatix.floating.touch.BaseActivity;
import com.sysatix.floating.touch.FloatingApp;
import com.sysatix.floating.touch.R;

import java.io.IOException;
import java.io.InputStream;

public class CropImageActivity extends BaseActivity implements View.OnClickListener {

	private Bitmap sourceBitmap;

	/**
	 * Side length in pixels of every output bitmap; depends on panelCrop.
	 */
	private int outputSize;

	/**
	 * Margin taken off outputSize for the cropped picture, split equally on both sides; it stays 0
	 * in panel mode.
	 */
	private int iconSizeOffset;

	private Uri sourceUri;

	private CropImageView cropView;

	private ImageView croppedImageView;

	private TextView leftButton;

	private TextView rightButton;

	/**
	 * STATE_FULL_SCREEN while the crop window is editable, STATE_FINISH_BUTTON while the preview
	 * with save and discard is shown.
	 */
	private int state = STATE_FULL_SCREEN;

	private static final int STATE_FULL_SCREEN = 0;

	private static final int STATE_FINISH_BUTTON = 1;

	private Bitmap normalBitmap;

	private Bitmap highlightBitmap;

	private Drawable normalBackground;

	private Drawable highlightBackground;

	private CropWindow cropWindow;

	/**
	 * Set by generateCroppedImage and cleared by resetCrop; it stops a second generation and is
	 * read by CropImageView to ignore touches.
	 */
	boolean isCropping;

	private boolean panelCrop = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (AppUtils.isApi9OrLater()) {
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
	    } else {
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    }
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Panel mode makes a single bitmap with no backgrounds and no highlight variant.
		panelCrop = getIntent().getBooleanExtra("panel_crop", false);
		if (panelCrop) {
			Resources res = getResources();
			int radiusStart = res.getDimensionPixelSize(R.dimen.qc_radius_start);
			int radiusIncrement = res.getDimensionPixelSize(R.dimen.qc_radius_increment);
			// The size is the diameter of start radius plus increment, e.g. 40 and 20 give 2 * 60
			// = 120.
			outputSize = radiusStart + radiusIncrement;
			outputSize *= 2;
		} else {
			outputSize = getResources().getDimensionPixelSize(R.dimen.point_cus_icon_size);			
		}
		if(!panelCrop){
			iconSizeOffset = getResources().getDimensionPixelSize(R.dimen.point_cus_icon_size_offset);
			// Kept even so iconSizeOffset/2 centres the picture exactly, e.g. 5 becomes 6 and the
			// picture is drawn at (3, 3).
			if(iconSizeOffset%2!=0){
				iconSizeOffset++;
			}
		}
		setContentView(R.layout.crop_image);
		cropView = (CropImageView) findViewById(R.id.image);
		croppedImageView = (ImageView) findViewById(R.id.cropped_image);
		cropView.activity = this;
		// sourceBitmap stays null when there is no input, decoding fails or memory runs out, and
		// the activity then closes.
		loadSourceBitmap(getIntent());
		if (sourceBitmap == null) {
			finish();
		} else {
			leftButton = (TextView) findViewById(R.id.btn_left);
			rightButton = (TextView) findViewById(R.id.btn_right);
			leftButton.setOnClickListener(this);
			rightButton.setOnClickListener(this);
			showSourceBitmap();
			updateButtons();
			// Posted so the crop window is built after the view has been laid out and its image
			// matrix is set.
			cropView.post(initRunnable);
			normalBackground = getResources().getDrawable(R.drawable.bg_avatar_nor);
			// Bounds start at the origin, so each background is drawn at the top left of the
			// output canvas.
			normalBackground.setBounds(0, 0, normalBackground.getIntrinsicWidth(), normalBackground.getIntrinsicHeight());
			highlightBackground = getResources().getDrawable(R.drawable.bg_avatar_hl);
			highlightBackground.setBounds(0, 0, highlightBackground.getIntrinsicWidth(), highlightBackground.getIntrinsicHeight());

		}
	}

	// Sample size for decoding, taken from the smaller of the two ratios
	public static int calculateSampleSize(Options options, int reqWidth, int reqHeight) {
		final int outHeight = options.outHeight;
		final int outWidth = options.outWidth;
		int inSampleSize = 1;
		// For a 4000x3000 image and a 1080x1920 request, the ratios are round(3000/1920) = 2 and
		// round(4000/1080) = 4, so 2 is returned; 1 is returned when both sides already fit.
		if (outHeight > reqHeight || outWidth > reqWidth) {
			inSampleSize = Math.round((float) outHeight / (float) reqHeight);
			final int xSample = Math.round((float) outWidth / (float) reqWidth);
			if (inSampleSize >= xSample) {
				inSampleSize = xSample;
			}
		}
		return inSampleSize;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void showSourceBitmap() {
		if (!isFinishing()) {
			cropView.setSourceBitmap(sourceBitmap, true);
		}

	}

	private final Handler handler = new Handler();

	Runnable initRunnable = new Runnable() {

		Matrix m;

		float S = 1;

		@Override
		public void run() {
			m = cropView.getImageMatrix();

			S = 1.0f / S;

			// Posted again so the window is added and shown on a later pass of the main loop.
			handler.post(new Runnable() {
				@Override
				public void run() {
					updateCropWindow();
					cropView.invalidate();
					cropWindow.setVisible(true);
				}
			});
		}

		private void updateCropWindow() {
			// A new window is built only after resetCrop has cleared the old one.
			if (cropWindow == null) {
				cropWindow = new CropWindow(cropView);

				int imgWidth = 0;
				int imgHeight = 0;
				imgWidth = sourceBitmap.getWidth();
				imgHeight = sourceBitmap.getHeight();

				Rect imageRect = new Rect(0, 0, imgWidth, imgHeight);

				int d = Math.min(imgWidth, imgHeight);

				// The square takes four fifths of the shorter side and is centred, e.g. 1000x800
				// gives side 640 at (180, 80) in bitmap pixels.
				int cropWidth = d * 4 / 5;

				int x = (imgWidth - cropWidth) / 2;
				int y = (imgHeight - cropWidth) / 2;
				RectF cropRect = new RectF(x, y, x + cropWidth, y + cropWidth);
				cropWindow.init(m, imageRect, cropRect, true, false);
			}

			cropView.addCropWindow(cropWindow);
		}
	};

	/**
	 * Rotates about the centre and replaces sourceBitmap, recycling the old one; on
	 * OutOfMemoryError it retries at half size, and if that also fails the unrotated bitmap is
	 * kept.
	 */
	private void rotateBitmap(int degrees) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees, sourceBitmap.getWidth() / 2, sourceBitmap.getHeight() / 2);
		try {
			Bitmap rotated = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);
			if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
				sourceBitmap.recycle();
			}
			sourceBitmap = rotated;
		} catch (OutOfMemoryError ex) {
			AppLog.fine("CropImage", " === rotateBitmap error === ");
			// Appended after the rotation, so the retry bitmap has half the width and height.
			matrix.postScale(.5f, .5f);

			try {
				Bitmap rotated = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);
				if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
					sourceBitmap.recycle();
				}
				sourceBitmap = rotated;
			} catch (OutOfMemoryError ex2) {
				ex2.printStackTrace();
			}
			ex.printStackTrace();
		}
	}

	/**
	 * Tries the intent data URI first, then the "path" extra, then a bitmap in the "data" extra.
	 */
	private void loadSourceBitmap(Intent intent) {
		int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
		InputStream boundsStream = null;
		InputStream inputStream = null;
		sourceUri = intent.getData();
		if (sourceUri != null) {
			ContentResolver resolver = getContentResolver();
			try {
				boundsStream = resolver.openInputStream(sourceUri);
				BitmapFactory.Options bounds = new BitmapFactory.Options();
				bounds.inJustDecodeBounds = true;
				// This pass reads only the dimensions and uses up the stream, so a second stream
				// is opened for the real decode.
				BitmapFactory.decodeStream(boundsStream, null, bounds);
				bounds.inSampleSize = calculateSampleSize(bounds, screenWidth, screenHeight);
				bounds.inJustDecodeBounds = false;
				inputStream = resolver.openInputStream(sourceUri);
				sourceBitmap = BitmapFactory.decodeStream(inputStream, null, bounds);
				// The MediaStore orientation column is used when it returns a row; otherwise the
				// URI path is read as a file for EXIF.
				Cursor cursor = getContentResolver().query(sourceUri, new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);

				if (cursor != null && cursor.moveToFirst()) {
					int orientation = cursor.getInt(0);
					if (orientation > 0) {
						rotateBitmap(orientation);
					}
				} else {
					rotateFromExif(sourceUri.getPath());
				}
				if (cursor != null) {
					cursor.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				Toast.makeText(getApplicationContext(), R.string.load_image_error, Toast.LENGTH_LONG).show();
			} catch (OutOfMemoryError ex) {
				ex.printStackTrace();
			} finally {
				if (boundsStream != null) {
					try {
						boundsStream.close();
					} catch (IOException e) {
					}
				}
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
					}
				}
			}
		} else {
			String imagePath = intent.getStringExtra("path");
			if (imagePath != null) {
				Options opts = new Options();
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(imagePath, opts);
				// Only the file path branch decodes as RGB_565; the URI branch keeps the default
				// config.
				opts.inPreferredConfig = Bitmap.Config.RGB_565;
				opts.inSampleSize = calculateSampleSize(opts, screenWidth, screenHeight);
				opts.inJustDecodeBounds = false;
				sourceBitmap = BitmapFactory.decodeFile(imagePath, opts);
				rotateFromExif(imagePath);
			} else {
				Bundle bundle = intent.getExtras();
				// A bitmap passed in extras is used as it is, with no downsampling and no
				// rotation.
				sourceBitmap = bundle != null ? (Bitmap) bundle.get("data") : null;
			}
		}
	}

	private void saveResult(Bitmap normalBm, Bitmap highlightBm) {
		long result = 0;
		if (panelCrop) {
			result = FloatingApp.dbHelper.insertIconBitmap(normalBm);
		} else {
			result = FloatingApp.dbHelper.insertIconPair(normalBm, highlightBm);
		}
		// On -1 no result is set, so the caller gets the default cancelled result; the activity
		// closes either way.
		if (result != -1) {
			Intent intent = new Intent();
			intent.putExtra("point_icon_id", result);
			setResult(Activity.RESULT_OK, intent);
		}
		finish();
	}

	private void rotateFromExif(String imagePath) {
		try {
			ExifInterface exifInterface = new ExifInterface(imagePath);
			int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			int rotateAngle = 0;
			// Only the three plain rotations are handled; mirrored orientations leave the angle at
			// 0.
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotateAngle = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				rotateAngle = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				rotateAngle = 270;
				break;
			}
			if (rotateAngle > 0) {
				rotateBitmap(rotateAngle);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * On API 9 and later done is on the right and cancel on the left; earlier versions swap them,
	 * and onClick follows the same swap.
	 */
	private void updateButtons() {
		switch (state) {
		case STATE_FULL_SCREEN:
			rightButton.setBackgroundResource(AppUtils.isApi9OrLater() ? R.drawable.ic_screenshot_done : R.drawable.ic_screenshot_cancel);
			rightButton.setText(AppUtils.isApi9OrLater() ? R.string.done : R.string.cancel);

			leftButton.setBackgroundResource(AppUtils.isApi9OrLater() ? R.drawable.ic_screenshot_cancel : R.drawable.ic_screenshot_done);
			leftButton.setText(AppUtils.isApi9OrLater() ? R.string.cancel : R.string.done);
			break;
		case STATE_FINISH_BUTTON:
			rightButton.setBackgroundResource(R.drawable.ic_screenshot_save);
			rightButton.setText(R.string.save_title);
			leftButton.setBackgroundResource(R.drawable.ic_screenshot_cancel);
			leftButton.setText(R.string.crop_discard_text);
			break;
		default:
			break;
		}
	}

	/**
	 * Builds the preview bitmaps from the crop window; it returns early if there is no window yet
	 * or a crop is already in progress.
	 */
	private void generateCroppedImage() {
		if (cropWindow == null || isCropping) {
			return;
		}
		isCropping = true;
		Rect r = cropWindow.getCropRect();
		// The crop rect is used as a source rect on sourceBitmap and scaled into an (outputSize -
		// offset) square.
		Bitmap source = Bitmap.createBitmap(outputSize-iconSizeOffset, outputSize-iconSizeOffset, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(source);
		Rect dest = new Rect(0, 0, outputSize - iconSizeOffset, outputSize - iconSizeOffset);
		canvas.drawBitmap(sourceBitmap, r, dest, null);
		Bitmap roundIcon = AppUtils.toCircle(source);
		if(source!=null && !source.isRecycled()){
			source.recycle();
		}
		// The same anti-aliased paint draws the picture onto both output bitmaps.
		Paint p = new Paint();
		p.setAntiAlias(true);
		normalBitmap = Bitmap.createBitmap(outputSize, outputSize, Bitmap.Config.ARGB_8888);
		Canvas normalCanvas;
		normalCanvas = new Canvas(normalBitmap);
		// In panel mode the picture is drawn on a transparent canvas.
		if (!panelCrop) {
			normalBackground.draw(normalCanvas);
		}
		//Centre Align
		normalCanvas.drawBitmap(roundIcon, iconSizeOffset/2, iconSizeOffset/2, p);

		// Making Highligh bitmap only for points
		if (!panelCrop) {
			highlightBitmap = Bitmap.createBitmap(outputSize, outputSize, Bitmap.Config.ARGB_8888);
			Canvas highlightCanvas;
			highlightCanvas = new Canvas(highlightBitmap);
			highlightBackground.draw(highlightCanvas);
			//Centre Align
			highlightCanvas.drawBitmap(roundIcon, iconSizeOffset/2, iconSizeOffset/2, p);			
		}
		// The picture is recycled once it has been drawn into both outputs.
		if(roundIcon!=null && !roundIcon.isRecycled()){
			roundIcon.recycle();
		}
		// The crop view is hidden and the preview takes its place.
		croppedImageView.setImageBitmap(normalBitmap);
		cropView.setVisibility(View.GONE);
		croppedImageView.setVisibility(View.VISIBLE);
	}

	/**
	 * Returns to cropping: zoom is reset to 1 and the old window is removed, so initRunnable
	 * builds a fresh centred one.
	 */
	private void resetCrop() {
		state = STATE_FULL_SCREEN;
		updateButtons();

		cropView.setVisibility(View.VISIBLE);
		croppedImageView.setVisibility(View.GONE);

		cropView.zoomTo(1);
		cropView.requestFocus();

		if (cropWindow != null) {
			cropView.removeCropWindow(cropWindow);
		}
		cropWindow = null;
		isCropping = false;
		if (normalBitmap != null && !normalBitmap.isRecycled()) {
			normalBitmap.recycle();
			normalBitmap = null;
		}
		// Run directly rather than posted, because the view is already laid out.
		initRunnable.run();
	}

	@Override
	public void onClick(View v) {
		switch (state) {
		case STATE_FULL_SCREEN:
			if (v == rightButton) {
				if (AppUtils.isApi9OrLater()) {
					state = STATE_FINISH_BUTTON;
					updateButtons();
					generateCroppedImage();
				} else {
					finish();
				}
			} else if (v == leftButton) {
				if (AppUtils.isApi9OrLater()) {
					finish();
				} else {
					state = STATE_FINISH_BUTTON;
					updateButtons();
					generateCroppedImage();
				}
			}
			break;
		case STATE_FINISH_BUTTON:
			// In preview, left discards and returns to cropping, and right saves.
			if (v == leftButton) {
				resetCrop();
			} else if (v == rightButton) {
				saveResult(normalBitmap, highlightBitmap);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (normalBitmap != null && !normalBitmap.isRecycled()) {
			normalBitmap.recycle();
		}
		if (highlightBitmap != null && !highlightBitmap.isRecycled()) {
			highlightBitmap.recycle();
		}
		if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
			sourceBitmap.recycle();
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back in preview returns to cropping instead of closing the activity.
			if (state == STATE_FINISH_BUTTON) {
				resetCrop();
				return true;
			} else if (state == STATE_FULL_SCREEN) {
				finish();
				return true;
			}
		}
		return super.onKeyUp(keyCode, event);
	}
}
