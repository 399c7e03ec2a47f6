package com.sysatix.floating.touch.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view that shows its bitmap fitted and centred, and can pan and zoom it. The image matrix is
 * the fit followed by the pan and zoom, so a scale of 1 is the fitted picture. Subclasses hear of
 * every move through onTranslate and onScaleChanged.
 */
public class ZoomImageView extends ImageView {

	// Fits the bitmap into the view, centred
	private final Matrix baseMatrix = new Matrix();

	// Pan and zoom on top of the fit
	private final Matrix zoomMatrix = new Matrix();

	/**
	 * getDisplayMatrix returns this same instance each time, so its result is overwritten by the
	 * next call.
	 */
	private final Matrix displayMatrix = new Matrix();

	private final float[] values = new float[9];

	// Holds no bitmap until setSourceBitmap, so getBitmap() is null before then
	protected BitmapDrawable displayedBitmap;

	protected Handler handler = new Handler();

	public ZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// setImageMatrix only takes effect with the MATRIX scale type.
		setScaleType(ScaleType.MATRIX);
		displayedBitmap = new BitmapDrawable(context.getResources(), (Bitmap) null);
	}

	public void setSourceBitmap(Bitmap bitmap, boolean resetZoom) {
		displayedBitmap = new BitmapDrawable(getResources(), bitmap);
		setImageDrawable(displayedBitmap);
		if (resetZoom) {
			// Without a reset, the new bitmap keeps the current pan and zoom.
			zoomMatrix.reset();
		}
		// Before the first layout the view has no size; onLayout fits the bitmap then.
		if (getWidth() > 0) {
			fitBitmap();
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (displayedBitmap.getBitmap() != null) {
			fitBitmap();
		}
	}

	private void fitBitmap() {
		Bitmap bitmap = displayedBitmap.getBitmap();
		// For example, a 2000 by 1000 bitmap in a 1000 by 1000 view gives scale 0.5, with 250
		// pixels free above and below.
		float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
		baseMatrix.setScale(scale, scale);
		baseMatrix.postTranslate((getWidth() - bitmap.getWidth() * scale) / 2, (getHeight() - bitmap.getHeight() * scale) / 2);
		setImageMatrix(getDisplayMatrix());
	}

	private Matrix getDisplayMatrix() {
		displayMatrix.set(baseMatrix);
		displayMatrix.postConcat(zoomMatrix);
		return displayMatrix;
	}

	/** Zoom over the fit, 1 when not zoomed. */
	public float getScale() {
		zoomMatrix.getValues(values);
		// Reads the x scale only; zoomTo always scales both axes by the same factor.
		return values[Matrix.MSCALE_X];
	}

	/** Zooms about the centre of the view. */
	public void zoomTo(float scale) {
		zoomTo(scale, getWidth() / 2f, getHeight() / 2f);
	}

	private void zoomTo(float scale, float centerX, float centerY) {
		// A relative step: going from 2 to 3 posts a scale of 1.5.
		float delta = scale / getScale();
		zoomMatrix.postScale(delta, delta, centerX, centerY);
		setImageMatrix(getDisplayMatrix());
		// Zooming about a point can leave gaps at the edges, which center closes or recentres.
		center(true, true);
		onScaleChanged(scale, centerX, centerY);
	}

	/** Zooms about (centerX, centerY) in view pixels, a step every 10 ms until durationMs is up. */
	public void animateZoomTo(final float scale, final float centerX, final float centerY, final long durationMs) {
		final float startScale = getScale();
		final long startTime = SystemClock.uptimeMillis();
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Capped so the last step lands exactly on scale. For example, going from 1 to 2
				// over 200 ms gives 1.5 at 100 ms.
				long elapsed = Math.min(durationMs, SystemClock.uptimeMillis() - startTime);
				zoomTo(startScale + (scale - startScale) * elapsed / durationMs, centerX, centerY);
				if (elapsed < durationMs) {
					handler.postDelayed(this, 10);
				}
			}
		});
	}

	/** Moves the picture by (dx, dy) view pixels. */
	public void panBy(float dx, float dy) {
		zoomMatrix.postTranslate(dx, dy);
		setImageMatrix(getDisplayMatrix());
		onTranslate(dx, dy);
	}

	/**
	 * On each axis asked for, centres the picture when it is smaller than the view, else closes
	 * any gap between its edge and the view's.
	 */
	public void center(boolean horizontal, boolean vertical) {
		Bitmap bitmap = displayedBitmap.getBitmap();
		if (bitmap == null) {
			return;
		}
		RectF r = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		getDisplayMatrix().mapRect(r);
		float dx = 0;
		float dy = 0;
		if (horizontal) {
			dx = offsetToFit(r.left, r.right, getWidth());
		}
		if (vertical) {
			dy = offsetToFit(r.top, r.bottom, getHeight());
		}
		if (dx != 0 || dy != 0) {
			// Goes through panBy, so subclasses see the correction through onTranslate too.
			panBy(dx, dy);
		}
	}

	private static float offsetToFit(float start, float end, int size) {
		if (end - start < size) {
			// For example, a 600-wide picture at left 100 in a 1000-wide view gives 200 - 100 =
			// 100, so it lands at left 200.
			return (size - (end - start)) / 2 - start;
		} else if (start > 0) {
			// When the picture is larger than the view, a gap at the start is closed first, else a
			// gap at the end.
			return -start;
		} else if (end < size) {
			return size - end;
		}
		return 0;
	}

	/** Called after the picture has moved by (x, y) view pixels. */
	protected void onTranslate(float x, float y) {
	}

	/** Called after the zoom has changed to scale about (px, py). */
	protected void onScaleChanged(float scale, float px, float py) {
	}
}
