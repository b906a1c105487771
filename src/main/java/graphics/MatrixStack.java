package graphics;

import java.util.Arrays;

import util.V3D;

/**
 * A 4x4 float matrix with the operations of the GL fixed pipeline. Every operation post-multiplies,
 * as glTranslate, glScale and glRotate do, so the last call acts first on a vertex. Angles are in
 * radians.
 * <p>
 * The operations treat the array as row-major: element (row r, column c) is at index r*4+c. GL
 * reads column-major arrays, so callers transpose before handing the array to GL (transpose() or
 * transpose4x4f on a copy). After transpose() the operations and transform() see the transposed
 * matrix.
 * <p>
 * Only a stack depth of 1 is ever used; the depth argument is kept for the callers' signature.
 */
public class MatrixStack {

	private final float[] m = new float[16];
	private final float[] tmp = new float[16];
	private final String name;

	public MatrixStack(int depth, String name) {
		this.name = name;
		identity();
	}

	public void identity() {
		for (int i = 0; i < 16; i++)
			m[i] = (i % 5 == 0) ? 1 : 0;
	}

	/**
	 * Multiplies by a perspective projection, like gluPerspective but with the vertical field of
	 * view in radians.
	 */
	public void perspective(float fovy, float aspect, float zNear, float zFar) {
		float f = (float) (1 / Math.tan(fovy / 2));
		float depth = zNear - zFar;
		float[] p = tmp;
		Arrays.fill(p, 0);
		p[0] = f / aspect;
		p[5] = f;
		p[10] = (zFar + zNear) / depth;
		p[11] = 2 * zFar * zNear / depth;
		p[14] = -1;
		multiply(p);
	}

	/**
	 * Multiplies by a viewing transformation, like gluLookAt.
	 */
	public void lookAt(V3D eye, V3D center, V3D up) {
		double fx = center.p[0] - eye.p[0], fy = center.p[1] - eye.p[1], fz = center.p[2] - eye.p[2];
		double l = Math.sqrt(fx * fx + fy * fy + fz * fz);
		fx /= l;
		fy /= l;
		fz /= l;
		// s = f x up
		double sx = fy * up.p[2] - fz * up.p[1], sy = fz * up.p[0] - fx * up.p[2], sz = fx * up.p[1] - fy * up.p[0];
		l = Math.sqrt(sx * sx + sy * sy + sz * sz);
		sx /= l;
		sy /= l;
		sz /= l;
		// u = s x f
		double ux = sy * fz - sz * fy, uy = sz * fx - sx * fz, uz = sx * fy - sy * fx;
		float[] v = tmp;
		v[0] = (float) sx;
		v[1] = (float) sy;
		v[2] = (float) sz;
		v[3] = 0;
		v[4] = (float) ux;
		v[5] = (float) uy;
		v[6] = (float) uz;
		v[7] = 0;
		v[8] = (float) -fx;
		v[9] = (float) -fy;
		v[10] = (float) -fz;
		v[11] = 0;
		v[12] = 0;
		v[13] = 0;
		v[14] = 0;
		v[15] = 1;
		multiply(v);
		translated(-eye.p[0], -eye.p[1], -eye.p[2]);
	}

	public void transpose() {
		transpose4x4f(m);
	}

	/**
	 * @return the backing array itself; changes to it change this matrix
	 */
	public float[] getArray() {
		return m;
	}

	public void scalef(float x, float y, float z) {
		for (int r = 0; r < 16; r += 4) {
			m[r] *= x;
			m[r + 1] *= y;
			m[r + 2] *= z;
		}
	}

	public void translatef(float x, float y, float z) {
		for (int r = 0; r < 16; r += 4)
			m[r + 3] += m[r] * x + m[r + 1] * y + m[r + 2] * z;
	}

	public void translated(double x, double y, double z) {
		for (int r = 0; r < 16; r += 4)
			m[r + 3] = (float) (m[r + 3] + m[r] * x + m[r + 1] * y + m[r + 2] * z);
	}

	/**
	 * Multiplies by a rotation of angle radians around the axis (x, y, z), counter-clockwise when
	 * the axis points at the viewer, like glRotatef.
	 */
	public void rotatef(float angle, float x, float y, float z) {
		float l = (float) Math.sqrt(x * x + y * y + z * z);
		x /= l;
		y /= l;
		z /= l;
		float c = (float) Math.cos(angle), s = (float) Math.sin(angle), t = 1 - c;
		float[] rot = tmp;
		rot[0] = x * x * t + c;
		rot[1] = x * y * t - z * s;
		rot[2] = x * z * t + y * s;
		rot[3] = 0;
		rot[4] = y * x * t + z * s;
		rot[5] = y * y * t + c;
		rot[6] = y * z * t - x * s;
		rot[7] = 0;
		rot[8] = x * z * t - y * s;
		rot[9] = y * z * t + x * s;
		rot[10] = z * z * t + c;
		rot[11] = 0;
		rot[12] = 0;
		rot[13] = 0;
		rot[14] = 0;
		rot[15] = 1;
		multiply(rot);
	}

	/**
	 * Copies the 16 values into this matrix as they are, without changing their order.
	 */
	public void set(float[] m16) {
		System.arraycopy(m16, 0, m, 0, 16);
	}

	/**
	 * Transforms v in place by this matrix. v holds x, y, z and optionally w; a missing w counts as
	 * 1 (a point). Use w = 0 for directions, so translation does not move them.
	 */
	public void transform(float[] v) {
		float x = v[0], y = v[1], z = v[2], w = v.length > 3 ? v[3] : 1;
		v[0] = m[0] * x + m[1] * y + m[2] * z + m[3] * w;
		v[1] = m[4] * x + m[5] * y + m[6] * z + m[7] * w;
		v[2] = m[8] * x + m[9] * y + m[10] * z + m[11] * w;
		if (v.length > 3)
			v[3] = m[12] * x + m[13] * y + m[14] * z + m[15] * w;
	}

	/** this = this * b, where b is row-major and may be tmp. */
	private void multiply(float[] b) {
		for (int r = 0; r < 16; r += 4) {
			float a0 = m[r], a1 = m[r + 1], a2 = m[r + 2], a3 = m[r + 3];
			for (int c = 0; c < 4; c++)
				m[r + c] = a0 * b[c] + a1 * b[4 + c] + a2 * b[8 + c] + a3 * b[12 + c];
		}
	}

	public static void transpose4x4f(float[] m) {
		for (int r = 0; r < 4; r++) {
			for (int c = r + 1; c < 4; c++) {
				float t = m[r * 4 + c];
				m[r * 4 + c] = m[c * 4 + r];
				m[c * 4 + r] = t;
			}
		}
	}

	/**
	 * Inverts a 3x3 matrix in place. The result has the same layout as the input, so row-major and
	 * column-major arrays both work.
	 */
	public static void invert3x3f(float[] m) {
		float a = m[0], b = m[1], c = m[2];
		float d = m[3], e = m[4], f = m[5];
		float g = m[6], h = m[7], i = m[8];
		float c0 = e * i - f * h, c1 = f * g - d * i, c2 = d * h - e * g;
		float invDet = 1 / (a * c0 + b * c1 + c * c2);
		m[0] = c0 * invDet;
		m[1] = (c * h - b * i) * invDet;
		m[2] = (b * f - c * e) * invDet;
		m[3] = c1 * invDet;
		m[4] = (a * i - c * g) * invDet;
		m[5] = (c * d - a * f) * invDet;
		m[6] = c2 * invDet;
		m[7] = (b * g - a * h) * invDet;
		m[8] = (a * e - b * d) * invDet;
	}

	/**
	 * Inverts a 4x4 matrix in place. The result has the same layout as the input, so row-major and
	 * column-major arrays both work.
	 */
	public static void invert4x4f(float[] m) {
		float[] inv = new float[16];
		inv[0] = m[5] * m[10] * m[15] - m[5] * m[11] * m[14] - m[9] * m[6] * m[15] + m[9] * m[7] * m[14] + m[13] * m[6] * m[11] - m[13] * m[7] * m[10];
		inv[4] = -m[4] * m[10] * m[15] + m[4] * m[11] * m[14] + m[8] * m[6] * m[15] - m[8] * m[7] * m[14] - m[12] * m[6] * m[11] + m[12] * m[7] * m[10];
		inv[8] = m[4] * m[9] * m[15] - m[4] * m[11] * m[13] - m[8] * m[5] * m[15] + m[8] * m[7] * m[13] + m[12] * m[5] * m[11] - m[12] * m[7] * m[9];
		inv[12] = -m[4] * m[9] * m[14] + m[4] * m[10] * m[13] + m[8] * m[5] * m[14] - m[8] * m[6] * m[13] - m[12] * m[5] * m[10] + m[12] * m[6] * m[9];
		inv[1] = -m[1] * m[10] * m[15] + m[1] * m[11] * m[14] + m[9] * m[2] * m[15] - m[9] * m[3] * m[14] - m[13] * m[2] * m[11] + m[13] * m[3] * m[10];
		inv[5] = m[0] * m[10] * m[15] - m[0] * m[11] * m[14] - m[8] * m[2] * m[15] + m[8] * m[3] * m[14] + m[12] * m[2] * m[11] - m[12] * m[3] * m[10];
		inv[9] = -m[0] * m[9] * m[15] + m[0] * m[11] * m[13] + m[8] * m[1] * m[15] - m[8] * m[3] * m[13] - m[12] * m[1] * m[11] + m[12] * m[3] * m[9];
		inv[13] = m[0] * m[9] * m[14] - m[0] * m[10] * m[13] - m[8] * m[1] * m[14] + m[8] * m[2] * m[13] + m[12] * m[1] * m[10] - m[12] * m[2] * m[9];
		inv[2] = m[1] * m[6] * m[15] - m[1] * m[7] * m[14] - m[5] * m[2] * m[15] + m[5] * m[3] * m[14] + m[13] * m[2] * m[7] - m[13] * m[3] * m[6];
		inv[6] = -m[0] * m[6] * m[15] + m[0] * m[7] * m[14] + m[4] * m[2] * m[15] - m[4] * m[3] * m[14] - m[12] * m[2] * m[7] + m[12] * m[3] * m[6];
		inv[10] = m[0] * m[5] * m[15] - m[0] * m[7] * m[13] - m[4] * m[1] * m[15] + m[4] * m[3] * m[13] + m[12] * m[1] * m[7] - m[12] * m[3] * m[5];
		inv[14] = -m[0] * m[5] * m[14] + m[0] * m[6] * m[13] + m[4] * m[1] * m[14] - m[4] * m[2] * m[13] - m[12] * m[1] * m[6] + m[12] * m[2] * m[5];
		inv[3] = -m[1] * m[6] * m[11] + m[1] * m[7] * m[10] + m[5] * m[2] * m[11] - m[5] * m[3] * m[10] - m[9] * m[2] * m[7] + m[9] * m[3] * m[6];
		inv[7] = m[0] * m[6] * m[11] - m[0] * m[7] * m[10] - m[4] * m[2] * m[11] + m[4] * m[3] * m[10] + m[8] * m[2] * m[7] - m[8] * m[3] * m[6];
		inv[11] = -m[0] * m[5] * m[11] + m[0] * m[7] * m[9] + m[4] * m[1] * m[11] - m[4] * m[3] * m[9] - m[8] * m[1] * m[7] + m[8] * m[3] * m[5];
		inv[15] = m[0] * m[5] * m[10] - m[0] * m[6] * m[9] - m[4] * m[1] * m[10] + m[4] * m[2] * m[9] + m[8] * m[1] * m[6] - m[8] * m[2] * m[5];
		float invDet = 1 / (m[0] * inv[0] + m[1] * inv[4] + m[2] * inv[8] + m[3] * inv[12]);
		for (int i = 0; i < 16; i++)
			m[i] = inv[i] * invDet;
	}

	@Override
	public String toString() {
		return "MatrixStack(" + name + ")";
	}
}
