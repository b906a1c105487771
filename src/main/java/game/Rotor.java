/*
 * Drives a boss that flies between towers and an arena ring, lands on tower stairs to walk toward
 * the player, and locks on before dashing at them. Each step first finds the tower nearest the
 * player and the tower nearest itself. A phase machine (takeoff, circling, sweep, boost, land,
 * traverse, chase, damaged, fall) then sets flyingTarget and maxForce, and shared flight, water,
 * orientation and animation code runs after it. renderRotor writes each engine's transform into
 * engineMatrix, and computeEngine reads that translation on the next step to place the two engine
 * hit targets and test the player against the blade disks. Alarm 0, set to 30 ticks at
 * construction, calls activate to start the fight.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.environment.VolSpiralTower;
import game.environment.World;
import game.particles.Explosion;
import game.particles.Smash;
import game.particles.Smoke;
import game.particles.SpeedSplash;

import graphics.Armature;
import graphics.Bone;
import graphics.GFX;
import graphics.LightUser;
import graphics.Material;
import graphics.Model;
import graphics.Mtllib;

import main.Main;
import main.Scene;

import mechanics.AbstractWater;
import mechanics.AttackTarget;

import util.Calc;
import util.V3D;

public class Rotor extends SphereEntity implements AttackTarget.Target, AttackTarget.HitListener, LightUser {
	/**
	 * Used only in the drag at the end of step, where speed eases toward the wind at a rate
	 * proportional to the squared speed difference times this value.
	 */
	public final double friction = Main.airResistance * 2;
	
	/**
	 * Indices into the per-engine arrays; computeEngine and renderRotor turn them into a sign of
	 * -1 for LEFT and +1 for RIGHT.
	 */
	static final int LEFT = 0;
	static final int RIGHT = 1;
	/**
	 * Chest-local engine offsets that renderRotor passes to chest.transformTo; the two entries are
	 * mirror images in x.
	 */
	static final float[][] ENGINE_LOCATIONS = {
		new float[] {1.1013f, 0.5264f, 1.0677f},
		new float[] {-1.1013f, 0.5264f, 1.0677f},
	};
	/**
	 * Reference rotor spin per tick: audio volume, engine glow and blade blur are scaled against
	 * it, and idle spin settles at half of it.
	 */
	static final float HIGH_ROTOR_SP = 1.1f;
	/**
	 * At or below this cap the engines count as failing: smoke trails, circling waits 200 ticks
	 * before ramping up, and a player dashing in the 9..20 dashTimer window passes through the
	 * blades.
	 */
	static final float MIN_MAX_FORCE = 0.225f;
	static final float AVG_MAX_FORCE = 1.667f;
	static final float LAND_MAX_FORCE = 2.25f;
	static final float CHASE_MAX_FORCE = 1.8f;
	static final float MAX_MAX_FORCE = 8.f;
	/**
	 * Ticks sweepTimer must exceed before lock-on beeps and the sweep countdown start.
	 */
	static final int SWEEP_DELAY = 40;
	
	VolSpiralTower[] towers;
	/**
	 * Index into towers, or -1 while circling the arena centre; tow() indexes with it, so callers
	 * of tow() need it to be a valid index.
	 */
	int currentTower;
	V3D arenaCenter;
	double arenaInnerRadius;
	double arenaRadius;
	
	/**
	 * Hysteresis flag: set once below waterZ + 8 and cleared only above waterZ + 16, so bobbing
	 * near the surface does not splash every tick.
	 */
	boolean isSwimming = false;
	boolean activated = false;
	
	public static final int stdRadius = 40;
	
	/**
	 * Animation states; each owns the 30-frame range starting at state * 30 (RUN = 6 covers frames
	 * 180..209), and stepAnimationState acts when frame reaches the end of that range.
	 */
	public static final int STAND = 0;
	public static final int WALK = 1;
	public static final int TURNLEFT = 2;
	public static final int JUMP = 3;
	public static final int LAND = 4;
	public static final int FLY = 5;
	public static final int RUN = 6;
	
	/**
	 * Behaviour phases handled by the if chain in step; setPhase resets phaseTimer on every
	 * change.
	 */
	public static final int PH_NULL = 0;
	public static final int PH_TAKEOFF = 1;
	public static final int PH_CIRCLING = 2;
	public static final int PH_BOOST = 3;
	public static final int PH_SWEEP = 4;
	public static final int PH_LAND = 5;
	public static final int PH_TRAVERSE = 6;
	public static final int PH_CHASE = 7;
	public static final int PH_DAMAGED = 8;
	public static final int PH_FALL = 9;
	
	/**
	 * scale = radius / cenZ, so with radius 40 the model is scaled by about 30.46 and safeRadius =
	 * 3.5 * scale is about 106.6 units.
	 */
	public static final double cenZ = 1.3132;
	double safeRadius;
	
	Armature armature;
	Model model;
	Model modelEngine;
	Model modelBlade;
	Bone master;
	Bone chest;
	
	/**
	 * Hit targets that follow the two engines; canCollideWith excludes them so the body does not
	 * collide with its own parts.
	 */
	AuxTarget[] targetEngine = new AuxTarget[2];
	
	/**
	 * Body frame (vX forward, vY left, vZ up), rebuilt with cross products after every change so
	 * it stays orthonormal.
	 */
	V3D vX, vY, vZ;
	V3D scratchB = new V3D();
	V3D scratchC = new V3D();
	V3D lastArmEndPoint = null;
	V3D flyingTarget = new V3D();
	V3D flyingForce = new V3D();
	V3D candidateBoostTarget = new V3D();
	private int lightEngineLeft = -1;
	private int lightEngineRight = -1;
	/**
	 * Filled by renderRotor; computeEngine reads the translation at indices 12..14. Before the
	 * first render these are Java's zero-initialised arrays, so both engine targets start at pos.
	 */
	private float[][] engineMatrix = {new float[16], new float[16]};
	private V3D[] engineX = new V3D[2];		// Red. (points forward)
	private V3D[] engineY = new V3D[2];		// Green. (points left)
	private V3D[] engineZ = new V3D[2];		// Blue. (points up)
	
	/**
	 * 14 hit points; damage from hit() is subtracted from life.
	 */
	private final float maxLife = 4 * 3.5f;
	private boolean dead = false;
	private float life;
	/**
	 * Rises by 0.05 per step to 1 (20 steps); render sinks the model by 120 * (1 - spawn) so it
	 * rises into view.
	 */
	private float spawn = 0;
	
	double lastGnd = 0;
	V3D lastSpeed = new V3D();
	int state = 0;
	int phase = 0;
	float phaseTimer = 0;
	float frame = 0;
	double lastFrame = 0;
	/**
	 * Pose blend factor passed to computeFrame; setState sets it to 0 and stepAnimationState
	 * raises it by 1/6 per step outside FLY, so a new pose fades in over six steps.
	 */
	float interp = 1;
	boolean mirror = false;
	
	private boolean isTargetable;
	
	private float rotorAngle = 0f;
	private float rotorAngleSp = 0f;
	private float targetRotorSp = 0f;
	private double maxForce = 2;
	private double flyingTimer = 0;
	private double takeOffTimer = 0;
	private double stuckageTimer = 0;
	private double chaseTimer = 0;
	private double lockOnTimer = 0;
	private double sweepTimer = 0;
	/**
	 * Set by computeEngine when the blades hit the player during BOOST or SWEEP; at the end of the
	 * dash it chooses between resuming circling and falling.
	 */
	private boolean hitTargetDuringBoost;
	
	final String sound = "rotor";
	
	/**
	 * Two-link tail: link 0 follows pos each step and link 1 is pulled by gravity, so in the air
	 * vZ leans toward the direction from link 1 to link 0.
	 */
	TailLink[] flyingChain;
	
	public Rotor(V3D pos, VolSpiralTower[] towers, V3D arenaCenter, double arenaInnerRadius, double arenaRadius) {
		super(pos, 65792);
		new GuardianEntranceEffect(World.me.getGroundV3D((pos.x()), pos.y(), pos.z() + 128, 0), 120);
		// Starting with gnd and lastGnd at 1 means the first step does not count as a landing.
		lastGnd = 1;
		gnd = 1;
		Overlay.boss = this;
		
		this.towers = towers;
		this.arenaCenter = arenaCenter;
		this.arenaRadius = arenaRadius;
		this.arenaInnerRadius = arenaInnerRadius;
		Audio.play("destroy", pos, 0, speed, 1);
		Audio.loop("rotor", pos, 0, speed, 1);
		
		vX = x.clone();
		vY = y.clone();
		vZ = z.clone();
		
		life = maxLife;
		// alarmTriggered(0) fires after 30 ticks and calls activate.
		alarm[0] = 30;
		
		AttackTarget.add(this);
		isTargetable = true;
		mass = 4.0;
		radius = stdRadius;
		scale = (float) (radius / cenZ);
		safeRadius = scale * 3.5;
		
		// A shared armature already in use is soft-copied so this instance's pose does not disturb
		// another user.
		armature = Armature.get("rotor.bvh");
		if(armature.isInUse)
			armature = armature.softCopy();
		armature.isInUse = true ;
		armature.computeFrame(0, 1, false);
		master = armature.getBone("Master");
		master.postMatrixMode = 1;
		
		chest = armature.getBone("Chest");
		model = Model.get("rotor.obj", armature, null);
		model = Model.getUnusedInstance(model, armature, null, true);
		modelEngine = StaticModel.procureStaticModel("rotorEngine.obj");
		modelBlade = StaticModel.procureStaticModel("rotorBlade.obj");
		World.me.addCollisionListener(this);
		
		targetEngine[0] = new AuxTarget(pos.clone(), this, 1, isTargetable, true);
		targetEngine[0].radius = 0.8143 * scale;
		targetEngine[0].scale = (float) targetEngine[0].radius;
		targetEngine[0].setHitListener(this);
		targetEngine[1] = new AuxTarget(pos.clone(), this, 1, isTargetable, true);
		targetEngine[1].radius = targetEngine[0].radius; // target[1] will follow "radius" set by target[0]
		targetEngine[1].scale = (float) targetEngine[1].radius;
		targetEngine[1].setHitListener(this);
		
		flyingChain = new TailLink[2];
		
		// step indexes both flyingChain entries after this call.
		new TailLink(pos.clone(), 0, flyingChain, getDepth() - 1, radius, radius, 1, armature, "null#", this, false, true);
	}
	
	/**
	 * Jumps frame to the start of the state's range, e.g. JUMP (3) starts at frame 90 and
	 * stepAnimationState switches it to FLY when frame reaches 120.
	 */
	private void setState(int newState) {
		frame = newState * 30;
		interp = 0;
		this.state = newState;
	}
	
	/**
	 * Starts with a jump into takeoff at a third of average force; circling later ramps maxForce
	 * back up.
	 */
	public void activate() {
		activated = true;
		setState(JUMP);
		setPhase(PH_TAKEOFF);
		maxForce = AVG_MAX_FORCE / 3;
		Audio.playMusic(1, 0, 0.8f, new String[] {"Pressing/Pressing0.ogg", "Pressing/Pressing1.ogg"});
	}
	
	/**
	 * Runs one tick: tower selection, phase logic, landing response, orientation, flight force,
	 * rotor spin, water, drag and physics, then pose, engines and tail. Phase code only sets
	 * targets and forces; the shared code below turns them into motion.
	 */
	@Override
	public void step() {
		if(spawn < 1)
			spawn = Math.min(1, spawn + 0.05f);
		
		// Both searches use horizontal distance only. targetT is the tower nearest the player,
		// closestT the one nearest this boss. Later code indexes towers with them, so towers must
		// hold at least one tower.
		int targetT = -1;
		double targetTDist = Double.MAX_VALUE;
		int closestT = -1;
		double closestTDist = Double.MAX_VALUE;
		for(int i = 0; i < towers.length; i ++) {
			double dist = Calc.dist(Player.me.pos.x(), Player.me.pos.y(), towers[i].pos.x(), towers[i].pos.y());
			if(dist < targetTDist) {
				targetT = i;
				targetTDist = dist;
			}
			dist = Calc.dist(pos.x(), pos.y(), towers[i].pos.x(), towers[i].pos.y());
			if(dist < closestTDist) {
				closestT = i;
				closestTDist = dist;
			}
			if(dist < (towers[i].outerRadius + safeRadius + 64)) {
				double massHeight = pos.z();
				double towerHeight = towers[i].pos.z();
				double height = towers[i].height;
				double stairVerticalRadius = towers[i].stairVerticalRadius;
			}
		}
		
		phaseTimer ++;
		// Tail gravity weakens with speed: 2 at rest, 1 at speed 8, so the tail trails straighter
		// when moving fast.
		flyingChain[1].speed.add(gravity, 2d / (1 + speed.len() / 8));
		
		// Setting lockOnTimer to Double.MAX_VALUE hides the lock-on marker, which render draws
		// only while it is below 6.
		if(phase == PH_TAKEOFF) {
			if(phaseTimer > 45) {
				lockOnTimer = Double.MAX_VALUE;
				setPhase(PH_CIRCLING);
			}
		}
        else if(phase == PH_CIRCLING) {
        	// Ramps 1/120 per tick toward AVG_MAX_FORCE; from MIN_MAX_FORCE that takes about 173
        	// ticks, and it waits until 200 ticks of circling first when the force is at or below
        	// the minimum.
        	if(maxForce < AVG_MAX_FORCE && (phaseTimer > 200 || maxForce > MIN_MAX_FORCE))
        		maxForce += 1d / 120;
        	// Adopts the player's tower once within outerRadius + 3 * safeRadius of it. While
        	// following another tower, it returns to arena mode (-1) when it reaches the inner
        	// ring plus safeRadius.
        	if(currentTower == -1 || targetT == currentTower) {
        		if(Calc.dist(pos.x(), pos.y(), towers[targetT].pos.x(), towers[targetT].pos.y()) < towers[targetT].outerRadius + safeRadius * 3)
        			currentTower = targetT;
        	}
        	else {
        		if(Calc.dist(pos.x(), pos.y(), arenaCenter.x(), arenaCenter.y()) <= arenaInnerRadius + safeRadius) {
        			currentTower = -1;
        		}
        	}
        	V3D centerPos;
        	double desiredRadius;
        	int direction;
        	// The arena orbit runs inside the inner radius; a tower orbit runs just outside the
        	// tower wall and turns the other way.
        	if(currentTower == -1) {
        		centerPos = arenaCenter;
        		desiredRadius = arenaInnerRadius - safeRadius;
        		direction = 1;
        	}
        	else {
        		centerPos = towers[currentTower].pos;
        		desiredRadius = towers[currentTower].outerRadius + safeRadius;
        		direction = -1;
        	}
        	// Land only at usable strength, on the player's tower, with the player standing inside
        	// the tower's outer radius, above arena + 420 and below the top of the stairs.
        	boolean wantToLand = maxForce > MIN_MAX_FORCE && !Player.me.isInAir() && targetT == currentTower &&
					Calc.dist(Player.me.pos.x(), Player.me.pos.y(), towers[targetT].pos.x(), towers[targetT].pos.y())
					< towers[targetT].outerRadius && (Player.me.pos.z() >= (arenaCenter.z() + 420)) &&
					Player.me.pos.z() < ((tow().pos.z() + tow().height +tow().stairVerticalRadius));
			// Sweep when at full strength over the player's tower, with the player within 128 of
			// the height 128 above the stairs' top and inside the tower footprint, while this boss
			// is higher than that and near its orbit radius.
			boolean wantToSweep = (maxForce >= AVG_MAX_FORCE && currentTower == targetT
				&& Math.abs(Player.me.pos.z() - (towers[targetT].pos.z() +
				towers[targetT].height + towers[targetT].stairVerticalRadius + (128))) < 128) &&
				Calc.dist(Player.me.pos.x(), Player.me.pos.y(), centerPos.x(), centerPos.y()) < (towers[targetT].outerRadius + Player.me.stdRadius)
				&& (pos.z() > (towers[targetT].pos.z() + towers[targetT].height + towers[targetT].stairVerticalRadius + (128))
				&& Calc.dist(pos.x(), pos.y(), centerPos.x(), centerPos.y()) < (desiredRadius + 128));
        	// Leads the current bearing around the centre by arenaRadius / (desiredRadius * 4 *
        	// PI) radians; e.g. 2000 / (500 * 12.57) is about 0.32 rad. Chasing a point ahead on
        	// the circle keeps it orbiting.
        	double desiredAngle = Calc.dir(centerPos.x(), centerPos.y(), pos.x(), pos.y()) +
        			(direction * arenaRadius / (desiredRadius * 4 * Math.PI));
			double h = desiredRadius * Math.cos(desiredAngle), v = desiredRadius * -Math.sin(desiredAngle);
			flyingTarget.set(centerPos).add(h, v, 0);
			// A weak boss drifts to a 3:3:1 average of its own height, the player's height + 128
			// and 384 above the stairs' top. E.g. 1000, 928 and 1884 give about 1095.
			if(maxForce <= MIN_MAX_FORCE) {
				flyingTarget.z((3 * pos.z() + 3 * (Player.me.pos.z() + 128) + towers[targetT].pos.z() + towers[targetT].height
				+ towers[targetT].stairVerticalRadius + (384)) / 7);
			}
			else
			{
				// Keeps its height while still orbiting another tower. It hovers 384 above the
				// stairs' top when the player is above that or near the floor. Otherwise it
				// follows the player's height, clamped between arena + 320 and 128 below the tower
				// top, with a vertical lead of 128 + 96 * the player's vertical speed when it
				// wants to land.
				if(currentTower != -1 && targetT != currentTower) {
					flyingTarget.z(pos.z());
				}
				else if(Player.me.pos.z() >= towers[targetT].pos.z() + towers[targetT].height + towers[targetT].stairVerticalRadius
					|| Player.me.pos.z() < (arenaCenter.z() + 420)) {
					flyingTarget.z(towers[targetT].pos.z() + towers[targetT].height + towers[targetT].stairVerticalRadius + (384));
				}
				else {
					flyingTarget.z(Calc.limit((Player.me.pos.z()) + ((wantToLand ? 128 + 96* Player.me.speed.dot(V3D.Z) : 0)),
					(arenaCenter.z() + 320),(towers[targetT].pos.z() + towers[targetT].height - 128)));
				}
			}
			
			// Used by the lock on effect.
			if(wantToSweep || (sweepTimer - SWEEP_DELAY > 60)) {
				// Lock-on phase: the boost target leads the player by 12 ticks of horizontal
				// velocity and freezes 71 ticks in. Beeps speed up from every 60 ticks to every 2
				// (e.g. 30 ticks in gives 30), and the pre-boost sound plays at 60.
				if(sweepTimer > SWEEP_DELAY) {
					if((sweepTimer - SWEEP_DELAY) < 71) {
						candidateBoostTarget.set(Player.me.pos).add(c0.set(Player.me.speed).z(0), 12);
					}
					int interval = Math.max(2, 60 - (int)(sweepTimer - SWEEP_DELAY));
					lockOnTimer += 1;
					if(lockOnTimer >= interval) {
						Audio.play("lockOn", null, 0.8, null, (sweepTimer - SWEEP_DELAY) > 60 ? 1.125 : 1);
						lockOnTimer = 0;
					}
					if(((sweepTimer - SWEEP_DELAY) < 60) && (sweepTimer - SWEEP_DELAY + 1) >= 60) {
						Audio.play("rotorPreBoost", pos, 0.95, speed, 1);
					}
					// 76 ticks past the delay it commits: full force toward the frozen target,
					// lowered to 96 below the stairs' top so the dash crosses the tower's top.
					if((sweepTimer - SWEEP_DELAY) > 75) {
						Audio.play("rotorBoost", pos, 0.95, speed, 1);
						hitTargetDuringBoost = false;
						setPhase(PH_SWEEP);
						maxForce = MAX_MAX_FORCE;
						flyingTarget.set(candidateBoostTarget);
						flyingTarget.z(towers[targetT].pos.z() + towers[targetT].height + towers[targetT].stairVerticalRadius - 96);
					}
				}
				sweepTimer += 1;
			}
			
			else {
				// sweepTimer decays at half the rate it grows, so an interrupted lock-on resumes
				// partway.
				lockOnTimer = Double.MAX_VALUE;
				if(sweepTimer > 0) {
					sweepTimer -= 0.5;
				} else {
					sweepTimer = 0;
				}
				// Chase needs full strength, the player in front (dot > 0.25, within about 75.5
				// degrees of vX) and within 3000 units.
				if(Player.me.state == 10 && maxForce >= AVG_MAX_FORCE && c0.set(Player.me.pos).sub(pos).normalize().dot(vX) > 0.25 &&
						Player.me.pos.sqDistance(pos) < Math.pow(3000, 2)) {
					lockOnTimer = Double.MAX_VALUE;
					setPhase(PH_CHASE);
					chaseTimer = 0;
				}
				else if(wantToLand) {
					// Landing spot: the middle of the stair ring on this boss's side of the tower.
					// Its height is the ground found below a clamped start height, plus two radii.
					scratchB.set(towers[targetT].pos).add(c0.set(pos).sub(towers[targetT].pos).z(0).normalize(), (towers[targetT].innerRadius
							+ towers[targetT].outerRadius) / 2);
					scratchB.p[2] = World.me.getGround(scratchB.x(), scratchB.y(),
							Calc.limit(pos.z(), (arenaCenter.z() + 224), towers[targetT].pos.z() + towers[targetT].height)) + radius * 2;
					// The spot is accepted only between arena + 160 and the tower top, within 580
					// of the player's projected height and more than 512 from the player's actual
					// height, so it never lands right next to the player.
					if(scratchB.p[2] > (arenaCenter.z() + 160) && scratchB.p[2] < towers[targetT].pos.z() + towers[targetT].height
						&& Math.abs(scratchB.p[2] - (Player.me.pos.z() + 96 * Player.me.speed.dot(V3D.Z))) < 580
						&& Math.abs(scratchB.p[2] - Player.me.pos.z()) > 512) {
						flyingTarget.set(scratchB);
						maxForce = LAND_MAX_FORCE;
						setPhase(PH_LAND);
					}
        		}
			}
        }
		else if(phase == PH_SWEEP) {
			// Clearance needed to pass above the tower's top; currentTower was set to closestT
			// when the sweep began.
			double minZ = towers[currentTower].pos.z() + towers[currentTower].height +
					towers[currentTower].stairVerticalRadius + radius + 160;
			// If both this boss and the target are too low, the target is raised and pushed
			// horizontally past the far side of the tower. off.dot(dir) is the distance along the
			// flight to the tower centre, and 2 * outerRadius + 64 is added to clear the tower.
			if(pos.z() < minZ && flyingTarget.z() < minZ) {
				flyingTarget.z(minZ + 160);
				V3D dir = c0.set(flyingTarget).sub(pos).z(0).normalize();
				V3D off = scratchB.set(towers[currentTower].pos).sub(pos).z(0);
				double total = off.dot(dir) + towers[currentTower].outerRadius * 2 + 64;
				flyingTarget.add(dir, total);
			}
			// The sweep ends within 480 of a target that clears the tower. A miss means engine
			// failure and a fall; a hit means circling at average force.
			if(flyingTarget.z() >= minZ && pos.distance(flyingTarget) < 480) {
            	if(!hitTargetDuringBoost) {
            		maxForce = MIN_MAX_FORCE;
					Audio.play("engineFail", pos, 1, speed, 1);
					setPhase(PH_FALL);
				}
            	else {
            		maxForce = AVG_MAX_FORCE;
            		sweepTimer = 0;
					setPhase(PH_CIRCLING);
				}
            	sweepTimer = 0;
				currentTower = closestT;
				lockOnTimer = Double.MAX_VALUE;
            }
        }
		
		else if(phase == PH_BOOST) {
			double meDistCenter = Calc.dist(arenaCenter.x(), arenaCenter.y(), pos.x(), pos.y());
			// Touching ground while boosting calls hit on itself for 3 damage, which starts the
			// damaged phase unless the player is inside a blade disk.
			if(gnd > 0) {
				hit(3, z, 0);
			}
			else if(meDistCenter > (arenaRadius - safeRadius - 64) || hitTargetDuringBoost || pos.distance(flyingTarget) < 48 ) {
				if(!hitTargetDuringBoost) {
					maxForce = MIN_MAX_FORCE;
					Audio.play("engineFail", pos, 1, speed, 1);
					setPhase(PH_FALL);
				}
				else {
					maxForce = AVG_MAX_FORCE;
					sweepTimer = 0;
					setPhase(PH_CIRCLING);
				}
				currentTower = closestT;
				sweepTimer = 0;
				lockOnTimer = Double.MAX_VALUE;
			}
		}
		
		else if(phase == PH_LAND) {
			// Local ground height under pos. A target more than 256 above a ground that is itself
			// above arena + 320 is pulled down to two radii above that ground.
			double gnd = World.me.getGround(pos);
			if(gnd > (arenaCenter.z() + 320) && flyingTarget.z() > gnd + 256) {
				flyingTarget.p[2] = gnd + radius * 2;
			}
			// The tail is pulled below the body and damped so it hangs down for touchdown.
			flyingChain[1].pos.accelerateTowards(
					c0.set(pos).add(0, 0, -radius),
				radius * 1 / 30f);
			flyingChain[1].speed.accelerate(-0.1);
			// Turns toward the stair tangent that points to the player's side, then rebuilds vY
			// and vX to keep the frame orthonormal.
			V3D targetX = c0.set(pos).sub(tow().pos).z(0).setCross(V3D.Z).normalize();
			if(scratchB.set(Player.me.pos).sub(pos).dot(targetX) < 0)
				targetX.multiply(-1);
			vX.add(targetX, 0.5);
			vY.setCross(vZ, vX).normalize();
			vX.setCross(vY, vZ);
			// Touchdown needs to be within 16 of the spot, with body and tail below speed 2,
			// upright (vZ.z > 0.8) and aligned within about 26 degrees of the tangent.
			if(pos.distance(flyingTarget) < 16 && speed.len() < 2 && flyingChain[1].speed.len() < 2
					&& vZ.z() > 0.8 && vX.dot(targetX) > 0.9) {
				setState(LAND);
				setPhase(PH_TRAVERSE);
			}
		}
		
		else if(phase == PH_TRAVERSE) {
			// Point on the middle of the stair ring at the player's bearing and 128 above them;
			// playerGround is the stair height there and approxGround is this boss's foot height.
			c0.set(Player.me.pos).sub(tow().pos).z(0).normalize();
			c0.multiply((tow().innerRadius + tow().outerRadius) / 2);
			c0.add(tow().pos).z((Player.me.pos.z()) + 128);
			double playerGround = World.me.getGround(c0), approxGround = pos.z() - radius;
			// facingPlayer is true when the climbing sense of the body matches whether the
			// player's stairs are lower than its feet.
			boolean facingOutwards = c0.set(pos).sub(tow().pos).z(0).normalize().dot(vX) > 0.7,
					facingUpwards = c0.set(pos).sub(tow().pos).z(0).dot(vY) > 0,
					facingPlayer = facingUpwards ^ (playerGround < approxGround);
			// Leave the tower when the player is near the floor, off the tower, more than one
			// stair turn above, or above the top, when this boss is above the tower top, or once
			// takeOffTimer passes 20. That last term keeps the wish on after the timer passes 20.
			boolean wantToTakeOff = (Player.me.pos.z() < (arenaCenter.z() + 224)) ||
					(Calc.dist(tow().pos.x(), tow().pos.y(), Player.me.pos.x(), Player.me.pos.y())
					> tow().outerRadius + safeRadius * 3)
					|| Player.me.pos.z() > pos.z() + tow().height / tow().turns || Player.me.pos.z() >
					(tow().pos.z() + tow().height + tow().stairVerticalRadius) || pos.z() > (tow().pos.z()
					+ tow().height) || takeOffTimer > 20;
			// Grows 1 per tick while leaving is wanted and shrinks 0.5 otherwise, so brief wishes
			// to leave are absorbed.
			if(wantToTakeOff) {
				takeOffTimer += 1;
			}
			else if(takeOffTimer > 0)
				takeOffTimer -= 0.5;
			boolean high = pos.z() > tow().pos.z() + tow().height;
			// Standing: after 20 ticks of wanting to leave it jumps if facing out or near the top,
			// otherwise it turns first. Without that wish it turns to face along the stairs toward
			// the player, then starts walking.
			if(state == STAND) {
				if(takeOffTimer > 20 || wantToTakeOff) {
					if(takeOffTimer > 20) {
						if(facingOutwards || pos.z() > (tow().pos.z() + tow().height - 128)) {
							setState(JUMP);
							setPhase(PH_TAKEOFF);
							maxForce = AVG_MAX_FORCE / 2;
							takeOffTimer = 0;
						} else {
							setState(TURNLEFT);
							mirror = facingUpwards;
						}
					}
				} else if(facingOutwards) {
					setState(TURNLEFT);
					mirror = playerGround < approxGround;
				} else if(!facingPlayer) {
					setState(TURNLEFT);
					mirror = facingUpwards;
				} else if(frame > 4) {
					setState(WALK);
					phaseTimer = 0;
				}
			} else if(state == WALK || state == RUN) {
				// Stops when the player is no longer ahead, is above the stairs, is near the
				// floor, or is beyond outerRadius + safeRadius; speed is halved.
				if(!facingPlayer || (Player.me.pos.z() > (tow().pos.z() + tow().height + tow().stairVerticalRadius)) ||
						((Player.me.pos.z()) < (arenaCenter.z() + 224)) ||
						Calc.dist(tow().pos.x(), tow().pos.y(),
						Player.me.pos.x(), Player.me.pos.y()) > tow().outerRadius + safeRadius) {
					setState(STAND);
					speed.multiply(0.5);
				} else {
					// Reaching above the tower top while walking launches a jump at twice average
					// force.
					if(high) {
						setState(JUMP);
						setPhase(PH_TAKEOFF);
						maxForce = AVG_MAX_FORCE * 2;
						takeOffTimer = 0;
					} else {
						// Step target: 32 units along the tangent toward the player's stair side,
						// pushed radially onto the middle of the ring and snapped to the ground.
						V3D targetX = c0.set(pos).sub(tow().pos).z(0).setCross(V3D.Z).normalize();
						if(playerGround < approxGround)
							targetX.multiply(-1);
						V3D target = pos.clone().add(targetX, 32);
						// Ratio of the mid-ring radius to the target's distance from the centre;
						// e.g. a mid-ring of 300 and a distance of 320 give 0.9375, pulling the
						// target inward.
						double d4 = Calc.dist(tow().pos.x(), tow().pos.y(), target.x(), target.y());
						d4 = ((tow().innerRadius + tow().outerRadius) / 2) / d4;
						target.p[0] = tow().pos.p[0] + (target.p[0] - tow().pos.p[0]) * d4;
						target.p[1] = tow().pos.p[1] + (target.p[1] - tow().pos.p[1]) * d4;
						target.p[2] = World.me.getGround(target.p[0], target.p[1], target.p[2] + 32);
						double baseSpeed, spMult;
						// Walking speed rises from 1x to 2x over 75 ticks, then it switches to
						// RUN. setState does not reset phaseTimer, so running starts at 1.75x and
						// reaches 3.75x 180 ticks later. With scale 30.46 that is about 5.5 units
						// per tick walking and about 29.7 running.
						if(state == WALK) {
							baseSpeed = 0.09;
							spMult = 1 + Math.min(1, phaseTimer / 75);
							if(phaseTimer > 75) {
								setState(RUN);
							}
						}
						else {
							baseSpeed = 0.26;
							spMult = 1.75 + Math.min(2, (phaseTimer - 75) / 90);
						}
						// target is changed in place into the velocity vector, so the next line
						// nudges vX by half a unit in the walking direction.
						speed.set(target.add(z, radius - 16).sub(pos).normalize().multiply(scale * baseSpeed * spMult));
						vX.add(target, 0.5 / target.len());
						vY.setCross(vZ, vX).normalize();
						vX.setCross(vY, vZ);
					}
				}
			}
		}
		
		else if(phase == PH_CHASE) {
			// Boost once the player leaves the tower footprint or chaseTimer passes 10.
			boolean wantToBoost = Calc.dist(Player.me.pos.x(), Player.me.pos.y(), towers[targetT].pos.x(), towers[targetT].pos.y())
					> towers[targetT].outerRadius || chaseTimer > 10;
			if(chaseTimer <= 15) {
				// For the first 15 ticks the target trails minDist behind the player's facing.
				double minDist = 40 + Player.me.stdRadius + 136;
				flyingTarget.set(Player.me.pos).add(Player.me.vX, -minDist);
				c0.set(Player.me.pos).sub(pos);
				double m1 = Math.max(0, c0.dot(vX) - minDist / 1.67) / 2048,
						m2 = Math.max(0, c0.dot(Player.me.vX) - minDist / 1.67) / 2048,
						d3 = Math.max(0, Player.me.speed.dot(scratchB.set(speed).normalize()));
				// f is the product of how far the player is ahead along both facings (beyond
				// minDist / 1.67, divided by 2048) and how fast the player moves along this boss's
				// heading. It raises maxForce with no cap and leads the target, e.g. 0.5 * 0.5 *
				// 10 = 2.5 gives a force of 16.8.
				double f = d3 * m1 * m2;
				maxForce = CHASE_MAX_FORCE + f * 6;
				flyingTarget.add(Player.me.speed, f * 64);
			}
			int interval;
			if(chaseTimer <= 20 && wantToBoost) {
				// Before the countdown the beep interval grows with distance. The cast applies
				// before the division, so it is an integer division: 700 units away gives 490000 /
				// 64000 = 7, an interval of 9.
				interval = chaseTimer > 0 ? 2 : 2 + (int) Player.me.pos.sqDistance(pos) / 64000;
				lockOnTimer += 1;
				if(lockOnTimer >= interval) {
					Audio.play("lockOn", null, 0.8, null, chaseTimer > 0 ? 1.125 : 1);
					lockOnTimer = 0;
				}
			} else {
				interval = Integer.MAX_VALUE;
				lockOnTimer = Double.MAX_VALUE;
			}
			// An early chase is abandoned when the player lands or drops low. sweepTimer is preset
			// after takeOffAvoidTower, because entering takeoff zeroes it, so circling resumes the
			// lock-on partway.
			if(chaseTimer <= 10 && (!Player.me.isInAir() || Player.me.pos.z() < arenaCenter.z() + 320)) {
				takeOffAvoidTower(closestT);
				sweepTimer = SWEEP_DELAY + Math.max(0, SWEEP_DELAY - interval);
			} else if((c0.set(Player.me.pos).sub(pos).normalize().dot(vX) > 0.1
				&& Player.me.pos.sqDistance(pos) < Math.pow((radius + Player.me.stdRadius + 200), 2))
				|| chaseTimer > 0) {
				if(wantToBoost) {
					if(chaseTimer + 1 >= 10 && chaseTimer < 10) {
						Audio.play("rotorPreBoost", pos, 0.95, speed, 1);
					}
					chaseTimer += 1;
				}
			}
			if(chaseTimer < 22) {
				// Target = player + 2 * (player + 32 * player speed - pos), a point beyond the
				// player on the line from this boss, so the dash overshoots. A still player at 100
				// seen from 0 gives 300.
				candidateBoostTarget.set(Player.me.pos).add(Player.me.speed, 32).sub(pos).multiply(2).add(Player.me.pos);
			}
			if(chaseTimer > 25) {
				Audio.play("rotorBoost", pos, 0.95, speed, 1);
				hitTargetDuringBoost = false;
				setPhase(PH_BOOST);
				maxForce = MAX_MAX_FORCE;
				currentTower = closestT;
				flyingTarget.set(candidateBoostTarget);
				if(flyingTarget.z() < arenaCenter.z() + 128) {
					flyingTarget.p[2] = arenaCenter.z() + 128;
				}
			}
		}
		
		else if(phase == PH_DAMAGED) {
			// Explosions flash during the first 50 ticks of damage, or throughout once dead.
			if(Scene.blink == 0 && Math.random() < 0.5 &&
					(phaseTimer < 50 || life <= 0)) {
				Audio.play("explosion3", pos, 0.8, speed, 1);
				new Explosion(pos.clone().add(32 - 64 * Math.random(), 32 - 64
				* Math.random(), 32 - 64 * Math.random()), 3, false);
			}
			// Flinging the tail back and up tilts vZ, which follows the tail fully while damaged.
			flyingChain[1].speed.set(speed)
					.add(vX, -16)
					.add(vZ, 16);
			// Death sequence: black smoke after 90 ticks, slow motion and the camera on this boss
			// after 110, then a final explosion, destroy and restored time and camera after 150.
			if(life <= 0) {
				if(phaseTimer > 150) {
					new Explosion(pos.clone(), 3, false);
					Audio.play("explosion5", pos, 1, speed, 1);
					destroy();
					Scene.time = 1;
					Camera.me.setTarget(Player.me);
					Camera.me.setTargetMode(0, V3D.Z);
                	Camera.me.maxDist = Camera.MAX_DIST_STANDARD;
				}
				else if(phaseTimer > 90) {
					if(Scene.fourstage == 0) {
						Smoke i = new Smoke(pos.clone().add(40d * (Math.random() - 0.5),
								40d * (Math.random() - 0.5),
								40d * (Math.random() - 0.5)));
						i.duration = 60;
						i.xScale = 1.2f;
						i.yScale = i.xScale;
						i.maxAlpha = 1;
						i.speed.add(speed, 0.25).add(gravity, -4);
						i.color = GFX.BLACK.clone();
					}
					if(phaseTimer > 110) {
						Scene.time = 0.25f;
						Camera.me.setTarget(this);
						Camera.me.setTargetMode(1, V3D.Z);
                		Camera.me.maxDist = Camera.MAX_DIST_STANDARD * 2;
					}
				}
			}
			else if(phaseTimer > 90 || (gnd > 0 && speed.sqLen() < 1 && phaseTimer > 30)) {
				takeOffAvoidTower(closestT);
			}
		}
        else if(phase == PH_FALL) {
            // Recovers after 150 ticks, when resting on the ground, or when below arena + 384.
            if(phaseTimer > 150 || (gnd > 0 && speed.sqLen() < 1 && phaseTimer > 30) || pos.z() < arenaCenter.z() + 384) {
				float oldPhaseTimer = phaseTimer;
				takeOffAvoidTower(closestT);
				// phaseTimer is restored so the 45-tick takeoff ends early or at once, and the
				// smoke sized by phaseTimer keeps growing; maxForce stays at the minimum, so
				// circling waits 200 ticks before ramping.
				phaseTimer = oldPhaseTimer;
				maxForce = MIN_MAX_FORCE;
			}
		}
		
		flyingChain[0].updatePosition(pos.x(), pos.y(), pos.z());
		AttackTarget.collisions(this);
		
		// Just touched the ground this step.
		if(gnd == 1 && lastGnd < 1) {
			if(phase != PH_TRAVERSE && phase != PH_NULL && state != JUMP) {
				// Adds the velocity change from the contact again, doubling the bounce for an
				// uncontrolled landing; sparks and a metal clang follow.
				speed.add(c0.set(speed).sub(lastSpeed));
				int i = 1 + (int) (Math.random() * 3);
				Audio.play("metal" + i, pos, 1, speed, 1);
				new LineSpark(pos.clone().add(z, -radius), z.clone()
						.multiply(radius * 2), radius * 1.8, 12, 15);
			}
			else {
				V3D targetX = c0.set(pos).sub(tow().pos).z(0).setCross(V3D.Z).normalize();
				if(scratchB.set(Player.me.pos).sub(pos).dot(targetX) < 0)
					targetX.multiply(-1);
				vX.add(targetX, 0.25);
				vY.setCross(vZ, vX).normalize();
				vX.setCross(vY, vZ);
				clop(3);
			}
		}
		lastSpeed.set(speed);
		lastGnd = gnd;
		// gnd decays by 0.1 per tick, so it stays above 0 for ten ticks after the last contact.
		if(gnd > 0) {gnd = (float) (gnd - 0.1);} else gnd = 0;
		if(gnd > 0) {
			flyingTimer = 0;
			// On the ground vZ snaps back and vX and vY are rebuilt around it.
			if(!vZ.equals(z)) {
				vZ.set(z);
				vX.setCross(vY, vZ).normalize();
				vY.setCross(vZ, vX);
			}
		} else {
			// In the air vZ blends toward the tail direction with a weight of flyingTimer / 300
			// capped at 0.25 (30 ticks aloft gives 0.1), or 1 while damaged.
			flyingTimer ++;
			vZ.makeAverage(c0.set(flyingChain[0].pos).sub(flyingChain[1].pos).normalize(),
				phase == PH_DAMAGED ? 1 : Calc.limit((flyingTimer / 300), 0, 0.25)).normalize();
			vX.setCross(vY, vZ).normalize();
			double d4 = speed.len();
			// vX leans toward the velocity with a weight of min(speed / 32, 0.25), e.g. 0.125 at
			// speed 4; Gram-Schmidt steps follow to restore orthonormality.
			if(d4 > 0 && phase != PH_DAMAGED) {
				vX.add(c0.set(speed).multiply(Calc.limit(d4 / 32, 0, 0.25) / d4));
			}
			vY.setCross(vZ, vX).normalize();
			vZ.setCross(vX, vY);
		}
		
		// Failing engines smoke; Scene.fourstage picks which engine emits, and alpha drops to 0 as
		// phaseTimer reaches 200.
		if(state == FLY && Scene.blink == 0 && maxForce <= MIN_MAX_FORCE) {
			Smoke i = new Smoke(targetEngine[(Scene.fourstage < 2) ? 1 : 0].pos.clone()
			  .add(40d * (Math.random() - 0.5), 40d * (Math.random() - 0.5),
				40d * (Math.random() - 0.5)));
			i.duration = 60;
			i.xScale = 0.3f + 0.5f * phaseTimer / 300;
			i.yScale = i.xScale;
			i.maxAlpha = 1 - phaseTimer / 200;
			i.speed.add(speed, 0.25).add(gravity, -4);
			i.color = GFX.BLACK.clone();
		}
		
		if(state == FLY && phase != PH_DAMAGED && phase != PH_FALL) {
			// Spring-damper steering: the pull toward the target minus 8 ticks of velocity, or 4
			// in phase 7, which is PH_CHASE.
			flyingForce.set(flyingTarget).sub(pos).add(speed, phase == 7 ? -4 : -8);
			double d3 = flyingForce.len();
			// Magnitude becomes min(distance / 16, maxForce); e.g. 800 units away at rest gives
			// 50, capped at 1.667 at average force. The next line cancels gravity so the cap
			// applies only to steering.
			if(d3 > 0) flyingForce.multiply(Calc.limit(d3 / 16, 0, maxForce) / d3);
			flyingForce.add(gravity, -1);
			speed.add(flyingForce, 1);
			targetRotorSp = (float)Calc.limit(HIGH_ROTOR_SP * 0.5 + flyingForce.len(), HIGH_ROTOR_SP * 2 / 3, HIGH_ROTOR_SP * 3);
			rotorAngleSp = (float)((rotorAngleSp * 5 + 1 * targetRotorSp) / 6);
		}
		else {
			// Without steering the target spin is HIGH_ROTOR_SP / 8 while falling, and otherwise
			// creeps up by 1/300 per tick to half.
			if(phase == PH_FALL)
				targetRotorSp = HIGH_ROTOR_SP / 8;
			else
				if(targetRotorSp < HIGH_ROTOR_SP * 0.5f) {
					targetRotorSp = (float)(targetRotorSp + 1d / 300);
				} else {
					targetRotorSp = (float)(HIGH_ROTOR_SP * 0.5);
				}
			// Actual spin snaps when within 1/30, rises by 1/120 per tick and falls by 1/12,
			// spinning down ten times faster than up.
			if(Math.abs(rotorAngleSp - targetRotorSp) < 1d / 30) {
				rotorAngleSp = targetRotorSp;
			} else if(rotorAngleSp < targetRotorSp) {
				rotorAngleSp = (float)(rotorAngleSp + 1d / 120);
			} else if(rotorAngleSp > targetRotorSp) {
				rotorAngleSp = (float)(rotorAngleSp - 1d / 12);
			}
		}
		float f = rotorAngleSp / HIGH_ROTOR_SP;
		Audio.update("rotor", pos, Calc.limit(f, 0, 1.5),
		speed, Math.pow(f, 1d/3) / 2);
		
		rotorAngle += rotorAngleSp * 1;
		
		stepWaterFX();
		
		// Drag toward the wind grows with the square of the speed difference.
		speed.accelerateTowards(World.me.wind(pos), 1 * (speed.sqDistance(World.me.wind(pos)) * friction));
		super.step();
		
		World.me.shadows().addShadow(this, radius * 1.5);
		
		stepAnimationState(closestT);

		// Writes the body frame into the master bone: vX in the first index 1, negated vY in index
		// 0, vZ in index 2.
		master.postMatrixMode = 1;
		master.postMatrix[0][1] = (float) vX.p[0];
		master.postMatrix[1][1] = (float) vX.p[1];
		master.postMatrix[2][1] = (float) vX.p[2];
		master.postMatrix[0][0] = -(float) vY.p[0];
		master.postMatrix[1][0] = -(float) vY.p[1];
		master.postMatrix[2][0] = -(float) vY.p[2];
		master.postMatrix[0][2] = (float) vZ.p[0];
		master.postMatrix[1][2] = (float) vZ.p[1];
		master.postMatrix[2][2] = (float) vZ.p[2];
		
		// The pose is computed before computeEngine, which reads the chest and master bone axes.
		armature.computeFrame((int) frame, interp, mirror);
		
		computeEngine(0);
		computeEngine(1);
		for(TailLink t : flyingChain) {
			t.stringPhysics();
			t.updateBone(0.5f);
		}
	}
	
	private void stepWaterFX() {
		// With no water, waterZ is -Double.MAX_VALUE, which clamps the surface effect to 0.
		AbstractWater w = World.me.getWater(pos.x(), pos.y(), pos.z());
		double waterZ;
		if(w == null)
			waterZ = -Double.MAX_VALUE;
		else
			waterZ = w.getHeight(pos.x(), pos.y());
		float f;
		if(isSwimming) {
			f = 0.7f + Math.abs(rotorAngleSp) + 0.3f *
					(float) Math.sin(4 * Math.PI * (frame - 681) / 29);
		} else {
			// Out of the water the splash strength is rotor spin / 3, scaled from full at the
			// surface to 0 at 320 above. E.g. spin 1.1 at 160 above gives about 0.18.
			f = Calc.limit(Math.abs(rotorAngleSp) / 3
					* (Calc.limit(1 - (float) (pos.p[2] - waterZ) / 320, 0, 1)), 0, 3);
		}
		if(f > 0 && w != null) {
			if(isSwimming) {
				f /= 4;
			} else {
				w.splash(pos.p[0], pos.p[1], 1, f / 3, (int)(f * 15));
			}
			if(Scene.fourstage == 0) {
				SpeedSplash i = new SpeedSplash(new V3D(pos.x(), pos.y(), waterZ + 12 * f));
				i.duration = 45;
				i.slowness = 8;
				i.maxAlpha = 0.1f * f;
				i.targetScale = f * (float)Math.signum(Math.random() - 0.5);
				i.yScaleMultiplier = 1.25f;
				i.yScale = i.xScale;
				i.speed.add(Player.me.speed, 0.5).add(0, 0, 1);
				i.color = GFX.WHITE.clone();
			}
		}
		// Entering and leaving use different thresholds (8 and 16 above the surface), matching
		// isSwimming's hysteresis.
		if(pos.z() < waterZ + 8 && !isSwimming) {
			splash(1, w, waterZ);
			isSwimming = true;
		}
		if(pos.z() > waterZ + 16 && isSwimming) {
			isSwimming = false;
			splash(0.5f, w, waterZ);
		}
		if(pos.z() < waterZ) {
			// Below the surface the vertical speed eases toward +2 and the height eases 1/8 toward
			// the surface each tick, floating it up.
			speed.p[2] = (speed.p[2] * 7 + 2) / 8;
			pos.p[2] = (pos.p[2] * 7 + 1 * waterZ) / 8;
		}
	}
			
	/**
	 * Splash of strength f (1 entering, 0.5 leaving) that also halves the vertical speed and pulls
	 * the height a third of the way to the surface.
	 */
	protected void splash(float f, AbstractWater w, double waterZ) {
		String s = "splash";
		Audio.play(s, pos, 0.2 + 0.8 * f, speed, 0.9 + 0.2 * f);
		SpeedSplash i = new SpeedSplash(new V3D(pos.x(), pos.y(), waterZ + 10));
		i.duration = 60;
		i.slowness = 8;
		i.maxAlpha = 1 * f;
		i.targetScale = (1 + f) * (float)Math.signum(Math.random() - 0.5);
		i.yScaleMultiplier = 1.5f;
		i.yScale = i.xScale;
		i.speed.p[2] += 4;
		speed.p[2] /= 2;
		pos.p[2] = (pos.p[2] * 2 + waterZ) / 3;
		// The water may be gone when leaving it sideways.
		if(w != null)
			w.splash(pos.x(), pos.y(), 1, 0.5f * f, (int)(60*f));
	}
	
	/**
	 * Aims straight away from tower closestT to outerRadius + 4 * safeRadius (about 426 beyond the
	 * wall at scale 30.46), at the current height. It enters takeoff at average force without
	 * changing the animation state; interp = 1 cancels pose blending.
	 */
	private void takeOffAvoidTower(int closestT) {
		flyingTarget.set(pos).sub(towers[closestT].pos).z(0).normalize();
		flyingTarget.multiply(towers[closestT].outerRadius + safeRadius * 4);
		flyingTarget.add(towers[closestT].pos);
		flyingTarget.z(pos.z());
		currentTower = closestT;
		setPhase(PH_TAKEOFF);
		maxForce = AVG_MAX_FORCE;
		interp = 1;
	}
	
	/**
	 * Throws if currentTower is -1, so callers must be past a tower selection.
	 */
	private VolSpiralTower tow() {
		return towers[currentTower];
	}
	
	/**
	 * Leaving CHASE restores average force; callers that set maxForce after calling this override
	 * it.
	 */
	private void setPhase(int newPhase) {
		if(phase == PH_CHASE) {
			maxForce = AVG_MAX_FORCE;
		}
		phase = newPhase;
		if(phase == PH_TAKEOFF) {
			sweepTimer = 0;
		}
		phaseTimer = 0;
	}
	
	/**
	 * Advances frame per state, plays footsteps at set frames, handles the jump launch, and
	 * switches states at the end of each 30-frame range.
	 */
	private void stepAnimationState(int closestT) {
		float pFrame = frame;
		if(state == FLY) {
			if(phase == PH_DAMAGED) {
				frame = 171 + Calc.limit(phaseTimer / 90, 0, 8);
				interp = 1;
			} else {
				// Flight frame eases 1/8 per tick toward 150 plus up to 20 for forward speed;
				// while damaged it runs from frame 171 by phaseTimer / 90.
				frame = (float)((frame * 7.f + 1.f * (150 + Calc.limit(speed.dot(vX) / 2, 0, 20))) / 8.f);
				interp = 0.5f;
			}
			// More than 60 ticks grounded while flying counts as stuck and forces a takeoff away
			// from the nearest tower; the count decays by 0.5 in the air.
			if(gnd > 0) {
				stuckageTimer ++;
				if(stuckageTimer > 60) {
					takeOffAvoidTower(closestT);
				}
			} else {
				if(stuckageTimer > 0) {
					stuckageTimer -= 0.5;
				}
			}
		} else {
			stuckageTimer = 0;
			if(state == WALK) {
				// Advances at the same 1x to 2x rate as the walking speed, so the footsteps match
				// the movement.
				frame += 1 * (1 + Math.min(1, phaseTimer / 75));
				if(Calc.passed(pFrame, frame, 55) || Calc.passed(pFrame, frame, 40)) {
					clop(1);
				}
				if(Calc.passed(pFrame, frame, 36) || Calc.passed(pFrame, frame, 51)) {
					clop(2);
				}
			} else if(state == RUN) {
				// Same rate as the running speed, 1.75x rising by up to 2 more.
				frame += 1 * (1.75 + Math.min(2, (phaseTimer - 75) / 90));
				if(Calc.passed(pFrame, frame, 201) || Calc.passed(pFrame, frame, 207)) {
					clop(1);
				}
				if(Calc.passed(pFrame, frame, 200) || Calc.passed(pFrame, frame, 205)) {
					clop(2);
				}
			} else {
				if(state == JUMP || state == TURNLEFT) {
					frame += 1.5;
				} else {
					frame ++;
				}
				if(Calc.passed(pFrame, frame, 66) || Calc.passed(pFrame, frame, 78)
				|| Calc.passed(pFrame, frame, 84)) {
					clop(1);
				}
				if(Calc.passed(pFrame, frame, 72) || Calc.passed(pFrame, frame, 87)) {
					clop(2);
				}
				if(Calc.passed(pFrame, frame, 107)) {
					clop(1);
				}
				if(Calc.passed(pFrame, frame, 109)) {
					clop(2);
				}
			}
			if(interp < 1) {
				interp += 1d / 6;
			} else {
				interp = 1;
			}
		}
		// Frame 106 lies in JUMP's range (90..119): it launches 9 forward and 5 up, lifts 8 units
		// and aims 1000 ahead and 256 up for the takeoff.
		if(frame >= 106 && pFrame < 106) {
			double h = 9;
			double v = 5;
			speed.add(vX, h).add(vZ, v);
			pos.p[2] += 8;
			flyingTarget.set(pos).add(vX, 1000).add(vZ, 256);
		}
		// At the end of the range, JUMP becomes FLY, LAND and TURNLEFT become STAND, and other
		// states loop back by 30 frames.
		if(frame >= (state + 1) * 30) {
			if(state == JUMP) {
				setState(FLY);
			} else if(state == LAND) {
				setState(STAND);
			} else if(state == TURNLEFT){
				setState(STAND);
				// A finished turn rotates the frame by 90 degrees: unmirrored, vX becomes -vY (a
				// right turn); mirrored, vX becomes vY and vY becomes -vX (a left turn).
				c0.set(vX);
				vX.set(vY);
				vY.set(c0);
				if(mirror) {
					vY.multiply(-1);
				} else {
					vX.multiply(-1);
				}
				mirror = false;
				interp = 1;
			} else {
				frame -= 30;
			}
		}
	}
	
	/**
	 * Footstep sound (n is capped at 2 for the file name) with a dust puff that grows and darkens
	 * with n; clop(3) marks a landing on stairs.
	 */
	private void clop(int n) {
		String snd = "heavyStep" + (Math.min(2, n));
		Audio.play(snd, pos, 1, speed, 1);
		if(n > 0) {
			Smoke i = new Smoke(pos.clone().add(vZ, -radius * 0.75));
			i.speed.add(speed, 0.25);
			i.color = GFX.GRAY.clone();
			i.xScale *= (2 + 0.2f * n);
			i.yScale = i.xScale;
			i.maxAlpha = 0.25f + 0.1f * n;
			i.color[3] = i.maxAlpha;
		}
	}
	
	/**
	 * Alarm 0 starts the fight; if already active, it only prints a warning.
	 */
	@Override
	public void alarmTriggered(int index) {
		if(index == 0) {
			if(activated) {
				System.err.println("Warning: Rotor destroyed before it was activated?");
			} else activate();
		}
	}

	/**
	 * Eases the engine's axis, builds its frame, places its hit target and hurts the player on
	 * blade contact.
	 */
	private void computeEngine(int side) {
		int direction = (side == 1 ? 1 : -1);
		V3D targetX;
		if(state == FLY) {
			// In flight the engine points along the thrust, splayed outward by 0.25 of the
			// master's first axis. The following clamps stop it crossing the body's midplane or
			// pointing down.
			targetX = flyingForce.clone().normalize()
					.add(-direction * 0.25 * master.units[0][0]
							, -direction * 0.25 * master.units[1][0],
							-direction * 0.25 * master.units[2][0]);
			double dot = targetX.dot(vY);
			if((dot < 0 && side == RIGHT) || (dot > 0 && side == LEFT))
				targetX.add(vY, -dot);
			dot = targetX.dot(vZ);
			if(dot < 0)
				targetX.add(vZ, -dot);
			targetX.normalize();
		} else {
			// On the ground the axis comes from the chest's second axis, tilted 0.25 outward and
			// 0.25 up.
			double f = 1, s = -direction * 0.25, u = 0.25;
			targetX = c0.set(f * chest.units[0][1] +
					s * chest.units[0][0] + u * chest.units[0][2],
					f * chest.units[1][1] + s * chest.units[1][0] + u * chest.units[1][2],
					f * chest.units[2][1] + s * chest.units[2][0] + u * chest.units[2][2]);
			targetX.normalize();
		}
		if(engineX[side] == null) {
			engineX[side] = targetX.clone();
			engineY[side] = new V3D();
			engineZ[side] = new V3D();
		} else {
			// Eases 25% per step toward the new axis.
			engineX[side].makeAverage(targetX, 0.25).normalize();
		}
		V3D targetZ = c0.set(0, 0, 1);
		// Crossing with world up would fail when the axis is vertical, so -Y is the reference
		// then.
		if(engineX[side].isMultipleOf(targetZ)) {
			targetZ.set(0, -1, 0);
		}
		V3D targetY = scratchB.setCross(engineX[side], targetZ).normalize();
		targetZ.setCross(targetY, engineX[side]);
		engineY[side].set(targetY);
		engineZ[side].set(targetZ);
		
		float[] t = engineMatrix[side];
		// Engine position is the matrix translation from the last render, scaled and offset by
		// pos.
		targetEngine[side].pos.set(new V3D(
				t[12], t[13], t[14]).multiply(scale).add(pos));
		// A dashing player (dashTimer 9..20) is spared except during BOOST.
		if(!Player.me.isInvulnerable() && isPlayerHittingBlades(side, 1) && (!(Player.me.dashTimer >= 9
		&& Player.me.dashTimer <= 20) || phase == PH_BOOST))
		{
			if(phase == PH_BOOST || phase == PH_SWEEP) {
				hitTargetDuringBoost = true;
			}
			// scratchB still holds the blade disk centre set in isHittingBlades, so the spark
			// appears midway between disk and player.
			new Smash(scratchB.clone().
					add(Player.me.pos.clone()).multiply(0.5), GFX.YELLOW, 14);
			Player.me.hit(14, c0.set(speed).add(vX, 10),
					Math.min(Player.me.stdRadius - 1,  c0.len()) / c0.len());
		}
	}
	
	/**
	 * With failing engines a dashing player passes through the blades.
	 */
	private boolean isPlayerHittingBlades(int side, double depthToleranceMultiplier){
		if(maxForce <= MIN_MAX_FORCE) {
			if(Player.me.dashTimer >= 9 && Player.me.dashTimer <= 20) {
				return false;
			}
		}
		return isHittingBlades(Player.me.pos, Player.me.speed, Player.me.radius, side, depthToleranceMultiplier);
	}
	
	/**
	 * Tests a sphere against a blade disk centred 1.1 * scale along the engine axis. The axial
	 * tolerance is radius + closing speed + 0.1 * scale * multiplier; the radial tolerance is
	 * radius + 1.5 * scale in flight or 1.7 on the ground (about 45.7 and 51.8 at scale 30.46).
	 */
	private boolean isHittingBlades(V3D pos, V3D speed, double radius, int side, double depthToleranceMultiplier){
		scratchB.set(targetEngine[side].pos).add(engineX[side], 1.100 * scale);
		double fDist = c0.set(pos).sub(scratchB).dot(engineX[side]);
		// Counting the closing speed lets a sphere that would cross the disk within one tick still
		// register.
		double fTol = Math.max(0, -scratchC.set(speed).sub(this.speed).dot(engineX[side]));
		double sDist = c0.set(pos).sub(scratchB).dot(engineY[side]);
		double uDist = c0.set(pos).sub(scratchB).dot(engineZ[side]);
		double rDist = Calc.dist(sDist, uDist);
		if(Math.abs(fDist) < radius + fTol + 0.100 * scale * depthToleranceMultiplier
				&& (rDist < radius + (state == FLY ? 1.5 : 1.7) * scale)) {
			return true;
		}
		return false;
	}
	
	@Override
	public void destroy() {
		if(lightEngineLeft != -1)
			GFX.freeLight(lightEngineLeft, this);
		if(lightEngineRight != -1)
			GFX.freeLight(lightEngineRight, this);
		// Music stops here only for an active boss not yet defeated; defeat already fades it out.
		if(!dead && activated)
			Audio.stopMusic(0);
		Audio.stop("rotor");
		super.destroy();
		model.isInUse = false;
		modelEngine.isInUse = false;
		StaticModel.releaseStaticModel(modelBlade);
		StaticModel.releaseStaticModel(modelEngine);
		armature.isInUse = false;
		if(Overlay.boss == this) {
			Overlay.boss = null;
		}
	}

	/**
	 * Skips drawing on zero blink ticks while damaged, making it flash.
	 */
	@Override
	public void render() {
		if(phase == PH_DAMAGED && Scene.blink <= 0) {
			return;
		}
		GL2 gl = GFX.gl;
		// The marker shows for six ticks after each beep, since each beep resets lockOnTimer to 0;
		// Double.MAX_VALUE hides it.
		if((phase == PH_CHASE || phase == PH_CIRCLING) && lockOnTimer < 6) {
			// Render lock-on effect.
			gl.glEnable(GL2.GL_ALPHA_TEST);
			gl.glDisable(GL2.GL_LIGHTING);
			gl.glColor3f(1, 1, 1);
			if(phase == PH_CHASE) {
				// Project the player onto the boost direction.
				scratchB.set(Player.me.pos).sub(pos);
				c0.set(candidateBoostTarget).sub(pos).normalize();
				double d2 = c0.dot(scratchB);
				scratchB.set(pos).add(c0, d2);
			}
			else
				scratchB.set(candidateBoostTarget);
			gl.glPushMatrix();
			GFX.transformTowardsCamera(scratchB);
			// 6 * lockOnTimer / 6 is lockOnTimer, so the texture frame counts 0..5 after a beep.
			GFX.drawTexture(GFX.tex("bossTarget"),
							(int) (6 * lockOnTimer / 6), 0, 0,
							0, -1, 1, 1, (int) (6 * lockOnTimer / 6));
			gl.glPopMatrix();
			gl.glDisable(GL2.GL_ALPHA_TEST);
			gl.glEnable(GL2.GL_LIGHTING);
		}
		model.updateToArmature();
		V3D iPos = iPos();
		if(spawn < 1) {
			iPos.p[2] -= 120 * (1 - spawn);
		}
		gl.glPushMatrix();
		gl.glTranslated(iPos.p[0], iPos.p[1], iPos.p[2]);
		gl.glScaled(scale, scale, scale);
		Material body = Mtllib.getMaterial("minion.mtl", "MinionSkin");
		float[] em = body.emitColor;
		float[] dc = body.diffuseColor;
		float[] ac = body.ambientColor;
		// The shared material is tinted with this entity's colour for this draw and then restored.
		body.emitColor = color;
		body.diffuseColor = color;
		body.ambientColor = color;
		model.render();
		body.emitColor = em;
		body.diffuseColor = dc;
		body.ambientColor = ac;
		// The side of vY the camera lies on picks which engine is drawn first.
		int first = c0.set(Camera.me.fromPos()).sub(pos).dot(vY) < 0 ? 1 : 0;
		renderRotor(first);
		renderRotor(1 - first);
		gl.glPopMatrix();
	}
	
	/**
	 * Draws one engine and its blur of blades, and stores the engine transform in engineMatrix for
	 * computeEngine.
	 */
	private void renderRotor(int side) {
		int direction = (side == RIGHT ? 1 : -1);
		GL2 gl = GFX.gl;
		
		gl.glPushMatrix();
		float[] mat = engineMatrix[side];
		// The push and pop leave the GL matrix untouched; this call only fills mat.
		chest.transformTo(ENGINE_LOCATIONS[side], mat);
		gl.glPopMatrix();
		gl.glPushMatrix();
		// Replaces the rotation columns with the eased engine frame, so local z is the engine axis
		// and the blades spin about it.
		mat[0] = (float) engineZ[side].p[0];
		mat[1] = (float) engineZ[side].p[1];
		mat[2] = (float) engineZ[side].p[2];
		mat[4] = (float) engineY[side].p[0];
		mat[5] = (float) engineY[side].p[1];
		mat[6] = (float) engineY[side].p[2];
		mat[8] = (float) engineX[side].p[0];
		mat[9] = (float) engineX[side].p[1];
		mat[10] = (float) engineX[side].p[2];
		gl.glMultMatrixf(mat, 0);
		Material glowMaterial = Mtllib.getMaterial("rotorEngine.mtl", "Glow");
		float[] origEm = glowMaterial.emitColor;
		// Glow grows with spin: red is full at HIGH_ROTOR_SP, green at twice it and blue at four
		// times it.
		glowMaterial.emitColor = new float[] {
				Math.min(1, rotorAngleSp / HIGH_ROTOR_SP),
				Math.min(1, rotorAngleSp / 2 / HIGH_ROTOR_SP),
				Math.min(1, rotorAngleSp / 4 / HIGH_ROTOR_SP),
				1};
		modelEngine.render();
		glowMaterial.emitColor = origEm;
		Material bladeMaterial = Mtllib.getMaterial("rifle.mtl", "Blade");
		origEm = bladeMaterial.emitColor;
		if(phase == PH_BOOST) {
			bladeMaterial.emitColor = GFX.ORANGE;
		}
		float origAlpha = bladeMaterial.getAlpha();
		// Number of blur copies is spin * 24 / PI clamped to 1..8; spin 0.5 gives 3.
		int repeat = (int)Calc.limit(rotorAngleSp * 24 / Math.PI, 1, 8);
		gl.glDepthMask(false);
		// Starts 1.41 spin-steps behind the current angle; each group then advances by 1/repeat of
		// that, ending at the current angle.
		gl.glRotatef(direction * (rotorAngle - 1.41f * rotorAngleSp) * 57.295779513f, 0, 0, 1);
		// Draw trailing copies of the three blades to fake motion blur.
		for(int i = 0; i < repeat * 3; i ++) {
			if(i % 3 == 0) {
				gl.glRotatef(direction * 1.41f * rotorAngleSp * 57.295779513f / repeat, 0, 0, 1);
				// Alpha rises with each group, ((k + 1) / (2 * repeat - 1)) ^ 1.5, so the newest
				// group is the most opaque.
				bladeMaterial.setAlpha((float)Math.pow((float)(1 + (i / 3)) / (repeat + repeat - 1), 1.5));
				// Only the last group writes depth, so the faint copies do not hide each other.
				if(i == (3 * (repeat - 1))) {
					gl.glDepthMask(true);
				}
			} else {
				gl.glRotatef(120, 0, 0, 1);
			}
			modelBlade.render();
		}
		bladeMaterial.emitColor = origEm;
		bladeMaterial.setAlpha(origAlpha);
		gl.glPopMatrix();
	}
	
	@Override
	public boolean isTargetable() {
		return isTargetable;
	}

	@Override
	public int getHardness() {
		return 3;
	}

	/**
	 * Damage lands only when the player is outside both blade disks and the boss is not already
	 * damaged; otherwise the hit is shielded.
	 */
	@Override
	public AttackTarget.Hit hit(float damage, V3D impulse, double multiplicator) {
		// Depth tolerance is tripled off the ground, where the blades sit lower.
		double m = state == FLY ? 1 : 3;
		if(!isPlayerHittingBlades(0, m) && !isPlayerHittingBlades(1, m)
		&& phase != PH_DAMAGED) {
			Audio.play("explosion3", pos, 0.8, speed, 1);
			new Explosion(pos.clone(), 3, false);
			setState(FLY);
			setPhase(PH_DAMAGED);
			speed.add(impulse, multiplicator * 2);
			life -= damage;
			// Defeat only marks the boss dead; the damaged phase plays the death sequence and
			// calls destroy.
			if(life <= 0) {
				defeat();
			}
			return AttackTarget.Hit.TRUE;
		}
		return AttackTarget.Hit.SHIELDED;
	}

	@Override
	public AttackTarget.Hit hit(SphereEntity source, float damage, V3D impulse,
			double multiplicator) {
		return hit(damage, impulse, multiplicator);
	}

	@Override
	public boolean canCollideWith(Object other) {
		if(other == targetEngine[0] || other == targetEngine[1])
			return false;
		return true;
	}

	@Override
	public float getLife(SphereEntity source) {
		return life;
	}

	@Override
	public float getMaxLife(SphereEntity source) {
		return maxLife;
	}

	@Override
	public float getLife() {
		return life;
	}

	@Override
	public float getMaxLife() {
		return maxLife;
	}

	/**
	 * Forces activation so music and the phases are running, then deals the remaining life as one
	 * hit.
	 */
	@Override
	public void despawn() {
		if(!activated)
			activate();
		if(life > 0)
			hit(life, V3D.Z, 8);
	}

	private void defeat() {
		System.out.println("Rotor despawning... ");
		dead = true;
		Audio.stopMusic(60);
	}

	@Override
	public void getLightVector(float[] lightVector, int offset, int lightIndex) {
		
	}

	/**
	 * Forgets whichever engine light handle matches the revoked index.
	 */
	@Override
	public void unassignLight(int index) {
		if(index == lightEngineLeft)
			lightEngineLeft = -1;
		if(index == lightEngineRight)
			lightEngineRight = -1;
	}
	
	@Override
	public boolean isHostile() {
		return true;
	}

}
