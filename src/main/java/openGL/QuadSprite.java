/*
 * Draws one textured, tinted quad with GLES20, placed from an angle and a center offset.
 * initShaders must run once with a current GL context before any draw, because it builds the
 * program, index buffer and texture-coordinate buffer that all instances share through static
 * fields. loadTexture supplies the texture name each instance is built with. Each instance writes
 * its corners into the static vertexCoords array and then copies them into its own direct
 * vertexBuffer, which draw hands to the position attribute. computeVisibility is a standalone
 * helper that turns a limb position into a value between 0 and 0.15.
 */
package openGL;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.main.LimbLluna;
import com.main.Perles;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

class QuadSprite {

    /**
     * Angle in radians that updateVertices uses, through sin and cos, to offset the quad center by
     * Perles.bodyWidth.
     */
    public final double angle;

    private float halfSize = 0;

    private final int textureId;

    /**
     * Corner order is top-left, bottom-left, bottom-right, top-right, which drawOrder and the
     * texture coordinates in initShaders rely on. The array is static, so every constructor and
     * updateVertices call overwrites it; each instance keeps its own corners only in vertexBuffer.
     */
    private static final float vertexCoords[] = new float[] {
            -0.5f, 0.5f,   // top left
            -0.5f, -0.5f,   // bottom left
            0.5f, -0.5f,   // bottom right
            0.5f, 0.5f    // top right
    };
    private final FloatBuffer vertexBuffer;

    /**
     * Two triangles, (0,1,2) and (0,2,3), that share the diagonal from top-left to bottom-right.
     */
    private static final short drawOrder[] = {0, 1, 2, 0, 2, 3};
    private static ShortBuffer indexBuffer;

    private static FloatBuffer texCoordBuffer;

    /**
     * The fragment shader multiplies each texel by this; blue at 225/255 gives a slight warm tint,
     * and alpha 1 leaves the texture's alpha unchanged.
     */
    private final float color[] = {1f, 1f, 225f / 255f, 1f};

    private static int program;

    public QuadSprite(final float x,
                      final float y,
                      final float size,
                      final double angle,
                      final int textureId) {
        this.angle = angle;
        this.textureId = textureId;
        // halfSize receives size unchanged and is used as the full offset from the center.
        halfSize = size;

        // Only x is divided by 4: for x = 2, y = 0, size = 1 the corners span x 0.25 to 0.75 and y
        // -1 to 1.
        vertexCoords[0] = (x - halfSize) / 4f;
        vertexCoords[1] = y + halfSize;
        vertexCoords[2] = vertexCoords[0];
        vertexCoords[3] = y - halfSize;
        vertexCoords[4] = (x + halfSize) / 4f;
        vertexCoords[5] = y - halfSize;
        vertexCoords[6] = vertexCoords[4];
        vertexCoords[7] = y + halfSize;

        // Four bytes per float, in native order, so GL reads the direct buffer correctly; position
        // is reset afterwards so reading starts at the first corner.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(vertexCoords.length * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        vertexBuffer = byteBuffer.asFloatBuffer();
        vertexBuffer.put(QuadSprite.vertexCoords);
        vertexBuffer.position(0);
    }

    public static float computeVisibility(final double bodyCenterDistAng,
                                          double moonCenterPosX,
                                          double moonCenterPosY) {

        // Places a limb point Perles.bodyWidth from the moon center in the direction
        // bodyCenterDistAng, then takes that point's polar angle around the origin.
        double moonLimbPosX = (float) (Perles.bodyWidth * Math.sin((-bodyCenterDistAng))) +
                moonCenterPosX;
        double moonLimbPosY = (float) (Perles.bodyWidth * Math.cos(bodyCenterDistAng)) +
                moonCenterPosY;
        double viewerPoleLonRad = -Math.atan2(moonLimbPosX, moonLimbPosY);
        // The limbHeight result over Perles.distanceMeters is an angle in radians; toDegrees and
        // then times 3600 turns it into arcseconds, which are then scaled by Perles.scale.
        double poleSunDist = Math.toDegrees(LimbLluna.lunarModel.limbHeight(viewerPoleLonRad + Perles.currentAngle -
                Perles.tilt) / Perles.distanceMeters) * 3600 * Perles.scale;
        // moonLimbPosX is reused to hold the limb point's distance from the origin minus that
        // height, floored at 0 below.
        moonLimbPosX = Math.sqrt((moonLimbPosX * moonLimbPosX) + (moonLimbPosY * moonLimbPosY)) -
                poleSunDist;
        if (moonLimbPosX < 0) {
            moonLimbPosX = 0;
        }
        // Square root of a third of the distance, capped: a distance of 0.03 gives 0.1, while 0.3
        // gives about 0.316 and so returns 0.15.
        return (float)Math.min(0.15, Math.max(0, Math.sqrt(moonLimbPosX / 3.0)));
    }

    /**
     * Needs a current GL context. If glGenTextures leaves 0 in the handle, the upload block is
     * skipped and a RuntimeException is thrown.
     */
    public static int loadTexture(Context context, int resource) {
        final int[] textureHandle = new int[1];
        GLES20.glGenTextures(1, textureHandle, 0);
        if (textureHandle[0] != 0) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;   // No pre-scaling
            final Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resource, options);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle[0]);
            // Nearest filtering for both minification and magnification, and no mipmaps are
            // generated, so the texture is complete without a mipmap chain.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            // texImage2D has already copied the pixels into GL, so the Bitmap's memory can be
            // released at once.
            bitmap.recycle();
        }
        if (textureHandle[0] == 0) {
            throw new RuntimeException("Error loading texture.");
        }
        return textureHandle[0];
    }

    public static void initShaders() {
        // One (s,t) pair per corner, in the same order as vertexCoords.
        final float texture[] = {0.0f, 1.0f,
                0.0f, 0.0f,
                1.0f, 0.0f,
                1.0f, 1.0f};
        texCoordBuffer = ByteBuffer.allocateDirect(texture.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();

        texCoordBuffer.put(texture).position(0);
        ByteBuffer dlb = ByteBuffer.allocateDirect(vertexCoords.length * 2);
        dlb.order(ByteOrder.nativeOrder());
        indexBuffer = dlb.asShortBuffer();
        indexBuffer.put(drawOrder);
        indexBuffer.position(0);

        // vPosition goes straight to gl_Position, so the vertex coordinates are used as clip-space
        // positions with no matrix applied.
        final String vertexShaderCode =
                "attribute vec2 a_TexCoordinate;" +
                        "varying vec2 v_TexCoordinate;" +
                        "uniform mat4 uMVPMatrix;" +
                        "attribute vec4 vPosition;" +
                        "void main() {" +
                        "  gl_Position = vPosition " +
                        ";" +
                        "v_TexCoordinate = a_TexCoordinate;" +
                        "}";
        final String fragmentShaderCode =
                "precision mediump float;" +
                        "uniform vec4 v_Color;" +
                        "uniform sampler2D u_Texture;" +
                        "varying vec2 v_TexCoordinate;" +
                        "void main() {" +
                        "gl_FragColor = (v_Color * texture2D(u_Texture, v_TexCoordinate))" +
                        ";}";
        final int vertexShader = SceneRenderer.compileShader(GLES20.GL_VERTEX_SHADER,
                vertexShaderCode);
        final int fragmentShader = SceneRenderer.compileShader(GLES20.GL_FRAGMENT_SHADER,
                fragmentShaderCode);

        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        // Takes effect only because it comes before glLinkProgram, fixing a_TexCoordinate at
        // attribute slot 0.
        GLES20.glBindAttribLocation(program, 0, "a_TexCoordinate");
        GLES20.glLinkProgram(program);
    }

    public void draw() {
        GLES20.glUseProgram(program);

        int positionHandle = GLES20.glGetAttribLocation(program, "vPosition");

        GLES20.glEnableVertexAttribArray(positionHandle);
        // Two floats per corner, hence the stride of 4 * 2 = 8 bytes.
        GLES20.glVertexAttribPointer(positionHandle,
                2,
                GLES20.GL_FLOAT,
                false,
                4 * 2,
                vertexBuffer);

        int colorHandle = GLES20.glGetUniformLocation(program, "v_Color");
        GLES20.glUniform4fv(colorHandle, 1, color, 0);

        GLES20.glEnable(GLES20.GL_BLEND);
        // Standard alpha blending, so transparent texels let what is behind the quad show through.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        int texUnitHandle = GLES20.glGetUniformLocation(program, "u_Texture");
        int texureCoordLocation = GLES20.glGetAttribLocation(program, "a_TexCoordinate");

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);

        // Points the sampler at unit 0, where textureId was just bound.
        GLES20.glUniform1i(texUnitHandle, 0);

        texCoordBuffer.position(0);
        GLES20.glVertexAttribPointer(texureCoordLocation, 2, GLES20.GL_FLOAT, false, 0,
                texCoordBuffer);
        GLES20.glEnableVertexAttribArray(texureCoordLocation);

        // Six indices, so two triangles from the four corners.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, drawOrder.length,
                GLES20.GL_UNSIGNED_SHORT, indexBuffer);

        GLES20.glDisableVertexAttribArray(positionHandle);
    }

    public void updateVertices(
            final float xPos,
            final float yPos,
            final float size) {
        // The center is offset by bodyWidth along angle, with x then divided by 4 and y shifted
        // down by 8.5. At angle 0 the center is (xPos / 4, bodyWidth + yPos - 8.5).
        float jupiterCenterPosX = ((float) (Perles.bodyWidth * Math.sin((-angle))) + xPos) / 4f;
        float jupiterCenterPosY = (float) (Perles.bodyWidth * Math.cos(angle)) +
                yPos + (-17f / 2f);
        // Half-width is size / 4 and half-height is size, matching the same quartered x scale.
        vertexCoords[0] = (jupiterCenterPosX - size / 4f);
        vertexCoords[1] = jupiterCenterPosY + size;
        vertexCoords[2] = vertexCoords[0];
        vertexCoords[3] = jupiterCenterPosY - size;
        vertexCoords[4] = (jupiterCenterPosX + size / 4f);
        vertexCoords[5] = jupiterCenterPosY - size;
        vertexCoords[6] = vertexCoords[4];
        vertexCoords[7] = jupiterCenterPosY + size;
        // clear resets the position so put writes from index 0, and position(0) rewinds so draw
        // reads from the start.
        vertexBuffer.clear();
        vertexBuffer.put(vertexCoords);
        vertexBuffer.position(0);
    }
}
