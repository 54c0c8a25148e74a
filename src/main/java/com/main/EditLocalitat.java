/*
 * Screen for entering a locality: a name, a country picked from a spinner filled from the Pais
 * table, and coordinates taken from SeleccioLocalitat.observerPosition. onCreate parses intent
 * extras into flags and the static pais and ciutat, picks one of two layouts, and setupViews wires
 * the widgets; onResume rebuilds them so coordinates changed on the keypad screen are redrawn. On
 * accept, onClick validates country and name, then inserts into Localitats, opens a confirmation
 * dialog whose listeners get this activity, or returns to SeleccioLocalitat. Shared state lives in
 * static fields of AppState, SeleccioLocalitat and Settings.
 */
package com.main;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import astro.Position;
import calcEclipsi2.src.R;
import utils.SettingsStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class EditLocalitat extends AppCompatActivity implements View.OnClickListener {

    /**
     * Country display name; matched against the spinner items and used to look up pais_en in the
     * Pais table.
     */
    public static String pais = "";
    public static String ciutat;
    Spinner spinnerPais;
    private CheckBox checkBoxDb;

    /**
     * Parsed from the "isForDb" extra; it picks the database layout, which has no database or
     * tracker checkbox, and makes accept insert the row directly.
     */
    Boolean isForDb;
    Boolean isForList;
    private Boolean isNew;
    private Boolean changeCoord;
    private Boolean isGps;

    TextView localitatView = null;
    private AlertDialog.Builder dialogBuilder;
    private String messagePrefix, messageSuffix;
    private CheckBox checkBoxTracker;

    /**
     * Finds the pais_en key whose row in AppState.countryNameColumn equals pais, then inserts the
     * typed name, the observer coordinates in degrees and Modificat = 1. insertOrThrow throws an
     * SQLException if the insert fails.
     */
    final void saveNewLocalitat() {
        SQLiteDatabase db = AppState.databaseHelper.getReadableDatabase();
        // Single quotes are doubled so the name can sit inside the quoted SQL literal; a name with
        // one apostrophe is embedded with two.
        String paisToPass = pais.replace("'", "''");
        Cursor cur = db.rawQuery("SELECT pais_en FROM Pais WHERE " + AppState.countryNameColumn + "='" + paisToPass + "'", null);
        ContentValues cv = new ContentValues();
        cur.moveToNext();
        cv.put("pais_en", cur.getString(0));
        cv.put("Ciutat", localitatView.getText().toString());
        cv.put("Longitud", SeleccioLocalitat.observerPosition.getLongitude().degrees);
        cv.put("Latitud", SeleccioLocalitat.observerPosition.getLatitude().degrees);
        cv.put("Modificat", 1);
        db.insertOrThrow("Localitats", null, cv);
        cur.close();
    }

    final void closeScreen() {
        finish();
    }

    /**
     * Returns an open cursor over Pais with SeleccioLocalitat.countryColumns; the caller reads
     * column 1 as the display name and must close it.
     */
    private Cursor queryPaisNames() {
        SQLiteDatabase db = AppState.databaseHelper.getReadableDatabase();
        return db.query("Pais", SeleccioLocalitat.countryColumns, null, null, null, null, null);
    }

    final Context asContext() {
        return this;
    }

    private void setupViews() {
        // The database checkbox exists only in the non-database layout, so it is looked up only
        // then.
        if (!isForDb) {
            checkBoxDb = (CheckBox) findViewById(R.id.checkBoxDB);
            checkBoxDb.setOnClickListener(this);
        }
        localitatView = (TextView) findViewById(R.id.localitatEditText);
        // The name field is refilled from ciutat each time this runs, including on every resume.
        localitatView.setText(ciutat);
        Cursor cur = queryPaisNames();
        List<String> labels = new ArrayList<String>();
        String paisNom;
        while (cur.moveToNext()) {
            paisNom = cur.getString(1);
            labels.add(paisNom);
        }
        cur.close();
        spinnerPais = (Spinner) findViewById(R.id.spinnerPaisEditLoc);
        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, labels);
        // Names are sorted with SeleccioLocalitat.nameComparator before the spinner sees them, so
        // positions follow sorted order.
        dataAdapter.sort(SeleccioLocalitat.nameComparator);
        // Drop down layout style
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // attaching data adapter to spinner
        spinnerPais.setAdapter(dataAdapter);
        // Selects the item equal to pais; if the last index is reached without a match, an
        // unknown-country entry is appended and selected. Example: three names with no match
        // append a fourth at index 3. With no countries the loop never runs and nothing is added.
        for (int i = 0; i < spinnerPais.getCount(); i++) {
            if (spinnerPais.getItemAtPosition(i).equals(pais)) {
                spinnerPais.setSelection(i);
                break;
            }
            if (i == (spinnerPais.getCount() - 1)) {
                dataAdapter.add(getResources().getString(R.string.paisDesconegut));
                spinnerPais.setSelection(spinnerPais.getCount()-1);
                break;
            }
        }
        spinnerPais.setOnItemSelectedListener(new EditLocalitatSelectionListener(this));
        // If either coordinate is null the observer becomes Position(0,0,0), so the labels below
        // always have angles to format.
        if (SeleccioLocalitat.observerPosition.getLongitude() == null || SeleccioLocalitat.observerPosition.getLatitude() == null) {
            SeleccioLocalitat.observerPosition = new Position(0,0,0);
        }
        TextView label = (TextView) findViewById(R.id.labelLongitudEdit);
        TextView label2 = (TextView) findViewById(R.id.labelLatitudEdit);
        label.setText(SeleccioLocalitat.observerPosition.getLongitude().formatDmsHemisphere(true));
        label2.setText(SeleccioLocalitat.observerPosition.getLatitude().formatDmsHemisphere(false));
        // The coordinate buttons, which open the keypad, are shown only when the "changeCoord"
        // extra was true.
        if (changeCoord) {
            View button = findViewById(R.id.buttonLon);
            button.setOnClickListener(this);
            button.setVisibility(View.VISIBLE);
            button = findViewById(R.id.buttonLat);
            button.setOnClickListener(this);
            button.setVisibility(View.VISIBLE);
        }
        // The tracker checkbox is set up only for a GPS entry outside database mode; onClick reads
        // it only when isGps is true.
        if (isGps && !isForDb) {
            checkBoxTracker = (CheckBox) findViewById(R.id.checkBoxTracker);
            checkBoxTracker.setOnClickListener(this);
            checkBoxTracker.setVisibility(View.VISIBLE);
        }
        findViewById(R.id.buttonAcceptarLoc).setOnClickListener(this);
        findViewById(R.id.buttonCancelarLoc).setOnClickListener(this);
        findViewById(R.id.buttonMapa).setOnClickListener(this);
    }

    /**
     * Writes the observer coordinates and Modificat = 1 to the Localitats row matched by the
     * looked-up pais_en and the typed name, which are passed as bound arguments.
     */
    final void updateLocalitat() {
        ContentValues cv = new ContentValues();
        cv.put("Longitud", SeleccioLocalitat.observerPosition.getLongitude().degrees);
        cv.put("Latitud", SeleccioLocalitat.observerPosition.getLatitude().degrees);
        cv.put("Modificat", 1);
        SQLiteDatabase db = AppState.databaseHelper.getReadableDatabase();
        String paisToPass = pais.replace("'", "''");
        Cursor cur = db.rawQuery("SELECT pais_en FROM Pais WHERE " + AppState.countryNameColumn + "='" + paisToPass + "'", null);
        cur.moveToNext();
        String whereClause = "pais_en = ? and Ciutat = ?";
        String[] whereArgs = {cur.getString(0), localitatView.getText().toString()};
        cur.close();
        db.update("Localitats", cv, whereClause, whereArgs);
    }

    public void onClick(View view) {
        if (isForDb) {
            // In database mode any click first copies the typed name into ciutat, so setupViews
            // restores it after a trip to the keypad and accept stores it as AppState.initialCity.
            ciutat = localitatView.getText().toString();
        }
        switch (view.getId()) {
            case R.id.buttonAcceptarLoc:
                String localitat = ((EditText) findViewById(R.id.localitatEditText)).getText().toString();
                Toast toast;
                // The unknown-country check comes before the empty-name check; both end at the
                // shared toast code below.
                if (spinnerPais.getSelectedItem().toString().equals(getResources().getString(R.string.paisDesconegut))) {
                    toast = Toast.makeText(this, getResources().getString(R.string.paisDesconegutError), Toast.LENGTH_LONG);
                } else if (localitat.equalsIgnoreCase("")) {
                    toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.errorLocalitat), Toast.LENGTH_LONG);
                } else {
                    // The chosen city and country go to SeleccioLocalitat's static fields before
                    // any of the branches below.
                    SeleccioLocalitat.selectedCity = localitatView.getText().toString();
                    SeleccioLocalitat.selectedCountry = pais;
                    if (isForDb) {
                        // A duplicate name in database mode opens a no/yes dialog and returns;
                        // otherwise the row is inserted, the initial place and saved location are
                        // updated, and the screen closes.
                        if (SearchHelper.localityExists(spinnerPais.getSelectedItem().toString(), localitat)) {
                            dialogBuilder.setMessage(getString(R.string.localitatRepetida) + '\r' + getString(R.string.missatgeDB5)).setCancelable(false).setNegativeButton(R.string.no,
                                    new EditLocalitatDeclineListener(this)).setNeutralButton(getString(R.string.si), new EditLocalitatApplyListener(this));
                            AlertDialog alert1 = dialogBuilder.create();
                            alert1.show();
                            return;
                        }
                        saveNewLocalitat();
                        AppState.initialCity = ciutat;
                        AppState.initialCountry = AppState.countryCode;
                        AppState.savedLocation = AppState.currentLocation;
                        closeScreen();
                        return;
                    }
                    // The && stops checkBoxTracker from being read when it was never looked up,
                    // because isGps was false.
                    Settings.trackerEnabled = (isGps && checkBoxTracker.isChecked());
                    boolean isRepe = SearchHelper.localityExists(spinnerPais.getSelectedItem().toString(), localitat);
                    // isForDb is false here, so this branch runs when the database box is
                    // unchecked: the place is recorded and SeleccioLocalitat is started with the
                    // edited name.
                    if (!(isForDb || checkBoxDb.isChecked())) {
                        AppState.initialCity = localitatView.getText().toString();
                        AppState.initialCountry = AppState.countryCode;
                        AppState.savedLocation = AppState.currentLocation;
                        ActivityLauncher.startSeleccioLocalitat(asContext(), isForDb, isForList, pais, localitatView.getText().toString(), false);
                        return;
                    }
                    AppState.initialCity = localitat;
                    AppState.initialCountry = AppState.countryCode;
                    try {
                        // A failed settings save is only printed; the flow goes on to the dialog
                        // or toast.
                        SettingsStore.saveSettings(getApplicationContext());
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    // A new name opens a confirmation dialog built as prefix + name + suffix; an
                    // existing name falls through to a duplicate toast.
                    if (!isRepe) {
                        dialogBuilder.setMessage(messagePrefix + localitatView.getText().toString() + messageSuffix)
                                .setCancelable(false)
                                .setNegativeButton(R.string.no, new EditLocalitatRetryListener(this))
                                .setPositiveButton(getString(R.string.si), new EditLocalitatConfirmListener(this));
                        AlertDialog alert2 = dialogBuilder.create();
                        alert2.show();
                        return;
                    } else if (isRepe) {
                        toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.localitatRepetida), Toast.LENGTH_LONG);
                    } else {
                        return;
                    }
                }
                // All toast paths end here: each toast is centred, and its duration becomes short,
                // replacing the long one it was created with.
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.show();
                return;
            case R.id.buttonCancelarLoc:
                // anular seleccio
                if(AppState.savedLocation != null) {
                    AppState.currentLocation = AppState.savedLocation;
                }
                finish();
                return;
            case R.id.buttonLat:
                // The keypad is opened with the latitude range -90 to 90; the longitude case below
                // uses -180 to 180.
                ActivityLauncher.startTeclat(this, -90, 90, CoordType.LAT, true);
                return;
            case R.id.buttonLon:
                ActivityLauncher.startTeclat(this, -180, 180, CoordType.LON, true);
                return;
            case R.id.buttonMapa:
                // obrir Maps
                AlertDialog.Builder builderTorna = new AlertDialog.Builder(this);
                // The map opens only when a network is available; otherwise a message dialog is
                // shown and this screen stays open.
                boolean existeixenDades = SearchHelper.isNetworkAvailable(getApplicationContext());
                boolean eclipsisCalculats;
                // Passed to the map as true when LlistaEclipsis.currentEclipse is non-null.
                eclipsisCalculats = LlistaEclipsis.currentEclipse != null;

                if (existeixenDades) {
                    if(AppState.savedLocation != null) {
                        AppState.currentLocation = AppState.savedLocation;
                    }
                    // For a new entry this screen stays open under the map, shown as INFO;
                    // otherwise the map opens as LOCALITAT and this screen finishes.
                    if (isNew) {
                        ActivityLauncher.startMapaGoogle(this, SeleccioLocalitat.observerPosition.getLongitude().degrees, SeleccioLocalitat.observerPosition.getLatitude().degrees, eclipsisCalculats, isForList, isForDb, ScreenType.INFO);
                    } else {
                        ActivityLauncher.startMapaGoogle(this, SeleccioLocalitat.observerPosition.getLongitude().degrees, SeleccioLocalitat.observerPosition.getLatitude().degrees, eclipsisCalculats, isForList, isForDb, ScreenType.LOCALITAT);
                        finish();
                    }
                    return;
                }
                builderTorna.setMessage(getResources().getString(R.string.connexio))
                        .setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.acceptar), new EditLocalitatCancelListener(this));
                AlertDialog alert1 = builderTorna.create();
                alert1.show();
                return;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getExtras() is read without a null check, so the intent must carry extras. parseBoolean
        // turns a missing string into false.
        Bundle extras = getIntent().getExtras();
        pais = extras.getString("pais");
        isForDb = Boolean.parseBoolean(extras.getString("isForDb"));
        isForList = Boolean.parseBoolean(extras.getString("isForList"));
        isNew = Boolean.parseBoolean(extras.getString("isNew"));
        changeCoord = Boolean.parseBoolean(extras.getString("changeCoord"));
        isGps = Boolean.parseBoolean(extras.getString("isGPS"));
        ciutat = extras.getString("ciutat");
        // The layout must be set before setupViews, which finds every widget in it.
        setContentView(isForDb ? R.layout.edit_localitat_db_layout : R.layout.edit_localitat_layout);
        messagePrefix = getString(R.string.missatgeDB1);
        messageSuffix = getString(R.string.missatgeDB2);
        getString(R.string.missatgeDB3);
        getString(R.string.missatgeDB2);
        setupViews();
        // The builder is created after setupViews and is used only by onClick's dialogs.
        dialogBuilder = new AlertDialog.Builder(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Also runs right after onCreate, so setupViews runs twice on first start; later resumes
     * redraw the coordinates and rebuild the spinner.
     */
    @Override
    public void onResume() {
        super.onResume();
        setupViews();
    }
}
