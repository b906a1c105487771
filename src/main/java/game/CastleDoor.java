/*
 * Two-leaf swinging door used as a section separator. Its size and rotation are set in the editor.
 * Two invisible VolBlock colliders follow the leaves as openAngle moves between 0 and
 * MAXIMUM_ANGLE over 30 steps. The x and y axis vectors are derived from angle and drive the block
 * placement, the inside test and the section-mask lookup. destroy discards the blocks and revive
 * recreates them, so updateBlocks may only run while blocks exists.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.environment.VolBlock;

import graphics.GFX;
import graphics.Model;

import mechanics.editor.FixedRotateable;
import mechanics.editor.Scaleable;

import util.Calc;
import util.V3D;

public class CastleDoor extends SectionSeparator implements FixedRotateable, Scaleable {
	/**
	 * SHEAR_ANGLE is atan(0.25), about 14.04 degrees. MAXIMUM_ANGLE is therefore about 75.96
	 * degrees (1.326 rad), so each open or close step moves roughly 0.0442 rad.
	 */
	static final float SHEAR_ANGLE = (float) Math.atan(0.25);
	static final float DOOR_DEPTH = (float) Math.cos(SHEAR_ANGLE) * 0.25f;
	static final float DOOR_WIDTH = (float) Calc.dist(1, 0.25) + (float) Calc.dist(DOOR_DEPTH, 0.25);
	static final float DOOR_Y_SHIFT = 0.05f;
	static final float MAXIMUM_ANGLE = (float) (Math.PI / 2.0) - SHEAR_ANGLE;
	static final Model doorModel = StaticModel.procureStaticModel("castleDoor.obj");
	
	float zScale, openAngle;
	V3D x, y;
	VolBlock[] blocks;
	
	public CastleDoor(V3D pos) {
		super(pos, 1073741823);
		
		/** Standard dimensions are 128 x 128 x 128 */
		xScale = 128f;
		yScale = 128f;
		zScale = 128f;
		openAngle = 0;
		angle = 0;
		
		x = new V3D();
		y = new V3D();
		
		updateDirectionVectors();
		createBlocks();
		updateBlocks();
	}

	/**
	 * Iteration 0 (dir +1) builds the leaf hinged at pos - x*xScale, and iteration 1 (dir -1)
	 * builds the leaf hinged at pos + x*xScale; each leaf swings in the opposite rotational sense.
	 */
	private void updateBlocks() {
		byte dir = +1;
		for (int i = 0; i < 2; i++) {
			V3D tx = new V3D(Calc.fastCos(angle + dir * openAngle), -Calc.fastSin(angle + dir * openAngle), 0);
			V3D ty = new V3D(tx.y(), -tx.x(), 0);
			
			// The block centre sits half a leaf width from the hinge along the leaf's current
			// direction, pulled back by DOOR_Y_SHIFT*yScale.
			blocks[i].getPosition().set(pos).add(x, -dir * xScale).add(tx, dir * xScale / 2f).add(ty, -DOOR_Y_SHIFT * yScale);
			// Raised by zScale so the block is centred on the door's 0..2*zScale height span.
			blocks[i].getPosition().p[2] += zScale;
			
			// The box axis uses openAngle plus the shear, so the collider tilts with the sheared
			// leaf rather than with the hinge line.
			float openShear = (openAngle + SHEAR_ANGLE);
			tx.set(Calc.fastCos(angle + dir * openShear), -Calc.fastSin(angle + dir * openShear), 0);
			blocks[i].setScale(xScale * DOOR_WIDTH/2f, yScale * (DOOR_DEPTH/2f + DOOR_Y_SHIFT), zScale);
			blocks[i].getXVector().set(tx);
			blocks[i].getYVector().set(-tx.p[1], tx.p[0], 0);
			blocks[i].transformationChanged((byte) -57);
			dir = -1;
		}
	}

	private void createBlocks() {
		blocks = new VolBlock[2];
		for (int i = 0; i < 2; i++) {
			blocks[i] = new VolBlock(pos.clone());
			blocks[i].visible = false;
		}
	}
	
	/**
	 * Angle 0 gives x=(1,0,0), y=(0,1,0); angle pi/2 gives x=(0,-1,0), y=(1,0,0). This clockwise
	 * turn matches render's rotation about -Z.
	 */
	private void updateDirectionVectors() {
		double h = Math.cos(angle);
		double v = Math.sin(angle);
		
		x.set(h, -v, 0);
		y.set(v, h, 0);
	}
	
	@Override
	public void transformationChanged(byte mask) {
		// Skipped after destroy because blocks is null then.
		if (!isDestroyed()) {
			updateDirectionVectors();
			updateBlocks();
		}
	}
	
	@Override
	public void destroy() {
		for (VolBlock b : blocks)
			b.destroy();
		blocks = null;
		super.destroy();
	}
	
	@Override
	public void revive() {
		super.revive();
		createBlocks();
		updateBlocks();
	}
	
	@Override
	public boolean isInside(V3D position, double slack) {
		V3D offs = position.clone().sub(pos);
		
		if (Math.abs(offs.dot(x)) < xScale && Math.abs(offs.dot(y)) < yScale)
			return true;
		return false;
	}

	@Override
	public void getMasksFor(V3D[] positions, long[] buffer, boolean[] vetoMasks, double slack) {
		for (int i = 0; i < positions.length; i++) {
			if (!vetoMasks[i]) continue;
			V3D offs = positions[i].clone().sub(pos);
			
			double dy = offs.dot(y);
			if (Math.abs(offs.dot(x)) < xScale && offs.z() > 0 && offs.z() < 2 * zScale && Math.abs(dy) < yScale)
				buffer[i] |= getSectionMask(dy > 0, isFlipSidesEnabled());
		}
	}

	@Override
	protected boolean open() {
		openAngle += MAXIMUM_ANGLE / 30f;
		if (openAngle >= MAXIMUM_ANGLE)
			return true;
		
		updateBlocks();
		return false;
	}

	@Override
	protected boolean close() {
		// openAngle can end slightly negative here; setState(0) resets it to 0.
		openAngle -= MAXIMUM_ANGLE / 30f;
		if (openAngle < 0)
			return true;
		
		updateBlocks();
		return false;
	}
	
	@Override
	protected void setState(int newState) {
		V3D cen = pos.clone().add(0, 0, zScale);
		
		// 1 = opening, 2 = open, 3 = closing, 0 = closed
		if (newState == 1) {
			Audio.play("castleDoorOpen", cen, 1, null, 1);
		} else if (newState == 2) {
			Audio.play("clank", cen, 1f/8f, null, 1);
			openAngle = MAXIMUM_ANGLE;
			updateBlocks();
		} else if (newState == 3) {
			Audio.play("castleDoorClose", cen, 1, null, 1);
		} else if (newState == 0) {
			// Closing sounds play only once the game has started, not when the state is set in the
			// editor.
			if (isStarted()) {
				Audio.play("clank", cen, 1f/4f, null, 0.4 + Math.random() * 0.3);
				Audio.play("heavyClose", cen, 1f/4f, null, 0.33);
			}
			openAngle = 0;
			updateBlocks();
		}
		
		super.setState(newState);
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
	public double getRotation() {
		return angle;
	}
	
	@Override
	public void setRotation(double rotation) {
		this.angle = (float) rotation;
	}

	@Override
	public double getAxisX() {
		return 0;
	}

	@Override
	public double getAxisY() {
		return 0;
	}

	@Override
	public double getAxisZ() {
		return 1;
	}
	
	@Override
	public void render() {
		GL2 gl = GFX.gl;

		gl.glColor3fv(color, 0);
		gl.glPushMatrix();
		gl.glTranslated(pos.x(), pos.y(), pos.z());
		// 57.29578 converts radians to degrees.
		gl.glRotatef(angle * 57.29578f, 0, 0, -1);
		gl.glScalef(xScale, yScale, zScale);
		
		gl.glPushMatrix();
		doorModel.setMaterial("sectionDoor2.mtl");
		gl.glPushMatrix();
		gl.glTranslatef(-1, 0, 0);
		gl.glRotatef(180 + openAngle * 57.29578f, 0, 0, -1);
		doorModel.render();
		gl.glPopMatrix();
		doorModel.setMaterial("sectionDoor.mtl");
		GFX.swapCullFace();
		// The right leaf is mirrored with a -1 Y scale. Mirroring reverses triangle winding, so
		// the cull face is swapped around it.
		gl.glTranslatef(1, 0, 0);
		gl.glRotatef(-openAngle * 57.29578f, 0, 0, -1);
		gl.glScalef(1, -1, 1);
		doorModel.render();
		GFX.swapCullFace();
		gl.glPopMatrix();

		// Outside a started game, translucent blue squares mark the door's bottom (z 0.01) and top
		// (z 1.99) in model units.
		if (!isStarted()) {
			gl.glDisable(GL2.GL_LIGHTING);
			gl.glDisable(GL2.GL_CULL_FACE);
			gl.glColor4f(0, 0, 1, 0.25f);
			gl.glTranslated(0, 0, 0.01);
			GFX.unitSquare.render();
			gl.glTranslated(0, 0, 1.98);
			GFX.unitSquare.render();
			gl.glEnable(GL2.GL_CULL_FACE);
			gl.glEnable(GL2.GL_LIGHTING);
		}
		
		gl.glPopMatrix();
	}

	@Override
	protected V3D getYVector() {
		return y;
	}
}
