/*
 * Passes on only one chosen message, TriggerOn unless configured otherwise, and drops everything
 * else. It keeps no state besides passMessage and its links, and sends nothing at start-up.
 */
package game.esoteric;

import game.Entity;

import graphics.GFX;

import mechanics.editor.Customizable;
import mechanics.editor.Linkable;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.StartResettable;

import util.PN;
import util.V3D;

public class FilterGate extends Entity implements Placeable, Linkable, StartResettable, Customizable {
	
	static enum Parameters {
		@PN("Event to allow") PASS
	}

	LinkState links = new LinkState();
	DefaultMessage passMessage = DefaultMessage.TriggerOn;
	
	public FilterGate(V3D pos){
		super(pos);
		setDepth(256);
		tex = GFX.tex("iconFilter");
	}

	@Override
	public void addLink(Linkable other) throws IllegalArgumentException{
		links.addIfAccepted(this, other);
	}

	@Override
	public boolean acceptLink(Linkable source){
		links.failIfRecursive(source);
		return true;
	}

	@Override
	public void breakLink(Linkable other){
		links.breakLink(other);
	}

	@Override
	public Linkable[] getLinks(){
		return links.getLinks();
	}

	@Override
	public void setLinks(Linkable[] links){
		this.links.setLinks(links);
	}

	@Override
	public Object push(Linkable source, Object message){
		boolean r = false;
		// The message is compared by identity, which works for enum constants. A matching message
		// is forwarded with the original source rather than this gate, so receivers see the
		// upstream sender.
		if(message == passMessage){
			for(Linkable l : links.getLinks()){
				// Every link receives the message. The result is true if at least one link
				// answered Boolean.TRUE, and false when the message did not match or no link
				// accepted it.
				if(Boolean.TRUE.equals(l.push(source, message))){
					r = true;
				}
			}
		}
		return r;
	}

	@Override
	public void sendInitialMessage(){
		// NOP
	}

	@Override
	public void transformationChanged(byte changeMask){
		// NOP
	}

	@Override
	public void start(){
		visible = false;
	}

	@Override
	public void reset(){
		visible = true;
	}

	@Override
	public void setParameterValue(Enum<?> propertyName, Object value) throws Operation.OperationFailedException{
		// PASS is the only parameter; the assert checks this only when assertions are enabled,
		// otherwise any name sets passMessage.
		assert propertyName == Parameters.PASS;
		passMessage = (DefaultMessage) value;
	}

	@Override
	public Object getParameterValue(Enum<?> propertyName){
		assert propertyName == Parameters.PASS;
		return passMessage;
	}

	@Override
	public boolean isParameterEnabled(Enum<?> propertyName){
		return true;
	}

	@Override
	public Enum<?>[] getParameterNames(){
		return Parameters.values();
	}
	
}
