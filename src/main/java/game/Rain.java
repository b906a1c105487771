package game;

import com.jogamp.opengl.GL2;

import graphics.BlendMode;
import graphics.GFX;
import graphics.HPRF;
import graphics.VertexF;

import main.Scene;

import util.Calc;
import util.V3D;

/**
 * Two crossed sets of textured vertical planes tiled around the camera, with texture matrix
 * offsets scrolling the rain.
 */
public class Rain extends Entity{
	/**
	 * Planes run from -N to N, so 27 planes are built.
	 */
	private static final int N = 13, ZN = 13;
	HPRF model;
	
	public Rain(V3D pos){
		super(pos, 896);
		tex = GFX.tex("rain1");
		
		genModel();
	}
	private void genModel() {
		// build a row of textured planes
		model = GFX.genHPRF(GL2.GL_STATIC_DRAW, GL2.GL_STATIC_DRAW, 5, false, false, 					false, true, false, true, false, "Rain Model");
		// Texture extents are 26 across and 78 down each plane.
		float th = 2*N, tv = 6*ZN;
		for(int c=-N;c<=N;c++){
			// The horizontal texture offset grows with c², so neighbouring planes do not show
			// aligned streaks.
			float tx = c*c*0.314f;
			float[]
				t00 = new float[]{tx,0},
				t01 = new float[]{tx,tv},
				t10 = new float[]{tx+th,0},
				t11 = new float[]{tx+th,tv},
				t05 = new float[]{tx,tv/2},
				t15 = new float[]{tx+th,tv/2},
				u0 = new float[]{0f, (c+N)/(2f*N)},
				u1 = new float[]{1f, u0[1]},
				e0 = new float[]{0f, c>=0 ? 1 : 0},
				e1 = new float[]{1f, e0[1]};
			// Each plane starts its own sequence; the first has nothing to break from.
			if(c != -N)
				model.addSequence(5); // break the flow from the previous sequence
			// produce z values going to the top for this model's squish in the z axis
			// also add some sloping to the vertices...
			float skew = -tv/th/4; // just add one quarter of our squish back in
			model.addVertex(new VertexF(new float[]{c,-N+skew,N}, null, null, t00, e0));
			model.addVertex(new VertexF(new float[]{c,N+skew,N}, null, null, t10, e1));
			model.addVertex(new VertexF(new float[]{c,-N,0}, null, null, t05, u0));
			model.addVertex(new VertexF(new float[]{c,N,0}, null, null, t15, u1));
			// make a full quad from the last 4
			model.quad(false);
			// mirror the faces onto a bottom side
			model.addIndex(model.getIndex());
				model.addVertex(new VertexF(new float[]{c,-N-skew,-N}, null, null, t01, e0));
			model.addIndex(model.getIndex());
				model.addVertex(new VertexF(new float[]{c,N-skew,-N}, null, null, t11, e1));
		}
		model.end();
	}
	@Override
	public void destroy() {
		// GPU buffers are released here; revive rebuilds them.
		model.dispose(GFX.gl);
		model = null;
		super.destroy();
	}
	@Override
	public void revive() {
		super.revive();
		genModel();
	}
	@Override
	public void render() {
		GL2 gl = GFX.gl;
		BlendMode.PREMULTIPLIED.set();
		gl.glDisable(GL2.GL_CULL_FACE);
		gl.glDisable(GL2.GL_LIGHTING);
		
		float[] ambi = new float[]{0.2f,0.2f,0.2f,1};
		Calc.addOptFirst(ambi, GFX.ambientColor, 0.667f);
		ambi = Calc.multiplyOpt(ambi, 0.5f);
		// Alpha is halved again on top of the overall 0.5 factor.
		ambi[3] *= 0.5f;
		gl.glColor4fv(ambi,0);
		tex.enable(0);
		int res = 128;
		int zres = res*2;
		gl.glActiveTexture(GL2.GL_TEXTURE1);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_MODE, GL2.GL_MODULATE);
			GFX.tex("alphaSquare64premul").enable(0);
		gl.glActiveTexture(GL2.GL_TEXTURE0);
		
		// Snapping to a 128-unit grid (256 for z) keeps the planes still while the camera moves
		// within a cell; x = 300 snaps to 256.
		int baseX = (int)Math.round(Camera.me.pos.x()/res);
		int baseY = (int)Math.round(Camera.me.pos.y()/res);
		int baseZ = zres*(int)Math.round(Camera.me.pos.z()/zres);
		baseX *= res;
		baseY *= res;
		// Sway periods of 305 and 342 steps; Scene.interp smooths between steps.
		float cf = 0.25f*Calc.fastCos(6.2831855f*(Scene.interp+Scene.currentStep%305)/305f);
		float sf = 0.25f*Calc.fastSin(6.2831855f*(Scene.interp+Scene.currentStep%342)/342f);
		// zOff sweeps down from 0.5 over each 120-step cycle to scroll the texture.
		float zOff = 0.5f-(Scene.interp+Scene.currentStep%120)/120f;
		// place the planes around the camera
		gl.glPushMatrix(); // push the modelview matrix
			gl.glTranslated(baseX+cf*res,baseY,baseZ);
			gl.glScalef(res, res, zres);
			// move the texture sample coordinates
			gl.glMatrixMode(GL2.GL_TEXTURE);
			gl.glTranslatef(-zOff*res/zres*21/4, zOff*21, 0);
			model.render();
			// Texture translations accumulate, so the second layer scrolls by 28·zOff against
			// 21·zOff for the first.
			gl.glTranslatef(-zOff*res/zres*7/4, zOff*7, 0);
			gl.glMatrixMode(GL2.GL_MODELVIEW);
			gl.glTranslatef(-cf,sf,0);
			// The second layer is offset and turned 90° so its planes cross the first layer's.
			gl.glRotatef(90,0,0,1);
			model.render();
			gl.glMatrixMode(GL2.GL_TEXTURE);
			// Resetting the texture matrix stops the scroll from leaking into later draws.
			gl.glLoadIdentity();
			gl.glMatrixMode(GL2.GL_MODELVIEW);
			gl.glActiveTexture(GL2.GL_TEXTURE1);
			GFX.texDisable();
			gl.glActiveTexture(GL2.GL_TEXTURE0);
		gl.glPopMatrix();
		gl.glEnable(GL2.GL_CULL_FACE);
		gl.glEnable(GL2.GL_LIGHTING);
		GFX.texDisable();
		BlendMode.NORMAL.set();
	}
}
