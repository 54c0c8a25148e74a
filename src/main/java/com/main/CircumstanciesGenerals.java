/*
 * Shows the general circumstances of one solar eclipse, lunar eclipse or planetary transit chosen
 * from a result list, and lets the user step through that list. onCreate reads the list and index
 * from the intent and draws the lunar or the solar/transit screen from whatever
 * LlistaEclipsis.currentEclipse already holds. nextEclipse and previousEclipse move the static
 * index, reload the event through loadEclipse and redraw. Both layout builders read shared static
 * state in Settings, AppState, LlistaEclipsis and Angle. They subtract ΔT from catalogue times and
 * put them in the chosen zone before display. Button clicks go through onClickFromXML, which swaps
 * between two inflated panels or opens other screens.
 */
package com.main;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.Time;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GestureDetectorCompat;
import androidx.transition.Scene;
import androidx.transition.Slide;
import androidx.transition.TransitionManager;

import astro.Angle;
import astro.Position;
import calcEclipsi2.src.R;
import eclipse.EclipseCalculator;
import eclipse.SatelliteTrack;
import eclipse.ShadowTrackBuilder;
import eclipse.SolarEclipse;
import utils.Angles;
import utils.AstroTypes;
import utils.DeltaT;
import utils.JulianDate;
import utils.NamedCode;

import java.util.ArrayList;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

public class CircumstanciesGenerals extends AppCompatActivity implements View.OnClickListener, androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener {

    /**
     * Search results to browse. Each entry's code selects the event kind in loadEclipse, and its
     * name begins with the token used to load it. It arrives as the serialized intent extra
     * "llista" and is passed back when onRestart relaunches the activity.
     */
    private ArrayList<NamedCode> eclipseList;
    /**
     * Position in eclipseList of the event shown. Being static, it is shared by every instance and
     * survives the relaunch in onRestart. nextEclipse and previousEclipse keep it within the list
     * bounds.
     */
    public static int eclipseIndex;
    /**
     * Scenes for the two button panels, rebuilt against scene_root whenever a layout is drawn.
     * buttonMenys goes to sceneMinus and buttonMes to scenePlus. The lunar "NL" case sets both to
     * null.
     */
    private Scene sceneMinus;
    private Scene scenePlus;
    /**
     * Which of the two panels is current. It is static, so a rebuilt screen inflates the panel
     * last chosen with buttonMes or buttonMenys. onDestroy sets it back to true.
     */
    private static boolean primarySceneActive = true;
    /**
     * One Slide instance is reused for every scene change. Each layout builder sets it to enter
     * from the bottom over 500 ms before the scenes are created.
     */
    private final Slide slideTransition = new Slide();
    /**
     * Zone for displayed times. Only showSolarLayout assigns it, and the limb and sky launchers in
     * onClickFromXML read it later. showLunarLayout uses a local variable of the same name
     * instead.
     */
    private TimeZone timeZone;
    
    /**
     * Loads the entry at eclipseIndex and redraws the screen. The running computation is cancelled
     * first, so it cannot keep working on the event being replaced. It is restarted at the end for
     * the new event.
     */
    private void loadEclipse() {
        LlistaEclipsis.computeTask.cancel(true);
		
       	// The event token, the catalogue's Julian day, is the first whitespace-separated token of the
       	// result name. A blank name makes nextToken throw here, outside the try block.
       	String eventToken = new StringTokenizer(eclipseList.get(eclipseIndex).name).nextToken();
        
        // Codes 0 to 3 load a solar eclipse and 4 to 6 a lunar eclipse. Codes 7 and 8 load a
        // transit, passing 1 or 2 respectively. Each case also sets Settings.eventType, which the
        // layouts, click handler and menu read. A code outside 0 to 8 changes neither the event
        // nor the type. The layout below is also chosen from the code, not from eventType, so any
        // code other than 4, 5 or 6 gets the solar screen.
        try {
        	switch (eclipseList.get(eclipseIndex).code) {
            	case 0:
            	case 1:
            	case 2:
            	case 3:
            		Settings.eventType = EventType.ECL_SOL;
            		LlistaEclipsis.currentEclipse = LlistaEclipsis.loadSolarEclipse(eventToken, false);
            		break;
            	case 4:
            	case 5:
            	case 6:
            		Settings.eventType = EventType.ECL_LLUNA;
            		LlistaEclipsis.currentEclipse = LlistaEclipsis.loadLunarEclipse(eventToken);
            		break;
            	case 7:
            		Settings.eventType = EventType.TRANSIT;
            		LlistaEclipsis.currentEclipse = LlistaEclipsis.loadTransitEclipse(eventToken, 1, false);
            		break;
            	case 8:
            		Settings.eventType = EventType.TRANSIT;
            		LlistaEclipsis.currentEclipse = LlistaEclipsis.loadTransitEclipse(eventToken, 2, false);
            		break;
        	}
        } catch (NumberFormatException e) {
            // A failed load is only logged. The assignment to currentEclipse does not happen, so
            // the screen below is drawn from the event that was already there, with the eventType
            // just set.
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

		// Codes 4 to 6 are lunar eclipses
		if ((eclipseList.get(eclipseIndex).code != 4) && (eclipseList.get(eclipseIndex).code != 5) && (eclipseList.get(eclipseIndex).code != 6))
			showSolarLayout();
		else
			showLunarLayout();
		
		LlistaEclipsis.startComputation();
    }
    
    /**
     * Fills the lunar screen from currentEclipse, which must be an EclipseCalculator. positions[0]
     * and positions[1] are shown as P1 and P4, and velocities[0] to [3] as U1 to U4. All are
     * Julian days that are shifted by ΔT and the display zone before formatting.
     */
    @SuppressLint("ClickableViewAccessibility")
	private void showLunarLayout() {
		setContentView(R.layout.circustancies_generals_lluna_layout);
		final ScrollView layoutSV = (ScrollView) this.findViewById(R.id.ScrollView01);
		// Touches on the scroll view are passed to a gesture detector bound to this activity. The
		// solar screen uses the same detector set-up with a different touch listener.
		final GestureDetectorCompat detector = new GestureDetectorCompat(layoutSV.getContext(), new GeneralsGestureListener(this));
		layoutSV.setOnTouchListener(new GeneralsTouchListener(this, detector));

		// Transitions
		final LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final FrameLayout sceneRoot = (FrameLayout) this.findViewById(R.id.scene_root);
        // Emptied first, so the scene root holds only the panel added below.
        sceneRoot.removeAllViews();
        
        View mainView = null;
        // A label of "NL" gets a single panel with no alternative, so both scenes are nulled. Any
        // other label gets panel 1 or 2, depending on primarySceneActive.
        if (LlistaEclipsis.currentEclipse.label.equals("NL")) {
            mainView = inflater.inflate(R.layout.scene_but_lluna_penombra, (ViewGroup) findViewById(R.id.scene1p));
            sceneMinus = null;
            scenePlus = null;
        } else {
        	View view1 = null;
        	View view2 = null;
        	
        	if (primarySceneActive) {
        		view1 = inflater.inflate(R.layout.scene_but_lluna1, (ViewGroup) findViewById(R.id.scene1));
        		mainView = view1;
        	} else {
        		view2 = inflater.inflate(R.layout.scene_but_lluna2, (ViewGroup) findViewById(R.id.scene2));
        		mainView = view2;
        	}
    
        	slideTransition.setSlideEdge(Gravity.BOTTOM);
        	slideTransition.setDuration(500L);
        	
        	// Both scenes are built on scene_root, so buttonMes and buttonMenys can swap the two
        	// panel layouts in place.
        	sceneMinus = Scene.getSceneForLayout(sceneRoot, R.layout.scene_but_lluna1, this);
        	scenePlus = Scene.getSceneForLayout(sceneRoot, R.layout.scene_but_lluna2, this);
        }
        sceneRoot.addView(mainView);
        
		final TextView typeText = (TextView) findViewById(R.id.TextTipus);
		final TextView dateText = (TextView) findViewById(R.id.TextData);
		final TextView tzText = (TextView) findViewById(R.id.TextZonaHoraria);
		final TextView mpText = (TextView) findViewById(R.id.TextMagnitudPenombra);
		final TextView mtText = (TextView) findViewById(R.id.TextMagnitudOmbra);
		final TextView gammaText = (TextView) findViewById(R.id.TextGamma);
		final TextView sarosText = (TextView) findViewById(R.id.TextSaros);
		final TextView maximText = (TextView) findViewById(R.id.TextMaxim);
		final TextView maximLabel = (TextView) findViewById(R.id.LabelMaxim);
		maximLabel.setText(getString(R.string.maxim) + ":");
		final LinearLayout u1Lay = (LinearLayout) findViewById(R.id.LayoutU1);
		final LinearLayout u2Lay = (LinearLayout) findViewById(R.id.LayoutU2);
		final LinearLayout u3Lay = (LinearLayout) findViewById(R.id.LayoutU3);
		final LinearLayout u4Lay = (LinearLayout) findViewById(R.id.LayoutU4);
		final TextView durPenumbraText = (TextView) findViewById(R.id.TextDuradaPenombra);
		final TextView durUmbraText = (TextView) findViewById(R.id.TextDuradaOmbra);
		final TextView durTotalText = (TextView) findViewById(R.id.TextDuradaTotalitat);
		final TextView labelDurUmbraText = (TextView) findViewById(R.id.LabelDuradaOmbra);
		final TextView labelDurTotalText = (TextView) findViewById(R.id.LabelDuradaTotalitat);
		
		durPenumbraText.setVisibility(View.GONE);
		durUmbraText.setVisibility(View.GONE);
		durTotalText.setVisibility(View.GONE);
		
		final TextView p1Text = (TextView) findViewById(R.id.TextP1);
		final TextView p4Text = (TextView) findViewById(R.id.TextP4);
		final TextView u1Text = (TextView) findViewById(R.id.TextU1);
		final TextView u2Text = (TextView) findViewById(R.id.TextU2);
		final TextView u3Text = (TextView) findViewById(R.id.TextU3);
		final TextView u4Text = (TextView) findViewById(R.id.TextU4);
		final TextView f1Text = (TextView) findViewById(R.id.TextF1);
		final TextView f2Text = (TextView) findViewById(R.id.TextF2);
		final TextView separationText = (TextView) findViewById(R.id.TextSeparacio);
		final TextView deltaTText = (TextView) findViewById(R.id.TextDeltaT);
		final TextView solARText = (TextView) findViewById(R.id.TextSolAR);
		final TextView solDecText = (TextView) findViewById(R.id.TextSolDec);
		final TextView solSdText = (TextView) findViewById(R.id.TextSolSd);
		final TextView solParalText = (TextView) findViewById(R.id.TextSolParal);
		final TextView moonARText = (TextView) findViewById(R.id.TextLlunaAR);
		final TextView moonDecText = (TextView) findViewById(R.id.TextLlunaDec);
		final TextView moonSdText = (TextView) findViewById(R.id.TextLlunaSd);
		final TextView moonParalText = (TextView) findViewById(R.id.TextLlunaParal);
		final TextView labelContactesOmbra = (TextView) findViewById(R.id.LabelContactesOmbra);
		
		// This local shadows the field, so the field keeps whatever showSolarLayout last stored.
		TimeZone timeZone;
		
		// In LOCAL mode times are shown in UTC. Otherwise the AppState zone is used and also
		// copied to Settings.timeZone. Settings.timeZoneName is set in both cases.
		if (AppState.timeZoneMode.equals(TimeZoneMode.LOCAL))
			timeZone = TimeZone.getTimeZone("UTC");
		else {
			timeZone = AppState.timeZone;
			Settings.timeZone = timeZone;
		}

		Settings.timeZoneName = timeZone.getDisplayName(Settings.displayLocale);
		
		EclipseCalculator lunarEclipse = (EclipseCalculator) LlistaEclipsis.currentEclipse;
		final double deltaT = lunarEclipse.deltaT;

		// The event's ΔT is made current in the shared DeltaT instance. A failure is only logged,
		// and the rest of the screen is still drawn.
		try {
			DeltaT.getInstance().setCurrent(deltaT);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The maximum is moved back by ΔT seconds before localizing. With ΔT = 69 s, a catalogue
		// maximum at 12:00:00 becomes 11:58:51 and is then shifted by the zone offset.
		final JulianDate utMaximum = lunarEclipse.position.addSeconds(-deltaT);
		utMaximum.setLocale(AstroTypes.fromCode(Settings.languageCode));
		final JulianDate localizedMaximum = utMaximum.withTimeZone(timeZone);
		
		final TextView notaDiaText = (TextView) findViewById(R.id.textNotaDia);
		
		// When P1 and P4 fall on different local days, a note gives both dates. Any exception in
		// this block just hides the note.
		try {
			final JulianDate start = LlistaEclipsis.currentEclipse.positions[0].withTimeZone(timeZone).addSeconds(-deltaT);
			final JulianDate end = LlistaEclipsis.currentEclipse.positions[1].withTimeZone(timeZone).addSeconds(-deltaT);
			
			start.setLocale(AstroTypes.fromCode(Settings.languageCode));
			end.setLocale(AstroTypes.fromCode(Settings.languageCode));
			
			if (start.getDay() != end.getDay()) {
				notaDiaText.setVisibility(View.VISIBLE);
				notaDiaText.setText(getString(R.string.eclipsiCom) + " " + start.getDay() + " " + start.getMonthName() + " " +
						getString(R.string.acaba) + " " + end.getDay() + " " + end.getMonthName());
			} else {
				notaDiaText.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			notaDiaText.setVisibility(View.GONE);
		}

		typeText.setText(this.getResources().getString(SearchHelper.getEclipseTypeRes(lunarEclipse.label, Settings.languageCode)).toUpperCase());
		dateText.setText(localizedMaximum.getDayName() + ", " + localizedMaximum.getDay() + " " + localizedMaximum.getMonthName() + " " + localizedMaximum.getYear());
		// The magnitude and gamma rows show getEccentricity, getY and getMeanMotion as the
		// calculator returns them. Gamma is fixed to four decimals with Locale.US, so its
		// separator is always a dot.
		mtText.setText(" " + lunarEclipse.getEccentricity());
		mpText.setText(" " + lunarEclipse.getY());
		gammaText.setText(" " + String.format(Locale.US, "%.4f", lunarEclipse.getMeanMotion()));
		deltaTText.setText(" " + lunarEclipse.deltaT);
		tzText.setText(timeZone.getDisplayName(Settings.displayLocale));
		sarosText.setText(" " + lunarEclipse.getPlanetCode() + " (" + lunarEclipse.satelliteCode + " " + this.getResources().getString(R.string.de) + " " + lunarEclipse.frameCode + ")");
		maximText.setText(" " + localizedMaximum.getSexagesimalValue());
		
		// Starts true. Only a missing U1 sets it false, and any present U2, U3 or U4 sets it back
		// to true. So the umbral contacts label is hidden only when all four contacts are missing.
		boolean umbreVisibles = true;
		
		// Contact times beyond this Julian day are not defined
		if (lunarEclipse.velocities[0].getJulianDay() > 3000000.0) {
			u1Lay.setVisibility(View.GONE);
			umbreVisibles = false;
		} else {
			// Each umbral contact is shifted back by ΔT, then put in the display zone, before its
			// sexagesimal form is shown.
			u1Text.setText(" " + lunarEclipse.velocities[0].addSeconds(-deltaT).withTimeZone(timeZone).getSexagesimalValue());
		}
		
		if (lunarEclipse.velocities[1].getJulianDay() > 3000000.0) {
			u2Lay.setVisibility(View.GONE);
		} else {
			u2Text.setText(" " + lunarEclipse.velocities[1].addSeconds(-deltaT).withTimeZone(timeZone).getSexagesimalValue());
			umbreVisibles = true;
		}
		
		if (lunarEclipse.velocities[2].getJulianDay() > 3000000.0) {
			u3Lay.setVisibility(View.GONE);
		} else {
			u3Text.setText(" " + lunarEclipse.velocities[2].addSeconds(-deltaT).withTimeZone(timeZone).getSexagesimalValue());
			umbreVisibles = true;
		}
		
		if (lunarEclipse.velocities[3].addSeconds(-deltaT).getJulianDay() > 3000000.0) {
			u4Lay.setVisibility(View.GONE);
		} else {
			u4Text.setText(" " + lunarEclipse.velocities[3].addSeconds(-deltaT).withTimeZone(timeZone).getSexagesimalValue());
			umbreVisibles = true;
		}
		
		// Penumbral duration is P4 minus P1 in days, times 360, giving degrees of hour angle at
		// 15° per hour. For example, a difference of 0.25 day gives 90°, which is 6 hours.
		durPenumbraText.setVisibility(View.VISIBLE);
		durPenumbraText.setText(new Angle(Math.toRadians(360.0 * (lunarEclipse.positions[1].getJulianDay() - lunarEclipse.positions[0].getJulianDay()))).hourString);
		labelDurUmbraText.setVisibility(View.GONE);
		labelDurTotalText.setVisibility(View.GONE);
		
		// A partial eclipse ("PL") adds the umbral duration, U4 − U1. A total one ("TL") also adds
		// totality, U3 − U2. Other labels show only the penumbral duration, because both extra
		// labels were hidden just above.
		if (lunarEclipse.label.equals("PL")) {
			durUmbraText.setVisibility(View.VISIBLE);
			labelDurUmbraText.setVisibility(View.VISIBLE);
			double durata = 360.0 * (lunarEclipse.velocities[3].getJulianDay() - lunarEclipse.velocities[0].getJulianDay());
			durUmbraText.setText(new Angle(Math.toRadians(durata)).hourString);
		} else if (lunarEclipse.label.equals("TL")) {
			durUmbraText.setVisibility(View.VISIBLE);
			labelDurUmbraText.setVisibility(View.VISIBLE);
			
			double durata = 360.0 * (lunarEclipse.velocities[3].getJulianDay() - lunarEclipse.velocities[0].getJulianDay());
			durUmbraText.setText(new Angle(Math.toRadians(durata)).hourString);
			
			labelDurTotalText.setVisibility(View.VISIBLE);
			durTotalText.setVisibility(View.VISIBLE);
			double durTotal = 360.0 * (lunarEclipse.velocities[2].getJulianDay() - lunarEclipse.velocities[1].getJulianDay());
			durTotalText.setText(new Angle(Math.toRadians(durTotal)).hourString);
		}
		
		if (!umbreVisibles)
			labelContactesOmbra.setVisibility(View.GONE);
		
		// P1 and P4 go through the same ΔT and zone shift as the umbral contacts.
		p1Text.setText(" " + lunarEclipse.positions[0].addSeconds(-deltaT).withTimeZone(timeZone).getSexagesimalValue());
		p4Text.setText(" " + lunarEclipse.positions[1].addSeconds(-deltaT).withTimeZone(timeZone).getSexagesimalValue());
		// F1 and F2 show getZ and getA with a degree sign.
		f1Text.setText(" " + lunarEclipse.getZ() + "°");
		f2Text.setText(" " + lunarEclipse.getA() + "°");
		// Rounded to four decimals before formatting. For example, 0.123456 becomes 1234.56,
		// rounds to 1235 and prints as 0.1235°.
		separationText.setText(" " + String.format(Locale.US, "%.4f", (double) Math.round(lunarEclipse.getSeparation() * 10000D) / 10000D) + "°");
		
		// Angle.precision is static and read by the Angle formatters. The position block is
		// therefore written with one extra digit, and the value is put back to 0 afterwards.
		Angle.precision = 1;
    	
		// Sun data come from epoch and Moon data from frame. The position longitude fills the
		// right ascension row and the latitude fills the declination row.
		solARText.setText(" " + lunarEclipse.epoch.position.getLongitude().formatHmsPrecise());
		solDecText.setText(" " + lunarEclipse.epoch.position.getLatitude().formatDms());
		try {
			// Semidiameter and parallax are filled in order inside one try. If the first call
			// throws, the parallax row keeps its layout text.
			solSdText.setText(" " + new Angle(Math.toRadians(lunarEclipse.epoch.getHorizontalParallax(localizedMaximum.getJulianDay()).degrees)).degreeString);
			solParalText.setText(" " + new Angle(Math.toRadians(lunarEclipse.epoch.getEarthParallax(localizedMaximum.getJulianDay()).degrees)).degreeString);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		moonARText.setText(" " + lunarEclipse.frame.position.getLongitude().formatHmsPrecise());
		moonDecText.setText(" " + lunarEclipse.frame.position.getLatitude().formatDms());
		try {
			moonSdText.setText(" " + new Angle(Math.toRadians(lunarEclipse.frame.getHorizontalParallax(lunarEclipse.position.getJulianDay()).degrees)).degreeString);
			moonParalText.setText(" " + new Angle(Math.toRadians(lunarEclipse.frame.getEarthParallax(lunarEclipse.position.getJulianDay()).degrees)).degreeString);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Angle.precision = 0;
	}
	
	/**
	 * Fills the screen for a solar eclipse or, when Settings.eventType is TRANSIT, for a planetary
	 * transit. Here positions[0] to [3] are P1 to P4 and velocities[0] to [3] are U1 to U4. It
	 * also stores the display zone in the timeZone field for the click handler.
	 */
	private void showSolarLayout() {	
		setContentView(R.layout.circustancies_generals_sol_layout);
		final ScrollView layoutSV = (ScrollView) this.findViewById(R.id.ScrollView01);
		final GestureDetectorCompat detector = new GestureDetectorCompat(layoutSV.getContext(), new GeneralsGestureListener(this));
		layoutSV.setOnTouchListener(new PerformClickTouchListener(this, detector));
		
		// Transitions
		final LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		final FrameLayout sceneRoot = (FrameLayout) this.findViewById(R.id.scene_root);
        sceneRoot.removeAllViews();
        
		final TextView magnitudText = (TextView) findViewById(R.id.TextMagnitud);
		final TextView gammaText = (TextView) findViewById(R.id.TextGamma);
		final TextView sarosText = (TextView) findViewById(R.id.TextSaros);
		// A colon is appended to the label. The solar branch below later replaces the whole text
		// with the saros values, and the transit branch hides the row.
		sarosText.setText(sarosText.getText() + ":");
		final TextView durationText = (TextView) findViewById(R.id.TextDurada);
		final TextView separationText = (TextView) findViewById(R.id.TextSeparacio);
		final TextView widthText = (TextView) findViewById(R.id.TextAmplada);
		final TextView maximNameText = (TextView) findViewById(R.id.TextMaximEclipsi);
		final LinearLayout maximLatLayout = (LinearLayout) findViewById(R.id.LayoutMaximLat);
		final LinearLayout maximLongLayout = (LinearLayout) findViewById(R.id.LayoutMaximLon);
		final LinearLayout maximAziLayout = (LinearLayout) findViewById(R.id.LayoutMaximAzi);
		final LinearLayout maximAltLayout = (LinearLayout) findViewById(R.id.LayoutMaximAl);
		final TextView moonDatesText = (TextView) findViewById(R.id.TextDadesLluna);
		final TextView mercuryDatesText = (TextView) findViewById(R.id.TextDadesMercuri);
		final TextView venusDatesText = (TextView) findViewById(R.id.TextDadesVenus);
		final LinearLayout separationLayout = (LinearLayout) findViewById(R.id.LayoutSeparacio);
		final LinearLayout sarosLayout = (LinearLayout) findViewById(R.id.LayoutSaros);
		final LinearLayout gammaLayout = (LinearLayout) findViewById(R.id.LayoutGamma);
		final LinearLayout magnitudLayout = (LinearLayout) findViewById(R.id.LayoutMagnitud);
		final LinearLayout durationLayout = (LinearLayout) findViewById(R.id.LayoutDurada);
		final LinearLayout widthLayout = (LinearLayout) findViewById(R.id.LayoutAmplada);
		final LinearLayout contactLayoutI = (LinearLayout) findViewById(R.id.LayoutI);
		final LinearLayout contactLayoutII = (LinearLayout) findViewById(R.id.LayoutII);
		final LinearLayout contactLayoutIII = (LinearLayout) findViewById(R.id.LayoutIII);
		final LinearLayout contactLayoutIV = (LinearLayout) findViewById(R.id.LayoutIV);
		final TextView contactsText = (TextView) findViewById(R.id.TextContactes);
		final TextView contact1Text = (TextView) findViewById(R.id.TextI);
		final TextView contact2Text = (TextView) findViewById(R.id.TextII);
		final TextView contact3Text = (TextView) findViewById(R.id.TextIII);
		final TextView contact4Text = (TextView) findViewById(R.id.TextIV);
		final LinearLayout p1Lay = (LinearLayout) findViewById(R.id.LayoutP1);
		final LinearLayout p2Lay = (LinearLayout) findViewById(R.id.LayoutP2);
		final LinearLayout p3Lay = (LinearLayout) findViewById(R.id.LayoutP3);
		final LinearLayout p4Lay = (LinearLayout) findViewById(R.id.LayoutP4);
		final LinearLayout u1Lay = (LinearLayout) findViewById(R.id.LayoutU1);
		final LinearLayout u2Lay = (LinearLayout) findViewById(R.id.LayoutU2);
		final LinearLayout u3Lay = (LinearLayout) findViewById(R.id.LayoutU3);
		final LinearLayout u4Lay = (LinearLayout) findViewById(R.id.LayoutU4);
		final TextView labelContactesOmbra = (TextView) findViewById(R.id.LabelContactesOmbra);
		final TextView labelContactesPenombra = (TextView) findViewById(R.id.LabelContactesPenombra);
		final TextView typeText = (TextView) findViewById(R.id.TextTipus);
		final TextView dateText = (TextView) findViewById(R.id.TextData);
		final TextView tzText = (TextView) findViewById(R.id.TextZonaHoraria);
		final TextView maximText = (TextView) findViewById(R.id.TextMaxim);
		final TextView maximLabel = (TextView) findViewById(R.id.LabelMaxim);

		maximLabel.setText(getString(R.string.maxim) + ":");

		final TextView p1Text = (TextView) findViewById(R.id.TextP1);
		final TextView p2Text = (TextView) findViewById(R.id.TextP2);
		final TextView p3Text = (TextView) findViewById(R.id.TextP3);
		final TextView p4Text = (TextView) findViewById(R.id.TextP4);
		final TextView u1Text = (TextView) findViewById(R.id.TextU1);
		final TextView u2Text = (TextView) findViewById(R.id.TextU2);
		final TextView u3Text = (TextView) findViewById(R.id.TextU3);
		final TextView u4Text = (TextView) findViewById(R.id.TextU4);
		final TextView deltaTText = (TextView) findViewById(R.id.TextDeltaT);
		final TextView longText = (TextView) findViewById(R.id.TextLongitud);
		final TextView latText = (TextView) findViewById(R.id.TextLatitud);
		final TextView aziText = (TextView) findViewById(R.id.TextAzimut);
		final TextView alText = (TextView) findViewById(R.id.TextAltura);
		final TextView solARText = (TextView) findViewById(R.id.TextSolAR);
		final TextView solDecText = (TextView) findViewById(R.id.TextSolDec);
		final TextView solSdText = (TextView) findViewById(R.id.TextSolSd);
		final TextView solParalText = (TextView) findViewById(R.id.TextSolParal);
		final TextView moonARText = (TextView) findViewById(R.id.TextLlunaAR);
		final TextView moonDecText = (TextView) findViewById(R.id.TextLlunaDec);
		final TextView moonSdText = (TextView) findViewById(R.id.TextLlunaSd);
		final TextView moonParalText = (TextView) findViewById(R.id.TextLlunaParal);

		final double deltaT = LlistaEclipsis.currentEclipse.deltaT;

		try {
			DeltaT.getInstance().setCurrent(deltaT);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Same zone rule as the lunar screen, but the result is kept in the field, and
		// Settings.timeZone is not updated here.
		if (AppState.timeZoneMode.equals(TimeZoneMode.LOCAL))
			timeZone = TimeZone.getTimeZone("UTC");
		else
			timeZone = AppState.timeZone;
			
		timeZone.getDisplayName(Settings.displayLocale);

		
		final JulianDate utMaximum = LlistaEclipsis.currentEclipse.position.addSeconds(-LlistaEclipsis.currentEclipse.deltaT);
		utMaximum.setLocale(AstroTypes.fromCode(Settings.languageCode));
		final JulianDate localizedMaximum = utMaximum.withTimeZone(timeZone);
		
		final TextView notaDiaText = (TextView) findViewById(R.id.textNotaDia);
		
		// The date note spans P1 to P4 and names an eclipse or a transit according to eventType.
		try {
			final JulianDate start = LlistaEclipsis.currentEclipse.positions[0].withTimeZone(timeZone).addSeconds(-deltaT);
			final JulianDate end = LlistaEclipsis.currentEclipse.positions[3].withTimeZone(timeZone).addSeconds(-deltaT);
			
			start.setLocale(AstroTypes.fromCode(Settings.languageCode));
			end.setLocale(AstroTypes.fromCode(Settings.languageCode));
			
			if (start.getDay() != end.getDay()) {
				notaDiaText.setVisibility(View.VISIBLE);
				
				if (Settings.eventType.name().equals(EventType.ECL_SOL.name()))
					notaDiaText.setText(getString(R.string.eclipsiCom) + " " + start.getDay() + " " + start.getMonthName() + " " +
							getString(R.string.acaba) + " " + end.getDay() + " " + end.getMonthName());
				else
					notaDiaText.setText(getString(R.string.transitCom) + " " + start.getDay() + " " + start.getMonthName() + " " +
							getString(R.string.acaba) + " " + end.getDay() + " " + end.getMonthName());
			} else {
				notaDiaText.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			notaDiaText.setVisibility(View.GONE);
		}
		
		// Cleared on every build of this screen, whether for an eclipse or a transit.
		Settings.transitFlag = false;
		
		// Transit branch: hides every eclipse-only row and shows the four contact rows, filled
		// from the records computed below.
		if (Settings.eventType.equals(EventType.TRANSIT)) {
			final SatelliteTrack currentTransit = (SatelliteTrack) LlistaEclipsis.currentEclipse;
			// The transit panel has no alternative, so sceneMinus and scenePlus are not reassigned
			// in this branch.
			final View transitView = inflater.inflate(R.layout.scene_but_tr, (ViewGroup) findViewById(R.id.scenetr));
			sceneRoot.addView(transitView);
			
			sarosLayout.setVisibility(View.GONE);
			gammaLayout.setVisibility(View.GONE);
			magnitudLayout.setVisibility(View.GONE);
			durationLayout.setVisibility(View.GONE);
			widthLayout.setVisibility(View.GONE);
			separationLayout.setVisibility(View.GONE);
			maximLongLayout.setVisibility(View.GONE);
			maximAltLayout.setVisibility(View.GONE);
			maximLatLayout.setVisibility(View.GONE);
			maximAziLayout.setVisibility(View.GONE);
			contactLayoutI.setVisibility(View.VISIBLE);
			contactLayoutIV.setVisibility(View.VISIBLE);
			contactsText.setVisibility(View.VISIBLE);
			labelContactesOmbra.setVisibility(View.GONE);
			labelContactesPenombra.setVisibility(View.GONE);
			p1Lay.setVisibility(View.GONE);
			p2Lay.setVisibility(View.GONE);
			p3Lay.setVisibility(View.GONE);
			p4Lay.setVisibility(View.GONE);
			u1Lay.setVisibility(View.GONE);
			u2Lay.setVisibility(View.GONE);
			u3Lay.setVisibility(View.GONE);
			u4Lay.setVisibility(View.GONE);
			
			try {
				currentTransit.computePhase(new Position(0.0, 0.0), true, false);

				contact1Text.setText(" " + currentTransit.records[0].sample(deltaT).withTimeZone(timeZone).getSexagesimalValue());

				// A NaN hour hides that contact's row. Contact II is tested on its sentinel and
				// contact III on its sampled value. An exception leaves the remaining contacts
				// unfilled and is only logged.
				if (Double.isNaN(currentTransit.records[1].getSentinel().getDecimalHour())) {
					contactLayoutII.setVisibility(View.GONE);
				} else {
					contactLayoutII.setVisibility(View.VISIBLE);
					contact2Text.setText(" " + currentTransit.records[1].sample(deltaT).withTimeZone(timeZone).getSexagesimalValue());
				}
				
				if (Double.isNaN(currentTransit.records[3].sample(deltaT).getDecimalHour())) {
					contactLayoutIII.setVisibility(View.GONE);
				} else {
					contactLayoutIII.setVisibility(View.VISIBLE);
					contact3Text.setText(" " + currentTransit.records[3].sample(deltaT).withTimeZone(timeZone).getSexagesimalValue());
				}
				
				contact4Text.setText(" " + currentTransit.records[4].sample(deltaT).withTimeZone(timeZone).getSexagesimalValue());
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// A label containing "V" shows the Venus data heading. Any other transit shows the
			// Mercury heading.
			if (currentTransit.label.contains("V"))
				venusDatesText.setVisibility(View.VISIBLE);
			else
				mercuryDatesText.setVisibility(View.VISIBLE);
			
			// Angular distance from the Sun's position to the planet's current position, formatted
			// in seconds.
			separationText.setText(" " + currentTransit.epoch.position.angularDistanceTo(currentTransit.bodyModel.currentPosition).formatSeconds());

			Angle.precision = 1;
			
			// The Moon rows are reused for the transiting planet's position, semidiameter and
			// parallax.
			moonARText.setText(" " + currentTransit.bodyModel.currentPosition.getLongitude().formatHmsPrecise());
			moonDecText.setText(" " + currentTransit.bodyModel.currentPosition.getLatitude().formatDms());
			try {
				moonSdText.setText(" " + new Angle(Math.toRadians(currentTransit.bodyModel.getHorizontalParallax(LlistaEclipsis.currentEclipse.position.getJulianDay()).degrees)).degreeString);
				moonParalText.setText(" " + new Angle(Math.toRadians(currentTransit.bodyModel.getEarthParallax(LlistaEclipsis.currentEclipse.position.getJulianDay()).degrees)).degreeString);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			Angle.precision = 0;
			
			// duration is multiplied by 360, the same day-to-hour-angle conversion as the
			// lunar durations. A zero result hides the duration row.
			final Angle transitDuration = new Angle(Math.toRadians(360.0 * currentTransit.duration));
			if (transitDuration.degrees == 0.0)
				durationLayout.setVisibility(View.GONE);
			else {
				durationLayout.setVisibility(View.VISIBLE);
				durationText.setText(" " + transitDuration.hourString);
			}
		} else {
			// Solar branch: currentEclipse must be a SolarEclipse. A new ShadowTrackBuilder is
			// attached to it each time this screen is built.
			final SolarEclipse currentEclipse = (SolarEclipse) LlistaEclipsis.currentEclipse;
			currentEclipse.track = new ShadowTrackBuilder(LlistaEclipsis.currentEclipse);

			View mainView;
			// Labels starting with "T" or "A" get two switchable panels, each pair with its own
			// layouts. Any other label gets the single scene_but_1p panel and leaves sceneMinus
			// and scenePlus as they were.
			if (currentEclipse.label.startsWith("T")) {
				if (primarySceneActive) {
					mainView = inflater.inflate(R.layout.scene_but_1, (ViewGroup) findViewById(R.id.scene1));
				} else {
					mainView = inflater.inflate(R.layout.scene_but_2,(ViewGroup) findViewById(R.id.scene2));
				}
		    	slideTransition.setSlideEdge(Gravity.BOTTOM);
				slideTransition.setDuration(500L);
				sceneMinus = Scene.getSceneForLayout(sceneRoot, R.layout.scene_but_1, this);
				scenePlus = Scene.getSceneForLayout(sceneRoot, R.layout.scene_but_2, this);
			} else if (currentEclipse.label.startsWith("A")) {
				if (primarySceneActive) {
					mainView = inflater.inflate(R.layout.scene_but_1a, (ViewGroup) findViewById(R.id.scene1));
				} else {
					mainView = inflater.inflate(R.layout.scene_but_2a,(ViewGroup) findViewById(R.id.scene2));
				}
		    	slideTransition.setSlideEdge(Gravity.BOTTOM);
				slideTransition.setDuration(500L);
				// Looked up again by id, this is the same view as sceneRoot.
				final ViewGroup root = (ViewGroup) findViewById(R.id.scene_root);
				sceneMinus = Scene.getSceneForLayout(root, R.layout.scene_but_1a, this);
				scenePlus = Scene.getSceneForLayout(root, R.layout.scene_but_2a, this);
			} else {
				mainView = inflater.inflate(R.layout.scene_but_1p, (ViewGroup) findViewById(R.id.scene1p));
			}

			sceneRoot.addView(mainView);
	
			moonDatesText.setVisibility(View.VISIBLE);
			maximNameText.setVisibility(View.VISIBLE);
			// Magnitude and gamma are rounded to four decimals. For example, 0.98765 becomes
			// 9876.5, rounds to 9877 and prints as 0.9877.
			magnitudText.setText(" " + ((double) Math.round(currentEclipse.greatestMagnitude * 10000D) / 10000D));
			gammaText.setText(" " + ((double) Math.round(currentEclipse.getMeanMotion() * 10000D) / 10000D));
			sarosText.setText(" " + currentEclipse.planetCode + " (" + currentEclipse.satelliteCode + " " + this.getResources().getString(R.string.de) + " " + currentEclipse.frameCode + ")");
			
			// duration is in seconds. Times 15/3600 gives degrees of hour angle, formatted in
			// minutes. For example, 240 s gives 1°, shown as 4m 00s.
			final Angle maximDuration = new Angle(Math.toRadians(15.0 * currentEclipse.duration / 3600));
			if (maximDuration.degrees == 0.0)
				durationLayout.setVisibility(View.GONE);
			else
				durationText.setText(" " + maximDuration.minuteString);
	
			// Path width is hidden when it is zero or when the label starts with "A". Otherwise it
			// is printed as the raw double.
			if ((currentEclipse.pathWidth == 0.0) || currentEclipse.label.startsWith("A"))
				widthLayout.setVisibility(View.GONE);
			else
				widthText.setText(" " + String.valueOf(currentEclipse.pathWidth));
	
			Angle.precision = 1;
			
			moonARText.setText(" " + currentEclipse.frame.position.getLongitude().formatHmsPrecise());
			moonDecText.setText(" " + currentEclipse.frame.position.getLatitude().formatDms());
			try {
				moonSdText.setText(" " + new Angle(Math.toRadians(currentEclipse.frame.getHorizontalParallax(LlistaEclipsis.currentEclipse.position.getJulianDay()).degrees)).degreeString);
				moonParalText.setText(" " + new Angle(Math.toRadians(currentEclipse.frame.getEarthParallax(LlistaEclipsis.currentEclipse.position.getJulianDay()).degrees)).degreeString);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Sun block shared by eclipses and transits, again printed with one extra digit before
		// precision returns to 0.
		Angle.precision = 1;
		
		solARText.setText(" " + LlistaEclipsis.currentEclipse.epoch.position.getLongitude().formatHmsPrecise());
		solDecText.setText(" " + LlistaEclipsis.currentEclipse.epoch.position.getLatitude().formatDms());
		try {
			solSdText.setText(" " + new Angle(Math.toRadians(LlistaEclipsis.currentEclipse.epoch.getHorizontalParallax(LlistaEclipsis.currentEclipse.position.getJulianDay()).degrees)).degreeString);
			solParalText.setText(" " + new Angle(Math.toRadians(LlistaEclipsis.currentEclipse.epoch.getEarthParallax(LlistaEclipsis.currentEclipse.position.getJulianDay()).degrees)).degreeString);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Angle.precision = 0;
				
		// Both data blocks are made visible for either event kind.
		findViewById(R.id.blocSol).setVisibility(View.VISIBLE);
		findViewById(R.id.blocLluna).setVisibility(View.VISIBLE);
	
		// The type text is looked up from the label and language. Unlike on the lunar screen, it
		// keeps its case.
		typeText.setText(this.getResources().getString(SearchHelper.getEclipseTypeRes(((SolarEclipse) LlistaEclipsis.currentEclipse).label, Settings.languageCode)));
		dateText.setText(localizedMaximum.getDayName() + ", " + localizedMaximum.getDay() + " " + localizedMaximum.getMonthName() + " " + localizedMaximum.getYear());
		tzText.setText(timeZone.getDisplayName(Settings.displayLocale));
		deltaTText.setText(" " + ((SolarEclipse) LlistaEclipsis.currentEclipse).deltaT);
		maximText.setText(localizedMaximum.getSexagesimalValue());
		
		// Same rule as the lunar screen: the umbral label is hidden only when U1 to U4 are all
		// missing.
		boolean ombresVisibles = true;
		
		// Contact times beyond this Julian day are not defined
		if (((SolarEclipse) LlistaEclipsis.currentEclipse).positions[0].getJulianDay() > 3000000.0) {
			p1Lay.setVisibility(View.GONE);
		} else {
			// P1 to P4 are shifted by ΔT and the zone in the same way as the lunar contacts.
			p1Text.setText(" " + ((SolarEclipse) LlistaEclipsis.currentEclipse).positions[0].addSeconds(-deltaT).withTimeZone(timeZone).getSexagesimalValue());
		}
		
		if (((SolarEclipse) LlistaEclipsis.currentEclipse).positions[1].getJulianDay() > 3000000.0) {
			p2Lay.setVisibility(View.GONE);
		} else {
			p2Text.setText(" " + ((SolarEclipse) LlistaEclipsis.currentEclipse).positions[1].addSeconds(-deltaT).withTimeZone(timeZone).getSexagesimalValue());
		}
		
		if (((SolarEclipse) LlistaEclipsis.currentEclipse).positions[2].getJulianDay() > 3000000.0) {
			p3Lay.setVisibility(View.GONE);
		} else {
			p3Text.setText(" " + ((SolarEclipse) LlistaEclipsis.currentEclipse).positions[2].addSeconds(-deltaT).withTimeZone(timeZone).getSexagesimalValue());
		}
		
		if (((SolarEclipse) LlistaEclipsis.currentEclipse).positions[3].getJulianDay() > 3000000.0) {
			p4Lay.setVisibility(View.GONE);
		} else {
			p4Text.setText(" " + ((SolarEclipse) LlistaEclipsis.currentEclipse).positions[3].addSeconds(-deltaT).withTimeZone(timeZone).getSexagesimalValue());
		}
		
		if (((SolarEclipse) LlistaEclipsis.currentEclipse).velocities[0].getJulianDay() > 3000000.0) {
			u1Lay.setVisibility(View.GONE);
			ombresVisibles = false;
		} else {
			u1Text.setText(" " + ((SolarEclipse) LlistaEclipsis.currentEclipse).velocities[0].addSeconds(-deltaT).withTimeZone(timeZone).getSexagesimalValue());
		}
		
		if (((SolarEclipse) LlistaEclipsis.currentEclipse).velocities[1].getJulianDay() > 3000000.0) {
			u2Lay.setVisibility(View.GONE);
		} else {
			u2Text.setText(" " + ((SolarEclipse) LlistaEclipsis.currentEclipse).velocities[1].addSeconds(-deltaT).withTimeZone(timeZone).getSexagesimalValue());
			ombresVisibles = true;
		}
		
		if (((SolarEclipse) LlistaEclipsis.currentEclipse).velocities[2].getJulianDay() > 3000000.0) {
			u3Lay.setVisibility(View.GONE);
		} else {
			u3Text.setText(" " + ((SolarEclipse) LlistaEclipsis.currentEclipse).velocities[2].addSeconds(-deltaT).withTimeZone(timeZone).getSexagesimalValue());
			ombresVisibles = true;
		}
		
		if (((SolarEclipse) LlistaEclipsis.currentEclipse).velocities[3].getJulianDay() > 3000000.0) {
			u4Lay.setVisibility(View.GONE);
		} else {
			u4Text.setText(" " + ((SolarEclipse) LlistaEclipsis.currentEclipse).velocities[3].addSeconds(-deltaT).withTimeZone(timeZone).getSexagesimalValue());
			ombresVisibles = true;
		}
		
		if (!ombresVisibles) {
			labelContactesOmbra.setVisibility(View.GONE);
		}
		
		// For transits, the text of the point-of-greatest-eclipse rows is hidden. Their row
		// layouts were already hidden in the transit branch.
		if (Settings.eventType.equals(EventType.TRANSIT)) {
			longText.setVisibility(View.GONE);
			latText.setVisibility(View.GONE);
			aziText.setVisibility(View.GONE);
			alText.setVisibility(View.GONE);
		} else {
			// The catalogue holds the ephemeris longitude; the true one is shifted by ΔT.
			longText.setText(" " + new Angle(Math.toRadians(Angles.correctLongitude(((SolarEclipse) LlistaEclipsis.currentEclipse).maximumPosition.getLongitude().degrees, deltaT))).formatDmsHemisphere(true));
			latText.setText(" " + ((SolarEclipse) LlistaEclipsis.currentEclipse).maximumPosition.getLatitude().formatDmsHemisphere(false));
			// Azimuth and altitude are read from epoch.auxPosition and printed with one decimal.
			aziText.setText(" " + ((SolarEclipse) LlistaEclipsis.currentEclipse).epoch.auxPosition.getLongitude().formatDegrees(1));
			alText.setText(" " +((SolarEclipse) LlistaEclipsis.currentEclipse).epoch.auxPosition.getLatitude().formatDegrees(1));
		}
	}
	
	/**
	 * Moves one entry forward and reloads. At the last entry the index stays put and the same
	 * event is reloaded. For a list of 5 at index 4, min(5, 4) = 4.
	 */
	public void nextEclipse() {
		eclipseIndex = Math.min(eclipseIndex + 1, eclipseList.size() - 1);
		loadEclipse();
	}
	
	@Override
	public void onClick(View v) {
	}
	
	/**
	 * Handles the panel buttons by view id, with one id set per Settings.eventType. The lunar
	 * screen adds the crater table, and the solar and transit screen adds the limb and sky views.
	 * Ids not listed do nothing.
	 */
	public void onClickFromXML(View v) {
		if (Settings.eventType.equals(EventType.ECL_LLUNA)) {
			switch (v.getId()) {
				case R.id.buttonOmbra:
					// The Earth's shadow simulation receives the P1 and P4 Julian days as stored,
					// without the ΔT shift applied to the displayed times.
					ActivityLauncher.startSimuOmbraTerra(this, ((EclipseCalculator) LlistaEclipsis.currentEclipse).positions[0].getJulianDay(), ((EclipseCalculator) LlistaEclipsis.currentEclipse).positions[1].getJulianDay());
					break;
				case R.id.buttonMes:
					// Changing panels also updates primarySceneActive, so a later rebuild inflates
					// the panel now shown.
					TransitionManager.go(scenePlus, slideTransition);
					primarySceneActive = false;
					break;
				case R.id.buttonMenys:
					TransitionManager.go(sceneMinus, slideTransition);
					primarySceneActive = true;
					break;
				case R.id.butDeltaT:
					ActivityLauncher.startDeltaTdialog(this);
					break;
				case R.id.buttonCraters:
					ActivityLauncher.startCratersTable(this);
					break;
				case R.id.buttonCircumstanciesLocals:
					// Local circumstances open the place selector, starting from the initial
					// country and city held in AppState.
					ActivityLauncher.startSeleccioLocalitat(this, false, false, AppState.initialCountry, AppState.initialCity, true);
					break;
				case R.id.buttonMapa:
					// buttonMapa loads its map through MapaLoadTask. buttonVisibilitat opens the
					// visibility map tagged "lluna" here and "sol" on the solar screen.
					new MapaLoadTask(this).execute();
					break;
				case R.id.buttonVisibilitat:
					ActivityLauncher.startMapa(this, "lluna");
					break;
				case R.id.butSaros:
					// Mostrar missatge informatiu
					AppState.sarosFilter = true;
					
					// AppState.sarosFilter is set before this dialog appears, whichever button is
					// then pressed. The title names the saros from getPlanetCode, and the two
					// listeners handle cancel and confirm.
					AlertDialog.Builder ad = new AlertDialog.Builder(this);
					ad.setTitle(this.getResources().getString(R.string.saros) + " " + ((EclipseCalculator) LlistaEclipsis.currentEclipse).getPlanetCode());
					ad.setMessage(this.getResources().getString(R.string.sarosMes));
			        
			        ad.setNegativeButton(android.R.string.cancel, new GeneralsDismissClickListener(this));
			        ad.setPositiveButton(android.R.string.ok, new LunarSarosClickListener(this));
			        ad.create().show();
			        break;
			}
		} else {
			switch (v.getId()) {
				case R.id.buttonOmbra:
					// Passes the point of greatest eclipse as longitude and latitude in degrees,
					// taken directly from maximumPosition.
					ActivityLauncher.startMapaGoogle(this, ((SolarEclipse) LlistaEclipsis.currentEclipse).maximumPosition.getLongitude().degrees, ((SolarEclipse) LlistaEclipsis.currentEclipse).maximumPosition.getLatitude().degrees, false, false, false, ScreenType.OMBRA);
					break;
				case R.id.buttonLimb:
					// The limb view gets the point of greatest eclipse, the maximum's Julian day
					// and the timeZone field, which showSolarLayout must have set beforehand.
					ActivityLauncher.startLimbLluna(this, ((SolarEclipse) LlistaEclipsis.currentEclipse).maximumPosition.getLongitude().degrees, ((SolarEclipse) LlistaEclipsis.currentEclipse).maximumPosition.getLatitude().degrees, ((SolarEclipse) LlistaEclipsis.currentEclipse).position.getJulianDay(), getResources().getString(R.string.maximEclipsi), timeZone);
					break;
				case R.id.buttonCel:
					// the sky of the point of greatest eclipse: its true longitude, as TextLongitud shows it
					ActivityLauncher.startCel(this, Angles.correctLongitude(((SolarEclipse) LlistaEclipsis.currentEclipse).maximumPosition.getLongitude().degrees, LlistaEclipsis.currentEclipse.deltaT), ((SolarEclipse) LlistaEclipsis.currentEclipse).maximumPosition.getLatitude().degrees, ((SolarEclipse) LlistaEclipsis.currentEclipse).position.getJulianDay(), getResources().getString(R.string.maximEclipsi), timeZone);
					break;
				case R.id.buttonMes:
					TransitionManager.go(scenePlus, slideTransition);
					primarySceneActive = false;
					break;
				case R.id.buttonMenys:
					TransitionManager.go(sceneMinus, slideTransition);
					primarySceneActive = true;
					break;
				case R.id.butDeltaT:
					ActivityLauncher.startDeltaTdialog(this);
					break;
				case R.id.buttonCircumstanciesLocals:
					ActivityLauncher.startSeleccioLocalitat(this, false, false, AppState.initialCountry, AppState.initialCity, true);
					break;
				case R.id.buttonVisibilitat:
					ActivityLauncher.startMapa(this, "sol");
					break;
				case R.id.buttonMapa:
					new MapaLoadTask(this).execute();
					break;
				case R.id.butSaros:
					// Mostrar missatge informatiu
					AppState.sarosFilter = true;
					
					AlertDialog.Builder ad = new AlertDialog.Builder(this);
					ad.setTitle(this.getResources().getString(R.string.saros) + " " + ((SolarEclipse) LlistaEclipsis.currentEclipse).planetCode);
					ad.setMessage(this.getResources().getString(R.string.sarosMes));
			        
			        ad.setNegativeButton(android.R.string.cancel, new CancelClickListener(this));
			        ad.setPositiveButton(android.R.string.ok, new SolarSarosClickListener(this));
			        ad.create().show();
			        break;
			}
		}
	}
	
	/**
	 * The launching intent must carry "index" and "llista"; without extras, getExtras returns null
	 * and the first read throws. The screen is drawn from LlistaEclipsis.currentEclipse and
	 * Settings.eventType as the caller left them, not from the list entry.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		eclipseIndex = extras.getInt("index");
		// Unchecked cast of the serialized list. It may be null, which the toast check below
		// allows for.
		eclipseList = (ArrayList<NamedCode>) extras.getSerializable("llista");
		
		// Starts the background computation for the event that is already loaded.
		LlistaEclipsis.startComputation();
		
		// The swipe help toast is shown only while the AppState flag is set, and the flag is
		// cleared after one display. It is skipped when no list was passed.
		if (AppState.showHelpToast && (eclipseList != null)) {
			final View toastRoot = getLayoutInflater().inflate(R.layout.custom_toast_layout, (ViewGroup) findViewById(R.id.relativeLayout1));
			final ImageView image = (ImageView) toastRoot.findViewById(R.id.imageToast);
			final TextView text = (TextView) toastRoot.findViewById(R.id.textToast);
			final Toast toast = Toast.makeText(getApplicationContext(), null, Toast.LENGTH_SHORT);
			
			image.setImageResource(R.drawable.iconfinder_two_finger_swipe_left);
			text.setText(getResources().getString(R.string.helpLlista));
			toast.setView(toastRoot);
			toast.show();
			
			AppState.showHelpToast = false;
		}
    	
		if (Settings.eventType.equals(EventType.ECL_LLUNA)) {
			showLunarLayout();
		} else {
			showSolarLayout();
		}
	}
	
	/**
	 * menuEvent is shown only for events not in the past. The maximum's Julian day is compared
	 * with today's Julian day number from Time. For example, a maximum at 2460000.5 against a
	 * current day of 2460100 hides the item.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		this.getMenuInflater().inflate(R.menu.menu_query_config_home, menu);

		Time now = new Time();
		now.setToNow();
		double jdm = LlistaEclipsis.currentEclipse.position.getJulianDay();
		double jdn = Time.getJulianDay(System.currentTimeMillis(), now.gmtoff);
		if (jdm < jdn) {
			menu.findItem(R.id.menuEvent).setVisible(false);
		} else {
			menu.findItem(R.id.menuEvent).setVisible(true);
		}

		return true;
	}
	
	/**
	 * Cancels the computation tied to this screen and resets the static panel choice, so a fresh
	 * screen starts with panel 1.
	 */
	@Override
    public void onDestroy() {
		super.onDestroy();
		
		LlistaEclipsis.computeTask.cancel(true);
		primarySceneActive = true;
	}
	
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		return false;
	}
	
	/**
	 * The two menus match except for the ScreenState passed and the help page. menuHome starts the
	 * intro and finishes every activity in this task's affinity.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (Settings.eventType.equals(EventType.ECL_LLUNA)) {
			switch (item.getItemId())
			{
				case R.id.menuHome:
					ActivityLauncher.startIntro(this);
					androidx.core.app.ActivityCompat.finishAffinity(this);
					return true;
				case R.id.menuEvent:
					ActivityLauncher.startCalendari(this, ScreenState.CGENERALS_LLUNA, eclipseList);
					return true;
				case R.id.menuConfig:
					ActivityLauncher.startConfiguracio(this, ScreenState.CGENERALS_LLUNA);
					return true;
				case R.id.menuQuery:
					ActivityLauncher.startHelp(this, R.raw.guia_circumstancies_generals_lluna);
					return true;
			}
		} else {
			switch (item.getItemId())
			{
				case R.id.menuHome:
					ActivityLauncher.startIntro(this);
					androidx.core.app.ActivityCompat.finishAffinity(this);
					return true;
				case R.id.menuEvent:
					ActivityLauncher.startCalendari(this, ScreenState.CGENERALS_SOL, eclipseList);
					return true;
				case R.id.menuConfig:
					ActivityLauncher.startConfiguracio(this, ScreenState.CGENERALS_SOL);
					return true;
				case R.id.menuQuery:
					ActivityLauncher.startHelp(this, R.raw.guia_circumstancies_generals_sol);
					return true;
			}
		}
		
		return false;
	}
	
	/**
	 * On return to this screen, restarts the computation unless the event is marked dirty. It then
	 * finishes and relaunches the activity, so onCreate redraws everything from the current
	 * settings.
	 */
	@Override
	public void onRestart() {
		super.onRestart();
		
		if (!(LlistaEclipsis.currentEclipse.dirty)) {
			LlistaEclipsis.startComputation();
		}
		
		Intent intent = getIntent();
		finish();
		// The extras are rewritten because eclipseIndex may have moved since the original intent
		// was built.
		intent.putExtra("index", eclipseIndex);
		intent.putExtra("llista", eclipseList);
		startActivity(intent);
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	/**
	 * Moves one entry back and reloads. At index 0 the index stays at 0 and the same event is
	 * reloaded.
	 */
	public void previousEclipse() {
		eclipseIndex = Math.max(eclipseIndex - 1, 0);
		loadEclipse();
	}
}
