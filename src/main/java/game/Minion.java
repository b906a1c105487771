/*
 * A hostile pony enemy that is launched upward on creation, then chases, circles, attacks and
 * dodges the player, and fades out in smoke once killed or drowned. The constructor registers it
 * as an attack target, launches it and starts it in a tumbling state. Each step() runs the chase,
 * threat and dodge logic only after it starts falling and turns active. hit() lowers life and
 * stuns it, and despawn() starts a disintegration that step() advances until destroy() frees its
 * light. When lit, it owns a light slot and render() draws flickering electric arcs to the ground
 * behind it.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.environment.World;
import game.particles.Explosion;
import game.particles.Smash;
import game.particles.Smoke;

import graphics.Bone;
import graphics.GFX;
import graphics.LightUser;
import graphics.Material;
import graphics.Mtllib;

import main.Scene;

import mechanics.AttackState;
import mechanics.AttackTarget;
import mechanics.PonyData;

import util.Calc;
import util.V3D;

public class Minion extends Pony implements AttackTarget.Target, LightUser {
	private boolean rising;
	private boolean active;
	/**
	 * Disintegration progress from 0 to 1. It fades the smoke alpha and calls destroy() on
	 * reaching 1.
	 */
	private double disintegrated = 0;
	private boolean disintegrating;
	protected float life;
	public final float maxLife = 12f;
	private double targetX;
	private double targetY;
	/**
	 * threatTimer builds while the player threatens this minion, and a dodge fires once it reaches
	 * threatMax (12).
	 */
	protected float threatTimer, threatMax;
	/**
	 * idleTimer counts up to idleMax before moving off, and counts down at the destination before
	 * choosing an attack.
	 */
	protected float idleTimer, idleMax;
	protected float noDodgeTimer, noDodgeMax;
	/**
	 * Divides squared speed to damp steering: at speed 8 with throttle 32 the factor is
	 * 1/(1+64/32) = 1/3.
	 */
	protected int throttle;
	private double stunTimer;
	/**
	 * Scales stun length by damage: damage 4 gives 16*4/2 = 32 steps, and damage 2 also gives 16*2
	 * = 32.
	 */
	private double stunMultiplier = 16;
	private boolean isTargetable;
	/**
	 * -1 means no light slot is held. unassignLight() also resets it to -1.
	 */
	private int myLight = -1;
	/**
	 * Starts at -1, so the first step that rolls zero beams still sets the dim light colour, since
	 * prevBeams != 0.
	 */
	int beams = -1;
	private final boolean lit;
	public Minion(V3D pos, PonyData appearance, boolean lit) {
		super(pos, appearance);
		this.lit = lit;
		this.life = 12f;
		this.frame = 0;
		this.targetX = pos.x();
		this.targetY = pos.y();
		this.threatTimer = 0;
		this.threatMax = 12f;
		this.stunTimer = 0;
		this.idleMax = 0;
		this.throttle = 32;
		this.noDodgeMax = 0f;
		this.noDodgeTimer = 0f;
		if (lit) {
			this.myLight = GFX.requestLight(this, 0.25f, 1f);
		}
		isTargetable = false;
		rising = true;
		active = false;
		// State 11 with a dodge roll: rollAmount spreads one full turn over rollTime + 2 = 17
		// steps, and the upward speed of 12 keeps it inactive until it starts to fall.
		setState(11);
		rollTime = 15f;
		dodgeRoll = true;
		rollAxis = c5.setCross(z, speed).normalize().toFloat();
		rollAmount = (float) (Math.PI * 2f / (rollTime + 2f));
		speed.set(0, 0, 12);
		AttackTarget.add(this);
	}
	@Override
	public void step() {
		if (disintegrating) {
			// Smoke spawns only on frames where Scene.blink is 0, and its alpha drops as
			// disintegration advances.
			if (Scene.blink == 0) {
				Smoke smoke = new Smoke(pos.clone().add(
						stdRadius * (Math.random() - 0.5),
						stdRadius * (Math.random() - 0.5),
						stdRadius * (Math.random() - 0.5)));
				smoke.duration = 60;
				smoke.xScale = 0.6f;
				smoke.yScale = 0.6f;
				smoke.maxAlpha = 1f - (float) disintegrated;
				smoke.speed.add(speed, 0.25);
				smoke.color = GFX.BLACK.clone();
			}
			// Adding 2/60 per step reaches 1 after 30 steps.
			disintegrated += 2d / 60d;
			if (disintegrated >= 1) destroy();
		}
		stepHeadRotation();
		// Collisions are checked only once it stops rising.
		if (!rising) AttackTarget.collisions(this);
		if (active) {
			if (this.isAttacking()) {
				// Face the player in the horizontal plane by removing the z component of the
				// difference vector.
				targetVector.set(Player.me.pos).sub(pos).add(z, -z.dot(targetVector)).normalize();
			} else {
				// Standoff distance is 48 beyond touching. The goal point changes only while
				// farther than reach, so it stays fixed once the minion is close.
				double reach = this.radius + Player.me.radius + 48;
				if (Calc.dist(pos.x(), pos.y(), Player.me.pos.x(), Player.me.pos.y()) > reach) {
					double dir = Calc.dir(pos.x(), pos.y(), Player.me.pos.x(), Player.me.pos.y());
					targetX = Player.me.pos.x() + Math.cos(dir) * reach;
					targetY = Player.me.pos.y() - Math.sin(dir) * reach;
				}
				// Moves only if more than reach + 8 from the player and more than 4 (Manhattan)
				// from the goal. The 8-unit band keeps it from jittering at the boundary.
				if (Calc.dist(pos.x(), pos.y(), Player.me.pos.x(), Player.me.pos.y()) > reach + 8
					&& Calc.manDist(pos.x(), pos.y(), targetX, targetY) > 4d) {
					if (idleTimer >= idleMax) {
						targetVector.set(targetX - pos.x(), targetY - pos.y(), 0);
						// Above speed 4, subtracting 32 times the speed steers against current
						// drift before the vector is flattened, normalized and damped by throttle.
						if (speed.len() > 4) targetVector.add(speed, -32);
						targetVector
								.add(z, -z.dot(targetVector))
								.normalize()
								.multiply(1d / (1d + speed.sqLen() / throttle));
						// Resets to idleMax so the countdown at the destination starts full.
						this.idleTimer = idleMax;
					} else {
						targetVector.set(V3D.ZERO);
						this.idleTimer++;
					}
				} else {
					// We're at our destination.
					if (speed.dot(c5.set(Player.me.pos).sub(pos).normalize()) > 4) {
						// Speeding towards the player. Brake.
						targetVector.set(speed).multiply(-1 / speed.len());
					} else {
						// Coming to a stop
						if (vX.dot(c5.set(Player.me.pos).sub(pos).normalize()) < 0.5) {
							// Turn towards the player.
							targetVector.set(Player.me.pos).sub(pos).add(z, -z.dot(targetVector)).normalize();
						} else {
							targetVector.set(V3D.ZERO);
							// When the idle countdown runs out, it picks at random, evenly,
							// between attack 3 without hold and attack 0 with hold.
							if (this.idleTimer <= 0) {
								if (Math.random() < 0.5) {
									this.attackNum = 3;
									this.attackHold = false;
								} else {
									this.attackNum = 0;
									this.attackHold = true;
								}
								idleTimer = 0;
							} else {
								this.idleTimer --;
							}
						}
					}
				}
			}
			
			boolean dashingDetected = false;
			AttackState ats;
			// A player dash (dashTimer under 20) or state 29 is treated as attack state 29.
			if (Player.me.dashTimer < 20 || Player.me.state == 29) {
				dashingDetected = true;
				ats = AttackState.get(29);
			} else {
				ats = AttackState.get(Player.me.state);
			}
			// Threat counts only when the player faces this minion and it can dodge or is in state
			// 16. It must also be within radius plus blastRadius times 2.5, or times 4 when
			// dashing: with radius 10 and blastRadius 20 that is 60, or 90.
			if (
				ats != null
				&& c5.set(pos).sub(Player.me.pos).normalize().dot(Player.me.vX) > 0
				&& (this.canDodge() || this.state == 16)
				&& (pos.distance(Player.me.pos) < this.radius + ats.blastRadius * (dashingDetected ? 4 : 2.5))
				&& (Player.me.isAttacking() || Player.me.state == 25 || dashingDetected)
			) {
				// A dash adds 4 per step and reaches threatMax in 3 steps instead of 12.
				if (Player.me.dashTimer < 20) {
					this.threatTimer += 4;
				} else {
					this.threatTimer++;
				}
			} else {
				// Decays by 8 per step. A value that goes negative is clamped to 0 on the next
				// step.
				if (this.threatTimer > 0) {
					this.threatTimer -= 8;
				} else {
					this.threatTimer = 0;
				}
			}
			
			if (stunTimer > 0) {
				stunTimer--;
				// Green and blue drop while stunned: at stunTimer 16, 1/1.25 - 0.25 = 0.55. From
				// 64 upward the shade clamps to 0, fully red.
				float shade = (float) Calc.limit(1/(1+stunTimer/64d) - stunTimer/64d, 0, 1);
				Calc.fill(this.color, 1, shade, shade, 1);
			} else {
				stunTimer = 0;
				Calc.fill(this.color, 1, 1, 1, 1);
			}
			if (
				this.threatTimer >= this.threatMax
				&& stunTimer == 0 && this.canDodge()
				&& noDodgeTimer <= 0
			) {
				this.threatTimer = 0;
				if (Player.me.dashTimer < 20 || Player.me.state == 29) {
					// Against a dash it dodges sideways, perpendicular to the player-to-minion
					// line and flipped against the player's facing. Otherwise it dodges along that
					// line relative to z.
					targetVector.setFromToOrthogonal(Player.me.pos, pos, z).normalize();
					targetVector.setCross(z);
					if (targetVector.dot(Player.me.vX) > 0) targetVector.multiply(-1);
				} else {
					targetVector.setFromToOrthogonal(Player.me.pos, pos, z).normalize();
				}
				this.noDodgeTimer = noDodgeMax;
				this.dodgeNum = 1;
				this.dodgeHold = false;
			}
		} else {
			targetVector.set(V3D.ZERO);
		}
		
		// When vertical speed first turns negative, it becomes active, targetable and a collision
		// listener. This happens exactly once, because rising stays false.
		if (rising && speed.p[2] < 0) {
			rising = false;
			isTargetable = true;
			active = true;
			World.me.addCollisionListener(this);
			idleTimer = idleMax;
		}
		if (lit) {
			int prevBeams = beams;
			// Product of three randoms times 6, scaled by green, so stunned minions spark less.
			// Randoms 0.9, 0.8 and 0.5 give 2.16, so 2 beams and a quadratic term of 0.00015 +
			// 0.0005/3 ≈ 0.000317.
			beams = (int)(this.color[1] * Math.random() * Math.random() * Math.random() * 6);
			if (beams > 0) {
				GFX.setLightColor(myLight, this, new float[]{0.85f, 0.85f, 0.85f});
				GFX.setLightAttenuation(myLight, this, 0.3f, 0.0f, 0.00015f + (0.0005f / (1 + beams)));
			} else if (prevBeams != 0) {
				GFX.setLightColor(myLight, this, new float[]{0.4f, 0.4f, 0.2f});
				GFX.setLightAttenuation(myLight, this, 0.3f, 0.0f, 0.00015f);
			}
		}
		if (this.noDodgeTimer > 0) {
			noDodgeTimer--;
			if (noDodgeTimer <= 0) noDodgeTimer = 0;
		}
		
		// Pony's step runs after this frame's target vector and timers are set.
		super.step();
	}
	@Override
	public void destroy() {
		if (myLight != -1) {
			GFX.freeLight(myLight, this);
		}
		super.destroy();
	}
	@Override
	protected void triggerSwimming() {
		despawn();
	}
	@Override
	public void despawn() {
		// The guard makes despawn act once. Removal then proceeds through the disintegration in
		// step().
		if (!disintegrating) {
			isTargetable = false;
			if (Player.me.target == this) Player.me.target = null;
			Explosion expl = new Explosion(pos, 2, false);
			System.arraycopy(GFX.YELLOW, 0, expl.color, 0, 4);
			Audio.play("explosion2", pos, 1, speed, 1);
			active = false;
			disintegrating = true;
		}
	}

	@Override
	protected int impact(String boneName, double radius, float damage) {
		int hit = 0;
		// Bone position, scaled and offset by pos, is tested against 0.7 of the summed radii. With
		// radius 10 and player radius 20 the limit is 21, and damage 3 gives knockback 3*3/3 = 3.
		Bone bone = armature.getBone(boneName);
		c5.set(pos).add(
			this.scale * bone.currentPosition[0],
			this.scale * bone.currentPosition[1],
			this.scale * bone.currentPosition[2]);
		// c5 is a reused scratch vector, so Smash gets a clone.
		V3D position = c5;
		if (Player.me.pos.distance(position) < (radius + Player.me.radius) * 0.7) {
			new Smash(position.clone(), GFX.RED, damage);
			Player.me.hit(damage, vX, damage * damage / 3f);
			hit = 1;
		}
		return hit;
	}
	protected void stepHeadRotation() {
		V3D headUp = new V3D();
		V3D diffVector = new V3D();
		V3D flat = new V3D();
		// The head turns toward lookAt projected onto the plane of the master bone's up axis. The
		// angle is signed by which side of the back bone it lies on.
		lookAt.makeAverage(Player.me.pos, .5);
		headUp
			.set(master.units[0][2], master.units[1][2], master.units[2][2])
			.normalize();
		diffVector.set(lookAt).add(this.pos, -1);
		double headDot = headUp.dot(diffVector);
		flat.set(lookAt).add(headUp, -headDot).add(this.pos, -1);
		double diff = new V3D(-back.units[0][1], -back.units[1][1], -back.units[2][1])
				.angle(flat)
			* Math.signum(new V3D(-back.units[0][0], -back.units[1][0], -back.units[2][0]).dot(flat));
		// While in state 8 or 5, turning shrinks as speed grows.
		if (state == 8 || state == 5) diff /= 1 + speed.len() / 2;
		if (state == 11 || this.isAttacking() || state == 10 || state == 15) {
			headRotZ /= 1.1;
		} else {
			// Smooths the turn: 5/6 of the old rotation plus 1/6 of -0.66 times the new angle.
			headRotZ = (float)((headRotZ * 5 - diff * 1 * 0.66) / 6);
		}
		this.neck.postMatrixMode = 1;
		// Stun tilts the neck by up to 0.1 and reduces its turn.
		this.neck.postMatrix = Calc
				.makeXYZMatrix(
						(float) Calc.limit(this.stunTimer / 128d, 0d, 0.1d),
						0f,
						headRotZ / 2f / (1f + (float) stunTimer / 8),
						this.mirror);
		this.head.postMatrixMode = 1;
		this.head.copyPostMatrix(this.neck.postMatrix);
	}
	@Override
	public void render() {
		if (disintegrating) {
			// Skipping blink frames makes the disintegrating body flicker.
			if (Scene.blink != 0) return;
		}
		GL2 gl = GFX.gl;
		if (lit) {
			int beams = this.beams;
			// Line width falls with distance. Below 1, the beam count shrinks with it: width 0.5
			// turns 3 beams into 1.
			double width = Scene.width * 0.75 / (pos.distance(Camera.me.fromPos()));
			if (width < 1) {
				beams = (int)(beams * width);
				width = 1;
			}
			if (beams > 0 && width > 0) {
				gl.glDisable(GL2.GL_LIGHTING);
				V3D src = c5;
				double forward = 0.43;
				double up = 0.14;
				// Arc source sits on the hip, offset along its forward and up axes.
				src.set(
					pos.p[0] + (hip.currentPosition[0]+hip.units[0][1]*forward + hip.units[0][2]*up)*this.scale,
					pos.p[1] + (hip.currentPosition[1]+hip.units[1][1]*forward + hip.units[1][2]*up)*this.scale,
					pos.p[2] + (hip.currentPosition[2]+hip.units[2][1]*forward + hip.units[2][2]*up)*this.scale);
				// Arc end is the ground point 1.5 radii behind along sVX.
				V3D dst = World.me.getGroundV3D(
					pos.p[0] - (sVX.p[0] * (radius * 1.5)),
					pos.p[1] - (sVX.p[1] * (radius * 1.5)),
					pos.p[2] + radius,
					2);
				int steps = 6;
				double diameter = 24;
				int texture;
				V3D current = c2;
				gl.glLineWidth((int)Math.max(1, width));
				for (int j = 0; j < beams; j++) {
					double rand = Math.random();

					// 1% of arcs are cyan, about 49% orange-yellow, and the rest pale yellow.
					if (rand < 0.01) {
						gl.glColor3d(
							0,
							0.9 + 0.1 * Math.random(),
							0.9 + 0.1 * Math.random());
					} else if (rand < 0.5) {
						gl.glColor3d(
							1,
							0.85 + 0.15 * Math.random(),
							0.66);
					} else {
						gl.glColor3d(
							1,
							1,
							0.80 + 0.20 * Math.random());
					}
					gl.glBegin(GL2.GL_LINE_STRIP);
					for (int i = 0; i <= steps; i ++) {
						double frac = (double)i/(double)steps;
						double spread = diameter*frac;
						// Linear blend plus a parabola 1-(1-2f)^2 that lifts the middle by radius
						// and is zero at both ends.
						current.set(src).multiply(1-frac).add(dst, frac);
						current.add(
							z,
							radius * (1-(1-frac*2)*(1-frac*2))
						);
						// The start is exact, the end jitters only along x and y, and middle
						// points add two jittered vertices each. Spread grows from 0 to 24.
						if (i == 0) {
							gl.glVertex3d(
								current.p[0],
								current.p[1],
								current.p[2]);
						} else if (i == steps) {
							current.add(x, (0.5 - Math.random()) * spread);
							current.add(y, (0.5 - Math.random()) * spread);
							gl.glVertex3d(
								current.p[0],
								current.p[1],
								current.p[2]);
						} else {
							gl.glVertex3d(
								current.p[0] + (0.5 - Math.random()) * spread,
								current.p[1] + (0.5 - Math.random()) * spread,
								current.p[2] + (0.5 - Math.random()) * spread);
							gl.glVertex3d(
								current.p[0] + (0.5 - Math.random()) * spread,
								current.p[1] + (0.5 - Math.random()) * spread,
								current.p[2] + (0.5 - Math.random()) * spread);
						}
					}
					gl.glEnd();


					// One of the first three texture frames is drawn as a spark of half-size 24 *
					// 0.33 = 7.92. The sign flip mirrors it on both axes.
					texture = GFX.tex("electric32").tex[(int)(Math.random()*3)];
					double halfW = diameter * 0.33;
					double halfH = diameter * 0.33;
					if (Math.random() < 0.5) {
						halfW *= -1;
						halfH *= -1;
					}
					gl.glEnable(GL2.GL_TEXTURE_2D);
					gl.glBindTexture(GL2.GL_TEXTURE_2D, texture);
					gl.glBegin(GL2.GL_TRIANGLE_STRIP);
						gl.glTexCoord2f(0,0);
						gl.glVertex3d(
							current.p[0] - halfW*x.p[0] - halfH*y.p[0],
							current.p[1] - halfW*x.p[1] - halfH*y.p[1],
							current.p[2] - halfW*x.p[2] - halfH*y.p[2]);
						gl.glTexCoord2f(1,0);
						gl.glVertex3d(
							current.p[0] + halfW*x.p[0] - halfH*y.p[0],
							current.p[1] + halfW*x.p[1] - halfH*y.p[1],
							current.p[2] + halfW*x.p[2] - halfH*y.p[2]);
						gl.glTexCoord2f(0,1);
						gl.glVertex3d(
							current.p[0] - halfW*x.p[0] + halfH*y.p[0],
							current.p[1] - halfW*x.p[1] + halfH*y.p[1],
							current.p[2] - halfW*x.p[2] + halfH*y.p[2]);
						gl.glTexCoord2f(1,1);
						gl.glVertex3d(
							current.p[0] + halfW*x.p[0] + halfH*y.p[0],
							current.p[1] + halfW*x.p[1] + halfH*y.p[1],
							current.p[2] + halfW*x.p[2] + halfH*y.p[2]);
					gl.glEnd();
					gl.glBindTexture(GL2.GL_TEXTURE_2D, 0);
					gl.glDisable(GL2.GL_TEXTURE_2D);
				}
				gl.glEnable(GL2.GL_LIGHTING);
			}
		}
		Material body = Mtllib.getMaterial("minion.mtl", "MinionSkin");
		float[] em = body.emitColor;
		float[] dc = body.diffuseColor;
		float[] ac = body.ambientColor;
		// The material is shared by name, so its colours are put back after drawing.
		body.emitColor = this.color;
		body.diffuseColor = this.color;
		body.ambientColor = this.color;
		super.render();
		body.emitColor = em;
		body.diffuseColor = dc;
		body.ambientColor = ac;
	}
	@Override
	public int getHardness() {
		return 2;
	}
	@Override
	public AttackTarget.Hit hit(float damage, V3D impulse, double multiplicator) {
		// Hits of 3 or more give full knockback, lift 3, reset threat and force state 11. Lighter
		// hits give half knockback and lift 1, and stun into state 16 unless already in 11.
		if (damage >= 3) {
			speed.add(impulse, multiplicator);
			speed.add(z, 3);
			this.threatTimer = 0;
			stunTimer = stunMultiplier * damage / 2d;
			this.setState(11);
		} else {
			speed.add(impulse, multiplicator/2);
			speed.add(z, 1);
			if (state != 11) {
				stunTimer = stunMultiplier * damage;
				this.setState(16);
			}
		}
		this.life -= damage;
		// Always reports a hit. Repeated lethal hits are absorbed by despawn's guard.
		if (life <= 0) despawn();
		return AttackTarget.Hit.TRUE;
	}
	@Override
	public boolean isTargetable() {
		return isTargetable;
	}
	@Override
	public boolean canCollideWith(Object other) {
		return true;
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
	protected void clop(int n) {
		// Volume ranges from 0.25 to 0.75. Pitch falls with n: n = 0 gives 0.92 to 1.
		Audio.play(
			"minionStep",
			pos,
			0.25 + Math.random() / 2,
			speed,
			1 - (n + Math.random() / 2)/6
		);
	}
	@Override
	public void unassignLight(int index) {
		// Only the slot this minion requested is cleared here.
		if (index == myLight) {
			myLight = -1;
		} else {
			super.unassignLight(index);
		}
	}
	@Override
	public void getLightVector(float[] lightVector, int offset, int lightIndex) {
		if (lightIndex == myLight) {
			// Its own light follows iPos().
			this.iPos().toFloat(lightVector, offset);
		} else {
			super.getLightVector(lightVector, offset, lightIndex);
		}
	}
	@Override
	protected void drowning() {
		despawn();
	}
	@Override
	public boolean isHostile() {
		return true;
	}
}
