/*
 * Sets up a GLES 2.0 surface whose SceneRenderer draws only when a redraw is requested, never
 * continuously.
 */
package openGL;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

/** GL strip of the Baily's beads (Perles), four times as wide as high; drawn when requestRender is called. */
public class MyGLSurfaceView extends GLSurfaceView {

    public final SceneRenderer renderer;

    public MyGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The client version must be set before setRenderer, and the render mode only after it, so
        // these calls keep this order.
        setEGLContextClientVersion(2);
        renderer = new SceneRenderer(context);
        setRenderer(renderer);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }
}
