/*
 * Makes an always-targetable hostile sphere of radius 32. It registers with AttackTarget and the
 * world's collision listeners when built, checks attack collisions each step, and answers hits
 * only by being knocked back.
 */
package game;

import game.environment.World;

import graphics.GFX;

import mechanics.AttackTarget;

import util.V3D;

public class BogusDummy extends SphereEntity implements AttackTarget.Target{
	
	public BogusDummy(V3D pos) {
		super(pos);
		radius = 32;
		scale = (float)radius;
		AttackTarget.add(this);
		World.me.addCollisionListener(this);
		// Hardness is fixed at 1 and reported through getHardness.
		solidness = 1;
	}

	private int solidness;
	
	@Override public void step() {
		super.step();
		AttackTarget.collisions(this);
	}
	
	@Override public void render() {
		GFX.tex("bogusDummy").enable(0);
		super.render();
		GFX.texDisable();
	}

	@Override public boolean isTargetable() {return true;}
	@Override public boolean canCollideWith(Object other) {return true;}
	@Override public boolean isHostile() {return true;}
	@Override public float getLife() {return 0;}
	@Override public float getMaxLife() {return 0;}
	@Override public void despawn() {}

	@Override
	public AttackTarget.Hit hit(float damage, V3D impulse, double multiplicator) {
		// Ignores damage and always reports TRUE. It adds the impulse scaled by the multiplicator,
		// plus 2 along z.
		speed.add(impulse, multiplicator);
		speed.add(z, 2);
		return AttackTarget.Hit.TRUE;
	}

	@Override
	public int getHardness() {return solidness;}
	
}
