package graphics;

import java.nio.FloatBuffer;
import java.util.ArrayList;

/**
 * <p>Title: The Real High Performance Renderer: F for Float</p>
 *
 * <p>Description: A high-performance renderer that stores its vertex
 * data as floats. Models that do not require the
 * precision of float coordinates (i.e. those that won't be close-up/in
 * motion) should use HPRS instead.</p>
 *
 * <p>The pipe-line path of this renderer it:<br>
 * Make a new HPR(f,s).<br>
 * Add vertices.<br>
 * Add indices, either with triangle or quad calls or with addIndex.<br>
 * Call addSequence to start index sequences with other face modes.<br>
 * Call end().<br>
 * To render the model, call render(). </p>
 *
 * @see HPRA
 */
public abstract class HPRF extends HPRA<VertexFloat, HPRF> {

    /**
     * The array that contains every vertex in this model.
     */
    float[] vData;

    /**
     * Constructs a new HPR.
     *
     * @param name               The name of this model.
     * @param faceMode           The face mode of the first index sequence.
     * @param nVertexComps       The number of components that each vertex must have (XYZW / XYZ)
     * @param useNormal          Whether this model uses normal data.
     * @param nColorComps        The number of components that each color must have (RGBA / RGB / 0)
     * @param nTexCoords         The number of components that each texture coord must have (RST / ST / 0)
     * @param nTexCoords2        The number of components that each texture coord must have for a second texture (RST /
     *                  ST / 0)
     */
    public HPRF(String name,
                          int faceMode,
                          byte nVertexComps,
                          boolean useNormal,
                          byte nColorComps,
                          byte nTexCoords,
                          byte nTexCoords2) {

        super(name, faceMode, nVertexComps, useNormal, nColorComps, nTexCoords, nTexCoords2);
    }

    /**
     * Configures the vertex data from the list.
     */
    @Override
    protected void compileVDataFromList(ArrayList<VertexFloat> vertices) {

        // With prepacked vertex data the list is ignored and vData is kept as set.
        if (this.vBuildMode == BUILD_ARRAYLIST) {

            final int totalNumVerts = vertices.size();
            // One slot per component per vertex: 10 vertices at stride 12 need 120 floats.
            this.vData = new float[totalNumVerts * this.vertexStride];
            final FloatBuffer vBuf = FloatBuffer.wrap(this.vData);
            for (int i = 0; i < totalNumVerts; i++) {

                // Each vertex writes at the shared buffer's current position, so vertices land in
                // list order. Each is given the same component counts the pointers were computed
                // from.
                final VertexFloat v = vertices.get(i);
                v.put(vBuf,
                        this.numVertexComponents,
                        this.useNormal,
                        this.numColorComponents,
                        this.numTexCoordComponents,
                        this.numTexCoordComponents2);
            }
        }
    }

    /**
     * Get the VertexFloat data.
     *
     * @return The vData array itself.
     */
    public final float[] getVData() {

        return this.vData;
    }

    /**
     * Sets prepacked VertexData. This method MUST NOT be called after the model has been built.
     *
     * @param data The prepacked VertexData.
     */
    public final void setPrepackedVData(float[] data) {

        if (this.vBuildMode == BUILD_COMPLETED) {

            throw new RuntimeException("Cannot set vData because the model has already been built!");
        }
        // A later addVertex switches back to list mode, and the list replaces this data at end().
        this.vBuildMode = BUILD_PREPACKED;
        this.vData = data;
    }
}
