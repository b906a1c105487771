/*
 * Additive, camera-facing flash whose hue comes from frequency and whose brightness and starting
 * size come from size; each step it grows 5% and loses 1/30 alpha.
 */
package game.particles;

import graphics.BlendMode;
import graphics.GFX;

import java.awt.Color;

import util.V3D;

public class AudioParticle extends OrthoParticle{
	
	public AudioParticle(V3D pos, double size, V3D sourceSpeed, double frequency){
		super(pos);
		if(sourceSpeed!=null){
			speed.set(sourceSpeed);
		}
		zBufferOffset=-0.25f;
		tex=GFX.tex("audioSource");
		color=new float[4];
		// HSB with full saturation: frequency 0.5 gives a cyan hue, size 0.8 gives 80% brightness.
		Color.getHSBColor((float)frequency, 1f, (float) size).getColorComponents(color);
		color[3]=1f;
		bm=BlendMode.ADD_RGB;
		xScale=(float) size;
		yScale=xScale;
	}
	
	public void step() {
		super.step();
		xScale*=1.05f;
		yScale=xScale;
		color[3]-=1f/30f;
		// Alpha starts at 1, so the particle is destroyed after about 30 steps.
		if(color[3]<=0)destroy();
	}
	
}
