/*
 * Lists the craters in AppState.craterList with their contact times for the current eclipse and
 * lets the user re-sort the table. onCreate fills the header texts and shows a hint toast. It then
 * computes each crater's times, sorts the list and builds the rows. Clicking a column header sorts
 * the shared list in place and rebuilds every row, so row order and click indices always follow
 * the list's current order. The times are stored on the shared Landmark objects themselves.
 */
package com.main;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import calcEclipsi2.src.R;

import eclipse.EclipseCalculator;
import utils.Angles;
import utils.AstroTypes;
import utils.JulianDate;

import java.util.Collections;
import java.util.Comparator;

public class CratersTaula extends Activity implements View.OnClickListener
{
	/**
	 * The comparators are raw types, and each keeps a reference to this activity.
	 */
	private final Comparator teComparator = new CraterStartTimeComparator(this);
	private final Comparator tiComparator = new CraterEndTimeComparator(this);
	private final Comparator nameComparator = new CraterNameComparator(this);

	private EclipseCalculator data;
	private TableLayout headerTable;
	Context context;

	/**
	 * Calcula els contactes
	 */
	private void computeCraterContacts()
	{
		// For each crater, getBounds gives two instants or null. Each instant is moved back by
		// deltaT seconds and then put in the configured time zone.
		for ( int i=0; i < AppState.craterList.size(); i++)
		{
			JulianDate[] result = data.getBounds( AppState.craterList.get(i) );
			if (result != null )
			{
				result[0] = result[0].addSeconds( -data.deltaT ).withTimeZone(Settings.timeZone);
				result[1] = result[1].addSeconds( -data.deltaT ).withTimeZone(Settings.timeZone);
				
				// The first bound becomes endTime and the second startTime; populateTable shows
				// them in the TI and TE columns in that order.
				AppState.craterList.get(i).setEndTime(result[0]);
				AppState.craterList.get(i).setStartTime(result[1]);
			}
			else
			{
				// Clearing both times when there is no result removes values left from an earlier
				// computation; populateTable skips these craters.
				AppState.craterList.get(i).setEndTime(null);
				AppState.craterList.get(i).setStartTime(null);
			}
		}
	}
	
	private void populateTable()
	{			
		TableRow			tableRow;
		TextView 			nomCraterTextView, TIText, TEText;
		// rellotge flips between -1 and 1 for each row added, so the first, third and fifth added
		// rows get the grey background. Skipped craters don't flip it.
		int rellotge = -1;
		
		for ( int i=0; i < AppState.craterList.size(); i++)
		{
			// Inflated with no root, the row still sits inside its inflated layout. It is detached
			// before being added to headerTable, because a view may have only one parent.
			View view = getLayoutInflater().inflate(R.layout.taula_row_craters, null);

			tableRow = (TableRow) view.findViewById(R.id.tRow);

			if ( AppState.craterList.get(i).startTime != null )
			{
				tableRow.setClickable(true);
				// The listener receives the index in the current sort order; the table is rebuilt
				// after every sort, so the index still matches the list when the row is clicked.
				tableRow.setOnClickListener( new CraterClickListener(this,i) );

				nomCraterTextView	= (TextView)view.findViewById(R.id.TextNomCrater);
				nomCraterTextView.setText( AppState.craterList.get(i).name );

				TIText = (TextView)view.findViewById(R.id.TextTI);
				TIText.setText( AppState.craterList.get(i).endTime.getSexagesimalHours() );

				TEText = (TextView)view.findViewById(R.id.TextTE);
				TEText.setText( AppState.craterList.get(i).startTime.getSexagesimalHours() );

				if ( rellotge < 0 )			
					tableRow.setBackgroundColor( Color.rgb(90, 90, 90) );
				
				rellotge = -rellotge;

				((ViewGroup) tableRow.getParent()).removeView(tableRow);
				
				headerTable.addView(tableRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,TableLayout.LayoutParams.WRAP_CONTENT));
			}
		}	
	}
	
	@Override
	public void onClick(View v)
	{
		int id = v.getId();

		switch (id)
		{
			// Each header sorts the shared list in place, then clears and rebuilds all rows. A
			// failure while building is logged and leaves whatever rows were already added.
			case R.id.TextNomCrater:
				Collections.sort(AppState.craterList, nameComparator);
				headerTable.removeAllViews();
				try
				{
					populateTable();
				} catch (Exception e)
				{
					e.printStackTrace();
				}
				headerTable.invalidate();
				break;

			case R.id.TextTI:
				Collections.sort(AppState.craterList, tiComparator);
				headerTable.removeAllViews();
				try
				{
					populateTable();
				} catch (Exception e)
				{
					e.printStackTrace();
				}
				headerTable.invalidate();
				break;

			case R.id.TextTE:
				Collections.sort(AppState.craterList, teComparator);
				headerTable.removeAllViews();
				try
				{
					populateTable();
				} catch (Exception e)
				{
					e.printStackTrace();
				}
				headerTable.invalidate();
				break;
				
			// The help icon opens the crater guide resource.
			case R.id.imgQuery:
				ActivityLauncher.startHelp(this, R.raw.guia_craters);
				break;

			default:
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.craters_taula);

		context			= this;

		// Get the reference for the eclipse
		data = (EclipseCalculator) LlistaEclipsis.currentEclipse;

		TextView TipusEclipse = (TextView) findViewById(R.id.TextTipus);
		TextView dataEclipse = (TextView) findViewById(R.id.TextData);
		TextView zonaHoraria = (TextView) findViewById(R.id.TextZonaHoraria);
		
		ImageView queryButton = (ImageView) findViewById(R.id.imgQuery);
		queryButton.setOnClickListener(this);

		double jd				= data.position.getJulianDay();
		// Text with the time zone
		String Timezone 		= Settings.timeZone.getDisplayName(Settings.displayLocale);
		
		JulianDate jdt			= null;
		
		try
		{
			// The eclipse's Julian day is turned to universal time and then shifted to the user's
			// time zone before the date is formatted.
			jdt		= new JulianDate(jd);
			jdt		= Angles.toUniversalTime(jdt);
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
		}
		
		jdt.setLocale( AstroTypes.fromCode( Settings.languageCode ) );
		
		jdt = jdt.withTimeZone(Settings.timeZone);
		
		String dataEclipsi = jdt.getDay() + " " + jdt.getMonthName() + " " + jdt.getYear();
		
		dataEclipse.setText(dataEclipsi);
		zonaHoraria.setText(Timezone);
		// The label text comes from a resource chosen by the eclipse label and the language code.
		TipusEclipse.setText(getResources().getString(SearchHelper.getEclipseTypeRes(data.label, Settings.languageCode)));
		
		headerTable 			= (TableLayout) findViewById(R.id.tabCratersHeader);
		((TextView) findViewById(R.id.TextNomCrater)).setOnClickListener(this);
		((TextView) findViewById(R.id.TextTI)).setOnClickListener(this);
		((TextView) findViewById(R.id.TextTE)).setOnClickListener(this);
		
		View layout = getLayoutInflater().inflate(R.layout.custom_toast_layout,(ViewGroup) findViewById(R.id.relativeLayout1));
		ImageView image = (ImageView) layout.findViewById(R.id.imageToast);
		TextView text = (TextView) layout.findViewById(R.id.textToast);

		// A long toast with the custom layout shows the tap hint each time this screen is created.
		Toast toast = Toast.makeText(getApplicationContext(),null, Toast.LENGTH_LONG);
		
		image.setImageResource(R.drawable.iconfinder_single_tap);
		text.setText(getResources().getString(R.string.helpCrater));
		toast.setView(layout);
		toast.show();
		
		try
		{
			// Initialize table layout
			computeCraterContacts();
			
			// The list opens sorted with the TI comparator, after computeCraterContacts has
			// refreshed every crater's times. populateTable depends on this, since it only shows
			// craters whose startTime is set.
			Collections.sort(AppState.craterList,tiComparator);
			headerTable.removeAllViews();
			populateTable();
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
		}	
	}
}
