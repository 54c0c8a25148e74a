/*
 * Shows, for the eclipse or transit held in currentEclipse, a table with one live countdown per
 * contact, plus the date, the place and the event type. refreshTable is the only builder of that
 * table. It cancels and drops every running timer, clears the table, then picks labels and times
 * from currentEclipse.records and auxiliaryData according to eventType. startCountdown creates
 * each timer, and the timers list owns them so that later rebuilds and the stop callbacks can
 * cancel them. With trackerEnabled, GPS fixes arrive through onLocationChanged, which rewrites
 * observerPosition, recomputes the phases and rebuilds the table once the observer is more than
 * 500 away from the last rebuild point. An accelerometer listener and a LocationPoller on handler
 * also run; onResume registers them, and onPause, onStop and onDestroy release them.
 */
package com.main;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import calcEclipsi2.src.R;

import androidx.core.content.ContextCompat;
import astro.Angle;
import astro.Position;
import eclipse.EclipseCalculator;
import eclipse.SatelliteTrack;
import eclipse.SolarEclipse;
import utils.AstroTypes;
import utils.DeltaT;
import utils.JulianDate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import static com.main.Settings.eventType;
import static com.main.Settings.trackerEnabled;
import static com.main.Settings.languageCode;
import static com.main.Settings.timeZone;
import static com.main.LlistaEclipsis.currentEclipse;
import static com.main.SeleccioLocalitat.observerPosition;

/**
 * Shows a countdown to each contact of currentEclipse. When trackerEnabled is set, it follows the
 * device position and rebuilds the table once the observer has moved far enough.
 */
public class Countdown extends Activity implements View.OnClickListener, SensorEventListener, LocationListener {

	/**
	 * Read only in startCountdown to take the current instant; getTimeInMillis gives epoch time
	 * whatever the calendar's zone, so this zone does not shift any countdown.
	 */
	private final TimeZone utcZone = TimeZone.getTimeZone("UTC");
	private TextView localityText;
	private TextView gpsText;
	/**
	 * Holds one timer per countdown row added by refreshTable, which cancels and clears them
	 * before adding new rows; onStop and onDestroy cancel them without clearing.
	 */
	private final ArrayList<CountDownTimer> timers = new ArrayList<>();
	LocationManager locationManager;
	/**
	 * Point of the last table rebuild, as longitude and latitude in radians. onLocationChanged
	 * moves it only when a fix is more than 500 away, so slow drift adds up against one fixed
	 * point instead of being reset by every fix.
	 */
	private Position location;
	/**
	 * Set in onCreate only when trackerEnabled is on; otherwise it stays null.
	 */
	private Runnable gpsRetryTask;
	/**
	 * Created while the activity is constructed, so anything posted to it runs on that thread's
	 * looper; it runs gpsRetryTask.
	 */
	final Handler handler = new Handler();
	/**
	 * Only ever set to true: by onSensorChanged when the smoothed change passes 1.5, and by
	 * onResume when GPS updates are requested.
	 */
	boolean shakeDetected = true;
	private SensorManager sensorManager;
	private Sensor accelerometer;
	/**
	 * Length of the latest acceleration vector in m/s²; onCreate seeds it and previousMagnitude
	 * with GRAVITY_EARTH.
	 */
	private float currentMagnitude = 0f;
	private float previousMagnitude;
	/**
	 * Running sum of magnitude changes in which each step keeps 90 percent of the old value; see
	 * onSensorChanged.
	 */
	private float smoothedDelta = 0f;
	Context context;

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// Not used
	}

	/**
	 * Only the accept button closes the activity; a click from any other view does nothing.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.buttonAcceptar) {
			this.finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getApplicationContext();
		setContentView(R.layout.countdown_layout);
		Button acceptar = findViewById(R.id.buttonAcceptar);
		acceptar.setOnClickListener(this);
		// Copies the starting place so that later fixes are measured from where the table was
		// first built.
		this.location = new Position(observerPosition.getLongitude().radians, observerPosition.getLatitude().radians);

		gpsText = findViewById(R.id.TextGPS);

		if (trackerEnabled) {
			sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
			accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			smoothedDelta = 0f;
			// Seeding both magnitudes with gravity makes the first reading of a device at rest
			// give a change near 0. Left at 0f, the first change would be about 9.8 and would pass
			// the 1.5 shake threshold at once.
			currentMagnitude = SensorManager.GRAVITY_EARTH;
			previousMagnitude = SensorManager.GRAVITY_EARTH;

			findViewById(R.id.LabelLocalitat).setVisibility(View.VISIBLE);
			gpsText.setVisibility(View.VISIBLE);

			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			gpsRetryTask = new LocationPoller(Countdown.this);
			// The 1 ms delay makes the poller run on the handler after onCreate has returned
			// rather than inside it; onResume removes this post and posts it again only with a
			// location permission.
			handler.postDelayed(gpsRetryTask, 1);
			// Asks for at most one update every 30000 ms and only after 100 m of movement, when a
			// location permission is granted; without one the table is built for the place as is.
			// onResume repeats the request for this listener with 0 and 0.
			if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 30000, 100, this);
			// Fades the GPS label from fully visible to invisible over 1000 ms and back again,
			// endlessly, so it blinks for as long as it is shown.
			Animation anim = new AlphaAnimation(1.0f, 0.0f);
			anim.setDuration(1000);
			anim.setInterpolator(new LinearInterpolator());
			anim.setRepeatCount(Animation.INFINITE);
			anim.setRepeatMode(Animation.REVERSE);
			gpsText.startAnimation(anim);
		} else {
			gpsText.setVisibility(View.GONE);
		}

		TextView tex = findViewById(R.id.TextData);
		localityText = findViewById(R.id.TextLocalitat);
		// With tracking on, fixes replace the place, so it is shown as coordinates; otherwise the
		// observer's toString is used.
		if (trackerEnabled) {
			localityText.setText(observerPosition.formatCoordinates());
		} else {
			localityText.setText(observerPosition.toString());
		}
		JulianDate position = currentEclipse.position;
		position.setLocale(AstroTypes.fromCode(languageCode));
		// The date line comes from the eclipse's own date, moved into the chosen timeZone, with
		// names in the chosen language.
		JulianDate now = position.withTimeZone(timeZone);
		tex.setText(now.getDayName() + ", " + now.getDay() + " " + now.getMonthName() + " " + now.getYear());
		// If building the rows fails, the error is printed and the activity stays open with
		// whatever rows were already added.
		try {
            refreshTable();
        } catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the started timer for the caller to keep in timers. Example: with an offset of
	 * -69200 ms and a contact 100000 ms after now, eventMillis is 30800 ms ahead, so the text is
	 * green and the timer lasts 30800 ms, ticking every second. With the contact 100000 ms before
	 * now, the event is 169200 ms in the past, the text is red, and Math.abs still gives a
	 * positive 169200 ms.
	 */
	private CountDownTimer startCountdown(JulianDate time, long inclinationMillis, TextView textCount) {
		long now = Calendar.getInstance(utcZone).getTimeInMillis();
		long eventMillis = time.toEpochMillis() + inclinationMillis;
		// An event exactly at the current millisecond counts as past and is shown red.
		if (eventMillis > now) {
			textCount.setTextColor(Color.GREEN);
		} else {
			textCount.setTextColor(Color.RED);
		}
		// Math.abs keeps the duration positive for past events; only the colour set above shows
		// the direction.
		return new CountdownTextTimer(this, Math.abs(eventMillis - now), 1000, eventMillis, now, textCount).start();
	}

	/**
	 * Colours the place and GPS labels green; onLocationChanged calls it when a fix has moved the
	 * observer far enough.
	 */
	final void setGreen() {
		localityText.setTextColor(Color.GREEN);
		gpsText.setTextColor(Color.GREEN);
	}

	/**
	 * Builds the sign, then whole days, then formats what is left of the day through
	 * Angle.hourString. Example: -90061000 ms gives sign "-", 1 day and a remainder of 3661000 ms.
	 * That remainder becomes 3661000 × 360 / 86400000 ≈ 15.254°, so the result is "-1d " followed
	 * by that angle's hour string. Under one day, no day part is written.
	 */
	static String formatDuration(long millis) {
		String sign = "";
		if (millis < 0) {
			sign = "-";
		}
		millis = Math.abs(millis);
		long days = TimeUnit.MILLISECONDS.toDays(millis);
		// 24 * 60 * 60 * 1000 is 86400000 and still fits in an int; multiplying it by the long day
		// count makes the product a long, so large day counts do not overflow.
		millis -= 24 * 60 * 60 * 1000 * days;
		// The remainder of the day is turned into an hour angle so it can be shown as h m s
		double angle = (360.0 * millis / (24.0 * 3600.0 * 1000.0));
		Angle timeAngle = new Angle(Math.toRadians(angle));
		String hms = timeAngle.hourString;
		millis -= 3600 * 1000 * TimeUnit.MILLISECONDS.toHours(millis);
		long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
		String time = "";
		if (days != 0) time += days + "d ";
		time += hms;
		return sign + time;
	}

	/**
	 * Colours the place and GPS labels red; onProviderDisabled calls it when the GPS provider is
	 * turned off.
	 */
	final void setRed() {
		localityText.setTextColor(Color.RED);
		gpsText.setTextColor(Color.RED);
	}

	/**
	 * Each event type fills a label grid indexed by contact number and record mode, then walks
	 * records in order. A record adds rows only when its Julian day is below 8888886 + 2.0 and its
	 * mode is not 3. A mode-7 record can add a set row timed from auxiliaryData. The next record
	 * of another mode first adds the matching rise row, then its own row. The method ends by
	 * writing the type text.
	 */
	private void refreshTable() throws Exception {
		// Cancelling comes before clearing so that old timers stop ticking into rows removed just
		// below; clearing keeps the list limited to the new rows.
		for (CountDownTimer timer : timers) timer.cancel();
		timers.clear();
		TableLayout tab2 = findViewById(R.id.tab2);
		tab2.removeAllViews();

		// deltaT is scaled by 1000 to milliseconds, so 2.5 becomes 2500 ms, with any
		// fraction of a millisecond dropped. Every countdown is moved that much earlier through
		// the negative offset.
		long contactInclinationMillis = (long) (currentEclipse.deltaT * 1000.0);

		// Stores deltaT as the current value of the shared DeltaT instance; every evaluate() call
		// below runs after this.
		DeltaT.getInstance().setCurrent(currentEclipse.deltaT);

		// Set while the body is below the horizon, until the row for its rise has been added
		boolean perduda = false;
		switch (eventType) {
			case ECL_SOL:
				{
				SolarEclipse eclipse = (SolarEclipse) currentEclipse;
				// Rows are contacts 0 to 4 and columns are record modes 0 to 5; cells left as ""
				// give an empty label, for example contact 0 with mode 2.
				String[][] taula = new String[5][6];
				for (int j = 0; j < taula[0].length; j++) {
					for (int i = 0; i < taula.length; i++) {
						taula[i][j] = "";
					}
				}
				taula[0][0] = getString(R.string.iniciEclipsi);
				taula[0][1] = getString(R.string.solIniciOrto);
				taula[0][4] = getString(R.string.solMaximOrto);
				// A short label containing "T" picks the total-phase labels for contacts 1 and 3;
				// any other label picks the annular ones.
				if (eclipse.shortLabel.contains("T")) {
					taula[1][0] = getString(R.string.iniciTotal);
					taula[3][0] = getString(R.string.fiTotal);
				} else {
					taula[1][0] = getString(R.string.iniciAnular);
					taula[3][0] = getString(R.string.fiAnular);
				}
				taula[2][0] = getString(R.string.maxim);
				taula[4][0] = getString(R.string.finalEclipsi);
				taula[4][2] = getString(R.string.solFinalOcas);
				taula[4][5] = getString(R.string.solMaximOcas);
				// centre chooses below between the plain set and rise labels and the ones that
				// name the maximum.
				int aux = ((SolarEclipse) currentEclipse).centre;


				View inflatedLayout;
				TextView texContacte, textCountdown;
				TableRow trContact = null;
				TableLayout.LayoutParams tableParams;

				for (int ind = 0; ind < 5; ind++) {
					// The solar and transit cases test each record's sentinel date against the
					// threshold.
					if (currentEclipse.records[ind].getSentinel().getJulianDay() < 8888886 + 2.0) {
						if (currentEclipse.records[ind].getMode() != 3) {

							boolean ortOc = false;
							int contactType = currentEclipse.records[ind].getMode();

							// The row is inflated with no parent, so it is a child of the layout's
							// own root. It has to be removed from that root before tab2.addView,
							// which refuses a view that already has a parent.
							inflatedLayout = getLayoutInflater().inflate(R.layout.taula_row_countdown, null);
							trContact = inflatedLayout.findViewById(R.id.trCountDown);
							texContacte = inflatedLayout.findViewById(R.id.textContacte);
							textCountdown = inflatedLayout.findViewById(R.id.textCountdown);

							JulianDate contactTime = null;

							// The first contact never gets a rise row in front of it; its label
							// comes from row 0, so modes 1 and 4 pick the solIniciOrto and
							// solMaximOrto texts.
							if (ind == 0) {
								texContacte.setText(taula[0][contactType]);
								contactTime = currentEclipse.records[0].getSentinel();
								timers.add(startCountdown(contactTime, -contactInclinationMillis, textCountdown));
								((ViewGroup) trContact.getParent()).removeView(trContact);
								tableParams = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
								tab2.addView(trContact, tableParams);
								continue;
							}
							if (ind == 1 || ind == 2 || ind == 3) {
								// A mode-7 record adds a set row only while perduda is false, so
								// further mode-7 records before the rise add nothing. solOcasMax
								// replaces solOcas when the maximum record, records[2], is also
								// mode 7 and centre is not 1.
								if (contactType == 7 && !perduda) {
									String ortoOcas = getString(R.string.solOcas);
									if (!perduda && currentEclipse.records[2].getMode() == 7 && aux != 1) {
										ortoOcas = getString(R.string.solOcasMax);
									}
									texContacte.setText(ortoOcas);
									// The set time is read from the entry before the contact's own
									// index: contact 1 reads auxiliaryData[0] and contact 3 reads
									// auxiliaryData[2].
									contactTime = new JulianDate(currentEclipse.auxiliaryData[ind - 1].firstTime);
									perduda = true;
									timers.add(startCountdown(contactTime, -contactInclinationMillis, textCountdown));
									((ViewGroup) trContact.getParent()).removeView(trContact);
									tableParams = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
									tab2.addView(trContact, tableParams);
								}
								if (contactType != 7) {
									// ortOc is declared inside the loop and is false here, so
									// whether a rise row is added depends only on perduda.
									if (perduda && !ortOc) {
										String ortoOcas = getString(R.string.solOrto);
										if (perduda && currentEclipse.records[2].getMode() == 7 && aux != 0) {
											ortoOcas = getString(R.string.solOrtoMax);
										}
										texContacte.setText(ortoOcas);
										perduda = ortOc = false;
										contactTime = new JulianDate(currentEclipse.auxiliaryData[ind - 1].firstTime);
										timers.add(startCountdown(contactTime, -contactInclinationMillis, textCountdown));
										((ViewGroup) trContact.getParent()).removeView(trContact);
										tableParams = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
										tab2.addView(trContact, tableParams);
										// The row just filled now carries the rise, so a new row
										// is inflated for this record's own contact; that row is
										// added after the rise row.
										inflatedLayout = getLayoutInflater().inflate(R.layout.taula_row_countdown, null);
										trContact = inflatedLayout.findViewById(R.id.trCountDown);
										texContacte = inflatedLayout.findViewById(R.id.textContacte);
										textCountdown = inflatedLayout.findViewById(R.id.textCountdown);
									}
									texContacte.setText(taula[ind][contactType]);
									contactTime = currentEclipse.records[ind].getSentinel();
									// Writes the contact time, converted to timeZone, into the
									// countdown cell before its timer is started.
									textCountdown.setText(currentEclipse.records[ind].evaluate().withTimeZone(timeZone).getSexagesimalValue());
									timers.add(startCountdown(contactTime, -contactInclinationMillis, textCountdown));
									((ViewGroup) trContact.getParent()).removeView(trContact);
									tableParams = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
									tab2.addView(trContact, tableParams);
								}
								continue;
							}
							// The last contact is shown only when its mode is not 7; a rise still
							// pending at that point is timed from auxiliaryData[3].
							if (ind == 4 && contactType != 7) {
								if (perduda && !ortOc) {
									String ortoOcas = getString(R.string.solOrto);
									if (perduda && currentEclipse.records[2].getMode() == 7 && aux != 0) {
										ortoOcas = getString(R.string.solOrtoMax);
									}
									texContacte.setText(ortoOcas);
									perduda = ortOc = false;
									contactTime = new JulianDate(currentEclipse.auxiliaryData[3].firstTime);
									timers.add(startCountdown(contactTime, -contactInclinationMillis, textCountdown));
									((ViewGroup) trContact.getParent()).removeView(trContact);
									tableParams = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
									tab2.addView(trContact, tableParams);
									inflatedLayout = getLayoutInflater().inflate(R.layout.taula_row_countdown, null);
									trContact = inflatedLayout.findViewById(R.id.trCountDown);
									texContacte = inflatedLayout.findViewById(R.id.textContacte);
									textCountdown = inflatedLayout.findViewById(R.id.textCountdown);
								}
								texContacte.setText(taula[ind][contactType]);
								textCountdown.setText(currentEclipse.records[4].evaluate().withTimeZone(timeZone).getSexagesimalValue());
								contactTime = currentEclipse.records[4].getSentinel();
								timers.add(startCountdown(contactTime, -contactInclinationMillis, textCountdown));
								((ViewGroup) trContact.getParent()).removeView(trContact);
								tableParams = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
								tab2.addView(trContact, tableParams);
							}
						}

					}
				}
				} break;
			case TRANSIT:
				{
					// Unlike the solar case, ortOc is declared outside the loop and takes
					// perduda's role, carrying an open set from one record to the next.
					SatelliteTrack transito = (SatelliteTrack) currentEclipse;
					String[][] taulaT = new String[5][6];
					for (int j = 0; j < taulaT[0].length; j++) {
						for (int i = 0; i < taulaT.length; i++) {
							taulaT[i][j] = "";
						}
					}
					taulaT[0][0] = getString(R.string.iniciTransit);
					taulaT[0][1] = getString(R.string.solIniciOrto);
					taulaT[0][4] = getString(R.string.solMaximOrto);
					taulaT[1][0] = getString(R.string.iniciTransitComplert);
					taulaT[3][0] = getString(R.string.fiTransitComplert);
					taulaT[2][0] = getString(R.string.maxim);
					taulaT[4][0] = getString(R.string.fiTransit);
					taulaT[4][2] = getString(R.string.solFinalOcas);
					taulaT[4][5] = getString(R.string.solMaximOcas);
					int auxT = transito.centre ;
					boolean ortOc = false;
					for (int ind = 0; ind < 5; ind++) {
						if (currentEclipse.records[ind].getSentinel().getJulianDay() < 8888886 + 2.0) {
							if (currentEclipse.records[ind].getMode() != 3) {

								int contactType = currentEclipse.records[ind].getMode();

								View view = getLayoutInflater().inflate(R.layout.taula_row_countdown, null);
								TableRow trContact = view.findViewById(R.id.trCountDown);
								TextView texContacte = view.findViewById(R.id.textContacte);
								TextView textCountdown = view.findViewById(R.id.textCountdown);

								JulianDate contactTime;
								if (ind == 0) {
									texContacte.setText(taulaT[0][contactType]);
									contactTime = currentEclipse.records[0].getSentinel();
									timers.add(startCountdown(contactTime, -contactInclinationMillis, textCountdown));
									((ViewGroup) trContact.getParent()).removeView(trContact);
									tab2.addView(trContact, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
									continue;
								}
								if (ind == 1 || ind == 2 || ind == 3) {
									// Here the solOcasMax test does not re-check the flag; it
									// depends only on records[2] being mode 7 and auxT not being
									// 1.
									if (contactType == 7 && !ortOc) {
										String ortoOcas = getString(R.string.solOcas);
										if ( transito.records[2].getMode() == 7 && auxT != 1) {
											ortoOcas = getString(R.string.solOcasMax);
										}
										texContacte.setText(ortoOcas);
										contactTime = new JulianDate(transito.auxiliaryData[ind - 1].firstTime);
										ortOc = true;
										timers.add(startCountdown(contactTime, -contactInclinationMillis, textCountdown));
										((ViewGroup) trContact.getParent()).removeView(trContact);
										tab2.addView(trContact, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
									}
									if (contactType != 7) {
										// Any record that is not mode 7 and follows an open set
										// first adds the rise row, then its own row in a newly
										// inflated view.
										if (ortOc) {
											String ortoOcas = getString(R.string.solOrto);
											if (transito.records[2].getMode() == 7 && auxT != 0) {
												ortoOcas = getString(R.string.solOrtoMax);
											}
											texContacte.setText(ortoOcas);
											ortOc = false;
											contactTime = new JulianDate(transito.auxiliaryData[ind - 1].firstTime);
											timers.add(startCountdown(contactTime, -contactInclinationMillis, textCountdown));
											((ViewGroup) trContact.getParent()).removeView(trContact);
											tab2.addView(trContact, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
											view = getLayoutInflater().inflate(R.layout.taula_row_countdown, null);
											trContact = view.findViewById(R.id.trCountDown);
											texContacte = view.findViewById(R.id.textContacte);
											textCountdown = view.findViewById(R.id.textCountdown);
										}
										texContacte.setText(taulaT[ind][contactType]);
										contactTime = currentEclipse.records[ind].getSentinel();
										textCountdown.setText(currentEclipse.records[ind].evaluate().withTimeZone(timeZone).getSexagesimalValue());
										timers.add(startCountdown(contactTime, -contactInclinationMillis, textCountdown));
										((ViewGroup) trContact.getParent()).removeView(trContact);
										tab2.addView(trContact, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
									}
									continue;
								}
								if (ind == 4 && contactType != 7) {
									if (ortOc) {
										String ortoOcas = getString(R.string.solOrto);
										if (transito.records[2].getMode() == 7 && auxT != 0) {
											ortoOcas = getString(R.string.solOrtoMax);
										}
										texContacte.setText(ortoOcas);
										ortOc = false;
										contactTime = new JulianDate(transito.auxiliaryData[3].firstTime);
										timers.add(startCountdown(contactTime, -contactInclinationMillis, textCountdown));
										((ViewGroup) trContact.getParent()).removeView(trContact);
										tab2.addView(trContact, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
										view = getLayoutInflater().inflate(R.layout.taula_row_countdown, null);
										trContact = view.findViewById(R.id.trCountDown);
										texContacte = view.findViewById(R.id.textContacte);
										textCountdown = view.findViewById(R.id.textCountdown);
									}
									texContacte.setText(taulaT[ind][contactType]);
									textCountdown.setText(currentEclipse.records[4].evaluate().withTimeZone(timeZone).getSexagesimalValue());
									contactTime = currentEclipse.records[4].getSentinel();
									timers.add(startCountdown(contactTime, -contactInclinationMillis, textCountdown));
									((ViewGroup) trContact.getParent()).removeView(trContact);
									tab2.addView(trContact, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
								}
							}
						}
					}
				} break;
			case ECL_LLUNA:
				// Lunar events use seven records: records[3] is the maximum, and contactIndex
				// chooses the maximum variants of the set and rise labels.
				EclipseCalculator lunar = (EclipseCalculator)currentEclipse;
				// Rows 0 to 6 are contacts: partial phase start and end at 1 and 5, totality start
				// and end at 2 and 4, and the maximum at 3.
				String[][] taula2 = new String[7][6];

				TableRow trContact = null ;

				for (int j = 0; j<taula2[0].length; j++  ){
					for (int i = 0; i<taula2.length ; i++  ) {
						taula2[i][j]="";
					}
				}
				taula2[0][0] = getString(R.string.iniciEclipsi);
				taula2[0][1] = getString(R.string.llunaIniciOrto);
				taula2[0][4] = getString(R.string.llunaMaximOrto);
				taula2[1][0] = getString(R.string.llunaIniciParcial);

				taula2[2][0] = getString(R.string.iniciTotal);
				taula2[4][0] = getString(R.string.fiTotal);

				taula2[3][0] = getString(R.string.maxim);
				taula2[5][0] = getString(R.string.llunaFiParcialitat);
				taula2[6][0] = getString(R.string.finalEclipsi);
				taula2[6][2] = getString(R.string.llunaFinalOcas);
				taula2[6][5] = getString(R.string.llunaMaximOcas);
				boolean perduda2=false;

				View view2, view1;
				TextView texContacte2, texContacte0, texContacte1;
				TextView textCountdown2, textCountdown0, textCountdown1;
				for ( int ind = 0; ind < 7 ; ind++ ) {
					// Unlike the other two cases, the threshold is tested on the evaluated date
					// rather than on getSentinel.
					if (lunar.records[ind].evaluate().getJulianDay() < 8888886 + 2.0) {
						if (lunar.records[ind].getMode() != 3) {

							// ortOc2 is reset for every record, so rise rows here depend only on
							// perduda2.
							boolean ortOc2=false;
							int contactType = lunar.records[ind].getMode();

							view2  = getLayoutInflater().inflate(R.layout.taula_row_countdown, null);
							trContact= view2.findViewById(R.id.trCountDown);
							texContacte2 = view2.findViewById(R.id.textContacte);
							textCountdown2 = view2.findViewById(R.id.textCountdown);
							// All case labels share one switch block, so contactTime declared in
							// case 0 is in scope in the later cases, and each of them assigns it
							// before use.
							switch (ind) {
								case 0:
									texContacte0 = texContacte2;
									textCountdown0 = textCountdown2;
									texContacte0.setText(taula2[0][contactType]);
									// Of the lunar contacts, only the first gets its local time
									// written into the countdown cell.
									textCountdown2.setText(lunar.records[0].evaluate().withTimeZone(timeZone).getSexagesimalValue());
									JulianDate contactTime = lunar.records[0].getSentinel();
									timers.add(startCountdown(contactTime, -contactInclinationMillis, textCountdown0));
									((ViewGroup) trContact.getParent()).removeView(trContact);
									tab2.addView(trContact, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
									break;
								case 1:
								case 2:
								case 3:
								case 4:
								case 5:
									texContacte1 = texContacte2;
									textCountdown1 = textCountdown2;
									// As in the solar case, the set row is timed from
									// auxiliaryData[ind - 1]. llunaOcasMax is chosen when the
									// maximum is also mode 7 and contactIndex is not 1.
									if (contactType == 7 && ! perduda2  ) {
										String ortoOcas = getString(R.string.llunaOcas);
										if (!perduda2 && lunar.records[3].getMode() == 7 && lunar.contactIndex !=1 ) {
											ortoOcas = getString(R.string.llunaOcasMax);
										}
										texContacte1.setText(ortoOcas);
										contactTime = new JulianDate(currentEclipse.auxiliaryData[ind - 1].firstTime);
										perduda2 = true;
										timers.add(startCountdown(contactTime, -contactInclinationMillis, textCountdown1));
										((ViewGroup) trContact.getParent()).removeView(trContact);
										tab2.addView(trContact, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
									}
									if (contactType != 7) {
										if (perduda2 && !ortOc2) {
											String ortoOcas = getString(R.string.llunaOrto);
											if (perduda2 &&lunar.records[3].getMode() == 7 && lunar.contactIndex !=0 ) {
												ortoOcas = getString(R.string.llunaOrtoMax);
											}
											texContacte1.setText(ortoOcas);
											perduda2 = ortOc2 = false;
											contactTime = new JulianDate(currentEclipse.auxiliaryData[ind - 1].firstTime);
											timers.add(startCountdown(contactTime, -contactInclinationMillis, textCountdown1));
											((ViewGroup) trContact.getParent()).removeView(trContact);
											tab2.addView(trContact, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
											view1 = getLayoutInflater().inflate(R.layout.taula_row_countdown, null);
											trContact = view1.findViewById(R.id.trCountDown);
											texContacte1 = view1.findViewById(R.id.textContacte);
											textCountdown1 = view1.findViewById(R.id.textCountdown);
										}
										texContacte1.setText(taula2[ind][contactType]);
										contactTime = lunar.records[ind].getSentinel();
										timers.add(startCountdown(contactTime, -contactInclinationMillis, textCountdown1));
										((ViewGroup) trContact.getParent()).removeView(trContact);
										tab2.addView(trContact, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
									}
									break;
								case 6:
									texContacte1 = texContacte2;
									textCountdown1 = textCountdown2;
									// The final contact is shown only when its mode is not 7; a
									// pending rise is timed from auxiliaryData[5].
									if (contactType != 7) {
										if (perduda2 && !ortOc2) {
											String ortoOcas = getString(R.string.llunaOrto);
											if (perduda2 && lunar.records[3].getMode() == 7 && lunar.contactIndex !=0 ) {
												ortoOcas = getString(R.string.llunaOrtoMax);
											}
											texContacte1.setText(ortoOcas);
											perduda2 = ortOc2 = false;
											contactTime = new JulianDate(currentEclipse.auxiliaryData[5].firstTime);
											timers.add(startCountdown(contactTime, -contactInclinationMillis, textCountdown1));
											((ViewGroup) trContact.getParent()).removeView(trContact);
											tab2.addView(trContact, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
											view1 = getLayoutInflater().inflate(R.layout.taula_row_countdown, null);
											trContact = view1.findViewById(R.id.trCountDown);
											texContacte1 = view1.findViewById(R.id.textContacte);
											textCountdown1 = view1.findViewById(R.id.textCountdown);
										}
										texContacte1.setText(taula2[6][contactType]);
										contactTime = lunar.records[6].getSentinel();
										timers.add(startCountdown(contactTime, -contactInclinationMillis, textCountdown1));
										((ViewGroup) trContact.getParent()).removeView(trContact);
										tab2.addView(trContact, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
									}
									break;
							}
						}
					}
				}
				break;
		}
		// The type text is written last; onStatusChanged runs after this and replaces it with
		// noVisible for short label "NE".
		String tipus = getResources().getString(SearchHelper.getEclipseTypeRes(currentEclipse.shortLabel, languageCode));
		TextView textTipus = findViewById(R.id.TextTipus);
		textTipus.setText(tipus);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling stops the timers from posting more ticks into the views of the destroyed
		// activity.
		for (int i = 0; i < timers.size(); i++) {
			timers.get(i).cancel();
		}
		// When trackerEnabled is false the managers are never assigned. The catch absorbs the
		// resulting NullPointerException.
		try {
			locationManager.removeUpdates(this);
			handler.removeCallbacks(gpsRetryTask);
			sensorManager.unregisterListener(this);
		} catch (Exception ignore) {
		}
	}

	@Override
	public void onLocationChanged(Location loc) {
		// Fix coordinates arrive in degrees and are turned into radians; the name is then rebuilt
		// from the new angles with hemisphere letters.
		observerPosition.setLongitude(new Angle(Math.toRadians(loc.getLongitude())));
		observerPosition.setLatitude(new Angle(Math.toRadians(loc.getLatitude())));
		observerPosition.setName(observerPosition.getLongitude().formatDmsHemisphere(true) + ",  " + observerPosition.getLatitude().formatDmsHemisphere(false));

		if (trackerEnabled) {
			localityText.setText(observerPosition.formatCoordinates());
		} else {
			localityText.setText(observerPosition.toString());
		}

		// Recompute only after the observer has moved far enough
		if (observerPosition.distanceTo(this.location) > 500) {
			// Only a fix past the threshold resets the reference point; fixes closer than 500
			// leave it unchanged.
			this.location = new Position(observerPosition.getLongitude().radians, observerPosition.getLatitude().radians);

			try {
                // EclipseCalculator instances compute their own phases, and every other type goes
                // through the SolarEclipse cast. A failed cast or computation is printed, and the
                // table is still rebuilt from the phases already held.
                if (currentEclipse instanceof EclipseCalculator) ((EclipseCalculator) currentEclipse).computePhase(observerPosition, false, false); else
                ((SolarEclipse) currentEclipse).computePhase(observerPosition, false, false);
            } catch (Exception e) {
				e.printStackTrace();
			}
			setGreen();
			try {
				refreshTable();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// All three calls share one try, so when the first one throws, for example because
		// locationManager is null without tracking, the other two are skipped; here the exception
		// is printed.
		try {
			locationManager.removeUpdates(this);
			handler.removeCallbacks(gpsRetryTask);
			sensorManager.unregisterListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		setRed();
	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	protected void onResume() {
		super.onResume();
		if (trackerEnabled) {
			// Drops the poller posted by onCreate or by an earlier resume before posting it again,
			// so at most one copy is pending; without a permission none is left pending.
			handler.removeCallbacks(gpsRetryTask);
			// The accelerometer is registered at UI rate on every resume and unregistered in
			// onPause, onStop and onDestroy.
			sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			// Interval 0 and distance 0 ask for every fix while the activity is in front; without a
			// location permission only the table below is refreshed.
			if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
				shakeDetected = true;
				handler.postDelayed(gpsRetryTask, 1);
			}
		}
		try {
			// Runs on every resume, including right after onCreate and onStart have built the
			// table; each rebuild cancels the previous timers first.
			refreshTable();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSensorChanged(SensorEvent se) {
		if (se.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			// The values are copied because the framework may reuse the event object after this
			// callback returns.
			float[] accelerationValues = se.values.clone();
			float x_a = accelerationValues[0];
			float y_a = accelerationValues[1];
			float z_a = accelerationValues[2];

			previousMagnitude = currentMagnitude;
			// A device lying still reads about 9.8 here, which is close to the GRAVITY_EARTH seed.
			currentMagnitude = (float) Math.sqrt(x_a * x_a + y_a * y_a + z_a * z_a);


			// Smoothed change of acceleration, used to detect that the device was moved
			float magnitudeDelta = currentMagnitude - previousMagnitude;
			// Example: at rest each change is near 0 and the sum shrinks by 10 percent per
			// reading. A jump from 9.8 to 11.5 adds 1.7 and passes 1.5 at once, while two rises of
			// 0.9 give 0.9 and then 0.81 + 0.9 = 1.71, passing on the second reading.
			smoothedDelta = smoothedDelta * 0.9f + magnitudeDelta;

			if (Math.abs(smoothedDelta) > 1.5) {
				shakeDetected = true;
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// onStop cancels timers but leaves them in the list, so a non-empty list means rows were
		// built earlier and this rebuild restarts their countdowns. On the first start, onCreate
		// has already filled the list, so the table is rebuilt then too unless it had no rows.
		if (timers.size() != 0) {
			try {
				refreshTable();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		TextView tex = findViewById(R.id.TextData);
		TextView texTipus = findViewById(R.id.TextTipus);
		localityText = findViewById(R.id.TextLocalitat);
		TextView tvTimeZone = findViewById(R.id.TextZonaHoraria);
		// The table is rebuilt before the "NE" branch below, so the branch's noVisible text
		// replaces the type text refreshTable writes.
		try {
			refreshTable();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (trackerEnabled) {
			localityText.setText(observerPosition.formatCoordinates());
		} else {
			localityText.setText(observerPosition.toString());
		}
		// For short label "NE", the date, time zone and aux2 views are hidden and the type shows
		// noVisible; any other label rewrites the date line as onCreate does.
		if (currentEclipse.shortLabel.equals("NE")) {
			tex.setVisibility(View.GONE);
			tvTimeZone.setVisibility(View.GONE);
			findViewById(R.id.aux2).setVisibility(View.GONE);
			texTipus.setText(getResources().getString(R.string.noVisible));
		} else {
			JulianDate position = currentEclipse.position;
			position.setLocale(AstroTypes.fromCode(languageCode));
			JulianDate now = position.withTimeZone(timeZone);
			tex.setText(now.getDayName() + ", " + now.getDay() + " " + now.getMonthName() + " " + now.getYear());
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Cancelling here stops the countdowns while the activity is hidden; onStart rebuilds them
		// when it comes back.
		for (int i = 0; i < timers.size(); i++) {
			timers.get(i).cancel();
		}
		// Same pattern as onPause, but a failure is dropped without printing, and the first call
		// that throws skips the rest.
		try {
			locationManager.removeUpdates(this);
			handler.removeCallbacks(gpsRetryTask);
			sensorManager.unregisterListener(this);
		} catch (Exception ignore) {
		}
	}
}
