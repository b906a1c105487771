package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import graphics.GFX;
import graphics.Material;
import graphics.Model;
import graphics.Mtllib;

import mechanics.AttackTarget;
import mechanics.editor.Colorable;
import mechanics.editor.Customizable;
import mechanics.editor.FreeRotateable;
import mechanics.editor.FreeRotateableImpl;
import mechanics.editor.Linkable;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;
import mechanics.editor.StartResettable;

import util.PN;
import util.V3D;

/**
 * Switch that turns on for a certain duration and automatically turns
 * off after that duration.
 */
public class TimedLever extends FreeRotateableImpl implements Placeable,
		Linkable, Customizable, StartResettable, FreeRotateable, Scaleable,
		AttackTarget.HitListener, Colorable {

	enum Parameters {
		@PN("Delay")
		DELAY
	}

	private LinkState links = new LinkState();

	public float scale;

	static final float unscaledRadius = 0.485f;
	public float radius;

	/**
	 * If the lever is not counting down, countdown has the value 0.
	 */
	protected float countdown = 0;
	/**
	 * Decays from 1 to 0 after a failed trigger; drives the jam wobble.
	 */
	protected float jammedTimer = 0;
	/**
	 * For how many *updates* the lever should stay on.
	 */
	public int delay;

	public float animationProg = 0;
	static Model model = StaticModel.procureStaticModel("rustedSwitch.obj");

	//animationProg is set to
	//  (animationProg * animationSlowness + 1) / (animationSlowness + 1)
	//if the switch is enabled, and to
	//  animationProg * animationSlowness / (animationSlowness + 1)
	//if the switch is disabled.
	protected short animationSlowness = 7;
	protected float animationLinear = 0f;

	/**
	 * Interaction target only
	 */
	AuxTarget target;

	public TimedLever(V3D pos) {
		super(pos);
		delay = 150;
		scale = 32;
		xScale = scale;
		yScale = scale;
		radius = unscaledRadius * scale;
		color = new float[] { 0.628f, 0.121f, 0f, 1f };
	}

	@Override
	public void setScale(float xScale, float yScale, float zScale) {
		// Non-uniform scaling is flattened to the mean of the three axes, e.g. (32 + 32 + 64) / 3
		// ≈ 42.67. The lever stays uniform and the radius follows.
		scale = (xScale + yScale + zScale) / 3.0f;
		this.xScale = scale;
		this.yScale = scale;
		radius = unscaledRadius * scale;
	}

	@Override
	public float getZScale() {
		return scale;
	}

	@Override
	public void start() {
		// The hit target is a separate entity at twice the lever's radius. reset() destroys it, so
		// it exists only between start() and reset().
		target = new AuxTarget(pos.clone(), this, 3, true, true);
		setTargetPos(target.pos);
		target.isHostile = false;
		target.mass = 0;
		target.setHitListener(this);
		target.radius = radius * 2;
	}

	@Override
	public void reset() {
		// animationProg and jammedTimer are left as they are. step() decays them back to rest.
		countdown = 0;
		if (target != null) {
			target.destroy();
			target = null;
		}
	}

	@Override
	public void setParameterValue(Enum<?> propertyName, Object value) {
		// The assert is only a check. value must be a non-null Integer, or the unboxing cast
		// throws.
		assert propertyName.equals(Parameters.DELAY);
		delay = (Integer) value;
	}

	@Override
	public Object getParameterValue(Enum<?> propertyName) {
		if (propertyName.equals(Parameters.DELAY))
			return delay;
		return null;
	}

	@Override
	public Enum<?>[] getParameterNames() {
		return Parameters.values();
	}

	@Override
	public boolean isParameterEnabled(Enum<?> propertyName) {
		//All parameters are always enabled.
		return true;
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
		// Turning off from outside is silent and returns true only if the lever was counting. It
		// plays no sound and does not forward TriggerOff to the links.
		if (message.equals(DefaultMessage.TriggerOff) && countdown > 0) {
			countdown = 0;
			return true;
		}
		return false;
	}

	@Override
	public void sendInitialMessage() {
		// A lever preset to on through setAnimationState sends nothing. An off lever tells its
		// links to start off.
		if (countdown <= 0) {
			for (Linkable l : links)
				l.push(this, DefaultMessage.TriggerOff);
		}
	}

	/**
	 * Use instead of push to turn the switch on silently (without triggering
	 * any linking objects) or off (if linking objects were already triggered).
	 * This is for switches with an initial position that are either on or off
	 * from the beginning.
	 * @param on whether the switch should be on or off in the beginning of the
	 * scene.
	 */
	public void setAnimationState(boolean on) {
		if (on) {
			animationProg = 1;
			// A delay of 0 or less still needs a positive countdown to count as on. step() never
			// decrements it in that case, so the lever stays on.
			countdown = delay <= 0 ? 1 : delay;
		} else {
			animationProg = 0;
			countdown = 0;
		}
	}

	private boolean enable() {
		// Triggering while already on is ignored and makes no sound.
		if (countdown == 0) {
			//Activate if at least one link accepts.
			boolean triggeredSomething = false;
			for (Linkable l : links.getLinks()) {
				Object result = l.push(this, DefaultMessage.TriggerOn);
				// Null or non-Boolean replies count as refusal.
				if (Boolean.TRUE.equals(result))
					triggeredSomething = true;
			}
			if (triggeredSomething) {
				countdown = delay <= 0 ? 1 : delay;
				Audio.play(getSound(), pos, 1, speed, 1.05f);
				return true;
			} else {
				// No link accepted, which is always the case with no links at all. The lever jams,
				// wobbles and reports TriggerFail to every link.
				Audio.play("jammed", pos, 1, speed, 1);
				jammedTimer = 1;
				for (Linkable l : links.getLinks())
					l.push(this, DefaultMessage.TriggerFail);
				return false;
			}
		} else {
			return false;
		}
	}

	protected String getSound() {
		return "clunk1";
	}

	@Override
	public void transformationChangedExt(byte mask) {
	}

	@Override
	public void step() {
		super.step();
		if (target != null) {
			setTargetPos(target.pos);
			target.speed.set(0., 0., 0.);
		}
		if (jammedTimer > 0) {
			// Drops by 1/16 per update, so a jam wobble lasts 16 updates.
			jammedTimer -= 0.0625f;
			if (jammedTimer <= 0)
				jammedTimer = 0;
		}
		if (countdown > 0) {
			if (animationProg < 1) {
				// Eases toward 1. With slowness 7 from 0 the steps go 0.125, then about 0.234. The
				// clamp stops overshoot from the linear term.
				animationProg =
						(animationProg * animationSlowness + 1) / (animationSlowness + 1);
				animationProg += animationLinear * 1f;
				if (animationProg >= 1)
					animationProg = 1;
			}
			if (delay > 0) //Leave it on for ever if delay <= 0.
				countdown -= 1f;
			if (countdown <= 0) {
				countdown = 0;
				// Turning off uses a lower pitch (0.95) than turning on (1.05).
				Audio.play(getSound(), pos, 1, speed, 0.95f);
				for (Linkable l : links.getLinks())
					l.push(this, DefaultMessage.TriggerOff);
			}
		} else if (animationProg > 0) {
			animationProg =
					animationProg * animationSlowness / (animationSlowness + 1);
			animationProg -= animationLinear;
			if (animationProg <= 0)
				animationProg = 0;
		}
	}

	protected void setTargetPos(V3D targetPos) {
		// The hit target sits 16 units against y from the lever.
		targetPos.set(pos).add(y, -16.0);
	}

	@Override
	public void render() {
		// Positions are blended between updates only while moving. Otherwise the stored matrix is
		// used as is.
		if (!speed.isZero()) {
			float interp = gameState.interp();
			transformationMatrix[12] =
					(float)(pos.p[0] * interp + lastPos.p[0] * (1 - interp));
			transformationMatrix[13] =
					(float)(pos.p[1] * interp + lastPos.p[1] * (1 - interp));
			transformationMatrix[14] =
					(float)(pos.p[2] * interp + lastPos.p[2] * (1 - interp));
		}

		GL2 gl = GFX.gl;
		gl.glColor3f(1, 1, 1);
		gl.glPushMatrix();
		gl.glMultMatrixf(transformationMatrix, 0);
		gl.glScaled(scale, scale, scale);
		model.render();
		Material steel = Mtllib.getMaterial("sectionDoor.mtl", "blackSteel");
		steel.enable(0);
		gl.glTranslatef(0, -0.125f, 0);
		// The handle is at -45° when off and -135° when fully on. The jam wobble is 5·sin(j²·4π):
		// two swings of up to 5° that start and end at rest as j decays from 1 to 0.
		gl.glRotatef(-45 - 90 * animationProg -
				5 * (float)Math.sin(jammedTimer * jammedTimer * Math.PI * 4),
				-1, 0, 0);
		gl.glScalef(0.05f, 0.05f, 0.5f);
		gl.glTranslatef(0, 0, 1.25f);
		GFX.unitCylinderOpen0.render();
		steel.disable();
		gl.glMaterialfv(GL2.GL_FRONT_AND_BACK, GL2.GL_AMBIENT_AND_DIFFUSE,
				GFX.mix4f(color, GFX.BLACK, 0.25f), 0);
		gl.glColor3fv(color, 0);
		gl.glTranslatef(0, 0, 1);
		gl.glScalef(1.5f, 1.5f, 0.35f);
		GFX.unitCylinder0.render();
		// Resets the material colour so that later draws are not tinted.
		gl.glMaterialfv(GL2.GL_FRONT_AND_BACK, GL2.GL_AMBIENT_AND_DIFFUSE, GFX.emitColor, 0);
		gl.glPopMatrix();
	}

	@Override
	public AttackTarget.Hit hit(SphereEntity source, float damage, V3D impulse,
			double multiplicator) {
		// Hitting the lever acts like a TriggerOn message.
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
}
