/*
 * Draws one text string, centred horizontally below a fixed anchor point and optionally rotated
 * about that point.
 */
package com.main;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

public class LabelView extends View {

	private final float x;
	private final float y;
	private final String text;
	private float rotation = 0.0f;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Rect bounds = new Rect();

	public LabelView(Context context, float x, float y, int colorId, String text, int textSize) {
		
		super(context);
		
		paint.setColor(colorId);
		paint.setTextSize(textSize);
		this.x = x;
		this.y = y;
		this.text = text;
	}

	public LabelView(Context context, float x, float y, int colorId, String text, int textSize, float rotation) {
		
		super(context);
		
		paint.setColor(colorId);
		paint.setTextSize(textSize);
		this.x = x;
		this.y = y;
		this.text = text;
		this.rotation = rotation;
	}

	/**
	 * Returns the anchor passed to the constructor, not the view's layout position; getY does the
	 * same.
	 */
	@Override
	public float getX() {
        return x;
    }

	@Override
    public float getY() {
        return y;
    }

	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);

		paint.measureText(text);
		// The bounds of the actual glyphs give the width used to centre the text and the height
		// used to lower it.
		paint.getTextBounds(text, 0, text.length(), bounds);
		int textHeight = bounds.height();
		int textLength = bounds.width();

		canvas.save();

		// Rotation is in degrees about the anchor, and save/restore keeps it from affecting later
		// drawing on this canvas.
		canvas.rotate(rotation, x, y);

		
		// The baseline sits 1.5 text heights below y. For example, text 60 px wide and 20 px tall
		// at x=100 starts at x=70, with its baseline at y+30.
		canvas.drawText(text, (float)(x - textLength / 2.0), (float)(y + textHeight * 1.5), paint);
		
		canvas.restore();
	}
}
