/*
 * Plays a named audio clip from Audio at this object's position whenever an ON message arrives,
 * and stops the remembered clip on OFF or fail. Names are taken in order with wrap-around, or
 * picked at random when shuffle is on. Each play gets a volume and frequency randomized around
 * their settings. The mode decides whether the clip object itself or a clone is played, and which
 * clip is stored in playing so that a later OFF or reset() can stop it. It is a link target only
 * and refuses outgoing links.
 */
package game.esoteric;

import audio.Audio;
import audio.Clip;

import graphics.GFX;

import mechanics.editor.Customizable;
import mechanics.editor.FreeRotateableImpl;
import mechanics.editor.Linkable;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.StartResettable;

import util.Calc;
import util.PN;
import util.SP;
import util.V3D;

public class SoundPlayer 
extends FreeRotateableImpl 
implements Placeable, Linkable, StartResettable, Customizable{
	
	public enum Parameters{
		/**
		 * Names are split on any run of characters other than letters, digits, underscore, slash
		 * and dot, so a path such as folder/name.ext stays in one piece.
		 */
		@SP.Delimiters(display = ", ", split = "[^A-Za-z0-9_/\\.]+", retainEmptyStrings = false)
		SOUND_NAMES, VOLUME, VOLUME_DEVIATION, FREQUENCY, FREQUENCY_DEVIATION, MODE, SHUFFLE, ALWAYS_REJECT
	}
	
	String[] soundNames;
	float volume, volumeDeviation;
	float frequency, frequencyDeviation;
	SoundMode mode;
	boolean shuffle;
	boolean alwaysReject;

	public enum SoundMode{
		SINGLE, CLONE, LOOP 
	}
	
	/** The clip stopped by an OFF message (single-mode or looping clip) */
	Clip playing = null;
	/**
	 * Index of the next name to play in order; it is overwritten on each play when shuffle is on
	 * and set back to 0 by reset().
	 */
	int soundIndex = 0;

	public SoundPlayer(V3D pos,
			@SP.Delimiters(display = ", ", split = "[^A-Za-z0-9_/\\.]+", retainEmptyStrings = false)
			@PN("Sound Name") String[] soundNames) {
		super(pos);
		tex = GFX.tex("iconSpeaker");
		this.soundNames = soundNames;
		volume = 1;
		volumeDeviation = 0;
		frequency = 1;
		frequencyDeviation = 0;
		mode = SoundMode.SINGLE;
		shuffle = false;
		alwaysReject = false;
	}

	@Override
	public void addLink(Linkable other) throws IllegalArgumentException {
		throw new IllegalArgumentException(this + " cannot have outgoing links.");
	}

	@Override
	public boolean acceptLink(Linkable source) throws IllegalArgumentException {
		// Any source may link in; its messages are handled by push.
		return true;
	}

	@Override
	public void breakLink(Linkable other) {
		throw new IllegalArgumentException(this + " cannot have outgoing links.");
	}

	@Override
	public Linkable[] getLinks() {
		return new Linkable[0];
	}

	@Override
	public void setLinks(Linkable[] links) {
		// nothing to do here.
	}

	@Override
	public Object push(Linkable source, Object message) {
		if (message == DefaultMessage.TriggerOn){
			// Checked first because the modulo step below would divide by zero on an empty list.
			if (soundNames.length == 0){
				System.err.println("Warning: " + this + " trying to play clip, but soundNames is empty!");
				return false;
			}
			if (shuffle){
				// Scales Calc.random() by the number of names and truncates the result to get the
				// index.
				soundIndex = (int) (Calc.random() * soundNames.length);
			}
			Clip c = Audio.getClip(soundNames[soundIndex]);
			if (c == null){
				// A missing clip is only reported; the index still advances and the ON is still
				// accepted.
				System.err.println("Warning: " + this + " trying to play clip " + soundNames[soundIndex] + ", which does not exist.");
			} else {
				// Worked example: volume 1, deviation 0.5 and a random value of 0.25 give 1 +
				// (-0.5 × 0.5) = 0.75. A negative result is clamped to 0.
				float v = Math.max(0, volume + (Calc.random() * 2 - 1) * volumeDeviation);
				// Applies the same spread to frequency, but never lets it fall below 0.01.
				float f = Math.max(0.01f, frequency + (Calc.random() * 2 - 1) * frequencyDeviation);
				// SINGLE plays the clip object returned by Audio and remembers it; CLONE and LOOP
				// play a fresh clone on each ON.
				if (mode == SoundMode.SINGLE){
					playing = c;
				} else {
					c = c.clone();
				}
				c.setPosition(pos, v);
				c.setSpeed(speed, f);
				// Only SINGLE and LOOP update playing, so a clip started in CLONE mode is not
				// stopped by OFF. Each new play replaces the reference, so OFF stops only the most
				// recent one.
				if (mode == SoundMode.LOOP){
					playing = c;
					c.loop();
				} else {
					c.play();
				}
			}
			// In order, names [a, b, c] play as a, b, c, a, and so on.
			if (!shuffle) soundIndex = (soundIndex + 1) % soundNames.length;
			// With alwaysReject set, the sound still plays but the sender is told the message was
			// rejected.
			return !alwaysReject;
		} else if (message == DefaultMessage.TriggerOff || message == DefaultMessage.TriggerFail) {
			// If nothing is playing, the OFF is rejected regardless of alwaysReject.
			if (playing != null){
				playing.stop();
				playing = null;
				return !alwaysReject;
			}
		}
		return false;
	}

	@Override
	public void sendInitialMessage() {
		// nothing to send
	}

	@Override
	protected void transformationChangedExt(byte mask) {
		// nothing here
	}

	@Override
	public void start() {
		// should not be visible
		visible = false;
	}

	@Override
	public void reset() {
		// should be visible
		visible = true;
		// Stops any single or looping clip so that it does not keep sounding after reset.
		if (playing != null){ 
			playing.stop();
			playing = null;
		}
		soundIndex = 0;
	}

	@Override
	public void setParameterValue(Enum<?> propertyName, Object value) throws Operation.OperationFailedException {
		if (propertyName == Parameters.SOUND_NAMES){
			soundNames = (String[]) value;
		} else if (propertyName == Parameters.VOLUME){
			volume = (Float) value;
		} else if (propertyName == Parameters.VOLUME_DEVIATION){
			volumeDeviation = (Float) value;
		} else if (propertyName == Parameters.FREQUENCY){
			frequency = (Float) value;
		} else if (propertyName == Parameters.FREQUENCY_DEVIATION){
			frequencyDeviation = (Float) value;
		} else if (propertyName == Parameters.MODE){
			mode = (SoundMode) value;
		} else if (propertyName == Parameters.SHUFFLE){
			shuffle = (Boolean) value;
		} else if (propertyName == Parameters.ALWAYS_REJECT){
			alwaysReject = (Boolean) value;
		}
	}

	@Override
	public Object getParameterValue(Enum<?> propertyName) {
		if (propertyName == Parameters.SOUND_NAMES){
			return soundNames;
		} else if (propertyName == Parameters.VOLUME){
			return volume;
		} else if (propertyName == Parameters.VOLUME_DEVIATION){
			return volumeDeviation;
		} else if (propertyName == Parameters.FREQUENCY){
			return frequency;
		} else if (propertyName == Parameters.FREQUENCY_DEVIATION){
			return frequencyDeviation;
		} else if (propertyName == Parameters.MODE){
			return mode;
		} else if (propertyName == Parameters.SHUFFLE){
			return shuffle;
		} else if (propertyName == Parameters.ALWAYS_REJECT){
			return alwaysReject;
		}
		return null;
	}

	@Override
	public boolean isParameterEnabled(Enum<?> propertyName) {
		return true;
	}

	@Override
	public Enum<?>[] getParameterNames() {
		return Parameters.values();
	}
}
