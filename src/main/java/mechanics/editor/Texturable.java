/*
 * Declares slot-based textures with sub-image indices for placeable objects. Nested interfaces add
 * per-slot repeat factors, repeat proportional to scale, and animation speed.
 */
package mechanics.editor;

import graphics.Tex;

public interface Texturable extends Placeable, Placeable.VisualDataUser {
	void setTexture(int slot, Tex texture, int subImage);
	Tex getTexture(int slot);
	int getSubImage(int slot);
	/**
	 * @param slot
	 * @return Whether the texture can be null
	 */
	boolean allowTextureNull(int slot);
	String getTextureDescription(int slot);
	int getNumTextureSlots();
	String getTextureFilter();
	
	static interface TextureRepeatable extends Texturable {
		void setRepeat(int slot, float hRepeat, float vRepeat);
		float getHRepeat(int slot);
		float getVRepeat(int slot);
	}
	
	/**
	 * Adds a per-slot switch between plain repeat factors and repeats derived from the object's
	 * scale.
	 */
	static interface ProportionalRepeatable extends TextureRepeatable {
		void setProportionalRepeat(int slot, boolean b);
		boolean isProportionalRepeatEnabled(int slot);
	}
	
	static interface TextureAnimatable extends Texturable {
		void setImageSpeed(int slot, float speed);
		float getImageSpeed(int slot);
	}
}
