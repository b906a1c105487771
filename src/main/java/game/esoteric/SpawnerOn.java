/*
 * Builds a threshold gate on AndGate that turns on once enough distinct linked inputs have sent
 * ON, provided its defeat key is absent from GlobalKeys. It forwards the incoming ON or OFF
 * message itself, with the original source as sender, only on the pushes that cross minInputsOn.
 * isOn records which side of the threshold it is on. Between start() and reset() it is registered
 * with GlobalKeys, and if the defeat key is added while it is on, it switches off.
 */
package game.esoteric;

import graphics.GFX;

import mechanics.GlobalKeys;
import mechanics.KeySetListener;
import mechanics.editor.Linkable;

import util.PN;
import util.V3D;

@Linkable.HelpText("Sends an ON message when (at least) the indicated number of incoming links send a positive message,"
		+ "and the indicated \"defeat key\" is not in the global keyset. "
		+ "If the conditions are not met, then an OFF message is (optionally) sent.")
public class SpawnerOn extends AndGate implements KeySetListener{
	
	enum Parameters{
		@PN("Required # Inputs On") MIN_INPUTS_ON,
		@PN("Reject Until Triggered") REJECT_UNTIL_TRIGGERED,
		@PN("Trigger On Only") ONLY_ON,
		@PN("Defeat Key Name") DEFEAT_KEY_NAME}
	
	boolean onlyOn;
	/**
	 * True once the ON has been forwarded, until a drop below the threshold, the defeat key, or
	 * reset() clears it.
	 */
	boolean isOn;
	String defeatKeyName;

	public SpawnerOn(V3D pos, @PN("Defeat key") String defeatKeyName) {
		super(pos, 1);
		this.defeatKeyName = defeatKeyName;
		tex = GFX.tex("iconEnemyOn");
		onlyOn = true;
		isOn = false;
	}
	
	
	@Override
	public Object push(Linkable source, Object message) {
		if (message.equals(DefaultMessage.TriggerOn)) {
			// A repeat ON from a source already counted, and any ON while the defeat key exists,
			// is rejected and not counted.
			if (triggered.contains(source) || GlobalKeys.hasKey(defeatKeyName)){ return false; }
			triggered.add(source);
			numInputsOn++;
			// Below the threshold the input is accepted unless rejectUntilTriggered is set.
			// Example with minInputsOn 2: the first ON returns true, and the second forwards and
			// returns true only if some link accepts it.
			boolean result = numInputsOn< minInputsOn && !rejectUntilTriggered;
			// Forwards only on the first crossing; further ONs while the gate is on are counted
			// but return false.
			if (numInputsOn >= minInputsOn && !isOn){
				isOn = true;
				for (Linkable l : links.getLinks()){ // note: message is fixed!
					if (Boolean.TRUE.equals(l.push(source, message))){
						result = true;
					}
					hasTriggered = true; 
				}
			}
			return result;
		} else if (message.equals(DefaultMessage.TriggerOff) || message.equals(DefaultMessage.TriggerFail)) {
			if (!triggered.contains(source)) return false;
			triggered.remove(source);
			numInputsOn--;
			// An OFF from a counted source is always accepted, but it forwards only when this drop
			// takes the gate below the threshold.
			if (numInputsOn< minInputsOn && isOn){
				isOn = false;
				if (!onlyOn){
					for (Linkable l : links.getLinks()){
						l.push(source, message);
					}
					hasTriggered = true;
				}
			}
			return true;
		}
		return false;
	}
	
	@Override
	public void sendInitialMessage(){
		// With onlyOn set no initial message is sent; otherwise AndGate decides what to send.
		if (onlyOn) return;
		super.sendInitialMessage();
	}


	@Override
	public void start() {
		super.start();
		// Paired with removeKeyListener in reset(), so the gate does not keep listening after a
		// reset.
		GlobalKeys.addKeyListener(this);
	}


	@Override
	public void reset() {
		super.reset();
		GlobalKeys.removeKeyListener(this);
		isOn = false;
	}
	
	@Override
	public void setParameterValue(Enum<?> propertyName, Object value){
		if (propertyName.equals(Parameters.MIN_INPUTS_ON)){
			minInputsOn = (Integer) value;
		} else if (propertyName.equals(Parameters.REJECT_UNTIL_TRIGGERED)){
			rejectUntilTriggered = (Boolean) value;
		} else if (propertyName.equals(Parameters.DEFEAT_KEY_NAME)){
			defeatKeyName = (String) value;
		} else if (propertyName.equals(Parameters.ONLY_ON)){
			onlyOn = (Boolean) value;
		}
	}


	@Override
	public Object getParameterValue(Enum<?> propertyName) {
		if (propertyName.equals(Parameters.MIN_INPUTS_ON)){
			return minInputsOn;
		} else if (propertyName.equals(Parameters.REJECT_UNTIL_TRIGGERED)){
			return rejectUntilTriggered;
		} else if (propertyName.equals(Parameters.DEFEAT_KEY_NAME)){
			return defeatKeyName;
		} else if (propertyName.equals(Parameters.ONLY_ON)){
			return onlyOn;
		}
		return null;
	}
	
	
	@Override
	public Enum<?>[] getParameterNames(){
		return Parameters.values();
	}


	
	@Override
	public void keyAdded(String key) {
		// Unlike push, this sends OFF with itself as sender and leaves the input count untouched.
		// Inputs that turn OFF later therefore do not forward again, because isOn is already
		// false.
		if (key.equals(defeatKeyName) && isOn){
			isOn = false;
			if (!onlyOn){
				for (Linkable l : links.getLinks()){
					l.push(this, DefaultMessage.TriggerOff);
				}
				hasTriggered = true;
			}
		}
	}


	@Override
	public void keysReset() {
		// nothing to do here
	}
	
	@Override
	public boolean getAddEventsForReset() {
		return false;
	}

}
