package game;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;

import graphics.BlendMode;
import graphics.GFX;

import java.util.LinkedList;

import util.V3D;

/****
 * Renders stencil shadow volumes for entities and additive light cones. The
 * casters are collected anew each step.
 */
public class Shadows extends Entity {
	
	/**
	 * Casters are collected per step and cleared in beginStep, so each caster has to be added
	 * again every step after the clear.
	 */
	LinkedList<ShadowObject> shadowCasters;
	LinkedList<LightObject> lightCasters;

	public Shadows() {
		super(new V3D(),1073741822);
		super.isPermanent = true;
		shadowCasters = new LinkedList<ShadowObject>();
		lightCasters = new LinkedList<LightObject>();
		visible = true;
	}


	@Override
	public void beginStep() {
		super.beginStep();
		shadowCasters.clear();
		lightCasters.clear();
	}

	@Override
	public void render() {
		// Shadowed pixels get a half-transparent black overlay.
		render(shadowCasters, new float[]{0,0,0,0.5f}, BlendMode.NORMAL);
	}

	void renderConeLights() {
		if (!lightCasters.isEmpty()){
			render(lightCasters, GFX.WHITE, BlendMode.BRIGHTEN);//brighten the areas covered by the light cones
		}
	}
	private void render(LinkedList<? extends ShadowRenderable> shadows, float[] c,BlendMode bm) {
		GL2 gl = GFX.gl;
		gl.glColor3f(1f,1f,1f);
		gl.glDisable(GL2.GL_LIGHTING);
		// The stencil is cleared on each call, so shadow volumes and light cones keep separate
		// counts.
		gl.glClearStencil(0);
		gl.glClear(GL.GL_STENCIL_BUFFER_BIT);
	
		//render the stencil buffer for each shadow object: increment on depth fail for back faces, decrement for front faces
		gl.glEnable(GL2.GL_STENCIL_TEST);
		gl.glStencilFunc(GL.GL_ALWAYS, 0, 0xff);
		gl.glStencilOp( GL.GL_KEEP, GL2.GL_INCR, GL.GL_KEEP);
		// Volumes write only to the stencil buffer, never to depth or colour.
		gl.glDepthMask(false);
		gl.glColorMask(false, false, false, false);
		
		// Swapping the cull face draws the back faces, which increment the stencil where the depth
		// test fails.
		GFX.swapCullFace();	
		for(ShadowRenderable shadow:shadows){
			// prepare() runs only in the first pass. The front-face pass reuses the same position
			// and height.
			shadow.prepare();
			shadow.render(gl);
		}	
		GFX.swapCullFace();
		
		gl.glStencilOp( GL.GL_KEEP, GL2.GL_DECR, GL2.GL_KEEP);
		for(ShadowRenderable shadow:shadows){
			shadow.render(gl);
		}		
		//now render the squares where the stencil is non zero
			
		gl.glStencilFunc(GL2.GL_NOTEQUAL, 0, 0xff);
		gl.glStencilOp( GL.GL_KEEP, GL.GL_KEEP, GL.GL_KEEP);
		gl.glColorMask(true, true, true, true);
		// The quad is drawn with identity modelview and projection, without depth test or culling,
		// and is masked to pixels whose stencil count is nonzero.
		gl.glDisable(GL.GL_DEPTH_TEST);
		gl.glDisable(GL.GL_CULL_FACE);
		gl.glColor4fv(c,0);	
		bm.set();
		gl.glPushMatrix();
		gl.glLoadIdentity();
		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glPushMatrix();
		gl.glLoadIdentity();
		GFX.unitSquare.render();	
		gl.glPopMatrix();
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glPopMatrix();
		// Depth test, culling and lighting are re-enabled here, not restored to their earlier
		// values.
		gl.glEnable(GL.GL_DEPTH_TEST);
		gl.glEnable(GL.GL_CULL_FACE);
		gl.glDisable(GL.GL_STENCIL_TEST);
		gl.glEnable (GL2.GL_LIGHTING);
		gl.glDepthMask(true);
		BlendMode.NORMAL.set();
	}

	/***
	 * Adds a fitted shadow for the caster directly on the ground
	 * @param caster
	 * @param d the shadow scale
	 */
	public void addShadow(Entity caster, double d) {
		shadowCasters.add(new ShadowObject(caster, V3D.ZERO,d));
	}

	/***
	 * Adds a fitted shadow for the caster directly on the ground, the shadow will be positioned offset to the caster position
	 * @param caster
	 * @param d the shadow scale
	 */
	public void addShadow(Entity caster, V3D offset, double d) {
		shadowCasters.add(new ShadowObject(caster, offset,d));
	}
	
	/***
	 * Adds a light cone in the given direction and returns its matrix, which can be added again later.
	 * @param pos the position of the tip of the cone
	 * 
	 * @param dir the direction of the cone
	 * @param scale the scale in the direction without the cone's length
	 * @param length a scale for the length 
	 */
	public float[] addLightCone(V3D pos, V3D dir, float scale, float length) {
		V3D x = dir.clone().normalize();
		V3D z;
		// The helper axis must not be nearly parallel to dir. Above 0.707 (about 45°), Y is used
		// instead of Z. The cross products then rebuild an orthonormal basis.
		if (Math.abs(x.z()) > .707)
			z = V3D.Y.clone();
		else
			z = V3D.Z.clone();
		V3D y = z.createCross(x).normalize();
		z.setCross(x, y);
		z.multiply(scale);
		y.multiply(scale);
		x.multiply(length/2);
		V3D p = pos.clone().add(x);
		// Column-major matrix. Example: dir (0,0,-5) with length 4 gives x=(0,0,-2), a third
		// column of (0,0,2) and a translation of pos+(0,0,-2).
		float[] matrix = new float[] { (float) z.x(), (float) z.y(), (float) z.z(), 0, (float) y.x(), (float) y.y(),
				(float) y.z(), 0, (float) -x.x(), (float) -x.y(), (float) -x.z(), 0, (float) p.x(), (float) p.y(),
				(float) p.z(), 1 };
		lightCasters.add(new LightObject(matrix));
		// The stored array itself is returned, so changing it also changes the cone already queued
		// for this step.
		return matrix;

	}
		
	/****
	 * Adds the custom matrix as a light source
	 * @param matrix
	 */
	public void addLightCone(float[] matrix) {
		lightCasters.add(new LightObject(matrix));
	}
	
	private interface ShadowRenderable{
		public void prepare();
		public void render(GL2 gl);
	
	}
	
	private class LightObject implements ShadowRenderable{
		float[] m; // the projection matrix to render the unit cone
		/***
		 * 
		 * @param m the projection matrix to render the unit cone
		 */
		LightObject(float[] m){
			this.m = m;
		}

		@Override
		public void prepare() {
			
		}

		@Override
		public void render(GL2 gl) {
			gl.glPushMatrix();
			gl.glMultMatrixf(m, 0);
			GFX.unitCone2.render();
			gl.glPopMatrix();
		}
		
	}

	private class ShadowObject implements ShadowRenderable {
		Entity caster;
		V3D position;
		V3D offset;
		double scale;
		double height;

		ShadowObject(Entity caster,V3D offset, double scale) {
			this.caster = caster;
			this.offset = offset;
			this.scale = scale;
		}

		public void prepare(){
			position = caster.iPos();
			double g = gameState.getWorld().getGround(position.p[0]+offset.p[0], position.p[1]+offset.p[1], position.p[2]+offset.p[2]);

			// Example: caster z 10, scale 2, ground 0 gives height 70, so the volume is placed at
			// z -60. Ground is sampled at the offset position.
			height = 64 + (position.p[2]+offset.p[2] + scale - g) / 2;
		}

		public void render(GL2 gl) {
			gl.glPushMatrix();
			gl.glTranslated(position.p[0]+offset.p[0], position.p[1]+offset.p[1], position.p[2]+offset.p[2]-height);
			// The two negative scale factors cancel in the determinant, so face winding and
			// therefore the stencil passes stay correct.
			gl.glScaled(scale, -scale, -height);
			GFX.unitCone2.render();
			gl.glPopMatrix();
		}

	}



	

}
