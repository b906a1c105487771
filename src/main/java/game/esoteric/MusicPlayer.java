/*
 * Starts or stops a music sequence through Audio in response to link messages. On TriggerOn it
 * plays the sequence with the configured loop index, fade-out length and volume, unless Audio
 * already reports that sequence playing. On TriggerOff it fades the sequence out if it is playing.
 * push() returns true only when playback actually changed. reset() stops the sequence if it is
 * still playing, and start() and reset() toggle the icon. Incoming links are allowed but outgoing
 * ones are not, and the editor setters clamp numeric values into range.
 */
package game.esoteric;

import audio.Audio;

import game.Entity;

import graphics.GFX;

import mechanics.editor.Customizable;
import mechanics.editor.Linkable;
import mechanics.editor.Placeable;
import mechanics.editor.StartResettable;

import util.Calc;
import util.PN;
import util.SP;
import util.V3D;

@Linkable.HelpText(""
	+ "If an ON event is received, the given music sequence is played."+ "\n"
	+ "If an OFF event is received, the currently playing music is stopped."+ "\n"
	+ "If the MusicPlayer has a link to one or more MusicLoaders, and the music sequence has not been loaded yet,"+ ""
		+ "then it may push a message to those instances to load the music folders rather than failing."
	+ "")
public class MusicPlayer extends Entity implements Placeable, Linkable, StartResettable, Customizable {
	
	/**
	 * File names of the music clips to play.
	 * Each entry will be treated as a separate clip.
	 */
	private String[] sequence;
	
	/** Incoming links. Outgoing links are disallowed. */
	private Linkable.LinkState links;
	private boolean keepMusicClips = true;
	
	/** What clip of the sequence to return to after playing through it. If -1, do not loop. */
	private int loopIndex = -2;
	
	/** How many steps to fade out the music when stopping. */
	private int fadeoutSteps = 60;
	
	/** Volume level (values between 0..1 are allowed). */
	private float volume = 1f;
	
	/**
	 * The split pattern treats any run of characters other than letters, digits, '_', '/' and '.'
	 * as a separator and drops empty parts, so "intro.ogg, loop.ogg" becomes two clips.
	 */
	public MusicPlayer(V3D pos, @SP.Delimiters(display=", ", split="[^A-Za-z0-9_/\\.]+", retainEmptyStrings=false) @PN("Sequence") String[] sequence) {
		super(pos);
		this.links = new LinkState();
		setDepth(256);
		tex = GFX.tex("iconMusicPlay");
		
		this.sequence = sequence;
	}
	
	@Override public void addLink(Linkable other) throws IllegalArgumentException {
		// Always throws; this entity only receives messages.
		throw new IllegalArgumentException(this+" cannot have outgoing links...");
	}
	@Override public boolean acceptLink(Linkable source) {
		// The LinkState check runs before any incoming link is accepted.
		links.failIfRecursive(this);
		return true;
	}
	@Override public void breakLink(Linkable other) { links.breakLink(other); }
	@Override public Linkable[] getLinks() { return links.getLinks(); }
	@Override public void setLinks(Linkable[] newLinks) { this.links.setLinks(newLinks); }

	@Override
	public Object push(Linkable source, Object message) {
		
		if(message == DefaultMessage.TriggerOn) {
			
			// prevent from doubly playing a track
			if(!Audio.isMusicPlaying(sequence)) {
				System.out.println(this+": Playing music");
				
				// Negative indices are passed through unchanged, while others wrap by sequence
				// length (5 with three clips gives 2); an empty sequence makes the modulo throw
				// ArithmeticException.
				int ind = loopIndex;
				if(ind >= 0) ind = loopIndex % sequence.length;
				
				Audio.playMusic(ind, fadeoutSteps, volume, sequence);
				// True tells the sender that the message was accepted.
				return true;
			}
			else System.out.println(this+": Already playing");
		}
		else if(message == DefaultMessage.TriggerOff) {
			// Checks this sequence specifically, so OFF does not stop other music.
			if(Audio.isMusicPlaying(sequence)) {
				Audio.stopMusic(fadeoutSteps);
				System.out.println(this+": Stopping");
				return true;
			}
			else System.out.println(this+": Already stopped");
		}
		// Covers unknown messages and the already-playing or already-stopped cases.
		return false;
	}
	@Override public void sendInitialMessage() {}
	
	@Override public void transformationChanged(byte mask) {}
	
	@Override
	public void start() {
		visible = false;
	}

	@Override
	public void reset() {
		// force-stop the sequence
		if(Audio.isMusicPlaying(sequence)) {
			Audio.stopMusic(fadeoutSteps);
			System.out.println(this+": Stopping");
		}
		visible = true;
	}
	
	enum Parameters { @PN("DEPRECATED") KEEP_MUSIC_CLIPS,
		@PN("Return index when looping(-1=no loop)") LOOP_INDEX,
		@PN("# steps to fade music when stopping") FADE_OUT_STEPS,
		@PN("Maximum playback volume") VOLUME,
				  @SP.Delimiters(display=", ", split="[^A-Za-z0-9_/\\.]+", retainEmptyStrings=false)
		@PN("File names relative to music dir") SEQUENCE; }
	
	@Override
	public void setParameterValue(Enum<?> propertyName, Object val) {
		// Any enum other than Parameters throws ClassCastException here.
		Parameters p = (Parameters) propertyName;
		switch(p) {
		case KEEP_MUSIC_CLIPS:
			keepMusicClips = (Boolean) val;
			break;
		case LOOP_INDEX:
			// Clamped to at least -2, so -5 becomes -2.
			loopIndex = Math.max(-2, (Integer) val);
			break;
		case FADE_OUT_STEPS:
			// Negative fade lengths become 0.
			fadeoutSteps = Math.max(0, (Integer)val);
			break;
		case VOLUME:
			// The value must be a boxed Float, since a Double would fail the cast; it is passed
			// through Calc.limit with bounds 0 and 1.
			volume = Calc.limit((float)val, 0f, 1f);
			break;
		case SEQUENCE:
			sequence = (String[]) val;
			break;
		}
	}
	@Override
	public Object getParameterValue(Enum<?> propertyName) {
		Parameters p = (Parameters) propertyName;
		switch(p) {
		case KEEP_MUSIC_CLIPS:
			return keepMusicClips;
			
		case LOOP_INDEX:
			return loopIndex;
			
		case FADE_OUT_STEPS:
			return fadeoutSteps;
			
		case VOLUME:
			return volume;
			
		case SEQUENCE:
			return sequence;
		}
		return null;
	}
	@Override
	public Enum<?>[] getParameterNames() {
		return Parameters.values();
	}
	@Override
	public boolean isParameterEnabled(Enum<?> propertyName) {
		return true;
	}
}
