/*
 * Shows a list of eclipses and transits chosen by year range, by Saros series or from the local
 * event list, and turns a tapped row into a fully built event object. onCreate reads the screen's
 * extras and starts LoadEclipsesTask, which walks AppState.localEclipses or AppState.eventList in
 * the background. It fills parallel lists of labels, Julian day tokens and type codes, plus, in
 * global mode, indexes back into eventList. Its onPostExecute copies the labels into labelArray
 * and posts to AdapterUpdateHandler, which installs an EclipseListAdapter on the main thread. On a
 * tap, onItemClick uses the row's type code to set Settings.eventType and to pick one of three
 * static loaders; the loader reads that token's rows from SQLite tables and stores the result in
 * the static currentEclipse before a details screen opens. startComputation later finishes that
 * stored event on a background task chosen by Settings.eventType.
 */
package com.main;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import calcEclipsi2.src.R;

import astro.Angle;
import astro.Position;
import eclipse.BaseEphemeris;
import eclipse.EclipseCalculator;
import eclipse.SatelliteTrack;
import eclipse.SolarEclipse;
import utils.Angles;
import utils.DeltaT;
import utils.JulianDate;
import utils.NamedCode;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * La classe <CODE>LlistaEclipsis</CODE> informa de les dates, hores i tipus
 * d'eclipsis o altres esdeveniments per un rang d'anys determinat.
 */

public class LlistaEclipsis extends AppCompatActivity
                            implements OnItemClickListener, androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener {

  /**
   * Holds the task from the latest startComputation call; each call replaces it with a freshly
   * executed ComputeEclipseTask.
   */
  public static AsyncTask<Void, Void, String> computeTask;

  /** 
   *  L'esdeveniment seleccionat per ser usat en la resta d'activitats.
   */

  public static BaseEphemeris currentEclipse;

  /**
   * First token (the Julian day string) of every listed row, in display order. onPreExecute swaps
   * in a new list on each load, so a reference taken earlier keeps the previous load's tokens.
   */
  public static ArrayList<String> selectedTokens = new ArrayList<String>(); 

  /**
   * Two-line display text per row; entry i here, in selectedTokens and in eclipseItems describe
   * the same row.
   */
  private ArrayList<String> labels = new ArrayList<String>();
  /**
   * Each entry pairs an AppState.eventList string with the type code returned by
   * BaseEphemeris.parseCode. In the adapter the code picks the row icon, and in onItemClick it
   * picks the loader.
   */
  private ArrayList<NamedCode> eclipseItems= new ArrayList<NamedCode>();  
  
  /**
   * startYear and endYear bound the global list inclusively. saros holds a series number, or
   * Integer.MIN_VALUE when this screen is not a Saros list.
   */
  private int startYear, endYear, saros;
  /**
   * Array copy of labels built in onPostExecute; the adapter's row count comes from its length.
   */
  private String labelArray[]=null;
  /**
   * localOnly true lists AppState.localEclipses; false lists AppState.eventList filtered by years,
   * future dates or Saros. Both flags are overwritten from the extras in onCreate.
   */
  private boolean localOnly = true, futureOnly;

  private ListView listView=null;
  /**
   * Set to this activity in onCreate; onItemClick passes it when starting the local details
   * screen.
   */
  private Context context=null;

  /**
   *  Obté un element d'eclipsi de Lluna pel paràmetre especificat.
   *  @param eventToken Representació textual del moment d'un esdeveniment global i
   *                    que l'identifica.
   *  @return L'element que correspon al paràmetre d'entrada.
   */
  
  public static EclipseCalculator loadLunarEclipse(String eventToken) throws Exception {
    // The three loaders share one class-level lock because each one resets the shared Angles
    // epoch, nutation and obliquity and the shared DeltaT current value. Without it, a
    // second load could change those values while the first is still building its event.
    synchronized(LlistaEclipsis.class) {
      // Two cursors are used: one on cataleg_lluna for dates and catalog values, one on
      // bessel_lluna for the polynomial coefficients, both keyed by the same token.
      String query, qbessel;
      Cursor cursor, cbessel;
      JulianDate te, tcent;           
      int lsos, lsari, lsaro;
      double delta1, delta2, kpom, kdec;
      double magp, lsaq, ascp;
      EclipseCalculator lunarEclipse;
      // Fourteen arrays of five coefficients each. Array k takes the five consecutive columns
      // starting at 4 + 5k, so, for example, M3[2] comes from column 4 + 15 + 2 = 21.
      double besselIncl, besselOfe, M0[]={0., 0., 0., 0., 0.}, M1[]={0., 0., 0., 0., 0.}; 
      double M2[]={0., 0., 0., 0., 0.}, M3[]={0., 0., 0., 0., 0.}, M4[]={0., 0., 0., 0., 0.}; 
      double M5[]={0., 0., 0., 0., 0.}, M6[]={0., 0., 0., 0., 0.}, M7[]={0., 0., 0., 0., 0.};
      double M8[]={0., 0., 0., 0., 0.}, M9[]={0., 0., 0., 0., 0.}, M10[]={0., 0., 0., 0., 0.};
      double M11[]={0., 0., 0., 0., 0.}, M12[]={0., 0., 0., 0., 0.}, M13[]={0., 0., 0., 0., 0.};
      // I1 holds two dates and I4 four; setState receives both arrays together.
      JulianDate I1[]=new JulianDate[2];
      JulianDate I4[]=new JulianDate[4]; 
      
      // Extreu de la taula cataleg_lluna les dades i paràmetres corresponents.
      
      query = "SELECT * FROM cataleg_lluna WHERE DJ = ?";
      // The token is bound as a query argument and compared with the DJ column, so it must match
      // the stored text exactly.
      cursor = AppState.database.rawQuery(query, new String[] {eventToken});     
      // The boolean result is not checked. When no row matches, the cursor stays before the first
      // row, the next getString throws, and the exception leaves this method.
      cursor.moveToNext();   
      // kpom (column 11) is the catalog value used as deltaT when kdec (column 12) is 9000 or
      // more; kdec only chooses between the two sources.
      kpom = Double.parseDouble(cursor.getString(11));    
      kdec = Double.parseDouble(cursor.getString(12));
      // te and tcent are built from the same column 1 value, as two separate objects.
      te = new JulianDate(Double.parseDouble(cursor.getString(1)), EclipseContract.utcZone, Settings.languageCode);
      tcent = new JulianDate(Double.parseDouble(cursor.getString(1)), EclipseContract.utcZone, Settings.languageCode);

      // Creació instància. i emmagatzematge de les seves dades fonamentals

      lsos = Integer.parseInt(cursor.getString(3));
      lsari = Integer.parseInt(cursor.getString(4));
      lsaro = Integer.parseInt(cursor.getString(5));
      magp = Double.parseDouble(cursor.getString(7));                  
      ascp = Double.parseDouble(cursor.getString(8));          
      lsaq = Double.parseDouble(cursor.getString(6));
      delta1 = Double.parseDouble(cursor.getString(9)); 
      delta2 = Double.parseDouble(cursor.getString(10));
      // I1 takes columns 13 and 18, while I4 takes the four columns in between (14 to 17), in that
      // order.
      I1[0] = new JulianDate(Double.parseDouble(cursor.getString(13)), EclipseContract.utcZone, Settings.languageCode);
      I1[1] = new JulianDate(Double.parseDouble(cursor.getString(18)), EclipseContract.utcZone, Settings.languageCode);        
      I4[0] = new JulianDate(Double.parseDouble(cursor.getString(14)), EclipseContract.utcZone, Settings.languageCode);
      I4[1] = new JulianDate(Double.parseDouble(cursor.getString(15)), EclipseContract.utcZone, Settings.languageCode);
      I4[2] = new JulianDate(Double.parseDouble(cursor.getString(16)), EclipseContract.utcZone, Settings.languageCode);
      I4[3] = new JulianDate(Double.parseDouble(cursor.getString(17)), EclipseContract.utcZone, Settings.languageCode);
        
      // The kind string is catalog column 2 plus the suffix "L"; the same suffix pattern is "S"
      // for solar rows and "M" or "V" for transits.
      lunarEclipse = new EclipseCalculator(te, tcent, cursor.getString(2) + "L", lsos, lsari, lsaro, magp, ascp, 
                                           lsaq, kpom, kdec, delta1, delta2, Settings.languageCode);
      // The contact dates are stored before the shared angle values are updated and before any
      // polynomial is set.
      lunarEclipse.setState(I1, I4);
      
      // All three Angles updates use te's Julian day, and they run before initModels is called
      // further down.
      double jd = te.getJulianDay();
      Angles.updateEpoch(jd);
      Angles.updateNutation(jd);
      Angles.updateObliquity(jd);
      
      // A second query on bessel_lluna with the same token; its row supplies the coefficients.
      qbessel = "SELECT * FROM bessel_lluna WHERE DJ = ?";    
      cbessel = AppState.database.rawQuery(qbessel, new String[] {eventToken});
      
      cbessel.moveToNext();
      // Column 2 and column 3 are read once and passed unchanged with every one of the fourteen
      // polynomials.
      besselOfe = Double.parseDouble(cbessel.getString(2));
      besselIncl = Double.parseDouble(cbessel.getString(3));
   
      M0[0] = Double.parseDouble(cbessel.getString(4));        
      M0[1] = Double.parseDouble(cbessel.getString(5));
      M0[2] = Double.parseDouble(cbessel.getString(6));
      M0[3] = Double.parseDouble(cbessel.getString(7));
      M0[4] = Double.parseDouble(cbessel.getString(8));
          
      M1[0] = Double.parseDouble(cbessel.getString(9));
      M1[1] = Double.parseDouble(cbessel.getString(10));
      M1[2] = Double.parseDouble(cbessel.getString(11));
      M1[3] = Double.parseDouble(cbessel.getString(12));
      M1[4] = Double.parseDouble(cbessel.getString(13));
          
      M2[0] = Double.parseDouble(cbessel.getString(14));
      M2[1] = Double.parseDouble(cbessel.getString(15));
      M2[2] = Double.parseDouble(cbessel.getString(16));
      M2[3] = Double.parseDouble(cbessel.getString(17));
      M2[4] = Double.parseDouble(cbessel.getString(18));
          
      M3[0] = Double.parseDouble(cbessel.getString(19));
      M3[1] = Double.parseDouble(cbessel.getString(20));
      M3[2] = Double.parseDouble(cbessel.getString(21));
      M3[3] = Double.parseDouble(cbessel.getString(22));
      M3[4] = Double.parseDouble(cbessel.getString(23));
          
      M4[0] = Double.parseDouble(cbessel.getString(24));
      M4[1] = Double.parseDouble(cbessel.getString(25));
      M4[2] = Double.parseDouble(cbessel.getString(26));
      M4[3] = Double.parseDouble(cbessel.getString(27));
      M4[4] = Double.parseDouble(cbessel.getString(28));

      M5[0] = Double.parseDouble(cbessel.getString(29));
      M5[1] = Double.parseDouble(cbessel.getString(30));
      M5[2] = Double.parseDouble(cbessel.getString(31));
      M5[3] = Double.parseDouble(cbessel.getString(32));
      M5[4] = Double.parseDouble(cbessel.getString(33));

      M6[0] = Double.parseDouble(cbessel.getString(34));
      M6[1] = Double.parseDouble(cbessel.getString(35));
      M6[2] = Double.parseDouble(cbessel.getString(36));
      M6[3] = Double.parseDouble(cbessel.getString(37));
      M6[4] = Double.parseDouble(cbessel.getString(38));

      M7[0] = Double.parseDouble(cbessel.getString(39));
      M7[1] = Double.parseDouble(cbessel.getString(40));
      M7[2] = Double.parseDouble(cbessel.getString(41));
      M7[3] = Double.parseDouble(cbessel.getString(42));
      M7[4] = Double.parseDouble(cbessel.getString(43));

      M8[0] = Double.parseDouble(cbessel.getString(44));
      M8[1] = Double.parseDouble(cbessel.getString(45));
      M8[2] = Double.parseDouble(cbessel.getString(46));
      M8[3] = Double.parseDouble(cbessel.getString(47));
      M8[4] = Double.parseDouble(cbessel.getString(48));

      M9[0] = Double.parseDouble(cbessel.getString(49));
      M9[1] = Double.parseDouble(cbessel.getString(50));
      M9[2] = Double.parseDouble(cbessel.getString(51));
      M9[3] = Double.parseDouble(cbessel.getString(52));
      M9[4] = Double.parseDouble(cbessel.getString(53));

      M10[0] = Double.parseDouble(cbessel.getString(54));
      M10[1] = Double.parseDouble(cbessel.getString(55));
      M10[2] = Double.parseDouble(cbessel.getString(56));
      M10[3] = Double.parseDouble(cbessel.getString(57));
      M10[4] = Double.parseDouble(cbessel.getString(58));

      M11[0] = Double.parseDouble(cbessel.getString(59));
      M11[1] = Double.parseDouble(cbessel.getString(60));
      M11[2] = Double.parseDouble(cbessel.getString(61));
      M11[3] = Double.parseDouble(cbessel.getString(62));
      M11[4] = Double.parseDouble(cbessel.getString(63));

      M12[0] = Double.parseDouble(cbessel.getString(64));
      M12[1] = Double.parseDouble(cbessel.getString(65));
      M12[2] = Double.parseDouble(cbessel.getString(66));
      M12[3] = Double.parseDouble(cbessel.getString(67));
      M12[4] = Double.parseDouble(cbessel.getString(68));
      
      M13[0] = Double.parseDouble(cbessel.getString(69));
      M13[1] = Double.parseDouble(cbessel.getString(70));
      M13[2] = Double.parseDouble(cbessel.getString(71));
      M13[3] = Double.parseDouble(cbessel.getString(72));
      M13[4] = Double.parseDouble(cbessel.getString(73));
      
      // Polynomial index k receives array Mk, from 0 to 13.
      lunarEclipse.setPolynomial(0, M0, besselOfe, besselIncl);
      lunarEclipse.setPolynomial(1, M1, besselOfe, besselIncl);
      lunarEclipse.setPolynomial(2, M2, besselOfe, besselIncl);
      lunarEclipse.setPolynomial(3, M3, besselOfe, besselIncl);
      lunarEclipse.setPolynomial(4, M4, besselOfe, besselIncl);
      lunarEclipse.setPolynomial(5, M5, besselOfe, besselIncl);
      lunarEclipse.setPolynomial(6, M6, besselOfe, besselIncl);
      lunarEclipse.setPolynomial(7, M7, besselOfe, besselIncl);
      lunarEclipse.setPolynomial(8, M8, besselOfe, besselIncl);
      lunarEclipse.setPolynomial(9, M9, besselOfe, besselIncl);
      lunarEclipse.setPolynomial(10, M10, besselOfe, besselIncl);
      lunarEclipse.setPolynomial(11, M11, besselOfe, besselIncl);
      lunarEclipse.setPolynomial(12, M12, besselOfe, besselIncl);
      lunarEclipse.setPolynomial(13, M13, besselOfe, besselIncl);
          
      // Runs only after all fourteen polynomials have been set.
      lunarEclipse.initModels();
      cbessel.close();
      cursor.close();
      
      // Si la dada del catàleg és inferior a 9000 el valor es calcula i s'arrodoneix
      // a una dècima; si no, s'usa el valor del catàleg.
   
      if (kdec < 9000.) {
        // Truncates to one decimal, not rounds: 69.37 becomes 693.7, then 693 as int, then 69.3.
        // For negative values the int cast moves toward zero, so -12.37 gives -12.3.
        lunarEclipse.deltaT = Double.valueOf((double)( (int)( DeltaT.getInstance().valueFor(lunarEclipse.position.getJulianDay()) * 10.) ) / 10.);
      }
      else { 
        // The catalog value comes from kpom, the column read before kdec.
        lunarEclipse.deltaT = kpom;
      }
      // The cache's current value is set only after deltaT is final, whichever branch
      // produced it.
      DeltaT.getInstance().setCurrent(lunarEclipse.deltaT);
      return lunarEclipse;
    }
  }
  
  /**
   * Obté un element de tipus 'SolarEclipse' pels paràmetres especificats.
   * @param eventToken Representació textual del moment d'un esdeveniment global i
   *                    que l'identifica.
   * @param withoutLimits Si val <code>true</code> aquest mètode no estableix
   *                      els contactes.
   * @return L'element que correspon al paràmetre d'entrada.
   */

  public static SolarEclipse loadSolarEclipse(String eventToken,
  		                                        boolean withoutLimits) throws Exception {
    // Same class lock as loadLunarEclipse, so the three loaders never update the Angles or DeltaT
    // state at the same time.
    synchronized(LlistaEclipsis.class) {
      String query, qbessel, qbounds, kind;
      Cursor cursor, cbessel, cbounds;    
      JulianDate t, t1;
      int lsos, lsari, lsaro;
      double delta1, delta2, kpom, kdec;
      Position point;
      SolarEclipse solarEclipse;
      double besselIncl, besselOfe;
      double a2, b2;
      double M0[]={0., 0., 0., 0., 0.}, M1[]={0., 0., 0., 0., 0.}; 
      double M2[]={0., 0., 0., 0., 0.}, M3[]={0., 0., 0., 0., 0.}, M4[]={0., 0., 0., 0., 0.}; 
      double M5[]={0., 0., 0., 0., 0.}, M6[]={0., 0., 0., 0., 0.}, M7[]={0., 0., 0., 0., 0.};
      double M8[]={0., 0., 0., 0., 0.}, M9[]={0., 0., 0., 0., 0.}, M10[]={0., 0., 0., 0., 0.};
      double M11[]={0., 0., 0., 0., 0.}, M12[]={0., 0., 0., 0., 0.}, M13[]={0., 0., 0., 0., 0.};
      
      // Here both contact arrays hold four dates; they are filled only when withoutLimits is
      // false.
      JulianDate I1[]=new JulianDate[4];
      JulianDate I4[]=new JulianDate[4]; 
      
      query = "SELECT * FROM cataleg_sol WHERE DJ = ?";
      cursor = AppState.database.rawQuery(query, new String[] {eventToken});   
      
      cursor.moveToNext();   
      // kpom (column 8) and kdec (column 9) play the same roles as in the lunar loader.
      kpom = Double.parseDouble(cursor.getString(8));
      kdec = Double.parseDouble(cursor.getString(9));
      
      // t1 comes from column 1 and drives the Angles updates; t comes from column 14 and is passed
      // as the constructor's second date.
      t1 = new JulianDate(Double.parseDouble(cursor.getString(1)), EclipseContract.utcZone, Settings.languageCode);
      t = new JulianDate(Double.parseDouble(cursor.getString(14)), EclipseContract.utcZone, Settings.languageCode);
      // Column 2 plus "S"; the a2/b2 test and the hybrid test further down both compare against
      // this full string.
      kind = cursor.getString(2) + "S";
      
      // Creació instància eclipsi solar.    
      
      lsos = Integer.parseInt(cursor.getString(3));
      lsari = Integer.parseInt(cursor.getString(4));
      lsaro = Integer.parseInt(cursor.getString(5));
      // delta1 is read from column 7 and delta2 from column 6, the reverse of their column order.
      delta1 = Double.parseDouble(cursor.getString(7));
      delta2 = Double.parseDouble(cursor.getString(6));
      
      // Catalog columns 10 and 11 hold degrees; both are converted to radians before becoming the
      // Position's angles.
      point = new Position(new Angle(Math.toRadians(Double.parseDouble(cursor.getString(10)))),
                           new Angle(Math.toRadians(Double.parseDouble(cursor.getString(11)))));
         
      // a2 and b2 stay 0 unless the test below reads them; they go to setObserver with the
      // position.
      a2 = 0.;
      b2 = 0.;

      // The two extra values are read only when the kind's code is not 1 and the kind is neither
      // "T*S" nor "A*S". For example, kind "T*S" skips columns 23 and 24 and keeps both values at
      // 0.
      if(!(BaseEphemeris.parseCode(kind, Settings.languageCode) == 1 ||
    		   kind.equals("T*S") || kind.equals("A*S"))) {
    	  a2 = Double.parseDouble(cursor.getString(23));
    	  b2 = Double.parseDouble(cursor.getString(24));
      }
      
      // The constructor takes t1 and t in that order, followed by the Saros integers, the two
      // deltas and kpom and kdec.
      solarEclipse = new SolarEclipse(t1, t, kind, lsos, lsari, lsaro,
                                      delta1, delta2, kpom, kdec, Settings.languageCode);
      
      double jd = t1.getJulianDay();
      Angles.updateEpoch(jd);
      Angles.updateNutation(jd);
      Angles.updateObliquity(jd);
	      
      // With withoutLimits true, columns 15 to 22 are not read and setState is never called, so
      // the event keeps whatever contact state its constructor gave it.
      if(!withoutLimits) {  
        // I1 takes columns 15, 21, 22 and 16 in that order; I4 takes columns 17 to 20.
        I1[0]= new JulianDate(Double.parseDouble(cursor.getString(15)), EclipseContract.utcZone, Settings.languageCode);
        I1[1]= new JulianDate(Double.parseDouble(cursor.getString(21)), EclipseContract.utcZone, Settings.languageCode);        
        I1[2]= new JulianDate(Double.parseDouble(cursor.getString(22)), EclipseContract.utcZone, Settings.languageCode);        
        I1[3]= new JulianDate(Double.parseDouble(cursor.getString(16)), EclipseContract.utcZone, Settings.languageCode);      
        I4[0]= new JulianDate(Double.parseDouble(cursor.getString(17)), EclipseContract.utcZone, Settings.languageCode);
        I4[1]= new JulianDate(Double.parseDouble(cursor.getString(18)), EclipseContract.utcZone, Settings.languageCode);        
        I4[2]= new JulianDate(Double.parseDouble(cursor.getString(19)), EclipseContract.utcZone, Settings.languageCode);        
        I4[3]= new JulianDate(Double.parseDouble(cursor.getString(20)), EclipseContract.utcZone, Settings.languageCode);      
  	  
        solarEclipse.setState(I1, I4);                             // Definició contactes.
      }
      
      // Polynomial rows come from bessel_sol, with the same column layout as the lunar table.
      qbessel = "SELECT * FROM bessel_sol WHERE DJ = ?";    
      cbessel = AppState.database.rawQuery(qbessel, new String[] {eventToken});
      
      cbessel.moveToNext();
      besselOfe = Double.parseDouble(cbessel.getString(2));
      besselIncl = Double.parseDouble(cbessel.getString(3));
   
      M0[0]=Double.parseDouble(cbessel.getString(4));        
      M0[1]=Double.parseDouble(cbessel.getString(5));
      M0[2]=Double.parseDouble(cbessel.getString(6));
      M0[3]=Double.parseDouble(cbessel.getString(7));
      M0[4]=Double.parseDouble(cbessel.getString(8));
          
      M1[0]=Double.parseDouble(cbessel.getString(9));
      M1[1]=Double.parseDouble(cbessel.getString(10));
      M1[2]=Double.parseDouble(cbessel.getString(11));
      M1[3]=Double.parseDouble(cbessel.getString(12));
      M1[4]=Double.parseDouble(cbessel.getString(13));
          
      M2[0]=Double.parseDouble(cbessel.getString(14));
      M2[1]=Double.parseDouble(cbessel.getString(15));
      M2[2]=Double.parseDouble(cbessel.getString(16));
      M2[3]=Double.parseDouble(cbessel.getString(17));
      M2[4]=Double.parseDouble(cbessel.getString(18));
          
      M3[0]=Double.parseDouble(cbessel.getString(19));
      M3[1]=Double.parseDouble(cbessel.getString(20));
      M3[2]=Double.parseDouble(cbessel.getString(21));
      M3[3]=Double.parseDouble(cbessel.getString(22));
      M3[4]=Double.parseDouble(cbessel.getString(23));
          
      M4[0]=Double.parseDouble(cbessel.getString(24));
      M4[1]=Double.parseDouble(cbessel.getString(25));
      M4[2]=Double.parseDouble(cbessel.getString(26));
      M4[3]=Double.parseDouble(cbessel.getString(27));
      M4[4]=Double.parseDouble(cbessel.getString(28));

      M5[0]=Double.parseDouble(cbessel.getString(29));
      M5[1]=Double.parseDouble(cbessel.getString(30));
      M5[2]=Double.parseDouble(cbessel.getString(31));
      M5[3]=Double.parseDouble(cbessel.getString(32));
      M5[4]=Double.parseDouble(cbessel.getString(33));

      M6[0]=Double.parseDouble(cbessel.getString(34));
      M6[1]=Double.parseDouble(cbessel.getString(35));
      M6[2]=Double.parseDouble(cbessel.getString(36));
      M6[3]=Double.parseDouble(cbessel.getString(37));
      M6[4]=Double.parseDouble(cbessel.getString(38));

      M7[0]=Double.parseDouble(cbessel.getString(39));
      M7[1]=Double.parseDouble(cbessel.getString(40));
      M7[2]=Double.parseDouble(cbessel.getString(41));
      M7[3]=Double.parseDouble(cbessel.getString(42));
      M7[4]=Double.parseDouble(cbessel.getString(43));

      M8[0]=Double.parseDouble(cbessel.getString(44));
      M8[1]=Double.parseDouble(cbessel.getString(45));
      M8[2]=Double.parseDouble(cbessel.getString(46));
      M8[3]=Double.parseDouble(cbessel.getString(47));
      M8[4]=Double.parseDouble(cbessel.getString(48));

      M9[0]=Double.parseDouble(cbessel.getString(49));
      M9[1]=Double.parseDouble(cbessel.getString(50));
      M9[2]=Double.parseDouble(cbessel.getString(51));
      M9[3]=Double.parseDouble(cbessel.getString(52));
      M9[4]=Double.parseDouble(cbessel.getString(53));

      M10[0]=Double.parseDouble(cbessel.getString(54));
      M10[1]=Double.parseDouble(cbessel.getString(55));
      M10[2]=Double.parseDouble(cbessel.getString(56));
      M10[3]=Double.parseDouble(cbessel.getString(57));
      M10[4]=Double.parseDouble(cbessel.getString(58));

      M11[0]=Double.parseDouble(cbessel.getString(59));
      M11[1]=Double.parseDouble(cbessel.getString(60));
      M11[2]=Double.parseDouble(cbessel.getString(61));
      M11[3]=Double.parseDouble(cbessel.getString(62));
      M11[4]=Double.parseDouble(cbessel.getString(63));

      M12[0]=Double.parseDouble(cbessel.getString(64));
      M12[1]=Double.parseDouble(cbessel.getString(65));
      M12[2]=Double.parseDouble(cbessel.getString(66));
      M12[3]=Double.parseDouble(cbessel.getString(67));
      M12[4]=Double.parseDouble(cbessel.getString(68));
      
      M13[0]=Double.parseDouble(cbessel.getString(69));
      M13[1]=Double.parseDouble(cbessel.getString(70));
      M13[2]=Double.parseDouble(cbessel.getString(71));
      M13[3]=Double.parseDouble(cbessel.getString(72));
      M13[4]=Double.parseDouble(cbessel.getString(73));
      
      solarEclipse.setPolynomial(0,M0, besselOfe, besselIncl);
      solarEclipse.setPolynomial(1,M1, besselOfe, besselIncl);
      solarEclipse.setPolynomial(2,M2, besselOfe, besselIncl);
      solarEclipse.setPolynomial(3,M3, besselOfe, besselIncl);
      solarEclipse.setPolynomial(4,M4, besselOfe, besselIncl);
      solarEclipse.setPolynomial(5,M5, besselOfe, besselIncl);
      solarEclipse.setPolynomial(6,M6, besselOfe, besselIncl);
      solarEclipse.setPolynomial(7,M7, besselOfe, besselIncl);
      solarEclipse.setPolynomial(8,M8, besselOfe, besselIncl);
      solarEclipse.setPolynomial(9,M9, besselOfe, besselIncl);
      solarEclipse.setPolynomial(10,M10, besselOfe, besselIncl);
      solarEclipse.setPolynomial(11,M11, besselOfe, besselIncl);
      solarEclipse.setPolynomial(12,M12, besselOfe, besselIncl);
      solarEclipse.setPolynomial(13,M13, besselOfe, besselIncl);
      
      solarEclipse.initModels();
      // Called after initModels, with the catalog point and the a2 and b2 values chosen above.
      solarEclipse.setObserver(point, a2, b2);
      
      // linies_sol is matched on its DJMAX column, not DJ, using the same token.
      qbounds = "SELECT * FROM linies_sol WHERE DJMAX = ?";    
      cbounds = AppState.database.rawQuery(qbounds, new String[] {eventToken});

      // As with the other cursors, a missing row makes the next getString throw.
      cbounds.moveToNext();
         
      // linies_sol layout: columns 2-3 go to the central line's times, and columns 4-7 to its
      // latitudes and longitudes. Columns 8-31 hold six rows of four values each: the times,
      // latitudes and longitudes of the penumbra limits, then those of the umbra limits.
      solarEclipse.setCentralLineTimes(Double.parseDouble(cbounds.getString(2)), Double.parseDouble(cbounds.getString(3)));
     
      solarEclipse.setCentralLineLatitudes(Double.parseDouble(cbounds.getString(4)), Double.parseDouble(cbounds.getString(5)));
      solarEclipse.setCentralLineLongitudes(Double.parseDouble(cbounds.getString(6)), Double.parseDouble(cbounds.getString(7)));
    
      solarEclipse.setPenumbraLimitTimes(Double.parseDouble(cbounds.getString(8)), Double.parseDouble(cbounds.getString(9)),
    		         Double.parseDouble(cbounds.getString(10)), Double.parseDouble(cbounds.getString(11)));
      solarEclipse.setPenumbraLimitLatitudes(Double.parseDouble(cbounds.getString(12)), Double.parseDouble(cbounds.getString(13)),
    	  	         Double.parseDouble(cbounds.getString(14)), Double.parseDouble(cbounds.getString(15)));
      solarEclipse.setPenumbraLimitLongitudes(Double.parseDouble(cbounds.getString(16)), Double.parseDouble(cbounds.getString(17)),
    		     Double.parseDouble(cbounds.getString(18)), Double.parseDouble(cbounds.getString(19)));
  
      solarEclipse.setUmbraLimitTimes(Double.parseDouble(cbounds.getString(20)), Double.parseDouble(cbounds.getString(21)),
    		       Double.parseDouble(cbounds.getString(22)), Double.parseDouble(cbounds.getString(23)));
      solarEclipse.setUmbraLimitLatitudes(Double.parseDouble(cbounds.getString(24)), Double.parseDouble(cbounds.getString(25)),
    		   Double.parseDouble(cbounds.getString(26)), Double.parseDouble(cbounds.getString(27)));
      solarEclipse.setUmbraLimitLongitudes(Double.parseDouble(cbounds.getString(28)), Double.parseDouble(cbounds.getString(29)),
                   Double.parseDouble(cbounds.getString(30)), Double.parseDouble(cbounds.getString(31)));
      
      // Dades addicionals només per als eclipsis híbrids.
      if(kind.equals("A/TS")) {
        // Only kind "A/TS" reads columns 32 to 37, as pairs of times, latitudes and longitudes;
        // every other kind leaves these setters uncalled.
        solarEclipse.setUmbraContactTimes(Double.parseDouble(cbounds.getString(32)), Double.parseDouble(cbounds.getString(33)));
        solarEclipse.setUmbraContactLatitudes(Double.parseDouble(cbounds.getString(34)), Double.parseDouble(cbounds.getString(35)));
        solarEclipse.setUmbraContactLongitudes(Double.parseDouble(cbounds.getString(36)), Double.parseDouble(cbounds.getString(37))); 
      } 
      
      // The three cursors are closed after their last column has been read.
      cbounds.close();
      cbessel.close();
      cursor.close();
      
      // Si la dada del catàleg és inferior a 9000 el valor es calcula i s'arrodoneix
      // a una dècima; si no, s'usa el valor del catàleg.
   
      if (kdec < 9000.) {
        // Same truncation to one decimal as in the lunar loader, applied to the solar event's
        // Julian day.
        solarEclipse.deltaT = Double.valueOf(
                                     (double)((int)(DeltaT.getInstance().valueFor(solarEclipse.position.getJulianDay()) * 10.)) / 10.);
      }
      else { 
        // Catalog value from column 8 (kpom).
        solarEclipse.deltaT = kpom;
      }
      DeltaT.getInstance().setCurrent(solarEclipse.deltaT);
      
      return  solarEclipse;
    }
  } 
  
  /**
   * Obté un element de tipus 'SatelliteTrack' pels paràmetres especificats.
   * @param eventToken Representació textual del moment d'un esdeveniment global i
   *                    que l'identifica.
   * @param type Tipus d'esdeveniment (1: trànsit Mercuri o un altre valor: trànsit Venus).
   * @param withoutLimits Si val <code>true</code> no es llegeixen del catàleg
   *                      els dos primers coeficients.
   * @return L'element que correspon als paràmetres d'entrada.
   */

  public static SatelliteTrack loadTransitEclipse(String eventToken,
		                                              int type,
		                                              boolean withoutLimits) throws Exception {
    // Same class lock as the two eclipse loaders.
    synchronized(LlistaEclipsis.class) {
      // Starts empty and is always replaced by one of the two catalog queries below.
      String query = "", qbessel;
      Cursor cursor, cbessel;
      double delta1, delta2, coef1, coef2;
      double besselIncl, besselOfe;
      double M0[] = {0., 0., 0., 0., 0.}, M1[] = {0., 0., 0., 0., 0.}; 
      double M2[] = {0., 0., 0., 0., 0.}, M3[] = {0., 0., 0., 0., 0.}, M4[] = {0., 0., 0., 0., 0.}; 
      double M5[] = {0., 0., 0., 0., 0.}, M6[] = {0., 0., 0., 0., 0.}, M7[] = {0., 0., 0., 0., 0.};
      double M8[] = {0., 0., 0., 0., 0.}, M9[] = {0., 0., 0., 0., 0.}, M10[] = {0., 0., 0., 0., 0.};
      double M11[] = {0., 0., 0., 0., 0.}, M12[] = {0., 0., 0., 0., 0.}, M13[] = {0., 0., 0., 0., 0.};
      
      SatelliteTrack transit;
      JulianDate te, tcent;
      
      JulianDate I1[] = new JulianDate[4];
      JulianDate I4[] = new JulianDate[4];
  
      // type 1 selects the Mercury tables; any other value, not just 2, selects the Venus tables.
      if (type == 1) {
        query = "SELECT * FROM cataleg_mercuri WHERE DJ = ?";
      }
      else {
        query = "SELECT * FROM cataleg_venus WHERE DJ = ?";
      }
      
      cursor = AppState.database.rawQuery(query, new String[] {eventToken});
      
      cursor.moveToNext();   
      // delta1 (column 5) and delta2 (column 6) also decide deltaT at the end: delta2 chooses and
      // delta1 supplies the catalog value.
      delta1 = Double.parseDouble(cursor.getString(5));
      delta2 = Double.parseDouble(cursor.getString(6));
      
      // te comes from column 1 and tcent from column 8; I1[0] below also reads column 8.
      te = new JulianDate(Double.parseDouble(cursor.getString(1)), EclipseContract.utcZone, Settings.languageCode);
      tcent = new JulianDate(Double.parseDouble(cursor.getString(8)), EclipseContract.utcZone, Settings.languageCode);
      
      // withoutLimits only zeroes the two coefficients from columns 3 and 4; the contact dates
      // below are still read and set.
      if (!withoutLimits) {
        coef1 = Double.parseDouble(cursor.getString(3));
        coef2 = Double.parseDouble(cursor.getString(4));
      }
      else {
        coef1 = 0.;
        coef2 = 0.;
      }
      
      // transit holds a Mercury transit when type is 1, a Venus one otherwise. The kind suffix is
      // "M" or 'V', and the char concatenates the same way as "V".
      if (type == 1) {
        transit = new SatelliteTrack(te, tcent, cursor.getString(2) + "M", coef1, coef2, delta1, delta2, Settings.languageCode);
      }
      else {
        transit = new SatelliteTrack(te, tcent, cursor.getString(2) + 'V', coef1, coef2, delta1, delta2, Settings.languageCode);
      }
      
      // I1 takes columns 8 and 9 in its outer slots, and its two middle slots get the fixed value
      // 9999999.0 instead of catalog data. I4 takes columns 10 to 13.
      I1[0]= new JulianDate(Double.parseDouble(cursor.getString(8)), EclipseContract.utcZone, Settings.languageCode);
      I1[1]= new JulianDate(9999999.0, EclipseContract.utcZone, Settings.languageCode);        
      I1[2]= new JulianDate(9999999.0, EclipseContract.utcZone, Settings.languageCode);        
      I1[3]= new JulianDate(Double.parseDouble(cursor.getString(9)), EclipseContract.utcZone, Settings.languageCode);    
      I4[0]= new JulianDate(Double.parseDouble(cursor.getString(10)), EclipseContract.utcZone, Settings.languageCode);
      I4[1]= new JulianDate(Double.parseDouble(cursor.getString(11)), EclipseContract.utcZone, Settings.languageCode);        
      I4[2]= new JulianDate(Double.parseDouble(cursor.getString(12)), EclipseContract.utcZone, Settings.languageCode);        
      I4[3]= new JulianDate(Double.parseDouble(cursor.getString(13)), EclipseContract.utcZone, Settings.languageCode);    
  	  
      // For transits the contacts are set before the Angles updates, and they are set whatever the
      // value of withoutLimits.
      transit.setState(I1, I4);                             // Definició contactes.
      
      double jd = te.getJulianDay();
      Angles.updateEpoch(jd);
      Angles.updateNutation(jd);
      Angles.updateObliquity(jd);
      
      // The polynomial table follows the same type test as the catalog table: 1 means Mercury,
      // anything else means Venus.
      if (type == 1) {
        qbessel = "SELECT * FROM bessel_mercuri WHERE DJ = ?";
      }
      else {
        qbessel = "SELECT * FROM bessel_venus WHERE DJ = ?";
      }
 
      cbessel = AppState.database.rawQuery(qbessel, new String[] {eventToken});
      
      cbessel.moveToNext();
      besselOfe = Double.parseDouble(cbessel.getString(2));
      besselIncl = Double.parseDouble(cbessel.getString(3));
   
      M0[0] = Double.parseDouble(cbessel.getString(4));        
      M0[1] = Double.parseDouble(cbessel.getString(5));
      M0[2] = Double.parseDouble(cbessel.getString(6));
      M0[3] = Double.parseDouble(cbessel.getString(7));
      M0[4] = Double.parseDouble(cbessel.getString(8));
          
      M1[0] = Double.parseDouble(cbessel.getString(9));
      M1[1] = Double.parseDouble(cbessel.getString(10));
      M1[2] = Double.parseDouble(cbessel.getString(11));
      M1[3] = Double.parseDouble(cbessel.getString(12));
      M1[4] = Double.parseDouble(cbessel.getString(13));
          
      M2[0] = Double.parseDouble(cbessel.getString(14));
      M2[1] = Double.parseDouble(cbessel.getString(15));
      M2[2] = Double.parseDouble(cbessel.getString(16));
      M2[3] = Double.parseDouble(cbessel.getString(17));
      M2[4] = Double.parseDouble(cbessel.getString(18));
          
      M3[0] = Double.parseDouble(cbessel.getString(19));
      M3[1] = Double.parseDouble(cbessel.getString(20));
      M3[2] = Double.parseDouble(cbessel.getString(21));
      M3[3] = Double.parseDouble(cbessel.getString(22));
      M3[4] = Double.parseDouble(cbessel.getString(23));
          
      M4[0] = Double.parseDouble(cbessel.getString(24));
      M4[1] = Double.parseDouble(cbessel.getString(25));
      M4[2] = Double.parseDouble(cbessel.getString(26));
      M4[3] = Double.parseDouble(cbessel.getString(27));
      M4[4] = Double.parseDouble(cbessel.getString(28));

      M5[0] = Double.parseDouble(cbessel.getString(29));
      M5[1] = Double.parseDouble(cbessel.getString(30));
      M5[2] = Double.parseDouble(cbessel.getString(31));
      M5[3] = Double.parseDouble(cbessel.getString(32));
      M5[4] = Double.parseDouble(cbessel.getString(33));

      M6[0] = Double.parseDouble(cbessel.getString(34));
      M6[1] = Double.parseDouble(cbessel.getString(35));
      M6[2] = Double.parseDouble(cbessel.getString(36));
      M6[3] = Double.parseDouble(cbessel.getString(37));
      M6[4] = Double.parseDouble(cbessel.getString(38));

      M7[0] = Double.parseDouble(cbessel.getString(39));
      M7[1] = Double.parseDouble(cbessel.getString(40));
      M7[2] = Double.parseDouble(cbessel.getString(41));
      M7[3] = Double.parseDouble(cbessel.getString(42));
      M7[4] = Double.parseDouble(cbessel.getString(43));

      M8[0] = Double.parseDouble(cbessel.getString(44));
      M8[1] = Double.parseDouble(cbessel.getString(45));
      M8[2] = Double.parseDouble(cbessel.getString(46));
      M8[3] = Double.parseDouble(cbessel.getString(47));
      M8[4] = Double.parseDouble(cbessel.getString(48));

      M9[0] = Double.parseDouble(cbessel.getString(49));
      M9[1] = Double.parseDouble(cbessel.getString(50));
      M9[2] = Double.parseDouble(cbessel.getString(51));
      M9[3] = Double.parseDouble(cbessel.getString(52));
      M9[4] = Double.parseDouble(cbessel.getString(53));

      M10[0] = Double.parseDouble(cbessel.getString(54));
      M10[1] = Double.parseDouble(cbessel.getString(55));
      M10[2] = Double.parseDouble(cbessel.getString(56));
      M10[3] = Double.parseDouble(cbessel.getString(57));
      M10[4] = Double.parseDouble(cbessel.getString(58));

      M11[0] = Double.parseDouble(cbessel.getString(59));
      M11[1] = Double.parseDouble(cbessel.getString(60));
      M11[2] = Double.parseDouble(cbessel.getString(61));
      M11[3] = Double.parseDouble(cbessel.getString(62));
      M11[4] = Double.parseDouble(cbessel.getString(63));

      M12[0] = Double.parseDouble(cbessel.getString(64));
      M12[1] = Double.parseDouble(cbessel.getString(65));
      M12[2] = Double.parseDouble(cbessel.getString(66));
      M12[3] = Double.parseDouble(cbessel.getString(67));
      M12[4] = Double.parseDouble(cbessel.getString(68));
      
      M13[0] = Double.parseDouble(cbessel.getString(69));
      M13[1] = Double.parseDouble(cbessel.getString(70));
      M13[2] = Double.parseDouble(cbessel.getString(71));
      M13[3] = Double.parseDouble(cbessel.getString(72));
      M13[4] = Double.parseDouble(cbessel.getString(73));
      
      transit.setPolynomial(0, M0, besselOfe, besselIncl);
      transit.setPolynomial(1, M1, besselOfe, besselIncl);
      transit.setPolynomial(2, M2, besselOfe, besselIncl);
      transit.setPolynomial(3, M3, besselOfe, besselIncl);
      transit.setPolynomial(4, M4, besselOfe, besselIncl);
      transit.setPolynomial(5, M5, besselOfe, besselIncl);
      transit.setPolynomial(6, M6, besselOfe, besselIncl);
      transit.setPolynomial(7, M7, besselOfe, besselIncl);
      transit.setPolynomial(8, M8, besselOfe, besselIncl);
      transit.setPolynomial(9, M9, besselOfe, besselIncl);
      transit.setPolynomial(10, M10, besselOfe, besselIncl);
      transit.setPolynomial(11, M11, besselOfe, besselIncl);
      transit.setPolynomial(12, M12, besselOfe, besselIncl);
      transit.setPolynomial(13, M13, besselOfe, besselIncl);
      
      // The cursors are closed before initModels here, since the model set-up below needs no more
      // column reads.
      cbessel.close();
      cursor.close();
              
      // initModels must come before setObserver, because the observer position is built from
      // bodyModel's equatorial coordinates at the event's Julian day, turned into horizontal
      // coordinates at that same day.
      transit.initModels();
      transit.setObserver(transit.bodyModel.getEquatorialCoordinates(transit.position.getJulianDay())
                                                 .toHorizontal(transit.position.getJulianDay()),
                               2.131755123E09, 2.131755055E09);
  
      // Si la dada del catàleg és inferior a 9000 el valor es calcula i s'arrodoneix
      // a una dècima; si no, s'usa el valor del catàleg.

      if (delta2 < 9000.) {
        // Same one-decimal truncation as the eclipse loaders.
        transit.deltaT = Double.valueOf((double)((int)(DeltaT.getInstance().valueFor(transit.position.getJulianDay()) * 10.)) / 10.);
      }
      else { 
        transit.deltaT = delta1;
      }
      DeltaT.getInstance().setCurrent(transit.deltaT);
  
      return transit;
    }
  }

  /**
   * The task branches on Settings.eventType as it is at the moment of this call. The caller must
   * set currentEclipse to a matching type first.
   */
  public static void startComputation() {
    // execute() queues the task at once; the value of Settings.eventType is copied into the task
    // when it is constructed.
    computeTask = new ComputeEclipseTask(Settings.eventType).execute();    	
  }
  
  /**
   *  Crea l'adaptador de la llista d'esdeveniments.
   */

  private EclipseListAdapter createAdapter() {
    // Reads labelArray, so it must run after onPostExecute has rebuilt that array.
    return new EclipseListAdapter();
  }
  
/*
 * Handler que indica que els esdeveniments han estat inicialitzats per ser mostrats.
 */
  
  private static class AdapterUpdateHandler extends Handler {

    /**
     * The handler holds the activity weakly, so a pending message does not keep a finished
     * activity alive.
     */
    private final WeakReference<LlistaEclipsis> activityRef;

    AdapterUpdateHandler(LlistaEclipsis activity) {
      activityRef = new WeakReference<LlistaEclipsis>(activity);
    }
    
    /**
     * Runs on the thread whose Looper was current when the handler was built, which is the main
     * thread in onPostExecute, so the ListView is touched only there.
     */
    @Override
    public void handleMessage(Message msg) {
      // set adapter to listView
      activityRef.get().listView.setAdapter(activityRef.get().createAdapter());
    }
  }

/*
 * Classe en background que crea la llista amb tots els esdeveniments entre
 * les dates especificades i tipus indicades.
 */
  
  private class LoadEclipsesTask extends AsyncTask<String, Void, String> {

    /**
     * Being an inner class, the task reaches the activity's fields both directly and through
     * activityRef, and both refer to the same activity.
     */
    private final WeakReference<LlistaEclipsis> activityRef;

    LoadEclipsesTask(LlistaEclipsis activity) {
      activityRef = new WeakReference<LlistaEclipsis>(activity);
    }

    @Override
    protected String doInBackground(String... params) {
      // Each source line is split on whitespace; the first token is always the event's Julian day.
      StringTokenizer st = null;
      String token = "", kind, localKind;
      float percent;
      double JD;
      int res, SAR;
      byte code;
      JulianDate t = null;
      
      try {
    	// Local mode reads up to six fields per line: Julian day, global kind, two skipped fields,
    	// local kind, and a percentage for codes 0 to 3 only.
    	if (activityRef.get().localOnly) {
          for (int i = 0; i < AppState.localEclipses.size(); i++) {
            st = new StringTokenizer(AppState.localEclipses.get(i));
            token = st.nextToken();   
          
            // This JulianDate is built without the UTC zone argument used in global mode before
            // being moved to AppState.timeZone.
            t = new JulianDate(Double.parseDouble(token), Settings.languageCode).withTimeZone(AppState.timeZone);
            kind = st.nextToken();
            st.nextToken();
            st.nextToken();
            localKind = st.nextToken();
            
            // The stored code comes from the local kind, while the switch below branches on the
            // global kind's code.
            code = BaseEphemeris.parseCode(localKind, Settings.languageCode);
      
            // Codes 0 to 3 get a percentage in their label, codes 4 to 8 get none, and any other
            // code adds no row.
            switch (BaseEphemeris.parseCode(kind, Settings.languageCode)) {
              case 0:
              case 1:
              case 2:
              case 3: { 
                // Example: 63.47 becomes 634.7, Math.round gives 635, and 635 / 10. shows 63.5 in
                // the label.
                percent = Float.valueOf(st.nextToken());
                res = SearchHelper.getEclipseTypeRes(localKind, Settings.languageCode);
                activityRef.get().labels.add("  " + activityRef.get().getResources().getString(res) + " (" + ( (double)(Math.round(percent * 10.)) / 10.) + "%)" + 
                                             "\n" + "  " + t.getDayName() + " " + 
                                             t.getDay() + " " + t.getMonthName() + " " + t.getYear());
                selectedTokens.add(token); 
                // Row i of localEclipses is paired with entry i of AppState.eventList, so the two
                // lists are read with the same index.
                eclipseItems.add(new NamedCode(AppState.eventList.get(i), code)); 
                break;  
              }                
              case 4:
              case 5:
              case 6:
              case 7:
              case 8: {  
                res = SearchHelper.getEclipseTypeRes(localKind, Settings.languageCode);
                activityRef.get().labels.add("  " + activityRef.get().getResources().getString(res) + "\n" + "  " + t.getDayName() + " " + 
                                             t.getDay() + " " + t.getMonthName() + " " + t.getYear());
                selectedTokens.add(token); 
                eclipseItems.add(new NamedCode(AppState.eventList.get(i), code));
                break;
              }
              default:
                break;
            }  
          }                  
    	}     
    	else { 
    	  // Global mode walks every eventList entry and records each kept entry's index in
    	  // AppState.indexes, which onItemClick uses to map a row back to its entry.
    	  for (int i = 0; i < AppState.eventList.size(); i++) {     	  	    
            st = new StringTokenizer(AppState.eventList.get(i));
            token = st.nextToken();   
            
            // The Julian day used for the future test is the last space-separated field of the
            // entry, not the first token.
            JD = Double.parseDouble(AppState.eventList.get(i).substring(AppState.eventList.get(i).lastIndexOf(" ") + 1));
            
            t = new JulianDate(Double.parseDouble(token), EclipseContract.utcZone, Settings.languageCode).withTimeZone(AppState.timeZone);
            kind = st.nextToken();
            // Kinds containing "V" or "M" have no Saros field, so the next token is not read and
            // SAR becomes Integer.MAX_VALUE, which no listed series number equals.
            SAR = (kind.contains("V") || kind.contains("M") ? Integer.MAX_VALUE : Integer.parseInt(st.nextToken()));

            // Future mode ignores startYear: it keeps events from now, in UTC, through endYear
            // inclusive.
            if(futureOnly){
              if (JD >= SearchHelper.currentDateTime(EclipseContract.utcZone).getJulianDay() && t.getYear() <= activityRef.get().endYear) {
                res = SearchHelper.getEclipseTypeRes(kind, Settings.languageCode);
            	activityRef.get().labels.add("  " + activityRef.get().getResources().getString(res) + "\n" + "  " + t.getDayName() + " " + t.getDay() + " " + 
                                             t.getMonthName() + " " + t.getYear() );  
                AppState.indexes.add(i);                
                selectedTokens.add(token);
                eclipseItems.add(new NamedCode(AppState.eventList.get(i), BaseEphemeris.parseCode(kind, Settings.languageCode)));
              } else continue;
            } else {
              // Both bounds are inclusive: with 2000 to 2010, an event in 2010 is kept and one in
              // 2011 is skipped.
              if (t.getYear() >= activityRef.get().startYear && t.getYear() <= activityRef.get().endYear) {
                res = SearchHelper.getEclipseTypeRes(kind, Settings.languageCode);
                if (!AppState.sarosFilter) {
                  activityRef.get().labels.add("  " + activityRef.get().getResources().getString(res) + "\n" + "  " + t.getDayName() + " " + 
                                               t.getDay() + " " + t.getMonthName() + " " + t.getYear() );    
                  AppState.indexes.add(i);   
                  selectedTokens.add(token);            
                  eclipseItems.add(new NamedCode(AppState.eventList.get(i), BaseEphemeris.parseCode(kind, Settings.languageCode)));
                } else 
            	  if (activityRef.get().saros == SAR && ((kind.contains("S") && Settings.eventType.equals(EventType.ECL_SOL)) ||
                                                              (kind.contains("L") && Settings.eventType.equals(EventType.ECL_LLUNA)))) {  
                    AppState.indexes.add(i);  
                    activityRef.get().labels.add("  " + activityRef.get().getResources().getString(res) + "\n" + "  " + t.getDayName() + " " + 
                                                 t.getDay() + " " + t.getMonthName() + " " + t.getYear() );
                    selectedTokens.add(token);
                    eclipseItems.add(new NamedCode(AppState.eventList.get(i), BaseEphemeris.parseCode(kind, Settings.languageCode)));
              }
            }          		  
      	  }
      	  }
      	  // Reached only when the global loop finishes without an exception; onPreExecute sets the
      	  // flag again before every load.
      	  AppState.sarosFilter = false;
        }
      } catch (Exception e) {
      	// Any parse failure ends the walk. Rows added before it stay, and onPostExecute still
      	// shows them.
      	e.printStackTrace();
      }
      
      // The result is unused; onPostExecute reads the filled lists instead.
      return null;
    }

    @Override
    protected void onPreExecute() {    	
      // Each load starts from new, empty lists, so row 0 of labels, selectedTokens, eclipseItems
      // and AppState.indexes all refer to the first kept event.
      labels = new ArrayList<String>();
      selectedTokens = new ArrayList<String>();
      labels.clear();
      selectedTokens.clear();
      AppState.indexes = new ArrayList<Integer>(); 
      AppState.indexes.clear();
      eclipseItems = new ArrayList<NamedCode>();
      eclipseItems.clear();
      // A Saros list (opened with a series number) filters every load, its reloads included.
      AppState.sarosFilter = saros != Integer.MIN_VALUE;
    }

    @Override
    protected void onPostExecute(String result) {
      // The array has exactly one slot per label, which fixes the adapter's row count.
      labelArray = new String[labels.size()];
      
      for (int i = 0; i < labels.size(); i++) 
        labelArray[i] = labels.get(i);
      
      // A handler built here posts the adapter change to the main thread's queue instead of
      // applying it at once.
      new AdapterUpdateHandler(activityRef.get()).sendEmptyMessage(0);
    }
    
  }

  /**
   * Classe en background que completa els càlculs de l'esdeveniment
   * seleccionat segons el seu tipus.
   */

  private static class ComputeEclipseTask extends AsyncTask<Void, Void, String> {
  	/**
  	 * The type is fixed when the task is built, so a later change to Settings.eventType does not
  	 * affect a task that is already running.
  	 */
  	private final EventType eclipseKind;

    ComputeEclipseTask(EventType type) {
    	eclipseKind = type;
    }
    
    @Override
    protected void onPreExecute() {
      
    }    

    @Override
    protected String doInBackground(Void... arg0) {
      try {
      	// The cast follows the stored kind; if currentEclipse is of another class, the
      	// ClassCastException is caught below and initCentre does not run.
      	switch (eclipseKind) {
      	  case ECL_SOL:
      		((SolarEclipse) currentEclipse).initCentre();
      	    break;
      	  case ECL_LLUNA:
      		((EclipseCalculator) currentEclipse).initCentre();
      		break;
      	  case TRANSIT:
      	    ((SatelliteTrack) currentEclipse).initCentre();
      		break;
      	  // Any other kind leaves currentEclipse untouched.
      	  default:
      	    break;
      	}
      } catch (Exception e) {
      	// Failures are only printed, so callers see no sign that initCentre did not finish.
      	e.printStackTrace();
      }
    
      return null;
    }

    @Override
    protected void onPostExecute(String result) {
    	
    }
  }
  
  /*
   * Classe amb l'aspecte dels fenòmens a visualitzar
   */

  class EclipseListAdapter extends ArrayAdapter {
    // The rows of the load that built this adapter: a reload (onRestart) fills new lists while it
    // is still shown.
    private final ArrayList<String> labels = LlistaEclipsis.this.labels;
    private final ArrayList<NamedCode> eclipseItems = LlistaEclipsis.this.eclipseItems;

    EclipseListAdapter() {
      // The ArrayAdapter gets labelArray, so its count is that array's length, while getView reads
      // its text from the captured labels list of the same load.
      super(LlistaEclipsis.this, R.layout.row, labelArray);
    }
    
    @Override
    public View getView(int position, View view, ViewGroup parent) {
      
      // A recycled row view is reused as it is; only a new row is inflated from R.layout.row.
      if (view == null) {
        LayoutInflater inflater = getLayoutInflater();
        view = inflater.inflate(R.layout.row, parent, false);
      }
      
      ((TextView) view.findViewById(R.id.labelFenomen)).setText(labels.get(position));
      
      ((ImageView) view.findViewById(R.id.iconFenomen)).setImageResource(eclipseItems.get(position).code == 0 ? R.drawable.icon_ets :
                                                                        eclipseItems.get(position).code == 1 ? R.drawable.icon_eps :
                                                                                eclipseItems.get(position).code == 2 ? R.drawable.icon_eas :
                                                                                        eclipseItems.get(position).code == 3 ? R.drawable.icon_ehs :
                                                                                                eclipseItems.get(position).code == 4 ? R.drawable.icon_etl :
                                                                                                        eclipseItems.get(position).code == 5 ? R.drawable.icon_epl :
                                                                                                                eclipseItems.get(position).code == 6 ? R.drawable.icon_epnl : R.drawable.icon_tp);
      // The text and icon are set on every call, so a recycled view never keeps an earlier row's
      // content.
      return view;
    }
  } 

  @Override
  public boolean onMenuItemClick(MenuItem mi) {
    // Every popup menu click is reported as handled, with no further action.
    return true;
  }  
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);   
    
    // All extras arrive as strings. A missing or non-numeric year or saros value makes parseInt
    // throw, which ends onCreate.
    Bundle bundle = getIntent().getExtras();

    startYear = Integer.parseInt(bundle.getString("anyIni"));
    endYear = Integer.parseInt(bundle.getString("anyFin"));
    // The "pais" value is read and discarded.
    bundle.getString("pais"); 
    // parseBoolean yields true only for "true", ignoring case; a missing value gives false.
    localOnly = Boolean.parseBoolean(bundle.getString("local"));
    futureOnly = Boolean.parseBoolean(bundle.getString("futur"));
    // Integer.MIN_VALUE here means the screen is not a Saros list; onPreExecute and the title both
    // test for it.
    saros = Integer.parseInt(bundle.getString("saros"));
        
    labels = new ArrayList<String>();      
    eclipseItems = new ArrayList<NamedCode>();
    context = this;
    // The layout must be set before findViewById can return the list and the title views.
    setContentView(R.layout.llista_layout);
    
    listView = (ListView) findViewById(R.id.list);
    listView.setOnItemClickListener(this);
    
    // Only a Saros list shows the title, as the saros string followed by the series number.
    if (saros != Integer.MIN_VALUE) {
      TextView titol = (TextView) findViewById(R.id.Titol);
      
      titol.setText(getResources().getString(R.string.saros) + " " + saros);
      titol.setVisibility(View.VISIBLE);
    }    
    
    // Filling the list happens off the main thread; the list stays empty until the handler
    // installs the adapter.
    new LoadEclipsesTask(this).execute();   
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflates menu_event, whose menuEvent item is handled in onOptionsItemSelected.
    MenuInflater menuInflater = getMenuInflater();
    
    menuInflater.inflate(R.menu.menu_event, menu);
    
    return true;
  }    
  
  @Override
  public boolean onOptionsItemSelected(MenuItem mi) {
    // Starts the calendar screen with the current rows, marked as local or global by localOnly.
    if (mi.getItemId() == R.id.menuEvent) {
      ActivityLauncher.startCalendari(this, localOnly ? ScreenState.LLISTA_LOCAL : ScreenState.LLISTA_GLOBAL, eclipseItems);
      return true;   
    } else
      return false;
  }
  
  @Override
  public void onItemClick(AdapterView<?> parent,
                          View view,
                          int position,
                          long id) {
    // In local mode the row position indexes localEclipses directly; in global mode it passes
    // through AppState.indexes, since filtering leaves gaps in eventList.
    StringTokenizer st = localOnly ? new StringTokenizer(AppState.localEclipses.get(position)) : 
                                     new StringTokenizer(AppState.eventList.get(AppState.indexes.get(position))); 
    // The first token is the Julian day string, used as the key in every loader query.
    String j = st.nextToken();
    
    try {
      // Codes 0 to 3 load a solar eclipse, 4 to 6 a lunar one, 7 a Mercury transit and 8 a Venus
      // transit. Settings.eventType is set first, so startComputation sees the matching type.
      switch (eclipseItems.get(position).code) {
        case 0:
        case 1:
        case 2:
        case 3:
          Settings.eventType = EventType.ECL_SOL;
          currentEclipse = loadSolarEclipse(j, false);
          break;
        case 4:
        case 5:
        case 6:
          Settings.eventType = EventType.ECL_LLUNA;
          currentEclipse = loadLunarEclipse(j);
          break;
        case 7:
          Settings.eventType = EventType.TRANSIT;
          currentEclipse = loadTransitEclipse(j, 1, false);
          break;
        case 8: 
          Settings.eventType = EventType.TRANSIT;
          currentEclipse = loadTransitEclipse(j, 2, false);
          break;
        // Any other code leaves both currentEclipse and Settings.eventType as they were.
        default:
          break;
      }
    } catch (NumberFormatException e1) {
      e1.printStackTrace();
    } catch (Exception e1) {
        e1.printStackTrace();
    }
    
		if (localOnly) {
			ActivityLauncher.startCircumstanciesLocals(context, position, eclipseItems);
		}	else {
      // Global details are shown in UTC: the zone and its display name in Settings.displayLocale
      // are set before the screen starts.
      Settings.timeZone = TimeZone.getTimeZone("UTC");
      Settings.timeZoneName = Settings.timeZone.getDisplayName(Settings.displayLocale);
      
      ActivityLauncher.startCircumstanciesGenerals(this, position, eclipseItems);
		}
  }

  @Override
  public void onRestart() {
    super.onRestart(); 
    
    // Every return to this screen reloads the list from the shared AppState lists, so rows, tokens
    // and indexes are rebuilt before the next tap.
    new LoadEclipsesTask(this).execute();  
  }
}
