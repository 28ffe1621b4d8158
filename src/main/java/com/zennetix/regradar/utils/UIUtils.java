/*
 * Static UI helpers: showing a single toast at a time, converting dp to pixels, colouring a range
 * of text and building image display options for Universal Image Loader.
 */
package com.zennetix.regradar.utils;

import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.zennetix.regradar.MainApplication;

/**
 * UI相关辅助类
 */
public final class UIUtils {
	/**
	 * Last toast shown; both toast overloads cancel it before showing the next, so rapid calls
	 * replace the message instead of queueing.
	 */
	private static Toast mToast;
	public static void toast(String message) {
		if (mToast != null)
			mToast.cancel();
		mToast = Toast.makeText(MainApplication.getContext(), message,
				Toast.LENGTH_SHORT);
		mToast.show();
	}

	public static void toast(int resId) {
		if (mToast != null) {
			mToast.cancel();
		}
		mToast = Toast.makeText(MainApplication.getContext(), resId,
				Toast.LENGTH_SHORT);
		mToast.show();
	}



	/**
	 * dp转为px
	 * 
	 * @param dp
	 *            the dp
	 * @return the float
	 */
	public static float dp2px(int dp) {
		float density = MainApplication.getContext().getResources()
				.getDisplayMetrics().density;
		// The extra 0.5f rounds when a caller casts to int: density 1.5 and 3 dp give 5.0f, which
		// casts to 5.
		return density * dp + 0.5f;
	}


	public static SpannableStringBuilder addTextColor(String str, int start,
			int end, int resColor) {
		SpannableStringBuilder style = new SpannableStringBuilder(str);
		// resColor is used as a colour value, not a resource id; with SPAN_EXCLUSIVE_INCLUSIVE,
		// text typed at the span's end takes the colour but text at its start does not.
		style.setSpan(new ForegroundColorSpan(resColor), start, end,
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		return style;
	}


	public static DisplayImageOptions getDisplayImageOptions() {
		// Images are cached on disk only, decoded as RGB_565, stretched to the target size,
		// delayed 100 ms and faded in over 100 ms.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(false).cacheOnDisc(true)
				.considerExifParams(true).imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
				.delayBeforeLoading(100).resetViewBeforeLoading(true)
				.displayer(new FadeInBitmapDisplayer(100)).build();
		return options;
	}
}
