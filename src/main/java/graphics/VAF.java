/*
 * Draws indexed geometry from client-side vertex arrays. Vertex, normal, color and two sets of
 * texture coordinates are interleaved in one float buffer with a view per attribute, and the
 * indices sit in an int buffer. endImpl builds these buffers from the inherited vData and iData
 * or, in build mode 3, reuses another VAF's buffers. requestVUpdate and requestIUpdate mark the
 * data so the next render copies it into the buffers, and render draws each face-mode run with
 * glDrawElements.
 */
package graphics;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public class VAF extends HPRF { // Vertex Array Format
	
	/**
	 * When this object builds its own data, nBuf, cBuf, tcBuf and tc2Buf are duplicates of vBuf
	 * that share its storage, each positioned at its attribute's offset.
	 */
	FloatBuffer vBuf;
	FloatBuffer cBuf;
	FloatBuffer nBuf;
	
	FloatBuffer tcBuf;
	FloatBuffer tc2Buf;
	
	IntBuffer iBuf;

	/**
	 * Set by the request methods and cleared by endImpl or by render after it copies the data.
	 */
	private boolean vOutdated;
	private boolean iOutdated;
	
	
	/**
	 * Takes its layout from dataSrc and reuses that object's arrays and buffers in endImpl;
	 * faceMode and name can differ.
	 */
	public VAF(VAF dataSrc, int faceMode, String name) {
		super(name, faceMode, dataSrc.numVertexComponents, dataSrc.useNormal, dataSrc.numColorComponents, dataSrc.numTexCoordComponents, dataSrc.numTexCoordComponents2);
		this.dataSrc = dataSrc;
		// build mode 3: share the data of dataSrc
		iBuildMode = 3;
		vBuildMode = 3;
		vOutdated = false;
		iOutdated = false;
	}
	
	VAF(String name, int faceMode, int nVertexComps, boolean useNormal, int nColorComps, int nTexCoords, int nTexCoords2) {
		super(name, faceMode, (byte)nVertexComps, useNormal, (byte)nColorComps, (byte)nTexCoords, (byte)nTexCoords2);
	}
	
	VAF(int faceMode, boolean useNormal, boolean useColor, boolean useAlpha, boolean useTexCoord, boolean use3DTexCoord, boolean useTexCoord2, boolean use3DTexCoord2, String name) {
		// Vertices always have 3 components; for example, useColor with useAlpha gives 4 color
		// components, useColor alone gives 3, and use3DTexCoord gives 3 texture coordinate
		// components instead of 2.
		this(name, faceMode, 3, useNormal, useColor ? useAlpha ? 4 : 3 : 0, useTexCoord ? use3DTexCoord ? 3 : 2 : 0, useTexCoord2 ? use3DTexCoord2 ? 3 : 2 : 0);
	}
	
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
		if(vBuildMode == 3) {
			vData = ((HPRF)dataSrc).vData;
			
			// The cast to this object's own class fails if dataSrc is a different subclass; the
			// buffers are shared by reference, so both objects draw the same data.
			nBuf = ((VAF)this.getClass().cast(dataSrc)).nBuf;
			cBuf = ((VAF)this.getClass().cast(dataSrc)).cBuf;
			
			tcBuf = ((VAF)this.getClass().cast(dataSrc)).tcBuf;
			tc2Buf = ((VAF)this.getClass().cast(dataSrc)).tc2Buf;
			
			vBuf = ((VAF)this.getClass().cast(dataSrc)).vBuf;
		}
		else {
			vBuf = GFX.asBuffer(vData);
			// An empty vertex buffer gets no attribute views, and render returns early for it.
			if(vBuf.capacity() > 0) {
				if(useNormal) {
					// duplicate shares content with vBuf but keeps its own position, so each
					// pointer starts at its attribute inside the interleaved vertex.
					nBuf = vBuf.duplicate();
					nBuf.position(normalPointer);
				}
				if(numColorComponents > 0) {
					cBuf = vBuf.duplicate();
					cBuf.position(colorPointer);
				}
				
				if(numTexCoordComponents > 0) {
					tcBuf = vBuf.duplicate();
					tcBuf.position(texCoordPointer);
				}
				if(numTexCoordComponents2 > 0) {
					tc2Buf = vBuf.duplicate();
					tc2Buf.position(texCoordPointer2);
				}
			}
		}
		if(iBuildMode == 3) {
			iData = ((HPRF)dataSrc).iData;
			
			iBuf = ((VAF)this.getClass().cast(dataSrc)).iBuf;
		}
		else {
			iBuf = GFX.asBuffer(iData);
		}
		vOutdated = false;
		iOutdated = false;
	}

	@Override
	public void render() {
		if(vBuf.capacity() == 0) {
			return;
		}
		
		GL2 gl = GFX.gl;
		if(vOutdated) {
			// put advances the position, so rewind resets it before the pointer calls; the
			// attribute views share this storage and see the new data.
			vBuf.put(vData);
			vBuf.rewind();
			vOutdated = false;
		}
		if(iOutdated) {
			iBuf.put(iData);
			iBuf.rewind();
			iOutdated = false;
		}
		gl.glVertexPointer(numVertexComponents, GL.GL_FLOAT, vertexStride*4, vBuf); // taking into account that stride value is in bytes!
		
		if(useNormal) {
			gl.glNormalPointer(GL.GL_FLOAT, vertexStride*4, nBuf);
		}
		
		if(numColorComponents > 0) {
			gl.glColorPointer(numColorComponents, GL.GL_FLOAT, vertexStride*4, cBuf);
		}
		
		if(numTexCoordComponents > 0) {
			gl.glTexCoordPointer(numTexCoordComponents, GL.GL_FLOAT, vertexStride*4, tcBuf);
		}
		if(numTexCoordComponents2 > 0) {
			// The second coordinate set is bound on client unit 1, and the active unit is restored
			// to 0 so later texture-coordinate calls go to the first set.
			gl.glClientActiveTexture(GL.GL_TEXTURE1);
			gl.glTexCoordPointer(numTexCoordComponents2, GL.GL_FLOAT, vertexStride*4, tc2Buf);
			gl.glClientActiveTexture(GL.GL_TEXTURE0);
		}

		gl.glEnableClientState(GL2.GL_VERTEX_ARRAY);
		if(useNormal) {
			gl.glEnableClientState(GL2.GL_NORMAL_ARRAY);
		}
		
		if(numColorComponents > 0) {
			gl.glEnableClientState(GL2.GL_COLOR_ARRAY);
		}
		
		if(numTexCoordComponents > 0) {
			gl.glEnableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
		}
		if(numTexCoordComponents2 > 0) {
			gl.glClientActiveTexture(GL.GL_TEXTURE1);
			gl.glEnableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
			gl.glClientActiveTexture(GL.GL_TEXTURE0);
		}
		
		int start;
		int end = 0;
		// Each entry in faceModeEndIndices is the end of a run in iBuf, and the next run starts
		// where the previous one ended. For example, ends [6, 12] with renderLimit 8 draws indices
		// 0..5 in the first mode and 6..7 in the second; a renderLimit of -1 draws everything.
		for(int i = 0; i < faceModeEndIndices.size(); i++) {
			int currentFaceMode = faceModes.get(i);
			start = end;
			end = faceModeEndIndices.get(i);
			if(renderLimit == -1) {
			}
			else if(start >= renderLimit) {
				break;
			}
			else {
				end = Math.min(end, renderLimit);
			}
			int length = end - start;
			// glDrawElements reads indices from the buffer's position, so the position is moved to
			// the start of the run and rewound after the loop.
			iBuf.position(start);
			gl.glDrawElements(currentFaceMode, length, GL.GL_UNSIGNED_INT, iBuf);
		}
		iBuf.rewind();
		// Client states are disabled in the same combination in which they were enabled, so none
		// stay on for other draws.
		gl.glDisableClientState(GL2.GL_VERTEX_ARRAY);
		if(useNormal) {
			gl.glDisableClientState(GL2.GL_NORMAL_ARRAY);
		}
		
		if(numColorComponents > 0) {
			gl.glDisableClientState(GL2.GL_COLOR_ARRAY);
		}
		
		if(numTexCoordComponents > 0) {
			gl.glDisableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
		}
		if(numTexCoordComponents2 > 0) {
			gl.glClientActiveTexture(GL.GL_TEXTURE1);
			gl.glDisableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
			gl.glClientActiveTexture(GL.GL_TEXTURE0);
		}
	}

	@Override
	public void dispose(GL2 gl) {
		// Only drops the buffer references; the gl argument is not used.
		vBuf = null;
		iBuf = null;
	}
	
}
