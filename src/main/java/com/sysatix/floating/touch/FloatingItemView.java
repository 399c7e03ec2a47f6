package com.sysatix.floating.touch;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one floating item with its optional view and its place in the pie menu: the sector's start
 * angle (plus a sliding offset), sweep and radii, and where its icon is drawn.
 */
public class FloatingItemView {
    private FloatingItem item;
    private View view;
    private float startAngle;
    private float sweep;
    private float offset;
    private int innerRadius;
    private int outerRadius;
    private int iconX;
    private int iconY;
    private float currentSweep;
    private boolean visible = true;
    private List<FloatingItemView> children;
    private boolean selected;
    private boolean initialized;

    /**
     * The view may be null. The item must not be null, because getId reads it whatever the view
     * is.
     */
    public FloatingItemView(View view, FloatingItem item) {
        this.item = item;
        this.view  = view;
        if (this.view != null) {
            this.view.setId(this.item.getActionId());
            // The view's tag points back to this wrapper, so a click on the view can find it.
            this.view.setTag(this);  //  remember the instance in view for convenience
        }
        initialized = true;
        // These look like no-ops, but they push the stored offset and the view's current alpha
        // through the setters once the instance is built.
        setOffset(getOffset());
        setAlpha(getAlpha());
    }

    public int getId() {
        return item.getActionId();
    }

    public void setAlpha(float alpha) {
        if (view != null && AppUtils.isHoneycombOrLater()) {
            view.setAlpha(alpha);
        }
    }

    /**
     * Sets the sector and the icon position. The current sweep is reset to the full sweep, so a
     * sweep left by an animation is dropped when the item is placed again.
     */
    public void setBounds(float startAngle, float sweep, int innerRadius, int outerRadius,
                          int iconX, int iconY) {
        this.startAngle = startAngle;
        this.sweep = sweep;
        this.innerRadius = innerRadius;
        this.outerRadius = outerRadius;
        this.iconX = iconX;
        this.iconY = iconY;

        currentSweep = sweep;
    }

    public void setView(View view) {
        this.view = view;
    }

    public void addChild(FloatingItemView childView) {
        if (children == null) {
            children = new ArrayList<FloatingItemView>();
        }
        children.add(childView);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public FloatingItem getItem() {
        return item;
    }

    public void setOffset(float offset) {
        this.offset = offset;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
        if (view != null) {
            view.setSelected(selected);
        }
    }

    public void setCurrentSweep(float currentSweep) {
        this.currentSweep = currentSweep;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * This is true once any child has been added. It stays false for an item that never had one,
     * even though getChildren would then return null.
     */
    public boolean hasChildren() {
        return children != null;
    }

    public List<FloatingItemView> getChildren() {
        return children;
    }

    /**
     * Below Honeycomb, or with no view, this reports fully opaque (1) instead of reading the view.
     */
    public float getAlpha() {
        float alpha = 1f;
        if (view != null && AppUtils.isHoneycombOrLater()) {
            alpha = view.getAlpha();
        }
        return alpha;
    }

    public float getOffset() {
        return offset;
    }

    public float getCurrentSweep() {
        return currentSweep;
    }

    public boolean isSelected() {
        return selected;
    }

    public int getIconX() {
        return iconX;
    }

    public int getIconY() {
        return iconY;
    }

    /**
     * Example: a start angle of 0.8 with offset -0.2 gives 0.6.
     */
    public float getStartAngle() {
        return startAngle + offset;
    }

    public float getSweep() {
        return sweep;
    }

    public int getInnerRadius() {
        return innerRadius;
    }

    public int getOuterRadius() {
        return outerRadius;
    }

    public View getView() {
        return view;
    }
}
