/*
 * Plays sound through OpenAL. The constructor opens the default device, makes a context current,
 * sets the speed of sound and a clamped exponent distance model, and then tries to build one
 * shared reverb effect in an auxiliary slot. createClip uploads PCM bytes into a buffer, wraps it
 * in an ALClip source and records keyed clips by name. Every constructed clip is also tracked
 * weakly for constant updates. Playing clones stay strongly held in keeps for a frame count
 * derived from their length, and clips that are finalized before disposal are queued and disposed
 * in stepImpl. The global frequency and volume are folded into each source's pitch and max gain,
 * with most state guarded by this instance's monitor and music read under musicLock.
 */
package audio;

import com.jogamp.openal.AL;
import com.jogamp.openal.ALC;
import com.jogamp.openal.ALCcontext;
import com.jogamp.openal.ALCdevice;
import com.jogamp.openal.ALException;
import com.jogamp.openal.ALExt;
import com.jogamp.openal.ALFactory;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.WeakHashMap;

import main.Main;

import util.Pair;
import util.V3D;

/**
 * ALAudio is an instance of {@link Audio} that makes use of OpenAL's functionality via JOAL. It allows the use of 3D {@link ALClip}s,
 * which can be enumerated in the hashmap soundsAL. Throws an AL exception when initialized in the event that no AL device
 * can be connected with.
 * @see Audio
 * @see Clip
 * @see ALClip
 */
public class ALAudio extends Audio {

	private static final String NO_DEBUG_AL_ARG = "noDebugAL";
	AL al;
	ALExt alx;
	ALCdevice ald;
	ALC alc;
	ALCcontext alctx;
	/**
	 * A HashMap containing all AL sounds added.
	 */
	private HashMap<String, ALClip> soundsAL = new HashMap<>();
	/** Held weakly, so a dropped clone can still be finalized and give its source back. */
	protected Set<ALClip> allSoundss = Collections.newSetFromMap(new WeakHashMap<>());
	
	/**
	 * Multiplier that ALClip.setSpeed applies to every pitch; setGlobalFrequency keeps it above
	 * zero.
	 */
	float globalFrequency = 1;
	/**
	 * Applied as AL_MAX_GAIN to clips that are not effectless.
	 */
	float globalVolume = 1;
	/**
	 * True only once defineEFX has a valid slot and effect and no pending AL error; ALClip and
	 * setReverb check it before using alReverbSlot or alReverbEffect.
	 */
	boolean alReverbDefined = false;
	int alReverbSlot;
	int alReverbEffect;

	/**
	 * Counts stepImpl calls.
	 */
	long stepTimer = 0;
	/**
	 * Filled from finalizers through enqueueDisposal; the boolean is passed to ALClip.dispose as
	 * the flag that decides whether to delete the first buffer.
	 */
	private Queue<Pair<ALClip, Boolean>> disposalQueue = new LinkedList<>();
	/**
	 * Clips held strongly, each with a remaining frame count that stepImpl lowers once per step.
	 */
	private ArrayList<Pair<ALClip, Integer>> keeps = new ArrayList<>();

	/**
	 * Initializes ALAudio with OpenAL and the AL exception.
	 * @throws ALException Called when no AL device can be connected with for whatever reason.
	 */
	public ALAudio() throws ALException {
		al = ALFactory.getAL();
		if (!Main.args.contains(NO_DEBUG_AL_ARG)) {
			al = new DebugAL(al);
		}
		alc = ALFactory.getALC();
		// A null name opens the default device. The context must be current before the extension
		// object and the listener settings below are used, because OpenAL state calls act on the
		// current context.
		ald = alc.alcOpenDevice(null);
		alctx = alc.alcCreateContext(ald, null);
		alc.alcMakeContextCurrent(alctx);
		alx = ALFactory.getALExt();
		al.alSpeedOfSound(Audio.SPEED_OF_SOUND);
		al.alDistanceModel(AL.AL_EXPONENT_DISTANCE_CLAMPED);
		// Runs last because it queries the device of the current context.
		defineEFX();
	}

	/**
	 * Any failure (no EFX extension, an invalid slot or effect, or a pending AL error) returns
	 * early and leaves alReverbDefined false, so no clip gets a reverb send.
	 */
	private void defineEFX() {
		boolean supportEfx = alc.alcIsExtensionPresent(alc.alcGetContextsDevice(alc.alcGetCurrentContext()),
				"ALC_EXT_EFX");

		if (!supportEfx) {
			System.err.println("Warning: EFX not supported by this OpenAL implementation...");
			return;
		}

		int[] slots = new int[1];
		int[] effects = new int[1];
		alx.alGenAuxiliaryEffectSlots(1, slots, 0);
		alx.alGenEffects(1, effects, 0);

		alx.alEffecti(effects[0], 32769, 1); // AL_EFFECT_TYPE = AL_EFFECT_REVERB
		alx.alEffectf(effects[0], 5, 3f); // AL_REVERB_DECAY_TIME
		alx.alEffectf(effects[0], 6, 0.91f); // AL_REVERB_DECAY_HFRATIO
		alx.alEffectf(effects[0], 1, 0.7f); // AL_REVERB_DENSITY

		alx.alEffectf(effects[0], 2, 0.9f); // AL_REVERB_DIFFUSION
		alx.alEffectf(effects[0], 12, 3.1f); // AL_REVERB_ROOM_ROLLOFF_FACTOR

		
		alx.alEffectf(effects[0], 7, 0f); // AL_REVERB_REFLECTIONS_GAIN
		alx.alEffectf(effects[0], 8, 0.03f); // AL_REVERB_REFLECTIONS_DELAY
		
		// Reverb gain starts at zero, so the reverb is silent until setReverb raises it.
		alx.alEffectf(effects[0], 3, 0f); // AL_REVERB_GAIN
		
		// Attaching the effect loads its current parameters into the slot; setReverb repeats this
		// call so that later parameter changes are heard.
		alx.alAuxiliaryEffectSloti(slots[0], 1, effects[0]); // AL_EFFECTSLOT_EFFECT

		boolean slot = alx.alIsAuxiliaryEffectSlot(slots[0]);
		boolean effect = alx.alIsEffect(effects[0]);

		if (!slot) {
			System.err.println("Warning: Could not create Auxilliary Effect Slot for OpenAL...");
			return;
		}

		if (!effect) {
			System.err.println("Warning: Could not create Effect for OpenAL...");
			return;
		}

		// checkALError drains every pending error, and any error cancels the reverb definition.
		if (!checkALError()) {
			return;
		}
		
		alReverbDefined = true;
		alReverbSlot = slots[0];
		alReverbEffect = effects[0];
	}
	
	@Override
	public void setReverb(float size, float intensity) {
		if (!alReverbDefined) return;
		// Size scales the decay time and the reflection delay, and intensity scales both gains;
		// size 1 and intensity 1 give decay 5, delay 0.05, reflections gain 0.723 and gain 0.23.
		alx.alEffectf(alReverbEffect, 5, 5 * size); // AL_REVERB_DECAY_TIME
		alx.alEffectf(alReverbEffect, 7, 0.723f * intensity); // AL_REVERB_REFLECTIONS_GAIN
		alx.alEffectf(alReverbEffect, 8, 0.05f * size); // AL_REVERB_REFLECTIONS_DELAY
		alx.alEffectf(alReverbEffect, 3, 0.23f * intensity); // AL_REVERB_GAIN
		alx.alAuxiliaryEffectSloti(alReverbSlot, 1, alReverbEffect); // AL_EFFECTSLOT_EFFECT
	}

	/**
	 * alGetError returns one error and clears it, so the loop prints each one with a stack trace
	 * until none are left; the result is true only if none were pending.
	 */
	boolean checkALError() {

		boolean r = true;
		int err;
		while ((err = al.alGetError()) != AL.AL_NO_ERROR) {

			System.err.println("Warning: Error in OpenAL:");
			System.err.println(getALErrorString(err));
			new Throwable().printStackTrace();
			r = false;

		}

		return r;
	}

	@Override
	synchronized ALClip getSoundClip(String name) {
		return soundsAL.get(name);
	}

	@Override
	public Clip[] pauseAll() {

		// The snapshot is taken under the locks and pause runs outside them; returning it lets the
		// caller resume exactly these clips.
		Clip[] all = collectAllPlaying();

		for (Clip c : all) {
			c.pause();
		}

		return all;
		
	}

	@Override
	public void stopAll() {
		

		Clip[] all = collectAllPlaying();

		for (Clip c : all) {
			c.stop();
		}

	}

	/**
	 * Takes this monitor for named and kept clips, then musicLock for the music clip, one after
	 * the other and never nested.
	 */
	private ALClip[] collectAllPlaying() {
		
		ArrayList<ALClip> all = new ArrayList<>();

		synchronized (this) {

			for (ALClip c : soundsAL.values()) {
				if (c.isPlaying()) all.add(c);
			}

			for (Pair<ALClip, Integer> c : keeps) {
				if (c.a.isPlaying()) all.add(c.a);
			}

		}


		synchronized (musicLock) {
			if (currentMusic != null) {
				all.add(((ALMusicState)currentMusic).alClip);
			}
		}

		return all.toArray(new ALClip[all.size()]);

	}

	@Override
	public synchronized void deleteSound(String name) {
		ALClip s = soundsAL.get(name);
		if (s == null) throw new RuntimeException("Cannot delete a sound that does not exist: "+name);
		// dispose reaches remove(), which drops the map entry for this exact clip, so the
		// assertion holds.
		s.dispose();
		assert !soundsAL.containsKey(name) : name+" was disposed, but not removed (this should never happen here)";
	}

	synchronized void newClip(ALClip alClip) {
		allSoundss.add(alClip);
	}

	/**
	 * The name entry is removed only when it maps to this very clip, so disposing a clone or a
	 * replaced clip leaves a same-named clip registered; the result says whether the entry was
	 * removed.
	 */
	synchronized boolean remove(ALClip alClip) {
		allSoundss.remove(alClip);
		ALClip alRem = soundsAL.get(alClip.name);
		if (alRem != alClip) return false;
		soundsAL.remove(alClip.name);
		return true;
	}

	/**
	 * Stops all sounds registered under a name.
	 */
	public synchronized void stopAllSounds() {

		Iterator<Map.Entry<String, ALClip>> it = soundsAL.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, ALClip> pairs = it.next();
			al.alSourceStop(pairs.getValue().source);
		}

	}

	/**
	 * Any channel count other than 2 is treated as mono, and any bit depth other than 16 as 8-bit.
	 * Buffer, upload, source and map entry are made under one lock; a null key gives an
	 * unregistered clip, and a repeated key replaces the map entry.
	 */
	@Override
	public ALClip createClip(byte[] data, int channels, int bitsPerSample, int frameRate, String key, int flags) {

		int fmt;
		if(channels == 2){ //Stereo
			fmt = (bitsPerSample == 16) ? AL.AL_FORMAT_STEREO16 : AL.AL_FORMAT_STEREO8;
		} else { //Mono
			fmt = (bitsPerSample == 16) ? AL.AL_FORMAT_MONO16 : AL.AL_FORMAT_MONO8;
		}

		ALClip c;
		synchronized (this) {
			int buffer = generateBuffer();
			al.alBufferData(buffer, fmt, ByteBuffer.wrap(data), data.length, frameRate);
			c = generateSource(key, flags, buffer, data);
			if (key != null) soundsAL.put(key, c);
		}

		return c;

	}

	int generateBuffer() {
		int[] arr = new int[1];
		al.alGenBuffers(1, arr, 0);
		return arr[0];
	}

	ALClip generateSource(String name, int flags, int buffer, byte[] bufferData) {
		ALClip c = new ALClip(this, name, flags, buffer, bufferData);
		// A new source starts at the current global volume.
		if (!c.isEffectless()) c.setMaxGain(globalVolume);
		return c;
	}

	@Override
	public synchronized void disposeAudio() {

		// The context is destroyed before its device is closed.
		if (alctx != null) alc.alcDestroyContext(alctx);
		if (ald != null) alc.alcCloseDevice(ald);

		System.out.println("OpenAL stopped");

	}

	/**
	 * Converts a given AL error integer a human readable String.
	 * 
	 * @param err The error code as an integer
	 * @return A human readable string corresponding to what error has occurred.
	 */
	public static String getALErrorString(int err) {
		switch (err) {
		case AL.AL_NO_ERROR:
			return "AL_NO_ERROR";
		case AL.AL_INVALID_NAME:
			return "AL_INVALID_NAME";
		case AL.AL_INVALID_ENUM:
			return "AL_INVALID_ENUM";
		case AL.AL_INVALID_VALUE:
			return "AL_INVALID_VALUE";
		case AL.AL_INVALID_OPERATION:
			return "AL_INVALID_OPERATION";
		case AL.AL_OUT_OF_MEMORY:
			return "AL_OUT_OF_MEMORY";
		default:
			return "No such error code";
		}
	}

	synchronized void enqueueDisposal(ALClip alClip, boolean b) {
		disposalQueue.offer(new Pair<>(alClip, b));
	}

	/**
	 * Queued disposals run first, then keep counters tick down. An entry leaves only when its
	 * count has reached zero and its clip is stopped, so a clone that is still playing stays held
	 * and its count goes negative.
	 */
	@Override
	public void stepImpl() {

		super.stepImpl();

		Pair<ALClip, Boolean> p;
		while ((p = disposalQueue.poll()) != null) {
			p.a.dispose(p.b);
		}


		Iterator<Pair<ALClip, Integer>> it = keeps.iterator();
		while (it.hasNext()) {
			Pair<ALClip, Integer> ref = it.next();
			ref.b--;
			if (ref.b <= 0 && ref.a.isStopped()) it.remove();
		}

		stepTimer++;

	}

	/**
	 * frames = (ms * SPS + 1) / 1000, truncated; with SPS 60 and 2000 ms, (120000 + 1) / 1000
	 * gives 120 frames. Zero milliseconds removes an existing entry and never adds one, and any
	 * other value resets or appends, so each clip has at most one entry.
	 */
	synchronized void preventGC(ALClip alClip, float milliseconds) {

		int frames = (int) (((milliseconds * SPS) + 1) / 1000);

		int found = -1;
		for (int i = 0; i < keeps.size(); i++) {
			if (keeps.get(i).a == alClip) {
				found = i;
				break;
			}
		}

		if (found != -1) {
			if (milliseconds == 0) {
				keeps.remove(found);
			} else {
				keeps.get(found).b = frames;
			}
		} else {
			if (milliseconds != 0) keeps.add(new Pair<>(alClip, frames));
		}

	}

	@Override
	public void cameraUpdated() {

		al.alListener3f(AL.AL_POSITION, (float)camPos.p[0], (float)camPos.p[1], (float)camPos.p[2]);
		float[] orientation = new float[6];
		for (int i = 0; i < 3; i++) {
			orientation[i] = (float)camX.p[i];
			// OpenAL orientation is the "at" vector followed by the "up" vector, so here "at" is
			// camX and "up" is -camZ.
			orientation[i+3] = -(float)camZ.p[i];
		}
		al.alListenerfv(AL.AL_ORIENTATION, orientation, 0);
		al.alListener3f(AL.AL_VELOCITY, (float)camSpeed.p[0], (float)camSpeed.p[1], (float)camSpeed.p[2]);



	}

	@Override
	protected synchronized void constantsUpdated() {
		al.alSpeedOfSound(Audio.SPEED_OF_SOUND);
		// allSoundss holds every constructed clip, clones and music included, because each ALClip
		// constructor registers itself.
		for (ALClip c : allSoundss) {
			c.setReferenceDistance(Audio.REFERENCE_DISTANCE);
		}
	}

	@Override
	public void setGlobalFrequency(float f) {
		
		// Values at or below zero are clamped to 0.01, and an unchanged value returns early.
		if (f <= 0) f = 0.01f;
		float oldGlob = globalFrequency;
		if (oldGlob == f) return;
		globalFrequency = f;


		// The linked set removes duplicates, so a clip found both by name and in keeps is rescaled
		// only once.
		LinkedHashSet<ALClip> change = new LinkedHashSet<>();

		for (ALClip c : soundsAL.values()) {
			if (c.isPlaying() && !c.isEffectless()) change.add(c);
		}
		
		for (Pair<ALClip, Integer> c : keeps) {
			if (!c.a.isDisposed && c.b > 0 && c.a.isPlaying() && !c.a.isEffectless()) change.add(c.a);
		}

		// The old global value is divided out to recover the clip's own frequency, and setSpeed
		// then applies the new one: pitch 1.5 with old global 1.5 gives 1.0, which becomes pitch
		// 2.0 with global 2. Clips that are not playing keep their old scaled pitch.
		for (ALClip c : change) {
			float oldPitch = (float)c.getFrequency();
			V3D oldVelocity = c.getSpeed();
			if (oldPitch <= 0) oldPitch = 0.01f;
			float oldFreq = oldPitch / oldGlob;
			c.setSpeed(oldVelocity, oldFreq);
		}
		
		checkALError();
		
		
	}

	@Override
	public float getGlobalFrequency() {
		return globalFrequency;
	}

	@Override
	public void setGlobalVolume(float v) {
		
		if (v == globalVolume) return;
		
		// Only named clips are updated here; new clips take globalVolume in generateSource.
		for (ALClip c : soundsAL.values()) {
			if (!c.isEffectless()) c.setMaxGain(v);
		}
		
		globalVolume = v;
		
	}

	@Override
	public float getGlobalVolume() {
		return globalVolume;
	}

}
