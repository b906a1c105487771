/*
 * Runs the player-controlled pony. Each step picks an automatic mood, handles Ctrl-key debug
 * shortcuts, and turns input into jump, flap, attack, dodge and movement requests in stepIO. It
 * then turns the head toward a chosen point, runs the Pony step and adds water effects. The
 * constructor sets the static me reference and points the camera at the player. Damage goes
 * through hit(), which applies knockback, starts a 60-step invulnerability window counted down in
 * stepCountersUpdate, and enters state 21 when life runs out; resetDamage reverses this.
 * Druggedness decays in the same counter update and drives blush, scene time, motion blur, camera
 * tilt and audio particles.
 */
package game;

import audio.Audio;
import audio.Drugs;

import com.jogamp.opengl.GL2;

import game.environment.VolAxisBlock;
import game.environment.World;
import game.particles.AudioParticle;
import game.particles.Explosion;
import game.particles.Smash;
import game.particles.SpeedSplash;

import graphics.BlendMode;
import graphics.Bone;
import graphics.GFX;
import graphics.LightUser;

import io.IOH;

import java.awt.Color;
import java.awt.event.KeyEvent;

import main.GameStateManager;
import main.Scene;

import mechanics.AttackState;
import mechanics.AttackTarget;
import mechanics.GlobalKeys;
import mechanics.PonyData;
import mechanics.books.Book;
import mechanics.books.BookCollection;

import menu.GameOverScreen;
import menu.MenuMan;
import menu.MenuScreen;

import util.Calc;
import util.V3D;

/**
 * Implements Drugs so that, once the constructor registers it as Audio.drugs, played sounds can be
 * reported to soundPlaying.
 */
public class Player extends Pony implements LightUser, Drugs {
	
	// CONSTANTS
	
	public static final float MAX_DEAD_TIME = 120;
	
	/**
	 * Steps the attack or dodge control must stay down after its press before stepIO sets a hold.
	 * The timer restarts at 0 on the press, so with 5 the hold begins on the sixth step. It is
	 * static, so one value serves all instances.
	 */
	public static float ATTACK_HOLD_TIME = 5;
	
	
	// MEMBERS
	
	private float flapDisabler = 0;
	/**
	 * The most recently constructed player. stepWaterFX and soundPlaying read it instead of this.
	 */
	public static Player me;
	
	/**
	 * Decremented once per counter update. Above 300 it forces the DRUGGED mood, while it is
	 * positive it is capped at 900, and effect strength is full from 300 up.
	 */
	public short druggedness = 0;
	
	public float life;
	/**
	 * The mood thresholds in step are absolute (20 and 60), so changing this does not rescale
	 * them; only bloody uses the ratio.
	 */
	public final float maxLife = 80;
	
	/**
	 * Added once to the water sound level in stepWaterFX and then cleared, so a source must set it
	 * again each step.
	 */
	public float waterSourceNoise = 0;
	
	/**
	 * Steps of remaining invulnerability. While it is nonzero, hit ignores all damage below
	 * Float.MAX_VALUE and render makes the body flicker.
	 */
	private double invulnerable;
	
	/**
	 * Cleared on entering state 8 and set again whenever the jump control is up, so jumping or
	 * flapping needs a fresh press after that.
	 */
	private boolean spaceWasReleased;
	/**
	 * Steps since the attack or dodge control last went down. A press resets it to 0, and every
	 * other stepIO call increments it.
	 */
	private float lastLeftClickTimer;
	private float lastRightClickTimer;
	
	/**
	 * Control states from the previous stepIO call, kept to detect press and release edges.
	 */
	private boolean leftDown;
	private boolean rightDown;
	
	public boolean canFly = true;
	
	public boolean canAttack = true;
	
	public boolean controls = true;
	
	public boolean autoMood = true;
	
	public boolean autoLookAt = true;
	
	public Entity riding = null;
	
	/**
	 * Roll input from the stick and roll keys, clamped to -1..1 and rebuilt on each stepIO. It
	 * steers only in state 10.
	 */
	protected double dRoll;
	
	
	// CONSTRUCTORS
	
	public Player(V3D startPos, PonyData appearance) {
		
		super(startPos, appearance);
		
		// Routes played sounds to soundPlaying.
		Audio.drugs = this;
		
		enableBloodDecal();
		
		armored = 0;
		
		life = maxLife;
		flapGaugeDecrement = 1;
		
		isPermanent = true;
		
		World.me.addCollisionListener(this);
		
		// me is assigned before the camera is set up. The camera starts 256 units back along x and
		// 64 up from the start position.
		me = this;
		Camera.me.setTarget(this);
		Camera.me.setTargetMode(0, V3D.Z);
		Camera.me.setMovementMode(0, true, startPos.clone().add(-256, 0, 64));
		
		spaceWasReleased = false;
		lastLeftClickTimer = 0;
		lastRightClickTimer = 0;
		
		leftDown = false;
		rightDown = false;
		
		target = null;
		
		this.setDepth(65793);
		
	}
	
	
	// COMPUTATIONS
	
	public void mandelBox() {
		
		// Samples a 25×25×25 grid of 64-unit cells around the player, maps each cell to c in
		// [-1,1]³, and iterates z = 0.75·fold(z) + c up to 13 times while |z|² < 4. The loop
		// always runs at least once, since z starts at zero.
		int boxes = 0;
		
		int maxIterations = 13;
		int n = 12;
		int scale = 64;
		
		double sub = 1, mBoxScale = .75;
		double x0, y0, z0;
		
		for (int z = -12 * scale; z <= 12 * scale; z+= scale) {
			z0 = 1. * z / (12 * scale);
			for (int y = -12 * scale; y <= 12 * scale; y+= scale) {
				y0 = 1. * y / (12 * scale);
				for (int x = -12 * scale; x <= 12 * scale; x+= scale) {
					
					x0 = 1. * x / (12 * scale);
					
					V3D bigZ = new V3D();
					V3D bigC = new V3D(x0, y0, z0);
					
					int iterations = 0;
					while (bigZ.sqLen() < 2 * 2 && iterations < maxIterations) {
						
						// Box fold: a component beyond ±1 is reflected back, so 1.3 becomes 0.7
						// and -1.5 becomes -0.5.
						for (int i = 0; i < 3; i++) {
							if (bigZ.p[i] > 1) bigZ.p[i] = 2 - bigZ.p[i];
							else if (bigZ.p[i] < -1) bigZ.p[i] = -2 - bigZ.p[i];
						}
						
						// Sphere fold: magnitudes under 0.5 are scaled by 4, and magnitudes from
						// 0.5 up to 1 are scaled by 1/m², so m = 0.8 scales by 1.5625.
						double magnitude = bigZ.len();
						if (magnitude < .5) bigZ.multiply(4);
						else if (magnitude < 1) bigZ.multiply(1 / Math.pow(magnitude, 2));
						
						bigZ.multiply(mBoxScale).add(bigC);
						iterations++;
						
					}
					
					System.out.println(iterations);
					
					// A cell that escapes before the limit gets a 32-unit block whose hue is
					// (iterations-1)/12. For example, 7 iterations gives hue 0.5.
					if (iterations != maxIterations) {
						boxes++;
						VolAxisBlock b = new VolAxisBlock(pos.clone().add(x, y, z), scale / 2);
						b.color = Color.getHSBColor((iterations - 1) / (maxIterations - 1f), 1, 1).getColorComponents(null);
					}
					
				}
			}
		}
		
		System.out.println("wat: " + boxes);
		
	}
	
	
	// STEPPING
	
	@Override
	public void step() {
		
		// Pushes the game-over menu once deadTimer exceeds MAX_DEAD_TIME.
		if (deadTimer > MAX_DEAD_TIME) {
			GameStateManager.pushGameState(new MenuMan(false, new MenuMan.MenuSpawner() {
				
				@Override
				public MenuScreen<?> createMenu(MenuMan m) {
					return new GameOverScreen(m);
				}
				
			}));
		}
		
		// Mood priority runs from heavy druggedness, to combat, to life bands, to the filly or
		// adult default, and crying overrides all of them. Because && binds tighter than ||,
		// combat means either attacking until 8 frames before the attack's end, or a hostile best
		// target. Inside combat the mood is AGGRESSIVE only in the 12 frames before the impact
		// frame. With life 50 and no combat the result is NEUTRAL.
		if (autoMood) {
			
			SphereEntity bestTarget = findBestTarget();
			
			if (druggedness > 300)
				nextMood = Mood.DRUGGED;
			else if (isAttacking() && frame < AttackState.get(state).endFrame - 8 || bestTarget != null && AttackTarget.isHostile(bestTarget)) {
				if (isAttacking() && frame >= AttackState.get(state).impactFrame - 12 && frame < AttackState.get(state).impactFrame)
					nextMood = Mood.AGGRESSIVE;
				else nextMood = Mood.AGGRAVATED;
			} else if (life < 20)
				nextMood = Mood.TIRED;
			else if (life < 60)
				nextMood = Mood.NEUTRAL;
			else if (appearance.isFilly)
				nextMood = Mood.HAPPY;
			else nextMood = Mood.COOL;
			
			if (crying > 0)
				nextMood = Mood.HURT;
			
		}
		
		// Blood rises steeply as life falls: life 40 of 80 gives 0.5^2.5 ≈ 0.18, and life 0 gives
		// 1.
		bloody = (float) Math.pow(1 - life / maxLife, 2.5);
		
		// Ctrl+F2 outside editing grants the Bestiary key. For each page that has a key, it also
		// grants that key and the key plus "Filled".
		if (IOH.checkKey(KeyEvent.VK_CONTROL) && IOH.checkKeyPressed(KeyEvent.VK_F2) && !WorldEditor.me.isEditingEnabled()) {
			System.out.println("Opening all barriers");
			GlobalKeys.addKey("Bestiary");
			Book book = BookCollection.getBook("Bestiary");
			for (int i = 0; i < book.size(); i++) {
				String pageKey = book.getPage(i).getKey();
				if (pageKey != null) {
					GlobalKeys.addKey(pageKey);
					GlobalKeys.addKey(pageKey + "Filled");
				}
			}
		}
		
		// These Ctrl shortcuts fire once per key press through checkKeyPressed. Ctrl+H uses
		// checkKey instead and repeats on each step the keys are held.
		if (IOH.checkKey(KeyEvent.VK_CONTROL) && IOH.checkKeyPressed(KeyEvent.VK_R)) {
			new Rain(pos.clone());
		}
		
		if (IOH.checkKey(KeyEvent.VK_CONTROL) && IOH.checkKeyPressed(KeyEvent.VK_T)) {
			new Firefly(pos.clone().add(0, 0, 64));
		}
		
		if (IOH.checkKey(KeyEvent.VK_CONTROL) && IOH.checkKeyPressed(KeyEvent.VK_DELETE)) {
			hit(100000, V3D.ZERO, 1);
		}
		
		if (IOH.checkKey(KeyEvent.VK_CONTROL) && IOH.checkKeyPressed(KeyEvent.VK_K)) {
			
			// Picks a random point on a circle of radius 128 around the player and queries the
			// ground there from 128 above. An entrance effect and a tank minion are spawned at
			// that spot.
			double d = Math.random() * Math.PI * 2;
			double h = Math.cos(d) * 64 * 2;
			double v = -Math.sin(d) * 64 * 2;
			
			GuardianEntranceEffect e = new GuardianEntranceEffect(World.me.getGroundV3D(pos.p[0] + h, pos.p[1] + v, pos.p[2] + 64 * 2, 0), 64 * 1.5);
			e.duration = 100;
			
			new TankMinion(World.me.getGroundV3D(pos.p[0] + h, pos.p[1] + v, pos.p[2] + 64 * 2, -64 * 3));
			
		}
		
		if (IOH.checkKey(KeyEvent.VK_CONTROL) && IOH.checkKey(KeyEvent.VK_H)) {
			// Lifts the player 128 units per held step and zeroes speed; in state 12, the state
			// triggerSwimming enters, it also lands.
			pos.p[2] += 64 * 2;
			speed.set(0, 0, 0);
			if (state == 12) {
				land();
			}
		}
		
		if (IOH.checkKey(KeyEvent.VK_CONTROL) && IOH.checkKeyPressed(KeyEvent.VK_I)) {
			
			double d = Math.random() * Math.PI * 2;
			double h = Math.cos(d) * 64 * 2;
			double v = -Math.sin(d) * 64 * 2;
			
			new GuardianEntranceEffect(World.me.getGroundV3D(pos.x() + h, pos.y() + v, pos.z() + 64 * 2, 0), stdRadius);
			
			new Minion(World.me.getGroundV3D(pos.x() + h, pos.y() + v, pos.z() + 64 * 2, -stdRadius * 2), PonyData.MINION, true);
			
		}
		
		if (IOH.checkKey(KeyEvent.VK_CONTROL) && IOH.checkKeyPressed(KeyEvent.VK_P)) {
			
			double d = Math.random() * Math.PI * 2;
			double h = Math.cos(d) * 64 * 2;
			double v = -Math.sin(d) * 64 * 2;
			double r = 11.41759967803955;
			
			// The cat minion faces the player: dir is the normalized reverse of the circle offset.
			V3D dir = (new V3D(-h, -v, 0)).normalize();
			
			new GuardianEntranceEffect(World.me.getGroundV3D(pos.x() + h, pos.y() + v, pos.z() + 64 * 2, 0), r);
			new CatMinion(World.me.getGroundV3D(pos.x() + h, pos.y() + v, pos.z() + 64 * 2, r + 64), dir);
			
		}
		
		if (IOH.checkKey(KeyEvent.VK_CONTROL) && IOH.checkKeyPressed(KeyEvent.VK_J)) {
			new Eel(pos.clone().add(0, 0, 64 * 2));
		}
		
		if (IOH.checkKey(KeyEvent.VK_CONTROL) && IOH.checkKeyPressed(KeyEvent.VK_O)) {
			AttackTarget.despawnEnemies();
		}
		
		// Input requests and head rotation are prepared before super.step() runs, and water
		// effects are computed after it.
		stepIO();
		stepEyeHeadRotation();
		
		super.step();
		
		stepWaterFX();
		
	}
	
	
	@Override
	protected void triggerSwimming() {
		
		// Missing or deadly water kills outright, since a Float.MAX_VALUE hit passes through
		// invulnerability. Otherwise the player enters state 12.
		if (water == null || water.isDeadly) hit(Float.MAX_VALUE, V3D.ZERO, 0);
		else setState(12);
		
	}
	
	private void stepWaterFX() {
		
		float f;
		// In state 12 the level pulses with a period of 14.5 frames around 0.7 plus a quarter of
		// the speed.
		if (state == 12)
			f = .7f + (float) speed.len() / 4 + .3f * (float) Math.sin(4 * Math.PI * (frame - 681) / 29);
		else {
			
			// Out of state 12, the level is speed/12 times a height factor, capped at 3, times a
			// ground factor. The height factor is 1 at the water surface and falls to 0 at 320
			// units above it. The ground factor is 1 when the ground is at or below the surface
			// and falls to 0 as the ground rises 24 above it. Speed 12 at the surface over deep
			// water gives 1.
			f = (float) (Calc.limit(me.speed.len() / 12 * Calc.limit(1 - (float) (pos.p[2] - waterZ) / (16 * 20), 0, 1), 0, 3) * Calc.limit((waterZ + 24 - World.me.getGround(pos)) / 24, 0, 1));
			
		}
		
		if (f > 0 && water != null) {
			
			// In state 12 the level is quartered and no surface splash is made.
			if (state == 12)
				f /= 4;
			else water.splash(pos.p[0], pos.p[1], 0, f / 3, (int) (15 * f));
			
			// The speed splash spawns only when Scene.fourstage is 0. Its random-sign target scale
			// flips the splash left or right.
			if (Scene.fourstage == 0) {
				
				SpeedSplash splash = new SpeedSplash(new V3D(pos.x(), pos.y(), waterZ + 12 * f));
				splash.duration = 45;
				splash.slowness = 8;
				splash.targetScale = f * (float) Math.signum(Math.random() - .5);
				splash.yScaleMultiplier = 1.25f;
				splash.yScale = splash.xScale;
				splash.speed.add(speed, .5).add(0, 0, 1);
				splash.color = water.getSplashColor();
				splash.maxAlpha = splash.color[3] * .05f * f;
				
			}
			
		} else {
			f = 0;
		}
		
		if (WorldEditor.me.isInstancesStarted()) {
			
			f += waterSourceNoise;
			
		}
		waterSourceNoise = 0;
		
		// Volume is f/8 capped at 1, and frequency is 0.5 + f/3. For example, f = 4 gives volume
		// 0.5 and frequency ≈ 1.83.
		Audio.update("water", null, Calc.limit(f / 8, 0, 1), null, .5 + f / 3);
		
	}
	
	@Override
	protected void dashBoost() {
		
		// An offensive dash re-selects the target before the Pony boost runs.
		if (dashOffensive)
			target = findBestTarget();
		super.dashBoost();
		
	}
	
	@Override
	public void setState(int newState) {
		
		// Warns when state 21 is left while life is still at or below zero. resetDamage refills
		// life first to avoid this.
		if (state == 21 && newState != 21 && life <= 0)
			new Throwable("Warning: Attempting to revive Player without resetting life first!").printStackTrace();
		
		// This checks the old state, so leaving state 11 blocks flapping for 8 counter steps.
		if (state == 11)
			flapDisabler = 8;
		
		super.setState(newState);
		
		// The flap gauge refills in any state other than 10, 8 and 12.
		if (state != 10 && state != 8 && state != 12)
			flapGauge = FLAP_GAUGE_MAX;
		
		if (state == 8)
			spaceWasReleased = false;
		
		// Attacks re-pick the target. The camera is updated only for a hostile target or none, so
		// a non-hostile target leaves the camera's attack target unchanged.
		if (isAttacking())
			target = findBestTarget();
		else target = null;
		if (target == null || AttackTarget.isHostile(target))
			Camera.me.setAttackTarget(target);
		
	}
	
	protected void stepIO() {
		
		if (!controls)
			return;
		
		// A jump needs the control down after a release, no airborne state, and either flight
		// ability or a state other than 12.
		requestJump = IOH.isDown(IOH.controls.jump) && spaceWasReleased && !isInAir() && (canFly || state != 12);
		if (!IOH.isDown(IOH.controls.jump))
			spaceWasReleased = true;
		
		if (state == 10) {
			
			// Turn rate grows with airspeed relative to the wind: it is 0.008 when matching the
			// wind, and a 24-unit difference doubles it to 0.016.
			double tAcc = (1 + speed.distance(World.me.wind(pos)) / 24) * .008;
			
			float h = IOH.axisValue(IOH.controls.cameraX);
			float v = IOH.axisValue(IOH.controls.cameraY);
			
			if (IOH.isDown(IOH.controls.cameraUp)) v--;
			if (IOH.isDown(IOH.controls.cameraDown)) v++;
			if (IOH.isDown(IOH.controls.cameraRight)) h++;
			if (IOH.isDown(IOH.controls.cameraLeft)) h--;
			
			h *= IOH.controls.flightSensitivity.value;
			v *= IOH.controls.flightSensitivity.value;
			
			h = Calc.limit(h, -2, 2);
			v = Calc.limit(v, -2, 2);
			
			if (IOH.controls.invertFlightY.value)
				v *= -1;
			
			// Roll combines the roll input, the opposite of the yaw input, and a third of the
			// steering vector's sideways part, clamped to ±1 before scaling.
			roll += Calc.limit(dRoll - Calc.limit(h * 2, -1, 1) - targetVector.dot(vY) / 3, -1, 1) * tAcc;
			// Pitch response is 1× up to a squared airspeed of 512 and rises to 1.75× at 896 and
			// beyond.
			pitch -= Calc.limit(v * .9 * Calc.limit(speed.sqDistance(World.me.wind(pos)) / (16 * 32), 1, 1.75), -1, 1) * tAcc;
			yaw -= Calc.limit(h * 2, -1, 1) * tAcc;
			
			if (flapping) {
				requestFlapping = canFly && IOH.isDown(IOH.controls.flap) && flapGauge >= flapGaugeDecrement && flapDisabler == 0;
			} else {
				requestFlapping = canFly && IOH.isDown(IOH.controls.flap) && !flapping && flapGauge >= flapGaugeDecrement && flapDisabler == 0;
			}
		} else if (state == 8) {
			// Flapping in state 8 needs the same fresh press as jumping.
			requestFlapping = canFly && IOH.isDown(IOH.controls.flap) && spaceWasReleased && flapDisabler == 0 && flapGauge >= flapGaugeDecrement;
		} else requestFlapping = false;
		
		boolean lastLeftDown = leftDown;
		boolean lastRightDown = rightDown;
		
		leftDown = controls && IOH.isDown(IOH.controls.attack);
		rightDown = controls && IOH.isDown(IOH.controls.dodge);
		
		// A press edge restarts the hold timer. A release edge, while attacks are allowed, queues
		// one attack or dodge by incrementing its counter.
		if (leftDown && !lastLeftDown)
			lastLeftClickTimer = 0;
		else lastLeftClickTimer++;
		if (rightDown && !lastRightDown)
			lastRightClickTimer = 0;
		else lastRightClickTimer++;
		
		if (lastLeftDown && !leftDown && canAttack)
			attackNum++;
		if (lastRightDown && !rightDown && canAttack)
			dodgeNum++;
		
		// A counter of -1 prevents holding. Holding dodge in state 10 qualifies at once, and
		// without flight it sets dodgeNum to -1 instead of starting a hold.
		if (leftDown && lastLeftClickTimer > ATTACK_HOLD_TIME && attackNum != -1 && canAttack)
			attackHold = true;
		if (rightDown && (lastRightClickTimer > ATTACK_HOLD_TIME || state == 10) && dodgeNum != -1 && canAttack) {
			if (canFly)
				dodgeHold = true;
			else
				dodgeNum = -1;
		}
		
		float h = 0;
		float v = 0;
		
		dRoll = 0;
		
		if (controls) {
			dRoll += IOH.axisValue(IOH.controls.roll);
			if (IOH.controls.invertRoll.value)
				dRoll *= -1;
			if (IOH.isDown(IOH.controls.rollLeft))
				dRoll += 1;
			if (IOH.isDown(IOH.controls.rollRight))
				dRoll -= 1;
			dRoll = Calc.limit(dRoll, -1, 1);
		}
		
		if (controls && IOH.isDown(IOH.controls.moveLeft))
			h--;
		if (controls && IOH.isDown(IOH.controls.moveRight))
			h++;
		if (controls && IOH.isDown(IOH.controls.moveUp))
			v--;
		if (controls && IOH.isDown(IOH.controls.moveDown))
			v++;
		
		h += IOH.axisValue(IOH.controls.moveX);
		v += IOH.axisValue(IOH.controls.moveY);
		
		// Keys and stick add together, then the length is capped at 1. Diagonal keys give √2,
		// which is capped to 1.
		double targetIntensity = Calc.limit(Calc.dist(h, v), 0, 1);
		
		if (targetIntensity > 0) {
			
			if (IOH.isDown(IOH.controls.walk)) {
				// Walking scales intensity down as speed departs from restSpeed, reaching zero at
				// a squared difference of 64.
				targetIntensity *= 1 - Calc.limit(speed.sqDistance(restSpeed) / 64, 0, 1);
			}
			
			// Builds the camera-relative forward direction flattened against the up vector z, with
			// right as z cross forward. Note that forward aliases the shared scratch vector c0.
			c0.set(pos).sub(Camera.me.pos);
			double cz = c0.dot(z);
			c0.add(Camera.me.z, -cz);
			V3D forward = c0.add(z, -c0.dot(z)).normalize();
			V3D right = z.createCross(forward);
			
			// Pressing up makes v negative, so -v moves away from the camera.
			targetVector.set(forward).multiply(-v).add(right, h);
			
			targetVector.normalize();
			
			targetVector.multiply(targetIntensity);
			
		} else targetVector.set(0, 0, 0);
		
	}
	
	protected void stepEyeHeadRotation() {
		// Each step lookAt moves halfway toward the best target. With no target, the head looks at
		// the camera only when it is within about 18° (cos 0.95) of the head's facing. Otherwise
		// it looks at a point offset along the camera's x axis, the body's x axis and the head
		// direction.
		if (autoLookAt) {
			SphereEntity bestTarget = findBestTarget();
			if (bestTarget != null) {
				lookAt.makeAverage(bestTarget.pos, .5);
			} else {
				V3D diffVector = c0;
				diffVector.set(Camera.me.fromPos()).add(-head.currentPosition[0] * scale - pos.p[0], -head.currentPosition[1] * scale - pos.p[1], -head.currentPosition[2] * scale - pos.p[2]);
				if (diffVector.normalize().dot(c1.set(-crossBack.units[0][1], -crossBack.units[1][1], -crossBack.units[2][1])) < .95) {
					lookAt.makeAverage(c5.set(pos).add(Camera.me.x, 16 * 8).add(vX, 16 * 3).add(-head.units[0][1] * 16 * 6, -head.units[1][1] * 16 * 6, -head.units[2][1] * 16 * 6), .5);
				} else {
					lookAt.makeAverage(Camera.me.fromPos(), .5);
				}
			}
		}

		// c0 to c3 are shared scratch vectors that this and other methods overwrite, so none keeps
		// a value across calls.
		V3D flat = c0.set(lookAt).sub(pos);
		V3D forward = c1.set(-back.units[0][1], -back.units[1][1], -back.units[2][1]);
		V3D up = c2.set(back.units[0][2], back.units[1][2], back.units[2][2]);
		V3D right = c3.set(-back.units[0][0], -back.units[1][0], -back.units[2][0]);
		// Removes the up component so only the sideways angle is measured. The angle is signed by
		// side and divided by 3.
		flat.add(up, -up.dot(flat));

		double diff = forward.angle(flat) * Math.signum(flat.dot(right)) / 3;

		// In states 8 and 5 the turn is damped by speed relative to the wind or rest: a squared
		// difference of 2 halves it.
		if (state == 8 || state == 5)
			diff /= 1 + speed.sqDistance(isInAir() ? World.me.wind(pos) : restSpeed) / 2;
		
		// A head swing of more than 0.348 rad (about 20°) while the blink timer is between 10 and
		// 60 triggers a blink by setting the timer to 4.
		if (Math.abs(headRotZ - diff) > .348 && blinkTimer > 10 && blinkTimer < 60) {
			blinkTimer = 4;
		}
		// The head eases 1/8 of the way toward the angle. In states 11, 10 and 15 and during
		// attacks it decays toward zero instead, dividing by 1.1 each step.
		if (state != 11 && !isAttacking() && state != 10 && state != 15) {
			headRotZ = (float) ((headRotZ * 7 + diff) / 8);
		} else {
			headRotZ = (float) (headRotZ / 1.1);
			if (state == 11) {
				blinkTimer = 5;
			}
		}
		
		rotateHead(0, Math.abs(headRotZ) / 8, headRotZ, false);
		
		lookAt(lookAt);
	}
	
	@Override
	protected void lookAt(V3D target) {
		super.lookAt(target);
		// Drugged eyes turn apart by druggedness/15, capped at 8 from 120 upward.
		if (druggedness > 0) {
			eyeAngleXL += Math.min(8, druggedness / 15f);
			eyeAngleXR -= Math.min(8, druggedness / 15f);
		}
	}

	
	
	// COUNTERS
	
	@Override
	protected void stepCountersUpdate() {
		
		super.stepCountersUpdate();
		
		// Reaching zero restores normal blush, scene time, motion blur and camera tilt.
		if (druggedness > 0) {
			druggedness--;
			if (druggedness <= 0)
				disableDruggedness();
			else {
				if (druggedness >= 300 * 3) druggedness = 300 * 3;
				// Strength f reaches 1 at 300. The s and c waves have periods of about 188 and 94
				// steps. For example, f = 1 and c = 0 give scene time 0.6.
				float f = Calc.limit(druggedness / 300f, 0, 1);
				float s = 0.25f * Calc.fastSin(Scene.currentStep / 30f);
				float c = 0.25f * Calc.fastCos(Scene.currentStep / 15f);
				blush = f * (0.25f + c);
				Scene.time = 1 - (0.4f + c / 2.5f) * f;
				Overlay.me.motionBlur = 0 + f * (1 - s) * 0.775f;
				Camera.me.cameraAngleOffset = f * c / 3;
			}
		}
		
		if (invulnerable > 0) {
			invulnerable--;
		} else {
			invulnerable = 0;
		}
		{
			// Wind volume grows with airspeed relative to the wind and with avgTrail. With d = 96
			// and avgTrail 0 it is 0.5, halved to 0.25, and the frequency is d/32 = 3.
			double d = speed.distance(World.me.wind(pos));
			Audio.update("wind", null, Calc.limit(d * ((1 + avgTrail * 32) / (16 * 12f)), 0, 1) / 2, null, d / (16 * 2));
		}
		
		
		if (flapDisabler > 0) {
			flapDisabler--;
			if (flapDisabler < 0)
				flapDisabler = 0;
		}
		
		Audio.update("skid", pos, skidVol, speed, 1 - skidVol * .4);
		
	}
	
	private void disableDruggedness() {
		blush = 0;
		Scene.time = 1;
		Overlay.me.motionBlur = 0;
		Camera.me.cameraAngleOffset = 0;
		druggedness = 0;
	}
	
	
	// ACTIONS
	
	@Override
	protected double accumulateDirChange(int max, int min) {
		
		// Sums the dirChangeQueue entries from max steps back to min+1 steps back, indexed through
		// Calc.cyclic. For example, max 3 and min 0 add the entries at dirPointer-3, -2 and -1.
		double result = 0;
		
		for (int i = max; i > min; i--)
			result += dirChangeQueue[Calc.cyclic(dirPointer - i, dirChangeQueue.length)];
		
		return result;
		
	}
	
	@Override
	protected void dash(boolean offensive) {
		
		super.dash(offensive);
		
		// Blocks flapping for 15 counter steps after a dash.
		flapDisabler = 15;
		
	}
	
	@Override
	protected void flap(double duration) {
		super.flap(duration);
	}
	
	@Override
	protected void dodge(boolean omni) {
		super.dodge(omni);
		dodgeGauge = 0;
	}
	
	
	// TARGETTING
	
	protected SphereEntity findBestTarget() {
		
		// Scans targets within 32 scale units in the current world sections. The score is the
		// alignment with the steering vector (or vX when idle or in state 25) times (1 -
		// distance/max), halved for non-hostile targets. A still-valid current target starts at
		// 0.2, so a new target must beat it. A hostile target straight ahead at half range scores
		// 0.5.
		double maxDistance = scale * (8 * 4);
		
		V3D targetV;
		if (!targetVector.isZero() && state != 25) targetV = targetVector;
		else targetV = vX;
		
		SphereEntity[] targets = AttackTarget.getTargets();
		SphereEntity best = target;
		if (best != null && !AttackTarget.isTargetable(best)) best = null;
		double bestMatch = best == null ? 0 : .2;
		for (int i = 0; i < targets.length; i++) {
			
			SphereEntity t = targets[i];
			
			if ((t.getSectionMask() & World.me.getSectionMask()) == 0 || !AttackTarget.isTargetable(t))
				continue;
			
			double distance = pos.distance(t.pos);
			if (distance < maxDistance) {
				
				c5.set(t.pos).sub(pos).normalize();
				
				double match = c5.dot(targetV) * (1 - distance / maxDistance) * (AttackTarget.isHostile(t) ? 1 : .5);
				if (match > bestMatch) {
					best = t;
					bestMatch = match;
				}
				
			}
			
		}
		
		return best;

	}
	
	@Override
	protected int impact(String boneName, double radius, float damage) {
		
		// Tests the current target first, then each other undestroyed target, and returns the
		// highest hardness among those within reach.
		int hit = 0;
		
		Bone b = armature.getBone(boneName);
		// c5 becomes the bone's world position, with the armature offset scaled by scale.
		c5.set(pos).add(scale * b.currentPosition[0], scale * b.currentPosition[1], scale * b.currentPosition[2]);
		V3D position = c5;
		
		SphereEntity[] targets = AttackTarget.getTargets();
		
		if (target != null && !target.isDestroyed())
			hit = impact(target, position, radius, damage);
		
		for (int i = 0; i < targets.length; i++) {
			
			SphereEntity t = targets[i];
			if (t == target || t.isDestroyed()) continue;
			
			int hdn = impact(t, position, radius, damage);
			if (hdn > hit)
				hit = hdn;
			
		}
		
		return hit;
		
	}
	
	private int impact(SphereEntity t, V3D position, double radius, float damage) {
		
		if (t.pos.distance(position) < radius + t.radius && AttackTarget.isTargetable(t)) {
			
			// Knockback grows with damage squared over 3: damage 6 gives 12 along vX, plus half
			// the player's speed.
			double m = damage * damage / 3;
			
			AttackTarget.Hit targetDamaged;
			// When both ponies have dashTimer in 9..19, the clash deals no damage. The other pony
			// dodges, its dashTimer is set to 20, and a spark and flash mark the midpoint.
			if (t instanceof Pony && dashTimer >= 9 && dashTimer < 20 && ((Pony) t).dashTimer >= 9 && ((Pony) t).dashTimer < 20) {
				((Pony) t).dodge(true);
				((Pony) t).dashTimer = 20;
				targetDamaged = AttackTarget.Hit.FALSE;
				
				V3D avgPos = pos.clone().add(t.pos).multiply(.5);
				
				Audio.play("shieldFailure2", avgPos, 1, speed.clone().add(t.speed).multiply(.5), .9 + Math.random() * .2);
				LineSpark ls = new LineSpark(avgPos, V3D.ZERO, 20 * 16, 32, 8);
				ls.endPointColor = GFX.WHITE;
				Overlay.me.white = .1f;
				
			} else targetDamaged = AttackTarget.hit(t, damage, vX.clone().multiply(m).add(speed, .5), 1.0);
			
			if (targetDamaged == AttackTarget.Hit.TRUE)
				new Smash(position.clone().add(vX, 4), GFX.WHITE, damage);
			else if (targetDamaged == AttackTarget.Hit.SILENT)
				new Smash(position.clone().add(vX, 4), GFX.WHITE, damage, false);
			else if (targetDamaged == AttackTarget.Hit.SHIELDED) {
				Audio.play("shieldFailure", position, 1, speed, 1);
				new Explosion(position.clone().add(vX, 4), 1, false);
			} else if (targetDamaged == AttackTarget.Hit.ARMORED) {
				// Picks metal3, metal4 or metal5.
				String snd = "metal" + (int) (3 + 3 * Math.random());
				Audio.play(snd, position, .7 + Math.random() * .1, speed, 1 + Math.random() * .5);
				new LineSpark(pos.clone().add(vX, 32), vX.clone().multiply(-6 * 16), 4 * 16, 16, 12);
			}
			
			// Returns the hardness whenever the target was within reach, whatever the hit result.
			return AttackTarget.getHardness(t);
		}
		return 0;
	}
	
	
	// DAMAGE
	
	public boolean hit(float damage, V3D impulse, double multiplicator) {
		
		// Invulnerability rejects all damage below Float.MAX_VALUE and returns false. Every other
		// call returns true.
		if (invulnerable != 0 && !(damage >= Float.MAX_VALUE)) return false;
		
		// A hit of 3 or more applies full knockback, an upward push of 3, state 11 if alive and 60
		// invulnerable steps, and recharges the dash gauge when dashTimer is below DASH_GAUGE_MAX.
		// A lighter hit uses half the knockback and a push of 1, and enters state 16 unless the
		// player is in state 11 or dead.
		if (damage >= 3) {
			
			speed.add(impulse, multiplicator);
			pos.add(impulse, -multiplicator);
			speed.add(z, 3);
			
			if (!isDead()) setState(11);
			
			invulnerable = 60;
			
			if (dashTimer < DASH_GAUGE_MAX) {
				dashGaugeRecharged();
				wingInterp = 1;
				wingFrame = 1;
			}
			
		} else {
			
			speed.add(impulse, multiplicator / 2);
			pos.add(impulse, -multiplicator / 2);
			speed.add(z, 1);
			
			if (state != 11 && !isDead()) setState(16);
			
		}
		
		if (WorldEditor.me.isInstancesStarted()) {
			
			// Life is reduced only after WorldEditor instances have started.
			life -= damage;
			
		}
		
		// The death effect and state 21 happen once; later hits in state 21 skip them.
		if (life <= 0 && state != 21) {
			Smash s = new Smash(pos.clone(), GFX.WHITE, 100);
			s.tex = GFX.tex("blex");
			s.bm = BlendMode.NORMAL;
			s.imageSpeed = .5f;
			s.xScale *= 1.5;
			s.yScale = s.xScale;
			setState(21);
		}
		
		return true;
		
	}
	
	
	// RENDERING
	
	@Override
	public void render() {
		GL2 gl = GFX.gl;
		// Draws a camera-facing marker sized by radius/8, with AuxTarget also scaled. If the
		// target reports a max life, a bar is filled to life/maxLife of its 2r width. Lighting,
		// culling and depth testing are restored afterward.
		if (target != null) {
			float targetMaxLife = ((AttackTarget.Target) target).getMaxLife();
			gl.glDisable(GL2.GL_LIGHTING);
			
			gl.glPushMatrix();
			GFX.transformTowardsCamera(target.iPos());
			
			gl.glDisable(GL2.GL_CULL_FACE);
			gl.glEnable(GL2.GL_ALPHA_TEST);
			gl.glDisable(GL2.GL_DEPTH_TEST);
			
			gl.glColor3f(1, 0.25f, 0);
			float mr;
			if (target instanceof AuxTarget) {
				mr = (float) target.radius * target.scale / 8;
			} else
				mr = (float) target.radius / 8;
			GFX.drawTexture(GFX.tex("targetMarker"), 0, 0, 0, 0, -1, mr, mr, 0);
			
			int r = (int) (target.radius);
			
			gl.glColor3f(0, 0, 0);
			
			if (targetMaxLife > 0) {
				//Life bar
				gl.glDepthMask(false);
				GFX.drawRectangle(-r, -r - 8, r, -r - 2);
				gl.glColor3f(1, 0.25f, 0);
				GFX.drawRectangle(-r, -r - 8 + 1, -r + (2 * r * Math.max(0, ((AttackTarget.Target) target).getLife())) / targetMaxLife, -r - 2 - 1);
				gl.glDepthMask(true);
			}
			
			gl.glColor4f(0, 0, 0, 0.0f);
			GFX.drawRectangle(-r, -r - 8, r, -r - 2);
			
			gl.glPopMatrix();
			gl.glDisable(GL2.GL_ALPHA_TEST);
			gl.glEnable(GL2.GL_CULL_FACE);
			gl.glEnable(GL2.GL_DEPTH_TEST);
			
			gl.glEnable(GL2.GL_LIGHTING);
		}

		// While invulnerable, the body is drawn only when Scene.blink is nonzero, which makes it
		// flicker.
		if (invulnerable == 0 || Scene.blink != 0) {
			super.render();
		}
		
	}
	
	public boolean isInvulnerable() {
		
		if (invulnerable > 0)
			return true;
		return false;
		
	}
	
	public void unsetTarget(AttackTarget.Target target) {
		// Clears only a matching target, leaving any other selection in place.
		if (this.target == target)
			this.target = null;
	}
	
	
	// MISC
	
	public void resetDamage() {
		disableDruggedness();
		// Life is refilled before leaving state 21, so setState's revive warning is not printed.
		life = maxLife;
		invulnerable = 0;
		if (state == 21) setState(0);
	}
	
	@Override
	protected void drowning() {
		
		Audio.play("waterDamage", pos, 1, speed, 1);
		new Smash(pos.clone(), GFX.CYAN, 0);
		
		// Clearing invulnerability lets this 10-damage hit land, taking the heavy-hit path with
		// knockback opposite to speed.
		invulnerable = 0;
		hit(10, c0.set(speed).multiply(-1), 2);
		
		if (state == 12) {
			new Throwable("Cannot keep swimming after drowning()").printStackTrace();
			setState(0);
		}
		
	}
	
	@Override
	public void soundPlaying(String name, V3D pos, double vol, V3D speed, double freq) {
		// Uses me's druggedness; particle volume reaches full strength at 120.
		if (pos != null && me.druggedness > 0)
			new AudioParticle(pos.clone(), vol * Calc.limit(me.druggedness / (60 * 2f), 0, 1), speed, freq);
	}
	
	/**
	 * alarmTriggered re-enables attacks when alarm 0 fires after time steps.
	 */
	public void attacksCooldown(int time) {
		canAttack = false;
		alarm[0] = (short) time;
	}
	
	@Override
	public void alarmTriggered(int index) {
		
		if (index == 0)
			canAttack = true;
		super.alarmTriggered(index);
		
	}
	
	@Override
	public void setAppearance(PonyData newAppearance) {
		super.setAppearance(newAppearance);
		// Marks the new tail and hair links as permanent, matching the player.
		if (tail != null)
			for (TailLink t : tail)
				t.isPermanent = true;
		if (fHair != null)
			for (TailLink t : fHair)
				t.isPermanent = true;
		if (bHair != null)
			for (TailLink t : bHair)
				t.isPermanent = true;
	}
	
}
