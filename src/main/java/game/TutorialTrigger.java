/*
 * Passes hits on a helper target to linked objects as TriggerOn messages. It spins after a success
 * and shakes after a failure, stays anchored at startPos and is pushed clear of the player.
 * start() must create the AuxTarget before any hit can arrive, step() moves that target onto the
 * trigger each update, and reset() destroys it. Editor moves reach startPos through
 * transformationChanged.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.environment.World;

import graphics.GFX;
import graphics.Material;
import graphics.Model;

import mechanics.AttackTarget;
import mechanics.editor.Linkable;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;
import mechanics.editor.StartResettable;

import util.Calc;
import util.V3D;

/**
 * Complex trigger object for tutorial
 */
public class TutorialTrigger extends Entity implements Placeable, Scaleable,
		StartResettable, Linkable, AttackTarget.HitListener {
	private LinkState links = new LinkState();

	/**
	 * Collision radius against the player.
	 */
	public float radius;

	/**
	 * Rotation animation; decays towards 0.
	 */
	public float animation = 0;
	/**
	 * Shake strength after failed triggers. Each failure adds 1 and step() removes 1/15 per
	 * update, so one failure shakes for 15 updates.
	 */
	public float error = 0;
	/**
	 * Selects orange instead of green when rendering.
	 */
	public boolean hasTriggered = false;

	static final float unscaledRadius = 0.6161f;

	/**
	 * Position the trigger is reset to on each step.
	 */
	public V3D startPos;

	static Model model =
			StaticModel.procureStaticModel("tutorialQuestionMark.obj");

	/**
	 * Hit target only
	 */
	AuxTarget target;

	public TutorialTrigger(V3D pos) {
		super(pos, 66048);
		startPos = pos.clone();
		xScale = 32;
		yScale = xScale;
		radius = unscaledRadius * xScale;
		color = new float[] { 0.628f, 0.121f, 0f, 1f };
	}

	@Override
	public void setScale(float xScale, float yScale, float zScale) {
		this.xScale = xScale;
		// Only xScale is used, so the trigger stays uniformly scaled and the yScale and zScale
		// arguments are ignored.
		this.yScale = xScale;
		radius = unscaledRadius * xScale;
	}

	@Override
	public float getZScale() {
		return xScale;
	}

	@Override
	public void start() {
		target = new AuxTarget(pos.clone(), this, 3, true, false);
		setTargetPos(target.pos);
		target.isHostile = false;
		target.mass = 0;
		target.setHitListener(this);
		target.radius = radius * 2;
	}

	@Override
	public void reset() {
		error = 0;
		hasTriggered = false;
		animation = 0;
		if (target != null) {
			target.destroy();
			target = null;
		}
	}

	@Override
	public void addLink(Linkable target) throws IllegalArgumentException {
		links.addIfAccepted(this, target);
	}

	@Override
	public boolean acceptLink(Linkable source) throws IllegalArgumentException {
		links.failIfRecursive(source);
		return true;
	}

	@Override
	public void breakLink(Linkable target) {
		links.breakLink(target);
	}

	@Override
	public Linkable[] getLinks() {
		return links.getLinks();
	}

	@Override
	public void setLinks(Linkable[] links) {
		this.links.setLinks(links);
	}

	@Override
	public Object push(Linkable source, Object message) {
		if (message.equals(DefaultMessage.TriggerOn))
			return enable();
		return false;
	}

	@Override
	public void sendInitialMessage() {
	}

	private boolean enable() {
		boolean triggeredSomething = false;
		// Every link is pushed, even after one has accepted, and the trigger counts as successful
		// if any link returns Boolean.TRUE.
		for (Linkable l : links.getLinks()) {
			Object result = l.push(this, DefaultMessage.TriggerOn);
			if (Boolean.TRUE.equals(result))
				triggeredSomething = true;
		}
		if (triggeredSomething) {
			// render multiplies animation by 360 degrees, so 3 adds 1080 degrees of spin in either
			// direction; step() then shrinks it by 0.85 per update.
			animation += (Math.random() > 0.5 ? 3 : -3);
			Audio.play(getSound(), pos, 1, speed, 1);
			return true;
		} else {
			error++;
			Audio.play("jammed", pos, 1, speed, 0.95 + Math.random() * 0.1);
			return false;
		}
	}

	protected String getSound() {
		return "good5";
	}

	@Override
	public void step() {
		super.step();
		if (World.me.isInDetailRange(pos)) {
			// Resetting to startPos each update throws away the previous push and shake, so both
			// are recomputed from the anchor.
			pos.set(startPos);
			double distance = pos.sqDistance(Player.me.pos);
			if (distance < ((radius + Player.me.radius) *
					(radius + Player.me.radius))) {
				distance = Math.sqrt(distance);
				V3D shift;
				if (distance == 0)
					shift = V3D.Z;
				else
					shift = Player.me.pos.clone().sub(pos).multiply(1 / distance);
				// overlap is negative while the spheres overlap. Adding it along the
				// trigger-to-player direction moves the trigger away until the spheres just touch.
				// When the centres coincide, V3D.Z is used as the direction.
				double overlap = distance - (radius + Player.me.radius);
				pos.add(shift, overlap);
			}
			if (animation != 0) {
				animation *= 0.85f;
				if (Math.abs(animation) < 0.01)
					animation = 0;
			}
			if (error > 0) {
				// Math.random() - 0.5 lies in [-0.5, 0.5), so each axis is jittered by up to half
				// of error * radius.
				pos.p[0] += (Math.random() - 0.5) * error * radius;
				pos.p[1] += (Math.random() - 0.5) * error * radius;
				pos.p[2] += (Math.random() - 0.5) * error * radius;
				error = Math.max(0, error - 0.06666667f);
			}
			World.me.shadows().addShadow(this, 16);
		}
		// target is null before start() and after reset(), so the helper is only moved while it
		// exists.
		if (target != null) {
			setTargetPos(target.pos);
			target.speed.set(0, 0, 0);
		}
	}

	protected void setTargetPos(V3D targetPos) {
		targetPos.set(pos);
	}

	@Override
	public void render() {
		GL2 gl = GFX.gl;
		gl.glPushMatrix();
		gl.glTranslated(pos.x(), pos.y(), pos.z());
		// The 360 * animation spin is added to a turn that follows the direction toward the
		// player, which Calc.dir gives and the factor 180/π scales.
		gl.glRotated(360.0 * animation + 90 + (double) 57.2957802f *
				Calc.dir(pos.x(), pos.y(), Player.me.pos.x(), Player.me.pos.y()),
				0, 0, -1);
		gl.glScaled(xScale, xScale, xScale);
		//Color
		float[] color = hasTriggered ? GFX.ORANGE : GFX.GREEN;
		Material mat = model.getMaterialForFace(0);
		float[] kd = mat.diffuseColor;
		float[] ka = mat.ambientColor;
		float[] ke = mat.emitColor;
		// The model and its material are static and shared, so the colours are overridden only for
		// this draw and restored afterwards.
		mat.diffuseColor = color;
		mat.ambientColor = color;
		model.render();
		mat.diffuseColor = kd;
		mat.ambientColor = ka;
		mat.emitColor = ke;
		gl.glPopMatrix();
	}

	@Override
	public AttackTarget.Hit hit(SphereEntity source, float damage, V3D impulse,
			double multiplicator) {
		return AttackTarget.Hit.valueOf(Boolean.valueOf(enable()));
	}

	@Override
	public float getLife(SphereEntity source) {
		return 0f;
	}

	@Override
	public float getMaxLife(SphereEntity source) {
		return 0f;
	}

	/**
	 * Needed because step() resets pos to startPos on every update, so without this an editor move
	 * would be undone on the next update.
	 */
	@Override
	public void transformationChanged(byte mask) {
		//Bit 1: position changed
		if ((mask & 1) != 0)
			startPos.set(pos);
	}
}
