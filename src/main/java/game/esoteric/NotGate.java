/*
 * Inverts trigger messages on their way from incoming to outgoing links: TriggerOff and
 * TriggerFail become TriggerOn, TriggerOn becomes TriggerOff, and anything else is dropped. The
 * inverted message is pushed with the original sender, not the gate, so receivers see the upstream
 * entity. push() returns true if any link accepted.
 */
package game.esoteric;

import game.Entity;

import graphics.GFX;

import mechanics.editor.Linkable;
import mechanics.editor.Placeable;
import mechanics.editor.StartResettable;

import util.V3D;

@Linkable.HelpText("Turns ON events into OFF events and vica versa.\nThis gate has the quirk that it preserves the sender, so multiple Linkables may use it and remain distinct.")
public class NotGate extends Entity implements Placeable, Linkable, StartResettable {

	Linkable.LinkState links = new Linkable.LinkState();
	
	public NotGate(V3D pos) {
		super(pos);
		setDepth(256);
		tex = GFX.tex("iconNot");
	}
	
	@Override public void addLink(Linkable other) throws IllegalArgumentException {
		links.addIfAccepted(this, other);
	}
	@Override public boolean acceptLink(Linkable source) {
		// Runs the LinkState check on the source before accepting the link.
		links.failIfRecursive(source);
		return true;
	}
	@Override public void breakLink(Linkable other) { links.breakLink(other); }
	@Override public Linkable[] getLinks() { return links.getLinks(); }
	@Override public void setLinks(Linkable[] links) { this.links.setLinks(links); }

	
	@Override
	public Object push(Linkable source, Object message) {
		Object newMessage = null;
		// A null message throws NullPointerException here.
		if(message.equals(Linkable.DefaultMessage.TriggerOff) || message.equals(Linkable.DefaultMessage.TriggerFail)) {
			newMessage = Linkable.DefaultMessage.TriggerOn;
		}
		else if(message.equals(Linkable.DefaultMessage.TriggerOn)) {
			newMessage = Linkable.DefaultMessage.TriggerOff;
		}
		
		boolean result = false;
		if(newMessage != null) {
			for(Linkable link : links.getLinks()) {
				// Every link is pushed even after one accepts, and the original source is passed
				// on as sender.
				if(Boolean.TRUE.equals(link.push(source, newMessage))) result = true;
			}
		}
		return result;
	}
	@Override public void sendInitialMessage() {}
	@Override public void transformationChanged(byte mask) {}
	
	@Override
	public void start() {
		visible = false;
	}

	@Override
	public void reset() {
		visible = true;
	}
}
