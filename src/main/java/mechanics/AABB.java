/*
 * Six boxed bounds of an axis-aligned box, plus a nested getter and setter pair for its
 * MotionAxis.
 */
package mechanics;

public interface AABB {
    Double getMinimumX();
    Double getMinimumY();
    Double getMinimumZ();
    Double getMaximumX();
    Double getMaximumY();
    Double getMaximumZ();

    interface MovableAABB {
        void setMotionAxis(MotionAxis axis);
        MotionAxis getMotionAxis();
    }
}
