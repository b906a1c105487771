/*
 * Base for editor-placed volumes that, once started, check the player's position on every step and
 * push either the configured message or its inverse to each outgoing link, but only when that
 * output changes. Subclasses supply the shape through isInRange. The exit threshold is passed in
 * only while the volume already reports the inside message, so leaving can use a different bound
 * from entering. start clears the last output so the next step re-sends the current state, and
 * reset stops the checks and shows the volume again. Links only go outward, since acceptLink
 * always throws.
 */
package game.esoteric;

import game.Entity;
import game.Player;

import mechanics.editor.Colorable;
import mechanics.editor.Customizable;
import mechanics.editor.Linkable;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;
import mechanics.editor.StartResettable;

import util.V3D;

/**
 * Activates a message if player is inside this volume.
 */
public abstract class TriggerVolume extends Entity implements Placeable, Linkable, Scaleable, StartResettable, Customizable, Colorable {

	protected enum Parameters {
		MESSAGE, ALWAYS_VISIBLE, EXIT_THRESHOLD
	}

	/**
	 * Outgoing targets; step and sendInitialMessage push to every entry here.
	 */
	Linkable.LinkState links = new Linkable.LinkState();
	public float zScale;
	protected boolean alwaysVisible = false;
	/**
	 * lastOutput is compared by reference with message and its inverse, so a push happens only
	 * when the inside/outside state changes.
	 */
	protected DefaultMessage message, lastOutput;
	protected boolean started;
	protected short exitThreshold = 0;

	public TriggerVolume(V3D pos) {
		super(pos);
		started = false;
		// Default tint is translucent green with alpha 0.33.
		color[0] = 0.5f;
		color[1] = 1f;
		color[2] = 0.5f;
		color[3] = 0.33f;
	}

	@Override
	public void step() {
		if (started) {
			short thres;
			// Hysteresis: the threshold applies only while the last output was the inside message,
			// so the player is judged for leaving with it and for entering with 0.
			if (lastOutput == message)
				thres = exitThreshold;
			else
				thres = 0;
			if (isInRange(Player.me.pos, thres)) {
				if (lastOutput != message) {
					lastOutput = message;
					for (Linkable l : links.getLinks())
						l.push(this, lastOutput);
				}
			} else {
				if (lastOutput != DefaultMessage.inverseOf(message)) {
					lastOutput =  DefaultMessage.inverseOf(message);
					for (Linkable l : links.getLinks())
						l.push(this, lastOutput);
				}
			}
		}
	}

	/**
	 * Tests whether the given position lies inside the volume.
	 *
	 * @param pos Player position
	 * @param threshold Either 0 or exit threshold value.
	 * @return  true if player is inside of the volume.
	 */
	protected abstract boolean isInRange(V3D pos, short threshold);

	@Override
	public void addLink(Linkable other) throws IllegalArgumentException {
		links.addIfAccepted(this, other);
	}

	@Override
	public boolean acceptLink(Linkable source) {
		// Throws instead of returning false, so any attempt to link into a trigger volume ends in
		// an exception.
		throw new IllegalArgumentException("A trigger volume cannot have incoming links.");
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
		// Incoming messages are ignored and always answered with false.
		return false;
	}

	@Override
	public void sendInitialMessage() {
		// Uses a zero threshold whatever the earlier state was. It always pushes and records
		// lastOutput, so the next step does not repeat the same message.
		if (isInRange(Player.me.pos, (short)0)) {
			lastOutput = message;
			for (Linkable l : links)
				l.push(this, lastOutput);
		} else {
			lastOutput = DefaultMessage.inverseOf(message);
			for (Linkable l : links)
				l.push(this, lastOutput);
		}
	}

	@Override
	public void transformationChanged(byte mask) {
		return;
	}

	@Override
	public void setScale(float xScale, float yScale, float zScale) {
		this.xScale = xScale;
		this.yScale = yScale;
		this.zScale = zScale;
	}

	@Override
	public float getZScale() {
		return zScale;
	}

	@Override
	public void start() {
		// Null matches neither output, so the first step after start pushes whichever state
		// applies.
		lastOutput = null;
		started = true;
		// Hidden during play unless alwaysVisible is set.
		visible = alwaysVisible;
	}

	@Override
	public void reset() {
		started = false;
		visible = true;
	}

	@Override
	public void setParameterValue(Enum<?> propertyName, Object value) {
		if (propertyName.equals(Parameters.MESSAGE)) {
			message = (DefaultMessage)value;
		} else if (propertyName.equals(Parameters.ALWAYS_VISIBLE)) {
			setAlwaysVisible((Boolean) value);
		} else if (propertyName.equals(Parameters.EXIT_THRESHOLD)) {
			// The value must be a Short. Any other boxed type throws ClassCastException.
			exitThreshold = (Short) value;
		}
	}

	public void setAlwaysVisible(boolean v) {
		alwaysVisible = v;
		// Hidden only while started and not always visible. When not started it is always shown so
		// the editor can see it.
		visible = (started && !v) ? false : true;
	}

	@Override
	public Object getParameterValue(Enum<?> propertyName) {
		// Unknown parameter names return null.
		if (propertyName.equals(Parameters.MESSAGE))
			return message;
		else if (propertyName.equals(Parameters.ALWAYS_VISIBLE))
			return alwaysVisible;
		else if (propertyName.equals(Parameters.EXIT_THRESHOLD))
			return exitThreshold;
		else return null;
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
