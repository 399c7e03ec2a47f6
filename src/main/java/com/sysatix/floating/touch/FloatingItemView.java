package com.sysatix.floating.touch;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one floating item with its optional view and its grid bounds. The drawn x is baseX plus a
 * sliding offset.
 */
public class FloatingItemView {
    private FloatingItem item;
    private View view;
    private float baseX;
    private float baseY;
    private float offset;
    private int columnIndex;
    private int rowIndex;
    private int widthPx;
    private int heightPx;
    private float lastY;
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
     * Sets the layout slot. lastY is reset to baseY, so any drag position kept earlier is dropped
     * when the item is placed again.
     */
    public void setBounds(float baseX, float baseY, int columnIndex, int rowIndex,
                          int widthPx, int heightPx) {
        this.baseX = baseX;
        this.baseY = baseY;
        this.columnIndex = columnIndex;
        this.rowIndex = rowIndex;
        this.widthPx = widthPx;
        this.heightPx = heightPx;

        lastY = baseY;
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

    public void setLastY(float lastY) {
        this.lastY = lastY;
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

    public float getLastY() {
        return lastY;
    }

    public boolean isSelected() {
        return selected;
    }

    public int getWidthPx() {
        return widthPx;
    }

    public int getHeightPx() {
        return heightPx;
    }

    /**
     * Example: baseX 40 with offset -12 gives an x of 28.
     */
    public float getX() {
        return baseX + offset;
    }

    public float getBaseY() {
        return baseY;
    }

    public int getColumnIndex() {
        return columnIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public View getView() {
        return view;
    }
}
