package mechanics.editor;

/**
 * A placeable object that runs from its edited state: start() is called when play begins (map
 * spawn, checkpoint load, leaving the editor), reset() when the editor takes over again.
 */
public interface StartResettable extends Placeable {
	void start();
	void reset();
}
