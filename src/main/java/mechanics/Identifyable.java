package mechanics;

public interface Identifyable {
	/**
	 * @return A number unique to this object.
	 */
	long getID();
}
