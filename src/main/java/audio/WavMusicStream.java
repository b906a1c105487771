/*
 * Opens a WAV file through AudioSystem in the constructor and passes format queries, reads and
 * close straight to the resulting AudioInputStream.
 */
package audio;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Streams a WAV file through JavaSound.
 */
public class WavMusicStream extends MusicStream {

	/**
	 * Owned by this object: close releases it and reads advance it, so the file can be read
	 * through only once.
	 */
	private final AudioInputStream in;

	public WavMusicStream(File file) throws IOException, UnsupportedAudioFileException {
		in = AudioSystem.getAudioInputStream(file);
	}

	@Override
	public AudioFormat getFormat() {
		return in.getFormat();
	}

	@Override
	public int read(byte[] buf, int off, int len) throws IOException {
		// AudioInputStream reads whole frames only.
		return in.read(buf, off, len);
	}

	@Override
	public void close() throws IOException {
		in.close();
	}
}
