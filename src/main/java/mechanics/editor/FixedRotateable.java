package mechanics.editor;

/**
 * A placeable object that can only turn about one fixed axis.
 */
public interface FixedRotateable extends Placeable {
	double getAxisX();
	double getAxisY();
	double getAxisZ();
	/**
	 * @return The angle about the axis, in radians.
	 */
	double getRotation();
	void setRotation(double rotation);
}
