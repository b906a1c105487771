/*
 * Makes a flat rectangular volume act as a blocking curse. Each end step it advances a
 * BlockingCurseShapeState and, while that state reports collidable, tests the world's collision
 * listeners against the plane, skipping camera colliders. Rendering uses a multiply blend, an
 * animated noise frame and an alpha tied to the state's rise, and it draws a bolt to the player
 * while the state hums. Link messages switch the state on or off, and start, reset, despawn and
 * audio loop updates go straight to it.
 */
package game;

import audio.util.SharedLoopManager;

import com.jogamp.opengl.GL2;

import game.environment.VolPlane;
import game.environment.World;

import graphics.BlendMode;
import graphics.GFX;
import graphics.HPRF;

import main.Scene;

import mechanics.BlockingCurseShape;
import mechanics.MotionAxis;
import mechanics.editor.Linkable;

import util.Calc;
import util.PN;
import util.V3D;

public class BlockingCursePlane extends VolPlane implements BlockingCurseShape {

	/**
	 * The plane passes false as the internal flag here, and isInternal also returns false, so the
	 * plane is never internal.
	 */
	private final BlockingCurseShapeState bcs;

	public BlockingCursePlane(V3D pos, @PN("radius") float radius) {
		// Square plane: the radius serves as both half extents, and the plane starts enabled and
		// does not move.
		this(pos, radius, radius, true, MotionAxis.NONE);
	}

	public BlockingCursePlane(V3D pos, @PN("xScale") float xScale,
	                          @PN("yScale") float yScale, @PN("enabled") boolean enabled,
	                          MotionAxis motionAxis) {
		super(pos, null, xScale, yScale, GFX.RED.clone(), true, false, false,
				motionAxis, 320);
		bcs = new BlockingCurseShapeState(this, enabled, false);
		bm = BlendMode.MULTIPLY_RGB;
		color = GFX.RED.clone();
		setTexture(0, GFX.tex("grayNoise"), 0);
	}

	@Override
	protected void selectModel() {
		super.selectModel();
		// Texture repeats once per 32 units of half extent; for example, xScale 96 gives hRepeat
		// 3. These values also feed getModelCopy.
		hRepeat = xScale / 32;
		vRepeat = yScale / 32;
	}

	@Override
	public void endStep() {
		// The state is updated before the collidable check so that the test uses this step's
		// result.
		bcs.update();
		if (!bcs.isCollidable())
			return;
		// Every listener except camera colliders gets a collision test at geometry level -1.
		for (SphereEntity e : World.me.getCollisionListeners()) {
			if (e instanceof Camera.CameraCollider)
				continue;
			testCollision(e, (byte) -1);
		}
	}

	@Override
	public void render() {
		GL2 gl = GFX.gl;
		// Lighting stays off for the whole draw and is turned back on at the end, so no early
		// return may be added in between.
		gl.glDisable(GL2.GL_LIGHTING);
		// Picks the noise frame from two scene counters; for example, fourstage 2 and sixtystage
		// 15 give 0.5 × 2.5 = 1.25, which truncates to 1, so image is 2.
		image = 3 - (int) ((Scene.fourstage/4f) * ((Scene.sixtystage/6f)%4));
		// Alpha is half the rise, so full rise gives 0.5.
		color[3] = bcs.rise * .5f;
		super.render();
		// While humming, a bolt runs from the hum location to the player with alpha equal to the
		// hum magnitude.
		if (bcs.humMagnitude > 0) {
			gl.glColor4f(color[0], color[1], color[2], bcs.humMagnitude);
			GFX.drawLightningBolt(bcs.humLocation,
					Player.me.pos, 1, 3, 8);
		}
		gl.glEnable(GL2.GL_LIGHTING);
	}

	@Override
	public void addLink(Linkable other) throws IllegalArgumentException {
		// The plane only receives links: adding or breaking an outgoing link throws, acceptLink
		// always agrees, and getLinks is empty.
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
		// Returns true only when the message changes the state. A repeated trigger, or any other
		// message, returns false.
		if (message == Linkable.DefaultMessage.TriggerOn && !bcs.isEnabled()) {
			bcs.enable();
			return true;
		}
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
	public void getSurfacePoint(V3D referencePosition, V3D outputSurfacePoint, V3D outputNormal) {
		// Clamp the projection onto the plane to its extents
		outputSurfacePoint.set(referencePosition).sub(pos);
		// Each offset along the plane's axes is clamped to the half extent; a point 50 units along
		// x with xScale 32 lands on the edge at 32.
		double h = Calc.limit(outputSurfacePoint.dot(x), -xScale, xScale);
		double v = Calc.limit(outputSurfacePoint.dot(y), -yScale, yScale);
		outputSurfacePoint.set(pos).add(x, h).add(y, v);
		// The normal points from the clamped surface point toward the reference position.
		outputNormal.set(referencePosition).sub(outputSurfacePoint).normalize();
	}

	@Override
	public boolean isInternal() {
		return false;
	}

	@Override
	public HPRF getModelCopy() {
		// The copy's tessellation follows the current unit square variant, and any other model
		// gets 16. It uses the hRepeat and vRepeat that selectModel computed.
		if (hpr == GFX.unitSquare)
			return GFX.genSquare(GL2.GL_DYNAMIC_DRAW, hRepeat, vRepeat,
					"Shattering Square (1)");
		if (hpr == GFX.unitSquareTesselated2)
			return GFX.genSquareTesselated(GL2.GL_DYNAMIC_DRAW, 2,
					hRepeat, vRepeat, "Shattering Square (2)");
		if (hpr == GFX.unitSquareTesselated4)
			return GFX.genSquareTesselated(GL2.GL_DYNAMIC_DRAW, 4,
					hRepeat, vRepeat, "Shattering Square (4)");
		if (hpr == GFX.unitSquareTesselated8)
			return GFX.genSquareTesselated(GL2.GL_DYNAMIC_DRAW, 8,
					hRepeat, vRepeat, "Shattering Square (8)");
		return GFX.genSquareTesselated(GL2.GL_DYNAMIC_DRAW, 16,
				hRepeat, vRepeat, "Shattering Square (16)");
	}

	@Override
	public Enum<?>[] getParameterNames() {
		return new Enum[0];
	}

	@Override
	public boolean isDoubleSided() {
		return true;
	}

	@Override
	public void updateLoop(SharedLoopManager.ClipSettings s, boolean isFirst) {
		bcs.updateLoop(s, isFirst);
	}

}
