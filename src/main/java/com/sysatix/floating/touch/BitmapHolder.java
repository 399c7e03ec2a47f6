package com.sysatix.floating.touch;

import android.graphics.Bitmap;

/**
 * Plain holder pairing an id with an image and its highlight bitmap.
 */
public class BitmapHolder {
	public long id;
	public Bitmap normal;
	public Bitmap highlight;

	public BitmapHolder(long id, Bitmap normal, Bitmap highlight){
		this.id = id;
		this.normal = normal;
		this.highlight = highlight;
	}
}
