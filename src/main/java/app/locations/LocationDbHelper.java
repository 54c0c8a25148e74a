/*
 * Keeps a location database that ships as an app asset. When the file is missing or its schema
 * version rises, the file is deleted and copied again from the asset. Rows kept from the previous
 * file and the tables of an extended catalogue file are then merged in. onUpgrade only keeps the
 * old Localitats rows in a cursor and sets the static upgrading flag. refreshDatabase then calls
 * prepareDatabase, which copies the asset, stores db_ver 8 in the default preferences, and runs
 * migrateRows and importExtendedCatalogue on the database of AppState.databaseHelper. The class
 * also sets AppState.dataPath and changes AppState.countryNameColumn for the length of a
 * migration.
 */
package app.locations;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.main.SearchHelper;
import com.main.AppState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class LocationDbHelper extends SQLiteOpenHelper {
	
	private final String dbPath;
	private SQLiteDatabase readOnlyDatabase;
	private Cursor oldRowsCursor = null;

	private File  dbFile;
	public static boolean dbCopied = false;
	private static boolean upgrading = false;
	private final String dbName;
	
	public LocationDbHelper(Context context, final String database_name) {
		// Schema version 8. A file with a lower stored version makes SQLiteOpenHelper call
		// onUpgrade when it is opened.
		super(context, database_name, null, 8);
		dbName = database_name;
		dbPath = context.getDatabasePath(dbName).getAbsolutePath();
		// Cutting the name off the end of the full path leaves the database directory with its
		// trailing separator.
		AppState.dataPath = dbPath.substring(0, dbPath.length()-dbName.length());
	}

	private void importExtendedCatalogue(SQLiteDatabase db){
		// The extended catalogue is read from the same directory as the main database.
		SQLiteDatabase ampliacioDB = SQLiteDatabase.openDatabase(AppState.dataPath + "catalegAmpliatV1.db", null, SQLiteDatabase.OPEN_READONLY);
		
		// Nothing to import if the extended catalogue could not be opened.
		if (ampliacioDB == null) return;
		
		// Each catalogue table is copied row by row into the table of the same name in db.
		Cursor cursor = ampliacioDB.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
	
		// Inserts from every catalogue table are committed together, once all tables have been read.
		db.beginTransaction();
		
		// The first table row is skipped.
		for(cursor.moveToFirst();cursor.moveToNext();){
			Cursor cursorColumnName = ampliacioDB.query(cursor.getString(0), null, null, null, null, null, null);
			String[] columnNames = cursorColumnName.getColumnNames();
			cursorColumnName.close();
	
			String[] columnsWithIdFirst = {"_id", "*"};
			Cursor cursorAllColumns = ampliacioDB.query(cursor.getString(0), columnsWithIdFirst, null, null, null, null, null);
			// One ContentValues is reused for the whole table; each row overwrites the same keys
			// before its insert.
			ContentValues values = new ContentValues();
      
			// Column 0 of this cursor is the extra _id, so table column i is read at i+1. An empty
			// table has no row to insert.
			if (!cursorAllColumns.moveToFirst()) {
				cursorAllColumns.close();
				continue;
			}
			for(int i=1; i<cursorAllColumns.getColumnCount()-1; i++){
				values.put(columnNames[i], cursorAllColumns.getString(i+1));
			}
			// The first row is already loaded, so each insert comes before moveToNext.
			while(true){
				db.insert(cursor.getString(0), null, values);
				if(!cursorAllColumns.moveToNext())
					break;
				for(int i=1; i<cursorAllColumns.getColumnCount()-1; i++){
					values.put(columnNames[i], cursorAllColumns.getString(i+1));
				}
			}
			cursorAllColumns.close();
		}
		cursor.close();
		ampliacioDB.close();
	
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	private void copyDatabaseFromAssets(final Context context)  { 
		SQLiteDatabase db=null;
	
		try {
			// Overwrites the file at dbPath with the asset of the same name, copied in 3072-byte
			// chunks.
			InputStream inputStream = context.getAssets().open(dbName);
			FileOutputStream outputStream = new FileOutputStream(dbPath);
			byte[] buffer = new byte[3072];
			int length;
			while ((length = inputStream.read(buffer))>0){
				outputStream.write(buffer, 0, length);
			}
			outputStream.flush();
			outputStream.close();
			inputStream.close();
			
			final SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
			// Stores the version of the copied file; refreshDatabase reads this key and falls back
			// to 1.
			prefs.putInt("db_ver", 8);
			prefs.commit();

			db = AppState.databaseHelper.getReadableDatabase();
		
			// Re-insert the rows kept by onUpgrade.
			migrateRows(db);

			// Merge the tables of the downloaded extended catalogue.
			importExtendedCatalogue(db);
		
			}catch (Exception e) {
				// Failures while copying or merging are only printed and not rethrown, so
				// prepareDatabase still sets dbCopied.
				e.printStackTrace();
			} finally {
				if(db != null)
					db.close();
			}
	}
	
	
	
	/**
	 * Does nothing unless onUpgrade stored a cursor. Each kept row goes to Localitats with
	 * Modificat set to 1. A row marked as modified overwrites the existing locality that matches
	 * its country and city, and a row whose locality is absent is inserted. An unmodified row
	 * whose locality already exists is dropped.
	 */
	private void migrateRows(SQLiteDatabase db){
		if (oldRowsCursor != null) {
			// Countries are looked up by English name while migrating; the column is restored at the end.
			final String previousColumn = AppState.countryNameColumn;
			AppState.countryNameColumn = "pais_en";

			// The first row is handled before the loop, without the name normalisation that the
			// loop applies.
			oldRowsCursor.moveToFirst();
	
			// Cursors from versions 3 to 6 have five columns and no Modificat, so their rows count
			// as unmodified.
			int modified = oldRowsCursor.getColumnCount() == 5 ? 0 : oldRowsCursor.getInt(5);
	
			ContentValues contentValues = new ContentValues();
	
			contentValues.put("_id", oldRowsCursor.getString(0));
			contentValues.put("Ciutat", oldRowsCursor.getString(1));
			contentValues.put("Latitud", oldRowsCursor.getString(2));
			contentValues.put("Longitud", oldRowsCursor.getString(3));
			contentValues.put("pais_en", oldRowsCursor.getString(4));
	
			// Modified rows replace an existing locality; unknown localities are inserted.
			if(modified == 1 && SearchHelper.localityExists(oldRowsCursor.getString(4), oldRowsCursor.getString(1))){
				contentValues.put("Modificat", 1);
				// Quotes in the names are doubled so they stay inside the SQL string literals.
				db.update("Localitats", contentValues, "pais_en" +" ='"+ oldRowsCursor.getString(4).replace("'", "''") + "' and Ciutat='" + oldRowsCursor.getString(1).replace("'", "''") + "'" , null);
			}else if(!SearchHelper.localityExists(oldRowsCursor.getString(4), oldRowsCursor.getString(1))){
				contentValues.put("Modificat", 1);
				db.insertOrThrow("Localitats", null, contentValues);
			}
	
			while (oldRowsCursor.moveToNext()) {
				modified = oldRowsCursor.getColumnCount() == 5 ? 0 : oldRowsCursor.getInt(5);
	
				contentValues = new ContentValues();
				String pais = oldRowsCursor.getString(4);
				String city = oldRowsCursor.getString(1);
				
				// Normalise country names of older versions.
				if(pais.equals("Greenland"))
					pais = "Greenland (DK)";
				
				if(pais.equals("Faroe Islands (FK)"))
					pais = "Faroe Islands (DK)";
	
				if(pais.contains("Ivoire"))
					pais = "Ivory Coast";
				
				if(pais.equals("Cook Islands (¿NZ)"))
					pais = "Cook Islands (NZ)";
	
				// Normalise the spelling of these cities.
				if(pais.equals("Serbia") && city.contains("abac"))
						city = "Sabac";
	
				if(pais.equals("Yemen") && city.startsWith("San"))
					city = "Sanà";
				
				contentValues.put("_id", oldRowsCursor.getString(0));
				contentValues.put("Ciutat", city);
				contentValues.put("Latitud", oldRowsCursor.getString(2));
				contentValues.put("Longitud", oldRowsCursor.getString(3));
				contentValues.put("pais_en", pais);
	
				if(modified == 1 && SearchHelper.localityExists(pais, city)){
					contentValues.put("Modificat", 1);
					db.update("Localitats", contentValues, "pais_en" +" ='"+ pais.replace("'", "''") + "' and Ciutat='" + city.replace("'", "''") + "'" , null);
				}else if(!SearchHelper.localityExists(pais, city)){
					contentValues.put("Modificat", 1);
					db.insertOrThrow("Localitats", null, contentValues);
				}
			}
			oldRowsCursor.close();
			AppState.countryNameColumn = previousColumn;
		}
	}

	/**
	 * Reports whether dbPath opens read-write; a failure to open is logged and counts as the file
	 * being absent.
	 */
	private boolean databaseExists(){
		SQLiteDatabase checkDB = null;
		try{
			checkDB = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
		}catch(Exception e){
			// database doesn't exist yet.
			Log.i("SQLite Error", "database does't exist yet.");
		}
		if(checkDB != null){
			checkDB.close();
		}
		return checkDB != null ? true : false;
	}
	
	
	private void prepareDatabase(final Context context){
		if(!databaseExists()) {
			synchronized(this) {
				// Opening and closing through the helper first lets it create the database file
				// before the asset copy overwrites it.
				SQLiteDatabase db = getReadableDatabase();
				db.close();					
					
				copyDatabaseFromAssets(context);
				dbCopied = true;
			}
		}
	 }
		

	private boolean databaseFileExists(final Context context){
		File checkFile = context.getDatabasePath(dbName);
		return checkFile.exists() ? true : false;
	}
	
	public void openReadOnly(){
		readOnlyDatabase = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
	}
	
	//To delete the database so it can be recreated on updates.
	public void refreshDatabase(final Context context) {		
		// If the file exists, opening it through the shared helper runs onUpgrade when its stored
		// version is below 8, and that sets upgrading.
		if(databaseFileExists(context)){
			final SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(context);
			final int oldDBv=prefs.getInt("db_ver", 1);
				
			// This separate read-only handle is closed only by close().
			AppState.databaseHelper.openReadOnly();
			dbFile = context.getDatabasePath(dbName);
	        AppState.databaseHelper.getReadableDatabase();
		}

        // The file is deleted and copied again after an upgrade or when it is missing; the
        // upgrade is then done, so a later refresh in this process keeps the file.
        if(upgrading || !databaseFileExists(context)){
            if(dbFile != null)
            	dbFile.delete();
 
        	// close() also closes the handle opened by openReadOnly.
        	AppState.databaseHelper.close();

            prepareDatabase(context);
            upgrading = false;
        }
	}
	
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

	// Keeps the old rows so they can be re-inserted once the new database is copied.
	@Override 
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Versions 1 and 2 keep no rows, so only the copied asset remains; versions 3 to 6 have no
		// Modificat column to read.
		if(newVersion > oldVersion){
			upgrading = true;
			switch (oldVersion){
			case 1:
			case 2:
				break;
			case 3:
			case 4:
			case 5:
			case 6:
				oldRowsCursor = db.query("Localitats", new String[] {"_id", "Ciutat", "Latitud", "Longitud", "pais_en"}, null, null, null, null, null);
				while(oldRowsCursor.moveToNext()){};
				break;
			default:
				oldRowsCursor = db.query("Localitats", new String[] {"_id", "Ciutat", "Latitud", "Longitud", "pais_en", "Modificat"}, null, null, null, null, null);
				while(oldRowsCursor.moveToNext()){};
				break;
			}
		}
	}
	
	@Override
	public void onCreate(final SQLiteDatabase db) {}
	
	@Override
	public synchronized void close(){
		if(readOnlyDatabase != null)
			readOnlyDatabase.close();
		super.close();
	}
}
