/*
 * Draws a straight line between two fixed points, optionally with a two-stroke arrowhead at the
 * second point.
 */
package com.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

@SuppressLint("ViewConstructor")
public class LineView extends View {

	private final float x1;
	private final float y1;
	private final float x2;
	private final float y2;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final boolean arrows;

	public LineView(Context context, float x1, float y1, float x2, float y2, int colorId, int alpha, int thickness, boolean arrows) {
		super(context);

		paint.setColor(colorId);
		// This is set after the colour, so this alpha replaces the colour's own alpha.
		paint.setAlpha(alpha);
		paint.setStrokeWidth(thickness);
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
		this.arrows = arrows;
	}

	public float getX1() {
        return x1;
    }

	public float getX2() {
        return x2;
    }
	
	public float getY1() {
        return y1;
    }

	public float getY2() {
        return y2;
    }

	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);

		canvas.drawLine(x1, y1, x2, y2, paint);

		if (arrows) {
			// Points the arrowhead back toward x1. With x1=0 and x2=50 the direction is -1, so
			// both strokes end at x=43. When x1 equals x2 the direction is 0 and both strokes are
			// short vertical lines.
			float direction = Math.signum(x1 - x2);

			canvas.drawLine(x2, y2 + 1, x2 + 7 * direction, y2 - 4, paint); // Flecha A
			canvas.drawLine(x2, y2 - 1, x2 + 7 * direction, y2 + 4, paint); // Flecha B
		}
	}
}
