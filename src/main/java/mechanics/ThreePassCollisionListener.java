package mechanics;

/**
 * Marks fast collision listeners that the world collides with its terrain in three passes, at
 * intermediate points of their motion, instead of one.
 */
public interface ThreePassCollisionListener {
}
