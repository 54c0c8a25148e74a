/*
 * Lets the user choose an observing place from country and city spinners backed by the SQLite
 * tables Pais and Localitats, shows its coordinates, and then either opens the local circumstances
 * screen or scans the global event list in a background task for eclipses visible from that place.
 * In database mode the same screen is used to add, edit or delete localities instead. onCreate
 * reads the intent extras, wires the layout and calls loadCountries and possibly loadCities.
 * onResume reselects the country, reloads the cities and calls updateResults, in that order,
 * because updateResults indexes the coordinate lists that loadCities builds. The static fields
 * selectedCountry, selectedCity, observerPosition and countryShortNames hold the selection shared
 * with other screens, and a GPS fix arrives through LocationHandler.
 */
package com.main;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import calcEclipsi2.src.R;
import eclipse.BaseEphemeris;
import eclipse.SatelliteTrack;
import eclipse.SolarEclipse;
import eclipse.EclipseCalculator;
import utils.JulianDate;
import utils.SettingsStore;

/**
 * Every button and checkbox click is routed to onClick, keyed by view id. The spinner and location
 * callbacks implemented here are empty, because spinner selection is handled by the separate
 * listener objects set in onCreate and the GPS result comes through LocationHandler.
 */
public class SeleccioLocalitat extends AppCompatActivity implements
        android.view.View.OnClickListener, AdapterView.OnItemSelectedListener, LocationListener,
        NumberPicker.OnValueChangeListener {

    /** The string of selected country. */
    public static String selectedCountry;
    /** The string of selected city. */
    public static String selectedCity;
    /** Maps the full country names to the short ones. */
    static final HashMap<String, String> countryShortNames = new HashMap<>();
    /** The position of the selected location. */
    public static astro.Position observerPosition = new astro.Position();
    /** Columns read from the country table. */
    public static final String[] countryColumns = {
            "_id", "pais_en"
    };
    /**
     * Both spinners are sorted with this comparator. Because sorting reorders the city names,
     * loadCities has to realign the coordinate lists by name afterwards.
     */
    public static final Comparator nameComparator = new LocalityNameComparator();
    /**
     * The year buttons exist only in the non-database layout. Their text holds the chosen years as
     * digits, and onClick parses that text back to bound each year picker.
     */
    Button startYearButton;
    Button endYearButton;
    /**
     * Set only in the Calcular branch of onClick, just before LocationLoaderTask is created. The
     * task reads endYear while its fields are initialised, so these values must be assigned first.
     */
    private int startYear;
    private int endYear;
    /**
     * Opened with getReadableDatabase in onCreate. deleteCity also deletes rows through this
     * handle.
     */
    private SQLiteDatabase database;
    /**
     * Shared by loadCountries and loadCities and holds whichever adapter was built last.
     * loadCities adds to and re-sorts this adapter when it inserts a passed-in city.
     */
    private ArrayAdapter<String> spinnerAdapter = null;
    // spinners for country and city
    Spinner countrySpinner = null;
    /**
     * Must be looked up before loadCountries runs, because loadCountries sets a tag on it.
     */
    Spinner citySpinner = null;
    /** The progress bar showing the progress of location scanning. */
    private ProgressBar progressBar;
    /** Longitudes of the listed cities. */
    private ArrayList<String> longitudes = null;
    /** Latitudes of the listed cities. */
    private ArrayList<String> latitudes = null;
    /**
     * Always this activity. It is kept so inner classes and helpers can receive a Context.
     */
    private Context appContext;
    /** Tells whether the calculator works on future dates or not. */
    private CheckBox futureCheckBox;
    /** Options passed in by the calling screen. */
    private Boolean forList, forDb, updateCoord;
    /** The first part of the message to show on the deletion screen. */
    private String messagePrefix;
    /** The second part of the message to show on the deletion screen. */
    private String messageSuffix;
    /** The checkbox to ask for future dates up to 2300. */
    private CheckBox future2300CheckBox;
    private final Calendar calendar = Calendar.getInstance();
    /**
     * Computed once when the activity is constructed. The future-date ranges use it as their start
     * year.
     */
    private final int currentYear = calendar.get(Calendar.YEAR);
    /**
     * Holds the activity only through a weak reference, so a pending message does not keep a
     * finished activity in memory.
     */
    private final LocationHandler handler;

    /**
     * Instantiates a new seleccio localitat.
     */
    public SeleccioLocalitat() {
        // Created in the constructor because the handler needs a reference to this instance.
        handler = new LocationHandler(this);
    }

    /**
     * Loads the cities of the selected country.
     */
    final void loadCities() {

        // load the cities of the selected country
        // we have the name of the country in the current language
        // and we have to get the English name used in the city table
        String countryName = countrySpinner.getSelectedItem().toString();
        // Matches on the localized country column and doubles each single quote, so a name
        // containing an apostrophe still forms one valid SQL string literal.
        String seleccio = AppState.countryNameColumn + "='" + countryName.replace("'", "''")
                + "'";
        // Converts the displayed country name to its English key pais_en. moveToNext is not
        // checked, so the country shown in the spinner must have a row in Pais.
        Cursor cursor = database.rawQuery("SELECT pais_en FROM Pais WHERE " + seleccio, null);
        cursor.moveToNext();
        // The English key is escaped again because it is concatenated into the second query.
        String paisCodi = cursor.getString(0).replace("'", "''");
        cursor.close();
        seleccio = "pais_en='" + paisCodi + "'";
        cursor = database.rawQuery("SELECT Ciutat, Longitud, Latitud FROM Localitats WHERE " + seleccio, null);
        // the city names in database order
        ArrayList<String> citiesNames = new ArrayList<>();
        // the city names shown by the spinner
        ArrayList<String> spinnerCities = new ArrayList<>();
        // Rebuilt on every call. When finished, index i holds the coordinates of the spinner entry
        // at position i, which is what updateResults and onClick rely on.
        longitudes = new ArrayList<>();
        latitudes = new ArrayList<>();
        // the coordinates in database order
        ArrayList<String> longitudes2 = new ArrayList<>();
        ArrayList<String> latitudes2 = new ArrayList<>();
        // citiesNames and the two coordinate lists stay parallel in database order. spinnerCities
        // starts as a copy of the names but becomes the adapter's backing list.
        while (cursor.moveToNext()) {
            citiesNames.add(cursor.getString(0));
            spinnerCities.add(cursor.getString(0));
            longitudes2.add(cursor.getString(1));
            latitudes2.add(cursor.getString(2));
        }
        cursor.close();
        spinnerAdapter = new ArrayAdapter<>(
                this, android.R.layout.simple_spinner_item, spinnerCities);
        // ArrayAdapter.sort sorts its backing list in place, so spinnerCities is now alphabetical
        // while citiesNames keeps database order. This is why the realignment loop below is
        // needed.
        spinnerAdapter.sort(nameComparator);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        citySpinner.setAdapter(spinnerAdapter);
        citySpinner.setSelection(0);
        // When a city was passed in, this selects selectedCity if it is listed. Otherwise,
        // on the last entry and only when the passed country's short code equals that of the
        // spinner country, it appends selectedCity with the current observer coordinates so the
        // place can still be chosen.
        if (!selectedCity.equals("")) {
            for (int i = 0; i < citySpinner.getCount(); i++) {
                if (citySpinner.getItemAtPosition(i).equals(selectedCity)) {
                    citySpinner.setSelection(i);
                    if (SearchHelper.localityExists(countryName, selectedCity))
                        AppState.initialCity = selectedCity;
                    break;
                } else {
                    // Resolves the passed country to a short code. An empty value means the app's
                    // initial country. Otherwise the full name is looked up in countryShortNames,
                    // and if it is not there the value is taken as already being a short code.
                    String paisCode;
                    if (selectedCountry.equals(""))
                        paisCode = AppState.initialCountry;
                    else {
                        paisCode = countryShortNames.get(selectedCountry);
                        if (paisCode == null) {
                            paisCode = selectedCountry;
                        }
                    }
                    // Only reached when no earlier entry matched. The city is added only when
                    // checking the last entry and the spinner's country has the same short code as
                    // the passed one.
                    if (i == citySpinner.getCount() - 1 && paisCode.equals(countryShortNames.get(countryName))) {
                        // Adding to spinnerCities changes the adapter's contents directly. The
                        // coordinates go into the database-order lists so the realignment loop can
                        // find them by name.
                        spinnerCities.add(selectedCity);
                        spinnerAdapter.sort(nameComparator);
                        citySpinner.setAdapter(spinnerAdapter);
                        longitudes2.add(String.valueOf(observerPosition.getLongitude().degrees));
                        latitudes2.add(String.valueOf(observerPosition.getLatitude().degrees));
                        citiesNames.add(selectedCity);
                        for (int j = 0; j < citySpinner.getCount(); j++) {
                            if (citySpinner.getItemAtPosition(j).equals(selectedCity)) {
                                citySpinner.setSelection(j);
                                break;
                            }
                        }
                        // Leaves the outer loop, whose bound citySpinner.getCount() has just grown
                        // by one.
                        break;
                    }
                }
            }
        }
        // put the coordinates in the order of the sorted spinner entries
        for (int i = 0; i < spinnerCities.size(); i++) {
            for (int j = 0; j < spinnerCities.size(); j++) {
                if (spinnerCities.get(i).equals(citiesNames.get(j))) {
                    // When updateCoord is false, the selected city shows the current observer
                    // position instead of its stored coordinates. When it is true, the stored
                    // database values are used.
                    if (spinnerCities.get(i).equals(selectedCity) && !updateCoord) {
                        // the selected city keeps the current observer position
                        longitudes.add(String.valueOf(observerPosition.getLongitude().degrees));
                        latitudes.add(String.valueOf(observerPosition.getLatitude().degrees));
                    } else {
                        longitudes.add(longitudes2.get(j));
                        latitudes.add(latitudes2.get(j));
                    }
                    break;
                }
            }
        }
    }

    /**
     * Delete the selected city from the database.
     */
    final void deleteCity() {
        // delete the selected city from the database
        final Spinner spiner2 = findViewById(R.id.spinnerCiutat);
        // Read from the view with the same id as citySpinner, so this is the name currently shown
        // in the city spinner.
        final String seleccio = spiner2.getSelectedItem().toString();
        // Matches on the city name and the English name of the selected country.
        Cursor cursor = database.rawQuery("SELECT pais_en FROM Pais WHERE " + AppState.countryNameColumn + "=?", new String[]{countrySpinner.getSelectedItem().toString()});
        // Assumes the selected country has a row in Pais. getString(0) would fail on an empty
        // cursor.
        cursor.moveToNext();
        String selectionDelete = "Ciutat=? AND pais_en=?";
        String[] selectionArgsDelete = new String[]{seleccio, cursor.getString(0)};
        cursor.close();
        // Removes every Localitats row with this city name in the country, including duplicate
        // names.
        database.delete("Localitats", selectionDelete, selectionArgsDelete);
        // Cleared so the reload does not reselect or re-add the deleted city.
        selectedCity = "";
        loadCities();
    }

    /**
     * Loads the data about countries.
     */
    private void loadCountries() {
        // load the names of the countries
        Cursor cursor;
        // countryColumns[1] is replaced in onCreate with the localized column name, so column 1
        // holds the names in the current language.
        cursor = database.query("Pais", countryColumns, null, null, null, null, null);
        List<String> countryFullNames = new ArrayList<>();
        while (cursor.moveToNext()) {
            countryFullNames.add(cursor.getString(1));
            // Each name is also appended to the shared AppState.countryNames list.
            AppState.countryNames.add(cursor.getString(1));
        }
        int m = 0;
        // Short names are read only while the shared list is still empty. countryShortNames is
        // filled in the same pass by pairing the m-th full name with the m-th short row, which
        // assumes both queries return the Pais rows in the same order.
        if (AppState.shortCountryNames.size() == 0) {
            String[] columns = new String[]{
                    "_id", "pais_short"
            };
            cursor = database.query("Pais", columns, null, null, null, null, null);
            while (cursor.moveToNext()) {
                AppState.shortCountryNames.add(cursor.getString(1));
                countryShortNames.put(countryFullNames.get(m++), cursor.getString(1));
            }
        }
        String currentCountryFullName = null;
        // This index lookup must run before the sort below. Sorting reorders countryFullNames,
        // which would break the pairing with shortCountryNames.
        for (m = 0; m < AppState.shortCountryNames.size(); m++) {
            if (AppState.initialCountry.equals(AppState.shortCountryNames.get(m))) {
                currentCountryFullName = countryFullNames.get(m);
                break;
            }
        }
        // The adapter is backed by countryFullNames, so the sort reorders that list. The selection
        // loop below therefore searches sorted positions.
        spinnerAdapter = new ArrayAdapter<>(
                this, android.R.layout.simple_spinner_item, countryFullNames);
        spinnerAdapter.sort(nameComparator);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // find the spinner for the country on the layout
        countrySpinner = (Spinner) findViewById(R.id.spinnerPais);
        countrySpinner.setAdapter(spinnerAdapter);
        // The tags record the country and city that were passed in when the screen opened.
        countrySpinner.setTag(selectedCountry);
        citySpinner.setTag(selectedCity);
        for (m = 0; m < countryFullNames.size(); m++) {
            // currentCountryFullName is null unless AppState.initialCountry is one of the short
            // names, so the default country must exist in Pais.
            if (countrySpinner.getItemAtPosition(m).toString().trim().equals(currentCountryFullName.trim())) {
                // Preselects the app's initial country. onCreate and onResume may later select a
                // different one.
                countrySpinner.setSelection(m);
                break;
            }
        }
        cursor.close();
    }

    /**
     * Shows the results of location scanning.
     */
    private void showResults() {
        // Undoes showProgress once the scan finishes. In basic detail mode the 2300 checkbox and
        // the period block stay hidden.
        findViewById(R.id.spinnerCiutat).setVisibility(View.VISIBLE);
        findViewById(R.id.spinnerPais).setVisibility(View.VISIBLE);
        findViewById(R.id.buttonCalcular).setVisibility(View.VISIBLE);
        findViewById(R.id.buttonAddLocalitat).setVisibility(View.VISIBLE);
        findViewById(R.id.buttonGMap).setVisibility(View.VISIBLE);
        findViewById(R.id.buttonCurrentLocation).setVisibility(View.VISIBLE);
        findViewById(R.id.blocNomLocalitat).setVisibility(View.VISIBLE);
        findViewById(R.id.blocLatitud).setVisibility(View.VISIBLE);
        findViewById(R.id.blocLongitud).setVisibility(View.VISIBLE);
        findViewById(R.id.futurCheckBox2).setVisibility(View.VISIBLE);
        findViewById(R.id.futurCheckBox).setVisibility(View.VISIBLE);
        if (AppState.detailLevel.equals(DetailLevel.BASIC)) {
            findViewById(R.id.futurCheckBox2).setVisibility(View.GONE);
            findViewById(R.id.blocPeriode).setVisibility(View.GONE);
        }
        progressBar.setVisibility(View.GONE);
        findViewById(R.id.TextCalculant).setVisibility(View.GONE);
    }

    /**
     * Shows the progress of location scanning.
     */
    private void showProgress() {
        // Hides every input while the scan runs, so the place and range cannot change in the
        // middle of it. Only the progress bar and its label remain visible.
        findViewById(R.id.spinnerCiutat).setVisibility(View.GONE);
        findViewById(R.id.spinnerPais).setVisibility(View.GONE);
        findViewById(R.id.buttonCalcular).setVisibility(View.GONE);
        findViewById(R.id.buttonAddLocalitat).setVisibility(View.GONE);
        findViewById(R.id.buttonGMap).setVisibility(View.GONE);
        findViewById(R.id.buttonCurrentLocation).setVisibility(View.GONE);
        findViewById(R.id.blocNomLocalitat).setVisibility(View.GONE);
        findViewById(R.id.blocLatitud).setVisibility(View.GONE);
        findViewById(R.id.blocLongitud).setVisibility(View.GONE);
        findViewById(R.id.futurCheckBox).setVisibility(View.GONE);
        findViewById(R.id.futurCheckBox2).setVisibility(View.GONE);
        findViewById(R.id.blocPeriode).setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        findViewById(R.id.TextCalculant).setVisibility(View.VISIBLE);
    }

    /**
     * Update the longitude and latitude data.
     */
    final void updateResults() {
        TextView paisBox = (TextView) findViewById(R.id.paisLabel);
        TextView ciutatBox = (TextView) findViewById(R.id.ciutatLabel);
        TextView longitudVal = (TextView) findViewById(R.id.longitudVal);
        TextView latitudVal = (TextView) findViewById(R.id.latitudVal);
        // Coordinates are stored as text and may use a comma as the decimal separator. For
        // example, "2,17" becomes 2.17. The index works only because loadCities aligned longitudes
        // with the sorted spinner positions.
        double longitud = Double.valueOf(longitudes.get(citySpinner.getSelectedItemPosition()).replace(",", "."));
        double latitud = Double.valueOf(latitudes.get(citySpinner.getSelectedItemPosition()).replace(",", "."));
        // astro.Position takes radians, so the stored degree values are converted first.
        astro.Position actualPosition = new astro.Position(Math.toRadians(longitud), Math.toRadians(latitud));
        // Replaces the shared observerPosition with a new object. Other screens read it
        // afterwards, and the name and country label are set after the replacement.
        observerPosition = actualPosition;
        observerPosition.setName(citySpinner.getSelectedItem().toString());
        observerPosition.setLabel(countrySpinner.getSelectedItem().toString());
        longitudVal.setText("  " + actualPosition.getLongitude().formatDmsHemisphere(true));
        latitudVal.setText("  " + actualPosition.getLatitude().formatDmsHemisphere(false));
        ciutatBox.setText(citySpinner.getSelectedItem().toString());
        paisBox.setText(" (" + countrySpinner.getSelectedItem().toString() + ")");
    }

    @Override
    public void onClick(View v) {
        // dialog used by the year pickers
        final Dialog d = new Dialog(SeleccioLocalitat.this);
        d.setContentView(R.layout.number_picker);
        final Button set = (Button) d.findViewById(R.id.buttonA);
        final Button cancel = (Button) d.findViewById(R.id.buttonC);
        final NumberPicker npan1 = (NumberPicker) d.findViewById(R.id.numberPicker1);
        switch (v.getId()) {
            case R.id.buttonCalcular:
                // search the eclipses visible from the selected place
                // forList is on when we want the list of eclipses for the place
                observerPosition.setName(citySpinner.getSelectedItem().toString());
                observerPosition.setLabel(countrySpinner.getSelectedItem().toString());
                astro.Angle actualLongitude = new astro.Angle(Math.toRadians(Double.valueOf(
                        longitudes.get(citySpinner.getSelectedItemPosition()).replace(",", "."))));
                astro.Angle actualLatitude = new astro.Angle(Math.toRadians(Double.valueOf(
                        latitudes.get(citySpinner.getSelectedItemPosition()).replace(",", "."))));
                observerPosition.setLongitude(actualLongitude);
                observerPosition.setLatitude(actualLatitude);
                // The list range comes from the Settings defaults and the checkboxes, not from the
                // year buttons' text. With the 2100 box checked the range is currentYear to 2100.
                // The 2300 box, if checked and the default start is not 1900, overrides that with
                // currentYear to 2300.
                if (forList) {
                    startYear = Settings.defaultStartYear;
                    endYear = Settings.defaultEndYear;
                    if (futureCheckBox.isChecked()) {
                        endYear = 2100;
                        startYear = currentYear;
                    }
                    if (future2300CheckBox.isChecked() && Settings.defaultStartYear != 1900) {
                        endYear = 2300;
                        startYear = currentYear;
                    }
                    // we use an asynchronous task to show the task progress bar
                    new LocationLoaderTask().execute();
                } else {
                    // Outside list mode, the local circumstances screen is opened directly for the
                    // current observerPosition.
                    ActivityLauncher.startCircumstanciesLocals(SeleccioLocalitat.this, -1, null);
                }
                break;
            case R.id.buttonAddLocalitat:
                // editCountry is set before launching the edit screen, which reads it from shared
                // state.
                AppState.editCountry = AppState.initialCountry;
                ActivityLauncher.startEditLocalitat(this, countrySpinner.getSelectedItem().toString(), "",
                        forDb, forList, true, true, false);
                break;
            // button to delete the locality
            case R.id.buttonBorrar:
                // Deletion is confirmed first. "Yes" is handled by DeleteCityListener and "No" by
                // CancelDialogListener, and the dialog cannot be dismissed any other way.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                String messageString = messagePrefix + citySpinner.getSelectedItem().toString() + messageSuffix;
                builder.setMessage(messageString)
                        .setCancelable(false)
                        .setNegativeButton(R.string.no, new CancelDialogListener(this))
                        .setNeutralButton(R.string.si, new DeleteCityListener(this));
                AlertDialog alert = builder.create();
                alert.show();
                break;
            case R.id.buttonGMap:
                // The map receives an eclipse list flag only when a current eclipse exists and the
                // screen is not in database mode.
                boolean haveEclipselist = LlistaEclipsis.currentEclipse != null && !forDb;
                // The map needs network access. Without it, only an explanatory dialog is shown.
                boolean isConnected = SearchHelper.isNetworkAvailable(appContext);
                if (isConnected) {
                    AppState.editCountry = AppState.initialCountry;
                    ActivityLauncher.startMapaGoogle(this, observerPosition.getLongitude().degrees,
                            observerPosition.getLatitude().degrees, haveEclipselist, forList, forDb, ScreenType.LOCALITAT);
                } else {
                    // no connection: tell the user
                    AlertDialog.Builder builder0 = new AlertDialog.Builder(this);
                    builder0.setMessage(getResources().getString(R.string.connexio))
                            .setCancelable(false)
                            .setPositiveButton(getResources().getString(R.string.acceptar), new DismissDialogListener(this));
                    builder0.create().show();
                }
                break;
            case R.id.buttonCurrentLocation:
                // ensure permission is granted
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Request code 1 must match the check in onRequestPermissionsResult, which
                    // then continues with requestLocation.
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                } else {
                    requestLocation();
                }
                break;
            case R.id.buttonEditar:
                // we can directly start modifying the locality
                ActivityLauncher.startEditLocalitatModificar(appContext, countrySpinner.getSelectedItem().toString(), citySpinner.getSelectedItem().toString());
                break;
            case R.id.butAnyIni:
                // initial year selection in the user interface
                npan1.setMaxValue(Integer.parseInt(endYearButton.getText().toString()));
                npan1.setMinValue(AppState.minYear);
                npan1.setWrapSelectorWheel(true);
                npan1.setOnValueChangedListener(SeleccioLocalitat.this);
                set.setOnClickListener(new StartYearConfirmListener(this, npan1, d));
                cancel.setOnClickListener(new DismissDialogOnClick(this, d));
                d.show();
                break;
            case R.id.butAnyFin:
                // final year selection in the user interface
                npan1.setMaxValue(AppState.maxYear);
                // Mirrors the start picker: the end year may range from the displayed start year
                // up to AppState.maxYear.
                npan1.setMinValue(Integer.parseInt(startYearButton.getText().toString()));
                npan1.setWrapSelectorWheel(true);
                npan1.setOnValueChangedListener(SeleccioLocalitat.this);
                set.setOnClickListener(new EndYearConfirmListener(this, npan1, d));
                cancel.setOnClickListener(new DialogDismissListener(this, d));
                d.show();
                break;
            case R.id.futurCheckBox:
                // future dates checkbox selection
                // the calculation range starts at the current year
                Settings.future2100 = !Settings.future2100;
                if (futureCheckBox.isChecked()) {
                    startYearButton.setEnabled(false);
                    endYearButton.setEnabled(false);
                    endYearButton.invalidate();
                    startYearButton.setText(String.valueOf(currentYear));
                    endYearButton.setText(String.valueOf(2100));
                    // The two future options exclude each other. Checking one clears the other box
                    // and its Settings flag.
                    if (future2300CheckBox.isChecked()) {
                        future2300CheckBox.setChecked(false);
                        Settings.future2300 = false;
                    }
                } else {
                    startYearButton.setEnabled(true);
                    endYearButton.setEnabled(true);
                    startYearButton.invalidate();
                    endYearButton.invalidate();
                    // Unchecking unlocks the year buttons and restores the default range.
                    startYearButton.setText(String.valueOf(Settings.defaultStartYear));
                    endYearButton.setText(String.valueOf(Settings.defaultEndYear));
                }
                break;
            case R.id.futurCheckBox2:
                // future dates checkbox selection
                Settings.future2300 = !Settings.future2300;
                if (future2300CheckBox.isChecked()) {
                    startYearButton.setEnabled(false);
                    endYearButton.setEnabled(false);
                    endYearButton.invalidate();
                    startYearButton.setText(String.valueOf(currentYear));
                    endYearButton.setText(String.valueOf(2300));
                    if (futureCheckBox.isChecked()) {
                        futureCheckBox.setChecked(false);
                        Settings.future2100 = false;
                    }
                } else {
                    startYearButton.setEnabled(true);
                    endYearButton.setEnabled(true);
                    startYearButton.invalidate();
                    endYearButton.invalidate();
                    startYearButton.setText(String.valueOf(Settings.defaultStartYear));
                    endYearButton.setText(String.valueOf(Settings.defaultEndYear));
                }
                break;
            // back to previous screen
            case R.id.buttonAcceptar:
                // Returns to the previous screen; onDestroy then saves the settings.
                finish();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        final Bundle bundle = intent.getExtras();
        appContext = this;
        // The extras are read as strings. Boolean.parseBoolean returns true only for "true" in any
        // letter case, so an absent or different value means false.
        selectedCountry = bundle.getString("pais");
        selectedCity = bundle.getString("ciutat");
        forDb = Boolean.parseBoolean(bundle.getString("isForDb"));
        forList = Boolean.parseBoolean(bundle.getString("isForList"));
        updateCoord = Boolean.parseBoolean(bundle.getString("updateCoord"));
        // if the language is not the default (English), we change the country column name to the localized one
        countryColumns[1] = AppState.countryNameColumn;
        database = AppState.databaseHelper.getReadableDatabase();
        // The database layout has no checkboxes or year buttons, so those fields stay null in
        // database mode. The code that uses them runs only in the other mode.
        if (forDb) {
            setContentView(R.layout.localitat_db_layout);
        } else {
            setContentView(R.layout.localitat_layout);
            futureCheckBox = (CheckBox) findViewById(R.id.futurCheckBox);
            futureCheckBox.setOnClickListener(SeleccioLocalitat.this);
            future2300CheckBox = (CheckBox) findViewById(R.id.futurCheckBox2);
            future2300CheckBox.setOnClickListener(SeleccioLocalitat.this);
            // setChecked does not fire the click listener, so the Settings flags are not toggled
            // here.
            future2300CheckBox.setChecked(Settings.future2300);
            futureCheckBox.setChecked(Settings.future2100);
            if (AppState.detailLevel.equals(DetailLevel.BASIC)) {
                findViewById(R.id.blocPeriode).setVisibility(View.GONE);
            }
            startYearButton = (Button) findViewById(R.id.butAnyIni);
            startYearButton.setOnClickListener(SeleccioLocalitat.this);
            endYearButton = (Button) findViewById(R.id.butAnyFin);
            endYearButton.setOnClickListener(SeleccioLocalitat.this);
            // If both flags are set, the 2300 range takes precedence.
            if (future2300CheckBox.isChecked()) {
                startYearButton.setEnabled(false);
                endYearButton.setEnabled(false);
                startYearButton.setText(String.valueOf(currentYear));
                endYearButton.setText(String.valueOf(2300));
            } else if (futureCheckBox.isChecked()) {
                startYearButton.setEnabled(false);
                endYearButton.setEnabled(false);
                startYearButton.setText(String.valueOf(currentYear));
                endYearButton.setText(String.valueOf(2100));
            } else {
                startYearButton.setEnabled(true);
                endYearButton.setEnabled(true);
                startYearButton.setText(String.valueOf(Settings.defaultStartYear));
                endYearButton.setText(String.valueOf(Settings.defaultEndYear));
            }
            if (AppState.detailLevel.equals(DetailLevel.BASIC)) {
                futureCheckBox.setText(getString(R.string.futurText));
                future2300CheckBox.setVisibility(View.GONE);
            } else {
                future2300CheckBox.setText(getString(R.string.futur2300Text));
                futureCheckBox.setText(getString(R.string.futur2100Text));
            }
            // The checkboxes and year controls appear only when an eclipse list is wanted.
            if (forList) {
                futureCheckBox.setVisibility(View.VISIBLE);
            } else {
                futureCheckBox.setVisibility(View.GONE);
                findViewById(R.id.butAnyIni).setVisibility(View.GONE);
                findViewById(R.id.butAnyFin).setVisibility(View.GONE);
                findViewById(R.id.desdeLabel).setVisibility(View.GONE);
                findViewById(R.id.finsLabel).setVisibility(View.GONE);
                findViewById(R.id.futurCheckBox2).setVisibility(View.GONE);
                findViewById(R.id.linia).setVisibility(View.GONE);
            }
        }
        // The delete confirmation text is these two parts with the city name placed between them.
        messagePrefix = getString(R.string.missatgeDB6);
        messageSuffix = getString(R.string.missatgeDB4);
        // find the spinner for the city on the layout
        citySpinner = (Spinner) findViewById(R.id.spinnerCiutat);
        // Must come after citySpinner is found, because loadCountries tags it and sets
        // countrySpinner.
        loadCountries();
        countrySpinner.setOnItemSelectedListener(new CountryItemSelectedListener(SeleccioLocalitat.this));
        citySpinner.setOnItemSelectedListener(new CityItemSelectedListener(SeleccioLocalitat.this));
        findViewById(R.id.buttonCurrentLocation).setOnClickListener(this);
        final View b = findViewById(R.id.buttonGMap);
        b.setOnClickListener(SeleccioLocalitat.this);
        b.setEnabled(true);
        findViewById(R.id.buttonAddLocalitat).setOnClickListener(this);
        // The two layouts have different buttons, so each one is wired only in its own mode.
        if (forDb) {
            findViewById(R.id.buttonBorrar).setOnClickListener(this);
            findViewById(R.id.buttonEditar).setOnClickListener(this);
            findViewById(R.id.buttonAcceptar).setOnClickListener(this);
        } else {
            findViewById(R.id.buttonCalcular).setOnClickListener(this);
        }
        // Selects the passed country by exact, untrimmed name and loads its cities at once. An
        // empty country keeps the initial country chosen by loadCountries.
        if (!selectedCountry.equals("")) for (int i = 0; i < countrySpinner.getCount(); i++) {
            if (countrySpinner.getItemAtPosition(i).equals(selectedCountry)) {
                countrySpinner.setSelection(i);
                loadCities();
                break;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // save the settings
        try {
            // Persists the shared Settings, including the future-date flags toggled on this
            // screen. A failure is only printed.
            SettingsStore.saveSettings(this);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * These interface callbacks do nothing. Selection is handled by the dedicated spinner
     * listeners and the GPS result by LocationHandler.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onLocationChanged(Location loc) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onProviderDisabled(String str) {
    }

    @Override
    public void onProviderEnabled(String str) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1, sent by the current-location button, is handled. Location is
        // requested only if the first permission was granted.
        if (requestCode == 1) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestLocation();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to this screen and also right after onCreate. It reapplies the
        // period block visibility, which depends on the detail level.
        if (forList) {
            if (AppState.detailLevel.equals(DetailLevel.BASIC)) {
                findViewById(R.id.blocPeriode).setVisibility(View.GONE);
                findViewById(R.id.futurCheckBox2).setVisibility(View.GONE);
            } else {
                findViewById(R.id.blocPeriode).setVisibility(View.VISIBLE);
            }
        }
        String paisCode;
        if (selectedCountry == "") {
            paisCode = AppState.initialCountry;
        } else {
            paisCode = countryShortNames.get(selectedCountry);
            if (paisCode == null) {
                paisCode = selectedCountry;
            }
        }
        // Reselects the passed country by trimmed name, then reloads the cities so changes made on
        // the edit screens appear.
        for (int m = 0; m < countrySpinner.getAdapter().getCount(); m++) {
            if (countrySpinner.getItemAtPosition(m).toString().trim().equals(selectedCountry.trim())) {
                countrySpinner.setSelection(m);
                break;
            }
        }
        loadCities();
        // Must follow loadCities, because it indexes the freshly aligned coordinate lists.
        updateResults();
    }

    @Override
    public void onStatusChanged(String str, int i, Bundle bundle) {
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
    }

    // requests the GPS service to determine the current position
    public void requestLocation() {
        // The search starts only when the helper reports GPS as enabled. Each request gets its own
        // handler, which receives the result.
        if (Boolean.valueOf(SearchHelper.checkGpsEnabled(this, appContext))) {
            // the handler receives the result of the location search
            LocationHandler locationHandler = new LocationHandler(this);
            SearchHelper.startLocationSearch(this, appContext, locationHandler,
                    (((Spinner) findViewById(R.id.spinnerPais)).getSelectedItem()).toString(), "", forDb, forList, true, false, true);
        }
    }

    /**
     * The location scanning task.
     */
    private class LocationLoaderTask extends AsyncTask<String, Integer, String> {

        /**
         * Tells whether the range starts at the current date. Set in the preExecute step.
         */
        boolean useFullRange = false;
        /**
         * The layout showing the progress of the task.
         */
        LinearLayout lc;
        /** The end date for the location scanning: the end of the last year. */
        private final double endDate = new JulianDate(endYear + 1, 1, 1).getJulianDay();
        /** The start date for the location scanning, set in the preExecute step. */
        private double startDate = new JulianDate(endYear, 12, 31).getJulianDay();

        /**
         * Each eventList entry is whitespace-separated, with the Julian day first and the type
         * code second. Progress is published before each entry. Any exception is caught per entry,
         * so one bad entry skips only itself and the scan goes on.
         */
        @Override
        protected String doInBackground(String... params) {
            for (int ii = 0; ii < AppState.eventList.size(); ii++) {
                publishProgress(ii);
                StringTokenizer stk = new StringTokenizer(AppState.eventList.get(ii));
                String dataString = stk.nextToken();
                String e_type = stk.nextToken();
                try {
                    // check if the date of the current eclipse is in the right range
                    double data = Double.parseDouble(dataString);
                    // The check is inclusive at both ends. endDate is the Julian day of January 1
                    // of endYear + 1, so events on December 31 of endYear are still included.
                    if (!(data >= startDate && data <= endDate)) {
                        continue;
                    }
                    EclipseCalculator iec;
                    // Codes 0 to 3 are loaded as solar eclipses, 4 to 6 as lunar, and 7 and 8 as
                    // transits with argument 1 or 2. Any other code is skipped.
                    switch (BaseEphemeris.parseCode(e_type, Settings.languageCode)) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                            SolarEclipse sec = LlistaEclipsis.loadSolarEclipse(dataString, true);
                            if (sec != null && sec.isVisibleFrom(observerPosition)) {
                                // Each result is the original entry plus the short label and the
                                // percentage of the Sun obscured. Only solar eclipses carry a real
                                // percentage; the others use 0.
                                AppState.localEclipses.add(AppState.eventList.get(ii) + " " + sec.shortLabel + " " + (float) sec.obscuration);
                            }
                            break;
                        case 4:
                        case 5:
                        case 6:
                            iec = LlistaEclipsis.loadLunarEclipse(dataString);
                            if (iec != null && iec.checkVisibility(observerPosition)) {
                                AppState.localEclipses.add(AppState.eventList.get(ii) + " " + iec.shortLabel + " " + (float) 0);
                            }
                            break;
                        case 7:
                            SatelliteTrack tec = LlistaEclipsis.loadTransitEclipse(dataString, 1, false);
                            if (tec != null && tec.isVisibleFrom(observerPosition)) {
                                AppState.localEclipses.add(AppState.eventList.get(ii) + " " + tec.shortLabel + " " + (float) 0);
                            }
                            break;
                        case 8:
                            SatelliteTrack tec2 = LlistaEclipsis.loadTransitEclipse(dataString, 2, false);
                            if (tec2 != null && tec2.isVisibleFrom(observerPosition)) {
                                AppState.localEclipses.add(AppState.eventList.get(ii) + " " + tec2.shortLabel + " " + (float) 0);
                            }
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The result is not used; the matches are collected in AppState.localEclipses.
            return null;
        }

        @Override
        protected void onPostExecute(final String result) {
            // Runs on the UI thread after the scan. It restores the inputs and opens the list
            // screen with the year range and the selected city's coordinates, parsed as in
            // updateResults.
            lc.setVisibility(View.GONE);
            showResults();
            ActivityLauncher.startLlistaEclipsis(appContext, startYear, endYear, selectedCountry, selectedCity,
                    Double.valueOf(longitudes.get(citySpinner.getSelectedItemPosition()).replace(",", ".")),
                    Double.valueOf(latitudes.get(citySpinner.getSelectedItemPosition()).replace(",", ".")),
                    true, futureCheckBox.isChecked(), Integer.MIN_VALUE);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            int value = values[0];
            // Converts the entry index to a percentage with integer division. For example, entry
            // 50 of 200 gives 25. The last entry of 200 gives 99, because the index stops at size
            // minus 1.
            progressBar.setProgress(value * 100 / AppState.eventList.size());
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the views and startDate are ready
            // before the scan reads them.
            lc = findViewById(R.id.lCalculant);
            lc.setVisibility(View.VISIBLE);
            progressBar = findViewById(R.id.progressbar_Horizontal);
            showProgress();
            // Uses the same condition as onClick. With a future range the scan starts at the
            // current UTC moment, so earlier events this year are excluded.
            if (futureCheckBox.isChecked() || (future2300CheckBox.isChecked() && Settings.defaultStartYear != 1900)) {
                useFullRange = true;
                startDate = SearchHelper.currentDateTime(EclipseContract.utcZone).getJulianDay();
            } else {
                // from the start of the first year
                useFullRange = false;
                // Otherwise the scan starts at January 1 of startYear.
                startDate = new JulianDate(startYear, 1, 1).getJulianDay();
            }
            // A fresh list is created for each run, so results from a previous scan do not carry
            // over.
            AppState.localEclipses = new ArrayList<>();
        }
    }

    /**
     * Location handler for retrieving the current position.
     */
    private static class LocationHandler extends Handler {
        /**
         * A weak reference, so the handler does not keep a destroyed activity alive.
         */
        private final WeakReference<SeleccioLocalitat> activityRef;

        public LocationHandler(SeleccioLocalitat activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SeleccioLocalitat activity = activityRef.get();
            // The message contents are ignored. The position is taken from AppState.lastLocation,
            // converted from degrees to radians, and written into the shared observerPosition. If
            // there is no fix, a failure toast is shown, but only while the activity still exists.
            if (AppState.lastLocation != null) {
                observerPosition.setLongitude(new astro.Angle(Math.toRadians(AppState.lastLocation.getLongitude())));
                observerPosition.setLatitude(new astro.Angle(Math.toRadians(AppState.lastLocation.getLatitude())));
            } else if (activity != null) {
                Toast toast = Toast.makeText(activity.appContext,
                        activity.getResources().getString(R.string.gpsFailed), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.setDuration(Toast.LENGTH_LONG);
                toast.show();
            }
            super.handleMessage(msg);
        }
    }

}
