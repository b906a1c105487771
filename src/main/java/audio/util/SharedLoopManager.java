/*
 * Mixes looping sound clips that many entities share. A class is first registered with clip names,
 * then its instances join the updater lists of those clips; entity destruction and revival remove
 * and re-add them through the listener callbacks. Each step rebuilds every clip's volume and
 * frequency from the updaters whose section mask overlaps the world's, then starts, stops or
 * updates the clip.
 */
package audio.util;

import audio.Audio;

import game.Entity;
import game.environment.World;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TreeMap;

import mechanics.Destructible;
import mechanics.DestructionListener;

/**
 * The single constant makes the manager a singleton that holds all registrations.
 */
public enum SharedLoopManager implements DestructionListener {
    me;

    private static final String NAME = "Loop Manager";
    private static final boolean DEBUG = true;
    /**
     * The on threshold sits above the off threshold, so a volume of 0.06 keeps a playing clip
     * playing and a stopped clip stopped.
     */
    public static final float DEFAULT_OFF_THRESHOLD = 0.05f;
    public static final float DEFAULT_ON_THRESHOLD = 0.075f;

    /**
     * Volume and frequency are public so that updaters can write this step's values into them.
     */
    public class ClipSettings {
        public final String clipName;
        private ArrayList<LoopUpdater> updaters;

        public double volume;
        public double frequency;
        private double onThreshold;
        private double offThreshold;
        private boolean isPlaying;

        private ClipSettings(String clipName, double onThreshold, double offThreshold) {
            this.clipName = clipName;
            this.onThreshold = onThreshold;
            this.offThreshold = offThreshold;
            this.updaters = new ArrayList<LoopUpdater>();

            this.volume = 0;
            this.frequency = 1;
            this.isPlaying = false;
        }
    }

    public interface LoopUpdater extends Destructible {
        public long getSectionMask();

        public void updateLoop(ClipSettings toUpdate, boolean first);
    }

    /**
     * Keys are exact runtime classes, because instances are looked up by getClass(), so a subclass
     * needs its own registration.
     */
    private HashMap<Class<? extends LoopUpdater>, HashSet<String>> registeredClasses;
    private TreeMap<String, ClipSettings> registeredLoops;

    private SharedLoopManager() {
        registeredClasses = new HashMap<Class<? extends LoopUpdater>, HashSet<String>>();
        registeredLoops = new TreeMap<String, ClipSettings>();
    }

    public void registerSharedLoop(Class<? extends LoopUpdater> updaterClass, String clipName) {
        this.registerSharedLoop(updaterClass, clipName, DEFAULT_ON_THRESHOLD, DEFAULT_OFF_THRESHOLD);
    }

    public void registerSharedLoop(Class<? extends LoopUpdater> updaterClass, String clipName, float onThreshold,
            float offThreshold) {
        HashSet<String> clipList = this.registeredClasses.get(updaterClass);
        if (clipList == null) {
            clipList = new HashSet<String>();
            this.registeredClasses.put(updaterClass, clipList);
        }
        clipList.add(clipName);
        // A clip already registered by another class reuses its existing settings, and the
        // thresholds given here are ignored.
        ClipSettings s = this.registeredLoops.get(clipName);
        if (s == null) {
            this.registeredLoops.put(clipName, new ClipSettings(clipName, onThreshold, offThreshold));
            if (DEBUG)
                System.out.println(NAME + ": " + updaterClass.getSimpleName() + " associated with " + clipName);
        }
    }

    public void addInstance(LoopUpdater instance) {

        // The listener is attached only to live instances.
        if (!instance.isDestroyed())
            instance.addDestructionListener(this);
        // The instance's class must have been registered first, or clipList is null and the loop
        // throws NullPointerException.
        HashSet<String> clipList = this.registeredClasses.get(instance.getClass());
        for (String c : clipList) {
            ClipSettings s = this.registeredLoops.get(c);
            s.updaters.add(instance);
        }
        if (DEBUG)
            System.out.println(NAME + ": " + instance + " added");
    }

    public void removeInstance(LoopUpdater instance) {
        if (!instance.isDestroyed())
            instance.removeDestructionListener(this);
        HashSet<String> clipList = this.registeredClasses.get(instance.getClass());
        for (String c : clipList) {
            ClipSettings s = this.registeredLoops.get(c);

            // Removing an updater that is not in the list leaves it unchanged.
            s.updaters.remove(instance);
        }
        if (DEBUG)
            System.out.println(NAME + ": " + instance + " removed");
    }

    public void step() {
        for (ClipSettings s : this.registeredLoops.values()) {
            // Resetting first means only this step's updaters shape the result; with none
            // matching, volume 0 falls under the off threshold.
            s.volume = 0;
            s.frequency = 1;
            boolean first = true;
            for (LoopUpdater u : s.updaters) {
                // Any shared bit between the two masks counts as a match, and first is true only
                // for the first matching updater.
                if ((u.getSectionMask() & World.me.getSectionMask()) != 0) {
                    u.updateLoop(s, first);
                    first = false;
                }
            }
            if (s.isPlaying && s.volume < s.offThreshold) {
                Audio.stop(s.clipName);
                s.isPlaying = false;
                if (DEBUG)
                    System.out.println(NAME + ": " + s.clipName + " stopped");
            } else if (!s.isPlaying && s.volume > s.onThreshold) {
                Audio.loop(s.clipName, null, s.volume, null,
                        s.frequency);
                s.isPlaying = true;
                if (DEBUG)
                    System.out.println(NAME + ": " + s.clipName + " started");
            } else {
                // Between the thresholds, only a clip that is already playing gets its volume and
                // frequency pushed.
                if (s.isPlaying) {
                    Audio.update(s.clipName, null, s.volume, null,
                            s.frequency);
                }
            }
        }

    }

    @Override
    public void instanceDestroyed(Entity e) {
        // The cast requires that only LoopUpdater entities register this listener.
        removeInstance((LoopUpdater) e);
    }

    @Override
    public void instanceRevived(Entity e) {
        addInstance((LoopUpdater) e);
    }
}
