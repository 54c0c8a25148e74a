/*
 * Lets the user pick a year range and start an eclipse search. The start and end years are kept as
 * text in two TextViews. Picker dialogs opened by two buttons write into these fields. Two
 * checkboxes, mirrored in Settings.future2100 and Settings.future2300, replace the range with the
 * current year to 2100 or 2300 and disable the buttons; ticking one unticks the other, and
 * unticking one restores the default years from Settings. The search button reads both fields,
 * applies any checkbox override, checks the years against AppState's bounds and against each
 * other, and passes the range to ActivityLauncher.startLlistaEclipsis.
 */
package com.main;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import calcEclipsi2.src.R;

import java.util.Calendar;

public class SeleccioFenomen extends AppCompatActivity
implements View.OnClickListener, NumberPicker.OnValueChangeListener {

	/**
	 * Read once when the activity is created; currentYear is taken from it and becomes the start
	 * year whenever a future checkbox is ticked.
	 */
	private final Calendar calendar = Calendar.getInstance();
	
	private CheckBox future2100CheckBox;
	private CheckBox future2300CheckBox;
	/**
	 * These fields hold the years as text, and every later read parses them as integers, so they
	 * must always contain a plain whole number.
	 */
	TextView startYearText = null;
	TextView endYearText = null;
	
	/**
	 * These buttons open the year picker dialogs; they are disabled while either future checkbox
	 * is ticked.
	 */
	private Button startYearButton = null;
	private Button endYearButton = null;
	
	/** Obté l'any actual del sistema. */
    private final int currentYear = calendar.get(Calendar.YEAR);
	
	@Override public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        setContentView(R.layout.fenomen_layout);

        future2100CheckBox = (CheckBox)findViewById(R.id.futurCheckBox);
        future2100CheckBox.setOnClickListener(this);
        // The box state comes from the static Settings flags, so it carries over between instances
        // of this screen.
        future2100CheckBox.setChecked(Settings.future2100);
        
        future2300CheckBox = (CheckBox)findViewById(R.id.futurCheckBox2);
        future2300CheckBox.setOnClickListener(this);
        future2300CheckBox.setChecked(Settings.future2300);
        
		// Títol de l'interval d'any
		TextView intervalAny = (TextView) findViewById(R.id.yearLabel);
		// Shows the allowed range from AppState.minYear and AppState.maxYear, the same bounds the
		// search check applies.
		intervalAny.setText(getString(R.string.label_year) + " (" + AppState.minYear + "-" + AppState.maxYear + ")");

		// Botó de cerca d'eclipsis
		View botoCercar = findViewById(R.id.buttonCercar);
		botoCercar.setOnClickListener(this);

		// Camp de l'any inicial
		startYearText = (TextView) findViewById(R.id.textAnyIni);
		startYearText.setOnClickListener(this);

		// Camp de l'any final
		endYearText = (TextView) findViewById(R.id.textAnyFin);
		endYearText.setOnClickListener(this);

		startYearButton = (Button) findViewById(R.id.butAnyIni);
		startYearButton.setOnClickListener(this);

		endYearButton = (Button) findViewById(R.id.butAnyFin);
		endYearButton.setOnClickListener(this);
	       
		// The 2300 box is tested first, so if both flags are set the 2300 range wins, as it also
		// does in the search.
		if(future2300CheckBox.isChecked()) {
            startYearButton.setEnabled(false);
            endYearButton.setEnabled(false);
            startYearText.setText(String.valueOf(currentYear));
            endYearText.setText(String.valueOf(2300));
		} else if(future2100CheckBox.isChecked()) {
            startYearButton.setEnabled(false);
            endYearButton.setEnabled(false);
            startYearText.setText(String.valueOf(currentYear));
            endYearText.setText(String.valueOf(2100));
        } else {
            // With neither box ticked, the fields get the default start and end years from
            // Settings.
            startYearText.setEnabled(true);
            endYearText.setEnabled(true);
            startYearText.setText(String.valueOf(Settings.defaultStartYear));
            endYearText.setText(String.valueOf(Settings.defaultEndYear));
        }

        // The BASIC level hides the 2300 box and gives the 2100 box the plain future label.
        if(AppState.detailLevel.equals(DetailLevel.BASIC)) {
            // Edició Bàsica: etiqueta C(2100) = Futur
            future2100CheckBox.setText(getString(R.string.futurText));

            // Edició Bàsica no soporta etiqueta C(2300)
            future2300CheckBox.setVisibility(View.GONE);
        } else {
            // Altres edicions: etiqueta C(2100)/C(2300) tenen el seu any final propi
            future2300CheckBox.setText(getString(R.string.futur2300Text));
            future2100CheckBox.setText(getString(R.string.futur2100Text));
        }
    }

	/* Implementació de la interfície OnNumberPicker: determina el comportament en
     * modificar un element del selector d'anys.
     */
	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
	}

	/* Implementació de la interfície OnClickListener: determina el comportament en
	 * fer clic damunt d'un element del formulari.
	 */
	@Override
	public void onClick (View view) {
	    // Declared final so the anonymous button listeners can capture it; each picker case
	    // assigns it once.
	    final Dialog dialog;
	    int anyIni;
	    int anyFin;

	    // Any id not listed here, including the two year text fields, reaches default and returns
	    // without effect.
	    switch(view.getId()) {
			case R.id.butAnyIni:
				dialog=new Dialog(this);
				dialog.setContentView(R.layout.number_picker);
				dialog.setTitle(getResources().getString(R.string.ini_year));
				Button setIni = (Button) dialog.findViewById(R.id.buttonA);
				Button cancelIni = (Button) dialog.findViewById(R.id.buttonC);
				NumberPicker npIni = (NumberPicker) dialog.findViewById(R.id.numberPicker1);
				// Caps the start picker at the current end year so a start later than the end
				// cannot be picked; this throws if the end text is not an integer.
				npIni.setMaxValue(Integer.parseInt(endYearText.getText().toString()));
				npIni.setMinValue(AppState.minYear);
				npIni.setWrapSelectorWheel(true);	
				npIni.setOnValueChangedListener(this);
				cancelIni.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.cancel();
					}
				});
				setIni.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Confirm copies the picker value into the start field and dismisses the
						// dialog; cancel leaves the field as it was.
						int v1 = ((NumberPicker) dialog.findViewById(R.id.numberPicker1)).getValue();
						startYearText.setText(String.valueOf(v1), TextView.BufferType.EDITABLE);
						dialog.dismiss();						
					}
				});
				dialog.show();
				return;
			case R.id.butAnyFin:
				dialog=new Dialog(this);
				dialog.setContentView(R.layout.number_picker);
				dialog.setTitle(getResources().getString(R.string.end_year));
				Button setFin = (Button) dialog.findViewById(R.id.buttonA);
				Button cancelFin = (Button) dialog.findViewById(R.id.buttonC);
				NumberPicker npFin = (NumberPicker) dialog.findViewById(R.id.numberPicker1);
				npFin.setMaxValue(AppState.maxYear);
				// Mirrors the start picker: the lower bound is the current start year and the
				// upper bound is AppState.maxYear.
				npFin.setMinValue(Integer.parseInt(startYearText.getText().toString()));
				npFin.setWrapSelectorWheel(true);
				npFin.setOnValueChangedListener(this);

				cancelFin.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.cancel();
					}
				});
				setFin.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int v2 = ((NumberPicker) dialog.findViewById(R.id.numberPicker1)).getValue();
						endYearText.setText(String.valueOf(v2), TextView.BufferType.EDITABLE);
						dialog.dismiss();
					}
				});
				dialog.show();
				return;
			case R.id.buttonCercar:
				// Executa la cerca d'eclipsis
				anyIni = Integer.valueOf(startYearText.getText().toString());
				anyFin = Integer.valueOf(endYearText.getText().toString());

				// A ticked box overrides the end-year text; if both were ticked, 2300 wins because
				// it is assigned last.
				if (future2100CheckBox.isChecked()) {
					anyFin = 2100;
				}
				if (future2300CheckBox.isChecked()) {
					anyFin = 2300;
				}

				// Fem un input control dels anys ini i fin
				if (anyIni < AppState.minYear || anyFin > AppState.maxYear) {
					Context context = getApplicationContext();
					CharSequence text = getResources().getString(R.string.errorInterval) + AppState.minYear + "-" + AppState.maxYear + "!";
					int duration = Toast.LENGTH_LONG;
					Toast toast = Toast.makeText(context, text, duration);
					toast.setGravity(Gravity.CENTER,0,0);
					toast.setDuration(Toast.LENGTH_LONG);
					toast.show();
					return;
				}

				// For example, start 2050 and end 2040 give the errorYears toast, while equal
				// years pass; once both checks pass, the search starts with the 2100 flag passed
				// on its own.
				if (anyIni > anyFin) {
					Context context = getApplicationContext();
					CharSequence text = getResources().getString(R.string.errorYears);
					int duration = Toast.LENGTH_LONG;
					Toast toast = Toast.makeText(context, text, duration);
					toast.setGravity(Gravity.CENTER,0,0);
					toast.setDuration(Toast.LENGTH_LONG);
					toast.show();
					return;
				}

				// Llancem la cerca
				ActivityLauncher.startLlistaEclipsis(this, anyIni, anyFin, null, null, 0.0, 0.0, false,
						future2100CheckBox.isChecked(), Integer.MIN_VALUE);
				return;
			case R.id.futurCheckBox:
			    // Flips the stored flag rather than reading the box; the click has already toggled
			    // the box, so the two stay in step only if they started equal.
			    if(Settings.future2100) 
			        Settings.future2100 = false; 
			    else 
			        Settings.future2100 = true;
			    // Ticked: fix the range to currentYear..2100, disable the pickers and untick the
			    // 2300 box. setChecked does not fire the click listener, so the 2300 flag is
			    // cleared here by hand.
			    if(future2100CheckBox.isChecked()) {
                    startYearButton.setEnabled(false);
                    endYearButton.setEnabled(false);
                    endYearButton.invalidate();
                    startYearText.setText(String.valueOf(currentYear));
                    endYearText.setText(String.valueOf(2100));
                    if(future2300CheckBox.isChecked()) {
                        future2300CheckBox.setChecked(false);
                        Settings.future2300 = false;
					}
                    return;
			    }
                // Unticked: break continues to the reset after the switch.
                break;
			case R.id.futurCheckBox2:
			    if(Settings.future2300) 
			        Settings.future2300 = false; 
			    else 
			        Settings.future2300 = true;
			    // Same as the 2100 case, with 2300 as the end year and the 2100 box as the one
			    // cleared.
			    if(future2300CheckBox.isChecked()) {
			        startYearButton.setEnabled(false);
			        endYearButton.setEnabled(false);
			        endYearButton.invalidate();
		            startYearText.setText(String.valueOf(currentYear));
		            endYearText.setText(String.valueOf(2300));
                    if(future2100CheckBox.isChecked()) {
                        future2100CheckBox.setChecked(false);
                        Settings.future2100 = false;
                    }
                    return;
			    }
			    break;
			// Returning here keeps the reset below from running for anything except a checkbox
			// being unticked.
			default:
			    return;
	    }
        // Reached only after a future checkbox is unticked: re-enable both pickers and restore the
        // default years from Settings.
        startYearButton.setEnabled(true);
        endYearButton.setEnabled(true);
        startYearButton.invalidate();
        endYearButton.invalidate();
        startYearText.setText(String.valueOf(Settings.defaultStartYear));
        endYearText.setText(String.valueOf(Settings.defaultEndYear));
    }
}
