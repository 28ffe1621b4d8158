package com.zennetix.regradar.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

public class BitmapUtils {

	/**
	 * Draws the view into a new bitmap of its size, measuring and laying it out first when it has
	 * not been laid out yet (a view not yet attached to a window).
	 */
	public static Bitmap convertViewToBitmap(View view) {
		if (view.getWidth() == 0 || view.getHeight() == 0) {
			// UNSPECIFIED lets the view take the size it wants.
			view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		}
		// At least 1x1, since createBitmap throws for a zero size.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}
}
