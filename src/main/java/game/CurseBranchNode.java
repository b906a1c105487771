/*
 * Builds a tree of editor-placed branch nodes, drawn as glowing three-sided tubes from each node
 * to each of its children, that hurts the player on contact and can wither away down the tree.
 * Linking fills `children` and `parent` and registers each node as a destruction listener on its
 * children. Moves call `update`, which recomputes this node's bounding offsets and its `xx`/`yy`
 * frame. `render` rebuilds the mesh when the child count changes, refreshes vertices when
 * `modelOutdated` is set, then inflates the mesh with `expandModel` for a pulsing glow. The static
 * fields are shared by every node: in `step` each node offers its hum volume, and in `endStep` the
 * loudest node drives the single looping hum and clears the election.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.environment.World;
import game.particles.Smash;

import graphics.GFX;
import graphics.HPRF;
import graphics.VertexF;

import java.util.ArrayList;

import main.Scene;

import mechanics.DestructionListener;
import mechanics.RegisteredTerrain;
import mechanics.editor.Colorable;
import mechanics.editor.FixedRotateable;
import mechanics.editor.Linkable;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;
import mechanics.editor.StartResettable;

import util.Asserter;
import util.Calc;
import util.V3D;

public class CurseBranchNode extends Entity implements Linkable, Placeable, Scaleable, DestructionListener, StartResettable,
FixedRotateable, RegisteredTerrain, Colorable{
	/**
	 * Colour of the inner, unexpanded tube drawn in the second pass when the node is in detail
	 * range.
	 */
	private final static float[] ROOT_COLOR = {0.075f, 0, 0, 1};
	private final static String HUM_NOISE = "evilHum2";
	private final static int RADIAL_VERTS = 3;
	/**
	 * Values held in `dying`; `setState` is the only place that moves between them.
	 */
	private final static byte ALIVE = 1, DYING = 2, DEAD = 3;
	/**
	 * Shared by all nodes: the live count stops the hum when it reaches zero, and
	 * `maxVolume`/`maxVolumeBranch` are refilled each step and cleared in `endStep`.
	 */
	private static short numBranchNodes = 0;
	private static boolean isPlaying;
	private static float maxVolume;
	private static CurseBranchNode maxVolumeBranch;
	
	ArrayList<CurseBranchNode> children;
	CurseBranchNode parent;
	/**
	 * Starts at -1 so it can never equal `children.size()`, which forces `initModel` to build the
	 * mesh on the first render even with no children.
	 */
	int nModelChildren;
	boolean modelOutdated;
	byte dying;
	short indexInTree;
	short minXOffset, minYOffset, minZOffset;
	short maxXOffset, maxYOffset, maxZOffset;
	float dieTimer;
	HPRF model;
	/**
	 * Unit axes perpendicular to this node's heading; `update` sets them, and `updateModel` uses
	 * them to spread the tube's corner vertices around the node.
	 */
	V3D xx, yy;
	
	public CurseBranchNode(V3D pos) {
		super(pos, 66048);
		xScale = yScale = 16;
		numBranchNodes++;
		color = GFX.RED;
		children = new ArrayList<CurseBranchNode>();
		parent = null;
		nModelChildren = -1;
		modelOutdated = true;
		indexInTree = -1;
		dying = ALIVE;
		World.me.addTerrain(this);
		xx = V3D.X.clone();
		yy = V3D.Y.clone();
	}
	
	private void initModel(){
		// Only a change in child count needs a new mesh; moves just rewrite vertex data in
		// `updateModel`.
		if (nModelChildren == children.size()) {return;}
		if (model != null) {model.dispose(GFX.gl);}
		model = GFX.genHPRF(
				GL2.GL_STREAM_DRAW, 
				4, 
				true, false, false, false, false, 
				this + "_model");
		// A single zeroed vertex is reused for every slot; `updateModel` writes the real positions
		// and normals later.
		VertexF v = new VertexF(
				new float[3], 
				new float[3], 
				null, null, null);
		nModelChildren = children.size();
		for (int k = 0; k < nModelChildren; k++) {
			int fInd = model.getIndex();
			// Each child gets RADIAL_VERTS vertex pairs, one vertex at this end and one at the
			// child end.
			for (int j = 0; j < RADIAL_VERTS; j++) {
				for (int i = 0; i < 2; i++) {model.addVertex(v);}
				if (j == 0) {
					// With RADIAL_VERTS at 3, the pairs sit at fInd, fInd+2 and fInd+4, so the
					// first quad joins the last pair to the first and closes the ring; the
					// hard-coded 4 depends on RADIAL_VERTS being 3.
					int nInd = fInd + 4;
					model.quad(fInd, fInd + 1, nInd, nInd + 1);
				} else {model.quad(false);}
			}
		}
		model.end();
	}
	
	private void updateModel(){
		if (!modelOutdated) {return;}
		modelOutdated = false;
		// Each vertex is 6 floats, position then normal, laid out per child and per corner as
		// near-end vertex then child-end vertex, in the same order `initModel` added them.
		float[] verts = model.getVData();
		int ind = 0;
		V3D normal = new V3D(), vert = new V3D();
		for (int i = 0; i < nModelChildren; i++) {
			CurseBranchNode next = children.get(i);
			for (int j = 0; j < RADIAL_VERTS; j++) {
				// Corners are 120 degrees apart, and each end's ring is turned by that node's own
				// `angle`.
				float spin = (j * 2 * 3.1415927f) / RADIAL_VERTS;
				float h1 = Calc.fastCos(spin + angle);
				float v1 = -Calc.fastSin(spin + angle);
				float h2 = Calc.fastCos(spin + next.angle);
				float v2 = -Calc.fastSin(spin + next.angle);
				normal.set(xx).multiply(h1).add(yy, v1);
				vert.set(pos);
				// After the dying timer passes 0.5, the near end slides toward the child, so the
				// tube retracts into it.
				if (dieTimer > 0) {vert.makeAverage(next.pos, getDyingOffset());}
				vert.add(normal, getRadius()).toFloat(verts, ind);
				ind += 3;
				normal.toFloat(verts, ind); ind += 3;
				// A child with zero scale gets no ring; its corner normals point along the tube
				// axis and all of its vertices land on `next.pos`.
				if (next.xScale == 0) {normal.set(next.pos).sub(pos).normalize();}
				else {normal.set(next.xx).multiply(h2).add(next.yy, v2);}
				vert.set(next.pos).add(normal, next.getRadius()).toFloat(verts, ind);
				ind += 3;
				normal.toFloat(verts, ind); ind += 3;
			}
		}
		model.requestVUpdate();
	}
	
	/**
	 * Pushes every vertex along its stored normal, by amt1 at this end and by amt2 at the child
	 * end. Three position floats are read, then `ind += 4` skips the three normal floats. Calling
	 * it again with negated amounts undoes the move, up to float rounding.
	 */
	private void expandModel(float amt1, float amt2) {
		float[] verts = model.getVData();
		int ind = 0;
		for (int i = 0; i < nModelChildren; i++) {
			for (int j = 0; j < RADIAL_VERTS; j++) {
				verts[ind] += amt1 * verts[ind + 3]; ind++;
				verts[ind] += amt1 * verts[ind + 3]; ind++;
				verts[ind] += amt1 * verts[ind + 3]; ind += 4;
				verts[ind] += amt2 * verts[ind + 3]; ind++;
				verts[ind] += amt2 * verts[ind + 3]; ind++;
				verts[ind] += amt2 * verts[ind + 3]; ind += 4;
			}
		}
		model.requestVUpdate();
	}
	
	public void setScale(float xScale, float yScale, float zScale) {
		this.xScale = xScale;
		this.yScale = yScale;
	}

	/**
	 * One radius is used for every axis, so the z scale mirrors `xScale` and `setScale` ignores
	 * `zScale`.
	 */
	public float getZScale() {return xScale;}

	/**
	 * The parent is updated because its tube ends here, and the children are updated because their
	 * frames use this node's position.
	 */
	public void transformationChanged(byte mask) {
		update();
		if (parent != null) {parent.update();}
		for (CurseBranchNode n : children) {n.update();}
	}
	private void update(){
		modelOutdated = true;
		if (parent != null) {parent.modelOutdated = true;}
		// Bounds start as a cube of half-size `xScale` and grow to enclose each child's sphere.
		// The short casts drop fractions and keep only 16 bits, so offsets must stay within
		// ±32767.
		minXOffset = (short) -xScale;
		minYOffset = (short) -xScale;
		minZOffset = (short) -xScale;
		maxXOffset = (short) xScale;
		maxYOffset = (short) xScale;
		maxZOffset = (short) xScale;
		V3D offset = new V3D();
		// The heading sums the direction from the parent and the direction to each child. Example:
		// parent at (0,0,0), this at (10,0,0), one child at (20,0,0) gives (20,0,0), normalised to
		// (1,0,0).
		if (parent != null) {offset.set(pos).sub(parent.pos);}
		for (int i = 0; i < children.size(); i++) {
			CurseBranchNode next = children.get(i);
			offset.add(next.pos).sub(pos);
			short xOffset = (short) (next.pos.x() - pos.x());
			short yOffset = (short) (next.pos.y() - pos.y());
			short zOffset = (short) (next.pos.z() - pos.z());
			short ns = (short) next.xScale;
			//set min and max offsets
			if (xOffset - ns < minXOffset) {minXOffset = (short) (xOffset - ns);}
			if (yOffset - ns < minYOffset) {minYOffset = (short) (yOffset - ns);}
			if (zOffset - ns < minZOffset) {minZOffset = (short) (zOffset - ns);}
			if (xOffset + ns > maxXOffset) {maxXOffset = (short) (xOffset + ns);}
			if (yOffset + ns > maxYOffset) {maxYOffset = (short) (yOffset + ns);}
			if (zOffset + ns > maxZOffset) {maxZOffset = (short) (zOffset + ns);}
		}
		offset.normalize();
		// A seed axis almost parallel to the heading would make the cross product degenerate, so Y
		// replaces Z for near-vertical headings. With heading (1,0,0), seed Z gives yy = (0,1,0)
		// and xx = (0,0,-1).
		if (Math.abs(offset.z()) > 0.99) {xx.set(V3D.Y);}
		else {xx.set(V3D.Z);}
		yy.setCross(xx, offset).normalize();
		xx.setCross(yy, offset);
	}
	
	/****************LINKABLE******************/
	public void addLink(Linkable other) throws IllegalArgumentException {
		// `acceptLink` throws if the target already has a branch parent, so each node keeps at
		// most one.
		if (other instanceof CurseBranchNode && other.acceptLink(this)) {
			children.add((CurseBranchNode) other);
			((CurseBranchNode) other).parent = this;
			other.addDestructionListener(this);
		} else {throw new IllegalArgumentException(
				this + " can only link to other " + this.getClass().getSimpleName() + "s");}
	}

	public boolean acceptLink(Linkable source) throws IllegalArgumentException {
		if (source instanceof CurseTreeRoot) {return true;}
		if (source instanceof CurseBranchNode) {
			if (parent != null) {throw new IllegalArgumentException(
					this + " already has a parent: " + parent);}
			return true;
		}
		throw new IllegalArgumentException(
				this + " can only be linked to by other curse tree objects...");
	}

	public void breakLink(Linkable other) {
		children.remove(other);
		other.removeDestructionListener(this);
		((CurseBranchNode) other).parent = null;
	}

	public Linkable[] getLinks() {return children.toArray(new Linkable[children.size()]);}

	/**
	 * Old children are fully detached before the new array is attached. No `acceptLink` check is
	 * made here.
	 */
	public void setLinks(Linkable[] links) {
		for (CurseBranchNode c : children) {
			c.removeDestructionListener(this);
			c.parent = null;
		}
		children.clear();
		for (Linkable l : links) {
			children.add((CurseBranchNode) l);
			((CurseBranchNode) l).parent = this;
			l.addDestructionListener(this);
		}
	}

	public Object push(Linkable source, Object message) {return false;}

	
	/******************STEPPING*****************/
	public void step() {
		super.step();
		// The dying animation advances only while this node's section is active in the world.
		if ((getSectionMask() & World.me.getSectionMask()) != 0) {
			switch (dying) {
			case (DYING):
				float oldDT = dieTimer;
				// At 0.025 per step, death takes 40 steps. The crossing test fires the children's
				// deaths exactly once, at the halfway point, so withering cascades down the tree.
				dieTimer += 0.025f;
				if (dieTimer >= 0.5 && oldDT < 0.5) {
					for (CurseBranchNode n : children) {n.die(false);}
				}
				if (dieTimer >= 1) {setState(DEAD);}
				modelOutdated = true;
				if (parent != null) {parent.modelOutdated = true;}
				break;
			}
		}
		if (WorldEditor.me.isInstancesStarted()) {
			// Every node competes for the loudest hum; with `>=`, a later node wins ties.
			float myVolume = (float) Audio.getAttenuation(pos, getRadius() / 512);
			if (myVolume >= maxVolume) {
				maxVolume = myVolume;
				maxVolumeBranch = this;
			}
		}
	}
	public void endStep() {
		if (this == maxVolumeBranch) {
			// Hysteresis: the hum starts only above 0.1 and stops below 0.05, and between those
			// values it keeps its current state.
			if (maxVolume < 0.05) {
				if (isPlaying) {
					Audio.stop(HUM_NOISE);
					isPlaying = false;
				}
			} else if (isPlaying || maxVolume > 0.1) {
				// Oscillates between 0.6 and 1.4 with a period of 60 steps.
				double c = 1 - 0.4 * Calc.fastSin(3.1415927f * Scene.currentStep / 30f);
				if (!isPlaying) {
					Audio.loop(HUM_NOISE, null, maxVolume, null, c);
					isPlaying = true;
				} else {Audio.update(HUM_NOISE, null, maxVolume, null, c);}
			}
			// Cleared so the next step's election starts from zero.
			maxVolume = 0;
			maxVolumeBranch = null;
		}
	}
	
	public void die(boolean instant) {
		// An instant death kills the whole subtree at once. A gradual death only starts if the
		// node is alive, and its children follow from `step`.
		if (instant) {
			setState(DEAD);
			for (CurseBranchNode c : children) {c.die(true);}
		}
		else {
			if (dying == ALIVE) {setState(DYING);}
		}
	}
	private void setState(byte state) {
		if (dying != state) {
			// Leaving DEAD re-registers the node as terrain and shows it, which undoes what
			// entering DEAD does.
			if (dying == DEAD) {
				World.me.addTerrain(this);
				visible = true;
			}
			if (state == DEAD) {
				World.me.removeTerrain(this);
				dieTimer = 1;
				visible = false;				
			} else if (state == DYING) {
				Audio.play("destroy", pos, 1.0, null, 1.0);
				dieTimer = 0;
			} else if (state == ALIVE) {
				dieTimer = 0;
				modelOutdated = true;
				if (parent != null ) {parent.modelOutdated = true;}
			}
			dying = state;
		}
	}
	
	/**
	 * Example: xScale 16 at dieTimer 0.25 gives a scale of 0.5 and a radius of 8.
	 */
	public float getRadius() {return xScale * getDyingScale();}
	/**
	 * Over the first half of dying, the scale shrinks from 1 to 0; over the second half, the
	 * offset grows from 0 to 1.
	 */
	private float getDyingOffset() {
		if (dying == ALIVE || dieTimer < 0.5) {return 0;}
		if (dying == DEAD) {return 1;}
		else {return (dieTimer * 2 - 1);}
	}
	private float getDyingScale() {
		if (dying == ALIVE) {return 1;}
		if (dying == DEAD || dieTimer >= 0.5) {return 0;}
		else {return (1 - dieTimer * 2);}
	}

	/****************RENDERING******************/
	public void sendInitialMessage() {}

	public void render() {
		initModel();
		updateModel();
		if (nModelChildren == 0) {return;}
		GL2 gl = GFX.gl;
		// Brightness flickers randomly, scaled by `Scene.blink`.
		float intensity = 0.75f + Scene.blink * 0.25f * Calc.random();
		gl.glColor3f(color[0] * intensity, color[1] * intensity, color[2] * intensity);
		float emission = 0.3f + 0.1f * Calc.random();
		gl.glMaterialfv(GL2.GL_FRONT_AND_BACK, GL2.GL_EMISSION, 
				new float[] {color[0] * emission, color[1] * emission, color[2] * emission, 1.0f}, 0);
		if (World.me.isInDetailRange(pos)) {
			// The glow swells by 12±9 units, damped while dying. Its phase shifts 20 steps per
			// tree depth, and the child end uses the next depth, so the pulse travels outward
			// along the tree. Before `start`, indexInTree is -1 and both ends pulse together.
			float amt1 = 12 + 9 * Calc.fastCos(3.1415927f * (Scene.currentStep + indexInTree * 20) / 30f) * getDyingScale(); 
			float amt2 = indexInTree == -1 ? amt1 : 12 + 9 * Calc.fastCos(3.1415927f * (Scene.currentStep + (indexInTree + 1) * 20) / 30f) * getDyingScale();
			expandModel(amt1, amt2);
			// The inflated mesh is drawn with culling swapped, so its far faces show around the
			// normal tube. It is then shrunk back and drawn again in ROOT_COLOR with the default
			// emission.
			GFX.swapCullFace();
			model.render();
			GFX.swapCullFace();
			expandModel(-amt1, -amt2);
			gl.glColor3fv(ROOT_COLOR, 0);
			gl.glMaterialfv(GL2.GL_FRONT_AND_BACK, GL2.GL_EMISSION, GFX.emitColor, 0);
			model.render();
		}
		else {
			model.render();
			gl.glMaterialfv(GL2.GL_FRONT_AND_BACK, GL2.GL_EMISSION, GFX.emitColor, 0);
		}
	}

	/***************DESTRUCTION*****************/
	@Override public void destroy() {
		// When the last node goes, the shared hum is stopped.
		numBranchNodes--;
		if (numBranchNodes == 0 && isPlaying) {
			isPlaying = false;
			Audio.stop(HUM_NOISE);
		}
		super.destroy();
	}
	
	@Override public void revive() {
		numBranchNodes++;
		super.revive();
	}
	
	// fired when a link dies
	public void instanceDestroyed(Entity e) {
		// Removes the child and recomputes bounds and frames here and at the parent, since their
		// geometry depended on it.
		Asserter.check(children.remove(e));
		((CurseBranchNode) e).parent = null;
		update();
		if (parent != null) {parent.update();}
	}

	public void instanceRevived(Entity e) {
		Asserter.check(!children.contains(e));
		children.add((CurseBranchNode) e);
		((CurseBranchNode) e).parent = this;
	}

	/*****************STARTING******************/
	public void start() {if (parent == null) {setIndexRecursive((short) 0);}}
	
	/**
	 * Numbers nodes by depth (root 0, its children 1, and so on); the render pulse uses these
	 * numbers.
	 */
	private void setIndexRecursive(short index) {
		indexInTree = index;
		for (CurseBranchNode n : children) {
			n.setIndexRecursive((short) (index + 1));
		}
	}
	
	/*****************RESETTING*****************/
	public void reset() {
		// Restores the node to ALIVE, clears its depth, and stops the shared hum and its election.
		indexInTree = -1;
		setState(ALIVE);
		if (isPlaying) {
			Audio.stop(HUM_NOISE);
			isPlaying = false;
			maxVolume = 0;
			maxVolumeBranch = null;
		}
	}

	/*********************EXTRANEOUS OVERRIDES********************/
	public double getRotation() {return angle;}
	public void setRotation(double rotation) {angle = (float) rotation;}
	/**
	 * Rotation is always about the Z axis.
	 */
	public double getAxisX() {return 0;}
	public double getAxisY() {return 0;}
	public double getAxisZ() {return 1;}
	/**
	 * These bounds use offsets from the last `update`, so they are stale until it runs.
	 */
	public Double getMinimumX() {return pos.x() + minXOffset;}
	public Double getMinimumY() {return pos.y() + minYOffset;}
	public Double getMinimumZ() {return pos.z() + minZOffset;}
	public Double getMaximumX() {return pos.x() + maxXOffset;}
	public Double getMaximumY() {return pos.y() + maxYOffset;}
	public Double getMaximumZ() {return pos.z() + maxZOffset;}
	public Double getGround(V3D position) {return null;}
	@Override
	public void testCollisions(SphereEntity[] entities, byte passIndex) {
		// Each child link is tested as a rounded cylinder from here to the child, padded by 12.
		// While dying, the shrunken radius and the slid start point are used instead.
		for (CurseBranchNode n : children) {
			V3D start;
			float scale, nScale;
			if (dying == ALIVE) {
				start = pos;
				scale = xScale + 12;
				nScale = n.xScale + 12;
			} else {
				start = pos.clone().makeAverage(n.pos, getDyingOffset());
				scale = getRadius() + 12;
				nScale = n.getRadius() + 12;
			}
			for (SphereEntity e : entities) {
				boolean b = e.collisionRoundedCylinder(
						this, start, speed, scale, 
						n.pos, n.speed, nScale, 0, 0, true, passIndex);
				if (b && e instanceof Player && !Player.me.isInvulnerable()) {
					V3D z = n.pos.clone().sub(pos);
					// A minimum length of 1 avoids dividing by zero when the two nodes coincide.
					double len = Math.max(z.len(), 1);
					z.multiply(1 / len);
					// The push normal points from the closest point on the link to the entity.
					// Example: link from (0,0,0) to (100,0,0) with the entity at (30,10,0) gives f
					// = 30 and a normal of (0,1,0).
					double f = Calc.limit(e.pos.clone().sub(pos).dot(z), 0, len);
					V3D normal = e.pos.clone().sub(pos).add(z, -f).normalize();
					new Smash(Player.me.pos.clone(), GFX.RED, 6);
					Player.me.hit(6, normal, 4);
				}
			}
		}
	}
}
