/*
 * Keeps the app's settings in the private properties file configuracio.dat and mirrors them into
 * static AppState fields. The constructor loads the file and applies it; a missing file, fewer
 * than 14 entries or any parse failure instead sets country and city from string resources and
 * writes all 14 keys from the current AppState. saveSettings writes AppState back, keeping the
 * stored country and city when the current pair is not a known locality, and updateProperty
 * rewrites one key in place.
 */
package utils;

import android.content.Context;

import calcEclipsi2.src.R;

import com.main.AppState;
import com.main.DetailLevel;
import com.main.NotifyMode;
import com.main.SearchHelper;
import com.main.TimeZoneMode;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class SettingsStore {

    public SettingsStore(Context context) {
        Properties prop = new Properties();
        try {
            FileInputStream in = context.openFileInput("configuracio.dat");
            prop.load(in);
            in.close();
            // Fewer entries than the 14 keys written below sends control to the defaults branch,
            // as does any exception thrown inside applySettings.
            if (prop.size() < 14) throw new RuntimeException();
            applySettings(prop);

        } catch (Exception e) {
            // applySettings may have set part of AppState before failing; those values, not fresh
            // defaults, are what gets written below with the resource country and city.
            AppState.initialCountry = context.getString(R.string.paisInicial);
            AppState.initialCity = context.getString(R.string.ciutatInicial);
            FileOutputStream fOut;

            try {

                // MODE_PRIVATE replaces the file, so any keys already loaded into prop are written
                // back alongside the 14 set here.
                fOut = context.openFileOutput("configuracio.dat", Context.MODE_PRIVATE);
                prop.setProperty("PaisInicial", AppState.initialCountry);
                prop.setProperty("CiutatInicial", AppState.initialCity);
                // Temps holds the enum's string form, which applySettings matches against DEVICE
                // and LOCAL, anything else reading as TU.
                prop.setProperty("Temps", AppState.timeZoneMode.toString());
                prop.setProperty("IsNord", String.valueOf(AppState.northUp));
                prop.setProperty("Mapa", String.valueOf(AppState.mapType));
                prop.setProperty("Cataleg", String.valueOf(AppState.detailLevel));
                prop.setProperty("StarNames", String.valueOf(AppState.starNames));
                prop.setProperty("IsEclipsiSol", String.valueOf(AppState.solarSelected));
                prop.setProperty("IsEclipsiLluna", String.valueOf(AppState.lunarSelected));
                prop.setProperty("IsTransit", String.valueOf(AppState.transitSelected));
                prop.setProperty("Compte", String.valueOf(AppState.accountIndex));
                prop.setProperty("Calendari", String.valueOf(AppState.calendarIndex));
                prop.setProperty("Recordatori", String.valueOf(AppState.reminderMode));
                prop.setProperty("InstantRecordatori", String.valueOf(AppState.reminderMask));
                prop.store(fOut, "Config");
                fOut.close();

            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
        }
    }

    public static void saveSettings(Context context) throws IOException {
        Properties prop = new Properties();
        String city, country;

        // Si la combinació país/ciutat és vàlida es desa; si no, es manté
        // la que hi ha al fitxer guardat.
        boolean willChange = false;
        // The first exact match of initialCountry in shortCountryNames decides; if none matches,
        // willChange stays false and the stored pair is kept.
        for (int i = 0; i < AppState.shortCountryNames.size(); i++) {
            if (AppState.shortCountryNames.get(i).equals(AppState.initialCountry)) {
                // countryNames is indexed in parallel with shortCountryNames.
                willChange = SearchHelper.localityExists(AppState.countryNames.get(i), AppState.initialCity);
                break;
            }
        }
        if (willChange) {
            country = AppState.initialCountry;
            city = AppState.initialCity;
            prop.setProperty("PaisInicial", country);
        } else {
            // Keeping the old pair needs a readable file holding both keys: a null country or city
            // makes Properties.setProperty throw NullPointerException.
            Properties cfg = new Properties();
            try {
                FileInputStream in = context.openFileInput("configuracio.dat");
                cfg.load(in);
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            country = cfg.getProperty("PaisInicial");
            city = cfg.getProperty("CiutatInicial");
            prop.setProperty("PaisInicial", country);
        }
        prop.setProperty("CiutatInicial", city);
        prop.setProperty("Temps", String.valueOf(AppState.timeZoneMode));
        prop.setProperty("IsNord", String.valueOf(AppState.northUp));
        prop.setProperty("Mapa", String.valueOf(AppState.mapType));
        prop.setProperty("StarNames", String.valueOf(AppState.starNames));
        prop.setProperty("IsEclipsiSol", String.valueOf(AppState.solarSelected));
        prop.setProperty("IsEclipsiLluna", String.valueOf(AppState.lunarSelected));
        prop.setProperty("IsTransit", String.valueOf(AppState.transitSelected));
        prop.setProperty("Cataleg", String.valueOf(AppState.detailLevel));
        prop.setProperty("Compte", String.valueOf(AppState.accountIndex));
        prop.setProperty("Calendari", String.valueOf(AppState.calendarIndex));
        prop.setProperty("Recordatori", String.valueOf(AppState.reminderMode));
        prop.setProperty("InstantRecordatori", String.valueOf(AppState.reminderMask));


        FileOutputStream fOut;

        // The file is replaced with exactly these 14 keys; errors opening or writing it reach the
        // caller as IOException.
        fOut = context.openFileOutput("configuracio.dat", Context.MODE_PRIVATE);
        prop.store(fOut, null);
        fOut.close();
    }

    /**
     * A missing Temps, Mapa or Recordatori key makes the string switch throw NullPointerException,
     * and a missing or non-numeric Compte, Calendari or InstantRecordatori makes parseInt throw
     * NumberFormatException; fields assigned before the failure keep their new values, and the
     * constructor catches both.
     */
    private static void applySettings(Properties prop) {

        AppState.initialCountry = prop.getProperty("PaisInicial");
        AppState.initialCity = prop.getProperty("CiutatInicial");
        switch (prop.getProperty("Temps")) {
            case "DEVICE": AppState.timeZoneMode = TimeZoneMode.DEVICE; break;
            case "LOCAL":  AppState.timeZoneMode = TimeZoneMode.LOCAL;  break;
            default:       AppState.timeZoneMode = TimeZoneMode.TU;     break;
        }
        // Boolean.parseBoolean reads anything but a case-insensitive true, null included, as
        // false.
        AppState.northUp = Boolean.parseBoolean(prop.getProperty("IsNord"));
        AppState.starNames = Boolean.parseBoolean(prop.getProperty("StarNames"));
        AppState.solarSelected = Boolean.parseBoolean(prop.getProperty("IsEclipsiSol"));
        AppState.lunarSelected = Boolean.parseBoolean(prop.getProperty("IsEclipsiLluna"));
        AppState.transitSelected = Boolean.parseBoolean(prop.getProperty("IsTransit"));
        // Only 3 and 4 are kept; any other stored map type becomes 1.
        switch (prop.getProperty("Mapa")) {
            case "3": AppState.mapType = 3; break;
            case "4": AppState.mapType = 4; break;
            default:  AppState.mapType = 1; break;
        }
        // Any Cataleg value other than AMPLIAT, null included, reads as BASIC.
        AppState.detailLevel = "AMPLIAT".equals(prop.getProperty("Cataleg")) ? DetailLevel.AMPLIAT : DetailLevel.BASIC;
        AppState.accountIndex = Integer.parseInt(prop.getProperty("Compte"));
        AppState.calendarIndex = Integer.parseInt(prop.getProperty("Calendari"));
        switch (prop.getProperty("Recordatori")) {
            case "CORREU": AppState.reminderMode = NotifyMode.CORREU; break;
            case "POPUP":  AppState.reminderMode = NotifyMode.POPUP;  break;
            default:       AppState.reminderMode = NotifyMode.NONE;   break;
        }
        AppState.reminderMask = Integer.parseInt(prop.getProperty("InstantRecordatori"));
    }

    public void updateProperty(String clau, String valor, Context context)
            throws IOException {
        Properties prop = new Properties();
        // The file is fully loaded and closed before openFileOutput truncates it, so the other
        // keys survive the rewrite; a missing file throws FileNotFoundException to the caller.
        FileInputStream in = context.openFileInput("configuracio.dat");
        prop.load(in);
        in.close();
        FileOutputStream fOut = context.openFileOutput("configuracio.dat", Context.MODE_PRIVATE);
        prop.setProperty(clau, valor);
        prop.store(fOut, null);
        fOut.close();
    }
}
