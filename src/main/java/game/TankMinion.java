/*
 * A hostile ground enemy that rises out of the terrain, turns and walks toward the player, swings
 * a club arm, and then either disintegrates after losing its life or sinks back into the ground.
 * step() runs the rise or sink, the frame-driven state machine, head aiming, hit tinting and
 * disintegration effects. endStep() then reads the animated Arm2 bone to build the club segment,
 * hurts the player during the swing and trails fire particles. The static totalContribution is
 * shared by all instances and sets the speed and position of the looping "evilHum1" sound. That
 * sound starts when the total is zero and stops in destroy() when it returns to zero.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.environment.World;
import game.particles.Explosion;
import game.particles.FireParticle;
import game.particles.RockParticle;
import game.particles.Smash;
import game.particles.Smoke;

import graphics.Armature;
import graphics.Bone;
import graphics.GFX;
import graphics.LightUser;
import graphics.Material;
import graphics.Model;
import graphics.Mtllib;

import main.Main;
import main.Scene;

import mechanics.AttackTarget;

import util.Calc;
import util.V3D;

public class TankMinion extends SphereEntity implements AttackTarget.Target, AttackTarget.HitListener, LightUser {
	
	/**
	 * Each state owns the animation frames from 40*state up to 40 frames further on, except
	 * ATTACK, which runs 160..239.
	 */
	public static final int STAND = 0;
	public static final int WALK = 1;
	public static final int TURNRIGHT = 2;
	public static final int TURNLEFT = 3;
	public static final int ATTACK = 4;
	public static final double cenZ = 2.692;
	public static final int vRadius = 96;
	
	/**
	 * Armor models shared by all instances and drawn only when armored; the right-side foot and
	 * hip are mirrored to serve the left side.
	 */
	private static final Model armorFootR = StaticModel.procureStaticModel("tankArmorFootR.obj");
	private static final Model armorHipR = StaticModel.procureStaticModel("tankArmorHipR.obj");
	private static final Model armorCodPieceR = StaticModel.procureStaticModel("tankArmorCodPiece.obj");
	private static final Model armorHead = StaticModel.procureStaticModel("tankArmorHead.obj");
		
	Armature armature;
	Model model;
	Bone master, head, arm;
	AuxTarget upperBody;
	boolean armored = false;
	/**
	 * Blend weight for the head matrix: 0 snaps to the new orientation, and 4 makes each new
	 * orientation count for one fifth.
	 */
	int mm = 0;
	/**
	 * c1 and c2 are the club's base and tip, rebuilt in endStep; lastArmEndPoint stays null until
	 * the first endStep.
	 */
	V3D c1 = new V3D(), c2 = new V3D(), lastArmEndPoint = null;
	/**
	 * Light handle, or -1 once freed or revoked through unassignLight.
	 */
	private int clubLight = -1;
	
	private final float maxLife = 50f;
	private float life;
	private float headAngleOffset = 0f;
	/**
	 * Ranges 0..1 and sets how far the head pitch follows the ground; it fades over 15 steps
	 * during turns.
	 */
	private float zDiffMultiplier = 1f;
	private boolean disintegrating = false;
	private float damageTimer = 0f;
	
	int state = STAND;
	double frame = 0, lastFrame = 0;
	/**
	 * Animation blend factor, reset to 0 when entering or leaving WALK and back at 1 after 12
	 * steps.
	 */
	float interp = 1f;
	
	private boolean isTargetable;
	private float disintegrated = 0f;
	private boolean active = false;
	private boolean hostile = true;
	/**
	 * 1 while rising, 0 once fully up, -1 while sinking; spawned tracks progress from 0 to 1.
	 */
	private int spawning = 1;
	private float spawned = 0f;
	
	private static int totalContribution = 0;
	private int myContribution = 0;
	private ArmListener armListener;
	
	public TankMinion(V3D position) {
		super(position, 65792);
		this.life = maxLife;
		gravity = V3D.ZERO;
		// The hum is started only when no other instance is contributing to it.
		if (totalContribution == 0) Audio.loop("evilHum1", null, 0, null, 1.0);
		clubLight = GFX.requestLight(this, 0.5f, 1f);
		GFX.setLightColor(clubLight, this, new float[]{0.8f, 0.7f, 0.6f});
		GFX.setLightAttenuation(clubLight, this, 0.3f, 0.00025f, 0.000025f);
		
		AttackTarget.add(this);
		isTargetable = true;
		mass = 4.0;
		radius = 32;
		scale = 35.661217f;
		
		armature = Armature.get("tankMinion.bvh");
		// Armatures are shared, so a soft copy is taken when another instance already holds this
		// one; the model below follows the same rule.
		if (armature.isInUse) armature = armature.softCopy();
		armature.isInUse = true;
		master = armature.getBone("Master");
		// step() writes these bones' postMatrix directly every step.
		master.postMatrixMode = 1;
		head = armature.getBone("Head");
		head.postMatrixMode = 1;
		head.relativeUnits = false;
		arm = armature.getBone("Arm2");
		
		model = Model.get("tankMinion.obj", armature, null);
		if (model.isInUse) model = model.softCopy(armature, null);
		model.setArmature(armature);
		model.isInUse = true;
		
		// Auxiliary target stacked above the sphere, so hits on the upper body count; its radius
		// is 96 - 32 = 64, and hits on it come back to this object.
		upperBody = new AuxTarget(position.clone(), this, 1, isTargetable, true);
		upperBody.radius = vRadius - radius;
		upperBody.scale = (float) upperBody.radius;
		upperBody.setHitListener(this);
	}

	public void step() {		
		// While not sinking, the contribution climbs by 1 per step up to 100, and sinking or
		// disintegrating drains it by 2. An attack before frame 200 pushes it past 100, and
		// otherwise anything above 100 drains by 2.
		if (spawning != -1 && myContribution < 100) contributeVolume(1);
		if ((spawning == -1 || disintegrating) && myContribution > 0) contributeVolume(-2);
		if (state == ATTACK && frame < 200) contributeVolume(1);
		else if (myContribution > 100) contributeVolume(-2);
		if (spawning != 0) {
			// rise out of (or sink into) the ground while spawning/despawning
			speed.set(0, 0, 0);
			if (state == WALK) setState(STAND);
			// Height is the ground plus (-2 + spawned*2.41)*96: 192 below the ground at spawned 0,
			// about 39 above it at 1.
			pos.p[2] = World.me.getGround(pos.x(), pos.y(), pos.z() + 192 + 128) + (-2 + spawned * 2.41) * vRadius;
			// Rising or sinking takes 100 steps; at -1 the value falls until it drops below 0 and
			// the entity is destroyed.
			spawned += spawning / 100f;
			if (spawned >= 1) {
				spawned = 1;
				spawning = 0;
				// Collisions and gravity are switched on only once the entity is fully up.
				World.me.addCollisionListener(this);
				active = true;
				gravity = Main.gravity;
			}
			if (spawned < 0) destroy();
		}
		// Bearing to the player relative to facing, wrapped into [-π, π].
		double angleToPlayer = Calc.dir(pos.p[0], pos.p[1], Player.me.pos.p[0], Player.me.pos.p[1]) - angle;
		while (angleToPlayer > Math.PI) angleToPlayer -= 2 * Math.PI;
		while (angleToPlayer < -Math.PI) angleToPlayer += 2 * Math.PI;
		lastFrame = frame;
		frame++;
		// End of the current state's range. For example WALK runs frames 40..79, so at frame 80 a
		// new state is chosen.
		if (frame >= state * 40 + (state == ATTACK ? 80 : 40)) {
			// Turn animations rotate a quarter turn, so the facing angle is only updated when the
			// turn ends, and the bearing is shifted to match.
			if (state == TURNLEFT) {
				angle += Math.PI / 2;
				angleToPlayer -= Math.PI / 2;
				if (angleToPlayer < -Math.PI) angleToPlayer += 2 * Math.PI;
			} else if (state == TURNRIGHT) {
				angle -= Math.PI / 2;
				angleToPlayer += Math.PI / 2;
				if (angleToPlayer > Math.PI) angleToPlayer -= 2 * Math.PI;
			}
			if (hostile && active) {
				// Past 60° it turns; within 4.5*scale (about 160 units) it alternates ATTACK and
				// STAND; otherwise it walks.
				if (angleToPlayer > Math.PI / 3) {
					setState(TURNLEFT);
				} else if (angleToPlayer < -Math.PI / 3) {
					setState(TURNRIGHT);
				} else if (Calc.dist(pos.p[0], pos.p[1], Player.me.pos.p[0], Player.me.pos.p[1]) 
						< 4.5 * scale) {
					if (state == ATTACK) setState(STAND);
					else setState(ATTACK);
				} else {
					setState(WALK);
				}
			} else {
				setState(STAND);
			}
		}
		if (state == WALK) {
			// Footstep sounds fire once, when frame crosses a fixed point inside the state's
			// range.
			if (frame >= 55 && lastFrame < 55) playStepSound(0);
			if (frame >= 75 && lastFrame < 75) playStepSound(1);
			// While walking it steers by at most 1.5° per step and moves 0.05*scale (about 1.8
			// units) along its facing.
			if (angleToPlayer > Math.PI / 120) {
				angle += Math.PI / 120;
			} else if (angleToPlayer < -Math.PI / 120) {
				angle -= Math.PI / 120;
			}
			pos.p[0] += 0.05 * scale * Math.cos(angle);
			pos.p[1] -= 0.05 * scale * Math.sin(angle);
		}
		if (state == TURNRIGHT) {
			if (frame >= 95 && lastFrame < 95) playStepSound(0);
			if (frame >= 112 && lastFrame < 112) playStepSound(1);
		}
		if (state == TURNLEFT) {
			if (frame >= 135 && lastFrame < 135) playStepSound(0);
			if (frame >= 152 && lastFrame < 152) playStepSound(1);
		}
		// Outside turns the head yaw is clamped to ±60°; during turns the head is centered and
		// zDiffMultiplier fades out.
		if (state != TURNLEFT && state != TURNRIGHT) {
			if (zDiffMultiplier < 1) {
				zDiffMultiplier +=  2f / 30f;
			} else zDiffMultiplier = 1;
			if (angleToPlayer < -Math.PI / 3) angleToPlayer = -Math.PI / 3;
			if (angleToPlayer > Math.PI / 3) angleToPlayer = Math.PI / 3;
		} else {
			if (zDiffMultiplier > 0) {
				zDiffMultiplier -= 2f / 30f;
			} else zDiffMultiplier = 0;
			angleToPlayer = 0;
		}
		// From frame 203 on, late in the attack, the head yaw stays fixed; before that it moves
		// 1/16 of the way to the target each step.
		if (frame < 203) {
			headAngleOffset = (float) ((headAngleOffset * 15 + angleToPlayer * 1) / 16);
		}
		// Writes a rotation about z for the facing angle into the master bone.
		float h = (float) Math.cos(angle);
		float v = (float) -Math.sin(angle);
		master.postMatrix[0][0] = v;
		master.postMatrix[1][0] = -h;
		master.postMatrix[2][0] = 0;
		master.postMatrix[0][1] = h;
		master.postMatrix[1][1] = v;
		master.postMatrix[2][1] = 0;
		master.postMatrix[0][2] = 0;
		master.postMatrix[1][2] = 0;
		master.postMatrix[2][2] = 1;
		
		// orient the head towards the ground ahead of it
		double mag = 5 * scale;
		h = (float) Math.cos(angle + headAngleOffset);
		v = (float) -Math.sin(angle + headAngleOffset);
		V3D fX = World.me.getGroundV3D(pos.p[0] + h * mag, pos.p[1] + v * mag, 
				pos.p[2] + mag, 0);
		if (fX.p[2] < pos.p[2] - radius - mag)
			fX.p[2] = pos.p[2] - radius - mag;
		if (fX.p[2] > pos.p[2] - radius + mag)
			fX.p[2] = pos.p[2] - radius + mag;
		fX.sub(pos).add(0, 0, radius);
		// Removes part of the pitch, scaled by 1 - zDiffMultiplier, so during turns the head looks
		// level.
		fX.add(0, 0, -fX.p[2] * (1 - zDiffMultiplier)).normalize();
		// fY is horizontal and perpendicular to the look direction, and fZ completes the frame;
		// the columns become -fY, fX, fZ.
		V3D fY = new V3D(-v, h, 0);
		V3D fZ = fX.createCross(fY);
		// blend the new head orientation with the previous one
		head.postMatrix[0][0] = (head.postMatrix[0][0] * mm + 1 * (float) (-fY.p[0])) / (mm + 1);
		head.postMatrix[1][0] = (head.postMatrix[1][0] * mm + 1 * (float) (-fY.p[1])) / (mm + 1);
		head.postMatrix[2][0] = (head.postMatrix[2][0] * mm + 1 * (float) (-fY.p[2])) / (mm + 1);
		head.postMatrix[0][1] = (head.postMatrix[0][1] * mm + 1 * (float) (fX.p[0])) / (mm + 1);
		head.postMatrix[1][1] = (head.postMatrix[1][1] * mm + 1 * (float) (fX.p[1])) / (mm + 1);
		head.postMatrix[2][1] = (head.postMatrix[2][1] * mm + 1 * (float) (fX.p[2])) / (mm + 1);
		head.postMatrix[0][2] = (head.postMatrix[0][2] * mm + 1 * (float) (fZ.p[0])) / (mm + 1);
		head.postMatrix[1][2] = (head.postMatrix[1][2] * mm + 1 * (float) (fZ.p[1])) / (mm + 1);
		head.postMatrix[2][2] = (head.postMatrix[2][2] * mm + 1 * (float) (fZ.p[2])) / (mm + 1);
		mm = 4;

		// Green and blue drop to 0 right after a heavy hit (timer 16) and to 0.5 after a light one
		// (timer 8), tinting the body red.
		color[1] = 1 - damageTimer / 16;
		color[2] = color[1];
		if (damageTimer > 0) {
			damageTimer--;
		} else {
			damageTimer = 0;
		}
		if (interp < 1) {
			interp += 1f / 12f;
		} else interp = 1;
		armature.computeFrame((int) frame, interp, false);
		AttackTarget.collisions(this);
		super.step();
		// Placed after super.step() so the upper target follows this step's move; its center sits
		// 192 - 32 - 64 = 96 above pos.
		upperBody.pos.set(pos).add(0, 0, 192 - radius - upperBody.radius);
		if (disintegrating) {
			// Effects spawn only on steps where Scene.fourstage is 0.
			if (Scene.fourstage == 0) {
				Smoke smoke = new Smoke(pos.clone().add(vRadius * (Math.random() - 0.5) / 2,
						vRadius * (Math.random() - 0.5) / 2, vRadius * (Math.random() * 2 - 0.75)));
				smoke.duration = 80;
				smoke.xScale = 0.8f;
				smoke.yScale = 0.8f;
				smoke.maxAlpha = 1 - disintegrated;
				smoke.speed.add(speed, 0.25);
				smoke.color = GFX.BLACK.clone();
			}
			if (Scene.fourstage == 0) {
				Explosion explosion = new Explosion(pos.clone().add((Math.random() - 0.5) * radius * 2, 
						(Math.random() - 0.5) * radius * 2, (Math.random() - 0.33) * radius * 3), 3, false);
				System.arraycopy(GFX.YELLOW, 0, explosion.color, 0, 4);
				Audio.play("explosion2", pos, 1.0, speed, 1.0);
			}
			// Disintegration lasts 60 steps, and the smoke alpha fades as 1 - disintegrated.
			disintegrated += 1f / 60f;
			if (disintegrated >= 1) {
				destroy();
			}
		}
		World.me.shadows().addShadow(this, 40);
		if (lastArmEndPoint != null) {
			World.me.shadows().addShadow(this, lastArmEndPoint.clone().sub(pos), 20);
		}
	}
	
	public void endStep() {		
		// The base is raised by vRadius - radius, the same offset render() uses for the model.
		c1.set(pos).add(arm.currentPosition[0] * scale, arm.currentPosition[1] * scale, 
				arm.currentPosition[2] * scale);
		c1.p[2] += vRadius - radius;
		double lx = 2.56 * scale;
		double ly = 0.64 * scale;
		double lz = -0.24 * scale;
		// The tip sits at a fixed offset in the arm bone's local axes, scaled; for example
		// 2.56*35.66 gives about 91 units along the bone.
		c2.set(c1).add(arm.units[0][0] * lx + arm.units[0][1] * ly + arm.units[0][2] * lz, 
				arm.units[1][0] * lx + arm.units[1][1] * ly + arm.units[1][2] * lz, 
				arm.units[2][0] * lx + arm.units[2][1] * ly + arm.units[2][2] * lz);
		// frame only reaches 199..206 inside ATTACK, since every other state stays below 160.
		boolean danger = frame >= 199 && frame < 207;
		boolean collision = Player.me.collisionRoundedCylinder(this, c1, V3D.ZERO, (danger ? 0.9 : 0.4) * scale, c2, V3D.ZERO, (danger ? 1 : 0.8) * scale, 
				0, 0, frame < 199, (byte) -1);
		if (collision && danger && !Player.me.isInvulnerable()) {
			// Knockback points from the minion to the player with the vertical part flipped.
			Player.me.hit(7, c0.set(Player.me.pos).sub(pos).add(0, 0, -2 * c0.p[2]).normalize(), 16);
			new Smash(Player.me.pos.clone(), GFX.RED, 7);
		}
		// The impact fires once, when frame crosses 204.
		if (state == ATTACK && frame >= 204 && lastFrame < 204) {
			Camera.me.shakeScreen(30);
			Audio.play("clank", pos, 1.0, speed, 1.0);
			for (int i = 0; i < 16; i++) 
				new RockParticle(c2.clone().add((Math.random() - 0.5) * 32, (Math.random() - 0.5) * 32, 0), GFX.BLACK, 0.5f);
			if (armListener != null) armListener.hit(c2.clone());
		}
		if (lastArmEndPoint != null) {
			// Spawns 8 to 15 fire particles spread between the tip and the base; f can be as low
			// as -0.3, and their speed carries part of the tip's movement since the last step.
			int n = 8 + (int) (Math.random() * 8);
			for (double i = 0; i < 1; i += 1.0 / n) {
				float f = (float) (i * i * Math.random() - 0.15 - 0.15 * Math.random());
				float r = 32 * (1 - f);
				V3D addV = new V3D((Math.random() - 0.5) * r, (Math.random() - 0.5) * r, 
						(Math.random() - 0.5) * r);
				FireParticle fp = new FireParticle(c2.clone().makeAverage(c1, f).add(addV), 
						2 - f);
				fp.color[1] = color[1];
				fp.color[2] = color[2];
				fp.imageSpeed *= 1 + addV.len() / r;
				fp.speed.add(c2.clone().sub(lastArmEndPoint), (1 - f) / 2);
			}
			// Updated after the particles so the speed above uses the previous tip position.
			lastArmEndPoint.set(c2);
		} else {
			lastArmEndPoint = c2.clone();
		}
	}
	
	private void playStepSound(int i) {
		Audio.play("rock", pos, 0.4 - 0.2 * i + Math.random() * 0.1, speed, 0.5 + 0.2 * i + Math.random() * 0.2);		
	}
	
	private void contributeVolume(int vol) {
		myContribution += vol;
		totalContribution += vol;
		// Hum speed is 0.5 + total/300, limited to [0, 1.5]; for example one fully risen minion at
		// 100 gives about 0.83.
		Audio.speed("evilHum1", null, Calc.limit(0.5 + totalContribution / 300.0, 0, 1.5));
		Audio.position("evilHum1", null, Calc.limit(totalContribution / 300.0, 0, 1));
	}
	
	private void setState(int newState) {
		// The blend resets only when crossing into or out of WALK.
		if ((state == WALK) ^ (newState == WALK)) interp = 0;
		// After a quarter turn the head snaps to its new orientation instead of blending from the
		// old facing.
		if (state == TURNLEFT || state == TURNRIGHT) mm = 0;
		state = newState;
		frame = 40 * state;
	}
	
	/**
	 * Has no effect while sinking or when already disintegrating.
	 */
	public void disintegrate() {
		if (spawning != -1 && !disintegrating) {
			isTargetable = false;
			upperBody.isTargetable = false;
			if (Player.me.target == this) Player.me.target = null;
			Explosion explosion = new Explosion(pos, 3, false);
			System.arraycopy(GFX.YELLOW, 0, explosion.color, 0, 4);
			Audio.play("explosion2", pos, 1.0, speed, 1.0);
			active = false;
			disintegrating = true;
		}
	}

	@Override
	public void destroy() {
		if (clubLight != -1) GFX.freeLight(clubLight, this);
		super.destroy();
		model.isInUse = false;
		armature.isInUse = false;
		// Removes this instance's remaining share of the hum and stops the hum when no share is
		// left.
		totalContribution -= myContribution;
		if (totalContribution == 0) Audio.stop("evilHum1");
	}
	
	public void render() {
		// Skips drawing on blink steps, so a disintegrating body flickers.
		if (disintegrating && Scene.blink != 0) return;
		GL2 gl = GFX.gl;
		model.updateToArmature();
		gl.glPushMatrix();
		gl.glTranslated(pos.p[0], pos.p[1], pos.p[2] + vRadius - radius);
		gl.glScaled(scale, scale, scale);
		float[] rp = new float[3];
		float[] wm = new float[16];
		Material body = Mtllib.getMaterial("minion.mtl", "MinionSkin");
		float[] em = body.emitColor;
		float[] dc = body.diffuseColor;
		float[] ac = body.ambientColor;
		// The shared skin material takes this entity's color only for this draw and is restored
		// afterwards.
		body.emitColor = color;
		body.diffuseColor = color;
		body.ambientColor = color;
		model.render();
		body.emitColor = em;
		body.diffuseColor = dc;
		body.ambientColor = ac;
		if (armored) {
			gl.glPushMatrix();
			armature.getBone("Leg.R").transformTo(rp, wm);
			armorFootR.render();
			gl.glPopMatrix();
			// The mirrored left-side parts flip the triangle winding, so culling is swapped around
			// them.
			GFX.swapCullFace();
			gl.glPushMatrix();
			armature.getBone("Leg.L").transformTo(rp, wm);
			gl.glScalef(-1, 1, 1);
			armorFootR.render();
			gl.glPopMatrix();
			gl.glPushMatrix();
			armature.getBone("Thigh.L").transformTo(rp, wm);
			gl.glScalef(-1, 1, 1);
			armorHipR.render();
			gl.glPopMatrix();
			GFX.swapCullFace();
			gl.glPushMatrix();
			armature.getBone("Thigh.R").transformTo(rp, wm);
			armorHipR.render();
			gl.glPopMatrix();
			gl.glPushMatrix();
			armature.getBone("Back").transformTo(rp, wm);
			armorCodPieceR.render();
			gl.glPopMatrix();
			gl.glPushMatrix();
			armature.getBone("Head").transformTo(rp, wm);
			armorHead.render();
			gl.glPopMatrix();
		}
		gl.glPopMatrix();
	}
	
	public boolean isTargetable() {
		return isTargetable;
	}
	
	public int getHardness() {
		return 3;
	}
	
	public AttackTarget.Hit hit(float damage, V3D direction, double impact) {
		// Armor blocks the hit completely: no damage and no knockback.
		if (armored) return AttackTarget.Hit.ARMORED;
		// Heavy hits (damage 3 or more) push harder and add a lift; for example 50 life survives
		// seven 7-damage hits.
		if (damage >= 3) {
			speed.add(direction, impact / 3 / direction.len());
			speed.add(z, 0.5);
			damageTimer = 16;
		} else {
			speed.add(direction, impact / 6 / direction.len());
			damageTimer = 8;
		}
		life -= damage;
		if (life <= 0) {
			disintegrate();
		}
		return AttackTarget.Hit.TRUE;
	}
	
	public AttackTarget.Hit hit(SphereEntity attacker, float damage, V3D direction, double impact) {
		return hit(damage, direction, impact);
	}
	
	public boolean canCollideWith(Object o) {
		// Keeps the body from colliding with its own upper target.
		return o != upperBody;
	}

	public float getLife(SphereEntity attacker) {
		return life;
	}

	public float getMaxLife(SphereEntity attacker) {
		return maxLife;
	}
	
	public float getLife() {
		return life;
	}

	public float getMaxLife() {
		return maxLife;
	}

	@Override
	public void despawn() {
		if (spawning != -1 && !disintegrating) {
			isTargetable = false;
			upperBody.isTargetable = false;
			Player.me.unsetTarget(this);
			active = false;
			GuardianEntranceEffect effect = new GuardianEntranceEffect(World.me.getGroundV3D(pos.p[0], 
					pos.p[1], pos.p[2] + 128, 0), 96);
			effect.duration = 100;
			spawning = -1;
			World.me.removeCollisionListener(this);
			gravity = V3D.ZERO;
		}
	}
	
	public void unassignLight(int i) {
		// Called when the light is taken away, so destroy() won't free it again.
		if (i == clubLight) clubLight = -1;
	}
	
	@Override
	public boolean isHostile() {
		return true;
	}
	
	public void setArmored(boolean value) {
		this.armored = value;
	}
	
	public void setArmListener(ArmListener listener) {
		this.armListener = listener;
	}
	
	@Override
	public void getLightVector(float[] lightVector, int offset, int index) {
		// Places the club light at the last tip's offset from pos, added to iPos().
		V3D ip = iPos().add(lastArmEndPoint).sub(pos);
		ip.toFloat(lightVector, offset);
	}
	
	/**
	 * Receives a copy of the club tip position on each impact frame.
	 */
	public interface ArmListener {
		public void hit(V3D location);
	}
	
}
