package audio;

import com.jcraft.jogg.Packet;
import com.jcraft.jogg.Page;
import com.jcraft.jogg.StreamState;
import com.jcraft.jogg.SyncState;
import com.jcraft.jorbis.Block;
import com.jcraft.jorbis.Comment;
import com.jcraft.jorbis.DspState;
import com.jcraft.jorbis.Info;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes an Ogg Vorbis stream (JOrbis) and reads it as 16-bit signed little-endian PCM, the
 * channels interleaved. The headers are read by the constructor, so {@link #getFormat()} and
 * {@link #getRate()} are known at once. Only the first logical stream of the file is decoded.
 */
public class OggInputStream extends InputStream {

	/** {@link #getFormat()} of a mono stream. */
	public static final int FORMAT_MONO16 = 1;
	/** {@link #getFormat()} of a stereo stream. */
	public static final int FORMAT_STEREO16 = 2;

	private static final int READ_SIZE = 4096;

	private final InputStream in;

	private final SyncState syncState = new SyncState();
	private final StreamState streamState = new StreamState();
	private final Page page = new Page();
	private final Packet packet = new Packet();
	private final Info info = new Info();
	private final Comment comment = new Comment();
	private final DspState dspState = new DspState();
	private final Block block = new Block(dspState);

	private final float[][][] pcm = new float[1][][];
	private int[] pcmIndex;

	/** Decoded PCM not yet read: bytes pcmPos to pcmLen of pcmBytes. */
	private byte[] pcmBytes = new byte[READ_SIZE * 4];
	private int pcmPos = 0, pcmLen = 0;
	private boolean endOfStream = false;
	/** Frames handed out so far. */
	private long framesDecoded = 0;

	public OggInputStream(InputStream in) throws IOException {
		this.in = in;
		// The caller gets no stream to close when the headers can't be read, so it is closed here.
		try {
			syncState.init();
			if (!readPage()) {
				throw new IOException("Not an Ogg stream");
			}
			streamState.init(page.serialno());
			streamState.pagein(page);
			info.init();
			comment.init();
			// Identification, comment and setup header.
			for (int i = 0; i < 3; i++) {
				if (!readPacket() || info.synthesis_headerin(comment, packet) < 0) {
					throw new IOException("Not an Ogg Vorbis stream, or its headers are damaged");
				}
			}
			dspState.synthesis_init(info);
			block.init(dspState);
			pcmIndex = new int[info.channels];
		} catch (Throwable t) {
			in.close();
			throw t;
		}
	}

	/**
	 * @return the number of interleaved channels: {@link #FORMAT_MONO16} or {@link #FORMAT_STEREO16}
	 *         (both 16 bits a sample)
	 */
	public int getFormat() {
		return info.channels;
	}

	/**
	 * @return the sample rate in Hz
	 */
	public int getRate() {
		return info.rate;
	}

	@Override
	public int read() throws IOException {
		byte[] b = new byte[1];
		return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
	}

	@Override
	public int read(byte[] buf, int off, int len) throws IOException {
		while (pcmPos == pcmLen && !endOfStream) {
			decodePacket();
		}
		if (pcmPos == pcmLen) {
			return -1;
		}
		int n = Math.min(len, pcmLen - pcmPos);
		System.arraycopy(pcmBytes, pcmPos, buf, off, n);
		pcmPos += n;
		return n;
	}

	@Override
	public void close() throws IOException {
		block.clear();
		dspState.clear();
		info.clear();
		streamState.clear();
		syncState.clear();
		in.close();
	}

	/** Decodes the next audio packet into pcmBytes, or sets endOfStream. */
	private void decodePacket() throws IOException {
		pcmPos = 0;
		pcmLen = 0;
		if (!readPacket()) {
			endOfStream = true;
			return;
		}
		// The last packet's granule position is the length of the stream in frames; the decoder
		// pads the final block beyond it, and that padding is dropped.
		long lastFrame = packet.e_o_s != 0 && packet.granulepos >= 0 ? packet.granulepos : Long.MAX_VALUE;
		if (block.synthesis(packet) == 0) {
			dspState.synthesis_blockin(block);
		}
		int available;
		while ((available = dspState.synthesis_pcmout(pcm, pcmIndex)) > 0) {
			int samples = (int) Math.min(available, Math.max(0, lastFrame - framesDecoded));
			framesDecoded += samples;
			int channels = info.channels;
			int needed = pcmLen + samples * channels * 2;
			if (needed > pcmBytes.length) {
				byte[] bigger = new byte[Math.max(needed, pcmBytes.length * 2)];
				System.arraycopy(pcmBytes, 0, bigger, 0, pcmLen);
				pcmBytes = bigger;
			}
			float[][] channelData = pcm[0];
			for (int i = 0; i < samples; i++) {
				for (int c = 0; c < channels; c++) {
					int value = (int) (channelData[c][pcmIndex[c] + i] * 32767f);
					if (value > 32767) {
						value = 32767;
					} else if (value < -32768) {
						value = -32768;
					}
					pcmBytes[pcmLen++] = (byte) value;
					pcmBytes[pcmLen++] = (byte) (value >> 8);
				}
			}
			dspState.synthesis_read(available);
		}
	}

	/** Reads the next packet of the stream. @return false at the end of the input */
	private boolean readPacket() throws IOException {
		while (true) {
			int result = streamState.packetout(packet);
			if (result == 1) {
				return true;
			}
			if (result == 0) {
				if (!readPage()) {
					return false;
				}
				// Pages of other logical streams are refused here and skipped.
				streamState.pagein(page);
			}
			// -1: a gap in the data; the next packet follows.
		}
	}

	/** Reads the next page of the input. @return false at the end of the input */
	private boolean readPage() throws IOException {
		while (true) {
			int result = syncState.pageout(page);
			if (result == 1) {
				return true;
			}
			if (result == 0) {
				int index = syncState.buffer(READ_SIZE);
				int n = in.read(syncState.data, index, READ_SIZE);
				if (n <= 0) {
					return false;
				}
				syncState.wrote(n);
			}
			// -1: bytes skipped to find the next page.
		}
	}
}
