/*
 * Activity that plays back one solar eclipse or transit as seen from the selected observer,
 * drawing an orange central disc and a black disc for the other body, with time, azimuth, altitude
 * and, for eclipses, magnitude. Settings.eventType picks whether eclipseData or transitData is
 * used. onCreate computes the local contact times, and currentTime is the single instant that
 * updateDisplay and drawOverlay render. The slider, the maximum button and onResume set
 * currentTime and then redraw. Live mode locks the slider and maximum button; its timer is
 * cancelled in onStop and onDestroy and started again through updateLiveMode in onResume.
 */
package com.main;

import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.tan;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import astro.Angle;
import astro.SkyPosition;
import calcEclipsi2.src.R;
import eclipse.SatelliteTrack;
import eclipse.SolarEclipse;
import java.io.InputStream;
import utils.Angles;
import utils.DeltaT;
import utils.JulianDate;
import utils.SolarCalc;

public class SimuSol extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {

	private TextView timeText;
	private TextView azimuthText;
	private TextView altitudeText;
	private TextView magnitudeText;
	private FrameLayout circleFrame;
	private CheckBox pathCheckBox;
	CheckBox liveCheckBox;
	View maximButton;
	/**
	 * Centre and radius of the orange disc in pixels, and scale as pixels per arcsecond of disc
	 * size; no method of this class assigns them, so they start at 0.
	 */
	float centerX;
	float centerY;
	float radius;
	double scale;
	int layoutHeight;
	int layoutWidth;
	LinearLayout linearLayout;
	/**
	 * The instant being shown, a Julian day on the same scale as the contact times; every redraw
	 * reads it.
	 */
	double currentTime;
	SatelliteTrack transitData;
	SolarEclipse eclipseData;
	private View markerView;
	double startTime;
	double endTime;
	/**
	 * Bounds of the central phase; the corona can be drawn only between them.
	 */
	private double centralStart;
	private double centralEnd;
	SeekBar timeSeekBar;
	/**
	 * Index 0 is shown as azimuth and index 1 as altitude.
	 */
	private Angle[] positions = null;
	private double magnitude = 0;
	/**
	 * Loaded from the corona.gif asset only for eclipses; it stays null for transits.
	 */
	private Bitmap coronaBitmap = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.simu_sol_layout);

		circleFrame = (FrameLayout) findViewById(R.id.FrameCercle);
		linearLayout = (LinearLayout) findViewById(R.id.LinearLayout02);
		TextView timezoneText = (TextView) findViewById(R.id.TextZonaHoraria);

		// Registered before any drawing; the listener gets this activity and is called on each
		// global layout of circleFrame.
		circleFrame.getViewTreeObserver().addOnGlobalLayoutListener(new SimuSolLayoutListener(this));

			// Only the field matching the event type is set; the other stays null. Every later
			// branch must test Settings.eventType the same way before using one of them.
			switch (Settings.eventType) {
			case ECL_SOL:
				eclipseData = (SolarEclipse) LlistaEclipsis.currentEclipse;
				break;
			case TRANSIT:
				transitData = (SatelliteTrack) LlistaEclipsis.currentEclipse;
				break;
			}

		maximButton = findViewById(R.id.buttonMaxim);
		maximButton.setOnClickListener(this);
		View northZenitButton = findViewById(R.id.buttonNordZenit);

		// AppState.northUp is static, so the N/Z choice carries over between openings of this
		// screen.
		if (AppState.northUp)
			((Button)findViewById(R.id.buttonNordZenit)).setText("N");
		else
			((Button)findViewById(R.id.buttonNordZenit)).setText("Z");

		northZenitButton.setOnClickListener(this);

		findViewById(R.id.buttonMaxim).setOnClickListener(this);
		AssetManager mngr = getAssets();

		TextView localitatText = (TextView) findViewById(R.id.TextLocalSimu);
		localitatText.setText(SeleccioLocalitat.observerPosition.getName() + " ("
				+ SeleccioLocalitat.observerPosition.getLabel() + ")");

		timeText = (TextView) findViewById(R.id.TextTempsSimu);
		azimuthText = (TextView) findViewById(R.id.TextAzi);
		altitudeText = (TextView) findViewById(R.id.TextAlt);
		magnitudeText = (TextView) findViewById(R.id.TextEnfSimu);

		TextView enfLabel = (TextView) findViewById(R.id.labelEnf);
		pathCheckBox = (CheckBox) findViewById(R.id.pathCheck);
		pathCheckBox.setOnClickListener(this);
		liveCheckBox = (CheckBox) findViewById(R.id.liveCheck);
		liveCheckBox.setOnClickListener(this);

		// contacts[0] and contacts[4] bound the slider, and contacts[1] and contacts[3] bound the
		// phase where the corona is drawn. If computePhase throws, all four times stay 0.
		try {
			if (Settings.eventType.equals(EventType.ECL_SOL)) {
				InputStream coronaStream = mngr.open("corona.gif");
				coronaBitmap = BitmapFactory.decodeStream(coronaStream);
				coronaStream.close();
				eclipseData.computePhase(SeleccioLocalitat.observerPosition, false, false);
				startTime = eclipseData.records[0].getSentinel().getJulianDay();
				endTime = eclipseData.records[4].getSentinel().getJulianDay();
				centralStart = eclipseData.records[1].getSentinel().getJulianDay();
				centralEnd = eclipseData.records[3].getSentinel().getJulianDay();
				magnitudeText.setVisibility(View.VISIBLE);
				enfLabel.setVisibility(View.VISIBLE);
				pathCheckBox.setVisibility(View.GONE);
			} else {
				transitData.computePhase(SeleccioLocalitat.observerPosition, false, false);
				startTime = transitData.records[0].getSentinel().getJulianDay();
				endTime = transitData.records[4].getSentinel().getJulianDay();
				centralStart = transitData.records[1].getSentinel().getJulianDay();
				centralEnd = transitData.records[3].getSentinel().getJulianDay();
				magnitudeText.setVisibility(View.GONE);
				enfLabel.setVisibility(View.GONE);
				pathCheckBox.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The simulation opens at contact I, or at Julian day 0 if computePhase failed.
		currentTime = startTime;

		double localDate = 0;
		try {

			// Despite its name, timezone holds the event's deltaT; DeltaT's shared instance is set
			// to it before currentTime is shifted.
			double timezone =LlistaEclipsis.currentEclipse.deltaT;

			DeltaT.getInstance().setCurrent(timezone);
			localDate = Angles.julianDayWithOffset(currentTime, timezone);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// If the shift failed, localDate stays 0 and the clock text shows Julian day 0.
		JulianDate jdLocal = new JulianDate(localDate).withTimeZone(Settings.timeZone);
		Settings.timeZoneName = Settings.timeZone.getDisplayName(Settings.displayLocale);
		timezoneText.setText(Settings.timeZoneName);

		try {
			if (Settings.eventType.equals(EventType.ECL_SOL)) {
				positions = eclipseData.epoch.getCoordinatesArray(currentTime, SeleccioLocalitat.observerPosition, false);
				eclipseData.computeMagnitude(currentTime, SeleccioLocalitat.observerPosition);
				magnitude = eclipseData.magnitude;
				// Now in UTC, moved forward by deltaT seconds onto the contacts' scale; live mode
				// is offered only until tolerance (1/144 day, 10 minutes) past contact IV.
				double nowUTC0 = SearchHelper.currentDateTime(EclipseContract.utcZone).addSeconds(eclipseData.deltaT).getJulianDay() + zeroOffset;
				if (nowUTC0 < endTime + tolerance)
					liveCheckBox.setVisibility(View.VISIBLE);
			} else {
				positions = transitData.epoch.getCoordinatesArray(currentTime, SeleccioLocalitat.observerPosition, false);
				double nowUTC0 = SearchHelper.currentDateTime(EclipseContract.utcZone).addSeconds(transitData.deltaT).getJulianDay() + zeroOffset;
				if (nowUTC0 < endTime + tolerance)
					liveCheckBox.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		timeText.setText(jdLocal.getSexagesimalValue());
		azimuthText.setText(positions[0].formatWholeDegrees());
		altitudeText.setText(positions[1].formatWholeDegrees());
		// Rounds to one decimal: 0.874 → 8.74 → 9 → 0.9.
		magnitudeText.setText(String.valueOf(Math.round(magnitude * 10) / 10.0));

		timeSeekBar = (SeekBar) findViewById(R.id.SeekBar01);
		timeSeekBar.setOnSeekBarChangeListener(this);

		// Starts from an empty frame so the first drawOverlay adds the only discs.
		circleFrame.removeAllViews();
		try {
			drawOverlay();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (liveCheckBox.isChecked() && !fromUser) return; // the live timer has set the time itself
		currentTime = startTime + (endTime - startTime) * progress / seekBar.getMax();
		updateDisplay();
	}

	/**
	 * Returns {x, y, r} in pixels for the black disc at tTT: r is scale times the getParallax
	 * angle in arcseconds, and x, y are the centre minus the offset from SkyPosition.offsetNorth
	 * between frame and epoch coordinates. For a transit body whose radius equals 2439700.0 the
	 * drawn radius is multiplied by 1.5.
	 */
	private float[] computeScreenPosition(double tTT) throws Exception {
		double diameterArcsec;
		SkyPosition sunPosition;
		SkyPosition localPosition;
		float screenRadius;

		if (Settings.eventType.equals(EventType.ECL_SOL)) {
			diameterArcsec = eclipseData.frame.getParallax(tTT, SeleccioLocalitat.observerPosition).degrees * 3600.0;
			sunPosition = eclipseData.frame.getCoordinates(tTT, SeleccioLocalitat.observerPosition);
			localPosition = eclipseData.epoch.getCoordinates(tTT, SeleccioLocalitat.observerPosition);
			screenRadius = (float) (scale * diameterArcsec);
		} else {
			diameterArcsec = transitData.bodyModel.getParallax(tTT, SeleccioLocalitat.observerPosition).degrees
					* 3600.0;
			sunPosition = transitData.bodyModel.getCoordinates(tTT, SeleccioLocalitat.observerPosition);
			localPosition = transitData.epoch.getCoordinates(tTT, SeleccioLocalitat.observerPosition);
			screenRadius = (float) (scale * diameterArcsec);
			if (transitData.bodyModel.radius == 2439700.0D) {
				screenRadius *= 1.5f;
			}
		}
		double diffRa = sunPosition.getLongitude().degrees;
		double diffDec = sunPosition.getLatitude().degrees;
		// The last argument is 3600 × (one radian in degrees) × scale, about 206265 × scale.
		double[] dNorthOrZenith = SkyPosition.offsetNorth(diffRa, diffDec,
				localPosition.getLongitude().degrees, localPosition.getLatitude().degrees, 3600.0 * Math.toDegrees(1.0)
						* scale);
		double pixelX = centerX - dNorthOrZenith[0];
		double pixelY = centerY - dNorthOrZenith[1];
		return new float[] { (float) pixelX, (float) pixelY, screenRadius };
	}

	private void setTextColors(int color) {
		azimuthText.setTextColor(color);
		altitudeText.setTextColor(color);
		timeText.setTextColor(color);
	}

	/**
	 * Recomputes the clock time, azimuth, altitude and, for eclipses, magnitude for currentTime,
	 * then redraws. If the coordinate step throws, the previous positions stay and are shown
	 * again.
	 */
	final void updateDisplay() {
		double localTime = 0;
		try {
			localTime = Angles.julianDayWithOffset(currentTime, LlistaEclipsis.currentEclipse.deltaT);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		try {
			if (Settings.eventType.equals(EventType.ECL_SOL)) {
				positions = eclipseData.epoch.getCoordinatesArray(currentTime, SeleccioLocalitat.observerPosition, false);
				eclipseData.computeMagnitude(currentTime, SeleccioLocalitat.observerPosition);
				magnitude = eclipseData.magnitude;
			} else {
				positions = transitData.epoch.getCoordinatesArray(currentTime, SeleccioLocalitat.observerPosition, false);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		int textColor = Color.WHITE;

		// A negative altitude turns the three texts red, marking a position below the horizon.
		if (positions[1].degrees < 0)
			textColor = Color.RED;
		setTextColors(textColor);
		JulianDate displayDate = new JulianDate(localTime).withTimeZone(Settings.timeZone);
		timeText.setText(displayDate.getSexagesimalValue());
		azimuthText.setText(positions[0].formatWholeDegrees());
		altitudeText.setText(positions[1].formatWholeDegrees());
		magnitudeText.setText(String.valueOf(Math.round(magnitude * 10) / 10.0));

		try {
			drawOverlay();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * The value is in milliseconds, despite its name. deltaT is in seconds, hence /86400 to get
	 * days. Example: 0.5 day left → 43,200,000 ms, ticking every second.
	 */
	private CountDownTimer startLiveTimer() {
		double nowLocal = SearchHelper.currentDateTime(EclipseContract.utcZone).getJulianDay();
		// Contact IV is moved onto UTC by subtracting deltaT/86400 days, and the days left are
		// turned into milliseconds.
		long remainingMins = (long)((endTime - LlistaEclipsis.currentEclipse.deltaT/86400.0 -nowLocal - zeroOffset)*(24L*60L*60*1000L));
		return new SimuSolTimer(this, remainingMins, 1000L).start();
	}

	/**
	 * Turning live on is refused, with a toast, while now is more than 10 minutes before contact
	 * I; otherwise the slider and maximum button are locked and a timer is started. Turning it off
	 * unlocks them, stops the timer and moves the slider to currentTime, which redraws through
	 * onProgressChanged when the position changes.
	 */
	private void updateLiveMode() {
		if (liveCheckBox.isChecked()) {
			String msg = "";

				if (Settings.eventType.equals(EventType.ECL_SOL))
					msg = getResources().getString(R.string.liveErrEcl);
				else
					msg = getResources().getString(R.string.liveErrTrn);
			double nowLocal = SearchHelper.currentDateTime(EclipseContract.utcZone).addSeconds(LlistaEclipsis.currentEclipse.deltaT).getJulianDay() + zeroOffset;
			if (nowLocal < startTime - tolerance) {
				liveCheckBox.setChecked(false);
				Toast t = Toast.makeText(this, msg, Toast.LENGTH_LONG);
				t.setGravity(Gravity.CENTER, 0, 0);
				// 1 is the value of Toast.LENGTH_LONG, so the long duration is kept.
				t.setDuration(1);
				t.show();
			} else {
				timeSeekBar.setEnabled(false);
				maximButton.setEnabled(false);
				liveTimer = startLiveTimer();
			}
		} else {
			timeSeekBar.setEnabled(true);
			maximButton.setEnabled(true);
			if (liveTimer != null)
				liveTimer.cancel();
			double fraction = (currentTime - startTime) / (endTime - startTime);
			// Example: start 0.0, end 0.1, current 0.05 and max 100 give progress 50.
			timeSeekBar.setProgress((int)(fraction * timeSeekBar.getMax()));
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Without the path box the frame is cleared first, so only the current picture shows; with it,
	 * each call adds a grey dot and earlier dots stay, which is how drawFullPath builds its trail.
	 */
	final void drawOverlay() {
		if (!pathCheckBox.isChecked())
			circleFrame.removeAllViews();
		double tTT = currentTime;
		try {
			float[] pos = computeScreenPosition(tTT);
			double azimut = 0;

			// Zenith mode: azimut gets atan2(sin H, tan A·cos δ − sin δ·cos H), with H the hour
			// angle from mean sidereal time, observer longitude and right ascension, then the
			// position is turned about the centre. In north-up mode azimut stays 0.
			if (!AppState.northUp) {
			SkyPosition eq = null;
				switch (Settings.eventType) {
				case ECL_SOL:
					eq = eclipseData.epoch.getEquatorialCoordinates(tTT);
					break;
				case TRANSIT:
					eq = transitData.epoch.getEquatorialCoordinates(tTT);
					break;
				}
			double A = SeleccioLocalitat.observerPosition.getLatitude().radians;
			double tU = Angles.julianDayWithOffset(tTT, LlistaEclipsis.currentEclipse.deltaT);
			double theta0 = SolarCalc.meanSiderealTime(tU).radians;
			double H = theta0 + SeleccioLocalitat.observerPosition.getLongitude().radians - eq.getLongitude().radians;
				double num = sin(H);
				double denom = tan(A) * cos(eq.getLatitude().radians) - sin(eq.getLatitude().radians) * cos(H);
				azimut = atan2(num, denom);
				// rotate the disc position around the centre by the parallactic angle
				double rotatedX = (centerX - pos[0]) * cos(azimut)
						+ (pos[1] - centerY) * sin(azimut);
				double rotatedY = -(centerX - pos[0]) * sin(azimut)
						+ (pos[1] - centerY) * cos(azimut);
				pos[0] = centerX - (float)rotatedX;
				pos[1] = centerY + (float)rotatedY;
			}

			if (Settings.eventType.equals(EventType.ECL_SOL) && currentTime >= centralStart
					&& currentTime <= centralEnd) {
				// Only a central phase of nonzero length whose label contains T shows the corona,
				// turned by azimut + 14° minus getHourAngleOffset; the return skips the orange
				// disc and the black marker.
				if (centralStart != centralEnd && eclipseData.label.contains("T")) {
					double bright = eclipseData.epoch.getHourAngleOffset(currentTime);
					double angleToRotate = azimut + Math.toRadians(14.0) - bright;
					circleFrame.addView(new EclipseOverlayView(this, (int)centerX, (int)centerY,
							(int)(2.125D * pos[2]), (int)(2.125D * pos[2]), coronaBitmap, 255, angleToRotate));
					return;
				}
			}
			// With the path box on, the orange disc is not redrawn here; drawFullPath adds it once
			// before its trail.
			if (pathCheckBox.isChecked())
				circleFrame.addView(new CircleView(this, pos[0], pos[1], 2.0f, 0xff888888, 255));
			else
				circleFrame.addView( new CircleView(this, centerX, centerY, radius, "#faa003", 255));
			// Only one black marker exists at a time: the old one is removed before the new one is
			// added, even when path dots are kept.
			if (markerView != null)
				circleFrame.removeView(markerView);
			markerView = new CircleView(this, pos[0], pos[1], pos[2], "#000000", 255);
			circleFrame.addView(markerView);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * zeroOffset is 0, so sums that add it are unchanged; tolerance is in days, 1/144 day or 10
	 * minutes.
	 */
	private final double zeroOffset = 0;
	private final double tolerance = 0.006944444444444444;

	/**
	 * If live mode is on and now is past contact IV (records[4]), the view jumps to it and the slider
	 * goes to its end. In all other cases it returns without redrawing.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// Live state is restored first; the test below compares plain UTC now with contact IV,
		// without the deltaT shift used elsewhere.
		updateLiveMode();

		double fournow = 0;

		switch (Settings.eventType) {
		case ECL_SOL:
			if (liveCheckBox.isChecked())
				if (SearchHelper.currentDateTime(EclipseContract.utcZone).getJulianDay() > eclipseData.records[4].getSentinel().getJulianDay())
					fournow = eclipseData.records[4].getSentinel().getJulianDay() + zeroOffset;
				else
					return;
			else
				return;
			break;
		case TRANSIT:
			if (liveCheckBox.isChecked())
				if (SearchHelper.currentDateTime(EclipseContract.utcZone).getJulianDay() > transitData.records[4].getSentinel().getJulianDay())
					fournow = transitData.records[4].getSentinel().getJulianDay() + zeroOffset;
				else
					return;
			else
				return;
			break;
		default:
			return;
		}

		currentTime = fournow;
		timeSeekBar.setProgress(timeSeekBar.getMax());

		updateDisplay();
	}

	@Override
	public void onClick(View v) {
		double tempsTT = 0;
		switch (v.getId()) {
		case R.id.buttonMaxim:
			tempsTT = LlistaEclipsis.currentEclipse.records[2].getSentinel().getJulianDay(); // the maximum at the place
			currentTime = tempsTT;
			// setProgress may call onProgressChanged, which sets currentTime from the rounded
			// slider position and redraws; currentTime is then set again to the exact maximum for
			// the display below.
			timeSeekBar.setProgress((int) (((tempsTT - startTime) / (endTime - startTime)) * timeSeekBar.getMax()));
			currentTime = tempsTT;
			Angle[] propPosSun = null;
			JulianDate jdLocal = null;
			try {
				jdLocal = new JulianDate(Angles.julianDayWithOffset(currentTime, LlistaEclipsis.currentEclipse.deltaT));
			} catch (Exception e) {
				e.printStackTrace();
			}
			JulianDate jdLocalFull = jdLocal.withTimeZone(Settings.timeZone);
			try {
				if (Settings.eventType.equals(EventType.ECL_SOL)) {
					propPosSun = eclipseData.epoch.getCoordinatesArray(currentTime, SeleccioLocalitat.observerPosition,
							false);
					eclipseData.computeMagnitude(currentTime, SeleccioLocalitat.observerPosition);
					magnitude = eclipseData.magnitude;
				} else {
					propPosSun = transitData.epoch.getCoordinatesArray(currentTime, SeleccioLocalitat.observerPosition,
							false);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			timeText.setText(jdLocalFull.getSexagesimalValue());
			azimuthText.setText(propPosSun[0].formatWholeDegrees());
			altitudeText.setText(propPosSun[1].formatWholeDegrees());
			magnitudeText.setText(String.valueOf(Math.round(magnitude * 10) / 10.0));
			try {
				drawOverlay();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		case R.id.buttonNordZenit:
			// The flip is shared through AppState, and the picture is rebuilt from an empty frame,
			// as a full path when the path box is on.
			AppState.northUp = !AppState.northUp;
			if (AppState.northUp)
				((Button)findViewById(R.id.buttonNordZenit)).setText("N");
			else
				((Button)findViewById(R.id.buttonNordZenit)).setText("Z");
			try {
				circleFrame.removeAllViews();
				if (!pathCheckBox.isChecked())
					drawOverlay();
				else
					drawFullPath();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.liveCheck:
			updateLiveMode();
			break;
		case R.id.pathCheck:
			// Unchecking redraws through drawOverlay, which now clears the trail.
			if (pathCheckBox.isChecked())
				drawFullPath();
			else
				drawOverlay();
			break;
		}
	}

	/*
	 * Dibuixa tota la trajectoria del trànsit
	 */
	private void drawFullPath() {
		double jd0 = transitData.records[0].getSentinel().getJulianDay();
		double jd1 = transitData.records[4].getSentinel().getJulianDay();
		double jdTime = jd1 - jd0;
		double currTime = currentTime;

		circleFrame.addView(new CircleView(this, centerX, centerY, radius, "#faa003", 255));
		for (int i = 0; i < 150 + 1; i++) {
			currentTime = jd0 + jdTime / 150.0 * i;
			drawOverlay();
		}
		currentTime = currTime;
		drawOverlay();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (liveTimer != null)
			liveTimer.cancel();
	}
	/**
	 * Holds the timer from startLiveTimer; null until live mode first starts.
	 */
	private CountDownTimer liveTimer = null;

	@Override
	protected void onStop() {
		super.onStop();
		// Cancelling here keeps the timer off while the screen is hidden; onResume calls
		// updateLiveMode, which starts a new one if live is still checked.
		if (liveTimer != null)
			liveTimer.cancel();
	}
}
