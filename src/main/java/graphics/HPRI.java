package graphics;

import com.jogamp.opengl.GL2;

import util.V3D;

/**
 * <p>Title: HPR Interface</p>
 *
 * <p>This interface defines some of the common methods for all HPRAs</p>
 *
 * @see HPRA
 */
public interface HPRI {

    /**
     * Sets prepacked index data. This method MUST NOT be called after the model has been built.
     *
     * @param data The prepacked index data.
     */
    void setPrepackedIData(int[] data);

    /**
     * Sets the render limit, so the model only renders this many verticies; negatives indicate the limit is not
     * in use, so by default the entire model will render.
     *
     * @param limit The limit. Negative values indicate no limit.
     */
    void setRenderLimit(int limit);

    /**
     * Adds a new face that won't connect to the previous one in the TriangleArray (shape data can still be appended to
     * the end of the model's IData). This can be useful to add detached shapes to the model.
     */
    void addSequence(int terminatingIndex, int newFaceMode);

    /**
     * Creates a triangle out of the last three vertices added.
     *
     * @param reverse Whether to reverse the winding order of the triangle.
     */
    void triangle(boolean reverse);

    /**
     * Creates a triangle out of three vertex indices present in the model.
     *
     * @param i1 The first index.
     * @param i2 The second index.
     * @param i3 The third index.
     * @see addIndex
     */
    void triangle(int i1, int i2, int i3);

    /**
     * Creates a quad out of the last four vertices added.
     *
     * @param reverse Whether to reverse the winding order of the quad.
     */
    void quad(boolean reverse);

    /**
     * Creates a quad out of four vertex indices present in the model.
     *
     * @param i1 The first index.
     * @param i2 The second index.
     * @param i3 The third index.
     * @param i4 The fourth index.
     */
    void quad(int i1, int i2, int i3, int i4);

    /**
     * Adds an index to the model.
     *
     * @param index The index to add.
     * @throws AssertionError If {@code end} has already been called and the model is completed.
     */
    void addIndex(int index);

    /**
     * Gets the vertex index of the next primitive to be added to the model/TriangleArray (the length of the vertex
     * array).
     *
     * @return The vertex index of the next primitive to be added to the model/TriangleArray.
     */
    int getIndex();

    /**
     * Requests an update of the vertex data.
     */
    void requestVUpdate();

    /**
     * Adds a new face won't connect to the previous one in the TriangleArray (shape data can still be appended to the
     * end of the model's IData). This can be useful to add detached shapes to the model.
     */
    void addSequence(int newFaceMode);

    /**
     * Build the model. Call this function once you are done adding
     * to/creating the model and are ready to generate the vertex data
     * and render the model.
     */
    void end();

    /**
     * Returns the array of vertex indicies for this model.
     *
     * @return the array of vertex indicies for this model.
     */
    int[] getIData();

    /**
     * Returns the list of index endpoints for each face mode.
     *
     * @return the list of index endpoints for each face mode.
     */
    int[] getFaceModeEndIndices();

    /**
     * Returns the list of face modes for each sequence of indices. Note that the start index
     * is defined as the end of the previous {@code faceModeEndIndicies}.
     *
     * @return the list of face modes for each sequence of indices.
     */
    int[] getFaceModes();

    /**
     * Draws the model to the current GL context using the current matrix and render
     * settings. This method does not manipulate the camera at all. To render the model at a specific
     * location and scale, use the {@code render(V3D, double)} method.
     */
    void render();

    /**
     * Frees the GL data associated with this model.
     *
     * @param gl The GL interface to use to free the data.
     */
    void dispose(GL2 gl);

    /**
     * Renders the model centered on the point supplied and with a
     * uniform scale supplied. At a scaling of 1 the model will be at
     * the width it was designed in. The point taken in determines the translation, and does NOT describe
     * a pure point-of-origin (see example below).
     *
     * Example: the coordinate (3.2, -1, 4) describes where to place the center of the model, not the coordinate
     * to place its origin. If the exact location is desired, e.g. in the case where the origin is offset, one
     * should use glTranslate to translate by the coordinate plus the translation
     * offset, THEN call render alone.
     *
     * @param center The point to place the center.
     * @param scale  The scaling of the object.
     */
    void render(V3D center, double scale);

    /**
     * Renders the model centered on the point supplied and with a
     * set scale in all directions supplied. At a scaling of 1 the model will be at
     * the width it was designed in. The points taken in determine the translation, and do NOT describe
     * a pure point-of-origin (see example below).
     *
     * Example: the coordinate (3.2, -1, 4) describes where to place the center of the model, not the coordinate
     * to place its origin. If the exact location is desired, e.g. in the case where the origin is offset, one
     * should use glTranslate to translate by the coordinate plus the translation
     * offset, THEN call render alone.
     *
     * @param center The point to place the center.
     * @param xScale  The scaling of the object in the RIGHT direction.
     * @param yScale  The scaling of the object in the DOWN direction.
     * @param zScale  The scaling of the object in the WITHIN SCREEN direction.
     */
    void render(V3D center, double xScale, double yScale, double zScale);

    /**
     * @return The size of each vertex in the buffer in units.
     */
    int getVStride();

    /**
     * @return The offset of the vertex component in each vertex in the buffer in units.
     */
    int getVertexPointer();

    /**
     * @return The offset of the normal component in each vertex in the buffer in units.
     */
    int getNormalPointer();

    /**
     * @return The offset of the color component in each vertex in the buffer in units.
     */
    int getColorPointer();

    /**
     * @return The offset of the texture coordinate component in each vertex in the buffer in units.
     */
    int getTexCoordPointer();

    /**
     * @return The name of this HPR object.
     */
    String getName();

    /**
     * Strips the index from the end of the index data.
     */
    void removeIndex();
}
