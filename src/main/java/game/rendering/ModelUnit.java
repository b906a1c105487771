/*
 * Copies a sub-range of a Model's triangles into the shared arrays of a RenderBatch. convert
 * registers the unit on its first call and writes each model vertex as position, normal, default
 * color and texture coordinate, three floats each, at the unit's vertex offset. It then optionally
 * rewrites the unit's indices, shifted into the batch's global vertex numbering. Any changed value
 * clears batch.model, and later conversions must keep the sizes reported at the first one.
 */
package game.rendering;

import graphics.GFX;
import graphics.MatrixStack;
import graphics.Model;

import java.util.Arrays;

import util.Pair;
import util.V3F;

/**
 * Holds rendering data for one element in a {@link RenderBatch}.
 */
public class ModelUnit extends RenderUnit {

	/**
	 * A half-open range into the triangle index array; only this range is written to the batch and
	 * drawn by renderOrig.
	 */
	private Model origModel;
	private int startIndex, endIndex;
	
	public ModelUnit(RenderBatch batch, RenderUnitOwner owner, Model origModel, boolean enabled, int startIndex, int endIndex, MatrixStack modelMatrix, MatrixStack textureMatrix, float[] defaultColor) {
		super(batch, owner, enabled, modelMatrix, textureMatrix, defaultColor);
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.origModel = origModel;
		this.modelMatrix = modelMatrix;
		this.textureMatrix = textureMatrix;
		if(defaultColor == null)
			this.defaultColor = GFX.WHITE;
		else
			this.defaultColor = defaultColor;
	}
	
	@Override
	public void convert(boolean updateInds) {
		// Not yet being active marks the first conversion, which ends by reporting the sizes
		// through addNotify.
		boolean adding = !batch.activeRenderUnits.contains(this);
		if(adding)
			batch.activeRenderUnits.add(this);
		
		//get data directly from the model
		Model model = origModel;
		float[] origVData = model.getTransformedVertices();
		float[] origNData = model.getTransformedNormals();
		float[] origTData = model.getTexCoords();
	
		Pair<Integer, Integer> offsets = getOffsets();
		
		int startVOffset = offsets.a;
		int startIOffset = offsets.b;
		
		int vOffset = startVOffset;
		
		// Turns a float offset into a vertex number, e.g. offset 120 with stride 12 gives vertex
		// 10, so local index 3 becomes 13.
		int baseVertexNumber = startVOffset / batch.vStride;

		//write vertices
		float[] buf = new float[4];
		// Every vertex of the model is written, even when the index range uses only some of them.
		int nVerts = origVData.length / 3;
		for(int j = 0; j < nVerts; j++) {
			int vertexStart = vOffset;
			
			boolean bufferChanged = false;
			
			//transform vertex position
			V3F vertexCoord = new V3F(origVData, j*3);
			if (modelMatrix != null)
				modelMatrix.transform(vertexCoord.p);
			bufferChanged |= batch.vData.set(vOffset, vertexCoord.p, 0, 3);
			vOffset += 3;
			
			//transform normal data
			int nBase = j*3;
			buf[0] = origNData[nBase];
			buf[1] = origNData[nBase+1];
			buf[2] = origNData[nBase+2];
			// A w of 0 keeps the matrix's translation out of the normal, while texture coordinates
			// below get w of 1.
			buf[3] = 0;
			if (modelMatrix != null)
				modelMatrix.transform(buf);
			bufferChanged |= batch.vData.set(vOffset, buf, 0, 3);
			vOffset += 3;
			
			//write the default color
			bufferChanged |= batch.vData.set(vOffset, defaultColor, 0, 3);
			vOffset += 3;
			
			//write texture coordinates
			int tBase = j*model.getNTexCoords();
			buf[3] = 1;
			// Clears components past the model's coordinate count so leftover normal values don't
			// leak in, e.g. two coordinates give u, v, 0, 1.
			Arrays.fill(buf, model.getNTexCoords(), 3, 0);
			System.arraycopy(origTData, tBase, buf, 0, model.getNTexCoords());
			if (textureMatrix != null)
				textureMatrix.transform(buf);
			bufferChanged |= batch.vData.set(vOffset, buf, 0, 3);
			vOffset += 3;
			
			if(bufferChanged)
				batch.model = null;
			
			assert vOffset - vertexStart == batch.vStride : "Added " + (vOffset - vertexStart)
					+ " elements, but this is wrong! "
					+ "Should be " + batch.vStride;
		}
		batch.vOutdated = true;
		
		//write indices
		int iOffset;
		int newISize;
		// Without updateInds, the index data is left as it is and the previous iSize is kept.
		if(updateInds) {
			iOffset = startIOffset;
			//now add the face indices
			int[] origIData = model.getTriangleIndices();
			for(int j = startIndex; j < endIndex; j++) {
				int vertex = origIData[j];
				assert vertex >= 0 && vertex < nVerts : "Invalid vertex index " + vertex + "/" + nVerts + " in model " + model;

				int globalVertex = baseVertexNumber + vertex;
				//make sure this vertex is loaded
				assert globalVertex >= baseVertexNumber && globalVertex < baseVertexNumber+nVerts
						&& globalVertex < batch.vData.length / batch.vStride;
				
				//add this to the ind buffer
				if(batch.iData.set(iOffset, globalVertex))
					batch.model = null;
				
				iOffset++;
			}
			batch.iOutdated = true;
			newISize = iOffset - startIOffset;
		} else {
			newISize = iSize;
		}
		
		int newVSize = vOffset - startVOffset;
		// Later conversions assert that the sizes are unchanged from the first one.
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
		return origModel.fname;
	}

	@Override
	protected void renderOrig() {
		// Draws straight from the model, limited to this unit's index range, without using the
		// batch arrays.
		origModel.renderLimited(startIndex, endIndex);
	}
}
