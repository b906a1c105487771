package mechanics;

/**
 * The axes along which a movable terrain may move. Its bounding box is unbounded along those axes,
 * so that the octree keeps it in every cell it can reach.
 */
public enum MotionAxis {
	NONE(false, false, false),
	X(true, false, false),
	Y(false, true, false),
	Z(false, false, true),
	XY(true, true, false),
	XZ(true, false, true),
	YZ(false, true, true),
	XYZ(true, true, true);
	
	private final boolean x, y, z;
	
	private MotionAxis(boolean x, boolean y, boolean z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
	
	public double getMinimumX(double minimumX) {
		return x ? Double.NEGATIVE_INFINITY : minimumX;
	}
	
	public double getMaximumX(double maximumX) {
		return x ? Double.POSITIVE_INFINITY : maximumX;
	}
	
	public double getMinimumY(double minimumY) {
		return y ? Double.NEGATIVE_INFINITY : minimumY;
	}
	
	public double getMaximumY(double maximumY) {
		return y ? Double.POSITIVE_INFINITY : maximumY;
	}
	
	public double getMinimumZ(double minimumZ) {
		return z ? Double.NEGATIVE_INFINITY : minimumZ;
	}
	
	public double getMaximumZ(double maximumZ) {
		return z ? Double.POSITIVE_INFINITY : maximumZ;
	}
}
