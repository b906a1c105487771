/*
 * Draws indexed geometry from interleaved floats kept in an OpenGL vertex buffer and index buffer.
 * endImpl wraps vData and iData, or in build mode 3 borrows dataSrc's arrays, buffers and
 * HPRA.SharedObject handles and increments their user counts. render creates each GL buffer when
 * first needed, uploads whenever its shared object is marked outdated, then draws using byte
 * offsets into the bound buffers. dispose and finalize decrement the counts, and a GL buffer is
 * deleted only when its last user releases it.
 */
package graphics;

import com.jogamp.opengl.GL2;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import util.Calc;

/**
 * Vertex Buffer Objekt float
 */
public class VBOF extends HPRF {

	int vUpdateMode, iUpdateMode;

	HPRA.SharedObject vbo;
	FloatBuffer vBuf;
	HPRA.SharedObject ibo;
	IntBuffer iBuf;

	public VBOF(VBOF dataSrc, int faceMode, String name) {
		super(name, faceMode, dataSrc.numVertexComponents, dataSrc.useNormal, dataSrc.numColorComponents,
				dataSrc.numTexCoordComponents, dataSrc.numTexCoordComponents2);
		this.vUpdateMode = dataSrc.vUpdateMode;
		this.iUpdateMode = dataSrc.iUpdateMode;
		this.dataSrc = dataSrc;
		// build mode 3: data is shared with dataSrc
		this.vBuildMode = 3;
		this.iBuildMode = 3;
	}

	VBOF(String name, int vUpdateMode, int iUpdateMode, int faceMode, int numVertexComponents, boolean useNormal,
			int numColorComponents, int numTexCoordComponents, int numTexCoordComponents2) {
		super(name, faceMode, (byte) numVertexComponents, useNormal, (byte) numColorComponents,
				(byte) numTexCoordComponents, (byte) numTexCoordComponents2);
		this.vUpdateMode = vUpdateMode;
		this.iUpdateMode = iUpdateMode;
	}

	VBOF(int vUpdateMode, int iUpdateMode, int faceMode, boolean useNormal, boolean useColor, boolean useAlpha,
			boolean useTexCoord, boolean use3DTexCoord, boolean useTexCoord2, boolean use3DTexCoord2, String name) {
		this(name, vUpdateMode, iUpdateMode, faceMode, 3, useNormal, useColor ? useAlpha ? 4 : 3 : 0,
				useTexCoord ? use3DTexCoord ? 3 : 2 : 0, useTexCoord2 ? use3DTexCoord2 ? 3 : 2 : 0);
	}

	@Override
	public void requestVUpdate() {
		// Before endImpl there is no shared object, so the request is dropped; afterwards the flag
		// marks the buffer for every instance sharing it, and whichever renders next uploads.
		if (vbo != null)
			vbo.outdated = true;
	}

	@Override
	public void requestIUpdate() {
		if (ibo != null)
			ibo.outdated = true;
	}

	@Override
	protected void endImpl() {
		if (vBuildMode != 3) {
			// FloatBuffer.wrap is backed by vData, so later edits to vData reach the GPU on the
			// next upload after requestVUpdate.
			vBuf = FloatBuffer.wrap(vData);
			vbo = new HPRA.SharedObject();
		} else {
			vData = ((HPRF) dataSrc).vData;
			// dataSrc's endImpl must already have run, or these fields are null; incrementing
			// counts this instance as one more user of the same GL buffer.
			vBuf = ((VBOF) getClass().cast(dataSrc)).vBuf;
			vbo = ((VBOF) getClass().cast(dataSrc)).vbo;
			assert vbo != null : "Data soruce " + dataSrc + "'s VBO was null!!";
			vbo.increment();
		}
		if (iBuildMode != 3) {
			iBuf = IntBuffer.wrap(iData);
			ibo = new HPRA.SharedObject();
		} else {
			iData = ((HPRF) dataSrc).iData;
			iBuf = ((VBOF) getClass().cast(dataSrc)).iBuf;
			ibo = ((VBOF) getClass().cast(dataSrc)).ibo;
			ibo.increment();
		}
	}

	@Override
	public void render() {
		GL2 gl = GFX.gl;
		// bind & update VBO
		if (vbo.outdated) {
			// -1 marks a shared object with no GL buffer yet, so the name is generated once and
			// reused by later uploads.
			if (vbo.obj == -1) {
				int[] bufferContainer = new int[1];
				gl.glGenBuffers(1, bufferContainer, 0);
				vbo.obj = bufferContainer[0];
			}
			gl.glBindBuffer(GL2.GL_ARRAY_BUFFER, vbo.obj);
			// Size is in bytes, so 100 floats give 400.
			gl.glBufferData(GL2.GL_ARRAY_BUFFER, vData.length * Float.BYTES, vBuf, vUpdateMode);
			vbo.outdated = false;
		} else {
			gl.glBindBuffer(GL2.GL_ARRAY_BUFFER, vbo.obj);
		}

		// bind & update IBO
		if (ibo.outdated) {
			if (ibo.obj == -1) {
				int[] bufferContainer = new int[1];
				gl.glGenBuffers(1, bufferContainer, 0);
				ibo.obj = bufferContainer[0];
			}
			gl.glBindBuffer(GL2.GL_ELEMENT_ARRAY_BUFFER, ibo.obj);
			gl.glBufferData(GL2.GL_ELEMENT_ARRAY_BUFFER, iData.length * Integer.BYTES, iBuf, iUpdateMode);
			ibo.outdated = false;
		} else {
			gl.glBindBuffer(GL2.GL_ELEMENT_ARRAY_BUFFER, ibo.obj);
		}

		assert ibo.obj != -1;
		assert vbo.obj != -1;
		// render vertices (with pointer referencing the bound vbo)
		gl.glVertexPointer(numVertexComponents, GL2.GL_FLOAT, vertexStride * Float.BYTES, vertexPointer * Float.BYTES);
		// With GL_ARRAY_BUFFER bound, the last pointer argument is a byte offset into it rather
		// than memory: a stride of 8 floats and a normal offset of 3 give 32 and 12 bytes.
		if (useNormal) {
			gl.glNormalPointer(GL2.GL_FLOAT, vertexStride * Float.BYTES, normalPointer * Float.BYTES);
			gl.glEnableClientState(GL2.GL_NORMAL_ARRAY);
		}
		if (numColorComponents > 0) {
			gl.glColorPointer(numColorComponents, GL2.GL_FLOAT, vertexStride * Float.BYTES, colorPointer
					* Float.BYTES);
			gl.glEnableClientState(GL2.GL_COLOR_ARRAY);
		}
		if (numTexCoordComponents > 0) {
			gl.glTexCoordPointer(numTexCoordComponents, GL2.GL_FLOAT, vertexStride * Float.BYTES, texCoordPointer
					* Float.BYTES);
			gl.glEnableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
		}
		if (numTexCoordComponents2 > 0) {
			gl.glClientActiveTexture(GL2.GL_TEXTURE1);
			gl.glTexCoordPointer(numTexCoordComponents2, GL2.GL_FLOAT, vertexStride * Float.BYTES, texCoordPointer2
					* Float.BYTES);
			gl.glEnableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
			gl.glClientActiveTexture(GL2.GL_TEXTURE0);
		}

		gl.glEnableClientState(GL2.GL_VERTEX_ARRAY);
		// render indices

		int end = 0;
		for (int i = 0; i < faceModeEndIndices.size(); ++i) {
			int currentFaceMode = faceModes.get(i);
			int start = end;
			end = faceModeEndIndices.get(i);
			if (renderLimit != -1) {
				if (start >= renderLimit)
					break;
				end = Math.min(end, renderLimit);
			}
			// The index offset is in bytes into the bound index buffer, so a run starting at index
			// 6 begins 24 bytes in; renderLimit caps runs as in the other renderers.
			gl.glDrawElements(currentFaceMode, end - start, GL2.GL_UNSIGNED_INT, start * Integer.BYTES);
		}

		// reset gl state
		gl.glDisableClientState(GL2.GL_VERTEX_ARRAY);
		if (useNormal) {
			gl.glDisableClientState(GL2.GL_NORMAL_ARRAY);
		}
		if (numColorComponents > 0) {
			gl.glDisableClientState(GL2.GL_COLOR_ARRAY);
		}
		if (numTexCoordComponents > 0) {
			gl.glDisableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
		}
		if (numTexCoordComponents2 > 0) {
			gl.glClientActiveTexture(GL2.GL_TEXTURE1);
			gl.glDisableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
			gl.glClientActiveTexture(GL2.GL_TEXTURE0);
		}
		// Unbinding is needed so that later pointer calls passing client memory, as VAS makes, are
		// not read as offsets into these buffers.
		gl.glBindBuffer(GL2.GL_ARRAY_BUFFER, 0);
		gl.glBindBuffer(GL2.GL_ELEMENT_ARRAY_BUFFER, 0);
	}

	@Override
	public synchronized void dispose(GL2 gl) {
		// Unless both build modes are 4 and both handles are set, the state is only reported; the
		// release below still runs.
		if (vBuildMode != 4 || iBuildMode != 4 || vbo == null || ibo == null) {
			System.err.println(this + " is in an invalid state: "
					+ Calc.toString(vBuildMode, iBuildMode, vbo, ibo));
		}
		dispose(gl, vbo);
		dispose(gl, ibo);
		vbo = null;
		ibo = null;
	}

	@Override
	public synchronized void finalize() {
		// Runs only if dispose has not already cleared the handles, and passes null so deletion is
		// queued through GFX instead of calling GL here.
		if (vbo != null && vBuildMode == 4)
			dispose(null, vbo);
		if (ibo != null && iBuildMode == 4)
			dispose(null, ibo);
	}

	private void dispose(GL2 gl, HPRA.SharedObject buf) {
		synchronized (buf) {
			int n = buf.decrementAndGet();
			assert n >= 0 : "User count " + n + " can never be negative(" + this + ")";
			// Only the last user, at count 0, frees the GL buffer, and only if one was ever
			// generated.
			if (n == 0 && buf.obj != -1) {
				if (gl == null)
					GFX.enqueueBufferDeletion(buf.obj, "Finalize v " + this);
				else
					gl.glDeleteBuffers(1, new int[] {buf.obj}, 0);
			}
		}
	}
}
