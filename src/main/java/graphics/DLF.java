package graphics;

import com.jogamp.opengl.GL2;

/** Essentially a subclass of HPRF that uses display lists for fastest rendering. Uses mostly inherited methods to update
 * its data. */
public class DLF extends HPRF {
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
	public DLF(DLF dataSrc, int faceMode, String name) {
		super(name, faceMode, dataSrc.numVertexComponents, dataSrc.useNormal, dataSrc.numColorComponents, dataSrc.numTexCoordComponents, dataSrc.numTexCoordComponents2);
		this.dataSrc = dataSrc;
		// Build mode 3 makes endImpl() adopt the source's vData and iData instead of building its
		// own.
		iBuildMode = 3;
		vBuildMode = 3;
	}
	
	DLF(String name, int faceMode, int nVertexComps, boolean useNormal, int nColorComps, int nTexCoords, int nTexCoords2) {
		super(name, faceMode, (byte) nVertexComps, useNormal, (byte) nColorComps, (byte) nTexCoords, (byte) nTexCoords2);
	}

	DLF(int faceMode, boolean useNormal, boolean useColor, boolean useAlpha, boolean useTexCoord, boolean use3DTexCoord, boolean useTexCoord2, boolean use3DTexCoord2,
			String name) {
		this(name, faceMode, 3, useNormal, useColor ? (useAlpha ? 4 : 3) : 0, useTexCoord ? (use3DTexCoord ? 3 : 2) : 0, useTexCoord2 ? (use3DTexCoord2 ? 3 : 2) : 0);
	}

	@Override
	public void requestVUpdate() {
		// Only marks the list stale; render() recompiles it.
		listOutdated = true;
	}

	@Override
	public void requestIUpdate() {
		listOutdated = true;
	}

	@Override
	protected void endImpl() {
		if (vBuildMode == 3) setPrepackedVData(((HPRF) dataSrc).vData);
		if (iBuildMode == 3) setPrepackedIData(((HPRF) dataSrc).iData);
		// Compiling needs a current GL context; without one the list stays outdated and render()
		// builds it.
		if (GFX.gl.getContext().isCurrent()) genList();
	}

	private void genList() {
		GL2 gl = GFX.gl;
		if (list != -1) gl.glDeleteLists(list, 1);
		list = gl.glGenLists(1);
		gl.glNewList(list, GL2.GL_COMPILE);
		int currentFaceMode;
		int start;
		int end = 0;
		int i, j, k;
		// End indices are exclusive; each face-mode run starts where the previous one ended.
		for (i = 0; i < faceModeEndIndices.size(); i++) {
			currentFaceMode = faceModes.get(i);
			start = end;
			end = faceModeEndIndices.get(i);
			// renderLimit counts indices across all runs. With end indices 6 and 10 and a limit of
			// 8, the runs cover 0-5 and 6-7, then the loop stops.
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
				// Every attribute must be set before glVertex, which emits the vertex with the
				// current state. Each attribute sits at vertexStride * k plus its own offset.
				if (useNormal) gl.glNormal3fv(vData, (vertexStride * k) + normalPointer);//normal
				if (numColorComponents > 0) {//color
					if (numColorComponents > 3) {
						gl.glColor4fv(vData, (vertexStride * k) + colorPointer);
					} else {
						gl.glColor3fv(vData, (vertexStride * k) + colorPointer);
					}
				}
				if (numTexCoordComponents > 0) {//texture coordinates
					if (numTexCoordComponents > 3) {
						gl.glTexCoord4fv(vData, (vertexStride * k) + texCoordPointer);//tex 4D
					} else if (numTexCoordComponents == 3) {
						gl.glTexCoord3fv(vData, (vertexStride * k) + texCoordPointer);//tex 3D
					} else if (numTexCoordComponents == 2) {
						gl.glTexCoord2fv(vData, (vertexStride * k) + texCoordPointer);//tex 2D
					} else {
						gl.glTexCoord1fv(vData, (vertexStride * k) + texCoordPointer);//tex 1D
					}
				}
				if (numTexCoordComponents2 > 0) {//texture coordinates (texture unit 1)
					if (numTexCoordComponents2 > 3) {
						gl.glMultiTexCoord4fv(GL2.GL_TEXTURE1, vData, (vertexStride * k) + texCoordPointer2);//tex 4D
					} else if (numTexCoordComponents2 == 3) {
						gl.glMultiTexCoord3fv(GL2.GL_TEXTURE1, vData, (vertexStride * k) + texCoordPointer2);//tex 3D
					} else if (numTexCoordComponents2 == 2) {
						gl.glMultiTexCoord2fv(GL2.GL_TEXTURE1, vData, (vertexStride * k) + texCoordPointer2);//tex 2D
					} else {
						gl.glMultiTexCoord1fv(GL2.GL_TEXTURE1, vData, (vertexStride * k) + texCoordPointer2);//tex 1D
					}
				}
				if (numVertexComponents > 3) {//position
					gl.glVertex4fv(vData, (vertexStride * k) + vertexPointer);
				} else if (numVertexComponents == 3) {//position
					gl.glVertex3fv(vData, (vertexStride * k) + vertexPointer);
				} else {//position
					gl.glVertex2fv(vData, (vertexStride * k) + vertexPointer);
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
			// -1 keeps finalize() and genList() from deleting the freed id again.
			list = -1;
		}
	}
	
	@Override
	public void finalize() {
		// Finalizers don't run on the GL thread, so deletion is queued instead.
		if (list != -1) GFX.enqueueListDeletion(list, "Finalize "+toString());
	}

	@Override
	public void setRenderLimit(int limit) {
		renderLimit = limit;
		// The limit is compiled into the list, so a change needs a rebuild.
		listOutdated = true;
	}
}
