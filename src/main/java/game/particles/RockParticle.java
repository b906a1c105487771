/*
 * Rock chip sprite thrown upward with random spin and sideways speed, falling under gravity and
 * fading out over a random lifetime. Lifetime, size and speeds all grow with scaleFactor.
 */
package game.particles;

import graphics.GFX;

import main.Main;

import util.V3D;

public class RockParticle extends OrthoParticle{
	
	public RockParticle(V3D pos, float[] color, float scaleFactor){
		super(pos);
		zBufferOffset=0;
		tex=GFX.tex("rockParticle");
		angle=(float) (2*Math.PI*Math.random());
		angleSpeed=(float)((Math.random()-0.5)*Math.PI/12);
		// The color is cloned because render changes alpha in place.
		this.color=color.clone();
		xScale=(0.25f+(float)(Math.random()/2))*scaleFactor;
		yScale=xScale;
		speed.p[0]=(Math.random()-0.5)*8*scaleFactor;
		speed.p[1]=(Math.random()-0.5)*8*scaleFactor;
		// Upward speed is 4 to 8 times scaleFactor, later pulled back by gravity each step.
		speed.p[2]=(4+Math.random()*4)*scaleFactor;
		timer=0;
		// Lifetime is 30 to 60 times scaleFactor steps; scaleFactor 1 and random 0.5 give 45.
		duration=(short) (30*(1+Math.random())*scaleFactor);
	}
	
	public void step() {
		super.step();
		speed.add(Main.gravity);
		angle+=angleSpeed*1;
		
		timer++;
		if(timer>=duration) destroy();
	}
	
	short timer;
	public short duration;
	float angleSpeed;
	
	public void render() {
		float alpha=color[3];
		// Alpha fades linearly with age and is put back afterward, so the stored value stays the
		// starting alpha.
		color[3]*=(1-((float)timer)/duration);
		super.render();
		color[3]=alpha;
	}
}
