package mechanics;

/**
 * Something that can be destroyed and revived, and that tells its listeners when either happens.
 */
public interface Destructible {
	void destroy();
	void revive();
	boolean isDestroyed();
	void addDestructionListener(DestructionListener listener);
	/**
	 * @return Whether the listener was registered.
	 */
	boolean removeDestructionListener(DestructionListener listener);
}
