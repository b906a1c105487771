/*
 * Faint smoke puff that spins, grows 1.5% per step, is pushed against gravity and by the wind, and
 * fades from maxAlpha to zero over its duration. Its public fields tune these motions for each
 * caller.
 */
package game.particles;

import game.environment.World;

import graphics.GFX;

import main.Main;

import util.V3D;

public class Smoke extends OrthoParticle{
	
	public Smoke(V3D pos){
		super(pos);
		tex=GFX.tex("smoke");
		angle=(float) (2*Math.PI*Math.random());
		color=GFX.alpha(GFX.WHITE, maxAlpha);
		xScale=0.5f;
		yScale=0.5f;
		timer=0;
	}
	
	public void step() {
		super.step();
		speed.multiply(1+speedIncrease);
		// The negative multiplier pushes the smoke opposite to Main.gravity.
		speed.add(Main.gravity, gravityMultiplier);
		V3D wind=World.me.wind(pos);
		if(!wind.isZero()){
			double wam=speed.clone().dot(wind);
			// Wind is added only when the squared projection of speed on the wind is below the
			// squared speed; with speed (1,0,0), wind (0.5,0,0) passes (0.25<1) but wind (2,0,0)
			// does not (4<1 fails). Still smoke never gets wind.
			if(wam*wam<speed.sqLen()){
				speed.add(wind, windMultiplier);
			}
		}
		// Alpha is computed before timer increments, so the first step keeps full maxAlpha.
		color=GFX.alpha(color, maxAlpha*(1-((float)timer)/duration));
		timer++;
		angle+=0.0349065850398866*1;
		xScale*=(1+scaleIncrease);
		yScale=xScale;
		if(timer>=duration) destroy();
	}
	
	public short timer;
	public short duration=30;
	public float maxAlpha=0.2f;
	public float scaleIncrease=0.015f;
	public float speedIncrease=0;
	public float gravityMultiplier=-0.05f;
	public float windMultiplier=0.1f;
}
