package graphics;

import java.nio.ShortBuffer;
import java.util.ArrayList;

/**
 * <p>Title: The Real High Performance Renderer: S for Short</p>
 *
 * <p>Description: A high-performance renderer that stores its vertex
 * data as shorts. It is meant for models that do not require the
 * precision of float coordinates (i.e. those that won't be close-up/in
 * motion); other models should use HPRF instead.</p>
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
public abstract class HPRS extends HPRA<VertexS, HPRS> {

    /**
     * The array that contains every vertex in this model.
     */
    short[] vData;

    /**
     * Constructs a new HPR.
     *
     * @param name                The name of this model.
     * @param faceMode            The face mode of the first index sequence.
     * @param nVertexComps        The number of components that each vertex must have (XYZW / XYZ)
     * @param useNormal           Whether this model uses normal data.
     * @param nColorComps         The number of components that each color must have (RGBA / RGB / 0)
     * @param nTexCoords          The number of components that each texture coord must have (RST / ST / 0)
     * @param nTexCoords2         The number of components that each texture coord must have for a second texture (RST /
     *                   ST / 0)
     */
    public HPRS(String name,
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
    protected void compileVDataFromList(ArrayList<VertexS> vertices) {

        // With prepacked vertex data the list is ignored and vData is kept as set.
        if (this.vBuildMode == BUILD_ARRAYLIST) {

            final int totalNumVerts = vertices.size();
            // One slot per component per vertex: 10 vertices at stride 9 (XYZ, normal, RGB) need
            // 90 shorts.
            this.vData = new short[totalNumVerts * this.vertexStride];
            final ShortBuffer vBuf = ShortBuffer.wrap(this.vData);
            for (int i = 0; i < totalNumVerts; i++) {

                // Each vertex writes at the shared buffer's current position, so vertices land in
                // list order. Each is given the same component counts the pointers were computed
                // from.
                final VertexS v = vertices.get(i);
                v.put(vBuf,
                        this.numVertexComponents,
                        this.useNormal,
                        this.numColorComponents,
                        this.numTexCoordComponents,
                        this.numTexCoordComponents2);
            }
        }

        // This clears only the parameter. HPRA.end() drops its own reference to the list.
        vertices = null;
    }

    /**
     * Get the VertexS data.
     *
     * @return The vData array itself.
     */
    public final short[] getVData() {

        return this.vData;
    }

    /**
     * Sets prepacked VertexData. This method MUST NOT be called after the model has been built.
     *
     * @param data The prepacked VertexData.
     *
     */
    public final void setPrepackedVData(short[] data) {

        if (this.vBuildMode == BUILD_COMPLETED) {

            throw new RuntimeException("Cannot set vData because the model has already been built!");
        }
        // A later addVertex switches back to list mode, and the list replaces this data at end().
        this.vBuildMode = BUILD_PREPACKED;
        this.vData = data;
    }
}
