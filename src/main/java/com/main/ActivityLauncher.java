/*
 * Static helpers that each build an explicit Intent for one screen class, put that screen's
 * arguments under fixed string keys, and start it from the given Context. No state is kept between
 * calls. The keys and value types chosen here must match what each receiving activity reads back,
 * so changing a key or a type, such as a boolean or a double sent as text, needs the same change
 * where the extras are read. Most booleans travel as the strings "true" or "false", and several
 * numbers travel as strings built with String.valueOf.
 */
package com.main;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.TimeZone;

import utils.NamedCode;
import utils.Teclat;

// A support class for convenient launching activities.
class ActivityLauncher {

    /**
     * Opens Teclat with a value range and a coordinate type. update is sent as the string "true"
     * or "false" rather than as a boolean extra, so it has to be read back as a string.
     */
    public static void startTeclat(Context context, int valMin, int valMax, CoordType tipus, boolean update) {
        final Intent intent = new Intent(context, Teclat.class);
        intent.putExtra("valMin", valMin);
        intent.putExtra("valMax", valMax);
        // The CoordType value goes through the Serializable overload of putExtra, which Java enums
        // satisfy.
        intent.putExtra("tipus", tipus);
        intent.putExtra("update", Boolean.toString(update));
        context.startActivity(intent);
    }

    /**
     * The TimeZone object is written into the extras through the Serializable overload, since
     * TimeZone implements Serializable.
     */
    public static void startPerles(Context context, String localitat, TimeZone timezone) {
        final Intent intent = new Intent(context, Perles.class);
        intent.putExtra("localitat", localitat);
        intent.putExtra("timezone", timezone);
        context.startActivity(intent);
    }

    public static void startSeleccioFenomen(Context context) {
        final Intent intent = new Intent(context, SeleccioFenomen.class);
        context.startActivity(intent);
    }

    public static void startCountdown(Context context) {
        final Intent intent = new Intent(context, Countdown.class);
        context.startActivity(intent);
    }

    public static void startConfiguracio(Context context, ScreenState from) {
        final Intent intent = new Intent(context, Configuracio.class);
        intent.putExtra("from", from);
        context.startActivity(intent);
    }

    /**
     * The path string is stored under "tipus", the key that other launchers here use for an enum
     * value, so Mapa has to read that key as a string.
     */
    public static void startMapa(Context context, String path) {
        final Intent intent = new Intent(context, Mapa.class);
        intent.putExtra("tipus", path);
        context.startActivity(intent);
    }

    /**
     * Longitude and latitude go as double extras here, while startLlistaEclipsis sends them as
     * strings, so each screen must use the getter that matches its sender.
     */
    public static void startMapaGoogle(Context context, double longitud, double latitud, boolean global, boolean llistaEclipsis, boolean storeToDB, ScreenType tipus) {
        final Intent intent = new Intent(context, MapaGoogle.class);
        intent.putExtra("lon", longitud);
        intent.putExtra("lat", latitud);
        // Key names differ from the parameter names here: global goes as "drawLines",
        // llistaEclipsis as "isForList", storeToDB as "isForDb".
        intent.putExtra("drawLines", Boolean.toString(global));
        intent.putExtra("isForList", Boolean.toString(llistaEclipsis));
        intent.putExtra("isForDb", Boolean.toString(storeToDB));
        intent.putExtra("tipus", tipus);
        context.startActivity(intent);
    }

    public static void startIntro(Context context) {
        final Intent intent = new Intent(context, Intro.class);
        context.startActivity(intent);
    }

    /**
     * longitud goes under "lon", latitud under "lat" and julianDay under "dj".
     */
    public static void startCel(Context context, double longitud, double latitud, double julianDay, String localitat, TimeZone timezone) {
        final Intent intent;
        intent = new Intent(context, Cel.class);
        intent.putExtra("lon", longitud);
        intent.putExtra("lat", latitud);
        intent.putExtra("dj", julianDay);
        intent.putExtra("localitat", localitat);
        intent.putExtra("timezone", timezone);
        context.startActivity(intent);
    }

    /**
     * Uses the same keys and value types as startCel, so the two screens can read one shared set
     * of extras.
     */
    public static void startLimbLluna(Context context, double longitud, double latitud, double julianDay, String localitat, TimeZone timezone) {
        final Intent intent = new Intent(context, LimbLluna.class);
        intent.putExtra("lon", longitud);
        intent.putExtra("lat", latitud);
        intent.putExtra("dj", julianDay);
        intent.putExtra("localitat", localitat);
        intent.putExtra("timezone", timezone);
        context.startActivity(intent);
    }

    public static void startSimuOmbraTerra(Context context, double inici, double fi) {
        final Intent intent = new Intent(context, SimuOmbraTerra.class);
        // String.valueOf keeps full double precision. For example, 0.1 becomes "0.1", so
        // Double.parseDouble on the receiving side gets back the same value.
        intent.putExtra("tIni", String.valueOf(inici));
        intent.putExtra("tFin", String.valueOf(fi));
        context.startActivity(intent);
    }

    public static void startSimuLluna(Context context, double inici, double fi, String autor) {
        final Intent intent = new Intent(context, SimuLluna.class);
        intent.putExtra("tIni", String.valueOf(inici));
        intent.putExtra("tFin", String.valueOf(fi));
        // autor is stored under "tipus", not under a key of its own; startSimuSol below does the
        // same.
        intent.putExtra("tipus", autor);
        context.startActivity(intent);
    }

    public static void startSimuSol(Context context, double inici, double fi, String autor) {
        final Intent intent = new Intent(context, SimuSol.class);
        intent.putExtra("tIni", String.valueOf(inici));
        intent.putExtra("tFin", String.valueOf(fi));
        intent.putExtra("tipus", autor);
        context.startActivity(intent);
    }

    public static void startSeleccioLocalitat(final Context context, final boolean forDB, final boolean isForList, final String pais, final String ciutat, final boolean forceUpdate) {
        final Intent intent = new Intent(context, SeleccioLocalitat.class);
        intent.putExtra("pais", pais);
        intent.putExtra("ciutat", ciutat);
        // The same "isForDb" key as startMapaGoogle and startEditLocalitat.
        intent.putExtra("isForDb", Boolean.toString(forDB));
        intent.putExtra("isForList", Boolean.toString(isForList));
        // forceUpdate travels under "updateCoord", a key that differs from the parameter name.
        intent.putExtra("updateCoord", Boolean.toString(forceUpdate));
        // If a SeleccioLocalitat is already in the task's back stack, CLEAR_TOP closes every
        // activity above it, so that screen comes back to the top instead of a second copy being
        // stacked on it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    public static void startHelp(final Context context, final int id) {
        final Intent intent = new Intent(context, Help.class);
        // The help resource id is sent as an int extra under "file".
        intent.putExtra("file", id);
        context.startActivity(intent);
    }

    public static void startInfo(Context context) {
        final Intent intent = new Intent(context, Info.class);
        context.startActivity(intent);
    }

    public static void startCalendari(Context context, ScreenState from, ArrayList<NamedCode> llista) {
        final Intent intent = new Intent(context, Calendari.class);
        intent.putExtra("from", from);
        // An ArrayList is passed through the Serializable overload, so every NamedCode in it must
        // be serializable for the extras to be written.
        intent.putExtra("llista", llista);
        context.startActivity(intent);
    }

    public static void startEditLocalitat(Context context, String pais, String ciutat, boolean isForDb, boolean isForList, boolean isNoveta, boolean prepararCoordenades, boolean actualitzarCoords) {
        final Intent intent = new Intent(context, EditLocalitat.class);
        intent.putExtra("pais", pais);
        intent.putExtra("ciutat", ciutat);
        intent.putExtra("isForDb", Boolean.toString(isForDb));
        intent.putExtra("isForList", Boolean.toString(isForList));
        // The last three flags use keys that differ from their parameters: isNoveta goes as
        // "isNew", prepararCoordenades as "changeCoord" and actualitzarCoords as "isGPS".
        intent.putExtra("isNew", Boolean.toString(isNoveta));
        intent.putExtra("changeCoord", Boolean.toString(prepararCoordenades));
        intent.putExtra("isGPS", Boolean.toString(actualitzarCoords));
        context.startActivity(intent);
    }

    public static void startCratersFigura(Context context, String cratera) {
        final Intent intent = new Intent(context, CratersFigura.class);
        // The crater name travels under "nomCrater".
        intent.putExtra("nomCrater", cratera);
        context.startActivity(intent);
    }

    public static void startCratersTable(Context context) {
        final Intent intent = new Intent(context, CratersTaula.class);
        context.startActivity(intent);
    }

    public static void startDeltaTdialog(Context context) {
        final Intent intent = new Intent(context, DeltaTdialog.class);
        context.startActivity(intent);
    }

    public static void startEditLocalitatModificar(Context context, String pais, String ciutat) {
        final Intent intent = new Intent(context, EditLocalitatModificar.class);
        intent.putExtra("pais", pais);
        intent.putExtra("ciutat", ciutat);
        context.startActivity(intent);
    }

    /**
     * The index is sent alongside the full list, so the receiving screen gets both the list and
     * the entry to start from. startCircumstanciesLocals below uses the same two keys.
     */
    public static void startCircumstanciesGenerals(Context context, int eclipseIndex, ArrayList<NamedCode> eclipses) {
        final Intent intent = new Intent(context, CircumstanciesGenerals.class);
        intent.putExtra("index", eclipseIndex);
        intent.putExtra("llista", eclipses);
        context.startActivity(intent);
    }

    public static void startCircumstanciesLocals(Context context, int eclipseIndex, ArrayList<NamedCode> eclipses) {
        final Intent intent = new Intent(context, CircumstanciesLocals.class);
        intent.putExtra("index", eclipseIndex);
        intent.putExtra("llista", eclipses);
        context.startActivity(intent);
    }

    /**
     * Every value travels as a string, numbers included. For example, longitud 0 becomes "0.0",
     * and the saros number goes under "saros".
     */
    public static void startLlistaEclipsis(Context context, int startYear, int endYear, String pais, String locality, double longitud, double latitud, boolean local, boolean futur, int saros) {
        final Intent intent = new Intent(context, LlistaEclipsis.class);
        intent.putExtra("anyIni", String.valueOf(startYear));
        intent.putExtra("anyFin", String.valueOf(endYear));
        intent.putExtra("pais", pais);
        // locality goes under "ciutat", the same key the location launchers use.
        intent.putExtra("ciutat", locality);
        intent.putExtra("longitud", String.valueOf(longitud));
        intent.putExtra("latitud", String.valueOf(latitud));
        // local and futur arrive as the strings "true" or "false", like the other flags in this
        // class.
        intent.putExtra("local", Boolean.toString(local));
        intent.putExtra("futur", Boolean.toString(futur));
        intent.putExtra("saros", String.valueOf(saros));
        context.startActivity(intent);
    }
}
