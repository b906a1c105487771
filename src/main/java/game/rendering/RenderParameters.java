/*
 * Key pairing a material with a sub-image index; equal pairs hash alike, and enable and disable
 * bracket drawing with that material.
 */
package game.rendering;

import graphics.Material;

public class RenderParameters {
	
	Material mat;
	int subImage;
	
	public RenderParameters(Material mat, int subImage) {
		this.mat = mat;
		this.subImage = subImage;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof RenderParameters) {
			if (this.mat.equals(((RenderParameters)obj).mat) && 
					this.subImage == ((RenderParameters)obj).subImage) {
				return true;
			}
			return false;
		} else {
			return false;
		}
	}
	
	@Override
	public int hashCode() {
		return mat.hashCode() + subImage;
	}
	
	/**
	 * True when the name equals the diffuse texture for subImage, or 0 when the material has no
	 * diffuse texture.
	 */
	public boolean matches(int glTextureName) {
		if (glTextureName == (mat.diffuseTex == null ? 0 :
			mat.diffuseTex.tex[subImage])) {
			return true;
		}
		return false;
	}
	
	@Override
	public String toString() {
		return "RenderParams(" + mat + ", " + subImage + ")";
	}
	
	public void enable() {
		mat.enable(subImage);
	}
	
	public void disable() {
		mat.disable();
	}

	
	
}
