/*
 * Flickering fire sprite that rises, spins two degrees a step, drifts toward the local wind and
 * shrinks 8% per step until its animation ends. Brightness sets its gray level, starting size and
 * random sideways speed together.
 */
package game.particles;

import game.environment.World;

import graphics.BlendMode;
import graphics.GFX;

import util.V3D;

public class FireParticle extends OrthoParticle{
	
	public FireParticle(V3D pos, float brightness){
		super(pos);
		imageSpeed=0.33f;
		zBufferOffset=0;
		tex=GFX.tex("fireParticle");
		angle=(float) (2*Math.PI*Math.random());
		color=new float[]{brightness, brightness, brightness, 1f};
		scaleFactor=brightness;
		xScale=0.25f*scaleFactor;
		yScale=0.25f*scaleFactor;
		// Sideways speed is random in ±brightness/2 per axis; vertical speed starts at zero and
		// builds from zAcceleration.
		speed.p[0]=(Math.random()-0.5)*(brightness);
		speed.p[1]=(Math.random()-0.5)*(brightness);
		speed.p[2]=0;
		bm=BlendMode.ADD_RGB;

	}
	
	public void animationEnd(){
		destroy();
	}
	
	public void step() {
		super.step();
		// Speed eases toward the wind at that point instead of being set to it.
		speed.accelerateTowards(World.me.wind(pos), 0.067);
		speed.p[2]+=zAcceleration;
		angle+=0.0349065850398866*1;
		xScale*=(1+scaleIncrease);
		yScale=xScale;
	}
	
	public float scaleIncrease=-0.08f;
	public float zAcceleration=0.25f;
	public float scaleFactor=1;
	
}
