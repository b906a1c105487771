/*
 * Acts as an invisible, gravity-free attack target of radius 16 that stands in for a parent entity
 * and follows its lifecycle. Hits, life and max life are passed to an optional HitListener; with
 * none set, hits yield Hit.FALSE and life reads 0. As the parent's destruction listener it is
 * destroyed and revived along with the parent. When autoCollisions is set, it runs AttackTarget
 * collisions every step.
 */
package game;

import mechanics.AttackTarget;
import mechanics.DestructionListener;

import util.V3D;

public class AuxTarget extends SphereEntity implements AttackTarget.Target, DestructionListener {

	private AttackTarget.HitListener listener = null;
	private Entity parent;
	public int hardness;
	public boolean isTargetable;
	public final boolean autoCollisions;
	public boolean isHostile = true;

	public AuxTarget(V3D pos, Entity parent, int hardness, boolean targetable, boolean autoCollisions) {
		super(pos);
		if (parent != null) {
			parent.addDestructionListener(this);
		}
		this.parent = parent;
		setSectionMask(parent.getSectionMask());
		// Registered with AttackTarget during construction, so it is listed as a target before its
		// first step.
		AttackTarget.add(this);
		radius = 16;
		scale = 1;
		visible = false;
		gravity = V3D.ZERO;
		this.hardness = hardness;
		isTargetable = targetable;
		this.autoCollisions = autoCollisions;
	}

	@Override public void step() {
		super.step();
		if (autoCollisions) AttackTarget.collisions(this);
	}

	public void setHitListener(AttackTarget.HitListener listener) {
		this.listener = listener;
	}

	@Override public boolean collisionSphereEntity(SphereEntity other) {
		if (!autoCollisions) {
			// A collision that arrives while autoCollisions is off is reported with a stack trace,
			// but the superclass still handles it.
			new Throwable("Invalid collision: " + other + ", " + this).printStackTrace();
		}
		return super.collisionSphereEntity(other);
	}

	@Override public boolean isTargetable() {
		return isTargetable;
	}

	@Override public int getHardness() {
		return hardness;
	}

	@Override public AttackTarget.Hit hit(float damage, V3D impulse, double multiplicator) {
		if (listener != null) return listener.hit(this, damage, impulse, multiplicator);
		else return AttackTarget.Hit.FALSE;
	}

	@Override public boolean canCollideWith(Object other) {
		return autoCollisions;
	}

	@Override public float getLife() {
		if (listener == null) {
			return 0;
		} else {
			return listener.getLife(this);
		}
	}

	@Override public float getMaxLife() {
		if (listener == null) {
			return 0;
		} else {
			return listener.getMaxLife(this);
		}
	}

	@Override public void despawn() {}

	@Override public void destroy() {
		super.destroy();
		Player.me.unsetTarget(this);
		// On a destroyed parent the listener stays registered, so the parent's revival can revive
		// this target through instanceRevived. On a live parent it is removed here, and revive
		// adds it back.
		if (!parent.isDestroyed()) {
			parent.removeDestructionListener(this);
		}
	}

	@Override public void revive() {
		if (!parent.isDestroyed()) {
			parent.addDestructionListener(this);
		}
		super.revive();
	}

	@Override public void instanceDestroyed(Entity e) {
		assert(e == parent);
		// This guard and the one in instanceRevived keep a repeated notification from destroying
		// or reviving the target twice.
		if (!isDestroyed()) {
			destroy();
		}
	}

	@Override public void instanceRevived(Entity e) {
		assert(e == parent);
		if (isDestroyed()) {
			revive();
		}
	}

	@Override public boolean isHostile() {
		return isHostile;
	}

	public void setHostile(boolean b) {
		isHostile = b;
	}

	public void setTargetable(boolean b) {
		isTargetable = b;
	}
}
