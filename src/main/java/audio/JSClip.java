package audio;

import util.V3D;

/**
 * Fields prefixed client hold the caller's latest settings and are updated at once on the calling
 * thread. The plain and f-prefixed fields are applied later on the mixer thread through queued
 * events.
 */
public class JSClip extends Clip {
	final int frameRate, bitsPerSample, channels;
	final byte[] dataArray;
	final int numFrames;
	final double stdFrequency;

	private final JSAudioMixer myLine;
	double currentFramePos;
	/**
	 * 1 means playing, 0 stopped, -1 paused. Only the mixer thread changes it.
	 */
	byte state;
	boolean isLooping, clientIsLooping;
	// this frequency scale is relative to the mixer's frameRate
	// (not the sound file's frameRate)
	double frequency, clientFrequency;
	double gain, clientGain;

	// linked list
	JSClip listNext, listPrev;

	private JavaSoundStopListener stopListener;
	private boolean isClone;
	V3D position, velocity, sl,clientPosition,clientVelocity;

	// 3D positional audio stuff (derived from the above)
	double fFrequency, fGain, fPan;
	
	final int flags;

	/**
	 * Create a clip.
	 * 
	 * @param name
	 *            the name used for debugging purposes
	 * @param dataArray
	 *            the data
	 * @param sampleRate
	 *            the sample rate of the source
	 * @param bitsPerSample
	 *            the number of bits per sample in the source file
	 * @param channels
	 *            the number of channels in the source file
	 * @param flags
	 *            clip flags (1 exposes the data array, 2 makes it effectless)
	 * @param line
	 *            the audio mixer we use to output audio
	 */
	public JSClip(String name, byte[] dataArray, int sampleRate,
			int bitsPerSample, int channels, int flags,
			JSAudioMixer line) {
		super(name);
		this.flags = flags;
		this.channels = channels;
		this.dataArray = dataArray;
		this.frameRate = sampleRate; // the source's frame rate
		this.bitsPerSample = bitsPerSample;
		// Whole frames in the data. For example, 4000 bytes of 16-bit stereo is 1000 frames.
		this.numFrames = dataArray.length * 8 / channels / bitsPerSample;
		this.myLine = line;
		// Source frames per mixer frame. A 22050 Hz clip on a 44100 Hz mixer gives 0.5.
		this.stdFrequency = ((double) sampleRate) / line.frameRate;
		// leave clone false by default
		// setters are not necessary since i set everything

		clientGain = 1;
		gain = clientGain;
		clientFrequency = 1;
		frequency = clientFrequency * stdFrequency;
		clientPosition = null;
		position = clientPosition;
		clientVelocity = null;
		velocity = clientVelocity;

		fGain = gain;
		fPan = 0;
		fFrequency = frequency;

		currentFramePos = 0;
		state = 0; // stopped
		clientIsLooping = false;
		isLooping = clientIsLooping;

		listNext = null;
		listPrev = null;
		isClone = false;
	}

	@Override
	public JSClip clone() {
		// The clone shares dataArray and replays the client settings through the setters, so its
		// mixer-side state arrives as events.
		JSClip c = new JSClip(name + '*', dataArray, frameRate, bitsPerSample,
				channels, flags, myLine);
		c.setLooping(clientIsLooping);
		c.setPosition(clientPosition, clientGain);
		c.setSpeed(clientVelocity, clientFrequency);
		c.isClone = true;
		return c;
	}

	// abstract methods to implement

	@Override
	public void loop() {
		setLooping(true);
		play();
	}

	@Override
	public void play() {
		myLine.enqueue(myLine.new Play(this));
		fireEvents((byte) 1);
	}

	@Override
	public void setLooping(boolean looping) {
		this.clientIsLooping = looping;
		myLine.enqueue(myLine.new SetLooping(this, looping));
	}

	public boolean isLooping() {
		return clientIsLooping;
	}

	@Override
	public void pause() {
		myLine.enqueue(myLine.new Halt(this, true));
		fireEvents((byte) -1);
	}

	@Override
	public void stop() {
		myLine.enqueue(myLine.new Halt(this, false));
		fireEvents((byte) 0);
	}

	@Override
	public void setSpeed(V3D speed, double frequency) {
		this.clientVelocity  = speed == null ? null : speed.clone();

		this.clientFrequency = frequency;
		assert frequency >= 0 : "Frequency must be non-negative, got: "
				+ frequency;
		// Speed.execute multiplies this by stdFrequency.
		myLine.enqueue(myLine.new Speed(this, clientVelocity, clientFrequency));
	}

	@Override
	public V3D getSpeed() {
		return this.clientVelocity;
	}

	@Override
	public double getFrequency() {
		return this.clientFrequency;
	}

	@Override
	public void setPosition(V3D position, double gain) {
		this.clientPosition = position == null ? null : position.clone();
		this.clientGain = gain;
		assert gain >= 0 : "Gain must be non-negative, got: " + gain;
		myLine.enqueue(myLine.new Position(this, clientPosition, clientGain));
	}

	@Override
	public V3D getPosition() {
		return clientPosition;
	}

	@Override
	public double getGain() {
		return clientGain;
	}

	@Override
	public float getMillisecondLength() {
		int bytes = dataArray.length;
		int bytesPerFrame = (bitsPerSample * channels / 8);
		int framesPerSecond = frameRate;
		// Truncates any partial frame. For example, 176400 bytes of 16-bit stereo at 44100 Hz
		// gives 1000 ms.
		return 1000f * (bytes / bytesPerFrame) / framesPerSecond;
	}

	@Override
	public void dispose() {
		// Same halt as stop, but without firing events.
		myLine.enqueue(myLine.new Halt(this, false));
	}

	public synchronized void setStopListener(JavaSoundStopListener l) {
		this.stopListener = l;
	}

	public synchronized JavaSoundStopListener getStopListener() {
		return stopListener;
	}

	public boolean isClone() {
		return isClone;
	}

	public int getFrameRate() {
		return frameRate;
	}

	public int getChannels() {
		return channels;
	}

	public int getBitsPerSample() {
		return bitsPerSample;
	}

	public boolean isEffectless() {
		// Flag 2 makes the clip ignore the mixer's global volume and global frequency.
		if ((this.flags & 2) != 0)
			return true;
		return false;
	}
	
	public byte[] getData() {
		if ((this.flags & 1) == 0)
			throw new UnsupportedOperationException("Cannot get data array from "+this+" because it does not have the EXPOSE_ARRAY flag");
		return dataArray;
	}

}
