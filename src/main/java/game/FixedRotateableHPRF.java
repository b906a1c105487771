package game;

import graphics.GFX;
import graphics.HPRF;

import util.PN;
import util.SP;
import util.V3D;

/**
 *	Fixed model that can be rotated along a given axis at a given angle.
 *	Uses an HPRF file instead of a model.
 */
public class FixedRotateableHPRF extends StaticModel.FixedRotateableStaticModel {
	
	/**
	 *	The HPRF that is loaded from the file.
	 */
	HPRF hpr;
	
	/**
	 *	Instantiates a new FixedRotateableHPRF with the given parameters.
	 *	
	 *	@param  pos            The position of the level object
	 *	@param  modelName      The name of the HPRF file for this model
	 *	@param  scale          The scale of the level object
	 *	@param  rotationAxis   The axis that this object is rotated around
	 *	@param  rotation       The angle at which this object is rotated
	 *	@param  color          The colour components of this level object
	 */
	public FixedRotateableHPRF (
			V3D pos,
			@PN("Model")
			@SP.HPRF @SP.NonNull String modelName,
			@PN("Scale")
			float scale,
			@PN("Rotation Axis")
			@SP.Normalized
			V3D rotationAxis,
			@PN("Angle")
			double rotation,
			@PN("Colour")
			float[] color
	) {
		// The single scale is passed for all three axes, so scaling is always uniform.
		super(
				pos,
				scale,
				scale,
				scale,
				rotationAxis,
				rotation,
				color
		);
		
		//Get HPRF
		hpr = GFX.getHPRF(modelName);
		// Failing here lets renderModel use hpr without a null check.
		if (hpr == null) {
			throw new RuntimeException(this+" cannot have null as model!");
		}
	}
	@Override
	public String toString() {
		// hpr is still null when toString runs inside the constructor's exception message.
		return super.toString()+"("+(hpr == null ? "null" : hpr.getName())+")";
	}
	@Override
	protected void renderModel () {
		hpr.render();
	}
	
}
