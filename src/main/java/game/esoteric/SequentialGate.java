/*
 * Fires one ON to every outgoing link once ON messages arrive from linked inputs in the exact
 * order of a name list, then optionally sends OFF after a delay. numInputsOn is both the number of
 * inputs matched so far and the index of the next expected name. push advances it, reset() zeroes
 * it, and alarmTriggered(0) zeroes it after a completed sequence. Linking an input through
 * acceptLink appends its name to the list, so the default order is the order in which links were
 * made; the editor parameter can replace that order.
 */
package game.esoteric;

import game.Entity;

import graphics.GFX;

import java.util.Arrays;

import mechanics.editor.Customizable;
import mechanics.editor.Linkable;
import mechanics.editor.Placeable;
import mechanics.editor.StartResettable;

import util.PN;
import util.SP;
import util.V3D;

@Linkable.HelpText("Triggers an ON event when ON events have been received from the objects with the given names.\n"
		+ "The ON events must be received in the order specified by the name list in the custom parameters. "
		+ "ON events delivered out of order will be rejected, but note the special case if \"First element always OK\" is enabled. \n"
		+ "An OFF event is delivered at game start and after the reset delay(after dispatching the ON event), if it is greater than zero.")
public class SequentialGate extends Entity 
implements Placeable, Linkable, StartResettable, Customizable{

	enum Parameters {
		@PN("Input name sequence")
		@SP.Delimiters(display = ", ", split = "[^A-Za-z0-9_]+", retainEmptyStrings = false)
		INPUT_NAME_SEQUENCE,
		@PN("Reset when out of order")
		RESET_WHEN_OUT_OF_ORDER,
		@PN("First element always OK")
		ALWAYS_ACCEPT_FIRST,
		@PN("Reset delay after trigger")
		RESET_DELAY
	}

	/**
	 * Holds outgoing links only; inputs are tracked by name in inputNameSequence.
	 */
	LinkState links = new LinkState();
	boolean alwaysAcceptFirst = false;
	boolean resetWhenOutOfOrder = false;
	String[] inputNameSequence = new String[0];
	short resetDelay = 0;
	/**
	 * Ranges from 0 to inputNameSequence.length; at the length the gate is complete and ignores
	 * further ON messages until reset() or the alarm.
	 */
	int numInputsOn;
	
	public SequentialGate(V3D pos) {
		super(pos);
		setDepth(256);
		tex = GFX.tex("iconSequence");
		numInputsOn = 0;
	}


	@Override
	public void alarmTriggered(int index) {
		// The length check makes an alarm that fires after reset() has zeroed the counter do
		// nothing.
		if (index == 0 && numInputsOn >= inputNameSequence.length){
			numInputsOn = 0;
			for (Linkable l : links.getLinks()){
				l.push(this, DefaultMessage.TriggerOff);
			}
		}
	}

	@Override
	public void addLink(Linkable other) throws IllegalArgumentException {
		links.addIfAccepted(this,other);
	}

	@Override
	public boolean acceptLink(Linkable source){
			links.failIfRecursive(source);
			// Runs after the recursion check, so a link that fails that check never enters the
			// sequence; a name already present is not appended again.
			if (!Arrays.asList(inputNameSequence).contains(source.getName())){
				inputNameSequence = Arrays.copyOf(inputNameSequence, inputNameSequence.length + 1);
				inputNameSequence[inputNameSequence.length - 1] = source.getName();
			}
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
	public void setLinks(Linkable[] links){
		this.links.setLinks(links);
	}

	@Override
	public Object push(Linkable source, Object message) {
		// OFF and fail messages, and ON messages after completion, fall through to return false;
		// an empty sequence therefore rejects everything.
		if (message.equals(DefaultMessage.TriggerOn) && numInputsOn < inputNameSequence.length) {
			// Example with sequence [A, B, C]: ON from A gives 1, from B gives 2, and from C gives
			// 3, which equals the length and forwards the ON.
			if (source.getName().equals(inputNameSequence[numInputsOn])) {
				numInputsOn++;
				if (numInputsOn == inputNameSequence.length) {
					for (Linkable l : links.getLinks()) {
						l.push(this, message);
					}
					if (resetDelay > 0){
						// Arms alarm slot 0; when it fires, alarmTriggered(0) sends OFF and
						// restarts the sequence.
						alarm[0] = resetDelay;
					}
				}
				return true;
			} else if (alwaysAcceptFirst && source.getName().equals(inputNameSequence[0])) {
				numInputsOn = 1;
				// A one-name sequence is complete as soon as its first element is accepted, so it
				// fires here too.
				if (inputNameSequence.length == 1) {
					for (Linkable l : links.getLinks()) {
						l.push(this, message);
					}
					if (resetDelay > 0){
						alarm[0] = resetDelay;
					}
				}
				return true;
			} else if (resetWhenOutOfOrder) {
				// The out-of-order ON is still rejected; only the progress is discarded.
				numInputsOn = 0;
			}
		}
		return false;
	}

	@Override
	public void sendInitialMessage(){
		// A completed gate, or one with an empty sequence, sends no initial OFF.
		if (numInputsOn < inputNameSequence.length) {
			for (Linkable l : links.getLinks()) {
				l.push(this, DefaultMessage.TriggerOff);
			}
		}
	}

	@Override
	public void transformationChanged(byte mask) {}

	@Override
	public void start() {
		visible = false;
	}

	@Override
	public void reset() {
		visible = true;
		numInputsOn = 0;
	}

	@Override
	public void setParameterValue(Enum<?> propertyName, Object value) {
		if (propertyName == Parameters.RESET_WHEN_OUT_OF_ORDER) {
			resetWhenOutOfOrder = (Boolean) value;
		} else if (propertyName == Parameters.INPUT_NAME_SEQUENCE) {
			inputNameSequence = (String[]) value;
		} else if (propertyName == Parameters.ALWAYS_ACCEPT_FIRST && value != null) {
			alwaysAcceptFirst = (Boolean) value;
		} else if (propertyName == Parameters.RESET_DELAY) {
			resetDelay = (Short) value;
		}
	}


	@Override
	public Object getParameterValue(Enum<?> propertyName) {
		if (propertyName == Parameters.RESET_WHEN_OUT_OF_ORDER) {
			return resetWhenOutOfOrder;
		} else if (propertyName == Parameters.INPUT_NAME_SEQUENCE) {
			// Returns the live array, not a copy.
			return inputNameSequence;
		} else if (propertyName == Parameters.ALWAYS_ACCEPT_FIRST) {
			return alwaysAcceptFirst;
		} else if (propertyName == Parameters.RESET_DELAY) {
			return resetDelay;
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

	@Override
	public String toString(){
		return super.toString() + Arrays.toString(inputNameSequence);
	}


}
