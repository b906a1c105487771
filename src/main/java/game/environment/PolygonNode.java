/*
 * PolygonNode entities linked in directed cycles form one polygon whose geometry is owned by the
 * single render-root node in that cycle. A change to any node marks every reachable root dirty,
 * and the root rebuilds lazily the next time it is rendered, asked for ground height, tested for
 * collisions or asked for its bounds. A rebuild walks the link cycle with a depth-first search,
 * feeds the vertices to a GLU tessellator to get an HPRF model, and turns the model's index buffer
 * into GameTriangles for ground and collision queries. Non-root nodes are editor markers and are
 * hidden once play starts.
 */
package game.environment;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.glu.GLU;
import com.jogamp.opengl.glu.GLUtessellator;

import game.Camera;
import game.Entity;
import game.SphereEntity;

import graphics.GFX;
import graphics.HPRF;
import graphics.Tex;
import graphics.VertexF;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import mechanics.GameTriangle;
import mechanics.HPRFTessellator;
import mechanics.RegisteredTerrain;
import mechanics.Sonancy;
import mechanics.editor.Colorable;
import mechanics.editor.Customizable;
import mechanics.editor.Linkable;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.StartResettable;
import mechanics.editor.Texturable;

import util.Calc;
import util.V3D;

@Linkable.HelpText("Can be used to construct a polygon by linking multiple nodes in a directed cycle. Note that one object in each cycle must be the render root. If there are multiple cycles for a render root then an arbitrary path returning to the render root is chosen."
		+ "Note that a render root interrupts the path of other render roots, so only one must exist per cycle."
		+ "This may be used to guide and optimize the search by placing roots after branches.")
public class PolygonNode extends Entity implements Placeable, Linkable, Customizable, StartResettable, Colorable, Texturable.TextureRepeatable, RegisteredTerrain.TransparentTerrain, RegisteredTerrain.NoisyTerrain
{
	
	/**
	 * Only a root builds the model, registers as terrain, draws the face and exposes every editor
	 * parameter.
	 */
	boolean renderRoot;
	
	/**
	 * Outgoing links only; their direction sets the order in which buildCycle walks the cycle.
	 */
	Linkable.LinkState links;
	
	public static enum Parameters
	{
		IS_RENDER_ROOT,
		SOLID,
		TRANSPARENT,
		TEXGEN,
		DOUBLE_SIDED,
		REFERENCE_NORMAL,
		;
	}
	
	/**
	 * Planar modes project each vertex onto two axes whose indexes into pos.p are xCoord and
	 * yCoord; NODE_TEXREPEAT leaves both at zero and ignores them.
	 */
	public static enum TexGen
	{
		XY_PLANAR(0,1),
		XZ_PLANAR(0,2),
		YZ_PLANAR(1,2),
		NODE_TEXREPEAT(),
		;
		
		byte xCoord,yCoord;

		TexGen(int xCoord, int yCoord)
		{
			this.xCoord=(byte)xCoord; this.yCoord=(byte)yCoord;
		}

		TexGen()
		{
		}
		
		/**
		 * In planar modes the coordinate is the vertex's offset from the root along each axis,
		 * divided by the root's repeat value after Calc.signedMax; with a divisor of 80, a vertex
		 * 160 units along x from the root gets u=2.
		 */
		public float[] getTexCoord(PolygonNode root, PolygonNode point)
		{
			float[] t=new float[2];
			if (this==NODE_TEXREPEAT)
			{
				// Each node's own repeat values become its texture coordinate directly.
				t[0]=point.hRepeat; t[1]=point.vRepeat;
			}
			else
			{
				t[0]=(float)((point.pos.p[xCoord]-root.pos.p[xCoord])/Calc.signedMax(root.hRepeat,1));
				t[1]=(float)((point.pos.p[yCoord]-root.pos.p[yCoord])/Calc.signedMax(root.vRepeat,1));
			}
			return t;
		}
	}
	
	boolean started=false;
	boolean solid;
	boolean transparent;
	HPRF model;
	/**
	 * Dirty flag; while it is set, model and triangles are null until rebuild runs.
	 */
	boolean requestUpdate;
	GameTriangle[] triangles;
	boolean doubleSided;
	boolean isRegisteredTerrain;
	V3D referenceNormal;
	TexGen texGen;
	float hRepeat,vRepeat;
	/**
	 * Bounding-box offsets from the root position, in whole units, recomputed by each successful
	 * rebuild.
	 */
	short xSub,ySub,zSub,xAdd,yAdd,zAdd;
	
	public PolygonNode(V3D pos)
	{
		super(pos);
		solid=true; transparent=false; requestUpdate=false; model=null; triangles=null;
		isRegisteredTerrain=false; doubleSided=false; texGen=TexGen.XY_PLANAR; hRepeat=vRepeat=80;
		renderRoot=false; links=new Linkable.LinkState(); referenceNormal=V3D.Z;
	}
	
	@Override
	public void start()
	{
		// Non-root markers are hidden during play; reset makes them visible again.
		if (!renderRoot) visible=false;
		started=true;
	}

	@Override
	public void reset()
	{
		visible=true;
		started=false;
	}
	
	@Override
	public void setParameterValue(Enum<?> propertyName, Object value) throws Operation.OperationFailedException
	{
		if (propertyName==Parameters.IS_RENDER_ROOT) renderRoot=(Boolean)value;
		else if (propertyName==Parameters.SOLID) solid=(Boolean)value;
		else if (propertyName==Parameters.TRANSPARENT) transparent=(Boolean)value;
		else if (propertyName==Parameters.TEXGEN) texGen=(TexGen)value;
		else if (propertyName==Parameters.DOUBLE_SIDED) doubleSided=(Boolean)value;
		else if (propertyName==Parameters.REFERENCE_NORMAL) referenceNormal=(V3D)value;
	}

	@Override
	public Object getParameterValue(Enum<?> propertyName)
	{
		if (propertyName==Parameters.IS_RENDER_ROOT) return renderRoot;
		if (propertyName==Parameters.SOLID) return solid;
		if (propertyName==Parameters.TRANSPARENT) return transparent;
		if (propertyName==Parameters.TEXGEN) return texGen;
		if (propertyName==Parameters.DOUBLE_SIDED) return doubleSided;
		if (propertyName==Parameters.REFERENCE_NORMAL) return referenceNormal;
		return null;
	}

	@Override
	public boolean isParameterEnabled(Enum<?> propertyName)
	{
		// A non-root exposes only IS_RENDER_ROOT, so the face settings are edited on the root.
		if (renderRoot) return true;
		if (propertyName==Parameters.IS_RENDER_ROOT) return true;
		return false;
	}
	
	@Override
	public Enum<?>[] getParameterNames() { return Parameters.values(); }	

	@Override
	public void addLink(Linkable other) throws IllegalArgumentException
	{
		if (!(other instanceof PolygonNode)) throw new IllegalArgumentException(this+" can only be linked to other PolygonNodes!");
		links.addIfAccepted(this, other);
	}

	@Override
	public boolean acceptLink(Linkable source) throws IllegalArgumentException 
	{
		if (!(source instanceof PolygonNode)) throw new IllegalArgumentException(this+" can only be linked to by other PolygonNodes!");
		return true;
	}
	
	@Override
	public void breakLink(Linkable other)
	{
		links.breakLink(other);
	}

	@Override
	public Linkable[] getLinks()
	{
		return links.getLinks();
	}

	@Override
	public void setLinks(Linkable[] links) { this.links.setLinks(links); }
	
	/**
	 * Returns false for every message; nodes do not react to pushes.
	 */
	@Override
	public Object push(Linkable source, Object message) { return false; }

	@Override
	public void sendInitialMessage() { }

	/**
	 * Depth-first search along links that collects each render root it reaches; visitedSet stops
	 * it looping around cycles, and with passRoot false the search stops at a root after adding
	 * it.
	 */
	public void findRoots(ArrayList<PolygonNode> list, HashSet<PolygonNode> visitedSet, boolean passRoot)
	{
		visitedSet.add(this);
		if (renderRoot) list.add(this);
		if (renderRoot && !passRoot) return;
		for (Linkable l : links)
		{
			PolygonNode n=(PolygonNode)l;
			if (!visitedSet.contains(n)) n.findRoots(list, visitedSet, passRoot);
		}
	}
	
	/**
	 * Depth-first search from the root that returns the cycle as an array indexed by depth. The
	 * array is allocated only when a link back to the root is found and is filled while unwinding;
	 * for root A→B→C→A, C at depth 2 allocates length 3, then B fills slot 1 and A fills slot 0.
	 * Any other root on the path ends that branch. visitedSet is never cleared on backtracking, so
	 * a node that fails through one branch is not retried through another.
	 */
	public PolygonNode[] buildCycle(PolygonNode root, int depth, HashSet<PolygonNode> visitedSet)
	{
		visitedSet.add(this);
		if (renderRoot && this!=root) return null;
		for (Linkable l : links)
		{
			PolygonNode n=(PolygonNode)l;
			if (l==root)
			{
				// A root that links straight to itself gets a length-1 array here, which rebuild
				// rejects as too short.
				PolygonNode[] r=new PolygonNode[depth+1];
				r[depth]=this;
				return r;
			}
			else if (!visitedSet.contains(n))
			{
				PolygonNode[] r=n.buildCycle(root, depth+1, visitedSet);
				if (r!=null)
				{
					r[depth]=this;
					return r;
				}
			}
		}
		return null;
	}
	
	@Override
	public void transformationChanged(byte mask)
	{
		// passRoot is true, so the search continues through roots and every root reachable from
		// this node is marked dirty, including roots of neighbouring cycles.
		ArrayList<PolygonNode> reachableRoots=new ArrayList<PolygonNode>();
		findRoots(reachableRoots, new HashSet<PolygonNode>(), true);
		for (PolygonNode n : reachableRoots)
		{
			n.requestUpdate();
		}
		// A root's terrain registration follows its solid flag; a node that is no longer a root
		// drops any registration it still holds.
		if (renderRoot)
		{
			if (solid && !this.isRegisteredTerrain)
			{
				World.me.addTerrain(this);
				isRegisteredTerrain=true;
			}
			else if (!solid && isRegisteredTerrain)
			{
				World.me.removeTerrain(this);
				isRegisteredTerrain=false;
			}
		}
		else
		{
			requestUpdate();
			if (isRegisteredTerrain)
			{
				World.me.removeTerrain(this);
				isRegisteredTerrain=false;
			}
		}
	}
	
	@Override
	public void render()
	{
		GL2 gl=GFX.gl;
		// The GL state changed for the face is restored afterwards in reverse order, so later
		// draws are unaffected.
		if (renderRoot)
		{
			if (requestUpdate) rebuild();
			if (model!=null)
			{
				if (doubleSided) gl.glDisable(gl.GL_CULL_FACE);
				if (transparent) gl.glEnable(gl.GL_ALPHA_TEST);
				gl.glColor4fv(GFX.WHITE, 0);
				if (tex!=null) tex.enable((int)image);
				model.render();
				if (tex!=null) GFX.texDisable();
				if (transparent) gl.glDisable(gl.GL_ALPHA_TEST);
				if (doubleSided) gl.glEnable(gl.GL_CULL_FACE);			
			}
		}
		// While editing, each node draws a marker sprite that turns first around z, then around x,
		// to face the camera.
		if (!started)
		{
			V3D camera=Camera.me.fromPos();
			gl.glDisable(gl.GL_LIGHTING);
			gl.glPushMatrix();
			gl.glTranslated(pos.x(), pos.y(), pos.z());
			gl.glRotated(Calc.toDeg(Calc.dir(pos.x(),pos.y(),camera.x(),camera.y()))-90, 0,0,-1);
			gl.glRotated(-Calc.toDeg(Calc.dir(0,pos.z(),Calc.dist(pos.x(),pos.y(),camera.x(),camera.y()),camera.z()))-90, -1,0,0);
			// The root marker ignores depth and grows with distance, e.g. 0.1+0.0002*1000=0.3 at
			// 1000 units, so it stays visible through geometry.
			if (renderRoot) gl.glDisable(gl.GL_DEPTH_TEST);
			float sc=renderRoot?(0.1f+0.0002f*(float)Camera.me.pos.distance(pos)):0.1f;
			gl.glColor4fv(color,0);
			GFX.drawTexture(GFX.tex("hexShield"),0,0,0,0,-1,sc,sc,angle);
			gl.glColor4fv(GFX.WHITE, 0);
			gl.glPopMatrix();
			gl.glEnable(gl.GL_LIGHTING);
			if (renderRoot) gl.glEnable(gl.GL_DEPTH_TEST);
		}
	}
	
	/**
	 * Each validation failure throws IllegalStateException, which is caught here; the message is
	 * printed and the flag cleared, so no retry happens until another change requests one.
	 */
	private void rebuild()
	{
		if (!renderRoot) throw new IllegalStateException("rebuild must only be called on render root");
		try
		{
			PolygonNode[] cycle=buildCycle(this, 0, new HashSet<PolygonNode>());
			// No cycle leaves requestUpdate set, so every later bounds, ground or render call
			// tries again.
			if (cycle==null) return;
			if (cycle.length<3) throw new IllegalStateException(this+": Cycle is too short: "+Arrays.toString(cycle)+", must be at least 3 nodes...");
			xAdd=yAdd=zAdd=xSub=ySub=zSub=0;
			GLUtessellator tess=GLU.gluNewTess();
			HPRFTessellator tessCallback=new HPRFTessellator();
			GLU.gluTessNormal(tess, referenceNormal.x(), referenceNormal.y(), referenceNormal.z());
	        GLU.gluTessCallback(tess, GLU.GLU_TESS_VERTEX, tessCallback);
	        GLU.gluTessCallback(tess, GLU.GLU_TESS_BEGIN, tessCallback);
	        GLU.gluTessCallback(tess, GLU.GLU_TESS_ERROR, tessCallback);
	        GLU.gluTessCallback(tess, GLU.GLU_TESS_COMBINE, tessCallback);
	        GLU.gluTessCallback(tess, GLU.GLU_TESS_EDGE_FLAG, tessCallback);
	        GLU.gluTessBeginPolygon(tess, null);
	        GLU.gluTessBeginContour(tess);
	        PolygonNode previous=cycle[0];
	        // Vertices go to the tessellator in reverse link order; previous starts at cycle[0],
	        // so the first edge runs from the root to the last node.
	        for (int i=cycle.length-1; i>=0; --i)
	        {
	        	PolygonNode current=cycle[i];
	        	double xOff=current.pos.x()-pos.x(),yOff=current.pos.y()-pos.y(),zOff=current.pos.z()-pos.z();
	        	// Bounds are pushed one unit past the offset and truncated to short, e.g. an
	        	// offset of 10.4 gives 11 and -3.2 gives -4.
	        	if (xOff>xAdd) xAdd=(short)(xOff+1); else if (xOff<xSub) xSub=(short)(xOff-1);
	        	if (yOff>yAdd) yAdd=(short)(yOff+1); else if (yOff<ySub) ySub=(short)(yOff-1);
	        	if (zOff>zAdd) zAdd=(short)(zOff+1); else if (zOff<zSub) zSub=(short)(zOff-1);
	        	V3D dirA=current.pos.clone().sub(previous.pos);
	        	if (dirA.isZero()) throw new IllegalStateException(this+": Vertex number "+i+" from root is identical to previous: "+current.pos);
	        	int j=i;
	        	V3D dirB;
	        	// Steps on around the cycle until an edge not parallel to dirA is found; arriving
	        	// back at previous means every edge is collinear and no normal exists.
	        	do
	        	{
	        		j=Calc.cyclic(j-1,cycle.length);
	        		PolygonNode next=cycle[j];
		        	if (next==previous) throw new IllegalStateException(this+": "+Arrays.toString(cycle)+" contains no linearly independent vectors...");
	        		dirB=next.pos.clone().sub(current.pos);
	        	}
	        	while (dirA.isMultipleOf(dirB));
	        	V3D normal=dirA.setCross(dirB).normalize();
	        	// The per-vertex normal is flipped into the same hemisphere as referenceNormal,
	        	// the normal also given to the tessellator.
	        	if (normal.dot(referenceNormal)<0) normal.reverse();
	        	// Each vertex carries its position, normal, node color and the generated texture
	        	// coordinate.
	        	VertexF data=new VertexF(current.pos.toFloat(),normal.toFloat(),current.color,texGen.getTexCoord(this, current), null);
	        	GLU.gluTessVertex(tess, current.pos.p, 0, data);
	        	previous=current;
	        }
	        GLU.gluTessEndContour(tess);
	        GLU.gluTessEndPolygon(tess);
	        GLU.gluDeleteTess(tess);
	        model=tessCallback.endAndGetModel();
	        float[] verts=model.getVData();
	        int[] tris=model.getIData();
	        // Every three indices form one triangle; index k begins at float offset k*stride in
	        // the vertex data.
	        int n=tris.length/3;
	        int stride=model.getVStride();
	        triangles=new GameTriangle[n];
	        for (int i=0; i<n; ++i)
	        {
	        	int triInd=i*3;
	        	int v0Ind=tris[triInd]*stride;
	        	V3D v0=new V3D(verts,v0Ind);
	        	int v1Ind=tris[triInd+1]*stride;
	        	V3D v1=new V3D(verts,v1Ind);
	        	int v2Ind=tris[triInd+2]*stride;
	        	V3D v2=new V3D(verts,v2Ind);
	        	// Vertices are handed over as v2, v1, v0, the reverse of the model's index order.
	        	triangles[i]=new GameTriangle(v2,v1,v0);
	        }
			requestUpdate=false;
		}
		catch (IllegalStateException e)
		{
			System.out.println(e.getMessage());
			model=null; triangles=null; requestUpdate=false;
		}
	}
	
	private void requestUpdate()
	{
		// The model is dropped at once so rendering and collisions never use stale geometry before
		// the rebuild.
		model=null; triangles=null; requestUpdate=true;
	}
	
	@Override
	public void setTexture(int slot, Tex newTexture, int subImage)
	{
		tex=newTexture; image=subImage;
	}

	@Override
	public Tex getTexture(int slot) { return tex; }

	@Override
	public int getSubImage(int slot) { return (int)image; }

	@Override
	public boolean allowTextureNull(int slot) { return true; }

	/**
	 * Only the root's texture is drawn, since render applies it only when renderRoot is set.
	 */
	@Override
	public String getTextureDescription(int slot) { return "Face(root only!)"; }

	@Override
	public int getNumTextureSlots() { return 1; }

	@Override
	public String getTextureFilter() { return null; }
	
	@Override
	public void setRepeat(int slot, float hRepeat, float vRepeat)
	{
		this.hRepeat=hRepeat; this.vRepeat=vRepeat;
	}

	@Override
	public float getHRepeat(int slot) { return hRepeat; }

	@Override
	public float getVRepeat(int slot) { return vRepeat; }
	
	/**
	 * Positions outside the XY bounds are rejected first; that check can itself trigger the
	 * rebuild. The result is the highest ground any triangle reports, or null if none covers the
	 * position. A non-root has no triangles, so it always returns null.
	 */
	@Override
	public Double getGround(V3D position)
	{
		if (position.x()<getMinimumX() || position.y()<getMinimumY() ||
			position.x()>getMaximumX() || position.y()>getMaximumY()) return null;
		if (requestUpdate) rebuild();
		if (triangles==null) return null;
		double maxG=-Double.MAX_VALUE;
		for (int i=0; i<triangles.length; ++i)
		{
			Double g=triangles[i].getGround(position,doubleSided);
			if (g!=null) maxG=Math.max(maxG,g);
		}
		if (maxG>-Double.MAX_VALUE) return maxG;
		else return null;
	}

	@Override
	public void testCollisions(SphereEntity[] entities, byte passIndex)
	{
		if (requestUpdate) rebuild();
		if (triangles==null) return;
		for (int i=0; i<triangles.length; ++i)
		{
			GameTriangle t=triangles[i];
			for (SphereEntity e : entities)
			{
				// Each entity is skipped unless its sphere could touch the polygon's bounding box
				// grown by its radius.
				if (e.pos.x()<getMinimumX()-e.radius || e.pos.y()<getMinimumY()-e.radius || e.pos.z()<getMinimumZ()-e.radius ||
					e.pos.x()>getMaximumX()+e.radius || e.pos.y()>getMaximumY()+e.radius || e.pos.z()>getMaximumZ()+e.radius) continue;
				// Each triangle goes to the entity as clones of its vertices, with this node's
				// speed for all three and one-sided unless doubleSided is set.
				e.collisionTriangle(this,t.v0.clone(),speed,t.v1.clone(),speed,t.v2.clone(),speed,t.normal,!doubleSided,0.6,i,true,passIndex);
			}
		}		
	}
	
	/**
	 * A non-root reports its own position on every bounds axis; a root rebuilds first so the
	 * offsets are current.
	 */
	@Override
	public Double getMinimumX()
	{
		if (!renderRoot) return pos.x();
		if (requestUpdate) rebuild(); return pos.x()+xSub;
	}

	@Override
	public Double getMinimumY()
	{
		if (!renderRoot) return pos.y();
		if (requestUpdate) rebuild(); return pos.y()+ySub;
	}

	@Override
	public Double getMinimumZ()
	{
		if (!renderRoot) return pos.z();
		if (requestUpdate) rebuild(); return pos.z()+zSub;
	}
	
	@Override
	public Double getMaximumX()
	{
		if (!renderRoot) return pos.x();
		if (requestUpdate) rebuild(); return pos.x()+xAdd;
	}

	@Override
	public Double getMaximumY()
	{
		if (!renderRoot) return pos.y();
		if (requestUpdate) rebuild(); return pos.y()+yAdd;
	}

	@Override
	public Double getMaximumZ()
	{
		if (!renderRoot) return pos.z();
		if (requestUpdate) rebuild(); return pos.z()+zAdd;
	}

	@Override
	public Sonancy getNoise(V3D normal, int aux)
	{
		// The sound comes from the face texture alone; the normal and aux arguments are ignored.
		return Sonancy.getSonancyFor(tex);
	}

	@Override
	public boolean isTransparentAt(V3D pos) { return transparent; }
}
