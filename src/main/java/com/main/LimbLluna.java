/*
 * Shows the lunar limb profile seen from one place during a solar eclipse, with the times and
 * position angles of the C2 and C3 contacts. onCreate reads the place name, the Julian day of
 * maximum and the time zone from the intent, and takes the eclipse from
 * LlistaEclipsis.currentEclipse. From these it computes libration, axis angle and parallactic
 * rotation, then loads the matching profile from the Limb table into the static lunarModel. It
 * computes both contacts, fills the labels and hands everything to the LimbView. onClick later
 * redraws from those stored fields, so it relies on onCreate having set p2 and p3.
 */
package com.main;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import astro.Angle;
import astro.Position;
import calcEclipsi2.src.R;
import eclipse.SolarEclipse;
import lunar.LunarModel;
import utils.Angles;
import utils.AstroTypes;
import utils.JulianDate;

import java.util.TimeZone;

/**
 * Activitat que mostra el perfil del limbe lunar i els contactes C2 i C3.
 *
 *
 */
public class LimbLluna extends Activity implements View.OnClickListener, androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener {

	/**
	 * Static, so it holds the profile most recently loaded by any instance of this screen.
	 */
	public static LunarModel lunarModel;	// Paràmetres del model lunar

	private LimbView limbView;
	private Button northZenithButton;

	/**
	 * False draws with north up; buttonNordZenit flips it to draw with the zenith up.
	 */
	private boolean zenitCentral = false;
	/**
	 * Radians, handed to LimbView as the rotation applied to every profile point.
	 */
	private double axisAngle = 0.0;
	private double rotLlunar = 0;
	private Angle contactP2 = null;
	private Angle contactP3 = null;
	private Angle p2 = null;
	private Angle p3 = null;
	/**
	 * Set to 3π minus the record 2 tertiary angle in radians and passed to LimbView.setData with
	 * the other angles.
	 */
	private double grau = 0;
	private String localitat;
	private TimeZone zonaHoraria;
		
	@Override
	public void onClick(View v) {
		int id = v.getId();
		
		switch (id) {
		case R.id.buttonPerles: 	
			// mostra l'activitat de les perles
			ActivityLauncher.startPerles(this, localitat, zonaHoraria);
			break;
		
		case R.id.imgQuery:
			ActivityLauncher.startHelp(this, R.raw.guia_limb);
			break;
			
		case R.id.buttonNordZenit: 
			// Each tap switches between north-up and zenith-up, and the button letter shows the
			// mode now active.
			zenitCentral = !zenitCentral;

			if (zenitCentral)
				northZenithButton.setText("Z");
			else
				northZenithButton.setText("N");
			
			// dimensiona la vista i actualitza
			limbView = (LimbView) findViewById(R.id.limb_canvas);

			// The view is kept square with the display width as its side, so the centre that
			// setData derives lies at half that width on both axes.
			Display mdisp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			Point mdispSize = new Point();
			mdisp.getSize(mdispSize);
			int max = mdispSize.x;

			limbView.setLayoutParams(new LinearLayout.LayoutParams(max,max));
			// Reconstrueix la imatge amb la nova orientació
			limbView.setData(lunarModel, max, axisAngle, p2.radians, p3.radians, rotLlunar, grau, zenitCentral); 
		
			break;
		}		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// "dj" is the Julian day of maximum used for libration, axis angle and parallactic angle;
		// "timezone" must hold a TimeZone because it is cast.
		Bundle extras = getIntent().getExtras();
		localitat = extras.getString("localitat");		
		double djMaxim = extras.getDouble("dj");
		zonaHoraria = (TimeZone) extras.get("timezone");		
		String sZoneDisplayName = zonaHoraria.getDisplayName(Settings.displayLocale);

		setContentView(R.layout.limb_layout);
		
		SolarEclipse e = (SolarEclipse) LlistaEclipsis.currentEclipse;
		
		Position pos; 
		final TextView observ  = (TextView) findViewById(R.id.TextLocalitat);
		// The maximum-of-eclipse label places the observer at the point of greatest eclipse, with
		// its longitude corrected for ΔT (deltaT). Any other name uses the position chosen in
		// SeleccioLocalitat.
		if (localitat.equals(getResources().getString(R.string.maximEclipsi))) {
			((TextView) findViewById(R.id.LabelLocalitat)).setVisibility(View.VISIBLE);
			// correctLongitude takes the maximum's longitude in degrees plus deltaT, and the
			// result is turned back into radians for Position.
			pos = new Position( Math.toRadians(Angles.correctLongitude(e.maximumPosition.getLongitude().degrees, e.deltaT)) ,
					e.maximumPosition.getLatitude().radians);
			observ.setText( pos.formatCoordinates() );
		} else {
			pos = SeleccioLocalitat.observerPosition;			
			observ.setText(localitat);
		}
				
		final TextView zonaHor = (TextView) findViewById(R.id.TextZonaHoraria);
		final TextView c2Value = (TextView) findViewById(R.id.c2Value);
		final TextView c3Value = (TextView) findViewById(R.id.c3Value);
		final TextView p2Value = (TextView) findViewById(R.id.p2Value);
		final TextView p3Value = (TextView) findViewById(R.id.p3Value);
		final TextView textDurada = (TextView) findViewById(R.id.TextDurada);
		
		zonaHor.setText(sZoneDisplayName);
		
		northZenithButton = (Button) findViewById(R.id.buttonNordZenit);
		northZenithButton.setOnClickListener(this);

		Button perlesButton = (Button) findViewById(R.id.buttonPerles);
		perlesButton.setOnClickListener(this);
		
		final TextView lValue = (TextView) findViewById(R.id.lValue);
		final TextView bValue = (TextView) findViewById(R.id.bValue);
		final TextView cValue = (TextView) findViewById(R.id.cValue);

		ImageView imgQuery = (ImageView) findViewById(R.id.imgQuery);
		imgQuery.setOnClickListener(this);

		// A failure here is only logged. axisAngle, grau and rotLlunar keep 0 and the screen is still
		// built.
		try {		
			Angle[] lbcAtMaxim = e.frame.librationAt(djMaxim, AstroTypes.MagnitudeType.TOTAL, pos);
			axisAngle = e.frame.axisPositionAngleAt(djMaxim,pos); // position angle C of the lunar axis at maximum
			e.computePhase(pos, false, false);
			grau = 3 * Math.PI - e.records[2].getTertiaryPoly().radians;
			// Parallactic angle at maximum for pos; LimbView turns the whole drawing by minus this
			// value in zenith-up mode.
			rotLlunar = Angles.parallacticAngle(e.frame.getCoordinates(djMaxim, pos), pos, djMaxim);
		
			// angles de posició dels contactes
			contactP2 = e.records[1].getTertiaryPoly();
			contactP3 = e.records[3].getTertiaryPoly();

			lValue.setText(lbcAtMaxim[0].formatDegrees(1));
			bValue.setText(lbcAtMaxim[1].formatDegrees(1));
			cValue.setText((new Angle(axisAngle)).formatDegrees(1));

		} 
		catch (Exception e1) {
			e1.printStackTrace();
		}
				
		// dimensiona la vista
		limbView = (LimbView) findViewById(R.id.limb_canvas);
		
		Display mdisp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point mdispSize = new Point();
		mdisp.getSize(mdispSize);
		int max = mdispSize.x;

		limbView.setLayoutParams(new LinearLayout.LayoutParams(max,max));

		// Libration for the profile lookup is taken at the record 2 sentinel time, not at djMaxim.
		double dj1 = e.records[2].getSentinel().getJulianDay();
		Angle[] lbcC2 = new Angle[0];
		try {
			lbcC2 = e.frame.librationAt(dj1, AstroTypes.MagnitudeType.TOTAL, pos);
		} catch (Exception x) {x.printStackTrace();};
					
		// llegeix el perfil del limbe de la base de dades
		double longitudC2 = (double) Math.round(lbcC2[0].degrees * 10d)/10d;
		double latitudC2 = (double) Math.round(lbcC2[1].degrees * 10d)/10d;
		
		String query = "SELECT * " +
					"FROM Limb " +
					"WHERE Lon ='" + longitudC2 + "' " +
					"AND Lat ='" + latitudC2 + "'";
		
		Cursor cursor = AppState.database.rawQuery(query,null);
					
		// Only the first matching row is read.
		cursor.moveToNext();
		
		// Column 3 is parsed as the count given to LunarModel, and the loop copies columns 3 to
		// 1442 into ft.
		int cont = Integer.parseInt( cursor.getString(3) ); 

		short[] ft = new short[1440];
				
		for (int aux=0; aux < 1440; aux++) {
			ft[aux] = Short.parseShort( cursor.getString(aux + 3) );
		}
		
		cursor.close();
			
		try {
			// Replaces the static model; the same object is drawn now and on each later
			// north/zenith toggle.
			lunarModel = new LunarModel(cont, ft, djMaxim);
		
			// Both contacts are computed from the record 2 sentinel time, rc2 with code 1 and rc3
			// with code 3; element 0 is used below as a seconds offset and element 1 as a position
			// angle in radians.
			final double[] rc2 = lunarModel.computeContact(e, e.records[2].getSentinel().getJulianDay(), pos, (byte) 1);
			final double[] rc3 = lunarModel.computeContact(e, e.records[2].getSentinel().getJulianDay(), pos, (byte) 3);

			boolean c = Settings.useCLabels;
			// With C labels both ticks use the record 2 angle, turned by π when the eclipse label
			// starts with "T". Only the green graze-zone text is shown; contact times, angles and
			// duration are hidden.
			if (c) {
				p2 = new Angle( e.records[2].getTertiaryPoly().radians);
				p3 = new Angle( e.records[2].getTertiaryPoly().radians);

				if (e.label.startsWith("T")) {
					p2.shift(Math.PI);
					p3.shift(Math.PI);
				}
				e.setContactAngle((byte) 0, e.records[2].getSentinel().getJulianDay(), pos, p2);
				e.setContactAngle((byte) 1, e.records[2].getSentinel().getJulianDay(), pos, p3);
				
				final TextView c2Label = (TextView) findViewById(R.id.c2Lbl);
				final TextView c3Label = (TextView) findViewById(R.id.c3Lbl);
				final TextView p2Label = (TextView) findViewById(R.id.p2Lbl);
				final TextView p3Label = (TextView) findViewById(R.id.p3Lbl);
				final TextView durada = (TextView) findViewById(R.id.LabelDurada);
				c3Value.setText(getResources().getString(R.string.grazeZone));
				durada.setVisibility(View.INVISIBLE);
				c2Label.setVisibility(View.INVISIBLE);
				c3Label.setVisibility(View.GONE);
				p2Label.setVisibility(View.GONE);
				p3Label.setVisibility(View.GONE);
				c3Value.setTextColor(Color.GREEN);
				p2Value.setVisibility(View.GONE);
				c2Value.setVisibility(View.GONE);
				p3Value.setVisibility(View.GONE);
				textDurada.setVisibility(View.INVISIBLE);
																				
			} else { // no use C labels
				// Contact times are the record 1 and record 3 sentinels shifted by the seconds
				// returned from computeContact.
				JulianDate djc2 = e.records[1].getSentinel().addSeconds(rc2[0]);
				JulianDate djc3 = e.records[3].getSentinel().addSeconds(rc3[0]);

				p2 = new Angle(rc2[1]);
				p3 = new Angle(rc3[1]);

				e.setContactAngle((byte) 0, djc2.getJulianDay(), pos, p2);
				e.setContactAngle((byte) 1, djc3.getJulianDay(), pos, p3);

				// Converted to universal time and then to the chosen zone before being shown as
				// hour angles.
				final JulianDate jd1 = Angles.toUniversalTime(djc2).withTimeZone(zonaHoraria);
				final JulianDate jd2 = Angles.toUniversalTime(djc3).withTimeZone(zonaHoraria);

                                // The (int) cast truncates toward zero before rounding, so 12.37 s
                                // gives 123 and shows 12.3, and -12.37 gives -12.3; non-negative
                                // offsets then get a leading "+".
                                String a_rc2 = String.valueOf( (double) Math.round((int) (10 * rc2[0])) / 10);
                                String a_rc3 = String.valueOf( (double) Math.round((int) (10 * rc3[0])) / 10);
				a_rc2 = rc2[0] >= 0 ? "+" + a_rc2 : a_rc2;
				a_rc3 = rc3[0] >= 0 ? "+" + a_rc3 : a_rc3;
				c2Value.setText(
						jd1.formatHourAngle(1) + 
						" (" +
						a_rc2 +
						"s)");
                                c3Value.setText(
                                                jd2.formatHourAngle(1) +
                                                " (" +
						a_rc3 +
                                                "s)");
                                p2Value.setText(p2.formatDegrees(1));
				p3Value.setText(p3.formatDegrees(1));			

				// Duration in seconds is the C3 offset minus the C2 offset, formatted the same way
				// as the offsets.
				double durada = rc3[0] - rc2[0];
                                String a_durada = String.valueOf((double) Math.round((int)(10 * durada)) / 10);

                                // The Julian-day gap between the two shown times is scaled so that
                                // one day maps to 360 degrees, then printed with formatMinSec; a
                                // gap of zero or less turns the text red.
                                double diff = (jd2.getJulianDay() - jd1.getJulianDay());
				Angle angleDurada = new Angle( Math.toRadians(diff) * 360.0 );
				a_durada = (rc3[0] - rc2[0] >= 0) ? "+" + a_durada : a_durada;

				angleDurada.setPrecision(2);
				if (angleDurada.degrees <= 0.0) 
					textDurada.setTextColor(Color.RED);
				else
					textDurada.setTextColor(Color.WHITE);

				textDurada.setText(
						angleDurada.formatMinSec() +
                                                " (" +
						a_durada +
                                                "s)");

			}
			
			// Both branches reach this call with p2 and p3 set, so the view gets the same inputs
			// that onClick reuses later.
			limbView.setData(lunarModel, max, axisAngle, p2.radians, p3.radians, rotLlunar, grau, zenitCentral);
		} 
		catch (Exception e1) {
			e1.printStackTrace();
		}		
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// Returns false for every item, so no menu action is handled here.
		return false;
	}
	
}
