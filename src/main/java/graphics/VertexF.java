/*
 * Holds one vertex as a separate float array per attribute and writes it into an interleaved
 * FloatBuffer in the order position, normal, color, first and second texture coordinates, taking
 * from each array only the count put is given. clone copies each non-null array, while lazyClone
 * shares them.
 */
package graphics;

import java.nio.FloatBuffer;

public class VertexF implements VertexFloat {
	
	public float[] vertex, normal, color, texCoord, texCoord2;

	public VertexF(float[] v, float[] n, float[] c, float[] t, float[] u) {
		vertex = v;
		normal = n;
		color = c;
		texCoord = t;
		texCoord2 = u;
	}

	@Override
	public VertexF clone() {
		return new VertexF(vertex == null ? null : vertex.clone(),
				normal == null ? null : normal.clone(),
				color == null ? null : color.clone(),
				texCoord == null ? null : texCoord.clone(),
				texCoord2 == null ? null : texCoord2.clone());
	}

	/**
	 * @return a new VertexF referencing the same arrays
	 */
	public VertexF lazyClone() {
		return new VertexF(vertex, normal, color, texCoord, texCoord2);
	}

	@Override
	public void put(FloatBuffer vBuf, int numVertexComponents, boolean useNormal, byte numColorComponents,
			byte numTexCoordComponents, byte numTexCoordComponents2) {
		vBuf.put(vertex, 0, numVertexComponents);
		if (useNormal) {
			vBuf.put(normal, 0, 3);
		}
		if (numColorComponents > 0) {
			// A short color is padded with zeros and a final 1: 3 values with 4 requested get an
			// extra 1.0, and 2 values get 0 and 1.
			if (color.length < numColorComponents) {
				// pad missing color components with zeros, last one (alpha) with 1
				vBuf.put(color, 0, color.length);
				float[] tmp = new float[numColorComponents - color.length];
				tmp[tmp.length - 1] = 1.0F;
				vBuf.put(tmp);
			} else {
				vBuf.put(color, 0, numColorComponents);
			}
		}
		if (numTexCoordComponents > 0) {
			vBuf.put(texCoord, 0, numTexCoordComponents);
		}
		if (numTexCoordComponents2 > 0) {
			vBuf.put(texCoord2, 0, numTexCoordComponents2);
		}
	}
	
}
