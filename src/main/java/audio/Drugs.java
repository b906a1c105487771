package audio;

import util.V3D;

/**
 * Notified of every sound started through {@link Audio#play}.
 */
public interface Drugs {

    /**
     * Called for each play request before the clip is looked up, including names with no clip.
     */
    void soundPlaying(String name, V3D pos, double vol, V3D speed, double freq);
}
