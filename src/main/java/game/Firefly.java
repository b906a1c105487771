/*
 * Hostile flying enemy that hovers near its spawn point, switches between idle and aiming
 * according to the player's horizontal distance, and fires crossbow bolts. Timed work runs through
 * alarmTriggered: slot 0 reloads, slot 1 re-evaluates state and picks a new goal, slot 2 reveals
 * the body, and slot 3 plays attack cries. step drives target tracking, steering and a crossbow
 * animation chain of phases -1, 0, 1 and 2, and render draws body, wings and crossbow from that
 * shared state. A hit that drops life to zero calls despawn, which starts the dying animation;
 * step destroys the object when that animation ends, returning pooled armatures and models.
 */
package game;

import audio.Audio;
import audio.Clip;

import com.jogamp.opengl.GL2;

import game.environment.World;
import game.particles.Explosion;

import graphics.Armature;
import graphics.BlendMode;
import graphics.GFX;
import graphics.Model;

import main.Scene;

import mechanics.AttackTarget;

import util.Calc;
import util.V3D;

/**
 * Hostile minion that shoots crossbow bolts at the player.
 * 
 */
public class Firefly extends SphereEntity implements AttackTarget.Target {

	/**
	 * Animation IDs.
	 */
	static enum Anim {
		
		/**
		 * Frame ranges end where step switches animation: once frame reaches endFrame it changes,
		 * so at two frames per step DYING lasts 32 steps.
		 */
		HURT		(  0,  16),
		IDLE		( 16,  80),
		EXCITED		( 80,  96),
		DYING		( 96, 160);
		
		final short startFrame;
		final short endFrame;
		
		Anim (int startFrame, int endFrame) {
			this.startFrame = (short) startFrame;
			this.endFrame = (short) endFrame;
		}
	}
	
	/**
	 * Minion state IDs.
	 */
	static enum State {IDLE, AIM}
	
	/**
	 * Model of the crossbow.
	 */
	static Model crossbowModel =
			StaticModel.procureStaticModel("crossbow.obj");
	
	/**
	 * Model of the crossbow trigger.
	 */
	static Model crossbowTriggerModel =
			StaticModel.procureStaticModel("crossbowTrigger.obj");
	
	/**
	 * Model of the crossbow wheel.
	 */
	static Model crossbowWheelModel =
			StaticModel.procureStaticModel("crossbowWheel.obj");
	
	/**
	 * Vertical offset of the crossbow, before scaling.
	 */
	static final float UNSCALED_CROSSBOW_OFFSET = -2;
	
	/**
	 * Max life.
	 */
	static final int maxLife = 3;
	
	/**
	 * Aim, "horizontal" component.
	 */
	static final float IDLE_AIM_H = 128;
	
	/**
	 * Aim, "vertical" component.
	 */
	static final float IDLE_AIM_V = -64;
	
	/**
	 * Times are in alarm ticks: a shot is attempted every 150 and a relocation runs every 75; goal
	 * points lie up to 48 units from the spawn point.
	 */
	private static final short  RELOAD_TIME = 150;
	private static final short  RELOCATE_TIME = 5*15;
	private static final short  MAX_RELOCATE_OFFSET = 3*16;

	
	/**
	 * Generates sounds from texts.
	 */
	private static Clip tlk (String notes, int noteLength) {
		
		// Each character gets one block of noteLength samples, and the last 10 samples of each
		// block are faded.
		byte[] data = new byte[noteLength*notes.length()];
				
		// The character code sets the pitch: code 44 gives 220/11025 cycles per sample, and each
		// 12 added to the code doubles it, so code 56 gives 440/11025.
		for (int i = 0; i < notes.length(); i++) {
			
			//Calculate the frequency index
			
			float fm =
				220f
				*(float)Math.pow(2, ((float)notes.charAt(i)-44)/12f)
				/11025f;
			
			//Triangle wave
			for (int j = 0; j < noteLength-10; j++) {
				data[i*noteLength+j] = (byte) (
						Calc.patrol(0.5f+fm*j, 1)
						*255f
				);
			}
			
			//Fade out at the end
			for (int j = noteLength-10; j < noteLength; j++) {
				// f falls from 1 at the first faded sample to 0.1 at the last, blending the wave
				// toward the constant 127.
				float f = (noteLength-j)/10f;
				data[i*noteLength+j] =	(byte) (
											(1-f)*127f
											+f
											*255f
											*Calc.patrol(0.5f+fm*j, 1)
				);
			}
		}
		
		// 11025 is also the divisor used for fm, so each note plays at the pitch computed above.
		Clip snd = Audio.instance.createClip(
				data,
				1,
				8,
				11025,
				"Firefly:"+notes,
				0
		);
		
		return snd;
	}
	
	/**
	 * What frame was last computed and calculated.
	 */
	float lastComputedFrame = -1;
	
	/**
	 * Current health.
	 */
	float life = maxLife;
	
	/**
	 * Minion's state.
	 */
	State state = State.IDLE;
	
	/**
	 * Minion's animation state.
	 */
	Anim anim = Anim.IDLE;
	
	/**
	 * The minion's current frame.
	 */
	float frame = anim.startFrame;
	
	/**
	 * The telekinesis animation frame.
	 */
	int telekinesisFrame = 0;
	
	/**
	 * Armature for the minion.
	 */
	Armature armature;
	
	/**
	 * Armature for the telekinesis effect.
	 */
	Armature telekinesisArmature;
	
	/**
	 * The minion's model.
	 */
	Model model;
	
	/**
	 * The minion's wings' model.
	 */
	Model wingsModel;
	
	Model telekinesisModel;
	
	/**
	 * Crossbow scale, relative to minion.
	 */
	float crossbowScale = 1.5f;
	
	/**
	 * Crossbow fire animation phase.
	 */
	int crossbowPhase = -1;
	
	/**
	 * Crossbow wheel angle, radians.
	 */
	float crossbowWheelAngle = 0;
	
	/**
	 * Crossbow wheel angle speed, radians per step.
	 */
	float crossbowWheelAngleSpeed = 0;
	
	/**
	 * Crossbow trigger angle, radians.
	 */
	float crossbowTriggerAngle = 0;
	
	/**
	 * Crossbow string position, from 0 to 1.25.
	 */
	float crossbowStringPosition = 0;
	
	/**
	 * Initial position.
	 */
	V3D startPosition;
	
	/**
	 * Goal position.
	 */
	V3D goalPosition;
	
	/**
	 * Goal angle.
	 */
	float goalAngle;
	
	/**
	 * Aiming target's position.
	 */
	V3D targetPosition;
	
	/**
	 * Adjusted aiming target's position.
	 */
	V3D adjustedTargetPosition;

	/**
	 * Animation frames advanced per step.
	 */
	float frameSpeed = 2;
	
	/**
	 * Different cries.
	 */
	public static final Clip[]
			attack = new Clip[4],
			alert = new Clip[3],
			idle = new Clip[2],
			die = new Clip[2];
	
	//Generate the cries
	static {
		// Clips are built once when the class loads and are shared by every instance; play picks
		// one entry of an array at random.
		attack[0] = tlk("GOGO", 250);
		attack[2] = tlk("MAIM", 250);
		attack[1] = tlk("KILL", 250);
		attack[3] = tlk("FIRE", 250);
		alert[0] = tlk("ALERT ALERT", 400);
		alert[1] = tlk("HELLO HELLO", 400);
		alert[2] = tlk("OMG OMG OMG", 400);
		idle[0] = tlk("PLEASE COME BACK", 300);
		idle[1] = tlk("WHERE DID YOU GO", 300);
		die[0] = tlk("oh nO i Am dYing whY Did It hAve TO eND LiKE THIS", 120);
		die[1] = tlk("you killEd Me and nOw I Am DeAD yOU TeRRIBlE BIRD", 120);
	}
	
	/**
	 * Constructor.
	 * @param pos initial position.
	 */
	public Firefly (V3D pos) {

		super(pos, 1<<16);
		
		scale = 10;
		yScale = 10;
		
		//Set up GFX objects
		
		armature = Armature.get("firefly.bvh");
		// A shared armature that is already marked isInUse is replaced by a soft copy, so each
		// firefly animates independently; destroy clears the flag to hand it back.
		if (armature.isInUse) {
			armature = armature.softCopy();
			armature.isInUse = true;
		}
		model = Model.getUnusedInstance("firefly.obj", armature, null, true);
		wingsModel = Model.getUnusedInstance("fireflyWings.obj", armature, null, true);
		wingsModel.useMaterials = false;
		
		telekinesisArmature = Armature.get("crossbowTelekinesis.bvh");
		if (telekinesisArmature.isInUse) {
			telekinesisArmature = telekinesisArmature.softCopy();
			telekinesisArmature.isInUse = true;
		}
		telekinesisModel = Model.getUnusedInstance(
				"crossbowTelekinesis.obj",
				telekinesisArmature,
				null,
				true
		);
		telekinesisModel.useMaterials = false;
		
		AttackTarget.add(this);
		World.me.addCollisionListener(this);
		
		startPosition = pos.clone();
		goalPosition = pos.clone();
		goalAngle = Calc.random()*3.1415927f*2;
		angle = goalAngle;
		// The aim point starts 128 units ahead along the facing angle and 64 below, the same point
		// the idle branch of step tracks.
		targetPosition = startPosition.clone().add(
				Math.cos(angle)*128,
				-Math.sin(angle)*128,
				-64
		);
		adjustedTargetPosition = targetPosition.clone();

		// The body stays hidden behind the spawn explosion until alarm 2 fires ten ticks later.
		new Explosion(pos.clone(), -3, true);
		visible = false;
		
		// The first relocation runs after 37 ticks (75/2 in integer division), so the state is
		// checked early; the first attack cry comes at 120 ticks, then every 150.
		alarm[0] = RELOAD_TIME;
		alarm[3] = 120;
		alarm[1] = RELOCATE_TIME/2;
		alarm[2] = 10;
		
	}
	
	@Override
	public void alarmTriggered(int index) {
		
		//Fire alarm
		if (index == 0) {
			
			// A shot starts only when the previous crossbow cycle has returned to phase -1;
			// otherwise this reload is skipped and retried 150 ticks later.
			if (state == State.AIM && crossbowPhase == -1) {
				crossbowPhase = 0;
			}
			
			alarm[0] = RELOAD_TIME;
		}
		
		else if (index == 1) {
			
			//Change states, maybe
			double pdst = Player.me.pos.distancePlane(pos, V3D.Z);
			// Separate thresholds, above 900 to stop aiming and below 800 to start, leave a band
			// where the state holds, so a player near the edge does not make it flip at every
			// relocation.
			if (state == State.AIM && pdst > 30*30) {
				play(idle, 1);
				state = State.IDLE;
			} else if (state == State.IDLE && pdst < 25*32) {
				play(alert, 1);
				state = State.AIM;
			}
			
			//Prepare new position
			goalPosition.set(startPosition)
					.add(V3D.fastRandom(), Math.random()*MAX_RELOCATE_OFFSET);
			
			//Prepare new angle
			if (state == State.AIM) {
				goalAngle = (float)Calc.dir(
						pos.x(),
						pos.y(),
						Player.me.pos.x(),
						Player.me.pos.y()
				);
			} else {
				goalAngle = Calc.random()*3.1415927f*2;
			}
			
			alarm[1] = RELOCATE_TIME;
		}
		
		//Activate alarm
		else if (index == 2) {visible = true;}
		
		else if (index == 3) {
			
			alarm[3] = 150;
			if (state == State.AIM) {play(attack, 1);}
		}
		
	}
	
	/**
	 * Trigonometry-intensive crossbow transformations!
	 */
	@Override
	public void step() {

		
		// A dying firefly stops steering and aiming; its speed decays by 10% per step while the
		// gravity set in despawn acts.
		if (anim != Anim.DYING) {
			
			//Target position
			if (state == State.AIM) {
				// Leads the player by their speed times pdst/20 and raises the aim by min(pdst,
				// pdst²/1600): at pdst 400 the lead is 20 steps of player speed and the lift is
				// 100.
				double pdst = targetPosition.distancePlane(pos, V3D.Z);
				c0.set(Player.me.pos).add(Player.me.speed, pdst/20);
				c0.add(0, 0, Math.min(pdst, Math.pow(pdst, 2)/(40*40)));
			} else {
				c0.set(pos).add(
								Math.cos(angle)*128,
								-Math.sin(angle)*128,
								-64
				);
			}
			// Both calls ease the tracked target toward c0 instead of snapping to it.
			targetPosition.makeAverage(c0, 0.25);
			targetPosition.accelerateTowards(c0, 16);

			//Adjust targeting
			adjustedTargetPosition.set(targetPosition);
			
			//Angle adjustment
			angle += Calc.dirDiff(angle, goalAngle)/2;
			
			//Position adjustment
			V3D acc =
				goalPosition
				.clone()
				.add(speed, -8)
				.sub(pos);
			// acc points to the goal minus 8 steps of current speed, which damps overshoot; its
			// length becomes min(d^1.5/100, 1), about 0.32 at d = 10 and the full 1 from about d =
			// 21.5. The d > 0.1 guard avoids normalizing a near-zero vector.
			double d = acc.len();
			if (d > 0.1) {
				acc.multiply(1/d);
				acc.multiply(Math.min(Math.pow(d, 1.5)/100, 1));
				speed.add(acc);
			}
			
			//Trigger animation
			if (crossbowPhase == 0) {
				
				//Roll the trigger
				crossbowTriggerAngle += 0.05235988f;
				// The trigger turns 3 degrees per step and releases at 9 degrees, about three
				// steps after phase 0 begins.
				if (crossbowTriggerAngle >= 0.15707964f) {
					
					//Start crossbow wheel animation
					crossbowPhase = 1;
					// The wheel starts at 60 degrees per step and loses 2 per step, so it spins
					// for about 30 steps.
					crossbowWheelAngleSpeed = 1.0471976f;
					
					//Fire that thing!
					float s = scale*crossbowScale;
					V3D crossbowPos =
							pos
							.clone()
							.add(
									0,
									0,
									UNSCALED_CROSSBOW_OFFSET*scale
							);
					// The bolt flies at 16 units per step along the aim line; it starts ahead of
					// the crossbow along that line and above it along an up vector rebuilt by two
					// cross products to be perpendicular to the aim.
					V3D localY =
						adjustedTargetPosition
						.clone()
						.sub(crossbowPos)
						.normalize();
					V3D sp = localY.clone().multiply(16);
					crossbowPos.add(localY, s*0.37617);
					
					V3D localZ = V3D.Z.clone();
					V3D localX = localY.createCross(localZ);
					localZ.setCross(localX, localY);
					crossbowPos.add(localZ, s*0.15332);
					
					new CrossbowBolt(crossbowPos, sp, this, s);
				}
			} else {
				//Return trigger
				crossbowTriggerAngle *= 0.85f;
			}
			
			//Crossbow wheel animation
			if (crossbowWheelAngleSpeed > 0) {
				
				float pAngle = crossbowWheelAngle;
				crossbowWheelAngle +=
						crossbowWheelAngleSpeed;
				crossbowWheelAngle %= 6.2831855f;
				
				//Slow down
				crossbowWheelAngleSpeed -= 0.034906585f;
				
				//Check if animation is done
				if (crossbowTriggerAngle < 0.05235988f) {
					// The wheel stops only once the trigger is back under 3 degrees and the angle
					// has just wrapped past a full turn, from above pi to below it, so it rests at
					// 0.
					if (pAngle > 3.1415927f) {
						if (crossbowWheelAngle < 3.1415927f) {
							crossbowWheelAngle = 0;
							crossbowWheelAngleSpeed = 0;
						}
					}
				}
			}
			
			if (crossbowPhase == 1) {
				// With scale 10 and crossbowScale 1.5 the string moves 16/15 per step, so it hits
				// the 1.25 clamp on the second step.
				crossbowStringPosition += 16/(crossbowScale*scale);
				if (crossbowStringPosition >= 1.25f) {
					crossbowStringPosition = 1.25f;
					crossbowPhase = 2;
				}
			}
			
			//Wheel still spinning: the string bounces back
			if (crossbowPhase == 2 && crossbowWheelAngleSpeed > 0) {
				// Reflects the excess over 1 at half size each step: 1.25, 0.875, 1.0625, 0.969,
				// settling toward 1.
				crossbowStringPosition = 1.0f-(crossbowStringPosition-1.0f)/2;
			}
			
			//Slowly return the string
			if (crossbowPhase == 2 && crossbowWheelAngleSpeed == 0) {
				// From about 1 this takes about 120 steps; reaching 0 restores phase -1, so the
				// next reload can fire.
				crossbowStringPosition -= 0.1f/12;
				if (crossbowStringPosition <= 0) {
					crossbowStringPosition = 0;
					crossbowPhase = -1;
				}
			}
		} else {
			speed.multiply(0.9f);
		}
		
		//Move
		super.step();
		
		AttackTarget.collisions(this);
		
		//Animate minion
		if (anim != Anim.DYING) {
			// The telekinesis effect loops through 30 frames, one per step.
			telekinesisFrame = (telekinesisFrame+1)%30;
			telekinesisArmature.computeFrame(telekinesisFrame, 1, false);
			telekinesisModel.updateToArmature();
		}
		
		frame += frameSpeed;
		if (frame >= anim.endFrame) {
			
			if (anim == Anim.DYING) {
				
				destroy();
				new Explosion(pos.clone(), 3, true);
				
			} else {
				
				// Every start frame is a multiple of 16, so the remainder carries the overshoot
				// into the next animation; after HURT the animation resumes as EXCITED or IDLE
				// according to state.
				float overshoot = frame%16;
				anim = state == State.AIM ? Anim.EXCITED : Anim.IDLE;
				frame = anim.startFrame+overshoot;
				
			}
			
		}
		
	}

	void play (Clip[] c, float freq) {
		// freq is passed on to setSpeed; the death cries use 0.5.
		Clip cc = c[(int) (Math.random()*c.length)];
		cc.setPosition(pos, 1/4f);
		cc.setSpeed(speed, freq);
		cc.play();
	}
	
	@Override
	public void render() {
		
		//Animate model
		int f = (int) (frame+Scene.interp*frameSpeed);
		if (f != lastComputedFrame) {
			armature.computeFrame(f, 1, false);
			model.updateToArmature();
			wingsModel.updateToArmature();
			lastComputedFrame = f;
		}
		
		//Render
		GL2 gl = GFX.gl;
		gl.glPushMatrix();
		V3D p = iPos();
		gl.glTranslated(p.x(), p.y(), p.z());
		
		gl.glScalef(scale, scale, scale);
		
		//Animated model
		gl.glPushMatrix();
		gl.glRotated(angle*57.29578f+90, 0, 0, -1);
		model.render();
		
		// Wings are drawn additively without depth writes, culling or lighting, and each of these
		// settings is restored afterwards so later draws are unaffected.
		gl.glDepthMask(false);
		BlendMode.ADD_RGB.set();
		gl.glColor4fv(color, 0);
		gl.glDisable(GL2.GL_CULL_FACE);
		gl.glDisable(GL2.GL_LIGHTING);
		GFX
		.tex("minionWing")
		.enable(0);
		wingsModel.render();
		GFX.texDisable();
		gl.glEnable(GL2.GL_CULL_FACE);
		gl.glEnable(GL2.GL_LIGHTING);
		BlendMode.NORMAL.set();
		gl.glDepthMask(true);
		
		
		gl.glPopMatrix();
		
		//Crossbow
		if (anim != Anim.DYING) {
			
			// This runs in the minion's scaled space, so -2 here equals the -2*scale world offset
			// that step fires from, keeping the drawn aim origin and the bolt origin together.
			gl.glTranslatef(0, 0, UNSCALED_CROSSBOW_OFFSET);
			//Aim crossbow at target
			gl.glScalef(crossbowScale, crossbowScale, crossbowScale);
			V3D crossbowPos =
					pos
					.clone()
					.add(
							0,
							0,
							UNSCALED_CROSSBOW_OFFSET*scale
					);
			
			GFX.transformInto(
					adjustedTargetPosition
					.clone()
					.sub(crossbowPos)
					.normalize()
			);
			gl.glRotatef(90, 1, 0, 0);
			
			//Telekinesis effect
			GFX.enableStencilMode(0);
			gl.glDisable(GL2.GL_LIGHTING);
			gl.glColor3f(
					0.5f+Calc.patrol(Scene.sixtystage/30f, 0.5f),
					0.25f+Calc.patrol(0.75f*Scene.sixtystage/30f, 0.75f),
					Calc.patrol(Scene.sixtystage/60f, 0.25f)
			);
			BlendMode.ADD_RGB.set();
			gl.glDepthMask(false);
			telekinesisModel.render();
			gl.glDepthMask(true);
			BlendMode.NORMAL.set();
			gl.glEnable(GL2.GL_LIGHTING);
			GFX.disableStencilMode();
			
			//Crossbow
			crossbowModel.render();
			
			//Crossbow wheel
			gl.glPushMatrix();
			gl.glTranslatef(0, 0, 0.10088f);
			gl.glRotatef(
					-crossbowWheelAngle*57.29578f,
					1,
					0,
					0
			);
			crossbowWheelModel.render();
			gl.glPopMatrix();
			
			//Crossbow trigger
			gl.glPushMatrix();
			gl.glTranslatef(0, -0.25818f, -0.04345f);
			gl.glRotatef(
					-crossbowTriggerAngle*57.29578f,
					1,
					0,
					0
			);
			crossbowTriggerModel.render();
			gl.glPopMatrix();
			
			//Crossbow string
			gl.glDisable(GL2.GL_LIGHTING);
			// The line width in pixels shrinks with camera distance and is at least 1: a screen
			// height of 720 at distance 100 gives 6.48, drawn as 6.
			double width = Scene.height*0.9/pos.distance(Camera.me.fromPos());
			gl.glLineWidth((int)Math.max(1, width));
			gl.glColor4fv(Calc.toFloat(0x160E0F), 0);
			// At position 1, dy equals 0.69377, the end points' y, so the string's middle is level
			// with its ends; 1.25 pulls it further.
			float dy =
					-0.0056f
					+0.69937f
					*crossbowStringPosition;
			// A sine bump of up to 0.03 lifts the string while position is strictly between 0 and
			// 0.1, peaking at 0.05.
			float zoff =
					(crossbowStringPosition > 0 && crossbowStringPosition < 0.1f) ?
							0.03f*(float)Math.sin(
									3.1415927f*crossbowStringPosition/0.1f
							) :
							0;
			gl.glBegin(GL2.GL_LINE_STRIP);
			gl.glVertex3f(-1.14144f, 0.69377f, 0.11155f);
			gl.glVertex3f(-0.035f, dy,  0.1601f+zoff);
			gl.glVertex3f(0.035f, dy,  0.1601f+zoff);
			gl.glVertex3f(1.14144f, 0.69377f, 0.11155f);
			gl.glEnd();
			
			gl.glLineWidth(1);
			
		
			
			gl.glEnable(GL2.GL_LIGHTING);
		}
		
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
		// Clearing alarms stops further shots, relocations and cries during the fall.
		resetAlarms();
		
		//Die
		play(die, 0.5f);
		anim = Anim.DYING;
		frame = anim.startFrame;
		V3D crossbowPos =
				pos
				.clone()
				.add(
						0,
						0,
						UNSCALED_CROSSBOW_OFFSET*scale
				);
		new Explosion(
				crossbowPos,
				1,
				true
		);
		gravity = new V3D(0, 0, 0.1);
	}
	
	@Override
	public void destroy() {
		super.destroy();
		
		// The null check turns a second destroy into a no-op; clearing isInUse returns the pooled
		// armatures and models for reuse.
		if (armature != null) {

			//Return Armature
			armature.isInUse = false;
			armature = null;
			
			telekinesisArmature.isInUse = false;
			telekinesisArmature = null;
			
			//Return model
			model.isInUse = false;
			model = null;
			
			wingsModel.isInUse = false;
			wingsModel = null;
			
			telekinesisModel.isInUse = false;
			telekinesisModel = null;
		}
	}

	@Override
	public boolean isTargetable() {
		// Reads false once life reaches 0, so a dying firefly is no longer targeted.
		if (life > 0) {
			return true;
		}
		return false;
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
	public AttackTarget.Hit hit (float damage, V3D push, double multiplicator) {
		
		//Apply the impulse
		speed.add(push, multiplicator);

		//Take damage
		life -= damage;
		
		//Die
		if (life <= 0) {
			// The killing hit still returns TRUE; a non-lethal hit restarts HURT, which hands back
			// to IDLE or EXCITED when it ends.
			despawn();
		}
		
		//Get hurt!
		else {
			anim = Anim.HURT;
			frame = anim.startFrame;
		}

		return AttackTarget.Hit.TRUE;
	}
	
	@Override
	public boolean canCollideWith(Object other) {return true;}

	

}
