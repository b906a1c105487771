/*
 * Turns ON and OFF messages into calls of a named function in linked PythonScript objects. push
 * maps OFF to false and ON to true, then sends each link a Pair of functionName and that Boolean
 * with itself as source. Any other message is ignored and yields false. The answer is true when at
 * least one script returned Java true or Jython's Py.True.
 */
package game.esoteric;

import game.Entity;

import graphics.GFX;

import mechanics.editor.Customizable;
import mechanics.editor.Linkable;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.StartResettable;

import org.python.core.Py;

import util.PN;
import util.Pair;
import util.V3D;

@Linkable.HelpText("When receiving an ON or OFF event, the function with the indicated name will be called "
		+ "with one argument: True if ON, False if OFF. The FunctionInvoker object should be linked to "
		+ "the PythonScript object(s) which contain(s) the function.")
public class FunctionInvoker extends Entity implements Placeable, Linkable, StartResettable, Customizable {
	
	static enum Parameters {
		@PN("functionName") FUNCTION_NAME
	}

	LinkState links = new LinkState();
	String functionName = "main";
	
	public FunctionInvoker(V3D pos){
		super(pos, 256);
		tex = GFX.tex("iconFunction");
	}

	@Override
	public void addLink(Linkable other) throws IllegalArgumentException{
		// Links to anything other than a PythonScript are silently ignored, and unlike the other
		// gates no recursion check is made here.
		if(other instanceof PythonScript){
			links.addLink(other);
		}
	}

	@Override
	public boolean acceptLink(Linkable source){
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
		Boolean newMessage;
		if(message.equals(DefaultMessage.TriggerOff)){
			newMessage = false;
		} else if(message.equals(DefaultMessage.TriggerOn)){
			newMessage = true;
		} else {
			newMessage = null;
		}
		boolean ret = false;
		if(newMessage != null){
			for(Linkable l : links.getLinks()){
				Object val = l.push(this, new Pair<String, Boolean>(functionName, newMessage));
				// Script results may be Java Booleans or Jython objects, so both forms of true are
				// accepted; every script is still called even after one returns true.
				if(Boolean.TRUE.equals(val) || val == Py.True){
					ret = true;
				}
			}
		}
		return ret;
	}

	/**
	 * Nothing is sent at start-up, so linked scripts are not called with False when a run starts.
	 */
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
		if(propertyName.equals(Parameters.FUNCTION_NAME)){
			functionName = (String) value;
		}
	}

	@Override
	public Object getParameterValue(Enum<?> propertyName){
		if(propertyName.equals(Parameters.FUNCTION_NAME)){
			return functionName;
		}
		return null;
	}

	@Override
	public Enum<?>[] getParameterNames(){
		return Parameters.values();
	}

	@Override
	public boolean isParameterEnabled(Enum<?> propertyName){
		return true;
	}

}
