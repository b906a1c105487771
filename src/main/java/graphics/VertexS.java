/*
 * Holds one vertex as short arrays for position, normal, color and two texture coordinate sets.
 * put writes them into a ShortBuffer in that fixed order, and the caller's counts decide which
 * parts are written and how many components each gets.
 */
package graphics;

import java.nio.ShortBuffer;

public class VertexS implements VertexShort {
	public short[] vertex, normal, color, texCoord, texCoord2;

	public VertexS(short[] v, short[] n, short[] c, short[] t, short[] u) {
		vertex = v;
		normal = n;
		color = c;
		texCoord = t;
		texCoord2 = u;
	}

	@Override
	public VertexS clone() {
		// Deep copy: each non-null array is copied and nulls stay null, whereas lazyClone shares
		// the same arrays with the original.
		return new VertexS(vertex == null ? null : vertex.clone(), normal == null ? null : normal.clone(), color == null ? null : color.clone(),
				texCoord == null ? null : texCoord.clone(), texCoord2 == null ? null : texCoord2.clone());
	}

	public VertexS lazyClone() {
		return new VertexS(vertex, normal, color, texCoord, texCoord2);
	}

	@Override
	public void put(ShortBuffer vBuf, int numVertexComponents, boolean useNormal, byte numColorComponents, byte numTexCoordComponents, byte numTexCoordComponents2) {
		vBuf.put(vertex, 0, numVertexComponents);
		if (useNormal) vBuf.put(normal, 0, 3);
		if (numColorComponents > 0) {
			// With a color of length 3 and numColorComponents 4, the three values are written,
			// then one padding short set to -1; any earlier padding entries stay 0.
			if (color.length < numColorComponents) {
				vBuf.put(color, 0, color.length);
				short[] tmp = new short[numColorComponents - color.length];
				tmp[tmp.length - 1] = -1;
				vBuf.put(tmp);
			} else
				vBuf.put(color, 0, numColorComponents);
		}
		if (numTexCoordComponents > 0) vBuf.put(texCoord, 0, numTexCoordComponents);
		if (numTexCoordComponents2 > 0) vBuf.put(texCoord2, 0, numTexCoordComponents2);
	}

}
