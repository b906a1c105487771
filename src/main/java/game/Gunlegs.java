package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.environment.World;
import game.particles.Explosion;
import game.particles.Smash;
import game.particles.Smoke;

import graphics.Armature;
import graphics.BlendMode;
import graphics.Bone;
import graphics.GFX;
import graphics.ImmediateModeWrapper;
import graphics.LightUser;
import graphics.Material;
import graphics.Model;
import graphics.Mtllib;

import java.util.Arrays;
import java.util.HashSet;

import main.Main;
import main.Scene;

import mechanics.AttackTarget;
import mechanics.Grid;
import mechanics.ThreePassCollisionListener;

import util.Calc;
import util.V3D;

public class Gunlegs extends SphereEntity implements AttackTarget.Target,
												     AttackTarget.HitListener,
													 LightUser,
													 ThreePassCollisionListener
{
	enum Anim
	{
		WALK(0, 30, 'w'),//walk animation
		STAND(30, 60, 'i'),//standing still, idle animation
		DODGE(60, 90, 'a'),//dodge animation
		BOOST(90, 135, 'a'),//engage boost
		FLINCH(140, 145, 'a'),//flinch at being hit
		RUN(150, 180, 'a'),//running at full forward-facing boost
		RUNSTOP1(180, 195, 's'),//runstop type 1 (slow)
		STOPSTAND(195, 225, 'a'),//stand up from stopped running
		RUNSTOP2(225, 240, 's'),//another type of runstop (fast)
		STRAFERIGHT(240, 270, 'm'),//strafe to the right
		TURNRIGHT45(270, 285, 't'),//turn 45 degrees to the right
		TURNRIGHT90(285, 300, 't'),//turn 90 degrees to the right
		TURNRIGHT180(300, 330, 't'),//turn 180 degrees
		LOOK(330, 450, 'i');//idle look around
		
		char type;//animation category
		short start, end;//first and last frames of the animation
		private Anim(int start, int end, char type)
		{
			this.start = (short)start;
			this.end = (short)end;
			this.type = type;
		}
	}
	
	/** The rifle attached to each foot */
	static Model rifleModel = StaticModel.procureStaticModel("rifle.obj");
	
	/** Has to be separate so it can animate :P */
	static Model hammerModel = StaticModel.procureStaticModel("rifleHammer.obj");
	
	/** Has to be separate so it can animate :P */
	static Model triggerModel = StaticModel.procureStaticModel("rifleTrigger.obj");
	
	/** This is the muzzle flame effect */
	static Model muzzleFlameModel = StaticModel.procureStaticModel("GunlegsMuzzleFlame.obj");
	
	/** The armature used by this instance */
	Armature armature;
	
	/** This is a local model instance, tied to the armature. */
	Model model;

	/** Set of frames to play footstep sounds */
	static final HashSet<Short> tap = new HashSet<Short>(Arrays.asList(
			new Short[]{(short)4,
						(short)15,
						(short)19,
						(short)0,
						(short)69,
						(short)71,
						(short)87,
						(short)88,
						(short)89,
						(short)98,
						(short)103,
						(short)108,
						(short)122,
						(short)124,
						(short)152,
						(short)155,
						(short)168,
						(short)173,
						(short)186,
						(short)189,
						(short)194,
						(short)195,
						(short)210,
						(short)215,
						(short)222,
						(short)238,
						(short)239,
						(short)248,
						(short)252,
						(short)258,
						(short)260,
						(short)277,
						(short)280,
						(short)283,
						(short)284,
						(short)291,
						(short)295,
						(short)299,
						(short)307,
						(short)311,
						(short)325,
						}));

	/** This is in radians */
	static final float VISION_ANGLE_SPAN_STANDARD = 2.0943952f;

	/** The actual "current" vision angle span */
	float visionAngleSpan = VISION_ANGLE_SPAN_STANDARD;

	/** Frames at which the left gun fires */
	short[] HAMMER_L_TRIGGER = {121, 162, 200};

	/** Frames at which the right gun fires */
	short[] HAMMER_R_TRIGGER = {123, 159, 199};

	/** Idle state */
	static final int IDLE = 0;

	/** Stalking state */
	static final int STALK = 1;

	/** How long until giving up chase */
	static final double SPOTTED_TIMER_MAX = 45;

	/** This is how far the shield has to expand before being able to hit the Player */
	private static final float SHIELD_SEP_ENABLE = 0.05f;
	
	/** The grid */
	public Grid grid;
	
	/** Max health of the Gunlegs */
	private final float maxLife = 14;
	
	/** Health of the Gunlegs */
	private float life = maxLife;
	
	/** The demonic light which lights up the shield */
	int myLight;
	
	/** Whether the Gunlegs are disintegrating */
	private boolean disintegrating = false;

	/** Speed multiplier; grows towards 1.5 while running and decays back to 1 otherwise */
	float runMult = 1;

	/** 1 is full-closed, 0 is fully expanded */
	float shieldSep = 1;

	/** Used for lightning effects when the shield is meeting resistance. */
	float shieldBang = 0;
	
	/** Current state */
	int state = IDLE;
	
	/** Current animation */
	Anim anim = Anim.STAND;
	
	/** Current frame */
	float frame = anim.start;
	
	/** Whether to apply the animation mirrored on the opposite side of the model. */
	boolean mirror=false;
	
	double lastFrame=0;
	
	/** Position of the head */
	V3D headPos;
	
	/** Direction the head is facing */
	float headAngle=0;

	/** Head sway while searching */
	float headModRotation = 0;
	
	/** This is how long the Gunlegs have been looking around for */
	double searchTimer=0;

	/** How long the player has been in close contact */
	double proximityTimer = 0;

	/** -1 for left, 1 for right */
	byte gunFireDirection = 0;

	/** This is how much of the next frame for animation is used. */
	float interp = 1;

	/** Level of disintegration */
	private float disintegrated = 0;
	
	/** Whether the boss music is playing */
	private boolean active=false;
	
	/** Negative value is despawn animation state, positive is spawn state */
	private int spawning=1;
	
	/** How much the Gunlegs have spawned in. */
	private float spawned=0;

	/** Used to stop player-chasing. */
	boolean reachedSpottedLocation = true;

	boolean goalLocationIsPlayerLocation = false;
	
	/** This is where the Gunlegs want to go. */
	V3D goalLocation;
	
	/** The location the Player was at when last seen by Gunlegs. */
	V3D lastSpottedLocation;

	/** The speed the Player was at when last seen by Gunlegs. */
	V3D lastSpottedSpeed;
	
	/** Timer for losing track of Player. */
	double spottedTimer = SPOTTED_TIMER_MAX;
	
	/** Path by which the Gunlegs are approaching the spotted location */
	V3D[] path=null;
	
	/** This is a position (setpoint) which Gunlegs will return to when not in combat. */
	V3D startPos;
	
	/** The "!" alert timer */
	float alertedTimer=0;
	
	/** Timer for hurt-bouncing */
	float damageTimer=0;
	
	/** How long the Gunlegs will not boost after hitting the Player. */
	float haltPursuit=0;
	
	
	public Gunlegs(V3D pos, Grid grid)
	{
		super(pos, 65792);
		
		Audio.loop("swordHum", pos, 1, speed, 1);
		
		this.startPos = pos.clone();
		this.grid = grid;
		gravity = V3D.ZERO;
		headPos = pos.clone();
		goalLocation = pos.clone();
		
		lastSpottedLocation = pos.clone();
		lastSpottedSpeed = new V3D();
		
		myLight = GFX.requestLight(this, .5f, 1);
		AttackTarget.add(this);
		mass = 4;
		scale = 24;
		radius = scale*1.18;
		armature = Armature.get("gunlegs.bvh");
		// Armatures come from a shared cache. A soft copy is taken when another instance already
		// holds this one, and destroy() releases the flag.
		if(armature.isInUse)armature = armature.softCopy();
		armature.isInUse = true;
		model = Model.getUnusedInstance("gunlegs.obj", armature, null, true);
	}
	
	@Override
	public void alarmTriggered(int index)
	{
		if(index == 0)
		{
			setState(STALK);
		}
		
		if(index == 1)
		{
			int ta = Grid.getDir4(lastSpottedSpeed);
			// If the goal was the Player's position and the Player was heading into open cells,
			// the search moves that way. Otherwise it moves along the next four-way direction
			// after the current facing.
			int dte = grid.getGridDistanceToEnd(grid.getGridPoint(lastSpottedLocation), ta);
			if(goalLocationIsPlayerLocation && dte > 0)
			{
				goalLocation = grid.getSnappedLocation(lastSpottedLocation.x(), lastSpottedLocation.y());
			}
			else
			{
				ta = (Grid.getDir4(angle)+1) % 4;
				dte = grid.getGridDistanceToEnd(grid.getGridPoint(pos), ta);
				if(dte > 1)
				{
					goalLocation = grid.getSnappedLocation(pos.x(), pos.y());
				}
			}
			
			goalLocationIsPlayerLocation = false;
			// The goal moves dte cells along direction ta. The next check comes after 60 + 60*dte
			// steps; for dte 3 that is 240.
			if(dte > 1)
			{
				goalLocation.add(grid.xScale*Grid.xNeighbours4[ta]*dte, grid.yScale*Grid.yNeighbours4[ta]*dte, 0);
				alarm[1] = (short)(60 + 60*dte);
			}
			else
			{//Home, Boy
				// When there is nowhere to search, the Gunlegs return to startPos and check again
				// after 150 steps.
				goalLocation = startPos.clone();
				alarm[1] = 150;
			}
		}
	}
	
	/** Deals with AI. */
	private void stepState()
	{
		if(gnd > 0)
		{
			// Only the first 15 frames of DODGE (60 to 74) push backwards.
			if(anim == Anim.DODGE && frame < 75)
			{
				double s = -.5;
				speed.add(s*Math.cos(angle), s*-Math.sin(angle), 0);
			}
			else if(anim == Anim.RUN || (anim == Anim.BOOST && frame > 120))
			{
				// Target run speed is runMult*scale/3, pulsed ±25% on a 30-frame cycle that
				// matches RUN's length. With scale 24 and runMult 1 that gives 8 to 12; at runMult
				// 1.5 it gives 12 to 18.
				double l = runMult*scale*0.3333*(1.25-0.25*Math.sin(2*Math.PI*frame/30));
				speed.makeAverage(new V3D(Math.cos(angle)*l, -Math.sin(angle)*l, 0), 1/8d);
				if(runMult < 1.5)
				{
					// runMult rises from 1 to its 1.5 cap in 60 steps and falls back in 15 steps.
					runMult += 1/120d;
				}
				else
				{
					runMult = 1.5f;
				}
			}
			else
			{
				if(runMult > 1)
				{
					runMult -= 1/30d;
				}
				else
				{
					runMult = 1;
				}
				if(anim == Anim.WALK)
				{
					double l = scale*0.1212;
					speed.accelerateTowards(new V3D(Math.cos(angle)*l, -Math.sin(angle)*l, 0), .5);
				}
				else
				{
					speed.accelerate(-0.25);
				}
			}
		}
		
		if(state == STALK && anim == Anim.WALK)
		{
			searchTimer+=1;
			float f = (float)(Calc.limit(searchTimer, 0, 60)/60*Calc.toRad(55));
			headModRotation = (float)(f*Math.sin(searchTimer*Math.PI*2/150));
		}
		else
		{
			searchTimer=0;
			headModRotation = (float)(headModRotation*.9375);
		}
		
		V3D next, goal;
		if(state != IDLE)
		{
			if(state == STALK)
			{
				// Within two thirds of a cell of the goal, head straight for it without
				// pathfinding.
				if(goalLocation.distancePlane(pos, V3D.Z) < grid.xScale*0.67)
				{
					path = null;
					next = goalLocation;
					goal = next;
				}
				else
				{
					path = grid.findPath(pos, goalLocation, false);
					if(path != null)
					{
						if(goalLocationIsPlayerLocation)
						{
							// The Player's exact last position is appended after the final grid
							// node, so the path ends on the Player and not on the centre of a
							// cell.
							V3D[] newPath = new V3D[path.length + 1];
							System.arraycopy(path, 0, newPath, 0, path.length);
							newPath[newPath.length-1] = lastSpottedLocation.clone();
							path = newPath;
						}
						
						if(path.length > 1)
						{
							// Aim between the first nodes, pulled a third of the way toward the
							// third node, to cut corners. If that point is within 16 units, aim at
							// path[1] so the Gunlegs do not stall on it.
							next = path[0].clone().makeAverage(path[1], 0.5);
							if(path.length > 2)
							{
								next.makeAverage(path[2], 0.33);
							}
							if(pos.distancePlane(next, V3D.Z) < 16)//drive into
							{
								next = path[1];
							}
						}
						else
						{
							next = path[0];
						}
						
						goal = path[path.length-1];
					}
					else
					{
						
						// With no path, aim at the current cell's snapped location offset by half
						// a cell in x and y.
						next = grid.getSnappedLocation(pos.x(), pos.y()).add(grid.xScale/2, grid.yScale/2, 0);
						goal = next;
					}
				}
				
				double nextAngle = Calc.dir(pos.x(), pos.y(), next.x(), next.y());
				
				double dirDiff = Calc.dirDiff(angle, nextAngle);
				if(!reachedSpottedLocation && pos.distancePlane(goalLocation, V3D.Z) < 48)
				{
					reachedSpottedLocation = true;
					alarm[1] = 90;//see if he sticks around for a while
				}
				
				// Near the goal and no longer seeing the Player, look around. A turn animation
				// that is already playing is allowed to finish.
				if(pos.distancePlane(goal, V3D.Z) < 128 && spottedTimer >= SPOTTED_TIMER_MAX)
				{
					if(!reachedSpottedLocation)
					{
						reachedSpottedLocation = true;
						alarm[1] = 90;//see if he sticks around for a while
					}
					
					if(anim == Anim.LOOK || anim.type == 't')
					{
						//nothing
					}
					else
					{
						if(anim != Anim.STAND)footStep();
						anim = Anim.LOOK;
						frame = anim.start;
						interp = 0;
					}
				}
				else if(anim == Anim.RUN && Math.abs(dirDiff) > Calc.toRad(100))
				{
					// A stop that begins mid-stride (frames 155 to 169) uses the fast RUNSTOP2.
					if(frame<155 || frame >= 170)
					{
						anim = Anim.RUNSTOP1;
					}
					else
					{
						anim = Anim.RUNSTOP2;
					}
					interp = .5f;
					frame = anim.start;
				}
				else if(anim.type=='i' || (anim==Anim.WALK && Math.abs(dirDiff) > 0.7853981852531433))
				{
					if(Math.abs(dirDiff) < 0.6108652353286743)
					{
						if(reachedSpottedLocation)
						{
							anim = Anim.WALK;
							footStep();
						}
						else if(haltPursuit > 0 || disintegrating || spawning != 0)
						{
							anim = Anim.STAND;
						}
						else
						{
							anim = Anim.BOOST;
						}
					}
					else
					{
						// The turn animations turn right. mirror plays them to the left when the
						// target lies at a positive dirDiff.
						mirror = dirDiff>0;
						if(Math.abs(dirDiff) < 1.2217304706573486)
						{
							anim=Anim.TURNRIGHT45;
						}
						else if(Math.abs(dirDiff) < 2.7052602767944336)
						{
							anim=Anim.TURNRIGHT90;
						}
						else
						{
							anim=Anim.TURNRIGHT180;
						}
					}
					// STAND keeps its running frame, so the idle does not restart every step while
					// it is held.
					if(anim != Anim.STAND)
					{
						frame = anim.start;
						interp = 0;
					}
				}
				else if(anim == Anim.WALK)
				{
					// While walking, the heading turns at most 0.025 rad per step.
					angle += Calc.limit(dirDiff, -.025, .025)*1*1;
					
					// Walking is for searching. Once the Player is spotted again, stop so the next
					// step can pick BOOST.
					if(!reachedSpottedLocation)
					{
						footStep();
						anim=Anim.STAND;
						frame = anim.start;
					}
				}
				else if(anim == Anim.RUN)
				{
					// Run turning is capped at 30°, squared with its sign kept, and scaled by
					// speed. At speed 12, s is 0.25, so a full 30° error turns 0.274*0.25 ≈ 0.068
					// rad per step.
					double l = 0.5235987901687622;
					double s = (8 + speed.len())*.0125;
					angle += Calc.signedPow(Calc.limit(dirDiff, -l, l), 2)*s*1*1;
					angle = Calc.cyclic(angle, (float)(2*Math.PI));
				}
			}
		}
	}
	
	private void footStep()
	{
		Audio.play("minionStep", pos, 1, speed, 1-(1+Math.random()/2)/6);
	}

	/** @return whether a new animation was started (otherwise the current one loops) */
	private boolean animEnd()
	{
		if(anim == Anim.DODGE || anim == Anim.FLINCH)
		{
			anim = Anim.STAND;
			frame = anim.start;
			return true;
		}
		
		if(anim.type == 's')
		{
			anim = Anim.STOPSTAND;
			frame = anim.start;
			return true;
		}
		else if(anim == Anim.STOPSTAND)
		{
			anim = Anim.STAND;
			frame = anim.start;
			interp = 1;
			return true;
		}
		else if(anim == Anim.BOOST)
		{
			runMult = 1;
			anim = Anim.RUN;
			frame = anim.start;
			return true;
		}
		else if(anim.type == 't')
		{
			// The turn animations rotate the body visually. The heading is changed only at their
			// end, so the next animation starts from the new facing. TURNRIGHT180 ignores mirror
			// because ±π ends at the same facing.
			if(anim == Anim.TURNRIGHT45)angle+= (float)Math.PI/4*(mirror?1:-1);
			else if(anim == Anim.TURNRIGHT90)angle+= (float)Math.PI/2*(mirror?1:-1);
			else if(anim == Anim.TURNRIGHT180)angle+= (float)Math.PI;
			
			anim = Anim.STAND;
			frame = anim.start;
			interp = 1;
			angle = Calc.cyclic(angle, (float)(2*Math.PI));
			return true;
		}
		else if(anim == Anim.LOOK)
		{
			// Each loop of LOOK switches side, so the look-around alternates left and right.
			mirror = !mirror;
		}
		return false;
	}

	/** Sets the state
	 * @param newState */
	public void setState(int newState)
	{
		state = newState;
	}

	@Override
	public void step()
	{
		if(spawning!=0)
		{
			speed.set(0, 0, 0);
			// While spawning, the body is placed from 2.5 radii below ground (spawned 0) to 1
			// radius above (spawned 1) over 100 steps. Despawning runs the same path in reverse
			// and destroys the entity once spawned drops below 0.
			pos.p[2] = World.me.getGround(pos.x(), pos.y(), pos.z()+radius*2.5) + (-2.5 + spawned*3.5)*radius;
			spawned += spawning*1.0/100;
			if(spawned >= 1)
			{
				spawned = 1;
				spawning = 0;
				
				World.me.addCollisionListener(this);
				active = true;
				Audio.playMusic(1, 0, .67f, new String[]{"Ow/Ow0.ogg", "Ow/Ow1.ogg"});
				gravity = Main.gravity;
				
				//first stand up.... then check for players :P
				alarm[0] = 30;
			}
			
			if(spawned < 0)
			{
				destroy();
			}
		}
		
		if(haltPursuit>0)haltPursuit-=1;
		
		
		
		// A damageTimer of 32 turns the colour pure red, and the tint fades back to white as the
		// timer runs down.
		color[1] = 1-damageTimer/32;
		color[2] = color[1];
		
		if(damageTimer > 0)
		{
			damageTimer--;
			if(Scene.blink == 0)
			{
				double d = Math.random()*Math.PI*2;
				double z = 1-damageTimer/32;
				// Each explosion rises up to 128 units while its ring shrinks from the shield
				// radius plus 48 down to zero as the timer runs out.
				double r = (getShieldRadius() + 48)*(1-Math.pow(z, 2));
				@SuppressWarnings("unused")
				Explosion e = new Explosion(pos.clone().
							add(r*Math.cos(d), r*-Math.sin(d), 128*z), 2, true);
			}
		}
		else
		{
			damageTimer = 0;
		}
		
		// The "!" shows for 30 steps.
		if(alertedTimer>0)alertedTimer -= 1/30d;
		
		if(interp < 1)
		{
			// A cross-fade started with interp 0 reaches the new animation's pose in 12 steps.
			interp += 1/12f;
		}
		else
		{
			interp = 1;
		}
		
		// Vision runs first because stepState() reads the goal, spottedTimer and
		// reachedSpottedLocation that it updates.
		stepVision();
		stepState();

		float pFrame = frame;
		// Animations play faster while runMult is above 1, up to 1.5 frames per step.
		frame += 1*runMult;
		
		if(Calc.passed(pFrame, frame, 90 - 21))
		{
			Audio.play("whoosh2", pos, 1, speed, 1);
		}
		
		// The flag stays set for the one or two frames after a trigger frame. endStep() and
		// getLightVector() use it for the muzzle light, and render() uses it for the flame. If
		// both feet fire at once, the right foot wins.
		gunFireDirection = 0;
		for(short s: HAMMER_L_TRIGGER)
		{
			if(Calc.passed(pFrame, frame, s))
			{
				gunBoost();
			}
			
			if((short)frame == s+2 || (short)frame == s+1)
			{
				gunFireDirection = -1;
			}
		}
		
		for(short s: HAMMER_R_TRIGGER)
		{
			if(Calc.passed(pFrame, frame, s))
			{
				gunBoost();
			}
			
			if((short)frame == s+2 || (short)frame == s+1)
			{
				gunFireDirection = 1;
			}
		}
		
		// If animEnd() did not switch animation, the current one loops. The overshoot past
		// anim.end is kept, so a fractional runMult stays in phase.
		if(Calc.passed(pFrame, frame, anim.end))
		{
			if(!animEnd())
			{
				frame -= anim.end-anim.start;
			}
		}
		
		// 450 is the end of LOOK, the highest frame of any animation, so a frame this large means
		// a wrap was missed.
		if(frame >= 450)
		{
			System.err.println("Warning: Gunlegs frame overflow: Should have wrapped at: " + anim.end);
			frame -= 450;
		}
		
		// Footsteps play only on the step that first lands on a tap frame. The pFrame > frame + 15
		// test still allows one just after a loop wrapped backwards.
		if(tap.contains((short)frame) && (pFrame<(short)frame || pFrame > frame + 15))
		{
			footStep();
		}
		
		armature.computeFrame((int)frame, interp, mirror);
		
		Bone b = armature.getBone("Head");
		b.rotateZ(headModRotation*interp);
		
		headAngle = angle + (float)Calc.dir(0, 0, b.units[0][1], b.units[1][1]) + (float)(Math.PI/2);
		
		float[] headLoc = b.currentPosition.clone();
		float[][] r = Calc.makeZMatrix(angle+(float)(Math.PI/2));
		Calc.rotationMatrixPostMultiplyOpt(r, headLoc);
		headPos.set(headLoc).multiply(scale).add(pos);
		
		AttackTarget.collisions(this);
		
		super.step();
		
		if(disintegrating)
		{
			if(Scene.fourstage==0)
			{
				//TRAIL SMOKE
				Smoke smoke = new Smoke(pos.clone().add(radius*(Math.random()-.5)/2, radius*(Math.random()-.5)/2, radius*(Math.random()*2 - .75)));
				smoke.duration = 80;
				smoke.xScale = .80f;
				smoke.yScale = .80f;
				smoke.maxAlpha = 1 - disintegrated;
				smoke.speed.add(speed, .25);
				smoke.color = GFX.BLACK.clone();
			}
			
			if(Scene.fourstage == 0)
			{
				Explosion e =  new Explosion(pos.clone().add((Math.random()-.5)*radius*2, (Math.random()-.5)*radius*2, (Math.random()-.33)*radius*3), 3, false);
				System.arraycopy(GFX.YELLOW, 0, e.color, 0, 4);
				Audio.play("explosion2", pos, 1, speed, 1);
			}
			
			// Disintegration lasts 60 steps, and the smoke fades out as it goes.
			disintegrated += 1/60d;
			
			if(disintegrated >= 1)
			{
				destroy();
			}
		}
		
		World.me.shadows().addShadow(this, 40);
	}

	/** Applies the recoil boost of a gun shot. */
	private void gunBoost()
	{
		Audio.play("gun1", pos, 1, speed, 0.8+0.1*Math.random());
		
		if(anim == Anim.STOPSTAND)
		{
			speed.accelerate(-2);
		}
		else
		{
			double l = 4;
			speed.add(new V3D(Math.cos(angle)*l, -Math.sin(angle)*l, 0));
		}
	}

	/** Deals with vision and proximity detection. */
	private void stepVision()
	{
		SphereEntity target = Player.me;
		float angleToPlayer = (float) Calc.dir(headPos.x(), headPos.y(), target.pos.x(), target.pos.y());
		
		//proximity detection
		if(target.pos.distance(pos) < getShieldRadius()*2 + target.radius && spawning == 0 && !disintegrating)
		{
			if(proximityTimer < 1) proximityTimer += 1/15d;
		}
		else
		{
			if(proximityTimer > 0) proximityTimer -= 1/15d;
		}

		if(proximityTimer >= 1)
		{
			playerSpotted();
		}
		//proximity detection ends here
		//vision detection:
		else if(grid.rayCast(headPos, angleToPlayer).distancePlane(pos, V3D.Z)
					>= pos.distancePlane(target.pos, V3D.Z)
				&& Math.abs(Calc.dirDiff(angleToPlayer, headAngle)) < (visionAngleSpan/2)
				&& spawning == 0 && !disintegrating)
		{
			playerSpotted();
		}
		else if(spottedTimer < SPOTTED_TIMER_MAX)
		{
			spottedTimer++;
		}
		
		//SHIELD:
		float lastShieldSep = shieldSep;
		if(spottedTimer < SPOTTED_TIMER_MAX)
		{
			lastSpottedLocation.set(target.pos);
			lastSpottedSpeed.set(target.speed);
			int ta = Grid.getDir4(lastSpottedSpeed);
			// If the Player is moving away into an open cell, the goal is set one cell ahead along
			// the Player's four-way direction.
			if(grid.getGridDistanceToEnd(grid.getGridPoint(lastSpottedLocation), ta) > 0
					&& lastSpottedLocation.clone().sub(pos).dot(lastSpottedSpeed) > 0)
			{
				goalLocation.set(lastSpottedLocation).add(grid.xScale*Grid.xNeighbours4[ta], grid.yScale*Grid.yNeighbours4[ta], 0);
			}
			else
			{
				goalLocation.set(lastSpottedLocation);
			}
			
			goalLocationIsPlayerLocation = true;//(reset)
			reachedSpottedLocation = false;//for stalk state
			alarm[1] = 0;//(never give up)
			
			// Each sighting step shrinks shieldSep by 7/8, so a fully closed shield drops below
			// SHIELD_SEP_ENABLE after 23 steps (0.875^23 ≈ 0.046) and only then can it hurt the
			// Player.
			shieldSep = (float)(shieldSep*7/8d);
		}
		else if(reachedSpottedLocation)
		{
			// Once the goal is reached and the Player is not in sight, the shield eases back
			// toward 1 (closed) by an eighth of the gap each step.
			shieldSep = (shieldSep*7 + 1)/8;
		}
		
		Audio.update("swordHum", pos,
				.20f + shieldBang*.3 - .07*shieldSep,
				speed, 1.25 + shieldBang*.3 - .5*shieldSep +
					.05*Math.sin(Scene.sixtystage*Math.PI*2/30*(1-shieldSep)));
		
		if(shieldBang>0)
		{
			shieldBang-=1/10d;
		}
		
		if(shieldSep < SHIELD_SEP_ENABLE)
		{
			if(lastShieldSep >= SHIELD_SEP_ENABLE)
			{
				//bang!
				shieldBang = 1;
				Audio.play("laser1", pos, 1, speed, 1);
			}
			
			//collision with player
			if(Player.me.pos.distance(pos) < getShieldRadius() && !playerIsBehind() && !Player.me.isInvulnerable())
			{
				//hit player
				shieldBang = 1;
				new Smash(Player.me.pos.clone(), GFX.RED, 14);
				Player.me.hit(8, c0.set(speed).add(10*Math.cos(headAngle),10*-Math.sin(headAngle), 0), 1);
				
				if(anim.type != 't')
				{
					// The Gunlegs back off after a hit and do not boost again for 60 steps. A turn
					// animation is not interrupted.
					dodge(8);
					interp = .5f;
					haltPursuit = 60;//1 second
				}
			}
		}
		else if(lastShieldSep < SHIELD_SEP_ENABLE)
		{
			//close
			shieldBang = 1;
			Audio.play("laser2", pos, 1, speed, 1);
		}
	}

	/** Performs a dodge */
	private void dodge(int frameOffset)
	{
		double s = -6;
		speed.set(s*Math.cos(angle), s*-Math.sin(angle), 0);
		anim = Anim.DODGE;
		// With an offset of 8 the dodge starts at frame 68, so step() still passes frame 69 and
		// plays the whoosh. Larger offsets skip past 69, so the sound is played here instead.
		frame = anim.start + frameOffset;
		
		if(frameOffset > 8)
		{
			Audio.play("whoosh2", pos, 1, speed, 1);
		}
	}

	@Override
	public void endStep()
	{
		Bone b;
		if(gunFireDirection == -1)
			b = armature.getBone("Foot.L");
		else if(gunFireDirection == 1)
			b = armature.getBone("Foot.R");
		else
			b = null;
		
		// The shot flash lowers attenuation to 10% so the light reaches further. A closed shield
		// dims the light by up to half.
		float lat = (b==null?1:.1f)*(.5f + .5f*shieldSep);
		
		//attenuation
		GFX.setLightAttenuation(myLight, this, .3f, 2.5e-4f*lat, 2.5e-5f*lat);
		
		//color
		GFX.setLightColor(myLight, this, new float[]{.8f, .7f, 1-.4f*shieldSep});
	}
	
	/** Computes the muzzle position used for the gun light. Pos must be updated.
	 * @param b this is the bone that the gun is attached to - which foot?
	 * @return a float[] in the form {x, y, z} */
	private float[] getMuzzleLoc(Bone b)
	{
		if(b==null)return pos.toFloat();
		
		float[] loc = b.currentPosition.clone();
		// The muzzle sits 1.6 model units along the bone's y axis. It is then rotated by the body
		// yaw, scaled and moved to pos, as in step().
		float l = 1.6f;
		loc[0] += l*b.units[0][1];
		loc[1] += l*b.units[1][1];
		loc[2] += l*b.units[2][1];
		
		float[][] r = Calc.makeZMatrix(angle+(float)(Math.PI/2));
		Calc.rotationMatrixPostMultiplyOpt(r, loc);
		
		loc = Calc.add(loc, scale, pos.toFloat(), 1);
		return loc;
	}
	
	/** Starts the disintegration routine. */
	private void disintegrate()
	{
		if(spawning!=-1 && !disintegrating)
		{
			Player.me.unsetTarget(this);
			
			Explosion e =  new Explosion(pos, 3, false);
			System.arraycopy(GFX.YELLOW, 0, e.color, 0, 4);
			Audio.play("explosion2", pos, 1, speed, 1);
			if(active)Audio.stopMusic(30);
			active = false;
			disintegrating = true;
		}
	}
	
	@Override
	public void destroy()
	{
		Audio.stop("swordHum");
		if(myLight != -1)GFX.freeLight(myLight, this);
		if(active)Audio.stopMusic(0);
		super.destroy();
		model.isInUse = false;
		armature.isInUse = false;
	}
	
	@Override
	public void render()
	{
		if(disintegrating && Scene.blink != 0)return;
		GL2 gl = GFX.gl;
		
		model.updateToArmature();
		gl.glPushMatrix();
		gl.glTranslated(pos.p[0], pos.p[1], pos.p[2]);
		gl.glScaled(scale, scale, scale);
		// 57.29578 converts radians to degrees. The extra 90° lines the model's forward axis up
		// with angle.
		gl.glRotatef(angle * 57.29578f+90, 0, 0, -1);
		
		//coloring:
		Material body;
		body = Mtllib.getMaterial("minion.mtl", "MinionSkin");
		
		float[] em = body.emitColor;
		float[] dc = body.diffuseColor;
		float[] ac = body.ambientColor;
		body.emitColor = this.color;
		body.diffuseColor = color;
		body.ambientColor = color;
		
		model.render();
		
		body.emitColor = em;
		body.diffuseColor = dc;
		body.ambientColor = ac;
		
		//draw the rifles
		
		Model[] rifleModels = new Model[]{rifleModel,
										hammerModel,
										triggerModel,
										muzzleFlameModel,
										};
		String[] rifleBoneNames = new String[]{"Foot.",
												"Hammer.",
												"Trigger.",
												"Foot.",
												};
		float[] zero = new float[]{0, 0, 0};
		float[] tmp = new float[16];
		for(int i = 0; i < 4; i++)
		{
			for(int si = 0; si < 2; si++)
			{
				boolean isFlame = rifleModels[i] == muzzleFlameModel;
				if(isFlame)
				{
					int r = si*2 - 1;
					// si 0 is the right foot (r = -1) and si 1 is the left (r = 1), so only the
					// firing foot's flame is drawn.
					if(r != -gunFireDirection)continue;
					BlendMode.ADD_RGB.set();
					GFX.tex("singleFlame").enable(0);
					rifleModels[i].useMaterials = false;
					
					gl.glDepthMask(false);
					gl.glDisable(GL2.GL_LIGHTING);
					gl.glDisable(GL2.GL_CULL_FACE);
				}
				gl.glPushMatrix();
				Bone b = armature.getBone(rifleBoneNames[i] + (si==0?'R':'L'));
				b.transformTo(zero, tmp);
				if(si==1)
				{
					//left
					GFX.swapCullFace();
					// Mirroring with a negative scale reverses triangle winding, so the cull face
					// is swapped around the draw and swapped back.
					gl.glScalef(-1, 1, 1);
				}
				rifleModels[i].render();
				if(si==1)
				{
					GFX.swapCullFace();
				}
				
				gl.glPopMatrix();
				if(isFlame)
				{
					BlendMode.NORMAL.set();
					GFX.texDisable();
					rifleModels[i].useMaterials = true;
					gl.glDepthMask(true);
					gl.glEnable(GL2.GL_LIGHTING);
					gl.glEnable(GL2.GL_CULL_FACE);
				}
			}
		}
		
		gl.glPopMatrix();
		
		BlendMode.ADD_RGB.set();
		//draw the vision cone
		
		BlendMode.NORMAL.set();
		gl.glDisable(GL2.GL_LIGHTING);
		gl.glDisable(GL2.GL_LIGHTING);
		gl.glDisable(GL2.GL_CULL_FACE);
		gl.glDepthMask(false);
		
		//one point per degree
		int nPoints = 1 + (int)(visionAngleSpan*57.29578f);
		float angleSpan = visionAngleSpan;
		float startAngle = headAngle - angleSpan/2;
		V3D base = headPos;
		
		float fst = (float)(spottedTimer/SPOTTED_TIMER_MAX);
		gl.glColor4f(1, fst, 0, 0.05f + 0.1f*fst*Calc.limit((spawned-0.5f)*2,0,1));
		ImmediateModeWrapper im = new ImmediateModeWrapper(GL2.GL_TRIANGLE_FAN, false, false, false, false, false);
		im.glVertex3d(base.x(), base.y(), base.z());
		for(int i = 0; i < nPoints; i++)
		{
			float a = startAngle + angleSpan*i/(nPoints-1);
			V3D p = grid.rayCast(base, a);
			
			//curve!
			double f = p.distancePlane(base, V3D.Z);
			double diff = Player.me.pos.z()-p.z();
			double dist = Calc.dist(base.x(), base.y(), Player.me.pos.x(), Player.me.pos.y());
			
			// Each vertex is raised toward the Player's height in proportion to its distance, so
			// the cone slopes up or down to meet the Player.
			im.glVertex3d(p.x(), p.y(), p.z() + (diff*f/dist));
		}
		im.end();
		
		if(path != null && goalLocationIsPlayerLocation && !reachedSpottedLocation)
		{
			c0.set(path[path.length-1]).add(0, 0, 8);
			//TARGET!
			gl.glEnable(GL2.GL_ALPHA_TEST);
			gl.glDisable(GL2.GL_LIGHTING);
			gl.glColor3f(1,1,1);
			gl.glPushMatrix();
			
			GFX.transformTowardsCamera(c0);
			
			GFX.drawTexture(GFX.tex("bossTarget"), Calc.cyclic(Scene.sixtystage/3, 6), 0, 0, 0, -1, .5f, .5f, Scene.sixtystage*.10f);
			gl.glPopMatrix();
			gl.glDisable(GL2.GL_ALPHA_TEST);
			gl.glEnable(GL2.GL_LIGHTING);	
		}
		
		if(alertedTimer > 0 && (Scene.fourstage < 2 || alertedTimer > .5))
		{
			c0.set(pos).add(0, 0, getShieldRadius());
			
			gl.glEnable(GL2.GL_ALPHA_TEST);
			gl.glDisable(GL2.GL_LIGHTING);
			gl.glColor3f(1,1,1);
			gl.glPushMatrix();
			GFX.transformTowardsCamera(c0);
			
			// The "!" grows to full size in the first eighth of its time, about 4 steps. It blinks
			// during its second half.
			float s = Math.min(1, (1-alertedTimer)*8);
			
			GFX.drawTexture(GFX.tex("exclamation"), 0, 0, 0, 0, 6, s, s, 0);
			
			gl.glPopMatrix();
			gl.glDisable(GL2.GL_ALPHA_TEST);
			gl.glEnable(GL2.GL_LIGHTING);
		}

		gl.glEnable(GL2.GL_LIGHTING);
		gl.glEnable(GL2.GL_CULL_FACE);
		gl.glDepthMask(true);
		BlendMode.ADD_RGB.set();
		
		//shield color
		gl.glColor4f(1, .5f*shieldSep + .5f*shieldBang, shieldBang + (1-shieldBang)*
				(float)(Math.random()*Calc.limit(1-shieldSep*8,0,1)*Math.pow(Scene.sixtystage%4/4, 2)),
				.5f + .1f*shieldBang - .4f*shieldSep);
		
		if(shieldBang > 0)
		{
			gl.glDisable(GL2.GL_LIGHTING);
			//lightning in the shield
			for(int i = 0; i < 2; i++)
			{
				V3D rnd = new V3D(Math.random() - .5,
						Math.random() - .5,
						Math.random() - .5).normalize();
	
				GFX.drawLightningBolt(pos.clone().add(rnd, getShieldRadius()),
						pos.clone().add(rnd, getShieldRadius()*(1+2*shieldBang)), 1, 8, 32);
			}
		}

		
		GFX.tex((damageTimer > 0 || disintegrating)?"hexShieldBroken":"hexShield").enable(0);
		gl.glDisable(GL2.GL_CULL_FACE);
		gl.glDepthMask(false);
		
		float hexScale = shieldSep + damageTimer/60;
		float fx = 3.5f + 1.5f*shieldSep;
		float fy = 2.5f + 1*shieldSep;
		// The shield is drawn once without depth writes and once with them, so overlapping parts
		// blend on the first pass and occlude on the second.
		GFX.drawHexShield(pos, headAngle, 0, getShieldRadius(), 3, 2, (float)Math.PI/2/fx, (float)Math.PI/2/fy, hexScale, hexScale/2, true);
		gl.glDepthMask(true);
		GFX.drawHexShield(pos, headAngle, 0, getShieldRadius(), 3, 2, (float)Math.PI/2/fx, (float)Math.PI/2/fy, hexScale, hexScale/2, false);

		
		GFX.texDisable();
		gl.glEnable(GL2.GL_LIGHTING);
		gl.glEnable(GL2.GL_CULL_FACE);
		BlendMode.NORMAL.set();
	}
	
	/**
	 * @return the shield radius for collision/aiming/rendering */
	private float getShieldRadius()
	{
		// The radius grows as the shield expands. With scale 24 it is 72 when closed (shieldSep 1)
		// and 96 when fully expanded (shieldSep 0).
		return (4-shieldSep)*scale;
	}

	@Override
	public boolean isTargetable()
	{
		if(disintegrating)return false;
		if(shieldSep < SHIELD_SEP_ENABLE && !playerIsBehind())return false;
		
		return true;
	}
	
	/** @return whether the player is "behind" the boss, meaning that he can be
	 * hit even while the shield is expanded. */
	private boolean playerIsBehind()
	{
		float a = headAngle;
		
		// A positive dot product means pos is ahead of the Player along the head's facing, so the
		// Player is behind it.
		if(pos.clone().sub(Player.me.pos).dot(new V3D(Math.cos(a),-Math.sin(a), 0)) > 0)
		{
			return true;
		}

		return false;
	}

	@Override
	public int getHardness()
	{
		return 3;
	}

	@Override
	public AttackTarget.Hit hit(float damage, V3D impulse, double multiplicator)
	{
		if(damage >= 3)
		{
			// The impulse is normalised, so only its direction counts. Hits of 3 damage or more
			// push twice as hard and show damage for twice as long.
			speed.add(impulse, (multiplicator/3)/impulse.len());
			speed.add(z, .5);
			damageTimer = 32;
		}
		else
		{
			speed.add(impulse, (multiplicator/6)/impulse.len());
			damageTimer = 16;
		}
		String s = "whine" + (int)(Math.random()*3);
		Audio.play(s, pos, 1, speed, 1);Audio.play("glass0", pos, 1, speed, 1);
		playerSpotted();
		
		life -= damage;
		// disintegrate() guards itself, so further hits after death do not restart it.
		if(life <= 0)
		{
			disintegrate();
		}
		
		if(anim.type != 't')
		{
			anim = Anim.FLINCH;
			frame = anim.start;
		}
		
		return AttackTarget.Hit.TRUE;
	}
	
	/** Resets the spotted timer and plays the "!" alert */
	private void playerSpotted()
	{
		if(spottedTimer>=SPOTTED_TIMER_MAX)
		{
			Audio.play("enemyAlerted", null, .45, null, .975+Math.random()*.05);
			alertedTimer = 1;
		}
		spottedTimer = 0;
	}

	@Override
	public AttackTarget.Hit hit(
					SphereEntity source,
					float damage,
					V3D impulse,
					double multiplicator)
	{
		return hit(damage, impulse, multiplicator);
	}

	@Override
	public boolean canCollideWith(Object other)
	{
		return true;
	}

	@Override
	public float getLife(SphereEntity source)
	{
		return life;
	}

	@Override
	public float getMaxLife(SphereEntity source)
	{
		return maxLife;
	}

	@Override
	public float getLife()
	{
		return life;
	}

	@Override
	public float getMaxLife()
	{
		return maxLife;
	}

	@Override
	public void despawn()
	{
		if(spawning!=-1 && !disintegrating)
		{
			Player.me.unsetTarget(this);
			if(active)Audio.stopMusic(30);
			active = false;
			
			GuardianEntranceEffect e = new GuardianEntranceEffect(World.me.getGroundV3D(pos.p[0], pos.p[1], pos.p[2] + 128, 0), radius*1.5);
			e.duration = 100;
			// spawning -1 makes step() sink the body and destroy it. Gravity is cleared so it does
			// not fight the placement.
			spawning=-1;
			World.me.removeCollisionListener(this);
			gravity = V3D.ZERO;
		}
	}

	@Override
	public void unassignLight(int index) 
	{
		if(index == myLight)
		{
			// Cleared so destroy() will not free a light that now belongs to someone else.
			myLight = -1;
		}
	}

	@Override
	public boolean isHostile() 
	{
		return true;
	}

	@Override
	public void collide(
					Entity geometry,
					V3D referencePoint,
					V3D referenceSpeed,
					V3D normal,
					double spin,
					double referenceRadius,
					double friction,
					int soundParam,
					byte topologyLevel,
					byte passIndex)
	{
		
		//skip geometry whose topology level is above the current pass
		if(passIndex >= 0 && topologyLevel > passIndex)return;
		
		super.collide(geometry, referencePoint, referenceSpeed, normal, spin, referenceRadius, friction, soundParam, topologyLevel, passIndex);
	}

	@Override
	public void getLightVector(float[] lightVector, int offset, int lightIndex) 
	{
		Bone b;
		if(gunFireDirection == -1)
			b = armature.getBone("Foot.L");
		else if(gunFireDirection == 1)
			b = armature.getBone("Foot.R");
		else
			b = null;
		float[] loc = getMuzzleLoc(b);
		System.arraycopy(loc, 0, lightVector, offset, 3);
	}
}
