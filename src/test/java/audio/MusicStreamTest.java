/*
 * Checks that the music streams return signed 16-bit PCM. An Ogg Vorbis resource is decoded twice,
 * once through OggMusicStream and once through the lower-level OggInputStream, and a WAV file
 * written on the fly is read back through WavMusicStream. readAll drains each stream and checks
 * that every read returns whole frames. The lossy Ogg output is judged by its length, how alike
 * its channels are and its loudness; the WAV output must match byte for byte.
 */
package audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MusicStreamTest {

	/**
	 * tone440.ogg: 0.5 s of a 440 Hz sine, amplitude 12000, the same on both channels, 22050 Hz
	 * stereo, encoded with oggenc -q 0 (vorbis-tools).
	 */
	private static final String OGG_RESOURCE = "/audio/tone440.ogg";
	/**
	 * 0.5 s at 22050 Hz gives 11025 frames; at 4 bytes a frame the decoded PCM is 44100 bytes.
	 */
	private static final int OGG_FRAMES = 11025;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void oggMusicStreamDecodesToPcm() throws Exception {
		MusicStream stream = new OggMusicStream(oggFile());
		AudioFormat format = stream.getFormat();
		assertEquals(AudioFormat.Encoding.PCM_SIGNED, format.getEncoding());
		assertEquals(22050f, format.getSampleRate(), 0f);
		assertEquals(2, format.getChannels());
		assertEquals(16, format.getSampleSizeInBits());
		assertEquals(4, format.getFrameSize());
		assertFalse(format.isBigEndian());

		byte[] pcm = readAll(stream, format.getFrameSize());
		stream.close();
		assertEquals(OGG_FRAMES * 4, pcm.length);

		// A lossy copy of the tone: both channels alike, and about as loud as the sine
		// (RMS 12000 / sqrt 2).
		double sum = 0;
		for (int i = 0; i < pcm.length; i += 4) {
			short left = sample(pcm, i), right = sample(pcm, i + 2);
			// Vorbis is lossy, so the two channels need only lie within 200 of each other rather
			// than be equal.
			assertTrue(Math.abs(left - right) < 200);
			sum += (double) left * left;
		}
		double rms = Math.sqrt(sum / OGG_FRAMES);
		// A sine of peak 12000 has an RMS of about 8485; the tolerance of 1000 absorbs the
		// encoder's loss.
		assertEquals(12000 / Math.sqrt(2), rms, 1000);
	}

	@Test
	public void oggInputStreamReportsFormat() throws Exception {
		OggInputStream in = new OggInputStream(new FileInputStream(oggFile()));
		assertEquals(OggInputStream.FORMAT_STEREO16, in.getFormat());
		assertEquals(22050, in.getRate());
		byte[] buf = new byte[4096];
		int total = 0, n;
		while ((n = in.read(buf, 0, buf.length)) != -1) {
			total += n;
		}
		assertEquals(OGG_FRAMES * 4, total);
		assertEquals(-1, in.read());
		in.close();
	}

	@Test
	public void wavMusicStreamReadsPcm() throws Exception {
		AudioFormat written = new AudioFormat(11025f, 16, 1, true, false);
		int frames = 3000;
		byte[] pcm = new byte[frames * 2];
		for (int i = 0; i < frames; i++) {
			// A 300 Hz sine with a peak of 8000 stays well inside the short range, so the cast
			// never wraps.
			short value = (short) (8000 * Math.sin(2 * Math.PI * 300 * i / 11025.0));
			// Low byte first, to match the little-endian format declared above.
			pcm[2 * i] = (byte) value;
			pcm[2 * i + 1] = (byte) (value >> 8);
		}
		File wav = folder.newFile("tone.wav");
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), written, frames), AudioFileFormat.Type.WAVE,
				wav);

		MusicStream stream = new WavMusicStream(wav);
		AudioFormat format = stream.getFormat();
		assertTrue(format.matches(written));
		assertEquals(2, format.getFrameSize());

		byte[] read = readAll(stream, format.getFrameSize());
		stream.close();
		// WAV is lossless, so the bytes read back must equal the ones written.
		assertArrayEquals(pcm, read);
	}

	private File oggFile() throws Exception {
		// new File(URI) accepts only a file: URI, so the resource must lie on the filesystem and
		// not inside a jar.
		return new File(getClass().getResource(OGG_RESOURCE).toURI());
	}

	/** Reads as MusicState does, checking that every read is made of whole frames. */
	private static byte[] readAll(MusicStream stream, int frameSize) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Not a multiple of the frame size.
		byte[] buf = new byte[1001];
		int n;
		while ((n = stream.read(buf, 0, buf.length)) >= 0) {
			assertEquals(0, n % frameSize);
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	private static short sample(byte[] pcm, int i) {
		// The low byte is masked to stop sign extension, and the high byte keeps its sign. For
		// example, bytes 0x30 and 0xD8 give 0xD830, which is -10192.
		return (short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8));
	}
}
