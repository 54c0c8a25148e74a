/*
 * Animates a lunar eclipse for the selected observer, showing the Moon's disc with the shadow
 * image, a black mask outside the disc and circles for other sky bodies. A seek bar, the maximum
 * button or a live countdown timer sets currentTime, a Julian day between startTime and endTime.
 * Each change goes through refreshDisplay, which updates the time, azimuth, altitude and phase
 * labels, rebuilds the 2D views in circleFrame through drawOverlays and passes orientation angles
 * to the GL renderer. The fields centerX, centerY, radiusPx and pixelScale are shared by every
 * projection method. A pinch gesture recalculates radiusPx and pixelScale, resizes the GL view and
 * redraws.
 */
package com.main;

import static java.lang.Math.cos;
import static java.lang.Math.max;
import static java.lang.Math.pow;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.InputStream;

import astro.Angle;
import ephemeris.CelestialBody;
import eclipse.EclipseCalculator;
import openGL.LlunaSurfaceView;
import openGL.MoonRenderer;
import openGL.RenderOptions;
import utils.AstroTypes;
import utils.Angles;
import utils.JulianDate;

/**
 * Simulation screen that shows the Moon and its shadow overlay during an eclipse.
 */
public class SimuLluna extends AppCompatActivity implements
        View.OnClickListener, SeekBar.OnSeekBarChangeListener, GestureDetector.OnGestureListener {
    /**
     * Jumps to the eclipse maximum; it is disabled while live mode runs so that manual jumps can't
     * fight the timer.
     */
    View maximButton;
    CheckBox liveCheckBox;
    SeekBar timeSeekBar;
    /**
     * Julian day of the simulated instant, mapped linearly from the seek bar position onto the
     * range startTime to endTime.
     */
    double currentTime;
    /**
     * Null until live mode first starts; cancelled in onStop, in onDestroy and when live mode is
     * switched off.
     */
    private CountDownTimer liveTimer = null;
    private TextView timeText;
    private TextView azimuthText;
    private TextView altitudeText;
    private TextView phaseText;
    // Magnitude limits and scaling parameters
    private double limitMag = 9.5;
    /**
     * Field initialisers run in order, so limitMag is already 9.5 here and maxFlux is 10^-3.8;
     * updateLimits later overwrites all of these values.
     */
    private double maxFlux = pow(10, -0.4 * limitMag);
    private double minMag = -4.5;
    private double minFlux = pow(10, -0.4 * minMag);
    /**
     * Always equal to maxFlux, here and in updateLimits, so computeFluxFactor reduces to minFlux.
     */
    private double refHeight = pow(10, -0.4 * limitMag);
    private double shadowSize = 7.5;
    /**
     * Disc radius in pixels, set in ScaleListener as half the smaller screen side divided by zoom;
     * for example, 1080 px with zoom 1.25 gives 432.
     */
    float radiusPx;
    private double magnitudeLimit;
    /**
     * A larger zoom gives a smaller disc and GL view; ScaleListener keeps it within [1.25, 5].
     */
    float zoom = 1.25f;
    private final float minZoom = 1.25f;
    int screenWidth;
    int screenHeight;
    private float azimuthDeg;
    private float rotationDeg;
    private float tiltDeg;
    private final double zeroOffset = 0.0;
    float centerX;
    float centerY;
    /**
     * Pixels per arcsecond, set in ScaleListener as radiusPx divided by the horizontal parallax in
     * arcseconds; the projections multiply it by Math.toDegrees(1)·3600, the number of arcseconds
     * in a radian.
     */
    double pixelScale;
    private Bitmap maskBitmap;
    /**
     * Decoded once from the asset in onCreate and reused on every redraw; only the mask is rebuilt
     * each time.
     */
    private Bitmap shadowBitmap;
    /**
     * startTime and endTime bound the seek bar; onCreate takes them from records[0] and records[6]
     * after computePhase, and both stay 0 if that call throws.
     */
    double startTime;
    double endTime;
    private ScaleGestureDetector scaleDetector;
    private LlunaSurfaceView glView;
    /**
     * Set in drawOverlays just before the body loop, because projectToScreen measures every body's
     * offset from it.
     */
    private astro.CelestialBody sunCoords;
    private FrameLayout circleFrame;
    EclipseCalculator eclipseData;
    RelativeLayout simuLayout;

    /** Convert a visual magnitude to an overlay brightness. */
    private int brightnessFromMag(double mag) {
        // Negative magnitudes map to 0; the two "0.0 -" terms cancel, so the rest is
        // mag·191/limitMag (for example, 4.75 with limitMag 9.5 gives 95, and mag equal to
        // limitMag gives 191).
        if (mag < 0) {
            return 0;
        }
        return (int) ((0.0 - mag) * 191.0 / (0.0 - limitMag));
    }

    /** Map a body's colour indices (kept in its apparent longitude and latitude) to a tint colour. */
    private int bodyColor(double colorIndex, double redIndex) {
        // Each channel is 100·luz/maxLum + 155, so the strongest channel is always 255 and the
        // others fall in [155, 255]. With both indices 0, all three light values equal 10^-0.4,
        // giving white.
        double g = 1.0 - 1.5 * colorIndex;
        double r = g - 0.5 * redIndex;
        // Worked case: colorIndex 0.4 and redIndex 0 give luzR = luzG ≈ 0.692 and luzB ≈ 0.398, so
        // scale ≈ 144.5 and the colour is (255, 255, 212), a warm tint.
        double luzR = pow(10, r * -0.4);
        double luzG = pow(10, g * -0.4);
        double luzB = pow(10, -0.4);
        double maxLum = max(max(luzR, luzG), luzB);
        double scale = 100 / maxLum;
        return Color.rgb(
                (int) (luzR * scale + 155),
                (int) (luzG * scale + 155),
                (int) (luzB * scale + 155));
    }

    /** Create a circular bitmap with the supplied packed ARGB color. */
    private Bitmap createCircleBitmap(int width, int height, float radius, int color) {
        // ARGB_4444 stores 4 bits per channel, half the memory of ARGB_8888 for these screen-sized
        // bitmaps.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(color);
        canvas.drawCircle((float) (width / 2.0), (float) (height / 2.0), radius, paint);
        return bitmap;
    }

    /** Create a filled rectangle bitmap with the supplied packed ARGB color. */
    private Bitmap createRectBitmap(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(color);
        canvas.drawRect(0, 0, width, height, paint);
        return bitmap;
    }

    /** Project a celestial body onto the moon-disc overlay in screen coordinates. */
    private float[] projectToScreen(CelestialBody body, double jd) throws Exception {
        // Planet ephemerides give a polynomial position for the observer, converted to the J2000
        // epoch to match sunCoords; every other body uses its own equatorial coordinates.
        astro.SkyPosition moonSky = (body instanceof ephemeris.PlanetEphemeris)
                ? ((ephemeris.PlanetEphemeris) body)
                        .polynomialPosition(jd, SeleccioLocalitat.observerPosition)
                        .toEpoch(jd, AstroTypes.EpochType.J2000)
                : body.getEquatorialCoordinates(jd);
        // The angular offset from sunCoords is scaled to pixels; it is subtracted from the centre,
        // so positive offsets move the point left and up.
        double[] offset = astro.SkyPosition.offsetNorth(
                moonSky.getLongitude().degrees, moonSky.getLatitude().degrees,
                sunCoords.getLongitude().degrees, sunCoords.getLatitude().degrees,
                pixelScale * (Math.toDegrees(1) * 3600.0));
        // Called for each body so that the magnitude limits read by computeBrightness match this
        // instant.
        updateLimits(jd);
        float[] result = {
                (float) (centerX - offset[0]),
                (float) (centerY - offset[1]),
                (float) computeBrightness(body.getEclipticLongitude(jd))
        };
        return result;
    }

    /** Convert a magnitude to a relative flux. */
    private double computeFlux(double mag) {
        // Linear interpolation in flux: a flux equal to refFlux2 returns refFlux2, and a flux
        // equal to refHeight returns 4·shadowSize²/25·refHeight (for example, shadowSize 7.5 gives
        // 9·refHeight).
        double flux = pow(10, -0.4 * mag);
        double refFlux2 = computeFluxFactor();
        return refFlux2 + (4.0 * shadowSize * shadowSize / 25.0 * refHeight - refFlux2) *
                (refFlux2 - flux) / (refFlux2 - refHeight);
    }

    /** Create a filled bitmap with a transparent circular hole in the middle. */
    private Bitmap createShadowBitmap(int width, int height, float radius, int color) {
        Paint paint = new Paint();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bitmap);
        Bitmap rectBitmap = createRectBitmap(width, height, color);
        canvas.drawBitmap(rectBitmap, 0, 0, paint);
        // DST_OUT removes the destination wherever the source is opaque, so drawing the opaque
        // circle cuts a transparent hole; only the circle's alpha matters, not its colour.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        Bitmap circleBitmap = createCircleBitmap(width, height, radius, color);
        canvas.drawBitmap(circleBitmap, 0, 0, paint);
        return bitmap;
    }

    /** Convert a body's apparent magnitude into a visible brightness value. */
    private double computeBrightness(double mag) {
        // The body's flux raised to the power 0.7, divided by the square root of computeFlux/size²
        // weighted by (1 − overlay brightness/255); bodies fainter than magnitudeLimit get 0.
        double aparentSize = shadowSize;
        double magnitudIluminacio = brightnessFromMag(mag);
        double visibility = pow(pow(10, -0.4 * mag), 0.7) / sqrt(
                1.0 / (aparentSize * aparentSize) * computeFlux(mag) * (1.0 - magnitudIluminacio / 255.0));
        // The factor sqrt(minZoom/zoom) is 1 at the minimum zoom and 0.5 at zoom 5, so bodies
        // shrink along with the disc.
        return (mag > magnitudeLimit ? 0 : visibility) * Math.sqrt(minZoom / zoom);
    }

    /** Apply a colour to the time and coordinate labels. */
    private void setTextColors(int color) {
        altitudeText.setTextColor(color);
        azimuthText.setTextColor(color);
        timeText.setTextColor(color);
    }

    /** Compute the screen position of the shadow centre and the disc radius in pixels. */
    private float[] getRelativeScreenPos(double jd) throws Exception {
        // This local radiusPx hides the field; pixelScale times the parallax in arcseconds gives
        // back the field value only while the parallax equals its value when the zoom was last
        // set.
        double deltaArcsec = LlistaEclipsis.currentEclipse.frame.getHorizontalParallax(jd).degrees * 3600.0;
        float radiusPx = (float) (pixelScale * deltaArcsec);
        astro.SkyPosition sunB = eclipseData.frame.getEquatorialCoordinates(jd);
        astro.SkyPosition moonB = eclipseData.epoch.getEquatorialCoordinates(jd);
        // Longitude + 180° and the negated latitude give the point opposite moonB on the sphere,
        // which is offset from the sun position in the same way as the bodies.
        double[] offset = astro.SkyPosition.offsetNorth(
                moonB.getLongitude().degrees + 180.0, -moonB.getLatitude().degrees,
                sunB.getLongitude().degrees, sunB.getLatitude().degrees,
                3600.0 * Math.toDegrees(1) * pixelScale);
        float[] result = {
                (float) (centerX - offset[0]),
                (float) (centerY - offset[1]),
                radiusPx
        };
        return result;
    }

    /** Recompute the magnitude limits from the eclipse state at the given time. */
    private void updateLimits(double jd) throws Exception {
        // The ratio is clamped at 0 so the square roots stay real. With ratio 1: limitMag 9.5,
        // magnitudeLimit 8, shadowSize 11.9. With ratio 0: 7.5, 5.5 and 8.5.
        double aparentSize = max(0.0, eclipseData.umbralMagnitude(jd) / eclipseData.getEccentricity());
        limitMag = sqrt(aparentSize) * 2 + 7.5;
        maxFlux = pow(10, -0.4 * limitMag);
        minMag = -4.5;
        minFlux = pow(10, -0.4 * minMag);
        refHeight = pow(10, -0.4 * limitMag);
        magnitudeLimit = sqrt(aparentSize) * 2.5 + 5.5;
        shadowSize = (sqrt(aparentSize) * 0.4 + 1.0) * 8.5;
    }

    private double computeFluxFactor() {
        // Since refHeight equals maxFlux, this returns minFlux, which is 10^1.8 (about 63.1) for
        // the minimum magnitude of −4.5.
        return minFlux * refHeight / maxFlux;
    }

    /** Refresh all on-screen values and overlays for the current simulation state. */
    final void refreshDisplay() {
        // jd, which includes deltaT, is only for the clock label; the coordinates, overlays and
        // renderer use currentTime directly, and jd stays 0 if the conversion throws.
        double jd = 0;
        try {
            jd = Angles.julianDayWithOffset(currentTime,
                    LlistaEclipsis.currentEclipse.deltaT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Angle[] eCoord = null;
        try {
            eCoord = LlistaEclipsis.currentEclipse.frame.getCoordinatesArray(currentTime,
                    SeleccioLocalitat.observerPosition, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // eCoord holds azimuth then altitude; a negative altitude turns the labels red.
        int textColor = eCoord[1].degrees < 0.0
                ? android.graphics.Color.RED
                : android.graphics.Color.WHITE;
        setTextColors(textColor);
        JulianDate jdc = new JulianDate(jd);
        timeText.setText(jdc.withTimeZone(Settings.timeZone).getSexagesimalValue());
        azimuthText.setText(eCoord[0].formatWholeDegrees());
        altitudeText.setText(eCoord[1].formatWholeDegrees());
        phaseText.setText(getPhaseText());
        try {
            // The exception is caught here so the renderer still receives new angles even if the
            // overlays fail.
            drawOverlays();
        } catch (Exception e) {
            e.printStackTrace();
        }
        updateRenderParams();
        glView.requestRender();
    }

    /** Start the countdown timer that drives live-mode updates. */
    private CountDownTimer startLiveTimer() {
        double julianNextEvent = SearchHelper.currentDateTime(EclipseContract.utcZone)
                .getJulianDay() + 0.0;
        // The difference is taken in days, and deltaT is divided by 86400, so it is treated as
        // seconds. The ×86,400,000 turns days into milliseconds. For example, 0.01 day gives
        // 864,000 ms, ticked every 1000 ms.
        long intervalsUntilNextEvent = (long) ((endTime - LlistaEclipsis.currentEclipse.deltaT / (24.0 * 3600.0)
                - julianNextEvent) * (24.0 * 3600.0 * 1000.0));
        // The timer runs until the end of the eclipse and ticks every second; the caller cancels
        // any earlier timer so that only one drives the display.
        return new LunaCountDownTimer(this, intervalsUntilNextEvent, 1000).start();
    }

    /** Return the localized text describing the current eclipse phase. */
    private String getPhaseText() {
        // phaseAt codes: 1 penumbral, 2 partial, 3 total, 0 outside the eclipse; any other value
        // gives an empty label.
        int state = eclipseData.phaseAt(currentTime);
        String fase;
        switch (state) {
            case 1:
                fase = getResources().getString(calcEclipsi2.src.R.string.FasePenumbral);
                break;
            case 2:
                fase = getResources().getString(calcEclipsi2.src.R.string.FaseParcial);
                break;
            case 3:
                fase = getResources().getString(calcEclipsi2.src.R.string.FaseTotal);
                break;
            case 0:
                // State 0 is split by the maximum into not yet started and finished.
                fase = (currentTime < eclipseData.position.getJulianDay())
                        ? getResources().getString(calcEclipsi2.src.R.string.FaseNoIniciat)
                        : getResources().getString(calcEclipsi2.src.R.string.FaseFinalitzat);
                break;
            default:
                fase = "";
                break;
        }
        return fase;
    }

    /** Enable or disable live mode and adjust the timeline state accordingly. */
    private void updateLiveMode() {
        // Live mode is allowed only once the present UTC time plus deltaT seconds has reached
        // startTime; otherwise the box is unchecked again and a centred long toast explains why.
        if (liveCheckBox.isChecked()) {
            final String msg = getResources().getString(calcEclipsi2.src.R.string.liveErrEcl);
            double dataActualitzacio = SearchHelper.currentDateTime(EclipseContract.utcZone)
                    .addSeconds(eclipseData.deltaT).getJulianDay();
            if (dataActualitzacio < startTime - 0.0) {
                liveCheckBox.setChecked(false);
                Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.setDuration(Toast.LENGTH_LONG);
                toast.show();
            } else {
                timeSeekBar.setEnabled(false);
                maximButton.setEnabled(false);
                // Cancelling first ensures that a repeated check doesn't leave two timers running.
                if (liveTimer != null) liveTimer.cancel();
                liveTimer = startLiveTimer();
            }
        } else {
            timeSeekBar.setEnabled(true);
            maximButton.setEnabled(true);
            if (liveTimer != null) liveTimer.cancel();
            // Syncs the bar to the time reached in live mode, for example a quarter of the span
            // with max 1000 gives 250; the change makes onProgressChanged recalculate currentTime,
            // rounded to the bar's step.
            double progress = (currentTime - startTime) / (endTime - startTime);
            timeSeekBar.setProgress((int) (progress * (double) timeSeekBar.getMax()));
        }
    }

    /** Resize the GL surface view to the current zoom level. */
    private void setupGlView() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The GL view is a square whose side is the screen width divided by MoonRenderer.scale and
        // zoom; for example, 1080 px at zoom 1.25 gives 864.
        int ample = (int) (size.x / MoonRenderer.scale);
        glView = (LlunaSurfaceView) findViewById(calcEclipsi2.src.R.id.glSurfaceViewID);
        ViewGroup.LayoutParams params = new RelativeLayout.LayoutParams(
                (int) (ample / zoom),
                (int) (ample / zoom));
        ((RelativeLayout.LayoutParams) params).addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
        ((RelativeLayout.LayoutParams) params).addRule(RelativeLayout.CENTER_VERTICAL, -1);
        glView.setLayoutParams(params);
        // Clears the old overlays; ScaleListener calls refreshDisplay straight after to draw them
        // again.
        circleFrame.removeAllViews();
        glView.requestRender();
    }

    /** Draw the shadow, the disc mask and the visible sky bodies. */
    final void drawOverlays() throws Exception {
        double jd = currentTime;
        float[] posLuna = getRelativeScreenPos(jd);
        double angleGirar = 0;
        // In zenith-up mode the shadow centre is rotated about the disc centre by the parallactic
        // angle; gx uses a reversed x axis and gy a downward y axis before the result is mapped
        // back to the screen. angleGirar stays 0 in north-up mode and is reused for the bodies.
        if (!AppState.northUp) {
            astro.SkyPosition sunBeqExp = eclipseData.frame.getEquatorialCoordinates(currentTime);
            angleGirar = Angles.parallacticAngle(sunBeqExp, SeleccioLocalitat.observerPosition,
                    currentTime);
            double gx = (centerX - posLuna[0]);
            double gy = (posLuna[1] - centerY);
            posLuna[0] = centerX - (float) (gx * cos(angleGirar) + gy * sin(angleGirar));
            posLuna[1] = centerY + (float) (-gx * sin(angleGirar) + gy * cos(angleGirar));
        }
        circleFrame.removeAllViews();
        // The mask hole uses the zoom-driven field radiusPx, not the radius returned by
        // getRelativeScreenPos.
        maskBitmap = createShadowBitmap(screenWidth, screenHeight, radiusPx, Color.BLACK);
        // The shadow diameter comes from getA scaled by the ratio of the disc diameter in pixels
        // to the horizontal parallax in degrees, so it grows and shrinks with zoom like the disc.
        double diamLunarPX = eclipseData.getA() * 2.051282051282051 *
                radiusPx * 2.0 / eclipseData.frame.getHorizontalParallax(currentTime).degrees;
        // FrameLayout draws children in the order they are added, so the mask added next covers
        // the part of the shadow outside the disc, and the bodies added last appear on top.
        circleFrame.addView(new EclipseOverlayView(this,
                (int) posLuna[0], (int) posLuna[1],
                (int) (diamLunarPX / 2.0), (int) (diamLunarPX / 2.0),
                shadowBitmap, 255));
        circleFrame.addView(new EclipseOverlayView(this,
                (int) centerX, (int) centerY,
                screenWidth / 2, screenHeight / 2,
                maskBitmap, 255));
        sunCoords = eclipseData.frame.getCoordinates(currentTime, SeleccioLocalitat.observerPosition).toEpoch(currentTime, AstroTypes.EpochType.J2000);
        for (int i = 0; i < AppState.bodies.size(); i++) {
            float[] mpos = projectToScreen(AppState.bodies.get(i), jd);
            // Bodies hidden behind the disc are skipped
            if (!((mpos[0] - centerX) * (mpos[0] - centerX) +
                    (mpos[1] - centerY) * (mpos[1] - centerY) >= radiusPx * radiusPx)) {
                continue;
            }
            if (!AppState.northUp) {
                double gx = (centerX - mpos[0]);
                double gy = (mpos[1] - centerY);
                mpos[0] = centerX - (float) (gx * cos(angleGirar) + gy * sin(angleGirar));
                mpos[1] = centerY + (float) (-gx * sin(angleGirar) + gy * cos(angleGirar));
            }
            int color = bodyColor(AppState.bodies.get(i).getApparentLongitude(),
                    AppState.bodies.get(i).getApparentLatitude());
            if (mpos[2] > 0.0f) {
                circleFrame.addView(new CircleView(
                        this, mpos[0], mpos[1], mpos[2], color,
                        255));
                // The label goes at the body's own point in light grey at size 16, and only for
                // bodies already drawn.
                if (AppState.starNames) {
                    circleFrame.addView(new LabelView(
                            this, mpos[0], mpos[1],
                            android.graphics.Color.LTGRAY, AppState.bodies.get(i).getName(),
                            16));
                }
            }
        }
    }

    /** Pass the current orientation angles to the GL renderer. */
    private void updateRenderParams() {
        try {
            // If any of these calls throws, the angles from the previous call are still passed to
            // the renderer.
            double angleE = eclipseData.frame.axisPositionAngleAt(
                    currentTime, SeleccioLocalitat.observerPosition);
            Angle[] horiz = eclipseData.frame.librationAt(
                    currentTime, AstroTypes.MagnitudeType.TOTAL, SeleccioLocalitat.observerPosition);
            azimuthDeg = (float) horiz[0].degrees;
            // Azimuth and tilt come from the libration result; the tilt gets a fixed 1.25° offset.
            tiltDeg = 1.25f + (float) horiz[1].degrees;
            if (!AppState.northUp) {
                astro.SkyPosition sunBeq = eclipseData.frame.getEquatorialCoordinates(currentTime);
                // Rotation is the negated axis position angle, plus the parallactic angle in
                // zenith-up mode; both are in radians and converted to degrees for the renderer.
                rotationDeg = (float) Math.toDegrees(
                        -angleE + Angles.parallacticAngle(
                                sunBeq, SeleccioLocalitat.observerPosition, currentTime));
            } else {
                rotationDeg = (float) Math.toDegrees(-angleE + 0.0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        glView.renderer.setAngles(tiltDeg, rotationDeg, azimuthDeg);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == calcEclipsi2.src.R.id.buttonNordZenit) {
            // Toggles the shared orientation flag, relabels the button N or Z, and redraws both
            // the 2D overlays and the GL view.
            AppState.northUp = !AppState.northUp;
            if (AppState.northUp) {
                ((Button) findViewById(calcEclipsi2.src.R.id.buttonNordZenit)).setText("N");
            } else {
                ((Button) findViewById(calcEclipsi2.src.R.id.buttonNordZenit)).setText("Z");
            }
            try {
                drawOverlays();
            } catch (Exception e) {
                e.printStackTrace();
            }
            updateRenderParams();
            glView.requestRender();
        } else if (id == calcEclipsi2.src.R.id.liveCheck) {
            updateLiveMode();
        } else if (id == calcEclipsi2.src.R.id.buttonMaxim) {
            double maximEclipsi = ((EclipseCalculator) LlistaEclipsis.currentEclipse).maxTime;
            currentTime = maximEclipsi;
            double progressMax = (maximEclipsi - startTime) / (endTime - startTime);
            // setProgress calls onProgressChanged when the progress changes, and that sets
            // currentTime from the rounded bar position; the next line restores the exact maximum
            // before redrawing.
            timeSeekBar.setProgress((int) (progressMax * (double) timeSeekBar.getMax()));
            currentTime = maximEclipsi;
            JulianDate jdc;
            try {
                jdc = new JulianDate(Angles.julianDayWithOffset(currentTime,
                        LlistaEclipsis.currentEclipse.deltaT));
            } catch (Exception e) {
                e.printStackTrace();
                jdc = null;
            }
            JulianDate localTime = jdc.withTimeZone(Settings.timeZone);
            Angle[] eCoord = null;
            try {
                eCoord = LlistaEclipsis.currentEclipse.frame.getCoordinatesArray(currentTime,
                        SeleccioLocalitat.observerPosition, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            timeText.setText(localTime.getSexagesimalValue());
            azimuthText.setText(eCoord[0].formatWholeDegrees());
            altitudeText.setText(eCoord[1].formatWholeDegrees());
            phaseText.setText(getPhaseText());
            try {
                drawOverlays();
            } catch (Exception e) {
                e.printStackTrace();
            }
            updateRenderParams();
            glView.requestRender();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // MoonRenderer.scale is reset before it is used to size the GL view below.
        MoonRenderer.scale = 1.0f;
        InputStream istrSetShadow = null;
        scaleDetector = new ScaleGestureDetector(this, new ScaleListener());
        setContentView(calcEclipsi2.src.R.layout.simu_lluna_layout);
        simuLayout = (RelativeLayout) findViewById(calcEclipsi2.src.R.id.SimuLayout);
        this.eclipseData = (EclipseCalculator) LlistaEclipsis.currentEclipse;
        ViewTreeObserver vto = simuLayout.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new LunaLayoutListener(this));
        TextView textZonaHoraria = (TextView) findViewById(calcEclipsi2.src.R.id.TextZonaHoraria);
        maximButton = findViewById(calcEclipsi2.src.R.id.buttonMaxim);
        maximButton.setOnClickListener(this);
        View nordZenitButton = findViewById(calcEclipsi2.src.R.id.buttonNordZenit);
        if (AppState.northUp) {
            ((Button) findViewById(calcEclipsi2.src.R.id.buttonNordZenit)).setText("N");
        } else {
            ((Button) findViewById(calcEclipsi2.src.R.id.buttonNordZenit)).setText("Z");
        }
        nordZenitButton.setOnClickListener(this);
        try {
            // computePhase runs before records is read for startTime and endTime.
            eclipseData.computePhase(
                    SeleccioLocalitat.observerPosition, false, false);
            startTime = eclipseData.records[0].getSentinel().getJulianDay();
            endTime = eclipseData.records[6].getSentinel().getJulianDay();
        } catch (Exception e) {
            e.printStackTrace();
        }
        ((TextView) (findViewById(calcEclipsi2.src.R.id.TextLocalSimu))).
                setText(SeleccioLocalitat.observerPosition.getName() + " ("
                        + SeleccioLocalitat.observerPosition.getLabel() + ")");
        timeText = (TextView) (findViewById(calcEclipsi2.src.R.id.TextTempsSimu));
        azimuthText = (TextView) (findViewById(calcEclipsi2.src.R.id.TextAzi));
        altitudeText = (TextView) (findViewById(calcEclipsi2.src.R.id.TextAlt));
        phaseText = (TextView) (findViewById(calcEclipsi2.src.R.id.TextFase));
        liveCheckBox = (CheckBox) findViewById(calcEclipsi2.src.R.id.liveCheck);
        liveCheckBox.setOnClickListener(this);
        // The simulation opens at the first record of the eclipse.
        currentTime = startTime;
        double jd = 0;
        try {
            double utc = LlistaEclipsis.currentEclipse.deltaT;
            // The shared DeltaT instance receives this eclipse's value before any time conversion.
            utils.DeltaT.getInstance().setCurrent(utc);
            jd = Angles.julianDayWithOffset(currentTime, utc);
        } catch (Exception e) {
            e.printStackTrace();
        }
        JulianDate jdc = new JulianDate(jd);
        jdc = jdc.withTimeZone(Settings.timeZone);
        Settings.timeZoneName = Settings.timeZone.
                getDisplayName(Settings.displayLocale);
        textZonaHoraria.setText(Settings.timeZoneName);
        Angle[] eCoord = null;
        try {
            eCoord = LlistaEclipsis.currentEclipse.frame.getCoordinatesArray(currentTime,
                    SeleccioLocalitat.observerPosition, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        timeText.setText(jdc.getSexagesimalValue());
        azimuthText.setText(eCoord[0].formatWholeDegrees());
        altitudeText.setText(eCoord[1].formatWholeDegrees());
        phaseText.setText(getPhaseText());
        timeSeekBar = (SeekBar) findViewById(calcEclipsi2.src.R.id.SeekBar01);
        timeSeekBar.setOnSeekBarChangeListener(this);
        // The live option appears only while the eclipse end is still in the future in UTC.
        if (SearchHelper.currentDateTime(EclipseContract.utcZone).getJulianDay() < endTime) {
            liveCheckBox.setVisibility(View.VISIBLE);
        }
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int ample = (int) (size.x / MoonRenderer.scale);
        this.glView = (LlunaSurfaceView) findViewById(calcEclipsi2.src.R.id.glSurfaceViewID);
        ViewGroup.LayoutParams params = new RelativeLayout.LayoutParams(
                (int) (ample / zoom),
                (int) (ample / zoom));
        ((RelativeLayout.LayoutParams) params).addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
        ((RelativeLayout.LayoutParams) params).addRule(RelativeLayout.CENTER_VERTICAL, -1);
        glView.setLayoutParams(params);
        Intent intent = getIntent();
        RenderOptions renderOptions = new RenderOptions();
        // Intent extras override the RenderOptions defaults; the keys must match the sender's
        // spelling exactly.
        renderOptions.startIndex = intent.getIntExtra("numPlanets", renderOptions.startIndex);
        renderOptions.useVertexBuffers = intent.getBooleanExtra("useVboVertices",
                renderOptions.useVertexBuffers);
        renderOptions.useIndexBuffers = intent.getBooleanExtra("useVboIndiices",
                renderOptions.useIndexBuffers);
        renderOptions.buffersPerMesh = intent.getIntExtra("numIndexBuffers",
                renderOptions.buffersPerMesh);
        glView.initRenderer(renderOptions);
        timeSeekBar = (SeekBar) findViewById(calcEclipsi2.src.R.id.SeekBar01);
        timeSeekBar.setOnSeekBarChangeListener(this);
        circleFrame = (FrameLayout) findViewById(calcEclipsi2.src.R.id.FrameCercle);
        AssetManager assetManager = getAssets();
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(calcEclipsi2.src.R.layout.custom_toast_layout,
                (ViewGroup) findViewById(calcEclipsi2.src.R.id.relativeLayout1));
        ImageView image = (ImageView) layout.findViewById(calcEclipsi2.src.R.id.imageToast);
        TextView textTip = (TextView) layout.findViewById(calcEclipsi2.src.R.id.textToast);
        // A custom toast with the help text is shown each time the screen opens.
        Toast toast = Toast.makeText(getApplicationContext(), null, Toast.LENGTH_SHORT);
        image.setImageResource(calcEclipsi2.src.R.drawable.iconfinder_spread);
        textTip.setText(getResources().getString(calcEclipsi2.src.R.string.helpSimu));
        toast.setView(layout);
        toast.show();
        try {
            istrSetShadow = assetManager.open("ombra.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The screen size must be set before the first mask is built; its initial hole radius is
        // half the screen width divided by zoom.
        screenWidth = size.x;
        screenHeight = size.y;
        shadowBitmap = BitmapFactory.decodeStream(istrSetShadow);
        maskBitmap = createShadowBitmap(screenWidth, screenHeight,
                (float) (screenWidth / 2.0 / zoom),
                Color.BLACK);
        circleFrame.removeAllViews();
        try {
            // drawOverlays runs once directly and again inside refreshDisplay; both are in one try
            // block, so an exception in the first skips the second.
            drawOverlays();
            refreshDisplay();
        } catch (Exception e) {
            e.printStackTrace();
        }
        updateRenderParams();
        glView.requestRender();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (liveTimer != null) {
            // Stops the ticks so they don't reach an activity that has been destroyed.
            liveTimer.cancel();
        }
    }

    /** Receives scale gestures and updates the magnification level. */
    private class ScaleListener
            extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Spreading the fingers gives a factor above 1 and lowers zoom, which makes the disc
            // larger. For example, with a smaller screen side of 1080 and zoom 2, the radius is
            // 270 px.
            zoom = zoom / detector.getScaleFactor();
            zoom = Math.min(zoom, 5.0f);
            zoom = Math.max(zoom, minZoom);
            int minDim = Math.min(screenHeight, screenWidth);
            radiusPx = (float) (minDim * 0.5 / zoom);
            try {
                // pixelScale is set so that the horizontal parallax spans exactly radiusPx pixels
                // at the current time.
                pixelScale = radiusPx / (eclipseData.frame.getHorizontalParallax(currentTime).degrees * 3600.0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            setupGlView();
            refreshDisplay();
            return true;
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // The gesture callbacks do nothing or return false; only the scale detector in
        // onTouchEvent handles input.
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
        if (liveCheckBox.isChecked() && !fromUser) return; // the live timer has set the time itself
        // Linear mapping: progress 500 of max 1000 puts currentTime halfway between startTime and
        // endTime.
        currentTime = startTime + (endTime - startTime)
                * (double) progress / (double) seekBar.getMax();
        refreshDisplay();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-evaluates the checkbox, which restarts the timer that onStop cancelled; if the
        // present time is past positions[1], the time is pinned there and the bar set to its end.
        updateLiveMode();
        if (liveCheckBox.isChecked()) {
            if (SearchHelper.currentDateTime(EclipseContract.utcZone).getJulianDay() >
                    eclipseData.positions[1].getJulianDay()) {
                currentTime = eclipseData.positions[1].getJulianDay();
                timeSeekBar.setProgress(timeSeekBar.getMax());
                refreshDisplay();
            }
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (liveTimer != null) {
            liveTimer.cancel();
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent motion) {
        // Only touches within half the screen width of the disc centre go to the scale detector;
        // the y coordinate is shifted by the layout's top offset, and the method always returns
        // false.
        if (Math.sqrt((motion.getX() - centerX) * (motion.getX() - centerX) +
                (motion.getY() - (simuLayout.getY() + centerY)) *
                        (motion.getY() - (simuLayout.getY() + centerY))) <
                screenWidth / 2.0) {
            scaleDetector.onTouchEvent(motion);
        }
        return false;
    }
}
