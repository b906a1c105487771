package mechanics;

import game.Entity;

/**
 * Receives the old and new masks together so listeners can tell what changed. isDestroyed lets the
 * notifier drop a listener.
 */
public interface SectionMaskListener {
	/**
	 * Callback for when a section mask changes.
	 * @param entity the entity whose section mask has changed
	 * @param oldMask the old mask of the entity
	 * @param newMask the new mask of the entity
	 */
	public abstract void sectionChanged(Entity entity,long oldMask,long newMask);
	/**
	 * Tests if this section mask listener is destroyed and can be removed.
	 */
	public abstract boolean isDestroyed();
}
