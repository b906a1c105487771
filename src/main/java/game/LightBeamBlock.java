/*
 * Draws a textured, additively blended box whose brightness depends on how squarely the camera
 * looks along the box's z axis. The constructor and transformationChanged build an OpenGL
 * column-major matrix from the block's own x, y and z vectors and its position. step refreshes
 * only the translation column each tick. render multiplies that matrix in and then applies the
 * three scales with glScaled.
 */
package game;

import com.jogamp.opengl.GL2;

import graphics.BlendMode;
import graphics.GFX;
import graphics.HPRF;

import mechanics.editor.Colorable;
import mechanics.editor.FreeRotateable;
import mechanics.editor.Scaleable;

import util.PN;
import util.V3D;

public class LightBeamBlock extends Entity implements Scaleable, FreeRotateable, Colorable {
	
	public float zScale;
	/**
	 * The getters return these objects themselves, not copies, and the matrix reflects their
	 * current values only after constructTransformationMatrix runs.
	 */
	private V3D x;
	private V3D y;
	private V3D z;
	/**
	 * Column-major 4x4 matrix as glMultMatrixf expects: its columns are -y, x, z and the position.
	 */
	float[] transformationMatrix = new float[16];
	
	HPRF model;

	public LightBeamBlock(V3D pos,	@PN("xScale") float xScale,
									@PN("yScale") float yScale,
									@PN("zScale") float zScale) {
		super(pos, 256);
		
		this.xScale = xScale;
		this.yScale = yScale;
		this.zScale = zScale;
		
		model = GFX.unitCubeWalls;
		
		x = V3D.X.clone();
		y = V3D.Y.clone();
		z = V3D.Z.clone();
		
		color = GFX.GRAY;
		tex = GFX.tex("beam");
		
		constructTransformationMatrix();
	}
	
	/**
	 * Uniform scale on all three axes; the one-argument constructor passes 32.
	 */
	public LightBeamBlock(V3D pos, @PN("scale") float scale) {
		this(pos, scale, scale, scale);
	}
	
	public LightBeamBlock(V3D pos) {
		this(pos, 32);
	}

	private void constructTransformationMatrix() {
		// Local X maps to -y and local Y maps to x, which is why render scales local X by yScale
		// and local Y by xScale.
		transformationMatrix[0] = (float) -y.p[0];
		transformationMatrix[1] = (float) -y.p[1];
		transformationMatrix[2] = (float) -y.p[2];
		transformationMatrix[3] = 0f;

		transformationMatrix[4] = (float) x.p[0];
		transformationMatrix[5] = (float) x.p[1];
		transformationMatrix[6] = (float) x.p[2];
		transformationMatrix[7] = 0f;

		transformationMatrix[8] = (float) z.p[0];
		transformationMatrix[9] = (float) z.p[1];
		transformationMatrix[10] = (float) z.p[2];
		transformationMatrix[11] = 0f;

		transformationMatrix[12] = (float) pos.x();
		transformationMatrix[13] = (float) pos.y();
		transformationMatrix[14] = (float) pos.z();
		transformationMatrix[15] = 1f;
	}

	@Override
	public void render() {
		GL2 gl = GFX.gl;
		BlendMode.ADD_RGB.set();
		
		// Facing factor from the camera's x vector dotted with z. For unit vectors, positive
		// values map to 0.1..1 and negative ones to 0..0.1, so 0.5 gives 0.55 and -1 gives 0.
		float f = (float) Camera.me.x.dot(z);
		if (f > 0)
			f = 0.1f + f * 0.9f;
		else
			f = 0.1f + f * 0.1f;
		
		gl.glColor3f(color[0] * f, color[1] * f, color[2] * f);
		
		gl.glPushMatrix();
			gl.glMultMatrixf(transformationMatrix, 0);
			// Scaling is applied here every frame rather than stored in the matrix, so setScale
			// needs no rebuild.
			gl.glScaled(yScale, xScale, zScale);
			
			gl.glDisable(GL2.GL_LIGHTING);
			tex.enable(0);
			// The walls are drawn with face culling swapped, then swapped back so later draws are
			// unaffected.
			GFX.swapCullFace();
				model.render();
			GFX.swapCullFace();
			GFX.texDisable();
			gl.glEnable(GL2.GL_LIGHTING);
		BlendMode.NORMAL.set();
		gl.glPopMatrix();
	}
	
	@Override public void step() {
		super.step();
		// Only the translation is refreshed per tick; the rotation columns change only through
		// transformationChanged.
		transformationMatrix[12] = (float) pos.x();
		transformationMatrix[13] = (float) pos.y();
		transformationMatrix[14] = (float) pos.z();
	}

	@Override
	public void setScale(float xScale, float yScale, float zScale) {
		this.xScale = xScale;
		this.yScale = yScale;
		this.zScale = zScale;
	}

	@Override
	public float getZScale() {
		return zScale;
	}
	
	@Override
	public void transformationChanged(byte mask) {
		// Rebuilds when mask bit 1 or bit 4 is set; other bits leave the matrix alone.
		if ((mask & 4) != 0 || (mask & 1) != 0) {
			constructTransformationMatrix();
		}
	}

	@Override
	public V3D getXVector() {
		return x;
	}

	@Override
	public V3D getYVector() {
		return y;
	}

	@Override
	public V3D getZVector() {
		return z;
	}
}
