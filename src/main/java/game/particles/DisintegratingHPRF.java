/*
 * Breaks an HPRF model apart by giving each vertex its own random velocity and moving the vertices
 * every step, while a fade multiplier drops toward zero. The constructor bakes the rotation and
 * scale into the vertex data, then fills a per-vertex velocity array. step moves the vertices,
 * applies damping and gravity, writes faded vertex colors and asks the model to re-upload. render
 * draws the model with culling and blending set, then restores them. destroy disposes the model,
 * so the model instance should not be rendered anywhere else afterwards.
 */
package game.particles;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;

import game.Entity;

import graphics.BlendMode;
import graphics.GFX;
import graphics.HPRF;

import main.Main;

import util.Calc;
import util.V3D;

public class DisintegratingHPRF extends Entity implements Particle{
	
	public DisintegratingHPRF(V3D position, HPRF model, boolean doubleSided, boolean internal, float[][] rotation, float xScale, float yScale, float zScale, float explosiveness){
		super(position);
		this.model=model;
		
		float[] data=model.getVData();
		int stride=model.getVStride();
		// With a rotation, each column is multiplied by its axis scale in place, so the caller's
		// matrix is changed, and the vertices are transformed once; the render scale is then 1 so
		// it is not applied twice.
		if(rotation!=null){
			rotation[0][0]*=xScale;
			rotation[1][0]*=xScale;
			rotation[2][0]*=xScale;
			rotation[0][1]*=yScale;
			rotation[1][1]*=yScale;
			rotation[2][1]*=yScale;
			rotation[0][2]*=zScale;
			rotation[1][2]*=zScale;
			rotation[2][2]*=zScale;
			for(int i=0; i<data.length; i+=stride){
				Calc.rotationMatrixPostMultiplyOpt3fv(rotation, data, i);
			}
			model.requestVUpdate();
			this.xScale=1;
			this.yScale=1;
			this.zScale=1;
		}else{
			this.xScale=xScale;
			this.yScale=yScale;
			this.zScale=zScale;
		}
		
		// Three velocity components per vertex: a model with 100 vertices gets a 300-float array.
		int nvc=3*data.length/model.getVStride();
		spd=new float[nvc];
		// Doubling gives (r-0.5)*2*explosiveness per axis; r=0.75 and explosiveness 3 give 1.5.
		explosiveness*=2;
		for(int i=0; i<nvc; i+=3){
			spd[i]=(Calc.random()-0.5f)*explosiveness;
			spd[i+1]=(Calc.random()-0.5f)*explosiveness;
			spd[i+2]=(Calc.random()-0.5f)*explosiveness;
		}
		
		this.internal=internal;
		this.doubleSided=doubleSided;
	}
	
	public void step() {
		super.step();
		
		float[] v=model.getVData();
		int vStride=model.getVStride();
		int numVerts=model.getVData().length/vStride;
		// Velocity is divided by the render scale, so after glScaled a vertex moves spd world
		// units per step.
		for(int i=0; i<numVerts; i++){
			v[i*vStride]+=spd[i*3]/xScale;
			v[i*vStride+1]+=spd[i*3+1]/yScale;
			v[i*vStride+2]+=spd[i*3+2]/zScale;
			spd[i*3]*=0.99f;
			spd[i*3+1]*=0.99f;
			spd[i*3+2]*=0.99f;
			spd[i*3]+=Main.gravity.p[0];
			spd[i*3+1]+=Main.gravity.p[1];
			spd[i*3+2]+=Main.gravity.p[2];
		}
		// Vertex colors are only rewritten when the model has RGBA colors; otherwise only the
		// glColor in render fades.
		if(model.numColorComponents==4){
			int cPtr=model.getColorPointer();
			for(int i=0; i<numVerts; i++){
				v[i*vStride+cPtr]=(color[0]*alphaMultiplier);
				v[i*vStride+cPtr+1]=(color[1]*alphaMultiplier);
				v[i*vStride+cPtr+2]=(color[2]*alphaMultiplier);
				v[i*vStride+cPtr+3]=(color[3]*alphaMultiplier);
			}
		}
		model.requestVUpdate();
		
		// With duration 45, alphaMultiplier reaches zero after about 45 steps.
		alphaMultiplier-=1.0f/duration;
		if(alphaMultiplier<=0) destroy();
	}
	
	@Override
	public void destroy() {
		super.destroy();
		if(model!=null){
			model.dispose(GFX.gl);
			model=null;
		}
	}
	
	public void render() {
		GL2 gl=GFX.gl;
		// Each state change here is undone in reverse order after drawing, so later draws see the
		// normal cull and blend settings.
		if(doubleSided) gl.glDisable(GL.GL_CULL_FACE);
		if(internal) GFX.swapCullFace();
		gl.glPushMatrix();

		if(bm!=null) bm.set();
		if(tex!=null) tex.enable(0);

		gl.glColor4f(color[0]*alphaMultiplier, color[1]*alphaMultiplier, color[2]*alphaMultiplier, color[3]*alphaMultiplier);
		gl.glTranslated(pos.x(),pos.y(),pos.z());
		gl.glScaled(xScale,yScale,zScale);
		model.render();

		gl.glPopMatrix();

		if(tex!=null) tex.disable();
		if(bm!=null) BlendMode.NORMAL.set();
		if(internal) GFX.swapCullFace();
		if(doubleSided) gl.glEnable(GL.GL_CULL_FACE);
	}
	
	private HPRF model;
	public int duration=45;
	protected float alphaMultiplier=1;
	public float zScale;
	boolean doubleSided, internal;
	float[] spd;
}
