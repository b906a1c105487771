/*
 * Simulates a chain of small sphere links trailing a parent object and, when an armature is given,
 * poses one bone per link from it. The constructor builds the whole chain recursively through
 * mkNext, filling the shared tail array and linking prev and next. stringPhysics applies wind,
 * turbulence and a length constraint, and collide pushes links out of geometry. updateBone turns
 * each link's position and smoothed axes into its bone's transform.
 */
package game;

import com.jogamp.opengl.GL2;

import graphics.Armature;
import graphics.Bone;
import graphics.GFX;

import main.Main;

import util.Calc;
import util.V3D;

public class TailLink extends SphereEntity {
	
	/**
	 * Drag factor for the wind pull in stringPhysics; collide uses frict instead.
	 */
	public final double friction = Main.airResistance*2;

	public final int tailIndex;
	public Bone tailBone;
	public final boolean forwardFacing;
	public SphereEntity prev, next,/**the entity the tail hangs from*/parentObject;
	public double collisionHardness;
	public V3D c1, c2, c3;
	double maxDist, scaleMultiplier;
	public final boolean fixedDistance;
	
	public TailLink(V3D pos, int index, TailLink[] tail, int depth, double maxDist, double radius, double scaleMultiplier, Armature tailArmature, String boneRootName, SphereEntity parent, boolean forwardFacing, boolean fixedDistance) {
		super(pos, depth);
		// Initial frame: z is copied from the parent, y points from the parent to this link, x = y
		// × z, and then y is recomputed perpendicular to both.
		z.set(parent.z);
		y.set(pos).sub(parent.pos);
		x.setCross(y, z).normalize();
		y.setCross(z, x);
		mass = 0.0001;
		if(index == 0) {
			gravity = V3D.ZERO;
		}
		c1 = new V3D();
		c3 = new V3D();
		c2 = new V3D();
		visible = false;
		this.radius = radius;
		distTolerance = 0;
		frict = 0.2f;
		prev = null;
		next = null;
		parentObject = parent;
		this.forwardFacing = forwardFacing;
		this.fixedDistance = fixedDistance;
		this.maxDist = maxDist;
		this.scaleMultiplier = scaleMultiplier;
		if (tailArmature != null) {
			if (boneRootName.endsWith("#")) {
				// a trailing '#' binds only the first link, to the bone named without it
				tailBone = (index == 0 ? tailArmature.getBone(boneRootName.substring(0, boneRootName.length() - 1))
						: null);
			} else {
				tailBone = tailArmature.getBone(boneRootName + index);
			}
		} else {
			tailBone = null;
		}
		tailIndex = index;
		tail[index] = this;
		// tail[index] is filled before recursing. Each constructor adds the next link one unit
		// further along the parent-to-link direction and one depth lower, so a length-4 array ends
		// up holding links 0 to 3.
		if (tailIndex + 1 < tail.length) {
			next = mkNext(tail, tailArmature, boneRootName, parent);
			((TailLink) next).prev = this;
		}
	}

	protected TailLink mkNext(TailLink[] tail, Armature tailArmature, String boneRootName, SphereEntity parent) {
		return new TailLink(pos.clone().add(pos.clone().sub(parent.pos).normalize()), tailIndex + 1, tail,
				(getDepth() - 1), maxDist, radius, scaleMultiplier, tailArmature, boneRootName, parent, forwardFacing,
				fixedDistance);
	}
	
	public void step() {
		super.step();
	}
	
	public void endStep(){
	}
	
	public void stringPhysics() {
		if(prev != null && prev instanceof TailLink) {
			//wind force
			V3D zero = gameState.getWorld().wind(pos);
			speed.accelerateTowards(zero, speed.sqDistance(zero)*friction*2.); 
			//turbulence from wind
			double c = (tailIndex*Math.max(0, speed.sqDistance(zero)*0.33 + speed.sqLen()*0.67 - 8)/48);
			speed.add((Math.pow(Math.random()-0.5,3)*c),(Math.pow(Math.random()-0.5,3)*c),(Math.pow(Math.random()-0.5,3)*c));
			//link following the one attached to the parent object: only this link's speed is corrected
			if (((TailLink) prev).prev == parentObject) {
				V3D offset = pos.clone().sub(prev.pos);
				double dist = offset.len();
				if(dist > maxDist||fixedDistance) {//limit to fixed tail length
					V3D normal = (dist>0.001)?(offset.clone().multiply(1.0/dist)):(prev.x);
					pos.set(prev.pos).add(normal, maxDist);
					double spD = speed.dot(normal);
					speed.add(normal, -spD*0.5);
				}
			} else { //for free tail links
				V3D offset = pos.clone().sub(prev.pos);
				double dist = offset.len();
				// The link is put back at maxDist (on every step when fixedDistance is set), loses
				// 75% of its speed along the link relative to prev, and passes 20% of it on to
				// prev.
				if(dist > maxDist||fixedDistance) {
					V3D normal = (dist>0.001)?(offset.clone().multiply(1.0/dist)):(prev.x);
					pos.set(prev.pos).add(normal, maxDist);
					V3D speedDiff = speed.clone().sub(prev.speed);
					double spD = speedDiff.dot(normal);
					speed.add(normal, -spD*0.75);
					prev.speed.add(normal, spD*0.2);
				}
				speed.makeAverage(prev.speed, 0.1);
			}
		}else{
			// A link with no TailLink before it, such as link 0, has no motion of its own: it
			// copies prev's speed or stops.
			speed.set((prev == null) ? (V3D.ZERO) : (prev.speed));
		}
		if(speed.sqLen() > 1e6)//speed cap; 10^3
			speed.multiply(1e3/speed.len());
	}
	
	public void updateBone(float interp) {
		if(tailBone != null) {
			// Bone position is the link's offset from the parent divided by the parent's scale.
			// The next line reads next.pos, so a link with a bound bone needs a next link.
			tailBone.currentPosition = c3.set(pos).sub(parentObject.pos).multiply(1.0/parentObject.scale).toFloat();
			c3.set(next.pos).sub(pos).multiply(forwardFacing ? -1 : 1).normalize();
			if(Double.isInfinite(y.x())||Double.isNaN(y.x())) {
				y.set(c3);
			}else
				y.makeAverage(c3, interp);
			double d1;
			if(prev != null && prev instanceof TailLink) {
				c3.set(c3.set(prev.z).add(prev.y, 0.25).add(parentObject.z, 2/tailIndex));
				d1 = 0.25;
			}else {
				c3.set(parentObject.z); d1 = 0.5;
			}
			if(Double.isInfinite(z.x())||Double.isNaN(z.x())) {
				z.set(c3);
			}else
				z.makeAverage(c3, d1);
			// x and z are rebuilt perpendicular to y and normalized before scaleMultiplier scales
			// them, so only x and z carry that factor.
			x.setCross(y, z);
			x.normalize();
			z.setCross(x, y);
			z.normalize();
			x.multiply(scaleMultiplier);
			z.multiply(scaleMultiplier);
			mapTo(tailBone);
			Calc.transpose3Opt(tailBone.units);
		}
	}
	
	protected void mapTo(Bone b) {
		b.units[0] = x.toFloat();
		b.units[1] = y.toFloat();
		b.units[2] = z.toFloat();
	}

	public void render() {
		GL2 gl = GFX.gl;
		gl.glColor4f(1, 1, 1, 0.25f);
		gl.glPushMatrix();
		gl.glTranslated(pos.x(), pos.y(), pos.z());
		gl.glScaled(radius, radius, radius);
		GFX.unitSphere1.render();
		gl.glPopMatrix();
		if(next != null) {
			gl.glBegin(GL2.GL_LINE_STRIP);
			gl.glVertex3d(pos.x(), pos.y(), pos.z());
			gl.glVertex3d(next.pos.x(), next.pos.y(), next.pos.z());
			gl.glEnd();
		}
	}
	
	public void collide(Entity geometry, V3D referencePoint, V3D referenceSpeed, V3D normal, double spin, double referenceRadius, double friction, int soundParam, byte topologyLevel, byte passIndex) {
		// Acts only on overlap. pos is averaged toward the touching point along normal. If the
		// link was closing on the surface (d2 > 0), a quarter of that closing speed is added back
		// along normal, and friction pulls the speed toward the geometry's.
		if(referencePoint.distance(pos) < radius + referenceRadius) {
			restSpeed.set(referenceSpeed);
			double d2 = -normal.dot(c3.set(speed).add(referenceSpeed, -1));
			pos.makeAverage(referencePoint.clone().add(normal, referenceRadius+radius),1.);
			if(d2 > 0) {
				speed.add(normal, d2*0.25);
				speed.accelerateTowards(restSpeed, friction*frict);
			}
		}
	}
	
	/**
	 * Keeps the physics but writes y to the bone's third axis. Modes 0 to 2 pick which of x and z
	 * fill the first two axes and which one is reversed; any other value takes the last branch.
	 */
	public static class ZAligned extends TailLink {
		
		public int mode = 0;

		public ZAligned(V3D pos, int index, TailLink[] tail, int depth, double maxDist, double radius, double scaleMultiplier, Armature tailArmature, String boneRootName, SphereEntity parent, boolean forwardFacing, boolean fixedDistance) {
			super(pos, index, tail, depth, maxDist, radius, scaleMultiplier, tailArmature, boneRootName, parent, forwardFacing, fixedDistance);
		}

		protected TailLink mkNext(TailLink[] tail, Armature tailArmature, String boneRootName, SphereEntity parent) {
			return new ZAligned(pos.clone().add(pos.clone().sub(parent.pos).normalize()), tailIndex + 1, tail, getDepth() - 1, maxDist, radius, scaleMultiplier, tailArmature, boneRootName, parent, forwardFacing, fixedDistance);
		}
		
		protected void mapTo(Bone b) {
			if (mode == 0) {
				b.units[0] = x.clone().reverse().toFloat();
				b.units[1] = z.toFloat();
			} else if(mode == 1){
				b.units[0] = z.clone().reverse().toFloat();
				b.units[1] = x.toFloat();
			}
			else if(mode == 2){
				b.units[0] = x.toFloat();
				b.units[1] = z.clone().reverse().toFloat();
			}else {
				b.units[0] = z.toFloat();
				b.units[1] = x.clone().reverse().toFloat();
			}
			b.units[2] = y.toFloat();
		}
	}
	
	public void updatePosition(double x, double y, double z) {
		// Speed becomes the displacement from the old position, so a link moved by hand keeps that
		// velocity in the physics.
		speed.x(x-pos.x());
		speed.y(y-pos.y());
		speed.z(z-pos.z());
		pos.x(x);
		pos.y(y);
		pos.z(z);
	}
	
}
