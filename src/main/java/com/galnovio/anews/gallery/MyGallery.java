/*
 * A Gallery subclass that adds no behaviour of its own: its three constructors pass every argument
 * to the platform Gallery, so it can be created in code or inflated from layout XML.
 */
package com.galnovio.anews.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The entry gallery of ItemGalleryActivity.
 */
public class MyGallery extends Gallery {

	public MyGallery(Context context) {
		super(context);
	}

	public MyGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
