/*
 * A View that draws one circle at the centre and radius fixed at construction, with a Paint set up
 * by whichever constructor is used. Two constructors keep the paint's default style and take the
 * colour either as an int or as a parsed string. The third takes a style and adds a dashed stroke
 * two pixels wide. Alpha is set after the colour each time, because setColor also replaces the
 * paint's alpha.
 */
package com.main;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.view.View;

public class CircleView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float centerX, centerY, radius;

    public CircleView(Context context, float x, float y, float r, int color, int alpha) {
        super(context);
        paint.setColor(color);
        paint.setAlpha(alpha);
        centerX = x;
        centerY = y;
        radius = r;
    }

    public CircleView(Context context, float x, float y, float r, int color, int alpha, Paint.Style s) {
        super(context);
        paint.setStyle(s);
        // The dash pattern draws 4 pixels and then skips 2, starting with no phase offset.
        paint.setPathEffect (new DashPathEffect(new float[] {4, 2}, 0));
        paint.setColor(color);
        paint.setAlpha(alpha);
        paint.setStrokeWidth(2);
        centerX = x;
        centerY = y;
        radius = r;
    }

    public CircleView(Context context, float x, float y, float r, String color, int alpha) {
        super(context);
        // Color.parseColor throws IllegalArgumentException for a string it does not recognise, so
        // an unknown colour fails the constructor.
        paint.setColor(Color.parseColor(color));
        paint.setAlpha(alpha);
        centerX = x;
        centerY = y;
        radius = r;
    }

    public float getR() {
        return radius;
    }

    /**
     * Returns the circle's centre given at construction, not the position of the view within its
     * parent.
     */
    @Override
    public float getX() {
        return centerX;
    }

    @Override
    public float getY() {
        return centerY;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawCircle(centerX, centerY, radius, paint);
    }
}
