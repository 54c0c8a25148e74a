package com.main;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import calcEclipsi2.src.R;

import java.io.IOException;
import java.io.InputStream;

import astro.Angle;
import astro.CelestialBody;
import astro.SkyPosition;
import eclipse.EclipseCalculator;
import openGL.LlunaSurfaceView;
import openGL.MoonRenderer;
import openGL.RenderOptions;
import utils.AstroTypes;
import utils.JulianDate;

/**
 * Simulates an eclipse against the Earth's shadow. A seek bar maps progress onto the window from
 * startTime to endTime. Overlays draw the shadow circles, the ecliptic and labels, and the GL Moon
 * view is translated relative to the fixed centre.
 */
public class SimuOmbraTerra extends AppCompatActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private LlunaSurfaceView moonView;
    RelativeLayout rootLayout = null;
    private TextView timeText;
    private TextView phaseText;
    /**
     * Added to now in live mode and subtracted from startTime. At zero, both are left unchanged.
     */
    private final double offset = 0;
    private Bitmap shadowBitmap;
    /**
     * Barra per establir una hora de la simulació
     */
    SeekBar timeSeekBar;
    /**
     * Capa gràfica de dibuix de les línies d'ombra i altres coses fetes amb CircleView
     */
    FrameLayout circleLayout;
    /**
     * Eclipsi actual del qual fem la simulació
     */
    EclipseCalculator eclipse;
    /**
     * Instant actual de la simulació (representat en dies julians)
     */
    double currentTime;
    /**
     * Instant inicial de la simulació (representat en dies julians)
     */
    double startTime;
    /**
     * Instant final de la simulació (representat en dies julians)
     */
    double endTime;
    /**
     * Coordenades del centre de la vista
     */
    float centerX, centerY;
    /**
     * Escala angular en píxels per segon d'arc
     */
    double angularScale;
    /**
     * Dimensions de la pantalla
     */
    int screenWidth, screenHeight;
    /**
     * Botó 'màxim' que conduceix directament al temps del màxim de l'eclipsi
     */
    View maximButton;

    /**
     * Checkbox per activar el mode en directe
     */
    CheckBox liveCheckBox;
    float moonRadiusPx;
    private CountDownTimer liveTimer = null;
    private float innerRadius;
    private float outerRadius;
    private float viewAngle;

    /**
     * Calcula dos punts de l'eclíptica a banda i banda de la posició donada, en coordenades de pantalla
     */
    private double[][] shadowPoints(double jDay){
        // Two ecliptic points 0.1 rad either side of hiper's longitude, at latitude 0, are
        // projected relative to the point opposite hiper (longitude +180, latitude negated). The
        // scale is toDegrees(1)*3600 ≈ 206265 arcseconds per radian, times pixels per arcsecond.
        double[][] shadowCoords = new double[2][2];
        astro.CelestialBody hiper = eclipse.epoch.getEquatorialCoordinates(jDay);
        double t0 = CelestialBody.offsetByRadial(hiper, jDay, true).getLongitude().radians;
        astro.SkyPosition wPoint = CelestialBody.offsetByAngle(new astro.CelestialBody(t0 - 0.1, 0), jDay);
        astro.SkyPosition ePoint = CelestialBody.offsetByAngle(new astro.CelestialBody(t0 + 0.1, 0), jDay);
        shadowCoords[0] = astro.SkyPosition.offsetNorth(wPoint.getLongitude().degrees + 180, -wPoint.getLatitude().degrees,
                hiper.getLongitude().degrees + 180, -hiper.getLatitude().degrees, Math.toDegrees(1) * 3600 * angularScale);
        shadowCoords[1] = astro.SkyPosition.offsetNorth(ePoint.getLongitude().degrees + 180, -ePoint.getLatitude().degrees,
                hiper.getLongitude().degrees + 180, -hiper.getLatitude().degrees, Math.toDegrees(1) * 3600 * angularScale);
        return shadowCoords;
    }

    /**
     * Calcula la posició de la terra a la pantalla
     */
    private float[] earthPosition(double jDay) {
        // Same projection as shadowPoints, applied to moonPos relative to the point opposite
        // hiper. The result is negated before it is returned.
        SkyPosition moonPos = eclipse.frame.getEquatorialCoordinates(jDay);
        SkyPosition hiper = eclipse.epoch.getEquatorialCoordinates(jDay);
        double screenX = moonPos.getLongitude().degrees;
        double screenY = moonPos.getLatitude().degrees;
        double rayX = hiper.getLongitude().degrees + 180;
        double rayY = -hiper.getLatitude().degrees;
        double[] earthPos = astro.SkyPosition.offsetNorth(screenX, screenY, rayX, rayY, Math.toDegrees(1) * 3600 * angularScale);
        float[] trans = new float[2];
        trans[0] = (float)-earthPos[0];
        trans[1] = (float)-earthPos[1];
        return trans;
    }

    /**
     * "Refresca" el temps i les vistes després de moure la barra de progrés.
     */
    final void refreshViews() {
        // Inclination is passed on as the time delta. If localTime throws, promig stays 0 and the
        // clock shows that value instead of aborting.
        double delta = LlistaEclipsis.currentEclipse.deltaT;

        double promig = 0;
        try {
            promig = utils.Angles.julianDayWithOffset(currentTime, delta);
        } catch (Exception e) {
            e.printStackTrace();
        }
        JulianDate midaData = new JulianDate(promig);
        midaData = midaData.withTimeZone(Settings.timeZone);
        timeText.setText(midaData.getSexagesimalValue());

        String faseText = getPhaseName();
        phaseText.setText(faseText);

        // Actualitzem la posició de la terra a la pantalla

        try {
            // Overlays and translation are rebuilt before the rotation, and a single render is
            // requested at the end.
            updateScene();
        } catch (Exception e) {
            e.printStackTrace();
        }

        updateRenderParams();

        moonView.requestRender();
    }

    private CountDownTimer startLiveTimer() {
        // Calculem el temps que falta per al final de la simulació
        double ara = SearchHelper.currentDateTime(EclipseContract.utcZone).getJulianDay() + offset;

        // Dies a mil·lisegons
        long durada = (long)((endTime - LlistaEclipsis.currentEclipse.deltaT / 86400.0 - ara) * 8.64E07);

        // Ticks once per second over the remaining time.
        return new SimuOmbraTerraTimer(this,durada, 1000).start();
    }
    private void drawOverlays() {
        int fontSize = getResources().getDimensionPixelSize(R.dimen.myFontSize);

        // Both values are multiplied by 3600 and by angularScale, the pixels per arcsecond.
        double hippRadius = eclipse.getZ() * 3600 * angularScale;
        double penRadius = eclipse.getA() * 3600 * angularScale;

        // The bitmap side is 2.02 × penRadius, 1% wider than the outer circle's diameter.
        circleLayout.addView(new EclipseOverlayView(this,(int)centerX,(int)centerY,
                                    (int)(2.02*penRadius), (int)(2.02*penRadius), shadowBitmap, 255));

        circleLayout.addView(new CircleView(this, centerX, centerY, (float) hippRadius, Color.GRAY, 0xFF, Paint.Style.STROKE));

        circleLayout.addView(new CircleView(this, centerX, centerY, (float) penRadius, Color.GRAY, 0xFF, Paint.Style.STROKE));

        // Pintem el text de l'umbra

        float umdis = eclipse.meanMotion < 0? 0.2f : 0;
        // Labels go above or below the centre by the sign of meanMotion, and a negative meanMotion
        // pushes them a further 0.2 radius out. With meanMotion 0, signum is 0 and both labels sit
        // on the centre line.
        circleLayout.addView(new LabelView(this, centerX, (float) (centerY + Math.signum(eclipse.meanMotion) * (0.5 + umdis) * penRadius),
                Color.LTGRAY, getString(R.string.umbra), fontSize));

        // Pintem el text de la penumbra

        circleLayout.addView(new LabelView(this, centerX, (float) (centerY + Math.signum(eclipse.meanMotion) * (0.65 + umdis) * hippRadius),
                Color.LTGRAY, getString(R.string.penumbra), fontSize));

        // Pintem la línia de l'eclíptica

        double[][] shadowCoord = shadowPoints(eclipse.position.getJulianDay());

        circleLayout.addView(new LineView(SimuOmbraTerra.this, centerX+(float)shadowCoord[0][0], centerY+(float)shadowCoord[0][1],
                centerX+(float)shadowCoord[1][0], centerY+(float)shadowCoord[1][1],Color.WHITE, 255, 1, false));

        // Información texto del nombre de ls eclíptica

        double lab = Math.signum(currentTime - eclipse.position.getJulianDay() + 0.0000001) * screenWidth / 2.5;
        // Linear interpolation of the ecliptic line's y at x = lab.
        double eclimy = shadowCoord[0][1] +
                (lab - shadowCoord[0][0])/(shadowCoord[1][0]-shadowCoord[0][0]) *
                (shadowCoord[1][1]-shadowCoord[0][1]);
        // The text follows the line's slope. atan keeps the angle within ±90°, so the text is
        // never upside down.
        float jug = (float)Math.toDegrees(Math.atan(
                (shadowCoord[1][1]-shadowCoord[0][1])/(shadowCoord[1][0]-shadowCoord[0][0])));
        circleLayout.addView(new LabelView(this, centerX+(float)lab, centerY+(float)eclimy,
                Color.LTGRAY, getString(R.string.ecliptica), fontSize, jug));

        // txt "N"

        circleLayout.addView(new LabelView(this, centerX, (float) (screenWidth/10.0),
                Color.YELLOW, "N", fontSize));
    }

    /**
     * Retorna el nom de la fase actual, utilitzada per actualitzar el TextView de 'phaseText'
     * @return El nom de la fase actual, o una cadena buida si la fase no és coneguda
     */
    private String getPhaseName() {
        String faseActual = "";
        // Index 0 covers both before and after the eclipse, and comparing with eclipse.position
        // tells them apart. Any other unlisted index leaves the empty string.
        switch (eclipse.phaseIndex(currentTime, eclipse.label)) {
            case 0:
                // Si l'instant actual és anterior a l'inici de l'eclipsi
                if (currentTime < eclipse.position.getJulianDay()) {
                    faseActual = getResources().getString(R.string.FaseNoIniciat);
                } else {
                    faseActual = getResources().getString(R.string.FaseFinalitzat);
                }
                break;
            case 1:
                faseActual = getResources().getString(R.string.FasePenumbral);
                break;
            case 2:
                faseActual = getResources().getString(R.string.FaseParcial);
                break;
            case 3:
                faseActual = getResources().getString(R.string.FaseTotal);
                break;
        }
        return faseActual;
    }

    private void updateLiveMode() {
        // Consultem l'estat de la checkbox
        if(liveCheckBox.isChecked()) {
            // El mode en directe només es pot utilitzar si l'instant actual és
            // posterior a l'inici de la simulació
            if(SearchHelper.currentDateTime(EclipseContract.utcZone).addSeconds(eclipse.deltaT).getJulianDay() < startTime - offset) {
                // Live mode is refused while now is still before the window opens.
                liveCheckBox.setChecked(false);
                String liveCheckError = getResources().getString(R.string.liveErrEcl);
                Toast toast = Toast.makeText(this, liveCheckError, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER,0,0);
                toast.setDuration(Toast.LENGTH_LONG);
                toast.show();
                return;
            }
            // Manual controls are locked while the timer drives the time.
            timeSeekBar.setEnabled(false);
            maximButton.setEnabled(false);
            // Cancel·lem el timer de la simulació (si n'hi ha)
            if(liveTimer != null)
                liveTimer.cancel();
            // Calculem la durada de l'eclipsi i activem el timer
            liveTimer = startLiveTimer();
        } else {
            // Habilitem la barra de temps i el botó de màxim eclipsi
            timeSeekBar.setEnabled(true);
            maximButton.setEnabled(true);
            // Esborrem el timer del mode en directe
            if(liveTimer != null)
                liveTimer.cancel();
            // Resyncs the seek bar to wherever the live timer left currentTime.
            double fraction = (currentTime - startTime) / (endTime - startTime);
            timeSeekBar.setProgress((int) (fraction * timeSeekBar.getMax()));
        }
    }

    /**
     * Calcula la posició de la Terra i de l'ombra del raig Terra-Lluna i actualitza la corresponent
     * escena al GLSurfaceView.
     */
    final void updateScene() {
        float[] auxTerra = earthPosition(currentTime);

        circleLayout.removeAllViews();
        drawOverlays();

        // The pixel offset is divided by half the screen width, which is half the side of the
        // square GL view set in onCreate.
        moonView.renderer.setTranslation((float)(auxTerra[0]/((double)screenWidth/2)),(float)(auxTerra[1]/((double)screenWidth/2)));
    }

    /**
     * Actualitza els paràmetres de rotació de la Lluna per a OpenGL segons l'instant actual del simulador.
     */
    private void updateRenderParams() {
        try {

            // On any failure, the last computed radii and angle are kept and still passed to
            // setRotation. Before the first success they are 0.
            double atrue = eclipse.frame.axisPositionAngleAt(currentTime, SeleccioLocalitat.observerPosition);
            Angle[] moonRadii = eclipse.frame.librationAt(currentTime, AstroTypes.MagnitudeType.TOTAL, SeleccioLocalitat.observerPosition);

            innerRadius = (float)moonRadii[0].degrees;
            outerRadius = (float)moonRadii[1].degrees + 1.25f;
            // onCreate sets earthShadowMode to true, which drops the rotation correction term.
            viewAngle = (float)Math.toDegrees(-atrue +
                    (Settings.earthShadowMode ? 0 : utils.Angles.parallacticAngle(eclipse.frame.getEquatorialCoordinates(currentTime), SeleccioLocalitat.observerPosition, currentTime)));

        } catch (Exception e) {
            e.printStackTrace();
        }
        moonView.renderer.setAngles(outerRadius, viewAngle, innerRadius);
    }

    @Override
    public void onClick(View view) {

        switch(view.getId()) {
            case R.id.buttonMaxim:
                double maxTime;
                // Actualitzem el 'seekBar' i l'instant actual segons la posició del màxim de l'eclipsi
                if (LlistaEclipsis.currentEclipse.shortLabel.equals("NL")) {
                    maxTime = ((EclipseCalculator) LlistaEclipsis.currentEclipse).maxTime;
                } else {
                    maxTime = ((EclipseCalculator) LlistaEclipsis.currentEclipse).contactTime;
                }
                currentTime = maxTime;
                double fraction = (currentTime - startTime) / (endTime - startTime);
                // setProgress fires onProgressChanged, which sets currentTime from the truncated
                // step. currentTime is set back to maxTime right after, so the display uses the
                // exact time.
                timeSeekBar.setProgress((int) (fraction * timeSeekBar.getMax()));
                // Actualitzem l'hora de la simulació
                currentTime = maxTime;
                JulianDate data01 = null;
                try {
                    data01 = new JulianDate(utils.Angles.julianDayWithOffset(currentTime, LlistaEclipsis.currentEclipse.deltaT));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                data01 = data01.withTimeZone(Settings.timeZone);
                timeText.setText(data01.getSexagesimalValue());

                String faseText = getPhaseName();
                phaseText.setText(faseText);

                // Actualitzem la posició de la terra a la pantalla
                try {
                    updateScene();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                updateRenderParams();

                moonView.requestRender();
                break;
            case R.id.liveCheck:
                updateLiveMode();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Static, so the scale applies to every renderer created afterwards.
        MoonRenderer.scale = 0.12f;

        setContentView(R.layout.simu_ombra_terra_layout);

        this.rootLayout = (RelativeLayout) findViewById(R.id.SimuLayout);

        eclipse = (EclipseCalculator) LlistaEclipsis.currentEclipse;
        double delta = eclipse.deltaT;

        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new SimuOmbraTerraLayoutListener(SimuOmbraTerra.this));

        TextView zoneText = (TextView) findViewById(R.id.TextZonaHoraria);

        maximButton = findViewById(R.id.buttonMaxim);
        maximButton.setOnClickListener(this);

        // Must be set before updateRenderParams first reads it.
        Settings.earthShadowMode = true;
        // Get the message from the intent
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        // Marge de 5 minuts (en dies) abans i després de l'eclipsi
        startTime = Double.valueOf(bundle.getString("tIni")) - 0.003472222222222222;
        // 0.003472222… days = 5/1440 days = 300 s. Both extras must be strings holding decimal
        // Julian days. An absent key makes Double.valueOf throw.
        endTime = Double.valueOf(bundle.getString("tFin")) + 0.003472222222222222;

        timeText = (TextView) findViewById(R.id.TextTempsSimu);

        phaseText = (TextView) findViewById(R.id.TextFase);

        liveCheckBox = (CheckBox) findViewById(R.id.liveCheck);
        liveCheckBox.setOnClickListener(this);

        // The simulation opens at the window start, matching seek bar progress 0.
        currentTime = startTime;

        double promig = 0;
        try {
            // The cache is initialised with the same delta before the first localTime call.
            utils.DeltaT.getInstance().setCurrent(delta);
            promig = utils.Angles.julianDayWithOffset(currentTime, delta);
        } catch (Exception e) {
            e.printStackTrace();
        }
        JulianDate data = new JulianDate(promig);
        data = data.withTimeZone(Settings.timeZone);

        Settings.timeZoneName = Settings.timeZone.getDisplayName(Settings.displayLocale);
        zoneText.setText(Settings.timeZoneName);

        TextView tipusText = (TextView) findViewById(R.id.TextTipus);
        TextView dataText = (TextView) findViewById(R.id.TextData);

        // Nom del tipus d'eclipsi en majúscules
        String eclipseLabel = getResources().getString(SearchHelper.getEclipseTypeRes(eclipse.label, Settings.languageCode));
        tipusText.setText(eclipseLabel.toUpperCase());

        dataText.setText(data.getDayName()+", "+data.getDay()+" "+data.getMonthName()+" "+data.getYear());
        timeText.setText(data.getSexagesimalValue());

        String faseText = getPhaseName();
        phaseText.setText(faseText);

        timeSeekBar = (SeekBar) findViewById(R.id.SeekBar01);
        timeSeekBar.setOnSeekBarChangeListener(this);

        // Si l'eclipsi encara no ha acabat, visualitzem l'opció del mode en directe.
        if((SearchHelper.currentDateTime(EclipseContract.utcZone).addSeconds(eclipse.deltaT).getJulianDay() < endTime)) {
            // Live mode is offered only while now, offset by deltaT, is still before endTime.
            liveCheckBox.setVisibility(View.VISIBLE);
        }

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int sWidth = size.x;

        moonView = (LlunaSurfaceView) findViewById(R.id.glSurfaceViewID);

        // Square GL view with a side equal to the screen width, centred both ways.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(sWidth,sWidth);

        params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

        moonView.setLayoutParams(params);

        // Obtenim els paràmetres d'inicialització
        intent = getIntent();

        final RenderOptions options = new RenderOptions();

        // Absent extras keep the RenderOptions defaults.
        options.startIndex = intent.getIntExtra("numPlanets", options.startIndex);
        options.useVertexBuffers = intent.getBooleanExtra("useVboVertices", options.useVertexBuffers);
        options.useIndexBuffers = intent.getBooleanExtra("useVboIndiices", options.useIndexBuffers);
        options.buffersPerMesh = intent.getIntExtra("numIndexBuffers", options.buffersPerMesh);

        moonView.initRenderer(options);

        // Obtenim la 'seekBar' del temps i creem un gestor d'events per moure-la

        timeSeekBar = (SeekBar) findViewById(R.id.SeekBar01);
        timeSeekBar.setOnSeekBarChangeListener(this);

        circleLayout = (FrameLayout) findViewById(R.id.FrameCercle);

        AssetManager assManager = getAssets();
        InputStream istr = null;

        try {
            // If the asset fails to open, istr stays null, decodeStream returns null, and
            // shadowBitmap is null.
            istr = assManager.open("ombra.png");
        } catch (IOException e) {
            e.printStackTrace();
        }

        screenWidth = size.x;
        screenHeight = size.y;

        shadowBitmap = BitmapFactory.decodeStream(istr);

        circleLayout.removeAllViews();

        updateRenderParams();

        moonView.requestRender();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancel·lem el timer del mode en directe (si n'hi ha)
        if(liveTimer != null)
            liveTimer.cancel();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (liveCheckBox.isChecked() && !fromUser) return; // the live timer has set the time itself
        // Actualitzem l'instant actual de l'eclipsi,després de cadascun dels canvis que es produeixin en
        // la posició de seekBar01.
        currentTime = startTime + (endTime - startTime) * progress / seekBar.getMax();

        // Imprimim la data de la simulació en format Sexagesimal a TextViewTempsSimu.
        refreshViews();
    }

    @Override
    protected void onResume() {
        // onStop cancels the timer, so this restarts it when the box is still checked.
        super.onResume();
        // Comprovem si el mode live del simulador està habilitat.
        updateLiveMode();

        if (liveCheckBox.isChecked()) {
            // Si hem arribat al final de l'eclipsi
            if(SearchHelper.currentDateTime(EclipseContract.utcZone).getJulianDay() > eclipse.positions[1].getJulianDay()) {
                // If the eclipse has already ended, the view jumps to its end at full progress.
                currentTime = eclipse.positions[1].getJulianDay();
                timeSeekBar.setProgress(timeSeekBar.getMax());
                refreshViews();
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    protected void onStop() {
        // Stops the live timer ticking while the screen is not visible. onResume starts it again.
        super.onStop();
        // Cancel·lem el timer del mode en directe (si n'hi ha)
        if(liveTimer != null)
            liveTimer.cancel();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
