package game.rendering;

import graphics.HPRF;
import graphics.MatrixStack;

import java.util.Arrays;

import util.IntList;
import util.Pair;
import util.V3F;

/**
 * Render unit that copies an HPRF model's vertices and face indices into the shared buffers of its
 * RenderBatch.
 */
public class HPRFUnit extends RenderUnit {

	private HPRF origModel;
	
	public HPRFUnit(RenderBatch batch, RenderUnitOwner owner, HPRF origModel, boolean enabled, MatrixStack modelMatrix, MatrixStack textureMatrix, float[] defaultColor) {
		super(batch, owner, enabled, modelMatrix, textureMatrix, defaultColor);
		this.origModel = origModel;
		this.modelMatrix = modelMatrix;
		this.textureMatrix = textureMatrix;
		this.defaultColor = defaultColor;
	}

	@Override
	public void convert(boolean updateInds) {
		// The first call registers the unit and ends with addNotify; later calls must yield the
		// same vertex and index sizes, which is asserted below.
		boolean adding = !batch.activeRenderUnits.contains(this);
		if(adding)
			batch.activeRenderUnits.add(this);
		
		//get data directly from the model
		HPRF model = origModel;
		float[] origVData = model.getVData();
	
		Pair<Integer, Integer> offsets = getOffsets();
		
		int startVOffset = offsets.a;
		int startIOffset = offsets.b;
		
		int vOffset = startVOffset;
		
		// Offsets are in floats, so this divides by the stride: with vStride 12, a startVOffset of
		// 240 is vertex 20.
		int baseVertexNumber = startVOffset / batch.vStride;

		float[] defaultNormal = new float[] {0, 0, 1};
		// Four components let the matrices see a homogeneous w: 0 for normals, so translation does
		// not move them, and 1 for texture coordinates.
		float[] buf = new float[4];

		//write vertices
		int numVerts = 0;
		for(int i = 0; i < origVData.length; i += model.getVStride()) {
			int vertexStart = vOffset;
			
			boolean bufferChanged = false;
			
			//copy vertex position
			V3F vertexCoord = new V3F(origVData, i);
			if (modelMatrix != null)
				modelMatrix.transform(vertexCoord.p);
			// Every set result is collected in bufferChanged; a changed vertex clears batch.model,
			// which the final assert requires to be null or to share the vData and iData arrays.
			bufferChanged |= batch.vData.set(vOffset, vertexCoord.p, 0, 3);
			vOffset += 3;
			
			//copy or create the normal data
			if(model.useNormal) {
				int nBase = i + model.getNormalPointer();
				buf[0] = origVData[nBase];
				buf[1] = origVData[nBase+1];
				buf[2] = origVData[nBase+2];
				buf[3] = 0;
				if (modelMatrix != null)
					modelMatrix.transform(buf);
				bufferChanged |= batch.vData.set(vOffset, buf, 0, 3);
			} else {
				bufferChanged |= batch.vData.set(vOffset, defaultNormal, 0, 3);
			}
			vOffset += 3;
			
			//copy or create the color data
			if(model.numColorComponents > 0) {
				// Only three color components are copied, even when the model stores more.
				bufferChanged |= batch.vData.set(vOffset, origVData, i + model.getColorPointer(), 3);
			} else {
				bufferChanged |= batch.vData.set(vOffset, defaultColor, 0, 3);
			}
			vOffset += 3;
			
			//write texture coordinates
			buf[3] = 1;
			// Missing texture components become 0, so a 2D coordinate gets r = 0 and w = 1. More
			// than 3 components makes fill throw because its start index passes its end.
			Arrays.fill(buf, model.numTexCoordComponents, 3, 0);
			System.arraycopy(origVData, i + model.getTexCoordPointer(), buf, 0, model.numTexCoordComponents);
			if (textureMatrix != null)
				textureMatrix.transform(buf);
			bufferChanged |= batch.vData.set(vOffset, buf, 0, 3);
			vOffset += 3;
			
			if(bufferChanged)
				batch.model = null;
			
			numVerts++;
			
			// Each vertex takes 12 floats: position, normal, color and texture coordinate, 3 each.
			assert vOffset - vertexStart == batch.vStride : "Added " + (vOffset - vertexStart)
					+ " elements, but this is wrong! "
					+ "Should be " + batch.vStride;
		}
		batch.vOutdated = true;
		
		//write indices
		int iOffset;
		int newISize;
		if(updateInds) {
			iOffset = startIOffset;
			//first, try knowing how many vertices we have in the model
			int numModelVerts = origVData.length / model.getVStride();
			assert numModelVerts == numVerts : "Number of verts does not match: " + numVerts + "/" + numModelVerts;
			//now add the face indices
			//different primitive types are annoying
			int[] origIData = model.getIData();
			int[] fModes = model.getFaceModes();
			int[] fModeEnds = model.getFaceModeEndIndices();
			int modeNumber = 0;
			// fModeEnds holds the exclusive end index into origIData for each mode. An empty
			// fModes array throws here.
			int mode = fModes[0];
			IntList modeBuffer = new IntList(3);
			boolean oddStripTriangle = false;
			//runs until the last face mode has ended
			for(int i = 0; ; i++) {
				if(i >= fModeEnds[modeNumber]) {
					//new mode
					modeNumber++;
					if(modeNumber == fModes.length)
						break;
					mode = fModes[modeNumber];
					// Cleared so that no triangle spans two primitive modes.
					modeBuffer.length = 0;
					oddStripTriangle = false;
				}
				
				int vertex = origIData[i];
				assert vertex >= 0 && vertex < numVerts : "Invalid vertex index " + vertex + "/" + numVerts + " in model " + model;
				
				//currently, we only support certain primitives
				//4 = triangles, 6 = triangle fan, 5 = triangle strip
				if(mode != 4
						&& mode != 6
						&& mode != 5) {
					System.err.println("Unsupported primitive type for " + OpaqueGeometryBatcher.class.getSimpleName() + ": " + mode);
					// Indices of unsupported modes are dropped, so they add nothing to the index
					// size.
					continue;
				}
				
				//add the supported primitives, converting as necessary
				int globalVertex = baseVertexNumber + vertex;
				//make sure this vertex is loaded
				assert globalVertex >= baseVertexNumber && globalVertex < baseVertexNumber+numVerts
						&& globalVertex < batch.vData.length / batch.vStride;
				
				modeBuffer.add(globalVertex);
				if(modeBuffer.length >= 3) {
					//add this to the ind buffer
					assert modeBuffer.length == 3;
					// This needs startIOffset to be a multiple of 3 as well.
					assert iOffset % 3 == 0;
					
					if(batch.iData.set(iOffset, modeBuffer))
						batch.model = null;
					
					iOffset += 3;
					
					//handle next face
					//which depends on the primitive type as well
					if(mode == 4) {
						//start from 0
						modeBuffer.length = 0;
					} else if(mode == 6) {
						//start at 0-1-2, then 0-2-3, 0-3-4, etc
						//after the first vertex, we need vertices 0 and i-1
						modeBuffer.data[1] = modeBuffer.data[2];
						// The hub stays in slot 0 and the last vertex moves to slot 1: a fan
						// 0,1,2,3 gives (0,1,2) and then (0,2,3).
						modeBuffer.length = 2;
					} else if(mode == 5) {
						//start at 0-1-2, then 1-2-3, 2-3-4, etc
						//if this is an even triangle, we need vertices 1 and 2 for the next triangle
						//if this is an odd triangle, we need vertices 2 and 1 for the next one
						//so the newest vertex replaces the oldest one, in slot 0 or slot 1
						if(!oddStripTriangle)
							modeBuffer.data[0] = modeBuffer.data[2]; //overwrite 0 with 2
						else
							modeBuffer.data[1] = modeBuffer.data[2]; //overwrite 1 with 2
						oddStripTriangle = !oddStripTriangle;
						modeBuffer.length = 2;
					}
				}
			}
			batch.iOutdated = true;
			newISize = iOffset - startIOffset;
		} else {
			// Indices are left untouched, so the size recorded earlier still applies.
			newISize = iSize;
		}
		
		int newVSize = vOffset - startVOffset;
		if(adding) {
			addNotify(newVSize, newISize);
		} else {
			assert vSize == newVSize : "The vSize of renderable " + this + " changed from " + vSize + " to " + newVSize + "! "
					+ "Most likely, the model " + model + " does not match the previous value.";
			assert iSize == newISize : "The iSize of renderable " + this + " changed from " + iSize + " to " + newISize + "! "
					+ "Most likely, the model " + model + " does not match the previous value.";
		}
		
		assert batch.model == null
				|| (batch.model.getVData() == batch.vData.data && batch.model.getIData() == batch.iData.data);
	}

	@Override
	String modelString() {
		return origModel.getName();
	}

	@Override
	protected void renderOrig() {
		origModel.render();
	}

}
