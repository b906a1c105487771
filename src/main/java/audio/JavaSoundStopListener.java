package audio;

/**
 * Told on the mixer thread when a {@link JSClip} that does not loop has played to its end.
 */
public interface JavaSoundStopListener {

	void endOfClip(JSAudioMixer mixer, JSClip clip);
}
