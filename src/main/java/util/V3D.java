package util;

import java.util.Arrays;

/**
 * A mutable vector of three doubles. Methods that change the vector return it, so calls can be
 * chained; methods named create... and clone() return new vectors. z is up, angles are in radians
 * and cross products are right-handed (X cross Y is Z).
 */
public class V3D{
	/**
	 * Shared unit and zero vectors. They must never be changed: clone them to get a vector to
	 * modify. testStandardVectors checks that they still hold their values.
	 */
	public static final V3D X=new V3D(1,0,0),Y=new V3D(0,1,0),Z=new V3D(0,0,1),ZERO=new V3D(0,0,0);
	/** The components x, y and z. */
	public final double[]p=new double[3];

	public V3D(){
	}
	public V3D(final double x,final double y,final double z){
		p[0]=x;
		p[1]=y;
		p[2]=z;
	}
	/** Reads three components from the array, starting at offset. */
	public V3D(final float[]src,final int offset){
		p[0]=src[offset];
		p[1]=src[offset+1];
		p[2]=src[offset+2];
	}
	/** Reads three components from the array, starting at offset. */
	public V3D(final byte[]src,final int offset){
		p[0]=src[offset];
		p[1]=src[offset+1];
		p[2]=src[offset+2];
	}
	/** Returns true if X, Y, Z and ZERO still hold their values. */
	public static boolean testStandardVectors(){
		return X.p[0]==1&&X.p[1]==0&&X.p[2]==0
				&&Y.p[0]==0&&Y.p[1]==1&&Y.p[2]==0
				&&Z.p[0]==0&&Z.p[1]==0&&Z.p[2]==1
				&&ZERO.p[0]==0&&ZERO.p[1]==0&&ZERO.p[2]==0;
	}
	/** A new unit vector in a random direction. Cheaper than unitRandom, but the directions are not quite uniform. */
	public static V3D fastRandom(){
		final V3D v=new V3D(Math.random()*2-1,Math.random()*2-1,Math.random()*2-1);
		// A zero vector has no direction, so draw again.
		return v.isZero()?fastRandom():v.normalize();
	}
	/** A new unit vector in a uniformly distributed random direction. */
	public static V3D unitRandom(){
		final double z=Math.random()*2-1,a=Math.random()*Math.PI*2,r=Math.sqrt(1-z*z);
		return new V3D(r*Math.cos(a),r*Math.sin(a),z);
	}
	/** A new vector in a random direction whose manhattan length (|x|+|y|+|z|) is 1. */
	public static V3D manhattanRandom(){
		final V3D v=new V3D(Math.random()*2-1,Math.random()*2-1,Math.random()*2-1);
		final double l=v.manLen();
		return l==0?manhattanRandom():v.multiply(1/l);
	}

	public double x(){
		return p[0];
	}
	public double y(){
		return p[1];
	}
	public double z(){
		return p[2];
	}
	public V3D x(final double x){
		p[0]=x;
		return this;
	}
	public V3D y(final double y){
		p[1]=y;
		return this;
	}
	public V3D z(final double z){
		p[2]=z;
		return this;
	}
	public V3D set(final double x,final double y,final double z){
		p[0]=x;
		p[1]=y;
		p[2]=z;
		return this;
	}
	public V3D set(final V3D v){
		p[0]=v.p[0];
		p[1]=v.p[1];
		p[2]=v.p[2];
		return this;
	}
	/** Copies the first three values of the array. */
	public V3D set(final float[]v){
		p[0]=v[0];
		p[1]=v[1];
		p[2]=v[2];
		return this;
	}
	public V3D add(final double x,final double y,final double z){
		p[0]+=x;
		p[1]+=y;
		p[2]+=z;
		return this;
	}
	public V3D add(final V3D v){
		p[0]+=v.p[0];
		p[1]+=v.p[1];
		p[2]+=v.p[2];
		return this;
	}
	/** Adds v times factor to this vector. */
	public V3D add(final V3D v,final double factor){
		p[0]+=v.p[0]*factor;
		p[1]+=v.p[1]*factor;
		p[2]+=v.p[2]*factor;
		return this;
	}
	public V3D sub(final V3D v){
		p[0]-=v.p[0];
		p[1]-=v.p[1];
		p[2]-=v.p[2];
		return this;
	}
	public V3D multiply(final double factor){
		p[0]*=factor;
		p[1]*=factor;
		p[2]*=factor;
		return this;
	}
	/** Multiplies each component by its own factor. */
	public V3D multiply(final double x,final double y,final double z){
		p[0]*=x;
		p[1]*=y;
		p[2]*=z;
		return this;
	}
	/**
	 * Scales the vector to length 1. A zero vector stays zero (e.g. a tail link made at its parent's
	 * position, TailLink.mkNext, has no direction yet).
	 */
	public V3D normalize(){
		final double l=len();
		return l==0?this:multiply(1/l);
	}
	/** Negates the vector. */
	public V3D reverse(){
		p[0]=-p[0];
		p[1]=-p[1];
		p[2]=-p[2];
		return this;
	}
	/** Moves this vector toward v: factor 0 keeps it, 1 makes it equal to v. */
	public V3D makeAverage(final V3D v,final double factor){
		p[0]+=(v.p[0]-p[0])*factor;
		p[1]+=(v.p[1]-p[1])*factor;
		p[2]+=(v.p[2]-p[2])*factor;
		return this;
	}
	/**
	 * Moves this vector toward target by at most step; it becomes target if that is closer than step
	 * or equal to it (a negative step has no direction to push away in then).
	 */
	public V3D accelerateTowards(final V3D target,final double step){
		final double dx=target.p[0]-p[0],dy=target.p[1]-p[1],dz=target.p[2]-p[2];
		final double d=Math.sqrt(dx*dx+dy*dy+dz*dz);
		if(d<=step||d==0)
			return set(target);
		return add(dx*step/d,dy*step/d,dz*step/d);
	}
	/**
	 * Changes the length by amount, keeping the direction. A negative amount slows down, but never
	 * past zero.
	 */
	public V3D accelerate(final double amount){
		final double l=len();
		if(l==0)
			return this;
		return multiply(Math.max(0,l+amount)/l);
	}
	/** Sets this vector to a cross b. */
	public V3D setCross(final V3D a,final V3D b){
		return set(a.p[1]*b.p[2]-a.p[2]*b.p[1],
				a.p[2]*b.p[0]-a.p[0]*b.p[2],
				a.p[0]*b.p[1]-a.p[1]*b.p[0]);
	}
	/** Sets this vector to this cross v. */
	public V3D setCross(final V3D v){
		return setCross(this,v);
	}
	/** Returns a new vector, this cross v. */
	public V3D createCross(final V3D v){
		return new V3D().setCross(this,v);
	}
	/**
	 * Returns the unit normal of the triangle (this, b, c): (c-this) cross (b-this). This is the
	 * normal that SphereEntity.collisionTriangle derives from the same three points.
	 */
	public V3D createNormal(final V3D b,final V3D c){
		return c.clone().sub(this).setCross(b.clone().sub(this)).normalize();
	}
	/**
	 * Sets this vector to to-from with its component along axis removed.
	 */
	public V3D setFromToOrthogonal(final V3D from,final V3D to,final V3D axis){
		set(to).sub(from);
		return add(axis,-dot(axis)/axis.sqLen());
	}
	/** Sets this vector to m times this vector, where m is a 3x3 matrix indexed [row][column]. */
	public V3D postMultiply(final float[][]m){
		return set(m[0][0]*p[0]+m[0][1]*p[1]+m[0][2]*p[2],
				m[1][0]*p[0]+m[1][1]*p[1]+m[1][2]*p[2],
				m[2][0]*p[0]+m[2][1]*p[1]+m[2][2]*p[2]);
	}

	public double dot(final V3D v){
		return p[0]*v.p[0]+p[1]*v.p[1]+p[2]*v.p[2];
	}
	public double dot(final double x,final double y,final double z){
		return p[0]*x+p[1]*y+p[2]*z;
	}
	public double len(){
		return Math.sqrt(sqLen());
	}
	public double sqLen(){
		return p[0]*p[0]+p[1]*p[1]+p[2]*p[2];
	}
	/** The manhattan length, |x|+|y|+|z|. */
	public double manLen(){
		return Math.abs(p[0])+Math.abs(p[1])+Math.abs(p[2]);
	}
	public double distance(final V3D v){
		return Math.sqrt(sqDistance(v));
	}
	public double sqDistance(final V3D v){
		final double dx=p[0]-v.p[0],dy=p[1]-v.p[1],dz=p[2]-v.p[2];
		return dx*dx+dy*dy+dz*dz;
	}
	/**
	 * The distance between this point and point, measured in the plane with the given normal: the
	 * part of the difference along normal is left out. With V3D.Z this is the horizontal distance.
	 */
	public double distancePlane(final V3D point,final V3D normal){
		final double dx=p[0]-point.p[0],dy=p[1]-point.p[1],dz=p[2]-point.p[2];
		final double f=(dx*normal.p[0]+dy*normal.p[1]+dz*normal.p[2])/normal.sqLen();
		final double ox=dx-normal.p[0]*f,oy=dy-normal.p[1]*f,oz=dz-normal.p[2]*f;
		return Math.sqrt(ox*ox+oy*oy+oz*oz);
	}
	/** The angle between this vector and v in radians, 0 to pi. */
	public double angle(final V3D v){
		final double c=dot(v)/Math.sqrt(sqLen()*v.sqLen());
		return Math.acos(Math.max(-1,Math.min(1,c)));
	}
	public boolean isZero(){
		return p[0]==0&&p[1]==0&&p[2]==0;
	}
	/**
	 * Whether this vector and v are parallel (or opposite), so that their cross product is zero up
	 * to rounding. A zero vector is a multiple of every vector.
	 */
	public boolean isMultipleOf(final V3D v){
		final double cx=p[1]*v.p[2]-p[2]*v.p[1],cy=p[2]*v.p[0]-p[0]*v.p[2],cz=p[0]*v.p[1]-p[1]*v.p[0];
		return cx*cx+cy*cy+cz*cz<=1e-20*sqLen()*v.sqLen();
	}
	/** Returns the components as a new float[3]. */
	public float[]toFloat(){
		return new float[]{(float)p[0],(float)p[1],(float)p[2]};
	}
	/** Writes the components into dst, starting at offset. */
	public void toFloat(final float[]dst,final int offset){
		dst[offset]=(float)p[0];
		dst[offset+1]=(float)p[1];
		dst[offset+2]=(float)p[2];
	}
	@Override
	public V3D clone(){
		return new V3D(p[0],p[1],p[2]);
	}
	/** Equal components. Used as a map key (World's ground cache), so a key must not be changed while in a map. */
	@Override
	public boolean equals(final Object o){
		return o instanceof V3D&&Arrays.equals(p,((V3D)o).p);
	}
	@Override
	public int hashCode(){
		return Arrays.hashCode(p);
	}
	@Override
	public String toString(){
		return "("+p[0]+", "+p[1]+", "+p[2]+")";
	}
}
