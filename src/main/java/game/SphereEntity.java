package game;

import com.jogamp.opengl.GL2;

import graphics.GFX;

import main.Main;

import util.Calc;
import util.V3D;

/**
 * A sphere with its own local axes x, y, z. Triangle and rounded-cylinder contacts are reduced to
 * a ball contact in collisionBall, which hands the response to collide.
 */
public class SphereEntity extends Entity{
	
	/**Determines the depth of the surface of an object where an intersection occurs.
	 * <br>LEVEL_FACE means the intersection is in the interior of a face
	 * <br>LEVEL_EDGE means the intersection point is on the edge between two faces. 
	 * <br>LEVEL_VERTEX means the intersection point is on a vertex, where at least 3 faces meet
	 * <br>NON_TERRAIN means the intersection point does not lie on a terrain-like surface */
	public static final byte LEVEL_FACE = 0, LEVEL_EDGE = 1, LEVEL_VERTEX = 2, NON_TERRAIN = -1;
	/**a coordinate system X-, Y- and Z-axis describing the object's orientation*/
	public V3D x, y, z, restSpeed = new V3D(), c0 = new V3D();
	/**If an entity doesn't collide immediately when it is supposed to but only when it is within a certain
	 * distance, this tolerance is added to the distance between the entity and the colliding object when 
	 * checking ball collisions. It should usually be 0.*/
	public double radius, distTolerance;
	/**This value is 1 if the SphereEntity is touching a legal ground, and 0 if it is not*/
	public float gnd = 0;
	/**The force of this entity's friction against another object is given by the product of both entity's
	 * coefficients of friction*/
	public double frict;
	/**This acceleration is added to the entity's speed every step*/
	public V3D gravity;
	/**The uniform scaling of this object when rendered*/
	public float scale;
	/**The mass of this entity*/
	public double mass;
	/**This value is incremented by the normal speed of every collision that pushes this entity*/
	public double normalLog;
	
	//c'tors
	public SphereEntity(V3D pos0){
		this(pos0, 1610579966);
	}
	public SphereEntity(V3D pos0, int addLevels){
		super(pos0, addLevels);
		// The local axes start as the world axes. collide re-orients them to the contact normal.
		x = new V3D(1, 0, 0);
		y = new V3D(0, 1, 0);
		z = new V3D(0, 0, 1);
		//mass of a normal item
		mass = 1;
		frict = 1;
		normalLog=0;
		distTolerance = 0;
		radius = 16;
		// scale is copied from the radius only here, so changing radius later does not change the
		// rendered size.
		scale = (float)radius;
		// This assigns the reference, so changing this vector in place also changes Main.gravity.
		gravity = Main.gravity;
	}
	
	@Override
	public void step(){
		// super.step() runs before gravity is added, so this step's gravity is only applied in a
		// later step.
		super.step();
		speed.add(gravity);
	}
	@Override
	public void endStep(){
		
	}
	@Override
	public void render(){
		GL2 gl=GFX.gl;
		gl.glColor4fv(color, 0);
		gl.glPushMatrix();
			gl.glTranslated(pos.x(), pos.y(), pos.z());
			// The unit sphere is scaled by scale, not radius, so the drawn size can differ from
			// the collision size.
			gl.glScaled(scale, scale, scale);
			GFX.unitSphere2.render();
		gl.glPopMatrix();
	}
	
	/**This method effectively collides the {@code SphereEntity} with the given collision geometry
	 * @param geometry
	 * @param referencePoint a representative point of the collision geometry (for example, the center of the sphere)
	 * @param referenceSpeed a representative speed for the collision geometry (for example, the speed of the
	 * sphere's center)
	 * @param normal A normal vector representing the orientation of the collision geometry's surface.
	 * @param spin
	 * @param referenceRadius The radius of the given object
	 * @param friction
	 * @param soundParam */
	public void collide(Entity geometry, V3D referencePoint, V3D referenceSpeed, V3D normal, double spin, double referenceRadius, double friction, int soundParam, byte levelOfDetail, byte currentPassIndex){
		// Keeps the geometry's own speed before the parameter is reused for relative speed. It is
		// the target of the friction pull and the value stored in restSpeed.
		V3D rest = referenceSpeed.clone();
		// From here on referenceSpeed is this entity's speed relative to the geometry. The clone
		// keeps speed itself unchanged.
		referenceSpeed = speed.clone().sub(referenceSpeed);
		
		//speed of this entity towards the surface, relative to the collision geometry
		double normalSpeed = -normal.dot(referenceSpeed);
		
		{
			//move the entity out of the collision geometry
			pos = referencePoint.clone().add(normal, referenceRadius + radius);
			// Only approaching speed is logged, while the next step also cancels a receding normal
			// speed, so the relative normal component always ends at zero.
			if(normalSpeed > 0){
				normalLog += normalSpeed;
			}
			
			//remove the relative normal speed
			speed.add(normal, normalSpeed);
		}
		
		// This length is the tangential slip only, because the normal component is removed from
		// referenceSpeed first.
		referenceSpeed.add(normal, normalSpeed);
		double slipSpeed = referenceSpeed.len();
		// Pass -1 (an attack against an AttackTarget) never re-orients the entity or sets gnd.
		if(currentPassIndex != -1){
			//fix orientation of slipping avatar or avatar in touch w/ slipping collGeom
			if( (slipSpeed > 0 || !z.equals(normal)) && (gnd<1 || normal.z() > z.z()) ){
				//update orientation to the normal
				restSpeed.set(rest);
				z.set(normal);
				//adjust tangential vectors
				if(slipSpeed < 0.02){
					//do cross product twice to find the tangential vectors
					if(x.isMultipleOf(z)){
						//x and z are parallel, so y is used as the starting axis
						x.setCross(y, z);
						// Normalizing the middle vector makes the last cross product unit length
						// too, given a unit z.
						y.setCross(z, x).normalize();
						x.setCross(y, z);
					}else{
						y.setCross(z, x);
						x.setCross(y, z).normalize();
						y.setCross(z, x);
					}
				}else{
					//set x to slip direction => y now correct
					x = referenceSpeed.clone().multiply(1/slipSpeed);
					y.setCross(z, x);
				}
				//rotate local axes according to the object's spin
				if(spin != 0){
					double cosSpin = Math.cos(spin);
					double minusSinSpin = -Math.sin(spin);
					c0.set(x);
					x.multiply(cosSpin).add(y, minusSinSpin);
					y.multiply(cosSpin).add(c0, -minusSinSpin);
				}
			}
			// Set for every pass except -1, even when the orientation was left unchanged.
			gnd = 1;
		}
		/*The speed of the reference object is used, and this SphereEntity is accelerated towards it,
		 * depending on the normal speed and both friction coefficients. */
		speed.accelerateTowards(rest, normalSpeed * friction * frict);
	}
	/**This method checks if this {@code SphereEntity} collides with the given collision sphere, and if
	 * this is the case, updates the {@code SphereEntity}'s speed.
	 * @param geometry The {@code Entity} providing the collision shape.
	 * @param collSpherePos The collision sphere's center's position
	 * @param collSphereRadius The collision sphere's radius
	 * @param collSphereSpeed The collision sphere's center's speed
	 * @param collisionNormal The normal of the collision point
	 * (May be {@code null})
	 * @param friction the friction coefficient of the colliding object
	 * @param soundParam
	 * @param performMove
	 * @param currentPassIndex metadata describing the type of collision that is underway.
	 * <br/>0 is the first collision in an attack collision process.
	 * <br/>1 is any following collision in an attack collision process caused by the object itself.
	 * <br/>2 describes other movement.
	 * <br/>-1 is an attack against an AttackTarget.
	 * @return */
	public boolean collisionBall(Entity geometry, V3D collSpherePos, double collSphereRadius, V3D collSphereSpeed, V3D collisionNormal, double friction, int soundParam, boolean performMove, byte levelOfDetail, byte currentPassIndex){
		// daff points from the sphere center to this entity. A zero offset is replaced by an
		// upward vector so the division by its length is defined.
		V3D daff = pos.clone().sub(collSpherePos);
		if(daff.isZero()){
			//use an upward collision normal
			daff.set(0,0,1);
		}
		double dist = daff.len();
		daff.multiply(1/dist);
		boolean testWithSpeed = ( currentPassIndex == 0 || currentPassIndex == -1 );
		// Hits within both radii plus tolerance plus closing speed. The closing speed is clamped
		// to 0 unless the pass is 0 or -1. For example, radii 16 + 8 and closing speed 3 reach 27
		// on pass 0 but only 24 on pass 2.
		if(dist <= collSphereRadius + radius + getDistTolerance(daff, levelOfDetail, currentPassIndex) + Calc.limit(collSphereSpeed.clone().sub(speed).dot(daff), 0, testWithSpeed ? Double.MAX_VALUE : 0)){
			// Flipping to the given normal's side pushes the entity out on that side even when its
			// center is behind the surface.
			if(collisionNormal != null && collisionNormal.dot(daff) < 0){
				//the collision normal must point to the same side as the given normal
				daff.multiply(-1);
			}
			// With performMove false this only detects the contact.
			if(performMove){
				collide(geometry, collSpherePos, collSphereSpeed, daff, 0, collSphereRadius, friction, soundParam, levelOfDetail, currentPassIndex);
			}
			return true;
		}
		return false;
	}
	/**same as collisionBall(Ball, ...), only this time the spin of the ball is considered
	 * @param geometry
	 * @param collSpherePos The collision sphere's center's position
	 * @param collSphereRadius The collision sphere's radius
	 * @param collSphereSpeed The collision sphere's center's speed
	 * @param collisionNormal The normal of the collision point
	 * @param friction the friction coefficient of the colliding object
	 * @param soundParam
	 * @param spinAxis
	 * @param spin
	 * @param performMove
	 * @param currentPassIndex metadata describing the type of collision that is underway.
	 * <br/>0 is the first collision in an attack collision process.
	 * <br/>1 is any following collision in an attack collision process caused by the object itself.
	 * <br/>2 describes other movement.
	 * <br/>-1 is an attack against an AttackTarget.
	 * @return */
	public boolean collisionBall(Entity geometry, V3D collSpherePos, double collSphereRadius, V3D collSphereSpeed, V3D collisionNormal, double friction, int soundParam, V3D spinAxis, double spin, boolean performMove, byte levelOfDetail, byte currentPassIndex){
		V3D daff = pos.clone().sub(collSpherePos);
		if(daff.isZero()){
			//use an upward collision normal
			daff.set(0,0,1);
		}
		double dist = daff.len();
		daff.multiply(1/dist);
		boolean testWithSpeed = ( currentPassIndex == 0 || currentPassIndex == -1 );
		if(dist <= collSphereRadius + radius + getDistTolerance(daff, levelOfDetail, currentPassIndex) + Calc.limit(collSphereSpeed.clone().sub(speed).dot(daff), 0, testWithSpeed ? Double.MAX_VALUE : 0)){
			if(collisionNormal != null && collisionNormal.dot(daff) < 0){
				daff.multiply(-1);
			}
			if(performMove){
				// spinAxis is only read when spin is non-zero. The no-spin triangle overload
				// passes null with spin 0.
				collide(geometry, collSpherePos, collSphereSpeed, daff, spin == 0 ? 0 : spin * spinAxis.dot(daff), collSphereRadius, friction, soundParam, levelOfDetail, currentPassIndex);
			}
			return true;
		}
		return false;
	}
	
	/**sphere to sphere collisions are always symmetrical and have no soundParam, thus
	* here both sphere entities have the same speed simultaneously changed
	 * @param s */
	public boolean collisionSphereEntity(SphereEntity s){
		//no normals needed here, simply unitize a vector directing from one sphereEntity to the other
		V3D collNor = pos.clone().sub(s.pos);
		double dist = collNor.len();
		// collNor points from s to this entity, so approachSpeed is positive while they close in.
		collNor.multiply(1/dist);
		double approachSpeed = s.speed.clone().sub(speed).dot(collNor);
		if(dist <= s.radius + radius + approachSpeed){
			// weight is the share of the correction taken by s. A weight of 1 leaves this entity
			// in place. Equal masses give 0.5. Masses 1 and 3 give about 0.17, so the lighter
			// entity takes about 83 percent.
			double weight;
			if(mass == 0){
				weight = 1;
			}else if(s.mass == 0){
				weight = 0;
			}else if(s.mass > mass){
				weight = 0.5*mass/s.mass;
			}else{
				weight = 1-0.5*s.mass/mass;
			}
			// Both sides must accept the contact. If this entity declines, s.sphereEntityCollide
			// is never called.
			boolean ok = sphereEntityCollide(s) && s.sphereEntityCollide(this);
			if(ok){
				V3D centerPos = pos.clone().multiply(weight).add(s.pos, 1-weight);
				pos.set(centerPos).add(collNor, (s.radius+radius)*(1-weight));
				s.pos.set(centerPos).add(collNor, -(s.radius+radius)*weight);
				// Both changes together cancel the full approach speed, split by weight.
				speed.add(collNor, approachSpeed * (1-weight));
				s.speed.add(collNor, -approachSpeed * weight);
			}
			/*this might be wrong because entity-entity collision doesn't take into account speed and rigidity of object*/
			return ok;
		}
		return false;
	}
	/**This method is useful if an object has detailled sphereEntity collision against particular other
	 * sphere entities but not others, i.e. it collides against any sphereEntity and the further collision
	 * resolution (such as collisionSphereEntity(SphereEntity)) is supposed to take place based on
	 * the other sphereEntity's type.
	 * @param s
	 * @return {@code true} if this colliding SphereEntity reacts to the colliding with the given SphereEntity */
	public boolean sphereEntityCollide(SphereEntity s){
		return true;
	}
	/**This method provides an option to extend the reach of {@code SphereEntity}'s collision detection. It
	 * supplies an additional distance in the respective normal direction at which collisions are allowed.
	 * @param collisionNormal - One of the normals of the object this {@code SphereEntity} is colliding with.
	 * @param levelOfDetail the topology level of the detected collision surface ({@code LEVEL_FACE},
	 * {@code LEVEL_EDGE}, {@code LEVEL_VERTEX} or {@code NON_TERRAIN}).
	 * @param currentPassIndex metadata describing the type of collision that is underway.
	 * <br/>0 is the first collision in an attack collision process.
	 * <br/>1 is any following collision in an attack collision process caused by the object itself.
	 * <br/>2 describes other movement.
	 * <br/>-1 is an attack against an AttackTarget.
	 * @return */
	protected double getDistTolerance(V3D collisionNormal, byte levelOfDetail, byte currentPassIndex){
		return distTolerance;
	}
	/**Collides this {@code SphereEntity} with a triangle, without spin.
	 * <br> NOTE: collisionNormal must not have a different direction than displacement*/
	public boolean collisionTriangle(Entity geometry, V3D geomP1, V3D geomS1, V3D geomP2, V3D geomS2, V3D geomP3, V3D geomS3,
			V3D collisionNormal, boolean isGround, double friction, int soundParam, boolean performMove,
			byte currentPassIndex){
		return collisionTriangle(geometry, geomP1, geomS1, geomP2, geomS2, geomP3, geomS3,
				collisionNormal, isGround, friction, soundParam, null, 0, performMove, currentPassIndex);
	}
	/**Collides this {@code SphereEntity} with a triangle by colliding it with the closest point of the triangle.
	 * <br> NOTE: collisionNormal must not have a different direction than displacement
	 * @param geometry
	 * @param geomP1
	 * @param geomS1
	 * @param geomP2
	 * @param geomS2
	 * @param geomP3
	 * @param geomS3
	 * @param collisionNormal
	 * @param isGround
	 * @param friction
	 * @param soundParam
	 * @param spinAxis
	 * @param spin
	 * @param performMove
	 * @param currentPassIndex
	 * @return */
	public boolean collisionTriangle(Entity geometry, V3D geomP1, V3D geomS1, V3D geomP2, V3D geomS2, V3D geomP3, V3D geomS3, V3D collisionNormal, boolean isGround, double friction, int soundParam, V3D spinAxis, double spin, boolean performMove, byte currentPassIndex){
		V3D v1 = geomP3.clone().sub(geomP1), v2 = geomP2.clone().sub(geomP1);
		double len1 = v1.sqLen(), len2 = v2.sqLen(), u, v;
		V3D collisionCenter, speedToCompareToo;
		if(collisionNormal == null){
			// c0 serves as a scratch normal whose side follows the vertex winding.
			c0.setCross(v1, v2).normalize();
			collisionNormal = c0;
		}
		//v3Int is the projection of the position onto the plane, relative to geomP1
		V3D v3Int = pos.clone().sub(geomP1), pointOnPlane;
		{
			//get the intersection point which is just along the surface normal
			double normalDistIn = collisionNormal.dot(v3Int);
			pointOnPlane = pos.clone().add(collisionNormal, -normalDistIn);
			v3Int.set(pointOnPlane).sub(geomP1);
		}
		//calculate baryzentric coordinates of the collision point
		{
			// Solves pointOnPlane = geomP1 + u*v1 + v*v2, where u weights geomP3 and v weights
			// geomP2. For example, u 0.25 and v 0.5 lie inside and blend the speeds as 0.25 S1 +
			// 0.5 S2 + 0.25 S3.
			double v1v1 = v1.dot(v1), v1v2 = v1.dot(v2), v1v3 = v1.dot(v3Int), v2v2 = v2.dot(v2), v2v3 = v2.dot(v3Int), isct = 1/(v1v1*v2v2-v1v2*v1v2);
				u = (v2v2*v1v3-v1v2*v2v3)*isct;
				v = (v1v1*v2v3-v1v2*v1v3)*isct;
		}
		// A one-element array so that Calc.limit can change the level in place.
		byte[] levelOfDetail = new byte[1];
		//use barycentric coords to find the closest point and its speed
		if(u >= 0 && v >= 0 && u + v <= 1){
			//collide against full face
			speedToCompareToo = geomS1.clone().multiply(1 - u - v).add(geomS2.clone().multiply(v)).add(geomS3.clone().multiply(u));
			collisionCenter = pointOnPlane;
		}else if(v < 0){
			//collide against the edge between geomP1 and geomP3
			levelOfDetail[0]++;
			//edges and vertices are collided from both sides
			isGround = false;
			double factor = Calc.limit(v3Int.dot(v1)/len1, 0, 1, levelOfDetail, LEVEL_FACE);
			speedToCompareToo = geomS1.clone().multiply(1 - factor).add(geomS3.clone().multiply(factor));
			collisionCenter = geomP1.add(v1, factor);
		}else if(u < 0){
			//collide against the edge between geomP1 and geomP2
			levelOfDetail[0]++;
			//edges and vertices are collided from both sides
			isGround = false;
			double factor = Calc.limit(v3Int.dot(v2)/len2, 0, 1, levelOfDetail, LEVEL_FACE);
			speedToCompareToo = geomS1.clone().multiply(1 - factor).add(geomS2.clone().multiply(factor));
			collisionCenter = geomP1.add(v2, factor);
		}else{
			//the only possible case now: u >= 0 && v >= 0 && u + v > 1
			//collide against the edge between geomP2 and geomP3
			levelOfDetail[0]++;
			//edges and vertices are collided from both sides
			isGround = false;
			V3D gVector = geomP3.sub(geomP2);
			double factor = Calc.limit(gVector.dot(pointOnPlane.clone().sub(geomP2))/gVector.sqLen(), 0, 1, levelOfDetail, LEVEL_FACE);
			speedToCompareToo = geomS2.clone().multiply(1 - factor).add(geomS3.clone().multiply(factor));
			collisionCenter = geomP2.add(gVector, factor);
		}
		// Radius 0: the closest point is collided as a point ball.
		return collisionBall(geometry, collisionCenter, 0, speedToCompareToo, isGround ? collisionNormal : null, friction, soundParam, spinAxis, spin, performMove, levelOfDetail[0], currentPassIndex);
	}
	
	/**
	 * 
	 * @return True if collisionBall(...) detected a collision, false otherwise */
	public boolean collisionRoundedCylinder(Entity geometry, V3D c1, V3D sc1, double r1, V3D c2, V3D sc2, double r2,
			double friction, int soundParam, boolean performMove, byte currentPassIndex){
		//the closest point on the axis is collided as a ball whose radius and speed are interpolated between both ends
		double len = c1.distance(c2);
		V3D normal = c2.clone().sub(c1).multiply(1/len);
		// Parameter of the closest axis point, clamped to the segment. For example, r1 10, r2 20
		// and 0.25 give a radius of 12.5.
		double closestTo1 = c0.set(pos).sub(c1).dot(normal) / len;
		if(closestTo1 < 0){
			closestTo1 = 0;
		}
		if(closestTo1 > 1){
			closestTo1 = 1;
		}
		return collisionBall(geometry, c1.clone().add(normal, closestTo1*len), r1 * (1-closestTo1) + r2 * closestTo1, sc1.clone().multiply(1-closestTo1).add(sc2, closestTo1), null, friction, soundParam, performMove, (byte)0, currentPassIndex);
	}

}
