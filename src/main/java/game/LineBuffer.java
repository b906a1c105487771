/*
 * Collects line vertices, each a position plus an RGBA color, into one growable float array and
 * draws them as GL_LINES through a single HPRF model. put appends a vertex and marks the buffer
 * outdated. render creates the model lazily, or requests a vertex upload when the buffer is
 * outdated. clear resets the count so the buffer can be reused.
 */
package game;

import com.jogamp.opengl.GL2;

import graphics.GFX;
import graphics.HPRF;

import java.util.Arrays;

import util.Calc;
import util.V3D;

/** consolidates lines into a single buffer so they can be rendered in one call */
public class LineBuffer {
	
	/**
	 * Floats per vertex: three for position, four for color.
	 */
	final int vSize = 7;
	int numVerts = 0;
	float[] buffer = new float[vSize * 64];
	HPRF model = null;
	
	//marks change of buffer contents
	boolean outdated = true;
	
	public void put(double x, double y, float[] color4f) {
		put(new V3D(x, y, 0), color4f);
	}
	
	public void put(V3D pos, float[] color4f) {
		// Doubles capacity when full; at 64 vertices, 448 floats grow to 896. The old model was
		// sized for the old array, so it is disposed and render builds a new one.
		if (numVerts * vSize >= buffer.length) {
			buffer = Arrays.copyOf(buffer, buffer.length * 2);
			if (model != null) model.dispose(GFX.gl);
			model = null;
		}
		pos.toFloat(buffer, numVerts * vSize);
		System.arraycopy(color4f, 0, buffer, numVerts * vSize + 3, 4);
		numVerts ++;
		outdated = true;
	}
	
	public void render() {
		if (model == null) {
			model = GFX.genHPRF(GL2.GL_STREAM_DRAW, GL2.GL_LINES, false, true, true, false, false, "Overlay line buffer");
			model.setPrepackedVData(buffer);
			// Indices cover the whole capacity, not just numVerts; the render limit restricts
			// drawing to the filled vertices.
			int[] iBuffer = Calc.getCountingArray(0, buffer.length / vSize);
			model.setPrepackedIData(iBuffer);
			model.setRenderLimit(numVerts);
			model.end();
			
			outdated = false;
		}
		else if (outdated) {
			model.requestVUpdate();
			model.setRenderLimit(numVerts);
			
			outdated = false;
		}
		
		model.render();
	}
	
	public void clear() {
		// Keeps the array and the model, so refilling up to the same count needs no reallocation.
		numVerts = 0;
		outdated = true;
	}
}
