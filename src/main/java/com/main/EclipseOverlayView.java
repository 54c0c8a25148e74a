/*
 * Draws one bitmap with a given alpha, scaled into a fixed rectangle and optionally rotated about
 * the view's centre.
 */
package com.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

public class EclipseOverlayView extends View {

	private Bitmap bitmap = null;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Rect bounds = null;
	private double rotation = 0.0;

	public EclipseOverlayView(Context context, int left, int top, int width, int height, Bitmap bitmap, int alpha) {
		this(context, left, top, width, height, bitmap, alpha, 0.0);
	}

	public EclipseOverlayView(Context context, int left, int top, int width, int height, Bitmap bitmap, int alpha, double rotation) {

		super(context);

		this.bitmap = bitmap;
		paint.setAlpha(alpha);
		this.rotation = rotation;
		// The left and top arguments are the centre, and width and height are half-sizes: left 100
		// and width 20 span 80 to 120.
		this.bounds = new Rect(left - width, top - height, left + width, top + height) ;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);

		if (rotation != 0.0) {

	     	// Rotation is held in radians, but canvas.rotate takes degrees, so 0.5 becomes about
	     	// 28.6.
	     	float rot = (float)Math.toDegrees(rotation);

	     	// The pivot is the view's centre, not the centre of the bitmap's rectangle.
	     	canvas.rotate(rot, (float)(getWidth() / 2.0), (float)(getHeight() / 2.0));
		}

		canvas.drawBitmap(bitmap, null, bounds, paint);	
	}
}
