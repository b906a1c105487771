/*
 * A flying enemy that belongs to an EvilCannon and steers toward a target point with capped
 * thrust. Its armature animation runs in 20-frame blocks chosen by state: blocks 0–2 loop, and
 * frames from 60 upward play the hurt animation. Hits to the body or to the head AuxTarget go
 * through hit, which applies knockback, a stun with a red tint and damage. Reaching zero life
 * leads to despawn and then destroy, which tells the parent and releases the shared model, the
 * armature and the head. endStep runs after step to keep the head above the body and to fade the
 * stun tint.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.environment.World;
import game.particles.Explosion;
import game.particles.RockParticle;

import graphics.Armature;
import graphics.BlendMode;
import graphics.Bone;
import graphics.GFX;
import graphics.Model;

import mechanics.AttackTarget;

import util.Calc;
import util.V3D;

public class Gnome extends SphereEntity implements AttackTarget.Target, AttackTarget.HitListener {

	final float maxLife = 3.0f;
	float life = maxLife;
	V3D thrust = new V3D();
	V3D target = new V3D();
	private Model model;
	private Armature armature;
	/**
	 * Counts down by one each endStep; while it is above zero, the colour is tinted red.
	 */
	private double stunTimer;
	private double stunMultiplier = 16;
	public boolean hurtFlag = false;

	/**
	 * frame is the animation frame, state selects the 20-frame block that setState moves frame
	 * into, and interp blends toward a new block at 0.2 per step after a jump.
	 */
	float frame = 0.0f;
	int state = 0;
	float interp = 1.0f;

	public float carryWeight = 1.0f;

	AuxTarget head;

	EvilCannon parent;
	int index;

	public Gnome(V3D pos, EvilCannon parent, int index) {
		super(pos, 65567);

		armature = Armature.get("gnome.bvh");
		// Armatures are shared, so a soft copy is taken when this one is already in use; destroy
		// clears the in-use flag again, as it does for the model.
		if (armature.isInUse) armature = armature.softCopy();
		armature.isInUse = true;

		head = null;
		head = new AuxTarget(pos.clone(), this, getHardness(), true, false);
		// With the hit listener set, hits on the head go into this gnome's hit.
		head.setHitListener(this);
		head.radius = 40;

		model = Model.getUnusedInstance("gnome.obj", armature, null, true);
		radius = 32.0;
		scale = 22.857143f;
		target.set(pos);

		AttackTarget.add(this);

		this.parent = parent;
		this.index = index;

		World.me.addCollisionListener(this);
	}

	@Override
	public void step() {
		hurtFlag = false;

		// While the hurt animation plays (frame ≥ 60), the gnome gets no steering thrust.
		if (isHurting()) thrust.set(0, 0, 0);
		else {
			thrust.set(getThrust(target));
			speed.add(thrust);
		}

		super.step();

		World.me.shadows().addShadow(this, 32.0);

		float pFrame = frame;
		frame += 1.0f;

		int rFrame = 20 * (int) (frame / 20.0f);
		int windback;

		if (frame >= 20 * 5 + 10) {
			rFrame = 20 * 5 + 10;
			windback = 40;
		} else if (rFrame >= 20 * 4) {
			rFrame = 20 * 5;
			windback = 0;
		} else windback = rFrame - 20;

		// When frame crosses the end of a block, it jumps back to the start of its loop. For
		// example, 19→20 returns to 0 and 39→40 returns to 20. The hurt run from 60 plays through
		// to 100 and then returns to 0, and a state-2 hit starting at 100 returns to 40 at frame
		// 110.
		if (frame >= rFrame && pFrame < rFrame) frame = windback;
		if (interp < 1.0f) {
			interp += 0.2f;
			if (interp >= 1.0f) interp = 1.0f;
		}

		// In state 2, the orientation follows the parent's axes, rolled 22.5° to one side
		// depending on index and tilted by the thrust (clamped to ±45° and ±22.5°). Each axis
		// moves a quarter of the way toward that target every step; 0.017453292 converts degrees
		// to radians.
		if (state == 2) {
			byte yDirection = (byte) (index == 1 ? 1 : -1);
			float[][] m = Calc.makeEulerMatrix(parent.x.toFloat(), (float) (-yDirection * 22.5f - Calc.limit(90 * thrust.dot(parent.y), -45, 45)) * 0.017453292f);
			Calc.matrixMultiply3OptLast(Calc.makeEulerMatrix(parent.y.toFloat(), (float) Calc.limit(-45 * thrust.dot(parent.x), -22.5, 22.5) * 0.017453292f), m);

			x.makeAverage(c0.set(Calc.rotationMatrixPostMultiply(m, parent.x.toFloat())), 0.25);
			y.makeAverage(c0.set(Calc.rotationMatrixPostMultiply(m, parent.y.toFloat())), 0.25);
			z.makeAverage(c0.set(Calc.rotationMatrixPostMultiply(m, parent.z.toFloat())), 0.25);
		} else {
			// Otherwise the body stays upright, and x eases toward the parent's horizontal x
			// (state 1) or toward the horizontal direction to the target.
			z.set(V3D.Z);

			if (state == 1) c0.set(parent.x).z(0.0).normalize();
			else c0.set(target).sub(pos).z(0.0).normalize();

			x.makeAverage(c0, 0.25).normalize();
			y.setCross(z, x);
		}

		Bone master = armature.getBone("Master");
		master.postMatrixMode = 1;
		// The columns −y, x and z map the entity's axes onto the model's master bone.
		master.postMatrix = new float [][]{
				{(float) -y.x(), (float) x.x(), (float) z.x()},
				{(float) -y.y(), (float) x.y(), (float) z.y()},
				{(float) -y.z(), (float) x.z(), (float) z.z()}
		};
		armature.computeFrame((int) frame, interp, false);
		model.updateToArmature();
	}

	@Override
	public void endStep() {
		if (head != null) {
			head.pos.set(pos).add(z, 1.5 * scale);
			head.speed.set(speed);
		}

		if (stunTimer > 0) {
			stunTimer--;
			// The shade is 0 at stunTimer 64 and above, 0.55 at 16 and 1 at 0, so the red tint
			// fades as the stun runs down.
			float shade = (float) Calc.limit(1 / (1 + stunTimer / 64.0) - stunTimer / 64.0, 0, 1);
			Calc.fill(color, 1, shade, shade, 1);
		} else {
			stunTimer = 0;
			Calc.fill(color, 1.0f, 1.0f, 1.0f, 1.0f);
		}
	}

	@Override
	public float getLife() {
		return life;
	}

	@Override
	public float getMaxLife() {
		return maxLife;
	}

	@Override
	public void despawn() {
		RockParticle p;
		p = new RockParticle(head.pos.clone(), GFX.BLACK, 1.5f);
		p.speed.set(speed);

		new Explosion(pos.clone(), 2, true);
		destroy();
	}

	@Override
	public void destroy() {
		parent.gnomeDestroyed(this);
		super.destroy();
		model.isInUse = false;
		armature.isInUse = false;

		if (head != null && !head.isDestroyed()) head.destroy();
	}

	@Override
	public boolean isTargetable() {
		return false;
	}

	@Override
	public int getHardness() {
		return 1;
	}

	@Override
	public boolean isHostile() {
		return true;
	}

	@Override
	public AttackTarget.Hit hit(float damage, V3D speed, double multiplicator) {
		// A heavy hit (damage ≥ 3) gets full knockback but half the stun per damage point. For
		// example, damage 1 gives a stun of 16, and damage 4 gives 32.
		if (damage >= 3) {
			this.speed.add(speed, multiplicator);
			stunTimer = stunMultiplier * damage / 2.0;
		} else {
			this.speed.add(speed, multiplicator / 2.0);
			stunTimer = stunMultiplier * damage;
		}

		int i = (int) (Math.random() * 2.0);
		Audio.play("squeal" + i, pos, 1, this.speed, 2 + 0.1 * Math.random());
		hurtFlag = true;
		life -= damage;

		if (life <= 0) despawn();

		// A hit restarts the hurt animation at 100 in state 2 or at 60 otherwise. A gnome in state
		// 1 first drops to state 0.
		if (state == 2) frame = 20 * 5;
		else {
			if (state == 1) setState(0);

			frame = 20 * 3;
		}

		return AttackTarget.Hit.TRUE;
	}

	public boolean isHurting() {
		if (frame >= 20 * 3) return true;
		return false;
	}

	@Override
	public boolean canCollideWith(Object that) {
		// The gnome ignores collisions with its parent's muzzle and with its own head.
		return that != parent.muzzle && that != head;
	}

	@Override
	public void collide(Entity geometry, V3D referencePoint, V3D referenceSpeed, V3D referenceNormal, double spin, double referenceRadius, double friction, int soundParam, byte topologyLevel, byte passIndex) {
		// restSpeed holds the surface's speed. The position is snapped to lie exactly
		// referenceRadius + radius from the contact point, and any velocity into the surface is
		// cancelled and added to normalLog. Friction then pulls the speed toward the surface speed
		// in proportion to how hard the gnome struck.
		restSpeed.set(referenceSpeed);
		referenceSpeed = speed.clone().sub(referenceSpeed);

		double approach = -referenceNormal.dot(referenceSpeed);
		pos = referencePoint.clone().add(referenceNormal, referenceRadius + radius);

		if (approach > 0) {
			normalLog += approach;
			speed.add(referenceNormal, approach);
		}

		if (passIndex != -1) gnd = 1;

		speed.accelerateTowards(restSpeed, approach * friction * frict);
	}

	private V3D getThrust(V3D target) {
		// The desired offset is the distance to the target plus 48 units along that direction,
		// damped by six times the speed. It is clamped to 256 vertically and horizontally, then
		// divided by 8. Each component is multiplied by its own magnitude, with a minimum factor
		// of 2, so thrust grows steeply with distance.
		c0.set(target).sub(pos).normalize();
		V3D thrust = target.clone().sub(pos).add(c0, 48).add(speed, -6);

		double mult = 1.0;

		if (Math.abs(thrust.z()) > 256) {
			thrust.p[2] = Math.signum(thrust.p[2]) * 256 * mult;
		}

		double hd = Calc.dist(thrust.x(), thrust.y());

		if (hd > 256) {
			thrust.p[0] = thrust.p[0] / hd * 256 * mult;
			thrust.p[1] = thrust.p[1] / hd * 256 * mult;
		}

		thrust.multiply(1.0 / 8);

		double minScale = 2;
		thrust.multiply(Math.max(minScale, Math.abs(thrust.p[0])), Math.max(minScale, Math.abs(thrust.p[1])), Math.max(minScale, Math.abs(thrust.p[2])));
		thrust.add(-speed.p[0] * 32, -speed.p[1] * 32, 0);
		thrust.p[0] /= 200;
		thrust.p[1] /= 200;
		// Vertical thrust includes compensation for gravity scaled by carryWeight and is never
		// negative. The total thrust is then capped at two-thirds of carryWeight.
		thrust.p[2] = Math.max(0, (thrust.p[2] - speed.p[2] * 32) / 200 - gravity.p[2] * carryWeight);

		double thrustLen = thrust.len();

		if (thrustLen > carryWeight * 2 / 3.0) thrust.multiply(carryWeight * 2 / 3.0 / thrustLen);

		return thrust;
	}

	@Override
	public void render() {
		GL2 gl = GFX.gl;
		gl.glPushMatrix();
		gl.glTranslated(pos.x(), pos.y(), pos.z());
		gl.glScalef(scale, scale, scale);
		model.render();

		gl.glDepthMask(false);
		BlendMode.ADD_RGB.set();
		gl.glColor4fv(color, 0);
		gl.glDisable(GL2.GL_CULL_FACE);
		gl.glDisable(GL2.GL_LIGHTING);

		GFX.tex("minionWing").enable(0);

		float dir;

		// The wings turn with the body's horizontal heading; when x is nearly vertical, the
		// heading is unreliable and 0 is used instead.
		if (Calc.dist(x.x(), x.y()) > 0.1) dir = (float) -(Calc.dir(0, 0, x.x(), x.y()) * (180.0 / Math.PI)) - 90;
		else dir = 0;

		// The right wing is drawn inside its own push/pop, while the left wing's transforms are
		// undone only by the outer pop. Each wing is placed at its bone's position and rotations
		// for the current frame, and the negative x scale mirrors the quad.
		gl.glPushMatrix();
		Bone b = armature.getBone("Wing.R");
		float[] loc = b.currentPosition;
		gl.glTranslatef(loc[0], loc[1], loc[2]);
		gl.glRotatef(67.5f + dir + b.getZRot((int) frame), 0, 0, 1);
		gl.glRotatef(-45 + b.getYRot((int) frame), 0, 1, 0);
		gl.glRotatef(135 + b.getXRot((int) frame), 1, 0, 0);
		gl.glTranslatef(1.13737f, 1.66506f, 0.01761f);
		gl.glRotatef(90, 0, 0, 1);
		gl.glScalef(-1.87667f, 1.87667f, 1.87667f);
		GFX.unitSquare.render();
		gl.glPopMatrix();

		b = armature.getBone("Wing.L");
		loc = b.currentPosition;
		gl.glTranslatef(loc[0], loc[1], loc[2]);
		gl.glRotatef(112.5f + dir + b.getZRot((int) frame), 0, 0, 1);
		gl.glRotatef(-45 + b.getYRot((int) frame), 0, 1, 0);
		gl.glRotatef(45 + b.getXRot((int) frame), 1, 0, 0);
		gl.glTranslatef(1.13737f, 1.66506f, 0.01761f);
		gl.glRotatef(90, 0, 0, 1);
		gl.glScalef(-1.87667f, 1.87667f, 1.87667f);
		GFX.unitSquare.render();
		GFX.texDisable();

		gl.glEnable(GL2.GL_CULL_FACE);
		gl.glEnable(GL2.GL_LIGHTING);

		BlendMode.NORMAL.set();
		gl.glDepthMask(true);
		gl.glPopMatrix();
	}

	@Override
	public AttackTarget.Hit hit(SphereEntity source, float damage, V3D speed, double multiplicator) {
		return hit(damage, speed, multiplicator);
	}

	@Override
	public float getLife(SphereEntity source) {
		return getLife();
	}

	@Override
	public float getMaxLife(SphereEntity source) {
		return getMaxLife();
	}

	public void setState(int state) {
		this.state = state;

		// frame moves in steps of 20 into [20·state, 20·state + 20), which keeps its phase; for
		// example, frame 5 with setState(2) becomes 45. interp is reset only when frame actually
		// moved.
		int base = 20 * state;
		boolean changed = false;

		while (frame >= base + 20) {
			frame -= 20.0f;
			changed = true;
		}

		while (frame < base) {
			frame += 20.0f;
			changed = true;
		}

		if (changed) this.interp = 0.0f;
	}
}
