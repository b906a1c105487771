/*
 * Builds one box-shaped segment of a linked tunnel or cave network and serves it as terrain for
 * rendering, ground queries, collision and containment tests. Each node links to other nodes,
 * picks a "next" node ahead along its x axis and, if snapping, a node behind it whose side it
 * opens into. The eight corners come from this node's position and half-extents and those of its
 * next or snap node. genData turns the corners into twelve triangles, bounds and a wall mask, and
 * genModel groups the visible faces into one render buffer per texture. A transformation change
 * recomputes the neighbour indices and clears these caches on nearby linked nodes, and every query
 * rebuilds them lazily.
 */
package game.environment;

import com.jogamp.opengl.GL2;

import game.Entity;
import game.Overlay;
import game.SphereEntity;

import graphics.GFX;
import graphics.HPRF;
import graphics.Tex;
import graphics.VertexF;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Stack;

import main.Scene;

import mechanics.CaveLinkable;
import mechanics.GameTriangle;
import mechanics.RegisteredTerrain;
import mechanics.Sonancy;
import mechanics.editor.Colorable;
import mechanics.editor.Customizable;
import mechanics.editor.FreeRotateable;
import mechanics.editor.Linkable;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;
import mechanics.editor.StartResettable;
import mechanics.editor.Texturable;

import util.Calc;
import util.PN;
import util.V3D;

public class CubeNode extends Entity implements Placeable, CaveLinkable, FreeRotateable, Scaleable, Customizable, Texturable.TextureRepeatable, RegisteredTerrain.TransparentTerrain, RegisteredTerrain.NoisyTerrain, StartResettable, Colorable{
	/**
	 * Corner texture coordinates, indexed by the tur/tul/tdl/tdr codes below. A texture rotation
	 * shifts a code by a multiple of one, modulo 4.
	 */
	static float[][] refTexCoords = new float[][]{{1, 0}, {0, 0}, {0, 1}, {1, 1}};
	static byte tur = 0, tul = 1, tdl = 2, tdr = 3;

	/**
	 * Editor-visible settings, read and written through getParameterValue and setParameterValue.
	 */
	enum Parameters{
		SNAP, IS_ENTRANCE, EXPLICIT_NEXT, TEXTURE_ROTATION, DOUBLE_SIDED, TRANSPARENT
	}

	enum Wall{
		RIGHT((byte) RIGHT_MASK), UP((byte) UP_MASK), LEFT((byte) LEFT_MASK), DOWN((byte) DOWN_MASK), BACK((byte) BACK_MASK), FRONT((byte) FRONT_MASK);
		final byte mask;
		Wall(byte mask){
			this.mask = mask;
		}
	}

	/**
	 * Each face owns one of the low six bits, so wallMask starts at -1 with every face drawn and
	 * solid.
	 */
	final static byte BACK_MASK = 1<<3, FRONT_MASK = 1, LEFT_MASK = 1<<4, RIGHT_MASK = 1<<1, DOWN_MASK = 1<<5, UP_MASK = 1<<2;
	/**
	 * Indices of each face's first triangle in triangles. Halving one gives the face slot used by
	 * textures, texRepeat, FACE_MASKS and getTextureDescription: 0 back, 1 front, 2 left, 3 right,
	 * 4 down, 5 up.
	 */
	final static byte BACK_INDEX = 0, FRONT_INDEX = 2, LEFT_INDEX = 4, RIGHT_INDEX = 6, DOWN_INDEX = 8, UP_INDEX = 10;
	final static byte[] FACE_MASKS = new byte[]{BACK_MASK, FRONT_MASK, LEFT_MASK, RIGHT_MASK, DOWN_MASK, UP_MASK};

	/**
	 * Corner codes for getPoint: bit 0 means front (the next node's end), bit 1 means right (+y)
	 * and bit 2 means up (+z), so FRU_INDEX is 7 and BLD_INDEX is 0.
	 */
	final static byte BLD_INDEX = 0, FLD_INDEX = 1, BRD_INDEX = 2, FRD_INDEX = 3, BLU_INDEX = 4, FLU_INDEX = 5, BRU_INDEX = 6, FRU_INDEX = 7;

	/**
	 * A face triangle that remembers its face slot, face bit and the texture corner code for each
	 * vertex.
	 */
	class Triangle extends GameTriangle{
		byte wallIndex, mask, t0, t1, t2;

		Triangle(int wallIndex, byte mask, V3D a, V3D b, V3D c, byte ta, byte tb, byte tc){
			super(a, b, c);
			this.wallIndex = (byte) wallIndex;
			this.mask = mask;
			// Rotation turns one way on the right, front and up faces and the other way on the
			// back, left and down faces, and is ignored on left and right when negative. For
			// example, with rotation 1 on the front face, tul (1) becomes 0, which is tur.
			final byte rotMult;
			if(textureRotation < 0 && (mask == RIGHT_MASK || mask == LEFT_MASK))
				rotMult = 0;
			else if(mask == RIGHT_MASK || mask == FRONT_MASK || mask == UP_MASK)
				rotMult = -1;
			else
				rotMult = 1;
			this.t0 = (byte) Calc.cyclic(ta+textureRotation*rotMult, 4);
			this.t1 = (byte) Calc.cyclic(tb+textureRotation*rotMult, 4);
			this.t2 = (byte) Calc.cyclic(tc+textureRotation*rotMult, 4);
		}

		/**
		 * Emits this triangle into buffer slot only when its face bit is set in wallMask. Texture
		 * coordinates are scaled by the face's horizontal and vertical repeat.
		 */
		void appendModel(int slot){
			// The clone keeps the shared refTexCoords rows unchanged if multiplyEach writes into
			// its argument.
			final float[] tc0 = Calc.multiplyEach(refTexCoords[t0].clone(), texRepeat[wallIndex]);
			final float[] tc1 = Calc.multiplyEach(refTexCoords[t1].clone(), texRepeat[wallIndex]);
			final float[] tc2 = Calc.multiplyEach(refTexCoords[t2].clone(), texRepeat[wallIndex]);
			if((wallMask&mask) != 0){
				float[] nv = normal.toFloat();
				model[slot].addVertex(new VertexF(v0.toFloat(), nv, null, tc0, null));
				model[slot].addVertex(new VertexF(v1.toFloat(), nv, null, tc1, null));
				model[slot].addVertex(new VertexF(v2.toFloat(), nv, null, tc2, null));
				model[slot].triangle(true);
				// The second copy uses the negated normal and is passed triangle(false) so the
				// face is lit from behind too.
				if(doubleSided){
					nv = nv.clone();
					nv[0] = -nv[0];nv[1] = -nv[1];nv[2] = -nv[2];
					model[slot].addVertex(new VertexF(v0.toFloat(), nv, null, tc0, null));
					model[slot].addVertex(new VertexF(v1.toFloat(), nv, null, tc1, null));
					model[slot].addVertex(new VertexF(v2.toFloat(), nv, null, tc2, null));
					model[slot].triangle(false);
				}
			}
		}
	}

	/**
	 * links holds every link, including non-cube cave linkables, while cubeLinks holds only the
	 * CubeNode ones in the same order. nextIndex and snapIndex are positions in cubeLinks.
	 */
	Linkable.LinkState links = new Linkable.LinkState();
	ArrayList<CubeNode> cubeLinks = new ArrayList<>();

	/**
	 * Local frame: x points along the tunnel toward the next node, y spans left to right and z
	 * spans down to up.
	 */
	V3D x;
	V3D y;
	V3D z;

	/**
	 * A set bit means that face is drawn, collides and counts for ground height.
	 */
	byte wallMask;

	/**
	 * -1 means none. Only updateNeighbours sets these.
	 */
	byte nextIndex;
	byte snapIndex;

	byte textureRotation;

	boolean snap;
	boolean isEntrance;
	boolean doubleSided;
	boolean isTransparent;
	boolean traversed;
	boolean isStarted;

	String explicitNext = "";

	/**
	 * Axis-aligned bounds of the eight corners, filled by genData and used as a quick reject.
	 */
	float minX, minY, minZ, maxX, maxY, maxZ;

	/**
	 * Parallel arrays with one buffer per distinct face texture. null means render must rebuild
	 * them.
	 */
	HPRF[] model;
	Tex[] modelTextures;
	Tex[] textures;
	float[][] texRepeat;

	/**
	 * null means genData must run before any geometry query.
	 */
	Triangle[] triangles;

	/**
	 * The scales are half-extents, since corners lie at pos ± y·yScale ± z·zScale. The node
	 * registers itself as terrain immediately.
	 */
	public CubeNode(V3D pos, @PN("xScale")float xScale, @PN("yScale")float yScale){
		super(pos, 2147418111);
		this.xScale = xScale;
		this.yScale = yScale;
		x = V3D.X.clone();
		y = V3D.Y.clone();
		z = V3D.Z.clone();
		wallMask = (byte) -1;
		nextIndex = (byte) -1;
		snapIndex = (byte) -1;
		textureRotation = 0;
		model = null;
		modelTextures = null;
		isTransparent = false;
		doubleSided = false;
		triangles = null;
		textures = new Tex[6];
		texRepeat = new float[6][2];
		// Every face slot starts with a texture repeat of 1 in both directions.
		Arrays.fill(texRepeat[BACK_INDEX/2], 1);
		Arrays.fill(texRepeat[FRONT_INDEX/2], 1);
		Arrays.fill(texRepeat[LEFT_INDEX/2], 1);
		Arrays.fill(texRepeat[RIGHT_INDEX/2], 1);
		Arrays.fill(texRepeat[UP_INDEX/2], 1);
		Arrays.fill(texRepeat[DOWN_INDEX/2], 1);
		World.me.addTerrain(this);
	}

	/**
	 * If other already lists this node, only the local side is recorded. Otherwise the link is
	 * added here first, then other is asked to link back. If that fails, the local side is rolled
	 * back and the failure is rethrown.
	 */
	@Override
	public void addLink(Linkable other) throws IllegalArgumentException{
		if(!acceptLink(other))
			throw new IllegalArgumentException("Mutual link impossible: " + this + " and " + other);
		boolean mutual = Arrays.asList(other.getLinks()).contains(this);
		if(mutual)
			links.addLink(other);
		else
			links.addIfAccepted(this, other);
		if(other instanceof CubeNode)
			cubeLinks.add((CubeNode) other);
		if(!mutual){
			try{
				other.addLink(this);
			}catch(IllegalArgumentException e){
				links.breakLink(other);
				cubeLinks.remove(other);
				System.err.println("Unexpected Failure:");
				e.printStackTrace();
				throw new IllegalArgumentException("Unexpected Failure: ", e);
			}
		}
	}

	@Override
	public boolean acceptLink(Linkable source) throws IllegalArgumentException{
		// Never returns false: an unsupported partner throws instead.
		if(!(source instanceof CubeNode || source instanceof CaveLinkable))
			throw new IllegalArgumentException(this + " can only be linked to tunnel/cave network!");
		return true;
	}

	@Override
	public void breakLink(Linkable other){
		links.breakLink(other);
		if(other instanceof CubeNode){
			boolean o = cubeLinks.remove(other);
			if(!o)
				System.err.println("Error in removing tunnel vertex");
		}
		if(Arrays.asList(other.getLinks()).contains(this))
			other.breakLink(this);
	}

	@Override
	public Linkable[] getLinks(){
		return links.getLinks();
	}

	@Override
	public void setLinks(Linkable[] links){
		this.links.setLinks(links);
		cubeLinks.clear();
		for(Linkable l:links)
			if(l instanceof CubeNode)
				cubeLinks.add((CubeNode) l);
	}

	@Override
	public Object push(Linkable source, Object message){
		return false;
	}

	@Override
	public void sendInitialMessage(){
	}

	@Override
	public void setScale(float xScale, float yScale, float zScale){
		this.xScale = zScale;//semantic
		this.yScale = yScale;
	}

	@Override
	public float getZScale(){
		return xScale;//semantic
	}

	@Override
	public V3D getXVector(){
		return x;
	}

	@Override
	public V3D getYVector(){
		return y;
	}

	@Override
	public V3D getZVector(){
		return z;
	}

	@Override
	public boolean isBarrier(){
		return false;
	}

	@Override
	public boolean isEntrance(){
		return isEntrance;
	}

	@Override
	public void setTraversed(boolean t){
		traversed = t;
	}

	@Override
	public boolean isTraversed(){
		return traversed;
	}

	@Override
	public boolean isInside(V3D position, double slack){
		if(!hasNext())
			return false;
		if(triangles == null)
			genData();
		if(position.x() < minX-slack || position.y() < minY-slack || position.z() < minZ-slack || position.x() > maxX+slack || position.y() > maxY+slack ||
				position.z() > maxZ+slack)
			return false;
		CubeNode n = getNext();
		V3D nx = n.pos.clone().sub(pos);
		double nLen = nx.len();
		nx.multiply(1/nLen);
		// nx is unit length, so dividing the dot product by nLen gives the fraction of the segment
		// length.
		double f = Calc.limit(position.clone().sub(pos).dot(nx)/nLen, 0, 1);
		float h = (float) (getYScale()*(1-f) + n.getYScale()*f);
		float v = (float) (getZScale()*(1-f) + n.getZScale()*f);
		V3D lx = x.clone().makeAverage(n.x, f);
		V3D ly = y.clone().makeAverage(n.y, f);
		V3D lz = z.clone().makeAverage(n.z, f);
		V3D ref = pos.clone().add(nx, f*nLen);
		V3D offs = position.clone().sub(ref);
		double dx = offs.dot(lx);
		// Near either clamped end, a point beyond that end by more than slack is outside even if
		// its cross-section fits.
		if((f <= .01 && dx < -slack) || (f >= .99 && dx > slack))
			return false;
		if(Math.abs(offs.dot(ly)) < h+slack && Math.abs(offs.dot(lz)) < v+slack)
			return true;
		return false;
	}

	@Override
	public void getMasksFor(V3D[] positions, long[] buffer, boolean[] vetoMasks, double slack){
		// Only positions whose veto flag is true can gain this node's section bit.
		for(int i = 0;i < positions.length;i++){
			if(vetoMasks[i] && isInside(positions[i], slack))
				buffer[i] |= getSectionMask();
		}
	}

	@Override
	public void transformationChanged(byte mask){
		update();
	}

	/**
	 * Neighbour indices are recomputed for this node and its direct links first, because their
	 * corners depend on one another. A depth-first walk then clears caches. The first two popped
	 * nodes expand to all their links, and later pops follow only nodes snapped onto the popped
	 * node. freeDepth drops once per pop, not once per level.
	 */
	private void update(){
		updateNeighbours();
		for(CubeNode n:cubeLinks)
			n.updateNeighbours();
		Stack<CubeNode> s = new Stack<>();
		HashSet<Long> traversedNodes = new HashSet<>();
		s.push(this);
		int freeDepth = 2;
		while(!s.isEmpty()){
			CubeNode n = s.pop();
			traversedNodes.add(n.getID());
			n.requestUpdate();
			for(CubeNode nd:n.cubeLinks)
				if(!traversedNodes.contains(nd.getID()) && (freeDepth > 0 || nd.getSnapNode() == n))
					s.push(nd);
			freeDepth--;
		}
	}

	/**
	 * Frees the GPU buffers and clears triangles so the next render or query regenerates
	 * everything.
	 */
	private void requestUpdate(){
		if(model != null){
			for(HPRF m:model)
				m.dispose(GFX.gl);
			model = null;
			modelTextures = null;
		}
		triangles = null;
	}

	private boolean hasNext(){//version with nextIndex==-1 : nextVertex == this
		if(nextIndex != -1)
			return true;
		return false;
	}

	private CubeNode getNext(){
		if(nextIndex == -1)
			return null;
		else
			return cubeLinks.get(nextIndex);
	}

	/**
	 * Without a snap node, a corner is taken from this node for back and from the next node for
	 * front, offset along that node's own y and z. With a snap node, front corners reuse the next
	 * node's back corners, and back corners lie on the snap node's side that faces this node's x
	 * direction, spanning the snap node and its next node.
	 */
	private V3D getPoint(int index){//index in [0;7] : leftDown -> rightUp
		if(snapIndex == -1){
			final byte yDir = (byte) ((index&0x2)  != 0?1:-1), zDir = (byte) ((index&0x4)  != 0?1:-1);
			final CubeNode src;
			if((index&0x1) != 0 && hasNext())
				src = getNext();
			else
				src = this;
			return src.pos.clone().add(src.y, yDir*src.getYScale()).add(src.z, zDir*src.getZScale());
		}else if((index&0x1) != 0)
			return (hasNext()?getNext():this).getPoint(index&0x6);
		else{
			CubeNode one = cubeLinks.get(snapIndex);
			Wall w = one.getFacingSide(x);
			CubeNode two = (one.hasNext()?one.getNext():one);
			if(w == Wall.RIGHT)
				return ((index&0x2) != 0?one:two).getPoint((index&0x4)|0x2);
			else if(w == Wall.LEFT)
				return ((index&0x2) != 0?two:one).getPoint(index&0x4);
			else if(w == Wall.UP)
				return ((index&0x4) != 0?one:two).getPoint((index&0x2)|0x4);
			else if(w == Wall.DOWN)
				return ((index&0x4) != 0?two:one).getPoint(index&0x2);
			throw new RuntimeException("Not a side: " + w);
		}
	}

	private void updateNeighbours(){
		// The next node is a link ahead along x (dx >= 0), or the one named by explicitNext.
		// Snapping nodes and nodes that name this one as their explicit next are skipped. The snap
		// node is a link behind along x that does not itself snap onto this node. The loop stops
		// once every needed index is found.
		nextIndex = -1;
		snapIndex = -1;
		for(byte i = 0;i < cubeLinks.size();i++){
			CubeNode n = cubeLinks.get(i);
			double dx = x.dot(n.pos.clone().sub(pos).normalize());
			if(((dx >= 0 && nextIndex == -1) || explicitNext.equals(n.getName())) && !n.snap && !n.explicitNext.equals(getName()))
				nextIndex = i;
			if(dx < 0 && snap && n.getSnapNode() != this)
				snapIndex = i;
			if(nextIndex != -1 && (snapIndex != -1 || !snap))
				break;
		}
	}

	private void genData(){
		// The added 1 is FRONT_MASK, so the back is always open and the front is open when there
		// is a next node, an entrance or a non-cube link. Sides where other nodes snap onto this
		// one are opened below.
		byte invWallMask = (byte) (BACK_MASK | ((hasNext() || isEntrance || links.getLinks().length > cubeLinks.size())?1:0));
		// A node is first if it has no snap node and no link names it as next. A first node that
		// is not an entrance and has no non-cube link gets its back wall closed again.
		boolean isFirst = snapIndex == -1;
		for(int i = 0;i < cubeLinks.size();i++){
			CubeNode n = cubeLinks.get(i);
			if(n.getSnapNode() == this)
				invWallMask |= getFacingSide(n.x).mask;
			if(n.getNext() == this)
				isFirst = false;
		}
		// For example, a node with a next node and a predecessor keeps all four sides but drops
		// back and front, forming an open tube. A lone unlinked node keeps all six faces.
		wallMask = (byte) ~invWallMask;
		if(isFirst && !isEntrance && links.getLinks().length <= cubeLinks.size())
			wallMask |= BACK_MASK;
		V3D bld = getPoint(BLD_INDEX);
		float[] bldv = bld.toFloat();
		V3D fld = getPoint(FLD_INDEX);
		float[] fldv = fld.toFloat();
		V3D brd = getPoint(BRD_INDEX);
		float[] brdv = brd.toFloat();
		V3D frd = getPoint(FRD_INDEX);
		float[] frdv = frd.toFloat();
		V3D blu = getPoint(BLU_INDEX);
		float[] bluv = blu.toFloat();
		V3D flu = getPoint(FLU_INDEX);
		float[] fluv = flu.toFloat();
		V3D bru = getPoint(BRU_INDEX);
		float[] bruv = bru.toFloat();
		V3D fru = getPoint(FRU_INDEX);
		float[] fruv = fru.toFloat();

		minX = Calc.min(bldv[0], fldv[0], brdv[0], frdv[0], bluv[0], fluv[0], bruv[0], fruv[0]);
		minY = Calc.min(bldv[1], fldv[1], brdv[1], frdv[1], bluv[1], fluv[1], bruv[1], fruv[1]);
		minZ = Calc.min(bldv[2], fldv[2], brdv[2], frdv[2], bluv[2], fluv[2], bruv[2], fruv[2]);
		maxX = Calc.max(bldv[0], fldv[0], brdv[0], frdv[0], bluv[0], fluv[0], bruv[0], fruv[0]);
		maxY = Calc.max(bldv[1], fldv[1], brdv[1], frdv[1], bluv[1], fluv[1], bruv[1], fruv[1]);
		maxZ = Calc.max(bldv[2], fldv[2], brdv[2], frdv[2], bluv[2], fluv[2], bruv[2], fruv[2]);

		// Each face is split into two triangles along a shared diagonal. The first argument is the
		// face slot, so texture and repeat lookups match FACE_MASKS.
		triangles = new Triangle[12];
		triangles[FRONT_INDEX] = new Triangle(1, FRONT_MASK, flu, fld, fru, tul, tdl, tur);
		triangles[FRONT_INDEX+1] = new Triangle(1, FRONT_MASK, frd, fru, fld, tdr, tur, tdl);
		triangles[BACK_INDEX] = new Triangle(0, BACK_MASK, blu, bru, bld, tur, tul, tdr);
		triangles[BACK_INDEX+1] = new Triangle(0, BACK_MASK, brd, bld, bru, tdl, tdr, tul);
		triangles[RIGHT_INDEX] = new Triangle(3, RIGHT_MASK, bru, fru, brd, tur, tul, tdr);
		triangles[RIGHT_INDEX+1] = new Triangle(3, RIGHT_MASK, frd, brd, fru, tdl, tdr, tul);
		triangles[LEFT_INDEX] = new Triangle(2, LEFT_MASK, blu, bld, flu, tul, tdl, tur);
		triangles[LEFT_INDEX+1] = new Triangle(2, LEFT_MASK, fld, flu, bld, tdr, tur, tdl);
		triangles[DOWN_INDEX] = new Triangle(4, DOWN_MASK, brd, frd, bld, tdr, tur, tdl);
		triangles[DOWN_INDEX+1] = new Triangle(4, DOWN_MASK, fld, bld, frd, tul, tdl, tur);
		triangles[UP_INDEX] = new Triangle(5, UP_MASK, bru, blu, fru, tur, tul, tdr);
		triangles[UP_INDEX+1] = new Triangle(5, UP_MASK, flu, fru, blu, tdl, tdr, tul);
	}

	private void genModel(){
		// Visible faces are grouped by texture, with a null texture forming its own group, so each
		// buffer needs one texture bind. Buffer order follows HashMap iteration.
		if(triangles == null)
			genData();
		HashMap<Tex, ArrayList<Integer>> textureOrganizer = new HashMap<>();
		int numTextures = 0;
		for(int i = 0;i < 6;i++){
			if((wallMask&FACE_MASKS[i]) != 0){
				ArrayList<Integer> texSlots = textureOrganizer.get(textures[i]);
				if(texSlots == null){
					texSlots = new ArrayList<>();
					textureOrganizer.put(textures[i], texSlots);
					numTextures++;
				}
				texSlots.add(i);
			}
		}
		model = new HPRF[numTextures];
		modelTextures = new Tex[numTextures];
		int i = 0;
		for(Map.Entry<Tex, ArrayList<Integer>> e:textureOrganizer.entrySet()){
			modelTextures[i] = e.getKey();
			model[i] = GFX.genHPRF(GL2.GL_STATIC_DRAW, GL2.GL_TRIANGLES, true, false, false, true, false, getName() + "_model");
			for(Integer slot:e.getValue()){
				// slot*2 and slot*2+1 are the face's two triangles.
				triangles[slot*2].appendModel(i);
				triangles[slot*2+1].appendModel(i);
			}
			model[i].end();
			i++;
		}
	}

	private CubeNode getSnapNode(){
		if(snapIndex == -1)
			return null;
		else
			return cubeLinks.get(snapIndex);
	}

	private Wall getFacingSide(V3D directionNormalized){
		// Ignores x and picks a lateral side by the larger of the y and z components. Ties go to
		// UP or DOWN.
		double dy = directionNormalized.dot(y), dz = directionNormalized.dot(z), my = Math.abs(dy), mz = Math.abs(dz);
		if(my > mz)
			return dy >= 0?Wall.RIGHT:Wall.LEFT;
		else
			return dz >= 0?Wall.UP:Wall.DOWN;
	}

	Wall getFacingWall(V3D location){
		V3D offset = location.clone().sub(pos).normalize();
		double dx = offset.dot(x);
		double dy = offset.dot(y);
		double dz = offset.dot(z);
		double mx = Math.abs(dx);
		double my = Math.abs(dy);
		double mz = Math.abs(dz);

		// For example, an offset straight along x gives FRONT. Ties fall through to the later
		// checks.
		if(mx > my && mx > mz)
			return dx >= 0?Wall.FRONT:Wall.BACK;
		else if(my > mz)
			return dy >= 0?Wall.RIGHT:Wall.LEFT;
		else
			return dz >= 0?Wall.UP:Wall.DOWN;
	}

	@Override
	public void render(){
		// Builds the buffers lazily. Texturing is switched off only when moving from a textured
		// buffer to an untextured one, and once more at the end.
		if(model == null)
			genModel();
		GL2 gl = GFX.gl;
		if(isTransparent)
			gl.glEnable(GL2.GL_ALPHA_TEST);
		gl.glColor3fv(color, 0);
		if(model != null){
			boolean texEnabled = false;
			for(int i = 0;i < model.length;i++){
				if(modelTextures[i] != null){
					modelTextures[i].enable(0);
					texEnabled = true;
				}else if(texEnabled){
					GFX.texDisable();
					texEnabled = false;
				}
				model[i].render();
			}
			if(texEnabled)
				GFX.texDisable();
		}
		// Before start, a red overlay line marks the x direction over 32 units, drawn only if both
		// ends project with a depth component between .5 and .999.
		if(!isStarted){
			V3D proj1 = new V3D();
			Scene.particlePosition(pos, proj1, 0);
			if(proj1.p[2] < 1-.001 && proj1.p[2] > .5){
				V3D proj2 = new V3D();
				Scene.particlePosition(pos.clone().add(x, 1<<5), proj2, 0);
				if(proj2.p[2] < 1-.001 && proj2.p[2] > .5){
					proj1.z(0);
					Overlay.me.lineBuffer.put(proj1, GFX.RED);
					proj2.z(0);
					Overlay.me.lineBuffer.put(proj2, GFX.RED);
				}
			}
		}
		if(isTransparent)
			gl.glDisable(GL2.GL_ALPHA_TEST);
	}

	@Override
	public void setParameterValue(Enum<?> propertyName, Object value) throws Operation.OperationFailedException{
		if(propertyName == Parameters.IS_ENTRANCE)
			isEntrance = (Boolean) value;
		else if(propertyName == Parameters.SNAP)
			snap = (Boolean) value;
		else if(propertyName == Parameters.EXPLICIT_NEXT)
			explicitNext = (String) value;
		else if(propertyName == Parameters.TEXTURE_ROTATION)
			textureRotation = (Byte) value;
		else if(propertyName == Parameters.DOUBLE_SIDED)
			doubleSided = (Boolean) value;
		else if(propertyName == Parameters.TRANSPARENT)
			isTransparent = (Boolean) value;
	}

	@Override
	public Object getParameterValue(Enum<?> propertyName){
		if(propertyName == Parameters.IS_ENTRANCE)
			return isEntrance;
		if(propertyName == Parameters.SNAP)
			return snap;
		if(propertyName == Parameters.EXPLICIT_NEXT)
			return explicitNext;
		if(propertyName == Parameters.TEXTURE_ROTATION)
			return textureRotation;
		if(propertyName == Parameters.DOUBLE_SIDED)
			return doubleSided;
		if(propertyName == Parameters.TRANSPARENT)
			return isTransparent;
		return null;
	}

	@Override
	public boolean isParameterEnabled(Enum<?> propertyName){
		return true;
	}

	@Override
	public Enum<?>[] getParameterNames(){
		return Parameters.values();
	}

	@Override
	public Double getGround(V3D position){
		// Only x and y are checked against the bounds. A single-sided node returns the first face
		// hit in slot order, and a double-sided one returns the highest hit over all open faces.
		// null means no open face lies under the position.
		if(triangles == null)
			genData();
		if(position.x() < minX || position.y() < minY || position.x() > maxX || position.y() > maxY)
			return null;
		Double g;
		double maxG = -Double.MAX_VALUE;
		for(int i = 0;i < 6;i++){
			if((wallMask&FACE_MASKS[i]) != 0){
				g = triangles[i*2].getGround(position, doubleSided);
				if(g != null){
					if(!doubleSided)
						return g;
					else
						maxG = Math.max(maxG, g);
				}
				g = triangles[i*2+1].getGround(position, doubleSided);
				if(g != null){
					if(!doubleSided)
						return g;
					else
						maxG = Math.max(maxG, g);
				}
			}
		}
		if(maxG > -Double.MAX_VALUE)
			return maxG;
		else
			return null;
	}

	@Override
	public void testCollisions(SphereEntity[] entities, byte passIndex){
		// An entity is tested against an open face only if it overlaps the bounds widened by its
		// radius. The face slot is passed as the contact index, and one-sidedness follows
		// doubleSided.
		if(triangles == null)
			genData();
		Triangle t1, t2;
		for(int i = 0;i < 6;i++){
			if((wallMask&FACE_MASKS[i]) != 0){
				t1 = triangles[i*2];
				t2 = triangles[i*2+1];
				for(SphereEntity e:entities)
					if(!(e.pos.x() < minX-e.radius || e.pos.y() < minY-e.radius || e.pos.z() < minZ-e.radius ||
							e.pos.x() > maxX+e.radius || e.pos.y() > maxY+e.radius || e.pos.z() > maxZ+e.radius)){
						e.collisionTriangle(this, t1.v0.clone(), speed, t1.v1.clone(), speed, t1.v2.clone(), speed, t1.normal, !doubleSided, .6, i, true, passIndex);
						e.collisionTriangle(this, t2.v0.clone(), speed, t2.v1.clone(), speed, t2.v2.clone(), speed, t2.normal, !doubleSided, .6, i, true, passIndex);
					}
			}
		}
	}

	@Override
	public Double getMinimumX(){
		if(triangles == null)
			genData();
		return (double) minX;
	}

	@Override
	public Double getMinimumY(){
		if(triangles == null)
			genData();
		return (double) minY;
	}

	@Override
	public Double getMinimumZ(){
		if(triangles == null)
			genData();
		return (double) minZ;
	}

	@Override
	public Double getMaximumX(){
		if(triangles == null)
			genData();
		return (double) maxX;
	}

	@Override
	public Double getMaximumY(){
		if(triangles == null)
			genData();
		return (double) maxY;
	}

	@Override
	public Double getMaximumZ(){
		if(triangles == null)
			genData();
		return (double) maxZ;
	}

	@Override
	public boolean isTransparentAt(V3D pos){
		return isTransparent;
	}

	@Override
	public void start(){
		isStarted = true;
	}

	@Override
	public void reset(){
		isStarted = false;
	}

	@Override
	public void setTexture(int slot, Tex newTexture, int subImage){
		textures[slot] = newTexture;
	}

	@Override
	public Tex getTexture(int slot){
		return textures[slot];
	}

	@Override
	public int getSubImage(int slot){
		return 0;
	}

	@Override
	public boolean allowTextureNull(int slot){
		return true;
	}

	@Override
	public String getTextureDescription(int slot){
		switch(slot){
		case 0:
			return "Back";
		case 1:
			return "Front";
		case 2:
			return "Left";
		case 3:
			return "Right";
		case 4:
			return "Down";
		case 5:
			return "Up";
		}
		return "N/A";
	}

	@Override
	public int getNumTextureSlots(){
		return 6;
	}

	@Override
	public String getTextureFilter(){
		return null;
	}

	@Override
	public Sonancy getNoise(V3D normal, int aux){
		// aux is used as the face slot whose texture decides the sound.
		return Sonancy.getSonancyFor(textures[aux]);
	}

	@Override
	public void setRepeat(int slot, float hRepeat, float vRepeat){
		texRepeat[slot][0] = hRepeat;
		texRepeat[slot][1] = vRepeat;
	}

	@Override
	public float getHRepeat(int slot){
		return texRepeat[slot][0];
	}

	@Override
	public float getVRepeat(int slot){
		return texRepeat[slot][1];
	}

}
