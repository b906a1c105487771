package audio;

import java.util.HashSet;
import java.util.Iterator;

import util.V3D;

/**
 * A named sound. {@link ClipListener}s can be added to be told about explicit changes of the
 * playing state.
 */
public abstract class Clip {

    public final static byte STOPPED = 0;

    public final static byte PLAYING = 1;

    public final static byte PAUSED = -1;

    /** Clip flag: keep the PCM data so that {@link #getData()} can return it. */
    public final static int EXPOSE_ARRAY = Audio.FLAG_EXPOSE_ARRAY;

    /** Clip flag: no reverb or other effects, and not changed by the global volume and frequency. */
    public final static int EFFECTLESS = Audio.FLAG_EFFECTLESS;

    /**
     * Created on the first addClipListener; null means there are no listeners.
     */
    private HashSet<ClipListener> listeners = null;

    public final String name;

    public Clip(String name) {
        this.name = name;
    }

    public void addClipListener(ClipListener l) {
        if (listeners == null) {
            listeners = new HashSet<ClipListener>();
        }
        // A HashSet holds each listener once, however often it is added.
        listeners.add(l);
    }

    public boolean removeClipListener(ClipListener l) {
        if (listeners == null) {
            return false;
        }

        return listeners.remove(l);
    }

    /**
     * Listeners are called in unspecified order on the calling thread. Adding or removing a
     * listener from inside the callback makes the HashSet iterator throw
     * ConcurrentModificationException.
     */
    protected void fireEvents(byte newState) {
        if (listeners != null) {
            Iterator<ClipListener> listenerIterator = listeners.iterator();
            while (listenerIterator.hasNext()) {
                ClipListener currentListener = listenerIterator.next();
                currentListener.explicitStateChange(this, newState);
            }
        }
    }

    @Override
    public abstract Clip clone();

    public abstract void play();

    public abstract void loop();

    public abstract void pause();

    public abstract void stop();

    public abstract void setSpeed(V3D speed, double frequency);

    public abstract void setPosition(V3D pos, double vol);

    public abstract void setLooping(boolean b);

    public abstract float getMillisecondLength();

    /**
     * Dispose clip, freeing associated resources.
     */
    public abstract void dispose();

    /** Is this a clone, and therefore should not be deleted */
    public abstract boolean isClone();

    public abstract int getFrameRate();

    public abstract int getChannels();

    public abstract int getBitsPerSample();

    public abstract boolean isEffectless();

    /**
     * Returns the audio data for this {@link Clip}.
     * @throws UnsupportedOperationException if the data is not available
     */
    public abstract byte[] getData() throws UnsupportedOperationException;

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + name + ")";
    }

    public abstract V3D getSpeed();

    public abstract double getFrequency();

    public abstract V3D getPosition();

    public abstract double getGain();
}
