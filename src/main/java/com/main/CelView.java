package com.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import androidx.core.content.ContextCompat;

import calcEclipsi2.src.R;

import java.util.ArrayList;

import utils.Site;

public class CelView extends View implements GestureDetector.OnGestureListener {

    private final Context context; // Context de l'aplicació
    private ScaleGestureDetector scaleDetector; // Detector del gest
    private Bitmap buffer; // Imatge sobre la que dibuixar
    private ArrayList<Site> points = new ArrayList<>(); // Punts
    private Canvas bufferCanvas; // Canvas sobre la imatge
    private float border; // Voreres a descomptar a l'esquerra i a la dreta
    private float scale = 1; // Escala
    private float lastScale = 1; // Escala desada per al càlcul del desplaçament
    private float scrollX = 0; // Desplaçament horitzontal
    private float scrollY = 0; // Desplaçament vertical
    private float savedScrollX = 0; // Desplaçament horitzontal desat per al càlcul del desplaçament
    private float savedScrollY = 0; // Desplaçament vertical desat per al càlcul del desplaçament
    private float deltaX = 0; // Diferència horitzontal
    private float deltaY = 0; // Diferència vertical
    private float minX = 0; // Coordenada mínima x de la imatge
    private float maxX = 0; // Coordenada màxima x de la imatge
    private float minY = 0; // Coordenada mínima y de la imatge
    private float maxY = 0; // Coordenada màxima y de la imatge
    private Paint fillPaint; // Dibuix del punt
    private Paint strokePaint; // Dibuix del llindar
    private Paint textPaint; // Estils del text
    private Paint dashPaint; // Dibuix discontinu
    private Paint tickPaint; // Dibuix de l'escala
    private Bitmap icon; // Icona del sol
    private final float[][][] spokes = new float[6][2][2]; // Radis
    private final float[][][] arcs = new float[3][2][2]; // Cercles
    private Rect srcRect; // Rectangle d'origen de la imatge
    private Rect dstRect; // Rectangle de destinació a la vista
    private float downX = 0; // Coordenada x en fer clic
    private float downY = 0; // Coordenada y en fer clic
    private final RectF tempRect = new RectF(); // Rectangle intermedi reutilitzable
    private final Path path = new Path(); // Trajectes de dibuix
    private final Matrix matrix = new Matrix(); // Matriu transformadora
    private float padding; // Marge dels textos i de la regla
    private float textOffset; // Separació vertical de les etiquetes
    private double[] sunPosition = null; // Posició del sol a la imatge

    // Constructor de la classe
    public CelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    // Inicialització del pinzell
    private void initPaints(){

        // Mida del tamany del text
        int textSize = getResources().getDimensionPixelSize(R.dimen.celFontSize);

        // Pinzell amb el que omplim els punts
        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.WHITE);

        // Pinzell amb el que dibuixem les voreres
        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(2);
        strokePaint.setColor(ContextCompat.getColor(context, R.color.blau2));

        // Pinzell per incloure text al dibuix
        textPaint = new Paint();
        textPaint.setColor(Color.parseColor("#ffc55c"));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(textSize);

        // Pinzell amb el que dibuixem les fites
        Paint circlePaint = new Paint();
        circlePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        circlePaint.setColor(Color.BLACK);

        // Pinzell amb el que dibuixem els radis i els cercles
        dashPaint = new Paint();
        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setStrokeWidth(1.5f);
        // Dashes are 4 px drawn and 8 px skipped.
        dashPaint.setPathEffect(new DashPathEffect(new float[]{4, 8}, 0));
        dashPaint.setColor(ContextCompat.getColor(context, R.color.blau));

        // Pinzell amb el que dibuixem la regla
        tickPaint = new Paint();
        tickPaint.setStrokeWidth(1);
        tickPaint.setColor(ContextCompat.getColor(context, R.color.groc4));
    }

    // Recepció de les dades
    public void setData(ArrayList<Site> pts, double[] sunPos, int mSize, float b){

        // Paràmetres rebuts
        points = pts;
        sunPosition = sunPos;
        border = b;

        // Detecció dels gestos sobre la pantalla
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());

        // Definició de la imatge sobre la que dibuixar
        buffer = Bitmap.createBitmap((int)(mSize-border*2), (int)(mSize-border*2), Bitmap.Config.ARGB_8888);
        // The buffer is square: mSize minus a border on each side. With mSize 1000 and border 50
        // it is 900 px, shown between 50 and 950.
        bufferCanvas = new Canvas(buffer);
        padding = 0.01F * mSize;
        textOffset = 0.035F * mSize;

        // Posició del centre de la imatge
        float centerPointX = (float) (bufferCanvas.getWidth()/2.0);
        // The buffer is square, so its width also serves as its height.
        float centerPointY = (float) (bufferCanvas.getWidth()/2.0);
        maxX = bufferCanvas.getWidth();
        maxY = bufferCanvas.getWidth();

        // Escala inicial de la matriu
        matrix.setScale(1, 1);

        // Defineix la imatge del sol
        icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_ets);

        // Defineix el primer i el segon rectangle de la imatge
        srcRect = new Rect(0, 0, buffer.getWidth(), buffer.getHeight());
        dstRect = new Rect((int) border, (int) border, (int) (mSize-border), (int) (mSize-border));

        // Genera els radis de referència dels llocs al canvas
        for(int i = 0; i < 6; i++) {
            // Six diameters at 30° steps cover twelve directions; i = 0 is vertical and i = 3 is
            // horizontal.
            double angleRad = Math.toRadians(i * 30.0);
            spokes[i][0][0] = (float)(centerPointX - bufferCanvas.getWidth() / 2.0 * Math.sin(angleRad));
            spokes[i][0][1] = (float)(centerPointY - bufferCanvas.getWidth()/2.0 * Math.cos(angleRad));
            spokes[i][1][0] = (float)(centerPointX + bufferCanvas.getWidth() / 2.0 * Math.sin(angleRad));
            spokes[i][1][1] = (float)(centerPointY + bufferCanvas.getWidth() / 2.0 * Math.cos(angleRad));
        }

        // Genera els valors de les vores dels cercles concèntrics en relació a la mida de la imatge
        for(int i = 0; i<3; i++){
            // Circle i is inset by a sixth of the width per step, giving radii of w/2, w/3 and w/6
            // (450, 300 and 150 for 900 px).
            arcs[i][0][0] = bufferCanvas.getWidth()/2.0F*i/3.0F;
            arcs[i][0][1] = bufferCanvas.getWidth()/2.0F*i/3.0F;
            arcs[i][1][0] = bufferCanvas.getWidth()-bufferCanvas.getWidth()/2.0F*i/3.0F;
            arcs[i][1][1] = bufferCanvas.getWidth()-bufferCanvas.getWidth()/2.0F*i/3.0F;
        }

        // Desplaça totes les coordenades al centre de la imatge
        for(int i = 0; i < points.size(); i++) {
            // Site coordinates must arrive relative to the centre, and each call shifts the given
            // objects in place.
            points.get(i).setLatitude((float)(points.get(i).latitude+centerPointX));
            points.get(i).setLongitude((float)(points.get(i).longitude+centerPointY));
        }

        // Definició dels pinzells del dibuix
        initPaints();

        // Redibuixat de la imatge
        invalidate();
    }

    // Dibuixat de la vista
    @Override
    protected void onDraw(Canvas canvas){

        // Paràmetres de desplaçadament sobre el canvas
        super.onDraw(canvas);
        // setData must have run first, because the buffer, paints and sun position are created
        // there.
        canvas.save();
        bufferCanvas.save();
        // The translation applies only to the buffer and is undone by restore, so it does not add
        // up across frames.
        bufferCanvas.translate(scrollX, scrollY);
        // CLEAR mode wipes the previous frame, including alpha, over the whole clip whatever the
        // translation.
        bufferCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        // Dibuixa els radis de referència
        for(int i = 0; i < 6; i++){

            path.reset();
            path.moveTo(spokes[i][0][0], spokes[i][0][1]);
            path.lineTo(spokes[i][1][0], spokes[i][1][1]);
            bufferCanvas.drawPath(path, dashPaint);
        }

        // Bucle d'iteració de la longitud de la circumferència de referència
        for(int i = 0; i < 3; i++){

            tempRect.set(arcs[i][0][0], arcs[i][0][1], arcs[i][1][0], arcs[i][1][1]);

            // Dibuixa el vorell del cercle
            if(i == 0){
                // The outer circle is drawn solid, while the inner ones are dashed.
                bufferCanvas.drawOval(tempRect, strokePaint);
            }
            // Dibuixa el cercle de forma intermitent
            else {
                bufferCanvas.drawOval(tempRect, dashPaint);
            }
        }

        // Tot seguit, s'itera sobre els llocs
        for(int i = 0; i < points.size(); i++){
            // A dot's radius is altitude over its square root, which is the square root for
            // positive altitude. An altitude of 16 gives 4 px times the scale.
            Site site = points.get(i);

            // Especifica el codi de color del punt
            fillPaint.setColor(site.code);

            // Valor del radi del punt dibuixat
            float radius = (float)(site.altitude/Math.sqrt(site.altitude))*scale;

            // El rectangle intermedi s'ajusta al nous punts i grandàries del llindar
            tempRect.set((float)(site.latitude-radius), (float)(site.longitude-radius),
                         (float)(site.latitude+radius), (float)(site.longitude+radius));
            // Dibuixa el punt
            bufferCanvas.drawOval(tempRect, fillPaint);

            // Nombre enter calculat a partir de l'escala
            int kind = (int)(Math.round((scale-1.2)/3)+1);

            // More site kinds get labels as the zoom grows: kind < 1 at scale 1, kind < 2 at scale
            // 3, and kind < 3 at scale 7.
            if(site.kind < kind){
                // The label sits below the dot and moves away slowly with zoom, by scale to the
                // 0.2 (about 1.48 at scale 7).
                bufferCanvas.drawText(site.name, tempRect.centerX(), tempRect.centerY()+(float)(textOffset*Math.pow(scale, 0.2)), textPaint);
            }
        }

        // The sun icon grows more slowly than the map: 12 px at scale 1 and about 23 px at scale
        // 7.
        float radius = (float)(12*Math.pow(scale, 0.33));
        float x = (float)sunPosition[0], y = (float)sunPosition[1];
        tempRect.set(x-radius, y-radius, x+radius, y+radius);
        bufferCanvas.drawBitmap(icon, null, tempRect, null);
        bufferCanvas.drawText(getResources().getString(R.string.sol), tempRect.centerX(), tempRect.centerY()+(float)(textOffset*Math.pow(scale, 0.33)), textPaint);

        // Trasllada la imatge al canvas de la vista
        bufferCanvas.restore();
        // At scale 1 the source and destination rectangles are the same size, so the buffer is
        // copied without stretching.
        canvas.drawBitmap(buffer, srcRect, dstRect, null);

        // Punts cardinals
        int textHeight = (int)(this.getWidth() / 2 - (textPaint.descent() + textPaint.ascent()) / 2);
        // textHeight subtracts half of descent plus ascent, where ascent is negative, so the
        // letters are centred vertically. lineHeight is half the text height.
        float lineHeight = Math.abs(textPaint.descent() + textPaint.ascent()) / 2;
        textPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("E", padding, textHeight, textPaint);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText("O", canvas.getWidth() - padding, textHeight, textPaint);
        textPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText("N", (float)(canvas.getWidth() / 2.0), padding+lineHeight*2, textPaint);
        canvas.drawText("S", (float)(canvas.getWidth() / 2.0), canvas.getHeight() - padding, textPaint);

        // Dibuixa la regla de l'escala
        int div;
        String str;
        if(scale < 2){
            div = (int)(buffer.getWidth()/45.0);
            str = "20°";
        }
        else if(scale < 4){
            div = (int)(buffer.getWidth()/90.0);
            str = "10°";
        }
        else{
            div = (int)(buffer.getWidth()/180.0);
            str = "5°";
        }
        // The segment length is truncated before it is scaled. For a 900 px buffer it is 20 px at
        // scale 1, and 10 px times 3 = 30 px at scale 3. The unit halves as the zoom passes 2 and
        // 4, which keeps the bar short.
        div = (int)(div*scale);
        boolean even = false;
        for(int i = 0; i < 5; i++) {
            // Alternating fill and outline draws a striped bar of five segments.
            if(even) tickPaint.setStyle(Paint.Style.STROKE);
            else tickPaint.setStyle(Paint.Style.FILL);

            even = !even;
            canvas.drawRect(padding + div*i, 0, padding + div*(i+1), (float)(border*0.5), tickPaint);
        }
        textPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(str, div*5+2*padding, padding+lineHeight*2, textPaint);
        // The site labels in the next frame rely on centred alignment, so it is reset here.
        textPaint.setTextAlign(Paint.Align.CENTER);
        canvas.restore();
    }


    // Gestor del gest sobre la superfície marcada
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Passa l'esdeveniment al detector d'escala
        scaleDetector.onTouchEvent(event);

        // Accions segons el tipus d'esdeveniment
        switch(event.getAction()){
            case MotionEvent.ACTION_DOWN:
                // Referències respecte als eixos del moviment
                downX = event.getX();
                downY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Escales de referència sota les que es desplaçarà la imatge
                if (scale == lastScale) {
                    float x = event.getX() - downX + savedScrollX;
                    float y = event.getY() - downY + savedScrollY;
                    deltaX = x - deltaX;
                    deltaY = y - deltaY;

                    // El mínim i el màxim depenen del creixement de les longituds
                    minX += deltaX;
                    maxX += deltaX;
                    maxY += deltaY;
                    minY += deltaY;

                    // Si el desplaçament surt dels límits de la imatge, es desfà
                    if ((minX > 0 && x - savedScrollX > 0) ||
                            ((maxX < buffer.getWidth()) && x - savedScrollX < 0)){
                        // The bounds track the image edges in view coordinates. A move is undone
                        // when it would pull the left edge past 0 or the right edge inside the
                        // buffer width. At scale 1 the edges sit exactly on the buffer, so every
                        // drag is undone.
                        minX -= deltaX;
                        maxX -= deltaX;
                        maxY -= deltaY;
                        minY -= deltaY;
                        // deltaX held the step, so x minus it gives back the last accepted scroll.
                        // With a scroll of 10 and an x of 25, the step is 15 and 25 - 15 restores
                        // 10.
                        deltaX = x - deltaX;
                        deltaY = y - deltaY;
                    } else{
                        if ((minY > 0 && y - savedScrollY > 0) ||
                                ((maxY < buffer.getHeight()) && y - savedScrollY < 0)){
                            // The same rule applies to the top and bottom edges once the
                            // horizontal test has passed.
                            minX -= deltaX;
                            maxX -= deltaX;
                            maxY -= deltaY;
                            minY -= deltaY;
                            deltaX = x - deltaX;
                            deltaY = y - deltaY;
                        } else{
                            scrollX = x;
                            scrollY = y;
                            // Keeping the accepted scroll in deltaX lets the next move turn it
                            // into its own step with x - deltaX.
                            deltaX = x;
                            deltaY = y;
                        }
                    }
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // Coordenades i nova escala
                savedScrollX = scrollX;
                savedScrollY = scrollY;
                lastScale = scale;
                break;
        }

        return true;
    }

    // Inici del gest
    @Override
    public boolean onDown(MotionEvent motionEvent) {
        return false;
    }

    // Lliscament ràpid sobre la superfície
    @Override
    public boolean onFling(MotionEvent motionEvent0, MotionEvent motionEvent1, float v, float v1) {
        return false;
    }

    // Fet de mantenir premut sobre la superfície
    @Override
    public void onLongPress(MotionEvent motionEvent) {
    }

    // Paràmetres del desplaçament sobre la superfície
    @Override
    public boolean onScroll(MotionEvent motionEvent0, MotionEvent motionEvent1, float x, float y) {
        scrollX = x;
        scrollY = y;
        return true;
    }

    // Pulsació sobre la superfície
    @Override
    public void onShowPress(MotionEvent motionEvent) {
    }

    // Pulsació amb un dit sobre la superfície
    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        return false;
    }

    // Gestor de l'escala
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        // Escala limitada entre 1 i 7 i reescalat de la imatge
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            scale *= detector.getScaleFactor();
            // The zoom stays between 1 and 7, so zooming out never shrinks the map below its
            // starting size.
            scale = Math.max(1.0f, Math.min(scale, 7.0f));

            // Límits de la imatge per a l'escala nova
            float x0 = detector.getFocusX() + ((minX - detector.getFocusX()) * scale / lastScale);
            // These predict where the edges would land when zooming around the finger focus, to
            // decide whether the pivot must move.
            float x1 = detector.getFocusX() + ((maxX - detector.getFocusX()) * scale / lastScale);
            float y0 = detector.getFocusY() + ((minY - detector.getFocusY()) * scale / lastScale);
            float y1 = detector.getFocusY() + ((maxY - detector.getFocusY()) * scale / lastScale);

            // Centre de l'escalat sobre les coordenades respectives
            float middleX = detector.getFocusX() - scrollX;
            // The focus is in view coordinates. Subtracting the scroll gives the pivot in the
            // untranslated coordinates the shapes are stored in.
            float middleY = detector.getFocusY() - scrollY;

            // Ajusta el centre de l'escalat als límits de la imatge
            if(x0 > 0) middleX = -scrollX;
            if(x1 < buffer.getWidth()) middleX = buffer.getWidth() - scrollX;
            if(y0 > 0) middleY = -scrollY;
            if(y1 < buffer.getHeight()) middleY = buffer.getHeight() - scrollY;

            // The bounds are kept after the translation, while spokes, arcs, sites and sun are
            // kept before it, so the bounds add scrollX back to the pivot.
            minX = scrollX + middleX + ((minX -  middleX - scrollX) * scale / lastScale);
            maxX = scrollX + middleX + ((maxX - middleX - scrollX) * scale / lastScale);
            maxY = scrollY + middleY + ((maxY - middleY - scrollY) * scale / lastScale);
            minY = scrollY + middleY + ((minY - middleY - scrollY) * scale / lastScale);

            // Escala els radis i els cercles
            for(int i = 0; i < 6; i++){
                for(int j = 0; j < 2; j++){
                    for(int k = 0; k < 2; k++){
                        if(k == 0){
                            // Each coordinate moves away from the pivot by scale / lastScale. With
                            // a ratio of 2, a point 50 px right of the pivot ends up 100 px right
                            // of it.
                            spokes[i][j][k] = middleX + ((spokes[i][j][k] - middleX) * scale / lastScale);
                            // The arcs share this loop, and only the first three entries exist.
                            if(i < 3){
                                arcs[i][j][k] = middleX + ((arcs[i][j][k] - middleX) * scale / lastScale);
                            }
                        } else{
                            spokes[i][j][k] = middleY + ((spokes[i][j][k] - middleY) * scale / lastScale);
                            if(i < 3){
                                arcs[i][j][k] = middleY + ((arcs[i][j][k] - middleY) * scale / lastScale);
                            }
                        }
                    }
                }
            }

            // Gestió de les coordenades dels llocs
            for(int i = 0; i < points.size(); i++){
                // Sites and the sun position are rescaled in place, so the caller's objects and
                // array follow the zoom.
                points.get(i).setLatitude((float)(middleX + ((points.get(i).latitude - middleX) * scale / lastScale)));
                points.get(i).setLongitude((float)(middleY + ((points.get(i).longitude - middleY) * scale / lastScale)));
            }
            // Gestor de les coordenades del sol segons l'escala
            sunPosition[0] = middleX + ((sunPosition[0] - middleX) * scale / lastScale);
            sunPosition[1] = middleY + ((sunPosition[1] - middleY) * scale / lastScale);
            // Desa l'escala actual
            lastScale = scale;

            return true;
        }
    }
}
