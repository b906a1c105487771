package mechanics.editor;

/**
 * A placeable object with an RGBA colour.
 */
public interface Colorable extends Placeable {
	float[] getColor();
	void setColor(float[] newColor);
}
