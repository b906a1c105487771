package game;

import audio.Audio;
import audio.util.SharedLoopManager;

import com.jogamp.opengl.GL2;

import game.environment.World;
import game.particles.Smash;

import graphics.GFX;
import graphics.HPRF;
import graphics.Model;
import graphics.VertexF;

import io.IOH;

import main.Main;
import main.Scene;

import mechanics.AttackTarget;
import mechanics.CollisionNotifyable;
import mechanics.SectionMaskListener;
import mechanics.editor.Customizable;
import mechanics.editor.FreeRotateable;
import mechanics.editor.Linkable;
import mechanics.editor.Operation;
import mechanics.editor.Scaleable;
import mechanics.editor.StartResettable;

import util.Calc;
import util.V3D;

/**
* A rideable Entity that can move along a Railroad.
**/
public class RailCart extends Entity implements
	Linkable, Customizable, Scaleable, AttackTarget.HitListener,
	SharedLoopManager.LoopUpdater, FreeRotateable,
	StartResettable, SectionMaskListener, CollisionNotifyable
      {
	
      	/** The bucket offset in z from the center of the object (unscaled). **/
	public static final float UNSCALED_BUCKET_Z_OFFSET = 0.2736f;
	
	enum Parameters { TRACK_POSITION, REVERSED, LADLE }
	private static String TRACKS = "train1";
	private static String RAILS = "train2";
	
	static Model chassisModel, tilterModel, bucketModel,
		forkModel, wheelModel;
	
	static HPRF contentModel;
	
	static {
		SharedLoopManager.me.registerSharedLoop(RailCart.class, TRACKS);
		SharedLoopManager.me.registerSharedLoop(RailCart.class, RAILS);
		
		
		chassisModel = StaticModel.procureStaticModel("railcarChassis.obj");
		tilterModel = StaticModel.procureStaticModel("railcarTilter.obj");
		bucketModel = StaticModel.procureStaticModel("railcarBucket.obj");
		forkModel = StaticModel.procureStaticModel("railcarFork.obj");
		wheelModel = StaticModel.procureStaticModel("railcarWheel.obj");
		
		contentModel = GFX.genHPRF(GL2.GL_STATIC_DRAW, 6, true, false, false, true, false, "Railcart content circle");
		float[] normal = {0, 0, 1};
		contentModel.addVertex(new VertexF(new float[] {0, 0, 0}, normal, null, new float[] {0, 0}, null));
		contentModel.addIndex(0);
		
		// This adds 11 rim points; i = 10 lands on the same angle as i = 0, so the ring closes.
		// Texture coordinates equal positions and span [-1, 1].
		for (int i = 0; i <= 10; ++i) {
			float h = Calc.fastCos(i*2*(float)Math.PI/10),
				v = Calc.fastSin(i*2*(float)Math.PI/10);
			contentModel.addVertex(new VertexF(new float[] {h, v, 0}, normal, null, new float[] {h, v}, null));
			contentModel.addIndex(i + 1);
		}
		
		contentModel.end();
	}
	
	public boolean isWalkable;
	float zScale, trackPosition;
	
	/** The wheel angle in radians. **/
	float wheelAngle, lastWheelAngle;
	
	/** Whether the simulation is enabled. **/
	boolean started, messageSent;
	
	Railroad currentTrack;
	
	/** True when the ladle is not removed. **/
	boolean hasBucket;
	
	/** Whether the simulation is locked to the track. **/
	boolean lockToTrack, isRiding, isMobile, isReversed,
		isCollisionListening;
	
	/** For when a cart squashes the player between itself and another cart **/
	float lastCollisionPerversion, killTimer;
	
	/** How much the tilter is turned, in radians. **/
	public float bucketTilt;
	
	/** The color of the contents of the bucket. **/
	public float[] contentColor;
	
	/** The fullness of the bucket, 0 is empty, 1 is full. **/
	public float contentLevel;
	
	/** Whether the bucket contents shade or not. **/
	public boolean shadelessContent;
	
	/** Targeting for this rail cart. **/
	AuxTarget target;

	/* Normalized start track position **/
	float startTrackPosition;
	
	/* The initial position and orientation of the object. Retained for later reset to start. **/
	V3D startPos, startX, startY, startZ;
	
	/** The transformation matrices for the forks. **/
	float[][] forkTransformation;
	
	/** The global X, Y and Z vectors of this object. X points along the track, Z up and Y to the side **/
	V3D x, y, z;
	
	/** The previous X vector **/
	V3D prevX;
	
	/** All objects this is linked to **/
	LinkState links;

	@Override
	public void setScale(float xScale, float yScale, float zScale) {
		this.xScale = xScale;
		this.yScale = yScale;
		this.zScale = zScale;
	}
	
	@Override
	public float getZScale() {
		return zScale;
	}
	
	public RailCart(V3D pos, float scale) {
		super(pos);
		SharedLoopManager.me.addInstance(this);
		
		startPos = pos.clone();
		links = new LinkState();
		isCollisionListening = false;
		lastCollisionPerversion = 0;
		killTimer = 0;		
		isMobile = false;
		hasBucket = true;
		shadelessContent = false;
		// This shares the GFX.WHITE array, so writing into its elements changes that constant too.
		contentColor = GFX.WHITE;
		tex = null;
		image = 0;
		imageSpeed = 0;
		contentLevel = 0;
		x = V3D.X.clone();
		y = V3D.Y.clone();
		z = V3D.Z.clone();
		prevX = x.clone();
		startX = x.clone();
		startY = y.clone();
		startZ = z.clone();
		isReversed = false;
		messageSent = false;
		currentTrack = null;
		lockToTrack = false;
		// There are two column-major 4x4 matrices whose columns are x, y, z and position, as
		// glMultMatrixf expects.
		forkTransformation = new float[2][16];
		bucketTilt = 0f;	
		this.wheelAngle = 0;
		this.lastWheelAngle = wheelAngle;
		xScale = scale;
		yScale = scale;
		zScale = scale;
		isRiding = false;
	}

	@Override
	public void setParameterValue(Enum<?> propertyName, Object value)
			throws Operation.OperationFailedException {
		// A value of the wrong boxed type throws ClassCastException.
		if(propertyName == Parameters.TRACK_POSITION)
			trackPosition = Calc.limit((Float)value, 0f, 1f); // Only valid within [0, 1]
		else if(propertyName == Parameters.REVERSED) {
			isReversed = (Boolean) value;
		} else if (propertyName == Parameters.LADLE) {
			hasBucket = (Boolean) value;
		}
	}

	@Override
	public Object getParameterValue(Enum<?> propertyName) {
		if(propertyName == Parameters.TRACK_POSITION) {
			return trackPosition;
		} else if(propertyName == Parameters.REVERSED) {
			return isReversed;
		} else if(propertyName == Parameters.LADLE) {
			return hasBucket;
		}
		return null;
	}

	@Override
	public boolean isParameterEnabled(Enum<?> propertyName) {
		return true;
	}

	@Override
	public Enum<?>[] getParameterNames() {
		return Parameters.values();
	}

	@Override
	public void step() {
		lastWheelAngle = wheelAngle;
		
		if(isInSection())
		{
			// Update target position and speed
			if (target != null) {
				target.pos.set(pos).add(z, zScale*0.36015f/2);
				target.speed.set(speed);
			}
			
			if (killTimer > 0) {
				--killTimer;
				if (killTimer <= 0) killTimer = 0;
			}
			
			if (IOH.isPressing(IOH.controls.jump) && isRiding)
				setRiding(false);
			
			// Specific collision testing to skip the rider and its tail
			for(SphereEntity e: World.me.getCollisionListeners()) {
				// While riding, the rider and its tail are skipped; camera colliders are always
				// skipped.
				if(isRiding && (e == Player.me || e instanceof TailLink)) continue;
				if(e instanceof Camera.CameraCollider) continue;
				testCollision(e);
			}
			
			// notifyCollision only lowers this value, so it must be reset after the collision
			// tests. The squash check therefore sees the player's contacts gathered since the
			// previous step.
			lastCollisionPerversion = 0;
			
			// Zero the speed temporarily so the base step doesn't move the cart
			V3D tmp = speed;
			speed = V3D.ZERO;
			super.step();
			
			// Restore the speed
			speed = tmp;
			
			// Update previous X vector
			prevX.set(x);
			
			if(lockToTrack) {
				// dir is -1 normally and +1 when reversed. With -1, a is sampled behind the centre
				// and b ahead, so x = b - a points toward increasing track position; reversing
				// flips x, and the sign of s is flipped to match.
				byte dir = (byte) (isReversed ? 1 : -1);
				
				if(isMobile) {
					// Apply gravity
					speed.add(Main.gravity);
					speed.accelerateTowards(World.me.wind(pos), 1*(0.02 + speed.sqDistance(World.me.wind(pos))*Main.airResistance));
					
					// The speed is rescaled to length 16 while keeping its direction.
					double l = speed.len();
					if (l > 16)
						speed.multiply(16 / l);

					// Update position from speed: project speed directly along track,
					// discarding Y and Z projections, which would separate the cart from the track
					float s = (float) (1*speed.dot(x));
					// Dividing the distance by zScale*0.0225 gives radians rolled. Java's % keeps
					// the sign, so the angle lies in (-2π, 2π).
					wheelAngle = (wheelAngle + s/(zScale*0.0225f))%(2*(float) Math.PI);
					
					if(isReversed)
						s = -s;
					
					// This is measured before the move, so sounds and triggers fire only on the
					// step that crosses a stop, not on every step spent resting against it.
					float prevRealPosition = trackPosition * currentTrack.getTrackLength();
	
					trackPosition += s/currentTrack.getTrackLength();

					boolean atEnd = false;
					// xr is half the cart length; the centre is kept xr away from each barricade.
					// For example, at scale 1 on a track of length 10 with a barricade at 0, the
					// position clamps to 0.017.
					float xr = 0.17f*xScale;
					float realPosition = trackPosition*currentTrack.getTrackLength();
					
					// Barricades
					float nneg = currentTrack.getNearestBarricadePosition(realPosition, true),
						npos = currentTrack.getNearestBarricadePosition(realPosition, false);
					
					if(realPosition <= nneg + xr) {
						trackPosition = (nneg + xr)/currentTrack.getTrackLength();
						atEnd = isReversed;
						if(prevRealPosition > nneg + xr) {
							// TriggerOn fires only at the true track ends (position 0 or the full
							// length), and only at the end the cart faces. Barricades inside the
							// track just play the sound.
							if (isReversed && nneg == 0)
								broadcast(DefaultMessage.TriggerOn);
							Audio.play("heavyClose", pos, Calc.limit(speed.len()/16, 0, 1), speed, 1 + Math.random()*0.1);
						}
						speed.set(0, 0, 0);
					}
					if(realPosition >= npos - xr) {
						trackPosition = (npos - xr)/currentTrack.getTrackLength();
						atEnd = !isReversed;
						if(prevRealPosition < npos - xr) {
							if (!isReversed && npos == currentTrack.getTrackLength())
								broadcast(DefaultMessage.TriggerOn);
							Audio.play("heavyClose", pos, Calc.limit(speed.len()/16, 0, 1), speed, 1 + Math.random()*0.1);
						}
						speed.set(0, 0, 0);
					}
					// TriggerOff fires once the cart is no longer at its facing end but was within
					// xr of that end on the previous step.
					if(!atEnd && (isReversed ? 
							prevRealPosition <= xr :
							prevRealPosition >= currentTrack.getTrackLength() - xr))
						broadcast(DefaultMessage.TriggerOff);
				}

				// Calculate position and orientation from track
				float axleX = xScale*0.08f;
				float wheelX = xScale*0.025f;
				V3D a, b;
				a = currentTrack.getTrackPosition(trackPosition*currentTrack.getTrackLength() + ((float) dir)*axleX);
				b = currentTrack.getTrackPosition(trackPosition*currentTrack.getTrackLength() - ((float) dir)*axleX);
				
				// Set position
				pos.set(a).makeAverage(b, 0.5);
				
				// z starts as world up and is then rebuilt from x and y, so the frame stays
				// orthonormal on slopes. Removing speed along y and z leaves only motion along the
				// track.
				x.set(b).sub(a).normalize();
				z.set(V3D.Z); // Restrict to the XY-plane
				y.setCross(z, x).normalize();
				z.setCross(x, y);
				speed.add(y, -speed.dot(y));
				speed.add(z, -speed.dot(z));
	
				// Each pass flips dir, so the second fork is sampled around the opposite axle.
				// Fork 0 also gets its x and y reversed, so the two forks face each other.
				for(int i = 0; i < 2; ++i) {
					a = currentTrack.getTrackPosition(trackPosition*currentTrack.getTrackLength() + ((float) dir)*(axleX - wheelX));
					b = currentTrack.getTrackPosition(trackPosition*currentTrack.getTrackLength() + ((float) dir)*(axleX + wheelX));
					V3D mid = a.clone().makeAverage(b, 0.5);
					V3D mx = b.clone().sub(a).normalize();
					V3D mz = V3D.Z.clone();
					V3D my = mz.createCross(mx).normalize();
					mz.setCross(mx, my);
					mid.add(mz, 0.0572f*zScale);
					
					if(i == 0) {
						mx.reverse();
						my.reverse();
					}
					
					V3D mPos = mid.sub(pos);
					
					// Fork position relative to the cart's center
					setForkTransformation(i, mPos, mx, my, mz);
					
					dir = (byte) -dir;
				}
			} else {
				setForkTransformation(0, new V3D().add(x, -0.09*xScale).add(z, 0.0572*zScale), x, y, z);
				setForkTransformation(1, new V3D().add(x, 0.09*xScale).add(z, 0.0572*zScale), x, y, z);
				speed.set(V3D.ZERO);
			}
			
			if (isRiding) {
				V3D rc = pos.clone().add(z, zScale*UNSCALED_BUCKET_Z_OFFSET);
				Player.me.speed.set(speed);
				Player.me.setLocation(rc.add(speed, -1));
				Player.me.setOrientation(x, z, true);
				Player.me.frame = Pony.START_FRAME_EXT + 101;
			}
		}
	}
	
	@Override
	public void endStep() {
		// Apply impulses to tail like a rod
		if(isRiding) {
			// Tail links farther than 0.12*xScale from a point above the centre are pushed back
			// onto that sphere.
			V3D rc = pos.clone().add(z, zScale*0.3f);
			for(TailLink t: Player.me.tail) {
				V3D offs = t.pos.clone().sub(rc);
				double d = offs.len();
				double r = 0.12*xScale;
				if(d > r)
					t.collide(this, rc.clone().add(offs, r/d), speed, offs.clone().multiply(-1/d), 0, 0, 0.01, 0, (byte) -1, (byte) 0);
			}
		}
	}

	/** @return true if in the changeable section or false otherwise **/
	private boolean isInSection() {
		// The cart is active when its section bits overlap the world's mask.
		return (World.me.getSectionMask() & getSectionMask()) != 0;
	}

	/** Compute bounding box and calculate collision if any point
	 * of it is across the collidee's surface.
	 * @param other The object to test collision with.
	 * @return true if there was a collision, false otherwise. **/
	private boolean testCollision(SphereEntity other) {
		float rx = 0.1822f*xScale, ry = 0.1443f*yScale, h = 0.36015f*zScale;
		
		V3D offset = other.pos.clone().sub(pos);
		
		byte[] limitFlags = new byte[1];
		// Find closest point on object
		double dx = Calc.limit(offset.dot(x), -rx, rx, limitFlags, (byte) 0),
			dy = Calc.limit(offset.dot(y), -ry, ry, limitFlags, (byte) 0),
			dz = Calc.limit(offset.dot(z), 0, h, limitFlags, (byte) 0);
		
		if(limitFlags[0] > 0) {
			limitFlags[0]--;
		}

		// Get vector from closest point to other point - closest point is assumed to be inside the bounding box
		V3D edge = pos.clone().add(x, dx).add(y, dy).add(z, dz);
		V3D daff = edge.clone().sub(other.pos);
		double dist = daff.len();
		daff.multiply(1/dist);
		double d = other.speed.clone().sub(speed).dot(daff);
		
		if(dist <= other.radius + d && d > 0) {
			// Riding starts only when the closest point is clamped to the top face (dz == h) and
			// the player is within about 25.8 degrees of straight above (cosine 0.9). The bucket
			// must also be present and empty.
			if(dz == h && other == Player.me && !Player.me.isDead() && isEmpty() && hasBucket && daff.dot(z) < -0.9) {
				setRiding(true);
			} else {
				// Squash the player
				if(other == Player.me) {
					double hit = speed.dot(daff);
					// The cart must be moving into the player (hit < -0.1) while the player is
					// already pressed against something that opposes the cart's motion
					// (lastCollisionPerversion < -0.5).
					if(hit < -0.1 && lastCollisionPerversion < -0.5) {
						new Smash(Player.me.pos.clone(), GFX.RED, 10f);
						// This rises by 2 per squash and falls by 1 per step, so repeated
						// squashing accumulates. On consecutive steps it goes 2, 3, 4, 5; the
						// fourth squash passes 4 and is lethal, and the earlier ones deal 10.
						killTimer += 2;
						V3D impulse = y.clone().multiply(y.dot(Player.me.pos.clone().sub(pos)) > 0 ? 1 : -1).add(z);
						if(killTimer > 4) {
							Player.me.hit(Float.MAX_VALUE, impulse, 16);
						} else {
							Player.me.hit(10, impulse, 16);
						}
					}
				} else if(other instanceof AttackTarget.Target && speed.dot(daff) < -0.1){
					((AttackTarget.Target) other).despawn();
				}
				
				colliding(other, daff, d, edge, isWalkable);

				return true;
			}
		} else
			return false; // Undepenetrating force not strong enough or solids are receding
		
		return true;
	}
	
	public void colliding(SphereEntity other, V3D inverseNormal, double ndsp, V3D myClosestPoint,
			boolean terrainCollision) {
		float mass = 3;
		double weight;

		// The weight is the share of the closing speed the cart takes; the other body gets 1 -
		// weight. At mass 0 the share is 1, at 6 it is 0.75, at 3 it is 0.5 from either branch,
		// and at 1.5 it is 0.25.
		if (lockToTrack && isMobile) {
			// Weight: 1 for solids much heavier than the rail cart, 0 to 0.5 for solids much lighter
			// than the rail cart.
			//
			// Mass has no meaning for immobile objects or terrain, so we treat them equally with the
			// heaviest.
			if(other.mass == 0) {
				weight = 1;
			} else if(other.mass > mass) {
				weight = 1 - 1.5/other.mass;
			} else {
				weight = 0.5*other.mass/mass;
			}
			
			// Only the component along the track can move the cart.
			weight *= Math.abs(inverseNormal.dot(x));
		} else {
			// The cart isn't moving along a track, so it receives no impulse.
			weight = 0;
		}
		
		speed.add(inverseNormal, ndsp*weight); // Speed adjustment
		// Mix in some spin if other is terrain and this is above land
		if(terrainCollision && inverseNormal.z() < 0) {
			// prevX was copied before the track update, so this is the heading change over the
			// last step.
			float spin = (float) Calc.dirDiff(Calc.dir(0, 0, prevX.x(), prevX.y()),
				Calc.dir(0, 0, x.x(), x.y())); // Spin in |x| for the past frame
			
			V3D cp = other.pos.clone().sub(pos);
			
			float[][] zr = Calc.makeZMatrix(spin);
			
			// Spin the offset vector
			V3D lp = cp.clone().postMultiply(zr);
			
			other.collide(this, myClosestPoint, lp.sub(cp).add(speed), inverseNormal.reverse(), spin, 0,
					0.6, 0, (byte) 0, (byte) 0);
		} else {
			other.pos.set(myClosestPoint).add(inverseNormal, -other.radius*(1 - weight)); // Undepenetrating force
			other.speed.add(inverseNormal, -ndsp*(1 - weight)); // Restitution
		}
	}
	
	/** @return true if the bucket is considered entirely empty (contentLevel is below or equals zero). **/
	private boolean isEmpty() {
		if(contentLevel <= 0) return true;
		return false;
	}
	
	/**
	 * @param i       The fork matrix index to use.
	 * @param pos     The local position of the roller.
	 * @param x       The local X vector of the roller.
	 * @param y       The local Y vector of the roller.
	 * @param z       The local Z vector of the roller.
	 **/
	private void setForkTransformation(int i, V3D pos, V3D x, V3D y, V3D z) {
		forkTransformation[i][0] = (float) x.p[0]; // Longitudinal vector
		forkTransformation[i][1] = (float) x.p[1];
		forkTransformation[i][2] = (float) x.p[2];
		forkTransformation[i][3] = 0;
		forkTransformation[i][4] = (float) y.p[0]; // Crossing vector
		forkTransformation[i][5] = (float) y.p[1];
		forkTransformation[i][6] = (float) y.p[2];
		forkTransformation[i][7] = 0;
		forkTransformation[i][8] = (float) z.p[0]; // Normal vector
		forkTransformation[i][9] = (float) z.p[1];
		forkTransformation[i][10] = (float) z.p[2];
		forkTransformation[i][11] = 0;
		forkTransformation[i][12] = (float) pos.x(); // Position
		forkTransformation[i][13] = (float) pos.y();
		forkTransformation[i][14] = (float) pos.z();
		forkTransformation[i][15] = 1;
	}
	
	/** Convenience method for Rail.
	  * @param railVertexIndex The index of the vertex to test. **/
	public boolean touches(int railVertexIndex) {
		if(currentTrack == null) {
			System.err.println(this + ": Cannot perform touch test when not linked to a rail");
			return false;
		}

		if(railVertexIndex < 0 || railVertexIndex >= currentTrack.getNumRailVertices()) {
			System.err.println(this + ": Touch test out of bounds: " + railVertexIndex + "/" + currentTrack.getNumRailVertices());
			return false;
		}

		float xr = 0.17f*xScale;
		float realPosition = trackPosition*currentTrack.getTrackLength();
		float touchTouch = currentTrack.getCumulativeTrackLength(railVertexIndex);
		// The cart touches a vertex when its centre lies within xr of that vertex's distance along
		// the track.
		if(Math.abs(realPosition - touchTouch) <= xr)
			return true;
		
		return false;
	}
	
	@Override
	public void addLink(Linkable other) throws IllegalArgumentException {
		if(other instanceof Railroad) {
			if(!other.acceptLink(this))
				throw new IllegalArgumentException(this + " cannot be linked to " + other + "...");
			// A cart is bound to at most one Railroad.
			if(currentTrack != null)
				throw new IllegalArgumentException(this + " is already linked to a Railroad!");
			setCurrentTrack((Railroad) other);
			links.addLink(other);
		} else {
			links.addIfAccepted(this, other);
		}
	}
	
	/** Sets the current track without touching the links. See also breakLink(). **/
	public void setCurrentTrack(Railroad newTrack) {
		currentTrack = newTrack;
	}
	
	public Railroad getCurrentTrack() {
		return currentTrack;
	}
	
	@Override
	public boolean acceptLink(Linkable source) throws IllegalArgumentException {
		return true;
	}
	
	@Override
	public void breakLink(Linkable other) {
		if(other == currentTrack)
			currentTrack = null;
		links.breakLink(other);
	}
	
	@Override
	public Linkable[] getLinks() {
		return links.getLinks();
	}
	
	/**
	 * The first Railroad in the array becomes the track; any later ones are ignored.
	 */
	@Override
	public void setLinks(Linkable[] links) {
		this.links.setLinks(links);
		currentTrack = null;
		for(Linkable l: links) {
			if(l instanceof Railroad){
				currentTrack = (Railroad) l;
				break;
			}
		}
	}
	
	@Override
	public Object push(Linkable source, Object message) {
		// TriggerOn enables movement only while locked to a track.
		if(message == DefaultMessage.TriggerOff)
			isMobile = false;
		else if(message == DefaultMessage.TriggerOn && lockToTrack)
			isMobile = true;
		
		return false;
	}
	
	@Override
	public void sendInitialMessage() {
		// Fire initial off/on loop trigger
		if(!messageSent) {
			if(currentTrack == null)
				broadcast(DefaultMessage.TriggerOff);
			else if(isReversed && trackPosition*currentTrack.getTrackLength() <= 0.17f*xScale)
				broadcast(DefaultMessage.TriggerOn);
			else if(!isReversed && trackPosition*currentTrack.getTrackLength() >= currentTrack.getTrackLength() - 0.17f*xScale)
				broadcast(DefaultMessage.TriggerOn);
			else
				broadcast(DefaultMessage.TriggerOff);
		}
	}
	
	private void broadcast(DefaultMessage message) {
		for(Linkable l: links) {
			l.push(this, message);
		}
		messageSent = true;
	}

	@Override
	public void start() {
		startX.set(x);
		startY.set(y);
		startZ.set(z);
		startPos.set(pos);
		
		startTrackPosition = trackPosition;
		started = true;
		
		// Without a track the cart is never locked, and step keeps its speed at zero.
		if(currentTrack != null) {
			lockToTrack = true;
			isMobile = true;
		}
		
		messageSent = false;
		
		World.me.addSectionMaskListener(this);
	}
	
	@Override
	public void reset() {
		World.me.removeSectionMaskListener(this);
		// This drops the target and the collision notifications before the start state is
		// restored.
		setIsInSection(false);
		x.set(startX);
		y.set(startY);
		z.set(startZ);
		pos.set(startPos);
		speed.set(0, 0, 0);
		
		trackPosition = startTrackPosition;
		lockToTrack = false;
		isMobile = false;
		started = false;
		
		// started is already false here, so setRiding skips the dismount jump and the player keeps
		// this spot, half a scaled unit along x from the start.
		if(isRiding)
			Player.me.pos.set(startPos).add(x, 0.5*xScale);
		
		setRiding(false);
	}

	@Override
	public void transformationChanged(byte mask) {

	}

	@Override
	public V3D getXVector() {
		return x;
	}

	@Override
	public V3D getYVector() {
		return y;
	}

	@Override
	public V3D getZVector() {
		return z;
	}
	
	/** Convenience method for Railroad. 
	  * @param length The track position, relative to the beginning of the rail. **/
	public void setTrackPosition(float length) {
		// This value is not clamped, unlike the editor parameter.
		if(currentTrack == null)
			System.err.println(this + ": Cannot set non-normalized track position when not bound to a track");
		else
			this.trackPosition = length/currentTrack.getTrackLength();
	}
	
	/** Convenience method for Railroad.
	  * @return The track position, relative to the beginning of the rail. **/
	public float getTrackPosition() {
		if(currentTrack == null) {
			System.err.println(this + ": Cannot get non-normalized track position when not bound to a track");
			return 0f;
		} else {
			return trackPosition*currentTrack.getTrackLength();
		}
	}
	
	/**
	 * This value is not clamped; callers keep it in [0, 1].
	 */
	public void setTrackPositionNormalized(float normalizedValue) {
		trackPosition = normalizedValue;
	}
	
	/** @return The normalized track position, 0 being the start of the track, 1 being the end
	 * of the track. **/
	public float getTrackPositionNormalized() {
		return trackPosition;
	}
	
	void setRiding(boolean b) {
		// If set to true and the object wasn't already being ridden,
		// start riding it
		if(b && !isRiding) {
			if (target != null) target.isTargetable = false;
			// A mobile cart gains a tenth of the player's speed on mounting.
			if (lockToTrack && isMobile)
				speed.add(Player.me.speed, 0.1);
			Player.me.controls = false;
			Player.me.resetControls();
			Player.me.riding = this;
			Player.me.setState(15);
			Player.me.interp = 0.67f;
			isRiding = true;
		// If set to false and the object was being ridden, stop riding it
		} else if(!b && isRiding) {
			Player.me.riding = null;
			if(started) {
				// The cart becomes targetable again only if it can move.
				if (target != null) target.isTargetable = this.isMobile;
				Player.me.controls = true;
				Player.me.resetControls();
				Player.me.setState(8);
				Player.me.clop(2);
				Player.me.pos.add(z, 14 + speed.len());
				Player.me.speed.add(z, 7 + speed.len()/2);
			} else {
				Player.me.setState(0);
			}
			isRiding = false;
		}
	}
	
	@Override
	public void render() {
		GL2 gl = GFX.gl;
		gl.glColor3fv(color, 0);
		gl.glPushMatrix();
		V3D iPos = this.iPos();
		float[] transformation = {
				(float) x.p[0],
				(float) x.p[1],
				(float) x.p[2],
				0,
				(float) y.p[0],
				(float) y.p[1],
				(float) y.p[2],
				0,
				(float) z.p[0], /* Normal vector */
				(float) z.p[1],
				(float) z.p[2],
				0,
				(float) iPos.x(), /* Position */
				(float) iPos.y(),
				(float) iPos.z(),
				1, };

		gl.glMultMatrixf(transformation, 0);
		gl.glScaled(xScale, yScale, zScale);
		
		chassisModel.render();
		
		gl.glTranslatef(0, 0, RailCart.UNSCALED_BUCKET_Z_OFFSET);
		gl.glRotatef(bucketTilt*57.29578f, 0, 1, 0);

		tilterModel.render();
		
		if(hasBucket) {
			bucketModel.render();
		}
		
		if(contentLevel > 0) {
			// The surface rises 0.15 units from empty to full, measured from below the tilter
			// pivot.
			gl.glTranslatef(0, 0, -0.1072f + 0.15f*contentLevel);
			// Both terms saturate, the first at level 0.05 and the second at 0.5, for a maximum of
			// 0.119. At level 0.025 the radius is 0.0245 + 0.0035 = 0.028.
			float r = 0.049f*Math.min(contentLevel*20, 1) + 0.07f*Math.min(contentLevel*2, 1);
			gl.glScalef(r, r, 1);
			if(shadelessContent) gl.glDisable(GL2.GL_LIGHTING);
			if(tex != null)
				tex.enable((int) image);
			gl.glColor4fv(contentColor, 0);
			contentModel.render();
			if(tex != null)
				GFX.texDisable();
			if(shadelessContent) gl.glEnable(GL2.GL_LIGHTING);
			gl.glColor3fv(color, 0);
		}
		
		gl.glPopMatrix();

		// lastWheelAngle is saved at the start of each step, so the wheels blend between the
		// previous and the current step.
		float wa = wheelAngle*Scene.interp + lastWheelAngle*(1 - Scene.interp);
		
		int n = 0;
		for(byte dir = -1; dir <= 1; dir += 2) {
			gl.glPushMatrix();

			// The fork matrices hold positions relative to the cart centre. The interpolated
			// position is added only for this draw and subtracted again afterwards, so the stored
			// matrix stays relative.
			forkTransformation[n][12] += iPos.x();
			forkTransformation[n][13] += iPos.y();
			forkTransformation[n][14] += iPos.z();
			gl.glMultMatrixf(forkTransformation[n], 0);
			forkTransformation[n][12] -= iPos.x();
			forkTransformation[n][13] -= iPos.y();
			forkTransformation[n][14] -= iPos.z();

			// With dir -1 the first fork is mirrored in both x and y. That is a half turn about z,
			// not a reflection, which keeps the winding of its faces unchanged.
			gl.glScaled(xScale*dir, yScale*dir, zScale);
			
			forkModel.render();

			gl.glPushMatrix();
			gl.glTranslatef(0.06f*0.5f, 0, -0.0322f);
			gl.glRotatef(wa*57.29578f*dir, 0, 1, 0);
			wheelModel.render();
			gl.glPopMatrix();
			
			gl.glTranslatef(-0.06f*0.5f, 0, -0.0322f);
			gl.glRotatef(wa*57.29578f*dir, 0, 1, 0);
			wheelModel.render();
			
			gl.glPopMatrix();
			
			n++;
		}
	}

	@Override
	public void notifyCollision(Entity geometry, SphereEntity object, V3D referencePoint,
			V3D referenceSpeed, V3D normal, double referenceRadius,
			double friction, byte topologyLevel, byte passIndex) {
		float d = (float) normal.dot(speed.clone().normalize());
		if(d < lastCollisionPerversion)
			lastCollisionPerversion = d;
	}

	@Override
	public void sectionChanged(Entity source, long oldMask, long newMask) {
		// Section changes matter only after start.
		if(source == World.me && started)
			setIsInSection((newMask & getSectionMask()) != 0);
	}

	@Override
	public void destroy() {
		setIsInSection(false);
		super.destroy();
	}
	
	@Override
	public void revive() {
		if(started)
			setIsInSection(isInSection());
		
		super.revive();
	}

	private void setIsInSection(boolean b) {
		if(b && !isCollisionListening) {
			Player.me.addCollisionNotifyable(this);
			isCollisionListening = true;
			
			if(lockToTrack) {
				// The target exists only while locked. It sits at half the box height, as updated
				// in step, with a radius equal to the stop distance xr.
				target = new AuxTarget(pos.clone().add(z, zScale*0.36015f/2), this, 3, isMobile, false);
				target.setDepth(getDepth() - 1);
				target.isHostile = false;
				target.mass = 0;
				target.setHitListener(this);
				target.radius = 0.17f*xScale;
			}
		} else if(!b && isCollisionListening) {
			Player.me.removeCollisionNotifyable(this);
			isCollisionListening = false;
			
			if(target != null) {
				target.destroy();
				target = null;
			}
		}
	}
	
	public void setLockToTrack(boolean b) {
		this.lockToTrack = b;
	}
	
	public boolean getLockToTrack() {
		return lockToTrack;
	}
	
	public void setReversed(boolean b) {
		isReversed = b;
	}
	
	public boolean isReversed() {
		return isReversed;
	}
	
	@Override
	public AttackTarget.Hit hit(SphereEntity source, float damage, V3D impulse, double multiplicator) {
		// Only the along-track part of the impulse moves the cart, doubled.
		if(lockToTrack)
			speed.add(x, impulse.dot(x)*multiplicator*2);
		return AttackTarget.Hit.TRUE;
	}
	
	@Override
	public float getLife(SphereEntity source) { return 0; }
	
	@Override
	public float getMaxLife(SphereEntity source) { return 0; }

	/** Set whether the cart can move. **/
	public void setMobile(boolean b) {
		// The rider is dropped first, so the dismount sees the old mobility.
		if(isRiding && !b)
			setRiding(false);
		
		if(!b)
			speed.set(0, 0, 0);
		
		if(target != null)
			target.isTargetable = b && !isRiding;
		
		isMobile = b;
	}

	@Override
	public void updateLoop(SharedLoopManager.ClipSettings settings, boolean first) {
		// f is 1 at speed 9.6. At the speed cap of 16 it is about 1.67, which the rail clip maps
		// to 0.8 + 0.4*1.67, about 1.47.
		float f = (float) speed.len()*8/76.8f, v = f;
		
		if(settings.clipName.equals(RAILS))
			f = 0.8f + 0.4f*f;
		
		// The loop's frequency is the highest over all carts, while volume adds up each cart's
		// share.
		if(first || f > settings.frequency)
			settings.frequency = f;
		
		if(v > 0)
			settings.volume += (float) Audio.getAttenuation(pos, Math.pow(v/2, 0.75));
	}
}
