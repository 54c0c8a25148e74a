/*
 * The start screen. On its first start it runs a background task that chooses the language and
 * strings, sets the time zone, builds the core astronomy objects and opens the bundled database
 * read-only. When that task ends, the screen shows the three event checkboxes and sets the year
 * range from the size of the solar catalogue. A button click saves the checkbox choices, rebuilds
 * the shared event and crater lists from the catalogue tables, sorts them and opens the next
 * screen. State is shared through static fields of AppState and Settings. The static loading field
 * lets a recreated activity take over a task that is still running.
 */
package com.main;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TableLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.multidex.MultiDex;

import astro.Angle;
import astro.Position;
import calcEclipsi2.src.R;
import app.locations.LocationDbHelper;
import ephemeris.Landmark;
import ephemeris.StarCatalog;
import ephemeris.Terra;
import utils.Angles;
import utils.DeltaT;
import utils.LocaleStrings;
import utils.SettingsStore;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.TimeZone;

public class Intro extends AppCompatActivity implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {
	private CheckBox solarCheckBox;
	private CheckBox transitCheckBox;
	private CheckBox lunarCheckBox;
	private Context context;
	/**
	 * The loading task while it runs.
	 */
	private static LoadDataTask loading;
	
	/**
	 * The popup is anchored at the given view, and its item clicks reach onMenuItemClick because
	 * this activity is registered as the listener.
	 */
	private void showPopupMenu(View view) {
	    PopupMenu popup = new PopupMenu(Intro.this, view);
	    popup.getMenuInflater().inflate(R.menu.main_menu, popup.getMenu());
	    popup.setOnMenuItemClickListener(this);
	    popup.show();
	}
	
	/**
	 * Estableix la zona horaria a fer servir en funcio de l'opcio escollida
	 * per l'usuari.
	 */
	public static void updateTimeZone() {
		TimeZone tz;
		
		// TU and LOCAL both resolve to UTC, and DEVICE resolves to the device default. Any other
		// mode returns early and leaves AppState.timeZone as it was.
		switch(AppState.timeZoneMode) {
		case TU:
		case LOCAL:
			tz = TimeZone.getTimeZone("UTC");
			break;
		case DEVICE:
			tz = TimeZone.getDefault();
			break;
		default:
			return;
		}
		
		AppState.timeZone = tz;
	}
	
	/** Columnes dels catalegs d'eclipsis */
	private static final String[] ECLIPSE_COLUMNS = { "_id", 
													  "DJ", 
													  "Tipus",
													  "Saros",
													  "p4" };
	
	/** Columnes dels catalegs de transits */
	private static final String[] TRANSIT_COLUMNS = { "_id", 
													  "DJ", 
													  "Tipus",
													  "p4" };

	/** Columnes de la taula de cràters; l'ultima es completa amb l'idioma */
	private static final String[] CRATER_COLUMNS = { "_id",
													 "NOM",
													 "DIAMETRE",
													 "LON",
													 "LAT",
													 "ORIGEN_" };

	/**
	 * Carrega els eclipsis de lluna.
	 */
	public static void loadLunarEclipses() {
		// The list is not cleared here, so lunar rows are appended after any solar rows. Each row
		// becomes the string "DJ Tipus Saros p4", with an L appended to the type to mark a lunar
		// event.
		Cursor c = AppState.database.query("cataleg_lluna", ECLIPSE_COLUMNS,
									  null, 
									  null, 
									  null, 
									  null, null);
		
		while(c.moveToNext()) {
			String data = c.getString(1), tipus = c.getString(2) + "L",
					saros = c.getString(3), magnitud = c.getString(4);
			
			AppState.eventList.add(data + " " + tipus + " " + saros + " " + magnitud);
		}
		
		c.close();
	}
	
	/**
	 * Carrega els eclipsis solars.
	 */
	public static void loadSolarEclipses() {
		// Only this loader clears the list. onClick calls it first, so the clear removes nothing
		// there; calling it after the other loaders would drop their entries.
		AppState.eventList.clear();
		Cursor c = AppState.database.query("cataleg_sol", ECLIPSE_COLUMNS,
									  null, 
									  null, 
									  null, 
									  null, null);
		
		while(c.moveToNext()) {
			String data = c.getString(1), tipus = c.getString(2) + "S",
					saros = c.getString(3), magnitud = c.getString(4);
			
			AppState.eventList.add(data + " " + tipus + " " + saros + " " + magnitud);
		}
		
		c.close();
	}
	
	/**
	 * Carrega els fenomens planetaris.
	 */
	public static void loadTransits() {
		String data, tipus;
		// Transit tables have no Saros column, so a literal 0 keeps every entry in the four-field
		// shape "DJ TipusM 0 p4", the same shape as eclipse entries.
		Cursor c = AppState.database.query("cataleg_mercuri", TRANSIT_COLUMNS, null, null, null, null, null);
		
		while(c.moveToNext()) {
			data = c.getString(1);
			tipus = c.getString(2) + "M";
			AppState.eventList.add(data + " " + tipus + " 0 " + c.getString(3));
		}
		
		c.close();
		
		// Venus rows are appended after the Mercury rows and carry a V suffix. The cursor variable
		// is reused only after the first cursor is closed.
		c = AppState.database.query("cataleg_venus", TRANSIT_COLUMNS, null, null, null, null, null);
		
		while(c.moveToNext()) {
			data = c.getString(1);
			tipus = c.getString(2) + "V";
			AppState.eventList.add(data + " " + tipus + " 0 " + c.getString(3));
		}
		
		c.close();
	}

	/**
	 * Classe de tascas asincrones per carregar les dades interiors i no bloquejar el fil d'execucio 
	 * principal.
	 *
	 */
	private static class LoadDataTask extends AsyncTask<Void, Void, String> {
		/**
		 * Weak reference so the running task does not keep the activity alive. An Intro recreated
		 * while the task runs takes its place (onStart).
		 */
		private WeakReference<Intro> activityRef;
		/**
		 * The dialog is created in onPreExecute and dismissed in onPostExecute. It is replaced
		 * when a recreated activity calls onPreExecute again.
		 */
		ProgressDialog progressDialog;
		
		LoadDataTask(Intro activity) {
			this.activityRef = new WeakReference<Intro>(activity);
		}
		
		@Override
		protected String doInBackground(Void... params) {
			int mismatches = 0;
			
			// The activity is read once, and its context is used for the whole background run.
			Intro intro = this.activityRef.get();
			
			// Opciones guardadas del usuario
			AppState.settingsStore = new SettingsStore(intro.context);
			
			// Idioma por defecto: ingles
			AppState.countryNameColumn = "pais_en";
			// English strings and the English country column are set first, so they remain in
			// place when no supported language matches.
			LocaleStrings.loadStrings("en");
			

			Settings.languageCode = Locale.getDefault().getLanguage();
			Settings.displayLocale = Locale.getDefault();
			
			// Euskera y gallego se cambian al espaniol
			if(Settings.languageCode.equals("eu") || Settings.languageCode.equals("gl")) {
				Settings.languageCode = "es";
				Settings.displayLocale = new Locale("es", "ES");
			}

			// Each non-matching language increments mismatches, and a match breaks out of the
			// loop. So mismatches equals the number of languages only when none matched; for
			// example, with three languages and device language "fr", it reaches 3.
			for(EclipseContract.Language lang : EclipseContract.Language.values())
				if(Settings.languageCode.equals(lang.toString())) {
					AppState.countryNameColumn = "pais_" + lang;
					LocaleStrings.loaded = false;
					LocaleStrings.loadStrings(lang.toString());
					break;
				}else
						++mismatches;
			
			// Necesario para el caso en que el locale sea un idioma para
			// el que no tenemos traduccion
			if(mismatches == EclipseContract.Language.values().length) {
				Settings.languageCode = "en";
				Settings.displayLocale = Locale.US;
			}
			
			// Fijamos las zonas horarias
			Intro.updateTimeZone();
			
			// The current moment, in UTC
			AppState.launchJulianDay = SearchHelper.currentDateTime(EclipseContract.utcZone).getJulianDay();
			
			try {
				// Cache de contactos desactivada
				DeltaT.enabled = false;
			}catch(Exception e) { e.printStackTrace(); }
			
			try {
				Intro.initCore();
			}catch(Exception e) { e.printStackTrace(); }
			
			// The helper is created, closed, refreshed, then reopened read-only, and its readable
			// database is stored for every loader. A non-null AppState.databaseHelper is also what
			// tells onStart that loading has already happened.
			AppState.databaseHelper = new LocationDbHelper(intro.context, "eclipsisV2.db");
			AppState.databaseHelper.close();
			AppState.databaseHelper.refreshDatabase(intro.context);
			AppState.databaseHelper.openReadOnly();
			AppState.database = AppState.databaseHelper.getReadableDatabase();
			
			// Settings are saved right away only when the database was copied during this refresh.
			if(LocationDbHelper.dbCopied) {
				try {
					SettingsStore.saveSettings(intro.context);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// Clearing loading first means a later onStart will not try to take over a finished
			// task.
			loading = null;
			this.progressDialog.dismiss();
			// activityRef.get() returns the activity current when the task ends, which onStart may
			// have swapped in after a rotation.
			this.activityRef.get().solarCheckBox.setVisibility(View.VISIBLE);
			this.activityRef.get().transitCheckBox.setVisibility(View.VISIBLE);
			this.activityRef.get().lunarCheckBox.setVisibility(View.VISIBLE);
			this.activityRef.get().solarCheckBox.setChecked(AppState.solarSelected);
			this.activityRef.get().lunarCheckBox.setChecked(AppState.lunarSelected);
			this.activityRef.get().transitCheckBox.setChecked(AppState.transitSelected);
			TableLayout mainTableLayout = (TableLayout) activityRef.get().findViewById(R.id.taulaButons);
			
			try{
				// The row count of cataleg_sol picks the range. Fewer than 500 rows gives 1900 to
				// 2100 at BASIC detail; otherwise it is 1550 to 2300 at AMPLIAT. For example, 300
				// rows gives BASIC. If the query throws, for instance because the table is absent,
				// the basic range is used.
				long total = DatabaseUtils.queryNumEntries(AppState.database, "cataleg_sol");
				
				if(total < 500) {
					AppState.minYear = 1900;
					AppState.maxYear = 2100;
					AppState.detailLevel = DetailLevel.BASIC;
				}else{
					AppState.minYear = 1550;
					AppState.maxYear = 2300;
					AppState.detailLevel = DetailLevel.AMPLIAT;
				}
			}catch(Exception ex) {
				// No hay catalogo solar
				AppState.minYear = 1900;
				AppState.maxYear = 2100;
				AppState.detailLevel = DetailLevel.BASIC;
			}
			
			// The default search years follow whichever range was chosen above.
			Settings.defaultStartYear = AppState.minYear;
			Settings.defaultEndYear = AppState.maxYear;
			
			mainTableLayout.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected void onPreExecute() {
			// onStart also calls this directly for a recreated activity, so a new dialog is built
			// on that activity's context.
			this.progressDialog = new ProgressDialog(this.activityRef.get().context);
			this.progressDialog.setCancelable(false);
			this.progressDialog.setMessage(this.activityRef.get().context.getResources().getString(R.string.iniMissatge));
			this.progressDialog.show();
		}
	}


	/**
	 * The Terra instance and the star catalogue are built during the background load. The caller
	 * catches any exception, so loading continues even if this step fails.
	 */
	private static void initCore() throws Exception {
		Terra.getInstance();
		Settings.starCatalog = new StarCatalog();
	}

	/**
	 * Carrega els cràters de la base de dades.
	 */
	private void loadCraters() {
		// CRATER_COLUMNS is static, so the endsWith check adds the language suffix only once per
		// process. For example, "ORIGEN_" with language "ca" becomes "ORIGEN_CA".
		if(CRATER_COLUMNS[CRATER_COLUMNS.length-1].endsWith("_"))
			CRATER_COLUMNS[CRATER_COLUMNS.length - 1] += Settings.languageCode.toUpperCase();

		Cursor c = AppState.database.query("craters", CRATER_COLUMNS,
									  null, 
									  null, 
									  null, 
									  null, null); 
		
		while(c.moveToNext()) {
			String cdata = c.getString(1), cdiametre = c.getString(2), clongitud = c.getString(3),
			clatitud = c.getString(4), corigen = c.getString(5).trim();
			
			// Longitude and latitude are read in degrees and converted to radians for Position. A
			// non-numeric diameter or coordinate makes Double.parseDouble throw.
			Landmark crater = new Landmark(cdata, Double.parseDouble(cdiametre), 
					new Position(Math.toRadians(Double.parseDouble(clongitud)), 
							Math.toRadians(Double.parseDouble(clatitud))), 
							corigen);

			AppState.craterList.add(crater);
		}
		
		c.close();

	}
	
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// MultiDex is installed right after the base context is attached, before any other code of
		// the activity runs.
		MultiDex.install(this);
	}
	
	@Override
	public void onClick(View view) {
		// The choices are saved before anything is validated, so the stored settings match the
		// checkboxes even when none is checked.
		AppState.solarSelected = solarCheckBox.isChecked();
		AppState.lunarSelected = lunarCheckBox.isChecked();
		AppState.transitSelected = transitCheckBox.isChecked();
		
		try {
			// Guardamos los cambios en las opciones
			AppState.settingsStore.updateProperty("IsEclipsiSol", String.valueOf(AppState.solarSelected), 
					Intro.this);
			AppState.settingsStore.updateProperty("IsEclipsiLluna", String.valueOf(AppState.lunarSelected),
					Intro.this);
			AppState.settingsStore.updateProperty("IsTransit", String.valueOf(AppState.transitSelected),
					Intro.this);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Reiniciar listas
		
		AppState.eventList = new ArrayList<String>();
		// Fresh lists on every click keep repeated clicks from piling up duplicate entries.
		AppState.craterList = new ArrayList<Landmark>();

		// Cargamos los eventos correspondientes
		if(AppState.solarSelected) loadSolarEclipses();
		// Craters are loaded only when lunar events are selected.
		if(AppState.lunarSelected) { loadCraters(); loadLunarEclipses(); }
		if(AppState.transitSelected) loadTransits();
		
		// The sort compares whole entry strings, so the order follows the text of the leading DJ
		// field, whichever catalogue an entry came from.
		Collections.sort(AppState.eventList);
		
		// With no box checked, no screen opens; a centred toast reports the error and the freshly
		// emptied lists stay empty.
		if(solarCheckBox.isChecked() || lunarCheckBox.isChecked() || transitCheckBox.isChecked()) {
			switch (view.getId()) {
			case R.id.buttonOpcio1:
				ActivityLauncher.startSeleccioFenomen(Intro.this);
				break;
			case R.id.buttonOpcio2:
				ActivityLauncher.startSeleccioLocalitat(Intro.this, false, true, AppState.initialCountry, AppState.initialCity, true);
				break;

			default:
				break;
			}
		}else{
			Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.errorEvents), Toast.LENGTH_SHORT);
		
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.intro_layout);
		
		// Kept so the static nested task can reach a context through the activity it references.
		context = this; // Para las clases anidadas

		// Usamos grados sexagesimales...
		Angles.useDegrees = true;
		Angle.precision = 0;
		Angle.offset = -1;
		
		// Establecer interfaz grafica
		View button = findViewById(R.id.buttonOpcio1);
				
		button.setOnClickListener(this);
				
		button = findViewById(R.id.buttonOpcio2);
				
		button.setOnClickListener(this);
		
		this.solarCheckBox = (CheckBox) this.findViewById(R.id.eclSolCheckBox);
		this.lunarCheckBox = (CheckBox) this.findViewById(R.id.eclLlunaCheckBox);
		this.transitCheckBox = (CheckBox) this.findViewById(R.id.transPlanetCheckBox);
		
		// firstRun is cleared every time the activity is created.
		Settings.firstRun = false;
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	this.getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	
		try {
			SettingsStore.saveSettings(this);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// After settings are saved, finishAffinity closes every activity in this task, not only
		// this one.
		androidx.core.app.ActivityCompat.finishAffinity(this);
		finish();
    }

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_DB:
			// Opens location selection with the first two flags swapped compared with the second
			// main button.
			ActivityLauncher.startSeleccioLocalitat(this, true, false, AppState.initialCountry, AppState.initialCity, true);
			break;
		case R.id.menu_guia:
			ActivityLauncher.startHelp(this, R.raw.guia);
			break;
		case R.id.menu_info:
			ActivityLauncher.startInfo(this);
			break;

		default:
			break;
		}
		
		return true;
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        	case R.id.menu:
        		showPopupMenu(this.findViewById(R.id.menu));
        		return true;
            case R.id.menuConfig:
            	ActivityLauncher.startConfiguracio(this, ScreenState.INTRO);
                return true;
            default:
                return false;
        }
    }
    
	@Override
	protected void onResume() {
		// Clears the selected eclipse each time this screen returns to the foreground.
		LlistaEclipsis.currentEclipse = null;
		super.onResume();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// A null dbHelper means data has not been loaded in this process yet; later starts only
		// show the controls. An Intro recreated while the data loads (the device turned) takes
		// the running task over: its progress now, its controls when the task ends.
		if(loading != null) {
			// A reference comparison detects an activity recreated while loading. The task is
			// repointed to it, and a new progress dialog is shown there.
			if(loading.activityRef.get() != this) {
				loading.activityRef = new WeakReference<Intro>(this);
				loading.onPreExecute();
			}
		}else if(AppState.databaseHelper == null) {
			Settings.needsInit = true;
			Settings.ready = false;
			
			// Cargamos los datos en hebra auxiliar
			loading = new LoadDataTask(this);
			loading.execute();
		}else{
			this.solarCheckBox.setVisibility(View.VISIBLE);
			this.transitCheckBox.setVisibility(View.VISIBLE);
			this.lunarCheckBox.setVisibility(View.VISIBLE);
			this.solarCheckBox.setChecked(AppState.solarSelected);
			this.lunarCheckBox.setChecked(AppState.lunarSelected);
			this.transitCheckBox.setChecked(AppState.transitSelected);
			TableLayout mainTableLayout = (TableLayout) findViewById(R.id.taulaButons);
			mainTableLayout.setVisibility(View.VISIBLE);
		}
	}

}
