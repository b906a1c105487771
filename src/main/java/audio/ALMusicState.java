/*
 * Streams a music sequence into OpenAL. start must run first to create the buffer list and an
 * effectless source with no buffer of its own. A loader then supplies a format and decoded chunks,
 * each turned into an AL buffer appended to buffers, with the first buffer index of each file
 * recorded; loadingCompleted marks the end of loading. Each step queues buffers added since the
 * last step, starts or restarts playback, re-queues the loop section when fewer than four buffers
 * are pending, and stops once a non-looping stream has drained. streamLock guards the state shared
 * with the loader.
 */
package audio;

import com.jogamp.openal.AL;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import javax.sound.sampled.AudioFormat;

class ALMusicState extends MusicState {
	
	ALAudio audio;
	ALClip alClip = null;
	ArrayList<Integer> buffers = null;
	int currentFileIndex = -1;
	int[] fileIndicesInBufferList;
	/**
	 * Number of entries in buffers already queued on the source.
	 */
	int bufferIndex = 0;
	boolean loaded = false;
	
	int format;
	int sampleRate;
	
	ALMusicState(ALAudio alAudio, String[] sequence, int loopIndex, double volume, double frequency) {
		super(sequence, loopIndex, volume, frequency);
		fileIndicesInBufferList = new int[sequence.length];
		this.audio = alAudio;
	}
	
	@Override
	void step() {
		
		super.step();
		if (!isPlaying) return;
		
		if (!playImpl()) stopImmediately();
		
	}




	private boolean playImpl() {

		synchronized (streamLock) {

			if (buffers.size() > bufferIndex) {
				int[] bufs = new int[buffers.size() - bufferIndex];
				for (int i = 0; i < bufs.length; i++) {
					bufs[i] = buffers.get(bufferIndex+i);
				}
				alClip.queueBuffers(bufs.length, bufs, 0);
				// Playback starts when the previous step left exactly two buffers queued and more
				// have arrived.
				if (bufferIndex == 2) {
					alClip.play();
				}
				bufferIndex = buffers.size();
			}

			if (loaded) {
				// A loopIndex of -1 ends the stream once every queued buffer is processed, making
				// step call stopImmediately. Otherwise the loop section is queued again from its
				// start buffer; -2 loops the last file. With loopIndex 1 starting at buffer 10 of
				// 25, 15 buffers are queued.
				if (loopIndex == -1) {
					if (alClip.getBuffersQueued() - alClip.getBuffersProcessed() == 0) {
						return false;
					}
				} else if (alClip.getBuffersQueued() - alClip.getBuffersProcessed() < 4) {
					int startIndex;
					if (loopIndex >= 0) {
						startIndex = fileIndicesInBufferList[loopIndex];
					} else if (loopIndex == -2) {
						startIndex = fileIndicesInBufferList[fileIndicesInBufferList.length-1];
					} else {
						throw new IllegalStateException("Illegal looping state for "+this);
					}


					int[] bufs = new int[buffers.size() - startIndex];
					for (int i = 0; i < bufs.length; i++) {
						bufs[i] = buffers.get(startIndex+i);
					}
					alClip.queueBuffers(bufs.length, bufs, 0);
				}
			}

			// A stream of at most two buffers starts here once loading has completed.
			if (loaded && bufferIndex > 0 && bufferIndex <= 2 && isPlaying && alClip.isStopped()) {
				alClip.play();
			}

			// Covers streams that skipped the two-buffer start or ran dry while still marked
			// playing.
			if (bufferIndex > 2 && isPlaying && alClip.isStopped()) {
				alClip.play();
				System.out.println("Info: Application failed to keep up with AL playback. Music had to be restarted.");
			}

			return true;

		}
	}
	
	@Override
	void stopAndDispose() {
		
		// The listener is removed before stop, so this state gets no stop event. The source owns
		// no first buffer, hence false, and the buffers are deleted after the source because
		// OpenAL refuses to delete buffers still queued on one.
		alClip.removeClipListener(this);
		alClip.stop();
		alClip.dispose(false);
		
		int[] bufs;
		synchronized (streamLock) {
			bufs = new int[buffers.size()];
			for (int i = 0; i < buffers.size(); i++) bufs[i] = buffers.get(i);
		}
		if (bufs.length > 0) audio.al.alDeleteBuffers(bufs.length, bufs, 0);
	}
	
	@Override
	void setFormat(AudioFormat format) {
		
		synchronized (streamLock) {
			
			sampleRate = (int) format.getSampleRate();
			if (format.getChannels() == 1) { //Mono
				this.format = (format.getSampleSizeInBits() == 16) ? AL.AL_FORMAT_MONO16 : AL.AL_FORMAT_MONO8;
			} else { //Stereo
				this.format = (format.getSampleSizeInBits() == 16) ? AL.AL_FORMAT_STEREO16 : AL.AL_FORMAT_STEREO8;
			}
			
		}
		
	}
	
	@Override
	void bufferData(int fileIndex, byte[] data, int numBytes) {
		// Chunks arriving when not streaming are dropped.
		if (!streaming) return;
		
		synchronized (streamLock) {
			
			// The first chunk of each new file records where that file starts, which loop requeues
			// use.
			if (fileIndex > currentFileIndex) {
				fileIndicesInBufferList[fileIndex] = buffers.size();
				currentFileIndex = fileIndex;
			}
			int buf = audio.generateBuffer();
			ByteBuffer byteBuffer = ByteBuffer.wrap(data);
			audio.al.alBufferData(buf, format, byteBuffer, numBytes, sampleRate);
			buffers.add(buf);
			
		}

		
	}
	
	@Override
	void loadingCompleted() {
		System.out.println(this+" disk streaming completed.");
		synchronized (streamLock) {
			loaded = true;
		}
	}
	
	
	@Override
	void start(double volume, double frequency) {
		
		synchronized (streamLock) {
			buffers = new ArrayList<>();
		}
		// Effectless, so it gets no reverb send and skips global volume changes.
		alClip = audio.generateSource("Music("+getFileName(0)+")", Clip.EFFECTLESS, -1, null);
		alClip.addClipListener(this);
		alClip.setPosition(null, volume);
		alClip.setSpeed(null, frequency);
		
	}
	
	@Override
	void setClipVolume(double volume) {
		alClip.setPosition(null, volume);
	}
	
	@Override
	void setClipFrequency(double frequency) {
		alClip.setSpeed(null, frequency);
	}
	

}
