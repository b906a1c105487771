/*
 * Contract for linkable cave barriers or entrances that carry a traversed flag, test whether a
 * sphere is inside, and fill per-point results from masks.
 */
package mechanics;

import mechanics.editor.Linkable;

import util.V3D;

public interface CaveLinkable extends Linkable {

    public boolean isBarrier();

    public boolean isEntrance();

    public void setTraversed(boolean b);

    public boolean isTraversed();

    public boolean isInside(V3D location, double radius);

    public void getMasksFor(V3D[] points, long[] masks, boolean[] result, double radius);

}
