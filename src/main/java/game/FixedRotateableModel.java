package game;

import graphics.Model;

import mechanics.editor.ModelExchangeable;

import util.PN;
import util.SP;
import util.V3D;

/**
 *	Editor-friendly level object that draws a simple static model, such as a tree.
 */
public class FixedRotateableModel
extends StaticModel.FixedRotateableStaticModel
implements ModelExchangeable {

	/**
	 * The special plain material's name.
	 */
	private static final String PLAIN_MATERIAL = "Plain";
	
	/**
	 * Name of the model's file.
	 * Kept to procure the model again on revive.
	 */
	String modelName = null;
	
	/**
	 * Name of the material in the model's file,
	 * or null if no material.
	 */
	String materialName = null;
	
	/**
	 * The model used by this object.
	 */
	Model model = null;
	
	/**
	 *	Instantiates a new FixedRotateableModel with the given parameters.
	 *	
	 *	@param  pos          The position of the level object
	 *	@param  fileName     The name of the obj file for this model
	 *	@param  scale        The scale at which this object should be rendered
	 *	@param  rotationAxis The axis that this object is rotated around
	 *	@param  rotation     The angle at which this object is rotated
	 *	@param  color        The colour components of this level object
	 *	@param  useMaterials Whether or not to use materials
	 */
	public FixedRotateableModel (
			V3D pos,
			@PN("Model")
			@SP.OBJ @SP.NonNull String fileName,
			@PN("Scale")
			float scale,
			@PN("Rotation Axis")
			@SP.Normalized
			V3D rotationAxis,
			@PN("Angle")
			double rotation,
			@PN("Colour")
			@SP.Color
			float[] color,
			@PN("Use Materials")
			boolean useMaterials
	) {
		super(
				pos,
				scale,
				scale,
				scale,
				rotationAxis,
				rotation,
				color
		);
		
		//Find the model for this object
		modelName = fileName;
		model = procureStaticModel(fileName);
		if (useMaterials) {
			// null means plain: no materials are used when drawing.
			materialName = model.getDefaultMTLLib();
		} else {
			materialName = null;
		}
	}
	
	@Override
	public void destroy () {
		super.destroy();
		//Return the model
		if (model != null) {
			// Each procure is balanced by one release. Clearing model makes a repeated destroy
			// harmless.
			releaseStaticModel(model);
			model = null;
		}
	}
	

	
	@Override
	public void revive () {
		// The model is procured again before super.revive, since destroy released it.
		if (modelName != null)
			model = procureStaticModel(modelName);
		super.revive();
	}
	
	@Override
	public String toString () {
		return super.toString()+"("+(model == null ? "null" : model.toString())+")";
	}
	
	@Override
	protected void renderModel () {
		// The flag and material are applied on every draw, so the model reflects this object's
		// choice. setMaterial runs only when the name differs.
		if (materialName == null) {
			model.useMaterials = false;
		} else {
			model.useMaterials = true;
			if (!model.getMaterial().equals(materialName)) {
				model.setMaterial(materialName);
			}
		}
		model.render();
	}

	@Override
	public void setModel(int slot, String newModelName, String mtllibOverride) {
		// Releasing the old model before procuring the new one keeps procure and release paired.
		// The same name keeps the current model.
		if (!modelName.equals(newModelName)) {
			releaseStaticModel(model);
			modelName = newModelName;
			model = procureStaticModel(newModelName);
		}
		// A null override restores the file's default library, and "Plain" maps to null. getMTL
		// maps null back to "Plain".
		if (mtllibOverride == null) {
			materialName = model.getDefaultMTLLib();
		} else {
			if (mtllibOverride.equals(PLAIN_MATERIAL)) {
				materialName = null;
			} else {
				materialName = mtllibOverride;
			}
		}
	}

	@Override
	public Model getModel(int slot) {
		return model;
	}

	@Override
	public String getMTL(int slot) {
		return materialName == null ? PLAIN_MATERIAL : materialName;
	}

	@Override
	public String[] getSpecialMTLs() {
		return new String[]{PLAIN_MATERIAL};
	}

	@Override
	public boolean allowModelNull(int slot) {
		return false;
	}

	@Override
	public String getModelDescription(int slot) {
		return "Model";
	}

	@Override
	public int getNumModelSlots() {
		return 1;
	}

	@Override
	public String getModelFilter() {
		return null;
	}
	
}
