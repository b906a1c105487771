/*
 * Runs one walking, gun-carrying enemy: each step raises or sinks it through the ground, spots the
 * player through a vision cone or by proximity, walks a grid path toward a goal, and fires 25-shot
 * hitscan bursts from a 5x5 barrel block. step calls stepGunAiming, then stepVision, then
 * stepState, then advances the animation frame and recomputes the armature and head position.
 * Alarm 0 switches to stalking after spawning, alarm 1 picks the next search goal and alarm 2
 * times the muzzle flash. The static counters and music flags are shared by every instance, so
 * music starts with the first sighting and stops when the last instance goes. render draws the
 * body, then the gun and its reload mechanism (driven by gunLoadingTimer), the muzzle flash, the
 * vision cone and the markers.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.environment.World;
import game.particles.Explosion;
import game.particles.RockParticle;
import game.particles.Smash;
import game.particles.Smoke;
import game.particles.Spark;

import graphics.Armature;
import graphics.BlendMode;
import graphics.Bone;
import graphics.GFX;
import graphics.ImmediateModeWrapper;
import graphics.LightUser;
import graphics.Material;
import graphics.Model;
import graphics.Mtllib;

import main.Main;
import main.Scene;

import mechanics.AttackTarget;
import mechanics.Grid;
import mechanics.ThreePassCollisionListener;

import util.Calc;
import util.V3D;

public class Mitrailleuse extends SphereEntity implements AttackTarget.Target, AttackTarget.HitListener, LightUser, ThreePassCollisionListener{

	/**
	 * Live instance count: raised in the constructor and lowered in destroy; disintegrate and
	 * destroy use it to stop the music only for the last instance.
	 */
	static int numMitrailleuses = 0;
	static boolean musicLoading = false;
	static boolean musicPlaying = false; // True once the music has been started.
	
	/**
	 * Models shared by all instances; render draws them in the gun's local frame, scaled by scale
	 * * gunScale.
	 */
	static Model mitrailleuseModel = StaticModel.procureStaticModel("mitrailleuse.obj");
	static Model mitrailleuseLockRearModel = StaticModel.procureStaticModel("mitrailleuseLockRear.obj");
	static Model mitrailleusePressureScrewModel = StaticModel.procureStaticModel("mitrailleusePressureScrew.obj");
	static Model mitrailleuseLockFrontModel = StaticModel.procureStaticModel("mitrailleuseLockFront.obj");
	static Model mitrailleuseFiringCrankModel = StaticModel.procureStaticModel("mitrailleuseFiringCrank.obj");
	static Model mitrailleuseCartridgeModel = StaticModel.procureStaticModel("mitrailleuseCartridge.obj");
	static Model mitrailleuseCaseModel = StaticModel.procureStaticModel("mitrailleuseCase.obj");
	static Model mitrailleuseProjectileModel = StaticModel.procureStaticModel("mitrailleuseProjectile.obj");
	/**
	 * Copy of the projectile mesh, pushed out along its normals and drawn without materials,
	 * additively over freshly loaded rounds as a glow.
	 */
	static Model mitrailleuseProjectileModelExt = mitrailleuseProjectileModel.softCopy(null, null);
	static {
		mitrailleuseProjectileModelExt.extendAlongNormals(0.030155998F);
		mitrailleuseProjectileModelExt.useMaterials = false;
	}
	Armature armature, telekinesisArmature;
	Model model, telekinesisModel;
	/**
	 * Spacing of the 5x5 barrel grid in model units; with scale 24 and gunScale 0.4 it gives
	 * 1.8048, so the outer barrels sit at ±1.8048 from the centre.
	 */
	final static float MAX_BARREL_OFFSET_XZ = 0.18800F;
	
	/**
	 * Full width of the view cone; stepVision compares the angle to the player against half of it.
	 */
	final static float VISION_ANGLE_SPAN_STANDARD = (float)Math.toRadians(100);
	float visionAngleSpan = VISION_ANGLE_SPAN_STANDARD;
	float visionAngleRange = 1000;
	static final int IDLE = 0;
	static final int STALK = 1;
	/**
	 * spottedTimer is reset to 0 on each sighting and counts up once per unseen step; below this
	 * the gun may fire, and below half of it the goal follows the player.
	 */
	static final double SPOTTED_TIMER_MAX = 90;
	public Grid grid;
	private final float maxLife = 12;
	private float life = maxLife;
	/**
	 * Index of the requested light; set to -1 by unassignLight and then not freed in destroy.
	 */
	int myLight;
	private boolean disintegrating = false;
	int state = IDLE;
	Gunlegs.Anim anim = Gunlegs.Anim.STAND;
	float frame = anim.start;
	boolean mirror = false;
	double lastFrame = 0;
	V3D headPos;
	float headAngle = 0;
	float headModRotation = 0;
	double searchTimer = 0;
	double proximityTimer = 0;
	/**
	 * Pose blend factor for computeFrame; step raises it by 1/12, so a reset to 0 blends into the
	 * new animation over 12 steps.
	 */
	float interp = 1;
	private float disintegrated = 0;
	/**
	 * 1 while rising out of the ground, 0 once active, -1 while sinking after despawn; spawned
	 * holds the 0..1 progress.
	 */
	private int spawning = 1;
	private float spawned = 0;
	
	boolean reachedSpottedLocation = true;
	boolean goalLocationIsPlayerLocation = false;
	V3D goalLocation;
	V3D lastSpottedLocation;
	V3D lastSpottedSpeed;
	double spottedTimer = SPOTTED_TIMER_MAX;
	V3D[] path = null;
	
	/**
	 * Barrel index of the current muzzle flash, or -1 when none; set per shot and cleared by alarm
	 * 2.
	 */
	byte gunFireIndex = -1;
	float gunFireLength = 0;
	final static float GUN_ELEVATION_STANDARD = 2;
	/**
	 * Order in which the barrels fire over a 25-shot burst; each entry is a grid index that
	 * getBarrelLoc splits into column index%5 and row index/5.
	 */
	private final static byte[] BARREL_TABLE = new byte[] {12, 13,  8,  7,  6, 
														   11, 16, 17, 18, 19,
														   14,  9,  4,  3,  2,
														    1,  0,  5, 10, 15,
														   20, 21, 22, 23, 24};
	
	float gunElevation = GUN_ELEVATION_STANDARD;
	float gunScale = 0.4f;
	float gunHAngle = 0;
	float gunHAngleSp = 0;
	float gunVAngle = 0;
	float gunVAngleSp = 0;
	/**
	 * Reload progress from 0 to 1, where 1 means loaded; gunFireTimer counts a burst down from 1
	 * to 0.
	 */
	float gunLoadingTimer = 1;
	float gunFireTimer = 0;
	float cooldownTimer = 0;
	/**
	 * Steps to wait before firing after a first alert; playerSpotted sets it to 90.
	 */
	float holdFire = 0;
	byte preferredDirection;
	V3D startPos;
	
	float alertedTimer = 0;
	
	float damageTimer = 0;
	public Mitrailleuse(V3D pos, Grid grid, byte preferredDirection){
		// Pooled armatures and models are marked in use here and released in destroy.
		super(pos, 65792);
		numMitrailleuses++;
		this.preferredDirection = preferredDirection;
		this.startPos = pos.clone();
		this.grid = grid;
		// No gravity while spawning; step switches to Main.gravity once the rise completes.
		gravity = V3D.ZERO;
		headPos = pos.clone();
		goalLocation = pos.clone();
		lastSpottedLocation = pos.clone();
		lastSpottedSpeed = new V3D();
		
		myLight = GFX.requestLight(this, 0.5f, 1);
		AttackTarget.add(this);
		
		mass = 4;
		scale = 24f;
		// 24 * 1.18 gives a collision radius of 28.32.
		radius = scale * 1.18;
		armature = Armature.get("gunlegs.bvh");
		// Armature.get hands out a shared instance; if another entity already holds it, a soft
		// copy is used so poses don't clash.
		if(armature.isInUse)
			armature = armature.softCopy();
		armature.isInUse = true;
		telekinesisArmature = Armature.get("mitrailleuseTelekinesis.bvh");
		if(telekinesisArmature.isInUse)
			telekinesisArmature = telekinesisArmature.softCopy();
		telekinesisArmature.isInUse = true;
		// The telekinesis armature is posed once; step then only rescales its bones directly.
		telekinesisArmature.computeFrame(0, 1, false);
		model = Model.getUnusedInstance("mitrailleuseBody.obj", armature, null, true);
		telekinesisModel = Model.getUnusedInstance("mitrailleuseTelekinesis.obj", telekinesisArmature, null, true);
		telekinesisModel.useMaterials = false;
		musicLoading = true;
	}
	
	@Override
	public void alarmTriggered(int index){
		if(index == 0){
			setState(STALK);
			// Staggers the first search by preferredDirection: for example 1 gives 90 steps.
			alarm[1] = (short)(60+30*preferredDirection);
		}
		if(index == 1){
			// Looks along the direction the player was last moving and measures how many grid
			// cells are free from the last sighting.
			int ta = Grid.getDir4(lastSpottedSpeed);
			int dte = grid.getGridDistanceToEnd(grid.getGridPoint(lastSpottedLocation), ta);
			if(goalLocationIsPlayerLocation && dte > 0){
				// After this both fields refer to the same V3D, so the add below also moves
				// lastSpottedLocation.
				goalLocation = lastSpottedLocation;
			}else{
				// Otherwise searches from the current position in the own facing direction turned
				// by preferredDirection quarter turns.
				ta = Calc.cyclic(Grid.getDir4(angle) + preferredDirection, 4);
				dte = grid.getGridDistanceToEnd(grid.getGridPoint(pos), ta);
				if(dte > 0)
					goalLocation = grid.getSnappedLocation(pos.x(), pos.y());
			}
			goalLocationIsPlayerLocation = false;
			reachedSpottedLocation = false;
			if(dte > 0){
				// Pushes the goal dte cells along direction ta and allows more time for far goals:
				// dte 3 gives 240 steps.
				goalLocation.add(grid.xScale * Grid.xNeighbours4[ta] * dte, grid.yScale * Grid.yNeighbours4[ta] * dte, 0);
				alarm[1] = (short)(60 + 60*dte); // Give some more time if searching for remote location.
			}else{
				// No free cells in the chosen direction: go back to the start position and search
				// again after 150 steps.
				goalLocation = startPos.clone();
				alarm[1] = 150;
			}
		}else if(index == 2){
			gunFireIndex = -1;
		}
	}
	
	private void stepState(){
		// Movement is only driven while grounded: dodge pushes backward, walking approaches 24 *
		// 0.09 = 2.16 per step, strafing approaches 0.84 sideways on the side chosen by mirror,
		// and anything else brakes.
		if(gnd > 0){
			if(anim == Gunlegs.Anim.DODGE && frame < 75){
				double s = -0.5;
				speed.add(s*Math.cos(angle), s*-Math.sin(angle), 0);
			}else if(anim == Gunlegs.Anim.WALK){
				double l = scale * 0.09; // Speed: 0.09
				speed.accelerateTowards(new V3D(Math.cos(angle)*l, -Math.sin(angle)*l, 0), 0.5);
			}else if(anim == Gunlegs.Anim.STRAFERIGHT){
				double l = scale * 0.035; // Speed: 0.035
				double side = Math.PI*(mirror?0.5:-0.5); // right side
				speed.accelerateTowards(new V3D(Math.cos(angle + side)*l, -Math.sin(angle + side)*l, 0), 0.5);
			}else{
				speed.accelerate(-0.25);
			}
		}
		if(state == STALK && anim == Gunlegs.Anim.WALK){
			searchTimer++;
			// Head sway while searching: the amplitude ramps up to 15° over 60 steps and swings
			// with a period of 150 steps.
			float f = (float)(Calc.limit(searchTimer, 0, 60)/60 * Calc.toRad(15));
			headModRotation = (float)(f * Math.sin(searchTimer * Math.PI * 2 / 150f));
		}else{
			searchTimer = 0;
			// Outside walking the sway decays by 1/16 each step.
			headModRotation *= 15f/16f;
		}
		
		// Find goal.
		if(state == IDLE){
			
		}else if(state == STALK){
			V3D next, goal;
			// The path is recomputed every step, so a changed goalLocation takes effect
			// immediately.
			path = grid.findPath(pos, goalLocation, false);
			if(path != null){
				if(path.length > 1){
					// Steers for the midpoint of the first two waypoints, then for the second
					// waypoint once within 16 units, which cuts corners.
					next = path[0].clone().makeAverage(path[1], 0.5f);
					if(pos.distancePlane(next, V3D.Z) < 16)
						next = path[1];
					goal = path[path.length - 1];
				}else{
					// A one-point path, or no path at all, targets the centre of the current grid
					// cell.
					next = grid.getSnappedLocation(path[0].x(), path[0].y()).add(grid.xScale/2f, grid.yScale/2f, 0);
					goal = next;
				}
			}else{
				next = grid.getSnappedLocation(pos.x(), pos.y()).add(grid.xScale/2f, grid.yScale/2f, 0);
				goal = next;
			}
			// Within 48 units of the path end the goal counts as reached, and alarm 1 is set to
			// pick the next goal 90 steps later.
			if(!reachedSpottedLocation && pos.distancePlane(goal, V3D.Z) < 48){
				reachedSpottedLocation = true;
				alarm[1] = (short)(1.5f*60);
			}
			double nextAngle;
			if(reachedSpottedLocation)
				nextAngle = Calc.dir(pos.x(), pos.y(), goalLocation.x(), goalLocation.y());
			else
				nextAngle = Calc.dir(pos.x(), pos.y(), next.x(), next.y());
			
			double dirDiff = Calc.dirDiff(angle, nextAngle);
			if(reachedSpottedLocation){
				// Turn choice by angle off: 35–70° plays the 45° turn, 70–155° the 90° turn,
				// beyond that the 180°; for example 100° plays TURNRIGHT90. mirror picks the side,
				// and the heading itself changes only in animEnd.
				if(Math.abs(dirDiff) > Math.toRadians(35) && anim.type != 't'){
					mirror = dirDiff > 0;
					if(Math.abs(dirDiff) < Math.toRadians(70))
						anim = Gunlegs.Anim.TURNRIGHT45;
					else if(Math.abs(dirDiff) < Math.toRadians(155))
						anim = Gunlegs.Anim.TURNRIGHT90;
					else
						anim = Gunlegs.Anim.TURNRIGHT180;
					frame = anim.start;
				}else if((anim != Gunlegs.Anim.STAND) && (anim.type != 't')){
					footStep();
					anim = Gunlegs.Anim.STAND;
					frame = anim.start;
					interp = 0;
				}
			}else if(anim.type == 'i' || (anim == Gunlegs.Anim.WALK && Math.abs(dirDiff) > Math.PI/4)){
				if(Math.abs(dirDiff) < Math.toRadians(35)){
					anim = Gunlegs.Anim.WALK;
					footStep();
				}else{
					mirror = dirDiff > 0;
					if(Math.abs(dirDiff) < Math.toRadians(70))
						anim = Gunlegs.Anim.TURNRIGHT45;
					else if(Math.abs(dirDiff) < Math.toRadians(155))
						anim = Gunlegs.Anim.TURNRIGHT90;
					else
						anim = Gunlegs.Anim.TURNRIGHT180;
				}
				if(anim != Gunlegs.Anim.STAND){
					frame = anim.start;
					interp = 0;
				}
			}else if(anim == Gunlegs.Anim.WALK){
				// While walking roughly on course, steering is limited to 0.025 rad per step.
				angle += Calc.limit(dirDiff, -0.025, 0.025)*1;
			}
		}
	}
	
	private void footStep(){
		// Pitch is randomised between about 0.75 and 0.83.
		Audio.play("minionStep", pos, 1, speed, 1-(1+Math.random()/2)/6);
	}
	
	/**
	 * Handles the end of one-shot animations; returns true if it changed the animation, so step
	 * doesn't loop the frame back.
	 */
	private boolean animEnd(){
		if(anim == Gunlegs.Anim.FLINCH){
			// A flinch turns into a dodge, except while spawning, sinking or disintegrating.
			if(spawning != 0 || disintegrating){
				anim = Gunlegs.Anim.STAND;
				frame = anim.start;
			}else{
				dodge(0);
			}
			return true;
		}else if(anim == Gunlegs.Anim.DODGE || anim == Gunlegs.Anim.STRAFERIGHT){
			anim = Gunlegs.Anim.STAND;
			frame = anim.start;
			return true;
		}else if(anim.type == 't'){
			if(anim == Gunlegs.Anim.TURNRIGHT45){
				// Turn animations rotate only the pose; the heading is updated here when they end
				// (±π/4, ±π/2 or π) and then wrapped by 2π.
				angle += 0.7853982f * (mirror?1:-1);
			}else if(anim == Gunlegs.Anim.TURNRIGHT90){
				angle += 1.5707964f * (mirror?1:-1);
			}else if(anim == Gunlegs.Anim.TURNRIGHT180){
				angle += Math.PI;
			}
			anim = Gunlegs.Anim.STAND;
			frame = anim.start;
			interp = 1;
			angle = Calc.cyclic(angle, 2*(float)Math.PI);
			return true;
		}
		return false;
	}
	
	public void setState(int newState){
		state = newState;
	}
	
	@Override
	public void step(){
		
		// Spawn phase: height is ground + (3.5 * spawned − 2.5) * radius, so it rises from 2.5
		// radii below ground to 1 radius above over 100 steps, or sinks back when spawning is -1.
		if(spawning != 0){
			speed.set(0, 0, 0);
			pos.p[2] = World.me.getGround(pos.x(), pos.y(), pos.z() + radius*2.5) + (-2.5+spawned*3.5)*radius;
			spawned += (double)spawning*1.0/100;
			if(spawned >= 1){
				spawned = 1;
				spawning = 0;
				// Only when fully risen does it collide, fall, and start the 30-step alarm that
				// begins stalking.
				World.me.addCollisionListener(this);
				gravity = Main.gravity;
				alarm[0] = (short)(0.5f*60);
			}
			// A finished sink removes the entity.
			if(spawned < 0)
				destroy();
		}
		
		// Damage tint: green and blue fall to 0 at damageTimer 32 and recover as it counts down,
		// leaving the body reddish.
		color[1] = 1-damageTimer/32;
		color[2] = color[1];
		if(damageTimer > 0){
			damageTimer--;
			if(Scene.blink == 0){
				// Explosions on a ring that shrinks and rises as the damage timer runs out (height
				// 96 * z).
				double d = Math.random() * Math.PI * 2;
				double z = 1-damageTimer/32;
				double r = (radius + 32)*(1-Math.pow(z, 2));
				new Explosion(pos.clone().add(Math.cos(d)*r, -Math.sin(d)*r, 96*z), 2, true);
			}
		}else{
			damageTimer = 0;
		}
		if(alertedTimer > 0){
			// The alert marker lasts 30 steps.
			alertedTimer -= 1f/30f;
		}
		// Six telekinesis bones pulse in X and Z scale by ±20%, 60° out of phase, over a 60-stage
		// cycle.
		for(int i = 0; i < 6; i++){
			float phase = 2*(float)Math.PI*i/6f;
			phase += Scene.sixtystage*(float)Math.PI*2/60f;
			Bone b = telekinesisArmature.getBone("Bone.00"+(1+i));
			b.units[2][2] = 1+(float)(Math.sin(phase)*0.2);
			b.units[0][0] = 1+(float)(Math.cos(phase)*0.2);
		}
		
		// Aiming runs before vision and state, so it uses the head angle from the previous step.
		stepGunAiming();
		
		if(interp < 1){
			interp += 1d/12d;
		}else{
			interp = 1;
		}
		stepVision();
		stepState();
		float pFrame = frame;
		frame++;
		// Crossing frame 69 launches the backward dodge leap at speed 6.
		if(Calc.passed(pFrame, frame, 69))
		{
			double s = -6;
			speed.set(s*Math.cos(angle), s*-Math.sin(angle), 0);
			Audio.play("whoosh2", pos, 1, speed, 1);
		}
		// At the end of the animation, animEnd either switches animation or the frame loops back
		// by the animation's length.
		if(Calc.passed(pFrame, frame, anim.end)){
			if(!animEnd())
				frame -= (anim.end-anim.start);
		}
		// Fallback wrap in case an animation runs past the frame table.
		if(frame >= 450){
			System.err.println("Warning: Gunlegs frame overflow: Should have wrapped at: " + anim.end);
			frame -= 450;
		}
		// Footstep on entering a contact frame from Gunlegs.tap, either when the whole frame
		// number moved up or just after a wrap back.
		if(Gunlegs.tap.contains((short)frame))
		{
			if(pFrame < (short)frame || pFrame > frame+15)
				footStep();
		}
		armature.computeFrame((int)frame, interp, mirror);
		Bone b = armature.getBone("Back2");
		b.rotateZ(headModRotation * interp);
		// Head heading is the entity angle plus the XY direction of the Back2 bone's Y axis,
		// offset by π/2.
		headAngle = angle + (float)Calc.dir(0, 0, b.units[0][1], b.units[1][1]) + 1.5707964f;
		// Head point is 0.2 model units along the bone's Y axis and 0.2 down, turned to the body
		// heading, scaled by 24 and placed at pos.
		float[] headLoc = b.currentPosition.clone();
		float l = 0.2f;
		headLoc[0] += b.units[0][1] * l;
		headLoc[1] += b.units[1][1] * l;
		headLoc[2] += b.units[2][1] * l - 0.2f;
		float[][] r = Calc.makeZMatrix(angle + 1.5707964f);
		Calc.rotationMatrixPostMultiplyOpt(r, headLoc);
		headPos.set(headLoc).multiply(scale).add(pos);
		// Reset every step, so getBarrelLoc always uses the standard elevation.
		gunElevation = GUN_ELEVATION_STANDARD;
		AttackTarget.collisions(this);
		super.step();
		// Disintegration emits smoke and an explosion every fourth stage and removes the entity
		// after 60 steps.
		if(disintegrating){
			if(Scene.fourstage == 0){
				Smoke smoke = new Smoke(pos.clone().add(radius*(Math.random()-0.5)/2, radius*(Math.random()-0.5)/2, radius*(Math.random()*2-0.75)));
				smoke.duration = 80;
				smoke.xScale = 0.8f;
				smoke.yScale = 0.8f;
				smoke.maxAlpha = 1-disintegrated;
				smoke.speed.add(speed, 0.25);
				smoke.color = GFX.BLACK.clone();
			}
			if(Scene.fourstage == 0){
				Explosion e = new Explosion(pos.clone().add((Math.random()-0.5)*radius*2, (Math.random()-0.5)*radius*2, (Math.random()-0.33)*radius*3), 3, false);
				System.arraycopy(GFX.YELLOW, 0, e.color, 0, 4);
				
				Audio.play("explosion2", pos, 1, speed, 1);
			}
			disintegrated += 1f/60;
			if(disintegrated >= 1)
				destroy();
		}
		World.me.shadows().addShadow(this, 40);
	}
	
	private void stepGunAiming(){
		float[] gunLoc = getGunLoc();
		float pGunLoadingTimer = gunLoadingTimer;
		// Reload takes 90 steps (2/180 per step); on completion it clunks and leaves the gun
		// ready.
		if(gunLoadingTimer < 1){
			gunLoadingTimer += 2d/180d;
			if(gunLoadingTimer >= 1){
				Audio.play("clunk2", pos, 0.5, speed, 2);
				gunLoadingTimer = 1;
				gunFireTimer = 0;
			}
		}
		gunFireLength = 0;
		// A burst lasts 60 steps; a shot fires each time floor(timer * 25) drops, giving 25 shots,
		// and reloading starts when the timer reaches 0.
		if(gunFireTimer > 0){
			float pGunFireTimer = gunFireTimer;
			gunFireTimer -= 1f/60f;
			if(gunFireTimer <= 0){
				gunFireTimer = 0;
				gunLoadingTimer = 0;
				Audio.play("crank4", pos, 0.125, speed, 1);
			}else if((int)(gunFireTimer*(25)) < (int)(pGunFireTimer*(25))){
				Audio.play("gun2", pos, 1, speed, 0.9+Math.random()*0.1);
				// The first shot (timer just under 1, floor 24) uses table entry 0 and the last
				// (floor 0) entry 24.
				gunFireIndex = BARREL_TABLE[24-(int)(gunFireTimer*(25))];
				V3D barrelLoc = new V3D(getBarrelLoc(gunFireIndex, true), 0);
				V3D aimDir = new V3D(getAimDirection(), 0);
				// The wall distance is measured in the ground plane, so it is divided by cos of
				// the pitch to get the length along the aim.
				gunFireLength = (float)grid.rayCast(barrelLoc, gunHAngle).distance(barrelLoc);
				gunFireLength /= Math.cos(gunVAngle);
				SphereEntity firstHit = null;
				double d = gunFireLength;
				// The player and every other target are tested the same way; the nearest one in
				// front that is closer than the wall and within 0.67 radius of the firing line
				// becomes the hit.
				if(!Player.me.isInvulnerable()){
					SphereEntity e = Player.me;
					double cd = e.pos.clone().sub(barrelLoc).dot(aimDir);
					double td = e.pos.distance(c0.set(barrelLoc).add(aimDir, cd)); // distance from the line of fire
					if(cd > 0 && cd < d && td < e.radius * 0.67){
						d = cd;
						firstHit = e;
					}
				}
				for(SphereEntity e : AttackTarget.getTargets()){
					if(e != this){
						double cd = e.pos.clone().sub(barrelLoc).dot(aimDir);
						double td = e.pos.distance(c0.set(barrelLoc).add(aimDir, cd)); // distance from the line of fire
						if(cd > 0 && cd < d && td < e.radius * 0.67){
							d = cd;
							firstHit = e;
						}
					}
				}
				boolean hitWall = true;
				// Height of the line at the wall distance; below the grid floor it counts as a
				// ground hit.
				float hitZ = (float)c0.set(barrelLoc).add(aimDir, gunFireLength).z();
				if(firstHit != null){
					gunFireLength = (float)d;
					c0.set(barrelLoc).add(aimDir, gunFireLength);
					new Smash(c0.clone(), GFX.ORANGE, 12);
					// Enemy hit:
					if(firstHit instanceof AttackTarget.Target){
						((AttackTarget.Target)firstHit).hit(2, aimDir.clone().z(0), 2);
						// Hitting a target kicks the vertical aim upward.
						gunVAngleSp += 0.1;
					}else{
						Player.me.hit(12, aimDir.clone().add(Math.cos(gunHAngle), -Math.sin(gunHAngle), 0.5), 12);
					}
					hitWall = false;
				}else if(hitZ < grid.pos.z()){ // Ground hit.
					// Shortens the line to where it crosses the floor: barrel at 60, floor 0 and
					// hitZ −20 give a factor of 60/80 = 0.75.
					gunFireLength *= (barrelLoc.z() - grid.pos.z())/(barrelLoc.z() - hitZ);
					hitWall = false;
					c0.set(barrelLoc).add(aimDir, gunFireLength);
					String snd = "earth"+(2+(int)(2*Math.random()));
					Audio.play(snd, c0, 1, null, 0.9+Math.random()*0.1);
					RockParticle p = new RockParticle(c0.clone(), GFX.BLACK, 0.25f);
					p.speed.add(aimDir, -2);
				}
				if(hitWall){ // Wall hit.
					c0.set(barrelLoc).add(aimDir, gunFireLength);
					String snd = "earth"+(4+(int)(3*Math.random()));
					Audio.play(snd, c0, 1, null, 1.9+Math.random()*0.2);
					for(int i = 0; i < 3; i++){
						Spark s = new Spark(c0.clone());
						s.color = GFX.ORANGE;
						s.duration = 15;
						s.speed.set(Math.random()-0.5, Math.random()-0.5, Math.random()-0.5)
							.multiply(4)
							.add(aimDir, -4);
					}
				}
				LineSpark l = new LineSpark(c0.clone(), aimDir.clone().multiply(-12), 16, 5, 30);
				l.endPointColor = GFX.ORANGE;
				// The flash lasts 4 steps; endStep and render fade it out from alarm[2].
				alarm[2] = 4;
			}
			// Cooldown climbs to 1 during the burst, then decays by 0.01 per step, so smoke trails
			// for up to 100 steps.
			cooldownTimer = 1-gunFireTimer;
		}else if(cooldownTimer > 0){
			cooldownTimer -= 0.01;
		}
		if(cooldownTimer > 0){
			Smoke s = new Smoke(new V3D(getBarrelLoc(12, true), 0));
			s.xScale = 0.2f - cooldownTimer * 0.1f;
			s.yScale = 0.2f - cooldownTimer * 0.1f;
			s.color = GFX.DKGRAY;
			s.maxAlpha = cooldownTimer * cooldownTimer * 0.25f;
			s.gravityMultiplier = -0.5f;
		}
		
		if(holdFire > 0)
			holdFire--;
		// Fires only when the player was seen recently, the alert delay is over, the gun is cool
		// and loaded, and the entity isn't disintegrating.
		if(spottedTimer < SPOTTED_TIMER_MAX && holdFire <= 0 && cooldownTimer <= 0 && gunFireTimer <= 0 && gunLoadingTimer >= 1 && !disintegrating)
			gunFireTimer = 1;
		
		// Reloading sound and cartridge movement.
		if(gunLoadingTimer > 1f/3f && gunLoadingTimer < 2f/3f){
			if(pGunLoadingTimer <= 1f/3f){
				Audio.play("clunk1", pos, 0.5, speed, 1);
				Audio.play("holy1", pos, 0.25, speed, 2);
			}
			Bone cb = telekinesisArmature.getBone("CartridgeBone");
			float f = (1-(float)Math.cos((gunLoadingTimer*3-1) * Math.PI*2))/2;
			cb.currentPosition[2] = cb.undeformedPosition[2] + 0.5f * (1-(float)Math.pow(1-f, 2));
		}
		if(Calc.passed(pGunLoadingTimer, gunLoadingTimer, 2f/3f)){
			Audio.play("crank4", pos, 0.125, speed, 1);
		}
		
		// Aims at the goal while the player is in sight or being chased, otherwise follows the
		// head. Each axis acts as a damped spring: the offset/3 is clamped to ±0.2 and squared
		// with sign, so an offset of 0.3 adds 0.01 rad per step to the speed, which then decays by
		// 0.9.
		if(spottedTimer < SPOTTED_TIMER_MAX || (goalLocationIsPlayerLocation && !reachedSpottedLocation)){
			gunHAngleSp += 1 * Calc.signedPow(Calc.limit((Calc.dirDiff(gunHAngle, Calc.dir(pos.x(), pos.y(), goalLocation.x(), goalLocation.y())))/3f, -0.2, 0.2), 2);
			gunVAngleSp += 1 * Calc.signedPow(Calc.limit((Calc.dirDiff(gunVAngle, -Calc.dir(0, gunLoc[2], Calc.dist(pos.x(), pos.y(), goalLocation.x(), goalLocation.y()), goalLocation.z())))/3f, -0.2, 0.2), 2);
		}else{ 
			gunHAngleSp += 1 * Calc.signedPow(Calc.limit((Calc.dirDiff(gunHAngle, headAngle))/3f, -0.2, 0.2), 2);
			// When idle the pitch relaxes back toward level.
			gunVAngleSp -= 1 * Calc.signedPow(Calc.limit(gunVAngle/3f, -0.2, 0.2), 2);
		}
		gunHAngle += gunHAngleSp;
		gunVAngle += gunVAngleSp;
		gunHAngleSp *= 0.9;
		gunVAngleSp *= 0.9;
	}
	
	/**
	 * Unit vector along the aim; Y is negated to match the −sin convention used for angles
	 * throughout.
	 */
	private float[] getAimDirection(){
		float hc = (float)Math.cos(gunHAngle);
		float hs = (float)-Math.sin(gunHAngle);
		float vc = (float)Math.cos(gunVAngle);
		float vs = (float)Math.sin(gunVAngle);
		return new float[]{hc * vc, hs * vc, vs};
	}
	
	private void stepVision(){
		SphereEntity target = Player.me;
		float angleToPlayer = (float)Calc.dir(headPos.x(), headPos.y(), target.pos.x(), target.pos.y());
		// Standing within 4 radii plus the player's radius for 15 steps spots the player, whatever
		// the facing.
		if(target.pos.distance(pos) < radius * 4 + target.radius && spawning == 0 && !disintegrating){
			if(proximityTimer < 1)
				proximityTimer += 1d/15d;
		}else if(proximityTimer > 0){
			proximityTimer -= 1d/15d;
		}
		if(proximityTimer >= 1){
			playerSpotted();
		}else if(Math.min(grid.rayCast(headPos, angleToPlayer).distancePlane(pos, V3D.Z), visionAngleRange) >= pos.distancePlane(target.pos, V3D.Z) 
				&& Math.abs(Calc.dirDiff(angleToPlayer, headAngle)) < visionAngleSpan/2 && spawning == 0 && !disintegrating){
			playerSpotted();
		}else{
			if(spottedTimer < SPOTTED_TIMER_MAX)
				spottedTimer++;
		}
		// For 45 steps after a sighting the goal tracks the player exactly and alarm 1 is
		// cancelled, so no search goal replaces it.
		if(spottedTimer < SPOTTED_TIMER_MAX/2){
			lastSpottedLocation.set(target.pos);
			lastSpottedSpeed.set(target.speed);
			goalLocation.set(lastSpottedLocation);
			goalLocationIsPlayerLocation = true;
			reachedSpottedLocation = false;
			alarm[1] = 0;
		}
	}
	
	private void dodge(int frameOffset){
		anim = Gunlegs.Anim.DODGE;
		frame = anim.start+frameOffset;
		// Offsets past 8 apply the backward leap immediately.
		if(frameOffset > 8)
		{
			double s = -6;
			speed.set(s*Math.cos(angle), s*-Math.sin(angle), 0);
			Audio.play("whoosh2", pos, 1, speed, 1);
		}
	}
	
	@Override
	public void endStep(){
		// Light attenuation scale: 1 without a flash; on a shot alarm[2] is 4, giving 0.1
		// (brightest), rising back toward 1 as the alarm runs out.
		float lat = (gunFireIndex == -1)?1:(0.1f + 0.9f*(1-Calc.limit(alarm[2]/4f, 0f, 1f)));
		GFX.setLightAttenuation(myLight, this, 0.3f, 0.00025f * lat, 0.000025f * lat);
		GFX.setLightColor(myLight, this, new float[]{0.8f, 0.7f, 0.6f});
	}
	
	private float[] getGunLoc(){
		return getBarrelLoc(12, false);
	}
	
	/**
	 * Index -1 yields pos. Otherwise the barrel is placed on the 5x5 grid (index 12 is the centre,
	 * 0 a corner at −ma, −ma), optionally moved 3.5519 model units forward to the muzzle, pitched,
	 * yawed, raised 48 units, and then offset by the Back1 bone's movement from rest height,
	 * turned to the body heading, plus pos.
	 */
	private float[] getBarrelLoc(int index, boolean addLength){
		if(index == -1)
			return pos.toFloat();
		Bone b = armature.getBone("Back1");
		float ma = MAX_BARREL_OFFSET_XZ * scale * gunScale;
		float ml = addLength?3.5519f * scale * gunScale:0;
		float[] loc = new float[]{ma * (index % 5 - 2) / 2,ml,ma * (index/5 - 2) / 2};
		float[][] r = Calc.makeXMatrix(-gunVAngle);
		Calc.rotationMatrixPostMultiplyOpt(r, loc);
		r = Calc.makeZMatrix(gunHAngle + 1.5707964f);
		Calc.rotationMatrixPostMultiplyOpt(r, loc);
		loc[2] += gunElevation * scale; 
		float[] bodyLoc = b.currentPosition.clone();
		bodyLoc[2] -= b.undeformedPosition[2];
		r = Calc.makeZMatrix(angle + 1.5707964f);
		Calc.rotationMatrixPostMultiplyOpt(r, bodyLoc);
		loc = Calc.add(loc, 1, bodyLoc, scale);
		bodyLoc = null;
		loc = Calc.add(loc, 1, pos.toFloat(), 1);
		return loc;
	}
	
	private void disintegrate(){
		// When the last instance disintegrates, the music fades out over 120.
		if(numMitrailleuses == 1 && musicPlaying){
			Audio.stopMusic(120);
			musicPlaying = false;
			musicLoading = false;
		}
		// The explosion and untargeting happen once, and not while sinking after a despawn.
		if(spawning != -1 && !disintegrating){
			Player.me.unsetTarget(this);
			Explosion e = new Explosion(pos, 3, false);
			System.arraycopy(GFX.YELLOW, 0, e.color, 0, 4);
			Audio.play("explosion2", pos, 1, speed, 1);
			disintegrating = true;
		}
	}
	
	@Override
	public void destroy(){
		// Gives back the light and the pooled models and armatures so other instances can reuse
		// them.
		numMitrailleuses--;
		if(numMitrailleuses == 0 && musicPlaying){
			Audio.stopMusic(0);
			musicPlaying = false;
			musicLoading = false;
		}
		if(myLight != -1)
			GFX.freeLight(myLight, this);
		super.destroy();
		model.isInUse = false;
		telekinesisModel.isInUse = false;
		armature.isInUse = false;
		telekinesisArmature.isInUse = false;
	}
	
	@Override
	public void render(){
		// Skipping blink frames makes a disintegrating body flicker.
		if(disintegrating && Scene.blink != 0)
			return;
		GL2 gl = GFX.gl;
		model.updateToArmature();
		telekinesisModel.updateToArmature();
		
		gl.glPushMatrix();
		
		gl.glTranslated(pos.p[0], pos.p[1], pos.p[2]);
		gl.glScaled(scale, scale, scale);
		gl.glRotatef(angle*(180/(float)Math.PI) + 90, 0, 0, -1);
		// The material is shared, so its colours are swapped for the damage tint only around this
		// render and then restored.
		Material body = Mtllib.getMaterial("minion.mtl", "MinionSkin");
		float[] em = body.emitColor;
		float[] dc = body.diffuseColor;
		float[] ac = body.ambientColor;
		body.emitColor = color;
		body.diffuseColor = color;
		body.ambientColor = color;
		
		model.render();
		body.emitColor = em;
		body.diffuseColor = dc;
		body.ambientColor = ac;
		
		gl.glPopMatrix();
		gl.glPushMatrix();
		float[] gunLoc = getGunLoc();
		// The gun uses the same rotations as getBarrelLoc and is pulled back along Y by alarm[2] *
		// 0.2 as recoil.
		gl.glTranslatef(gunLoc[0], gunLoc[1], gunLoc[2]);
		
		gl.glScalef(scale * gunScale, scale * gunScale, scale * gunScale);
		gl.glRotatef((gunHAngle + 1.5707964f)*(180/(float)Math.PI), 0, 0, -1);
		gl.glRotatef(gunVAngle*(180/(float)Math.PI), 1, 0, 0);
		gl.glTranslatef(0, -alarm[2]*0.2f, 0);
		// Telekinesis glow: stencilled, unlit, additive, no depth writes, with a colour that
		// cycles over time.
		GFX.enableStencilMode(0);
		gl.glDisable(GL2.GL_LIGHTING);
		gl.glColor3f(0.5f + Calc.patrol(Scene.sixtystage/30f, 0.5f), 0.25f + Calc.patrol(Scene.sixtystage*0.75f/30f, 0.75f), Calc.patrol(Scene.sixtystage/60f, 0.25f));
		BlendMode.ADD_RGB.set();
		gl.glDepthMask(false);
		telekinesisModel.render();
		gl.glDepthMask(true);
		BlendMode.NORMAL.set();
		gl.glEnable(GL2.GL_LIGHTING);
		GFX.disableStencilMode();
		gl.glColor3f(1, 1, 1);
		mitrailleuseModel.render();
		
		float rearLockOffset;
		float frontLockOffset;
		float screwRotation;
		float cartridgeElevation;
		byte bullets;
		// Three loading phases: the locks open and the screw turns, then the cartridge rises while
		// rounds appear (f * 40, so 0.5 gives 20), then the locks close with all 25 shown.
		if(gunLoadingTimer < 1f/3f){
			float f = gunLoadingTimer*3;
			rearLockOffset = 1-f;
			frontLockOffset = 1-Calc.limit(f-0.25f, 0f, 0.75f);
			screwRotation = f;
			cartridgeElevation = 0;
			bullets = 0;
		}else if(gunLoadingTimer < 2f/3f){
			float f = gunLoadingTimer*3 - 1;
			rearLockOffset = 0;
			frontLockOffset = 0.25f;
			screwRotation = 0;
			cartridgeElevation = (float)(1-Math.cos(f * Math.PI*2))*0.5f;
			bullets = (byte)(f*40);
		}else{
			float f = gunLoadingTimer*3 - 2;
			rearLockOffset = f;
			frontLockOffset = Calc.limit(f, 0.25f, 1f);
			screwRotation = -f;
			cartridgeElevation = 0;
			bullets = 25;
		}
		
		gl.glPushMatrix();
		gl.glTranslatef(0, rearLockOffset*0.3019f, 0);
		mitrailleuseLockRearModel.render();
		gl.glRotatef(screwRotation*3*(float)Math.PI*2*(180/(float)Math.PI), 0, 1, 0);
		mitrailleusePressureScrewModel.render();
		gl.glPopMatrix();
		
		gl.glPushMatrix();
		gl.glTranslatef(0, frontLockOffset*0.3019f, 0);
		mitrailleuseLockFrontModel.render();
		gl.glTranslatef(0, -0.71707f, 0.05f);
		// The crank turns five times over one burst.
		gl.glRotatef(gunFireTimer*5*(float)Math.PI*2*(180/(float)Math.PI), 1, 0, 0);
		gl.glTranslatef(0, 0.71707f, -0.05f);
		mitrailleuseFiringCrankModel.render();
		gl.glPopMatrix();
		
		// The cartridge rises up to 0.6 units with an ease-out curve.
		gl.glTranslatef(0, frontLockOffset*0.3019f, (1-(float)Math.pow(1-cartridgeElevation, 3))*0.6f);
		mitrailleuseCartridgeModel.render();
		float MAX_CARTRIDGE_OFFSET_X = 0.155060f;
		for(int y = 0; y < 5; y++){
			gl.glPushMatrix();
			gl.glTranslatef(0, 0, MAX_CARTRIDGE_OFFSET_X * -y / 2);
			for(int x = 0; x < 5; x++){
				int ind = x + y*5;
				// Loaded rounds get a fading glow while within 15 of the newest: with bullets 20,
				// round 10 gets b = 5/15.
				if(ind < bullets){
					mitrailleuseProjectileModel.render();
					if(bullets < ind+15){
						float b = (ind+15 - bullets)/15.0f;
						float a = 1 - (float)Math.pow(1-b, 2);
						gl.glColor3f(a, a/3, b*b);
						BlendMode.ADD_RGB.set();
						mitrailleuseProjectileModelExt.render();
						BlendMode.NORMAL.set();
						gl.glColor3f(1, 1, 1);
					}
				}
				mitrailleuseCaseModel.render();
				gl.glTranslatef(-0.07753f, 0, 0);
			}
			gl.glPopMatrix();
		}
		
		gl.glPopMatrix();
		
		// Muzzle flash: two crossed textured quads at the firing barrel, brightness alarm[2]/3.
		if(gunFireIndex != -1){
			BlendMode.ADD_RGB.set();
			float a = Calc.limit((float)alarm[2]/3f, 0, 1);
			gl.glColor3f(a, a, a);
			GFX.tex("singleFlame").enable(0);
			gl.glDepthMask(false);
			gl.glDisable(GL2.GL_LIGHTING);
			gl.glDisable(GL2.GL_CULL_FACE);
			gl.glPushMatrix();
			float[] muzzleLoc = getBarrelLoc(gunFireIndex, true);
			gl.glTranslatef(muzzleLoc[0], muzzleLoc[1], muzzleLoc[2]);
			gl.glScalef(scale * gunScale, scale * gunScale, scale * gunScale);
			gl.glRotatef((gunHAngle + 1.5707964f)*(180/(float)Math.PI), 0, 0, -1);
			gl.glRotatef(gunVAngle*(180/(float)Math.PI), 1, 0, 0);
			GFX.tex("singleFlame").enable(0);
			gl.glRotatef(90f, 0f, 0f, -1f);
			gl.glScalef(2f, 0.5f, 0.5f);
			gl.glTranslatef(-1f, 0f, 0f);
			GFX.unitSquare.render();
			gl.glRotatef(90f, 1f, 0f, 0f);
			GFX.unitSquare.render();
			GFX.texDisable();
			gl.glPopMatrix();
			BlendMode.NORMAL.set();
			GFX.texDisable();
			gl.glDepthMask(true);
			gl.glEnable(GL2.GL_LIGHTING);
			gl.glEnable(GL2.GL_CULL_FACE);
		}
		
		gl.glDisable(GL2.GL_LIGHTING);
		gl.glDisable(GL2.GL_CULL_FACE);
		
		// Render vision cone.
		gl.glDepthMask(false);
		// Vision cone as a triangle fan with one ray per degree, each cut at the wall or at
		// visionAngleRange.
		int nPoints = 1 + (int)(visionAngleSpan * (180/(float)Math.PI));
		float angleSpan = visionAngleSpan;
		float startAngle = headAngle - angleSpan/2;
		double f;
		V3D base = headPos;
		float fst = (float)(spottedTimer / SPOTTED_TIMER_MAX);
		// Colour runs from red to yellow as the sighting ages, and it stays invisible until
		// spawning is half done.
		gl.glColor4f(1, fst, 0, (0.025f + 0.015f * fst) * Calc.limit(2*(spawned-0.5f), 0, 1));
		ImmediateModeWrapper im;
		im = new ImmediateModeWrapper(GL2.GL_TRIANGLE_FAN, false, false, false, false, false);
		im.glVertex3d(base.x(), base.y(), base.z());
		for(int i = 0; i < nPoints; i++){
			float a = startAngle + angleSpan*i/(nPoints-1);
			V3D p = grid.rayCast(base, a);
			f = p.distancePlane(base, V3D.Z);
			if(f > visionAngleRange){
				double w = visionAngleRange/f;
				p.makeAverage(base, 1-w);
				f = visionAngleRange;
			}
			double diff = Player.me.pos.z()-p.z();
			double dist = Calc.dist(base.x(), base.y(), Player.me.pos.x(), Player.me.pos.y());
			// Each edge point is tilted toward the player's height in proportion to its distance
			// from the head.
			im.glVertex3d(p.x(), p.y(), p.z() + diff * f / dist);
		}
		im.end();
		
		// Render targeting block
		if(path != null && goalLocationIsPlayerLocation && !reachedSpottedLocation){
			c0.set(goalLocation).add(0, 0, 8);
			gl.glEnable(GL2.GL_ALPHA_TEST);
			gl.glDisable(GL2.GL_LIGHTING);
			gl.glColor3f(1, 1, 1);
			gl.glPushMatrix();
			GFX.transformTowardsCamera(c0);
			GFX.drawTexture(GFX.tex("bossTarget"), Calc.cyclic(Scene.sixtystage/3, 6), 0, 0, 0, -1, 0.5f, 0.5f, Scene.sixtystage*0.1f);
			gl.glPopMatrix();
			gl.glDisable(GL2.GL_ALPHA_TEST);
			gl.glEnable(GL2.GL_LIGHTING);
		}
		
		// Alert icon grows in, then blinks during its second half.
		if(alertedTimer > 0 && (Scene.fourstage < 2 || alertedTimer > 0.5)){
			c0.set(pos).add(0, 0, radius * 1.5);
			gl.glEnable(GL2.GL_ALPHA_TEST);
			gl.glDisable(GL2.GL_LIGHTING);
			gl.glColor3f(1, 1, 1);
			gl.glPushMatrix();
			GFX.transformTowardsCamera(c0);
			float s = Math.min(1, (1-alertedTimer)*8);
			GFX.drawTexture(GFX.tex("exclamation"), 0, 0, 0, 0, 6, s, s, 0);
			gl.glPopMatrix();
			gl.glDisable(GL2.GL_ALPHA_TEST);
			gl.glEnable(GL2.GL_LIGHTING);
		}
		
		gl.glEnable(GL2.GL_LIGHTING);
		gl.glEnable(GL2.GL_CULL_FACE);
		gl.glDepthMask(true);
	}
	
	@Override
	public boolean isTargetable(){
		return !disintegrating;
	}
	
	@Override
	public int getHardness(){
		return 3;
	}
	
	@Override
	public AttackTarget.Hit hit(float damage, V3D impulse, double multiplicator){
		// Hits of 3 or more push harder, lift the body and tint for 32 steps; lighter ones for 16.
		// Any hit also counts as a sighting and causes a flinch unless turning or dodging.
		if(damage >= 3){
			speed.add(impulse, multiplicator/3/impulse.len());
			speed.add(z, 0.5);
			damageTimer = 32;
		}else{
			speed.add(impulse, multiplicator/6/impulse.len());
			damageTimer = 16;
		}
		String s = "metal"+(int)(1+Math.random()*3);
		Audio.play(s, pos, 1, speed, 0.75);
		playerSpotted();
		life -= damage;
		if(life <= 0)
			disintegrate();
		if(anim.type != 't' && anim != Gunlegs.Anim.DODGE){
			anim = Gunlegs.Anim.FLINCH;
			frame = anim.start;
		}
		return AttackTarget.Hit.TRUE;
	}
	
	private void playerSpotted(){
		// Music starts once across all instances.
		if(!musicPlaying){
			Audio.playMusic(1,  0, 0.8f,
					new String[]{
							"Critical2/Critical0.ogg",
							"Critical2/Critical1.ogg"});
			musicPlaying = true;
			musicLoading = false;
		}
		// Only a fresh sighting after losing track plays the alert, delays firing 90 steps and
		// shows the icon.
		if(spottedTimer >= SPOTTED_TIMER_MAX){
			Audio.play("enemyAlerted", null, 1 * 0.45, null, 0.975 + Math.random()*0.05);
			holdFire = 1.5f * 60;
			alertedTimer = 1f;
		}
		spottedTimer = 0;
	}
	
	@Override
	public AttackTarget.Hit hit(SphereEntity source, float damage, V3D impulse, double multiplicator){
		return hit(damage, impulse, multiplicator);
	}
	
	@Override
	public boolean canCollideWith(Object other){
		return true;
	}
	
	@Override
	public float getLife(SphereEntity source){
		return life;
	}
	
	@Override
	public float getMaxLife(SphereEntity source){
		return maxLife;
	}
	
	@Override
	public float getLife(){
		return life;
	}
	
	@Override
	public float getMaxLife(){
		return maxLife;
	}
	
	@Override
	public void despawn(){
		// Starts the sink: step lowers the body and destroys it when spawned drops below 0.
		if(spawning != -1 && !disintegrating){
			Player.me.unsetTarget(this);
			GuardianEntranceEffect e = new GuardianEntranceEffect(
					World.me.getGroundV3D(pos.p[0], pos.p[1], pos.p[2] + 128, 0), radius*1.5);
			e.duration = 100;
			spawning = -1;
			World.me.removeCollisionListener(this);
			gravity = V3D.ZERO;
		}
	}
	
	@Override
	public void unassignLight(int index){
		// Called when the light is taken away; -1 stops destroy from freeing it.
		if(index == myLight)
			myLight = -1;
	}
	
	@Override
	public boolean isHostile(){
		return true;
	}

	@Override
	public boolean sphereEntityCollide(SphereEntity other){
		// Only the instance with the higher ID reacts, so one of two colliding instances steps
		// aside. It strafes away from a blocked side, or else away from the other one.
		if(other instanceof Mitrailleuse && getID() > other.getID() && 
				anim.type != 't' && anim != Gunlegs.Anim.DODGE && anim != Gunlegs.Anim.FLINCH && anim != Gunlegs.Anim.STRAFERIGHT){
			int sd = Calc.cyclic(Grid.getDir4(angle)+1, 4);
			int xD = Grid.xNeighbours4[sd];
			int yD = Grid.yNeighbours4[sd];
			if(grid.getGridSquare(pos.x() + xD * grid.xScale/4f, pos.y() + yD * grid.yScale/4f).isImpassableFrom((byte)xD, (byte)yD))
				mirror = false;
			else if(grid.getGridSquare(pos.x() - xD * grid.xScale/4f, pos.y() - yD * grid.yScale/4f).isImpassableFrom((byte)-xD, (byte)-yD))
				mirror = true;
			else{
				double a = angle + Math.PI/2;
				mirror = other.pos.clone().sub(pos).dot(new V3D(Math.cos(a), -Math.sin(a), 0)) < 0;
			}
			anim = Gunlegs.Anim.STRAFERIGHT;
			frame = anim.start;
		}
		return true;
	}

	@Override
	public void collide(Entity geometry, V3D referencePoint, V3D referenceSpeed, V3D normal, double spin, double referenceRadius, double friction, int soundParam, byte topologyLevel, byte passIndex){
		// For passes with an index, geometry of a higher topology level than the pass is ignored.
		if(passIndex >= 0 && topologyLevel > passIndex)
			return;
		else
			super.collide(geometry, referencePoint, referenceSpeed, normal, spin, referenceRadius, friction, soundParam, topologyLevel, passIndex);
	}
	
	@Override
	public void getLightVector(float[] lightVector, int offset, int lightIndex){
		System.arraycopy(getBarrelLoc(gunFireIndex, true), 0, lightVector, offset, 3);
	}
}
