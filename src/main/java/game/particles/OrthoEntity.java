/*
 * Base for sprites that always face the screen and shrink with distance from the camera.
 */
package game.particles;

import com.jogamp.opengl.GL2;

import game.Camera;
import game.Entity;

import graphics.BlendMode;
import graphics.GFX;

import main.Scene;

import util.V3D;

/**
 * Always facing the screen.
 * */
public abstract class OrthoEntity extends Entity{
	
	protected V3D windowPos=new V3D();
	protected float z;
	
	public OrthoEntity(V3D pos){
		super(pos, -1);
	}
	
	public final void endStep(){
		// z is the distance in front of the camera, along the camera's x axis.
		z=(float)c0.set(pos).sub(Camera.me.fromPos()).dot(Camera.me.x);
		if(z>Camera.zNear && z<Camera.zFar){
			// Near the near plane the depth approaches -1-Integer.MAX_VALUE; near the far plane it
			// approaches -1; halfway it is about -1-MAX/2.
			setDepth(-1-(int) ((1-(z-Camera.zNear)/(Camera.zFar-Camera.zNear))*Integer.MAX_VALUE));
			// Outside the camera range the entity is hidden; inside, visible2 decides.
			visible=visible2;
		}else visible=false;
	}
	
	protected V3D c0=new V3D();
	
	public void render(){
		Scene.particlePosition(iPos(), windowPos, zBufferOffset);
		// Drawn only when its window depth is between 0.5 and 1 and it is more than 10 units
		// ahead.
		if(tex!=null && windowPos.p[2]<1 && windowPos.p[2]>.5 && z>10){
			if(bm!=null) bm.set();
			GL2 gl=GFX.gl;
			if(color.length==3) gl.glColor3fv(color, 0);
			else gl.glColor4fv(color, 0);
			double r2=2*z*Camera.me.getAngleTangent();
			// Screen scale is Scene.width divided by the view width at distance z, so doubling z
			// halves the sprite.
			float scale=(float) (Scene.width/r2);
			GFX.drawTexture(tex, (int)image, (float)windowPos.x(), (float)windowPos.y(), (float) (1-2*windowPos.z()), -1, xScale*scale, yScale*scale, angle);
			if(bm!=null) BlendMode.NORMAL.set();
		}
	}
	
	protected float zBufferOffset=-0.01f;
	protected boolean visible2=true;
}
