/*
 * Defines what an editor-placeable object exposes: depth, position, names, destroy and revive, a
 * section mask and an ID. It also defines byte bit flags that callers OR together to tell
 * transformationChanged what changed.
 */
package mechanics.editor;

import mechanics.Destructible;

import util.V3D;

public interface Placeable extends Destructible {
	/**
	 * One bit per kind of change, so a mask can carry several at once.
	 */
	static final byte CHANGE_POSITION = 1;
	static final byte CHANGE_SCALE = 1<<1;
	static final byte CHANGE_ROTATION = 1<<2;
	static final byte CHANGE_OTHER_VISUAL_PARAMETER = 1<<3;
	static final byte CHANGE_CUSTOM_PARAMETER = 1<<4;
	static final byte CHANGE_LINKED_OBJECTS = 1<<5;
	static final byte CHANGE_METADATA = 1<<6;
	/**
	 * 1<<7 is 128, which does not fit a byte, so the cast makes it -128 with the top bit set.
	 */
	static final byte CHANGE_DEPTH = (byte) (1<<7);
	/**
	 * Leaves out the other-visual, custom-parameter and linked-object bits.
	 */
	static final byte CHANGE_ALL_TRANSFORMATIONS = (byte) (CHANGE_POSITION | CHANGE_SCALE | CHANGE_ROTATION | CHANGE_METADATA | CHANGE_DEPTH);
	/**
	 * 255 cast to byte is -1, with all eight bits set.
	 */
	static final byte CHANGE_ALL_PARAMETERS = (byte) ((1 << 8) - 1);
	
	int getDepth();
	V3D getPosition();
	String getName();
	void setName(String toString);
	String getDefaultName();
	void transformationChanged(byte parameters);
	void destroy();
	void revive();
	boolean isDestroyed();
	void setSectionMask(long mask);
	long getSectionMask();
	long getID();
	interface DepthPlaceable extends Placeable {
		void setDepth(int newD);
	}
	static interface VisualDataUser {}
}
