package settings;

/**
 * A settings object that can store itself, e.g. to its settings file.
 */
public interface Writable{
	public void save();
}
