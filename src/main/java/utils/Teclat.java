/*
 * Numeric keypad screen that edits either a coordinate angle or a year, chosen by the tipus extra
 * read in onCreate, which also picks the layout and wires every key to onClick. onClick sends
 * latitude and longitude presses to handleCoordinatePad and year presses to handleIntegerPad. The
 * coordinate pad fills degrees, minutes and seconds in turn, tracked by fieldIndex and digitCount,
 * and on OK writes a radian Angle into static fields of other screens. In update mode it then
 * starts ReverseGeocodeTask, which fills EditLocalitat's city and country before the screen
 * closes. The year pad validates its value and stores it in AppState.yearValue.
 */
package utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputFilter.LengthFilter;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import astro.Angle;

import calcEclipsi2.src.R;

import com.main.AppState;
import com.main.CoordType;
import com.main.EditLocalitat;
import com.main.EditLocalitatModificar;
import com.main.SearchHelper;
import com.main.SeleccioLocalitat;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Teclat numèric per a introduir coordenades (graus, minuts i segons) o anys.
 *
 */
@SuppressLint("NewApi")
public class Teclat extends AppCompatActivity implements OnClickListener {
	
	TextView numberText;
	
	/**
	 * Digits typed into the active field since it was entered or cleared. Compared against
	 * maxDigits to advance or block input; in the seconds field it also counts the decimal point.
	 */
	private byte digitCount= 0;
	private Spinner hemisphereSpinner= null;
	/**
	 * Active coordinate field: 0 degrees, 1 minutes, 2 seconds. advanceField wraps 2 back to 0.
	 */
	private int fieldIndex=0;
	/**
	 * Set once the seconds field holds a decimal point, so a second point is refused. Cleared
	 * together with that field.
	 */
	private boolean decimalEntered = false;
	private TextView degreesText;
	private TextView minutesText;
	private TextView secondsText;
	
	private CoordType coordType;
	private boolean isUpdate;
	
	/**
	 * Bounds from the valMin and valMax extras. maxValue caps the degrees and the start year, and
	 * presets the end year. minValue is the floor for the end year and presets the start year.
	 */
	private int minValue, maxValue;
	
	/**
	 * Looks up the country and locality for a point off the UI thread. As a static class it holds
	 * no implicit reference to the keypad, and the weak reference lets the activity be collected,
	 * so each get() may return null.
	 */
	private static class ReverseGeocodeTask extends AsyncTask<Void, Void, HashMap<String, String>> {
		private final double longitude, latitude;
		private final WeakReference<Activity> activityRef;
		/**
		 * Index 0 is the country key and index 1 the locality key; onPostExecute reads them by
		 * these positions.
		 */
		final String[] addressKeys = {"country", "locality"};
		
		ReverseGeocodeTask(Activity activity, double longitude, double latitude) {
			this.activityRef = new WeakReference<>(activity);
			this.latitude = latitude;
			this.longitude = longitude;
		}
		
		@Override
		protected HashMap<String, String> doInBackground(Void... voids) {
			// Any failure becomes a null result, which onPostExecute treats as no address found.
			try {
				return SearchHelper.reverseGeocode(activityRef.get(), latitude, longitude, 1, addressKeys, activityRef.get());
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		
		@Override
		public void onPostExecute(HashMap<String, String> addressValues) {
			String address = AppState.addressLines.get(0);
			if (addressValues != null) {
				// A missing locality becomes an empty string, so ciutat is overwritten whenever a
				// result arrives.
				String locality = addressValues.get(addressKeys[1]) != null ? addressValues.get(addressKeys[1]) : "";
				String country = SearchHelper.getCountryName(addressValues.get(addressKeys[0]), activityRef.get());
				EditLocalitat.ciutat = locality;
				EditLocalitat.pais = country;
			}
			// The keypad closes whether or not the lookup returned anything, unless it is gone already.
			Activity activity = activityRef.get();
			if (activity != null) activity.finish();
		}
	}
	
	/**
	 * With no active or connecting network, no lookup starts and the keypad closes at once.
	 * Otherwise the task closes it when done. Latitude and longitude arrive in degrees.
	 */
	private void fetchLocation(double latitude, double longitude, Activity activity) {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		
		if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
			new ReverseGeocodeTask(activity, longitude, latitude).execute();
		} else {
			activity.finish();
		}
	}
	
	/**
	 * Cancel skips every branch and reaches the final finish(), so nothing is written. Clear
	 * empties only the active field. Digit, point and >> keys edit the fields and return. OK
	 * builds the angle.
	 */
	private void handleCoordinatePad(View view) {
		int id = view.getId();
		if (id != R.id.ButtonCancelar) {
			if (id == R.id.buttonEsborrar) {
				if (fieldIndex != 0) {
					if (fieldIndex != 1) {
						if (fieldIndex == 2) {
							secondsText.setText("");
							decimalEntered=false;
							// Restores the seconds cap that the decimal point shrank: two integer
							// digits, the point and one decimal.
							maxDigits[2] = 4;
						}
					} else {
						minutesText.setText("");
					}
				} else {
					degreesText.setText("");
				}
				// Resets the count so the active field is refilled from scratch.
				digitCount=0;
				return;
			} else if (id != R.id.ok) {
				switch (id) {
					case R.id.aux1:
						// Afegeix el punt decimal als segons
						if (fieldIndex == 2 && digitCount != 0 && !decimalEntered) {
							secondsText.setText(secondsText.getText().toString() + ((Button) view).getText());
							decimalEntered = true;
							// With one integer digit typed, as in 5, the cap drops from 4 to 3, so
							// 5. takes one decimal. With two, as in 45, it stays 4 for 45.6. The
							// length filter then holds the text to that cap.
							maxDigits[2] -= 2 - digitCount;
							digitCount++;
							secondsText.setFilters(new InputFilter[]{new LengthFilter(maxDigits[2])});
						}
						return;
					case R.id.aux2:
						// The >> key moves to the next field, wrapping from seconds back to
						// degrees.
						advanceField();
						return;
					default:
						switch (id) {
							case R.id.n0:
							case R.id.n1:
							case R.id.n2:
							case R.id.n3:
							case R.id.n4:
							case R.id.n5:
							case R.id.n6:
							case R.id.n7:
							case R.id.n8:
							case R.id.n9:
								// Afegeix la xifra al camp actiu
								switch (fieldIndex) {
									case 0:
										// The digit is kept only if the degrees plus this digit
										// stay within maxValue; with maxValue 90, typing 9 then 5
										// rejects the 5. Reaching maxValue exactly, as with 90,
										// presets minutes to 00 and seconds to 00.0, and the
										// minute and second cases then refuse any digit but 0.
										if (Integer.parseInt(degreesText.getText().toString()+((Button)view).getText())<=maxValue) {
											if (Integer.parseInt(degreesText.getText().toString()+((Button)view).getText())==maxValue) {
												minutesText.setText("00");
												secondsText.setText("00.0");
											}
											degreesText.setText(degreesText.getText().toString()+((Button)view).getText());
											digitCount++;
										}
										break;
									case 1:
										// A first minute digit above 5 blocks a second one, so 7
										// stays 7. The field then never reaches two digits and
										// only >> leaves it.
										if ((digitCount==1 && Integer.parseInt(minutesText.getText().toString())>5) || (!degreesText.getText().toString().equals("") && (Integer.parseInt(degreesText.getText().toString())==maxValue && !((Button) view).getText().toString().equals("0")))) {
											break;
										}
										minutesText.setText(minutesText.getText().toString() + ((Button) view).getText());
										digitCount++;
										break;
									case 2:
										// Evitem escriure excedint el valors 60"
										if (digitCount == maxDigits[fieldIndex]-2 || (digitCount==1 && Integer.parseInt(secondsText.getText().toString())>5) || (!degreesText.getText().toString().equals("") && (Integer.parseInt(degreesText.getText().toString()) == maxValue && !((Button) view).getText().toString().equals("0")))) {
											break;
										}
										secondsText.setText(secondsText.getText().toString() + ((Button) view).getText());
										digitCount++;
										break;
								}
								// Degrees and minutes advance on their own once full: two or three
								// degree digits, then two minute digits. Seconds never advance on
								// their own.
								if (digitCount>=maxDigits[fieldIndex] && fieldIndex!=2) {
									advanceField();
								}
								break;
						}
						return;
				}
			} else {
				// Empty or unparsable fields are caught and count as zero.
				double minutes=0, seconds=0;
				double angle=0;
				
				try{angle = Integer.parseInt(degreesText.getText().toString());}catch(Exception e){};
				try{minutes = Integer.parseInt(minutesText.getText().toString());minutes/=60;}catch(Exception e){};
				try{seconds=Double.parseDouble(secondsText.getText().toString());seconds/=3600;}catch(Exception e){};
				
				// For example, 41, 23 and 30.5 give 41 + 0.383333 + 0.008472 = 41.391806 degrees.
				angle = angle + minutes + seconds;
				
				// Choosing the second spinner entry negates the angle before it is converted to
				// radians.
				if (hemisphereSpinner.getSelectedItemPosition()==1) angle*=-1;
				angle = Math.toRadians(angle);
				
				if (coordType.equals (CoordType.LON)) {
					if (isUpdate) SeleccioLocalitat.observerPosition.setLongitude(new Angle(angle));
					else EditLocalitatModificar.longitudCoord =new Angle(angle);
				}else{
					if (isUpdate) SeleccioLocalitat.observerPosition.setLatitude(new Angle(angle));
					else EditLocalitatModificar.latitudCoord =new Angle(angle);
				}
				// In update mode fetchLocation decides when the screen closes, so the method
				// returns before the finish below.
				if (isUpdate) {
					fetchLocation(SeleccioLocalitat.observerPosition.getLatitude().degrees, SeleccioLocalitat.observerPosition.getLongitude().degrees, Teclat.this);
					return;
				}
			}
		}
		// Reached by Cancel and by OK outside update mode.
		finish();
	}
	
	/**
	 * Year entry. The two aux keys do nothing here; Cancel closes the keypad, which keeps the
	 * value preset in onCreate.
	 */
	private void handleIntegerPad(View view) {
		int id = view.getId();
		if (id != R.id.buttonEsborrar) {
			if (id != R.id.ok) {
				switch (id) {
					case R.id.aux1:
					case R.id.aux2:
						break;
					case R.id.ButtonCancelar:
						finish();
						break;
					default:
						switch (id) {
							case R.id.n0:
							case R.id.n1:
							case R.id.n2:
							case R.id.n3:
							case R.id.n4:
							case R.id.n5:
								// Digits 0 to 5 are always appended.
								numberText.setText(numberText.getText().toString() + ((Button) view).getText());
								break;
							case R.id.n6:
							case R.id.n7:
							case R.id.n8:
							case R.id.n9:
								// Digits 6 to 9 are refused right after a colon.
								if (numberText.getText().toString().endsWith(":")) {
									break;
								}
								numberText.setText(numberText.getText().toString() + ((Button) view).getText());
								break;
						}
						break;
				}
			} else {
				// Empty text counts as 0, which then has to pass the same range checks.
				int value = numberText.getText().toString().equals("") ? 0 : Integer.parseInt(numberText.getText().toString());
				// The AppState year range is checked first, then the bound set by the other end of
				// the interval.
				if (value < AppState.minYear || value > AppState.maxYear) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(getString(R.string.errorInterval)+" "+AppState.minYear+"&#8211;"+AppState.maxYear).setCancelable(false)
							.setPositiveButton(getString(R.string.continuar), new ClearTextListener(this));
					AlertDialog alert = builder.create();
					alert.show();
				} else if ((coordType.equals(CoordType.NUM_INI) && value > maxValue) || (coordType.equals(CoordType.NUM_FIN) && value < minValue)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(getString(R.string.errorYears)).setCancelable(false)
							.setPositiveButton(getString(R.string.continuar), new ResetTextListener(this));
					AlertDialog alert = builder.create();
					alert.show();
				} else {
					// Stores the text as typed, including any leading zeros, rather than the
					// parsed value.
					AppState.yearValue = numberText.getText().toString();
					finish();
				}
			}
		} else {
			decimalEntered = false;
			numberText.setText("");
		}
	}
	
	/**
	 * Moves the highlight from the active field to the next one and resets the digit count for it.
	 */
	private void advanceField() {
		switch (fieldIndex) {
			case 0:
				minutesText.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.buto_groc, null));
				degreesText.setBackground(ResourcesCompat.getDrawable(getResources(), android.R.drawable.editbox_background, null));
				break;
			case 1:
				secondsText.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.buto_groc, null));
				minutesText.setBackground(ResourcesCompat.getDrawable(getResources(), android.R.drawable.editbox_background, null));
				break;
			case 2:
				degreesText.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.buto_groc, null));
				secondsText.setBackground(ResourcesCompat.getDrawable(getResources(), android.R.drawable.editbox_background, null));
				break;
		}
		digitCount=0;
		fieldIndex++;
		if (fieldIndex>2) fieldIndex=0;
	}
	
	@Override
	public void onClick(View view) {
		// coordType holds a single value, so at most one of the two handlers runs per press.
		if (coordType.equals(CoordType.NUM_INI) || coordType.equals(CoordType.NUM_FIN)) {
			handleIntegerPad(view);
		}
		if (coordType.equals(CoordType.LAT) || coordType.equals(CoordType.LON)) {
			handleCoordinatePad(view);
		}
	}
	
	/**
	 * Length caps for degrees, minutes and seconds. The array is final, but its entries change:
	 * latitude degrees drop to 2, and the seconds cap shrinks after a decimal point. Seconds start
	 * at 4, for two integer digits, the point and one decimal.
	 */
	final private int[] maxDigits = {3, 2, 4};
	
	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle cistella = getIntent().getExtras();
		// The extras must carry valMin and valMax as ints and tipus as a CoordType. An update
		// value other than "true", ignoring case, means false.
		minValue = (int)cistella.get("valMin");
		maxValue = (int)cistella.get("valMax");
		coordType = (CoordType) cistella.get("tipus");
		isUpdate=Boolean.parseBoolean(cistella.getString("update"));
		
		// Seleccionem el layout adequat a partir de la informacio pasada
		if (coordType.equals(CoordType.LAT) || coordType.equals(CoordType.LON)) {
			setContentView(R.layout.teclat_graus);
		}else{
			setContentView(R.layout.teclat_deltat);
		}
		
		TextView keyboardTitle = (TextView) findViewById(R.id.titolTeclat);
		
		if (coordType.equals(CoordType.LAT) || coordType.equals(CoordType.LON)) {
			degreesText = (TextView) findViewById(R.id.tGraus);
			degreesText.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.buto_groc, null));
			minutesText = (TextView) findViewById(R.id.tMin);
			secondsText = (TextView) findViewById(R.id.tSec);
			hemisphereSpinner=(Spinner)findViewById(R.id.spinnerNS);
		}else{
			numberText = (TextView) findViewById(R.id.number);
		}
		
		int array_id_ns_eo = 0;
		// The start and end year keypads preset AppState.yearValue to minValue and maxValue, and
		// Cancel leaves that preset in place.
		if (coordType.equals(CoordType.LAT) || coordType.equals(CoordType.NUM_INI) || coordType.equals(CoordType.NUM_FIN)) {
			keyboardTitle.setText(this.getResources().getString((coordType.equals(CoordType.LAT)?R.string.latitud:(coordType.equals(CoordType.NUM_INI)? R.string.ini_year:R.string.ini_year))));
			if (coordType.equals(CoordType.LAT)) array_id_ns_eo=R.array.NS;
			if (coordType.equals(CoordType.NUM_INI)) AppState.yearValue=String.valueOf(minValue);
			if (coordType.equals(CoordType.NUM_FIN)) AppState.yearValue=String.valueOf(maxValue);
		} else if (coordType.equals(CoordType.LON)) {
			array_id_ns_eo=R.array.EO;
			keyboardTitle.setText(this.getResources().getString(R.string.longitud));
		}
		
		if (coordType.equals(CoordType.LAT) || coordType.equals(CoordType.LON)) {
			// Fills the hemisphere spinner from the array chosen above; its second entry makes OK
			// negate the angle.
			ArrayAdapter<CharSequence> indicadorUbicacioAdapter = ArrayAdapter.createFromResource(this, array_id_ns_eo, R.layout.spinner_layout);
			indicadorUbicacioAdapter.setDropDownViewResource(R.layout.spinner_layout);
			hemisphereSpinner.setAdapter(indicadorUbicacioAdapter);
		}
		
		View n0 = findViewById(R.id.n0);
		View n1 = findViewById(R.id.n1);
		View n2 = findViewById(R.id.n2);
		View n3 = findViewById(R.id.n3);
		View n4 = findViewById(R.id.n4);
		View n5 = findViewById(R.id.n5);
		View n6 = findViewById(R.id.n6);
		View n7 = findViewById(R.id.n7);
		View n8 = findViewById(R.id.n8);
		View n9 = findViewById(R.id.n9);

		View aux1 = findViewById(R.id.aux1);
		View aux2 = findViewById(R.id.aux2);
		
		// Configurem els botons de l'UI segons el cas
		if (coordType.equals(CoordType.LAT) || coordType.equals(CoordType.LON)) {
			((Button) aux1).setText(".");
			((Button) aux2).setText(">>");
			minutesText.setFilters(new InputFilter[]{new LengthFilter(maxDigits[1])});
			secondsText.setFilters(new InputFilter[]{new LengthFilter(maxDigits[2])});
			// Latitude degrees are limited to two digits, so they also advance after two digits.
			if (coordType.equals(CoordType.LAT)) {
				maxDigits[0] = 2;
				degreesText.setFilters(new InputFilter[]{new LengthFilter(maxDigits[0])});
			}
		}
		
		// Every key, including OK, Clear and Cancel, reports to onClick, which routes the press by
		// coordType.
		n0.setOnClickListener(this);
		n1.setOnClickListener(this);
		n2.setOnClickListener(this);
		n3.setOnClickListener(this);
		n4.setOnClickListener(this);
		n5.setOnClickListener(this);
		n6.setOnClickListener(this);
		n7.setOnClickListener(this);
		n8.setOnClickListener(this);
		n9.setOnClickListener(this);
		
		aux1.setOnClickListener(this);
		aux2.setOnClickListener(this);

		View ok = findViewById(R.id.ok);
		View esborrar = findViewById(R.id.buttonEsborrar);
		View cancel = findViewById(R.id.ButtonCancelar);

		ok.setOnClickListener(this);
		esborrar.setOnClickListener(this);
		cancel.setOnClickListener(this);
	}
}
