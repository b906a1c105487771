package util;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Static maths and array helpers. Angles are in radians. Directions in the xy plane follow
 * {@link #dir}: they are measured with y flipped, so a direction a points along (cos a, -sin a).
 * 3x3 matrices are float[3][3] indexed [row][column] and are applied to column vectors (M*v), so
 * their columns are the images of the x, y and z axes. Array methods named ...Opt change an
 * argument in place (OptFirst/OptLast: the first or last argument); the others return new arrays.
 */
public final class Calc{
	private Calc(){
	}

	private static final int SIN_BITS=14,SIN_SIZE=1<<SIN_BITS,SIN_MASK=SIN_SIZE-1;
	private static final float SIN_SCALE=(float)(SIN_SIZE/(Math.PI*2));
	private static final float[]SIN_TABLE=new float[SIN_SIZE];
	static{
		for(int i=0;i<SIN_SIZE;i++)
			SIN_TABLE[i]=(float)Math.sin(i*Math.PI*2/SIN_SIZE);
	}

	// ---- Angles and directions ----

	public static double toRad(final double degrees){
		return degrees*Math.PI/180;
	}
	public static double toDeg(final double radians){
		return radians*180/Math.PI;
	}
	/**
	 * The direction from (x1,y1) to (x2,y2) in [0, 2pi), with y flipped: 0 points along +x and
	 * pi/2 along -y. Used as dir(0, z1, horizontalDistance, z2) it gives a pitch that is positive
	 * downward.
	 */
	public static double dir(final double x1,final double y1,final double x2,final double y2){
		final double a=Math.atan2(y1-y2,x2-x1);
		return a<0?a+Math.PI*2:a;
	}
	/** The signed shortest turn from direction a to direction b, in [-pi, pi). */
	public static double dirDiff(final double a,final double b){
		return cyclic(b-a,-Math.PI,Math.PI);
	}
	/** A lookup table sine; accurate to about 4e-4. */
	public static float fastSin(final float a){
		return SIN_TABLE[(int)(a*SIN_SCALE)&SIN_MASK];
	}
	/** A lookup table cosine; accurate to about 4e-4. */
	public static float fastCos(final float a){
		return SIN_TABLE[((int)(a*SIN_SCALE)+SIN_SIZE/4)&SIN_MASK];
	}
	public static double acos(final double x){
		return Math.acos(x);
	}

	// ---- Scalars ----

	/** value wrapped into [0, n). */
	public static int cyclic(final int value,final int n){
		final int r=value%n;
		return r<0?r+n:r;
	}
	/** value wrapped into [0, n). */
	public static float cyclic(final float value,final float n){
		final float r=value%n;
		return r<0?r+n:r;
	}
	/** value wrapped into [min, max). */
	public static double cyclic(final double value,final double min,final double max){
		final double n=max-min,r=(value-min)%n;
		return (r<0?r+n:r)+min;
	}
	/** value clamped to [min, max]. */
	public static int limit(final int value,final int min,final int max){
		return value<min?min:value>max?max:value;
	}
	/** value clamped to [min, max]. */
	public static float limit(final float value,final float min,final float max){
		return value<min?min:value>max?max:value;
	}
	/** value clamped to [min, max]. */
	public static double limit(final double value,final double min,final double max){
		return value<min?min:value>max?max:value;
	}
	/** value clamped to [min, max]; each time a value is clamped, counter[index] is increased by one. */
	public static double limit(final double value,final double min,final double max,final byte[]counter,final byte index){
		if(value<min){
			counter[index]++;
			return min;
		}
		if(value>max){
			counter[index]++;
			return max;
		}
		return value;
	}
	/** Whether a counter that went from previous to current passed mark in this step: previous &lt; mark &lt;= current. */
	public static boolean passed(final float previous,final float current,final float mark){
		return previous<mark&&current>=mark;
	}
	/** A triangle wave of period 2*amplitude: it rises from 0 to amplitude and falls back to 0. */
	public static float patrol(final float t,final float amplitude){
		final float r=cyclic(t,amplitude*2);
		return r>amplitude?amplitude*2-r:r;
	}
	/** value with its magnitude raised to at least min, keeping the sign; 0 gives min. */
	public static float signedMax(final float value,final float min){
		return Math.abs(value)>=min?value:value<0?-min:min;
	}
	/** value with its magnitude raised to at least min, keeping the sign; 0 gives min. */
	public static double signedMax(final double value,final double min){
		return Math.abs(value)>=min?value:value<0?-min:min;
	}
	/** value with its magnitude cut to at most max, keeping the sign. */
	public static float signedMin(final float value,final float max){
		return Math.abs(value)<=max?value:value<0?-max:max;
	}
	/** sign(value)*|value|^exponent. */
	public static double signedPow(final double value,final double exponent){
		return Math.copySign(Math.pow(Math.abs(value),exponent),value);
	}
	/** Adds amount to the magnitude of value, keeping the sign. A magnitude that would drop below zero becomes 0. */
	public static double signedAdd(final double value,final double amount){
		final double m=Math.abs(value)+amount;
		return m<=0?0:Math.copySign(m,value);
	}
	public static float sqrt(final float x){
		return (float)Math.sqrt(x);
	}
	public static double log2(final double x){
		return Math.log(x)/Math.log(2);
	}
	/** Integer division rounding toward negative infinity. */
	public static int floorDiv(final int a,final int b){
		return Math.floorDiv(a,b);
	}
	/** A random float in [0, 1). */
	public static float random(){
		return (float)Math.random();
	}
	public static double max(final double a,final double b,final double c){
		return Math.max(a,Math.max(b,c));
	}
	public static float max(final float a,final float b,final float c){
		return Math.max(a,Math.max(b,c));
	}
	public static float max(final float a,final float b,final float c,final float d,final float e,final float f,final float g,final float h){
		return Math.max(Math.max(Math.max(a,b),Math.max(c,d)),Math.max(Math.max(e,f),Math.max(g,h)));
	}
	public static double min(final double a,final double b,final double c){
		return Math.min(a,Math.min(b,c));
	}
	public static float min(final float a,final float b,final float c){
		return Math.min(a,Math.min(b,c));
	}
	public static float min(final float a,final float b,final float c,final float d,final float e,final float f,final float g,final float h){
		return Math.min(Math.min(Math.min(a,b),Math.min(c,d)),Math.min(Math.min(e,f),Math.min(g,h)));
	}
	public static int sum(final int[]values){
		int s=0;
		for(final int v:values)
			s+=v;
		return s;
	}

	// ---- Distances ----

	/** The length of (dx, dy). */
	public static double dist(final double dx,final double dy){
		return Math.sqrt(dx*dx+dy*dy);
	}
	/** The length of (dx, dy, dz). */
	public static double dist(final double dx,final double dy,final double dz){
		return Math.sqrt(dx*dx+dy*dy+dz*dz);
	}
	/** The distance between (x1,y1) and (x2,y2). */
	public static double dist(final double x1,final double y1,final double x2,final double y2){
		return dist(x2-x1,y2-y1);
	}
	/** The distance between (x1,y1,z1) and (x2,y2,z2). */
	public static double dist(final double x1,final double y1,final double z1,final double x2,final double y2,final double z2){
		return dist(x2-x1,y2-y1,z2-z1);
	}
	/** The squared length of (dx, dy). */
	public static double sqDist(final double dx,final double dy){
		return dx*dx+dy*dy;
	}
	/** The manhattan distance between (x1,y1) and (x2,y2). */
	public static double manDist(final double x1,final double y1,final double x2,final double y2){
		return Math.abs(x2-x1)+Math.abs(y2-y1);
	}

	// ---- float[] vectors and colors ----

	/** A new array, a*factor. */
	public static float[]multiply(final float[]a,final float factor){
		final float[]r=new float[a.length];
		for(int i=0;i<a.length;i++)
			r[i]=a[i]*factor;
		return r;
	}
	/** Scales a in place and returns it. */
	public static float[]multiplyOpt(final float[]a,final float factor){
		for(int i=0;i<a.length;i++)
			a[i]*=factor;
		return a;
	}
	/** Multiplies a in place, element by element, by b and returns it. */
	public static float[]multiplyEach(final float[]a,final float[]b){
		for(int i=0;i<a.length;i++)
			a[i]*=b[i];
		return a;
	}
	/** A new array, a+b*factor. */
	public static float[]add(final float[]a,final float[]b,final float factor){
		return add(a,1,b,factor);
	}
	/** A new array, a*factorA+b*factorB. */
	public static float[]add(final float[]a,final float factorA,final float[]b,final float factorB){
		final float[]r=new float[a.length];
		for(int i=0;i<a.length;i++)
			r[i]=a[i]*factorA+b[i]*factorB;
		return r;
	}
	/** Adds b*factor to a in place. */
	public static void addOptFirst(final float[]a,final float[]b,final float factor){
		for(int i=0;i<a.length;i++)
			a[i]+=b[i]*factor;
	}
	/** Scales a in place to length 1 and returns it. */
	public static float[]normalize(final float[]a){
		float s=0;
		for(final float v:a)
			s+=v*v;
		return multiplyOpt(a,(float)(1/Math.sqrt(s)));
	}
	/** A new RGBA color from 0xRRGGBB, with alpha 1. */
	public static float[]toFloat(final int rgb){
		final float[]c=new float[4];
		setHexColor(c,rgb);
		c[3]=1;
		return c;
	}
	/** Sets the first three entries of color to the red, green and blue of 0xRRGGBB. */
	public static void setHexColor(final float[]color,final int rgb){
		color[0]=((rgb>>16)&0xFF)/255f;
		color[1]=((rgb>>8)&0xFF)/255f;
		color[2]=(rgb&0xFF)/255f;
	}
	/** Sets the first four entries of the array. */
	public static void fill(final float[]a,final float r,final float g,final float b,final float alpha){
		a[0]=r;
		a[1]=g;
		a[2]=b;
		a[3]=alpha;
	}
	/** Parses whitespace separated floats. */
	public static float[]getFloatArray(final String line){
		final String t=line.trim();
		if(t.isEmpty())
			return new float[0];
		final String[]parts=t.split("\\s+");
		final float[]r=new float[parts.length];
		for(int i=0;i<parts.length;i++)
			r[i]=Float.parseFloat(parts[i]);
		return r;
	}
	/** Parses whitespace separated floats into an array of length n; values past n are ignored and missing ones are def. */
	public static float[]getFloatArray(final String line,final int n,final float def){
		final float[]v=getFloatArray(line),r=new float[n];
		for(int i=0;i<n;i++)
			r[i]=i<v.length?v[i]:def;
		return r;
	}

	// ---- 3x3 matrices ----

	/** The rotation by angle about axis, right-handed: for axis Z, X turns toward Y. axis need not be of length 1. */
	public static float[][]makeEulerMatrix(final float[]axis,final float angle){
		final double l=Math.sqrt(axis[0]*axis[0]+axis[1]*axis[1]+axis[2]*axis[2]);
		final double x=axis[0]/l,y=axis[1]/l,z=axis[2]/l,c=Math.cos(angle),s=Math.sin(angle),t=1-c;
		return new float[][]{
			{(float)(t*x*x+c),(float)(t*x*y-s*z),(float)(t*x*z+s*y)},
			{(float)(t*x*y+s*z),(float)(t*y*y+c),(float)(t*y*z-s*x)},
			{(float)(t*x*z-s*y),(float)(t*y*z+s*x),(float)(t*z*z+c)}};
	}
	/**
	 * The rotation by angle about the x axis the way glRotate(angle, -1, 0, 0) turns: Y toward -Z.
	 */
	public static float[][]makeXMatrix(final float angle){
		final float c=(float)Math.cos(angle),s=(float)Math.sin(angle);
		return new float[][]{
			{1,0,0},
			{0,c,s},
			{0,-s,c}};
	}
	/**
	 * The rotation by angle about the z axis the way glRotate(angle, 0, 0, -1) turns: X toward -Y,
	 * the same sense as {@link #dir}. A vector in direction d is turned to direction d+angle.
	 */
	public static float[][]makeZMatrix(final float angle){
		final float c=(float)Math.cos(angle),s=(float)Math.sin(angle);
		return new float[][]{
			{c,s,0},
			{-s,c,0},
			{0,0,1}};
	}
	/**
	 * The rotation Rx(x)*Ry(y)*Rz(z) (right-handed), the order Bone uses for BVH rotations. mirror
	 * negates the y and z rotations, as Bone does for mirrored poses.
	 */
	public static float[][]makeXYZMatrix(final float x,final float y,final float z,final boolean mirror){
		final float[][]m=new float[3][3];
		makeXYZMatrixOpt(x,y,z,mirror,m);
		return m;
	}
	/** {@link #makeXYZMatrix} written into out. */
	public static void makeXYZMatrixOpt(final float x,final float y,final float z,final boolean mirror,final float[][]out){
		final float cx=(float)Math.cos(x),sx=(float)Math.sin(x),
				cy=(float)Math.cos(y),sy=(float)Math.sin(y)*(mirror?-1:1),
				cz=(float)Math.cos(z),sz=(float)Math.sin(z)*(mirror?-1:1);
		out[0][0]=cy*cz;
		out[0][1]=-cy*sz;
		out[0][2]=sy;
		out[1][0]=cx*sz+sy*cz*sx;
		out[1][1]=cx*cz-sx*sy*sz;
		out[1][2]=-sx*cy;
		out[2][0]=sx*sz-sy*cz*cx;
		out[2][1]=sx*cz+cx*sy*sz;
		out[2][2]=cx*cy;
	}
	/** Sets a to a*b. */
	public static void matrixMultiply3OptFirst(final float[][]a,final float[][]b){
		final float[][]r=matrixMultiply3(a,b);
		for(int i=0;i<3;i++)
			System.arraycopy(r[i],0,a[i],0,3);
	}
	/** Sets b to a*b. */
	public static void matrixMultiply3OptLast(final float[][]a,final float[][]b){
		final float[][]r=matrixMultiply3(a,b);
		for(int i=0;i<3;i++)
			System.arraycopy(r[i],0,b[i],0,3);
	}
	private static float[][]matrixMultiply3(final float[][]a,final float[][]b){
		final float[][]r=new float[3][3];
		for(int i=0;i<3;i++)
			for(int j=0;j<3;j++)
				r[i][j]=a[i][0]*b[0][j]+a[i][1]*b[1][j]+a[i][2]*b[2][j];
		return r;
	}
	/** Transposes m in place. */
	public static void transpose3Opt(final float[][]m){
		for(int i=0;i<3;i++)
			for(int j=i+1;j<3;j++){
				final float t=m[i][j];
				m[i][j]=m[j][i];
				m[j][i]=t;
			}
	}
	/** A deep copy. */
	public static float[][]clone2D(final float[][]m){
		final float[][]r=new float[m.length][];
		for(int i=0;i<m.length;i++)
			r[i]=m[i].clone();
		return r;
	}
	/** A new vector, m*v. */
	public static float[]rotationMatrixPostMultiply(final float[][]m,final float[]v){
		return new float[]{
			m[0][0]*v[0]+m[0][1]*v[1]+m[0][2]*v[2],
			m[1][0]*v[0]+m[1][1]*v[1]+m[1][2]*v[2],
			m[2][0]*v[0]+m[2][1]*v[1]+m[2][2]*v[2]};
	}
	/** Sets v to m*v. */
	public static void rotationMatrixPostMultiplyOpt(final float[][]m,final float[]v){
		rotationMatrixPostMultiplyOpt3fv(m,v,0);
	}
	/** Sets v to m*v, where m is a 3x3 matrix stored row by row in 9 floats. */
	public static void rotationMatrixPostMultiplyOpt(final float[]m,final float[]v){
		final float x=v[0],y=v[1],z=v[2];
		v[0]=m[0]*x+m[1]*y+m[2]*z;
		v[1]=m[3]*x+m[4]*y+m[5]*z;
		v[2]=m[6]*x+m[7]*y+m[8]*z;
	}
	/** Sets the three floats of data at offset to m times them. */
	public static void rotationMatrixPostMultiplyOpt3fv(final float[][]m,final float[]data,final int offset){
		final float x=data[offset],y=data[offset+1],z=data[offset+2];
		data[offset]=m[0][0]*x+m[0][1]*y+m[0][2]*z;
		data[offset+1]=m[1][0]*x+m[1][1]*y+m[1][2]*z;
		data[offset+2]=m[2][0]*x+m[2][1]*y+m[2][2]*z;
	}
	/**
	 * The product of two 4x4 matrices stored in 16 floats, a*b when both are read row by row. For
	 * OpenGL's column-major matrices this is b*a: the matrix glMultMatrix(b) then glMultMatrix(a)
	 * would build.
	 */
	public static float[]multMatrixFlat4x4(final float[]a,final float[]b){
		final float[]r=new float[16];
		for(int i=0;i<4;i++)
			for(int j=0;j<4;j++)
				r[i*4+j]=a[i*4]*b[j]+a[i*4+1]*b[4+j]+a[i*4+2]*b[8+j]+a[i*4+3]*b[12+j];
		return r;
	}

	// ---- Misc ----

	/** A random element of the array. */
	public static <T> T choose(final T[]options){
		return options[(int)(Math.random()*options.length)];
	}
	/** Null-safe equality. */
	public static boolean equals(final Object a,final Object b){
		return a==null?b==null:a.equals(b);
	}
	/** The values in brackets, separated by commas. */
	public static String toString(final Object... values){
		return Arrays.toString(values);
	}
	public static int countOccurrences(final String s,final char c){
		int n=0;
		for(int i=0;i<s.length();i++)
			if(s.charAt(i)==c)
				n++;
		return n;
	}
	/** The names that match regex as a whole; a null regex keeps all names. */
	public static String[]filter(final String[]names,final String regex){
		if(regex==null)
			return names;
		final ArrayList<String>r=new ArrayList<String>();
		for(final String n:names)
			if(n.matches(regex))
				r.add(n);
		return r.toArray(new String[r.size()]);
	}
	/** {from, from+1, ..., to-1}. */
	public static int[]getCountingArray(final int from,final int to){
		final int[]r=new int[to-from];
		for(int i=0;i<r.length;i++)
			r[i]=from+i;
		return r;
	}
	/** The integers from, from+1, ..., to-1, in that order. */
	public static LinkedHashSet<Integer>getCountingSet(final int from,final int to){
		final LinkedHashSet<Integer>r=new LinkedHashSet<Integer>();
		for(int i=from;i<to;i++)
			r.add(i);
		return r;
	}
	/** The index of the reference to object (the same instance) in the list, or -1. */
	public static <T> int indexOfWeakReference(final List<WeakReference<T>>list,final T object){
		for(int i=0;i<list.size();i++)
			if(list.get(i).get()==object)
				return i;
		return -1;
	}
	/** The four bytes of value, most significant first. */
	public static byte[]IntToBytes(final int value){
		return new byte[]{(byte)(value>>>24),(byte)(value>>>16),(byte)(value>>>8),(byte)value};
	}
	/** The int in the first four bytes, most significant first (see {@link #IntToBytes}). */
	public static int BytesToInt(final byte[]b){
		return (b[0]&0xFF)<<24|(b[1]&0xFF)<<16|(b[2]&0xFF)<<8|(b[3]&0xFF);
	}
	/** The SHA-1 digest of the data as lower case hexadecimal. */
	public static String SHAsum(final byte[]data) throws NoSuchAlgorithmException{
		final byte[]d=MessageDigest.getInstance("SHA-1").digest(data);
		final StringBuilder sb=new StringBuilder(d.length*2);
		for(final byte b:d)
			sb.append(Character.forDigit((b>>4)&0xF,16)).append(Character.forDigit(b&0xF,16));
		return sb.toString();
	}
	/** Moves (renames) src to dst, replacing dst. */
	public static void move(final File src,final File dst) throws IOException{
		Files.move(src.toPath(),dst.toPath(),StandardCopyOption.REPLACE_EXISTING);
	}
	/** Creates the missing parent directories of the file, so that it can be written. */
	public static void ensureWritable(final File f) throws IOException{
		final File parent=f.getAbsoluteFile().getParentFile();
		if(parent!=null&&!parent.isDirectory()&&!parent.mkdirs())
			throw new IOException("Cannot create directory "+parent);
		if(f.exists()&&!f.canWrite())
			throw new IOException("Cannot write "+f);
	}
}
