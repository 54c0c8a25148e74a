/*
 * Draws the beads on the GL thread. onSurfaceCreated builds the QuadSprite shaders and the bead
 * texture. Every frame then clears to black and hands that texture to the Scene. The Scene turns
 * its angle range into one sprite per quarter degree, rebuilding the list only after the range or
 * the GL context changes. On each frame it resizes and draws only the sprites whose computed size
 * is positive at the Sun position read from Perles.
 */
package openGL;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.main.Perles;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import calcEclipsi2.src.R;

/**
 * Renderer of the Baily's beads strip: on black, one QuadSprite every quarter degree of the Sun's
 * limb in the scene's range around the contact, sized by how far that limb point stands out past
 * the lunar limb profile (QuadSprite.computeVisibility), at the Sun's position Perles.posX, posY.
 */
public class SceneRenderer implements GLSurfaceView.Renderer {

    /** The beads drawn, by position angle on the Sun's limb relative to the contact. */
    public static class Scene {
        /**
         * Volatile, so a range set from outside the GL thread is seen by the next draw.
         */
        private volatile int fromDegrees = -30, toDegrees = 30;
        private volatile boolean changed = true;
        private final ArrayList<QuadSprite> sprites = new ArrayList<>();

        /** Limb angles, in degrees from the contact, that get beads. */
        public void setRange(int fromDegrees, int toDegrees) {
            this.fromDegrees = fromDegrees;
            this.toDegrees = toDegrees;
            changed = true;
        }

        void draw(int textureId) {
            if (changed) {
                changed = false;
                sprites.clear();
                // 0.25 is exact in binary, so the sum never drifts and both ends are included: the
                // default −30..30 gives 241 sprites.
                for (double a = fromDegrees; a <= toDegrees; a += 0.25) {
                    sprites.add(new QuadSprite(0, 0, 0, Math.toRadians(a), textureId));
                }
            }
            for (QuadSprite sprite : sprites) {
                // The size is recomputed every frame from the current Perles position; a size of
                // zero or less skips that sprite for this frame only.
                float size = QuadSprite.computeVisibility(sprite.angle, Perles.posX, Perles.posY);
                if (size > 0) {
                    sprite.updateVertices(Perles.posX, Perles.posY, size);
                    sprite.draw();
                }
            }
        }
    }

    public final Scene scene = new Scene();
    private final Context context;
    private int textureId;

    public SceneRenderer(Context context) {
        this.context = context;
    }

    /** Compiles a shader of the given type (GLES20.GL_VERTEX_SHADER or GL_FRAGMENT_SHADER). */
    public static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // A zero status means the compile failed; the shader is deleted before throwing, so no GL
        // object is left behind.
        if (status[0] == 0) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new RuntimeException("Error compiling shader: " + log);
        }
        return shader;
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        QuadSprite.initShaders();
        textureId = QuadSprite.loadTexture(context, R.drawable.perla);
        // A new surface brings a new GL context and texture id, so the sprites built with the old
        // id are rebuilt on the next frame.
        scene.changed = true;
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        scene.draw(textureId);
    }
}
