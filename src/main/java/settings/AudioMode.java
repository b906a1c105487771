package settings;

/**
 * The audio back end: OpenAL (through JOAL) or the software mixer on Java Sound.
 */
public enum AudioMode{
	OpenAL,
	JavaSound
}
