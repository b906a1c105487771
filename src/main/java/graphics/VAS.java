/*
 * Draws indexed geometry held as interleaved shorts through OpenGL client-side vertex arrays,
 * without GPU buffer objects. endImpl must run before render: it builds vBuf from vData and gives
 * each enabled attribute its own view positioned at that attribute's offset. In build mode 3 it
 * instead takes every buffer from dataSrc, whose endImpl must have run first. requestVUpdate and
 * requestIUpdate only raise flags; the next render copies vData or iData into the buffers, then
 * draws each face-mode run with glDrawElements.
 */
package graphics;

import com.jogamp.opengl.GL2;

import java.nio.IntBuffer;
import java.nio.ShortBuffer;

/**
 * Vertex array short
 */
public class VAS extends HPRS {

	ShortBuffer vBuf, cBuf, nBuf, tcBuf, tc2Buf;
	IntBuffer iBuf;

	public VAS(VAS dataSrc, int faceMode, String name) {
		super(name, faceMode, dataSrc.numVertexComponents, dataSrc.useNormal, dataSrc.numColorComponents,
				dataSrc.numTexCoordComponents, dataSrc.numTexCoordComponents2);
		this.dataSrc = dataSrc;
		// build mode 3: data is shared with dataSrc
		this.iBuildMode = 3;
		this.vBuildMode = 3;
		vOutdated = iOutdated = false;
	}

	VAS(String name, int faceMode, int numVertexComponents, boolean useNormal, int numColorComponents,
			int numTexCoordComponents, int numTexCoordComponents2) {
		super(name, faceMode, (byte) numVertexComponents, useNormal, (byte) numColorComponents,
				(byte) numTexCoordComponents, (byte) numTexCoordComponents2);
	}

	VAS(int faceMode, boolean useNormal, boolean useColor, boolean useAlpha, boolean useTexCoord,
			boolean use3DTexCoord, boolean useTexCoord2, boolean use3DTexCoord2, String name) {
		// Vertex components are fixed at 3. Color uses 4 with alpha, 3 without and 0 when off, so
		// useColor true with useAlpha false gives 3; each texture set uses 3 or 2.
		this(name, faceMode, 3, useNormal, useColor ? useAlpha ? 4 : 3 : 0, useTexCoord ? use3DTexCoord ? 3 : 2
				: 0, useTexCoord2 ? use3DTexCoord2 ? 3 : 2 : 0);
	}

	private boolean vOutdated, iOutdated;

	@Override
	public void requestVUpdate() {
		vOutdated = true;
	}

	@Override
	public void requestIUpdate() {
		iOutdated = true;
	}

	@Override
	protected void endImpl() {
		if (vBuildMode == 3) {
			vData = ((HPRS) dataSrc).vData;
			nBuf = ((VAS) getClass().cast(dataSrc)).nBuf;
			cBuf = ((VAS) getClass().cast(dataSrc)).cBuf;
			tcBuf = ((VAS) getClass().cast(dataSrc)).tcBuf;
			tc2Buf = ((VAS) getClass().cast(dataSrc)).tc2Buf;
			vBuf = ((VAS) getClass().cast(dataSrc)).vBuf;
		} else {
			vBuf = GFX.asBuffer(vData);
			if (vBuf.capacity() > 0) {
				if (useNormal) {
					// A duplicate shares vBuf's content but keeps its own position, so each
					// attribute pointer starts at its offset while vBuf stays at 0.
					nBuf = vBuf.duplicate();
					nBuf.position(normalPointer);
				}
				if (numColorComponents > 0) {
					cBuf = vBuf.duplicate();
					cBuf.position(colorPointer);
				}
				if (numTexCoordComponents > 0) {
					tcBuf = vBuf.duplicate();
					tcBuf.position(texCoordPointer);
				}
				if (numTexCoordComponents2 > 0) {
					tc2Buf = vBuf.duplicate();
					tc2Buf.position(texCoordPointer2);
				}
			}
		}
		if (iBuildMode == 3) {
			iData = ((HPRS) dataSrc).iData;
			iBuf = ((VAS) getClass().cast(dataSrc)).iBuf;
		} else {
			iBuf = GFX.asBuffer(iData);
		}
		vOutdated = iOutdated = false;
	}

	@Override
	public void render() {
		if (vBuf.capacity() == 0) {
			return;
		}
		GL2 gl = GFX.gl;
		if (vOutdated) {
			// put leaves the position at the end, so rewind is needed before the pointers read
			// from the start; the attribute views see the new values because they share content.
			vBuf.put(vData);
			vBuf.rewind();
			vOutdated = false;
		}
		if (iOutdated) {
			iBuf.put(iData);
			iBuf.rewind();
			iOutdated = false;
		}
		gl.glVertexPointer(numVertexComponents, GL2.GL_SHORT, vertexStride * 2, vBuf);
		if (useNormal) {
			gl.glNormalPointer(GL2.GL_SHORT, vertexStride * 2, nBuf);
		}
		if (numColorComponents > 0) {
			gl.glColorPointer(numColorComponents, GL2.GL_UNSIGNED_SHORT, vertexStride * 2, cBuf);
		}
		if (numTexCoordComponents > 0) {
			gl.glTexCoordPointer(numTexCoordComponents, GL2.GL_SHORT, vertexStride * 2, tcBuf);
		}
		if (numTexCoordComponents2 > 0) {
			// The second coordinate set is bound on texture unit 1, and switching back to unit 0
			// keeps later texture coordinate calls on the first unit.
			gl.glClientActiveTexture(GL2.GL_TEXTURE1);
			gl.glTexCoordPointer(numTexCoordComponents2, GL2.GL_SHORT, vertexStride * 2, tc2Buf);
			gl.glClientActiveTexture(GL2.GL_TEXTURE0);
		}
		gl.glEnableClientState(GL2.GL_VERTEX_ARRAY);
		if (useNormal) {
			gl.glEnableClientState(GL2.GL_NORMAL_ARRAY);
		}
		if (numColorComponents > 0) {
			gl.glEnableClientState(GL2.GL_COLOR_ARRAY);
		}
		if (numTexCoordComponents > 0) {
			gl.glEnableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
		}
		if (numTexCoordComponents2 > 0) {
			gl.glClientActiveTexture(GL2.GL_TEXTURE1);
			gl.glEnableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
			gl.glClientActiveTexture(GL2.GL_TEXTURE0);
		}
		int end = 0;
		// faceModeEndIndices holds cumulative end indices and renderLimit -1 means no cap. With
		// ends 6 and 12 and limit 8, 6 indices are drawn and then 2, and a run starting at 8 or
		// later stops the loop.
		for (int i = 0; i < faceModeEndIndices.size(); ++i) {
			int currentFaceMode = faceModes.get(i);
			int start = end;
			end = faceModeEndIndices.get(i);
			if (renderLimit != -1) {
				if (start >= renderLimit)
					break;
				end = Math.min(end, renderLimit);
			}
			int length = end - start;
			iBuf.position(start);
			gl.glDrawElements(currentFaceMode, length, GL2.GL_UNSIGNED_INT, iBuf);
		}
		// glDrawElements reads from iBuf's current position, so rewinding lets the next index
		// update put data from 0.
		iBuf.rewind();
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
	}

	@Override
	public void dispose(GL2 gl) {
		vBuf = null;
		iBuf = null;
	}

}
