/*
 * Draws a radial menu: a center disc surrounded by a ring of equal sectors, one for each item
 * after the first, and passes touches on it to an item listener. Items are added with addItem.
 * showRoot centers the pie in the view, lays out the ring and fills openItems, which onDraw and
 * the hit test read; open swaps a folder's children into the ring, and backToRoot restores the
 * root list. Touch positions become polar coordinates around the center and are matched against
 * each item's angular and radial bounds, while a gesture detector turns the same events into tap
 * and long-press callbacks. Transitions animate each item's current sweep between zero and its
 * full sweep over 150 ms, and the animating flag they set makes down and move events be ignored.
 */
package com.sysatix.floating.touch;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ValueAnimator;

import java.util.ArrayList;
import java.util.List;

public class PieMenu extends FrameLayout implements GestureDetector.OnGestureListener {

	/**
	 * Callbacks for the item under the finger. The boolean from onItemClick becomes the return
	 * value of onSingleTapUp; the result of onItemLongPress is not read.
	 */
	public static interface ItemListener {

		boolean onItemClick(FloatingItemView item);

		boolean onItemLongPress(FloatingItemView item);

	}

	private GestureDetector gestureDetector;

	/**
	 * Root items in insertion order. Slot 0 is the center item and each later slot gets one ring
	 * sector, so layoutItems needs at least two entries before it divides the circle by size minus
	 * one.
	 */
	private List<FloatingItemView> items = new ArrayList<FloatingItemView>();

	/**
	 * Inner radius of the ring in pixels. Touches closer than this to the center hit the center
	 * item, and the center disc is drawn 3 pixels inside it.
	 */
	private int radiusStart;

	/**
	 * Ring thickness. radiusStart plus this is the outer edge, and touches beyond it are rejected.
	 */
	private int radiusIncrement;

	private Point center;

	/**
	 * Template sector for one full sweep starting at angle 0. drawItem rotates the canvas to each
	 * item's start angle rather than building a path for every item.
	 */
	private Path sectorPath;

	private Path centerPath;

	/**
	 * Degrees trimmed from both ends of each sector, so neighboring sectors show a thin gap.
	 */
	private float sectorGap = 0.0f;

	private AppPreferences.PanelStyle panelBg;

	private FloatingItemView pressedItem;

	private FloatingItemView centerItem;

	/**
	 * Folder whose children are currently in the ring, or null while the root is shown.
	 */
	private FloatingItemView openItem;

	/**
	 * Items currently drawn and hit-tested, with the center in slot 0. Null means the menu is
	 * closed, which is what isOpen reports.
	 */
	private List<FloatingItemView> openItems;

	/**
	 * Set by open, backToRoot and animated close. While it is true, down and move events are
	 * ignored and a second animated close is dropped.
	 */
	private boolean animating;

	private ItemListener itemListener;

	private Paint normalPaint;

	private Paint highlightPaint;

	/**
	 * Subtracted from both radial bounds in hitTest, so each sector's hit area sits that many
	 * pixels closer to the center than its drawn shape.
	 */
	private int touchOffset;

	private boolean editMode = true;

	private OnTouchListener mTouchMoveListener;

	private boolean touchable = true;
	private boolean guideMode = false;

	public PieMenu(Context context) {
		super(context);
		init(context);
	}

	public PieMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PieMenu(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Converts radians to the degrees that Canvas arcs and rotations expect. For the non-negative
	 * angles used here it is the plain conversion, e.g. π/4 gives 45.
	 */
	private float toDegrees(float in) {
		return in >= 0 ? (float) (180 * in / Math.PI) : (float) (360 - 180 * in / Math.PI);
	}

	/**
	 * Traces the outer arc from startAngle to endAngle, then the inner arc back the other way, and
	 * closes the result into an annular sector. Angles are in degrees with 0 at three o'clock, as
	 * Canvas uses them. forceMoveTo true on the first arc starts a new contour instead of joining
	 * a line from the path origin.
	 */
	private Path buildSectorPath(float startAngle, float endAngle, int outerRadius,
			int innerRadius, Point position) {
		final RectF outer = new RectF(position.x - outerRadius, position.y - outerRadius,
				position.x + outerRadius, position.y + outerRadius);
		final RectF inner = new RectF(position.x - innerRadius, position.y - innerRadius,
				position.x + innerRadius, position.y + innerRadius);

		Path path = new Path();
		path.arcTo(outer, startAngle, endAngle - startAngle, true);
		path.arcTo(inner, endAngle, startAngle - endAngle);
		path.close();

		return path;
	}

	private Path buildCirclePath(int radius) {
		final Path path = new Path();
		path.addCircle(center.x, center.y, radius, Path.Direction.CCW);
		path.close();
		return path;
	}

	/**
	 * Returns the top-left corner at which a view must be drawn so that its middle sits at the
	 * given angle (radians, clockwise from three o'clock in screen coordinates) and radius from
	 * center. Each quadrant branch reduces to center plus (r·cos, r·sin), minus half the view
	 * size. For example, angle 0, radius 100 and a 40×40 view give (center.x + 80, center.y - 20).
	 * The view is measured exactly from its layout params, so those must hold concrete pixel
	 * sizes.
	 */
	private Point computeItemPosition(View v, float angle, int radius) {

		v.measure(MeasureSpec.makeMeasureSpec(v.getLayoutParams().width,
				MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
				v.getLayoutParams().height, MeasureSpec.EXACTLY));
		final int width = v.getMeasuredWidth();
		final int height = v.getMeasuredHeight();

		int x = 0;
		int y = 0;

		if (angle <= Math.PI / 2) {
			x = center.x + (int) (radius * Math.cos(angle)) - width / 2;
			y = center.y + (int) (radius * Math.sin(angle)) - height / 2;
		} else if (angle <= Math.PI) {
			x = center.x - (int) (radius * Math.cos(Math.PI - angle))
					- width / 2;
			y = center.y + (int) (radius * Math.sin(Math.PI - angle))
					- height / 2;
		} else if (angle <= 3 * Math.PI / 2) {
			x = center.x - (int) (radius * Math.sin(3 * Math.PI / 2 - angle))
					- width / 2;
			y = center.y - (int) (radius * Math.cos(3 * Math.PI / 2 - angle))
					- height / 2;
		} else {
			x = center.x + (int) (radius * Math.cos(2 * Math.PI - angle))
					- width / 2;
			y = center.y - (int) (radius * Math.sin(2 * Math.PI - angle))
					- height / 2;
		}

		// Laying the view out at its own origin gives it a size for view.draw. drawItem translates
		// the canvas to the returned corner instead of moving the view.
		v.layout(0, 0, width, height);
		return new Point(x, y);
	}

	/**
	 * Returns the touch as (angle, distance) around center, packed into the x and y of a PointF.
	 * The angle is in radians from 0 up to 2π and grows clockwise from three o'clock, matching
	 * computeItemPosition. dx and dy run from the touch to the center, so dx <= 0 && dy <= 0 is
	 * the lower-right quadrant. At the exact center the distance is 0 and the angle is NaN;
	 * findItemAt never reads that angle because its distance test comes first.
	 */
	private PointF toPolar(float x, float y) {

		final float dx = (center.x - x);
		final float dy = (center.y - y);

		final PointF polar = new PointF();
		polar.y = (float) Math.sqrt(dx * dx + dy * dy);
		final float absx = Math.abs(dx);
		final float absy = Math.abs(dy);

		if (dx <= 0 && dy <= 0) {
			polar.x = (float) Math.asin(absy / polar.y);
		} else if (dx > 0 && dy <= 0) {
			polar.x = (float) (Math.PI / 2 + Math.asin(absx / polar.y));
		} else if (dx > 0 && dy > 0) {
			polar.x = (float) (Math.PI + Math.asin(absy / polar.y));
		} else {
			polar.x = (float) (3 * Math.PI / 2 + Math.asin(absx / polar.y));
		}

		return polar;
	}

	/**
	 * Any distance below radiusStart maps to slot 0, the center item. Otherwise the first item
	 * whose sector contains the point wins, and null means a gap or a closed menu.
	 */
	private FloatingItemView findItemAt(PointF polar) {
		if (openItems == null) {
			return null;
		}
		if (polar.y < radiusStart) {
			return openItems.get(0);
		}
		int i;
		for (i = 0; i < openItems.size(); i++) {
			FloatingItemView item = openItems.get(i);
			if (item != null)
				if (hitTest(polar, touchOffset, item)) {
					return item;
				}
		}
		return null;
	}

	/**
	 * Reads the ring geometry from dimension resources. setWillNotDraw(false) is needed because a
	 * FrameLayout otherwise skips onDraw.
	 */
	private void init(Context context) {
		Resources res = context.getResources();
		radiusStart = (int) res.getDimension(R.dimen.qc_radius_start);
		radiusIncrement = (int) res.getDimension(R.dimen.qc_radius_increment);
		sectorGap = 0.3f;
		touchOffset = (int) res.getDimension(R.dimen.qc_touch_offset);

		normalPaint = new Paint();
		normalPaint.setAntiAlias(true);
		highlightPaint = new Paint();
		highlightPaint.setAntiAlias(true);

		setWillNotDraw(false);
		setDrawingCacheEnabled(false);

		// Placeholder until showRoot sets it to the middle of the view.
		center = new Point(0, 0);

		if (gestureDetector == null) {
			gestureDetector = new GestureDetector(context, this);
		}
	}

	/**
	 * Fills the item's sector or, for the zero-sweep center item, the center disc, then draws its
	 * icon view at the position stored by layoutItems. A selected item uses highlightPaint, except
	 * blank items outside edit mode, which never highlight.
	 */
	private void drawItem(Canvas canvas, FloatingItemView item) {
		final View view = item.getView();

		Paint paint = item.isSelected() ? highlightPaint : normalPaint;
		if (item.getItem().isBlank() && !editMode) {
			paint = normalPaint;
		}
		int restoreCount = canvas.getSaveCount();

		canvas.save();

		if (item.getSweep() == 0) {
			canvas.drawPath(centerPath, paint);
		} else {
			canvas.rotate(toDegrees(item.getStartAngle()), center.x, center.y);
			// A full sweep uses the shared template; mid-animation, a sector of the current sweep
			// getCurrentSweep() is built.
			if (item.getCurrentSweep() == item.getSweep()) {
				canvas.drawPath(sectorPath, paint);
			} else {
				int radius = radiusStart + radiusIncrement;
				Path path = buildSectorPath(sectorGap, toDegrees(item.getCurrentSweep())
						- sectorGap, radius, radiusStart, center);
				canvas.drawPath(path, paint);
			}
		}

		canvas.restoreToCount(restoreCount);

		// The center item has a sweep of 0, so its current sweep stays 0 and its view is drawn
		// throughout animations.
		if (view != null && item.getCurrentSweep() == item.getSweep()) { // Not draw
			// view
			// when
			// animating
			restoreCount = canvas.getSaveCount();

			canvas.save();

			canvas.translate(item.getIconX(), item.getIconY());
			view.draw(canvas);
			canvas.restoreToCount(restoreCount);
		}

	}

	/**
	 * Marks the menu closed by clearing openItems, which stops drawing and hit testing, then runs
	 * the caller's callback.
	 */
	@SuppressWarnings("rawtypes")
	private void onCloseFinished(PointService service, final Runnable onFinished) {
		animating = false;
		openItems = null;
		if (onFinished != null) {
			onFinished.run();
		}
	}

	/**
	 * Shrinks every open sector to nothing over 150 ms, then hands control to listener. When the
	 * menu is closed or item is null it returns at once, so the listener's follow-up steps do not
	 * run either.
	 */
	@SuppressWarnings("rawtypes")
	private void animateHide(FloatingItemView item,
			Animator.AnimatorListener listener) {
		if (openItems == null || item == null) {
			return;
		}
		ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				if (openItems != null) {
					for (FloatingItemView it : openItems) {
						// Sweeps shrink to (1 - fraction) × sweep, so the center stays at 0.
						it.setCurrentSweep((1 - animation.getAnimatedFraction())
								* it.getSweep());
					}
				}
				invalidate();
			}
		});

		animator.setDuration(150L);
		animator.addListener(listener);
		animator.start();
	}

	/**
	 * Walks the item tree for leaves that launch pkg, descending into folders that have children.
	 * A matching leaf whose launcher activity still resolves gets a fresh icon and label. One that
	 * no longer resolves is reset, then loses its view when the menu is not touchable or shows the
	 * add icon otherwise. An empty or null pkg changes nothing.
	 */
	private void updateItemsForPackage(List<FloatingItemView> fItems,String pkg){
		AppLog.fine("fs",this + " updateItem root size = " + fItems.size() + " pkg = " + pkg);
		if(TextUtils.isEmpty(pkg))
			return;
		for (int i = 0; i < fItems.size(); i++) {
			FloatingItemView item = fItems.get(i);

			FloatingItem fItem = item.getItem();

			String app = fItem.getPkg();
			// Folders with children are searched recursively instead of matching their own package.
			if (fItem.isFolder() && fItem.hasChildren()) {
				updateItemsForPackage(item.getChildren(), pkg);
			}else{
				if (app != null && app.equals(pkg)) {
					AppLog.fine("fs","app = " + app);
					final Context ctx = getContext();
					final Intent intent = FloatingDbHelper
							.createLauncherIntent(fItem.getPkg(), fItem.getAct());
					final ResolveInfo ri = ctx.getPackageManager()
							.resolveActivity(intent, 0);

					ImageView view = (ImageView) item.getView();

					if (ri != null) {

						if (view != null) {
							view.setImageDrawable(ri
									.loadIcon(ctx.getPackageManager()));
							fItem.setLabel(ri.loadLabel(
									ctx.getPackageManager()).toString());
						}
					} else {
						AppLog.fine("fs","emptyItem app = " + app);

						FloatingItem.reset(fItem);

						if (!touchable) {
							item.setView(null);
						} else {
							if (view != null) {
								view.setImageResource(R.drawable.ic_add_nor);
							}
						}

					}
				}
			}
		

		}
		invalidate();
	
}
	
	/**
	 * Handles sectors that wrap past 2π. With 8 sectors of π/4, the last one spans 15π/8 to 17π/8.
	 * A touch at 0.1 rad is below the sweep, so it becomes 0.1 + 2π and falls inside that sector
	 * instead of missing.
	 */
	private boolean hitTest(PointF polar, float touchOffset,
			FloatingItemView item) {
		float itemTouched = polar.x;
		if (item.getStartAngle() + item.getSweep() > 2 * Math.PI
				&& polar.x < item.getSweep()) {
			itemTouched += 2 * Math.PI;
		}
		// Both radial bounds are lowered by touchOffset. The angle must lie strictly between the
		// sector start getStartAngle() and that angle plus the sweep getSweep().
		return  item.getInnerRadius() - touchOffset < polar.y &&
				item.getOuterRadius() - touchOffset > polar.y && 
				item.getStartAngle() < itemTouched
				&& item.getStartAngle() + item.getSweep() > itemTouched;
	}

	/**
	 * Grows sectors from zero to their full sweep over 150 ms, then calls listener. It returns
	 * early in the same cases as animateHide.
	 */
	@SuppressWarnings("rawtypes")
	private void animateShow(FloatingItemView item,
			Animator.AnimatorListener listener) {
		if (openItems == null || item == null) {
			return;
		}
		ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// A close without animation may drop openItems while this runs.
				if (openItems != null) {
					for (FloatingItemView it : openItems) {
						// Sweeps grow to fraction × sweep, so the center stays at 0 and its view keeps
						// drawing.
						it.setCurrentSweep(animation.getAnimatedFraction()
								* it.getSweep());
					}
				}
				invalidate();
			}
		});

		animator.setDuration(150L);
		animator.addListener(listener);
		animator.start();
	}

	/**
	 * Replaces the ring with the folder's children. Slot 0 keeps the current root center, and
	 * slots 1 onward take children 0 through items.size() - 2, so the folder must hold at least
	 * that many children or the loop throws. layoutItems then assigns positions and bounds before
	 * the sectors grow back or, without animation, appear at full sweep at once.
	 */
	@SuppressWarnings("rawtypes")
	private void openSubmenu(final FloatingItemView item, boolean animated) {
		// Offsets of the outgoing items are reset before the list holding them is replaced.
		if (openItems != null) {
			for (FloatingItemView it : openItems) {
				it.setOffset(0);
			}
		}

		openItems = new ArrayList<FloatingItemView>(items.size());

		// items.get(0) = centerItem Button
		openItems.add(items.get(0));

		for (int i = 0; i < items.size() - 1; i++) {
			openItems.add(item.getChildren().get(i));
		}

		layoutItems();

		if (animated) {
			animateShow(item, new AnimatorListenerAdapter() {

				@Override
				public void onAnimationEnd(Animator animator) {
					if (openItems != null) {
						for (FloatingItemView it : openItems) {
							it.setOffset(0);
						}
					}
					animating = false;
				}
			});
		} else {
			for (FloatingItemView it : openItems) {
				it.setCurrentSweep(it.getSweep());
			}
			invalidate();
			for (FloatingItemView it : openItems) {
				it.setOffset(0);
			}
		}
	}

	/**
	 * onSingleTapUp uses this, together with action id 1002, to decide whether a tap in edit mode
	 * opens the shop instead of reaching the listener.
	 */
	public static boolean isDeletable(FloatingItemView item) {
		return item.getItem().getPosition() == 0
				&& (item.getItem().getActionId() == 14 || item
						.getItem().getActionId() == 27);
	}

	/**
	 * Divides the full circle into items.size() - 1 equal sectors; e.g. 9 items give 8 sectors of
	 * π/4. Item i in openItems is centered at i × π/4, so its sector spans (i - ½)·π/4 to (i +
	 * ½)·π/4, and its icon sits 60% of the way across the ring. The count comes from items even
	 * while a submenu is shown, so a submenu needs exactly that many entries, which openSubmenu
	 * supplies.
	 */
	private void layoutItems() {
		final int radiusStart = this.radiusStart;
		final int radiusEnd = radiusStart + radiusIncrement;

		final float incrementAngle = (float) (2 * Math.PI / (items.size() - 1));
		sectorPath = buildSectorPath(sectorGap, toDegrees(incrementAngle) - sectorGap,
				radiusEnd, radiusStart, center);
		centerPath = buildCirclePath(this.radiusStart - 3);

		int i;
		float angle = incrementAngle;
		int radius = (int) (radiusStart + radiusIncrement * .6f);
		for (i = 1; i < openItems.size(); i++) {
			FloatingItemView item = openItems.get(i);
			final View v = item.getView();

			Point position = v != null ? computeItemPosition(v, angle, radius)
					: new Point(0, 0);

			item.setBounds(angle - incrementAngle / 2, incrementAngle,
					radiusStart, radiusEnd, position.x, position.y);

			angle += incrementAngle;
		}

		// The center gets zero sweep and zero radii, so drawItem paints centerPath for it and
		// centers its icon on the pie.
		FloatingItemView item = openItems.get(0);
		if (item != null) {
			final View cView = item.getView();
			if (cView != null) {
				cView.measure(
						MeasureSpec.makeMeasureSpec(cView.getLayoutParams().width,
								MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
								cView.getLayoutParams().height, MeasureSpec.EXACTLY));
				cView.layout(0, 0, cView.getMeasuredWidth(), cView.getMeasuredHeight());

				item.setBounds(0, 0, 0, 0, center.x - cView.getMeasuredWidth() / 2,
						center.y - cView.getMeasuredHeight() / 2);
			}
		}

	}

	/**
	 * Clears the previous selection before marking item, so pressedItem is the single item this
	 * method has highlighted.
	 */
	private void selectItem(FloatingItemView item) {
		if (pressedItem != null) {
			pressedItem.setSelected(false);
		}
		if (item != null) {
			item.setSelected(true);
			pressedItem = item;
		} else {
			pressedItem = null;
		}
	}

	/**
	 * Grow-in animation used by showRoot. Unlike animateShow it has no end listener and leaves
	 * animating untouched, so touches are accepted while it runs.
	 */
	private void animateItemsIn() {
		ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				if (openItems != null) {
					for (FloatingItemView it : openItems) {
						it.setCurrentSweep(animation.getAnimatedFraction()
								* it.getSweep());
					}
				}
				invalidate();
			}
		});

		animator.setDuration(150L);
		animator.start();
	}

	public void clearItems() {
		items.clear();
	}

	/**
	 * Without animation the menu closes at once. With animation, a close requested while another
	 * transition runs is ignored and its onFinished is not called; otherwise the sectors shrink
	 * over 150 ms and onCloseFinished runs when the animator ends.
	 */
	@SuppressWarnings("rawtypes")
	public void close(final PointService service, boolean animated,
			final Runnable onFinished) {
		if (openItems == null) {
			return;
		}
		if (!animated) {
			onCloseFinished(service, onFinished);
			return;
		}
		if (animating) {
			return;
		}
		animating = true;
		ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// When the fraction reaches 1 the sweeps are left as they are, and onCloseFinished
				// drops openItems.
				if (animation.getAnimatedFraction() != 1.0f && openItems != null) {
					for (int i = 0; i < openItems.size(); i++) {
						FloatingItemView it = openItems.get(i);
						if(it != null)
						it.setCurrentSweep((1 - animation.getAnimatedFraction())
								* it.getSweep());
					}
				}
				invalidate();
			}
		});
		animator.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationEnd(Animator animation) {
				AppLog.fine("fs", "onFocusChange onAnimationEnd");
				onCloseFinished(service, onFinished);
			}

			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}
		});

		animator.setDuration(150L);
		animator.start();
	}
	
	/**
	 * The first item added becomes the center that showRoot and backToRoot put back into slot 0.
	 */
	public void addItem(FloatingItemView item) {
		if (items.size() == 0) {
			centerItem = item;
		}
		items.add(item);
	}

	/**
	 * With a submenu open, pos indexes openItems. Slot 0 is the shared center and goes into items,
	 * while any other slot maps to the folder's children at pos - 1 because that list has no
	 * center. At the root, the item replaces items[pos] and showRoot(false) redoes the layout.
	 */
	public void updateItem(FloatingItemView item, int pos) {
		AppLog.fine("fs","updateItem pos = " + pos);
		AppLog.fine("fs","updateItem mOpenItem = " + openItem);
		if (openItem != null) {
			openItems.set(pos, item);
			if (pos != 0) {
				openItem.getChildren().set(pos - 1, item);
			} else {
				items.set(pos, item);
			}
			layoutItems();
			invalidate();
		} else {
			if (pos == 0) {
				centerItem = item;
			}
			items.set(pos, item);
			showRoot(false);
		}
	}

	/**
	 * Remembers the folder, shrinks the current ring and opens the folder's children when that
	 * ends. The unanimated path reads openItems, so the menu must already be shown.
	 */
	@SuppressWarnings("rawtypes")
	public void open(final FloatingItemView item, final boolean animated) {
		openItem = item;
		if (animated) {
			animating = true;
			animateHide(item, new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animator) {
					openSubmenu(item, animated);
				}
			});
		} else {
			for (FloatingItemView it : openItems) {
				it.setCurrentSweep(0);
			}
			invalidate();
			openSubmenu(item, animated);
		}
	}
	
	public void updatePackage(String pkg) {
		updateItemsForPackage(items,pkg);
	}


	/**
	 * Puts the saved center back in slot 0 and makes items the drawn list again. openItem and
	 * pressedItem are cleared only once the change completes.
	 */
	@SuppressWarnings("rawtypes")
	public void backToRoot(boolean animated) {
		if (pressedItem != null) {
			pressedItem.setSelected(false);
		}

		items.set(0, centerItem);

		if (animated) {
			animating = true;
			animateHide(openItem, new AnimatorListenerAdapter() {

				@Override
				public void onAnimationEnd(Animator animator) {
					// A close without animation may have dropped the menu meanwhile.
					if (openItems == null) {
						return;
					}
					for (FloatingItemView it : openItems) {
						it.setOffset(0);
					}
					// Root items keep the bounds from their last layout. The sector and center paths
					// stay valid because a submenu has the same sector count.
					openItems = items;
					animateShow(openItem, new AnimatorListenerAdapter() {

						@Override
						public void onAnimationEnd(Animator animator) {
							if (openItems != null) {
								for (FloatingItemView it : openItems) {
									it.setOffset(0);
								}
							}
							animating = false;
							openItem = null;
							pressedItem = null;
						}
					});
				}
			});

		} else {
			openItems = items;
			for (FloatingItemView it : openItems) {
				it.setCurrentSweep(it.getSweep());
				it.setOffset(0);
			}

			animating = false;
			openItem = null;
			pressedItem = null;
			invalidate();
		}
	}

	/**
	 * Centers the pie in the view's current size, so it must run after layout has given the view a
	 * width and height; before that the center would be (0, 0). It also clears any submenu,
	 * selection and animating state.
	 */
	public void showRoot(boolean animated) {
		animating = false;
		pressedItem = null;
		openItem = null;

		items.set(0, centerItem);

		openItems = items;

		center.x = getWidth() / 2;
		center.y = getHeight() / 2;

		layoutItems();

		if (animated) {
			animateItemsIn();
		} else {
			invalidate();
		}
	}

	public boolean isOpen() {
		return openItems != null;
	}

	public FloatingItemView getCenterItem() {
		return centerItem;
	}

	public List<FloatingItemView> getItems() {
		return items;
	}

	public boolean onDown(MotionEvent e) {
		return false;
	}

	/**
	 * The pressed item is drawn last so its highlighted sector lies over the edges of its
	 * neighbors. In guide mode, a translucent black disc one pixel wider than the ring is drawn
	 * over the whole pie.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		if (openItems != null) {
			for(FloatingItemView item:openItems){
				if (item != pressedItem) {
					drawItem(canvas, item);
				} 
			}
			if (pressedItem != null) {
				drawItem(canvas, pressedItem);
			}
			if (guideMode) { // draw guide
				canvas.save();
				Paint paint = new Paint();
				paint.setColor(0xba000000);
				canvas.drawCircle(center.x, center.y, radiusStart
						+ radiusIncrement + 1, paint);
				canvas.restore();
			}
		}
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	/**
	 * The selection stays in place; the view is unpressed before the listener runs.
	 */
	public void onLongPress(MotionEvent e) {
		if (pressedItem != null && itemListener != null) {
			if (pressedItem.getView() != null) {
				pressedItem.getView().setPressed(false);
			}
			itemListener.onItemLongPress(pressedItem);
		}
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	public void onShowPress(MotionEvent e) {
	}

	/**
	 * In edit mode without the purchase, a tap on an item that passes isDeletable or has action id
	 * 1002 opens the shop when hosted in a FloatingCusPage, and the method returns false. Any
	 * other tap unpresses and deselects the item and returns the listener's answer. pressedItem is
	 * still set here because onTouchEvent passes the up event to the detector before clearing it.
	 */
	public boolean onSingleTapUp(MotionEvent e) {
		boolean handled = false;
		FloatingItemView item = pressedItem;
		if (item != null && itemListener != null) {
			if (editMode
					&& !FloatingApp.hasPurchased(getContext(),
							"floating_remove_ads")
					&& (isDeletable(item) || item.getItem().getActionId() == 1002)) {

				if (mContext instanceof FloatingCusPage) {
					FloatingApp.showShop((FloatingCusPage) mContext,
							100000, null, "del_preset_cus");
				}

			} else {
				if (item.getView() != null) {
					item.getView().setPressed(false);
				}
				item.setSelected(false);
				handled = itemListener.onItemClick(item);
			}
		}
		return handled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!touchable) {
			return super.onTouchEvent(event);
		}
		
		final float x = event.getX();
		final float y = event.getY();
		
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			if (animating) {
				return false;
			}

			// A move listener that consumes the event cancels the selection, and control falls
			// through to the release handling below.
			if (mTouchMoveListener != null) {
				if (mTouchMoveListener.onTouch(this, event)) {
					if (pressedItem != null) {
						pressedItem.setSelected(false);
					}
					pressedItem = null;
					invalidate();
					break;
				}
			}

			// Convert to polar coordinates
			PointF polar = toPolar(x, y);

			// A touch beyond the outer ring drops the selection and returns false. On a down
			// event, that return means the view gets no further events for the gesture.
			if (polar.y > radiusStart + radiusIncrement) {
				if (pressedItem != null) {
					pressedItem.setSelected(false);
				}
				pressedItem = null;
				invalidate();
				return false;
			}

			// During down and move, the detector only sees touches that lie inside the ring.
			gestureDetector.onTouchEvent(event);
			FloatingItemView item = findItemAt(polar);
			if (item != null) {
				selectItem(item);
				if (item.getView() != null) {
					item.getView().setPressed(true);
				}
				invalidate();
				return true;
			}

			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			break;
		default:
			return super.onTouchEvent(event);
		}
		// Release handling, also reached when a down/move selects no item
		if (mTouchMoveListener != null) {
			if (mTouchMoveListener.onTouch(this, event)) {
				return super.onTouchEvent(event);
			}
		}
		// The detector must see the release while pressedItem is still set, since onSingleTapUp
		// reads it; the selection is cleared only afterwards.
		gestureDetector.onTouchEvent(event);
		if (pressedItem != null) {
			pressedItem.setSelected(false);
		}
		pressedItem = null;
		invalidate();
		return true;
	}

	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
	}

	/**
	 * Guide mode also turns touch handling off. setTouchable can change that separately later.
	 */
	public void setGuideMode(boolean guideMode) {
		this.guideMode = guideMode;
		touchable = !guideMode;
	}

	public void setOnItemClickListener(ItemListener listener) {
		itemListener = listener;
	}

	public void setOnTouchMoveListenter(OnTouchListener l) {
		mTouchMoveListener = l;
	}

	/**
	 * An opaque white normal color from the style switches to the mask colors from resources with
	 * the panel alpha applied, instead of the style's own normal and highlight colors.
	 */
	public void setPanelBg(AppPreferences.PanelStyle panelBg) {
		this.panelBg = panelBg;
		int color = panelBg.getNormalColor(getContext());
		if (color != 0xFFFFFFFF) {
			normalPaint.setColor(color);
			highlightPaint.setColor(this.panelBg.getHighlightColor(getContext()));
		} else {
			color = getResources().getColor(R.color.panel_color_mask);
			int hightLight = getResources()
					.getColor(R.color.panel_color_mask_hl);
			int normalColor = AppPreferences.getInstance().applyPanelAlpha(color);
			int highlightColor = AppPreferences.getInstance().applyPanelAlpha(hightLight);
			normalPaint.setColor(normalColor);
			highlightPaint.setColor(highlightColor);
		}

		invalidate();
	}

	public void setTouchable(boolean touchable) {
		this.touchable = touchable;
	}


}
