/*
 * A debugging sink for the link network. It accepts every incoming link, prints each pushed
 * message with its source to stdout, and answers with the negation of alwaysReject. It has no
 * outgoing links, so addLink throws, breakLink only reports to stderr and getLinks is empty. It is
 * shown while editing and hidden between start and reset.
 */
package game.esoteric;

import game.Entity;

import graphics.GFX;

import mechanics.editor.Customizable;
import mechanics.editor.Linkable;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.StartResettable;

import util.V3D;

@Linkable.HelpText("If an event is received, the event will be printed to"
		+ " stdout along with the object name.")
public class TriggerablePrinter extends Entity implements Placeable, Linkable, StartResettable, Customizable {

	public enum Parameters {
		ALWAYS_REJECT
	}

	/**
	 * Defaults to true, so push returns false unless this parameter is switched off.
	 */
	boolean alwaysReject = true;

	public TriggerablePrinter(V3D pos) {
		super(pos);
		// Drawn with the print icon texture at depth 256.
		this.setDepth(256);
		tex = GFX.tex("iconPrint");
	}

	@Override
	public void addLink(Linkable other) throws IllegalArgumentException {
		throw new IllegalArgumentException(this+" cannot have outgoing links to other objects...");
	}

	@Override
	public boolean acceptLink(Linkable source) {
		return true;
	}

	@Override
	public void breakLink(Linkable other) {
		System.err.println(this+" cannot break outgoing link to "+other+" because "+this+" cannot have outgoing links!");
	}

	@Override
	public Linkable[] getLinks() {
		return new Linkable[0];
	}

	@Override
	public void setLinks(Linkable[] links) {
	}

	@Override
	public Object push(Linkable source, Object message) {
		System.out.println(this+": "+message+" from "+source);
		// The reply is the inverse of alwaysReject. With the default setting every message gets
		// false.
		return !alwaysReject;
	}

	@Override
	public void sendInitialMessage() {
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
	}

	@Override
	public void setParameterValue(Enum<?> propertyName, Object value) throws Operation.OperationFailedException {
		// Compared by identity with the enum constant. Any other parameter name is silently
		// ignored.
		if (propertyName == Parameters.ALWAYS_REJECT)
			alwaysReject = (Boolean)value;
	}

	@Override
	public Object getParameterValue(Enum<?> propertyName) {
		if (propertyName == Parameters.ALWAYS_REJECT)
			return alwaysReject;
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
