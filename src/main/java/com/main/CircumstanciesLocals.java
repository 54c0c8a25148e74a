/*
 * Shows the local circumstances of one eclipse or transit for the current observer. The screen has
 * a scene layout chosen from the eclipse label and the altitude at maximum, a header with date,
 * time zone, magnitude and duration, and a table of contact times with altitude, azimuth and
 * either position angles or magnitude and obscuration. onResume starts the build: when online,
 * LoadTimezoneTask resolves Settings.timeZone and then calls setupScene and updateDetails; when
 * offline, it either builds directly or first shows a warning. Nearly all data lives in shared
 * static state, chiefly LlistaEclipsis.currentEclipse, SeleccioLocalitat.observerPosition and the
 * Settings and AppState fields, so reloadEclipse, onLocationChanged and the tasks work by changing
 * that state and redrawing. For lunar eclipses, setupScene also starts StarLoadTask, which fills
 * AppState.bodies with stars and planets near the eclipsed body.
 */
package com.main;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Time;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.transition.Scene;
import androidx.transition.Slide;
import androidx.transition.TransitionManager;

import astro.Angle;
import astro.CelestialBody;
import astro.SkyPosition;
import calcEclipsi2.src.R;
import eclipse.BaseEphemeris;
import eclipse.EclipseCalculator;
import eclipse.SatelliteTrack;
import eclipse.SolarEclipse;
import ephemeris.OrbitingBody;
import utils.AstroTypes;
import utils.DeltaT;
import utils.JulianDate;
import utils.NamedCode;
import utils.TimeZoneLookup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.TimeZone;

public class CircumstanciesLocals extends AppCompatActivity implements View.OnClickListener, androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener, LocationListener, SensorEventListener {
   /**
    * Starts true, is set again in onResume, and is set by onSensorChanged when the filtered shake
    * level goes past 1.5.
    */
   boolean needsRefresh = Boolean.TRUE;
   /**
    * Assigned only when Settings.trackerEnabled holds, in setupScene and onResume. Otherwise it
    * stays null, which is why onPause, onStop and onDestroy call removeUpdates inside try blocks.
    */
   LocationManager locationManager;
   /**
    * Set to the activity in onCreate; onResume uses it for the connectivity check and for the
    * offline warning dialog.
    */
   Context context;
   /**
    * Created while the activity is constructed on the main thread, so the location runnables it
    * posts run on that thread's looper.
    */
   final Handler handler = new Handler();
   /**
    * Static, so a view found by one instance stays reachable from the next; setTextGreen and
    * setTextRed test it for null before using it.
    */
   private static TextView localityView;
   private static TextView gpsView;
   /**
    * setupScene removes the previous runnable from handler before it creates a new
    * LocationCheckRunnable, so only the newest one stays queued.
    */
   private Runnable locationRunnable;
   /**
    * Static, so the choice between scene 1 and scene 2 made with the Menys and Mes buttons carries
    * over to the next build, including one in a new instance.
    */
   private static boolean showFirstScene = true;
   /**
    * Colour applied to the locality and GPS labels when setupScene builds them; setTextGreen and
    * setTextRed store their colour here while those views are still null.
    */
   private static int textColor = Color.parseColor( "#ffc55c" );

   /**
    * Built by setupScene only on the branch that shows scene 1 or 2; onClickFromXML passes it to
    * TransitionManager.go.
    */
   private Scene sceneLess;
   private Scene sceneMore;
   /**
    * setupScene sets it to slide from the bottom edge over 500 ms before any transition runs.
    */
   private final Slide sceneTransitions = new Slide();
   /**
    * Comes from the "llista" extra. Its codes choose the loader in reloadEclipse, its size bounds
    * eclipseIndex, and the calendar menu item receives it.
    */
   private ArrayList<NamedCode> eclipseList;
   /**
    * Index into both eclipseList and AppState.localEclipses. showNextEclipse and showPreviousEclipse
    * keep it within 0 and eclipseList.size() - 1.
    */
   public int eclipseIndex;
   public boolean enabled = true;
   private LayoutInflater layoutInflater;
   private SensorManager sensorManager;
   private Sensor accelerometer;
   /**
    * Magnitude of the latest accelerometer vector; onCreate starts it at standard gravity.
    */
   private float currentAcceleration = 0;
   private float previousAcceleration;
   /**
    * Exponentially smoothed sum of magnitude changes, compared against 1.5 in onSensorChanged.
    */
   private float shakeLevel = 0;
   /**
    * Static and holds only the newest StarLoadTask; reloadEclipse, onStop and onDestroy cancel it
    * through this field.
    */
   public static AsyncTask<Void, Void, String> backgroundTask;
   /**
    * shortLabel recorded when the solar layout is built; onLocationChanged compares it after
    * computePhase to decide whether the scene has to be rebuilt.
    */
   private String lastEclipseCode;
   /**
    * setupScene creates the content view and scenes only while this is false; onLocationChanged
    * clears it before calling setupScene again.
    */
   private boolean layoutBuilt = false;

   /**
    * setContentView is not called here. The views exist only once setupScene runs from one of the
    * onResume paths, so onCreate touches nothing in the main layout.
    */
   @Override
   public void onCreate( Bundle savedInstanceState ) {
      super.onCreate( savedInstanceState );

      // Obté la llista d'eclipsis
      Bundle extras = getIntent().getExtras();
      // getExtras must return a bundle; "index" selects the starting entry in both eclipseList and
      // AppState.localEclipses.
      eclipseIndex = extras.getInt( "index" );
      // The unchecked cast trusts the caller to put an ArrayList of NamedCode under "llista". A
      // null list suppresses the help toast but would fail in showNextEclipse, showPreviousEclipse
      // and reloadEclipse.
      eclipseList = ( ArrayList<NamedCode> ) extras.getSerializable( "llista" );

      context = this;
      // setupScene uses this inflater to inflate the scene layouts into the scene root.
      layoutInflater = ( LayoutInflater ) getSystemService( Context.LAYOUT_INFLATER_SERVICE );

      // Limitem els decimals
      Angle.precision = 0;

      // Crea els objectes de seguiment GPS
      if ( Settings.trackerEnabled ) {
         // Sensor objects are created only when tracking is on; onResume registers the listener
         // and the lifecycle callbacks unregister it.
         sensorManager = ( SensorManager ) getSystemService( Context.SENSOR_SERVICE );
         accelerometer = sensorManager.getDefaultSensor( Sensor.TYPE_ACCELEROMETER );
         shakeLevel = 0;
         // Starting both values at standard gravity makes the first reading from a phone at rest
         // produce a change near 0, not a jump of about 9.8 from zero that would trip the shake
         // threshold.
         currentAcceleration = SensorManager.GRAVITY_EARTH;
         previousAcceleration = SensorManager.GRAVITY_EARTH;
      }

      // Shown at most once while AppState.showHelpToast stays cleared, since it is cleared right
      // after showing.
      if ( AppState.showHelpToast && eclipseList != null ) {
         // Presenta el missatge d'ajuda
         LayoutInflater inflater = getLayoutInflater();
         // The toast layout is inflated directly; the image and text views inside it are filled
         // below.
         View layout = inflater.inflate( R.layout.custom_toast_layout, ( ViewGroup ) findViewById( R.id.relativeLayout1 ) );

         // Prepara la imatge
         ImageView image = ( ImageView ) layout.findViewById( R.id.imageToast );

         // Crea el missatge i el mostra
         TextView text = ( TextView ) layout.findViewById( R.id.textToast );
         // The toast is created with null text, and setView then replaces its content with the
         // custom layout.
         Toast toast = Toast.makeText( getApplicationContext(), null, Toast.LENGTH_SHORT );
         image.setImageResource( R.drawable.iconfinder_two_finger_swipe_left );
         text.setText( getResources().getString( R.string.helpLlista ) );
         toast.setView( layout );
         toast.show();

         // Clearing the shared flag keeps later instances from showing the toast again.
         AppState.showHelpToast = false;
      }
   }

   /**
    * Replaces the static backgroundTask reference with a new StarLoadTask and starts it; the
    * previous task is cancelled in reloadEclipse, onStop or onDestroy, not here.
    */
   private void startStarLoad () {
      backgroundTask = new CircumstanciesLocals.StarLoadTask( this );
      backgroundTask.execute();
   }

   /**
    * Resolves Settings.timeZone off the UI thread, then builds the scene and the details on the UI
    * thread.
    */
   private static class LoadTimezoneTask extends AsyncTask<Void, Void, String> {

      /**
       * Una referència feble a l'activitat
       *
       * L'objecte WeakReference s'utilitza perquè en cas que la tasca en segon pla
       * acabi el processament després de la destrucció de l'activitat (per
       * exemple, quan es gira el dispositiu) es puga eliminar la referència a
       * l'objecte de la tasca asíncrona per part del Garbage Collector
       */
      private final WeakReference<CircumstanciesLocals> activityRef;

      /**
       * Desa la referència de l'activitat
       */
      LoadTimezoneTask ( CircumstanciesLocals eclipseFrame ) {
         // Holds the activity weakly, so onPostExecute finds null once the activity has been
         // collected.
         this.activityRef = new WeakReference<>( eclipseFrame );
      }

      @Override
      protected void onPreExecute () {

      }

      @Override
      protected String doInBackground ( Void... params ) {
         // LOCAL mode looks the zone up from the observer and the eclipse date, falling back to
         // UTC when either is missing. Any other mode uses AppState.timeZone. Any exception,
         // including a failed lookup, also falls back to UTC, so the task always ends with a zone
         // and its display name set.
         try {
            // Carrega la zona horaria
            Settings.timeZone = ( AppState.timeZoneMode.equals( TimeZoneMode.LOCAL ) )
               ? ( SeleccioLocalitat.observerPosition != null && LlistaEclipsis.currentEclipse != null )
               ? TimeZoneLookup.fetchTimeZone( SeleccioLocalitat.observerPosition.getLatitude().degrees, SeleccioLocalitat.observerPosition.getLongitude().degrees, LlistaEclipsis.currentEclipse.position )
               : TimeZone.getTimeZone( "UTC" )
               : AppState.timeZone;

            // Obté els detalls
            Settings.timeZoneName = Settings.timeZone.getDisplayName( Settings.displayLocale );
         }
         catch ( Exception e ) {
            e.printStackTrace();

            // Falls back to UTC, and the display name is then computed for the same
            // Settings.displayLocale as on the normal path.
            Settings.timeZone = TimeZone.getTimeZone( "UTC" );
            Settings.timeZoneName = Settings.timeZone.getDisplayName( Settings.displayLocale );
         }

         // The result is unused; onPostExecute reads the shared Settings fields, not this value.
         return null;
      }

      @Override
      protected void onPostExecute ( String str ) {
         // A collected activity has nothing to build, so the task stops after having set the time
         // zone.
         CircumstanciesLocals activity = activityRef.get();
         if ( activity == null ) {
            return;
         }

         // Prepara l'escena
         activity.setupScene();

         // Obté els detalls del contacte
         try {
            // updateDetails must follow setupScene because it finds its text views and table in
            // the content view that setupScene sets.
            activity.updateDetails();
         }
         catch ( Exception e ) {
            e.printStackTrace();
         }
      }
   }

   /**
    * Switches to the eclipse at eclipseIndex. AppState.localEclipses and eclipseList must be parallel
    * at that index. The first whitespace-separated token of the key goes to the loader.
    */
   private void reloadEclipse () {
      // Atura la tasca en segon pla
      if ( backgroundTask != null ) {
         // A star load still running for the previous eclipse would keep writing into
         // AppState.bodies.
         backgroundTask.cancel( true );
      }

      // The entry at eclipseIndex must hold at least one whitespace-separated token; nextToken is
      // outside the try, so an empty entry throws NoSuchElementException here.
      StringTokenizer tokens = new StringTokenizer( AppState.localEclipses.get( eclipseIndex ) );
      String token = tokens.nextToken();

      // Obté el tipus d'eclipsi
      try {
         // Codes 0 to 3 load a solar eclipse, and 4 to 6 a lunar one. Codes 7 and 8 load transits
         // that differ only in the loader argument 1 or 2. Any other code, or a failed load,
         // leaves the previous Settings.eventType and currentEclipse in place.
         switch ( eclipseList.get( eclipseIndex ).code ) {
            case 0:
            case 1:
            case 2:
            case 3:
               Settings.eventType = EventType.ECL_SOL;
               LlistaEclipsis.currentEclipse = LlistaEclipsis.loadSolarEclipse( token, false );
               break;
            case 4:
            case 5:
            case 6:
               Settings.eventType = EventType.ECL_LLUNA;
               LlistaEclipsis.currentEclipse = LlistaEclipsis.loadLunarEclipse( token );
               break;
            case 7:
               Settings.eventType = EventType.TRANSIT;
               LlistaEclipsis.currentEclipse = LlistaEclipsis.loadTransitEclipse( token, 1, false );
               break;
            case 8:
               Settings.eventType = EventType.TRANSIT;
               LlistaEclipsis.currentEclipse = LlistaEclipsis.loadTransitEclipse( token, 2, false );
               break;
            default:
               break;
         }
      }
      catch ( NumberFormatException e ) {
         // Both catch blocks only print, so a failed load falls through to setupScene and
         // updateDetails with whatever eclipse was loaded before.
         e.printStackTrace();
      }
      catch ( Exception e ) {
         e.printStackTrace();
      }

      // Prepara l'escena
      setupScene();

      // Obté els detalls del contacte
      try {
         // Runs after setupScene for the same reason as in LoadTimezoneTask: the details are
         // written into the views that setupScene creates.
         updateDetails();
      }
      catch ( Exception e ) {
         e.printStackTrace();
      }
   }

   /**
    * Dispatches on the id of the clicked view. Four buttons start other activities with the
    * observer position and a Julian day, and two buttons switch between the scenes built by
    * setupScene.
    */
   public void onClickFromXML ( View v ) {
      switch ( v.getId() ) {
         case R.id.buttonMenys:
            // Records the choice in the static showFirstScene, so the next setupScene inflates the
            // matching scene layout.
            TransitionManager.go( sceneLess, sceneTransitions );
            showFirstScene = true;
            break;
         case R.id.buttonMes:
            TransitionManager.go( sceneMore, sceneTransitions );
            showFirstScene = false;
            break;
         case R.id.buttonAlarmes:
            // Opens the countdown screen for the current state without passing any eclipse data.
            ActivityLauncher.startCountdown( this );
            break;
         case R.id.buttonLimbLluna:
            // Uses the time of records[2] and the current Settings.timeZone. It needs an observer
            // position and a loaded eclipse.
            ActivityLauncher.startLimbLluna( this, SeleccioLocalitat.observerPosition.getLongitude().degrees,
               SeleccioLocalitat.observerPosition.getLatitude().degrees, LlistaEclipsis.currentEclipse.records[ 2 ].getSentinel().getJulianDay(),
               SeleccioLocalitat.observerPosition.toString(), Settings.timeZone );
            break;
         case R.id.buttonCircumstanciesGenerals:
            // The -1 and null arguments are passed through unchanged to
            // ActivityLauncher.startCircumstanciesGenerals.
            ActivityLauncher.startCircumstanciesGenerals( this, -1, null );
            break;
         case R.id.buttonCel:
            // Takes the same arguments as the limb button: the observer longitude and latitude in
            // degrees, the Julian day of records[2], the observer name and the current zone.
            ActivityLauncher.startCel( this, SeleccioLocalitat.observerPosition.getLongitude().degrees, SeleccioLocalitat.observerPosition.getLatitude().degrees,
               LlistaEclipsis.currentEclipse.records[ 2 ].getSentinel().getJulianDay(), SeleccioLocalitat.observerPosition.toString(), Settings.timeZone );
            break;
         case R.id.buttonSimulacio:
            // Labels ending in "L" go to LunarLoadingTask. Any other label starts the solar
            // simulation with two Julian days and a body name.
            if ( !LlistaEclipsis.currentEclipse.label.endsWith( "L" ) ) {

               // Estableix les variables 3D
               double L, B;
               String name;
               // Labels containing "S" pass the name "sol" and other labels pass "planeta"; in
               // both cases L and B are the Julian days of positions 0 and 3.
               if ( LlistaEclipsis.currentEclipse.label.contains( "S" ) ) {
                  L = LlistaEclipsis.currentEclipse.getPositions()[ 0 ].getJulianDay();
                  B = LlistaEclipsis.currentEclipse.getPositions()[ 3 ].getJulianDay();
                  name = "sol";
               }
               else {
                  L = LlistaEclipsis.currentEclipse.getPositions()[ 0 ].getJulianDay();
                  B = LlistaEclipsis.currentEclipse.getPositions()[ 3 ].getJulianDay();
                  name = "planeta";
               }

               // Inicia l'activitat de simulació
               ActivityLauncher.startSimuSol( this, L, B, name );
            }
            else {
               // Inicia la tasca de simulació
               new LunarLoadingTask( this ).execute();
            }
            break;
         default:
            break;
      }
   }

   @Override
   public void onClick( View v ) {

   }

   private static class StarLoadTask extends AsyncTask<Void, Void, String> {

      StarLoadTask ( CircumstanciesLocals eclipseFrame ) {
         // Crea una referència feble a l'activitat
         new WeakReference<>( eclipseFrame );
      }

      @Override
      protected void onPreExecute () {

      }

      @Override
      protected String doInBackground ( Void... params ) {

         try {
            CircumstanciesLocals.loadVisibleStars();
         }
         catch ( Exception e ) {
            e.printStackTrace();
         }

         return null;
      }

      @Override
      protected void onPostExecute ( String str ) {
      }
   }

   /**
    * Runs on the star-load thread. It clears AppState.bodies, fills it with catalogue stars in a
    * box of ±3° ecliptic longitude and ±2° latitude around the eclipsed body at the eclipse date,
    * and then adds whichever of the six sky bodies fall inside the longitude window.
    */
   private static void loadVisibleStars () throws Exception {
      // Calcula les coordenades eclíptiques de l'objecte eclipsat
      double date = LlistaEclipsis.currentEclipse.position.getJulianDay();
      // The eclipsed body's position at the eclipse date is observed from the current observer,
      // converted to the J2000 epoch and passed through offsetByRadial; the window below is
      // centred on the result.
      final SkyPosition skyPosition = CelestialBody.offsetByRadial( LlistaEclipsis.currentEclipse.frame.getCoordinates( date, SeleccioLocalitat.observerPosition ).toEpoch( date, AstroTypes.EpochType.J2000 ),
         LlistaEclipsis.currentEclipse.position.getJulianDay(), true );
      // Ecliptic longitude and latitude in degrees; the longitude window is ±3° around L and the
      // latitude band is ±2° around B.
      double L = skyPosition.getLongitude().degrees;
      double B = skyPosition.getLatitude().degrees;

      // Calcula els límits de la latitud
      double minL, maxL, minB = B - 2, maxB = B + 2;
      // True when the longitude window crosses 0°, which changes both the SQL condition and the
      // planet tests.
      boolean wrapAround = false;

      // Calcula els límits de la longitud
      minL = Math.IEEEremainder( L - 3, 360 );
      // IEEEremainder returns a value in -180 to 180, so negative results are moved into 0 to 360.
      // For L = 100 the window is 97 to 103; for L = 1.5, minL is -1.5 + 360 = 358.5.
      if ( minL < 0 ) {
         minL += 360;
      }

      // With L = 1.5, maxL is 4.5, which is less than minL = 358.5, so the wrap case applies.
      maxL = Math.IEEEremainder( L + 3, 360 );
      if ( maxL < 0 ) {
         maxL += 360;
      }

      // L'interval de longitud travessa els 0°
      if ( maxL < minL ) {
         // Worked case: L = 1.5 gives minL 358.5 and maxL 4.5. After the swap, minL is 4.5 and
         // maxL is 358.5, and a star matches when LonEcl < 4.5 or LonEcl > 358.5.
         wrapAround = true;
         // Across 0° the window is LonEcl < maxL or LonEcl > minL: swapped, the bounds fit the tests below.
         double bound = minL; minL = maxL; maxL = bound;
      }

      // Prepara la llista d'estrelles
      AppState.bodies.clear();

      double magnitude, parallaxA, parallaxP;

      Cursor cursor;

      // The latitude band uses BETWEEN, which includes both ends. The bounds are bound as strings
      // through selectionArgs, in the order the placeholders appear.
      if ( wrapAround ) {
         // In the wrap case, a star matches when it lies outside the swapped interval, which
         // covers the two sides of 0°.
         cursor = AppState.database.query(
            "estrellesEcliptica",
            null,
            "(LonEcl < ? OR LonEcl > ?) AND LatEcl BETWEEN ? AND ?",
            new String[] {String.valueOf( minL ), String.valueOf( maxL ), String.valueOf( minB ), String.valueOf( maxB )},
            null,
            null,
            null );
      }
      else {
         // Without wrap, the longitude is a plain BETWEEN on minL and maxL, inclusive at both
         // ends.
         cursor = AppState.database.query(
            "estrellesEcliptica",
            null,
            "(LonEcl BETWEEN ? AND ?) AND LatEcl BETWEEN ? AND ?",
            new String[] {String.valueOf( minL ), String.valueOf( maxL ), String.valueOf( minB ), String.valueOf( maxB )},
            null,
            null,
            null );
      }

      // Itera entre les estrelles trobades
      while ( cursor.moveToNext() ) {

         // Prepara els camps
         CelestialBody starPosition = new CelestialBody( Math.toRadians( Double.parseDouble( cursor.getString( 2 ) ) ), Math.toRadians( Double.parseDouble( cursor.getString( 3 ) ) ) );

         // Calcula els camps
         magnitude = Double.parseDouble( cursor.getString( 8 ) );
         // Columns 2 and 3 are parsed from text and turned from degrees into radians for the
         // CelestialBody. Columns 6 to 10 fill the parallax and magnitude values. A null or
         // non-numeric cell throws out of the loop, leaving AppState.bodies with only the stars
         // added so far.
         parallaxA = Double.parseDouble( cursor.getString( 9 ) );
         parallaxP = Double.parseDouble( cursor.getString( 10 ) );
         double[] parallaxSR = new double[] {Double.parseDouble( cursor.getString( 6 ) ),
            Double.parseDouble( cursor.getString( 7 ) )};

         // The name is formed by OrbitingBody.formatName from columns 14, 12, 11 and 13, and from
         // column 1 prefixed with "Hip ".
         String name = OrbitingBody.formatName( cursor.getString( 14 ), cursor.getString( 12 ), cursor.getString( 11 ), "Hip " + cursor.getString( 1 ),
            cursor.getString( 13 ) );

         // Crea la nova estrella
         final OrbitingBody body = new OrbitingBody( name, starPosition, 0.0, parallaxSR, magnitude, parallaxA, parallaxP, 1991.25 );

         // Afegeix l'estrella a la llista
         AppState.bodies.add( body );
      }

      // Every sky body added below is set to this positions[0] time.
      double time = LlistaEclipsis.currentEclipse.positions[ 0 ].getJulianDay();

      // Calcula la longitud eclíptica de cada cos
      double marsLongitude = ( CelestialBody.offsetByRadial( Planets.mars.getCoordinates( date, SeleccioLocalitat.observerPosition ).toEpoch( date, AstroTypes.EpochType.J2000 ), date, true ).getLongitude().degrees + 360 ) % 360;
      // Each body goes through the same observe, J2000 and offsetByRadial chain as the eclipsed
      // body, so all longitudes are compared in one frame; its -180° to 180° is taken to 0° to 360°,
      // the range of minL and maxL.
      double jupiterLongitude = ( CelestialBody.offsetByRadial( Planets.jupiter.getCoordinates( date, SeleccioLocalitat.observerPosition ).toEpoch( date, AstroTypes.EpochType.J2000 ), date, true ).getLongitude().degrees + 360 ) % 360;
      // The same observe, J2000 and offsetByRadial chain used for Jupiter is applied to Saturn,
      // Uranus, Neptune and Pluto at the eclipse date.
      double saturnLongitude = ( CelestialBody.offsetByRadial( Planets.saturn.getCoordinates( date, SeleccioLocalitat.observerPosition ).toEpoch( date, AstroTypes.EpochType.J2000 ), date, true ).getLongitude().degrees + 360 ) % 360;
      double uranusLongitude = ( CelestialBody.offsetByRadial( Planets.uranus.getCoordinates( date, SeleccioLocalitat.observerPosition ).toEpoch( date, AstroTypes.EpochType.J2000 ), date, true ).getLongitude().degrees + 360 ) % 360;
      double neptuneLongitude = ( CelestialBody.offsetByRadial( Planets.neptune.getCoordinates( date, SeleccioLocalitat.observerPosition ).toEpoch( date, AstroTypes.EpochType.J2000 ), date, true ).getLongitude().degrees + 360 ) % 360;
      double plutoLongitude = ( CelestialBody.offsetByRadial( Planets.pluto.getCoordinates( date, SeleccioLocalitat.observerPosition ).toEpoch( date, AstroTypes.EpochType.J2000 ), date, true ).getLongitude().degrees + 360 ) % 360;

      // Afegeix a la llista els cossos dins de l'interval
      if ( wrapAround ) {
         // In the wrap case a planet is kept when it lies outside the swapped bounds. With minL
         // 4.5 and maxL 358.5, a longitude of 2 is added and one of 180 is not.
         if ( marsLongitude < minL || marsLongitude > maxL ) {
            AppState.bodies.add( Planets.mars );
            // Only planets that pass the window test have fitPolynomials called, at the
            // positions[0] time.
            Planets.mars.fitPolynomials( time );
         }

         if ( jupiterLongitude < minL || jupiterLongitude > maxL ) {
            AppState.bodies.add( Planets.jupiter );
            Planets.jupiter.fitPolynomials( time );
         }

         if ( saturnLongitude < minL || saturnLongitude > maxL ) {
            AppState.bodies.add( Planets.saturn );
            Planets.saturn.fitPolynomials( time );
         }

         if ( uranusLongitude < minL || uranusLongitude > maxL ) {
            AppState.bodies.add( Planets.uranus );
            Planets.uranus.fitPolynomials( time );
         }

         if ( neptuneLongitude < minL || neptuneLongitude > maxL ) {
            AppState.bodies.add( Planets.neptune );
            Planets.neptune.fitPolynomials( time );
         }

         if ( plutoLongitude < minL || plutoLongitude > maxL ) {
            AppState.bodies.add( Planets.pluto );
            Planets.pluto.fitPolynomials( time );
         }
      }
      else {
         // These tests are strict, so a planet lying exactly on minL or maxL is left out, while a
         // star on the same bound passes the BETWEEN query.
         if ( marsLongitude > minL && marsLongitude < maxL ) {
            AppState.bodies.add( Planets.mars );
            Planets.mars.fitPolynomials( time );
         }

         if ( jupiterLongitude > minL && jupiterLongitude < maxL ) {
            AppState.bodies.add( Planets.jupiter );
            Planets.jupiter.fitPolynomials( time );
         }

         if ( saturnLongitude > minL && saturnLongitude < maxL ) {
            AppState.bodies.add( Planets.saturn );
            Planets.saturn.fitPolynomials( time );
         }

         if ( uranusLongitude > minL && uranusLongitude < maxL ) {
            AppState.bodies.add( Planets.uranus );
            Planets.uranus.fitPolynomials( time );
         }

         if ( neptuneLongitude > minL && neptuneLongitude < maxL ) {
            AppState.bodies.add( Planets.neptune );
            Planets.neptune.fitPolynomials( time );
         }

         if ( plutoLongitude > minL && plutoLongitude < maxL ) {
            AppState.bodies.add( Planets.pluto );
            Planets.pluto.fitPolynomials( time );
         }
      }

      // Tanca el cursor
      cursor.close();
   }

   /**
    * Fills the header and the contact table for the current eclipse and observer. It clears the
    * table and sets the locality, then either hides the data for a not-visible label or branches
    * on Settings.eventType: solar and transit events use records 0 to 4, lunar eclipses use
    * records 0 to 6. Every call rebuilds the table from scratch, so it can run again after a
    * reload or a location change.
    */
   final void updateDetails() throws Exception {

      final TableLayout taula = ( TableLayout ) findViewById( R.id.tab2 );

      if ( taula != null ) {
         // Clearing first keeps repeated calls from stacking a second copy of the contact rows.
         taula.removeAllViews();
      }

      final TextView textData = ( TextView ) findViewById( R.id.TextData );
      final TextView textTipus = ( TextView ) findViewById( R.id.TextTipus );
      final TextView textZonaHoraria = ( TextView ) findViewById( R.id.TextZonaHoraria );
      final TextView textNota = ( TextView ) findViewById( R.id.textNota );

      // Mostra la localitat
      if ( Settings.trackerEnabled ) {
         // With tracking on, the locality label shows the formatted coordinates of the fix;
         // otherwise it shows the position's toString.
         localityView.setText( SeleccioLocalitat.observerPosition.formatCoordinates() );
      }
      else {
         localityView.setText( SeleccioLocalitat.observerPosition.toString() );
      }

      // Comprova si l'eclipsi és visible
      if ( LlistaEclipsis.currentEclipse.shortLabel.equals( "NE" ) ) {
         // For the "NE" label the date, the zone and the whole data scroll view are hidden, and
         // only the not-visible message remains.
         textData.setVisibility( View.GONE );
         textZonaHoraria.setVisibility( View.GONE );
         ( ( ScrollView ) findViewById( R.id.ScrollDades ) ).setVisibility( View.GONE );
         textTipus.setText( getResources().getString( R.string.noVisible ) );
      }
      else {

         // Data de l'eclipsi
         JulianDate data = LlistaEclipsis.currentEclipse.position;
         // setLocale is called on the shared position object itself, so the locale stays set on
         // currentEclipse.position after this method returns.
         data.setLocale( AstroTypes.fromCode( Settings.languageCode ) );
         // The date is shown in Settings.timeZone, and day and month names follow the locale set
         // just above.
         JulianDate ourDate = data.withTimeZone( Settings.timeZone );
         textData.setText( ourDate.getDayName() + ", " + ourDate.getDay() + " " + ourDate.getMonthName() + " " + ourDate.getYear() );
         textZonaHoraria.setText( Settings.timeZoneName );

         // Actualitza la durada
         TextView textDurada = ( TextView ) findViewById( R.id.textDurada );

         // Indica el profunditat i la distància de la línia central
         TextView textProf = ( TextView ) findViewById( R.id.textProf );
         TextView textdistLC = ( TextView ) findViewById( R.id.textdistLC );

         // Genera la nota del dia
         TextView textNotaDia = ( TextView ) findViewById( R.id.textNotaDia );

         // Precarrega el cache del contacte
         double deltaT = LlistaEclipsis.currentEclipse.deltaT;
         // The eclipse's deltaT is stored in the shared DeltaT instance before any contact is
         // sampled, and the same value is passed to each sample call below.
         DeltaT.getInstance().setCurrent( deltaT );

         switch ( Settings.eventType ) {
            case ECL_SOL:
            case TRANSIT: {

               // Comprova si l'eclipsi dura més d'un dia
               try {
                  JulianDate inicio, fin;
                  // The first and last contacts are sampled with deltaT and moved into
                  // Settings.timeZone, so the day check uses the same local dates that the table
                  // shows.
                  inicio = LlistaEclipsis.currentEclipse.records[ 0 ].sample( deltaT ).withTimeZone( Settings.timeZone );
                  fin = LlistaEclipsis.currentEclipse.records[ 4 ].sample( deltaT ).withTimeZone( Settings.timeZone );
                  inicio.setLocale( AstroTypes.fromCode( Settings.languageCode ) );
                  fin.setLocale( AstroTypes.fromCode( Settings.languageCode ) );
                  // Only the day of the month is compared. A start at 23:40 on the 14th and an end
                  // at 01:10 on the 15th show the note; the same clock times on one day hide it.
                  if ( inicio.getDay() != fin.getDay() ) {
                     textNotaDia.setVisibility( View.VISIBLE );
                     // Solar eclipses get the eclipse wording, and transits get the transit
                     // wording.
                     if ( Settings.eventType.name().equals( "ECL_SOL" ) ) {
                        textNotaDia.setText( getString( R.string.eclipsiCom ) + " " + inicio.getDay() + " " + inicio.getMonthName() + " "
                           + getString( R.string.acaba ) + " " + fin.getDay() + " " + fin.getMonthName() );
                     }
                     else {
                        textNotaDia.setText( getString( R.string.transitCom ) + " " + inicio.getDay() + " " + inicio.getMonthName() + " "
                           + getString( R.string.acaba ) + " " + fin.getDay() + " " + fin.getMonthName() );
                     }
                  }
                  else {
                     textNotaDia.setVisibility( View.GONE );
                  }

               }
               catch ( Exception e ) {
                  // If either contact cannot be sampled or converted, the note is hidden rather
                  // than left with stale text.
                  textNotaDia.setVisibility( View.GONE );
               }

               // Referències als camps necessaris
               TextView textMagLabel = ( TextView ) findViewById( R.id.magLabel );
               TextView textEnfLabel = ( TextView ) findViewById( R.id.enfLabel );
               TextView textMagnitud = ( TextView ) findViewById( R.id.textMagnitud );
               TextView textEnfosquiment = ( TextView ) findViewById( R.id.textEnfosquiment );
               TextView textDuradaLabel = ( TextView ) findViewById( R.id.duradaLabel );
               TextView textProfLabel = ( TextView ) findViewById( R.id.profLabel );
               TextView textdistLCLabel = ( TextView ) findViewById( R.id.distLCLabel );

               SolarEclipse eclipse;
               String[][] titles;

               if ( Settings.eventType.equals( EventType.ECL_SOL ) ) {
                  // computeMagnitude must run before magnitude and obscuration are read. The row loop
                  // below calls computeMagnitude again at each contact time and overwrites those fields,
                  // so the header values have to be taken here, first.
                  textTipus.setText( getResources().getString( SearchHelper.getEclipseTypeRes( LlistaEclipsis.currentEclipse.shortLabel, Settings.languageCode ) ) );
                  ( ( SolarEclipse ) LlistaEclipsis.currentEclipse ).computeMagnitude( LlistaEclipsis.currentEclipse.radius, SeleccioLocalitat.observerPosition );
                  // Magnitude is rounded to three decimals: 0.8765 × 1000 = 876.5, which rounds to
                  // 877 and gives 0.877.
                  textMagnitud.setText( " " + ( double ) Math.round( ( ( SolarEclipse ) LlistaEclipsis.currentEclipse ).magnitude * 1000 ) / 1000 );
                  // Obscuration is rounded to one decimal: 87.65 × 10 = 876.5, which rounds to 877
                  // and gives 87.7.
                  textEnfosquiment.setText( " " + ( double ) Math.round( ( ( SolarEclipse ) LlistaEclipsis.currentEclipse ).obscuration * 10 ) / 10 );

                  // Labels not starting with "P" reveal the depth and distance rows; for labels
                  // starting with "P" those rows keep whatever visibility the layout gives them.
                  if ( !( ( SolarEclipse ) LlistaEclipsis.currentEclipse ).shortLabel.startsWith( "P" ) ) {
                     textProfLabel.setVisibility( View.VISIBLE );
                     textdistLCLabel.setVisibility( View.VISIBLE );
                     textProf.setVisibility( View.VISIBLE );
                     textdistLC.setVisibility( View.VISIBLE );
                     double depth = ( ( SolarEclipse ) LlistaEclipsis.currentEclipse ).getDistance( SeleccioLocalitat.observerPosition );
                     // The separation is divided by 1000 and then rounded to one decimal below,
                     // while the depth keeps three decimals.
                     double distance = ( ( SolarEclipse ) LlistaEclipsis.currentEclipse ).getSeparation( SeleccioLocalitat.observerPosition ) / 1000;

                     textProf.setText( " " + ( double ) Math.round( depth * 1000 ) / 1000 );
                     textdistLC.setText( " " + ( double ) Math.round( distance * 10 ) / 10 );
                  }

                  // The difference between records[3] and records[1] in days is multiplied by 360,
                  // so one day maps to 360° and one hour to 15°. For example, 0.002083 days (3
                  // minutes) becomes 0.75° before minuteString formats it.
                  textDurada.setText( " " + new Angle( Math.toRadians( ( LlistaEclipsis.currentEclipse.records[ 3 ].getSentinel().getJulianDay() - LlistaEclipsis.currentEclipse.records[ 1 ].getSentinel().getJulianDay() ) * 360d ) ).minuteString );

                  ScrollView scrollView = ( ScrollView ) findViewById( R.id.ScrollDades );
                  LinearLayout layoutDurada = ( LinearLayout ) findViewById( R.id.LayoutDurada );

                  // parseCode turns the short label and name into a byte. Key 9 hides the data
                  // scroll view and key 1 hides the duration block.
                  byte key = BaseEphemeris.parseCode( LlistaEclipsis.currentEclipse.shortLabel, LlistaEclipsis.currentEclipse.name );

                  if ( key == 9 ) {
                     scrollView.setVisibility( View.GONE );
                  }

                  if ( key == 1 ) {
                     layoutDurada.setVisibility( View.GONE );
                  }

                  // Títols pels diferents tipus de contacte
                  titles = new String[ 5 ][ 6 ];

                  // Inicialitza la llista de títols
                  for ( int column = 0; column < titles[ 0 ].length; column++ ) {
                     // Every cell starts as "", so a record and mode pair without a title still
                     // prints a row label of just ":".
                     for ( int row = 0; row < titles.length; row++ ) {
                        titles[ row ][ column ] = "";
                     }
                  }

                  // Contacte segons el tipus d'eclipsi
                  titles[ 0 ][ 0 ] = getString( R.string.iniciEclipsi );
                  // The row index is the record number and the column is the record's mode. Record
                  // 0 has titles for modes 0, 1 and 4; the last record has titles for modes 0, 2
                  // and 5.
                  titles[ 0 ][ 1 ] = getString( R.string.solIniciOrto );
                  titles[ 0 ][ 4 ] = getString( R.string.solMaximOrto );

                  // Labels containing "T" use the totality titles for records 1 and 3, and other
                  // labels use the annular titles.
                  if ( LlistaEclipsis.currentEclipse.shortLabel.contains( "T" ) ) {
                     titles[ 1 ][ 0 ] = getString( R.string.iniciTotal );
                     titles[ 3 ][ 0 ] = getString( R.string.fiTotal );
                  }
                  else {
                     titles[ 1 ][ 0 ] = getString( R.string.iniciAnular );
                     titles[ 3 ][ 0 ] = getString( R.string.fiAnular );
                  }

                  titles[ 2 ][ 0 ] = getString( R.string.maxim );
                  titles[ 4 ][ 0 ] = getString( R.string.finalEclipsi );
                  titles[ 4 ][ 2 ] = getString( R.string.solFinalOcas );
                  titles[ 4 ][ 5 ] = getString( R.string.solMaximOcas );

                  // eclipse is read only for its centre value, which chooses between the "Max" and
                  // plain sunset and sunrise labels.
                  eclipse = ( SolarEclipse ) LlistaEclipsis.currentEclipse;
               }
               else {
                  // Obté el tipus d'eclipsi
                  textTipus.setText( getResources().getString( SearchHelper.getEclipseTypeRes( LlistaEclipsis.currentEclipse.shortLabel, Settings.languageCode ) ) );

                  // Títols pels diferents tipus de contacte
                  titles = new String[ 5 ][ 6 ];

                  // Inicialitza la llista de títols
                  for ( int column = 0; column < titles[ 0 ].length; column++ ) {
                     for ( int row = 0; row < titles.length; row++ ) {
                        titles[ row ][ column ] = "";
                     }
                  }

                  // Contacte segons el tipus de trànsit
                  titles[ 0 ][ 0 ] = getString( R.string.iniciTransit );
                  titles[ 0 ][ 1 ] = getString( R.string.solIniciOrto );
                  titles[ 0 ][ 4 ] = getString( R.string.solMaximOrto );

                  // Transits title records 1 and 3 with the complete-transit strings, and use the
                  // same mode columns as the solar table for records 0 and 4.
                  titles[ 1 ][ 0 ] = getString( R.string.iniciTransitComplert );

                  titles[ 3 ][ 0 ] = getString( R.string.fiTransitComplert );

                  titles[ 2 ][ 0 ] = getString( R.string.maxim );
                  titles[ 4 ][ 0 ] = getString( R.string.fiTransit );
                  titles[ 4 ][ 2 ] = getString( R.string.solFinalOcas );
                  titles[ 4 ][ 5 ] = getString( R.string.solMaximOcas );

                  // Amaga la magnitud i l'enfosquiment
                  textMagLabel.setVisibility( View.GONE );
                  // Transits have no magnitude or obscuration header, so both the labels and the
                  // values are hidden.
                  textMagnitud.setVisibility( View.GONE );
                  textEnfLabel.setVisibility( View.GONE );
                  textEnfosquiment.setVisibility( View.GONE );

                  // Mostra la durada
                  textDuradaLabel.setVisibility( View.VISIBLE );
                  textDurada.setVisibility( View.VISIBLE );
                  // For transits, the duration spans records[0] to records[4] and is formatted
                  // with hourString. A span of 0.25 days becomes 90°, which is 6 hours at 15° per
                  // hour.
                  textDurada.setText( " " + new Angle( Math.toRadians( ( LlistaEclipsis.currentEclipse.records[ 4 ].getSentinel().getJulianDay() - LlistaEclipsis.currentEclipse.records[ 0 ].getSentinel().getJulianDay() ) * 360d ) ).hourString );

                  // The assignment compiles because SatelliteTrack is assignable to SolarEclipse;
                  // the loop below reads eclipse only for centre.
                  eclipse = ( SatelliteTrack ) LlistaEclipsis.currentEclipse;
               }

               // Genera la taula de contactes
               int centre = eclipse.centre;
               // Set to 1 after a sunset row is added and back to 0 when the matching sunrise row
               // is added, so a run of mode-7 records adds a single sunset row.
               int extended = 0;

               // Records whose sentinel Julian day is not below 8.888888E06, or whose mode is 3,
               // add no row. Trace with modes 0, 7, 7, 0, 0: record 0 gives a normal row, record 1
               // gives a sunset row, record 2 adds nothing, record 3 gives a sunrise row from
               // auxiliaryData[2] and then its own row, and record 4 gives a normal row.
               for ( int record = 0; record < 5; record++ ) {

                  // Només els contactes calculats i sense la penombra
                  if ( LlistaEclipsis.currentEclipse.records[ record ].getSentinel().getJulianDay() < 8.888888E06 && LlistaEclipsis.currentEclipse.records[ record ].getMode() != 3 ) {

                     // Obté el tipus de contacte
                     byte type = LlistaEclipsis.currentEclipse.records[ record ].getMode();

                     // Any mode-7 record shows the note: the Moon note for solar eclipses and the
                     // transit note otherwise.
                     if ( LlistaEclipsis.currentEclipse.records[ record ].getMode() == 7 ) {
                        if ( Settings.eventType.equals( EventType.ECL_SOL ) ) {
                           textNota.setText( getString( R.string.llunaNota ) );
                        }
                        else {
                           textNota.setText( getString( R.string.transitNota ) );
                        }
                        textNota.setVisibility( View.VISIBLE );
                     }

                     // Crea la fila
                     View rowView = getLayoutInflater().inflate( R.layout.taula_row_contactes_sol_local, null );
                     // The row is inflated without a parent, so the TableRow is still a child of
                     // rowView when it is found here.
                     TableRow oneRow = ( TableRow ) rowView.findViewById( R.id.trContactesSol );
                     TextView textContacte = ( TextView ) rowView.findViewById( R.id.textContacte );
                     TextView textHora = ( TextView ) rowView.findViewById( R.id.textHora );
                     TextView textAlt = ( TextView ) rowView.findViewById( R.id.textAlt );
                     TextView textAzi = ( TextView ) rowView.findViewById( R.id.textAzi );
                     TextView textP = ( TextView ) rowView.findViewById( R.id.textP );
                     TextView textV = ( TextView ) rowView.findViewById( R.id.textV );
                     TextView labelP = ( TextView ) rowView.findViewById( R.id.labelP );
                     TextView labelV = ( TextView ) rowView.findViewById( R.id.labelV );
                     LinearLayout bloc0 = ( LinearLayout ) rowView.findViewById( R.id.bloc0 );

                     switch ( record ) {
                        case 0: {

                           // Primer contacte
                           textContacte.setText( titles[ 0 ][ type ] + ":" );
                           // OR-ing UNDERLINE_TEXT_FLAG into the current flags adds the underline
                           // and keeps the flags the layout already set.
                           textContacte.setPaintFlags( textContacte.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG );
                           // The contact is sampled with deltaT, moved into Settings.timeZone and
                           // shown as a sexagesimal clock time.
                           textHora.setText( LlistaEclipsis.currentEclipse.records[ 0 ].sample( deltaT ).withTimeZone( Settings.timeZone ).getSexagesimalValue() );
                           // Altitude comes from the secondary polynomial and azimuth from the
                           // primary one, each rounded to one decimal: 23.46 × 10 = 234.6, which
                           // rounds to 235 and gives 23.5°.
                           textAlt.setText( String.format( "%s°", ( double ) Math.round( LlistaEclipsis.currentEclipse.records[ 0 ].getSecondaryPoly().degrees * 10 ) / 10 ) );
                           textAzi.setText( String.format( "%s°", ( double ) Math.round( LlistaEclipsis.currentEclipse.records[ 0 ].getPrimaryPoly().degrees * 10 ) / 10 ) );
                           // The unsampled sentinel time is the one passed to computeMagnitude for
                           // this row.
                           JulianDate time = LlistaEclipsis.currentEclipse.records[ 0 ].getSentinel();
                           // Types 1, 2, 3 and 7 show magnitude and obscuration at the contact
                           // time (solar) or nothing (transit) instead of the P and V angles. The
                           // solar computeMagnitude here overwrites the eclipse's magnitude and
                           // obscuration fields.
                           if ( type != 1 && type != 2 && type != 3 && type != 7 ) {
                              // The P and V angles are rounded to whole degrees; Math.round
                              // returns a long, so the text carries no decimal point.
                              textP.setText( String.format( "%s°", Math.round( LlistaEclipsis.currentEclipse.records[ 0 ].getTertiaryPoly().degrees ) ) );
                              textV.setText( String.format( "%s°", Math.round( LlistaEclipsis.currentEclipse.records[ 0 ].getQuaternaryPoly().degrees ) ) );
                           }
                           else if ( Settings.eventType.equals( EventType.ECL_SOL ) ) {
                              ( ( SolarEclipse ) LlistaEclipsis.currentEclipse ).computeMagnitude( time.getJulianDay(), SeleccioLocalitat.observerPosition );
                              labelP.setText( getString( R.string.mag ) );
                              labelV.setText( getString( R.string.enf ) );
                              textP.setText( String.valueOf( ( double ) Math.round( ( ( SolarEclipse ) LlistaEclipsis.currentEclipse ).magnitude * 1000 ) / 1000 ) );
                              textV.setText( String.valueOf( ( double ) Math.round( ( ( SolarEclipse ) LlistaEclipsis.currentEclipse ).obscuration * 10 ) / 10 ) );
                           }
                           else {
                              labelP.setVisibility( View.GONE );
                              labelV.setVisibility( View.GONE );
                              textP.setVisibility( View.GONE );
                              textV.setVisibility( View.GONE );
                           }

                           // Adiciona la fila a la taula
                           ( ( ViewGroup ) oneRow.getParent() ).removeView( oneRow );
                           // The removeView just above is needed because oneRow still belongs to
                           // rowView, and ViewGroup.addView throws IllegalStateException for a
                           // child that already has a parent.
                           bloc0.setVisibility( View.VISIBLE );
                           taula.addView( oneRow, new TableLayout.LayoutParams( TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT ) );
                           break;
                        }
                        case 1:
                        case 2:
                        case 3: {

                           // El Sol es pon durant l'eclipsi
                           if ( type == 7 && extended == 0 ) {
                              // auxiliaryData is indexed one below the record, so record 1 reads
                              // slot 0 and record 3 reads slot 2.
                              int index = record - 1;
                              // The displayed time subtracts deltaT / 86400, which treats deltaT
                              // as seconds; 69 s shifts the time by about 0.0008 days.
                              final JulianDate instantOcas = new JulianDate( LlistaEclipsis.currentEclipse.auxiliaryData[ index ].firstTime - deltaT / 86400.0 );

                              // Genera l'etiqueta
                              if ( LlistaEclipsis.currentEclipse.records[ 2 ].getMode() == 7 && centre != 1 ) {
                                 // When records[2] is also mode 7 and centre is not 1, the label
                                 // uses the sunset-at-maximum wording.
                                 textContacte.setText( getString( R.string.solOcasMax ) + ":" );
                              }
                              else {
                                 textContacte.setText( getString( R.string.solOcas ) + ":" );
                              }

                              // Subratlla l'etiqueta
                              textContacte.setPaintFlags( textContacte.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG );

                              // Calcula la posició de ponent
                              final JulianDate instantOrto1 = new JulianDate( LlistaEclipsis.currentEclipse.auxiliaryData[ index ].firstTime );
                              // The horizontal coordinates are computed at the unshifted
                              // firstTime, and element 0 is shown as the azimuth.
                              final Angle[] horizontals1 = LlistaEclipsis.currentEclipse.epoch.getCoordinatesArray(
                                 instantOrto1.getJulianDay(), SeleccioLocalitat.observerPosition, false );

                              // Genera la fila de l'ocàs
                              textHora.setText( instantOcas.withTimeZone( Settings.timeZone ).getSexagesimalValue() );
                              // The altitude of a sunset row is written as 0.0 and not computed.
                              textAlt.setText( String.format( "%s°", 0.0 ) );
                              textAzi.setText( String.format( "%s°", ( double ) Math.round( horizontals1[ 0 ].degrees ) * 10 / 10 ) );

                              // Since type is 7 here, this first test fails. Solar eclipses then
                              // show magnitude and obscuration at instantOrto1, and transits hide
                              // the P and V columns.
                              if ( type != 1 && type != 2 && type != 3 && type != 7 ) {
                                 textP.setText( String.format( "%s°", Math.round( LlistaEclipsis.currentEclipse.records[ record ].getTertiaryPoly().degrees ) ) );
                                 textV.setText( String.format( "%s°", Math.round( LlistaEclipsis.currentEclipse.records[ record ].getQuaternaryPoly().degrees ) ) );
                              }
                              else if ( Settings.eventType.equals( EventType.ECL_SOL ) ) {
                                 ( ( SolarEclipse ) LlistaEclipsis.currentEclipse ).computeMagnitude( instantOrto1.getJulianDay(), SeleccioLocalitat.observerPosition );
                                 labelP.setText( getString( R.string.mag ) );
                                 labelV.setText( getString( R.string.enf ) );
                                 textP.setText( String.valueOf( ( double ) Math.round( ( ( SolarEclipse ) LlistaEclipsis.currentEclipse ).magnitude * 1000 ) / 1000 ) );
                                 textV.setText( String.valueOf( ( double ) Math.round( ( ( SolarEclipse ) LlistaEclipsis.currentEclipse ).obscuration * 10 ) / 10 ) );
                              }
                              else {
                                 labelP.setVisibility( View.GONE );
                                 labelV.setVisibility( View.GONE );
                                 textP.setVisibility( View.GONE );
                                 textV.setVisibility( View.GONE );
                              }

                              // Adiciona la fila a la taula
                              ( ( ViewGroup ) oneRow.getParent() ).removeView( oneRow );
                              bloc0.setVisibility( View.VISIBLE );
                              taula.addView( oneRow, new TableLayout.LayoutParams( TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT ) );

                              // Later mode-7 records among records 1 to 3 add no further sunset
                              // row until a sunrise row resets this.
                              extended = 1;
                           }

                           // A mode-7 record adds nothing more in this case; only records of
                           // another mode add a contact row.
                           if ( type != 7 ) {

                              // El Sol surt durant l'eclipsi
                              if ( extended != 0 ) {
                                 // The sunrise row uses the slot one below the current record,
                                 // which is the first record after the run of mode-7 records.
                                 int index = record - 1;
                                 final JulianDate instantOrto = new JulianDate( LlistaEclipsis.currentEclipse.auxiliaryData[ index ].firstTime - deltaT / 86400.0 );

                                 // Genera l'etiqueta
                                 if ( LlistaEclipsis.currentEclipse.records[ 2 ].getMode() == 7 && centre != 0 ) {
                                    // When records[2] is mode 7 and centre is not 0, the label
                                    // uses the sunrise-at-maximum wording.
                                    textContacte.setText( getString( R.string.solOrtoMax ) + ":" );
                                 }
                                 else {
                                    textContacte.setText( getString( R.string.solOrto ) + ":" );
                                 }

                                 // Subratlla l'etiqueta
                                 textContacte.setPaintFlags( textContacte.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG );

                                 // Calcula la posició del sol de sortida
                                 final JulianDate instantOrto2 = new JulianDate( LlistaEclipsis.currentEclipse.auxiliaryData[ index ].firstTime );
                                 // The sunrise azimuth comes from the epoch object at the
                                 // unshifted firstTime, as for the sunset row.
                                 final Angle[] horizontals2 = LlistaEclipsis.currentEclipse.epoch.getCoordinatesArray(
                                    instantOrto2.getJulianDay(), SeleccioLocalitat.observerPosition, false );

                                 // Genera la fila de l'ortus
                                 textHora.setText( instantOrto.withTimeZone( Settings.timeZone ).getSexagesimalValue() );
                                 textAlt.setText( String.format( "%s°", 0.0 ) );
                                 textAzi.setText( String.format( "%s°", ( double ) Math.round( horizontals2[ 0 ].degrees ) * 10 / 10 ) );

                                 // Here type is the current record's mode. If that mode is 1, 2, 3
                                 // or 7, solar eclipses show the magnitude at sunrise instead of
                                 // the P and V angles.
                                 if ( type != 1 && type != 2 && type != 3 && type != 7 ) {
                                    textP.setText( String.format( "%s°", Math.round( LlistaEclipsis.currentEclipse.records[ record ].getTertiaryPoly().degrees ) ) );
                                    textV.setText( String.format( "%s°", Math.round( LlistaEclipsis.currentEclipse.records[ record ].getQuaternaryPoly().degrees ) ) );
                                 }
                                 else if ( !Settings.eventType.equals( EventType.ECL_SOL ) ) {
                                    labelP.setVisibility( View.GONE );
                                    labelV.setVisibility( View.GONE );
                                    textP.setVisibility( View.GONE );
                                    textV.setVisibility( View.GONE );
                                 }
                                 else {
                                    ( ( SolarEclipse ) LlistaEclipsis.currentEclipse ).computeMagnitude( instantOrto2.getJulianDay(), SeleccioLocalitat.observerPosition );
                                    labelP.setText( getString( R.string.mag ) );
                                    labelV.setText( getString( R.string.enf ) );
                                    textP.setText( String.valueOf( ( double ) Math.round( ( ( SolarEclipse ) LlistaEclipsis.currentEclipse ).magnitude * 1000 ) / 1000 ) );
                                    textV.setText( String.valueOf( ( double ) Math.round( ( ( SolarEclipse ) LlistaEclipsis.currentEclipse ).obscuration * 10 ) / 10 ) );
                                 }

                                 // Adiciona la fila a la taula
                                 ( ( ViewGroup ) oneRow.getParent() ).removeView( oneRow );
                                 // After the sunrise row is added, the remaining steps need a new
                                 // row, because oneRow now belongs to the table.
                                 bloc0.setVisibility( View.VISIBLE );
                                 taula.addView( oneRow, new TableLayout.LayoutParams( TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT ) );

                                 // Crea una nova fila
                                 View view = getLayoutInflater().inflate( R.layout.taula_row_contactes_sol_local, null );
                                 // Every reference is replaced with the view from the freshly
                                 // inflated row before the contact for this record is written.
                                 oneRow = ( TableRow ) view.findViewById( R.id.trContactesSol );
                                 textContacte = ( TextView ) view.findViewById( R.id.textContacte );
                                 textHora = ( TextView ) view.findViewById( R.id.textHora );
                                 textAlt = ( TextView ) view.findViewById( R.id.textAlt );
                                 textAzi = ( TextView ) view.findViewById( R.id.textAzi );
                                 textP = ( TextView ) view.findViewById( R.id.textP );
                                 textV = ( TextView ) view.findViewById( R.id.textV );
                                 labelP = ( TextView ) view.findViewById( R.id.labelP );
                                 labelV = ( TextView ) view.findViewById( R.id.labelV );
                                 bloc0 = ( LinearLayout ) view.findViewById( R.id.bloc0 );

                                 // Resetting lets a later run of mode-7 records add another sunset
                                 // row.
                                 extended = 0;
                              }

                              // Afegeix el nom del contacte
                              textContacte.setText( titles[ record ][ type ] + ":" );
                              // The title is looked up by record and mode, so a pair with no title
                              // prints only ":".
                              textContacte.setPaintFlags( textContacte.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG );
                              // computeMagnitude below uses the unsampled sentinel, while the
                              // displayed time is the sampled one.
                              JulianDate time = LlistaEclipsis.currentEclipse.records[ record ].getSentinel();

                              // Posa el contacte en hora local
                              textHora.setText( LlistaEclipsis.currentEclipse.records[ record ].sample( deltaT ).withTimeZone( Settings.timeZone ).getSexagesimalValue() );
                              // These are the same one-decimal roundings used for record 0,
                              // applied to this record's polynomials.
                              textAlt.setText( String.format( "%s°", ( double ) Math.round( LlistaEclipsis.currentEclipse.records[ record ].getSecondaryPoly().degrees * 10 ) / 10 ) );
                              textAzi.setText( String.format( "%s°", ( double ) Math.round( LlistaEclipsis.currentEclipse.records[ record ].getPrimaryPoly().degrees * 10 ) / 10 ) );
                              // Modes 1, 2, 3 and 7 replace the P and V angles with magnitude and
                              // obscuration for solar eclipses, and hide the columns for transits.
                              if ( type != 1 && type != 2 && type != 3 && type != 7 ) {
                                 textP.setText( String.format( "%s°", Math.round( LlistaEclipsis.currentEclipse.records[ record ].getTertiaryPoly().degrees ) ) );
                                 textV.setText( String.format( "%s°", Math.round( LlistaEclipsis.currentEclipse.records[ record ].getQuaternaryPoly().degrees ) ) );
                              }
                              else if ( !Settings.eventType.equals( EventType.ECL_SOL ) ) {
                                 labelP.setVisibility( View.GONE );
                                 labelV.setVisibility( View.GONE );
                                 textP.setVisibility( View.GONE );
                                 textV.setVisibility( View.GONE );
                              }
                              else {
                                 ( ( SolarEclipse ) LlistaEclipsis.currentEclipse ).computeMagnitude( time.getJulianDay(), SeleccioLocalitat.observerPosition );
                                 labelP.setText( getString( R.string.mag ) );
                                 labelV.setText( getString( R.string.enf ) );
                                 textP.setText( String.valueOf( ( double ) Math.round( ( ( SolarEclipse ) LlistaEclipsis.currentEclipse ).magnitude * 1000 ) / 1000 ) );
                                 textV.setText( String.valueOf( ( double ) Math.round( ( ( SolarEclipse ) LlistaEclipsis.currentEclipse ).obscuration * 10 ) / 10 ) );
                              }

                              // Adiciona la fila a la taula
                              ( ( ViewGroup ) oneRow.getParent() ).removeView( oneRow );
                              bloc0.setVisibility( View.VISIBLE );
                              taula.addView( oneRow, new TableLayout.LayoutParams( TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT ) );
                           }
                           // The break ends only the inner switch on record; the loop then
                           // continues with the next record.
                           break;
                        }
                        case 4: {
                           // A mode-7 last contact adds no row at all, and no sunset row either,
                           // because this case has no sunset branch.
                           if ( type != 7 ) {

                              // El Sol surt durant l'eclipsi
                              if ( extended != 0 ) {
                                 // The last contact's sunrise reads slot 3, which follows the same
                                 // record-minus-one rule as records 1 to 3.
                                 final JulianDate instantOrto = new JulianDate( LlistaEclipsis.currentEclipse.auxiliaryData[ 3 ].firstTime - deltaT / 86400.0 );

                                 // Genera l'etiqueta
                                 if ( LlistaEclipsis.currentEclipse.records[ 2 ].getMode() == 7 && centre != 0 ) {
                                    textContacte.setText( getString( R.string.solOrtoMax ) + ":" );
                                 }
                                 else {
                                    textContacte.setText( getString( R.string.solOrto ) + ":" );
                                 }

                                 // Subratlla l'etiqueta
                                 textContacte.setPaintFlags( textContacte.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG );

                                 // Calcula la posició del sol de sortida
                                 final JulianDate instantOrto2 = new JulianDate( LlistaEclipsis.currentEclipse.auxiliaryData[ 3 ].firstTime );
                                 final Angle[] horizontals2 = LlistaEclipsis.currentEclipse.epoch.getCoordinatesArray(
                                    instantOrto2.getJulianDay(), SeleccioLocalitat.observerPosition, false );

                                 // Genera la fila de l'ortus
                                 textHora.setText( instantOrto.withTimeZone( Settings.timeZone ).getSexagesimalValue() );
                                 textAlt.setText( String.format( "%s°", 0.0 ) );
                                 textAzi.setText( String.format( "%s°", ( double ) Math.round( horizontals2[ 0 ].degrees ) * 10 / 10 ) );

                                 if ( type != 1 && type != 2 && type != 3 && type != 7 ) {
                                    textP.setText( String.format( "%s°", Math.round( LlistaEclipsis.currentEclipse.records[ 4 ].getTertiaryPoly().degrees ) ) );
                                    textV.setText( String.format( "%s°", Math.round( LlistaEclipsis.currentEclipse.records[ 4 ].getQuaternaryPoly().degrees ) ) );
                                 }
                                 else if ( !Settings.eventType.equals( EventType.ECL_SOL ) ) {
                                    labelP.setVisibility( View.GONE );
                                    labelV.setVisibility( View.GONE );
                                    textP.setVisibility( View.GONE );
                                    textV.setVisibility( View.GONE );
                                 }
                                 else {
                                    ( ( SolarEclipse ) LlistaEclipsis.currentEclipse ).computeMagnitude( instantOrto2.getJulianDay(), SeleccioLocalitat.observerPosition );
                                    labelP.setText( getString( R.string.mag ) );
                                    labelV.setText( getString( R.string.enf ) );
                                    textP.setText( String.valueOf( ( double ) Math.round( ( ( SolarEclipse ) LlistaEclipsis.currentEclipse ).magnitude * 1000 ) / 1000 ) );
                                    textV.setText( String.valueOf( ( double ) Math.round( ( ( SolarEclipse ) LlistaEclipsis.currentEclipse ).obscuration * 10 ) / 10 ) );
                                 }

                                 // Adiciona la fila a la taula
                                 ( ( ViewGroup ) oneRow.getParent() ).removeView( oneRow );
                                 bloc0.setVisibility( View.VISIBLE );
                                 taula.addView( oneRow, new TableLayout.LayoutParams( TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT ) );

                                 // Crea una nova fila
                                 View view = getLayoutInflater().inflate( R.layout.taula_row_contactes_sol_local, null );
                                 oneRow = ( TableRow ) view.findViewById( R.id.trContactesSol );
                                 textContacte = ( TextView ) view.findViewById( R.id.textContacte );
                                 textHora = ( TextView ) view.findViewById( R.id.textHora );
                                 textAlt = ( TextView ) view.findViewById( R.id.textAlt );
                                 textAzi = ( TextView ) view.findViewById( R.id.textAzi );
                                 textP = ( TextView ) view.findViewById( R.id.textP );
                                 textV = ( TextView ) view.findViewById( R.id.textV );
                                 labelP = ( TextView ) view.findViewById( R.id.labelP );
                                 labelV = ( TextView ) view.findViewById( R.id.labelV );
                                 bloc0 = ( LinearLayout ) view.findViewById( R.id.bloc0 );

                                 extended = 0;
                              }

                              // Darrer contacte
                              textContacte.setText( titles[ 4 ][ type ] + ":" );
                              // The last row's title comes from row 4 of the table, and its time,
                              // altitude and azimuth come from records[4].
                              textContacte.setPaintFlags( textContacte.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG );
                              textHora.setText( LlistaEclipsis.currentEclipse.records[ 4 ].sample( deltaT ).withTimeZone( Settings.timeZone ).getSexagesimalValue() );
                              textAlt.setText( String.format( "%s°", ( double ) Math.round( LlistaEclipsis.currentEclipse.records[ 4 ].getSecondaryPoly().degrees * 10 ) / 10 ) );
                              textAzi.setText( String.format( "%s°", ( double ) Math.round( LlistaEclipsis.currentEclipse.records[ 4 ].getPrimaryPoly().degrees * 10 ) / 10 ) );
                              JulianDate time = LlistaEclipsis.currentEclipse.records[ 4 ].getSentinel();
                              // As in the earlier cases, modes 1, 2, 3 and 7 switch the columns to
                              // magnitude and obscuration for solar eclipses or hide them for
                              // transits.
                              if ( type != 1 && type != 2 && type != 3 && type != 7 ) {
                                 textP.setText( String.format( "%s°", Math.round( LlistaEclipsis.currentEclipse.records[ 4 ].getTertiaryPoly().degrees ) ) );
                                 textV.setText( String.format( "%s°", Math.round( LlistaEclipsis.currentEclipse.records[ 4 ].getQuaternaryPoly().degrees ) ) );
                              }
                              else if ( !Settings.eventType.equals( EventType.ECL_SOL ) ) {
                                 labelP.setVisibility( View.GONE );
                                 labelV.setVisibility( View.GONE );
                                 textP.setVisibility( View.GONE );
                                 textV.setVisibility( View.GONE );
                              }
                              else {
                                 ( ( SolarEclipse ) LlistaEclipsis.currentEclipse ).computeMagnitude( time.getJulianDay(), SeleccioLocalitat.observerPosition );
                                 labelP.setText( getString( R.string.mag ) );
                                 labelV.setText( getString( R.string.enf ) );
                                 textP.setText( String.valueOf( ( double ) Math.round( ( ( SolarEclipse ) LlistaEclipsis.currentEclipse ).magnitude * 1000 ) / 1000 ) );
                                 textV.setText( String.valueOf( ( double ) Math.round( ( ( SolarEclipse ) LlistaEclipsis.currentEclipse ).obscuration * 10 ) / 10 ) );
                              }

                              // Adiciona la fila a la taula
                              ( ( ViewGroup ) oneRow.getParent() ).removeView( oneRow );
                              bloc0.setVisibility( View.VISIBLE );
                              taula.addView( oneRow, new TableLayout.LayoutParams( TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT ) );
                           }
                           break;
                        }
                        default:
                           break;
                     }
                  }
               }
               break;
            }
            // The lunar table has seven contacts, hides the P and V columns on every row, and may
            // set currentEclipse.radius to a Julian day.
            case ECL_LLUNA: {

               // Eclipsi de lluna
               EclipseCalculator lunarEclipse = ( EclipseCalculator ) LlistaEclipsis.currentEclipse;

               // Comprova si l'eclipsi dura més d'un dia
               try {
                  JulianDate inicio, fin;
                  // The day check uses records[0] and records[6], the first and last of the seven
                  // lunar contacts.
                  inicio = lunarEclipse.records[ 0 ].sample( deltaT ).withTimeZone( Settings.timeZone );
                  fin = LlistaEclipsis.currentEclipse.records[ 6 ].sample( deltaT ).withTimeZone( Settings.timeZone );
                  inicio.setLocale( AstroTypes.fromCode( Settings.languageCode ) );
                  fin.setLocale( AstroTypes.fromCode( Settings.languageCode ) );
                  if ( inicio.getDay() != fin.getDay() ) {
                     textNotaDia.setVisibility( View.VISIBLE );
                     // Lunar eclipses always use the eclipse wording here, since no transit
                     // applies.
                     textNotaDia.setText( getString( R.string.eclipsiCom ) + " " + inicio.getDay() + " " + inicio.getMonthName() + " "
                        + getString( R.string.acaba ) + " " + fin.getDay() + " " + fin.getMonthName() );
                  }
                  else {
                     textNotaDia.setVisibility( View.GONE );
                  }
               }
               catch ( Exception e ) {
                  textNotaDia.setVisibility( View.GONE );
               }

               // Referències als camps necessaris
               TextView textMagLabel = ( TextView ) findViewById( R.id.labelMagOmbra );
               // In this layout, the umbral magnitude fills the magnitude view and the penumbral
               // magnitude fills the obscuration view.
               TextView textMagnitud = ( TextView ) findViewById( R.id.textMagOmbra );
               TextView textEnfosquiment = ( TextView ) findViewById( R.id.textMagPenombra );
               TextView textDuradaLabel1 = ( TextView ) findViewById( R.id.labelDurada );
               TextView textDurada1 = ( TextView ) findViewById( R.id.textDurada );

               // Amaga la magnitud de l'ombra
               textMagLabel.setVisibility( View.GONE );
               // The umbral value is hidden first and revealed below only for labels other than
               // "NL".
               textMagnitud.setVisibility( View.GONE );

               // Títols pels diferents tipus de contacte
               String[][] titles = new String[ 7 ][ 6 ];

               // Inicialitza la llista de títols
               for ( int column = 0; column < titles[ 0 ].length; column++ ) {
                  // Every cell starts empty, as in the solar table, so pairs without a title print
                  // only ":".
                  for ( int row = 0; row < titles.length; row++ ) {
                     titles[ row ][ column ] = "";
                  }
               }

               // Rows 0 to 6 follow the seven lunar records; only rows 0 and 6 have titles outside
               // mode column 0.
               titles[ 0 ][ 0 ] = getString( R.string.iniciEclipsi );
               titles[ 0 ][ 1 ] = getString( R.string.llunaIniciOrto );
               titles[ 0 ][ 4 ] = getString( R.string.llunaMaximOrto );

               titles[ 1 ][ 0 ] = getString( R.string.llunaIniciParcial );

               titles[ 2 ][ 0 ] = getString( R.string.iniciTotal );

               titles[ 3 ][ 0 ] = getString( R.string.maxim );

               titles[ 4 ][ 0 ] = getString( R.string.fiTotal );

               titles[ 5 ][ 0 ] = getString( R.string.llunaFiParcialitat );

               titles[ 6 ][ 0 ] = getString( R.string.finalEclipsi );
               titles[ 6 ][ 2 ] = getString( R.string.llunaFinalOcas );
               titles[ 6 ][ 5 ] = getString( R.string.llunaMaximOcas );

               // The defaults come from getEccentricity and getY, and the three tests below
               // overwrite them in order, so a later match wins.
               double maximumMagnitude = lunarEclipse.getEccentricity(), maximumObscuration = lunarEclipse.getY();
               // When the first contact is mode 4, both magnitudes are taken at that contact's
               // time.
               if ( lunarEclipse.records[ 0 ].getMode() == 4 ) {
                  maximumMagnitude = lunarEclipse.umbralMagnitude( lunarEclipse.records[ 0 ].getSentinel().getJulianDay() );
                  maximumObscuration = lunarEclipse.penumbralMagnitude( lunarEclipse.records[ 0 ].getSentinel().getJulianDay() );
               }
               // When the last contact is mode 5, both magnitudes are taken at that contact's
               // time.
               if ( lunarEclipse.records[ 6 ].getMode() == 5 ) {
                  maximumMagnitude = lunarEclipse.umbralMagnitude( lunarEclipse.records[ 6 ].getSentinel().getJulianDay() );
                  maximumObscuration = lunarEclipse.penumbralMagnitude( lunarEclipse.records[ 6 ].getSentinel().getJulianDay() );
               }

               // Comprova si el màxim queda sota l'horitzó
               if ( lunarEclipse.records[ 3 ].getMode() == 7 ) {
                  // When records[3] is mode 7, the umbral value is read at contactTime and the
                  // penumbral value at maxTime.
                  maximumMagnitude = lunarEclipse.umbralMagnitude( lunarEclipse.contactTime );
                  maximumObscuration = lunarEclipse.penumbralMagnitude( lunarEclipse.maxTime );
               }

               // The penumbral value is rounded to three decimals, and two trailing spaces are
               // appended to the text.
               textEnfosquiment.setText( " " + ( double ) Math.round( maximumObscuration * 1000 ) / 1000 + "  " );
               textEnfosquiment.setVisibility( View.VISIBLE );
               textEnfosquiment.setVisibility( View.VISIBLE );

               // Si es un eclipsi de penombra no es mostra la magnitud de l'ombra
               if ( !lunarEclipse.shortLabel.equals( "NL" ) ) {
                  // Labels other than "NL" also show the umbral magnitude with its label.
                  textMagnitud.setText( " " + ( double ) Math.round( maximumMagnitude * 1000 ) / 1000 + "  " );
                  textMagnitud.setVisibility( View.VISIBLE );
                  textMagLabel.setVisibility( View.VISIBLE );
               }

               // Actualitza la durada
               String duration = getString( R.string.durada );
               // The duration resource must not be empty; its last character is dropped before the
               // lower-cased kind of duration is appended.
               duration = duration.substring( 0, duration.length() - 1 );
               // The label chooses which pair of records bounds the duration; other labels leave
               // both duration views unchanged.
               switch ( lunarEclipse.shortLabel ) {
                  // Durada de la penombra
                  case "NL":
                     textDuradaLabel1.setText( duration + " " + getString( R.string.duradaPenombra ).toLowerCase() );
                     // A span of 0.1 days times 360 is 36°, which is 2.4 hours at 15° per hour
                     // before hourString formats it.
                     textDurada1.setText( new Angle( Math.toRadians( ( lunarEclipse.records[ 6 ].getSentinel().getJulianDay() - lunarEclipse.records[ 0 ].getSentinel().getJulianDay() ) * 360d ) ).hourString );
                     break;
                  // Durada de l'ombra
                  case "PL":
                     textDuradaLabel1.setText( duration + " " + getString( R.string.duradaOmbra ).toLowerCase() );
                     // For "PL" the span runs from records[1] to records[5].
                     textDurada1.setText( new Angle( Math.toRadians( ( lunarEclipse.records[ 5 ].getSentinel().getJulianDay() - lunarEclipse.records[ 1 ].getSentinel().getJulianDay() ) * 360d ) ).hourString );
                     break;
                  // Durada de la totalitat
                  case "TL":
                     textDuradaLabel1.setText( duration + " " + getString( R.string.duradaTotalitat ).toLowerCase() );
                     // For "TL" the span runs from records[2] to records[4].
                     textDurada1.setText( new Angle( Math.toRadians( ( lunarEclipse.records[ 4 ].getSentinel().getJulianDay() - lunarEclipse.records[ 2 ].getSentinel().getJulianDay() ) * 360d ) ).hourString );
                     break;
                  default:
                     break;
               }

               // The lunar type text is upper-cased, unlike the solar and transit type texts.
               textTipus.setText( getResources().getString( SearchHelper.getEclipseTypeRes( lunarEclipse.shortLabel, Settings.languageCode ) ).toUpperCase() );
               // radius starts as the Julian day of records[3], and the loop below may overwrite
               // it with a contact, moonset or moonrise time.
               LlistaEclipsis.currentEclipse.radius = lunarEclipse.records[ 3 ].getSentinel().getJulianDay();

               // Genera la taula de contactes
               int extended = 0;

               // The filter compares the sampled time, not the sentinel as in the solar loop;
               // records at or above 8.888888E06 and mode-3 records add no row.
               for ( int record = 0; record < 7; record++ ) {

                  // Només els contactes calculats i sense el tipus 3
                  if ( lunarEclipse.records[ record ].sample( deltaT ).getJulianDay() < 8.888888E06 && lunarEclipse.records[ record ].getMode() != 3 ) {

                     // Consulta el tipus de contacte
                     byte type = lunarEclipse.records[ record ].getMode();

                     // Any mode-7 lunar record shows the Moon note.
                     if ( lunarEclipse.records[ record ].getMode() == 7 ) {
                        textNota.setText( getString( R.string.llunaNota ) );
                        textNota.setVisibility( View.VISIBLE );
                     }

                     // Crea la fila
                     View rowView = getLayoutInflater().inflate( R.layout.taula_row_contactes_sol_local, null );
                     TableRow oneRow = ( TableRow ) rowView.findViewById( R.id.trContactesSol );
                     TextView textContacte = ( TextView ) rowView.findViewById( R.id.textContacte );
                     TextView textHora = ( TextView ) rowView.findViewById( R.id.textHora );
                     TextView textAlt = ( TextView ) rowView.findViewById( R.id.textAlt );
                     TextView textAzi = ( TextView ) rowView.findViewById( R.id.textAzi );
                     TextView textP = ( TextView ) rowView.findViewById( R.id.textP );
                     TextView textV = ( TextView ) rowView.findViewById( R.id.textV );
                     TextView labelP = ( TextView ) rowView.findViewById( R.id.labelP );
                     TextView labelV = ( TextView ) rowView.findViewById( R.id.labelV );
                     LinearLayout bloc0 = ( LinearLayout ) rowView.findViewById( R.id.bloc0 );
                     // P and V are hidden at creation, because lunar rows show only time, altitude
                     // and azimuth.
                     labelP.setVisibility( View.GONE );
                     labelV.setVisibility( View.GONE );
                     textP.setVisibility( View.GONE );
                     textV.setVisibility( View.GONE );

                     switch ( record ) {
                        case 0: {

                           // Primer contacte
                           textContacte.setText( titles[ 0 ][ type ] + ":" );
                           textContacte.setPaintFlags( textContacte.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG );

                           // Posa el contacte en hora local
                           textHora.setText( lunarEclipse.records[ 0 ].sample( deltaT ).withTimeZone( Settings.timeZone ).getSexagesimalValue() );

                           textAlt.setText( String.format( "%s°", ( double ) Math.round( LlistaEclipsis.currentEclipse.records[ 0 ].getSecondaryPoly().degrees * 10 ) / 10 ) );
                           textAzi.setText( String.format( "%s°", ( double ) Math.round( LlistaEclipsis.currentEclipse.records[ 0 ].getPrimaryPoly().degrees * 10 ) / 10 ) );

                           // Adiciona la fila a la taula
                           ( ( ViewGroup ) oneRow.getParent() ).removeView( oneRow );
                           bloc0.setVisibility( View.VISIBLE );
                           taula.addView( oneRow, new TableLayout.LayoutParams( TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT ) );

                           // A first contact of mode 4 moves radius to that contact's time.
                           if ( type == 4 ) {
                              LlistaEclipsis.currentEclipse.radius = lunarEclipse.records[ 0 ].getSentinel().getJulianDay();
                           }
                           break;
                        }
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5: {

                           // La Lluna es pon durant l'eclipsi
                           if ( type == 7 && extended == 0 ) {
                              // The moonset row reads auxiliaryData one below the record, as in
                              // the solar table.
                              int index = record - 1;
                              // The shown time subtracts deltaT / 86400 from firstTime, while the
                              // azimuth below uses the unshifted time.
                              final JulianDate instantOcas = new JulianDate( LlistaEclipsis.currentEclipse.auxiliaryData[ index ].firstTime - deltaT / 86400.0 );

                              // Genera l'etiqueta
                              if ( lunarEclipse.records[ 3 ].getMode() == 7 && lunarEclipse.contactIndex != 1 ) {
                                 // When records[3] is mode 7 and contactIndex is not 1, the label
                                 // uses the moonset-at-maximum wording and radius takes the
                                 // moonset time.
                                 textContacte.setText( getString( R.string.llunaOcasMax ) + ":" );
                                 LlistaEclipsis.currentEclipse.radius = LlistaEclipsis.currentEclipse.auxiliaryData[ index ].firstTime;
                              }
                              else {
                                 textContacte.setText( getString( R.string.llunaOcas ) + ":" );
                              }

                              // Subratlla l'etiqueta
                              textContacte.setPaintFlags( textContacte.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG );

                              // Calcula la posició de ponent
                              final JulianDate instantOrto1 = new JulianDate( LlistaEclipsis.currentEclipse.auxiliaryData[ index ].firstTime );
                              // The lunar moonset azimuth comes from lunarEclipse.frame, where the
                              // solar branch uses the epoch object.
                              final Angle[] horizontals1 = lunarEclipse.frame.getCoordinatesArray( instantOrto1.getJulianDay(), SeleccioLocalitat.observerPosition,
                                 false );

                              // Genera la fila de l'ocàs
                              textHora.setText( instantOcas.withTimeZone( Settings.timeZone ).getSexagesimalValue() );
                              textAlt.setText( String.format( "%s°", 0.0 ) );
                              textAzi.setText( String.format( "%s°", ( double ) Math.round( horizontals1[ 0 ].degrees ) * 10 / 10 ) );

                              // Adiciona la fila a la taula
                              ( ( ViewGroup ) oneRow.getParent() ).removeView( oneRow );
                              bloc0.setVisibility( View.VISIBLE );
                              taula.addView( oneRow, new TableLayout.LayoutParams( TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT ) );

                              // One moonset row covers the whole run of mode-7 records, as with
                              // sunset.
                              extended = 1;
                           }

                           // Mode-7 records add no contact row; a record of another mode first
                           // closes an open moonset with a moonrise row.
                           if ( type != 7 ) {

                              // La Lluna surt durant l'eclipsi
                              if ( extended != 0 ) {
                                 int index = record - 1;
                                 final JulianDate instantOrto = new JulianDate( LlistaEclipsis.currentEclipse.auxiliaryData[ index ].firstTime - deltaT / 86400.0 );

                                 // Genera l'etiqueta
                                 if ( lunarEclipse.records[ 3 ].getMode() == 7 && lunarEclipse.contactIndex != 0 ) {
                                    // With records[3] in mode 7 and contactIndex not 0, the label
                                    // uses the moonrise-at-maximum wording and radius takes the
                                    // moonrise time.
                                    textContacte.setText( getString( R.string.llunaOrtoMax ) + ":" );
                                    LlistaEclipsis.currentEclipse.radius = LlistaEclipsis.currentEclipse.auxiliaryData[ index ].firstTime;
                                 }
                                 else {
                                    textContacte.setText( getString( R.string.llunaOrto ) + ":" );
                                 }

                                 // Subratlla l'etiqueta
                                 textContacte.setPaintFlags( textContacte.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG );

                                 // Calcula la posició de sortida
                                 final JulianDate instantOrto2 = new JulianDate( LlistaEclipsis.currentEclipse.auxiliaryData[ index ].firstTime );
                                 final Angle[] horizontals2 = lunarEclipse.frame.getCoordinatesArray( instantOrto2.getJulianDay(), SeleccioLocalitat.observerPosition,
                                    false );

                                 // Genera la fila de l'ortus
                                 textHora.setText( instantOrto.withTimeZone( Settings.timeZone ).getSexagesimalValue() );
                                 textAlt.setText( String.format( "%s°", 0.0 ) );
                                 textAzi.setText( String.format( "%s°", ( double ) Math.round( horizontals2[ 0 ].degrees ) * 10 / 10 ) );

                                 // Adiciona la fila a la taula
                                 ( ( ViewGroup ) oneRow.getParent() ).removeView( oneRow );
                                 bloc0.setVisibility( View.VISIBLE );
                                 taula.addView( oneRow, new TableLayout.LayoutParams( TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT ) );

                                 // Crea una nova fila
                                 View view = getLayoutInflater().inflate( R.layout.taula_row_contactes_sol_local, null );
                                 oneRow = ( TableRow ) view.findViewById( R.id.trContactesSol );
                                 textContacte = ( TextView ) view.findViewById( R.id.textContacte );
                                 textHora = ( TextView ) view.findViewById( R.id.textHora );
                                 textAlt = ( TextView ) view.findViewById( R.id.textAlt );
                                 textAzi = ( TextView ) view.findViewById( R.id.textAzi );
                                 labelP = ( TextView ) view.findViewById( R.id.labelP );
                                 labelV = ( TextView ) view.findViewById( R.id.labelV );
                                 textP = ( TextView ) view.findViewById( R.id.textP );
                                 textV = ( TextView ) view.findViewById( R.id.textV );
                                 bloc0 = ( LinearLayout ) view.findViewById( R.id.bloc0 );
                                 // The replacement row hides P and V again, since only the first
                                 // row had them hidden.
                                 labelP.setVisibility( View.GONE );
                                 labelV.setVisibility( View.GONE );
                                 textP.setVisibility( View.GONE );
                                 textV.setVisibility( View.GONE );

                                 // Reset so that a later mode-7 run can open another moonset row.
                                 extended = 0;
                              }

                              // Afegeix el nom del contacte
                              textContacte.setText( titles[ record ][ type ] + ":" );
                              if ( record == 6 && type == 5 ) {
                                 LlistaEclipsis.currentEclipse.radius = lunarEclipse.records[ record ].getSentinel().getJulianDay();
                              }
                              textContacte.setPaintFlags( textContacte.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG );

                              // Posa el contacte en hora local
                              textHora.setText( LlistaEclipsis.currentEclipse.records[ record ].sample( deltaT ).withTimeZone( Settings.timeZone ).getSexagesimalValue() );
                              // Altitude and azimuth are rounded to one decimal, as in the solar
                              // rows.
                              textAlt.setText( String.format( "%s°", ( double ) Math.round( LlistaEclipsis.currentEclipse.records[ record ].getSecondaryPoly().degrees * 10 ) / 10 ) );
                              textAzi.setText( String.format( "%s°", ( double ) Math.round( LlistaEclipsis.currentEclipse.records[ record ].getPrimaryPoly().degrees * 10 ) / 10 ) );

                              // Adiciona la fila a la taula
                              ( ( ViewGroup ) oneRow.getParent() ).removeView( oneRow );
                              bloc0.setVisibility( View.VISIBLE );
                              taula.addView( oneRow, new TableLayout.LayoutParams( TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT ) );
                           }
                           break;
                        }
                        case 6: {
                           // A mode-7 last lunar contact adds no row, and there is no moonset
                           // branch in this case.
                           if ( type != 7 ) {

                              // La Lluna surt durant l'eclipsi
                              if ( extended != 0 ) {
                                 // The moonrise before the last contact reads slot 5, which is
                                 // record 6 minus one.
                                 final JulianDate instantOrto = new JulianDate( LlistaEclipsis.currentEclipse.auxiliaryData[ 5 ].firstTime - deltaT / 86400.0 );

                                 // Genera l'etiqueta
                                 if ( lunarEclipse.records[ 3 ].getMode() == 7 && lunarEclipse.contactIndex != 0 ) {
                                    textContacte.setText( getString( R.string.llunaOrtoMax ) + ":" );
                                    LlistaEclipsis.currentEclipse.radius = LlistaEclipsis.currentEclipse.auxiliaryData[ 5 ].firstTime;
                                 }
                                 else {
                                    textContacte.setText( getString( R.string.llunaOrto ) + ":" );
                                 }

                                 // Subratlla l'etiqueta
                                 textContacte.setPaintFlags( textContacte.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG );

                                 // Calcula la posició de sortida
                                 final JulianDate instantOrto2 = new JulianDate( LlistaEclipsis.currentEclipse.auxiliaryData[ 5 ].firstTime );
                                 final Angle[] horizontals2 = lunarEclipse.frame.getCoordinatesArray( instantOrto2.getJulianDay(), SeleccioLocalitat.observerPosition,
                                    false );

                                 // Genera la fila de l'ortus
                                 textHora.setText( instantOrto.withTimeZone( Settings.timeZone ).getSexagesimalValue() );
                                 textAlt.setText( String.format( "%s°", 0.0 ) );
                                 textAzi.setText( String.format( "%s°", ( double ) Math.round( horizontals2[ 0 ].degrees ) * 10 / 10 ) );

                                 // Adiciona la fila a la taula
                                 ( ( ViewGroup ) oneRow.getParent() ).removeView( oneRow );
                                 bloc0.setVisibility( View.VISIBLE );
                                 taula.addView( oneRow, new TableLayout.LayoutParams( TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT ) );

                                 // Crea una nova fila
                                 View view = getLayoutInflater().inflate( R.layout.taula_row_contactes_sol_local, null );
                                 oneRow = ( TableRow ) view.findViewById( R.id.trContactesSol );
                                 textContacte = ( TextView ) view.findViewById( R.id.textContacte );
                                 textHora = ( TextView ) view.findViewById( R.id.textHora );
                                 textAlt = ( TextView ) view.findViewById( R.id.textAlt );
                                 textAzi = ( TextView ) view.findViewById( R.id.textAzi );
                                 labelP = ( TextView ) view.findViewById( R.id.labelP );
                                 labelV = ( TextView ) view.findViewById( R.id.labelV );
                                 textP = ( TextView ) view.findViewById( R.id.textP );
                                 textV = ( TextView ) view.findViewById( R.id.textV );
                                 bloc0 = ( LinearLayout ) view.findViewById( R.id.bloc0 );
                                 labelP.setVisibility( View.GONE );
                                 labelV.setVisibility( View.GONE );
                                 textP.setVisibility( View.GONE );
                                 textV.setVisibility( View.GONE );

                                 extended = 0;
                              }

                              // Darrer contacte
                              textContacte.setText( titles[ 6 ][ type ] + ":" );
                              // A last contact of mode 5 moves radius to that contact's time.
                              if ( type == 5 ) {
                                 LlistaEclipsis.currentEclipse.radius = lunarEclipse.records[ 6 ].getSentinel().getJulianDay();
                              }
                              textContacte.setPaintFlags( textContacte.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG );

                              // Posa el contacte en hora local
                              textHora.setText( LlistaEclipsis.currentEclipse.records[ 6 ].sample( deltaT ).withTimeZone( Settings.timeZone ).getSexagesimalValue() );
                              textAlt.setText( String.format( "%s°", ( double ) Math.round( LlistaEclipsis.currentEclipse.records[ 6 ].getSecondaryPoly().degrees * 10 ) / 10 ) );
                              textAzi.setText( String.format( "%s°", ( double ) Math.round( LlistaEclipsis.currentEclipse.records[ 6 ].getPrimaryPoly().degrees * 10 ) / 10 ) );

                              // Adiciona la fila a la taula
                              ( ( ViewGroup ) oneRow.getParent() ).removeView( oneRow );
                              bloc0.setVisibility( View.VISIBLE );
                              taula.addView( oneRow, new TableLayout.LayoutParams( TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT ) );
                           }
                           break;
                        }
                        default:
                           break;
                     }
                  }
               }

               // Leaves the event switch; the solar and transit table code is not run for lunar
               // eclipses.
               break;
            }
            default:
               break;
         }
      }
   }

   /**
    * Builds the layout for the current event type. For solar and transit events, the scene is
    * chosen from the label and the altitude at maximum; lunar eclipses use one lunar scene. It
    * then wires the locality and GPS labels and the swipe handling, and with tracking on it starts
    * the location runnable, GPS updates and a blinking GPS label. The star load for lunar eclipses
    * starts first and runs alongside the build.
    */
   final void setupScene () {

      // En els eclipsis de lluna carrega les estrelles properes
      if ( Settings.eventType.equals( EventType.ECL_LLUNA ) ) {
         // Each call starts a new StarLoadTask, which clears and refills AppState.bodies on its
         // own thread.
         startStarLoad();
      }

      try {
         // Both layout branches call setContentView, which replaces the whole view tree, so the
         // locality and GPS views are looked up again below.
         if ( !layoutBuilt ) {
            if ( !Settings.eventType.equals( EventType.ECL_LLUNA ) ) {
               // Solar eclipses and transits share this layout; only ECL_LLUNA takes the lunar
               // branch.
               setContentView( R.layout.circustancies_locals_sol_layout );

               // Prepara l'escena
               FrameLayout sceneRoot = ( FrameLayout ) findViewById( R.id.scene_root_loc );

               SolarEclipse sol = ( SolarEclipse ) LlistaEclipsis.currentEclipse;
               // computePhase runs before shortLabel and records[2] are read; onLocationChanged
               // relies on it being able to change shortLabel.
               sol.computePhase( SeleccioLocalitat.observerPosition, false, false );

               // Comprova el tipus d'eclipsi
               lastEclipseCode = LlistaEclipsis.currentEclipse.shortLabel;
               // Reset first, so it is true only when a branch below sets it for this build.
               Settings.flipScene = false;
               // Without a secondary polynomial for records[2], the altitude counts as above any
               // visibility limit.
               double altitude = 999999.0;
               if ( sol.records[ 2 ].getSecondaryPoly() != null ) {
                  altitude = sol.records[ 2 ].getSecondaryPoly().degrees;
               }

               View sceneView;
               // Scene choice: a label starting with "T", or an altitude below
               // AppState.visibilityLimit, leads to scene 1 or 2. Otherwise a transit or a label
               // not starting with "A" gets the NE or P layout, and a label starting with "A" gets
               // the A layout.
               if ( !sol.shortLabel.startsWith( "T" ) && !( altitude < AppState.visibilityLimit ) ) {
                  // For transits, this test passes whatever the label, so a transit whose label
                  // does not start with "T" and which is above the limit gets the NE or P layout.
                  if ( !sol.shortLabel.startsWith( "A" ) && !( altitude < AppState.visibilityLimit ) || Settings.eventType.equals( EventType.TRANSIT ) ) {
                     if ( LlistaEclipsis.currentEclipse.shortLabel.equals( "NE" ) ) {
                        // Only the "NE" label gets the not-visible scene on this path.
                        sceneView = layoutInflater.inflate( R.layout.scene_but_loc_ne, ( ViewGroup ) findViewById( R.id.scene1locNE ) );
                     }
                     else {
                        sceneView = layoutInflater.inflate( R.layout.scene_but_loc_p, ( ViewGroup ) findViewById( R.id.scene1locP ) );
                     }
                  }
                  else {
                     if ( !sol.shortLabel.startsWith( "A" ) && altitude < AppState.visibilityLimit ) {
                        Settings.flipScene = true;
                     }
                     // Reached for a non-transit label starting with "A" with the altitude at or
                     // above the limit.
                     sceneView = layoutInflater.inflate( R.layout.scene_but_loc_a, ( ViewGroup ) findViewById( R.id.scene1locA ) );
                  }
               }
               else {
                  // A label not starting with "T" reaches this branch only with a low altitude, so
                  // flipScene is set; labels starting with "T" keep it false.
                  if ( !sol.shortLabel.startsWith( "T" ) && altitude < AppState.visibilityLimit ) {
                     Settings.flipScene = true;
                  }

                  // Obté l'escena que s'ha de mostrar
                  if ( showFirstScene ) {
                     // The inflated scene follows the static showFirstScene, which is set by the
                     // Menys and Mes buttons.
                     sceneView = layoutInflater.inflate( R.layout.scene_but_loc_1, ( ViewGroup ) findViewById( R.id.scene1 ) );
                  }
                  else {
                     sceneView = layoutInflater.inflate( R.layout.scene_but_loc_2, ( ViewGroup ) findViewById( R.id.scene2 ) );
                  }

                  // Both scenes are built for the same root so that TransitionManager.go can
                  // switch between them in onClickFromXML.
                  sceneLess = Scene.getSceneForLayout( sceneRoot, R.layout.scene_but_loc_1, this );
                  sceneMore = Scene.getSceneForLayout( sceneRoot, R.layout.scene_but_loc_2, this );

               }

               // Configura la transició
               sceneTransitions.setSlideEdge( Gravity.BOTTOM );
               // The slide runs for 500 ms.
               sceneTransitions.setDuration( 500L );

               // The chosen scene view is added to scene_root_loc, the scene root found after
               // setContentView.
               sceneRoot.addView( sceneView );
            }
            else {
               ( ( EclipseCalculator ) LlistaEclipsis.currentEclipse ).computePhase( SeleccioLocalitat.observerPosition, false, false );

               // Prepara l'escena
               setContentView( R.layout.circustancies_locals_lluna_layout );
               // For lunar eclipses, computePhase runs before setContentView; the scene root is
               // looked up only after the layout is set.
               FrameLayout sceneRoot = ( FrameLayout ) findViewById( R.id.scene_root_loc );

               View sceneView;
               // Only the "NE" label gets the not-visible scene; other lunar labels get the lunar
               // scene.
               if ( LlistaEclipsis.currentEclipse.shortLabel.equals( "NE" ) ) {
                  sceneView = layoutInflater.inflate( R.layout.scene_but_loc_ne, ( ViewGroup ) findViewById( R.id.scene1locNE ) );
               }
               else {
                  sceneView = layoutInflater.inflate( R.layout.scene_but_loc_lluna, ( ViewGroup ) findViewById( R.id.scene2loc ) );
               }
               sceneRoot.addView( sceneView );
            }

            // Obté les etiquetes de la localitat i del GPS
            localityView = ( TextView ) findViewById( R.id.TextLocalitat );
            // These two views are stored in static fields, so setTextGreen and setTextRed can
            // reach them later.
            gpsView = ( TextView ) findViewById( R.id.TextGPS );
            // Applies the colour that setTextGreen or setTextRed may have stored before these
            // views existed.
            localityView.setTextColor( textColor );
            gpsView.setTextColor( textColor );

            // Obté la vista de desplaçament de les dades
            ScrollView scrollView = ( ScrollView ) findViewById( R.id.ScrollDades );

            // Defineix l'event de lliscament
            GestureDetectorCompat detector = new GestureDetectorCompat( scrollView.getContext(), new LocalsGestureListener( this ) );
            // Touches on the data scroll view go to LocalsTouchListener together with the detector
            // built above.
            scrollView.setOnTouchListener( new LocalsTouchListener( this, detector ) );
         }
      }
      catch ( Exception e ) {
         // A failure anywhere in the build is printed, and the tracking setup below still runs.
         e.printStackTrace();
      }

      // Tracking shows the locality header and restarts the periodic location check on each
      // setupScene call.
      if ( Settings.trackerEnabled ) {

         // Mostra el text
         TextView localityHeader = ( TextView ) findViewById( R.id.LabelLocalitat );
         // The header is made visible only in tracking mode.
         localityHeader.setVisibility( View.VISIBLE );

         // Instancia el gestor de localització
         locationManager = ( LocationManager ) getSystemService( Context.LOCATION_SERVICE );

         // Inicia el procés periòdic
         handler.removeCallbacks( locationRunnable );
         // The new runnable receives this activity and is posted after 1 ms.
         locationRunnable = new LocationCheckRunnable( this );
         handler.postDelayed( locationRunnable, 1 );

         // Estableix com a origen el proveïdor de dades GPS
         if ( ContextCompat.checkSelfPermission( this, Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission( this, Manifest.permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED ) {
            // Without either location permission the method returns here, so no updates are
            // requested and the GPS label does not blink.
            return;
         }
         // Replaces the 0 ms, 0 m request from onResume with one update at most every 30 s or 100
         // m, since the same listener is registered.
         locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 30000, 100, this );

         // Fa parpellejar el text GPS
         Animation anim = new AlphaAnimation( 1.0f, 0.0f );
         // Alpha goes from 1 to 0 in 1 s and back in REVERSE mode, endlessly, which gives a 2 s
         // blink cycle.
         anim.setDuration( 1000 );
         anim.setInterpolator( new LinearInterpolator() );
         anim.setRepeatCount( Animation.INFINITE );
         anim.setRepeatMode( Animation.REVERSE );
         gpsView.startAnimation( anim );
      }
      else {
         // Without tracking, the GPS label is removed from the layout.
         gpsView.setVisibility( View.GONE );
      }
   }

   /**
    * Clamps to the last index, so at the end of a list of 5 (index 4) it reloads eclipse 4 again.
    * The list must not be empty, since size() - 1 would then be -1.
    */
   public void showNextEclipse () {
      // Comprova el límit
      eclipseIndex = Math.min( eclipseIndex + 1, eclipseList.size() - 1 );

      // Actualitza l'eclipsi
      reloadEclipse();
   }

   /**
    * Clamps to 0, so at the start of the list it reloads the first eclipse again.
    */
   public void showPreviousEclipse () {
      // Comprova el límit
      eclipseIndex = Math.max( eclipseIndex - 1, 0 );

      // Actualitza l'eclipsi
      reloadEclipse();
   }

   /**
    * Inflates the shared menu and shows the event item only for eclipses that have not yet passed.
    */
   @Override
   public boolean onCreateOptionsMenu( Menu menu ) {
      // Infla el menú; Afegeix items a l'action bar si està present
      this.getMenuInflater().inflate( R.menu.menu_query_config_home, menu );

      // Comprova la data
      Time now = new Time();
      // setToNow fills gmtoff with the local offset in seconds, and getJulianDay uses it to give
      // today's local Julian day number.
      now.setToNow();

      // Amaga l'opció d'esdeveniment si l'eclipsi ja ha passat
      double julianDay = LlistaEclipsis.currentEclipse.position.getJulianDay();
      // An eclipse whose position Julian day is below today's day number hides the event item; any
      // later one shows it.
      if ( julianDay < Time.getJulianDay( System.currentTimeMillis(), now.gmtoff ) ) {
         menu.findItem( R.id.menuEvent ).setVisible( false );
      }
      else {
         menu.findItem( R.id.menuEvent ).setVisible( true );
      }

      return true;
   }

   /**
    * Maps the help, settings and calendar items to screens that depend on Settings.eventType. An
    * event type outside the three known ones returns true without opening anything.
    */
   @Override
   public boolean onOptionsItemSelected( MenuItem item ) {
      switch ( item.getItemId() ) {
         case R.id.menuQuery:

            // Defineix la pàgina d'ajuda
            int page;
            // Solar eclipses and transits share the solar guide page.
            switch ( Settings.eventType ) {
               case ECL_SOL:
               case TRANSIT:
                  page = R.raw.guia_circumstancies_locals_sol;
                  break;
               case ECL_LLUNA:
                  page = R.raw.guia_circumstancies_locals_lluna;
                  break;
               default:
                  // Returning true marks the item handled even though no help page opens.
                  return true;
            }

            // Inicia l'activitat d'ajuda
            ActivityLauncher.startHelp( this, page );
            return true;
         case R.id.menuConfig:
            // Defineix el tipus de pantalla
            ScreenState displayState;
            // The settings screen state is CLOCALS_SOL for solar eclipses and transits, and
            // CLOCALS_LLUNA for lunar eclipses.
            switch ( Settings.eventType ) {
               case ECL_SOL:
               case TRANSIT:
                  displayState = ScreenState.CLOCALS_SOL;
                  break;
               case ECL_LLUNA:
                  displayState = ScreenState.CLOCALS_LLUNA;
                  break;
               default:
                  return true;
            }

            // Inicia l'activitat de configuració
            ActivityLauncher.startConfiguracio( this, displayState );
            return true;
         case R.id.menuHome:

            // Navega cap a la pàgina inicial
            androidx.core.app.ActivityCompat.finishAffinity( this );
            // finishAffinity is called first, so the intro starts in place of this task's
            // activities; the activity still serves as the Context for the launch.
            ActivityLauncher.startIntro( this );
            return true;
         case R.id.menuEvent:

            // Defineix el tipus de pàgina
            ScreenState screenState;
            // The calendar receives the same screen state mapping plus the eclipse list.
            switch ( Settings.eventType ) {
               case ECL_SOL:
               case TRANSIT:
                  screenState = ScreenState.CLOCALS_SOL;
                  break;
               case ECL_LLUNA:
                  screenState = ScreenState.CLOCALS_LLUNA;
                  break;
               default:
                  return true;
            }
            // eclipseList is passed as received from the intent.
            ActivityLauncher.startCalendari( this, screenState, eclipseList );

            return true;
         default:
            break;
      }

      // Items not matched above return false, so the default menu handling can process them.
      return false;
   }

   /**
    * Stores the fix in the shared observer position, recomputes the phase for the current event
    * type, redraws the details and turns the labels green. Only solar eclipses rebuild the scene,
    * and only when the label changes.
    */
   @Override
   public void onLocationChanged ( Location location ) {

      // Desa la localització
      SeleccioLocalitat.observerPosition.setLongitude( new Angle( Math.toRadians( location.getLongitude() ) ) );
      // Android gives degrees, and both setters receive Angle values built from radians.
      SeleccioLocalitat.observerPosition.setLatitude( new Angle( Math.toRadians( location.getLatitude() ) ) );
      // The observer name is rebuilt from the new coordinates in hemisphere DMS form, so the
      // non-tracking locality text would show the coordinates too.
      SeleccioLocalitat.observerPosition.setName( SeleccioLocalitat.observerPosition.getLongitude().formatDmsHemisphere( true ) + ",  " + SeleccioLocalitat.observerPosition.getLatitude().formatDmsHemisphere( false ) );

      // Actualitza el canvi d'observador
      try {
         // computePhase runs for the new position before updateDetails reads the records and
         // labels.
         switch ( Settings.eventType ) {
            case ECL_SOL:
               SolarEclipse solarEclipse = ( SolarEclipse ) LlistaEclipsis.currentEclipse;
               solarEclipse.computePhase( SeleccioLocalitat.observerPosition, false, false );

               // Recarrega l'escena si canvia el tipus d'eclipsi
               if ( !lastEclipseCode.equals( LlistaEclipsis.currentEclipse.shortLabel ) ) {
                  // Clearing layoutBuilt lets setupScene rebuild the content view, since the new
                  // label may need another scene.
                  layoutBuilt = false;
                  setupScene();
                  lastEclipseCode = LlistaEclipsis.currentEclipse.shortLabel;
               }
               break;
            case TRANSIT:
               SatelliteTrack transit = ( SatelliteTrack ) LlistaEclipsis.currentEclipse;
               // Transits only recompute the phase; their scene is not rebuilt here even if the
               // label changes.
               transit.computePhase( SeleccioLocalitat.observerPosition, false, false );
               break;
            case ECL_LLUNA:
               EclipseCalculator luna = ( EclipseCalculator ) LlistaEclipsis.currentEclipse;
               luna.computePhase( SeleccioLocalitat.observerPosition, false, false );
               break;
            default:
               break;
         }
      }
      catch ( Exception e ) {
         e.printStackTrace();
      }

      // Obté les dades per l'eclipsi
      try {
         // Runs even if computePhase failed above, using whatever phase data the eclipse already
         // holds.
         updateDetails();
      }
      catch ( Exception e ) {
         e.printStackTrace();
      }

      // Canvia el color del text
      setTextGreen();
   }

   /**
    * Losing the provider turns the labels red; onLocationChanged turns them green again on the
    * next fix.
    */
   @Override
   public void onProviderDisabled ( String s ) {

      setTextRed();
   }

   /**
    * Colours the labels directly when both exist; otherwise it stores the colour in textColor for
    * setupScene to apply.
    */
   final void setTextGreen () {
      if ( localityView != null && gpsView != null ) {
         localityView.setTextColor( Color.GREEN );
         gpsView.setTextColor( Color.GREEN );
      }
      else {
         textColor = Color.GREEN;
      }
   }

   /**
    * Works like setTextGreen with red, including the deferred textColor path.
    */
   final void setTextRed () {
      if ( localityView != null && gpsView != null ) {
         localityView.setTextColor( Color.RED );
         gpsView.setTextColor( Color.RED );
      }
      else {
         textColor = Color.RED;
      }
   }

   @Override
   public void onProviderEnabled ( String s ) {

   }

   @Override
   public void onStatusChanged ( String s, int i, Bundle bundle ) {

   }

   /**
    * Computes the magnitude of the acceleration vector and smooths its changes into shakeLevel;
    * large swings set needsRefresh.
    */
   @Override
   public void onSensorChanged ( SensorEvent sensorEvent ) {

      // Comprova el tipus d'event
      Sensor source = sensorEvent.sensor;

      // Capta l'acceleròmetre
      if ( source.getType() == Sensor.TYPE_ACCELEROMETER ) {

         // Obté les dades de l'acceleròmetre
         float x, y, z;

         // Obté les dades
         float[] values = sensorEvent.values.clone();

         // Detecció de sacsejades
         x = values[ 0 ];
         // The values array is copied before it is read, so these components do not change
         // underneath this calculation.
         y = values[ 1 ];
         z = values[ 2 ];

         // The previous magnitude is kept before the new one is computed, so delta is the change
         // between consecutive readings.
         previousAcceleration = currentAcceleration;
         currentAcceleration = ( float ) Math.sqrt( x * x + y * y + z * z );
         float delta = currentAcceleration - previousAcceleration;
         // Worked case: from rest at 9.81 a jolt to 12.0 gives delta 2.19 and a level of 2.19,
         // above 1.5. Returning to 9.81 gives 0.9 × 2.19 − 2.19 = −0.219.
         shakeLevel = shakeLevel * 0.9f + delta;

         // Llindar a partir del qual cal refrescar
         if ( Math.abs( shakeLevel ) > 1.5 ) {
            // The absolute value is tested, so a sharp drop in magnitude counts as well as a rise.
            needsRefresh = Boolean.TRUE;
         }
      }
   }

   @Override
   public void onAccuracyChanged ( Sensor sensor, int i ) {

   }

   /**
    * Removes the location updates, the runnable and the sensor listener. Without tracking those
    * managers are null, and the catch absorbs the exception.
    */
   @Override
   protected void onPause () {

      super.onPause();

      try {
         // If removeUpdates throws on a null manager, the two calls after it are skipped too.
         locationManager.removeUpdates( this );
         handler.removeCallbacks( locationRunnable );
         sensorManager.unregisterListener( this );
      }
      catch ( Exception e ) {
         e.printStackTrace();
      }
   }

   /**
    * Re-registers tracking when enabled and then chooses the build path from network state: online
    * through LoadTimezoneTask, offline either directly or after a one-time warning dialog.
    */
   @Override
   protected void onResume () {
      super.onResume();

      // Limita els decimals
      Angle.precision = 0;

      // With tracking on, the accelerometer is registered and GPS is requested again after the
      // pause removed both.
      if ( Settings.trackerEnabled ) {
         // Atura el procés periòdic
         handler.removeCallbacks( locationRunnable );

         // Registra l'acceleròmetre
         sensorManager.registerListener( this, accelerometer, SensorManager.SENSOR_DELAY_UI );

         // The manager is fetched here because setupScene, which also assigns it, may not have run
         // yet for this instance.
         locationManager = ( LocationManager ) getSystemService( Context.LOCATION_SERVICE );

         // Prepara el gestor de localització
         // Asks for every GPS fix (0 ms, 0 m) until setupScene registers the same listener with
         // wider limits. Without a location permission the screen is built for the place as is.
         if ( ContextCompat.checkSelfPermission( this, Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission( this, Manifest.permission.ACCESS_COARSE_LOCATION ) == PackageManager.PERMISSION_GRANTED ) {
            locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 0, 0, this );

            // Set so that a refresh is pending as soon as tracking resumes.
            needsRefresh = Boolean.TRUE;
            // On the first resume setupScene has not yet assigned locationRunnable, so this posts
            // whatever the field holds at this point.
            handler.postDelayed( locationRunnable, 1 );
         }
      }

      // Comprova si estem connectats a la xarxa
      ConnectivityManager cm = ( ConnectivityManager ) context.getSystemService( Context.CONNECTIVITY_SERVICE );
      // getActiveNetworkInfo can return null with no network, and that counts as offline.
      NetworkInfo netInfo = cm.getActiveNetworkInfo();
      // Connecting counts as connected, so the time zone task can start before the link is fully
      // up.
      boolean connected = ( netInfo != null && netInfo.isConnectedOrConnecting() );
      // Online, the screen is built only after LoadTimezoneTask sets Settings.timeZone; offline,
      // it is built with the zone already held or after the warning.
      if ( connected ) {

         // Inicia la càrrega de la zona horaria
         new CircumstanciesLocals.LoadTimezoneTask( this ).execute();

         // Permetrem que mostre l'error de connexió
         AppState.errorShown = false;
      }
      else {
         // Offline after the warning has been shown: build with whatever Settings.timeZone already
         // holds.
         if ( AppState.errorShown ) {
            // Prepara l'escena
            setupScene();

            // Carrega les dades
            try {
               updateDetails();
            }
            catch ( Exception e ) {
               e.printStackTrace();
            }
         }
         else {
            // The flag is set before the dialog is shown, so the next offline resume builds
            // directly; a later online resume clears it again.
            AppState.errorShown = true;

            // Mostra el missatge d'advertència
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( context );
            alertDialogBuilder.setTitle( context.getResources().getString( R.string.warning ) );
            // The two strings are joined with a carriage return.
            alertDialogBuilder.setMessage( context.getResources().getString( R.string.noConnexio ) + "\r" + context.getResources().getString( R.string.tuDefecte ) );

            // UtcTimeZoneClickListener receives this activity to handle the OK button.
            alertDialogBuilder.setPositiveButton( context.getString( R.string.ok ), new UtcTimeZoneClickListener( this ) );

            alertDialogBuilder.setIcon( android.R.drawable.ic_dialog_alert );

            // Mostra el missatge
            AlertDialog dialog = alertDialogBuilder.create();
            dialog.show();
         }
      }
   }

   /**
    * Cancels the star load and stops tracking; the empty catch absorbs the null managers when
    * tracking is off.
    */
   @Override
   public void onStop() {
      super.onStop();

      // Atura la tasca en segon pla
      if ( backgroundTask != null ) {
         // cancel(true) also interrupts the task's thread if it is still running.
         backgroundTask.cancel( true );
      }

      try {
         locationManager.removeUpdates( this );
         handler.removeCallbacks( locationRunnable );
         sensorManager.unregisterListener( this );
      }
      catch ( Exception e ) {
      }
   }

   /**
    * Repeats the onStop cleanup, so a destroy that follows a stop cancels the task and stops
    * tracking again.
    */
   @Override
   public void onDestroy () {

      super.onDestroy();

      // Atura la tasca en segon pla
      if ( backgroundTask != null ) {
         backgroundTask.cancel( true );
      }

      try {
         locationManager.removeUpdates( this );
         handler.removeCallbacks( locationRunnable );
         sensorManager.unregisterListener( this );
      }
      catch ( Exception e ) {
      }
   }

   /**
    * Returns false, so popup menu clicks are left unhandled here.
    */
   @Override
   public boolean onMenuItemClick ( MenuItem menuItem ) {

      return false;
   }

}
