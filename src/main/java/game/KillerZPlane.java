/*
 * A lava plane that the world treats as water: getHeight reports its z inside the rectangle
 * spanning ±xScale and ±yScale around pos, and -Double.MAX_VALUE outside it. step() raises alpha
 * by 1/60 per step up to 1. Once disintegrating is set, step() lowers alpha by 2/60 per step and
 * destroys the plane when it drops below 0. render() draws five stacked copies with shifted
 * animation frames and falling alpha. It sometimes also draws a bolt from the plane to the player.
 * The mesh's tessellation is chosen from the plane's size.
 */
package game;

import com.jogamp.opengl.GL2;

import game.environment.World;

import graphics.GFX;
import graphics.HPRF;
import graphics.Tex;

import mechanics.AbstractWater;
import mechanics.editor.Scaleable;
import mechanics.editor.Texturable;

import util.Calc;
import util.PN;
import util.V3D;

public class KillerZPlane extends AbstractWater implements Scaleable, Texturable{
	HPRF hpr = null;
	public boolean disintegrating;
	public KillerZPlane(V3D pos, @PN("xScale") float xScale, @PN("yScale") float yScale){
		super(pos, 0x010200, true);
		this.xScale = xScale;
		this.yScale = yScale;
		// z scale is fixed at 32; getZScale reports 1 and setScale ignores z.
		zScale = 32;
		tex = GFX.tex("purpleLava");
		// Alpha starts at 0, so the plane fades in over 60 steps.
		color = new float[]{1, 1, 1, 0};
		selectModel();
		World.me.addWater(this);
	}
	@Override
	public void step(){
		super.step();
		imageSpeed = 0.25f;
		if(!disintegrating){
			if(color[3] != 1){
				color[3] += 1/60f;
				if(color[3] >= 1) color[3] = 1;
			}
		}else{
			color[3] -= 2/60f;
			// From full alpha this takes about 31 steps before destroy.
			if(color[3] < 0) destroy();
		}
	}
	private void selectModel(){
		// Larger planes get finer meshes: xScale + yScale = 200 selects unitSquareTesselated2.
		if(xScale+yScale < 128) hpr = GFX.unitSquare;
		else if(xScale+yScale < 320) hpr = GFX.unitSquareTesselated2;
		else if(xScale+yScale < 768) hpr = GFX.unitSquareTesselated4;
		else if(xScale+yScale < 2048) hpr = GFX.unitSquareTesselated8;
		else hpr = GFX.unitSquareTesselated16;
	}
	@Override
	public void render(){
		GL2 gl = GFX.gl;
		gl.glDisable(GL2.GL_LIGHTING);
		gl.glDisable(GL2.GL_CULL_FACE);
		gl.glColor3fv(color, 0);
		// The texture repeats once per 64 units, e.g. scale 256 gives 4 repeats. The texture
		// matrix is pushed here and popped after drawing.
		float hRepeat = xScale/64f, vRepeat = yScale/64f;
		GFX.gl.glMatrixMode(GL2.GL_TEXTURE);
		GFX.gl.glPushMatrix();
		GFX.gl.glScalef(hRepeat, vRepeat, 0);
		GFX.gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glPushMatrix();
		{
			gl.glColor4fv(color, 0);
			gl.glTranslated(pos.x(), pos.y(), pos.z());
			gl.glScalef(xScale, yScale, 1);
			float dz = 8;
			gl.glColor4fv(color, 0);
			tex.enable((int)image);
			hpr.render();
			gl.glColor4f(color[0], color[1], color[2], color[3]*0.5f);
			// Translations add up, so the extra layers sit at +8, -8, +16 and -16. The ±8 layers
			// use half alpha and the ±16 layers quarter alpha. Each layer's frame is image plus
			// 0.2 to 0.8, truncated and wrapped by tex.length.
			gl.glTranslatef(0, 0, dz);
			tex.enable(Calc.cyclic((int)(image+0.2f), tex.length));
			hpr.render();
			gl.glTranslatef(0, 0, -dz*2);
			tex.enable(Calc.cyclic((int)(image+0.4f), tex.length));
			hpr.render();
			gl.glColor4f(color[0], color[1], color[2], color[3]*0.25f);
			gl.glTranslatef(0, 0, dz*3);
			tex.enable(Calc.cyclic((int)(image+0.6f), tex.length));
			hpr.render();
			gl.glTranslatef(0, 0, -dz*4);
			tex.enable(Calc.cyclic((int)(image+0.8f), tex.length));
			hpr.render();
		}
		GFX.gl.glMatrixMode(GL2.GL_TEXTURE);
		GFX.gl.glPopMatrix();
		GFX.gl.glMatrixMode(GL2.GL_MODELVIEW);
		GFX.texDisable();
		gl.glPopMatrix();
		//player shock
		double d = Math.abs(Player.me.pos.z()-pos.z());
		// A shock can be drawn only if the player is inside the plane's rectangle and within 512
		// units in z, and then only on about 15% of frames.
		if( Math.abs(Player.me.pos.x() - pos.x()) < xScale && Math.abs(Player.me.pos.y() - pos.y()) < yScale && d <= 512 && Math.random()<0.15){
			// Alpha falls with the square of the distance: d = 256 gives 191. At d = 0 the byte
			// wraps to -1, which glColor4ub reads as 255.
			byte alpha = (byte)(255-255*Math.pow(d/512d, 2));
			gl.glColor4ub((byte)0xEF, (byte)0, (byte)0xD5, alpha);
			V3D srcPos = new V3D(Player.me.pos.x(), Player.me.pos.y(), pos.z());
			GFX.drawLightningBolt(srcPos, Player.me.pos, 1, 4, 64);
		}
		gl.glEnable(GL2.GL_CULL_FACE);
		gl.glEnable(GL2.GL_LIGHTING);
	}
	@Override
	public void setScale(float xScale, float yScale, float zScale){
		this.xScale = xScale;
		this.yScale = yScale;
	}
	@Override
	public float getZScale(){
		return 1;
	}
	@Override
	public void transformationChanged(byte mask){
		// The mesh is re-selected only when bit value 2 of mask is set.
		if((mask & 2) != 0) selectModel();
	}
	@Override
	public void setTexture(int slot, Tex newTexture, int subImage){
		tex = newTexture;
	}
	@Override
	public Tex getTexture(int slot){
		return tex;
	}
	@Override
	public int getSubImage(int slot){
		return 0;
	}
	@Override
	public boolean allowTextureNull(int slot){
		return false;
	}
	@Override
	public String getTextureDescription(int slot){
		return "Lava";
	}
	@Override
	public int getNumTextureSlots(){
		return 1;
	}
	@Override
	public String getTextureFilter(){
		return null;
	}
	@Override
	public double getHeight(double xPos, double yPos){
		// Both edges count as inside the rectangle.
		if(xPos < pos.p[0] - xScale || xPos > pos.p[0] + xScale
				|| yPos < pos.p[1] - yScale || yPos > pos.p[1] + yScale)
			return -Double.MAX_VALUE;
		return pos.p[2];
	}
	/**
	 * Splashes have no effect on this plane.
	 */
	@Override
	public void splash(double xPos, double yPos, int splashIndex, float size, int splashDuration){
	}
	@Override
	public float[] getSplashColor(){
		// Splashes use magenta at half alpha.
		return GFX.alpha(GFX.MAGENTA, 0.5f);
	}
}
