/*
 * Wraps one OpenAL source, optionally bound to a first buffer; -1 means no buffer, which streamed
 * music uses when it queues buffers itself. The constructor registers the clip with its ALAudio
 * and creates the source listener-relative, at the reference distance with rolloff 2, routed to
 * the reverb slot when one exists and the clip is not effectless. Clones share the first buffer
 * but get their own source. A playing clone is held in ALAudio's keeps list and released by stop.
 * dispose deletes the source, and for non-clones the buffer, then unregisters the clip; a clip
 * finalized undisposed is queued for disposal and keeps its buffer.
 */
package audio;

import com.jogamp.openal.AL;

import util.V3D;

public class ALClip extends Clip {

	public final ALAudio al;
	public final int source;
	/**
	 * Bit flags: EXPOSE_ARRAY keeps the PCM bytes for getData, and EFFECTLESS skips the reverb
	 * send and the global volume and frequency updates.
	 */
	final int flags;

	boolean isDisposed;

	int firstBuffer;
	byte[] firstBufferData;

	private boolean isClone;

	public ALClip(ALAudio al, String name, int flags, int firstBuffer, byte[] firstBufferData) {

		super(name);
		al.newClip(this);
		this.flags = flags;
		this.al = al;

		if ((flags & EXPOSE_ARRAY) != 0) {
			this.firstBufferData = firstBufferData;
		} else {
			this.firstBufferData = null;
		}

		isClone = false;
		isDisposed = false;

		int[] arr = new int[1];
		al.al.alGenSources(1, arr, 0);
		final int source = arr[0];

		// With -1 no buffer is attached, and queueBuffers feeds the source instead.
		if (firstBuffer != -1) al.al.alSourcei(source, AL.AL_BUFFER, firstBuffer);
		al.al.alSourcei(source, AL.AL_SOURCE_RELATIVE, AL.AL_TRUE);
		al.al.alSourcef(source, AL.AL_REFERENCE_DISTANCE, Audio.REFERENCE_DISTANCE);
		al.al.alSourcef(source, AL.AL_ROLLOFF_FACTOR, 2);
		
		// The asserts only run with assertions enabled.
		if (al.alReverbDefined && !isEffectless()) {
			assert al.al.alIsSource(source);
			assert al.alx.alIsEffect(al.alReverbEffect);
			assert al.alx.alIsAuxiliaryEffectSlot(al.alReverbSlot);
			al.al.alSource3i(source, 131078, al.alReverbSlot, 0, 0); // AL_AUXILIARY_SEND_FILTER
			al.checkALError();
		}
		
		this.source = source;
		this.firstBuffer = firstBuffer;
		
	}
	
	

	@Override
	public void setLooping(boolean looping) {
		al.al.alSourcei(source, AL.AL_LOOPING, looping ? AL.AL_TRUE : AL.AL_FALSE);
	}

	@Override
	public void loop() {
		setLooping(true);
		play();
	}

	@Override
	public void play() {
		al.al.alSourcePlay(source);
		// A clone is kept for its length so it stays strongly reachable from ALAudio while it
		// sounds.
		if (isClone) al.preventGC(this, getMillisecondLength());
		fireEvents((byte) 1);
	}

	@Override
	public void pause() {
		al.al.alSourcePause(source);
		fireEvents((byte) -1);
	}

	@Override
	public void stop() {
		al.al.alSourceStop(source);
		// Zero milliseconds drops the clone's keep entry.
		if (isClone) al.preventGC(this, 0);
		fireEvents((byte) 0);
	}

	@Override
	public void setSpeed(V3D speed, double frequency) {
		assert frequency >= 0 : "Frequency must be non-negative, got: "+frequency;
		if (speed == null) {
			al.al.alSource3f(source, AL.AL_VELOCITY, 0, 0, 0);
		} else {
			al.al.alSource3f(source, AL.AL_VELOCITY, (float)speed.p[0], (float)speed.p[1], (float)speed.p[2]);
		}
		// Pitch = frequency × global frequency, so frequency 1.0 with global 0.5 gives pitch 0.5;
		// getFrequency returns this product, not the argument.
		al.al.alSourcef(source, AL.AL_PITCH, ((float)frequency) * al.globalFrequency);
	}

	@Override
	public double getFrequency() {
		float[] arr = new float[1];
		al.al.alGetSourcef(source, AL.AL_PITCH, arr, 0);
		return arr[0];
	}

	@Override
	public V3D getSpeed() {
		float[] arr = new float[3];
		al.al.alGetSourcefv(source, AL.AL_VELOCITY, arr, 0);
		return new V3D(arr, 0);
	}

	@Override
	public void setPosition(V3D position, double gain) {
		assert gain >= 0 : "Gain must be non-negative, got: "+gain;
		if (position == null) {
			al.al.alSourcei(source, AL.AL_SOURCE_RELATIVE, AL.AL_TRUE);
			al.al.alSource3f(source, AL.AL_POSITION, 0, 0, 0);
		} else {
			al.al.alSourcei(source, AL.AL_SOURCE_RELATIVE, AL.AL_FALSE);
			al.al.alSource3f(source, AL.AL_POSITION, (float)position.p[0], (float)position.p[1], (float)position.p[2]);
		}
		al.al.alSourcef(source, AL.AL_GAIN, (float)gain);
	}

	/**
	 * Sets the maximum gain (or volume) of the ALClip, to the given float value.
	 * 
	 * @param vol The float value representing the volume to be set as. 0 = quietest, 1 = loudest
	 */
	public void setMaxGain(float vol) {
		al.al.alSourcef(source, AL.AL_MAX_GAIN, vol);
	}


	@Override
	public double getGain() {
		float[] arr = new float[1];
		al.al.alGetSourcef(source, AL.AL_GAIN, arr, 0);
		return arr[0];
	}


	@Override
	public V3D getPosition() {
		float[] arr = new float[3];
		al.al.alGetSourcefv(source, AL.AL_POSITION, arr, 0);
		return new V3D(arr, 0);
	}


	@Override
	public float getMillisecondLength() {
		
		int[] arr = new int[4];
		al.al.alGetBufferi(firstBuffer, AL.AL_SIZE, arr, 0);
		al.al.alGetBufferi(firstBuffer, AL.AL_BITS, arr, 1);
		al.al.alGetBufferi(firstBuffer, AL.AL_CHANNELS, arr, 2);
		al.al.alGetBufferi(firstBuffer, AL.AL_FREQUENCY, arr, 3);

		int bytes = (int) arr[0];
		int bits = (int) arr[1];
		int channels = (int) arr[2];
		int frequency = (int) arr[3];

		// bytes / (bits × channels / 8) gives sample frames, divided by the rate: 88200 bytes of
		// 16-bit stereo at 44100 Hz is 4 bytes per frame, 22050 frames, 500 ms. Integer division
		// drops any partial frame.
		int bytesPerSample = (bits * channels) / 8;
		int samplesPerSecond = frequency;
		return 1000f * (bytes / bytesPerSample) / samplesPerSecond;

	}


	@Override
	public Clip clone() {

		// The clone shares the buffer and data and its name gets a '*' suffix; it is not added to
		// the name map, so removing it leaves the original registered.
		ALClip c = al.generateSource(name+'*', flags, firstBuffer, firstBufferData);
		c.isClone = true;
		return c;

	}


	@Override
	public void dispose() {
		// Clones never delete the shared first buffer.
		dispose(!isClone);
	}

	@Override
	protected void finalize() {
		if (!isDisposed) {
			// The clip is queued rather than disposed here, so its AL calls run later in
			// ALAudio.stepImpl and its buffer is kept.
			al.enqueueDisposal(this, false);
		}
	}
	
	public void dispose(boolean firstBufferDespose) {

		al.al.alSourceStop(source);
		// The auxiliary send is detached before the source is deleted.
		al.al.alSource3i(source, 131078, 0, 0, 0); // AL_AUXILIARY_SEND_FILTER
		al.al.alDeleteSources(1, new int[] {source}, 0);
		
		if (firstBufferDespose && firstBuffer != -1) {
			al.al.alDeleteBuffers(1, new int[] {firstBuffer}, 0);
		}


		al.checkALError();


		isDisposed = true;
		al.remove(this);

	}

	
	public void queueBuffers(int numBuffers, int[] buffers, int offset) {
		al.al.alSourceQueueBuffers(source, numBuffers, buffers, offset);
	}
	
	public int getBuffersQueued() {
		int[] result = new int[1];
		al.al.alGetSourcei(source, AL.AL_BUFFERS_QUEUED, result, 0);
		return result[0];
	}
	
	public int getBuffersProcessed() {
		int[] result = new int[1];
		al.al.alGetSourcei(source, AL.AL_BUFFERS_PROCESSED, result, 0);
		return result[0];
	}

	
	@Override
	public String toString() {
		return name;
	}


	@Override
	public boolean isClone() {
		return isClone;
	}

	public boolean isPlaying() {

		int[] result = new int[1];
		al.al.alGetSourcei(source,  AL.AL_SOURCE_STATE, result,  0);

		// Paused, stopped and initial states count as not playing.
		return result[0] == AL.AL_PLAYING || result[0] == AL.AL_LOOPING;

	}

	public boolean isPaused() {

		int[] result = new int[1];
		al.al.alGetSourcei(source,  AL.AL_SOURCE_STATE, result,  0);

		if (result[0] == AL.AL_PAUSED) {
			return true;
		}

		return false;

	}

	public boolean isStopped() {

		int[] result = new int[1];
		al.al.alGetSourcei(source,  AL.AL_SOURCE_STATE, result,  0);

		// A source that has never played is in the initial state and counts as stopped.
		return result[0] == AL.AL_STOPPED || result[0] == AL.AL_INITIAL;

	}
	
	protected void setReferenceDistance(float referenceDistance) {
		
		al.al.alSourcef(source, AL.AL_REFERENCE_DISTANCE, referenceDistance);
		
	}
	
	@Override
	public int getFrameRate() {
		int[] arr = new int[1];
		al.al.alGetBufferi(firstBuffer, AL.AL_FREQUENCY, arr, 0);
		return arr[0];
	}



	@Override
	public int getChannels() {
		
		int[] arr = new int[1];
		al.al.alGetBufferi(firstBuffer, AL.AL_CHANNELS, arr, 0);
		return arr[0];
		
	}



	@Override
	public int getBitsPerSample() {

		int[] arr = new int[1];
		al.al.alGetBufferi(firstBuffer, AL.AL_BITS, arr, 0);
		return arr[0];
		
	}
	
	@Override
	public boolean isEffectless() {
		if ((flags & EFFECTLESS) != 0) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public byte[] getData() {
		if ((flags & EXPOSE_ARRAY) == 0) throw new UnsupportedOperationException("Cannot get data array from "+this+" because it does not have the EXPOSE_ARRAY flag");
		return firstBufferData;
	}

}
