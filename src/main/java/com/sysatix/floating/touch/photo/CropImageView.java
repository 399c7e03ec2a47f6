/*
 * Zoomable image view that holds crop windows, keeps their matrices following every pan, zoom and
 * layout of the image, and draws them over it. A touch down picks the first window hit and decides
 * whether it moves or grows, moves drag it and pan the image to keep it in view, and lifting zooms
 * so the window fills more of the view. All touches are ignored while the owning CropImageActivity
 * is showing its preview.
 */
package com.sysatix.floating.touch.photo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;

public class CropImageView extends ZoomImageView {

	ArrayList<CropWindow> cropWindows = new ArrayList<CropWindow>();

	int dragHandle;

	CropWindow activeWindow = null;

	float lastX;

	float lastY;

	/**
	 * Must be a CropImageActivity, because onTouchEvent casts it.
	 */
	Context activity;

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Measures how far the window sticks out past the view edges and pans the image back by that
	 * much, with left and top taking priority over right and bottom; e.g. a left edge 30 pixels
	 * past gives panBy(30, ...).
	 */
	private void keepInBounds(CropWindow window) {
		Rect r = window.rect;
		int rightOverflow = Math.min(0, getRight() - r.right);
		int leftOverflow = Math.max(0, getLeft() - r.left);

		int topOverflow = Math.max(0, getTop() - r.top);
		int bottomOverflow = Math.min(0, getBottom() - r.bottom);

		int hOverflow = leftOverflow != 0 ? leftOverflow : rightOverflow;
		int vOverflow = topOverflow != 0 ? topOverflow : bottomOverflow;

		if (hOverflow != 0 || vOverflow != 0) {
			panBy(hOverflow, vOverflow);
		}
	}

	private void zoomToFit(final CropWindow window) {
		final Rect r = window.rect;
		float w = r.width();
		float h = r.height();

		// A view 1000 wide and 1600 tall with a 300x300 window gives zw = 2 and zh = 3.2; the
		// smaller value, 2, at current scale 1.5 targets a zoom of 3.
		float zw = getWidth() / w * .6f;
		float zh = getHeight() / h * .6f;
		float finalZoom = Math.min(zw, zh);

		float baseScale = 1;

		float curScale = getScale() * baseScale;
		finalZoom = Math.max(1, finalZoom * curScale);

		// Animates only when the target differs from the current scale by more than 1%.
		if (Math.abs(finalZoom - getScale()) / finalZoom > 0.01) {
			float[] pts = new float[] { window.bounds.centerX(), window.bounds.centerY() };
			getImageMatrix().mapPoints(pts);
			animateZoomTo(finalZoom, pts[0], pts[1], 200);
		}
		// The 200 ms delay matches the zoom animation, so bounds are checked after it ends.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				keepInBounds(window);
			}
		}, 200);
	}

	@Override
	protected void onTranslate(float x, float y) {
		super.onTranslate(x, y);
		for (int i = 0; i < cropWindows.size(); i++) {
			CropWindow window = cropWindows.get(i);
			window.matrix.postTranslate(x, y);
			window.updateCropRect();
		}
	}

	@Override
	protected void onScaleChanged(float scale, float px, float py) {
		super.onScaleChanged(scale, px, py);
		for (CropWindow window : cropWindows) {
			// Each window takes a copy of the image matrix so its screen rect follows the new
			// scale.
			window.matrix.set(getImageMatrix());
			window.updateCropRect();
		}
	}

	public void addCropWindow(CropWindow cw) {
		cropWindows.add(cw);
		invalidate();
	}

	public void removeCropWindow(CropWindow cw) {
		cropWindows.remove(cw);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		try {
			for (int i = 0; i < cropWindows.size(); i++) {
				cropWindows.get(i).draw(canvas);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		if (displayedBitmap.getBitmap() != null) {
			for (CropWindow cw : cropWindows) {
				cw.matrix.set(getImageMatrix());
				cw.updateCropRect();
				if (cw.zoomOnLayout) {
					zoomToFit(cw);
				}
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean processed = false;
		// Returns false while cropping, so touches are not consumed.
		if (!((CropImageActivity)activity).isCropping) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// The first window whose hitTest is not OUTSIDE takes the drag.
				for (int i = 0; i < cropWindows.size(); i++) {
					CropWindow cw = cropWindows.get(i);
					int edge = cw.hitTest(event.getX(), event.getY());
					if (edge != CropWindow.OUTSIDE) {
						dragHandle = edge;
						activeWindow = cw;
						lastX = event.getX();
						lastY = event.getY();
						activeWindow.setDragMode(edge == CropWindow.INSIDE ? CropWindow.DragMode.Move : CropWindow.DragMode.Grow);
						break;
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				if (activeWindow != null) {
					zoomToFit(activeWindow);
					activeWindow.setDragMode(CropWindow.DragMode.None);
				}
				activeWindow = null;
				break;
			case MotionEvent.ACTION_MOVE:
				if (activeWindow != null) {
					activeWindow.drag(dragHandle, event.getX() - lastX, event.getY() - lastY);
					lastX = event.getX();
					lastY = event.getY();
					keepInBounds(activeWindow);
				}
				break;
			}

			switch (event.getAction()) {
			case MotionEvent.ACTION_MOVE:
				// After each move at scale 1, and on every lift, the image is re-centred.
				if (getScale() == 1) {
					center(true, true);
				}
				break;
			case MotionEvent.ACTION_UP:
				center(true, true);
				break;
			default:
				break;
			}
			processed = true;
		}

		return processed;
	}
}
