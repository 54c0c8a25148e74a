package openGL;

/**
 * How MoonRenderer builds and draws its sphere. The screens fill it from the intent extras
 * "numPlanets", "useVboVertices", "useVboIndiices" and "numIndexBuffers"; absent extras keep these
 * defaults.
 */
public class RenderOptions {
    /** Index of the first sphere drawn ("numPlanets"). */
    public int startIndex = 0;
    /** Vertices in a GL buffer object instead of a client array. */
    public boolean useVertexBuffers = true;
    /** Indices in GL buffer objects instead of client arrays. */
    public boolean useIndexBuffers = true;
    /** Index buffers the sphere's triangles are split into (SphereMesh nPartitions). */
    public int buffersPerMesh = 1;
}
