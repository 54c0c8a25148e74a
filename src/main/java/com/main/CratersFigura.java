/*
 * Shows one crater, chosen by the name in the intent, over a rendered Moon at the current
 * eclipse's Julian day. onCreate looks up the crater in AppState.craterList and fills the text
 * fields. It then sizes the GL surface to a screen-wide square, configures the renderer from
 * intent extras and adds a CraterView overlay. updateView turns the Moon by the libration at that
 * Julian day, and CraterView uses the same libration to place its circle, so both layers agree on
 * julianDay. The layout listener registered in onCreate receives this activity and the same Julian
 * day.
 */
package com.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import astro.Angle;
import ephemeris.Landmark;
import eclipse.EclipseCalculator;
import openGL.LlunaSurfaceView;
import openGL.MoonRenderer;
import openGL.RenderOptions;
import utils.AstroTypes;

import calcEclipsi2.src.R;

import java.util.Iterator;

public class CratersFigura extends Activity implements View.OnClickListener
{
	EclipseCalculator data;
	
	private LlunaSurfaceView surfaceView;	
	int layoutHeight;
	/**
	 * onDraw centres on layoutWidth for both axes, which works because the surface view is made
	 * square. Nothing in this class assigns layoutWidth or craterScale, so they stay 0 until set
	 * from outside.
	 */
	int layoutWidth;
	float craterScale;
	double pixelsPerArcsec;
	private double julianDay;
	
	RelativeLayout simuLayout;
	
	@Override
	public void onClick(View v)
	{
	}
	
	/**
	 * Overlay that marks the crater: each draw recomputes the libration for julianDay and projects
	 * the crater with it, so the mark follows the same orientation that updateView gives the
	 * renderer.
	 */
	class CraterView extends View
	{
		private final Landmark crater;
		private final Paint paint;
		
		CraterView(Landmark crater, Context context)
		{
			super(context);
			this.crater = crater;
			paint = new Paint();
			// Stroke width is in pixels
			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.STROKE);	
			paint.setStrokeWidth(4);
		}
		
		@Override
		protected void onDraw(Canvas canvas)
		{
			super.onDraw(canvas);
			// Red overrides the black set in the constructor on every draw, so the circle is
			// always red.
			paint.setColor( Color.RED );			
			
			float cx, cy;
			float radius;
			
			try
			{
				Angle[] librations	= data.frame.libration( julianDay, AstroTypes.MagnitudeType.TOTAL );
				double[] coords 	= crater.project( librations[0].radians, librations[1].radians, craterScale );
				// The radius scales with craterScale; for example, craterScale 160 gives a circle
				// of radius 10.
				radius				= (float) ( (double) craterScale / 16 );
				// Shifts the projected origin to the centre of the square frame and negates y
				// because canvas y grows downward. For example, coords (30, 40) with layoutWidth
				// 600 give cx 330 and cy 260.
				cx					= (float)( coords[0] + ( (double) layoutWidth / 2 ) );
				cy					= (float)(-coords[1] + ( (double)layoutWidth / 2 ) );
				canvas.drawCircle( cx, cy, radius, paint);	
			}
			catch (Exception e)
			{
				// Any failure in the libration or the projection is logged, and the circle is
				// skipped for that draw.
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crater_figura_layout);

		String nomCrater = getIntent().getExtras().getString("nomCrater");

		simuLayout = (RelativeLayout) findViewById(R.id.SimuLayout);
		data = (EclipseCalculator) LlistaEclipsis.currentEclipse;
		
		julianDay	= data.position.getJulianDay();
		
		
		simuLayout.getViewTreeObserver().addOnGlobalLayoutListener(new CratersLayoutListener(this,julianDay));
		Landmark landmark;
		// Linear search: hasNext is checked before next, so an empty list or a missing name ends
		// the loop with landmark null; otherwise the first entry whose name equals nomCrater is
		// kept.
		Iterator<Landmark> iterator = AppState.craterList.iterator();
		do
		{
			if ( !iterator.hasNext() )
			{
				landmark = null;
				break;
			}
			landmark = iterator.next();
		}
		while( !landmark.name.equals(nomCrater) );

		((TextView) findViewById(R.id.TextNom)).setText(nomCrater);
		((TextView) findViewById(R.id.TextDiametre)).setText(String.valueOf(landmark.radius));
		((TextView) findViewById(R.id.TextLonCr)).setText(String.valueOf(landmark.position.getLongitude().formatDegreesMinutes()));
		((TextView) findViewById(R.id.TextLatCr)).setText(String.valueOf(landmark.position.getLatitude().formatDegreesMinutes()));
		((TextView) findViewById(R.id.TextOri)).setText(String.valueOf(landmark.description));
		
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE); 
		Display display = wm.getDefaultDisplay(); 
		Point size = new Point();	
		display.getSize(size);
		int screenWidth = size.x;
		
		// This static scale is shared by every MoonRenderer and is set before the renderer is
		// initialised below.
		MoonRenderer.scale = (float) (0.815);
		surfaceView = (LlunaSurfaceView) findViewById(R.id.glSurfaceViewID);
		// A screenWidth by screenWidth square, matching the square frame that CraterView centres
		// on.
		surfaceView.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, screenWidth));

		RenderOptions options;
		Intent intent;
		
		intent = getIntent();
		options = new RenderOptions();
		// Each option falls back to the RenderOptions default when its extra is absent; the key
		// names are used exactly as written.
		options.startIndex 		= intent.getIntExtra("numPlanets", options.startIndex);
		options.useVertexBuffers= intent.getBooleanExtra("useVboVertices", options.useVertexBuffers);
		options.useIndexBuffers = intent.getBooleanExtra("useVboIndiices", options.useIndexBuffers);
		options.buffersPerMesh	= intent.getIntExtra("numIndexBuffers", options.buffersPerMesh);

		surfaceView.initRenderer( options);

		FrameLayout frame = (FrameLayout) findViewById(R.id.FrameCercle);
		// Clearing first leaves exactly one CraterView in the frame.
		frame.removeAllViews();	
		frame.addView( new CraterView(landmark,getApplicationContext()) );
		
		updateView();
		// updateView runs before requestRender so the first frame already uses the libration
		// angles.
		surfaceView.requestRender();
	}

	private void updateView( )
	{
		try
		{
			Angle[] libration	= data.frame.libration( julianDay, AstroTypes.MagnitudeType.TOTAL );
			float lon			= (float) libration[0].degrees;
			// Latitude libration in degrees plus a fixed 1.25 degree offset. setAngles takes it
			// first, 0 in the middle and longitude last.
			float lat			= (float) libration[1].degrees + 1.25f;
			
			surfaceView.renderer.setAngles(lat, 0f, lon);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
