package com.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import calcEclipsi2.src.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.TimeZone;

import utils.SettingsStore;
import utils.TimeZoneLookup;

/**
 * Settings screen for time mode, map type, star labels and catalogue edition. Choices are held in
 * fields (and the star-label checkbox) until Accept.
 */
public class Configuracio extends AppCompatActivity implements View.OnClickListener {
	
	private RadioButton radioTu = null;
	private RadioButton radioDevice = null;
	private RadioButton radioLocal = null;
	
	private RadioButton radioNormal = null;
	private RadioButton radioHybrid = null;
	private RadioButton radioTerrain = null;
	
	private CheckBox starNamesBox = null;
	
	/**
	 * Working copies taken from AppState when the screen is built; Cancel finishes without copying
	 * them back.
	 */
	private TimeZoneMode timeMode = AppState.timeZoneMode;
	private int mapMode = AppState.mapType;
	private TimeZone timeZone = AppState.timeZone;
	
	/**
	 * Static so the static nested dialog and task can read the requested edition. onCreate resets it
	 * to the installed edition, so a choice left by Cancel does not outlive the screen.
	 */
	public static DetailLevel catalegVersion = AppState.detailLevel;		// tipus de catàleg seleccionat
	
	/**
	 * Set in onCreate; the nested dialog and task build their dialogs on it and save settings
	 * through it.
	 */
	public static Context activity;
	public static DialogFragment downloadDialog = null;
	
	////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The starting intent must carry a ScreenState under "from", or from.equals below throws.
		ScreenState from = (ScreenState)getIntent().getExtras().get("from");
		
		activity = this;
		catalegVersion = AppState.detailLevel;
		
		setContentView(R.layout.config_layout);
		findViewById(R.id.buttonConfigAcceptar).setOnClickListener(this);
		findViewById(R.id.buttonConfigCancelar).setOnClickListener(this);
			
		radioTu = (RadioButton)findViewById(R.id.radioButtonTU);
		radioDevice = (RadioButton)findViewById(R.id.radioButtonDev);
		radioLocal = (RadioButton)findViewById(R.id.radioButtonLoc);
		radioTu.setOnClickListener(this);
		radioDevice.setOnClickListener(this);
		radioLocal.setOnClickListener(this);

		radioNormal = (RadioButton)findViewById(R.id.radioButtonNormal);
		radioHybrid = (RadioButton)findViewById(R.id.radioButtonHibrid);
		radioTerrain = (RadioButton)findViewById(R.id.radioButtonTerrain);
		radioNormal.setOnClickListener(this);
		radioHybrid.setOnClickListener(this);
		radioTerrain.setOnClickListener(this);
		
		RadioButton radioBasic = (RadioButton)findViewById(R.id.radioButtonBasic);
		RadioButton radioAmpliat = (RadioButton)findViewById(R.id.radioButtonAmpliat);
		radioBasic.setOnClickListener(this);
		radioAmpliat.setOnClickListener(this);
		
		starNamesBox = (CheckBox)findViewById(R.id.labelsCheckBox);
		starNamesBox.setChecked(AppState.starNames);
		starNamesBox.setOnClickListener(this);
		
		TextView tv;
		// The installed edition decides which "installed" label is used and which catalogue radio
		// starts checked.
		if (AppState.detailLevel.equals(DetailLevel.BASIC)) {
			tv = (TextView)findViewById(R.id.textInstalat1);
			radioBasic.setChecked(true);
		} else {
			tv = (TextView)findViewById(R.id.textInstalat2);
			radioAmpliat.setChecked(true);
		}
		// The catalogue choice is only offered when the screen is opened from Intro.
		if (from.equals(ScreenState.INTRO)) {
			tv.setVisibility(View.VISIBLE);
		} else {	// amaga la part de catàleg si no s'obre des de la Intro
			tv.setVisibility(View.GONE);
			findViewById(R.id.textCataleg).setVisibility(View.GONE);
			findViewById(R.id.layoutCataleg).setVisibility(View.GONE);
			findViewById(R.id.notaCataleg).setVisibility(View.GONE);
		}
		
		// These also write into AppState, so opening the screen re-applies the current mode (UTC
		// or device zone) before any click.
		selectTimeRadio();
		selectMapRadio();
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////
	private void startDownload() {

		if (downloadDialog != null)
			downloadDialog.dismiss();
		
		downloadDialog = new CatalegDialog();
		downloadDialog.show(getSupportFragmentManager(), "downloadTask");
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////
	private void selectMapRadio() {
		switch (mapMode) {
			case 1:
				radioNormal.setChecked(true); 
				AppState.mapType = 1; 
				break;
			case 3: 
				radioTerrain.setChecked(true); 
				AppState.mapType = 3; 
				break;
			case 4: 
				radioHybrid.setChecked(true); 
				AppState.mapType = 4; 
				break;
			default: 
				break;
		}
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////
	private void selectTimeRadio() {
		switch (timeMode) {		// selecciona l'opció de temps
			case TU: 
				radioTu.setChecked(true); 
				AppState.timeZoneMode = TimeZoneMode.TU;
				AppState.timeZone = TimeZone.getTimeZone("UTC");
				break;
			case DEVICE: 
				radioDevice.setChecked(true); 
				AppState.timeZoneMode = TimeZoneMode.DEVICE;
				AppState.timeZone = TimeZone.getDefault();
				break;
			case LOCAL:
				radioLocal.setChecked(true); 
				AppState.timeZoneMode = TimeZoneMode.LOCAL;
				break;
			default: 
				break;
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onClick(View view) {
		
		switch (view.getId()) {
		
			case R.id.buttonConfigCancelar: { finish(); return; }
			
			case R.id.buttonConfigAcceptar:
				
				selectTimeRadio();		// selecciona l'opció de temps
				selectMapRadio();
				AppState.starNames = starNamesBox.isChecked();
				
				// escriu les opcions al fitxer
				try {
					// Settings are written before any download starts; a failed write is only
					// printed and the flow goes on.
					AppState.settingsStore.updateProperty("Temps", String.valueOf(timeMode), this);
					AppState.settingsStore.updateProperty("Mapa", String.valueOf(mapMode), this);
					AppState.settingsStore.updateProperty("StarNames", String.valueOf(AppState.starNames), this);
				} catch (IOException e) { e.printStackTrace(); }
				
				Intro.updateTimeZone();

				// cal recalcular el fus horari si ha canviat o si s'ha triat el temps local
				boolean downloadNeeded = !timeZone.equals(Settings.timeZone) || timeMode.equals(TimeZoneMode.LOCAL);
				
				// cal baixar el catàleg si s'ha demanat l'ampliat i no és l'instal·lat
				boolean ampliatDownload = !AppState.detailLevel.equals(catalegVersion) && catalegVersion.equals(DetailLevel.AMPLIAT);
				
				// With nothing to recompute and no extended catalogue requested, reaching
				// startDownload means BASIC was chosen while AMPLIAT is installed.
				if (!downloadNeeded && !ampliatDownload) {
					if (AppState.detailLevel.equals(catalegVersion)) {	// no s'ha de fer res amb la BBDD
						finish();
						return;
					}
					startDownload();	// només cal recortar el catàleg, sense connexió
					return;
				}
				
				// comprova que hi hagi connectivitat abans de baixar res
				NetworkInfo activeInfo = ((ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
				// A connection still being set up counts as connected.
				boolean isConnected = (activeInfo != null && activeInfo.isConnectedOrConnecting());	// mira si el telèfon és connectat
				
				// This branch only warns; the screen stays open so the user can choose again.
				if (!isConnected) {
					String aconsegueix = "\n * " + getString(R.string.noDownload);
					String tuDefecte = "\n * " + getResources().getString(R.string.tuDefecte);
					
					AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
					dialog.setTitle(getResources().getString(R.string.warning));

					String nocex = getResources().getString(R.string.noConnexio);
					
					// sol·licitat catàleg que no s'instal·larà
					if (!AppState.detailLevel.equals(catalegVersion)) {
						nocex += aconsegueix;
						dialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				            @Override
				            public void onClick(DialogInterface dialog, int which) {}
				      });
					}
					
					// sol·licitat temps local que no es veurà ben bé
					if (!timeZone.equals(Settings.timeZone) || timeMode.equals(TimeZoneMode.LOCAL)) {
						nocex += tuDefecte;
						// When both conditions hold this replaces the OK button set above, so OK
						// falls back to UTC.
						dialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				            @Override
				            public void onClick(DialogInterface dialog, int which) {
				            	timeMode = TimeZoneMode.TU;
				            	AppState.timeZone = TimeZone.getTimeZone("UTC");
				            	radioTu.setChecked(true);
								Settings.timeZone = TimeZone.getTimeZone("UTC");
								Settings.timeZoneName = "UTC";
				            }
				      });
					}
					
					dialog.setMessage(nocex);
					dialog.setIcon(android.R.drawable.ic_dialog_alert);
					AlertDialog alert = dialog.create();
					alert.show();
				} else {
					// Edition unchanged: the task runs with download and trim both false, so only
					// the time-zone step runs and no progress dialog appears.
					if (AppState.detailLevel.equals(catalegVersion)) {
						new CatalegDownloadTask(Configuracio.this, false, false).execute();
					} else
						startDownload();	// obre el diàleg preguntant confirmació de baixada
				}
				
				return;
			
			// timeZone is the candidate compared with Settings.timeZone on Accept.
			case R.id.radioButtonTU: { timeMode = TimeZoneMode.TU; timeZone = TimeZone.getTimeZone("UTC"); return; }		// fixa l'opció de temps UTC
			case R.id.radioButtonDev: { timeMode = TimeZoneMode.DEVICE; timeZone = TimeZone.getDefault(); return; }		// fixa l'opció de temps del dispositiu
			case R.id.radioButtonLoc: {	// fixa l'opció de temps local
				AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
				dialog.setTitle(getResources().getString(R.string.warning));
				dialog.setMessage(getResources().getString(R.string.tempsLocalWarning));
				dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) { }
		        });
				dialog.setIcon(android.R.drawable.ic_dialog_alert);
				AlertDialog alert = dialog.create();
				alert.show();
				// LOCAL keeps the previous candidate zone; Accept always treats LOCAL as needing
				// the task.
				timeMode = TimeZoneMode.LOCAL;
				return;
			}
			
			case R.id.radioButtonNormal: { mapMode = 1; return; }		// estableix el tipus de mapa
			case R.id.radioButtonHibrid: { mapMode = 4; return; }
			case R.id.radioButtonTerrain: { mapMode = 3; return; }
			
			case R.id.radioButtonBasic: { catalegVersion = DetailLevel.BASIC; return; }
			case R.id.radioButtonAmpliat: { catalegVersion = DetailLevel.AMPLIAT; return; }
			
			case R.id.labelsCheckBox: { return; }
		}
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////
	// diàleg per acceptar la descàrrega d'un nou catàleg
	public static class CatalegDialog extends DialogFragment {
		
		/**
		 * BASIC sets basic (trim), AMPLIAT sets ampliat (download); exactly one is true.
		 */
		boolean ampliat;
		boolean basic;
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			
			String str;
			if (catalegVersion.equals(DetailLevel.BASIC)) {
				str = getActivity().getString(R.string.mis2Cataleg) + "\n" + getActivity().getString(R.string.volsContinuar);
				ampliat = false;
				basic = true;
			} else {
				str = getActivity().getString(R.string.mis1Cataleg) + "\n" + getActivity().getString(R.string.volsContinuar);
				ampliat = true;
				basic = false;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(Configuracio.activity);
			builder.setMessage(str)
					.setPositiveButton(R.string.acceptar, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) { 
							dialog.dismiss();
							// Cleared so startDownload does not act on a dialog already dismissed.
							downloadDialog = null;
							
							// baixa el catàleg ampliat o recorta l'instal·lat
							new CatalegDownloadTask((Configuracio)Configuracio.activity, 
									ampliat, basic).execute();
					   }
				   })
				   .setNegativeButton(R.string.cancellar, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) { dialog.dismiss(); downloadDialog = null; }
				});
		    // Create the AlertDialog object and return it
			return builder.create();
		}
	
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////
	// baixa el catàleg ampliat de forma asincrònica i l'afegeix a la BBDD, o bé recorta el catàleg instal·lat
	// si es baixa o es recorta el catàleg, es torna a carregar la llista d'eclipsis
	public static class CatalegDownloadTask extends AsyncTask<Void, Void, String> {
		/**
		 * Weak reference so the running task does not keep the screen alive.
		 */
		final WeakReference<Configuracio> activityRef;
		final boolean download;		// indica baixar catàleg
		final boolean trim;			// indica recortar catàleg
		/**
		 * Starts true so a run that only recomputes the time zone counts as success.
		 */
		private boolean success = true;

		ProgressDialog progressDialog;
		InputStream input = null;
		OutputStream output = null;
		HttpURLConnection connection = null;
		/**
		 * Set in onPreExecute on the UI thread, before doInBackground reads it.
		 */
		File catalegFile;
		
		CatalegDownloadTask(Configuracio activity, boolean download, boolean trim) {
			activityRef = new WeakReference<Configuracio>(activity);
			this.download = download;
			this.trim = trim;
		}
		
		/**
		 * Runs off the UI thread, which is why the zone lookup for LOCAL happens here. A null zone
		 * falls back to UTC, and Settings gets the zone and its display name in Settings.displayLocale.
		 */
		@Override
		protected String doInBackground(Void...noneed) {
			
			// si el temps és local, ho ha de fer en aquest procés
			if (activityRef.get().timeMode.equals(TimeZoneMode.LOCAL) && SeleccioLocalitat.observerPosition != null && 
					LlistaEclipsis.currentEclipse != null)
				AppState.timeZone = TimeZoneLookup.fetchTimeZone(SeleccioLocalitat.observerPosition.getLatitude().degrees, 
						SeleccioLocalitat.observerPosition.getLongitude().degrees, LlistaEclipsis.currentEclipse.position);
			
			if (AppState.timeZone == null)			// si no s'ha pogut obtenir el fus horari, fa servir UTC
				AppState.timeZone = TimeZone.getTimeZone("UTC");
			Settings.timeZone = AppState.timeZone;
			Settings.timeZoneName = Settings.timeZone.getDisplayName(Settings.displayLocale);
			
			// A file left by an earlier attempt is reused without fetching again.
			if (download && !catalegFile.exists())	// fitxer no descarregat en un altre intent de comunicació
				try {
					// Configura la connexió de descàrrega utilitzant HttpURLConnection
					URL url = new URL(System.getProperty("catalog.url", "https://eclipse-catalog.example/eclCalculator/catalegAmpliatV1.db"));
					connection = (HttpURLConnection)url.openConnection();
					// 8000 ms is an 8 s connect limit; no read timeout is set, so the copy loop
					// can wait as long as the server does.
					connection.setConnectTimeout(8000);
					connection.connect();
					
					// A non-200 reply marks failure and skips the install; onPostExecute then
					// shows the error.
					if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {	// fitxer no descarregat, però segueix funcionant l'app
						success = false;
						return null;
					}
					
					// Creem nou fitxer SQLite
					input = connection.getInputStream();
					output = new FileOutputStream(AppState.dataPath + "catalegAmpliatV1.db");
	
					// Copies in 3072-byte chunks; read returns -1 at end of stream, and the > 0
					// test also stops on 0.
					byte data[] = new byte[3072];
					int count;
					while ((count = input.read(data)) > 0)
						output.write(data, 0, count);
					
				} catch (Exception e) {
					e.printStackTrace();
					success = false;
					
				} finally {
					try {
						if (output != null) { output.flush(); }
						output.close();
						if (input != null) { input.close(); }
					}
					catch (Exception e) { success = false; }
					if (connection != null) { connection.disconnect(); }
				}
			if (download && !success)	// a partial file would be taken for the catalogue next time
				catalegFile.delete();
			
			if (download && success) {
				// Fewer than 500 rows in cataleg_sol is taken to mean the extended rows are not
				// yet installed, so a repeat run skips the merge.
				if (DatabaseUtils.queryNumEntries(AppState.database, "cataleg_sol") < 500)		// el catàleg ampliat no està instal·lat
				{
					SQLiteDatabase catalegDB = SQLiteDatabase.openDatabase(AppState.dataPath + "catalegAmpliatV1.db", null, SQLiteDatabase.OPEN_READONLY);
					Cursor tables = catalegDB.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
		
					// One transaction for all inserts avoids a commit per row.
					AppState.database.beginTransaction();
		
					tables.moveToFirst();
					while (tables.moveToNext()) {
		
						// obté els noms de les columnes de la taula
						Cursor tcolumns = catalegDB.query(tables.getString(0), null, null, null, null, null, null);
						String[] columnNames = tcolumns.getColumnNames();
						tcolumns.close();
						
						// obté al nou cataleg la taula de les dades d'eclipsis
						String[] columnsID = {"_id", "*"};
						// Asking for "_id" then "*" puts _id in column 0 and shifts every other
						// column one place right of columnNames, hence getString(i + 1) with
						// columnNames[i].
						Cursor newTable = catalegDB.query(tables.getString(0), columnsID, null, null, null, null, null);
						
						ContentValues values = new ContentValues();
							
						if (!newTable.moveToFirst()) {		// an empty table has no row to add
							newTable.close();
							continue;
						}
						for (int i = 1; i < newTable.getColumnCount() - 1; i++)
							values.put(columnNames[i], newTable.getString(i + 1));
							
						while (true) {
							// afegeix la nova línia a la BBDD instal·lada
							AppState.database.insert(tables.getString(0), null, values);
							
							if (!newTable.moveToNext())
								break;
							
							for (int i = 1; i < newTable.getColumnCount() - 1; i++)
								values.put(columnNames[i], newTable.getString(i + 1));
						}
						newTable.close();
					}
					tables.close();
					catalegDB.close();
					
					AppState.database.setTransactionSuccessful();
					AppState.database.endTransaction();
				}
				
				// The list is rebuilt only for the enabled types, then sorted, so entries must be
				// Comparable.
				AppState.eventList = new ArrayList<>();		// crea la llista buida i omple-la d'eclipsis nous
				if (AppState.solarSelected) Intro.loadSolarEclipses();
				if (AppState.lunarSelected) Intro.loadLunarEclipses();
				if (AppState.transitSelected) Intro.loadTransits();
				
				Collections.sort(AppState.eventList);			// ordena la llista d'eclipsis carregats
				
			} if (trim && success) {					// elimina de les taules instal·lades els eclipsis fora del rang del catàleg bàsic
				SQLiteDatabase catalegDB = SQLiteDatabase.openDatabase(AppState.dataPath + "catalegAmpliatV1.db", null, SQLiteDatabase.OPEN_READONLY);
				Cursor tables = catalegDB.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
	
				tables.moveToFirst();
				while (tables.moveToNext()) {
					
					String name;
					// linies_sol is filtered on djMax, other tables on DJ. Casting to NUMBER makes
					// the comparison numeric, so text values are not compared character by
					// character.
					if (tables.getString(0).equals("linies_sol"))
						name = "CAST(djMax AS NUMBER)";
						else name = "CAST(DJ AS NUMBER)";
					
					// Both bounds are kept; only values strictly below 2415021 or above 2488434
					// go.
					AppState.database.delete(tables.getString(0), name + " < 2415021 OR " + name + " > 2488434", null);
				}
				catalegDB.close();
								
				AppState.eventList = new ArrayList<>();		// crea la llista buida i omple-la d'eclipsis nous
				if (AppState.solarSelected) Intro.loadSolarEclipses();
				if (AppState.lunarSelected) Intro.loadLunarEclipses();
				if (AppState.transitSelected) Intro.loadTransits();
				
				Collections.sort(AppState.eventList);		// ordena la llista d'eclipsis carregats
				
				// Removing the file means a later switch to AMPLIAT downloads again, since an
				// existing file skips the fetch.
				if (catalegFile.exists()) catalegFile.delete();
			}

			return null;
		}
		
		// en acabar, desa el nou tipus de catàleg o avisa de l'error
		@Override
		protected void onPostExecute(String result) {
			// success is also true for zone-only runs; then catalegVersion already equals the
			// installed edition.
			if (success) {		// catàleg baixat amb èxit, actualitza el tipus d'edició
				AppState.detailLevel = catalegVersion; 
				// BASIC uses 1900–2100, any other edition 1550–2300.
				if (AppState.detailLevel.equals(DetailLevel.BASIC)) {	// actualitza el rang de dates utilitzat
					AppState.minYear = 1900;
					AppState.maxYear = 2100;
				} else {
					AppState.minYear = 1550;
					AppState.maxYear = 2300;
				}
				Settings.defaultStartYear = AppState.minYear;
				Settings.defaultEndYear = AppState.maxYear;
				
				try {		// guarda els nous ajustos de catàleg
					SettingsStore.saveSettings(Configuracio.activity);
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				// The progress dialog exists only when download or trim is set, as in
				// onPreExecute.
				if (download || trim)
					progressDialog.dismiss();
				activityRef.get().finish();
			}
			else {		// missatge d'error si no s'ha descarregat
				if (download || trim)
					progressDialog.dismiss();
				AlertDialog.Builder dialog = new AlertDialog.Builder(Configuracio.activity);
				dialog.setPositiveButton(Configuracio.activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {}
				});
				dialog.setMessage(Configuracio.activity.getString(R.string.probConnexio) + "\n" + Configuracio.activity.getString(R.string.noDownload));
				AlertDialog alert = dialog.create();
				alert.show();
			}
		}
		
		@Override
		protected void onPreExecute() {
			// Not cancelable, so the user cannot leave while the database is being changed.
			if (download || trim) {			// barra d'espera
				progressDialog = new ProgressDialog(Configuracio.activity);
				progressDialog.setCancelable(false);
				progressDialog.setMessage(Configuracio.activity.getResources().getString(R.string.misUpdate));
				progressDialog.show();
			}
			// The same path is used by the download, merge and trim steps.
			String filetoEnqueue = AppState.dataPath + "catalegAmpliatV1.db";	// fitxer del catàleg ampliat descarregat
			catalegFile = new File(filetoEnqueue);
		}
	}
}
