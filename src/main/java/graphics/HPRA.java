package graphics;

import java.nio.IntBuffer;
import java.util.ArrayList;

import util.V3D;

/**
 * <p>High-Performance Renderer Abstract</p>
 *
 * <p>This class provides the shared code necessary for HPRF and HPRS. It
 * should never be used without subclassing.</p>
 *
 * <p>@see HPRI<br>@see HPRF <br>@see HPRS</p>
 *
 * @param <VertexType> The type of vertex to use in the vertex list. Must
 *                                be either VertexFloat or VertexS.
 * @see VertexFloat
 * @see VertexS
 */
public abstract class HPRA<VertexType, MyType extends HPRA<VertexType, MyType>> implements HPRI {

    /**
     * Build mode: while the array is being built.
     */
    protected static final byte BUILD_ARRAYLIST = (byte) 0x01;

    /**
     * Build mode: prebuilt and ready to skip to the end of build process.
     */
    protected static final byte BUILD_PREPACKED = (byte) 0x02;

    /**
     * Build mode: prebuilt and ready to skip as above, but the object is shared with other {@code HPR}s.
     */
    protected static final byte BUILD_SHARED_BUFFER = (byte) 0x03;

    /**
     * Build mode: after end() is called object data should be complete.
     */
    protected static final byte BUILD_COMPLETED = (byte) 0x04;

    /**
     * The list of vertices that make up the vData.
     */
    private ArrayList<VertexType> vertices;

    /**
     * The list of indices that make up the final data.
     */
    private ArrayList<Integer> indices;

    /**
     * An object that is shared between multiple {@code HPR}s, such as a GL IBO.
     */
    static class SharedObject {

        /**
         * The object.
         */
        public int obj;

        /**
         * The number of users that still need the object before it's no longer necessary.
         */
        private int numUsers = 1; // starts life with one assigned user provided via the constructor

        /**
         * {@code true} if the shared object needs to be updated.
         */
        public boolean outdated = true;

        /**
         * Creates a new shared object with 1 user.
         */
        SharedObject() {
            // -1 marks an object not yet assigned. The count starts at 1 for the creating user, so
            // only later users call increment().
            obj = -1;
        }

        /**
         * Increments the number of users.
         */
        public synchronized int increment() {

            // Synchronized so users on different threads never lose an update to the shared count.
            numUsers++;
            return numUsers;
        }

        /**
         * Decrements the number of users.
         */
        public synchronized int decrementAndGet() {

            // Returns the count after the decrement, so a result of 0 means no user is left.
            numUsers--;
            return numUsers;
        }
    }

    /**
     * The number of vertices added so far.
     */
    private int index = 0;

    /**
     * The limit of how many indices to render.
     */
    protected int renderLimit = -1;

    /**
     * The name of this HPR.
     */
    protected final String name;

    /**
     * The GLenum face/polygon drawing mode of each index sequence.
     */
    protected ArrayList<Integer> faceModes;

    /**
     * The index in the final data that each face mode sequence ends on.
     */
    protected ArrayList<Integer> faceModeEndIndices;

    /**
     * The number of components in the vertex (XYZ / XYZW).
     */
    public final byte numVertexComponents;

    /**
     * Whether or not this model is to use normal data.
     */
    public final boolean useNormal;

    /**
     * The number of components in the color data (RGB / RGBA / 0).
     */
    public final byte numColorComponents;

    /**
     * The number of components in the texture coordinate data (ST / RST / 0).
     */
    public final byte numTexCoordComponents;

    /**
     * The number of components in the second texture coordinate data (ST / RST / 0).
     */
    public final byte numTexCoordComponents2;


    /**
     * The location of the data for each vertex in the final VBOs.
     */
    public final int vertexStride, vertexPointer, normalPointer, colorPointer, texCoordPointer, texCoordPointer2;

    /**
     * The index data of this model.
     */
    int[] iData;

    /**
     * The build mode of the vertex data.
     */
    byte vBuildMode;

    /**
     * The build mode of the index data.
     */
    byte iBuildMode;

    /**
     * An optional other HPRA instance with the same model data as this one. Cleared when the model is built.
     */
    protected MyType dataSrc = null;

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
     *                           ST / 0)
     */
    public HPRA(String name,
                int faceMode,
                byte nVertexComps,
                boolean useNormal,
                byte nColorComps,
                byte nTexCoords,
                byte nTexCoords2) {

        this.name = name;
        this.numVertexComponents = nVertexComps;
        this.useNormal = useNormal;
        this.numColorComponents = nColorComps;
        this.numTexCoordComponents = nTexCoords;
        this.numTexCoordComponents2 = nTexCoords2;
        // Create face modes
        this.faceModes = new ArrayList<Integer>();
        this.faceModeEndIndices = new ArrayList<Integer>();
        // The constructor opens the first sequence. While building, faceModes holds one more entry
        // than faceModeEndIndices until end() closes the last one.
        this.faceModes.add(faceMode);
        // Create vertex list for construction
        this.vertices = new ArrayList<VertexType>();
        this.index = 0;
        this.vBuildMode = BUILD_ARRAYLIST;
        // Create index list for construction
        this.indices = new ArrayList<Integer>();
        this.iBuildMode = BUILD_ARRAYLIST;
        // Calculate pointers
        int vertexSize = 0;
        // Offsets and stride count components, not bytes, laid out as position, normal, color,
        // texcoord, texcoord2. Example: XYZ, normal, RGBA, ST and no second set gives vertex 0,
        // normal 3, color 6, texCoord 10, texCoord2 12 and stride 12.
        this.vertexPointer = 0; // Always zero
        vertexSize += nVertexComps;
        this.normalPointer = vertexSize;
        // Absent parts take no space: without a normal, colorPointer equals normalPointer (3 for
        // XYZ).
        vertexSize += (useNormal ? 3 : 0);
        this.colorPointer = vertexSize;
        vertexSize += nColorComps;
        this.texCoordPointer = vertexSize;
        vertexSize += nTexCoords;
        this.texCoordPointer2 = vertexSize;
        vertexSize += nTexCoords2;
        this.vertexStride = vertexSize;
    }

    /**
     * Adds a vertex to the model.
     *
     * @param v The vertex to add.
     */
    public final void addVertex(VertexType v) {

        assert (vBuildMode != BUILD_COMPLETED) : "Cannot add vertices to HPRF after it has been built!";
        // Adding a vertex switches back to list mode, so data given earlier through
        // setPrepackedVData is replaced by the list at end().
        this.vBuildMode = BUILD_ARRAYLIST;
        this.vertices.add(v);
        this.index++;
    }

    /**
     * Creates a triangle out of the last three vertices added.
     *
     * @param reverse Whether to reverse the winding order of the triangle.
     */
    @Override
    public final void triangle(boolean reverse) {

        assert (iBuildMode != BUILD_COMPLETED) : "Cannot add indices to HPRF after it has been built!";
        this.iBuildMode = BUILD_ARRAYLIST;
        if (reverse) {

            // Indices are relative to the vertex count, so at least three vertices must have been
            // added. After 5 vertices this adds 4, 3, 2, and the unreversed form adds 2, 3, 4.
            this.indices.add(this.index - 1);
            this.indices.add(this.index - 2);
            this.indices.add(this.index - 3);
        } else {

            this.indices.add(this.index - 3);
            this.indices.add(this.index - 2);
            this.indices.add(this.index - 1);
        }
    }

    /**
     * Creates a triangle out of three vertex indices present in the model.
     *
     * @param i1 The first index.
     * @param i2 The second index.
     * @param i3 The third index.
     * @see addIndex
     */
    @Override
    public final void triangle(int i1, int i2, int i3) {

        assert (iBuildMode != BUILD_COMPLETED) : "Cannot add indices to HPRF after it has been built!";
        this.iBuildMode = BUILD_ARRAYLIST;
        this.indices.add(i1);
        this.indices.add(i2);
        this.indices.add(i3);
    }

    /**
     * Creates a quad out of the last four vertices added. In face mode 4 the quad is split into two triangles.
     *
     * @param reverse Whether to reverse the winding order of the quad.
     */
    @Override
    public final void quad(boolean reverse) {

        assert (iBuildMode != BUILD_COMPLETED) : "Cannot add indices to HPRF after it has been built!";
        this.iBuildMode = BUILD_ARRAYLIST;
        if (reverse) {

            // The mode of the open sequence sits at position faceModeEndIndices.size(), one past
            // the sequences already closed. 4 is the GL_TRIANGLES value, for which the quad
            // becomes two triangles.
            if (this.faceModes.get(this.faceModeEndIndices.size()) == 4) {

                // After 4 vertices this gives 2, 1, 0 and 1, 2, 3.
                this.indices.add(this.index - 2);
                this.indices.add(this.index - 3);
                this.indices.add(this.index - 4);
                this.indices.add(this.index - 3);
                this.indices.add(this.index - 2);
                this.indices.add(this.index - 1);
            } else {

                // After 4 vertices this gives 1, 0, 3, 2.
                this.indices.add(this.index - 3);
                this.indices.add(this.index - 4);
                this.indices.add(this.index - 1);
                this.indices.add(this.index - 2);
            }
        } else {

            if (this.faceModes.get(this.faceModeEndIndices.size()) == 4) {

                // After 4 vertices this gives 0, 1, 2 and 3, 2, 1, which share the edge 1–2.
                this.indices.add(this.index - 4);
                this.indices.add(this.index - 3);
                this.indices.add(this.index - 2);
                this.indices.add(this.index - 1);
                this.indices.add(this.index - 2);
                this.indices.add(this.index - 3);
            } else {

                this.indices.add(this.index - 4);
                this.indices.add(this.index - 3);
                this.indices.add(this.index - 2);
                this.indices.add(this.index - 1);
            }
        }
    }

    /**
     * Creates a quad out of four vertex indices present in the model.
     *
     * @param i1 The first index.
     * @param i2 The second index.
     * @param i3 The third index.
     * @param i4 The fourth index.
     */
    @Override
    public final void quad(int i1, int i2, int i3, int i4) {

        assert (iBuildMode != BUILD_COMPLETED) : "Cannot add indices to HPRF after it has been built!";
        this.iBuildMode = BUILD_ARRAYLIST;
        // In triangle mode the six indices are i2, i3, i4 and i3, i2, i1. The two triangles share
        // the edge i2–i3.
        if (this.faceModes.get(this.faceModeEndIndices.size()) == 4) {

            this.indices.add(i2);
            this.indices.add(i3);
            this.indices.add(i4);
            this.indices.add(i3);
            this.indices.add(i2);
            this.indices.add(i1);
        } else {

            this.indices.add(i1);
            this.indices.add(i2);
            this.indices.add(i3);
            this.indices.add(i4);
        }
    }

    /**
     * Adds an index to the model.
     *
     * @param index The index to add.
     * @throws AssertionError If {@code end} has already been called and the model is completed.
     */
    @Override
    public final void addIndex(int index) {

        assert (iBuildMode != BUILD_COMPLETED) : "Cannot add indices to HPRF after it has been built!";
        // Every index call returns to list mode, so iData set earlier through setPrepackedIData is
        // replaced at end().
        this.iBuildMode = BUILD_ARRAYLIST;
        this.indices.add(index);
    }

    @Override
    public void removeIndex() {

        // There is no build-mode check here. On an empty list this throws
        // IndexOutOfBoundsException, and after end() the list is null.
        this.indices.remove(this.indices.size() - 1);
    }

    /**
     * Gets the vertex index of the next primitive to be added to the model/TriangleArray (the length of the vertex
     * array).
     *
     * @return The vertex index of the next primitive to be added to the model/TriangleArray.
     */
    @Override
    public final int getIndex() {

        // Like the other index calls, this also switches the index data back to list mode.
        assert (iBuildMode != BUILD_COMPLETED) : "Cannot add indices to HPRF after it has been built!";
        this.iBuildMode = BUILD_ARRAYLIST;
        return this.index;
    }

    /**
     * Adds a new face won't connect to the previous one in the TriangleArray (shape data can still be appended to the
     * end of the model's IData). This can be useful to add detached shapes to the model.
     */
    @Override
    public final void addSequence(int newFaceMode) {

        // The sequence being closed ends at the current index count, so indices added afterwards
        // belong to the new face mode.
        if (!this.faceModes.isEmpty()) {

            this.faceModeEndIndices.add(this.indices.size());
        }
        this.faceModes.add(newFaceMode);
    }

    /**
     * Adds a new face won't connect to the previous one in the TriangleArray(shape data can still be appended to the
     * end of the model's IData). This can be useful to add detached shapes to the model.
     */
    @Override
    public final void addSequence(int terminatingIndex, int newFaceMode) {

        // Unlike the one-argument form, the caller supplies the end index, and it is stored as
        // given.
        this.faceModes.add(newFaceMode);
        this.faceModeEndIndices.add(terminatingIndex);
    }

    /**
     * Build the model. Call this function once you are done adding
     * to/creating the model and are ready to generate the vertex data
     * and render the model.
     */
    @Override
    public final void end() {

        assert ((this.vBuildMode != BUILD_COMPLETED) && (this.iBuildMode != BUILD_COMPLETED)) :
                "Cannot build HPRF twice: " + this.vBuildMode + ", " + this.iBuildMode;

        // Bake vertices from list
        compileVDataFromList(this.vertices);
        this.vertices = null;
        // Bake IData
        if (this.iBuildMode == BUILD_ARRAYLIST) {

            // Closing the last sequence here leaves one end index for every face mode.
            this.faceModeEndIndices.add(this.indices.size());
            final int totalNumInds = this.indices.size();
            this.iData = new int[totalNumInds];
            final IntBuffer iBuf = IntBuffer.wrap(this.iData);
            for (int i = 0; i < totalNumInds; i++) {

                // Unboxes each Integer into the array backing iBuf. A null element would throw.
                iBuf.put(this.indices.get(i));
            }
            iBuf.rewind();
        } else {

            // Prepacked index data ends its last sequence at its own length.
            this.faceModeEndIndices.add(this.iData.length);
        }
        this.indices = null;
        // endImpl runs while both build modes still hold their pre-build values and before dataSrc
        // is cleared, so it can still read both.
        endImpl();
        this.iBuildMode = BUILD_COMPLETED;
        this.vBuildMode = BUILD_COMPLETED;
        this.dataSrc = null;
    }

    /**
     * Configures the vertex data from the list.
     */
    protected abstract void compileVDataFromList(ArrayList<VertexType> vertices);

    /**
     * Completes the {@code end} process for specific implementations of the {@code HPRA} class.
     *
     * @see HPRI.end
     */
    protected abstract void endImpl();

    /**
     * Requests an update of the index data.
     */
    public abstract void requestIUpdate();

    @Override
    public final int[] getIData() {

        // Returns the array itself, so changes to it are seen by this model.
        return this.iData;
    }

    @Override
    public final int[] getFaceModeEndIndices() {

        // Builds a fresh int copy on every call, so callers may change it without affecting the
        // model.
        final Integer[] src = this.faceModeEndIndices.toArray(new Integer[this.faceModeEndIndices.size()]);
        final int[] dest = new int[src.length];
        for (int i = 0; i < src.length; i++) {

            dest[i] = src[i];
        }
        return dest;
    }

    @Override
    public final int[] getFaceModes() {

        final Integer[] src = this.faceModes.toArray(new Integer[this.faceModes.size()]);
        final int[] dest = new int[src.length];
        for (int i = 0; i < src.length; i++) {

            dest[i] = src[i];
        }
        return dest;
    }

    @Override
    public final void setPrepackedIData(int[] data) {

        // Unlike the add calls, this check is not an assertion, so it also applies when assertions
        // are disabled.
        if (this.iBuildMode == BUILD_COMPLETED) {

            throw new RuntimeException("Cannot set iData because it is already defined for this VA!");
        }
        this.iBuildMode = BUILD_PREPACKED;
        this.iData = data;
    }

    @Override
    public void setRenderLimit(int limit) {

        this.renderLimit = limit;
    }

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
    @Override
    public final void render(V3D center, double scale) {

        // Push and pop keep the translation and scale from leaking into later drawing. Translating
        // before scaling keeps the center in unscaled units.
        GFX.gl.glPushMatrix();
        GFX.gl.glTranslated(center.x(), center.y(), center.z());
        GFX.gl.glScaled(scale, scale, scale);
        this.render();
        GFX.gl.glPopMatrix();
    }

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
    @Override
    public final void render(V3D center, double xScale, double yScale, double zScale) {

        // Same matrix handling as the uniform form, with a separate factor per axis.
        GFX.gl.glPushMatrix();
        GFX.gl.glTranslated(center.x(), center.y(), center.z());
        GFX.gl.glScaled(xScale, yScale, zScale);
        this.render();
        GFX.gl.glPopMatrix();
    }


    @Override
    public final int getVStride() {

        return this.vertexStride;
    }

    @Override
    public final int getVertexPointer() {

        return this.vertexPointer;
    }

    @Override
    public final int getNormalPointer() {

        return this.normalPointer;
    }

    @Override
    public final int getColorPointer() {

        return this.colorPointer;
    }

    @Override
    public final int getTexCoordPointer() {

        return this.texCoordPointer;
    }

    public final int getTexCoordPointer2() {

        return this.texCoordPointer2;
    }

    /**
     * @return The name of this HPR.
     */
    @Override
    public final String toString() {

        return this.getName();
    }

    @Override
    public final String getName() {

        return this.name;
    }
}
