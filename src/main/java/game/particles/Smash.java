/*
 * Additive impact flash whose size and sound grow with magnitude, destroyed when its animation
 * ends. Color is used at 75% alpha.
 */
package game.particles;

import audio.Audio;

import graphics.BlendMode;
import graphics.GFX;

import util.V3D;

public class Smash extends OrthoParticle{
	
	public Smash(V3D pos, float[] color, float magnitude){
		this(pos, color, magnitude, true);
	}
	public Smash(V3D pos, float[] color, float magnitude, boolean appendAudio){
		super(pos);
		zBufferOffset=0;
		this.color=GFX.alpha(color, 0.75f);
		tex=GFX.tex("Smash");
		String audio;
		// Magnitude below 3 is "smash" at 0.5 scale, below 9 is "rock" at 0.66 (magnitude 5 lands
		// here), otherwise "bigImpact" at 0.75.
		if(magnitude<3){
			audio="smash";
			xScale=0.5f;
			yScale=0.5f;
		}else if(magnitude<9){
			audio="rock";
			xScale=0.66f;
			yScale=0.66f;
		}else{
			audio="bigImpact";
			xScale=0.75f;
			yScale=0.75f;
		}
		// Big impacts play at 1; others get a random 0.6–0.7, and the last argument is random in
		// 0.75–0.95.
		if(appendAudio) Audio.play(audio, pos, magnitude>=9 ? 1 : 0.6+Math.random()*0.1, speed, 0.75+Math.random()*0.2);
		imageSpeed=1;
		bm=BlendMode.ADD_RGB;
	}
	
	public void animationEnd(){
		destroy();
	}
	
	public void destroy(){
		super.destroy();
	}
}
