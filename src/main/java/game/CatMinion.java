/*
 * A hostile cat enemy that runs one pipeline per tick. step advances the animation frame, checks
 * whether to dodge, runs the behaviour state machine and claw effects, then applies air drag and
 * physics. endStep then orients and poses the armature for render. Behaviour is an Action changed
 * through setAction, plus inherited alarm countdowns indexed by the ALARM constants and handled in
 * alarmTriggered; they cycle the cat through attacking, fleeing, vanishing into VOID and
 * reappearing with a pounce. The static ALL_CATS list lets each attacker pick a direction between
 * the others, and the static zappers count shares one looping zap sound across cats.
 */
package game;

import audio.Audio;
import audio.Clip;

import com.jogamp.opengl.GL2;

import game.environment.World;
import game.particles.Explosion;
import game.particles.Smash;

import graphics.Armature;
import graphics.BlendMode;
import graphics.Bone;
import graphics.GFX;
import graphics.LightUser;
import graphics.Model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import main.Main;

import mechanics.AttackState;
import mechanics.AttackTarget;

import util.Calc;
import util.V3D;

public class CatMinion extends SphereEntity implements AttackTarget.Target, LightUser {
	/**
	 * High-level behaviour state; it is changed only through setAction, so the teleport alarm and
	 * animation stay consistent with it.
	 */
	public enum Action { WAIT,ATTACK,DODGE,ROLL,FLEE,VOID,POUNCE }
	/**
	 * Frame ranges in the cat.bvh timeline with end = start + duration, e.g. Scratch covers
	 * 75..104 and Pounce 105..134; Roll has duration 1, so step keeps resetting it to frame 137.
	 */
	public enum Anim {
		Idle   (  0, 15),
		Stance ( 15, 15),
		Stalk  ( 30, 30),
		Run    ( 60, 15),
		Scratch( 75, 30),
		Pounce (105, 30),
		Roll   (137,  1);
		public final short start,end,duration;
		Anim(int start, int duration) {
			this.start = (short)start;
			this.duration = (short)duration;
			this.end = (short)(start+duration);
		}
	}
	
	/**
	 * Frames on which endStep plays a footstep, checked only when the integer frame changes.
	 */
	private final HashSet<Integer>stepFrames=new HashSet<>(Arrays.asList(30,45,63,64,68,69,98,99,103,104));
	
	/**
	 * Live cats consulted by setAction to spread attack directions; filled in the constructor and
	 * emptied in destroy.
	 */
	static final ArrayList<CatMinion> ALL_CATS = new ArrayList<>();
	
	public static final float MAX_LIFE=10;
	public static final float UNSCALED_RADIUS = 0.3568f;
	public static final double POUNCE_ADD_Z=128;
	public static final float STD_SCALE = 32;
	/**
	 * Durations in ticks, used as alarm values.
	 */
	public static final short MAX_TELEPORT_COUNTDOWN=450, VOID_TIME=90, MAX_RECONSIDER_TIME=300, FLEE_TELEPORT_DELAY=120;
	static final int ALARM_ATTACK_BEGIN_INDEX=0, ALARM_ATTACK_COUNT_RESET_INDEX=1, ALARM_ENABLE_TELEPORT_INDEX=2, ALARM_TELEPORT_INDEX=3, ALARM_REAPPEAR_INDEX=4, ALARM_REAPPEAR_YOWL_INDEX=5, ALARM_RECONSIDER_INDEX=6;
	private static final double FALL_OFF_WORLD_THRESHOLD = 2000;
	
	Model model;
	Armature armature;
	Anim anim;
	Action action;
	
	float interp=1;
	boolean mirror=false;
	float lastFrame=0;
	float frame=0;
	V3D attackFrom;
	V3D vX,vY,vZ;
	float life=MAX_LIFE;
	/**
	 * Previous tick's claw bone frame per side (0 = Finger.L, 1 = Finger.R); null means there is
	 * no earlier sample to draw a trail from.
	 */
	V3D[]lastClawRoot=new V3D[2];
	V3D[]lastClawX=new V3D[2];
	V3D[]lastClawY=new V3D[2];
	V3D[]lastClawZ=new V3D[2];
	/**
	 * threatTimer builds while the player threatens this cat, and autoDodge dodges once it reaches
	 * threatMax.
	 */
	double threatTimer=0,threatMax=16,hurtTimer=0;
	float lastGnd;
	float angleSpeed;
	/**
	 * Scratches in the current burst, capped at 2 and reset to 0 by the count-reset alarm.
	 */
	byte attackCount=0;
	boolean canTeleport=false;
	
	public CatMinion(V3D pos, V3D x) {
		super(pos,256 | 65536);
		armature = Armature.get("cat.bvh");
		// The armature is looked up by name; when another cat already holds it, a soft copy is
		// taken so each cat poses its own bones.
		if(armature.isInUse) {
			armature = armature.softCopy();
		}
		armature.isInUse=true;
		model = Model.getUnusedInstance("cat.obj",armature,null,true);
		
		this.scale = STD_SCALE;
		this.radius = 11.41759967803955;
		this.mass=0.25;
		anim=Anim.Idle;
		action=Action.WAIT;
		alarm[ALARM_RECONSIDER_INDEX]=MAX_RECONSIDER_TIME;
		alarm[ALARM_ATTACK_BEGIN_INDEX]=60;
		// Randomised first delay, 450 * (1..3) / 3, which gives 150 to 450 ticks before
		// teleporting is allowed.
		alarm[ALARM_ENABLE_TELEPORT_INDEX]=(short)((MAX_TELEPORT_COUNTDOWN*(1+2*Math.random()))/3);
		electr=false;
		zapping=false;
		// Builds an orthonormal body frame from the given forward x and the entity z: vY = z × x,
		// then vZ = x × y, so the axes are perpendicular even if x was not.
		this.vX = x.clone();
		this.vZ = z.clone();
		this.vY = vZ.createCross(vX).normalize();
		vZ.setCross(vX, vY);
		attackFrom = V3D.ZERO.clone();
		lastGnd=gnd;
		angleSpeed=(float)(Math.PI/6d);
		
		ALL_CATS.add(this);
		AttackTarget.add(this);
		World.me.addCollisionListener(this);
		myLight=GFX.requestLight(this,0.25f,1);
	}
	
	@Override
	public void destroy() {
		// Stops this cat's zap first so the shared zappers count drops before the object goes
		// away.
		stopZap();
		if(myLight!=-1) {
			GFX.freeLight(myLight, this);
		}
		if (visible) {
			ALL_CATS.remove(this);
			Player.me.unsetTarget(this);
		}
		armature.isInUse=false;
		model.isInUse=false;
		super.destroy();
	}
	
	@Override
	public void step() {
		lastFrame=frame;
		if(action==Action.POUNCE) {
			//pounce frame follows the vertical speed
			frame=(float)(anim.start + anim.duration*Calc.limit(-(speed.z()+2)/8d, 0, 1));
		}
		else {
			frame++;
			if(frame>=anim.end) {
				// Scratch does not loop; it falls back to Stance and flips mirror so the next
				// scratch uses the other paw.
				if(anim==Anim.Scratch) {
					setAnim(Anim.Stance);
					mirror=!mirror;
				}
				else {
					frame=anim.start;
				}
			}
		}
		if (visible) {
			autoDodge();
		}
		action();
		fx();
		
		// Speed relaxes toward the average of the wind and restSpeed, with a strength that grows
		// with the squared deviation from both.
		V3D rest=c0.set(World.me.wind(pos)).add(restSpeed).multiply(0.5);
		double airForce = (speed.sqDistance(World.me.wind(pos))+speed.sqDistance(restSpeed)) /2 * Main.airResistance;
		speed.accelerateTowards(rest,airForce);
		super.step();
		// Dropping 2000 below the player clears the attack and teleport alarms and forces VOID,
		// which hides the cat and schedules a reappearance next to the player.
		if (action != Action.VOID && pos.z() < Player.me.pos.z()-FALL_OFF_WORLD_THRESHOLD) {
			alarm[ALARM_ATTACK_BEGIN_INDEX] = 0;
			alarm[ALARM_TELEPORT_INDEX] = 0;
			System.out.println(this+": Fell out of world... Forcing void state.");
			setAction(Action.VOID);
		}
		if (visible) {
			AttackTarget.collisions(this);
			World.me.shadows().addShadow(this,radius*1.25);
		}
		// While rolling, the forward axis drifts toward the motion (gravity removed) and the body
		// spins about vY; on the ground the spin is speed along the roll direction divided by
		// radius, i.e. rolling without slipping.
		if(anim == Anim.Roll) {
			V3D spd=speed.clone().sub(Main.gravity);
			if(spd.sqLen()>0.1) {
				vX.makeAverage(spd,0.1).normalize();
				vY.setCross(z,vX).normalize();
				vZ.setCross(vX,vY);
			}
			else {
				vZ.set(z);
				vX.setCross(vY,vZ);
			}
			if (gnd >= 1/2d) {
				angleSpeed = (float) (c0.setCross(vY,z).dot(speed)/ radius);
			}
			angle+=angleSpeed;
		}
		else if(!vZ.equals(z)) {
			vZ.set(z);
			vY.setCross(vZ, vX).normalize();
			vX.setCross(vY, vZ);
		}
		
		// Electric flicker has a 1/4 chance per tick while hurt and a 1/2 chance during the Pounce
		// animation.
		electr=(hurtTimer>0 && Math.random()<1/4d)||(anim==Anim.Pounce&&Math.random()<1/2d);
		if (visible) {
			if (electr) {
				GFX.setLightColor(myLight, this, new float[]{0.85f, 0.85f, 0.85f});
				GFX.setLightAttenuation(myLight, this, 0.3f, 0, 0.0003f);
			} else {
				GFX.setLightColor(myLight, this, new float[]{0.2f, 0.2f, 0.1f});
				GFX.setLightAttenuation(myLight, this, 0.3f, 0, 0.00015f);
			}
		}
		
		lastGnd=gnd;
		// gnd decays by 0.1 per tick toward 0; action treats 0.5 or more as grounded.
		if(gnd>0)gnd-=1/10d;
		else gnd=0;
	}
	
	private void fx() {
		if(hurtTimer>0){
			hurtTimer-=1;
			if(hurtTimer<=0)hurtTimer=0;
		}
		// Frames 112..128 lie inside Pounce and swipe both claws, with p going from 0 to 1 over 16
		// frames; frames 80..86 lie inside Scratch and swipe one paw.
		if (frame>=112 && frame<=128) {
			float pp = ((frame-1)-112)/16f;
			float p = (frame-112)/16f;
			claw(0, pp, p);
			claw(1, pp, p);
			startZap();
		}
		else if(frame>=80 && frame<=86) {
			float pp = ((frame-1)-80)/6f;
			float p = (frame-80)/6f;
			// mirror selects the left finger, matching the bone that action's scratch impact uses
			// when mirror is set.
			claw(mirror?0:1, pp, p);
			clearClaw(mirror?1:0);
			startZap();
		}
		else {
			clearClaw(0);
			clearClaw(1);
			stopZap();
		}
	}
	
	private void claw(int side, float pp, float p) {
		Bone end;
		if (side==0) {
			end = armature.getBone("Finger.L");
		}
		else {
			end = armature.getBone("Finger.R");
		}
		// Bone position is in model units, so it is scaled and offset by pos into world space;
		// columns of units give the bone's axes, column 1 taken as X and column 0 as Y.
		V3D clawRoot=new V3D(end.currentPosition,0).multiply(scale).add(pos);
		V3D clawX=new V3D(end.units[0][1],end.units[1][1],end.units[2][1]);
		V3D clawY=new V3D(end.units[0][0],end.units[1][0],end.units[2][0]);
		V3D clawZ=new V3D(end.units[0][2],end.units[1][2],end.units[2][2]);
		
		if(lastClawRoot[side]!=null) {
			final float CLAW_DIST=0.25f*scale, CLAW_NAIL_GAP=0.15f*scale;
			// The envelope 2p(1-p) is 0 at both ends and 0.5 at p = 0.5, so trail width and nail
			// spread swell and fade over the swipe.
			final float pw=pp*(1-pp)*2, w=p*(1-p)*2;
			float[]col = GFX.LTORANGE;
			// One trail per nail at offsets -1, 0, 1 and 2 gaps, each spanning from last tick's
			// claw pose to this tick's.
			for(byte nail=-1;nail<=2;nail++) {
				LineTrail t = new LineTrail(lastClawRoot[side].clone().add(lastClawX[side], CLAW_DIST));
				t.pos.add(lastClawY[side], CLAW_NAIL_GAP*nail*pw);
				t.sY.set(lastClawY[side]);
				t.sZ.set(lastClawZ[side]);
				t.startMax=1;
				t.sR=pw;
				t.targetSR=pw;
				t.endPos.set(clawRoot.clone().add(clawX, CLAW_DIST)).add(clawY, CLAW_NAIL_GAP*nail*w);
				t.eY.set(clawY);
				t.eZ.set(clawZ);
				t.endMax=1;
				t.eR=w;
				t.targetER=w;
				t.color = col;
				t.bm=BlendMode.ADD_RGB;
			}
		}
		// The current pose becomes the previous one; the first sample after clearClaw therefore
		// draws nothing.
		lastClawRoot[side] = clawRoot;
		lastClawX[side] = clawX;
		lastClawY[side] = clawY;
		lastClawZ[side] = clawZ;
	}
	
	private void clearClaw(int side) {
		lastClawRoot[side]=null;
		lastClawX[side]=null;
		lastClawY[side]=null;
		lastClawZ[side]=null;
	}

	private void autoDodge() {
		AttackState ats;
		boolean dashingDetected=false;
		// A recent dash or player state 29 counts as a dash, which uses state 29's blast radius
		// and a 4× reach instead of 2.5×.
		if (Player.me.dashTimer<20 || Player.me.state==29) {
			dashingDetected=true;
			ats = AttackState.get(29);
		}
		else {
			ats = AttackState.get(Player.me.state);
		}
		if(
				ats!=null &&
				c0.set(pos).sub(Player.me.pos).normalize().dot(Player.me.vX)>0 && //cat in front of player
				canDodge() &&
				pos.distance(Player.me.pos) < radius+ ats.blastRadius * (dashingDetected?4:2.5) &&
				(Player.me.isAttacking() || Player.me.state==25 || dashingDetected)
			) {
			if(Player.me.dashTimer<20) {
				// A dash raises the threat by 8 per tick, reaching threatMax 16 in two ticks,
				// while other attacks need 16 ticks; without a threat it decays by 8 per tick.
				threatTimer+=8;
			}
			else {
				threatTimer+=1;
			}
		}
		else if(threatTimer>0){
			threatTimer-=8;
		}
		else {
			threatTimer=0;
		}
		if(threatTimer>=threatMax && canDodge()) {
			V3D targetVector=new V3D();
			threatTimer=0;
			if (Player.me.dashTimer<20 || Player.me.state==29) {
				//dodge sideways, away from the dash direction
				targetVector.setFromToOrthogonal(Player.me.pos,pos,z).normalize();
				// Crossing with z turns the player-to-cat direction sideways, and the flip keeps
				// it from pointing along the player's facing.
				targetVector.setCross(z);
				if(targetVector.dot(Player.me.vX)>0) {
					targetVector.multiply(-1);
				}
			}
			else {
				targetVector.setFromToOrthogonal(Player.me.pos,pos,z).normalize();
			}
			dodge(targetVector);
		}
	}
	
	private void dodge(V3D targetVector) {
		setAction(Action.DODGE);
		
		angleSpeed=(float)(Math.PI/6d);
		
		V3D rest=restSpeed;

		double horizontal=12, vertical=3;
		// Launch is 12 horizontally plus 3 upward on top of restSpeed, and position moves one step
		// immediately.
		speed.set(targetVector).multiply(horizontal).add(rest);
		speed.add(z,vertical);
		pos.add(speed);

		Audio.play("whoosh0", pos, 0.75, speed, 1+Math.random()*0.1);
	}
	
	private boolean canDodge() {
		if(anim!=Anim.Pounce && anim!=Anim.Roll && action!=Action.FLEE && anim!=Anim.Scratch) {
			return true;
		}
		else {
			return false;
		}
	}
	
	private void setVisible(boolean show) {
		// Acts only on a real change: hiding releases the light, the player's target and collision
		// listening, and showing re-requests them.
		if (visible && !show) {
			if(myLight!=-1) {
				GFX.freeLight(myLight, this);
			}
			Player.me.unsetTarget(this);
			World.me.removeCollisionListener(this);
			visible=false;
		}
		else if(!visible && show) {
			myLight=GFX.requestLight(this,0.25f,1);
			World.me.addCollisionListener(this);
			visible=true;
		}
	}
	
	@Override
	public void alarmTriggered(int index) {
		if(index == ALARM_ATTACK_BEGIN_INDEX) {
			meow();
			setAction(Action.ATTACK);
		}
		else if(index == ALARM_ATTACK_COUNT_RESET_INDEX) {
			attackCount=0;
		}
		else if(index == ALARM_ENABLE_TELEPORT_INDEX) {
			canTeleport=true;
		}
		else if(index == ALARM_TELEPORT_INDEX) {
			setAction(Action.VOID);
		}
		else if(index == ALARM_REAPPEAR_INDEX) {
			setAction(Action.POUNCE);
			// A zero attackFrom means setAction found no usable pounce direction; the cat then
			// drops straight above the player.
			if(attackFrom.isZero()) {
				System.out.println(this+": Failed to find suitable attack vector, using zero");
			}
			// Lands on the ground below a point attackFrom away from the player and 128 up, resets
			// the entity axes to world axes, faces back toward the player, and starts at 6 forward
			// and 5 down.
			pos.set(World.me.getGroundV3D(Player.me.pos.clone().add(attackFrom,1).add(0, 0, POUNCE_ADD_Z),POUNCE_ADD_Z));
			x.set(V3D.X);
			y.set(V3D.Y);
			z.set(V3D.Z);
			vX.set(attackFrom).reverse().z(0).normalize();
			vZ.set(V3D.Z);
			vY.setCross(vZ, vX);
			speed.set(vX).multiply(6).add(vZ, -5);
			if (pos.z()>Player.me.pos.z()-FALL_OFF_WORLD_THRESHOLD) {
				new Explosion(pos.clone().add(0,0,radius/2), -2,true).color=GFX.YELLOW;
				electrify();
				String yowl = ("catYowl")+(int)(1+Math.random()*4);
				Audio.play(yowl, pos, 1, speed, 1);
			}
		}
		else if(index == ALARM_REAPPEAR_YOWL_INDEX) {
			Clip appearNoise = Audio.getClip("catAppear").clone();
			appearNoise.setPosition(null, 1/4d);
			appearNoise.setSpeed(null, 1);
			appearNoise.play();
		}
		else if(index==ALARM_RECONSIDER_INDEX) {
			// Reconsidering only happens while attacking with teleport enabled; during Scratch it
			// retries next tick so the swipe is not cut off.
			if (action==Action.ATTACK && canTeleport) {
				if(anim==Anim.Scratch) {
					alarm[ALARM_RECONSIDER_INDEX]=1;
				}
				else {
					nextAction();
					alarm[ALARM_RECONSIDER_INDEX]=MAX_RECONSIDER_TIME;
				}
			}
			else {
				alarm[ALARM_RECONSIDER_INDEX]=MAX_RECONSIDER_TIME;
			}
		}
	}
	
	/**
	 * Number of cats currently zapping; the first starts the looping sound and the last stops it.
	 */
	private static int zappers=0;
	private void startZap() {
		// The per-cat zapping flag keeps repeated calls from counting one cat twice.
		if(zapping)return;
		zapping=true;
		if(zappers==0) {
			Audio.loop("catZap", null, 1, null, 1);
		}
		zappers++;
		// The value passed is 0.75 for one zapping cat and 1 for two or more.
		Audio.position("catZap", null, Calc.limit(zappers*3/4d,0,1));
	}
	private void stopZap() {
		if(!zapping) {
			return;
		}
		zapping=false;
		zappers--;
		if(zappers==0) {
			Audio.stop("catZap");
		}
		else {
			Audio.position("catZap", null, Calc.limit(zappers*3/4d,0,1));
		}
	}
	
	private void meow() {
		// (int)(1 + random * 4) yields a suffix from 1 to 4.
		String cat = ("cat")+(int)(1+Math.random()*4); 
		Audio.play(cat, pos, 1/4d, speed, 1+Math.random());
	}
	private void electrify() {
		String cat = ("electric")+(int)(1+Math.random()*3); 
		Audio.play(cat, pos, 0.667, speed, 0.9+Math.random()*0.2);
	}

	private boolean electr;
	private boolean zapping;
	private int myLight;
	
	private void action() {
		// The scratch hits once per swipe, on the tick the frame crosses 83.
		if (action==Action.ATTACK && frame>=83 && lastFrame<83) {
			impact(mirror?"Finger.L":"Finger.R", 0.3333f*scale, 1.5f);
		}
		if(action==Action.POUNCE) {
			// While pouncing the body hits every tick around the NecK bone with damage 6; a hit
			// turns the pounce into a roll and bounces the cat back.
			boolean hit = impact("NecK", 1.25f*scale, 6);
			if (hit) {
				setAction(Action.ROLL);
				speed.reverse();
			}
		}
		if(action==Action.POUNCE && gnd>=0.5) {
			setAction(Action.ROLL);
		}
		// Any airborne state other than a pounce shows the Roll animation.
		if (action!=Action.POUNCE && gnd<0.5d) {
			setAnim(Anim.Roll);
		}
		if (action==Action.DODGE) {
			if(gnd>=0.5) {
				nextAction();
				speed.makeAverage(restSpeed, 0.75);
			}
			else{
				speed.accelerateTowards(World.me.wind(pos),1/30f);
			}
		}
		if (action==Action.ROLL && gnd>=0.5) {
			nextAction();
		}
		// Steering runs only when not rolling, or once a roll has slowed near restSpeed on the
		// ground.
		if (anim!=Anim.Roll || (anim==Anim.Roll && speed.sqDistance(restSpeed)<2 && gnd>=0.5)) {
			
			// Scratch range is the two radii plus 16, and stalking starts within 64 beyond that.
			final float MIN_ATK_DIST = (float)(Player.me.radius+radius+16);
			final float MAX_STALK_DIST = MIN_ATK_DIST + 64;
			
			V3D targetLocation=null;
			boolean stalk=false;
			if(action==Action.WAIT) {
				targetLocation = pos;
			}
			else if(action==Action.ATTACK) {
				double d = pos.distance(Player.me.pos);
				if(d<MAX_STALK_DIST) {
					stalk = true;
					targetLocation = Player.me.pos;
				}
				else {
					// Far away, the cat runs to its assigned flank point rather than straight at
					// the player.
					targetLocation = Player.me.pos.clone().add(attackFrom);
				}
			}
			else if(action==Action.FLEE) {
				
				targetLocation = getFleeLocation();
			}
			
			if (targetLocation!=null) {
				double dist = pos.distance(targetLocation);
				if(action==Action.ATTACK) {
					if(anim!=Anim.Scratch) {
						if(dist<=MIN_ATK_DIST && stalk) {
							// At most two scratches per burst; after that the cat waits in Stance
							// until the reset alarm clears the count, 60 ticks after the last
							// scratch.
							if(attackCount<2) {
								attackCount++;
								alarm[ALARM_ATTACK_COUNT_RESET_INDEX] = 60;
								String yowl = ("catYowl")+(int)(1+Math.random()*4);
								Audio.play(yowl, pos, 1, speed, 1);
								setAnim(Anim.Scratch);
							}
							else {
								setAnim(Anim.Stance);
							}
						}
						else if(stalk)  {
							setAnim(Anim.Stalk);
						}
						else {
							setAnim(Anim.Run);
						}
					}
				}
				else {
					// Waiting and fleeing cats run until within 8 units of the target, then idle.
					if (dist>8) {
						setAnim(Anim.Run);
					}
					else {
						setAnim(Anim.Idle);
					}
				}
				
				double sp=0;
				if(anim==Anim.Stalk) {
					sp=scale*0.05f;
				}
				else if(anim==Anim.Run) {
					sp=scale*0.16f;
				}
				else if (anim==Anim.Scratch && frame>70 && frame<100) {
					// The lunge during a scratch peaks mid-swipe, e.g. frame 85 gives 0.2 * 32 *
					// 0.5 * 0.5 = 1.6.
					sp=scale*0.2f*(frame-70)/30f*(100-frame)/30f;
				}
				if(sp>0) {
					V3D tv = targetLocation.clone().sub(pos);
					// The body-up component is removed so the cat moves in its own horizontal
					// plane, and the body frame is turned to face the movement.
					tv.add(vZ,-vZ.dot(tv)).normalize();
					vX.set(tv);
					vY.setCross(z, vX).normalize();
					vZ.setCross(vX, vY);
					speed.makeAverage(tv.multiply(sp),0.25);
				}
			}
		}
	}

	private boolean impact(String boneName, float radius, float damage) {
		Bone bone = armature.getBone(boneName);
		// c0 is a shared scratch vector and position aliases it, so Smash receives a clone.
		c0.set(pos).add(scale*bone.currentPosition[0],scale*bone.currentPosition[1],scale*bone.currentPosition[2]);
		V3D position = c0;
		if(
			Player.me.pos.distance(position) < (radius+Player.me.radius)*0.7 &&
			!Player.me.isInvulnerable()
		) {
			new Smash(position.clone(), GFX.RED, damage);
			// Knockback scales with damage squared over 3: 0.75 for a scratch (1.5) and 12 for a
			// pounce (6).
			Player.me.hit(damage, vX, damage*damage /3);
			return true;
		}
		return false;
	}

	private void nextAction() {
		meow();
		// Once teleporting is enabled the cat flees, which arms the teleport; otherwise it attacks
		// again.
		if (canTeleport) {
			setAction(Action.FLEE);
		}
		else {
			setAction(Action.ATTACK);
		}
	}
	
	private V3D getFleeLocation() {
		// The flee target is 512 units further along the line from the player through the cat.
		return pos.clone().sub(Player.me.pos).normalize().multiply(8*64).add(pos);
	}
	
	private void setAction(Action newAction) {
		// Leaving a pounce restarts the full 450-tick countdown before teleporting is allowed
		// again.
		if(action==Action.POUNCE) {
			alarm[ALARM_ENABLE_TELEPORT_INDEX] = MAX_TELEPORT_COUNTDOWN;
			canTeleport=false;
		}
		action = newAction;
		// FLEE arms the teleport after 120 ticks; any other action cancels a pending teleport.
		if(newAction==Action.FLEE) {
			alarm[ALARM_TELEPORT_INDEX] = FLEE_TELEPORT_DELAY;
		}
		else {
			alarm[ALARM_TELEPORT_INDEX] = 0;
		}
		
		if(newAction==Action.ATTACK || newAction==Action.POUNCE) {
			final double ATTACK_FROM_LENGTH = 8*12;
			final double ATTACK_FROM_HEIGTH = 0;
			ArrayList<Double>attackDirections = new ArrayList<>();
			for(CatMinion c : ALL_CATS) {
				if (c!=this && (c.action==Action.ATTACK || c.action==Action.POUNCE)) {
					attackDirections.add(Calc.dir(0, 0, c.attackFrom.x(), c.attackFrom.y()));
				}
			}
			if (attackDirections.isEmpty()) {
				// A lone attacker keeps its current side of the player, 96 units out horizontally.
				attackFrom = pos.clone().sub(Player.me.pos).z(ATTACK_FROM_HEIGTH).normalize().multiply(ATTACK_FROM_LENGTH);
			}
			else {
				//attack from the middle of the widest angular gap between the other attacking cats
				Collections.sort(attackDirections);
				int n = attackDirections.size();
				int largestGapIndex = n-1;
				// The wrap-around gap runs from the last direction to the first plus 2π. Example:
				// directions 0 and π/2 give a wrap gap of 3π/2, which beats π/2, so the new
				// direction is π/2 + 3π/4 = 5π/4.
				double largestGap = attackDirections.get(0)+Math.PI*2 - attackDirections.get(n-1);
				for (int i=0; i<n-1; i++) {
					double gap = attackDirections.get(i+1) - attackDirections.get(i);//covers pairs 01,12,23,34 -- 0-1,1-2,2-3,3-4 
					if (gap>largestGap) {
						largestGap=gap;
						largestGapIndex=i;
					}
				}
				double newDirection = ((double)attackDirections.get(largestGapIndex)+largestGap/2d);
				double dx = Math.cos(newDirection);
				double dy = -Math.sin(newDirection);
				attackFrom = new V3D(dx,dy,ATTACK_FROM_HEIGTH).multiply(ATTACK_FROM_LENGTH);
				// For a pounce, the direction rotates by 2π/n up to 10 times until the landing
				// ground is within 128 - 2 × radius of the ground above the player; if it is still
				// too far, attackFrom becomes zero.
				if(action==Action.POUNCE) {
					double ref=World.me.getGround(Player.me.pos.clone().add(0,0,POUNCE_ADD_Z));
					int its=0;
					int maxIts=10;
					double diff;
					double MAX_DIFF = POUNCE_ADD_Z-radius*2;
					while ( (diff = Math.abs(ref-World.me.getGround( Player.me.pos.clone().add(attackFrom).add(0,0,POUNCE_ADD_Z) ) ) ) > MAX_DIFF && its<maxIts) {
						newDirection += Math.PI*2/n;
						dx = Math.cos(newDirection);
						dy = -Math.sin(newDirection);
						attackFrom = new V3D(dx,dy,ATTACK_FROM_HEIGTH).multiply(ATTACK_FROM_LENGTH);
						its++;
					}
					if(diff>MAX_DIFF) {
						attackFrom = new V3D(0,0,0);
					}
				}
			}
		}
		
		// VOID hides the cat, plays the appear noise after 32 ticks and reappears with a pounce
		// after 90.
		if(action==Action.VOID) {
			if (pos.z()>Player.me.pos.z()-FALL_OFF_WORLD_THRESHOLD) {
				new Explosion(pos.clone().add(0,0,radius/2), -2,true).color=GFX.YELLOW;
			}
			setVisible(false);
			alarm[ALARM_REAPPEAR_YOWL_INDEX] = 32;
			alarm[ALARM_REAPPEAR_INDEX] = VOID_TIME;
		}
		else if (newAction==Action.ROLL||newAction==Action.DODGE) {
			setAnim(Anim.Roll);
			gnd=0;
		}
		else if(newAction==Action.POUNCE) {
			setVisible(true);
			setAnim(Anim.Pounce);
			gnd=0;
		}
	}
	
	private void setAnim(Anim newAnim) {
		// A switch restarts the new range; interp 0.5 blends into it and endStep raises it by 0.25
		// per tick to 1, while Pounce snaps at 1.
		if (anim!=newAnim) {
			frame=newAnim.start;
			if (newAnim==Anim.Pounce) {
				interp=1;
			}
			else {
				interp=0.5f;
			}
			anim=newAnim;
		}
	}
	
	@Override
	public void endStep() {
		super.endStep();
		// A footstep plays on entering a listed frame or on landing from the air.
		if (((int)frame!=(int)lastFrame && stepFrames.contains((int)frame)) ||(gnd>0 && lastGnd<=0)) {
			Audio.play("minionStep", pos, 1/3d, speed, 2+0.3*Math.random());
		}
		// The roll spin is applied to the axes only to build the bone matrix, then the saved axes
		// are restored so steering keeps the unspun frame.
		V3D tmpX=vX.clone();
		V3D tmpZ=vZ.clone();
		if(anim == Anim.Roll) {
			float[][] rot=Calc.makeEulerMatrix(vY.toFloat(),angle);
			vX.postMultiply(rot);
			vZ.postMultiply(rot);
		}
		
		
		Bone master = armature.getBone("parent");
		master.postMatrixMode=1;
		master.postMatrix=new float[][] {
			{(float)-vY.x(),(float)vX.x(),(float)vZ.x()},
			{(float)-vY.y(),(float)vX.y(),(float)vZ.y()},
			{(float)-vY.z(),(float)vX.z(),(float)vZ.z()}
		};
		vX.set(tmpX);
		vZ.set(tmpZ);
		
		armature.computeFrame((int)frame, interp, mirror);
		
		//scramble the bones while teleporting or hurt
		if( (alarm[ALARM_TELEPORT_INDEX]>0 && alarm[ALARM_TELEPORT_INDEX]<60) || hurtTimer>0) {
			float t=0;
			if (alarm[ALARM_TELEPORT_INDEX]>0) {
				t=1-alarm[ALARM_TELEPORT_INDEX]/60f;
			}
			t = Calc.limit(t + (float)hurtTimer/15, 0, 1);
			for(int i=0; i<t*24; i++) {
				Bone bone = armature.bones[(int)(Math.random()*armature.bones.length)];
				for(int y=0; y<3; y++) {
					bone.currentPosition[y] *= t*(Calc.random()*3) + (1-t);
					for(int x=0; x<3; x++) {
						bone.units[y][x] = t*(Calc.random()-0.5f)*1 + (1-t)*bone.units[y][x];
					}
				}
			}
		}
		
		model.updateToArmature();
		if (interp<1) {
			interp+=0.25f;
		}
		else {
			interp=1;
		}
	}
	
	@Override
	public void render() {
		GL2 gl = GFX.gl;
		if (electr) {
			gl.glDisable(GL2.GL_LIGHTING);
			gl.glColor4fv(GFX.LTORANGE,0);
			// Bolt count is random, up to 1 + hurtTimer/8 capped at 4.
			for(int i=0;i<Calc.limit(1+hurtTimer/8, 0, 4)*Math.random();i++) {
				GFX.drawLightningBolt(pos, V3D.fastRandom().multiply(radius*(1+Math.random()*2)).add(pos), 1, 8, 32);
			}
			gl.glEnable(GL2.GL_LIGHTING);
		}
		// The body is skipped only on ticks that are both electric and hurt, which makes it
		// flicker.
		if (!electr || !(hurtTimer>0) ){
			gl.glColor4fv(GFX.WHITE,0);
			gl.glPushMatrix();
			gl.glTranslated(pos.x(), pos.y(), pos.z());
			gl.glScalef(scale,scale,scale);
			model.render();
			gl.glPopMatrix();
		}
	}
	
	@Override
	public float getLife() {
		return life;
	}

	@Override
	public float getMaxLife() {
		return MAX_LIFE;
	}

	@Override
	public void despawn() {
		// The guard stops a second corpse spawning if hits arrive after death.
		if(!isDestroyed()) {
			destroy();
			new DeadCat(pos.clone(), speed.clone().add(z, 4), radius);
		}
	}

	@Override
	public boolean isTargetable() {
		return visible;
	}

	@Override
	public int getHardness() {
		return 1;
	}

	@Override
	public boolean isHostile() {
		return visible;
	}

	@Override
	public AttackTarget.Hit hit(float damage, V3D impulse, double multiplicator) {
		// The impulse is applied at half the multiplier, and the cat is lifted by the damage in
		// both speed and position.
		speed.add(impulse, multiplicator/2);
		speed.add(z,damage);
		pos.add(z,damage);
		// Hurt time is 8 ticks per damage point, capped at 30.
		hurtTimer+=damage*8;
		if(hurtTimer>30)hurtTimer=30;
		String yowl = ("catYowl")+(int)(1+Math.random()*4);
		Audio.play(yowl, pos, 1/2d, speed, 2);
		electrify();
		setAction(Action.ROLL);
		gnd=0;
		angleSpeed=(float)(Math.PI*2/9d);
		life-=damage;
		if(life<=0f) {
			despawn();
		}
		return AttackTarget.Hit.TRUE;
	}

	@Override
	public boolean canCollideWith(Object other) {
		return true;
	}

	@Override
	public void unassignLight(int index) {
		// -1 marks that the cat holds no light, so destroy and setVisible skip freeing it.
		if(index==myLight) {
			myLight=-1;
		}
	}

	@Override
	public void getLightVector(float[] lightVector, int offset, int lightIndex) {
		iPos().toFloat(lightVector, offset);
	}
}
