package openGL;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

/** GL view of the Moon (SimuLluna, SimuOmbraTerra, CratersFigura); drawn when requestRender is called. */
public class LlunaSurfaceView extends GLSurfaceView {

    public MoonRenderer renderer;

    public LlunaSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Must be called once, before the view is shown. */
    public void initRenderer(RenderOptions options) {
        setEGLContextClientVersion(2);
        renderer = new MoonRenderer(getContext(), options);
        setRenderer(renderer);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }
}
