package graphics;

import com.jogamp.opengl.GL2;

/** Essentially a subclass of HPRS that uses display lists for fastest rendering. Uses mostly inherited methods to update
 * its data. */
public class DLS extends HPRS {
	int list = -1;
	private boolean listOutdated = true;

	/** Shallow copy constructor that uses the same vertex/index data as the original.
	 * 
	 * @param dataSrc
	 *            The source of the data (geometry and (maybe) color).
	 * @param faceMode
	 *            The OpenGL face mode to use for this.
	 * @param name
	 *            An identifying name */
	public DLS(DLS dataSrc, int faceMode, String name) {
		super(name, faceMode, dataSrc.numVertexComponents, dataSrc.useNormal, dataSrc.numColorComponents, dataSrc.numTexCoordComponents, dataSrc.numTexCoordComponents2);
		this.dataSrc = dataSrc;
		// Mode 3 tells endImpl() to reuse the source's arrays.
		iBuildMode = 3;
		vBuildMode = 3;
	}
	
	DLS(String name, int faceMode, int nVertexComps, boolean useNormal, int nColorComps, int nTexCoords, int nTexCoords2) {
		super(name, faceMode, (byte) nVertexComps, useNormal, (byte) nColorComps, (byte) nTexCoords, (byte) nTexCoords2);
	}

	DLS(int faceMode, boolean useNormal, boolean useColor, boolean useAlpha, boolean useTexCoord, boolean use3DTexCoord, boolean useTexCoord2, boolean use3DTexCoord2,
			String name) {
		this(name, faceMode, 3, useNormal, useColor ? (useAlpha ? 4 : 3) : 0, useTexCoord ? (use3DTexCoord ? 3 : 2) : 0, useTexCoord2 ? (use3DTexCoord2 ? 3 : 2) : 0);
	}

	@Override
	public void requestVUpdate() {
		listOutdated = true;
	}

	@Override
	public void requestIUpdate() {
		listOutdated = true;
	}

	@Override
	protected void endImpl() {
		if (vBuildMode == 3) setPrepackedVData(((HPRS) dataSrc).vData);
		if (iBuildMode == 3) setPrepackedIData(((HPRS) dataSrc).iData);
		// Without a current context the list can't be compiled here; it stays outdated until
		// render() builds it.
		if (GFX.gl.getContext().isCurrent()) genList();
	}

	private void genList() {
		GL2 gl = GFX.gl;
		// Frees the old list before allocating a new one so ids aren't leaked.
		if (list != -1) gl.glDeleteLists(list, 1);
		list = gl.glGenLists(1);
		gl.glNewList(list, GL2.GL_COMPILE);
		int currentFaceMode;
		int start;
		int end = 0;
		int i, j, k;
		for (i = 0; i < faceModeEndIndices.size(); i++) {
			currentFaceMode = faceModes.get(i);
			start = end;
			end = faceModeEndIndices.get(i);
			// The limit is a total index count across runs: ends of 6 and 10 with a limit of 8
			// draw indices 0-5, then 6-7, and stop.
			if (renderLimit != -1) {//limit rendering to a certain number of indices
				if (start >= renderLimit) {//limit is already hit, don't bother drawing any further
					break;
				} else {//draw up to the limit
					end = Math.min(end, renderLimit);
				}
			}
			gl.glBegin(currentFaceMode);
			for (j = start; j < end; j++) {
				k = iData[j];
				// Data is stored as shorts, so the short-typed entry points are used; colors go
				// through the unsigned-short variants.
				if (useNormal) gl.glNormal3sv(vData, (vertexStride * k) + normalPointer);//normal
				if (numColorComponents > 0) {//color
					if (numColorComponents > 3) {
						gl.glColor4usv(vData, (vertexStride * k) + colorPointer);
					} else {
						gl.glColor3usv(vData, (vertexStride * k) + colorPointer);
					}
				}
				if (numTexCoordComponents > 0) {//texture coordinates
					if (numTexCoordComponents > 3) {
						gl.glTexCoord4sv(vData, (vertexStride * k) + texCoordPointer);//tex 4D
					} else if (numTexCoordComponents == 3) {
						gl.glTexCoord3sv(vData, (vertexStride * k) + texCoordPointer);//tex 3D
					} else if (numTexCoordComponents == 2) {
						gl.glTexCoord2sv(vData, (vertexStride * k) + texCoordPointer);//tex 2D
					} else {
						gl.glTexCoord1sv(vData, (vertexStride * k) + texCoordPointer);//tex 1D
					}
				}
				if (numTexCoordComponents2 > 0) {//texture coordinates (texture unit 1)
					if (numTexCoordComponents2 > 3) {
						gl.glMultiTexCoord4sv(GL2.GL_TEXTURE1, vData, (vertexStride * k) + texCoordPointer2);//tex 4D
					} else if (numTexCoordComponents2 == 3) {
						gl.glMultiTexCoord3sv(GL2.GL_TEXTURE1, vData, (vertexStride * k) + texCoordPointer2);//tex 3D
					} else if (numTexCoordComponents2 == 2) {
						gl.glMultiTexCoord2sv(GL2.GL_TEXTURE1, vData, (vertexStride * k) + texCoordPointer2);//tex 2D
					} else {
						gl.glMultiTexCoord1sv(GL2.GL_TEXTURE1, vData, (vertexStride * k) + texCoordPointer2);//tex 1D
					}
				}
				// Position comes last because glVertex emits the vertex using the normal, color
				// and texture coordinates set just before.
				if (numVertexComponents > 3) {//position
					gl.glVertex4sv(vData, (vertexStride * k) + vertexPointer);
				} else if (numVertexComponents == 3) {//position
					gl.glVertex3sv(vData, (vertexStride * k) + vertexPointer);
				} else {//position
					gl.glVertex2sv(vData, (vertexStride * k) + vertexPointer);
				}
			}
			gl.glEnd();
		}
		gl.glEndList();
		listOutdated = false;
	}

	@Override
	public void render() {
		GL2 gl = GFX.gl;
		if (listOutdated) genList();
		gl.glCallList(list);
	}
	
	@Override
	public void dispose(GL2 gl) {
		if (list != -1) {
			gl.glDeleteLists(list, 1);
			// Marks the id as freed so finalize() and a later genList() don't delete it twice.
			list = -1;
		}
	}
	
	@Override
	public void finalize() {
		// The finalizer thread has no GL context, so the id is queued for deletion.
		if (list != -1) GFX.enqueueListDeletion(list, "Finalize "+toString());
	}
	
	@Override
	public void setRenderLimit(int limit) {
		renderLimit = limit;
		// The limit is baked into the compiled list, so this forces a recompile.
		listOutdated = true;
	}
}
