package graphics;

import java.nio.FloatBuffer;

/**
 * A vertex of an {@link HPRF}. It writes itself, interleaved, at the buffer's position.
 */
public interface VertexFloat {

	/**
	 * Writes this vertex in the layout position, normal (3), colour, texture coordinate and second
	 * texture coordinate, each with the given number of components (0 leaves the part out).
	 */
	void put(FloatBuffer buf, int numVertexComponents, boolean useNormal, byte numColorComponents,
			byte numTexCoordComponents, byte numTexCoordComponents2);
}
