/*
 * Base entity that stores per-slot textures, sub-image indices and repeat factors, and draws with
 * them through a bracket of calls. enableTexture pushes a texture matrix and binds a slot,
 * switchTexture replaces the pushed matrix and binding for another slot, and disableTexture pops
 * it. textureInternalOn tracks whether a bracket is open. All three calls do nothing unless at
 * least one slot holds a texture.
 */
package mechanics.editor;

import game.Entity;

import graphics.GFX;
import graphics.Tex;

import java.util.Arrays;

import util.Calc;
import util.V3D;

public abstract class TexturableImpl extends Entity implements Texturable.TextureRepeatable {
	protected final int numTextures;
	/**
	 * True when at least one slot is non-null, recomputed on every setTexture.
	 */
	protected boolean texturesEnabled = false;
	protected Tex[] textures;
	protected int[] textureSubimages;
	protected float[] hRepeat, vRepeat;
	
	
	public TexturableImpl(V3D pos, int nTextures, int startDepth) {
		super(pos, startDepth);
		this.numTextures = nTextures;
		this.textures = new Tex[numTextures];
		this.textureSubimages = new int[textures.length];
		hRepeat = new float[textures.length];
		vRepeat = new float[textures.length];
		// A factor of 1 leaves texture coordinates unscaled.
		Arrays.fill(hRepeat, 1);
		Arrays.fill(vRepeat, 1);
	}
	
	protected int texture(int slot) {
		if(textures[slot] == null) {
			// Returns 0 for an empty slot, so binding it selects OpenGL's default texture.
			return 0;
		}
		return textures[slot].tex[textureSubimages[slot]];
	}
	@Override
	public void setTexture(int slot, Tex newTexture, int subImage) {
		this.textures[slot] = newTexture;
		this.textureSubimages[slot] = subImage;
		// Recounted from scratch so that clearing the last texture turns drawing with textures
		// off.
		texturesEnabled = false;
		for(int i =  0; i < textures.length; i++) {
			if(textures[i] != null) {
				texturesEnabled = true;
			}
		}
	}
	@Override
	public Tex getTexture(int slot) {
		return textures[slot];
	}
	
	/**
	 * Set by enableTexture and cleared by disableTexture, so out-of-order calls can be reported.
	 */
	private boolean textureInternalOn = false;
	
	protected final void enableTexture(int slot) {
		if(texturesEnabled) {
			if(textureInternalOn) {
				new Throwable("Fail: Cannot enable texture when it is enabled").printStackTrace();
			}
			textureInternalOn = true;
			// The scale below applies to the texture matrix, and modelview is restored at the end.
			GFX.gl.glMatrixMode(GFX.gl.GL_TEXTURE);
			GFX.gl.glEnable(GFX.gl.GL_TEXTURE_2D);
			GFX.gl.glPushMatrix();
			if(this instanceof ProportionalRepeatable && ((ProportionalRepeatable)this).isProportionalRepeatEnabled(slot)) {
				GFX.gl.glScalef(getXScale()/Calc.signedMax(hRepeat[slot], 1), getYScale()/Calc.signedMax(vRepeat[slot], 1),0);
			}
			else {
				// For example, factors 2 and 3 multiply the horizontal texture coordinates by 2
				// and the vertical ones by 3. The third factor is 0.
				GFX.gl.glScalef(hRepeat[slot],vRepeat[slot],0);
			}
				
			GFX.gl.glBindTexture(GFX.gl.GL_TEXTURE_2D, texture(slot));
			GFX.gl.glMatrixMode(GFX.gl.GL_MODELVIEW);
		}
	}
	
	protected final void switchTexture(int slot) {
		if(texturesEnabled) {
			if(!textureInternalOn) {
				new Throwable("Fail: Cannot switch texture when it is not enabled").printStackTrace();
			}
			GFX.gl.glMatrixMode(GFX.gl.GL_TEXTURE);
			// Popping and pushing again resets the texture matrix to its state before
			// enableTexture, so scales do not accumulate across slots.
			GFX.gl.glPopMatrix();
			GFX.gl.glPushMatrix();
			if(this instanceof ProportionalRepeatable && ((ProportionalRepeatable)this).isProportionalRepeatEnabled(slot)) {
				GFX.gl.glScalef(getXScale()/Calc.signedMax(hRepeat[slot], 1), getYScale()/Calc.signedMax(vRepeat[slot], 1),0);
			}
			else {
				GFX.gl.glScalef(hRepeat[slot],vRepeat[slot],0);
			}
			GFX.gl.glBindTexture(GFX.gl.GL_TEXTURE_2D, texture(slot));
			GFX.gl.glMatrixMode(GFX.gl.GL_MODELVIEW);
		}
	}
	
	protected final void disableTexture() {
		if(texturesEnabled) {
			if(!textureInternalOn) {
				new Throwable("Fail: Cannot disable texture when it is not enabled").printStackTrace();
			}
			textureInternalOn = false;
			GFX.gl.glMatrixMode(GFX.gl.GL_TEXTURE);
			// Pops the matrix pushed by enableTexture, keeping the texture matrix stack balanced.
			GFX.gl.glPopMatrix();
			GFX.gl.glDisable(GFX.gl.GL_TEXTURE_2D);
			GFX.gl.glMatrixMode(GFX.gl.GL_MODELVIEW);
		}
	}

	@Override
	public int getSubImage(int slot) {
		return textureSubimages[slot];
	}

	@Override
	public int getNumTextureSlots() {
		return textures.length;
	}

	@Override
	public String getTextureFilter() {
		return null;
	}

	@Override
	public void setRepeat(int slot, float hRepeat, float vRepeat) {
		this.hRepeat[slot] = hRepeat;
		this.vRepeat[slot] = vRepeat;
	}

	@Override
	public float getHRepeat(int slot) {
		return hRepeat[slot];
	}

	@Override
	public float getVRepeat(int slot) {
		return vRepeat[slot];
	}

	@Override
	public boolean allowTextureNull(int slot) {
		return true;
	}

	protected boolean areTexturesEnabled() {
		return texturesEnabled;
	}
}
