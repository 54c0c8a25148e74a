/*
 * Shows an eclipse or transit over a Google map and lets the user pick an observer's place on it.
 * onCreate reads the extras, decides whether to draw, sets the time range and the greatest-eclipse
 * point, and adds the map fragment. onMapReady then installs the listeners and markers and, when
 * drawing, calls drawEclipse and then refreshShadows. The seek bar, slow and live controls change
 * currentTime, startTime and endTime, which refreshShadows and axisPoint read. The event comes
 * from LlistaEclipsis.currentEclipse and Settings.eventType, and the place from
 * SeleccioLocalitat.observerPosition. map is null until onMapReady, so nothing that draws may run
 * before it.
 */
package com.main;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.TimeZone;

import astro.Position;
import calcEclipsi2.src.R;
import eclipse.BaseEphemeris;
import eclipse.EclipseCalculator;
import eclipse.SatelliteTrack;
import eclipse.ShadowTrackBuilder;
import eclipse.SolarEclipse;
import ephemeris.HorizonTrack;
import ephemeris.VisibilityBoundary;
import utils.Angles;
import utils.AstroTypes.RiseSetPhase;
import utils.TimeZoneLookup;

/**
 * Google map centred on the extras "lon", "lat" (degrees). With "drawLines" (the global map, zoom 2)
 * or as the OMBRA map (the shadow path, zoom 6) it draws the current eclipse: for a solar eclipse
 * the central line, the umbral and penumbral limits
 * and the rising/setting curves (ShadowTrackBuilder) and the shadow axis at the time of the seek
 * bar; for a lunar eclipse the zone that sees it whole (the Moon up from P1 to P4) and the curves of the
 * umbral contacts at moonrise/moonset (VisibilityBoundary); for a transit the zones of
 * HorizonTrack and the point that sees the planet at the Sun's centre. A marker shows the point of
 * greatest eclipse (solar: its true longitude; others: the map centre, the sub-body point), another
 * the observer's place. A long press on the map or a tap on a marker moves the place marker there:
 * that place becomes the observer's position. The accept button finishes the map; in LOCALITAT
 * mode it first opens EditLocalitat for the place, with the "isForDb" and "isForList" flags passed on.
 */
public class MapaGoogle extends AppCompatActivity implements OnMapReadyCallback, GoogleMap.OnMapLongClickListener,
        GoogleMap.OnMarkerClickListener, SeekBar.OnSeekBarChangeListener, View.OnClickListener {

    GoogleMap map;
    CameraPosition cameraPosition;
    /**
     * -1 means no zoom has been recorded; refreshShadows then sizes the transit circle from
     * cameraPosition.zoom.
     */
    float zoom = -1;
    boolean drawLines;
    Circle sunCircle;
    CircleOptions sunCircleOptions;
    boolean locationSet;
    View infoWindowView;
    SeekBar timeSeekBar;
    CheckBox slowCheckBox;
    CheckBox liveCheckBox;
    /**
     * Julian days. The seek bar maps startTime..endTime onto 0..max, and currentTime is the moment
     * drawn.
     */
    double currentTime, startTime, endTime;

    private boolean isForList, isForDb;
    private ScreenType tipus;
    private Marker marker;
    private LatLng greatest;
    private ShadowTrackBuilder track;
    private Circle transitCircle;
    private MapaProgressTimer liveTimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        double lon = extras.getDouble("lon");
        double lat = extras.getDouble("lat");
        // Extras arrive as strings; a missing one parses as false, as Boolean.parseBoolean(null)
        // does.
        drawLines = Boolean.parseBoolean(extras.getString("drawLines"));
        isForList = Boolean.parseBoolean(extras.getString("isForList"));
        isForDb = Boolean.parseBoolean(extras.getString("isForDb"));
        // tipus may be null. Every check below calls equals on the constant, so a null tipus
        // simply matches no type.
        tipus = (ScreenType) extras.getSerializable("tipus");
        // Keeps the caller's flag for the zoom choice, because drawLines is overwritten on the
        // next line.
        boolean global = drawLines;
        // The lines need an eclipse whose background computation has finished.
        drawLines = (global || ScreenType.OMBRA.equals(tipus)) && LlistaEclipsis.currentEclipse != null;
        setContentView(R.layout.mapa_google);
        infoWindowView = getLayoutInflater().inflate(R.layout.mapa_info_window, null);
        timeSeekBar = (SeekBar) findViewById(R.id.mapaSeekBar);
        slowCheckBox = (CheckBox) findViewById(R.id.mapaSlowCheck);
        liveCheckBox = (CheckBox) findViewById(R.id.mapaLiveCheck);
        View accept = findViewById(R.id.mapaAcceptar);
        // Only LOCALITAT and INFO get an accept button.
        accept.setVisibility(ScreenType.LOCALITAT.equals(tipus) || ScreenType.INFO.equals(tipus) ? View.VISIBLE : View.GONE);
        accept.setOnClickListener(this);
        // Lunar eclipses and maps without lines get no time controls; the else hides the whole
        // mapaTemps group.
        if (drawLines && !EventType.ECL_LLUNA.equals(Settings.eventType)) {
            BaseEphemeris e = LlistaEclipsis.currentEclipse;
            track = new ShadowTrackBuilder(e);
            // P1 to P4; the shadow starts at the maximum
            startTime = e.positions[0].getJulianDay();
            endTime = e.positions[3].getJulianDay();
            currentTime = e.position.getJulianDay();
            // Example: P1 = 100.00, P4 = 100.10, a maximum at 100.05 and a max of 1000 give
            // progress 500.
            timeSeekBar.setProgress((int) ((currentTime - startTime) / (endTime - startTime) * timeSeekBar.getMax()));
            timeSeekBar.setOnSeekBarChangeListener(this);
            slowCheckBox.setOnClickListener(this);
            liveCheckBox.setOnClickListener(this);
            // live mode only while the eclipse is not over
            double now = SearchHelper.currentDateTime(TimeZone.getTimeZone("UTC")).getJulianDay() + e.deltaT / 86400.0;
            liveCheckBox.setVisibility(now < endTime ? View.VISIBLE : View.INVISIBLE);
        } else {
            findViewById(R.id.mapaTemps).setVisibility(View.GONE);
        }
        BaseEphemeris e = LlistaEclipsis.currentEclipse;
        // SatelliteTrack is also a SolarEclipse, so it is excluded here and its longitudes stay
        // uncorrected, as in toLatLng.
        if (drawLines && e instanceof SolarEclipse && !(e instanceof SatelliteTrack)) {
            Position max = ((SolarEclipse) e).maximumPosition;
            greatest = new LatLng(max.getLatitude().degrees, Angles.correctLongitude(max.getLongitude().degrees, e.deltaT));
        } else if (drawLines && ScreenType.C_GENERALS.equals(tipus)) {
            greatest = new LatLng(lat, lon);
        }
        // A stored 0 falls back to the normal map type.
        int mapType = AppState.mapType != 0 ? AppState.mapType : GoogleMap.MAP_TYPE_NORMAL;
        GoogleMapOptions options = new GoogleMapOptions().mapType(mapType)
                .camera(CameraPosition.fromLatLngZoom(new LatLng(lat, lon), global ? 2 : 6));
        SupportMapFragment fragment = SupportMapFragment.newInstance(options);
        // commitNow attaches the fragment at once, so getMapAsync can be called on it right after.
        // onMapReady follows later on the main thread.
        getSupportFragmentManager().beginTransaction().add(R.id.mapaContainer, fragment).commitNow();
        fragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // Captured once: the sun circle's size and the marker's default spot both use this first
        // camera.
        cameraPosition = map.getCameraPosition();
        map.setInfoWindowAdapter(new MapaGoogleInfoWindowAdapter(this));
        map.setOnInfoWindowClickListener(new InfoWindowClickListener(this));
        map.setOnCameraIdleListener(new MapaGoogleCameraIdleListener(this));
        map.setOnMapLongClickListener(this);
        map.setOnMarkerClickListener(this);
        if (greatest != null) {
            map.addMarker(new MarkerOptions().position(greatest).title(getString(R.string.maximEclipsi)));
        }
        Position place = SeleccioLocalitat.observerPosition;
        // A place with no longitude puts the marker at the camera target, which is the extras' lon
        // and lat. observerPosition itself must not be null.
        marker = map.addMarker(new MarkerOptions().position(place.getLongitude() == null ? cameraPosition.target
                : new LatLng(place.getLatitude().degrees, place.getLongitude().degrees)));
        // A failure while drawing is only printed, which leaves the map usable without lines.
        if (drawLines) {
            try {
                drawEclipse();
                refreshShadows();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /** The place pressed becomes the observer's position. */
    @Override
    public void onMapLongClick(LatLng point) {
        marker.setPosition(point);
        // Position takes longitude first, in radians: a press at 41°N 2°E stores (0.0349, 0.7156).
        SeleccioLocalitat.observerPosition = new Position(Math.toRadians(point.longitude), Math.toRadians(point.latitude));
        locationSet = true;
        marker.showInfoWindow();
    }

    /** A tapped marker's place becomes the observer's position. */
    @Override
    public boolean onMarkerClick(Marker tapped) {
        onMapLongClick(tapped.getPosition());
        // Returning true stops the map's default reaction, which would centre the camera and open
        // the tapped marker's own info window.
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mapaAcceptar:
                if (ScreenType.LOCALITAT.equals(tipus)) {
                    // In LOCALITAT mode the editor for the picked place opens first; finish() then
                    // runs for every accept.
                    ActivityLauncher.startEditLocalitat(this, SeleccioLocalitat.selectedCountry, "", isForDb, isForList, true, true, false);
                }
                finish();
                break;
            case R.id.mapaLiveCheck:
                if (liveCheckBox.isChecked()) {
                    timeSeekBar.setEnabled(false);
                    slowCheckBox.setEnabled(false);
                    double now = SearchHelper.currentDateTime(TimeZone.getTimeZone("UTC")).getJulianDay()
                            + LlistaEclipsis.currentEclipse.deltaT / 86400.0;
                    // The duration in ms runs from now to endTime: 0.01 day left gives 864000 ms,
                    // ticking each second.
                    liveTimer = new MapaProgressTimer(this, (long) ((endTime - now) * 86400000.0), 1000);
                    liveTimer.start();
                } else if (liveTimer != null) {
                    // Unchecking cancels the countdown and gives back the manual controls. Without
                    // a started timer, nothing changes.
                    liveTimer.cancel();
                    timeSeekBar.setEnabled(true);
                    slowCheckBox.setEnabled(true);
                }
                break;
            case R.id.mapaSlowCheck:
                // Slow: the seek bar spans the 20 minutes around the current time instead of P1..P4.
                BaseEphemeris e = LlistaEclipsis.currentEclipse;
                if (slowCheckBox.isChecked()) {
                    // Example: 4 minutes after P1, the range runs from P1 to currentTime + 10 min,
                    // 14 minutes wide, each edge clamped to P1..P4.
                    startTime = Math.max(e.positions[0].getJulianDay(), currentTime - 10 / 1440.0);
                    endTime = Math.min(e.positions[3].getJulianDay(), currentTime + 10 / 1440.0);
                } else {
                    startTime = e.positions[0].getJulianDay();
                    endTime = e.positions[3].getJulianDay();
                }
                // Progress is recomputed so the thumb stays on currentTime within the new range.
                timeSeekBar.setProgress((int) ((currentTime - startTime) / (endTime - startTime) * timeSeekBar.getMax()));
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Programmatic setProgress calls, as in onCreate and the slow toggle, do not redraw.
        if (!fromUser) {
            return;
        }
        // Example: progress 250 of max 1000 sets currentTime a quarter of the way from startTime
        // to endTime.
        currentTime = startTime + (endTime - startTime) * progress / seekBar.getMax();
        try {
            refreshShadows();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    protected void onDestroy() {
        if (liveTimer != null) {
            // Stops further ticks from reaching a destroyed activity.
            liveTimer.cancel();
        }
        super.onDestroy();
    }

    /** Draws the eclipse's lines and zones, longitudes turned from ephemeris to true ones. */
    private void drawEclipse() throws Exception {
        BaseEphemeris e = LlistaEclipsis.currentEclipse;
        // Tested before SolarEclipse because a SatelliteTrack is also one; swapping the checks
        // would draw it as a solar eclipse.
        if (e instanceof SatelliteTrack) {
            HorizonTrack zones = ((SatelliteTrack) e).centreSolver;
            if (zones != null) {
                // Translucent fills from points in degrees. A null HorizonTrack draws nothing.
                addPolygon(zones.inferiorPath(), false, 0x300000ff);
                addPolygon(zones.superiorPath(), false, 0x3000ff00);
            }
        } else if (e instanceof SolarEclipse) {
            // addLine skips any track the builder returns as null.
            addLine(track.buildTrack(), Color.RED);
            addLine(track.buildLimitTrack(true), Color.RED);
            addLine(track.buildSecondSegment(true), Color.RED);
            addLine(track.buildFirstSegment(), Color.BLUE);
            addLine(track.buildThirdSegment(), Color.BLUE);
            // the curves' points are ordered by azimuth seen from the point of greatest eclipse
            Position max = ((SolarEclipse) e).maximumPosition;
            double[] p = {max.getLongitude().degrees, max.getLatitude().degrees};
            double p1 = e.positions[0].getJulianDay(), p2 = e.positions[1].getJulianDay();
            double p3 = e.positions[2].getJulianDay(), p4 = e.positions[3].getJulianDay();
            // Rising and setting curves: eclipse begins (P1..P2) and ends (P3..P4) at the horizon;
            // without P2 and P3 the penumbra never lies wholly on the Earth and one curve joins the
            // ends of the limit that exists.
            if (p2 < 3e6) {
                addLine(track.buildEventTrack(p1, p2, p, RiseSetPhase.INICI), Color.GREEN);
                addLine(track.buildEventTrack(p3, p4, p, RiseSetPhase.FINAL), Color.GREEN);
            } else if (((SolarEclipse) e).penumbraLimitTime(0) >= 1.0) {
                addLine(track.buildEventTrack(p1, p4, p, RiseSetPhase.LIMIT_NORD), Color.GREEN);
            } else {
                addLine(track.buildEventTrack(p1, p4, p, RiseSetPhase.LIMIT_SUD), Color.GREEN);
            }
        } else {
            // Any other event is taken to be an EclipseCalculator, whose zones come in radians.
            VisibilityBoundary zones = ((EclipseCalculator) e).centre;
            if (zones != null) {
                addPolygon(zones.getArcPoints("VISIBLE"), true, 0x30ffff00);
                // the curves of the umbral contacts: U1 and U4 for a partial eclipse, all four for a total one
                String[] curves = e.label.startsWith("T") ? new String[] {"U1", "U2", "U3", "U4"}
                        : e.label.startsWith("P") ? new String[] {"U1", "U4"} : new String[0];
                // Labels starting with neither T nor P draw no contact curves, only the visible
                // zone.
                for (String name : curves) {
                    addPolyline(zones.getCurveByName(name), true, Color.RED);
                }
            }
        }
    }

    private void addLine(ArrayList<double[]> points, int color) {
        if (points != null) {
            addPolyline(points, false, color);
        }
    }

    /**
     * Unlike addLine, this method needs a non-null list.
     */
    private void addPolyline(ArrayList<double[]> points, boolean radians, int color) {
        PolylineOptions options = new PolylineOptions().color(color).width(4);
        for (double[] p : points) {
            options.add(toLatLng(p, radians));
        }
        map.addPolyline(options);
    }

    private void addPolygon(ArrayList<double[]> points, boolean radians, int color) {
        PolygonOptions options = new PolygonOptions().fillColor(color).strokeWidth(1);
        for (double[] p : points) {
            options.add(toLatLng(p, radians));
        }
        map.addPolygon(options);
    }

    /** lon, lat in degrees (or radians), the solar longitudes from ephemeris to true ones by ΔT. */
    private LatLng toLatLng(double[] p, boolean radians) {
        // Radian points are only converted, never corrected by deltaT.
        if (radians) {
            return new LatLng(Math.toDegrees(p[1]), Math.toDegrees(p[0]));
        }
        double lon = (LlistaEclipsis.currentEclipse instanceof SolarEclipse) && !(LlistaEclipsis.currentEclipse instanceof SatelliteTrack)
                ? Angles.correctLongitude(p[0], LlistaEclipsis.currentEclipse.deltaT) : p[0];
        // Points are stored as lon, lat, but LatLng takes lat first: {2.0, 41.0} becomes (41.0,
        // 2.0).
        return new LatLng(p[1], lon);
    }

    /** The point under the shadow axis at currentTime, or null when the axis misses the Earth. */
    private LatLng axisPoint() {
        double[] p = track.positionAt(currentTime);
        // track is built in onCreate only when lines are drawn for a non-lunar event, so this must
        // be called only in those cases.
        return p == null ? null : new LatLng(p[1], Angles.correctLongitude(p[0], LlistaEclipsis.currentEclipse.deltaT));
    }

    /** Redraws the shadow at currentTime. */
    void refreshShadows() throws Exception {
        if (EventType.TRANSIT.equals(Settings.eventType)) {
            // Transits redraw their own circle, sized from the recorded zoom or from the first
            // camera's zoom.
            drawTransitShadows(zoom == -1 ? cameraPosition.zoom : zoom);
            return;
        }
        // Lunar eclipses have no moving shadow to draw.
        if (!EventType.ECL_SOL.equals(Settings.eventType)) {
            return;
        }
        LatLng centre = axisPoint();
        if (sunCircleOptions == null) {
            // Built once, so the radius stays tied to the first camera zoom: 75000 / 2^2 = 18750 m
            // at zoom 2, and about 1172 m at zoom 6.
            sunCircleOptions = new CircleOptions().radius(75000 / Math.pow(2, cameraPosition.zoom))
                    .strokeColor(Color.BLACK).fillColor(Color.BLACK).center(new LatLng(0, 0));
        }
        if (sunCircle != null) {
            // The old circle is removed before the new one is added, so only one shadow circle is
            // on the map.
            sunCircle.remove();
        }
        // When the axis misses the Earth, the circle is hidden and keeps its last centre.
        sunCircleOptions.visible(centre != null);
        if (centre != null) {
            sunCircleOptions.center(centre);
        }
        sunCircle = map.addCircle(sunCircleOptions);
    }

    /** The point that sees the planet at the Sun's centre at currentTime, sized for the zoom. */
    void drawTransitShadows(float zoom) throws Exception {
        // The old circle goes first; if the axis now misses the Earth, no circle is drawn.
        if (transitCircle != null) {
            transitCircle.remove();
            transitCircle = null;
        }
        LatLng centre = axisPoint();
        if (centre != null) {
            // The radius halves with each zoom step, so the circle keeps about the same size on
            // screen.
            transitCircle = map.addCircle(new CircleOptions().center(centre).radius(75000 / Math.pow(2, zoom))
                    .strokeColor(Color.BLACK).fillColor(Color.BLACK));
        }
    }

    /**
     * Fills the info window with the place and, when the eclipse is drawn and withEclipse is set,
     * how the eclipse is seen from there (its local kind, or that it is not visible).
     */
    void updateInfoWindow(Position position, boolean withEclipse) throws Exception {
        ((TextView) infoWindowView.findViewById(R.id.mapaInfoLloc)).setText(position.formatCoordinates());
        TextView eclipseView = (TextView) infoWindowView.findViewById(R.id.mapaInfoEclipsi);
        // The eclipse line shows only when it is asked for and lines are drawn; otherwise it is
        // hidden.
        eclipseView.setVisibility(withEclipse && drawLines ? View.VISIBLE : View.GONE);
        if (withEclipse && drawLines) {
            BaseEphemeris e = LlistaEclipsis.currentEclipse;
            // A SatelliteTrack counts as a SolarEclipse here, and every other event must be an
            // EclipseCalculator.
            boolean visible = e instanceof SolarEclipse ? ((SolarEclipse) e).isVisibleFrom(position)
                    : ((EclipseCalculator) e).checkVisibility(position);
            // When visible, this shows the eclipse-kind string for shortLabel in the app language;
            // otherwise it shows the not-visible string.
            eclipseView.setText(getString(visible ? SearchHelper.getEclipseTypeRes(e.shortLabel, Settings.languageCode) : R.string.noVisible));
        }
    }

    /** In LOCAL time mode the info window shows the time zone of the picked place. */
    static class TimezoneTask extends AsyncTask<Void, Void, TimeZone> {
        /**
         * A weak reference, so a pending lookup does not keep a closed map screen alive.
         */
        private final WeakReference<MapaGoogle> mapaRef;
        private final Position position;
        private final Marker marker;

        TimezoneTask(MapaGoogle mapa, Position position, Marker marker) {
            mapaRef = new WeakReference<>(mapa);
            this.position = position;
            this.marker = marker;
        }

        @Override
        protected TimeZone doInBackground(Void... params) {
            // Runs off the main thread and asks for the zone of the place at the current UTC
            // moment.
            return TimeZoneLookup.fetchTimeZone(position.getLatitude().degrees, position.getLongitude().degrees,
                    SearchHelper.currentDateTime(TimeZone.getTimeZone("UTC")));
        }

        @Override
        protected void onPostExecute(TimeZone zone) {
            MapaGoogle mapa = mapaRef.get();
            if (mapa == null) {
                // The activity is gone, so there is nothing to update.
                return;
            }
            // cleared first, so that showing the window again does not start another lookup
            mapa.locationSet = false;
            try {
                // Shows the place only, without the eclipse line, whose TextView the zone name
                // then reuses.
                mapa.updateInfoWindow(position, false);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // A failed lookup returns null and leaves just the place shown.
            if (zone != null) {
                TextView zoneView = (TextView) mapa.infoWindowView.findViewById(R.id.mapaInfoEclipsi);
                zoneView.setVisibility(View.VISIBLE);
                zoneView.setText(zone.getDisplayName(Settings.displayLocale));
            }
            // Info windows are drawn as snapshots, so the window is shown again to pick up the new
            // text.
            marker.showInfoWindow();
        }
    }
}
