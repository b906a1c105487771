package audio;

import javax.sound.sampled.AudioFormat;

/**
 * The layout of a block of PCM sound data.
 */
public class PCMFormat {

	public final int sampleRate;
	public final int channels;
	public final int bitsPerSample;

	/**
	 * Note the order: rate first, unlike {@link Audio#createClip(byte[], int, int, int, String, int)}.
	 */
	public PCMFormat(int sampleRate, int channels, int bitsPerSample) {
		this.sampleRate = sampleRate;
		this.channels = channels;
		this.bitsPerSample = bitsPerSample;
	}

	public PCMFormat(AudioFormat format) {
		this((int) format.getSampleRate(), format.getChannels(), format.getSampleSizeInBits());
	}

	@Override
	public String toString() {
		return "PCMFormat(" + sampleRate + " Hz, " + channels + " channels, " + bitsPerSample + " bits)";
	}
}
