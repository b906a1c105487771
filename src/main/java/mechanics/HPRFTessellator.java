package mechanics;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.glu.GLUtessellatorCallbackAdapter;

import graphics.GFX;
import graphics.HPRF;
import graphics.VertexF;

import java.util.IdentityHashMap;

/**
 * Collects the triangles of a GLU tessellation into an {@link HPRF}. The vertex data given to
 * gluTessVertex must be {@link VertexF}s with position, normal, RGBA colour and a 2D texture
 * coordinate. Register it for vertex, begin, error, combine and edge flag: with an edge flag
 * callback GLU emits plain triangles only.
 */
public class HPRFTessellator extends GLUtessellatorCallbackAdapter {

	private final HPRF model = GFX.genHPRF(GL.GL_STATIC_DRAW, GL.GL_TRIANGLES, true, true, true, true, false,
			"HPRFTessellator");
	/** Index of each vertex already added to the model, so shared vertices are stored once. */
	private final IdentityHashMap<VertexF, Integer> indices = new IdentityHashMap<VertexF, Integer>();

	@Override
	public void edgeFlag(boolean boundaryEdge) {
		// Registered only so that GLU emits independent triangles (begin is always GL_TRIANGLES).
	}

	@Override
	public void vertex(Object vertexData) {
		VertexF v = (VertexF) vertexData;
		Integer index = indices.get(v);
		if (index == null) {
			index = indices.size();
			indices.put(v, index);
			model.addVertex(v);
		}
		model.addIndex(index);
	}

	/**
	 * Makes the vertex GLU needs where edges cross: the position it gives, and the weighted sum of
	 * the neighbours' normal (renormalised), colour and texture coordinate.
	 */
	@Override
	public void combine(double[] coords, Object[] data, float[] weight, Object[] outData) {
		float[] normal = new float[3];
		float[] color = null;
		float[] texCoord = null;
		for (int i = 0; i < data.length; i++) {
			VertexF v = (VertexF) data[i];
			if (v == null)
				continue;
			if (color == null) {
				color = new float[v.color.length];
				texCoord = new float[v.texCoord.length];
			}
			addWeighted(normal, v.normal, weight[i]);
			addWeighted(color, v.color, weight[i]);
			addWeighted(texCoord, v.texCoord, weight[i]);
		}
		float length = (float) Math.sqrt(normal[0] * normal[0] + normal[1] * normal[1] + normal[2] * normal[2]);
		if (length > 0) {
			normal[0] /= length;
			normal[1] /= length;
			normal[2] /= length;
		}
		float[] pos = {(float) coords[0], (float) coords[1], (float) coords[2]};
		outData[0] = new VertexF(pos, normal, color, texCoord, null);
	}

	private static void addWeighted(float[] sum, float[] values, float weight) {
		for (int i = 0; i < sum.length; i++)
			sum[i] += values[i] * weight;
	}

	@Override
	public void error(int errnum) {
		throw new IllegalStateException("Tessellation failed: " + GFX.glu.gluErrorString(errnum));
	}

	/**
	 * Ends the model; call after gluTessEndPolygon.
	 * @return the tessellated polygon as an ended HPRF of GL_TRIANGLES
	 */
	public HPRF endAndGetModel() {
		model.end();
		return model;
	}
}
