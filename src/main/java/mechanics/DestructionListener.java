package mechanics;

import game.Entity;

/**
 * Told by a Destructible when it is destroyed (after it counts as destroyed) or revived (while it
 * still counts as destroyed).
 */
public interface DestructionListener {
	void instanceDestroyed(Entity e);
	void instanceRevived(Entity e);
}
