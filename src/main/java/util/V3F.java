package util;

import java.util.Arrays;

/**
 * The float twin of {@link V3D}: a mutable vector of three floats whose changing methods return
 * the vector itself. Same conventions: z is up, cross products are right-handed.
 */
public class V3F{
	/** A shared zero vector. It must never be changed. */
	public static final V3F ZERO=new V3F(0,0,0);
	/** The components x, y and z. */
	public final float[]p=new float[3];

	public V3F(){
	}
	public V3F(final float x,final float y,final float z){
		p[0]=x;
		p[1]=y;
		p[2]=z;
	}
	/** Reads three components from the array, starting at offset. */
	public V3F(final float[]src,final int offset){
		p[0]=src[offset];
		p[1]=src[offset+1];
		p[2]=src[offset+2];
	}
	/** Reads three components from the array, starting at offset. */
	public V3F(final double[]src,final int offset){
		p[0]=(float)src[offset];
		p[1]=(float)src[offset+1];
		p[2]=(float)src[offset+2];
	}

	public float x(){
		return p[0];
	}
	public float y(){
		return p[1];
	}
	public float z(){
		return p[2];
	}
	public V3F x(final float x){
		p[0]=x;
		return this;
	}
	public V3F set(final float x,final float y,final float z){
		p[0]=x;
		p[1]=y;
		p[2]=z;
		return this;
	}
	public V3F set(final V3F v){
		p[0]=v.p[0];
		p[1]=v.p[1];
		p[2]=v.p[2];
		return this;
	}
	/** Copies the first three values of the array. */
	public V3F set(final double[]v){
		p[0]=(float)v[0];
		p[1]=(float)v[1];
		p[2]=(float)v[2];
		return this;
	}
	public V3F add(final float x,final float y,final float z){
		p[0]+=x;
		p[1]+=y;
		p[2]+=z;
		return this;
	}
	public V3F add(final V3F v){
		p[0]+=v.p[0];
		p[1]+=v.p[1];
		p[2]+=v.p[2];
		return this;
	}
	/** Adds v times factor to this vector. */
	public V3F add(final V3F v,final float factor){
		p[0]+=v.p[0]*factor;
		p[1]+=v.p[1]*factor;
		p[2]+=v.p[2]*factor;
		return this;
	}
	/** Adds v, or nothing if v is null. */
	public V3F addAllowNull(final V3F v){
		return v==null?this:add(v);
	}
	public V3F sub(final V3F v){
		p[0]-=v.p[0];
		p[1]-=v.p[1];
		p[2]-=v.p[2];
		return this;
	}
	public V3F multiply(final float factor){
		p[0]*=factor;
		p[1]*=factor;
		p[2]*=factor;
		return this;
	}
	/** Scales the vector to length 1. A zero vector gives NaN components. */
	public V3F normalize(){
		return multiply(1/len());
	}
	/** Negates the vector. */
	public V3F reverse(){
		p[0]=-p[0];
		p[1]=-p[1];
		p[2]=-p[2];
		return this;
	}
	/** Moves this vector toward v: factor 0 keeps it, 1 makes it equal to v. */
	public V3F makeAverage(final V3F v,final float factor){
		p[0]+=(v.p[0]-p[0])*factor;
		p[1]+=(v.p[1]-p[1])*factor;
		p[2]+=(v.p[2]-p[2])*factor;
		return this;
	}
	/** Moves this vector toward target by at most step; it becomes target if that is closer than step. */
	public V3F accelerateTowards(final V3F target,final float step){
		final float dx=target.p[0]-p[0],dy=target.p[1]-p[1],dz=target.p[2]-p[2];
		final float d=(float)Math.sqrt(dx*dx+dy*dy+dz*dz);
		if(d<=step)
			return set(target);
		return add(dx*step/d,dy*step/d,dz*step/d);
	}
	/** Sets this vector to a cross b. */
	public V3F setCross(final V3F a,final V3F b){
		return set(a.p[1]*b.p[2]-a.p[2]*b.p[1],
				a.p[2]*b.p[0]-a.p[0]*b.p[2],
				a.p[0]*b.p[1]-a.p[1]*b.p[0]);
	}
	public float dot(final V3F v){
		return p[0]*v.p[0]+p[1]*v.p[1]+p[2]*v.p[2];
	}
	public float dot(final float x,final float y,final float z){
		return p[0]*x+p[1]*y+p[2]*z;
	}
	public float len(){
		return (float)Math.sqrt(sqLen());
	}
	public float sqLen(){
		return p[0]*p[0]+p[1]*p[1]+p[2]*p[2];
	}
	public float sqDistance(final V3F v){
		final float dx=p[0]-v.p[0],dy=p[1]-v.p[1],dz=p[2]-v.p[2];
		return dx*dx+dy*dy+dz*dz;
	}
	/** Returns a copy of the components as a new float[3]. */
	public float[]toFloat(){
		return p.clone();
	}
	/** Writes the components into dst, starting at offset. */
	public void toFloat(final float[]dst,final int offset){
		System.arraycopy(p,0,dst,offset,3);
	}
	/** Returns the components cast to short, as a new short[3]. */
	public short[]toShort(){
		return new short[]{(short)p[0],(short)p[1],(short)p[2]};
	}
	@Override
	public V3F clone(){
		return new V3F(p[0],p[1],p[2]);
	}
	@Override
	public boolean equals(final Object o){
		return o instanceof V3F&&Arrays.equals(p,((V3F)o).p);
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
