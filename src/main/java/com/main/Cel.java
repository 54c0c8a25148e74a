/*
 * Shows the sky above one site at an eclipse instant, either as a circular map or as a table, and
 * switches between the two with one button. onCreate reads the site, the instant and the time zone
 * from the intent extras and fills the header labels. It then sizes a square canvas to the screen
 * width and calls loadObjects. loadObjects derives the map centre from the Sun's horizontal
 * position and adds each catalog star and five planets that are above the horizon to the shared
 * objects list, in pixel coordinates. CelView receives that list and the centre array, and
 * fillTable then sorts the same list into table rows, so loadObjects must run before both.
 */
package com.main;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.ContextCompat;

import astro.Angle;
import astro.CelestialBody;
import astro.Position;
import astro.SkyPosition;
import ephemeris.EphemerisSolver;
import eclipse.SolarEclipse;
import utils.Angles;
import utils.AstroTypes;
import utils.DeltaT;
import utils.JulianDate;
import utils.Site;

import calcEclipsi2.src.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.TimeZone;

/**
 * Serves as its own click, touch and popup-menu listener, but onCreate registers only the click
 * listener, on the options button.
 */
public class Cel extends Activity implements View.OnClickListener, View.OnTouchListener,
		androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener {
	private TableLayout objectsTable;
	private LinearLayout listLayout;
	private CelView celView;
	private int screenSize;
	private float padding;
	/**
	 * Pixel position of the map centre, written by loadObjects and then passed to CelView; it
	 * stays null until loadObjects has run.
	 */
	private double[] centre;
	private final ArrayList<Site> objects = new ArrayList<>();
	private int blueColor, yellowColor;
	/**
	 * The brightness scale is built from magLimit and minMagnitude: fluxScale and fluxRatio both
	 * equal 10^(-0.4*3.5), about 0.0398, and fluxMax is 10^1.8, about 63.1.
	 */
	private final double magLimit = 3.5;
	private final double fluxScale = Math.pow(10.0,(-0.4 * magLimit));
	private final double minMagnitude = -4.5;
	private final double fluxMax = Math.pow(10.0,(-0.4 * minMagnitude));
	private final double fluxRatio = Math.pow(10.0,(-0.4 * magLimit));
	private final double maxMagnitude = 6.5;
	/**
	 * Holds the Sun's azimuth at index 0 and altitude at index 1. loadObjects fills it and
	 * fillTable reads it for the Sun row, so fillTable needs loadObjects to have run first.
	 */
	private Angle[] sunHorizontal = null;
	/**
	 * Records which of the map and the list onClick last made visible; it starts as true.
	 */
	private boolean showingMap = true;
	private Button optionsButton;
	private final Comparator<Site> magnitudeComparator = new MagnitudeComparator(this);
	
	/**
	 * fluxRatio and fluxScale are equal, so the result is just fluxMax, about 63.1.
	 */
	private double maxFlux() {
		return fluxMax * fluxRatio / fluxScale;
	}
	
	/**
	 * Magnitudes below 0 give 0, and other magnitudes scale linearly so that 3.5 gives 191. For
	 * example, 1.75 gives 1.75*191/3.5 = 95.5, which truncates to 95.
	 */
	private int darknessLevel(double magnitude) {
		if (magnitude < 0.0){
			return 0;
		} else {
			return (int) ((0.0 - magnitude) * 191.0 / -magLimit);
		}
	}

	/**
	 * Each channel comes out between 155 and 255, and the largest channel always reaches 255. With
	 * both inputs 0, x = 1 and r, g and b all equal 10^-0.4, so every channel is 100+155 = 255,
	 * which is white.
	 */
	private int objectColor(double colorIndex, double redIndex) {
		final double x = 1.0 - 1.5 * colorIndex;
		final double r = Math.pow(10.0, (x - 0.5 * redIndex) * -0.4);
		final double g = Math.pow(10.0, x * -0.4);
		final double b = Math.pow(10.0, -0.4);
		final double scale = 100.0 / Math.max(Math.max(r, g), b);
		return Color.rgb((int) (r * scale + 155.0), (int) (g * scale + 155.0), (int) (b * scale + 155.0));
	}

	/**
	 * Fills objects with the visible bodies. Each one gets its disc position, its size from
	 * computeSize, its colour, its rise/set angles and its angular distance from the Sun.
	 */
	private void loadObjects(final double dynDJ,final Position position) throws Exception {
		Angle[] events = null;
		double[] pos = null;
		final double primaryZenithDist = 90.0;
		final double primaryAzimuth = 0.0;
		// radius of the sky disc, in pixels
		final double radius = (float) ((screenSize - 2.0f * padding) / 2.0);
		final CelestialBody sun = new EphemerisSolver().computeSun(dynDJ);
		sunHorizontal = sun.computeRiseSet(dynDJ, position,false);
		// Adding 180 to the azimuth is done here and for every star and planet, so all points
		// share one convention when offsetEast places them.
		final double sunAzimuth = sunHorizontal[0].degrees + 180;
		final double sunHeight = sunHorizontal[1].degrees;
		centre = SkyPosition.offsetEast(sunAzimuth, sunHeight, primaryAzimuth, primaryZenithDist,radius);
		// Converts the offset into coordinates relative to the disc's top-left corner, with y
		// growing downward.
		centre[0]+=radius;
		centre[1]=-centre[1]+radius;
		CelestialBody body = null;
		double scaleRadius;
		double magnitude;
		for (int i = 0; i < Settings.starCatalog.stars.size(); i++){
			try {
				body = Settings.starCatalog.stars.get(i).getLocation();
				events = body.computeRiseSet(dynDJ, position, false);
			} catch (final Exception ex) {
				ex.printStackTrace();
			}
			// Only bodies whose altitude is above 0 degrees are added, so objects holds nothing
			// below the horizon.
			if(events[1].degrees>0){
				pos = SkyPosition.offsetEast(events[0].degrees + 180, events[1].degrees, primaryAzimuth, primaryZenithDist,radius);

				magnitude = 0.0;
				try {
					magnitude = Settings.starCatalog.stars.get(i).getEclipticLongitude(dynDJ);
					scaleRadius = computeSize(magnitude);
				} catch (final Exception ex) {
					ex.printStackTrace();
					scaleRadius = 0.0;
				}
				// Stars pass -1 as the second colour, while planets pass blueColor. The last
				// argument is a brightness class: values below 1.0 give 0, values below 2.0 give
				// 1, and the rest give 2.
				final Site object = new Site(pos[0],-pos[1],scaleRadius,magnitude,objectColor(Settings.starCatalog.stars.get(i).getApparentLongitude(),Settings.starCatalog.stars.get(i).getApparentLatitude()),-1,Settings.starCatalog.stars.get(i).getName(),(byte)(magnitude<1.0?0:(magnitude<2.0?1:2)));
				object.setEvents(events);
				// The angular distance from the Sun becomes the elongation column in fillTable and
				// drives its green highlight.
				object.setPosition(body.angularDistanceTo(sun));
				objects.add(object);
			}
		}
		// All five planets share one try block, so an exception from any planet skips the planets
		// after it, while the ones already added stay in the list.
		try {
			CelestialBody planetBody = Planets.mercury.getEquatorialCoordinates(dynDJ);
			Angle[] events1 = planetBody.computeRiseSet(dynDJ, position,false);
			
			if(events1[1].degrees>0){
				final double[] mercuryPosition = SkyPosition.offsetEast(events1[0].degrees + 180, events1[1].degrees, primaryAzimuth, primaryZenithDist,radius);
				
				magnitude = Planets.mercury.getEclipticLongitude(dynDJ);
				scaleRadius = computeSize(magnitude);
				Site object1 = new Site(mercuryPosition[0],-mercuryPosition[1],scaleRadius,magnitude,objectColor(Planets.mercury.getApparentLongitude(),Planets.mercury.getApparentLatitude()),blueColor,this.getResources().getString(R.string.mercuri),(byte)0);
				object1.setEvents(events1);
				object1.setPosition(planetBody.angularDistanceTo(sun));
				objects.add(object1);
				
			}
			planetBody =Planets.venus.getEquatorialCoordinates(dynDJ);
			events1 = planetBody.computeRiseSet(dynDJ, position,false);
			
			if(events1[1].degrees>0){
				pos = SkyPosition.offsetEast(events1[0].degrees + 180, events1[1].degrees, primaryAzimuth, primaryZenithDist,radius);
				
				magnitude = Planets.venus.getEclipticLongitude(dynDJ);
				scaleRadius = computeSize(magnitude);
				Site object1 = new Site(pos[0],-pos[1],scaleRadius,magnitude,objectColor(Planets.venus.getApparentLongitude(),Planets.venus.getApparentLatitude()),blueColor,this.getResources().getString(R.string.venus),(byte)0);
				object1.setEvents(events1);
				object1.setPosition(planetBody.angularDistanceTo(sun));
				objects.add(object1);
				
			}
			planetBody =Planets.mars.getEquatorialCoordinates(dynDJ);
			events1 = planetBody.computeRiseSet(dynDJ, position,false);
			
			if(events1[1].degrees>0){
				pos = SkyPosition.offsetEast(events1[0].degrees + 180, events1[1].degrees, primaryAzimuth, primaryZenithDist,radius);
				
				magnitude = Planets.mars.getEclipticLongitude(dynDJ);
				scaleRadius = computeSize(magnitude);
				Site object1 = new Site(pos[0],-pos[1],scaleRadius,magnitude,objectColor(Planets.mars.getApparentLongitude(),Planets.mars.getApparentLatitude()),blueColor,this.getResources().getString(R.string.mart),(byte)0);
				object1.setEvents(events1);
				object1.setPosition(planetBody.angularDistanceTo(sun));
				objects.add(object1);
				
			}
			planetBody =Planets.jupiter.getEquatorialCoordinates(dynDJ);
			events1 = planetBody.computeRiseSet(dynDJ, position,false);
			
			if(events1[1].degrees>0){
				pos = SkyPosition.offsetEast(events1[0].degrees + 180, events1[1].degrees, primaryAzimuth, primaryZenithDist,radius);
				
				magnitude = Planets.jupiter.getEclipticLongitude(dynDJ);
				scaleRadius = computeSize(magnitude);
				Site object1 = new Site(pos[0],-pos[1],scaleRadius,magnitude,objectColor(Planets.jupiter.getApparentLongitude(),Planets.jupiter.getApparentLatitude()),blueColor,this.getResources().getString(R.string.jupiter),(byte)0);
				object1.setEvents(events1);
				object1.setPosition(planetBody.angularDistanceTo(sun));
				objects.add(object1);
				
			}
			planetBody =Planets.saturn.getEquatorialCoordinates(dynDJ);
			events1 = planetBody.computeRiseSet(dynDJ, position,false);
			
			if(events1[1].degrees>0){
				pos = SkyPosition.offsetEast(events1[0].degrees + 180, events1[1].degrees, primaryAzimuth, primaryZenithDist,radius);
				
				magnitude = Planets.saturn.getEclipticLongitude(dynDJ);
				scaleRadius = computeSize(magnitude);
				Site object1 = new Site(pos[0],-pos[1],scaleRadius,magnitude,objectColor(Planets.saturn.getApparentLongitude(),Planets.saturn.getApparentLatitude()),blueColor,this.getResources().getString(R.string.saturn),(byte)0);
				object1.setEvents(events1);
				object1.setPosition(planetBody.angularDistanceTo(sun));
				objects.add(object1);
				
			}
		
	} catch (final Exception ex) {
		ex.printStackTrace();
	}
	}

	/**
	 * Maps a magnitude's flux linearly between about 63.1 and 117.36*fluxRatio (about 4.67).
	 * Magnitude -4.5 returns about 63.1 and magnitude 3.5 returns about 4.67.
	 */
	private double interpolateFlux(final double magnitude) {
		final double starFlux = Math.pow(10.0,(-0.4 * magnitude));
		final double middle = maxFlux();
		return  middle + (117.36111111111111 * fluxRatio - middle) * (middle - starFlux) / (middle - fluxRatio);
	}

	private void fillTable() {
		View tableRow;
		TableRow tr;
		
		// The sort runs before any rows are built, so the table order follows magnitudeComparator.
		// The Sun row always comes first, outside the sort.
		Collections.sort(objects, magnitudeComparator);
		
		
		// The Sun row has fixed values: "---" in the middle column, its own azimuth and altitude
		// from sunHorizontal, and an elongation of 0°, all in yellow.
		tableRow = getLayoutInflater().inflate(R.layout.taula_row_objectes, null);
		// The row is detached from its inflated parent before being added, because a view can have
		// only one parent.
		tr = (TableRow) tableRow.findViewById(R.id.tRow);
		final TextView tvObjectsTableSunLeft = (TextView) tableRow.findViewById(R.id.TextObj);
		tvObjectsTableSunLeft.setText(this.getResources().getString(R.string.sol));
		final TextView tvObjectsTableSunMiddle = (TextView) tableRow.findViewById(R.id.TextMag);
		tvObjectsTableSunMiddle.setText("---");
		final TextView tvObjectsTableSunRight = (TextView) tableRow.findViewById(R.id.TextAz);
		tvObjectsTableSunRight.setText(sunHorizontal[0].formatWholeDegrees());
		final TextView tvObjectsTableSunLeft2 = (TextView) tableRow.findViewById(R.id.TextAl);
		tvObjectsTableSunLeft2.setText(sunHorizontal[1].formatWholeDegrees());
		final TextView tvObjectsTableSunMiddle2 = (TextView) tableRow.findViewById(R.id.TextElon);
		tvObjectsTableSunMiddle2.setText("0\u00b0");
		tvObjectsTableSunLeft.setTextColor(yellowColor);
		tvObjectsTableSunMiddle.setTextColor(yellowColor);
		tvObjectsTableSunRight.setTextColor(yellowColor);
		tvObjectsTableSunLeft2.setTextColor(yellowColor);
		tvObjectsTableSunMiddle2.setTextColor(yellowColor);
		((ViewGroup) tr.getParent()).removeView(tr);
		objectsTable.addView(tr, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
		
		// Each sorted object gets its own inflated row, which is detached and added in the same
		// way as the Sun row.
		for (int i = 0; i < objects.size(); i++){
			final Site object = objects.get(i);
			tableRow = getLayoutInflater().inflate(R.layout.taula_row_objectes, null);
			tr = (TableRow) tableRow.findViewById(R.id.tRow);
			final TextView tvObjectLeft = (TextView) tableRow.findViewById(R.id.TextObj);
			tvObjectLeft.setText(object.name);
			final TextView tvObjectMiddle = (TextView) tableRow.findViewById(R.id.TextMag);
			// Truncates the size to one decimal place, not rounding it: a radius of 1.198 becomes
			// 11 and is shown as 1.1.
			double temp = (double)((int)(object.radius*10));
			tvObjectMiddle.setText(String.valueOf(temp/10.0));
			final TextView tvObjectRight = (TextView) tableRow.findViewById(R.id.TextAz);
			tvObjectRight.setText(object.getSunrise().formatWholeDegrees());
			final TextView tvObjectLeft2 = (TextView) tableRow.findViewById(R.id.TextAl);
			tvObjectLeft2.setText(object.getSunset().formatWholeDegrees());
			final TextView tvObjectMiddle2 = (TextView) tableRow.findViewById(R.id.TextElon);
			tvObjectMiddle2.setText(object.position.formatWholeDegrees());
			// All five cells start in the object's code colour; the check below can then replace
			// it with green.
			tvObjectLeft.setTextColor(object.code);
			tvObjectMiddle.setTextColor(object.code);
			tvObjectRight.setTextColor(object.code);
			tvObjectLeft2.setTextColor(object.code);
			tvObjectMiddle2.setTextColor(object.code);
			// objects very close to the sun are highlighted
			if(object.position.degrees<1.5){
				tvObjectLeft.setTextColor(Color.GREEN);
				tvObjectMiddle.setTextColor(Color.GREEN);
				tvObjectRight.setTextColor(Color.GREEN);
				tvObjectLeft2.setTextColor(Color.GREEN);
				tvObjectMiddle2.setTextColor(Color.GREEN);
			}
			((ViewGroup) tr.getParent()).removeView(tr);
			objectsTable.addView(tr, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
			
		}
	}

	// apparent size of an object on the sky map, from its magnitude
	private double computeSize(final double magnitude) {
		// Divides the body's flux by the interpolated flux, scaled and dimmed by darknessLevel,
		// then takes the square root. Worked for magnitude 3.5: flux 0.0398, then
		// 4.67*0.023669*(1-191/255) ≈ 0.0277, giving a ratio of 1.435 and a size of about 1.20.
		return Math.sqrt(Math.pow(10.0,(-0.4 * magnitude)) / ((interpolateFlux(magnitude) * 0.023668639053254437) * (1.0 - darknessLevel(magnitude) / 255.0)));
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		
		// Returning false reports that no menu item was handled.
		return false;
	}

	@Override
	public void onClick(View v) {
		
		// Each press of the options button hides one view and shows the other. The button text
		// then names the view that the next press will show.
		switch (v.getId()){
		case R.id.butOpcio:
			if (showingMap){
				celView.setVisibility(View.GONE);
				listLayout.setVisibility(View.VISIBLE);
				optionsButton.setText(getResources().getString(R.string.mapaCel));
			} else {
				listLayout.setVisibility(View.GONE);
				celView.setVisibility(View.VISIBLE);
				optionsButton.setText(getResources().getString(R.string.llistaObjectes));
			}	

			showingMap = !showingMap;
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Forwards the touch as a click but returns false, so the event is not consumed and normal
		// handling continues.
		v.performClick();
		return false;
	}       
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getExtras();
		// The extras must hold lat, lon, localitat, dj and a TimeZone under timezone; all of them
		// are read before any layout work.
		final double lat = bundle.getDouble("lat");
		final double lon = bundle.getDouble("lon");
		final String localitat = bundle.getString("localitat");
		final double dj = bundle.getDouble("dj");
		final TimeZone timeZone = (TimeZone) bundle.get("timezone");
		final String timeZoneName = timeZone.getDisplayName(Settings.displayLocale);
		// Position takes the longitude first and the latitude second, both in radians.
		final Position pos = new Position(Math.toRadians(lon), Math.toRadians(lat));
		setContentView(R.layout.cel_layout);
		blueColor = ContextCompat.getColor(this, R.color.blau3);
		yellowColor = ContextCompat.getColor(this, R.color.groc);
		
		final TextView tvLocalitat = (TextView) findViewById(R.id.TextLocalitat);
		// When the location is the eclipse maximum, the label is shown and the maximum's own
		// coordinates (the extras, true longitude) are displayed.
		if(localitat.equals(getResources().getString(R.string.maximEclipsi))){
			((TextView)this.findViewById(R.id.LabelLocalitat)).setVisibility(View.VISIBLE);
			tvLocalitat.setText(pos.formatCoordinates());
		} else {
			// With the tracker enabled, the observer position is shown as formatted coordinates;
			// otherwise its toString text is shown.
			if(Settings.trackerEnabled){
				tvLocalitat.setText(SeleccioLocalitat.observerPosition.formatCoordinates());
			} else {
				tvLocalitat.setText(SeleccioLocalitat.observerPosition.toString());
			}
		}
		final TextView tvData = (TextView) findViewById(R.id.TextData);
		final TextView tvHora = (TextView) findViewById(R.id.TextHora);
		final TextView tvZonaHoraria = (TextView) findViewById(R.id.TextZonaHoraria);
		
		double dynDJ = LlistaEclipsis.currentEclipse.position.getJulianDay();
		
		try {
			DeltaT.getInstance().valueFor(dynDJ);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		tvLocalitat.getText().length();
		JulianDate date = null;
		try {
			// The date is built from dj, converted to universal time, and then given the
			// configured locale and the extra's time zone before it is formatted. The date text
			// ends with a comma because the time label follows it.
			date = new JulianDate(dj);
			date = Angles.toUniversalTime(date);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		date.setLocale(AstroTypes.fromCode(Settings.languageCode));
		date = date.withTimeZone(timeZone);
		final String printData = date.getDay() + " " + date.getMonthName() + " " + date.getYear()+",";
		final String printHora = date.getSexagesimalValue();
		tvData.setText(printData);
		tvHora.setText(printHora);
		tvZonaHoraria.setText(timeZoneName);
		
		optionsButton = (Button) findViewById(R.id.butOpcio);
		optionsButton.setOnClickListener(this);
		celView = (CelView) findViewById(R.id.cel_canvas);
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// The canvas is a square as wide as the screen, with 5% padding. A width of 1080 gives a
		// padding of 54 and a disc radius of (1080-108)/2 = 486 in loadObjects.
		screenSize = size.x;
		padding = 0.05f * screenSize;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenSize,screenSize);
		celView.setLayoutParams(params);
		try {
			// This must come before setData and fillTable, because it fills objects, centre and
			// sunHorizontal.
			loadObjects(dj,pos);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		celView.setData(objects, centre,screenSize,padding);
		
        View layout = getLayoutInflater().inflate(R.layout.custom_toast_layout, (ViewGroup) findViewById(R.id.relativeLayout1));
        ImageView toastIcon = (ImageView) layout.findViewById(R.id.imageToast);
        TextView toastText = (TextView) layout.findViewById(R.id.textToast);
        // Shows a short toast built from a custom layout with an icon and the help text for this
        // screen.
        Toast toast = Toast.makeText(getApplicationContext(), null, Toast.LENGTH_SHORT);
        toastIcon.setImageResource(R.drawable.iconfinder_spread);
        toastText.setText(this.getResources().getString(R.string.helpCel));
        toast.setView(layout);
        toast.show();
        // objectsTable must be looked up before fillTable, since fillTable adds every row to it.
        listLayout = (LinearLayout) findViewById(R.id.llistaObjectesLayout);
        objectsTable = (TableLayout) findViewById(R.id.tabObjectsHeader2);
        fillTable();
	}

	@Override
	public void onStart() {
		// onStart and onStop only hand over to the Activity lifecycle.
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
