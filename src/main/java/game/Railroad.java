package game;

import com.jogamp.opengl.GL2;

import graphics.GFX;
import graphics.Model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import mechanics.editor.Linkable;

import util.Calc;
import util.PN;
import util.SP;
import util.V3D;

/**
 * A static model whose mesh edges must form one open chain; positions on the track are lengths
 * along that chain, in model units scaled by zScale.
 */
public class Railroad extends FreeRotateableStaticModel implements Linkable{

	// vertex chain such that element n+1 is the adjacent vertex to element n, for repeatable traversal of the edge chain
	int[] vertexChain; // empty if the model is not an open chain
	float[] cumulativeLengths; // length of the chain from its start up to vertex i, matching vertexChain
	ArrayList<Integer> barricadeVerts; // stored as indices into vertexChain
	
	public Railroad(V3D pos, @PN("Obj Model") @SP.OBJ @SP.NonNull String objName, @PN("Scale") float scale) {
		super(pos, objName, objName, scale, true);

		computeChain(); // compute the chain for the loaded model
	}


	@Override
	public void setScale(float xScale, float yScale, float zScale) {
		// Track lengths are scaled only by zScale, so the scale is forced uniform by averaging:
		// (1, 2, 3) becomes 2 on every axis.
		float scale = (xScale + yScale + zScale) / 3;
		super.setScale(scale, scale, scale);
	}


	@Override
	public void setModel(int slot, String newModelName, String mtllibOverride) {
		Model oldModel = model[0];
		super.setModel(slot, newModelName, mtllibOverride);
		// The chain is rebuilt only when the model identity changes, so re-setting the same model
		// keeps the existing barricades.
		if(Model.id(oldModel) != Model.id(model[0]))
			computeChain(); // recompute the chain after loading a different model
	}


	/**
	 * Computes the adjacent edge chain, by finding the only two vertices with free hanging ends and following from there.
	 * ASSUMES THE MESH IS A SIMPLE CHAIN! 
	 */
	private void computeChain() {
		// Any IllegalArgumentException below leaves the rail with empty chain arrays instead of
		// failing construction.
		try{
		HashMap<Integer, ArrayList<Integer>> vertexToEdge = new HashMap<>(); // contains the index of each edge added, based on each vertexIndex in the rail
		HashSet<Integer> singleVerts = new HashSet<>(); // a set containing the currently confirmed set of free edge-hanging vertices
		int[] edges = model[0].getEdges();
		float[] verts = model[0].getVertices();

		// collect the edges of each vertex
		for(int i=0;i<edges.length;i+=2){
			for(int j=0;j<2;j++){
				int v = edges[i+j];
				ArrayList<Integer> edgeList = vertexToEdge.get(v);
				if(edgeList == null){
					edgeList = new ArrayList<Integer>();
					vertexToEdge.put(v, edgeList);
					// The first reference marks a vertex as an endpoint, the second clears it, and
					// a third is rejected as a branch.
					singleVerts.add(v); // new edge add, so assume it is a starting/ending point
				}else if(edgeList.size() == 1) // only need to remove the single vert existence on second reference
					singleVerts.remove(v); // not a real terminating point since it has connections
				if(edgeList.size() >= 2)
					throw new IllegalArgumentException("At edge: " + i + ": Vertex " + v + " is already shared by two edges: " + edgeList.get(0) + ", " + edgeList.get(1));
				// Stores the edge's offset i into edges, which is always even, not its edge
				// number.
				edgeList.add(i);
			}
		}
		// if there is not exactly 2 vertices terminating the chain, we are not a simple chain
		if(singleVerts.size() != 2)
			throw new IllegalArgumentException("Number of edge endpoints is: " + singleVerts.size() + "(" + Arrays.toString(singleVerts.toArray()) + "), should be: 2");

		// get the starting point of the two endpoints that has the least x coordinate
		Iterator<Integer> itr = singleVerts.iterator();
		int sv0 = itr.next(), sv1 = itr.next();
		// Starting from the lower x end gives a repeatable direction for the same mesh.
		int startVertex = verts[sv0*3] < verts[sv1*3] ? sv0 : sv1;

		// organize the vertices starting from one of the two exposed ends to the other
		ArrayList<Integer> vertexList = new ArrayList<Integer>();
		ArrayList<Float> lengthList = new ArrayList<Float>();
		vertexList.add(startVertex);
		int currentVertex = startVertex;
		// An endpoint has exactly one edge, so get(0) is the only way out.
		int currentEdge = vertexToEdge.get(currentVertex).get(0);
		float trackLength = 0;
		lengthList.add(trackLength);
		while(true){
			int v1 = edges[currentEdge], v2 = edges[currentEdge+1];
			// A self-loop edge [v,v] would never advance the walk.
			if(v1 == v2)
				throw new IllegalArgumentException("Edge: " + currentEdge + " contains the same vertex twice: " + v1);
			int nextVertex = currentVertex == v1 ? v2 : v1;
			// Lengths are accumulated in model units; every getter multiplies by zScale.
			trackLength += Calc.dist(verts[currentVertex*3],verts[currentVertex*3+1],verts[currentVertex*3+2],verts[nextVertex*3],verts[nextVertex*3+1],verts[nextVertex*3+2]);
			vertexList.add(nextVertex);
			lengthList.add(trackLength);
			currentVertex = nextVertex;

			ArrayList<Integer> nextEdges = vertexToEdge.get(currentVertex);
			// Only the far endpoint has a single edge, because the start is never revisited.
			if(nextEdges.size() == 1){ // check if we have reached the loose end
				vertexChain = new int[vertexList.size()]; // copy into a raw int array
				cumulativeLengths = new float[vertexList.size()]; // copy into a raw float array
				for(int i=0;i<vertexChain.length;i++){
					vertexChain[i] = vertexList.get(i);
					cumulativeLengths[i] = lengthList.get(i);
				}
				break; // we are done chaining, as we have added the ending point
			}
			// More than two edges cannot occur, since the collection loop already threw for that
			// case.
			assert nextEdges.size() == 2;

			int e1 = nextEdges.get(0), e2 = nextEdges.get(1);
			// A self-loop edge appears twice in its vertex's list and would send the walk back
			// onto itself.
			if(e1 == e2)
				throw new IllegalArgumentException("Edge: " + e1 + " contains the same vertex twice: " + currentVertex);
			// Leave by the edge we did not arrive on.
			if(currentEdge == e1)
				currentEdge = e2;
			else
				currentEdge = e1; // the rail is a simple chain, go to the next edge, using the connected edge vertex order
		}
		
		}catch(IllegalArgumentException e){
			System.err.println("Warning: " + modelName[0] + " is not a suitable rail because its edges do not form an open chain");
			e.printStackTrace();
			// Empty arrays mark the rail as unusable; render then draws nothing.
			vertexChain = new int[0];
			cumulativeLengths = new float[0];
		}
		// Barricade indices refer to the previous chain, so they are discarded whenever it is
		// rebuilt.
		resetBarricades();
	}
	
	public void resetBarricades() {
		if(barricadeVerts == null)
			barricadeVerts = new ArrayList<Integer>();
		else
			barricadeVerts.clear();
	}
	
	public void addBarricade(int vertexIndex) {
		// Indices are into vertexChain, which has the same length as cumulativeLengths.
		if(vertexIndex >= 0 && vertexIndex < cumulativeLengths.length)
			barricadeVerts.add(vertexIndex);
		else
			System.err.println("Barricade out of bounds: " + vertexIndex + "/" + cumulativeLengths.length);
	}

	@Override
	public void step() {
		super.step();
	}

	/**
	 * Returns the scaled length of the nearest barricade at or beyond fromPosition in the travel
	 * direction, or of the track end if there is none. With lengths 0,10,20, zScale 2, a barricade
	 * at index 1 and fromPosition 25: forwards gives 40, backwards gives 20.
	 */
	public float getNearestBarricadePosition(float fromPosition, boolean backwards) {
		// Clamping keeps the distance to the track end non-negative, which the fallback depends
		// on.
		fromPosition = Calc.limit(fromPosition, 0, getTrackLength());
		int closestInd;
		byte dir;
		if(backwards){
			closestInd = 0;
			dir = -1;
		}else{
			closestInd = cumulativeLengths.length-1;
			dir =  1;
		}
		float closestDiff = (cumulativeLengths[closestInd]*zScale-fromPosition)*dir;
		assert closestDiff >= 0;
		for(int i=0;i<barricadeVerts.size();i++) {
			int currentInd = barricadeVerts.get(i);
			float currentDiff = (cumulativeLengths[currentInd]*zScale-fromPosition)*dir;
			// A barricade exactly at fromPosition counts, with a distance of 0.
			if(currentDiff < closestDiff && currentDiff >= 0){
				closestDiff = currentDiff;
				closestInd = currentInd;
			}
		}
		return cumulativeLengths[closestInd]*zScale;
	}

	public float getTrackLength() {
		return cumulativeLengths[cumulativeLengths.length-1]*zScale;
	}

	public int getNumRailVertices() {
		return cumulativeLengths.length;
	}

	public float getCumulativeTrackLength(int vertexIndex) {
		return cumulativeLengths[vertexIndex]*zScale;
	}

	/**
	 * Returns a linearly interpolated coordinate for the RailCart based on the length along the Rail's vertex chain
	 */
	public V3D getTrackPosition(float length) {
		// first limit our length to valid positions
		length = Calc.limit(length/zScale, 0, cumulativeLengths[cumulativeLengths.length-1]);
		// get the non-final or final index of the chain we are at
		int base = getBaseChainIndex(length);
		V3D basePos = new V3D(model[0].getVertices(), vertexChain[base]*3);
		// At or past the last vertex there is no next vertex to blend toward.
		if(base == cumulativeLengths.length-1){ // if we are at the final vertex, so we don't have an end point to interpolate to
			basePos.multiply(zScale);
			// The model-space offset is applied along the object's own axes from pos.
			return pos.clone().add(getXVector(), basePos.p[0]).add(getYVector(), basePos.p[1]).add(getZVector(), basePos.p[2]);
		}
		V3D end = new V3D(model[0].getVertices(), vertexChain[base+1]*3);

		// With lengths 0,4,10 and length 7: base 1, mod 3, dist 6, so the blend fraction is 0.5.
		float mod = length-cumulativeLengths[base]; // difference between interpolated position and base position
		float dist = cumulativeLengths[base+1]-cumulativeLengths[base]; // distance between base and end point
		basePos.makeAverage(end, mod/dist).multiply(zScale);
		return pos.clone().add(getXVector(), basePos.p[0]).add(getYVector(), basePos.p[1]).add(getZVector(), basePos.p[2]); // return interpolation based on length
	}

	/** @return the (lower) index of the chain position at the given length */
	private int getBaseChainIndex(float length) {
		int size = cumulativeLengths.length;
		int minimum = 0;
		int maximum = size;
		// About log2(size)+1 halvings narrow the range to a single index; 8 entries take 4 passes.
		int its = size == 0 ? 0 : (int)(1+Math.log(size)/Math.log(2)); // log2 for binary search
		for(int it=0;it<its;it++){
			int pos = (minimum+maximum)/2; // the middle of the search space
			if(length < cumulativeLengths[pos])
				maximum = pos; // prune half of the possible search space based on the comparison between the current point and the middle of the search space
			else
				minimum = pos;
		}
		return (minimum+maximum)/2;
	}

	@Override
	public void render() {
		super.render();
		// The path overlay is drawn only while the rail is selected in the editor.
		if(WorldEditor.me.isSelected(this)){
			// draw the vertex path
			float[] transformedVertices = model[0].getTransformedVertices();
			GL2 gl = GFX.gl;
			gl.glDisable(GL2.GL_LIGHTING);
			gl.glColor4fv(GFX.BLUE,0);
			gl.glPushMatrix();
				gl.glMultMatrixf(transformationMatrix, 0);
				gl.glScaled(xScale, yScale, zScale);
				gl.glBegin(GL2.GL_LINE_STRIP);
				for(int i=0;i<vertexChain.length;i++) // draw the vertex chain
					gl.glVertex3fv(transformedVertices, vertexChain[i]*3);
				gl.glEnd();
				gl.glPointSize(8); // draw the vertex chain as points for a highlight
				gl.glBegin(GL2.GL_POINTS);
				for(int i=0;i<vertexChain.length;i++){
					// Point colour fades from red at the first vertex to green at the last,
					// showing the chain direction.
					float f = (float)i/(vertexChain.length-1);
					gl.glColor4f(1-f,f,0,1);
					gl.glVertex3fv(transformedVertices, vertexChain[i]*3);
				}
				gl.glEnd();
				gl.glPointSize(1);
			gl.glEnable(GL2.GL_LIGHTING);
			gl.glPopMatrix();
		}
	}

	@Override
	public void addLink(Linkable other) throws IllegalArgumentException {
		// Links only come in, from RailCarts; a rail never links out.
		throw new IllegalArgumentException(this + " cannot have outgoing links...");
	}

	@Override
	public boolean acceptLink(Linkable source) throws IllegalArgumentException {
		if(!(source instanceof RailCart))
			throw new IllegalArgumentException(this + " can only be linked to by RailCarts...");
		else
			return true;
	}

	@Override
	public void breakLink(Linkable other) {
		System.err.println(this + " cannot break link because it cannot have links");
		new Throwable().printStackTrace();
	}

	@Override
	public Linkable[] getLinks() {
		return new Linkable[0];
	}

	@Override
	public void setLinks(Linkable[] links) {}
	@Override
	public void sendInitialMessage() {}
	@Override
	public Object push(Linkable source, Object message) {
		return false;
	}

}
