/*
 * Defines an oriented, scalable box terrain piece that moves with its speed, collides with sphere
 * entities, reports ground height under a point and draws itself through the opaque geometry
 * batcher. Position, the three local axes and the half-extents feed three derived caches: the 4x4
 * transform, the padded cube half-width, and the corner and direction tables that getGround walks.
 * The constructor builds all three, step refreshes the translation and corners while moving, and
 * transformationChanged rebuilds whichever ones the change mask touches. Render units are created
 * lazily and rebuilt only while the outdated flag is set.
 */
package game.environment;

import game.SphereEntity;
import game.rendering.OpaqueGeometryBatcher;
import game.rendering.RenderUnit;
import game.rendering.RenderUnitOwner;

import graphics.GFX;
import graphics.MatrixStack;

import java.util.Arrays;

import mechanics.MotionAxis;
import mechanics.RegisteredTerrain;
import mechanics.Sonancy;
import mechanics.editor.Colorable;
import mechanics.editor.FreeRotateable;
import mechanics.editor.Scaleable;
import mechanics.editor.TexturableImpl;

import util.Calc;
import util.PN;
import util.V3D;

public class VolBlock extends TexturableImpl implements RegisteredTerrain.MovableTerrain, Scaleable, FreeRotateable, Colorable, RegisteredTerrain.NoisyTerrain, RenderUnitOwner {
	/**
	 * Pairs a corner index with its horizontal direction from the top corner so the six side
	 * corners can be sorted around it.
	 */
	private static class IndexAngle implements Comparable<IndexAngle> {
		int index;
		double angle;
		
		public IndexAngle(int index, double angle) {
			this.index = index;
			this.angle = angle; 
		}
		
		@Override
		public int compareTo(IndexAngle o) {
			// Takes only the sign of the difference, so angles that differ by less than one still
			// order correctly instead of truncating to 0 as a plain int cast of the difference
			// would.
			return (int)Math.signum(this.angle - o.angle);
		}
		
		@Override
		public String toString() {
			return "Derp" + index + ": " + angle;
		}
	}
	
	/**
	 * Column-major 4x4 layout: 0-2, 4-6 and 8-10 hold the x, y and z axes, 12-14 the position, and
	 * 15 is 1; scale is not baked in.
	 */
	protected float[] transformationMatrix;
	public float zScale;

	//side masks reported by testCollision for the faces that were hit
	public static final byte NEG_X_MASK = (byte) 0x8;
	public static final byte POS_X_MASK = (byte) 0x1;
	public static final byte NEG_Y_MASK = (byte) 0x10;
	public static final byte POS_Y_MASK = (byte) 0x2;
	public static final byte POS_Z_MASK = (byte) 0x4;
	public static final byte NEG_Z_MASK = (byte) 0x20;
	
	/**
	 * Local axes of the box; the constructor starts them as copies of the world axes, and the
	 * getters hand out these same objects.
	 */
	protected V3D x,y,z;
	/**
	 * Scratch vector reused by testCollision, so collision tests on one block must not run
	 * concurrently.
	 */
	V3D c0;
	/**
	 * Half-width of the axis-aligned cube around pos used for quick rejection and for the reported
	 * bounds.
	 */
	private double safeDistance;
	private double lowestSteppableZ;
	
	/**
	 * Eight corners: index bit 4 picks +x, bit 2 picks +y and bit 1 picks +z, so corner 5 is
	 * (+x,-y,+z).
	 */
	private V3D[] verts;
	/**
	 * The six corners other than bottom and top, sorted by direction from the top corner.
	 */
	private IndexAngle[] table;
	/**
	 * Corner with the lowest z; ties go to the higher index because of the <= test.
	 */
	private int bottomVertex;
	private int topVertex;
	private RenderUnit[] renderUnits;
	/**
	 * Set whenever the transform, scale or textures change; validateRenderUnits clears it after
	 * pushing the new state.
	 */
	private boolean outdated;
	
	private MotionAxis motionAxis;
	
	/**
	 * Registers with the world before the derived caches exist, then builds the transform, safe
	 * distance and ground tables in that order from the pos, axes and scales set just above.
	 */
	protected VolBlock(V3D pos, @PN("xScale") float xScale, @PN("yScale") float yScale,
			@PN("zScale") float zScale, MotionAxis motionAxis, int texSlots) {
		super(pos, texSlots, 2147483636);
		this.renderUnits = new RenderUnit[2];
		this.outdated = true;
		this.motionAxis = motionAxis;
		transformationMatrix = new float[16];
		this.xScale = xScale;
		this.yScale = yScale;
		this.zScale = zScale;
		x = V3D.X.clone();
		y = V3D.Y.clone();
		z = V3D.Z.clone();
		color = GFX.GRAY;
		c0 = new V3D();
		World.me.addTerrain(this);
		constructTransformationMatrix();
		computeSafeDistance();
		optimizeGroundCheck();
	}
	
	public VolBlock(V3D pos, @PN("xScale") float xScale, @PN("yScale") float yScale,
			@PN("zScale") float zScale, MotionAxis motionAxis) {
		this(pos, xScale, yScale, zScale, motionAxis, 2);
	}
	
	public VolBlock(V3D pos, @PN("xScale") float xScale, @PN("yScale") float yScale, @PN("zScale") float zScale) {
		this(pos, xScale, yScale, zScale, MotionAxis.NONE);
	}
	
	@Override
	public void step() {
		super.step();
		// Only the translation changes while moving, so just slots 12-14 and the corners are
		// refreshed; safeDistance depends on scale alone and stays valid.
		if (!speed.isZero()) {
			this.outdated = true;
			transformationMatrix[12] = (float)pos.x();
			transformationMatrix[13] = (float)pos.y();
			transformationMatrix[14] = (float)pos.z();
			optimizeGroundCheck();
		}
	}
	
	/**
	 * Fills verts, finds the bottom and top corners and builds the sorted direction table that
	 * getGround relies on.
	 */
	private void optimizeGroundCheck() {
		this.verts = new V3D[8]; 
			verts[0] = pos.clone().add(x,-xScale).add(y,-yScale).add(z,-zScale);
			verts[1] = pos.clone().add(x,-xScale).add(y,-yScale).add(z,zScale);
			verts[2] = pos.clone().add(x,-xScale).add(y,yScale).add(z,-zScale);
			verts[3] = pos.clone().add(x,-xScale).add(y,yScale).add(z,zScale);
			verts[4] = pos.clone().add(x,xScale).add(y,-yScale).add(z,-zScale);
			verts[5] = pos.clone().add(x,xScale).add(y,-yScale).add(z,zScale);
			verts[6] = pos.clone().add(x,xScale).add(y,yScale).add(z,-zScale);
			verts[7] = pos.clone().add(x,xScale).add(y,yScale).add(z,zScale);
		
		// Each time a corner ties or beats the running minimum, the previous minimum is kept as
		// lowestSteppableZ; for an unrotated box, corners 0, 2, 4 and 6 tie, leaving bottomVertex
		// 6 and lowestSteppableZ equal to pos.z - zScale.
		lowestSteppableZ = Double.MAX_VALUE;
		
		bottomVertex = -1;
		double mz = Double.MAX_VALUE;
		for (int i=0; i<8; i++) {
			if (verts[i].z() <= mz) {
				bottomVertex = i;
				lowestSteppableZ = mz;
				mz = verts[i].z();
			} 
		}
		
		// Flipping all three bits gives the diagonally opposite corner, which is the highest since
		// the box is symmetric about pos; bottom 6 (+x,+y,-z) gives top 1 (-x,-y,+z).
		topVertex = ~bottomVertex & 7;
		
		//compute the axisangle table of the vertices
		table = new IndexAngle[6];
		int cnt = 0;
		for (int i=0; i<8; i++) {
			if (i==bottomVertex || i == topVertex) continue;
			if (cnt >= 6) {System.err.println("Block Failure:"); 
				System.err.println(Arrays.toString(verts));
				System.err.println(Calc.toString(x,y,z));
				System.err.println(Calc.toString(xScale,yScale,zScale));
				System.err.println(bottomVertex + ", " + topVertex);
				break;}
			// A corner directly above or below the top corner in xy has no usable direction from
			// it, so its direction is taken from the block centre instead; for an unrotated box,
			// this is corner 0 under corner 1.
			if (Math.abs(verts[topVertex].x() - verts[i].x()) < 0.01 && 
					Math.abs(verts[topVertex].y() - verts[i].y()) < 0.01) {
				table[cnt] = new IndexAngle(i, Calc.dir(pos.x(), pos.y(), verts[i].x(), verts[i].y()));
			} else
				table[cnt] = new IndexAngle(i, Calc.dir(verts[topVertex].x(), verts[topVertex].y(), verts[i].x(), verts[i].y()));
			cnt++;
		}

		// Ascending order lets getGround find the sector a point falls in with a linear scan.
		Arrays.sort(table);
	}
	
	public VolBlock(V3D pos, @PN("scale") float scale) {
		this(pos, scale, scale, scale);
	}
	
	public VolBlock(V3D pos) {
		this(pos, 32f);
	}
	
	private void constructTransformationMatrix() {
		transformationMatrix[0] = (float)x.p[0];
		transformationMatrix[1] = (float)x.p[1];
		transformationMatrix[2] = (float)x.p[2];
		transformationMatrix[3] = 0;
		
		transformationMatrix[4] = (float)y.p[0];
		transformationMatrix[5] = (float)y.p[1];
		transformationMatrix[6] = (float)y.p[2];
		transformationMatrix[7] = 0;

		transformationMatrix[8] = (float)z.p[0];
		transformationMatrix[9] = (float)z.p[1];
		transformationMatrix[10] = (float)z.p[2];
		transformationMatrix[11] = 0;
		
		transformationMatrix[12] = (float)pos.x();
		transformationMatrix[13] = (float)pos.y();
		transformationMatrix[14] = (float)pos.z();
		transformationMatrix[15] = 1;
	}
	
	private void computeSafeDistance() {
		// Largest half-extent times sqrt 2, plus a fixed 256 margin; a scale of 32 gives about
		// 301.3.
		safeDistance = Math.max(zScale, Math.max(xScale, yScale))*Math.sqrt(2) + 256.0;
	}
	
	/**
	 * Returns true when the sphere lies wholly outside the padded cube, meaning the caller can
	 * skip it.
	 */
	protected boolean earlyTest(V3D epos, double eradius) {
		if (epos.x() < pos.x() - safeDistance - eradius ||
			epos.x() > pos.x() + safeDistance + eradius ||
			epos.y() < pos.y() - safeDistance - eradius ||
			epos.y() > pos.y() + safeDistance + eradius ||
			epos.z() < pos.z() - safeDistance - eradius ||
			epos.z() > pos.z() + safeDistance + eradius) 
			return true;
		
		return false;
	}
	
	/**
	 * Finds the box point closest to the sphere centre by projecting the offset onto each local
	 * axis and clamping to the half-extents, then lets the entity resolve contact against that
	 * point.
	 */
	protected byte testCollision(SphereEntity e, byte passIndex) {
		if (earlyTest(e.pos, e.radius)) return 0;
		
		byte mask = 0;
		
		byte clamps = 0;
		c0.set(e.pos).sub(pos);
		double xx = c0.dot(x);
		// Each clamped axis records which face the centre lies beyond; at most one bit per axis
		// can be set.
		if (xx >= xScale) { xx = xScale; clamps++; mask |= POS_X_MASK;}
		else if (xx <= -xScale) { xx = -xScale; clamps++; mask |= NEG_X_MASK;}
		double yy = c0.dot(y);
		if (yy >= yScale) { yy = yScale; clamps++; mask |= POS_Y_MASK; }
		else if (yy <= -yScale) { yy = -yScale; clamps++; mask |= NEG_Y_MASK;}
		double zz = c0.dot(z);
		if (zz >= zScale) { zz = zScale; clamps++; mask |= POS_Z_MASK; }
		else if (zz <= -zScale) { zz = -zScale; clamps++;mask |= NEG_Z_MASK;}
		// The clamp count minus one gives 0 for a face, 1 for an edge and 2 for a corner. With all
		// scales 32, a local offset of (40, 10, 50) clamps x and z, so mask is 0x5 and clamps ends
		// at 1.
		if (clamps > 0) clamps--;
		boolean b = e.collisionBall(this, c0.set(pos).add(x,xx).add(y,yy).add(z, zz), 0, this.speed, null, 0.6, 0, true, clamps, passIndex);
		
		// The mask is returned only on a reported hit, and a centre inside the box gives mask 0
		// even then.
		if (b) return mask;
		return 0;
	}
	
	/**
	 * Does nothing unless outdated; otherwise it builds a model matrix from the transform scaled
	 * by the half-extents plus one texture matrix per slot, creating each render unit on first use
	 * and updating it afterwards.
	 */
	private void validateRenderUnits() {
		if (this.outdated) {
			OpaqueGeometryBatcher otb = OpaqueGeometryBatcher.me;
			MatrixStack modelMatrix = new MatrixStack(1, "TmpMatrixM" + this);
			modelMatrix.set(transformationMatrix);
			modelMatrix.transpose();
			modelMatrix.scalef(xScale,yScale,zScale);
			
			MatrixStack textureMatrix = new MatrixStack(1, "TmpMatrixT1" + this);
			
			//walls
			textureMatrix.scalef(hRepeat[0], vRepeat[0], 0);
	
			// A null slot means the unit was never made, or was dropped by transformationChanged
			// or destroyRenderUnits.
			if (renderUnits[0] == null)
				renderUnits[0] = otb.putModel(this, GFX.unitCubeWalls, textures[0], textureSubimages[0], color, modelMatrix, textureMatrix);
			else
				renderUnits[0].setTransformation(modelMatrix, textureMatrix, color);
			
			//caps
			textureMatrix = new MatrixStack(1,"TmpMatrixT2" + this);
			textureMatrix.scalef(hRepeat[1],vRepeat[1],0);
			
			if (renderUnits[1] == null)
				renderUnits[1] = otb.putModel(this, GFX.unitCubeCaps, textures[1], textureSubimages[1], color, modelMatrix, textureMatrix);
			else
				renderUnits[1].setTransformation(modelMatrix, textureMatrix, color);
			
			// Cleared last, so an exception above leaves the block marked for another attempt.
			this.outdated=false;
		}
	}

	@Override
	public void render() {
		validateRenderUnits();
	}
	
	@Override
	public boolean useBatchedRendering() {
		return true;
	}
	
	@Override
	public RenderUnit[] getRenderUnits() {
		// Validates first so the batcher always receives units matching the current transform.
		validateRenderUnits();
		return renderUnits;
	}
	
	/**
	 * Returns the height of the top surface above the point's xy, or null when the point is off
	 * this block or too far below it. The surface is treated as triangles that fan out from the
	 * top corner to consecutive sorted side corners.
	 */
	@Override
	public Double getGround(V3D position) {
		//early test
		if (position.x() < pos.x() - safeDistance
			|| position.x() > pos.x() + safeDistance
			|| position.y() < pos.y() - safeDistance
			|| position.y() > pos.y() + safeDistance) return null;
		
		// Points more than 16 units below lowestSteppableZ get no ground from this block.
		if (position.z() < lowestSteppableZ - 16.0) return null;
		
		int tableIndex = 5;
		double angle = Calc.dir(verts[topVertex].x(), verts[topVertex].y(), position.x(), position.y());
		// Within the range of table angles, the scan picks the sector whose start angle is the
		// last one below the point; otherwise the point falls in the wrap-around sector between
		// entries 5 and 0, which is why the default is 5.
		if (angle > table[0].angle && angle < table[5].angle) {
			for (int i=1; i<6; i++) {
				if (angle < table[i].angle) {
					tableIndex = i-1;
					break;
				}
			}
		}
		
		// get the outer vertex descriptors
		//verify 1.left == 0.right; if so, left is the one in this configuration
		int edgeIndex0 = table[tableIndex].index;
		// Two entries sharing an xy position are a stacked pair of corners; the higher one is kept
		// so the triangle lies on the top surface.
		int pei0 = table[Calc.cyclic(tableIndex-1, 6)].index;
		if (Math.abs(verts[edgeIndex0].p[0] - verts[pei0].p[0]) < 0.01 &&
			Math.abs(verts[edgeIndex0].p[1] - verts[pei0].p[1]) < 0.01 &&
			verts[edgeIndex0].p[2] < verts[pei0].p[2])
			edgeIndex0 = pei0;			
		
		//same for the other
		int edgeIndex1 = table[(tableIndex+1) % 6].index;
		int nei1 = table[(tableIndex+2) % 6].index;
		if (Math.abs(verts[edgeIndex1].p[0] - verts[nei1].p[0]) < 0.01 &&
			Math.abs(verts[edgeIndex1].p[1] - verts[nei1].p[1]) < 0.01 &&
			verts[edgeIndex1].p[2] < verts[nei1].p[2])
			edgeIndex1 = nei1;
		
		//since the trapezoid might be of irregular shape, compute on the triangle we managed to get
		double v0x = verts[edgeIndex1].x() - verts[topVertex].x();
		double v0y = verts[edgeIndex1].y() - verts[topVertex].y();
		double v1x = verts[edgeIndex0].x() - verts[topVertex].x();
		double v1y = verts[edgeIndex0].y() - verts[topVertex].y();
		
		double dot00 = v0x*v0x + v0y*v0y;
		double dot01 = v0x*v1x + v0y*v1y;
		double dot11 = v1x*v1x + v1y*v1y;
		
		// A near-zero denominator means the three corners are almost collinear in xy, so
		// barycentric weights cannot be formed.
		double denom = dot00 * dot11 - dot01 * dot01;
		if (denom < 0.001) return null;
		
		double invDenom = 1./denom;
		
		double v2x = position.x() - verts[topVertex].x();
		double v2y = position.y() - verts[topVertex].y();
		
		double dot02 = v0x*v2x + v0y*v2y;
		double dot12 = v1x*v2x + v1y*v2y;
		
		// 2D barycentric weights: u for edgeIndex1, v for edgeIndex0 and 1-u-v for the top corner.
		double u = (dot11*dot02 - dot01*dot12)*invDenom;
		double v = (dot00*dot12 - dot01*dot02)*invDenom;
		
		// At the top corner's own xy, v2 is zero, so u = v = 0 and the ground is exactly that
		// corner's z.
		if (!(u >= 0 && v >= 0 && u+v <= 1)) return null;
		
		double ground = u*verts[edgeIndex1].z() + v*verts[edgeIndex0].z() + (1-u-v)*verts[topVertex].z(); 
		
		return ground;
	}
	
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
	
	@Override
	public void transformationChanged(byte mask) {
		if ((mask & 4) != 0 || (mask & 1) != 0) {
			constructTransformationMatrix();
		}
		
		if ((mask & 2) != 0) {
			computeSafeDistance();
		}
		
		if ((mask & 4) != 0 || (mask & 1) != 0
				|| (mask & 2) != 0) {
			optimizeGroundCheck();
		}
		
		// Any low-nibble bit drops render units whose parameters no longer match the current
		// textures and marks the rest for update.
		if ((mask & 0xf) != 0) {
			if (renderUnits[0] != null && !renderUnits[0].getRenderParams().matches(this.texture(0))) {
				renderUnits[0].destroy();
				renderUnits[0] = null;
			}
			if (renderUnits[1] != null && !renderUnits[1].getRenderParams().matches(this.texture(1))) {
				renderUnits[1].destroy();
				renderUnits[1] = null;
			}
			
			outdated = true;
		}
	}
	
	@Override
	public void testCollisions(SphereEntity[] entities, byte passIndex) {
		for (int i=0; i<entities.length; i++) {
			SphereEntity e = entities[i];
			testCollision(e, passIndex);
		}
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
	
	@Override
	public String getTextureDescription(int slot) {
		if (slot==0) return "Walls"; else return "Caps";
	}
	
	@Override
	public Double getMinimumX() {
		return pos.x() - this.safeDistance;
	}
	@Override
	public Double getMinimumY() {
		return pos.y() - this.safeDistance;
	}
	@Override
	public Double getMinimumZ() {
		return pos.z() - this.safeDistance;
	}
	@Override
	public Double getMaximumX() {
		return pos.x() + this.safeDistance;
	}
	@Override
	public Double getMaximumY() {
		return pos.y() + this.safeDistance;
	}
	@Override
	public Double getMaximumZ() {
		return pos.z() + this.safeDistance;
	}
	
	@Override
	public void setMotionAxis(MotionAxis newMotionAxis) {
		this.motionAxis = newMotionAxis;
	}
	@Override
	public MotionAxis getMotionAxis() {
		return this.motionAxis;
	}
	
	@Override
	public Sonancy getNoise(V3D normal, int aux) {
		// A normal within about 45 degrees of the local z axis, in either direction, counts as a
		// cap hit; 0.707 is roughly cos 45 degrees for unit vectors.
		if (Math.abs(normal.dot(z)) > 0.707)
			return Sonancy.getSonancyFor(textures[1]);
		else
			return Sonancy.getSonancyFor(textures[0]);
	}
	
	@Override
	public void destroy() {
		super.destroy();
		destroyRenderUnits();
	}
	
	/**
	 * Leaving outdated set means a later render recreates both units.
	 */
	public void destroyRenderUnits() {
		if (renderUnits[0] != null) {
			renderUnits[0].destroy();
			renderUnits[0] = null;
		}
		if (renderUnits[1] != null) {
			renderUnits[1].destroy();
			renderUnits[1] = null;
		}
		outdated = true;
	}
}
