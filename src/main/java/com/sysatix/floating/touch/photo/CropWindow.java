package com.sysatix.floating.touch.photo;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

/**
 * The crop frame drawn over a CropImageView. bounds is the frame in bitmap pixels and rect the same
 * frame in view pixels, mapped through matrix, which the view keeps equal to its image matrix.
 */
public class CropWindow {

	enum DragMode {
		None, Move, Grow
	}

	// hitTest results. The edges are bits, so a corner gives two of them.
	static final int OUTSIDE = 1;
	private static final int LEFT = 2;
	private static final int RIGHT = 4;
	private static final int TOP = 8;
	private static final int BOTTOM = 16;
	static final int INSIDE = 32;

	// Smallest side in bitmap pixels. The view zooms in on a small frame, so this also bounds the zoom.
	private static final float MIN_SIZE = 32;

	private final View view;

	Rect rect = new Rect();

	RectF bounds = new RectF();

	Matrix matrix = new Matrix();

	boolean zoomOnLayout;

	private RectF imageRect;

	private boolean square;

	private boolean visible;

	private DragMode dragMode = DragMode.None;

	// How near an edge, in view pixels, a touch takes that edge
	private final float hitSlop;

	private final float handleRadius;

	private final Paint shadePaint = new Paint();

	private final Paint outlinePaint = new Paint();

	public CropWindow(View view) {
		this.view = view;
		float density = view.getResources().getDisplayMetrics().density;
		// 20 dp, for example 60 pixels at density 3.
		hitSlop = 20 * density;
		handleRadius = 6 * density;
		// Translucent black with alpha 0x99, which is 153 of 255, about 60%.
		shadePaint.setColor(0x99000000);
		outlinePaint.setAntiAlias(true);
		outlinePaint.setStrokeWidth(2 * density);
	}

	/**
	 * imageRect is the whole bitmap and cropRect the starting frame, both in bitmap pixels. A
	 * square frame keeps its sides equal when resized.
	 */
	public void init(Matrix m, Rect imageRect, RectF cropRect, boolean square, boolean zoomOnLayout) {
		// Copied, so when the view's image matrix changes this field must be updated and then
		// updateCropRect called.
		matrix.set(m);
		this.imageRect = new RectF(imageRect);
		bounds.set(cropRect);
		this.square = square;
		this.zoomOnLayout = zoomOnLayout;
		updateCropRect();
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
		view.invalidate();
	}

	public void setDragMode(DragMode mode) {
		dragMode = mode;
		view.invalidate();
	}

	/** The frame in bitmap pixels. */
	public Rect getCropRect() {
		// Truncates, so a frame edge at 10.7 becomes pixel 10.
		return new Rect((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom);
	}

	/** Maps bounds to rect after bounds or matrix changed. */
	public void updateCropRect() {
		RectF r = new RectF(bounds);
		matrix.mapRect(r);
		// Rounded, so rect may differ from the mapped frame by up to half a pixel.
		rect.set(Math.round(r.left), Math.round(r.top), Math.round(r.right), Math.round(r.bottom));
	}

	public void draw(Canvas canvas) {
		if (!visible) {
			return;
		}
		// Shades the picture around the frame
		int w = view.getWidth();
		int h = view.getHeight();
		// Four strips. Above and below span the full width, while left and right cover only the
		// frame's height, so no area is shaded twice.
		canvas.drawRect(0, 0, w, rect.top, shadePaint);
		canvas.drawRect(0, rect.bottom, w, h, shadePaint);
		canvas.drawRect(0, rect.top, rect.left, rect.bottom, shadePaint);
		canvas.drawRect(rect.right, rect.top, w, rect.bottom, shadePaint);

		// The frame lights up while held
		outlinePaint.setColor(dragMode == DragMode.None ? 0xFFFFFFFF : 0xFF33B5E5);
		outlinePaint.setStyle(Paint.Style.STROKE);
		canvas.drawRect(rect, outlinePaint);
		outlinePaint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(rect.left, rect.top, handleRadius, outlinePaint);
		canvas.drawCircle(rect.right, rect.top, handleRadius, outlinePaint);
		canvas.drawCircle(rect.left, rect.bottom, handleRadius, outlinePaint);
		canvas.drawCircle(rect.right, rect.bottom, handleRadius, outlinePaint);
	}

	/**
	 * For a touch at (x, y) in view pixels: the edge bits it is near (two at a corner), else 32
	 * inside the frame or 1 outside.
	 */
	public int hitTest(float x, float y) {
		int edge = 0;
		// A touch in line with an edge but beyond the frame's ends by more than hitSlop does not
		// take that edge.
		boolean alongSides = y > rect.top - hitSlop && y < rect.bottom + hitSlop;
		boolean alongEnds = x > rect.left - hitSlop && x < rect.right + hitSlop;
		float toLeft = Math.abs(x - rect.left);
		float toRight = Math.abs(x - rect.right);
		float toTop = Math.abs(y - rect.top);
		float toBottom = Math.abs(y - rect.bottom);
		// On a small frame both sides can be in reach: the nearer one wins
		if (alongSides && toLeft < hitSlop && toLeft <= toRight) {
			edge |= LEFT;
		} else if (alongSides && toRight < hitSlop) {
			edge |= RIGHT;
		}
		if (alongEnds && toTop < hitSlop && toTop <= toBottom) {
			edge |= TOP;
		} else if (alongEnds && toBottom < hitSlop) {
			edge |= BOTTOM;
		}
		if (edge == 0) {
			edge = rect.contains((int) x, (int) y) ? INSIDE : OUTSIDE;
		}
		return edge;
	}

	/** Moves (edge 32) or resizes the frame by a drag of (dx, dy) view pixels. */
	public void drag(int edge, float dx, float dy) {
		// The frame lives in bitmap pixels, so the drag is mapped back through the zoom
		Matrix inverse = new Matrix();
		matrix.invert(inverse);
		float[] delta = new float[] { dx, dy };
		// mapVectors ignores translation, so only the zoom is undone. A 30-pixel drag at scale 3
		// moves the frame 10 bitmap pixels.
		inverse.mapVectors(delta);
		if (edge == INSIDE) {
			moveBy(delta[0], delta[1]);
		} else {
			growBy(edge, delta[0], delta[1]);
		}
		updateCropRect();
		view.invalidate();
	}

	private void moveBy(float dx, float dy) {
		// Each push below is non-zero only on a side that sticks out. For example, left at -5
		// gives an offset of +5.
		bounds.offset(dx, dy);
		// Pushed back inside the picture
		bounds.offset(Math.max(0, imageRect.left - bounds.left), Math.max(0, imageRect.top - bounds.top));
		bounds.offset(Math.min(0, imageRect.right - bounds.right), Math.min(0, imageRect.bottom - bounds.bottom));
	}

	/**
	 * The held edges follow the drag while the opposite ones stay put; an axis with no held edge
	 * grows about its centre.
	 */
	private void growBy(int edge, float dx, float dy) {
		// Left and top grow when dragged towards smaller x or y, hence the sign flip. An axis with
		// no held edge gets 0 here.
		float dw = (edge & LEFT) != 0 ? -dx : (edge & RIGHT) != 0 ? dx : 0;
		float dh = (edge & TOP) != 0 ? -dy : (edge & BOTTOM) != 0 ? dy : 0;
		if (square) {
			// A corner follows the larger of its two pulls, a side takes the other sides along
			dw = dh = Math.abs(dw) >= Math.abs(dh) ? dw : dh;
		}
		// A held edge may go no further than the picture's border while the opposite edge stays
		// put. A centred axis may use the whole picture.
		float maxWidth = (edge & LEFT) != 0 ? bounds.right - imageRect.left
				: (edge & RIGHT) != 0 ? imageRect.right - bounds.left : imageRect.width();
		float maxHeight = (edge & TOP) != 0 ? bounds.bottom - imageRect.top
				: (edge & BOTTOM) != 0 ? imageRect.bottom - bounds.top : imageRect.height();
		// Never more than the picture's smaller side. For example, a 20 by 50 bitmap gives 20.
		float minSize = Math.min(MIN_SIZE, Math.min(imageRect.width(), imageRect.height()));
		// For example, width 100 plus dw 50 with maxWidth 120 gives 120.
		float width = Math.max(minSize, Math.min(maxWidth, bounds.width() + dw));
		float height = Math.max(minSize, Math.min(maxHeight, bounds.height() + dh));
		if (square) {
			// After clamping, the sides may differ, so the smaller one is used for both to keep
			// within both limits.
			width = height = Math.min(width, height);
		}

		if ((edge & LEFT) != 0) {
			bounds.left = bounds.right - width;
		} else if ((edge & RIGHT) != 0) {
			bounds.right = bounds.left + width;
		} else {
			// centerX is read before left changes, and right is then set from the new left.
			bounds.left = bounds.centerX() - width / 2;
			bounds.right = bounds.left + width;
		}
		if ((edge & TOP) != 0) {
			bounds.top = bounds.bottom - height;
		} else if ((edge & BOTTOM) != 0) {
			bounds.bottom = bounds.top + height;
		} else {
			bounds.top = bounds.centerY() - height / 2;
			bounds.bottom = bounds.top + height;
		}
		// A centred axis may now stick out of the picture
		moveBy(0, 0);
	}
}
