/*
 * Contract for a toggleable barrier shape, plus a state helper that containers delegate to. The
 * helper drives a fade-in value (rise), a blinking despawn countdown and a proximity hum. Each
 * update takes the container's surface point for the player's position and scales the hum
 * magnitude by rise and distance; updateLoop feeds that into a shared audio loop.
 * isRegisteredLoopUpdater tracks the container's membership in SharedLoopManager, so adds and
 * removes follow the enabled state without being doubled.
 */
package mechanics;

import audio.Audio;
import audio.util.SharedLoopManager;

import game.Player;

import graphics.HPRF;

import main.Scene;

import mechanics.editor.Linkable;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;
import mechanics.editor.StartResettable;

import util.V3D;

public interface BlockingCurseShape extends Placeable, Linkable, StartResettable, Scaleable, SharedLoopManager.LoopUpdater {

    void despawn();

    void setVisible(boolean visible);

    boolean isVisible();

    void getSurfacePoint(V3D centerPos, V3D result, V3D normal);

    boolean isInternal();

    HPRF getModelCopy();

    boolean isDoubleSided();

    public static class BlockingCurseShapeState {
        
        /**
         * Distance at which the hum reaches zero; the magnitude falls linearly from 1 at the
         * surface.
         */
        public static final double HUM_DIST = 128;
        
        /**
         * Number of updates for rise to go from 0 to 1; at 15, each update adds 1/15.
         */
        public int riseTime = 15;
        
        public final BlockingCurseShape container;
        
        public float rise = 0;
        public float despawning = 0;
        public float humMagnitude = 0;
        public V3D humLocation = new V3D();
        public V3D humNormal = new V3D();
        
        /**
         * update sets this to true and start sets it to false. As a result, enable and despawn
         * stay silent when they are called after start but before the next update.
         */
        public boolean firstStep = true;
        public boolean destroyFlag = false;
        
        public boolean initiallyEnabled;
        public boolean internal;

        public boolean isRegisteredLoopUpdater;
        
        public BlockingCurseShapeState(BlockingCurseShape container, boolean initiallyEnabled, boolean internal) {
            // The hum loop is registered against the container's class rather than the instance.
            SharedLoopManager.me.registerSharedLoop(container.getClass(), "ffHum");
            this.container = container;
            this.initiallyEnabled = initiallyEnabled;
            this.internal = internal;
            if (initiallyEnabled) {
                SharedLoopManager.me.addInstance(container);
            }
            this.isRegisteredLoopUpdater = initiallyEnabled;
        }
        
        public void update() {
            if (container.isVisible()) {
                // Rise advances only while the shape is visible. Clamping it to exactly 1 stops
                // further steps, because the test is rise != 1.
                if (rise != 1) {
                    rise+=1.0f/riseTime;
                    if (rise >= 1) {
                        rise = 1;
                    }
                }
                container.getSurfacePoint(Player.me.pos, humLocation, humNormal);
                // Example: with rise 1 and the surface point 32 units from the player, the
                // magnitude is 1 - 32/128 = 0.75; at 128 units or more it is 0.
                humMagnitude = rise*(float)Math.max(0, 1-(humLocation.distance(Player.me.pos)/HUM_DIST));
            }
            // The countdown starts at 1 and drops 0.25 per update, so it lasts four updates, with
            // visibility blinking with Scene.blink. At zero the container is destroyed if
            // despawn() requested it, or only hidden if disable() did.
            if (despawning != 0) {
                container.setVisible(Scene.blink == 0);
                despawning -= 0.25f;
                if (despawning <= 0) {
                    despawning = 0;
                    if (destroyFlag) {
                        container.destroy();
                    } else {
                        container.setVisible(false);
                    }
                }
            }
            firstStep = true;
        }

        /**
         * isEnabled is false during a countdown, so enabling then cancels the countdown and
         * restarts the fade-in from 0.
         */
        public void enable() {
            if (!isEnabled()) {
                if (firstStep) {
                    Audio.play("laser1", container.getPosition(), 1, null, 0.25);
                }
                despawning = 0;
                rise = 0;
                container.setVisible(true);
                if (!isRegisteredLoopUpdater) {
                    SharedLoopManager.me.addInstance(container);
                }
                isRegisteredLoopUpdater = true;
            }
        }

        public boolean isEnabled() {
            if (container.isVisible() && despawning == 0) {
                return true;
            } else {
                return false;
            }
        }

        public void disable() {
            despawn(false);
        }

        public void despawn() {
            despawn(true);
        }
        
        /**
         * destroyFlag is set here and cleared only by start and reset. Once despawn has been
         * called, a later disable also ends in destroy.
         */
        protected void despawn(boolean destroy) {
            if (destroy) {
                destroyFlag = true;
            }
            if (isEnabled()) {
                if (firstStep) {
                    Audio.play("laser2", container.getPosition(), 1, null, 1);
                }
                despawning = 1;
                // The shape leaves the hum loop at once, while the blink still plays out.
                if (isRegisteredLoopUpdater) {
                    SharedLoopManager.me.removeInstance(container);
                }
                isRegisteredLoopUpdater = false;
            }
        }

        /**
         * Restores the placed initial state: full rise, no countdown, and visibility and loop
         * membership taken from initiallyEnabled.
         */
        public void start() {
            firstStep = false;
            destroyFlag = false;
            despawning = 0;
            rise = 1;
            container.setVisible(initiallyEnabled);
            if (initiallyEnabled && !isRegisteredLoopUpdater) {
                SharedLoopManager.me.addInstance(container);
            } else if (!initiallyEnabled && isRegisteredLoopUpdater) {
                SharedLoopManager.me.removeInstance(container);
            }
            isRegisteredLoopUpdater = initiallyEnabled;
        }

        /**
         * Unlike start, this always shows the shape but leaves it out of the hum loop.
         */
        public void reset() {
            destroyFlag = false;
            despawning = 0;
            rise = 1;
            container.setVisible(true);
            if (isRegisteredLoopUpdater) {
                SharedLoopManager.me.removeInstance(container);
            }
            isRegisteredLoopUpdater = false;
        }

        /**
         * A shape that is blinking out no longer collides.
         */
        public boolean isCollidable() {
            if (container.isVisible() && despawning == 0) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Each instance adds to the shared settings, and the first caller zeroes them. The
         * frequency term 10*(m*(1-m))^2 is 0 at m = 0 and m = 1 and peaks at m = 0.5 with
         * 10*0.0625 = 0.625. The volume adds a third of m.
         */
        public void updateLoop(SharedLoopManager.ClipSettings s, boolean isFirst) {
            if (isFirst) {
                s.frequency = 0;
                s.volume = 0;
            }
            s.frequency+=10*Math.pow(humMagnitude*(1-humMagnitude), 2);
            s.volume+=humMagnitude*0.33f;
        }

    }
    
}
