/*
 * Represents one object's slice of a RenderBatch's shared vertex and index lists. Subclasses fill
 * the slice in convert and report its size through addNotify, and removeNotify clears it on
 * deactivation. The slice's position is never stored but recomputed by getOffsets from the active
 * units ahead of it. shouldActivate decides membership from editor selection or section masks, and
 * setActive moves the unit in or out.
 */
package game.rendering;

import com.jogamp.opengl.GL2;

import game.WorldEditor;
import game.environment.World;

import graphics.BlendMode;
import graphics.GFX;
import graphics.MatrixStack;

import util.Calc;
import util.Pair;

// Renders one object from one RenderBatch.
public abstract class RenderUnit {

	final RenderBatch batch;
	public final boolean enabled; // enable/disable status cannot be changed
	final RenderUnitOwner owner;
	MatrixStack modelMatrix;
	MatrixStack textureMatrix;
	float[] defaultColor;
	/**
	 * Floats in the batch's vertex list and ints in its index list; multiples of 12 and 3 while
	 * active, 0 after removeNotify.
	 */
	int vSize = 0;
	int iSize = 0;

	public RenderUnit(RenderBatch batch, RenderUnitOwner owner, boolean enabled, 
			MatrixStack modelMatrix, MatrixStack textureMatrix, float[] defaultColor) {
		this.batch = batch;
		this.enabled = enabled;
		this.owner = owner;
		this.modelMatrix = modelMatrix;
		this.textureMatrix = textureMatrix;
		this.defaultColor = defaultColor;
	}
	
	/**
	 * Called with true when the batch activates the unit and with false when an active unit's
	 * transformation changes.
	 */
	abstract void convert(boolean activate);
	
	/**
	 * @return a Pair containing the starting offset into the batch's vertex data as the
	 * first element and the starting offset into its index data as the second element. 
	 */
	protected Pair<Integer, Integer> getOffsets() {
		assert batch.activeRenderUnits.contains(this) : 
			"Cannot compute indices of " + this + " because it has been removed from the batch!";
		int vOffset = 0;
		int iOffset = 0;
		// Example: if units of (36, 3) and (48, 6) precede this one, the result is (84, 9); the
		// cost grows with the number of units ahead.
		for (RenderUnit r : batch.activeRenderUnits) {
			if (r == this) break;
			iOffset += r.iSize;
			vOffset += r.vSize;
		}
		assert vOffset % batch.vStride == 0 : this + " has an invalid vOffset: " + vOffset
				+ ", must be a multiple of " + batch.vStride;
		assert iOffset % 3 == 0 : this + " has an invalid iOffset: " + iOffset
				+ ", must be a multiple of " + 3;
		return new Pair<Integer, Integer>(vOffset, iOffset);
	}
	
	void addNotify(int vSize, int iSize) {
		assert vSize % batch.vStride == 0 : this + " has an invalid size: " + vSize
				+ ", must be a multiple of " + batch.vStride;
		assert iSize % 3 == 0 : this + " has an invalid iOffset: " + iSize
				+ ", must be a multiple of " + 3;
		this.vSize = vSize;
		this.iSize = iSize;
	}
	
	void removeNotify() {
		vSize = 0;
		iSize = 0;
	}

	public void destroy() {
		batch.remove(this);
	}

	public void setTransformation(MatrixStack modelMatrix, MatrixStack textureMatrix,
			float[] defaultColor) {
		this.modelMatrix = modelMatrix;
		this.textureMatrix = textureMatrix;
		if (defaultColor == null) this.defaultColor = GFX.WHITE;
		else this.defaultColor = defaultColor;
		// Inactive units only store the new values.
		if (batch.activeRenderUnits.contains(this)) convert(false);
	}
	
	@Override
	public String toString() {
		// getOffsets is called only while the unit is active, since it asserts membership.
		return "RenderUnit(" + owner + ":" + modelString() + Calc.toString(batch, vSize, iSize) +
				", offsets: " + (batch.activeRenderUnits.contains(this) ? getOffsets() : "N/A") + ")";
	}

	public void renderImmediate() {
		
		BlendMode.REPLACE.set(); // do not blend -- hard edges
		batch.params.enable();
		GFX.gl.glColor3fv(defaultColor, 0);
		// Cloned so the transpose leaves the stack's own array intact; glMultMatrixf reads
		// column-major order.
		float[] matrix = modelMatrix.getArray().clone();
		MatrixStack.transpose4x4f(matrix);
		GFX.gl.glPushMatrix();
		GFX.gl.glMultMatrixf(matrix, 0);
		if (textureMatrix != null) {
			GFX.gl.glMatrixMode(GL2.GL_TEXTURE);
			matrix = textureMatrix.getArray().clone();
			MatrixStack.transpose4x4f(matrix);
			GFX.gl.glPushMatrix();
			GFX.gl.glMultMatrixf(matrix, 0);
		}
		
		renderOrig();
		
		if (textureMatrix != null) {
			GFX.gl.glPopMatrix();
			// Modelview mode is restored so the final pop below acts on the modelview stack.
			GFX.gl.glMatrixMode(GL2.GL_MODELVIEW);
		}
		GFX.gl.glPopMatrix();
		batch.params.disable();
		BlendMode.NORMAL.set();
	}
	
	abstract void renderOrig();
	
	abstract String modelString();

	public RenderParameters getRenderParams() {
		return batch.params;
	}
	
	public void setActive(boolean wantActive) {
		boolean active = isActive();
		if (wantActive && !active) {
			assert enabled : "Cannot activate disabled RenderUnit: " + this;
			batch.activate(this);
		} else if (!wantActive && active) {
			batch.deactivate(this);
		}
	}

	public boolean isActive() {
		return batch.activeRenderUnits.contains(this);
	}

	public boolean shouldActivate() {
		// While editing, units of selected owners stay out of the batch.
		if (WorldEditor.me.isEditingEnabled()) {
			if (enabled && !WorldEditor.me.isSelected(owner)) return true;
			else return false;
		} else {
			// Example: an owner mask of 0b0110 and a world mask of 0b0100 share a bit, so the unit
			// should be active.
			if (enabled && (owner.getSectionMask() & World.me.getSectionMask()) != 0) return true;
			else return false;
		}
	}
	
}
