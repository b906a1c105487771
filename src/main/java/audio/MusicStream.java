package audio;

import java.io.IOException;

import javax.sound.sampled.AudioFormat;

/**
 * A music file read as PCM: 16-bit signed little-endian or 8-bit unsigned, mono or stereo.
 * Subclasses are made by reflection and need a public constructor taking a {@link java.io.File}
 * (see {@link Audio#registerMusicType}).
 */
public abstract class MusicStream {

	public abstract AudioFormat getFormat();

	/**
	 * Reads up to len bytes of PCM, in whole frames.
	 * @return the number of bytes read, or -1 at the end of the stream
	 */
	public abstract int read(byte[] buf, int off, int len) throws IOException;

	public abstract void close() throws IOException;
}
