/*
 * Plays sound through JavaSound by mixing every clip into the single output line of a
 * JSAudioMixer. Clips live in a name map guarded by this object's monitor, and each one is built
 * with a reference to the mixer. Camera, global gain, global frequency and halt requests are not
 * applied directly but enqueued as mixer commands. haltAll blocks on a latch until its command has
 * collected the halted clips. The global getters return the last requested value cached here.
 */
package audio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.sound.sampled.LineUnavailableException;

public class JSAudio extends Audio {

	private JSAudioMixer line;

	/**
	 * Read and written only under this object's monitor.
	 */
	private HashMap<String, JSClip> soundsJ;

	float globalFrequency = 1.0f;

	/**
	 * Audio back end on JavaSound, mixing all clips into one output line.
	 */
	public JSAudio(int frameRate, int audioBuffer) {
		soundsJ = new HashMap<String, JSClip>();

		try {
			System.out.println("Initializing JavaSound");
			// A missing output line becomes an unchecked exception, since init declares only
			// ALException.
			line = new JSAudioMixer(frameRate, audioBuffer);
		} catch (LineUnavailableException e) {
			throw new RuntimeException("Could not create java sound output!", e);
		}
	}

	@Override
	synchronized JSClip getSoundClip(String name) {
		return soundsJ.get(name);
	}

	@Override
	public synchronized void deleteSound(String name){
		JSClip s = soundsJ.get(name);
		if (s==null) {
			throw new RuntimeException("Cannot delete a sound that does not exist: " + name);
		}
		// The clip is disposed before it leaves the map; an unknown name throws instead of doing
		// nothing.
		s.dispose();
		soundsJ.remove(name);
	}


	public synchronized void stopAllSounds() {
		Iterator<Map.Entry<String, JSClip>> it = soundsJ.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, JSClip> pairs = it.next();
			pairs.getValue().stop();
		}
	}
	
	@Override
	public Clip[] pauseAll() {
		return haltAll(true);
	}
	@Override
	public void stopAll() {
		haltAll(false);
	}
	
	/**
	 * Pause or stop all clips on the mixer thread and wait for it to finish.
	 * @return All clips that were halted
	 */
	public Clip[] haltAll(boolean pause) {
			ArrayList<Clip> all = new ArrayList<Clip>();
			
			// Counted down once by the HaltAll command, so the caller waits until 'all' has been
			// filled.
			CountDownLatch latch = new CountDownLatch(1);
			
			// Fill 'all' on the mixer thread
			line.enqueue(line.new HaltAll(all, latch, pause));
	
			// Ensure that 'all' is populated before returning
			try {
				latch.await();
			} catch (InterruptedException e) {
				System.err.println("Unexpected interrupt while pausing JSAudio");
				e.printStackTrace();
			}
	
			// Listeners hear PAUSED or STOPPED only after the mixer has halted the clips, and on
			// the calling thread.
			byte s = pause?Clip.PAUSED:Clip.STOPPED;
			// Locks 'all' because another thread wrote it.
			synchronized (all) {
				Clip[] clips = new Clip[all.size()];
				for (int i=0;i<clips.length;i++) {
					clips[i] = all.get(i);
					clips[i].fireEvents(s);
				}
				return clips;
			} 
	}

	@Override
	public JSClip createClip(byte[] data, int channels, int bitsPerSample,
			int frameRate, String key, int flags) {
		JSClip c = new JSClip(key, data, frameRate, bitsPerSample, channels, flags, line);
		// A null key makes an unregistered clip that only the caller holds.
		if(key!=null){
			synchronized(this){
				soundsJ.put(key, c);
			}
		}
		return c;
	}

	@Override
	public synchronized void disposeAudio() {
	}

	@Override
	public void setReverb(float size, float intensity) {
		line.setReverb(size, intensity);
	}

	@Override
	public void cameraUpdated(){
		// Clones give the mixer a snapshot, so later in-place set() calls in setCameraOrientation
		// cannot change a queued command.
		line.enqueue(line.new Camera(camPos.clone(), camY.clone(), camSpeed.clone()));
	}

	@Override
	protected void constantsUpdated(){
	}

	@Override
	public void setGlobalFrequency(float frequency) {
		line.enqueue(line.new GlobalFrequency(frequency));
		// Cached so the getter answers without the mixer; it may report the new value before the
		// mixer has applied it.
		globalFrequency = frequency;
	}

	@Override
	public float getGlobalFrequency() {
		return globalFrequency;
	}

	float globalVolume = 1.0f;
	@Override
	public void setGlobalVolume(float volume) {
		line.enqueue(line.new GlobalGain(volume));
		globalVolume = volume;
	}

	@Override
	public float getGlobalVolume() {
		return globalVolume;
	}
	
	JSAudioMixer getLine(){
		return line;
	}
}
