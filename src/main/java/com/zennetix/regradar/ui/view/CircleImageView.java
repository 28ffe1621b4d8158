/*
 * Draws the image cropped to a circle centred in the view, with an optional ring drawn around it.
 * The border width and colour come from XML attributes; the defaults are 0, meaning no ring, and
 * white. onDraw never calls the ImageView drawing, so scaleType has no effect, and the image
 * always covers the inner circle.
 */
package com.zennetix.regradar.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zennetix.regradar.R;

/**
 * 圆形头像：图片裁成圆形显示，外加一圈边框(border_width, border_color)
 */
public class CircleImageView extends ImageView {

	/**
	 * Kept in pixels; the ring takes this much off the image's radius.
	 */
	private int borderWidth;
	private int borderColor;
	private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CircleImageView(Context context) {
		this(context, null);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// defStyle is passed as the default style attribute, so a theme can supply the border too.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView, defStyle, 0);
		borderWidth = a.getDimensionPixelSize(R.styleable.CircleImageView_border_width, 0);
		borderColor = a.getColor(R.styleable.CircleImageView_border_color, Color.WHITE);
		a.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		// With no drawable, or before layout gives the view a size, nothing is drawn, not even the
		// ring.
		if (drawable == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		Bitmap bitmap;
		if (drawable instanceof BitmapDrawable) {
			bitmap = ((BitmapDrawable) drawable).getBitmap();
		} else {
			// Drawables with no intrinsic size, which report -1, such as a plain colour, are drawn
			// into a 1x1 bitmap. A new bitmap is made on each draw.
			int w = Math.max(drawable.getIntrinsicWidth(), 1);
			int h = Math.max(drawable.getIntrinsicHeight(), 1);
			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(bitmap);
			drawable.setBounds(0, 0, w, h);
			drawable.draw(c);
		}
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		// The circle fits the shorter side. For example, a 100x60 view gives a centre of (50,30)
		// and a radius of 30.
		float radius = Math.min(cx, cy);
		float imageRadius = radius - borderWidth;
		// Scales the image to cover the inner circle, centred.
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		// The shorter bitmap side is scaled to the inner diameter. For example, a view of 100x100
		// with border 4 gives imageRadius 46, so a 200x100 bitmap is scaled by 92/100 = 0.92 to
		// 184x92.
		float scale = 2 * imageRadius / Math.min(bitmap.getWidth(), bitmap.getHeight());
		Matrix matrix = new Matrix();
		matrix.setScale(scale, scale);
		// This centres the scaled bitmap. In that example it shifts by (50-92, 50-46) = (-42, 4),
		// so it covers x from -42 to 142 and y from 4 to 96, and the circle, which spans 4 to 96
		// on both axes, is fully covered.
		matrix.postTranslate(cx - bitmap.getWidth() * scale / 2, cy - bitmap.getHeight() * scale / 2);
		shader.setLocalMatrix(matrix);
		bitmapPaint.setShader(shader);
		canvas.drawCircle(cx, cy, imageRadius, bitmapPaint);
		if (borderWidth > 0) {
			borderPaint.setStyle(Paint.Style.STROKE);
			borderPaint.setStrokeWidth(borderWidth);
			borderPaint.setColor(borderColor);
			// The stroke is centred half its width inside the outer edge, so the ring fills from
			// imageRadius out to radius. For example, a radius of 50 and width of 4 stroke at 48,
			// covering 46 to 50.
			canvas.drawCircle(cx, cy, radius - borderWidth / 2f, borderPaint);
		}
	}
}
