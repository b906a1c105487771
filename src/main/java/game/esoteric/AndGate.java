/*
 * Counts the distinct linked sources holding it ON and forwards ON to its own links when that
 * count reaches minInputsOn. It forwards OFF or FAIL when the count drops back below that number.
 * The triggered set and numInputsOn move together, so repeated ON from one source counts once and
 * only a counted source can lower the count. reset clears the count between runs, and
 * sendInitialMessage tells the links OFF if nothing was forwarded.
 */
package game.esoteric;

import game.Entity;

import graphics.GFX;

import java.util.HashSet;

import mechanics.editor.Customizable;
import mechanics.editor.Linkable;
import mechanics.editor.Placeable;
import mechanics.editor.StartResettable;

import util.PN;
import util.V3D;

/**
 * A logic gate. Accepts ON, keeps a set of the unique senders
 * that have sent ON, and propagates ON to the linked objects once the number
 * of such senders reaches this gate's parameter.
 */
public class AndGate extends Entity implements Placeable, Linkable, StartResettable, Customizable {
	static enum Parameters {
		@PN("Required # Inputs On")
		MIN_INPUTS_ON,
		@PN("Reject Until Triggered")
		REJECT_UNTIL_TRIGGERED
	}

	Linkable.LinkState links = new Linkable.LinkState();

	/**
	 * numInputsOn changes in step with the triggered set, so it equals triggered.size().
	 */
	int minInputsOn, numInputsOn;
	boolean rejectUntilTriggered;
	boolean hasTriggered = false;

	HashSet<Linkable> triggered;

	public AndGate(V3D pos, @PN("Min. Inputs On") int minTriggersOn) {
		super(pos);
		setDepth(256);
		tex = GFX.tex("iconAnd");

		this.minInputsOn = minTriggersOn;
		numInputsOn = 0;
		triggered = new HashSet<Linkable>();
	}

	@Override
	public void addLink(Linkable other) throws IllegalArgumentException {
		links.addIfAccepted(this, other);
	}

	@Override
	public boolean acceptLink(Linkable source) {
		links.failIfRecursive(source);
		return true;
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
		if (message.equals(DefaultMessage.TriggerOn) && !triggered.contains(source)) {
			triggered.add(source);
			numInputsOn++;
			// The result is true while still short of the threshold, unless rejectUntilTriggered
			// is set. At the threshold it is true only if some link returns TRUE. With
			// minInputsOn=2, the first ON returns true, the second forwards, and a third distinct
			// ON returns false and forwards nothing.
			boolean result = numInputsOn < minInputsOn && !rejectUntilTriggered;
			// Exact equality forwards only on crossing; with minInputsOn 0 the count never equals
			// it after an increment, so ON is never forwarded.
			if (numInputsOn == minInputsOn) {
				for (Linkable l : links.getLinks()) {
					if (Boolean.TRUE.equals(l.push(this, message)))
						result = true;
					// Set only when at least one link exists.
					hasTriggered = true;
				}
			}
			return result;
		} else if ((message.equals(DefaultMessage.TriggerOff) || message.equals(DefaultMessage.TriggerFail)) && triggered.contains(source)) {
			triggered.remove(source);
			numInputsOn--;
			// Forwards only when the count falls from the threshold to one below it; any counted
			// source gets true.
			if (numInputsOn == minInputsOn - 1) {
				for (Linkable l : links.getLinks())
					l.push(this, message);
				hasTriggered = true;
			}
			return true;
		} else
			return false;
	}

	@Override
	public void sendInitialMessage() {
		if (!hasTriggered)
			for (Linkable l : links)
				l.push(this, DefaultMessage.TriggerOff);
	}

	@Override
	public void transformationChanged(byte mask) {
	}

	@Override
	public void start() {
		visible = false;
	}

	@Override
	public void reset() {
		visible = true;
		// Counts and sources are cleared so the next run starts with no inputs on.
		numInputsOn = 0;
		triggered.clear();
		hasTriggered = false;
	}

	@Override
	public void setParameterValue(Enum<?> propertyName, Object value) {
		if (propertyName.equals(Parameters.MIN_INPUTS_ON))
			minInputsOn = (int) value;
		else if (propertyName.equals(Parameters.REJECT_UNTIL_TRIGGERED))
			rejectUntilTriggered = (boolean) value;
	}

	@Override
	public Object getParameterValue(Enum<?> propertyName) {
		if (propertyName.equals(Parameters.MIN_INPUTS_ON))
			return minInputsOn;
		else if (propertyName.equals(Parameters.REJECT_UNTIL_TRIGGERED))
			return rejectUntilTriggered;
		else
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

	@Override
	public String toString() {
		return super.toString() + "(" + minInputsOn + ")";
	}
}
