/*
 * Animates a short time window of a solar eclipse around the internal contact C2 or C3, or around
 * the maximum when Settings.maximumOnly is set, for one observer location. onCreate reads the
 * location and time zone from the intent extras, sizes the window, computes the drawing scale and
 * starting angle, and attaches the SeekBar listener last. The radio buttons and the SeekBar both
 * set currentJd, show it as local time and call updateShadowPosition, which writes the static posX
 * and posY before requestRender. Those statics, like scale, tilt and the body sizes, are
 * class-wide state that each onCreate overwrites.
 */
package com.main;

import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import astro.Angle;
import astro.Position;

import calcEclipsi2.src.R;

import eclipse.SolarEclipse;

import geometry.Vector3;

import java.util.TimeZone;

import openGL.MyGLSurfaceView;

import utils.Angles;
import utils.JulianDate;

public class Perles extends AppCompatActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
	private RadioButton C2Button=null;
	/**
	 * Seconds of window after C2 and before C3; the formulas divide it by 86400 to get days.
	 * Maximum-only mode replaces it with AppState.simulationMargin.
	 */
	private double stepMinutes=3;
	/**
	 * Seconds of window before C2 and after C3; onCreate recomputes it from the contact angles.
	 */
	private double stepDuration=10;
	private TextView textTime=null;
	private MyGLSurfaceView glView;
	private double currentJd;
	private TimeZone timeZone;
	public static float bodyWidth, bodyHeight ;	
	public static float posX,posY; // posició relativa, amb origen al centre, i escalada amb scale
	public static double currentAngle;
	public static double scale; // factor per passar de segons d'arc a unitats de dibuix
	public static double tilt;
	public static double distanceMeters;
	private SeekBar timeSeekBar=null;
	private Position location=null;
	private SolarEclipse eclipseData=null;
	private static double radiusPixels; // distància relativa escalada
	private static double baseAngle; // angle de la posició relativa
	private Angle firstEvent=null;  // angle de C2
	private Angle secondEvent=null;  // angle de C3
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
		
		String time;
		JulianDate jdTime;
		
		// The window runs from stepDuration seconds before the reference instant to stepMinutes
		// seconds after it, with progress/1000 as the fraction. Example: stepDuration 10,
		// stepMinutes 3, progress 500 gives 13*0.5-10 = -3.5, so 3.5 s before.
		if (Settings.maximumOnly) {
			currentJd=eclipseData.records[2].getSentinel().getJulianDay()+(stepDuration+stepMinutes)*(progress/1000.0)/86400.0-stepDuration/86400.0;
		}
		else {
			if (C2Button.isChecked()) {
				currentJd=eclipseData.internalContacts[0].getSentinel().getJulianDay()+(stepDuration+stepMinutes)*(progress/1000.0)/86400.0-stepDuration/86400.0;
				currentAngle=firstEvent.radians;
			}
			else {
				currentAngle=secondEvent.radians;
				// Around C3 the offsets swap: progress 0 is stepMinutes seconds before the
				// contact, and the window reaches stepDuration seconds after it.
				currentJd=eclipseData.internalContacts[1].getSentinel().getJulianDay()+(stepDuration+stepMinutes)*(progress/1000.0)/86400.0-stepMinutes/86400.0;
			}
			
		}
		jdTime=new JulianDate(currentJd);
		try {
			// If the conversion throws, the unconverted time is shown instead.
			jdTime=Angles.toUniversalTime(jdTime);
		} catch (Exception e) {
			e.printStackTrace();
		}
		time=jdTime.withTimeZone(timeZone).getSexagesimalValue();
		textTime.setText(time);
		
		try {
			updateShadowPosition();
		} catch (Exception e) {
			e.printStackTrace();
		}
		glView.requestRender();
		
	}
	/**
	 * Turns the relative position at currentJd into drawing coordinates with its polar angle
	 * measured from currentAngle, so a position pointing exactly along currentAngle gives posY 0
	 * and posX scale*length. If relativePosition throws, posX and posY keep their previous values.
	 */
	private void updateShadowPosition() throws Exception {
		Vector3 relPos;
		double dist;
		double angle;

		relPos=eclipseData.relativePosition(currentJd,location);
		dist=relPos.length();
		angle=relPos.angle()-currentAngle;
		posX=(float)(scale*dist*Math.cos(angle));
		posY=(float)(scale*dist*Math.sin(angle));
	}
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onClick(View v) {

		// Each button resets distance, angle and time to its own contact, at the same instant that
		// progress 0 gives, and then redraws by itself.
		switch (v.getId()) {
		case R.id.radioButtonC2:
			try {
				// C2 takes its distance at records[1], C3 at records[3].
				distanceMeters=eclipseData.frame.getTopocentricPosition(eclipseData.records[1].getSentinel().getJulianDay(),location).length()*1.4959787066E11;
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			currentAngle=firstEvent.radians;
			glView.renderer.scene.setRange(-30,30);
			currentJd=eclipseData.internalContacts[0].getSentinel().getJulianDay()-stepDuration/86400.0;
			try {
				Vector3 relPos=eclipseData.relativePosition(currentJd,location);
				baseAngle=relPos.angle();
				radiusPixels=relPos.length()*scale;
			} catch (Exception e) {
				e.printStackTrace();
			} 
			JulianDate jdTime=new JulianDate(currentJd);
			String time;
			try {
				jdTime=Angles.toUniversalTime(jdTime);
			} catch (Exception e) {
				e.printStackTrace();
			}
			time=jdTime.withTimeZone(timeZone).getSexagesimalValue();
			textTime.setText(time);
			// setProgress calls the listener only when the value changes, so if the bar is already
			// at 0 nothing else would refresh the time and position; the steps around it do that.
			timeSeekBar.setProgress(0);
			try {
				updateShadowPosition();
			} catch (Exception e) {
				e.printStackTrace();
			}
			glView.requestRender();
			break;
		case R.id.radioButtonC3:
			try {
				distanceMeters=eclipseData.frame.getTopocentricPosition(eclipseData.records[3].getSentinel().getJulianDay(),location).length()*1.4959787066E11;
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			currentAngle=secondEvent.radians;
			glView.renderer.scene.setRange(-30,30);
			currentJd=eclipseData.internalContacts[1].getSentinel().getJulianDay()-stepMinutes/86400.0;
			try {
				Vector3 relPos=eclipseData.relativePosition(currentJd,location);
				baseAngle=relPos.angle();
				radiusPixels=relPos.length()*scale;
			} catch (Exception e) {
				e.printStackTrace();
			} 
			jdTime=new JulianDate(currentJd);
			try {
				jdTime=Angles.toUniversalTime(jdTime);
			} catch (Exception e) {
				e.printStackTrace();
			}
			time=jdTime.withTimeZone(timeZone).getSexagesimalValue();
			textTime.setText(time);
			timeSeekBar.setProgress(0);
			try {
				updateShadowPosition();
			} catch (Exception e) {
				e.printStackTrace();
			}
			glView.requestRender();
			break;
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		String edit;
		Bundle bundle;
	    Point size;
	    WindowManager windowManager;
	    Display display;
	    double rm;
	    int myWidthPx;
	    
		super.onCreate(savedInstanceState);
		bundle=getIntent().getExtras();
		edit=bundle.getString("localitat");
		timeZone=(TimeZone)bundle.get("timezone");
		String timeZoneId=timeZone.getDisplayName(Settings.displayLocale);
		setContentView(R.layout.perles_layout);
		C2Button=(RadioButton)findViewById(R.id.radioButtonC2);
		RadioButton C3Button=(RadioButton)findViewById(R.id.radioButtonC3);
		C2Button.setOnClickListener(this);
	    C3Button.setOnClickListener(this);
	    windowManager=(WindowManager)getSystemService(WINDOW_SERVICE);
	    display=windowManager.getDefaultDisplay();
	    size=new Point();
	    display.getSize(size);
	    myWidthPx=size.x;
	    eclipseData=(SolarEclipse)LlistaEclipsis.currentEclipse;
	    
	    TextView textView=(TextView) findViewById(R.id.TextLocalitat);
	    if (edit.contains(getResources().getString(R.string.maximEclipsi))) { // una manera ràpida de saber si és el màxim de l'eclipsi
	    	// The maximum point stands in for the observer: its longitude is corrected with
	    	// deltaT, and the label text becomes its coordinates.
	    	double lon=Angles.correctLongitude(eclipseData.maximumPosition.getLongitude().degrees, eclipseData.deltaT);
	    	location=new Position(Math.toRadians(lon),eclipseData.maximumPosition.getLatitude().radians);
	    	((TextView)findViewById(R.id.LabelLocalitat)).setVisibility(TextView.VISIBLE);
	    	edit=location.formatCoordinates();
	    }
	    else
	    	location=SeleccioLocalitat.observerPosition;
	    
	    textView.setText(edit);
	    stepDuration=10;
	    // The window before C2 grows as the two contact angles get closer. IEEEremainder brings
	    // the difference into -π..π, so the half-angle sine lies between 0 and 1 and the result is
	    // never below 10. Example: a difference of π/3 gives sin(π/6)=0.5 and 20 s; equal angles
	    // give 10/0 = infinity, capped at 40.
	    rm=eclipseData.internalContacts[0].getTertiaryPoly().radians-eclipseData.internalContacts[1].getTertiaryPoly().radians;
	    rm=Math.IEEEremainder(rm, Math.PI*2.0);
	    rm=Math.sin(Math.abs(rm/2.0));
	    stepDuration/=rm; // marge en segons abans del contacte, fins a 40
	    stepDuration=Math.min(stepDuration,40);
	    
	    textTime=(TextView) findViewById(R.id.TextTempsSimu);
	    TextView zoneView=(TextView) findViewById(R.id.TextZonaHoraria);
	    
	    textView.getText().length();
	    currentJd=eclipseData.internalContacts[0].getSentinel().getJulianDay()-stepDuration/86400.0;
		// Maximum-only mode overrides the window just computed: both sides use simulationMargin,
		// and the radio buttons are hidden.
		if (Settings.maximumOnly) {
			stepMinutes=AppState.simulationMargin;
			stepDuration=stepMinutes;
			C2Button.setVisibility(View.INVISIBLE);
		    C3Button.setVisibility(View.INVISIBLE);
			currentJd=eclipseData.records[2].getSentinel().getJulianDay()-stepDuration/86400.0;
		}
		try {
			// The distance is taken at records[2], the instant that maximum mode is centered on.
			distanceMeters=eclipseData.frame.getTopocentricPosition(eclipseData.records[2].getSentinel().getJulianDay(),location).length()*1.4959787066E11;
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	    JulianDate jdTime=new JulianDate(currentJd);
		try {
			jdTime=Angles.toUniversalTime(jdTime);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String time=jdTime.withTimeZone(timeZone).getSexagesimalValue();
		textTime.setText(time);		
		zoneView.setText(timeZoneId);

		double angRadLuna = 0;
		double angDiamLuna=0;
		try {
			// Angular radius from the constant over distanceMeters, in radians, converted to arc
			// seconds two lines below; tilt is read in between.
			angRadLuna = Math.asin(1.7374E06/distanceMeters); //rad
			tilt=eclipseData.frame.axisPositionAngleAt(currentJd,location);
			angRadLuna=Math.toDegrees(angRadLuna)*3600;
			angDiamLuna=(float)(eclipseData.epoch.getParallax(currentJd,location).degrees*3600.0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		double width=Math.abs(-8.5F);
		scale=width/angRadLuna; // el radi de la Lluna es dibuixa amb 8.5 unitats
		
		// bodyHeight comes back to about 8.5 units by construction, and bodyWidth puts the
		// parallax in arc seconds on the same scale. Example: angRadLuna 900 gives a scale of
		// about 0.0094.
		bodyWidth=(float)(angDiamLuna*scale);
		bodyHeight=(float)(angRadLuna*scale);
		
		try {
			Vector3 relPos=eclipseData.relativePosition(currentJd,location);
			baseAngle=relPos.angle();
			radiusPixels=relPos.length()*scale;
		} catch (Exception e) {
			e.printStackTrace();
		} 

		
		try {
			firstEvent=eclipseData.internalContacts[0].getTertiaryPoly();
			secondEvent=eclipseData.internalContacts[1].getTertiaryPoly();
			// With C2 unchecked, the C3 angle is used.
			if (C2Button.isChecked()) {
				currentAngle=firstEvent.radians;
			}
			else {
				currentAngle=secondEvent.radians;
			}
			// Maximum-only mode replaces the contact angle with the one at records[2].
			if (Settings.maximumOnly) {
				currentAngle=eclipseData.records[2].getTertiaryPoly().radians;
				// For label starting "T", the angle is turned by half a turn.
				if (eclipseData.label.startsWith("T"))
					currentAngle-=Math.PI;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Runs only once scale and currentAngle are final, so the first frame uses them.
		try {
			updateShadowPosition();
		} catch (Exception e) {
			e.printStackTrace();
		}

		glView = (MyGLSurfaceView) findViewById(R.id.glSurfaceViewID);
		// The GL view is as wide as the display and a quarter as tall.
		glView.setLayoutParams(new LinearLayout.LayoutParams(myWidthPx, myWidthPx/4)); 
		timeSeekBar  =   (SeekBar)   findViewById (R.id.SeekBar01);
		// Attached last, after every field that onProgressChanged reads has been set.
		timeSeekBar.setOnSeekBarChangeListener  (this);
	}
}
