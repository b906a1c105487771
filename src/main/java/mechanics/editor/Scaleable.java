package mechanics.editor;

/**
 * A placeable object with a scale along each of its axes.
 */
public interface Scaleable extends Placeable {
	void setScale(float xScale, float yScale, float zScale);
	float getXScale();
	float getYScale();
	float getZScale();
}
