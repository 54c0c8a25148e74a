/*
 * Draws the lunar limb profile around a reference circle, with ticks for the C2 and C3 contacts
 * and markers for the zenith, the lunar north–south axis and north. setData stores the model and
 * angles and calls invalidate; it must come before the first draw because onDraw reads model.
 * Every angle is shifted by hRotacioZenit, which is zero in north-up mode and minus gRotVertBan in
 * zenith-up mode, so one flag turns the whole picture. Each section rotates the canvas inside
 * save/restore so the next starts unrotated, and touches are consumed without effect.
 */
package com.main;

import static java.lang.Math.PI;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.toDegrees;
import static java.lang.Math.toRadians;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import androidx.core.content.ContextCompat;

import calcEclipsi2.src.R;
import lunar.LunarModel;

/**
 * Vista que dibuixa el perfil del limbe lunar amb els contactes C2 i C3.
 *
 *
 */

public class LimbView extends View implements GestureDetector.OnGestureListener {

        private Paint fillPaint;
	private Paint strokePaint;
	private Paint textPaint;
	private Paint circlePaint;
	private Paint linePaint;

	// parametres
	private LunarModel model;
	private boolean zenitCentral;	// orienta el dibuix respecte el zenit en lloc del nord
	private double gRotacioLluna;	// angle de posició del contacte C2 (radians)
	private double gPrimCamp;	// angle de gir del perfil lunar (radians)
	private double gRotVert;	// angle de posició del contacte C3 (radians)
	private double gRotVertBan;	// angle de gir per orientar el zenit (radians)
	// parametres configuracio
	private final Context context;
	
	private final Rect textBounds = new Rect();
	
	/**
	 * Both stay 0 until setData, which sets them to the same value.
	 */
	private float cx = 0; // Centre de la pantalla
	private float cy = 0;
	
	public LimbView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initPaint();
	}

	/**
	 * Paints are built once; onDraw later changes the colours and widths of linePaint and
	 * textPaint, so each drawing section sets them again.
	 */
	private void initPaint() {
	
		fillPaint = new Paint();
		fillPaint.setStyle( Paint.Style.FILL );
		fillPaint.setColor(Color.WHITE);
		
		strokePaint = new Paint();
		strokePaint.setStyle( Paint.Style.STROKE );
		strokePaint.setStrokeWidth( 3 );
		strokePaint.setColor ( ContextCompat.getColor(context, R.color.blau ) );

		final int fontSize = getResources().getDimensionPixelSize(R.dimen.myFontSize);

		textPaint = new Paint();
		textPaint.setColor(Color.parseColor("#ffc55c"));
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(fontSize);

		final Paint fill_symb = new Paint();
		fill_symb.setStyle(Paint.Style.FILL_AND_STROKE);
		fill_symb.setColor(Color.BLACK);
		
		circlePaint = new Paint();
		circlePaint.setStyle(Paint.Style.STROKE);
		circlePaint.setStrokeWidth(2);
		circlePaint.setColor( ContextCompat.getColor(context, R.color.gris1 ) );

		linePaint = new Paint();
		linePaint.setStrokeWidth(1);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setColor( ContextCompat.getColor(context, R.color.groc ) );
	}

	/**
	 * Sets the square side, the centre and the angles, then schedules a redraw. axisAngle becomes the
	 * profile rotation, p2 and p3 the C2 and C3 tick angles, and g1 the zenith rotation.
	 */
	public void setData(LunarModel model, int finalWidth, double axisAngle, double p2, double p3, double g1, double g2, boolean zen) {
		this.model = model;
		zenitCentral = zen;
		// Both are half of finalWidth, which LimbLluna passes as the side of the square view.
		cx = (float) (finalWidth/2.0);
		cy = (float) (finalWidth/2.0);
                gPrimCamp = axisAngle;
		gRotacioLluna = p2;
		gRotVert = p3;
		gRotVertBan = g1;
		invalidate();
	}
	
	@Override
	public boolean onDown(final MotionEvent e) {
		return false;
	}
	
	@Override
	public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
		return false;
	}

	@Override
	protected void onDraw(final Canvas canvas) {
                String txt;
		// Reference circle radius is three quarters of the half-side; e.g. a 1080 px view gives cy
		// = 540 and size = 405.
		float size = cy * 0.75f;

                super.onDraw(canvas);
		
		// Zero keeps north up; in zenith mode every angle below is turned by minus gRotVertBan so
		// the zenith ends at the top.
		final double hRotacioZenit = zenitCentral ? -gRotVertBan : 0.0d;	

		float ln = size*0.45f;	// mida llargues traços contactes
		float cn = size*0.5f;	// distancia dels traços dels contactes
		double ang;

		// -------------------------------------------------------------------------------------------------------
		// C2
		
		if (Settings.useCLabels)
			txt = " C ";
		else
			txt = " C2'";
		// Calcule missatges
		strokePaint.getTextBounds(txt, 0, txt.length(), textBounds);
			
		textPaint.setColor(strokePaint.getColor());

		// Maps a position angle to a canvas rotation: IEEEremainder brings it into [-π, π], and
		// outside (-π/2, π/2) π is added so the label stays upright while the tick moves to the
		// opposite side. For p2 = 0 in north mode, ang = π/2, the rotation is 270° and the
		// right-hand tick turns to the top; for p2 = π/2, ang = 0 and the left-hand tick stays at
		// the left.
		ang = PI / 2.0 - (float) (gRotacioLluna + hRotacioZenit); 
		ang = Math.IEEEremainder(ang, 2.0 * PI);	

		double rba = ang;	// radians gir de la lluna en vertical
		if (!(rba > -PI/2.0 && rba < PI/2.0))
			rba = rba + PI;
		double dgRotacio = Math.toDegrees(rba);

		// gira
		canvas.save();
		canvas.rotate( (float) dgRotacio, cx, cy);

		// The side is chosen from the unadjusted ang, so the tick lands at the position angle
		// whichever rotation was applied.
		if (ang > -PI/2.0 && ang < PI/2.0) {
			canvas.drawLine(cx - cn, cy, cx - cn - ln, cy, strokePaint);
			canvas.drawText(txt,
					cx - (size - cn - textBounds.width()),
					cy + textBounds.height()/2.0f,
					textPaint);
		} else {
			canvas.drawLine(cx + cn, cy, cx + cn + ln, cy, strokePaint);
			canvas.drawText(txt,
					cx + (size - cn - textBounds.width()), 
					cy + textBounds.height()/2.0f,
					textPaint);
		}

		// Undoes the C2 rotation; the C3 tick repeats the same steps with gRotVert.
		canvas.restore();
		
		// -------------------------------------------------------------------------------------------------------
		// C3
                if (Settings.useCLabels)
                        txt = " ";
                else
                        txt = " C3'";

		// Calcule missatges
		strokePaint.getTextBounds(txt, 0, txt.length(), textBounds);
			
		textPaint.setColor(strokePaint.getColor());		
		
                ang = PI / 2.0 - (float) (gRotVert + hRotacioZenit); 
                ang = Math.IEEEremainder(ang, 2.0 * PI);

		rba = ang;	// radians gir de la lluna en vertical
		if (!(rba > -PI/2.0 && rba < PI/2.0))
			rba = rba + PI;
		dgRotacio = Math.toDegrees(rba);

		// gira
		canvas.save();
		canvas.rotate((float) dgRotacio, cx, cy);		

		if (ang > -PI/2.0 && ang < PI/2.0) {
			canvas.drawLine(cx - cn, cy, cx - cn - ln, cy, strokePaint);
			canvas.drawText(txt, 
					cx - (size - cn - textBounds.width()), 
					cy + textBounds.height()/2.0f, 
					textPaint);
		} else {
			canvas.drawLine(cx + cn, cy, cx + cn + ln, cy, strokePaint);
			canvas.drawText(txt, 
					cx + (size - cn - textBounds.width()), 
					cy + textBounds.height()/2.0f, 
					textPaint);
		}

		canvas.restore();
		
		// Dibuixa el perfil del limbe
		float xi = 0, yi=0;
		float xj = 0, yj=0;
		// Each point lies at radius size plus its elevation divided by 120, at its position angle
		// plus gPrimCamp and the zenith shift; x = cx − r·sin and y = cy − r·cos put angle 0 at
		// the top and π/2 at the left.
		xi = cx - (float) ((size + model.getElevation(0) / 120.0) * sin(toRadians(model.getPositionAngle(0)) + gPrimCamp + hRotacioZenit));
		yi = cy - (float) ((size + model.getElevation(0) / 120.0) * cos(toRadians(model.getPositionAngle(0)) + gPrimCamp + hRotacioZenit));

		// Plot el perfil
		for (int f=1; f < model.alfa.length; f++) {
			xj = cx - (float) ((size + model.getElevation(f) / 120.0) * sin(toRadians(model.getPositionAngle(f)) + gPrimCamp + hRotacioZenit));
			yj = cy - (float) ((size + model.getElevation(f) / 120.0) * cos(toRadians(model.getPositionAngle(f)) + gPrimCamp + hRotacioZenit));
			canvas.drawLine(xi, yi, xj, yj, fillPaint);
			xi = xj;
			yi = yj;
		}
		
		// tanca el perfil amb el primer punt
		xj = cx - (float) ((size + model.getElevation(0) / 120.0) * sin(toRadians(model.getPositionAngle(0)) + gPrimCamp + hRotacioZenit));
		yj = cy - (float) ((size + model.getElevation(0) / 120.0) * cos(toRadians(model.getPositionAngle(0)) + gPrimCamp + hRotacioZenit));
		canvas.drawLine(xi, yi, xj, yj, fillPaint );
		
		// -------------------------------------------------------------------------------------------------------
		// cercle i eixos
		canvas.drawCircle(cx, cy, size, circlePaint);
		
		// Reset here because the previous onDraw left linePaint at width 3 and another colour.
		linePaint.setStrokeWidth(1);
		linePaint.setColor( ContextCompat.getColor(context, R.color.gris1 ) );
		
		canvas.drawLine(cx + size, cy, cx - size, cy, linePaint);
		canvas.drawLine(cx, cy + size, cx, cy - size, linePaint);

		// --------------------------------------------------------------------------------------------------------
		// ZENIT
		String zenitString = getResources().getString(R.string.zenit);
		linePaint.getTextBounds(" " + zenitString, 0, zenitString.length() + 1, textBounds);			
		
		canvas.save();

		// In zenith mode gZenit is 0, so rot2 is −π/2: the canvas turns 90° counterclockwise and
		// the tick drawn on the right ends at the top.
		double gZenit = -gRotVertBan - hRotacioZenit; // angle de posició del zenit
		gZenit = Math.IEEEremainder(gZenit,2 * PI);
		ln = size * 0.2f;	// mida llargues traços dels punts

		double rot2 = (gZenit < 0) ? PI / 2 : -(PI / 2);
		linePaint.setColor(ContextCompat.getColor(context, R.color.groc));
		textPaint.setColor(ContextCompat.getColor(context, R.color.groc));
		linePaint.setStrokeWidth(3);
		double rot1 = gZenit;

		dgRotacio = (float) toDegrees(rot1 + rot2);
		// Rotates about (cy, cy), which is the centre because setData makes cx equal to cy.
		canvas.rotate((float) dgRotacio, cy, cy);

		if (rot1 >= 0) {
			canvas.drawLine(cx + (size - ln/2), cy, cx + (size + ln/2), cy, linePaint);
			canvas.drawText(zenitString, cx + ((size - ln/2) - textBounds.width()), cy + textBounds.height()/2.0f, textPaint);
		} else {
			canvas.drawLine(cx - (size + ln/2), cy, cx - (size - ln/2), cy, linePaint);
			canvas.drawText(zenitString, cx - ((size - ln/2) - textBounds.width()), cy + textBounds.height()/2.0f, textPaint);
		}
		
		canvas.restore(); // -----------------------------------------

		// ----------------------------------------------------------------		
		linePaint.setStrokeWidth(1);
		// N o S
		canvas.save();

		// Lunar axis at minus gPrimCamp; outside (−π/2, π/2) π is added so the text stays upright,
		// and the else branch swaps NL and SL so each still labels its own end.
		rot1 = -gPrimCamp - hRotacioZenit;
		rot1 = Math.IEEEremainder(rot1, 2 * PI);
		
		rot2 = (rot1 > PI/2 || rot1 < -PI/2) ? PI : 0;

		linePaint.setColor(Color.GREEN);
		textPaint.setColor(Color.GREEN);
		linePaint.setStrokeWidth(3);

		dgRotacio = Math.toDegrees(rot1 + rot2);
		canvas.rotate( (float) dgRotacio, cy, cy);

		// glifs
		canvas.drawLine(cx, cy - (size - ln/2),cx, cy - (size + ln/2),linePaint);
		canvas.drawLine(cx, cy + (size - ln/2),cx, cy + (size + ln/2),linePaint);

		if (rot1 > -PI/2 && rot1 < PI/2)	{
			
			canvas.drawText("NL", cx, 	cy - 1.05f * (size + ln/2), textPaint);
			canvas.drawText("SL", cx, 	cy + 1.11f * (size + ln/2), textPaint);

		} else {
			
			canvas.drawText("NL", cx, 	cy + 1.11f * (size + ln/2), textPaint);
			canvas.drawText("SL", cx, 	cy - 1.05f * (size + ln/2), textPaint);					
		}
		
		canvas.restore();		
		linePaint.setStrokeWidth(1);
		
		// Nord
		String nordString = getResources().getString(R.string.nordStr);
		linePaint.getTextBounds(nordString, 0, nordString.length(), textBounds);			
		
		canvas.save();

		// North sits at minus the zenith shift; with north up rot1 is 0, and as with the zenith
		// tick the right-hand tick is turned to the top.
		rot1 = -hRotacioZenit;
		rot1 = Math.IEEEremainder(rot1, 2 * PI);

		rot2 = (rot1 < 0.0) ? PI / 2 : -PI / 2;

		linePaint.setColor(Color.RED);
		textPaint.setColor(Color.RED);
		
		linePaint.setStrokeWidth(3);
		dgRotacio = Math.toDegrees(rot1 + rot2);
		canvas.rotate( (float) dgRotacio, cy, cy);

		// glifs
		if (rot1 < 0) {
			canvas.drawLine(cx - (size - ln/2),	cy, cx - (size + ln/2), cy, linePaint);
			canvas.drawText(nordString, cx - ((size - ln/2) - textBounds.width()), cy + textBounds.height()/2.0f, textPaint);
		} else {
			canvas.drawLine(cx + (size - ln/2),			cy, cx + (size + ln/2), cy, linePaint);
			canvas.drawText(nordString, cx + ((size - ln/2) - textBounds.width()), cy + textBounds.height()/2.0f, textPaint);
		}

		canvas.restore(); // ---------------------
	}

	@Override
	public void onLongPress(final MotionEvent event) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}
	
	@Override
	public boolean onSingleTapUp(final MotionEvent event) {
		return false;
	}
	
	/**
	 * Consumes every touch without acting on it; nothing here forwards events to the gesture
	 * callbacks above.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}
}
