package graphics;

import java.nio.ShortBuffer;

/**
 * Vertex implemented by raw short array
 */
public class VertexRawS implements VertexShort {

	/**
	 * Only rawDataLength values starting at rawDataOffset belong to this vertex; clone still
	 * copies the whole array.
	 */
	public short[] rawData;
	public int rawDataOffset, rawDataLength;

	public VertexRawS(short[] rawData, int position, int length) {
		this.rawData = rawData;
		this.rawDataOffset = position;
		this.rawDataLength = length;
	}

	@Override
	public VertexRawS clone() {
		return new VertexRawS(rawData.clone(), rawDataOffset, rawDataLength);
	}

	/**
	 * @return returns a new VertexRawS object referencing the same data means.
	 *         returned instance is not safe if the rawData of either this or
	 *         the softcopy is changed.
	 */
	public VertexRawS softCopy() {
		return new VertexRawS(rawData, rawDataOffset, rawDataLength);
	}

	@Override
	public void put(ShortBuffer buf, int numVertexComponents,
			boolean useNormal, byte numColorComponents,
			byte numTexCoordComponents, byte numTexCoordComponents2) {
		// The layout arguments are ignored, so the slice must already be interleaved exactly as
		// the target buffer expects.
		buf.put(rawData, rawDataOffset, rawDataLength);
	}

}
