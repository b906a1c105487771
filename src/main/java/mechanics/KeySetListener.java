package mechanics;

/**
 * Is told about changes of the GlobalKeys key set.
 */
public interface KeySetListener {
	/**
	 * A key was added, or replayed after a reset (see getAddEventsForReset).
	 */
	public void keyAdded(String key);

	/**
	 * The keys were replaced by a saved state.
	 */
	public void keysReset();

	/**
	 * @return whether GlobalKeys.reAddKeys() should announce every present key to this listener
	 * again.
	 */
	public boolean getAddEventsForReset();
}
