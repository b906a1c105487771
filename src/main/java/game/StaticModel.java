/*
 * A shared base for static scenery models, together with a reference-counted cache of loaded
 * models keyed by file name. procureStaticModel returns the cached model and counts one more user.
 * releaseStaticModel counts one user off; when none remain it marks the model unused and drops the
 * entry. removeStaticModel drops an entry outright. The nested fixed-rotation variant applies
 * position, rotation and scale around renderModel, which subclasses implement to draw in local
 * space.
 */
package game;

import com.jogamp.opengl.GL2;

import graphics.GFX;
import graphics.Model;

import java.util.HashMap;

import mechanics.editor.Colorable;
import mechanics.editor.FixedRotateable;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;

import util.Pair;
import util.V3D;

public abstract class StaticModel extends Entity implements Placeable,Scaleable,Colorable{

	final static boolean DEBUG = false;
	/**
	 * Pair.a is the model and Pair.b is the number of procure calls not yet released.
	 */
	static HashMap<String, Pair<Model, Integer>> staticModels = new HashMap<String, Pair<Model, Integer>>();

	public static Model procureStaticModel(String fileName){
		Pair<Model, Integer> record = staticModels.get(fileName);
		if(record != null){
			record.b = record.b+1;
			return record.a;
		}else{
			// A miss loads a fresh instance and starts its count at 1.
			Model model = Model.getUnusedInstance(fileName, null, null, true);
			record = new Pair<Model, Integer>(model, 1);
			staticModels.put(fileName, record);
			return model;
		}
	}

	public static void releaseStaticModel(Model model){
		// Found by model.fname, so this relies on that name matching the one given to procure.
		Pair<Model, Integer> record = staticModels.get(model.fname);
		if(record == null){
			System.out.println("Releasing static model that has already been deleted.");
			return;
		}
		// An over-release is reported with a stack trace but is still decremented and then removed
		// below.
		if(record.b <= 0){
			System.err.println("Warning: Releasing static model with no users...");
			new Throwable().printStackTrace();
		}
		record.b = record.b - 1;
		// At zero users the model is flagged unused and forgotten, so a later procure loads a new
		// instance.
		if(record.b <= 0){
			model.isInUse = false;
			staticModels.remove(model.fname);
		}
	}

	public static void removeStaticModel(String fname){
		// Drops the entry whatever its count, without clearing isInUse.
		staticModels.remove(fname);
	}

	public float zScale;

	protected StaticModel(V3D pos,float xScale,float yScale,float zScale,float[] color){
		super(pos,2147418111);
		this.xScale=xScale;
		this.yScale=yScale;
		this.zScale=zScale;
		this.color=color;
	}

	@Override
	public void transformationChanged(byte mask){
	}

	@Override
	public void setScale(float scaleX,float scaleY,float scaleZ){
		this.xScale=scaleX;
		this.yScale=scaleY;
		this.zScale=scaleZ;
	}

	@Override
	public float getZScale(){
		return zScale;
	}

	static abstract class FixedRotateableStaticModel extends StaticModel implements FixedRotateable{

		V3D rotationAxis;

		public FixedRotateableStaticModel(V3D pos,float xScale,float yScale,float zScale,V3D rotationAxis,double rotation,float[] color){
			super(pos,xScale,yScale,zScale,color);
			this.rotationAxis=rotationAxis;
			// The rotation is kept in the inherited float angle, so getRotation returns it at
			// float precision.
			this.angle=(float)rotation;
		}

		@Override
		public double getRotation(){
			return angle;
		}

		@Override
		public void setRotation(double rotation){
			this.angle=(float)rotation;
		}

		@Override
		public double getAxisX(){
			return rotationAxis.x();
		}

		@Override
		public double getAxisY(){
			return rotationAxis.y();
		}

		@Override
		public double getAxisZ(){
			return rotationAxis.z();
		}

		@Override
		public void render(){
			GL2 gl = GFX.gl;
			gl.glPushMatrix();
			gl.glColor4fv(color,0);
			gl.glTranslated(pos.x(),pos.y(),pos.z());
			// angle is in radians, glRotated expects degrees
			if(rotationAxis!=null)gl.glRotated(-57.29578F*angle,rotationAxis.x(),rotationAxis.y(),rotationAxis.z());
			gl.glScalef(xScale,yScale,zScale);
			renderModel();
			gl.glPopMatrix();
		}
		
		/**
		 * Called with colour, position, rotation and scale already applied; the matrix is popped
		 * afterwards.
		 */
		abstract protected void renderModel();
	}

}
