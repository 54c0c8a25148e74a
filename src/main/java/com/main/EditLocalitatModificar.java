/*
 * Changes only the coordinates of a stored locality; country and city come from extras and are
 * shown as fixed text. onCreate copies the observer position into the static longitudCoord and
 * latitudCoord and shows them. The coordinate buttons set a flag and open the keypad, and
 * onRestart redraws only the flagged labels before clearing the flags. Accept marks the current
 * location as saved and writes the coordinates to the matching Localitats row; cancel restores the
 * current location from the saved one.
 */
package com.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import astro.Angle;
import calcEclipsi2.src.R;

public class EditLocalitatModificar extends Activity implements View.OnClickListener {

    /**
     * Static, set in onCreate and read by saveChanges to find the row to update.
     */
    private static String paisName;
    private static String ciutatName;
    /**
     * The coordinates shown and saved; onCreate starts them from the observer position, which
     * SeleccioLocalitat sets to the chosen place, and the keypad (Teclat) changes them.
     */
    public static Angle longitudCoord = new Angle(SeleccioLocalitat.observerPosition.getLongitude().radians);
    public static Angle latitudCoord = new Angle(SeleccioLocalitat.observerPosition.getLatitude().radians);
    private TextView longitudLabel = null;
    private TextView latitudLabel = null;
    /**
     * Set when the keypad is opened for that coordinate, so onRestart redraws only what may have
     * changed.
     */
    private boolean lonChanged = false;
    private boolean latChanged = false;

    /**
     * Looks up pais_en by display name, doubling single quotes for the SQL literal. It then
     * updates Longitud and Latitud in degrees, with Modificat = 1, on the row matching pais_en and
     * ciutatName.
     */
    private void saveChanges() {
        ContentValues cv = new ContentValues();
        cv.put("Longitud", longitudCoord.degrees);
        cv.put("Latitud", latitudCoord.degrees);
        cv.put("Modificat", 1);
        SQLiteDatabase db = AppState.databaseHelper.getReadableDatabase();
        String paisToPass = paisName.replace("'", "''");
        Cursor cur = db.rawQuery("SELECT pais_en FROM Pais WHERE " + AppState.countryNameColumn + "='" + paisToPass + "'", null);
        cur.moveToNext();
        String whereClause = "pais_en = ? and Ciutat = ?";
        String[] whereArgs = {cur.getString(0), ciutatName};
        cur.close();
        db.update("Localitats", cv, whereClause, whereArgs);
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.buttonAcceptarLoc:
                // The current location becomes the saved one before the row is written.
                AppState.savedLocation = AppState.currentLocation;
                saveChanges();
                finish();
                return;
            case R.id.buttonCancelarLoc:
                AppState.currentLocation = AppState.savedLocation;
                finish();
                return;
            case R.id.buttonLat:
                latChanged = true;
                // The last argument is false here, whereas EditLocalitat opens the keypad with
                // true.
                ActivityLauncher.startTeclat(this, -90, 90, CoordType.LAT, false);
                return;
            case R.id.buttonLon:
                lonChanged = true;
                ActivityLauncher.startTeclat(this, -180, 180, CoordType.LON, false);
                return;
            case R.id.buttonMapa:
                boolean existeixenDades = SearchHelper.isNetworkAvailable(getApplicationContext());
                // With a network the map opens as INFO and this screen closes. Without one, a
                // message dialog is shown and this screen finishes right after showing it.
                if (existeixenDades) {
                    ActivityLauncher.startMapaGoogle(this, SeleccioLocalitat.observerPosition.getLongitude().degrees, SeleccioLocalitat.observerPosition.getLatitude().degrees, false, false, false,
                            ScreenType.INFO);
                    finish();
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getResources().getString(R.string.connexio)).setCancelable(false).setPositiveButton(getResources().getString(R.string.acceptar), new EditLocalitatModificarCancelListener(this));
                builder.create().show();
                finish();
                return;
            default:
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        paisName = extras.getString("pais");
        ciutatName = extras.getString("ciutat");
        // The static initialisers read observerPosition only once, when the class loads, so each
        // new screen copies it again here.
        longitudCoord = new Angle(SeleccioLocalitat.observerPosition.getLongitude().radians);
        latitudCoord = new Angle(SeleccioLocalitat.observerPosition.getLatitude().radians);
        setContentView(R.layout.edit_localitat_db_modificar_layout);
        ((TextView) findViewById(R.id.paisText)).setText(paisName);
        ((TextView) findViewById(R.id.ciutatText)).setText(ciutatName);
        longitudLabel = (TextView) findViewById(R.id.labelLongitudEdit);
        latitudLabel = (TextView) findViewById(R.id.labelLatitudEdit);
        longitudLabel.setText(longitudCoord.formatDmsHemisphere(true));
        latitudLabel.setText(latitudCoord.formatDmsHemisphere(false));
        View button = findViewById(R.id.buttonLon);
        button.setOnClickListener(this);
        button.setVisibility(View.VISIBLE);
        button = findViewById(R.id.buttonLat);
        button.setOnClickListener(this);
        button.setVisibility(View.VISIBLE);
        findViewById(R.id.buttonAcceptarLoc).setOnClickListener(this);
        findViewById(R.id.buttonCancelarLoc).setOnClickListener(this);
        // The map button is hidden on this screen.
        findViewById(R.id.buttonMapa).setVisibility(View.GONE);
    }

    /**
     * Runs when the keypad screen returns; both flags are cleared whether or not a label was
     * redrawn.
     */
    public void onRestart() {
        super.onRestart();
        if (lonChanged) {
            longitudLabel.setText(longitudCoord.formatDmsHemisphere(true));
        }
        if (latChanged) {
            latitudLabel.setText(latitudCoord.formatDmsHemisphere(false));
        }
        lonChanged = false;
        latChanged = false;
    }
}
