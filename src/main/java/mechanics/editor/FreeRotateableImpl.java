/*
 * Gives an entity its own orientation as three basis vectors and keeps a 16-float transform matrix
 * built from them and the entity position. The constructor starts the axes as copies of the unit
 * axes and fills the matrix once. Each step then refreshes only the translation part. A full
 * rebuild happens when transformationChanged reports a rotation or position change, and subclasses
 * react to every change through transformationChangedExt.
 */
package mechanics.editor;

import game.Entity;

import util.V3D;

public abstract class FreeRotateableImpl extends Entity {
	protected V3D x, y, z;
	/**
	 * Rebuilt from x, y, z and pos. Elements 12 to 14 are also rewritten every step.
	 */
	protected float[] transformationMatrix;
	
	public FreeRotateableImpl(V3D pos) {
		this(pos, 1610579966);
	}
	
	public FreeRotateableImpl(V3D pos, int startDepth) {
		super(pos, startDepth);
		transformationMatrix = new float[16];
		// The unit axes are cloned so that rotating this entity's axes later cannot alter the
		// shared constants.
		x = V3D.X.clone();
		y = V3D.Y.clone();
		z = V3D.Z.clone();
		constructTransformationMatrix();
	}
	
	/**
	 * Lays out the basis vectors as the first three columns and the position as the fourth, in
	 * OpenGL's column-major order. Elements 3, 7 and 11 are 0 and element 15 is 1.
	 */
	private void constructTransformationMatrix() {
		transformationMatrix[0] = (float)x.p[0];
		transformationMatrix[1] = (float)x.p[1];
		transformationMatrix[2] = (float)x.p[2];
		transformationMatrix[3]= 0;
		
		transformationMatrix[4] = (float)y.p[0];
		transformationMatrix[5] = (float)y.p[1];
		transformationMatrix[6] = (float)y.p[2];
		transformationMatrix[7]= 0;
		
		transformationMatrix[8] = (float)z.p[0];
		transformationMatrix[9] = (float)z.p[1];
		transformationMatrix[10] = (float)z.p[2];
		transformationMatrix[11]= 0;
		
		transformationMatrix[12] = (float)pos.x();
		transformationMatrix[13] = (float)pos.y();
		transformationMatrix[14] = (float)pos.z();
		transformationMatrix[15] = 1;
	}
	
	@Override
	public void step() {
		super.step();
		// Position may move every step without a change notice, so only the translation is copied
		// here and the rotation columns are left alone.
		transformationMatrix[12] = (float)pos.x();
		transformationMatrix[13] = (float)pos.y();
		transformationMatrix[14] = (float)pos.z();
	}
	
	public final void transformationChanged(byte mask) {
		if((mask & Placeable.CHANGE_ROTATION) != 0 || (mask & Placeable.CHANGE_POSITION) != 0) {
			constructTransformationMatrix();
		}
		// The subclass hook runs for every mask, even when the matrix was not rebuilt.
		transformationChangedExt(mask);
	}
	
	protected abstract void transformationChangedExt(byte parameters);

	public V3D getXVector() {
		return x;
	}

	public V3D getYVector() {
		return y;
	}

	public V3D getZVector() {
		return z;
	}

}
