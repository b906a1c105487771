package game.rendering;

import game.Entity;
import game.environment.World;

import graphics.BlendMode;
import graphics.HPRF;
import graphics.Material;
import graphics.MatrixStack;
import graphics.Model;
import graphics.Tex;

import java.util.LinkedHashMap;

import mechanics.SectionMaskListener;

import util.V3D;

/**
 * Batches geometry with identical rendering parameters, i.e. materials or non-standard OpenGL operations.
 */
public class OpaqueGeometryBatcher extends Entity implements SectionMaskListener {

	/**
	 * Set by the constructor, so it refers to the last batcher created.
	 */
	public static OpaqueGeometryBatcher me;
	
	/**
	 * Insertion order is kept, so batches render in the order their parameters first appeared.
	 * Units share a batch only when their RenderParameters are equal as map keys.
	 */
	LinkedHashMap<RenderParameters, RenderBatch> batchByParams;
	
	public OpaqueGeometryBatcher() {
		super(new V3D(), 2147483635);
		isPermanent = true;
		
		me = this;
		
		batchByParams = new LinkedHashMap<RenderParameters, RenderBatch>();
		
		// World.me must exist before this constructor runs.
		World.me.addSectionMaskListener(this);
	}
	
	/**
	 * Put a {@link HPRF} model in the draw queue.
	 * @param model Model to render.
	 * @param material Primary texture for model to render.
	 * @param subImage Image in the material to render.
	 * @param color For non-colored models, replaces the color xyz of the vertices. Ignored for colored models.
	 * @param modelMatrix Transformations to apply to the model before obtaining its position in the world.
	 * @param textureMatrix Texture coordinate transformations to apply.
	 * @return The render unit holding the model.
	 */
	public RenderUnit putModel(RenderUnitOwner owner, HPRF model, Material material, int subImage, float[] color, MatrixStack modelMatrix, MatrixStack textureMatrix) {
		// Overloads without an enabled flag pass true.
		return putModel(owner, model, true, material, subImage, color, modelMatrix, textureMatrix);
	}
	
	public RenderUnit putModel(RenderUnitOwner owner, HPRF model, boolean enabled, Material material, int subImage, float[] color, MatrixStack modelMatrix, MatrixStack textureMatrix) {
		RenderParameters renderParams = new RenderParameters(material, subImage);
		RenderBatch batch = getBatch(renderParams);
		return batch.put(owner, model, enabled, modelMatrix, textureMatrix, color);
	}
	
	public RenderUnit putModel(RenderUnitOwner owner, HPRF model, Tex texture, int subImage, float[] color, MatrixStack modelMatrix, MatrixStack textureMatrix) {
		Material material = genMaterial(texture, subImage);
		return putModel(owner, model, material, subImage, color, modelMatrix, textureMatrix);
	}
	
	public RenderUnit[] putModel(RenderUnitOwner owner, Model model, MatrixStack modelMatrix, MatrixStack textureMatrix) {
		return putModel(owner, model, true, modelMatrix, textureMatrix);
	}

	public RenderUnit[] putModel(RenderUnitOwner owner, Model model, boolean enabled, MatrixStack modelMatrix, MatrixStack textureMatrix) {
		Material[] materials = model.getFaceMaterials();
		int startIndex = 0;
		RenderUnit[] units = new RenderUnit[materials.length];
		for(int i = 0; i < units.length; i++) {
			// Face ranges are contiguous: end indices 6 and 18 give units covering [0,6) and
			// [6,18).
			int endIndex = model.getFaceMaterialEndIndex(i);
			RenderParameters renderParams = new RenderParameters(materials[i], 0);
			RenderBatch batch = getBatch(renderParams);
			units[i] = batch.put(owner, model, enabled, startIndex, endIndex, modelMatrix, textureMatrix, null);
			startIndex = endIndex;
		}
		return units;
	}
	
	public RenderUnit putModel(RenderUnitOwner owner, Model model, Tex textureOverride, int subImage, float[] colorization, MatrixStack modelMatrix, MatrixStack textureMatrix) {
		return putModel(owner, model, true, textureOverride, subImage, colorization, modelMatrix, textureMatrix);
	}
	
	/**
	 * Put a {@link Model} in the draw queue.
	 * @param model Model to render.
	 * @param textureOverride Texture to render the model with.
	 * @param subImage Image in the texture to render.
	 * @param colorization Replaces the color xyz of the vertices.
	 * @param modelMatrix Transformations to apply to the model before obtaining its position in the world.
	 * @param textureMatrix Texture coordinate transformations to apply.
	 * @return The render unit holding the model.
	 */
	public RenderUnit putModel(RenderUnitOwner owner, Model model, boolean enabled, Tex textureOverride, int subImage, float[] colorization, MatrixStack modelMatrix, MatrixStack textureMatrix) {
		// All faces go into one batch with the override material, from 0 to the last material's
		// end index. A model with no face materials makes that index -1.
		Material mat = genMaterial(textureOverride, subImage);
		
		RenderParameters renderParams = new RenderParameters(mat, subImage);
		RenderBatch batch = getBatch(renderParams);
		return batch.put(owner, model, enabled, 0, model.getFaceMaterialEndIndex(model.getFaceMaterials().length-1),
				modelMatrix, textureMatrix, colorization);
	}

	private RenderBatch getBatch(RenderParameters p) {
		RenderBatch bs = batchByParams.get(p);
		if(bs == null) {
			bs = new RenderBatch(p);
			batchByParams.put(p, bs);
		}
		return bs;
	}

	/**
	 * Draws all batches.
	 */
	@Override
	public void render() {
		// Opaque batches draw with REPLACE, and NORMAL is restored once all batches are done.
		BlendMode.REPLACE.set();
		for(RenderBatch batch : batchByParams.values()) {
			// Each batch's parameters are enabled only around its own draw call.
			batch.params.enable();
			
			batch.render();
			
			batch.params.disable();
		}
		BlendMode.NORMAL.set();
	}

	@Override
	public void sectionChanged(Entity source, long oldMask, long newMask) {
		// Only a real mask change is passed on to the batches.
		if(oldMask == newMask)
			return;
		
		//mask changed, notify all batches
		for(RenderBatch batch : batchByParams.values()) {
			batch.worldMaskUpdated();
		}
	}
	
	//This generates a unique material for a texture, including its subImage.
	//This allows each texture+subImage to be in its own batch.
	public static Material genMaterial(Tex tex, int subImage) {
		// The name joins the texture name and subImage directly: texture "wall" with subImage 3
		// gives "batchmat:wall3", and a null texture gives "batchmat:null3".
		Material mat = new Material(OpaqueGeometryBatcher.class.getSimpleName(),
				"batchmat:" + (tex == null ? "null" : tex.name) + subImage, 0);
		mat.diffuseTex = tex;
		return mat;
	}
}
