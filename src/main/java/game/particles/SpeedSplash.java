/*
 * Faint splash sprite that grows from zero toward targetScale and fades over its duration, pushed
 * gently against gravity.
 */
package game.particles;

import graphics.GFX;

import main.Main;

import util.V3D;

public class SpeedSplash extends OrthoParticle{
	
	public SpeedSplash(V3D pos){
		super(pos);
		tex=GFX.tex("speedSplash");
		color=GFX.alpha(GFX.WHITE, maxAlpha);
		xScale=0;
		yScale=0;
		timer=0;
	}
	
	public void step() {
		super.step();
		speed.add(Main.gravity, -0.05);
		color=GFX.alpha(color, maxAlpha*(1-((float)timer)/duration));
		timer++;
		// Eases toward the target: with slowness 7 and target 1, scale goes 0.125, about 0.234,
		// and so on.
		xScale=(xScale*slowness+targetScale*1)/(slowness+1);
		yScale=xScale*yScaleMultiplier;
		// A negative yScaleMultiplier still gives a positive height.
		if(yScale<0) yScale*=-1;
		if(timer>=duration) destroy();
	}
	
	public short timer;
	public short duration=30;
	public float maxAlpha=0.2f;
	public float targetScale=1;
	public int slowness=7;
	public float yScaleMultiplier=1;
}
