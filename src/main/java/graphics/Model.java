package graphics;

import com.jogamp.common.nio.Buffers;
import com.jogamp.opengl.GL2;

import game.StaticModel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

import main.Main;

import util.Calc;
import util.Compression;
import util.Pair;
import util.V3D;

public class Model {
	/**
	 * Only originals increment this; copies reuse the original's id.
	 */
	private static int ID_COUNTER = 0;
	/**
	 * Bit flags for bindBuffers. ALL_MASK selects every buffer.
	 */
	public static final byte
		VERTEX_MASK = 0x01,
		NORMAL_MASK = 0x02,
		TEXCOORD_MASK = 0x04,
		INDEX_MASK = 0x08,
		TEXCOORD2_MASK = 0x10,
		ALL_MASK = (byte)0xFF;
	
	// models shares one loaded instance per file name
	private static HashMap<String, Model> models = new HashMap<String,Model>();
	
	/**
	 * Cached by file name only. The armature and mtllib override take effect only on the first
	 * load of that file.
	 */
	public static Model get(String fileName, Armature armature, String mtllibOverride) {
		if (fileName == null) return null;
		
		// if the model has already been loaded, don't load it again
		if (models.containsKey(fileName)) {
			return models.get(fileName);
		}
		
		// otherwise, load it from the file
		Model m = new Model(fileName, armature, mtllibOverride);
		models.put(fileName, m);
		return m;
	}
	
	// remove a model instance from the static hash table
	public static Model remove(String fileName) {
		Model m = models.remove(fileName);
		if (m != null) {
			StaticModel.removeStaticModel(fileName);
		}
		return m;
	}
	
	// Get a model instance that is currently not in use, so multiple instances of
	// the same model don't write over each other's transformed data. Sets the
	// model instance to 'in use' if setToInUse is true, so it will not be returned
	// from future calls to this method.
	public static Model getUnusedInstance(String fname, Armature arm, String material, boolean setToInUse) {
		Model m = get(fname, arm, material);
		return getUnusedInstance(m, arm, material, setToInUse);
	}
	
	/**
	 * A model in use is soft-copied; otherwise the given instance is reused. A null material
	 * restores the default mtllib. restoreTexCoords undoes texCoords set by an earlier user.
	 */
	public static Model getUnusedInstance(Model mod, Armature arm, String material, boolean setToInUse) {
		if (mod == null) return null;
		// if the given instance of the model is in use, make a soft copy
		if (mod.isInUse) {
			mod = mod.softCopy(arm, material);
		}
		else {
			if (material == null || material.equals(mod.getMaterial())) {
				if (material == null && mod.getDefaultMTLLib() != null && !mod.getDefaultMTLLib().equals(mod.getMaterial())) {
					mod.setMaterial(mod.getDefaultMTLLib());
				}
			}
			else {
				mod.setMaterial(material);
			}
			mod.setArmature(arm);
		}
		// without an armature, reset the transformed data to the base data
		if (arm == null) mod.updateToArmature();
		// set model to in use if specified
		if (setToInUse) mod.isInUse = true;
		
		mod.restoreTexCoords();
		mod.useMaterials = true;
		return mod;
	}
	
	public static class FaceKey {
		public int vertex, normal, texCoord;
		public FaceKey(int v, int n, int t) {
			vertex = v;
			normal = n;
			texCoord = t;
		}
		@Override
		public boolean equals(Object o) {
			if (o instanceof FaceKey) {
				if (((FaceKey)o).vertex == vertex && ((FaceKey)o).normal == normal && ((FaceKey)o).texCoord == texCoord) return true;
				else return false;
			}
			else {
				return false;
			}
		}
		@Override
		public int hashCode() {
			// int overflow only wraps the hash; equals decides equality. For example,
			// (1*16000+2)*16000+3 = 256032003.
			return (vertex*16000 + normal)*16000+ texCoord;
		}
	}
	
	public final String fname;
	public final int id;
	public final boolean isOriginal;
	boolean isDisposed = false;
	Model dataSrc = null;
	String mtllib;
	private String defaultMTLLib; // the mtllib specified inside the .obj file
	private String objName;
	HashMap<String, Integer> groupMap;
	String[] groupNames; // vertex group names from this model's .obj file, groups are stored (name, name,...)
	int[] groupIndices; // armature bone indices for each vertex group, -1 means no corresponding bone
	float[] vertices; // 3 components of each vertex in the model (x, y, z, x, y, z,...)
	float[] transformedVertices;
	int[][] vertexGroups; // index is vertex index, list items are group indices
	float[][] vertexGroupInfluence; // matching index to vertexGroups, how much the vertex will rotate with a given bone
	float[] normals; // 3 components of each vertex normal in the model (triplet grouped by vertex index)
	float[] transformedNormals;
	float[] texCoords; // mapping of model vertices to texture coordinates
	float[] texCoords2; // mapping of model vertices to texture coordinates for a secondary texture
	int nTexCoords; // 2D/3D texture coordinates
	int nTexCoords2 = 0;
	int[] faceTuples; // indices into the unique vertex/normal/texCoord tuples, 3 per triangle
	int[] edgePairs; // 2 vertex index pairs to make up edges
	Material[] faceMaterials; // materials from mtl to be applied to this face
	int[] faceMaterialEndIndices; // the indices of the faceTuples that indicate where each material should stop rendering
	Armature armature;
	int vertexVbo = -1;
	int normalVbo = -1;
	int texCoordVbo = -1;
	int texCoordVbo2 = -1;
	int indexVbo = -1;
	boolean vbosBound = false;
	boolean texCoordVbo2Bound = false;
	FloatBuffer vertexData;
	FloatBuffer normalData;
	FloatBuffer texCoordData;
	FloatBuffer texCoordData2;
	IntBuffer indexData;
	int vertexStride;
	int colorPointer;
	int vertexPointer;
	int texCoordPointer;
	int texCoordPointer2;
	private boolean vboOutdated; // if true, update the vbo before rendering
	public boolean useMaterials; // if false, ignore materials when rendering
	public boolean isInUse; // used to manage models so copies can be used as needed
	/**
	 * Keyed by file name, so all instances of one file share one backup.
	 */
	private static final HashMap<String, Pair<Integer,byte[]>> texCoordBackups = new HashMap<>();
	
	private Model(String fname, Armature arm, String mtllibOverride) {
		this.id = ID_COUNTER++;
		this.fname = fname;
		this.isOriginal = true;
		this.dataSrc = null;
		this.isDisposed = false;
		this.isInUse = false;
		this.useMaterials = true;
		this.armature = arm;
		
		groupMap = new HashMap<String,Integer>();
		this.mtllib = mtllibOverride;
			Queue<String> groupNameQ = new LinkedList<String>();
			int groupIndex = 0;
			ArrayList<float[]> vertexQ = new ArrayList<float[]>();
			Queue<int[]> vertexGroupQ = new LinkedList<int[]>();
			Queue<float[]> vertexGroupInfluenceQ = new LinkedList<float[]>();
			// Slot 0 is a placeholder so the 1-based indices in the file can be used directly. A
			// missing normal or texCoord index of 0 also resolves to a placeholder entry.
			vertexQ.add(new float[] {9999,9999,9999}); // dummy placeholder 'vertex' for querying
			vertexGroupQ.add(null);
			vertexGroupInfluenceQ.add(null);
			int vertexIndex = 1;
			Queue<float[]> normalQ = new LinkedList<float[]>();
			normalQ.offer(new float[]{0,0,1});  // dummy placeholder 'normal' for querying
			int normalIndex = 1;
			Queue<float[]> texCoordQ = new LinkedList<float[]>();
			texCoordQ.offer(new float[]{0,0,0}); // dummy placeholder texCoord for querying or defaulting
			int texCoordIndex = 1;
			Queue<int[]> edgeQ = new LinkedList<int[]>(); // edges defined by f statements with only 2 vertices
			Queue<int[]> faceVertexQ = new LinkedList<int[]>();
			Queue<int[]> faceTexCoordQ = new LinkedList<int[]>();
			Queue<int[]> faceNormalQ = new LinkedList<int[]>();
			int faceIndex = 0;
			int numQuads = 0;
			ArrayList<String> faceMaterialList = new ArrayList<String>(); // all the material names recorded from the .obj file
			Queue<Integer> faceMaterialIndexQ = new LinkedList<Integer>(); // the face vertex index where each material should be applied
			int faceMaterialIndex = 0; // the index of the current face material being defined;
		
		File file = new File("res/models/" + fname);
		FileReader fr = null;
		BufferedReader br = null;
		try {
			fr = new FileReader(file);
			br = new BufferedReader(fr);
			for (String line; (line = br.readLine()) != null;) {
				if (line.startsWith("o")) {
					line = Mtllib.strip(line, 1);
					objName = line;
				}
				else if (line.startsWith("#@N")) { // #@N is just a not quite impossible sequence of characters, could come up in comments
					// add a group name from the comment in the file, the rest of the line is the group name
					line = Mtllib.strip(line, 3);
					groupMap.put(line, groupIndex);
					groupNameQ.offer(line);
					groupIndex++;
				}
				else if (line.startsWith("vt")) {
					line = Mtllib.strip(line, 2);
					String[] split = line.split(" ");
					float[] tc = new float[split.length];
					for (int i = 0; i < split.length; i++) {
						tc[i] = Float.parseFloat(split[i]);
					}
					// flip the v coordinate
					tc[1] = 1.0f-tc[1];
					texCoordQ.offer(tc);
					texCoordIndex++;
				}
				else if (line.startsWith("vn")) {
					line = Mtllib.strip(line, 2);
					String[] split = line.split(" ");
					float[] n = new float[split.length];
					for (int i = 0; i < split.length; i++) {
						n[i] = Float.parseFloat(split[i]);
					}
					normalQ.offer(n);
					normalIndex++;
				}
				else if (line.startsWith("f")) {
					line = Mtllib.strip(line, 1);
					boolean skip = false;
					String[] split = line.split(" ");
					if (split.length == 4) { // Quad face
						// A quad 0,1,2,3 becomes the triangles (0,1,2) and (2,3,0), which share
						// the 0-2 diagonal.
						split = new String[] {split[0], split[1], split[2], 
								split[2], split[3], split[0]};
						numQuads++;
					}
					else if (split.length == 2) { // Edge
						// save the edges for later
						edgeQ.add(new int[] {Integer.parseInt(split[0]), Integer.parseInt(split[1])});
						skip = true;
					}
					else if (split.length != 3) { // neither a triangle nor a quad
						System.err.println("Warning: Illegal number of vertices in face definition: " + split.length + "(not a triangle or quad)");
						skip = true;
					}
					if (!skip) {
						int[] fv = new int[split.length];
						int[] ftc = new int[split.length];
						int[] fn = new int[split.length];
						int fabricatedNormalIndex = -1;
						for (int i = 0; i < split.length; i++) {
							// A missing normal is fabricated once per triangle. The reset at 0 and
							// 3 gives each half of a quad its own normal.
							if (i == 0 || i == 3) { // each triangle gets its own fabricated normal
								fabricatedNormalIndex = -1;
							}
							// The -1 limit keeps trailing empty fields. For example, "4//7" gives
							// ["4","","7"], and an empty or absent field becomes index 0.
							String[] v = split[i].split("/", -1);
							for (int j = 0; j < 3; j++) {
								int index;
								if (j >= v.length || v[j].equals("")) {
									index = 0;
								}
								else {
									index = Integer.parseInt(v[j]);
								}
								if (j == 0) {
									fv[i] = index;
								}
								else if (j == 1) {
									ftc[i] = index;
								}
								else if (j == 2) {
									if (index == 0) {
										if (fabricatedNormalIndex == -1) {
											// The normal index is reserved here, but the normal
											// itself is offered once the triangle's third vertex
											// is read. No other normal is offered in between, so
											// queue order still matches the index.
											fabricatedNormalIndex = normalIndex;
											normalIndex++;
										}
										index = fabricatedNormalIndex;
									}
									// if no normal is specified, compute it from the triangle's vertices
									if (fabricatedNormalIndex != -1 && (i == 2 || i == 5)) {
										// The fabricated normal is (v2 - v0) x (v2 - v1). It needs
										// every referenced vertex to be defined earlier in the
										// file, since vertexQ is read by index.
										V3D normal = new V3D(vertexQ.get(fv[i]),0).add(new V3D(vertexQ.get(fv[i-2]),0),-1);
										normal.setCross(new V3D(vertexQ.get(fv[i]),0).add(new V3D(vertexQ.get(fv[i-1]),0),-1));
										normalQ.offer(normal.toFloat());
									}
									fn[i] = index;
								}
							}
						}
						faceVertexQ.offer(fv);
						faceTexCoordQ.offer(ftc);
						faceNormalQ.offer(fn);
						faceIndex++;
					}
				}
				else if (line.startsWith("v")) {
					// get vertex groups if they are defined as a comment
					boolean added = false;
					// A vertex line may carry group data after #@ as pairs of group index and
					// weight.
					int groupDefIndex = line.indexOf("#@"); // vertex group comment marker
					if (groupDefIndex != -1) {
						String groupDef = Mtllib.strip(line, groupDefIndex+2);
						if (!groupDef.equals("")) {
							String[] split = groupDef.split(" ");
							// format: groupIndex, influenceFloat,
							int[] vg = new int[split.length/2];
							float[] vgi = new float[split.length/2];
							for (int i = 0; i < split.length; i+=2) {
								vg[i/2] = Integer.parseInt(split[i]);
								vgi[i/2] = Float.parseFloat(split[i+1]);
							}
							vertexGroupQ.offer(vg);
							vertexGroupInfluenceQ.offer(vgi);
							added = true;
						}
					}
					if (!added) {
						vertexGroupQ.offer(null);
						vertexGroupInfluenceQ.offer(null);
					}
					// parsing vertex points
					line = Mtllib.strip(line, 1);
					String[] split = line.split(" ");
					float[] v = new float[split.length];
					for (int i = 0; i < split.length; i++) {
						v[i] = Float.parseFloat(split[i]);
					}
					vertexQ.add(v);
					vertexIndex++;
				}
				else if (line.startsWith("mtllib")) {
					defaultMTLLib = Mtllib.strip(line, 6);
					// An override passed to the constructor takes precedence over the file's
					// mtllib.
					if (mtllibOverride == null) mtllib = defaultMTLLib;
				}
				// get materials if mtllib is loaded
				else if (line.startsWith("usemtl") && mtllib != null) {
					String mtlName = Mtllib.strip(line, 6);
					faceMaterialList.add(mtlName);
					// Material starts are stored in face-vertex index units. A quad counts once in
					// faceIndex but adds two triangles, so numQuads is added. For example, 2
					// triangles and 1 quad before this usemtl give (3+1)*3 = 12.
					faceMaterialIndexQ.offer((faceIndex+numQuads)*3); // stored as face vertex indices, not material indices
					faceMaterialIndex++;
				}
			}
		} catch (IOException e) {
			System.err.println("Model loader fail: " + file);
			e.printStackTrace();
			// TODO display missing mesh image or something
		} catch (NumberFormatException e) {
			System.err.println("Model loader fail: " + file);
			e.printStackTrace();
		} finally {
			// Errors while closing, including a reader that was never opened, are ignored. A
			// failed load still builds the model from whatever was parsed.
			try {
				br.close();
				fr.close();
			} catch (Exception e){
			}
		}
		
		// loading collected model data into more efficient data structures
		groupNames = new String[groupIndex];
		groupIndices = new int[groupIndex];
		for (int i = 0; i < groupIndex; i++) {
			groupNames[i] = groupNameQ.poll();
			Bone b = null;
			if (armature != null) b = armature.getBone(groupNames[i]);
			if (b == null) groupIndices[i] = -1;
			else groupIndices[i] = b.index;
		}
		vertices = new float[vertexIndex*3];
		vertexGroups = new int[vertexIndex][];
		vertexGroupInfluence = new float[vertexIndex][];
		int c = 0;
		for (int i = 0; i < vertexIndex; i++) {
			float[] v = vertexQ.get(i);
			for (int j = 0; j < 3; j++) {
				vertices[c] = v[j];
				c++;
			}
			int[] vg = vertexGroupQ.poll();
			if (vg == null) vg = new int[0];
			vertexGroups[i] = vg;
			float[] vgi = vertexGroupInfluenceQ.poll();
			if (vgi == null) vgi = new float[0];
			vertexGroupInfluence[i] = vgi;
			// Only weights whose group maps to a bone are summed and rescaled. For example, 0.3
			// and 0.3 on two valid bones become 0.5 each. Groups without a bone keep their raw
			// weight, but they are skipped at deform time.
			if (vertexGroups[i].length > 0 && armature != null) {
				float total = 0;
				// check each bone and equalize the weight based on what is actually valid
				boolean[] hasBone = new boolean[vertexGroups[i].length];
				for (int j = 0; j < vertexGroups[i].length; j++) {
					int vGroup = vertexGroups[i][j];
					if (vGroup >=0 && vGroup < groupNames.length)
						hasBone[j] = armature.getBone(groupNames[vertexGroups[i][j]]) != null;
					else {
						System.err.println("Warning: " + this + " contains references to undefined vertex group: " + vGroup);
						// An out-of-range group is redirected to group 0 with weight 0, so it
						// moves nothing.
						vertexGroups[i][j] = 0;
						vertexGroupInfluence[i][j] = 0f; // no vertex movement from this group
						hasBone[j] = false; // do not normalize with this value
					}
					// tally up the total weight
					if (hasBone[j]) total += vertexGroupInfluence[i][j];
				}
				// normalize each bones influence on the vertex
				for (int j = 0; j < vertexGroups[i].length; j++) {
					if (!hasBone[j] || total == 0) continue;
					vertexGroupInfluence[i][j] /= total;
				}
			}
		}
		// restart the vertex queue with the dummy vertex
		vertexQ = new ArrayList<float[]>();
		vertexQ.add(new float[]{9999,9999,9999});
		vertexGroupQ.add(null);
		vertexGroupInfluenceQ.add(null);
		// normals
		normals = new float[normalIndex*3];
		c = 0;
		for (int i = 0; i < normalIndex; i++) {
			// Normals are normalized here because fabricated cross products have arbitrary length.
			float[] n = Calc.normalize(normalQ.poll());
			for (int j = 0; j < 3; j++) {
				normals[c] = n[j];
				c++;
			}
		}
		// re-add dummy normal
		normalQ.offer(new float[] {0,0,1});
		// texCoords
		texCoords = new float[texCoordIndex*2];
		// Only u and v are kept; a third vt component is dropped.
		nTexCoords = 2;
		// no secondary texCoords are loaded from the file
		texCoords2 = null;
		nTexCoords2 = 0;
		c = 0;
		for (int i = 0; i < texCoordIndex; i++) {
			float[] t = texCoordQ.poll();
			for (int j = 0; j < 2; j++) {
				texCoords[c] = t[j];
				c++;
			}
		}
		// re-add dummy texCoord
		texCoordQ.offer(new float[] {0,0,0});
		
		// detect if the mtllib is compatible with the model's materials
		String oldMtllib = mtllib;
		if (!Mtllib.exists(mtllib)) {
			mtllib = Mtllib.getFirstCompatibleMtllib(faceMaterialList);
			System.out.println(this+": "+oldMtllib+"->"+mtllib);
			if (mtllib != null && oldMtllib != null && oldMtllib.equals(defaultMTLLib)) defaultMTLLib = mtllib;
		}
		if (!Mtllib.isCompatible(mtllib, faceMaterialList)) {
			// if we have a mtllib but it is not compatible, apply default mtllib
			System.err.println("Warning from "+this+": "+mtllib+" is not compatible with: "+Arrays.toString(faceMaterialList.toArray()));
			mtllib = "default.mtl";
			for (int i = 0; i < faceMaterialList.size(); i++)
				faceMaterialList.set(i, "Material"); // use the generic material from default.mtl
			if (oldMtllib.equals(defaultMTLLib)) defaultMTLLib = mtllib;
		}
		// if the default mtllib still doesn't exist, fall back to the current one
		if (defaultMTLLib != oldMtllib && !Mtllib.exists(defaultMTLLib)) {
			defaultMTLLib = mtllib;
		}
		
		// given the material names for each face definition, set the correct material index for rendering
		int numFaceIndices = (faceIndex+numQuads)*3;
		faceMaterials = new Material[faceMaterialIndex]; // array of actual mtl materials
		faceMaterialEndIndices = new int[faceMaterialIndex]; // array of face end indices
		for (int i = 0; i < faceMaterialIndex; i++) {
			// get material:
			faceMaterials[i] = Mtllib.getMaterial(mtllib, faceMaterialList.get(i));
			if (faceMaterials[i] == null) {
				System.err.println("Warning: Material fault in " + fname + ": " + " mtllib " + mtllib + 
						" has no material named " + faceMaterialList.get(i));
			}
			// get starting face index
			int startIndex = faceMaterialIndexQ.poll();
			// Faces before the first usemtl would fall outside every material range.
			assert (i != 0 || startIndex == 0): "First material of " + this + " starts at face index " + startIndex + ", should be 0!";
			// set end index for previous material to current start index
			if (i > 0) faceMaterialEndIndices[i-1] = startIndex;
			// set end index for this (last) material
			if (i == faceMaterialIndex-1) faceMaterialEndIndices[i] = numFaceIndices;
		}
		
		// organize the face vertex array based on unique vertex-normal-texCoord tuples
		int uniqueTuples = 1;
		c = 0;
		faceTuples = new int[numFaceIndices]; // having the correct number of indices is crucial for this step
		HashMap<FaceKey,Integer> faces = new HashMap<FaceKey,Integer>();
		HashMap<Integer,Integer> vertMap = null;
		if (!edgeQ.isEmpty()) {
			// map from obj vertex index to tuple position, so edges can reuse face vertices
			vertMap = new HashMap<Integer,Integer>();
		}
		for (int i = 0; i < faceIndex; i++) {
			int[] fv = faceVertexQ.poll();
			int[] ft = faceTexCoordQ.poll();
			int[] fn = faceNormalQ.poll();
			for (int j = 0; j < fv.length; j++) {
				// associate vertex indices with each unique vertex, texCoord, and normal tuple
				int v = fv[j];
				int n = fn[j];
				int t = ft[j];
				FaceKey key = new FaceKey(v,n,t);
				// GL indexes all attributes with one index, so each distinct
				// vertex/normal/texCoord combination becomes its own output vertex. The same obj
				// vertex with two normals yields two entries.
				Integer position = faces.get(key);
				// if that particular combination has not occurred yet, add that tuple to the vertex data
				if (position == null) {
					position = uniqueTuples;
					faces.put(key, position);
					// Keeps the last tuple created for each obj vertex, so edges can reuse it.
					if (vertMap != null) vertMap.put(v, position);
					// vertices, normals and texCoords are still indexed by obj index at this
					// point. They are replaced by per-tuple arrays below.
					vertexQ.add(new float[] {vertices[v*3], vertices[v*3+1], vertices[v*3+2]});
					vertexGroupQ.add(vertexGroups[v]);
					vertexGroupInfluenceQ.add(vertexGroupInfluence[v]);
					normalQ.offer(new float[] {normals[n*3], normals[n*3+1], normals[n*3+2]});
					texCoordQ.offer(new float[] {texCoords[t*2], texCoords[t*2+1]});
					uniqueTuples++;
				}
				faceTuples[c] = position; // add this tuple/vertex to the final face array
				c++;
			}
		}
		/* Copy edges and set them to use the proper tuple index. Edge vertices
		 * that were already used by a face reuse that tuple; otherwise the vertex
		 * is added with a dummy normal and texCoord.
		 */
		edgePairs = new int[edgeQ.size()*2];
		int i = 0;
		for (int[] edge; (edge = edgeQ.poll()) != null;) {
			for (int j = 0; j < 2; j++) {
				int v = edge[j];
				// An edge vertex reuses a tuple already made by a face. Otherwise a new tuple gets
				// the placeholder normal and texCoord.
				Integer position = vertMap.get(v);
				if (position == null && position == null) {
					position = uniqueTuples;
					vertMap.put(v, position);
					vertexQ.add(new float[] {vertices[v*3], vertices[v*3+1], vertices[v*3+2]});
					vertexGroupQ.add(vertexGroups[v]);
					vertexGroupInfluenceQ.add(vertexGroupInfluence[v]);
					normalQ.offer(new float[]{0,0,1}); // use dummy normal
					texCoordQ.offer(new float[] {0,0}); // use dummy texCoord
					uniqueTuples++;
				}
				edgePairs[i+j] = position;
			}
			i+=2;
		}
		
		// re-pack data into per-tuple arrays
		int vertexCnt = vertexQ.size();
		vertices = new float[vertexCnt*3];
		normals = new float[vertexCnt*3];
		texCoords = new float[vertexCnt*2];
		vertexGroups = new int[vertexCnt][];
		vertexGroupInfluence = new float[vertexCnt][];
		int d = 0;
		c = 0;
		for (int i1 = 0; i1 < vertexCnt; i1++) {
			float[] v = vertexQ.get(i1);
			float[] n = normalQ.poll();
			float[] t = texCoordQ.poll();
			for (int j = 0; j < 3; j++){
				vertices[c] = v[j];
				normals[c] = n[j];
				if (j < 2){
					texCoords[d] = t[j];
					d++;
				}
				c++;
			}
			int[] vg = vertexGroupQ.poll();
			if (vg == null) vg = new int[0];
			vertexGroups[i1] = vg;
			float[] vgi = vertexGroupInfluenceQ.poll();
			if (vgi == null) vgi = new float[0];
			vertexGroupInfluence[i1] = vgi;
		}
		// Transformed data starts equal to the base data.
		this.transformedVertices = vertices.clone();
		this.transformedNormals = normals.clone();
		// bindBuffers uploads from the buffers made in setupBuffers, so this order is required.
		setupBuffers();
		bindBuffers(ALL_MASK);
		this.vboOutdated = false;
	}

	private Model(String fname, int id) {
		this.id = id; // copies share the ID of the original
		this.fname = fname;
		this.isOriginal = false;
	}
	
	public float[] getVertices() { return vertices; }
	
	public int[] getEdges() { return edgePairs; }
	
	public String[] getVertexGroups() { return groupNames; }
	
	public int[][] getVertexGroupMemberships() { return vertexGroups; }
	
	public float[][] getVertexGroupInfluences() { return vertexGroupInfluence; }
	
	public float[] getTransformedVertices() {
		return transformedVertices;
	}
	
	public int[] getTriangleIndices() { return faceTuples; }
	
	public float[] getNormals() { return normals; }
	
	public float[] getTransformedNormals() {
		return transformedNormals;
	}
	
	public float[] getTexCoords() { return texCoords; }
	public float[] getTexCoords2() { return texCoords2; }
	public int getNTexCoords() { return nTexCoords; }
	public int getNTexCoords2() { return nTexCoords2; }
	/**
	 * The backup is taken once per file name and shared by all instances of that file. It holds
	 * the texCoords current at the first call.
	 */
	public void setTexCoords(float[] textureCoordinates, int componentsPerVertex) {
		if (!texCoordBackups.containsKey(fname)) {
			texCoordBackups.put(fname, new Pair<Integer,byte[]>(nTexCoords,Compression.compress(texCoords)));
		}
		nTexCoords = componentsPerVertex;
		texCoords = textureCoordinates;
		texCoordData = GFX.asBuffer(texCoords);
		bindBuffers(TEXCOORD_MASK);
	}
	// restore texCoords to those defined by the .obj file, if they have been changed
	public void restoreTexCoords() {
		// Goes through setTexCoords, which will not overwrite the existing backup.
		if (texCoordBackups.containsKey(fname)) {
			Pair<Integer,byte[]> p = texCoordBackups.get(fname);
			setTexCoords(Compression.decompress(p.b), p.a);
		}
	}
	/**
	 * Unlike setTexCoords, no backup is kept.
	 */
	public void setTexCoords2(float[] textureCoordinates, int componentsPerVertex) {
		nTexCoords2 = componentsPerVertex;
		texCoords2 = textureCoordinates;
		texCoordData2 = GFX.asBuffer(texCoords2);
		bindBuffers(TEXCOORD2_MASK);
	}
	
	/**
	 * The copy shares the base arrays, index data and group data with this model. It gets its own
	 * transformed arrays, buffers and material array, and keeps this model's id. Each material is
	 * looked up by name in the new mtllib, falling back per slot to this model's material. Throws
	 * if this model has a null material.
	 */
	public Model softCopy(Armature armature, String mtllibOverride) {
		Model r = new Model(fname, id); // grab the same ID instead of incrementing it
		// set as a copy of the original
		r.dataSrc = this;
		r.isDisposed = false;
		r.objName = objName;
		// copy the directly transferable attributes
		r.groupMap = this.groupMap;
		r.groupNames = groupNames;
		r.groupIndices = groupIndices;
		r.vertices = this.vertices; // only one is needed, while transformedVertices are copies of the original
		r.transformedVertices = transformedVertices.clone();
		r.vertexGroups = vertexGroups;
		r.vertexGroupInfluence = vertexGroupInfluence;
		r.normals = this.normals; // only one is needed, while transformedNormals are copies of the original
		r.transformedNormals = transformedNormals.clone();
		r.texCoords = texCoords;
		r.nTexCoords = nTexCoords;
		r.texCoords2 = texCoords2;
		r.nTexCoords2 = nTexCoords2;
		r.faceTuples = faceTuples;
		r.edgePairs = edgePairs;
		r.defaultMTLLib = defaultMTLLib;
		if (mtllibOverride == null) mtllibOverride = defaultMTLLib;
		r.mtllib = mtllibOverride;
		r.faceMaterials = new Material[faceMaterials.length];
		for (int i = 0; i < faceMaterials.length; i++) {
			if (faceMaterials[i] == null) {
				throw new RuntimeException("Material fault: Mtllib " + mtllib + " was already applied to " + this + " but there was a null material at " + i);
			}
			r.faceMaterials[i] = Mtllib.getMaterial(mtllibOverride, faceMaterials[i].name);
			if (r.faceMaterials[i] == null) {
				System.err.println("Warning: Applying mtllib " + mtllibOverride + " to " + r + " resulted in a null material at " + i + ", reverting to old mtllib " + faceMaterials[i].mtllib + " for this slot.");
				r.faceMaterials[i] = faceMaterials[i];
			}
		}
		r.faceMaterialEndIndices = faceMaterialEndIndices;
		r.armature = armature;
		r.vertexStride = vertexStride;
		r.colorPointer = colorPointer;
		r.vertexPointer = vertexPointer;
		r.texCoordPointer = texCoordPointer;
		r.texCoordPointer2 = texCoordPointer2;
		r.useMaterials = useMaterials;
		r.setupBuffers();
		r.bindBuffers(ALL_MASK);
		// the copy is ready to render when created
		r.vboOutdated = false;
		r.isInUse = false;
		return r;
	}
	
	/**
	 * faceIndex counts triangles and must be below numFaceIndices/3. Picks the first material
	 * whose end exceeds faceIndex*3. With ends {12,30}, face 4 gives 12, which is not greater than
	 * 12, so material 1.
	 */
	public Material getMaterialForFace(int faceIndex) {
		int i = 0;
		// faceMaterialEndIndices are based on vertices, so multiply face indices by 3 to translate
		while (faceMaterialEndIndices[i]<=faceIndex*3) i++;
		return faceMaterials[i];
	}
	
	
	/**
	 * With VBOs on, five buffer names are generated in one call. The client-side buffers are
	 * always made, since bindBuffers and the vertex-array path read them.
	 */
	private void setupBuffers() {
		if (Main.gfxSettings.useVBO) {
			GL2 gl = GFX.gl;
			IntBuffer buf = Buffers.newDirectIntBuffer(5);
			gl.glGenBuffers(5, buf);
			vertexVbo = buf.get();
			normalVbo = buf.get();
			texCoordVbo = buf.get();
			texCoordVbo2 = buf.get(); // TODO make this only if needed
			indexVbo = buf.get();
		}
		vertexData = GFX.asBuffer(transformedVertices);
		normalData = GFX.asBuffer(transformedNormals);
		texCoordData = GFX.asBuffer(texCoords);
		if (texCoords2 != null) texCoordData2 = GFX.asBuffer(texCoords2);
		indexData = GFX.asBuffer(faceTuples);
	}
	
	private void bindBuffers(byte mask) {
		if (Main.gfxSettings.useVBO) {
			GL2 gl = GFX.gl;
			if ((mask & VERTEX_MASK) != 0) {
				gl.glBindBuffer(GL2.GL_ARRAY_BUFFER, vertexVbo);
				// Sizes are in bytes, 4 per float. Data deformed by an armature is marked dynamic.
				gl.glBufferData(GL2.GL_ARRAY_BUFFER, vertexData.capacity()*4, vertexData, armature == null ? GL2.GL_STATIC_DRAW : GL2.GL_DYNAMIC_DRAW);
			}
			if ((mask & NORMAL_MASK) != 0) {
				gl.glBindBuffer(GL2.GL_ARRAY_BUFFER, normalVbo);
				gl.glBufferData(GL2.GL_ARRAY_BUFFER, normalData.capacity()*4, normalData, armature == null ? GL2.GL_STATIC_DRAW : GL2.GL_DYNAMIC_DRAW);
			}
			if ((mask & TEXCOORD_MASK) != 0) {
				gl.glBindBuffer(GL2.GL_ARRAY_BUFFER, texCoordVbo);
				gl.glBufferData(GL2.GL_ARRAY_BUFFER, texCoordData.capacity()*4, texCoordData, GL2.GL_STATIC_DRAW);
			}
			// The second texCoord buffer is uploaded only when its data exists. texCoordVbo2Bound
			// records this for finalize.
			if ((mask & TEXCOORD2_MASK) != 0 && texCoordData2 != null) {
				gl.glBindBuffer(GL2.GL_ARRAY_BUFFER, texCoordVbo2);
				gl.glBufferData(GL2.GL_ARRAY_BUFFER, texCoordData2.capacity()*4, texCoordData2, GL2.GL_STATIC_DRAW);
				texCoordVbo2Bound = true;
			}
			if ((mask & INDEX_MASK) != 0) {
				gl.glBindBuffer(GL2.GL_ELEMENT_ARRAY_BUFFER, indexVbo);
				gl.glBufferData(GL2.GL_ELEMENT_ARRAY_BUFFER, indexData.capacity()*4, indexData, GL2.GL_STATIC_DRAW);
			}
			gl.glBindBuffer(GL2.GL_ARRAY_BUFFER, 0);
			vbosBound = true;
		}
	}
	
	/* Set model to be positioned and rotated according to the given armature.
	 * The transformed data is recomputed from the untransformed vertices and
	 * normals on every call; without an armature it is reset to them.
	 */
	public void updateToArmature() { updateToArmature(true); }
	public void updateToArmature(boolean updateImmediately) {
		if (armature != null) {
			float[] n = new float[3];
			float[] v = new float[3];
			// Starts at 3 to leave the placeholder in slot 0. Each vertex becomes the weighted sum
			// over bones of currentPosition + R*(vertex - undeformedPosition). Normals get the
			// same rotation and weights and are not renormalized.
			for (int i = 3; i < transformedVertices.length; i+=3) {
				transformedVertices[i] = 0;
				transformedVertices[i+1] = 0;
				transformedVertices[i+2] = 0;
				transformedNormals[i] = 0;
				transformedNormals[i+1] = 0;
				transformedNormals[i+2] = 0;
				boolean hasWeight = false;
				for (int j = 0; j < vertexGroups[i/3].length; j++) {
					int boneIndex = groupIndices[vertexGroups[i/3][j]];
					// Zero or negative weights and groups with no bone (index -1) contribute
					// nothing.
					if (vertexGroupInfluence[i/3][j] <= 0 || boneIndex < 0) continue;
					hasWeight = true;
					Bone b = armature.bones[boneIndex];
					if (b == null) continue; // treat a missing bone as if the group does not exist
					// rotate the vertex based on the bone's current rotation
					n[0] = normals[i];
					n[1] = normals[i+1];
					n[2] = normals[i+2];
					Calc.rotationMatrixPostMultiplyOpt(b.units, n);
					v[0] = vertices[i]-b.undeformedPosition[0];
					v[1] = vertices[i+1]-b.undeformedPosition[1];
					v[2] = vertices[i+2]-b.undeformedPosition[2];
					Calc.rotationMatrixPostMultiplyOpt(b.units, v);
					// relocate the vertex based on the bone's current location
					transformedVertices[i] += (b.currentPosition[0]+v[0])*vertexGroupInfluence[i/3][j];
					transformedVertices[i+1] += (b.currentPosition[1]+v[1])*vertexGroupInfluence[i/3][j];
					transformedVertices[i+2] += (b.currentPosition[2]+v[2])*vertexGroupInfluence[i/3][j];
					transformedNormals[i] += n[0]*vertexGroupInfluence[i/3][j];
					transformedNormals[i+1] += n[1]*vertexGroupInfluence[i/3][j];
					transformedNormals[i+2] += n[2]*vertexGroupInfluence[i/3][j];
				}
				if (!hasWeight) System.err.println("Warning: No valid bones with weight at " + i + " for " + fname);
			}
		}
		else {
			// Copies from 3 onward, restoring the undeformed data and leaving slot 0 alone.
			System.arraycopy(vertices, 3, transformedVertices, 3, vertices.length-3);
			System.arraycopy(normals, 3, transformedNormals, 3, normals.length-3);
		}
		if (updateImmediately) update();
	}
	
	/*
	 * Updates vertex data with transformedVertices data
	 */
	public void update() {
		// Without VBOs, when direct buffers are forced, data is copied now. Otherwise the upload
		// waits for the next bind. rewind is needed because put advances the position that GL
		// reads from.
		if ((!Main.gfxSettings.useVBO && Main.gfxSettings.forceDirectBuffers())) {
			vertexData.put(transformedVertices);
			vertexData.rewind();
			normalData.put(transformedNormals);
			normalData.rewind();
			this.vboOutdated = false;
		}
		else {
			this.vboOutdated = true;
		}
	}
	
	/* 
	 * Sets this model's vertices to another model's transformed vertices extended along its
	 * transformed normals. Can be used to do cross shape tweening.
	 */
	public void extendAlongNormalsFrom(Model src, float amount) {
		float[] srcVerts = src.getTransformedVertices();
		// These are src's normals; the local name shadows the field. src must have at least as
		// many vertices as this model.
		float[] transformedNormals = src.getTransformedNormals();
		for (int i = 0; i < transformedVertices.length; i+=3) {
			this.transformedVertices[i] = srcVerts[i]+amount*transformedNormals[i];
			this.transformedVertices[i+1] = srcVerts[i+1]+amount*transformedNormals[i+1];
			this.transformedVertices[i+2] = srcVerts[i+2]+amount*transformedNormals[i+2];
		}
		// immediate update once complete
		if ((!Main.gfxSettings.useVBO && Main.gfxSettings.forceDirectBuffers())) {
			vertexData.put(transformedVertices);
			vertexData.rewind();
			this.vboOutdated = false;
		}
		else {
			this.vboOutdated = true;
		}
	}
	
	/*
	 * Extends the model's transformed vertices along its transformed normals.
	 */
	public void extendAlongNormals(float amount) {
		// Adds to the current transformed data, so repeated calls accumulate.
		for (int i = 0; i < transformedVertices.length; i+=3) {
			this.transformedVertices[i] += amount*transformedNormals[i];
			this.transformedVertices[i+1] += amount*transformedNormals[i+1];
			this.transformedVertices[i+2] += amount*transformedNormals[i+2];
		}
		// immediate update once complete
		if ((!Main.gfxSettings.useVBO && Main.gfxSettings.forceDirectBuffers())) {
			vertexData.put(transformedVertices);
			vertexData.rewind();
			this.vboOutdated = false;
		}
		else {
			this.vboOutdated = true;
		}
	}
	
	public void renderEdges() {
		if (edgePairs.length > 0) {
			GL2 gl = GFX.gl;
			gl.glBegin(GL2.GL_LINES);
			for (int i = 0; i < edgePairs.length; i++) {
				// Edge entries are tuple positions; times 3 gives the float offset.
				gl.glVertex3fv(transformedVertices, edgePairs[i]*3);
			}
			gl.glEnd();
		}
	}
	
	public void renderMaterial(int materialIndex) {
		int i = materialIndex;
		// calculate the index range of this material
		int start = i == 0 ? 0 : faceMaterialEndIndices[i-1];
		int end = faceMaterialEndIndices[i];
		if (useMaterials) faceMaterials[i].enable(0);
		renderLimited(start, end);
		if (useMaterials) faceMaterials[i].disable();
	}
	
	public void render() {
		GL2 gl = GFX.gl;
		if (!Main.gfxSettings.useVBO) {
			bindVA();
			// break the model's faces into chunks based on material lists
			int start = 0;
			for (int i = 0; i < faceMaterials.length; i++) {
				int end = faceMaterialEndIndices[i];
				int length = end-start; // indices are offsets by start
				// glDrawElements reads the index buffer from its current position. unbindVA
				// rewinds it afterwards.
				indexData.position(start);
				if (useMaterials) faceMaterials[i].enable(0);
				gl.glDrawElements(GL2.GL_TRIANGLES, length, GL2.GL_UNSIGNED_INT, indexData);
				if (useMaterials) faceMaterials[i].disable();
				start = end;
			}
			unbindVA();
		}
		else {
			bindVBO();
			// break the model's faces into chunks based on material lists
			if (useMaterials && mtllib != null) {
				int start = 0;
				for (int i = 0; i < faceMaterials.length; i++) {
					int end = faceMaterialEndIndices[i];
					
					faceMaterials[i].enable(0);
					// The last argument is a byte offset into the bound index buffer: 4 bytes per
					// int index.
					gl.glDrawElements(GL2.GL_TRIANGLES, end-start, GL2.GL_UNSIGNED_INT, start*4);
					faceMaterials[i].disable();
					start = end;
				}
				if (faceMaterials.length == 0) {
					System.err.println("Warning: " + this + " has 0 material slots!");
				}
			}
			else {
				int length = faceTuples.length;
				gl.glDrawElements(GL2.GL_TRIANGLES, length, GL2.GL_UNSIGNED_INT, 0);
			}
			unbindVBO();
		}
	}
		
	public void renderLimited(int startIndex, int endIndex) {
		GL2 gl = GFX.gl;
		if (Main.gfxSettings.useVBO) {
			bindVBO();
			gl.glDrawElements(GL2.GL_TRIANGLES, endIndex-startIndex, GL2.GL_UNSIGNED_INT, startIndex*4); // start*number of bytes per vertex index (int)
			unbindVBO();
		}
		else {
			bindVA();
			int length = endIndex-startIndex; // number of indices to draw
			indexData.position(startIndex);
			gl.glDrawElements(GL2.GL_TRIANGLES, length, GL2.GL_UNSIGNED_INT, indexData);
			unbindVA();
		}
	}
	
	private void bindVBO() {
		GL2 gl = GFX.gl;
		if (vboOutdated) {
			gl.glBindBuffer(GL2.GL_ARRAY_BUFFER, vertexVbo);
			gl.glBufferData(GL2.GL_ARRAY_BUFFER, transformedVertices.length*4, vertexData, GL2.GL_DYNAMIC_DRAW);
			gl.glBindBuffer(GL2.GL_ARRAY_BUFFER, normalVbo);
			gl.glBufferData(GL2.GL_ARRAY_BUFFER, transformedNormals.length*4, normalData, GL2.GL_DYNAMIC_DRAW);
			gl.glBindBuffer(GL2.GL_ARRAY_BUFFER, 0);
			this.vboOutdated = false;
		}
		
		gl.glBindBuffer(GL2.GL_ARRAY_BUFFER, texCoordVbo);
		gl.glTexCoordPointer(nTexCoords, GL2.GL_FLOAT, nTexCoords*4, 0);
		if (nTexCoords2 != 0){
			gl.glClientActiveTexture(GL2.GL_TEXTURE2);
			gl.glTexCoordPointer(nTexCoords, GL2.GL_FLOAT, nTexCoords*4, 0);
			gl.glClientActiveTexture(GL2.GL_TEXTURE1);
			gl.glBindBuffer(GL2.GL_ARRAY_BUFFER, texCoordVbo2);
			gl.glTexCoordPointer(nTexCoords2, GL2.GL_FLOAT, nTexCoords2*4, 0);
			gl.glClientActiveTexture(GL2.GL_TEXTURE0);
		}
		gl.glBindBuffer(GL2.GL_ARRAY_BUFFER, normalVbo);
		gl.glNormalPointer(GL2.GL_FLOAT, 3*4, 0);
		gl.glBindBuffer(GL2.GL_ARRAY_BUFFER, vertexVbo);
		gl.glVertexPointer(3, GL2.GL_FLOAT, 3*4, 0);
		gl.glBindBuffer(GL2.GL_ELEMENT_ARRAY_BUFFER, indexVbo);
		gl.glEnableClientState(GL2.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL2.GL_NORMAL_ARRAY);
		gl.glEnableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
		if (nTexCoords2 != 0) {
			gl.glClientActiveTexture(GL2.GL_TEXTURE2);
			gl.glEnableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
			gl.glClientActiveTexture(GL2.GL_TEXTURE1);
			gl.glEnableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
			gl.glClientActiveTexture(GL2.GL_TEXTURE0);
		}
	}
	
	private void unbindVBO() {
		GL2 gl = GFX.gl;
		gl.glDisableClientState(GL2.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL2.GL_NORMAL_ARRAY);
		gl.glDisableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
		if (nTexCoords2 != 0) {
			gl.glClientActiveTexture(GL2.GL_TEXTURE2);
			gl.glDisableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
			gl.glClientActiveTexture(GL2.GL_TEXTURE1);
			gl.glDisableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
			gl.glClientActiveTexture(GL2.GL_TEXTURE0);
		}
		gl.glBindBuffer(GL2.GL_ARRAY_BUFFER, 0);
		gl.glBindBuffer(GL2.GL_ELEMENT_ARRAY_BUFFER, 0);
	}

	
	private void bindVA() {
		GL2 gl = GFX.gl;
		if (vboOutdated && Main.gfxSettings.forceDirectBuffers()) {
			vertexData.put(transformedVertices);
			vertexData.rewind();
			normalData.put(transformedNormals);
			normalData.rewind();
			texCoordData.put(texCoords);
			texCoordData.rewind();
			indexData.put(faceTuples);
			indexData.rewind();
		}
		this.vboOutdated = false;
		
		gl.glTexCoordPointer(nTexCoords, GL2.GL_FLOAT, nTexCoords*4, texCoordData);
		if (nTexCoords2 != 0){
			gl.glClientActiveTexture(GL2.GL_TEXTURE1);
			gl.glTexCoordPointer(nTexCoords2, GL2.GL_FLOAT, nTexCoords2*4, texCoordData2);
			gl.glClientActiveTexture(GL2.GL_TEXTURE0);
		}
		gl.glNormalPointer(GL2.GL_FLOAT, 3*4, normalData);
		gl.glVertexPointer(3, GL2.GL_FLOAT, 3*4, vertexData);
		gl.glEnableClientState(GL2.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL2.GL_NORMAL_ARRAY);
		gl.glEnableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
		if (nTexCoords2 != 0) {
			gl.glClientActiveTexture(GL2.GL_TEXTURE1);
			gl.glEnableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
			gl.glClientActiveTexture(GL2.GL_TEXTURE0);
		}
	}
	
	private void unbindVA() {
		GL2 gl = GFX.gl;
		indexData.rewind();
		gl.glDisableClientState(GL2.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL2.GL_NORMAL_ARRAY);
		gl.glDisableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
		if (nTexCoords2 != 0) {
			gl.glClientActiveTexture(GL2.GL_TEXTURE1);
			gl.glDisableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
			gl.glClientActiveTexture(GL2.GL_TEXTURE0);
		}
	}
	
	@Override
	public void finalize() {
		if (isInUse) {
			new Throwable("Warning: " + this + " is finalized but still set as in use!").printStackTrace();
		}
			
		if (isDisposed) {
			System.err.println("Model " + fname + " already disposed!");
		}
		else if (Main.gfxSettings.useVBO) {
			if (vbosBound) {
				// Deletion is queued through GFX rather than issued here. Each copy owns its own
				// buffer names, so each deletes its own.
				GFX.enqueueBufferDeletion(vertexVbo, "Finalize v " + this.toString());
				GFX.enqueueBufferDeletion(normalVbo, "Finalize n " + this.toString());
				GFX.enqueueBufferDeletion(texCoordVbo, "Finalize tc " + this.toString());
				if (texCoordVbo2 != -1 && texCoordVbo2Bound) {
					GFX.enqueueBufferDeletion(texCoordVbo2, "Finalize tc2 " + this.toString());
				}
				GFX.enqueueBufferDeletion(indexVbo, "Finalize i " + this.toString());
				vbosBound = false;
				texCoordVbo2Bound = false;
			}
		}
		isDisposed = true;
	}
	
	public void setArmature(Armature a) {
		this.armature = a;
	}
	
	/**
	 * Looks up the same material names in the new mtllib and keeps the old material for any slot
	 * that is not found. A null name throws.
	 */
	public void setMaterial(String materialName) {
		if (materialName == null) throw new RuntimeException("Cannot set material to null!");
		Material[] newFaceMaterials = new Material[faceMaterials.length];
		for (int i = 0; i < faceMaterials.length; i++) {
			if (faceMaterials[i] == null) throw new RuntimeException("Internal error: mtllib " + mtllib + " was already applied to " + objName + " but it face material " + i + " was null!");
			newFaceMaterials[i] = Mtllib.getMaterial(materialName, faceMaterials[i].name);
			if (newFaceMaterials[i] == null) {
				System.err.println("Warning: Applying mtllib " + materialName + " to " + this + " resulted in a null material at " + i + ", reverting to old mtllib " + faceMaterials[i].mtllib + " for this slot.");
				newFaceMaterials[i] = faceMaterials[i];
			}
		}
		mtllib = materialName;
		this.faceMaterials = newFaceMaterials;
	}
	
	public String getMaterial() {
		return mtllib;
	}
	
	public String getDefaultMTLLib() {
		return defaultMTLLib;
	}
	
	public Material[] getFaceMaterials() {
		return faceMaterials;
	}
	
	public int getFaceMaterialEndIndex(int i) {
		return faceMaterialEndIndices[i];
	}
	
	@Override
	public String toString() {
		return fname;
	}
	
	/**
	 * Returns -1 for null. Copies report their original's id.
	 */
	public static int id(Model m) {
		if (m == null) return -1;
		else return m.id;
	}
	
}
