package audio;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;

/**
 * Streams an Ogg Vorbis file, decoded by {@link OggInputStream} to 16-bit signed little-endian PCM.
 */
public class OggMusicStream extends MusicStream {

	private final OggInputStream in;
	private final AudioFormat format;

	public OggMusicStream(File file) throws IOException {
		in = new OggInputStream(new FileInputStream(file));
		format = new AudioFormat(in.getRate(), 16, in.getFormat(), true, false);
	}

	@Override
	public AudioFormat getFormat() {
		return format;
	}

	@Override
	public int read(byte[] buf, int off, int len) throws IOException {
		// Whole frames only, so each block handed on can be played by itself.
		return in.read(buf, off, len - len % format.getFrameSize());
	}

	@Override
	public void close() throws IOException {
		in.close();
	}
}
