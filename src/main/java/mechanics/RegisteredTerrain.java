package mechanics;

import game.SphereEntity;

import util.V3D;

/**
 * Terrain whose bounds come from AABB and that takes part in ground queries and sphere collisions.
 * getGround returns a boxed Double, so callers must handle a null result.
 */
public interface RegisteredTerrain extends AABB {
	public static final float SAFE_PADDING = 256;
	/**
	 * Returns the z value of the highest ground under the given point.
	 */
	public abstract Double getGround(V3D loc);
	/**
	 * Tests the sphere collision for the given terrain region.
	 */
	public abstract void testCollisions(SphereEntity[] colliders, byte i);
	/**
	 * Retrieves the name(for display purposes) of this registered terrain. Not guaranteed to be unique.
	 */
	public abstract String getName();
	/**
	 * Checks to see if this terrain has been destroyed. Returns true if no longer in use.
	 */
	public abstract boolean isDestroyed();
	/**
	 * Removes the given listener and returns true, or if the listener isn't in the listener list, return false.
	 */
	public abstract boolean removeDestructionListener(DestructionListener listener);
	/**
	 * Registers a listener that gets notified when this terrain is destroyed.
	 */
	public abstract void addDestructionListener(DestructionListener listener);
	/**
	 * Subinterface for terrain that is noisy. Noise output is based on the local material.
	 */
	public interface NoisyTerrain extends RegisteredTerrain {
		/**
		 * Specifies how noisy this terrain is.
		 */
		public Sonancy getNoise(V3D origin, int soundFXIndex);
	}
	/**
	 * Subinterface for terrain that can move.
	 */
	public interface MovableTerrain extends AABB.MovableAABB, RegisteredTerrain {}
	/**
	 * Specifies terrain that may conditionally ignore collisions.
	 */
	public interface TransparentTerrain extends RegisteredTerrain {
		/**
		 * Returns true if and only if, at the given position, this terrain has no collisions.
		 */
		public boolean isTransparentAt(V3D pos);
	}
}
