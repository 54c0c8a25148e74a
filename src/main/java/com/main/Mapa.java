/*
 * Shows the map image of LlistaEclipsis.currentEclipse in a zoomable WebView. onCreate picks a map
 * family and URL suffix from the label, builds an asset file name from the date and tries that
 * asset first. If opening it throws IOException, it builds a remote URL and starts MapImageLoader.
 * The loader downloads and decodes the image in the background only to learn its width, and
 * onPostExecute sets the zoom from that width and lets the WebView load the same URL. A failed
 * download shows a noImatge alert whose button goes to MapaFinishClickListener.
 */
package com.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;

import calcEclipsi2.src.R;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public class Mapa  extends Activity {
	private WebView webView=null;
	private int mapWidth;
	/**
	 * Set in onCreate before any URL is built; buildMapUrl puts it just before the extension, and
	 * it is empty except for lunar maps.
	 */
	private String suffix;
	/**
	 * Holds the latest Mapa, set first in onCreate; the loader builds its progress and failure
	 * dialogs on it.
	 */
	private static Context appContext;
	class MapImageLoader extends AsyncTask<Void, Void, String> {
		final WeakReference<Mapa> activityRef;
		private ProgressDialog progressDialog;
		private final String imageUrl;
		/**
		 * Written in doInBackground and read in onPostExecute, which AsyncTask runs afterwards, so
		 * this flag picks the branch shown.
		 */
		private boolean loaded;

		MapImageLoader(Mapa context, String url) {
			this.imageUrl=url;
			activityRef=new WeakReference<>(context);
		}
		
		@Override
		protected String doInBackground(Void... params) {
			try {
				URL url = new URL(imageUrl);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setConnectTimeout(10000);
				connection.setDoInput(true);
				connection.connect();
				InputStream input = connection.getInputStream();
				Bitmap bitmap = BitmapFactory.decodeStream(input);
				// mapWidth must be set before onPostExecute, because screenScalePercent divides by
				// it. A body that is no image (an error page) decodes to null: no map.
				loaded=bitmap!=null;
				if (loaded) mapWidth=bitmap.getWidth();
			} catch (IOException e) {
				loaded=false;
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// The dialog is created in onPreExecute, which runs before the background work, so it
			// exists here on both outcomes.
			progressDialog.dismiss();
			if (loaded) {
				webView = (WebView) findViewById(R.id.yourwebview);
				webView.setInitialScale(screenScalePercent());
				webView.getSettings().setSupportZoom(true);
				webView.getSettings().setBuiltInZoomControls(true);
			    webView.getSettings().setDisplayZoomControls(false);
				// The WebView fetches the image itself; the bitmap decoded in the background
				// served only to measure its width.
				webView.loadUrl(imageUrl);
			}
			else {
				AlertDialog.Builder failure=new AlertDialog.Builder(Mapa.appContext);
				failure.setPositiveButton(getString(R.string.ok), new MapaFinishClickListener(this));
				failure.setMessage(getString(R.string.noImatge));
				AlertDialog dialog=failure.create();
				dialog.show();
			}
		}

		@Override
		protected void onPreExecute() {
			Mapa activity=activityRef.get();
			progressDialog = new ProgressDialog(Mapa.appContext);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}
	/**
	 * Builds the asset name from the type and the zero-padded month and day. Example: tipus
	 * "lluna", any 1234, mes 5, dia 7 gives fig_lluna_12340507.gif.
	 */
	private String buildMapFileName(String tipus, int any,int mes,int dia) {
		String nomImatge;
		String nomTipoEclipsi;
		
		nomTipoEclipsi = "fig_" + tipus + "_";
		nomTipoEclipsi += String.valueOf(any);
		if (mes<10) nomTipoEclipsi += "0";
		nomTipoEclipsi += String.valueOf(mes);
		if (dia<10) nomTipoEclipsi += "0";
		nomTipoEclipsi += String.valueOf(dia);
		nomImatge = nomTipoEclipsi + ".gif";
		return nomImatge;
	}
	/**
	 * Initial WebView zoom in percent that makes the map as wide as the screen, truncated toward
	 * zero. Example: a 1080 pixel screen and a 540 pixel map give 200; a map wider than the screen
	 * gives less than 100.
	 */
	private int screenScalePercent() {
    	DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		double scale = (double) metrics.widthPixels / (double) mapWidth;
		scale *= 100.0;
		return Double.valueOf(scale).intValue();
    }
	private String buildMapUrl(String tipus, int any,int mes,int dia) {
		String scurl;
		
		// This one date skips the century folders: it shows textTycho and uses its own fixed
		// image.
		if (any==1573 && mes==12 && dia==8) {
			findViewById(R.id.textTycho).setVisibility(View.VISIBLE);
			scurl="https://maps.example/eclCalculator/Tycho_Lunar_Eclipse.gif";
		}
		else {
			double dany=any;			
			// Maps are grouped by century. Example: 1234 goes to "1201-1300". A year ending in 00
			// closes its century, so 1300 goes to "1201-1300".
			int century=(int)((dany-1)/100.0);
			String s1=String.valueOf(century*100+1);
			String s2=String.valueOf((century+1)*100);
			String syear=String.valueOf(any);
			String smonth=String.valueOf(mes);
			if (smonth.length()==1) smonth="0"+smonth;
			String sday=String.valueOf(dia);
			if (sday.length()==1) sday="0"+sday;
			String page;
			String prefix;
			// The eclipse-map server; -Dmapserver.url points the requests elsewhere (stubs/mapserver).
			String server=System.getProperty("mapserver.url", "https://eclipse.gsfc.nasa.gov");
			if (tipus.equals("sol")) {
				page=server+"/5MCSEmap";
				prefix="";
			}
			else if (tipus.equals("lluna")) {
				page=server+"/5MCLEmap";
				prefix="LE";
			}
			// The server has no transit maps: a transit shows only its asset, else noImatge.
			else return null;
			// Example: lunar, any 1234, mes 5, dia 7, suffix "T" gives page +
			// "/1201-1300/LE1234-05-07T.gif"; solar maps have no prefix and an empty suffix.
			scurl=page+'/'+s1+'-'+s2+ "/" + prefix + syear + "-" + smonth + "-" + sday + suffix + ".gif";
		}
		return scurl;
	}
 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		int any,mes,dia;
		String tipus;
		String eclString;
		AssetManager assetManager;
		String assetUrl;
		String nomImatge;
		super.onCreate(savedInstanceState);
		Mapa.appContext=this;
		// The last letter of label selects the map family. Lunar maps also use the first letter
		// as the URL suffix.
		eclString=LlistaEclipsis.currentEclipse.label;
		if (eclString.endsWith("S")) {
			tipus="sol"; // eclipsi solar: el mapa comença per sol
			suffix="";
		}
		else if (eclString.endsWith("L")) {
			tipus="lluna";
			suffix=eclString.substring(0,1);
		}
		else {
			tipus="transit";
			suffix="";
		}
		any=LlistaEclipsis.currentEclipse.position.getYear();
		mes = LlistaEclipsis.currentEclipse.position.getMonth();
		dia = LlistaEclipsis.currentEclipse.position.getDay();
		setContentView(R.layout.mapa);
		nomImatge=buildMapFileName(tipus, any,mes,dia);
		assetUrl="file:///android_asset/" + nomImatge;
		assetManager = getAssets();
		try {
			// Only a missing or unreadable asset reaches the catch and the network path; here the
			// asset's own width sets the zoom before the WebView loads it.
			InputStream stream = assetManager.open(nomImatge);
			Bitmap bitmap=BitmapFactory.decodeStream(stream);
			mapWidth=bitmap.getWidth();
			webView = (WebView) findViewById(R.id.yourwebview);
			webView.setInitialScale(screenScalePercent());
			webView.getSettings().setSupportZoom(true);
			webView.getSettings().setBuiltInZoomControls(true);
			webView.getSettings().setDisplayZoomControls(false);
			// The image is wrapped in a centered HTML page loaded against the asset base URL, so
			// its file path resolves.
			String data="<html><center><img src=\"" + assetUrl + "\"></html>";
			webView.loadDataWithBaseURL("file:///android_asset/",data ,"text/html", "utf-8", "");

		} catch (IOException e) {
			String scurl=buildMapUrl(tipus, any,mes,dia);
			new MapImageLoader(this,scurl).execute();
		}
    }
}
