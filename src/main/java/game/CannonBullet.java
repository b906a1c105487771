/*
 * A cannon projectile that flies each step and detonates on the first of several triggers. It
 * detonates if it drops below the ground, if its path for this step crosses an attack target or
 * the player, if it touches a sphere entity, or if it hits geometry other than a
 * BlockingCurseSphere. Detonation spawns an explosion and debris, damages or pushes the player and
 * nearby targets by distance, shakes the camera and destroys the bullet. The isDestroyed guard in
 * explode makes any later trigger in the same frame a no-op.
 */
package game;

import game.environment.World;
import game.particles.Explosion;
import game.particles.Particle;
import game.particles.RockParticle;

import graphics.GFX;

import mechanics.AttackTarget;

import util.V3D;

public class CannonBullet extends SphereEntity implements Particle {
	private Entity parent;
	
	public CannonBullet(V3D pos, V3D speed, Entity parent) {
		super(pos);
		World.me.addCollisionListener(this);
		this.parent = parent;
		this.speed.set(speed);
	}

	@Override
	public void step() {
		super.step();
		
		// Below ground, the blast is placed on the ground surface directly under the bullet, with
		// an upward normal.
		double g = World.me.getGround(pos);
		if (pos.z() < g) {
			explode(pos.clone().z(g), V3D.Z);
			return;
		}

		// Sweep test over the segment pos to pos+speed. Of all hits, the smallest projection of
		// the hit centre onto the travel direction wins. For example, targets 40 and 15 units
		// ahead put the blast 15 units along dir.
		double minimum = Double.MAX_VALUE;
		V3D dir = speed.clone().normalize();
		
		// The shooter (parent) is skipped so the bullet cannot hit whoever fired it.
		for (SphereEntity e : AttackTarget.getTargets()) {
			if (e != parent && e.collisionRoundedCylinder(this, pos.clone(), V3D.ZERO, radius, pos.clone().add(speed), V3D.ZERO, radius, 0, 0, false, (byte) -1)) {
				double d = e.pos.clone().sub(pos).dot(dir);
				if (d < minimum) {
					minimum = d;
				}
			}
		}
		
		if (Player.me.collisionRoundedCylinder(this, pos.clone(), V3D.ZERO, radius, pos.clone().add(speed), V3D.ZERO, radius, 0, 0, false, (byte) -1)) {
			double d = Player.me.pos.clone().sub(pos).dot(dir);
			if (d < minimum) {
				minimum = d;
			}
		}
		
		if (minimum < Double.MAX_VALUE) {
			c0.set(pos).add(dir, minimum);
			explode(c0, null);
		}
	}
	
	/**
	 * Detonates at the point on the flight line closest to the other entity's centre.
	 */
	@Override
	public boolean sphereEntityCollide(SphereEntity other) {
		V3D dir = speed.clone().normalize();
		double d = other.pos.clone().sub(pos).dot(dir);
		c0.set(pos).add(dir, d);
		explode(c0, null);
		return false;
	}
	
	@Override
	public void collide(Entity geometry, V3D referencePoint, V3D referenceSpeed, V3D normal, double spin, double referenceRadius, double friction, int soundParam, byte topologyLevel, byte passIndex) {
		if (!(geometry instanceof BlockingCurseSphere)) {
			explode(referencePoint, normal);
		}
	}
	
	/**
	 * Each victim's impulse is 8 units pointing away from the blast. A surface hit (normal given)
	 * adds 8 along the normal plus speed/32, and a mid-air hit adds speed/6. Within radius+72 the
	 * victim takes damage; within radius+180 it only gets half the impulse added to its speed.
	 */
	private void explode(V3D referencePoint, V3D normal) {
		if (isDestroyed())
			return;
		
		new Explosion(referencePoint.clone(), 3, true);
		
		for (int i = 0; i < 16; i++) {
			new RockParticle(referencePoint.clone(), GFX.BLACK, 1);
		}
		
		double d = Player.me.pos.distance(referencePoint);
		V3D impulse = Player.me.pos.clone().sub(referencePoint).normalize().multiply(8);
		if (normal != null) {
			impulse.add(normal, 8);
			impulse.add(speed, (1f/32f));
		} else {
			impulse.add(speed, 1.0/6.0);
		}
		if (d < Player.me.radius + 72) {
			Player.me.hit(10, impulse, 1f);
		} else if (d < Player.me.radius + 180) {
			Player.me.speed.add(impulse, 0.5);
		}
		
		// Other targets take 8 damage instead of the player's 10, and gnomes are never affected.
		for (SphereEntity e : AttackTarget.getTargets()) {
			if (e == parent || e instanceof Gnome)
				continue;
			
			d = e.pos.distance(referencePoint);
			impulse.set(e.pos).sub(referencePoint).normalize().multiply(8);
			if (normal != null) {
				impulse.add(normal, 8);
				impulse.add(speed, (1f/32f));
			} else {
				impulse.add(speed, 1.0/6.0);
			}
			if (d < e.radius + 72) {
				((AttackTarget.Target) e).hit(8, impulse, 1f);
			} else if (d < e.radius + 180) {
				e.speed.add(impulse, 0.5);
			}
		}
		
		Camera.me.shakeScreen(30);
		
		destroy();
	}
}
