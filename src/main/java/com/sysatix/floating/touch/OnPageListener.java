/*
 * Marker type that adds nothing to ViewPager.OnPageChangeListener's callbacks.
 */
package com.sysatix.floating.touch;

import android.support.v4.view.ViewPager;

public interface OnPageListener extends ViewPager.OnPageChangeListener {
}
