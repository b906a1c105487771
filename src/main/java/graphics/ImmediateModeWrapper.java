package graphics;

import com.jogamp.opengl.GL2;

import java.util.Arrays;

/**
 * Stands in for a glBegin/glEnd block. Construct it where glBegin would be, make the gl* calls on
 * it, and call {@link #end()} where glEnd would be. As in immediate mode, each vertex takes the
 * normal, colour and texture coordinate set last. Only the attributes enabled in the constructor
 * are stored per vertex; the others come from the current GL state when the block is drawn.
 * <p>
 * end() draws the vertices once through a stream model from
 * {@link GFX#genHPRF(int, int, boolean, boolean, boolean, boolean, boolean, String)}, with the
 * current GL state (texture, blending, lighting, matrices), and frees it again.
 */
public class ImmediateModeWrapper {

	private final int faceMode;
	private final boolean useNormal, useColor, useAlpha, useTexCoord, use3DTexCoord;
	private final int stride, normalOffset, colorOffset, texCoordOffset;

	private final float[] normal = {0, 0, 1};
	private final float[] color = {1, 1, 1, 1};
	private final float[] texCoord = {0, 0, 0};

	private float[] data;
	private int numVertices = 0;

	/**
	 * @param faceMode the GL primitive, as for glBegin
	 */
	public ImmediateModeWrapper(int faceMode, boolean useNormal, boolean useColor, boolean useAlpha, boolean useTexCoord,
			boolean use3DTexCoord) {
		this.faceMode = faceMode;
		this.useNormal = useNormal;
		this.useColor = useColor;
		this.useAlpha = useAlpha;
		this.useTexCoord = useTexCoord;
		this.use3DTexCoord = use3DTexCoord;
		// The same interleaved layout as HPRA: position, normal, colour, texture coordinate.
		int size = 3;
		normalOffset = size;
		size += useNormal ? 3 : 0;
		colorOffset = size;
		size += useColor ? (useAlpha ? 4 : 3) : 0;
		texCoordOffset = size;
		size += useTexCoord ? (use3DTexCoord ? 3 : 2) : 0;
		stride = size;
		data = new float[stride * 16];
	}

	public void glColor4f(float r, float g, float b, float a) {
		color[0] = r;
		color[1] = g;
		color[2] = b;
		color[3] = a;
	}

	public void glColor4fv(float[] c, int offset) {
		glColor4f(c[offset], c[offset + 1], c[offset + 2], c[offset + 3]);
	}

	public void glNormal3dv(double[] n, int offset) {
		normal[0] = (float) n[offset];
		normal[1] = (float) n[offset + 1];
		normal[2] = (float) n[offset + 2];
	}

	public void glTexCoord2f(float s, float t) {
		texCoord[0] = s;
		texCoord[1] = t;
		texCoord[2] = 0;
	}

	public void glVertex2f(float x, float y) {
		vertex(x, y, 0);
	}

	public void glVertex3d(double x, double y, double z) {
		vertex((float) x, (float) y, (float) z);
	}

	public void glVertex3dv(double[] v, int offset) {
		vertex((float) v[offset], (float) v[offset + 1], (float) v[offset + 2]);
	}

	private void vertex(float x, float y, float z) {
		int base = numVertices * stride;
		if (base + stride > data.length)
			data = Arrays.copyOf(data, data.length * 2);
		data[base] = x;
		data[base + 1] = y;
		data[base + 2] = z;
		if (useNormal)
			System.arraycopy(normal, 0, data, base + normalOffset, 3);
		if (useColor)
			System.arraycopy(color, 0, data, base + colorOffset, useAlpha ? 4 : 3);
		if (useTexCoord)
			System.arraycopy(texCoord, 0, data, base + texCoordOffset, use3DTexCoord ? 3 : 2);
		numVertices++;
	}

	/**
	 * Draws the vertices given so far, like glEnd. A block without vertices draws nothing.
	 */
	public void end() {
		if (numVertices == 0)
			return;
		HPRF model = GFX.genHPRF(GL2.GL_STREAM_DRAW, faceMode, useNormal, useColor, useAlpha, useTexCoord, use3DTexCoord,
				"ImmediateModeWrapper");
		model.setPrepackedVData(Arrays.copyOf(data, numVertices * stride));
		int[] indices = new int[numVertices];
		for (int i = 0; i < numVertices; i++)
			indices[i] = i;
		model.setPrepackedIData(indices);
		model.end();
		model.render();
		model.dispose(GFX.gl);
	}
}
