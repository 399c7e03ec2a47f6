package com.sysatix.floating.touch;

import android.graphics.Bitmap;

/**
 * Plain holder pairing an id with an image and its overlay bitmap.
 */
public class BitmapHolder {
	public long id;
	public Bitmap image;
	public Bitmap overlay;

	public BitmapHolder(long id, Bitmap image, Bitmap overlay){
		this.id = id;
		this.image = image;
		this.overlay = overlay;
	}
}
