/*
 * Callback that receives both entities, the position delta, normal, contact point, radius, linear
 * velocity, and the flag and orientation bytes.
 */
package mechanics;

import game.Entity;
import game.SphereEntity;

import util.V3D;

public interface CollisionNotifyable {
    public void notifyCollision(Entity whoCollides, SphereEntity collisionEnemyEntity, V3D positionDelta, V3D normal, V3D collisionPoint,
    double collisionRadius, double linearVelocity, byte flags, byte orientation);
}
