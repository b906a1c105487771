/*
 * Poses one node of an armature hierarchy from per-frame animation data kept in a flat float
 * array, where each frame block holds up to three triples in the fixed order position, rotation,
 * scale. compute turns one frame into the 3x3 matrix units and the point currentPosition, composes
 * them with the parent's already computed values, optionally blends with the previous pose, then
 * recurses into the children. transformTo and getPositionFor map a rest-pose point through that
 * result. Channels must be enabled before setFrameNumber sizes the array, and findMirror must run
 * before mirrored computing.
 */
package graphics;

import java.util.Iterator;
import java.util.LinkedList;

import util.Calc;

public class Bone{
	public final static byte
		PM_OFF=0,
		PM_EARLY=1,
		PM_LATE=2;
	final static float toRad=0.017453292f; // PI/180
    private Bone parent;
	public Bone mirrorBone;
	public Armature armature;
	public	String  name;
	public int index;
	/**
	 * undeformedPosition is the rest position; it stays null until setOffsetFromParent runs, which
	 * the copy constructor, transformTo and getPositionFor all rely on.
	 */
	public float[] undeformedPosition, offsetFromParent, currentPosition;
	public boolean	relativeUnits, mirrorPosition;
	/**
	 * Holds frames times blockSize floats; frame f starts at f*blockSize.
	 */
	float[] data;
	boolean posData, rotData, scaData;
	public float scale;
	/**
	 * The columns of units are the bone's local axes in world terms, including any scale;
	 * transformTo copies them as the columns of the GL matrix.
	 */
	public float[][] units;
	/**
	 * The previous frame's units, kept so compute can blend toward the new pose.
	 */
	float[][] oldUnits;
	public float[][] postMatrix;
	/**
	 * PM_EARLY combines postMatrix into units before the parent is applied, PM_LATE after it, and
	 * PM_OFF skips it.
	 */
	public byte postMatrixMode;
	public float[] postOffset;
	public boolean usePostOffset;
	/**
	 * blockSize is 0, 3, 6 or 9 floats per frame; currentDataPosition is the write cursor used by
	 * addData.
	 */
	private int blockSize, currentDataPosition;
	private LinkedList<Bone> children = new LinkedList<Bone>();
	/**
	 * When set, compute ignores the requested blend factor and jumps straight to the new pose.
	 */
	private boolean lockInterp;

	public Bone(Armature armature, Bone parent, String name, int index){
		this.armature = armature;
		// Registers this bone in the parent's child list as well, so recursive compute from the
		// parent reaches it.
		if(parent != null) setParent(parent);
		this.name = name;
		this.index = index;
		blockSize	= 0;
		units = new float[][]{{1,0,0},{0,1,0},{0,0,1}};
        oldUnits = new float[][]{{1,0,0},{0,1,0},{0,0,1}};
        postMatrix = new float[][]{{1,0,0},{0,1,0},{0,0,1}};
        postMatrixMode = PM_OFF;
        postOffset = new float[]{0,0,0};
        usePostOffset = false;
		offsetFromParent = new float[]{0,0,0};
		currentPosition = new float[]{0,0,0};
		posData = false;
		rotData = false;
		scaData = false;
		data = null;
		scale			= 1.0f;
		relativeUnits   = true;
		mirrorPosition  = true;
		lockInterp      = false;
	}
	
	/**
	 * A new copy at the same hierarchy level
	 * @param armature
	 * @param dataSrc
	 */
	public Bone(Armature armature, Bone dataSrc){
		// Parent, child list and mirror bone are left empty, so until setParent is called compute
		// treats the copy as a root; the animation array is shared with the source by reference,
		// while the position vectors and units are cloned.
		this.armature = armature;
		mirrorBone = null;
		this.name = dataSrc.name;
		this.index = dataSrc.index;
		this.lockInterp = dataSrc.lockInterp;
		this.undeformedPosition = dataSrc.undeformedPosition.clone();
		this.offsetFromParent = dataSrc.offsetFromParent.clone();
		this.currentPosition = dataSrc.currentPosition.clone();
		this.relativeUnits = dataSrc.relativeUnits;
		this.mirrorPosition = dataSrc.mirrorPosition;
		this.data = dataSrc.data;
		this.posData = dataSrc.posData;
		this.rotData = dataSrc.rotData;
		this.scaData = dataSrc.scaData;
		this.scale = dataSrc.scale;
		units = Calc.clone2D(dataSrc.units);
		oldUnits = Calc.clone2D(this.units);
		postMatrix = new float[][]{{1,0,0},{0,1,0},{0,0,1}};
		postMatrixMode = PM_OFF;
		postOffset = new float[]{0,0,0};
		usePostOffset = false;
		this.blockSize = dataSrc.blockSize;
		this.currentDataPosition = dataSrc.currentDataPosition;
	}
	
	/**
	 * The parent's undeformedPosition must already be set, so offsets are assigned from the root
	 * downward; for a root the given array itself becomes both stored vectors.
	 */
	public void setOffsetFromParent(float[] offset){
		if (parent==null) {
			undeformedPosition = offset;
		}else {
			undeformedPosition = Calc.add(parent.undeformedPosition, 1, offset, 1);
		}
		offsetFromParent = offset;
	}
	
	public void enablePosData(){
		// The guard keeps repeated calls from counting the triple twice; calling this after
		// setFrameNumber would make blockSize disagree with the allocated array.
		if(!posData) blockSize	+= 3;
		posData = true;
	}
	
	public void enableRotData(){
		if(!rotData) blockSize	+= 3;
		rotData = true;
	}
	
	public void enableScaData(){
		if(!scaData) blockSize	+= 3;
		scaData = true;
	}
	
	/**
	 * Offsets refPosition from the rest position, runs it through units, then builds a
	 * column-major 4x4 matrix with units as the 3x3 part and currentPosition plus that vector as
	 * translation, and multiplies it onto the current GL matrix. Passing a reusable 16-float array
	 * avoids allocating one per call.
	 */
	public void transformTo(float[] refPosition, float[] workMatrix){
		float[] v = new float[]{refPosition[0] - undeformedPosition[0],
								refPosition[1] - undeformedPosition[1],
								refPosition[2] - undeformedPosition[2]};
		Calc.rotationMatrixPostMultiplyOpt(units,v);
		if (workMatrix==null){
			workMatrix = new float[16];
		}
		workMatrix[0] = units[0][0];
		workMatrix[1] = units[1][0];
		workMatrix[2] = units[2][0];
		workMatrix[3] = 0;
		workMatrix[4] = units[0][1];
		workMatrix[5] = units[1][1];
		workMatrix[6] = units[2][1];
		workMatrix[7] = 0;
		workMatrix[8] = units[0][2];
		workMatrix[9] = units[1][2];
		workMatrix[10] = units[2][2];
		workMatrix[11] = 0;
		workMatrix[12] = currentPosition[0]+v[0];
		workMatrix[13] = currentPosition[1]+v[1];
		workMatrix[14] = currentPosition[2]+v[2];
		workMatrix[15] = 1;

		GFX.gl.glMultMatrixf(workMatrix,0);
	}
	
	/**
	 * The same mapping as transformTo, returned as a point instead of applied to GL.
	 */
	public float[] getPositionFor(float[] refPosition){
		float[] v = new float[]{refPosition[0] - undeformedPosition[0],
								refPosition[1] - undeformedPosition[1],
								refPosition[2] - undeformedPosition[2]};
		Calc.rotationMatrixPostMultiplyOpt(units,v);
		v[0]+=currentPosition[0];
		v[1]+=currentPosition[1];
		v[2]+=currentPosition[2];
		return v;
	}
	
	/**
	 * Takes radians, unlike the degree values read by compute.
	 */
	public void rotateZ(float rads){
		float cz = (float) Math.cos(rads);
		float sz = (float) Math.sin(rads);
		float[][] rz = new float[][] {
				{cz,		-sz,	0f},
				{sz,		cz,		0f},
				{0f,		0f,		1f}};
		Calc.matrixMultiply3OptFirst(units, rz);
	}
	
	/**
	 * Scales only the third column, the local Z axis.
	 */
	public void scaleZ(float factor){
		units[0][2] *= factor;
		units[1][2] *= factor;
		units[2][2] *= factor;
	}
	
	/**
	 * axis 0 to 2 picks a column of units, so any scale in that axis multiplies the distance: a
	 * column of length 2 moves the bone 2*distance.
	 */
	public void moveLocal(int axis, float distance){
		currentPosition[0] += units[0][axis]*distance;
		currentPosition[1] += units[1][axis]*distance;
		currentPosition[2] += units[2][axis]*distance;
	}
	
	public void compute(int frame, float interpolate, boolean mirror, boolean recursive){
		if (lockInterp) interpolate=1f;
		for (int i=0;i<3;i++){
			System.arraycopy(units[i], 0, oldUnits[i], 0, 3);
		}
		// Keeping the old array is safe because both branches below assign currentPosition a newly
		// built array instead of writing into this one.
		float[] oldPosition = currentPosition;

		Bone src;
		// A mirrored call reads the mirror bone's data, but the layout checks below use this
		// bone's own flags, so both bones of a pair need the same enabled channels.
		if(mirror) src = mirrorBone;
		else src = this;

        int off = src.blockSize*frame;

		float[]	add;
		if(posData){
			add	= new float[]{src.data[off], src.data[off+1], src.data[off+2]};
			off += 3;
		}else{
			add	= src.offsetFromParent.clone();
		}
		
		// Angles are in degrees; mirroring negates the Y and Z sines, which together with flipping
		// add[0] below reflects the pose across the X axis. Example: X=90, Y=Z=0 gives units rows
		// (1,0,0), (0,0,-1), (0,1,0). Without rotation data units keep their current contents and
		// the steps below build on them.
		if(rotData){
			float cx =  (float) Math.cos(src.data[off]*toRad),
			sx =  (float) Math.sin(src.data[off]*toRad),
			cy =  (float) Math.cos(src.data[off+1]*toRad),
			sy =  (float) Math.sin(src.data[off+1]*toRad)*(mirror?-1:1),
			cz =  (float) Math.cos(src.data[off+2]*toRad),
			sz =  (float) Math.sin(src.data[off+2]*toRad)*(mirror?-1:1);
	
			this.units[0][0] =  cy*cz;
			this.units[0][1] = -cy*sz;
			this.units[0][2] =  sy;
			this.units[1][0] =  cx*sz + sy*cz*sx;
			this.units[1][1] =  cx*cz - sx*sy*sz;
			this.units[1][2] = -sx*cy;
			this.units[2][0] =  sx*sz - sy*cz*cx;
			this.units[2][1] =  sx*cz + cx*sy*sz;
			this.units[2][2] =  cx*cy;
		}
				
		if(hasScaleData()){
			float x = src.getXScale(frame);
			float y = src.getYScale(frame);
			float z = src.getZScale(frame);

			// scale relative to this particular parent's scale
			if (parent != null && parent.name.equals("Anus.Center_DUMPSCALE_XYZ")){
				x = x/parent.getXScale(frame);
				y = y/parent.getYScale(frame);
				z = z/parent.getZScale(frame);
			}

			this.units[0][0] *= x;
			this.units[1][0] *= x;
			this.units[2][0] *= x;
			this.units[0][1] *= y;				
			this.units[1][1] *= y;
			this.units[2][1] *= y;
			this.units[0][2] *= z;
			this.units[1][2] *= z;
			this.units[2][2] *= z;
		}
		
		
        if (postMatrixMode==PM_EARLY){
        	Calc.matrixMultiply3OptLast(postMatrix, units);
        }
		
        if ( mirror && mirrorPosition ) add[0] *= -1;
		
		// Uniform scale affects only the axes, not the offset add.
		if(scale != 1){
			for(int i = 0; i < 3; i++){
				for(int j = 0; j < 3; j++){
					this.units[i][j] *= scale;
				}
			}
		}

       	// A child needs its parent already computed for this frame, which the recursion below
       	// guarantees when it starts at the root; the offset is turned by the parent's units, so
       	// parent scale and rotation move the child.
       	if (parent==null) {
       		currentPosition = add;
       	}else{

    	   if (relativeUnits) Calc.matrixMultiply3OptLast(parent.units, units);
    	   currentPosition = Calc.add(parent.currentPosition, 1, Calc.rotationMatrixPostMultiply(parent.units, add),1);
       	}
	            
        if (postMatrixMode==PM_LATE){
        	Calc.matrixMultiply3OptLast(postMatrix, units);
        }
		
        // Each column is blended linearly with the old one; without scale data it is then
        // stretched back to the length of the newly computed column, since a linear blend shortens
        // it. Example: old (1,0,0), new (0,1,0), factor 0.5 gives (0.5,0.5,0) of length 0.707,
        // rescaled to (0.707,0.707,0). A zero-length blend falls back to the old column.
        if(interpolate != 1){
    		for(int i = 0; i < 3; i++){
    			float len=0;
    			float oldLen=0;
    			for(int j = 0; j < 3; j++){
    				oldLen+=units[j][i]*units[j][i];
                    units[j][i] = units[j][i]*interpolate+oldUnits[j][i]*(1-interpolate);
                    len+=units[j][i]*units[j][i];
                }
    			if (!hasScaleData()){
        			oldLen = (float) Math.sqrt(oldLen);
        			len = (float) Math.sqrt(len);
        			if (len!=0){
		                for(int j = 0; j < 3; j++){
		                	units[j][i]*=oldLen/len;
		                }
        			}else{
        				units[2][i]=oldUnits[2][i];
        				units[1][i]=oldUnits[1][i];
        				units[0][i]=oldUnits[0][i];
        			}
    			}
                currentPosition[i] = currentPosition[i]*interpolate + oldPosition[i]*(1-interpolate);
            }
        }
        // Added after blending, so the post offset itself is never interpolated.
        if (usePostOffset){
        	currentPosition[0]=currentPosition[0]+postOffset[0];
        	currentPosition[1]=currentPosition[1]+postOffset[1];
        	currentPosition[2]=currentPosition[2]+postOffset[2];
        }

		// Children run after this bone so they read its finished units and position; each child
		// may still override the factor through its own lockInterp.
		if(recursive){
			Iterator<Bone> it = children.iterator();
			while (it.hasNext()){
				it.next().compute(frame, interpolate, mirror, true);
			}
		}

	}
	
	@Override
	public String toString(){
		return name+", ";
	}

	public void setFrameNumber(int frames){
		// Call only after all channels are enabled, since blockSize fixes the array size; this
		// also resets the addData cursor.
		data = new float[frames*blockSize];
		currentDataPosition = 0;
	}

	public void addData(float[] data, int position){
		// Appends one frame taken from data at position; calls must come in frame order, and more
		// calls than frames run past the array end.
		System.arraycopy(data, position, this.data, currentDataPosition, this.blockSize);
		currentDataPosition += this.blockSize;
	}

	public void setPositionData(final int frame, final float x, final float y, final float z){
		if (!posData) System.err.println("No location data for that bone!");
        int off = frame*blockSize;
		
		data[off  ] = x;
		data[off+1] = y;
		data[off+2] = z;
	}
	
	public void setRotationData(final int frame, final float x, final float y, final float z){
		if (!rotData) System.err.println("No rotation data for that bone!");
        // Rotation follows the position triple when present.
        int off = frame*blockSize;
		if(posData) off += 3;
		
		data[off  ] = x;
		data[off+1] = y;
		data[off+2] = z;
	}
	
	public void setScaleData(final int frame, final float x, final float y, final float z){
		if (!scaData) System.err.println("No scale data for that bone!");
        // Scale follows position and rotation: with all three enabled, blockSize is 9 and frame
        // 2's scale starts at 18+6=24.
        int off = frame*blockSize;
		if(posData) off += 3;
		if(rotData) off += 3;
		
		data[off  ] = x;
		data[off+1] = y;
		data[off+2] = z;
	}
	
	public int getBlockSize() {
		return blockSize;
	}
	
	public void findMirror(){
		// Pairs names ending in .R with the matching .L name and the reverse; any other bone
		// mirrors itself. Every bone must already be in the armature.
		if(name.endsWith(".R")) mirrorBone = armature.getBone(name.substring(0, name.length() - 2) + ".L");
		else if(name.endsWith(".L")) mirrorBone = armature.getBone(name.substring(0, name.length() - 2) + ".R");
		else mirrorBone = this;
	}

	public float getX(final int frame){
		if (!posData) System.err.println("No location data for that bone!");
        int off = frame*blockSize;
        return data[off];
	}
	
	public float getY(final int frame){
		if (!posData) System.err.println("No location data for that bone!");
        int off = frame*blockSize;
        return data[off+1];
	}
	
	public float getZ(final int frame){
		if (!posData) System.err.println("No location data for that bone!");
        int off = frame*blockSize;
        return data[off+2];
	}
	
	public float getXRot(final int frame){
		if (!rotData) System.err.println("No rotation data for that bone!");
		int off = frame*blockSize;
		if (posData) off += 3;
		return data[off];
	}
	
	public float getYRot(final int frame){
		if (!rotData) System.err.println("No rotation data for that bone!");
		int off = frame*blockSize;
		if (posData) off += 3;
		return data[off+1];
	}
	
	public float getZRot(final int frame){
		if (!rotData) System.err.println("No rotation data for that bone!");
		int off = frame*blockSize;
		if (posData) off += 3;
		return data[off+2];
	}
	
	public float getXScale(final int frame){
		if (!scaData) System.err.println("No scale data for that bone!");
		int off = frame*blockSize;
		if (posData) off += 3;
		if (rotData) off += 3;
		return data[off];
	}
	
	public float getYScale(final int frame){
		if (!scaData) System.err.println("No scale data for that bone!");
		int off = frame*blockSize;
		if (posData) off += 3;
		if (rotData) off += 3;
		return data[off+1];
	}
	
	public float getZScale(final int frame){
		if (!scaData) System.err.println("No scale data for that bone!");
		int off = frame*blockSize;
		if (posData) off += 3;
		if (rotData) off += 3;
		return data[off+2];
	}
	
	public boolean hasPosData(){
		return posData;
	}
	
	public boolean hasScaleData(){
		return scaData;
	}
	
	public void copyPostMatrix(float[][] src){
		for (int i=0;i<3;i++){
			// Copies values into the existing matrix, so later changes to src do not affect this
			// bone.
			System.arraycopy(src[i], 0, postMatrix[i], 0, 3);
		}
	}
	
	/**
	 * Does not remove the bone from an earlier parent's child list.
	 */
	public void setParent(Bone bone){
		this.parent = bone;
		bone.children.add(this);
	}
	
	public Bone getParent(){
		return this.parent;
	}
	
	public void lockInterp(boolean recursive){
		lockInterp=true;
		// Only direct children are locked, not deeper descendants.
		if (recursive){
			Iterator<Bone> it = children.iterator();
			while (it.hasNext()){
				it.next().lockInterp=true;
			}
		}
	}
	
	public int numChildren(){
		return children.size();
	}
	
	public Bone getChild(int i){
		return children.get(i);
	}
}
