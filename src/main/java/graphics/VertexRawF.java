package graphics;

import java.nio.FloatBuffer;

/**
 * Vertex implemented by a raw float array
 */
public class VertexRawF implements VertexFloat {

	/**
	 * Only rawDataLength values starting at rawDataOffset belong to this vertex; clone still
	 * copies the whole array.
	 */
	public float[] rawData;
	public int rawDataOffset, rawDataLength;

	public VertexRawF(float[] rawData, int position, int length) {
		this.rawData = rawData;
		this.rawDataOffset = position;
		this.rawDataLength = length;
	}

	@Override
	public VertexRawF clone() {
		return new VertexRawF(rawData.clone(), rawDataOffset, rawDataLength);
	}

	/**
	 * @return returns a new VertexRawF object referencing the same data means.
	 *         returned instance is not safe if the rawData of either this or
	 *         the softcopy is changed.
	 */
	public VertexRawF softCopy() {
		return new VertexRawF(rawData, rawDataOffset, rawDataLength);
	}

	@Override
	public void put(FloatBuffer buf, int numVertexComponents,
			boolean useNormal, byte numColorComponents,
			byte numTexCoordComponents, byte numTexCoordComponents2) {
		// The layout arguments are ignored, so the slice must already be interleaved exactly as
		// the target buffer expects.
		buf.put(rawData, rawDataOffset, rawDataLength);
	}

}
