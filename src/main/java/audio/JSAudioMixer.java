/*
 * Mixes every playing clip into one stereo 16-bit little-endian stream on its own daemon thread,
 * adds a three-tap echo per channel, and writes each block to a Java Sound output line. Client
 * threads do not change playback state directly: they enqueue Event objects, and the mixer runs
 * all queued events at the start of each block in pollEvents. Playing clips form a doubly linked
 * list through listNext/listPrev headed by listFirst; playNow pushes onto the head and haltNow
 * unlinks. Each call to write fills one block of a circular int buffer, and the older blocks serve
 * as the echo history.
 */
package audio;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.CountDownLatch;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

import util.V3D;

public class JSAudioMixer extends Thread {
	/**
	 * A plain LinkedList, so enqueue and pollEvents are both synchronized on the mixer to keep
	 * client offers and mixer polls from racing.
	 */
	Queue<Event> eventQueue;
	SourceDataLine line;
	AudioFormat format;
	long totalBufferFrames;
	/**
	 * frameLag is the number of stereo frames mixed per block, derived from bufByteSize in the
	 * constructor.
	 */
	int bufByteSize, frameLag, frameRate, bitsPerSample, channels;
	/**
	 * Multiplied into every clip's derived gain and rate unless the clip is effectless.
	 */
	float globalFrequency, globalVolume;

	/**
	 * execute runs on the mixer thread inside pollEvents while the mixer's monitor is held.
	 */
	public abstract class Event {
		abstract void execute();
	}

	public class Play extends Event {
		private final JSClip clip;

		public Play(JSClip clip) {
			this.clip = clip;
		}

		void execute() {
			playNow(clip);
		}
	}

	public class SetLooping extends Event {

		private final JSClip clip;
		private final boolean looping;

		public SetLooping(JSClip clip, boolean looping) {
			this.clip = clip;
			this.looping = looping;
		}

		void execute() {
			clip.isLooping = looping;
		}

	}

	public class Halt extends Event {
		private final JSClip clip;
		private final boolean pause;

		public Halt(JSClip clip, boolean pause) {
			this.clip = clip;
			this.pause = pause;
		}

		void execute() {
			haltNow(clip, pause);
		}
	}

	public class Speed extends Event {
		private final JSClip clip;
		private final V3D velocity;
		private final double frequency;

		public Speed(JSClip clip, V3D velocity, double pitch) {
			this.clip = clip;
			this.velocity = velocity;
			this.frequency = pitch;
		}

		void execute() {
			clip.velocity = velocity;
			// pitch is relative to the clip's own rate: a 22050 Hz clip on a 44100 Hz mixer has
			// stdFrequency 0.5, so pitch 2 gives frequency 1.0, one source frame per output frame.
			clip.frequency = clip.stdFrequency * frequency;
			updateFrequency(clip);
		}
	}

	public class Position extends Event {
		private final JSClip clip;
		private final V3D position;
		private final double gain;

		public Position(JSClip clip, V3D position, double gain) {
			this.clip = clip;
			this.position = position;
			this.gain = gain;
		}

		void execute() {
			clip.position = position;
			clip.gain = gain;
			updateVolume(clip);
		}
	}

	public class HaltAll extends Event {
		private final ArrayList<Clip> allClips;
		private final CountDownLatch latch;
		private final boolean pause;

		public HaltAll(ArrayList<Clip> allClips, CountDownLatch latch,
				boolean pause) {
			this.allClips = allClips;
			this.latch = latch;
			this.pause = pause;
		}

		void execute() {
			synchronized (allClips) {
				for (JSClip c = listFirst; c != null;) {
					allClips.add(c);
					// next is read before haltNow because haltNow clears listNext.
					JSClip next = c.listNext;
					haltNow(c, pause);
					c = next;
				}
			}
			// Counted down after the list is filled, so a thread awaiting the latch sees every
			// clip that was halted.
			latch.countDown();
		}
	}

	public class Camera extends Event {
		private final V3D pos, y, speed;

		public Camera(V3D pos, V3D y, V3D speed) {
			this.pos = pos;
			this.y = y;
			this.speed = speed;
		}

		void execute() {
			// Copies into the existing vectors, so the caller's vectors are not held.
			camPos.set(pos);
			camY.set(y);
			camSpeed.set(speed);
			// update changed clips
			for (JSClip c = listFirst; c != null; c = c.listNext) {
				if (c.position != null) {
					if (c.position != null)
						updatePosition(c);
					// Reached only for clips with a position, so updatePosition has just refreshed
					// the sl that updateDoppler needs.
					if (c.velocity != null)
						updateDoppler(c);
				}
			}
		}
	}

	public class GlobalGain extends Event {

		private final float gain;

		public GlobalGain(float gain) {
			super();
			this.gain = gain;
		}

		void execute() {
			// Skips the pass when the value is unchanged; otherwise only clips currently in the
			// active list get their gain recomputed.
			if (globalVolume != gain) {
				globalVolume = gain;
				for (JSClip c = listFirst; c != null; c = c.listNext) {
					updateVolume(c);
				}
			}
		}

	}

	public class GlobalFrequency extends Event {

		private final float frequency;

		public GlobalFrequency(float frequency) {
			super();
			this.frequency = frequency;
		}

		void execute() {
			if (globalFrequency != this.frequency) {
				globalFrequency = this.frequency;
				for (JSClip c = listFirst; c != null; c = c.listNext) {
					updateFrequency(c);
				}
			}
		}

	}

	/* 3D positional audio stuff */
	private V3D camPos = new V3D();
	private V3D camY = new V3D(); // y axis of camera
	private V3D camSpeed = new V3D();

	/* Reverberation stuff */
	private final int MAX_DELAY_MS = 500;
	/**
	 * Holds nOldBuffers + 1 blocks of bufLength interleaved samples; the current block is written
	 * while earlier blocks are read as echo taps.
	 */
	private final int[] buf; // circular buffer
	private int currentBufIndex;
	private final int nOldBuffers, bufLength;
	/**
	 * volatile because setReverb writes these from other threads while write reads them once per
	 * block.
	 */
	private volatile float reverbSize, reverbDecay;

	/* General stuff */
	private JSClip listFirst; // linked list all active clips
	/**
	 * A field rather than a local so haltNow can move it to the successor when it unlinks the clip
	 * being mixed.
	 */
	private JSClip currentClip; // what we are on currently

	public JSAudioMixer(int sampleRate, int audioBuffer)
			throws LineUnavailableException {
		this.frameRate = sampleRate;
		this.bitsPerSample = 16;
		this.channels = 2; // stereo!
		eventQueue = new LinkedList<Event>();
		listFirst = null;
		format = new AudioFormat(sampleRate, bitsPerSample, 2, true, false);
		line = AudioSystem.getSourceDataLine(format);
		// audioBuffer is in KiB: 4 gives 4096 bytes, so frameLag = 4096 * 8 / 16 / 2 = 1024
		// frames.
		bufByteSize = 1024 * audioBuffer;
		frameLag = (bufByteSize * 8 / bitsPerSample / channels);// frame of
																// latency
		int MAX_DELAY_FRAMES = (int) Math.ceil(MAX_DELAY_MS * sampleRate
				/ 1000d);
		// At 44100 Hz, 500 ms is 22050 frames; 22050 / 1024 = 21, plus 1 gives 22 history blocks,
		// so buf holds 23 * 2048 ints.
		nOldBuffers = 1 + MAX_DELAY_FRAMES / frameLag;
		bufLength = frameLag * channels;

		buf = new int[bufLength * (nOldBuffers + 1)];
		currentBufIndex = 0;

		reverbSize = 1.0f;
		reverbDecay = 0.0f;
		globalFrequency = 1.0f;
		globalVolume = 1.0f;
		// The line buffer equals one block, so the blocking line.write paces the mixer to
		// playback.
		line.open(format, bufByteSize);
		line.start();
		totalBufferFrames = 0;
		setDaemon(true);
		start();
	}

	@Override
	public void run() {
		// Never exits; each pass blocks in line.write.
		while (true)
			write();
	}

	/* Stuff to take care of events */

	synchronized void pollEvents() {
		Event e;
		// Runs events in FIFO order until the queue is empty.
		while ((e = eventQueue.poll()) != null)
			e.execute();
	}

	/** Write current frame, mix sounds, etc... */
	private void write() {
		int frames = (int) (frameLag);
		pollEvents();

		// time to write the data in range [currentBufIndex,
		// currentBufEndIndex)
		int currentBufEndIndex = currentBufIndex + bufLength;

		// temp values
		float size = reverbSize;
		float decay = reverbDecay;
		// Each tap points size * ms back in time; at 44100 Hz with size 1, (int)(85.600006 *
		// 44100) / 1000 = 3774 frames, 7548 ints. Adding buf.length before the modulo keeps the
		// index non-negative.
		int ldelay0 = (currentBufIndex + buf.length - channels
				* (((int) (size * 85.600006f * frameRate) / 1000))) % buf.length;
		int rdelay0 = (currentBufIndex + buf.length - channels
				* (((int) (size * 88.05f * frameRate) / 1000))) % buf.length;
		float decay0 = decay / 9f;
		int ldelay1 = (currentBufIndex + buf.length - channels
				* (((int) (size * 305.59998f * frameRate) / 1000))) % buf.length;
		int rdelay1 = (currentBufIndex + buf.length - channels
				* (((int) (size * 325.6f * frameRate) / 1000))) % buf.length;
		float decay1 = decay / 8f;
		int ldelay2 = (currentBufIndex + buf.length - channels
				* (((int) (size * 500f * frameRate) / 1000))) % buf.length;
		int rdelay2 = (currentBufIndex + buf.length - channels
				* (((int) (size * 490.65f * frameRate) / 1000))) % buf.length;
		float decay2 = decay / 15f;
		// write all sound data to serialized buffer
		for (int i = currentBufIndex; i < currentBufEndIndex;) {
			// Zeroed first because the slot still holds the sample from one full buffer cycle ago.
			buf[i] = 0;
			buf[i + 1] = 0;
			for (currentClip = listFirst; currentClip != null;) {
				byte[] add = currentClip.dataArray;
				// currentFramePos is truncated, so fractional rates repeat or skip frames; for
				// 16-bit stereo, frame 10.7 reads bytes from offset 40.
				int pos = (currentClip.bitsPerSample / 8 * currentClip.channels)
						* (int) (currentClip.currentFramePos);
				int value;
				if (currentClip.bitsPerSample == 16) {
					// Samples are little-endian, so the high byte is the second one.
					value = joinShort(add[pos + 1], add[pos]);
				} else { // Must be 8 bit
					// Unsigned 8-bit is shifted into signed 16-bit range: 0 becomes -32768, 128
					// becomes 0.
					value = ((((int) add[pos]) & 255) << 8) - 32768;
				}
				// A positive pan only attenuates the left side: fPan 0.5 halves the left and
				// leaves the right at full gain.
				buf[i] += (int) (currentClip.fGain
						* value
						* (currentClip.fPan > 0 ? (1 - currentClip.fPan) : 1));

				// mono clips reuse the left value for the right channel
				if (currentClip.channels == 2) {
					if (currentClip.bitsPerSample == 16) { // right channel
						value = joinShort(add[pos + 3], add[pos + 2]);
					} else { // Must be 8 bit
						value = ((((int) add[pos + 1]) & 255) << 8) - 32768;
					}
				}
				buf[i + 1] += (int) (currentClip.fGain
						* value
						* (currentClip.fPan > 0 ? 1 : (1 + currentClip.fPan)));
				// Advances by the derived rate, so a rate of 0.5 holds each source frame for two
				// output frames.
				currentClip.currentFramePos = (currentClip.currentFramePos + currentClip.fFrequency);

				/* Must be playing to be in the audio mixer list */
				assert (currentClip.state == 1) : "Sound cannot be in list after being stopped!";

				if (currentClip.currentFramePos >= currentClip.numFrames) {
					/* Sound finished -- restart if looping else kill */
					if (currentClip.isLooping) {
						currentClip.currentFramePos = 0;
						// update the clip
						currentClip = currentClip.listNext;
					} else {
						// The clip is saved because haltNow moves currentClip on to its successor.
						JSClip s = currentClip;
						// automatically updates currentClip
						haltNow(currentClip, false);
						JavaSoundStopListener l = s.getStopListener();
						if (l != null)
							l.endOfClip(this, s);
					}
				} else
					currentClip = currentClip.listNext;
			}
			// reverb
			buf[i] += (int) (buf[ldelay0] * decay0
					+ buf[ldelay1] * decay1 + buf[ldelay2] * decay2);
			buf[i + 1] += (int) (buf[rdelay0 + 1] * decay0
					+ buf[rdelay1 + 1] * decay1 + buf[rdelay2 + 1] * decay2);

			// Clamped to 16-bit range; the clamped value is also what later taps read back.
			if (buf[i] > Short.MAX_VALUE)
				buf[i] = Short.MAX_VALUE;
			if (buf[i] < Short.MIN_VALUE)
				buf[i] = Short.MIN_VALUE;
			if (buf[i + 1] > Short.MAX_VALUE)
				buf[i + 1] = Short.MAX_VALUE;
			if (buf[i + 1] < Short.MIN_VALUE)
				buf[i + 1] = Short.MIN_VALUE;
			i += channels;

			// update reverb echo stuff
			ldelay0 = (ldelay0 + channels) % buf.length;
			rdelay0 = (rdelay0 + channels) % buf.length;
			ldelay1 = (ldelay1 + channels) % buf.length;
			rdelay1 = (rdelay1 + channels) % buf.length;
			ldelay2 = (ldelay2 + channels) % buf.length;
			rdelay2 = (rdelay2 + channels) % buf.length;
		}
		totalBufferFrames += frames;
		// convert to little-endian 16 bit samples
		byte[] bytes = new byte[bufLength * 2];
		for (int i = 0; i < bufLength; i++) {
			// Takes the low byte, then the high byte, of the clamped two's-complement value.
			bytes[i * 2] = (byte) ((buf[currentBufIndex + i] & 0x000000FF));
			bytes[i * 2 + 1] = (byte) ((buf[currentBufIndex + i] & 0x0000FF00) >> 8);
		}

		// buf.length is a multiple of bufLength, so after the last block the end index equals
		// buf.length and this wraps to 0.
		currentBufIndex = currentBufEndIndex % buf.length;

		line.write(bytes, 0, bytes.length);

		return;
	}

	private void playNow(JSClip s) {
		// A paused clip resumes where it stopped; a stopped or already playing clip restarts from
		// frame 0, and a playing one is not linked a second time.
		if (s.state != -1) // not paused
			s.currentFramePos = 0;
		if (s.state != 1) { // not playing
			s.state = 1;
			if (listFirst != null)
				listFirst.listPrev = s;
			s.listNext = listFirst;
			listFirst = s;
		}
	}

	private void haltNow(JSClip clip, boolean pause) {
		// Only a playing clip can become paused; pausing a stopped clip leaves it stopped, and
		// stopping a paused clip makes the next play start over.
		boolean playing = clip.state == 1;
		if (pause && playing)
			clip.state = -1; // paused
		else
			clip.state = 0; // stopped
		// Only playing clips are in the list, so only they are unlinked.
		if (playing) {
			// remove it from the list
			if (clip == listFirst) {
				listFirst = clip.listNext;
				if (listFirst != null)
					listFirst.listPrev = null;
			} else {
				if (clip.listPrev != null)
					clip.listPrev.listNext = clip.listNext;
				if (clip.listNext != null)
					clip.listNext.listPrev = clip.listPrev;
			}
			JSClip r = clip.listNext;
			clip.listNext = null;
			clip.listPrev = null;
			// Lets the mixing loop in write continue with the successor without skipping a clip.
			if (currentClip == clip)
				currentClip = r;
		}
	}

	/* 3D positional audio helper functions */

	private void updateVolume(JSClip clip) {
		// Without a position the clip is centred and uses its plain gain.
		if (clip.position == null) {
			clip.sl = null;
			if (clip.isEffectless()) {
				clip.fGain = clip.gain;
			} else {
				clip.fGain = clip.gain * globalVolume;
			}
			clip.fPan = 0;
		} else
			updatePosition(clip);
	}

	private void updatePosition(JSClip clip) {
		// unit vector from the clip towards the camera
		clip.sl = camPos.clone();
		clip.sl.p[0] -= clip.position.p[0];
		clip.sl.p[1] -= clip.position.p[1];
		clip.sl.p[2] -= clip.position.p[2];
		double len = Math.sqrt(clip.sl.p[0] * clip.sl.p[0] + clip.sl.p[1]
				* clip.sl.p[1] + clip.sl.p[2] * clip.sl.p[2]);
		if (Math.abs(len) < 0.0001) {
			clip.sl.p[0] = 0;
			clip.sl.p[1] = 0;
			clip.sl.p[2] = 1;
		} else {
			clip.sl.p[0] /= len;
			clip.sl.p[1] /= len;
			clip.sl.p[2] /= len;
		}

		clip.fGain = Audio.getAttenuation(clip.position, clip.gain, camPos);
		// The pan is the dot product of that direction with the camera's y axis, scaled by 0.75.
		double sldy = clip.sl.p[0] * camY.p[0] + clip.sl.p[1] * camY.p[1]
				+ clip.sl.p[2] * camY.p[2];
		clip.fPan = sldy * 0.75;
		if (!clip.isEffectless())
			clip.fGain *= globalVolume;

	}

	private void updateFrequency(JSClip clip) {
		if (clip.velocity == null) {
			if (clip.isEffectless()) {
				clip.fFrequency = clip.frequency;
			} else
				clip.fFrequency = clip.frequency * globalFrequency;
		} else
			updateDoppler(clip);
	}

	private void updateDoppler(JSClip clip) {
		// sl is set by updatePosition, so a clip with velocity but no position keeps its old rate.
		if (clip.sl == null)
			System.err.println("Warning: " + clip + " has velocity but no position...");
		else {
			// vss is the camera's speed along sl and vls the source's; a source approaching at a
			// tenth of the speed of sound gives a factor of 1 / 0.9, about 1.11.
			double vss = clip.sl.p[0] * camSpeed.p[0] + clip.sl.p[1] * camSpeed.p[1] + clip.sl.p[2] * camSpeed.p[2];
			double vls = clip.sl.p[0] * clip.velocity.p[0] + clip.sl.p[1] * clip.velocity.p[1] + clip.sl.p[2] * clip.velocity.p[2];

			// Clamped just below the speed of sound so the divisor stays positive, and the result
			// is kept at least 0.0001.
			vss = Math.min(vss, Audio.SPEED_OF_SOUND - 0.0001);
			vls = Math.min(vls, Audio.SPEED_OF_SOUND - 0.0001);

			clip.fFrequency = Math.max(0.0001, clip.frequency * (Audio.SPEED_OF_SOUND - vss) / (Audio.SPEED_OF_SOUND - vls));
			if (!clip.isEffectless())
				clip.fFrequency *= globalFrequency;
		}
	}

	/* More Little Helper Functions */

	public static short joinShort(byte msb, byte lsb) {
		// Masks stop sign extension: msb 0x12 and lsb 0x34 give 0x1234.
		return (short) (((msb & 0x00ff) << 8) | (lsb & 0x00ff));
	}

	/* Methods used by clips to interface with me */
	public synchronized void enqueue(Event event) {
		eventQueue.offer(event);
	}

	/**
	 * Writes the volatile fields directly rather than through the queue; write picks them up at
	 * the next block.
	 */
	public synchronized void setReverb(float size, float intensity) {
		this.reverbSize = size;
		this.reverbDecay = intensity;
	}

	public synchronized void setGlobalFrequency(float f) {
		// Queued so the change and its per-clip updates take effect between blocks.
		enqueue(new GlobalFrequency(f));
	}
}
