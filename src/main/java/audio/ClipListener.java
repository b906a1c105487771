package audio;

/**
 * Told when a {@link Clip} is explicitly played, paused or stopped.
 */
public interface ClipListener {

	/**
	 * @param newState {@link Clip#PLAYING}, {@link Clip#PAUSED} or {@link Clip#STOPPED}
	 */
	void explicitStateChange(Clip clip, byte newState);
}
