/*
 * Liquid drop drawn as a reflective sphere that falls under gravity, then lands and spreads into a
 * flat puddle that fades out. step moves through two states, falling and landed, and render draws
 * the sphere with a reflection map at the current scale and alpha.
 */
package game.particles;

import com.jogamp.opengl.GL2;

import game.Entity;
import game.environment.Water;

import graphics.GFX;

import main.Main;

import util.V3D;

public class Tear extends Entity implements Particle{
	
	public Tear(V3D position, float scale){
		super(position);
		xScale=scale;
		yScale=scale;
		zScale=scale;
	}
	
	public void step() {
		super.step();
		if(landed){
			float r=10;
			float h=0.1f;
			// Width and depth ease a quarter of the way toward 10 each step, height halfway toward
			// 0.1.
			xScale=(xScale*3+10)/4;
			yScale=(yScale*3+10)/4;
			zScale=(zScale+0.1f)/2;
			// Alpha multiplies by 0.8 a step, reaching 0.01 after 21 steps.
			alphaMultiplier*=0.8f;
			if(alphaMultiplier<=0.01) destroy();
		}else{
			double gnd=gameState.getWorld().getGround(pos);
			// Landing triggers within one step's fall distance of the ground, so the drop snaps to
			// the ground instead of passing through it.
			if(pos.z()<=gnd+Math.abs(speed.z())){
				pos.z(gnd);
				speed.set(V3D.ZERO);
				landed=true;
			}else speed.add(Main.gravity);
		}
	}
	boolean landed=false;

	public void render() {
		GL2 gl=GFX.gl;
		Water.enableReflectionMap(gameState.getCameraMatrix(), gameState.getWorld().getCurrentSkyTexture());
		gl.glPushMatrix();

		gl.glColor4f(color[0], color[1], color[2], color[3]*alphaMultiplier);
		gl.glTranslated(pos.x(),pos.y(),pos.z());
		gl.glScaled(xScale,yScale,zScale);
		GFX.unitSphere1.render();

		gl.glPopMatrix();
		Water.disableReflectionMap();
	}
	
	
	protected float alphaMultiplier=1;
	public float zScale;
}
