/*
 * Animated camera-facing explosion or teleport effect that plays a matching sound, optionally
 * holds a light, and removes itself when its animation finishes. Negative magnitudes pick the
 * teleport and black-appear looks; 0 and up pick an "explo" texture by number. A light is
 * requested only for MEDIUM and LARGE; destroy returns it unless the light system has already
 * taken it back through unassignLight.
 */
package game.particles;

import audio.Audio;

import graphics.BlendMode;
import graphics.GFX;
import graphics.LightUser;

import util.V3D;

public class Explosion extends OrthoParticle implements LightUser{
	
	public static final int TELEPORT1=-1, TELEPORT2=-2, BLACK_APPEAR=-3;
	public static final int TINY=0, SMALL=1, MEDIUM=2, LARGE=3;
	
	public Explosion(V3D position, int magnitude, boolean appendAudio){
		super(position);
		
		if(magnitude==TELEPORT1){
			xScale=0.165f;
			yScale=0.165f;
			tex=GFX.tex("teleport");
		}else if(magnitude==TELEPORT2){
			xScale=0.33f;
			yScale=0.33f;
			tex=GFX.tex("teleport");
		}else if(magnitude==BLACK_APPEAR){
			zBufferOffset=-0.05f;
			xScale=1f;
			yScale=1f;
			tex=GFX.tex("blackAppear");
		}else{
			// Magnitude 2 loads "explo2"; the magnitude is only used in the texture name here.
			tex=GFX.tex("explo"+magnitude);
			xScale=0.5f;
			yScale=0.5f;
		}
		if(appendAudio){
			if(magnitude==TELEPORT1 || magnitude==TELEPORT2) Audio.play("teleport", position, magnitude==TELEPORT1?0.7:0.9, speed, magnitude==TELEPORT1?0.75:0.5);
			else if(magnitude==BLACK_APPEAR) Audio.play("destroy", position, 0.75, speed, 1.33);
			else Audio.play("explosion1", position, 1, speed, 1);
		}
		
		imageSpeed=1;
		// -3 is BLACK_APPEAR, the only kind drawn with normal rather than additive blending.
		bm=magnitude==-3 ? BlendMode.NORMAL : BlendMode.ADD_RGB;
		
		if(magnitude>=2){
			// Intensity is magnitude/8: 0.25 for MEDIUM, 0.375 for LARGE.
			myLight=GFX.requestLight(this, magnitude/8f, 1f);
			GFX.setLightColor(myLight, this, GFX.GRAY);
			// The last attenuation term shrinks with size: 0.00015/4 for LARGE.
			GFX.setLightAttenuation(myLight, this, 0.3f, 0, 0.00015f/(1+magnitude));
		}
	}
	
	public void animationEnd(){
		destroy();
	}

	public void destroy(){
		if(myLight!=-1) GFX.freeLight(myLight, this);
		super.destroy();
	}
	
	/**
	 * -1 means no light is held; destroy checks this before freeing.
	 */
	int myLight=-1;
	@Override
	public void unassignLight(int subID){myLight=-1;}
	@Override
	public void getLightVector(float[] out, int outIndex, int id) {
		iPos().toFloat(out, outIndex);
	}

}
