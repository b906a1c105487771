/*
 * Delays messages: each pushed message is always accepted and queued with a due step of
 * Scene.currentStep plus delay, and step later sends it to every linked object with this gate as
 * source. Only the queue head is checked, so at most one message leaves per step. Messages leave
 * in arrival order even if a later one has an earlier due step after delay was changed. start and
 * reset both empty the queue, so nothing pending carries over into a new run or back into editing.
 */
package game.esoteric;

import game.Entity;

import graphics.GFX;

import java.util.LinkedList;
import java.util.Queue;

import main.Scene;

import mechanics.editor.Customizable;
import mechanics.editor.Linkable;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.StartResettable;

import util.Pair;
import util.V3D;

public class DelayGate extends Entity implements Placeable, Linkable, StartResettable, Customizable {
	
	public static enum Parameters {
		DELAY;
	}

	LinkState links = new LinkState();
	
	int delay;
	
	/**
	 * Each entry holds the step after which the message may leave and the message itself; the
	 * LinkedList keeps first-in-first-out order.
	 */
	Queue<Pair<Long, Object>> eventQueue = new LinkedList<Pair<Long, Object>>();
	
	public DelayGate(V3D pos){
		super(pos);
		setDepth(256);
		tex = GFX.tex("iconTimer");
		delay = 2*60;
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
	public void step(){
		super.step();
		Pair<Long, Object> next = eventQueue.peek();
		// The comparison is strict: a message pushed at step 100 with the default delay of 120 is
		// due at 220 and leaves on the first step whose currentStep exceeds 220.
		if(next != null && Scene.currentStep > next.a){
			eventQueue.poll();
			for(Linkable l : links.getLinks()){
				l.push(this, next.b);
			}
		}
	}

	@Override
	public Object push(Linkable source, Object message){
		eventQueue.offer(new Pair<Long, Object>(Scene.currentStep + delay, message));
		return true;
	}
	
	@Override
	public void sendInitialMessage(){
		for(Linkable l : links.getLinks()){
			l.push(this, DefaultMessage.TriggerOff);
		}
	}

	@Override
	public void transformationChanged(byte changeMask){
		// NOP
	}

	@Override
	public void start(){
		visible = false;
		eventQueue.clear();
	}

	@Override
	public void reset(){
		visible = true;
		eventQueue.clear();
	}

	@Override
	public void setParameterValue(Enum<?> propertyName, Object value) throws Operation.OperationFailedException{
		if(propertyName == Parameters.DELAY){
			delay = (Integer) value;
		}
	}

	@Override
	public Object getParameterValue(Enum<?> propertyName){
		if(propertyName == Parameters.DELAY){
			return delay;
		} else {
			return null;
		}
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
