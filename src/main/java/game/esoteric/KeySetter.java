/*
 * Adds a named key to the global key set when it receives an ON message. It accepts incoming links
 * from any entity but cannot have outgoing ones, and it hides itself between start() and reset().
 * Its only editor parameter is the key name.
 */
package game.esoteric;

import game.Entity;

import graphics.GFX;

import mechanics.GlobalKeys;
import mechanics.editor.Customizable;
import mechanics.editor.Linkable;
import mechanics.editor.Placeable;
import mechanics.editor.StartResettable;

import util.PN;
import util.V3D;

@Linkable.HelpText(""
		+ "If an ON event is received, the key with the given name will be added to the global key set."+ "\n"
		+ "The ON event will be rejected if the key has already been set."
		+ "")
public class KeySetter extends Entity implements Placeable, Linkable, StartResettable, Customizable {
	
	/**
	 * The key to be set, when receiving an ON message
	 */
	private String key;
	
	enum Parameters {
		@PN("Key Name") KEY
	}
	
	public KeySetter(V3D pos, @PN("Key Name") String key) {
		super(pos);
		setDepth(256);
		tex = GFX.tex("iconKey");
		this.key = key;
	}
	
	@Override public void addLink(Linkable other) throws IllegalArgumentException {
		// Always throws, so this entity can only be the target of a link.
		throw new IllegalArgumentException(this+" cannot have outgoing links to other objects...");
	}
	@Override public boolean acceptLink(Linkable source) { return true; }
	@Override public void breakLink(Linkable other) {
		// There are never outgoing links to break, so this only logs.
		System.err.println(this+" cannot break outgoing link to "+other+" because "+this+" cannot have outgoing links!");
	}
	@Override public Linkable[] getLinks() { return new Linkable[0]; }
	@Override public void setLinks(Linkable[] links) {}

	@Override
	public Object push(Linkable source, Object message) {
		// Other messages, including TriggerOff, are ignored.
		if(message == DefaultMessage.TriggerOn) {
			GlobalKeys.addKey(key);
		}
		// Returns false whether or not the key was added.
		return false;
	}
	@Override
	public void sendInitialMessage() {}
	@Override
	public void transformationChanged(byte mask) {}
	
	@Override
	public void start() {
		visible = false;
	}

	@Override
	public void reset() {
		visible = true;
	}
	
	@Override
	public void setParameterValue(Enum<?> propertyName, Object val) {
		// Only KEY exists; with assertions disabled, any parameter name writes the key.
		assert propertyName == Parameters.KEY;
		key = (String) val;
	}
	@Override
	public Object getParameterValue(Enum<?> propertyName) {
		// The same rule as the setter: any name returns the key when assertions are off.
		assert propertyName.equals(Parameters.KEY);
		return key;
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
