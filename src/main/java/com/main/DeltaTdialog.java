/*
 * Calculator-style keypad for editing the current eclipse's deltaT, shown in numberDisplay. The
 * digit, point, minus and clear keys edit that text. hasDecimalPoint allows only one point, and
 * resetOnDigit makes the next digit replace a value that was loaded rather than typed. Accept
 * parses the text into the eclipse and the DeltaT singleton, then shows an alert whose two button
 * listeners receive this activity. saveDeltaT writes the value into the catalogue table for the
 * current event type.
 */
package com.main;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import calcEclipsi2.src.R;

import utils.DeltaT;

public class DeltaTdialog extends AppCompatActivity implements View.OnClickListener
{
	private TextView numberDisplay;
	private boolean hasDecimalPoint;
	/**
	 * True while the display holds a loaded value rather than a typed one: at start and after the
	 * default button.
	 */
	private boolean resetOnDigit = true;
	
	final void saveDeltaT()
	{		
		SQLiteDatabase db = AppState.databaseHelper.getReadableDatabase();
		double JD = LlistaEclipsis.currentEclipse.position.getJulianDay();
		
		String tableName = null;
		
		// Picks the catalogue table from the event type. A transit whose label contains M uses the
		// Mercury table; any other transit uses the Venus one.
		switch(Settings.eventType)
		{
			case ECL_SOL:
				tableName = "cataleg_sol";
				break;
			
			case ECL_LLUNA:
				tableName = "cataleg_lluna";
				break;
			
			case TRANSIT:
				if ( LlistaEclipsis.currentEclipse.label.contains("M") )
					tableName = "cataleg_mercuri";
				else
					tableName = "cataleg_venus";
				break;
			
			default:
				tableName = null;
				break;
		}
		
		String[] selectionArgs 	= { String.valueOf(JD) };
		ContentValues values 	= new ContentValues();
		values.put("DeltaT", Double.valueOf(numberDisplay.getText().toString()));
		// The row's default column is set to 9999 alongside the user's value.
		values.put("DeltaT_default", 9999);
		// Rows match when DJ, compared as text with LIKE, equals String.valueOf(JD). That string
		// contains no % or _, so the match is exact text.
		db.update(tableName, values, "DJ LIKE ?", selectionArgs);
	}
	
	@Override
	public void onClick(View view)
	{
		int id = view.getId();

		switch (id)
		{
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

				// Typing replaces the display when it shows only 0 or a loaded value. For example,
				// opened with 69.2, pressing 5 gives 5, then 8 gives 58.
				if (numberDisplay.getText().toString().equals("0") || resetOnDigit)
				{
					numberDisplay.setText("");
					hasDecimalPoint = false;
				}

				numberDisplay.setText(numberDisplay.getText().toString() + ((Button) view).getText());
				resetOnDigit = false;
				break;

			case R.id.punt:

				// Allows only one point per number; the flag is cleared whenever the display is
				// reset by a digit.
				if (!hasDecimalPoint)
				{
					numberDisplay.setText(numberDisplay.getText().toString() + ((Button) view).getText());
					hasDecimalPoint = true;
				}

				break;

			case R.id.menys:

				String newText;

				// Minus toggles a leading sign: 12.5 becomes -12.5, and pressing again gives 12.5.
				if (numberDisplay.getText().toString().startsWith("-"))
					newText = numberDisplay.getText().toString().substring(1);
				else
					newText = "-" + numberDisplay.getText().toString();

				numberDisplay.setText(newText);
				break;

			case R.id.buttonAcceptar:
				
				// The value goes into the eclipse and the DeltaT singleton before the database
				// question is asked; a failure in the singleton is only logged.
				LlistaEclipsis.currentEclipse.deltaT = Double.parseDouble(numberDisplay.getText().toString());

				try
				{
					DeltaT.getInstance().setCurrent( LlistaEclipsis.currentEclipse.deltaT );
				}
				catch (Exception e1)
				{
					e1.printStackTrace();
				}
					
				// Update default deltaT in database
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

				// Set title
				alertDialogBuilder.setTitle( getResources().getString(R.string.warning) );

				// Set dialog message
				alertDialogBuilder.setMessage( getResources().getString(R.string.deltaTWarning) );

				// Both buttons hand this activity to their listener.
				alertDialogBuilder.setNegativeButton( getString(R.string.no), new DeltaTdialogCloseListener(this));
				alertDialogBuilder.setPositiveButton( getString(R.string.si), new DeltaTdialogConfirmListener(this) );
				alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);

				// Create alert dialog
				alertDialogBuilder.create().show();
				break;

			case R.id.buttonEsborrar:

				// Shows 0, which the digit handler treats as empty, so the next digit replaces it.
				numberDisplay.setText("0");
				hasDecimalPoint = false;
				break;

			case R.id.buttonDefecte:
				
				try
				{
					double deltaT = DeltaT.getInstance().valueFor( LlistaEclipsis.currentEclipse.position.getJulianDay() );
					// Truncates toward zero at one decimal: 69.237 gives 692 and then 69.2, while
					// -3.57 gives -35 and then -3.5.
					int intDeltaT = (int) (10 * deltaT);		
					deltaT = ( (double) intDeltaT )/ 10;
					numberDisplay.setText(String.valueOf(deltaT));
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				
				// The default counts as loaded, not typed, so the next digit replaces it; the
				// point flag follows the new text.
				hasDecimalPoint = numberDisplay.getText().toString().contains(".");
				resetOnDigit = true;
				break;

			case R.id.ButtonCancelar:
				finish();
				break;

			default:
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.teclat_deltat);

		View button0	= findViewById(R.id.n0);
		View button1	= findViewById(R.id.n1);
		View button2	= findViewById(R.id.n2);
		View button3	= findViewById(R.id.n3);
		View button4	= findViewById(R.id.n4);
		View button5	= findViewById(R.id.n5);
		View button6	= findViewById(R.id.n6);
		View button7	= findViewById(R.id.n7);
		View button8	= findViewById(R.id.n8);
		View button9	= findViewById(R.id.n9);
		View menysButton = findViewById(R.id.menys);
		View puntButton	= findViewById(R.id.punt);

		TextView titol	= (TextView) findViewById(R.id.titolTeclat);
		titol.setText(titol.getText());

		numberDisplay 	= (TextView) findViewById(R.id.number);
		// The keypad starts with the eclipse's current deltaT, and the point flag is set from that
		// text.
		numberDisplay.setText(String.valueOf(LlistaEclipsis.currentEclipse.deltaT));
		hasDecimalPoint = numberDisplay.getText().toString().contains(".");

		button0.setOnClickListener(this);
		button1.setOnClickListener(this);
		button2.setOnClickListener(this);
		button3.setOnClickListener(this);
		button4.setOnClickListener(this);
		button5.setOnClickListener(this);
		button6.setOnClickListener(this);
		button7.setOnClickListener(this);
		button8.setOnClickListener(this);
		button9.setOnClickListener(this);
		menysButton.setOnClickListener(this);
		puntButton.setOnClickListener(this);

		View acceptarButton	= findViewById(R.id.buttonAcceptar);
		View esborrarButton	= findViewById(R.id.buttonEsborrar);
		View cancelarButton	= findViewById(R.id.ButtonCancelar);
		View defecteButton	= findViewById(R.id.buttonDefecte);
		
		acceptarButton.setOnClickListener(this);
		esborrarButton.setOnClickListener(this);
		cancelarButton.setOnClickListener(this);
		defecteButton.setOnClickListener(this);
	}
}
