/*
 * Decodes a drawable resource into a Bitmap once, at full size, when the object is built, and
 * hands that bitmap to Circle for drawing.
 */
package com.pridazo.pointfree;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapPoint {
	private Bitmap bmp;
	BitmapPoint(int resource,Context context){
	final BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();

	// This first pass only fills the options with the image size and returns no bitmap.
	bmpFactoryOptions.inJustDecodeBounds = true;
	BitmapFactory.decodeResource(context.getResources(), resource,
	bmpFactoryOptions);

	bmpFactoryOptions.inJustDecodeBounds = false;
	bmpFactoryOptions.inSampleSize = 1;

	bmp = BitmapFactory.decodeResource(context.getResources(),
	resource, bmpFactoryOptions);
	}
	public Bitmap getBitmap() {
		return bmp;
	}
}
