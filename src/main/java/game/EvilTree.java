package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.environment.World;
import game.particles.Explosion;
import game.particles.RockParticle;
import game.particles.Smash;

import graphics.GFX;
import graphics.Model;

import main.Scene;

import mechanics.AttackTarget;

import util.V3D;

/**
 * A rooted tree that fights the player, spawned by ScenarioSpawner. When the player comes within
 * reach it leans back for a moment and then lashes forward in the direction it aimed, which hurts
 * the player if they are still in reach. It cannot be moved, and falls apart when its life is
 * gone. While it lives it is the overlay's boss.
 */
public class EvilTree extends SphereEntity implements AttackTarget.Target {
	
	private static final int IDLE = 0, WIND_UP = 1, SWING = 2, COOLDOWN = 3;
	private static final int WIND_UP_STEPS = 30, SWING_STEPS = 6, COOLDOWN_STEPS = 45;
	/** How far beyond the two radii the lash reaches. */
	private static final double REACH = 96;
	private static final float[] BARK = {0.35f, 0.22f, 0.1f, 1};
	
	private final float maxLife = 20f;
	private float life = maxLife;
	
	private final Model model;
	
	private int state = IDLE;
	private int timer = 0;
	/** Lean towards the aimed direction in degrees; negative leans away. */
	private double lean = 0;
	/** The horizontal direction the tree aims at. */
	private double aimX = 1, aimY = 0;
	private int hurtTimer = 0;
	
	public EvilTree(V3D pos) {
		super(pos);
		radius = 48;
		scale = 48;
		// Rooted: it does not fall, and sphere collisions never move it.
		gravity = V3D.ZERO;
		mass = 0;
		pos.z(World.me.getGround(pos.x(), pos.y(), pos.z() + 128) + radius);
		model = StaticModel.procureStaticModel("tree1.obj");
		AttackTarget.add(this);
		Overlay.boss = this;
	}
	
	@Override
	public void step() {
		super.step();
		speed.set(0, 0, 0);
		AttackTarget.collisions(this);
		World.me.shadows().addShadow(this, radius);
		
		if (hurtTimer > 0)
			hurtTimer--;
		
		double dx = Player.me.pos.x() - pos.x(), dy = Player.me.pos.y() - pos.y();
		double dist = Math.hypot(dx, dy);
		boolean inReach = dist < radius + Player.me.radius + REACH;
		// The aim follows the player until the lash starts, so stepping aside during it dodges.
		if ((state == IDLE || state == WIND_UP) && dist > 1) {
			aimX = dx / dist;
			aimY = dy / dist;
		}
		
		if (state == IDLE) {
			lean *= 0.9;
			if (inReach && !Player.me.isInvulnerable()) {
				state = WIND_UP;
				timer = WIND_UP_STEPS;
				Audio.play("rustle1", pos, 1, null, 0.8);
			}
		} else if (state == WIND_UP) {
			lean += (-20 - lean) / 8;
			if (--timer <= 0) {
				state = SWING;
				timer = SWING_STEPS;
				Audio.play("whoosh0", pos, 1, null, 0.6);
			}
		} else if (state == SWING) {
			lean += (35 - lean) / 2;
			// The lash lands halfway through the swing.
			if (--timer == SWING_STEPS / 2 && inReach && !Player.me.isInvulnerable() && dx * aimX + dy * aimY > 0) {
				Player.me.hit(8, new V3D(aimX, aimY, 0.5).normalize(), 12);
				new Smash(Player.me.pos.clone(), GFX.RED, 8);
			}
			if (timer <= 0) {
				state = COOLDOWN;
				timer = COOLDOWN_STEPS;
			}
		} else {
			lean *= 0.85;
			if (--timer <= 0)
				state = IDLE;
		}
	}
	
	@Override
	public void render() {
		// It blinks while hurt.
		if (hurtTimer > 0 && Scene.blink != 0)
			return;
		double shake = hurtTimer > 0 ? (Math.random() - 0.5) * hurtTimer : 0;
		GL2 gl = GFX.gl;
		gl.glPushMatrix();
		gl.glTranslated(pos.x(), pos.y(), pos.z() - radius);
		// Rotating about the horizontal axis across the aim leans the crown towards the aim.
		gl.glRotated(lean + shake, -aimY, aimX, 0);
		gl.glScalef(scale, scale, scale);
		model.render();
		gl.glPopMatrix();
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
		for (int i = 0; i < 12; i++) {
			new RockParticle(pos.clone().add((Math.random() - 0.5) * radius * 2, (Math.random() - 0.5) * radius * 2, (Math.random() - 0.5) * radius * 2), BARK, 1f);
		}
		destroy();
	}
	
	@Override
	public void destroy() {
		super.destroy();
		StaticModel.releaseStaticModel(model);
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
		return 3;
	}
	
	@Override
	public boolean isHostile() {
		return true;
	}
	
	@Override
	public AttackTarget.Hit hit(float damage, V3D impulse, double multiplicator) {
		// Rooted, so the impulse is ignored. A hit interrupts a wind-up.
		life -= damage;
		hurtTimer = damage >= 3 ? 16 : 8;
		if (state == WIND_UP) {
			state = COOLDOWN;
			timer = COOLDOWN_STEPS;
		}
		Audio.play("rustle1", pos, 1, null, 1.2 + Math.random() * 0.2);
		if (life <= 0 && !isDestroyed()) {
			new Explosion(pos.clone(), 3, true);
			despawn();
		}
		return AttackTarget.Hit.TRUE;
	}
	
	@Override
	public boolean canCollideWith(Object o) {
		return true;
	}
}
