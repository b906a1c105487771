/*
 * Runs a boss cannon that two gnome entities carry by a handle, one on each side, and that shoots
 * at the player. Each step moves the destination, enforces rigid links between the gnomes, the
 * cannon body and a separate muzzle sphere, then steers the gnomes' targets according to the
 * current state. State changes go through setState, which arms reload alarm 1 only in AIM; firing
 * happens when that alarm expires, and alarm 0 ends the hurt pause. The muzzle position relative
 * to the body gives the barrel direction used by firing, collision and rendering.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.environment.World;
import game.particles.Explosion;
import game.particles.Smoke;

import graphics.BlendMode;
import graphics.GFX;
import graphics.LightUser;
import graphics.Model;

import main.Scene;

import mechanics.DestructionListener;

import util.Asserter;
import util.Calc;
import util.V3D;

/**
 * Cannon that has to be swung with gnomes.<br><br>
 * 
 * States:
 * <ul>
 *   <li> NOP: When it has no gnomes.</li>
 *   <li> AIM: When it wants and has gnomes.</li>
 *   <li> WAIT: Whene one of the gnomes have been removed from the cannon.</li>
 *   <li> HURTING: Whene one of the gnomes have been hurt.</li>
 * </ul>
 */
public class EvilCannon extends SphereEntity implements LightUser{
	/**
	 * Passed to the superclass constructor; the muzzle sphere gets one more than this.
	 */
	static final int DEPTH = 65568;
	
	/**
	 * Side indices into gnomes and gnomeAttached; 1 - i gives the opposite side, and LEFT pairs
	 * with a y-direction of -1, RIGHT with +1.
	 */
	static final int LEFT = 0;
	static final int RIGHT = 1;
	
	/**
	 * State codes kept in state; only AIM keeps reload alarm 1 running, the others pause it.
	 */
	static final int NOP = 0;
	static final int AIM = 1;
	static final int WAIT = 2;
	static final int HURTING = 3;
	
	/**
	 * Read and cleared by the first attachGnome that sees it true, so the music starts once per
	 * time it is set.
	 */
	public static boolean playMusicOnAttach = false;
	public  static Model cannonModel = StaticModel.procureStaticModel("evilCannon.obj");
	public  static Model hammerModel = StaticModel.procureStaticModel("evilCannonHammer.obj");
	public  static Model handleModel = StaticModel.procureStaticModel("evilCannonHandle.obj");
	
	/**
	 * A slot may hold a gnome that is not yet attached while it is pulled back to its handle;
	 * gnomeAttached[i] becomes true only in attachGnome.
	 */
	public Gnome[] gnomes = new Gnome[2];
	boolean[] gnomeAttached = new boolean[2];
	/**
	 * Held mXOff from pos by linkMuzzle; muzzle minus pos is the barrel direction.
	 */
	public SphereEntity muzzle;
	int state;
	/**
	 * With radius 40 the scale is 40 / 1.75 ≈ 22.86, giving gYOff ≈ 30.16, gZOff ≈ 36.96 and mXOff
	 * ≈ 99.9.
	 */
	public final double gYOff;
	public final double gZOff;
	public final double mXOff;
	/**
	 * Flash strength: 1 right after a shot, minus 1/3 per step, so it lasts three steps and drives
	 * light colour, hammer angle and flame brightness.
	 */
	float fire = 0;
	/**
	 * Steps left of smoke emission; fire sets it to 60.
	 */
	float smoking = 0;
	/**
	 * Light handle from GFX.requestLight, or -1 when none is held.
	 */
	int fireLight = -1;
	
	/** Centre of the arena */
	public V3D arenaCenter = new V3D();
	/**
	 * Eased toward gotoTargetTarget each step; in AIM the gnomes carry the cannon toward it.
	 */
	V3D gotoTarget = new V3D();
	V3D gotoTargetTarget = new V3D();
	/**
	 * Copied from the player's position every step.
	 */
	V3D targetPos = new V3D();
	double arenaRadius;
	/**
	 * The other cannon; relocate keeps away from its destination and destroy clears its back-link.
	 */
	private EvilCannon neighbor;
	private static final int lockOnMax = 6;
	/**
	 * Counts up to lockOnMax and resets to 0 on each lock-on beep; render draws the reticle while
	 * it is below the maximum.
	 */
	private int lockOnTimer = lockOnMax;
	/**
	 * Remaining reload saved when AIM is left; re-entering AIM arms min(240, 60 + saved), so a
	 * saved 100 resumes at 160.
	 */
	private float oldReloadAlarm = 240;
	private DestructionListener spawner;
	/**
	 * When set, relocate picks a side relative to this crab instead of the arena centre.
	 */
	private Crab crab = null;
	
	/**
	 * @param spawn
	 *            Position of the cannon
	 * @param makeGnomes
	 *            Whether gnomes are supposed to spawn in
	 * @param center
	 *            Centre of the arena
	 * @param orbit
	 *            Radius of the arena
	 * @param spawner
	 *            DestructionListener to spawn gnomes onto
	 */
	public EvilCannon(final V3D spawn,final boolean makeGnomes,final V3D center,final double orbit,DestructionListener spawner){
		super(spawn, DEPTH);
		this.spawner = spawner;
		this.gotoTarget.set(spawn);
		this.gotoTargetTarget.set(spawn);
		this.arenaCenter.set(center);
		this.arenaRadius = orbit;
		// Runs before any gnome exists, so reload alarm 1 starts cleared.
		this.setState(NOP);
		this.radius = 40;
		this.scale = (float) this.radius / 1.75F;
		this.gYOff = 1.31939 * this.scale;
		this.gZOff = 1.617 * this.scale;
		this.mXOff = 4.37 * this.scale;
		World.me.addCollisionListener(this);
		if(makeGnomes){
			// Each gnome spawns at its handle point, ∓gYOff sideways and +gZOff up, the same point
			// step uses to catch loose gnomes.
			this.setGnome(LEFT,new Gnome(spawn.clone().add(y, -gYOff).add(z, gZOff),this,LEFT));
			this.attachGnome(LEFT);
			this.setGnome(RIGHT,new Gnome(spawn.clone().add(y, gYOff).add(z, gZOff),this,RIGHT));
			this.attachGnome(RIGHT);
			// setGnome left the state at WAIT after the second gnome; forcing AIM arms alarm 1 at
			// min(240, 60 + 240) = 240.
			this.setState(AIM);
		}else{
			// A cannon without gnomes starts at radius 20, the size step shrinks an unmanned
			// cannon to.
			this.radius /= 2;
		}
		this.muzzle = new SphereEntity(spawn.clone().add(x,mXOff));
		this.muzzle.setDepth(this.getDepth() + 1);
		this.muzzle.visible = false;
		this.muzzle.radius = 0.7 * this.scale;
		this.muzzle.scale  = (float) (this.muzzle.radius / (4.5F / 3F));
		// Lowers the muzzle by the body and muzzle radius difference.
		this.muzzle.pos.p[2] -= this.radius - this.muzzle.radius;
		// Also registered for collision, but endStep skips it so the cannon's own shape does not
		// hit its muzzle.
		World.me.addCollisionListener(this.muzzle);
	}
	
	public void setNeighbor(EvilCannon newNeighbor){
		this.neighbor = newNeighbor;
	}
	
	/** Gets the index of the gnome that is needed for full life */
	public int getGnomeNeedIndex(){
		// LEFT is preferred when both slots are empty.
		if(this.gnomes[LEFT] == null){
			return LEFT;
		}
		if(this.gnomes[RIGHT] == null){
			return RIGHT;
		}
		return -1;
	}
	
	/** Spawn a gnome on the cannon. */
	public void spawnGnome(final V3D location){
		final int index = this.getGnomeNeedIndex();
		if(index == -1){
			System.err.println("Error(" + this + "): Attempting to spawn gnome when cannon is already occupied...");
			return;
		}
		// The new gnome is only stored, not attached; step pulls it to its handle and attaches it
		// on arrival.
		final Gnome g = new Gnome(location.clone(),this,index);
		this.setGnome(index,g);
	}
	
	/**
	 * Sets a gnome for the cannon
	 * @param i Side of cannon to attach the gnome
	 * @param gnome Gnome for the cannon
	 */
	public void setGnome(final int i, final Gnome gnome){
		// The listener is added before the occupancy check, so a rejected gnome gets it too before
		// it despawns.
		if(this.spawner != null){
			gnome.addDestructionListener(this.spawner);
		}
		if(this.gnomes[i] != null){
			// We already have one... Delete new one
			System.err.println("There is already a gnome at " + i + ", " + gnome + " rejected");
			gnome.despawn();
		}else{
			this.gnomes[i] = gnome;
			// Storing a gnome never attaches it, so the state is WAIT when the other side already
			// carries and NOP otherwise.
			if(this.gnomeAttached[1 - i]){//If there is a gnome opposite of it
				this.setState(WAIT);
			}else{
				this.setState(NOP);
			}
		}
	}
	
	/** Attach a gnome to a certain side of the cannon */
	private void attachGnome(final int i){
		if(EvilCannon.playMusicOnAttach){
			EvilCannon.playMusicOnAttach = false;
			Audio.playMusic(1,0,1.0,new String[]{"Danger/Danger0.ogg","Danger/Danger1.ogg"});
		}
		// Requires gnomes[i] to be non-null.
		this.gnomeAttached[i] = true;
		this.gnomes[i].carryWeight = 3;
		this.gnomes[i].setState(2);
	}
	
	@Override
	public void step(){
		if(this.lockOnTimer < lockOnMax){
			this.lockOnTimer++;
		}
		// While alarm 1 runs its last 120 steps the beep interval is 1 + 15 * alarm / 120,
		// truncated: 16 at 120, 8 at 60, 2 at 8; pitch rises under 20.
		if((this.alarm[1] > 0) && (this.alarm[1] < 120)){
			final int interval = (int) (1 + (15 * Math.pow(this.alarm[1] / 120F,1)));
			if(this.lockOnTimer >= interval){
				Audio.play("lockOn",null,0.8,null,(this.alarm[1]<20)?1.125:1);
				this.lockOnTimer = 0;
			}
		}
		this.targetPos.set(Player.me.pos);
		this.gotoTarget.accelerateTowards(this.gotoTargetTarget,8);
		// If outside the arena, pos is moved in place onto the circle of radius arenaRadius -
		// radius around the centre, keeping its height.
		if(this.arenaCenter.distance(this.pos.clone().z(this.pos.z())) > this.arenaRadius){
			final double tz = this.pos.z();
			this.pos.sub(this.arenaCenter).z(0).normalize().multiply(this.arenaRadius - this.radius).add(this.arenaCenter).z(tz);
		}
		super.step();
		World.me.shadows().addShadow(this, 64);
		// Smoke is placed along the barrel past the muzzle, at muzzle + (muzzle - pos) * (16 +
		// muzzle radius) / mXOff, only on steps where Scene.blink is 0.
		if(this.smoking > 0){
			if(Scene.blink == 0){
				final Smoke s = new Smoke(this.muzzle.pos.clone().sub(this.pos).multiply((16 + this.muzzle.radius) / this.mXOff).add(this.muzzle.pos));
				s.xScale = 0.2F;
				s.yScale = s.xScale;
				s.gravityMultiplier = -1;
				s.scaleIncrease = 0.1F;
				s.color = GFX.DKGRAY;
			}
			this.smoking--;
		}
		if(this.fire > 0){
			this.fire -= 1.0 / 3;
			// Once the flash ends the light is returned, so fire and fireLight reach zero and -1
			// together.
			if(this.fire <= 0){
				if(this.fireLight != -1){
					GFX.freeLight(this.fireLight,this);
				}
				this.fireLight = -1;
				this.fire = 0;
			}else if(this.fireLight != -1){
				GFX.setLightColor(this.fireLight,this,new float[]{1 * this.fire,0.9F * this.fire,0.8F * this.fire});
			}
		}
		// Links depend on who carries: both gnomes form one rod and the body hangs below it, a
		// single gnome gets a direct link with its side sign, none leaves the body to settle.
		if(this.gnomeAttached[LEFT] && this.gnomeAttached[RIGHT]){
			this.linkGnomes();
			this.linkCannon();
		}else if(this.gnomeAttached[LEFT]){
			this.linkCannonGnome(this.gnomes[LEFT],(byte) -1);
		}else if(this.gnomeAttached[RIGHT]){
			this.linkCannonGnome(this.gnomes[RIGHT],(byte) 1);
		}
		// Unmanned, the body tilts back upright and radius shrinks 4/3 per step toward 20 (about
		// 15 steps from 40), and grows back to 40 once carried.
		if(!this.gnomeAttached[LEFT] && !this.gnomeAttached[RIGHT]){
			this.z.accelerateTowards(V3D.Z,1.0 / 15);
			if(this.radius > 20){
				this.radius -= 4.0 / 3;
			}
			this.z.normalize();
			// Normalising z and rebuilding y and x by cross products keeps the three vectors
			// perpendicular.
			this.y.setCross(this.z,this.x);
			this.x.setCross(this.y,this.z);
		}else if(this.radius < 40){
			this.radius += 4.0 / 3;
		}
		// The muzzle is clamped above ground and inside the arena before linkMuzzle restores the
		// rod length from these corrected positions.
		final double groundZ = World.me.getGround(this.muzzle.pos);
		if(this.muzzle.pos.z() < (groundZ + this.muzzle.radius)){
			this.muzzle.pos.z(groundZ + this.muzzle.radius);
		}
		if(this.arenaCenter.distance(this.muzzle.pos) > this.arenaRadius){
			final double tz = this.muzzle.pos.z();
			this.muzzle.pos.sub(this.arenaCenter).z(0).normalize().multiply(this.arenaRadius - this.muzzle.radius).add(this.arenaCenter).z(tz);
		}
		this.linkMuzzle();
		for(int i = 0;i < 2;i++){
			//Pull loose gnomes back to their handle and catch them when close enough
			final byte yDirection = (byte) ((i == LEFT)?-1:+1);
			if(this.gnomes[i] != null && !this.gnomeAttached[i] && !this.gnomes[i].isHurting()){
				this.c0.set(this.pos).add(this.y, yDirection * this.gYOff).add(this.z, this.gZOff);
				this.gnomes[i].target.set(this.c0);
				// Horizontal distance from the cannon minus the handle reach √(gYOff² + gZOff²) ≈
				// 47.7 at full size.
				final double gapDist = Calc.dist(this.gnomes[i].pos.x() - this.pos.x(),this.gnomes[i].pos.y() - this.pos.y()) - Calc.dist(this.gYOff,this.gZOff);
				if(gapDist < 128){
					this.gnomes[i].setState(1);
				}
				// Raises the target by half that gap, so a gnome 200 units off aims 100 higher and
				// comes in from above.
				this.gnomes[i].target.p[2] += gapDist / 2;
				// Within 16 units the gnome is caught; the state is AIM if the other side is
				// already attached, otherwise WAIT.
				if(this.gnomes[i].pos.distance(this.c0) < 16){
					Audio.play("catch",this.pos,1.0,this.speed,1.0);
					this.attachGnome(i);
					if(this.gnomeAttached[1 - i]){//If there is a gnome opposite of it
						this.setState(AIM);
					}else{
						this.setState(WAIT);
					}
				}
			}
			// Checked every step while the flag is set, which restarts the 30-step hurt pause;
			// alarmTriggered(0) then picks the state through selectState.
			if(this.gnomes[i] != null && this.gnomes[i].hurtFlag){
				new Explosion(this.pos.clone(),2,true);
				this.setState(HURTING);
				this.alarm[0] = 30;
			}
		}
		if(this.state == WAIT){
			Gnome cg        = null;
			byte cgSide = 1;
			if(this.gnomeAttached[LEFT]){
				cg = this.gnomes[LEFT];
				cgSide = -1;
			}else if(this.gnomeAttached[RIGHT]){
				cg = this.gnomes[RIGHT];
			}
			if(cg != null){//If the gnome exists
				// Near the arena edge the lone gnome's target is pulled onto the circle 256 inside
				// the edge, and held at least 128 above ground.
				if(Calc.dist(this.arenaCenter.x(),this.arenaCenter.y(),this.pos.x(),this.pos.y()) > (this.arenaRadius - 256)){//If the cannon is near the arena edge
					cg.target.set(this.pos).sub(this.arenaCenter).normalize().multiply(this.arenaRadius - 256).add(this.arenaCenter).add(this.y, cgSide * this.gYOff).add(this.z, this.gZOff);
				}else{
					
					cg.target.set(this.pos).add(this.y, cgSide * this.gYOff).add(this.z, this.gZOff);
				}
				final double ground = World.me.getGround(this.pos);
				if(cg.target.z() < (ground + 128)){
					cg.target.z(ground + 128);
				}
			}
		}else if(this.state == AIM){
			// Direction to the player with its z component removed, normalised, crossed with z and
			// reversed, gives the sideways line the gnomes stand on.
			final V3D hAim = this.targetPos.clone().sub(this.pos);
			hAim.add(this.z,-this.z.dot(hAim));
			hAim.normalize().setCross(this.z).reverse();
			if(this.gnomeAttached[LEFT] && this.gnomeAttached[RIGHT]){
				// Twist term: a dot product of 0.5 at 800 away gives 0.5 * 512 / 64 = 4, so the
				// gnomes are pushed ±8 along x.
				final double exc = (hAim.dot(this.x) * Math.min(512,this.pos.distance(this.targetPos))) / 64;
				final double gnomeZ = World.me.getGround(this.pos) + 160;
				this.gnomes[LEFT].target.set(this.gotoTarget).add(hAim,-this.gYOff).add(this.x,-exc * 2).z(gnomeZ);
				this.gnomes[RIGHT].target.set(this.gotoTarget).add(hAim,this.gYOff).add(this.x,exc * 2).z(gnomeZ);
			}else{
				Gnome cg        = null;
				byte cgSide = 1;
				if(this.gnomeAttached[LEFT]){
					cg = this.gnomes[LEFT];
					cgSide = -1;
				}else if(this.gnomeAttached[RIGHT]){
					cg = this.gnomes[RIGHT];
				}
				if(cg != null){
					// With the body upside down the side line is flipped so the gnome still takes
					// its own side.
					if(this.z.dot(V3D.Z) < 0){
						hAim.reverse();
					}
					cg.target.set(this.gotoTarget).add(hAim,cgSide * this.gYOff).add(this.z, this.gZOff);
				}
			}
			if(this.gnomeAttached[LEFT] || this.gnomeAttached[RIGHT]){
				final double gain = 1.8;
				final V3D targetOffset = this.targetPos.clone().sub(this.pos);
				targetOffset.add(this.y,-targetOffset.dot(this.y));
				// Adds elevation of len / 20; a player 400 away horizontally raises the aim by 20,
				// about 2.9 degrees.
				targetOffset.add(0,0,targetOffset.len() / 20);
				targetOffset.normalize();
				this.c0.set(this.muzzle.pos).sub(this.pos).normalize();
				// Damps muzzle speed relative to the body by gain / 16, pushes it toward the
				// target direction and away from its current direction with equal gain, so those
				// two cancel when aligned, and cancels gravity.
				this.muzzle.speed.add(this.muzzle.speed.clone().sub(this.speed),-gain / 16).add(targetOffset,gain).add(this.c0,-gain).add(this.gravity,-1);
			}
		}else if(this.state == HURTING){
			if(this.gnomeAttached[LEFT]){
				// Targets equal to their own positions hold the gnomes still during the pause.
				this.gnomes[LEFT].target.set(this.gnomes[LEFT].pos);
			}
			if(this.gnomeAttached[RIGHT]){
				this.gnomes[RIGHT].target.set(this.gnomes[RIGHT].pos);
			}
		}
	}
	
	@Override
	public void endStep(){
		this.c0.set(this.muzzle.pos).sub(this.pos).normalize();
		// Collision shape is a rounded cylinder from scale behind pos to 4 * scale along the
		// barrel; at scale 22.86 the rear radius is 40 and the front 20.
		final V3D rear = this.pos.clone().add(this.c0, -1 * this.scale);
		final double rearR = this.scale * 1.75;
		final V3D front = this.pos.clone().add(this.c0, 4 * this.scale);
		final double frontR = (this.scale * 1.75) / 2;
		for(final Entity entity:World.me.getCollisionListeners()){
			// Skips camera colliders, itself, its muzzle, bullets, AuxTarget and its own attached
			// gnomes; its own loose gnomes collide against a third of the rear radius.
			if(entity instanceof SphereEntity && !(entity instanceof Camera.CameraCollider) && entity != this && entity != this.muzzle && !(entity instanceof CannonBullet) && !(entity instanceof AuxTarget)
					&& !((entity == this.gnomes[LEFT] || entity == this.gnomes[RIGHT]) && this.gnomeAttached[((Gnome) entity).index]))
				((SphereEntity)entity).collisionRoundedCylinder(this,rear,this.speed,(entity == this.gnomes[LEFT] || entity == this.gnomes[RIGHT])?rearR/3:rearR,front,this.muzzle.speed,frontR,0,0,true,(byte)-1);
		}
	}
	
	@Override
	public void alarmTriggered(final int index){
		if(index == 0){
			this.setState(this.selectState());
		}else if(index == 1){
			this.fire();
			float health = 1F;
			if(this.gnomeAttached[0] && this.gnomeAttached[1]){
				// Reload depends on the weaker gnome: lives 3 and 1.5 give health 0.5 and 210
				// steps; with fewer than two attached it is 240.
				health = Math.min(this.gnomes[LEFT].life / 3F,this.gnomes[RIGHT].life / 3F);
			}
			this.alarm[1] = (short) (180 + (60 * health));
			this.relocate();
		}
	}
	
	/** Fires the cannon */
	private void fire(){
		// Direction from muzzle to body with the y component removed, unnormalised afterwards;
		// both bodies get the 16-unit recoil along it.
		this.c0.set(this.pos).sub(this.muzzle.pos).normalize();
		this.c0.add(this.y,-this.c0.dot(this.y));
		final double impact = 16;
		this.muzzle.speed.add(this.c0, impact);
		this.speed.add(this.c0, impact);
		this.fire = 1;
		this.smoking = 60;
		Audio.play("cannon",this.pos,1.0,this.speed,1.0);
		Camera.me.shakeScreen(2);
		// Reversed and scaled so the bullet leaves forward along the barrel.
		this.c0.multiply(-256);
		final CannonBullet bullet = new CannonBullet(this.muzzle.pos.clone(),this.c0,this);
		bullet.radius = this.muzzle.radius * 0.67;
		bullet.scale = (float) bullet.radius;
		bullet.color = GFX.DKGRAY;
		if(this.fireLight == -1){
			// The light is requested once and reused on later shots while still held.
			this.fireLight = GFX.requestLight(this,0.5F,1);
		}
		if(this.fireLight != -1){
			Asserter.check(GFX.setLightColor      (this.fireLight,this,new float[]{1,0.9F,0.8F}));
			Asserter.check(GFX.setLightAttenuation(this.fireLight,this,0 ,0 ,5e-6F));
		}
	}
	
	// Picks the state that fits the current gnomes
	private int selectState(){
		int newState = AIM;
		// No gnomes gives NOP; two present give WAIT when exactly one is attached and AIM
		// otherwise; one present gives AIM only when attached.
		if((this.gnomes[LEFT] == null && this.gnomes[RIGHT] == null)){
			newState = NOP;
		}else if(this.gnomes[LEFT] != null && this.gnomes[RIGHT] != null){
			if(this.gnomeAttached[LEFT] ^ this.gnomeAttached[RIGHT]){
				newState = WAIT;
			}
		}else if(!this.gnomeAttached[LEFT] && !this.gnomeAttached[RIGHT]){
			newState = NOP;
		}else{
			newState = AIM;
		}
		return newState;
	}
	
	/** Link gnome l and r together */
	private void linkGnomes(){
		// Removes each gnome's speed along the line between them relative to their average, then
		// sets them 2 * gYOff apart about their midpoint.
		final V3D avgSp = this.gnomes[0].speed.clone().add(this.gnomes[1].speed).multiply(0.5);
		final V3D avgPos = this.gnomes[0].pos.clone().add(this.gnomes[1].pos).multiply(0.5);
		final V3D pDir = this.gnomes[1].pos.clone().sub(this.gnomes[0].pos).normalize();
		this.gnomes[0].speed.add(pDir,-this.c0.set(this.gnomes[0].speed).sub(avgSp).dot(pDir));
		this.gnomes[1].speed.add(pDir,-this.c0.set(this.gnomes[1].speed).sub(avgSp).dot(pDir));
		this.gnomes[LEFT].pos.set(avgPos).add(pDir,-this.gYOff);
		this.gnomes[RIGHT].pos.set(avgPos).add(pDir,this.gYOff);
	}
	
	private void linkCannonGnome(final Gnome gnome,final byte yDirection){
		final int overWeight = 3;
		// The cannon weighs three times the gnome in the shared speed, so it absorbs less of the
		// correction.
		final V3D avgSp = gnome.speed.clone().add(this.speed,overWeight).multiply(1D / (1 + overWeight));
		final V3D avgPos = gnome.pos.clone().add(this.pos).multiply(0.5);
		final V3D pDir = gnome.pos.clone().sub(this.pos).normalize();
		gnome.speed.add(pDir,-this.c0.set(gnome.speed).sub(avgSp).dot(pDir));
		this.speed.add(pDir,-this.c0.set(this.speed).sub(avgSp).dot(pDir));
		final double halfGap = Calc.dist(this.gYOff,this.gZOff) / 2;
		// Places both a half reach from their midpoint, so they stay √(gYOff² + gZOff²) apart.
		gnome.pos.set(avgPos).add(pDir, halfGap);
		this.pos.set(avgPos).add(pDir,-halfGap);
		// At full size tilt ≈ 50.8 degrees, rOff ≈ 23.4 and zDown ≈ 28.6, locating the rod centre
		// from the gnome's grip.
		final double tilt = Math.atan(this.gZOff / this.gYOff);//Angle of trianglular gap
		final double rOff = this.gYOff * Math.sin(tilt);//Side gap
		final double zDown = Math.sqrt((this.gZOff * this.gZOff) - (rOff * rOff));//Down gap
		//Find where the rod middle should hang
		final V3D mid = gnome.pos.clone().add(pDir,-zDown);
		this.c0.set(this.y).multiply(yDirection);
		this.c0.add(pDir,-this.c0.dot(pDir));//Remove handle component to get left/right direction
		this.c0.normalize();
		mid.add(this.c0,rOff);
		//Now find the y and z axies that mimic the rod middle pos
		this.y.set(mid).sub(this.pos).normalize().multiply(yDirection);
		this.z.set(gnome.pos).sub(mid).normalize();
		this.x.setCross(this.y,this.z);
	}
	
	private void linkCannon(){
		final int overWeight = 4;
		// The cannon counts four times against the two gnomes in the shared speed.
		final V3D avgSp = this.gnomes[0].speed.clone().add(this.gnomes[1].speed).add(this.speed,overWeight).multiply(1D / (2 + overWeight));
		final V3D avgPos = this.gnomes[0].pos.clone().add(this.gnomes[1].pos).multiply(0.5);
		
		final V3D oDir = this.gnomes[1].pos.clone().sub(this.gnomes[0].pos).normalize();//Orthogonal direction
		// Moves the body onto the plane through the gnomes' midpoint perpendicular to the line
		// between them.
		this.pos.add(oDir,-this.c0.set(this.pos).sub(avgPos).dot(oDir));
		
		final V3D pDir = this.gnomes[0].pos.clone().add(this.gnomes[1].pos).multiply(0.5).sub(this.pos).normalize();
		final double grs = -this.c0.set(this.gnomes[0].speed).add(this.gnomes[1].speed).multiply(0.5).sub(avgSp).dot(pDir);
		// Both gnomes get the same correction so the pair does not rotate from it.
		this.gnomes[0].speed.add(pDir, grs);
		this.gnomes[1].speed.add(pDir, grs);
		this.speed.add(pDir,-this.c0.set(this.speed).sub(avgSp).dot(pDir));
		
		// Sets the body exactly gZOff from the gnomes' midpoint along pDir.
		this.pos.add(pDir,-this.gZOff - this.c0.set(this.pos).sub(avgPos).dot(pDir));
		
		this.y.set(oDir);
		this.z.set(pDir);
		this.x.setCross(this.y,this.z);
		this.y.setCross(this.z,this.x);
	}
	
	/** Links muzzle to cannon */
	private void linkMuzzle(){
		final V3D pDir = this.muzzle.pos.clone().sub(this.pos).normalize();
		final V3D oDir = this.y;
		// Removes muzzle speed relative to the body along the rod and along y, then puts the
		// muzzle mXOff from pos with no y offset.
		this.muzzle.speed.add(pDir,-this.c0.set(this.muzzle.speed).sub(this.speed).dot(pDir));
		this.muzzle.speed.add(oDir,-this.c0.set(this.muzzle.speed).sub(this.speed).dot(oDir));
		this.muzzle.pos.set(this.pos).add(pDir,this.mXOff);
		this.muzzle.pos.add(oDir,-this.c0.set(this.muzzle.pos).sub(this.pos).dot(oDir));
	}
	
	@Override
	public void destroy(){
		super.destroy();
		// Only attached gnomes are destroyed with the cannon; a gnome still returning to its
		// handle is left in place.
		if(this.gnomeAttached[LEFT]){
			this.gnomes[LEFT].destroy();
			this.gnomes[LEFT] = null;
			this.gnomeAttached[LEFT] = false;
		}
		if(this.gnomeAttached[RIGHT]){
			this.gnomes[RIGHT].destroy();
			this.gnomes[RIGHT] = null;
			this.gnomeAttached[RIGHT] = false;
		}
		if(neighbor != null){
			neighbor.neighbor = null;
		}
		this.muzzle.destroy();
		this.muzzle = null;
	}
	
	/** Lets the cannon know that one of his gnomes just got destroyed! */
	public void gnomeDestroyed(final Gnome destroyed){
		if(destroyed == this.gnomes[LEFT]){
			this.gnomes[0] = null;
			this.gnomeAttached[0] = false;
		}else if(destroyed == this.gnomes[RIGHT]){
			this.gnomes[1] = null;
			this.gnomeAttached[1] = false;
		}
		// With one loose gnome left and none attached, the state is unchanged.
		if(this.gnomes[LEFT] == null && this.gnomes[RIGHT] == null){
			this.setState(NOP);
		}else if(this.gnomeAttached[LEFT] || this.gnomeAttached[RIGHT]){
			this.setState(AIM);
		}
	}
	
	
	private void setState(final int newState){
		this.state = newState;
		// Entering AIM picks a new destination and arms the shot; any other state saves the
		// remaining reload and clears the alarm.
		if(this.state == AIM){
			this.relocate();
			this.alarm[1] = (short) Math.min(240,60 + this.oldReloadAlarm);//Causes firing sequence
		}else{
			if(this.alarm[1] > 0){
				this.oldReloadAlarm = this.alarm[1];
			}
			this.alarm[1] = 0;
		}
	}
	
	/**
	 * Whether the cannon has given up the fight.
	 * @return <code>true</code> if the cannon does not have a single gnome attached, <code>false</code> otherwise
	 */
	public boolean isInert(){
		// Only both slots being empty counts; a stored but unattached gnome keeps this false.
		if(this.gnomes[LEFT] == null && this.gnomes[RIGHT] == null){
			return true;
		}
		return false;
	}
	
	private void relocate(){
		this.gotoTarget.set(this.pos);
		if(this.crab == null){
			// Destination on the circle arenaRadius - 400 opposite the player: centre at origin,
			// radius 1000, player at (300, 0) gives (-600, 0).
			this.gotoTargetTarget.set(this.arenaCenter).sub(this.targetPos).z(0).normalize().multiply(this.arenaRadius - 400).add(this.arenaCenter);
		}else{
			this.gotoTargetTarget.set(this.targetPos).sub(this.crab.pos).z(0).normalize().multiply(this.arenaRadius - 400).add(this.arenaCenter);
		}
		// If within 800 of the neighbour's destination, measured with distancePlane against V3D.Z,
		// the point is mirrored through the centre, (-600, 0) becoming (600, 0).
		if((this.neighbor != null) && (this.gotoTargetTarget.distancePlane(this.neighbor.gotoTargetTarget,V3D.Z) < 800)){
			//Mirror the target through the arena centre to keep away from the neighbour
			this.gotoTargetTarget.set(this.arenaCenter.x() - (this.gotoTargetTarget.x() - this.arenaCenter.x()),this.arenaCenter.y() - (this.gotoTargetTarget.y() - this.arenaCenter.y()),this.gotoTargetTarget.z());
		}
	}
	
	@Override
	public void collide(final Entity geometry,final V3D referencePoint,V3D referenceSpeed,final V3D normal,final double spin,final double referenceRadius,final double friction,int soundParam,final byte topologyLevel,final byte passIndex) {
		this.restSpeed.set(referenceSpeed);
		referenceSpeed = this.speed.clone().sub(referenceSpeed);
		final double normalSpeed = -normal.dot(referenceSpeed);
		// Puts the body just touching the contact sphere and cancels approaching speed along the
		// normal.
		this.pos = referencePoint.clone().add(normal,referenceRadius + this.radius);
		if(normalSpeed > 0){
			this.normalLog += normalSpeed;
			this.speed.add(normal, normalSpeed);
		}
		if(passIndex != -1){
			this.gnd = 1;
		}
		// Friction pulls speed toward the contact's speed in proportion to the normal speed
		// removed.
		this.speed.accelerateTowards(this.restSpeed,normalSpeed * friction * this.frict * 1);
	}
	
	@Override
	public void render(){
		final GL2 gl = GFX.gl;
		if(this.lockOnTimer < lockOnMax){
			gl.glEnable(GL2.GL_ALPHA_TEST);
			gl.glDisable(GL2.GL_LIGHTING);
			gl.glColor3f(1,1,1);
			final V3D c1 = this.muzzle.pos.clone().sub(this.pos).normalize();
			// The reticle sits on the barrel line at the distance of the player's projection onto
			// it.
			c1.multiply(Math.abs(this.c0.set(Player.me.pos).sub(this.pos).dot(c1)));
			c1.add(this.pos);
			gl.glPushMatrix();
			GFX.transformTowardsCamera(c1);
			GFX.drawTexture(
				  GFX.tex("bossTarget")
				, (lockOnMax * this.lockOnTimer) / lockOnMax, 0,0
				, 0,-1, 1,1
				, (lockOnMax * this.lockOnTimer) / lockOnMax
				);
			gl.glPopMatrix();
			gl.glDisable(GL2.GL_ALPHA_TEST);
			gl.glEnable(GL2.GL_LIGHTING);
		}
		float[] transformationMatrix = new float[16];
		// Column-major matrix for glMultMatrixf: columns are -y, barrel direction and barrel × y,
		// each scaled, then pos as translation.
		transformationMatrix[0] = (float) -this.y.p[0] * this.scale;
		transformationMatrix[1] = (float) -this.y.p[1] * this.scale;
		transformationMatrix[2] = (float) -this.y.p[2] * this.scale;
		transformationMatrix[3] = 0;
		this.c0.set(this.muzzle.pos).sub(this.pos).normalize();
		transformationMatrix[4] = (float) this.c0.p[0] * this.scale;
		transformationMatrix[5] = (float) this.c0.p[1] * this.scale;
		transformationMatrix[6] = (float) this.c0.p[2] * this.scale;
		transformationMatrix[7] = 0;
		this.c0.setCross(this.y);
		transformationMatrix[8] = (float) this.c0.p[0] * this.scale;
		transformationMatrix[9] = (float) this.c0.p[1] * this.scale;
		transformationMatrix[10] = (float) this.c0.p[2] * this.scale;
		transformationMatrix[11] = 0;
		transformationMatrix[12] = (float) this.pos.x();
		transformationMatrix[13] = (float) this.pos.y();
		transformationMatrix[14] = (float) this.pos.z();
		transformationMatrix[15] = 1;
		gl.glPushMatrix();
		gl.glMultMatrixf(transformationMatrix,0);
		EvilCannon.cannonModel.render();
		gl.glPushMatrix();
		gl.glTranslatef(0,-2.438F,0.859F);
		// The hammer rests at 225 degrees and snaps to 0 on a shot, returning over the three flash
		// steps.
		gl.glRotatef(225F * (1 - this.fire),1,0,0);
		EvilCannon.hammerModel.render();
		gl.glPopMatrix();
		if(this.fire > 0){
			// Flames are additive crossed quads; only the first of each pair skips depth writes.
			BlendMode.ADD_RGB.set();
			gl.glColor3f(this.fire,this.fire,this.fire);
			GFX.tex("singleFlame").enable(0);
			gl.glDisable(GL2.GL_CULL_FACE);
			gl.glDisable(GL2.GL_LIGHTING);
			gl.glEnable(GL2.GL_ALPHA_TEST);
			gl.glAlphaFunc(GL2.GL_GREATER,0);
			//X-cross
			gl.glPushMatrix();
				gl.glTranslatef(0,-2.1756F,0.859F);
				gl.glScalef(0.15F,0.15F,1);
				gl.glTranslatef(0,0,1);
				gl.glRotatef(90,1,0,0);
				gl.glRotatef(-90,0,0,1);
				gl.glDepthMask(false);
				GFX.unitSquare.render();
				gl.glDepthMask(true);
				gl.glRotatef(90,1,0,0);
				GFX.unitSquare.render();
			gl.glPopMatrix();
			//Mortar
			gl.glTranslatef(0,5.12F,0);
			gl.glScalef(2,4,2);
			gl.glRotatef(-90,0,0,1);
			gl.glTranslatef(-1,0,0);
			gl.glDepthMask(false);
			GFX.unitSquare.render();
			gl.glDepthMask(true);
			gl.glRotatef(90,1,0,0);
			GFX.unitSquare.render();
			//Reset
			gl.glEnable(GL2.GL_CULL_FACE);
			gl.glEnable(GL2.GL_LIGHTING);
			gl.glDisable(GL2.GL_ALPHA_TEST);
			// Restores the alpha test function used by other drawing.
			gl.glAlphaFunc(GL2.GL_GEQUAL,1.f);
			GFX.texDisable();
			BlendMode.NORMAL.set();
		}
		gl.glPopMatrix();
		
		//Render handle
		transformationMatrix[0] = (float) -this.y.p[0] * this.scale;
		transformationMatrix[1] = (float) -this.y.p[1] * this.scale;
		transformationMatrix[2] = (float) -this.y.p[2] * this.scale;
		transformationMatrix[3] = 0;
		// The handle uses the x, y and z vectors set by the linking code instead of the barrel
		// direction.
		transformationMatrix[4] = (float) this.x.p[0] * this.scale;
		transformationMatrix[5] = (float) this.x.p[1] * this.scale;
		transformationMatrix[6] = (float) this.x.p[2] * this.scale;
		transformationMatrix[7] = 0;
		transformationMatrix[8] = (float) this.z.p[0] * this.scale;
		transformationMatrix[9] = (float) this.z.p[1] * this.scale;
		transformationMatrix[10] = (float) this.z.p[2] * this.scale;
		transformationMatrix[11] = 0;
		transformationMatrix[12] = (float) this.pos.x();
		transformationMatrix[13] = (float) this.pos.y();
		transformationMatrix[14] = (float) this.pos.z();
		transformationMatrix[15] = 1;
		gl.glPushMatrix();
		gl.glMultMatrixf(transformationMatrix,0);
		
		EvilCannon.handleModel.render();
		// Mirroring flips triangle winding, so cull face is swapped for the second copy and
		// swapped back.
		gl.glScaled(-1,1,1);//Mirrors the handle
		GFX.swapCullFace();
		EvilCannon.handleModel.render();
		GFX.swapCullFace();
		
		gl.glPopMatrix();
	}
	
	
	@Override
	public void unassignLight(final int index) {
		// Lets GFX take back the light; fireLight becomes -1 so later steps neither recolour nor
		// free it.
		if(this.fireLight == index){
			this.fireLight = -1;
		}
	}
	
	
	public void terminate() {
		// Destroys any stored gnome, attached or not, and clears alarms, but leaves the muzzle.
		if (gnomes[0] != null) {
			gnomes[0].destroy();
		}
		if (gnomes[1] != null) {
			gnomes[1].destroy();
		}
		resetAlarms();
	}
	
	public void setCrab(Crab newCrab){
		this.crab = newCrab;
	}
	
	@Override
	public void getLightVector(final float[] lightVector,final int offset,final int lightIndex){
		// ***** Point lighting *****
		final V3D muzzlePos = this.muzzle.iPos();
		muzzlePos.toFloat(lightVector,offset);
	}
}
