package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.environment.World;
import game.particles.Explosion;
import game.particles.Smash;
import game.particles.Smoke;

import graphics.GFX;

import main.Scene;

import mechanics.AttackTarget;
import mechanics.ThreePassCollisionListener;

import util.V3D;

/**
 * A tire that rolls after the player, spawned by ScenarioSpawner. On the ground it steers towards
 * the player, turning only gradually, and speeds up to a top speed; running into the player at
 * speed hurts them and bounces the tire back. Hits knock it about, and it blows up when its life is
 * gone. While it lives it is the overlay's boss.
 */
public class EvilTire extends SphereEntity implements AttackTarget.Target, ThreePassCollisionListener {
	
	private static final double MAX_SPEED = 12;
	private static final double ACCELERATION = 0.25;
	/** The most the heading turns per step, in radians. */
	private static final double TURN_RATE = 0.04;
	/** The slowest horizontal speed at which running into the player hurts. */
	private static final double HARMFUL_SPEED = 4;
	private static final float[] RUBBER = {0.08f, 0.08f, 0.08f, 1};
	private static final float[] HUB = {0.5f, 0.5f, 0.5f, 1};
	
	private final float maxLife = 12f;
	private float life = maxLife;
	
	/** Direction of travel, as an angle in the horizontal plane: (cos, sin). */
	private double heading = 0;
	/** Rotation about the axle in radians. */
	private double roll = 0;
	private int hurtTimer = 0;
	
	public EvilTire(V3D pos) {
		super(pos);
		radius = 40;
		scale = (float)radius;
		frict = 0.25;
		pos.z(World.me.getGround(pos.x(), pos.y(), pos.z() + 128) + radius);
		heading = Math.atan2(Player.me.pos.y() - pos.y(), Player.me.pos.x() - pos.x());
		AttackTarget.add(this);
		World.me.addCollisionListener(this);
		Overlay.boss = this;
	}
	
	@Override
	public void step() {
		super.step();
		AttackTarget.collisions(this);
		World.me.shadows().addShadow(this, radius);
		
		if (hurtTimer > 0)
			hurtTimer--;
		
		double dx = Player.me.pos.x() - pos.x(), dy = Player.me.pos.y() - pos.y();
		if (gnd > 0 && hurtTimer == 0) {
			// Turn towards the player by at most TURN_RATE, the short way round.
			double turn = Math.atan2(dy, dx) - heading;
			turn = Math.atan2(Math.sin(turn), Math.cos(turn));
			heading += Math.max(-TURN_RATE, Math.min(TURN_RATE, turn));
			speed.accelerateTowards(new V3D(Math.cos(heading) * MAX_SPEED, Math.sin(heading) * MAX_SPEED, speed.z()), ACCELERATION);
			if (Scene.fourstage == 0 && Math.hypot(speed.x(), speed.y()) > MAX_SPEED / 2) {
				Smoke s = new Smoke(pos.clone().add(0, 0, -radius));
				s.speed.set(speed).multiply(-0.1);
			}
		}
		
		// Rolling without slipping: the roll follows the distance travelled along the heading.
		double forward = speed.x() * Math.cos(heading) + speed.y() * Math.sin(heading);
		roll += forward / radius;
		
		double hSpeed = Math.hypot(speed.x(), speed.y());
		double dist = Player.me.pos.distance(pos);
		if (dist < radius + Player.me.radius + 4 && hSpeed > HARMFUL_SPEED && !Player.me.isInvulnerable()
				&& dx * speed.x() + dy * speed.y() > 0) {
			V3D dir = new V3D(dx, dy, 0);
			if (dir.isZero())
				dir.set(Math.cos(heading), Math.sin(heading), 0);
			Player.me.hit(10, dir.normalize().add(0, 0, 0.5).normalize(), 10);
			new Smash(Player.me.pos.clone(), GFX.RED, 10);
			speed.multiply(-0.5, -0.5, 1).add(0, 0, 4);
		}
		
		if (gnd > 0)
			gnd -= 1;
		else
			gnd = 0;
	}
	
	@Override
	public void render() {
		// It blinks while hurt.
		if (hurtTimer > 0 && Scene.blink != 0)
			return;
		GL2 gl = GFX.gl;
		gl.glPushMatrix();
		gl.glTranslated(pos.x(), pos.y(), pos.z());
		gl.glRotated(Math.toDegrees(heading), 0, 0, 1);
		gl.glRotated(Math.toDegrees(roll), 0, 1, 0);
		// The unit cylinder's axis is its z; turning it onto y makes it the axle.
		gl.glRotatef(90, 1, 0, 0);
		gl.glPushMatrix();
		gl.glScalef(scale, scale, scale * 0.4f);
		gl.glColor4fv(RUBBER, 0);
		GFX.unitCylinder2.render();
		gl.glPopMatrix();
		// A three-cornered hub, slightly wider than the tread, shows the rolling.
		gl.glScalef(scale * 0.5f, scale * 0.5f, scale * 0.42f);
		gl.glColor4fv(HUB, 0);
		GFX.unitCylinder0.render();
		gl.glPopMatrix();
		gl.glColor4fv(GFX.WHITE, 0);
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
		new Explosion(pos.clone(), 3, true);
		destroy();
	}
	
	@Override
	public void destroy() {
		super.destroy();
		Player.me.unsetTarget(this);
		if (Overlay.boss == this)
			Overlay.boss = null;
	}
	
	@Override
	public boolean isTargetable() {
		return true;
	}
	
	@Override
	public int getHardness() {
		return 2;
	}
	
	@Override
	public boolean isHostile() {
		return true;
	}
	
	@Override
	public AttackTarget.Hit hit(float damage, V3D impulse, double multiplicator) {
		// Heavy hits knock it fully and stun it longer; while stunned it does not steer.
		if (damage >= 3) {
			speed.add(impulse, multiplicator);
			hurtTimer = 24;
		} else {
			speed.add(impulse, multiplicator / 2);
			hurtTimer = 12;
		}
		speed.add(0, 0, 2);
		life -= damage;
		Audio.play("rub1", pos, 1, speed, 0.8 + Math.random() * 0.2);
		if (life <= 0 && !isDestroyed())
			despawn();
		return AttackTarget.Hit.TRUE;
	}
	
	@Override
	public boolean canCollideWith(Object o) {
		return true;
	}
}
