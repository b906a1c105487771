/*
 * A hostile flying pony that steers itself with an alpha-beta search over movement directions. The
 * constructor builds 18 direction vectors, 17 unit vectors plus one zero vector as the default
 * move, and registers the minion for collisions, as an attack target and as the overlay boss.
 * Every 15 ticks of alarm 0 while alive, the search runs from a PonyState snapshot of this minion
 * and the player and stores its pick in currentMove. step turns that move into targetVector, lets
 * close-range dodging and charging override it, then defers to Pony.step. Heavy hits start the
 * flee timer that the evaluation reads.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.environment.World;
import game.particles.Smash;

import graphics.Bone;
import graphics.GFX;
import graphics.Material;
import graphics.Mtllib;

import mechanics.AlphaBeta;
import mechanics.AttackTarget;
import mechanics.PonyData;

import util.Calc;
import util.V3D;

public class MinionPegasus extends Pony implements AttackTarget.Target {

	/**
	 * Search state with slot 0 for this minion and slot 1 for the player, each with an estimated
	 * speed, position and facing. progress and evaluate also read the enclosing minion's
	 * fleeTimer, life, aggroThreshold and arena fields.
	 */
	public class PonyState extends AlphaBeta.GameState<V3D> {
		
		/**
		 * Scale applied to a move's unit vector when it is added to the speed in progress.
		 */
		public static final float AVG_ACC = 4.5f;
		
		Pony[] players; 
		
		V3D[] estSpeeds;
		V3D[] estPositions;
		V3D[] estFacings;
		
		public PonyState(AlphaBeta<V3D> ai, Pony[] players, V3D[] pos, V3D[] facing, V3D[] speed, boolean dead, int maxIndex, int currentPlayerIndex) {
			super(dead, maxIndex, currentPlayerIndex);
			
			this.players = players;
			this.estPositions = pos;
			this.estSpeeds = speed;
			this.estFacings = facing;
		}
		
		/**
		 * Root state built from clones of each pony's speed, facing (vX) and position. maxIndex
		 * and currentPlayerIndex both start at 0, the minion's slot.
		 */
		public PonyState(AlphaBeta<V3D> ai, Pony enemy, Pony player) {
			super(false, 0, 0);
			
			players = new Pony[] {enemy, player};
			estSpeeds = new V3D[] {enemy.speed.clone(), player.speed.clone()};
			estFacings = new V3D[] {enemy.vX.clone(), player.vX.clone()};
			estPositions = new V3D[] {enemy.pos.clone(), player.pos.clone()};
		}

		@Override
		public AlphaBeta.GameState<V3D> progress(AlphaBeta.Move<V3D> cMove) {
			// clone for immutability
			V3D[] nextSpeeds = estSpeeds.clone();
			// Only the arrays are copied here, and the changed slot gets a freshly cloned vector,
			// so the parent state's vectors stay as they were. From rest, a move of (1,0,0) gives
			// speed 4.5 and moves the position 67.5 along x.
			V3D[] nextPositions = estPositions.clone();
			V3D[] nextFacings = estFacings.clone();
			
			// change speeds based on applied vector
			nextSpeeds[currentPlayerIndex] = nextSpeeds[currentPlayerIndex].clone().add(cMove.myMove, AVG_ACC);
			// move position accordingly
			nextPositions[currentPlayerIndex] = nextPositions[currentPlayerIndex].clone().add(nextSpeeds[currentPlayerIndex], 15);
			// A zero move keeps the previous facing, because the zero vector has no direction to
			// normalize.
			if(!cMove.myMove.isZero()) {
				nextFacings[currentPlayerIndex] = cMove.myMove.clone().normalize();
			}
			
			// next child state has opposite currentPlayerIndex
			return new PonyState(ai, players, nextPositions, nextFacings, nextSpeeds, false, maxIndex, 1 - currentPlayerIndex);
			
		}

		@Override
		public double evaluate() {
			// Scores the position for the side whose turn it is; flee mode only applies on the
			// maximizing side's turn while the minion's flee timer runs.
			boolean flee = currentPlayerIndex == maxIndex && fleeTimer > 0;
			
			double value = 0;
			
			V3D otherPos = estPositions[1 - currentPlayerIndex];
			V3D thisPos = estPositions[currentPlayerIndex];
			V3D otherFace = estFacings[1 - currentPlayerIndex];
			V3D thisFace = estFacings[currentPlayerIndex];
			V3D otherSpeed = estSpeeds[1 - currentPlayerIndex];
			V3D thisSpeed = estSpeeds[currentPlayerIndex];
			
			// how much other is in front of me
			double dist = thisPos.distance(otherPos);
		
			V3D dto = otherPos.clone().sub(thisPos).normalize();
			// Positive when the other faces away from this side, i.e. this side is behind it; full
			// weight within 128, then damped, e.g. at distance 192 the divisor is 9.
			value += dto.dot(otherFace) / (1d + Math.max(0, (dist - 128) / 8));
						
			// distance between a point ahead of me and the other one
			if(life < aggroThreshold && !flee) {
				// Once life drops below aggroThreshold (after more than 1 damage in total), the
				// distance from a point 120 ahead to the other is subtracted, pulling the facing
				// onto the target.
				value -= thisPos.clone().add(thisFace, 120).distance(otherPos);
			} 

			// check if my momentum is in the direction of the target
			if(flee) {
				// dts is horizontal and perpendicular to the line toward the other, so sideways
				// speed is rewarded while fleeing.
				V3D dts = V3D.Z.createCross(dto);
				value += Math.abs(thisSpeed.dot(dts));
			} else {
				// Rewards speed while facing the other; beyond distance 640 the term is divided
				// down, e.g. by 640 at distance 1280.
				value += (flee? -1 : 1) * thisSpeed.len() * (1 + thisFace.dot(dto)) / Math.max(1, dist - 640);
			}
			
			// face towards the other one when close
			if(dist < 160 && !flee) {
				value += thisFace.dot(dto)*32;
			}
			
			// prefer to be lower
			if(!flee) {
				// Penalises climbing faster than the other side.
				value -= (thisSpeed.z() - otherSpeed.z()) * 2;
			}
	
			// stay at optimal distance
			if((dist < 128) || flee) {
				// Within 128 this is dist/128 - 1, so 0 at 128 and -1 at contact; otherwise, e.g.
				// at 640, it subtracts 1.
				value += (dist) / 128 - 1;
			} else {
				value -= (dist - 128) / (512); 
			}
				
			// line sight
			double pDist = Calc.dist(thisPos.x(), thisPos.y(), otherPos.x(), otherPos.y());
			// Penalises the other being above by more than half the horizontal distance, e.g.
			// horizontal distance 200 and height gap 150 cost 50.
			if(otherPos.z() - thisPos.z() > pDist * 0.5) {
				value -= (otherPos.z() - thisPos.z()) - pDist * 0.5;
			}
			
			// stay inside the arena
			double edgeDist = Calc.dist(thisPos.x(), thisPos.y(), arenaCenter.x(), arenaCenter.y());
			// Linear penalty once within 256 of the arena's horizontal edge.
			if(edgeDist > arenaRadius - 256) {
				value -= edgeDist - (arenaRadius - 256);
			}
			
			return value;
		}
	}
	
	private final float maxLife = 30f;
	
	AlphaBeta<V3D> ai;
	AlphaBeta.Move<V3D> currentMove;
	
	private float life;
	private double stunTimer;
	private double stunMultiplier;
	private boolean isTargetable;
	
	/**
	 * Ticks left in flee mode; each heavy hit adds 120 and step counts it down.
	 */
	private int fleeTimer = 0;
	
	V3D arenaCenter;
	double arenaRadius;
	
	float aggroThreshold;
	
	public MinionPegasus(V3D pos, V3D arenaCenter, double arenaRadius) {
		super(pos, PonyData.MINION_PEGASUS);
		dodgeSpeedMultiplier = 1.5f;
		this.arenaCenter = arenaCenter;
		this.arenaRadius = arenaRadius;
		life = maxLife;
		aggroThreshold = maxLife -1;
		frame = 0;
		stunTimer = 0;
		stunMultiplier = 16d;				
		// despawn, destroy and a fatal hit each clear this only while it still points to this
		// minion.
		Overlay.boss = this;
		int i = 0;
		int defaultMoveIndex = 0;
		V3D[] moveSet = new V3D[3*3*2]; 
		for(int ddx = -1; ddx <= 1; ddx++) {
			for(int ddy = -1; ddy <= 1; ddy++) {
				for(int ddz = 0; ddz <= 1; ddz++) {
					V3D dir = new V3D(ddx, ddy, ddz);
					if(dir.isZero()) {
						// The zero vector lands at index 8 (x and y loops at 0, z at 0) and is
						// kept unnormalised.
						defaultMoveIndex = i;
					} else {
						dir.normalize();
					}
					moveSet[i] = dir;
					i++;
				}
			}
		}
		ai = new AlphaBeta<V3D>("Min_Peg_ST", moveSet, defaultMoveIndex);
		currentMove = new AlphaBeta.Move<V3D>(new V3D(0, 0, 0), 0);
		isTargetable = true;
		// The first search runs 15 ticks after spawning.
		alarm[0] = 15;
		World.me.addCollisionListener(this);
		AttackTarget.add(this);
		currentMood = Mood.HAPPY;
		armored = 2;
		color = GFX.WHITE.clone();
	}
	
	@Override
	public void alarmTriggered(int index) {
		// Re-arming only while alive stops the search once the minion dies.
		if(index == 0 && life > 0) {
			alarm[0] = 15;
			currentMove = ai.compute(new PonyState(ai, this, Player.me));
		}
	}

	public void step() {
		stepHeadRotation();

		AttackTarget.collisions(this);
		
		if(fleeTimer > 0) {
			fleeTimer--;
		}
		
		if(stunTimer > 0) {
			stunTimer -= 1;
			// Stun tint: at timer 32, c is about 0.17, and from about 40 upward it clamps to 0,
			// giving pure red that fades back to white as the timer runs out.
			float c = (float) Calc.limit(1 / (1 + stunTimer / 64) - stunTimer / 64d, 0, 1);
			Calc.fill(color, 1, c, c, 1);
		} else {
			stunTimer = 0;
			Calc.fill(color, 1, 1, 1, 1);
		}
		
		target = Player.me;
		
		// get vector
		if(life > 0) {
			targetVector = currentMove.myMove.clone();
		} else {
			targetVector = V3D.ZERO;
		}
		
		requestFlapping = false;
		requestJump = false;
		// The flap gauge is refilled every tick, so requested flapping never runs dry.
		flapGauge = FLAP_GAUGE_MAX;
		// take off
		if(targetVector.z() > 0) {
			if(isInAir()) {
				requestFlapping = true;
			} else {
				requestJump = true;
			}
		}
		
		dodgeHold = false;
		// Player states 29 and 25 count as threats alongside a player dash timer under 20.
		boolean dangerDetected = Player.me.dashTimer < 20 || Player.me.state == 29 || Player.me.state == 25;
		
		// while fleeing, dodge sideways when the player threatens an attack
		if(life > 0 && fleeTimer > 0 && dangerDetected && Player.me.pos.distance(pos) < radius * 2d + 256) {
			targetVector.setFromToOrthogonal(Player.me.pos, pos, z).normalize();
			targetVector.setCross(z);
			
			// The sideways direction is flipped so the dodge goes against the player's facing.
			if(targetVector.dot(Player.me.vX) > 0) {
				targetVector.multiply(-1);
			}
			dodgeNum = 1;
		} else if(life > 0 && state != 11 && pos.clone().add(speed, 10).distance(Player.me.pos.clone()
				.add(Player.me.speed, 10)) < (state == 8 || state == 5 || state == 10? 160 : 256)) {
			dodgeHold = true;
			targetVector = Player.me.pos.clone().sub(pos).normalize();
		}
		
		if(!targetVector.isZero()) {
			if(!this.isInAir()) {
				// On the ground the vertical part is removed so steering stays horizontal.
				targetVector.add(z, -z.dot(targetVector));
				targetVector.normalize();
			} else if(state == 10) {
				// While airborne in state 10, yaw and pitch are nudged toward the target vector.
				yaw -= targetVector.dot(vY) * 0.01;
				pitch += targetVector.dot(vZ) * 0.01;
			}
		}
		super.step();
	}
	
	@Override
	public void despawn() {
		if(Overlay.boss == this) {
			Overlay.boss = null;
		}
		// destroy also clears the boss slot, so both exit paths leave the overlay without this
		// minion.
		destroy();
	}
	
	@Override
	public void destroy() {
		super.destroy();
		if(Overlay.boss == this) {
			Overlay.boss = null;
		}	
	}

	@Override
	protected int impact(String boneName, double radius, float damage) {
		Bone b = armature.getBone(boneName);		
		// World position of the bone is pos plus the scaled bone offset, held in the scratch
		// vector c5.
		c5.set(pos).add(scale * b.currentPosition[0], scale * b.currentPosition[1], scale * b.currentPosition[2]);
		V3D position = c5;
		
		if(Player.me.pos.distance(position) < (radius + Player.me.radius) * 0.7d) {
			// When both dash timers lie in 9 to 19 the attacks clash: the player dodges, a spark
			// and sound play at the midpoint, and no damage is dealt.
			if(!(dashTimer < 9 || dashTimer >= 20) && !(Player.me.dashTimer < 9 || Player.me.dashTimer >= 20)) {
				Player.me.dodge(true);
				Player.me.dashTimer = 20;
				V3D avgPos = (pos.clone().add(Player.me.pos)).multiply(0.5);
				Audio.play("shieldFailure2", avgPos, 1, speed.clone().add(Player.me.speed).multiply(0.5),
						0.7 +Math.random() * 0.2);
				
				LineSpark ls = new LineSpark(avgPos, V3D.ZERO, 320, 32, 8);
				ls.endPointColor = GFX.WHITE;
				
				Overlay.me.white = 0.1f;
			} else {
				new Smash(position.clone(), GFX.RED, damage);
				// Knockback multiplier is damage squared over 3, e.g. 3 for damage 3; the method
				// returns 1 on contact either way, else 0.
				Player.me.hit(damage, vX, (damage * damage) / 3);
			}
			
			return 1;
		}
		
		return 0;
	}	
	
	protected void stepHeadRotation() {
		lookAt.makeAverage(Player.me.pos, 0.5);
		lookAt(lookAt);
		
		V3D flat = c0.set(Player.me.pos).sub(pos);
		V3D forward = c1.set(-crossBack.units[0][1], -crossBack.units[1][1], -crossBack.units[2][1]);
		V3D up = c2.set(crossBack.units[0][2], crossBack.units[1][2], crossBack.units[2][2]);
		V3D right = c3.set(vY);
		
		// The direction to the player is projected onto the body's plane; the signed half angle is
		// eased in with 7/8 of the old value kept.
		flat.add(up, -up.dot(flat));
		double diff = forward.angle(flat) * -Math.signum(flat.dot(right)) / 2;
		headRotZ = (float) ((headRotZ * 7 + diff * 1) / 8);
		
		rotateHead(0, 0, headRotZ, false);
	}

	@Override
	public int getHardness() {
		return 2;
	}

	@Override
	public AttackTarget.Hit hit(float damage, V3D impulse, double multiplicator) {
		// Heavy hits (damage 3 or more) stun for 8 ticks per damage point, e.g. 32 for damage 4,
		// and add flee time; lighter hits use half the impulse and only stun if not already in
		// state 11.
		if(damage >= 3) {
			speed.add(impulse, multiplicator);
			speed.add(z, 3);
			stunTimer = stunMultiplier * damage / 2;
			setState(11);
			if(dashTimer < DASH_GAUGE_MAX) {
				dashGaugeRecharged();
				wingInterp = 1;
				wingFrame = 1;
			}
			rollTime = 26;
			fleeTimer = fleeTimer + 120;
		} else {
			speed.add(impulse, multiplicator / 2);
			speed.add(z, 1);
			if(state != 11) {
				stunTimer = stunMultiplier * damage;
				setState(16);
			}
		}
		life -= damage;
		// On death the minion leaves the boss slot, can no longer be targeted, and the alarm stops
		// re-arming.
		if(life <= 0) {
			if(Overlay.boss == this) {
				Overlay.boss = null;
			}
			isTargetable = false;
			
			Player.me.unsetTarget(this);
		}
		
		return AttackTarget.Hit.TRUE;
	}

	@Override
	public boolean isTargetable() {
		return isTargetable;
	}

	@Override
	public boolean canCollideWith(Object other) {
		// Tail links are the only objects excluded from collisions.
		return !(other instanceof TailLink);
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
		// Pitch falls as n rises.
		Audio.play("minionStep", pos, 0.25 + Math.random() / 2,
				speed, 1 - (n + Math.random() / 2) / 6);
	}
	
	@Override
	protected void drowning() {
		despawn();
	}
			
	@Override
	public boolean isHostile() {
		return true;
	}
	
	@Override
	public void render() {
		GL2 gl = GFX.gl;
		
		// On about half the frames a lightning bolt is drawn from a point offset on the hip bone.
		if(Math.random() < 0.5) {
			V3D src = c5;
			double offsetY = 0.43;
			double offsetZ =  0.14;
			src.set(
					pos.p[0] + (hip.currentPosition[0] + hip.units[0][1] * offsetY + hip.units[0][2] * offsetZ) * scale,
					pos.p[1] + (hip.currentPosition[1] + hip.units[1][1] * offsetY + hip.units[1][2] * offsetZ) * scale,
					pos.p[2] + (hip.currentPosition[2] + hip.units[2][1] * offsetY + hip.units[2][2] * offsetZ) * scale
					);
			gl.glDisable(GL2.GL_LIGHTING);
			
			double rand = Math.random();
			if(rand < 0.01) {
				gl.glColor3d(0, 0.9 + 0.1 * Math.random(), 0.9 + 0.1 * Math.random());
			} else if(rand < 0.5) {
				gl.glColor3d(1, 0.85 + 0.15 * Math.random(), 0.66);
			} else {
				gl.glColor3d(1, 1, 0.8 + 0.2 * Math.random());
			}
			// Length is 2 to 11, or 2 to 31 once life is below aggroThreshold, which also triples
			// the thickness range.
			int mag = 2 + (int)(Math.random() * (life < aggroThreshold ? 30 : 10));
			GFX.drawLightningBolt(src, c4.set(src).add(vX, -mag).add(vY, (Math.random() - 0.5) * mag / 2).add(vZ, mag / 2), 1 + Math.random() * (life < aggroThreshold ? 3 : 1), 6, mag / 2);
			gl.glEnable(GL2.GL_LIGHTING);
		}
		gl.glColor3f(1, 1, 1);
		// The material is shared, so its colours are swapped to the stun tint only for
		// super.render and restored afterwards.
		Material body = Mtllib.getMaterial("minion.mtl", "MinionSkin");
		float[] em = body.emitColor;
		float[] dc = body.diffuseColor;
		float[] ac = body.ambientColor;
		body.emitColor = color;
		body.diffuseColor = color;
		body.ambientColor = color;
		
		super.render();
		body.emitColor = em;
		body.diffuseColor = dc;
		body.ambientColor = ac;
	}

}
