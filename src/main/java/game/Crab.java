/*
 * Runs a boss crab that rises out of the ground, walks to points around an arena, births minions
 * through the given cannons and can be knocked over. A state machine in setState and an animation
 * selector in setAnim and armatureAnimationEnd are driven by the numbered alarms in alarmTriggered
 * and by step. Each step advances the frame, eases the shield sphere in or out, moves the four leg
 * targets to the foot bones and checks collisions with AttackTarget. Each animation is the
 * 30-frame block of one armature clip starting at ordinal*30. The crab is also the hit listener of
 * its legs, and a lethal hit sets life below zero, after which step plays a 120-step death before
 * destroy.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.environment.World;
import game.particles.Explosion;
import game.particles.Smoke;

import graphics.Armature;
import graphics.BlendMode;
import graphics.Bone;
import graphics.GFX;
import graphics.Material;
import graphics.Model;
import graphics.Mtllib;

import java.util.Arrays;
import java.util.HashSet;

import main.Main;
import main.Scene;

import mechanics.AttackTarget;
import mechanics.MotionAxis;

import util.V3D;

public class Crab extends SphereEntity implements AttackTarget.Target, AttackTarget.HitListener
{
	/**
	 * Divides the radius to get the model scale: 48 / 1.00672 gives about 47.68.
	 */
	static final float MID_Z = 1.00672f;
	static final float STD_RADIUS = 48;
	private static final double WALK_SPEED = 2.5;
	
	Armature armature;
	Model model;
	Bone master;
	Bone head;

	enum Anim { IDLE, IDLEHURT, BIRTH, WALK_RIGHT, WALK_FORWARD, FALL, FALLEN, FALLENHURT, RISE };
	enum State { SPAWNING, WAITING, WALKING, FALLEN}
	
	/**
	 * Frame numbers that play a footstep when the integer frame first reaches them; they lie in
	 * the IDLEHURT, WALK_RIGHT, WALK_FORWARD, FALL and RISE blocks.
	 */
	private final HashSet<Integer> stepFrames = new HashSet<Integer>(Arrays.asList(36, 37, 38, 39, 97, 103, 110, 120, 130, 135, 140, 150, 165, 169, 170, 255, 260, 265, 269));

	private static final float MAX_LIFE = 25;
	
	private float life;
	private double shieldRadius;
	private AuxTarget[] legs;
	State state;
	Anim anim;
	double time;

	float frame = 0;
	double frameSpeed = 1.0;
	float interp = 1;

	private boolean hasHitThisStep;

	BlockingCurseSphere shield;
	private boolean isShielded;
	private boolean isTargetable;

	private V3D vx, vy, vz;
	private V3D svx, svy, svz;
	private V3D arenaCenter;
	private double arenaRadius;
	private V3D targetLocation;
	private int numSpawned = 0;
	private boolean spawningStopped = false;
	/**
	 * Birth budget from 0 to 1. Once the spawn timer has fired four times, each birth costs 0.34,
	 * so three births take it below 0, clamp it to 0 and stop spawning. Walking on the ground
	 * refills it at 0.5/60 per step, about 120 steps from 0 to 1, and only a full charge clears
	 * spawningStopped.
	 */
	private float spawningCharged = 1;
	private EvilCannon[] cannons;
	
	public Crab(V3D pos, V3D arenaCenter, double arenaRadius, EvilCannon[] cannons)
	{
		super(pos, 65792);
		this.arenaCenter = arenaCenter;
		this.arenaRadius = arenaRadius;
		this.targetLocation = pos.clone();
		this.cannons = cannons;
		// Spawn timer: the first birth attempt comes 15 steps after creation.
		alarm[2] = 15;
		
		vx = x.clone();
		vy = y.clone();
		vz = z.clone();
		svx = vx.clone();
		svy = vy.clone();
		svz = vz.clone();
		
		GuardianEntranceEffect e = new GuardianEntranceEffect(pos.clone(), 96);
		e.duration = 100;
		isShielded = false;
		
		pos.add(0, 0, -96);
		
		life = MAX_LIFE;
		// No gravity while rising; leaving SPAWNING switches to Main.gravity.
		gravity = V3D.ZERO;
		
		AttackTarget.add(this);
		mass = 40;
		radius = STD_RADIUS;
		scale = (float) radius / MID_Z;
		// 60 for the standard radius of 48; the shield sphere eases toward twice this scale.
		shieldRadius = radius * 1.25;
		
		legs = new AuxTarget[4];
		for(int i = 0; i < 4; ++i)
		{
			legs[i] = new AuxTarget(pos.clone(), this, getHardness(), false, true)
			{
				@Override
				public void collide(Entity geometry,
						V3D referencePoint, V3D referenceSpeed,
						V3D normal, double spin, double referenceRadius,
						double friction, int soundParam, byte topologyLevel, byte passIndex)
				{
					// Legs pass through the crab's own shield like the body does, so the shield
					// sphere never pushes them around.
					if(geometry != Crab.this.shield)
						super.collide(geometry, referencePoint, referenceSpeed, normal,
							spin, referenceRadius, friction, soundParam,
							topologyLevel, passIndex);
				}
			};
			legs[i].setHitListener(this);
			legs[i].radius = scale * 0.4;
			legs[i].mass = mass;
		}
		
		// state is still null here, so setState skips both exit branches and only applies the
		// SPAWNING entry.
		setState(State.SPAWNING);
		
	    armature = Armature.get("crab.bvh");
		// Armatures come from a shared cache and hold pose state, so a busy one is soft-copied
		// before this crab marks it used; destroy releases it.
		if(armature.isInUse)
			armature = armature.softCopy();
		armature.isInUse = true;
		master = armature.getBone("Master");
		master.postMatrixMode = 1;

		model = Model.getUnusedInstance("crab.obj", armature, null, true);
	}
	
	@Override
	public void alarmTriggered(int index)
	{
		// The first cannon with a non-negative getGnomeNeedIndex is the one a birth uses; -1 means
		// no cannon needs a gnome or spawning is stopped or out of charge, and that keeps the
		// spawn timer from starting a birth.
		int cannonIndex = -1;
		if(!spawningStopped && spawningCharged > 0)
			for(int c = 0; c < cannons.length; ++c)
			{
				int g = cannons[c].getGnomeNeedIndex();
				if(g >= 0)
				{
					cannonIndex = c;
					break;
				}
			}
		
		if(index == 0)	// WALK TIMER
		{
			if(state == State.WAITING && anim != Anim.BIRTH)
			{
				// Aim at the arena point opposite the player: from the centre, along the direction
				// away from the player, at arenaRadius - 256.
				targetLocation.set(arenaCenter).sub(Player.me.pos).normalize().
					multiply(arenaRadius - 256).add(arenaCenter);
				// Cap a walk at 512 units in the horizontal plane by pulling the target toward pos
				// along the flattened direction.
				if(targetLocation.distancePlane(pos, V3D.Z) > 512)
					targetLocation.sub(pos).z(0).normalize().multiply(512).add(pos);
				setState(State.WALKING);
			}
			// Re-armed on every firing, so the walk check repeats every 120 steps whatever the
			// state.
			alarm[0] = 120;
		}
		else if(index == 1)	// REST TIMER
		{
			// Fires when a fall's downtime ends; leaving FALLEN plays RISE and raises the shield,
			// and the next walk check comes 35 steps later.
			setState(State.WAITING);
			alarm[0] = 35;
		}
		else if(index == 2)	// SPAWN TIMER
		{
			// A birth starts only while standing or walking in WAITING, or while still SPAWNING,
			// and only when a cannon needs a gnome; alarms 3, 4 and 5 then follow 5 steps apart.
			if(((state == State.WAITING &&
					(anim == Anim.WALK_FORWARD || anim == Anim.WALK_RIGHT || anim == Anim.IDLE))
					|| state == State.SPAWNING) && cannonIndex >= 0)
			{
				setAnim(Anim.BIRTH);
				setShielded(false);
				alarm[3] = 5;
			}
			// Counts timer firings, not births: the first three retries come 10 steps apart, later
			// ones 35.
			numSpawned++;
			if(numSpawned < 4)	alarm[2] = 10;
			else				alarm[2] = 35;
		}
		else if(index == 3)	// BIRTH EXPLOSION!
		{
			new Explosion(pos.clone().add(svz, radius * 1.67), -3, true);
			alarm[4] = 5;
		}
		else if(index == 4)	// ANIM BUBBLES!
		{
			Audio.play("bubbles" + (int)(1 + 3 * Math.random()), pos, 1, speed, 1.0);
			alarm[5] = 5;
		}
		else if(index == 5)	// BIRTH THE MINION!
		{
			// The gnome appears at the same mouth point as the birth explosion, 1.67 radii along
			// the smoothed up axis.
			cannons[cannonIndex].spawnGnome(pos.clone().add(svz, radius * 1.67));
			if(numSpawned >= 4)
				spawningCharged -= 0.34f;
			if(spawningCharged <= 0)
			{
				spawningCharged = 0;
				spawningStopped = true;
			}
			// The shield returns 15 steps after a birth while still rising, otherwise after 90;
			// hits shorten this delay.
			if(state == State.SPAWNING)
				alarm[6] = 15;
			else alarm[6] = 90;
		}
		else if(index == 6)
		{
			// No reshield if the crab fell during the birth chain.
			if(state != State.FALLEN)
				setShielded(true);
		}
	}

	/**
	 * Runs the exit actions of the current state, then the entry actions of s, then stores s.
	 * Leaving SPAWNING enables gravity and collisions and starts the walk timer. Leaving FALLEN
	 * starts RISE, which is why entering WAITING keeps that anim instead of forcing IDLE.
	 */
	private void setState(State s)
	{
		if(state == State.SPAWNING)
		{
			World.me.addCollisionListener(this);
			gravity = Main.gravity;
			alarm[0] = 120;
			setTargetable(true);
		}
		else if(state == State.FALLEN)
		{
			setAnim(Anim.RISE);
			setShielded(true);
		}
		
		if(s == State.SPAWNING)
		{
			setAnim(Anim.IDLE);
			time = 0;
			setTargetable(true);
		}
		else if(s == State.WAITING)
		{
			if(state != State.FALLEN)
				setAnim(Anim.IDLE);
			time = 0;
		}
		else if(s == State.WALKING)
		{
			// selectWalkMode may already have switched to WAITING through a nested setState;
			// returning here keeps state from being overwritten with WALKING.
			if(!selectWalkMode())
				return;
			setShielded(true);
			time = 0;
		}
		else if(s == State.FALLEN)
		{
			setAnim(Anim.FALL);
			setShielded(false);
			time = 0;
			// Downtime shrinks with remaining life: 105 steps at the full 25, 85 at 5.
			alarm[1] = (short)(80 + life);
		}
		state = s;
	}
	
	/**
	 * Only sets the flag; step grows or shrinks the shield sphere from it.
	 */
	private void setShielded(boolean b)
	{
		isShielded = b;
	}

	private void setTargetable(boolean b)
	{
		isTargetable = b;
		for(AuxTarget t : legs)
			t.isTargetable = b;
	}

	/**
	 * Projects the offset to the target onto the body's x and y axes and walks along the larger
	 * one; the sign of frameSpeed picks the play direction, and step turns it into motion toward
	 * the target. Example: dx 300, dy -100 picks WALK_RIGHT with frameSpeed -2, so step's speed
	 * target is vx times -2.5 × -2 = 5. Within 150 on both axes it switches to WAITING and returns
	 * false.
	 */
	private boolean selectWalkMode()
	{
		double mult = 2;
		double THRESHOLD = 150;
		V3D d = targetLocation.clone().sub(pos);
		double dx = vx.dot(d);
		double dy = vy.dot(d);
		if(Math.max(Math.abs(dx), Math.abs(dy)) < THRESHOLD)
		{
			setState(State.WAITING);
			return false;
		}
		if(Math.abs(dy) > Math.abs(dx))
		{
			setAnim(Anim.WALK_FORWARD);
			frameSpeed = Math.signum(dy) * mult;
		}
		else
		{
			setAnim(Anim.WALK_RIGHT);
			frameSpeed = -Math.signum(dx) * mult;
		}
		return true;
	}

	/**
	 * Each anim starts at frame ordinal*30, e.g. FALL at 150 and RISE at 240. Hurt anims always
	 * restart and snap with interp 1, so repeated hits replay them. Others restart only on change
	 * and blend in from interp 0 over five steps of 0.2.
	 */
	private void setAnim(Anim a)
	{
		if(a == Anim.IDLEHURT || a == Anim.FALLENHURT)
		{
			anim = a;
			frame = a.ordinal() * 30;
			frameSpeed = 1;
			interp = 1;
			return;
		}
		if (anim != a)
		{
			anim = a;
			frame = a.ordinal() * 30;
			frameSpeed = 1;
			interp = 0;
		}
	}
	
	/**
	 * Called when frame leaves the current 30-frame block on either side. Walk cycles wrap back by
	 * 30 against the play direction and re-check the target, which may end the walk; one-shot
	 * anims move on; IDLE and FALLEN loop.
	 */
	private void armatureAnimationEnd()
	{
		if(anim == Anim.WALK_FORWARD || anim == Anim.WALK_RIGHT)
		{
			frame -= 30 * Math.signum(frameSpeed);
			selectWalkMode();
		}
		else if (anim == Anim.BIRTH)
		{
			setAnim(Anim.IDLE);
		}
		else if (anim == Anim.RISE)
		{
			setAnim(Anim.IDLE);
		}
		else if(anim == Anim.FALL || anim == Anim.FALLENHURT)
		{
			setAnim(Anim.FALLEN);
		}
		else if(anim == Anim.IDLE || anim == Anim.FALLEN)
		{
			frameSpeed = 1;
			frame = anim.ordinal() * 30;
		}
		else if(anim == Anim.IDLEHURT)
		{
			setAnim(Anim.IDLE);
		}
	}


	@Override
	public void beginStep()
	{
		super.beginStep();
		// Lets hit accept only one call per step.
		hasHitThisStep = false;
	}

	@Override
	public void step()
	{
		// Dying: despawn sets life to -1 and it drops 1 per step, so destroy comes 120 steps
		// later, once it passes -120.
		if(life < 0)
		{
			if(state != State.FALLEN)
				fall();
			resetAlarms();
			life -= 1.0;
			if(Scene.blink == 0)
			{
				// On blink steps a dark explosion appears at a random point in a box of
				// shield-radius size, skewed upward from -0.25 to 0.75 of it on z.
				Explosion e = new Explosion(pos.clone().add(
					(Math.random() * 2 - 1) * shieldRadius,
					(Math.random() * 2 - 1) * shieldRadius,
					(Math.random() - 0.25) * shieldRadius), 
					2, false);
				Audio.play("earth" + (int)(1 + Math.random() * 6), pos, 1.0, speed, 0.5 + Math.random());
	            e.color = GFX.BLACK;
	            e.bm = BlendMode.NORMAL;
			}
			if(life < -120)
				destroy();
		}
		if(gnd > 0 && Scene.fourstage == 0 && speed.len() > 2)
		{
			Smoke s = new Smoke(pos.clone().add(z, -radius));
			s.xScale *= 2;
			s.yScale *= 2;
		}
		
		if(isShielded)
		{
			if(shield == null)
			{
				shield = new BlockingCurseSphere(pos.clone(), 1, false, MotionAxis.XYZ);
				shield.setDepth(356);
			}
			// Closes a quarter of the gap to 2 × shieldRadius each step: from 1 the scale goes
			// 30.75, 53.06, and so on toward 120.
			float s = (float) ((shield.scale * 3 + shieldRadius * 1 * 2) / 4);
			shield.setScale(s, s, s);
			shield.setRepeat(0, s / 64f, s / 64f);
			shield.pos.set(pos);
		}
		else if (shield != null)
		{
			// Shrinks by a quarter each step; from 120 it falls under 2 after about 15 steps and
			// is destroyed.
			float s = (float) ((shield.scale * 3) / 4);
			shield.setScale(s, s, s);
			shield.pos.set(pos);
			if(shield.scale < 2)
			{
				shield.destroy();
				shield = null;
			}
		}
		
		if(state == State.SPAWNING)
		{
			pos.p[2] += 1.6;
			time++;
			if(time >= 90)
			{
				setState(State.WAITING);
			}
		}
		else if(state == State.WALKING)
		{
			if(gnd == 1)
			{
				if(spawningCharged < 1)
					spawningCharged += 0.5 / 60;
				else {
					spawningCharged = 1;
					spawningStopped = false;
				}
				// Velocity moves halfway toward the walk speed on each grounded step; the
				// WALK_RIGHT sign is negated to undo the negation in selectWalkMode's frameSpeed.
				if(anim == Anim.WALK_FORWARD)
					speed.makeAverage(vy.clone().multiply(WALK_SPEED * frameSpeed), 0.5);
				else 
					speed.makeAverage(vx.clone().multiply(-WALK_SPEED * frameSpeed), 0.5);
			}
		}
		
		// Animate!
		float lastFrame = frame;
		frame += 1 * frameSpeed;
		// Comparing integer parts keeps a footstep from repeating while the frame stays inside one
		// whole number.
		if((int)frame != (int)lastFrame && stepFrames.contains((int)frame))
	        Audio.play("minionStep", pos, 1.0, speed, 1 + 0.3 * Math.random());
		// A negative frameSpeed can leave the block below its start, so both edges end the anim.
		if(frame < anim.ordinal() * 30 || frame >= (anim.ordinal() + 1) * 30)
			armatureAnimationEnd();
		
		// gnd counts down each step; the walking push above runs only when it is exactly 1.
		if(gnd > 0)		gnd -= 1;
		else			gnd = 0;
		
		// Smoothly follow the body orientation with the master bone
		vz.set(z);
		// Re-orthonormalise around the new up axis while keeping the previous heading in vx: y = z
		// × x, then x = y × z.
		vy.setCross(vz, vx).normalize();
		vx.setCross(vy, vz).normalize();
		// Each smoothed axis halves its gap to the new one per step and becomes a column of the
		// master bone's rotation.
		svx.makeAverage(vx, 0.5);
		svy.makeAverage(vy, 0.5);
		svz.makeAverage(vz, 0.5);
		master.postMatrix = new float[][]{
			{(float)svx.x(),(float)svy.x(),(float)svz.x()},
			{(float)svx.y(),(float)svy.y(),(float)svz.y()},
			{(float)svx.z(),(float)svy.z(),(float)svz.z()}
		};
		
		if(interp < 1)	interp += 0.2f;
		else 			interp = 1;
		
		// interp reaches 1 five steps after a setAnim that set it to 0.
		armature.computeFrame((int) frame, interp, false);
		
		String[] footBoneNames = {"BoneC.002", "BoneC.R", "BoneC.L", "BoneC.004"};
		for (int i = 0; i < 4; ++i)
		{
			String boneName = footBoneNames[i];
			Bone b = armature.getBone(boneName);
			if(b == null)
			{
				System.err.println("Warning: no such bone: " + boneName);
				continue;
			}
			V3D legLoc = new V3D(b.currentPosition, 0);
			legLoc.multiply(scale);
			legLoc.add(pos);
			
			// Leg height factor: 1 while standing, ramping to 0 over FALL frames 150 to 170, 0
			// while down, and back to 1 over RISE frames 245 to 265; frame 160 gives 0.5. Legs sit
			// 0.3 scale below the foot bone at f 1 and 0.3 above at f 0.
			float f;
			if(frame < 170)
				f = Math.min(1, 1 - (frame - 150) / 20);
			else if (frame > 245)
				f = Math.min(1, (frame - 245) / 20);
			else
				f = 0;
			legLoc.add(svz, -0.6 * scale * (f - 0.5));
			
			legs[i].pos.set(legLoc);
			legs[i].speed.set(speed);
		}
		
		AttackTarget.collisions(this);
		super.step();
		World.me.shadows().addShadow(this, radius);
	}
	
	@Override
	public void destroy()
	{
		super.destroy();
		// Releases the pooled model and armature for reuse.
		model.isInUse = false;
		armature.isInUse = false;
		if(shield != null)
		{
			shield.destroy();
			shield = null;
		}
	}

	@Override
	public void render()
	{
		if(life < 0 && Scene.blink != 0)
			return;
		GL2 gl = GFX.gl;

		model.updateToArmature();

		gl.glPushMatrix();

		// While dying with Scene.fourstage below 2 the body is drawn squashed: shifted half a
		// scale down the smoothed up axis and at half height on world z.
		if(Scene.fourstage >= 2 || life >= 0)
		{
			gl.glTranslated(pos.p[0], pos.p[1], pos.p[2]);
			gl.glScaled(scale, scale, scale);
		}
		else
		{
			double s = scale * 0.5;
			gl.glTranslated(
				pos.p[0] - s * svz.p[0], 
				pos.p[1] - s * svz.p[1],
				pos.p[2] - s * svz.p[2]);
			gl.glScaled(scale, scale, scale - s);				
		}

		Material body = Mtllib.getMaterial("minion.mtl", "MinionSkin");
		float[] em = body.emitColor;
		float[] dc = body.diffuseColor;
		float[] ac = body.ambientColor;
		body.emitColor = color;
		body.diffuseColor = color;
		body.ambientColor = color;

		model.render();
		// The material is shared, so its colours are put back after drawing.
		body.emitColor = em;
		body.diffuseColor = dc;
		body.ambientColor = ac;

		gl.glPopMatrix();
	}

	@Override
	public boolean isTargetable()
	{
		return isTargetable;
	}

	@Override
	public int getHardness()
	{
		return 3;
	}

	@Override
	public AttackTarget.Hit hit(float damage, V3D impulse, double multiplicator)
	{
		if(hasHitThisStep)
			return AttackTarget.Hit.FALSE;
		hasHitThisStep = true;
		// Blocks while the shield sphere has grown past the body radius, two steps after shielding
		// from scale 1, or while walking. A blow of 8 or more knocks the crab over and lands at
		// half damage; weaker ones return SHIELDED.
		if(shield != null && shield.scale > radius || state == State.WALKING)
		{
			if(damage >= 8)
				fall();
			else
				return AttackTarget.Hit.SHIELDED;
			damage /= 2;
		}
		if(damage >= 3)
		{
			// Knockback is impulse scaled by multiplicator/3 over its length, plus 0.5 along z,
			// for blows of 3 or more, and by multiplicator/6 otherwise.
			speed.add(impulse, multiplicator / 3 / impulse.len());
			speed.add(z, 0.5);
		}
		else
		{
			speed.add(impulse, multiplicator / 6 / impulse.len());
		}
		
		int i = (int) (0 + Math.random() * 2);
		Audio.play("squeal" + i, pos, 1.0, speed, 2 + 0.1 * Math.random());
		// Hits bring the reshield and get-up alarms closer but never below 1, so they still fire:
		// damage 5 cuts alarm[1] from 50 to 40.
		if(alarm[6] > 0)
			alarm[6] = (short) Math.max(1, alarm[6] - damage * 4);
		if(alarm[1] > 0)
			alarm[1] = (short) Math.max(1, alarm[1] - damage * 2);
		if(state == State.FALLEN)
			setAnim(Anim.FALLENHURT);
		else
			setAnim(Anim.IDLEHURT);
		// Life only drops while non-negative; reaching 0 or below calls despawn, which sets it to
		// -1, and step takes over.
		if(life >= 0)
		{
			life -= damage;
			if(life <= 0)
				despawn();
		}
		return AttackTarget.Hit.TRUE;
	}

	private void fall()
	{
		setState(State.FALLEN);
		Audio.play("glass0", pos, 1.0, speed, 1.0);
		LineSpark l = new LineSpark(pos.clone(), V3D.ZERO, shieldRadius * 1.5, 100, 20);
		l.endPointColor = GFX.RED;
	}

	@Override
	public boolean canCollideWith(Object other)
	{
		// The body ignores its own legs and shield in collisions.
		for(AuxTarget t : legs)
			if(t == other)
				return false;
		if(other == shield)
			return false;
		return true;
	}

	@Override
	public float getLife()
	{
		return life;
	}

	@Override
	public float getMaxLife()
	{
		return MAX_LIFE;
	}

	@Override
	public boolean isHostile()
	{
		return true;
	}

	@Override
	public void despawn()
	{
		life = -1;
	}

	@Override
	public AttackTarget.Hit hit(SphereEntity source, float damage, V3D impulse, double multiplicator)
	{
		// The source is ignored; these calls share the one-hit-per-step rule.
		return hit(damage, impulse, multiplicator);
	}

	@Override
	public float getLife(SphereEntity source)
	{
		return getLife();
	}

	@Override
	public float getMaxLife(SphereEntity source)
	{
		return getMaxLife();
	}

	@Override
	public void collide(Entity geometry, V3D referencePoint, V3D referenceSpeed, V3D normal,
			double spin, double referenceRadius, double friction, int soundParam, byte topologyLevel,
			byte passIndex)
	{
		if(geometry != shield)
			super.collide(geometry, referencePoint, referenceSpeed, normal, spin, referenceRadius, friction, soundParam, topologyLevel, passIndex);
	}
}
