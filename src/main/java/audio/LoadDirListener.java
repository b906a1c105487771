package audio;

/**
 * Told when {@link Audio#loadDirAsync} has loaded a directory.
 */
public interface LoadDirListener {

	/**
	 * @param keys the names of the sounds found in the directory
	 */
	void soundsLoaded(String[] keys);
}
