package audio;

import java.util.ArrayList;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;

/**
 * A subclass of MusicState which implements the abstract methods.
 * The methods which manipulate, set, or poll the stream in any way
 * are synchronized on streamLock for multi-threading reasons.
 * @see MusicState
 */
class JSMusicState extends MusicState implements JavaSoundStopListener {
	
	JSAudio audio;
	
	JSClip currentClip = null;
	ArrayList<JSClip> clips = null;
	/**
	 * clipIndexByFileIndex holds the first clip index of each file. nextClipIndex -1 means nothing
	 * more will play.
	 */
	int currentFileIndex = -1, clipIndexByFileIndex[], nextClipIndex = 0;
	boolean loaded = false;
	int channels, bitsPerSample, sampleRate;
	double playbackVolume, playbackFrequency;

	JSMusicState(JSAudio audio, String[] sequence, int loopIndex, double volume, double frequency) {
		super(sequence, loopIndex, volume, frequency);
		clipIndexByFileIndex = new int[sequence.length];
		this.audio = audio;
	}

	void step() {
		super.step();
		if (!isPlaying)
			return;
		boolean isStopped;
		synchronized (streamLock) {
			// Read under the lock because endOfClip changes it on the mixer thread.
			isStopped = currentClip == null;
		}
		if (isStopped) {
			// music finished!
			if (!poll()) {
				stopImmediately();
			}
		}
	}

	private boolean poll() {
		synchronized (streamLock) {
			if (nextClipIndex == -1) {
				return false;
			}
			if (currentClip != null) {
				currentClip.removeClipListener(this);
				currentClip.setStopListener(null);
				currentClip = null;
			}
			// If the next clip isn't buffered yet, currentClip stays null and true is returned, so
			// step tries again.
			if (clips.size() > nextClipIndex) {
				currentClip = clips.get(nextClipIndex);
				currentClip.setStopListener(this);
				currentClip.addClipListener(this);
				currentClip.setPosition(null, playbackVolume);
				currentClip.setSpeed(null, playbackFrequency);
				currentClip.play();

				nextClipIndex++;
			}
			// The index wraps only after loading completes, since more clips may still arrive; also
			// when the last clip had already been played before it did.
			if (nextClipIndex >= clips.size() && loaded) {
				// what happens once we reach the end of current clips?
				if (loopIndex == -1)
					nextClipIndex = -1;
				else if (loopIndex == -2)
					// the "start point" is the last fileIndex
					nextClipIndex = clipIndexByFileIndex[clipIndexByFileIndex.length - 1];
				else
					nextClipIndex = loopIndex == -1 ? -1
							: clipIndexByFileIndex[loopIndex];
			}
			return true;
		}
	}

	void stopAndDispose() {
		synchronized (streamLock) {
			if (currentClip != null) {
				currentClip.removeClipListener(this);
				currentClip.setStopListener(null); // safety
				currentClip.stop();
				currentClip = null;
			}
			for (JSClip c : clips)
				c.dispose();
		}
	}

	void setFormat(AudioFormat format) {
		synchronized (streamLock) {
			this.sampleRate = (int) format.getSampleRate();
			this.bitsPerSample = format.getSampleSizeInBits();
			this.channels = format.getChannels();
		}
	}

	void bufferData(int fileIndex, byte[] data, int numBytes) {
		if (!streaming)
			return; // we only accept new buffered streams during the streaming
					// process
		synchronized (streamLock) {
			// create another clip with this one
			if (fileIndex > currentFileIndex) {
				// Only the first chunk of each file records where that file starts.
				clipIndexByFileIndex[fileIndex] = clips.size();
				currentFileIndex = fileIndex;
			}
			JSClip c = new JSClip("Music(" + getFileName(fileIndex)
					+ clips.size() + ")", Arrays.copyOf(data, numBytes),
					sampleRate, bitsPerSample, channels, 2, audio.getLine());
			clips.add(c);
		}
	}

	void loadingCompleted() {
		System.out.println(this + " disk streaming completed.");
		synchronized (streamLock) {
			loaded = true;
		}
	}

	void start(double volume, double frequency) {
		synchronized (streamLock) {
			clips = new ArrayList<JSClip>();
		}
		this.playbackVolume = volume;
		this.playbackFrequency = frequency;
	}

	void setClipVolume(double volume) {
		synchronized (streamLock) {
			if (currentClip != null)
				currentClip.setPosition(null, volume);
			// Kept so that clips started later use the same volume.
			this.playbackVolume = volume;
		}
	}

	void setClipFrequency(double frequency) {
		synchronized (streamLock) {
			if (currentClip != null)
				currentClip.setSpeed(null, frequency);
			this.playbackFrequency = frequency;
		}
	}

	@Override
	public void endOfClip(JSAudioMixer l, JSClip c) {
		synchronized (streamLock) {
			if (!poll())
				currentClip = null; // try to poll
		}
		// Runs on the mixer thread, so the queued Play takes effect during this block rather than
		// the next one.
		l.pollEvents(); // current event must be first queued
	}
}
