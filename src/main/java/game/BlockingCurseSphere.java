/*
 * Makes a sphere act as a blocking curse, with the same state-driven update, collision, link and
 * lifecycle handling as the plane. Unlike the plane, it can be internal and is single-sided.
 * Besides the hum bolt, its render draws a proximity bolt from the nearest surface point to the
 * player whenever the player is within a band around the surface, fading with distance from that
 * surface.
 */
package game;

import audio.util.SharedLoopManager;

import com.jogamp.opengl.GL2;

import game.environment.VolSphere;
import game.environment.World;

import graphics.BlendMode;
import graphics.GFX;
import graphics.HPRF;

import main.Scene;

import mechanics.BlockingCurseShape;
import mechanics.MotionAxis;
import mechanics.editor.Linkable;

import util.PN;
import util.V3D;

public class BlockingCurseSphere extends VolSphere implements BlockingCurseShape {
	/**
	 * Receives the internal flag at construction; isInternal reads it back from here.
	 */
	private final BlockingCurseShapeState bcs;
	
	public BlockingCurseSphere(V3D basePos, @PN("radius") float radius,
			@PN("internal") boolean internal, MotionAxis motionAxis) {
		// The shorter constructors default to enabled and, when no axis is given, MotionAxis.NONE.
		this(basePos, radius, internal, true, motionAxis);
	}
	
	public BlockingCurseSphere(V3D basePos, @PN("radius") float radius,
			@PN("internal") boolean internal, @PN("enabled") boolean enabled,
			MotionAxis motionAxis) {
		super(basePos, radius, false, internal, motionAxis,
				320);
		bcs = new BlockingCurseShapeState(this, enabled, internal);
		bm = BlendMode.MULTIPLY_RGB;
		color = GFX.RED.clone();
		setTexture(0, GFX.tex("grayNoise"), 0);
	}

	public BlockingCurseSphere(V3D basePos,
			@PN("radius") float radius, @PN("internal") boolean internal) {
		this(basePos, radius, internal, MotionAxis.NONE);
	}
	
	@Override
	protected void selectModel() {
		super.selectModel();
		// Horizontal repeats are twice the vertical ones; for example, scale 64 gives 4 and 2.
		hRepeat = scale/16;
		vRepeat = scale/32;
	}

	@Override
	public void endStep() {
		bcs.update();
		if (!bcs.isCollidable())
			return;
		for (SphereEntity e : World.me.getCollisionListeners()) {
			if (e instanceof Camera.CameraCollider)
				continue;
			testCollision(e, (byte) -1);
		}
	}

	@Override
	public void render() {
		GL2 gl = GFX.gl;
		gl.glDisable(GL2.GL_LIGHTING);
		image = 3 - (int) ((Scene.fourstage/4f) * ((Scene.sixtystage/6f)%4));
		color[3] = bcs.rise * .5f;
		super.render();
		// Draw a bolt from the sphere's surface to the player when the player is near it
		float bandHalfWidth = (scale*.67f+192)/2;
		// The d > 0 check below also keeps the division by d in srcPos from dividing by zero.
		float d = (float) Math.sqrt(pos.sqDistance(Player.me.pos));
		// The gate compares the distance from the surface with the band width.
		if (d > 0 && Math.abs(d - scale) < bandHalfWidth) {
			// Alpha is 0.5 when the player is exactly on the surface and falls with distance from
			// it. For example, |d - scale| = bandHalfWidth/2 gives 0.25.
			float alpha = (1 - Math.abs(d - scale)/bandHalfWidth)/2;
			// Scales the centre-to-player direction to the radius to find the nearest surface
			// point. With the centre at the origin, scale 100 and the player at (150,0,0), the
			// bolt starts at (100,0,0) and alpha is (1 - 50/129.5)/2 ≈ 0.31.
			V3D srcPos = Player.me.pos.clone().sub(pos).multiply(scale/d).add(pos);
			gl.glColor4f(color[0], color[1], color[2], alpha);
			GFX.drawLightningBolt(srcPos, Player.me.pos, 1, 3, 8);
		}
		if (bcs.humMagnitude > 0) {
			gl.glColor4f(color[0], color[1], color[2], bcs.humMagnitude);
			GFX.drawLightningBolt(bcs.humLocation,
					Player.me.pos, 1, 3, 8);
		}
		// Lighting was disabled at the start of render and must be restored on every path.
		gl.glEnable(GL2.GL_LIGHTING);
	}
	@Override
	public void addLink(Linkable other) throws IllegalArgumentException {
		throw new IllegalArgumentException(this + " cannot have outgoing links!");
	}

	@Override
	public boolean acceptLink(Linkable source) throws IllegalArgumentException {
		return true;
	}

	@Override
	public void breakLink(Linkable other) {
		throw new IllegalArgumentException(this + " cannot have outgoing links!");
	}

	@Override
	public Linkable[] getLinks() {
		return new Linkable[0];
	}

	@Override
	public void setLinks(Linkable[] links) {
	}

	@Override
	public Object push(Linkable source, Object message) {
		if (message == Linkable.DefaultMessage.TriggerOn && !bcs.isEnabled()) {
			bcs.enable();
			return true;
		}
		// TriggerOff and TriggerFail both disable. The result is true only when the state actually
		// changed.
		if ((message == Linkable.DefaultMessage.TriggerOff || message == Linkable.DefaultMessage.TriggerFail) && bcs.isEnabled()) {
			bcs.disable();
			return true;
		}
		return false;
	}

	@Override
	public void sendInitialMessage() {
	}

	@Override
	public void start() {
		bcs.start();
	}

	@Override
	public void reset() {
		bcs.reset();
	}

	@Override
	public void setVisible(boolean v) {
		visible = v;
	}

	@Override
	public boolean isVisible() {
		return visible;
	}

	@Override
	public void despawn() {
		bcs.despawn();
	}

	@Override
	public void getSurfacePoint(V3D referencePosition,
			V3D outputSurfacePoint, V3D outputNormal) {
		// The normal runs from the centre toward the reference, and the surface point lies one
		// radius along it.
		outputNormal.set(referencePosition).sub(pos).normalize();
		outputSurfacePoint.set(pos).add(outputNormal, scale);
	}

	@Override
	public boolean isInternal() {
		return bcs.internal;
	}

	@Override
	public HPRF getModelCopy() {
		// Segment counts follow the current model's detail level, and any unknown model falls back
		// to the coarsest 8 by 6 mesh.
		if (model == GFX.unitSphere3)
			return GFX.genSphere(GL2.GL_DYNAMIC_DRAW, 48, 30, hRepeat, vRepeat,
					"Shattering Sphere (3)");
		if (model == GFX.unitSphere2)
			return GFX.genSphere(GL2.GL_DYNAMIC_DRAW, 20, 16, hRepeat, vRepeat,
					"Shattering Sphere (2)");
		return GFX.genSphere(GL2.GL_DYNAMIC_DRAW, 8, 6, hRepeat, vRepeat,
				"Shattering Sphere (1)");
	}

	@Override
	public boolean isDoubleSided() {
		return false;
	}

	@Override
	public void updateLoop(SharedLoopManager.ClipSettings s, boolean isFirst) {
		bcs.updateLoop(s, isFirst);
	}
}
