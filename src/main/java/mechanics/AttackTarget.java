/*
 * Keeps a static registry of attackable entities and routes damage and collision checks to them. A
 * target must be a SphereEntity that implements Target. add stores it and registers one shared
 * listener instance, which removes the entity on destruction and appends it again on revival. The
 * static helpers cast a SphereEntity to Target and forward the call, with the types checked only
 * by assertions. collisions walks the world's collision listeners and handles each target pair
 * from one side only.
 */
package mechanics;

import game.Camera;
import game.Entity;
import game.SphereEntity;
import game.environment.World;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

import util.V3D;

public class AttackTarget implements DestructionListener {
    
    private static ArrayList<SphereEntity> targets =
        new ArrayList<SphereEntity>();
    
    /**
     * The single listener registered with every target, so that destruction and revival events
     * update the shared list.
     */
    private static AttackTarget at = new AttackTarget();
    
    private AttackTarget() {
    }
    
    public static enum Hit {
        TRUE, FALSE, ARMORED, SHIELDED, SILENT;
        /**
         * Lets a nullable Boolean result pick the hit kind; null yields SHIELDED.
         */
        public static Hit valueOf(Boolean b) {
            if (b == null)
                return SHIELDED;
            else if (b)
                return TRUE;
            else
                return FALSE;
        }
    }
    
    public interface HitListener {
        Hit hit(SphereEntity target, float amount, V3D impuls, double effectRadius);
        float getLife(SphereEntity target);
        float getMaxLife(SphereEntity target);
    }
    
    public interface Target {
        float getLife();
        float getMaxLife();
        void despawn();
        boolean isTargetable();
        int getHardness();
        boolean isHostile();
        Hit hit(float amount, V3D impulse, double effectRadius);
        boolean canCollideWith(Object o);
        void destroy();
        boolean isDestroyed();
        void addDestructionListener(DestructionListener dl);
        boolean removeDestructionListener(DestructionListener dl);
    }
    
    /**
     * Returns a snapshot array, so callers can iterate over it while targets are added or removed.
     */
    public static SphereEntity[] getTargets() {
        SphereEntity[] r = new SphereEntity[targets.size()];
        targets.toArray(r);
        return r;
    }

    public static void despawnEnemies() {
        // Copies the list first, so that despawn calls which remove entries through
        // instanceDestroyed do not disturb the iteration.
        Queue<SphereEntity> q = new LinkedList<SphereEntity>();
        for (SphereEntity e : targets) {
            q.offer(e);
        }
        for (SphereEntity e : q) {
            ((Target)e).despawn();
        }
    }

    public static void add(Target t) {
        // Only a SphereEntity is accepted; any other Target throws before anything is registered.
        // Adding the same target twice stores it twice.
        if (!(t instanceof SphereEntity))
            throw new RuntimeException("Target must be a SphereEntity");
        targets.add((SphereEntity)t);
        ((SphereEntity)t).addDestructionListener(AttackTarget.at);
    }
    
    /**
     * ArrayList.remove(Object) drops only the first matching entry.
     */
    public void instanceDestroyed(Entity e) {
        targets.remove(e);
    }

    /**
     * The assert states the required types but only runs with assertions enabled.
     */
    public void instanceRevived(Entity e) {
        assert(e instanceof SphereEntity && e instanceof Target);
        targets.add((SphereEntity)e);
    }

    public static boolean isTargetable(SphereEntity t) {
        assert t instanceof Target : t+" is not a Target!!!";
        return ((Target)t).isTargetable();
    }

    public static int getHardness(SphereEntity t) {
        assert t instanceof Target;
        return ((Target)t).getHardness();
    }

    public static boolean isHostile(SphereEntity t) {
        assert t instanceof Target;
        return ((Target)t).isHostile();
    }

    /**
     * @param target the target to hit (must extend/impl {@link Target})
     * @param amount the amount of damage to hit with
     * @param impuls the directional impulse
     * @param effectRadius passed on to the target's hit
     * @return the kind of hit the target reports
     */
    public static Hit hit(SphereEntity target, float amount, V3D impuls, double effectRadius) {
        assert target instanceof Target;
        return ((Target)target).hit(amount, impuls, effectRadius);
    }

    public static void collisions(Target t) {
        assert t instanceof SphereEntity;
        SphereEntity me = (SphereEntity)t;
        SphereEntity[] others = World.me.getCollisionListeners();
        for (int i=0; i<others.length; i++) {
            SphereEntity e = others[i];
            // Camera colliders never take part in target collisions.
            if ((e instanceof Camera.CameraCollider)) {
                continue;
            } else if (e instanceof Target && e.getID() >= me.getID()) {
                continue;
            }
            // Both sides must agree: a target listener must accept t, and t must accept the
            // listener. Non-target listeners need only t's approval. The collision is then
            // delivered to the other entity, with this one passed as the argument.
            if (!(e instanceof Target) || ((Target)e).canCollideWith(t)) {
                if (t.canCollideWith(e)) {
                        e.collisionSphereEntity(me);
                }
            }
        }
    }

}
