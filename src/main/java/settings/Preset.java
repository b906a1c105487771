package settings;

/**
 * A named set of default values for a settings class.
 */
public interface Preset<T>{
	/**
	 * Returns a new settings object holding this preset's values.
	 */
	public T getDefaults();
}
