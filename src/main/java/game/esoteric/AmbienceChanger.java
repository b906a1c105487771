/*
 * Puts a world ambience entry into World's mood list while at least one linked source holds it ON,
 * and withdraws it when the last such source sends OFF. createAmbienceData builds the entry from
 * the chosen World.Ambience, overriding fog and ambience levels only when useDefaults is off and
 * always taking reverb from this object. ON and OFF messages that change that state are passed on
 * to this changer's own links. start clears flags, the first step marks the run as going, and
 * reset withdraws any active entry.
 */
package game.esoteric;

import game.Entity;
import game.environment.World;

import graphics.GFX;

import java.util.HashSet;

import mechanics.editor.Customizable;
import mechanics.editor.Linkable;
import mechanics.editor.Placeable;
import mechanics.editor.StartResettable;

import util.PN;
import util.V3D;

/**
 * Initiates a change in world ambience through the World.AmbienceData priority system.
 */
@Linkable.HelpText("If an ON event is received, this AmbienceChanger's data will be added to the global list of AmbienceDatas, with the priority given by the settings. The ambience will be applied if this is in the list and exceeds the priorities of other ambience datas in the list.\nIt gets removed from the list when an OFF event is received.")
public class AmbienceChanger extends Entity implements Placeable, Customizable, Linkable, StartResettable {
	private World.Ambience ambienceType;

	static enum Parameters {
		@PN("Ambience Type")
		AMBIENCE_TYPE,
		@PN("Use Defaults")
		USE_DEFAULTS,
		@PN("Ambience Level(0-1)")
		AMBIENCE_LEVEL,
		@PN("Fog Density(0-1)")
		FOG_DENSITY,
		@PN("Fog Color")
		FOG_COLOR,
		@PN("Reverb Time")
		REVERB_TIME,
		@PN("Reverb Volume")
		REVERB_VOLUME,
		@PN("Priority")
		PRIORITY;
	}

	/**
	 * While true, ambience and fog come from ambienceType rather than the fields below.
	 */
	private boolean useDefaults = true;
	private float[] fogColor;
	private float fogDensity, ambience;
	private float reverbTime, reverbVolume;
	private float priority;

	/**
	 * False from start until the first step; during that window each mood change is applied at
	 * once.
	 */
	private boolean firstStep;
	private boolean hasTriggered;
	/**
	 * Distinct sources currently holding this changer ON; a non-empty set means the entry is in
	 * World's list.
	 */
	private HashSet<Linkable> positives;

	Linkable.LinkState links = new Linkable.LinkState();

	/**
	 * Levels are seeded from the ambience type so the editor shows them, and priority starts at 1.
	 */
	public AmbienceChanger(V3D pos, @PN("Ambience Type") World.Ambience ambienceType) {
		super(pos);
		setDepth(65664);

		this.ambienceType = ambienceType;

		fogColor = ambienceType.getFogColor();
		fogDensity = ambienceType.getFogDensity();
		ambience = ambienceType.getAmbience();

		reverbTime = ambienceType.getReverbTime();
		reverbVolume = ambienceType.getReverbVolume();

		tex = GFX.tex(ambienceType.skyBoxIcon);

		priority = 1.0f;

		positives = new HashSet<Linkable>();
	}

	@Override
	public void setParameterValue(Enum<?> propertyName, Object value) {
		if (propertyName.equals(Parameters.AMBIENCE_TYPE)) {
			ambienceType = (World.Ambience) value;
			// Only the icon follows the new type; the stored levels keep their earlier values.
			tex = GFX.tex(ambienceType.skyBoxIcon);
		} else if (propertyName.equals(Parameters.USE_DEFAULTS))
			useDefaults = (boolean) value;
		else if (propertyName.equals(Parameters.AMBIENCE_LEVEL))
			ambience = (float) value;
		else if (propertyName.equals(Parameters.FOG_DENSITY))
			fogDensity = (float) value;
		else if (propertyName.equals(Parameters.FOG_COLOR))
			fogColor = (float[]) value;
		else if (propertyName.equals(Parameters.REVERB_TIME))
			reverbTime = (float) value;
		else if (propertyName.equals(Parameters.REVERB_VOLUME))
			reverbVolume = (float) value;
		else if (propertyName.equals(Parameters.PRIORITY))
			priority = (float) value;
	}

	@Override
	public Object getParameterValue(Enum<?> propertyName) {
		if (propertyName.equals(Parameters.AMBIENCE_TYPE))
			return ambienceType;
		else if (propertyName.equals(Parameters.USE_DEFAULTS))
			return useDefaults;
		else if (propertyName.equals(Parameters.AMBIENCE_LEVEL))
			return ambience;
		else if (propertyName.equals(Parameters.FOG_DENSITY))
			return fogDensity;
		else if (propertyName.equals(Parameters.FOG_COLOR))
			return fogColor;
		else if (propertyName.equals(Parameters.REVERB_TIME))
			return reverbTime;
		else if (propertyName.equals(Parameters.REVERB_VOLUME))
			return reverbVolume;
		else if (propertyName.equals(Parameters.PRIORITY))
			return priority;
		else
			return null;
	}

	@Override
	public Enum<?>[] getParameterNames() {
		return Parameters.values();
	}

	@Override
	public boolean isParameterEnabled(Enum<?> propertyName) {
		// Ambience level, fog density and fog colour are disabled while defaults apply, matching
		// createAmbienceData, which ignores them then.
		if (useDefaults && (propertyName == Parameters.AMBIENCE_LEVEL || propertyName == Parameters.FOG_DENSITY || propertyName == Parameters.FOG_COLOR))
			return false;
		else
			return true;
	}

	@Override
	public void transformationChanged(byte mask) {
	}

	@Override
	public void start() {
		visible = false;
		hasTriggered = false;
		firstStep = false;
	}

	@Override
	public void reset() {
		visible = true;
		// The entry is withdrawn only if some source still held it, and the sources are forgotten
		// so the next run starts empty.
		if (!positives.isEmpty()) {
			World.me.removeMood(createAmbienceData(), priority);
			positives.clear();
		}
	}

	@Override
	public void step() {
		super.step();
		firstStep = true;
	}

	@Override
	public void addLink(Linkable other) throws IllegalArgumentException {
		links.addIfAccepted(this, other);
	}

	@Override
	public void breakLink(Linkable other) {
		links.breakLink(other);
	}

	@Override
	public Linkable[] getLinks() {
		return links.getLinks();
	}

	@Override
	public void setLinks(Linkable[] links) {
		this.links.setLinks(links);
	}

	@Override
	public Object push(Linkable source, Object message) {
		if (message.equals(DefaultMessage.TriggerOn)) {
			// Only the first distinct source adds the entry; a repeated ON or a second source
			// returns true with no effect. Forwarded messages keep the original source.
			boolean add = positives.add(source);
			if (add && positives.size() <= 1) {
				final World.AmbienceData mood = createAmbienceData();
				World.me.addMood(mood, priority);
				// Before the first step the mood is applied immediately; after it, this push does
				// not call applyMood.
				if (!firstStep)
					World.me.applyMood();
				hasTriggered = true;
				for (Linkable l : links.getLinks())
					l.push(source, message);
				return true;
			}
			return true;
		} else if (message.equals(DefaultMessage.TriggerOff)) {
			// Only the last source leaving removes the entry; with A and B ON, an OFF from A does
			// nothing and a later OFF from B removes it.
			boolean rem = positives.remove(source);
			if (rem && positives.isEmpty()) {
				final World.AmbienceData mood = createAmbienceData();
				World.me.removeMood(mood, priority);
				if (!firstStep)
					World.me.applyMood();
				hasTriggered = true;
				for (Linkable l : links.getLinks())
					l.push(source, message);
				return true;
			}
			return true;
		} else
			return false;
	}

	private World.AmbienceData createAmbienceData() {
		// A fresh object is built on each call, so adding and removing pass separate instances
		// with the same priority.
		final World.AmbienceData mood = ambienceType.createAmbienceData();
		if (!useDefaults) {
			mood.ambience = ambience;
			mood.fogColor = fogColor;
			mood.fogDensity = fogDensity;
		}
		mood.reverbTime = reverbTime;
		mood.reverbVolume = reverbVolume;
		return mood;
	}

	@Override
	public void sendInitialMessage() {
		// If no state change was forwarded since start, links are told OFF so downstream objects
		// begin off.
		if (!hasTriggered)
			for (Linkable l : links)
				l.push(this, DefaultMessage.TriggerOff);
	}

	@Override
	public boolean acceptLink(Linkable source) {
		links.failIfRecursive(source);
		return true;
	}

	@Override
	public String toString() {
		return super.toString() + "(" + ambienceType + ")";
	}
}
