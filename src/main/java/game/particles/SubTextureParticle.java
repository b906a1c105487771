/*
 * Draws a rectangular texture region as a spinning, falling chip that fades out over a random
 * lifetime and can blink. It keeps OrthoEntity's visibility and depth updates but has its own
 * render, which rotates around the view axis and samples only the u0,v0 to u1,v1 region.
 */
package game.particles;

import com.jogamp.opengl.GL2;

import game.Camera;

import graphics.BlendMode;
import graphics.GFX;
import graphics.Tex;

import main.Main;
import main.Scene;

import util.V3D;

public class SubTextureParticle extends OrthoParticle{
	
	public SubTextureParticle(V3D pos, Tex tex, float u0, float v0, float u1, float v1){
		super(pos);
		this.tex=tex;
		this.u0=u0;
		this.v0=v0;
		this.u1=u1;
		this.v1=v1;
		angle=0;
		angleSpeed=(float)((Math.random()-0.5)*Math.PI/16);
		timer=0;
		// Lifetime is 15 to 45 steps.
		duration=(short)(15+30*Math.random());
	}
	
	public void step() {
		// Gravity, spin and lifetime are updated before super.step, so the move in super.step
		// already uses this step's speed.
		speed.add(Main.gravity);
		angle+=angleSpeed*1;
		
		timer++;
		if(timer>=duration) destroy();
		super.step();
	}
	
	short timer;
	public short duration;
	float angleSpeed;
	
	public boolean blinking=false;
	
	public void render() {
		// Blinking skips every other frame, when the remaining steps are odd.
		if(blinking && ((duration-timer)%2==1)) return;
		Scene.particlePosition(iPos(), windowPos, zBufferOffset);
		// Unlike OrthoEntity, there is no check that z is above 10.
		if(tex!=null && windowPos.p[2]<1 && windowPos.p[2]>.5){
			if(bm!=null) bm.set();
			GL2 gl=GFX.gl;
			// Alpha fades with age and is applied whether the color has three or four components.
			float a=1-((float)timer)/duration;
			if(color.length==3) gl.glColor4f(color[0], color[1], color[2], a);
			else gl.glColor4f(color[0], color[1], color[2], color[3]*a);
			double r2=2*z*Camera.me.getAngleTangent();
			// Size follows Scene.height rather than width; z comes from OrthoEntity.endStep.
			float scale=(float) (Scene.height/r2);
			gl.glPushMatrix();
			gl.glTranslatef((float)windowPos.x(), (float)windowPos.y(), (float) (1-2*windowPos.z()));
			// The angle is converted from radians to degrees and rotates about -z.
			gl.glRotatef(angle*57.29578f, 0,0,-1);
			GFX.drawRectangle(-xScale*scale,  -yScale*scale,  xScale*scale,  yScale*scale, 0,  u0,v0,u1,v1,  tex, (int)image);
			gl.glPopMatrix();
			if(bm!=null) BlendMode.NORMAL.set();
		}
	}
	
	private float u0,v0,u1,v1;
}
