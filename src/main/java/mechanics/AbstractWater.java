/*
 * Base for water entities. Subclasses supply the surface height at a point, splash effects and the
 * splash colour; zScale is public mutable state, while isDeadly is fixed at construction.
 */
package mechanics;

import game.Entity;

import util.V3D;

public abstract class AbstractWater extends Entity {
    public float zScale;
    public final boolean isDeadly;
    
    public AbstractWater(V3D pos, int startDepth, boolean isDeadly) {
        super(pos, startDepth);
        this.isDeadly = isDeadly;
    }
    
    public abstract double getHeight(double x, double y);
    public abstract void splash(double x, double y, int radius, float masterIdx, int amountIdx);
    public abstract float[] getSplashColor();
}
