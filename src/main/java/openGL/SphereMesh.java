/*
 * Builds a UV sphere in the constructor: one interleaved vertex buffer holding position and
 * texture coordinates, plus index buffers that split its triangles into nPartitions pieces. A
 * renderer binds getVertices with getStride and draws each buffer from getIndexBuffers with the
 * matching entry of getIndexCounts. Vertices are written row by row in latitude, the same layout
 * the index pass addresses with phi * (nMeridians + 1) + theta.
 */
package openGL;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

class SphereMesh {

    private final FloatBuffer vertices;

    private final ShortBuffer[] indexBuffers;

    private final int[] indexCounts;

    private final int indexCount;

    /**
     * nPartitions must be at least 1. The vertices are centered at xPos, yPos, zPos.
     */
    public SphereMesh(final int nSlices,
                      final float xPos,
                      final float yPos,
                      final float zPos,
                      final float radius,
                      final int nPartitions) {
        int phiIdx, thetaIdx;

        // Vertices
        final int nParallels = nSlices;
        final int nMeridians = nSlices;

        // One extra row and column duplicate the seam and the poles. For nSlices = 10 this gives
        // 121 vertices and 600 indices; indices are stored as short, so the count must not pass
        // Short.MAX_VALUE.
        final int iSphereVertices = (nParallels + 1) * (nMeridians + 1);
        if (iSphereVertices > Short.MAX_VALUE) {
            throw new RuntimeException("nSlices " + nSlices + " too big for vertex");
        }
        indexCount = nParallels * nMeridians * 6;
        final float pi = (float)Math.PI;
        final float _2pi = 2.0f * pi;
        final int floatsPerSphereVertex = 3 + 2;
        final float dphi = pi / (float) nParallels;
        final float dtheta = _2pi / (float) nMeridians;
        vertices = ByteBuffer.allocateDirect(iSphereVertices * floatsPerSphereVertex *
                4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        indexBuffers = new ShortBuffer[nPartitions];
        indexCounts = new int[nPartitions];
        // Each partition size is rounded down to a whole number of quads, and the last partition
        // takes the remainder. For 600 indices in 3 parts that is 198, 198 and 204, so no quad's
        // six indices are split.
        final int partitionCount = (indexCount / nPartitions / 6) * 6;
        for (int i = 0; i < nPartitions - 1; i++) {
            indexCounts[i] = partitionCount;
        }
        indexCounts[nPartitions - 1] = indexCount - partitionCount * (nPartitions - 1);
        for (int i = 0; i < nPartitions; i++) {
            indexBuffers[i] =
                    ByteBuffer.allocateDirect(indexCounts[i] * 2)
                            .order(ByteOrder.nativeOrder()).asShortBuffer();
        }

        // Holds one latitude row and is reused for every row; vertexBase depends only on thetaIdx.
        final float vertexData[] = new float[floatsPerSphereVertex * (nParallels + 1)];
        int offset = 0;

        for (phiIdx = 0; phiIdx < nParallels + 1; phiIdx++) {
            for (thetaIdx = 0; thetaIdx < nMeridians + 1; thetaIdx++) {
                final int vertexBase = thetaIdx * floatsPerSphereVertex;
                final float sinPhi = (float)Math.sin(dphi * (float)phiIdx);
                final float sinTheta = (float)Math.sin(dtheta * (float)thetaIdx);
                final float cosPhi = (float)Math.cos(dphi * (float)phiIdx);
                final float cosTheta = (float)Math.cos(dtheta * (float)thetaIdx);
                // phi runs from the +z pole (phiIdx 0, v = 1) to the -z pole (v = 0). The last
                // column repeats the first column's position but with u = 1, so the texture wraps
                // without a jump.
                final float x = radius * sinPhi * sinTheta;
                final float y = radius * sinPhi * cosTheta;
                final float z = radius * cosPhi;
                vertexData[vertexBase + 0] = xPos + x;
                vertexData[vertexBase + 1] = yPos + y;
                vertexData[vertexBase + 2] = zPos + z;
                // u
                vertexData[vertexBase + 3] = (float)thetaIdx / (float)nSlices;
                // v
                vertexData[vertexBase + 4] = 1.0f - phiIdx / (float)nSlices;
            }
            vertices.put(vertexData, 0, vertexData.length);
        }

        // One scratch array, sized for the largest partition, is refilled for each partition.
        final short globalIndexData[] = new short[maxValue(indexCounts)];
        offset = 0;
        int k2 = 0;

        for (phiIdx = 0; phiIdx < nParallels; phiIdx++) {
            final int phiIdxNext = phiIdx + 1;
            for (thetaIdx = 0; thetaIdx < nMeridians; thetaIdx++) {
                final int thetaIdxNext = thetaIdx + 1;

                // A partition is flushed before the next quad is written, once it holds exactly
                // its count.
                if (k2 >= indexCounts[offset]) {
                    indexBuffers[offset].put(globalIndexData, 0,
                            indexCounts[offset]);
                    offset++;
                    k2 = 0;
                }

                // Each quad becomes triangles (a, b, c) and (a, c, d), where a and d lie on row
                // phi and b and c on row phi + 1.
                globalIndexData[k2++] = (short)(phiIdx*(nMeridians+1) + thetaIdx);
                globalIndexData[k2++] = (short)(phiIdxNext*(nMeridians+1) + thetaIdx);
                globalIndexData[k2++] = (short)(phiIdxNext*(nMeridians+1) + thetaIdxNext);
                globalIndexData[k2++] = (short)(phiIdx*(nMeridians+1) + thetaIdx);
                globalIndexData[k2++] = (short)(phiIdxNext*(nMeridians+1) + thetaIdxNext);
                globalIndexData[k2++] = (short)(phiIdx*(nMeridians+1) + thetaIdxNext);
            }
        }

        // The last partition is never reached by the check inside the loop, so it is flushed here.
        indexBuffers[offset].put(globalIndexData, 0,
                indexCounts[offset]);

        vertices.position(0);
        for (int i = 0; i < nPartitions; i++) {
            indexBuffers[i].position(0);
        }
    }

    /**
     * Assumes a non-empty array.
     */
    private int maxValue(final int values[]) {
        int maxValue = values[0];
        for (int i = 1; i < values.length; i++) {
            if (values[i] > maxValue) {
                maxValue = values[i];
            }
        }
        return maxValue;
    }

    /**
     * Returns the internal arrays and buffers themselves, so callers share their positions.
     */
    public ShortBuffer[] getIndexBuffers() {
        return indexBuffers;
    }

    public int[] getIndexCounts() {
        return indexCounts;
    }

    public FloatBuffer getVertices() {
        return vertices;
    }

    /**
     * Three position floats plus two texture floats, 4 bytes each, giving 20 bytes.
     */
    public int getStride() {
        return (3 + 2) * 4;
    }
}
