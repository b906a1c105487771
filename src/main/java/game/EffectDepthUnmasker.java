/*
 * A permanent entity, reachable through me, that draws cone lights, turns off depth writes, then
 * draws and clears the lines collected in lineBuffer each frame.
 */
package game;

import game.environment.World;

import graphics.GFX;

import util.V3D;

public class EffectDepthUnmasker extends Entity {
	
	public static EffectDepthUnmasker me;
	public LineBuffer lineBuffer;
	
	public EffectDepthUnmasker( V3D pos ) {
		super( pos, 65534 );
		me = this;
		isPermanent = true;
		lineBuffer = new LineBuffer(); 
	}
	
	@Override
	public void render() {
		

		World.me.shadows().renderConeLights();
		GFX.gl.glDepthMask(false);
		
		lineBuffer.render();
		lineBuffer.clear();
		
	}
	
}
